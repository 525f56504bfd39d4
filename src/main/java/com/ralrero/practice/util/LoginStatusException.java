/*
 * A checked exception, so code that throws it for a login reply must declare or catch it.
 */
package com.ralrero.practice.util;

/**
 * 登录时服务器返回非200状态码，message为提示给用户的文字
 */
public class LoginStatusException extends Exception {

	private static final long serialVersionUID = 1L;

	public LoginStatusException(String message) {
		super(message);
	}
}
