/*
 * Runs the prayer-item screen as two steps driven by one counter. Creation opens both databases,
 * greets the player's village by the stored "myoji" preference and records item 154 as used at
 * once. The first tap on the next button swaps in the effect message and reveals the share row;
 * the second tap returns to VillageActivity and closes this screen. The three share handlers each
 * rebuild the same message from preferences and hand it to a web or app intent, catching every
 * exception so a failed share does not end the activity.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 祈祷師 繁栄
 */
public class ExorcistActivity extends TemplateGameMainActivity {
	/**
	 * Step counter read by nextListener: 1 means the greeting is showing, 2 or more means the
	 * effect message is showing. It is raised after every tap.
	 */
	int scene = 1;
	int rank;
	String myoji;
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exorcist);
        
		//次へボタン設定
		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		
		//シーン1開始
		scene = 1;
		
		//myojiYayoiDataベースインスタンス生成
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		
		//myojiYayoiUserDataベースインスタンス生成
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		//設定ファイルインスタンス生成。ユーザのプレイデータ管理
    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		TextView commentsTextView =(TextView)findViewById(R.id.commentsTextView);
		// An unset "myoji" preference falls back to an empty string, so the greeting then starts
		// directly with 村.
		commentsTextView.setText(prefs.getString("myoji", "") + "村の発展のため、村の皆で祈りましょう");
		
		//使用アイテム追加
    	Map itemMap = new HashMap<String,Object>();
		itemMap.put("item_id", 154);
		itemMap.put("item_name", "祈祷師");
		itemMap.put("item_kind", "1");
		itemMap.put("item_text", "1日間金銀の稲の発生率が上がる");
		itemMap.put("item_image", "154.png");
		itemMap.put("item_effect", "27");
		// Read as seconds, 86400 is 24*60*60, which matches the one-day duration in item_text.
		itemMap.put("item_effect_time", 86400);
		itemMap.put("item_effect_percent", 100);
		// The item is recorded when the screen is created, before any tap, so the effect is stored
		// even if the user leaves without pressing next.
		myojiYayoiUserData.insertUsedItem(itemMap);
    }

    //次へボタンイベントリング
    View.OnClickListener nextListener = new View.OnClickListener() {
		// The first tap (scene 1) shows the effect message and turns the button into OK; any later
		// tap (scene 2 or more) opens VillageActivity and finishes this one. scene is incremented
		// after either branch, so 1 becomes 2 after the first tap.
		@Override
		public void onClick(View v) {
 			
 			//次へボタン取得
 			Button nextButton = (Button)findViewById(R.id.nextButton);
		
 			//シーンごとボタン取得
 			if(scene==1){
		    	//シーン2
 		    	//メッセージ
 		    	TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
 		    	commentsTextView.setText("祈祷師の祈りにより、\n1日間、金銀の稲の発生率が上がります");
 		    	//ボタン
 		    	nextButton.setText("OK");
 		    	//ツイートリンク
 		        TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
 		        // The share row is made visible here, and its three listeners are attached at the
 		        // same moment, on the first tap only.
 		        tableLayout.setVisibility(View.VISIBLE);
 		        //Twitterボタン設定
 		        Button twitterButton = (Button)findViewById(R.id.twitterButton);
 		        twitterButton.setOnClickListener(tweetListener);
 		        Button facebookButton = (Button)findViewById(R.id.facebookButton);
 		        facebookButton.setOnClickListener(facebookListener);
 		        Button lineButton = (Button)findViewById(R.id.lineButton);
 		        lineButton.setOnClickListener(lineListener);
 				
 			}else{
		    	//村へ戻る
		    	//次画面インテント
			 	Intent intent = new Intent(ExorcistActivity.this, VillageActivity.class);
				//画面遷移
				startActivity(intent);
				
				//アクティビティ終了
				finish();
				
 			}
			
 			//シーン加算
 			scene++;
		}
	};
	
	//ツイートイベントリング
    View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// URLEncoder.encode with a named charset declares a checked exception, and
			// startActivity can fail when no app handles the intent; both land in this catch,
			// which only prints the stack trace.
			try{

		    	//設定ファイルインスタンス生成。ユーザのプレイデータ管理
		    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	    		
	        	//作成村名
	        	String defaultVillageName = prefs.getString("myoji", "");

	        	//ツイートメッセージ
	        	String tweetMessage = "【弥生村を作ろう】" + defaultVillageName + "村に祈祷師がやってきました" +
                        			  " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi" +
	        	                      " #弥生村";
	        	
				//ツイータートップ遷移
	        	Intent intent = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://twitter.com/intent/tweet?" +
										"text=" + URLEncoder.encode(tweetMessage, "utf-8")
	        	                         ));

				// NEW_TASK together with MULTIPLE_TASK opens the share target in its own new task
				// rather than on top of this screen's task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	};
	
	//フェイスブックイベントリング
    View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Builds the same message without the hashtag and sends it URL-encoded as the
			// description parameter, while the store link is written already percent-encoded.
			try{

		    	//設定ファイルインスタンス生成。ユーザのプレイデータ管理
		    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
	    		
	        	//作成村名
	        	String defaultVillageName = prefs.getString("myoji", "");

	        	//ツイートメッセージ
	        	String tweetMessage = "【弥生村を作ろう】" + defaultVillageName + "村に祈祷師がやってきました" +
                        			  " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi" +
                        			  " ";
	        	
				//フェイスブックトップ遷移
	        	Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed?" +
								  "app_id=YOUR_FACEBOOK_APP_ID&" +
								  "display=popup&" +
								  "description=" +
		                            URLEncoder.encode(tweetMessage, "utf-8") +
		                             "&" +
								  "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&" +
	        	                  "redirect_uri=https://redirect.example" ));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
	};

	//LINEイベントリング
    View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			try{
	        
	        	//LINEがインストールされているかチェック
	        	PackageManager pm = ExorcistActivity.this.getPackageManager();
	        	
	            // getApplicationInfo throws NameNotFoundException when the LINE package is absent,
	            // which jumps to the alert below without building the message.
	            try{
	            	//LINEがインストールされている場合、本文を設定しリンク
	                pm.getApplicationInfo("jp.naver.line.android", 0);
	                
	            	//設定ファイルインスタンス生成。ユーザのプレイデータ管理
	            	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		    		
		        	//作成村名
		        	String defaultVillageName = prefs.getString("myoji", "");

		        	//ツイートメッセージ
		        	String tweetMessage = "【弥生村を作ろう】" + defaultVillageName + "村に祈祷師がやってきました" +
		                                  " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi" +
		                                  " ";
		        	
		            Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(tweetMessage, "utf-8"));
		            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(intent);
		            

	        	}catch(PackageManager.NameNotFoundException e){
	        		
	        		//インストールされていない場合、メッセージ表示
	    			AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExorcistActivity.this, R.style.MyDialogTheme));
	    			alert.setTitle("");
	    			alert.setMessage("LINEがインストールされていません");
	    			alert.setPositiveButton("OK", null);
	    			AlertDialog dlg = alert.show();
	    			// An outside touch does not dismiss the alert; the user closes it with OK.
	    			dlg.setCanceledOnTouchOutside(false);
	        		
	        	}
				
			}catch(Exception e){
				// Catches encoding or launch failures other than NameNotFoundException.
				e.printStackTrace();
			}
			
		}
	};

    //---------------------------------------------------------------------------------
    // Androidメソッドオーバーライド
    //---------------------------------------------------------------------------------
    //このアクティビティの開始時の呼び出し
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    //このアクティビティの停止時の呼び出し
    @Override
    public void onStop() {
        // onStart and onStop only delegate to the parent; nothing is acquired or released here.
        super.onStop();
    }
    
}
