/*
 * Shows the spouse the player has gained. It reads spouseKind, myoji and sex from the shared
 * preferences to build the message and pick the picture. The next button moves on to
 * GameStart2Activity and closes this screen, and since Back is ignored, that button is the only
 * way forward. Music starts on resume and stops through the same pause-then-stop mark as the other
 * screens.
 */
package net.elvonex.myojiYayoi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/*******************************************************************  
* ゲームスタートアクティビティクラス 
********************************************************************/
public class GameStartActivity extends TemplateActivity {

    /*******************************************************************  
     * アクティビティ生成処理
     *******************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    // 画面を設定
	    setContentView(R.layout.game_start);
	    
	    // 画面のメッセージを設定する
		SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		// Default label: any spouseKind other than "1" or "2", including a missing key read as the
		// empty string, gives 頭脳系.
		String spouseKind = "頭脳系";
		if (settings.getString("spouseKind", "").equals("1")) {
			spouseKind = "働き者系";
		} else if (settings.getString("spouseKind", "").equals("2")) {
			spouseKind = "子沢山系";
		}
		// For a stored myoji X and spouseKind "2", the message is two lines: X followed by さんは,
		// then 子沢山系の伴侶を得ました！. With no myoji the first line is just さんは.
		String message = settings.getString("myoji", "") + "さんは\n" + spouseKind + "の伴侶を得ました！";
    	TextView messageTextView = (TextView)this.findViewById(R.id.messageTextView);
    	messageTextView.setText(message);
    	
    	// Only sex "0" swaps the picture for woman100; any other value, including a missing one,
    	// keeps the image set in the layout.
    	if (settings.getString("sex", "").equals("0")) {
    		ImageView imageView = (ImageView)findViewById(R.id.imageView);
    		imageView.setImageResource(R.drawable.woman100);
    	}
	    
	    // ボタンの設定
        Button nextButton = (Button)this.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(nextListener);
	    
	}

    /*******************************************************************  
     * リューム処理
     *******************************************************************/
    @Override
    protected void onResume() {
        super.onResume();
    	//BGMセット
		BgmManager bgmManager = BgmManager.newIntance(this);
		// GameStart2Activity requests the same track in its onResume.
		bgmManager.playSound(R.raw.mugen_emaki);
    }    
         
    /*******************************************************************
     * オンポーズ
     *******************************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        
        //BGMセット
        BgmManager bgmManager = BgmManager.newIntance(this);
		// Only marks the music for stopping; onStop acts on the mark.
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
		// playSound(-1) stops the music only when the mode set in onPause is still in place.
		if (bgmManager.getMode() == BgmManager.BgmManagerState.STOP_REQUESTED ) {
		 bgmManager.playSound(-1);
		}

        
    }
    
    /*******************************************************************
     * デストロイ
     *******************************************************************/
    @Override
	public void onDestroy() {
    	super.onDestroy();
	}
    
    /*******************************************************************  
     * BACKキーを押したとき＝無効化する
     *******************************************************************/
    @Override 
	public void onBackPressed(){
    }
	
	/*******************************************************************  
	 * 次へボタンを押したとき
	 *******************************************************************/
	View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
    		// finish drops this screen from the back stack, so Back on the next screen, which is
    		// also ignored there, cannot lead here.
    		Intent intent = new Intent(GameStartActivity.this, GameStart2Activity.class);
    		startActivity(intent);
    		finish();
		}
	};
	
}
