/*
 * Opens the app's private preferences file into settings and editor during onCreate, so subclasses
 * may use them only after calling super.onCreate.
 */
package net.elvonex.myojiYayoi;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

/**
 * 全画面共通の基底クラス。共有設定とそのエディタを用意する。
 */
public class TemplateActivity extends ComponentActivity {

	SharedPreferences settings;
	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		editor = settings.edit();
	}

	/**
	 * long の設定値を取得する。古いバージョンで int として保存された値も読めるようにする。
	 */
	long convertSharedPreferences(String key, long def) {
		try {
			return settings.getLong(key, def);
		} catch (ClassCastException e) {
			// getLong throws ClassCastException when the key was stored as an int; the key then
			// exists, so getInt returns the stored value and the cast default goes unused.
			return settings.getInt(key, (int) def);
		}
	}
}
