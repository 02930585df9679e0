/*
 * Shows the stage-4 map of neighbouring villages, lets the player tap a village's outline to
 * select it, and starts a battle against a selectable village after taking 8,000 ine points.
 * onCreate loads the village list and the user's village records, then works out once which
 * village ids may be attacked. The inner view and the listeners share the activity's fields:
 * aroundVillageList and attackVillages are read on every tap and draw, and selectedAroundId is
 * written by the view and read by the attack listener. A tap changes the selection, sets whether
 * the attack and alliance buttons are enabled, and redraws the map. The area button moves on to
 * stage 5 only once exactly two villages are under control.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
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

/**
 * 近隣村画面.
 */
public class AroundVillage4Activity extends TemplateGameMainActivity {
    /** 近隣村一覧リスト. */
    List<Map> aroundVillageList;

    /** 近隣村 View. */
    AroundVillageView aroundVillageView;

    /** 明路弥生時代のデータ. */
    MyojiYayoiData myojiYayoiData;

    /** 明路弥生時代のデータ DB. */
    SQLiteDatabase myojiYayoiDataDb;

    /** 苗字弥生世界のユーザ情報データ. */
    MyojiYayoiUserData myojiYayoiUserData;

    /** 苗字弥生世界のユーザ情報データ DB. */
    SQLiteDatabase myojiYayoiUserDataDb;

    /** 選択された近隣村ID. */
    int selectedAroundId;

    /** 攻撃可能な近隣村ID. */
    List<Integer> attackVillages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.around_village4);

        // Both data sources come from getInstance, and their readable database handles are kept in
        // fields for the life of the screen.
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

        // SharedPreferences を取得する.
        SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

        // 近隣村一覧取得
        aroundVillageList = myojiYayoiData.getAroundVillage4();
        // 制圧済みの近隣村数取得
        int underControllVillages = myojiYayoiUserData.getUnderControllAroundVillage4();

        // タイトルのセット.
        TextView titleTextView = (TextView) this.findViewById(R.id.titleTextView);
        // If no "myoji" preference is stored, the title starts straight with "村".
        titleTextView.setText(pref.getString("myoji", "") + "村 制圧数" + underControllVillages);

        aroundVillageView = new AroundVillageView(this);
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.linearLayout);

        // 背景画像を設定.
        linearLayout.setBackgroundResource(R.drawable.around_map4);

        // The view fills the layout so that its drawing and touch coordinates line up with the
        // background map set just above.
        linearLayout.addView(aroundVillageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // 攻撃可能な村リストを設定
        attackVillages = new ArrayList<Integer>();
        // A village counts as held when the user has a record for it with village_kind "1" or "9".
        // Each id in a held village's comma-separated attack_village_id that the user has no
        // record for becomes attackable. For example, if village 3 has kind "1" and
        // attack_village_id "4,5", and the user has a record for 4 but not for 5, then 5 is added.
        for (int i = 0; i < aroundVillageList.size(); i++) {
            Map aroundVillageMap = aroundVillageList.get(i);
            // village_id must be numeric text, or parseInt throws and onCreate stops here.
            Map userVillageMap = myojiYayoiUserData.getAroundVillage4(Integer.parseInt(aroundVillageMap.get("village_id").toString()));

            if (userVillageMap.size() != 0
                    && (userVillageMap.get("village_kind").toString().equals("1") || userVillageMap.get("village_kind").toString().equals("9"))) {
                String[] attackVillageIds = aroundVillageMap.get("attack_village_id").toString().split(",");

                for (int j =0 ; j < attackVillageIds.length; j++) {
                    // Each listed id must be numeric. An id listed by two held villages is added
                    // twice, which the later contains check ignores.
                    int attackVillageId = Integer.parseInt(attackVillageIds[j]);

                    Map villageMap = myojiYayoiUserData.getAroundVillage4(attackVillageId);

                    // A null or empty record means the user has not taken this village yet, so it
                    // can still be attacked.
                    if (villageMap == null || villageMap.size() == 0) {
                        attackVillages.add(attackVillageId);
                    }
                }
            }
        }
        // With nothing attackable and nothing controlled, village 1 is made the only target, so a
        // new game always has something to attack.
        if (attackVillages.size() == 0 && underControllVillages == 0) {
            attackVillages.add(1);
        }

        // ボタンイベント追加
        Button areaButton = (Button) this.findViewById(R.id.areaButton);
        areaButton.setOnClickListener(areaListener);
        Button attackButton = (Button) this.findViewById(R.id.attackButton);
        attackButton.setOnClickListener(attackListener);

        // メニュー部のメインボタンのリスナ登録
        ImageButton menuMainImageButton = (ImageButton) this.findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);
        // メニュー部の村ボタンのリスナ登録
        ImageButton menuVillageImageButton = (ImageButton) this.findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        // メニュー部のランキングボタンのリスナ登録
        ImageButton menuRankingImageButton = (ImageButton) this.findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        // メニュー部のチャージボタンのリスナ登録
        ImageButton menuChargeImageButton = (ImageButton) this.findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        // メニュー部の遊び方ボタンのリスナ登録
        ImageButton menuHowToUseImageButton = (ImageButton) this.findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        // メニュー部の掲示板ボタンのリスナ登録
        ImageButton menuBbsImageButton = (ImageButton) this.findViewById(R.id.menuBbsImageButton);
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
     * 攻撃ボタンのClickListener.
     */
    View.OnClickListener attackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The master data for the current selection is copied into a HashMap, a Serializable
            // type, so it can be sent to the battle screen as an extra. The anonymous inner
            // listeners below need it to be final.
            final HashMap aroundVillageMap = new HashMap(myojiYayoiData.getAroundVillage4(selectedAroundId));

            // 確認ダイアログを表示する.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(AroundVillage4Activity.this, R.style.MyDialogTheme));
            // Nothing is charged yet. Points are checked and taken only in the positive button's
            // handler.
            alertDialog.setTitle(aroundVillageMap.get("village_name").toString() + "を攻める")
            .setMessage("攻撃するには8,000稲必要です。よろしいですか？")
            .setNegativeButton("取りやめる", null)
            .setPositiveButton("攻める", new DialogInterface.OnClickListener() {
                // The cost is 8 * 1000L = 8,000, computed as a long so it compares and subtracts
                // against the long balance.
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // 設定読み込み.
                    SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();

                    // 稲ポイント.
                    long ineNum = IneCrypt.getInePoints(AroundVillage4Activity.this);

                    // 稲ポイントが足りているか.
                    if (ineNum < (8*(1000L))) {
                        // When the balance is below 8,000, this offers the charge screen and
                        // returns before anything is deducted.
                        AlertDialog.Builder alertInnerDialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(AroundVillage4Activity.this, R.style.MyDialogTheme));
                        alertInnerDialog.setTitle("お知らせ")
                        .setMessage("稲が足りません。次回のために稲チャージしますか？")
                        .setNegativeButton("キャンセル", null)
                        .setPositiveButton("稲チャージする", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 稲チャージ画面へ遷移する.
                                Intent innerIntent = new Intent(AroundVillage4Activity.this, ChargeActivity.class);
                                // The charge screen is started before this screen is finished, so
                                // leaving here does not close the app's flow.
                                startActivity(innerIntent);
                                // 近隣村画面は終了する.
                                AroundVillage4Activity.this.finish();
                            }
                        }).show().setCanceledOnTouchOutside(false);

                        // ダイアログ表示時点で処理終了する.
                        return;
                    }
                    // ポイントを消費する.
                    IneCrypt.setInePoints(AroundVillage4Activity.this, ineNum - (8*(1000L)));
                    // The new balance is written through IneCrypt. This commit is made on an
                    // editor with no changes staged in this handler.
                    editor.commit();

                    // 稲Pt履歴にINSERTする.
                    pointRecordsInsert(ineNum - (8*(1000L)), -(8*(1000L)), "20");
                    // 稲ポイント利用履歴にINSERTする.
                    myojiYayoiUserData.insertIneUseHistory("9", "制圧", "", "ine0.png", -(8*(1000L)), ineNum - (8*(1000L)));

                    // 近隣村の戦闘画面に遷移する.
                    Intent innerIntent = new Intent(AroundVillage4Activity.this, AroundVillage4BattleActivity.class);
                    // The battle screen receives the copied village data under the key
                    // "aroundVillageMap".
                    innerIntent.putExtra("aroundVillageMap", aroundVillageMap);
                    // The battle starts only after the points and both history rows are written,
                    // so the cost is paid even if the battle screen is left at once.
                    startActivity(innerIntent);
                    // 近隣村画面は終了する.
                    AroundVillage4Activity.this.finish();
                }
            }).show().setCanceledOnTouchOutside(false);
        }
    };

    /**
     * 地方ボタンのClickListener.
     */
    View.OnClickListener areaListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // SharedPreferences を取得する.
            SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            int officeRank = pref.getInt("officeRank", 0);

            int underControllAroundVillages = myojiYayoiUserData.getUnderControllAroundVillage4();

            // Only a count of exactly 2 opens stage 5. A count of 0, 1 or more than 2 shows the
            // ship dialog instead.
            if (underControllAroundVillages == 2) {
                // 次のステージに遷移する.
                Intent intent = new Intent(AroundVillage4Activity.this, AroundVillage5Activity.class);
                startActivity(intent);

                // 近隣村画面は終了する.
                AroundVillage4Activity.this.finish();
            } else {
                // 船ダイアログの表示.
                Dialog dialog = new AlertDialog.Builder(
                        new ContextThemeWrapper(AroundVillage4Activity.this, R.style.MyDialogTheme))
                        .setTitle("次のステージ")
                        .setMessage("次へ進むには船が必要です")
                        .setNegativeButton("OK", null)
                        .show();
                // The dialog is closed only by its OK button.
                dialog.setCanceledOnTouchOutside(false);
            }
        }
    };

    /**
     * 近隣村内部Viewクラス.
     * 近隣村が表示される.
     */
    public class AroundVillageView extends View {
        /** サーフェイスホルダー. */
        private SurfaceHolder holder = null;
        /** タップされた座標. */
        private float pointx, pointy;
        /** 描画準備用. */
        Paint paint;
        /** 画像用密度. */
        private float scaledDensity;
        /** コンテキスト. */
        private Context context;
        /** 画像サイズ. */
        private int width;
        /** 画像サイズ. */
        private int height;
        /** 広告領域の高さ. */
        private int adHeight;

        /**
         * コンストラクタ.
         *
         * @param context コンテキスト.
         */
        public AroundVillageView(Context context) {
            super(context);

            this.context = context;

            // The view is made focusable and asks for focus when it is built, so it takes part in
            // focus handling.
            this.setFocusable(true);
            this.requestFocus();
            this.setDrawingCacheEnabled(true);

            paint = new Paint();
            paint.setAntiAlias(true);

            // The display density is used twice: to scale the overlay images when drawing, and to
            // turn tap pixels into the coordinate space of the village corner columns.
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            // 画像用密度.
            scaledDensity = dm.density;
        }

        /**
         * The user's record for each village is read again on every draw. The selected village
         * gets its "_select" image, a village with kind "1" gets its "_under" image, and any other
         * village draws nothing, so the background map shows through.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            // Any failure, such as a missing asset or non-numeric id, is printed, and the villages
            // after it are not drawn in this pass.
            try {
                for (Map aroundVillageMap : aroundVillageList) {
                    int villageId = Integer.parseInt(aroundVillageMap.get("village_id").toString());
                    Map userVillageMap = myojiYayoiUserData.getAroundVillage4(villageId);

                    if (selectedAroundId == villageId) {
                        // 選択中の村の画像を描画する.
                        InputStream is = getResources().getAssets().open("aroundVillage4/" + villageId + "_4_select.png");
                        Bitmap mapBitmap = BitmapFactory.decodeStream(is);
                        Rect src = new Rect(0, 0, mapBitmap.getWidth(), mapBitmap.getHeight());
                        // Every image is drawn from the top-left corner at its bitmap size times
                        // density over 2. For example, a 640x960 bitmap at density 3.0 is drawn at
                        // 960x1440.
                        Rect dst = new Rect(0, 0, (int)(mapBitmap.getWidth() * scaledDensity / 2.0f), (int)(mapBitmap.getHeight() * scaledDensity / 2.0f));
                        canvas.drawBitmap(mapBitmap, src, dst, paint);

                        // 画像ストリームを解放する.
                        is.close();
                        // 画像リソースを解放する.
                        mapBitmap.recycle();
                    } else if (userVillageMap != null && userVillageMap.size() != 0 && userVillageMap.get("village_kind").toString().equals("1")) {
                        // 制圧済みの村の画像を描画する.
                        InputStream is = getResources().getAssets().open("aroundVillage4/" + villageId + "_4_under.png");
                        Bitmap mapBitmap = BitmapFactory.decodeStream(is);
                        Rect src = new Rect(0, 0, mapBitmap.getWidth(), mapBitmap.getHeight());
                        Rect dst = new Rect(0, 0, (int)(mapBitmap.getWidth() * scaledDensity / 2.0f), (int)(mapBitmap.getHeight() * scaledDensity / 2.0f));
                        canvas.drawBitmap(mapBitmap, src, dst, paint);

                        // 画像ストリームを解放する.
                        is.close();
                        // 画像リソースを解放する.
                        mapBitmap.recycle();
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // ACTION_DOWN must return true so that the later ACTION_UP is delivered to this view.
            // Selection happens only on ACTION_UP.
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // タップされた座標.
                pointx = event.getX() / scaledDensity;
                pointy = event.getY() / scaledDensity;

                // SharedPreferences を取得する.
                SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                // タップされた村を捉える
                for (int i = 0; i < aroundVillageList.size(); i++) {
                    Map map = aroundVillageList.get(i);

                    // The corners are given in the order top-left, top-right, bottom-right,
                    // bottom-left, which makes a closed four-sided outline with no crossing edges.
                    List<List<Integer>> vertexes = Arrays.asList(
                            Arrays.asList(Integer.parseInt(map.get("top_left_x").toString()), Integer.parseInt(map.get("top_left_y").toString())),
                            Arrays.asList(Integer.parseInt(map.get("top_right_x").toString()), Integer.parseInt(map.get("top_right_y").toString())),
                            Arrays.asList(Integer.parseInt(map.get("bottom_right_x").toString()), Integer.parseInt(map.get("bottom_right_y").toString())),
                            Arrays.asList(Integer.parseInt(map.get("bottom_left_x").toString()), Integer.parseInt(map.get("bottom_left_y").toString()))
                            );

                    // Villages are tested in list order, so where outlines overlap, the first
                    // match is selected.
                    if (isTapped(vertexes, (int)pointx, (int)pointy)) {
                        selectedAroundId = Integer.parseInt(map.get("village_id").toString());

                        // 選択されたので、近隣村の名前を更新する.
                        TextView titleTextView = (TextView) AroundVillage4Activity.this.findViewById(R.id.selectedVillageTextView);
                        titleTextView.setText(map.get("village_name").toString());

                        // ボタンの処理制御.
                        Button attackButton = (Button) AroundVillage4Activity.this.findViewById(R.id.attackButton);
                        Button allianceButton = (Button) AroundVillage4Activity.this.findViewById(R.id.allianceButton);
                        // Both the attack and alliance buttons follow the same attackable set
                        // computed in onCreate. That set is not recomputed while this screen is
                        // open.
                        if (attackVillages.contains(selectedAroundId)) {
                            attackButton.setEnabled(true);
                            allianceButton.setEnabled(true);
                        } else {
                            attackButton.setEnabled(false);
                            allianceButton.setEnabled(false);
                        }

                        refreshDrawableState();
                        // invalidate schedules onDraw, which then draws the new selection's
                        // "_select" image.
                        this.invalidate();

                        // 選択された村を特定したので、処理終了する.
                        return true;
                    }
                }

                // A tap outside every outline leaves the selection, title and buttons as they
                // were.
                return true;
            }
            return true;
        }

        /**
         * タップされたポイントが多角形の中に入っているか判定する関数
         * @param vertexes 多角形の頂点を並べたリスト<br>
         *                 頂点は[x, y]の形で入れる<br>
         *                 例 [[1, 2],[0, -1], [3, 0], [2, 3]]
         * @param pointx x座標
         * @param pointy y座標
         * @return 判定結果(重なってたらtrue,そうでなければfalse)
         */
        boolean isTapped(List<List<Integer>> vertexes, int pointx, int pointy) {
            // This is a ray-casting test: it counts how many edges a horizontal ray from the point
            // crosses on its way to the right. For the square [[0,0],[10,0],[10,10],[0,10]] and
            // the point (5,5), the two horizontal edges are skipped. The edge from (10,0) to
            // (10,10) gives k = 10, which is at least 5 and spans y = 5, so it counts. The edge
            // from (0,10) to (0,0) gives k = 0 < 5, so it does not. One crossing is odd, so the
            // result is true.
            int k;
            int count = 0;
            for(int i = 0 ; i < vertexes.size() ; i++) {
                List<Integer> vertex = vertexes.get(i);
                // 次の頂点(最後の頂点の次は最初の頂点)
                List<Integer> next = vertexes.get((i + 1) % vertexes.size());
                // 水平な辺は判定線と交わらないので判定を行わない
                if(next.get(1).intValue() == vertex.get(1).intValue()) {
                    continue;
                }
                // 判定線 y = pointy と辺を含む直線との交点のx座標を求める.
                k = ((next.get(0) - vertex.get(0)) * pointy - (vertex.get(1) * next.get(0) - vertex.get(0) * next.get(1))) / (next.get(1) - vertex.get(1));
                // 交点がタップ位置より右側にあり、辺の両端点の間にある場合のみカウントする.
                if(k < pointx || (vertex.get(1) > pointy) == (next.get(1) > pointy)) {
                    continue;
                }
                count++;
            }
            // An odd number of crossings means the point lies inside. Zero or an even number means
            // it lies outside.
            return count % 2 == 1;
        }
    }
}
