package com.zalrenia.mitu.utils;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

/**
 * Names each disk-cached image after the MD5 of its URI.
 */
public class MyFileNameGenerator implements FileNameGenerator {

	@Override
	public String generate(String imageUri) {
		return MD5Utils.getMD5String(imageUri);
	}
}
