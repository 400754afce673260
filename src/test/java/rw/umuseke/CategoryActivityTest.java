/*
 * Drives CategoryActivity against the local NewsSite server, which is started before and stopped
 * after each test; rwanda() opens the English Rwanda category feed. The first test covers the
 * first page of ten stories, paging with moreEntries, reloading with settingsBtn, and opening a
 * story in SingleActivity with the list's position and size. The second test feeds its own data to
 * check page order, a repeated tap during a load, and a reload that returns no stories.
 */
package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import newssite.NewsSite;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {

	@Before
	public void startSite() throws Exception {
		NewsSite.start();
	}

	@After
	public void stopSite() {
		NewsSite.stop();
		// siteStories points the site at another data file through this property; clearing it
		// makes the next test read the default file again.
		System.clearProperty("newssite.stories");
	}

	static CategoryActivity rwanda() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
				.putExtra("link", "http://english.newsfeed.example/category/rwanda/feed/")
				.putExtra("category", "Rwanda").putExtra("image", R.drawable.rwanda).putExtra("LANG", "ENG");
		return Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
	}

	@Test
	public void listsLoadsMoreAndReloadsTheFirstPage() {
		CategoryActivity category = rwanda();
		ViewGroup list = category.findViewById(R.id.mainContent);
		View more = category.findViewById(R.id.moreEntries);
		// Waits until ten rows are listed and every thumbnail holds a downloaded bitmap.
		Jobs.until(() -> HomeActivityTest.thumbnailsShown(list, 10));
		assertEquals("Rwanda", HomeActivityTest.text(category.getWindow().getDecorView(), R.id.pager));
		assertEquals(R.drawable.rwanda, shadowOf(((ImageView) category.findViewById(R.id.pagerImage)).getDrawable()).getCreatedFromResId());
		assertEquals("Load more entries...", HomeActivityTest.text(category.getWindow().getDecorView(), R.id.moreEntries));
		assertEquals(View.VISIBLE, more.getVisibility());

		// The test expects the next page of the default data to add exactly one Rwanda story,
		// making 11.
		more.performClick();
		Jobs.until(() -> HomeActivityTest.thumbnailsShown(list, 11));
		assertEquals("Coffee cooperative reports a profit", HomeActivityTest.text(list.getChildAt(6), R.id.title));
		assertEquals("New cards to pay for bus rides", HomeActivityTest.text(list.getChildAt(10), R.id.title));

		// On this screen settingsBtn reloads the feed, which brings the list back to the first
		// page of ten.
		category.findViewById(R.id.settingsBtn).performClick();
		Jobs.until(() -> HomeActivityTest.thumbnailsShown(list, 10));
		assertEquals("Cabinet approves next year's budget", HomeActivityTest.text(list.getChildAt(0), R.id.title));

		more.performClick();
		Jobs.until(() -> list.getChildCount() == 11);
		// The site answers 404 for a page number past the last story, so this tap must leave the
		// list at 11. The test takes the end of settingsBtn's animation as the end of loading.
		more.performClick();
		Jobs.until(() -> category.findViewById(R.id.settingsBtn).getAnimation() == null);
		assertEquals(11, list.getChildCount());

		list.getChildAt(10).performClick();
		Intent story = shadowOf(category).getNextStartedActivity();
		assertEquals(SingleActivity.class.getName(), story.getComponent().getClassName());
		// page is the tapped row's index and pages the full list length, 10 and 11 here.
		assertEquals(10, story.getIntExtra("page", -1));
		assertEquals(11, story.getIntExtra("pages", -1));
	}

	@Test
	public void loadsEachPageOnceAndKeepsTheListWhenTheFeedComesBackEmpty() throws Exception {
		List<String> rows = new ArrayList<String>();
		// Ids run from 301 to 330 and the day of month falls from 30 to 1 as i rises. The site
		// sorts newest first, so Story i is at row i-1.
		for (int i = 1; i <= 30; i++)
			rows.add((300 + i) + "\tENG\trwanda\t" + String.format("2026-11-%02d 12:00", 31 - i) + "\tStory " + i + "\tText.");
		HomeActivityTest.siteStories(rows);
		CategoryActivity category = rwanda();
		ViewGroup list = category.findViewById(R.id.mainContent);
		View more = category.findViewById(R.id.moreEntries);
		View reload = category.findViewById(R.id.settingsBtn);
		Jobs.until(() -> list.getChildCount() == 10);

		// A second tap while the next page loads adds no page
		more.performClick();
		more.performClick();
		// Loading is over once 20 rows are shown and the animation has stopped. The pause and
		// second wait give a stray second request time to land before the count is checked.
		Jobs.until(() -> list.getChildCount() >= 20 && reload.getAnimation() == null);
		Thread.sleep(500);
		Jobs.until(() -> reload.getAnimation() == null);
		assertEquals(20, list.getChildCount());
		more.performClick();
		Jobs.until(() -> list.getChildCount() == 30);
		// Stories 20 and 21 sitting at rows 19 and 20 shows that the second and third pages join
		// in order.
		assertEquals("Story 20", HomeActivityTest.text(list.getChildAt(19), R.id.title));
		assertEquals("Story 21", HomeActivityTest.text(list.getChildAt(20), R.id.title));

		// With an empty data file the feed has no items; the reload must keep all 30 rows, and a
		// tap must still open them as a 30-story list.
		HomeActivityTest.siteStories(new ArrayList<String>());
		reload.performClick();
		Jobs.until(() -> reload.getAnimation() == null);
		assertEquals(30, list.getChildCount());
		list.getChildAt(25).performClick();
		Intent story = shadowOf(category).getNextStartedActivity();
		assertEquals("Story 26", story.getStringArrayListExtra("titles").get(25));
		assertEquals(30, story.getIntExtra("pages", -1));
	}
}
