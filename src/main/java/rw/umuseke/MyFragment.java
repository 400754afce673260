/*
 * Builds a page fragment showing one story card (title, date, image) that opens SingleActivity at
 * that story when tapped. newInstance packs the story fields into an ordered string list under
 * EXTRA_MESSAGE: 0 title, 1 time, 2 image URL, 3 link, 4 guid, 5 the page index as text. It also
 * stores the full title, link and guid lists in the arguments. onCreateView reads only the
 * arguments, so each card shows its own values.
 */
package rw.umuseke;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MyFragment extends Fragment{
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	static Bitmap imgs;
	/**
	 * These statics are overwritten by every newInstance call, so they hold the values of the most
	 * recently created fragment, shared by all instances.
	 */
	static ArrayList<String> titlesT = new ArrayList<String>();
	static int pagesT = 0, pageT = 0;
	static ArrayList<String> guidsT = new ArrayList<String>();
	static ArrayList<String> linksT = new ArrayList<String>();
	
	static String myDbPath = "";
	
	public static final MyFragment newInstance(String title, String time, String image, String link, String guid, ArrayList<String> titles, int pages, int page, ArrayList<String> guids, ArrayList<String> links, String dbPath)
    {
		MyFragment f = new MyFragment();
        Bundle bdl = new Bundle(1);
        titlesT = titles;
        linksT = links;
        pageT = page;
        pagesT = pages;
        guidsT = guids;
        
        myDbPath = dbPath;
        
        ArrayList<String> message = new ArrayList<String>();
		message.add(title);
		message.add(time);
		message.add(image);
		message.add(link);
		message.add(guid);
		message.add(page + "");
        bdl.putStringArrayList(EXTRA_MESSAGE, message);
        // The bundle gets copies of the lists, so later changes to the caller's lists do not alter
        // what this card passes on.
        bdl.putStringArrayList("titles", new ArrayList<String>(titles));
        bdl.putStringArrayList("links", new ArrayList<String>(links));
        bdl.putStringArrayList("guids", new ArrayList<String>(guids));
        bdl.putInt("pages", pages);
        bdl.putString("dbPath", dbPath);
        f.setArguments(bdl);
        return f;
    }
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		ArrayList<String> message = getArguments().getStringArrayList(EXTRA_MESSAGE);
		View v = inflater.inflate(R.layout.myfragment_layout, container, false);

		TextView title = (TextView)v.findViewById(R.id.textView);
		TextView date = (TextView)v.findViewById(R.id.textViewDate);
		ImageView image = (ImageView)v.findViewById(R.id.imageView);
		ImageDownloaderTask img = new ImageDownloaderTask(getArguments().getString("dbPath"), image, "null");
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			// Index 2 is the image URL. From Honeycomb on, the thread pool lets several cards load
			// their images at once instead of in series.
			img.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, message.get(2));
		}else{
			img.execute(message.get(2));
		}
		title.setText(message.get(0));
		date.setText(message.get(1));
		final String goTo = message.get(5);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getActivity(), SingleActivity.class);
				intent.putExtra("titles", getArguments().getStringArrayList("titles"));
				intent.putExtra("links", getArguments().getStringArrayList("links"));
				// Index 5 holds the page index as text, so it is parsed back to the int that
				// SingleActivity expects.
				intent.putExtra("page", Integer.parseInt(goTo));
				intent.putExtra("pages", getArguments().getInt("pages"));
				intent.putExtra("guids", getArguments().getStringArrayList("guids"));
				getActivity().startActivity(intent);
			}
		});
		return v;
	}
}
