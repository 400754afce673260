/*
 * Opens AboutActivity with LANG "ENG" and checks the heading and the URL the WebView last loaded,
 * as recorded by Robolectric. It then checks that a click on c finishes the screen.
 */
package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsTheAboutPageOfTheChosenLanguage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AboutActivity.class).putExtra("LANG", "ENG");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("ABOUT US", HomeActivityTest.text(about.getWindow().getDecorView(), R.id.t));
		assertEquals("http://english.newsfeed.example/about-us/",
				shadowOf((WebView) about.findViewById(R.id.wv)).getLastLoadedUrl());
		about.findViewById(R.id.c).performClick();
		// Under Robolectric, finish() only marks the activity as finishing, so isFinishing shows
		// that the click reached finish().
		assertTrue(about.isFinishing());
	}
}
