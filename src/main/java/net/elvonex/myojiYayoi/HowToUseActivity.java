/*
 * Shows the help page in a WebView, optionally jumping to an anchor passed in the launch intent,
 * and wires the menu buttons to listeners inherited from the base class. Links tapped inside the
 * page open outside the app instead of in the view.
 */
package net.elvonex.myojiYayoi;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

public class HowToUseActivity extends TemplateGameMainActivity {

	/**
	 * Anchor suffix for the help URL; it stays empty unless a name extra arrives, for example
	 * "village" gives "#village".
	 */
	String name = "";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.howtouse);

    	// 状態の復元時以外で、名前が渡されていればページ内アンカーにする
        if ((savedInstanceState == null || savedInstanceState.isEmpty()) &&
            getIntent().getExtras() != null && getIntent().getExtras().getString("name") != null) {

			name = "#" + getIntent().getExtras().getString("name");

        }

        WebView wv = (WebView)findViewById(R.id.howToUseWebView);

        // Drops cached files so the help page is fetched again on each visit.
        wv.clearCache(true);
        wv.loadUrl("https://www.howto-guide.example/howToUseAndroid/myojiYayoi/howToUse.html" + name);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.setWebViewClient(new WebViewClient() {

            public boolean shouldOverrideUrlLoading(WebView view, String url){

                // Returning true on every path stops the WebView from loading any tapped link
                // itself; a null URL is simply ignored.
                if(url == null) return true;
                // Any URL containing "http" is handed to an external viewer; links with other
                // schemes are dropped.
                if (url.contains("http")) {
                	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            	    startActivity(intent);
                }

                return true;
            }

        });


        // ボタンとリスナーのひも付け
        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

}
