/*
 * Runs the game's settings screen: a six-row list whose taps are dispatched by row position to the
 * my-page screen, cloud backup, cloud restore, a help page, an external inquiry page, or nothing
 * for the version row. Backup posts the preference values and a password-protected zip of the user
 * SQLite database file to the server. Restore fetches the account JSON, downloads that user's zip,
 * swaps the extracted database in for the live file, then rewrites the preferences from the JSON.
 * Both network jobs run on the AsyncTask thread pool and report only through dialogs built in
 * onPostExecute. They need the database handle opened in onCreate, because each takes the database
 * file path from it.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.hishidama.zip.ZipEntry;
import jp.hishidama.zip.ZipOutputStream;

import net.lingala.zip4j.ZipFile;
import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.string.StringUtil;

import org.json.JSONObject;

/**
 * Activity for the settings list; every network call here runs inside an AsyncTask, and results
 * reach the UI only in onPostExecute.
 */
public class PreferenceActivity extends TemplateActivity{
	
	
	
	private static final String 	SENDER_ID = "YOUR_SENDER_ID";
	
	String prefsEmail = "";
	
	String email;
	String hashedPassword;
	
	String oldregId = "";
	
	String str;
	
	String appName = "myojiYayoi";
	
	ListView listView;
	
	/**
	 * FROM and TO are matched by index for SimpleAdapter: a row's "title" value goes into
	 * preferenceTitle and its "caption" value into preferenceCaption, so both arrays must keep the
	 * same order and length.
	 */
	private static final String [] FROM = {
		"title" ,
		"caption" ,
	};
	
	private static final int [] TO = {
		R.id.preferenceTitle ,
		R.id.preferenceCaption ,
	};
	
	/**インスタンスを取得**/
	MyojiYayoiUserData myojiYayoiUserData;
	
	/**読取り専用のDBオブジェクト**/
	SQLiteDatabase myojiYayoiUserDataDb;
	
	
	/**
	 * Created in restore's onPreExecute and dismissed in its onPostExecute; a new dialog replaces
	 * the field on each restore run.
	 */
	private ProgressDialog progressDialog;

	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent){
			intent.getExtras().getString("hoge");
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try{
	        // Lifts the StrictMode thread checks for the calling thread; any exception while
	        // building or setting the policy is ignored and creation continues.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	        StrictMode.setThreadPolicy(policy);
		}catch(Exception e){
		}
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preference);
		
		// The user-data helper is a shared instance; the database opened here is used in this
		// class only for its file path, which backup zips and restore overwrites.
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,this.getResources().getAssets());
		//インスタンスを取得
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		// Must follow setContentView, because change() looks up the list view in the inflated
		// layout.
		change();
		
		//「閉じる」ボタン
		((Button)findViewById(R.id.closeButton)).setOnClickListener(closeListener);
	
	}

	
	protected void onResume(){
		super.onResume();
		
		// Starts or continues the settings-screen music each time the activity comes to the
		// foreground.
		BgmManager.newIntance(this).playSound(R.raw.mugen_emaki);
		

	}
	
	
	protected void onPause(){
		super.onPause();
		//BGMの停止を要求する
		BgmManager.newIntance(this).setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
		
		
	}

	public void onStop(){
		super.onStop();
		//BGMの停止が要求されていれば現在再生されているBGMを終了させる
		if(BgmManager.newIntance(this).getMode() == BgmManager.BgmManagerState.STOP_REQUESTED){
			// Passing -1 stops playback; if the mode was changed between pause and stop, the music
			// is left playing.
			BgmManager.newIntance(this).playSound(-1);
		}
	}

	
	protected void onStart(){
		super.onStart();
	    
	}
	
	
    
	/**
	 * 設定画面の一覧を作る
	 */
	private void change(){
		
		//プリファレンスデータの取得
		SharedPreferences pref = getSharedPreferences(this.getText(R.string.prefs_name).toString(),MODE_PRIVATE);
		
		//前回登録時のIDの読み込み
		pref.getString("oldregId", "");
		
		// Builds six maps in the order they are shown, so item index equals the position seen by
		// the click listener below; inserting or reordering a row means renumbering the switch
		// cases.
		listView = (ListView)findViewById(R.id.preferenceListView);
		List<Map<String,String>> data = new ArrayList<Map<String,String>>();
		
		Map<String,String> item = new HashMap<String,String>();
		
		item.put("title","マイページ");
		item.put("caption","ニックネームの変更等を行います");
		data.add(item);

		item = new HashMap<String,String>();
		item.put("title", "データをバックアップ");
		item.put("caption","他端末へデータを引き継ぎします");
		data.add(item);
		
		item = new HashMap<String,String>();
		item.put("title", "データを引き継ぐ");
		item.put("caption","他端末でバックアップしたデータを引き継ぎます");
		data.add(item);

		item = new HashMap<String,String>();
		item.put("title","データ引き継ぎ方法");
		item.put("caption", "データ引き継ぎの方法はこちらをご覧ください");
		data.add(item);
		
		
		item = new HashMap<String,String>();
		item.put("title", "お問い合わせ");
		item.put("caption", "お問い合わせページに移動します");
		data.add(item);
		
		// If the package lookup fails the version stays empty, so the last row shows a blank
		// caption rather than failing.
		String version = "";
		try {
			PackageInfo packageinfo = this.getPackageManager().getPackageInfo(this.getPackageName() , 0);
			version = packageinfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		item = new HashMap<String,String>();
		item.put("title","バージョン");
		item.put("caption", version);
		data.add(item);

		// The application context is enough here, since the adapter only inflates the plain row
		// layout.
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext() ,
												  data ,
												  R.layout.preference_list,
												  FROM ,
												  TO);
		
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Preferences are reread on each tap so that an email saved by another screen,
				// such as after a restore, is seen right away.
				SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
				
	    		// Positions 0 to 4 are handled; position 5, the version row, has no case, so
	    		// tapping it does nothing.
	    		switch(position){
	    		case 0://ユーザー情報の変更(ユーザーマイページへ遷移する)
	    			
	    			//登録されたメールアドレスが無い場合は遷移させない
	    	    	if(prefs.getString(PreferenceActivity.this.getText(R.string.email).toString() , "").length() != 0){
	    	    		
		    			//ユーザーマイページ画面へ遷移
	    	    		Intent intent = new Intent(PreferenceActivity.this , UserMyPageActivity.class);
	    	    		PreferenceActivity.this.startActivity(intent);
	    			}else{
	    				ContextThemeWrapper mcontext = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	    				new AlertDialog.Builder(mcontext)
	    				.setTitle("お知らせ")
	    				.setMessage("まだ村が作られていません。村を作ると、マイページで情報の変更ができます。")
	    				.setNegativeButton("OK" , null)
	    				.show()
	    				.setCanceledOnTouchOutside(false);
	    			}
	    			break;
	    		// Backup is offered only once an email is stored; the real work starts in
	    		// backupListener when OK is pressed.
	    		case 1:
	    			//データのバックアップ
	    			//登録されたメールアドレスが無い場合はバックアップしない
	    	    	if(prefs.getString(PreferenceActivity.this.getText(R.string.email).toString() , "").length() != 0){
	
	    	    		new AlertDialog.Builder(new ContextThemeWrapper(PreferenceActivity.this , R.style.MyDialogTheme))
		        				.setTitle("データをバックアップ")
		        				.setMessage("他の端末へゲームを引き継ぐため、データをバックアップします。\nよろしいですか？")
		        				.setNegativeButton("キャンセル" , null)
		        				.setPositiveButton("OK" , new backupListener())
		        				.show()
		        				.setCanceledOnTouchOutside(false);
	    	    	}else{
	    				ContextThemeWrapper mcontext = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	                    new AlertDialog.Builder(mcontext)
	    				.setTitle("お知らせ")
	    				.setMessage("まだ村が作られていません")
	    				.setNegativeButton("OK" , null)
	    				.show()
	    				.setCanceledOnTouchOutside(false);
	    			}
	    			break;
	    		// Restore is allowed with or without a stored email; the two branches build the
	    		// same input dialog and differ only in the warning text shown.
	    		case 2:
	    			//データの引き継ぎ
	    			//登録されたメールアドレスの有無で案内文を変える
	    	    	if(prefs.getString(PreferenceActivity.this.getText(R.string.email).toString() , "").length() != 0){
	
			            
			            //メールアドレス(ユーザーID)とパスワード入力を促すダイアログ
			            ContextThemeWrapper mcontext = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);	      	        		
						// The OK handler calls restore but does not dismiss this dialog, so it
						// stays open behind the progress spinner and the result dialog.
						final Dialog dialog = new Dialog(mcontext);
						dialog.setContentView(R.layout.restore_dialog);
				    	dialog.setTitle("データを引き継ぐ");
				    	((TextView)dialog.findViewById(R.id.messageTextView)).setText("メールアドレス(ユーザーID)とパスワードを入力してください。この端末でプレイしている村の情報は引き継ぎ元の村に置き換えられ、消えてしまいますのでご注意ください。メールアドレス(ユーザーID)は引き継ぎ元端末のマイページでご確認ください。");
				    
				    	((Button)dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener(){
							   public void onClick(View v){
								   // Email and password are passed as typed; restore hashes the
								   // password before it is sent.
								   String email = ((TextView)dialog.findViewById(R.id.emailText)).getText().toString();
								   String password = ((TextView)dialog.findViewById(R.id.passwordText)).getText().toString();
								   
								   //データ引き継ぎ処理を行う
								   restore(email,password);
							   }
			    		});
						
						((Button)dialog.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener(){
							   public void onClick(View v){
								   dialog.dismiss();
							   }
			    		});
				    	dialog.show();
	    			}else{
	    				 //メールアドレス(ユーザーID)とパスワード入力を促すダイアログ
			            ContextThemeWrapper mcontext = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);	      	        		
						final Dialog dialog = new Dialog(mcontext);
						dialog.setContentView(R.layout.restore_dialog);
				    	dialog.setTitle("データを引き継ぐ");
				    	((TextView)dialog.findViewById(R.id.messageTextView)).setText("メールアドレス(ユーザーID)とパスワードを入力してください"
				    			+ "・メールアドレス(ユーザーID)は引き継ぎ元端末のマイページでご確認ください。");
				    
				    	((Button)dialog.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener(){
							   public void onClick(View v){
								   String email = ((TextView)dialog.findViewById(R.id.emailText)).getText().toString();
								   String password = ((TextView)dialog.findViewById(R.id.passwordText)).getText().toString();
								   
								   //データ引き継ぎ処理を行う
								   restore(email,password);
							   }
			    		});
						
						((Button)dialog.findViewById(R.id.cancelButton)).setOnClickListener(new View.OnClickListener(){
							   public void onClick(View v){
								   dialog.dismiss();
							   }
			    		});
				    	dialog.show();
	    			}
	    			break;
	    		// The "name" extra tells the help screen which page to show.
	    		case 3://データ引き継ぎ方法
	    			Intent intentAlias = new Intent(PreferenceActivity.this,HowToUseTopActivity.class);
	    			intentAlias.putExtra("name","faq_restore");
	    			PreferenceActivity.this.startActivity(intentAlias);
	    			break;
	    		// Opening the browser only happens after the confirmation; OkListener acts only on
	    		// the positive button.
	    		case 4: //お問い合わせ
	    			ContextThemeWrapper mcontext = new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme);
	    	    	new AlertDialog.Builder(mcontext)
	    			.setTitle("お問い合わせ")
	    			.setMessage("お問い合わせページに移動します。よろしいですか？(ブラウザが開きます)")
	    			.setPositiveButton("OK" , new OkListener())
	    			.setNegativeButton("キャンセル" , null)
	    			.show()
	    			.setCanceledOnTouchOutside(false);
	    	    	break;
	    		}
			}    		
		});

	}
    
	/**
	 * アプリケーション内のユーザーIDが
	 * 取得できた場合は受け取れるようにする
	 * @return ユーザーID(取得できない場合は0)
	 */
	int getApplicationUserId(){
		
		// Sends the stored email and stored hashed password to the my-page JSON endpoint and
		// returns the USERID from the reply; it blocks on the network, so it is called only from a
		// background task.
		SharedPreferences prefs = getSharedPreferences(this.getText(R.string.prefs_name).toString(),MODE_PRIVATE);
		
		// The base URL is the https resource plus the serverUrl resource, and the same prefix is
		// used by every request in this class.
		String requestURL = PreferenceActivity.this.getText(R.string.https).toString()
							+ PreferenceActivity.this.getText(R.string.serverUrl)
							+ "/myojiYayoiWeb/userMyPageJSON.htm?";
		
		try{
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Keys come from the R.string.email and R.string.password resources, and an absent
			// value is sent as an empty string.
			params.add(new BasicNameValuePair("email",prefs.getString(PreferenceActivity.this.getText(R.string.email).toString(), "")));
			params.add(new BasicNameValuePair("hashedPassword",prefs.getString(PreferenceActivity.this.getText(R.string.password).toString(),"")));
            
            //GET送信
            NetworkUtil networkUtil = new NetworkUtil();
            networkUtil.doGetHttp(requestURL, params);
            String result = networkUtil.getData();

			// A null, empty or literal "fail" reply falls through to return 0, which the caller
			// reads as "no account".
			if(result != null && result.length() != 0 && !result.equals("fail")){
				JSONObject jsonObj = new JSONObject(result);
				// org.json get throws when USERID is missing, so that case reaches the catch and
				// also returns 0, as does a non-numeric value.
				if(jsonObj.get("USERID") != null){
					return jsonObj.getInt("USERID");
				}else{
					return 0;
				}
				
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
     * InputStreamからバイト配列に変換する。
     * 1バイトずつ読み込み、順次配列を作成していく。
     * 
     * @param inputStream InputStream
     * @return バイト配列
     */
    private static byte[] getBytes(InputStream inputStream){
        // 順次配列を作成していく。
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The buffered stream must be flushed before toByteArray, otherwise the last buffered
        // bytes would be missing from the result.
        OutputStream outputStream = new BufferedOutputStream(byteArrayOutputStream);
        try{
            int data = -1;
            // Reads one byte per call until -1; on an IOException the loop stops and the bytes
            // read so far are still returned.
            while ((data = inputStream.read()) != -1){
                outputStream.write(data);
            }
            
        }catch (IOException e){
            e.printStackTrace();
        }finally{
            try{
                outputStream.flush();
                outputStream.close();
                
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
	 * 引数(提供元のユーザーID・パスワード)を受け取る
	 */
	void restore(final String email,final String password){
		// Runs the whole restore on the thread pool: the server lookup, the zip download and the
		// database file swap happen in doInBackground, and only the preference writes and dialogs
		// happen in onPostExecute.
		new AsyncTask<Void,Void,Void>(){
			// Holds the raw JSON reply; onPostExecute treats empty or "fail" as failure, and any
			// exception in the download stage resets it to empty.
			String result = "";
			@Override
			protected void onPreExecute(){
				//プログレスバーのダイアログを表示する
		    	progressDialog = new ProgressDialog(PreferenceActivity.this);
		    	// The spinner message asks the user not to touch the app, because the database
		    	// file is replaced while this runs.
		    	progressDialog.setMessage("引き継ぎしています。\n途中で操作するとデータが破損する事がありますので、そのままお待ちください。");
		    	progressDialog.setIndeterminate(false);
		    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		    	//プログレスの処理を開始
		    	progressDialog.show();
			}
			
			@Override
			protected Void doInBackground(Void... params){
				
				final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
				final SharedPreferences.Editor pref_editor = prefs.edit();

				
				try{
			    	/** 
			    	 * バックアップ・データの上書きを行う
			    	 **/
		    		String requestURL = PreferenceActivity.this.getText(R.string.https).toString()
		    							+ PreferenceActivity.this.getText(R.string.serverUrl)
		    							+ "/myojiYayoiWeb/restoreJSON.htm?";
			    	

			    	try{
		
						List<NameValuePair> paramList = new ArrayList<NameValuePair>();
						paramList.add(new BasicNameValuePair("email",email));
						// The typed password is hashed by StringUtil before sending, and the same
						// hash is used again below as the zip password.
						paramList.add(new BasicNameValuePair("hashedPassword",StringUtil.encryptionPassword(password)));
						// Parameters are URL-encoded as UTF-8 and appended after the "?" already
						// at the end of requestURL, e.g. email=a%40b.c&hashedPassword=....
						String inParam = URLEncodedUtils.format(paramList, "UTF-8");
			            HttpGet request = new HttpGet(requestURL + inParam);
						request.setHeader("ClientName" , "myojiAndroid");
			            BasicHttpParams httpParams = new BasicHttpParams();
			
			            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			            HttpConnectionParams.setSoTimeout(httpParams, 50000);
			
			            // A new default client is created for this single request.
			            HttpResponse response = HttpClients.createDefault().execute(request);
			            
						// Any status other than 200 throws, which the inner catch turns into an
						// empty result and the failure dialog.
						if(response.getStatusLine().getStatusCode()== HttpStatus.SC_OK) {
					        result = EntityUtils.toString(response.getEntity(),"UTF-8");
						}else{
							throw new Exception("");
						}
	
						// Only a real reply leads to the download; a "fail" reply skips the file
						// work and still ends in the failure dialog.
						if(result != null && result.length() != 0 && !result.equals("fail")){
	
							//SQLiteDB
							String pathName = myojiYayoiUserDataDb.getPath();
							// The live database file: its parent folder is the extraction target,
							// and the file itself is overwritten by the restored copy.
							File tobeDeletedFile = new File(pathName);
							
							JSONObject jsonObj = new JSONObject(result);
							
	
							// The archive path is built from the userId field of the reply, e.g.
							// userId 42 gives .../myojiYayoiWeb/userDb/42.zip.
							URL url = new URL(PreferenceActivity.this.getText(R.string.https).toString() + PreferenceActivity.this.getText(R.string.serverUrl)+"/myojiYayoiWeb/userDb/"+jsonObj.getString("userId")+".zip");
							HttpURLConnection con = (HttpURLConnection)url.openConnection();
				            con.setAllowUserInteraction(false);
				            // Redirects are followed, so a 200 from the final location counts as
				            // success.
				            con.setInstanceFollowRedirects(true);
				            con.setRequestMethod("GET");
				            con.connect();
				            final int HTTP_OK = 200;
				            // A non-200 status throws before any file is written, so the current
				            // database is kept.
				            if (con.getResponseCode() != HTTP_OK) {
				            	throw new Exception();
				            }
	
								
							//データの読み込みを行う
				    		DataInputStream dis = new DataInputStream(con.getInputStream());
				    		
				    		//ダウンロードするファイル先を決める。
		        			File outputFile = new File(PreferenceActivity.this.getFilesDir(), "download.zip");
				    		
		        			//出力ストリームを取得して、ファイルに出力していく。
				    		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(
                                    new FileOutputStream(outputFile.getAbsolutePath())));
				    		
				    		// Copies the body in 4 KB chunks into download.zip in the app files
				    		// folder; read returns -1 at end of stream.
				    		byte[] buffer = new byte[1024 * 4];
	
				    		int readByte;
	
				    		while (-1 != (readByte = dis.read(buffer))) {
				    			dos.write(buffer, 0, readByte);
				    		}
				    		//ストリームを閉じる。
				    		dis.close();
				    		dos.close();
				    		
				    		//ダウンロードしたzipを解凍する
				    		ZipFile zipFile = new ZipFile(outputFile);
				    		// An encrypted archive is opened with the same hashed password that
				    		// was sent to the server.
				    		if(zipFile.isEncrypted()) zipFile.setPassword(StringUtil.encryptionPassword(password).toCharArray());
				    		
				    		// Extracts every entry into the database folder, so the yayoidb.sql
				    		// entry written by backup lands next to the live database.
				    		zipFile.extractAll(tobeDeletedFile.getParent());
				    		
				    		File untargetedFile = new File(tobeDeletedFile.getParent(),"yayoidb.sql");
				    		// When the live file is itself named yayoidb.sql, extraction has
				    		// already overwritten it and no rename is needed; otherwise the old
				    		// file is deleted and the extracted one takes its name.
				    		if(untargetedFile.exists() && !untargetedFile.equals(tobeDeletedFile)){
				    			if(tobeDeletedFile.exists()) tobeDeletedFile.delete();
				    			untargetedFile.renameTo(tobeDeletedFile);
				    		}
				    		
				    		//仕事が終わったのでdownloadを消す
				    		if(outputFile.exists()) outputFile.deleteOnExit();
	
						}
					}catch(Exception e){
						// Any failure in the lookup, download or extraction clears result, so
						// onPostExecute shows the failure dialog instead of writing preferences.
						e.printStackTrace();
						result = "";
						}
				}catch(Exception e){
				}

		    	return null;
			}
				
			@Override
			protected void onPostExecute(Void v){
				try{
			    	// The spinner is dismissed first so that the result dialog is not hidden
			    	// behind it.
			    	if(progressDialog != null && progressDialog.isShowing()){
			    		progressDialog.dismiss();
			    	}
			    	// Same success test as in doInBackground; an empty result here also covers
			    	// failures cleared by the catch there.
			    	if(result != null && result.length() != 0 && !result.equals("fail")){
						final SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
						final SharedPreferences.Editor pref_editor = prefs.edit();

		    			// Every field read below must be present in the reply, or getString throws
		    			// and the catch shows the failure dialog.
		    			JSONObject jsonObj = new JSONObject(result);
		    			
		    			// These keys are literal names, unlike the resource-based keys used by the
		    			// list screen and by getApplicationUserId.
		    			pref_editor.putString("email" , jsonObj.getString("email"));
		    			pref_editor.putString("password" , jsonObj.getString("password"));
		    			pref_editor.putString("nickname" , jsonObj.getString("nickname"));
		    			pref_editor.putString("myoji" , jsonObj.getString("myoji"));
		    			pref_editor.putString("sex", jsonObj.getString("sex"));
		    			pref_editor.putString("spouseKind",jsonObj.getString("spouseKind"));
		    			pref_editor.putString("spouseName",jsonObj.getString("spouseName"));
		    			// Numbers arrive as strings and are parsed; a non-numeric value throws
		    			// before commit, so no preference is saved, even though the database file
		    			// was already replaced in doInBackground.
		    			pref_editor.putInt("officeRank", Integer.parseInt(jsonObj.getString("officeRank")));
		    			pref_editor.putString("ineFace", jsonObj.getString("ineFace"));
		    			pref_editor.putString("ineFace2", jsonObj.getString("ineFace2"));
		    			pref_editor.putInt("mapSize", Integer.parseInt(jsonObj.getString("mapSize")));
		    			pref_editor.putInt("map2Size", Integer.parseInt(jsonObj.getString("map2Size")));
		    			
		    			// The time fields are copied as longs with the same key names that backup
		    			// reads through convertSharedPreferences.
		    			pref_editor.putLong("evalDialogTime",Long.parseLong(jsonObj.getString("evalDialogTime")));
		    			pref_editor.putLong("yamatoTime", Long.parseLong(jsonObj.getString("yamatoTime")));
		    			pref_editor.putLong("bootTime", Long.parseLong(jsonObj.getString("bootTime")));
		    			pref_editor.putLong("lastBootTime", Long.parseLong(jsonObj.getString("lastBootTime")));
		    			pref_editor.putLong("battleTime", Long.parseLong(jsonObj.getString("battleTime")));
		    			pref_editor.putLong("godTime", Long.parseLong(jsonObj.getString("godTime")));
		    			pref_editor.putLong("visitTime", Long.parseLong(jsonObj.getString("visitTime")));
		    			pref_editor.putLong("lastCommingUpTime", Long.parseLong(jsonObj.getString("lastCommingUpTime")));
		    			pref_editor.putLong("lastCommingUpTime2", Long.parseLong(jsonObj.getString("lastCommingUpTime2")));
		    			pref_editor.putLong("shamanTime", Long.parseLong(jsonObj.getString("shamanTime")));
		    			pref_editor.putLong("exorcistTime", Long.parseLong(jsonObj.getString("exorcistTime")));
		    			pref_editor.putLong("comeOverTime", Long.parseLong(jsonObj.getString("comeOverTime")));
			    		
		    			// commit writes synchronously, so the values are stored before the points
		    			// are handled and before any dialog can close the app.
		    			pref_editor.commit();
		    			
		    			// Parsed before either dialog is built so that both branches can store the
		    			// same value.
		    			final long inePoints = Long.parseLong(jsonObj.getString("inePoints"));
		    			//現在のinePointを読み込む
						IneCrypt.getInePoints(PreferenceActivity.this);
		    			
				    	// On API 26 and above the points are saved at once and OK ends the whole
				    	// process with System.exit(0); below 26 they are saved only when OK is
				    	// tapped, and the activity then finishes.
				    	if(Build.VERSION.SDK_INT >= 26){
				    		IneCrypt.setInePoints(PreferenceActivity.this,inePoints);
				    		new AlertDialog.Builder(
				    				new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme))
			    					.setTitle("引き継ぎ完了")
			    					.setMessage("データの引き継ぎが完了しました。一旦アプリを終了しますので、再度起動してください。")
			    					.setPositiveButton("OK" ,  new DialogInterface.OnClickListener(){
			    						@Override
			    						public void onClick(DialogInterface dialog , int which){
			    							//アプリを終了する
			    			            	System.exit(0);
			    						}
			    					})
					    			.show()
			    					.setCanceledOnTouchOutside(false);
				    			    	}else{
				    			    		
				    			    		// Both setCancelable(false) and
				    			    		// setCanceledOnTouchOutside(false) are set so that
				    			    		// only OK can close this dialog, and tapping OK is
				    			    		// what saves the points.
				    			    		new AlertDialog.Builder(
				    			    				new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme))
	    					    					.setTitle("引き継ぎ完了")
	    					    					.setMessage("データの引き継ぎが完了しました。弥生村をお楽しみください！")
	    					    					.setCancelable(false)
	    					    					.setPositiveButton("OK" , new DialogInterface.OnClickListener(){
	    					    						@Override
	    					    						public void onClick(DialogInterface dialog , int which){
	    					    							//inePointの保存を行う
	    					    							IneCrypt.setInePoints(PreferenceActivity.this,inePoints);
	    					    							
	    												    //画面を閉じる
	    												    PreferenceActivity.this.finish();
	    					    						}
	    					    					})
								    				.show()
								    				.setCanceledOnTouchOutside(false);
				    			}
			    	}else{
			    		// A reply that is empty or "fail" ends here; the same message is used for
			    		// exceptions below.
			    		new AlertDialog.Builder(
			    				new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme))
		    					.setTitle("お知らせ")
		    					.setMessage("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
		    					.setPositiveButton("OK" , null)
				    			.show()
				    			.setCanceledOnTouchOutside(false);
			    	}
				}catch(Exception e){
					e.printStackTrace();
			    	// Reached when a field is missing or unparsable, or when any dialog or
			    	// preference call throws.
			    	new AlertDialog.Builder(
			    			new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme))
		    					.setTitle("お知らせ")
		    					.setMessage("引き継ぎが出来ませんでした。パスワードが正しいことをご確認の上、電波の良い所でお試しください。")
		    					.setPositiveButton("OK" , null)
				    			.show()
				    			.setCanceledOnTouchOutside(false);
				}

			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
    
	/**
	 * Bound to the close button in onCreate; finishing returns to the previous screen.
	 */
	View.OnClickListener closeListener = new View.OnClickListener(){
		public void onClick(View v){
			finish();
		}
	};
	
	
	/**
	 * Handles the inquiry confirmation: only BUTTON_POSITIVE opens the inquiry page in a browser
	 * through ACTION_VIEW, and any other button just returns.
	 */
	public class OkListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which){
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
				
				//お問い合わせページ移動
	    	    String url = "https://www2.game-inquiry.example/gameInquiryOther/main.htm?app=myojiYayoi&os=Android";
	    	    
	    	    Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				
	    	    startActivity(intent2);
				break;
			}
			return;
		}
	}
	
	
	/**
	 * Runs the backup only when the positive button of the backup confirmation is pressed.
	 */
	public class backupListener implements DialogInterface.OnClickListener{
		public void onClick(DialogInterface dialog, int which){
			switch(which){
			case DialogInterface.BUTTON_POSITIVE:
			
	    	  //データのバックアップ
				new AsyncTask<Void,Void,Void>(){
					
					// Set only from a 200 reply; left empty means failure, and onPostExecute also
					// treats the literal "fail" as failure.
					String result = "";
					
					// errorMseg and responseMesg are only written inside this task; the dialogs
					// decide on result alone.
					String errorMseg;
					String responseMesg;
					
					@Override
					protected void onPreExecute(){
						
					}
					
					@Override
					protected Void doInBackground(Void... params){
						// A 0 from the server lookup ends the task with result still empty, so the
						// failure dialog is shown and nothing is uploaded.
						if(getApplicationUserId() == 0){
				    		return null;
				    	}
						
						SharedPreferences prefs = getSharedPreferences(PreferenceActivity.this.getText(R.string.prefs_name).toString(),MODE_PRIVATE);
						
				    	try{
				            
				      	    	/** 
				      	    	 * バックアップを行う
				      	    	 **/
			    	    		String requestURL = PreferenceActivity.this.getText(R.string.https).toString()+ PreferenceActivity.this.getText(R.string.serverUrl).toString()+"/myojiYayoiWeb/backup.htm";
			      	    	    // A new default client per backup; the request carries the same
			      	    	    // ClientName header as restore.
			      	    	    HttpClient httpClient = HttpClients.createDefault();
				              	HttpPost request = new HttpPost(requestURL);
			    	    	    request.setHeader("ClientName" , "myojiAndroid");
				              	          
				              	//マルチパートで送信する
				              try {
				            
				            	  // Every text part is sent as text/plain in UTF-8, so names with
				            	  // Japanese characters keep their encoding.
				            	  ContentType contentType = ContentType.create("text/plain",Consts.UTF_8);
				            	  MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				            	  // Browser-compatible mode writes only the part headers that form
				            	  // uploads normally use.
				            	  entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				            
				            	  //文字コードをUTF-8に設定する
				            	  entityBuilder.setCharset(Charset.forName("UTF-8")); 
				            
				            	  /**
				            	   * 送信するもの
				            	   * ユーザー情報
				            	   * email , password , nickname , sex , spouseKind(配偶者の種類) , spouseName (配偶者の名前) , myoji
				            	   * 
				            	   * inePoints , officeRank , ineFace , ineFace2 , mapSize , map2Size
				            	   * 
				            	   * 各種時間
				            	   */
				            	  String email         = "";
				            	  // Defaults mirror the stored defaults: strings stay empty,
				            	  // officeRank and every time stay "0", so each of the 25 text
				            	  // parts is always sent.
				            	  String password      = "";
				            	  String nickname      = "";
				            	  String sex           = "";
				            	  String spouseKind    = "";
				            	  String spouseName    = "";
				            	  String myoji 		   = "";
				            	  String inePoints     = "";
				            	  String officeRank    = "0";
				            	  String ineFace       = "";
				            	  String ineFace2      = "";
				            	  String mapSize       = "";
				            	  String map2Size      = "";
				            	  
				            	  String evalDialogTime = "0";
				            	  String yamatoTime     = "0";
				            	  String bootTime       = "0";
				            	  String lastBootTime   = "0";
				            	  String battleTime     = "0";
				            	  String godTime        = "0";
				            	  String visitTime      = "0";
				            	  String lastCommingUpTime     = "0";
				            	  String lastCommingUpTime2    = "0";
				            	  String shamanTime     = "0";
				            	  String exorcistTime   = "0";
				            	  String comeOverTime   = "0";
				            	  
				            	  // Each string preference replaces its default only when the
				            	  // stored value is non-empty.
				            	  if(prefs.getString("email","").length() != 0) email =  prefs.getString("email", "");
				            	  if(prefs.getString("password","").length() != 0) password =  prefs.getString("password", "");
				            	  if(prefs.getString("nickname", "").length() != 0) nickname = prefs.getString("nickname", "");
				            	  if(prefs.getString("sex","").length() != 0) sex = prefs.getString("sex", "");
				            	  if(prefs.getString("spouseKind","").length() != 0) spouseKind =  prefs.getString("spouseKind", "");
				            	  if(prefs.getString("spouseName","").length() != 0) spouseName =  prefs.getString("spouseName", "");
				            	  if(prefs.getString("myoji","").length() != 0) myoji =  prefs.getString("myoji", "");
				            	  // The points come from IneCrypt rather than from the
				            	  // preferences, and restore later writes them back through
				            	  // IneCrypt as well.
				            	  inePoints =  Long.toString(IneCrypt.getInePoints(PreferenceActivity.this));
				            	  // A stored rank of 0 or a missing rank both send "0".
				            	  if(prefs.getInt("officeRank",0) !=0 ) officeRank = Integer.toString(prefs.getInt("officeRank", 0));
				            	  if(prefs.getString("ineFace", "").length() != 0) ineFace =prefs.getString("ineFace", "");
				            	  if(prefs.getString("ineFace2", "").length() != 0) ineFace2 =prefs.getString("ineFace2", "");
				            	  // A 0 or missing map size is sent as "5", while map2Size falls
				            	  // back to "0"; e.g. a stored mapSize of 7 sends "7".
				            	  if(prefs.getInt("mapSize",0) !=0 ) mapSize = Integer.toString(prefs.getInt("mapSize", 0));
				            	  else mapSize = "5";
				            	  
				            	  if(prefs.getInt("map2Size",0) !=0 ) map2Size = Integer.toString(prefs.getInt("map2Size", 0));
				            	  else map2Size = "0";
				            	  
				            	  // Each time value comes from convertSharedPreferences and is
				            	  // sent only when non-zero; otherwise the "0" default stays.
				            	  if(PreferenceActivity.this.convertSharedPreferences("evalDialogTime",0)  != 0) evalDialogTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("evalDialogTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("yamatoTime",0)  != 0) yamatoTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("yamatoTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("bootTime",0)  != 0) bootTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("bootTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("lastBootTime",0)  != 0) lastBootTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("lastBootTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("battleTime",0)  != 0) battleTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("battleTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("godTime",0)  != 0) godTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("godTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("visitTime",0)  != 0) visitTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("visitTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("lastCommingUpTime",0)  != 0) lastCommingUpTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("lastCommingUpTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("lastCommingUpTime2",0)  != 0) lastCommingUpTime2 =  Long.toString(PreferenceActivity.this.convertSharedPreferences("lastCommingUpTime2",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("shamanTime",0)  != 0) shamanTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("shamanTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("exorcistTime",0)  != 0) exorcistTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("exorcistTime",0));
				            	  if(PreferenceActivity.this.convertSharedPreferences("comeOverTime",0)  != 0) comeOverTime =  Long.toString(PreferenceActivity.this.convertSharedPreferences("comeOverTime",0));
				              	
				            	  // Field names here must match the JSON keys restore reads back,
				            	  // since the server returns them under the same names.
				            	  entityBuilder.addTextBody("email"                , email                , contentType);
				            	  entityBuilder.addTextBody("password"             , password             , contentType);
				            	  entityBuilder.addTextBody("nickname"             , nickname             , contentType);
				            	  entityBuilder.addTextBody("sex"                  , sex                  , contentType);
				            	  entityBuilder.addTextBody("spouseKind"           , spouseKind              , contentType);
				            	  entityBuilder.addTextBody("spouseName"           , spouseName           , contentType);
				            	  entityBuilder.addTextBody("myoji"                , myoji           , contentType);
				            	  entityBuilder.addTextBody("inePoints"            , inePoints            , contentType);
				            	  entityBuilder.addTextBody("officeRank"           , officeRank           , contentType);
				            	  entityBuilder.addTextBody("ineFace"                    , ineFace                    , contentType);
				            	  entityBuilder.addTextBody("ineFace2"                    , ineFace2                    , contentType);
				             	
				            	  entityBuilder.addTextBody("mapSize"                    , mapSize                    , contentType);
				            	  entityBuilder.addTextBody("map2Size"                    , map2Size                    , contentType);
				             	
				            	  entityBuilder.addTextBody("evalDialogTime"                    , evalDialogTime          , contentType);
				            	  entityBuilder.addTextBody("yamatoTime"                    , yamatoTime               , contentType);
				            	  entityBuilder.addTextBody("bootTime"                    , bootTime                    , contentType);
				            	  entityBuilder.addTextBody("lastBootTime"                    , lastBootTime          , contentType);
				            	  entityBuilder.addTextBody("battleTime"                    , battleTime                    , contentType);
				            	  entityBuilder.addTextBody("godTime"                    , godTime                    , contentType);
				            	  entityBuilder.addTextBody("visitTime"                    , visitTime               , contentType);
				            	  entityBuilder.addTextBody("lastCommingUpTime"                    , lastCommingUpTime                    , contentType);
				            	  entityBuilder.addTextBody("lastCommingUpTime2"                    , lastCommingUpTime2               , contentType);
				            	  entityBuilder.addTextBody("shamanTime"                    , shamanTime                    , contentType);
				            	  entityBuilder.addTextBody("exorcistTime"                    , exorcistTime                    , contentType);
				            	  entityBuilder.addTextBody("comeOverTime"                    , comeOverTime               , contentType);
				            
				            	//ファイルの追加
	    	    	    		//SQLiteDB
				            	byte[] data = null;
				            	
	    	    	    		// The live database file is read directly from its path while the
	    	    	    		// helper still holds it open.
	    	    	    		String pathName = myojiYayoiUserDataDb.getPath();
	    	    	    		
	    			    		// The input stream is read to the end by getBytes.
	    			    		FileInputStream inputStream = new FileInputStream(new File(pathName));
	    	    	    		
			    	    		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
				    	    	// Zips into memory, so the whole database is held twice in memory
				    	    	// during the upload.
				    	    	ZipOutputStream zos = new ZipOutputStream(baos,"UTF-8");
				    	    		
				    	    	try{
				    	    		//アーカイブにパスワードを設定する
				        	    	zos.setPassword(password.getBytes("UTF-8"));

				    	    		// The entry name yayoidb.sql is what restore looks for after
				    	    		// extraction.
				    	    		ZipEntry zipEntry = new ZipEntry("yayoidb.sql"); 
				    		    	zos.putNextEntry(zipEntry);
				    	    		// The zip password is the stored "password" preference as
				    	    		// UTF-8 bytes; an empty preference gives an empty password.
				    	    		zos.write(getBytes(inputStream));
				    	    		zos.finish();
	
				    	    		data = baos.toByteArray();
				    	    			
				    	    	}catch (UnsupportedEncodingException ueex) {
				    	    		ueex.printStackTrace();
				    	    		// IO errors are rethrown as unchecked exceptions; the outer
				    	    		// catch logs them and the task ends with an empty result,
				    	    		// which shows the failure dialog.
				    	    		throw new RuntimeException(ueex);
				    	    	} catch (IOException ioex) {
				    	    		ioex.printStackTrace();
				    	    		throw new RuntimeException(ioex);
				    	    	} finally{
				    	    		try {
										zos.close();
									} catch (IOException e) {
									}
				    	    	}
				    	    		// The zip goes in a binary part named userDb with the file
				    	    		// name archive.zip, after all the text parts.
				    	    		entityBuilder.addBinaryBody("userDb", data , ContentType.create("application/zip"),"archive.zip");
				    	    		
				        	    	request.setEntity(entityBuilder.build());
				            
								// リクエストを実行
				            	HttpResponse httpResponse = httpClient.execute(request);
				            
				            	// レスポンスコードをチェック
				            	int status = httpResponse.getStatusLine().getStatusCode();
				            
				            	// Only a 200 stores the body as result; any other status leaves
				            	// result empty, and a body of "fail" is also shown as failure.
				            	if (status == HttpStatus.SC_OK) {
				            		// レスポンスデータを取得
				            		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				            		// The body is decoded with the platform default charset, which
				            		// is enough for the short success or "fail" reply.
				            		httpResponse.getEntity().writeTo(byteArrayOutputStream);
				            		responseMesg = byteArrayOutputStream.toString();
				            		result = responseMesg;
				            	}else{
				            		// The status code is kept only in this field and is not shown
				            		// to the user.
				            		errorMseg = "ERROR:HttpStatus:" + status;
				            	}
				            }catch(Exception e){
				            	e.printStackTrace();
				            }
				    	}catch(Exception e){
				    		e.printStackTrace();
				    	}
						return null;
					}
						
					@Override
					protected void onPostExecute(Void v){
						// On success the stored email is shown, because the user needs it together
						// with the password to restore on another device.
						if(result != null && result.length() != 0 && !result.equals("fail")){
							SharedPreferences prefs = getSharedPreferences(PreferenceActivity.this.getText(R.string.prefs_name).toString(),MODE_PRIVATE);
							new AlertDialog.Builder(
									new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme))
									.setTitle("バックアップ")
									.setMessage("バックアップが完了しました。他の機種などにデータを引き継ぐには次のメールアドレス(ユーザーID)とマイページで設定したパスワード(初期値myojiYayoi)が必要になります。メモなどに記録し、忘れないようにしてください。\n"
										+ "メールアドレス(ユーザーID)：" + prefs.getString("email", ""))
			    					.setPositiveButton("OK" , null)
					    			.show()
					    			.setCanceledOnTouchOutside(false);
						}else{
							// Covers a missing user ID, a network or zip error, a non-200 status
							// and a "fail" reply alike.
							new AlertDialog.Builder(
									new ContextThemeWrapper(PreferenceActivity.this, R.style.MyDialogTheme))
									.setTitle("お知らせ")
									.setMessage("バックアップが出来ませんでした。電波の良い所でお試しください。")
									.setPositiveButton("OK" , null)
									.show()
									.setCanceledOnTouchOutside(false);
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	// The task is only started here; the dialog handler returns at once and the result
	    	// arrives in onPostExecute.
	    	break;
	    }
	    return;
	  }
	}
	
}
