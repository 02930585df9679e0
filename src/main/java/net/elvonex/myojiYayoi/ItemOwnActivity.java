/*
 * Shows the player's owned items as a list and acts on a tapped item according to its kind and
 * effect code. onCreate reads an optional "goTo" extra, opens the game data and user data stores,
 * and loads itemList once. It then attaches an adapter whose rows are drawn from that shared list.
 * Every action that changes what is owned or equipped reloads itemList from the user store and
 * calls invalidateViews, so the adapter redraws from the new list; equip changes also refresh the
 * equipment-strength title. Some effect codes leave this screen by starting another activity and
 * finishing this one.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.IneCrypt;
import net.myoji_yurai.util.string.StringUtil;

public class ItemOwnActivity extends TemplateGameMainActivity {
	/**
	 * Stays empty unless the launching intent supplies it; menuMainListener goes to the harvest
	 * screen only when it equals "harvest" and otherwise goes to the village.
	 */
	String goTo = "";
	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;
	MediaPlayer shortSound2;
	/**
	 * Raw list of maps returned by getItems. The adapter reads whatever list this field currently
	 * holds, so reassigning it and then invalidating the ListView is how each handler refreshes
	 * the rows. The keys read are item_name, item_count, item_kind, item_fit, item_text,
	 * item_image, item_id and item_effect.
	 */
	List itemList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_own);
		// When the activity is restored from a non-empty saved state the extra is not read, and
		// goTo keeps its empty default.
		if(savedInstanceState == null || savedInstanceState.isEmpty()){
			if(getIntent().getExtras() != null && getIntent().getExtras().get("goTo") != null){
				goTo = getIntent().getExtras().getString("goTo");
			}
		}
		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
		// MediaPlayer.create returns null when it fails, which is why the gift handler checks
		// shortSound2 for null before playing it.
		shortSound2 = MediaPlayer.create(this, R.raw.jump09);
		itemList = myojiYayoiUserData.getItems();
		/* 装備の強さを表示 */
		showItemEffect();
		SharedPreferences stateData = getSharedPreferences(getText(R.string.prefs_name).toString(),MODE_PRIVATE);
		// Declared final so the gift handler's inner listener can store the reached satisfaction
		// level.
		final SharedPreferences.Editor editor = stateData.edit();
		final ListView listView = (ListView)findViewById(R.id.listView);
		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// アダプターを設定
		listView.setAdapter(
			 new BaseAdapter(){
				 // Reuses convertView when one is given and inflates item_list only when it is
				 // null. The count is formatted with the default locale, so "1200" shows as
				 // "x1,200" in locales that group digits with commas. Only kind "2" rows get a
				 // suffix: item_fit "0" gives the not-equipped mark and any other value gives the
				 // equipped mark.
				 public View getView(int position, View convertView, ViewGroup parent){
					 View view = convertView;
					 if (view == null){
						 view = layoutInflater.inflate(R.layout.item_list, null);
					 }
					 ImageView imageView = (ImageView) view.findViewById(R.id.itemImageView);
					 TextView tv = (TextView) view.findViewById(R.id.nameTextView);
					 TextView desc = (TextView) view.findViewById(R.id.descriptionTextView);
					 Map m = (Map)itemList.get(position);
					 tv.setText(m.get("item_name").toString() + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(m.get("item_count").toString())));
					 String itemText;
					 if(m.get("item_kind").toString().equals("2")){
						 if(m.get("item_fit").toString().equals("0")){
							 itemText = " (未装備)";
						 } else {
							 itemText = " (装備中)";
						 }
					 } else {
						 itemText = "";
					 }
					 desc.setText(m.get("item_text").toString() + itemText);
					 // The asset path is a folder chosen by item_kind plus item_image, for example
					 // kind "3" with image "a.png" opens "item/3/a.png". A kind outside 1 to 4
					 // leaves the folder empty, so the asset root is used. Any exception is caught
					 // and ignored, and the row is still returned.
					 try{
						 /* アイテムの種類によってフォルダを変えないと見つけられなくなる */
						 InputStream imageFile;
						 String imageDir = "";
						 if(m.get("item_kind").toString().equals("1")){
							 imageDir = "item/1/";
						 } else if(m.get("item_kind").toString().equals("2")){
							 imageDir = "item/2/";
						 } else if(m.get("item_kind").toString().equals("3")){
							 imageDir = "item/3/";
						 } else if(m.get("item_kind").toString().equals("4")){
							 imageDir = "item/4/";
						 }
						 imageFile = getResources().getAssets().open(imageDir + m.get("item_image").toString());
						 Bitmap imageBitmap = BitmapFactory.decodeStream(imageFile);
						 imageBitmap = (new SoftReference<Bitmap>(imageBitmap)).get();
						 imageView.setImageBitmap(imageBitmap);
						 imageFile.close();
					 } catch(Exception e){
							
					 }
					 return view;
				 }
				 public Object getItem(int position){
					 return itemList.get(position);
				 }
				 public long getItemId(int position){
					 // Row ids are just positions, which is enough here because the click handler
					 // reads the map at that position from itemList.
					 return position;
				 }
				 public int getCount(){
					 return itemList.size();
				 }
			 }
		);
		
		// Item kind is checked before effect codes, so the order of these branches decides the
		// action. Kind "1" and kind "2" are handled first, then effects 23, 30 and 31, then kind
		// "3", and last effect 25. An item that matches none of these does nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// Called on every tap before dispatch; its return value is not used here.
				IneCrypt.getInePoints(ItemOwnActivity.this);
				// Cast to HashMap and made final so the inner listeners can use it. Because it is
				// a HashMap, it can also be passed as a Serializable extra for the building
				// purchase.
				final HashMap m = (HashMap)itemList.get(position);
				if(m.get("item_kind").toString().equals("1")){
					final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
					dialog.setContentView(R.layout.item_dialog);
					dialog.setTitle(m.get("item_name").toString());
					TextView messageText = (TextView)dialog.findViewById(R.id.messageTextView);
					messageText.setText("アイテムを使いますか？\n数量を入力してください(最大" + m.get("item_count").toString() + ")\n※一度にたくさん使用すると、効果が実感しにくいことがあります");
					// キャンセルボタン
					dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							dialog.dismiss();
						}
					});
					// OKボタン
					dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							/* EditTextを取得 */
							EditText editText = (EditText)dialog.findViewById(R.id.numText);
							String numStr = editText.getText().toString();
							// Non-numeric or empty input shows a notice and also dismisses the
							// quantity dialog, so the player has to tap the item again.
							if(!StringUtil.isNumber(numStr) || numStr.length() == 0){
	                    		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
	                    			.setTitle("お知らせ")
	                    			.setMessage("数値を入力してください")
	                    			.setNegativeButton("OK", null)
	                    			.show();
	                    		alertDialog.setCanceledOnTouchOutside(false);
	                    		dialog.dismiss();
	                    		return;
							}
                    		// Example: with 3 owned, entering 5 shows the too-many message.
                    		// Entering 0 passes this check; the loop then runs no times and only
                    		// the list is reloaded.
                    		if(Integer.parseInt(m.get("item_count").toString()) < Integer.parseInt(numStr)){
	                    		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
	                    			.setTitle(m.get("item_name").toString())
	                    			.setMessage("持っている個数を超えています")
	                    			.setNegativeButton("OK", null)
	                    			.show();
	                    		alertDialog.setCanceledOnTouchOutside(false);
	                    		dialog.dismiss();
	                    		return;
	                    		
                    		} else {
                    			// Each unit is handled separately, so entering 3 calls
                    			// insertUsedItem and useItem three times each, in that order.
                    			for (int i = 0; i < Integer.parseInt(numStr); i++) {
	                        		myojiYayoiUserData.insertUsedItem(m);
	                        		myojiYayoiUserData.useItem(m);
								}
                    			dialog.dismiss();
                    		}
                    		// Reloads the rows but not the strength title, which is refreshed only
                    		// by the equip and unequip handlers.
                    		itemList = myojiYayoiUserData.getItems();
                    		ListView listView = (ListView)findViewById(R.id.listView);
                    		listView.invalidateViews();
						}
					});
					dialog.show();
				} else if(m.get("item_kind").toString().equals("2")){
					// item_fit "0" means not equipped, so the dialog offers to equip and writes
					// "1"; any other value offers to unequip and writes "0".
					if(m.get("item_fit").toString().equals("0")){
						AlertDialog alertDialog =
							new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
								.setTitle(m.get("item_name").toString())
								.setMessage("アイテムを装備しますか？")
								.setNegativeButton("キャンセル", null)
								.setPositiveButton("装備",
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int whichButton){
											myojiYayoiUserData.fitItem(Integer.parseInt(m.get("item_id").toString()),"1");
											itemList = myojiYayoiUserData.getItems();
		                            		ListView listView = (ListView)findViewById(R.id.listView);
		                            		listView.invalidateViews();
		                            		// Recomputes the title so the shown strength matches
		                            		// the new set of equipped items.
		                            		showItemEffect();
										}
									}
								).show();
						alertDialog.setCanceledOnTouchOutside(false);

					} else {
						AlertDialog alertDialog =
							new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
								.setTitle(m.get("item_name").toString())
								.setMessage("装備を外しますか？")
								.setNegativeButton("キャンセル", null)
								.setPositiveButton("外す",
									new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int whichButton){
											myojiYayoiUserData.fitItem(Integer.parseInt(m.get("item_id").toString()),"0");
											itemList = myojiYayoiUserData.getItems();
		                            		ListView listView = (ListView)findViewById(R.id.listView);
		                            		listView.invalidateViews();
		                            		showItemEffect();
										}
									}
								).show();
						alertDialog.setCanceledOnTouchOutside(false);
					}
				} else if(m.get("item_effect").toString().equals("23")){
            		// Effects 23, 30 and 31 open another screen and finish this one. None of them
            		// consumes the item here.
            		Intent intent = new Intent(ItemOwnActivity.this, ExpelResidentListActivity.class);
            		startActivity(intent);
            		finish();
				} else if(m.get("item_effect").toString().equals("30")){
            		Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
            		// The boolean extras "moving" here and "breaking" below are the only
            		// difference between effects 30 and 31.
            		intent.putExtra("moving", true);
            		startActivity(intent);
            		finish();
				} else if(m.get("item_effect").toString().equals("31")){
            		Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
            		intent.putExtra("breaking", true);
            		startActivity(intent);
            		finish();
				} else if(m.get("item_kind").toString().equals("3")){
					AlertDialog alertDialog = 
					   new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
						.setTitle(m.get("item_name").toString())
						.setMessage("建物を建てますか")
						.setNegativeButton("キャンセル", 
						   null)
						.setPositiveButton("建てる", 
						   new DialogInterface.OnClickListener() {
						      // OKボタンがクリックされたときの処理を記述
							  public void onClick(DialogInterface dialog, int whichButton) {
				            		Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
				            		// The whole item map is passed to VillageActivity under
				            		// "purchaseBuilding", and this screen finishes.
				            		intent.putExtra("purchaseBuilding", m);
				            		startActivity(intent);
				            		finish();
							  }
						   }
						).show();
					alertDialog.setCanceledOnTouchOutside(false);
				} else if(m.get("item_effect").toString().equals("25")){
					AlertDialog alertDialog = 
					   new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
						.setTitle(m.get("item_name").toString())
						.setMessage("伴侶にあげますか？")
						.setNegativeButton("キャンセル", 
						   null)
						.setPositiveButton("あげる", 
						   new DialogInterface.OnClickListener() {
							   public void onClick(final DialogInterface dialog2, int whichButton) {
									// Checks ownership again at confirm time; if the item is no
									// longer owned, nothing is used and no message is shown.
									if(!myojiYayoiUserData.isOwnedItem(Integer.parseInt(m.get("item_id").toString()))){
										return;
									}
	  	                    		// Satisfaction is the sum of three store totals, and its level
	  	                    		// is the integer division by 100. For example, 250 gives level
	  	                    		// 2.
	  	                    		int satisfaction = myojiYayoiUserData.getSatisfactionBuildings() + myojiYayoiUserData.getSatisfactionBuildings2() + myojiYayoiUserData.getSatisfactionItem();
	  	                    		int satisfactionLevelBefore = satisfaction/100;
									myojiYayoiUserData.insertUsedItem(m);
	  			                    myojiYayoiUserData.useItem(m);
	                         		satisfaction = myojiYayoiUserData.getSatisfactionBuildings() + myojiYayoiUserData.getSatisfactionBuildings2() + myojiYayoiUserData.getSatisfactionItem();
	  	                    		int satisfactionLevelAfter = satisfaction/100;
	  	                    		// There are three outcomes. If the level is unchanged, a plain
	  	                    		// thank-you message is shown. If the new level is a multiple
	  	                    		// of 3 and above the stored satisfactionLevel, a bonus item is
	  	                    		// granted. Otherwise a level-up message is shown. Example:
	  	                    		// going from 290 to 310 moves from level 2 to level 3, which
	  	                    		// gets the bonus if the stored level is below 3. Going from
	  	                    		// level 3 to level 4 takes the third branch.
	  	                    		if(satisfactionLevelBefore == satisfactionLevelAfter) {
	  	                    			AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
	  	                    				.setTitle(m.get("item_name").toString())
	  	                    				.setMessage("伴侶はとても嬉しそうです。村人の満足度が上がりました！")
	  	                    				.setNegativeButton("OK", null)
	  	                    				.show();
	  	                    			alertDialog.setCanceledOnTouchOutside(false);
	  	                    		} else if((satisfactionLevelAfter % 3 == 0) && (satisfactionLevelAfter > stateData.getInt("satisfactionLevel", 0))){
		  	                    		// Math.random() is in [0, 1), so the truncated product is
		  	                    		// 0 to 3 and the id is 25, 26, 27 or 28 with equal chance.
		  	                    		int gotItemId = 25 + (int)(Math.random() * 4.0);
		  	                    		Map gotItem = myojiYayoiData.getItem(gotItemId);
		  	                    		// The bonus item is added to the user store before the
		  	                    		// result dialog is built, so it is owned even if the image
		  	                    		// lookup fails.
		  	                    		myojiYayoiUserData.insertItem(gotItem);
		  	                    		final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
										dialog.setContentView(R.layout.result_dialog);
										dialog.setTitle(m.get("item_name").toString());
										TextView titleText = (TextView)dialog.findViewById(R.id.titleTextView);
										titleText.setText("");
										TextView messageText = (TextView)dialog.findViewById(R.id.messageTextView);
										messageText.setText("伴侶はとても嬉しそうです。村人の満足度レベルが" + satisfactionLevelAfter + "に上がり、" + gotItem.get("item_name") + "を手に入れました！");
										// Uses the same folder-by-kind asset lookup as the list
										// rows; any failure is ignored and the dialog shows
										// without the bonus image.
										try{
											/* アイテムの種類によってフォルダを変えないと見つけられなくなる */
											String imageDir = "";
											if(gotItem.get("item_kind").toString().equals("1")){
												imageDir = "item/1/";
											} else if(gotItem.get("item_kind").toString().equals("2")){
												imageDir = "item/2/";
											} else if(gotItem.get("item_kind").toString().equals("3")){
												imageDir = "item/3/";
											} else if(gotItem.get("item_kind").toString().equals("4")){
												imageDir = "item/4/";
											}
											InputStream imageFile = getResources().getAssets().open(imageDir + gotItem.get("item_image").toString());
											Bitmap imageBitmap = BitmapFactory.decodeStream(imageFile);
											SoftReference<Bitmap> imageBitmapR = new SoftReference<Bitmap>(imageBitmap);
											ImageView imageView = (ImageView)dialog.findViewById(R.id.imageView);
											imageView.setImageBitmap(imageBitmapR.get());
											imageFile.close();
										} catch(Exception e){
											
										}
										// OKボタン
										dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener(){
											public void onClick(View v){
												dialog.dismiss();
											}
										});
										dialog.show();
		  	                    		// Saving this level makes the "above stored level" check
		  	                    		// fail if the same level is reached again later, so a
		  	                    		// given level can grant the bonus only once.
		  	                    		editor.putInt("satisfactionLevel", satisfactionLevelAfter);
		  	    						editor.commit();
	  	                    		} else {
	  	                    			AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme))
	  	                    				.setTitle(m.get("item_name").toString())
	  	                    				.setMessage("伴侶はとても嬉しそうです。村人の満足度レベルが" + satisfactionLevelAfter + "に上がりました！")
	  	                    				.setNegativeButton("OK", null)
	  	                    				.show();
	  	                    			alertDialog.setCanceledOnTouchOutside(false);
	  	                    			// The level is also stored on a plain level-up, including
	  	                    			// a multiple of 3 that was not above the stored value.
	  	                    			editor.putInt("satisfactionLevel", satisfactionLevelAfter);
	  	    							editor.commit();
	  	                    		}
	  	                    		AudioManager am = (AudioManager)ItemOwnActivity.this.getSystemService(Context.AUDIO_SERVICE);
	  	                        	am.getRingerMode();
	  	                        	// The sound plays only when the "music" preference is "1", and
	  	                        	// an unset preference counts as "1".
	  	                        	if (shortSound2 != null && stateData.getString("music", "1").equals("1")) {
	  	                    			shortSound2.start();
	  	                    			shortSound2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	  	                    				@Override
	  	                    				public void onCompletion(MediaPlayer mp) {
	  	                    				}
	  	                    			});
	  	                        	}
	                        		// Refreshes the rows so the reduced count, or the removed
	                        		// item, and any bonus item appear.
	                        		itemList = myojiYayoiUserData.getItems();
	                        		ListView listView = (ListView)findViewById(R.id.listView);
	                        		listView.invalidateViews();
							  }
						   }
						).show();
					alertDialog.setCanceledOnTouchOutside(false);
				}
			}
		});
		
		/* メニューイベントリスナーの設定 */
		ImageButton menuMainImageButton = (ImageButton) findViewById(R.id.menuMainImageButton);
		// Only menuMainListener is declared in this class; the other menu listeners come from
		// TemplateGameMainActivity.
		menuMainImageButton.setOnClickListener(menuMainListener);
		ImageButton menuVillageImageButton = (ImageButton) findViewById(R.id.menuVillageImageButton);
		menuVillageImageButton.setOnClickListener(menuVillageListener);
		ImageButton menuRankingImageButton = (ImageButton) findViewById(R.id.menuRankingImageButton);
		menuRankingImageButton.setOnClickListener(menuRankingListener);
		ImageButton menuChargeImageButton = (ImageButton) findViewById(R.id.menuChargeImageButton);
		menuChargeImageButton.setOnClickListener(menuChargeListener);
		ImageButton menuHowToUseImageButton = (ImageButton) findViewById(R.id.menuHowToUseImageButton);
		menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);
		ImageButton menuBbsImageButton = (ImageButton) findViewById(R.id.menuBbsImageButton);
		menuBbsImageButton.setOnClickListener(menuBbsListener);
		findViewById(R.id.omamoriButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Index 0 opens MyojiOmamoriActivity and index 1 opens KamonOmamoriActivity.
				// Unlike the item actions, this screen stays open underneath.
				CharSequence[] items = { "名字御守", "家紋御守" };
				AlertDialog.Builder alertDlgBuilder = new AlertDialog.Builder(new ContextThemeWrapper(ItemOwnActivity.this, R.style.MyDialogTheme));
				alertDlgBuilder.setTitle("御守").setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							Intent intent = new Intent(ItemOwnActivity.this,MyojiOmamoriActivity.class);
							startActivity(intent);
						} else if (item == 1) {
							Intent intent = new Intent(ItemOwnActivity.this,KamonOmamoriActivity.class);
							startActivity(intent);
						}
					}
				}).setCancelable(true);
				// AlertDialog ダイアログのインスタンスを作成する
				AlertDialog alertDlg = alertDlgBuilder.create();
				// ダイアログを表示する
				alertDlg.show();
			}
		});
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Shows twice the equipment effect, rounded up. For example, fitEffect 1.2 gives ceil(2.4) =
	 * 3, and 1.0 gives 2.
	 */
	private void showItemEffect(){
		/* 装備の強さを表示 */
		double fitEffect = myojiYayoiUserData.getFitEffect();
		TextView textView = (TextView) findViewById(R.id.titleTextView);
		textView.setText("所有アイテム(装備の強さx " + Integer.toString((int)Math.ceil(2 * fitEffect))+ ")");
	}
	
	/* メインに戻る */
	View.OnClickListener menuMainListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Checks goTo for null before comparing. Both branches finish this activity, so Back
			// does not return to the item list.
			if(goTo != null && goTo.equals("harvest")){
				Intent intent = new Intent(ItemOwnActivity.this, HarvestActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(ItemOwnActivity.this, VillageActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};
}
