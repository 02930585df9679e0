/*
 * Drives the charge and special seller screens against a local GameServer started in setUp, with a
 * freshly registered player whose email filters the server's recorded requests. Store purchases
 * are injected through deliver, which calls the screen's BillingManager directly. Web-page links
 * are followed through follow, which hands a URL to the screen's WebViewClient as a tap would.
 * Assertions read the rice balance through IneCrypt, the screen title, the use history and items
 * from MyojiYayoiUserData, and the server requests counted by requests. TestSupport.idleUntil is
 * used where a server request is awaited.
 */
package net.elvonex.myojiYayoi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import net.myoji_yurai.util.billing.BillingManager;
import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import gameserver.GameServer;

/** Purchases: the rice charge (store purchases and the server's web charges) and the special seller. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Started fresh for every test; its requests() log is what requests counts.
     */
    private GameServer server;
    private String email;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetData();
        server = GameServer.start();
        email = TestSupport.registerPlayer(RuntimeEnvironment.getApplication(), "山本");
    }

    /** Follows a link of the page the screen's web view shows. */
    private static boolean follow(Activity screen, String page) {
        // The link keeps the last loaded URL up to and including its last slash and then adds the
        // page, e.g. .../myojiYayoiWeb/chargeAndroid.htm?v222=true plus "01214.htm" gives
        // .../myojiYayoiWeb/01214.htm. The result tells whether the client took over the URL.
        WebView web = screen.findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url.substring(0, url.lastIndexOf('/') + 1) + page);
    }

    /** The store hands a completed purchase to the screen's BillingManager, as Play Billing would. */
    private static void deliver(Activity screen, String productId) throws Exception {
        // getDeclaredField looks only at the screen's own class, so the screen must itself declare
        // mBillingManager; otherwise it throws NoSuchFieldException.
        java.lang.reflect.Field field = screen.getClass().getDeclaredField("mBillingManager");
        field.setAccessible(true);
        // The product id goes into orderId, productId and purchaseToken, so each product delivered
        // carries its own ids.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1-" + productId + "\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseToken\":\"token-" + productId + "\"}", "signature");
        ((BillingManager) field.get(screen)).onPurchasesUpdated(
                BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), Collections.singletonList(purchase));
    }

    /**
     * Counts recorded requests to /myojiYayoiWeb/<path> made with this player's email; with key
     * null every such request counts, otherwise only those whose parameter key equals value.
     */
    private int requests(String path, String key, String value) {
        int n = 0;
        for (Map<String, String> r : server.requests()) {
            if (r.get("path").equals("/myojiYayoiWeb/" + path) && (key == null || value.equals(r.get(key))) && email.equals(r.get("email"))) n++;
        }
        return n;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.titleTextView)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastHistory(Activity screen) {
        // Gives the first history row, the newest one as the user data tests show, or null when
        // nothing is recorded.
        List<Map<String, Object>> history = MyojiYayoiUserData.getInstance(screen, null).getIneUseHistory();
        return history.isEmpty() ? null : history.get(0);
    }

    @Test
    public void chargeLinksStartAPurchaseAndOnlyADeliveredOneCredits() throws Exception {
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        // A new player starts with 500 rice, and the title shows the same balance.
        assertTrue(shadowOf((WebView) charge.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("/myojiYayoiWeb/chargeAndroid.htm?v222=true&omamori=true&small=true"));
        assertEquals("稲チャージ　現在500稲", title(charge));

        // The link is taken over, but a cancelled purchase must leave the balance at 500 and write
        // no history; the looper is idled first so any posted result has run.
        assertTrue(follow(charge, "01210.htm")); // the stand-in store answers: cancelled
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500L, IneCrypt.getInePoints(charge));
        assertNull(lastHistory(charge));

        // Delivering 01214 adds 18000, so 500 + 18000 = 18500, and the title and the newest
        // history row show it.
        deliver(charge, "01214");
        assertEquals(18500L, IneCrypt.getInePoints(charge));
        assertEquals("稲チャージ　現在18500稲", title(charge));
        assertEquals("チャージ18000稲", lastHistory(charge).get("item_name"));
        // The purchase is reported to the server exactly once, with the stored password as
        // hashedPassword.
        assertTrue(TestSupport.idleUntil(() -> requests("purchaseGooglePlay.htm", "productId", "01214") == 1));
        assertEquals(1, requests("purchaseGooglePlay.htm", "hashedPassword", TestSupport.prefs(charge).getString("password", "")));

        // An unknown page is still taken over but starts nothing, while each omamori page starts
        // its own activity.
        assertTrue(follow(charge, "somewhere.htm"));
        assertNull(shadowOf(charge).getNextStartedActivity());
        follow(charge, "kamonOmamori.htm");
        assertEquals(KamonOmamoriActivity.class.getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
        follow(charge, "myojiOmamori.htm");
        assertEquals(MyojiOmamoriActivity.class.getName(), shadowOf(charge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSaleDoublesTheRiceOfADeliveredPurchase() throws Exception {
        ((MyojiYayoiApplication) RuntimeEnvironment.getApplication()).isSale = true;
        // isSale is set before the screen is built, so the page URL gains sale=true and delivering
        // 01218 credits twice its amount: 500 + 400 × 2 = 1300.
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        assertTrue(shadowOf((WebView) charge.findViewById(R.id.webView)).getLastLoadedUrl().endsWith("&sale=true"));
        deliver(charge, "01218");
        assertEquals(1300L, IneCrypt.getInePoints(charge));
        assertEquals("チャージ400稲x2", lastHistory(charge).get("item_name"));
    }

    @Test
    public void webChargesTheServerListsAreCreditedOnceEach() throws Exception {
        // Two charges are queued on the server for this email before the screen opens.
        server.addCharge(email, "01213");
        server.addCharge(email, "01219");
        ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class).setup().get();
        charge.findViewById(R.id.chargeButton).performClick();
        // The progress dialog is captured right after the click; waiting until it hides and both
        // applyCharge calls have arrived means the balance is final, going from 500 to 9330, an
        // 8830 increase across the two products.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(TestSupport.idleUntil(() -> !progress.isShowing() && requests("applyCharge.htm", null, null) == 2));
        assertEquals(9330L, IneCrypt.getInePoints(charge));
        assertEquals("稲チャージ　現在9330稲", title(charge));

        // A second press fetches the list again, shown by the second chargeJSON request, but
        // credits nothing more, so each web charge is applied once.
        charge.findViewById(R.id.chargeButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> !progress.isShowing() && requests("chargeJSON.htm", null, null) == 2));
        assertEquals(9330L, IneCrypt.getInePoints(charge));
    }

    @Test
    public void sellerPageDescriptionAndItsPurchaseLinks() throws Exception {
        // Rank 97 is stored before the screen is built, so the seller's rank limits apply from the
        // start.
        TestSupport.prefs(RuntimeEnvironment.getApplication()).edit().putInt("officeRank", 97).commit();
        SpecialSellerActivity seller = Robolectric.buildActivity(SpecialSellerActivity.class).setup().get();
        assertTrue(shadowOf((WebView) seller.findViewById(R.id.webView)).getLastLoadedUrl().contains("/myojiYayoiWeb/specialSellerAndroid.htm?email="));
        // On the first visit the bundled description dialog shows, and its OK button stores
        // firstTime as false.
        Dialog first = ShadowDialog.getLatestDialog(); // the description, shown once
        assertEquals("file:///android_asset/html/specialSeller/description.html", shadowOf((WebView) first.findViewById(R.id.webView)).getLastLoadedUrl());
        first.findViewById(R.id.okButton).performClick();
        assertFalse(TestSupport.prefs(seller).getBoolean("firstTime", true));

        // The description link opens a new dialog each time rather than reusing the first one.
        follow(seller, "description.htm");
        Dialog description = ShadowDialog.getLatestDialog();
        assertTrue(description != first && description.isShowing());
        description.findViewById(R.id.okButton).performClick();

        // Each product has a rank ceiling checked before any purchase: at rank 97, 01235 and 01236
        // are both refused, each with its own message.
        follow(seller, "01235.htm");
        assertEquals("正一以上の官位を持っている場合、購入できません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        follow(seller, "01236.htm");
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("正二以上の官位を持っている場合、購入できません", shadowOf(limit).getMessage());

        // At rank 95 both purchases pass the check and no new alert appears, so the refusal dialog
        // stays the latest; with nothing delivered, rank and items stay unchanged.
        TestSupport.prefs(seller).edit().putInt("officeRank", 95).commit();
        follow(seller, "01236.htm"); // allowed now: the stand-in store cancels it
        follow(seller, "01230.htm");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(limit, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(95, TestSupport.prefs(seller).getInt("officeRank", 0));
        assertTrue(MyojiYayoiUserData.getInstance(seller, null).getItems().isEmpty());

        // The how-to button opens help with name "specialSeller" and finishes the seller screen.
        seller.findViewById(R.id.howToUseButton).performClick();
        assertEquals("specialSeller", shadowOf(seller).getNextStartedActivity().getStringExtra("name"));
        assertTrue(seller.isFinishing());
    }

    /** Lets the seller's animation end and returns the result dialog's title. */
    private static String lotteryResult(SpecialSellerActivity seller) {
        // Two children means the animation lies over the page; after one second of looper time it
        // is removed and the result dialog is the latest dialog.
        FrameLayout frame = seller.findViewById(R.id.specialSellerFrameLayout);
        assertEquals(2, frame.getChildCount()); // the animation on top of the page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, frame.getChildCount());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.titleTextView)).getText().toString();
    }

    @Test
    public void deliveredSellerPurchasesRunTheLottery() throws Exception {
        // firstTime false keeps the description dialog away, and rank 10 passes the rank limits.
        TestSupport.prefs(RuntimeEnvironment.getApplication()).edit().putInt("officeRank", 10).putBoolean("firstTime", false).commit();
        SpecialSellerActivity seller = Robolectric.buildActivity(SpecialSellerActivity.class).setup().get();

        // Product 01235 raises the office rank by one or two, from 10 to 11 or 12, and the new
        // rank is the newest row of the rank history.
        deliver(seller, "01235");
        assertEquals("官位の書", lotteryResult(seller));
        int rank = TestSupport.prefs(seller).getInt("officeRank", 0);
        assertTrue(rank == 11 || rank == 12);
        assertEquals(rank, ((List<Map<String, Object>>) MyojiYayoiUserData.getInstance(seller, null).getOfficeRankHistory()).get(0).get("office_rank"));

        // Product 01233 wins exactly one item with an id from 299 to 314, and the result title
        // names it.
        deliver(seller, "01233");
        String won = lotteryResult(seller);
        List<Map<String, Object>> items = MyojiYayoiUserData.getInstance(seller, null).getItems();
        assertEquals(1, items.size());
        int itemId = (Integer) items.get(0).get("item_id");
        assertTrue(itemId >= 299 && itemId < 315);
        assertEquals(items.get(0).get("item_name") + "が当たりました！", won);

        // Both purchases are reported with applied=1, and neither changes the rice balance of 500.
        assertTrue(TestSupport.idleUntil(() -> requests("purchaseGooglePlay.htm", "applied", "1") == 2));
        assertEquals(500L, IneCrypt.getInePoints(seller));
    }

    @Test
    public void getLinkHandsOverASellerPurchaseTheServerLists() throws Exception {
        // a purchase the server has but the app never handed over
        String password = TestSupport.prefs(RuntimeEnvironment.getApplication()).getString("password", "");
        // A purchase of 01230 with applied=0 is recorded straight on the server, so the server
        // lists a purchase the app never handed over.
        List<NameValuePair> purchase = new ArrayList<NameValuePair>();
        purchase.add(new BasicNameValuePair("email", email));
        purchase.add(new BasicNameValuePair("password", password));
        purchase.add(new BasicNameValuePair("productId", "01230"));
        purchase.add(new BasicNameValuePair("applied", "0"));
        new NetworkUtil().doGetHttp("http://localhost:" + GameServer.PORT + "/myojiYayoiWeb/purchaseGooglePlay.htm?", purchase);

        TestSupport.prefs(RuntimeEnvironment.getApplication()).edit().putBoolean("firstTime", false).commit();
        SpecialSellerActivity seller = Robolectric.buildActivity(SpecialSellerActivity.class).setup().get();
        NetworkUtil page = new NetworkUtil();
        // The seller page is fetched directly, with its query stripped and only email and password
        // sent, and it offers a get01230.htm link.
        page.doGetHttp(shadowOf((WebView) seller.findViewById(R.id.webView)).getLastLoadedUrl().replaceAll("\\?.*", "?"), purchase.subList(0, 2));
        assertTrue(page.getData().contains("href=\"get01230.htm\""));

        // Following that link runs the lottery for 01230, giving an item with an id from 264 to
        // 274, and reports it through applySpecialSeller exactly once.
        follow(seller, "get01230.htm");
        lotteryResult(seller);
        int itemId = (Integer) ((Map<?, ?>) MyojiYayoiUserData.getInstance(seller, null).getItems().get(0)).get("item_id");
        assertTrue(itemId >= 264 && itemId < 275);
        assertTrue(TestSupport.idleUntil(() -> requests("applySpecialSeller.htm", "itemId", "01230") == 1));
        // Fetched again, the page no longer offers get01230, so a listed purchase is handed over
        // only once.
        page.doGetHttp(shadowOf((WebView) seller.findViewById(R.id.webView)).getLastLoadedUrl().replaceAll("\\?.*", "?"), purchase.subList(0, 2));
        assertFalse(page.getData().contains("get01230"));
    }
}
