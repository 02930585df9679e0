/*
 * Lists the bulletin board's discussion threads one page at a time, fetched as JSON from the game
 * server. onCreate opens the data and user databases, wires the header and menu buttons, then
 * calls getThread. getThread runs a background request for the current page, shows progress dialog
 * 0 while it runs, and rebuilds the list from the parsed rows. The next and previous buttons
 * change page and call getThread again. Tapping a row, creating a thread or opening help starts
 * another activity and finishes this one.
 */
package net.elvonex.myojiYayoi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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

public class ThreadListActivity extends TemplateGameMainActivity {

	/** データベース */
	MyojiYayoiData myojiYayoiData;
	/** データベース */
	SQLiteDatabase myojiYayoiDataDb;
	/** ユーザデータベース */
	MyojiYayoiUserData myojiYayoiUserData;
	/** ユーザデータベース */
	SQLiteDatabase myojiYayoiUserDataDb;

	int userId;

	//一覧情報
    List itemList;

	/** データ取得進捗ダイアログ */
	private ProgressDialog progressDialog;

	int threadId = 1;
	/**
	 * One-based page number sent as the "page" request parameter; next and previous change it only
	 * by one at a time.
	 */
	int page = 1;

	/* (非 Javadoc)
	 * @see net.elvonex.myojiYayoi.TemplateGameMainActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// レイアウトをコンテンツView に設定
		setContentView(R.layout.thread_list);

        //スレッド関連---------------------------------------------------------------------------------------------------------------------

        //AsyncTaskクラスを事前に読み込む
        try {
            // Class.forName loads and initializes AsyncTask here on the UI thread, before
            // getThread creates its first task.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) { }

		//DB接続関連
		//データ
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		// Only readable handles are kept; the code shown here reads neither database, and the list
		// comes from the server alone.
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		//ユーザ
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		//イベントリスナー関連---------------------------------------------
		//ヘルプボタン押下　イベントリスナー
		Button button = (Button)findViewById(R.id.faqButton);
	    button.setOnClickListener(faqListener);
		//次ページボタン押下　イベントリスナー
		button = (Button)findViewById(R.id.nextButton);
	    button.setOnClickListener(nextListener);
		//前ページボタン押下　イベントリスナー
		button = (Button)findViewById(R.id.previousButton);
	    button.setOnClickListener(previousListener);
		//スレッド作成ボタン押下　イベントリスナー
		button = (Button)findViewById(R.id.createThreadButton);
	    button.setOnClickListener(createThreadListener);

		//メインメニューボタン押下　イベントリスナー
		ImageButton imageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
	    imageButton.setOnClickListener(menuMainListener);

		//村ボタン押下　イベントリスナー
	    imageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
	    imageButton.setOnClickListener(menuVillageListener);

		//ランキングボタン押下　イベントリスナー
	    imageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
	    imageButton.setOnClickListener(menuRankingListener);

		//課金ボタン押下　イベントリスナー
	    imageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
	    imageButton.setOnClickListener(menuChargeListener);

		//使い方ボタン押下　イベントリスナー
	    imageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
	    imageButton.setOnClickListener(menuHowToUseListener);

		//掲示板ボタン押下　イベントリスナー
	    imageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
	    imageButton.setOnClickListener(menuBbsListener);

		//掲示板設定---------------------------------------------------------------------------------------------------------------------------------------
    	getThread();

	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	//スレッド一覧
    private void getThread() {
	    // Uses the thread pool executor, so a fetch started by next or previous can run alongside
	    // one still in progress.
	    new AsyncTask<Void, Void, Void>() {
	        String result = "";

	        protected void onPreExecute() {
	        	// Id 0 makes onCreateDialog build and store progressDialog, which onPostExecute
	        	// then dismisses; without this call that field would still be null there.
	        	showDialog(0);
	        }

	        protected Void doInBackground(Void... params) {
	           	// The base URL is the concatenation of two string resources, so a change of server
	           	// needs only resource edits.
	           	String url = getText(R.string.http).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/threadListJSON.htm?";

	        	try {
	        		List<NameValuePair> postData = new ArrayList<NameValuePair>();
	        		postData.add( new BasicNameValuePair("theme", "01"));
	        		// Theme is fixed to "01", so only that board's threads are requested; page
	        		// selects which slice the server returns.
	        		postData.add( new BasicNameValuePair("page", Integer.toString(page)));

	        		NetworkUtil nu = new NetworkUtil();
	        		nu.doGetHttp(url, postData);
	        		// If the request throws, result keeps its initial empty string, so
	        		// onPostExecute parses nothing and leaves the current list as it is.
	        		result = nu.getData();
	        	} catch (Exception ex) {
	        		ex.printStackTrace();
	        	}
	            return null;
	        }

	        protected void onPostExecute(Void v) {
	        	progressDialog.dismiss();
	        	List tableList = new ArrayList();

	        	try {
	        		// An empty body or the literal "fail" is treated as no data, and the previous
	        		// page's rows stay on screen.
	        		if (result != null && result.length() != 0 && !(result.equals("fail"))) {
	        			JSONArray jsonArray = new JSONArray(result);

	        			for(int i = 0 ; i < jsonArray.length(); i++) {
	        				Map<String,Object> tableLine = new HashMap<String,Object>();
	        				// Each field is read with getString, so a missing key throws
	        				// JSONException and that page's rows are not shown at all.
	        				tableLine.put("updatedDate", (jsonArray.getJSONObject(i).getString("updatedDate")));
	        				tableLine.put("nickname", jsonArray.getJSONObject(i).getString("nickname"));
		        			tableLine.put("threadComments", jsonArray.getJSONObject(i).getString("threadComments"));
		        			tableLine.put("threadTitle", jsonArray.getJSONObject(i).getString("threadTitle"));
			        		tableLine.put("threadId", jsonArray.getJSONObject(i).getString("threadId"));
	        				tableList.add(tableLine);
	        			}

	        			// itemList is replaced only after every row has parsed, and both the
	        			// adapter and the next button read it.
	        			itemList = tableList;

	        			ListView listView = (ListView)findViewById(R.id.listView);
	            		final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

	            		// The adapter reads itemList on each call, so its count and rows follow
	            		// whatever list was last assigned.
	            		BaseAdapter baseAdapter = new BaseAdapter() {
	            			public View getView(int position, View convertView, ViewGroup parent) {
	            				View view = layoutInflater.inflate(R.layout.thread_list_list, null);
	            				TextView textView =  (TextView) view.findViewById(R.id.dateTextView);
	            				TextView titleView =  (TextView) view.findViewById(R.id.titleTextView);

	            			   	Map item = (Map) itemList.get(position);
	            				// updatedDate is taken as epoch milliseconds and formatted in the
	            				// device's default time zone; for example "1000" is one second
	            				// after the epoch.
	            				textView.setText("最終投稿日:" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(Long.parseLong(item.get("updatedDate").toString()))));
	            				titleView.setText(item.get("threadTitle").toString());
	            				return view;
	            			}

	            			public Object getItem(int position) {
	            				return itemList.get(position);
	            			}

	            			public int getCount() {
	            				return itemList.size();
	            			}

	            			public long getItemId(int position) {
	            				return position;
	            			}
	            		};

	            		// Adapterを通して、ListViewにデータをセット
	            		listView.setAdapter(baseAdapter);

	            		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            				HashMap item = (HashMap) itemList.get(position);
	            				// threadId comes back from JSON as a string and is parsed to int;
	            				// text that is not an integer throws NumberFormatException.
	            				int selectedThreadId = Integer.parseInt(item.get("threadId").toString());

	                				Intent intent = new Intent(ThreadListActivity.this,ThreadViewActivity.class);
	                				intent.putExtra("threadId", selectedThreadId);
	                				startActivity(intent);
		                			// Finishing this screen means the thread view has to start a
		                			// new list activity to return here, and the list is then
		                			// fetched again from page 1.
		                			ThreadListActivity.this.finish();
	            			}
	            		});
	        		}

	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        	}
	        }
	    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	@Override
	protected Dialog onCreateDialog(int id) {

		// Ids other than 0 are passed on to the superclass's result.
		Dialog dialog = super.onCreateDialog(id);
		if(id == 0){
			// A new spinner is built each time the framework asks for dialog 0, and the field
			// keeps the latest one.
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

    //イベントリスナー--------------------------------------------------------------------------------------------------------------

    // ヘルプボタン押下　イベントリスナー ボタン押下時の動作
    View.OnClickListener faqListener = new View.OnClickListener() {
        public void onClick(View v) {
      		// Help, thread view and thread creation each replace this screen rather than stacking
      		// on top of it.
      		Intent intent = new Intent(ThreadListActivity.this,HowToUseActivity.class);
    		startActivity(intent);
			ThreadListActivity.this.finish();
        }
    };


    // nextボタン押下　イベントリスナー ボタン押下時の動作
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(View v) {

        	//1ページ分(10件)あるときだけ次ページへ進み、前ページボタンを有効にする
        	if (itemList != null && itemList.size() == 10) {
        		// Only a full page of 10 rows counts as a sign that more may follow; with, say, 7
        		// rows on page 2 the click does nothing, and with 10 rows page becomes 3.
        		page = page + 1;
    			Button button = (Button)findViewById(R.id.previousButton);
    		    button.setEnabled(true);
        		getThread();
        	}
        }
    };

    // previousボタン押下　イベントリスナー ボタン押下時の動作
    View.OnClickListener previousListener = new View.OnClickListener() {
        public void onClick(View v) {
        	  //2ページ目以降のときだけ前ページへ戻り、次ページボタンを有効にする
        	if (page > 1) {
    			// On page 1 the guard blocks this, so page never goes below 1.
    			page = page - 1;
    			Button button = (Button)findViewById(R.id.nextButton);
    		    button.setEnabled(true);
                getThread();
        	}
        }
    };

    // スレッド作成ボタン押下　イベントリスナー ボタン押下時の動作
    View.OnClickListener createThreadListener = new View.OnClickListener() {
        public void onClick(View v) {
    		// Starts the thread creation screen and closes the list, so returning needs a fresh
    		// ThreadListActivity.
    		Intent intent = new Intent(ThreadListActivity.this,ThreadCreateActivity.class);
    		startActivity(intent);
			ThreadListActivity.this.finish();
        }
    };

}
