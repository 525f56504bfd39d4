// Stand-in for the push SDK's increment constants.
package com.igexin.increment.data;

public class Consts {
	public static String verifyCode = "";
}
