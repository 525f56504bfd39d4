/*
 * Builds the splash screen under Robolectric, clicks its login button and then its register
 * button, and after each click hands the splash activity and the expected screen to next.
 */
package com.ralrero.practice;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {
	@Test
	public void loginAndRegisterButtonsOpenTheirScreens() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splash.findViewById(R.id.bt_login).performClick();
		next(splash, LoginActivity.class);
		splash.findViewById(R.id.bt_reg).performClick();
		next(splash, RegActivity.class);
	}
}
