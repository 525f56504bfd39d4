/*
 * Activity with no members of its own.
 */
package com.ralrero.practice;

import android.app.Activity;

public class ExceptionToast extends Activity {
}
