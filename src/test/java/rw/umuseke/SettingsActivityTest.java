/*
 * choose() opens SettingsActivity, taps the given language view, checks that the screen finishes
 * and starts HomeActivity, and builds that HomeActivity from the started intent. The test checks
 * that each choice is stored and shows in the about label and the drawer's second category. It
 * also checks that settingsBtn on home opens settings, and that the menu key finishes home and
 * opens settings.
 */
package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	HomeActivity choose(int button) {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(button).performClick();
		assertTrue(settings.isFinishing());
		Intent next = shadowOf(settings).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// Robolectric only records started intents, so the next screen has to be built from the
		// intent by hand.
		return Robolectric.buildActivity(HomeActivity.class, next).setup().get();
	}

	static String category(HomeActivity home, int i) {
		return HomeActivityTest.text(((ViewGroup) home.findViewById(R.id.leftDrawer)).getChildAt(i), R.id.title);
	}

	@Test
	public void theChosenLanguageIsStoredAndHomeShowsIt() {
		HomeActivity home = choose(R.id.e);
		assertEquals("ENG", home.getSharedPreferences("UMUSEKE", 0).getString("LANG", null));
		assertEquals("ABOUT US", HomeActivityTest.text(home.getWindow().getDecorView(), R.id.aboutUs));
		assertEquals("International", category(home, 1));

		home.findViewById(R.id.settingsBtn).performClick();
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		home = choose(R.id.k);
		assertEquals("ABO TURIBO", HomeActivityTest.text(home.getWindow().getDecorView(), R.id.aboutUs));
		assertEquals("Amahanga", category(home, 1));

		// The menu key goes through onKeyDown directly, the way a hardware key press would.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertTrue(home.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
