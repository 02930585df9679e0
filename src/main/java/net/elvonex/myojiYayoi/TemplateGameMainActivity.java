package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.ContextThemeWrapper;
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
			for (int i = 0; i < vg.getChildCount(); i++) {
				cleanupView(vg.getChildAt(i));
			}
		}
		if (!(view instanceof AdapterView)) {
			view.setOnClickListener(null);
		}
	}

	// メニュー
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			isEvent = true;

			CharSequence[] items = {"所有アイテム","商人から購入","大陸の商人から購入","交換","村の財政記録"};
			AlertDialog.Builder mainBuilder
			 = new AlertDialog.Builder(
			 		new ContextThemeWrapper(TemplateGameMainActivity.this, R.style.MyDialogTheme))
			.setTitle("アイテム").setItems(items, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog,int which){
									Intent i = null;
									if(which == 0) {
										i = new Intent(TemplateGameMainActivity.this, ItemOwnActivity.class);
									}else if(which == 1) {
										i = new Intent(TemplateGameMainActivity.this, ItemVillageActivity.class);
									}else if(which == 2) {
										i = new Intent(TemplateGameMainActivity.this, SpecialSellerActivity.class);
									}else if(which == 3) {
										i = new Intent(TemplateGameMainActivity.this, ItemChangeActivity.class);
									}else {
										i = new Intent(TemplateGameMainActivity.this, IneHistoryActivity.class);
									}
									startActivity(i);
									TemplateGameMainActivity.this.finish();
								}
								})
			.setCancelable(true);
			AlertDialog myAlertDialog = mainBuilder.create();
			myAlertDialog.show();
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
