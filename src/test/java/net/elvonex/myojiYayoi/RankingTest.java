/*
 * Robolectric tests that drive the ranking list and its detail screen against a local GameServer
 * started for each test. Helpers read row text straight from the ListView's adapter, find a
 * village's row by its name text, and pick out the rankingListJSON requests the server logged, so
 * a test can check the kind and page a button sent. After each click the test waits until the list
 * holds a different adapter object, which marks the arrival of the new response. A row click
 * yields the intent that the tests then use to build the detail activity.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.PicassoProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/** Ranking: villages ranked by tab and page with the player's own rank and an ad row; a village's details. */
@RunWith(RobolectricTestRunner.class)
public class RankingTest {
    /**
     * Started in setUp; tests read its request log and its stored user records.
     */
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        // Data is reset before the server starts, so neither sees state left by an earlier test.
        TestSupport.resetData();
        server = GameServer.start();
        // a device creates the manifest's providers at start; Robolectric only when asked
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Casts to TextView, so an id that is missing from the view fails with an exception rather
     * than returning empty text.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Keeps the order of the ids, so one assertEquals can compare a whole screen against a fixed
     * list.
     */
    private static List<String> texts(View view, int... ids) {
        List<String> out = new ArrayList<String>();
        for (int id : ids) out.add(text(view, id));
        return out;
    }

    /**
     * Null until the activity sets its first adapter, which openList polls for.
     */
    private static ListAdapter adapter(Activity list) {
        return ((ListView) list.findViewById(R.id.listView)).getAdapter();
    }

    /** The list position of the row naming that village, or -1. */
    private static int position(Activity list, String name) {
        // Each row is built fresh with a null convertView, so no recycled view leaks old text into
        // the match.
        ListView lv = list.findViewById(R.id.listView);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            // Rows without a nameTextView, such as the ad row at position 5, pass the null check
            // and are skipped instead of failing the cast.
            if (row.findViewById(R.id.nameTextView) != null && text(row, R.id.nameTextView).equals(name)) return i;
        }
        return -1;
    }

    private static View row(Activity list, String name) {
        // Builds the row at the position found by name, so a test can read that village's rank or
        // description.
        return adapter(list).getView(position(list, name), null, list.findViewById(R.id.listView));
    }

    /** The list as the menu's ranking button opens it (no extras), once its rows have come. */
    private static RankingListActivity openList() throws Exception {
        // setup() runs create, start and resume, but the rows arrive asynchronously, hence the
        // wait for an adapter.
        RankingListActivity list = Robolectric.buildActivity(RankingListActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> adapter(list) != null));
        return list;
    }

    /** The rankingListJSON requests the server received. */
    private List<Map<String, String>> asked() {
        List<Map<String, String>> requests = server.requests();
        // Only the ranking list endpoint is kept, so titles, details or ads do not disturb the
        // counts taken in the tests.
        requests.removeIf(r -> !r.get("path").endsWith("/rankingListJSON.htm"));
        return requests;
    }

    /** Clicks that button and waits for the list it asks for; the request it sent. */
    private Map<String, String> click(Activity list, int id) throws Exception {
        // The adapter is compared by identity: only a new adapter from the response ends the wait
        // below.
        ListAdapter before = adapter(list);
        list.findViewById(id).performClick();
        assertTrue(TestSupport.idleUntil(() -> adapter(list) != before));
        // The last request in the log is the one this click sent.
        return asked().get(asked().size() - 1);
    }

    @Test
    public void aStartedPlayerSeesItsVillageAtItsOwnRankBelowBiggerOnesWithAnAdRow() throws Exception {
        // Six villages with values 3001 to 3006 are added, so the player's new village has to rank
        // below them, which the rank > 6 check relies on.
        for (int i = 1; i <= 6; i++) TestSupport.otherVillage("上位" + i, 3000 + i, 0);
        Context app = RuntimeEnvironment.getApplication();
        String email = TestSupport.registerPlayer(app, "順位");
        // A boot time one minute in the past is stored before TopActivity starts; the test then
        // waits until the server record for this player has a population.
        TestSupport.prefs(app).edit().putLong("lastBootTime", System.currentTimeMillis() - 60000).commit();
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        assertTrue(TestSupport.idleUntil(() -> server.user(email).containsKey("population")));
        while (shadowOf(top).getNextStartedActivity() != null) ; // the title screen's own starts

        RankingListActivity list = openList();
        // The rank suffix in the title can arrive after the rows, so it gets its own wait.
        assertTrue(TestSupport.idleUntil(() -> text(list.getWindow().getDecorView(), R.id.titleTextView).endsWith("位)")));
        String title = text(list.getWindow().getDecorView(), R.id.titleTextView);
        assertTrue(title, title.matches("ランキング\\(村人数\\) \\(\\d+位\\)"));
        // Stripping every non-digit leaves only the rank: "ランキング(村人数) (7位)" becomes 7.
        int rank = Integer.parseInt(title.replaceAll("\\D", ""));
        assertTrue(rank > 6);
        View own = row(list, "順位村 (testerさん)");
        assertEquals(rank + "位", text(own, R.id.rankTextView));
        assertEquals("村人数" + server.user(email).get("population") + "人", text(own, R.id.descriptionTextView));
        ListView lv = list.findViewById(R.id.listView);
        // Position 5 holds an ad view rather than a village row.
        assertTrue(lv.getAdapter().getView(5, null, lv) instanceof NativeAdView);

        // Clicking the ad row starts nothing.
        lv.performItemClick(lv.getAdapter().getView(5, null, lv), 5, 5);
        assertNull(shadowOf(list).getNextStartedActivity());
        int at = position(list, "順位村 (testerさん)");
        lv.performItemClick(own, at, at);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(RankingListDetailActivity.class.getName(), intent.getComponent().getClassName());
        // The detail intent carries the row's map under rankingMap; kind 1 is the tab the list
        // opens on without extras.
        assertEquals(server.user(email).get("userId"), ((Map<?, ?>) intent.getSerializableExtra("rankingMap")).get("userId"));
        assertEquals(1, intent.getIntExtra("kind", 0));
        RankingListDetailActivity detail = Robolectric.buildActivity(RankingListDetailActivity.class, intent).setup().get();
        assertEquals(Arrays.asList("順位村", "官位 なし"), texts(detail.getWindow().getDecorView(), R.id.titleTextView, R.id.officialRankTextView));
        // This village's detail hides the map button, unlike the large village in the last test,
        // where it is visible.
        assertEquals(View.GONE, detail.findViewById(R.id.mapButton).getVisibility());
    }

    @Test
    public void tabsTheSanctuaryToggleAndPagesAskForTheirKindAndPage() throws Exception {
        TestSupport.otherVillage("稲持", 2500, 9);
        TestSupport.registerPlayer(RuntimeEnvironment.getApplication(), "頁送");
        RankingListActivity list = openList();
        View decor = list.getWindow().getDecorView();

        // Each tab sends its own kind; the points tab sends 5 and shows the list value without
        // digit grouping.
        assertEquals("5", click(list, R.id.tabPointsButton).get("kind"));
        assertEquals("ランキング(稲)", text(decor, R.id.titleTextView));
        assertEquals("25000稲", text(row(list, "稲持村 (稲持さん)"), R.id.descriptionTextView));

        // With the toggle on, the points tab's kind goes from 5 to 15; turning it off on the
        // satisfaction tab goes from 17 to 7, so the pairs shown differ by 10.
        assertEquals("15", click(list, R.id.sanctuaryAroundVillagesButton).get("kind"));
        assertEquals("ランキング(稲殿堂入り)", text(decor, R.id.titleTextView));
        assertEquals(R.drawable.sanctuary_on, shadowOf(decor.findViewById(R.id.sanctuaryAroundVillagesButton).getBackground()).getCreatedFromResId());

        // Next asks for page 2, and this response leaves no further page, so next is disabled and
        // previous enabled.
        assertEquals("2", click(list, R.id.nextButton).get("page"));
        assertFalse(decor.findViewById(R.id.nextButton).isEnabled());
        assertTrue(decor.findViewById(R.id.previousButton).isEnabled());

        // Changing tab starts again at page 1, which flips the two paging buttons back.
        Map<String, String> tab = click(list, R.id.tabOfficialRankButton);
        assertEquals("13", tab.get("kind"));
        assertEquals("1", tab.get("page"));
        assertTrue(decor.findViewById(R.id.nextButton).isEnabled());
        assertFalse(decor.findViewById(R.id.previousButton).isEnabled());
        assertEquals("官位従七位下", text(row(list, "稲持村 (稲持さん)"), R.id.descriptionTextView));

        // Previous on page 1 must not send anything; the 300 ms sleep gives any stray request time
        // to reach the server before the count is compared.
        int sent = asked().size();
        decor.findViewById(R.id.previousButton).performClick();
        Thread.sleep(300);
        assertEquals(sent, asked().size());

        assertEquals("17", click(list, R.id.tabSatisfactionButton).get("kind"));
        assertEquals("満足度 レベル3 : 45%", text(row(list, "稲持村 (稲持さん)"), R.id.descriptionTextView));
        assertEquals("7", click(list, R.id.sanctuaryAroundVillagesButton).get("kind"));
    }

    @Test
    public void aBigVillagesDetailsShowItsValuesToggleItsMapsAndOfferTheSisterApp() throws Exception {
        // otherVillage returns the account email, which is used to look up the server-side userId.
        String email = TestSupport.otherVillage("大村", 2500, 9);
        TestSupport.registerPlayer(RuntimeEnvironment.getApplication(), "見物");
        RankingListActivity list = openList();
        int at = position(list, "大村村 (大村さん)");
        ((ListView) list.findViewById(R.id.listView)).performItemClick(row(list, "大村村 (大村さん)"), at, at);
        Intent intent = shadowOf(list).getNextStartedActivity();
        RankingListDetailActivity detail = Robolectric.buildActivity(RankingListDetailActivity.class, intent).setup().get();
        View decor = detail.getWindow().getDecorView();

        // The detail formats its numbers with digit grouping, for example 2,500 and 25,000, unlike
        // the list rows.
        assertEquals(Arrays.asList("大村村", "村人数2,500", "官位 従七位下", "25,000稲", "村人の族3族", "レアアイテム4", "制圧数1", "村人の満足度 レベル3 : 45%"),
                texts(decor, R.id.titleTextView, R.id.populationTextView, R.id.officialRankTextView, R.id.pointsTextView,
                        R.id.myojiKindsTextView, R.id.itemCountsTextView, R.id.villagesTextView, R.id.satisfactionTextView));
        WebView web = detail.findViewById(R.id.webView);
        String userId = server.user(email).get("userId");
        // The web view loads the village's maps for this userId.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/userMapsAndroid.htm?userId=" + userId + "&q="));

        View map = detail.findViewById(R.id.mapButton);
        assertEquals(View.VISIBLE, map.getVisibility());
        // The map button toggles: the first press adds mapNo=2 to the URL and the second loads a
        // URL without it.
        map.performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("?userId=" + userId + "&mapNo=2&q="));
        map.performClick();
        assertFalse(shadowOf(web).getLastLoadedUrl().contains("mapNo=2"));

        // The sister app is not installed in the test environment, so the button leads to the
        // not-installed dialog, whose positive button opens the store entry.
        assertEquals("大村族の詳細", text(decor, R.id.elvoNexButton));
        decor.findViewById(R.id.elvoNexButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(detail.getText(R.string.myoji_android_not_installed), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's click is handed on through the main looper, so the looper is idled before
        // the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid"), shadowOf(detail).getNextStartedActivity().getData());

        // Close finishes the detail screen.
        decor.findViewById(R.id.closeButton).performClick();
        assertTrue(detail.isFinishing());
    }
}
