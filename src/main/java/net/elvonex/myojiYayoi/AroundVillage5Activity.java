/*
 * Shows a map of surrounding villages, lets the player tap one to select it, and charges 8,000
 * points to start a battle against it. onCreate loads the village rows (corners, names, neighbour
 * ids) from MyojiYayoiData and the player's per-village state from MyojiYayoiUserData. From these
 * it builds attackVillages, the set of ids that may be attacked. The inner view draws overlay
 * images for the selected and controlled villages and hit-tests taps against each village's four
 * corners. The tap stores selectedAroundId, which both onDraw and attackListener read.
 * attackListener deducts the points, records the spending and opens the battle screen with that
 * village's row.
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

public class AroundVillage5Activity extends TemplateGameMainActivity {

    AroundVillageView aroundVillageView;
    MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
    /**
     * One row per village from the static data; the view draws and hit-tests in this list's order.
     */
    List<Map> aroundVillageList;
    /**
     * Written only by a tap in the view. It stays 0 until the first tap, so nothing is highlighted
     * and the attack listener looks up id 0 until then.
     */
    int selectedAroundId;
    /**
     * Ids the player may attack now, filled once in onCreate and checked on each tap to enable the
     * attack and alliance buttons.
     */
    List<Integer> attackVillages;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_village5);

        // The static village data comes from MyojiYayoiData; the player's own state for each
        // village comes from MyojiYayoiUserData.
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

		aroundVillageList = myojiYayoiData.getAroundVillage5();
		// The controlled count appears in the title and decides the starting-village fallback
		// below.
		int underControllAroundVillage5 = myojiYayoiUserData.getUnderControllAroundVillage5();

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
        String myoji = prefs.getString("myoji", "");
		titleTextView.setText(myoji + "村 制圧数" + underControllAroundVillage5);

		// The view is transparent apart from its overlays and is stretched over the layout, which
		// shows the map as its background.
		aroundVillageView = new AroundVillageView(this);
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.linearLayout);
		linearLayout.setBackgroundResource(R.drawable.around_map5);
		linearLayout.addView(aroundVillageView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));

        // 攻め込み可能な村情報（制圧済みもしくは自玉時のみ攻めることができる、など）
        attackVillages = new ArrayList<Integer>();
        // For each village the player holds (user row with village_kind "1" or "9"), each id in
        // its comma-separated attack_village_id becomes attackable unless the user data already
        // has a row for it. Example: an owned village listing "2,3", where only 2 has a user row,
        // adds 3. Two owned villages sharing a neighbour add it twice, which contains() does not
        // mind.
        for(int i=0; i<aroundVillageList.size(); i++) {
            Map row = aroundVillageList.get(i);
            Map villageRow = myojiYayoiUserData.getAroundVillage5(Integer.parseInt(row.get("village_id").toString()));
            if(villageRow.size() != 0 && (villageRow.get("village_kind").toString().equals("1") ||
                    villageRow.get("village_kind").toString().equals("9"))) {
                String[] attackVillageIds = row.get("attack_village_id").toString().split(",");
                for(int j=0; j<attackVillageIds.length; j++) {
                    int attackVillageId2 = Integer.parseInt(attackVillageIds[j]);
                    Map villageRow2 = myojiYayoiUserData.getAroundVillage5(attackVillageId2);
                    if(villageRow2 == null || villageRow2.size() == 0) {
                        attackVillages.add(attackVillageId2);
                    }
                }
            }
        }
        // A player who controls nothing and has no target yet may attack village 1, the starting
        // point.
        if(attackVillages.size() == 0 && underControllAroundVillage5 == 0) {
            attackVillages.add(1);
        }

		// ボタンを定義
		Button areaButton = (Button) findViewById(R.id.areaButton);
		areaButton.setOnClickListener(areaListener);

        Button attackButton = (Button) findViewById(R.id.attackButton);
        attackButton.setOnClickListener(attackListener);

        ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);

        ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);

        ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);

        ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);

        ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

        ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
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


/**
 * Renders the highlight overlays and turns taps on the map into a selected village.
 */
public class AroundVillageView extends View {
  private SurfaceHolder holder = null;
  private Context context;
  Paint paint;
  private int width, height, adHeight;
  private float scaledDensity;
  private float pointx;
  private float pointy;

  public AroundVillageView(Context context) {
    super(context);
    this.context = context;

    setFocusable(true);
    requestFocus();

    setDrawingCacheEnabled(true);

    // 描画に必要な変数の初期化
    paint = new Paint();
    paint.setAntiAlias(true);
    WindowManager wm = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getMetrics(metrics);
    // The display density scales the overlay bitmaps when drawn and divides touch positions to put
    // them in the units of the corner columns.
    scaledDensity = metrics.density;
  }

  // 画面の更新処理
  @Override
  protected void onDraw(Canvas canvas) {

    try {
      // Files are named by village id. The selected image wins over the controlled one, and
      // villages in neither state draw nothing.
      for(Map row:aroundVillageList) {
        int aroundId = Integer.parseInt(row.get("village_id").toString());
        Map villageRow = myojiYayoiUserData.getAroundVillage5(aroundId);

        if(selectedAroundId == aroundId) {
          InputStream inputStream = getResources().getAssets().open("aroundVillage5/" + aroundId + "_5_select.png");
          Bitmap bmp = BitmapFactory.decodeStream(inputStream);
          // Each overlay is drawn from the view's top-left corner at width × density / 2. A
          // 400-pixel image on a 3.0 density screen covers 600 pixels. Its place on the map
          // therefore comes from the image content, not from the corner data.
          canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
              new Rect(0, 0, (int) (bmp.getWidth() * scaledDensity / 2), (int) (bmp.getHeight() * scaledDensity / 2)), paint);
          inputStream.close();
          // Each bitmap is decoded again on every draw and recycled right after, so no bitmap is
          // held between frames.
          bmp.recycle();
        }
        else if(villageRow != null && villageRow.size() != 0 && villageRow.get("village_kind").toString().equals("1")) {
          InputStream inputStream = getResources().getAssets().open("aroundVillage5/" + aroundId + "_5_under.png");
          Bitmap bmp = BitmapFactory.decodeStream(inputStream);
          canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
              new Rect(0, 0, (int) (bmp.getWidth() * scaledDensity / 2), (int) (bmp.getHeight() * scaledDensity / 2)), paint);
          inputStream.close();
          bmp.recycle();
        }

      }
    } catch(Exception e) {
      // A missing asset or bad value stops drawing the rest of the villages for this frame but
      // does not crash the view.
      e.printStackTrace();
    }
  }

  // サーフェイスのタッチイベント処理
  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // Only the finger lift selects; down and move events are consumed without effect.
    if (event.getAction() == MotionEvent.ACTION_UP) {
      // Example: a lift at (300, 450) pixels on a 1.5 density screen is tested as (200, 300).
      pointx = event.getX()/scaledDensity;
      pointy = event.getY()/scaledDensity;

      SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

      for(int i=0; i<aroundVillageList.size(); i++) {
        Map row = aroundVillageList.get(i);

        // The corners are listed TL, TR, BR, BL, and isTapped joins them in that order, so the
        // region tested is the quadrilateral they outline.
        List<List<Integer>> polygon = Arrays.asList(
            Arrays.asList(Integer.parseInt(row.get("top_left_x").toString()), Integer.parseInt(row.get("top_left_y").toString())),
            Arrays.asList(Integer.parseInt(row.get("top_right_x").toString()), Integer.parseInt(row.get("top_right_y").toString())),
            Arrays.asList(Integer.parseInt(row.get("bottom_right_x").toString()), Integer.parseInt(row.get("bottom_right_y").toString())),
            Arrays.asList(Integer.parseInt(row.get("bottom_left_x").toString()), Integer.parseInt(row.get("bottom_left_y").toString()))
        );

        // The first village in list order whose outline holds the point wins, and the loop stops
        // there.
        if(isTapped(polygon, (int)pointx, (int)pointy)) {
          selectedAroundId = Integer.parseInt(row.get("village_id").toString());
          TextView selectedVillageTextView = (TextView) AroundVillage5Activity.this.findViewById(R.id.selectedVillageTextView);
          selectedVillageTextView.setText(row.get("village_name").toString());

            Button attackButton = (Button) AroundVillage5Activity.this.findViewById(R.id.attackButton);
            Button allianceButton = (Button) AroundVillage5Activity.this.findViewById(R.id.allianceButton);
            // The attack and alliance buttons follow the selection, so they are off for any
            // village not in attackVillages.
            if(attackVillages.contains(selectedAroundId)) {
                attackButton.setEnabled(true);
                allianceButton.setEnabled(true);
            }
            else {
                attackButton.setEnabled(false);
                allianceButton.setEnabled(false);
            }

          refreshDrawableState();
          // A redraw makes onDraw show the select image for the new selectedAroundId.
          invalidate();
          break;
        }

      }

    }

    // Returning true for every event, including ACTION_DOWN, keeps the later ACTION_UP coming to
    // this view.
    return true;
  }

  // 多角形内包判定
  // poly_points 全頂点座標
  // xcord 判定座標x
  // ycord 判定座標y
  boolean isTapped(List<List<Integer>> poly_points, int xcord, int ycord) {
    // Even-odd test: count the edges crossed by a ray from the point toward increasing x. An odd
    // count means inside.
    int pointnum = poly_points.size(); //頂点数
    int i;
    int cn = 0;
    List<Integer> p1,p2;

    //多角形のすべての線分と水平線が交差する回数(cn)を数える
    for( i=0; i<pointnum; i++ ){
      p1 = poly_points.get(i);
      p2 = poly_points.get((i + 1) % pointnum);
      if( p1.get(1).intValue() == p2.get(1).intValue() ){
        //水平線と平行な線分は含めない
        continue;
      }
      // This is the x where the edge's line meets y = ycord: ((x2−x1)·y − (y1·x2 − x1·y2)) /
      // (y2−y1), truncated by integer division. Edge (0,0)→(10,10) at y=5 gives (10·5 − 0)/10 = 5.
      int px=(p2.get(0) - p1.get(0)) * ycord - (p1.get(1) * p2.get(0) - p1.get(0) * p2.get(1));
      px/=p2.get(1) - p1.get(1);
      // A crossing at exactly xcord still counts.
      if( px < xcord ){
        //指定した点より左で交わる線分は含めない
        continue;
      }
      // Only an edge that spans the height ycord counts, its lower end excluded, so a vertex at
      // that height is counted once.
      if( (p1.get(1) > ycord) == (p2.get(1) > ycord) ){
        continue;
      }
      cn++;
    }
    // Square (0,0),(10,0),(10,10),(0,10) tapped at (5,5): both horizontal edges are skipped and
    // the left edge meets at x=0 < 5. Only the right edge counts, so cn=1 and the tap is inside.
    return ((cn % 2) == 1);
  }

}

	// 周辺の村ボタンで使用するリスナ
	View.OnClickListener areaListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Returns to the area selection screen and closes this one, so Back does not come back
			// here.
			Intent intent = new Intent(AroundVillage5Activity.this,
					AroundVillageActivity.class);
			startActivity(intent);
			finish();

		}
	};

    // 攻めるボタンで使用するリスナ
    View.OnClickListener attackListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The row is copied into a HashMap so it can travel as a Serializable intent extra.
            // The final copy is what the dialog callback sends.
            final Map aroundVillageMap = new HashMap(myojiYayoiData.getAroundVillage5(selectedAroundId));

            new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5Activity.this, R.style.MyDialogTheme))
                    .setTitle(aroundVillageMap.get("village_name").toString() + "を攻める")
                    .setMessage("攻撃するには8,000稲必要です。よろしいですか？")
                    .setNegativeButton("取りやめる", null)
                    .setPositiveButton("攻める", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int id) {

                            // SharedPreferences インスタンス生成の引数におまじない MODE_PRIVATE をつける
                            SharedPreferences prefs = getSharedPreferences(
                                    getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                            SharedPreferences.Editor ed = prefs.edit();

                            // ポイント使用処理
                            long point = IneCrypt.getInePoints(AroundVillage5Activity.this);
                            // With fewer than 8,000 points nothing is deducted, and the player is
                            // offered the charge screen instead.
                            if(point < 8000) {
                                new AlertDialog.Builder(new ContextThemeWrapper(AroundVillage5Activity.this, R.style.MyDialogTheme))
                                        .setTitle("お知らせ")
                                        .setMessage("稲が足りません。次回のために稲チャージしますか？")
                                        .setNegativeButton("キャンセル", null)
                                        .setPositiveButton("稲チャージする", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dlg, int id) {
                                                Intent intent = new Intent(AroundVillage5Activity.this,
                                                        ChargeActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }
                                        })
                                        .show().setCanceledOnTouchOutside(false);
                            } else {
                                // The balance is lowered before the battle starts, so leaving the
                                // battle does not refund the cost.
                                long afterPoint = point - 8000;
                                IneCrypt.setInePoints(AroundVillage5Activity.this, afterPoint);
                                ed.commit();

                                // Records the spending with its amount and the new balance under
                                // code "20".
                                pointRecordsInsert(afterPoint, - 8000L, "20");

                                // Adds a user-visible history entry for the 8,000 points spent,
                                // with the remaining balance.
                                myojiYayoiUserData.insertIneUseHistory("9", "制圧", "", "ine0.png",
                                        - 8000L, afterPoint);

                                Intent intent = new Intent(AroundVillage5Activity.this,
                                        AroundVillage5BattleActivity.class);
                                // The battle screen gets the selected village's static row and
                                // this screen finishes, so Back does not return here.
                                intent.putExtra("aroundVillageMap", (java.io.Serializable)aroundVillageMap);
                                startActivity(intent);
                                finish();
                            }
                        }
                    })
                    .show().setCanceledOnTouchOutside(false);

        }
    };

}
