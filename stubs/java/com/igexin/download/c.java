// Stand-in for the push SDK's download listener: told of every change to the downloads.
package com.igexin.download;

import java.util.Collection;

public interface c {
	void a(Collection downloads);
}
