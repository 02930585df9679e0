/*
 * Runs a two-step reward screen that is reached from the village. The first tap on the next button
 * stores a fixed produce item in the user data once per counted building, shows a result dialog
 * with the item's image, plays a short sound and reveals the share buttons. The second tap opens
 * VillageActivity and closes this screen. The scene counter, raised after every tap, decides which
 * step runs. treasureMap is filled in the first step and then read by the three share listeners,
 * which are attached only in that same step.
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

public class FieldActivity extends TemplateGameMainActivity {
	
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;

	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	
	MediaPlayer shortSound2;
	
	/**
	 * Stays null until the first tap fills it; the share listeners read item_name from it, and
	 * they are only attached after it is set.
	 */
	Map treasureMap;
	
	String myoji;
	int rank;
	
	/**
	 * Step counter read by nextListener: the value 1 runs the reward step and any other value
	 * leaves for the village.
	 */
	int scene = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.villager);
		
		((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);
		
		// Reset here as well as in the field initializer, so every onCreate starts at the reward
		// step before a click can arrive.
		scene = 1;
		
			
		// Later code calls only getBuildingCount, getBuildingCount2 and insertItem on
		// myojiYayoiUserData; the readable database handles are just kept in fields.
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		
		// MediaPlayer.create returns null when the sound cannot be prepared, which is why playback
		// later checks shortSound2 for null.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		
		// The saved surname under key myoji prefixes the greeting; a missing key puts no name
		// before the text.
		final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		
		// 名前をセットする
		((TextView)findViewById(R.id.commentsTextView)).setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として畑で採れたものを持ってまいりました。");
	}
	
	/**
	 * 再開時処理
	 */
	@Override
	public void onStart(){
		super.onStart();
		//現在は特に処理なし

	}
	
	/**
	 * 停止時処理
	 */
	@Override
	public void onStop(){
		super.onStop();
	}
	
	/**
	 * Created as a field initializer, so it already exists when onCreate attaches it to the
	 * button.
	 */
	View.OnClickListener nextListener = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			Button nextButton = (Button)findViewById(R.id.nextButton);
			
			if(scene == 1){
			
				// item_kind picks the image folder below and item_image the file inside it;
				// item_name is reused in the screen text, the dialog and all three share texts.
				treasureMap = new HashMap();
				treasureMap.put("item_id", 146);
				treasureMap.put("item_name", "畑で採れたもの");
				treasureMap.put("item_kind", "4");
				treasureMap.put("item_text", "村の畑で採れたもの");
				treasureMap.put("item_image", "146.png");
				treasureMap.put("item_effect", "25");
				treasureMap.put("item_effect_time", 0);
				treasureMap.put("item_effect_percent", 5);
				
				// One copy is inserted per unit of the two summed counts. For example, counts 2
				// and 1 give three inserts of the same map, and a sum of 0 inserts nothing while
				// the message still reports the gift. Both counts are called again on every loop
				// test.
				for(int i = 0; i < myojiYayoiUserData.getBuildingCount(186)+myojiYayoiUserData.getBuildingCount2(186); i++){
					myojiYayoiUserData.insertItem(treasureMap);
				}
				
				((TextView)findViewById(R.id.commentsTextView)).setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				
				// The same button now acts as the exit, because scene is raised at the end of this
				// method and its next tap takes the else branch.
				nextButton.setText("OK");
				
				((TableLayout)findViewById(R.id.tableLayout)).setVisibility(View.VISIBLE);
				
				//ツイッター用ボタンのリスナ
				((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
				//フェイスブック用ボタンのリスナ
				((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
				//LINE用ボタンのリスナ
				((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);
				
				//ダイアログを表示
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(FieldActivity.this, R.style.MyDialogTheme));
				resultDialog.setContentView(R.layout.result_dialog);
				resultDialog.setTitle(null);			
				
				TextView titleTextView = (TextView)resultDialog.findViewById(R.id.titleTextView);
				titleTextView.setText("");
				
				TextView messageTextView = (TextView)resultDialog.findViewById(R.id.messageTextView);
				messageTextView.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
				
				//ダイアログにアイテム画像を表示
				try {
					// Kinds 2 and 3 share item/2/, and kind 4 here resolves to item/4/146.png. A
					// kind outside 1 to 5 leaves the folder empty, so the file name is looked up
					// at the asset root.
					String drawableFolder = "";
					
					if(treasureMap.get("item_kind").toString().equals("1")){
						drawableFolder = "item/1/";
					}
					else if(treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")){
						drawableFolder = "item/2/";
					}
					else if(treasureMap.get("item_kind").toString().equals("4")){
						drawableFolder = "item/4/";
					}
					else if(treasureMap.get("item_kind").toString().equals("5")){
						drawableFolder = "item/5/";
					}
					
					InputStream ins = getResources().getAssets().open(drawableFolder + treasureMap.get("item_image").toString());
					
				    Bitmap bmp = BitmapFactory.decodeStream(ins);
					
				    SoftReference<Bitmap> bg = new SoftReference<Bitmap>(bmp);
				    ((ImageView)resultDialog.findViewById(R.id.imageView)).setImageBitmap(bg.get());
					
					ins.close();
					}
					catch(Exception ex){
						
				}
				
				// Reached whether or not the image loaded, because the block above catches every
				// exception. OK only dismisses the dialog and does not change scene.
				resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						resultDialog.dismiss();
					}
				});
				resultDialog.show();
				
				
				final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				int vibMode = audioManager.getRingerMode();
				
				// 効果音を鳴らす
				if(shortSound2 != null){
					
					// The sound plays only when key music holds "1". An unset key also yields "1",
					// so the sound is on by default.
					if(prefs.getString("music", "1").equals("1")){
						shortSound2.start();
						// 終了を待ち受ける
						shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) { }
						});
					}
				}
				
				
				
			}else{
				//村のトップ画面へ戻る
				Intent intent = new Intent(FieldActivity.this, VillageActivity.class);
				// finish removes this screen from the back stack, so Back from the village does
				// not return to the reward step.
				startActivity(intent);
				finish();
			}
			
			// Runs after either branch, so the first tap moves scene from 1 to 2 and later taps
			// keep raising it.
			scene++;
			
		}
	};
	
	/**
	 * ツイートするリスナ
	 */
	View.OnClickListener tweetListener = new View.OnClickListener() {
		public void onClick(View v){
			try{
				final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                
                String strings = "【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
                
                // URLEncoder turns spaces into + and the Japanese text into UTF-8 percent escapes
                // for the query string; of the three share texts, only this one carries the
                // hashtag.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(strings, "utf-8")));
                // NEW_TASK combined with MULTIPLE_TASK starts the share page in its own task
                // instead of stacking it on this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
			} catch (Exception e) {
				// Encoding failures, or no app able to open the link, are only logged, and the
				// screen stays as it was.
				e.printStackTrace();
			}	
		}
	};
	
	View.OnClickListener facebookListener = new View.OnClickListener() {
		public void onClick(View v){
			try{
            	final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                
                String strings = "【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                
                // The message goes into the encoded description parameter, while link carries the
                // store address, which is already percent-encoded in the literal.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(strings, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-game.example"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	View.OnClickListener lineListener = new View.OnClickListener() {
		public void onClick(View v){
			try{
				PackageManager pm = getPackageManager();

				try {  
					// インストールされていなければ本例外に到達する  
					pm.getApplicationInfo("jp.naver.line.android", 0);  

					final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	                
	                Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ", "utf-8"));
	                Intent i = new Intent(Intent.ACTION_VIEW, uri);
	                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	                startActivity(i);
	                
				} catch (PackageManager.NameNotFoundException e) {   
					// 未インストール時の処理  
					new AlertDialog.Builder(new ContextThemeWrapper(FieldActivity.this, R.style.MyDialogTheme))
					.setTitle("")
					.setMessage("LINEがインストールされていません")
					.setPositiveButton("OK", null)
					.show().setCanceledOnTouchOutside(false);
				}
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	
}
