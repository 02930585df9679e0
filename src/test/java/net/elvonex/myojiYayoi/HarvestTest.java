/*
 * Drives the harvest screens under Robolectric, checking rice points and saved state. Each test
 * resets stored data and gives a registered player 500 rice points and a storehouse. It then opens
 * HarvestActivity and works its plot list `ine` through ripening, touch-cutting and the activity
 * lifecycle. It checks the balance kept by IneCrypt, the preferences the screen writes when it
 * pauses, and the dialogs it shows. The helpers share the main Looper: ripen and cut advance its
 * clock, while latestAlert and press idle it before they read or click a dialog. Later tests
 * follow the field's buttons into the second field, the harvest merchant's shop and the account
 * history.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import net.myoji_yurai.util.string.IneCrypt;

/** The harvest jobs: both fields grow and are cut, the harvest merchant, the village accounts. */
@RunWith(RobolectricTestRunner.class)
public class HarvestTest {
    /**
     * Keyed by a plot's "face" value. Tests look up only plots whose face should be one of these
     * keys, because a missing key yields null and unboxing that into a long throws.
     */
    private static final Map<String, Long> POINTS = Map.of("ine0", 1L, "ine1", 10L, "ine2", 20L, "ine4", 100L);
    private Application app;
    private SharedPreferences prefs;
    private MyojiYayoiData data;
    private MyojiYayoiUserData user;

    @Before
    public void setUp() throws Exception {
        // The reset runs before the data singletons are fetched below, so those instances are
        // obtained after it.
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        prefs = TestSupport.prefs(app); // a registered player (these screens call no server)
        prefs.edit().putString("nickname", "tester").putString("sex", "1").putString("spouseKind", "1").putString("spouseName", "hanako").commit();
        // Every balance assertion in this class adds to or subtracts from this 500.
        IneCrypt.setInePoints(app, 500);
        data = MyojiYayoiData.getInstance(app, app.getAssets());
        user = MyojiYayoiUserData.getInstance(app, app.getAssets());
        user.insertBuilding(data.getItem(74), 2, 3); // the starting storehouse: room for 6000
        ((MyojiYayoiApplication) app).ineSpeed = 3600000; // no new rice springs up during a test
    }

    /** Opens the field as the village's harvest button does. */
    private ActivityController<HarvestActivity> open() {
        // setup() runs create, start and resume, so the field is laid out and its timer posted
        // before a test touches it.
        return Robolectric.buildActivity(HarvestActivity.class, new Intent(app, HarvestActivity.class)).setup();
    }

    /** Runs the field's timer and animations until plot i has risen and can be cut. */
    private static void ripen(List<Map> ine, int i) throws InterruptedException {
        // At most 100 rounds of 100 ms of looper time, so a plot that never rises fails the
        // assertion below instead of hanging. The short real sleep also lets wall-clock time
        // advance, not only the looper's clock.
        for (int n = 0; n < 100 && !"appear".equals(ine.get(i).get("status")); n++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        assertEquals("appear", ine.get(i).get("status"));
    }

    /** Touches the plot as a finger would and lets the cut rice fly to the bale. */
    private static void cut(View field, Map plot) {
        // Only ACTION_DOWN is sent, 2 px right of and 2 px above the plot's stored x,y, so the
        // field must cut on the down event alone. The 600 ms idle then lets the flying-rice
        // animation finish.
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, (Integer) plot.get("x") + 2, (Integer) plot.get("y") - 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static AlertDialog latestAlert() {
        // Idling first makes sure dialogs posted to the main looper exist before the newest one is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press() {
        // Clicks the positive button of the newest alert, then idles so any dialog or activity
        // start it triggers has run.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void ripeRiceIsCutForItsPointsDamagedRiceForNothingAndTheFieldIsKept() throws Exception {
        // One character per plot, 30 in all; indices 20 and 29 are 'd' and the rest are '0'.
        String faces = "0".repeat(20) + "d" + "0".repeat(8) + "d"; // plots 20 and 29 were left too long
        // Only plots 0, 20 and 29 are marked as holding rice.
        prefs.edit().putBoolean("ine0", true).putBoolean("ine20", true).putBoolean("ine29", true).putString("ineFace", faces).commit();
        ActivityController<HarvestActivity> controller = open();
        HarvestActivity harvest = controller.get();
        assertEquals("伴侶 hanako", text(harvest.findViewById(R.id.spouseNameTextView)));
        assertEquals("500", text(harvest.findViewById(R.id.ineTextView)));

        ripen(harvest.ine, 0);
        ripen(harvest.ine, 20);
        assertEquals("damage", harvest.ine.get(20).get("face"));
        // The gain comes from whichever face plot 0 got when it rose, so the test holds for any
        // face in POINTS.
        long gain = POINTS.get(harvest.ine.get(0).get("face"));
        View field = harvest.findViewById(R.id.harvestFrameLayout);
        cut(field, harvest.ine.get(0));
        // Cutting damaged plot 20 adds nothing, so the expected balance is 500 plus plot 0's gain
        // alone.
        cut(field, harvest.ine.get(20));
        assertEquals(500 + gain, IneCrypt.getInePoints(app));
        assertEquals("" + (500 + gain), text(harvest.findViewById(R.id.ineTextView)));

        // Closing the screen writes the plots back. Cut plot 0 is cleared, uncut damaged plot 29
        // keeps its 'd', and the second field's key ineFace2 stays empty.
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("ine0", true));
        assertTrue(prefs.getBoolean("ine29", false));
        assertEquals('d', prefs.getString("ineFace", "").charAt(29));
        assertEquals("", prefs.getString("ineFace2", ""));
        // A fresh screen rebuilds the plots from those preferences: plot 29 rises damaged again
        // and cut plot 0 is waiting.
        HarvestActivity again = open().get();
        ripen(again.ine, 29);
        assertEquals("damage", again.ine.get(29).get("face"));
        assertEquals("waiting", again.ine.get(0).get("status"));
    }

    @Test
    public void riceSpringsUpAtThePaceOfIneSpeed() throws Exception {
        ((MyojiYayoiApplication) app).ineSpeed = 0;
        ActivityController<HarvestActivity> controller = open();
        List<Map> ine = controller.get().ine;
        // Waits until any plot has rice; with ineSpeed 0 it need not wait the hour set in setUp.
        assertTrue(TestSupport.idleUntil(() -> ine.stream().anyMatch(plot -> Boolean.TRUE.equals(plot.get("ine")))));
        Map grown = ine.stream().filter(plot -> Boolean.TRUE.equals(plot.get("ine"))).findFirst().get();
        assertEquals(View.VISIBLE, ((View) grown.get("ineImageView")).getVisibility());
        // Pausing stores the grown plot under "ine" plus its index and records a positive
        // lastCommingUpTime.
        controller.pause();
        assertTrue(prefs.getBoolean("ine" + ine.indexOf(grown), false));
        assertTrue(prefs.getLong("lastCommingUpTime", 0) > 0);
    }

    @Test
    public void aFullStorehouseTakesNoMoreRiceUntilTheGoldOneStands() throws Exception {
        // 6000 equals the starting storehouse's room, so the store is full from the start.
        IneCrypt.setInePoints(app, 6000);
        prefs.edit().putBoolean("ine0", true).putBoolean("ine1", true).commit();
        HarvestActivity harvest = open().get();
        assertEquals("金の高床式倉庫がありません", shadowOf(latestAlert()).getTitle().toString());
        ripen(harvest.ine, 0);
        ripen(harvest.ine, 1);
        View field = harvest.findViewById(R.id.harvestFrameLayout);
        cut(field, harvest.ine.get(0));
        // The cut at full store leaves the balance unchanged.
        assertEquals(6000, IneCrypt.getInePoints(app));

        // The gold storehouse is added while the screen stays open. The next cut counts, so the
        // room check happens at cut time, not only when the screen opens.
        user.insertBuilding(data.getItem(77), 3, 3);
        long gain = POINTS.get(harvest.ine.get(1).get("face"));
        cut(field, harvest.ine.get(1));
        assertEquals(6000 + gain, IneCrypt.getInePoints(app));
    }

    @Test
    public void theSecondFieldIsBoughtWithRiceAndKeepsItsOwnRice() throws Exception {
        HarvestActivity harvest = open().get();
        View fieldButton = harvest.findViewById(R.id.harvestButton);
        // The first press offers to buy the second field; confirming with 500 rice is refused and
        // nothing is stored.
        fieldButton.performClick();
        press();
        assertEquals("稲が足りません", shadowOf(latestAlert()).getMessage().toString());
        assertEquals(0, user.getSecondHarvest().size());

        IneCrypt.setInePoints(app, 6000);
        fieldButton.performClick();
        press();
        assertEquals("水田2を手に入れました!", shadowOf(latestAlert()).getMessage().toString());
        // 6000 minus the 5000 price leaves 1000; the history records the spend as the long -5000.
        assertEquals(1000, IneCrypt.getInePoints(app));
        assertEquals(1, user.getSecondHarvest().size());
        Map record = (Map) user.getIneUseHistory().get(0);
        assertEquals("水田2", record.get("item_name"));
        assertEquals(-5000L, record.get("ine"));

        // Once the second field is owned, the same button starts Harvest2Activity instead of
        // offering the purchase.
        fieldButton.performClick();
        Intent second = shadowOf(harvest).getNextStartedActivity();
        assertEquals(Harvest2Activity.class.getName(), second.getComponent().getClassName());
        // The second field keeps plots under keys ending in "_2", so plot 3 is "ine3_2".
        prefs.edit().putBoolean("ine3_2", true).commit();
        ActivityController<Harvest2Activity> controller = Robolectric.buildActivity(Harvest2Activity.class, second).setup();
        Harvest2Activity harvest2 = controller.get();
        ripen(harvest2.ine, 3);
        long gain = POINTS.get(harvest2.ine.get(3).get("face"));
        cut(harvest2.findViewById(R.id.harvestFrameLayout), harvest2.ine.get(3));
        assertEquals(1000 + gain, IneCrypt.getInePoints(app));
        controller.pause();
        assertFalse(prefs.getBoolean("ine3_2", true));
        // Thirty face characters, one per plot, go to ineFace2 only; the first field's ineFace is
        // never written.
        assertEquals(30, prefs.getString("ineFace2", "").length());
        assertFalse(prefs.contains("ineFace"));
    }

    @Test
    public void satisfactionShowsOnePersonPerHundredAndTheRestAsAGauge() {
        HarvestActivity harvest = open().get();
        harvest.findViewById(R.id.satisfactionImageButton).performClick();
        assertEquals("まだ満足度が0％です。伴侶にプレゼントをあげてみましょう", shadowOf(latestAlert()).getMessage().toString());

        Map gift = data.getItem(138);
        // 250 percent gives two whole persons ("x2") and a remainder of 50, drawn as a gauge 50 ×
        // 2 dp wide, converted to pixels by density.
        gift.put("item_effect_percent", 250.0);
        user.insertUsedItem(gift);
        harvest.findViewById(R.id.satisfactionImageButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("x2", text(dialog.findViewById(R.id.countTextView)));
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals((int) (50 * 2 * density), dialog.findViewById(R.id.gaugeView).getLayoutParams().width);
    }

    @Test
    public void theHarvestMerchantSellsForRiceAndTheAccountsListItNewestFirst() throws Exception {
        // "seller" marks the merchant as present, so its button offers a list.
        prefs.edit().putBoolean("seller", true).commit();
        IneCrypt.setInePoints(app, 1000);
        HarvestActivity harvest = open().get();
        harvest.findViewById(R.id.sellerImageButton).performClick();
        // The first entry opens ItemHarvestActivity, whose first row is item 1.
        shadowOf(latestAlert()).clickOnItem(0);
        Intent next = shadowOf(harvest).getNextStartedActivity();
        ItemHarvestActivity shop = Robolectric.buildActivity(ItemHarvestActivity.class, next).setup().get();
        ListView list = shop.findViewById(R.id.listView);
        assertEquals(1, ((Map) list.getAdapter().getItem(0)).get("item_id"));

        list.performItemClick(null, 0, 0);
        // Item 1 costs 300; after buying it 700 is left, and row 1 at 800 is refused.
        assertEquals("300稲で購入しますか？", shadowOf(latestAlert()).getMessage().toString());
        press();
        list.performItemClick(null, 1, 1); // 800 rice, 700 left
        assertEquals("稲が足りません", shadowOf(latestAlert()).getMessage().toString());
        // Lets the clock move between the two purchases, so their records differ in time for the
        // newest-first order checked at the end.
        Thread.sleep(5);
        list.performItemClick(null, 0, 0);
        press();
        // 1000 − 300 − 300 = 400, shown on the shop's own counter.
        assertEquals(400, IneCrypt.getInePoints(app));
        assertEquals("400稲", text(shop.findViewById(R.id.ineTextView)));

        shop.findViewById(R.id.menuMainImageButton).performClick();
        next = shadowOf(shop).getNextStartedActivity();
        harvest = Robolectric.buildActivity(HarvestActivity.class, next).setup().get();
        // The two bought items show as a count of 2 on the field, and the in-use dialog lists the
        // first one by name.
        assertEquals("2", text(harvest.findViewById(R.id.itemCountTextView)));
        harvest.findViewById(R.id.itemImageView).performClick();
        ListView inUse = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        View row = inUse.getAdapter().getView(0, null, inUse);
        assertTrue(text(row.findViewById(R.id.nameTextView)).startsWith("肥料 ("));

        harvest.findViewById(R.id.menuMainImageButton).performClick();
        // Index 4 of the main menu opens IneHistoryActivity.
        shadowOf(latestAlert()).clickOnItem(4);
        IneHistoryActivity accounts = Robolectric.buildActivity(IneHistoryActivity.class, shadowOf(harvest).getNextStartedActivity()).setup().get();
        ListView rows = accounts.findViewById(R.id.listView);
        // Two records: row 0 is the later purchase with 400 left, and row 1 the earlier one with
        // 700 left.
        assertEquals(2, rows.getAdapter().getCount());
        row = rows.getAdapter().getView(0, null, rows);
        assertEquals("肥料　-300稲", text(row.findViewById(R.id.nameTextView)));
        assertTrue(text(row.findViewById(R.id.descriptionTextView)).endsWith("残り400稲"));
        row = rows.getAdapter().getView(1, null, rows);
        assertTrue(text(row.findViewById(R.id.descriptionTextView)).endsWith("残り700稲"));
    }
}
