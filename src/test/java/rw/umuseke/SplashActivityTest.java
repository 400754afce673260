/*
 * launchOnce builds the launcher activity from the package's launch intent, waits up to Jobs' 20 s
 * for it to finish, and returns the class it started. The test expects the first launch to go to
 * SettingsActivity after at least 4 s, and the second to go to HomeActivity even though no
 * language was chosen in between.
 */
package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	String launchOnce() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("rw.umuseke");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		Jobs.until(splash::isFinishing);
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstLaunchAsksForTheLanguageLaterLaunchesGoHome() {
		long start = System.currentTimeMillis();
		assertEquals(SettingsActivity.class.getName(), launchOnce());
		assertEquals(true, System.currentTimeMillis() - start >= 4000);
		assertEquals(HomeActivity.class.getName(), launchOnce());
	}
}
