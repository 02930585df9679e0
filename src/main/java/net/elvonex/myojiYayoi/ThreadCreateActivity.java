/*
 * Lets the user start a new thread. Tapping post opens a confirmation dialog, which checks the
 * title and then the body for emptiness before calling sendData. Its AsyncTask shows the spinner
 * built by onCreateDialog and posts a fixed theme value, the title, the body and the stored e-mail
 * and hashed password. It saves the reply text in its result field. onPostExecute hides the
 * spinner and shows either a retry message or a completion dialog, whose OK button opens
 * ThreadViewActivity and finishes this screen. Unlike the comment screen, it reads no intent
 * extras, saves no instance state and sends no version or OS values.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * スレッド作成用画面を表します。<br>
 * 
 */
public class ThreadCreateActivity extends TemplateGameMainActivity {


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

        setContentView(R.layout.thread_create);

        // Loads the AsyncTask class on the UI thread while the activity is created, before
        // sendData builds a task; a ClassNotFoundException is ignored.
        try {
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
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this only the first time PROGRESS_DIALOG is shown and reuses the dialog
        // afterwards, so progressDialog is set once per activity instance and later dismissed
        // through this field by onPostExecute.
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
            // The intent has no extras, so ThreadViewActivity is opened without any thread id;
            // finish() removes this screen from the back stack.
            Intent intent = new Intent(ThreadCreateActivity.this,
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
            // confirmation and leaves the typed text in place.
            AlertDialog dialog = new AlertDialog.Builder(
                    new ContextThemeWrapper(ThreadCreateActivity.this,
                            R.style.MyDialogTheme))
                    .setTitle("新規作成")
                    .setMessage("この内容で作成します。よろしいですか？")
                    .setNegativeButton("キャンセル", null)
                    .setPositiveButton("投稿", new DialogInterface.OnClickListener() {

                        @Override 
                        public void onClick(DialogInterface dialog, int which) {

                            EditText titleEditText = (EditText) findViewById(R.id.titleEditText);
                            EditText commentEditText = (EditText) findViewById(R.id.commentEditText);

                            // The title is checked before the body, so when both are empty only
                            // the title message appears; either failed check returns before
                            // sendData is called.
                            if (titleEditText.getText().length() == 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(
                                        new ContextThemeWrapper(ThreadCreateActivity.this,
                                                R.style.MyDialogTheme))
                                        .setTitle("お知らせ")
                                        .setMessage("タイトルを入力してください")
                                        .setNegativeButton("OK", null).show();
                                alertDialog.setCanceledOnTouchOutside(false);

                                return;
                            }

                            // Only zero length counts as empty; a body of just spaces is accepted
                            // and sent.
                            if (commentEditText.getText().length() == 0) {
                                AlertDialog alertDialog = new AlertDialog.Builder(
                                        new ContextThemeWrapper(ThreadCreateActivity.this,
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
            // Taps outside the dialog do not dismiss it, so the user has to pick one of its
            // buttons.
            dialog.setCanceledOnTouchOutside(false);


        }
    };

    /**
     * APIへデータ送信
     */
    private void sendData() {

        // executeOnExecutor with THREAD_POOL_EXECUTOR lets this task run alongside other
        // AsyncTasks instead of queuing behind them on the default serial executor; only
        // onPreExecute and onPostExecute touch the UI thread.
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

                // doPostHttp sends params2 as the form body, so title, body, e-mail and hashed
                // password stay out of the URL.
                String appInstallUrl = getText(R.string.http)
                        .toString()
                        + getText(R.string.serverUrl).toString()
                        + "/myojiYayoiWeb/threadCreate.htm?";

                // Every step from reading the fields to getData sits inside this try, so any
                // exception is only printed and result keeps its previous value.
                try {

                    EditText titleEditText = (EditText) findViewById(R.id.titleEditText);
                    EditText commentEditText = (EditText) findViewById(R.id.commentEditText);

                    List<NameValuePair> params2 = new ArrayList<NameValuePair>();
                    // The theme is always the fixed string "01"; no control on this screen changes
                    // it.
                    params2.add(new BasicNameValuePair("theme", "01"));
                    params2.add(new BasicNameValuePair("threadTitle", titleEditText.getText().toString()));
                    params2.add(new BasicNameValuePair("threadComments", commentEditText.getText().toString()));
                    // Credentials come from the preferences file named by prefs_name; a missing
                    // entry is sent as an empty string.
                    params2.add(new BasicNameValuePair("email", sharedPreferences.getString(getText(R.string.email).toString(), "")));
                    params2.add(new BasicNameValuePair("hashedPassword", sharedPreferences.getString(getText(R.string.password).toString(), "")));

                    NetworkUtil networkUtil = new NetworkUtil();
                    networkUtil.doPostHttp(appInstallUrl, params2);

                    // 結果を取得
                    result = networkUtil.getData();
                    // The reply is also written to standard output, which Android sends to the
                    // system log.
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
                        AlertDialog.Builder dialog = null;

                        dialog = new AlertDialog.Builder(
                                new ContextThemeWrapper(ThreadCreateActivity.this, R.style.MyDialogTheme))
                                .setTitle("お知らせ")
                                .setMessage("作成できませんでした。再度お試しください。")
                                .setNegativeButton("OK", null);
                        // show() returns the AlertDialog itself, which is needed so outside taps
                        // can be blocked on it.
                        AlertDialog alertDialog = dialog.show();
                        alertDialog.setCanceledOnTouchOutside(false);

                        // Returning here keeps the user on this screen with the title and body
                        // still filled in, so they can try again.
                        return;
                    }

                    // 作成完了を通知し、スレッド画面へ遷移
                    AlertDialog.Builder dialog = null;

                    dialog = new AlertDialog.Builder(
                            new ContextThemeWrapper(ThreadCreateActivity.this, R.style.MyDialogTheme))
                            .setTitle("作成完了")
                            .setMessage("作成完了しました")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = null;
                                    // Leaving the screen waits for the OK tap, and
                                    // ThreadViewActivity is again started without extras.
                                    intent = new Intent(ThreadCreateActivity.this,
                                            ThreadViewActivity.class);

                                    startActivity(intent);
                                    finish();
                                }
                            });
                    AlertDialog alertDialog = dialog.show();
                    alertDialog.setCanceledOnTouchOutside(false);

                } catch (Exception e) {
                    // Any exception while building or showing these dialogs is only printed; the
                    // spinner has already been dismissed by then.
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);	// これが並列処理の実装
    }
}
