/*
 * Runs a one-time promotion screen. On first creation it raises the office rank stored in shared
 * preferences by one, looks up that rank's title in the bundled game data, and records the title
 * in the user-data history. It then greets the player by the stored surname. The next button moves
 * through a two-step flow tracked by the scene field: the first press announces the title, shows
 * the share buttons and may play a sound, and the second opens the village screen and finishes
 * this one. Each share listener builds a message from the title and hands it to another app or a
 * browser through a view intent.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;

import java.net.URLEncoder;

public class YamatoActivity extends TemplateGameMainActivity {
	/**
	 * Set in onCreate before any button can be pressed, and read by every click listener to build
	 * its text.
	 */
	String officeRankName = "";
	/**
	 * A value of 1 means the title has not yet been announced. Every press increments it, so any
	 * value above 1 sends the player on to the village screen.
	 */
	int scene = 1;
	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase  myojiYayoiDataDb;
	SQLiteDatabase  myojiYayoiUserDataDb;
	/**
	 * MediaPlayer.create returns null when the player cannot be made, which is why the click
	 * handler checks for null before starting it.
	 */
	MediaPlayer shortSoundWin;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.yamato);
		
		Button button = (Button)findViewById(R.id.nextButton);
		button.setOnClickListener(nextListener);
		// Resetting to 1 means a recreated activity starts again from the greeting instead of
		// skipping straight to the village screen.
		scene = 1;
		
		// データの読込み
		myojiYayoiData   = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData   = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		//このクラスに対して、MediaPlayerクラスのインスタンスを生成します。
		shortSoundWin = MediaPlayer.create(this, R.raw.correct_answer2);
		
		// SharedPreferences を取得する
		SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// The editor is only committed in the first-creation branch below.
		SharedPreferences.Editor editor = prefs.edit();
		// SharedPreferences にデータを保存する
		int officeRank = prefs.getInt("officeRank", 0);
		officeRank = officeRank != 0 ? prefs.getInt("officeRank", 0) : 0;
		// The rank is raised and saved with commit() before the name lookup. This happens only on
		// the first creation; a recreated activity keeps the rank that was already stored.
		if (savedInstanceState == null) {
			// For example, a missing or 0 stored rank becomes 1 and a stored 3 becomes 4, so each
			// first showing of this screen adds exactly one rank.
			officeRank ++;
			editor.putInt("officeRank", officeRank);
			editor.commit();
		}
        // The name is looked up for the new rank, and on the first creation that name and rank
        // are written to the user-data history.
        officeRankName = myojiYayoiData.getByRank(officeRank);
		if (savedInstanceState == null) {
			myojiYayoiUserData.insertOfficeRankHistory(officeRankName, officeRank);
		}

		TextView textView = (TextView)findViewById(R.id.commentsTextView);
		// The surname comes from preferences and defaults to an empty string, so with no surname
		// stored the sentence reads without a name.
		textView.setText("村が大きくなったようであるの。\n" + prefs.getString("myoji", "") + "村の長であるそなたに" + officeRankName + "の官位を授けよう");
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button = (Button)findViewById(R.id.nextButton);
			// First press: replace the greeting with the appointment message, turn the button into
			// OK, reveal the table of share buttons and wire their listeners.
			if (scene == 1) {
				TextView textView = (TextView)findViewById(R.id.commentsTextView);
				textView.setText("官位「" + officeRankName + "」に任命されました！");
				button.setText("OK");
				TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
				tableLayout.setVisibility(View.VISIBLE);
	            Button twitterButton = (Button)findViewById(R.id.twitterButton);
	            twitterButton.setOnClickListener(tweetListener);
		        Button facebookButton = (Button)findViewById(R.id.facebookButton);
		        facebookButton.setOnClickListener(facebookListener);
                Button lineButton = (Button)findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);
                
                // 音量（マナーモード）チェック
    	        AudioManager am = (AudioManager)YamatoActivity.this.getSystemService(AUDIO_SERVICE);
    	        int ringerMode = am.getRingerMode();
	        	// SharedPreferences を取得する
	        	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
    	        // Sound plays only when the "music" preference is "1". Because an unset preference
    	        // defaults to "1", sound is on unless the player has turned it off.
    	        if (shortSoundWin != null && prefs.getString("music", "1").equals("1")) {
    		        shortSoundWin.start();
    		        shortSoundWin.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    	        		@Override
    	        		public void onCompletion(MediaPlayer player) {
    	        		}
    		        });
    	        }
			} else {
				// finish() drops this screen from the back stack, so pressing back from the
				// village does not show the promotion again.
				Intent intent = new Intent(YamatoActivity.this, VillageActivity.class);
				startActivity(intent);
	            finish();
			}
			// This runs after either branch, so after the first press scene is 2 and the next
			// press takes the else branch.
			scene ++;					
		}
	};
	
    // Twitterボタンリスナーの実装
    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
	        	// SharedPreferences を取得する
	        	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        		// The text is URL-encoded as UTF-8 below so that the Japanese characters, spaces
        		// and the hash tag survive as the tweet intent's text query parameter.
        		String text = "【弥生村を作ろう】官位「" + officeRankName + "に任命されました "
        						+ "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://twitter.com/intent/tweet?" + "text="
                                + URLEncoder.encode(text, "utf-8")));
                // NEW_TASK together with MULTIPLE_TASK starts the browser or app in a separate
                // task from this game.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
    				    |   Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(i);
            } catch (Exception e) {
                // An encoding error or the absence of an app that can handle the intent is caught
                // and only printed, so the button then does nothing visible.
                e.printStackTrace();
            }
        }
    };
	
    // Facebookボタンリスナーの実装
    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
	        	// SharedPreferences を取得する
	        	getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
	    		final String app_id = "YOUR_FACEBOOK_APP_ID";
	    		final String description = "【弥生村を作ろう】官位「" + officeRankName + "に任命されました "
	    							+ "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
	    		final String link = "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";
                // This opens the Facebook feed dialog in popup display mode. The description and
                // link are encoded separately because each is its own query parameter.
                Intent i = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.facebook.com/dialog/feed?app_id="
                        + app_id
                        + "&display=popup"
                        + "&description="
                        + URLEncoder.encode(description, "utf-8")
                        + "&link="
                        + URLEncoder
                                .encode(link, "utf-8")
                        + "&redirect_uri="
                        + "https://village-app.example"));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
    				    |   Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    // LINEボタンリスナーの実装
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
                // getApplicationInfo throws NameNotFoundException when the LINE package is not
                // installed. That jumps straight to the dialog below before any intent is built.
                PackageManager pm = getPackageManager();
                try {
                    // LINE がインストールされていれば ApplicationInfo が取れる
                    pm.getApplicationInfo("jp.naver.line.android", 0);
                    
    	        	// SharedPreferences を取得する
    	        	SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
            		final String text = "【弥生村を作ろう】官位「" + officeRankName + "に任命されました "
	        							+ "https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                    Uri uri = Uri.parse("line://msg/text/" + URLEncoder.encode(text, "utf-8"));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
        				    |   Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			startActivity(i);
 
                } catch (PackageManager.NameNotFoundException e) {
                    // The dialog is styled through a themed context wrapper. Touching outside it
                    // is disabled, so only OK closes it.
                    ContextThemeWrapper themedContext = new ContextThemeWrapper(YamatoActivity.this, R.style.MyDialogTheme);
                    new AlertDialog.Builder(themedContext)
            		.setTitle("")
            		.setMessage("LINEがインストールされていません")
            		.setPositiveButton("OK", null)
            		.show()
            		.setCanceledOnTouchOutside(false);
                }
            } catch (Exception e) {
                // Catches failures from outside the install check, such as encoding or starting
                // the activity, and prints them.
                e.printStackTrace();
            }
        }
    };


}
