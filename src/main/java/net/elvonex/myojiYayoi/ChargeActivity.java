/*
 * Runs the rice-point (稲) charge screen. A WebView shows the product page, and tapping a product
 * link starts an in-app purchase through BillingManager. UpdateListener then credits the points,
 * records the grant, consumes the purchase and posts the order details to the server. A separate
 * charge button fetches pending charges from the server as JSON, credits each item and confirms
 * each payment by its id. Both paths share one item-to-points table, the isSale flag copied in
 * onCreate (which doubles every grant), and the balance read and written through IneCrypt, with
 * the title text rebuilt after each credit.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.myoji_yurai.util.billing.BillingManager;
import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Screen holding the purchase flow and the server charge flow; it extends
 * TemplateGameMainActivity, whose listeners drive the bottom menu buttons wired in onCreate.
 */
public class ChargeActivity extends TemplateGameMainActivity {
    /**
     * Built in onCreate with mUpdateListener and released in onDestroy; initiatePurchaseFlow and
     * consumeAsync are both called on it.
     */
    private BillingManager mBillingManager;

    private UpdateListener mUpdateListener;

    /**
     * Receives one insertIneUseHistory row for each credited grant, in both the purchase path and
     * the server charge path.
     */
    MyojiYayoiUserData myojiYayoiUserData;
    /**
     * Becomes true when the billing client reports that setup has finished.
     */
    boolean isBillingManagerActive = false;
    /**
     * Copied once from the application object in onCreate, so a change made later is not seen
     * until the activity is created again. When true, every grant on both paths is doubled and its
     * history label gets an x2 suffix.
     */
    boolean isSale = false;

    // Public key of in-app purchase ---------------------
    private static final String BILLING_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAomWZG4+c5zrWuPLIDjeZTDIEtEVyWL1ONU3ckQleR9sfuKsiwRhFr2HU/VQHremYyUe/qhf3mWoIRDQ3fD9mqiWcvOKtfJiigRXAhXA5fmkXdjaEqyr5LZroZ0LbhNSJFwnG/FMFZuRHmRvzEV8C6xsJRM649EdrBp/JqBO4w0yd48s0a6WZnGKnh3bsT6D7/dVK1uN+rWHCbmG5Ml9BDyd59SYF2rBEeXdKWgs0uKi3GXSMDDYL+lvsPvMnRYoOvSDHK2fd5wQGXaDALBe574e3PR/1eNYG811ex5cXwqrFwkL4VrEtp1Qx16AZd+Kq/qZtORoRXFOhOOhujg7LpQIDAQAB";
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase
                                         // flow

    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge);
        // The listener must exist before BillingManager is built, because the constructor receives
        // it and later reports setup and purchase results to it.
        mUpdateListener = new UpdateListener();
        mBillingManager = new BillingManager(this, mUpdateListener);

        // ロケールに応じたAssetsの情報を取得するためのライブラリ
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, this.getResources().getAssets());

        // WEB表示
        isSale = ((MyojiYayoiApplication) getApplication()).isSale;
        // The page URL depends on isSale. Both variants load chargeAndroid.htm from the configured
        // server, and the sale variant only adds sale=true.
        WebView wv = (WebView) findViewById(R.id.webView);
        // 稲チャージのキャンペーン
        if (isSale) {
            wv.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
                    + "/myojiYayoiWeb/chargeAndroid.htm?v222=true&omamori=true&small=true&sale=true");
        } else {
            wv.loadUrl(getText(R.string.https).toString() + getText(R.string.serverUrl).toString()
                    + "/myojiYayoiWeb/chargeAndroid.htm?v222=true&omamori=true&small=true");
        }

        // JavaScriptの使用を許可する
        wv.getSettings().setJavaScriptEnabled(true);

        // スクロールバーを内側に表示する
        wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // ページ遷移は読み込まず、商品ページなら購入処理、御守ページなら御守画面へ振り替える
        wv.setWebViewClient(new WebViewClient() {
            // Every path returns true, so the WebView never loads a followed link itself. Each
            // link is turned into a purchase or an activity launch, or it is dropped.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // A null URL is treated like any other link that is not handled: it is swallowed
                // without action.
                if (url == null)
                    return true;

                // Holds the product id to buy; it stays empty only on paths that return before the
                // purchase call.
                String noCannotPay = "";

                // Matching is by substring, tested in this order, and the first hit wins. For
                // example, a link ending in /01219.htm fails the nine earlier checks and sets
                // noCannotPay to "01219". The product id is always the page's file name without
                // .htm.
                if (url.contains("01210.htm")) {
                    noCannotPay = "01210";
                } else if (url.contains("01221.htm")) {
                    noCannotPay = "01221";
                } else if (url.contains("01222.htm")) {
                    noCannotPay = "01222";
                } else if (url.contains("01213.htm")) {
                    noCannotPay = "01213";
                } else if (url.contains("01214.htm")) {
                    noCannotPay = "01214";
                } else if (url.contains("01215.htm")) {
                    noCannotPay = "01215";
                } else if (url.contains("01216.htm")) {
                    noCannotPay = "01216";
                } else if (url.contains("01217.htm")) {
                    noCannotPay = "01217";
                } else if (url.contains("01218.htm")) {
                    noCannotPay = "01218";
                } else if (url.contains("01219.htm")) {
                    noCannotPay = "01219";

                } else if (url.contains("myojiOmamori.htm")) {
                    Intent intent = new Intent();
                    intent.setClass(ChargeActivity.this, MyojiOmamoriActivity.class);
                    ChargeActivity.this.startActivity(intent);
                    return true;
                } else if (url.contains("kamonOmamori.htm")) {
                    Intent intent = new Intent();
                    intent.setClass(ChargeActivity.this, KamonOmamoriActivity.class);
                    ChargeActivity.this.startActivity(intent);
                    return true;
                }

                else {
                    // Any link matching neither a product page nor an omamori page is dropped, so
                    // the current page stays in place.
                    return true;
                }

                // Starts a one-time ("inapp") purchase for the matched id. The outcome comes back
                // later through UpdateListener.onPurchasesUpdated, not through this return value.
                mBillingManager.initiatePurchaseFlow(noCannotPay, "inapp");
                return true;
            }
        });

        // イネ数表示
        SharedPreferences pref;
        pref = getSharedPreferences(getText(R.string.prefs_name).toString(),
                Context.MODE_PRIVATE);
        TextView textView = (TextView) findViewById(R.id.titleTextView);
        // Shows the current balance. The same text is rebuilt after each credit so the title
        // tracks IneCrypt.
        textView.setText("稲チャージ　現在" + IneCrypt.getInePoints(this) + "稲");

        // チャージを実行させる
        Button chargeButton = (Button) findViewById(R.id.chargeButton);
        // The charge button runs chargeListener, which pulls and applies charges from the server
        // instead of the billing library.
        chargeButton.setOnClickListener(chargeListener);

        // メニュー画像の設定
        ImageButton menuMainImageButton = (ImageButton)
                findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);
        ImageButton menuVillageImageButton = (ImageButton)
                findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);
        ImageButton menuRankingImageButton = (ImageButton)
                findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);
        ImageButton menuChargeImageButton = (ImageButton)
                findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);
        ImageButton menuHowToUseImageButton = (ImageButton)
                findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
        ImageButton menuBbsImageButton = (ImageButton)
                findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);

        // お守り購入ダイアログ
        findViewById(R.id.omamoriButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order of the items decides the index passed as which: 0 opens
                // MyojiOmamoriActivity and 1 opens KamonOmamoriActivity.
                final CharSequence[] items = {
                        "名字御守",
                        "家紋御守"
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(ChargeActivity.this, R.style.MyDialogTheme));
                builder.setTitle("御守").setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent();
                            intent.setClass(ChargeActivity.this, MyojiOmamoriActivity.class);
                            startActivity(intent);
                        } else if (which == 1) {
                            Intent intent = new Intent();
                            intent.setClass(ChargeActivity.this, KamonOmamoriActivity.class);
                            startActivity(intent);
                        }
                    }
                }).setCancelable(true);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Releases the billing connection before the activity is torn down; the null check covers a
     * teardown that happens before onCreate assigned it.
     */
    @Override
    protected void onDestroy() {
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

    // ダイアログ作成
    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 0 builds the spinner used while charges are fetched and stores it in progressDialog.
        // Every other id falls back to the superclass result.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case 0:
                // The charge task dismisses this field, so showDialog(0) must run first for it to
                // be assigned.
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
     * Fetches pending charges on a pool thread, then on the UI thread credits each returned item
     * and confirms its payment through applyCharge.
     */
    View.OnClickListener chargeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                String result = "";

                // 事前処理
                @Override
                protected void onPreExecute() {
                    // showDialog(0) runs onCreateDialog(0) on first use, which creates the
                    // progressDialog that onPostExecute dismisses.
                    showDialog(0);
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // ここは別スレッドで実行される.

                    try {
                        // charge() returns null when its request fails. If an exception is thrown
                        // here instead, result keeps its empty starting value.
                        result = charge();
                    } catch (Exception e) {

                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {
                    // ここはUIスレッドで実行される

                    progressDialog.dismiss();
                    new ArrayList<Object>();
                    JSONArray resultJSONArray;
                    try {
                        // Expects an array of objects, each holding itemNumber and paymentId. Any
                        // JSONException jumps past the loop, so no item after the failure point is
                        // credited or confirmed.
                        resultJSONArray = new JSONArray(result);
                        SharedPreferences pref = getSharedPreferences(
                                ChargeActivity.this.getText(
                                        R.string.prefs_name).toString(),
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();

                        for (int i = 0; i < resultJSONArray.length(); i++) {
                            String itemNumber = resultJSONArray.getJSONObject(i).getString("itemNumber");

                            // The balance is read again for every item, so several items stack.
                            // For example, with 1000 points and no sale, 01218 then 01219 give
                            // 1400 and then 2230.
                            long ineUpdate = IneCrypt.getInePoints(ChargeActivity.this);

                            // Same id-to-points table as the purchase path. An itemNumber not
                            // listed keeps 0 and is not credited, but its payment is still
                            // confirmed below.
                            int gotPoint = 0;
                            if (itemNumber.equals("01210")) {
                                gotPoint = 2100;
                            } else if (itemNumber.equals("01221")) {
                                gotPoint = 3600;
                            } else if (itemNumber.equals("01222")) {
                                gotPoint = 6000;
                            } else if (itemNumber.equals("01213")) {
                                gotPoint = 8000;
                            } else if (itemNumber.equals("01214")) {
                                gotPoint = 18000;
                            } else if (itemNumber.equals("01215")) {
                                gotPoint = 30000;
                            } else if (itemNumber.equals("01216")) {
                                gotPoint = 55000;
                            } else if (itemNumber.equals("01217")) {
                                gotPoint = 120000;
                            } else if (itemNumber.equals("01218")) {
                                gotPoint = 400;
                            } else if (itemNumber.equals("01219")) {
                                gotPoint = 830;
                            }

                            if (gotPoint != 0) {
                                // Sale doubles the amount in the new balance, the point record and
                                // the history row. For example, with 500 points, 01218 (400) gives
                                // 500 + 800 = 1300.
                                if (isSale) {
                                    IneCrypt.setInePoints(ChargeActivity.this,
                                            ineUpdate + gotPoint * 2);
                                    // The arguments are the new total, the amount granted and the
                                    // fixed code "20".
                                    pointRecordsInsert(ineUpdate + gotPoint * 2, gotPoint * 2, "20");
                                    myojiYayoiUserData.insertIneUseHistory("4",
                                            "チャージ" + gotPoint + "稲x2", "", "ine2.png",
                                            gotPoint * 2, ineUpdate + gotPoint * 2);
                                } else {
                                    IneCrypt.setInePoints(ChargeActivity.this,
                                            ineUpdate + gotPoint);
                                    pointRecordsInsert(ineUpdate + gotPoint, gotPoint, "20");
                                    myojiYayoiUserData.insertIneUseHistory("4",
                                            "チャージ" + gotPoint + "稲", "", "ine2.png",
                                            gotPoint, ineUpdate + gotPoint);
                                }
                            }

                            editor.commit();

                            // Each item is confirmed by its own applyCharge call right after it is
                            // credited, one background request per paymentId.
                            int paymentId = Integer.parseInt(resultJSONArray.getJSONObject(i).getString("paymentId"));
                            applyCharge(paymentId);
                        }
                        // Shows the balance after all items in the array have been applied.
                        TextView textView = (TextView) findViewById(R.id.titleTextView);
                        textView.setText("稲チャージ　現在" + IneCrypt.getInePoints(ChargeActivity.this) + "稲");
                    } catch (JSONException e2) {

                    }

                }

            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Sends a request to chargeJSON.htm with email and hashedPassword from preferences, using an
     * empty string for any stored value that is missing. Returns the response body, or null if any
     * exception occurs. Called from a pool thread by chargeListener.
     */
    public String charge() {
        String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/chargeJSON.htm?";
        try {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
            SharedPreferences pref = getSharedPreferences(
                    getText(R.string.prefs_name).toString(),
                    Context.MODE_PRIVATE);
            params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
            params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.password).toString(), "")));
            // NetworkUtil does the request; getData returns what doGetHttp fetched, so these two
            // calls must stay in this order.
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(url, params);
            return networkUtil.getData();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Confirms one server charge by sending paymentId with the same credentials to applyCharge.htm
     * on a pool thread. The caller does not wait, and the UI is not updated from the response.
     */
    public void applyCharge(final int paymentId) {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            String result = "";

            // 事前処理
            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Void... params) {
                // ここは別スレッドで実行される.

                try {
                    String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/applyCharge.htm?";
                    ArrayList<NameValuePair> paramPair = new ArrayList<NameValuePair>();
                    SharedPreferences pref = getSharedPreferences(
                            getText(R.string.prefs_name).toString(),
                            Context.MODE_PRIVATE);
                    paramPair.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
                    paramPair.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.password).toString(), "")));
                    paramPair.add(new BasicNameValuePair("paymentId", Integer.toString(paymentId)));
                    NetworkUtil networkUtil = new NetworkUtil();
                    networkUtil.doGetHttp(url, paramPair);
                    result = networkUtil.getData();
                } catch (Exception e) {
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives BillingManager callbacks: it flags setup completion, and it turns a finished
     * purchase into credited points plus a server report.
     */
    private class UpdateListener implements BillingManager.BillingUpdatesListener {

        @Override
        public void onBillingClientSetupFinished() {
            // Marks the billing client usable once setup is done.
            isBillingManagerActive = true;
        }

        @Override
        public void onConsumeFinished(String token, int result) {
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // Walks the list from its last element backward and handles at most one purchase whose
            // product id is in plist.
            for (int i = purchases.size() - 1; i >= 0; i--) {
                Purchase thisPurchase = purchases.get(i);

                SharedPreferences pref;
                final SharedPreferences.Editor editor;
                // The preferences are also read inside the report task below to supply the
                // credentials.
                pref = getSharedPreferences(getText(R.string.prefs_name)
                        .toString(), Context.MODE_PRIVATE);

                final String orderId = thisPurchase.getOrderId();
                // Only the first SKU of the purchase is used as its product id.
                final String productId = thisPurchase.getSkus().get(0);
                final long purchaseTime = thisPurchase.getPurchaseTime();
                final String signedData = thisPurchase.getOriginalJson();
                final String signature = thisPurchase.getSignature();

                // The same ten ids that the WebView links and the points table use. A purchase
                // whose id is not listed here is neither consumed nor credited in this method.
                List<String> plist = new ArrayList<String>();
                plist.add("01210");
                plist.add("01221");
                plist.add("01222");
                plist.add("01213");
                plist.add("01214");
                plist.add("01215");
                plist.add("01216");
                plist.add("01217");
                plist.add("01218");
                plist.add("01219");

                // The purchase is consumed before the points are credited, so the same item can be
                // bought again.
                if (plist.contains(productId)) {
                    // 購入完了後は購入消費
                    mBillingManager.consumeAsync(thisPurchase.getPurchaseToken());

                    AsyncTask<Void, Void, Void> task;
                    editor = pref.edit();
                    int gotPoint = 0;
                    // Balance before this grant; the new total below is this value plus gotPoint,
                    // or plus twice gotPoint during a sale.
                    long ineUpdate = IneCrypt.getInePoints(ChargeActivity.this);

                    if (productId.equals("01210")) {
                        gotPoint = 2100;
                    } else if (productId.equals("01221")) {
                        gotPoint = 3600;
                    } else if (productId.equals("01222")) {
                        gotPoint = 6000;
                    } else if (productId.equals("01213")) {
                        gotPoint = 8000;
                    } else if (productId.equals("01214")) {
                        gotPoint = 18000;
                    } else if (productId.equals("01215")) {
                        gotPoint = 30000;
                    } else if (productId.equals("01216")) {
                        gotPoint = 55000;
                    } else if (productId.equals("01217")) {
                        gotPoint = 120000;
                    } else if (productId.equals("01218")) {
                        gotPoint = 400;
                    } else if (productId.equals("01219")) {
                        gotPoint = 830;
                    }

                    // Example without sale: with 2000 points and product 01210 (2100), the balance
                    // becomes 4100, and the history row reads チャージ2100稲 with amount 2100.
                    if (gotPoint != 0) {
                        if (isSale) {
                            IneCrypt.setInePoints(ChargeActivity.this, ineUpdate + gotPoint * 2);
                            pointRecordsInsert(ineUpdate + gotPoint * 2, gotPoint * 2, "20");
                            myojiYayoiUserData.insertIneUseHistory("4",
                                    "チャージ" + gotPoint + "稲x2", "", "ine2.png",
                                    gotPoint * 2, ineUpdate + gotPoint * 2);
                        } else {
                            IneCrypt.setInePoints(ChargeActivity.this, ineUpdate + gotPoint);
                            pointRecordsInsert(ineUpdate + gotPoint, gotPoint, "20");
                            myojiYayoiUserData.insertIneUseHistory("4",
                                    "チャージ" + gotPoint + "稲", "", "ine2.png", gotPoint,
                                    ineUpdate + gotPoint);
                        }
                    }

                    editor.commit();

                    // Refreshes the title so the credited balance shows right away.
                    TextView textView = (TextView) findViewById(R.id.titleTextView);
                    textView.setText("稲チャージ　現在" + IneCrypt.getInePoints(ChargeActivity.this) + "稲");

                    // Reports the purchase to purchaseGooglePlay.htm on a pool thread. The points
                    // are already credited before this runs, so the local grant does not depend on
                    // the report succeeding.
                    task = new AsyncTask<Void, Void, Void>() {
                        String result = "";

                        // 事前処理
                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // ここは別スレッドで実行される.

                            try {
                                // Unlike the GET helpers, this request is a POST with a form body
                                // carrying the order details and the signed purchase data with its
                                // signature.
                                String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/purchaseGooglePlay.htm";
                                HttpClient httpclient = HttpClients.createDefault();
                                HttpPost httppost = new HttpPost(url);

                                List<NameValuePair> paramPairList = new ArrayList<NameValuePair>();
                                paramPairList.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
                                paramPairList.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.password).toString(), "")));
                                paramPairList.add(new BasicNameValuePair("orderId", orderId));
                                paramPairList.add(new BasicNameValuePair("productId", productId));
                                paramPairList.add(new BasicNameValuePair("purchaseTime", Long.toString(purchaseTime)));
                                paramPairList.add(new BasicNameValuePair("signedData", signedData));
                                paramPairList.add(new BasicNameValuePair("signature", signature));
                                paramPairList.add(new BasicNameValuePair("applied", "1"));

                                try {
                                    // Encoding the form as UTF-8 keeps the purchase JSON and any
                                    // non-ASCII credential text intact in the body.
                                    httppost.setEntity(new UrlEncodedFormEntity(paramPairList, "UTF-8"));
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                HttpResponse httpResponse = null;
                                // リクエスト発行
                                httpResponse = httpclient.execute(httppost);

                                // The response body is decoded as UTF-8 into result, which
                                // onPostExecute checks.
                                HttpEntity entity = httpResponse.getEntity();

                                // 取得したデータのエンコードを指定
                                result = EntityUtils.toString(entity, "UTF-8");

                            } catch (Exception e) {

                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void params) {
                            if (result != null && result.length() != 0) {
                                if (result.equals("{\"result\":\"fail\"}")) {
                                } else {
                                }
                            }
                        }

                    };
                    // Started on the thread pool so it can run alongside the billing callbacks and
                    // other pending tasks.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // 1回購入が完了したら抜け出す
                    return;
                }
            }
        }
    }

}
