/*
 * Stores the language picked with view k ("KIN") or e ("ENG") under LANG in the private UMUSEKE
 * preferences, then starts HomeActivity and closes this screen.
 */
package rw.umuseke;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public class SettingsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		findViewById(R.id.k).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				choose("KIN");
			}
		});
		findViewById(R.id.e).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				choose("ENG");
			}
		});
	}

	void choose(String lang) {
		SharedPreferences.Editor editor = getSharedPreferences("UMUSEKE", MODE_PRIVATE).edit();
		editor.putString("LANG", lang);
		// commit writes synchronously, so the preference is already on disk when HomeActivity
		// starts and reads it.
		editor.commit();
		startActivity(new Intent(this, HomeActivity.class));
		finish();
	}
}
