/*
 * Shows the details of one village picked from a ranking. The village ID comes from the launching
 * intent on a fresh start, or from saved state after recreation. It is sent to the server on a
 * background thread, and the JSON reply fills the text views, a rank name looked up in the master
 * data, and a map page in the WebView. A spinner dialog with id 0 is shown before the request and
 * dismissed when the reply arrives. The clan name from the reply is kept in a field so the detail
 * button can open it in another app, or offer that app's store page when it is missing.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ランキングの村情報を表示する画面
 */
public class ThreadViewDetailActivity extends TemplateActivity {

	// 村ID
	int userId;

	// 種別
	int kind = 1;

	// 氏族名
	String myoji = "";

	// 地図の種類。１：通常の地図、２：mapNo=2 の地図
	int mapNo = 1;

	// マスターデータベース
	MyojiYayoiData myojiYayoiData;

	// ユーザデータベース
	MyojiYayoiUserData myojiYayoiUserData;
	/**
	 * These handles are opened in onCreate; the reply handling reads rank names through
	 * myojiYayoiData rather than through them.
	 */
	SQLiteDatabase myojiYayoiDataDb, myojiYayoiUserDataDb;;

	/**
	 * Created only inside onCreateDialog(0), so it is set once showDialog(0) has run and is null
	 * before that.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The order matters here: the layout must be set before any findViewById, and myojiYayoiData
	 * must exist before getVillageInfo, because the reply handler uses it. finish() does not
	 * return from onCreate, so the rest of the setup still runs; with no extras at all, userId
	 * stays 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// レイアウトを設定
		setContentView(R.layout.ranking_list_detail);

		// 保存された状態がない場合のみ引数を読み込む
		if (savedInstanceState == null || savedInstanceState.isEmpty() != false){

			// 画面遷移元から渡された引数があれば取得する
			if ( getIntent().getExtras() != null ){
				// 村IDを取得、値がなければ終了
				if ( getIntent().getExtras().get( "userId" ) != null ){
					// The ID is read here only on a fresh start; when a saved state is restored, it
					// is read from that state instead.
					userId = getIntent().getExtras().getInt( "userId" );
				} else {
					// 終了
					finish();
				}
			}
		} else {
			// 保存された村IDを復元
			userId = savedInstanceState.getInt( "userId" );
		}

		// マスターデータベースを読み込み Read only
		myojiYayoiData = MyojiYayoiData.getInstance( this, getResources().getAssets() );
		// Same singleton accessor pattern as the user data below; both take the asset manager.
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		// ユーザデータベースを読み込み Read only
		myojiYayoiUserData = MyojiYayoiUserData.getInstance( this, getResources().getAssets() );
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		// 村情報を取得
		getVillageInfo();

		// 閉じるボタンクリック時の処理
		((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);

		// 氏族の詳細ボタンクリック時の処理
		((Button)findViewById(R.id.elvoNexButton)).setOnClickListener(elvoNexListener);
	}

	/**
	 * 状態保存処理
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This is the value onCreate restores when it receives a non-empty bundle.
		super.onSaveInstanceState(outState);

		// 村IDを保存
		outState.putInt( "userId", userId );
	}

	/**
	 * 復帰時処理
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// BGMを再生
		BgmManager.newIntance(this).playSound( R.raw.mugen_emaki );
	}

	/**
	 * 中断処理
	 */
	@Override
	protected void onPause() {
		// Paired with onResume: the track starts on every resume and a stop is requested on every
		// pause, so music plays only while the screen is in front.
		super.onPause();

		// BGMを停止
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}


	/**
	 * 開始処理
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * 停止処理
	 */
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * ダイアログ作成時の処理
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);
		// Only id 0 is built here; any other id returns whatever the superclass produced.
		switch (id) {
		case 0:
			// Kept in a field so onPostExecute can dismiss the same instance that showDialog(0)
			// displayed.
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle( "通信中" );
			progressDialog.setMessage( "データ取得中・・・" );
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progressDialog;
		}
		return dialog;
	}


	/**
	 * 閉じるボタンクリック時の処理
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			ThreadViewDetailActivity.this.finish();			// 前画面に戻る
		}
	};

	/**
	 * 氏族の詳細ボタンクリック時の処理
	 */
	View.OnClickListener elvoNexListener = new View.OnClickListener() {
		public void onClick(View v) {

		    // 未インストールの場合はマーケットへの誘導を確認する
	        PackageManager pm=getPackageManager();
	         // getApplicationInfo throws NameNotFoundException when the package is absent, and
	         // that sends control to the store confirmation instead of startActivity.
	         try{
	        	 // インストールされているかチェック
	        	 pm.getApplicationInfo("net.myoji_yurai.myojiAndroid", 0);
	        	 Intent intent2 = new Intent();
	     		 intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	        	 // myoji stays "" until a reply has been parsed, so a tap before that opens the
	        	 // app's launch screen. After a reply, the search screen is opened directly with
	        	 // the clan name and eval=false.
	        	 if (myoji == null || myoji.length() == 0){
	        		 intent2 = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiAndroid");
	        	 } else {
	        		 intent2.setClassName("net.myoji_yurai.myojiAndroid", "net.myoji_yurai.myojiAndroid.SearchResultActivity");
	        		 intent2.putExtra( "myojiKanji", myoji );
	        		 intent2.putExtra( "eval", false );
	        	 }
	        	 // アプリで開く。氏族名を渡す
	    	     startActivity(intent2);
		     }catch(PackageManager.NameNotFoundException e){
			        // Only the missing-package case reaches here; the dialog lets the user choose
			        // whether to go to the store.
			        confirmMarketMyojiAndroid();
	    	 }
		}
	};

	/**
	 * webViewの地図表示切替ボタンクリック時の処理
	 */
	View.OnClickListener mapListener = new View.OnClickListener() {
		public void onClick(View v) {

	        // mapNo starts at 1, so the first tap shows map 2, the second goes back to map 1, and
	        // so on.
	        if ( mapNo == 1 ){
	        	mapNo = 2;
	        } else {
	        	mapNo = 1;
	        }

	        String url;
	        // q is whole minutes since the epoch. For example, 1,700,000,000,000 ms gives
	        // 28,333,333, so the URL changes once per minute.
	        if ( mapNo == 1 ){
	        	// 村のマップを表示
	        	url = "https://village-game.example/myojiYayoiWeb/userMapsAndroid.htm?userId=" + userId + "&q=" + Long.toString( System.currentTimeMillis()/(60*1000) );
	        } else {
	        	// mapNo=2 のマップを表示
	        	url = "https://village-game.example/myojiYayoiWeb/userMapsAndroid.htm?userId=" + userId + "&mapNo=2&q=" + Long.toString( System.currentTimeMillis()/(60*1000) );
	        }

	        // WebView を設定
			WebView webView = (WebView) findViewById(R.id.webView);
	        webView.loadUrl( url );

		}
	};

	/**
	 * マーケットへの誘導確認ダイアログを表示
	 */
	private void confirmMarketMyojiAndroid(){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(new ContextThemeWrapper(ThreadViewDetailActivity.this,R.style.MyDialogTheme));
		alertDlg.setTitle( R.string.myoji_android_not_installed );
		alertDlg.setMessage( R.string.myoji_android_confirm_goto_market );
		alertDlg.setPositiveButton(
		  R.string.yes,
		  new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // 「はい」ボタン押下時の処理

		    	// マーケットへのURL
		    	String urlStr = "market://details?id=net.myoji_yurai.myojiAndroid";

		    	// 画面を開く
		    	Uri uri = Uri.parse( urlStr );
		    	Intent intent = new Intent( Intent.ACTION_VIEW, uri );
		    	startActivity(intent);
		    }
		  });
		alertDlg.setNegativeButton(
		  R.string.no,
		  null);
		alertDlg.create().show();
	}

	/**
	 * 村情報を取得
	 */
	private void getVillageInfo() {

		// doInBackground runs off the UI thread and only writes result; onPostExecute runs on the
		// UI thread and does all the view work.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			// Starting as "" means a request that throws before the assignment is treated like an
			// empty reply.
			private String result = "";

	        @Override
	        protected void onPreExecute() {
	            // ダイアログを表示
	        	showDialog(0);
	        }

			@Override
			protected Void doInBackground(Void... params) {

				// サーバーから取得するURL
				String urls = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/villageInfoJSON.htm?";

				// バックグラウンドでGET通信を行う
				try {

					// 送信するパラメータを構築
					ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();
		            // The village ID is the only parameter sent; it is 0 if none was supplied.
		            params2.add(new BasicNameValuePair("userId", Integer.toString(userId)));

					// 通信処理
					NetworkUtil networkUtil = new NetworkUtil();

					// 同期実行
					networkUtil.doGetHttp( urls, params2 );

					// 取得したデータを文字列に変換
					result = networkUtil.getData();

				} catch (Exception e) {
					// Errors are only printed; result then still holds "" unless getData had
					// already returned, which leads to the no-info dialog.
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				// Dismissed before branching, so the spinner goes away on both the failure path
				// and the success path.
				progressDialog.dismiss();

			     // 取得結果のリスト（未使用）
			     ArrayList<Map<String, String>> result_list = new ArrayList<Map<String, String>>();

			     // 取得したデータをJSONとして受け取る
			     JSONObject jsonData;
				try {

				     // 村情報取得失敗の場合
			    	 if ( result == null || result.length() == 0 || result.equals("fail") ){
			    		// Touching outside cannot cancel this dialog, and its OK button closes the
			    		// screen. The return skips all parsing.
			    		new AlertDialog.Builder(new android.view.ContextThemeWrapper(ThreadViewDetailActivity.this,R.style.MyDialogTheme))
					        .setTitle("")
					        .setMessage("まだ村情報がありません")
					        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	ThreadViewDetailActivity.this.finish();
					        }
					        })
					        .show()
					        .setCanceledOnTouchOutside( false );
			    		 return;
			    	 }
					// org.json's get throws JSONException for a missing key, so the null checks
					// below never see null. A missing field instead jumps to the catch and leaves
					// the later views unfilled.
					jsonData = new JSONObject( result );

					// 氏族を保持
					myoji = jsonData.get("myojiKanji").toString();

					// 官位
					int officialRank = 0;

					// 官位を取得
					if ( jsonData.get("officialRank") != null ){
						// Rank 0 means none: it skips the master lookup and shows "なし".
						officialRank = Integer.parseInt(jsonData.get("officialRank").toString());
					}

			        // タイトルを表示
			    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
			    	titleTextView.setText( jsonData.get("myojiKanji").toString() + "村");

			        // 村民数を表示
			    	int population = 0;
			    	TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
			    	if ( jsonData.get("population") != null ){
			    		population = Integer.parseInt(jsonData.get("population").toString());
			    	}
			    	// Grouping follows the device locale; for example, 12345 shows as 村人数12,345 in
			    	// a Japanese locale.
			    	populationTextView.setText( "村人数" + NumberFormat.getNumberInstance().format(population));

			        // 官位を表示
			    	String rankName = "なし";
			    	if ( officialRank != 0 ){
			    		// The rank number is turned into its display name by the master data; this
			    		// happens only for non-zero ranks.
			    		rankName = myojiYayoiData.getByRank( officialRank  );
			    	}
			    	TextView officialRankTextView = (TextView)findViewById(R.id.officialRankTextView);
			    	officialRankTextView.setText( "官位 " + rankName );

			        // 富を表示
			    	TextView pointsTextView = (TextView)findViewById(R.id.pointsTextView);
			    	pointsTextView.setText( NumberFormat.getNumberInstance().format(Integer.parseInt(jsonData.get("points").toString()))  + "稲" );

			        // 村民の氏族種類数を表示
			    	int myojiKinds = Integer.parseInt(jsonData.get("myojiKinds").toString());
			    	TextView myojiKindsTextView = (TextView)findViewById(R.id.myojiKindsTextView);
			    	myojiKindsTextView.setText( "村人の族" + NumberFormat.getNumberInstance().format(myojiKinds) + "族" );

			        // レアアイテムの保有数を表示
			    	int itemCounts = Integer.parseInt(jsonData.get("itemCounts").toString());
			    	TextView itemCountsTextView = (TextView)findViewById(R.id.itemCountsTextView);
			    	itemCountsTextView.setText( "レアアイテム" + NumberFormat.getNumberInstance().format(itemCounts) );

			        // 村の制圧数を表示
			    	int villages = Integer.parseInt(jsonData.get("villages").toString());
			    	TextView villagesTextView = (TextView)findViewById(R.id.villagesTextView);
			    	villagesTextView.setText( "制圧数" + NumberFormat.getNumberInstance().format(villages) );

			        // 村人の満足度を表示
			    	TextView satisfactionTextView = (TextView)findViewById(R.id.satisfactionTextView);
			    	int satisfaction = Integer.parseInt(jsonData.get("satisfaction").toString());
			    	// satisfaction packs a level and a percentage into one number: 345 shows as
			    	// "レベル3 45%", and 1200 as "レベル12 0%".
			    	satisfactionTextView.setText( "村人の満足度 レベル" +
			    			Integer.toString( satisfaction / 100 ) + " " + Integer.toString( satisfaction % 100) + "%" );

			        // 村紹介を表示
			    	TextView introductionTextView = (TextView)findViewById(R.id.introductionTextView);
			    	introductionTextView.setText( jsonData.get("introduction").toString() );

			        // 表示する地図のURL（種別により切り替え）
			        String url;
			        // Kind 6 selects the surrounding-villages page; every other kind shows the
			        // village's own map, using the same per-minute q value.
			        if ( kind == 6 ){
			        	// 周辺の村の地図
			        	url = "https://village-game.example/myojiYayoiWeb/userAroundVillageAndroid.htm?userId=" + userId + "&q=" + Long.toString( System.currentTimeMillis()/(60*1000) );
			        } else {
			        	// 村のマップを表示
			        	url = "https://village-game.example/myojiYayoiWeb/userMapsAndroid.htm?userId=" + userId + "&q=" + Long.toString( System.currentTimeMillis()/(60*1000) );
			        }

			        // WebView を設定
					WebView webView = (WebView) findViewById(R.id.webView);
					// These zoom and viewport settings are applied only here; mapListener later
					// calls loadUrl alone and relies on them.
					webView.getSettings().setBuiltInZoomControls(true);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setUseWideViewPort(true);
					webView.getSettings().setLoadWithOverviewMode(true);
			        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			        webView.loadUrl( url );

			        // 氏族の詳細ボタンのテキスト設定
			        Button elvoNexButton = (Button)findViewById(R.id.elvoNexButton);
			        elvoNexButton.setText( jsonData.get("myojiKanji").toString() + "族の詳細" );

			        // 大きな村の場合、地図を切り替えるボタンを表示
			        if ( population >= 2000 && officialRank >= 9 ){
			        	// Both conditions must hold: population 2500 with rank 9 shows the button,
			        	// while rank 8 keeps it hidden. mapListener is attached only here, so the
			        	// toggle exists only for such villages.
			        	Button mapButton = (Button) findViewById(R.id.mapButton);
			        	mapButton.setVisibility(Button.VISIBLE);
			        	mapButton.setOnClickListener(mapListener);
			        }

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Runs on the shared thread pool instead of the default serial executor.
		task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
	}
}
