/*
 * Robolectric tests for the resident screens that seed MyojiYayoiUserData directly instead of
 * playing up to each state. settle adds the player's own family and ranked families from the
 * master data, which are the counts the population labels are checked against. Activities are
 * built with start, and dialog buttons are pressed through press, which idles the main looper so
 * the listeners run before the assertions. Each test checks both the screen and the user data,
 * such as residents, population and item counts, after an action.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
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

/** Residents: the paged list and its sister-app menu, expelling a family, the villager's gift. */
@RunWith(RobolectricTestRunner.class)
public class ResidentTest {
    private Context context;
    /**
     * Master data, used to look up surnames by rank and items by id.
     */
    private MyojiYayoiData data;
    /**
     * The user database that the tests seed and then inspect after each screen action.
     */
    private MyojiYayoiUserData user;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        context = RuntimeEnvironment.getApplication();
        data = MyojiYayoiData.getInstance(context, context.getAssets());
        user = MyojiYayoiUserData.getInstance(context, context.getAssets());
        // The stored surname matches the own family that settle inserts, and the villager's
        // greeting uses it.
        TestSupport.prefs(context).edit().putString("myoji", "佐藤").putString("sex", "0").commit();
    }

    /** The own family of 2 and the families ranked 2..n, each of 3 people. */
    private void settle(int families) {
        // The own family is inserted with a final argument of "1", the ranked families with "0".
        user.insertResident("佐藤", 2, "0", "1");
        // Ranks start at 2, so settle(150) gives 150 families and 2 + 149 × 3 = 449 people; with
        // the one-person rare family that makes the 450 people and 151 kinds checked below.
        for (int rank = 2; rank <= families; rank++) {
            user.insertResident(data.getMyojiByRank(rank), 3, "0", "0");
        }
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity up to resumed, so its views and adapter are ready when this
        // returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Presses a dialog button; the dialog hands the click on through the main looper. */
    private static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without idling, the listener posted by the button would not run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String rowName(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Joins the name and description, for example "佐藤族 2人".
        return ((TextView) row.findViewById(R.id.nameTextView)).getText() + " " + ((TextView) row.findViewById(R.id.descriptionTextView)).getText();
    }

    @Test
    public void residentListPagesThroughTheFamiliesWithThePopulation() {
        settle(150);
        user.insertResident("珍名", 1, "0", "0");   // no rank in the master data: rare badge
        ResidentListActivity list = start(ResidentListActivity.class, new Intent(context, ResidentListActivity.class));

        assertEquals("人口:450人 族の種類:151", TestSupport.text(list, R.id.populationTextView));
        assertEquals("村人一覧(P.1) ※族をタップしてみて", TestSupport.text(list, R.id.titleTextView));
        ListView listView = list.findViewById(R.id.listView);
        ListAdapter adapter = listView.getAdapter();
        // A page holds 100 families, so 151 families leave 51 on page 2.
        assertEquals(100, adapter.getCount());
        // The own family is listed first.
        assertEquals("佐藤族 2人", rowName(listView, 0));
        assertFalse(list.findViewById(R.id.previousButton).isEnabled());

        list.findViewById(R.id.nextButton).performClick();
        assertEquals("村人一覧(P.2) ※族をタップしてみて", TestSupport.text(list, R.id.titleTextView));
        assertEquals(51, adapter.getCount());
        // The family with no master-data rank is the last row on page 2 and shows the rare badge.
        assertEquals("珍名族 1人", rowName(listView, 50));
        View rare = adapter.getView(50, null, listView).findViewById(R.id.rareImageView);
        assertEquals(View.VISIBLE, rare.getVisibility());
        assertFalse(list.findViewById(R.id.nextButton).isEnabled());

        list.findViewById(R.id.previousButton).performClick();
        // The adapter fetched on page 1 is still the list's adapter and now again holds 100 rows,
        // so paging refills it in place rather than replacing it.
        assertEquals(100, adapter.getCount());
        assertFalse(list.findViewById(R.id.previousButton).isEnabled());
        assertTrue(list.findViewById(R.id.nextButton).isEnabled());
    }

    @Test
    public void tappingAFamilyOffersTheSisterAppsOrTheirMarket() {
        settle(3);
        ResidentListActivity list = start(ResidentListActivity.class, new Intent(context, ResidentListActivity.class));
        ListView listView = list.findViewById(R.id.listView);
        // Each adapter item is a map whose myoji entry is the family's surname.
        String family = ((Map) listView.getAdapter().getItem(1)).get("myoji").toString();
        // The click listener is given a null view, so it works from the position alone.
        listView.performItemClick(null, 1, 1);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(family + "族", shadowOf(menu).getTitle().toString());

        // The surname app is not installed: the market prompt, whose yes opens the market.
        shadowOf(menu).clickOnItem(0);
        AlertDialog market = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.myoji_android_not_installed), shadowOf(market).getTitle().toString());
        assertEquals(context.getString(R.string.myoji_android_confirm_goto_market), shadowOf(market).getMessage().toString());
        press(market, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=net.myoji_yurai.myojiAndroid", shadowOf(list).getNextStartedActivity().getDataString());

        // A charm for the family.
        listView.performItemClick(null, 1, 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent charm = shadowOf(list).getNextStartedActivity();
        assertEquals(MyojiOmamoriActivity.class.getName(), charm.getComponent().getClassName());
        assertEquals(family, charm.getStringExtra("myojiKanji"));

        // An installed sister app is opened itself.
        PackageInfo celebrity = new PackageInfo();
        celebrity.packageName = "net.myoji_yurai.myojiCelebrity";
        shadowOf(context.getPackageManager()).installPackage(celebrity);
        listView.performItemClick(null, 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("net.myoji_yurai.myojiCelebrity.TopActivity", shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBookOfExpulsionRemovesAFamilyButNotTheOwnOne() {
        settle(3);
        // Two copies of item 113 are stored; the owned-items list's first row leads to the expel
        // list.
        user.insertItem(data.getItem(113), 2);
        ItemOwnActivity items = start(ItemOwnActivity.class, new Intent(context, ItemOwnActivity.class));
        ((ListView) items.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Intent next = shadowOf(items).getNextStartedActivity();
        ExpelResidentListActivity expel = start(ExpelResidentListActivity.class, next);
        // settle(3) gives 2 + 3 + 3 = 8 people in 3 families.
        assertEquals("人口:8人 族の種類:3", TestSupport.text(expel, R.id.populationTextView));
        ListView listView = expel.findViewById(R.id.listView);
        String family = ((Map) listView.getAdapter().getItem(2)).get("myoji").toString();

        // The own family cannot be expelled.
        listView.performItemClick(null, 0, 0);
        assertEquals("自分自身は追放できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, user.getResident().size());

        listView.performItemClick(null, 2, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(family + "族を追放しますか？", shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(done).getMessage().toString().startsWith(family + "族を追放しました。"));
        // Expelling a family of 3 leaves 8 − 3 = 5 people and 2 families.
        assertEquals(5, user.getPopulation());
        List residents = user.getResident();
        assertEquals(2, residents.size());
        for (Object r : residents) assertFalse(family.equals(((Map) r).get("myoji")));
        // The expulsion uses up one of the two copies of item 113.
        assertEquals(1, ((Map) user.getItems().get(0)).get("item_count"));

        // The negative button of the result dialog returns to the village and finishes the expel
        // screen.
        press(done, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(VillageActivity.class.getName(), shadowOf(expel).getNextStartedActivity().getComponent().getClassName());
        assertTrue(expel.isFinishing());
    }

    @Test
    public void aVillagerBringsAGiftThatIsStoredSharedAndLeadsBackToTheVillage() {
        VillagerActivity villager = start(VillagerActivity.class, new Intent(context, VillagerActivity.class));
        assertTrue(TestSupport.text(villager, R.id.commentsTextView).startsWith("佐藤さま。"));
        // Before the gift, the greeting uses the stored surname and the table is hidden.
        assertEquals(View.GONE, villager.findViewById(R.id.tableLayout).getVisibility());

        // The first press of next stores one gift, whose id lies between 137 and 145 and whose
        // name matches the master data.
        villager.findViewById(R.id.nextButton).performClick();
        List items = user.getItems();
        assertEquals(1, items.size());
        Map gift = (Map) items.get(0);
        int id = (Integer) gift.get("item_id");
        assertTrue(id >= 137 && id <= 145);
        assertEquals(data.getItem(id).get("item_name"), gift.get("item_name"));
        String message = "村人から" + gift.get("item_name") + "をもらいました！";
        assertEquals(message, TestSupport.text(villager, R.id.commentsTextView));
        // The same message appears in the comments text and in a custom dialog that closes on OK.
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) result.findViewById(R.id.messageTextView)).getText().toString());
        result.findViewById(R.id.okButton).performClick();
        assertFalse(result.isShowing());

        // Two share buttons start view intents for web share pages; the third finds its app
        // missing and shows an alert instead.
        villager.findViewById(R.id.twitterButton).performClick();
        assertTrue(shadowOf(villager).getNextStartedActivity().getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        villager.findViewById(R.id.facebookButton).performClick();
        assertTrue(shadowOf(villager).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/dialog/feed?"));
        villager.findViewById(R.id.lineButton).performClick();
        assertEquals("LINEがインストールされていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The second press of next goes back to the village, and the item count staying at 1 shows
        // that no second gift was stored.
        villager.findViewById(R.id.nextButton).performClick();
        assertEquals(VillageActivity.class.getName(), shadowOf(villager).getNextStartedActivity().getComponent().getClassName());
        assertTrue(villager.isFinishing());
        assertEquals(1, ((Map) user.getItems().get(0)).get("item_count"));
    }
}
