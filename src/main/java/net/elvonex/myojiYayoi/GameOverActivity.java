/*
 * Shows the closing sequence reached when the player becomes king of Wa. onCreate stores rank 200
 * in the shared preferences and the user database and adds the gold seal item. Each press of the
 * next button then moves the int scene from 1 onward, changing the picture and message. At scene 3
 * a row of share buttons appears; each builds a message from the stored "myoji" and hands it to a
 * browser or the LINE app. The next press opens VillageActivity and closes this screen. Music
 * starts in onResume and stops through the pause-then-stop mark shared with the other screens.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/*******************************************************************  
 * ゲームオーバーアクティビティクラス 
 *******************************************************************/  
public class GameOverActivity extends TemplateActivity {
    /**
     * The database helpers come from getInstance in onCreate, and a readable handle is taken from
     * each; the code here calls only methods of myojiYayoiUserData.
     */
    MyojiYayoiData myojiYayoiData;
    SQLiteDatabase myojiYayoiDataDb;
    MyojiYayoiUserData myojiYayoiUserData;
    SQLiteDatabase myojiYayoiUserDataDb;
	/**
	 * Step counter for the next button. Values 1 and 2 change the picture and text, 3 shows the
	 * share buttons, and any value from 4 up leaves for the village. It is incremented after every
	 * press.
	 */
	int scene;

    /*******************************************************************  
     * アクティビティ生成処理
     *******************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // 画面を設定
	    setContentView(R.layout.game_over);
	    
	    // 場面を1に設定
	    scene = 1;
        Button nextButton = (Button)this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);

		//プリファランスの呼び出し
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        //弥生村データDB共通クラスからインスタンスを呼び出す
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
	    
        //弥生村ユーザデータDB共通クラスからインスタンスを呼び出す
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		// 位階を設定 倭の国の王
		SharedPreferences.Editor editor = settings.edit(); 
		// commit writes synchronously, so the rank is stored before the history row below is
		// added; the same value 200 goes into both places.
		editor.putInt("officeRank", 200);
        editor.commit(); 
        //位階履歴を書き込み
        myojiYayoiUserData.insertOfficeRankHistory("倭国王", 200);
		
		// 金印を手に入れる
		Map<String, Object> tmpInitData = new HashMap<String, Object>();
		tmpInitData.put("item_id", 152);
		tmpInitData.put("item_name", "倭国王の金印");
		tmpInitData.put("item_kind", "4");
		tmpInitData.put("item_text", "倭国王の証");
		tmpInitData.put("item_image", "152.png");
		tmpInitData.put("item_effect", "26");
		tmpInitData.put("item_effect_time", 0);
		tmpInitData.put("item_effect_percent", 100);
		//入手履歴に記録する
		myojiYayoiUserData.insertItem(tmpInitData);
		
	}

    /*******************************************************************  
     * リューム処理
     *******************************************************************/
    @Override
    protected void onResume() {
        super.onResume();
         
        //BGMセット
        BgmManager bgmManager = BgmManager.newIntance(this);
		// Each return to the foreground requests the ending track again, after onPause marked the
		// music for stopping.
		bgmManager.playSound(R.raw.ending);
		
    }    
         
    /*******************************************************************
     * オンポーズ
     *******************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        
        //BGMセット
        BgmManager bgmManager = BgmManager.newIntance(this);
		// This only marks the music for stopping; the sound keeps playing until onStop checks the
		// mark, and nothing is stopped if the mode has changed in between.
		bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
	}
    
    /*******************************************************************
     * オンスタート
     *******************************************************************/
    @Override
	public void onStart() {
    	super.onStart();
	}
    
    /*******************************************************************  
     * オンストップ
     *******************************************************************/
    @Override
    public void onStop() {
        super.onStop();
		//BGM停止
		BgmManager bgmManager = BgmManager.newIntance(this);
		// playSound(-1) is the stop request here. It runs only when the mode set in onPause is
		// still STOP_REQUESTED.
		if (bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED ) {
		 bgmManager.playSound(-1);
		}
    }
    
    /*******************************************************************  
     * 次へボタンを押したとき
     *******************************************************************/
    View.OnClickListener nextListener = new View.OnClickListener() {
    	// Each press handles the current scene and then increments it. Presses at scenes 1, 2, 3
    	// and 4 give picture two, picture three, the share panel with the button reading OK, then
    	// VillageActivity. Views are looked up again on every press rather than kept in fields.
    	@Override
		public void onClick(View v) {
    		Button nextButton = (Button)findViewById(R.id.nextButton);
    		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
    		if (scene == 1) {
        		ImageView imageView = (ImageView)findViewById(R.id.imageView);
        		imageView.setImageResource(R.drawable.game_over2);
            	commentsTextView.setText("村の皆のおかげで倭国の王となったぞ！");
    		} else if (scene == 2) {
        		ImageView imageView = (ImageView)findViewById(R.id.imageView);
        		imageView.setImageResource(R.drawable.game_over3);
            	commentsTextView.setText("これからも皆とともに平和な村を作っていこう！");
    		} else if (scene == 3) {
    			// From this press on the button reads OK. The share buttons get their listeners
    			// only now, when their table is first made visible.
    			nextButton.setText("OK");
            	commentsTextView.setText("倭国の王に任ぜられ、金印を手に入れました！\n" 
            			+ "稲刈りや村作りを引き続きお楽しみください。");
            	
            	//ツイートボタン等を表示する
            	TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
            	tableLayout.setVisibility(View.VISIBLE);
            	
                //ツイートボタンを設定
                Button twitterButton = (Button)findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                
                //フェイスブックボタンを設定
                Button facebookButton = (Button)findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
    		
        		//ラインボタン
        		Button lineButton = (Button)findViewById(R.id.lineButton);
        		lineButton.setOnClickListener(lineListener);
                
    		} else {
        		// finish removes this screen from the back stack, so Back from the village does
        		// not return to the ending. scene is still incremented afterwards, with no further
        		// effect.
        		Intent intent = new Intent(GameOverActivity.this, VillageActivity.class);
        		startActivity(intent);
        		finish();
    		}
    		scene++;
    	}
    };
    
    /*******************************************************************  
     * ツイートボタンを押したとき
     *******************************************************************/
    View.OnClickListener tweetListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    try {
		    	SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		    	// With no "myoji" stored, the empty default leaves the message starting with the
		    	// bracketed title followed directly by 村.
		    	String myoji = settings.getString("myoji", "");
		    	String text = "【弥生村を作ろう】" + myoji + "村が倭国の王になりました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
		        // URLEncoder form-encodes the Japanese text, spaces (as +) and #, so the whole
		        // message stays inside the text query parameter. Its checked encoding exception is
		        // caught below.
		        Uri uri = Uri.parse("https://twitter.com/intent/tweet?text=" + URLEncoder.encode(text, "utf-8"));
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            // The two flags are distinct single bits, so adding them equals OR-ing them. The
	            // viewer opens in its own new task, apart from the game.
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}
    };

    /*******************************************************************  
     * フェイスブックボタンを押したとき
     *******************************************************************/
    View.OnClickListener facebookListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    try {
		    	SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		    	String myoji = settings.getString("myoji", "");
		    	String text = "【弥生村を作ろう】" + myoji + "村が倭国の王になりました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
		        // The feed dialog URL carries the encoded message as description. The link
		        // parameter is written already percent-encoded, so it is not passed through
		        // URLEncoder again.
		        Uri uri = Uri.parse("https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&" +
		        	"description=" + URLEncoder.encode(text, "utf-8") + "&" +
		        	"link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&" +
		        	"redirect_uri=https://village-game.example");
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		        startActivity(intent);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		    
		}
    };
    
    /*******************************************************************  
     * ラインボタンを押した時
     *******************************************************************/
    View.OnClickListener lineListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		try	{
    			// LINEアプリの有無を確認
    			PackageManager packageManager = getPackageManager();
				try	{
					// getApplicationInfo throws NameNotFoundException when the package is absent;
					// the inner catch uses that to tell that the app is not installed.
					packageManager.getApplicationInfo("jp.naver.line.android", 0);
					// LINEをインストールしていたときの処理
		    		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		    		String myoji = settings.getString("myoji", "");
		    		String ret = "【弥生村を作ろう】" + myoji + "村が倭国の王になりました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
		    		// The encoded message becomes the last path segment of the line scheme URI.
		    		Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(ret, "utf-8"));
		    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		    		startActivity(intent);
				} catch (PackageManager.NameNotFoundException e) {
					// LINEをインストールしていなかったときの処理
	    			ContextThemeWrapper wrapper = new ContextThemeWrapper(GameOverActivity.this, R.style.MyDialogTheme);
	    	        // A plain dialog with an empty title, themed through the wrapper. OK has no
	    	        // listener and only dismisses it.
	    	        AlertDialog dialog = new AlertDialog.Builder(wrapper)
	    	        	.setTitle("")
	    	            .setMessage("LINEがインストールされていません")
	    	            .setPositiveButton("OK", null)
	    	            .show();
	    			// Touches outside no longer dismiss the dialog, so it closes through OK or the
	    			// Back key.
	    			dialog.setCanceledOnTouchOutside(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    };     

	
}
