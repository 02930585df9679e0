/*
 * Title screen of the village game: it wires the navigation and music buttons, asks for
 * notification permission and creates a silent channel, and registers the Firebase push token with
 * the server. Several background tasks run in parallel: one fetches two announcement banners and
 * then chains into getPopup for a one-time image popup. Another uploads a game-status summary
 * built from both local databases, and backup zips and uploads the user database. Banner and popup
 * text lives in fields that the worker threads write and the onPostExecute handlers and click
 * listeners read later. Every launch also compares the installed version code with the stored one,
 * either granting an upgrade bonus or asking the server for a version message.
 */
package net.elvonex.myojiYayoi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import net.elvonex.myojiYayoi.BgmManager.BgmManagerState;
import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * トップ
 * アプリ設定、遊び方、つくろう　をボタン提示
 *
 */
public class TopActivity extends TemplateActivity{
	/**
	 * 通信用データ
	 */
	ProgressDialog progressDialog;
	/**
	 * DBOpenHelper
	 */
	MyojiYayoiData myojiYayoiData;
	/**
	 * Helper for the player's own database, the source of buildings, residents, villages and
	 * satisfaction counts; its database file is what backup uploads.
	 */
	MyojiYayoiUserData myojiYayoiUserData;
	/**
	 * SQLiteデータベース
	 */
	SQLiteDatabase myojiYayoiDataDb; 
	/**
	 * Opened in onCreate before backup can run; backup reads its getPath() to find the file it
	 * zips.
	 */
	SQLiteDatabase myojiYayoiUserDataDb; 
	/**
	 * メッセージ取得
	 */
	String message = "";
	/**
	 * Link target for the first banner, filled on a worker thread from the div with id "url";
	 * while empty, tapping the banner does nothing.
	 */
	String url = "";
	/**
	 * Second banner text, filled from the div with id "message2"; CRLF pairs become LF before it
	 * is stored.
	 */
	String message2 = "";
	/**
	 * Link for the second banner, read by message2TextViewListener when it is tapped.
	 */
	String url2 = "";
	String oldregId = "";
	String unRegCheck = "";
	/**
	 * Sent as the appName parameter together with the push token.
	 */
	String appName = "myojiYayoi";
	/**
	 * Y coordinate of the last ACTION_DOWN on the apps WebView; later move, up and cancel events
	 * are rewritten to this Y.
	 */
	float m_downY;
	/**
	 * Id of the current server popup, compared with the saved lastPopupId so each popup id opens
	 * once.
	 */
	String popupId = "";
	/**
	 * Image shown on the popup button, loaded through getImageAsync.
	 */
	String popupImageUrl = "";
	/**
	 * Link opened when the popup image is tapped; it is read at tap time, so an empty value makes
	 * the tap a no-op.
	 */
	String popupLinkUrl = "";

    private static final String SENDER_ID = "YOUR_FCM_SENDER_ID";
    
    /**
     * Reads url when tapped rather than when created, so a link that arrives after the
     * announcement fetch still works. It logs a SELECT_CONTENT analytics event with item id
     * "Message" before opening the link.
     */
    View.OnClickListener messageTextViewListener = new View.OnClickListener(){
        public void onClick(View v){
    		if(url != null && url.length() != 0){
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TopActivity.this);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			// NEW_TASK together with MULTIPLE_TASK launches the viewer as a separate task
    			// instead of stacking it on this activity.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(intent);
    		}
        }
    };

    /**
     * Same as the first banner listener, but for url2, and it logs item id "Message2".
     */
    View.OnClickListener message2TextViewListener = new View.OnClickListener(){
        public void onClick(View v){
    		if(url2 != null && url2.length() != 0){
				FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(TopActivity.this);
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "Message2");
				bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "Tap");
				bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Scroll");
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
				
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url2));
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(intent);
    		}
        }
    };

    /**
     * Wires all views first, then starts the asynchronous work. When lastBootTime is nonzero it
     * builds and sends the status summary and a backup, then stores bootTime. Last, it runs the
     * version check, which may show a dialog or overlay.
     */
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
    	// Loading the class runs its static initialisation on the main thread; the Class value is
    	// discarded and a missing class is ignored.
    	try{
    		// AsyncTaskクラスを読み込んでおく
    		@SuppressWarnings("unchecked")
			Class<AsyncTask> clazz = (Class<AsyncTask>) Class.forName("android.os.AsyncTask");
    		
    	} catch (ClassNotFoundException e) {
    	}
        
        // レイアウトを指定する
        setContentView(R.layout.top);
        
       
        // Even when the application flag hides the view, the asset page is still loaded into it.
        WebView appsWebView = (WebView) findViewById(R.id.appsWebView);
        if(!((MyojiYayoiApplication)this.getApplication()).showAppsWebView){
        	appsWebView.setVisibility(View.GONE);
        }
        appsWebView.loadUrl("file:///android_asset/html/app/apps.html");
        // Color value 0 is fully transparent, so the layout behind the WebView shows through.
        appsWebView.setBackgroundColor(0);
        // Every link followed inside the page is handed to an external ACTION_VIEW activity.
        // Returning true stops the WebView from navigating itself, and a null url is swallowed the
        // same way.
        appsWebView.setWebViewClient(new WebViewClient() {
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url == null){
					return true;
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);
				return true;
        	}
        });
        appsWebView.setVerticalScrollBarEnabled(false);
        
        // Rewriting the Y of every later event to the press point removes vertical motion while X
        // still changes, so only horizontal scrolling takes effect. For example, a press at y=120
        // followed by a move to y=300 is delivered with y=120. Returning false lets the WebView
        // still handle the event.
        appsWebView.setOnTouchListener(new View.OnTouchListener(){
        	@Override
        	public boolean onTouch(View v, MotionEvent event){
				switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					// 押下座標保持。
					m_downY = event.getY();
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_UP:
					// タッチした事実を全部キャンセルして、押下時の座標のまま。
					// (イベントハンドリングをスクロール関係だけにする。)
					event.setLocation(event.getX(), m_downY);
					break;
				default: break;
				}
				return false;
        	}
        });
        
        // Banner click handling is attached here and set again in the announcement task's
        // onPostExecute once text arrives.
        TextViewMarquee textViewMarquee = (TextViewMarquee) findViewById(R.id.infoTextView);
        textViewMarquee.setOnClickListener(messageTextViewListener);

        Button howToUseButton = (Button) findViewById(R.id.howToUseButton);
        howToUseButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	Intent intent = new Intent(TopActivity.this, HowToUseTopActivity.class);
				TopActivity.this.startActivity(intent);
            }
        });
        Button preferenceButton = (Button) findViewById(R.id.preferenceButton);
        preferenceButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	Intent intent = new Intent(TopActivity.this, PreferenceActivity.class);
				TopActivity.this.startActivity(intent);
            }
        });
        Button aboutButton = (Button) findViewById(R.id.aboutButton);
        aboutButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	Intent intent = new Intent(TopActivity.this, AboutActivity.class);
				TopActivity.this.startActivity(intent);
            }
        });
        Button nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	// The email key comes from a string resource. With no saved email the registration
            	// screen opens over this one; otherwise the village opens and finish() removes
            	// this screen from the back stack.
            	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	if(prefs.getString(getText(R.string.email).toString(), "").length() == 0){
                	Intent intent = new Intent(TopActivity.this, UserRegistActivity.class);
    				TopActivity.this.startActivity(intent);
            	} else {
                	Intent intent = new Intent(TopActivity.this, VillageActivity.class);
    				TopActivity.this.startActivity(intent);
    				finish();
            	}

            }
        });
        
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        final ImageButton musicButton = (ImageButton)findViewById(R.id.musicButton);
        // The music preference is a string, "1" for on and "0" for off, and it defaults to on when
        // missing.
        if(prefs.getString("music", "1").equals("1")){
        	musicButton.setImageResource(R.drawable.music_on);
        } else {
        	musicButton.setImageResource(R.drawable.music_off);
        }
        // The new preference is committed before playback changes. -1 goes where a raw resource id
        // normally goes, and this code uses it to stop the music.
        musicButton.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
            	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            	SharedPreferences.Editor editor = prefs.edit();

                if(prefs.getString("music", "1").equals("1")){
            		editor.putString("music", "0");
                	editor.commit();
                	BgmManager.newIntance(TopActivity.this).playSound(-1);
                    musicButton.setImageResource(R.drawable.music_off);
                } else {
            		editor.putString("music", "1");
                	editor.commit();
                	BgmManager.newIntance(TopActivity.this).playSound(R.raw.mugen_emaki);
                    musicButton.setImageResource(R.drawable.music_on);
                }

        	}
        });
        
        setTitle("弥生村を作ろう");

		// On API 33 and later the permission request runs only when it is not yet granted and no
		// rationale is due. The result callback is empty, so a denial changes nothing here. The
		// launcher is registered inside onCreate, before the activity starts.
		if (Build.VERSION.SDK_INT >= 33) {
			if(ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
					&& !this.shouldShowRequestPermissionRationale(android.Manifest.permission.POST_NOTIFICATIONS)){

				ActivityResultLauncher<String> requestPermissionLauncher =
						registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
						});

				requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
			}
		}

		//プッシュ通知チャンネル
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			// プッシュ通知許可ダイアログに表示される文言
			CharSequence name = "お知らせ";

			// 重要度を指定してNotificationChannelを作成
			final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel id is "channelId" at default importance, with public lock-screen
			// visibility and no sound. Creating it again on each launch with the same id does not
			// make a duplicate channel.
			@SuppressLint("WrongConstant") final NotificationChannel channel = new NotificationChannel("channelId", name, NotificationManager.IMPORTANCE_DEFAULT);

			// ロック画面に表示
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// 音を設定(ここではnull。すなわち音がならない)
			channel.setSound(null, null);

			// NotificationChannelの設定
			notificationManager.createNotificationChannel(channel);
		}

        // After subscribing to the topic, the token callback sends the token and appName to the
        // registration endpoint. Only after that call returns without an exception does it store
        // the token as oldregId and clear unRegCheck.
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // If getting the token fails, nothing is sent and the preferences stay as they
                // were.
                if (!task.isSuccessful()) {
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();

                //ユーザー登録
                String serverUrl = getText(R.string.https).toString() + "www2.village-game.example/mapp/userPushRegist.htm?";

                try{

                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("regId", token));
                    params.add(new BasicNameValuePair("appName", appName));

                    // Logs only a fixed marker, not the token.
                    Log.v("regId",  "regId POST!");

                    NetworkUtil nu = new NetworkUtil();
					nu.doGetHttp(serverUrl, params);
					
					SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
					SharedPreferences.Editor editor = prefs.edit();
					
					editor.putString("oldregId", token);
					editor.putString("unRegCheck", "");
					editor.commit();

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        //最新情報を取得する
        new AsyncTask<Void, Void, Void>(){

			@Override
			protected void onPreExecute(){

			}
			@Override
			protected Void doInBackground(Void... params){
				try{
					String infoUrl = "https://www.app-vendor.example/android/myojiYayoi.html";
				    HttpClient httpClient = HttpClients.createDefault();
					HttpPost httpPost = new HttpPost(infoUrl);
			        HttpResponse httpResponse = httpClient.execute(httpPost);
			        String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

					org.jsoup.nodes.Document doc = Jsoup.parse(result);
					Elements elements = doc.select("div");

					// If the page has several divs with the same id, the last one overwrites the
					// earlier values.
					if(elements.size() != 0){
						for (Element element : elements) {
							if (element.id().equals("message")) {
								message = element.text().replace("\r\n", "\n");
							}
							else if(element.id().equals("url")){
								url = element.text();
							}
							else if (element.id().equals("message2")) {
								message2 = element.text().replace("\r\n", "\n");
							}
							else if(element.id().equals("url2")){
								url2 = element.text();
							}
						}

					}
					
					// getPopup is reached only when the fetch and parse succeed, because any
					// exception before it jumps to the empty catch.
					getPopup();

				} catch(Exception e){
				}
	            return null;
	        }
	        // Each banner is shown only when its text is non-empty; otherwise its frame and view
	        // are set to GONE. For a shown banner, single-line marquee ellipsizing plus
	        // focusability in touch mode keeps the text scrolling, over white at alpha 170 of 255.
	        protected void onPostExecute(Void result){
	        	try{
			        FrameLayout messageFrameLayout = (FrameLayout)findViewById(R.id.messageFrameLayout);
			        TextViewMarquee textViewMarquee = (TextViewMarquee)findViewById(R.id.infoTextView);

			        if(message != null && message.length() != 0){
						messageFrameLayout.setVisibility(View.VISIBLE);
						textViewMarquee.setFocusableInTouchMode(true);
						textViewMarquee.setSingleLine();
						textViewMarquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						textViewMarquee.setVisibility(View.VISIBLE);
				        textViewMarquee.setText(message);
				        textViewMarquee.setBackgroundColor(Color.argb(170, 255, 255, 255));
				        textViewMarquee.setClickable(true);
				        textViewMarquee.setOnClickListener(messageTextViewListener);
			        } else {
						messageFrameLayout.setVisibility(View.GONE);
						textViewMarquee.setVisibility(View.GONE);
			        }

			        FrameLayout messageFrameLayout2 = (FrameLayout)findViewById(R.id.messageFrameLayout2);
			        TextViewMarquee textViewMarquee2 = (TextViewMarquee)findViewById(R.id.infoTextView2);

			        if(message2 != null && message2.length() != 0){
						messageFrameLayout2.setVisibility(View.VISIBLE);
						textViewMarquee2.setFocusableInTouchMode(true);
						textViewMarquee2.setSingleLine();
						textViewMarquee2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
						textViewMarquee2.setVisibility(View.VISIBLE);
				        textViewMarquee2.setText(message2);
				        textViewMarquee2.setBackgroundColor(Color.argb(170, 255, 255, 255));
				        textViewMarquee2.setClickable(true);
				        textViewMarquee2.setOnClickListener(message2TextViewListener);
			        } else {
						messageFrameLayout2.setVisibility(View.GONE);
						textViewMarquee2.setVisibility(View.GONE);
			        }
			        
	        	} catch (Exception e){}
	        
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //初期データセットアップ
        SharedPreferences.Editor editor = prefs.edit();
        // Both helpers are obtained and their readable databases opened before any query below or
        // the later backup.
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();        	// 読み込み用DB取得
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();        	// 読み込み用DB取得

		// Checks the buildings on both maps for item_id 118; finding it forces the seller flag to
		// true.
		List<Map<String, Object>> userBuildings = myojiYayoiUserData.getBuilding();
		List<Map<String, Object>> userBuildings2 = myojiYayoiUserData.getBuilding2();
		boolean hasBuilding = false;
		for(Map<String, Object> userBuilding : userBuildings){
			if(Integer.parseInt(userBuilding.get("item_id").toString()) == 118){
				hasBuilding = true;
				break;
			}
		}
		for(Map<String, Object> userBuilding : userBuildings2){
			if(Integer.parseInt(userBuilding.get("item_id").toString()) == 118){
				hasBuilding = true;
				break;
			}
		}
		// Math.random()*2 < 1 holds exactly when random() < 0.5, so without the building the flag
		// is true with probability one half. The flag is decided again on every onCreate.
		if(Math.random() * 2 < 1 || hasBuilding){
			this.editor.putBoolean("seller", true);
			this.editor.commit();
		} else {
			this.editor.putBoolean("seller", false);
			this.editor.commit();
		}
        // The status summary and backup are sent only when a nonzero lastBootTime is stored, so a
        // first launch skips both.
        if(convertSharedPreferences("lastBootTime", 0) != 0){
            //データ送信
        	long lastBootTime = convertSharedPreferences("lastBootTime", 0);
        	long currentTime = System.currentTimeMillis();
        	
        	int population = myojiYayoiUserData.getPopulation();
        	int officialRank = prefs.getInt("officeRank", 0);

        	List<Map<String, Object>> aroundVillages;
        	String aroundVillagesKinds = "";
        	int topVillageNum = 0;

            // acquiredItemsCount adds the item_count of every rare item plus one for each rare
            // building on either map. For example, item counts 2 and 3 with one rare building on
            // each map give 2+3+1+1 = 7.
            List<Map<String, Object>> acquiredItems = myojiYayoiUserData.getRareItems();
            List<Map<String, Object>> acquiredBuildings = myojiYayoiUserData.getRareBuildings();
            List<Map<String, Object>> acquiredBuildings2 = myojiYayoiUserData.getRareBuildings2();
            int acquiredItemsCount = 0;

            String mapData = "";

	        int resident = myojiYayoiUserData.getResident().size();
            int mapSize = 0;
            int map2Size = 0;
            int villags = 0;
            int satisfaction = 0;
        	String appVersion = "0";
            
            //めったに手に入らなくなったアイテムを取得
            for(Map<String, Object> acquiredItem : acquiredItems){
                acquiredItemsCount += Integer.parseInt(acquiredItem.get("item_count").toString());
            }
            for(Map<String, Object> acquiredBuilding : acquiredBuildings){
            	acquiredItemsCount ++;
            }
            for(Map<String, Object> acquiredBuilding : acquiredBuildings2){
            	acquiredItemsCount ++;
            }
            
            //マップ情報を取得
            mapSize = prefs.getInt("mapSize", 5);
            for(int i = 0; i < mapSize; i ++){
            	for(int j = 0; j < mapSize; j ++){
            		boolean hasItem = false;
            		int itemId = 0;
            		for(int k = 0; k < userBuildings.size(); k ++){
            			if(Integer.parseInt(userBuildings.get(k).get("position_x").toString()) == j
            					&& Integer.parseInt(userBuildings.get(k).get("position_y").toString()) == i){
            				itemId = Integer.parseInt(userBuildings.get(k).get("item_id").toString());
            				hasItem = true;
            			}
            		}
            		if(hasItem == false){
                		mapData += "0";
                		if(i != mapSize - 1 || j != mapSize - 1){
	                		mapData += ",";
                		}
            		} else {
                		mapData += itemId;
                		if(i != mapSize - 1 || j != mapSize - 1){
	                		mapData += ",";
                		}
            		}
            	}
            }

            // When the stored map2Size is 0 or missing, map2Size stays 0 and the second grid loop
            // does not run.
            if(prefs.getInt("map2Size", 0) != 0){
                map2Size = prefs.getInt("mapSize", 5);
            }
            for(int i = 0; i < map2Size; i ++){
            	for(int j = 0; j < map2Size; j ++){
            		boolean hasItem = false;
            		int itemId = 0;
            		for(int k = 0; k < userBuildings2.size(); k ++){
            			if(Integer.parseInt(userBuildings2.get(k).get("position_x").toString()) == j
            					&& Integer.parseInt(userBuildings2.get(k).get("position_y").toString()) == i){
            				itemId = Integer.parseInt(userBuildings2.get(k).get("item_id").toString());
            				hasItem = true;
            			}
            		}
            		if(hasItem == false){
                		mapData += "0";
                		if(i != map2Size - 1 || j != map2Size - 1){
	                		mapData += ",";
                		}
            		} else {
                		mapData += itemId;
                		if(i != map2Size - 1 || j != map2Size - 1){
	                		mapData += ",";
                		}
            		}
            	}
            }

            if(prefs.getInt("officeRank", 0) != 0){
                officialRank = prefs.getInt("officeRank", 0);
            }
            
            
            // Appends each village_kind to aroundVillagesKinds with commas between items of this
            // list, and counts the entries whose kind equals "1" into topVillageNum.
            aroundVillages = myojiYayoiUserData.getAroundVillages();
            if(aroundVillages != null && aroundVillages.size() != 0){
				for(int i = 0; i < aroundVillages.size(); i ++){
					if(aroundVillages.get(i).get("village_kind").equals("1")){
						topVillageNum ++;
					}
					aroundVillagesKinds += aroundVillages.get(i).get("village_kind").toString();
					if(i < aroundVillages.size() - 1){
						aroundVillagesKinds += ",";
					}
				}
            }
            aroundVillages = myojiYayoiUserData.getAroundVillages2();
            if(aroundVillages != null && aroundVillages.size() != 0){
				for(int i = 0; i < aroundVillages.size(); i ++){
					if(aroundVillages.get(i).get("village_kind").equals("1")){
						topVillageNum ++;
					}
					aroundVillagesKinds += aroundVillages.get(i).get("village_kind").toString();
					if(i < aroundVillages.size() - 1){
						aroundVillagesKinds += ",";
					}
				}
            }
            
            // For lists 3 to 5 the master database sets the order, and each village_id is looked
            // up in the user database. A village with no user row adds "0", so each list adds as
            // many entries as the master list has villages.
            aroundVillages = myojiYayoiData.getAroundVillage3();
            for(int i = 0; i < aroundVillages.size(); i ++){
            	Map<String, Object> aroundVillage = aroundVillages.get(i);
            	Map<String, Object> aroundVillage2 = myojiYayoiUserData.getAroundVillage3(Integer.parseInt(aroundVillage.get("village_id").toString()));
            	if(aroundVillage2 != null && aroundVillage2.size() != 0){
            		aroundVillagesKinds += aroundVillage2.get("village_kind").toString();
            	} else {
            		aroundVillagesKinds += "0";
            	}
				if(i < aroundVillages.size() - 1){
					aroundVillagesKinds += ",";
				}
            }
            aroundVillages = myojiYayoiData.getAroundVillage4();
            for(int i = 0; i < aroundVillages.size(); i ++){
            	Map<String, Object> aroundVillage = aroundVillages.get(i);
            	Map<String, Object> aroundVillage2 = myojiYayoiUserData.getAroundVillage4(Integer.parseInt(aroundVillage.get("village_id").toString()));
            	if(aroundVillage2 != null && aroundVillage2.size() != 0){
            		aroundVillagesKinds += aroundVillage2.get("village_kind").toString();
            	} else {
            		aroundVillagesKinds += "0";
            	}
				if(i < aroundVillages.size() - 1){
					aroundVillagesKinds += ",";
				}
            }
            aroundVillages = myojiYayoiData.getAroundVillage5();
            for(int i = 0; i < aroundVillages.size(); i ++){
            	Map<String, Object> aroundVillage = aroundVillages.get(i);
            	Map<String, Object> aroundVillage2 = myojiYayoiUserData.getAroundVillage5(Integer.parseInt(aroundVillage.get("village_id").toString()));
            	if(aroundVillage2 != null && aroundVillage2.size() != 0){
            		aroundVillagesKinds += aroundVillage2.get("village_kind").toString();
            	} else {
            		aroundVillagesKinds += "0";
            	}
				if(i < aroundVillages.size() - 1){
					aroundVillagesKinds += ",";
				}
            }
            // Counts kind "1" villages from the first two lists plus the villages under control
            // from lists 3 to 5.
            villags = topVillageNum + myojiYayoiUserData.getUnderControllAroundVillage3()
            		+ myojiYayoiUserData.getUnderControllAroundVillage4()
            		+ myojiYayoiUserData.getUnderControllAroundVillage5();

        	// Satisfaction adds the building totals of both maps to the item total.
        	int sumInfinity = myojiYayoiUserData.getSatisfactionBuildings();
        	sumInfinity += myojiYayoiUserData.getSatisfactionBuildings2();
        	
        	satisfaction = sumInfinity + myojiYayoiUserData.getSatisfactionItem();
        	
            // If the package lookup fails, appVersion stays "0".
            PackageInfo packageInfo = null;
            try {
            	packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            	appVersion = Integer.toString(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            	e.printStackTrace();
            }

            // Final copies let the anonymous task read values computed on the main thread.
            final String populationStr = Integer.toString(population);
        	final String myojiKinds = Integer.toString(resident);
        	final String officialRankStr = Integer.toString(officialRank);
        	final String itemCounts = Integer.toString(acquiredItemsCount);
        	final String mapSizeStr = Integer.toString(mapSize);
        	final String map2SizeStr = Integer.toString(map2Size);
        	final String topVillageNumStr = Integer.toString(villags);
        	final String satisfactionStr = Integer.toString(satisfaction);
        	final String appVersionStr = appVersion;
        	
        	
			// Sends the summary as a GET query string. A non-200 status throws into the empty
			// catch, so a failed upload leaves no trace.
			new AsyncTask<Void, Void, Void>(){

            	@Override
            	protected void onPreExecute(){

    			}
            	@Override
            	protected Void doInBackground(Void... params){

                    try{
	                	String serverUrl = getText(R.string.https).toString() +  getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/gameStatusUpdate.htm?";

	                	List<NameValuePair> opParams = new ArrayList<NameValuePair>();
	                	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	                	opParams.add(new BasicNameValuePair("myojiKanji", prefs.getString("myoji", "")));
	                	opParams.add(new BasicNameValuePair("population", populationStr));
	                	opParams.add(new BasicNameValuePair("myojiKinds", myojiKinds));
	                	opParams.add(new BasicNameValuePair("officialRank", officialRankStr));
	                	opParams.add(new BasicNameValuePair("itemCounts", itemCounts));
	                	// Points are read from IneCrypt when the worker runs, not when the other
	                	// values were gathered.
	                	opParams.add(new BasicNameValuePair("points", Long.toString(IneCrypt.getInePoints(TopActivity.this))));
	                	opParams.add(new BasicNameValuePair("mapSize", mapSizeStr));
	                	opParams.add(new BasicNameValuePair("map2Size", map2SizeStr));
	                	opParams.add(new BasicNameValuePair("villages", topVillageNumStr));
	                	opParams.add(new BasicNameValuePair("satisfaction", satisfactionStr));
	                	opParams.add(new BasicNameValuePair("email", prefs.getString(getText(R.string.email).toString(), "")));
	                	opParams.add(new BasicNameValuePair("password", prefs.getString(getText(R.string.password).toString(), "")));
	                	opParams.add(new BasicNameValuePair("appVersion", appVersionStr));
	                	opParams.add(new BasicNameValuePair("os", "1"));

	                	String requestUrl;

	                	// URLEncodedUtils turns commas into %2C; putting them back keeps comma
	                	// lists such as "1,0,2" readable to the server instead of "1%2C0%2C2".
	                	String query = URLEncodedUtils.format(opParams, "UTF-8");

	                	//カンマはエンコードせずに送る
	                	requestUrl = serverUrl + query.replace("%2C", ",");

	    				HttpGet request = new HttpGet(requestUrl);
	    				request.setHeader("ClientName", "myojiAndroid");
	    				HttpClient httpClient = HttpClients.createDefault();
	    				HttpResponse httpResponse = httpClient.execute(request);

	    				int status = httpResponse.getStatusLine().getStatusCode();
	    				if(status != HttpStatus.SC_OK){
	    					throw new Exception("");
	    				}
	    				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

                    }
                    catch (Exception e){
                    }
                    return null;
                }
                protected void onPostExecute(Void result){

                }
        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        	
            // The backup task starts right after the status task on the same thread pool, so the
            // two run in parallel with no set order.
            backup();
        }


        // bootTime is written on every launch, after the lastBootTime check above has been done.
        this.editor.putLong("bootTime", System.currentTimeMillis());
        this.editor.commit();
        
        // If the stored version code differs from the installed one, the version is updated and a
        // bonus may be given; if they are equal, the server is asked for a version message
        // instead.
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            int versionCode = packageInfo.versionCode;
            if(prefs.getInt("versionCode", 0) != versionCode){
	            // The bonus needs a stored code lower than the installed one and a non-empty
	            // myoji. A missing key defaults to versionCode here, so a fresh install enters the
	            // outer branch but gets no bonus. For example, stored 12, installed 13 and myoji
	            // set give 3000 points.
	            if(prefs.getInt("versionCode", versionCode) < versionCode && prefs.getString("myoji", "").length() != 0){
	            	// Adds 3000 to the current points and writes the total back through IneCrypt;
	            	// the history row records type "3" with the new total.
	            	long ine_points = IneCrypt.getInePoints(this) + 3000;
	    			IneCrypt.setInePoints(this, ine_points);
	            	this.editor.commit();
	            	
	    			AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(TopActivity.this, R.style.MyDialogTheme))
			        .setTitle("アップデート特典")
			        .setMessage("バージョンアップありがとうございます。" + 3000 + "稲をプレゼントいたしました！")
			        .setNegativeButton("OK", null)
			        .show();
					// The dialog can be dismissed only with its OK button, not by touching outside
					// it.
					alert.setCanceledOnTouchOutside(false);
	    			
					myojiYayoiUserData.insertIneUseHistory("3", "アップデート特典", "", "ine0.png", 3000, ine_points);
					
	            }
	            
	            // Storing the installed code lets the bonus apply only once per upgrade.
	            this.editor.putInt("versionCode", versionCode);
	            this.editor.commit();
            } else {
                // An empty or "fail" response is ignored. JSONObject.get and getString throw when
                // a key is missing, so a response without "message" or "imageUrl" ends in the
                // outer catch and shows nothing.
                String serverUrl = getText(R.string.http).toString() +  getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/versionUpMessageJSON.htm?";
				List<NameValuePair> param = new ArrayList<NameValuePair>();

				param.add(new BasicNameValuePair("os", "android"));
				param.add(new BasicNameValuePair("appVersion", Integer.toString(versionCode)));

                NetworkUtil nu = new NetworkUtil();
				nu.doGetHttp(serverUrl, param);

                String text = nu.getData();
                if(text != null && text.length() != 0 && !text.equals("fail")){

                    JSONObject obj = null;
	                obj = new JSONObject(text);

	                if(obj.get("message") != null){
	                	String message = obj.getString("message");
	                	String imageUrl = obj.getString("imageUrl");

	                	// A non-empty message wins and shows a dialog whose OK opens the app's
	                	// market details page; the image overlay is used only when the message is
	                	// empty.
	                	if(message.length() != 0){
		        			new AlertDialog.Builder(new ContextThemeWrapper(TopActivity.this, R.style.MyDialogTheme))
		        			.setMessage(message)
		        			.setNegativeButton("OK", new DialogInterface.OnClickListener(){

		        				@Override
		        				public void onClick(DialogInterface dialog, int which) {
		        			        Uri uri = Uri.parse("market://details?id=" + "net.elvonex.myojiYayoi");
		        			        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
		        			        startActivity(googlePlayIntent);
		        				}

		        			})
		        			.show()
		        			.setCanceledOnTouchOutside(false);
	                	} else if(imageUrl.length() != 0){
							FrameLayout topFrameLayout = (FrameLayout) findViewById(R.id.topFrameLayout);
							LayoutInflater layoutInflater;
							layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

							// The view is inflated without a parent and then added on top of the
							// root FrameLayout.
							FrameLayout newview = (FrameLayout) layoutInflater.inflate(R.layout.version_up_popup, null);
							topFrameLayout.addView(newview);

							final ImageButton popupButton = (ImageButton) newview.findViewById(R.id.popupImageButton);
							getImageAsync(imageUrl, popupButton);

							// Fades the overlay in from fully transparent to opaque over 300 ms.
							AlphaAnimation alphaAnime = new AlphaAnimation(0		// 開始(透過)
									, 1.0f	// 終了
							);
							alphaAnime.setDuration(300);							// フェードインの時間
			    			newview.startAnimation(alphaAnime);
			    			
			    			topFrameLayout.invalidate();

			    			popupButton.setOnClickListener(new View.OnClickListener(){
			    				
			    	            public void onClick(View v){
			    	            	// Tapping the image opens the market details page and then
			    	            	// removes the overlay.
			    	            	if(imageUrl == null || imageUrl.length() == 0){
			    	            		return;
			    	            	}
							        Uri uri = Uri.parse("market://details?id=" + "net.elvonex.myojiYayoi");
							        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
							        startActivity(googlePlayIntent);
				    	            
				    	            topFrameLayout.removeView(newview);
			    	            }
			    	        });

	                	}
	                }
                }
            }
        } catch (Exception e){
        	e.printStackTrace();
        }
    }
    
    /**
     * Asks for the title music every time this screen returns to the foreground.
     */
    @Override
    protected void onResume(){
        super.onResume();
        BgmManager.newIntance(this).playSound(R.raw.mugen_emaki);
    }
    
    @Override
    protected void onPause(){
        super.onPause();
        // Only marks a stop request; playback is actually stopped in onStop.
        BgmManager.newIntance(this).setMode(BgmManagerState.STOP_REQUESTED);
    }
    
    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
        
        // The stop happens only if the mode is still STOP_REQUESTED. Since the next activity
        // resumes between this onPause and onStop, a mode change made in that gap keeps the music
        // playing.
        if(BgmManager.newIntance(this).getMode() == BgmManagerState.STOP_REQUESTED){
        	BgmManager.newIntance(this).playSound(-1);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Fetches the popup page on a worker thread and reads the result on the main thread. The
     * overlay is shown only when popupId differs from the saved lastPopupId.
     */
    void getPopup(){
		new AsyncTask<Void, Void, Void>(){
			// Written in doInBackground and read in onPostExecute; it stays null when the fetch
			// fails, and parsing null then fails inside the try, so no popup appears.
			String result;
			@Override
			protected void onPreExecute(){

			}
			@Override
			protected Void doInBackground(Void... params){
				try{
	                String url = "https://www.app-vendor.example/popup/myojiYayoiAndroid.html";

	                HttpGet request = new HttpGet(url);
    				HttpClient httpClient = HttpClients.createDefault();
    				HttpResponse httpResponse = httpClient.execute(request);

    				// A status other than 200 throws into the empty catch and leaves result null.
    				int status = httpResponse.getStatusLine().getStatusCode();
    				if(status != HttpStatus.SC_OK){
    					throw new Exception("");
    				}
    				result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				} catch(Exception e){
				}

				return null;
			}
			protected void onPostExecute(Void result){
				boolean openPopup = false;
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

            	try{
					org.jsoup.nodes.Document doc = Jsoup.parse(this.result);
					Elements elements = doc.select("div");
					if(elements.size() != 0){
						for(Element element : elements){
							if(element.id().equals("popupId")){
								popupId = element.text();

	            	        	// lastPopupId is committed before the overlay is built, so a popup
	            	        	// id counts as seen even if building the overlay fails later.
	            	        	if(!prefs.getString("lastPopupId", "").equals(popupId)){
	            	        		openPopup = true;
	                				SharedPreferences.Editor editor = prefs.edit();
					                editor.putString("lastPopupId", popupId);
					                
					                editor.commit();
	                			}
							} else if(element.id().equals("popupImageUrl")){
								popupImageUrl = element.text();
							} else if(element.id().equals("popupLinkUrl")){
								popupLinkUrl = element.text();
							}
						}
					}
            	} catch (Exception e){
            		e.printStackTrace();
            	}
            	
				// All three popup fields are read after the loop ends, so the order of the divs on
				// the page does not matter.
				if(openPopup){
					try{
						final FrameLayout topFrameLayout = (FrameLayout) findViewById(R.id.topFrameLayout);
						LayoutInflater layoutInflater;
						layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

						final FrameLayout newview = (FrameLayout)layoutInflater.inflate(R.layout.popup, null);
						topFrameLayout.addView(newview);
						
						final ImageButton popupButton = (ImageButton)newview.findViewById(R.id.popupImageButton);
						getImageAsync(popupImageUrl, popupButton);

						AlphaAnimation alphaAnime = new AlphaAnimation(0		// 開始(透過)
				                                                   , 1.0f	// 終了
				            	);
						alphaAnime.setDuration(300);							// フェードインの時間
		    			newview.startAnimation(alphaAnime);
		    			
		    			topFrameLayout.invalidate();
		    			
		    			// Closing removes the overlay from the root layout; nothing else is
		    			// undone.
		    			ImageButton close = (ImageButton)newview.findViewById(R.id.popupCloseImageButton);
		    			close.setOnClickListener(new View.OnClickListener(){
		    	            public void onClick(View v){
		    	            	topFrameLayout.removeView(newview);
		    	            }
		    	        });
		    			
		    			// Opens popupLinkUrl in an external viewer and leaves the overlay in
		    			// place.
		    			popupButton.setOnClickListener(new View.OnClickListener(){
		    	            public void onClick(View v){
		    	            	if(popupLinkUrl == null || popupLinkUrl.length() == 0){
		    	            		return;
		    	            	}
						        Uri uri = Uri.parse(popupLinkUrl);
						        Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
						        startActivity(googlePlayIntent);
		    	            }
		    	        });
						

					} catch (Exception e){
						e.printStackTrace();
					}
				}
				
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Decodes the bitmap from the URL stream on a worker thread; any failure yields null. The
     * button is still made visible, and a null bitmap leaves it with no image.
     */
    public void getImageAsync(final String imageUrl, final ImageButton imageButton) {
        new AsyncTask<String, Integer, Bitmap>() {
        	String result;
			@Override
			protected void onPreExecute(){

			}
			@Override
			protected Bitmap doInBackground(String... params){
				Bitmap webBitmap = null;
				
				try{
					InputStream is = new URL(imageUrl).openStream();  
					webBitmap =  BitmapFactory.decodeStream(is);  
				} catch(Exception e){
				}
				
				return webBitmap;
			}
			protected void onPostExecute(Bitmap result){
				try{
					imageButton.setImageBitmap(result);
					imageButton.setVisibility(View.VISIBLE);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * The positive button opens the app's market details page; the neutral and negative buttons do
     * nothing.
     */
    public class EvalListener implements DialogInterface.OnClickListener{
    	public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Uri uri = Uri.parse("market://details?id=" + "net.elvonex.myojiYayoi");
				Intent googlePlayIntent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(googlePlayIntent);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
    	}
    }

    private final BroadcastReceiver mHandleMessageReceiver =
        new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String hoge = intent.getExtras().getString("hoge");
            }
        };
        
        /**
         * Runs entirely on a worker thread. It first resolves the server user id and stops when
         * that is 0. It then sends the profile and timer preferences as multipart text fields
         * together with a password-protected zip of the user database.
         */
        void backup(){
    		new AsyncTask<Void, Void, Void>(){

    			@Override
            	protected void onPreExecute(){

    			}
            	@Override
            	protected Void doInBackground(Void... params){

                    try{

                        // This is a blocking network call, allowed here because doInBackground
                        // runs off the main thread.
                        if(getApplicationUserId() == 0){
                        	return null;
                        }

                    	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

						String email = "";
						String password = "";
						String nickname = "";
						String sex = "";
						String spouseKind = "";
						String spouseName = "";
						String myoji = "";
						String inePoints = "";
						String officeRank = "";
						String ineFace = "";
						String ineFace2 = "";
						String mapSize = "";
						String map2Size = "";
						String evalDialogTime = "";
						String yamatoTime = "";
						String bootTime = "";
						String lastBootTime = "";
						String battleTime = "";
						String godTime = "";
						String visitTime = "";
						String lastCommingUpTime = "";
						String lastCommingUpTime2 = "";
						String shamanTime = "";
						String exorcistTime = "";
						String comeOverTime = "";
						
						if(prefs.getString("email", "").length() != 0){
							email = prefs.getString("email", "");
						}
						if(prefs.getString("password", "").length() != 0){
							password = prefs.getString("password", "");
						}
						if(prefs.getString("nickname", "").length() != 0){
							nickname = prefs.getString("nickname", "");
						}
						if(prefs.getString("sex", "").length() != 0){
							sex = prefs.getString("sex", "");
						}
						if(prefs.getString("spouseKind", "").length() != 0){
							spouseKind = prefs.getString("spouseKind", "");
						}
						if(prefs.getString("spouseName", "").length() != 0){
							spouseName = prefs.getString("spouseName", "");
						}
						if(prefs.getString("myoji", "").length() != 0){
							myoji = prefs.getString("myoji", "");
						}
						inePoints = Long.toString(IneCrypt.getInePoints(TopActivity.this));
						officeRank = "0";
						if(prefs.getInt("officeRank", 0) != 0){
							officeRank = Integer.toString(prefs.getInt("officeRank", 0));
						}
						if(prefs.getString("ineFace", "").length() != 0){
							ineFace = prefs.getString("ineFace", "");
						}
						if(prefs.getString("ineFace2", "").length() != 0){
							ineFace2 = prefs.getString("ineFace2", "");
						}
						// A stored mapSize of 0 or a missing one is sent as "5"; a missing
						// map2Size is sent as "0".
						mapSize = "5";
						if(prefs.getInt("mapSize", 0) != 0){
							mapSize = Integer.toString(prefs.getInt("mapSize", 0));
						}
						map2Size = "0";
						if(prefs.getInt("map2Size", 0) != 0){
							map2Size = Integer.toString(prefs.getInt("map2Size", 0));
						}
						evalDialogTime = "0";
						// Each timer value is sent as a decimal long, or "0" when
						// convertSharedPreferences returns 0.
						if(convertSharedPreferences("evalDialogTime", 0) != 0){
							evalDialogTime = Long.toString(convertSharedPreferences("evalDialogTime", 0));
						}
						yamatoTime = "0";
						if(convertSharedPreferences("yamatoTime", 0) != 0){
							yamatoTime = Long.toString(convertSharedPreferences("yamatoTime", 0));
						}
						bootTime = "0";
						if(convertSharedPreferences("bootTime", 0) != 0){
							bootTime = Long.toString(convertSharedPreferences("bootTime", 0));
						}
						lastBootTime = "0";
						if(convertSharedPreferences("lastBootTime", 0) != 0){
							lastBootTime = Long.toString(convertSharedPreferences("lastBootTime", 0));
						}
						battleTime = "0";
						if(convertSharedPreferences("battleTime", 0) != 0){
							battleTime = Long.toString(convertSharedPreferences("battleTime", 0));
						}
						godTime = "0";
						if(convertSharedPreferences("godTime", 0) != 0){
							godTime = Long.toString(convertSharedPreferences("godTime", 0));
						}
						visitTime = "0";
						if(convertSharedPreferences("visitTime", 0) != 0){
							visitTime = Long.toString(convertSharedPreferences("visitTime", 0));
						}
						lastCommingUpTime = "0";
						if(convertSharedPreferences("lastCommingUpTime", 0) != 0){
							lastCommingUpTime = Long.toString(convertSharedPreferences("lastCommingUpTime", 0));
						}
						lastCommingUpTime2 = "0";
						if(convertSharedPreferences("lastCommingUpTime2", 0) != 0){
							lastCommingUpTime2 = Long.toString(convertSharedPreferences("lastCommingUpTime2", 0));
						}
						shamanTime = "0";
						if(convertSharedPreferences("shamanTime", 0) != 0){
							shamanTime = Long.toString(convertSharedPreferences("shamanTime", 0));
						}
						exorcistTime = "0";
						if(convertSharedPreferences("exorcistTime", 0) != 0){
							exorcistTime = Long.toString(convertSharedPreferences("exorcistTime", 0));
						}
						comeOverTime = "0";
						if(convertSharedPreferences("comeOverTime", 0) != 0){
							comeOverTime = Long.toString(convertSharedPreferences("comeOverTime", 0));
						}

                    	String responseMesg = "";

                        //User DBのバックアップ処理
                    	
                    	String requestUrl = getText(R.string.https).toString() +  getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/backup.htm";

                        // Path of the user database file opened in onCreate; its raw bytes are
                        // what get archived.
                        String filename = myojiYayoiUserDataDb.getPath();

                        //リクエスト生成
                        HttpClient httpClient = HttpClients.createDefault();
                        HttpPost httpPost = new HttpPost(requestUrl);
                        httpPost.setHeader("ClientName", "myojiAndroid");

            		    // Every text field is sent as text/plain in UTF-8, and BROWSER_COMPATIBLE
            		    // mode keeps the part headers simple.
            		    ContentType contentType = ContentType.create("text/plain", Consts.UTF_8);

                        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                        builder.setCharset(Charset.forName("UTF-8"));

                        builder.addTextBody("email", email, contentType);
                        builder.addTextBody("password", password, contentType);
                        builder.addTextBody("nickname", nickname, contentType);
                        builder.addTextBody("sex", sex, contentType);
                        builder.addTextBody("spouseKind", spouseKind, contentType);
                        builder.addTextBody("spouseName", spouseName, contentType);
                        builder.addTextBody("myoji", myoji, contentType);
                        builder.addTextBody("inePoints", inePoints, contentType);
                        builder.addTextBody("officeRank", officeRank, contentType);
                        builder.addTextBody("ineFace", ineFace, contentType);
                        builder.addTextBody("ineFace2", ineFace2, contentType);
                        builder.addTextBody("mapSize", mapSize, contentType);
                        builder.addTextBody("map2Size", map2Size, contentType);
                        builder.addTextBody("evalDialogTime", evalDialogTime, contentType);
                        builder.addTextBody("yamatoTime", yamatoTime, contentType);
                        builder.addTextBody("bootTime", bootTime, contentType);
                        builder.addTextBody("lastBootTime", lastBootTime, contentType);
                        builder.addTextBody("battleTime", battleTime, contentType);
                        builder.addTextBody("godTime", godTime, contentType);
                        builder.addTextBody("visitTime", visitTime, contentType);
                        builder.addTextBody("lastCommingUpTime", lastCommingUpTime, contentType);
                        builder.addTextBody("lastCommingUpTime2", lastCommingUpTime2, contentType);
                        builder.addTextBody("shamanTime", shamanTime, contentType);
                        builder.addTextBody("exorcistTime", exorcistTime, contentType);
                        builder.addTextBody("comeOverTime", comeOverTime, contentType);
                        builder.addTextBody("createImage", "true", contentType);

                        FileInputStream stream = new FileInputStream(new File(filename));
                        byte[] fileBuffer;

            			// パスワード付きzip圧縮
    					ByteArrayOutputStream zipData = new ByteArrayOutputStream();
    					// The zip is built in memory with one entry, "yayoidb.sql", holding the
    					// database bytes and protected with the UTF-8 bytes of the stored
    					// password. An encoding or IO error is rethrown, reaches the outer catch,
    					// and cancels the upload.
    					ZipOutputStream zip = new ZipOutputStream(zipData, "UTF-8");
    					try {
							zip.setPassword(password.getBytes("UTF-8"));
							zip.putNextEntry(new ZipEntry("yayoidb.sql"));
							zip.write(getBytes(stream));
							zip.finish();
							fileBuffer = zipData.toByteArray();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							throw new RuntimeException(e); 
						} catch (IOException e) {
							e.printStackTrace();
							throw new RuntimeException(e); 
						} finally {
							try {
								zip.close();
							} catch (IOException e) {
								// notice ignored
							}
						}

						// The archive is uploaded as the "userDb" part with file name archive.zip.
						builder.addBinaryBody("userDb", fileBuffer, ContentType.create("application/zip"), "archive.zip");
                        httpPost.setEntity(builder.build());

                        HttpResponse httpResponse = httpClient.execute(httpPost);

                        // A non-200 status becomes an "ERROR:HttpStatus:" string; otherwise the
                        // response body is read.
                        int responseStatusCode = httpResponse.getStatusLine().getStatusCode();
                        if(responseStatusCode != HttpStatus.SC_OK){
                        	responseMesg = "ERROR:HttpStatus:" + responseStatusCode;
                        } else {
	                        ByteArrayOutputStream serverData = new ByteArrayOutputStream();
	    					httpResponse.getEntity().writeTo(serverData);
	                        responseMesg = serverData.toString();
						}

                    }
                    catch (Exception e){
                    	e.printStackTrace();
                    }
                    return null;
                }
                protected void onPostExecute(Void result){
                }
        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
        
        /**
         * Blocking lookup meant for worker threads. It sends the stored email and password as
         * email and hashedPassword and returns USERID from the JSON reply. An empty or "fail"
         * reply, a missing key or any exception returns 0.
         */
        int getApplicationUserId(){
			SharedPreferences prefs = this.getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
			
	        String serverUrl = getText(R.string.https).toString() +  getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/userMyPageJSON.htm?";
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			
			int userId = 0;
			
			param.add(new BasicNameValuePair("email", prefs.getString(this.getText(R.string.email).toString(), "")));
			param.add(new BasicNameValuePair("hashedPassword", prefs.getString(this.getText(R.string.password).toString(), "")));
			
	        try {

	            NetworkUtil nu = new NetworkUtil();
				nu.doGetHttp(serverUrl, param);

				String result = nu.getData();
				
	            if(result != null && result.length() != 0 && !result.equals("fail")){

	                JSONObject obj = null;
	                obj = new JSONObject(result);

	                if(obj.get("USERID") != null){
	                	userId = obj.getInt("USERID");
	                }
            	}
            
			} catch (Exception e) {
				e.printStackTrace();
			}
			return userId;
        }
        
        /**
         * Copies the stream one byte at a time until read() returns -1. On an IOException it
         * returns the bytes read so far. The buffered stream must be flushed before toByteArray,
         * or its last buffered bytes would be missing.
         */
        private static byte[] getBytes(InputStream content) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			OutputStream out = new BufferedOutputStream(bos);
			try {
				while (true) {
					int ch = content.read();
					if (ch == -1) {
						break;
					}
					out.write(ch);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return bos.toByteArray();
		}
}
