/*
 * Lists the clans living in the player's village, a hundred rows per page, and lets the player
 * expel any clan but their own. The list is loaded once from the user database at creation. The
 * page field is shared by the adapter, the row click handler and the next and previous handlers,
 * and maps a page-local position to the list index position+(page-1)*100. Paging changes page,
 * toggles the two buttons and asks the adapter to redraw. An expulsion deletes the clan, consumes
 * item 113 and, after a final notice, returns to VillageActivity.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

/**
 * 村人追放
 */
public class ExpelResidentListActivity extends TemplateGameMainActivity {
	/**
	 * Current page, starting at 1; page n covers list indexes (n-1)*100 through n*100-1.
	 */
	int page=1;
	/**
	 * Resident rows as maps read through the own_flg, myoji and population keys; the list is
	 * loaded once in onCreate and not reloaded after an expulsion.
	 */
	List itemList;
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.expel_resident_list);

		//myojiYayoiDataベースインスタンス生成
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		
		//myojiYayoiUserDataベースインスタンス生成
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this,getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		
		//リスト取得
    	itemList = myojiYayoiUserData.getResident();

		
		//ボタン制御
		Button nextButton = (Button)findViewById(R.id.nextButton);
		// Next is enabled only when there is more than one page: exactly 100 clans fit on page 1,
		// while 101 enable it.
		if(itemList.size() <= 100)
			nextButton.setEnabled(false);
		else
			nextButton.setEnabled(true);
		
		
		
        
        // Declared final so the adapter's anonymous class can read the player's sex setting when
        // it draws the player's own row.
        final SharedPreferences settings = getSharedPreferences(this.getText(R.string.prefs_name).toString(), MODE_PRIVATE);
        
        //リストビュー
        ListView listView = (ListView) findViewById(R.id.listView);
        
        //layoutInflater オブジェクト取得
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        //BaseAdapter を継承した無名クラスのインスタンス生成
        BaseAdapter adapter = new BaseAdapter(){

            //ListView に表示する要素の数を返す
            @Override
            public int getCount(){
            	
            	// size/100 equals page-1 only on the last, partial page, which shows the
            	// remainder. With 250 clans, pages 1 and 2 show 100 rows and page 3 shows 250%100
            	// = 50. With 200 clans, page 2 returns 100 because 200/100 = 2 is not 1, and the
            	// next button keeps page 3 from being reached. An empty list gives 0 rows.
            	if(itemList.size()/100 == page-1){
            		//最終ページ番数が頁数の場合は、余りを出力
            		return itemList.size()%100;
            	}else{
            		//要素の数を返す
            		return 100;
            	}
            }
            
            //リスト中の position 番目にあるデータを返す
            @Override
            public Object getItem(int position){
                // Positions are local to the page, so the page offset is added; row 5 on page 2 is
                // list index 105.
                return itemList.get(position+(page-1)*100);
            }

            //リスト中の position 番目にある要素の id を返す
            @Override
            public long getItemId(int position){
                // The id is the absolute list index rather than the page-local position.
                return position+(page-1)*100;
            }

            //リスト中の position 番目にあるデータを表示するための View を返す
            @Override
            public View getView(int position, View convertView, ViewGroup parent){
            	
                //レイアウトインフレータ
                View view =  layoutInflater.inflate(R.layout.resident_list_list, null);

                //アイテムリスト(resident_list_list)のビューを設定
                ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
                TextView nameTextView = (TextView)view.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
                ImageView rareImageView = (ImageView)view.findViewById(R.id.rareImageView);
            	
                //ループインデックスのリソースを取得
                Map itemInfo = (Map)itemList.get(position+(page-1)*100);
                
                // Any failure while filling the row, such as a missing or non-numeric field or an
                // asset that cannot be opened, is swallowed; the row is still returned with
                // whatever was set before the failure.
                try{
                	
                	//村長
                	if(Integer.parseInt(itemInfo.get("own_flg").toString())==1){
        	    		// The player's own clan gets an icon chosen by the sex preference: "0"
        	    		// picks the male icon, and anything else, including an unset value, picks
        	    		// the female one.
        	    		if(settings.getString("sex", "").equals("0")){
        	    			//男
        	    			imageView.setImageResource(R.drawable.man50);
        	    			
        	    		}else{
        	    			//女
        	    			imageView.setImageResource(R.drawable.woman50);
        	    		}
    	    		}else{
    					// Every other clan shows the same asset image, decoded again from the
    					// asset stream for each row drawn.
    					InputStream istr=getResources().getAssets().open("item/3/73.png");
    					Bitmap bmp = BitmapFactory.decodeStream(istr);
    					// The SoftReference is read back at once, so from here on the ImageView
    					// holds the bitmap directly.
    					SoftReference<Bitmap> objBitmap = new SoftReference<Bitmap>(bmp);
    					imageView.setImageBitmap(objBitmap.get());
    					istr.close();
        	    	}
    	    		// The name gets the 族 suffix; the next line formats population with the
    	    		// default locale's grouping, so 12345 shows as 12,345人 where comma grouping is
    	    		// used.
    	    		nameTextView.setText(itemInfo.get("myoji").toString()+"族");
    	    		
    	    		// 指定した書式にフォーマットする
    	    		descriptionTextView.setText(NumberFormat.getNumberInstance().format(
    	    				Integer.parseInt(itemInfo.get("population").toString())) + "人");
    	    		
    	    		//レア表示 苗字順位5000位以下の苗字は表示
    	    		int rank = myojiYayoiData.getMyojiByKanji(itemInfo.get("myoji").toString());
    	    		// A rank of 0 or above 5000 earns the star: 6000 or 0 shows it, and 3000 does
    	    		// not. Nothing resets its visibility, because every call inflates a new row.
    	    		if(rank==0 || rank>5000){
    	    			rareImageView.setImageResource(R.drawable.star);
    	    			rareImageView.setVisibility(View.VISIBLE);
    	    		}
        	    	
                }catch(Exception e){
                	
                }
        		
        		// Each call inflates a new row from resident_list_list instead of reusing
        		// convertView, so no row state carries over.
        		return view;
            	
            }
        };
        
        //リストビューにアダプタ設定
    	listView.setAdapter(adapter);

        //リスト選択イベント
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Uses the same page offset as the adapter, so the tapped position maps to the
                // clan actually shown.
                Map itemInfo = (Map)itemList.get(position+(page-1)*100);
                // Copied into a final local so the dialog listeners below can use it.
                final Map m = itemInfo;
                // The own clan is detected here by comparing the string with "1", while getView
                // parses the same field as a number.
                if(itemInfo.get("own_flg").toString().equals("1")){
                	//自分自身は追放できません
        			AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        			alert.setTitle(m.get("myoji").toString() + "族");
        			alert.setMessage("自分自身は追放できません");
        			alert.setNegativeButton("OK", null);
        			AlertDialog dlg = alert.show();
        			dlg.setCanceledOnTouchOutside(false);
                }else{
                	//追放確認
        			AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
        			alert.setTitle(m.get("myoji").toString() + "族");
        			alert.setMessage(m.get("myoji").toString() + "族を追放しますか？");
        			alert.setNegativeButton("キャンセル", null);
        			alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            			// Runs only on OK: the clan is deleted first, then item 113 is fetched
            			// from the game data and passed to useItem. Cancel leaves both databases
            			// untouched.
            			public void onClick(DialogInterface dialog, int which) {

            				//族を削除
            				myojiYayoiUserData.deleteMyoji(m.get("myoji").toString());
            				
                			//アイテム使用
            				myojiYayoiUserData.useItem(myojiYayoiData.getItem(113));

            				//追放完了表示
                			AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(ExpelResidentListActivity.this, R.style.MyDialogTheme));
                			alert.setTitle("族の追放");
                			alert.setMessage(m.get("myoji").toString() + "族を追放しました。悲しそうな顔で村を出て行きました。またどこかで会うかもしれません。");
                			alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    			public void onClick(DialogInterface dialog, int which) {
                                	//村へ戻る
                                	Intent i = new Intent(ExpelResidentListActivity.this,VillageActivity.class);
                    				// This OK is the only path back from an expulsion; finishing
                    				// removes this screen, whose list still holds the deleted
                    				// clan.
                    				startActivity(i);
                    				finish();	
                    			}
                			});
                			AlertDialog dlg = alert.show();
                			dlg.setCanceledOnTouchOutside(false);
                			
                			
            			}
        			});
        			AlertDialog dlg = alert.show();
        			// An outside touch does not dismiss either dialog, so the flow continues
        			// through the dialog buttons.
        			dlg.setCanceledOnTouchOutside(false);
                	
                }
            }
        });

        
        // Resets page to 1 before the title is built, so the title and the adapter both start on
        // the first page.
        page = 1;
        
        
        //タイトル表示
    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
    	titleTextView.setText("村人一覧(P."+page+") どの族を追放しますか？");

        
        
		//人口取得
		int population = myojiYayoiUserData.getPopulation();
		
    	//情報表示
        TextView populationTextView = (TextView)findViewById(R.id.populationTextView);
		// The first figure is the total population from the user database; the second counts list
		// entries, one per clan.
		populationTextView.setText("人口:" + population + "人 族の種類:" + itemList.size());
        
		//次へボタンイベント設定
		Button nextButton2 = (Button)findViewById(R.id.nextButton);
		// The same next button whose enabled state was set earlier from the list size.
		nextButton2.setOnClickListener(nextListener);
		
		//前へボタンイベント設定
		Button previousButton = (Button)findViewById(R.id.previousButton);
		previousButton.setOnClickListener(previousListener);
		
		//メニューボタンイベント設定
		ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
		// The four menu handlers are not declared in this class, so they are inherited from
		// TemplateGameMainActivity.
		menuMainImageButton.setOnClickListener(menuMainListener);
        
		//メニュー村へ戻るイベント設定
		ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
        
		//メニュー課金イベント設定
		ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		
		//メニュー使い方イベント設定
		ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		
    }

    //次へボタンイベントリング
    View.OnClickListener nextListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			
			// page is raised before the check: with 250 clans, moving to page 2 keeps next enabled
			// (250 > 200), and moving to page 3 disables it (250 <= 300).
			page++;
			
	        if(itemList.size() <= page*100){
	        	//次ページなし
				nextButton.setEnabled(false);
	        }

			// Moving forward always leaves an earlier page, so previous is enabled here.
			previousButton.setEnabled(true);
			
	        //リスト更新
	        ListView listView = (ListView) findViewById(R.id.listView);
	        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	        // The adapter reads page directly, so the notifyDataSetChanged call above is enough to
	        // recount and redraw the new page's rows.
	        listView.scrollTo(0,0);
			
	    	//情報表示
	    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	    	titleTextView.setText("村人一覧(P."+page+") どの族を追放しますか？");
			
		}
	};
	
    //前へボタンイベントリング
    View.OnClickListener previousListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Button nextButton = (Button)findViewById(R.id.nextButton);
			Button previousButton = (Button)findViewById(R.id.previousButton);
			
			// Stops the page from dropping below 1 even if the button is still enabled.
			if(page==1)return;
			page--;
			// Reaching page 1 disables previous; going back always leaves a later page, so next is
			// re-enabled.
			if(page==1)previousButton.setEnabled(false);
			
			nextButton.setEnabled(true);
			
			//リスト更新
	        ListView listView = (ListView) findViewById(R.id.listView);
	        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
	        listView.scrollTo(0,0);
			
	    	//情報表示
	    	TextView titleTextView = (TextView)findViewById(R.id.titleTextView);
	    	titleTextView.setText("村人一覧(P."+page+") どの族を追放しますか？");
			
		}
	};
	
	
    //---------------------------------------------------------------------------------
    // Androidメソッドオーバーライド
    //---------------------------------------------------------------------------------
    //このアクティビティの開始時の呼び出し
    @Override
    public void onStart() {
    	super.onStart();
    }
    
    //このアクティビティの停止時の呼び出し
    @Override
    public void onStop() {
        // onStart and onStop only delegate to the parent class.
        super.onStop();
    }

    //未インストール時のマーケット誘導ダイアログ
    private void confirmMarketMyojiAndroid(){
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_android_not_installed);
		alert.setMessage(R.string.myoji_android_confirm_goto_market);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiAndroid");
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(goToMarket);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
    }

    //未インストール時のマーケット誘導ダイアログ
    private void confirmMarketMyojiOmikuji(){
		// Same flow as confirmMarketMyojiAndroid, with the omikuji strings and package.
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_omikuji_not_installed);
		alert.setMessage(R.string.myoji_omikuji_confirm_goto_market);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiOmikuji");
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(goToMarket);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
    }
    
    //未インストール時のマーケット誘導ダイアログ
    private void confirmMarketMyojiChemistry(){
		// Same flow, with the chemistry strings and package.
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_chemistry_not_installed);
		alert.setMessage(R.string.myoji_chemistry_confirm_goto_market);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiChemistry");
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(goToMarket);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
    }
    
    //未インストール時のマーケット誘導ダイアログ
    private void confirmMarketMyojiSeat(){
		// Same flow, with the seat strings and package.
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_seat_not_installed);
		alert.setMessage(R.string.myoji_seat_confirm_goto_market);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiSeat");
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(goToMarket);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
    }
    
    //未インストール時のマーケット誘導ダイアログ
    private void confirmMarketMyojiFamilyTree(){
		// Same flow, with the family tree strings and package.
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_family_tree_not_installed);
		alert.setMessage(R.string.myoji_family_tree_confirm_goto_market);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiFamilyTree");
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(goToMarket);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
    }

    //未インストール時のマーケット誘導ダイアログ
    private void confirmMarketMyojiCelebrity(){
		// The last of the six helpers; like the others, it differs only in its title, message and
		// package.
		AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.MyDialogTheme));
		alert.setTitle(R.string.myoji_celebrity_not_installed);
		alert.setMessage(R.string.myoji_celebrity_confirm_goto_market);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	        	Uri uri = Uri.parse("market://details?id=net.myoji_yurai.myojiCelebrity");
	        	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
	        	startActivity(goToMarket);
			}
		});
		alert.setNegativeButton(R.string.no, null);
		alert.create().show();
    }
    
}
