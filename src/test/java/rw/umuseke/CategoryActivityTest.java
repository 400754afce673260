package rw.umuseke;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
	}

	@Test
	public void listsLoadsMoreAndReloadsTheFirstPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CategoryActivity.class)
				.putExtra("link", "http://english.newsfeed.example/category/rwanda/feed/")
				.putExtra("category", "Rwanda").putExtra("image", R.drawable.rwanda).putExtra("LANG", "ENG");
		CategoryActivity category = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
		ViewGroup list = category.findViewById(R.id.mainContent);
		View more = category.findViewById(R.id.moreEntries);
		Jobs.until(() -> HomeActivityTest.thumbnailsShown(list, 10));
		assertEquals("Rwanda", HomeActivityTest.text(category.getWindow().getDecorView(), R.id.pager));
		assertEquals(R.drawable.rwanda, shadowOf(((ImageView) category.findViewById(R.id.pagerImage)).getDrawable()).getCreatedFromResId());
		assertEquals("Load more entries...", HomeActivityTest.text(category.getWindow().getDecorView(), R.id.moreEntries));
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		Jobs.until(() -> HomeActivityTest.thumbnailsShown(list, 11));
		assertEquals("Coffee cooperative reports a profit", HomeActivityTest.text(list.getChildAt(6), R.id.title));
		assertEquals("New cards to pay for bus rides", HomeActivityTest.text(list.getChildAt(10), R.id.title));

		category.findViewById(R.id.settingsBtn).performClick();
		Jobs.until(() -> HomeActivityTest.thumbnailsShown(list, 10));
		assertEquals("Cabinet approves next year's budget", HomeActivityTest.text(list.getChildAt(0), R.id.title));

		more.performClick();
		Jobs.until(() -> list.getChildCount() == 11);
		more.performClick();
		Jobs.until(() -> category.findViewById(R.id.settingsBtn).getAnimation() == null);
		assertEquals(11, list.getChildCount());

		list.getChildAt(10).performClick();
		Intent story = shadowOf(category).getNextStartedActivity();
		assertEquals(SingleActivity.class.getName(), story.getComponent().getClassName());
		assertEquals(10, story.getIntExtra("page", -1));
		assertEquals(11, story.getIntExtra("pages", -1));
	}
}
