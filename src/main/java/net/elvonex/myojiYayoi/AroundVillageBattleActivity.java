/*
 * Runs one timed battle against a neighbouring village whose data arrives as a serialized map in
 * the intent extras. onCreate fills the pre-battle screen from the user database and the equipped
 * items. The start button builds two life gauges and starts a Timer whose task posts battle() to
 * the main-thread Handler every 1500 ms. Each battle() call picks the attacker from the turn
 * counter, shrinks one gauge, and ends the fight when a gauge reaches zero width. A win records
 * the conquest, adds ine points and shows a panel with share and OK buttons, where OK may grant a
 * milestone item before returning to the village list; a loss removes residents and returns to the
 * list after two dialogs.
 */
package net.elvonex.myojiYayoi;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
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
 * Battle state lives in fields shared by the start listener, the timer-driven battle() and the
 * result listeners. The gauge views and attackTextView exist only after the start button is
 * pressed, and the timer that calls battle() is scheduled only there, so battle() never runs
 * before they are built.
 */
public class AroundVillageBattleActivity extends TemplateActivity  {
	//ユーザーデータ
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	//自分の名字ゲームのデータベースを宣言
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	//ゲージ
	View enemyGaugeView;
	/**
	 * Together with enemyGaugeView, the laid-out pixel width of each gauge is that side's
	 * remaining life. Both start at 200 dp wide, battle() narrows one of them per tick, and a
	 * width of zero ends the fight.
	 */
	View villageGaugeView;
	/**
	 * Created in startListener and cancelled on a win, a loss or in onDestroy. After each cancel
	 * it is set back to null, so the null checks skip a second cancel.
	 */
	MyTimerTask timerTask = null;;
	Timer mTimer = null;;
	/**
	 * Built with the activity on the main thread, so runnables posted from the Timer thread run
	 * battle() on the UI thread, where views may be changed.
	 */
	Handler mHandler = new Handler();;
	int attackLabelAnimationCount;
	/**
	 * Panel text that is replaced on every tick with which side attacked; it is created in
	 * startListener.
	 */
	TextView attackTextView;
	int enemyImageWrapAnimationCount;
	/**
	 * Row for the village under attack: village_name is shown in titles and share texts, and
	 * village_id is parsed as an int when the win is recorded.
	 */
	Map aroundVillageMap;
	/**
	 * Equipment effect from getFitEffect. battle() raises damage dealt and lowers damage taken by
	 * itemEffect/4 percent, and onCreate shows it as the multiplier ceil(itemEffect * 2).
	 */
	double itemEffect;
	/**
	 * Starts at 0; even values are the player's attack and odd values the enemy's, so the player
	 * always strikes first.
	 */
	int turn;
	/**
	 * Screen density from DisplayMetrics, used to turn the dp sizes of the built views into
	 * pixels.
	 */
	float scaledDensity;
	/**
	 * MediaPlayer.create can return null, which battle() checks before each start(); the same
	 * player is restarted on every hit.
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	int rareBonus;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village_battle);
	    
    	// aroundVillageMap is read from the intent extras on every creation. Without the village data
    	// the screen sends the user back to the village list.
    	if (getIntent().getExtras() == null || getIntent().getExtras().get("aroundVillageMap") == null) {
    		//もしデータが無くなっていたら飛ばす
    		Intent intent = new Intent(this, AroundVillageActivity.class);
    		startActivity(intent);
    		finish();
    		return;
    	}
    	// The map is cast to a raw Map, so its values are read through toString() wherever they
    	// are used.
    	aroundVillageMap = (Map) getIntent().getExtras().getSerializable("aroundVillageMap");

        //データ読み書きを行うインスタンスの作成
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        //readableデータベースを取得する
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
                
        //音声プレイヤー
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        // The win player is started only once, when the enemy gauge reaches zero.
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		//SharedPreferencesからデータ取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		//制圧画面
		((TextView) findViewById(R.id.titleTextView)).setText(aroundVillageMap.get("village_name").toString() + "村に攻め入りました");
		((TextView) findViewById(R.id.enemyTextView)).setText("敵の情報:住民数" + String.valueOf((int)(Math.random() * 1000) + 1000));

		//装備中のアイテムを取得
		List<Map<String, Object>> fitItems = myojiYayoiUserData.getFitItems();
		    	
		// When at least one item is equipped, this stays empty, so the village label ends right
		// after its colon; only an empty list shows the no-equipment text.
		String itemName = "";
		if (fitItems.size() == 0) {
			itemName = "装備なし";
		} else {
			int count2 = 0;
	    	// Only the first four equipped items are drawn, matching the four fixed ImageViews.
	    	// count picks the view, and count2 counts the slots that were handled.
	    	for (int count = 0; count < fitItems.size(); count++) {
		    	if (count < 4) {
		    		final Map map = fitItems.get(count);
					try {
		    			//図の名前作成
		    			String folderName = "";
		    			// item_kind 1 to 4 selects the asset subfolder. Any other kind leaves the
		    			// folder empty, so the image is looked up at the assets root.
		    			if (map.get("item_kind").toString().equals("1")) {
		    				folderName = "item/1/";
		    			} else if (map.get("item_kind").toString().equals("2")) {
		    				folderName = "item/2/";
		    			} else if (map.get("item_kind").toString().equals("3")) {
		    				folderName = "item/3/";
		    			} else if (map.get("item_kind").toString().equals("4")) {
		    				folderName = "item/4/";
		    			}

						//ファイル名を指定して読み込み、ソフトリファレンスを作成
	    				InputStream inputStream = getResources().getAssets().open(folderName + map.get("item_image").toString());
	    				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	  					SoftReference reference = new SoftReference(bitmap);

	    		        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(30 * scaledDensity));
	    		        lp.gravity = Gravity.TOP | Gravity.LEFT;
	    		        lp.setMargins((int)((125 + count2 * 30) * scaledDensity), (int)(15 * scaledDensity), 0, 0);

	    				//クローズ
	    				inputStream.close();
	    				
		    			// Each index maps to one fixed view: index 0 goes to itemImageView1, up to
		    			// index 3 and itemImageView4.
		    			if (count == 0) {
			    			//画像をimageViewに指定
	    					((ImageView) findViewById(R.id.itemImageView1)).setImageBitmap((Bitmap) reference.get());
		    			} else if (count == 1) {
			    			//画像をimageViewに指定
	    					((ImageView) findViewById(R.id.itemImageView2)).setImageBitmap((Bitmap) reference.get());
		    			} else if (count == 2) {
			    			//画像をimageViewに指定
	    					((ImageView) findViewById(R.id.itemImageView3)).setImageBitmap((Bitmap) reference.get());
		    			} else if (count == 3) {
			    			//画像をimageViewに指定
	    					((ImageView) findViewById(R.id.itemImageView4)).setImageBitmap((Bitmap) reference.get());
		    			}
	    			} catch (Exception e) {
	    				// A missing or unreadable image only prints the trace; the loop goes on to
	    				// the next item.
	    				e.printStackTrace();
	    			}

		    		count2++;
		    	}
	    	}
	    	
		}

		((TextView) findViewById(R.id.villageTextView)).setText(prefs.getString("myoji", "") + "村の情報:" + itemName);

		turn = 0;
		// ceil(itemEffect * 2) is the multiplier shown to the player; for example, an effect of
		// 12.3 gives 24.6 and shows "x 25".
		this.itemEffect = myojiYayoiUserData.getFitEffect();
        ((TextView) findViewById(R.id.powerRateTextView)).setText("x " + Integer.toString((int)Math.ceil(itemEffect * 2)));
		rareBonus = 0;
        
	    DisplayMetrics metrics = getResources().getDisplayMetrics();
	    // density turns the dp values used by the start listener and battle() into pixels; for
	    // example, the 200 dp gauge becomes 400 px at density 2.0.
	    scaledDensity = metrics.density;
	    
	    //ゲームスタートボタンリスナーを登録
        ((Button) findViewById(R.id.startButton)).setOnClickListener(startListener);
        //村の情報をクリックした時のリスナーを登録
        ((TextView) findViewById(R.id.villageTextView)).setOnClickListener(itemListener);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Starts the battle music every time the screen comes to the front, including after
		// returning from a share intent.
		BgmManager.newIntance(this).playSound(R.raw.shippuu_jinrai);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Only flags the music for stopping. onStop acts on it later, and only if the flag is
		// still set then.
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer and clearing the Handler queue keep a queued battle() from running
		// after the activity is destroyed.
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}	

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		// If the mode is still STOP_REQUESTED when the activity stops, the BGM manager is asked to
		// play -1.
		if (BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED) {
			BgmManager.newIntance(this).playSound(-1);
		}
	}
	/**
	 * Left empty, so the back key does nothing here. The screen is left only through the result
	 * buttons and dialogs, or through the redirect in onCreate when the extras are missing.
	 */
	@Override
	public void onBackPressed() {
	}
	//スタートリスナー
    OnClickListener startListener = new OnClickListener() {
        // Hides the intro views and the start button, so a battle can be started only once. It
        // then builds the gauges, their labels and the attack panel in code, each placed by
        // top-left margins inside R.id.frameLayout, and finally schedules the timer.
        public void onClick(View v) {
        	//SharedPreferencesからデータ取得
    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    		
    		//タイトル
    		((TextView) findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);

    		((TextView) findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
    		((FrameLayout) findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
    		((Button) findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);

    		// Both gauges share the 200x20 dp size and the 60 dp left margin. Only the top margin
    		// differs: 60 dp for the enemy and 400 dp for the village. battle() rebuilds the same
    		// margins when it resizes them.
    		enemyGaugeView = new View(AroundVillageBattleActivity.this);
    		//赤のライフゲージを表示
    		enemyGaugeView.setBackgroundColor(Color.RED);
	        FrameLayout.LayoutParams lp;
	        //ゲージのサイズ
	        lp = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
	        enemyGaugeView.setLayoutParams(lp);
	        
    		villageGaugeView = new View(AroundVillageBattleActivity.this);
    		//青のライフゲージを表示
    		villageGaugeView.setBackgroundColor(Color.BLUE);
	        //ゲージのサイズ
	        lp = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
	        villageGaugeView.setLayoutParams(lp);

	        //対象設定
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);

            // Gauges are added before their labels. The 0% and 100% labels sit at x 30 dp and x
            // 270 dp, either side of the gauge span from 60 dp to 260 dp.
            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);
            
    		TextView enemyNameTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
	        enemyNameTextView.setLayoutParams(lp);
	        enemyNameTextView.setText("敵:" + aroundVillageMap.get("village_name") + "村");
            frameLayout.addView(enemyNameTextView);

    		TextView enemyPowerTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
	        enemyPowerTextView.setLayoutParams(lp);
	        enemyPowerTextView.setText("戦闘力");
            frameLayout.addView(enemyPowerTextView);

            TextView enemyZeroTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
	        enemyZeroTextView.setLayoutParams(lp);
	        enemyZeroTextView.setText("0%");
            frameLayout.addView(enemyZeroTextView);

    		TextView enemyFullTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
	        enemyFullTextView.setLayoutParams(lp);
	        enemyFullTextView.setText("100%");
            frameLayout.addView(enemyFullTextView);

    		// The village block mirrors the enemy block, shifted down by 340 dp.
    		TextView villageNameTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
	        villageNameTextView.setLayoutParams(lp);
	        villageNameTextView.setText(prefs.getString("myoji", "") + "村");
            frameLayout.addView(villageNameTextView);

    		TextView villagePowerTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
	        villagePowerTextView.setLayoutParams(lp);
	        villagePowerTextView.setText("戦闘力");
            frameLayout.addView(villagePowerTextView);

            TextView villageZeroTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
	        villageZeroTextView.setLayoutParams(lp);
	        villageZeroTextView.setText("0%");
            frameLayout.addView(villageZeroTextView);

    		TextView villageFullTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
	        villageFullTextView.setLayoutParams(lp);
	        villageFullTextView.setText("100%");
            frameLayout.addView(villageFullTextView);

    		
    		//攻撃テキスト
    		attackTextView = new TextView(AroundVillageBattleActivity.this);
	        //ゲージのサイズ
	        lp = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
	        attackTextView.setLayoutParams(lp);
	        
	        //背景設定
	        attackTextView.setBackgroundResource(R.drawable.attack_back);
            // The attack panel is added last, so it is drawn above the earlier views, 280 dp from
            // the top.
            frameLayout.addView(attackTextView);

            //スタートしたら1秒後に、1500ミリ秒ごとにタイマーは起動
    		timerTask = new MyTimerTask();
    		// Timer(true) runs on a daemon thread. The first tick comes 1000 ms after the press,
    		// and later ticks follow every 1500 ms until cancel().
    		mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);
        }
    };
    
	/**
	 * The timer thread never touches views itself; it only posts battle() to mHandler.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
		    mHandler.post(new Runnable() {
		        public void run() {
		    		battle();
		        }
		    });
		}
	}

	/**
	 * Runs on the main thread once per tick. It stores the tick time, computes one side's damage,
	 * narrows that gauge, advances turn, and when a gauge reaches zero it cancels the timer and
	 * settles a win or a loss.
	 */
	void battle() {
		//SharedPreferencesからデータ取得
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// battleTime is overwritten on every tick, and commit() writes it to storage before
		// battle() goes on.
		editor.putLong("battleTime", System.currentTimeMillis());
		editor.commit();
		
		// Below 1000 residents the bonus is always 200, because the else branch overwrites any
		// value set above. From 1000 up it is population / 5 with integer division; for example,
		// 1500 gives 300. The bonus is a percentage added to the damage the village takes.
		int population = myojiYayoiUserData.getPopulation();
		double populationBonus = 0;
		if (population > 100) {
			populationBonus = population / 5 ;
		}
		if (population >= 1000) {
		} else {
			populationBonus = 200;
		}

    	// Widths come from the last layout pass. The side that is not attacked keeps the width
    	// read here, so only the attacked gauge can end the battle on this tick.
    	int enemyGaugeWidth = enemyGaugeView.getWidth();
	    FrameLayout.LayoutParams lp;

    	int villageGaugeWidth = villageGaugeView.getWidth();

    	if (turn % 2 == 0) {
    		attackTextView.setText("\u3000" + prefs.getString("myoji", "") + "村の攻撃\n\u3000敵にダメージを与えた");
    		enemyImageWrapAnimationCount = 0;

    		// The raw damage is from 0 up to 60 dp in pixels, then raised by itemEffect/4 percent.
    		// At density 2, a roll of 80 with itemEffect 40 adds (int)(80*40/100*0.25) = 8, for a
    		// total of 88.
    		int damage = (int) (Math.random() * 60 * scaledDensity);
    		int rareBonusFix = (int) (damage * itemEffect / 100 * 0.25);
    		damage += rareBonusFix;

    		//ライフゲージのサイズを設定
    		if (damage > enemyGaugeView.getWidth()) {
    			// Clamping to the current width makes a finishing hit leave exactly 0 width rather
    			// than a negative one.
    			damage = enemyGaugeView.getWidth();
    		}
    		// A negative value becomes 1. A roll of 0 is kept as it is and leaves the gauge
    		// unchanged for this turn.
    		if (damage < 0 ) {
    			damage = 1;
    		}

    		// This local value, not the view, drives the end check below, because the new layout
    		// params are not measured until the next layout pass.
    		enemyGaugeWidth = enemyGaugeView.getWidth() - damage;
    		//ゲージのサイズを更新
	        lp = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - damage, (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
	        enemyGaugeView.setLayoutParams(lp);
	        enemyGaugeView.invalidate();
            
            //音声設定
    		AudioManager audio = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
            int volume = audio.getRingerMode();
            // The sound plays only when the music preference is "1", which is also the default
            // when the key is absent.
            if (shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
        		shortSoundHit.start();
        	}

    	} else {
    		attackTextView.setText("\u3000" + aroundVillageMap.get("village_name").toString() + "村の攻撃\n\u3000敵からダメージを受けた");
    		enemyImageWrapAnimationCount = 0;
    		
    		// The enemy's roll goes up to 55 dp and is cut by itemEffect/4 percent. Then
    		// populationBonus percent of the uncut roll is added. Example with a roll of 80,
    		// itemEffect 40 and a bonus of 200: the cut of 8 leaves 72, then (72+8)*200/100 = 160
    		// is added, giving 232 before clamping to the gauge width.
    		int damage = (int) (Math.random() * 55 * scaledDensity);
    		int rareBonusFix = (int) (damage * (itemEffect) / 100 * 0.25);
    		damage -= rareBonusFix;
    		
    		//人口ボーナスを加算（元のダメージに対して計算）
    		int populationBonusFix = (int) ((damage + rareBonusFix) * populationBonus / 100);
    		damage += populationBonusFix;
    		
    		//ライフゲージのサイズを設定
    		if (damage > villageGaugeView.getWidth()) {
    			damage = villageGaugeView.getWidth();
    		}
    		if (damage < 0 ) {
    			damage = 1;
    		}

    		// As on the enemy side, the local width, not the view, is what the loss check reads.
    		villageGaugeWidth = villageGaugeView.getWidth() - damage;
    		//ゲージのサイズを更新
	        lp = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - damage, (int)(20 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
	        villageGaugeView.setLayoutParams(lp);
	        villageGaugeView.invalidate();
            
            //音声設定
    		AudioManager audio = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
            int volume = audio.getRingerMode();
            if (shortSoundHit != null && prefs.getString("music", "1").equals("1")) {
        		shortSoundHit.start();
        	}
    	}

    	// Incremented after either branch, so consecutive ticks alternate attacker.
    	turn++;

		//HPが０になったら終了
		if (enemyGaugeWidth <= 0) {
			// Stopping the timer first prevents further ticks while the result panel is built and
			// the data is updated.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			//音声設定
    		AudioManager audio = (AudioManager)getSystemService( Context.AUDIO_SERVICE );
            int volume = audio.getRingerMode();
            if (shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
        		shortSoundWin.start();
        	}

            // The win panel is a FrameLayout built in code and added over the battle view. It
            // holds the result text, three share buttons and OK.
            FrameLayout frameLayout = new FrameLayout(this);

	        //ウィンドウサイズ設定
	        lp = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
	        frameLayout.setLayoutParams(lp);
	        
	        //ウィンドウ背景設定
	        frameLayout.setBackgroundResource(R.drawable.attack_back);

	        //かんりょう
    		TextView titleTextView = new TextView(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
	        titleTextView.setLayoutParams(lp);
	        // enemyDeleteGold is the amount actually added below; the message text spells out the
	        // same 20,000 separately, so a change to one needs the same change to the other.
	        int enemyDeleteGold = 20000;
	        titleTextView.setText("戦いに勝利!!20,000稲獲得");
            frameLayout.addView(titleTextView);

    		//ツイートボタン リスナー登録
            ImageButton twitterButton = new ImageButton(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            twitterButton.setLayoutParams(lp);
            //ボタン背景設定
            twitterButton.setPadding(0,0,0,0);
            // A background resource of 0 removes the button frame, so only the icon image shows.
            twitterButton.setBackgroundResource(0);
            twitterButton.setImageResource(R.drawable.twitter);
            twitterButton.setOnClickListener(tweetListener);

            frameLayout.addView(twitterButton);

    		//フェイスブックボタン リスナー登録
            ImageButton facebookButton = new ImageButton(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            facebookButton.setLayoutParams(lp);
            //ボタン背景設定
            facebookButton.setPadding(0,0,0,0);
            facebookButton.setBackgroundResource(0);
            facebookButton.setImageResource(R.drawable.facebook);
            facebookButton.setOnClickListener(facebookListener);

            frameLayout.addView(facebookButton);

    		//LINEボタン リスナー登録
            ImageButton lineButton = new ImageButton(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            lineButton.setLayoutParams(lp);
            //ボタン背景設定
            lineButton.setPadding(0,0,0,0);
            lineButton.setBackgroundResource(0);
            lineButton.setImageResource(R.drawable.line);
            lineButton.setOnClickListener(lineListener);

            frameLayout.addView(lineButton);

            Button okButton = new Button(AroundVillageBattleActivity.this);
	        lp = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(40 * scaledDensity));
	        lp.gravity = Gravity.TOP | Gravity.LEFT;
	        lp.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
	        okButton.setLayoutParams(lp);
	        okButton.setText("OK");
	        okButton.setOnClickListener(okListener);

            // OK is the only control on the panel that leaves the screen; the share buttons open
            // other apps and keep this panel in place.
            frameLayout.addView(okButton);
            ((FrameLayout) findViewById(R.id.frameLayout)).addView(frameLayout);
            
            
            //村を制圧が終わったら
            myojiYayoiUserData.updateAroundVillage("1", Integer.parseInt(aroundVillageMap.get("village_id").toString()));

	        //稲ポイントを取得して加算
	        long ineGold = IneCrypt.getInePoints(this);
			// Points are read through IneCrypt, raised by the reward and written back, after the
			// village was stored as conquered with status "1". The history row receives both the
			// reward and the new total.
			ineGold  += enemyDeleteGold;
			IneCrypt.setInePoints(this, ineGold);
			myojiYayoiUserData.insertIneUseHistory("6",
					"制圧特典", "", "ine2.png", enemyDeleteGold, ineGold);
    		// Returning here skips the loss check, so one tick never settles both outcomes.
    		return;
		} else if (villageGaugeWidth <= 0) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}

			// getAwayResident supplies the family that loses members; its population is parsed
			// from the string form of the map value.
			final Map awayResident = myojiYayoiUserData.getAwayResident();
			int loosePopulation = Integer.parseInt(awayResident.get("population").toString());
			// Above 20 members, the family loses 10 to 14 at random, from (int)(random*5)+10. At
			// 20 or fewer, the whole family is deleted and its full population is reported. For
			// example, a family of 18 is deleted and the dialog reports 18.
			if (Integer.parseInt(awayResident.get("population").toString()) > 20) {
				loosePopulation = (int) (Math.random() * 5) + 10;
				myojiYayoiUserData.decreaseResident(awayResident.get("myoji").toString(), loosePopulation);
			} else {
				loosePopulation = Integer.parseInt(awayResident.get("population").toString());
				myojiYayoiUserData.deleteMyoji(awayResident.get("myoji").toString());
			}

    		// Copied into a final local so the anonymous dialog listener can read it.
    		final int loosePopulationFinal = loosePopulation;
    		
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
    		
            // Both loss dialogs can't be cancelled, so the only way out is OK, which opens the
            // second dialog and then the village list.
            builder.setCancelable(false);
            builder.setTitle("戦いに敗北・・・");
            builder.setMessage("次回の戦いに向け、装備を強化してください！");
            
            // OKボタンを押したときの指定
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	//アラートダイアログ表示
        	    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));

        	    	alertDialogBuilder.setCancelable(false);
        	    	alertDialogBuilder.setTitle("");
        	    	alertDialogBuilder.setMessage(awayResident.get("myoji").toString() + "族" + loosePopulationFinal + "人が連れ去られました");
        	    	
        	    	// OKボタンを押したときの指定
        	    	alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
        	        	public void onClick(DialogInterface dialog, int which) {
        	        		//周辺の村画面に戻る
        	            	Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
        	                startActivity(intent);
        	                finish();
        	            }
        	        });
        	    	
        	    	alertDialogBuilder.show().setCanceledOnTouchOutside(false);
                }
            });
            
            // ダイアログ表示
            builder.show().setCanceledOnTouchOutside(false);

    		// The dialogs are asynchronous, so battle() returns at once; finish() happens only
    		// from the second dialog's OK.
    		return;
        }
		
	}

	//シェアボタン リスナー登録  
	OnClickListener facebookListener = new OnClickListener() {
		// Builds a feed-dialog URL carrying the URL-encoded share text and opens it with
		// ACTION_VIEW. Any failure, including no app able to handle the intent, is only logged.
		public void onClick(View v) {
			try {
	    		//SharedPreferencesからデータ取得
	    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
	    		// The same village-conquest text, plus the store link, is built in each share
	    		// listener.
	    		String tweetText = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "村を制圧しました!!";
	    		tweetText = tweetText + " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
		        String twitterURI = "https://www.facebook.com/dialog/feed?"
		            + "app_id=YOUR_FACEBOOK_APP_ID&display=popup&"
		            + "description=" + URLEncoder.encode(tweetText, "utf-8") + "&"
		            + "link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&"
		            + "redirect_uri=https://village-site.example";
		        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterURI));
		        // NEW_TASK together with MULTIPLE_TASK opens the share target in a task of its own
		        // instead of on top of the battle screen.
		        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(mIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };

	//ツィートボタン リスナー登録  
	OnClickListener tweetListener = new OnClickListener() {
		// Adds a hashtag to the shared text and URL-encodes the whole text as UTF-8 into the text
		// parameter of the tweet intent.
		public void onClick(View v) {
			try {
	    		//SharedPreferencesからデータ取得
	    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				
	    		String tweetText = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "村を制圧しました!!";
	    		tweetText = tweetText + " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
	        	
		        // 作成したURIに移動する。
	    		String twitterURI = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweetText, "utf-8");
		        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(twitterURI));
		        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(mIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };

	//LINEボタン リスナー登録  
	OnClickListener lineListener = new OnClickListener() {
		public void onClick(View v) {
			try {
		        // Uriを指定して、ＬＩＮＥに行く。
		        PackageManager pm = getPackageManager();
		        try {
		            //インストールチェック
		            pm.getApplicationInfo("jp.naver.line.android", 0);
		
		    		//SharedPreferencesからデータ取得
		    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					
		    		String tweetText = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "村を制圧しました!!";
		    		tweetText = tweetText + " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
		        	
		        	// The whole text, link included, is URL-encoded into the path after msg/text/.
		        	Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(tweetText, "utf-8"));
		            Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
		    		mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		            startActivity(mIntent);
		        } catch (NameNotFoundException e) {
		        	//ＬＩＮＥを持っていなかったことをお知らせする用ダイアログ表示
			    	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));

			    	alertDialogBuilder.setTitle("");
			    	alertDialogBuilder.setMessage("LINEがインストールされていません");
			    	
			    	// OKボタンを押したときの指定
			    	alertDialogBuilder.setPositiveButton("OK", null);
			    	
			    	alertDialogBuilder.show().setCanceledOnTouchOutside(false);
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
    };
    
    //Ｏｋボタンのリスナー登録
    OnClickListener okListener = new OnClickListener() {
		// Runs after a win. The conquered count is read after battle() has already stored this
		// village, so this win is included. Exactly 10, 15 or 22 grants that milestone's item and
		// shows a result dialog; any other count returns straight to the village list.
		public void onClick(View v) {
    		//SharedPreferencesからデータ取得
    		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();

			int underControllAroundVillage = myojiYayoiUserData.getUnderControllAroundVillage();
			// Each milestone builds an item map with the same keys, inserts it with insertItem,
			// and shows result_dialog with the item's name and image. The dialog's OK then goes
			// through resultDialogListener.
			if (underControllAroundVillage == 10) {
	    		//アイテムを追加
			    final Map newItemMap = new HashMap();
			    newItemMap.put("item_id", 115);
			    newItemMap.put("item_name", "鉄のよろい");
			    newItemMap.put("item_kind", "2");
			    newItemMap.put("item_text", "戦闘力がUP");
			    newItemMap.put("item_image", "IronYoroi.png");
			    newItemMap.put("item_effect", "03");
			    newItemMap.put("item_effect_time", 0);
			    // Here item_effect_percent is a double, while the other milestones pass an int;
			    // insertItem receives whichever type is given.
			    newItemMap.put("item_effect_percent", 4.5);

	        	myojiYayoiUserData.insertItem(newItemMap);

	            //ダイアログ表示  
		        final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
		        dialog.setContentView(R.layout.result_dialog);
		        dialog.setTitle(null);   
		        dialog.setCancelable(false);

			    dialog.setCanceledOnTouchOutside(false);
	            //タイトルとメッセージ設定
			    ((TextView) dialog.findViewById(R.id.titleTextView)).setText("入手アイテム");
			    ((TextView) dialog.findViewById(R.id.messageTextView)).setText("おめでとうございます。" + newItemMap.get("item_name").toString() + "を手に入れました！");

	    		try {
	    			//図の名前作成
	    			String folderName = "";
	    			// The same kind-to-folder mapping as in onCreate picks the asset path of the
	    			// new item's image.
	    			if (newItemMap.get("item_kind").toString().equals("1")) {
	    				folderName = "item/1/";
	    			} else if (newItemMap.get("item_kind").toString().equals("2")) {
	    				folderName = "item/2/";
	    			} else if (newItemMap.get("item_kind").toString().equals("3")) {
	    				folderName = "item/3/";
	    			} else if (newItemMap.get("item_kind").toString().equals("4")) {
	    				folderName = "item/4/";
	    			}

					//ファイル名を指定して読み込み、ソフトリファレンスを作成
    				InputStream inputStream = getResources().getAssets().open(folderName + newItemMap.get("item_image").toString());
    				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
  					SoftReference reference = new SoftReference(bitmap);

	    			//画像をimageViewに指定
			        ((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap) reference.get());

    				//クローズ
    				inputStream.close();
	    			
				} catch (Exception e) {
					//かんけいなし（画像が無ければＯＫ）
				}

	            View okButton = dialog.findViewById(R.id.okButton);
	            okButton.setOnClickListener(resultDialogListener);
	            // The method returns without finishing, so the activity stays until the dialog's
	            // OK is pressed.
	            dialog.show();

	    		return;
			} else if (underControllAroundVillage == 15) {
	    		//アイテムを追加
			    final Map newItemMap = new HashMap();

			    // The count-15 milestone item uses kind 4, so its image is looked up under
			    // item/4/.
			    newItemMap.put("item_id", 116);
			    newItemMap.put("item_name", "幻の青銅の魚");
			    newItemMap.put("item_kind", "4");
			    newItemMap.put("item_text", "とても珍しい魚");
			    newItemMap.put("item_image", "RareFish.png");
			    newItemMap.put("item_effect", "21");
			    newItemMap.put("item_effect_time", 0);
			    newItemMap.put("item_effect_percent", 100);

	        	myojiYayoiUserData.insertItem(newItemMap);

	            //ダイアログ表示  
		        final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
		        dialog.setContentView(R.layout.result_dialog);
		        dialog.setTitle(null);   
		        dialog.setCancelable(false);

			    dialog.setCanceledOnTouchOutside(false);
	            //タイトルとメッセージ設定
			    ((TextView) dialog.findViewById(R.id.titleTextView)).setText("入手アイテム");
			    ((TextView) dialog.findViewById(R.id.messageTextView)).setText("おめでとうございます。" + newItemMap.get("item_name").toString() + "を手に入れました！");

	    		try {
	    			//図の名前作成
	    			String folderName = "";
	    			if (newItemMap.get("item_kind").toString().equals("1")) {
	    				folderName = "item/1/";
	    			} else if (newItemMap.get("item_kind").toString().equals("2")) {
	    				folderName = "item/2/";
	    			} else if (newItemMap.get("item_kind").toString().equals("3")) {
	    				folderName = "item/3/";
	    			} else if (newItemMap.get("item_kind").toString().equals("4")) {
	    				folderName = "item/4/";
	    			}

					//ファイル名を指定して読み込み、ソフトリファレンスを作成
    				InputStream inputStream = getResources().getAssets().open(folderName + newItemMap.get("item_image").toString());
    				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
  					SoftReference reference = new SoftReference(bitmap);

	    			//画像をimageViewに指定
			        ((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap) reference.get());

    				//クローズ
    				inputStream.close();
	    			
				} catch (Exception e) {
					//かんけいなし（画像が無ければＯＫ）
				}

	            View okButton = dialog.findViewById(R.id.okButton);
	            okButton.setOnClickListener(resultDialogListener);
	            dialog.show();

	    		return;
			} else if (underControllAroundVillage == 22) {
	    		//アイテムを追加
			    final Map newItemMap = new HashMap();

			    // The count-22 milestone item is also kind 4, with its image file named after its
			    // id.
			    newItemMap.put("item_id", 196);
			    newItemMap.put("item_name", "川を渡る木の船");
			    newItemMap.put("item_kind", "4");
			    newItemMap.put("item_text", "次のステージに行くことができる");
			    newItemMap.put("item_image", "196.png");
			    newItemMap.put("item_effect", "32");
			    newItemMap.put("item_effect_time", 0);
			    newItemMap.put("item_effect_percent", 100);

	        	myojiYayoiUserData.insertItem(newItemMap);

	            //ダイアログ表示  
		        final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
		        dialog.setContentView(R.layout.result_dialog);
		        dialog.setTitle(null);   
		        dialog.setCancelable(false);

			    dialog.setCanceledOnTouchOutside(false);
	            //タイトルとメッセージ設定
			    ((TextView) dialog.findViewById(R.id.titleTextView)).setText("入手アイテム");
			    ((TextView) dialog.findViewById(R.id.messageTextView)).setText("おめでとうございます。" + newItemMap.get("item_name").toString() + "を手に入れました！");

	    		try {
	    			//図の名前作成
	    			String folderName = "";
	    			if (newItemMap.get("item_kind").toString().equals("1")) {
	    				folderName = "item/1/";
	    			} else if (newItemMap.get("item_kind").toString().equals("2")) {
	    				folderName = "item/2/";
	    			} else if (newItemMap.get("item_kind").toString().equals("3")) {
	    				folderName = "item/3/";
	    			} else if (newItemMap.get("item_kind").toString().equals("4")) {
	    				folderName = "item/4/";
	    			}

					//ファイル名を指定して読み込み、ソフトリファレンスを作成
    				InputStream inputStream = getResources().getAssets().open(folderName + newItemMap.get("item_image").toString());
					Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
  					SoftReference reference = new SoftReference(bitmap);

	    			//画像をimageViewに指定
			        ((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap((Bitmap) reference.get());

    				//クローズ
    				inputStream.close();
	    			
				} catch (Exception e) {
					//かんけいなし（画像が無ければＯＫ）
				}

	            View okButton = dialog.findViewById(R.id.okButton);
	            okButton.setOnClickListener(resultDialogListener);
	            dialog.show();

	    		return;
			} else {
	    		// Counts without a milestone go straight back to the list and close this screen.
	    		Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
	            startActivity(intent);
	            finish();
			}

			return;
        }
	};

  	//結果ダイアログＯＫボタンのリスナー登録
  	OnClickListener resultDialogListener = new OnClickListener() {
  		// Shared by all three milestone dialogs; it opens the village list and finishes the battle
  		// screen.
  		public void onClick(View v) {
			Intent intent = new Intent(AroundVillageBattleActivity.this, AroundVillageActivity.class);
            startActivity(intent);
            finish();
  		}
  	};

	//アイテムリスナー登録
    OnClickListener itemListener = new OnClickListener() {
        // Opens the equipped items in a dialog that reuses the ine history layouts. The list is
        // read once per tap, so the adapter works on that snapshot.
        public void onClick(View v) {
        	//すべての装備中のアイテムを取得
			final List<Map<String, Object>> list = myojiYayoiUserData.getFitItems();
		    final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillageBattleActivity.this, R.style.MyDialogTheme));
		    dialog.setContentView(R.layout.ine_history_dialog);
		    dialog.setTitle("装備中アイテム");

		    final ListView listView = (ListView) dialog.findViewById(R.id.listView);
		    final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

			BaseAdapter adapter = new BaseAdapter() {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
		            // Each row is inflated anew; convertView is not reused.
		            View v = layoutInflater.inflate(R.layout.ine_history_list, null);

		            final ImageView imageView = (ImageView) v.findViewById(R.id.imageView);
		            TextView nameTextView = (TextView) v.findViewById(R.id.nameTextView);
		            TextView descriptionTextView = (TextView) v.findViewById(R.id.descriptionTextView);

		    		// position indexes the snapshot list directly, and getCount bounds it by the
		    		// same list.
		    		Map map = list.get(position);
		            
		    		try {
		    			//図の名前作成
		    			String folderName = "";
		    			if (map.get("item_kind").toString().equals("1")) {
		    				folderName = "item/1/";
		    			} else if (map.get("item_kind").toString().equals("2")) {
		    				folderName = "item/2/";
		    			} else if (map.get("item_kind").toString().equals("3")) {
		    				folderName = "item/3/";
		    			} else if (map.get("item_kind").toString().equals("4")) {
		    				folderName = "item/4/";
		    			}

						//ファイル名を指定して読み込み、ソフトリファレンスを作成
	    				InputStream inputStream = getResources().getAssets().open(folderName + map.get("item_image").toString());
	    				Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
	  					SoftReference reference = new SoftReference(bitmap);

		    			//画像をimageViewに指定
				        imageView.setImageBitmap((Bitmap) reference.get());

	    				//クローズ
	    				inputStream.close();
		    			
					} catch (Exception e) {
						//かんけいなし（画像が無ければＯＫ）
					}

		            //名前設定
		    	    NumberFormat numberFormat = NumberFormat.getNumberInstance();
		            // item_count is parsed as an int and formatted with the locale's grouping; for
		            // example, 1200 shows as 1,200 in an English locale.
		            nameTextView.setText(map.get("item_name").toString() + " x" + numberFormat.format(Integer.parseInt(map.get("item_count").toString())));
		            descriptionTextView.setText(map.get("item_text").toString());
		            return v;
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
					// The position doubles as the row id because the rows have no stable key here.
					return position;
				}
			};
			
		    listView.setAdapter(adapter);

		    View okButton = dialog.findViewById(R.id.okButton);
		    okButton.setOnClickListener(new OnClickListener() {
		        public void onClick(View v) {
		        	// Only closes the dialog; the pre-battle screen stays as it was.
		        	dialog.dismiss();
		        	
		        }
		    });

		    dialog.show();

        }
    };
 
}
