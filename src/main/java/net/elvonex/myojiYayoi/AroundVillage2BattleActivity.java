/*
 * Runs one automatic battle between the player's village and a neighbouring village passed in the
 * launching Intent, then settles the result. onCreate fills a pre-battle screen from the intent
 * map, the user database and preferences. The start button hides that screen, builds two gauges
 * with labels, and starts a Timer whose task posts battle() to the UI thread every 1500 ms.
 * battle() alternates attack and defence turns on the shared turn counter and shrinks one gauge
 * per call until one reaches zero. A win grants points, marks the village and shows share and OK
 * buttons; a loss removes residents and leads back to the village list through two dialogs.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Screen state is shared across onCreate, the start listener and battle(). The gauges and
 * attackTextView exist only after the start button is pressed, so battle() must not run before
 * startListener has built them.
 */
public class AroundVillage2BattleActivity extends TemplateActivity {
	/**
	 * Serializable map from the "aroundVillageMap" extra. The code reads its "village_name" for
	 * labels and share text, and its "village_id" (parsed as an int) when marking the village
	 * after a win.
	 */
	Map aroundVillageMap;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiData myojiYayoiData;

	SQLiteDatabase myojiYayoiUserDataDb;
	MyojiYayoiUserData myojiYayoiUserData;

	MediaPlayer shortSoundHit;
	MediaPlayer shortSoundWin;
	View enemyGaugeView;
	View villageGaugeView;
	TextView attackTextView;

	/**
	 * timerTask and mTimer stay null until the start button is pressed. mTimer is set back to null
	 * whenever it is cancelled, so the null checks in battle() and onDestroy cancel it at most
	 * once.
	 */
	MyTimerTask timerTask=null;
	Timer mTimer=null;
	/**
	 * Created along with the activity on the main thread, so runnables posted to it from the timer
	 * thread run on the UI thread, where views may be changed.
	 */
	Handler mHandler = new Handler();
	/**
	 * Counts completed turns: even values are the player's attack and odd values the enemy's.
	 */
	int turn;
	/**
	 * Equipment bonus from getFitEffect. It raises damage dealt, and lowers damage taken, by
	 * itemEffect*0.2 percent.
	 */
	double itemEffect;
	int rareBonus;
	int attackLabelAnimationCount;
	int enemyImageWrapAnimationCount;
	/**
	 * Holds getDisplayMetrics().density and turns the dp-like constants in this class into pixels,
	 * e.g. a width of 200 becomes 400 px at density 2.0.
	 */
	float scaledDensity;


	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village2_battle);
		// The map is read from the extras on every creation. Without the "aroundVillageMap"
		// extra the user is sent back to the village list and this activity ends.
		if (getIntent().getExtras()==null || getIntent().getExtras().get("aroundVillageMap")==null){
			startActivity(new Intent(this, AroundVillage2Activity.class));
			finish();
			return;
		}
		aroundVillageMap=(Map) getIntent().getExtras().getSerializable("aroundVillageMap");
		myojiYayoiData = MyojiYayoiData.getInstance(this,getResources().getAssets());
		myojiYayoiDataDb=myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,getResources().getAssets());
		myojiYayoiUserDataDb =myojiYayoiUserData.getReadableDatabase();

		shortSoundHit = MediaPlayer.create(this, R.raw.hit01);
		shortSoundWin = MediaPlayer.create(this, R.raw.kendo_girls05);

		SharedPreferences prefs=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(aroundVillageMap.get("village_name").toString()+"村に攻め入りました");

		TextView enemyTextView = (TextView)findViewById(R.id.enemyTextView);
		// The enemy head-count is only displayed: (int)(random*1000+1000) gives 1000 to 1999, and
		// battle() does not use it.
		enemyTextView.setText("敵の情報:住民数"+(int)((Math.random()*1000)+1000));

		// Shows icons for at most the first four fitted items, one per fixed ImageView. An empty
		// list shows the no-equipment text instead, while a non-empty list leaves strFit empty.
		List itemList=myojiYayoiUserData.getFitItems();
		String strFit="";
		if (itemList.size()==0){
			strFit="装備なし";
		}else{
			int imageViewNumber=0;
			for (int i=0;i<itemList.size();i++){
				if (i<4){
					final Map itemMap=(Map) itemList.get(i);
					try{
						String itemPath="";
						// item_kind "1" to "4" selects the asset folder. Any other kind leaves the
						// prefix empty, so the image is looked up at the asset root.
						if (itemMap.get("item_kind").toString().equals("1")){
							itemPath="item/1/";
						}else if (itemMap.get("item_kind").toString().equals("2")){
							itemPath="item/2/";
						}else if (itemMap.get("item_kind").toString().equals("3")){
							itemPath="item/3/";
						}else if (itemMap.get("item_kind").toString().equals("4")){
							itemPath="item/4/";
						}
						InputStream is=getResources().getAssets().open(itemPath+itemMap.get("item_image").toString());
						Bitmap iconBitmap= BitmapFactory.decodeStream(is);
						SoftReference softIconBitmap =new SoftReference(iconBitmap);

						FrameLayout.LayoutParams imageLayout=new FrameLayout.LayoutParams((int)(30*scaledDensity),(int)(30*scaledDensity));
						imageLayout.gravity = Gravity.TOP | Gravity.LEFT;
						imageLayout.setMargins((int)((125+(imageViewNumber*30))*scaledDensity), (int)(15*scaledDensity), 0, 0);

						is.close();

						// Index i picks the slot directly, so item 0 goes to itemImageView1 and so
						// on. A failed asset open is caught and printed, which leaves that slot
						// empty while the loop moves on.
						if (i==0){

							ImageView itemImageView1 = (ImageView)findViewById(R.id.itemImageView1);
							itemImageView1.setImageBitmap((Bitmap) softIconBitmap.get());
						}else if (i==1){
							ImageView itemImageView2 = (ImageView)findViewById(R.id.itemImageView2);
							itemImageView2.setImageBitmap((Bitmap) softIconBitmap.get());
						}else if (i==2){
							ImageView itemImageView3 = (ImageView)findViewById(R.id.itemImageView3);
							itemImageView3.setImageBitmap((Bitmap) softIconBitmap.get());
						}else if (i==3){
							ImageView itemImageView4 = (ImageView)findViewById(R.id.itemImageView4);
							itemImageView4.setImageBitmap((Bitmap) softIconBitmap.get());
						}

					}catch(Exception e){
						e.printStackTrace();
					}
					imageViewNumber++;
				}
			}
		}
		TextView villageTextView = (TextView)findViewById(R.id.villageTextView);
		villageTextView.setText(prefs.getString("myoji","")+"村の情報:"+strFit);

		// Starting at 0 makes the first turn even, so the player always strikes first.
		turn=0;

		itemEffect=myojiYayoiUserData.getFitEffect();
		TextView powerRateTextView = (TextView)findViewById(R.id.powerRateTextView);
		// The shown multiplier is ceil(itemEffect*2), e.g. an effect of 1.3 gives ceil(2.6) = 3
		// and displays "x 3".
		powerRateTextView.setText("x "+Integer.toString((int)Math.ceil(itemEffect*2)));

		rareBonus=0;
		scaledDensity = getResources().getDisplayMetrics().density;

		Button startButton = (Button)findViewById(R.id.startButton);
		startButton.setOnClickListener(this.startListener);

		// Tapping the player's village info opens the fitted-item dialog from itemListener, both
		// before and during the battle.
		villageTextView.setOnClickListener(this.itemListener);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Battle music starts again each time the screen returns to the foreground. onPause only
		// marks STOP_REQUESTED, and onStop acts on that mark.
		BgmManager.newIntance(this).playSound(R.raw.shippuu_jinrai);
	}
	@Override
	protected void onPause(){
		super.onPause();
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		// Cancelling the timer stops further ticks, but a tick may already have posted battle() to
		// mHandler. Clearing the handler keeps that runnable from touching views after destroy.
		mHandler.removeCallbacksAndMessages(null);
	}
	@Override
	public void onStart(){
		super.onStart();
	}
	@Override
	public void onStop(){
		super.onStop();
		// -1 is passed to playSound only when the mode is still the STOP_REQUESTED set in onPause.
		// If the mode was changed between onPause and onStop, the music is left alone.
		if (BgmManager.newIntance(this).getMode()==BgmManager.BgmManagerState.STOP_REQUESTED){
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	/**
	 * The empty body swallows the back key, so the battle and its result screens can be left only
	 * through their own buttons.
	 */
	@Override
	public void onBackPressed(){
	}

	/**
	 * Builds the battle screen at run time. It hides the pre-battle views and adds the red enemy
	 * gauge at y 60 and the blue village gauge at y 400, both 200 wide before density scaling. It
	 * then adds their labels and the attack text panel, and starts the turn timer.
	 */
	OnClickListener startListener = new OnClickListener(){
		public void onClick(View v){
			SharedPreferences prefs=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

			TextView textTitleTextView = (TextView)findViewById(R.id.titleTextView);
			textTitleTextView.setVisibility(View.INVISIBLE);

			TextView textEnemyTextView = (TextView)findViewById(R.id.enemyTextView);
			textEnemyTextView.setVisibility(View.INVISIBLE);

			FrameLayout villageFrameLayout = (FrameLayout)findViewById(R.id.villageFrameLayout);
			villageFrameLayout.setVisibility(View.INVISIBLE);


			Button startButton = (Button)findViewById(R.id.startButton);
			startButton.setVisibility(View.INVISIBLE);


			// A gauge's pixel width is what battle() reads as remaining strength. The full
			// 200-unit width matches the "100%" label, and a width of 0 ends the battle.
			enemyGaugeView = new View(AroundVillage2BattleActivity.this);
			enemyGaugeView.setBackgroundColor(Color.RED);
			FrameLayout.LayoutParams ellipseLayout=new FrameLayout.LayoutParams((int)(200*scaledDensity),(int)(20*scaledDensity));
			ellipseLayout.gravity = Gravity.TOP | Gravity.LEFT;
			ellipseLayout.setMargins((int)(60*scaledDensity), (int)(60*scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(ellipseLayout);

			villageGaugeView = new View(AroundVillage2BattleActivity.this);
			villageGaugeView.setBackgroundColor(Color.BLUE);
			FrameLayout.LayoutParams ellipseLayout2=new FrameLayout.LayoutParams((int)(200*scaledDensity),(int)(20*scaledDensity));
			ellipseLayout2.gravity = Gravity.TOP | Gravity.LEFT;
			ellipseLayout2.setMargins((int)(60*scaledDensity), (int)(400*scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(ellipseLayout2);

			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout.addView(enemyGaugeView);
			frameLayout.addView(villageGaugeView);

			TextView enemyNameTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams enemyNameLayout=new FrameLayout.LayoutParams((int)(260*scaledDensity),(int)(20*scaledDensity));
			enemyNameLayout.gravity = Gravity.TOP | Gravity.LEFT;
			enemyNameLayout.setMargins((int)(30*scaledDensity), (int)(20*scaledDensity), 0, 0);
			enemyNameTextView.setLayoutParams(enemyNameLayout);

			enemyNameTextView.setText("敵:"+aroundVillageMap.get("village_name")+"村");
			frameLayout.addView(enemyNameTextView);

			TextView enemyStrengthTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams enemyStrengthLayout=new FrameLayout.LayoutParams((int)(80*scaledDensity),(int)(20*scaledDensity));
			enemyStrengthLayout.gravity = Gravity.TOP | Gravity.LEFT;
			enemyStrengthLayout.setMargins((int)(60*scaledDensity), (int)(40*scaledDensity), 0, 0);
			enemyStrengthTextView.setLayoutParams(enemyStrengthLayout);
			enemyStrengthTextView.setText("戦闘力");
			frameLayout.addView(enemyStrengthTextView);

			TextView enemyStrengthPercentTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams enemyStrengthPercentLayout=new FrameLayout.LayoutParams((int)(30*scaledDensity),(int)(20*scaledDensity));
			enemyStrengthPercentLayout.gravity = Gravity.TOP | Gravity.LEFT;
			enemyStrengthPercentLayout.setMargins((int)(30*scaledDensity), (int)(60*scaledDensity), 0, 0);
			enemyStrengthPercentTextView.setLayoutParams(enemyStrengthPercentLayout);
			enemyStrengthPercentTextView.setText("0%");
			frameLayout.addView(enemyStrengthPercentTextView);
			TextView enemyStrengthPercentTextView2 = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams enemyStrengthPercentLayout2=new FrameLayout.LayoutParams((int)(50*scaledDensity),(int)(20*scaledDensity));
			enemyStrengthPercentLayout2.gravity = Gravity.TOP | Gravity.LEFT;
			enemyStrengthPercentLayout2.setMargins((int)(270*scaledDensity), (int)(60*scaledDensity), 0, 0);
			enemyStrengthPercentTextView2.setLayoutParams(enemyStrengthPercentLayout2);
			enemyStrengthPercentTextView2.setText("100%");
			frameLayout.addView(enemyStrengthPercentTextView2);


			TextView villageNameTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams villageNameLayout=new FrameLayout.LayoutParams((int)(260*scaledDensity),(int)(20*scaledDensity));
			villageNameLayout.gravity = Gravity.TOP | Gravity.LEFT;
			villageNameLayout.setMargins((int)(30*scaledDensity), (int)(360*scaledDensity), 0, 0);
			villageNameTextView.setLayoutParams(villageNameLayout);
			villageNameTextView.setText(prefs.getString("myoji","")+"村");
			frameLayout.addView(villageNameTextView);

			TextView villageStrengthTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams villageStrengthLayout=new FrameLayout.LayoutParams((int)(80*scaledDensity),(int)(20*scaledDensity));
			villageStrengthLayout.gravity = Gravity.TOP | Gravity.LEFT;
			villageStrengthLayout.setMargins((int)(60*scaledDensity), (int)(380*scaledDensity), 0, 0);
			villageStrengthTextView.setLayoutParams(villageStrengthLayout);
			villageStrengthTextView.setText("戦闘力");
			frameLayout.addView(villageStrengthTextView);

			TextView villageStrengthPercentTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams villageStrengthPercentLayout=new FrameLayout.LayoutParams((int)(30*scaledDensity),(int)(20*scaledDensity));
			villageStrengthPercentLayout.gravity = Gravity.TOP | Gravity.LEFT;
			villageStrengthPercentLayout.setMargins((int)(30*scaledDensity), (int)(400*scaledDensity), 0, 0);
			villageStrengthPercentTextView.setLayoutParams(villageStrengthPercentLayout);
			villageStrengthPercentTextView.setText("0%");
			frameLayout.addView(villageStrengthPercentTextView);
			TextView villageStrengthPercentTextView2 = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams villageStrengthPercentLayout2=new FrameLayout.LayoutParams((int)(50*scaledDensity),(int)(20*scaledDensity));
			villageStrengthPercentLayout2.gravity = Gravity.TOP | Gravity.LEFT;
			villageStrengthPercentLayout2.setMargins((int)(270*scaledDensity), (int)(400*scaledDensity), 0, 0);
			villageStrengthPercentTextView2.setLayoutParams(villageStrengthPercentLayout2);
			villageStrengthPercentTextView2.setText("100%");
			frameLayout.addView(villageStrengthPercentTextView2);

			attackTextView = new TextView(AroundVillage2BattleActivity.this);
			FrameLayout.LayoutParams attackLayout=new FrameLayout.LayoutParams((int)(240*scaledDensity),(int)(60*scaledDensity));
			attackLayout.gravity = Gravity.TOP | Gravity.LEFT;
			attackLayout.setMargins((int)(40*scaledDensity), (int)(280*scaledDensity), 0, 0);
			attackTextView.setLayoutParams(attackLayout);
			attackTextView.setBackgroundResource(R.drawable.attack_back);
			frameLayout.addView(attackTextView);

			// new Timer(true) runs its thread as a daemon. The first tick waits 1000 ms because
			// battle() reads the gauges with getWidth(), which is 0 until the newly added views
			// are laid out. The start button is hidden above, so it cannot start a second timer.
			timerTask = new MyTimerTask();
			mTimer = new Timer(true);
			mTimer.schedule(timerTask, 1000, 1500);
		}

	};
	//タイマーからUIスレッドで戦闘を1ターン進める
	class MyTimerTask extends TimerTask{
		@Override
		public void run(){
			mHandler.post(new Runnable(){
				public void run(){
					battle();
				}
			});
		}
	}




	/**
	 * Plays one turn per call. It saves the current time as "battleTime" with commit() on every
	 * turn, damages one side, increments turn, then checks victory before defeat. The side not
	 * attacked this turn keeps its current width, so only the attacked gauge can reach 0 in a
	 * given call.
	 */
	void battle(){
		SharedPreferences pref=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
		SharedPreferences.Editor editor=pref.edit();
		editor.putLong("battleTime",System.currentTimeMillis());
		editor.commit();


		int villageWidth=villageGaugeView.getWidth();
		int enemyWidth=enemyGaugeView.getWidth();

		int adv;
		// Gives densityParameter its values. A population above 100 gives population/5 (integer
		// division), but any population under 1000 is then overridden to 200. The result is 200
		// below 1000 and population/5 from 1000 up, e.g. 2500 gives 500.
		int villagePopulation=myojiYayoiUserData.getPopulation();
		double densityParameter;
		if(villagePopulation>100){
			densityParameter=villagePopulation/5;
		}else{
			densityParameter=0;
		}
		//1000人未満の時は200%になる
		if(villagePopulation<1000){
			densityParameter=200;
		}
		//攻撃ターンと防御ターン
		if(turn%2==0){
			attackTextView.setText("　"+pref.getString("myoji","")+"村の攻撃\n"
					+"　敵にダメージを与えた");
			enemyImageWrapAnimationCount=0;
			//敵ゲージを減らす
			adv=(int)(Math.random()*60*scaledDensity);
			adv=adv+(int)(adv*itemEffect/100.0*0.2);//itemもっていると増える、防御側がもっていると減る

			// Damage is capped at the gauge's remaining width, so the new width never goes
			// negative. The adv<0 branch applies only when a negative itemEffect pulls adv below
			// zero, and it sets adv to 1.
			if(adv>enemyGaugeView.getWidth())adv=enemyGaugeView.getWidth();
			if(adv<0)adv=1;

			enemyWidth=enemyGaugeView.getWidth()-adv;
			// The gauge shrinks by swapping in new LayoutParams with the reduced width while
			// keeping the original margins, so the bar stays anchored at its left edge.
			FrameLayout.LayoutParams ellipseLayout=new FrameLayout.LayoutParams(enemyGaugeView.getWidth()-adv,(int)(20*scaledDensity));
			ellipseLayout.gravity = Gravity.TOP | Gravity.LEFT;
			ellipseLayout.setMargins((int)(60*scaledDensity), (int)(60*scaledDensity), 0, 0);
			enemyGaugeView.setLayoutParams(ellipseLayout);

			enemyGaugeView.invalidate();
			AudioManager aManager=(AudioManager)getSystemService(AUDIO_SERVICE);
			int ringerMode=aManager.getRingerMode();
			// The hit sound plays only when the "music" preference is "1", which is also the
			// default when the preference is unset.
			if(shortSoundHit!=null&&pref.getString("music","1").equals("1"))shortSoundHit.start();




		}else{

			attackTextView.setText("　"+aroundVillageMap.get("village_name").toString()+"村の攻撃\n"
					+"　敵からダメージを受けた");
			enemyImageWrapAnimationCount=0;

			//村ゲージを減らす
			adv=(int)(Math.random()*55*scaledDensity);

			adv=adv-(int)(((double)adv*itemEffect)/100.0*0.2)+(int)(((double)(adv)*densityParameter)/100.0);



			// Same clamp as the attack side: the village gauge can reach exactly 0 but never a
			// negative width.
			if(adv>villageGaugeView.getWidth())adv=villageGaugeView.getWidth();
			if(adv<0)adv=1;

			villageWidth=villageGaugeView.getWidth()-adv;
			FrameLayout.LayoutParams ellipseLayout2=new FrameLayout.LayoutParams(villageGaugeView.getWidth()-adv,(int)(20*scaledDensity));
			ellipseLayout2.gravity = Gravity.TOP | Gravity.LEFT;
			ellipseLayout2.setMargins((int)(60*scaledDensity), (int)(400*scaledDensity), 0, 0);
			villageGaugeView.setLayoutParams(ellipseLayout2);


			villageGaugeView.invalidate();
			AudioManager aManager=(AudioManager)getSystemService(AUDIO_SERVICE);
			int ringerMode=aManager.getRingerMode();
			if(shortSoundHit!=null&&pref.getString("music","1").equals("1"))shortSoundHit.start();


		}

		// Incremented before the result checks, so after the final turn it equals the number of
		// turns played.
		turn++;

		//勝利
		if (enemyWidth<=0){

			if (mTimer != null){
				mTimer.cancel();
				mTimer=null;
			}
			AudioManager aManager=(AudioManager)getSystemService(AUDIO_SERVICE);
			int ringerMode=aManager.getRingerMode();
			if(shortSoundWin!=null&&pref.getString("music","1").equals("1"))shortSoundWin.start();

			//戦闘終了
			FrameLayout attackTextFrameLayout = new FrameLayout(this);
			FrameLayout.LayoutParams attackTextFrameLayoutParams=new FrameLayout.LayoutParams((int)(240*scaledDensity),(int)(220*scaledDensity));
			attackTextFrameLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			attackTextFrameLayoutParams.setMargins((int)(40*scaledDensity), (int)(100*scaledDensity), 0, 0);
			attackTextFrameLayout.setLayoutParams(attackTextFrameLayoutParams);
			attackTextFrameLayout.setBackgroundResource(R.drawable.attack_back);

			TextView  attackTextView2 = new TextView (this);
			FrameLayout.LayoutParams attackTextView2LayoutParams=new FrameLayout.LayoutParams((int)(240*scaledDensity),(int)(220*scaledDensity));
			attackTextView2LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			attackTextView2LayoutParams.setMargins((int)(20*scaledDensity), (int)(10*scaledDensity), 0, 0);
			attackTextView2.setLayoutParams(attackTextView2LayoutParams);
			attackTextView2.setText("戦いに勝利!!20,000稲獲得");
			attackTextFrameLayout.addView(attackTextView2);

			ImageButton twitterBtn = new ImageButton(this);
			FrameLayout.LayoutParams layoutParams=new FrameLayout.LayoutParams((int)(40*scaledDensity),(int)(40*scaledDensity));
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins((int)(20*scaledDensity), (int)(60*scaledDensity), 0, 0);//外側の余白
			twitterBtn.setLayoutParams( layoutParams);
			twitterBtn.setPadding(0,0,0,0);//内側の余白
			twitterBtn.setBackgroundResource(0);
			twitterBtn.setImageResource(R.drawable.twitter);
			twitterBtn.setOnClickListener(this.tweetListener);
			attackTextFrameLayout.addView(twitterBtn);

			ImageButton facebookBtn = new ImageButton(this);
			layoutParams=new FrameLayout.LayoutParams((int)(40*scaledDensity),(int)(40*scaledDensity));
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins((int)(100*scaledDensity), (int)(60*scaledDensity), 0, 0);//外側の余白
			facebookBtn.setLayoutParams( layoutParams);
			facebookBtn.setPadding(0,0,0,0);//内側の余白
			facebookBtn.setBackgroundResource(0);
			facebookBtn.setImageResource(R.drawable.facebook);
			facebookBtn.setOnClickListener(this.facebookListener);
			attackTextFrameLayout.addView(facebookBtn);

			ImageButton lineBtn = new ImageButton(this);
			layoutParams=new FrameLayout.LayoutParams((int)(40*scaledDensity),(int)(40*scaledDensity));
			layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
			layoutParams.setMargins((int)(180*scaledDensity), (int)(60*scaledDensity), 0, 0);//外側の余白
			lineBtn.setLayoutParams( layoutParams);
			lineBtn.setPadding(0,0,0,0);//内側の余白
			lineBtn.setBackgroundResource(0);
			lineBtn.setImageResource(R.drawable.line);
			lineBtn.setOnClickListener(this.lineListener);
			attackTextFrameLayout.addView(lineBtn);

			Button okButton = new Button(this);
			FrameLayout.LayoutParams okButtonLayout=new FrameLayout.LayoutParams((int)(200*scaledDensity),(int)(40*scaledDensity));
			okButtonLayout.gravity = Gravity.TOP | Gravity.LEFT;
			okButtonLayout.setMargins((int)(20*scaledDensity), (int)(160*scaledDensity), 0, 0);
			okButton.setLayoutParams(okButtonLayout);
			okButton.setText("OK");
			okButton.setOnClickListener(this.okListener);
			attackTextFrameLayout.addView(okButton);



			FrameLayout frameLayout = (FrameLayout)findViewById(R.id.frameLayout);
			frameLayout.addView(attackTextFrameLayout);

			//周辺の村の戦闘が終わったことをセットする
			myojiYayoiUserData.updateAroundVillage2("1", Integer.parseInt(aroundVillageMap.get("village_id").toString()));
			//稲付加
			long ine=IneCrypt.getInePoints(this)+20000;
			IneCrypt.setInePoints(this, ine);
			//DBにも記録
			myojiYayoiUserData.insertIneUseHistory("6","制圧特典","","ine2.png",20000,ine);




			// Ends the turn here, so the defeat branch below is never reached after a win.
			return;

		}
		//敗北
		if (villageWidth<=0){

			if (mTimer != null){
				mTimer.cancel();
				mTimer=null;
			}


			//敗北の処理

			final Map residentMap=myojiYayoiUserData.getAwayResident();
			// dMyoji starts as the group's whole population, so the dialog reports everyone lost
			// when the group is deleted, e.g. a population of 8 deletes the surname and reports 8.
			// Above 20, (int)(random*5)+10 picks 10 to 14.
			int dMyoji=Integer.parseInt(residentMap.get("population").toString());
			//住民が20より多い時
			if(Integer.parseInt(residentMap.get("population").toString())>20){
				dMyoji=(int)(Math.random()*5)+10;
				myojiYayoiUserData.decreaseResident(residentMap.get("myoji").toString(), dMyoji);
			}else{
				//20以下の時はその名字を村から削除する
				myojiYayoiUserData.deleteMyoji(residentMap.get("myoji").toString());
			}
			final int lostCount=dMyoji;

			// Two chained, non-cancelable dialogs follow: the defeat message, then the loss count.
			// Only the second OK opens the village list and finishes this activity.
			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(this,R.style.MyDialogTheme));
			dialog.setCancelable(false);

			dialog.setTitle("戦いに敗北・・・");
			dialog.setMessage("次回の戦いに向け、装備を強化してください！");
			dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2BattleActivity.this,R.style.MyDialogTheme));
					dialog.setCancelable(false);
					dialog.setTitle("");
					dialog.setMessage(residentMap.get("myoji").toString()+"族"+lostCount+"人が連れ去られました");
					dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
							startActivity(intent);
							finish();
						}
					}).show().setCanceledOnTouchOutside(false);
				}
			}).show().setCanceledOnTouchOutside(false);


		}
	}

	/**
	 * Builds share text with the conquered village name, URL-encodes it as UTF-8 into the tweet
	 * intent URL and opens it with ACTION_VIEW. Any failure, including no app to handle the URL,
	 * is only printed.
	 */
	OnClickListener tweetListener= new OnClickListener(){
		public void onClick(View v) {
			try {
				SharedPreferences prefs=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);


				String attackText="【弥生村を作ろう】"+aroundVillageMap.get("village_name").toString()+"村を制圧しました!!"
						+" https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";

				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://twitter.com/intent/tweet?text="+URLEncoder.encode(attackText,"utf-8")));
				// NEW_TASK and MULTIPLE_TASK open the target in a separate task instead of on this
				// activity's stack, so the result panel stays in place.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) { e.printStackTrace(); }
		}
	};
	/**
	 * Uses the same pattern as the tweet button. Here the encoded text goes into the description
	 * parameter, and the link parameter is already percent-encoded in the literal.
	 */
	OnClickListener facebookListener= new OnClickListener(){
		public void onClick(View v) {
			try {
				SharedPreferences prefs=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);

				String attackText="【弥生村を作ろう】"+aroundVillageMap.get("village_name").toString()+"村を制圧しました!!"
						+" https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";



				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(attackText,"utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village.example"));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			} catch (Exception e) { e.printStackTrace(); }
		}
	};
	OnClickListener lineListener= new OnClickListener(){
		public void onClick(View v) {
			try {
				PackageManager pm=getPackageManager();
				try
				{
					pm.getApplicationInfo("jp.naver.line.android", 0);
					SharedPreferences prefs=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);


					String attackText="【弥生村を作ろう】"+aroundVillageMap.get("village_name").toString()+"村を制圧しました!!"
							+" https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

					Uri uri = Uri.parse("line://msg/text/"+URLEncoder.encode(attackText,"utf-8"));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				}
				catch (PackageManager.NameNotFoundException e) {

					Dialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(
							AroundVillage2BattleActivity.this, R.style.MyDialogTheme))
									.setTitle("")
									.setMessage("LINEがインストールされていません")
									.setPositiveButton("OK", null).show();
					dialog.setCanceledOnTouchOutside(false);

				}


			} catch (Exception e) { e.printStackTrace(); }
		}
	};

	/**
	 * Runs after a win and reads the controlled-village count from getUnderControllAroundVillage2.
	 * Only a count of exactly 5, 20 or 25 shows a reward dialog, whose OK goes through
	 * resultDialogListener; every other count returns to the village list at once.
	 */
	OnClickListener okListener= new OnClickListener(){
		public void onClick(View v) {
			SharedPreferences pref=getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
			SharedPreferences.Editor editor=pref.edit();

			int underControllAroundVillage2=myojiYayoiUserData.getUnderControllAroundVillage2();

			if(underControllAroundVillage2==5){
				//魔神族を村人にする
				Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this, R.style.MyDialogTheme));
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

				TextView titleTextView=(TextView)dialog.findViewById(R.id.titleTextView);
				titleTextView.setText("族を発見");
				TextView messageTextView=(TextView)dialog.findViewById(R.id.messageTextView);
				messageTextView.setText("超珍しい魔神族を発見しました。村人にします。");

				ImageView iconView=(ImageView)dialog.findViewById(R.id.imageView);
				iconView.setImageResource(R.drawable.enemy);


				View okButton=dialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(resultDialogListener);

				dialog.show();

				//魔神族１人
				myojiYayoiUserData.insertResident("魔神", 1, "0", "0");

			}else if(underControllAroundVillage2==20){

				//入手アイテムがある時
				Map itemMap=myojiYayoiData.getItem(105);
				myojiYayoiUserData.insertItem(itemMap);


				//戦いに勝利したので
				//装備を手に入れる
				Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this, R.style.MyDialogTheme));
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

				TextView titleTextView=(TextView)dialog.findViewById(R.id.titleTextView);
				titleTextView.setText("入手アイテム");
				TextView messageTextView=(TextView)dialog.findViewById(R.id.messageTextView);
				messageTextView.setText("おめでとうございます。"+itemMap.get("item_name").toString()+"を手に入れました！");

				ImageView iconView=(ImageView)dialog.findViewById(R.id.imageView);
				// Icon loading errors are swallowed, leaving the ImageView without a bitmap. The
				// reward has already been stored by this point.
				try{
					//アイテムのアイコンファイル
					String itemPath="";
					if (itemMap.get("item_kind").toString().equals("1")){
						itemPath="item/1/";
					}else if (itemMap.get("item_kind").toString().equals("2")){
						itemPath="item/2/";
					}else if (itemMap.get("item_kind").toString().equals("3")){
						itemPath="item/3/";
					}else if (itemMap.get("item_kind").toString().equals("4")){
						itemPath="item/4/";
					}
					InputStream is=getResources().getAssets().open(itemPath+itemMap.get("item_image").toString());
					Bitmap iconBitmap= BitmapFactory.decodeStream(is);
					SoftReference softIconBitmap =new SoftReference(iconBitmap);

					iconView.setImageBitmap((Bitmap) softIconBitmap.get());


					is.close();
				}catch(Exception e){}


				View okButton=dialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(resultDialogListener);

				dialog.show();

			}else if(underControllAroundVillage2==25){
				//入手アイテムがある時
				Map itemMap=new HashMap();
				itemMap.put("item_id", 197);
				itemMap.put("item_name", "青銅の橋");
				itemMap.put("item_kind", "4");
				itemMap.put("item_text", "筑紫島(九州)に行くことができる");
				itemMap.put("item_image", "197.png");
				itemMap.put("item_effect", "32");
				itemMap.put("item_effect_time", 0);
				itemMap.put("item_effect_percent", 100);
				myojiYayoiUserData.insertItem(itemMap);


				//戦いに勝利したので
				//装備を手に入れる
				Dialog dialog = new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this, R.style.MyDialogTheme));
				dialog.setContentView(R.layout.result_dialog);
				dialog.setTitle(null);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);

				TextView titleTextView=(TextView)dialog.findViewById(R.id.titleTextView);
				titleTextView.setText("入手アイテム");
				TextView messageTextView=(TextView)dialog.findViewById(R.id.messageTextView);
				messageTextView.setText("おめでとうございます。"+itemMap.get("item_name").toString()+"を手に入れました！");

				ImageView iconView=(ImageView)dialog.findViewById(R.id.imageView);
				try{
					//アイテムのアイコンファイル
					String itemPath="";
					if (itemMap.get("item_kind").toString().equals("1")){
						itemPath="item/1/";
					}else if (itemMap.get("item_kind").toString().equals("2")){
						itemPath="item/2/";
					}else if (itemMap.get("item_kind").toString().equals("3")){
						itemPath="item/3/";
					}else if (itemMap.get("item_kind").toString().equals("4")){
						itemPath="item/4/";
					}
					InputStream is=getResources().getAssets().open(itemPath+itemMap.get("item_image").toString());
					Bitmap iconBitmap= BitmapFactory.decodeStream(is);
					SoftReference softIconBitmap =new SoftReference(iconBitmap);

					iconView.setImageBitmap((Bitmap) softIconBitmap.get());


					is.close();
				}catch(Exception e){}


				View okButton=dialog.findViewById(R.id.okButton);
				okButton.setOnClickListener(resultDialogListener);

				dialog.show();
			}else{

				Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
				startActivity(intent);
				finish();
			}
		}
	};
	/**
	 * The OK button of each of the three reward dialogs uses this listener, which opens the
	 * village list and finishes this activity.
	 */
	OnClickListener resultDialogListener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(AroundVillage2BattleActivity.this, AroundVillage2Activity.class);
			startActivity(intent);
			finish();
		}
	};



	/**
	 * Reloads the fitted items on every tap instead of reusing onCreate's list, so the dialog
	 * reflects the database at that moment. The dialog's OK button only dismisses it.
	 */
	OnClickListener itemListener= new OnClickListener(){
		public void onClick(View v) {

			final List itemList=myojiYayoiUserData.getFitItems();
			{



				final Dialog itemDialog=new Dialog(new ContextThemeWrapper(AroundVillage2BattleActivity.this,R.style.MyDialogTheme));
				itemDialog.setContentView(R.layout.ine_history_dialog);
				itemDialog.setTitle("装備中アイテム");

				ListView itemListView= (ListView)itemDialog.findViewById(R.id.listView);
				final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

				itemListView.setAdapter(new BaseAdapter() {

					// Inflates a fresh row for every position. A missing or unreadable icon is
					// ignored, and the row then shows only its text.
					public View getView(int position,View convertView,ViewGroup parent){

						View view = layoutInflater.inflate(R.layout.ine_history_list,null);

						ImageView iconImagView = (ImageView)view.findViewById(R.id.imageView);
						TextView titleTextView = (TextView)view.findViewById(R.id.nameTextView);
						TextView dateTextView = (TextView)view.findViewById(R.id.descriptionTextView);



						final Map itemMap=(Map) itemList.get(position);
						//画像アイコンがあるときだけ取得する
						try{
							//アイテムのアイコンファイル
							String itemPath="";
							if (itemMap.get("item_kind").toString().equals("1")){
								itemPath="item/1/";
							}else if (itemMap.get("item_kind").toString().equals("2")){
								itemPath="item/2/";
							}else if (itemMap.get("item_kind").toString().equals("3")){
								itemPath="item/3/";
							}else if (itemMap.get("item_kind").toString().equals("4")){
								itemPath="item/4/";
							}
							InputStream is=getResources().getAssets().open(itemPath+itemMap.get("item_image").toString());
							Bitmap iconBitmap= BitmapFactory.decodeStream(is);
							SoftReference softIconBitmap =new SoftReference(iconBitmap);

							iconImagView.setImageBitmap((Bitmap) softIconBitmap.get());


							is.close();
						}catch(Exception e){

						}
						// The count uses the default locale's digit grouping, e.g. 1200 shows as
						// "1,200" in an English locale. item_count must be an integer string, or
						// parseInt throws.
						NumberFormat format=NumberFormat.getNumberInstance();

						titleTextView.setText(itemMap.get("item_name").toString()+" x"+format.format(Integer.parseInt(itemMap.get("item_count").toString())));
						dateTextView.setText(itemMap.get("item_text").toString());

						return view;
					}

					public Object getItem(int position) {
						return itemList.get(position);
					}

					public int getCount() {
						return itemList.size();
					}

					// Row positions serve as IDs because the item maps carry no key used by this
					// adapter.
					public long getItemId(int position) {
						return position;
					}
				});		View okButton=itemDialog.findViewById(R.id.okButton);

				okButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v){
						itemDialog.dismiss();

					}
				});	itemDialog.show();
			}
		}




	};
}
