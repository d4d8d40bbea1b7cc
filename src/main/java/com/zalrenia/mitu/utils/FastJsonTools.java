/*
 * Thin wrappers over fastjson that turn a JSON string into one object of the given class, or into
 * a list of them.
 */
package com.zalrenia.mitu.utils;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class FastJsonTools {

	public static <T> T deserialize(String json, Class<T> clazz) {
		return JSON.parseObject(json, clazz);
	}

	public static <T> List<T> deserializeList(String json, Class<T> clazz) {
		return JSON.parseArray(json, clazz);
	}
}
