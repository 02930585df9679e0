/*
 * Shows a bundled HTML page in a WebView with JavaScript on and intercepts the page's navigation.
 * A URL containing http opens in an outside viewer. A link to gameStart.html shows a welcome
 * dialog, records a 500 grant through insertIneUseHistory and, on OK, starts VillageActivity with
 * firstTime set. Back is ignored, so that dialog is the only way out. Music follows the same
 * resume, pause and stop pattern as the other start screens.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/*******************************************************************  
* ゲームスタート２アクティビティクラス 
********************************************************************/
public class GameStart2Activity extends TemplateActivity {
 	/**
 	 * Fetched in onCreate and used only when the gameStart.html link is followed.
 	 */
 	MyojiYayoiUserData myojiYayoiUserData;

    /*******************************************************************  
     * アクティビティ生成処理
     *******************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // 画面を設定
	    setContentView(R.layout.game_start2);
	    
        //弥生村ユーザデータDB共通クラスからインスタンスを呼び出す
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
	    
        //WEBViewを設定
        WebView webView = (WebView)this.findViewById(R.id.webView);
        // Loads from the APK assets folder; links followed inside the page reach
        // shouldOverrideUrlLoading below.
        webView.loadUrl("file:///android_asset/html/gameStart2.html");
        
        //WebView上のJavaScriptを有効化
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        
        // 外部URLはOSのブラウザで開く
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
        	@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true tells the WebView the app has handled the URL, so a null URL
				// loads nothing.
				if (url == null) { return true; }
				
        		// This test runs first, so any URL with http anywhere in it goes to the outside
        		// viewer, even one naming gameStart.html.
        		if (url.contains("http")) {
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			startActivity(intent);
        			return true;
        		} else if (url.contains("gameStart.html")) {
        			// contains matches gameStart.html but not the loaded gameStart2.html, where a
        			// 2 sits before .html. setCancelable(false) together with the outside-touch
        			// setting leaves OK as the only way to close the dialog.
        			AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(GameStart2Activity.this, R.style.MyDialogTheme))
						.setTitle("弥生村を作ろう！へようこそ")
			            .setMessage("ダウンロード特典で500稲をプレゼント！ぜひ村作りを楽しんでください。")
			            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
					    		// The firstTime extra tells VillageActivity this is the first
					    		// entry; finish removes this screen so Back cannot return to it.
					    		Intent intent = new Intent(GameStart2Activity.this, VillageActivity.class);
					    		// 最初からフラグを付けて呼び出す
								intent.putExtra("firstTime", true);
					    		startActivity(intent);
					    		finish();
							}
							})
			            .show();
	    			dialog.setCanceledOnTouchOutside(false);
	    			dialog.setCancelable(false);
	    			// The 500 is recorded right after the dialog is shown, before OK is pressed.
	    			myojiYayoiUserData.insertIneUseHistory("3", "ダウンロード特典", "", "ine0.png", 500L, 500L);
        			return true;
        		} else {
        			// false lets the WebView load any other URL itself.
        			return false;
        		}
        	}
        });
	    
	}

    /*******************************************************************  
     * リューム処理
     *******************************************************************/
    @Override
    protected void onResume() {
        super.onResume();
    	//BGMセット
		BgmManager bgmManager = BgmManager.newIntance(this);
		bgmManager.playSound(R.raw.mugen_emaki);
    }    
         
    /*******************************************************************
     * オンポーズ
     *******************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        
        //BGMセット
        BgmManager bgmManager = BgmManager.newIntance(this);
		// Only marks the music for stopping; onStop stops it when the mark is still set.
		bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
    
    /*******************************************************************
     * オンスタート
     *******************************************************************/
    @Override
	public void onStart() {
    	super.onStart();
	}
    
    /*******************************************************************  
     * オンストップ
     *******************************************************************/
    @Override
    public void onStop() {
        super.onStop();
        
		//BGM停止
		BgmManager bgmManager = BgmManager.newIntance(this);
		// playSound(-1) is the stop request. It runs only if nothing changed the mode after
		// onPause.
		if (bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED ) {
		 bgmManager.playSound(-1);
		}

        
    }
    
    /*******************************************************************
     * デストロイ
     *******************************************************************/
    @Override
	public void onDestroy() {
    	super.onDestroy();
	}
    
    /*******************************************************************  
     * BACKキーを押したとき＝無効化する
     *******************************************************************/
    @Override 
	public void onBackPressed(){
    }
  
	
}
