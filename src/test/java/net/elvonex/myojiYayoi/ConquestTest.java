/*
 * Walks the five conquest maps and their battle screens, with a player named in preferences and
 * 500 rice. Maps, battle screens and backgrounds share an index across three arrays, and target,
 * villages and call pick each map's data by that index, calling data methods by name with a
 * map-number suffix. Taps are sent as ACTION_UP events at village coordinates scaled by density,
 * and drawn reads the map back as pixels. Battles are won with fitted axes or lost without them,
 * and outcomes are read from dialogs, rice, history and control counts.
 */
package net.elvonex.myojiYayoi;

import static net.elvonex.myojiYayoi.TestSupport.click;
import static net.elvonex.myojiYayoi.TestSupport.message;
import static net.elvonex.myojiYayoi.TestSupport.next;
import static net.elvonex.myojiYayoi.TestSupport.start;
import static net.elvonex.myojiYayoi.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.myoji_yurai.util.string.IneCrypt;

/** Conquest: the five maps around the village (select, pay, attack) and their battles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConquestTest {
    /**
     * MAPS, BATTLES and BACKGROUNDS are indexed together, from map 0 to map 4.
     */
    private static final Class<?>[] MAPS = {AroundVillageActivity.class, AroundVillage2Activity.class,
            AroundVillage3Activity.class, AroundVillage4Activity.class, AroundVillage5Activity.class};
    private static final Class<?>[] BATTLES = {AroundVillageBattleActivity.class, AroundVillage2BattleActivity.class,
            AroundVillage3BattleActivity.class, AroundVillage4BattleActivity.class, AroundVillage5BattleActivity.class};
    private static final int[] BACKGROUNDS = {R.drawable.around_map, R.drawable.around_map2, R.drawable.around_map3,
            R.drawable.around_map4, R.drawable.around_map5};

    private Context app;
    private MyojiYayoiUserData user;
    private MyojiYayoiData data;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        // The registered player (the stand-in server is not needed on these screens).
        TestSupport.prefs(app).edit().putString("myoji", "弥生").commit();
        IneCrypt.setInePoints(app, 500L);
        user = MyojiYayoiUserData.getInstance(app, app.getAssets());
        data = MyojiYayoiData.getInstance(app, app.getAssets());
    }

    @Test
    public void eachMapAttacksItsNeighbourForRiceAndEachBattleWonTakesTheVillage() throws Exception {
        equip();
        user.insertResident("弥生", 500, "0", "1");
        VillageActivity village = (VillageActivity) start(VillageActivity.class, null);
        village.findViewById(R.id.aroundVillageButton).performClick();
        assertEquals(MAPS[0].getName(), next(village));
        for (int i = 0; i < 5; i++) {
            Activity map = start(MAPS[i], new Intent(app, MAPS[i]));
            Map row = target(i);
            String target = row.get("village_name").toString();
            // Each map counts its own conquests, so every map starts at 0 whatever the earlier
            // maps won.
            assertEquals("弥生村 制圧数0", text(map, R.id.titleTextView));
            assertEquals(BACKGROUNDS[i], shadowOf(map.findViewById(R.id.linearLayout).getBackground()).getCreatedFromResId());
            if (i == 0) {
                tap(map, own());   // the player's own village: named, but not to be attacked
                assertEquals("弥生村", text(map, R.id.selectedVillageTextView));
                assertFalse(map.findViewById(R.id.attackButton).isEnabled() || map.findViewById(R.id.allianceButton).isEnabled());
            }
            int[] at = tap(map, row);
            // Maps 0 and 1 add 村 to the village name; later maps show the name as stored.
            assertEquals(i < 2 ? target + "村" : target, text(map, R.id.selectedVillageTextView));
            // The selected village is drawn over the map at the tapped point.
            assertTrue(drawn(map, at));
            assertTrue(map.findViewById(R.id.attackButton).isEnabled() && map.findViewById(R.id.allianceButton).isEnabled());

            // 7999 is one below the 8000 cost, so the attack is refused, nothing starts and no
            // rice is taken.
            IneCrypt.setInePoints(map, 7999);
            assertNull(attack(map));
            assertEquals("稲が足りません。次回のために稲チャージしますか？", message(ShadowAlertDialog.getLatestAlertDialog()));
            assertEquals(7999, IneCrypt.getInePoints(map));
            IneCrypt.setInePoints(map, 10000);
            Intent intent = attack(map);
            // 10000 less the 8000 cost leaves 2000, recorded as the newest history entry.
            assertEquals(2000, IneCrypt.getInePoints(map));
            Map paid = (Map) user.getIneUseHistory().get(0);
            assertEquals("制圧 -8000", paid.get("item_name") + " " + paid.get("ine"));
            assertEquals(BATTLES[i].getName(), intent.getComponent().getClassName());
            // The chosen village's row reaches the battle as a serializable extra.
            assertEquals(target, ((Map) intent.getSerializableExtra("aroundVillageMap")).get("village_name"));

            Activity battle = start(BATTLES[i], intent);
            assertTrue(text(battle, R.id.titleTextView).startsWith(target));
            assertEquals("x 800000", text(battle, R.id.powerRateTextView));
            // Tapping the village text lists the fitted equipment in a dialog with one row: the
            // axes, with their count grouped by commas.
            battle.findViewById(R.id.villageTextView).performClick();
            ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            assertEquals(1, items.getAdapter().getCount());
            assertEquals("金のオノ x80,000", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.nameTextView)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();
            TextView won = fight(battle);
            assertEquals("戦いに勝利!!20,000稲獲得", won.getText().toString());
            // The win adds 20000 to the 2000 left after paying.
            assertEquals(22000, IneCrypt.getInePoints(battle));
            // The control count is read per map through call, from getUnderControllAroundVillage
            // on map 0 and the suffixed methods on the others.
            assertEquals(1, call(user, "getUnderControllAroundVillage", i));
            ViewGroup panel = (ViewGroup) won.getParent();
            TestSupport.assertShares(battle, panel.getChildAt(1), panel.getChildAt(2), panel.getChildAt(3), target);
            // Child 4 of the win panel returns to the same map.
            panel.getChildAt(4).performClick();
            Intent back = shadowOf(battle).getNextStartedActivity();
            assertEquals(MAPS[i].getName(), back.getComponent().getClassName());
            map = start(MAPS[i], back);
            assertEquals("弥生村 制圧数1", text(map, R.id.titleTextView));
            assertTrue(drawn(map, at));   // now under control
        }
    }

    @Test
    public void theLastConquestOfEachMapGivesItsRewardAndOpensTheNextStage() throws Exception {
        equip();
        String ship = "次へ進むには船が必要です";
        // For each map, the message the area button gives before the map is finished; null on the
        // last map, where it is not checked.
        String[] notYet = {ship, "あと一つ一番下の方にある地域が残っています！", ship, ship, null};
        String[] reward = {"川を渡る木の船", "青銅の橋", "卑弥呼の金印と海を渡る銀の船", "対馬・一支を制圧しました", "狗邪韓国の乱を鎮圧しました"};
        // Only the first three maps give an item, shown in a custom dialog; the last two end with
        // a plain alert.
        int[] rewardItem = {196, 197, 198};
        // Where the win on each map leads next.
        Class<?>[] after = {MAPS[0], MAPS[1], CaveActivity.class, UnityActivity.class, GameOverActivity.class};
        for (int i = 0; i < 5; i++) {
            Activity map = start(MAPS[i], new Intent(app, MAPS[i]));
            Map target = target(i);
            for (Map village : villages(i)) {   // every other village is already taken
                Object id = village.get("village_id");
                // Skips the target and the player's own village, kind 9.
                if (!id.equals(target.get("village_id")) && !"9".equals(village.get("village_kind"))) {
                    // Maps 0 and 1 already hold their villages in user data, so those rows are
                    // updated; on maps 2 to 4 a row is inserted for each taken village.
                    if (i < 2) call(user, "updateAroundVillage", i, "1", id);
                    else call(user, "insertAroundVillage", i, id, village.get("village_name"), "1");
                }
            }
            // Pressed before the last conquest, the area button only explains what is still
            // missing.
            map.findViewById(R.id.areaButton).performClick();
            if (notYet[i] != null) {
                assertEquals(notYet[i], message(ShadowAlertDialog.getLatestAlertDialog()));
            }

            // The map is opened again so it reads the villages marked above.
            map = start(MAPS[i], new Intent(app, MAPS[i]));
            tap(map, target);
            // Exactly the cost, so the attack goes ahead.
            IneCrypt.setInePoints(map, 8000);
            Activity battle = start(BATTLES[i], attack(map));
            ((ViewGroup) fight(battle).getParent()).getChildAt(4).performClick();
            if (i < 3) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString().contains(reward[i]));
                assertTrue(user.isOwnedItem(rewardItem[i]));
                dialog.findViewById(R.id.okButton).performClick();
            } else {
                assertEquals(reward[i], message(ShadowAlertDialog.getLatestAlertDialog()));
                click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
            }
            assertEquals(after[i].getName(), next(battle));

            map = start(MAPS[i], new Intent(app, MAPS[i]));
            map.findViewById(R.id.areaButton).performClick();
            // Once finished, the area button opens the next map; the last map wraps to map 0
            // through % 5.
            assertEquals(MAPS[(i + 1) % 5].getName(), next(map));
        }
    }

    @Test
    public void aLostBattleCarriesResidentsOffAndReturnsToTheMap() throws Exception {
        // Unequipped, a village this large makes the enemy's every hit fatal.
        user.insertResident("鈴木", 100000, "0", "0");
        Activity map = start(MAPS[0], new Intent(app, MAPS[0]));
        tap(map, target(0));
        // Only 8000 is set, so paying leaves nothing for the second half of the test.
        IneCrypt.setInePoints(map, 8000);
        Activity battle = start(BATTLES[0], attack(map));
        assertEquals("弥生村の情報:装備なし", text(battle, R.id.villageTextView));
        battle.findViewById(R.id.startButton).performClick();
        // Waits for the defeat dialog by its title.
        assertTrue(TestSupport.idleUntil(() -> "戦いに敗北・・・".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("次回の戦いに向け、装備を強化してください！", message(ShadowAlertDialog.getLatestAlertDialog()));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        int taken = 100000 - user.getMyojiPopulation("鈴木");
        assertTrue(taken >= 10 && taken <= 14);
        assertEquals("鈴木族" + taken + "人が連れ去られました", message(ShadowAlertDialog.getLatestAlertDialog()));
        // A loss adds no conquest to map 0.
        assertEquals(0, user.getUnderControllAroundVillage());
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        Intent back = shadowOf(battle).getNextStartedActivity();
        assertEquals(MAPS[0].getName(), back.getComponent().getClassName());

        // Back on the map with no rice left, the next attack offers a charge instead.
        map = start(MAPS[0], back);
        tap(map, target(0));
        // With no rice left the attack is refused, and the charge offer's positive button opens
        // the charge screen.
        assertNull(attack(map));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(ChargeActivity.class.getName(), next(map));
    }

    @Test
    public void aTapNearAVillagesSideSelectsItAndItsBattleOutlivesARecreation() throws Exception {
        for (int i = 0; i < 5; i++) {
            Activity map = start(MAPS[i], new Intent(app, MAPS[i]));
            Map row = target(i);
            int[] c = corners(row);
            // a quarter of the way from the middle of the left side to the centre
            touch(map, new int[] {(7 * (c[0] + c[4]) + c[2] + c[6]) / 16, (7 * (c[1] + c[5]) + c[3] + c[7]) / 16});
            assertEquals(i < 2 ? row.get("village_name") + "村" : row.get("village_name"), text(map, R.id.selectedVillageTextView));
            IneCrypt.setInePoints(map, 8000);
            // recreate checks that the battle still finds its village from the Intent after the
            // activity is rebuilt.
            Activity battle = Robolectric.buildActivity(BATTLES[i].asSubclass(Activity.class), attack(map)).setup().recreate().get();
            assertTrue(text(battle, R.id.titleTextView).startsWith(row.get("village_name").toString()));
        }
    }

    /** 80000 golden axes (effect 5 each) fitted: every hit kills the enemy, the enemy's hits fall to 1 pixel. */
    private void equip() {
        user.insertItem(data.getItem(36), 80000);
        user.fitItem(36, "1");
    }

    /** Presses attack and confirms "攻める"; returns the screen it started, if any. */
    private static Intent attack(Activity map) {
        map.findViewById(R.id.attackButton).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Null when the map started nothing, as when rice is short.
        return shadowOf(map).getNextStartedActivity();
    }

    /** Taps the village as a player does, in its upper half (its top corners and the crossing of its diagonals); the point. */
    private static int[] tap(Activity map, Map village) {
        int[] c = corners(village);
        double dx1 = c[6] - c[0], dy1 = c[7] - c[1], dx2 = c[4] - c[2], dy2 = c[5] - c[3];
        // t is where the top-left to bottom-right diagonal meets the other one, solved with cross
        // products, and the point is the centroid of the two top corners and that crossing. For
        // corners (0,0), (12,0), (0,12), (12,12), t = 144 / 288 = 0.5, the crossing is (6,6) and
        // the point is (6,2).
        double t = ((c[2] - c[0]) * dy2 - (c[3] - c[1]) * dx2) / (dx1 * dy2 - dy1 * dx2);
        int[] at = {(int) Math.round((2 * c[0] + c[2] + t * dx1) / 3), (int) Math.round((2 * c[1] + c[3] + t * dy1) / 3)};
        touch(map, at);
        return at;
    }

    /** The village's corners: top-left x, y, top-right x, y, bottom-left x, y, bottom-right x, y. */
    private static int[] corners(Map village) {
        String[] keys = {"top_left_x", "top_left_y", "top_right_x", "top_right_y", "bottom_left_x", "bottom_left_y", "bottom_right_x", "bottom_right_y"};
        int[] c = new int[8];
        for (int i = 0; i < 8; i++) {
            // toString lets the stored values be numbers or strings.
            c[i] = Integer.parseInt(village.get(keys[i]).toString());
        }
        return c;
    }

    /** Lifts a finger from the map at that point. */
    private static void touch(Activity map, int[] at) {
        ViewGroup layout = map.findViewById(R.id.linearLayout);
        float density = map.getResources().getDisplayMetrics().density;
        // The map view is the layout's last child. Coordinates are in dp and scaled by density,
        // and a single ACTION_UP is enough to select a village.
        layout.getChildAt(layout.getChildCount() - 1).dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at[0] * density, at[1] * density, 0));
    }

    /** Whether the map, drawn, shows a village overlay at that point. */
    private static boolean drawn(Activity map, int[] at) {
        ViewGroup layout = map.findViewById(R.id.linearLayout);
        float density = map.getResources().getDisplayMetrics().density;
        // A 330 dp square is drawn, so the checked point must fall inside it.
        Bitmap bitmap = Bitmap.createBitmap((int) (330 * density), (int) (330 * density), Bitmap.Config.ARGB_8888);
        layout.getChildAt(layout.getChildCount() - 1).draw(new Canvas(bitmap));
        // A non-zero alpha means something was painted at that point.
        return Color.alpha(bitmap.getPixel((int) (at[0] * density), (int) (at[1] * density))) != 0;
    }

    /** Starts the fight and waits for the win panel; returns its title. */
    private static TextView fight(Activity battle) throws Exception {
        battle.findViewById(R.id.startButton).performClick();
        View root = battle.getWindow().getDecorView();
        // The looper runs until text starting the win panel is found.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.findText(root, "戦いに勝利") != null));
        return TestSupport.findText(root, "戦いに勝利");
    }

    /** The village first attacked on each map: a neighbour of the player's own village on map 1, the fixed start elsewhere. */
    private Map target(int map) throws Exception {
        if (map == 0) {
            // attack_village_id is a comma-separated list, and its first id is the neighbour
            // attacked.
            return user.getAroundVillage(Integer.parseInt(own().get("attack_village_id").toString().split(",")[0]));
        }
        // Map 1 starts from the row at index 3, the other maps from index 0.
        return villages(map).get(map == 1 ? 3 : 0);
    }

    /** The player's own village on map 1, named after the player. */
    private Map own() throws Exception {
        for (Map village : villages(0)) {
            // Kind 9 marks the player's village.
            if ("9".equals(village.get("village_kind"))) {
                return village;
            }
        }
        throw new AssertionError("no own village");
    }

    /** Maps 1 and 2 keep their villages in the user data, maps 3 to 5 in the master data. */
    @SuppressWarnings("unchecked")
    private List<Map> villages(int map) throws Exception {
        return (List<Map>) (map < 2 ? call(user, "getAroundVillages", map) : call(data, "getAroundVillage", map));
    }

    /** The data method for a map: NAME on map 1, NAME2 to NAME5 on the others. */
    private static Object call(Object on, String name, int map, Object... args) throws Exception {
        for (Method method : on.getClass().getMethods()) {
            // Map 0 uses the bare name and map k adds k+1, so getAroundVillages on map 1 becomes
            // getAroundVillages2. The first public method with that name and argument count is
            // invoked.
            if (method.getName().equals(name + (map == 0 ? "" : map + 1)) && method.getParameterCount() == args.length) {
                return method.invoke(on, args);
            }
        }
        throw new NoSuchMethodException(name + (map + 1));
    }
}
