/*
 * Runs a timed, turn-based battle between the player's village and a neighbouring village, which
 * arrives as a map in the launching intent. onCreate reads that map, opens the two data stores,
 * and shows the target's name and picture and up to four equipped item icons, then waits for the
 * start button. The start listener builds two shrinking gauges and a message box, then starts a
 * timer whose task posts battle() to the main thread every 1.5 seconds. Each battle() call lets
 * one side attack, shrinks the other side's gauge, and ends the fight when a gauge reaches zero
 * width. A win records the capture, adds 20,000 points and shows share buttons; a loss removes
 * residents and returns to the village list through two dialogs.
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
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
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
import net.elvonex.myojiYayoi.BgmManager.BgmManagerState;

public class AroundVillage4BattleActivity extends TemplateActivity {
    
    /**
     * Holds the target village's columns, read by key: "village_name" feeds the labels and the
     * share text, and "village_id" feeds the enemy image path and the capture record.
     */
    Map aroundVillageMap;
    MyojiYayoiData myojiYayoiData;
    MyojiYayoiUserData myojiYayoiUserData;
    
    SQLiteDatabase myojiYayoiDataDb;
    SQLiteDatabase myojiYayoiUserDataDb;
    
    /**
     * Pixels per dp, used to turn every dp layout size into pixels; for example, 200 dp becomes
     * 400 px at density 2.0.
     */
    float scaledDensity;
    
    View enemyGaugeView;
    View villageGaugeView;
    
    /**
     * Created by the start listener. The timer runs it on its own background thread, so it only
     * forwards the work to mHandler.
     */
    MyTimerTask timerTask = null;		// タイマータスク
    /**
     * Cancelled and set to null on a win, a loss or destroy. The null check before each cancel
     * keeps a second cancel from running on a cleared field.
     */
    Timer mTimer = null;				// タイマー
    /**
     * Created while the activity is constructed, so it posts to the main thread's looper, where
     * battle() can change views.
     */
    Handler mHandler = new Handler();	// タイマー
    
    /**
     * Counts completed ticks. An even value means the player attacks on this tick and an odd value
     * means the enemy does; it starts at 0, so the player strikes first.
     */
    int turn;
    TextView attackTextView;
    int attackLabelAnimationCount;
    int enemyImageWrapAnimationCount;
    MediaPlayer shortSoundHit;
    MediaPlayer shortSoundWin;
    /**
     * Equipment effect from getFitEffect(), read once in onCreate. It sets the power multiplier
     * label, and taken as a percentage times 0.1 it raises the player's damage and lowers the
     * enemy's.
     */
    double itemEffect;
    int rareBonus;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_village4_battle);
        
        // The village map is read from the launching intent. On a fresh start a missing extra
        // sends the player back to the village list and stops here.
        if(savedInstanceState == null || savedInstanceState.isEmpty()) {
            Bundle bundle = getIntent().getExtras();
            if(bundle != null) {
                Object aroundVillageMapObj = bundle.get("aroundVillageMap");
                if(aroundVillageMapObj == null) {
                    startActivity(new Intent(this, AroundVillage4Activity.class));
                	finish();
                    return;
                }
                this.aroundVillageMap = (Map)bundle.getSerializable("aroundVillageMap");
            }
        }
        else {
            // When the activity is re-created with saved state, the map is read straight from the
            // intent, which still carries the original extra.
            this.aroundVillageMap = (Map)getIntent().getSerializableExtra("aroundVillageMap");
        }
        
        // Both data objects come from getInstance with the app's assets, and their readable
        // databases are kept as fields for the life of the activity.
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
        
        // Each player is created once here and restarted with start() on every hit and on victory.
        // MediaPlayer.create returns null when it fails, so every start() is guarded by a null
        // check.
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);
        
        // The "myoji" preference supplies the player's village name in labels; when it is absent,
        // the name part is empty.
        SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        
        // aroundVillageMap is assigned only above, from the launching intent, and every
        // later step reads it.
        TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
        titleTextView.setText(this.aroundVillageMap.get("village_name").toString() + "に攻め入りました");
        TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
        // The enemy resident count is a random number from 1000 to 1999 that is only displayed; it
        // plays no part in the battle.
        enemyTextView.setText("敵の情報:住民数" + (1000 + (int)(Math.random()*1000.0)));
        
        // itemStr changes only when nothing is equipped. Otherwise the info label ends after the
        // colon, and the item icons stand for the equipment.
        String itemStr = "";
        List items = myojiYayoiUserData.getFitItems();
        if(items.size() == 0) {
            itemStr = "装備なし";
        }
        else {
            
            int cursor = 0;
            // Only the first four items get an icon: index 0 to 3 map to itemImageView1 to
            // itemImageView4, and later items are skipped.
            for(int index = 0; index < items.size(); index ++) {
            	if(index < 4) {
                    Map item = (Map)items.get(index);
                    // A missing asset or a decoding error is printed, that slot keeps its layout
                    // image, and the loop goes on with the next item.
                    try {
                        InputStream inputStream = null;
                        String itemPath = "";
                        // item_kind "1" to "4" chooses the asset subfolder. Any other kind leaves
                        // the prefix empty, so the image is looked up at the asset root.
                        if(item.get("item_kind").toString().equals("1")) { itemPath = "item/1/"; }
                        else if(item.get("item_kind").toString().equals("2")) { itemPath = "item/2/"; }
                        else if(item.get("item_kind").toString().equals("3")) { itemPath = "item/3/"; }
                        else if(item.get("item_kind").toString().equals("4")) { itemPath = "item/4/"; }
                
                        inputStream = getResources().getAssets().open(itemPath + item.get("item_image").toString());
                        SoftReference ref = new SoftReference(BitmapFactory.decodeStream(inputStream));
                        FrameLayout.LayoutParams params;
                        params = new FrameLayout.LayoutParams((int)(30 * scaledDensity),(int)(30 * scaledDensity));
                        // Gravity 51 is Gravity.TOP (48) | Gravity.LEFT (3), so the margins count
                        // from the frame's top-left corner; the same value is used for every view
                        // placed in this class.
                        params.gravity = 51; 	// 左上
                        params.setMargins((int)((125 + 30 * cursor) * scaledDensity),(int)(15 * scaledDensity),0,0);
                        
                        inputStream.close();
                        if(index == 0) { ((ImageView)findViewById(R.id.itemImageView1)).setImageBitmap((Bitmap)ref.get()); }
                        else if(index == 1) { ((ImageView)findViewById(R.id.itemImageView2)).setImageBitmap((Bitmap)ref.get()); }
                        else if(index == 2) { ((ImageView)findViewById(R.id.itemImageView3)).setImageBitmap((Bitmap)ref.get()); }
                        else if(index == 3) { ((ImageView)findViewById(R.id.itemImageView4)).setImageBitmap((Bitmap)ref.get());}
                    }
                    catch(Exception e) { e.printStackTrace(); }
                    cursor ++;
                }
                
            }
        }
        TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
        villageTextView.setText(settings.getString("myoji", "") + "村の情報:" + itemStr);
        
        this.turn = 0;
        
        try {
            ImageView imageView = (ImageView)findViewById(R.id.enemyImageView);
            // Enemy art is found by village id under commander4. If the asset is missing, the
            // exception is printed and the layout's default image stays.
            InputStream inputStream = getResources().getAssets().open("commander4/aroundVillageEnemy4_" + this.aroundVillageMap.get("village_id").toString() + ".png");
            imageView.setImageBitmap((Bitmap)(new SoftReference(BitmapFactory.decodeStream(inputStream))).get());
            inputStream.close();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        
        itemEffect = this.myojiYayoiUserData.getFitEffect();
        
        TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
        // The label shows ceil(2 × itemEffect); for itemEffect 1.2, ceil(2.4) gives "x 3".
        powerRateTextView.setText("x " + Integer.toString((int)Math.ceil(2.0 * itemEffect)));
        
        rareBonus = 0;
        
        // 画面のサイズ取得。
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        this.scaledDensity = metrics.density;
        
        // The battle starts only from this button, and the listener hides it, so a single screen
        // starts at most one battle timer.
        Button startButton = (Button)findViewById(R.id.startButton);
        startButton.setOnClickListener(startListener);
        
        // Tapping the village info line opens the dialog that lists the equipped items.
        villageTextView.setOnClickListener(itemListener);
        
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Battle music is requested again each time the activity comes back to the foreground.
        BgmManager.newIntance(this).playSound(R.raw.shippuu_jinrai);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Pausing only marks the music for stopping; the stop itself is left to onStop.
        BgmManager.newIntance(this).setMode(BgmManagerState.STOP_REQUESTED);        
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // Removing every queued callback drops battle() posts that the timer already queued, so
        // none of them runs against a destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onStart() {
        super.onStart();

        
    }


    @Override
    public void onStop() {
    	super.onStop();
        // playSound(-1) is called only if the mode is still STOP_REQUESTED when the activity
        // stops. If the mode has changed since onPause, the music is left alone.
        if(BgmManager.newIntance(this).getMode() == BgmManagerState.STOP_REQUESTED) {
        	BgmManager.newIntance(this).playSound(-1);
        }
    }


    /**
     * Turns the intro screen into the battle screen. It hides the title, the info texts, the
     * village frame and the start button, adds the gauges, labels and message box to frameLayout,
     * and then starts the timer.
     */
    View.OnClickListener startListener = new View.OnClickListener(){
        public void onClick(View v){
        	
            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            
            TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
            titleTextView.setVisibility(View.INVISIBLE);
            TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
            enemyTextView.setVisibility(View.INVISIBLE);
            FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
            villageFrameLayout.setVisibility(View.INVISIBLE);
            Button startButton = (Button)findViewById(R.id.startButton);
            startButton.setVisibility(View.INVISIBLE);
            
            // Both gauges start 200 dp wide. battle() treats each gauge's pixel width as remaining
            // strength, so the "0%" label marks width 0 and "100%" marks the full 200 dp.
            enemyGaugeView = new View(AroundVillage4BattleActivity.this);
            enemyGaugeView.setBackgroundColor(0xffff0000);
            
            FrameLayout.LayoutParams params;
            params = new FrameLayout.LayoutParams((int)(200 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            // battle() rebuilds these params on every hit with the same 60/60 dp margins, and the
            // village gauge's 60/400 dp margins below are reused the same way. Changing a position
            // here means changing it there too, or the gauge jumps on its first hit.
            params.setMargins((int)(60 * scaledDensity),(int)(60 * scaledDensity),0,0);
            enemyGaugeView.setLayoutParams(params);
         	
            villageGaugeView = new View(AroundVillage4BattleActivity.this);
            villageGaugeView.setBackgroundColor(0xff0000ff);
            
            params = new FrameLayout.LayoutParams((int)(200 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(60 * scaledDensity),(int)(400 * scaledDensity),0,0);
            villageGaugeView.setLayoutParams(params);
            
            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);
            
            TextView enemyNameTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(260 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(30 * scaledDensity),(int)(20 * scaledDensity),0,0);
            enemyNameTextView.setLayoutParams(params);
            enemyNameTextView.setText("敵:" + AroundVillage4BattleActivity.this.aroundVillageMap.get("village_name"));
            frameLayout.addView(enemyNameTextView);

            TextView enemyPowerTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(80 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(60 * scaledDensity),(int)(40 * scaledDensity),0,0);
            enemyPowerTextView.setLayoutParams(params);
            enemyPowerTextView.setText("戦闘力");
            frameLayout.addView(enemyPowerTextView);
            
            TextView enemyZeroPercentTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(30 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(30 * scaledDensity),(int)(60 * scaledDensity),0,0);
            enemyZeroPercentTextView.setLayoutParams(params);
            enemyZeroPercentTextView.setText("0%");
            frameLayout.addView(enemyZeroPercentTextView);
            
            TextView enemyHundredPercentTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(50 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(270 * scaledDensity),(int)(60 * scaledDensity),0,0);
            enemyHundredPercentTextView.setLayoutParams(params);
            enemyHundredPercentTextView.setText("100%");
            frameLayout.addView(enemyHundredPercentTextView);
            
            TextView villageNameTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(260 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(30 * scaledDensity),(int)(360 * scaledDensity),0,0);
            villageNameTextView.setLayoutParams(params);
            villageNameTextView.setText(settings.getString("myoji", "") + "村");
            frameLayout.addView(villageNameTextView);

            TextView villagePowerTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(80 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(60 * scaledDensity),(int)(380 * scaledDensity),0,0);
            villagePowerTextView.setLayoutParams(params);
            villagePowerTextView.setText("戦闘力");
            frameLayout.addView(villagePowerTextView);
            
            TextView villageZeroPercentTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(30 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(30 * scaledDensity),(int)(400 * scaledDensity),0,0);
            villageZeroPercentTextView.setLayoutParams(params);
            villageZeroPercentTextView.setText("0%");
            frameLayout.addView(villageZeroPercentTextView);
            
            TextView villageHundredPercentTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(50 * scaledDensity),(int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(270 * scaledDensity),(int)(400 * scaledDensity),0,0);
            villageHundredPercentTextView.setLayoutParams(params);
            villageHundredPercentTextView.setText("100%");
            frameLayout.addView(villageHundredPercentTextView);
            
            // 戦闘メッセージ
            attackTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(240 * scaledDensity),(int)(60 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(40 * scaledDensity),(int)(280 * scaledDensity),0,0);
            attackTextView.setLayoutParams(params);
            attackTextView.setBackgroundResource(R.drawable.attack_back);
            frameLayout.addView(attackTextView);
            
            timerTask = new MyTimerTask();
            
	    	// スレッド開始
	    	mTimer = new Timer(true);
	    	// The first tick comes 1000 ms after the tap and then one every 1500 ms. The delay
	    	// gives the new gauges time to be laid out: battle() reads getWidth(), and a width of
	    	// 0 would count as an emptied gauge.
	    	mTimer.schedule(timerTask, 1000, 1500);
        }
    };
    
    /**
     * Fires on the timer thread. Posting to mHandler moves each battle() call onto the main
     * thread, where views can be changed and the ticks run one after another.
     */
    class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					battle();
				}
			});
		}
    }
    
    /**
     * Plays one tick: it saves the time, applies one attack chosen by the parity of turn, advances
     * turn, and then checks the enemy gauge before the village gauge. Only the attacked gauge
     * shrinks in a tick, and a finished battle cancels the timer.
     */
    void battle() {
    	
    	SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	// Every tick stores the current time in milliseconds under "battleTime", so after the
    	// fight the value is the time of the last exchange.
    	editor.putLong("battleTime", System.currentTimeMillis());
        editor.commit();
        
        // For any population below 1000 the second test overrides the first, so the rate is 200.
        // From 1000 up it is population / 5 in integer division: 2500 gives 500 and 1003 gives
        // 200.
        int population = myojiYayoiUserData.getPopulation();
        double populationRate = 0;
        if(population > 100) {
            populationRate = population / 5;
        }
        if(population < 1000) {
            populationRate = 200;
        }
        
        // getWidth() reports the width from the last layout pass; the 1.5 s gap between ticks lets
        // the previous shrink be laid out. Only the attacked side's value is changed below, so the
        // other side's test sees its unchanged width.
        int enemyRemainWidth = enemyGaugeView.getWidth();
        int villageRemainWidth = villageGaugeView.getWidth();
        
        if(turn % 2 == 0) {
            attackTextView.setText("　" + settings.getString("myoji", "") + "村の攻撃\n　敵にダメージを与えた");
	    	enemyImageWrapAnimationCount = 0;
	    	
	    	// Player damage in pixels is a random roll up to 60 dp, plus itemEffect / 100 × 0.1 of
	    	// that roll. At density 2, a roll of 60 px with itemEffect 50 gives 60 + 3 = 63 px.
	    	int remain = (int)(Math.random() * 60 * scaledDensity);
            remain += (int)(remain * itemEffect / 100.0 * 0.1);
            int diff = remain;
            // Damage is capped at the remaining width, so the new width never drops below 0.
            // Reaching exactly 0 is what ends the battle.
            if(diff > enemyGaugeView.getWidth()) {
                diff = enemyGaugeView.getWidth();
            }
            if(diff < 0) {
                diff = 1;
            }
            remain = enemyGaugeView.getWidth() - diff;
            enemyRemainWidth = remain;
            
	        // New params replace the old ones. The width shrinks by diff, while the 60/60 dp
	        // margins keep the gauge in place.
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - diff, (int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(60 * scaledDensity),(int)(60 * scaledDensity),0,0);
            enemyGaugeView.setLayoutParams(params);
            enemyGaugeView.invalidate();
            
            int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            // The hit sound plays only when the "music" preference is "1", which is also the
            // default when the preference is unset.
            if(shortSoundHit != null && settings.getString("music", "1").equals("1")){
                shortSoundHit.start();
            }
        }
        else {
            
            attackTextView.setText("　" + this.aroundVillageMap.get("village_name").toString() + "の攻撃\n　敵からダメージを受けた");
	    	enemyImageWrapAnimationCount = 0;
	    	
	    	// Worked example: a roll of 55 px with itemEffect 50 and a rate of 200 gives 55 −
	    	// (int)2.75 + 110 = 163 px. With the rate at 200, any population under 1000 roughly
	    	// triples each enemy hit.
	    	int remain = (int)(Math.random() * 55 * scaledDensity);
            // 装備による軽減と人口による増加はどちらも元のダメージから計算する
            remain = remain - (int)(remain * itemEffect / 100.0 * 0.1) + (int)(remain * populationRate / 100.0);
            
            int diff = remain;
            if(diff > villageGaugeView.getWidth()) {
                diff = villageGaugeView.getWidth();
            }
            if(diff < 0) {
                diff = 1;
            }
            remain = villageGaugeView.getWidth() - diff;
            villageRemainWidth = remain;
            
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - diff, (int)(20 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(60 * scaledDensity),(int)(400 * scaledDensity),0,0);
            villageGaugeView.setLayoutParams(params);
            villageGaugeView.invalidate();
            
            int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            if(shortSoundHit != null && settings.getString("music", "1").equals("1")){
                shortSoundHit.start();
            }
        }
        
        // Incremented after the attack, so the next tick gives the turn to the other side.
        this.turn ++;
        
        // The win is checked first. Only one gauge changes per tick, so a tick can meet at most
        // one of the two ending conditions.
        if(enemyRemainWidth <= 0) {
        	// タイマーを終了する
        	if(mTimer != null) {
    	    	// Cancelling the timer stops further ticks, so no more attacks run behind the
    	    	// result panel.
    	    	mTimer.cancel();
    	    	mTimer = null;
        	}
        	
        	int ringerMode = ((AudioManager)getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
        	if(shortSoundWin != null && settings.getString("music", "1").equals("1")){
        		shortSoundWin.start();
        	}
        	
        	// The result panel is a 240×220 dp frame placed over frameLayout. It holds the
        	// message, three share buttons and the OK button, each positioned by margins inside
        	// the panel.
        	FrameLayout resultMessageFrameLayout = new FrameLayout(this);
            FrameLayout.LayoutParams params;
            params = new FrameLayout.LayoutParams((int)(240 * scaledDensity),(int)(220 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity),0,0);
            resultMessageFrameLayout.setLayoutParams(params);
            resultMessageFrameLayout.setBackgroundResource(R.drawable.attack_back);
            
            TextView resultMessageTextView = new TextView(AroundVillage4BattleActivity.this);
            params = new FrameLayout.LayoutParams((int)(240 * scaledDensity),(int)(220 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity),0,0);
            resultMessageTextView.setLayoutParams(params);
            
            // The text says 20,000 while the amount actually granted is addPoints below; the two
            // are separate values and have to change together.
            String winMessageStr = "戦いに勝利!!20,000稲獲得";
            resultMessageTextView.setText(winMessageStr);
            resultMessageFrameLayout.addView(resultMessageTextView);
            
            ImageButton tweetButton = new ImageButton(this);
            params = new FrameLayout.LayoutParams((int)(40 * scaledDensity),(int)(40 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity),0,0);
            tweetButton.setLayoutParams(params);
            tweetButton.setPadding(0,0,0,0);
            tweetButton.setBackgroundResource(0);
            tweetButton.setImageResource(R.drawable.twitter);
            tweetButton.setOnClickListener(tweetListener);
            resultMessageFrameLayout.addView(tweetButton);
            
            ImageButton facebookButton = new ImageButton(this);
            params = new FrameLayout.LayoutParams((int)(40 * scaledDensity),(int)(40 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity),0,0);
            facebookButton.setLayoutParams(params);
            facebookButton.setPadding(0,0,0,0);
            facebookButton.setBackgroundResource(0);
            facebookButton.setImageResource(R.drawable.facebook);
            facebookButton.setOnClickListener(facebookListener);
            resultMessageFrameLayout.addView(facebookButton);
            
            ImageButton lineButton = new ImageButton(this);
            params = new FrameLayout.LayoutParams((int)(40 * scaledDensity),(int)(40 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity),0,0);
            lineButton.setLayoutParams(params);
            lineButton.setPadding(0,0,0,0);
            lineButton.setBackgroundResource(0);
            lineButton.setImageResource(R.drawable.line);
            lineButton.setOnClickListener(lineListener);
            resultMessageFrameLayout.addView(lineButton);
            
            Button okButton = new Button(this);
            params = new FrameLayout.LayoutParams((int)(200 * scaledDensity),(int)(40 * scaledDensity));
            params.gravity = 51; 	// 左上
            params.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity),0,0);
            okButton.setLayoutParams(params);
            okButton.setText("OK");
            okButton.setOnClickListener(okListener);
            resultMessageFrameLayout.addView(okButton);
            
            FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
            frameLayout.addView(resultMessageFrameLayout);
            
            // Records the capture with the village id parsed as an int, the village name and the
            // status "1", before any points are granted.
            myojiYayoiUserData.insertAroundVillage4(Integer.parseInt(this.aroundVillageMap.get("village_id").toString()), this.aroundVillageMap.get("village_name").toString(), "1");
            
            long addPoints = 20000;
            
            // The balance is read and written through IneCrypt, and the history row holds both the
            // amount and the new total. For example, a balance of 5,000 becomes 25,000, logged
            // with kind "6".
            long points = IneCrypt.getInePoints(this);
            points += addPoints;
            IneCrypt.setInePoints(this, points);
            myojiYayoiUserData.insertIneUseHistory("6", "制圧特典", "", "ine2.png", addPoints, points);
        }
        else if(villageRemainWidth <= 0) {
        	
        	// タイマーを終了する
        	if(mTimer != null) {
    	    	mTimer.cancel();
    	    	mTimer = null;
        	}
        	
            // On a loss, getAwayResident() picks one resident family. If it has more than 20
            // members it loses 10 to 14 of them (10 plus a roll of 0 to 4); otherwise the whole
            // family is deleted and its full count is reported.
            final Map awayResident = myojiYayoiUserData.getAwayResident();
            
            int loosePopulation = Integer.parseInt(awayResident.get("population").toString());
            if(Integer.parseInt(awayResident.get("population").toString()) > 20) {
                loosePopulation = 10 + (int)(Math.random() * 5);
                myojiYayoiUserData.decreaseResident(awayResident.get("myoji").toString(), loosePopulation);
            }
            else {
                myojiYayoiUserData.deleteMyoji(awayResident.get("myoji").toString());
            }
            
            // A final copy, so that the anonymous dialog listener can read the count.
            final int finalPopulation = loosePopulation;
            
            // Two non-cancelable dialogs run in order: the defeat notice first, then the number of
            // residents lost. Only the second OK returns to the village list and finishes this
            // activity, and turning off outside taps leaves OK as the only way out.
            AlertDialog loseDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme))
                    .setCancelable(false)
                    .setTitle("戦いに敗北・・・")
                    .setMessage("次回の戦いに向け、装備を強化してください！")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            
                            AlertDialog alertDialog2 = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme))
                                    .setCancelable(false)
                                    .setTitle("")
                                    .setMessage(awayResident.get("myoji").toString() + "族" + finalPopulation + "人が連れ去られました")
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    })
                                    .show();
                            alertDialog2.setCanceledOnTouchOutside(false);
                        }
                    })
                    .show();
            loseDialog.setCanceledOnTouchOutside(false);
        }
    }
    
    /**
     * Puts the village name into the share text, URL-encodes it as UTF-8 into a tweet-intent URL,
     * and opens it with ACTION_VIEW in a new task. An encoding error, or no app to handle the URL,
     * is caught and printed.
     */
    OnClickListener tweetListener = new OnClickListener(){
        public void onClick(View v){
            
            try {
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                
                String tweet = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
                String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(tweet, "utf-8");
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            
        }
    };
    
    /**
     * Builds a feed-dialog URL with the encoded share text as the description and the encoded
     * store link as the link, then opens it the same way as the tweet button.
     */
    OnClickListener facebookListener = new OnClickListener(){
        public void onClick(View v){
            
            try {
                SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                
                String url = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" ;
                String tweet = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                url += URLEncoder.encode(tweet, "utf-8");
                String lineUrlTemp = "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";
                String lineUrl = URLEncoder.encode(lineUrlTemp, "utf-8");
                url += "&link=" + lineUrl + "&redirect_uri=https://village-app.example";

                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                
                startActivity(intent);
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            
        }
    };
    
    /**
     * Shares through the LINE app if it is installed, and shows a notice if it is not.
     */
    OnClickListener lineListener = new OnClickListener(){
        public void onClick(View v){
            
            try {
                PackageManager packageMgr = getPackageManager();
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is missing.
                    // That sends control to the "not installed" dialog instead of building the
                    // share intent.
                    packageMgr.getApplicationInfo("jp.naver.line.android", 0);
                    
                    SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                    
                    String tweet = "【弥生村を作ろう】" + aroundVillageMap.get("village_name").toString() + "を制圧しました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                    String encodeText = URLEncoder.encode(tweet, "utf-8");
                    // The encoded text is appended to the app's message-text URI scheme. The
                    // new-task flags open it outside this activity's task.
                    Uri intentUri = Uri.parse("line://msg/text/" + encodeText);
                    Intent intent = new Intent(Intent.ACTION_VIEW, intentUri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(intent);
                }
                catch (NameNotFoundException e) {
                    AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme))
                                    .setTitle("").setMessage("LINEがインストールされていません")
                                    .setPositiveButton("OK", null).show();
                    dialog.setCanceledOnTouchOutside(false);
                }   
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            
        }
    };
    
    /**
     * When getUnderControllAroundVillage4() returns 2, a closing dialog is shown and its OK opens
     * UnityActivity. Any other value goes straight back to the village list, and both paths finish
     * this activity.
     */
    OnClickListener okListener = new OnClickListener(){
        public void onClick(View v){
            SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            if(myojiYayoiUserData.getUnderControllAroundVillage4() == 2) {
                
                AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme))
                        .setTitle("対馬・一支")
                        .setMessage("対馬・一支を制圧しました")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                
                                Intent intent = new Intent(AroundVillage4BattleActivity.this, UnityActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        })
                        .show();
                alertDialog.setCanceledOnTouchOutside(false);
            }
            else {
                Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
                startActivity(intent);
            	finish();
            }
        }
    };
    
    /**
     * Returns to the village list and finishes, the same step as the else branch of okListener.
     */
    OnClickListener resultDialogListener = new OnClickListener(){
        public void onClick(View v){
            
            Intent intent = new Intent(AroundVillage4BattleActivity.this, AroundVillage4Activity.class);
            startActivity(intent);
        	finish();
        }
    };
    
    /**
     * Loads the equipped items again on each tap and shows them in a dialog built on the
     * ine_history_dialog layout.
     */
    OnClickListener itemListener = new OnClickListener(){
        public void onClick(View v){
            
            final List list = myojiYayoiUserData.getFitItems();
            
            final Dialog historyDialog = new Dialog(new ContextThemeWrapper(AroundVillage4BattleActivity.this, R.style.MyDialogTheme));
            historyDialog.setContentView(R.layout.ine_history_dialog);
            historyDialog.setTitle("装備中アイテム");
            
            final ListView listView = (ListView)historyDialog.findViewById(R.id.listView);
            final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            listView.setAdapter(new BaseAdapter() { 
                public int getCount() { 
                    return list.size(); 
                } 
                
                public Object getItem(int position) { 
                    return list.get(position); 
                } 
                
                public long getItemId(int position) { 
                    return position; 
                } 
                   
                public View getView(int position, View convertView, ViewGroup parent) { 
                
                    // A fresh row is inflated for every position and convertView is not used, so
                    // scrolling inflates new rows each time.
                    View view = layoutInflater.inflate(R.layout.ine_history_list, null); 
                    ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                    TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                    TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                    
                    Map map= (Map)list.get(position);
                    
                    try {
                        InputStream inputStream = null;
                        SoftReference ref = null;
                        String itemPath = "";
                        // Uses the same kind-to-folder mapping as onCreate. A failed image load is
                        // swallowed silently, and the row is shown without a picture.
                        if(map.get("item_kind").toString().equals("1")) { itemPath = "item/1/"; }
                        else if(map.get("item_kind").toString().equals("2")) { itemPath = "item/2/"; }
                        else if(map.get("item_kind").toString().equals("3")) { itemPath = "item/3/"; }
                        else if(map.get("item_kind").toString().equals("4")) { itemPath = "item/4/"; }
                
                        inputStream = getResources().getAssets().open(itemPath + map.get("item_image").toString());
                        ref = new SoftReference(BitmapFactory.decodeStream(inputStream));
                
                        imageView.setImageBitmap((Bitmap)ref.get());
                        inputStream.close();
                    }
                    catch(Exception e) { }
                    
                    // The number format follows the default locale, so a count of 1200 shows as
                    // "1,200" where a comma groups thousands.
                    NumberFormat nf = NumberFormat.getNumberInstance();
            
                    // item_count is parsed as an int, so a value that is not a number throws out
                    // of getView.
                    nameTextView.setText(map.get("item_name").toString() + " x" + nf.format(Integer.parseInt(map.get("item_count").toString())));
                    descriptionTextView.setText(map.get("item_text").toString());
                    
                    return view;   
                } 
            });
            
            View okButton = historyDialog.findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view){
                    
                    // OK only closes the dialog; the list is built again on the next tap.
                    historyDialog.dismiss();
                }
            });
            
            historyDialog.show();
        	
        }
    };
    
    /**
     * The empty body ignores the back key, so the screen is left only through the result OK button
     * or the loss dialogs.
     */
    @Override
    public void onBackPressed() {
    }
    
}
