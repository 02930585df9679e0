/*
 * Shows the arrival of 渡来人 in the player's village and grants their fertilizer item as soon as the
 * screen is created. onCreate opens both databases, greets the player with the stored "myoji" and
 * passes a one-day item map to insertUsedItem. The field scene drives nextListener: the first tap
 * explains the effect and reveals the share buttons, and any later tap starts VillageActivity and
 * finishes this screen. The share listeners build a message from the same preference and open
 * Twitter, Facebook or LINE with it.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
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

public class ComeOverActivity extends TemplateGameMainActivity{

	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;

	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;

	/**
	 * Set to 1 both here and in onCreate. A value of 1 selects the explanation step, and each tap
	 * increments it.
	 */
	int scene = 1;
	int rank;

	/** myojiの文字列*/
	String myoji;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.come_over);

		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		scene = 1;

		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// 表示部分の文章を作成
		TextView commentView = (TextView)findViewById(R.id.commentsTextView);		//コメントを書き換えする
		// An empty default for "myoji" leaves the sentence as "ここが村か…".
		commentView.setText("ここが" + settings.getString("myoji", "") + "村か。なかなか良いところだな。我々が持つ農業の知識を村のものに教えよう。");

		// 渡来人の新型肥料
		Map myostaMap = new HashMap();
		myostaMap.put("item_id", 112);
		myostaMap.put("item_name", "渡来人");
		myostaMap.put("item_kind", "1");
		myostaMap.put("item_text", "1日間、稲の発生速度が100%上がります");
		myostaMap.put("item_image", "112.png");
		myostaMap.put("item_effect", "2");
		// 86400 is 24 × 60 × 60, which matches the "1日間" in item_text. Unlike the long used in
		// ChinaEnvoyActivity, it is passed as an int.
		myostaMap.put("item_effect_time", 86400);		// 24時間
		myostaMap.put("item_effect_percent", 100);

		// データベースに保存

		myojiYayoiUserData.insertUsedItem(myostaMap);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		public void onClick(View view) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// シーンに応じて処理を変える
			if (scene == 1){
				TextView commentView = (TextView)findViewById(R.id.commentsTextView);		//コメントを書き換えする
				commentView.setText("渡来人の新型肥料により、\n1日間、稲の生育速度が倍になります");
				nextButton.setText("OK");

				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				//設定してから visibleに
				tableLayout.setVisibility(TableLayout.VISIBLE);

				// tweetFrame
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				// The share buttons get their listeners only on the first tap.
				twitterButton.setOnClickListener(tweetListener);
				// facebookFrame
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				// lineFrame
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

			} else {
				//ゲーム画面に遷移
				Intent intent = new Intent(ComeOverActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}

			// Increments after both branches.
			scene++;

		}
	};

	  View.OnClickListener tweetListener = new View.OnClickListener() {

		    public void onClick(View view) {

				try {
				    String text = "【弥生村を作ろう】" + getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("myoji", "") + "村に渡来人がやってきました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";

				    // URLEncoder form-encodes the UTF-8 text, turning spaces into "+", for the
				    // text query parameter.
				    String encodedHashTag = URLEncoder.encode(text, "utf-8");
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + encodedHashTag));
				    // NEW_TASK with MULTIPLE_TASK opens the browser or app in a separate task. Any
				    // failure is printed and ignored.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    startActivity(intent);
				} catch	(Exception e) {
					e.printStackTrace();
				}

		    }
		  };

	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View view) {

			    try {
				    String text = "【弥生村を作ろう】" + getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("myoji", "") + "村に渡来人がやってきました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

				    String encodedHashTag = URLEncoder.encode(text, "utf-8");
					  // The encoded text fills description, while link carries the store URL
					  // already percent-encoded.
					  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+ encodedHashTag + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-game.example"));
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				    startActivity(intent);
				 } catch (Exception e) {
					 e.printStackTrace();
				 }
		 }
	 };

	 // LINEで共有する。未インストールならダイアログを表示
	 View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View view) {
			try {
				PackageManager pm = getPackageManager();
				Intent intent;
				Uri uri;

				try {
					// Used only to test whether LINE is installed. If it is missing,
					// NameNotFoundException leads to the alert instead of the intent.
					pm.getApplicationInfo("jp.naver.line.android", 0);
					String text = "【弥生村を作ろう】" + getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("myoji", "") + "村に渡来人がやってきました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

					uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
					intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

				} catch (PackageManager.NameNotFoundException e) {
					ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ComeOverActivity.this, R.style.MyDialogTheme);
					AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
					AlertDialog dialog = builder.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show();

					// Outside taps do not close the alert. The OK button, which has a null
					// listener, just dismisses it.
					dialog.setCanceledOnTouchOutside(false);

				}

			} catch (Exception e) {
				// Any other exception, such as no app handling the URI, is printed and the tap has
				// no further effect.
				e.printStackTrace();
			}
		}
	};

}
