/*
 * Drives HomeActivity against the local NewsSite server. home() stores the language in the UMUSEKE
 * preferences before building the activity, siteStories swaps the site's data file, and the
 * helpers read row texts, thumbnails and database row counts. The tests cover the latest-stories
 * list (saved to the database and kept when the site is down), the saved list shown before the
 * network answers, the top-stories pager with its dots, and the category drawer.
 */
package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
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
public class HomeActivityTest {

	@Before
	public void startSite() throws Exception {
		NewsSite.start();
	}

	@After
	public void stopSite() {
		NewsSite.stop();
		System.clearProperty("newssite.stories");
	}

	// Gives the news site these stories in place of stubs/stories.tsv
	static void siteStories(List<String> rows) throws IOException {
		// NewsSite reads the property on every request, so the new file takes effect for the next
		// request without a restart.
		Path data = Files.createTempFile("stories", ".tsv");
		Files.write(data, rows);
		System.setProperty("newssite.stories", data.toString());
	}

	static HomeActivity home(String lang) {
		// commit writes synchronously, so onCreate already sees the language.
		RuntimeEnvironment.getApplication().getSharedPreferences("UMUSEKE", 0).edit().putString("LANG", lang).commit();
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	static String text(View item, int id) {
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	/**
	 * True only when there are exactly count rows and every image view holds a BitmapDrawable; the
	 * tests treat that as all thumbnails downloaded.
	 */
	static boolean thumbnailsShown(ViewGroup list, int count) {
		if (list.getChildCount() != count)
			return false;
		for (int i = 0; i < count; i++)
			if (!(((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable))
				return false;
		return true;
	}

	/**
	 * Opens the database at home.dbPath read-only and counts every row of the named table.
	 */
	static int rows(HomeActivity home, String table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(home.dbPath, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT * FROM " + table, null);
		int n = c.getCount();
		db.close();
		return n;
	}

	@Test
	public void listsTheLatestStoriesSavesThemAndKeepsThemWhenTheSiteIsDown() throws Exception {
		HomeActivity home = home("ENG");
		ViewGroup list = home.findViewById(R.id.mainContent);
		Jobs.until(() -> thumbnailsShown(list, 10));
		assertEquals("Cabinet approves next year's budget", text(list.getChildAt(0), R.id.title));
		// The feed's pubDate is shown as year/month/day, three spaces, then hours, minutes and
		// seconds.
		assertEquals("2026/12/14   17:00:00", text(list.getChildAt(0), R.id.time));
		assertEquals("New Kigali-Muhanga road opens", text(list.getChildAt(1), R.id.title));
		// One feed page of ten stories has been saved to the English table.
		assertEquals(10, rows(home, "umuseke_feed_eng"));

		list.getChildAt(1).performClick();
		Intent story = shadowOf(home).getNextStartedActivity();
		assertEquals(SingleActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(1, story.getIntExtra("page", -1));
		// The feed's guid is a URL ending in ?p=202, but the guids extra holds only the bare id.
		assertEquals("202", story.getStringArrayListExtra("guids").get(1));

		NewsSite.stop();
		View reload = home.findViewById(R.id.reloadBtn);
		reload.performClick();
		// With the site stopped the reload fails; once its animation ends the list must still show
		// the same ten stories.
		Jobs.until(() -> reload.getAnimation() == null);
		assertEquals(10, list.getChildCount());
		assertEquals("Cabinet approves next year's budget", text(list.getChildAt(0), R.id.title));

		// A feed with no stories leaves the list shown, and its stories open with their own list
		siteStories(new ArrayList<String>());
		NewsSite.start();
		reload.performClick();
		Jobs.until(() -> reload.getAnimation() == null);
		list.getChildAt(1).performClick();
		story = shadowOf(home).getNextStartedActivity();
		assertEquals("New Kigali-Muhanga road opens", story.getStringArrayListExtra("titles").get(1));
		assertEquals(10, story.getIntExtra("pages", -1));
	}

	@Test
	public void showsTheSavedListWithItsImagesBeforeTheNetworkAnswers() {
		HomeActivity first = home("KIN");
		// Images are saved by background tasks after they download, so the test also waits until
		// the images table holds ten rows before stopping the site.
		Jobs.until(() -> thumbnailsShown(first.findViewById(R.id.mainContent), 10)
				&& rows(first, "umuseke_images_kin") >= 10);
		NewsSite.stop();

		// No wait follows this setup: the list and its thumbnails must come from the saved rows
		// and base64 images while the activity is being built.
		HomeActivity offline = home("KIN");
		ViewGroup list = offline.findViewById(R.id.mainContent);
		assertTrue(thumbnailsShown(list, 10));
		assertEquals("Inama y'abaminisitiri yemeje ingengo y'imari nshya", text(list.getChildAt(0), R.id.title));
		assertEquals("2026/12/14   17:00:00", text(list.getChildAt(0), R.id.time));
	}

	@Test
	public void topStoriesFillAtMostFivePagesWithADotEach() throws Exception {
		HomeActivity home = home("KIN");
		ViewPager pager = home.findViewById(R.id.pager);
		ViewGroup dots = home.findViewById(R.id.pagerPages);
		// The adapter is set only after the top stories load, so the wait covers both the adapter
		// and five page views.
		Jobs.until(() -> pager.getAdapter() != null && pager.getChildCount() == 5);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, dots.getChildCount());
		// The current page's dot uses rounded_bg_r_all and the others rounded_bg_w_all; paging to
		// 2 moves the red background there.
		assertEquals(R.drawable.rounded_bg_r_all, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());

		pager.setCurrentItem(2);
		assertEquals(R.drawable.rounded_bg_w_all, shadowOf(dots.getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.rounded_bg_r_all, shadowOf(dots.getChildAt(2).getBackground()).getCreatedFromResId());

		// The test takes the third fragment held by the manager to be page 2.
		MyFragment top = (MyFragment) home.getSupportFragmentManager().getFragments().get(2);
		Jobs.until(() -> ((ImageView) top.getView().findViewById(R.id.imageView)).getDrawable() != null);
		assertEquals("Ibiciro ku isoko byagabanutse muri uku kwezi", text(top.getView(), R.id.textView));
		top.getView().performClick();
		Intent story = shadowOf(home).getNextStartedActivity();
		assertEquals(SingleActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(2, story.getIntExtra("page", -1));
		assertEquals("Ibiciro ku isoko byagabanutse muri uku kwezi", story.getStringArrayListExtra("titles").get(2));

		// After a reload brings a new top story, the page shown still opens the story it shows
		List<String> rows = new ArrayList<String>(Files.readAllLines(Paths.get("stubs/stories.tsv")));
		// Dated after every other row, this story comes first in any KIN feed that lists one of
		// its categories.
		rows.add("113\tKIN\tamakuru,inkuru-nyamukuru\t2026-12-15 08:00\tInkuru nshya\tInkuru nshya.");
		siteStories(rows);
		PagerAdapter first = pager.getAdapter();
		home.findViewById(R.id.reloadBtn).performClick();
		// A reload installs a new adapter; the wait also lasts until the fragment has a view
		// again.
		Jobs.until(() -> pager.getAdapter() != first && top.getView() != null);
		String shown = text(top.getView(), R.id.textView);
		top.getView().performClick();
		story = shadowOf(home).getNextStartedActivity();
		assertEquals(shown, story.getStringArrayListExtra("titles").get(story.getIntExtra("page", -1)));
	}

	@Test
	public void drawerListsTheCategoriesAndOpensThem() {
		HomeActivity home = home("ENG");
		DrawerLayout drawer = home.findViewById(R.id.drawer_layout);
		View leftD = home.findViewById(R.id.leftD);
		View menu = home.findViewById(R.id.menuBtn);
		// computeScroll() moves the drawer's slide on as each drawn frame does
		menu.performClick();
		// menuBtn toggles the drawer, and the back key below closes an open drawer without
		// finishing the activity.
		Jobs.until(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(leftD); });
		menu.performClick();
		Jobs.until(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(leftD); });
		menu.performClick();
		Jobs.until(() -> { drawer.computeScroll(); return drawer.isDrawerOpen(leftD); });
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Jobs.until(() -> { drawer.computeScroll(); return !drawer.isDrawerOpen(leftD); });
		assertFalse(home.isFinishing());

		ViewGroup categories = home.findViewById(R.id.leftDrawer);
		// The English drawer lists eight categories, starting with Rwanda.
		assertEquals(8, categories.getChildCount());
		assertEquals("Rwanda", text(categories.getChildAt(0), R.id.title));
		View sports = categories.getChildAt(2);
		assertEquals("Sports", text(sports, R.id.title));
		sports.performClick();
		Intent category = shadowOf(home).getNextStartedActivity();
		assertEquals(CategoryActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("http://english.newsfeed.example/category/sports/feed/", category.getStringExtra("link"));
		assertEquals("Sports", category.getStringExtra("category"));
		assertEquals(R.drawable.sports, category.getIntExtra("image", 0));

		home.findViewById(R.id.aboutUs).performClick();
		Intent about = shadowOf(home).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		assertEquals("ENG", about.getStringExtra("LANG"));
		// The category intent also carries a database extra.
		assertNotNull(category.getStringExtra("database"));
	}
}
