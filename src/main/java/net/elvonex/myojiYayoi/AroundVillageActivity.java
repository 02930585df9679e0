/*
 * Shows the surnames' neighbouring-village map and lets the player pick a village and pay to
 * attack it. On first open it seeds 23 village rows from surname data, each with hand-set
 * quadrilateral corners and a comma list of neighbour ids, then passes the saved surname and a
 * random index to the user database. From the stored rows it collects attackable villages:
 * neighbours still of kind "0" beside villages of kind "1" or "9". The inner view draws an overlay
 * per village by state and turns taps into a selection with a point-in-polygon test. It shares
 * aroundVillageList, selectedAroundId and attackVillages with the button listeners.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.IneCrypt;

public class AroundVillageActivity extends TemplateGameMainActivity {
	
	//  ゲーム共通のDBアダプタ
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase  myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase  myojiYayoiUserDataDb;
	
	AroundVillageView  aroundVillageView;		//  村マップを描画するView
	/**
	 * Village rows keyed by column name; later code indexes this list by village_id, so position i
	 * must hold village i.
	 */
	List<Map> aroundVillageList;
	/**
	 * Stays 0 until a tap selects a village, so the map highlights village 0 before any tap.
	 */
	int selectedAroundId;
	/**
	 * Villages that may be attacked; one that borders several qualifying villages is added more
	 * than once, which contains() tolerates.
	 */
	List<Integer> attackVillages;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village);
		
		//  データベース準備
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		//  自分の名字の付近の村リスト
		aroundVillageList = myojiYayoiUserData.getAroundVillages();
		// A null or empty result means no rows are stored yet, so the map is seeded once; later
		// launches reuse the stored rows and their saved kinds.
		if (aroundVillageList == null || aroundVillageList.size() == 0) {
			List<Map> myojiList = myojiYayoiData.getMyojiForAroundVillage();
			
			// The loop index becomes the village_id, so the i-th surname returned names village i
			// and gets case i's corners and neighbours.
			for ( int i = 0; i < myojiList.size(); i++) {
				String myoji_kanji = myojiList.get(i).get("myoji_kanji").toString();
				int topLeftX = 0;
				int topLeftY = 0;
				int topRightX = 0;
				int topRightY = 0;
				int bottomLeftX = 0;
				int bottomLeftY = 0;
				int bottomRightX = 0;
				int bottomRightY = 0 ;
				String attackVillageId = "0";
				// Each case holds four corner points in the map's density-independent units plus a
				// neighbour list; village 0, for example, spans (30,70) to (130,65) and borders 1,
				// 4, 5 and 6.
				switch (i) {
				case 0:
					topLeftX = 30;
					topLeftY = 70;
					topRightX = 130;
					topRightY = 25;
					bottomLeftX = 64;
					bottomLeftY = 85;
					bottomRightX = 130;
					bottomRightY = 65;
					attackVillageId = "1,4,5,6";
					break;
				case 1:
					topLeftX = 140;
					topLeftY = 20;
					topRightX = 215;
					topRightY = 20;
					bottomLeftX = 135;
					bottomLeftY = 55;
					bottomRightX = 200;
					bottomRightY = 62;
					attackVillageId = "0,2,6";
					break;
				case 2:
					topLeftX = 215;
					topLeftY = 33;
					topRightX = 241;
					topRightY = 50;
					bottomLeftX = 205;
					bottomLeftY = 87;
					bottomRightX = 256;
					bottomRightY = 82;
					attackVillageId = "1,3,6,8,9";
					break;
				case 3:
					topLeftX = 243;
					topLeftY = 50;
					topRightX = 270;
					topRightY = 20;
					bottomLeftX = 263;
					bottomLeftY = 70;
					bottomRightX = 306;
					bottomRightY = 43;
					attackVillageId = "2";
					break;
				case 4:
					topLeftX = 25;
					topLeftY = 80;
					topRightX = 56;
					topRightY = 77;
					bottomLeftX = 22;
					bottomLeftY = 170;
					bottomRightX = 57;
					bottomRightY = 170;
					attackVillageId = "0,5,7,10";
					break;
				case 5:
					topLeftX = 66;
					topLeftY = 92;
					topRightX = 125;
					topRightY = 77;
					bottomLeftX = 69;
					bottomLeftY = 118;
					bottomRightX = 119;
					bottomRightY = 133;
					attackVillageId = "0,4,6,7";
					break;
				case 6:
					topLeftX = 136;
					topLeftY = 62;
					topRightX = 200;
					topRightY = 67;
					bottomLeftX = 131;
					bottomLeftY = 103;
					bottomRightX = 196;
					bottomRightY = 96;
					attackVillageId = "0,1,2,5,8";
					break;
				case 7:
					topLeftX = 70;
					topLeftY = 123;
					topRightX = 118;
					topRightY = 141;
					bottomLeftX = 66;
					bottomLeftY = 172;
					bottomRightX = 113;
					bottomRightY = 174;
					attackVillageId = "4,5,10,11";
					break;
				case 8:
					topLeftX = 174;
					topLeftY = 109;
					topRightX = 207;
					topRightY = 95;
					bottomLeftX = 189;
					bottomLeftY = 160;
					bottomRightX = 219;
					bottomRightY = 162;
					attackVillageId = "2,6,9,12,13";
					break;
				case 9:
					topLeftX = 213;
					topLeftY = 92;
					topRightX = 256;
					topRightY = 85;
					bottomLeftX = 220;
					bottomLeftY = 137;
					bottomRightX = 280;
					bottomRightY = 125;
					attackVillageId = "2,8,13";
					break;
				case 10:
					topLeftX = 30;
					topLeftY = 175;
					topRightX = 110;
					topRightY = 177;
					bottomLeftX = 29;
					bottomLeftY = 200;
					bottomRightX = 106;
					bottomRightY = 215;
					attackVillageId = "4,7,11,14,15";
					break;
				case 11:
					topLeftX = 117;
					topLeftY = 169;
					topRightX = 179;
					topRightY = 168;
					bottomLeftX = 111;
					bottomLeftY = 214;
					bottomRightX = 164;
					bottomRightY = 212;
					attackVillageId = "7,10,12,15,16";
					break;
				case 12:
					topLeftX = 185;
					topLeftY = 164;
					topRightX = 225;
					topRightY = 165;
					bottomLeftX = 171;
					bottomLeftY = 200;
					bottomRightX = 231;
					bottomRightY = 200;
					attackVillageId = "8,11,13,16,17,18";
					break;
				case 13:
					topLeftX = 232;
					topLeftY = 139;
					topRightX = 283;
					topRightY = 135;
					bottomLeftX = 230;
					bottomLeftY = 181;
					bottomRightX = 278;
					bottomRightY = 170;
					attackVillageId = "8,9,12,18";
					break;
				case 14:
					topLeftX = 23;
					topLeftY = 205;
					topRightX = 69;
					topRightY = 212;
					bottomLeftX = 23;
					bottomLeftY = 255;
					bottomRightX = 70;
					bottomRightY = 258;
					attackVillageId = "10,15,19";
					break;
				case 15:
					topLeftX = 81;
					topLeftY = 220;
					topRightX = 125;
					topRightY = 218;
					bottomLeftX = 80;
					bottomLeftY = 257;
					bottomRightX = 132;
					bottomRightY = 246;
					attackVillageId = "10,11,14,16,19,20";
					break;
				case 16:
					topLeftX = 130; 
					topLeftY = 220; 
					topRightX = 176; 
					topRightY = 212; 
					bottomLeftX = 139; 
					bottomLeftY = 256; 
					bottomRightX = 175; 
					bottomRightY = 240; 
					attackVillageId = "11,12,15,17,20,21";
					break;
				case 17:
					topLeftX = 183; 
					topLeftY = 205; 
					topRightX = 243; 
					topRightY = 202; 
					bottomLeftX = 179; 
					bottomLeftY = 243; 
					bottomRightX = 248; 
					bottomRightY = 233; 
					attackVillageId = "12,16,18,21,22";
					break;
				case 18:
					topLeftX = 244; 
					topLeftY = 184; 
					topRightX = 281; 
					topRightY = 173; 
					bottomLeftX = 252; 
					bottomLeftY = 234; 
					bottomRightX = 286; 
					bottomRightY = 230; 
					attackVillageId = "12,13,17,22";
					break;
				case 19:
					topLeftX = 28; 
					topLeftY = 259; 
					topRightX = 81; 
					topRightY = 266; 
					bottomLeftX = 32; 
					bottomLeftY = 297; 
					bottomRightX = 88; 
					bottomRightY = 303; 
					attackVillageId = "14,15,20";
					break;
				case 20:
					topLeftX = 90; 
					topLeftY = 257; 
					topRightX = 151; 
					topRightY = 264; 
					bottomLeftX = 93; 
					bottomLeftY = 295; 
					bottomRightX = 151; 
					bottomRightY = 296; 
					attackVillageId = "15,16,19,21";
					break;
				case 21:
					topLeftX = 154; 
					topLeftY = 258; 
					topRightX = 218; 
					topRightY = 258; 
					bottomLeftX = 154; 
					bottomLeftY = 294; 
					bottomRightX = 224; 
					bottomRightY = 303;
					attackVillageId = "16,17,20,22";
					break; 
				case 22:
					topLeftX = 225;
					topLeftY = 250;
					topRightX = 285;
					topRightY = 235;
					bottomLeftX = 228;
					bottomLeftY = 293;
					bottomRightX = 269;
					bottomRightY = 295;
					attackVillageId = "17,18,21";
					break; 
				// A surname past index 22 falls through with all corners 0 and neighbour list "0",
				// so a tap can never fall inside it.
				default:
					break;
				}
				// Every seeded village starts as kind "0", the only kind later accepted as an
				// attack target.
				Map villageMap = new HashMap();
				villageMap.put("village_id", i);
				villageMap.put("village_name", myoji_kanji);
				villageMap.put("village_kind", "0");
				villageMap.put("attack_village_id", attackVillageId);
				villageMap.put("top_left_x", topLeftX);
				villageMap.put("top_left_y", topLeftY);
				villageMap.put("top_right_x", topRightX);
				villageMap.put("top_right_y", topRightY);
				villageMap.put("bottom_left_x", bottomLeftX);
				villageMap.put("bottom_left_y", bottomLeftY);
				villageMap.put("bottom_right_x", bottomRightX);
				villageMap.put("bottom_right_y", bottomRightY)	;
				myojiYayoiUserData.insertAroundVillage(villageMap);
			}
			// (int)(Math.random()*23) yields an index from 0 to 22, one of the seeded village ids.
			myojiYayoiUserData.updateAroundVillageOwn(settings.getString("myoji", ""), (int)(Math.random()*23));
			// Reloaded so the list reflects the stored rows rather than the maps built above.
			aroundVillageList = myojiYayoiUserData.getAroundVillages();
		}
		// Count from the user database shown in the title after the surname and the "村 制圧数" label.
		int villageCount = myojiYayoiUserData.getUnderControllAroundVillage();
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		titleTextView.setText(settings.getString("myoji", "") + "村 制圧数" + villageCount);
		
		//  村マップ
		aroundVillageView = new AroundVillageView(this);
		LinearLayout linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		// The map artwork is the layout background; the view added next draws village overlays
		// above it.
		linearLayout.setBackgroundResource(R.drawable.around_map);
		linearLayout.addView(aroundVillageView);
		
		//  攻撃・進行可能な名字リスト
		attackVillages = new ArrayList<Integer>();
		// Each village row is checked two ways: its kind in the cached list ("1") and its kind in
		// a fresh database row ("9").
		for ( int i = 0; i < aroundVillageList.size(); i++) {
			Map map = aroundVillageList.get(i);
			Map villageMap = myojiYayoiUserData.getAroundVillage(Integer.parseInt(map.get("village_id").toString()));
			if (map.get("village_kind").toString().equals("1")
					|| (villageMap.size() != 0 && villageMap.get("village_kind").toString().equals("9"))) {
				// Neighbour ids are parsed from the comma list; a non-numeric entry would throw
				// NumberFormatException here.
				String[] ids = map.get("attack_village_id").toString().split(",");
				for ( int j = 0; j < ids.length; j++) {
					int attackVillageId = Integer.parseInt(ids[j]);
					villageMap = myojiYayoiUserData.getAroundVillage(attackVillageId);
					// Only neighbours whose cached kind is "0" become targets, so villages already
					// of kind "1" or "9" are skipped.
					if (aroundVillageList.get(attackVillageId).get("village_kind").toString().equals("0")) {
						attackVillages.add(attackVillageId);
					}
				}
			}
		}
		
		//  制圧ボタン
		Button areaButton = (Button)findViewById(R.id.areaButton);
		areaButton.setOnClickListener(areaListener);

		//  攻撃ボタン
		Button attackButton = (Button)findViewById(R.id.attackButton);
		attackButton.setOnClickListener(attackListener);
		
		// メニューボタン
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
	}
	
	//  制圧ボタンのOnClickListener
	View.OnClickListener areaListener = new View.OnClickListener() { 
		public void onClick(View v) {
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			int officeRank = settings.getInt("officeRank", 0);
			int underControllCount = officeRank != 0 ? officeRank : 0;
			// Moves on to the second map only when the database reports exactly 22 villages; any
			// other count shows the "need a ship" dialog.
			if (myojiYayoiUserData.getUnderControllAroundVillage() == 22) {
				Intent i = new Intent(AroundVillageActivity.this, AroundVillage2Activity.class);
				startActivity(i);
				AroundVillageActivity.this.finish();
			} else {
				// The themed wrapper applies MyDialogTheme to the dialog without changing the
				// activity's own theme.
				ContextThemeWrapper context = new ContextThemeWrapper(AroundVillageActivity.this, R.style.MyDialogTheme);
				AlertDialog dialog2 = new AlertDialog.Builder(context)
				.setTitle("次のステージ")
				.setMessage("次へ進むには船が必要です")
				.setNegativeButton("OK", null)
				.show();
				// Dialogs here ignore outside touches so they close only through their buttons.
				dialog2.setCanceledOnTouchOutside(false);
			}
		}
	};
	
	//  攻撃ボタンのOnClickListener
	View.OnClickListener attackListener = new View.OnClickListener() { 
		public void onClick(View v) {
				// Copied into a HashMap because the Intent extra needs a Serializable value, and
				// the copy carries the row to the battle screen.
				HashMap attackVillage = new HashMap(myojiYayoiUserData.getAroundVillage(selectedAroundId));
				ContextThemeWrapper context = new ContextThemeWrapper(AroundVillageActivity.this, R.style.MyDialogTheme);
				AlertDialog dialog2 = new AlertDialog.Builder(context)
				.setTitle(attackVillage.get("village_name").toString() + "村を攻める")
				.setMessage("攻撃するには8,000稲必要です。よろしいですか？")
				.setNegativeButton("取りやめる", null)
				.setPositiveButton("攻める", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						// The balance is read only when the player confirms, so the 8,000 cost is
						// checked against the current value.
						long currentInePoints = IneCrypt.getInePoints(AroundVillageActivity.this);
						// With too few points, the player is offered the charge screen and the
						// attack does not start; the return skips the battle launch below.
						if (currentInePoints < 8000) {
							ContextThemeWrapper context = new ContextThemeWrapper(AroundVillageActivity.this, R.style.MyDialogTheme);
							AlertDialog dialog2 = new AlertDialog.Builder(context)
							.setTitle("お知らせ")
							.setMessage("稲が足りません。次回のために稲チャージしますか？")
							.setNegativeButton("キャンセル", null)
							.setPositiveButton("稲チャージする", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(AroundVillageActivity.this, ChargeActivity.class);
									startActivity(intent);
									AroundVillageActivity.this.finish();
								}
							})
							.show();
							dialog2.setCanceledOnTouchOutside(false);
							return;
						} else {
							// Example: a balance of 12,000 becomes 4,000, which is stored and then
							// recorded as a -8,000 change in both the point records and the use
							// history.
							long nowInePoints = currentInePoints - 8000;
							IneCrypt.setInePoints(AroundVillageActivity.this, nowInePoints);
							editor.commit();
							pointRecordsInsert(nowInePoints, -8000L, "20");
							myojiYayoiUserData.insertIneUseHistory("9", "制圧", "", 
									"ine0.png", -8000L, nowInePoints);
						}
						// The battle starts only after payment; this activity finishes, so
						// returning does not come back to this map.
						Intent intent = new Intent(AroundVillageActivity.this, AroundVillageBattleActivity.class);
						intent.putExtra("aroundVillageMap", attackVillage);
						startActivity(intent);
						AroundVillageActivity.this.finish();
					}
				})
				.show();
				dialog2.setCanceledOnTouchOutside(false);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	
	//
	//  村を描画するView
	//  
	public class AroundVillageView extends View {
		/**
		 * Kept from the constructor argument, the activity itself.
		 */
		private Context context;				// コンテキスト
	    private SurfaceHolder holder = null;
	    private float pointx;
	    private float pointy;
	    private int height;
	    private int width;
	    private int adHeight;
		Paint paint;
	    private float scaledDensity;	// 端末ごとのスケール
	    
		public AroundVillageView(Context context) {
			super(context);
			this.context = context;
			
			setFocusable(true); // これによってキーイベントを扱うようになる
			requestFocus();
			
			setDrawingCacheEnabled(true);
			paint = new Paint();
			paint.setAntiAlias(true);
			
			//  画面のスケールを取得
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			scaledDensity = metrics.density;	// デンシティー(スケール)を取得
		}	
		
		@Override
		protected void onDraw(Canvas canvas) {
			// The try wraps the whole loop, so one missing asset or bad row stops drawing every
			// village after it for that frame.
			try {
				Bitmap bitmap;
				InputStream in;
				Rect fromRect;
				Rect toRect;
				// Each village's kind is read from two places: the cached list for "9" and a fresh
				// database row for "1".
				for ( Map list: aroundVillageList) {
					int villageId = Integer.parseInt(list.get("village_id").toString());
					Map villageMap = myojiYayoiUserData.getAroundVillage(villageId);
					// Selection wins over ownership, so a selected village shows its "_select"
					// image instead of "_own" or "_under".
					if (selectedAroundId == villageId) {
						in =getResources().getAssets().open("aroundVillage/" + villageMap.get("village_id").toString() + "_select.png");
						bitmap = BitmapFactory.decodeStream(in);
						fromRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						// Each overlay is anchored at the view's origin, so the village's position
						// comes from the image content; sizes scale by half the density, e.g. 600
						// px at density 2.0 draws 600 px wide.
						toRect = new Rect(
								0, 
								0, 
								(int)(bitmap.getWidth() * scaledDensity / 2), 
								(int)(bitmap.getHeight() * scaledDensity / 2));
						canvas.drawBitmap(bitmap, fromRect, toRect, paint);
						// The stream is closed and the bitmap recycled per village, so only one
						// decoded overlay is held at a time.
						in.close();
						bitmap.recycle();
					} else if (list.get("village_kind").toString().equals("9")) {
						in =getResources().getAssets().open("aroundVillage/" + villageMap.get("village_id").toString() + "_own.png");
						bitmap = BitmapFactory.decodeStream(in);
						fromRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						toRect = new Rect(
								0, 
								0, 
								(int)(bitmap.getWidth() * scaledDensity / 2), 
								(int)(bitmap.getHeight() * scaledDensity / 2));
						canvas.drawBitmap(bitmap, fromRect, toRect, paint);
						in.close();
						bitmap.recycle();
					} else if (villageMap != null && villageMap.size() != 0
							&& villageMap.get("village_kind").toString().equals("1")) {
						in =getResources().getAssets().open("aroundVillage/" + villageMap.get("village_id").toString() + "_under.png");
						bitmap = BitmapFactory.decodeStream(in);
						fromRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						toRect = new Rect(
								0, 
								0, 
								(int)(bitmap.getWidth() * scaledDensity / 2), 
								(int)(bitmap.getHeight() * scaledDensity / 2));
						canvas.drawBitmap(bitmap, fromRect, toRect, paint);
						in.close();
						bitmap.recycle();
					}
				}
			} catch (Exception e) {
				// Errors are only logged, leaving a partly drawn map rather than crashing.
				e.printStackTrace();
			}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Selection happens on finger lift only; down and move events are consumed without
			// effect.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Dividing by density converts pixels to the same units as the stored corners; at
				// density 2.0 a tap at x=200 px tests x=100.
				pointx = event.getX() / scaledDensity;
				pointy = event.getY() / scaledDensity;
				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				for ( int i = 0; i < aroundVillageList.size(); i++) {
					Map villageMap = aroundVillageList.get(i);
					// Corners are added in ring order, top-left, top-right, bottom-right,
					// bottom-left, so consecutive points form the quadrilateral's edges.
					List<List<Integer>> polygon = new ArrayList<List<Integer>>();
					List<Integer> listx;
					listx = new ArrayList<Integer>();
					listx.add(Integer.parseInt(villageMap.get("top_left_x").toString()));
					listx.add(Integer.parseInt(villageMap.get("top_left_y").toString()));
					polygon.add(listx);
					listx = new ArrayList<Integer>();
					listx.add(Integer.parseInt(villageMap.get("top_right_x").toString()));
					listx.add(Integer.parseInt(villageMap.get("top_right_y").toString()));
					polygon.add(listx);
					listx = new ArrayList<Integer>();
					listx.add(Integer.parseInt(villageMap.get("bottom_right_x").toString()));
					listx.add(Integer.parseInt(villageMap.get("bottom_right_y").toString()));
					polygon.add(listx);	
					listx = new ArrayList<Integer>();
					listx.add(Integer.parseInt(villageMap.get("bottom_left_x").toString()));
					listx.add(Integer.parseInt(villageMap.get("bottom_left_y").toString()));
					polygon.add(listx);
					// Coordinates are truncated to int before the test, dropping fractions of a
					// unit.
					boolean tapped = isTapped(polygon, (int)pointx, (int)pointy);
					if (tapped) {
						//  メッセージを更新
						selectedAroundId = Integer.parseInt(villageMap.get("village_id").toString());
						TextView selectedVillageTextView = (TextView)AroundVillageActivity.this.findViewById(R.id.selectedVillageTextView);
						// A village of kind "9" is labelled with the player's saved surname
						// instead of its stored name.
						if (villageMap.get("village_kind").toString().equals("9")){
							selectedVillageTextView.setText(settings.getString("myoji", "") + "村");
						} else {
							selectedVillageTextView.setText(villageMap.get("village_name") + "村");
						}
						Button attackButton = (Button)AroundVillageActivity.this.findViewById(R.id.attackButton);						
						Button allianceButton = (Button)AroundVillageActivity.this.findViewById(R.id.allianceButton);						
						// Attack and alliance buttons are enabled together only for villages in
						// attackVillages.
						if (attackVillages.contains(selectedAroundId)) {
							attackButton.setEnabled(true);
							allianceButton.setEnabled(true);
						} else {
							attackButton.setEnabled(false);
							allianceButton.setEnabled(false);
						}
						
						//  画面を更新
						refreshDrawableState();
						// invalidate() schedules onDraw so the new selection overlay appears.
						invalidate();
						// The first village whose shape contains the tap wins; overlapping shapes
						// later in the list are not checked.
						break;
					}
				}
			}
			// Returning true on every event keeps the gesture stream coming; without it the view
			// would not receive the ACTION_UP after its ACTION_DOWN.
			return true;
		}
		
		//　　Perform a Point in Polygon Test
		//  タップ位置から右へ伸ばした水平線と各辺の交差数を数え、奇数なら内側と判定する
        boolean isTapped(List<List<Integer>> listPoint, int tapx, int tapy) {
            // Example with corners (0,0),(10,0),(10,10),(0,10) and a tap at (5,5): the right edge
            // crosses at x=10, which is at or right of 5 and spans y=5, so it counts; the left
            // edge crosses at x=0, left of the tap; the two horizontal edges are skipped. One
            // crossing is odd, so the tap is inside.
            int i = 0;
            int crossCount = 0;
            while (i < listPoint.size()) {
                List<Integer> start = listPoint.get(i);
                i++;
                // The edge from the last vertex wraps to the first, so the four corners form a
                // closed ring in list order: top-left, top-right, bottom-right, bottom-left, the
                // quadrilateral the corner names describe.
                List<Integer> end = listPoint.get(i % listPoint.size());
                // Horizontal edges are skipped; they never cross the tap's horizontal line, and
                // skipping them also avoids dividing by zero.
                if (end.get(1).intValue() != start.get(1).intValue()) {
                    //  水平線 y = tapy と辺との交点のx座標
                    int crossX = ((end.get(0).intValue() - start.get(0).intValue()) * tapy
                            - (start.get(1).intValue() * end.get(0).intValue() - start.get(0).intValue() * end.get(1).intValue()))
                            / (end.get(1).intValue() - start.get(1).intValue());
                    // A crossing counts only when it lies to the right of the tap and the edge
                    // spans the tap's height, its lower end excluded, so a corner on that height
                    // is counted once.
                    if (crossX < tapx || (start.get(1).intValue() > tapy) == (end.get(1).intValue() > tapy)) {
                        continue;
                    }
                    crossCount++;
                }
            }
            // An odd count means the tap is inside; taps outside the polygon meet an even number
            // of edges, often zero.
            return crossCount % 2 == 1;
        }
		
		
	}	// View


	
}
