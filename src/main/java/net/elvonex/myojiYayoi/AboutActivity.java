/*
 * Shows the about screen with the app name, the build's version and a short description of the
 * game, plus a button that closes it.
 */
package net.elvonex.myojiYayoi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * このアプリについて
 */
public class AboutActivity extends TemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		setTitle(getText(R.string.app_name));

		TextView aboutTextView = (TextView) findViewById(R.id.aboutTextView);
		// The version comes from BuildConfig, so it follows the build without a hand-kept string.
		aboutTextView.setText(getText(R.string.app_name) + "\n"
				+ "バージョン " + BuildConfig.VERSION_NAME + "\n\n"
				+ "名字の村人を集めて弥生時代の村を作るゲームです。"
				+ "稲を育てて収穫し、建物を建てて村を大きくしましょう。");

		((Button) findViewById(R.id.closeButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
