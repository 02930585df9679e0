/*
 * Base for game screens that share the bottom menu. Each menu listener sets isEvent, starts its
 * target and finishes the current screen, so menu moves never stack screens. Subclasses wire these
 * fields to their buttons and may hide one with a field of the same name. pointRecordsInsert only
 * writes a debug log line, and cleanupView walks a view tree to drop images, backgrounds and click
 * listeners.
 */
package net.elvonex.myojiYayoi;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * ゲーム画面共通の基底クラス。下部メニューのリスナーと共通処理を持つ。
 */
public class TemplateGameMainActivity extends TemplateActivity {

	// ダイアログ表示中などはイベントを発生させない
	boolean isEvent = false;

	/**
	 * 稲ポイントの増減を記録する(ローカルにはテーブルが無いのでログのみ)
	 */
	void pointRecordsInsert(long pointsAfter, long delta, String code) {
		// Nothing is stored; the harvest shop, for example, passes the new balance, a negative
		// delta and code "02".
		Log.d("pointRecords", "code=" + code + " delta=" + delta + " points=" + pointsAfter);
	}

	/**
	 * ビュー配下の画像とリスナーを解放する
	 */
	void cleanupView(View view) {
		if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			// Depth-first: each child subtree is cleared before this view's click listener is
			// removed.
			for (int i = 0; i < vg.getChildCount(); i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
		// AdapterView throws a RuntimeException from setOnClickListener even for null, so
		// list-type views are skipped.
		if (!(view instanceof AdapterView)) {
			view.setOnClickListener(null);
		}
	}

	// メニュー(メイン: 村へ戻る)
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// The flag is set here; the harvest shop's charge dialog is one place that sets it
			// back to false.
			isEvent = true;

			Intent i = new Intent(TemplateGameMainActivity.this, VillageActivity.class);
			startActivity(i);
			TemplateGameMainActivity.this.finish();
		}
	};

	View.OnClickListener menuVillageListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			Intent i = new Intent(TemplateGameMainActivity.this, VillageDetailActivity.class);
			startActivity(i);
			TemplateGameMainActivity.this.finish();
		}
	};

	View.OnClickListener menuRankingListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			Intent i = new Intent(TemplateGameMainActivity.this, RankingListActivity.class);
			startActivity(i);
			TemplateGameMainActivity.this.finish();
		}
	};

	View.OnClickListener menuChargeListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			Intent i = new Intent(TemplateGameMainActivity.this, ChargeActivity.class);
			startActivity(i);
			TemplateGameMainActivity.this.finish();
		}
	};

	View.OnClickListener menuHowToUseListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			Intent i = new Intent(TemplateGameMainActivity.this, HowToUseActivity.class);
			startActivity(i);
			TemplateGameMainActivity.this.finish();
		}
	};

	View.OnClickListener menuBbsListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			Intent i = new Intent(TemplateGameMainActivity.this, ThreadViewActivity.class);
			startActivity(i);
			TemplateGameMainActivity.this.finish();
		}
	};
}
