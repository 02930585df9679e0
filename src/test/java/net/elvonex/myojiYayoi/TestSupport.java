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
     * The data helpers are process-wide singletons, while Robolectric gives each test a fresh
     * application and closes its databases: each test starts from new, empty ones.
     */
    static void resetData() throws Exception {
        for (Class<?> type : new Class<?>[] {MyojiYayoiUserData.class, MyojiYayoiData.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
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
}
