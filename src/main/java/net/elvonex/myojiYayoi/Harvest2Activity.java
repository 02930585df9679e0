/*
 * Runs the second harvest field: 30 rice plants in four rows on a FrameLayout, each tracked as a
 * map in the ine list. A 100 ms timer posts update() to the UI thread. update() raises plants
 * saved as standing, spawns at most one new plant per pass once the spawn interval has passed,
 * rolls its face, and marks standing plants damaged after six hours without manure. Touching a
 * plant in the "appear" state flies it to tawaraImageView and adds points by face unless the cap
 * applies. Plant flags, the spawn clock and the face string go through the inherited editor and
 * are committed in onPause and by a three-minute refresh timer.
 */
package net.elvonex.myojiYayoi;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * settings, editor, isEvent and convertSharedPreferences are not declared here and come from
 * TemplateGameMainActivity or its ancestors.
 */
public class Harvest2Activity extends TemplateGameMainActivity {
	/**
	 * Queues update() on the UI thread every 100 ms. It is cancelled in onDestroy, and mTimer is
	 * also cancelled before leaving through the seller and item menus so no further ticks are
	 * scheduled.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * Created while the activity is constructed on the main thread, so every Runnable that the two
	 * timers post here runs on the UI thread, where the views and the ine maps are changed.
	 */
	Handler mHandler = new Handler();
	/**
	 * Played on each successful touch harvest when the music setting is "1".
	 */
	MediaPlayer shortSound;
	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiDataDb;
	SQLiteDatabase myojiYayoiUserDataDb;
	/**
	 * Separate non-daemon timer for the three-minute item refresh and editor commit; it is
	 * cancelled in onDestroy when set.
	 */
	Timer timerAutoSave = null;
	/**
	 * Plant count. It sizes the ine list, the ine<i>_2 preference keys and the ineFace string.
	 * That string's length must equal this count because update() reads ineFace.charAt(i) for
	 * every index.
	 */
	int NUMBER_OF_INE = 30;
	/**
	 * ine0, ine1, ine2 and ine4 match the faces of the same names, and ine3 is shown for "damage".
	 * The size of ine0Bitmap also sets every plant view's size and touch box.
	 */
	Bitmap ine0Bitmap;
	Bitmap ine1Bitmap;
	Bitmap ine2Bitmap;
	Bitmap ine3Bitmap;
	Bitmap ine4Bitmap;
	/**
	 * Rows from getIncreaseItems(), each a map read for item_effect, item_effect_percent and
	 * item_image. The list is reloaded by the refresh timer.
	 */
	List increaseItems;
	/**
	 * Harvest points, loaded from and written back through IneCrypt. Each touch harvest adds 1,
	 * 10, 20 or 100 by face, and a damaged plant adds 0.
	 */
	long inePoints = 0;
	/**
	 * Point cap: once inePoints reaches it, harvests add nothing unless building 77 is owned
	 * according to isOwnedBuilding or isOwnedBuilding2.
	 */
	int maxIne;
	/**
	 * Set by an item with effect code 1 or 01. While true, standing plants are never switched to
	 * the "damage" face by age.
	 */
	boolean hasManure;
	/**
	 * Sum of item_effect_percent over items with effect code 2 or 02. It divides the spawn
	 * interval as ineSpeed * 100 / (itemEffect + 100), so 8000 ms with itemEffect 60 becomes 5000
	 * ms.
	 */
	double itemEffect;
	/**
	 * Sum of item_effect_percent over items with effect code 27. It lowers the thresholds for the
	 * plain ine0 face in update(), so rarer faces come up more often.
	 */
	double premiumEffect;
	/**
	 * One map per plant with the keys face, status, ine, x, y, commingUpTime and ineImageView. ine
	 * is true while the plant stands. status passes through waiting, moving (rising), appear
	 * (touchable), damaging (flying to the tawara) and back to waiting.
	 */
	List<Map> ine;
	/**
	 * Spawn clock. update() spawns only after the interval since this value has passed, a touch
	 * harvest resets it to now, and it is saved under lastCommingUpTime2.
	 */
	long lastCommingUpTime = 0;
	/**
	 * Base spawn interval in milliseconds; onCreate replaces it with the application's ineSpeed.
	 */
	long ineSpeed = 8000;
	
	/**
	 * One character per plant: 0, 1, 2, 4 or d for the faces ine0, ine1, ine2, ine4 and damage. It
	 * is saved under ineFace2, and update() reads it so that a plant restored as standing keeps a
	 * 'd'.
	 */
	String ineFace = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.harvest);

		myojiYayoiData = MyojiYayoiData.getInstance(this,
				getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,
				getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		// Harvest sound, started by TouchListener on each hit.
		shortSound = MediaPlayer.create(this, R.raw.extracting_knife);
		ineSpeed = ((MyojiYayoiApplication) this.getApplication()).ineSpeed;
		ine0Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ine0);
		ine1Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ine1);
		ine2Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ine2);
		ine3Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ine3);
		ine4Bitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.ine4);

		ine = new ArrayList<>();

		increaseItems = myojiYayoiUserData.getIncreaseItems();
		itemEffect = 0;
		maxIne = myojiYayoiUserData.getMaxIne() + myojiYayoiUserData.getMaxIne2();
		((FontFitTextView) findViewById(R.id.spouseNameTextView))
				.setText("伴侶 " + settings.getString("spouseName", ""));

		// デバイス解像度の取得
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		// Scale is taken against a 320-pixel reference width rather than the system density, so a
		// 720-pixel-wide screen gives 2.25 and plant spacing grows with screen width.
		float density = (float) dm.widthPixels / (float) 320;

		// イネの初期配置
		FrameLayout fl = (FrameLayout) findViewById(R.id.harvestFrameLayout);
		// All touch harvesting goes through this one listener on the frame; the plant views
		// created below are given no listeners.
		fl.setOnTouchListener(new TouchListener());

		// A stored string of any other length is replaced by 30 zeros, because update() reads
		// ineFace.charAt(i) for every plant index. ineFace starts empty, so the loop builds
		// exactly NUMBER_OF_INE characters.
		if (settings.getString("ineFace2", "").length() != NUMBER_OF_INE) {
			for (int i = 0; i < NUMBER_OF_INE; i++) {
				ineFace = ineFace + "0";
			}
		} else {
			ineFace = settings.getString("ineFace2", "");
		}

		// Builds each plant's map and its hidden ImageView. The rows hold 8, 7, 8 and 7 plants
		// (indexes 0-7, 8-14, 15-22, 23-29), and the short rows start at 0.18 of the width instead
		// of 0.13.
		for (int i = 0; i < NUMBER_OF_INE; i++) {
			Map<String, Object> ineMap = new HashMap<>();
			ineMap.put("face", "ine0");
			ineMap.put("status", "waiting");
			// Whether the plant was standing when onPause last saved. The first loop of update()
			// raises standing plants again at once.
			ineMap.put("ine", settings.getBoolean("ine" + i + "_2", false));

			// Spacing is 25 * 1.2 = 30 units times density. On a 720-pixel screen (density 2.25),
			// plant 3 sits at x = 0.13 * 720 + 30 * 3 * 2.25 = 296.1, truncated to 296. Rows sit
			// at y = 100, 135, 170 and 205 scaled-density units.
			if (i < 8) {
				ineMap.put("x",
						(int) (float) (0.13 * width + 25.0 * i * density * 1.2));
				ineMap.put("y", (int) (100.0 * dm.scaledDensity));
			} else if (i < 15) {
				ineMap.put("x", (int) ((0.18 * width + (25 * (i - 8) * density) * 1.2)));
				ineMap.put("y", (int) (135.0 * dm.scaledDensity));
			} else if (i < 23) {
				ineMap.put("x",
						(int) (0.13 * width + (25 * (i - 15) * density * 1.2)));
				ineMap.put("y", (int) (170.0 * dm.scaledDensity));
			} else {
				ineMap.put("x", (int) ((0.18 * width + (25 * (i - 23) * density) * 1.2)));
				ineMap.put("y", (int) (205.0 * dm.scaledDensity));
			}

			// A stored spawn time of 0 counts as none. The clock then starts at now, so the first
			// spawn waits a full interval.
			if (convertSharedPreferences("lastCommingUpTime2", 0L) != 0) {
				lastCommingUpTime = convertSharedPreferences(
						"lastCommingUpTime2", 0L);
			} else {
				lastCommingUpTime = System.currentTimeMillis();
			}

			// Zero marks a plant that has never spawned; update() then dates its commingUpTime
			// from lastCommingUpTime instead of from now.
			ineMap.put("commingUpTime", 0L);

			Bitmap bitmap = ine0Bitmap;
			ImageView iV = new ImageView(Harvest2Activity.this);
			iV.setImageBitmap(bitmap);
			// Each plant view is sized to the ine0 bitmap, whatever face it later shows.
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
					ine0Bitmap.getWidth(), ine0Bitmap.getHeight());
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			// The margins put the view's top-left corner at the stored x and y. The touch box and
			// the return animation both treat that point as the plant's home.
			lp.setMargins(Integer.parseInt(ineMap.get("x").toString()),
					Integer.parseInt(ineMap.get("y").toString()), 0, 0);
			iV.setLayoutParams(lp);
			iV.setId(i + 1000);
			// The view stays hidden until update() raises the plant.
			iV.setVisibility(View.INVISIBLE);
			ineMap.put("ineImageView", iV);

			fl.addView(iV);
			// Keeps each plant view drawn above the frame's earlier children.
			iV.bringToFront();
			ine.add(ineMap);
		}

		// 効き目論の初期化
		if (increaseItems != null) {
			for (int i = 0; i < increaseItems.size(); i++) {
				Map m = (Map) increaseItems.get(i);
				if (m.get("item_effect").toString().equals("2")
						|| m.get("item_effect").toString().equals("02")) {
					itemEffect = itemEffect
							+ Double.parseDouble(m
									.get("item_effect_percent").toString());
				} else if (m.get("item_effect").toString().equals("1")
						|| m.get("item_effect").toString().equals("01")) {
					hasManure = true;
				} else if (m.get("item_effect").toString().equals("27")) {
					premiumEffect = premiumEffect
							+ Double.parseDouble(m
									.get("item_effect_percent").toString());
				}
			}

			float scaledDensity = dm.scaledDensity;
			int count = increaseItems.size();
			String ref = "";
			// The icon shows the first active item's image from item/1/, or item 1 from the game
			// data when the list is empty. Any failure to open or decode is swallowed and leaves
			// the icon without the item dialog listener.
			try {
				if (count != 0) {
					int i = 0;
					ref = "item/1/"
							+ ((Map) increaseItems.get(i)).get("item_image")
									.toString();
					InputStream is = getResources().getAssets().open(ref);
					Bitmap bmb = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> bm = new SoftReference<>(bmb);
					is.close();

					ImageView imageView = (ImageView) findViewById(R.id.itemImageView);
					imageView.setImageBitmap(bm.get());
					// Tapping the icon opens the active-items dialog in itemListener.
					imageView.setOnClickListener(itemListener);
				} else {
					ref = "item/1/"
							+ myojiYayoiData.getItem(1).get("item_image")
									.toString();
					InputStream is = getResources().getAssets().open(ref);
					Bitmap bmb = BitmapFactory.decodeStream(is);
					SoftReference<Bitmap> bm = new SoftReference<>(bmb);
					is.close();

					ImageView imageView = (ImageView) findViewById(R.id.itemImageView);
					imageView.setImageBitmap(bm.get());
					imageView.setOnClickListener(itemListener);
				}
			} catch (Exception e) {

			}

			((TextView) findViewById(R.id.itemCountTextView)).setText(Integer
					.toString(increaseItems.size()));
		}

		// 収穫モード時の獲得種籾
		inePoints = IneCrypt.getInePointsHarvest(this);
		((TextView) findViewById(R.id.ineTextView)).setText(inePoints + "");

		// The storage warning appears only when the cap is exactly 6000 and the points already
		// reach it.
		if (maxIne == 6000 && inePoints >= 6000) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(
					this, R.style.MyDialogTheme);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
	                ctw);
			alertDialog
					.setTitle("金の高床式倉庫がありません")
					.setMessage("村に金の高床式倉庫がないと、6000籾以上蓄めておくことができません。まずは金の高床式倉庫を建ててみましょう。")
					.setPositiveButton("OK", null).show()
					.setCanceledOnTouchOutside(false);
		}

		// 伴侶画像の初期化
		if (!settings.getString("sex", "0").equals("0")) {
			((ImageView) findViewById(R.id.spouseImageView))
					.setImageResource(R.drawable.man50);
			((ImageButton) findViewById(R.id.satisfactionImageButton))
					.setImageResource(R.drawable.man50);
		} else {
			((ImageView) findViewById(R.id.spouseImageView))
					.setImageResource(R.drawable.woman50);
			((ImageButton) findViewById(R.id.satisfactionImageButton))
					.setImageResource(R.drawable.woman50);
		}

		String msg = settings.getString("nickname", "") + "さん\n";
		// (int)(Math.random() * 4) is 0 to 3, so the rare message shows about one time in four.
		if ((int) (Math.random() * 4) == 0) {
			msg = msg + myojiYayoiData.getMessageRare();
		} else {
			msg = msg + myojiYayoiData.getMessageNormal();
		}
		((TextView) findViewById(R.id.spouseMessageTextView)).setText(msg);

		// 商人ボタンの状態変更
		if (settings.getBoolean("seller", false)) {
			((ImageButton) findViewById(R.id.sellerImageButton))
					.setVisibility(ImageButton.VISIBLE);
		}

		// 収穫ボタンの初期化
		List secondHarvestArray = myojiYayoiUserData.getSecondHarvest();
		Button harvestButton = (Button) findViewById(R.id.harvestButton);
		harvestButton.setBackgroundResource(R.drawable.tab_harvest2); 
		// The harvest tab is always drawn as tab_harvest2, but it gets a click listener only when
		// second-harvest data exists. With none, tapping it does nothing.
		if (secondHarvestArray != null && secondHarvestArray.size() > 0) {
			harvestButton.setOnClickListener(harvestListener);
		}

		// 他村の初期化
		int population = myojiYayoiUserData.getPopulation();
		
		int officeRank = settings.getInt("officeRank", 0);
		if (officeRank == 0) {
			officeRank = 0;
		} else {
			officeRank = settings.getInt("officeRank", 0);
		}

		// The other-village button appears only when office rank is 3 or more and population is at
		// least 1000.
		if (officeRank < 3 || population < 1000) {

		} else {
			((Button) findViewById(R.id.aroundVillageButton))
					.setVisibility(Button.VISIBLE);
			((Button) findViewById(R.id.aroundVillageButton))
					.setOnClickListener(aroundVillageListener);
		}

		// The tick timer is a daemon: it waits 1 s, then queues update() every 100 ms through
		// mHandler.
		timerTask = new MyTimerTask();
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, 1000, 100);

		timerAutoSave = new Timer();

		// 定期的にアイテムを更新するタイマー
		TimerTask task = new TimerTask() {

			// Fires every 3 minutes on the Timer's own thread and posts to mHandler, which
			// recomputes the item effects and flushes the pending preference edits with
			// editor.commit() on the UI thread.
			@Override
			public void run() {
				mHandler.post(new Runnable() {
				public void run() {
				try {
					increaseItems = myojiYayoiUserData.getIncreaseItems();
					// All three effects are reset before summing, so items that have left the list
					// stop counting on this run.
					itemEffect = 0;
					premiumEffect = 0;
					hasManure = false;
					// A null list shows a count of 0 and leaves the icon as it was.
					if (increaseItems == null) {
						((TextView) findViewById(R.id.itemCountTextView))
								.setText("0");
					} else {
						for (int i = 0; i < increaseItems.size(); i++) {
							Map m = (Map) increaseItems.get(i);
							if (m.get("item_effect").toString().equals("2")
									|| m.get("item_effect").toString().equals("02")) {
								itemEffect = itemEffect
										+ Double.parseDouble(m.get(
												"item_effect_percent").toString());
							} else if (m.get("item_effect").toString().equals("1")
									|| m.get("item_effect").toString().equals("01")) {
								hasManure = true;
							} else if (m.get("item_effect").toString().equals("27")) {
								premiumEffect = premiumEffect
										+ Double.parseDouble(m
												.get("item_effect_percent")
												.toString());
							}
						}

						int count = increaseItems.size();
						String ref = "";
						try {
							if (count != 0) {
								int i = 0;
								ref = "item/1/"
										+ ((Map) increaseItems.get(i)).get("item_image")
												.toString();
								InputStream is = getResources().getAssets().open(ref);
								Bitmap bmb = BitmapFactory.decodeStream(is);
								SoftReference<Bitmap> bm = new SoftReference<>(bmb);
								is.close();

								ImageView imageView = (ImageView) findViewById(R.id.itemImageView);
								imageView.setImageBitmap(bm.get());
								imageView.setOnClickListener(itemListener);
							} else {
								ref = "item/1/"
										+ myojiYayoiData.getItem(1).get("item_image")
												.toString();
								InputStream is = getResources().getAssets().open(ref);
								Bitmap bmb = BitmapFactory.decodeStream(is);
								SoftReference<Bitmap> bm = new SoftReference<>(bmb);
								is.close();

								ImageView imageView = (ImageView) findViewById(R.id.itemImageView);
								imageView.setImageBitmap(bm.get());
								imageView.setOnClickListener(itemListener);
							}
						} catch (Exception e) {

						}

						((TextView) findViewById(R.id.itemCountTextView))
								.setText(Integer.toString(increaseItems.size()));
					}
				} catch (Exception e) {
					// A failure anywhere in the refresh returns early and skips the commit for
					// this run.
					e.printStackTrace();
					return;
				}

				try {
					editor.commit();
				} catch (Exception e) {
					e.printStackTrace();
				}
				}
				});
			}
		};
		// First run and period are both 1000 * 60 * 3 = 180000 ms.
		timerAutoSave.schedule(task, 1000 * 60 * 3, 1000 * 60 * 3);

		// ボタンのリスナーの登録
		((Button) findViewById(R.id.villageButton))
				.setOnClickListener(villageListener);
		((ImageButton) findViewById(R.id.sellerImageButton))
				.setOnClickListener(sellerListener);
		((ImageButton) findViewById(R.id.satisfactionImageButton))
				.setOnClickListener(satisfactionListener);
		((ImageButton) findViewById(R.id.menuMainImageButton))
				.setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton))
				.setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton))
				.setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton))
				.setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton))
				.setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton))
				.setOnClickListener(menuBbsListener);
		((ImageView) findViewById(R.id.spouseImageView))
				.setOnClickListener(backTitleListener);
		
		((Button) findViewById(R.id.otherButton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// isEvent is set while this dialog is open and cleared by its close button.
				isEvent = true;
				
				final Dialog resultDialog = new Dialog(new ContextThemeWrapper(
						Harvest2Activity.this, R.style.MyDialogTheme));
				resultDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				resultDialog.setContentView(R.layout.other_app_dialog);
				resultDialog.setTitle("おすすめゲーム");

				resultDialog.findViewById(R.id.sengokuButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The first four game buttons log a SELECT_CONTENT analytics event
								// with the game id before launching; the rest do not.
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
								final PackageManager pm = getPackageManager();
								// getApplicationInfo throws NameNotFoundException when the package
								// is not installed, and the catch then opens a view intent for the
								// listing page. Otherwise the package's launch intent is started
								// with the new-task and multiple-task flags.
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiSengoku", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("https://www.games-studio.example/landingpage/Sengoku1/");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});

				resultDialog.findViewById(R.id.bakumatsuButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiBakumatsu");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiBakumatsu", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiBakumatsu");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiBakumatsu");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
				
				resultDialog.findViewById(R.id.worldButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiWorld", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiWorld");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiWorld");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
				
				resultDialog.findViewById(R.id.samuraiDiagnosticButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(Harvest2Activity.this);
								Bundle bundle = new Bundle();
								bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
								bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
								bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Harvest2OtherApp");
								mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiSamuraiDiagnostic", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiSamuraiDiagnostic");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiSamuraiDiagnostic");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
				
				// Same install check and fallback as the buttons above, without the analytics
				// event.
				resultDialog.findViewById(R.id.heianButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiHeian", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiHeian");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiHeian");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});

				resultDialog.findViewById(R.id.sengoku3Button).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiSengoku3", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku3");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiSengoku3");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
				
				resultDialog.findViewById(R.id.sengoku2Button).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiSengoku2", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku2");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("https://www.games-studio.example/landingpage/Sengoku2/");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
				
				resultDialog.findViewById(R.id.falconryButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiFalconry", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiFalconry");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiFalconry");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});
				
				resultDialog.findViewById(R.id.gempeiButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.myoji_yurai.myojiGempei", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.myoji_yurai.myojiGempei");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.myoji_yurai.myojiGempei");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});

				resultDialog.findViewById(R.id.walkerButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								final PackageManager pm = getPackageManager();
								try {
									pm.getApplicationInfo("net.elvonex.myojiYayoi", 0);
									Intent intent = pm
											.getLaunchIntentForPackage("net.elvonex.myojiYayoi");
									intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
									startActivity(intent);
								} catch (NameNotFoundException e) {
									Uri uri = Uri
											.parse("market://details?id=net.elvonex.myojiYayoi");
									Intent intent = new Intent(
											Intent.ACTION_VIEW, uri);
									startActivity(intent);
								}
							}
						});

				resultDialog.findViewById(R.id.closeButton).setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								resultDialog.dismiss();
								isEvent = false;
							}
						});

				resultDialog.show();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Stops both timers so no further ticks or refreshes are scheduled after the activity is
		// destroyed.
		timerTask.cancel();
		mTimer.cancel();
		timerTask = null;
		mTimer = null;

		if (timerAutoSave != null) {
			timerAutoSave.cancel();
		}

		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Saves each plant's standing flag as ine<i>_2 (a null flag as false), plus the spawn clock
	 * and the face string, then commits synchronously so onCreate can restore them. The commit
	 * also flushes edits that update() and harvests left pending in editor.
	 */
	public void onPause() {
		for (int i = 0; i < NUMBER_OF_INE; i++) {
			if (ine.get(i).get("ine") != null) {
				editor.putBoolean("ine" + i + "_2", (boolean) ine.get(i).get("ine"));
			} else {
				editor.putBoolean("ine" + i + "_2", false);
			}
		}

		editor.putLong("lastCommingUpTime2", lastCommingUpTime);
		editor.putString("ineFace2", ineFace);
		editor.commit();
		super.onPause();
	}

	/**
	 * Runs on the Timer thread, so it only posts. update() must run on the UI thread because it
	 * changes views and starts animators.
	 */
	class MyTimerTask extends TimerTask {
		public void run() {
			mHandler.post(new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}

	/**
	 * Harvests by touch: on a press or a drag, every plant in the "appear" state whose box
	 * contains the point is sent flying to the tawara image, so one drag across the field can
	 * collect several plants.
	 */
	class TouchListener implements View.OnTouchListener {
		public boolean onTouch(View v, MotionEvent evt) {
			float scaledDensity = getResources().getDisplayMetrics().scaledDensity;

			switch (evt.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:			
				
			// Coordinates are relative to the frame, the same space as the stored x and y margins.
			int i = (int) evt.getX();
			int j = (int) evt.getY();
			
			for (int k = 0; k < NUMBER_OF_INE; k++) {
				Map m = ine.get(k);
				// Only plants that have finished rising can be hit. Plants still rising ("moving")
				// or already flying ("damaging") are skipped.
				if (!m.get("status").toString().equals("appear")) {
					continue;
				}
				// The box spans one bitmap width to the right of x and one bitmap height above y,
				// which matches the rise animation that lifts the view by its own height. With x =
				// 296, y = 225 and a 60 x 80 bitmap, a touch at (310, 200) hits, since 296 < 310 <
				// 356 and 145 < 200 < 225.
				if (Integer.parseInt(m.get("x").toString()) < i
						&& i < (Integer.parseInt(m.get("x").toString()) + ine0Bitmap
								.getWidth())
						&& Integer.parseInt(m.get("y").toString()) > j
						&& j > (Integer.parseInt(m.get("y").toString()) - ine0Bitmap
								.getHeight())) {
					try {
						AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
						int buzzerMode = am.getRingerMode();
						// Sound plays only when the music setting is "1". Any failure is printed,
						// and the harvest still goes ahead.
						if (shortSound != null
								&& settings.getString("music", "1").equals("1")) {
							shortSound.start();
							shortSound
									.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
										@Override
										public void onCompletion(MediaPlayer mp) {
										}
									});
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					long nowCommingUpTime = System.currentTimeMillis();

					// A harvest restarts the spawn clock, so the next spawn waits a full interval
					// from now.
					lastCommingUpTime = nowCommingUpTime;

					ImageView tawaradorokoImageView = (ImageView) findViewById(R.id.tawaraImageView);
					// The target is the horizontal centre of tawaraImageView and its on-screen
					// top. The y distance is measured from the plant's stored y.
					int targetX = tawaradorokoImageView.getLeft()
									+ tawaradorokoImageView.getWidth() / 2;
					int location[] = new int[2];
					tawaradorokoImageView.getLocationOnScreen(location);

					ImageView iV = (ImageView) m.get("ineImageView");
					ObjectAnimator objectAnimatorX = ObjectAnimator.ofFloat(
							iV, "translationX", targetX - iV.getX());					
					ObjectAnimator objectAnimatorY = ObjectAnimator.ofFloat(
							iV, "translationY", location[1] - Integer.parseInt(m.get("y").toString()));
					AnimatorSet animatorSet = new AnimatorSet();
					animatorSet.playTogether(objectAnimatorX, objectAnimatorY);
					animatorSet.setDuration(500);
					// The end listener runs after the 500 ms flight. index is copied to a final
					// local so the inner class can use it.
					final int index = k;
					animatorSet.addListener(new AnimatorListenerAdapter() {
			           @Override
			           public void onAnimationEnd(Animator animation) {
							// The plant returns to waiting with commingUpTime set to now. It is
							// hidden, and its translation is animated back to the home x and y
							// while invisible.
							ine.get(index).put("status", "waiting");
							ine.get(index).put("commingUpTime", System.currentTimeMillis());
							
							ImageView iV = (ImageView) ine.get(index).get("ineImageView");
							iV.setVisibility(View.INVISIBLE);
							iV.animate().x(Integer.parseInt(ine.get(index).get("x").toString())).y(Integer.parseInt(ine.get(index).get("y").toString()));
							
							// Points are skipped only when the cap is reached and building 77 is
							// owned in neither set. A damage face matches no branch and adds
							// nothing.
							if (inePoints >= maxIne
									&& !myojiYayoiUserData.isOwnedBuilding(77) 
									&& !myojiYayoiUserData.isOwnedBuilding2(77)) {

							} else {
								if (ine.get(index).get("face").toString().equals("ine1")) {
									inePoints += 10;
								} else if (ine.get(index).get("face").toString().equals("ine2")) {
									inePoints += 20;
								} else if (ine.get(index).get("face").toString().equals("ine4")) {
									inePoints += 100;
								} else if (ine.get(index).get("face").toString().equals("ine0")) {
									inePoints += 1;
								}
							}

							// The face is reset to ine0 after scoring, so the string below records
							// this plant as 0.
							ine.get(index).put("face", "ine0");
							((TextView) findViewById(R.id.ineTextView)).setText(inePoints + "");
							IneCrypt.setInePointsHarvest(Harvest2Activity.this, inePoints);

							// The string is built in a local variable that hides the field, so
							// only the editor receives it. The field ineFace is rebuilt by
							// update() the next time the spawn interval passes.
							String ineFace = "";
							for (int j = 0; j < NUMBER_OF_INE; j++) {
								if (ine.get(j).get("face").toString().equals("ine0")) {
									ineFace = ineFace + "0";
								} else if (ine.get(j).get("face").toString().equals("ine1")) {
									ineFace = ineFace + "1";
								} else if (ine.get(j).get("face").toString().equals("ine2")) {
									ineFace = ineFace + "2";
								} else if (ine.get(j).get("face").toString().equals("ine4")) {
									ineFace = ineFace + "4";
								} else if (ine.get(j).get("face").toString().equals("damage")) {
									ineFace = ineFace + "d";
								} else {
									ineFace = ineFace + "0";
								}
							}
							
							editor.putString("ineFace2", ineFace);
			           }
			         });
					animatorSet.start();

					// The status ends as "damaging" for the flight, which keeps this plant out of
					// further hits and out of update()'s waiting checks. Setting ine to false
					// frees the slot for a later spawn and saves it as not standing.
					ine.get(k).put("status", "appear");
					m.put("status", "damaging");
					m.put("commingUpTime", System.currentTimeMillis());
					
					m.put("ine", false);
				}
			}
			break;
			
			}		

			// Returning true consumes the press, so the frame keeps receiving the move events of
			// the same gesture.
			return true;
		}
	}

	View.OnClickListener villageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Harvest2Activity.this, VillageActivity.class);
			startActivity(intent);
			// Each navigation listener finishes this activity after starting the next one, so
			// onPause saves the field and onDestroy stops the timers.
			finish();
		}
	};

	View.OnClickListener harvestListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Harvest2Activity.this, HarvestActivity.class);
			startActivity(intent);
			finish();
		}
	};

	View.OnClickListener aroundVillageListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(Harvest2Activity.this, AroundVillageActivity.class);
			startActivity(intent);
			finish();
			isEvent = true;
			SharedPreferences settings = getSharedPreferences(
					getText(R.string.prefs_name).toString(), 0);
		}
	};

	View.OnClickListener sellerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CharSequence[] items = { "普通の商人から購入",
					"大陸の商人から購入" };
			ContextThemeWrapper ctw = new ContextThemeWrapper(
					Harvest2Activity.this, R.style.MyDialogTheme);
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					ctw);
			dialog.setTitle("商人").setItems(items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The tick timer is cancelled before leaving. Choice 0 opens
							// ItemHarvestActivity and choice 1 opens SpecialSellerActivity.
							if (mTimer != null) {
								mTimer.cancel();
							}
							if (which == 0) {

								Intent intent = new Intent(
										Harvest2Activity.this,
										ItemHarvestActivity.class);
								startActivity(intent);
								finish();
							} else if(which == 1) {
								Intent intent = new Intent(
										Harvest2Activity.this,
										SpecialSellerActivity.class);
								startActivity(intent);
								finish();
							}
						}
					}).setCancelable(true);
			AlertDialog alert = dialog.create();
			alert.show();
		}
	};

	View.OnClickListener satisfactionListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(
					Harvest2Activity.this, R.style.MyDialogTheme);
			final Dialog resultDialog = new Dialog(ctw);
			resultDialog.setContentView(R.layout.satisfaction_dialog);
			resultDialog.setTitle("村人の満足度");
			
			// Satisfaction adds the building scores from both sets to the item score. Each full
			// 100 adds one to the icon count, and the remainder sets the gauge: 250 shows x2 with
			// a gauge 50 * 2 = 100 dp wide.
			int satisfaction = myojiYayoiUserData.getSatisfactionBuildings()
					+ myojiYayoiUserData.getSatisfactionBuildings2()
					+ myojiYayoiUserData.getSatisfactionItem();
			
			// Below 100 the icon row is hidden, and only the gauge remains.
			if (satisfaction >= 100) {
				if (getSharedPreferences(getText(R.string.prefs_name).toString(), 0).getString("sex", "0").equals("0")) {
					((ImageView) resultDialog.findViewById(R.id.satisfactionImageView)).setImageResource(R.drawable.woman50);
				} else {
					((ImageView) resultDialog.findViewById(R.id.satisfactionImageView)).setImageResource(R.drawable.man50);
				}
				((TextView) resultDialog.findViewById(R.id.countTextView)).setText("x" + (satisfaction / 100));
			} else {
				((LinearLayout) resultDialog.findViewById(R.id.linearLayout)).setVisibility(View.INVISIBLE);
			}

			float density = getResources().getDisplayMetrics().density;
			
			View gaugeView = resultDialog.findViewById(R.id.gaugeView);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) ((satisfaction % 100) * 2 * density), (int) (20 * density));
			gaugeView.setLayoutParams(params);
			
			resultDialog.findViewById(R.id.okButton).setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							resultDialog.dismiss();
						}
					});
			resultDialog.show();
			
			// A score of exactly zero also shows a hint alert above the dialog.
			if (satisfaction == 0) {
				ContextThemeWrapper ctw2 = new ContextThemeWrapper(
						Harvest2Activity.this, R.style.MyDialogTheme);
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
		               ctw2);
				
				alertDialog.setTitle("満足度")
		        	.setMessage("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう")
		            .setPositiveButton("OK", null)
		            .show()
		            .setCanceledOnTouchOutside(false);
			}			
		}
	};

	/**
	 * Runs every 100 ms on the UI thread. It first raises plants restored as standing. Then, once
	 * ineSpeed * 100 / (itemEffect + 100) ms have passed since lastCommingUpTime, it tries to
	 * spawn one new plant, marks old standing plants as damaged and rebuilds ineFace.
	 */
	void update() {
		long nowCommingUpTime = System.currentTimeMillis();
		
		Integer ineX;
		Integer ineY;
		
		for (int i = 0; i < NUMBER_OF_INE; i++) {
			// Plants saved as standing but still waiting, as after a restart, are raised at once
			// without waiting for the spawn interval. Their commingUpTime becomes the spawn clock,
			// and the six-hour damage check counts from that.
			if (ine.get(i).get("status").toString().equals("waiting")
					&& ine.get(i).get("ine") != null && (boolean) ine.get(i).get("ine")) {
				ine.get(i).put("commingUpTime", lastCommingUpTime);

				int rand = 0;

				ImageView imageView = (ImageView) ine.get(i).get("ineImageView");
				imageView.setVisibility(View.VISIBLE);
				
				// The rise lifts the view by its own height over 1 s. Only when it ends is status
				// set to "appear", which makes the plant touchable.
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "translationY", -imageView.getHeight());
				objectAnimator.setDuration(1000);
				final int index = i;
				objectAnimator.addListener(new AnimatorListenerAdapter() {
		           @Override
		           public void onAnimationEnd(Animator animation) {
						ine.get(index).put("status", "appear");				
		           }
		         });
				objectAnimator.start();
				
				// Overwritten by "moving" later in this same pass, so the plant cannot be hit
				// while it rises.
				ine.get(i).put("status", "appear");

				// A saved 'd' keeps the damage face; any other saved face is rolled again.
				if (ineFace.charAt(i) == 'd') {
					imageView.setImageBitmap(ine3Bitmap);
					ine.get(i).put("face", "damage");
				} else {
					// rand is 0 to 99. For spouseKind "1", ine0 needs rand < 88 - 0.12 *
					// premiumEffect and ine1 needs rand < 98 - 0.02 * premiumEffect, and the rest
					// is split two to one between ine2 and ine4. With premiumEffect 50 the cuts
					// are 82 and 97, giving 82% ine0, 15% ine1, 2% ine2 and 1% ine4.
					rand = (int) (Math.random() * 100);
					if (settings.getString("spouseKind", "").toString().equals("1")) {
						if (rand < 88-12*premiumEffect/100) {
							imageView.setImageBitmap(ine0Bitmap);
							ine.get(i).put("face", "ine0");
						} else if (rand < 98-2*premiumEffect/100) {
							imageView.setImageBitmap(ine1Bitmap);
							ine.get(i).put("face", "ine1");
						} else if (Math.random() * 3 < 2) {
							imageView.setImageBitmap(ine2Bitmap);
							ine.get(i).put("face", "ine2");
						} else {
							imageView.setImageBitmap(ine4Bitmap);
							ine.get(i).put("face", "ine4");
						}
					} else {
						// Other spouse kinds use the cuts 94 - 0.06 * premiumEffect and 99 - 0.01
						// * premiumEffect. With no premium items that gives 94% ine0, 5% ine1, and
						// 1% shared two to one by ine2 and ine4.
						if (rand < 94-6*premiumEffect/100) {
							imageView.setImageBitmap(ine0Bitmap);
							ine.get(i).put("face", "ine0");
						} else if (rand < 99-1*premiumEffect/100) {
							imageView.setImageBitmap(ine1Bitmap);
							ine.get(i).put("face", "ine1");
						} else if (Math.random() * 3 < 2) {
							imageView.setImageBitmap(ine2Bitmap);
							ine.get(i).put("face", "ine2");
						} else {
							imageView.setImageBitmap(ine4Bitmap);
							ine.get(i).put("face", "ine4");
						}
					}
				}

				ine.get(i).put("status", "moving");

			}
		}

		// Spawn gate: with ineSpeed 8000 and itemEffect 0 the interval is 8000 ms. While the gate
		// holds, each 100 ms pass tries again, because only a spawn moves lastCommingUpTime
		// forward.
		if (nowCommingUpTime > lastCommingUpTime
				+ (long) (ineSpeed * 100 / (itemEffect + 100))) {

			for (int i = 0; i < NUMBER_OF_INE; i++) {
				
				// Candidates are waiting plants that are not standing. Each gets a 1-in-30 chance
				// ((int)(Math.random() * 30) must be 0), and the break after the first spawn
				// limits each pass to one new plant.
				if (ine.get(i).get("status").toString().equals("waiting")
							&& (ine.get(i).get("ine") == null || !(boolean) ine.get(i).get("ine"))) {
					ineX = Integer.parseInt(ine.get(i).get("x").toString());
					ineY = Integer.parseInt(ine.get(i).get("y").toString());
					
					if ((int) (Math.random() * 30) < 1) { // イネが出現
						// A plant with a nonzero commingUpTime is dated now. A plant that has
						// never spawned (0 from onCreate) is dated lastCommingUpTime + 1500000 /
						// (itemEffect + 100), which is 15000 ms later at itemEffect 0.
						if (ine.get(i).get("commingUpTime") != null
								&& Long.parseLong(ine.get(i).get("commingUpTime").toString()) != 0) {
							ine.get(i).put("commingUpTime", nowCommingUpTime);
						} else {
							ine.get(i)
									.put("commingUpTime",
											lastCommingUpTime
													+ (long) ((800000 + 700000) / (itemEffect + 100)));
						}
						
						// If now is within 1700000 / (itemEffect + 100) ms of the clock (17 s at
						// itemEffect 0), the clock jumps to now. Otherwise it moves forward only
						// 15 s, so after a long absence the clock catches up step by step and
						// later passes can spawn again without a full wait.
						if (nowCommingUpTime < lastCommingUpTime
								+ (800000 + 900000) / (itemEffect + 100)) {
							lastCommingUpTime = nowCommingUpTime;
						} else {
							lastCommingUpTime = lastCommingUpTime
									+ (long) ((800000 + 700000) / (itemEffect + 100));
						}

						// Only queued in the editor; onPause or the three-minute refresh commits
						// it.
						editor.putLong("lastCommingUpTime2", lastCommingUpTime);

						int rand = 0;
						ImageView imageView = (ImageView) ine.get(i).get("ineImageView");
						imageView.setVisibility(View.VISIBLE);
						ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(imageView, "translationY", -imageView.getHeight());
						objectAnimator.setDuration(1000);
						final int index = i;
						objectAnimator.addListener(new AnimatorListenerAdapter() {
				           @Override
				           public void onAnimationEnd(Animator animation) {
				        	    ine.get(index).put("status", "appear");
				           }
				         });
						objectAnimator.start();

						ine.get(i).put("status", "appear");

						rand = (int) (Math.random() * 100);
						if (settings.getString("spouseKind", "").toString().equals("1")) {
							if (rand < 88-12*premiumEffect/100) {
								imageView.setImageBitmap(ine0Bitmap);
								ine.get(i).put("face", "ine0");
							} else if (rand < 98-2*premiumEffect/100) {
								imageView.setImageBitmap(ine1Bitmap);
								ine.get(i).put("face", "ine1");
							} else if (Math.random() * 3 < 2) {
								imageView.setImageBitmap(ine2Bitmap);
								ine.get(i).put("face", "ine2");
							} else {
								imageView.setImageBitmap(ine4Bitmap);
								ine.get(i).put("face", "ine4");
							}
						} else {
							if (rand < 94-6*premiumEffect/100) {
								imageView.setImageBitmap(ine0Bitmap);
								ine.get(i).put("face", "ine0");
							} else if (rand < 99-1*premiumEffect/100) {
								imageView.setImageBitmap(ine1Bitmap);
								ine.get(i).put("face", "ine1");
							} else if (Math.random() * 3 < 2) {
								imageView.setImageBitmap(ine2Bitmap);
								ine.get(i).put("face", "ine2");
							} else {
								imageView.setImageBitmap(ine4Bitmap);
								ine.get(i).put("face", "ine4");
							}
						}
							
						// Same rise and face roll as the restore loop. Setting ine to true marks
						// the plant as standing, so it is saved and can later be damaged.
						ine.get(i).put("status", "moving");

						ine.get(i).put("ine", true);
						break;
					}
				} else if (!hasManure
						&& ine.get(i).get("ine") != null && (boolean) ine.get(i).get("ine")
						&& nowCommingUpTime > Long.parseLong(ine.get(i)
								.get("commingUpTime").toString()) + 1000 * 60 * 60 * 6) {
					// Reached for standing plants, but only in passes where the spawn interval has
					// passed, and not for plants after one that spawned, because of the break.
					// Without manure, a standing plant whose commingUpTime is more than 6 hours
					// (21600000 ms) old gets the damage face. It stays harvestable but scores 0.
					ImageView imageView = (ImageView) ine.get(i)
							.get("ineImageView");
					imageView.setImageBitmap(ine3Bitmap);
					ine.get(i).put("face", "damage");
				}
			}

			// Rebuilt only inside the spawn branch. A face outside the five known ones is stored
			// as 0.
			ineFace = "";
			for (int i = 0; i < NUMBER_OF_INE; i++) {
				if (ine.get(i).get("face").toString().equals("ine0")) {
					ineFace = ineFace + "0";
				} else if (ine.get(i).get("face").toString().equals("ine1")) {
					ineFace = ineFace + "1";
				} else if (ine.get(i).get("face").toString().equals("ine2")) {
					ineFace = ineFace + "2";
				} else if (ine.get(i).get("face").toString().equals("ine4")) {
					ineFace = ineFace + "4";
				} else if (ine.get(i).get("face").toString().equals("damage")) {
					ineFace = ineFace + "d";
				} else {
					ineFace = ineFace + "0";
				}
			}
			
			editor.putString("ineFace2", ineFace);

		}

	}

	View.OnClickListener menuMainListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final CharSequence[] items = { "所有アイテム", "商人から購入",
					"大陸の商人から購入", "交換",
					"村の財政記録" };
			ContextThemeWrapper ctw = new ContextThemeWrapper(
					Harvest2Activity.this, R.style.MyDialogTheme);
			AlertDialog.Builder dialog = new AlertDialog.Builder(
					ctw);
			dialog.setTitle("アイテム").setItems(items,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The timer is cancelled first. Choices 0 to 4 open ItemOwnActivity,
							// ItemHarvestActivity, SpecialSellerActivity, ItemChangeActivity and
							// IneHistoryActivity, and the first and fourth pass goTo "harvest".
							if (mTimer != null) {
								mTimer.cancel();
							}
							if (which == 0) {
								Intent intent = new Intent(
										Harvest2Activity.this,
										ItemOwnActivity.class);
								intent.putExtra("goTo", "harvest");
								startActivity(intent);
								finish();
							} else if (which == 1) {
								Intent intent = new Intent(
										Harvest2Activity.this,
										ItemHarvestActivity.class);
								startActivity(intent);
								finish();
							} else if(which == 2) {
								Intent intent = new Intent(
										Harvest2Activity.this,
										SpecialSellerActivity.class);
								startActivity(intent);
								finish();
							} else if(which == 3) {
								Intent intent = new Intent(
										Harvest2Activity.this,
										ItemChangeActivity.class);
								intent.putExtra("goTo", "harvest");
								startActivity(intent);
								finish();
							} else if (which == 4) {
								Intent intent = new Intent(
										Harvest2Activity.this,
										IneHistoryActivity.class);
								startActivity(intent);
								finish();
							}
						}
					}).setCancelable(true);
			AlertDialog alert = dialog.create();
			alert.show();
		}
	};

	View.OnClickListener itemListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isEvent = true;
			// Active items are read once when the dialog opens, and the adapter below indexes that
			// list.
			final List items = myojiYayoiUserData.getIncreaseItemsForDialog();
			final SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm");
			final Dialog resultDialog = new Dialog(new ContextThemeWrapper(
					Harvest2Activity.this, R.style.MyDialogTheme));
			resultDialog.setContentView(R.layout.harvest_item_dialog);
			resultDialog.setTitle("使用中アイテム");
			((TextView) resultDialog.findViewById(R.id.timeTextView)).setText("("
					+ sdf.format(new Date()) + "現在)");
			final ListView listView = (ListView) resultDialog
					.findViewById(R.id.listView);
			final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			listView.setAdapter(new BaseAdapter() {

				private class ViewHolder {
					private ImageView imageView;
					private FontFitTextView nameTextView;
					private FontFitTextView detailTextView;
				}

				public View getView(int position, View convertView,
						ViewGroup parent) {
					ViewHolder viewHolder;
					// Each call inflates a fresh row and does not use convertView.
					convertView = layoutInflater.inflate(
							R.layout.harvest_item_list, null);
					viewHolder = new ViewHolder();
					viewHolder.imageView = (ImageView) convertView
							.findViewById(R.id.imageView);
					viewHolder.nameTextView = (FontFitTextView) convertView
							.findViewById(R.id.nameTextView);
					viewHolder.detailTextView = (FontFitTextView) convertView
							.findViewById(R.id.descriptionTextView);
					Map m = (Map) items.get(position);

					try {
						String ref = "";
						// item_kind 1 to 4 picks the asset folder, and any other kind leaves the
						// prefix empty. A failed open or decode is swallowed and leaves the image
						// blank.
						if (m.get("item_kind").toString().equals("1")) {
							ref = "item/1/";
						} else if (m.get("item_kind").toString().equals("2")) {
							ref = "item/2/";
						} else if (m.get("item_kind").toString().equals("3")) {
							ref = "item/3/";
						} else if (m.get("item_kind").toString().equals("4")) {
							ref = "item/4/";
						}

						InputStream is = getResources().getAssets().open(ref + m.get("item_image").toString());
						Bitmap bmb = BitmapFactory.decodeStream(is);
						SoftReference<Bitmap> bm = new SoftReference<>(bmb);
						is.close();

						viewHolder.imageView.setImageBitmap(bm.get());
					} catch (Exception e) {

					}
					// Expiry is item_from in milliseconds plus item_effect_time in seconds, both
					// parsed as doubles. An item_effect_time of 86400 expires 86400000 ms, one
					// day, after item_from.
					long time = (long) Double.parseDouble(m.get("item_from")
							.toString())
							+ (long) Double.parseDouble(m.get("item_effect_time").toString())
							* 1000l;

					Date date = new Date(time);
					viewHolder.nameTextView.setText(m.get("item_name").toString() + " ("
							+ sdf.format(date) + "まで有効)");
					// Whole days left, truncated toward zero. Item 188 turns red below 5, so 4.9
					// days left (4) is red, and so is an expired item, which gives a negative
					// count.
					int days = (int) ((time - new Date().getTime()) / 24l / 60l / 60l / 1000l);
					if (Integer.parseInt(m.get("item_id").toString()) == 188
							&& days < 5) {
						viewHolder.nameTextView.setTextColor(Color.RED);
					}
					viewHolder.detailTextView.setText(m.get("item_text").toString());
					return convertView;
				}

				// Item ids are positions, and getItem and getCount read the list captured when the
				// dialog opened.
				@Override
				public Object getItem(int position) {
					return items.get(position);
				}

				@Override
				public int getCount() {
					return items.size();
				}

				@Override
				public long getItemId(int position) {
					return position;
				}
			});
			resultDialog.findViewById(R.id.okButton).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							resultDialog.dismiss();
							isEvent = false;
						}
					});
			resultDialog.show();
		}
	};

	View.OnClickListener backTitleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Asks before returning to TopActivity. OK starts it and finishes this activity;
			// Cancel only closes the alert.
			ContextThemeWrapper ctw = new ContextThemeWrapper(Harvest2Activity.this, R.style.MyDialogTheme);
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
	            ctw);
			alertDialog.setTitle("タイトル画面")
	            .setMessage("タイトル画面に戻ります。よろしいですか？")
	            .setNegativeButton("キャンセル", null)
	            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int which) {
	                	 Intent intent = new Intent(Harvest2Activity.this,
									TopActivity.class);
	     				 startActivity(intent);
	     				 finish();
	                 }
	            })
	            .show()
	            .setCanceledOnTouchOutside(false);
			} 
	};	

}
