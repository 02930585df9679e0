/*
 * Runs the village screen of the game. It loads building bitmaps and the saved layout from two
 * data singletons, and at start-up grows the population and map sizes from stored timestamps. The
 * inner VillageView then draws the village as a diamond of tiles. A Timer posts update() to the
 * main thread every five seconds, and update() starts at most one timed event per tick; the
 * inherited isEvent flag holds events back while a dialog is open. Three edit modes share state
 * between taps and buttons: purchaseBuilding (placing), moving/movingBuilding (relocating) and
 * breaking (demolishing). Taps store a target cell, and putListener or a confirm dialog writes it
 * to the database. Most navigation buttons cancel the timer, start another activity and finish
 * this one.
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
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.widget.BothScrollView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends TemplateGameMainActivity, which supplies the members that are used here but not declared
 * here: isEvent, settings, editor, convertSharedPreferences, pointRecordsInsert and cleanupView.
 */
public class VillageActivity extends TemplateGameMainActivity {

	/**
	 * Lookups such as getItem, getMyojiByRank and getByRankInfo come from myojiYayoiData. The
	 * player's buildings, residents, items and histories are read and written through
	 * myojiYayoiUserData. Both are fetched with getInstance at the very start of onCreate, because
	 * every later step reads them.
	 */
	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;

	SQLiteDatabase myojiYayoiDataDb;
	SQLiteDatabase myojiYayoiUserDataDb;

	/**
	 * Holds the buildings of the map now shown (map 1 or map 2). getBuilding, onDraw and the touch
	 * handlers all search this list, so it is reloaded from the database after every insert, move
	 * or delete. Without the reload, the screen and the occupancy checks would still see the old
	 * layout.
	 */
	List<Map> buildings;
	/**
	 * Comes from the launch extras. The two starter buildings are inserted only when this is true
	 * and map 1 has no buildings at all.
	 */
	boolean firstTime = false;
	/**
	 * Side length, in tiles, of the square map being shown. It sets the drawing loops, the
	 * measured view size and the bounds of the touch hit-test loops, so all three change together
	 * whenever it is reassigned.
	 */
	int mapSize;
	/**
	 * 1 selects the first map and 2 the second. Only villageListener toggles it. Every insert,
	 * delete and reload picks the plain data methods or their ...2 variants from this value.
	 */
	int mapNo = 1;

	/**
	 * The timer runs MyTimerTask every 5 s. onPause, onDestroy and most buttons cancel it and set
	 * both fields to null, and only onCreate creates a new one.
	 */
	MyTimerTask timerTask = null;
	Timer mTimer = null;
	/**
	 * The Handler is built while the activity is constructed on the main thread, so runnables
	 * posted to it from the Timer thread run update() on the UI thread.
	 */
	Handler mHandler = new Handler();

	VillageView villageView;
	/**
	 * A short knock sound, played after a building is placed, moved or demolished, but only while
	 * the "music" preference is "1". A single instance is created in onCreate and reused.
	 */
	MediaPlayer shortSound;

	/**
	 * Set while the player is placing a new building. onTouchEvent adds buildingX and buildingY to
	 * this map when an empty cell is tapped. onDraw shows a preview at that cell, and putListener
	 * builds there.
	 */
	public Map purchaseBuilding = null;
	/**
	 * The building picked in moving mode. It is an entry taken from buildings, with mapNo (the
	 * source map) added when it is picked, and buildingX and buildingY added when the target cell
	 * is tapped.
	 */
	public Map movingBuilding = null;
	/**
	 * The moving and demolishing modes are set from launch extras or the carpenter button. When
	 * several modes are active, onTouchEvent gives placement priority, then breaking, then moving.
	 */
	boolean moving = false;
	boolean breaking = false;

	/**
	 * Bitmap cache keyed by item id; key 0 holds the empty-ground tile. onCreate fills it for
	 * buildings already placed, and onDraw loads and stores any id still missing.
	 */
	public Map<Integer, Bitmap> buildingBitmapMap = new HashMap<Integer, Bitmap>();

	/**
	 * A resident family waiting to join once the house being placed is built. visitEvent sets
	 * these fields and putListener consumes them. They are cleared only when the "joined" dialog
	 * is dismissed.
	 */
	String insertResidentMyoji;
	String insertResidentKind;
	int insertResidentNum;


	/**
	 * Start timestamps, in ms, of the timed events. update() fires an event once its timestamp
	 * plus its interval is earlier than now. Most event dialogs write the new time only to
	 * preferences and then finish the activity, so these fields are reloaded in the next onCreate;
	 * the visit event also updates visitTime directly.
	 */
	long battleTime;
	long visitTime;
	long yamatoTime;
	long godTime;
	long comeOverTime;
	long shamanTime;
	long exorcistTime;
	long fruitsTime;
	long silkTime;
	long persimmonTime;
	long mountainTime;
	long chestnutTime;
	long fieldTime;
	long peachTime;
	long revoltTime;

	/**
	 * Builds the screen in this order: it fetches the data singletons, decodes bitmaps and reads
	 * the launch extras. It then runs the once-a-day population growth, computes both map sizes,
	 * loads the buildings and the rank badge, and seeds every event timestamp. Finally it shows
	 * the ine balance and mode hints, wires every button, starts the 5-second timer and claims
	 * server presents.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		myojiYayoiData=MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData=MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		// ARGB_4444 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving the memory of
		// every building decoded here. Bitmaps that onDraw decodes later use the default config.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_4444;

		// Only the items of buildings the player has already placed are decoded up front. A failed
		// open or decode is printed and skipped, and that id is left for onDraw to load on demand.
		List<Map> buildingList = myojiYayoiUserData.getBuilding();
		List<Map> buildingItemList = myojiYayoiData.getBuildingItem(buildingList);
		Iterator it = buildingItemList.iterator();
		while(it.hasNext()){
			Map m = (Map)it.next();
			try {
				InputStream inputStream;
				AssetManager as = getResources().getAssets();
				inputStream = as.open("item/3/" + m.get("item_id").toString()
						+ ".png");
				Bitmap image = BitmapFactory.decodeStream(inputStream, null,
						options);
				// The keys are Integer values of item_id. onDraw also looks them up with new
				// Integer(item_id), so the map matches by value.
				buildingBitmapMap.put(new Integer(m.get("item_id").toString()),
						image);
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			InputStream inputStream;
			// Tile 0 is the empty-ground image. onDraw draws it on every cell that has neither a
			// building nor a preview.
			inputStream = getResources().getAssets().open("item/3/0.png");
			Bitmap image = BitmapFactory.decodeStream(inputStream, null,
					options);
			buildingBitmapMap.put(0, image);
		} catch (Exception e) {
			e.printStackTrace();
		}


		super.onCreate(savedInstanceState);
		setContentView(R.layout.village);

		// Extras are read only on a fresh start. After a state restore the fields keep their
		// defaults: no purchase, no moving, no breaking, and no pending resident.
		if(savedInstanceState == null || savedInstanceState.isEmpty()) {
			if(getIntent().getExtras() != null) {
				if(getIntent().getExtras().get("purchaseBuilding") != null) {
					// The item map arrives serialized in the extras. Its bitmap is decoded now so
					// the placement preview is ready; if decoding fails here, onDraw loads it
					// later anyway.
					purchaseBuilding = (Map) getIntent().getExtras().getSerializable("purchaseBuilding");
					try {
						InputStream inputStream;
						AssetManager as=getResources().getAssets();
						inputStream=as.open("item/3/"+purchaseBuilding.get("item_id").toString()+".png");
						Bitmap image = BitmapFactory.decodeStream(inputStream, null,
								options);
						buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), image);
						inputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if(getIntent().getExtras().get("insertResidentMyoji") != null) {
					insertResidentMyoji = getIntent().getExtras().getString("insertResidentMyoji");
				}
				if(getIntent().getExtras().get("insertResidentKind") != null) {
					insertResidentKind = getIntent().getExtras().getString("insertResidentKind");
				}
				if(getIntent().getExtras().get("insertResidentNum") != null) {
					insertResidentNum = getIntent().getExtras().getInt("insertResidentNum");
				}
				if(getIntent().getExtras().get("moving") != null) {
					moving = getIntent().getExtras().getBoolean("moving");
				}
				if(getIntent().getExtras().get("breaking") != null) {
					breaking = getIntent().getExtras().getBoolean("breaking");
				}
				if(getIntent().getExtras().get("firstTime") != null) {
					firstTime = getIntent().getExtras().getBoolean("firstTime");
				}
			}
		}
		setTheme(R.style.Theme_BothScrollView);

		// Created once per activity and shared by the place, move and demolish handlers.
		shortSound = MediaPlayer.create(this, R.raw.knocking_wood_door2);

		SharedPreferences prefs =
			    getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();

		// A value of 0 means no boot has been recorded yet. In that case the else branch only
		// stores the current time, and no growth happens on this launch.
		long bootTime = convertSharedPreferences("lastBootTime", 0);
		String message = "";
		if(bootTime!=0) {
			long chkTime = convertSharedPreferences("lastBootTime", 0);
			// Capacity is the sum of both maps' maximum populations. Growth adds someone only
			// while the current population is below this sum.
			int maxPopulation = myojiYayoiUserData.getMaxPopulation() + myojiYayoiUserData.getMaxPopulation2();
			double spouseWait = 0;
			// A spouseKind of "2" shortens the one-day wait by 2.592E07 ms (7.2 hours). Growth
			// then comes after 16.8 hours instead of 24.
			if(prefs.getString("spouseKind", "").equals("2")) {
				spouseWait = 2.592E07;
			}

			// Example: the stored time is 25 hours old, so 25 h > 24 h; growth is checked and
			// lastBootTime is reset to now. If the app is opened only 10 hours after the stored
			// time, nothing happens and the stored time is kept. The day therefore counts from the
			// last reset, not from the last launch.
			if((chkTime + (1000L*60*60*24) - spouseWait) < System.currentTimeMillis()) {
				//出産または他家から人口
				if(myojiYayoiUserData.getPopulation() < maxPopulation) {
					// Setting isEvent keeps update() and the present claim idle until the player
					// closes the message.
					isEvent = true;

					List<Map> residentList = myojiYayoiUserData.getResident2();
					// (int)(Math.random()*size) falls in 0..size-1, so any entry of the list
					// returned by getResident2 can be chosen with equal chance.
					Map m = residentList.get((int)(Math.random() * residentList.size()));

					String myoji = m.get("myoji").toString();
					String kind = "1";
					int num = 1;

					// The same single kind-"1" resident is inserted whichever message is shown
					// next; the coin flip below only changes the wording.
					myojiYayoiUserData.insertResident(myoji, num, kind, "0");

					// (int)(Math.random()*10) gives 0–9. Values 0–4 (half the cases) show the
					// birth message and 5–9 the marriage message.
					if((int) (Math.random() * 10) < 5) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
								.setMessage(myoji + "族に子どもが産まれました!")
	 			                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
	 			                    public void onClick(DialogInterface dialog, int which) {
	 			                    	isEvent = false;
	 			                    }
	 			                });
	 			        alertDialog.show().setCanceledOnTouchOutside(false);
					} else {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
								.setMessage(myoji + "族が結婚により一人増えました!")
	 			                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
	 			                    public void onClick(DialogInterface dialog, int which) {
	 			                    	isEvent = false;
	 			                    }
	 			                });
	 			        alertDialog.show().setCanceledOnTouchOutside(false);
					}

				}
				// The stored time is reset whenever the day has passed, even if the village was
				// full and nobody was added.
				editor.putLong("lastBootTime", System.currentTimeMillis());
				editor.commit();
			}
		}else{
			editor.putLong("lastBootTime", System.currentTimeMillis());
			editor.commit();
		}

		//マップサイズ
		int mapSize = 5;
		// This local shadows the field and is copied into this.mapSize later, after the buildings
		// are loaded. mapNo still holds its initial 1 here, so the saved "mapSize" is the value
		// that gets loaded.
		if(prefs.getInt("mapSize", 0) != 0) {
			if(mapNo == 1) {
				mapSize = prefs.getInt("mapSize", 5);
			}else {
				if(prefs.getInt("map2Size", 0) != 0) {
					mapSize = prefs.getInt("map2Size", 5);
				}
			}

		}


		int population = myojiYayoiUserData.getPopulation();

		int officeRank = 0;
		if(prefs.getInt("officeRank", 0) != 0) {
			officeRank = prefs.getInt("officeRank", 0);
		}


		//人口によるマップ拡張
		if(mapNo == 1) {
			// The chain takes the first true branch, so the map jumps straight to the size for the
			// highest population threshold reached. The mapSize<=n guards stop it from shrinking a
			// larger saved size. Example: population 1000 with saved size 5 gives 17; population
			// 1000 with saved size 20 matches no branch and keeps 20.
			if(population >= 30000 && mapSize <= 29) {
				mapSize = 30;
			}else if(population >= 25000 && mapSize <= 28) {
				mapSize = 29;
			}else if(population >= 20000 && mapSize <= 27) {
				mapSize = 28;
			}else if(population >= 15000 && mapSize <= 26) {
				mapSize = 27;
			}else if(population >= 12500 && mapSize <= 25) {
				mapSize = 26;
			}else if(population >= 10000 && mapSize <= 24) {
				mapSize = 25;
			}else if(population >= 9000 && mapSize <= 23) {
				mapSize = 24;
			}else if(population >= 8500 && mapSize <= 22) {
				mapSize = 23;
			}else if(population >= 8000 && mapSize <= 21) {
				mapSize = 22;
			}else if(population >= 7500 && mapSize <= 20) {
				mapSize = 21;
			}else if(population >= 1600 && mapSize <= 19) {
				mapSize = 20;
			}else if(population >= 1400 && mapSize <= 18) {
				mapSize = 19;
			}else if(population >= 1200 && mapSize <= 17) {
				mapSize = 18;
			}else if(population >= 1000 && mapSize <= 16) {
				mapSize = 17;
			}else if(population >= 800 && mapSize <= 15) {
				mapSize = 16;
			}else if(population >= 700 && mapSize <= 14) {
				mapSize = 15;
			}else if(population >= 600 && mapSize <= 13) {
				mapSize = 14;
			}else if(population >= 500 && mapSize <= 12) {
				mapSize = 13;
			}else if(population >= 400 && mapSize <= 11) {
				mapSize = 12;
			}else if(population >= 325 && mapSize <= 10) {
				mapSize = 11;
			}else if(population >= 250 && mapSize <= 9) {
				mapSize = 10;
			}else if(population >= 200 && mapSize <= 8) {
				mapSize = 9;
			}else if(population >= 150 && mapSize <= 7) {
				mapSize = 8;
			}else if(population >= 100 && mapSize <= 6) {
				mapSize = 7;
			}else if(population >= 50 && mapSize <= 5) {
				mapSize = 6;
			}
			// Written on every launch. Because the value is either the saved size or a larger one,
			// the stored map-1 size never decreases, except that a missing value starts at the
			// default 5.
			editor.putInt("mapSize", mapSize);
			editor.commit();
		}

		//新マップ

		if(population >= 2000) {
			// The second map exists from 2000 residents. Unlike map 1, its size is recomputed from
			// population alone on each launch. Example: population 2500 gives 9, and 2000–2099
			// keeps the default 5.
			int map2Size = 5;
			if(population >= 80000) {
				map2Size = 30;
			}else if(population >= 75000) {
				map2Size = 29;
			}else if(population >= 60000) {
				map2Size = 28;
			}else if(population >= 56000) {
				map2Size = 27;
			}else if(population >= 53000) {
				map2Size = 26;
			}else if(population >= 50000) {
				map2Size = 25;
			}else if(population >= 45000) {
				map2Size = 24;
			}else if(population >= 42500) {
				map2Size = 23;
			}else if(population >= 40000) {
				map2Size = 22;
			}else if(population >= 37000) {
				map2Size = 21;
			}else if(population >= 4300) {
				map2Size = 20;
			}else if(population >= 4100) {
				map2Size = 19;
			}else if(population >= 3900) {
				map2Size = 18;
			}else if(population >= 3700) {
				map2Size = 17;
			}else if(population >= 3500) {
				map2Size = 16;
			}else if(population >= 3300) {
				map2Size = 15;
			}else if(population >= 3200) {
				map2Size = 14;
			}else if(population >= 3100) {
				map2Size = 13;
			}else if(population >= 2950) {
				map2Size = 12;
			}else if(population >= 2800) {
				map2Size = 11;
			}else if(population >= 2650) {
				map2Size = 10;
			}else if(population >= 2500) {
				map2Size = 9;
			}else if(population >= 2350) {
				map2Size = 8;
			}else if(population >= 2200) {
				map2Size = 7;
			}else if(population >= 2100) {
				map2Size = 6;
			}
			editor.putInt("map2Size", map2Size);
			editor.commit();
		}


		//建物表示
		List<Map> buildings = new ArrayList();
		// onCreate always starts on map 1, loading its buildings. A brand-new village with no
		// buildings and the firstTime extra receives the starter set below.
		if(mapNo == 1) {
			buildings = myojiYayoiUserData.getBuilding();
			if(buildings.size() == 0) {
				// Seeds item 73, taken from the master data, at cell (2,2). The storage building
				// 74 goes at (2,3) using the map built below, and the list is then reloaded so the
				// view sees both.
				if(firstTime) {
					Map<String, Comparable> item = myojiYayoiData.getItem(73);
					myojiYayoiUserData.insertBuilding(item, 2, 2);

					// Item 74 is assembled by hand with the same keys other item maps carry:
					// item_id, item_name, item_kind, item_text, item_image, item_effect,
					// item_effect_time and item_effect_percent.
					item = new HashMap();
					item.put("item_id", 74);
					item.put("item_name","高床式倉庫");
					item.put("item_kind","3");
					item.put("item_text","6000稲保管できる");
					item.put("item_image","74.png");
					item.put("item_effect","5");
					item.put("item_effect_time",0);
					item.put("item_effect_percent",6000);

					myojiYayoiUserData.insertBuilding(item, 2, 3);

					buildings = myojiYayoiUserData.getBuilding();
				}
			}

		}else{
			buildings = myojiYayoiUserData.getBuilding2();
		}

		// The view is created before buildings and mapSize are assigned. That order works because
		// measuring and drawing happen on the UI thread only after onCreate returns.
		villageView = new VillageView(this);

		this.buildings = buildings;

		this.mapSize = mapSize;

		if(purchaseBuilding!=null) {
			this.purchaseBuilding = purchaseBuilding;
		}

		LinearLayout parentLayout = (LinearLayout)findViewById(R.id.linearLayout);
        // The map view fills the layout's linear container; the surrounding scroll view lets the
        // player pan a map larger than the screen.
        parentLayout.addView(villageView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        //officeRank背景色変更
        if(officeRank != 0) {
	          // Rank badge: the colour and the name come from getByRankInfo, and spaces in the
	          // name become line breaks. Any exception from the lookup or from Color.parseColor is
	          // printed, and the badge keeps whatever was set before the failure.
	          try {
		          Map<String, Comparable> office_rank_info = myojiYayoiData.getByRankInfo(officeRank);
		          String color = office_rank_info.get("color").toString();

		          ImageView imageView = (ImageView)findViewById(R.id.officeRankImageView);
		          imageView.setBackgroundColor(Color.parseColor(color));
		          imageView.setVisibility(View.VISIBLE);
		          TextView textView = (TextView)findViewById(R.id.officeRankTextView);
		          textView.setText(office_rank_info.get("name").toString().replace(" ", "\n"));

		          // Ranks 26–29, 30–97 and 200 get their own badge images. Any other non-zero rank
		          // keeps the layout's default image.
		          if(officeRank >= 26 && officeRank <= 29 ) {
		        	  imageView.setImageResource(R.drawable.office_rank25);
		          }else if(officeRank >= 30 && officeRank <= 97 ) {
		        	  imageView.setImageResource(R.drawable.office_rank29);
		          }else if(officeRank == 200 ) {
		        	  imageView.setImageResource(R.drawable.office_rank200);
		          }
	          }catch(Exception e) {
	        	  e.printStackTrace();
	          }
        }


		villageView.refreshDrawableState();
		villageView.invalidate();

		//お客さん来訪
		long currentTime = System.currentTimeMillis();
		// A stored value of 0 means the battle clock was never set, so it starts now. Otherwise,
		// if the stored battle time had expired (15 minutes) before the last recorded boot, it is
		// moved up to that boot time. That boot time may just have been reset to now by the growth
		// step above.
		if(convertSharedPreferences("battleTime", 0) == 0) {
			battleTime = currentTime;
			editor.putLong("battleTime", currentTime);
			editor.commit();
		} else {
			if((convertSharedPreferences("battleTime", 0) + 15*60*1000) < convertSharedPreferences("lastBootTime", 0)) {
				battleTime = convertSharedPreferences("lastBootTime", 0);
				editor.putLong("battleTime", battleTime);
				editor.commit();
			} else {
				battleTime = convertSharedPreferences("battleTime", 0);
			}

		}

		// Each remaining timer follows the same rule: a stored 0 starts the clock at the current
		// time and saves it, and any other value is used as stored.
		if(convertSharedPreferences("visitTime", 0) == 0) {
			visitTime = currentTime;
			editor.putLong("visitTime", currentTime);
			editor.commit();
		}else{
			visitTime = convertSharedPreferences("visitTime", 0);
		}
		if(convertSharedPreferences("yamatoTime", 0) == 0) {
			yamatoTime = currentTime;
			editor.putLong("yamatoTime", currentTime);
			editor.commit();
		}else{
			yamatoTime = convertSharedPreferences("yamatoTime", 0);
		}

		if(convertSharedPreferences("godTime", 0) == 0) {
			// godTime starts 3 hours in the past, while update() waits at most 2 hours for this
			// event. The god event is therefore due on the first tick of a new game.
			godTime = currentTime - 10800000;
			editor.putLong("godTime", godTime);
			editor.commit();
		}else{
			godTime = convertSharedPreferences("godTime", 0);
		}

		if(convertSharedPreferences("comeOverTime", 0) == 0) {
			comeOverTime = currentTime;
			editor.putLong("comeOverTime", currentTime);
			editor.commit();
		}else{
			comeOverTime = convertSharedPreferences("comeOverTime", 0);
		}

		if(convertSharedPreferences("shamanTime", 0) == 0) {
			shamanTime = currentTime;
			editor.putLong("shamanTime", currentTime);
			editor.commit();
		}else{
			shamanTime = convertSharedPreferences("shamanTime", 0);
		}

		if(convertSharedPreferences("exorcistTime", 0) == 0) {
			exorcistTime = currentTime;
			editor.putLong("exorcistTime", exorcistTime);
			editor.commit();
		}else{
			exorcistTime = convertSharedPreferences("exorcistTime", 0);
		}
		if(prefs.getLong("fruitsTime", 0) == 0) {
			// Starting six days back equals the six-day interval in update(). Each produce visit
			// can fire as soon as its now%7 slot and building condition match. 1000*60*60*24*6 is
			// 518,400,000, which fits in an int.
			fruitsTime = currentTime - 1000*60*60*24*6;
			editor.putLong("fruitsTime", fruitsTime);
			editor.commit();
		}else{
			fruitsTime = prefs.getLong("fruitsTime", 0);
		}

		if(prefs.getLong("silkTime", 0) == 0) {
			silkTime = currentTime - 1000*60*60*24*6;
			editor.putLong("silkTime", silkTime);
			editor.commit();
		}else{
			silkTime = prefs.getLong("silkTime", 0);
		}

		if(prefs.getLong("persimmonTime", 0) == 0) {
			persimmonTime = currentTime - 1000*60*60*24*6;
			editor.putLong("persimmonTime", persimmonTime);
			editor.commit();
		}else{
			persimmonTime = prefs.getLong("persimmonTime", 0);
		}

		if(prefs.getLong("mountainTime", 0) == 0) {
			mountainTime = currentTime - 1000*60*60*24*6;
			editor.putLong("mountainTime", mountainTime);
			editor.commit();
		}else{
			mountainTime = prefs.getLong("mountainTime", 0);
		}
		if(prefs.getLong("chestnutTime", 0) == 0) {
			chestnutTime = currentTime - 1000*60*60*24*6;
			editor.putLong("chestnutTime", chestnutTime);
			editor.commit();
		}else{
			chestnutTime = prefs.getLong("chestnutTime", 0);
		}
		if(prefs.getLong("fieldTime", 0) == 0) {
			fieldTime = currentTime - 1000*60*60*24*6;
			editor.putLong("fieldTime", fieldTime);
			editor.commit();
		}else{
			fieldTime = prefs.getLong("fieldTime", 0);
		}
		if(prefs.getLong("peachTime", 0) == 0) {
			peachTime = currentTime - 1000*60*60*24*6;
			editor.putLong("peachTime", peachTime);
			editor.commit();
		}else{
			peachTime = prefs.getLong("peachTime", 0);
		}

		//稲増表示
		long ine = IneCrypt.getInePoints(this);
		// The balance is read through IneCrypt and shown as plain digits. Every handler below that
		// changes the balance rewrites this same label.
		TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
		ineTextView.setText(""+ine);

		//空き地をタップして建てる場所を選んで
		if(purchaseBuilding!=null) {
			// Only one hint is shown, checked in the same priority as onTouchEvent: placement,
			// then demolition, then moving. Only placement also reveals the put button at this
			// point.
			TextView textView = (TextView)findViewById(R.id.putTextView);
			textView.setVisibility(View.VISIBLE);
			textView.setText("※空き地をタップして建てる場所を選んで！");
			Button putButton = (Button)this.findViewById(R.id.putButton);
			putButton.setVisibility(View.VISIBLE);


		}else if(breaking){
			TextView textView = (TextView)findViewById(R.id.putTextView);
			textView.setVisibility(View.VISIBLE);
			textView.setText("※壊したい建物をタップして！");

		}else if(moving) {
			TextView textView = (TextView)findViewById(R.id.putTextView);
			textView.setVisibility(View.VISIBLE);
			textView.setText("移動したい建物をタップして！");
		}

		// Once update() has set the "seller" flag, the seller button is shown on every later
		// launch.
		if(prefs.getBoolean("seller", false)) {
			ImageButton sellerButton = (ImageButton)findViewById(R.id.sellerImageButton);
			sellerButton.setVisibility(View.VISIBLE);
		}
		if(prefs.getInt("officeRank", 0) != 0) {
			prefs.getInt("officeRank", 0);
		}

		// The carpenter button, which enters moving mode, appears only while item 189 is owned.
		if(myojiYayoiUserData.isOwnedItem(189)) {
			ImageButton carpenterButton = (ImageButton)findViewById(R.id.carpenterImageButton);
			carpenterButton.setVisibility(View.VISIBLE);
		}

		//周辺の村ボタン
		if(population >= 500) {
			// The neighbouring-villages button appears from 500 residents. The second-map tab
			// below appears from 2000, the same threshold at which map2Size is first stored.
			Button currentButton = (Button)findViewById(R.id.aroundVillageButton);
			currentButton.setVisibility(View.VISIBLE);

			currentButton.setOnClickListener(aroundVillageListener);
		}

		//マップ2ボタン
		if(population >= 2000) {
			Button currentButton = (Button)findViewById(R.id.villageButton);
			currentButton.setVisibility(View.VISIBLE);

			currentButton.setOnClickListener(villageListener);
		}

		// First tick after 5 s, then every 5 s. Timer(true) runs on a daemon thread, so it does
		// not keep the process alive.
		timerTask = new MyTimerTask();
		mTimer = new Timer(true);
		mTimer.schedule(timerTask, 5000, 5000);

		Button hervestButton = (Button)findViewById(R.id.harvestButton);
		hervestButton.setOnClickListener(harvestListener);

		// Listeners are attached even to buttons that are still hidden, so they work as soon as
		// update() or a mode change makes them visible.
		ImageButton sellerButton = (ImageButton)findViewById(R.id.sellerImageButton);
		sellerButton.setOnClickListener(sellerListener);

		ImageButton carpenterButton = (ImageButton)findViewById(R.id.carpenterImageButton);
		carpenterButton.setOnClickListener(carpenterListener);

		Button putButton = (Button)findViewById(R.id.putButton);
		putButton.setOnClickListener(putListener);

		Button backButton = (Button)findViewById(R.id.backButton);
		backButton.setOnClickListener(backListener);

		Button residentButton = (Button)findViewById(R.id.residentButton);
		residentButton.setOnClickListener(residentListener);

		ImageButton menuMainButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		menuMainButton.setOnClickListener(menuMainListener);
		ImageButton menuVillageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		menuVillageButton.setOnClickListener(menuVillageListener);
		ImageButton menuRankingButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		menuRankingButton.setOnClickListener(menuRankingListener);
		ImageButton menuChargeButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		menuChargeButton.setOnClickListener(menuChargeListener);
		ImageButton menuHowToUseButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseButton.setOnClickListener(menuHowToUseListener);
		ImageButton menuBbsButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
		menuBbsButton.setOnClickListener(menuBbsListener);

		ImageView officeRankView = (ImageView)findViewById(R.id.officeRankImageView);
		officeRankView.setOnClickListener(officeRankListener);

		Button otherButton = (Button)findViewById(R.id.otherButton);
		otherButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// isEvent stays set while this list is open, so no timed event fires behind it.
				// Only the close button clears it again.
				isEvent = true;
				final Dialog customDialog = new Dialog(
		                 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
		        customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        customDialog.setContentView(R.layout.other_app_dialog);
		        customDialog.setTitle("おすすめゲーム");

		        customDialog.findViewById(R.id.sengokuButton).setOnClickListener(new OnClickListener() {
                     @Override
                     public void onClick(View v) {
                 		// Four of the buttons (this one and the next three) log a Firebase
                 		// SELECT_CONTENT event with category VillageOtherApp before launching. The
                 		// remaining buttons launch without logging.
                 		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                 		Bundle bundle = new Bundle();
                 		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSengoku");
                 		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                 		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "VillageOtherApp");
                 		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


                		 // getApplicationInfo throws NameNotFoundException when the package is not
                		 // installed. That routes to the catch branch, which opens a web page in
                		 // place of launching the app.
                		 PackageManager pm = getPackageManager();
         				 try {
         					 pm.getApplicationInfo("net.myoji_yurai.myojiSengoku",0);
         					 Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku");
         					 i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
         					 startActivity(i);
         				 } catch (NameNotFoundException e) {
         					 Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku1/");
         					 Intent i = new Intent(Intent.ACTION_VIEW, uri);
         					 startActivity(i);
         				 }

                     }
		        });
		        customDialog.findViewById(R.id.bakumatsuButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle bundle = new Bundle();
                		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiBakumatsu");
                		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiBakumatsu",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiBakumatsu");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					// If the package is missing, a store listing is opened with
        					// ACTION_VIEW instead.
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiBakumatsu");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);
        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.worldButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle bundle = new Bundle();
                		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiWorld");
                		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiWorld",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiWorld");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiWorld");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.samuraiDiagnosticButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageActivity.this);
                		Bundle bundle = new Bundle();
                		bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "myojiSamuraiDiagnostic");
                		bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
                		bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,"VillageOtherApp");
                		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiSamuraiDiagnostic",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSamuraiDiagnostic");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSamuraiDiagnostic");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.heianButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiHeian",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiHeian");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiHeian");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.sengoku3Button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiSengoku3",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku3");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSengoku3");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.sengoku2Button).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiSengoku2",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiSengoku2");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        				    Uri uri = Uri.parse("https://www.game-studio.example/landingpage/Sengoku2/");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });

		        customDialog.findViewById(R.id.falconryButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiFalconry",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiFalconry");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiFalconry");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.gempeiButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.myoji_yurai.myojiGempei",0);
        					Intent i = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiGempei");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiGempei");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);

        					startActivity(i);
        				}

                    }
		        });
		        customDialog.findViewById(R.id.walkerButton).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                		PackageManager pm = getPackageManager();
        				try {
        					pm.getApplicationInfo("net.elvonex.myojiYayoi",0);
        					Intent i = pm.getLaunchIntentForPackage("net.elvonex.myojiYayoi");
        					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        					startActivity(i);
        				} catch (NameNotFoundException e) {
        					Uri uri = Uri.parse("market://details?id=net.elvonex.myojiYayoi");
        					Intent i = new Intent(Intent.ACTION_VIEW, uri);
        					startActivity(i);
        				}

                    }
		        });
		        // The close button is the only way this dialog clears isEvent. Launching another
		        // app leaves the dialog and the flag as they are.
		        customDialog.findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {
		            @Override
		            public void onClick(View v) {
                        customDialog.dismiss();
                        isEvent = false;
		            }
		        });

				customDialog.show();
			}
		});

		//プレゼントする
		try {
            // Presents are fetched with a GET during onCreate, sending the stored email and hashed
            // password as parameters. An exception anywhere in this block is printed and simply
            // skips the presents for this launch.
            String urlStr = getText(R.string.https).toString()
    		+ getText(R.string.serverUrl).toString()
    		+ "/myojiYayoiWeb/presentJSON.htm?";
    		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
    		list.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
    		list.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.password).toString(), "")));

    		NetworkUtil nu = new NetworkUtil();

    		nu.doGetHttp(urlStr, list);
    		String resultValue = nu.getData();

    		// A null, empty or "fail" reply is ignored. Presents are claimed only when no event is
    		// already showing, so a growth message on this launch postpones them to a later one.
    		if(resultValue!=null && resultValue.length()!=0 && !resultValue.equals("fail")) {
    			if(!isEvent) {
    				List<Map> presentList = new ArrayList();
        			JSONArray jsonArray = new JSONArray(resultValue);
        			int totalPoints = 0;
        			// Each array element must carry presentId, message and points. A missing key
        			// throws, and the outer catch ends the loop; elements already handed to
        			// applyPresent stay claimed.
        			for(int i=0;i<jsonArray.length();i++) {
        				Map<String, Comparable> m = new HashMap();
        				m.put("presentId", jsonArray.getJSONObject(i).getInt("presentId"));
        				m.put("message", jsonArray.getJSONObject(i).getString("message"));
        				m.put("points", jsonArray.getJSONObject(i).getInt("points"));
        				message+=jsonArray.getJSONObject(i).getString("message")+" ";
        				totalPoints+=jsonArray.getJSONObject(i).getInt("points");

        				presentList.add(m);
        				// applyPresent reports each claim to the server in the background and
        				// credits the points only after a "success" reply. totalPoints here is
        				// used only to decide whether to set isEvent.
        				applyPresent(jsonArray.getJSONObject(i));
        			}
        			// isEvent is set only when at least one present carries non-zero points. The
        			// OK button of an applyPresent dialog is what clears it.
        			if(!presentList.isEmpty() && totalPoints != 0) {
        				isEvent = true;
        			}


    			}
    		}

		}catch(Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * Stops the ticks as soon as the activity leaves the foreground. No timer is scheduled on
	 * resume; only onCreate creates one.
	 */
	@Override
	protected void onPause() {
		if(timerTask != null && mTimer != null) {
			timerTask.cancel();
			mTimer.cancel();
			timerTask = null;
			mTimer = null;
		}
		super.onPause();
	}

	/**
	 * Cancels the timer again in case it still exists, then passes the root layout to the
	 * inherited cleanupView before the superclass teardown. System.gc only requests a collection.
	 */
	@Override
    public void onDestroy() {
		if(timerTask != null && mTimer != null) {
			timerTask.cancel();
			mTimer.cancel();
			timerTask = null;
			mTimer = null;
		}
		cleanupView(findViewById(R.id.parentLinearLayout));
        super.onDestroy();
		System.gc();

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
	 * Does nothing while isEvent is set. Otherwise it refreshes the seller flag and the review
	 * timestamp, then walks an else-if chain in fixed priority and starts at most one event per
	 * tick. The order is review prompt, battle, visit, revolt, envoy, god, migrants, shaman,
	 * exorcist, foreign envoy, seven produce visits and login bonus. Every branch requires that no
	 * placement, move or demolition is in progress.
	 */
	void update() {

		if(!isEvent) {
			long currentTime = System.currentTimeMillis();
			myojiYayoiUserData.getMaxIne();
			myojiYayoiUserData.getMaxIne2();
			// Each of the three intervals is cut by a percentage, the sum of its two decrease
			// values. The sum is capped at 90, so an interval never drops below a tenth of its
			// base; for visits that is 2 of the 20 minutes.
			int visitDecreaseNum = (int)myojiYayoiUserData.getDecreaseVisit();
			int visitDecreaseNum2 = (int)myojiYayoiUserData.getDecreaseVisit2();
			int yamatoDecreaseNum = (int)myojiYayoiUserData.getDecreaseYamato();
			int yamatoDecreaseNum2 = (int)myojiYayoiUserData.getDecreaseYamato2();
			int godDecreaseNum = (int)myojiYayoiUserData.getDecreaseGod();
			int godDecreaseNum2 = (int)myojiYayoiUserData.getDecreaseGod2();

            // Example: decrease values 60 and 45 sum to 105 and are capped to 90.
            int visitDecreaseTotal = visitDecreaseNum+visitDecreaseNum2;
            if(visitDecreaseTotal >= 90) {
	            visitDecreaseTotal = 90;
	        }
            int yamatoDecreaseTotal = yamatoDecreaseNum+yamatoDecreaseNum2;
            if(yamatoDecreaseTotal >= 90) {
           	 yamatoDecreaseTotal = 90;
	        }
            int godDecreaseTotal = godDecreaseNum + godDecreaseNum2;
            if(godDecreaseTotal >= 90) {
           	 godDecreaseTotal = 90;
	        }

			int currentPopulation = myojiYayoiUserData.getPopulation();
			// If the revolt timestamp was never set it stays 0, so the revolt branch is due the
			// first time the chain reaches it.
			long lastCommingUpTime = 0;
			if(convertSharedPreferences("lastCommingUpTime", 0) != 0) {
				lastCommingUpTime = convertSharedPreferences("lastCommingUpTime", 0);
			}

			//毎日ログインボーナス
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			// now is the local date as a yyyyMMdd integer. Comparing these integers orders dates
			// correctly, because the digits run year, month, day. The same value is taken modulo 7
			// and 3 below.
			int now = Integer.parseInt(sdf.format(new Date()));

			// A missing bonus date is stored as now-1, which is smaller than now, so the first
			// tick that reaches the login branch grants the bonus.
			if(settings.getInt("loginBonusDate", 0) == 0) {
				editor.putInt("loginBonusDate", now -1);
				editor.commit();
			}

			int officeRank = 0;
			if(settings.getInt("officeRank", 0) != 0) {
				officeRank = settings.getInt("officeRank", 0);
			}

			//商人
			if(!settings.getBoolean("seller", false)) {
				// The delay is re-rolled on every tick as 2–9 whole minutes ((int)(random*8+2))
				// after the stored "bootTime". Once the seller shows, the "seller" flag keeps the
				// button for later launches.
				if((convertSharedPreferences("bootTime", 0) + (int)(Math.random() *8 + 2)*60000 < currentTime)
						&& purchaseBuilding == null) {
					ImageButton sellerButton = (ImageButton)findViewById(R.id.sellerImageButton);
					sellerButton.setVisibility(View.VISIBLE);
					editor.putBoolean("seller", true);
					editor.commit();
				}
			}

			// The first tick only stores the review timestamp, which means the first review
			// request comes 30 days later.
			if(settings.getLong("evalDialogTime", 0) == 0) {
				editor.putLong("evalDialogTime", currentTime);
				editor.commit();

			}

			// Every 30 days, computed in long arithmetic, the in-app review flow is requested. The
			// new timestamp is stored right away, whatever the outcome.
			if(settings.getLong("evalDialogTime", 0)+1000L*60*60*24*30 < currentTime
			&& purchaseBuilding == null && !moving && !breaking) {
				isEvent = true;

				ReviewManager compManager = ReviewManagerFactory.create(this);
				Task<ReviewInfo> request = compManager.requestReviewFlow();
				// The callbacks clear isEvent when the review flow completes or when the request
				// fails. Either way the timed events can resume afterwards.
				request.addOnCompleteListener(task -> {
					if (task.isSuccessful()) {
						ReviewInfo reviewInfo = task.getResult();
						Task<Void> flow = compManager.launchReviewFlow(this, reviewInfo);
						flow.addOnCompleteListener(task2 -> { isEvent = false; });
				}
					else { isEvent = false; }
				});

				editor.putLong("evalDialogTime", currentTime);
				editor.commit();
			}else if(battleTime+1000*60*15 < currentTime && purchaseBuilding == null && !moving && !breaking) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村に敵が現れました")
		                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                    	editor.putLong("battleTime", System.currentTimeMillis());
		                    	editor.commit();
		                    	Intent i = new Intent(VillageActivity.this, BattleActivity.class);
		        				startActivity(i);
		        				VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);

			}else if(visitTime+1000*60*20 - (visitDecreaseTotal * 1000*60*20/100) < currentTime && purchaseBuilding == null && !moving && !breaking) {
				// Base interval 20 minutes, cut by visitDecreaseTotal percent. Example: a total of
				// 45 removes 540,000 of 1,200,000 ms, so a visit comes every 11 minutes. The
				// timestamp is stored at once because visitEvent keeps the player on this screen.
				isEvent = true;
				visitEvent();
				visitTime = currentTime;
				editor.putLong("visitTime",currentTime);
				editor.commit();
			}else if(lastCommingUpTime+1000*60*60*24*2 < currentTime && purchaseBuilding == null && !moving && !breaking) {
				if(currentPopulation >= 5) {
					isEvent = true;
					revoltEvent();
					revoltTime = currentTime;
				}
			}else if(currentPopulation > 100 && officeRank < 97
					&& yamatoTime+1000*60*60*24*20 - (yamatoDecreaseTotal * 1000L*60*60*24*20/100)
					< currentTime && purchaseBuilding == null && !moving && !breaking) {
				// Needs more than 100 residents and an office rank below 97. The 20-day interval
				// is cut by yamatoDecreaseTotal percent in long arithmetic; for example, a total
				// of 50 gives 10 days.
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("ヤマト政権から使者が来ました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("yamatoTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, YamatoActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(godTime+1000*60*60*2 - (godDecreaseTotal * 1000*60*60*2/100) < currentTime && purchaseBuilding == null && !moving && !breaking) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("神様が現れました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("godTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, GodActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(comeOverTime+1000*60*60*24*14 < currentTime && purchaseBuilding == null && !moving && !breaking) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("渡来人がやってきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("comeOverTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, ComeOverActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			} else if(currentPopulation > 50 && shamanTime+1000*60*60*24*20 < currentTime && purchaseBuilding == null
					&& !moving && !breaking) {
				// Needs more than 50 residents and a fixed 20 days since the last shaman visit.
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("呪術師がやってきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("shamanTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, ShamanActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			} else if(currentPopulation > 100 && exorcistTime+1000L*60*60*24*30 < currentTime && purchaseBuilding == null
					&& !moving && !breaking) {
				// Needs more than 100 residents and 30 days, computed with 1000L so the product is
				// a long.
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("祈祷師がやってきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("exorcistTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, ExorcistActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			} else if(myojiYayoiUserData.isOwnedItem(107) && myojiYayoiUserData.isOwnedItem(108)
					&& myojiYayoiUserData.isOwnedItem(109) && !myojiYayoiUserData.isUsedItem(249)
					&& purchaseBuilding == null
					&& !moving && !breaking) {
				// This event has no timestamp. It is offered on every eligible tick while items
				// 107, 108 and 109 are owned and item 249 is not yet used, so only that used-item
				// check keeps it from recurring.
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("魏の使者がやってきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
								Intent i = new Intent(VillageActivity.this, ChinaEnvoyActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			} else if(fruitsTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 0
					&& (myojiYayoiUserData.isOwnedBuilding(90)
						|| myojiYayoiUserData.isOwnedBuilding2(90))) {
				// The seven produce visits share one rule: at least six days since the last one,
				// now%7 equal to their slot, and a matching building owned on either map. The
				// slots are fruits 0 (building 90), silk 1 (183), persimmon 2 (234), mountain 3
				// (187), chestnut 4 (235), field 5 (186) and peach 6 (236).
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("fruitsTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, FruitsActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			} else if(silkTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 1
					&& (myojiYayoiUserData.isOwnedBuilding(183)
						|| myojiYayoiUserData.isOwnedBuilding2(183))) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("silkTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, SilkActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(persimmonTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 2
					&& (myojiYayoiUserData.isOwnedBuilding(234)
						|| myojiYayoiUserData.isOwnedBuilding2(234))) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("persimmonTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, PersimmonActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(mountainTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 3
					&& (myojiYayoiUserData.isOwnedBuilding(187)
						|| myojiYayoiUserData.isOwnedBuilding2(187))) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("mountainTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, MountainActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(chestnutTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 4
					&& (myojiYayoiUserData.isOwnedBuilding(235)
						|| myojiYayoiUserData.isOwnedBuilding2(235))) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("chestnutTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, ChestnutActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(fieldTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 5
					&& (myojiYayoiUserData.isOwnedBuilding(186)
						|| myojiYayoiUserData.isOwnedBuilding2(186))) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("fieldTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, FieldActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(peachTime + 1000*60*60*24*6 < currentTime && purchaseBuilding == null
					&& !moving && !breaking && now%7 == 6
					&& (myojiYayoiUserData.isOwnedBuilding(236)
						|| myojiYayoiUserData.isOwnedBuilding2(236))) {
				isEvent = true;
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("村人が訪ねてきました")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                		editor.putLong("peachTime", System.currentTimeMillis());
		                		editor.commit();
								Intent i = new Intent(VillageActivity.this, PeachActivity.class);
								startActivity(i);
								VillageActivity.this.finish();
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);
			}else if(now > settings.getInt("loginBonusDate", 0)
			&& purchaseBuilding == null && !moving && !breaking) {
				// Runs once per date value, after every higher-priority event has been checked.
				isEvent = true;
				int bonus = 0;
				String description = "";

				Calendar calendar = Calendar.getInstance();
				// Calendar.DATE is the day of the month. Days 1 and 15 give 3000 ine with the
				// special title; any other day gives 500.
				if(calendar.get(Calendar.DATE) == 1 || calendar.get(Calendar.DATE) == 15) {
					bonus = 3000;
					description = "スペシャルログイン特典";
				}else {
					bonus = 500;
					description = "ログイン特典";
				}
				// The bonus is credited, logged as history type "2" and shown on the label before
				// the dialog appears. It is kept even if the dialog is never answered.
				long currentIP = IneCrypt.getInePoints(this);
				long ip = currentIP + bonus;
				IneCrypt.setInePoints(this, ip);
				editor.commit();

				myojiYayoiUserData.insertIneUseHistory("2", description,"","ine0.png", bonus, ip);

				//稲増表示
				TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
				ineTextView.setText(""+ip);

				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				 		new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle(description)
						.setMessage("本日の" + description + bonus + "稲をプレゼントいたしました！")
		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// After the bonus, a village with more than 5 residents gets a
		                    	// villager visit when now%3 is 0. In every other case isEvent is
		                    	// cleared here.
		                    	if(currentPopulation > 5 && now%3==0) {
			        				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
			        				 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
			        				 		.setCancelable(false).setTitle("")
			        						.setMessage("村人が訪ねてきました")
			        		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
			        		                    public void onClick(DialogInterface dialog, int which) {
			        								Intent i = new Intent(VillageActivity.this, VillagerActivity.class);
			        								startActivity(i);
			        								VillageActivity.this.finish();

			        		                    }
			        		                });
			        		        alertDialog.show().setCanceledOnTouchOutside(false);
		                    	}else {
			                    	isEvent = false;
		                    	}
		                    }
		                });
		        alertDialog.show().setCanceledOnTouchOutside(false);

				// Stores today's date value, so this branch does not fire again until the date
				// integer increases.
				editor.putInt("loginBonusDate", Integer.parseInt(sdf.format(new Date())));
				editor.commit();

			}


		}

	}

	/**
	 * Offers a random family as new residents. Declining, accepting with free capacity, giving up
	 * or choosing to charge each end by clearing isEvent. Choosing to build a house instead enters
	 * placement mode with item 73, and parks the family in the insertResident fields so
	 * putListener adds it once the house is placed.
	 */
	void visitEvent(){
		SharedPreferences prefs =
				getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		// (int)(random*9999)+1 yields ranks 1–9999. Below 1000 the family is labelled large and
		// above 5000 rare, while ranks 1000–5000 get no label.
		int ranking = (int)(Math.random()*9999)+1;
		//1000位未満は大族、5000位より下は希少な族
		final String myoji = myojiYayoiData.getMyojiByRank(ranking);
		String str = "";

		if(ranking < 1000) {
			str = "大族の";
		} else if(ranking > 5000) {
			str = "希少な族の";
		}
		AlertDialog.Builder alertDialog =
		 		new AlertDialog.Builder(
		 			new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						.setMessage("隣村から" + str + myoji + "族がやってきました。村に住みたいと言っています。"
								+ "どうしますか？")
		                .setNegativeButton("断る", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		        				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
		        				 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
		        				 		.setCancelable(false).setTitle("")
		        						.setMessage(myoji + "族はトボトボ帰っていきました")
		        		                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
		        		                    public void onClick(DialogInterface dialog, int which) {
		        		                    	isEvent = false;
		        		                    }
		        		                });
		        		        alertDialog.show().setCanceledOnTouchOutside(false);
		                    }
		                }).setPositiveButton("村人にする", new DialogInterface.OnClickListener(){
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// Capacity is checked again when the player accepts, against the
		                    	// sum of both maps' maximum populations.
		                    	int max = myojiYayoiUserData.getMaxPopulation() + myojiYayoiUserData.getMaxPopulation2();
		                    	if(myojiYayoiUserData.getPopulation() < max) {
		                    		// Adds one resident of kind "1" with the same arguments the
		                    		// daily growth uses.
		                    		myojiYayoiUserData.insertResident(myoji, 1, "1", "0");
		                   			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
			   				        			    	 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
			   				        			       .setCancelable(false).setTitle("")
			   					                		   .setMessage(myoji + "族が村に加わりました!")
			   					                		   .setNegativeButton("OK", new DialogInterface.OnClickListener(){
			   					                    				public void onClick(DialogInterface dialog, int which) {
			   					                    		        	   isEvent = false;
			   					                    				}
			   					                		   });
			   					                		   alertDialog.show().setCanceledOnTouchOutside(false);

		                    	}else{
			                    	// The builder is kept in a final variable so the "not enough
			                    	// ine" dialog can show it again. The player then returns to
			                    	// the same three choices.
			                    	final AlertDialog.Builder buildr = new AlertDialog.Builder(
						                 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
						                 .setMessage("住居が足りないため、村人にできません。商人が来ていますが、住居を建てますか？");
			                    	buildr.setNegativeButton("諦める", new DialogInterface.OnClickListener(){
							                    public void onClick(DialogInterface dialog, int which) {
								         				new AlertDialog.Builder(
										                 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
										                 .setMessage(myoji + "族はトボトボ帰っていきました")
										                 .setNegativeButton("OK", new DialogInterface.OnClickListener(){
											                    public void onClick(DialogInterface dialog, int which) {
											                        	isEvent = false;
											                    }
										                }).show().setCanceledOnTouchOutside(false);
									                 }
						                 })
						                 .setNeutralButton("次回のために稲チャージ", new DialogInterface.OnClickListener(){
							                    public void onClick(DialogInterface dialog, int which) {
							        					Intent i = new Intent(VillageActivity.this, ChargeActivity.class);
								                		startActivity(i);
								                		VillageActivity.this.finish();

								        				isEvent = false;
									                 }
						                }).setPositiveButton("家を建てる(2000稲)", new DialogInterface.OnClickListener(){
							                    public void onClick(DialogInterface dialog, int which) {
							        					long ine = IneCrypt.getInePoints(VillageActivity.this);
							        					// The 2000 is only checked here. The actual
							        					// deduction happens in putListener, from the item's
							        					// item_price, once the house is placed.
							        					if(ine < 2000) {
									                		 AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								                				 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
								                				 .setMessage("稲が足りません")
								                				 .setNegativeButton("OK",  new DialogInterface.OnClickListener(){
										                    public void onClick(DialogInterface dialog, int which) {
										                    	buildr.show();
										                    }
								                		 });
								        				 alertDialog.show().setCanceledOnTouchOutside(false);
							        					}else {
									                		 // Placement mode starts with the house item. Its
									                		 // bitmap may not be in the cache yet, in which case
									                		 // onDraw loads it when the preview is first drawn.
									                		 purchaseBuilding = myojiYayoiData.getItem(73);
									        				 TextView textView = (TextView)findViewById(R.id.putTextView);
									        				 textView.setVisibility(View.VISIBLE);
									        				 Button putButton = (Button)findViewById(R.id.putButton);
									        				 putButton.setVisibility(View.VISIBLE);
									        				 // putListener reads these three values after placing
									        				 // the house, and inserts the family only if it still
									        				 // fits then.
									        				 insertResidentMyoji = myoji;
								                			 insertResidentNum = 1;
								                			 insertResidentKind = "1";

								        		        	 isEvent = false;
							        					}
									                 }
						                }).show().setCanceledOnTouchOutside(false);

		                    	}

		                    }
		                });
		alertDialog.show().setCanceledOnTouchOutside(false);
	}

	/**
	 * Shows a revolt by the family that getRevolutionResident returns, and applies random losses
	 * in two steps. The first OK computes and logs the losses and reschedules the next revolt. The
	 * second OK removes the residents and ine and refreshes the label. Nothing is shown when no
	 * family name is returned.
	 */
	void revoltEvent() {
		SharedPreferences prefs =
		getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		final SharedPreferences.Editor editor = prefs.edit();

		final String myoji = myojiYayoiUserData.getRevolutionResident();

		if(myoji != null && myoji.length() != 0) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					new ContextThemeWrapper(this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
					.setMessage("村で" + myoji + "族が反乱を起こしました")
	                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Loses 10–99 ine, capped at the current balance so it cannot go below
	                    	// zero.
	                    	int decreaseIP = (int)(Math.random()*90) + 10;
	                    	long currentIP = IneCrypt.getInePoints(VillageActivity.this);
	                    	if(decreaseIP > currentIP) {
	                    		decreaseIP = (int)currentIP;
	                    	}
	                    	// Loses 1–4 people, capped at that family's own size from
	                    	// getMyojiPopulation.
	                    	int decreasePopulation = (int)(Math.random()*4) + 1;
	                    	int currentPopulation = myojiYayoiUserData.getMyojiPopulation(myoji);
	                    	if(decreasePopulation > currentPopulation) {
	                    		decreasePopulation = currentPopulation;
	                    	}
	    					// History type "6" is written with the negative amount and the
	    					// resulting balance before the second dialog applies the change.
	    					myojiYayoiUserData.insertIneUseHistory("6", "反乱","","ine0.png",-decreaseIP, currentIP - decreaseIP);

	                    	final int decreasePopulationF = decreasePopulation;
	                    	final long decreaseIPfinal = decreaseIP;
			                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
				    		    		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
										.setMessage("反乱によって、" + decreaseIP + "稲、人口" + decreasePopulation + "人減りました")
				                       .setNegativeButton("OK", new DialogInterface.OnClickListener(){
				                           public void onClick(DialogInterface dialog, int which) {
				                        	   isEvent = false;
				                        	   // When the loss equals the family's whole size the
				                        	   // family is deleted, not reduced to zero.
				                        	   if(decreasePopulationF == currentPopulation) {
				                        		   myojiYayoiUserData.deleteMyoji(myoji);
				                        	   }else {
				   	                        	   myojiYayoiUserData.decreaseResident(myoji, decreasePopulationF);
				                        	   }
				   	                       	   // The new balance is the value read at the first OK
				   	                       	   // minus the loss, not a fresh read.
				   	                       	   IneCrypt.setInePoints(VillageActivity.this, currentIP - decreaseIPfinal);
					   	                       	editor.commit();
					   	                        TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
					   	                        ineTextView.setText(""+(currentIP-decreaseIPfinal));
				                           }
				                       });
				            alertDialog.show().setCanceledOnTouchOutside(false);

				            // lastCommingUpTime is set 155,520,000 ms (1.8 days) in the past. With
				            // update()'s two-day interval, the next revolt becomes due 0.2 days
				            // (4.8 hours) later.
				            editor.putLong("lastCommingUpTime", System.currentTimeMillis()-155520000L);
				            editor.commit();

	                    }
	                });
	        alertDialog.show().setCanceledOnTouchOutside(false);

		}

	}

	/**
	 * Linear search of the current map's buildings for the given cell. It parses position_x and
	 * position_y from each entry and returns the first match, or null if none matches. onDraw
	 * calls it once per cell, so a full redraw costs cells × buildings comparisons.
	 */
	Map getBuilding(int buildingX, int buildingY) {
		Iterator it = buildings.iterator();
		while(it.hasNext()) {
			Map m = (Map)it.next();
			int positionX = Integer.parseInt(m.get("position_x").toString());
			int positionY = Integer.parseInt(m.get("position_y").toString());
			if(positionX == buildingX && positionY == buildingY) {
				return m;
			}
		}
		return null;
	}

	//プレゼント受け取りをサーバーに通知し、成功したら稲を加算
	public void applyPresent(final JSONObject jsonObject) {
		// Runs on the thread-pool executor, so several presents from one response are claimed in
		// parallel. result stays "" when any exception occurs, and onPostExecute treats that as a
		// failure.
		new AsyncTask<Void, Void, Void>() {
			String result = "";

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String urlStr = getText(R.string.https).toString()
					+ getText(R.string.serverUrl).toString()
					+ "/myojiYayoiWeb/applyPresent.htm?";
					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					SharedPreferences prefs =
							getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
					list.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
					list.add(new BasicNameValuePair("hashedPassword", prefs.getString(getText(R.string.password).toString(), "")));
					// Only the present id and the login parameters are sent. The points credited
					// afterwards come from the JSON object fetched in onCreate.
					list.add(new BasicNameValuePair("presentId", Integer.toString(jsonObject.getInt("presentId"))));

					NetworkUtil nu = new NetworkUtil();
					nu.doGetHttp(urlStr, list);
					result = nu.getData();
				}catch(Exception e) {
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void v) {
				try {
					// Only the exact reply "success" credits the points. The new balance is the
					// current balance plus points, recorded as history type "13" and shown in a
					// dialog whose OK clears isEvent.
					if(result != null && result.equals("success")) {
						long currentIP = IneCrypt.getInePoints(VillageActivity.this);
						IneCrypt.setInePoints(VillageActivity.this, jsonObject.getInt("points") + currentIP);
						myojiYayoiUserData.insertIneUseHistory("13", jsonObject.getString("message"), "", "ine0.png",
								jsonObject.getInt("points"), jsonObject.getInt("points") + currentIP);

						//稲増表示
						TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
						ineTextView.setText(""+(currentIP + jsonObject.getInt("points")));

						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("稲プレゼント")
								.setMessage(jsonObject.getString("message") + "で" + jsonObject.getInt("points") + "稲を獲得しました!")
				                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
				                    public void onClick(DialogInterface dialog, int which) {
				                    	isEvent = false;
				                    }
				                });
				        alertDialog.show().setCanceledOnTouchOutside(false);
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			protected void onPreExecute() {
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	class MyTimerTask extends TimerTask {
		@Override
		public void run() {
			// TimerTask.run executes on the Timer's own thread, so update() is posted to mHandler
			// to touch views and dialogs on the UI thread.
			mHandler.post( new Runnable() {
				public void run() {
					update();
				}
			});
		}
	}

	/**
	 * Opens the app's store listing with ACTION_VIEW when the positive button of a dialog using
	 * this listener is pressed. Any other button does nothing.
	 */
	public class EvalListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which) {
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				Uri uri = Uri.parse("market://details?id=net.elvonex.myojiYayoi");
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
				break;
			}

		}
	}

	/*
	 *
	 * 各ボタンのonClickListener
	 *
	 */

	View.OnClickListener officeRankListener = new OnClickListener() {

		// Stops the timer, then offers either the player's rank history or the full rank list.
		// Each opens a dialog backed by an inline BaseAdapter, and the OK button of either list
		// clears isEvent. Cancelling the menu itself leaves isEvent set.
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}

			isEvent = true;

			CharSequence[] items = {"これまでにもらった官位","官位一覧"};
			AlertDialog.Builder mainBuilder
			 = new AlertDialog.Builder(
			 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
			.setTitle("官位").setItems(items, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
									if(mTimer != null) {
										mTimer.cancel();
									}
									if(which == 0) {
										// The history comes from player data, with the keys
										// office_rank, office_rank_name and office_rank_date. The
										// full list at which==1 comes from master data, with the
										// keys rank and name.
										final List<Map<String, Comparable>> list = myojiYayoiUserData.getOfficeRankHistory();
										final Dialog customDialog = new Dialog(
								                 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
								        customDialog.setContentView(R.layout.ine_history_dialog);
								        customDialog.setTitle("官位の記録");

										ListView mListView = (ListView)customDialog.findViewById(R.id.listView);
										final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

										   BaseAdapter baseAdapter = new BaseAdapter() {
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
										            return position;
										        }

										        // A new row is inflated for every position. The
										        // badge follows the same rank ranges as onCreate,
										        // with the eboshi drawable for any other rank.
										        @Override
										        public View getView(int position, View convertView, ViewGroup parent) {
										            // リスト項目とするViewを作成
										            View view = layoutInflater.inflate(R.layout.office_rank_history_list, null);

										            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
										            TextView textView1 = (TextView)view.findViewById(R.id.nameTextView);
										            TextView textView2 = (TextView)view.findViewById(R.id.descriptionTextView);

										            Map<String, Comparable> m = list.get(position);

							            	   		int rank = Integer.parseInt(m.get("office_rank").toString());

									            	if(rank >= 26 && rank <= 29) {
									            		imageView.setImageResource(R.drawable.office_rank25);
									            	}else if(rank >= 30 && rank <= 97) {
									            		imageView.setImageResource(R.drawable.office_rank29);
									            	}else if(rank == 200) {
									            		imageView.setImageResource(R.drawable.office_rank200);
									            	}else {
									            		imageView.setImageResource(R.drawable.eboshi);
									            	}
									            	Map<String, Comparable> office_rank_info = myojiYayoiData.getByRankInfo(rank);
									        		String color = office_rank_info.get("color").toString();
									        		imageView.setBackgroundColor(Color.parseColor(color));
									        		textView1.setText(m.get("office_rank_name").toString());
										            // office_rank_date is parsed through Double, so
										            // decimal or exponent text is accepted, and then
										            // truncated to long milliseconds before formatting.
										            textView2.setText("取得日:"
										            	+ new SimpleDateFormat("yyyy/MM/dd HH:mm").format(
										          		  new Date((long)Double.parseDouble(m.get("office_rank_date").toString()))));

										            return view;
										        }
										    };


										    mListView.setAdapter(baseAdapter);

										    customDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
										           @Override
										           public void onClick(View v) {
												        customDialog.dismiss();
									        		 	isEvent = false;

										           }
										    });

											customDialog.show();


									}else if(which == 1) {
										final List<Map<String, Comparable>> list = myojiYayoiData.getAllOfficeRank();
										final Dialog customDialog = new Dialog(
								                 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
								        customDialog.setContentView(R.layout.ine_history_dialog);
								        customDialog.setTitle("官位一覧");

										ListView mListView = (ListView)customDialog.findViewById(R.id.listView);
										final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

										   BaseAdapter baseAdapter = new BaseAdapter() {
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
										            return position;
										        }

										        @Override
										        public View getView(int position, View convertView, ViewGroup parent) {
										            // リスト項目とするViewを作成
										            View view = layoutInflater.inflate(R.layout.office_rank_list, null);

										            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
										            TextView textView = (TextView)view.findViewById(R.id.nameTextView);

										            Map<String, Comparable> m = list.get(position);

							            	   		// The rank key here is "rank", not the "office_rank"
							            	   		// key of the history rows. The colour still comes
							            	   		// from getByRankInfo.
							            	   		int rank = Integer.parseInt(m.get("rank").toString());

									            	if(rank >= 26 && rank <= 29) {
									            		imageView.setImageResource(R.drawable.office_rank25);
									            	}else if(rank >= 30 && rank <= 97) {
									            		imageView.setImageResource(R.drawable.office_rank29);
									            	}else if(rank == 200) {
									            		imageView.setImageResource(R.drawable.office_rank200);
									            	}else {
									            		imageView.setImageResource(R.drawable.eboshi);
									            	}
									            	Map<String, Comparable> office_rank_info = myojiYayoiData.getByRankInfo(rank);
									        		String color = office_rank_info.get("color").toString();
									        		imageView.setBackgroundColor(Color.parseColor(color));
									        		textView.setText(m.get("name").toString());

									            return view;
										        }
										    };


										    mListView.setAdapter(baseAdapter);

										    customDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
										           @Override
										           public void onClick(View v) {
												        customDialog.dismiss();
									        		 	isEvent = false;

										           }
										    });

											customDialog.show();

									}
								}
								})
			.setCancelable(true);
			AlertDialog myAlertDialog = mainBuilder.create();
			myAlertDialog.show();
		}
	};

	/**
	 * Same exit pattern as the other navigation buttons: cancel the timer first so no event fires
	 * during the switch, set isEvent, start the target activity and finish this one.
	 */
	View.OnClickListener harvestListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this,HarvestActivity.class);
			startActivity(i);
			// 終了
			VillageActivity.this.finish();
		}
	};

	/**
	 * Opens the neighbouring-villages screen using the same exit pattern.
	 */
	View.OnClickListener aroundVillageListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

		    SharedPreferences prefs = getSharedPreferences
					(VillageActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

			Intent i = new Intent(VillageActivity.this,AroundVillageActivity.class);
			startActivity(i);
			// 終了
			VillageActivity.this.finish();
		}
	};


	/**
	 * Stops the timer and offers the regular seller (index 0) or the continental seller (index 1).
	 * Either choice finishes this activity. Cancelling the list leaves isEvent set and the timer
	 * stopped.
	 */
	View.OnClickListener sellerListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			CharSequence[] items = {"普通の商人から購入","大陸の商人から購入"};
			AlertDialog.Builder mainBuilder
			 = new AlertDialog.Builder(
			 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
			.setTitle("商人").setItems(items, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
									if(mTimer != null) {
										mTimer.cancel();
									}
									if(which == 0) {
										Intent i = new Intent(VillageActivity.this, ItemVillageActivity.class);
										startActivity(i);
										VillageActivity.this.finish();

									}else if(which == 1) {
										Intent i = new Intent(VillageActivity.this, SpecialSellerActivity.class);
										startActivity(i);
										VillageActivity.this.finish();

									}
								}
								})
			.setCancelable(true);
			AlertDialog myAlertDialog = mainBuilder.create();
			myAlertDialog.show();

		}
	};
	/**
	 * Enters moving mode only. The next tap on a building selects it in onTouchEvent.
	 */
	View.OnClickListener carpenterListener = new OnClickListener() {

		public void onClick(View v) {
			 moving = true;
			 TextView textView = (TextView)findViewById(R.id.putTextView);
			 textView.setVisibility(View.VISIBLE);
			 textView.setText("※移動したい建物をタップして！");
		}
	};
	/**
	 * Drops the selected building but leaves moving on, so the next tap on a building selects
	 * again.
	 */
	View.OnClickListener backListener = new OnClickListener() {

		public void onClick(View v) {
			movingBuilding = null;

			TextView textView = (TextView)findViewById(R.id.putTextView);
			textView.setText("※移動したい建物をタップして！");
			Button putButton = (Button)findViewById(R.id.putButton);
			putButton.setVisibility(View.INVISIBLE);
			Button backButton = (Button)findViewById(R.id.backButton);
			backButton.setVisibility(View.INVISIBLE);
			villageView.invalidate();
		}
	};
	/**
	 * Commits the pending placement if purchaseBuilding has a tapped cell; otherwise it commits
	 * the pending move if movingBuilding has one. With neither, the click does nothing.
	 */
	View.OnClickListener putListener = new OnClickListener() {

		public void onClick(View v) {
			if(purchaseBuilding  != null
			&& purchaseBuilding.get("buildingX") != null && purchaseBuilding.get("buildingY") != null) {
				int goalX = Integer.parseInt(purchaseBuilding.get("buildingX").toString());
				int goalY = Integer.parseInt(purchaseBuilding.get("buildingY").toString());
				Map building = getBuilding(goalX, goalY);

				// The cell is checked again here because it may have been filled since it was
				// tapped. The dialog keeps the pending building so another cell can be chosen.
				if(building != null && building.size()!=0) {
					AlertDialog.Builder dialog =
				 		 new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
						.setCancelable(false).setTitle(purchaseBuilding.get("item_name").toString())
						.setMessage("この場所には建てられません。別な場所を選んでください。")
						.setNegativeButton("OK", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
							}
						});
				dialog.show().setCanceledOnTouchOutside(false);
				return;
				}

				//満足度処理
				int satisfactionBuildings = myojiYayoiUserData.getSatisfactionBuildings();
				// Satisfaction is summed over both maps and items before and after the insert, so
				// a change of level can be detected.
				int satisfactionBuildings2 = myojiYayoiUserData.getSatisfactionBuildings2();
				int satisfactionItem = myojiYayoiUserData.getSatisfactionItem();
				int original = satisfactionBuildings+satisfactionBuildings2+satisfactionItem;

				// The building is inserted into the table of the map now shown, at the tapped
				// cell.
				if(mapNo == 1) {
					myojiYayoiUserData.insertBuilding(purchaseBuilding, goalX, goalY);
				}else {
					myojiYayoiUserData.insertBuilding2(purchaseBuilding, goalX, goalY);
				}

			    SharedPreferences prefs = getSharedPreferences
						(VillageActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

			    final SharedPreferences.Editor editor = prefs.edit();
		        long ine = IneCrypt.getInePoints(VillageActivity.this);

		        // Items without item_price skip the deduction, the label update and the ledger
		        // entries below. useItem is called either way.
		        if(purchaseBuilding.get("item_price")!=null) {
					IneCrypt.setInePoints(VillageActivity.this,
		        		(ine - Integer.parseInt(purchaseBuilding.get("item_price").toString())));
		        	editor.commit();
		        }
		        // The purchased item is consumed only after the building row exists.
		        myojiYayoiUserData.useItem(purchaseBuilding);

		        if(purchaseBuilding.get("item_price")!=null) {
			        //稲増表示
			        TextView ineTextView = (TextView)findViewById(R.id.ineTextView);
			        ineTextView.setText(""
			        	+ (ine - Integer.parseInt(purchaseBuilding.get("item_price").toString())));
		        }
				// The sound plays only while the "music" preference is "1", its default.
				AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
				int ringerMode=am.getRingerMode();
				if(shortSound!=null) {
					if(prefs.getString("music", "1").equals("1")) {
						shortSound.start();
						shortSound.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
							}
						});
					}
				}
				// The pending family from visitEvent is inserted only if it still fits. If it no
				// longer fits, nothing is inserted and the fields keep their values for a later
				// placement.
				if(insertResidentMyoji != null && insertResidentMyoji.length() != 0) {
					int maxPopulation = myojiYayoiUserData.getMaxPopulation() + myojiYayoiUserData.getMaxPopulation2();
					int currentPopulation = myojiYayoiUserData.getPopulation();
					if(currentPopulation + insertResidentNum <= maxPopulation) {
						myojiYayoiUserData.insertResident(insertResidentMyoji, insertResidentNum, insertResidentKind, "0");
						isEvent = true;
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false).setTitle("")
								.setMessage(insertResidentMyoji + "族が村に加わりました!")
				                .setNegativeButton("OK", new DialogInterface.OnClickListener(){
				                    public void onClick(DialogInterface dialog, int which) {
				                    	isEvent = false;
				                    	insertResidentMyoji = null;
				                    	insertResidentNum = 0;
				                    	insertResidentKind = null;
				                    }
				                });
				        alertDialog.show().setCanceledOnTouchOutside(false);
					}
				}

				// A zero price records nothing. Otherwise the new balance and the negative price
				// go to pointRecordsInsert with code "03", and to the ine history as type "1".
				if(purchaseBuilding.get("item_price")!=null && Integer.parseInt(purchaseBuilding.get("item_price").toString()) != 0) {
					pointRecordsInsert(ine - Integer.parseInt(purchaseBuilding.get("item_price").toString())
							, -Integer.parseInt(purchaseBuilding.get("item_price").toString()), "03");
					myojiYayoiUserData.insertIneUseHistory("1", purchaseBuilding.get("item_name").toString(),
							purchaseBuilding.get("item_kind").toString(),
							purchaseBuilding.get("item_image").toString(),
							-Integer.parseInt(purchaseBuilding.get("item_price").toString()),
						 	ine - Integer.parseInt(purchaseBuilding.get("item_price").toString()));
				}


				// Reloading the list lets onDraw and later occupancy checks see the new building.
				if(mapNo == 1) {
					buildings = myojiYayoiUserData.getBuilding();
				}else {
					buildings = myojiYayoiUserData.getBuilding2();
				}
				Button putButton = (Button)findViewById(R.id.putButton);
				putButton.setVisibility(View.INVISIBLE);
				TextView textView = (TextView)findViewById(R.id.putTextView);
				textView.setVisibility(View.INVISIBLE);
				int next = myojiYayoiUserData.getSatisfactionBuildings()
				+myojiYayoiUserData.getSatisfactionBuildings2()
				+myojiYayoiUserData.getSatisfactionItem();

				// Level is the summed satisfaction divided by 100. Example: 290 → 310 moves from
				// level 2 to 3; 3%3 is 0, so if the saved level is below 3 a reward item is given.
				// 390 → 410 reaches level 4 and only shows the plain message.
				int originalInd = original / 100;
				int nextInd = next / 100;
				if(originalInd == nextInd) {
					purchaseBuilding = null;
				}else {
					if(nextInd%3 == 0 &&
							nextInd > prefs.getInt("satisfactionLevel", 0)) {
						// (int)(random*4)+25 picks one of items 25–28 from the master data as the
						// reward.
						int id = (int)(Math.random()*4)+25;
						Map<String, Comparable> m = myojiYayoiData.getItem(id);
						myojiYayoiUserData.insertItem(m);

						final Dialog customDialog = new Dialog(
				                 new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme));
				        customDialog.setContentView(R.layout.result_dialog);
				        customDialog.setTitle(null);
				        TextView titleTextView = (TextView)customDialog.findViewById(R.id.titleTextView);
				        titleTextView.setText("");
				        TextView messageTextView = (TextView)customDialog.findViewById(R.id.messageTextView);
				        messageTextView.setText("村人の満足度レベルが"+nextInd+"に上がり、"
				        + m.get("item_name") +"を手に入れました！");

				        try {
				          	   InputStream inputStream;
				          	   String folderName = "";
				          	   	// The image folder follows item_kind 1–4. Any other kind leaves
				          	   	// the folder empty; a failed open is caught, and the dialog then
				          	   	// shows without an image.
				          	   	if(m.get("item_kind").toString().equals("1")){
									folderName = "item/1/";
								}else if(m.get("item_kind").toString().equals("2")){
									folderName = "item/2/";
								}else if(m.get("item_kind").toString().equals("3")){
									folderName = "item/3/";
								}else if(m.get("item_kind").toString().equals("4")){
									folderName = "item/4/";
								}
				          	   inputStream = getResources().getAssets().open(folderName + m.get("item_image").toString());
				          	   Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
				          	   SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(bitmap);
				          	   ImageView imageView = (ImageView)customDialog.findViewById(R.id.imageView);
				          	   imageView.setImageBitmap(softRef.get());

				          	   inputStream.close();
				        }catch(Exception e){}

				        customDialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
				           @Override
				           public void onClick(View v) {
				        	   customDialog.dismiss();
			        		 	// Placement mode ends only when this dialog is dismissed.
			        		 	purchaseBuilding = null;

				           }
				        });
				        customDialog.show();
						editor.putInt("satisfactionLevel", nextInd);
						editor.commit();

					}else {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
						         .setTitle("満足度")
						         .setMessage("村人の満足度レベルが"+nextInd+"に上がりました！")
						         .setNegativeButton("OK", new DialogInterface.OnClickListener(){
						                    public void onClick(DialogInterface dialog, int which) {
				        	 					purchaseBuilding = null;

						                    }
						                });
						        alertDialog.show().setCanceledOnTouchOutside(false);

						        // The new level is saved even when it is not a multiple of 3. A
						        // level already saved can therefore never earn its reward again.
						        editor.putInt("satisfactionLevel", nextInd);
								editor.commit();

					}
				}
			}else{
				// A move is an insert followed by a delete. A copy is inserted at the target cell
				// of the map now shown, then the original row is deleted from the map recorded in
				// mapNo when the building was picked. This lets a building be carried from one map
				// to the other.
				if(movingBuilding  != null
				&& movingBuilding.get("buildingX") != null && movingBuilding.get("buildingY") != null) {
					int goalX = Integer.parseInt(movingBuilding.get("buildingX").toString());
					int goalY = Integer.parseInt(movingBuilding.get("buildingY").toString());
					// The occupancy check looks only at the map now shown, which is also the map
					// that receives the building.
					Map building = getBuilding(goalX, goalY);

					if(building != null && building.size()!=0) {
						AlertDialog.Builder dialog =
					 		 new AlertDialog.Builder(new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
							.setCancelable(false).setTitle(movingBuilding.get("item_name").toString())
							.setMessage("この場所には移動できません。別な場所を選んでください。")
							.setNegativeButton("OK", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
								}
							});
						dialog.show().setCanceledOnTouchOutside(false);
						return;
					}

					if(mapNo==1) {
						myojiYayoiUserData.insertBuilding(movingBuilding, goalX, goalY);
						int positionX = Integer.parseInt(movingBuilding.get("position_x").toString());
						int positionY = Integer.parseInt(movingBuilding.get("position_y").toString());
						if(movingBuilding.get("mapNo").toString().equals("1")) {
							myojiYayoiUserData.deleteBuilding(positionX, positionY);

						}else {
							myojiYayoiUserData.deleteBuilding2(positionX, positionY);
						}
					}else if(mapNo==2) {
						myojiYayoiUserData.insertBuilding2(movingBuilding, goalX, goalY);
						int positionX = Integer.parseInt(movingBuilding.get("position_x").toString());
						int positionY = Integer.parseInt(movingBuilding.get("position_y").toString());

						if(movingBuilding.get("mapNo").toString().equals("1")) {
							myojiYayoiUserData.deleteBuilding(positionX, positionY);

						}else {
							myojiYayoiUserData.deleteBuilding2(positionX, positionY);
						}
					}

				    SharedPreferences prefs = getSharedPreferences
							(VillageActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
					int ringerMode=am.getRingerMode();
					if(shortSound!=null) {
						if(prefs.getString("music", "1").equals("1")) {
							shortSound.start();
							shortSound.setOnCompletionListener(new OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
								}
							});
						}
					}
					// Clearing the selection and moving ends the mode after one move. The
					// carpenter button has to be pressed again for the next move.
					movingBuilding = null;
					if(mapNo == 1) {
						buildings = myojiYayoiUserData.getBuilding();
					}else if(mapNo == 2) {
						buildings = myojiYayoiUserData.getBuilding2();
					}
					Button putButton = (Button)findViewById(R.id.putButton);
					putButton.setVisibility(View.INVISIBLE);
					Button backButton = (Button)findViewById(R.id.backButton);
					backButton.setVisibility(View.INVISIBLE);
					TextView textView = (TextView)findViewById(R.id.putTextView);
					textView.setVisibility(View.INVISIBLE);
					moving = false;
					villageView.invalidate();

				}
			}
		}
	};


	/**
	 * Opens the resident list using the same exit pattern as the other navigation buttons.
	 */
	View.OnClickListener residentListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this,ResidentListActivity.class);
			startActivity(i);
			// 終了
			VillageActivity.this.finish();
		}

	};

	/**
	 * Toggles between the two maps. It swaps in that map's buildings and saved size, changes the
	 * tab image and scrolls back to the top-left corner. The tab appears only after onCreate has
	 * stored both sizes, so neither read falls back to 0.
	 */
	View.OnClickListener villageListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			if(mapNo == 1) {
				mapNo = 2;
			}else {
				mapNo =1;
			}
		    SharedPreferences prefs = getSharedPreferences
					(VillageActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

			if(mapNo == 1) {
				buildings = myojiYayoiUserData.getBuilding();
				// mapSize is replaced directly from preferences. onDraw and onTouchEvent read the
				// new value on their next call.
				mapSize = prefs.getInt("mapSize", 0);
				Button currentButton = (Button)findViewById(R.id.villageButton);
				currentButton.setBackgroundResource(R.drawable.tab_village1);
			}else {
				buildings = myojiYayoiUserData.getBuilding2();
				mapSize = prefs.getInt("map2Size", 0);
				Button currentButton = (Button)findViewById(R.id.villageButton);
				currentButton.setBackgroundResource(R.drawable.tab_village2);
			}

			villageView.refreshDrawableState();
			villageView.invalidate();


			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			((BothScrollView)findViewById(R.id.scrollView)).scrollTo(0,0);

		}
	};

	/**
	 * Stops the timer and shows a five-entry menu. Indices 0–4 open owned items, the regular
	 * seller, the continental seller, exchange and the ine ledger, in that order, each finishing
	 * this activity.
	 */
	View.OnClickListener menuMainListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {

			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			CharSequence[] items = {"所有アイテム","商人から購入","大陸の商人から購入","交換","村の財政記録"};
			AlertDialog.Builder mainBuilder
			 = new AlertDialog.Builder(
			 		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme))
			.setTitle("アイテム").setItems(items, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
									if(mTimer != null) {
										mTimer.cancel();
									}
									if(which == 0) {
										Intent i = new Intent(VillageActivity.this, ItemOwnActivity.class);
										startActivity(i);
										VillageActivity.this.finish();

									}else if(which == 1) {
										Intent i = new Intent(VillageActivity.this, ItemVillageActivity.class);
										startActivity(i);
										VillageActivity.this.finish();

									}else if(which == 2) {
										Intent i = new Intent(VillageActivity.this, SpecialSellerActivity.class);
										startActivity(i);
										VillageActivity.this.finish();

									}else if(which == 3) {
										Intent i = new Intent(VillageActivity.this, ItemChangeActivity.class);
										startActivity(i);
										VillageActivity.this.finish();

									}else if(which == 4) {
										Intent i = new Intent(VillageActivity.this, IneHistoryActivity.class);
										startActivity(i);
										VillageActivity.this.finish();
									}
								}
								})
			.setCancelable(true);
			AlertDialog myAlertDialog = mainBuilder.create();
			myAlertDialog.show();

		}
	};


	/**
	 * This listener and the ranking, charge, how-to and board listeners below all use the same
	 * exit pattern: cancel the timer, set isEvent, start the target and finish this one.
	 */
	View.OnClickListener menuVillageListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {

			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this, VillageDetailActivity.class);
			startActivity(i);
			VillageActivity.this.finish();

		}
	};

	View.OnClickListener menuRankingListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {

			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this, RankingListActivity.class);
			startActivity(i);
			VillageActivity.this.finish();

		}
	};


	View.OnClickListener menuChargeListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {

			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this, ChargeActivity.class);
			startActivity(i);
			VillageActivity.this.finish();

		}
	};
	View.OnClickListener menuHowToUseListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this, HowToUseActivity.class);
			startActivity(i);
			VillageActivity.this.finish();
		}
	};
	View.OnClickListener menuBbsListener = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(timerTask != null && mTimer != null) {
				timerTask.cancel();
				mTimer.cancel();
				timerTask = null;
				mTimer = null;
			}
			isEvent = true;

			Intent i = new Intent(VillageActivity.this, ThreadViewActivity.class);
			startActivity(i);
			VillageActivity.this.finish();
		}
	};


	/**
	 * Paints the whole map in onDraw and sizes itself from mapSize in onMeasure. It turns taps
	 * into cell choices for the three edit modes, reading and writing the activity's fields
	 * directly.
	 */
	public class VillageView extends View {
		private SurfaceHolder holder = null;
		Paint paint;
		private Context context;
		private int width;
		private int height;
		private int adHeight;
		private float pointx;
		private float pointy;

		private float scaledDensity;

		/**
		 * Takes focus so it receives touches, and reads the display density once here. onDraw
		 * reads it again on every frame.
		 */
		public VillageView(Context context) {
			super(context);

			this.context = context;
			this.setFocusable(true);
			this.requestFocus();
			this.setDrawingCacheEnabled(false);

			paint = new Paint();
			paint.setAntiAlias(true);

			WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			manager.getDefaultDisplay().getMetrics(dm);

			// The field holds DisplayMetrics.density, the dp-to-pixel factor. onDraw refreshes it
			// whenever the reported value is non-zero.
			this.scaledDensity = dm.density;

		}



		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

			try {
				WindowManager manager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				DisplayMetrics dm = new DisplayMetrics();
				manager.getDefaultDisplay().getMetrics(dm);

				if(dm.density != 0) {
					scaledDensity = dm.density;
				}
				//ひし形にタイルを並べる。左上の列から右下へ描画
				int width = mapSize;
				// Tiles are laid out as a diamond. Each step along a row moves 32 dp right and 16
				// dp down, and each new row starts 32 dp further left and 16 dp lower. Example
				// with mapSize 5 and density 1: cell (0,0) sits at (128,0), (1,0) at (160,16) and
				// (4,0) at (256,64), and row 1 starts at (96,16).
				int height = mapSize;
				int x = (int)((height - 1) * 32 * scaledDensity);
				int y = 0;
				int xTemp = x;
				for(int i=0;i<height;i++) {
					for(int j=0;j<width;j++) {
						// getBuilding receives column j as x and row i as y. This matches
						// onTouchEvent, which passes its first loop index as x.
						Map m = getBuilding(j, i);
						int pointX = j;
						int pointY = i;
						Bitmap bitmap = null;
						if(m == null) {

							// An empty cell shows a preview when it is the placement target or the
							// move target. Otherwise it shows ground tile 0. A building being
							// moved is also still drawn at its original cell until the move is
							// committed.
							if(purchaseBuilding  != null
							&& purchaseBuilding.get("buildingX") != null && purchaseBuilding.get("buildingY") != null
							&& Integer.parseInt(purchaseBuilding.get("buildingX").toString()) == pointX
							&& Integer.parseInt(purchaseBuilding.get("buildingY").toString()) == pointY) {

								// Missing bitmaps are decoded on demand and cached, so a building
								// bought in this session is loaded only once.
								if(buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString()))!=null){
									bitmap= buildingBitmapMap.get(new Integer(purchaseBuilding.get("item_id").toString()));

								}else{
									InputStream inputStream;
							          AssetManager as=getResources().getAssets();
									inputStream=as.open("item/3/"+purchaseBuilding.get("item_id").toString()+".png");
									bitmap = BitmapFactory.decodeStream(inputStream);
									buildingBitmapMap.put(new Integer(purchaseBuilding.get("item_id").toString()), bitmap);

									inputStream.close();
								}
							}else if(movingBuilding  != null
							&& movingBuilding.get("buildingX") != null && movingBuilding.get("buildingY") != null
							&& Integer.parseInt(movingBuilding.get("buildingX").toString()) == pointX
							&& Integer.parseInt(movingBuilding.get("buildingY").toString()) == pointY) {

								if(buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString()))!=null){
									bitmap= buildingBitmapMap.get(new Integer(movingBuilding.get("item_id").toString()));

								}else{
									InputStream inputStream;
							          AssetManager as=getResources().getAssets();
									inputStream=as.open("item/3/"+movingBuilding.get("item_id").toString()+".png");
									bitmap = BitmapFactory.decodeStream(inputStream);
									buildingBitmapMap.put(new Integer(movingBuilding.get("item_id").toString()), bitmap);

									inputStream.close();
								}
							}else {
								bitmap = buildingBitmapMap.get(0);

							}

						}else {


							if(buildingBitmapMap.get(new Integer(m.get("item_id").toString()))!=null){
								bitmap= buildingBitmapMap.get(new Integer(m.get("item_id").toString()));

							}else{
						          InputStream inputStream;
						          AssetManager as=getResources().getAssets();
								inputStream=as.open("item/3/"+m.get("item_id").toString()+".png");
								bitmap = BitmapFactory.decodeStream(inputStream);
								buildingBitmapMap.put(new Integer(m.get("item_id").toString()), bitmap);

								inputStream.close();
							}

						}

						// Each bitmap is drawn at half its pixel size times density, with its
						// top-left corner at (x,y). Cells are drawn row by row, so a later cell
						// paints over any overlap with an earlier one.
						canvas.drawBitmap(
						bitmap,
						new Rect(0, 0, bitmap.getWidth()-1, bitmap.getHeight()-1),
						new RectF(x, y, x+(float)bitmap.getWidth() * scaledDensity/2, y+(float)bitmap.getHeight() * scaledDensity/2)
						, paint);

						//x、yの加算
						if((j+1)%mapSize == 0) {
							// At the end of a row (j+1 == mapSize), (mapSize*i+j+1)/mapSize equals
							// i+1. The next row therefore starts (i+1)*32 dp left of the first
							// origin and (i+1)*16 dp down.
							x = xTemp - (int)((mapSize*i + j+1)/mapSize * 32 * scaledDensity);
							y = (int)((mapSize*i + j+1)/mapSize * 16 * scaledDensity);
						}else{
							x += (int)(32 * scaledDensity);
							y += (int)(16 * scaledDensity);
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Measures mapSize*64 dp wide and (mapSize+1)*32 dp tall, but never smaller than the
		 * current size. Example: mapSize 5 at density 2 gives 640 × 384 px. It then scrolls the
		 * surrounding BothScrollView so the map is centred horizontally on screen.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int measureWidth = (int)(mapSize * 64 * scaledDensity);
			int measureHeight = (int)((mapSize+1) * 32 * scaledDensity);

			if(measureWidth < getWidth()) {
				measureWidth = getWidth();
			}

			if(measureHeight < getHeight()) {
				measureHeight = getHeight();
			}

			super.onMeasure(MeasureSpec.makeMeasureSpec(measureWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));

			// The centring uses the view's width from its last layout, which is 0 before the first
			// layout, and the screen width.
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			((BothScrollView)VillageActivity.this.findViewById(R.id.scrollView)).scrollTo(villageView.getWidth()/2-width/2, 0);

		}

		private static final int INVALID_POINTER = -1;
		private float mLastMotionX;
		private float mLastMotionY;
		private boolean mIsBeingDragged = false;

		private int mActivePointerId = INVALID_POINTER;

		/**
		 * Consumes every touch but acts only on finger-up. The point is converted to dp and tested
		 * against each cell, in the same priority as the hints: placement, then demolition, then
		 * moving.
		 */
		public boolean onTouchEvent(MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_UP) {
				pointx = event.getX()/scaledDensity;
				pointy = event.getY()/scaledDensity;
				if(purchaseBuilding  != null && purchaseBuilding.size()!=0){
					for(int i=0;i<mapSize;i++) {
						for(int j=0;j<mapSize;j++) {
							// A cell (i,j) matches when the point lies between two lines of slope
							// -1/2 spaced 32 dp apart (shifted by 32*i) and two lines of slope
							// +1/2 (shifted by 32*j). Example with mapSize 5: a tap at (160,48) dp
							// gives 32<48<64 for both pairs, so it selects cell (0,0).
							if( pointy > -1*pointx*0.5F + mapSize*16 + 32 + 32*i
							&& pointy < -1*pointx*0.5F + mapSize*16 + 32 + 32 + 32*i
							&& pointy > 1*pointx*0.5F + 32 - mapSize*16 + 32*j
							&& pointy < 1*pointx*0.5F + 32 - mapSize*16 + 32 + 32*j
							){
								Map building = getBuilding(i, j);
								// A tap on an occupied cell changes nothing, but still ends the
								// search for this touch.
								if(building == null) {
									purchaseBuilding.put("buildingX", i);
									purchaseBuilding.put("buildingY", j);
									this.invalidate();
								}
								return true;
							}
						}
					}

				}else if(breaking) {
					// Demolition asks for confirmation first. Cancel keeps breaking mode on, so
					// another building can be tapped.
					for(int i=0;i<mapSize;i++) {
						for(int j=0;j<mapSize;j++) {
							if( pointy > -1*pointx*0.5F + mapSize*16 + 32 + 32*i
							&& pointy < -1*pointx*0.5F + mapSize*16 + 32 + 32 + 32*i
							&& pointy > 1*pointx*0.5F + 32 - mapSize*16 + 32*j
							&& pointy < 1*pointx*0.5F + 32 - mapSize*16 + 32 + 32*j
							){
								final Map building = getBuilding(i, j);
								if(building != null) {
									final int positionX = i;
									final int positionY = j;
					    			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						    			    		new ContextThemeWrapper(VillageActivity.this, R.style.MyDialogTheme)).setCancelable(false)
						    			       .setTitle(building.get("item_name").toString()).setMessage(building.get("item_name").toString() + "を壊しますか？")
						    			       .setNegativeButton("キャンセル", null)
					                       .setPositiveButton("壊す", new DialogInterface.OnClickListener(){
					                           public void onClick(DialogInterface dialog, int which) {
					                        	   // The row is deleted from the map now shown, at the
					                        	   // tapped cell.
					                        	   if(mapNo == 1) {
					                        		   myojiYayoiUserData.deleteBuilding(positionX, positionY);
					                        	}else {
					                        		myojiYayoiUserData.deleteBuilding2(positionX, positionY);
					                        	}

											    SharedPreferences prefs = getSharedPreferences
														(VillageActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

												AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
												int ringerMode=am.getRingerMode();
												if(shortSound!=null) {
													if(prefs.getString("music", "1").equals("1")) {
														shortSound.start();
														shortSound.setOnCompletionListener(new OnCompletionListener() {
															public void onCompletion(MediaPlayer mp) {
															}
														});
													}
												}

					                        	if(mapNo == 1) {
													buildings = myojiYayoiUserData.getBuilding();
												}else {
													buildings = myojiYayoiUserData.getBuilding2();
												}
					                        	// Breaking mode ends after one demolition.
					                        	breaking = false;
					                        	TextView textView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
					                        	textView.setVisibility(View.INVISIBLE);
					                        	invalidate();

					                           }
					                       });
											alertDialog.show().setCanceledOnTouchOutside(false);

								}
								return true;
							}
						}
					}


				}else if(moving) {
					for(int i=0;i<mapSize;i++) {
						for(int j=0;j<mapSize;j++) {
							if( pointy > -1*pointx*0.5F + mapSize*16 + 32 + 32*i
							&& pointy < -1*pointx*0.5F + mapSize*16 + 32 + 32 + 32*i
							&& pointy > 1*pointx*0.5F + 32 - mapSize*16 + 32*j
							&& pointy < 1*pointx*0.5F + 32 - mapSize*16 + 32 + 32*j
							){
								Map building = getBuilding(i, j);
								// Selection works in two stages. The first tap on a building
								// selects it and shows the put and back buttons. While a building
								// is selected, later taps only set the target cell, and a tap on
								// an occupied cell is ignored.
								if(building!=null && movingBuilding==null) {
									movingBuilding = building;
									// The source map is recorded so putListener deletes from the
									// right table even after the player switches maps.
									movingBuilding.put("mapNo", mapNo);

									TextView textView = (TextView)VillageActivity.this.findViewById(R.id.putTextView);
									textView.setText("※移動したい場所(空き地)をタップして「ここに建てる」を押してください");
									textView.setVisibility(View.VISIBLE);
									Button putButton = (Button)VillageActivity.this.findViewById(R.id.putButton);
									putButton.setVisibility(View.VISIBLE);
									Button backButton = (Button)VillageActivity.this.findViewById(R.id.backButton);
									backButton.setVisibility(View.VISIBLE);
								}else if(movingBuilding  != null){
									movingBuilding.put("buildingX", i);
									movingBuilding.put("buildingY", j);
									invalidate();
								}
								return true;
							}
						}

					}
				}
			}
			// Touches outside every cell, and touches in no mode, are consumed as well.
			return true;
		}

		@Override
			protected void onAttachedToWindow() {
		        super.onAttachedToWindow();

		        // Forces software rendering for this view from the moment it is attached.
		        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		    }


	}

}
