// Stand-in for the push SDK's download dialog: keeps each download's progress for the dialog.
package com.igexin.increment.view;

import java.util.HashMap;
import java.util.Map;

public class IncrementDialogView {
	public static Map<Integer, Integer> progress = new HashMap<Integer, Integer>();

	public static void updateProcessBarStatus(int downloadId, int percent, String path) {
		progress.put(downloadId, percent);
	}
}
