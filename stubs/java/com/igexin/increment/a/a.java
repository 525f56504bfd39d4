// Stand-in for the push SDK's increment data access: the stored download records.
package com.igexin.increment.a;

import java.util.Map;

public class a {
	private Map<Integer, String> helper;

	public a(Map<Integer, String> helper) {
		this.helper = helper;
	}

	/** Deletes the record of a download. */
	public void b(int downloadId) {
		helper.remove(downloadId);
	}
}
