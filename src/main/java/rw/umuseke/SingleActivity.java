/*
 * Pages through stories with a ViewPager. The intent supplies parallel titles and guids lists, the
 * page count and the page to open first. Each page is a MyWebFragment for one guid, given its own
 * title, its neighbours' titles, the stored language and the screen size.
 */
package rw.umuseke;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class SingleActivity extends FragmentActivity {

	ArrayList<String> titles;
	ArrayList<String> guids;
	/**
	 * getItem indexes both lists by position, so pages must not exceed either list's size; when
	 * the extra is missing it defaults to 0, which leaves the pager empty.
	 */
	int pages;
	String LANG;
	int screenHeight;
	int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single);

		titles = getIntent().getStringArrayListExtra("titles");
		guids = getIntent().getStringArrayListExtra("guids");
		pages = getIntent().getIntExtra("pages", 0);
		// Falls back to "KIN" when no language has been stored yet.
		LANG = getSharedPreferences("UMUSEKE", MODE_PRIVATE).getString("LANG", "KIN");

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// The end pages get "" for the missing neighbour; with 3 pages, position 0 gets ""
				// and titles[1], and position 2 gets titles[1] and "".
				return MyWebFragment.newInstance(guids.get(position), titles.get(position),
						position > 0 ? titles.get(position - 1) : "",
						position + 1 < pages ? titles.get(position + 1) : "",
						LANG, screenHeight, screenWidth);
			}

			@Override
			public int getCount() {
				return pages;
			}
		});
		pager.setCurrentItem(getIntent().getIntExtra("page", 0));
	}
}
