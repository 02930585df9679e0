package net.elvonex.myojiYayoi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import gameserver.GameServer;
import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.string.StringUtil;

/** Shared setup for the job tests: the player the program leaves after registering, and waiting for background work. */
final class TestSupport {
    static final String PASSWORD = "PASSWORD_PLACEHOLDER";

    private TestSupport() {
    }

    /**
     * The data helpers and the music are process-wide singletons, while Robolectric gives each
     * test a fresh application and closes its databases: each test starts from new, empty ones.
     */
    static void resetData() throws Exception {
        for (Class<?> type : new Class<?>[] {MyojiYayoiUserData.class, MyojiYayoiData.class, BgmManager.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) instanceof android.database.sqlite.SQLiteOpenHelper) {
                ((android.database.sqlite.SQLiteOpenHelper) instance.get(null)).close();
            }
            instance.set(null, null);
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
    }

    /** Registers a player on the stand-in server and stores the profile as UserRegistActivity does, with 500 rice. */
    static String registerPlayer(Context context, String myoji) throws Exception {
        GameServer.start();
        String email = java.util.UUID.randomUUID().toString().substring(0, 12) + "@mail-host.example";
        String password = StringUtil.encryptionPassword(PASSWORD);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("myoji", myoji));
        params.add(new BasicNameValuePair("nickname", "tester"));
        params.add(new BasicNameValuePair("sex", "1"));
        params.add(new BasicNameValuePair("spouseName", "hanako"));
        NetworkUtil networkUtil = new NetworkUtil();
        networkUtil.doGetHttp("http://localhost:" + GameServer.PORT + "/myojiYayoiWeb/userRegist.htm?", params);
        prefs(context).edit().putString("email", email).putString("password", password).putString("myoji", myoji)
                .putString("nickname", "tester").putString("sex", "1").putString("spouseKind", "1")
                .putString("spouseName", "hanako").commit();
        IneCrypt.setInePoints(context, 500L);
        return email;
    }

    /** Runs the main looper until the condition holds (background tasks post their results there); false after about 10 s. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Another device's app calling the stand-in server: GET /myojiYayoiWeb/PAGE.htm with the name/value pairs; the answer. */
    static String call(String page, String... nameValues) throws Exception {
        GameServer.start();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < nameValues.length; i += 2) {
            params.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        NetworkUtil networkUtil = new NetworkUtil();
        networkUtil.doGetHttp("http://localhost:" + GameServer.PORT + "/myojiYayoiWeb/" + page + ".htm?", params);
        return networkUtil.getData();
    }

    /** The raw query of the last request that the stand-in server took for that page. */
    static String query(String page) {
        String query = null;
        for (java.util.Map<String, String> r : GameServer.start().requests()) if (r.get("path").endsWith("/" + page)) query = r.get("query");
        return query;
    }

    /** Another player (nickname = surname) registered on the stand-in server; its email (password: encryptionPassword(PASSWORD)). */
    static String otherPlayer(String myoji) throws Exception {
        String email = java.util.UUID.randomUUID().toString().substring(0, 12) + "@mail-host.example";
        call("userRegist", "email", email, "password", StringUtil.encryptionPassword(PASSWORD), "myoji", myoji, "nickname", myoji, "sex", "1", "spouseName", "");
        return email;
    }

    /** otherPlayer whose app has sent its village status (points = population * 10, 3 kinds, 4 rare items, 1 village, satisfaction 345). */
    static String otherVillage(String myoji, int population, int officialRank) throws Exception {
        String email = otherPlayer(myoji);
        call("gameStatusUpdate", "email", email, "password", StringUtil.encryptionPassword(PASSWORD), "myojiKanji", myoji,
                "population", "" + population, "myojiKinds", "3", "officialRank", "" + officialRank, "itemCounts", "4",
                "points", "" + population * 10, "mapSize", "5", "map2Size", "0", "villages", "1", "satisfaction", "345");
        return email;
    }

    /** The activity as Robolectric starts it from an intent (with the extras its caller put). */
    static android.app.Activity start(Class<?> type, android.content.Intent intent) {
        return org.robolectric.Robolectric.buildActivity(type.asSubclass(android.app.Activity.class), intent).setup().get();
    }

    /** The class name of the screen the activity started last, or null. */
    static String next(android.app.Activity activity) {
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    static String text(android.app.Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    static String message(android.app.AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Clicks a dialog button: the dialog hands the click to the main looper. */
    static void click(android.app.AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first text (TextView or Button) under root that starts with prefix, or null: for views a screen builds in code. */
    static android.widget.TextView findText(android.view.View root, String prefix) {
        if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().startsWith(prefix)) {
            return (android.widget.TextView) root;
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = findText(((android.view.ViewGroup) root).getChildAt(i), prefix);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The three share buttons: Twitter and Facebook open their pages with a text naming shared; LINE, not installed here, says so. */
    static void assertShares(android.app.Activity activity, android.view.View twitter, android.view.View facebook, android.view.View line, String shared) {
        String[] pages = {"https://twitter.com/intent/tweet?text=", "https://www.facebook.com/dialog/feed?"};
        android.view.View[] buttons = {twitter, facebook};
        for (int i = 0; i < 2; i++) {
            buttons[i].performClick();
            android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
            String uri = intent.getDataString();
            org.junit.Assert.assertEquals(android.content.Intent.ACTION_VIEW, intent.getAction());
            org.junit.Assert.assertTrue(uri, uri.startsWith(pages[i]) && android.net.Uri.decode(uri).contains(shared));
        }
        line.performClick();
        org.junit.Assert.assertEquals("LINEがインストールされていません", message(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()));
        org.junit.Assert.assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
