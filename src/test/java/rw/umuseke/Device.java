/*
 * Runs the app screen by screen. run starts from the launch intent and hands it to follow, which
 * builds each activity of this package that the previous one started; pass lets each screen run
 * and prints it. Each tap looks up a view by resource name on the current screen, and the screen
 * that the tap starts, if any, becomes the current one. Output marks intents and taps with -- and
 * screens with ==, followed by the visible texts.
 */
package rw.umuseke;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import newssite.NewsSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * Not a test: the start command of README runs the app here the way a device does. It starts the
 * news site stand-in and the manifest's launcher activity, lets time pass, follows each screen that
 * is started and prints it with the text it shows. -Dtaps=id,id:index,... taps views on the way
 * (id:index taps that child of the view, such as a story of mainContent or a category of leftDrawer).
 */
@RunWith(RobolectricTestRunner.class)
public class Device {

	@Test
	public void run() throws Exception {
		NewsSite.start();
		Activity screen = follow(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("rw.umuseke"));
		// With no taps property the split gives one empty string, which is skipped;
		// -Dtaps=menuBtn,leftDrawer:2 taps menuBtn and then the third child of leftDrawer.
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (tap.isEmpty())
				continue;
			String[] name = tap.split(":");
			View view = screen.findViewById(screen.getResources().getIdentifier(name[0], "id", "rw.umuseke"));
			if (name.length > 1)
				view = ((ViewGroup) view).getChildAt(Integer.parseInt(name[1]));
			System.out.println("-- tap " + tap);
			view.performClick();
			Intent next = pass(screen);
			// A tap that starts nothing leaves the current screen in place.
			screen = next == null ? screen : follow(next);
		}
		NewsSite.stop();
	}

	// Opens each screen that is started from this intent on, and returns the last
	Activity follow(Intent intent) throws Exception {
		Activity screen = null;
		while (intent != null) {
			System.out.println("-- " + intent);
			// An intent without a component, such as a share chooser, or one aimed at another
			// package ends the chain. The last screen of this app is returned, or null if the
			// first intent was such an intent.
			if (!"rw.umuseke".equals(intent.getComponent() == null ? null : intent.getComponent().getPackageName()))
				return screen;
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			intent = pass(screen);
		}
		return screen;
	}

	// Lets 6 s pass, drawing frames, prints the screen and returns what it started
	Intent pass(Activity screen) throws Exception {
		View decor = screen.getWindow().getDecorView();
		// The canvas matches the decor view's size, and each draw lets views that advance when
		// drawn, such as animations, move on.
		Canvas frame = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			// A condition that is already true makes until run a single 50 ms slice of the main
			// looper and return.
			Jobs.until(() -> true);
			decor.draw(frame);
		}
		System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
		print(screen.getWindow().getDecorView());
		// Robolectric hands back and removes the oldest intent the screen started, so only the
		// first started screen is followed.
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * An invisible view is skipped with all its children; the rest are printed depth first in
	 * child order.
	 */
	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof WebView)
			System.out.println("   web page " + shadowOf((WebView) view).getLastLoadedUrl());
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
