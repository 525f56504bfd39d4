/*
 * Text helpers for notes that mix text with HTML img tags. replaceImg lifts the tags out so the
 * text can be edited or shown, and returnNote puts edited text and tags back together.
 */
package com.ralrero.practice.util;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {

	/**
	 * A tag runs from <img to the first >, in any letter case.
	 */
	private static final Pattern IMG = Pattern.compile("<img[^>]*>", Pattern.CASE_INSENSITIVE);

	/**
	 * 非null且含有非空白字符时返回true
	 */
	public static boolean isText(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * 拆分周记内容中的图片标签，"content"保存文字。
	 * edit为true时每个图片标签换成标记[图片n]，标签以该标记为键保存，供returnNote还原；
	 * 为false时图片换成[图片]，换行换成&lt;br/&gt;，用于Html.fromHtml显示。
	 */
	public static HashMap<String, String> replaceImg(String content, boolean edit) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (content == null) {
			content = "";
		}
		StringBuffer buf = new StringBuffer();
		Matcher m = IMG.matcher(content);
		int n = 0;
		while (m.find()) {
			// Example with edit true: a<img x>b<IMG y> becomes a[图片1]b[图片2], and the map holds
			// those two markers as keys with the tags as values.
			String flag = edit ? "[图片" + (++n) + "]" : "[图片]";
			if (edit) {
				map.put(flag, m.group());
			}
			// quoteReplacement keeps the marker literal, so appendReplacement does not read $ or
			// backslash as group syntax.
			m.appendReplacement(buf, Matcher.quoteReplacement(flag));
		}
		m.appendTail(buf);
		String text = buf.toString();
		map.put("content", edit ? text : text.replace("\n", "<br/>"));
		return map;
	}

	/**
	 * replaceImg(content, true)的逆过程：把文字中保留的[图片n]标记还原为图片标签
	 */
	public static String returnNote(HashMap<String, String> noteImgFlag) {
		String content = noteImgFlag.get("content");
		for (Map.Entry<String, String> e : noteImgFlag.entrySet()) {
			// The content key is skipped because it holds the text itself. A marker the user
			// deleted leaves its tag out, and [图片1] cannot match inside [图片10] because of the
			// closing bracket.
			if (!"content".equals(e.getKey())) {
				content = content.replace(e.getKey(), e.getValue());
			}
		}
		return content;
	}
}
