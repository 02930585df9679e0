package net.myoji_yurai.util.string;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the player's rice (ine) balance, which the village and the harvest screens share.
 * Stored as a plain long in the library's own preferences file.
 */
public class IneCrypt {

    private static final String PREFS = "net.myoji_yurai.util.ine";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static long getInePoints(Context context) {
        return prefs(context).getLong("inePoints", 0L);
    }

    public static void setInePoints(Context context, long points) {
        // commit() writes synchronously, so the balance is on disk before this returns.
        prefs(context).edit().putLong("inePoints", points).commit();
    }

    /**
     * The harvest balance is the same stored value, so setting either one changes both.
     */
    public static long getInePointsHarvest(Context context) {
        return getInePoints(context);
    }

    public static void setInePointsHarvest(Context context, long points) {
        setInePoints(context, points);
    }
}
