/*
 * Checks the village details screen, reached the way a player reaches it. setUp seeds a registered
 * player with residents, a rare item, one building, one surrounding village and timers set as for
 * a returning player. open() waits for the title screen's status upload to reach GameServer, then
 * goes through the village to the details. The single test reads the figures derived from that
 * seed and waits for the server rank. It then drives the map switch, the share and app buttons,
 * the reward ad twice, the omamori choices and the own-item button.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;
import net.myoji_yurai.util.string.IneCrypt;

/** The village details: the village's figures, its own rank, the reward ad, sharing and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class VillageDetailTest {
    /**
     * app and ud are set again in every setUp after resetData, so each test works on new
     * databases.
     */
    private Context app;
    private MyojiYayoiUserData ud;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        app = RuntimeEnvironment.getApplication();
        ud = MyojiYayoiUserData.getInstance(app, app.getAssets());
        MyojiYayoiData md = MyojiYayoiData.getInstance(app, app.getAssets());
        TestSupport.registerPlayer(app, "佐藤");
        long now = System.currentTimeMillis(); // a returning player: the village has been opened before
        // officeRank 26 becomes the rank text checked later. map2Size 2 gives the second map 2x2
        // cells, which is why its image URL lists four zeros. godTime set to now keeps that timed
        // event from being due when the village opens.
        TestSupport.prefs(app).edit().putInt("officeRank", 26).putInt("map2Size", 2).putLong("lastBootTime", now - 3600_000L)
                .putLong("godTime", now).commit();
        // The 3 residents here and 5 on the next line make the population of 8. The two surnames
        // make the 2 kinds.
        ud.insertResident("佐藤", 3, "0", "1");
        ud.insertResident("田中", 5, "1", "0");
        ud.insertItem(md.getItem(107), 2);
        // Building 90 at (0,0) becomes the first entry, 90, of the first map's 25-cell list,
        // because mapSize 5 gives 5x5 cells.
        ud.insertBuilding(md.getItem(90), 0, 0);
        // This one surrounding village is the 1 shown in villagesTextView.
        ud.insertAroundVillage3(1, "奴国", "1");
    }

    /** The title screen uploads the village's status, its next button opens the village, whose village menu opens the details. */
    private VillageDetailActivity open() throws Exception {
        String email = TestSupport.prefs(app).getString("email", "");
        Activity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        // The title screen uploads the status in the background. Waiting until the server's record
        // for this email has a population key makes sure the upload has arrived before the village
        // opens.
        assertTrue(TestSupport.idleUntil(() -> GameServer.start().user(email).containsKey("population")));
        top.findViewById(R.id.nextButton).performClick();
        // Each screen is built from the intent the previous one started, so any extras it put are
        // carried along.
        Activity village = Robolectric.buildActivity(VillageActivity.class, shadowOf(top).getNextStartedActivity()).setup().get();
        village.findViewById(R.id.menuVillageImageButton).performClick();
        return Robolectric.buildActivity(VillageDetailActivity.class, shadowOf(village).getNextStartedActivity()).setup().get();
    }

    /**
     * Returns the data URI of the next started intent. If nothing was started it throws, so a
     * missing share or store intent fails the test.
     */
    private static String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getDataString();
    }

    @Test
    public void theDetailsShowTheVillageAndItsRankAndEachButtonDoesItsJob() throws Exception {
        VillageDetailActivity d = open();
        // Each figure follows from setUp: 3 + 5 residents, officeRank 26, the 500 rice
        // registerPlayer stored, two surnames and one surrounding village.
        assertEquals("村人数8(最大20人)", TestSupport.text(d, R.id.populationTextView));
        assertEquals("官位 正三位", TestSupport.text(d, R.id.officialRankTextView));
        assertEquals("500稲", TestSupport.text(d, R.id.pointsTextView));
        assertEquals("村人の族2族", TestSupport.text(d, R.id.myojiKindsTextView));
        assertEquals("レアアイテム3", TestSupport.text(d, R.id.itemCountsTextView));
        assertEquals("制圧数1", TestSupport.text(d, R.id.villagesTextView));
        assertEquals("村人の満足度 レベル0 : 5%", TestSupport.text(d, R.id.satisfactionTextView));
        // rank stays 0 until the background rank request answers, so the title is read only after
        // it changes.
        assertTrue(TestSupport.idleUntil(() -> d.rank != 0));
        assertEquals("佐藤村 (村人数" + d.rank + "位)", TestSupport.text(d, R.id.titleTextView));

        WebView web = d.findViewById(R.id.webView);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("villageImageAndroid.htm?map=90,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0&mapSize=5"));
        // The next button switches the web view from the first map's image page to the second
        // map's page, which is built from map2Size 2 and four empty cells.
        d.findViewById(R.id.nextButton).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("villageImage.htm?map=0,0,0,0&mapSize=2"));

        d.findViewById(R.id.twitterButton).performClick();
        assertTrue(Uri.parse(next(d)).getQueryParameter("text").startsWith("【弥生村を作ろう】佐藤村のランキング" + d.rank + "位になりました！"));
        d.findViewById(R.id.lineButton).performClick(); // LINE is not installed here
        assertEquals("LINEがインストールされていません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        d.findViewById(R.id.elvoNexButton).performClick(); // nor is the surname app: its store page is offered
        // The dialog's click is posted to the main looper, so the looper is idled before the store
        // intent is read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=net.myoji_yurai.myojiAndroid", next(d));

        assertEquals(View.VISIBLE, d.findViewById(R.id.rewardButton).getVisibility()); // the ad has loaded
        for (int i = 0; i < 2; i++) { // the second time the ad is used up
            d.findViewById(R.id.rewardButton).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Both rounds expect 700. The first reward adds 200 to the 500, and the second adds
            // nothing because the ad is used up.
            assertEquals(700, IneCrypt.getInePoints(app));
            assertEquals(View.INVISIBLE, d.findViewById(R.id.rewardButton).getVisibility());
        }
        assertEquals("700稲", TestSupport.text(d, R.id.pointsTextView));
        // The reward is recorded in the rice history under its own item name.
        assertEquals("稲チャンスプレゼント", ((Map) ud.getIneUseHistory().get(0)).get("item_name"));

        // The omamori button opens a list dialog. Position 0 leads to the first screen in this
        // array and position 1 to the second, so the loop index is also the list position.
        Class<?>[] omamori = {MyojiOmamoriActivity.class, KamonOmamoriActivity.class};
        for (int i = 0; i < omamori.length; i++) {
            d.findViewById(R.id.omamoriButton).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
            assertEquals(omamori[i].getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        }
        d.findViewById(R.id.ownItemButton).performClick();
        assertEquals(ItemRareActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        // Opening the owned items also finishes the details screen.
        assertTrue(d.isFinishing());
    }
}
