/*
 * Shows a news feed screen that first fills its list from a per-language SQLite cache, then
 * refreshes it from the network. onCreate reads the saved language and opens a database named
 * after it. It builds item views from the cached rows, wires up the drawer, the category menu and
 * the scroll effects, then starts DownloadXMLTask. That task rewrites the cache, rebuilds the item
 * views, and in its onPostExecute starts DownloadTopXMLTask, so top stories are always fetched
 * after the main feed. The top stories fill a ViewPager of up to five fragments with a row of
 * indicator views. Both tasks change the activity's list fields from a background thread and show
 * the results back on the UI thread.
 */
package rw.umuseke;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint({ "SimpleDateFormat", "DefaultLocale" })
public class HomeActivity extends FragmentActivity {

	// The vertical container that holds every feed item view; addItems empties it and fills it
	// again from items.
	LinearLayout cont;
	// Item views in display order, built either from the cache in onCreate or by DownloadXMLTask,
	// which replaces this list.
	ArrayList<View> items = new ArrayList<View>();
	// Image tasks started for the current feed; the reload button cancels and forgets them all
	// before it fetches again.
	ArrayList<ImageDownloaderTask> imgs = new ArrayList<ImageDownloaderTask>();
	// titles, links and guids are parallel lists: index i of each describes the item view at index
	// i of items.
	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<String> links = new ArrayList<String>();
	ArrayList<String> guids = new ArrayList<String>();
	// Number of feed rows or items last read; DownloadXMLTask loops over exactly this many items.
	int pages = 0;
	// Count of top stories kept, capped at five once DownloadTopXMLTask finishes, and handed to
	// every fragment.
	int topPages = 0;
	String LANG = "KIN";
	// Set to true before the cached list is shown and to false when fresh items replace it;
	// addItems checks it.
	boolean fromCache = false;
	DrawerLayout drawer;
	// Square layout of screen width by screen width, applied to the top stories block once stories
	// arrive.
	LinearLayout.LayoutParams params;
	View reloadBtn;
	View menuBtn;
	RelativeLayout mainTitle;
	ScrollView scrollView;
	Animation rotation;
	DownloadXMLTask download;
	DownloadTopXMLTask topDownload;
	RelativeLayout topStories;
	View settingsBtn;
	ImageView logoYellow;
	List<Fragment> fList = new ArrayList<Fragment>();
	ArrayList<String> topTitles = new ArrayList<String>();
	ArrayList<String> topTimes = new ArrayList<String>();
	ArrayList<String> topLinks = new ArrayList<String>();
	ArrayList<String> topGuids = new ArrayList<String>();
	ArrayList<String> topImages = new ArrayList<String>();
	// Indicator views for the pager, one per top story fragment, in the same order as the
	// fragments.
	ArrayList<View> pagerP = new ArrayList<View>();
	LinearLayout pagerPages;
	LinearLayout leftDrawer;
	ViewPager pager;
	MyPageAdapter pageAdapter;
	RelativeLayout leftD;
	TextView aboutUs;
	SharedPreferences prefs;
	// Absolute path of this language's database file, passed to fragments, image tasks and
	// CategoryActivity so they use the same cache.
	String dbPath;
	SQLiteDatabase database;

	int screenHeight;
	int screenWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		// The language code defaults to "KIN"; every database and table name below is suffixed
		// with its lower-case form, so each language keeps its own cache.
		prefs = getSharedPreferences("UMUSEKE", MODE_PRIVATE);
		LANG = prefs.getString("LANG", "KIN");

		cont = (LinearLayout) findViewById(R.id.mainContent);
		cont.setDrawingCacheEnabled(false);
		cont.setAlwaysDrawnWithCacheEnabled(false);
		cont.setWillNotCacheDrawing(true);

		// Creates both cache tables up front, so the SELECT below never fails for a missing table
		// on first launch.
		database = openOrCreateDatabase("UMUSEKE_DB" + LANG.toLowerCase(),
				MODE_PRIVATE, null);
		database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_feed_"
				+ LANG.toLowerCase()
				+ " (feed_id VARCHAR, feed_image VARCHAR, feed_date VARCHAR, feed_title VARCHAR, feed_link VARCHAR);");
		database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_images_"
				+ LANG.toLowerCase() + " (image_id VARCHAR, image_data VARCHAR);");
		dbPath = this.getDatabasePath("UMUSEKE_DB" + LANG.toLowerCase()).toString();
		database.close();

		// Any failure while reading the cache is caught here and reported with a toast; the screen
		// still goes on to set up and fetch the network feed.
		try {
			items.clear();
			titles.clear();
			links.clear();
			guids.clear();

			database = openOrCreateDatabase("UMUSEKE_DB" + LANG.toLowerCase(),
					MODE_PRIVATE, null);
			database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_feed_"
					+ LANG.toLowerCase()
					+ " (feed_id VARCHAR, feed_image VARCHAR, feed_date VARCHAR, feed_title VARCHAR, feed_link VARCHAR);");

			// Reads every cached row in insertion order, which is the order DownloadXMLTask wrote
			// them, so the list matches the last fetched feed.
			Cursor c = database.rawQuery("SELECT * FROM umuseke_feed_"
					+ LANG.toLowerCase(), null);
			c.moveToFirst();
			pages = c.getCount();
			int j = 0;
			while (!c.isAfterLast()) {
				String secTitle = c
						.getString(c.getColumnIndex("feed_title"));
				String secLink = c.getString(c.getColumnIndex("feed_link"));
				String secDate = c.getString(c.getColumnIndex("feed_date"));
				String secGuid = c.getString(c.getColumnIndex("feed_id"));
				titles.add(secTitle);
				links.add(secLink);
				guids.add(secGuid);
				View ch = getLayoutInflater().inflate(
						R.layout.activity_feed_item, cont, false);
				((TextView) ch.findViewById(R.id.time)).setText(secDate);
				((TextView) ch.findViewById(R.id.title)).setText(secTitle);
				ImageView img = (ImageView) ch.findViewById(R.id.image);
				// Looks up the cached image by the row's guid and decodes its Base64 text into a
				// bitmap; if no row exists, reading from the empty cursor throws and the image
				// view keeps its layout default.
				try {
					Cursor cur = database.rawQuery("SELECT * FROM umuseke_images_"
							+ LANG.toLowerCase() + " WHERE image_id=?", new String[] { secGuid });
					cur.moveToFirst();
					byte[] imageAsBytes = Base64.decode(cur
							.getString(cur.getColumnIndex("image_data")).getBytes(), Base64.DEFAULT);
					img.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0,
							imageAsBytes.length));
					cur.close();
				} catch (Exception imageError) {
				}

				// Captures this item's index so that a tap opens SingleActivity on the matching
				// page of the parallel lists.
				final int currP = j;
				// These finals hold the list objects as they are now; DownloadXMLTask later
				// assigns new lists, so views built here keep pointing at the cached data.
				final ArrayList<String> cTitles = titles, cLinks = links, cGuids = guids;
				ch.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Intent intent = new Intent(HomeActivity.this,
								SingleActivity.class);
						intent.putExtra("titles", cTitles);
						intent.putExtra("links", cLinks);
						intent.putExtra("page", currP);
						intent.putExtra("pages", cTitles.size());
						intent.putExtra("guids", cGuids);
						startActivity(intent);
					}
				});

				items.add(ch);
				c.moveToNext();
				j++;
			}
			c.close();
			
			database.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			Toast.makeText(getBaseContext(),
					"Could not get feed", Toast.LENGTH_SHORT)
					.show();
		}

		// Marks the shown list as cached before addItems puts the views into the container.
		fromCache = true;
		addItems();

		pagerPages = (LinearLayout) findViewById(R.id.pagerPages);

		pager = (ViewPager) findViewById(R.id.pager);
		// Highlights the indicator for the selected page: each indicator is first reset to the _w
		// drawable and only the matching index gets the _r drawable.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				for (int j = 0; j < pagerP.size(); j++) {
					pagerP.get(j).setBackgroundResource(
							R.drawable.rounded_bg_w_all);
					if (j == position)
						pagerP.get(j).setBackgroundResource(
								R.drawable.rounded_bg_r_all);
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
		leftD = (RelativeLayout) findViewById(R.id.leftD);
		menuBtn = findViewById(R.id.menuBtn);
		menuBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawer.isDrawerOpen(leftD)) {
					drawer.closeDrawer(leftD);
				} else {
					drawer.openDrawer(leftD);
				}
			}
		});

		aboutUs = (TextView) findViewById(R.id.aboutUs);
		// Chooses the main and top-story feed addresses and the about label from LANG; any value
		// other than "KIN" takes the second set.
		if (LANG.equals("KIN")) {
			finalUrl = "http://www.newsfeed.example/feed/";
			finalTopUrl = "http://www.newsfeed.example/amakuru/inkuru-nyamukuru/feed";
			aboutUs.setText("ABO TURIBO");
		} else {
			finalUrl = "http://english.newsfeed.example/feed/";
			finalTopUrl = "http://english.newsfeed.example/category/breaking-news/feed";
			aboutUs.setText("ABOUT US");
		}
		aboutUs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent browserIntent = new Intent(HomeActivity.this, AboutActivity.class);
				browserIntent.putExtra("LANG", LANG);
				startActivity(browserIntent);
			}
		});

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenHeight = metrics.heightPixels;
		screenWidth = metrics.widthPixels;

		rotation = AnimationUtils
				.loadAnimation(HomeActivity.this, R.anim.rotate);
		topStories = (RelativeLayout) findViewById(R.id.topStories);
		logoYellow = (ImageView) findViewById(R.id.logoYellow);
		reloadBtn = findViewById(R.id.reloadBtn);
		params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
		settingsBtn = findViewById(R.id.settingsBtn);
		// Opening settings also finishes this activity, so a language change takes effect when
		// onCreate runs again with the new preference.
		settingsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(HomeActivity.this,
						SettingsActivity.class);
				startActivity(intent);
				HomeActivity.this.finish();
			}
		});

		mainTitle = (RelativeLayout) findViewById(R.id.mainTitle);
		scrollView = (ScrollView) findViewById(R.id.scrollView);

		// The menu labels come from one of two string arrays, and the branches below map each
		// label to an icon and a category feed.
		String[] menus = getResources().getStringArray(R.array.rw);
		if (LANG.equals("ENG"))
			menus = getResources().getStringArray(R.array.en);
		leftDrawer = (LinearLayout) findViewById(R.id.leftDrawer);
		for (int i = 0; i < menus.length; i++) {
			View ch = getLayoutInflater().inflate(R.layout.menu_item,
					leftDrawer, false);
			// Stays 0 when a label gets no icon, and that 0 is what CategoryActivity receives as
			// its image extra.
			int theR = 0;
			String theUrl = "";
			ImageView img = (ImageView) ch.findViewById(R.id.image);
			if (LANG.equals("KIN")) {
				if (menus[i].equals("Ahabanza")) {
					img.setImageResource(R.drawable.home);
					theR = R.drawable.home;
					theUrl = "http://www.newsfeed.example/feed/";
				} else if (menus[i].equals("Rwanda")) {
					img.setImageResource(R.drawable.rwanda);
					theR = R.drawable.rwanda;
					theUrl = "http://www.newsfeed.example/amakuru/amakuru/feed/";
				} else if (menus[i].equals("Amahanga")) {
					img.setImageResource(R.drawable.globe);
					theR = R.drawable.globe;
					theUrl = "http://www.newsfeed.example/amakuru/international-news/feed/";
				} else if (menus[i].equals("Imikino")) {
					img.setImageResource(R.drawable.sports);
					theR = R.drawable.sports;
					theUrl = "http://www.newsfeed.example/amakuru/imikino/feed/";
				} else if (menus[i].equals("Ubuzima")) {
					img.setImageResource(R.drawable.health);
					theR = R.drawable.health;
					theUrl = "http://www.newsfeed.example/amakuru/health/feed/";
				} else if (menus[i].equals("Ubukungu")) {
					img.setImageResource(R.drawable.economy);
					theR = R.drawable.economy;
					theUrl = "http://www.newsfeed.example/amakuru/ubukungu/feed/";
				} else if (menus[i].equals("Menya ibi")) {
					img.setImageResource(R.drawable.bullhorn);
					theR = R.drawable.bullhorn;
					theUrl = "http://www.newsfeed.example/amakuru/inkuru-zamamaza/feed/";
				} else if (menus[i].equals("Nkore iki?")) {
					img.setImageResource(R.drawable.confused);
					theR = R.drawable.confused;
					theUrl = "http://www.newsfeed.example/amakuru/nkore-iki/feed/";
				} else if (menus[i].equals("Imyidagaduro")) {
					img.setImageResource(R.drawable.entertainment);
					theR = R.drawable.entertainment;
					theUrl = "http://www.newsfeed.example/amakuru/imyidagaduro/feed/";
				} else if (menus[i].equals("Amashusho")) {
					img.setImageResource(R.drawable.images);
					theR = R.drawable.images;
					theUrl = "http://www.newsfeed.example/amakuru/amafoto/feed/";
				} else if (menus[i].equals("Urubyiruko")) {
					img.setImageResource(R.drawable.youth);
					theR = R.drawable.youth;
					theUrl = "http://www.newsfeed.example/amakuru/urubyiruko/feed/";
				} else if (menus[i].equals("Utuntu n'utundi")) {
					img.setImageResource(R.drawable.masks);
					theR = R.drawable.masks;
					theUrl = "http://www.newsfeed.example/amakuru/utuntu-nutundi-utuntu-nutundi/feed/";
				} else if (menus[i].equals("Amateka")) {
					img.setImageResource(R.drawable.history);
					theR = R.drawable.history;
					theUrl = "http://www.newsfeed.example/amakuru/amateka/feed/";
				} else if (menus[i].equals("Amavidewo")) {
					img.setImageResource(R.drawable.video);
					theR = R.drawable.video;
					theUrl = "http://www.newsfeed.example/amakuru/pgss/feed/";
				} else if (menus[i].equals("Cartoon")) {
					img.setImageResource(R.drawable.palette);
					theR = R.drawable.palette;
					theUrl = "http://www.newsfeed.example/amakuru/cartoon/feed/";
				} else if (menus[i].equals("Indirimbo")) {
					img.setImageResource(R.drawable.music);
					theR = R.drawable.music;
					theUrl = "http://www.newsfeed.example/amakuru/indirimbo/feed/";
				} else {
					// A label that matches none of the cases above opens a catch-all category feed
					// and gets no icon.
					theUrl = "http://www.newsfeed.example/amakuru/izindi-nkuru/feed/";
				}
			} else {
				if (menus[i].equals("Home")) {
					img.setImageResource(R.drawable.home);
					theR = R.drawable.home;
					theUrl = "http://english.newsfeed.example/feed/";
				} else if (menus[i].equals("Rwanda")) {
					img.setImageResource(R.drawable.rwanda);
					theR = R.drawable.rwanda;
					theUrl = "http://english.newsfeed.example/category/rwanda/feed/";
				} else if (menus[i].equals("International")) {
					img.setImageResource(R.drawable.globe);
					theR = R.drawable.globe;
					theUrl = "http://english.newsfeed.example/category/international/feed/";
				} else if (menus[i].equals("Sports")) {
					img.setImageResource(R.drawable.sports);
					theR = R.drawable.sports;
					theUrl = "http://english.newsfeed.example/category/sports/feed/";
				} else if (menus[i].equals("Health")) {
					img.setImageResource(R.drawable.health);
					theR = R.drawable.health;
					theUrl = "http://english.newsfeed.example/category/health/feed/";
				} else if (menus[i].equals("Finance")) {
					img.setImageResource(R.drawable.economy);
					theR = R.drawable.economy;
					theUrl = "http://english.newsfeed.example/category/finance/feed/";
				} else if (menus[i].equals("Entertainment")) {
					img.setImageResource(R.drawable.entertainment);
					theR = R.drawable.entertainment;
					theUrl = "http://english.newsfeed.example/category/entertainment/feed/";
				} else if (menus[i].equals("Leisure")) {
					img.setImageResource(R.drawable.leisure);
					theR = R.drawable.leisure;
					theUrl = "http://english.newsfeed.example/category/leisure/feed/";
				} else {
					// In this language any unmatched label gets the banner icon and the
					// advertorial feed.
					img.setImageResource(R.drawable.banner);
					theR = R.drawable.banner;
					theUrl = "http://english.newsfeed.example/category/advertorial/feed/";
				}
			}
			((TextView) ch.findViewById(R.id.title)).setText(menus[i]);
			final String theFUrl = theUrl;
			final int theFR = theR;
			final String catName = menus[i];
			ch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(HomeActivity.this,
							CategoryActivity.class);
					intent.putExtra("link", theFUrl);
					intent.putExtra("category", catName);
					intent.putExtra("database", dbPath);
					intent.putExtra("image", theFR);
					intent.putExtra("LANG", LANG);
					// Closes the drawer before leaving so it is shut when the user comes back.
					if (drawer.isDrawerOpen(leftD)) {
						drawer.closeDrawer(leftD);
					}
					startActivity(intent);
				}
			});
			// the first menu entry is not shown in the drawer
			if (i != 0)
				leftDrawer.addView(ch);
		}

		// parallax and fade of the top stories pager while scrolling
		scrollView.getViewTreeObserver().addOnScrollChangedListener(
				new ViewTreeObserver.OnScrollChangedListener() {
					@SuppressLint("NewApi")
					public void onScrollChanged() {
						try {
							// Moves the pager down by half the scroll distance, so it scrolls at
							// half the speed of the content.
							pager.setTop(scrollView.getScrollY() / 2);

							// Over the first screen width of scrolling the pager fades out while
							// the logo and title background fade in; for example, with screenWidth
							// 1080 and scrollY 540 all three alphas are 0.5 and the pager top is
							// 270. Past that point the title background stays fully opaque.
							if (scrollView.getScrollY() <= screenWidth) {
								pager.setAlpha(1f - (float) scrollView
										.getScrollY() / screenWidth);
								logoYellow
										.setAlpha((float) scrollView
												.getScrollY() / screenWidth);
								mainTitle
										.findViewWithTag("bg")
										.setAlpha(
												(float) scrollView
														.getScrollY() / screenWidth);
							} else {
								mainTitle.findViewWithTag("bg").setAlpha(1f);
							}
						} catch (Exception e) {
						}
					}
				});

		// The reload icon spins until DownloadXMLTask's onPostExecute calls stopLoading.
		startLoading();
		download = new DownloadXMLTask(cont);
		Toast.makeText(getBaseContext(), "Fetching feed",
				Toast.LENGTH_SHORT).show();
		download.execute(finalUrl);

		reloadBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startLoading();
				// Cancels every pending image task and the running feed task before starting a new
				// one, so older tasks do not carry on alongside the reload.
				for (int k = 0; k < imgs.size(); k++) {
					try {
						imgs.get(k).cancel(true);
					} catch (Exception e) {
					}
				}
				imgs.clear();
				try {
					download.cancel(true);
				} catch (Exception e) {
				}
				download = new DownloadXMLTask(cont);
				Toast.makeText(getBaseContext(), "Updating feed",
						Toast.LENGTH_SHORT).show();
				download.execute(finalUrl);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	// Default addresses; onCreate always overwrites both according to LANG before any task uses
	// them.
	private String finalUrl = "http://www.newsfeed.example/feed/";
	private String finalTopUrl = "http://www.newsfeed.example/amakuru/inkuru-nyamukuru/feed";

	// Rebuilds fList and the indicator row from the top-story lists, so the number of fragments
	// always equals the number of indicators. Called only on the UI thread from
	// DownloadTopXMLTask.onPostExecute.
	private List<Fragment> getFragments() {
		fList.clear();
		pagerP.clear();
		pagerPages.removeAllViews();
		// Takes at most five stories; for example, with 3 stories the loop makes 3 fragments and 3
		// indicators.
		for (int i = 0; i < (topTitles.size() < 5 ? topTitles.size() : 5); i++) {
			fList.add(MyFragment.newInstance(topTitles.get(i), topTimes.get(i),
					topImages.get(i), topLinks.get(i), topGuids.get(i), topTitles, topPages, i, topGuids, topLinks, dbPath));
			pagerP.add(getLayoutInflater().inflate(R.layout.pager_item,
					pagerPages, false));
			// The first indicator starts highlighted, because the pager opens on page 0 and
			// onPageSelected does not fire for the initial page.
			if (i == 0)
				pagerP.get(0).setBackgroundResource(R.drawable.rounded_bg_r_all);
			pagerPages.addView(pagerP.get(pagerP.size() - 1));
		}
		return fList;
	}

	// Empties the container and adds every view in items in order; drawing cache is switched off
	// before and after the change.
	private void addItems() {
		cont.setDrawingCacheEnabled(false);
		cont.setAlwaysDrawnWithCacheEnabled(false);
		cont.setWillNotCacheDrawing(true);
		if (fromCache)
			cont.removeViews(0, cont.getChildCount());
		cont.removeAllViews();
		cont.setDrawingCacheEnabled(false);
		cont.setAlwaysDrawnWithCacheEnabled(false);
		cont.setWillNotCacheDrawing(true);
		for (int i = 0; i < items.size(); i++) {
			cont.addView(items.get(i));
		}
	}

	// Pairs with stopLoading: the rotate animation on the reload button signals a fetch in
	// progress.
	void startLoading() {
		reloadBtn.startAnimation(rotation);
	}

	void stopLoading() {
		reloadBtn.clearAnimation();
	}

	// Handles back, menu and home keys itself; every other key goes to the default handling.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawer.isDrawerOpen(leftD)) {
				drawer.closeDrawer(leftD);
			} else {
				// With the drawer closed, back only sends the task to the background, so this
				// activity is not finished and keeps its state.
				moveTaskToBack(true);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key opens settings and finishes this activity, like the settings button
			// does.
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			finish();
			return super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			if (drawer.isDrawerOpen(leftD)) {
				drawer.closeDrawer(leftD);
			}
			moveTaskToBack(true);
			return true;
		} else
			return super.onKeyDown(keyCode, event);
		return true;
	}

	// Fetches the top-story feed in the background, keeps the first five items in the top lists,
	// and builds the pager on the UI thread when it is done.
	private class DownloadTopXMLTask extends AsyncTask<String, Void, String> {
		/**
		 * Returns the text of the first child of the first element with this tag; a missing tag
		 * makes this throw, and that aborts the whole parse in the caller's catch. A null node
		 * value becomes the string "null".
		 */
		private String getNodeValue(Element entry, String tag) {
			Element tagElement = (Element) entry.getElementsByTagName(tag)
					.item(0);
			return "" + tagElement.getFirstChild().getNodeValue();
		}

		@SuppressLint("NewApi")
		private String downloadAndParseXML(String url) {
			try {
				// Reads the whole response line by line and trims each line before joining, so
				// whitespace between tags is dropped before DOM parsing.
				InputStream in = new URL(url).openStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;
				String xml = "";
				while ((line = reader.readLine()) != null) {
					xml += line.trim();
				}
				reader.close();

				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(
						xml.getBytes("UTF-8"));
				Document doc = db.parse(stream);
				Element documentElement = doc.getDocumentElement();

				// Each "item" element is one story; the top lists are cleared first, so a parse
				// that fails partway leaves only the stories read before the failure.
				NodeList cats = documentElement.getElementsByTagName("item");
				topTitles.clear();
				topTimes.clear();
				topGuids.clear();
				topImages.clear();
				topLinks.clear();
				topPages = cats.getLength();
				for (int j = 0; j < topPages; j++) {
					Element e = (Element) cats.item(j);

					String secTitle = getNodeValue(e, "title");
					String secLink = getNodeValue(e, "link");
					String secDate = getNodeValue(e, "pubDate");
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE dd MMM yyyy HH:mm:ss", Locale.US);
					// Removes the " +0000" suffix and the comma so the text fits the pattern
					// above; the offset is not applied, so the clock time is read and printed in
					// the default time zone.
					secDate = secDate.replace(" +0000", "");
					secDate = secDate.replace(",", "");
					cal.setTime(sdf.parse(secDate));
					DateFormat formatter = new SimpleDateFormat(
							"yyyy/MM/dd   HH:mm:ss");
					secDate = formatter.format(cal.getTime());
					String secGuid = getNodeValue(e, "guid");
					// Keeps only the text after the first "p=" in the guid, so "...?p=123" becomes
					// "123". A guid without "p=" throws here and ends the parse.
					secGuid = secGuid.split("p=")[1];

					String image = getNodeValue(e, "description");
					try {
						image = image.split("/><img")[1];
						image = image.split("src=\"")[1];
						image = image.split("\"")[0];
						image = image.replace("en.newsfeed.example",
								"english.newsfeed.example");
						image = "http://" + image.split("//")[1];
					} catch (Exception parseError) {
						image = "";
					}

					// Every item is parsed, but only indexes 0 to 4 are kept.
					if (j <= 4) {
						topTitles.add(secTitle);
						topLinks.add(secLink);
						topGuids.add(secGuid);
						topTimes.add(secDate);
						topImages.add(image);
					}
				}
				// Resets the count from the total item count to the number kept, at most five.
				topPages = topTitles.size();
			} catch (Exception e) {
				e.printStackTrace();
				// Toasts must be shown on the UI thread, and this method runs inside
				// doInBackground.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(),
								"Could not get Breaking News",
								Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				return urls.length > 0
						? downloadAndParseXML(urls[0])
						: null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The pager stays untouched when no stories were kept, so a failed fetch leaves
			// whatever the pager showed before.
			if (topTitles.size() > 0) {
				// Makes the top stories block a square as wide as the screen.
				topStories.setLayoutParams(params);
				List<Fragment> fragments = getFragments();
				pageAdapter = new MyPageAdapter(getSupportFragmentManager(), fragments);
				// Keeps up to five pages alive besides the current one, which covers all fragments
				// getFragments can make.
				pager.setOffscreenPageLimit(5);
				pager.setAdapter(pageAdapter);
			}
		}
	}

	// Downloads the main feed, replaces the cache with its items, builds new item views and starts
	// an image task for each, then shows them and chains the top-story fetch.
	private class DownloadXMLTask extends AsyncTask<String, Void, String> {
		LinearLayout parent;

		public DownloadXMLTask(LinearLayout parent) {
			this.parent = parent;
		}

		private String getNodeValue(Element entry, String tag) {
			Element tagElement = (Element) entry.getElementsByTagName(tag)
					.item(0);
			return "" + tagElement.getFirstChild().getNodeValue();
		}

		/**
		 * Runs on a background thread; it changes items, titles, links, guids, pages, imgs and
		 * database, which onPostExecute and the click handlers then use.
		 */
		@SuppressLint("NewApi")
		private String downloadAndParseXML(String url) {
			try {
				InputStream in = new URL(url).openStream();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(in));
				String line;
				String xml = "";
				while ((line = reader.readLine()) != null) {
					xml += line.trim();
				}
				reader.close();

				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(xml
						.getBytes("UTF-8"));
				Document doc = db.parse(stream);
				Element documentElement = doc.getDocumentElement();

				NodeList cats = documentElement.getElementsByTagName("item");
				// New list objects are assigned rather than cleared, so views already built keep
				// their own captured lists.
				items.clear();
				items = new ArrayList<View>();
				titles = new ArrayList<String>();
				links = new ArrayList<String>();
				guids = new ArrayList<String>();
				pages = cats.getLength();

				// The cache is emptied before any item is parsed, so a failure later leaves it
				// holding only the rows inserted before that point.
				deleteDatabase("UMUSEKE_DB" + LANG.toLowerCase());
				database = openOrCreateDatabase("UMUSEKE_DB" + LANG.toLowerCase(),
						MODE_PRIVATE, null);
				database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_feed_"
						+ LANG.toLowerCase()
						+ " (feed_id VARCHAR, feed_image VARCHAR, feed_date VARCHAR, feed_title VARCHAR, feed_link VARCHAR);");
				database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_images_"
						+ LANG.toLowerCase() + " (image_id VARCHAR, image_data VARCHAR);");
				database.execSQL("DELETE FROM umuseke_feed_"
						+ LANG.toLowerCase() + ";");
				database.execSQL("DELETE FROM umuseke_images_"
						+ LANG.toLowerCase() + ";");
				database.delete("umuseke_feed_"
						+ LANG.toLowerCase(), null, null);
				database.delete("umuseke_images_"
								+ LANG.toLowerCase(), null, null);
				database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_feed_"
						+ LANG.toLowerCase()
						+ " (feed_id VARCHAR, feed_image VARCHAR, feed_date VARCHAR, feed_title VARCHAR, feed_link VARCHAR);");
				database.execSQL("CREATE TABLE IF NOT EXISTS umuseke_images_"
						+ LANG.toLowerCase() + " (image_id VARCHAR, image_data VARCHAR);");
				database.close();

				// Each item is written to the database right after its view is built, opening and
				// closing the database per row.
				for (int j = 0; j < pages; j++) {
					Element e = (Element) cats.item(j);

					String secTitle = getNodeValue(e, "title");
					String secLink = getNodeValue(e, "link");
					String secDate = getNodeValue(e, "pubDate");
					Calendar cal = Calendar.getInstance();
					SimpleDateFormat sdf = new SimpleDateFormat(
							"EEE dd MMM yyyy HH:mm:ss", Locale.US);
					secDate = secDate.replace(" +0000", "");
					secDate = secDate.replace(",", "");
					cal.setTime(sdf.parse(secDate));
					DateFormat formatter = new SimpleDateFormat(
							"yyyy/MM/dd   HH:mm:ss");
					secDate = formatter.format(cal.getTime());
					String secGuid = getNodeValue(e, "guid");
					// Same guid rule as in the top feed: the text after "p=" becomes the id under
					// which the feed row and its image are cached.
					secGuid = secGuid.split("p=")[1];

					titles.add(secTitle);
					links.add(secLink);
					guids.add(secGuid);

					String image = getNodeValue(e, "description");
					try {
						// Here the src is taken from the part before the first "/><img", that is
						// the first image in the description; the host swap and http scheme follow
						// as in the top feed.
						image = image.split("/><img")[0];
						image = image.split("src=\"")[1];
						image = image.split("\"")[0];
						image = image.replace("en.newsfeed.example",
								"english.newsfeed.example");
						image = "http://" + image.split("//")[1];
					} catch (Exception parseError) {
						image = "";
					}

					View ch = getLayoutInflater().inflate(
							R.layout.activity_feed_item, parent, false);
					((TextView) ch.findViewById(R.id.time)).setText(secDate);
					((TextView) ch.findViewById(R.id.title)).setText(secTitle);
					ImageView img = (ImageView) ch.findViewById(R.id.image);

					// Gives each view its own image task with the database path and guid; the
					// tasks are kept in imgs so reload can cancel them.
					imgs.add(new ImageDownloaderTask(dbPath, img, secGuid));
					imgs.get(imgs.size() - 1).execute(image);

					final int currP = j;
					// Captures the lists being built in this run, so a tap opens SingleActivity
					// with this feed's titles, links and guids and the item's index.
					final ArrayList<String> cTitles = titles, cLinks = links, cGuids = guids;
					ch.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							Intent intent = new Intent(HomeActivity.this,
									SingleActivity.class);
							intent.putExtra("titles", cTitles);
							intent.putExtra("links", cLinks);
							intent.putExtra("page", currP);
							intent.putExtra("pages", cTitles.size());
							intent.putExtra("guids", cGuids);
							startActivity(intent);
						}
					});

					database = openOrCreateDatabase("UMUSEKE_DB"
							+ LANG.toLowerCase(), MODE_PRIVATE, null);
					database.execSQL("INSERT INTO umuseke_feed_"
							+ LANG.toLowerCase() + " VALUES (?, ?, ?, ?, ?);",
							new Object[] { secGuid, image, secDate, secTitle, secLink });
					database.close();

					items.add(ch);
				}
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(getBaseContext(), "Could not get feed", Toast.LENGTH_SHORT).show();
					}
				});
			}
			// Always null; the items and lists filled above are the real result.
			return null;
		}

		@Override
		protected String doInBackground(String... urls) {
			try {
				return urls.length > 0
						? downloadAndParseXML(urls[0])
						: null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		@SuppressLint({ "InlinedApi", "NewApi" })
		protected void onPostExecute(String result) {
			// Replaces the shown list only when at least one item was built, so a fetch that fails
			// before the first item keeps the cached views on screen.
			if (items.size() > 0) {
				fromCache = false;
				addItems();
			}

			// The top stories are fetched only after the main feed task has finished, whether or
			// not that task succeeded.
			topDownload = new DownloadTopXMLTask();
			// From Honeycomb on, execute() runs tasks one at a time; the thread pool lets the top
			// fetch run alongside the image tasks queued with execute().
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				topDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						finalTopUrl);
			else
				topDownload.execute(finalTopUrl);
			// Ends the spinning reload icon started by startLoading.
			stopLoading();
		}
	}
	// Serves the fragments list from getFragments as pager pages; its count is that list's size.
	class MyPageAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public MyPageAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			// Positions map directly to list indexes, so the pager never asks for more than
			// getCount pages.
			return this.fragments.get(position);
		}

		@Override
		public int getCount() {
			return this.fragments.size();
		}
	}
}
