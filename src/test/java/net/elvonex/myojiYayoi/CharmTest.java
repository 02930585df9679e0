/*
 * Checks that both charm screens open with the right surname from two starting points: a resident
 * row's dialogs and links on the charge page's WebView. setUp resets the data, starts the server
 * and registers a player. Each charm is read through charmText, which also confirms the ad banner.
 * The first test additionally recreates a charm screen and checks that its fragment is not added
 * twice.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import gameserver.GameServer;

/** The surname and family-crest charms, opened from the resident list and the charge page; a recreated charm keeps its one fragment. */
@RunWith(RobolectricTestRunner.class)
public class CharmTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        // The charge page's links are built on this server's port.
        GameServer.start();
        TestSupport.registerPlayer(RuntimeEnvironment.getApplication(), "佐藤");
    }

    /** The charm's fragment text, after checking the layout's banner was swapped for a loaded, sized one. */
    private static String charmText(FragmentActivity charm, String tag) {
        // The banner is the second child of the container's parent, beside the fragment container.
        ViewGroup bannerRow = (ViewGroup) charm.findViewById(R.id.container).getParent();
        ViewGroup banner = (ViewGroup) bannerRow.getChildAt(1);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);
        // The id check tells a view built in code from the layout's placeholder, which carries
        // R.id.adView.
        assertNotEquals(R.id.adView, banner.getChildAt(0).getId());
        Fragment fragment = charm.getSupportFragmentManager().findFragmentByTag(tag);
        // The fragment's root view is a TextView holding the charm text.
        return ((TextView) fragment.getView()).getText().toString();
    }

    private static Intent chooseCharm(ResidentListActivity residents, int which) {
        ListView list = residents.findViewById(R.id.listView);
        // Row 0 is clicked with a null view, which still reaches the list's item click listener.
        list.performItemClick(null, 0, 0);
        // Item 1 of the first dialog opens a second one, where item 0 leads to the surname charm
        // and item 1 to the crest charm.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        return shadowOf(residents).getNextStartedActivity();
    }

    @Test
    public void residentListOpensBothCharmsForTheTappedClan() throws Exception {
        // Adds a clan with 3 residents so the list has a row to tap.
        MyojiYayoiUserData.getInstance(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getAssets()).insertResident("山田", 3, "1", "0");
        ResidentListActivity residents = Robolectric.buildActivity(ResidentListActivity.class).setup().get();

        Intent myoji = chooseCharm(residents, 0);
        assertEquals(MyojiOmamoriActivity.class.getName(), myoji.getComponent().getClassName());
        assertEquals("山田", myoji.getStringExtra("myojiKanji"));
        ActivityController<MyojiOmamoriActivity> controller = Robolectric.buildActivity(MyojiOmamoriActivity.class, myoji).setup();
        assertTrue(charmText(controller.get(), "HowToUseMyojiOmamoriFragment").startsWith("「山田」の名字お守り"));
        // After pause, resume and recreate, the fragment comes back from saved state; a container
        // with one child shows no second copy was added.
        controller.pause().resume().recreate();
        assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.container)).getChildCount());
        assertTrue(charmText(controller.get(), "HowToUseMyojiOmamoriFragment").startsWith("「山田」の名字お守り"));
        // The surname charm is torn down before the crest charm is chosen from the same resident
        // list.
        controller.pause().stop().destroy();

        Intent kamon = chooseCharm(residents, 1);
        assertEquals(KamonOmamoriActivity.class.getName(), kamon.getComponent().getClassName());
        assertEquals("山田", kamon.getStringExtra("myojiKanji"));
        KamonOmamoriActivity charm = Robolectric.buildActivity(KamonOmamoriActivity.class, kamon).setup().get();
        assertTrue(charmText(charm, "HowToUseOmamoriFragment").startsWith("山田家の家紋お守り"));
    }

    @Test
    public void chargePageLinksOpenTheCharmsForThePlayersOwnSurname() {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        WebView webView = charge.findViewById(R.id.webView);
        String page = "http://localhost:" + GameServer.PORT + "/myojiYayoiWeb/";
        // Returning true means the client handled the link itself by starting the charm screen.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page + "kamonOmamori.htm"));
        Intent kamon = shadowOf(charge).getNextStartedActivity();
        assertEquals(KamonOmamoriActivity.class.getName(), kamon.getComponent().getClassName());
        KamonOmamoriActivity kamonCharm = Robolectric.buildActivity(KamonOmamoriActivity.class, kamon).setup().get();
        // With no clan chosen, the charm uses the surname registered in setUp.
        assertTrue(charmText(kamonCharm, "HowToUseOmamoriFragment").startsWith("佐藤家の家紋お守り"));

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page + "myojiOmamori.htm"));
        Intent myoji = shadowOf(charge).getNextStartedActivity();
        assertEquals(MyojiOmamoriActivity.class.getName(), myoji.getComponent().getClassName());
        MyojiOmamoriActivity myojiCharm = Robolectric.buildActivity(MyojiOmamoriActivity.class, myoji).setup().get();
        assertTrue(charmText(myojiCharm, "HowToUseMyojiOmamoriFragment").startsWith("「佐藤」の名字お守り"));
    }
}
