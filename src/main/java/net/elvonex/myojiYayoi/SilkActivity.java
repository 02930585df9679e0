/*
 * Shows a villager bringing silk clothing. The first Next press adds one clothing item per counted
 * building 183, shows a result dialog with its picture and plays a sound; any later press returns
 * to VillageActivity. The share buttons are wired only in that first step, after treasureMap is
 * built, so the share message has an item name to read.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 村人が絹の衣を持ってくる画面。最初の次へでアイテムをもらい、次で村に戻る。
 */
public class SilkActivity extends TemplateGameMainActivity {

	MyojiYayoiUserData myojiYayoiUserData;

	MediaPlayer shortSound2;

	Map treasureMap;

	// 1: まだもらっていない、2以降: 村に戻る
	int scene;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.villager);

		scene = 1;

		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());

		// The sound is created once and can be null if loading fails, which the play step checks.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		// 名前をセットする
		((TextView)findViewById(R.id.commentsTextView)).setText(settings.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の絹で作ったものをお持ちしました。");
	}

	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Button nextButton = (Button)findViewById(R.id.nextButton);

			if(scene == 1){

				// Kept as a field because shareListener reads the item name from it later.
				treasureMap = new HashMap();
				treasureMap.put("item_id", 137);
				treasureMap.put("item_name", "絹の貫頭衣");
				treasureMap.put("item_kind", "4");
				treasureMap.put("item_text", "村人が作った衣類");
				treasureMap.put("item_image", "137.png");
				treasureMap.put("item_effect", "25");
				treasureMap.put("item_effect_time", 0);
				treasureMap.put("item_effect_percent", 5);

				// 建物183の数だけもらう
				for(int i = 0; i < myojiYayoiUserData.getBuildingCount(183)+myojiYayoiUserData.getBuildingCount2(183); i++){
					// Runs once per building, adding getBuildingCount and getBuildingCount2 for id
					// 183; for example, 2 and 1 give three copies, and a total of 0 inserts none.
					// The same map is passed on every pass.
					myojiYayoiUserData.insertItem(treasureMap);
				}

				((TextView)findViewById(R.id.commentsTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

				// The button now reads OK, and the next press takes the else branch back to the
				// village.
				nextButton.setText("OK");

				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(shareListener);
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(shareListener);
				((Button)findViewById(R.id.lineButton)).setOnClickListener(shareListener);

				//ダイアログを表示
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(SilkActivity.this, R.style.MyDialogTheme));
				// The custom layout carries its own title and OK button, so the standard dialog
				// title is set to null.
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);

				((TextView)resultDialog.findViewById(R.id.titleTextView)).setText("");
				((TextView)resultDialog.findViewById(R.id.messageTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

				//ダイアログにアイテム画像を表示
				try {
					// The picture is read from item/4/, matching the item_kind "4" set above; if
					// loading fails, the dialog shows no image.
					InputStream ins = getResources().getAssets().open("item/4/" + treasureMap.get("item_image").toString());
					Bitmap bmp = BitmapFactory.decodeStream(ins);
					((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(bmp);
					ins.close();
				}
				catch(Exception ex){
				}

				resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						resultDialog.dismiss();
					}
				});
				resultDialog.show();

				// 効果音を鳴らす
				if(shortSound2 != null && settings.getString("music", "1").equals("1")){
					// Plays only when the music preference is "1".
					shortSound2.start();
				}

			}
			else{
				//村のトップ画面へ戻る
				Intent intent = new Intent(SilkActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}

			// Incremented after both branches, so scene is 2 or more after the first press.
			scene++;
		}
	};

	// ツイッター・フェイスブック・LINEで共有
	View.OnClickListener shareListener = new View.OnClickListener() {
		public void onClick(View v){
			try{
				// The message embeds the store link and the item name taken from treasureMap.
				String strings = "【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
				Uri uri;
				if(v.getId() == R.id.twitterButton){
					// Only the twitterButton branch adds the hashtag before encoding.
					uri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(strings + "#弥生村", "utf-8"));
				}else if(v.getId() == R.id.facebookButton){
					uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(strings, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-game.example");
				}else{
					try {
						// This throws NameNotFoundException when the messaging app's package is
						// missing, which shows a notice and stops the share.
						getPackageManager().getApplicationInfo("jp.naver.line.android", 0);
					} catch (PackageManager.NameNotFoundException e) {
						new AlertDialog.Builder(new ContextThemeWrapper(SilkActivity.this, R.style.MyDialogTheme))
						.setTitle("")
						.setMessage("LINEがインストールされていません")
						.setPositiveButton("OK", null)
						.show().setCanceledOnTouchOutside(false);
						return;
					}
					uri = Uri.parse("line://msg/text/" + URLEncoder.encode(strings, "utf-8"));
				}
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				// Opens in a task of its own, and any error, such as no app for the URI, is
				// printed by the catch below.
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
