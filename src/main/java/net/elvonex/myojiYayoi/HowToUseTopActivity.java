/*
 * Loads the online how-to page into a WebView, jumping to a section when a name extra is passed.
 * Every link the user taps goes to an outside app, and the view itself does not navigate.
 */
package net.elvonex.myojiYayoi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * トップ画面からの使い方(メニューなし)
 */
public class HowToUseTopActivity extends TemplateActivity {

	String name = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.howtouse_top);

		// 名前が渡されていればページ内アンカーにする
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null) {
			// This becomes a fragment anchor; for example, the extra "ine" adds "#ine" to the page
			// address.
			name = "#" + getIntent().getExtras().getString("name");
		}

		WebView wv = (WebView)findViewById(R.id.howToUseWebView);
		wv.clearCache(true);
		wv.loadUrl("https://www.howto-guide.example/howToUseAndroid/myojiYayoi/howToUse.html" + name);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url){
				if(url == null) return true;
				// リンクは外部のアプリで開く
				if (url.contains("http")) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				// It always returns true, so the WebView never follows a link itself, and URLs
				// without "http" are simply dropped.
				return true;
			}
		});
	}
}
