// Stand-in for the push SDK's download record (one file being downloaded).
package com.igexin.download;

public class a {
	/** download id */
	public int a;
	/** title */
	public String d;
	/** file path */
	public String e;
	/** 1: cancelled by the user */
	public int i;
	/** status: 192 running, 193 paused, 200 done, others failed */
	public int j;
	/** bytes received since the previous a() */
	public long t;
	/** total bytes (0 if unknown) and bytes received */
	public long r, s;
	/** final notification built; cancelled and evicted */
	public boolean M, N;
	private long seen;

	/** Takes the progress since the previous call into t. */
	public void a() {
		t = s - seen;
		seen = s;
	}

	/** Percent done. */
	public int b() {
		return r > 0 ? (int) (s * 100 / r) : 0;
	}
}
