/*
 * Grants a one-day boost to rice growth through a two-step message screen. onCreate records a used
 * item with effect "2" at 50 percent for 86400 seconds before any button is pressed. The first
 * Next press changes the text and shows the share buttons, and any later press returns to
 * VillageActivity. Sharing builds one message and opens it through a web link or the messaging
 * app, after checking that the app is installed.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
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
 * 呪術師 稲の発生速度アップ
 */
public class ShamanActivity extends TemplateGameMainActivity {

	// 1: 最初の画面、2以降: 次へで村に戻る
	int scene = 1;
	MyojiYayoiUserData myojiYayoiUserData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exorcist);

		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		scene = 1;

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());

		((TextView)findViewById(R.id.commentsTextView)).setText(settings.getString("myoji", "") + "村の稲がよく育つよう、まじないをかけましょう");

		//使用アイテム追加
		Map itemMap = new HashMap<String,Object>();
		itemMap.put("item_id", 153);
		itemMap.put("item_name", "呪術師");
		itemMap.put("item_kind", "1");
		itemMap.put("item_text", "1日間、稲の発生速度が50%上がります");
		itemMap.put("item_image", "153.png");
		itemMap.put("item_effect", "2");
		// 86400 seconds is one day, which matches the item text.
		itemMap.put("item_effect_time", 86400);
		itemMap.put("item_effect_percent", 50);
		myojiYayoiUserData.insertUsedItem(itemMap);
	}

	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// scene is 1 only on the first press and is incremented after either branch, so every
			// later press returns to the village.
			if(scene == 1){
				((TextView)findViewById(R.id.commentsTextView)).setText("呪術師のまじないにより、\n1日間、稲の発生速度が上がります");
				((Button)findViewById(R.id.nextButton)).setText("OK");

				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(shareListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(shareListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(shareListener);
			}else{
				//村へ戻る
				Intent intent = new Intent(ShamanActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
			scene++;
		}
	};

	// ツイッター・フェイスブック・LINEで共有
	View.OnClickListener shareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				// The store link is part of the message text, so every share target receives it.
				String message = "【弥生村を作ろう】" + settings.getString("myoji", "") + "村に呪術師がやってきました"
						+ " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";
				Uri uri;
				if(v.getId() == R.id.twitterButton){
					// URLEncoder turns spaces into "+" and the Japanese text into UTF-8 percent
					// escapes, as a query value needs.
					uri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(message + " #弥生村", "utf-8"));
				}else if(v.getId() == R.id.facebookButton){
					uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(message, "utf-8")
							+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://redirect.example");
				}else{
					try{
						// This throws NameNotFoundException when the messaging app's package is
						// missing; a notice then replaces the share and the method returns.
						getPackageManager().getApplicationInfo("jp.naver.line.android", 0);
					}catch(PackageManager.NameNotFoundException e){
						new AlertDialog.Builder(new ContextThemeWrapper(ShamanActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
						return;
					}
					uri = Uri.parse("line://msg/text/" + URLEncoder.encode(message, "utf-8"));
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK together with MULTIPLE_TASK opens the target in a task of its own.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				// Any failure, such as no app that can open the URI, is printed, and the share is
				// dropped.
				e.printStackTrace();
			}
		}
	};
}
