/*
 * Runs the rice-paddy harvest screen, where crops appear over time in thirty planting slots and
 * the player taps or drags across them to earn rice points. onCreate builds one state map per slot
 * in the shared ine list and restores saved crops and faces from preferences. It also totals the
 * active item effects and starts a 100 ms timer that posts update() to the main thread. update()
 * shows restored crops, spawns at most one new crop once the interval has passed, rolls each
 * crop's face and marks old unharvested crops as damaged. TouchListener flies touched crops to the
 * straw bale and credits points. Slot state is staged in the preferences editor and committed by
 * the 60 s autosave and by onPause.
 */
package net.elvonex.myojiYayoi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.widget.FontFitTextView;

public class HarvestActivity extends TemplateGameMainActivity {

	/**
	 * Game-data and user-data helpers, obtained as singletons in onCreate together with their
	 * readable databases; item, building and satisfaction lookups all go through them.
	 */
	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	SQLiteDatabase myojiYayoiDataDb;
	
	/**
	 * Drives update() every 100 ms. It is cancelled in onDestroy, and also before leaving through
	 * the seller and item menus so no further update posts arrive.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created on the main thread, so both timers post their work through it and update(), the
	 * autosave refresh and the touch handlers all run on one thread and never touch views or the
	 * ine list concurrently.
	 */
	Handler mHandler = new Handler();
	Timer timerAutoSave = null;
	
	/**
	 * shortSound plays when a crop is harvested, and shortSound2 plays after the second paddy is
	 * bought. Both play only when the music setting is "1".
	 */
	MediaPlayer shortSound;
	MediaPlayer shortSound2;

	/**
	 * Slot count; also the exact length that a saved ineFace string must have, since it stores one
	 * character per slot.
	 */
	int NUMBER_OF_INE = 30;
	/**
	 * Current rice-point balance shown in ineTextView. It is loaded through IneCrypt and written
	 * back after each harvest and after a purchase.
	 */
	long inePoints = 0;
	/**
	 * Base time for spawning: a new crop may appear only once now passes this value plus the
	 * scaled interval. A harvest resets it to the current time.
	 */
	long lastCommingUpTime = 0;
	/**
	 * One character per slot: '0', '1', '2' and '4' for faces ine0, ine1, ine2 and ine4, and 'd'
	 * for damage. On reload only 'd' is read back; any other face is rolled again.
	 */
	String ineFace = "";
	//稲が出てくる基本の間隔（ミリ秒）
	long ineSpeed = 8000;
	
	/**
	 * Active items from user data; the autosave task refreshes it every 60 s and rebuilds the
	 * effect totals from it.
	 */
	List increaseItems;
	//アイテムによる効果の割合
	double itemEffect;
	//プレミアムアイテム
	double premiumEffect;
	//肥料フラグ
	boolean hasManure;
	/**
	 * Index equals slot number. Each map holds face, status (waiting, moving, appear, damaging),
	 * ine (whether a crop is present), x, y, commingUpTime and the slot's ImageView.
	 */
	List<Map> ine;
	
	/**
	 * Crop images for the faces. ine3 is the damaged image, and ine0's width and height give the
	 * view size and touch hit box for every slot.
	 */
	Bitmap ine0Bitmap;
	Bitmap ine1Bitmap;
	Bitmap ine2Bitmap;
	Bitmap ine3Bitmap;
	Bitmap ine4Bitmap;
	
	//保管できる稲の数
	int maxIne;
	
	/**
	 * Builds the slot views and state, computes item effects, fills the header, spouse and menu
	 * widgets, and starts the update and autosave timers. Both timers exist only after this method
	 * returns, and onDestroy relies on that.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harvest);
		
		myojiYayoiData = myojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = myojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		shortSound = MediaPlayer.create(this, R.raw.extracting_knife);
		shortSound2 = MediaPlayer.create(this, R.raw.coins);
		
		// The base spawn interval comes from the application object, replacing the 8000 ms field
		// default before any timer runs.
		ineSpeed = ((MyojiYayoiApplication)getApplication()).ineSpeed;
		
		ine0Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine0);
		ine1Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine1);
		ine2Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine2);
		ine3Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine3);
		ine4Bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ine4);
		
		ine = new ArrayList<Map>();
		
		increaseItems = myojiYayoiUserData.getIncreaseItems();
		itemEffect = 0.0;
		
		// The storage cap is the sum of two capacity values. Once inePoints reaches it, harvests
		// stop adding points unless building 77 is owned.
		maxIne = myojiYayoiUserData.getMaxIne() + myojiYayoiUserData.getMaxIne2();
		
		FontFitTextView spouseNameTextView = (FontFitTextView)findViewById(R.id.spouseNameTextView);
		spouseNameTextView.setText("伴侶 " + settings.getString("spouseName", ""));

		//画面サイズ
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		// Layout constants are designed for a 320 px wide screen. ratio scales them, e.g. 1080 px
		// wide gives 3.375.
		float ratio = metrics.widthPixels / 320f;
		//庭の拡大率
		double gardenMagnification = 1.2;
		
		FrameLayout harvestFrameLayout = (FrameLayout)findViewById(R.id.harvestFrameLayout);
		// Every touch on the frame goes to TouchListener, which hit-tests slot coordinates itself,
		// so the crop ImageViews need no listeners of their own.
		harvestFrameLayout.setOnTouchListener(new TouchListener());
		
		//保存された稲の状態が不正なら初期化する
		if(settings.getString("ineFace", "").length() != NUMBER_OF_INE){
			for(int i=0; i<NUMBER_OF_INE; i++){
				ineFace += "0";
			}
		}else{
			ineFace = settings.getString("ineFace", "");
		}
		
		// Each slot starts waiting with face ine0. Its stored ine flag tells update() whether a
		// crop was present when the screen was last paused.
		for(int i=0; i<NUMBER_OF_INE; i++){
			Map groundInfo = new HashMap();
			groundInfo.put("face", "ine0");
			groundInfo.put("status", "waiting");
			groundInfo.put("ine", settings.getBoolean("ine" + i, false));
			// Rows hold slots 0–7, 8–14, 15–22 and 23–29 at y 100, 135, 170 and 205 times
			// scaledDensity. The 7-slot rows start at 18% of the width instead of 13%, which
			// staggers them. The column pitch is 25*ratio*1.2; at width 320, slot 1 gets x = 41.6
			// + 30 = 71.6, truncated to 71.
			if(i < 8){
				groundInfo.put("x", (int)(float)(width * 0.13 + i * 25.0 * ratio * gardenMagnification));
				groundInfo.put("y", (int)(100 * metrics.scaledDensity));
			}else if(i < 15){
				groundInfo.put("x", (int)(width * 0.18 + (float) ((i-8) * 25.0 * ratio) * gardenMagnification));
				groundInfo.put("y", (int)(135 * metrics.scaledDensity));
			}else if(i < 23){
				groundInfo.put("x", (int)(width * 0.13 + (float) ((i-15) * 25.0 * ratio) * gardenMagnification));
				groundInfo.put("y", (int)(170 * metrics.scaledDensity));
			}else{
				groundInfo.put("x", (int)(width * 0.18 + (float) ((i-23) * 25.0 * ratio) * gardenMagnification));
				groundInfo.put("y", (int)(205 * metrics.scaledDensity));
			}
			// Restores the saved spawn time, or uses the current time when none is stored (0), so
			// on first launch the first crop waits a full interval.
			if(convertSharedPreferences("lastCommingUpTime", 0L) != 0){
				lastCommingUpTime = convertSharedPreferences("lastCommingUpTime", 0L);
			}else{
				lastCommingUpTime = System.currentTimeMillis();
			}
			// Zero marks a slot that has not grown a crop since loading. update() uses it to
			// choose the crop's start timestamp, and the six-hour damage check reads it.
			groundInfo.put("commingUpTime", (long)0);

			Bitmap ineBitmap = ine0Bitmap;
			ImageView ineImageView = new ImageView(this);
			ineImageView.setImageBitmap(ineBitmap);
			// The view is sized to the ine0 bitmap and placed by top-left margins at the slot's x
			// and y. The rise animation later shifts it up by its own height.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
			params.gravity = Gravity.TOP|Gravity.LEFT;
			params.setMargins(Integer.parseInt(groundInfo.get("x").toString()), Integer.parseInt(groundInfo.get("y").toString()), 0, 0);
			ineImageView.setLayoutParams(params);
			// View ids are 1000 plus the slot index, which keeps them apart from the layout's own
			// ids.
			ineImageView.setId(1000 + i);
			//最初は表示しない
			ineImageView.setVisibility(View.INVISIBLE);
			groundInfo.put("ineImageView", ineImageView);
			harvestFrameLayout.addView(ineImageView);
			ineImageView.bringToFront();
			
			ine.add(groundInfo);
		}
		
		//アイテムによる効果を計算
		if(increaseItems != null){
			for(int i=0; i<increaseItems.size(); i++){
				Map item = (Map)increaseItems.get(i);
				//稲穂効果アップ（2と02）
				if(item.get("item_effect").toString().equals("2") || item.get("item_effect").toString().equals("02")){
					itemEffect += Double.parseDouble(item.get("item_effect_percent").toString());
				//肥料フラグ
				}else if(item.get("item_effect").toString().equals("1") || item.get("item_effect").toString().equals("01")){
					hasManure = true;
				//プレミアムのアイテム
				}else if(item.get("item_effect").toString().equals("27")){
					premiumEffect += Double.parseDouble(item.get("item_effect_percent").toString());
				}
			}
			
			float scaled = metrics.scaledDensity;
			int size = increaseItems.size();
			// The icon shows the first active item's image from assets item/1/, or item 1's image
			// when no item is active. Any exception leaves the icon and its click listener unset.
			try{
				if(size != 0){
					//Assetsからアイコンをセット
					InputStream is = null;
					is = getResources().getAssets().open("item/1/" + ((Map)increaseItems.get(0)).get("item_image").toString());
					
		
					Bitmap bmp = BitmapFactory.decodeStream(is);
					// The decoded bitmap is read back through the soft reference at once and
					// handed to the view, which then holds it strongly.
					SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(bmp);
					is.close();
					ImageView increaseItemImageView = (ImageView)findViewById(R.id.itemImageView);
					increaseItemImageView.setImageBitmap(sbmp.get());
					
					increaseItemImageView.setOnClickListener(itemListener);
					
				}else{
					//アイテムがない場合はアイテム1の画像を表示
					InputStream is = null;
					is = getResources().getAssets().open("item/1/" + myojiYayoiData.getItem(1).get("item_image").toString());
					
		
					Bitmap bmp = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(bmp);
					is.close();
					ImageView increaseItemImageView = (ImageView)findViewById(R.id.itemImageView);
					increaseItemImageView.setImageBitmap(sbmp.get());
					
					increaseItemImageView.setOnClickListener(itemListener);
					
				}
			} catch (Exception e) {

			}
			// Shows the number of active items, including ones whose effect code matches none of
			// the three branches.
			TextView itemCountTextView = (TextView)findViewById(R.id.itemCountTextView);
			itemCountTextView.setText(Integer.toString(increaseItems.size()));
		}

		// Loads the balance through IneCrypt's harvest getter. It is displayed and then used by
		// the capacity check below and by every later harvest.
		inePoints = IneCrypt.getInePointsHarvest(this);
		TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
		ineTextView.setText("" + inePoints);
		
		//６０００稲以上持っていて、金の高床式倉庫が村にない場合
		if(maxIne == 6000 && inePoints >= 6000){
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.MyDialogTheme);
			AlertDialog.Builder aldcon1 = new AlertDialog.Builder(contextThemeWrapper)
					.setTitle("金の高床式倉庫がありません")
					.setMessage("村に金の高床式倉庫がないと、6000稲以上貯めておくことができません。"
							+ "まずは金の高床式倉庫を建ててみましょう。")
					.setPositiveButton("OK", null);
			AlertDialog contact1 = aldcon1.show();
			contact1.setCanceledOnTouchOutside(false);
		}
		
		// Sex "0" (also the default) selects the woman image for both the spouse view and the
		// satisfaction button; any other value selects the man image.
		if(settings.getString("sex", "0").equals("0")){
			ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
			spouseImageView.setImageResource(R.drawable.woman50);
			
			ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
			satisfactionImageButton.setImageResource(R.drawable.woman50);
				
		}else{
			ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
			spouseImageView.setImageResource(R.drawable.man50);
			
			ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
			satisfactionImageButton.setImageResource(R.drawable.man50);
		}
		
		//伴侶の語り
		String message = settings.getString("nickname", "") + "さん\n";
		// tora is 0 to 3, and only 0 picks a rare message, so a rare line appears with probability
		// 1 in 4.
		int tora = (int)(Math.random()*4);
		if(tora == 0){
			message += myojiYayoiData.getMessageRare();
		}else{
			message += myojiYayoiData.getMessageNormal();
		}
		TextView spouseMessageTextView = (TextView)findViewById(R.id.spouseMessageTextView);
		spouseMessageTextView.setText(message);

		//商人
		if(settings.getBoolean("seller", false)){
			//ボタンを表示する
			ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
			// The seller button is hidden by the layout and shown only when the stored seller flag
			// is true; its listener is attached later either way.
			sellerImageButton.setVisibility(View.VISIBLE);
		}
		
		Button harvestButton = (Button)findViewById(R.id.harvestButton);
		harvestButton.setOnClickListener(harvestListener);
	
		int population = myojiYayoiUserData.getPopulation();
		int status = settings.getInt("officeRank", 0);
		if(status != 0){
			status = settings.getInt("officeRank", 0);
		}
		// The neighbouring-village button and its listener appear only once the village population
		// reaches 500.
		if(population >= 500){
			Button aroundVillageButton = (Button)findViewById(R.id.aroundVillageButton);
			aroundVillageButton.setVisibility(View.VISIBLE);
			aroundVillageButton.setOnClickListener(aroundVillageListener);
		}
		
		timerTask = new MyTimerTask();
		
		// A daemon Timer, so its thread does not keep the process alive. The first run is after 1
		// s and then every 100 ms; each run only posts update() to the main thread.
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, 1000, 100);
		
		//一定間隔で、自動保存
		timerAutoSave = new Timer();
		// Every 60 s this re-reads the active items, rebuilds the effect totals and commits all
		// staged preference changes. The timer thread posts this work to the main thread.
		timerAutoSave.schedule(new TimerTask() {
            
            @Override
            public void run() {
                
        		mHandler.post(new Runnable(){ public void run(){
        		try{
        			// The totals are reset before re-summing, so expired or removed items stop
        			// shortening the interval, stop preventing damage and stop changing face odds
        			// within a minute.
        			increaseItems = myojiYayoiUserData.getIncreaseItems();
        			itemEffect = 0.0;
        			premiumEffect = 0.0;
        			hasManure = false;
        			// With no active items, the count label drops to 0 and the icon keeps whatever
        			// image it already had.
        			if(increaseItems == null){
        				//アイテムの無い状態にリフレッシュ
        				TextView itemCountTextView = (TextView)findViewById(R.id.itemCountTextView);
        				itemCountTextView.setText("0");
        			}else{
    					//アイテムによる効果を計算
   						for(int i=0; i<increaseItems.size(); i++){
							Map item = (Map)increaseItems.get(i);
							//稲穂効果アップ（2と02）
							if(item.get("item_effect").toString().equals("2") || item.get("item_effect").toString().equals("02")){
								itemEffect += Double.parseDouble(item.get("item_effect_percent").toString());
							//肥料フラグ
							}else if(item.get("item_effect").toString().equals("1") || item.get("item_effect").toString().equals("01")){
								hasManure = true;
							//プレミアムのアイテム
							}else if(item.get("item_effect").toString().equals("27")){
								premiumEffect += Double.parseDouble(item.get("item_effect_percent").toString());
							}
						}
        				int size = increaseItems.size();
        				try{
		    				if(size != 0){
		    					//Assetsからアイコンをセット
		    					InputStream is = null;
		    					is = getResources().getAssets().open("item/1/" + ((Map)increaseItems.get(0)).get("item_image").toString());
		    					
		    		
		    					Bitmap bmp = BitmapFactory.decodeStream(is);
		    					SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(bmp);
		    					is.close();
		    					ImageView increaseItemImageView = (ImageView)findViewById(R.id.itemImageView);
		    					increaseItemImageView.setImageBitmap(sbmp.get());
		    					
		    					increaseItemImageView.setOnClickListener(itemListener);
		    					
		    				}else{
		    					//アイテムがない場合はアイテム1の画像を表示
		    					InputStream is = null;
		    					is = getResources().getAssets().open("item/1/" + myojiYayoiData.getItem(1).get("item_image").toString());
		    					
		    		
		    					Bitmap bmp = BitmapFactory.decodeStream(is);
		    					SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(bmp);
		    					is.close();
		    					ImageView increaseItemImageView = (ImageView)findViewById(R.id.itemImageView);
		    					increaseItemImageView.setImageBitmap(sbmp.get());
		    					
		    					increaseItemImageView.setOnClickListener(itemListener);
		    					
		    				}
						} catch (Exception e) {

						}
        				TextView itemCountTextView = (TextView)findViewById(R.id.itemCountTextView);
        				itemCountTextView.setText(Integer.toString(increaseItems.size()));
        			}
        		}catch(Exception e){
        			e.printStackTrace();
        			// Returning here skips the commit whenever the refresh above throws, leaving
        			// staged changes for the next run or for onPause.
        			return;
        		}
                try{
                	// Commits everything staged in the editor since the last commit, including
                	// ineFace, lastCommingUpTime and the slot flags.
                	editor.commit();
                }catch(Exception e){
                	e.printStackTrace();
                }
        		}});
            }
        }, 60000, 60000);
		
	
		Button villageButton = (Button)findViewById(R.id.villageButton);
		villageButton.setOnClickListener(villageListener);
		
		ImageButton sellerImageButton = (ImageButton)findViewById(R.id.sellerImageButton);
		sellerImageButton.setOnClickListener(sellerListener);
		
		ImageButton satisfactionImageButton = (ImageButton)findViewById(R.id.satisfactionImageButton);
		satisfactionImageButton.setOnClickListener(satisfactionListener);
		
		ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		menuMainImageButton.setOnClickListener(menuMainListener);
		
		ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		
		ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		
		ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		
		ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		
		ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);
		
		ImageView spouseImageView = (ImageView)findViewById(R.id.spouseImageView);
		spouseImageView.setOnClickListener(backTitleListener);
		
		//ほかのアプリ
		Button otherButton = (Button)findViewById(R.id.otherButton);
		// Opens a dialog of buttons for other apps. isEvent is set while the dialog is open and
		// cleared only by its close button.
		otherButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View view){

				isEvent = true;
				
				final Dialog dialog = new Dialog(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.other_app_dialog);
				dialog.setTitle("おすすめゲーム");
				// getApplicationInfo throws NameNotFoundException when the package is not
				// installed. If installed, its launch intent starts in a new task; otherwise the
				// catch opens the fallback web page or store listing.
				dialog.findViewById(R.id.sengokuButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
						//Analytics機能
						FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiSengoku", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku");
				    		// NEW_TASK together with MULTIPLE_TASK starts the other app in its own
				    		// task instead of stacking it on this game's back stack.
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//紹介ページへ
				    		Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku1/");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
							
					}
				});
				
				dialog.findViewById(R.id.bakumatsuButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
						//Analytics機能
						FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiBakumatsu");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiBakumatsu", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiBakumatsu");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiBakumatsu");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
							
					}
				});
				
				dialog.findViewById(R.id.worldButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
						//Analytics機能
						FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiWorld", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiWorld");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiWorld");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
							
					}
				});
				
				dialog.findViewById(R.id.samuraiDiagnosticButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
						//Analytics機能
						FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(HarvestActivity.this);
						Bundle params = new Bundle();
						params.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
						params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
						params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "HarvestOtherApp");
						firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiSamuraiDiagnostic", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSamuraiDiagnostic");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSamuraiDiagnostic");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
							
					}
				});
				
				// This button and the ones after it launch or fall back in the same way but log no
				// analytics event.
				dialog.findViewById(R.id.heianButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiHeian", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiHeian");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiHeian");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
						
					}
				});
				
				dialog.findViewById(R.id.sengoku3Button).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiSengoku3", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku3");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSengoku3");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
						
					}
				});
				
				dialog.findViewById(R.id.sengoku2Button).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiSengoku2", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku2");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//紹介ページへ
				    		Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku2/");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
						
					}
				});
				
				dialog.findViewById(R.id.falconryButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiFalconry", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiFalconry");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiFalconry");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
						
					}
				});
				
				dialog.findViewById(R.id.gempeiButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.myoji_yurai.myojiGempei", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiGempei");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiGempei");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
						
					}
				});
				
				dialog.findViewById(R.id.walkerButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						
				    	PackageManager pm = getPackageManager();
				    	try{
				    		pm.getApplicationInfo("net.elvonex.myojiYayoi", 0);
				    		Intent intent = pm.getLaunchIntentForPackage("net.elvonex.myojiYayoi");
				    		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				    		startActivity(intent);
				    	}catch(NameNotFoundException e){
				    		//インストールされていない場合、
				    		//マーケットへ
				    		Uri uri = Uri.parse("market://details?id=net.elvonex.myojiYayoi");
				    		Intent i = new Intent(Intent.ACTION_VIEW, uri);
				    		startActivity(i);
				    	}
						
					}
				});
				
				// Only this button clears isEvent. The dialog sets no dismiss listener, so other
				// ways of dismissing it leave isEvent set.
				dialog.findViewById(R.id.closeButton).setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						// dismiss runs before isEvent is cleared, so the flag stays set until the
						// dialog has closed.
						dialog.dismiss();
						isEvent = false;
					}
				});
				dialog.show();
			}
		});
	}
	
	
	
	OnClickListener villageListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			// finish() destroys this screen, so onDestroy cancels both timers and no update runs
			// in the background.
			Intent intent = new Intent(HarvestActivity.this, VillageActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	//水田2へ
	OnClickListener harvestListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			
			// A non-empty list from user data means the second paddy is owned. The player then
			// moves straight to that screen; otherwise a purchase dialog opens.
			List<Map> secondHarvest = myojiYayoiUserData.getSecondHarvest();
			//水田２を持っていれば、水田２へ行ける
			if(secondHarvest != null && secondHarvest.size() > 0){
				Intent intent = new Intent(HarvestActivity.this, Harvest2Activity.class);
				startActivity(intent);
				finish();
			//水田２を持っていない場合、確認ダイアログを出す
			}else{
				AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme))
						.setTitle("水田2")
						.setMessage("水田2を手に入れると、行くことができるようになります。今すぐ入手しますか?(5,000稲)")
						.setNegativeButton("また今度", null);
				// The purchase path reloads the balance, checks it, records the item, deducts its
				// price, saves, and then shows a confirmation and plays a coin sound.
				alertView.setPositiveButton("今すぐ入手", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//稲ポイント足りてる？
						inePoints = IneCrypt.getInePoints(HarvestActivity.this);
						// Below 5000 points, a notice is shown. Its OK button shows the purchase
						// dialog again from the same builder, so the player can retry or go to
						// charging.
						if(inePoints < 5000){
							ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme);
							AlertDialog.Builder aldcon1 = new AlertDialog.Builder(contextThemeWrapper)
									.setCancelable(false)
									.setTitle("")
									.setMessage("稲が足りません")
									.setNegativeButton("OK", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int which) {
							        	   alertView.show();
							           }
							        });
								AlertDialog alert1 = aldcon1.show();
								alert1.setCanceledOnTouchOutside(false);
								
							return;
						}
						// Item 188 is the item recorded for the second paddy; the item dialog
						// later colours its expiry in red.
						Map itemMap = myojiYayoiData.getItem(188);
						myojiYayoiUserData.insertUsedItem(itemMap);
						
						// The deduction uses item_price from the item data, not the 5000 in the
						// message. For example, a 7200 balance and a price of 5000 leave 2200.
						inePoints -= Integer.parseInt(itemMap.get("item_price").toString());
						IneCrypt.setInePoints(HarvestActivity.this, inePoints);
						TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
						ineTextView.setText("" + inePoints);
						// The negative price is recorded with code "02" and in the rice-use
						// history with kind "1", with the new balance stored alongside.
						pointRecordsInsert(inePoints, -Integer.parseInt(itemMap.get("item_price").toString()), "02");
						myojiYayoiUserData.insertIneUseHistory("1", itemMap.get("item_name").toString(),
								itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -Integer.parseInt(itemMap.get("item_price").toString()), inePoints);
						
						//完了ダイアログ
						AlertDialog.Builder alertView2 = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme)).setTitle("水田2").setMessage("水田2を手に入れました!").setNegativeButton("OK", null);
						AlertDialog alert2 = alertView2.show();
						alert2.setCanceledOnTouchOutside(false);

						// The coin sound plays only when a player exists and the music setting is
						// "1", which is also the default.
						if(shortSound2 != null && settings.getString("music", "1").equals("1")){
							try{
								shortSound2.start();
								shortSound2.setOnCompletionListener(new OnCompletionListener() {
									
									@Override
									public void onCompletion(MediaPlayer mp) {
									}
								});
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				})
				.setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Leaves for the charge screen and finishes this one; isEvent is cleared
						// after the transition is queued.
						Intent intent = new Intent(HarvestActivity.this, ChargeActivity.class);
						startActivity(intent);
						finish();
						isEvent = false;
					}
				});
				AlertDialog alert = alertView.show();
				alert.setCanceledOnTouchOutside(false);
			}
		}
	};
	
	//隣の村へ
	OnClickListener aroundVillageListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			// finish() ends this screen, so onDestroy stops the timers before the neighbouring
			// village opens.
			Intent intent = new Intent(HarvestActivity.this, AroundVillageActivity.class);
			startActivity(intent);
			finish();
			
			isEvent = true;
			getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
		}
	};
	
	//商人
	OnClickListener sellerListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			AlertDialog.Builder sellerDialog = null;
			CharSequence[] input = {"普通の商人から購入", "大陸の商人から購入"};
			sellerDialog = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			sellerDialog.setTitle("商人").setItems(input, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int which)
		        {
		        	// Cancels the update timer before the transition, so no update() is posted
		        	// while the screen is finishing.
		        	if(mTimer != null){
		        		mTimer.cancel();
		        	}
		          // Choice 0 opens the ordinary seller and choice 1 the special seller; both
		          // finish this screen.
		          if (which == 0)
		          {
		        	Intent intent = new Intent(HarvestActivity.this, ItemHarvestActivity.class);
		        	startActivity(intent);
		        	finish();
		          }else if(which == 1){
		        	Intent intent = new Intent(HarvestActivity.this, SpecialSellerActivity.class);
		        	startActivity(intent);
		        	finish();
		          }
		        }
		      }).setCancelable(true);
			AlertDialog sellerDialog2 = sellerDialog.create();
			sellerDialog2.show();
		}
	};
	
	//伴侶満足度
	OnClickListener satisfactionListener = new OnClickListener(){
		@Override
		public void onClick(View v){
			Dialog dialog = new Dialog(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.satisfaction_dialog);
			dialog.setTitle("村人の満足度");
			
			// Satisfaction sums three sources: both sets of buildings and items.
			int satisfaction = myojiYayoiUserData.getSatisfactionBuildings() 
									+ myojiYayoiUserData.getSatisfactionBuildings2() 
									+ myojiYayoiUserData.getSatisfactionItem();

			//100ごとに人数、余りをゲージで表示（満足度1につき2dp）
			float density = getResources().getDisplayMetrics().density;
			
			// At 100 or more, the spouse icon appears with a count of full hundreds. Below 100,
			// the whole icon row is hidden.
			if(satisfaction >= 100){
				
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				if(prefs.getString("sex", "0").equals("0")){
					ImageView satisfactionImageView = (ImageView)dialog.findViewById(R.id.satisfactionImageView);
					satisfactionImageView.setImageResource(R.drawable.woman50);
				}else{
					ImageView satisfactionImageView = (ImageView)dialog.findViewById(R.id.satisfactionImageView);
					satisfactionImageView.setImageResource(R.drawable.man50);
				}
				
				TextView countTextView = (TextView)dialog.findViewById(R.id.countTextView);
				countTextView.setText("x" + satisfaction / 100);
			}else{
				LinearLayout linearLayout = (LinearLayout)dialog.findViewById(R.id.linearLayout);
				linearLayout.setVisibility(LinearLayout.INVISIBLE);
			}
			
			View gaugeView = dialog.findViewById(R.id.gaugeView);
			// The gauge shows the remainder beyond full hundreds at 2 dp per point. For example,
			// 250 gives "x2" and a 50 * 2 = 100 dp bar, which is 200 px at density 2.
			int gageSize = (int) (satisfaction % 100 * 2 * density);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gageSize , (int) (20 * density));
			gaugeView.setLayoutParams(params);
			
			dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					dialog.dismiss();
				}
			});
			dialog.show();
			
			// At exactly zero, a second dialog opens on top of the satisfaction dialog to prompt
			// giving a present.
			if(satisfaction == 0){
				ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme);
				AlertDialog.Builder aldcon1 = new AlertDialog.Builder(contextThemeWrapper)
						.setTitle("満足度")
						.setMessage("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう")
						.setPositiveButton("OK", null);
					AlertDialog alert1 = aldcon1.show();
					alert1.setCanceledOnTouchOutside(false);
			}
		}
	};
	
	//===========================================================================
	//メニュー
	OnClickListener menuMainListener = new OnClickListener(){
		@Override
		public void onClick(View view){
			AlertDialog.Builder sellerDialog = null;
			CharSequence[] input = {"所有アイテム", "商人から購入", "大陸の商人から購入", "交換", "村の財政記録"};
			sellerDialog = new AlertDialog.Builder(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			sellerDialog.setTitle("アイテム").setItems(input, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which)
			        {
			        	// Stops the update timer before any choice leaves this screen. The timer
			        	// stays cancelled even if the choice matches no branch.
			        	if(mTimer != null){
			        		mTimer.cancel();
			        	}
			          if (which == 0)
			          {
			        	Intent intent = new Intent(HarvestActivity.this, ItemOwnActivity.class);
			        	// The "harvest" extra tells the target screen where to return.
			        	intent.putExtra("goTo", "harvest");
			        	startActivity(intent);
			        	finish();
			          }else if(which == 1){
			        	Intent intent = new Intent(HarvestActivity.this, ItemHarvestActivity.class);
			        	startActivity(intent);
			        	finish();
			          }else if(which == 2){
				        	Intent intent = new Intent(HarvestActivity.this, SpecialSellerActivity.class);
				        	startActivity(intent);
				        	finish();
			          }else if(which == 3){
			        	Intent intent = new Intent(HarvestActivity.this, ItemChangeActivity.class);
			        	intent.putExtra("goTo", "harvest");
			        	startActivity(intent);
			        	finish();
			          }else if(which == 4){
			        	Intent intent = new Intent(HarvestActivity.this, IneHistoryActivity.class);
			        	startActivity(intent);
			        	finish();
			          }
			        }
			      }).setCancelable(true);
			AlertDialog sellerDialog2 = sellerDialog.create();
			sellerDialog2.show();
			
		}
	};
	
	//アイテムリスト
	OnClickListener itemListener = new OnClickListener(){
		@Override
		public void onClick(View view){
			
			isEvent = true;
			
			// Uses the dialog-specific item query, so the rows may differ from increaseItems,
			// which drives the effects and the count label.
			final List list = myojiYayoiUserData.getIncreaseItemsForDialog();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			final Dialog dialog = new Dialog(new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.harvest_item_dialog);
			dialog.setTitle("使用中アイテム");
			
			TextView timeTextView = (TextView)dialog.findViewById(R.id.timeTextView);
			timeTextView.setText("(" + sdf.format(new Date()) + "現在)");
			ListView listView = (ListView)dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter(){
				@Override
				public int getCount() {
					return list.size();
				}
				@Override
				public Object getItem(int position) {
					return list.get(position);
				}
				@Override
				public long getItemId(int position) {
					return (long)position;
				}
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// A new row is inflated for every position; convertView is not reused.
					View view = layoutInflater.inflate(R.layout.harvest_item_list, null);
	
					ImageView itemImageView = (ImageView)view.findViewById(R.id.imageView);
					FontFitTextView nameTextView = (FontFitTextView)view.findViewById(R.id.nameTextView);
					FontFitTextView descriptionTextView = (FontFitTextView)view.findViewById(R.id.descriptionTextView);
					
					Map item = (Map)list.get(position);
					
					try{
						String path = "";
						// item_kind 1 to 4 selects the asset folder. Any other kind leaves the
						// path empty, and a failed open leaves the row without an image.
						if(item.get("item_kind").toString().equals("1")){
							path = "item/1/";
						}else if(item.get("item_kind").toString().equals("2")){
							path = "item/2/";
						}else if(item.get("item_kind").toString().equals("3")){
							path = "item/3/";
						}else if(item.get("item_kind").toString().equals("4")){
							path = "item/4/";
						}
						
						InputStream is = getResources().getAssets().open(path + item.get("item_image").toString());
						Bitmap bmp = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> sbmp = new SoftReference<Bitmap>(bmp);
						is.close();
	
						itemImageView.setImageBitmap(sbmp.get());
					} catch (Exception e) {
	
					}
					// Expiry is item_from in milliseconds plus item_effect_time in seconds times
					// 1000. For example, from 1,000,000 with 3600 gives 4,600,000. Both values are
					// parsed as doubles, so stored decimals are accepted.
					long timestamp = (long)Double.parseDouble(item.get("item_from").toString()) + ((long)Double.parseDouble(item.get("item_effect_time").toString()) * 1000);
					Date date = new Date(timestamp);
					nameTextView.setText(item.get("item_name").toString() + " (" + sdf.format(date) + "まで有効)");
					// Whole days left, truncated toward zero: 4.9 days gives 4. An expired item
					// gives 0 or a negative number.
					int day = (int)((timestamp - new Date().getTime()) / 24 / 60 / 60 / 1000);
					//水田2の期限が5日未満なら赤字
					if(Integer.parseInt(item.get("item_id").toString()) == 188 && day < 5){
						nameTextView.setTextColor(Color.RED);
					}
					descriptionTextView.setText(item.get("item_text").toString());
					
					return view;
				}
			});

			dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v){
					dialog.dismiss();
					isEvent = false;
				}
			});
			dialog.show();
		}
	};
	
	//タイトルへ戻る
	OnClickListener backTitleListener = new OnClickListener(){
		@Override
		public void onClick(View view){
			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(HarvestActivity.this, R.style.MyDialogTheme);
			AlertDialog.Builder aldcon1 = new AlertDialog.Builder(contextThemeWrapper)
					.setTitle("タイトル画面")
					.setMessage("タイトル画面に戻ります。よろしいですか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
		 				@Override
		 				public void onClick(DialogInterface dialog, int which) {
		 					// Confirming opens the title screen and finishes this one, so the
		 					// timers stop in onDestroy.
		 					Intent intent = new Intent(HarvestActivity.this, TopActivity.class);
		 					startActivity(intent);
		 		        	finish();
		 				}
					});
				AlertDialog alert1 = aldcon1.show();
				alert1.setCanceledOnTouchOutside(false);
		}
	};
	
	
	
	
	@Override
	public void onDestroy(){
		// Both timer references are cleared after cancelling. The autosave timer is null-checked,
		// but timerTask and mTimer are assumed set by onCreate.
		timerTask.cancel();
		mTimer.cancel();
		timerTask = null;
		mTimer = null;
		
		if(timerAutoSave != null){
			timerAutoSave.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
	public void onPause(){
		// Saves each slot's crop flag, treating a missing flag as no crop. Together with the spawn
		// time and face string, this lets onCreate and update() rebuild the field.
		for(int i=0; i<NUMBER_OF_INE; i++){
			if(ine.get(i).get("ine") != null){
				editor.putBoolean("ine" + i, (Boolean)ine.get(i).get("ine"));
			}else{
				editor.putBoolean("ine" + i, false);
			}
		}
		editor.putLong("lastCommingUpTime", lastCommingUpTime);
		editor.putString("ineFace", ineFace);
		// commit writes synchronously, so the state is on disk before the activity is paused.
		editor.commit();
		super.onPause();
	}
	
	
	
	
	
	/**
	 * Called on the main thread every 100 ms. The first loop shows crops restored from
	 * preferences. The second part runs only after the spawn interval has passed: it spawns at
	 * most one crop, applies damage and stages the face string.
	 */
	void update(){
		long now = System.currentTimeMillis();
		
		//保存されていた稲を表示する
		for(int i=0; i<NUMBER_OF_INE; i++){
			// A waiting slot with its crop flag set arises from a restored slot, because
			// harvesting clears the flag before the slot returns to waiting.
			if(ine.get(i).get("status").toString().equals("waiting")){
				if(ine.get(i).get("ine") != null && (Boolean)ine.get(i).get("ine") == true){
					// The restored crop's age is measured from the saved spawn time, which feeds
					// the six-hour damage check.
					ine.get(i).put("commingUpTime", lastCommingUpTime);
					//飛び立ち
					ImageView ineImageView = (ImageView)ine.get(i).get("ineImageView");
					ineImageView.setVisibility(View.VISIBLE);
					final int index = i;
					// The view rises by its own height over 1000 ms. The end listener then sets
					// status to appear, which makes the crop harvestable.
					ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ineImageView, "translationY", -ineImageView.getHeight());
					objectAnimator.setDuration(1000);
					objectAnimator.addListener(new AnimatorListenerAdapter(){
						@Override
						public void onAnimationEnd(Animator animation) {
							ine.get(index).put("status", "appear");
						}
					});
					objectAnimator.start();
					
					
					ine.get(i).put("status", "appear");
					// A saved 'd' is restored as a damaged crop. Any other saved character is
					// ignored and the face is rolled again.
					if(ineFace.charAt(i) == 'd'){
						ineImageView.setImageBitmap(ine3Bitmap);
						ine.get(i).put("face", "damage");
					}else{
						// With spouseKind "1" and premiumEffect 0, rolls 0–87 give ine0 (88%) and
						// 88–97 give ine1 (10%). The last 2% splits two-thirds ine2 and one-third
						// ine4. A premiumEffect of 100 moves the thresholds to 76 and 96.
						int tora = (int)(Math.random() * 100);
						if(settings.getString("spouseKind", "").toString().equals("1")){
							if(tora < 88 - 12 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine0Bitmap);
								ine.get(i).put("face", "ine0");
							}else if(tora < 98 - 2 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine1Bitmap);
								ine.get(i).put("face", "ine1");
							}else if(Math.random() * 3 < 2){
								ineImageView.setImageBitmap(ine2Bitmap);
								ine.get(i).put("face", "ine2");
							}else{
								ineImageView.setImageBitmap(ine4Bitmap);
								ine.get(i).put("face", "ine4");
							}
						}else{
							// With other spouse kinds and premiumEffect 0, the odds are 94% ine0,
							// 5% ine1 and 1% split between ine2 and ine4. A premiumEffect of 100
							// moves the thresholds to 88 and 98.
							if(tora < 94 - 6 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine0Bitmap);
								ine.get(i).put("face", "ine0");
							}else if(tora < 99 - 1 * premiumEffect / 100){
								ineImageView.setImageBitmap(ine1Bitmap);
								ine.get(i).put("face", "ine1");
							}else if(Math.random() * 3 < 2){
								ineImageView.setImageBitmap(ine2Bitmap);
								ine.get(i).put("face", "ine2");
							}else{
								ineImageView.setImageBitmap(ine4Bitmap);
								ine.get(i).put("face", "ine4");
							}
						}
					}
					// Status stays moving until the rise animation ends and sets it to appear.
					// TouchListener hits only appear slots, so a rising crop cannot be harvested.
					ine.get(i).put("status", "moving");
				}
			}
		}
		
		//間隔が過ぎたら新しい稲を出す
		if(now > lastCommingUpTime + (long)(ineSpeed * 100 / (itemEffect + 100))){
			for(int i=0; i<NUMBER_OF_INE; i++){
				if(ine.get(i).get("status").toString().equals("waiting")){
					//まだ稲が出ていない場合
					if(ine.get(i).get("ine") == null || ((Boolean)ine.get(i).get("ine")) == false){
						int x = Integer.parseInt(ine.get(i).get("x").toString());
						int y = Integer.parseInt(ine.get(i).get("y").toString());
						//散らす対象は一箇所のみ
						if((int)(Math.random() * 30) < 1){
							if(ine.get(i).get("commingUpTime") == null || (Long.parseLong(ine.get(i).get("commingUpTime").toString())) == 0){
								// The first crop grown in a slot is stamped 15000 ms after
								// lastCommingUpTime at 0% effect (1500000/100); later crops are
								// stamped with the current time.
								ine.get(i).put("commingUpTime", lastCommingUpTime + (long)(1500000 / (itemEffect + 100)));
							}else{
								ine.get(i).put("commingUpTime", now);
							}
							
							//遅延があったとしたら
							if(now < lastCommingUpTime + (1700000) / (itemEffect + 100)){
								lastCommingUpTime = now;
							}else{
								lastCommingUpTime = lastCommingUpTime + (long)(1500000 / (itemEffect + 100));
							}
							// Only staged here; the autosave timer or onPause commits it.
							editor.putLong("lastCommingUpTime", lastCommingUpTime);
							ImageView ineImageView = (ImageView)ine.get(i).get("ineImageView");
							ineImageView.setVisibility(View.VISIBLE);
							//飛び立ち
							final int index = i;
							ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(ineImageView, "translationY", -ineImageView.getHeight());
							objectAnimator.setDuration(1000);
							objectAnimator.addListener(new AnimatorListenerAdapter(){
								@Override
								public void onAnimationEnd(Animator animation) {
									ine.get(index).put("status", "appear");
								}
							});
							objectAnimator.start();
							

							ine.get(i).put("status", "appear");
							
							int tora = (int)(Math.random() * 100);
							if(settings.getString("spouseKind", "").toString().equals("1")){
								if(tora < 88 - 12 * premiumEffect / 100){
									ineImageView.setImageBitmap(ine0Bitmap);
									ine.get(i).put("face", "ine0");
								}else if(tora < 98 - 2 * premiumEffect / 100){
									ineImageView.setImageBitmap(ine1Bitmap);
									ine.get(i).put("face", "ine1");
								}else if(Math.random() * 3 < 2){
									ineImageView.setImageBitmap(ine2Bitmap);
									ine.get(i).put("face", "ine2");
								}else{
									ineImageView.setImageBitmap(ine4Bitmap);
									ine.get(i).put("face", "ine4");
								}
							}else{
								if(tora < 94 - 6 * premiumEffect / 100){
									ineImageView.setImageBitmap(ine0Bitmap);
									ine.get(i).put("face", "ine0");
								}else if(tora < 99 - 1 * premiumEffect / 100){
									ineImageView.setImageBitmap(ine1Bitmap);
									ine.get(i).put("face", "ine1");
								}else if(Math.random() * 3 < 2){
									ineImageView.setImageBitmap(ine2Bitmap);
									ine.get(i).put("face", "ine2");
								}else{
									ineImageView.setImageBitmap(ine4Bitmap);
									ine.get(i).put("face", "ine4");
								}
							}
							ine.get(i).put("status", "moving");
							// The crop flag marks the slot as occupied for spawning, damage and
							// saving until a harvest clears it.
							ine.get(i).put("ine", true);
							
							break;
						}
					}
				}
				// Without manure, a crop older than 6 hours (21,600,000 ms after commingUpTime)
				// turns damaged. This check runs only for slots scanned while the interval has
				// passed.
				if(hasManure == false){
					//肥料を持っていない場合
					//稲を6時間以上刈り取らなければダメージが来る
					if(ine.get(i).get("ine") != null && (Boolean)ine.get(i).get("ine") == true
							&& now > Long.parseLong(ine.get(i).get("commingUpTime").toString()) + 1000 * 60 * 60 * 6){
						ImageView ineImageView = (ImageView)ine.get(i).get("ineImageView");
						ineImageView.setImageBitmap(ine3Bitmap);
						ine.get(i).put("face", "damage");
					}
				}
			}
			
			// Rebuilds the face string from the slot maps. For example, faces ine1, damage, ine0,
			// and so on encode as "1d0..."; faces with no code, such as none set, are stored as
			// '0'.
			ineFace = "";
			for(int i2=0; i2<NUMBER_OF_INE; i2++){
				if(ine.get(i2).get("face").toString().equals("ine0")){
					ineFace += "0";
				}else if(ine.get(i2).get("face").toString().equals("ine1")){
					ineFace += "1";
				}else if(ine.get(i2).get("face").toString().equals("ine2")){
					ineFace += "2";
				}else if(ine.get(i2).get("face").toString().equals("ine4")){
					ineFace += "4";
				}else if(ine.get(i2).get("face").toString().equals("damage")){
					ineFace += "d";
				}else{
					ineFace += "0";
				}
			}
			editor.putString("ineFace", ineFace);
		}
	}
	
	
	/**
	 * Harvests crops under the finger on touch-down and while dragging, so one swipe can collect
	 * several crops.
	 */
	class TouchListener implements OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
			
			final int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();

				for(int i=0; i<NUMBER_OF_INE; i++){
					Map groundInfo = ine.get(i);
					// Only appear slots respond; moving (still rising) and damaging (flying to the
					// bale) slots are ignored.
					if(groundInfo.get("status").toString().equals("appear")){
						// The hit box lies above the slot origin, between y minus the bitmap
						// height and y, because the rise animation moved the view up by its
						// height. The bounds are strict, so a touch exactly on an edge misses.
						if(Integer.parseInt(groundInfo.get("x").toString()) < eventX 
								&& eventX< Integer.parseInt(groundInfo.get("x").toString()) + ine0Bitmap.getWidth()
								&& Integer.parseInt(groundInfo.get("y").toString()) > eventY 
								&& eventY > Integer.parseInt(groundInfo.get("y").toString()) - ine0Bitmap.getHeight()){
	
							try{
								AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
								int mode = am.getRingerMode();
								if(shortSound != null && settings.getString("music", "1").equals("1")){
									shortSound.start();
									shortSound.setOnCompletionListener(new OnCompletionListener() {
										
										@Override
										public void onCompletion(MediaPlayer mp) {
											
										}
									});
								}
							}catch(Exception e){
								e.printStackTrace();
							}
							
							// Harvesting restarts the spawn clock, so the next crop waits a full
							// interval from now.
							lastCommingUpTime = System.currentTimeMillis();
							//刈り取った稲を俵へ移動させる
							ImageView tawaraImageView = (ImageView)findViewById(R.id.tawaraImageView);
							//俵の横方向の中心
							int tawaraX = tawaraImageView.getLeft() + (tawaraImageView.getWidth() / 2);
						
							//縦の座標
							int[] tawaraLocation = new int[2];
							tawaraImageView.getLocationOnScreen(tawaraLocation);
							
							ImageView ineImageView = (ImageView)groundInfo.get("ineImageView");
							// The translations are relative to the view's layout position, so
							// these deltas move the crop from the slot to the bale over 500 ms.
							ObjectAnimator animatorX = ObjectAnimator.ofFloat(ineImageView, "translationX", tawaraX - ineImageView.getX());
							ObjectAnimator animatorY = ObjectAnimator.ofFloat(ineImageView, "translationY", tawaraLocation[1] - Integer.parseInt(groundInfo.get("y").toString()));
							AnimatorSet animatorSet = new AnimatorSet();
							animatorSet.playTogether(animatorX, animatorY);
							animatorSet.setDuration(500);
							final int index = i;
							animatorSet.addListener(new AnimatorListenerAdapter(){
								@Override
								public void onAnimationEnd(Animator animation) {
									// When the flight ends, the slot becomes waiting again, its
									// view is hidden, and it is animated back to its margin
									// position, which returns its translation to zero while
									// invisible.
									ine.get(index).put("status", "waiting");
									ine.get(index).put("commingUpTime", System.currentTimeMillis());
									
									ImageView ineImageView = (ImageView)ine.get(index).get("ineImageView");
									ineImageView.setVisibility(View.INVISIBLE);
									
									ineImageView.animate().x(Integer.parseInt(ine.get(index).get("x").toString()))
											.y(Integer.parseInt(ine.get(index).get("y").toString()));
								
									//稲ポイント＝＞上限を超えたら貯まらなくなる
									if(inePoints < maxIne || myojiYayoiUserData.isOwnedBuilding(77) || myojiYayoiUserData.isOwnedBuilding2(77)){
										//ine0=>1, ine1=>10, ine2=>20, ine4=>100
										if(ine.get(index).get("face").toString().equals("ine1")){
											inePoints = inePoints + 10;
										}else if(ine.get(index).get("face").toString().equals("ine2")){
											inePoints = inePoints + 20;
										}else if(ine.get(index).get("face").toString().equals("ine4")){
											inePoints = inePoints + 100;
										}else if(ine.get(index).get("face").toString().equals("ine0")){
											inePoints = inePoints + 1;
										}
									}
									// The face resets to ine0 after crediting, so the next spawn
									// rolls a fresh face.
									ine.get(index).put("face", "ine0");
									
									// The balance is saved through IneCrypt at once, not through
									// the editor.
									IneCrypt.setInePointsHarvest(HarvestActivity.this, inePoints);
									
									TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
									ineTextView.setText("" + inePoints);
									
									// Encodes all slot faces into a local string and stages it in
									// the editor.
									String ineFace = "";
									for(int ii=0; ii<NUMBER_OF_INE; ii++){
										if(ine.get(ii).get("face").toString().equals("ine0")){
											ineFace += "0";
										}else if(ine.get(ii).get("face").toString().equals("ine1")){
											ineFace += "1";
										}else if(ine.get(ii).get("face").toString().equals("ine2")){
											ineFace += "2";
										}else if(ine.get(ii).get("face").toString().equals("ine4")){
											ineFace += "4";
										}else if(ine.get(ii).get("face").toString().equals("damage")){
											ineFace += "d";
										}else{
											ineFace += "0";
										}
									}
									editor.putString("ineFace", ineFace);
								}
							});
							animatorSet.start();
							
							// The final status is damaging. Further MOVE events over this slot
							// then miss it until the flight ends and sets it to waiting.
							ine.get(i).put("status", "appear");
							groundInfo.put("status", "damaging");
							groundInfo.put("commingUpTime", System.currentTimeMillis());
							//刈り取ったので稲なし
							groundInfo.put("ine", false);
						}
					}
				}
				break;
			default:
				break;
			}
			// Returning true consumes the event, which keeps MOVE events flowing for drag
			// harvesting.
			return true;
		}
	}
	
	/**
	 * Runs on the Timer's thread and only posts update() to the main-thread handler, since
	 * update() changes views and the ine list shared with the touch handlers.
	 */
	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(
				new Runnable() {
					public void run(){
						update();
					}
				}
			);
		}
	}

}
