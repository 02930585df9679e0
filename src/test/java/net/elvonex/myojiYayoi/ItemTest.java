/*
 * Exercises the item screens under Robolectric for a registered player who starts with 500 rice.
 * Each test starts an item activity and finds list rows by item_id through row and tap. It answers
 * dialogs with enter or ok, then checks the rice balance, owned counts read back from the user
 * data, history records and the activity each screen starts next. Every helper that clicks also
 * idles the main looper, so dialogs and follow-up screens exist before they are read.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

/** The item jobs: own items, the village merchant, rare items and the exchange. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {
    private Application app;
    private SharedPreferences prefs;
    private MyojiYayoiData data;
    private MyojiYayoiUserData user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        prefs = TestSupport.prefs(app); // a registered player (these screens call no server)
        prefs.edit().putString("nickname", "tester").putString("sex", "1").putString("spouseKind", "1").putString("spouseName", "hanako").commit();
        IneCrypt.setInePoints(app, 500);
        data = MyojiYayoiData.getInstance(app, app.getAssets());
        user = MyojiYayoiUserData.getInstance(app, app.getAssets());
    }

    /**
     * Runs the activity through create, start and resume before returning it.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list row of that item (or building) as the screen draws it. */
    private static View row(Activity screen, int itemId) {
        // Matches item_id with equals against a boxed Integer, so an id stored as another number
        // type would not match. The row view is built fresh and carries its list position in its
        // tag for tap.
        ListView list = screen.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Map) list.getAdapter().getItem(i)).get("item_id").equals(itemId)) {
                View row = list.getAdapter().getView(i, null, list);
                row.setTag(i);
                return row;
            }
        }
        // fail throws, so the return below is never reached.
        fail("no row for item " + itemId);
        return null;
    }

    private static void tap(Activity screen, int itemId) {
        // Reuses the position that row stored in the tag. The click passes a null view, so the
        // list's listener must not need one.
        int position = (Integer) row(screen, itemId).getTag();
        ((ListView) screen.findViewById(R.id.listView)).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        // Reads whatever alert is newest; tap, ok and enter idle the looper first, so it is
        // current.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the count into the open item dialog and presses its OK button. */
    private static void enter(String count) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.numText)).setText(count);
        dialog.findViewById(R.id.okButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private int count(int itemId) {
        // Returns the count of the first matching owned item, or 0 when the item is not owned.
        for (Object item : user.getItems()) {
            if (((Map) item).get("item_id").equals(itemId)) {
                return (Integer) ((Map) item).get("item_count");
            }
        }
        return 0;
    }

    @Test
    public void theVillageMerchantSellsByCountForRiceAndRecordsIt() {
        // At 1000 each, 6 would cost 6000 against 5000 and is refused; 2 costs 2000 and leaves
        // 3000.
        IneCrypt.setInePoints(app, 5000);
        ItemVillageActivity shop = start(ItemVillageActivity.class, new Intent(app, ItemVillageActivity.class));
        tap(shop, 29); // 鉄の手鎌, 1000 each
        // Each refused entry closes the dialog, so the item is tapped again before the next count.
        enter("x");
        assertEquals("1以上の数値を入力してください", message());
        tap(shop, 29);
        enter("6");
        assertEquals("稲が足りません", message());
        tap(shop, 29);
        enter("2");

        assertEquals(3000, IneCrypt.getInePoints(app));
        assertEquals("3000稲", text(shop.getWindow().getDecorView(), R.id.ineTextView));
        assertEquals(2, count(29));
        assertEquals(View.VISIBLE, row(shop, 29).findViewById(R.id.ownImageView).getVisibility());
        // The newest record is at index 0; its name carries the count and its amount is −2000.
        Map record = (Map) user.getIneUseHistory().get(0);
        assertEquals("鉄の手鎌2個", record.get("item_name"));
        assertEquals(-2000L, record.get("ine"));

        assertEquals("村アイテム購入", text(shop.getWindow().getDecorView(), R.id.titleTextView));
        assertEquals(73, landing(shop, R.id.buildingButton).get("item_id")); // the first building
        assertEquals(107, landing(shop, R.id.otherItemButton).get("item_id")); // the first kind-4 item
    }

    /** The row that the list shows first once that button is pressed. */
    private static Map landing(Activity shop, int button) {
        // Reads the item at the first visible position after the button, which checks where the
        // list scrolls rather than what it holds first.
        shop.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = shop.findViewById(R.id.listView);
        return (Map) list.getAdapter().getItem(list.getFirstVisiblePosition());
    }

    @Test
    public void theMerchantRefusesWhatTheVillageCannotBuyAndSendsBuildingsToTheVillage() {
        // The 10,000 price is shown with a thousands separator and leaves 2000.
        IneCrypt.setInePoints(app, 12000);
        ItemVillageActivity shop = start(ItemVillageActivity.class, new Intent(app, ItemVillageActivity.class));
        tap(shop, 79); // 社: only while the merchant is in the village
        assertTrue(message().startsWith("今は商人が村に居ないため購入できません。"));
        tap(shop, 31); // 銀の手鎌 needs a smithy
        assertEquals("このアイテムを手に入れるには鍛冶場が必要です", message());
        tap(shop, 189); // 大工, one at most
        assertEquals("10,000稲で購入しますか？", message());
        ok();
        assertTrue(user.isOwnedItem(189));
        assertEquals(2000, IneCrypt.getInePoints(app));
        tap(shop, 189);
        assertEquals("このアイテムはすでに持っています", message());

        // A bought building is not kept by the shop: after confirming, the shop starts
        // VillageActivity with the item map as "purchaseBuilding".
        tap(shop, 73); // a building is placed in the village
        ok();
        Intent village = shadowOf(shop).getNextStartedActivity();
        assertEquals(VillageActivity.class.getName(), village.getComponent().getClassName());
        assertEquals(73, ((Map) village.getSerializableExtra("purchaseBuilding")).get("item_id"));
    }

    @Test
    public void ownItemsAreUsedByCountEquippedGivenAndLeadBackWhereTheyCameFrom() {
        user.insertItem(data.getItem(1), 3); // 肥料
        user.insertItem(data.getItem(29), 1); // 鉄の手鎌
        user.insertItem(data.getItem(138), 1); // シカ, a present for the spouse
        // "goTo" set to "harvest" decides where the main-menu button leads; without it the button
        // leads to the village, as the end of this test shows.
        ItemOwnActivity own = start(ItemOwnActivity.class, new Intent(app, ItemOwnActivity.class).putExtra("goTo", "harvest"));
        View screen = own.getWindow().getDecorView();
        assertEquals("所有アイテム(装備の強さx 0)", text(screen, R.id.titleTextView));
        tap(own, 1);
        // An empty entry and a count above the 3 owned give different messages.
        enter("");
        assertEquals("数値を入力してください", message());
        tap(own, 1);
        enter("4");
        assertEquals("持っている個数を超えています", message());
        tap(own, 1);
        // Using 2 of 3 leaves 1 owned, and getIncreaseItems then holds 2 entries.
        enter("2");
        assertEquals(1, count(1));
        assertEquals(2, user.getIncreaseItems().size());
        assertEquals("肥料 x1", text(row(own, 1), R.id.nameTextView));

        tap(own, 29);
        // Equipping the sickle raises the equipment strength in the title from 0 to 1 and marks
        // its row.
        ok(); // equip the sickle
        assertEquals("所有アイテム(装備の強さx 1)", text(screen, R.id.titleTextView));
        assertTrue(text(row(own, 29), R.id.descriptionTextView).endsWith("(装備中)"));
        tap(own, 138);
        // The gift is removed and the satisfaction item value becomes 5.
        ok();
        assertEquals("伴侶はとても嬉しそうです。村人の満足度が上がりました！", message());
        assertFalse(user.isOwnedItem(138));
        assertEquals(5, user.getSatisfactionItem());

        own.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(HarvestActivity.class.getName(), shadowOf(own).getNextStartedActivity().getComponent().getClassName());
        ItemOwnActivity fromVillage = start(ItemOwnActivity.class, new Intent(app, ItemOwnActivity.class));
        fromVillage.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(VillageActivity.class.getName(), shadowOf(fromVillage).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rareItemsListTheRareItemsAndBuildingsOfBothVillages() {
        // Only rare entries are listed: item 32 but not 29. Buildings from both villages follow,
        // 77 from the first and 79 from insertBuilding2.
        user.insertItem(data.getItem(32)); // 金の手鎌, rare
        user.insertItem(data.getItem(29)); // 鉄の手鎌, common
        user.insertBuilding(data.getItem(77), 1, 1);
        user.insertBuilding2(data.getItem(79), 1, 1);
        ItemRareActivity rare = start(ItemRareActivity.class, new Intent(app, ItemRareActivity.class));
        ListView list = rare.findViewById(R.id.listView);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("金の手鎌 x1", text(list.getAdapter().getView(0, null, list), R.id.nameTextView));
        assertEquals("金の高床式倉庫", text(list.getAdapter().getView(1, null, list), R.id.nameTextView));
        assertEquals("社", text(list.getAdapter().getView(2, null, list), R.id.nameTextView));
    }

    @Test
    public void theExchangeBuysHundredsOfItemsAndStorehousesWhileTheMerchantIsIn() {
        // 150 of item 2 and exactly 100 of item 6, since the exchange trades in hundreds.
        user.insertItem(data.getItem(2), 150);
        user.insertItem(data.getItem(6), 100);
        user.insertBuilding(data.getItem(74), 2, 3);
        user.insertBuilding(data.getItem(75), 4, 4);
        ItemChangeActivity change = start(ItemChangeActivity.class, new Intent(app, ItemChangeActivity.class).putExtra("goTo", "harvest"));
        tap(change, 2);
        assertTrue(message().startsWith("今は商人が村に居ないため交換することができません。"));

        prefs.edit().putBoolean("seller", true).commit();
        tap(change, 2);
        // 100 of item 2 for 5000 makes 5500 and leaves 50, below 100, so the next tap is refused.
        assertEquals("100個を5000稲で売りますか？", message());
        ok();
        assertEquals(50, count(2));
        assertEquals(5500, IneCrypt.getInePoints(app));
        tap(change, 2);
        assertEquals("100個集めると交換できるようになります", message());
        tap(change, 6);
        // All 100 of item 6 sell for 5000 more, 10500 in all.
        ok();
        assertFalse(user.isOwnedItem(6));
        assertEquals(10500, IneCrypt.getInePoints(app));

        // Storehouse 74 is refused with the gold-storehouse message, while storehouse 75 sells for
        // 3000 (13500) and is recorded as a sale.
        tap(change, 74);
        assertEquals("金の高床式倉庫を持っている場合のみ売ることができます", message());
        tap(change, 75);
        ok();
        assertFalse(user.isOwnedBuilding(75));
        assertEquals(13500, IneCrypt.getInePoints(app));
        Map record = (Map) user.getIneUseHistory().get(0);
        assertEquals("大きな高床式倉庫売却", record.get("item_name"));

        // With goTo "harvest", the main-menu button leads back to HarvestActivity.
        change.findViewById(R.id.menuMainImageButton).performClick();
        assertEquals(HarvestActivity.class.getName(), shadowOf(change).getNextStartedActivity().getComponent().getClassName());
    }
}
