/*
 * Registers a new village owner with a server and, on success, saves the profile locally and
 * starts the game. The register button checks the form, copies the inputs into fields, shows a
 * progress dialog and starts a worker thread running run(). run() calls doRegist() and stores the
 * reply in registResult. The Handler then branches on that reply on the UI thread. The fields
 * myoji, nickname, sex, spouseName and uuid are shared by the click handler, the worker thread and
 * the Handler, so they must be set before the thread starts; the privacy and terms buttons fetch
 * text with AsyncTasks that reuse the same progressDialog field.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;

import net.myoji_yurai.util.network.NetworkUtil;
import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.string.StringUtil;

public class UserRegistActivity extends TemplateActivity implements Runnable{

    //進捗ダイアログ
    private ProgressDialog progressDialog;

    /** ハンドラ */
    private Handler handler = new Handler(){

        // A Handler built with no arguments binds to the looper of the thread that creates it,
        // here the activity's main thread, so this runs on the UI thread after run() has stored
        // registResult.
        @Override
        public void handleMessage(Message msg) {
            //ダイアログを閉じる
            progressDialog.dismiss();

            // registResult is null when doRegist() caught an exception; an empty string or "fail"
            // from the server is also treated as a failed registration.
            if(registResult == null || registResult.length()==0 || registResult.equals("fail")){
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("登録できませんでした。再度お試しください。")
                        .setNeutralButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }else if(registResult.equals("mailaddress-error")){
                // A "mailaddress-error" reply shows the same message as a general failure.
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("登録できませんでした。再度お試しください。")
                        .setNeutralButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }else if(registResult.equals("success")){
                //登録内容を保存
                try{
                    // Uses the same preferences file that initialize() reads to refill the form.
                    SharedPreferences.Editor editor = getSharedPreferences(
                            getText(R.string.prefs_name).toString(),
                            MODE_PRIVATE
                    ).edit();
                    // Saves the same email that doRegist() sent: the first 12 characters of the
                    // UUID made on the click, e.g. "1b4e28ba-2fa1-11d2-883f-0016d3cca427" gives
                    // "1b4e28ba-2fa" plus the fixed domain.
                    editor.putString(
                            "email",
                            uuid.substring(0,12)+"@mail-host.example"
                    );
                    // Stores the same StringUtil.encryptionPassword result that doRegist() sent as
                    // the password parameter.
                    editor.putString(
                            "password",
                            StringUtil.encryptionPassword("PASSWORD_PLACEHOLDER")
                    );
                    editor.putString(
                            "sex",
                            sex
                    );
                    editor.putString(
                            "nickname",
                            nickname
                    );
                    editor.putString(
                            "myoji",
                            myoji
                    );

                    // Points of zero mark a first-time user, who gets 500 starting points and a
                    // first resident row; users who already have points keep both.
                    if(IneCrypt.getInePoints(UserRegistActivity.this)==0){
                        //ポイント初期化
                        IneCrypt.setInePoints(UserRegistActivity.this, 500L);

                        //登録内容から家族構成をDBに登録
                        myojiYayoiUserData.insertResident(myoji,2,"0","1");

                    }

                    //名字の人数から伴侶の種別を決める
                    int numTemp = myojiYayoiData.getMyojiByKanji(myoji);


                    String spouseKind = "1";
                    if(numTemp==0){
                        spouseKind = "3";

                    }else{
                        if(numTemp>1000){
                            spouseKind = "2";
                        }

                    }

                    editor.putString(
                            "spouseKind",
                            spouseKind
                    );

                    editor.putString(
                            "spouseName",
                            spouseName
                    );
                    // commit() writes every put above in one go; if any earlier step throws, the
                    // empty catch below means nothing is committed and no dialog appears.
                    editor.commit();

                    //完成ダイアログ
                    CompletedListener okListener = new CompletedListener();
                    // Its OK button goes to CompletedListener, which opens the game start screen
                    // and closes this one.
                    new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                            .setTitle("村登録完了")
                            .setMessage("登録完了しました")
                            .setNeutralButton("OK", okListener)
                            .show()
                            .setCanceledOnTouchOutside(false);

                }catch(Exception e){
                }


            }else{
                // Any other reply string from the server is shown as a failure.
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("登録できませんでした。再度お試しください。")
                        .setNeutralButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);
            }

        }
    };

    /** 登録処理結果*/
    String registResult;

    /**
     * onCreateメソッド
     * 起動時に生成されたActivityを作成・紐づけする
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // 画面設定
        setContentView(R.layout.user_regist);

        //初期化
        initialize();

    }

    /**
     * Starts the background music each time the screen comes to the front.
     */
    @Override
    protected void onResume(){
        super.onResume();

        //BGMを流す
        BgmManager bgmManager = BgmManager.newIntance(this);
        bgmManager.playSound(R.raw.mugen_emaki);

    }

    /**
     * Only records a stop request here; onStop does the actual stopping.
     */
    @Override
    protected void onPause(){
        super.onPause();
        BgmManager bgmManager = BgmManager.newIntance(this);
        bgmManager.setMode(BgmManager.BgmManagerState.STOP_REQUESTED);
    }

    /**
     * onStartメソッド
     * Activityが表示されるときに呼び出される
     */
    @Override
    public void onStart(){
        super.onStart();

    }

    /**
     * onStopメソッド
     * Activityが表示されなくなったときに呼び出される
     */
    @Override
    public void onStop(){
        super.onStop();

        BgmManager bgmManager = BgmManager.newIntance(this);
        // Playback stops only if the mode is still STOP_REQUESTED when onStop runs, so a mode
        // change between pause and stop leaves the music playing.
        if(bgmManager.getMode()==BgmManager.BgmManagerState.STOP_REQUESTED){
            bgmManager.playSound(-1);
        }

    }

    /**
     * onDestroyメソッド
     * Activityが破棄されるときに呼び出される
     */
    @Override
    public void onDestroy(){
        super.onDestroy();

    }

    /** MyojiYayoiData */
    MyojiYayoiData myojiYayoiData;

    /** MyojiYayoiUserData */
    MyojiYayoiUserData myojiYayoiUserData;

    /** SQLiteData */
    SQLiteDatabase myojiYayoiDataDb;

    /** SQLiteUserData */
    SQLiteDatabase myojiYayoiUserDataDb;

    /** UUID keyとしたもの */
    String uuid = "";

    //入力パラメータ
    String myoji = "";
    String nickname = "";
    /**
     * Holds "0" when radio0 is chosen and "1" otherwise; overwritten on every register click.
     */
    String sex = "0";
    String spouseName = "";

    /**
     * 初期化
     */
    private void initialize(){
        //ボタンのリスナーを設定
        (findViewById(R.id.registButton)).setOnClickListener(registListener);
        (findViewById(R.id.cancelButton)).setOnClickListener(cancelListener);
        (findViewById(R.id.privacyButton)).setOnClickListener(privacyListener);
        (findViewById(R.id.termsButton)).setOnClickListener(termsListener);

        // The game introduction dialog appears every time this activity is created.
        new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                .setTitle("弥生村を作ろうとは？")
                .setMessage("自分の名字を冠した村の長として「弥生時代の村を作る」ゲームをすすめます。田んぼで大切な稲を育て収穫することで、稲ポイントを増やします。稲ポイントを活用し、城や住居、高床式倉庫を建てることができるので、村人や仲間を増やしながら、村を大きくしていくのがあなたの使命です。 " +
                        "途中、外部から村を攻めてくる侵入者などが多数やってきます。村を守り抜くためには商人から武器や防具を効率よく手に入れることも重要。村が大きくなっていくとヤマト政権や大陸から使者がやってくることもあり、次第に村が有名になっていきます。最初の村民は、伴侶と自分の二人だけ。これから先、あなたの村はどうなる…")
                .setNeutralButton("OK", null)
                .show()
                .setCanceledOnTouchOutside(false);

        //SQLite初期化
        myojiYayoiData = MyojiYayoiData.getInstance(UserRegistActivity.this, getResources().getAssets());
        // Both helpers come from getInstance, and readable databases are opened from them; the
        // later lookup and resident insert go through the helper objects.
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(UserRegistActivity.this, getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

        //各入力項目を復元できるように
        SharedPreferences pref = getSharedPreferences(
                getText(R.string.prefs_name).toString(),
                MODE_PRIVATE
        );

        // Nonzero points mean village data already exists, so the user is asked to re-enter
        // details and the form is refilled from the saved preferences; the spouse name is not
        // refilled.
        if(IneCrypt.getInePoints(this)!=0){
            new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                    .setTitle("アプリバージョンアップのおしらせ")
                    .setMessage("村情報の引き継ぎのため、次の情報の入力をお願いします")
                    .setNegativeButton("OK", null)
                    .show()
                    .setCanceledOnTouchOutside(false);

            ((EditText) findViewById(R.id.myojiText)).setText(
                    pref.getString("myoji","")
            );

            ((EditText) findViewById(R.id.nicknameText)).setText(
                    pref.getString("nickname","")
            );

            RadioButton male = (RadioButton)findViewById(R.id.radio0);
            RadioButton femal = (RadioButton)findViewById(R.id.radio1);

            // A saved "0" selects radio0; any other value, including a missing key (default ""),
            // selects radio1.
            if(pref.getString("sex","").equals("0")){
                femal.setChecked(false);
                male.setChecked(true);
            }else{
                male.setChecked(false);
                femal.setChecked(true);
            }

        }

    }

    /**
     * 登録
     */
    @Override
    public void run() {

        //登録リクエスト送信
        registResult = doRegist();

        //UIの表示は画面遷移主のActivityがハンドラで実施する
        handler.sendEmptyMessage(0);
    }

    /** 登録ボタン*/
    View.OnClickListener registListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            //入力値を取得
            EditText myojiText = ((EditText) findViewById(R.id.myojiText));
            // All inputs are read on the UI thread before the worker thread starts, because run()
            // and the Handler later read these fields.
            myoji = myojiText.getText().toString();

            EditText nicknameText = ((EditText) findViewById(R.id.nicknameText));
            nickname = nicknameText.getText().toString();

            EditText spouseNameText = ((EditText) findViewById(R.id.spouseNameText));
            spouseName = spouseNameText.getText().toString();

            RadioGroup rg = (RadioGroup)findViewById(R.id.sexRadioGroup);
            // Returns -1 when no button is checked, which falls to the default case below.
            int checkdio = rg.getCheckedRadioButtonId();

            // RadioButtonごとの処理
            switch(checkdio){
                // rMale が選択
                case R.id.radio0:
                    // Only radio0 maps to "0"; radio1 and an empty selection both give "1".
                    sex = "0";
                    break;
                default:
                    sex = "1";
            }

            // A fresh UUID is made on every click, so each attempt sends a different email; the
            // Handler reads this same field when saving.
            uuid = UUID.randomUUID().toString();

            //必須項目の確認
            if(myoji.length()==0){
                // The checks run in order (village name, nickname, spouse name); the first empty
                // one shows a notice and no request is sent.
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("村の名前は必ず入力してください")
                        .setNeutralButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }else if(nickname.length()==0){
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("ニックネームは必ず入力してください")
                        .setNeutralButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }else if(spouseName.length()==0){
                new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                        .setTitle("お知らせ")
                        .setMessage("伴侶の名前を入力してください")
                        .setNeutralButton("OK", null)
                        .show()
                        .setCanceledOnTouchOutside(false);

            }else{

                //ダイアログ進捗
                progressDialog = new ProgressDialog(UserRegistActivity.this);
                // The Handler dismisses this dialog when the reply arrives.
                progressDialog.setTitle("通信中");
                progressDialog.setMessage("登録中・・・");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();

                // Each accepted click starts a new thread that runs run() on this activity.
                new Thread(UserRegistActivity.this).start();
            }
        }
    };

    /** プライバシーボタン*/
    View.OnClickListener privacyListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            //記事取得(非同期処理)
            showPrivacyDialog();

        }
    };

    /** 利用規約ボタン */
    View.OnClickListener termsListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            //記事取得(非同期処理)
            showTermsDialog();

        }
    };

    /** キャンセルボタン*/
    View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Closing the screen is the only way out of it, because onBackPressed is overridden to
            // do nothing.
            finish();

        }
    };

    /**
     * Builds the request URL from two string resources plus a fixed path ending in "?", and gives
     * it with the parameter list to NetworkUtil.doGetHttp. It returns the reply from getData(), or
     * null if anything throws; it runs on the worker thread and must be called after uuid is set,
     * since substring(0,12) needs at least 12 characters.
     */
    public String doRegist(){

        // URLの指定
        String urlParam = getText(R.string.https).toString() + getText(R.string.serverUrl).toString() + "/myojiYayoiWeb/userRegist.htm?";

        try{
            // パラメータの指定
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

            // This email must match the one the Handler saves, so both use uuid.substring(0,12).
            params.add(
                    new BasicNameValuePair(
                            "email",
                            uuid.substring(0,12)+"@mail-host.example"
                    )
            );
            params.add(
                    new BasicNameValuePair(
                            "password",
                            StringUtil.encryptionPassword("PASSWORD_PLACEHOLDER")
                    )
            );
            params.add(
                    new BasicNameValuePair(
                            "myoji",
                            myoji
                    )
            );
            params.add(
                    new BasicNameValuePair(
                            "nickname",
                            nickname
                    )
            );
            params.add(
                    new BasicNameValuePair(
                            "sex",
                            sex
                    )
            );

            // isIos, age and job are sent with fixed values whatever the user entered.
            params.add(
                    new BasicNameValuePair(
                            "isIos",
                            "true"
                    )
            );

            params.add(
                    new BasicNameValuePair(
                            "age",
                            "0"
                    )
            );

            params.add(
                    new BasicNameValuePair(
                            "job",
                            "01"
                    )
            );

            params.add(
                    new BasicNameValuePair(
                            "spouseName",
                            spouseName
                    )
            );

            // リクエストの送信
            NetworkUtil http = new NetworkUtil();
            // The reply is read from the same NetworkUtil instance after the call returns.
            http.doGetHttp(urlParam,params);

            return http.getData();

        }catch(Exception e){
            return null;
        }

    }

    /** 完了リスナ */
    public class CompletedListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog,int which){

            // Only the neutral button is handled, the only button the completion dialog has.
            switch(which){
                case DialogInterface.BUTTON_NEUTRAL:
                    Intent intent = new Intent(UserRegistActivity.this,GameStartActivity.class);
                    startActivity(intent);
                    // Finishing removes the registration screen from the back stack, so it cannot
                    // be returned to from the game.
                    finish();

                    break;
            }

        }
    }

    /**
     * プライバシーダイアログ
     */
    private void showPrivacyDialog(){

        // onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker;
        // THREAD_POOL_EXECUTOR lets this task run at the same time as other AsyncTasks.
        new AsyncTask<String,Integer,String>(){

            @Override
            protected void onPreExecute(){
                try{
                    // Overwrites the shared progressDialog field, the same one the registration
                    // flow uses and dismisses.
                    progressDialog = new ProgressDialog(UserRegistActivity.this);
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                }catch(Exception e){
                    e.printStackTrace();

                }
            }

            @Override
            protected String doInBackground(String... params){
                String result = null;
                try{

                    URL url = new URL("https://www.app-maker.example/privacy.txt");
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    // Only an HTTP 200 response yields text; any other status leaves result null,
                    // which leads to the error dialog.
                    if(con.getResponseCode()==HttpURLConnection.HTTP_OK){

                        InputStream is = con.getInputStream();
                        // With no charset given, InputStreamReader decodes with the platform
                        // default charset.
                        InputStreamReader isr = new InputStreamReader(is);
                        StringBuilder sb = new StringBuilder();
                        char[] b = new char[1024];
                        int line;
                        // read() returns the number of characters placed in the 1024-char buffer,
                        // or -1 at end of stream; only that count is appended, so a short last
                        // chunk adds no stale characters.
                        while(0<=(line = isr.read(b))){
                            sb.append(b,0,line);
                        }
                        result = sb.toString();

                    }

                }catch(Exception e){

                    e.printStackTrace();
                }


                return result;
            }

            // Still overrides AsyncTask.onPostExecute without the annotation because the signature
            // matches; result is whatever doInBackground returned.
            protected void onPostExecute(String result){
                try{

                    //ダイアログを閉じる
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }

                    // A null result, from a non-200 status or an exception, shows the load failure
                    // notice in place of the policy text.
                    if(result!=null){
                        new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                                .setTitle("個人情報保護に関する方針")
                                .setMessage(result)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);

                    }else{

                        new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }

                }catch(Exception e){

                    e.printStackTrace();
                }


            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{});

    }

    /** 利用規約ダイアログ */
    private void showTermsDialog(){

        // Same fetch-and-show steps as showPrivacyDialog, with a different URL and a placeholder
        // swap in the loaded text.
        new AsyncTask<String,Integer,String>(){

            @Override
            protected void onPreExecute(){
                try{
                    progressDialog = new ProgressDialog(UserRegistActivity.this);
                    progressDialog.setTitle("読み込み中。");
                    progressDialog.setMessage("しばらくお待ち下さい…");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.show();

                }catch(Exception e){
                    e.printStackTrace();

                }
            }

            @Override
            protected String doInBackground(String... params){
                String result = null;
                try{

                    URL url = new URL("https://www.app-maker.example/android/myojiYayoi/terms.txt");
                    HttpURLConnection con = (HttpURLConnection)url.openConnection();
                    // As with the privacy text, any status other than 200 leaves result null.
                    if(con.getResponseCode()==HttpURLConnection.HTTP_OK){

                        InputStream is = con.getInputStream();
                        InputStreamReader isr = new InputStreamReader(is);
                        StringBuilder sb = new StringBuilder();
                        char[] b = new char[1024];
                        int line;
                        while(0<=(line = isr.read(b))){
                            sb.append(b,0,line);
                        }
                        result = sb.toString();
                        // Each "&appName" token in the loaded terms is replaced with the app title
                        // before it is shown.
                        result = result.replace("&appName","弥生村を作ろう！");

                    }

                }catch(Exception e){

                    e.printStackTrace();
                }


                return result;
            }

            protected void onPostExecute(String result){
                try{

                    //ダイアログを閉じる
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }

                    // A null result shows the same load failure notice as the privacy dialog.
                    if(result!=null){
                        new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                                .setTitle("利用規約")
                                .setMessage(result)
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);

                    }else{

                        new AlertDialog.Builder(new android.view.ContextThemeWrapper(UserRegistActivity.this,R.style.MyDialogTheme))
                                .setTitle("お知らせ")
                                .setMessage("読み込みできませんでした。再度お試しください。")
                                .setNeutralButton("OK", null)
                                .show()
                                .setCanceledOnTouchOutside(false);
                    }

                }catch(Exception e){

                    e.printStackTrace();
                }


            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,new String[]{});

    }

    /** 戻るボタンは無効 */
    @Override
    public void onBackPressed() {
    }

}
