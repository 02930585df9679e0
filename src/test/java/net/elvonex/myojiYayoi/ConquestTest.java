package net.elvonex.myojiYayoi;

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
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.myoji_yurai.util.string.IneCrypt;

/** Conquest: the five maps around the village (select, pay, attack) and their battles. */
@RunWith(RobolectricTestRunner.class)
public class ConquestTest {
    private static final Class<?>[] MAPS = {AroundVillageActivity.class, AroundVillage2Activity.class,
            AroundVillage3Activity.class, AroundVillage4Activity.class, AroundVillage5Activity.class};
    private static final Class<?>[] BATTLES = {AroundVillageBattleActivity.class, AroundVillage2BattleActivity.class,
            AroundVillage3BattleActivity.class, AroundVillage4BattleActivity.class, AroundVillage5BattleActivity.class};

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
        // 8000 golden axes (effect 5 each) make every attack win: the enemy's hits fall to 1 pixel.
        user.insertItem(data.getItem(36), 8000);
        user.fitItem(36, "1");
        user.insertResident("弥生", 500, "0", "1");
        VillageActivity village = Robolectric.buildActivity(VillageActivity.class).setup().get();
        village.findViewById(R.id.aroundVillageButton).performClick();
        assertEquals(MAPS[0].getName(), shadowOf(village).getNextStartedActivity().getComponent().getClassName());

        for (int i = 0; i < 5; i++) {
            Activity map = start(MAPS[i], new Intent(app, MAPS[i]));
            String target = target(i);
            assertEquals("弥生村 制圧数0", text(map, R.id.titleTextView));
            if (i == 0) {
                tap(map, "弥生");   // the player's own village: shown, but no attack on it
                assertEquals("弥生村", text(map, R.id.selectedVillageTextView));
                assertFalse(map.findViewById(R.id.attackButton).isEnabled());
            }
            tap(map, target);
            assertTrue(map.findViewById(R.id.attackButton).isEnabled());

            IneCrypt.setInePoints(map, 7999);
            assertNull(attack(map));
            assertEquals("稲が足りません。次回のために稲チャージしますか？", message(ShadowAlertDialog.getLatestAlertDialog()));
            assertEquals(7999, IneCrypt.getInePoints(map));

            IneCrypt.setInePoints(map, 10000);
            Intent intent = attack(map);
            assertEquals(2000, IneCrypt.getInePoints(map));
            Map paid = (Map) user.getIneUseHistory().get(0);
            assertEquals("制圧", paid.get("item_name"));
            assertEquals(-8000L, paid.get("ine"));
            assertEquals(BATTLES[i].getName(), intent.getComponent().getClassName());
            assertEquals(target, ((Map) intent.getSerializableExtra("aroundVillageMap")).get("village_name"));

            Activity battle = start(BATTLES[i], intent);
            assertTrue(text(battle, R.id.titleTextView).startsWith(target));
            assertEquals("x 80000", text(battle, R.id.powerRateTextView));
            battle.findViewById(R.id.villageTextView).performClick();
            ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
            assertEquals(1, items.getAdapter().getCount());
            assertEquals("金のオノ x8,000", ((TextView) items.getAdapter().getView(0, null, items).findViewById(R.id.nameTextView)).getText().toString());
            ShadowDialog.getLatestDialog().findViewById(R.id.okButton).performClick();

            TextView won = fight(battle);
            assertEquals("戦いに勝利!!20,000稲獲得", won.getText().toString());
            assertEquals(22000, IneCrypt.getInePoints(battle));
            assertEquals(1, conquered(i));
            ViewGroup panel = (ViewGroup) won.getParent();
            TestSupport.assertShares(battle, panel.getChildAt(1), panel.getChildAt(2), panel.getChildAt(3), target);
            panel.getChildAt(4).performClick();
            Intent back = shadowOf(battle).getNextStartedActivity();
            assertEquals(MAPS[i].getName(), back.getComponent().getClassName());
            assertEquals("弥生村 制圧数1", text(start(MAPS[i], back), R.id.titleTextView));
        }
    }

    @Test
    public void theLastConquestOfEachMapGivesItsRewardAndOpensTheNextStage() throws Exception {
        user.insertItem(data.getItem(36), 8000);
        user.fitItem(36, "1");
        String[] notYet = {"次へ進むには船が必要です", "あと一つ一番下の方にある地域が残っています！", "次へ進むには船が必要です", "次へ進むには船が必要です", null};
        String[] reward = {"川を渡る木の船", "青銅の橋", "卑弥呼の金印と海を渡る銀の船", "対馬・一支を制圧しました", "狗邪韓国の乱を鎮圧しました"};
        int[] rewardItem = {196, 197, 198, 0, 0};
        Class<?>[] after = {MAPS[0], MAPS[1], CaveActivity.class, UnityActivity.class, GameOverActivity.class};
        for (int i = 0; i < 5; i++) {
            Activity map = start(MAPS[i], new Intent(app, MAPS[i]));
            String target = target(i);
            for (Map village : villages(i)) {
                if (!village.get("village_name").equals(target) && !"9".equals(village.get("village_kind"))) {
                    conquer(i, (Integer) village.get("village_id"), village.get("village_name").toString());
                }
            }
            map.findViewById(R.id.areaButton).performClick();
            if (notYet[i] != null) {
                assertEquals(notYet[i], message(ShadowAlertDialog.getLatestAlertDialog()));
            }

            map = start(MAPS[i], new Intent(app, MAPS[i]));
            tap(map, target);
            IneCrypt.setInePoints(map, 8000);
            Activity battle = start(BATTLES[i], attack(map));
            ViewGroup panel = (ViewGroup) fight(battle).getParent();
            panel.getChildAt(4).performClick();
            if (i < 3) {
                Dialog dialog = ShadowDialog.getLatestDialog();
                assertTrue(((TextView) dialog.findViewById(R.id.messageTextView)).getText().toString().contains(reward[i]));
                assertTrue(user.isOwnedItem(rewardItem[i]));
                dialog.findViewById(R.id.okButton).performClick();
            } else {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(reward[i], message(dialog));
                click(dialog, AlertDialog.BUTTON_NEGATIVE);
            }
            assertEquals(after[i].getName(), shadowOf(battle).getNextStartedActivity().getComponent().getClassName());

            map = start(MAPS[i], new Intent(app, MAPS[i]));
            map.findViewById(R.id.areaButton).performClick();
            assertEquals(MAPS[(i + 1) % 5].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void aLostBattleCarriesResidentsOffAndReturnsToTheMap() throws Exception {
        // Unequipped, a village this large makes the enemy's every hit fatal.
        user.insertResident("鈴木", 100000, "0", "0");
        Activity map = start(MAPS[0], new Intent(app, MAPS[0]));
        tap(map, target(0));
        IneCrypt.setInePoints(map, 8000);
        Activity battle = start(BATTLES[0], attack(map));
        assertEquals("弥生村の情報:装備なし", text(battle, R.id.villageTextView));
        battle.findViewById(R.id.startButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> "戦いに敗北・・・".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog lost = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("次回の戦いに向け、装備を強化してください！", message(lost));
        click(lost, AlertDialog.BUTTON_NEGATIVE);
        int taken = 100000 - user.getMyojiPopulation("鈴木");
        assertTrue(taken >= 10 && taken <= 14);
        AlertDialog carried = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("鈴木族" + taken + "人が連れ去られました", message(carried));
        assertEquals(0, conquered(0));
        assertEquals(0, IneCrypt.getInePoints(battle));
        click(carried, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(MAPS[0].getName(), shadowOf(battle).getNextStartedActivity().getComponent().getClassName());
    }

    private static Activity start(Class<?> type, Intent intent) {
        return Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A dialog button hands its click to the main looper. */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Presses attack and confirms "攻める"; returns the screen it started, if any. */
    private static Intent attack(Activity map) {
        map.findViewById(R.id.attackButton).performClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        return shadowOf(map).getNextStartedActivity();
    }

    /** Taps across the map, as a player looks for a village, until the named one is selected. */
    private static void tap(Activity map, String name) {
        long t0 = System.currentTimeMillis();
        try { tap0(map, name); } finally { System.out.println("TAP " + name + " " + (System.currentTimeMillis() - t0)); }
    }

    private static void tap0(Activity map, String name) {
        ViewGroup layout = map.findViewById(R.id.linearLayout);
        View view = layout.getChildAt(layout.getChildCount() - 1);
        TextView selected = map.findViewById(R.id.selectedVillageTextView);
        float density = map.getResources().getDisplayMetrics().density;
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        for (int step = 4; step > 0; step /= 2) {
            for (int y = 0; y < 330; y += step) {
                for (int x = 0; x < 330; x += step) {
                    up.setLocation(x * density, y * density);
                    view.dispatchTouchEvent(up);
                    String shown = selected.getText().toString();
                    if (shown.equals(name) || shown.equals(name + "村")) {
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no place on the map selects " + name);
    }

    /** Starts the fight and waits for the win panel; returns its title. */
    private static TextView fight(Activity battle) throws Exception {
        battle.findViewById(R.id.startButton).performClick();
        View root = battle.getWindow().getDecorView();
        assertTrue(TestSupport.idleUntil(() -> TestSupport.findText(root, "戦いに勝利") != null));
        return TestSupport.findText(root, "戦いに勝利");
    }

    /** The village first attacked on each map: a neighbour of the player's own village on map 1, the fixed start elsewhere. */
    private String target(int map) {
        if (map == 0) {
            for (Map village : villages(0)) {
                if ("9".equals(village.get("village_kind"))) {
                    int id = Integer.parseInt(village.get("attack_village_id").toString().split(",")[0]);
                    return user.getAroundVillage(id).get("village_name").toString();
                }
            }
        }
        return villages(map).get(map == 1 ? 3 : 0).get("village_name").toString();
    }

    private List<Map> villages(int map) {
        switch (map) {
            case 0: return user.getAroundVillages();
            case 1: return user.getAroundVillages2();
            case 2: return data.getAroundVillage3();
            case 3: return data.getAroundVillage4();
            default: return data.getAroundVillage5();
        }
    }

    private void conquer(int map, int id, String name) {
        switch (map) {
            case 0: user.updateAroundVillage("1", id); break;
            case 1: user.updateAroundVillage2("1", id); break;
            case 2: user.insertAroundVillage3(id, name, "1"); break;
            case 3: user.insertAroundVillage4(id, name, "1"); break;
            default: user.insertAroundVillage5(id, name, "1");
        }
    }

    private int conquered(int map) {
        switch (map) {
            case 0: return user.getUnderControllAroundVillage();
            case 1: return user.getUnderControllAroundVillage2();
            case 2: return user.getUnderControllAroundVillage3();
            case 3: return user.getUnderControllAroundVillage4();
            default: return user.getUnderControllAroundVillage5();
        }
    }
}
