/*
 * Plays a short cutscene that moves one scene forward on each tap of the next button and writes
 * reward items into the user database. onCreate inserts one item immediately and starts at scene
 * 1. Each tap runs the step for the current scene and then increments it. Scene 4 grants a second
 * item and reveals the share buttons, and the tap after that opens the next screen and finishes.
 * All three share buttons build the same message from the clan name saved in preferences.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 統一国の画面
 */
public class UnityActivity extends TemplateGameMainActivity {

	// マスターデータベース
	MyojiYayoiData myojiYayoiData;

	// ユーザデータベース
	MyojiYayoiUserData myojiYayoiUserData;
	/**
	 * Opened in onCreate; the item inserts go through myojiYayoiUserData itself.
	 */
	SQLiteDatabase myojiYayoiDataDb, myojiYayoiUserDataDb;;

	// 場面。次へボタンを押すごとに進む
	int scene;

	/**
	 * scene is not saved in any bundle, so a recreated activity starts again at scene 1 and runs
	 * the item insertion below again.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );
		setContentView(R.layout.unity);

		// マスターデータベースを読み込み Read only
		myojiYayoiData = MyojiYayoiData.getInstance( this, getResources().getAssets() );
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		// ユーザデータベースを読み込み Read only
		myojiYayoiUserData = MyojiYayoiUserData.getInstance( this, getResources().getAssets() );
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		// 場面をセット
		scene = 1;

		// 金印１を追加しておく
		Map<String, Object> item = new HashMap<String, Object>();
		// Numbers and strings are mixed in the map as given; insertItem receives them as Object
		// values.
		item.put( "item_id", 148 );
		item.put("item_name", "金印1");
		item.put("item_kind", "4");
		item.put("item_text", "皇帝からの贈り物");
		item.put("item_image", "148.png" );
		item.put("item_effect", "26");
		item.put("item_effect_time", 0);
		item.put("item_effect_percent", 100);
		// This insert happens on entry, before any tap, so the item is granted even if the user
		// leaves mid-scene.
		myojiYayoiUserData.insertItem( item );

		// 次へボタンクリック時の処理
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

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
	 * OKボタン・次へボタンクリック時の処理
	 */
	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View v) {

        	// Both views are looked up again on every tap; scenes 1 to 4 change the text.
        	Button nextButton = (Button)findViewById(R.id.nextButton);
        	TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);

        	// Trace: the first tap runs scene 1 and leaves scene at 2, and the fourth tap grants
        	// the ship. The fifth tap finds scene 5 and falls into the final else.
        	if ( scene == 1 ){
				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity2);
				commentsTextView.setText( "一大事でございます！\n" +
                                          "一大事でございます！" );

        	} else if ( scene == 2 ){

				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity3);
				commentsTextView.setText( "狗邪韓国で大きな乱が起きたとのこと。\nいかがいたしましょうか？" );

                // 地平線を越えて 音声ファイルの再生
				BgmManager.newIntance(UnityActivity.this).playSound( R.raw.chiheisen_wo_koete );

        	} else if ( scene == 3 ){

				ImageView imageView = (ImageView)findViewById(R.id.imageView);
				imageView.setImageResource(R.drawable.unity1);
				commentsTextView.setText( "なんと。どうしたものか…\n" +
										  "おお、ちょうどよい。そなた、狗邪韓国の乱を鎮めてはくれぬか？" );

        	} else if ( scene == 4 ){

        		// Renaming the button to OK marks the next tap as the one that leaves the screen.
        		nextButton.setText("OK");
				commentsTextView.setText( "海を渡る金の船をもらいました。狗邪韓国に出兵できるようになりました。" );

				// 海を渡る金の船を保持
				Map<String, Object> item = new HashMap<String, Object>();
				item.put( "item_id", 199 );
				item.put("item_name", "海を渡る金の船");
				item.put("item_kind", "4");
				item.put("item_text", "狗邪韓国に行くことができる");
				item.put("item_image", "199.png" );
				item.put("item_effect", "32");
				item.put("item_effect_time", 0);
				item.put("item_effect_percent", 100);
				myojiYayoiUserData.insertItem( item );

				// The share row becomes visible and its listeners are attached only at this step,
				// so the share buttons do nothing before scene 4.
				TableLayout tweetTableLayout = (TableLayout) findViewById(R.id.tableLayout);
				tweetTableLayout.setVisibility(TableLayout.VISIBLE);

				// ツイートボタンクリック時の処理
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);

				// フェイスブックボタンクリック時の処理
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);

				// ラインボタンクリック時の処理
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);

        	} else {

				// 画面を開く
				Intent intent = new Intent(UnityActivity.this, AroundVillage4Activity.class);
				// finish() follows startActivity so back does not return to the cutscene; scene++
				// still runs afterwards.
				UnityActivity.this.startActivity(intent);
				UnityActivity.this.finish();
        	}

        	// 場面を進める
        	scene++;
		}
	};

	/**
	 * ツイートボタンクリック時の処理
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				// 投稿する文章
				String url = 
					 "【弥生村を作ろう】"
				   + UnityActivity.this.getSharedPreferences( getText(R.string.prefs_name).toString(), 0).getString("myoji","")
				   + "村が倭国を統一しました"
				   + " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";

				// The whole message is URL-encoded as UTF-8 into the text parameter. If no clan
				// name is saved, the preference default "" makes it start directly with 村.
				Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(url, "utf-8" ) ));
				// The new-task flags open the target in a separate task from this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				// Any failure, such as no app able to handle the URI, is only printed, and the
				// screen stays as it is.
				e.printStackTrace();
			}
		}
	};

	/**
	 * フェイスブックボタンクリック時の処理
	 */
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				// 投稿する文章
				String url =
					 "【弥生村を作ろう】"
				   + UnityActivity.this.getSharedPreferences( getText(R.string.prefs_name).toString(), 0).getString("myoji","")
				   + "村が倭国を統一しました"
				   + " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

				// Only the description is encoded here; the link value is already written in
				// percent-encoded form.
				Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup"
												+ "&description=" + URLEncoder.encode(url, "utf-8" )
												+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-game.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * ラインボタンクリック時の処理
	 */
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {

				// インストールされているかチェック
				PackageManager pm = getPackageManager();
				// The inner try only checks for the app. If it is missing, the dialog is shown and
				// the return skips building the URI.
				try {
					// LINE アプリをインストールしているかチェック
					pm.getApplicationInfo("jp.naver.line.android", 0);
				} catch(PackageManager.NameNotFoundException e){
					// LINEアプリをインストールしていない場合
				    new AlertDialog.Builder(new android.view.ContextThemeWrapper(UnityActivity.this, R.style.MyDialogTheme))
			        .setTitle("")
			        .setMessage("LINEがインストールされていません")
			        .setPositiveButton("OK", null)
			        .show()
			        .setCanceledOnTouchOutside( false );
			        return;
				}

				// LINEのURLスキーム
		    	Uri lineUri = Uri.parse(
						 "line://msg/text/"
						 + URLEncoder.encode("【弥生村を作ろう】"
						 + UnityActivity.this.getSharedPreferences( getText(R.string.prefs_name).toString(), 0).getString("myoji","")
						 + "村が倭国を統一しました"
						 + " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ",
				"utf-8" ) );

					Intent lineIntent = new Intent(Intent.ACTION_VIEW, lineUri);
				lineIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(lineIntent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};


}
