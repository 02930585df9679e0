package net.elvonex.myojiYayoi;

import android.app.Application;

/**
 * アプリ全体の設定値を持つ
 */
public class MyojiYayoiApplication extends Application {

	// トップ画面のアプリ紹介を表示するか
	public boolean showAppsWebView = true;
	// セール中か(チャージ量が2倍になる)
	public boolean isSale = false;
	// 稲の発生間隔(ミリ秒)
	public long ineSpeed = 8000;
}
