/*
 * Runs the villager-gift screen in two button presses. The first press picks one of nine items at
 * random, passes it to the user-data helper's insertItem, and shows it in the text view and in a
 * themed dialog with its asset image and an optional sound. The second press opens VillageActivity
 * and closes this screen. The item map chosen on the first press is shared with the three share
 * listeners, which build a message from its item name and open it in Twitter, Facebook or LINE.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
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

public class VillagerActivity  extends TemplateGameMainActivity {
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiUserDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	/**
	 * Counts presses of the next button: 1 means the gift has not been given yet, and any later
	 * value means the next press leaves the screen; nextListener increments it after each press.
	 */
	int scene = 1;
	/**
	 * Set only on the first press, so the share listeners read whatever item was last given; their
	 * buttons get listeners in that same step, so the map is already filled when they fire.
	 */
	Map treasureMap;
	String myoji;
	int rank;
	/**
	 * MediaPlayer.create returns null when the sound cannot be prepared, which is why playback
	 * checks for null first.
	 */
	MediaPlayer shortSound2 ;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.villager);
		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		// Resetting here makes a newly created activity always begin at the gift step.
		scene = 1;
		//データベースを開く
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		TextView commentsTextView=(TextView)findViewById(R.id.commentsTextView);
		commentsTextView.setText(prefs.getString("myoji", "")+"さま。いつも村の運営ありがとうございます。日頃の感謝の印としてこんなものを持ってまいりました。");
	}
    @Override
    public void onStart() {
        super.onStart();
	}
 
    @Override
    public void onStop() {
        super.onStop();
    }
    OnClickListener nextListener  = new OnClickListener() {
		
		// Handles both steps of the screen with a single listener, choosing the step by scene and
		// then advancing scene at the end.
		public void onClick(View arg0) {
			Button nextButton = (Button) findViewById(R.id.nextButton);

			if(scene==1)
			{
				treasureMap = new HashMap();
				// Math.random() lies in [0,1), so k is an integer from 0 to 8, each equally
				// likely; for example 0.5 gives 4.5, which is cast to 4 and selects item 141.
				int k = (int) (Math.random()*9);
				//もらうアイテムをランダムに決定
				if(k==0)
				{
					treasureMap.put("item_id", 137);
					treasureMap.put("item_name", "絹の貫頭衣");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "村人が作った衣類");
					treasureMap.put("item_image", "137.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==1)
				{
					treasureMap.put("item_id", 138);
					treasureMap.put("item_name", "シカ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "村で捕まえた動物");
					treasureMap.put("item_image", "138.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==2)
				{
					treasureMap.put("item_id", 139);
					treasureMap.put("item_name", "イノシシ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "村で捕まえた動物");
					treasureMap.put("item_image", "139.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==3)
				{
					treasureMap.put("item_id", 140);
					treasureMap.put("item_name", "カモ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "村で捕まえた鳥");
					treasureMap.put("item_image", "140.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==4)
				{
					treasureMap.put("item_id", 141);
					treasureMap.put("item_name", "キジ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "村で捕まえた鳥");
					treasureMap.put("item_image", "141.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==5)
				{
					treasureMap.put("item_id", 142);
					treasureMap.put("item_name", "カキ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "近くの海でとれた貝");
					treasureMap.put("item_image", "142.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==6)
				{
					treasureMap.put("item_id", 143);
					treasureMap.put("item_name", "アワビ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "近くの海でとれた貝");
					treasureMap.put("item_image", "143.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else if(k==7)
				{
					treasureMap.put("item_id", 144);
					treasureMap.put("item_name", "タイ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "近くの海でとれた魚");
					treasureMap.put("item_image", "144.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}else
				{
					treasureMap.put("item_id", 145);
					treasureMap.put("item_name", "マグロ");
					treasureMap.put("item_kind", "4");
					treasureMap.put("item_text", "近くの海でとれた魚");
					treasureMap.put("item_image", "145.png");
					treasureMap.put("item_effect", "25");
					treasureMap.put("item_effect_time", 0);
					treasureMap.put("item_effect_percent", 5);
				}
				
				// Stored before any UI is shown, so the item is recorded even if loading the image
				// or playing the sound fails later.
				myojiYayoiUserData.insertItem(treasureMap);

				TextView commentsTextView=(TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
				// The next press runs the else branch below, so the relabelled button now acts as
				// the exit.
				nextButton.setText("OK");
				
				TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
				// The share buttons become visible, and get their listeners, only after an item
				// exists.
				tableLayout.setVisibility(View.VISIBLE);
					Button twitterButton = (Button) findViewById(R.id.twitterButton);
					twitterButton.setOnClickListener(tweetListener);
					Button facebookButton = (Button) findViewById(R.id.facebookButton);
					facebookButton.setOnClickListener(facebookListener);
					Button lineButton = (Button) findViewById(R.id.lineButton);
					lineButton.setOnClickListener(lineListener);
	    			Dialog resultDialog = new Dialog(
	    					new ContextThemeWrapper(VillagerActivity.this, R.style.MyDialogTheme));
	    			resultDialog.setContentView(R.layout.result_dialog);
	    			// タイトルを非表示に
	    		    resultDialog.setTitle(null);
	    		    //タイトル更新
	    			TextView titleTextView=(TextView)resultDialog.findViewById(R.id.titleTextView);
	    			titleTextView.setText("");
	    		    //ダイアログテキスト更新
	    			TextView messageTextView=(TextView)resultDialog.findViewById(R.id.messageTextView);
	        		messageTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
	        		//画像表示
		        	try {
		                AssetManager as = getResources().getAssets();
		                String imagePath = "";
		                // Maps item_kind to an asset folder: kinds 2 and 3 share item/2/, and
		                // every item here has kind "4", so 137.png resolves to item/4/137.png; any
		                // other kind leaves the prefix empty and opens the bare file name.
		                if(treasureMap.get("item_kind").toString().equals("1"))
		                {
		                	imagePath = "item/1/";
		                }else if(treasureMap.get("item_kind").toString().equals("2")||treasureMap.get("item_kind").toString().equals("3"))
		                {
		                	imagePath = "item/2/";
		                }else if(treasureMap.get("item_kind").toString().equals("4"))
		                {
		                	imagePath = "item/4/";
		                }else if(treasureMap.get("item_kind").toString().equals("5"))
		                {
		                	imagePath = "item/5/";
		                }
		                // Any failure in opening or decoding the asset jumps to the empty catch,
		                // which leaves the image view unchanged while the dialog is still built
		                // and shown.
		                InputStream is = as.open(imagePath+treasureMap.get("item_image").toString());
		                Bitmap bitmap = BitmapFactory.decodeStream(is);
		                // The bitmap is still held in a local variable here, so get() returns it
		                // for setImageBitmap.
		                SoftReference softBitmap = new SoftReference(bitmap);
		                ImageView imageView = (ImageView) resultDialog.findViewById(R.id.imageView);
		                imageView.setImageBitmap((Bitmap) softBitmap.get());
		                is.close();
		            } catch (Exception e) {
		            }
	                //OKボタンでダイアログを閉じるようにする
		            resultDialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				          //OKボタンを押した時の処理
		            	public void onClick(View v) {
				          //ダイアログを閉じる
		            		resultDialog.dismiss();
		            	}
					});
		            resultDialog.show();
				    //効果音再生 設定がオンの場合のみ
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
					int mode = am.getRingerMode();
					// Plays the sound only when the "music" preference is "1"; a missing
					// preference defaults to "1", so sound is on until the player turns it off.
					if(shortSound2!=null&&prefs.getString("music", "1").equals("1"))
					{
						shortSound2.start();
						shortSound2.setOnCompletionListener(new OnCompletionListener() {
						    public void onCompletion(MediaPlayer finishedSound) {
						    }

						});
					}

				    
			}else
			{
				// The second press, or any later one, replaces this screen with VillageActivity,
				// and finish() removes it from the back stack.
				Intent intentCS = new Intent(VillagerActivity.this,
						VillageActivity.class);
				startActivity(intentCS);
				finish();
			}

			scene++;
		}
	};

	OnClickListener tweetListener  = new OnClickListener() {
			// Builds the share text from the given item's name, adds the store link and hashtag,
			// URL-encodes it as UTF-8, and opens the tweet intent page in a separate task.
			public void onClick(View v) {
				try{
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					String text = "【弥生村を作ろう】"+"村人から"+treasureMap.get("item_name")+"をもらいました！"+ " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi"+" #弥生村";
				    Intent intent = new Intent(
				    		Intent.ACTION_VIEW, 
				    		Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(text, "utf-8")));
				    // NEW_TASK together with MULTIPLE_TASK starts the viewer in a separate task
				    // instead of stacking it on this game's task.
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				    		| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    startActivity(intent);
				}catch(Exception e)
				{
					e.printStackTrace();
				}

			}	
	};

	OnClickListener facebookListener  = new OnClickListener() {
		// Opens the Facebook feed dialog in a browser. Only the description is encoded at run
		// time; the link parameter is written already percent-encoded.
		public void onClick(View v) {
			try {
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				String text = "【弥生村を作ろう】"+"村人から"+treasureMap.get("item_name")+"をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
				String url = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(text, "utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-app.example";
			    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
			    		| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			    startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}	
	};
	OnClickListener lineListener  = new OnClickListener() {

		public void onClick(View v) {
			try{
				PackageManager pm = getPackageManager();
				try {
					// getApplicationInfo throws NameNotFoundException when the package is absent,
					// which moves control to the alert below instead of firing an intent that
					// nothing could handle.
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				    Uri lineapp = Uri.parse(
				    		"line://msg/text/" 
				    				+ URLEncoder.encode("【弥生村を作ろう】"+"村人から"+treasureMap.get("item_name")+"をもらいました！"+ " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi "
				    				+ "", "utf-8")
				    );
				    Intent intent = new Intent(Intent.ACTION_VIEW, lineapp);
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				    		| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    startActivity(intent);
				} catch (NameNotFoundException e) {
				    Dialog alertDialog = new AlertDialog.Builder(
				    		new ContextThemeWrapper(VillagerActivity.this, R.style.MyDialogTheme))
				    				.setTitle("").setMessage("LINEがインストールされていません")
				    				.setPositiveButton("OK",  null)
				    				.show();
				    // Called after show(), so the alert can only be closed with its OK button or
				    // the back key, not by tapping outside it.
				    alertDialog.setCanceledOnTouchOutside(false);
				}
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}	
	};
}
