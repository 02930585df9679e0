/*
 * Runs a villager's thank-you scene: a greeting built from the saved family name, then, on the
 * first press of the next button, it grants peach items, shows share buttons and opens a result
 * dialog with the item image and an optional sound. The next-button listener is a two-step
 * sequence driven by scene, so the second press leaves for VillageActivity and finishes this
 * screen. The item map filled in that first step is shared state, read by the Twitter, Facebook
 * and LINE share listeners. Those listeners are attached only after the map is filled.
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
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class PeachActivity extends TemplateGameMainActivity {
	String myoji;
	int rank;
	MediaPlayer shortSound2;
	/**
	 * Step counter for nextListener. It is 1 until the gift is handed out and is bumped after
	 * every press, so any press after the first goes back to the village.
	 */
	int scene=1;
	/**
	 * Raw map of item fields passed to insertItem and read by the share listeners; it stays null
	 * until the first next press.
	 */
	Map treasureMap;
	// データベース オブジェクト
	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;
	
	// データベース オブジェクト
	SQLiteDatabase myojiYayoiDataDb;
	SQLiteDatabase myojiYayoiUserDataDb;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
        // The layout has to be set before the findViewById calls below, or they return null.
        setContentView(R.layout.villager);
        Button nextButton = (Button)findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
        
        scene = 1;
        // Both data helpers are obtained with the asset manager and opened here, before any click
        // can call insertItem on the user data helper.
        myojiYayoiData = MyojiYayoiData.getInstance(this,
				this.getResources().getAssets());
		// データベース オブジェクトを生成
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,
				this.getResources().getAssets());
		// データベース オブジェクトを生成
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
        
    	// MediaPlayer.create returns null when the sound cannot be prepared, which is why playback
    	// later checks shortSound2 for null.
    	shortSound2 = MediaPlayer.create(this, R.raw.jump09);
        
		// プリファレンスの宣言
		SharedPreferences confPreference = getSharedPreferences(this
				.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        TextView comments = (TextView) findViewById(R.id.commentsTextView);
				
		String comment="";
		// The saved family name defaults to empty, so with nothing stored the greeting starts
		// directly with the honorific.
		comment =confPreference.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の桃の木で採れたものを持ってまいりました。";
		
        comments.setText(comment);

    }
    
    OnClickListener nextListener = new OnClickListener(){
    	public void onClick(View v) {
    		
    		Button nextButton = (Button)findViewById(R.id.nextButton);
    		
    		if (scene==1) {
    			SoftReference<Bitmap> srBitmap;
	        	// A fresh map per grant. The id, effect time and percent are boxed Integers while
	        	// kind and effect are Strings, which is why item_kind is compared through
	        	// toString.
	        	treasureMap = new HashMap();
	        	treasureMap.put("item_id",248);
	        	treasureMap.put("item_name", "桃");
	        	treasureMap.put("item_kind", "4");
	        	treasureMap.put("item_text", "村の桃の木で採れたもの");
	        	treasureMap.put("item_image", "248.png");
	        	treasureMap.put("item_effect", "25");
	        	treasureMap.put("item_effect_time", 0);
	        	treasureMap.put("item_effect_percent", 5);
	        	// One item row per counted building. Counts of 2 and 1 from the two
	        	// getBuildingCount calls insert the same map three times, while 0 and 0 insert
	        	// nothing, though the message below still appears. The bound is re-evaluated on
	        	// every pass.
	        	for (int i=0; i< (myojiYayoiUserData.getBuildingCount(236)+myojiYayoiUserData.getBuildingCount2(236)); i++) {
	        		myojiYayoiUserData.insertItem(treasureMap);
				}
		       
		        TextView comments = (TextView) findViewById(R.id.commentsTextView);
						
		        comments.setText("村人から" + treasureMap.get("item_name")+"をもらいました！");
		        		       
		        // Only the label changes; the listener stays the same, and the incremented scene
		        // sends the next press to the else branch.
		        nextButton.setText("OK");
		        
		        // The share row is revealed and its listeners are wired in the same step, so they
		        // cannot run while treasureMap is still null.
		        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
		        tableLayout.setVisibility(View.VISIBLE);
		        
		        Button twitterButton = (Button) findViewById(R.id.twitterButton);
		        Button facebookButton = (Button) findViewById(R.id.facebookButton);
		        Button lineButton = (Button) findViewById(R.id.lineButton);
	        
		        twitterButton.setOnClickListener(tweetListener);
		        facebookButton.setOnClickListener(facebookListener);
		        lineButton.setOnClickListener(lineListener);

		      //カスタム警告ダイアログ作成
		        final Dialog resultDialog = new Dialog(
		        		new ContextThemeWrapper(PeachActivity.this, R.style.MyDialogTheme));
		        
		        resultDialog.setContentView(R.layout.result_dialog);
		        
		        resultDialog.setTitle(null);
		        
		        ((TextView) resultDialog.findViewById(R.id.titleTextView)).setText("");
		        
		        ((TextView) resultDialog.findViewById(R.id.messageTextView)).setText("村人から" + treasureMap.get("item_name")+"をもらいました！");
		        
		        String imageFolderName="";
		        
		        try{
			        // Picks the asset subfolder from item_kind: kinds 2 and 3 share item/2/, and
			        // an unmatched kind leaves the prefix empty. Here kind is 4, giving
			        // item/4/248.png.
			        if(treasureMap.get("item_kind").toString().equals("1"))
			        	imageFolderName="item/1/";
			        else if(treasureMap.get("item_kind").toString().equals("2")||treasureMap.get("item_kind").toString().equals("3"))
			        	imageFolderName="item/2/";
			        else if(treasureMap.get("item_kind").toString().equals("4"))
			        	imageFolderName="item/4/";
			        else if(treasureMap.get("item_kind").toString().equals("5"))
			        	imageFolderName="item/5/";
			        
			        // If opening or decoding the asset fails, the catch below absorbs it and the
			        // dialog still opens, only without a picture.
			        InputStream inputStream = getResources().getAssets().open(imageFolderName+treasureMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
			    	
					
				    srBitmap=new SoftReference<Bitmap>(bitmap);
				    ((ImageView) resultDialog.findViewById(R.id.imageView)).setImageBitmap(srBitmap.get());
				    
					inputStream.close();
				    
	        	}catch(Exception e){};
	        	
					//はいボタンを押した場合
	        		resultDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
	        			public void onClick(View view) {
	        				// OK only closes the dialog; leaving the screen still needs the next
	        				// button.
	        				resultDialog.dismiss();
	        			}
	        		});

					//呼び出し
			    	resultDialog.show();
			    	
			        // 効果音を鳴らす
					// プリファレンスの宣言
					SharedPreferences confPreference = getSharedPreferences(PeachActivity.this
							.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					
					AudioManager audioManager;
	
					// スマートフォンのモードを取得
					audioManager = (AudioManager) PeachActivity.this.getSystemService(
							 Context.AUDIO_SERVICE);
					audioManager.getRingerMode();
	
					// Sound plays only if the player exists and the music preference is "1". A
					// missing preference counts as "1", so sound is on by default.
					if (shortSound2 != null){
						if(confPreference.getString("music", "1").equals("1")){
							shortSound2.start();
							shortSound2.setOnCompletionListener(new OnCompletionListener() {
		
								public void onCompletion(MediaPlayer volVoice) {
								}
							});
						}
					}
	        	
		        
		        
	        }else{
	        	
	        	// 村の画面へ戻る
	        	Intent intent = new Intent(PeachActivity.this, VillageActivity.class);
	            // finish removes this screen so that back does not return to the already granted
	            // gift.
	            startActivity(intent);
		        
	    		finish();
	            
	        }
    		scene++;
        }
    };
    
    /**
     * Builds the share text from the granted item's name and opens the tweet page with that text
     * URL-encoded as UTF-8.
     */
    OnClickListener tweetListener = new OnClickListener(){
		public void onClick(View v) {
    	
			try {
				
				getSharedPreferences(PeachActivity.this
						.getText(R.string.prefs_name).toString(), MODE_PRIVATE);	
				String conts = "【弥生村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
				
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://twitter.com/intent/tweet?text=" +
						URLEncoder.encode(conts,"utf-8")));
				// NEW_TASK with MULTIPLE_TASK starts the target in its own task instead of on top
				// of this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    };
    
    OnClickListener facebookListener = new OnClickListener(){
		public void onClick(View v) {
    	
			try {
				
				getSharedPreferences(PeachActivity.this
						.getText(R.string.prefs_name).toString(), MODE_PRIVATE);	
				String conts = "【弥生村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
				// Only the description text goes through URLEncoder; the link parameter is already
				// written in percent-encoded form.
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" +
						URLEncoder.encode(conts,"utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-game.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };
    
    OnClickListener lineListener = new OnClickListener(){
		public void onClick(View v) {
			try {
				// パッケージマネージャーをゲット
				PackageManager packageManager = getPackageManager();
				try {
					// ここでLINEがインストールされているかどうか判定して、されていた場合は共有画面を出す
					packageManager.getApplicationInfo(
							"jp.naver.line.android", 0);
						getSharedPreferences(PeachActivity.this
								.getText(R.string.prefs_name).toString(), MODE_PRIVATE);	
						String conts = "【弥生村を作ろう】村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
	
						Uri lineUri = Uri.parse("line://msg/text/" + URLEncoder.encode(conts,"utf-8"));
						Intent intent = new Intent(Intent.ACTION_VIEW, lineUri);
						 intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						 startActivity(intent);
	
					 } catch (PackageManager.NameNotFoundException e) {
						 // ここにLINEがインストールされていなかった場合の処理
						 new AlertDialog.Builder(new ContextThemeWrapper(PeachActivity.this, R.style.MyDialogTheme))
							.setTitle("")
							.setMessage("LINEがインストールされていません")
							.setPositiveButton("OK", null)
							.show()
							.setCanceledOnTouchOutside(false);
					}
			} catch (Exception e) {
				// Catches encoding and launch failures from the inner try and only prints them.
				e.printStackTrace();
			}
		}
    };
	
	/**
	 * Both lifecycle hooks only call the base class.
	 */
	@Override
	public void onStart() {	
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
    
}
