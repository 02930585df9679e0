/*
 * Hosts a server-built shop page in a WebView and turns its link clicks into local actions instead
 * of navigation. Links whose URL contains "get" play a prize-draw animation and report the code to
 * the server. Product links start a Google Play in-app purchase, while description and ".png"
 * links open dialogs. When a purchase arrives through UpdateListener, it is consumed, the same
 * draw runs, and the purchase data is posted to the server. The draw grants either a random item
 * or a rise in "officeRank", stored through the inherited settings and editor, and then shows a
 * result dialog.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.billing.BillingManager;
import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.widget.CustomAnimationDrawable;

/**
 * Relies on the inherited settings (SharedPreferences) and editor, which the WebView client, the
 * draw and the first-visit dialog all read or write.
 */
public class SpecialSellerActivity extends TemplateGameMainActivity {

	/**
	 * Billing
	 */

	private static final String BILLING_PUBLIC_KEY = "YOUR_BILLING_PUBLIC_KEY";

	/**
	 * Created in onCreate with mUpdateListener and released in onDestroy, so purchase callbacks
	 * only arrive while the activity is alive.
	 */
	private BillingManager mBillingManager;
	private UpdateListener mUpdateListener;
	/**
	 * Becomes true once UpdateListener.onBillingClientSetupFinished runs.
	 */
	boolean isBillingManagerActive = false;

	static final int RC_REQUEST = 10001;

	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;
	/**
	 * Played when the draw animation starts, and shortSoundWin when the result dialog appears, but
	 * only while the "music" preference is "1" (the default). MediaPlayer.create can return null,
	 * which is why both uses check for null.
	 */
	MediaPlayer shortSound;
	MediaPlayer shortSoundWin;

	/**
	 * Built by onCreateDialog for dialog id 0.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.special_seller);

		// The listener must exist before BillingManager is built, because the manager is handed it
		// at construction.
		mUpdateListener = new UpdateListener();
		mBillingManager = new BillingManager(this, mUpdateListener);

		// Item catalogue (names, images, ranks) and the user's owned items and rank history, both
		// used by the draw and the ".png" dialog.
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());

		shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);
		shortSound = MediaPlayer.create(this, R.raw.special_seller);

		// Credentials come from preferences, defaulting to "" when absent, and are URL-encoded as
		// UTF-8 so they can be appended as a query string.
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
		nvps.add(new BasicNameValuePair("password", settings.getString(getText(R.string.password).toString(), "")));
		final String params = URLEncodedUtils.format(nvps, "UTF-8");

		WebView webView = (WebView) findViewById(R.id.webView);
		// The page URL is the https prefix plus the server URL plus the page path, with the
		// encoded email and password after "?".
		webView.loadUrl(
				getText(R.string.https).toString()
				+ getText(R.string.serverUrl).toString()
				+ "/myojiYayoiWeb/specialSellerAndroid.htm" + "?"
				+ params
		);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Every navigation in the page passes through this client, and it always returns true, so
		// the WebView never loads a clicked URL itself. The page only changes when
		// applySpecialSeller reloads it.
		webView.setWebViewClient(new WebViewClient() {

		    public boolean shouldOverrideUrlLoading(WebView view, String url) {

		    	if (url == null) {
		    		return true;
	  		    }

				// Read on each click so the purchase guards below see the rank as last written by
				// the draw.
				int officeRank = settings.getInt("officeRank", 0);

		    	// Tested before the product links, so any URL containing "get" takes this branch.
		    	// For example, ".../get01230.htm" gives "get01230" between the last '/' and last
		    	// '.', which becomes "01230" after removing "get". The draw only animates for the
		    	// seven product codes, but the code is sent to the server whatever it is.
		    	if (url.contains("get")) {
		    		final String number = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf(".")).replace("get", "");
		    		lottery(number);
		    		applySpecialSeller(number);

		    	} else if (url.contains("01230.htm")) {
					// The outcome of each purchase flow comes back through
					// UpdateListener.onPurchasesUpdated, not here.
					mBillingManager.initiatePurchaseFlow("01230", "inapp");

		    	} else if (url.contains("01231.htm")) {
					mBillingManager.initiatePurchaseFlow("01231", "inapp");

		    	} else if (url.contains("01232.htm")) {
					mBillingManager.initiatePurchaseFlow("01232", "inapp");

		    	} else if (url.contains("01233.htm")) {
					mBillingManager.initiatePurchaseFlow("01233", "inapp");

		    	} else if (url.contains("01234.htm")) {
					mBillingManager.initiatePurchaseFlow("01234", "inapp");

		    	} else if (url.contains("01235.htm")) {
			    	// 01235 is refused from rank 97 up and 01236 from rank 96 up. The draw adds at
			    	// most 2 or 3 ranks respectively and clamps at 97, so a rank of 96 may still
			    	// buy 01235 but not 01236.
			    	if (officeRank >= 97) {
						new AlertDialog.Builder(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme))
								.setTitle("お知らせ")
								.setMessage("正一以上の官位を持っている場合、購入できません")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);

		    		} else {
						mBillingManager.initiatePurchaseFlow("01235", "inapp");
		    		}

		    	} else if (url.contains("01236.htm")) {
			    	if (officeRank >= 96) {
						new AlertDialog.Builder(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme))
								.setTitle("お知らせ")
								.setMessage("正二以上の官位を持っている場合、購入できません")
								.setNegativeButton("OK", null)
								.show()
								.setCanceledOnTouchOutside(false);

		    		} else {
						mBillingManager.initiatePurchaseFlow("01236", "inapp");
		    		}

		    	} else if (url.contains("description.htm")) {
		    		// Not cancellable by back or outside touch, so only the OK button closes it.
		    		final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
		    		  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    		  dialog.setContentView(R.layout.special_seller_description_dialog);
		    		  dialog.setCancelable(false);
		    		  dialog.setCanceledOnTouchOutside(false);

					WebView webView = (WebView) dialog.findViewById(R.id.webView);

					//JavaScriptを許可する。
					webView.getSettings().setJavaScriptEnabled(true);

					//URLを読み込む。
					webView.loadUrl("file:///android_asset/html/specialSeller/description.html");
		    		  dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
		    			  @Override
		    			  public void onClick(View v) {
		    				  dialog.dismiss();
		    			  }
		    		  });
		    		  dialog.show();

		    	} else if (url.contains(".png")) {
		    		// The file name must be a decimal item id. For example, ".../264.png" yields
		    		// "264" and item 264; a non-numeric name makes parseInt throw.
		    		String number = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
		    		final Map<String, Object> itemMap = myojiYayoiData.getItem(Integer.parseInt(number));

		    	    final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
		    	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    	    dialog.setContentView(R.layout.result_dialog);
		    	    dialog.setCancelable(false);
		    	    dialog.setCanceledOnTouchOutside(false);

					((TextView) dialog.findViewById(R.id.titleTextView)).setText(itemMap.get("item_name").toString());
					((TextView) dialog.findViewById(R.id.messageTextView)).setText(itemMap.get("item_text").toString());

					// Any failure while opening or decoding the image is swallowed, so the dialog
					// still shows its name and text without a picture.
					try {
						String directoryStr = "";

						// item_kind "1" to "4" selects an asset subfolder. Any other kind leaves
						// the prefix empty, so item_image is opened from the assets root.
						if (itemMap.get("item_kind").toString().equals("1")) {
							directoryStr = "item/1/";

						} else if (itemMap.get("item_kind").toString().equals("2")) {
							directoryStr = "item/2/";

						} else if (itemMap.get("item_kind").toString().equals("3")) {
							directoryStr = "item/3/";

						} else if (itemMap.get("item_kind").toString().equals("4")) {
							directoryStr = "item/4/";
						}

						InputStream inputStream = getResources().getAssets().open(directoryStr + itemMap.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						SoftReference<Bitmap> bitmapSoft = new SoftReference<Bitmap>(bitmap);

						((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap(bitmapSoft.get());

						inputStream.close();

					} catch (Exception e) {
					}

		    	    dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
		    	            @Override
		    	            public void onClick(View v) {
		    	                dialog.dismiss();
		    	            }
		    	        });
		    	    dialog.show();

		    	}

	            return true;
		    }

		});

		((Button) findViewById(R.id.howToUseButton)).setOnClickListener(howToUseListener);
		((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

		// Shown on the first visit only. "firstTime" is cleared just when OK is tapped, so leaving
		// the screen before tapping OK shows the dialog again next time.
		if (settings.getBoolean("firstTime", true)) {
			final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
			  dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			  dialog.setContentView(R.layout.special_seller_description_dialog);
			  dialog.setCancelable(false);
			  dialog.setCanceledOnTouchOutside(false);

			WebView webView2 = (WebView) dialog.findViewById(R.id.webView);

			//JavaScriptを許可する。
			webView2.getSettings().setJavaScriptEnabled(true);

			//URLを読み込む。
			webView2.loadUrl("file:///android_asset/html/specialSeller/description.html");
			dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
				@Override
				 public void onClick(View v) {
					SharedPreferences.Editor editor = settings.edit();
	            	  editor.putBoolean("firstTime", false);
	            	  editor.commit();

					dialog.dismiss();
				}
			  });
			  dialog.show();
		}
	}

	/**
	 * Called when the activity is destroyed.
	 * At this point the billing manager can be closed.
	 */
	@Override
	protected void onDestroy() {
		// Releases the billing connection and its listener before the activity goes away.
		if (mBillingManager != null) {
			mBillingManager.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

	/**
	 * Receives billing events from mBillingManager: setup completion, consume results and new
	 * purchases.
	 */
	private class UpdateListener implements BillingManager.BillingUpdatesListener {
		@Override
		public void onBillingClientSetupFinished() {
			isBillingManagerActive = true;
		}

		@Override
		public void onConsumeFinished(String token, int result) {
		}

		@Override
		public void onPurchasesUpdated(final List<Purchase> purchases) {
			// Walks the list from last to first and stops at the first special-seller product it
			// finds, because of the break below. Each callback therefore handles at most one such
			// purchase, and products with other ids are skipped.
			for (int i = purchases.size() - 1; i >= 0; i--) {
				Purchase purchase = purchases.get(i);

				SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				final String orderId = purchase.getOrderId();
				// Only the first product id of a purchase is checked.
				final String productId = purchase.getSkus().get(0);
				final long purchaseTime = purchase.getPurchaseTime();
				final String signedData = purchase.getOriginalJson();
				final String signature = purchase.getSignature();

				List<String> priceIdList = new ArrayList<String>();
				priceIdList.add("01230");
				priceIdList.add("01231");
				priceIdList.add("01232");
				priceIdList.add("01233");
				priceIdList.add("01234");
				priceIdList.add("01235");
				priceIdList.add("01236");

				if (priceIdList.contains(productId)) {
					// Consuming lets the same product be bought again. The consume result goes to
					// onConsumeFinished, which does nothing.
					mBillingManager.consumeAsync(purchase.getPurchaseToken());

					// ガチャ実行
					lottery(productId);

					// Sends the order id, product id, time, signed JSON and signature to the
					// server on the thread pool, so the network call stays off the UI thread.
					new AsyncTask<Void, Void, Void>() {
						String result = "";

							@Override
							protected void onPreExecute() {
							}

							@Override
							protected Void doInBackground(Void... params) {
								try {

									String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/purchaseGooglePlay.htm";

								    HttpClient httpClient = HttpClients.createDefault();
								    HttpPost httpPost = new HttpPost(url);

								    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
								    nvps.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
								    nvps.add(new BasicNameValuePair("password", settings.getString(getText(R.string.password).toString(), "")));
								    nvps.add(new BasicNameValuePair("orderId", orderId));
								    nvps.add(new BasicNameValuePair("productId", productId));
								    nvps.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
								    nvps.add(new BasicNameValuePair("signedData", signedData));
								    nvps.add(new BasicNameValuePair("signature", signature));
								    nvps.add(new BasicNameValuePair("applied", "1"));

								    //リクエストパラメータをセット
								    try {
								        // UTF-8 is always supported by Java, so this catch is not
								        // reached in practice.
								        httpPost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
								    } catch (UnsupportedEncodingException e) {
								        e.printStackTrace();
								    }

								    //リクエスト送信
								    HttpResponse response = httpClient.execute(httpPost);

								    //レスポンス受信
								    String strResponse = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);

								    // Any exception above leaves result as "", which onPostExecute
								    // skips.
								    result = strResponse;

								} catch (Exception e) {
								}

								return null;
							}

							@Override
							protected void onPostExecute(Void res) {
								if (result != null && result.length() != 0) {
									if (result.equals("{\"result\":\"fail\"}")) {
										// 想定外
									}
								}
							}
						}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

						// Ends the loop after the first matching purchase.
						break;
				}
			}
		}
	}



	// OnClickListener
	View.OnClickListener howToUseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Opens the how-to screen with name "specialSeller" and finishes this activity, so
			// going back does not return here.
			Intent intent = new Intent(SpecialSellerActivity.this, HowToUseActivity.class);
			intent.putExtra("name", "specialSeller");
			startActivity(intent);
			finish();
		}
	};


	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 gets a spinner "communicating" dialog, created once per id by the Activity dialog
		// mechanism. Any other id falls through to the superclass result.
		Dialog dialog = super.onCreateDialog(id);

		switch (id) {
		case 0:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progressDialog;
		}

		return dialog;
	}



	/**
	 * サーバへ問い合わせ
	 * @return
	 */
	public String charge() {

		// Runs doGetHttp on the calling thread and returns getData(). Any exception, including
		// from building the parameters, yields null.
		String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/chargeJSON.htm?";

		try {
			// リクエストパラメータを－設定
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

			SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("password", settings.getString(getText(R.string.password).toString(), "")));

			NetworkUtil networkUtil = new NetworkUtil();

			networkUtil.doGetHttp(url, params);

			return networkUtil.getData();

		} catch (Exception e) {
			return null;
		}
	}



	/**
	 * Does nothing unless productId is one of the seven special-seller codes. The grant happens in
	 * onAnimationFinish, after the animation has played.
	 */
	private void lottery(final String productId) {

		if (productId.equals("01230") || productId.equals("01231") || productId.equals("01232") || productId.equals("01233") || productId.equals("01234") || productId.equals("01235") || productId.equals("01236")) {

			final FrameLayout frameLayout = (FrameLayout) findViewById(R.id.specialSellerFrameLayout);

			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent and laid over the shop inside specialSellerFrameLayout for
			// the length of the animation.
			final FrameLayout newview = (FrameLayout) inflater.inflate(R.layout.special_seller_popup, null);
			newview.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 演出中のタップを下の画面に通さない
				}
			});
			frameLayout.addView(newview);

			ImageView imageView = (ImageView) newview.findViewById(R.id.imageView);
			AnimationDrawable ad = (AnimationDrawable) getResources().getDrawable(R.drawable.special_seller);
			// Subclassed to hook animation start (sound) and finish (grant and result dialog).
			CustomAnimationDrawable cad = new CustomAnimationDrawable(ad) {

				@Override
				public void onAnimationStart() {
					if (shortSound != null && settings.getString("music", "1").equals("1")) {
						shortSound.start();
						shortSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					          public void onCompletion(MediaPlayer mp) {
					          }
						});
					}
				}

				@Override
				public void onAnimationFinish() {
					// The overlay is removed first so the result dialog and the shop are reachable
					// again.
					frameLayout.removeView(newview);

					int officeRank = settings.getInt("officeRank", 0);

					int min = 0;
					int itemId = 0;

					Map<String, Object> itemMap = new HashMap<String, Object>();

					// Maps each product to a base item id and a range size. For example, 01231
					// gives id 275 and min 10, so the candidates are items 275 to 284. 01235 and
					// 01236 point to one fixed item each.
					if (productId.equals("01230")) {
						itemId = 264;
						min = 11;

					} else if (productId.equals("01231")) {
						itemId = 275;
						min = 10;

					} else if (productId.equals("01232")) {
						itemId = 285;
						min = 14;

					} else if (productId.equals("01233")) {
						itemId = 299;
						min = 16;

					} else if (productId.equals("01234")) {
						itemId = 315;
						min = 15;

					} else if (productId.equals("01235")) {
						itemId = 330;
						min = 1;

					} else if (productId.equals("01236")) {
						itemId = 331;
						min = 1;
					}

					int rankUp = 0;
					if (productId.equals("01230")
							|| productId.equals("01231")
							|| productId.equals("01232")
							|| productId.equals("01233")
							|| productId.equals("01234")) {

						int number = 0;
						// Makes up to five draws and keeps the first id that is neither an owned
						// building nor an owned item. If all five draws hit owned ids, the fifth
						// is granted anyway as a duplicate.
						for (int i = 0; i < 5; i++) {
							// Math.random() is in [0,1), so number is 0 to min-1. For example,
							// with min 10 it is 0 to 9.
							number = (int) (Math.random() * min);
							if (!(myojiYayoiUserData.isOwnedBuilding(itemId + number) || myojiYayoiUserData.isOwnedItem(itemId + number))) {
								break;
							}
						}

						itemMap = myojiYayoiData.getItem(itemId + number);
						myojiYayoiUserData.insertItem(itemMap);

					} else {
						// Items 330 and 331 are only displayed and are not added to the user's
						// items; the reward is the rank rise.
						itemMap = myojiYayoiData.getItem(itemId);

						// 官位アップ
						if (productId.equals("01235")) {
							rankUp = 1;

						} else {
							rankUp = 2;
						}

						// A one-in-five chance of one extra rank. For example, 01236 gives 2 or 3.
						if (Math.random() * 5 < 1) {
							rankUp++;
						}

						// Capped at 97, and the displayed rankUp is reduced by one when the cap
						// applies. For example, rank 95 with 01236 and the bonus gives 98, which
						// is stored as 97 and shown as a rise of 2.
						officeRank += rankUp;
						if (officeRank >= 98) {
							rankUp--;
							officeRank = 97;

						}

						// commit() writes the new rank before the history entry and the dialog use
						// it.
						editor.putInt("officeRank", officeRank);
						editor.commit();

						// Records the title for the new rank in the user's history.
						String officeStr = myojiYayoiData.getByRank(officeRank);
						myojiYayoiUserData.insertOfficeRankHistory(officeStr, officeRank);
					}

			        final Dialog dialog = new Dialog(new ContextThemeWrapper(SpecialSellerActivity.this, R.style.MyDialogTheme));
			        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			        dialog.setContentView(R.layout.result_dialog);
			        dialog.setCancelable(false);
			        dialog.setCanceledOnTouchOutside(false);

					if (productId.equals("01230")
							|| productId.equals("01231")
							|| productId.equals("01232")
							|| productId.equals("01233")
							|| productId.equals("01234")) {
						((TextView) dialog.findViewById(R.id.titleTextView)).setText(itemMap.get("item_name").toString() + "が当たりました！");
						((TextView) dialog.findViewById(R.id.messageTextView)).setText("");

					} else {
						// The message shows the rise actually applied and the new rank's title.
						String officeStr = myojiYayoiData.getByRank(officeRank);
						((TextView) dialog.findViewById(R.id.titleTextView)).setText(itemMap.get("item_name").toString());
						((TextView) dialog.findViewById(R.id.messageTextView)).setText("おめでとうございます。官位が" + rankUp + "上がり、" + officeStr + "に任命されました！");
					}

					try {
						String directoryStr = "";

						if (itemMap.get("item_kind").toString().equals("1")) {
							directoryStr = "item/1/";

						} else if (itemMap.get("item_kind").toString().equals("2")) {
							directoryStr = "item/2/";

						} else if (itemMap.get("item_kind").toString().equals("3")) {
							directoryStr = "item/3/";

						} else if (itemMap.get("item_kind").toString().equals("4")) {
							directoryStr = "item/4/";
						}

						InputStream inputStream = getResources().getAssets().open(directoryStr + itemMap.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						SoftReference<Bitmap> bitmapSoft = new SoftReference<Bitmap>(bitmap);

						((ImageView) dialog.findViewById(R.id.imageView)).setImageBitmap(bitmapSoft.get());

						inputStream.close();

					} catch (Exception e) {
					}

		            dialog.findViewById(R.id.okButton).setOnClickListener(new android.view.View.OnClickListener() {
		                @Override
		                public void onClick(android.view.View v) {
		                		dialog.dismiss();
		                }
		            });
		            dialog.show();

					// The win sound starts after the dialog is shown and follows the same "music"
					// setting as the start sound.
					if (shortSoundWin != null && settings.getString("music", "1").equals("1")) {
						shortSoundWin.start();
						shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					          public void onCompletion(MediaPlayer mp) {

					          }
						});
					}
				}
			};
			// Starting the animation triggers onAnimationStart and, when it ends,
			// onAnimationFinish.
			imageView.setBackgroundDrawable(cad);
			cad.start();
		}
	}


	/**
	 * Reports a claimed code to the server in the background. Errors are swallowed, but the
	 * WebView is reloaded on the UI thread whatever the outcome.
	 */
	public void applySpecialSeller(final String number) {
		new AsyncTask<Void, Void, Void>() {
			  String result = "";

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {
				try {
					String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/applySpecialSeller.htm?";

					// リクエストパラメータを－設定
					ArrayList<NameValuePair> params2 = new ArrayList<NameValuePair>();

					SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					params2.add(new BasicNameValuePair("email", settings.getString(getText(R.string.email).toString(), "")));
					params2.add(new BasicNameValuePair("password", settings.getString(getText(R.string.password).toString(), "")));
					// The code parsed from a "get" link, sent as given even when it is not a
					// product code.
					params2.add(new BasicNameValuePair("itemId", number));

					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doGetHttp(url, params2);

					result = networkUtil.getData();

				} catch (Exception e) {
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				WebView webView = (WebView) findViewById(R.id.webView);

				// The reload is the only way the shop page picks up changes, since its link clicks
				// never navigate.
				webView.reload();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
