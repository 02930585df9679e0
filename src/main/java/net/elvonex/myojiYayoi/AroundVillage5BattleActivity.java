/*
 * Runs one timed battle against a neighbouring village, described by the "aroundVillageMap" intent
 * extra, and then records the result. onCreate fills an intro screen with the enemy picture and
 * the player's equipped items. startListener builds two shrinking gauges and starts a Timer. The
 * Timer's task posts each tick to mHandler, so battle() runs on the UI thread and takes one turn
 * at a time, alternating between the player and the enemy. When a gauge empties, battle() cancels
 * the timer and shows a victory panel (points reward plus share and OK buttons) or two loss
 * dialogs that remove residents and return to AroundVillage5Activity.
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
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.myoji_yurai.util.string.IneCrypt;

/**
 * Battle screen; the state below is shared between onCreate, startListener, battle() and the click
 * listeners.
 */
public class AroundVillage5BattleActivity extends TemplateActivity {

	//自作のMyojiYayoiDataのインスタンス
	MyojiYayoiData myojiYayoiData;
	//自作のMyojiYayoiDataのデータベース
	SQLiteDatabase myojiYayoiDataDb;
	//自作のMyojiYayoiUserDataのインスタンス
	MyojiYayoiUserData myojiYayoiUserData;
	//自作のMyojiYayoiUserDataのデータベース
	SQLiteDatabase myojiYayoiUserDataDb;

	/**
	 * Both players are created once in onCreate and started on every hit or on a win, but only
	 * when the "music" preference is "1".
	 */
	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;

	/**
	 * Enemy village row from the intent; the code reads the keys "village_name" and "village_id"
	 * and expects both values to be non-null.
	 */
	Map aroundVillageMap;

	/**
	 * Created only by startListener; battle() and onDestroy cancel it and set it to null.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created on the thread that constructs the activity, so runnables posted from the Timer
	 * thread run there instead of on the Timer thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Gauge views are added by startListener, and their widths in pixels are the remaining
	 * strength of each side.
	 */
	View enemyGaugeView;
	View villageGaugeView;
	TextView attackTextView;
	/**
	 * Holds DisplayMetrics.density, the dp-to-pixel factor; for example, with density 2.0 a 200 dp
	 * gauge starts 400 px wide.
	 */
	float scaledDensity;
	/**
	 * Even values mean the player attacks and odd values mean the enemy attacks; it starts at 0,
	 * so the player always strikes first.
	 */
	int turn;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Bonus percentage from getFitEffect, used to raise outgoing damage and to lower incoming
	 * damage in battle().
	 */
	double itemEffect;
	int rareBonus;

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //このActivityを表示
        setContentView(R.layout.around_village5_battle);

        // When restored with non-empty saved state, aroundVillageMap is read again from the
        // original intent extras.
        if (savedInstanceState != null && !savedInstanceState.isEmpty()){
        	// With a non-empty saved state, the map is read straight from the extras again without
        	// the missing-map redirect below.
        	aroundVillageMap = (Map) this.getIntent().getExtras().getSerializable("aroundVillageMap");
        }else{
        	// If there are extras but no map, the screen cannot describe a battle, so it opens
        	// AroundVillage5Activity and finishes; the return skips all later setup.
        	if(this.getIntent().getExtras() != null){
        		if(this.getIntent().getExtras().get("aroundVillageMap") == null){
                	Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
                	AroundVillage5BattleActivity.this.startActivity(intent);
        			AroundVillage5BattleActivity.this.finish();
        			return;
        		}else{
        			aroundVillageMap = (Map) this.getIntent().getExtras().getSerializable("aroundVillageMap");
        		}
        	}
 		}

        //自作のMyojiYayoiDataのインスタンスを取得
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        //自作のMyojiYayoiDataのデータベースを取得
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

        //自作のMyojiYayoiUserDataのインスタンスを取得
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        //自作のMyojiYayoiUserDataのデータベースを取得
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		//ミュージック取得
		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		// The title shows the enemy name from the map; this line throws if the map or its
		// "village_name" entry is null.
		titleTextView.setText(aroundVillageMap.get("village_name").toString() + "に攻め入りました");

		TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
		// Random enemy population from 1000 to 1999, shown only here; battle() never reads it.
		enemyTextView.setText("敵の情報:住民数" + ((int)(Math.random() * 1000) + 1000));

		List fitItems = myojiYayoiUserData.getFitItems();
		String villageText = "";
		// "装備なし" appears only when nothing is equipped; otherwise villageText stays empty and the
		// item icons represent the equipment.
		if(fitItems.size() == 0){
			villageText = "装備なし";
		}else{
			int cnt = 0;
			for(int i = 0; i < fitItems.size(); i++){
				// Only the first four items are drawn, because the layout has just four item image
				// views.
				if(i < 4){
					Map fitItemMap = (Map)fitItems.get(i);

					try{
						AssetManager assets = this.getResources().getAssets();
						InputStream inputStream = null;
						String filePath = "";
						// Item kinds "1" to "4" select asset subfolders; any other kind leaves the
						// prefix empty, so the file is looked up at the assets root.
						if(fitItemMap.get("item_kind").toString().equals("1")){
							filePath = "item/1/";
						}else if(fitItemMap.get("item_kind").toString().equals("2")){
							filePath = "item/2/";
						} else if (fitItemMap.get("item_kind").toString().equals("3")) {
							filePath = "item/3/";
						} else if (fitItemMap.get("item_kind").toString().equals("4")) {
							filePath = "item/4/";
						}
						// A missing or unreadable asset throws here; the catch prints it and the
						// loop moves on to the next item.
						inputStream = assets.open(filePath + fitItemMap.get("item_image").toString());

						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						SoftReference softBitmap = new SoftReference(bitmap);

						//画像幅を標準密度の幅に合わせる
						FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(30 * scaledDensity));

						//表示位置設定
						params2.gravity = Gravity.LEFT | Gravity.TOP;
						params2.setMargins((int)((125 + (30 * cnt)) * scaledDensity), (int)(15 * scaledDensity), 0, 0);

						inputStream.close();
						// The list index i chooses the image view, so item i always appears in
						// itemImageView(i+1).
						if(i == 0){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView1);
							imageView.setImageBitmap((Bitmap)softBitmap.get());
						}else if(i == 1){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView2);
							imageView.setImageBitmap((Bitmap)softBitmap.get());
						}else if(i == 2){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView3);
							imageView.setImageBitmap((Bitmap)softBitmap.get());
						}else if(i == 3){
							ImageView imageView = (ImageView)findViewById(R.id.itemImageView4);
							imageView.setImageBitmap((Bitmap)softBitmap.get());
						}

					}catch (Exception e) {
						e.printStackTrace();
					}
					cnt++;
				}
			}
		}
		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		villageTextView.setText(prefs.getString("myoji", "") + "村の情報:" + villageText);

		//ターン
		turn = 0;

		//敵の画像描画
		try{
			ImageView enemyImageView = (ImageView)findViewById(R.id.enemyImageView);
			AssetManager assets = this.getResources().getAssets();

			InputStream inputStream = null;
			// The enemy picture file name is built from the village id, e.g. id 3 gives
			// "commander5/aroundVillageEnemy5_3.png"; if it fails to load, the view keeps its
			// layout image.
			inputStream = assets.open("commander5/" + "aroundVillageEnemy5_"+ aroundVillageMap.get("village_id").toString() + ".png");
			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

			SoftReference softBitmap = new SoftReference( bitmap );

			//Imageにセット
			enemyImageView.setImageBitmap( (Bitmap)softBitmap.get() );
			inputStream.close();

		}catch (Exception e) {
			 e.printStackTrace();
		}

		itemEffect = myojiYayoiUserData.getFitEffect();
		TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
		// The displayed multiplier is twice the effect, rounded up; for example, an effect of 12.3
		// gives 24.6, shown as "x 25".
		powerRateTextView.setText("x " + Integer.toString((int)Math.ceil(itemEffect * 2)));

		rareBonus = 0;

		// It must be set before the start button is tapped, because every size and margin that
		// startListener and battle() compute is multiplied by it.
		scaledDensity = this.getResources().getDisplayMetrics().density;

		Button okButton = (Button)findViewById(R.id.startButton);
		// The village info label also opens the equipped-items dialog.
		okButton.setOnClickListener(startListener);
		villageTextView.setOnClickListener(itemListener);
    }

	/**
	 * Runs once per screen, because it hides the start button along with the other intro views
	 * before building the battle layout.
	 */
	OnClickListener startListener = new OnClickListener() {
		public void onClick(View view) {

	        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

	        //titleTextViewを消す
	        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	        titleTextView.setVisibility(View.INVISIBLE);
	        TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
	        enemyTextView.setVisibility(View.INVISIBLE);
	        FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
	        villageFrameLayout.setVisibility(View.INVISIBLE);
	        Button startButton = (Button)findViewById(R.id.startButton);
	        startButton.setVisibility(View.INVISIBLE);

	        //敵側のゲージ
	        enemyGaugeView = new View(AroundVillage5BattleActivity.this);
	        enemyGaugeView.setBackgroundColor(Color.RED);
	        // Both gauges start at 200 dp by 20 dp; battle() sets the same margins again each time
	        // it replaces their layout params, so they stay in place as they shrink.
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			//レイアウト設定
			params.gravity = Gravity.LEFT | Gravity.TOP;
			// Enemy gauge at (60, 60) dp; its labels sit above it and at both ends ("0%" on the
			// left, "100%" on the right).
			params.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(params);

	        //自村側のゲージ
	        villageGaugeView = new View(AroundVillage5BattleActivity.this);
	        villageGaugeView.setBackgroundColor(Color.BLUE);
	        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
			//レイアウト設定
			params2.gravity = Gravity.LEFT | Gravity.TOP;
			// Player gauge at (60, 400) dp, mirrored by its own labels at y 360 to 400 dp.
			params2.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(params2);

			FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayout);
			layout.addView(enemyGaugeView);
			layout.addView(villageGaugeView);

			//ラベル追加
			TextView textView = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params3.gravity = Gravity.LEFT | Gravity.TOP;
			params3.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
			textView.setLayoutParams(params3);
			textView.setText("敵:" + aroundVillageMap.get("village_name"));
			layout.addView(textView);

			//ラベル追加
			TextView textView2 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params4.gravity = Gravity.LEFT | Gravity.TOP;
			params4.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
			textView2.setLayoutParams(params4);
			textView2.setText("戦闘力");
			layout.addView(textView2);

			//ラベル追加
			TextView textView3 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params5.gravity = Gravity.LEFT | Gravity.TOP;
			params5.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			textView3.setLayoutParams(params5);
			textView3.setText("0%");
			layout.addView(textView3);

			//ラベル追加
			TextView textView4 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params6.gravity = Gravity.LEFT | Gravity.TOP;
			params6.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			textView4.setLayoutParams(params6);
			textView4.setText("100%");
			layout.addView(textView4);

			//ラベル追加
			TextView textView5 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params7.gravity = Gravity.LEFT | Gravity.TOP;
			params7.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
			textView5.setLayoutParams(params7);
			textView5.setText(prefs.getString("myoji", "") + "村");
			layout.addView(textView5);

			//ラベル追加
			TextView textView6 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params8 = new FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params8.gravity = Gravity.LEFT | Gravity.TOP;
			params8.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
			textView6.setLayoutParams(params8);
			textView6.setText("戦闘力");
			layout.addView(textView6);

			//ラベル追加
			TextView textView7 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params9 = new FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params9.gravity = Gravity.LEFT | Gravity.TOP;
			params9.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			textView7.setLayoutParams(params9);
			textView7.setText("0%");
			layout.addView(textView7);

			//ラベル追加
			TextView textView8 = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params10 = new FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
			//表示位置設定
			params10.gravity = Gravity.LEFT | Gravity.TOP;
			params10.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			textView8.setLayoutParams(params10);
			textView8.setText("100%");
			layout.addView(textView8);

			//攻撃ラベル追加
			attackTextView = new TextView(AroundVillage5BattleActivity.this);
			//大きさを変更
			FrameLayout.LayoutParams params11 = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
			//表示位置設定
			params11.gravity = Gravity.LEFT | Gravity.TOP;
			params11.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
			attackTextView.setLayoutParams(params11);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			// attackTextView is kept in a field because battle() rewrites it every turn to say who
			// attacked.
			layout.addView(attackTextView);

			//タイマー生成
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			// The first turn comes after 1 second and later turns every 1.5 seconds; the Timer is
			// a daemon thread, so it does not keep the process alive.
			mTimer.schedule(timerTask, 1000, 1500);
		}
	};

	/**
	 * The back key is swallowed, so the screen can be left only through the result buttons and
	 * dialogs.
	 */
	@Override
	public void onBackPressed() {

     }

	@Override
    protected void onResume() {
        super.onResume();
		// The battle music starts on every resume, including after returning from a share app.
		BgmManager.newIntance(this).playSound(R.raw.shippuu_jinrai);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause only marks a stop request; onStop performs the stop if the mode is still
        // STOP_REQUESTED at that point.
        BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    /**
     * Cancelling the Timer and clearing mHandler stops queued battle() calls from touching views
     * after the activity is gone.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStart(){
    	super.onStart();
    }

    /**
     * onStop checks that the mode is still STOP_REQUESTED before passing -1 to playSound.
     */
    @Override
	public void onStop(){
		super.onStop();

		//画面を離れる時にBGMが停止されていない場合再生を停止する
	    if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
	    	BgmManager.newIntance(this).playSound(-1);
	    }
	}

    /**
     * The Timer thread must not touch views, so each tick only posts battle() to mHandler.
     */
    class MyTimerTask extends TimerTask {
		public void run() {

			mHandler.post(new Runnable() {
			public void run() {

				battle();
			}});
		  }
		}

	/**
	 * Handles one turn per tick: it shrinks one gauge, then checks for a win (enemy gauge empty)
	 * before a loss (player gauge empty).
	 */
	void battle(){

        SharedPreferences prefs = this.getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        SharedPreferences.Editor myojiData = prefs.edit();
        // The time of every turn is saved under "battleTime"; commit writes synchronously on the
        // UI thread.
        myojiData.putLong("battleTime", System.currentTimeMillis());
		myojiData.commit();

		// Villages below 1000 residents get a fixed 200. From 1000 up the value is the population
		// / 5 in integer division, e.g. 2503 gives 500.
		int vilPop = myojiYayoiUserData.getPopulation();
		double defensePower = 0;

		if(vilPop > 100){
			defensePower = vilPop / 5;
		}
		if(vilPop < 1000){
			defensePower = 200;
		}

		// These hold the width from the last layout pass; only the attacked side's value is
		// recomputed below, so the other keeps its current width for the end checks.
		int enemyGaugeWidth = enemyGaugeView.getWidth();
		int villageGaugeWidth = villageGaugeView.getWidth();

		AudioManager audioManager = null;

		if(turn % 2 == 0){
    		//自軍が攻撃中
    		attackTextView.setText("　" + prefs.getString("myoji", "") + "村の攻撃\n　敵にダメージを与えた");
    		// Player damage is random in [0, 60·density) px plus the item bonus. For example, a
    		// roll of 100 with itemEffect 40 adds (int)(100·40/100·0.05) = 2, giving 102 px.
    		enemyImageWrapAnimationCount = 0;

    		//自軍の攻撃力(0から60をランダム)
    		int myPower1 = (int)(Math.random() * 60 * scaledDensity);
    		//アイテム効果で攻撃力を上げる
    		int myPower2 = myPower1 + (int)(myPower1 * itemEffect / 100 * 0.05);

    		//敵のゲージを削る
    		if(myPower2 > enemyGaugeView.getWidth()){
    			// Damage is capped at the current width, so the new width bottoms out at exactly
    			// 0, which triggers the win check.
    			myPower2 = enemyGaugeView.getWidth();
    		}
    		if(myPower2 < 0){
    			myPower2 = 1;
    		}
			// getWidth reflects the previous tick's params, because the 1.5 second gap allows a
			// layout pass between turns.
			enemyGaugeWidth = enemyGaugeView.getWidth() - myPower2;

			// Shrinking is done by replacing the layout params with the reduced width; the margins
			// must be set again, since a new params object starts without them.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - myPower2, (int)(20 * scaledDensity));
			//レイアウト設定
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(params);
			enemyGaugeView.invalidate();

			//サウンドモードの取得
			audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
			audioManager.getRingerMode();
			//音楽設定がオンの場合だけ音を出す
			if(shortSoundHit != null && prefs.getString("music", "1").equals("1")){
				//ミュージック再生
				shortSoundHit.start();
			}
    	}else{
    		//自軍が攻撃を受けてる
    		attackTextView.setText("　" + aroundVillageMap.get("village_name").toString() + "の攻撃\n　敵からダメージを受けた");
    		// Enemy damage starts from a roll in [0, 55·density). The item bonus is subtracted and
    		// defensePower percent of the roll is added. For example, a roll of 30 with itemEffect
    		// 40 and defensePower 200 gives 30 − 0 + 60 = 90 px.
    		enemyImageWrapAnimationCount = 0;

    		//敵の攻撃力(0から55をランダム)
    		int enemyPower1 = (int)(Math.random() * 55 * scaledDensity);
    		//アイテム効果で防御力を上げる
    		int enemyPower2 = enemyPower1 - (int)(enemyPower1 * itemEffect / 100 * 0.05) + (int)(enemyPower1 * defensePower / 100);

    		//防御側のゲージを削る
    		if(enemyPower2 > villageGaugeView.getWidth()){
    			// The same cap as the attack branch, so the player gauge reaches 0 at the lowest.
    			enemyPower2 = villageGaugeView.getWidth();
    		}

    		if(enemyPower2 < 0){
    			enemyPower2 = 1;
    		}

			// This computed width, not a new getWidth call, decides the loss check below during
			// this tick.
			villageGaugeWidth = villageGaugeView.getWidth() - enemyPower2;

			// Rebuilds the player gauge params at its fixed (60, 400) dp position with the reduced
			// width.
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - enemyPower2, (int)(20 * scaledDensity));
			//レイアウト設定
			params2.gravity = Gravity.LEFT | Gravity.TOP;
			params2.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(params2);
			villageGaugeView.invalidate();

			//サウンドモードの取得
			audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
			audioManager.getRingerMode();
			//音楽設定がオンの場合だけ音を出す
			if(shortSoundHit != null && prefs.getString("music", "1").equals("1")){
				//ミュージック再生
				shortSoundHit.start();
			}
    	}
		// The increment follows both branches, so turns strictly alternate no matter which side
		// struck.
		turn++;

        // The win is tested first. The two sides cannot both reach 0 in one tick, since only one
        // gauge shrinks per turn.
        if(enemyGaugeWidth <= 0){
        	//一部領土を獲得

	    	//タイマーの解放
	    	if(mTimer != null) {
		  		// Cancelling here stops later ticks; setting mTimer to null also makes the
		  		// onDestroy cleanup skip it.
		  		mTimer.cancel();
		  		mTimer = null;
			}

			//サウンドモードの取得
			audioManager = (AudioManager)getSystemService( AUDIO_SERVICE );
			audioManager.getRingerMode();
			//音楽設定がオンの場合だけ音を出す
			if(shortSoundWin != null && prefs.getString("music", "1").equals("1")){
				//ミュージック再生
				shortSoundWin.start();
			}

			//ストーリー結果表示
			FrameLayout storyResultLayout = new FrameLayout(this);
			// The result panel is a 240 × 220 dp overlay added on top of the battle frame, holding
			// the message, three share buttons and OK.
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
			//レイアウト設定
			params.gravity = Gravity.LEFT | Gravity.TOP;
			params.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
			storyResultLayout.setLayoutParams(params);
			storyResultLayout.setBackgroundResource(R.drawable.attack_back);

			TextView textView = new TextView(this);
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
			//レイアウト設定
			params2.gravity = Gravity.LEFT | Gravity.TOP;
			params2.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
			textView.setLayoutParams(params2);
			// This reward text must stay in line with the 20000 added to inePoints below.
			textView.setText("戦いに勝利!!20,000稲獲得");
			storyResultLayout.addView(textView);

			ImageButton twitterImageButton = new ImageButton(this);
			//大きさを変更
			FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			//表示位置設定
			params3.gravity = Gravity.LEFT | Gravity.TOP;
			params3.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			twitterImageButton.setLayoutParams(params3);
			twitterImageButton.setPadding(0, 0, 0, 0);
			twitterImageButton.setBackgroundResource(0);
			twitterImageButton.setImageResource(R.drawable.twitter);
			//選択した事をリスナーに通知
			twitterImageButton.setOnClickListener(tweetListener);
			storyResultLayout.addView(twitterImageButton);

			ImageButton facebookImageButton = new ImageButton(this);
			//大きさを変更
			FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			//表示位置設定
			params4.gravity = Gravity.LEFT | Gravity.TOP;
			params4.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			facebookImageButton.setLayoutParams(params4);
			facebookImageButton.setPadding(0, 0, 0, 0);
			facebookImageButton.setBackgroundResource(0);
			facebookImageButton.setImageResource(R.drawable.facebook);
			//選択した事をリスナーに通知
			facebookImageButton.setOnClickListener(facebookListener);
			storyResultLayout.addView(facebookImageButton);

			ImageButton lineImageButton = new ImageButton(this);
			//大きさを変更
			FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
			//表示位置設定
			params5.gravity = Gravity.LEFT | Gravity.TOP;
			params5.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
			lineImageButton.setLayoutParams(params5);
			lineImageButton.setPadding(0, 0, 0, 0);
			lineImageButton.setBackgroundResource(0);
			lineImageButton.setImageResource(R.drawable.line);
			//選択した事をリスナーに通知
			lineImageButton.setOnClickListener(lineListener);
			storyResultLayout.addView(lineImageButton);

			//OKボタン追加
			Button okButton = new Button(this);
			//大きさを変更
			FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(40 * scaledDensity));
			//表示位置設定
			params6.gravity = Gravity.LEFT | Gravity.TOP;
			params6.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
			okButton.setLayoutParams(params6);
			okButton.setText("OK");
			okButton.setOnClickListener(okListener);
			storyResultLayout.addView(okButton);

			// The panel is added last, after all its children, so it appears complete in the same
			// frame.
			FrameLayout layout = (FrameLayout)findViewById(R.id.frameLayout);
			layout.addView(storyResultLayout);

			//DBに挿入
			myojiYayoiUserData.insertAroundVillage5(Integer.parseInt(aroundVillageMap.get("village_id").toString()), aroundVillageMap.get("village_name").toString(), "1");

			// The reward is added to the stored total through IneCrypt. The new balance, e.g.
			// 5,000 + 20,000 = 25,000, is passed to the history row as well.
			long inePoints = 20000;
			//所持ポイント更新
			inePoints = IneCrypt.getInePoints(this) + inePoints;
			IneCrypt.setInePoints(this, inePoints);
			//使用履歴DBに保存
			myojiYayoiUserData.insertIneUseHistory("6", "制圧特典", "", "ine2.png", 20000L, inePoints);

        }else if(villageGaugeWidth <= 0){
        	//領土を奪われる

	    	//タイマーの解放
	    	if(mTimer != null) {
		  		mTimer.cancel();
		  		mTimer = null;
			}

            // On a loss, one resident group is chosen by getAwayResident to lose people.
            Map awayUser = myojiYayoiUserData.getAwayResident();

            // population keeps the group's full size for the delete case, so the message then
            // reports everyone as taken.
            int population = Integer.parseInt(awayUser.get("population").toString());
            if(Integer.parseInt(awayUser.get("population").toString()) > 20){
            	// Larger groups (more than 20) lose a random 10 to 14 people and survive; smaller
            	// ones are deleted outright.
            	population = (int)(Math.random() * 5) + 10;
            	myojiYayoiUserData.decreaseResident(awayUser.get("myoji").toString(), population);
            }else{
            	myojiYayoiUserData.deleteMyoji(awayUser.get("myoji").toString());
            }

            // Copied into a final local because the dialog listener below reads it after battle()
            // returns.
            final int loosePopulation = population;

            // Two dialogs that cannot be cancelled are chained: the defeat notice, then the loss
            // count, and only the second OK leaves the screen.
            new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
			    .setCancelable(false)
			    .setTitle("戦いに敗北・・・")
			    .setMessage("次回の戦いに向け、装備を強化してください！")
			    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
						// awayUser is read inside this listener, so it must stay unchanged after
						// it is assigned.
						new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme))
						    .setCancelable(false)
						    .setTitle("")
						    .setMessage(awayUser.get("myoji").toString() + "族" + loosePopulation + "人が連れ去られました")
						    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						        	// Both loss and the missing-map case lead back to
						        	// AroundVillage5Activity, and finishing this activity keeps it
						        	// off the back stack.
						        	Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
						        	AroundVillage5BattleActivity.this.startActivity(intent);
		        				 	AroundVillage5BattleActivity.this.finish();
						        }
						    })
						.show().setCanceledOnTouchOutside(false);
			        }
			    })
			.show().setCanceledOnTouchOutside(false);
        }
	}

	//ツイートボタンの処理
	OnClickListener tweetListener = new OnClickListener() {
		// Share buttons exist only on the victory panel, so each message says the named village
		// was taken.
		public void onClick(View view) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// The message is URL-encoded as UTF-8 before it goes into the query string, so its
				// Japanese text and spaces survive.
				String text = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8")));
				// NEW_TASK with MULTIPLE_TASK opens the share target in its own task, away from
				// this battle screen.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);

			}catch (Exception e) {
				// Any failure, such as no app able to view the URL, is only printed, and the panel
				// stays usable.
				e.printStackTrace();
			}
		}
	};

	//Facebookボタンの処理
	OnClickListener facebookListener = new OnClickListener() {
		public void onClick(View view) {
			try{
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				String text = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(text, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://yayoi-village.example"));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(i);

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//LINEボタンの処理
	OnClickListener lineListener = new OnClickListener() {
		// The LINE share first checks that the app's package is installed and shows a notice
		// instead of launching when it is not.
		public void onClick(View view) {
			try{
				//インスタンス化
				PackageManager pm = getPackageManager();
				// getApplicationInfo throws NameNotFoundException for a missing package, which the
				// inner catch turns into the dialog.
				try{
					//LINEがインストールされているか判定
					pm.getApplicationInfo("jp.naver.line.android", 0);

					//LINE　インストール済み処理

					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

					Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode("【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ", "utf-8"));
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(i);


				} catch (PackageManager.NameNotFoundException e) {
					//LINE　未インストール処理
					new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme))
					    .setTitle("") // ｱﾗｰﾄﾀﾞｲｱﾛｸﾞ ﾀｲﾄﾙ ﾀﾞｲｱﾛｸﾞのタイトルを設定
					    .setMessage("LINEがインストールされていません")  // ｱﾗｰﾄﾀﾞｲｱﾛｸﾞ ﾒｯｾｰｼﾞ ﾀﾞｲｱﾛｸﾞメッセージ欄を設定
					    .setPositiveButton("OK", null)
					.show().setCanceledOnTouchOutside(false);
				}

			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	//OKボタンの処理
	OnClickListener okListener = new OnClickListener() {
		// The victory OK button chooses where to go next, based on the count returned by
		// getUnderControllAroundVillage5.
		public void onClick(View view) {

			//SharedPreferencesのインスタンスを取得
	        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

	        SharedPreferences.Editor myojiData = prefs.edit();

	        // A return value of exactly 6 shows a closing dialog and moves to GameOverActivity;
	        // any other value goes back to the village list.
	        if(myojiYayoiUserData.getUnderControllAroundVillage5() == 6){
				new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme))
			    .setTitle("狗邪韓国")
			    .setMessage("狗邪韓国の乱を鎮圧しました")
			    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// The dialog's OK starts GameOverActivity and finishes this activity
				        	// so the battle cannot be reached with back.
				        	Intent intent = new Intent(AroundVillage5BattleActivity.this, GameOverActivity.class);
				        	AroundVillage5BattleActivity.this.startActivity(intent);
				        	AroundVillage5BattleActivity.this.finish();
				        }
				    })
				.show().setCanceledOnTouchOutside(false);

	        }else{
	        	// Same exit as the loss path, so both outcomes return to AroundVillage5Activity.
	        	Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
	        	AroundVillage5BattleActivity.this.startActivity(intent);
	        	AroundVillage5BattleActivity.this.finish();
	        }
		}
	};

	//OKボタンをタップした時の処理
	OnClickListener resultDialogListener = new OnClickListener() {
		// Opens AroundVillage5Activity and finishes this screen, like the other exits.
		public void onClick(View view) {
			Intent intent = new Intent(AroundVillage5BattleActivity.this, AroundVillage5Activity.class);
			AroundVillage5BattleActivity.this.startActivity(intent);
        	AroundVillage5BattleActivity.this.finish();
		}
	};

	//装備アイテムリスナー
	OnClickListener itemListener = new OnClickListener() {
		// Shows the full equipped list, with no four-item limit, in a dialog that reuses the
		// history dialog and row layouts.
		public void onClick(View view) {

			// The list is loaded again on each tap and captured as final for the adapter.
			final List list = myojiYayoiUserData.getFitItems();

			// 共通のダイアログ　クラスとレイアウトを適用
			final Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage5BattleActivity.this, R.style.MyDialogTheme));
			dialog.setContentView(R.layout.ine_history_dialog);
			dialog.setTitle("装備中アイテム");

			//layoutResIdで指定したxmlからView（画面部品）を取得
			ListView itemListView = (ListView)dialog.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater)AroundVillage5BattleActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The adapter indexes straight into the list; position is also the item id, and the
			// count equals the list size.
			itemListView.setAdapter(new BaseAdapter() {
					@Override
					public Object getItem(int position) {
						return list.get(position);
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public int getCount() {
						return list.size();
					}

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						// R.layout.ine_history_list をベースとしてViewを作成
				        View view = layoutInflater.inflate(R.layout.ine_history_list, null);
				        // A new row is inflated for every call, and convertView is not reused.
				        ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
				        TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
				        TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);

				        //アイテムデータ取得
				        final Map itemMap = (Map)list.get(position);
				        //画像表示
						try{
							// The folder is chosen by item kind as in onCreate; image errors are
							// swallowed, so the row shows text without a picture.
							InputStream inputStream = null;
							String filePath = "";
							if(itemMap.get("item_kind").toString().equals("1")){
								filePath = "item/1/";
							}else if(itemMap.get("item_kind").toString().equals("2")){
								filePath = "item/2/";
							} else if (itemMap.get("item_kind").toString().equals("3")) {
								filePath = "item/3/";
							} else if (itemMap.get("item_kind").toString().equals("4")) {
								filePath = "item/4/";
							}
							inputStream = getResources().getAssets().open(filePath + itemMap.get("item_image").toString());
							Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
							SoftReference softBitmap = new SoftReference(bitmap);
							inputStream.close();
							//画像セット
							imageView.setImageBitmap((Bitmap)softBitmap.get());

						}catch (Exception e) {
						}

				        // Formats the count for the current locale, e.g. 1234 becomes "1,234"
				        // where commas group thousands; a count that is not an int makes parseInt
				        // throw.
				        NumberFormat df = NumberFormat.getNumberInstance();
				        nameTextView.setText(itemMap.get("item_name").toString() + " x" + df.format(Integer.parseInt(itemMap.get("item_count").toString())));
				        descriptionTextView.setText(itemMap.get("item_text").toString());

				        return view;
					}
				});

			//OKボタン
			View okButton = dialog.findViewById(R.id.okButton);
			okButton.setOnClickListener(new View.OnClickListener() {
				//ダイアログを閉じる
				public void onClick(View v) {
					// The dialog's OK only closes it; the battle screen underneath is left as it
					// was.
					dialog.dismiss();
				}
			});

		    //ダイアログ表示
		    dialog.show();

		}
	};
}
