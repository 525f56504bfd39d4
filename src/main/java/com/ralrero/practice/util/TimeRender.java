/*
 * Formats and compares timestamps. getStrDate issues ever-increasing millisecond stamps for file
 * names. parse, which both the display and comparison methods use, reads any string whose first 14
 * digits form a date and time.
 */
package com.ralrero.practice.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式 yyyyMMddHHmmssSSS，也用作图片、语音的文件名。
 * 解析时只取数字，所以服务器的 yyyy-MM-dd HH:mm:ss 也能识别。
 */
public class TimeRender {

	private static long lastTime = 0;

	/**
	 * 当前时间。同一毫秒内多次调用时依次加1毫秒，保证作文件名时不重复
	 */
	public static synchronized String getStrDate() {
		// If two calls land in the same millisecond, or the clock steps back, the stamp is the
		// last one plus 1: two calls at ms 1000 give 1000 and 1001.
		long now = Math.max(System.currentTimeMillis(), lastTime + 1);
		lastTime = now;
		return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date(now));
	}

	/**
	 * 显示用：今天显示 HH:mm，今年显示 MM-dd HH:mm，否则 yyyy-MM-dd HH:mm。
	 * 无法识别的时间原样返回
	 */
	public static String getAllDate(String time) {
		Date date = parse(time);
		if (date == null) {
			return time == null ? "" : time;
		}
		Calendar now = Calendar.getInstance();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		String pattern = "yyyy-MM-dd HH:mm";
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			// Year is compared first because DAY_OF_YEAR alone would match the same day in another
			// year.
			pattern = c.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR) ? "HH:mm"
					: "MM-dd HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 两个时间相差不超过一分钟时返回true
	 */
	public static boolean isOneMinute(String time1, String time2) {
		Date d1 = parse(time1);
		Date d2 = parse(time2);
		if (d1 == null || d2 == null) {
			return false;
		}
		return Math.abs(d1.getTime() - d2.getTime()) <= 60 * 1000;
	}

	private static Date parse(String time) {
		if (time == null) {
			return null;
		}
		String digits = time.replaceAll("\\D", "");
		// A getStrDate stamp has 17 digits and loses its milliseconds here. Fewer than 14 digits
		// cannot fill yyyyMMddHHmmss, so parsing is not tried.
		if (digits.length() < 14) {
			return null;
		}
		try {
			return new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).parse(digits
					.substring(0, 14));
		} catch (ParseException e) {
			return null;
		}
	}
}
