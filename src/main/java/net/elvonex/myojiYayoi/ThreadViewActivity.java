/*
 * Shows one bulletin-board thread and a page of its comments, fetched from the game server, and
 * lets the user page through, search, delete their own comments, open another poster's village
 * screen, or leave for related screens. getData starts two parallel AsyncTasks: one loads the
 * thread title, body and the caller's user id, and the other loads the comments for the current
 * page and search word into a ListView. The thread task shows the shared progress dialog and the
 * comment task dismisses it, so the thread task must start first. The page, threadId and userId
 * fields are shared by the listeners and the tasks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The menu*Listener fields wired in onCreate are not declared in this class, so they come from
 * TemplateGameMainActivity.
 */
public class ThreadViewActivity extends TemplateGameMainActivity {

    SQLiteDatabase myojiYayoiDataDb;
    MyojiYayoiData myojiYayoiData;
    SQLiteDatabase myojiYayoiUserDataDb;
    MyojiYayoiUserData myojiYayoiUserData;

    /**
     * Holds the comment list from the last response that was a JSON array. nextListener reads its
     * size to decide whether another page exists.
     */
    List itemList;
    /**
     * Id of the thread being shown. It stays 1 unless the launching intent carries a threadId
     * extra.
     */
    int threadId = 1;
    /**
     * Set from the thread response and compared with each comment's createdUserId to choose
     * between the delete dialog and the village dialog. It is 0 until a thread response with a
     * userId arrives.
     */
    int userId;
    /**
     * Assigned only in onCreateDialog for id 0. showDialog caches managed dialogs, so the same
     * instance is shown by getThread and dismissed by getThreadComment on later loads.
     */
    private ProgressDialog progressDialog;
    /**
     * One-based page number, sent with the comment request and shown in the title.
     */
    int page = 1;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.thread_view );

        // The intent's threadId is read on every creation, including a recreation. Without the
        // extra the thread id stays at 1.
        // Intentで渡された引数を取得
        if ( this.getIntent().getExtras() != null && this.getIntent().getExtras().get( "threadId" ) != null ) {
            // The extra must be stored as an int; the null check above only tests that a value
            // exists under the key.
            threadId = this.getIntent().getExtras().getInt( "threadId" );
        }
        try {
            // Loads the AsyncTask class on the UI thread before any task is created here. A
            // ClassNotFoundException is ignored.
            Class.forName( "android.os.AsyncTask" );
        } catch ( ClassNotFoundException e ) { }

        // 何度も呼ばない（static）
        myojiYayoiData = MyojiYayoiData.getInstance( this, getResources().getAssets() );
        // Both database helpers are singletons obtained from getInstance, and a readable handle is
        // opened from each on every creation.
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance( this, getResources().getAssets() );
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

        Button faqButton = (Button) findViewById( R.id.faqButton );
        faqButton.setOnClickListener( faqListener );
        Button breakButton = (Button) findViewById( R.id.breakButton );
        breakButton.setOnClickListener( breakListener );
        Button chargeButton = (Button) findViewById( R.id.chargeButton );
        chargeButton.setOnClickListener( chargeListener );

        Button nextButton = (Button) findViewById( R.id.nextButton );
        nextButton.setOnClickListener( nextListener );
        Button previousButton = (Button) findViewById( R.id.previousButton );
        previousButton.setOnClickListener( previousListener );

        Button createThreadCommentButton = (Button) findViewById( R.id.createThreadCommentButton );
        createThreadCommentButton.setOnClickListener( createThreadCommentListener );
        Button threadListButton = (Button) findViewById( R.id.threadListButton );
        threadListButton.setOnClickListener( threadListListener );
        ImageButton mainButton = (ImageButton) findViewById( R.id.menuMainImageButton );
        mainButton.setOnClickListener( menuMainListener );
        ImageButton villageButton = (ImageButton) findViewById( R.id.menuVillageImageButton );
        villageButton.setOnClickListener( menuVillageListener );
        ImageButton rankingButton = (ImageButton) findViewById( R.id.menuRankingImageButton );
        rankingButton.setOnClickListener( menuRankingListener );
        ImageButton chargeImageButton = (ImageButton) findViewById( R.id.menuChargeImageButton );
        chargeImageButton.setOnClickListener( menuChargeListener );
        ImageButton howToUseButton = (ImageButton) findViewById( R.id.menuHowToUseImageButton );
        howToUseButton.setOnClickListener( menuHowToUseListener );
        ImageButton bbsImageButton = (ImageButton) findViewById( R.id.menuBbsImageButton );
        bbsImageButton.setOnClickListener( menuBbsListener );

        // First load, with an empty search word and page 1.
        getData( "" );

        // 検索ボックス
        final EditText edittext = (EditText) findViewById( R.id.searchWordEditText );
        // 改行ボタンを押したときの処理(検索実行)
        edittext.setOnEditorActionListener(
            new TextView.OnEditorActionListener() {
                public boolean onEditorAction( TextView v, int actionId, KeyEvent event ) {
                    // Runs the search on the keyboard's search action, or on any editor event that
                    // carries the Enter key. A null event with another action id does nothing.
                    if ( actionId == EditorInfo.IME_ACTION_SEARCH || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) {

                        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
                        // Hides the soft keyboard with both flags before the network load starts.
                        inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY );
                        inputMethodManager.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );

                        // Searches with the current page number, which is not reset. If the user
                        // is on page 3, a new search word fetches page 3 of its results.
                        getData( edittext.getText().toString() );
                    }
                    // Returns true for every editor action, so the default handling is always
                    // consumed, even when no search ran.
                    return true;
                }

            }
        );
    }

    View.OnClickListener faqListener = new View.OnClickListener() {
        public void onClick( View v ) {
            Intent intent = new Intent( ThreadViewActivity.this, HowToUseActivity.class );
            startActivity( intent );

            // Finishes this screen, so pressing back on the FAQ screen does not return to this
            // thread.
            finish();
        };
    };
    View.OnClickListener breakListener = new View.OnClickListener() {
        public void onClick( View v ) {
            AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper( ThreadViewActivity.this, R.style.MyDialogTheme )
            )
            .setTitle( "稲や村について" )
            .setMessage( "稲が消えてしまった、建物やアイテムがなくなってしまった、機種変更時の引き継ぎに失敗したなどございましたら、「お問い合わせ」からご連絡ください。" )
            .setNegativeButton( "キャンセル", null )
            .setPositiveButton( "お問い合わせ", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://support.example/gameInquiryOther/main.htm?app=myojiYayoi&os=Android" ) );
                    // NEW_TASK together with MULTIPLE_TASK opens the inquiry page in a separate
                    // task each time the button is pressed.
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                    startActivity( intent );
                }
            } )
            .show();
            // Called after show(), so a tap outside the dialog does not close it and only the two
            // buttons can.
            dialog.setCanceledOnTouchOutside( false );
        };
    };
    View.OnClickListener chargeListener = new View.OnClickListener() {
        public void onClick( View v ) {
            AlertDialog dialog = new AlertDialog.Builder(
                new ContextThemeWrapper( ThreadViewActivity.this, R.style.MyDialogTheme )
            )
            .setTitle( "チャージについて" )
            .setMessage( "チャージが反映されないなどございましたら、「お問い合わせ」からご連絡ください。" )
            .setNegativeButton( "キャンセル", null )
            .setPositiveButton( "お問い合わせ", new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which ) {
                    // Same flow as breakListener but with a different inquiry page. Cancel closes
                    // the dialog without doing anything.
                    Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://support.example/gameInquiry/main.htm?app=myojiYayoi&os=Android" ) );
                    intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK );
                    startActivity( intent );
                }
            } )
            .show();
            dialog.setCanceledOnTouchOutside( false );
        };
    };
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick( View v ) {
            // 次ページがあるときだけ進む
            if ( itemList != null && itemList.size() == 10 ) {
                // A full page holds exactly 10 comments. From page 1 with 10 rows, page becomes 2,
                // previous is enabled, and both thread and comments are fetched again with the
                // current search word. With 9 rows, nothing happens.
                page++;
                ( (Button) findViewById( R.id.previousButton ) ).setEnabled( true );
                final EditText edittext = (EditText) findViewById( R.id.searchWordEditText );
                getData( edittext.getText().toString() );
            }
        };
    };
    View.OnClickListener previousListener = new View.OnClickListener() {
        // 1ページ目より前に　戻れない
        public void onClick( View v ) {
            if ( page > 1 ) {
                // From page 2, page becomes 1 and next is re-enabled. On page 1 the click is
                // ignored, so page never drops below 1.
                page--;
                ( (Button) findViewById( R.id.nextButton ) ).setEnabled( true );
                final EditText edittext = (EditText) findViewById( R.id.searchWordEditText );
                getData( edittext.getText().toString() );
            }
        };
    };
    View.OnClickListener createThreadCommentListener = new View.OnClickListener() {
        public void onClick( View v ) {
            // コメント作成画面に遷移
            Intent intent = new Intent( ThreadViewActivity.this, ThreadCommentCreateActivity.class );
            // Passes the thread id so the comment screen posts to this thread.
            intent.putExtra( "threadId", threadId );
            startActivity( intent );

            // Finishes this screen when leaving for the comment form, so a return shows a freshly
            // created view.
            finish();
        };
    };
    View.OnClickListener threadListListener = new View.OnClickListener() {
        public void onClick( View v ) {
            Intent intent = new Intent( ThreadViewActivity.this, ThreadListActivity.class );
            startActivity( intent );

            // Finishes this screen instead of stacking it above the thread list.
            finish();
        };
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog = super.onCreateDialog( id );

        switch( id ) {
            // ProgressDialogの設定（AsyncTask通信開始時に呼び出し）
            case 0:
                // Builds the spinner dialog shown during loads. It has no dismiss handling of its
                // own; getThreadComment closes it.
                progressDialog = new ProgressDialog( ThreadViewActivity.this );
                progressDialog.setTitle( "通信中" );
                progressDialog.setMessage( "データ取得中・・・" );
                progressDialog.setIndeterminate( false );
                progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );

                return progressDialog;
            default:
                // Any other id is left to the superclass.
                return dialog;
        }
    }

    /**
     * Reloads the whole screen for the current threadId and page. Both requests run in parallel
     * and update their own views when they finish. The title is set right away with the page
     * number, before any data arrives.
     */
    private void getData( String searchWord ) {

        // The order matters. executeOnExecutor runs onPreExecute synchronously, so the thread task
        // shows the progress dialog before the comment task is started, and the comment task can
        // later dismiss it.
        getThread();
        getThreadComment( searchWord );

        TextView titleTextView = (TextView) findViewById( R.id.titleTextView );
        // On page 2 the title ends with "(2ページ)".
        titleTextView.setText( "弥生村掲示板(" + page + "ページ)" );
    }

    private void getThread() {
        // Fetches the thread header. The result is kept in the task's own field between the
        // background and UI steps, and it stays empty if the request throws.
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            String result = "";
            @Override
            protected void onPreExecute() {
                // Opens dialog 0, creating it through onCreateDialog on the first call.
                showDialog( 0 );
            }
            @Override
            protected Void doInBackground( Void... params ) {
                // Stored login values are read from private preferences whose file name and keys
                // are string resources.
                SharedPreferences prefs = getSharedPreferences(
                    getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE
                );

                // HTTPとサーバUrlでURLを作成
                String url = getText( R.string.http ).toString() + getText( R.string.serverUrl ).toString() + "/myojiYayoiWeb/threadJSON.htm?";
                try {
                    // パラメータを格納するリスト
                    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    // パラメータ（変数名と値のセット）を追加
                    paramList.add( new BasicNameValuePair( "threadId", Integer.toString( threadId ) ) );
                    // A missing email or password is sent as an empty value rather than omitted.
                    paramList.add( new BasicNameValuePair( "email", prefs.getString( getText( R.string.email ).toString(), "" ) ) );
                    paramList.add( new BasicNameValuePair( "hashedPassword", prefs.getString( getText( R.string.password ).toString(), "" ) ) );

                    NetworkUtil nu = new NetworkUtil();
                    // Any exception from the request is printed and swallowed, leaving result as
                    // "", which the UI step treats as no data.
                    nu.doGetHttp( url, paramList );
                    result = nu.getData();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute( Void params ) {
                List<Map<String, String>> itemList = new ArrayList<Map<String, String>>();
                try {
                    // 結果が存在しない場合空文字での判定
                    if ( result != null && result.length() != 0 && !result.equals( "fail" ) ) {
                        // JSONオブジェクトを作成
                        JSONObject obj = new JSONObject( result );

                        TextView threadNameTextView = (TextView) findViewById( R.id.threadNameTextView );
                        threadNameTextView.setText( obj.getString( "threadTitle" ) );
                        TextView threadCommentTextView = (TextView) findViewById( R.id.threadCommentTextView );
                        threadCommentTextView.setText( obj.getString( "threadComments" ) );

                        // Reads userId only when the field is present and not an empty string;
                        // otherwise the earlier userId is kept.
                        if ( obj.get( "userId" ) != null && obj.get( "userId" ).toString().length() != 0  ) {
                            userId = obj.getInt( "userId" );
                        }
                    } else {
                        // An empty or "fail" response clears the title and body, so a previous
                        // thread's text is not left on screen.
                        TextView threadNameTextView = (TextView) findViewById( R.id.threadNameTextView );
                        threadNameTextView.setText( "" );
                        TextView threadCommentTextView = (TextView) findViewById( R.id.threadCommentTextView );
                        threadCommentTextView.setText( "" );
                    }

                } catch ( JSONException e ) {
                    // A malformed response may leave the title updated but the body unchanged,
                    // depending on which key was missing.
                    e.printStackTrace();
                }
            }
        };
        //並列実行
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }
    /**
     * スレッドコメント取得＆表示
     */
    private void getThreadComment( String searchWord ) {
        // Fetches one page of comments and rebuilds the ListView from it. Unlike the thread
        // request, no login values are sent. A response that is not a JSON array leaves the old
        // list and the old itemList in place.
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            String result = "";

            @Override
            protected Void doInBackground( Void... params ) {
                // HTTPとサーバUrlでURLを作成
                String url = getText( R.string.http ).toString() + getText( R.string.serverUrl ).toString() + "/myojiYayoiWeb/threadCommentJSON.htm?";
                try {
                    // パラメータを格納するリスト
                    List<NameValuePair> paramList = new ArrayList<NameValuePair>();
                    // パラメータ（変数名と値のセット）を追加
                    paramList.add( new BasicNameValuePair( "threadId", Integer.toString( threadId ) ) );
                    // The page number and search word are read when the background step runs, not
                    // when the task is created.
                    paramList.add( new BasicNameValuePair( "page", Integer.toString( page ) ) );
                    paramList.add( new BasicNameValuePair( "searchWord", searchWord ) );

                    NetworkUtil nu = new NetworkUtil();
                    nu.doGetHttp( url, paramList );
                    // Failures are printed and swallowed, so the UI step sees an empty result and
                    // skips the list update.
                    result = nu.getData();
                } catch( Exception e ) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute( Void params ) {
                // ProgressDialog動作終了
                progressDialog.dismiss();

                // The adapter and click listener below capture this local list, not the field.
                // Positions passed to them index into the page that built them.
                List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
                try {
                    // 結果が存在しない場合は何もしない
                    if ( result != null && result.length() != 0 && !result.equals( "fail" ) ) {
                        // JSONの配列を作成
                        JSONArray jsonArray = new JSONArray( result );

                        // JSONオブジェクトからListに詰めなおす
                        for ( int i = 0; i < jsonArray.length(); i++ ) {
                            // 新しいマップオブジェクトを作成
                            HashMap<String, Object> item = new HashMap<String, Object>();
                            // 各項目の値を詰める
                            item.put( "createdDate", jsonArray.getJSONObject( i ).getString( "createdDate" ) );
                            item.put( "nickname", jsonArray.getJSONObject( i ).getString( "nickname" ) );
                            item.put( "createdUserId", jsonArray.getJSONObject( i ).getString( "createdUserId" ) );
                            item.put( "threadComments", jsonArray.getJSONObject( i ).getString( "threadComments" ) );
                            item.put( "commentId", jsonArray.getJSONObject( i ).getString( "commentId" ) );
                            item.put( "model", jsonArray.getJSONObject( i ).getString( "model" ) );
                            // Listに詰める
                            itemList.add( item );

                        }
                        // クラスフィールドローカル変数に入れる
                        ThreadViewActivity.this.itemList = itemList;
                        // A new adapter and a new click listener are set on each successful load,
                        // replacing the previous ones.
                        final ListView listView1 = (ListView) findViewById( R.id.listView );
                        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
                        // リストビューのアダプタを継承して生成
                        BaseAdapter adapter = new BaseAdapter() {

                            // get ViewをOverrideしてListViewを作成
                            @Override
                            public View getView( int position, View convertView, ViewGroup parent ) {
                                // リストビューのレイアウトと独自のイベントを駆使して組み立てる
                                View newView = layoutInflater.inflate( R.layout.thread_view_list, null );
                                // Each row is inflated fresh from thread_view_list and filled with
                                // the poster line and the comment text.
                                TextView dateTextView = (TextView) newView.findViewById( R.id.dateTextView );
                                TextView commentTextView = (TextView) newView.findViewById( R.id.commentTextView );

                                // Every field was stored with getString, so each value is a String
                                // even when the JSON held a number.
                                Map<String, Object> item = itemList.get( position );
                                SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
                                // createdDate must be epoch milliseconds in decimal. It is
                                // formatted in the device's default time zone; for example, 0
                                // becomes 1970/01/01 00:00:00 under UTC. A non-numeric value
                                // throws from parseLong while the row is built.
                                Date date = new Date( Long.parseLong( item.get( "createdDate" ).toString() ) );
                                // The header line combines nickname, device model and post time.
                                dateTextView.setText( "投稿者:" + item.get( "nickname" ) + "(" + item.get( "model" ) + ") " + "投稿日時:" + sdf.format( date ) );
                                commentTextView.setText( item.get( "threadComments" ).toString() );

                                return newView;
                            }
                            @Override
                            public Object getItem( int position ) {
                                return itemList.get( position );
                            }
                            @Override
                            public int getCount() {
                                // Row count is the size of this response's list, so an empty array
                                // shows an empty list.
                                return itemList.size();
                            }
                            // idに無意味な値を指定
                            @Override
                            public long getItemId( int position ) {
                                // The position serves as the id; nothing here reads it back.
                                return position;
                            }
                        };
                        // Setting a new adapter resets the scroll state to the top for the new
                        // page.
                        listView1.setAdapter( adapter );

                        listView1.setOnItemClickListener( new AdapterView.OnItemClickListener() {
                          public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                              // 送られてきた整数値に対応する項目をlistViewから取得
                              HashMap<String,Object> comment = (HashMap<String,Object>) itemList.get( position );

                              // createdUserId must parse as an int. The tapped row decides which
                              // dialog, if any, is shown.
                              final int createdUserId = Integer.parseInt( comment.get( "createdUserId" ).toString() );
                              // A tap on the caller's own comment asks whether to delete it.
                              // Comments whose creator id is 1 get no dialog, and all others offer
                              // the poster's village screen.
                              if ( userId == createdUserId ) {
                                  AlertDialog dialog = new AlertDialog.Builder(
                                      new ContextThemeWrapper( ThreadViewActivity.this, R.style.MyDialogTheme )
                                  ).setTitle( "" )
                                  .setMessage( "コメントを削除しますか？" )
                                  .setNegativeButton( "キャンセル", null )
                                  .setPositiveButton( "削除", new DialogInterface.OnClickListener() {
                                  public void onClick( DialogInterface dialog, int which ) {

                                      // Sends the delete request in the background. The comment id
                                      // comes from the map captured when the row was tapped.
                                      final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                          String result = "";
                                          @Override
                                          protected Void doInBackground( Void... params ) {
                                              SharedPreferences prefs = getSharedPreferences(
                                                  getText( R.string.prefs_name ).toString(), Context.MODE_PRIVATE
                                              );

                                              // HTTPとサーバUrlでURLを作成
                                              String url = getText( R.string.http ).toString() + getText( R.string.serverUrl ).toString() + "/myojiYayoiWeb/threadCommentDelete.htm?";
                                              try {
                                                  // パラメータを格納するリスト
                                                  List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                                                  // パラメータ（変数名と値のセット）を追加
                                                  postParams.add( new BasicNameValuePair( "threadId", Integer.toString( threadId ) ) );
                                                  // The stored commentId string is passed through as
                                                  // it is, without parsing.
                                                  postParams.add( new BasicNameValuePair( "threadCommentId", comment.get( "commentId" ).toString() ) );
                                                  postParams.add( new BasicNameValuePair( "email", prefs.getString( getText( R.string.email ).toString(), "" ) ) );
                                                  postParams.add( new BasicNameValuePair( "hashedPassword", prefs.getString( getText( R.string.password ).toString(), "" ) ) );

                                                  NetworkUtil nu = new NetworkUtil();
                                                  // The request goes through doGetHttp like the other
                                                  // calls. Any exception leaves result empty, which is
                                                  // reported as a failed delete.
                                                  nu.doGetHttp( url, postParams );
                                                  result = nu.getData();
                                              } catch( Exception e ) {
                                                  e.printStackTrace();
                                              }
                                              return null;
                                          }
                                          @Override
                                          protected void onPostExecute( Void params ) {
                                              try {
                                                  // 結果が存在しない場合空文字での判定
                                                  if ( result != null && result.equals( "success" ) ) {
                                                      // アラート
                                                      AlertDialog dialog = new AlertDialog.Builder(
                                                          new ContextThemeWrapper( ThreadViewActivity.this, R.style.MyDialogTheme )
                                                      )
                                                      .setTitle( "削除完了" )
                                                      .setMessage( "削除完了しました" )
                                                      .setNegativeButton( "OK", new DialogInterface.OnClickListener() {
                                                          // Pressing OK reloads the thread and the current
                                                          // page with the search box's text, so the deleted
                                                          // comment disappears.
                                                          public void onClick( DialogInterface dialog, int which ) {
                                                              final EditText edittext = (EditText) findViewById( R.id.searchWordEditText );
                                                              // 一覧再取得
                                                              getData( edittext.getText().toString() );
                                                          }
                                                      } )
                                                      .show();
                                                      // The success dialog can only be closed by its OK
                                                      // button, which is what triggers the reload.
                                                      dialog.setCanceledOnTouchOutside( false );

                                                  } else {
                                                      // Any reply other than exactly "success", including
                                                      // an empty one, shows the retry notice. The list is
                                                      // not reloaded.
                                                      AlertDialog dialog = new AlertDialog.Builder(
                                                          new ContextThemeWrapper( ThreadViewActivity.this, R.style.MyDialogTheme )
                                                      )
                                                      .setTitle( "お知らせ" )
                                                      .setMessage( "削除できませんでした。再度お試しください。" )
                                                      .setNegativeButton( "OK", null )
                                                      .show();
                                                      dialog.setCanceledOnTouchOutside( false );
                                                  }
                                              } catch( Exception e ) {
                                                  // A failure while building the dialogs is only
                                                  // printed.
                                                  e.printStackTrace();
                                              }
                                          }
                                          @Override
                                          protected void onPreExecute() { }
                                      };
                                      //並列実行
                                      task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

                                  }
                              } )
                              .show();
                              dialog.setCanceledOnTouchOutside( false );

                              } else if ( createdUserId != 1 ) {
                                  // For another user's comment, offers to open that poster's
                                  // village screen.
                                  AlertDialog dialog = new AlertDialog.Builder(
                                      new ContextThemeWrapper( ThreadViewActivity.this, R.style.MyDialogTheme )
                                  ).setTitle( "" )
                                  .setMessage( "村情報を確認しますか？" )
                                  .setNegativeButton( "キャンセル", null )
                                  .setPositiveButton( "村情報を確認", new DialogInterface.OnClickListener() {
                                  public void onClick( DialogInterface dialog, int which ) {
                                      // 村情報画面に遷移
                                      Intent intent = new Intent( ThreadViewActivity.this, ThreadViewDetailActivity.class );
                                      // The poster's id is passed as an int extra.
                                      intent.putExtra( "userId", createdUserId );
                                      // This screen is not finished here, so going back returns to
                                      // the same thread and page.
                                      startActivity( intent );
                                  }
                              } )
                              .show();
                              dialog.setCanceledOnTouchOutside( false );
                              }
                          }
                        } );
                    }
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
            }
            @Override
            protected void onPreExecute() { }
        };
        //並列実行
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }
}
