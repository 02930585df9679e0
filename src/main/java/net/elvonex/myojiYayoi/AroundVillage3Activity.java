/*
 * Shows a map of surrounding villages, lets the player tap one, and sends them to a battle after
 * paying 8,000 rice points. onCreate reads the master village rows and the player's own village
 * records, builds the list of attackable village ids once, and lays a drawing view over the map
 * background. The view draws highlight images from the same lists and, on a tap, sets
 * selectedAroundId and turns the attack and alliance buttons on or off. The attack listener reads
 * selectedAroundId, so a village must be tapped first; the area listener opens the next map once
 * exactly six villages are controlled.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.IneCrypt;

public class AroundVillage3Activity extends TemplateGameMainActivity{
	// データベースの準備
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	/**
	 * Player-side store. The code treats an empty or null result from getAroundVillage3(id) as
	 * "the player has no record for this village", which is what marks a village as not yet
	 * controlled.
	 */
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	// グローバルの準備
	List<Map> aroundVillageList;
	/**
	 * Master rows for every village on this map; onDraw and onTouchEvent both walk this list, so
	 * its order decides which overlapping village a tap picks.
	 */
	AroundVillageView aroundVillageView;
	/**
	 * Filled once in onCreate and only read afterwards, so a village controlled while the screen
	 * is open does not change it. The same id can appear more than once; only contains() is used
	 * on it.
	 */
	List<Integer> attackVillages;
	/**
	 * Stays 0 until the first tap hits a village; onDraw and attackListener both read it.
	 */
	int selectedAroundId;
	@Override
	public void onCreate(Bundle instanceState) {
		super.onCreate(instanceState);
		setContentView(R.layout.around_village3);
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		// プリファレンスを読み込み
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// 周辺の村リストを取得
		aroundVillageList = myojiYayoiData.getAroundVillage3();
		// すべての制圧村数を取得
		int underControllAroundVillage = myojiYayoiUserData.getUnderControllAroundVillage3();
		// タイトル
		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(prefs.getString("myoji", "") + "村 制圧数" + underControllAroundVillage);
		// 座標ビュー
		aroundVillageView = new AroundVillageView(this);
		// linearLayout
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		// 背景を設定
		linearLayout.setBackgroundResource(R.drawable.around_map3); 
		linearLayout.addView(aroundVillageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		// 攻撃可能な村のリストを計算
		attackVillages = new ArrayList<Integer>();
		// For each master village, checks whether the player holds it and, if so, collects its
		// not-yet-controlled neighbours.
		for (int i = 0; i < aroundVillageList.size(); i ++) {
			Map map = aroundVillageList.get(i);
			int villageId = Integer.parseInt(map.get("village_id").toString());
			Map villageMap = myojiYayoiUserData.getAroundVillage3(villageId);
			// 制圧済みの場合のみ攻撃リスト生成
			if (villageMap.size() != 0 && (villageMap.get("village_kind").toString().equals("1") || villageMap.get("village_kind").toString().equals("9"))) {
				// attack_village_id holds comma-separated ids. For example "2,3" adds 2 and 3
				// unless the player already has a record for them; an id reachable from two held
				// villages is added twice.
				String[] attackTargetVillages = map.get("attack_village_id").toString().split(",");
				for (int j = 0; j < attackTargetVillages.length; j ++) {
					int attackVillageId = Integer.parseInt(attackTargetVillages[j]);
					Map attackVillage = myojiYayoiUserData.getAroundVillage3(attackVillageId);
					// 未だ制圧していなければ攻撃リストに加える
					if (attackVillage == null || attackVillage.size() == 0) {
						attackVillages.add(attackVillageId);
					}
				}
			}
		}
		// With nothing held and nothing attackable, village 1 becomes the single starting target
		// so a new player can still attack.
		if (attackVillages.size() == 0 && underControllAroundVillage == 0) attackVillages.add(1);
		// 地域進出ボタン
		Button areaButton = (Button) findViewById(R.id.areaButton);
		areaButton.setOnClickListener(areaListener);	
		// 攻撃ボタン
		Button attackButton = (Button) findViewById(R.id.attackButton);
		attackButton.setOnClickListener(attackListener);
		// 共通メニュー
		// 家ボタン
		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		menuMainImageButton.setOnClickListener(menuMainListener);
		// 屋敷ボタン
		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		// ランキングボタン
		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		// チャージボタン
		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		// 使い方ボタン
		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		// 掲示板ボタン
		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton );
		menuBbsImageButton.setOnClickListener(menuBbsListener);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	public class AroundVillageView extends View {
		private SurfaceHolder holder = null;
		private Context context;
		private int width;
		private int height;
		private float pointx;
		private float pointy;
		private int adHeight;
		Paint paint;
		private float scaledDensity;
		/**
		 * Takes focus and reads the display density once; the density is used both to scale the
		 * overlay images and to convert touch positions.
		 */
		public AroundVillageView(Context context) {
			super(context);
			this.context = context;
			setFocusable(true);
			requestFocus();
			setDrawingCacheEnabled(true);
			paint = new Paint();
			paint.setAntiAlias(true);
			// Contextから画面密度を取得
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics displayMetrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
			// Holds displayMetrics.density, for example 2.0, not the font scale.
			scaledDensity = displayMetrics.density;
		}
		@Override
		protected void onDraw(Canvas canvas) {
			try {
				// マップに現在の制圧村をアクティブで描画
				Iterator<Map> iter = aroundVillageList.iterator();
				while (iter.hasNext()) {
					Map map = iter.next();
					int id = Integer.parseInt(map.get("village_id").toString());
					Map attackVillageMap = myojiYayoiUserData.getAroundVillage3(id);
					InputStream is;
					Bitmap bmp;
					// 選択中はselect画像、制圧済みはunder画像を描画
					if (selectedAroundId == id) { // 選択
						is = getResources().getAssets().open("aroundVillage3/" + id + "_3_select.png");
						bmp = BitmapFactory.decodeStream(is);
						// Each overlay is drawn from the view's top-left corner at bitmap size
						// times density / 2, so a 640 px image becomes 640 px wide at density 2.0
						// and 960 px at 3.0.
						canvas.drawBitmap(bmp,new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), 
								new Rect(0, 0, (int) (bmp.getWidth() * scaledDensity / 2), (int) (bmp.getHeight() * scaledDensity / 2)), 
								paint);
						is.close();
						bmp.recycle();
					} else if (attackVillageMap != null && attackVillageMap.size() != 0 && attackVillageMap.get("village_kind").toString().equals("1")) { // 制圧済み
						is = getResources().getAssets().open("aroundVillage3/" + id + "_3_under.png");
						bmp = BitmapFactory.decodeStream(is);
						canvas.drawBitmap(bmp,new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), 
								new Rect(0, 0, (int) (bmp.getWidth() * scaledDensity / 2), (int) (bmp.getHeight() * scaledDensity / 2)), 
								paint);
						is.close();
						bmp.recycle();
					}
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public boolean onTouchEvent(MotionEvent evt) {
			switch (evt.getAction()) {	
			// Returning true for DOWN is what makes the view receive the matching UP, where
			// selection happens.
			case MotionEvent.ACTION_DOWN:
				return true;
			case MotionEvent.ACTION_UP:
				// Converts the tap from pixels to density-independent units to match the stored
				// corner columns; a tap at (300, 500) at density 2.0 is tested as (150, 250).
				pointx = evt.getX() / scaledDensity;
				pointy = evt.getY() / scaledDensity;
				// プリファレンスを読み込み
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				Iterator<Map> iter = aroundVillageList.iterator();
				while (iter.hasNext()) {
					Map map = iter.next();
					// The corners are passed in this order, top-left, top-right, bottom-right,
					// bottom-left, and isTapped joins them in that same sequence.
					List<List<Integer>> areas = Arrays.asList(Arrays.asList(Integer.parseInt(map.get("top_left_x").toString()),Integer.parseInt(map.get("top_left_y").toString())),
												 Arrays.asList(Integer.parseInt(map.get("top_right_x").toString()),Integer.parseInt(map.get("top_right_y").toString())),
												 Arrays.asList(Integer.parseInt(map.get("bottom_right_x").toString()),Integer.parseInt(map.get("bottom_right_y").toString())),
												 Arrays.asList(Integer.parseInt(map.get("bottom_left_x").toString()),Integer.parseInt(map.get("bottom_left_y").toString())));
					// The first village in list order whose four-corner area holds the point is
					// selected; the break at the end leaves the loop, so later overlapping
					// villages are ignored.
					if (isTapped(areas, (int) pointx, (int) pointy )) {
						selectedAroundId = Integer.parseInt(map.get("village_id").toString());
						// 選択した村名を表示
						TextView selectedVillageTextView = (TextView) AroundVillage3Activity.this.findViewById(R.id.selectedVillageTextView);
						selectedVillageTextView.setText(map.get("village_name").toString());
						// 攻撃可能な村ならボタンを有効にする
						Button attackButton = (Button) AroundVillage3Activity.this.findViewById(R.id.attackButton);
						Button allianceButton = (Button) AroundVillage3Activity.this.findViewById(R.id.allianceButton);
						// Buttons follow the list built in onCreate, so a held village or one with
						// no held neighbour leaves both buttons off.
						if (attackVillages.contains(selectedAroundId)) {
							attackButton.setEnabled(true);
							allianceButton.setEnabled(true);
						} else {
							attackButton.setEnabled(false);
							allianceButton.setEnabled(false);
						}
						refreshDrawableState();
						// Triggers onDraw, which moves the select image to the new village.
						invalidate();
						break;
					}
				}
				break;
			case MotionEvent.ACTION_MOVE: 
				break;	
			default:
				return true;
			} 
			return true;
		}
        /**
         * Even-odd ray test: counts edges crossed by a horizontal line at y on or to the right of
         * x; an odd count means inside. Example square (0,0),(10,0),(10,10),(0,10) with point
         * (5,5): the left edge crosses at 0, which is left of 5, the two horizontal edges are
         * skipped, and the right edge crosses at 10, giving one flip and a true result.
         */
        boolean isTapped(List<List<Integer>> m, int x, int y) {
            // Starting j at the last vertex makes the first pair the closing edge from the last
            // corner back to the first.
            int j = m.size() - 1;
            boolean in = false;
            for (int i = 0; i < m.size(); j = i ++) {
                // Horizontal edges are skipped: they would divide by zero and can never cross a
                // horizontal line at a single point.
                if ((m.get(j).get(1) - m.get(i).get(1)) != 0) {
                    // crossX is the x where this edge meets the horizontal line at y, computed in
                    // integer arithmetic, so it is truncated toward zero. For example, the edge
                    // (0,0)-(10,10) at y = 4 gives crossX = (10*4 - 0) / 10 = 4.
                    int crossX = (((m.get(j).get(0) - m.get(i).get(0)) * y)
                            - ((m.get(i).get(1) * m.get(j).get(0)) - (m.get(i).get(0)  * m.get(j).get(1))))
                                / (m.get(j).get(1) - m.get(i).get(1));
                    // The edge flips the result when it spans the height y, its lower end
                    // excluded, so a vertex at that height flips it once.
                    if (crossX >= x && ((m.get(i).get(1) > y) != (m.get(j).get(1) > y))) {
                        in = !in;
                    }
                }
            }
            return in;
        }
    }
	/**
	 * Confirms the attack, checks and deducts 8,000 points, records the spend, and opens the
	 * battle screen with the selected village's master row.
	 */
	Button.OnClickListener attackListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Copied into a HashMap so it can be passed as a Serializable intent extra; the lookup
			// uses selectedAroundId at click time.
			final HashMap aroundVillageMap = new HashMap(myojiYayoiData.getAroundVillage3(selectedAroundId));
			// ここで確認ダイアログ
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3Activity.this, R.style.MyDialogTheme));
			alertDialog.setTitle(aroundVillageMap.get("village_name").toString() + "を攻める")// タイトル設定
			.setMessage("攻撃するには8,000稲必要です。よろしいですか？")// 内容
			.setNegativeButton("取りやめる", null)
			.setPositiveButton("攻める", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					SharedPreferences.Editor e = prefs.edit();
					long points = IneCrypt.getInePoints(AroundVillage3Activity.this);
					// 稲数を足りるか計算
					if (points < 8000) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3Activity.this, R.style.MyDialogTheme));
						alertDialog.setTitle("お知らせ")// タイトル設定
						.setMessage("稲が足りません。次回のために稲チャージしますか？")// 内容
						.setNegativeButton("キャンセル", null)
						.setPositiveButton("稲チャージする", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(AroundVillage3Activity.this, ChargeActivity.class);
								startActivity(intent);
								// Finishing here means returning from the charge screen does not
								// land back on this map.
								finish();
							}
						}).show().setCanceledOnTouchOutside(false);
					} else {
						// For example 10,000 points leaves 2,000, which is saved before anything
						// else happens.
						points -= 8000;
						IneCrypt.setInePoints(AroundVillage3Activity.this, points);
						e.commit();
						// Both records store the change as -8000 together with the new balance.
						pointRecordsInsert(points, -8000L , "20");
						myojiYayoiUserData.insertIneUseHistory("9", "制圧", "", "ine0.png", -8000L, points);
						// 稲数に問題がなければ戦闘画面へ
						Intent intent = new Intent(AroundVillage3Activity.this, AroundVillage3BattleActivity.class);
						intent.putExtra("aroundVillageMap", aroundVillageMap);
						startActivity(intent);
						// The battle screen replaces this one, so the attack list is rebuilt from
						// fresh data the next time this screen opens.
						finish();
					}
				}
			}).show().setCanceledOnTouchOutside(false);
		}
	};
	/**
	 * Moves to the next map only when the player holds exactly six villages here; any other count
	 * shows a notice that a ship is needed.
	 */
	Button.OnClickListener areaListener = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			int officeRank =  prefs.getInt("officeRank", 0);
			if (officeRank != 0) {
				officeRank =  prefs.getInt("officeRank", 0);
			}
			// 6村まで制圧したら
			if (myojiYayoiUserData.getUnderControllAroundVillage3() == 6) {
				AroundVillage3Activity.this.startActivity(new Intent(AroundVillage3Activity.this, AroundVillage4Activity.class));
				finish();
			} else {
				new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage3Activity.this, R.style.MyDialogTheme)).setTitle("次のステージ")// タイトル設定
				.setMessage("次へ進むには船が必要です")// 内容
				.setNegativeButton("OK", null)
				.show().setCanceledOnTouchOutside(false);
			}
		}
	};
}
