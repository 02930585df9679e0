/*
 * Runs a single battle screen of the village game. onCreate draws a random enemy surname group,
 * shows the village's equipped items and defense multiplier, and waits for the start or escape
 * button. Starting the battle builds two gauge bars and a Timer whose task posts battle() to the
 * UI thread through mHandler every 1500 ms. battle() alternates village and enemy attacks by turn
 * parity until one gauge width reaches zero. Escaping or losing costs rice points or residents,
 * while winning offers share buttons and an OK button that recruits the enemy or grants rice.
 * Every outcome ends in a dialog chain that starts another activity and finishes this one.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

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
import net.elvonex.myojiYayoi.BgmManager.BgmManagerState;

/**
 * The pixel widths of enemyGaugeView and villageGaugeView act as each side's hit points, so the
 * battle state lives in those views' layout widths rather than in separate counters.
 */
public class BattleActivity extends TemplateActivity {
    MyojiYayoiData myojiYayoiData;      //予め用意されているデータを取得するエンジン
    SQLiteDatabase myojiYayoiDataDb;    //データベース
    MyojiYayoiUserData myojiYayoiUserData;          // myoji-yayoiユーザデータ取得エンジン
    SQLiteDatabase myojiYayoiUserDataDb;            // myoji-yayoiユーザデータエンジンのデータベース
    /**
     * Row returned by getMyoji for a random id; only its myoji_kanji entry is read in this class.
     */
    Map myojiMap; // 敵の名字情報
    String enemyMyoji; // 名字
    /**
     * The real group size, 1 to 3. insertResident and the recruitment text use this number, while
     * the battle and loss messages use dispEnemyNum.
     */
    int enemyNum; // どれだけの集団か
    /**
     * Enemy count shown to the player, scaled by village population in onCreate; it has no effect
     * on attack power.
     */
    int dispEnemyNum;
    /**
     * Sum of the fit-item effect and both building defense values. battle() adds it as a
     * percentage to village attacks and subtracts it as a percentage from enemy attacks.
     */
    double itemEffect; // 装備の防衛力
    /**
     * Even values mean the village attacks and odd values mean the enemy attacks; battle()
     * increments it once per tick.
     */
    int turn;
    int attackLabelAnimationCount;
    TextView attackTextView;
    /**
     * Reset to 0 by battle() on every turn, whichever side attacks.
     */
    int enemyImageWrapAnimationCount;
    /**
     * Both players are created in onCreate and started in battle() only when the "music"
     * preference is "1".
     */
    MediaPlayer shortSoundHit;
    MediaPlayer shortSoundWin;

    /**
     * Created in startListener. battle() reads its current width as the enemy's remaining hit
     * points, so battle() needs startListener to have run first.
     */
    View enemyGaugeView = null;
    View villageGaugeView = null;
    /**
     * Flat amount added to every village attack in battle(), after the itemEffect percentage.
     */
    int rareBonus;
    String famous;

    /**
     * mTimer is set in startListener and set back to null on win, loss or onDestroy, so each
     * stopping path checks it for null before calling cancel().
     */
    MyTimerTask timerTask = null;
    Timer mTimer = null;
    /**
     * Created on the activity's main thread, so Runnables posted from the Timer thread run
     * battle() on the UI thread, where views may be changed.
     */
    Handler mHandler = new Handler();
    /**
     * Pixels per dip, read from DisplayMetrics in onCreate. Every dip size in this class is
     * multiplied by it; for example, a 200 dip gauge at density 2.0 is 400 px wide.
     */
    float scaledDensity; // dip->pixcel,pixcel->dipの値を決めるもの

    /**
     * Stays null until onAdLoaded stores an ad, and is set back to null when the ad is dismissed.
     */
    private InterstitialAd interstitial;


    /**
     * Prepares one battle: opens the data engines and sound players, rolls the enemy, fills the
     * info texts and item icons, computes itemEffect and wires the three click listeners. Nothing
     * attacks until startListener runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.battle);

        //データベース取得
        myojiYayoiData = MyojiYayoiData.getInstance(this, this.getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, this.getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
        // MediaPlayer.create returns null when the resource cannot be prepared, which is why
        // battle() checks each player for null before calling start().
        shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
        shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

        // Math.random() * 9999 floors to 0..9998, so the requested id lies in 1..9999.
        myojiMap = myojiYayoiData.getMyoji((int) (Math.random() * 9999) + 1); // 敵の名字情報
        // toString() needs getMyoji to return a map whose myoji_kanji entry is not null.
        enemyMyoji = myojiMap.get("myoji_kanji").toString(); // 名字
        // Math.random() * 3 floors to 0..2, giving a group of 1 to 3.
        enemyNum = (int) (Math.random() * 3) + 1; // どれだけの集団か
        //--------------------------------------------------
        int population = this.myojiYayoiUserData.getPopulation(); // 自分の村の人口
        // The shown count starts at the real size, and the population bands below may enlarge it.
        // Example with enemyNum 2: at population 150 with a random draw of 40, it becomes 20 + 150
        // - 40 = 130; at population 60 it is 20 plus 0..59; at population 6..50 it is 4; at
        // population 5 or below it stays 2.
        dispEnemyNum = this.enemyNum;
        if (population > 100)
            this.dispEnemyNum = this.enemyNum * 10 + population - ((int) (Math.random() * 100));
        else if(population > 50)
            this.dispEnemyNum = this.enemyNum * 10 + ((int) (Math.random() * population));
        else if(population > 5)
            this.dispEnemyNum = this.enemyNum + 2;
        ((TextView) findViewById(R.id.enemyTextView)).setText("敵の情報:" + this.enemyMyoji + "族 " + this.dispEnemyNum + "人");

        // 村の装備情報を表示
        List fitItems = this.myojiYayoiUserData.getFitItems(); // 装備しているアイテムの一覧
        // Only the empty-list branch sets this text. When items exist, the label shows only its
        // prefix and the icons carry the item information.
        String villageTextViewData = "";
        if (fitItems.size() == 0) {
            villageTextViewData = "装備なし";
        } else {
            // Counts icons handled so far. It is incremented after the try block, so an item whose
            // image fails to load still advances the count.
            int drawItemNum = 0; // 描画したアイテム数
            // The loop walks the whole list, but the i < 4 guard limits drawing to the first four
            // entries, matching the four fixed ImageViews.
            for(int i = 0; i < fitItems.size(); ++i) {
                // 表示するのは先頭の4つまで
                if (i < 4) {
                    Map items_map = (Map) fitItems.get(i);

                    try {
                        String itemClassDir = "";
                        // item_kind "1" to "4" selects the asset subfolder. Any other kind leaves
                        // the prefix empty, so the image name is opened from the assets root.
                        if(items_map.get("item_kind").toString().equals("1"))
                            itemClassDir = "item/1/";
                        else if(items_map.get("item_kind").toString().equals("2"))
                            itemClassDir = "item/2/";
                        else if(items_map.get("item_kind").toString().equals("3"))
                            itemClassDir = "item/3/";
                        else if(items_map.get("item_kind").toString().equals("4"))
                            itemClassDir = "item/4/";
                        // The asset path is the folder plus item_image; for example, kind "2" with
                        // image a.png opens item/2/a.png. A missing file throws and is caught
                        // below.
                        InputStream inputStream = this.getResources().getAssets().open(itemClassDir + items_map.get("item_image").toString());
                        Bitmap decodeBitmap = BitmapFactory.decodeStream(inputStream);
                        // The local decodeBitmap keeps the bitmap strongly reachable, so the get()
                        // calls below in this block return it rather than null.
                        SoftReference softReferenceBitmap = new SoftReference<Bitmap>(decodeBitmap);

                        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (30 * this.scaledDensity), (int) (30 * this.scaledDensity));
                        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                        layoutParams.setMargins((int) ((125 + drawItemNum * 30) * this.scaledDensity), (int) (15 * this.scaledDensity), 0, 0);
                        // The stream is closed after decoding. If decoding or opening throws
                        // first, the catch block is reached without closing it.
                        inputStream.close();

                        // 画像をImageViewに表示
                        if (i == 0) {
                            ((ImageView)this.findViewById(R.id.itemImageView1)).setImageBitmap((Bitmap) softReferenceBitmap.get());
                        } else if (i == 1) {
                            ((ImageView) this.findViewById(R.id.itemImageView2)).setImageBitmap((Bitmap) softReferenceBitmap.get());
                        } else if (i == 2) {
                            ((ImageView) this.findViewById(R.id.itemImageView3)).setImageBitmap((Bitmap) softReferenceBitmap.get());
                        } else if (i == 3) {
                            ((ImageView) this.findViewById(R.id.itemImageView4)).setImageBitmap((Bitmap) softReferenceBitmap.get());
                        }
                    } catch (Exception e) {
                        // Any failure for one item, such as a missing asset or a null map entry,
                        // is logged and the loop continues with the next item.
                        e.printStackTrace();
                    }
                    drawItemNum++;
                }
            }
        }
        ((TextView)this.findViewById(R.id.villageTextView)).setText("村防衛隊の情報:" + villageTextViewData);

        turn = 0; // 現在のターン
        // The multiplier label shows ceil(itemEffect * 2); for example, an itemEffect of 12.3
        // displays "x 25".
        itemEffect = myojiYayoiUserData.getFitEffect() + myojiYayoiUserData.getBuildingDefense() + myojiYayoiUserData.getBuildingDefense2(); // 装備の防衛力
        ((TextView) findViewById(R.id.powerRateTextView)).setText("x " + Integer.toString((int)Math.ceil(this.itemEffect * 2)));

        //スマホ画面の大きさを入手
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Set here once; every later size in startListener and battle() uses this value.
        scaledDensity = metrics.density;

        ((Button) findViewById(R.id.startButton)).setOnClickListener(startListener);
        ((Button) findViewById(R.id.escapeButton)).setOnClickListener(escapeListener);
        ((TextView) findViewById(R.id.villageTextView)).setOnClickListener(itemListener);

        //インタースティシャル広告
        loadInterstitial();
    }

    /**
     * An empty override, so the back key does nothing. The screen can only be left through the
     * escape button or the outcome dialogs.
     */
    @Override
    public void onBackPressed() {
        // 戻るボタンを無効にする
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Called on every resume, so the battle music restarts after returning from a share intent
        // or another screen.
        BgmManager.newIntance(this).playSound(R.raw.shippuu_jinrai);
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Only flags the stop. onStop stops playback only if the mode is still STOP_REQUESTED by
        // then, so the music stops only when nothing has changed the mode between onPause and
        // onStop.
        BgmManager.newIntance(this).setMode(BgmManagerState.STOP_REQUESTED);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancelling the timer stops new ticks. removeCallbacksAndMessages(null) then drops
        // battle() Runnables already posted to mHandler, so none run after the activity is
        // destroyed.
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

    @Override
    public void onStop(){
        super.onStop();
        // The mode is read again here rather than assumed, because it may have changed since
        // onPause.
        if(BgmManager.newIntance(this).getMode() == BgmManagerState.STOP_REQUESTED){
            // BGMを停止する
            BgmManager.newIntance(this).playSound(-1);
        }
    }

    /**
     * Escaping skips the battle but still applies a loss: either rice points are taken or
     * residents are carried off. It then shows a dialog whose OK button opens VillageActivity and
     * finishes this screen.
     */
    View.OnClickListener escapeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Population decides both the event roll and the size of the rice loss.
            int population = myojiYayoiUserData.getPopulation();

            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString() , Context.MODE_PRIVATE);
            Editor editor = prefs.edit();
            int event_kind = 0; // 0:稲を奪われる 1:村人を連れ去られる 2:建築物を破壊される
            Map event_map = null;
            // The resident event is possible only at population 200 or more, and then on a roll of
            // 70..99 out of 0..99, a 30% chance. It applies only when getAwayResident returns a
            // non-empty map; otherwise the rice loss below happens.
            if(population >= 200 && (int) (Math.random()*100) >= 70) {
                event_map = myojiYayoiUserData.getAwayResident();
                if(event_map != null && event_map.size() != 0)
                    event_kind = 1;
            }
            // A final copy so the dialog's anonymous listeners can read the map.
            final Map _event_map = event_map;
            if(event_kind == 0) {
                // 稲を奪われる
                long inePointLoose = 0;
                // Up to population 1000 the loss is 10..100. Above that the range widens by
                // population / 100; for example, population 5000 gives 91 + 50 = 141 choices, a
                // loss of 10..150.
                if(population <= 1000)
                    inePointLoose = ((int) (Math.random() * 91)) + 10; // 10～100
                else
                    inePointLoose = ((int) ((Math.random() * (91 + (population / 100))))) + 10;
                // 稲が少ない場合は、支払えるだけ支払う
                long ineCount = IneCrypt.getInePoints(BattleActivity.this); // 稲の数
                // The loss is capped at the current balance, so the player pays what they can and
                // the new balance is ineCount minus at most ineCount.
                if(inePointLoose > ineCount)
                    inePointLoose = ineCount;
                IneCrypt.setInePoints(BattleActivity.this, ineCount - inePointLoose) ;
                editor.commit();

                final long _ineCount = ineCount;
                final long _inePointLoose = inePointLoose;

                AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                // Back-cancel and outside-touch cancel are both disabled, so only OK continues. It
                // starts VillageActivity and finishes this activity.
                alertView.setTitle("").setMessage(enemyMyoji + "族" + dispEnemyNum + "人に" + inePointLoose + "稲を奪われました").setNegativeButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                        startActivity(intent);
                        BattleActivity.this.finish();
                    }
                }).show().setCanceledOnTouchOutside(false);
                // show() does not block, so this history row is written right away, not when OK is
                // tapped. It records kind "6", the negative amount and the resulting balance.
                myojiYayoiUserData.insertIneUseHistory("6", "敵から逃げる", "", "ine2.png", -_inePointLoose, _ineCount - _inePointLoose);
                return;

            } else if(event_kind == 1) {
                // 村人を連れ去られる
                int free_leave = Integer.parseInt(_event_map.get("population").toString()); // 全員
                // A group of more than 20 loses 10..14 residents, a group of 11..20 loses 5..7,
                // and a group of 10 or fewer is deleted entirely. For example, a group of 8 is
                // removed and the message says 8.
                if(Integer.parseInt(_event_map.get("population").toString()) > 20) {
                    // 10～14人
                    free_leave = ((int) (Math.random() * 5)) + 10;
                    myojiYayoiUserData.decreaseResident(_event_map.get("myoji").toString(), free_leave);
                } else if(Integer.parseInt(_event_map.get("population").toString()) > 10) {
                    // 5～7人
                    free_leave = ((int) (Math.random() * 3)) + 5;
                    myojiYayoiUserData.decreaseResident(_event_map.get("myoji").toString(), free_leave);
                } else {
                    // 全員
                    myojiYayoiUserData.deleteMyoji(_event_map.get("myoji").toString());
                }

                final int _free_leave = free_leave;

                AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                alertView.setTitle("").setMessage(_event_map.get("myoji").toString() + "族" + _free_leave + "人が連れ去られました").setNegativeButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                        startActivity(intent);
                        BattleActivity.this.finish();

                    }
                }).show().setCanceledOnTouchOutside(false);
                return;

            } else if(event_kind == 2) {
                // 建築物を破壊される
                myojiYayoiUserData.deleteBuilding(Integer.parseInt(_event_map.get("position_x").toString()), Integer.parseInt(_event_map.get("position_y").toString()));
                AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                alertView.setTitle("").setMessage(enemyMyoji + "族に" + _event_map.get("item_name").toString() + "が破壊されました").setNegativeButton("OK", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                        startActivity(intent);
                        BattleActivity.this.finish();
                    }
                }).show().setCanceledOnTouchOutside(false);
            }
        }
    };

    /**
     * Hides the intro views and buttons, then builds the battle HUD in code inside
     * R.id.frameLayout using absolute top-left margins. Finally it starts the Timer that drives
     * battle().
     */
    View.OnClickListener startListener = new View.OnClickListener() {
        public void onClick(View v) {
            // タイトルを非表示
            ((TextView) findViewById(R.id.titleTextView)).setVisibility(View.INVISIBLE);
            // 敵の説明を非表示
            ((TextView) findViewById(R.id.enemyTextView)).setVisibility(View.INVISIBLE);
            // 村の表示を非表示
            ((FrameLayout) findViewById(R.id.villageFrameLayout)).setVisibility(View.INVISIBLE);
            // ボタンを非表示
            ((Button) findViewById(R.id.startButton)).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.escapeButton)).setVisibility(View.INVISIBLE);

            // 敵の体力ゲージを設定
            enemyGaugeView = new View(BattleActivity.this);
            // Red marks the enemy gauge and blue the village gauge; both begin at 200 by 20 dip.
            enemyGaugeView.setBackgroundColor(Color.RED);
            // The starting width of 200 dip is each side's full hit points. battle() shrinks the
            // width and ends the fight when it reaches 0.
            FrameLayout.LayoutParams enemyGaugeLayoutParams = new	FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
            enemyGaugeLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            enemyGaugeLayoutParams.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            enemyGaugeView.setLayoutParams(enemyGaugeLayoutParams);
            // 村の体力ゲージを設定
            villageGaugeView = new View(BattleActivity.this);
            villageGaugeView.setBackgroundColor(Color.BLUE);
            FrameLayout.LayoutParams villageGaugeLayoutParams = new	FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(20 * scaledDensity));
            villageGaugeLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            // The village gauge sits 400 dip from the top, against 60 dip for the enemy. battle()
            // must repeat these margins whenever it replaces the LayoutParams.
            villageGaugeLayoutParams.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(villageGaugeLayoutParams);
            //----------------------
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            // The gauges must be attached here so they have a laid-out width by the first battle()
            // tick, one second later.
            frameLayout.addView(enemyGaugeView);
            frameLayout.addView(villageGaugeView);
            // 敵体力ゲージの説明の設定
            TextView enemyGaugeTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams enemyGaugeTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
            enemyGaugeTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            enemyGaugeTextViewLayoutParams.setMargins((int)(30 * scaledDensity), (int)(20 * scaledDensity), 0, 0);
            enemyGaugeTextView.setLayoutParams(enemyGaugeTextViewLayoutParams);
            // Shows the displayed count, not the real enemyNum.
            enemyGaugeTextView.setText("敵:" + enemyMyoji + "族" + dispEnemyNum + "人");
            frameLayout.addView(enemyGaugeTextView);
            // 敵体力ゲージのラベルの設定
            TextView enemyGaugeLabelTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams enemyGaugeLabelTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
            enemyGaugeLabelTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            enemyGaugeLabelTextViewLayoutParams.setMargins((int)(60 * scaledDensity), (int)(40 * scaledDensity), 0, 0);
            enemyGaugeLabelTextView.setLayoutParams(enemyGaugeLabelTextViewLayoutParams);
            enemyGaugeLabelTextView.setText("戦闘力");
            frameLayout.addView(enemyGaugeLabelTextView);
            // 敵ゲージの0%表示
            TextView enemyVillagePercentTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams enemyVillagePercentTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
            enemyVillagePercentTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            // The 0% and 100% markers sit at left 30 and 270 dip, just outside the gauge span of
            // 60..260 dip.
            enemyVillagePercentTextViewLayoutParams.setMargins((int)(30 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            enemyVillagePercentTextView.setLayoutParams(enemyVillagePercentTextViewLayoutParams);
            enemyVillagePercentTextView.setText("0%");
            frameLayout.addView(enemyVillagePercentTextView);
            // 敵ゲージの100%表示
            TextView enemyEndPercentTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams enemyEndPercentTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
            enemyEndPercentTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            enemyEndPercentTextViewLayoutParams.setMargins((int)(270 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            enemyEndPercentTextView.setLayoutParams(enemyEndPercentTextViewLayoutParams);
            enemyEndPercentTextView.setText("100%");
            frameLayout.addView(enemyEndPercentTextView);
            // 自分 体力ゲージの説明の設定
            TextView villageGaugeTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams villageGaugeTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(260 * scaledDensity), (int)(20 * scaledDensity));
            villageGaugeTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            villageGaugeTextViewLayoutParams.setMargins((int)(30 * scaledDensity), (int)(360 * scaledDensity), 0, 0);
            villageGaugeTextView.setLayoutParams(villageGaugeTextViewLayoutParams);
            villageGaugeTextView.setText("村防衛隊");
            frameLayout.addView(villageGaugeTextView);
            // 自分 体力ゲージのラベルの設定
            TextView villageGaugeLabelTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams villageGaugeLabelTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(80 * scaledDensity), (int)(20 * scaledDensity));
            villageGaugeLabelTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            villageGaugeLabelTextViewLayoutParams.setMargins((int)(60 * scaledDensity), (int)(380 * scaledDensity), 0, 0);
            villageGaugeLabelTextView.setLayoutParams(villageGaugeLabelTextViewLayoutParams);
            villageGaugeLabelTextView.setText("戦闘力");
            frameLayout.addView(villageGaugeLabelTextView);
            // 自分のゲージの0%表示
            TextView villageVillagePercentTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams villageVillagePercentTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(30 * scaledDensity), (int)(20 * scaledDensity));
            villageVillagePercentTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            villageVillagePercentTextViewLayoutParams.setMargins((int)(30 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageVillagePercentTextView.setLayoutParams(villageVillagePercentTextViewLayoutParams);
            villageVillagePercentTextView.setText("0%");
            frameLayout.addView(villageVillagePercentTextView);
            // 自分のゲージの100%表示
            TextView villageEndPercentTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams villageEndPercentTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(50 * scaledDensity), (int)(20 * scaledDensity));
            villageEndPercentTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            villageEndPercentTextViewLayoutParams.setMargins((int)(270 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageEndPercentTextView.setLayoutParams(villageEndPercentTextViewLayoutParams);
            villageEndPercentTextView.setText("100%");
            frameLayout.addView(villageEndPercentTextView);
            //----------------------
            // 攻撃したときの表示
            attackTextView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams attackTextViewLayoutParams = new	FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(60 * scaledDensity));
            attackTextViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            attackTextViewLayoutParams.setMargins((int)(40 * scaledDensity), (int)(280 * scaledDensity), 0, 0);
            attackTextView.setLayoutParams(attackTextViewLayoutParams);
            attackTextView.setBackgroundResource(R.drawable.attack_back);
            frameLayout.addView(attackTextView);

            // 1秒後から1500msecおきにbattle()を呼び出す
            timerTask = new MyTimerTask();
            // Timer(true) runs the task on a daemon thread. The task only posts to mHandler, so
            // all view changes stay on the UI thread.
            mTimer = new Timer(true);
            mTimer.schedule(timerTask, 1000, 1500);
        }
    };

    /**
     * Plays one turn, called once per tick. It saves the turn time, deals damage to one gauge
     * according to turn parity, then checks whether either gauge is empty. A win builds the
     * victory panel; a loss applies a penalty and shows the defeat dialogs.
     */
    void battle() {
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString() , Context.MODE_PRIVATE);
        Editor editor = prefs.edit();
        // Writes the current time under "battleTime" on every turn, so the stored value is the
        // time of the last tick.
        editor.putLong("battleTime", System.currentTimeMillis()); // 戦闘時間
        editor.commit();

        int population = this.myojiYayoiUserData.getPopulation(); // 自分の村の人口
        int powerRate = 0;
        // Above population 100, enemy attacks gain population / 20 percent; for example,
        // population 300 gives powerRate 15, a 15% increase.
        if(population > 100)
            powerRate = population / 20; // 100人を超えたら敵の攻撃力が人口の1/20%だけ上がる

        // 攻撃力を決める
        int attackPower = 0;
        final int originEnemyGaugeWidth = enemyGaugeView.getWidth();
        final int originVillageGaugeWidth = villageGaugeView.getWidth();
        // Both widths start at the current gauge widths, so the side not attacked this turn keeps
        // its real width for the end checks below.
        int enemyGaugeWidth = originEnemyGaugeWidth;
        int villageGaugeWidth = originVillageGaugeWidth;
        // Turn 0 is a village attack, turn 1 an enemy attack, and so on; the village always
        // strikes first.
        if(turn % 2 == 0) {
            // 村防衛隊の攻撃
            attackTextView.setText("　村防衛隊の攻撃\n　敵にダメージを与えた");
            enemyImageWrapAnimationCount = 0; // 攻撃エフェクトの再現
            // Damage is measured in pixels. Example: a random draw of 0.5 at density 2 gives 60
            // px, an itemEffect of 20 adds int(60 * 20 / 100) = 12 for 72, and rareBonus is then
            // added.
            attackPower = (int) (Math.random() * 60 * scaledDensity); // 0～60の間
            attackPower += (int)(attackPower * itemEffect / 100); // 装備の攻撃力を加える
            attackPower += rareBonus; // レアボーナス

            // Damage is capped at the remaining width, so the new width lands at exactly 0 instead
            // of going negative.
            if(attackPower > enemyGaugeView.getWidth()) {
                // 敵の体力以上に攻撃してしまう場合
                attackPower = enemyGaugeView.getWidth();
            }
            // Only a negative result becomes 1. A result of exactly 0 is kept, and the gauge does
            // not change.
            if(attackPower < 0)
                attackPower = 1;

            // 敵の体力ゲージを設定
            enemyGaugeWidth = enemyGaugeView.getWidth() - attackPower;
            // A new LayoutParams replaces the old one, so gravity and margins must be set again or
            // the gauge would move.
            FrameLayout.LayoutParams enemyGaugeLp = new FrameLayout.LayoutParams(enemyGaugeView.getWidth() - attackPower, (int)(20 * scaledDensity));
            enemyGaugeLp.gravity = Gravity.TOP | Gravity.LEFT;
            enemyGaugeLp.setMargins((int)(60 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            // setLayoutParams requests a new layout pass. The next tick's getWidth() reflects this
            // width once that pass has run between ticks.
            enemyGaugeView.setLayoutParams(enemyGaugeLp);
            enemyGaugeView.invalidate(); //再描画して被ダメージを表示

            AudioManager audioManager = (AudioManager) getSystemService(Application.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode(); //着信モードを取得
            // The default "1" plays sound when the preference was never set.
            if(shortSoundHit != null && prefs.getString("music", "1").equals("1"))
                shortSoundHit.start(); // 敵をやっつける音

        } else {
            // 敵の攻撃
            attackTextView.setText("　敵の攻撃\n　敵からダメージを受けた");
            enemyImageWrapAnimationCount = 0; // 攻撃エフェクトの再現
            // Example: a random draw at density 2 gives base 80. An itemEffect of 25 removes
            // int(80 * 25 / 100) = 20, and a powerRate of 15 adds 80 * 15 / 100 = 12, so 72 px are
            // dealt. With an itemEffect of 150 the result would be -40, which becomes 1 below.
            attackPower = (int) (Math.random() * 55 * scaledDensity); // 0～55の間
            int baseAttackPower = attackPower;
            attackPower -= (int)(baseAttackPower * this.itemEffect / 100); // 装備の防衛力を減ずる
            // 村人口補正
            attackPower += (baseAttackPower * powerRate / 100);
            if(attackPower > villageGaugeView.getWidth()) {
                // 体力以上に攻撃してしまう場合
                attackPower = villageGaugeView.getWidth();
            }
            if(attackPower < 0)
                attackPower = 1;

            // 村の体力ゲージを設定
            villageGaugeWidth = villageGaugeView.getWidth() - attackPower;
            FrameLayout.LayoutParams villageGaugeLp = new FrameLayout.LayoutParams(villageGaugeView.getWidth() - attackPower, (int)(20 * scaledDensity));
            villageGaugeLp.gravity= Gravity.TOP | Gravity.LEFT;
            villageGaugeLp.setMargins((int)(60 * scaledDensity), (int)(400 * scaledDensity), 0, 0);
            villageGaugeView.setLayoutParams(villageGaugeLp);
            villageGaugeView.invalidate(); //再描画して被ダメージを表示

            AudioManager audioManager = (AudioManager) getSystemService(Application.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode(); //着信モードを取得
            if(shortSoundHit != null && prefs.getString("music", "1").equals("1"))
                shortSoundHit.start(); // 自分がやっつけられる音

        }
        // Incremented after the attack, so the next tick switches sides.
        turn++;

        // Only the side attacked this turn can have shrunk, so at most one of these checks can
        // newly reach zero in a tick. The enemy check is tested first.
        if(enemyGaugeWidth <= 0) {
            // Cancelling stops further ticks, so the victory panel is built only once.
            if(mTimer != null) {
                //Timer停止
                mTimer.cancel();
                mTimer = null;
            }

            AudioManager audioManager = (AudioManager) getSystemService(Application.AUDIO_SERVICE);
            int ringerMode = audioManager.getRingerMode(); //着信モードを取得
            if(shortSoundWin != null && prefs.getString("music", "1").equals("1"))
                shortSoundWin.start(); // 自分が勝利した音

            // 勝利ウィンドウ
            FrameLayout enemyFrameLayout = new FrameLayout(BattleActivity.this);
            FrameLayout.LayoutParams battleAlertLayoutParams = new	FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
            battleAlertLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            battleAlertLayoutParams.setMargins((int)(40 * scaledDensity), (int)(100 * scaledDensity), 0, 0);
            enemyFrameLayout.setLayoutParams(battleAlertLayoutParams);
            enemyFrameLayout.setBackgroundResource(R.drawable.attack_back);
            //----
            TextView textView = new TextView(BattleActivity.this);
            FrameLayout.LayoutParams textViewLayoutParams = new	FrameLayout.LayoutParams((int)(240 * scaledDensity), (int)(220 * scaledDensity));
            textViewLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            textViewLayoutParams.setMargins((int)(20 * scaledDensity), (int)(10 * scaledDensity), 0, 0);
            textView.setLayoutParams(textViewLayoutParams);
            textView.setText("戦いに勝利!!");
            enemyFrameLayout.addView(textView);
            //----
            ImageButton twitterButton = new ImageButton(BattleActivity.this);
            FrameLayout.LayoutParams twitterButtonLayoutParams = new	FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
            twitterButtonLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            twitterButtonLayoutParams.setMargins((int)(20 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            twitterButton.setLayoutParams(twitterButtonLayoutParams);
            twitterButton.setPadding(0, 0, 0, 0);
            // A background resource of 0 removes the default button background, leaving only the
            // icon.
            twitterButton.setBackgroundResource(0);
            twitterButton.setImageResource(R.drawable.twitter);
            twitterButton.setOnClickListener(tweetListener);
            enemyFrameLayout.addView(twitterButton);
            //----
            ImageButton facebookButton = new ImageButton(BattleActivity.this);
            FrameLayout.LayoutParams facebookButtonLayoutParams = new	FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
            facebookButtonLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            facebookButtonLayoutParams.setMargins((int)(100 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            facebookButton.setLayoutParams(facebookButtonLayoutParams);
            facebookButton.setPadding(0, 0, 0, 0);
            facebookButton.setBackgroundResource(0);
            facebookButton.setImageResource(R.drawable.facebook);
            facebookButton.setOnClickListener(facebookListener);
            enemyFrameLayout.addView(facebookButton);
            //----
            ImageButton lineButton = new ImageButton(BattleActivity.this);
            FrameLayout.LayoutParams lineButtonLayoutParams = new	FrameLayout.LayoutParams((int)(40 * scaledDensity), (int)(40 * scaledDensity));
            lineButtonLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            lineButtonLayoutParams.setMargins((int)(180 * scaledDensity), (int)(60 * scaledDensity), 0, 0);
            lineButton.setLayoutParams(lineButtonLayoutParams);
            lineButton.setPadding(0, 0, 0, 0);
            lineButton.setBackgroundResource(0);
            lineButton.setImageResource(R.drawable.line);
            lineButton.setOnClickListener(lineListener);
            enemyFrameLayout.addView(lineButton);
            //------------------
            //okButton作成
            Button okButton = new Button(BattleActivity.this);
            FrameLayout.LayoutParams okLayoutParams = new	FrameLayout.LayoutParams((int)(200 * scaledDensity), (int)(40 * scaledDensity));
            okLayoutParams.gravity= Gravity.TOP | Gravity.LEFT;
            okLayoutParams.setMargins((int)(20 * scaledDensity), (int)(160 * scaledDensity), 0, 0);
            okButton.setLayoutParams(okLayoutParams);
            okButton.setText("OK");
            // okListener rolls either the recruitment offer or the rice reward, and then leaves
            // the screen.
            okButton.setOnClickListener(okListener);
            okButton.setBackgroundResource(R.drawable.button_white);
            enemyFrameLayout.addView(okButton);
            //--------------------
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
            frameLayout.addView(enemyFrameLayout);

        } else if(villageGaugeWidth <= 0) {
            if(mTimer != null) {
                //Timer停止
                mTimer.cancel();
                mTimer = null;
            }

            // 自村ゲージが0以下になった場合
            int event_kind = 0; // 0:稲を奪われる 1:村人を連れ去られる 2:建築物を破壊される
            Map event_map = null;
            // Uses the same 30% resident-event rule as escaping, at population 200 or more.
            if(population >= 200 && (int) (Math.random()*100) >= 70) {
                event_map = myojiYayoiUserData.getAwayResident();
                if(event_map != null && event_map.size() != 0)
                    event_kind = 1;
            }
            // Read before the branch so that both the deduction and the history row use the same
            // starting balance.
            long ineCount = IneCrypt.getInePoints(this); // 稲の数
            long inePointLoose = 0;
            final int _event_kind = event_kind;
            final Map _event_map = event_map;
            if(event_kind == 0) {
                // 稲を奪われる
                if(population <= 1000)
                    inePointLoose = ((int) (Math.random() * 91)) + 10; // 10～100
                else
                    inePointLoose = ((int) ((Math.random() * (91 + (population / 100))))) + 10;
                // 稲が少ない場合は、支払えるだけ支払う
                if(inePointLoose > ineCount)
                    inePointLoose = ineCount;
                IneCrypt.setInePoints(this, ineCount - inePointLoose) ;
                editor.commit();
            }
            final long _ineCount = ineCount;
            final long _inePointLoose = inePointLoose;
            // 村人を連れ去られる
            int free_leave = 0;
            if(event_kind == 1) {
                free_leave = Integer.parseInt(_event_map.get("population").toString()); // 全員
                if(Integer.parseInt(_event_map.get("population").toString()) > 20) {
                    // 10～14人
                    free_leave = ((int) (Math.random() * 5)) + 10;
                    myojiYayoiUserData.decreaseResident(_event_map.get("myoji").toString(), free_leave);
                } else if(Integer.parseInt(_event_map.get("population").toString()) > 10) {
                    // 5～7人
                    free_leave = ((int) (Math.random() * 3)) + 5;
                    myojiYayoiUserData.decreaseResident(_event_map.get("myoji").toString(), free_leave);
                } else {
                    // 全員
                    myojiYayoiUserData.deleteMyoji(_event_map.get("myoji").toString());
                }
            } else if(event_kind == 2) {
                // 建築物を破壊される
                myojiYayoiUserData.deleteBuilding(Integer.parseInt(_event_map.get("position_x").toString()), Integer.parseInt(_event_map.get("position_y").toString()));
            }
            final int _free_leave = free_leave;

            // The loss is applied before this dialog appears, so it stands whether or not OK is
            // tapped. OK then shows a second dialog that names the specific loss.
            AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
            alertView.setTitle("戦いに敗北・・・").setMessage("次回の戦いに向け、装備を強化してください！").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if(_event_kind == 0) {
                        AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                        alertView.setTitle("").setMessage(enemyMyoji + "族" + dispEnemyNum + "人に" + _inePointLoose + "稲を奪われました").setNegativeButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                startActivity(intent);
                                BattleActivity.this.finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);
                        // Unlike the escape path, this history row is written when the first OK is
                        // tapped, just after the second dialog is shown, and it uses a different
                        // label.
                        myojiYayoiUserData.insertIneUseHistory("6", "敵に敗北", "", "ine2.png", -_inePointLoose, _ineCount - _inePointLoose);
                        return;

                    } else if(_event_kind == 1) {
                        AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                        alertView.setTitle("").setMessage(_event_map.get("myoji").toString() + "族" + _free_leave + "人が連れ去られました").setNegativeButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                startActivity(intent);
                                BattleActivity.this.finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

                    } else if(_event_kind == 2) {
                        AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                        alertView.setTitle("").setMessage(enemyMyoji + "族に" + _event_map.get("item_name").toString() + "が破壊されました").setNegativeButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                startActivity(intent);
                                BattleActivity.this.finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);
                    }
                }
            }).show().setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Opens a tweet composer URL in an ACTION_VIEW intent. The text includes the enemy surname and
     * the player's village surname, read from the "myoji" preference, which defaults to an empty
     * string.
     */
    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString() , Context.MODE_PRIVATE);
                String myojiName = prefs.getString("myoji", "");
                String intentUri = "https://twitter.com/intent/tweet?text=";
                String tweetText = "【弥生村を作ろう】" + enemyMyoji + "族との戦いに勝利し、" + myojiName + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
                // URLEncoder uses form encoding, so spaces become '+', which the query string
                // reads back as spaces. Encoding or missing-handler exceptions are caught and
                // logged below.
                intentUri += URLEncoder.encode(tweetText, "utf-8");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                // NEW_TASK combined with MULTIPLE_TASK opens the target in a separate task,
                // leaving this battle screen in place underneath.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Builds a feed-dialog URL for Facebook from query parameters and opens it with ACTION_VIEW.
     * The share text is URL-encoded the same way as the tweet.
     */
    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString() , Context.MODE_PRIVATE);
                String myojiName = prefs.getString("myoji", "");

                String intentUri = "https://www.facebook.com/dialog/feed?";
                intentUri += "app_id=YOUR_FACEBOOK_APP_ID";
                intentUri += "&display=popup";
                String tweetText =  URLEncoder.encode("【弥生村を作ろう】" + enemyMyoji + "族との戦いに勝利し、" + myojiName + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ", "utf-8");
                intentUri += "&description=" + tweetText;
                // The link value is written already percent-encoded, so it is appended without
                // passing through URLEncoder.
                intentUri += "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi";
                intentUri += "&redirect_uri=https://app.example";

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the Timer's thread, where views must not be touched, so it only hands battle() to
     * mHandler.
     */
    class MyTimerTask extends TimerTask {
        @Override
        public void run() {

            mHandler.post(new Runnable() { // ハンドラを使ってUIスレッドに処理をポストする
                public void run() {
                    battle();
                }
            });

        }
    }


    /**
     * Shares the victory text through the LINE app's URI scheme. It first checks that the app's
     * package is installed and, if it is not, shows a notice and returns.
     */
    View.OnClickListener lineListener  = new View.OnClickListener() {
        public void onClick(View view) {
            try {
                PackageManager pm = getPackageManager();
                try {
                    // getApplicationInfo throws NameNotFoundException when the package is absent.
                    // The return value is not needed.
                    pm.getApplicationInfo("jp.naver.line.android", 0);
                } catch(PackageManager.NameNotFoundException e) {
                    AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
                    alertView.setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK",null)
                            .show()
                            .setCanceledOnTouchOutside(false);
                    return;
                }

                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString() , Context.MODE_PRIVATE);
                String myojiName = prefs.getString("myoji", "");
                Uri uri;
                // The message is URL-encoded and appended to the scheme path; any exception here
                // is logged by the outer catch.
                uri = Uri.parse("line://msg/text/"+ URLEncoder.encode("【弥生村を作ろう】" + enemyMyoji + "族との戦いに勝利し、" + myojiName + "村を無事に守り抜きました!! https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ", "utf-8"));

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * On a roll of 0 or 1 out of 0..9 (20%), the enemy offers to join the village. Otherwise the
     * enemy leaves a rice reward. The two paths are exclusive because of the return after the
     * offer dialog.
     */
    View.OnClickListener okListener = new View.OnClickListener() {
        public void onClick(View view) {
            Editor editor = getSharedPreferences(getText(R.string.prefs_name).toString() , Context.MODE_PRIVATE).edit();

            // 敵を仲間にするか選択
            int friendly_rand = (int) (Math.random()*10); // 0,1～9 10種類
            if(friendly_rand < 2) { // 0,1
                // 敵を仲間にする
                int myojiPopulation = myojiYayoiData.getMyojiByKanji(enemyMyoji);
                String famousStr = "";
                if(myojiPopulation < 1000)
                    famousStr = "大族の";
                else if(myojiPopulation > 5000)
                    famousStr = "希少な族の";
                AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                alertView.setTitle("").setMessage(famousStr + enemyMyoji + "族" + enemyNum + "人が村に住みたいと言っています。どうしますか？").setNegativeButton("断る", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                        alertView.setTitle("").setMessage(enemyMyoji + "族はトボトボ帰っていきました").setNegativeButton("OK", new OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                startActivity(intent);
                                BattleActivity.this.finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);
                    }
                }).setPositiveButton("村人にする", new OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // 敵を仲間にする
                        AlertDialog.Builder alertViewFriend;
                        // Capacity is the sum of both maximum values. For example, with 100 + 20 =
                        // 120 and 118 residents, a group of 3 makes 121 and goes to the full
                        // branch.
                        int maxPopulation = myojiYayoiUserData.getMaxPopulation() + myojiYayoiUserData.getMaxPopulation2();
                        int residentPopulation = myojiYayoiUserData.getPopulation();
                        if((residentPopulation + enemyNum) <= maxPopulation) {
                            // The residents are inserted before the dialog appears, so they join
                            // even if the dialog is never confirmed.
                            myojiYayoiUserData.insertResident(enemyMyoji, enemyNum, "2", "0");
                            // 人口が満杯ではない場合
                            alertViewFriend = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                            alertViewFriend.setTitle("").setMessage(enemyMyoji + "族が村に加わりました!");
                            alertViewFriend.setNegativeButton("OK", new OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                    startActivity(intent);
                                    // The interstitial is shown with this activity as host right
                                    // after finish() is requested, and only when an ad has
                                    // finished loading.
                                    BattleActivity.this.finish();
                                    // インタースティシャル広告を表示
                                    if (interstitial != null) {
                                        showInterstitial();
                                    }
                                }
                            }).show();
                        } else {
                            // 人口が満杯の場合
                            alertViewFriend = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                            alertViewFriend.setTitle("").setMessage("住居が足りないため、村人にできません。商人が来ていますが、住居を建てますか？");
                            alertViewFriend.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
                                @Override // 建築をあきらめる
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                                    alertView.setTitle("").setMessage(enemyMyoji + "族はトボトボ帰っていきました").setNegativeButton("OK", new OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                            startActivity(intent);
                                            BattleActivity.this.finish();
                                        }
                                    }).show().setCanceledOnTouchOutside(false);
                                }
                            });
                            // The neutral choice goes to ChargeActivity without adding the
                            // residents.
                            alertViewFriend.setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Intent intent = new Intent(BattleActivity.this, ChargeActivity.class);
                                    startActivity(intent);
                                    BattleActivity.this.finish();
                                }
                            });
                            alertViewFriend.setPositiveButton("家を建てる(2000稲)", new DialogInterface.OnClickListener() { // 住居を追加
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    long ineCount = IneCrypt.getInePoints(BattleActivity.this); // 稲の数
                                    // A balance below 2000 shows an error whose OK calls
                                    // alertViewFriend.show() again, building a new copy of the
                                    // full-village dialog so the player can choose once more.
                                    if(ineCount < 2000) {
                                        AlertDialog.Builder alertViewError = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
                                        alertViewError.setTitle("").setMessage("稲が足りません").setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                alertViewFriend.show().setCanceledOnTouchOutside(false);
                                            }
                                        }).show();
                                    } else {
                                        // 住居を建設
                                        Map buildingMap = new HashMap(myojiYayoiData.getItem(73));
                                        Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                                        intent.putExtra("purchaseBuilding", (HashMap)buildingMap);
                                        intent.putExtra("insertResidentMyoji", enemyMyoji);
                                        intent.putExtra("insertResidentNum", enemyNum);
                                        intent.putExtra("insertResidentKind", "2");
                                        startActivity(intent);
                                        BattleActivity.this.finish();
                                    }



                                }
                            }).show().setCanceledOnTouchOutside(false);
                        }
                    }
                }).show().setCanceledOnTouchOutside(false);
                // Ends the listener so the rice reward below is not given on the recruitment path.
                return;
            }

            int population = myojiYayoiUserData.getPopulation(); // 自分の村の人口
            int target_ine_point = 0;
            // Above population 100 the reward is 300..489 plus population / 100; for example,
            // population 500 gives 305..494. Otherwise it is 10..499.
            if(population > 100)
                target_ine_point = (int)(Math.random() * 190) + 300 + (population / 100);
            else
                target_ine_point = (int)(Math.random() * 490) + 10;

            long ineCount = IneCrypt.getInePoints(BattleActivity.this); // 稲の数
            // The history row is written now, with the balance that will result. The balance
            // itself changes only when OK is tapped, using the count read here.
            myojiYayoiUserData.insertIneUseHistory("6", "敵に勝利", "", "ine2.png", target_ine_point, ineCount + target_ine_point);

            final int finalTarget_ine_point = target_ine_point;
            AlertDialog.Builder alertView = new AlertDialog.Builder(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme)).setCancelable(false);
            alertView.setTitle("").setMessage(enemyMyoji + "族" + dispEnemyNum + "人は" + target_ine_point + "稲を置いていきました").setNegativeButton("OK", new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Sets the balance from the count captured when the panel's OK was pressed,
                    // not from a fresh read.
                    IneCrypt.setInePoints(BattleActivity.this, ineCount + finalTarget_ine_point);
                    Intent intent = new Intent(BattleActivity.this, VillageActivity.class);
                    startActivity(intent);
                    BattleActivity.this.finish();
                    // インタースティシャル広告を表示
                    if (interstitial != null) {
                        showInterstitial();
                    }
                }
            }).show().setCanceledOnTouchOutside(false);
        }
    };

    /**
     * Requests one interstitial per battle screen from onCreate. Success stores the ad in
     * interstitial and attaches the callback that clears it on dismissal. Failure leaves
     * interstitial null, so showInterstitial does nothing.
     */
    public void loadInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            public void onAdDismissedFullScreenContent() {
                interstitial = null;
            }
        };
        InterstitialAd.load(this,"YOUR_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    // The interstitial reference will be null until
                    // an ad is loaded.
                    interstitial = ad;
                    // Attaching the callback here makes a dismissed ad set interstitial back to
                    // null, so the same ad is not shown twice.
                    interstitial.setFullScreenContentCallback(fullScreenContentCallback);

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                }
            }
        );
    }

    /**
     * Shows the loaded ad if there is one. Both callers also check interstitial for null before
     * calling.
     */
    public void showInterstitial() {
        // 広告が読み込まれていれば表示する
        if (interstitial != null) {
            interstitial.show(this);
        }
    }

    /**
     * Opens a dialog listing every fitted item with its icon, name, formatted count and
     * description. It reuses the rice-history dialog and row layouts.
     */
    View.OnClickListener itemListener = new View.OnClickListener() {
        public void onClick(View v) {
            final List list = myojiYayoiUserData.getFitItems(); // アイテムが入った配列をもらう
            final Dialog d = new Dialog(new ContextThemeWrapper(BattleActivity.this, R.style.MyDialogTheme));
            d.setContentView(R.layout.ine_history_dialog);
            d.setTitle("装備中アイテム");
            ListView lv = (ListView)d.findViewById(R.id.listView);
            final LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            lv.setAdapter(new BaseAdapter() {
                public View getView(int position, View convertView, ViewGroup parent) {
                    // A new row is inflated for every position, and convertView is ignored.
                    View v = inflater.inflate(R.layout.ine_history_list, null);
                    ImageView imageView = (ImageView)v.findViewById(R.id.imageView);
                    TextView title = (TextView)v.findViewById(R.id.nameTextView);
                    TextView text = (TextView)v.findViewById(R.id.descriptionTextView);

                    final Map itemsMap = (Map)list.get(position);
                    try {
                        String itemClassDir = "";
                        // Folder selection matches onCreate: kinds "1" to "4" map to item/N/, and
                        // any other kind reads from the assets root.
                        if(itemsMap.get("item_kind").toString().equals("1"))
                            itemClassDir = "item/1/";
                        else if(itemsMap.get("item_kind").toString().equals("2"))
                            itemClassDir = "item/2/";
                        else if(itemsMap.get("item_kind").toString().equals("3"))
                            itemClassDir = "item/3/";
                        else if(itemsMap.get("item_kind").toString().equals("4"))
                            itemClassDir = "item/4/";
                        InputStream inputStream = getResources().getAssets().open(itemClassDir + itemsMap.get("item_image").toString());
                        Bitmap decodeBitmap = BitmapFactory.decodeStream(inputStream);
                        SoftReference softReferenceBitmap = new SoftReference<Bitmap>(decodeBitmap);
                        imageView.setImageBitmap((Bitmap)softReferenceBitmap.get());
                        inputStream.close();
                    } catch(Exception e) { }

                    NumberFormat nf = NumberFormat.getNumberInstance();
                    // item_count is parsed as an int and formatted with the default locale's
                    // grouping; for example, 1200 becomes "1,200" in an English locale.
                    title.setText(itemsMap.get("item_name").toString() + " x" + nf.format(Integer.parseInt(itemsMap.get("item_count").toString())));
                    text.setText(itemsMap.get("item_text").toString());
                    return(v);
                }
                public Object getItem(int position) { return(list.get(position)); }
                public int getCount() { return(list.size()); }
                // Each item's id is its list position.
                public long getItemId(int position) { return(position); }
            });
            View okButton = d.findViewById(R.id.okButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    d.dismiss();
                }
            });
            d.show();
        }
    };

}
