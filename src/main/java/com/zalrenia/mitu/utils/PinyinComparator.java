package com.zalrenia.mitu.utils;

import com.zalrenia.mitu.data.bean.BeanFriend;

import java.util.Comparator;

/**
 * 各种拼音排序规则类
 */
public class PinyinComparator implements Comparator<BeanFriend> {

	/**
	 * "#" sorts before everything and "@" after everything; other letters compare as plain
	 * strings, and equal letters are equal.
	 */
	public int compare(BeanFriend sm1, BeanFriend sm2) {
		if (sm1.getLetters().equals(sm2.getLetters())) {
			return 0;
		} else if (sm1.getLetters().equals("#") || sm2.getLetters().equals("@")) {
			return -1;
		} else if (sm1.getLetters().equals("@") || sm2.getLetters().equals("#")) {
			return 1;
		} else {
			return sm1.getLetters().compareTo(sm2.getLetters());
		}
	}
}
