/*
 * Shows the about page in a WebView under a matching heading: an intent whose LANG extra is "ENG"
 * gets the English heading and page, and any other value, a missing extra included, gets the other
 * one. A click on the view c finishes the activity.
 */
package rw.umuseke;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

public class AboutActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView title = (TextView) findViewById(R.id.t);
		WebView webView = (WebView) findViewById(R.id.wv);
		if ("ENG".equals(getIntent().getStringExtra("LANG"))) {
			title.setText("ABOUT US");
			webView.loadUrl("http://english.newsfeed.example/about-us/");
		} else {
			title.setText("ABO TURIBO");
			webView.loadUrl("http://www.newsfeed.example/abo-turibo/");
		}

		findViewById(R.id.c).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
	}
}
