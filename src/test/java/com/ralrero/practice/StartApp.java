/*
 * Runs the launcher screen under Robolectric's test runner, makes it visible, and prints its view
 * tree to standard output, one line per visible view that has an app resource name or text,
 * indented two spaces per level.
 */
package com.ralrero.practice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README): launches SplashActivity, the launcher, and prints the screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().visible().get();
		System.out.println("Screen: " + splash.getClass().getSimpleName());
		print(splash.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// An invisible or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// A name is looked up only for ids whose top byte is 0x7f, the package id of the app's own
		// resources, so framework ids and ids made in code print with no name instead of failing
		// the lookup.
		String name = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		// A view with neither a name nor text prints nothing, but its children are still visited
		// below.
		if (name.length() > 0 || text.length() > 0)
			System.out.println(indent + v.getClass().getSimpleName() + " " + name + text);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
