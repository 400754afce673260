/*
 * Loads one category's XML feed and shows its entries as a scrolling list with a fading header,
 * with support for reload and for appending further pages. DownloadXMLTask fetches and parses the
 * feed on a worker thread. It builds one row view, one image URL and one ImageDownloaderTask1 per
 * item into lists the activity owns. onPostExecute then calls addItems on the UI thread, which
 * attaches only the rows not yet shown and starts their image downloads. The counters paged, added
 * and imagesDone decide whether a run replaces the list or appends to it, so reload resets them
 * before a new task starts.
 */
package rw.umuseke;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.URLUtil;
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
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressLint("SimpleDateFormat")
public class CategoryActivity extends FragmentActivity {
	String dbPath;
	TextView pager;
	ScrollView scrollView;
	ArrayList<View> items = new ArrayList<View>();
	ArrayList<ImageDownloaderTask1> imgs = new ArrayList<ImageDownloaderTask1>();
	
	RelativeLayout mainTitle;
	RelativeLayout topStories;
	
	LinearLayout cont;
	
	DownloadXMLTask download;

	ArrayList<String> titles = new ArrayList<String>();
	ArrayList<String> links = new ArrayList<String>();
	ArrayList<String> guids = new ArrayList<String>();
	ArrayList<String> images = new ArrayList<String>();
	
	int screenHeight;
	int screenWidth;
	
	int pages = 0;
	int paged = 1;
	int added = 0;
	int imagesDone = 0;
	private String finalUrl = "";
	
	String imageId = "";
	
	Animation rotation;
	View reloadBtn;
	View back;
	TextView moreEntries;
	
	ImageView logoYellow;
	
	ImageView pagerImage;
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_category);
		
		dbPath = getIntent().getStringExtra("database");
		reloadBtn = findViewById(R.id.settingsBtn);
		back = findViewById(R.id.menuBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();						
			}
		});
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		screenHeight = metrics.heightPixels;
		// Holds half the display width; the header below is laid out at full width by this height
		// (a 2:1 box), and the scroll fade completes after scrolling exactly that height, e.g.
		// 1080 px wide gives 540 and a 1080×540 header.
		screenWidth = metrics.widthPixels / 2;
		
		rotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
		
		topStories = (RelativeLayout)findViewById(R.id.topStories);
		logoYellow = (ImageView)findViewById(R.id.logoYellow);
		
		moreEntries = (TextView)findViewById(R.id.moreEntries);
		if("ENG".equals(getIntent().getStringExtra("LANG"))){
			moreEntries.setText("Load more entries...");
		}else{
			moreEntries.setText("Izindi nkuru...");
		}
		
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(screenWidth * 2, screenWidth);
		topStories.setLayoutParams(params);
		mainTitle = (RelativeLayout)findViewById(R.id.mainTitle);
		
		pager = (TextView)findViewById(R.id.pager);
		pager.setText(getIntent().getStringExtra("category"));
		finalUrl = getIntent().getStringExtra("link");
		pagerImage = (ImageView)findViewById(R.id.pagerImage);
		pagerImage.setImageResource(getIntent().getIntExtra("image", R.drawable.rwanda));
		
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
			@SuppressLint("NewApi")
			@Override
			public void onScrollChanged() { 
				// Parallax header: fade the title out and the top bar in while scrolling
				pager.setTop(scrollView.getScrollY() / 2);
				// Alpha ramps linearly over the header height: with screenWidth 540 and scrollY
				// 270 the title is at 0.5 and the logo and bar background at 0.5. Past that the
				// bar background stays opaque.
				if(scrollView.getScrollY() <= screenWidth){
					pager.setAlpha(1f - (float)scrollView.getScrollY() / screenWidth);
					logoYellow.setAlpha((float)scrollView.getScrollY() / screenWidth);
					mainTitle.findViewWithTag("bg").setAlpha((float)scrollView.getScrollY() / screenWidth);
				}else{
					mainTitle.findViewWithTag("bg").setAlpha(1f);
				}
			}
		});
		
		cont = (LinearLayout)findViewById(R.id.mainContent);
		
		
		
		startLoading();
		Toast.makeText(getBaseContext(), "Fetching feed", Toast.LENGTH_SHORT).show();
		download = new DownloadXMLTask(cont);
		// From Honeycomb on, plain execute() uses the serial executor, so the feed task runs on
		// the thread pool instead of queueing behind image downloads started with execute().
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalUrl);
		}else{
			download.execute(finalUrl);
		}
		
		reloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startLoading();
				
				// Pending image tasks are cancelled so bitmaps from the old list are not applied
				// after the reload; exceptions here are ignored.
				for (int k = 0; k < imgs.size(); k++) {
					try{
						imgs.get(k).cancel(true);
					}catch(Exception e){
						
					}
				}
				// Resetting paged to 1 makes the parser clear the shared lists and makes addItems
				// empty the container. Resetting added and imagesDone restarts row and image
				// indexing from zero.
				paged = 1;
				added = 0;
				imagesDone = 0;
				finalUrl = getIntent().getStringExtra("link");
				moreEntries.setVisibility(View.GONE);
				imgs.clear();
				try{
					download.cancel(true);
				}catch(Exception e){
					
				}
				Toast.makeText(getBaseContext(), "Updating feed", Toast.LENGTH_SHORT).show();
				download = new DownloadXMLTask(cont);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalUrl);
				}else{
					download.execute(finalUrl);
				}
			}
		});
		
		moreEntries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Taps are ignored while a page is loading, so two tasks never append to the
				// shared lists at once and paged does not advance twice.
				if(download.getStatus() == AsyncTask.Status.RUNNING) return;
				paged++;
				startLoading();
				Toast.makeText(getBaseContext(), "Fetching more", Toast.LENGTH_SHORT).show();
				download = new DownloadXMLTask(cont);
				// The page number is sent as a query parameter on the base link, e.g. the first
				// tap requests "?paged=2".
				finalUrl = getIntent().getStringExtra("link") + "?paged=" + paged;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
					download.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, finalUrl);
				}else{
					download.execute(finalUrl);
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}
	
	private class DownloadXMLTask extends AsyncTask<String, Void, String> {
		LinearLayout parent;
		public DownloadXMLTask(LinearLayout p){
			parent = p;
		}
		
		/**
		 * Returns the text of the first child of the first element with this tag. A missing tag or
		 * an empty element throws, which ends parsing in the outer catch. A null node value
		 * becomes the string "null" through the concatenation.
		 */
		private String getNodeValue( Element e, String tag ) {
	        Element elem = (Element)e.getElementsByTagName(tag).item(0);
	        return "" + elem.getFirstChild().getNodeValue();
	    }
		
		@SuppressLint("NewApi")
		private String downloadAndParseXML(String urlAddress){
	    	try {
	    		// Reads the whole response, trimming each line and joining lines with no
	    		// separator, then re-encodes the text as UTF-8 bytes for the DOM parser.
	    		InputStream in = new URL(urlAddress).openStream();
	    		BufferedReader streamReader = new BufferedReader(new InputStreamReader(in));
	    		String xml = "";
	    		String line;
		        while ((line = streamReader.readLine()) != null) {
		           xml += line.trim();
		        }
		        streamReader.close();
		        
		        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
				InputStream stream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
				Document doc = db.parse(stream); 
				Element root = doc.getDocumentElement();
				
				NodeList cats = root.getElementsByTagName("item");
				String image = "";
				// Checking cancellation before touching shared state keeps a cancelled reload from
				// clearing lists that a newer task is filling.
				if(isCancelled()) return null;
				// On the first page the lists are replaced by new ones rather than cleared, so
				// click listeners on rows already built keep the lists they captured.
				if(paged == 1){
					items.clear();
					titles = new ArrayList<String>();
					links = new ArrayList<String>();
					guids = new ArrayList<String>();
					images.clear();
					imgs.clear();
				}
				// pages becomes the total row count after this batch. j continues that global
				// index while k walks this batch, e.g. with 10 rows shown and 10 new items, j runs
				// 10 to 19 and k runs 0 to 9.
				pages = items.size() + cats.getLength();
				
				int currP = 0;
				for (int j = items.size(), k = 0; j < pages && !isCancelled(); j++, k++) {
					Element e = (Element)cats.item(k);
					String secTitle = getNodeValue(e, "title");
					String secLink = getNodeValue(e, "link");
					String secDate = getNodeValue(e, "pubDate");
					Calendar cal = Calendar.getInstance();
					// The pubDate has " +0000" and commas removed before parsing, and is then
					// reformatted as year/month/day, three spaces, then time. Any other offset
					// text is left in place, so the parse fails and the outer catch stops the
					// loop.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE dd MMM yyyy HH:mm:ss", Locale.US);
					String replaced = secDate.replace(" +0000", "");
					replaced = replaced.replace(",", "");
					cal.setTime(sdf.parse(replaced));
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd   HH:mm:ss");
					secDate = formatter.format(cal.getTime());
					String secGuid = getNodeValue(e, "guid");
					// Keeps the text after the first "p=" in the guid. A guid without it throws
					// and stops the loop.
					secGuid = secGuid.split("p=")[1];
					titles.add(secTitle);
					links.add(secLink);
					guids.add(secGuid);
					image = getNodeValue(e, "description");
					
					// currP is the row's index across all loaded pages, passed to SingleActivity
					// as the page to open.
					currP = j;
					
					// Take the first image URL out of the description HTML
					try {
						image = image.split("/><img")[0];
						image = image.split("src=\"")[1];
						image = image.split("\"")[0];
						image = image.replace("en.news-portal.example", "english.news-portal.example");
						image = "http://" + image.split("//")[1];
					} catch (Exception e2) {
						image = "";
					}
					
					// images and imgs grow in step, one entry per row even when the URL is empty,
					// because addItems pairs imgs.get(j) with images.get(j).
					images.add(image);
					
					// Rows are inflated here but only attached to the container later, in addItems
					// on the UI thread.
					View ch = getLayoutInflater().inflate(R.layout.activity_feed_item, parent, false);
					
					TextView time = (TextView)ch.findViewById(R.id.time);
					time.setText(secDate);
					
					TextView title = (TextView)ch.findViewById(R.id.title);
					title.setText(secTitle);
					
					ImageView img = (ImageView)ch.findViewById(R.id.image);
					imgs.add(new ImageDownloaderTask1(img, secGuid));
					
					final int currP1 = currP;
					final ArrayList<String> cTitles = titles, cLinks = links, cGuids = guids;
					ch.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent(CategoryActivity.this, SingleActivity.class);
							intent.putExtra("titles", cTitles);
							intent.putExtra("links", cLinks);
							intent.putExtra("page", currP1);
							intent.putExtra("pages", cTitles.size());
							intent.putExtra("guids", cGuids);
							CategoryActivity.this.startActivity(intent);
						}
					});
					
					items.add(ch);
				}
	    	} catch ( Exception e ) {
	    		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getBaseContext(), "Could not get feed", Toast.LENGTH_SHORT).show();
					}
				});
	    	}
	    	return null;
	    }
		
		@Override
		protected String doInBackground(String... urls) {
	    	String newData = null;
	    	try {
	            if( urls.length > 0 ){
	            	newData = downloadAndParseXML(urls[0]);
	            }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
	    	return newData;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread. Rows are added only when any exist, but the loading spinner
	    	// is always stopped, even after a failure.
	    	if(items.size() > 0){
	    		addItems();
	    	}
	    	stopLoading();
	    }
	}
	
	/**
	 * The added counter marks how many rows are already attached, so later pages only append new
	 * ones. On the first page the container is emptied and the load-more entry is shown.
	 */
	private void addItems(){
		if(paged == 1){
			cont.removeAllViews();
			moreEntries.setVisibility(View.VISIBLE);
		}
		for (int i = added; i < items.size(); i++) {
			cont.addView(items.get(i));
			added++;
			// Image tasks start once, after the last new row is attached, from imagesDone onward.
			// A task already started throws on a second execute and the exception is swallowed, so
			// only tasks not yet run take effect.
			if(i + 1 == items.size()){
				for (int j = imagesDone; j < images.size(); j++) {
					try{
						imgs.get(j).execute(images.get(j));
					}catch(Exception e){
						
					}
				}
			}
		}
	}
	
	void startLoading(){
		reloadBtn.startAnimation(rotation);
	}
	
	void stopLoading(){
		reloadBtn.clearAnimation();
	}
	
	public class ImageDownloaderTask1 extends AsyncTask<String, Void, Bitmap> {

		/**
		 * A weak reference, so a pending download does not keep a removed row's view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;
		String imageId = "";
		public ImageDownloaderTask1(ImageView imageView, String id) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			imageId = id;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return downloadBitmap(params[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A cancelled task discards its bitmap. imagesDone is counted only when a bitmap is
			// actually set on a live view.
			if (isCancelled()) {
				bitmap = null;
			}

			if (imageViewReference != null) {
				ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					if (bitmap != null) {
						imagesDone++;
						imageView.setImageBitmap(bitmap);
					} 
				}
			}
		}

		/**
		 * An invalid URL, including the empty string left by a failed extraction, returns null
		 * without any network call. A non-200 status or any exception also yields null, and the
		 * client is closed on every path.
		 */
		Bitmap downloadBitmap(String url) {
			if (URLUtil.isValidUrl(url)) {
				final AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
				final HttpGet getRequest = new HttpGet(url);

				try {
					HttpResponse response = client.execute(getRequest);
					final int statusCode = response.getStatusLine().getStatusCode();
					if (statusCode != HttpStatus.SC_OK) { 
						return null;
					}

					final HttpEntity entity = response.getEntity();
					if (entity != null) {
						InputStream inputStream = null;
						try {
							inputStream = entity.getContent(); 
							return BitmapFactory.decodeStream(inputStream);
						} finally {
							if (inputStream != null) {
								inputStream.close();  
							}
							// Consuming the entity after closing the stream releases the
							// connection even when decoding returned null.
							entity.consumeContent();
						}
					}
				} catch (Exception e) {
					getRequest.abort();
				} finally {
					if (client != null) {
						client.close();
					}
				}
			}
			return null;
		}
	}
}
