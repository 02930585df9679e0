/*
 * Runs a one-question surname quiz. onCreate picks a random rank from 1 to 9999 and looks up the
 * surname at that rank in the bundled data. getData then asks the server for that surname's rank,
 * which replaces the local one. The next button steps through the scene field: the first press
 * shows the question and answer box, the second compares the typed answer with rank and, on a
 * match, grants a random reward, and the third returns to the village screen. A failed or
 * unreadable server reply shows a dialog offering a retry, which calls getData again, or a way
 * back to the village.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.myoji_yurai.util.string.IneCrypt;

import org.json.JSONException;
import org.json.JSONObject;

public class GodActivity extends TemplateGameMainActivity {

	/** プログレス・ダイアログ */
	private ProgressDialog progressDialog;


	/**
	 * Step of the next button's flow: 1 shows the question, 2 judges the answer, and any later
	 * value leaves for the village. nextListener increments it after each press.
	 */
	int scene = 1;

	MyojiYayoiData myojiYayoiData;
    SQLiteDatabase myojiYayoiDataDb;

	MyojiYayoiUserData myojiYayoiUserData;
    SQLiteDatabase myojiYayoiUserDataDb;

	/**
	 * Surname being asked about. It is set once in onCreate, sent to the server in getData and
	 * passed to the other app by elvoNexListener.
	 */
	String myoji;


	/**
	 * Rank the answer must equal. It starts as the local random pick and is overwritten by the
	 * server's RANK value in onPostExecute, so anything that reads it before the reply arrives
	 * sees the local pick.
	 */
	int rank;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ここから【必須処理】
        // AsyncTaskクラスを強制ロードするための処理
        try {
            // クラスを強制ロードする
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
        }
        // ここまで【必須処理】


        setContentView(R.layout.god);


        // ここから共通処理

        // ボタンとリスナーのひも付け
        ((Button)findViewById(R.id.elvoNexButton)).setOnClickListener(elvoNexListener);
        ((Button)findViewById(R.id.nextButton)).setOnClickListener(nextListener);

		scene = 1;

		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

        // The user data helper opened here is the one that later receives reward items and point
        // history in scene 2.
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

        // Math.random() is in [0, 1), so this yields 1 to 9999; for example 0.5 gives (int)4999.5
        // + 1 = 5000.
        rank = (int)(Math.random() * 9999d) + 1;
        myoji = myojiYayoiData.getMyojiByRank(rank);

    	// Starts the server lookup; onCreate returns at once and the reply is handled later in
    	// onPostExecute on the UI thread.
    	getData();

    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}



    /** ダイアログ生成 */
    @Override
    protected Dialog onCreateDialog(int id) {

        // Ids other than 0 keep whatever dialog the base class returns.
        Dialog dialog = super.onCreateDialog(id);

        switch (id) {

            // Built only the first time showDialog(0) is called; later calls reuse the same
            // dialog, so the progressDialog field keeps pointing at the instance that
            // onPostExecute dismisses.
            case 0:
            // プログレスダイアログ
                // インスタンス生成
                progressDialog = new ProgressDialog(this);
                // プログレス・ダイアログのメッセージを設定します
                progressDialog.setTitle("読み込み中");
                progressDialog.setMessage("神様が問題を考えています。しばらくお待ち下さい…");
                progressDialog.setIndeterminate(false);
                // プログレス・ダイアログのプログレス・スタイルを設定
                // スタイル・スピナーを、円状のプログレスインジケータ
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                // ダイアログのキャンセルが可能かどうかを設定
                progressDialog.setCanceledOnTouchOutside(false);
                // ダイアログ
                dialog = progressDialog;
                break;


        }

        return dialog;

    }

	/** データ取得 */
	private void getData() {

        // 非同期処理クラスの定義
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

    		// データを保持する変数
    		String result = "";

            // 処理前
            @Override
            protected void onPreExecute() {

            	// プログレス・ダイアログ
                // ローディング表示
            	showDialog(0);

            }

            // 非同期で処理
            @Override
            protected Void doInBackground(Void... voids) {

                // リクエストURL（サーバ）
                String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/mapp/searchResultJSON.htm?";


                // Any failure in the block below, including a non-OK status, is only logged;
                // result then stays empty and onPostExecute treats that as a failed access.
                String params;
                try {

                	// パラメータの設定
    				List<BasicNameValuePair> paramArray = new ArrayList<BasicNameValuePair>();

                	paramArray.add(new BasicNameValuePair("myojiKanji", myoji));
                	// Percent-encodes the surname as UTF-8, so kanji become %XX byte sequences
                	// after myojiKanji=.
                	params = URLEncodedUtils.format(paramArray, "UTF-8");


    				// HttpGet（GETの場合）
    				url = url + params;
    				HttpGet httpGet = new HttpGet(url);
    				httpGet.setHeader("ClientName", "myojiAndroid");

    				int timeoutConnection = 50000;

    			    HttpParams httpParameters = new BasicHttpParams();
    			    // 接続のタイムアウト
    			    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
    			    // データ取得のタイムアウト
    			    HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

    				HttpClient httpClient = HttpClients.createDefault();

    				// リクエストの送信
    				HttpResponse response = httpClient.execute(httpGet);

    	            // ステータスコード
    	            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
    	                // The message is empty; throwing only jumps to the catch, leaving result
    	                // empty.
    	                throw new Exception("");
    	            }

    	            // 返ってきたJSONオブジェクトデータを文字列にする
    	            result = EntityUtils.toString(response.getEntity(), "UTF-8");
    	            System.out.println(result);

                } catch (Exception e) {
            		e.printStackTrace();
                }

                return null;
            }

            // 処理後
            @Override
            protected void onPostExecute(Void results) {

            	// プログレス・ダイアログの始末
	            progressDialog.dismiss();


                try {

                	// An empty or non-JSON result makes this constructor throw, which sends
                	// control to the retry dialog in the catch block; get("RANK") also throws when
                	// the key is absent.
                	JSONObject resultJson = new JSONObject(result);
                	// The else branch is reached only when RANK is present but is JSON null or an
                	// empty string.
                	if (resultJson.get("RANK") != null && !resultJson.isNull("RANK") && resultJson.get("RANK").toString().length() != 0) {

                		// The server's rank replaces the random local one, and the scene 2 check
                		// compares the answer against this value.
                		rank = Integer.parseInt(resultJson.get("RANK").toString());

                	} else {

			    		// ダイアログの初期化
		    			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme) );
		    			// Not cancelable, so the user has to pick one of the two buttons.
		    			dialog.setCancelable(false);
		    			dialog.setTitle("アクセスできません");
		    			dialog.setMessage("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？");
		    			dialog.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
		    			    public void onClick(DialogInterface dialog, int which) {

			    			  	// Leaves for the village and finishes this screen, so Back does
			    			  	// not return to the unanswered quiz.
			    			  	Intent intent = new Intent(GodActivity.this, VillageActivity.class);
			    				startActivity(intent);
			              		finish();

		    			    }
		    			});
		    			// アイテムを追加
		    			dialog.setPositiveButton("もう一度", new DialogInterface.OnClickListener() {
		    			    // Starts a fresh task, which shows the same progress dialog again and
		    			    // repeats the whole lookup.
		    			    public void onClick(DialogInterface dialog, int which) {

		    			    	// リトライ
				        		getData();


		    			    }
		    			});


		    			// ダイアログを表示
		    			Dialog d = dialog.show();
		    			d.setCanceledOnTouchOutside(false);

                	}

                } catch (JSONException e) {

                	// JSONエラー
                	e.printStackTrace();

                	// Skips the dialog when the activity is already closing, so no dialog is
                	// attached to a window that is going away.
                	if (!isFinishing()) {
	                        // ダイアログの初期化
			    			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme) );
			    			dialog.setCancelable(false);
			    			dialog.setTitle("アクセスできません");
			    			dialog.setMessage("ネットに繋がなくては問題が出せないぞ。もう一度試してみるかの？");
			    			dialog.setNegativeButton("諦める", new DialogInterface.OnClickListener() {
			    			    public void onClick(DialogInterface dialog, int which) {

				    			  	Intent intent = new Intent(GodActivity.this, VillageActivity.class);
				    				startActivity(intent);
				    				finish();

			    			    }
			    			});
			    			// アイテムを追加
			    			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    			    // Same retry as the other dialog; only the button label differs.
			    			    public void onClick(DialogInterface dialog, int which) {

			    			    	// リトライ
					        		getData();


			    			    }
			    			});


			    			// ダイアログを表示
			    			Dialog d = dialog.show();
			    			d.setCanceledOnTouchOutside(false);

                	}

                }

            }

        };

        // 非同期処理スタート
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}


	/** myojiAndroidへ */
    OnClickListener elvoNexListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Intent intent;

			PackageManager packageManager = getPackageManager();
			try {

				// Throws NameNotFoundException when the other app is absent, which leads to the
				// store prompt instead.
				packageManager.getApplicationInfo("net.myoji_yurai.myojiAndroid", 0);

				// With no surname the other app opens at its start screen; otherwise its search
				// result screen is opened directly with the surname as myojiKanji.
				if (myoji == null || myoji.length() == 0) {
					intent = packageManager.getLaunchIntentForPackage("net.myoji_yurai.myojiAndroid");
				} else {
					intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					intent.setClassName("net.myoji_yurai.myojiAndroid", "net.myoji_yurai.myojiAndroid.SearchResultActivity");
					intent.putExtra("myojiKanji", myoji);
					intent.putExtra("eval", false);
				}
				startActivityForResult(intent, 100);
		    } catch (NameNotFoundException e) {
		    	confirmMarketMyojiAndroid();
		    }

		}
    };


    OnClickListener nextListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

			Button nextButton = (Button)findViewById(R.id.nextButton);

			// First press: reveal the answer box and the lookup button and show the question;
			// nothing is graded yet.
			if (scene == 1) {

				// 回答欄を表示
				EditText answerEditText = (EditText)findViewById(R.id.answerEditText);
				answerEditText.setVisibility(View.VISIBLE);

				// フォーカス解除されたらキーボードを閉じる
				answerEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus) {
					        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					        inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				});

		        // ボタン
				Button elvoNexButton = (Button)findViewById(R.id.elvoNexButton);
				elvoNexButton.setVisibility(View.VISIBLE);


		        // ボタンテキスト変更
		        nextButton.setText("OK");

				// 問題文
		        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		        commentsTextView.setText("日本の族98%網羅の名字由来netでは\n「" + myoji + "」\nは全国で何番目に多い族(名字)？");



				// 頭脳系の伴侶がいる場合はヒントを表示
		        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		        String spouseKind = prefs.getString("spouseKind", "");
		        // Spouse kind "3" gets a hint dialog that states rank outright, using whatever
		        // value rank holds at that moment.
		        if (spouseKind.equals("3")) {

			    	// ダイアログの初期化
	    			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme));
	    			dialog.setTitle("頭脳系伴侶からのヒント");
	    			dialog.setMessage(myoji + "さんは" + rank + "位って聞いたことあるよ");
	    			// アイテムを追加
	    			dialog.setNegativeButton("OK", null);

	    			// ダイアログを表示
	    			Dialog d = dialog.show();
	    			d.setCanceledOnTouchOutside(false);

		        }

		    } else if (scene == 2){

				EditText answerEditText = (EditText)findViewById(R.id.answerEditText);
		        // The raw text is compared as a string, so with a rank of 123 only "123" matches,
		        // not "0123" or " 123".
		        String answer = answerEditText.getText().toString();

				// 回答欄を消す
				answerEditText.setVisibility(View.GONE);
				// ボタン
				Button elvoNexButton = (Button)findViewById(R.id.elvoNexButton);
				elvoNexButton.setVisibility(View.GONE);

				// The button now names what the next press does, which is the village branch
				// below.
				nextButton.setText("村マップに戻る");

				// SharedPreferences
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
				SharedPreferences.Editor outState = prefs.edit();

				if (answer.equals(Integer.toString(rank))) {

					// 賞品
					int randomRank = (int)(Math.random() * 15);
					// Read before the branch so the point rewards add to the current balance; for
					// example 1000 becomes 1200, and that new total is also written to the history
					// row.
					long inePoints = IneCrypt.getInePoints(GodActivity.this);

					String goods = "";
					if (randomRank < 4) {
						myojiYayoiUserData.insertItem(myojiYayoiData.getItem(2));
						goods = "青銅の肥料";
					} else if (randomRank < 8) {
						myojiYayoiUserData.insertItem(myojiYayoiData.getItem(6));
						goods = "青銅の除草剤";
					} else if (randomRank < 11) {
						inePoints += 200;
						IneCrypt.setInePoints(GodActivity.this, inePoints);
						outState.commit();
						// Records a gain of 200 together with the resulting balance.
						myojiYayoiUserData.insertIneUseHistory("5", "神様", "", "ine2.png", 200, inePoints);

						goods = "200稲";
					} else if (randomRank < 13) {
						inePoints += 500;
						IneCrypt.setInePoints(GodActivity.this, inePoints);
						outState.commit();
						myojiYayoiUserData.insertIneUseHistory("5", "神様", "", "ine2.png", 500, inePoints);

						goods = "500稲";
					} else if (randomRank < 14) {
						myojiYayoiUserData.insertItem(myojiYayoiData.getItem(29));
						goods = "鉄の手鎌";
					} else {
						myojiYayoiUserData.insertItem(myojiYayoiData.getItem(33));
						goods = "鉄のオノ";
					}

			        // 問題文（結果）
			        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
			        commentsTextView.setText("よくできたな。ご褒美に" + goods + "をやろう");


			        // ツイッター、フェイスブック、LINEのボタン表示
					TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
					// Share buttons appear and get their listeners only after a correct answer.
					tableLayout.setVisibility(View.VISIBLE);

					((Button)findViewById(R.id.twitterButton)).setOnClickListener(tweetListener);
					((Button)findViewById(R.id.facebookButton)).setOnClickListener(facebookListener);
					((Button)findViewById(R.id.lineButton)).setOnClickListener(lineListener);


				} else {

			        // 問題文（結果）
			        TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
			        commentsTextView.setText("残念、不正解じゃ。次回は頑張るのじゃ");


				}

			} else {

				// 村の画面に戻る
	 			Intent intent = new Intent(GodActivity.this, VillageActivity.class);
	 			startActivity(intent);
	      		finish();

			}

			// Advances after every press, so each press moves exactly one step.
			scene++;

		}
    };


	/** ツイートのリスナー */
	OnClickListener tweetListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

        	try {

        		// The text, URL and hashtag are joined with spaces and encoded into the single
        		// text parameter of the tweet link, which is opened by whatever handles
        		// ACTION_VIEW.
        		String commentText    = "【弥生村を作ろう】神様との勝負に勝利しました!!";
        		String urlText        = "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";
        		String hashtagText    = "#弥生村";

        		SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// ツイッターURL
				String tweetUri = "https://twitter.com/intent/tweet?"
						          + "text=" + URLEncoder.encode(commentText + " " + urlText + " " + hashtagText, "utf-8");

        		// Intent
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUri));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(intent);

			} catch (Exception e) {
				// A failure here, such as no app handling the link, is only logged.
				e.printStackTrace();
			}

		}
	};

	/** フェイスブックのリスナー */
	OnClickListener facebookListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

        	try {

        		// Same message, but sent as the description parameter of a feed dialog link, with
        		// the store page passed already percent-encoded as link.
        		String commentText    = "【弥生村を作ろう】神様との勝負に勝利しました!!";
        		String urlText        = "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";

        		SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

				// フェイスブックURL
				String facebookUri = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup" +
	                      		     "&description=" + URLEncoder.encode(commentText + " " + urlText + " ", "utf-8") +
				                     "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi" +
				                     "&redirect_uri=https://app-home.example";

	            // Intent
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUri));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				startActivity(intent);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/** ラインのリスナー */
	OnClickListener lineListener = new OnClickListener() {
		@Override
		public void onClick(View view) {

        	try {

        		String commentText    = "【弥生村を作ろう】神様との勝負に勝利しました!!";
        		String urlText        = "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";

				PackageManager packageManager = getPackageManager();
				try {

					packageManager.getApplicationInfo("jp.naver.line.android", 0);

	        		SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);

					// ラインURL
					String lineUri = "line://msg/text/" + URLEncoder.encode(commentText + " " + urlText + " ", "utf-8");

					// Intent
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUri));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);

			    } catch (NameNotFoundException e) {

			    	// ダイアログの初期化
	    			AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(GodActivity.this, R.style.MyDialogTheme));
	    			dialog.setTitle("");
	    			dialog.setMessage("LINEがインストールされていません");
	    			// アイテムを追加
	    			dialog.setPositiveButton("OK", null);


	    			// ダイアログを表示
	    			Dialog d = dialog.show();
	    			d.setCanceledOnTouchOutside(false);

			    }


			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};


	/** myojiAndroid未インストール時にマーケットへの移動を確認 */
    private void confirmMarketMyojiAndroid() {

    	// ダイアログ
    	AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		// Shown when elvoNexListener cannot find the other app; Yes opens its store page through a
		// market: link, and No just closes the dialog.
		builder.setTitle(R.string.myoji_android_not_installed);
		builder.setMessage(R.string.myoji_android_confirm_goto_market);

		// Yes
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int button) {
				Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});

		// No
		builder.setNegativeButton(R.string.no, null);

		// 表示
		builder.create().show();

    }

}
