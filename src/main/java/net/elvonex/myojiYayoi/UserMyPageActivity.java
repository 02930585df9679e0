/*
 * Loads the signed-in user's profile from the server, shows it in an edit form, and sends the
 * edited values back. On first creation onCreate shows a progress dialog and starts a thread on
 * run(), which posts the stored email and hashed password through doGet and signals the handler;
 * the handler fills the form via parseJSON and dismisses the dialog. The update button copies the
 * form into the fields, validates them, and runs an AsyncTask that calls doRegist. On success the
 * new values are written to shared preferences and the activity finishes once the user confirms.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMyPageActivity extends TemplateActivity implements Runnable {

	private ProgressDialog progressDialog;
	/**
	 * Written by the worker thread in run() and read by the handler on the UI thread; on
	 * recreation it is set to "", which the handler treats as no data.
	 */
	String jsonResult;

	// 送信データ
	String email = "";
	String password = "";
	String nickname = "";
	String sex = "";
	String spouseName = "";
	String introduction = "";

	/**
	 * Created with no Looper argument while the activity is constructed, so handleMessage runs on
	 * the UI thread and may touch views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			// doGet returns null on any failure, so a failed load leaves the form blank but still
			// falls through to dismiss the dialog.
			if (jsonResult != null && jsonResult.length() != 0 && !jsonResult.equals("fail")) {
				// 結果表示
				Map<String, String> data = parseJSON(jsonResult);
				((EditText) findViewById(R.id.nicknameText)).setText(data.get("nickname"));
				// parseJSON may leave "sex" absent (null), and any value other than "0" checks
				// radio1.
				if ("0".equals(data.get("sex"))) {
					((RadioButton) findViewById(R.id.radio0)).setChecked(true);
				} else {
					((RadioButton) findViewById(R.id.radio1)).setChecked(true);
				}

				// The email fields are filled from preferences, not from the response, and both
				// the field and its confirmation get the same stored address.
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				((EditText) findViewById(R.id.emailText)).setText(pref.getString(getText(R.string.email).toString(), ""));
				((EditText) findViewById(R.id.emailConfirmText)).setText(pref.getString(getText(R.string.email).toString(), ""));
				((EditText) findViewById(R.id.introductionText)).setText(data.get("introduction"));
			}
			progressDialog.dismiss();
		}
	};

	View.OnClickListener updateListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// 入力データをメンバに格納
			EditText emailText = (EditText) findViewById(R.id.emailText);
			// Kept in fields rather than locals so doRegist on the background thread and
			// onPostExecute can read them.
			email = emailText.getText().toString();
			EditText passwordText = (EditText) findViewById(R.id.passwordText);
			password = passwordText.getText().toString();
			EditText nicknameText = (EditText) findViewById(R.id.nicknameText);
			nickname = nicknameText.getText().toString();

			RadioGroup sexRadioGroup = (RadioGroup) findViewById(R.id.sexRadioGroup);
			// Any other state, including no button checked, sends "1".
			if (sexRadioGroup.getCheckedRadioButtonId() == R.id.radio0) {
				sex = "0";
			} else {
				sex = "1";
			}

			EditText spouseNameText = (EditText) findViewById(R.id.spouseNameText);
			spouseName = spouseNameText.getText().toString();

			EditText introductionText = (EditText) findViewById(R.id.introductionText);
			introduction = introductionText.getText().toString();

			// バリデーション
			if (email.length() == 0) {
				new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme)).setTitle("お知らせ").setMessage(("メールアドレスを入力してください")).setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
				return;
			}
			// A blank field reuses the stored hash; otherwise the typed text is hashed with
			// StringUtil.encryptionPassword, so the server receives a hash either way.
			if (password.length() == 0) {
				// 未入力なら保存済みのハッシュ済みパスワードを使う
				SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
				password = pref.getString(getText(R.string.password).toString(), "");
			} else {
				try {
					// パスワードを暗号化
					password = StringUtil.encryptionPassword(password);
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			}
			// This check runs after the password has been replaced, but returning here sends
			// nothing and stores nothing.
			if (nickname.length() == 0) {
				new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme)).setTitle("お知らせ").setMessage(("ニックネームを入力してください")).setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
				return;
			}

			// The request runs in the background so doRegist's network call stays off the UI
			// thread.
			AsyncTask<Void, Void, Void> updateTask = new AsyncTask<Void, Void, Void>() {
				String result = "";

				@Override
				protected void onPreExecute() {
					// showDialog(0) goes through onCreateDialog, which builds the "saving"
					// progress dialog; onPostExecute dismisses it.
					showDialog(0);
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Any exception is swallowed, leaving result as "", which onPostExecute
						// reports as a failure.
						result = doRegist();
					} catch (Exception e) {
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void param) {
					// null, empty and "fail" all mean failure; "mailaddress-error" shows the same
					// message, and any other response counts as success.
					if (result == null || result.length() == 0 || result.equals("fail")) {
						new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme)).setTitle("お知らせ").setMessage("登録できませんでした。再度お試しください。").setNeutralButton("OK", null).show().setCanceledOnTouchOutside(false);
					} else {
						if (result.equals("mailaddress-error")) {
							new AlertDialog.Builder(UserMyPageActivity.this).setTitle("お知らせ").setMessage("登録できませんでした。再度お試しください。").setNeutralButton("OK", null).show();
						} else {
							// Saved only after success, so later calls of doGet and doRegist send
							// the new email and hash as the current credentials.
							SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
							Editor editor = pref.edit();
							editor.putString(getText(R.string.email).toString(), email);
							editor.putString(getText(R.string.password).toString(), password);
							editor.putString("nickname", nickname);
							editor.putString("sex", sex);
							editor.putString("spouseName", spouseName);
							editor.commit();
							CompletedListener completedListener = new CompletedListener();
							new AlertDialog.Builder(new ContextThemeWrapper(UserMyPageActivity.this, R.style.MyDialogTheme)).setTitle("更新完了").setMessage("ユーザー情報の更新が完了しました").setNeutralButton("OK", completedListener).show().setCanceledOnTouchOutside(false);
						}
					}
					// Exceptions from dismissDialog are ignored so a missing dialog cannot break
					// the result handling.
					try {
						dismissDialog(0);
					} catch (Exception e) {
					}
				}
			};
			// THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of
			// queuing behind them.
			updateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Closes the activity when the neutral OK button of the completion dialog is pressed; any
	 * other button is ignored.
	 */
	public class CompletedListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case Dialog.BUTTON_NEUTRAL:
					finish();
					break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.user_mypage);

		// バンドル情報がnull以外ならセットしたい値は消す。
		if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
			// リザルトのクリア
			jsonResult = "";
		} else {
			// 初回表示時のみ通信
			progressDialog = new ProgressDialog(this);
			// Only a fresh start builds this dialog and fetches data; on recreation no request is
			// made and progressDialog is not set here.
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

			progressDialog.show();

			// スレッドを生成
			Thread thread = new Thread(this);
			// The thread executes run(), so doGet's blocking request happens off the UI thread.
			thread.start();
		}

		SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		((TextView) findViewById(R.id.spouseNameText)).setText(pref.getString("spouseName", ""));
		((TextView) findViewById(R.id.myojiText)).setText(pref.getString("myoji", ""));
		// A spouseKind of "1" shows 働き者系, "2" shows 子沢山系, and any other value, including a missing
		// one, keeps 頭脳系.
		String spouseKind = "頭脳系";
		if (pref.getString("spouseKind", "").equals("1")) {
			spouseKind = "働き者系";
		} else if (pref.getString("spouseKind", "").equals("2")) {
			spouseKind = "子沢山系";
		}
		((TextView) findViewById(R.id.spouseKindText)).setText(spouseKind);

		Button updateButton = (Button) findViewById(R.id.updateButton);
		updateButton.setOnClickListener(updateListener);

		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(cancelListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Music is started on every resume and a stop is requested on every pause, so it plays
		// only while the activity is in the foreground.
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

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 0 builds a fresh saving dialog and also stores it in progressDialog; other ids return
		// whatever the superclass created.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
			case 0:
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle("通信中");
				progressDialog.setMessage("データ保存中・・・");
				progressDialog.setIndeterminate(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog = progressDialog;
				break;
			default:
				break;
		}
		return dialog;
	}

	@Override
	public void run() {
		// The message carries no payload; the handler reads jsonResult, which is set before the
		// message is sent.
		jsonResult = doGet();
		// 完了を通知
		handler.sendEmptyMessage(0);
	}

	public String doGet() {
		// The trailing "?" adds no query; the parameters travel as a UTF-8 form-encoded POST body.
		String url = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/userMyPageJSON.htm" + "?";
		try {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			params.add(new BasicNameValuePair("email", pref.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword", pref.getString(getText(R.string.password).toString(), "")));
			HttpPost method = new HttpPost(url);
			method.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			method.setHeader("ClientName", "myojiAndroid");

			HttpClient httpClient = HttpClients.createDefault();
			HttpResponse res = httpClient.execute(method);
			// Any status other than 200 throws into the catch, so both errors and non-OK replies
			// make doGet return null.
			if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return EntityUtils.toString(res.getEntity(), "UTF-8");
			}
			throw new Exception("");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Copies six upper-case JSON fields into lower-case keys. obj.get throws on the first missing
	 * field, so the keys before it are kept and the rest are absent: with "SEX" missing the map
	 * holds only email, nickname and myojiKanji. Malformed JSON yields an empty map.
	 */
	public Map<String, String> parseJSON(String jsonResult) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			JSONObject obj = new JSONObject(jsonResult);
			map.put("email", obj.get("EMAIL").toString());
			map.put("nickname", obj.get("NICKNAME").toString());
			map.put("myojiKanji", obj.get("MYOJIKANJI").toString());
			map.put("sex", obj.get("SEX").toString());
			map.put("userId", obj.get("USERID").toString());
			map.put("introduction", obj.get("INTRODUCTION").toString());
		} catch (JSONException e) {
		}
		return map;
	}

	/**
	 * Sends the edited values together with originEmail and originHashedPassword read from
	 * preferences, which still hold the credentials from before this update because they are only
	 * rewritten after success. Returns NetworkUtil's data, or null if anything throws.
	 */
	public String doRegist() {
		String targetUrl = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/userMyPage.htm" + "?";

		try {
			// サーバーへ送信するデータをリストに格納
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("email", email));
			params.add(new BasicNameValuePair("hashedPassword", password));
			params.add(new BasicNameValuePair("nickname", nickname));
			params.add(new BasicNameValuePair("sex", sex));
			// 年代は未入力なので固定値
			params.add(new BasicNameValuePair("age", "0"));
			// 職業は未入力なのでとりあえず01
			params.add(new BasicNameValuePair("job", "01"));
			params.add(new BasicNameValuePair("spouseName", spouseName));
			params.add(new BasicNameValuePair("introduction", introduction));
			SharedPreferences pref = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
			params.add(new BasicNameValuePair("originEmail", pref.getString(getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("originHashedPassword", pref.getString(getText(R.string.password).toString(), "")));

			NetworkUtil networkUtil = new NetworkUtil();
			networkUtil.doGetHttp(targetUrl, params);
			return networkUtil.getData();
		} catch (Exception e) {
			return null;
		}
	}

}
