/*
 * Shows a map of villages, lets the player tap one, and starts a paid attack on a village that
 * borders land the player already holds. On creation the activity loads the village records from
 * the user database. The first time, it seeds them from the master surname list with hard-coded
 * corner points and neighbour lists, then works out which village ids can be attacked. The nested
 * view draws overlay images and maps each tap to a village by testing the tap against that
 * village's four-corner outline. The tap sets the shared selectedAroundId field, and the attack
 * listener later reads it to charge 8,000 points and pass the village record to the battle screen.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.IneCrypt;

public class AroundVillage2Activity extends TemplateGameMainActivity {
	/**
	 * Master data and user data helpers, with the readable database handles opened from them in
	 * onCreate.
	 */
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;

	// 地図上の村リスト
	List<Map> aroundVillageList;
	// 選択中の村ID
	int selectedAroundId;
	// アタック可能な村ID
	List<Integer> attackVillages;
	// 地図の描画
	AroundVillageView aroundVillageView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village2);

		//DB読み書き準備
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		//プリファレンス取得
		SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		//地図段階の村作成
		aroundVillageList = myojiYayoiUserData.getAroundVillages2();
		//用意出来ていなかったら新しく作成する
		if (aroundVillageList == null || aroundVillageList.size() == 0) {
			//マスタ取得
			List<Map> myojiList = myojiYayoiData.getMyojiForAroundVillage2();

			// Seeding runs only when the user table has no village rows. Each master row becomes
			// village i, so the master list order decides which surname sits in which map slot.
			for (int i = 0; i < myojiList.size(); i++) {
				// 攻撃可能な隣接村ID（カンマ区切り）
				String attack_village_id;
				String villageName = myojiList.get(i).get("myoji_kanji").toString();
				int tx1 = 0;
				int ty1 = 0;
				int tx2 = 0;
				int ty2 = 0;
				int bx1 = 0;
				int by1 = 0;
				int bx2 = 0;
				int by2 = 0;
				// Each case fixes one map slot's clickable outline as four corners, in the same
				// space as touch points divided by density (x runs 0 to 320), plus comma-separated
				// neighbour ids. For example, slot 0 has corners (235,35), (290,0), (320,100),
				// (247,85) and neighbours 3, 8 and 9.
				switch (i) {
					case 0:
						tx1 = 235;
						ty1 = 35;
						tx2 = 290;
						ty2 = 0;
						bx1 = 247;
						by1 = 85;
						bx2 = 320;
						by2 = 100;
						attack_village_id = "3,8,9";
						break;
					case 1:
						tx1 = 58;
						ty1 = 42;
						tx2 = 95;
						ty2 = 40;
						bx1 = 37;
						by1 = 102;
						bx2 = 83;
						by2 = 75;
						attack_village_id = "2,4";
						break;
					case 2:
						tx1 = 98;
						ty1 = 42;
						tx2 = 186;
						ty2 = 42;
						bx1 = 66;
						by1 = 98;
						bx2 = 186;
						by2 = 102;
						attack_village_id = "1,3,4,5,6,7";
						break;
					case 3:
						tx1 = 188;
						ty1 = 44;
						tx2 = 234;
						ty2 = 36;
						bx1 = 188;
						by1 = 104;
						bx2 = 248;
						by2 = 80;
						attack_village_id = "0,2,6,7,8";
						break;
					case 4:
						tx1 = 38;
						ty1 = 104;
						tx2 = 84;
						ty2 = 100;
						bx1 = 42;
						by1 = 164;
						bx2 = 80;
						by2 = 142;
						attack_village_id = "1,2,5,10";
						break;
					case 5:
						tx1 = 88;
						ty1 = 100;
						tx2 = 134;
						ty2 = 102;
						bx1 = 64;
						by1 = 162;
						bx2 = 138;
						by2 = 160;
						attack_village_id = "0,4,6,7,10";
						break;
					case 6:
						tx1 = 138;
						ty1 = 102;
						tx2 = 184;
						ty2 = 104;
						bx1 = 144;
						by1 = 160;
						bx2 = 190;
						by2 = 160;
						attack_village_id = "2,3,5,7,11,12";
						break;
					case 7:
						tx1 = 190;
						ty1 = 106;
						tx2 = 222;
						ty2 = 100;
						bx1 = 192;
						by1 = 158;
						bx2 = 236;
						by2 = 160;
						attack_village_id = "2,3,6,8,12";
						break;
					case 8:
						tx1 = 226;
						ty1 = 98;
						tx2 = 274;
						ty2 = 90;
						bx1 = 240;
						by1 = 162;
						bx2 = 274;
						by2 = 150;
						attack_village_id = "0,3,7,9,12,13";
						break;
					case 9:
						tx1 = 280;
						ty1 = 90;
						tx2 = 320;
						ty2 = 104;
						bx1 = 280;
						by1 = 142;
						bx2 = 320;
						by2 = 142;
						attack_village_id = "0,8,13,14";
						break;
					case 10:
						tx1 = 46;
						ty1 = 166;
						tx2 = 116;
						ty2 = 164;
						bx1 = 58;
						by1 = 218;
						bx2 = 92;
						by2 = 174;
						attack_village_id = "4,5,11";
						break;
					case 11:
						tx1 = 92;
						ty1 = 176;
						tx2 = 172;
						ty2 = 162;
						bx1 = 80;
						by1 = 194;
						bx2 = 176;
						by2 = 196;
						attack_village_id = "5,6,10,12,15,16";
						break;
					case 12:
						tx1 = 176;
						ty1 = 162;
						tx2 = 254;
						ty2 = 164;
						bx1 = 176;
						by1 = 208;
						bx2 = 248;
						by2 = 214;
						attack_village_id = "6,7,8,11,13,17,18";
						break;
					case 13:
						tx1 = 258;
						ty1 = 164;
						tx2 = 302;
						ty2 = 144;
						bx1 = 254;
						by1 = 216;
						bx2 = 290;
						by2 = 204;
						attack_village_id = "8,9,12,14,18,19";
						break;
					case 14:
						tx1 = 304;
						ty1 = 192;
						tx2 = 320;
						ty2 = 156;
						bx1 = 294;
						by1 = 216;
						bx2 = 320;
						by2 = 220;
						attack_village_id = "9,13,19";
						break;
					case 15:
						tx1 = 60;
						ty1 = 220;
						tx2 = 90;
						ty2 = 200;
						bx1 = 68;
						by1 = 242;
						bx2 = 112;
						by2 = 242;
						attack_village_id = "11,16,20";
						break;
					case 16:
						tx1 = 92;
						ty1 = 196;
						tx2 = 134;
						ty2 = 192;
						bx1 = 116;
						by1 = 242;
						bx2 = 158;
						by2 = 216;
						attack_village_id = "11,15,17,20,21";
						break;
					case 17:
						tx1 = 160;
						ty1 = 216;
						tx2 = 202;
						ty2 = 210;
						bx1 = 144;
						by1 = 236;
						bx2 = 198;
						by2 = 242;
						attack_village_id = "11,12,16,18,21";
						break;
					case 18:
						tx1 = 206;
						ty1 = 210;
						tx2 = 276;
						ty2 = 220;
						bx1 = 204;
						by1 = 244;
						bx2 = 256;
						by2 = 276;
						attack_village_id = "12,13,17,19,21,22";
						break;
					case 19:
						tx1 = 280;
						ty1 = 218;
						tx2 = 320;
						ty2 = 224;
						bx1 = 264;
						by1 = 278;
						bx2 = 320;
						by2 = 286;
						attack_village_id = "13,14,18,22";
						break;
					case 20:
						tx1 = 70;
						ty1 = 246;
						tx2 = 136;
						ty2 = 240;
						bx1 = 100;
						by1 = 302;
						bx2 = 136;
						by2 = 276;
						attack_village_id = "15,16,21,23";
						break;
					case 21:
						tx1 = 140;
						ty1 = 238;
						tx2 = 202;
						ty2 = 248;
						bx1 = 141;
						by1 = 266;
						bx2 = 226;
						by2 = 290;
						attack_village_id = "15,16,20,22";
						break;
					case 22:
						tx1 = 236;
						ty1 = 272;
						tx2 = 320;
						ty2 = 238;
						bx1 = 228;
						by1 = 296;
						bx2 = 320;
						by2 = 308;
						attack_village_id = "17,18,21";
						break;
					case 23:
						tx1 = 142;
						ty1 = 268;
						tx2 = 196;
						ty2 = 294;
						bx1 = 116;
						by1 = 308;
						bx2 = 164;
						by2 = 316;
						attack_village_id = "20,21,24";
						break;
					case 24:
						tx1 = 198;
						ty1 = 296;
						tx2 = 320;
						ty2 = 310;
						bx1 = 168;
						by1 = 320;
						bx2 = 320;
						by2 = 320;
						attack_village_id = "21,22,23";
						break;
					default:
						// Slots past 24 keep all corners at 0, so their outline is a single point
						// that no tap can hit, and their neighbour list is just id 0.
						attack_village_id = "0";
				}

				//全ての村のレコードを作成する
				Map villageMap = new HashMap();
				// Every new village starts with kind "0", which the attack calculation reads as
				// not yet taken. village_id is the loop index, and later code relies on that when
				// it indexes aroundVillageList by id.
				villageMap.put("village_id", i);
				villageMap.put("village_name", villageName);
				villageMap.put("village_kind", "0");
				villageMap.put("attack_village_id", attack_village_id);
				villageMap.put("top_left_x", tx1);
				villageMap.put("top_left_y", ty1);
				villageMap.put("top_right_x", tx2);
				villageMap.put("top_right_y", ty2);
				villageMap.put("bottom_left_x", bx1);
				villageMap.put("bottom_left_y", by1);
				villageMap.put("bottom_right_x", bx2);
				villageMap.put("bottom_right_y", by2);

				// One insert per master row. The list is then read back from the database, so
				// later code works on stored records rather than these maps.
				myojiYayoiUserData.insertAroundVillage2(villageMap);
			}
			
			//再取得
			aroundVillageList = myojiYayoiUserData.getAroundVillages2();
		}
		
		//支配している村数を取得
		int bridgeCount = myojiYayoiUserData.getUnderControllAroundVillage2();

		// タイトルの設定
		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
		// Stored surname plus the controlled-village count from the user database. The surname is
		// empty if the preference was never set.
		titleTextView.setText(sp.getString("myoji", "") + "村 制圧数" + bridgeCount);

		aroundVillageView = new AroundVillageView(this);

		LinearLayout ll = (LinearLayout)findViewById(R.id.linearLayout);
		// The map image is the layout's background, and the view added next only draws overlays on
		// top of it.
		ll.setBackgroundResource(R.drawable.around_map2);
		ll.addView(aroundVillageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		// 中心（持ち村）からタップ出来るようにする所を計算する
		attackVillages = new ArrayList<Integer>();
		// A village is a launch point when its listed kind is "1" or its freshly read record has
		// kind "9". Each of its neighbours whose listed kind is still "0" goes into
		// attackVillages. A neighbour shared by two launch points is added twice, but later code
		// only uses contains and the empty check.
		for (int i = 0; i < aroundVillageList.size(); i++) {
			Map aroundVillageMap = aroundVillageList.get(i);
			int aroundVillageId = Integer.parseInt(aroundVillageMap.get("village_id").toString());
			Map villageMap = myojiYayoiUserData.getAroundVillage2(aroundVillageId);

			//持ち村か制圧所は攻撃リストにセットする
			if (aroundVillageMap.get("village_kind").toString().equals("1") || (villageMap.size() != 0 && villageMap.get("village_kind").toString().equals("9"))) {
				String[] attackVillageIds = aroundVillageMap.get("attack_village_id").toString().split(",");
				for (int j = 0; j < attackVillageIds.length; j++) {
					// Neighbour ids index aroundVillageList by position, so the list must be
					// ordered by village_id from 0 and be longer than the largest neighbour id.
					int attackVillageId = Integer.parseInt(attackVillageIds[j]);
					myojiYayoiUserData.getAroundVillage2(attackVillageId);
					//既に村に入っていたら無理
					if (aroundVillageList.get(attackVillageId).get("village_kind").toString().equals("0")) {
						attackVillages.add(attackVillageId);
					}
				}
			}
		}
		//攻撃可能村がなく未制圧の場合は初期の攻撃先を仕込む
		if (attackVillages.size() == 0) {
			// With no launch points and nothing controlled, village 3 becomes the only target, so
			// a fresh game still has one attackable village.
			if (bridgeCount == 0) {
				attackVillages.add(3);
			}
		}
		
		// ボタン
		Button areaButton = (Button)findViewById(R.id.areaButton);
		areaButton.setOnClickListener(areaListener);
		Button attackButton = (Button)findViewById(R.id.attackButton);
		attackButton.setOnClickListener(attackListener);

		//フッタ用のボタン
		ImageButton commandImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		commandImageButton.setOnClickListener(menuMainListener);
		ImageButton villageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		villageImageButton.setOnClickListener(menuVillageListener);
		ImageButton rankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		rankingImageButton.setOnClickListener(menuRankingListener);
		ImageButton chargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		chargeImageButton.setOnClickListener(menuChargeListener);
		ImageButton howToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		howToUseImageButton.setOnClickListener(menuHowToUseListener);
		ImageButton bbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
		bbsImageButton.setOnClickListener(menuBbsListener);
		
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
	 * Full-screen view that draws village overlays and turns taps into a selection; it reads and
	 * writes the activity's fields directly.
	 */
	public class AroundVillageView extends View {
		private int width;
		private int height;
		private int adHeight; // 領域定義用
		private float pointx; // タッチ位置
		private float pointy; // タッチ位置

		Paint paint;
		private SurfaceHolder holder = null;
		private float scaledDensity;
		private Context context;

		public AroundVillageView(Context context) {
			super(context);
			this.context = context;
			setFocusable(true);
			requestFocus();
			setDrawingCacheEnabled(true);

			this.paint = new Paint();
			this.paint.setAntiAlias(true);

			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			// Display density, for example 2.0 on a 320 dpi screen. Touch points are divided by it
			// and overlay bitmaps are scaled by half of it.
			scaledDensity = metrics.density;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			//村の画像を描画
			try {
				// Each draw reads every village record from the database again, so overlays follow
				// stored changes without reloading aroundVillageList.
				for (int i = 0; i < aroundVillageList.size(); i++) {
					Map aroundVillageMap = aroundVillageList.get(i);
					Map villageMap = myojiYayoiUserData.getAroundVillage2(Integer.parseInt(aroundVillageMap.get("village_id").toString()));

					//選択中の画像を取得
					if (selectedAroundId == Integer.parseInt(aroundVillageMap.get("village_id").toString())) {
						// The selected village gets its select image whether or not it is held,
						// and the continue skips its held image. For village 5 the asset is
						// "aroundVillage2/5_2_select.png".
						InputStream is = getResources().getAssets().open("aroundVillage2/" + villageMap.get("village_id").toString() + "_2_select.png");
						Bitmap barmap = BitmapFactory.decodeStream(is);
						// Drawn at the canvas origin with both sides scaled by density / 2. At
						// density 2 the image keeps its pixel size; at density 3 it grows 1.5
						// times.
						canvas.drawBitmap(barmap, new Rect(0, 0, barmap.getWidth(), barmap.getHeight()), new Rect(0, 0, (int) (barmap.getWidth() * scaledDensity / 2f), (int) (barmap.getHeight() * scaledDensity / 2f)), paint);
						is.close();
						// Each draw decodes the asset again and frees the bitmap straight after
						// use, so no bitmap outlives one frame.
						barmap.recycle();
						continue;
					}

					// 支配下の村でなければ表示しない
					if (villageMap == null || villageMap.size() == 0 || !villageMap.get("village_kind").toString().equals("1")) {
						// Only kind "1" records get the held image. Missing records and other
						// kinds draw nothing for this village.
						continue;
					}

					InputStream is = getResources().getAssets().open("aroundVillage2/" + villageMap.get("village_id").toString() + "_2_under.png");
					Bitmap barmap = BitmapFactory.decodeStream(is);
					canvas.drawBitmap(barmap, new Rect(0, 0, barmap.getWidth(), barmap.getHeight()), new Rect(0, 0, (int) (barmap.getWidth() * scaledDensity / 2f), (int) (barmap.getHeight() * scaledDensity / 2f)), paint);
					is.close();
					barmap.recycle();
				}

			} catch (Exception e) {
				// An exception, such as a missing asset, stops drawing the remaining villages for
				// this frame, but the view keeps running.
				e.printStackTrace();
			}
		}

		// 矩形内かの判定
		boolean isTapped(List<List<Integer>> block, int x, int y) {
			// Even-odd ray test. It counts outline edges crossed by a ray going from (x, y) toward
			// larger x, and an odd count means the point is inside. It works for any closed list
			// of [x, y] points, not only rectangles.
			int count = 0;
			for (int i = 0; i < block.size(); i++) {
				List<Integer> point1 = block.get(i);
				// The modulo wraps the last corner back to the first, closing the outline.
				List<Integer> point2 = block.get((i + 1) % block.size());
				// Horizontal edges are skipped. A horizontal ray cannot cross them at a single
				// point, and they would make the divisor below zero.
				if (point2.get(1).intValue() == point1.get(1).intValue())
					continue;

				// Numerator of the x where the edge's line meets height y: x1 + (y - y1)(x2 -
				// x1)/(y2 - y1) put over one divisor. The integer division below truncates toward
				// zero.
				int crossX = (point2.get(0) - point1.get(0)) * y - (point1.get(1) * point2.get(0) - point1.get(0) * point2.get(1));
				crossX /= point2.get(1) - point1.get(1);
				// Crossings left of the tap lie behind the ray. A crossing exactly at x still
				// counts.
				if (crossX < x)
					continue;

				// The edge counts when it spans the height y, its lower end excluded, so a vertex
				// at that height is counted once.
				if ((point1.get(1) > y) != (point2.get(1) > y))
					count++;
			}
			// For slot 0 tapped at (280,50), the edges give crossX 211, 305, 76 and 238. Only 305
			// is at or right of 280, and its edge spans y = 50, so the count is 1 and the tap is
			// inside.
			return count % 2 == 1;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// タップした村を選択する
			if (event.getAction() == MotionEvent.ACTION_UP) {
				// Pixel touch points are divided by density into the corner coordinate space, then
				// truncated to int for the test.
				pointx = event.getX() / scaledDensity;
				pointy = event.getY() / scaledDensity;

				getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				for (int i = 0; i < aroundVillageList.size(); i++) {
					Map aroundVillageMap = aroundVillageList.get(i);

					// 該当のセルをタップしていて地図上で見つかったらその場で処理する
					List<List<Integer>> touchableField = Arrays.asList(
							Arrays.asList(Integer.parseInt(aroundVillageMap.get("top_left_x").toString()), Integer.parseInt(aroundVillageMap.get("top_left_y").toString())),
							Arrays.asList(Integer.parseInt(aroundVillageMap.get("top_right_x").toString()), Integer.parseInt(aroundVillageMap.get("top_right_y").toString())),
							Arrays.asList(Integer.parseInt(aroundVillageMap.get("bottom_right_x").toString()), Integer.parseInt(aroundVillageMap.get("bottom_right_y").toString())),
							Arrays.asList(Integer.parseInt(aroundVillageMap.get("bottom_left_x").toString()), Integer.parseInt(aroundVillageMap.get("bottom_left_y").toString()))
							);
					// The corners are passed in the order top-left, top-right, bottom-right,
					// bottom-left, so the outline runs across the top, down the right side, back
					// across the bottom and up the left side. The first village whose outline contains the
					// tap wins, and the loop stops there.
					if (isTapped(touchableField, (int) pointx, (int) pointy)) {
						// The selection is kept in the activity field that onDraw and the attack
						// listener both read.
						selectedAroundId = Integer.parseInt(aroundVillageMap.get("village_id").toString());

						// 情報の表示
						TextView selectedVillageTextView = (TextView)AroundVillage2Activity.this.findViewById(R.id.selectedVillageTextView);
						selectedVillageTextView.setText(aroundVillageMap.get("village_name") + "村");

						//攻撃できないものは無効にする
						Button attackButton = (Button)AroundVillage2Activity.this.findViewById(R.id.attackButton);
						Button allianceButton = (Button)AroundVillage2Activity.this.findViewById(R.id.allianceButton);
						// Attack and alliance share one rule: both are enabled only for ids found
						// in attackVillages.
						if (attackVillages.contains(selectedAroundId)) {
							attackButton.setEnabled(true);
							allianceButton.setEnabled(true);
						} else {
							attackButton.setEnabled(false);
							allianceButton.setEnabled(false);
						}

						// invalidate schedules onDraw, which then draws the select image for the
						// new id.
						refreshDrawableState();
						invalidate();
						return true;
					}
				}
			}
			// Returning true for every event, including ACTION_DOWN, keeps the rest of the gesture
			// coming to this view up to ACTION_UP. A tap outside every outline leaves the
			// selection unchanged.
			return true;
		}

	}

	// 攻撃ボタン
	View.OnClickListener attackListener = new View.OnClickListener() {
		public void onClick(View view) {

			// The record is copied into a HashMap so it can travel as a Serializable extra.
			// selectedAroundId is 0 until a tap sets it.
			HashMap selectedAroundVillage = new HashMap(myojiYayoiUserData.getAroundVillage2(selectedAroundId));

			//攻撃開始
			new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2Activity.this, R.style.MyDialogTheme))
					.setTitle(selectedAroundVillage.get("village_name").toString() + "村を攻める")
					.setMessage("攻撃するには8,000稲必要です。よろしいですか？")
					.setNegativeButton("取りやめる", null)
					.setPositiveButton("攻める", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
							SharedPreferences.Editor spe = sp.edit();

							// The balance comes from the IneCrypt helper. Below 8,000 nothing is
							// deducted, and the player is only offered the charge screen.
							long ine_points = IneCrypt.getInePoints(AroundVillage2Activity.this);
							if (ine_points < 8000) {
								//所持ポイント不足
								AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2Activity.this, R.style.MyDialogTheme))
										.setTitle("お知らせ")
										.setMessage("稲が足りません。次回のために稲チャージしますか？")
										.setNegativeButton("キャンセル", null)
										.setPositiveButton("稲チャージする", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// チャージ画面に遷移
												Intent chargeIntent = new Intent(AroundVillage2Activity.this, ChargeActivity.class);
												startActivity(chargeIntent);
												// Closes the map, so going back from the charge
												// screen does not return here.
												finish();
											}
										});
								// AlertDialog の作成と表示
								AlertDialog alertDialog = mDialog.show();
								//外の領域を触っても消えないようにする設定
								alertDialog.setCanceledOnTouchOutside(false);
							} else {
								// The new balance is stored first. Then the point change is
								// recorded with -8000 and code "20", a use-history row is added,
								// and only after that does the battle start.
								ine_points -= 8000L;
								IneCrypt.setInePoints(AroundVillage2Activity.this, ine_points);
								spe.commit();
								pointRecordsInsert(ine_points, -8000L, "20");

								//稲を使った履歴を残す
								myojiYayoiUserData.insertIneUseHistory(
										"9",
										"制圧",
										"",
										"ine0.png",
										-8000L,
										ine_points);

								// 攻城戦に移行
								// 戦闘画面の宣言
								Intent i;
								// The battle screen gets the selected village's record under the
								// "aroundVillageMap" extra.
								i = new Intent(AroundVillage2Activity.this, AroundVillage2BattleActivity.class);
								// アクティビティの呼び出し
								i.putExtra("aroundVillageMap", selectedAroundVillage);
								startActivity(i);
								// Finishing here means the map is rebuilt by onCreate when it is
								// opened again, so attack targets are recalculated.
								finish();
							}
						}
					})
					.show()
					.setCanceledOnTouchOutside(false);

		}
	};

	// 地帯ボタン
	View.OnClickListener areaListener = new View.OnClickListener() {
		public void onClick(View view) {
			SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

			int officeRank = 0;
			if (sp.getInt("officeRank", 0) != 0) {
				officeRank = sp.getInt("officeRank", 0); //官位
			}

			// The count is read again on each press, so villages taken since onCreate count too.
			int bridgeCount = myojiYayoiUserData.getUnderControllAroundVillage2();
			// At exactly 25 controlled villages the next map opens and this one closes.
			if (bridgeCount == 25) {
				Intent i;
				// AroundVillage3Activityの宣言
				i = new Intent(AroundVillage2Activity.this, AroundVillage3Activity.class);
				// アクティビティの呼び出し
				startActivity(i);
				finish();
			} else if (bridgeCount == 24) {
				//未制圧域が一つ残っている
				AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2Activity.this, R.style.MyDialogTheme))
						.setTitle("次のステージ")
						.setMessage("あと一つ一番下の方にある地域が残っています！")
						.setNegativeButton("OK", null);
				// AlertDialog の作成と表示
				AlertDialog alertDialog = mDialog.show();
				//外の領域を触っても消えないようにする設定
				alertDialog.setCanceledOnTouchOutside(false);
			} else {
				// Below 24 controlled villages only a notice is shown, and the screen stays as it
				// is.
				AlertDialog.Builder mDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage2Activity.this, R.style.MyDialogTheme))
						.setTitle("次のステージ")
						.setMessage("次へ進むには青銅の橋が必要です")
						.setNegativeButton("OK", null);
				// AlertDialog の作成と表示
				AlertDialog alertDialog = mDialog.show();
				
				//外の領域を触っても消えないようにする設定
				alertDialog.setCanceledOnTouchOutside(false);
				
			}

		}
	};
}
