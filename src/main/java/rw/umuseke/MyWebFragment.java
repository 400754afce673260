/*
 * Shows one story in a WebView loaded from a mobile fetch endpoint keyed by the story id, with two
 * header titles, a back button, a reload button and a share action. newInstance stores its strings
 * in an ordered list: 0 story id, 1 first header title, 2 second header title, 3 language, 4 story
 * title. That order differs from the parameter order, so both sides must change together. The
 * language picks the host used for both loading and sharing.
 */
package rw.umuseke;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MyWebFragment extends Fragment{
	String LANG = "KIN";
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	/**
	 * Static, so each newInstance call overwrites the screen size for every instance.
	 */
	static int screenHeight = 0, screenWidth = 0;
	WebView mWebView;
	TextView title1, title2;
	View back;
	View shareBtn;
	View reload;
	View title1Img, title2Img;
	
	boolean sharing = false;
	
	boolean loading = false;
	
	String theUrl = "http://news-portal.example/mobile_fetch.php?p=";
	
	public static final MyWebFragment newInstance(String message, String title, String title1,String title2, String lang, int h, int w)
    {
		screenHeight = h;
		screenWidth = w;
        MyWebFragment f = new MyWebFragment();
        Bundle bdl = new Bundle(1);
        ArrayList<String> values = new ArrayList<String>();
        values.add(message);
        values.add(title1);
        values.add(title2);
        values.add(lang);
        values.add(title);
        bdl.putStringArrayList(EXTRA_MESSAGE, values);
        f.setArguments(bdl);
        return f;
    }
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.mywebfragment_layout, container, false);
		ArrayList<String> values = getArguments().getStringArrayList(EXTRA_MESSAGE);
		
		String shareUrl;
		this.LANG = values.get(3);
		// Only "KIN" selects the default host; any other language value, including an unexpected
		// one, uses the alternate host.
		if(this.LANG.equals("KIN")){
			theUrl = "http://news-portal.example/mobile_fetch.php?p=";
			shareUrl = "http://news-portal.example/?p=" + values.get(0);
		}else{
			theUrl = "http://english.news-portal.example/mobile_fetch.php?p=";
			shareUrl = "http://english.news-portal.example/?p=" + values.get(0);
		}
		
		title1Img = v.findViewById(R.id.title1Img);
		title2Img = v.findViewById(R.id.title2Img); 
		reload = v.findViewById(R.id.reloadBtn);
		
		title1 = (TextView)v.findViewById(R.id.webTitle1);
		title1.setText(values.get(1));
		// An empty title hides its icon. A null entry here would throw instead.
		if(values.get(1).isEmpty()){
			title1Img.setVisibility(View.GONE);
		}
		
		title2 = (TextView)v.findViewById(R.id.webTitle2);
		title2.setText(values.get(2));
		if(values.get(2).isEmpty()){
			title2Img.setVisibility(View.GONE);
		}
		
		back = v.findViewById(R.id.menuBtn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		
		mWebView = (WebView) v.findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// The loading flag makes the spinner start once per page load rather than on every
				// progress update. It is cleared at 100 so the reload button works again.
				if(progress < 100 && !loading){
					Animation rotation = AnimationUtils.loadAnimation(view.getContext(), R.anim.rotate);
					reload.startAnimation(rotation);
					loading = true;
				}
				if(progress == 100){
					reload.clearAnimation();
					loading = false;
				}
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
		    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { 
				// On a load error the failed page is replaced by a blank page with only a
				// background colour.
				String data = "<html> " +
						"<head> " +
						"<meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no' />" +
								" <title>?</title> <style> body, html { background: #f5941f; } </style> </head> "
						+ "<body>  </body> "
						+ "</html>";
	            view.loadData(data, "text/html", null);
	        }
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				// Returning true after loading the URL here keeps followed links inside this
				// WebView instead of handing them to another app.
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.loadUrl(this.theUrl + values.get(0));
		
		final String theId = values.get(0);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Reload is ignored while a load is in progress; it reloads the same story id with
				// the host chosen at creation.
				if(!loading){
					mWebView.loadUrl(theUrl + theId);
				}
			}
		});
		
		shareBtn = v.findViewById(R.id.shareBtn);
		final String ttl = values.get(4);
		final String theShareUrl = shareUrl;
		shareBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				// The shared text has three lines: the story title, the language-specific story
				// link and a closing tag line.
				sendIntent.putExtra(Intent.EXTRA_TEXT, ttl + "\n" + theShareUrl + "\n@news-portal.example");
				sendIntent.setType("text/plain");
				startActivity(Intent.createChooser(sendIntent, "Share story using"));
			}
		});
		
		return v;
	}
}
