/*
 * Builds SingleActivity on three stories opened at page 1 and checks each page's fragment: the
 * story URL loaded in its WebView, the neighbour titles, the arrows hidden at the ends, the share
 * chooser text, and that menuBtn closes the screen.
 */
package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingleActivityTest {

	/**
	 * Finds a page by the first entry of its EXTRA_MESSAGE argument list, which the test takes to
	 * be the guid. All three pages exist because the pager builds the pages beside the current
	 * one.
	 */
	static View page(SingleActivity single, String guid) {
		for (Fragment f : single.getSupportFragmentManager().getFragments())
			if (f.getArguments().getStringArrayList(MyWebFragment.EXTRA_MESSAGE).get(0).equals(guid))
				return f.getView();
		throw new AssertionError("no page for " + guid);
	}

	@Test
	public void readsAStoryWithItsNeighboursAndSharesIt() {
		// SingleActivity reads the language from these preferences, not from an intent extra.
		RuntimeEnvironment.getApplication().getSharedPreferences("UMUSEKE", 0).edit().putString("LANG", "ENG").commit();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleActivity.class)
				.putExtra("titles", new ArrayList<String>(Arrays.asList("First", "Second", "Third")))
				.putExtra("links", new ArrayList<String>(Arrays.asList("l1", "l2", "l3")))
				.putExtra("guids", new ArrayList<String>(Arrays.asList("201", "202", "203")))
				.putExtra("page", 1).putExtra("pages", 3);
		SingleActivity single = Robolectric.buildActivity(SingleActivity.class, intent).setup().get();

		View second = page(single, "202");
		// The English language and guid 202 give the English portal's mobile_fetch.php page for
		// p=202.
		assertEquals("http://english.news-portal.example/mobile_fetch.php?p=202",
				shadowOf((WebView) second.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("First", HomeActivityTest.text(second, R.id.webTitle1));
		assertEquals("Third", HomeActivityTest.text(second, R.id.webTitle2));
		assertEquals(View.VISIBLE, second.findViewById(R.id.title1Img).getVisibility());
		// The first page has no previous story, so its left title image is hidden; the last page
		// likewise hides the right one.
		assertEquals(View.GONE, page(single, "201").findViewById(R.id.title1Img).getVisibility());
		assertEquals(View.GONE, page(single, "203").findViewById(R.id.title2Img).getVisibility());

		second.findViewById(R.id.shareBtn).performClick();
		Intent chooser = shadowOf(single).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// The shared text must carry the story's title and its portal link built from the guid.
		assertTrue(text.contains("Second") && text.contains("http://english.news-portal.example/?p=202"));

		second.findViewById(R.id.menuBtn).performClick();
		assertTrue(single.isFinishing());
	}
}
