/*
 * Runs a turn-based battle screen against a neighbouring village that arrives as a serialized map
 * extra. onCreate shows the equipped items, the enemy portrait and a power multiplier, and the
 * start button swaps that intro for two gauge bars. A daemon Timer ticks every 1.5 seconds and
 * posts battle() to a main-thread Handler. Each tick alternates player and enemy attacks,
 * shrinking one gauge by a random width scaled by the equipment effect and the user's population.
 * An empty enemy gauge records the village, adds 20,000 points and shows a share/OK panel; an
 * empty player gauge removes residents and leads back through two dialogs. The map, gauges, turn
 * counter, effect value and timer are shared fields, so start must run before any tick.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.myoji_yurai.util.string.IneCrypt;

/**
 * Has no public entry point other than the activity lifecycle and its click listeners; all battle
 * state lives in the fields below and is filled in onCreate and startListener before battle()
 * reads it.
 */
public class AroundVillage3BattleActivity extends TemplateActivity {
	
	/**
	 * Equipment effect from getFitEffect(), read once in onCreate; each point adds 0.15% of the
	 * damage to player hits and removes the same share from enemy hits.
	 */
	double itemEffect;
	int rareBonus;
	/**
	 * Turn counter: even values are the player's attack and odd values the enemy's, so with turn
	 * starting at 0 the player always strikes first.
	 */
	int turn;
	/**
	 * Red enemy gauge built by startListener; its current laid-out width is the enemy's remaining
	 * strength, starting at 200 dp.
	 */
	View enemyGaugeView;
	/**
	 * Blue gauge for the user's own village, built and read the same way as the enemy gauge.
	 */
	View villageGaugeView;
	TextView attackTextView;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Village under attack, taken from the launching intent; village_name and village_id are read
	 * from it, and village_id must parse as an int when a win is recorded.
	 */
	Map aroundVillageMap;
	
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	
	/**
	 * Pixels per dp; the views created for the battle multiply their dp sizes and margins by this
	 * factor.
	 */
	float scaledDensity;
	
	/**
	 * Created once in onCreate and reused for every hit and for the victory sound;
	 * MediaPlayer.create returns null when a sound cannot be prepared, hence the null checks
	 * before start().
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.around_village3_battle);
        // インテントの受取確認
        if (savedInstanceState == null
				|| savedInstanceState.isEmpty()) {
        	Bundle bundle = getIntent().getExtras();
        	if (bundle != null) {
	        	if (getIntent().getExtras().get("aroundVillageMap") == null) {
					// 続かないとき
					Intent intent = new Intent(this, AroundVillage3Activity.class);
					startActivity(intent);
					finish();
					return;
				}
	        	aroundVillageMap = (Map)getIntent().getExtras().getSerializable("aroundVillageMap");
        	}
        }
        // Second lookup covers a restore with saved state or a launch without extras; nothing
        // below can run without the map, so the screen hands back to AroundVillage3Activity.
        if (aroundVillageMap == null) {
        	aroundVillageMap = (Map)getIntent().getSerializableExtra("aroundVillageMap");
        	if (aroundVillageMap == null) {
        		startActivity(new Intent(this, AroundVillage3Activity.class));
        		finish();
        		return;
        	}
        }
        
        // Both database helpers are fetched and opened before any query; the user-data helper is
        // the one later read for items, population and residents and written on a win or loss.
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
        
        // Effect sounds are loaded before any turn can run so battle() only has to start them.
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
    	shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        titleTextView.setText(aroundVillageMap.get("village_name").toString() + "に攻め入りました");
        
        TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
        // The population shown is only a random display value from 1000 to 1999; it plays no part
        // in the battle calculations.
        enemyTextView.setText("敵の情報:住民数" + String.valueOf((int)(Math.random() * 1000) + 1000));
        
        List fitItems = myojiYayoiUserData.getFitItems();
        String fitItemLabel = "";
        
        // With nothing equipped the label says so; otherwise the label stays empty and the icons
        // alone show the equipment.
        if (fitItems.size() == 0) {
        	// 装備なし
        	fitItemLabel = "装備なし";
        } else {
        	int j = 0;
            // Only the first four equipped items get icons, matched by index to the four fixed
            // ImageViews, so the order returned by getFitItems() decides which slot each icon
            // fills.
            for (int i = 0; i < fitItems.size(); i++) {
            	if (i < 4) {
	            	Map amap = (Map)fitItems.get(i);
	            	
	            	try {
						// assetsの画像を読み込む
						String dir = "";
						// item_kind 1 to 4 selects the asset subfolder; any other kind leaves dir
						// empty so the image is looked up at the asset root.
						if (amap.get("item_kind").toString().equals("1")) {
							dir = "item/1/";
						} else if (amap.get("item_kind").toString().equals("2")) {
							dir = "item/2/";
						} else if (amap.get("item_kind").toString().equals("3")) {
							dir = "item/3/";
						} else if (amap.get("item_kind").toString().equals("4")) {
							dir = "item/4/";
						}
						AssetManager mngr = getResources().getAssets();
				        InputStream is;
						is = mngr.open(dir + amap.get("item_image").toString());
				        // 画像の読み込み
				        Bitmap bmp = BitmapFactory.decodeStream(is);
				        SoftReference softBmp = new SoftReference(bmp);
				        
				    	FrameLayout.LayoutParams lp = 
				                new FrameLayout.LayoutParams(
				                		(int)(30 * scaledDensity), (int)(30 * scaledDensity));
				        lp.gravity = Gravity.TOP | Gravity.LEFT;
				        lp.setMargins((int)((125 + (30 * j)) * scaledDensity), (int)(15 * scaledDensity), 0, 0);
				        
				        is.close();
				        
				        if (i == 0) {
				        	((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap((Bitmap)softBmp.get());
				        } else if (i == 1) {
				        	((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap((Bitmap)softBmp.get());
				        } else if (i == 2) {
				        	((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap((Bitmap)softBmp.get());
				        } else if (i == 3) {
				        	((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap((Bitmap)softBmp.get());
				        }
					} catch (Exception e) {
						// A missing asset or unreadable stream for one item is logged and skipped,
						// and the loop carries on with the next item.
						e.printStackTrace();
					}
					j++;
            	}
            }
        }
        TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
        // The village name comes from the myoji preference, which is empty if it was never set.
        villageTextView.setText(settings.getString("myoji", "") + "村の情報:" + fitItemLabel);
        
        TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
        
        turn = 0;
        try {
			// assetsの画像を読み込む
			ImageView village3ImageView = (ImageView)findViewById(R.id.enemyImageView);
			AssetManager mngr = getResources().getAssets();
	        // The portrait file name is built from village_id, e.g. village_id 3 opens
	        // commander3/aroundVillageEnemy3_3.png; a missing file is logged and leaves the
	        // portrait blank.
	        InputStream is = mngr.open("commander3/aroundVillageEnemy3_" + aroundVillageMap.get("village_id").toString() + ".png");
	        
	        // 画像の読み込み
	        Bitmap bmp = BitmapFactory.decodeStream(is);
	        SoftReference softBmp = new SoftReference(bmp);
	        village3ImageView.setImageBitmap((Bitmap)softBmp.get());
	        is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		itemEffect = myojiYayoiUserData.getFitEffect();
		// The shown multiplier is the effect doubled and rounded up, e.g. itemEffect 12.3 gives
		// 24.6, shown as x 25; battle() uses itemEffect itself, not this rounded value.
		powerRateTextView.setText("x " + Integer.toString((int)Math.ceil(itemEffect * (double)2)));
		
		rareBonus = 0;
		
		// From here on this factor converts dp to pixels for every view that startListener and
		// battle() create.
		scaledDensity = getResources().getDisplayMetrics().density;
		
		Button startButton = (Button)findViewById(R.id.startButton);
		// Nothing is fought until the start button is tapped; tapping the village info line
		// instead opens the list of equipped items.
		startButton.setOnClickListener(startListener);
		
		villageTextView.setOnClickListener(itemListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops further ticks and drops any battle() already posted to the handler, so no turn
        // runs against a destroyed activity.
        if (mTimer != null) {
        	mTimer.cancel();
        	mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);

    }
    

    // Activityが他の画面に隠れる際は、BGMの停止を要求する
    @Override
    protected void onPause() {
		super.onPause();
    	
		// 音楽
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

	// Activityがフォアグラウンドへ戻ってきたときに、BGMを再生する
    @Override
    protected void onResume() {
    	super.onResume();
    	
		// Starts this screen's battle music whenever it returns to the foreground, including the
		// first show.
		BgmManager.newIntance(this).playSound(R.raw.shippuu_jinrai);
    }

    /**
     * Back is swallowed so the battle cannot be left while the timer runs; the screen ends only
     * through the result buttons and dialogs.
     */
    @Override
	public void onBackPressed() {
	  // backボタン無効化
	}
    
    //タイマータスク
    MyTimerTask timerTask = null;
    //タイマー
    Timer mTimer = null;
    //ハンドラ
    Handler mHandler = new Handler();
    
	@Override
    public void onStart(){
    	super.onStart();
    }
    
    // 非表示になったとき
    @Override
    public void onStop() {
		super.onStop();
		
		// The stop is carried out only if the mode is still STOP_REQUESTED when the screen becomes
		// invisible; any change of mode after onPause leaves the music playing.
		if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
    }
    
    /**
     * Turns the intro into the battle layout and starts the timer; the start button is hidden
     * here, so it cannot be tapped again to start a second timer.
     */
    OnClickListener startListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
			TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
			FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
			Button startButton = (Button)findViewById(R.id.startButton);
			
			// タイトルなどを消す
			titleTextView.setVisibility(View.INVISIBLE);
			enemyTextView.setVisibility(View.INVISIBLE);
			villageFrameLayout.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.INVISIBLE);
			
			// 攻撃ゲージ生成
			enemyGaugeView = new View(AroundVillage3BattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
	    	FrameLayout.LayoutParams gaugeParams = 
	                new FrameLayout.LayoutParams(
	                		(int)(200 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(gaugeParams);			
			
			villageGaugeView = new View(AroundVillage3BattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
	    	FrameLayout.LayoutParams gaugeParams3 = 
	                new FrameLayout.LayoutParams(
	                		(int)(200 * scaledDensity), (int)(20 * scaledDensity));
			gaugeParams3.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams3.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(gaugeParams3);
			
			// All battle views are added on top of the existing frame layout, the enemy section
			// near the top (y 20 to 60 dp) and the village section lower down (y 360 to 400 dp).
			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);
			
			TextView enemyTitle = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams titleParams = 
	                new FrameLayout.LayoutParams(
	                		(int)(260 * scaledDensity), (int)(20 * scaledDensity));
			titleParams.gravity = Gravity.TOP | Gravity.LEFT;
	        titleParams.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
	        enemyTitle.setLayoutParams(titleParams);
	        enemyTitle.setText("敵:" + aroundVillageMap.get("village_name"));
			frameLayout.addView(enemyTitle);
			
			TextView enemyTitle2 = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams title2Params = 
	                new FrameLayout.LayoutParams(
	                		(int)(80 * scaledDensity), (int)(20 * scaledDensity));
			title2Params.gravity = Gravity.TOP | Gravity.LEFT;
	        title2Params.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
	        enemyTitle2.setLayoutParams(title2Params);
	        enemyTitle2.setText("戦闘力");
			frameLayout.addView(enemyTitle2);
			
			TextView enemyTitle3 = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams title3Params = 
	                new FrameLayout.LayoutParams(
	                		(int)(30 * scaledDensity), (int)(20 * scaledDensity));
			title3Params.gravity = Gravity.TOP | Gravity.LEFT;
	        title3Params.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
	        enemyTitle3.setLayoutParams(title3Params);
	        enemyTitle3.setText("0%");
			frameLayout.addView(enemyTitle3);
			
			TextView enemyMax = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams enemyMaxParams = 
	                new FrameLayout.LayoutParams(
	                		(int)(50 * scaledDensity), (int)(20 * scaledDensity));
			enemyMaxParams.gravity = Gravity.TOP | Gravity.LEFT;
			enemyMaxParams.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyMax.setLayoutParams(enemyMaxParams);
			enemyMax.setText("100%");
			frameLayout.addView(enemyMax);
			
			TextView villageTitle = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams title4Params = 
	                new FrameLayout.LayoutParams(
	                		(int)(260 * scaledDensity), (int)(20 * scaledDensity));
			title4Params.gravity = Gravity.TOP | Gravity.LEFT;
	        title4Params.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
	        villageTitle.setLayoutParams(title4Params);
	        villageTitle.setText(settings.getString("myoji", "") + "村");
			frameLayout.addView(villageTitle);
			
			TextView villageTitle2 = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams title5Params = 
	                new FrameLayout.LayoutParams(
	                		(int)(80 * scaledDensity), (int)(20 * scaledDensity));
			title5Params.gravity = Gravity.TOP | Gravity.LEFT;
	        title5Params.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
	        villageTitle2.setLayoutParams(title5Params);
	        villageTitle2.setText("戦闘力");
			frameLayout.addView(villageTitle2);
			
			TextView villageTitle3 = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams title6Params = 
	                new FrameLayout.LayoutParams(
	                		(int)(30 * scaledDensity), (int)(20 * scaledDensity));
			title6Params.gravity = Gravity.TOP | Gravity.LEFT;
	        title6Params.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
	        villageTitle3.setLayoutParams(title6Params);
	        villageTitle3.setText("0%");
			frameLayout.addView(villageTitle3);
			
			TextView villageMax = new TextView(AroundVillage3BattleActivity.this);
			FrameLayout.LayoutParams villageMaxParams = 
	                new FrameLayout.LayoutParams(
	                		(int)(50 * scaledDensity), (int)(20 * scaledDensity));
			villageMaxParams.gravity = Gravity.TOP | Gravity.LEFT;
			villageMaxParams.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			villageMax.setLayoutParams(villageMaxParams);
			villageMax.setText("100%");
			frameLayout.addView(villageMax);
			
			// 攻撃時
			attackTextView = new TextView(AroundVillage3BattleActivity.this);
	    	FrameLayout.LayoutParams labelParams = 
	                new FrameLayout.LayoutParams(
	                		(int)(240 * scaledDensity), (int)(60 * scaledDensity));
	        labelParams.gravity = Gravity.TOP | Gravity.LEFT ;
	        labelParams.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
	        attackTextView.setLayoutParams(labelParams);
	        attackTextView.setBackgroundResource(R.drawable.attack_back);
	        // This text view is rewritten each turn; once it is attached, a daemon Timer (which
	        // does not keep the process alive) is created and MyTimerTask is scheduled for its
	        // first tick 1 second later, then every 1.5 seconds, leaving time for each gauge
	        // change to be laid out before getWidth() is read again.
	        frameLayout.addView(attackTextView);
			
			//タイマータスクインスタンス
			timerTask = new MyTimerTask();
			
			//タイマーインスタンス
			mTimer = new Timer(true);
			
			//タイマー開始（1秒後から1500ミリ秒周期でスケジューリング）
			mTimer.schedule(timerTask, 1000, 1500);
			
		}
	};

    /**
     * Does no work on the Timer's background thread; it only posts battle() to mHandler, because
     * battle() changes views and those must be touched on the UI thread.
     */
    class MyTimerTask extends TimerTask {

		@Override
		//タイマー処理
		public void run() {
			
			//ハンドラを使って処理をキューイング
			mHandler.post( new Runnable() {
				public void run() {
					//戦闘処理を行う

					battle();
				}
			});
		}
	}
    
    /**
     * Plays one turn: saves the time, computes one random hit, shrinks the gauge of the side being
     * hit, plays the hit sound, advances turn and then checks both gauges for the end of the
     * battle.
     */
    void battle() {
		
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    	// Editor
        SharedPreferences.Editor editor = settings.edit();
        
        // Stores the time of the latest turn in preferences on every tick; commit() writes
        // synchronously before the turn goes on.
        editor.putLong("battleTime", System.currentTimeMillis());
        editor.commit();
	
        // Population is read fresh each turn, so changes to it during the battle alter the enemy's
        // damage bonus at once.
        int population = myojiYayoiUserData.getPopulation();
    	// 陣内住民の合計を取得
    	double maxRatio = 0;
    	
    	// maxRatio is the percentage added to enemy hits: 200 whenever population is under 1000,
    	// otherwise population / 5 with integer division, e.g. 2500 residents give 500, so a
    	// larger village takes heavier blows.
    	maxRatio = population > 100 ? population / 5 : 0;
    	
    	if (population < 1000) {
    		maxRatio = 200;
    	}
    	
    	int damageWidth = 0;
    	// Both widths start as the current widths, so the side not hit this turn keeps its width
    	// and cannot trigger an end check by itself.
    	int enemyWidth = enemyGaugeView.getWidth();
    	int villageWidth = villageGaugeView.getWidth();
    	// 表示する
		if (turn % 2 == 0) {
			attackTextView.setText("　" + settings.getString("myoji", "") + "村の攻撃\n　敵にダメージを与えた");
			enemyImageWrapAnimationCount = 0;
			// Base hit is 0 up to just under 60 dp in pixels, plus 0.15% per effect point,
			// truncated; e.g. at density 2 a base of 100 px with itemEffect 40 adds (int)(100 * 40
			// / 100 * 0.15) = 6 for 106 px.
			damageWidth = (int)(Math.random() * 60 * scaledDensity);
			damageWidth = (damageWidth + (int)(damageWidth * itemEffect / 100 * 0.15));
			
			// Capping at the current width lets the gauge reach exactly 0, which is what ends the
			// battle; a negative result, possible only with a negative effect, is forced up to 1
			// px.
			if (damageWidth > enemyGaugeView.getWidth()) {
				damageWidth = enemyGaugeView.getWidth();
			}
			if (damageWidth < 0) {
				damageWidth = 1;
			}
			
			// The new width goes in through fresh layout params that repeat the gauge's original
			// gravity and margins; without them the gauge would move to the frame's top-left
			// corner.
			enemyWidth = (enemyGaugeView.getWidth() - damageWidth);
			FrameLayout.LayoutParams gaugeParams = 
	                new FrameLayout.LayoutParams(
	                		enemyGaugeView.getWidth() - damageWidth, (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(gaugeParams);
			enemyGaugeView.invalidate();
			
			// 効果音を出す
			AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.getRingerMode();
			// The hit sound plays only when the music preference is "1", which is also its default
			// when unset.
			if (null != shortSoundHit) {
				if(settings.getString("music", "1").equals("1")) {
		    		shortSoundHit.start();
				}
			}
		} else {
			attackTextView.setText("　" + aroundVillageMap.get("village_name").toString() + "の攻撃\n　敵からダメージを受けた");
			enemyImageWrapAnimationCount = 0;
			// Enemy base hit is 0 up to just under 55 dp in pixels; equipment removes 0.15% per
			// effect point and maxRatio adds its percentage, e.g. base 30, itemEffect 50 and
			// maxRatio 200 give 30 - 2 + 60 = 88 px.
			damageWidth = (int)(Math.random() * 55 * scaledDensity);
			damageWidth = (damageWidth - (int)(damageWidth * itemEffect / 100 * 0.15) + (int)(damageWidth * maxRatio / 100));
			
			// Same cap and floor as the player's hit, so the village gauge can reach exactly 0 but
			// never a negative width.
			if (damageWidth > villageGaugeView.getWidth()) {
				damageWidth = villageGaugeView.getWidth();
			}
			if (damageWidth < 0) {
				damageWidth = 1;
			}
			
			villageWidth = (villageGaugeView.getWidth() - damageWidth);
			FrameLayout.LayoutParams gaugeParams = 
	                new FrameLayout.LayoutParams(
	                		villageGaugeView.getWidth() - damageWidth, (int)(20 * scaledDensity));
			gaugeParams.gravity = Gravity.TOP | Gravity.LEFT;
			gaugeParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(gaugeParams);
			villageGaugeView.invalidate();
			// 効果音を出す
			AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
			am.getRingerMode();
			if (null != shortSoundHit) {
				if(settings.getString("music", "1").equals("1")) {
		    		shortSoundHit.start();
				}
			}
		}
		
		// Advanced after the hit so the next tick switches sides.
		turn++;
		
			// 敵・味方を倒したかチェック
			if (enemyWidth <= 0) {
				if( mTimer != null ){
					// Cancelling the timer ends the turn loop so no further damage is dealt while
					// the result is shown.
					mTimer.cancel();
					mTimer = null;
				}
				
				// 効果音を出す
				AudioManager am =(AudioManager)getSystemService(Context.AUDIO_SERVICE);
				am.getRingerMode();
				if (null != shortSoundWin) {
					if(settings.getString("music", "1").equals("1")) {
                		shortSoundWin.start();
					}
				}
				
				// The victory panel is a 240 x 220 dp frame over the battle view holding the
				// message, three share buttons and an OK button that moves on.
				FrameLayout layoutFragment = new FrameLayout(this);
		    	FrameLayout.LayoutParams labelParams = 
		                new FrameLayout.LayoutParams(
		                		(int)(240 * scaledDensity), (int)(220 * scaledDensity));
		        labelParams.gravity = Gravity.TOP | Gravity.LEFT ;
		        labelParams.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
		        layoutFragment.setLayoutParams(labelParams);
		        layoutFragment.setBackgroundResource(R.drawable.attack_back);
		        
		        TextView textFragment = new TextView(this);
		    	FrameLayout.LayoutParams labelParams2 = 
		                new FrameLayout.LayoutParams(
		                		(int)(240 * scaledDensity), (int)(220 * scaledDensity));
		        labelParams2.gravity = Gravity.TOP | Gravity.LEFT ;
		        labelParams2.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
		        textFragment.setLayoutParams(labelParams2);
		        textFragment.setText("戦いに勝利!!20,000稲獲得");
		        
		        layoutFragment.addView(textFragment);
		        
		        // ツイッターボタン
				ImageButton tweetIButton = new ImageButton(AroundVillage3BattleActivity.this);
		    	FrameLayout.LayoutParams param0 = 
		                new FrameLayout.LayoutParams(
		                		(int)(40 * scaledDensity), (int)(40 * scaledDensity));
		    	param0.gravity = Gravity.TOP | Gravity.LEFT;
		    	param0.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
				tweetIButton.setLayoutParams(param0);
				tweetIButton.setPadding(0, 0, 0, 0);
				tweetIButton.setBackgroundResource(0);
				tweetIButton.setImageResource(R.drawable.twitter);
				tweetIButton.setOnClickListener(tweetListener);
				layoutFragment.addView(tweetIButton);
		        
		        // フェイスブックボタン
				ImageButton facebookIButton = new ImageButton(AroundVillage3BattleActivity.this);
		    	FrameLayout.LayoutParams param = 
		                new FrameLayout.LayoutParams(
		                		(int)(40 * scaledDensity), (int)(40 * scaledDensity));
		    	param.gravity = Gravity.TOP | Gravity.LEFT;
		    	param.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
				facebookIButton.setLayoutParams(param);
				facebookIButton.setPadding(0, 0, 0, 0);
				facebookIButton.setBackgroundResource(0);
				facebookIButton.setImageResource(R.drawable.facebook);
				facebookIButton.setOnClickListener(facebookListener);
				layoutFragment.addView(facebookIButton);

				// LINEボタン
				ImageButton lineIButton = new ImageButton(AroundVillage3BattleActivity.this);
		    	FrameLayout.LayoutParams param2 = 
		                new FrameLayout.LayoutParams(
		                		(int)(40 * scaledDensity), (int)(40 * scaledDensity));
		    	param2.gravity = Gravity.TOP | Gravity.LEFT;
		    	param2.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
				lineIButton.setLayoutParams(param2);
				lineIButton.setPadding(0, 0, 0, 0);
				lineIButton.setBackgroundResource(0);
				lineIButton.setImageResource(R.drawable.line);
				lineIButton.setOnClickListener(lineListener);
				layoutFragment.addView(lineIButton);
		    	
		    	// OKボタン
				Button okButton = new Button(AroundVillage3BattleActivity.this);
		    	FrameLayout.LayoutParams labelParams3 = 
		                new FrameLayout.LayoutParams(
		                		(int)(200 * scaledDensity), (int)(40 * scaledDensity));
		    	labelParams3.gravity = Gravity.TOP | Gravity.LEFT;
				labelParams3.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
				okButton.setLayoutParams(labelParams3);
				okButton.setText("OK");
				okButton.setOnClickListener(okListener);
				layoutFragment.addView(okButton);
				
				FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
				frameLayout.addView(layoutFragment);
				
				// 制圧した村を記録する
				myojiYayoiUserData.insertAroundVillage3(Integer.parseInt(aroundVillageMap.get("village_id").toString()), aroundVillageMap.get("village_name").toString(), "1");
				// Points are read, raised by 20,000 and written back, then the point history logs
				// the 20,000 gain together with the new total.
				long pt = IneCrypt.getInePoints(AroundVillage3BattleActivity.this);
	        	pt += 20000;
	        	IneCrypt.setInePoints(AroundVillage3BattleActivity.this, pt);
	        	myojiYayoiUserData.insertIneUseHistory(
	        			"6", "制圧特典", "", "ine2.png", 20000, pt);
				return;
			}
			if (villageWidth <= 0) {
				
				// Stopping the timer here means only the chained dialogs below remain active after
				// a loss.
				if( mTimer != null ){
					mTimer.cancel();
					mTimer = null;
				}
				
				// The resident group to lose comes from getAwayResident(); its population decides
				// between a partial and a total loss.
				Map myojiMap = myojiYayoiUserData.getAwayResident();
				
				int lostPopulation = Integer.parseInt(myojiMap.get("population").toString());
				
				// Groups over 20 lose 10 to 14 people (10 plus a random 0 to 4); groups of 20 or
				// fewer are deleted outright, and lostPopulation then keeps their whole count for
				// the message.
				if (Integer.parseInt(myojiMap.get("population").toString()) > 20) {
					lostPopulation = 10 + (int)(Math.random() * 5);
					myojiYayoiUserData.decreaseResident(myojiMap.get("myoji").toString(), lostPopulation);
				} else {
					myojiYayoiUserData.deleteMyoji(myojiMap.get("myoji").toString());
				}
				
				// Copied into a final local so the nested dialog listener can show the number
				// taken away.
				final int fpopulation = lostPopulation;
				
				// Two non-cancellable dialogs are chained: the defeat notice first, then on OK the
				// count taken away, and only that second OK returns to AroundVillage3Activity;
				// with back disabled these buttons are the only way out.
				AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
				adb.setCancelable(false);
				adb.setTitle("戦いに敗北・・・");
				adb.setMessage("次回の戦いに向け、装備を強化してください！");
				// ボタン
				adb.setNegativeButton(
						"OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
								adb.setCancelable(false);
								adb.setTitle("");
								adb.setMessage(myojiMap.get("myoji").toString() + "族" + fpopulation + "人が連れ去られました");
								// ボタン
								adb.setNegativeButton(
										"OK",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												Intent intent = new Intent(AroundVillage3BattleActivity.this, AroundVillage3Activity.class);
												startActivity(intent);
												AroundVillage3BattleActivity.this.finish();
											}
										});
								
								AlertDialog ad2 = adb.show();
								ad2.setCanceledOnTouchOutside(false);
							}
						});
				
				AlertDialog ad = adb.show();
				ad.setCanceledOnTouchOutside(false);
			}
    }
    
    /** ツイートボタン(tweetButton)押下時に起動されるonClickListener */
    OnClickListener tweetListener =  new OnClickListener() {
  		// Builds the victory message with the village name, URL-encodes it as UTF-8 and opens the
  		// web tweet intent in a new task; any failure, such as no app to handle it, is only
  		// logged.
  		public void onClick (View v) {
  			try {
  				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
  		        String shareText = "";
  		        String status = "";
  		        status = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
  		        shareText = "https://twitter.com/intent/tweet?text="
  		        			+ URLEncoder.encode(status, "utf-8");
  		        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareText));
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
  		        startActivity(intent);
  			} catch (Exception e) {
  				e.printStackTrace();
			}
  		}
  	};
  	
  	/** フェイスブックボタン押下時に起動されるonClickListener */
    OnClickListener facebookListener =  new OnClickListener() {
  		// Opens the feed dialog in a browser with the encoded message as its description; the
  		// store link in the query is already percent-encoded in the literal, so only the message
  		// is passed through URLEncoder.
  		public void onClick (View v) {
  			try {
  				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
  				String shareText = "";
  				String status = "";
                status = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                // アプリのapp_idを貼り付ける
                shareText = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
                			// 文字列をエンコード
	                		+ URLEncoder.encode(status, "utf-8") 
	                		+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-app.example";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(shareText));
				intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
  			} catch (Exception e) {
  				e.printStackTrace();
			}
  		}
  	};

  	/** LINEボタン押下時に起動されるonClickListener */
    OnClickListener lineListener =  new OnClickListener() {
  		// Looks up the LINE app's package first; if it is installed the encoded message is sent
  		// through the line scheme URI, otherwise NameNotFoundException leads to a dialog saying
  		// LINE is not installed.
  		public void onClick (View v) {
  			try {
  				
				PackageManager pac =
						AroundVillage3BattleActivity.this.getPackageManager();
				
				try{
					pac.getApplicationInfo("jp.naver.line.android", 0);
					
					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					
					String shareText = "";
					String status = "";
					status = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
					shareText = "line://msg/text/" + URLEncoder.encode(status, "utf-8");
					Uri uri = Uri.parse(shareText);
	  		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
	  		        startActivity(intent);
				}catch(PackageManager.NameNotFoundException e){
					
					AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
					adb.setTitle("");
					adb.setMessage("LINEがインストールされていません");
					adb.setPositiveButton("OK", null);
					AlertDialog ad = adb.show();
					ad.setCanceledOnTouchOutside(false);
				}
  			} catch (Exception e) {
  				e.printStackTrace();
			}
  		}
  	};
    
    /**
  	 * okボタン押下時に起動されるonClickListener
  	 */
  	OnClickListener okListener = new OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
  			SharedPreferences.Editor editor = settings.edit();
  			
  			// When getUnderControllAroundVillage3() returns exactly 6, two items (ids 151 and 198)
  			// are inserted and shown in a result dialog whose OK goes to CaveActivity; any other
  			// count returns straight to AroundVillage3Activity.
  			if (myojiYayoiUserData.getUnderControllAroundVillage3() == 6) {
  				// 卑弥呼の金印をアイテムに追加する
  				Map itemMap = new HashMap();
				// Keys match those read elsewhere in this class: item_kind picks the asset folder
				// and item_image names the file inside it.
				itemMap.put("item_id", 151);
				itemMap.put("item_name", "卑弥呼の金印");
				itemMap.put("item_kind", "4");
				itemMap.put("item_text", "筑紫島(九州)制圧の証");
				itemMap.put("item_image", "151.png");
				itemMap.put("item_effect", "26");
 				itemMap.put("item_effect_time", 0);
				itemMap.put("item_effect_percent", 100);
				
				myojiYayoiUserData.insertItem(itemMap);
        	    
  				// 海を渡る銀の船をアイテムに追加する
  				Map itemMap2 = new HashMap();
				itemMap2.put("item_id", 198);
				itemMap2.put("item_name", "海を渡る銀の船");
				itemMap2.put("item_kind", "4");
				itemMap2.put("item_text", "一支国・対馬に行くことができる");
				itemMap2.put("item_image", "198.png");
				itemMap2.put("item_effect", "32");
 				itemMap2.put("item_effect_time", 0);
				itemMap2.put("item_effect_percent", 100);
				
				myojiYayoiUserData.insertItem(itemMap2);
				
				// The dialog cannot be dismissed by back or by touching outside, so its OK button
				// is the only exit.
				Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
  		        dialog.setContentView(R.layout.result_dialog2);
  		        dialog.setTitle(null);
  		        dialog.setCancelable(false);
  		        dialog.setCanceledOnTouchOutside(false);
  		        
  		      	TextView headerTextView = (TextView)dialog.findViewById(R.id.titleTextView);
  		      	headerTextView.setText("入手アイテム");
  				
	  		    TextView titleTextView = (TextView)dialog.findViewById(R.id.messageTextView);
	  		    titleTextView.setText("おめでとうございます。卑弥呼の金印と" + itemMap2.get("item_name").toString() + "を手に入れました！");
	  		    
	  		  	try {
	  		  	    // assetsから画像を読み込む
	  		  		String dir = "";
	  				// Image load failures here are swallowed without logging; the dialog still
	  				// appears, just without that picture.
	  				if (itemMap.get("item_kind").toString().equals("1")) {
	  					dir = "item/1/";
	  				} else if (itemMap.get("item_kind").toString().equals("2")) {
	  					dir = "item/2/";
	  				} else if (itemMap.get("item_kind").toString().equals("3")) {
	  					dir = "item/3/";
	  				} else if (itemMap.get("item_kind").toString().equals("4")) {
	  					dir = "item/4/";
	  				}
	  		        AssetManager mngr = getResources().getAssets();
	  		        InputStream is = mngr.open(dir + itemMap.get("item_image").toString());
	  		        Bitmap bmp = BitmapFactory.decodeStream(is);
	  		        SoftReference softBmp = new SoftReference(bmp);
	  	            
	  		        ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
	  		        imageView.setImageBitmap((Bitmap)softBmp.get());
	  	            
	  		        is.close();
	  			} catch (Exception e) {
	  			}
	  		  	
	  		  	try {
  		        	String dir = "";
	  	            // The second item goes through the same folder choice as the first, so its
	  	            // kind must be 1 to 4 for the image to be found in a subfolder.
	  	            if (itemMap2.get("item_kind").toString().equals("1")) {
	  						dir = "item/1/";
	  					} else if (itemMap2.get("item_kind").toString().equals("2")) {
	  						dir = "item/2/";
	  					} else if (itemMap2.get("item_kind").toString().equals("3")) {
	  						dir = "item/3/";
	  					} else if (itemMap2.get("item_kind").toString().equals("4")) {
	  						dir = "item/4/";
	  					}
	  		        AssetManager mngr = getResources().getAssets();
	  		        InputStream is = mngr.open(dir + itemMap2.get("item_image").toString());
	  		        Bitmap bmp = BitmapFactory.decodeStream(is);
  		          	SoftReference softBmp = new SoftReference(bmp);
	  		          	
	  		        ImageView imageView2 = (ImageView)dialog.findViewById(R.id.imageView2);
	  		        imageView2.setImageBitmap((Bitmap)softBmp.get());
	  		          	
	  		        is.close();
	  			} catch (Exception e) {
	  			}
  		        
  		        Button button = (Button)dialog.findViewById(R.id.okButton);
  		        button.setOnClickListener(new View.OnClickListener() {
  					@Override
  					public void onClick(View v) {
  						Intent intent = new Intent(
  				  				AroundVillage3BattleActivity.this,
  				  				CaveActivity.class);
  						AroundVillage3BattleActivity.this.startActivity(intent);
  						AroundVillage3BattleActivity.this.finish();
  					}
  				});
  		        dialog.show();
  				
  			} else {
  				Intent intent = new Intent(
  						AroundVillage3BattleActivity.this,
  						AroundVillage3Activity.class);
  				AroundVillage3BattleActivity.this.startActivity(intent);
  				AroundVillage3BattleActivity.this.finish();
  			}
  		}
  	};
  	
  	/**
  	 * okボタン押下時に起動されるonClickListener
  	 */
  	OnClickListener resultDialogListener = new OnClickListener() {

  		// Returns to AroundVillage3Activity and closes this screen.
  		@Override
  		public void onClick(View v) {
  			// AroundVillage3Activityに戻る
  			Intent intent = new Intent(
  					AroundVillage3BattleActivity.this,
  					AroundVillage3Activity.class);
  			AroundVillage3BattleActivity.this.startActivity(intent);
  			AroundVillage3BattleActivity.this.finish();
  		}
  	};
  	/**
  	 * Opens a dialog listing the equipped items; the list is fetched once when the dialog opens
  	 * and the adapter reads only from that snapshot.
  	 */
  	OnClickListener itemListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
	
			final List list = myojiYayoiUserData.getFitItems();
			
			final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage3BattleActivity.this, R.style.MyDialogTheme));
			
			dialog.setContentView(R.layout.ine_history_dialog);
			dialog.setTitle("装備中アイテム");
			
			final ListView listView = (ListView)dialog.findViewById(R.id.listView);
			
			final LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			
			listView.setAdapter(new BaseAdapter() {
						
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Each row shows the item's icon, its name with the count formatted for the
					// default locale (for instance 1,200 in an English locale) and its description
					// text.
					View view = inflater.inflate(R.layout.ine_history_list, null);
					
					ImageView iconImageView = (ImageView)view.findViewById(R.id.imageView);
					
					TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
					TextView nameTextView2 = (TextView)view.findViewById(R.id.descriptionTextView);
					
					Map map = (Map)list.get(position);
					
					try {
						String iconDir = "";
						// Same kind-to-folder choice as in onCreate; an icon that cannot be loaded
						// just leaves that row without a picture.
						if (map.get("item_kind").toString().equals("1")) {
							iconDir = "item/1/";
						} else if (map.get("item_kind").toString().equals("2")) {
							iconDir = "item/2/";
						} else if (map.get("item_kind").toString().equals("3")) {
							iconDir = "item/3/";
						} else if (map.get("item_kind").toString().equals("4")) {
							iconDir = "item/4/";
						}
						
						AssetManager mngr = getResources().getAssets();
						InputStream is = mngr.open(iconDir + map.get("item_image").toString());
						
						// 画像の読み込み
						Bitmap bitmap = BitmapFactory.decodeStream(is);
						SoftReference softBmp = new SoftReference(bitmap);
						iconImageView.setImageBitmap((Bitmap)softBmp.get());
						
						is.close();
					} catch (Exception e) {
					}
					
					NumberFormat nf = NumberFormat.getNumberInstance();
					nameTextView.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
					nameTextView2.setText(map.get("item_text").toString());
					
					return view;
				}
				
				@Override
				public Object getItem(int position) {
					return list.get(position);
				}
				
				@Override
				public int getCount() {
					return list.size();
				}
				
				@Override
				public long getItemId(int position) {
					// Position doubles as the row id because rows come straight from the list by
					// index.
					return position;
				}
			});
			
		    Button okButton = (Button)dialog.findViewById(R.id.okButton);
		    okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				    // OK only closes the list; nothing about the battle is changed by viewing it.
				    dialog.dismiss();
				}
			});
		    dialog.show();
		}
	};
}
