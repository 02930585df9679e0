/*
 * Exercises VillageActivity with native graphics, so the drawn map can be read pixel by pixel.
 * setUp registers 佐藤 with 500 rice on new databases. open() closes the previous village before
 * building the next one, and close() also runs after each test. quiet() renews every timer in
 * TIMERS and marks today's bonus as taken, so nothing is due. Each test then changes one thing: a
 * purchase intent, server presents, a missing bonus date or one overdue timer. tap() turns tile
 * coordinates into screen points with the map's diamond layout.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;
import net.myoji_yurai.util.string.IneCrypt;

/** The village: map, building, buttons, presents, the login bonus, the timed events, the review prompt, other apps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VillageTest {
    /**
     * Both are milliseconds, the unit of System.currentTimeMillis and of the stored timers.
     */
    private static final long MIN = 60_000L, DAY = 24 * 60 * MIN;
    /**
     * These are all the preference keys quiet() sets to now. A timer missing from this list would
     * keep whatever value it had and could make an event due during a test.
     */
    private static final String[] TIMERS = {"battleTime", "visitTime", "yamatoTime", "godTime", "comeOverTime", "shamanTime", "exorcistTime",
        "evalDialogTime", "lastCommingUpTime", "fruitsTime", "silkTime", "persimmonTime", "mountainTime", "chestnutTime", "fieldTime", "peachTime"};
    private ActivityController<VillageActivity> current;
    private Context app;
    private MyojiYayoiUserData ud;
    private MyojiYayoiData md;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        ud = MyojiYayoiUserData.getInstance(app, app.getAssets());
        md = MyojiYayoiData.getInstance(app, app.getAssets());
        TestSupport.registerPlayer(app, "佐藤");
    }

    /** Leaves the open village (its timer stops), as the screens it starts do. */
    @After
    public void close() {
        // Pausing, stopping and destroying in that order follows the lifecycle the village goes
        // through when a started screen replaces it.
        if (current != null) current.pause().stop().destroy();
        current = null;
    }

    private VillageActivity open(Intent intent) {
        close();
        current = Robolectric.buildActivity(VillageActivity.class, intent).setup();
        return current.get();
    }

    private Intent with(String key, java.io.Serializable value) {
        return new Intent(app, VillageActivity.class).putExtra(key, value);
    }

    /** Every timer just renewed and today's bonus taken (nothing due), except what the test changes. */
    private SharedPreferences.Editor quiet() {
        long now = System.currentTimeMillis();
        // lastBootTime 20 minutes ago marks a returning player, and a loginBonusDate of today
        // means the bonus was already given.
        SharedPreferences.Editor e = TestSupport.prefs(app).edit().putLong("lastBootTime", now - 20 * MIN).putInt("loginBonusDate", today());
        for (String k : TIMERS) e.putLong(k, now);
        // The editor is returned without committing, so callers can add their own change before
        // commit().
        return e.putBoolean("seller", true);
    }

    private static int today() {
        // The date in yyyyMMdd form read as one int, the same form the village stores in
        // loginBonusDate.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
    }

    /** The middle of tile (x, y) as the map draws it: a 64x64 dp image whose lower half is the tile. */
    private static float[] tile(VillageActivity v, int x, int y) {
        float d = v.getResources().getDisplayMetrics().density;
        // For mapSize 5, density 1 and tile (2,2): x = 4*32 + 0 + 32 = 160 and y = 4*16 + 48 =
        // 112. The +32 and +48 put the point in the middle of the image's lower half.
        return new float[] {((v.mapSize - 1) * 32 + (x - y) * 32 + 32) * d, ((x + y) * 16 + 48) * d};
    }

    private static void tap(VillageActivity v, int x, int y) {
        float[] p = tile(v, x, y);
        // A single ACTION_UP at the point is enough for the view to pick the plot, as the tests
        // below rely on.
        v.villageView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, p[0], p[1], 0));
    }

    private static String started(VillageActivity v) {
        return shadowOf(v).getNextStartedActivity().getComponent().getClassName();
    }

    private static String answer(int button) {
        // Clicks the button on the latest alert dialog, lets its posted click run, and returns
        // that dialog's message, not the message of any dialog the click opens.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(d).getMessage().toString();
    }

    @Test
    public void aNewVillageShowsItsFirstBuildingsRiceAndRankAndTheCarpenterMovesThem() {
        // Rank 26 is shown as 正三位 on the village bar.
        TestSupport.prefs(app).edit().putInt("officeRank", 26).commit();
        ud.insertItem(md.getItem(189));
        VillageActivity v = open(with("firstTime", true)); // as GameStart2Activity sends
        // The firstTime extra places two starting buildings.
        assertEquals(2, ud.getBuilding().size());
        assertEquals("500", TestSupport.text(v, R.id.ineTextView));
        assertEquals("正三位", TestSupport.text(v, R.id.officeRankTextView));
        // The bitmap is mapSize*64 wide and (mapSize+1)*32 high: the whole diamond of tiles plus
        // the upper half of the top tile's image.
        Bitmap map = Bitmap.createBitmap(v.mapSize * 64, (v.mapSize + 1) * 32, Bitmap.Config.ARGB_8888);
        v.villageView.draw(new Canvas(map));
        // Each row holds tile x, tile y and a key into buildingBitmapMap: 73 and 74 are the two
        // first buildings, and 0 is the one drawn on empty tiles. Pixel (64,96) of that bitmap
        // must equal the map pixel at the tile's middle.
        for (int[] t : new int[][] {{2, 2, 73}, {2, 3, 74}, {0, 0, 0}, {4, 4, 0}}) {
            float[] p = tile(v, t[0], t[1]);
            assertEquals(v.buildingBitmapMap.get(t[2]).getPixel(64, 96), map.getPixel((int) p[0], (int) p[1]));
        }

        // In carpenter mode the first tap picks the building at (2,2) and the second the empty
        // plot (4,0). Put moves the building, so the count stays 2.
        v.findViewById(R.id.carpenterImageButton).performClick();
        tap(v, 2, 2);
        tap(v, 4, 0);
        v.findViewById(R.id.putButton).performClick();
        assertNull(v.getBuilding(2, 2));
        assertEquals(73, v.getBuilding(4, 0).get("item_id"));
        assertEquals(2, ud.getBuilding().size());
    }

    @Test
    public void aBoughtBuildingGoesOnTheTappedEmptyPlotAndIsPaidFor() {
        // 3000 rice covers the 2000 that building 73 costs below.
        IneCrypt.setInePoints(app, 3000);
        ud.insertBuilding(md.getItem(74), 1, 1);
        VillageActivity v = open(with("purchaseBuilding", (HashMap) md.getItem(73))); // as ItemVillageActivity sends
        // Put with no plot chosen, and a tap on the taken plot (1,1), change nothing: still one
        // building and 3000 rice.
        v.findViewById(R.id.putButton).performClick(); // no plot chosen yet
        tap(v, 1, 1); // a taken plot is not chosen
        v.findViewById(R.id.putButton).performClick();
        assertEquals(1, ud.getBuilding().size());
        assertEquals(3000, IneCrypt.getInePoints(app));

        tap(v, 3, 2);
        v.findViewById(R.id.putButton).performClick();
        assertEquals(73, v.getBuilding(3, 2).get("item_id"));
        assertEquals(2, ud.getBuilding().size());
        // 3000 - 2000 leaves 1000, and the history records -2000 under the building's name.
        assertEquals(1000, IneCrypt.getInePoints(app));
        assertEquals("1000", TestSupport.text(v, R.id.ineTextView));
        Map last = (Map) ud.getIneUseHistory().get(0);
        assertEquals("竪穴住居", last.get("item_name"));
        assertEquals(-2000L, last.get("ine"));
    }

    @Test
    public void theButtonsOpenOtherAppsSwitchTheMapAndOpenTheirScreens() {
        ud.insertResident("田中", 2000, "1", "0");
        quiet().commit();
        VillageActivity v = open(null);
        v.findViewById(R.id.otherButton).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.sengokuButton).performClick(); // not installed: its page
        assertEquals("https://www.game-studio.example/landingpage/Sengoku1/", shadowOf(v).getNextStartedActivity().getDataString());
        d.findViewById(R.id.walkerButton).performClick(); // this game itself is installed: its launcher
        assertEquals(SplashActivity.class.getName(), started(v));
        d.findViewById(R.id.closeButton).performClick();
        // Closing the other-apps dialog leaves no dialog showing and isEvent cleared.
        assertFalse(d.isShowing() || v.isEvent);

        // villageButton toggles between the second map, which has no buildings here, and the first
        // map, with mapSize following the matching preference.
        v.findViewById(R.id.villageButton).performClick();
        assertEquals(TestSupport.prefs(app).getInt("map2Size", 0), v.mapSize);
        assertEquals(0, v.buildings.size());
        v.findViewById(R.id.villageButton).performClick();
        assertEquals(TestSupport.prefs(app).getInt("mapSize", 0), v.mapSize);

        Object[][] goes = {{R.id.harvestButton, HarvestActivity.class}, {R.id.residentButton, ResidentListActivity.class},
            {R.id.aroundVillageButton, AroundVillageActivity.class}};
        for (Object[] g : goes) {
            v.findViewById((Integer) g[0]).performClick();
            assertEquals(((Class<?>) g[1]).getName(), started(v));
        }
    }

    @Test
    public void presentsFromTheServerAreCreditedOnce() throws Exception {
        String email = TestSupport.prefs(app).getString("email", "");
        // Presents of 300 and 200 on top of the 500 from registration make the 1000 waited for
        // below, with one history row each.
        GameServer.start().addPresent(email, "お詫び", 300);
        GameServer.start().addPresent(email, "記念", 200);
        quiet().commit();
        VillageActivity v = open(null);
        assertTrue(TestSupport.idleUntil(() -> IneCrypt.getInePoints(app) == 1000));
        assertEquals("1000", TestSupport.text(v, R.id.ineTextView));
        assertEquals(2, ud.getIneUseHistory().size());
        assertTrue(v.isEvent);
        // The negative button dismisses the result, and that dismissal is what clears isEvent.
        assertTrue(answer(AlertDialog.BUTTON_NEGATIVE).endsWith("稲を獲得しました!"));
        assertFalse(v.isEvent);

        // A second village start must not credit the same presents again, so after the looper runs
        // the rice is still 1000.
        open(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1000, IneCrypt.getInePoints(app));
    }

    @Test
    public void theLoginBonusComesOnTheTimerOnceADay() throws Exception {
        // Removing the bonus date makes today's bonus due, while every timer stays quiet.
        quiet().remove("loginBonusDate").commit();
        VillageActivity v = open(null);
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null)); // the first tick, after 5 s
        int date = Calendar.getInstance().get(Calendar.DATE);
        // 500 from registration plus 3000 on the 1st or 15th of the month, otherwise plus 500. On
        // the 15th that gives 3500.
        long rice = 500 + (date == 1 || date == 15 ? 3000 : 500);
        assertEquals(rice, IneCrypt.getInePoints(app));
        assertEquals("" + rice, TestSupport.text(v, R.id.ineTextView));
        assertEquals(today(), TestSupport.prefs(app).getInt("loginBonusDate", 0));
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(v.isEvent);
        v.update(); // not twice a day
        assertEquals(rice, IneCrypt.getInePoints(app));
    }

    /** Sets one timer back by ago (none if key is null), lets the village tick once and follows its dialog. */
    private void due(String key, long ago, Class<?> screen) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor e = quiet();
        if (key != null) e.putLong(key, now - ago);
        e.commit();
        VillageActivity v = open(null);
        v.update();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Some events hide the positive button, so whichever button is visible is the one that
        // goes on to the event.
        answer(d.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE);
        assertEquals(screen.getName(), started(v));
        // Going on renews the timer to a time no earlier than the one taken before opening.
        if (key != null) assertTrue(key, TestSupport.prefs(app).getLong(key, 0) >= now);
    }

    @Test
    public void timedEventsStartTheirScreensWhenDue() {
        // Each call sets one timer back by the given span, enough for that event to be due, and
        // expects its screen to start. The later calls keep the residents, buildings and items
        // added between them.
        due("godTime", 3 * 60 * MIN, GodActivity.class);
        due("battleTime", 16 * MIN, BattleActivity.class);
        due("comeOverTime", 15 * DAY, ComeOverActivity.class);
        int slot = today() % 7; // which produce visitor may come today, if the village has its building
        // The array maps each slot to the building its produce screen needs, in the same order as
        // the keys and screens below. For example, slot 0 gives item 90, fruitsTime and
        // FruitsActivity.
        ud.insertBuilding(md.getItem(new int[] {90, 183, 234, 187, 235, 186, 236}[slot]), 0, 0);
        due(new String[] {"fruitsTime", "silkTime", "persimmonTime", "mountainTime", "chestnutTime", "fieldTime", "peachTime"}[slot], 7 * DAY,
                new Class<?>[] {FruitsActivity.class, SilkActivity.class, PersimmonActivity.class, MountainActivity.class,
                    ChestnutActivity.class, FieldActivity.class, PeachActivity.class}[slot]);
        // The residents added here and below change the population the village checks for the
        // shaman and Yamato events.
        ud.insertResident("田中", 51, "1", "0");
        due("shamanTime", 21 * DAY, ShamanActivity.class);
        ud.insertResident("田中", 50, "1", "0");
        due("yamatoTime", 21 * DAY, YamatoActivity.class);
        due("exorcistTime", 31 * DAY, ExorcistActivity.class);
        // With no timer changed, owning items 107, 108 and 109 is what brings the Chinese envoy.
        for (int id : new int[] {107, 108, 109}) ud.insertItem(md.getItem(id));
        due(null, 0, ChinaEnvoyActivity.class);
    }

    @Test
    public void theReviewPromptComesAfterThirtyDaysAndItsTaskEndsTheEvent() throws Exception {
        long now = System.currentTimeMillis();
        // 31 days since the last prompt makes the review prompt due.
        quiet().putLong("evalDialogTime", now - 31 * DAY).commit();
        VillageActivity v = open(null);
        v.update();
        assertTrue(v.isEvent);
        assertTrue(TestSupport.idleUntil(() -> !v.isEvent)); // the Play review task completes (it fails: no Play Store here)
        assertTrue(TestSupport.prefs(app).getLong("evalDialogTime", 0) >= now);
        // The prompt opens no screen of its own.
        assertNull(shadowOf(v).getNextStartedActivity());
    }

    @Test
    public void aVisitorWithoutRoomWaitsForAHouseBuiltWithEnoughRice() {
        // One house at (2,2); the tap target (1,3) below is a different, empty plot.
        ud.insertBuilding(md.getItem(73), 2, 2);
        ud.insertResident("田中", 20, "1", "0"); // one house and the second map's 10 are full
        // visitTime 21 minutes ago makes a visitor due.
        quiet().putLong("visitTime", System.currentTimeMillis() - 21 * MIN).commit();
        VillageActivity v = open(null);
        v.update();
        answer(AlertDialog.BUTTON_POSITIVE); // take them in: no room
        answer(AlertDialog.BUTTON_POSITIVE); // build a house (2000): too little rice
        assertEquals("稲が足りません", answer(AlertDialog.BUTTON_NEGATIVE));
        // With 2500 rice the 2000 house can now be paid for.
        IneCrypt.setInePoints(app, 2500);
        answer(AlertDialog.BUTTON_POSITIVE);
        tap(v, 1, 3);
        v.findViewById(R.id.putButton).performClick();
        assertEquals(73, v.getBuilding(1, 3).get("item_id"));
        // Once the house stands the visitor is taken in, making 21, and 2500 - 2000 leaves 500
        // rice.
        assertEquals(21, ud.getPopulation());
        assertEquals(500, IneCrypt.getInePoints(app));
    }
}
