/*
 * Shows a paged ranking of players' villages, fetched as JSON from the game server, with seven
 * ranking tabs, a sanctuary toggle and three native ads placed inside the list. Tab and paging
 * handlers update the shared kind and page fields and then call getData. getData requests the page
 * on a background thread, replaces itemList and installs a new adapter that maps list positions to
 * rows around the ad slots. Each load also starts getOwnRanking, whose reply appends the user's
 * own rank to the title that getData has just set. The three ad loaders fill view1 to view3 on
 * their own and only ask the list to redraw, so ads may appear before or after the ranking data.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAd.OnNativeAdLoadedListener;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.sharakova.android.urlimageview.UrlImageView;

import net.myoji_yurai.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankingListActivity extends TemplateGameMainActivity {
	/**
	 * The data helpers and their readable databases are opened in onCreate; myojiYayoiData is used
	 * later by the adapter to turn an official rank number into a rank name.
	 */
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	/**
	 * Rows of the current page, each a map of string fields parsed from the server JSON. Every
	 * successful load replaces it as a whole, and the adapter and the item click handler both read
	 * it.
	 */
	List itemList;
	/**
	 * Ranking category sent to both servers. The tab buttons set 1 to 7 and the sanctuary toggle
	 * adds 10, so kind % 10 picks the title and description while the raw value goes into the
	 * requests.
	 */
	int kind = 1;
	/**
	 * Page of 100 ranks; the next and previous handlers keep it at 1 or 2.
	 */
	int page = 1;
	boolean sanctuary = false;
	/**
	 * One loaded ad per slot. Each load callback destroys the earlier ad of its own slot before
	 * storing the new one, and onDestroy releases whatever is still held.
	 */
	NativeAd nativeAd1;
	NativeAd nativeAd2;
	NativeAd nativeAd3;
	/**
	 * Inflated ad views for list positions 5, 31 and 52 in that order; while a slot is still null,
	 * the adapter shows an empty View at its position.
	 */
	View view1;
	View view2;
	View view3;

    /**
     * Set by onCreateDialog when getData calls showDialog(0), and dismissed in getData's
     * onPostExecute.
     */
    private ProgressDialog progressDialog;

    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ranking_list);

		// A ClassNotFoundException is swallowed here, so onCreate goes on either way.
		try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }

		// Both helpers are fetched before the first getData call, because the official-rank rows
		// read myojiYayoiData while rendering.
		myojiYayoiData = MyojiYayoiData.getInstance(RankingListActivity.this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(RankingListActivity.this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		Button tabPopulationButton = (Button) findViewById(R.id.tabPopulationButton);
		tabPopulationButton.setOnClickListener(tabPopulationListener);
		Button tabMyojiKindsButton = (Button) findViewById(R.id.tabMyojiKindsButton);
		tabMyojiKindsButton.setOnClickListener(tabMyojiKindsListener);
		Button tabOfficialRankButton = (Button) findViewById(R.id.tabOfficialRankButton);
		tabOfficialRankButton.setOnClickListener(tabOfficialRankListener);
		Button tabItemCountsButton = (Button) findViewById(R.id.tabItemCountsButton);
		tabItemCountsButton.setOnClickListener(tabItemCountsListener);
		Button tabPointsButton = (Button) findViewById(R.id.tabPointsButton);
		tabPointsButton.setOnClickListener(tabPointsListener);
		Button tabAroundVillagesButton = (Button) findViewById(R.id.tabAroundVillagesButton);
		tabAroundVillagesButton.setOnClickListener(tabAroundVillagesListener);
		Button tabSatisfactionButton = (Button) findViewById(R.id.tabSatisfactionButton);
		tabSatisfactionButton.setOnClickListener(tabSatisfactionListener);

		Button sanctuaryAroundVillagesButton = (Button) findViewById(R.id.sanctuaryAroundVillagesButton);
		sanctuaryAroundVillagesButton.setOnClickListener(sanctuaryAroundVillagesListener);

		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		Button previousButton = (Button) findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);

		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		menuMainImageButton.setOnClickListener(menuMainListener);
		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);

		findViewById(R.id.omamoriButton).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                // Index 0 of this list opens MyojiOmamoriActivity and index 1 opens
                // KamonOmamoriActivity; the dialog can be cancelled without choosing.
                final CharSequence[] items = {"名字御守", "家紋御守"};
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(RankingListActivity.this, R.style.MyDialogTheme));
				alertDialogBuilder.setTitle("御守").setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(which == 0) {
							Intent intent = new Intent(RankingListActivity.this, MyojiOmamoriActivity.class);
							RankingListActivity.this.startActivity(intent);
						} else if(which == 1) {
							Intent intent = new Intent(RankingListActivity.this, KamonOmamoriActivity.class);
							RankingListActivity.this.startActivity(intent);
						}
					}
				});
				alertDialogBuilder.setCancelable(true);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

		// Loads page 1 of kind 1 before any ad is requested; the ad callbacks below never reload
		// data and only redraw the list.
		this.getData();

		// The three loaders follow one pattern. A loaded ad is stored in its slot's field,
		// rendered into a freshly inflated NativeAdView and kept in view1, view2 or view3, and
		// then the list is asked to redraw so the placeholder at that slot's position is swapped
		// out.
		AdLoader.Builder builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_1");
		builder.forNativeAd(new OnNativeAdLoadedListener() {
			@Override
			public void onNativeAdLoaded(NativeAd ad) {
				try {
					// Destroying the slot's earlier ad before overwriting the reference keeps at
					// most one live ad per slot when the loader delivers again.
					if(RankingListActivity.this.nativeAd1 != null) {
						RankingListActivity.this.nativeAd1.destroy();
					}
					RankingListActivity.this.nativeAd1 = ad;
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					NativeAdView view = (NativeAdView)inflater.inflate(R.layout.native_ad_list, null);
					displayNativeAd(ad, view);
					view1 = view;
					// When no view with id list is found, the callback returns after storing
					// view1, and the ad only appears on a later redraw. Otherwise invalidateViews
					// makes the adapter's getView run again and pick up view1.
					if(findViewById(R.id.list) == null) {
						return;
					}
					ListView lv = (ListView) findViewById(R.id.listView);
					lv.invalidateViews();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		// One options object is shared by all three builders.
		NativeAdOptions adOptions = new NativeAdOptions.Builder().build();

		// A failed load leaves the slot's view null, so the adapter keeps its empty placeholder at
		// that position.
		builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
			}
		});
		builder.withNativeAdOptions(adOptions);

		AdLoader adLoader = builder.build();
		adLoader.loadAd(new AdRequest.Builder().build());

		// Second slot: its ad fills view2, which the adapter shows at position 31.
		builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_2");
		builder.forNativeAd(new OnNativeAdLoadedListener() {
			@Override
			public void onNativeAdLoaded(NativeAd ad) {
				try {
					if(RankingListActivity.this.nativeAd2 != null) {
						RankingListActivity.this.nativeAd2.destroy();
					}
					RankingListActivity.this.nativeAd2 = ad;
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					NativeAdView view = (NativeAdView)inflater.inflate(R.layout.native_ad_list, null);
					displayNativeAd(ad, view);
					view2 = view;
					if(findViewById(R.id.list) == null) {
						return;
					}
					ListView lv = (ListView) findViewById(R.id.listView);
					lv.invalidateViews();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
			}
		});
		builder.withNativeAdOptions(adOptions);

		adLoader = builder.build();
		adLoader.loadAd(new AdRequest.Builder().build());

		// Third slot: its ad fills view3, which the adapter shows at position 52.
		builder = new AdLoader.Builder(this, "YOUR_NATIVE_AD_UNIT_ID_3");
		builder.forNativeAd(new OnNativeAdLoadedListener() {
			@Override
			public void onNativeAdLoaded(NativeAd ad) {
				try {
					if(RankingListActivity.this.nativeAd3 != null) {
						RankingListActivity.this.nativeAd3.destroy();
					}
					RankingListActivity.this.nativeAd3 = ad;
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					NativeAdView view = (NativeAdView)inflater.inflate(R.layout.native_ad_list, null);
					displayNativeAd(ad, view);
					view3 = view;
					if(findViewById(R.id.list) == null) {
						return;
					}
					ListView lv = (ListView) findViewById(R.id.listView);
					lv.invalidateViews();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		});

		builder.withAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(LoadAdError errorCode) {
			}
		});
		builder.withNativeAdOptions(adOptions);

		adLoader = builder.build();
		adLoader.loadAd(new AdRequest.Builder().build());
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the ads still held by the three slots when the activity is destroyed.
		if(nativeAd1 != null) {
			nativeAd1.destroy();
		}
		if(nativeAd2 != null) {
			nativeAd2.destroy();
		}
		if(nativeAd3 != null) {
			nativeAd3.destroy();
		}
	}

	View.OnClickListener tabPopulationListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each tab rebuilds kind from its own base value plus the sanctuary offset, and
			// returns to page 1.
			kind = 1;
			// Adding 10 keeps sanctuary mode when switching tabs; for example, Points with
			// sanctuary on gives kind 15.
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			// A newly chosen tab always starts on page 1, so only next is enabled.
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener tabMyojiKindsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			kind = 2;
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener tabOfficialRankListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			kind = 3;
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener tabItemCountsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			kind = 4;
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener tabPointsListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			kind = 5;
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener tabAroundVillagesListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			kind = 6;
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener tabSatisfactionListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			kind = 7;
			if(sanctuary) {
				kind = kind + 10;
			}
			page = 1;
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			nextButton.setEnabled(true);
			previousButton.setEnabled(false);
			getData();
		}
	};

	View.OnClickListener sanctuaryAroundVillagesListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Flips the mode and shifts the current kind by 10 in the same direction, keeping the
			// selected tab: kind 3 becomes 13 and then 3 again. The page goes back to 1 before
			// reloading.
			sanctuary = sanctuary?false:true;
			page = 1;
			if(sanctuary) {
				Button sanctuaryAroundVillagesButton = (Button) findViewById(R.id.sanctuaryAroundVillagesButton);
				sanctuaryAroundVillagesButton.setBackgroundResource(R.drawable.sanctuary_on);
				kind = kind + 10;
			} else {
				Button sanctuaryAroundVillagesButton = (Button) findViewById(R.id.sanctuaryAroundVillagesButton);
				sanctuaryAroundVillagesButton.setBackgroundResource(R.drawable.sanctuary);
				kind = kind - 10;
			}
			getData();
		}
	};

	View.OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			// Page 2 is the last page that next reaches, so arriving there disables next; previous
			// is enabled after any forward move.
			page++;
			if(page == 2) {
				nextButton.setEnabled(false);
			}
			previousButton.setEnabled(true);
			getData();
			ListView listView = (ListView) findViewById(R.id.listView);
			// Resets the list's scroll offset for the newly requested page.
			listView.scrollTo(0, 0);
		}
	};

	View.OnClickListener previousListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button) findViewById(R.id.nextButton);
			Button previousButton = (Button) findViewById(R.id.previousButton);
			// Returns without reloading if the page is already 1.
			if(page == 1) {
				return;
			}
			page--;
			if(page == 1) {
				previousButton.setEnabled(false);
			}
			nextButton.setEnabled(true);
			getData();
			ListView listView = (ListView) findViewById(R.id.listView);
			listView.scrollTo(0, 0);
		}
	};

	/**
	 * Only id 0 builds the spinner dialog. getData's showDialog(0) depends on this to set
	 * progressDialog before onPostExecute dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = super.onCreateDialog(id);

		if(id == 0) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progressDialog;
		} else {
			return dialog;
		}
	}

	/**
	 * Fetches one page of the ranking for the current kind and page on the thread pool, then
	 * rebuilds the list adapter and starts getOwnRanking. Every tab, sanctuary, next and previous
	 * handler calls it after updating kind and page, and onCreate calls it once for the first
	 * page.
	 */
	private void getData() {
		new AsyncTask<Void, Void, Void>() {
	    	// Stays empty when the request throws or returns a non-200 status, and onPostExecute
	    	// treats that as a page with no rows.
	    	String result = "";

	    	@Override
	    	protected void onPreExecute() {
				// The title is rebuilt from kind % 10 on every load, so a rank suffix added by
				// getOwnRanking for an earlier load is dropped.
				showDialog(0);
				String sanctuaryString = "";
				if(sanctuary) {
					sanctuaryString = "殿堂入り";
				}
				TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
				if(kind % 10 == 1) {
					titleTextView.setText("ランキング(村人数" + sanctuaryString + ")");
				} else if(kind % 10 == 2) {
					titleTextView.setText("ランキング(村人の家" + sanctuaryString + ")");
				} else if(kind % 10 == 3) {
					titleTextView.setText("ランキング(官位" + sanctuaryString + ")");
				} else if(kind % 10 == 4) {
					titleTextView.setText("ランキング(レアアイテム" + sanctuaryString + ")");
				} else if(kind % 10 == 5) {
					titleTextView.setText("ランキング(稲" + sanctuaryString + ")");
				} else if(kind % 10 == 6) {
					titleTextView.setText("ランキング(制圧" + sanctuaryString + ")");
				} else if(kind % 10 == 7) {
					titleTextView.setText("ランキング(満足度" + sanctuaryString + ")");
				}
	    	}

			protected Void doInBackground(Void... params) {
				// The URL is built from the http and serverUrl string resources plus the JSON
				// endpoint path; kind and page are appended as a UTF-8 encoded query.
				String addr = ((new StringBuilder()).append(getText(R.string.http)).append(getText(R.string.serverUrl)).append("/myojiYayoiWeb/rankingListJSON.htm?").toString());
		        List<NameValuePair> data = new ArrayList<NameValuePair>();
		        try {
		        	data.add(new BasicNameValuePair("kind", Integer.toString(kind)));
		        	data.add(new BasicNameValuePair("page", Integer.toString(page)));
		            String query = URLEncodedUtils.format(data, "UTF-8");

		            final String HEADER_NAME  = "ClientName";     // ヘッダーの名前
		            final String HEADER_VALUE = "myojiAndroid";  // ヘッダーの値

		            HttpGet httpGet = new HttpGet(addr + query);
		            // Every ranking request carries this fixed client-name header.
		            httpGet.setHeader(HEADER_NAME, HEADER_VALUE);

		            HttpParams httpParams = new BasicHttpParams();
		            HttpConnectionParams.setConnectionTimeout(httpParams, 50 * 1000);
		            HttpConnectionParams.setSoTimeout(httpParams, 50 * 1000);
		            // HTTP GETの送信、レスポンスの受信
		            HttpResponse response = HttpClients.createDefault().execute(httpGet);
		            //HTTPレスポンスコード
		            final int status = response.getStatusLine().getStatusCode();

		            // Any status other than 200 jumps to the catch block, so result keeps its
		            // empty value.
		            if (status != HttpStatus.SC_OK) {
		            	throw new Exception("");
		            }
		            result = EntityUtils.toString(response.getEntity(), "UTF-8");
		        } catch(Exception ex) {
		            ex.printStackTrace();
		        }
				return null;
			}

	    	protected void onPostExecute(Void param) {
				progressDialog.dismiss();
				List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		    	try {
		    		// Started before the response is checked, so the user's own rank is requested
		    		// even for an empty page. It runs on its own thread and changes the title only
		    		// when its reply arrives.
		    		getOwnRanking();
		    	    // An empty or fail response installs an adapter with no rows, so the previous
		    	    // page does not stay visible.
		    	    if(result == null || result.length() == 0 || result.equals("fail")) {
						itemList = new ArrayList<Map<String, String>>();
						final ListView lv = (ListView) findViewById(R.id.listView);
						final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				        BaseAdapter adapter = new BaseAdapter() {
				        	public int getCount() {
				        		return itemList.size();
				        	}
				        	public Object getItem(int position) {
				        		return itemList.get(position);
				        	}
				        	public long getItemId(int position) {
				        		return position;
				        	}
				        	public View getView(int position, View convertView, ViewGroup parent) {
				        		convertView = layoutInflater.inflate(R.layout.ranking_list_list, null);
				        		return convertView;
				        	}
				        };
				        lv.setAdapter(adapter);
		    	    	return;
		    	    }
		    		// Each element must carry all eleven fields as values getString accepts. A
		    		// missing one throws JSONException, which is caught below; itemList and the
		    		// existing adapter are then left unchanged.
		    		JSONArray array = new JSONArray(result);
		            for(int i = 0; i < array.length(); i++) {
						Map<String, String> line = new HashMap<String, String>();
		            	line.put("userId", array.getJSONObject(i).getString("userId"));
		            	line.put("myojiKanji", array.getJSONObject(i).getString("myojiKanji"));
		            	line.put("nickname", array.getJSONObject(i).getString("nickname"));
		            	line.put("population", array.getJSONObject(i).getString("population"));
		            	line.put("myojiKinds", array.getJSONObject(i).getString("myojiKinds"));
		            	line.put("officialRank", array.getJSONObject(i).getString("officialRank"));
		            	line.put("itemCounts", array.getJSONObject(i).getString("itemCounts"));
		            	line.put("points", array.getJSONObject(i).getString("points"));
		            	line.put("villages", array.getJSONObject(i).getString("villages"));
		            	line.put("satisfaction", array.getJSONObject(i).getString("satisfaction"));
		            	line.put("introduction", array.getJSONObject(i).getString("introduction"));
		            	resultList.add(line);
		            }
		            itemList = resultList;

					final ListView lv = (ListView) findViewById(R.id.listView);

					final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			        BaseAdapter adapter = new BaseAdapter() {
			            // Adds one position for each ad slot that the rows reach. For example, 5
			            // rows give 5 positions and no ad, 30 rows give 31 with an ad at 5, 31
			            // rows give 33 with ads at 5 and 31, and 51 rows give 54 with all three
			            // slots.
			            public int getCount() {
			            	if(itemList.size() <= 5) {
			                	return itemList.size();
			            	} else if(itemList.size() <= 30) {
			                	return itemList.size() + 1;
			            	} else if(itemList.size() <= 50) {
			                	return itemList.size() + 2;
			            	} else {
			                	return itemList.size() + 3;
			            	}
			            }
			            public Object getItem(int position) {
			            	if(position == 5 || position == 31 || position == 52) {
			            		// 広告
			            		return view1;
			            	} else {
				            	// Removes the ad slots that come before a position, turning a list
				            	// position back into an itemList index in the same way getView
				            	// does.
				            	if(position > 5) {
				            		position--;
				            	}
				            	if(position >= 31) {
				            		position--;
				            	}
				            	if(position >= 51) {
				            		position--;
				            	}
				                return itemList.get(position);
			            	}
			            }
			            public long getItemId(int position) {
			                return position;
			            }
			            public View getView(int position, View convertView, ViewGroup parent) {
			            	// Ad slot positions return the stored ad view, or an empty View until
			            	// that slot's ad has loaded.
			            	if(position == 5) {
			            		// 広告
			            		if(view1 != null) {
			            			return view1;
			            		} else {
			            			return new View(RankingListActivity.this);
			            		}
			            	} else if(position == 31) {
			            		// 広告
			            		if(view2 != null) {
			            			return view2;
			            		} else {
			            			return new View(RankingListActivity.this);
			            		}
			            	} else if(position == 52) {
			            		// 広告
			            		if(view3 != null) {
			            			return view3;
			            		} else {
			            			return new View(RankingListActivity.this);
			            		}
			            	}
							// Position 6 maps to index 5. Position 32 first drops to 31, which
							// then also matches the second test and ends at index 30. Position 53
							// ends at index 50. So rows 0 to 4, 5 to 29, 30 to 49 and 50 onward
							// sit between the ad slots.
							if(position > 5) {
								position--;
			            	}
			            	if(position >= 31) {
			            		position--;
			            	}
			            	if(position >= 51) {
			            		position--;
			            	}
			                // A fresh row is inflated on every call, so a recycled convertView,
			                // which may be an ad view, is never reused as a ranking row.
			                convertView = layoutInflater.inflate(R.layout.ranking_list_list, null);
							TextView rankTextView = (TextView) convertView.findViewById(R.id.rankTextView);
							TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
							TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);
							UrlImageView imageView = (UrlImageView) convertView.findViewById(R.id.imageView);
							UrlImageView imageView2 = (UrlImageView) convertView.findViewById(R.id.imageView2);
			                Map<String, String> rankingMap = (Map<String, String>) itemList.get(position);
							// Ranks count from the start of the page, with 100 ranks per page:
							// index 0 on page 2 shows 101.
							rankTextView.setText(Integer.toString((page - 1) * 100 + position + 1) + "位");
							nameTextView.setText(rankingMap.get("myojiKanji").toString() + "村 (" + rankingMap.get("nickname").toString() + "さん)");
							if(kind % 10 == 1) {
								descriptionTextView.setText("村人数" + rankingMap.get("population").toString() + "人");
							} else if(kind % 10 == 2) {
								descriptionTextView.setText("村人" + rankingMap.get("myojiKinds").toString() + "家");
							} else if(kind % 10 == 3) {
							    // A missing or zero official rank keeps the fallback text; any
							    // other number is turned into a rank name through myojiYayoiData.
							    String rankingName = "なし";
							    if(rankingMap.get("officialRank") != null && Integer.parseInt(rankingMap.get("officialRank").toString()) != 0) {
							        rankingName = myojiYayoiData.getByRank(Integer.parseInt(rankingMap.get("officialRank").toString()));
                                }
								descriptionTextView.setText("官位" + rankingName);
							} else if(kind % 10 == 4) {
								descriptionTextView.setText("レアアイテム" + rankingMap.get("itemCounts").toString());
							} else if(kind % 10 == 5) {
								descriptionTextView.setText(rankingMap.get("points").toString() + "稲");
							} else if(kind % 10 == 6) {
								descriptionTextView.setText(rankingMap.get("villages").toString() + "村");
							} else if(kind % 10 == 7) {
								// The value packs level and percent: 1234 shows level 12 and 34%.
								int satisfaction = Integer.parseInt(rankingMap.get("satisfaction").toString());
								descriptionTextView.setText("満足度 レベル" + Integer.toString(satisfaction / 100) + " : " + Integer.toString(satisfaction % 100) + "%");
							} else if(kind == 8) {
								descriptionTextView.setText(rankingMap.get("villages").toString() + "村");
							}

							String imageUrl = "https://village-rank.example/myojiYayoiWeb/images/userMaps/" + rankingMap.get("userId").toString() + ".jpg";
							// Only kind 6 uses the rendered-image endpoint. Its q parameter is the
							// whole number of minutes since the epoch, so the URL changes once a
							// minute and a cached image is fetched again.
							if(kind == 6) {
								imageUrl = "https://village-rank.example/myojiYayoiWeb/userAroundVillageList.htm?" + "pageAction=onRenderImage&userId=" + rankingMap.get("userId").toString() + "&q=" + Long.toString((System.currentTimeMillis()) / (60 * 1000)); // キャッシュのクリア
							}
							// Picasso scales the image to fit an 80 by 80 box without cropping.
							Picasso.get().load(imageUrl).resize(80, 80).centerInside().into(imageView);
							// A second map image is loaded only for villages with a population of
							// 2000 or more, and never for kind 6; population must parse as an
							// integer for every kind, or this row throws.
							if(Integer.parseInt(rankingMap.get("population").toString()) >= 2000 && kind != 6) {
								String imageUrl2 = "https://village-rank.example/myojiYayoiWeb/images/userMaps/" + rankingMap.get("userId").toString() + "_2.jpg";
								imageView2.setVisibility(View.VISIBLE);
								Picasso.get().load(imageUrl2).resize(80, 80).centerInside().into(imageView2);
							}
			                return convertView;
			            }
			        };
			        lv.setAdapter(adapter);
			        // Item clicks are registered again on every successful load, together with the
			        // new adapter.
			        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        					if(position == 5 || position == 31 || position == 52) {
        						// 広告の場合は何もしない
        					}else {
        						// Uses the same position shift as the adapter, so the clicked
        						// row's map and the current kind reach the detail screen.
        						if(position > 5) {
        							position--;
        		            	}
        		            	if(position >= 31) {
        		            		position--;
        		            	}
        		            	if(position >= 51) {
        		            		position--;
        		            	}
        						// Rows are built as HashMap, which is Serializable, so the map can
        						// travel as an intent extra.
        						HashMap map = (HashMap) itemList.get(position);
        						Intent intent = new Intent(RankingListActivity.this, RankingListDetailActivity.class);
        						intent.putExtra("rankingMap", map);
        						intent.putExtra("kind", kind);
        						RankingListActivity.this.startActivity(intent);
        					}
	                    }
			        });
		        } catch (JSONException e) {
					e.printStackTrace();
		    	}
	    	}
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Asks the server for the user's own rank in the current kind, using the email and hashed
	 * password kept in shared preferences, and appends that rank to the title set by getData. A
	 * failed request, or an empty or fail reply, leaves the title unchanged.
	 */
	private void getOwnRanking() {
		new AsyncTask<Void, Void, Void>() {
			// Reads the app's private preferences file named by the prefs_name resource; mode 0 is
			// MODE_PRIVATE.
			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);
	    	String result = "";

	    	@Override
	    	protected void onPreExecute() {
	    	}

			@Override
			protected Void doInBackground(Void... paramArgs) {
				String url = ((new StringBuilder()).append(getText(R.string.http)).append(getText(R.string.serverUrl)).append("/myojiYayoiWeb/ownRankingJSON.htm?").toString());
		        List<NameValuePair> data = new ArrayList<NameValuePair>();
		        try {
		        	data.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
		        	data.add(new BasicNameValuePair("hashedPassword", settings.getString(getText(R.string.password).toString(), "")));
		        	// kind is read on the background thread, so it reflects the value at the
		        	// moment this request is built.
		        	data.add(new BasicNameValuePair("kind", Integer.toString(kind)));
					NetworkUtil nutil = new NetworkUtil();
					nutil.doGetHttp(url, data);
					this.result = nutil.getData();
		        } catch(Exception ex) {
		            ex.printStackTrace();
		        }
				return null;
			}

	    	protected void onPostExecute(Void param) {
				List<Map<String, String>> resultList = new ArrayList<Map<String, String>>();
		    	try {
		    	    // An empty or fail reply leaves the title as getData set it.
		    	    if(result == null || result.length() == 0 || result.equals("fail")) {
		    	    	return;
		    	    }
		    	    JSONObject obj = new JSONObject(result);
		    	    // The reply must be a JSON object with an integer rank; a rank of 0 adds
		    	    // nothing to the title.
		    	    int rankingNumber = obj.getInt("rank");
					TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
					String titleString = titleTextView.getText().toString();
					if(rankingNumber != 0) {
						// Avoids adding a second rank suffix. The official-rank title already
						// contains 位) before any suffix, so the endsWith test lets it through
						// once: ランキング(官位) becomes ランキング(官位) (3位), and after that the title no
						// longer ends with 官位), so nothing more is appended.
						if(!titleString.contains("位)") || titleString.endsWith("官位)")) {
		    	    		titleTextView.setText(titleString + " (" + rankingNumber + "位)");
						}
					}
		        } catch (JSONException e) {
					e.printStackTrace();
		    	}
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fills the headline, body and call-to-action views from the ad and registers each one, plus
	 * the media view, with the NativeAdView. setNativeAd comes last so the ad is bound after all
	 * of its asset views are registered.
	 */
	private void displayNativeAd(NativeAd nativeAd, NativeAdView adView) {
		MediaView mediaView = (MediaView) adView.findViewById(R.id.mediaView);
		adView.setMediaView(mediaView);
		TextView headlineTextView = (TextView)adView.findViewById(R.id.headlineTextView);
		headlineTextView.setText(nativeAd.getHeadline());
		adView.setHeadlineView(headlineTextView);
		TextView bodyTextView = (TextView)adView.findViewById(R.id.bodyTextView);
		bodyTextView.setText(nativeAd.getBody());
		adView.setBodyView(bodyTextView);
		Button button = (Button)adView.findViewById(R.id.button);
		button.setText(nativeAd.getCallToAction());
		adView.setCallToActionView(button);
		adView.setNativeAd(nativeAd);
	}
}
