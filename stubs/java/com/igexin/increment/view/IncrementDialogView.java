// Stand-in for the push SDK's download dialog: no dialog is shown here.
package com.igexin.increment.view;

public class IncrementDialogView {
	public static void updateProcessBarStatus(int downloadId, int percent, String path) {
	}
}
