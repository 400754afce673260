package rw.umuseke;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.Menu;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends FragmentActivity {

	SharedPreferences prefs;
	boolean RUN = true;
	Timer timer;

	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		prefs = getSharedPreferences("UMUSEKE", MODE_PRIVATE);

		// The task runs on the Timer's background thread after 4 * 1000 = 4000 ms.
		timer = new Timer();
		// A missing key reads as true, marking a first launch.
		RUN = prefs.getBoolean("RUN", true);

		// First launch opens the settings screen, later launches go straight home
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Intent start;

				if (RUN)
					start = new Intent(SplashActivity.this,
							SettingsActivity.class);
				else
					start = new Intent(SplashActivity.this, HomeActivity.class);

				// The flag is cleared on every launch before leaving, so only the very first run
				// reaches settings. commit() writes synchronously, on the timer thread.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("RUN", false);
				editor.commit();

				startActivity(start);
				// Finishing keeps Back from returning to the splash screen.
				SplashActivity.this.finish();

			}
		}, 4 * 1000);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		// Leaving the splash screen early stops the pending start of the next screen
		timer.cancel();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_HOME) {
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
