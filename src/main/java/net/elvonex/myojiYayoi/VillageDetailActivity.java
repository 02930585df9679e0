/*
 * Builds a village summary screen from locally stored game data and shared preferences, then adds
 * network content and actions on top. onCreate turns the placed buildings of up to two square maps
 * into comma-separated grid strings, fills the statistic labels, and loads the first map's picture
 * into a WebView. It also starts two background tasks, one for an announcement banner and one for
 * the player's own ranking. Those tasks fill the fields message, url and rank, which the click
 * listeners read later. onCreate also loads a rewarded ad that grants 200 points and wires the
 * share, navigation and charm buttons.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class VillageDetailActivity extends TemplateGameMainActivity
{
	/**
	 * Readable handle on the static game database, opened in onCreate from the shared
	 * MyojiYayoiData instance.
	 */
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiData myojiYayoiData;

	/**
	 * Readable handle on the player's own data, such as residents, buildings and history; inserts
	 * go through myojiYayoiUserData.
	 */
	SQLiteDatabase myojiYayoiUserDataDb;
	MyojiYayoiUserData myojiYayoiUserData;

	/**
	 * Announcement text and its link target; both stay empty until the banner task finds matching
	 * div ids, and the banner stays hidden while message is empty.
	 */
	String message = "";
	String url = "";
	
	/**
	 * Player's ranking from the server; 0 until getOwnRanking succeeds, and the share listeners
	 * treat 0 as unknown.
	 */
	int rank;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.village_detail);
		
		// Both data helpers are obtained with the asset manager and must exist before any of the
		// getters below are called.
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets()); 
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets()); 
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		final SharedPreferences settings 
		= this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

		List<Map<String, Object>> resident = myojiYayoiUserData.getResident();
		int population = myojiYayoiUserData.getPopulation();
		List<Map<String, Object>> item = myojiYayoiUserData.getRareItems();
		List<Map<String, Object>> building = myojiYayoiUserData.getBuilding();
		List<Map<String, Object>> building2 = myojiYayoiUserData.getBuilding2();
		List<Map<String, Object>> villageBuilding = myojiYayoiUserData.getRareBuildings();
		List<Map<String, Object>> villageBuilding2 = myojiYayoiUserData.getRareBuildings2();
		// Capacity shown to the player is the sum of the limits of both maps.
		int villageMaxPopulation = myojiYayoiUserData.getMaxPopulation() + 
				myojiYayoiUserData.getMaxPopulation2();
		
		// A missing mapSize gives 0, so the loop is skipped and map stays empty.
		mapSize = settings.getInt("mapSize", 0);
		
		// Serialises the first map row by row (y outer, x inner) into map. Example: mapSize 2 with
		// one building of item 5 at x=1, y=0 gives "0,5,0,0", with no trailing comma. Each cell
		// scans the whole building list, so if two entries share a cell the later one wins.
		for(int y = 0; y < mapSize; y++){
			for(int x = 0; x < mapSize; x++){
				int ii = 0;
				boolean isBuilt = false;
				for(int i = 0; i < building.size(); i++){
					if(Integer.parseInt(building.get(i).get("position_x").toString()) == x &&
							Integer.parseInt(building.get(i).get("position_y").toString()) == y){
						ii = Integer.parseInt(building.get(i).get("item_id").toString());
						isBuilt = true;
					}
				}
				if(isBuilt == false){
					map += "0";
				}else{
					map += ii;
				}
				// The separator is skipped only after the last cell, so the string always holds
				// exactly mapSize*mapSize values.
				if(!(x == mapSize - 1 && y == mapSize - 1)){
					map += ",";
				}
			}
		}

		// The second map is serialised the same way into map2, using its own size and building
		// list.
		map2Size = settings.getInt("map2Size", 0);
		
		for(int y = 0; y < map2Size; y++){
			for(int x = 0; x < map2Size; x++){
				boolean isBuilt = false;
				int ii = 0;
				for(int i = 0; i < building2.size(); i++){
					if(Integer.parseInt(building2.get(i).get("position_x").toString()) == x &&
							Integer.parseInt(building2.get(i).get("position_y").toString()) == y){
						ii = Integer.parseInt(building2.get(i).get("item_id").toString());
						isBuilt = true;
					}
				}
				if(isBuilt == false){
					map2 += "0";
				}else{
					map2 += ii;
				}
				if(!(x == map2Size - 1 && y == map2Size - 1)){
					map2 += ",";
				}
			}
			
			// This is reached only when map2Size is at least 1, so the map toggle button appears
			// only when a second map exists.
			Button nextButton = (Button)findViewById(R.id.nextButton);
			nextButton.setVisibility(View.VISIBLE);
			nextButton.setOnClickListener(mapListener);

		}

		int officialRank = 0;

		// officialRank ends up as the stored officeRank, or 0 when the preference is missing.
		if(settings.getInt("officeRank", 0) != 0){
			officialRank = settings.getInt("officeRank", 0);
		}else{
			officialRank = 0;
		}

		TextView titleTextView = (TextView)findViewById(R.id.titleTextView);

		String fullText = settings.getString("myoji", "") + "村";

		titleTextView.setText(fullText);
		
		((TextView)findViewById(R.id.populationTextView)).setText("村人数"
				+ NumberFormat.getNumberInstance().format(population) + "(最大"
				+ NumberFormat.getNumberInstance().format(villageMaxPopulation) + "人)");
		
		// The rank name is looked up only for a non-zero rank; otherwise the default label is
		// shown.
		String officialRankName = "なし";
		if(settings.getInt("officeRank", 0) != 0){
			officialRankName = myojiYayoiData.getByRank(officialRank);
		}
		
		((TextView)findViewById(R.id.officialRankTextView)).setText("官位 " + officialRankName);
		((TextView)findViewById(R.id.pointsTextView)).setText(
				NumberFormat.getNumberInstance().format(IneCrypt.getInePoints(this)) + "稲");

		// Counts distinct resident entries, not people; the population total comes from
		// getPopulation.
		int residentCount = resident.size();
		((TextView)findViewById(R.id.myojiKindsTextView)).setText("村人の族" + NumberFormat.getNumberInstance().format(residentCount) + "族");

		// Rare items add up their stored quantities, and each rare building on either map adds
		// one. Example: item counts 2 and 3 plus one rare building give 6.
		int itemCount = 0;
		for(Map<String, Object> value: item){
			itemCount += Integer.parseInt(value.get("item_count").toString());
		}
		itemCount += villageBuilding.size() + villageBuilding2.size();
		((TextView)findViewById(R.id.itemCountsTextView)).setText("レアアイテム" + NumberFormat.getNumberInstance().format(itemCount));
		
		// Total villages under control is the sum of the five per-area counters.
		int villageCount = myojiYayoiUserData.getUnderControllAroundVillage() + 
				myojiYayoiUserData.getUnderControllAroundVillage2() + 
				myojiYayoiUserData.getUnderControllAroundVillage3() + 
				myojiYayoiUserData.getUnderControllAroundVillage4() + 
				myojiYayoiUserData.getUnderControllAroundVillage5();
		
		((TextView)findViewById(R.id.villagesTextView)).setText("制圧数" + NumberFormat.getNumberInstance().format(villageCount));
		
		TextView satisfactionTextView = (TextView)findViewById(R.id.satisfactionTextView);
		// The satisfaction total combines buildings on both maps with items, and the label splits
		// it by 100. Example: 345 shows level 3 at 45%.
		int satisfactionCount = myojiYayoiUserData.getSatisfactionBuildings() + myojiYayoiUserData.getSatisfactionBuildings2() +
				myojiYayoiUserData.getSatisfactionItem();
		satisfactionTextView.setText("村人の満足度 レベル" + Integer.toString(satisfactionCount / 100) + " : " + Integer.toString(satisfactionCount % 100) + "%");

		// Zoom and wide-viewport settings let the server-rendered map page fit the screen and
		// still be pinched larger.
		WebView webView = (WebView)findViewById(R.id.webView);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// The first load shows map one, which matches the starting value mapNo = 1 that
		// mapListener toggles from.
		webView.loadUrl("https://app-server.example/myojiYayoiWeb/villageImageAndroid.htm?map=" + 
		map + "&mapSize=" + mapSize);

		// Started before the banner task; when a rank arrives it replaces the title set above.
		getOwnRanking();

		// Fetches an HTML page off the UI thread and keeps the text of the divs with ids message3
		// and url3. If several divs match, the last one wins. Any failure leaves both fields
		// empty, which hides the banner.
		new AsyncTask<Void, Void, Void>(){

	        @Override
	        protected void onPreExecute() {
	        }
		
			@Override
			protected Void doInBackground(Void... params) 
			{
				try{
					
					HttpClient defaultClient = HttpClients.createDefault();
	            	HttpPost httpPost = new HttpPost("https://www.app-maker.example/android/myojiYayoi.html");
	        		HttpResponse response = defaultClient.execute(httpPost);
	        		HttpEntity resEntity = response.getEntity();
	        		
	        		Document doc = Jsoup.parse(EntityUtils.toString(resEntity, "UTF-8"));
	        		Elements elems = doc.select("div");
	        		
	        		//該当なければ処理を抜ける
	        		if (elems.size() == 0) {
	        			
	        		}else{
	        			Element elem = null;
	        			Iterator<Element> ite = elems.iterator();
	        			
	        			while(ite.hasNext()){
	        				
	        				elem = ite.next();
	        		    	// idで検索
	        		    	if(elem.id().equals("message3")){
	        		    		// CRLF line breaks are normalised to LF before display.
	        		    		message = elem.text().replace("\r\n", "\n");
	        		    	}else if(elem.id().equals("url3")){
	        		    		url = elem.text();
	        		    	}
	        			}
	        		}
				}catch(Exception e){
				};
				return null;
			}

	        @Override
	        protected void onPostExecute(Void param) {

	        	try{
		        	FrameLayout messageFrameLayout = (FrameLayout)findViewById(R.id.messageFrameLayout);
		        	TextViewMarquee messageTextView = (TextViewMarquee)findViewById(R.id.infoTextView);

		        	// With no announcement, both the frame and the text view are removed from the
		        	// layout.
		        	if(message == null || message.length() == 0){
		        		messageFrameLayout.setVisibility(View.GONE);
		        		messageTextView.setVisibility(View.GONE);
		        	}else{
		        		messageFrameLayout.setVisibility(View.VISIBLE);

		        		// A single line with MARQUEE ellipsis makes long text scroll sideways
		        		// instead of wrapping.
		        		messageTextView.setFocusableInTouchMode(true);
		        		messageTextView.setSingleLine();
		        		messageTextView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		        		messageTextView.setVisibility(View.VISIBLE);

		        		messageTextView.setText(message);
		        		// Alpha 170 of 255 gives a partly see-through white background behind the
		        		// text.
		        		messageTextView.setBackgroundColor(Color.argb(170, 255, 255, 255));
		        		messageTextView.setClickable(true);
		        		// A tap opens url through messageTextViewListener, which does nothing when
		        		// url is empty.
		        		messageTextView.setOnClickListener(messageTextViewListener);
		        		
		        	}
	        	}catch(Exception e){}
				
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		

		FullScreenContentCallback fullScreenContentCallback = 
				new FullScreenContentCallback() {
					@Override
					public void onAdDismissedFullScreenContent() {
						// Dropping the reference after dismissal means showRewardedVideo cannot
						// show the same ad twice; nothing here loads a new one.
						mRewardedVideoAd = null;
					}

					@Override
					public void onAdShowedFullScreenContent() {
						// Do nothing.
					}
        };

        RewardedAdLoadCallback rewardedAdLoadCallback =
				new RewardedAdLoadCallback() {
					@Override
					public void onAdLoaded(RewardedAd ad) {
						((Button)findViewById(R.id.rewardButton)).setVisibility(View.VISIBLE);

						mRewardedVideoAd = ad;
						mRewardedVideoAd.setFullScreenContentCallback(fullScreenContentCallback);
					}
				};
		
		// The load is asynchronous; the callback above stores the ad when it arrives.
		RewardedAd.load(this, AD_UNIT_ID, new AdRequest.Builder().build(), rewardedAdLoadCallback);
		((Button)findViewById(R.id.rewardButton)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0){
				
				// When the preference is absent, an explanatory dialog comes first and the ad
				// plays only after confirming. If the preference is false, the ad plays at once.
				if(settings.getBoolean("rewardMessage", true)){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(VillageDetailActivity.this, R.style.MyDialogTheme));
					alertDialog.setTitle("稲プレゼント");

					alertDialog.setMessage("このボタンが出ているとき、稲がもらえるチャンス！\n最後まで動画広告を見ると200稲プレゼント！");

					alertDialog.setPositiveButton("見る", 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// OKボタン押下時の処理
							showRewardedVideo();
						}
					});
					alertDialog.setNegativeButton("やめる", null);
					
					// 表示.
					alertDialog.create().show();

				}else{
					showRewardedVideo();
				}
			}
		});

		Button ownItemButton = (Button)findViewById(R.id.ownItemButton);
		Button elvoNexButton = (Button)findViewById(R.id.elvoNexButton);
		Button twitterButton = (Button)findViewById(R.id.twitterButton);
		Button facebookButton = (Button)findViewById(R.id.facebookButton);
		Button lineButton = (Button)findViewById(R.id.lineButton);
		
		//Mainメニュー
		ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
		ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);

		ownItemButton.setOnClickListener(ownItemListener);
		elvoNexButton.setOnClickListener(elvoNexListener);
		twitterButton.setOnClickListener(twitterListener);
		facebookButton.setOnClickListener(facebookListener);
		lineButton.setOnClickListener(lineListener);

		menuMainImageButton.setOnClickListener(menuMainListener);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		menuBbsImageButton.setOnClickListener(menuBbsListener);
		
		View omamoriButton = findViewById(R.id.omamoriButton);

		
		omamoriButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v){

				// Array order defines the index which received by the item listener, so 0 and 1
				// must stay in step with the branches below.
				final String[] omamoriItems = {"名字御守", "家紋御守"};
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(
						new ContextThemeWrapper(VillageDetailActivity.this, R.style.MyDialogTheme));
				alertDialog.setTitle("御守")
				.setItems(omamoriItems, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						/* メニューの表示順は下記の通り
						 * 0:名字御守
						 * 1:家紋御守
						 */
						if (which == 0) {
							Intent intent = new Intent(VillageDetailActivity.this, MyojiOmamoriActivity.class);
							startActivity(intent);
						}else if (which == 1){
							Intent intent = new Intent(VillageDetailActivity.this, KamonOmamoriActivity.class);
							startActivity(intent);
						}

					}
				}).setCancelable(true);

				alertDialog.create().show();
			}
		});
	}
	
	private static final String APP_ID = "ca-app-pub-0000000000000000/0000000000";
	private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Holds the loaded ad between onAdLoaded and dismissal; null means there is nothing to show.
	 */
	private RewardedAd mRewardedVideoAd;
	private boolean mIsRewardedVideoLoading;
	
	/**
	 * Which map the WebView currently shows, 1 or 2; mapListener flips it before loading.
	 */
	int mapNo = 1;
	int mapSize = 0;
	int map2Size = 0;
	
	/**
	 * Comma-separated grids built once in onCreate and reused for every map switch.
	 */
	String map = "";
	String map2 = "";
	
	private final Object mLock = new Object();
	
	/**
	 * Opens the rare item screen and finishes this one, so Back does not return here.
	 */
	OnClickListener ownItemListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(VillageDetailActivity.this, ItemRareActivity.class);
			startActivity(intent);
			finish();
			
		}
	};

	/**
	 * Opens the surname search in a separate app. getApplicationInfo throws NameNotFoundException
	 * when that package is absent, which leads to the install prompt instead.
	 */
	OnClickListener elvoNexListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {

			final SharedPreferences settings 
			= getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

			String myojiKanji = settings.getString("myoji", "");

			PackageManager pm = getPackageManager();

			try{
				//本体がインストールされているか確認
				pm.getApplicationInfo("net.myoji_yurai.myojiAndroid", 0);

				//本アプリをインストールしている場合
				Intent intent =  new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				// With no stored surname, the app is launched at its default entry. Otherwise its
				// search result screen opens for that surname with eval set to false.
				if(myojiKanji == null || myojiKanji.length() == 0){
					intent = pm.getLaunchIntentForPackage("net.myoji_yurai.myojiAndroid");
				}else{
					intent.setClassName("net.myoji_yurai.myojiAndroid", "net.myoji_yurai.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myojiKanji);
					intent.putExtra("eval", false);
				}
				startActivity(intent);

			}catch(PackageManager.NameNotFoundException e){
				//未インストールの場合
				confirmMarketMyojiAndroid();
			}
		}
	};
	
	/**
	 * Each tap switches between the two maps. Example: the first tap changes mapNo from 1 to 2 and
	 * loads map2 with map2Size. The next tap goes back to map with mapSize.
	 */
	OnClickListener mapListener = new OnClickListener(){

		@Override
		public void onClick(View v) {
			if(mapNo == 1){
				mapNo = 2;
			}else{
				mapNo = 1;
			}
			
			String url = "";
			if(mapNo == 1){
				url = "https://www2.app-server.example/myojiYayoiWeb/villageImage.htm?map=" 
						+ map + "&mapSize=" + mapSize;
			}else{
				url = "https://www2.app-server.example/myojiYayoiWeb/villageImage.htm?map=" 
						+ map2 + "&mapSize=" + map2Size;
			}
			
			WebView webView = (WebView)findViewById(R.id.webView);
			webView.loadUrl(url);
		}
	};
	

	/**
	 * Opens the tweet composer in a browser or app. Until getOwnRanking has stored a non-zero
	 * rank, the post asks about the ranking instead of stating a place.
	 */
	OnClickListener twitterListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			try{

				final SharedPreferences settings 
				= getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String myojiKanji = settings.getString("myoji", "");

				String fullText = "【弥生村を作ろう】" + myojiKanji + "村のランキングは？ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村 ";

				if(rank != 0){
					fullText = "【弥生村を作ろう】" + myojiKanji + "村のランキング" + rank + "位になりました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村 ";
				}

				// The text is URL-encoded as UTF-8 so the Japanese characters, spaces and the hash
				// tag survive in the query string.
				Uri uri =  Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(fullText, "utf-8"));
				Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a feed dialog URL; the store link is passed already percent-encoded, and only the
	 * description is encoded here.
	 */
	OnClickListener facebookListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			try{
				final SharedPreferences settings 
				= getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

				String myojiKanji = settings.getString("myoji", "");

				String fullText = "【弥生村を作ろう】" + myojiKanji + "村のランキングは？ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

				if(rank != 0){
					fullText = "【弥生村を作ろう】" + myojiKanji + "村のランキング" + rank + "位になりました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
				}

				Uri uri =  Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description=" + URLEncoder.encode(fullText, "utf-8") + "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://app-server.example");
				Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};


	/**
	 * Shares the same ranking text through the LINE URI scheme, after first checking that the app
	 * is installed.
	 */
	OnClickListener lineListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			try{
				PackageManager pm = getPackageManager();

				try{
					//LINEがインストールされているか確認
					pm.getApplicationInfo("jp.naver.line.android", 0);

					final SharedPreferences settings 
					= getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

					String myojiKanji = settings.getString("myoji", "");

					String fullText = "【弥生村を作ろう】" + myojiKanji + "村のランキングは？ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";

					if(rank != 0){
						fullText = "【弥生村を作ろう】" + myojiKanji + "村のランキング" + rank + "位になりました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
					}

					Uri uri =  Uri.parse("line://msg/text/" + URLEncoder.encode(fullText, "utf-8"));
					Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch(PackageManager.NameNotFoundException e) {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(VillageDetailActivity.this, R.style.MyDialogTheme));
					alertDialog.setTitle("")
								.setMessage("LINEがインストールされていません")
								.setPositiveButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);							
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Logs a SELECT_CONTENT analytics event for the banner tap, then opens the announced link; an
	 * empty url makes the tap do nothing.
	 */
	OnClickListener messageTextViewListener = new OnClickListener(){

		@Override
		public void onClick(View arg0) {
			if(url == null || url.length() == 0){
				return;
			}

			FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(VillageDetailActivity.this);

			Bundle bundle = new Bundle();
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message3");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
			bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
			mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

			
			Uri uri =  Uri.parse(url);
			Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent);

		}
	};

	@Override
	public void onStart(){
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Asks the server for the player's ranking, sending the stored email and hashed password under
	 * preference keys from string resources, with kind=1. The raw response is kept in result.
	 */
	private void getOwnRanking(){
		new AsyncTask<Void, Void, Void>(){
			String result = "";
			// Preferences are read when the task object is built, which happens on the calling UI
			// thread before any background work.
			final SharedPreferences settings 
			= VillageDetailActivity.this.getSharedPreferences(VillageDetailActivity.this.getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			
	        @Override
	        protected void onPreExecute() {

	        }
		
			@Override
			protected Void doInBackground(Void... params) 
			{

				// The endpoint is built from the scheme and host string resources plus a fixed
				// path ending in "?", for NetworkUtil to append the parameters.
				String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() +
						"/myojiYayoiWeb/ownRankingJSON.htm?";
				
				try{
					ArrayList<NameValuePair> nameValOrig 
					= new ArrayList<NameValuePair>();
					
					nameValOrig.add(new BasicNameValuePair("email"
							, settings.getString(VillageDetailActivity.this.getText(R.string.email).toString(), "")));
					
					nameValOrig.add(new BasicNameValuePair("hashedPassword"
							, settings.getString(VillageDetailActivity.this.getText(R.string.password).toString(), "")));

					nameValOrig.add(new BasicNameValuePair("kind", "1"));

					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(url, nameValOrig);
					//返り値を取得
					result = networkUtil.getData();
					
				}catch(Exception e){
					e.printStackTrace();
				}

				return null;
			}

	        @Override
	        protected void onPostExecute(Void param) {
	        	
	        	List<Map<String, Object>> arrayList = new ArrayList<Map<String, Object>>();
	        	
	        	JSONObject jsonObj;
	        	
	    		try {
	    			// An empty response or the literal "fail" is skipped, leaving rank at 0. A
	    			// reply without a "rank" key throws JSONException, which is caught with rank
	    			// unchanged.
	    			if(result != null && result.length() != 0 && !result.equals("fail")){
	    				jsonObj = new JSONObject(result);
	    				rank = jsonObj.getInt("rank");
	    				
	        			// Only a non-zero rank replaces the title, adding the place to the village
	        			// name, for example rank 7 shows the name followed by "(村人数7位)".
	        			if(rank != 0){
	        				TextView titleTextView = (TextView)findViewById(R.id.titleTextView);

	        				String rankStr = "" + rank;

	        				String fullText = settings.getString("myoji", "") + "村 (村人数" + rankStr + "位)";

	        				titleTextView.setText(fullText);
	        			}
	    			}
	    		} catch (JSONException e) 
	    		{
	    			e.printStackTrace();
	    		}

	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * Offers to open the store page of the companion app; choosing no just closes the dialog.
	 */
	private void confirmMarketMyojiAndroid(){

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));

		alertDialog.setTitle(R.string.myoji_android_not_installed);
		alertDialog.setMessage(R.string.myoji_android_confirm_goto_market);

		alertDialog.setPositiveButton(R.string.yes, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// OKボタン押下時の処理
				Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid");
				Intent intent =  new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		alertDialog.setNegativeButton(R.string.no, null);
		// 表示.
		alertDialog.create().show();
	}
	
	/**
	 * Hides the reward button first so it cannot be tapped again. If no ad is loaded, nothing more
	 * happens.
	 */
	private void showRewardedVideo(){
		((Button)findViewById(R.id.rewardButton)).setVisibility(View.INVISIBLE);

		if(mRewardedVideoAd != null){
			mRewardedVideoAd.show(this, new OnUserEarnedRewardListener() {

				@Override
				public void onUserEarnedReward(RewardItem rewardItem) {
					// 200稲を付与
					long ine = IneCrypt.getInePoints(VillageDetailActivity.this);

					long iine = ine + 200;

					myojiYayoiUserData.insertIneUseHistory("7",
							"稲チャンスプレゼント",
							"",
							"ine2.png",
							200,
							iine);

					IneCrypt.setInePoints(VillageDetailActivity.this, iine);

					((TextView)findViewById(R.id.pointsTextView)).setText(
							NumberFormat.getNumberInstance().format(iine) + "稲");
				}
			});
		}
	}
}
