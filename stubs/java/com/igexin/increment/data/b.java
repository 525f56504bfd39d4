// Stand-in for the push SDK's notification info of an increment download.
package com.igexin.increment.data;

public class b {
	private String k;

	/** The id reported when the download succeeds. */
	public String k() {
		return k;
	}
}
