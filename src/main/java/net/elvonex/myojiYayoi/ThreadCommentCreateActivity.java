/*
 * Lets the user add a comment to an existing thread. The thread id comes from the launching intent
 * on a fresh start, or from saved state after recreation. Tapping post opens a confirmation dialog
 * and rejects an empty body. It then calls sendData, whose AsyncTask shows the spinner built by
 * onCreateDialog. The task posts the thread id, the comment, the stored e-mail and hashed
 * password, the app version code and an OS flag, and keeps the server's reply in its result field.
 * onPostExecute closes the spinner and either reports failure or, once the user taps OK, opens
 * ThreadViewActivity and finishes this screen, which the close button also does directly.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

import net.myoji_yurai.util.network.NetworkUtil;

/**
 * コメント投稿用画面を表します。<br>
 * 
 */
public class ThreadCommentCreateActivity extends TemplateGameMainActivity {


	/**
	 * The thread the comment is posted to; it stays 1 when there is no saved state and the intent
	 * has no threadId extra.
	 */
	int threadId = 1;
	int page = 1;
	int userId;

	/** 処理中ダイアログ */
	private ProgressDialog progressDialog;

	/** 処理中ダイアログのID */
	private static final int PROGRESS_DIALOG = 0;

	List itemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.thread_comment_create);


		// The intent's threadId is read only on a fresh start; on recreation with saved state
		// threadId is restored from the saved state.
		if (savedInstanceState == null || savedInstanceState.isEmpty()) {

			if (getIntent().getExtras() != null) {
				// get() is checked for null first so that a missing key keeps the default 1
				// instead of getInt's fallback of 0.
				if (getIntent().getExtras().get("threadId") != null) {
					threadId = getIntent().getExtras().getInt("threadId");
				}
			}
		} else {
			// Falls back to the current value, 1, if the restored bundle lacks the key.
			threadId = savedInstanceState.getInt("threadId", threadId);
		}

		try {
			// Loads the AsyncTask class on the UI thread while the activity is created, before
			// sendData builds a task; a ClassNotFoundException is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}

		// 閉じるボタンのリスナー
		Button closeButton = (Button) findViewById(R.id.closeButton);
		closeButton.setOnClickListener(closeListener);

		// 投稿ボタンのリスナー
		Button postButton = (Button) findViewById(R.id.postButton);
		postButton.setOnClickListener(postListener);
	}

	/** 
	 * アクティビティ開始時の処理 
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreate so a recreated activity, for example after rotation,
		// keeps posting to the same thread.
		outState.putInt("threadId", threadId);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog calls this only the first time an id is shown and reuses the result
		// afterwards, so progressDialog is assigned once per activity instance and onPostExecute
		// dismisses it through that field.
		Dialog dialog = super.onCreateDialog(id);
		switch (id) {
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("通信中");
			progressDialog.setMessage("データ取得中・・・");
			progressDialog.setIndeterminate(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			return progressDialog;
		default:
			return dialog;
		}
	}

	/** 
	 * 閉じるボタンのリスナー 
	 */
	View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The intent carries no extras, so ThreadViewActivity is opened without this threadId;
			// finish() removes this screen from the back stack.
			Intent intent = new Intent(ThreadCommentCreateActivity.this,
					ThreadViewActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/** 
	 * 投稿ボタンのリスナー 
	 */
	View.OnClickListener postListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Nothing is sent until the positive button is pressed; Cancel only closes the
			// confirmation.
			AlertDialog dialog = new AlertDialog.Builder(
					new ContextThemeWrapper(ThreadCommentCreateActivity.this,
							R.style.MyDialogTheme))
					.setTitle("コメント投稿")
					.setMessage("この内容で投稿します。よろしいですか？")
					.setNegativeButton("キャンセル", null)
					.setPositiveButton("投稿", new DialogInterface.OnClickListener() {

						@Override 
						public void onClick(DialogInterface dialog, int which) {

							EditText commentEditText = (EditText) findViewById(R.id.commentEditText);

							// Only a zero-length body is rejected; text made only of spaces passes
							// the check and is sent.
							if (commentEditText.getText().length() == 0) {
								AlertDialog alertDialog = new AlertDialog.Builder(
										new ContextThemeWrapper(ThreadCommentCreateActivity.this,
												R.style.MyDialogTheme))
										.setTitle("お知らせ")
										.setMessage("本文を入力してください")
										.setNegativeButton("OK", null).show();
								alertDialog.setCanceledOnTouchOutside(false);

								return;
							}

							sendData();

						}
					})
					.show();
			// Taps outside the dialog do not dismiss it, so the user has to choose one of its
			// buttons.
			dialog.setCanceledOnTouchOutside(false);


		}
	};

	/**
	 * APIへデータ送信
	 */
	private void sendData() {

		// onPreExecute and onPostExecute run on the UI thread and doInBackground on a pool thread;
		// the result field is the only value handed from one to the other.
		new AsyncTask<Void, Void, Void>() {

			// Starts empty, so if anything throws before getData returns, onPostExecute sees
			// length 0 and shows the failure message.
			String result = "";

			@Override
			protected void onPreExecute() {
				// ダイアログ開始
				showDialog(PROGRESS_DIALOG);
			}

			@Override
			protected Void doInBackground(Void... params) {
				// 名前とパスワード取得
				SharedPreferences sharedPreferences = getSharedPreferences(getText(R.string.prefs_name).toString(), 0);

				PackageManager pm = getPackageManager();
				String packageName = getPackageName();
				int flag = PackageManager.GET_ACTIVITIES;
				PackageInfo packageInfo;
				int versionCode = 0;
				try {
					packageInfo = pm.getPackageInfo(packageName, flag);
					// Stays 0 when the package lookup fails, and 0 is then sent as appVersion.
					versionCode = packageInfo.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				// doPostHttp sends the parameters as the form body, so the comment text, e-mail
				// and hashed password stay out of the URL.
				String appInstallUrl = getText(R.string.http)
						.toString()
						+ getText(R.string.serverUrl).toString()
						+ "/myojiYayoiWeb/threadCommentCreate.htm?";

				try {

					EditText commentEditText = (EditText) findViewById(R.id.commentEditText);

					List<NameValuePair> params2 = new ArrayList<NameValuePair>();
					params2.add(new BasicNameValuePair("threadId", Integer.toString(threadId)));
					params2.add(new BasicNameValuePair("threadComments", commentEditText.getText().toString()));
					// Credentials come from the preferences file named by prefs_name; a missing
					// entry is sent as an empty string.
					params2.add(new BasicNameValuePair("email", sharedPreferences.getString(getText(R.string.email).toString(), "")));
					params2.add(new BasicNameValuePair("hashedPassword", sharedPreferences.getString(getText(R.string.password).toString(), "")));
					params2.add(new BasicNameValuePair("appVersion", Integer.toString(versionCode)));
					params2.add(new BasicNameValuePair("os", "1")); // OS種別(Android=1)

					NetworkUtil networkUtil = new NetworkUtil();
					networkUtil.doPostHttp(appInstallUrl, params2);

					// 結果を取得
					result = networkUtil.getData();
					System.out.println(result);

				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {

				// ダイアログ終了
				progressDialog.dismiss();

				try {

					// Any reply that is not null, not empty and not exactly "fail" counts as
					// success; for example, "ok" shows the completion dialog, while "fail" or an
					// empty string shows the retry message.
					if (result == null
							|| result.length() == 0
							|| result.equals("fail")) {

						AlertDialog.Builder dialog = new AlertDialog.Builder(
								new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
								.setTitle("お知らせ")
								.setMessage("投稿できませんでした。再度お試しください。")
								.setNegativeButton("OK", null);
						AlertDialog alertDialog = dialog.show();
						alertDialog.setCanceledOnTouchOutside(false);

						// Returning here keeps the user on this screen with the typed comment
						// intact, so they can post again.
						return;
					}

					// 投稿完了を通知し、スレッド画面へ遷移
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							new ContextThemeWrapper(ThreadCommentCreateActivity.this, R.style.MyDialogTheme))
							.setTitle("作成完了")
							.setMessage("投稿完了しました")
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = null;
									// Leaving the screen waits for the OK tap; ThreadViewActivity
									// again gets no extras.
									intent = new Intent(ThreadCommentCreateActivity.this,
											ThreadViewActivity.class);

									startActivity(intent);
									finish();
								}
							});
					AlertDialog alertDialog = dialog.show();
					alertDialog.setCanceledOnTouchOutside(false);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	// これが並列処理の実装
	}
}
