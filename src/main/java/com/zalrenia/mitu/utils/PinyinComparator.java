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
	public int compare(BeanFriend friend1, BeanFriend friend2) {
		if (friend1.getLetters().equals(friend2.getLetters())) {
			return 0;
		} else if (friend1.getLetters().equals("#") || friend2.getLetters().equals("@")) {
			return -1;
		} else if (friend1.getLetters().equals("@") || friend2.getLetters().equals("#")) {
			return 1;
		} else {
			return friend1.getLetters().compareTo(friend2.getLetters());
		}
	}
}
