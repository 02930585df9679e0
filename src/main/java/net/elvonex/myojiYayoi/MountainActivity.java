/*
 * Shows a one-time gift screen in two presses of the next button, tracked by the scene counter.
 * The first press stores a fixed item in the user database once per counted building, reveals the
 * share buttons, and shows a result dialog with the item image, with an optional sound. Any later
 * press returns to VillageActivity. treasureMap is filled on that first press and then read by the
 * three share listeners. Those listeners are attached in the same step, so they always find the
 * map set.
 */
package net.elvonex.myojiYayoi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class MountainActivity extends TemplateGameMainActivity {
    MyojiYayoiData myojiYayoiData;
    SQLiteDatabase myojiYayoiDataDb;

    MyojiYayoiUserData myojiYayoiUserData;
    SQLiteDatabase myojiYayoiUserDataDb;

    /**
     * Counts presses of the next button. Only the value 1 runs the gift step; it is incremented
     * after every press, so any later press leaves the screen.
     */
    int scene = 1;

    String myoji;
    int rank;

    /**
     * Holds the item fields that are passed to insertItem and read back by the dialog and the
     * share texts. item_kind is stored as a String, so the folder checks below compare it with
     * equals.
     */
    Map treasureMap;

    // アイテム入手時の効果音
    MediaPlayer shortSound2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.villager);

        // 次へボタンのアクション
        findViewById(R.id.nextButton).setOnClickListener(nextListener);

        // Resets to the gift step every time the screen is created.
        scene = 1;
        // Both data helpers come from getInstance with the asset manager, and their readable
        // database handles are kept in fields.
        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

        // アイテムを入手時の音声セット
        shortSound2 = MediaPlayer.create(this,R.raw.jump09);

        SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
        TextView t1 = (TextView) findViewById(R.id.commentsTextView);
        // The stored surname under "myoji" prefixes the greeting. If it is missing, the default ""
        // makes the text start directly with さま.
        t1.setText(prefs.getString("myoji", "") + "さま。いつも村の運営ありがとうございます。日頃の感謝の印として山で採れたものを持ってまいりました。");
    }

    // 次へボタンのアクション
    View.OnClickListener nextListener = new View.OnClickListener() {
        public void onClick(final View view) {

            Button b = (Button) findViewById(R.id.nextButton);

            if (scene == 1) {

                // 宝箱リストのHashMap作成
                treasureMap = new HashMap();

                // 山で採れたアイテムの情報セット
                treasureMap.put("item_id", 147);
                treasureMap.put("item_name", "山で採れたもの");
                treasureMap.put("item_kind", "4");
                treasureMap.put("item_text", "村の山で採れたもの");
                treasureMap.put("item_image", "147.png");
                treasureMap.put("item_effect", "25");
                treasureMap.put("item_effect_time", 0);
                // The same map is then inserted once per building. The loop bound adds
                // getBuildingCount(187) and getBuildingCount2(187) and is re-evaluated on every
                // pass. With counts 2 and 1 the item is stored three times. With both counts 0
                // nothing is stored, but the gift message and dialog below still appear.
                treasureMap.put("item_effect_percent", 5);

                // 家屋の所持数だけ回数をかけて、アイテムを個数分上げる
                for (int k = 0; k < myojiYayoiUserData.getBuildingCount(187)+myojiYayoiUserData.getBuildingCount2(187); k++) {
                    // 村人からもらったアイテムをユーザDBに格納
                    myojiYayoiUserData.insertItem(treasureMap);
                }

                // ゲット！オブジェクトにセリフ差し替え
                TextView comments = (TextView) findViewById(R.id.commentsTextView);
                comments.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");

                // 次へボタンテキストを「OK」に変更
                b.setText("OK");

                // 初期状態で非表示だったテーブルを表示
                TableLayout tbl1 = (TableLayout)findViewById(R.id.tableLayout);
                // The table holding the share buttons starts hidden. Its listeners are wired here,
                // so sharing is only possible after the gift step.
                tbl1.setVisibility(View.VISIBLE);

                // 結果ツイート、Facebook、LINEボタンの処理
                findViewById(R.id.twitterButton).setOnClickListener(tweetListener);
                findViewById(R.id.facebookButton).setOnClickListener(facebookListener);
                findViewById(R.id.lineButton).setOnClickListener(lineListener);

                // The dialog is built on a ContextThemeWrapper so that it uses MyDialogTheme
                // instead of the activity theme.
                ContextThemeWrapper ctw = new ContextThemeWrapper(MountainActivity.this, R.style.MyDialogTheme);
                final Dialog dialog = new Dialog(ctw);
                dialog.setContentView(R.layout.result_dialog);
                dialog.setTitle(null);
                TextView titleText = (TextView) dialog.findViewById(R.id.titleTextView);
                titleText.setText("");
                TextView contentText = (TextView) dialog.findViewById(R.id.messageTextView);
                contentText.setText("村人から" + treasureMap.get("item_name") + "をもらいました！");
                try {
                    String folder_name = "";
                    // Maps item_kind to an asset folder: "1" to item/1/, "2" or "3" to item/2/,
                    // "4" to item/4/, "5" to item/5/. Any other kind leaves the folder empty, so
                    // the bare image name is opened. Here kind "4" gives item/4/147.png.
                    if (treasureMap.get("item_kind").toString().equals("1")) {
                        folder_name = "item/1/";
                    }else if (treasureMap.get("item_kind").toString().equals("2") || treasureMap.get("item_kind").toString().equals("3")) {
                        folder_name = "item/2/";
                    }else if (treasureMap.get("item_kind").toString().equals("4")) {
                        folder_name = "item/4/";
                    }else if (treasureMap.get("item_kind").toString().equals("5")) {
                        folder_name = "item/5/";
                    }
                    AssetManager assetManager = getResources().getAssets();
                    InputStream is = assetManager.open(folder_name + treasureMap.get("item_image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(is);
                    // get() returns the bitmap here, because the local variable still holds it
                    // strongly at this point.
                    SoftReference<Bitmap> bitmapRef = new SoftReference<Bitmap>(bitmap);
                    ImageView iv=(ImageView) dialog.findViewById(R.id.imageView);
                    iv.setImageBitmap(bitmapRef.get());
                    is.close();
                }catch(Exception ex) {}
                dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        dialog.dismiss();
                    }
                });
                dialog.show();

                // 設定を読み込む（音楽設定用）
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
                AudioManager am = (AudioManager) getSystemService(Activity.AUDIO_SERVICE);
                int ringerMode = am.getRingerMode();
                // 設定.音量.音楽がオンの時
                if(shortSound2 != null && prefs.getString("music", "1").equals("1")) {
                    shortSound2.start();
                    shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp){
                        }
                    });
                }

            }else{
                // finish() removes this screen, so going back from the village does not return to
                // the gift.
                Intent intent = new Intent(MountainActivity.this, VillageActivity.class);
                startActivity(intent);
                finish();
            }
            // Runs after both branches, so scene moves from 1 to 2 after the gift step.
            scene++;
        }
    };

    // 結果Twitterに投稿
    View.OnClickListener tweetListener = new View.OnClickListener() {
        public void onClick(final View view) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                // Twitter用のメッセージ投稿
                String url;
                String postText;
                // The post is built from a fixed prefix, the item name, the store link and a
                // hashtag. The whole text is URL-encoded as UTF-8 into the text parameter.
                postText = "【弥生村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！";
                // GooglePlayURL
                postText += " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi";
                // ハッシュタグ
                postText += " #" + "弥生村";
                url = "https://twitter.com/intent/tweet?" + "text=" + URLEncoder.encode(postText, "utf-8");
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK together with MULTIPLE_TASK makes the browser or app open in a separate
                // task from this screen.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 結果Facebookに投稿
    View.OnClickListener facebookListener = new View.OnClickListener() {
        public void onClick(final View view) {
            try {
                SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                // Facebook用ダイアログ作成
                String FACEBOOK_APPID="YOUR_FACEBOOK_APP_ID";
                // Facebook用のメッセージ投稿
                String url="";
                String postText = "【弥生村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！";
                // GooglePlayURL
                postText += " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                // Only the description is passed through URLEncoder. The link value is already
                // percent-encoded by hand, and redirect_uri is appended as is.
                url = "https://www.facebook.com/dialog/feed?" + "app_id=" + FACEBOOK_APPID + "&" + "display=" + "popup" + "&" + "description=" + URLEncoder.encode(postText, "utf-8") +
                        "&link=" + "https%3A%2F%2Fplay.google.com%2Fstore%2Fapps%2Fdetails%3Fid%3Dnet.elvonex.myojiYayoi" +
                        "&redirect_uri=" + "https://village-game.example";
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // 結果LINEに投稿
    View.OnClickListener lineListener = new View.OnClickListener() {
        public void onClick(final View view) {
            // LINEアプリがない場合はメッセージを表示する
            try {
                // PackageManager取得
                PackageManager pm = getPackageManager();

                try {
                    // LINEアプリケーションパッケージ名を指定
                    String appName = "jp.naver.line.android";
                    // Throws NameNotFoundException when the LINE package is absent, which jumps to
                    // the alert below before any intent is built.
                    pm.getApplicationInfo(appName, 0);
                    SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);

                    // LINE用のメッセージ投稿
                    Uri uri;
                    String postText;
                    uri = Uri.parse("line://msg/text/");
                    postText = "【弥生村を作ろう】" + "村人から" + treasureMap.get("item_name") + "をもらいました！";
                    // GooglePlayURL
                    postText += " https://play.google.com/store/apps/details?id=net.elvonex.myojiYayoi ";
                    uri = Uri.parse(uri + URLEncoder.encode(postText, "utf-8"));
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(i);
                } catch (PackageManager.NameNotFoundException e) {
                    /* LINEアプリケーションがインストールされていない場合の処理 */
                    ContextThemeWrapper ctw3 = new ContextThemeWrapper(MountainActivity.this, R.style.MyDialogTheme);
                    // Shows a single OK button. setCanceledOnTouchOutside(false) keeps a tap
                    // outside the alert from closing it.
                    new AlertDialog.Builder(ctw3)
                            .setTitle("")
                            .setMessage("LINEがインストールされていません")
                            .setPositiveButton("OK", null)
                            .show().setCanceledOnTouchOutside(false);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
