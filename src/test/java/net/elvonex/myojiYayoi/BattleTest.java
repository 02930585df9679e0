/*
 * Drives the battle-related screens under Robolectric, with a player named in preferences and 500
 * rice. It checks dialogs, the rice balance and its use history, resident counts, and the screen
 * each step leads to. Random outcomes are handled by asserting ranges, by branching on the message
 * that appears, or by repeating an action until the rare case occurs. setUp resets the data before
 * each test, so 500 rice and an empty history are the baseline every assertion adds to or
 * subtracts from.
 */
package net.elvonex.myojiYayoi;

import static net.elvonex.myojiYayoi.TestSupport.click;
import static net.elvonex.myojiYayoi.TestSupport.message;
import static net.elvonex.myojiYayoi.TestSupport.next;
import static net.elvonex.myojiYayoi.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import net.myoji_yurai.util.string.IneCrypt;

/** The village attacked (BattleActivity), the end of the conquest (GameOverActivity) and the unified country (UnityActivity). */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
    /**
     * Group 1 is the clan named in the message and group 2 the rice taken; both the escape and the
     * defeat messages must match it whole.
     */
    private static final Pattern ROBBED = Pattern.compile("^(.+)族\\d+人に(\\d+)稲を奪われました$");

    private Context app;
    private MyojiYayoiUserData user;
    private MyojiYayoiData data;

    @Before
    public void setUp() throws Exception {
        // Clears stored game data first, so the singletons fetched below see only this test's
        // setup.
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        // The registered player (the stand-in server is not needed on these screens).
        TestSupport.prefs(app).edit().putString("myoji", "弥生").commit();
        IneCrypt.setInePoints(app, 500L);
        user = MyojiYayoiUserData.getInstance(app, app.getAssets());
        data = MyojiYayoiData.getInstance(app, app.getAssets());
    }

    @Test
    public void anEnemyAppearsInTheVillageAndTheBattleScreenShowsIt() throws Exception {
        // Back in the village (first opened an hour ago) 16 minutes after the last battle: the enemy comes on the first tick.
        long now = System.currentTimeMillis();
        // Both times are written before the village is built, so its first tick already finds the
        // last battle far enough back.
        TestSupport.prefs(app).edit().putLong("lastBootTime", now - 60 * 60 * 1000).putLong("battleTime", now - 16 * 60 * 1000).commit();
        ActivityController<VillageActivity> controller = Robolectric.buildActivity(VillageActivity.class).setup();
        VillageActivity village = controller.get();
        // The enemy alert comes from the village's timer, so the looper runs until a dialog
        // appears instead of the dialog being checked at once.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog enemy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("村に敵が現れました", message(enemy));
        click(enemy, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(village).getNextStartedActivity();
        assertEquals(BattleActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(TestSupport.prefs(app).getLong("battleTime", 0) >= now);
        controller.pause();   // stops the village's timer

        BattleActivity battle = Robolectric.buildActivity(BattleActivity.class, intent).setup().get();
        // The enemy is a random clan of one to three people; with no equipment the power rate is
        // 0.
        assertTrue(text(battle, R.id.enemyTextView).matches("敵の情報:.+族 [1-3]人"));
        assertEquals("村防衛隊の情報:装備なし", text(battle, R.id.villageTextView));
        assertEquals("x 0", text(battle, R.id.powerRateTextView));
        // The interstitial is loaded as soon as the screen opens.
        assertNotNull(interstitial(battle));
    }

    @Test
    public void escapingCostsRiceOrCarriesResidentsOff() throws Exception {
        // Built without the village's Intent, which escaping does not need.
        BattleActivity battle = Robolectric.buildActivity(BattleActivity.class).setup().get();
        battle.findViewById(R.id.escapeButton).performClick();
        AlertDialog robbed = ShadowAlertDialog.getLatestAlertDialog();
        Matcher m = ROBBED.matcher(message(robbed));
        assertTrue(message(robbed), m.matches());
        long lost = Long.parseLong(m.group(2));
        // The rice taken is random, from 10 to 100, and comes out of the 500 set in setUp.
        assertTrue(lost >= 10 && lost <= 100);
        assertEquals(500 - lost, IneCrypt.getInePoints(battle));
        // The newest history entry sits at index 0; escaping records a negative amount.
        Map history = (Map) user.getIneUseHistory().get(0);
        assertEquals("敵から逃げる", history.get("item_name"));
        assertEquals(-lost, history.get("ine"));
        click(robbed, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(VillageActivity.class.getName(), next(battle));

        // From 200 residents up, three escapes in ten cost residents instead: the enemy comes until it happens.
        user.insertResident("鈴木", 250, "0", "0");
        // Each pass opens a fresh battle and escapes, and the loop ends on the first escape that
        // takes residents. With 60 tries, the chance of never seeing it is about 0.7^60, roughly 5
        // in 10^10.
        for (int i = 0; i < 60 && user.getMyojiPopulation("鈴木") == 250; i++) {
            Robolectric.buildActivity(BattleActivity.class).setup().get().findViewById(R.id.escapeButton).performClick();
        }
        int taken = 250 - user.getMyojiPopulation("鈴木");
        // From 10 to 14 residents are taken, and the message gives the clan and that count.
        assertTrue(taken >= 10 && taken <= 14);
        assertEquals("鈴木族" + taken + "人が連れ去られました", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void aWonFightLeavesRiceOrNewResidentsAndShowsTheAd() throws Exception {
        // 4000 golden axes (effect 5 each): every hit of the village kills, the enemy's fall to 1 pixel.
        user.insertItem(data.getItem(36), 4000);
        user.fitItem(36, "1");
        BattleActivity battle = Robolectric.buildActivity(BattleActivity.class).setup().get();
        // Keeps only the clan name from the enemy text, for the share text and population checks
        // below.
        String enemy = text(battle, R.id.enemyTextView).replaceAll("^敵の情報:(.+)族 .*$", "$1");
        assertEquals("x 40000", text(battle, R.id.powerRateTextView));
        battle.findViewById(R.id.startButton).performClick();
        View root = battle.getWindow().getDecorView();
        // The fight runs on looper timers, so the test waits for the win panel's title.
        assertTrue(TestSupport.idleUntil(() -> TestSupport.findText(root, "戦いに勝利!!") != null));
        ViewGroup panel = (ViewGroup) TestSupport.findText(root, "戦いに勝利!!").getParent();
        // Children 1 to 3 of the panel are the share buttons and child 4 continues; the shares
        // must carry the clan and village names.
        TestSupport.assertShares(battle, panel.getChildAt(1), panel.getChildAt(2), panel.getChildAt(3), enemy + "族との戦いに勝利し、弥生村");
        // The ad is still held here; it is null only after the result dialogs are closed.
        assertNotNull(interstitial(battle));

        panel.getChildAt(4).performClick();
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        Matcher reward = Pattern.compile("(\\d+)稲を置いていきました$").matcher(message(result));
        // A win leaves either rice or a request to join, so the test follows whichever message
        // appears.
        if (reward.find()) {
            long ine = Long.parseLong(reward.group(1));
            assertEquals(ine, ((Map) user.getIneUseHistory().get(0)).get("ine"));
            click(result, AlertDialog.BUTTON_NEGATIVE);
            // The reward is added to the 500 and recorded as a positive history entry.
            assertEquals(500 + ine, IneCrypt.getInePoints(battle));
        } else {
            // One win in five, the enemy asks to live in the village instead.
            assertTrue(message(result), message(result).endsWith("人が村に住みたいと言っています。どうしますか？"));
            // Accepting adds the enemy's clan to the village with at least one resident.
            click(result, AlertDialog.BUTTON_POSITIVE);
            assertTrue(user.getMyojiPopulation(enemy) >= 1);
            AlertDialog joined = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(enemy + "族が村に加わりました!", message(joined));
            click(joined, AlertDialog.BUTTON_NEGATIVE);
        }
        assertEquals(VillageActivity.class.getName(), next(battle));
        assertNull(interstitial(battle));   // shown and dismissed
    }

    @Test
    public void aLostFightTakesRice() throws Exception {
        // A village this large makes the enemy's every hit fatal; its only clan is the player's own, which is never taken.
        user.insertResident("弥生", 1000000, "0", "1");
        BattleActivity battle = Robolectric.buildActivity(BattleActivity.class).setup().get();
        battle.findViewById(R.id.startButton).performClick();
        // The defeat dialog appears only after the fight has run on the looper, and its title is
        // what identifies it.
        assertTrue(TestSupport.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "戦いに敗北・・・".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        // Closing the defeat dialog brings up the robbery dialog.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        AlertDialog robbed = ShadowAlertDialog.getLatestAlertDialog();
        Matcher m = ROBBED.matcher(message(robbed));
        assertTrue(message(robbed), m.matches());
        long lost = Long.parseLong(m.group(2));
        assertEquals(500 - lost, IneCrypt.getInePoints(battle));
        assertEquals("敵に敗北", ((Map) user.getIneUseHistory().get(0)).get("item_name"));
        // The population is unchanged, so this loss costs rice only.
        assertEquals(1000000, user.getPopulation());
        click(robbed, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(VillageActivity.class.getName(), next(battle));
    }

    @Test
    public void theConquestEndsWithTheKingsSealAndTheStoryBackToTheVillage() {
        // Opening the screen is enough to grant the rank 200 entry and item 152 and to start the
        // music.
        GameOverActivity over = (GameOverActivity) TestSupport.start(GameOverActivity.class, new Intent(app, GameOverActivity.class));
        assertEquals(200, TestSupport.prefs(app).getInt("officeRank", 0));
        assertEquals("倭国王", user.getOfficeRankHistory(200).get("office_rank_name"));
        assertTrue(user.isOwnedItem(152));
        assertEquals(BgmManager.BgmManagerState.PLAYING, BgmManager.newIntance(over).getMode());
        assertEquals(R.drawable.game_over1, image(over));
        // Each click of next moves the story on; the third click turns the button into OK and
        // shows the share table.
        assertEquals("狗邪韓国の乱を鎮め、村へ帰ってきた…", text(over, R.id.commentsTextView));
        View next = over.findViewById(R.id.nextButton);
        next.performClick();
        assertEquals(R.drawable.game_over2, image(over));
        next.performClick();
        assertEquals(R.drawable.game_over3, image(over));
        next.performClick();
        assertEquals("OK", text(over, R.id.nextButton));
        assertEquals(View.VISIBLE, over.findViewById(R.id.tableLayout).getVisibility());
        TestSupport.assertShares(over, over.findViewById(R.id.twitterButton), over.findViewById(R.id.facebookButton), over.findViewById(R.id.lineButton), "弥生村が倭国の王になりました");
        // The fourth click leaves for the village.
        next.performClick();
        assertEquals(VillageActivity.class.getName(), next(over));
    }

    @Test
    public void theUnifiedCountryGivesTheGoldSealAndAShipOnToTheLastMap() {
        UnityActivity unity = (UnityActivity) TestSupport.start(UnityActivity.class, new Intent(app, UnityActivity.class));
        // Item 148 is granted on opening, before any click.
        assertTrue(user.isOwnedItem(148));
        assertEquals(R.drawable.unity1, image(unity));
        View next = unity.findViewById(R.id.nextButton);
        next.performClick();
        assertEquals(R.drawable.unity2, image(unity));
        // Music stops on the second image and plays again from the third.
        assertEquals(BgmManager.BgmManagerState.STOPPED, BgmManager.newIntance(unity).getMode());
        next.performClick();
        assertEquals(R.drawable.unity3, image(unity));
        assertEquals(BgmManager.BgmManagerState.PLAYING, BgmManager.newIntance(unity).getMode());
        // The third click returns to the first image, the fourth turns the button into OK and
        // grants item 199, and the fifth opens the fourth map.
        next.performClick();
        assertEquals(R.drawable.unity1, image(unity));
        next.performClick();
        assertEquals("OK", text(unity, R.id.nextButton));
        assertTrue(user.isOwnedItem(199));
        TestSupport.assertShares(unity, unity.findViewById(R.id.twitterButton), unity.findViewById(R.id.facebookButton), unity.findViewById(R.id.lineButton), "弥生村が倭国を統一しました");
        next.performClick();
        assertEquals(AroundVillage4Activity.class.getName(), next(unity));
    }

    private static int image(Activity activity) {
        // The resource id the image's drawable was created from, which identifies the current
        // story picture.
        return shadowOf(((ImageView) activity.findViewById(R.id.imageView)).getDrawable()).getCreatedFromResId();
    }

    /** The interstitial ad the screen loaded (null once shown and dismissed). */
    private static Object interstitial(BattleActivity battle) throws Exception {
        // Running queued main-thread work first lets the ad's load or dismissal callbacks update
        // the field before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // setAccessible lets the field be read whatever its access.
        Field field = BattleActivity.class.getDeclaredField("interstitial");
        field.setAccessible(true);
        return field.get(battle);
    }
}
