/*
 * Runs a short scene in which an envoy from Wei rewards the player and then returns to the
 * village. onCreate opens both databases, loads a sound effect and shows a greeting built from the
 * stored "myoji" preference. The field scene drives nextListener: the first tap saves a fixed item
 * through insertUsedItem, reveals the share buttons, opens a result dialog with the item image and
 * may play the sound; any later tap starts VillageActivity and finishes this one. The three share
 * listeners each build a message from the same preference and hand it to Twitter, Facebook or LINE
 * through a VIEW intent.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ChinaEnvoyActivity extends TemplateGameMainActivity{

	/**
	 * Created once in onCreate and played only on the first tap. MediaPlayer.create returns null
	 * when it fails, which is why the player is null-checked before use.
	 */
	MediaPlayer shortSound2;

	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;

	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;

	// 魏の使者からもらう宝物
	Map treasureMap;

	/**
	 * Step counter shared with nextListener. A value of 1 selects the reward step; every tap
	 * increments it, so any later tap leads to the village.
	 */
	int scene;
	int rank;

	/** myojiの文字列*/
	String myoji;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.china_envoy);

		// Both helpers come from getInstance with this context and the assets, and their readable
		// databases are kept in fields. The reward is stored through the helper object
		// myojiYayoiUserData, not through these handles.
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		// Starts at 1 so that the first tap on nextButton runs the reward branch.
		scene = 1;

		Button nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);

		shortSound2 = MediaPlayer.create(ChinaEnvoyActivity.this, R.raw.jump09); // 効果音

		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		// 表示部分の文章を作成
		TextView commentView = (TextView)findViewById(R.id.commentsTextView);		//コメントを書き換えする
		// If no "myoji" is stored, the default is "", and the sentence then begins directly with
		// "を".
		commentView.setText("よくそのような宝物を集めたな。" + settings.getString("myoji", "") + "を日本国王と認め貿易をしてやろうではないか。");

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
				// もらえる宝物をマップに入れる

				treasureMap = new HashMap();
				// 使用アイテムを追加　item_id
				treasureMap.put("item_id", 249);
				// 使用アイテムを追加　item_name
				treasureMap.put("item_name", "貿易の書状");
				// 使用アイテムを追加　item_kind
				treasureMap.put("item_kind", "1");
				// 使用アイテムを追加　item_text
				treasureMap.put("item_text", "稲の発生速度が100%上がります" );
				// 使用アイテムを追加　item_image
				treasureMap.put("item_image", "249.png");
				// 使用アイテムを追加　item_effect
				treasureMap.put("item_effect", "2");
				// 使用アイテムを追加　item_effect_time
				treasureMap.put("item_effect_time", 9999999999l);
				// 使用アイテムを追加　item_effect_percent
				treasureMap.put("item_effect_percent", 100);

				// 使用中アイテムに入れる
				myojiYayoiUserData.insertUsedItem(treasureMap);

				// 表示部分の文章を作成
				TextView commentView = (TextView)findViewById(R.id.commentsTextView);		//コメントを書き換えする
				commentView.setText("魏の使者から" + treasureMap.get("item_name") + "をもらいました！");

				nextButton.setText("OK");

				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
					//設定してから visibleに
					tableLayout.setVisibility(TableLayout.VISIBLE);

				// twitterFrame
				Button twitterButton = (Button)findViewById(R.id.twitterButton);
				// The share buttons get their listeners only here, on the first tap.
				twitterButton.setOnClickListener(tweetListener);
				// facebookFrame
				Button facebookButton = (Button)findViewById(R.id.facebookButton);
				facebookButton.setOnClickListener(facebookListener);
				// lineFrame
				Button lineButton = (Button)findViewById(R.id.lineButton);
				lineButton.setOnClickListener(lineListener);

				//ファイル名の宣言
				String fileName = "";
				InputStream inputStream = null;

				// ポップアップダイアログ　インスタンス化
				ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ChinaEnvoyActivity.this, R.style.MyDialogTheme);
				// The Dialog is built on a ContextThemeWrapper so that MyDialogTheme applies to
				// the popup.
				final Dialog dialog = new Dialog(contextThemeWrapper);

				// layoutで作成されたダイアログの表示設定
				dialog.setContentView(R.layout.result_dialog);

				// タイトルなし
				dialog.setTitle(null);

				((TextView) dialog.findViewById(R.id.titleTextView)).setText("");

				((TextView) dialog.findViewById(R.id.messageTextView)).setText("魏の使者から" + treasureMap.get("item_name") + "をもらいました！貿易により稲の発生速度があがります。");


				// The folder follows item_kind: "1" gives item/1/, "2" or "3" give item/2/, "4"
				// gives item/4/ and "5" gives item/5/. Any other kind leaves fileName as "". Here
				// kind "1" and image "249.png" open "item/1/249.png".
				try {
					// アイテム種類に応じて画像ファイルのパス設定
					if (treasureMap.get("item_kind").toString().equals("1")) {
						fileName = "item/1/";
					} else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
						fileName = "item/2/";
					} else if (treasureMap.get("item_kind").toString().equals("4")) {
						fileName = "item/4/";
					} else if (treasureMap.get("item_kind").toString().equals("5")) {
						fileName = "item/5/";
					}

					inputStream = getResources().getAssets().open(fileName + treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
					// If opening or decoding the asset throws, the exception is swallowed, and the
					// dialog still shows its text without an image.
					SoftReference<Bitmap> bitmapData = new SoftReference<Bitmap>(bitmap);
					((ImageView)dialog.findViewById(R.id.imageView)).setImageBitmap(bitmapData.get());
					inputStream.close();
				} catch (Exception e) {
				}
				// dialogBtnOKのリスナー
				(dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// OK only closes the dialog. scene has already advanced, so the next tap
						// on nextButton opens the village.
						dialog.dismiss();
					}

				});
				// show does not block, so scene++ below runs while the dialog is still open.
				dialog.show();

				// 効果音
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	//音の設定

				int mode = am.getRingerMode();

				if (shortSound2 != null) {

					// "music" defaults to "1", so the sound plays unless the preference holds some
					// other value.
					if (settings.getString("music", "1").equals("1")) {
						shortSound2.start();
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer arg0) {

							}
						});
					}
				}
			} else {
				//ゲーム画面に遷移
				Intent intent = new Intent(ChinaEnvoyActivity.this, VillageActivity.class);
				startActivity(intent);
				// finish ends this activity, so Back from VillageActivity does not return to it.
				finish();
			}

			// Runs after both branches.
			scene++;

		}
	};

	  View.OnClickListener tweetListener = new View.OnClickListener() {

		    public void onClick(View view) {

				try {
				    String text = "【弥生村を作ろう】" + getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("myoji", "") + "村に魏からの使者がやってきました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";

				    // URLEncoder produces form encoding, so spaces become "+" and the Japanese
				    // text becomes %-escaped UTF-8. The result fills the text query parameter.
				    String encodedHashTag = URLEncoder.encode(text, "utf-8");
				    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + encodedHashTag));
				    // NEW_TASK with MULTIPLE_TASK opens the target in a separate task. If no app
				    // can handle the intent, the exception is printed and the tap does nothing
				    // else.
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
				    String text = "【弥生村を作ろう】" + getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("myoji", "") + "村に魏からの使者がやってきました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

				    String encodedHashTag = URLEncoder.encode(text, "utf-8");
					// The encoded text goes into description, while link already carries the store
					// URL in percent-encoded form.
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
					// Serves only as a presence check: if the LINE package is not installed,
					// NameNotFoundException jumps straight to the alert.
					pm.getApplicationInfo("jp.naver.line.android", 0);
					String text = "【弥生村を作ろう】" + getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE).getString("myoji", "") + "村に魏からの使者がやってきました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

					uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
					intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

				} catch (PackageManager.NameNotFoundException e) {
					ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(ChinaEnvoyActivity.this, R.style.MyDialogTheme);
					AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
					Dialog dialog = builder.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show();

					// Taps outside the dialog do not close it. The OK button has a null listener,
					// so it simply dismisses the dialog.
					dialog.setCanceledOnTouchOutside(false);

				}

			} catch (Exception e) {
				// Any other failure, such as no app handling the URI, is printed and otherwise
				// ignored.
				e.printStackTrace();
			}
		}
	};

}
