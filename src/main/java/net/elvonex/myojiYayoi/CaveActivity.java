/*
 * Runs a two-step cave story screen. The first tap on the next button swaps in new comment text
 * and relabels the button "OK", and the second tap opens the village screen and closes this one.
 * The scene counter is the only state carried between taps. Creation also opens readable databases
 * from two helpers, and three share listeners each build a URL-encoded message and hand it to an
 * ACTION_VIEW intent.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;

public class CaveActivity extends TemplateGameMainActivity {
	
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	
	/**
	 * Counts next-button taps: value 1 shows the story text, and any higher value leaves for the
	 * village.
	 */
	int scene = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cave);
		
		Button nextButton = (Button)findViewById(R.id.nextButton);
		
		nextButton.setOnClickListener(nextListener);
		
		// Reset on every creation, so a recreated activity starts the story from its first step
		// again.
		scene = 1;
		
		// Each helper is fetched through getInstance with this activity and its assets before its
		// database is opened for reading.
		myojiYayoiData = MyojiYayoiData.getInstance(this,getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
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
			Button nextButton = (Button)findViewById(R.id.nextButton);
			// Trace: scene 1 sets the text and label, then becomes 2; the next tap sees 2 and
			// takes the else branch.
			if (scene == 1){
				TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
				commentsTextView.setText("魔神族は必ず反乱をおこす？村から追放しないと大変なことになる？");
				nextButton.setText("OK");
			}else{
				Intent intent = new Intent(CaveActivity.this,VillageActivity.class);
				CaveActivity.this.startActivity(intent);
				// Finishing removes the cave screen from the back stack, so Back from the village
				// does not return here.
				CaveActivity.this.finish();
			}
			// Runs on both branches, including the one that leaves.
			scene++;
		}
	};
	
	View.OnClickListener tweetListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        try {
	        	getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
	            // UTF-8 encoding turns the Japanese text, spaces, slashes and "#" into percent
	            // escapes, so the whole message stays one text parameter; the checked encoding
	            // exception lands in the catch below.
	            String tweetUrl = "https://twitter.com/intent/tweet?text="
	                                            + URLEncoder.encode("【弥生村を作ろう】洞窟に文字を発見しました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村", "utf-8");
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
	            // Opens the viewer in its own task rather than on top of this activity's task.
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	            CaveActivity.this.startActivity(intent);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	};
	
	View.OnClickListener facebookListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        try {
	        	getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
	            // Only the description is encoded at run time; the link parameter is written
	            // already percent-encoded.
	            String tweetUrl = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="
	                                            + URLEncoder.encode("【弥生村を作ろう】洞窟に文字を発見しました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ", "utf-8") 
	    			+ "&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village.example";
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
	            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	            CaveActivity.this.startActivity(intent);
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }
	};
	
	View.OnClickListener lineListener = new View.OnClickListener() {
	    public void onClick(View v) {
	        try {
	            PackageManager pm = getPackageManager();
	            try {
	                // Throws NameNotFoundException when LINE is not installed
	                pm.getApplicationInfo("jp.naver.line.android", 0);
		            getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
	                String lineUrl = "line://msg/text/"	+ URLEncoder.encode("【弥生村を作ろう】洞窟に文字を発見しました https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ", "utf-8");
	                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
	                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
	                CaveActivity.this.startActivity(intent);
	            } catch (PackageManager.NameNotFoundException e) {
	                // Wrapping the activity applies MyDialogTheme to the dialog.
	                final ContextThemeWrapper dialogTheme = new ContextThemeWrapper(CaveActivity.this, R.style.MyDialogTheme);
	            	// setCanceledOnTouchOutside acts on the Dialog returned by show(), so a tap
	            	// outside it does not close it.
	            	new AlertDialog.Builder(dialogTheme) 
	                .setTitle("")
	                .setMessage("LINEがインストールされていません")
	                .setPositiveButton("OK",null)
	                .show()
	                .setCanceledOnTouchOutside(false);
	            }
	        } catch (Exception e) {
	            // Any other failure is only printed, and the user sees no message.
	            e.printStackTrace();
	        }
	    }
	};
	
}
