/*
 * Shows one ranking entry passed in as a serialized map in the intent extras. It fills text views
 * from the map's values and loads a web page for the entry's user into a WebView. From there the
 * user can switch between two map pages or open another app's search screen for the entry's name;
 * if that app is missing, a dialog offers its store page. Music playback is requested in onResume
 * and a stop is requested in onPause.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

public class RankingListDetailActivity extends TemplateActivity {
	/**
	 * Values are read with toString(), and numeric ones are parsed with Integer.parseInt. Only
	 * officialRank and population may be missing. The other keys read in onCreate and the
	 * listeners must be present.
	 */
	Map rankingMap = new HashMap();
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	/**
	 * Values 6 and 8 load the around-village detail page first; any other value loads the map
	 * page.
	 */
	int kind = 0;
	/**
	 * Holds 1 or 2, flipped on each map button tap. It starts at 1 even when kind loaded the
	 * detail page, so the first tap then shows map 2.
	 */
	int mapNo = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ranking_list_detail);

		// パラメータ取得
		if(savedInstanceState != null && !savedInstanceState.isEmpty()) {
			rankingMap = (Map) getIntent().getExtras().getSerializable("rankingMap");
			kind = getIntent().getExtras().getInt("kind");
		} else {
			if(getIntent().getExtras() != null) {
				if(getIntent().getExtras().get("rankingMap") != null) {
					rankingMap = (Map) getIntent().getExtras().getSerializable("rankingMap");
				} else {
					this.finish();
					// The return stops onCreate from filling views from an empty map.
					return;
				}
				if(getIntent().getExtras().get("kind") != null) {
					kind = getIntent().getExtras().getInt("kind");
				}
			}
		}
		
		// DB
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		// 0 means no rank, and the lookup by rank is then skipped.
		int rankItemRank = 0;
		if(rankingMap.get("officialRank") != null) {
			rankItemRank = Integer.parseInt(rankingMap.get("officialRank").toString());
		}

		((TextView)findViewById(R.id.titleTextView)).setText(rankingMap.get("myojiKanji").toString()+"村");

		((TextView)findViewById(R.id.populationTextView)).setText("村人数"+(NumberFormat.getNumberInstance().format((rankingMap.get("population") != null ? Integer.parseInt(rankingMap.get("population").toString()) : 0))));

		String commander = "なし";
		if(rankItemRank != 0) {
			commander = myojiYayoiData.getByRank(rankItemRank);
		}
		((TextView)findViewById(R.id.officialRankTextView)).setText("官位 "+commander);

		((TextView)findViewById(R.id.pointsTextView)).setText(NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("points").toString()))+"稲");

		int satisfaction = 0;
		((TextView)findViewById(R.id.myojiKindsTextView)).setText("村人の族"+NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("myojiKinds").toString()))+"族");
		((TextView)findViewById(R.id.itemCountsTextView)).setText("レアアイテム"+NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("itemCounts").toString())));
		((TextView)findViewById(R.id.villagesTextView)).setText("制圧数"+NumberFormat.getNumberInstance().format(Integer.parseInt(rankingMap.get("villages").toString())));
		// The value packs level and percent: 357 shows level 3 and 57%.
		satisfaction = Integer.parseInt(rankingMap.get("satisfaction").toString());
		((TextView)findViewById(R.id.satisfactionTextView)).setText("村人の満足度 レベル"+Integer.toString(satisfaction/100)+" : "+Integer.toString(satisfaction%100)+"%");
		((TextView)findViewById(R.id.introductionTextView)).setText(rankingMap.get("introduction").toString());

		String url = "";
		if(kind == 6 || kind == 8 ) {
			// q is the current time in whole minutes, so the URL stays the same within a minute
			// and changes after it.
			url = "https://village-maps.example/myojiYayoiWeb/userAroundVillageDetailAndroid.htm"
					+"?userId="+rankingMap.get("userId").toString()
					+"&q="+Long.toString((System.currentTimeMillis()/60000));
		} else {
			url = "https://village-maps.example/myojiYayoiWeb/userMapsAndroid.htm"
					+"?userId="+rankingMap.get("userId").toString()
					+"&q="+Long.toString((System.currentTimeMillis()/60000));
		}
		WebView webView = (WebView)findViewById(R.id.webView);
	    // Zoom, a wide viewport and overview mode let the page open scaled to the view width and
	    // be zoomed.
	    webView.getSettings().setBuiltInZoomControls(true);
	    webView.getSettings().setSupportZoom(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setLoadWithOverviewMode(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl(url);

		((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);
		((Button)findViewById(R.id.elvoNexButton)).setOnClickListener(elvoNexListener);
		((Button)findViewById(R.id.elvoNexButton)).setText(rankingMap.get("myojiKanji").toString()+"族の詳細");

		// 人数が少ない場合は非表示
		final int population = (rankingMap.get("population") != null ? Integer.parseInt(rankingMap.get("population").toString()) : 0);
		// Below 2000 the map button gets no listener, and its visibility is left as the layout
		// sets it.
		if(population >= 2000) {
			Button mapButton = ((Button)findViewById(R.id.mapButton));
			mapButton.setVisibility(View.VISIBLE);
			mapButton.setOnClickListener(mapListener);
		}
	}
	@Override
	protected void onResume() {
	    super.onResume();
		BgmManager.newIntance(this).playSound(R.raw.mugen_emaki);
	}
	@Override
	protected void onPause() {
		super.onPause();
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	View.OnClickListener closeListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};
	View.OnClickListener mapListener = new View.OnClickListener() {
		public void onClick(View v) {
			// 表示する地図を切り替え
			if(mapNo == 1) {
				// After toggling, mapNo 1 loads the plain map URL and mapNo 2 adds mapNo=2. Both
				// use the same minute-based q value.
				mapNo = 2;
			} else {
				mapNo = 1;
			}
			
			String url = "";
			if(mapNo == 1) {
				url = "https://village-maps.example/myojiYayoiWeb/userMapsAndroid.htm"
						+"?userId="+rankingMap.get("userId").toString()
						+"&q="+Long.toString((System.currentTimeMillis()/60000));
			} else {
				url = "https://village-maps.example/myojiYayoiWeb/userMapsAndroid.htm"
						+"?userId="+rankingMap.get("userId").toString()
						+"&mapNo=2"
						+"&q="+Long.toString((System.currentTimeMillis()/60000));
			}
			WebView webView = (WebView)findViewById(R.id.webView);
		    webView.loadUrl(url);
		}
	};
	
	View.OnClickListener elvoNexListener = new View.OnClickListener() {
		public void onClick(View v) {
			String myojiKanji = rankingMap.get("myojiKanji").toString();
			Intent i = null;
	        PackageManager manager = getPackageManager();
	        try {
	        	// This throws NameNotFoundException when the package is not installed, which skips
	        	// to the store dialog below.
	        	manager.getApplicationInfo("net.myoji_yurai.myojiAndroid", 0);
	        	i = new Intent();
	        	i.setFlags(0x18000000);
	        	if(myojiKanji == null || myojiKanji.length() == 0) {
	                // For an empty name this replaces the Intent, so the flags set above are not
	                // carried over.
	                i = manager.getLaunchIntentForPackage("net.myoji_yurai.myojiAndroid");
	        	} else {
	                // Otherwise the app's search result screen opens directly with the name, and
	                // eval set to false.
	                i.setClassName("net.myoji_yurai.myojiAndroid",
	                        "net.myoji_yurai.myojiAndroid.SearchResultActivity");
	        		i.putExtra("myojiKanji", myojiKanji);
	                i.putExtra("eval", false);
	        	}
                startActivity(i);
                // The return keeps the store dialog from also appearing once the app has launched.
                return;
	        } catch (PackageManager.NameNotFoundException e) {
	        }
	        confirmMarketMyojiAndroid();			
		}
	};
	private void confirmMarketMyojiAndroid() {
		// Only "yes" acts, opening the market details URI for the app's package; "no" has no
		// listener and just closes the dialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alertDialogBuilder.setTitle(R.string.myoji_android_not_installed);
		alertDialogBuilder.setMessage(R.string.myoji_android_confirm_goto_market);
		alertDialogBuilder.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid");
									            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									            startActivity(intent);
											}
										});
		alertDialogBuilder.setNegativeButton(R.string.no, null);
		alertDialogBuilder.create().show();
		return;
	}
}
