/*
 * Handles Firebase Cloud Messaging events. A new registration token is sent to the game server
 * together with appName and, once that request returns, saved in preferences. An incoming data
 * message that carries a "message" value is posted as a status bar notification that opens
 * SplashActivity. Both paths are called by the messaging library and share no state besides
 * appName.
 */
package net.elvonex.myojiYayoi;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.Map;

import net.myoji_yurai.util.network.NetworkUtil;

public class MyFcmListenerService extends FirebaseMessagingService {

    /**
     * Sent with the token so the server can tell which app registered it.
     */
    String appName = "myojiYayoi";
    private static final String TAG = MyFcmListenerService.class.getSimpleName();
    /**
     * データを受信するとライフサイクルのonMessageReceivedが呼ばれる。
     * RemoteMessage#getData()で連想配列として送信したデータを受信できるが、
     * 本アプリではサーバーからのデータフォーマットを以下のようにしている。
     * <p/>
     * Json
     * {
     * "data":{
     * "message":"メッセージ本文"
     * }
     * }
     * 以下のように変換して使う。
     * <p/>
     * Map data = remoteMessage.getData();
     * String message = data.get("message").toString();
     * <p/>
     * サーバー側からの送信データがこの形式と異なる場合は適時修正が必要
     * FCMから送信されたメッセージを受け取る
     *
     * @param remoteMessage
     */

    @Override
    public void onNewToken(String registrationId) {
        super.onNewToken(registrationId);
        // サーバーにregistrationIdを送信する処理
        sendRegistrationToServer(registrationId);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // 送信者IDを取得（registration_idに対応する送信者ID）
        String from = remoteMessage.getFrom();
        // 送信したデータを取得
        Map data = remoteMessage.getData();
        // 送信者IDとデータをログに書き込んでおく
        Log.d(TAG, "from:" + from);
        // A message without a "message" key is logged but not shown.
        Log.d(TAG, "data:" + data.toString());
        Object message = data.get("message");
        if (message == null) {
            return;
        }
        // 通知する
        sendNotification(message.toString());
    }

    /**
     * ステータスバーに通知させる
     *
     * @param message
     */
    private void sendNotification(String message) {

        Intent intent = new Intent(this, SplashActivity.class);

        // If SplashActivity is already in the task, CLEAR_TOP removes the activities above it
        // instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String appTitle = getResources().getString(R.string.app_name);
        // Request code 0 is used for every notification, so each one reuses the same PendingIntent
        // target. FLAG_IMMUTABLE prevents the intent from being altered by whoever fires it.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        Uri defaultSoundUri = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // アイコンを透過のものに変更の対応
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "channelId")
                .setContentTitle(appTitle)
                .setSmallIcon(R.drawable.notification_transparent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setContentText(message)
                .setTicker(appTitle + ":" + message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new message replace the previous notification rather than add
        // another one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void sendRegistrationToServer(String registrationId) {
        // The scheme part of the address comes from the https string resource and is prepended to
        // the host and path.
        String mYayoiRegPushUrl = getText(R.string.https).toString() + "www2.village-game.example/mapp/userPushRegist.htm?";
        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("regId", registrationId));
            nameValuePairs.add(new BasicNameValuePair("appName", appName));

            Log.v("regId","regId POST!");
            // リクエストを送信する
            NetworkUtil networkUtil = new NetworkUtil();
            // regId and appName are handed to NetworkUtil.doGetHttp as name-value pairs.
            networkUtil.doGetHttp(mYayoiRegPushUrl, nameValuePairs);
            // 登録したregistrationIdを保存
            SharedPreferences prefs = getSharedPreferences(getText(R.string.prefs_name).toString(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Reached only if doGetHttp did not throw. A failed request therefore leaves the
            // previous oldregId and unRegCheck untouched.
            editor.putString("oldregId", registrationId);
            // 解除チェックをクリア
            editor.putString("unRegCheck", "");
            // commit writes the preferences synchronously before the method returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
