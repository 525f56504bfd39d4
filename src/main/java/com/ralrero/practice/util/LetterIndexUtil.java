/*
 * Maps a name to the capital letter its first character starts with after transliteration to
 * ASCII, for alphabetical indexes.
 */
package com.ralrero.practice.util;

import android.icu.text.Transliterator;

public class LetterIndexUtil {

	// 汉字转拼音，再去掉声调
	private static Transliterator toLatin;

	/**
	 * 名字首字的大写拼音首字母A-Z，其它字符或空名字返回"#"
	 */
	public static synchronized String getAlpha(String name) {
		if (name == null || name.trim().length() == 0) {
			return "#";
		}
		// The Transliterator is built on the first call and reused. The synchronized method keeps
		// that step, and every transliterate call, to one thread at a time.
		if (toLatin == null) {
			toLatin = Transliterator.getInstance("Han-Latin; Latin-ASCII");
		}
		String first = toLatin.transliterate(name.trim().substring(0, 1));
		char c = first.length() > 0 ? Character.toUpperCase(first.charAt(0)) : '#';
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}
}
