/*
 * Shows the splash layout, then starts TopActivity at once and finishes, so Back from the top
 * screen does not come here.
 */
package net.elvonex.myojiYayoi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 起動画面。トップ画面へ進む。
 */
public class SplashActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Intent intent = new Intent(SplashActivity.this, TopActivity.class);
		startActivity(intent);
		finish();
	}
}
