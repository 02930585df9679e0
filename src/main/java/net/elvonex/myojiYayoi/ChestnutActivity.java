/*
 * Shows a villager scene that hands out chestnut items and then returns to the village screen.
 * onCreate opens both database helpers, loads a short sound and shows a greeting built from the
 * "myoji" preference. nextListener then walks a two-step scene counter: the first press builds
 * treasureMap, inserts it once per counted building, reveals the share buttons and a result
 * dialog, and may play the sound. The second press starts VillageActivity and finishes this one.
 * The three share listeners read treasureMap, which is only filled in the first step, and each
 * opens a URL-encoded message through an ACTION_VIEW intent.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class ChestnutActivity extends TemplateGameMainActivity {

	/**
	 * Step counter read by nextListener: 1 means the greeting is showing, and any other value
	 * sends the user to the village. It is incremented after every press.
	 */
	int scene = 1;
	String myoji;
	int rank;
	/**
	 * Raw map describing the granted item. It stays null until the first press of nextButton, and
	 * the share listeners depend on it being set by then.
	 */
	Map treasureMap;

	/**
	 * Only myojiYayoiUserData is used after onCreate, to count buildings and store items; the
	 * other helper and both databases are only opened here.
	 */
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;

	/**
	 * Short effect played once when the item is granted, and only if the "music" preference is
	 * "1".
	 */
	MediaPlayer shortSound2;

	/**
	 * Must complete before any press of nextButton, because the listener relies on
	 * myojiYayoiUserData and shortSound2 being assigned here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.villager);

		Button nextButton = (Button) findViewById(R.id.nextButton);
		nextButton.setOnClickListener(nextListener);
		// Starts every new instance of the activity on the greeting step.
		scene = 1;

		//DB
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		shortSound2 = MediaPlayer.create(this, R.raw.jump09);

		//restore preferences
		SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );

		TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
		// Prefixes the greeting with the "myoji" preference value, or with nothing when it is
		// unset.
		commentsTextView.setText(sp.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として村の栗の木で採れたものを持ってまいりました。");
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onStop() {
		super.onStop();
	}

    //次へ ボタン押下時
    OnClickListener nextListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		Button nextButton = (Button) findViewById(R.id.nextButton);
    		//2シーン目
    		if(scene==1) {
    			// The values mix Integer and String types; the code below calls toString() on
    			// item_kind and item_image, so either type works there.
    			treasureMap = new HashMap();
    			treasureMap.put("item_id", 247);
    			treasureMap.put("item_name", "栗");
    			treasureMap.put("item_kind", "4");
    			treasureMap.put("item_text", "村の栗の木で採れたもの");
    			treasureMap.put("item_image", "247.png");
    			treasureMap.put("item_effect", "25");
    			treasureMap.put("item_effect_time", 0);
    			treasureMap.put("item_effect_percent", 5);
    			//アイテムをくれる
    			for (int i = 0; i < myojiYayoiUserData.getBuildingCount(235)+myojiYayoiUserData.getBuildingCount2(235); i++) {
    				// One copy is inserted per building counted by both methods for 235, and the
    				// loop bound is re-evaluated on each pass. With counts 2 and 1, three copies
    				// are inserted; with zero, none are, yet the message below still appears.
    				myojiYayoiUserData.insertItem(treasureMap);
    			}

    			//テキスト
    			TextView commentsTextView = (TextView)findViewById(R.id.commentsTextView);
    			commentsTextView.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
        		nextButton.setText("OK");

        		//テーブルレイアウトを表示
        		TableLayout tableLayout = (TableLayout)findViewById(R.id.tableLayout);
                // The share table stays hidden until this point, so the share listeners are only
                // attached once treasureMap exists.
                tableLayout.setVisibility(View.VISIBLE);
                //twitterButton
                Button twitterButton = (Button) findViewById(R.id.twitterButton);
                twitterButton.setOnClickListener(tweetListener);
                //facebookButton
                Button facebookButton = (Button) findViewById(R.id.facebookButton);
                facebookButton.setOnClickListener(facebookListener);
                //lineButton
                Button lineButton = (Button) findViewById(R.id.lineButton);
                lineButton.setOnClickListener(lineListener);

                //ダイアログも出す
        		final Dialog dialog = new Dialog(new ContextThemeWrapper(ChestnutActivity.this, R.style.MyDialogTheme));
        		//カスタムレイアウトを設定
        		dialog.setContentView(R.layout.result_dialog);
        		//ダイアログのタイトルを設定(null：非表示）
        		dialog.setTitle(null);
        		TextView titleTextView = (TextView)dialog.findViewById(R.id.titleTextView);
        		// The dialog's own title is set to null, so this custom title field is cleared as
        		// well.
        		titleTextView.setText("");
        		TextView messageTextView = (TextView)dialog.findViewById(R.id.messageTextView);
        		messageTextView.setText("村人から"+treasureMap.get("item_name")+"をもらいました！");
        		//受け取ったアイテム画像表示
        		try {
        			// Any failure opening or decoding the asset is swallowed, so the dialog still
        			// appears, just without an image.
        			String imgFilePath = "";
        			// The folder is chosen by item_kind: "1" uses item/1/, "2" and "3" share
        			// item/2/, "4" uses item/4/, and "5" uses item/5/. Any other kind leaves the
        			// path empty. Here kind "4" and image "247.png" give "item/4/247.png".
        			if (treasureMap.get("item_kind").toString().equals("1")) {
        				imgFilePath = "item/1/";
        			} else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
        				imgFilePath = "item/2/";
        			} else if (treasureMap.get("item_kind").toString().equals("4")) {
        				imgFilePath = "item/4/";
        			} else if (treasureMap.get("item_kind").toString().equals("5")) {
        				imgFilePath = "item/5/";
        			}
           			InputStream inputStream = getResources().getAssets().open(imgFilePath + treasureMap.get("item_image").toString());
           			Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        		    // The bitmap is wrapped and read straight back; the ImageView keeps the strong
        		    // reference after this.
        		    SoftReference<Bitmap> softBitmap = new SoftReference<Bitmap>(bitmap);
        		    ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
        		    imageView.setImageBitmap(softBitmap.get());
        		    inputStream.close();
        		} catch(Exception e) {
        			//何もしない
        		}
        		//OKボタンイベント
        		dialog.findViewById(R.id.okButton).setOnClickListener(new OnClickListener() {
        		    @Override
        		    public void onClick(View v) {
        		    	//ダイアログを閉じる
        		        dialog.dismiss();
        		    }
        		});
        		//ダイアログ表示
        		dialog.show();

                //mp3
        		SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
        		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int ringerMode = audioManager.getRingerMode(); //マナーモード
    			//再生処理
    			if(shortSound2 != null && sp.getString("music", "1").equals("1")) {
    			    // Playback needs a non-null player, because MediaPlayer.create returns null
    			    // when it fails. It also needs the "music" preference to be "1", which is the
    			    // default when the preference is unset.
    			    shortSound2.start();
    			    //mp3終了時の処理
    			    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
    			    	@Override
    			    	public void onCompletion(MediaPlayer mp) {
    			    	}
    			    });
    			}
    		} else {
    			//村へ行く
    			Intent intent = new Intent(ChestnutActivity.this, VillageActivity.class);
    	    	// Finishing here means the back key does not return to this scene.
    	    	startActivity(intent);
    	    	finish();
    		}
    		// Runs on both branches, so after the first press scene is 2 and the next press always
    		// leaves.
    		scene++;
    	}
    };

    //ツイートボタン イベント
    OnClickListener tweetListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		try {
    			SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
    			String tweetStr = "【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi #弥生村";
    			// Encoding the message as UTF-8 keeps the Japanese text and the hash tag intact as
    			// the text query parameter.
    			String tweetUrlStr = "https://twitter.com/intent/tweet?text="+URLEncoder.encode(tweetStr, "utf-8");
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrlStr));
    			// These flags start the viewer in a separate task from the game.
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(intent);
    		} catch (Exception e) {
    			// A failure here, such as no app being able to handle the URL, is only printed,
    			// and the user stays on this screen.
    			e.printStackTrace();
    		}
    	}
    };

    //Facebook ボタン イベント
    OnClickListener facebookListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		try {
    			SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
    			String message = "【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
    			// The link parameter is already percent-encoded in the literal, so only the
    			// message is encoded here, into the description parameter.
    			String fbUrl = "https://www.facebook.com/dialog/feed?app_id=YOUR_FACEBOOK_APP_ID&display=popup&description="+URLEncoder.encode(message, "utf-8")+"&link=https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi&redirect_uri=https://village-game.example";
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fbUrl));
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    			startActivity(intent);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };

    //LINE ボタン イベント
    OnClickListener lineListener = new OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		try {
    			PackageManager pm = getPackageManager();
    			try {
    			    // Throws NameNotFoundException when the LINE package is not installed, which
    			    // skips the launch and shows the alert instead.
    			    pm.getApplicationInfo("jp.naver.line.android", 0);
        			SharedPreferences sp = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE );
        			String tweetStr = "【弥生村を作ろう】村人から" + treasureMap.get("item_name") + "をもらいました！ https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
        			// The message is appended to the LINE scheme path after UTF-8 URL encoding.
        			String lineUrl = "line://msg/text/" + URLEncoder.encode(tweetStr, "utf-8");
        			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lineUrl));
        			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        			startActivity(intent);
    			} catch (NameNotFoundException e) {
    			    // setCanceledOnTouchOutside is applied to the dialog returned by show(), so
    			    // touches outside the alert do not dismiss it.
    			    new AlertDialog.Builder(new ContextThemeWrapper(ChestnutActivity.this, R.style.MyDialogTheme))
                    .setTitle("")
                    .setMessage("LINEがインストールされていません")
                    .setPositiveButton("OK", null)
                    .show()
                    .setCanceledOnTouchOutside(false);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    };
}
