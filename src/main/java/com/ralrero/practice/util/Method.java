/*
 * Builds Apache HttpClient requests that share JSON headers, plus a phone number check.
 */
package com.ralrero.practice.util;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;

/**
 * 创建访问服务器的请求。请求体都是JSON字符串，回复也是JSON。
 */
public class Method {

	private static final String JSON = "application/json; charset=UTF-8";

	public static HttpPost post(String url) {
		HttpPost post = new HttpPost(url);
		post.setHeader("Accept", "application/json");
		post.setHeader("Content-Type", JSON);
		return post;
	}

	public static HttpGet get(String url) {
		// GET carries no body, so only Accept is set.
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "application/json");
		return get;
	}

	public static HttpPut put(String url) {
		HttpPut put = new HttpPut(url);
		put.setHeader("Accept", "application/json");
		put.setHeader("Content-Type", JSON);
		return put;
	}

	/**
	 * 手机号：1开头的11位数字
	 */
	public static boolean isPhoneNumberValid(String phone) {
		// matches needs the whole string to fit: 13800000004 passes, while the 10-digit 1380000000
		// and any text with spaces fail.
		return phone != null && phone.matches("1\\d{10}");
	}
}
