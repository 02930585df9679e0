/*
 * Lists the player's exchangeable items and buildings and sells a chosen one for ine points.
 * onCreate reads an optional "goTo" extra, opens both data stores and builds itemList from plain
 * items, then map-1 buildings, then map-2 buildings, and binds that list to a ListView. A row
 * click first checks the "seller" preference. Buildings (kind "3") are priced by item_id, and
 * other items need at least 100 to be sold for a fixed 5000. Confirming adds the points, removes
 * or reduces the entry, rebuilds itemList, redraws the list and writes a history row. The
 * main-menu button leaves for HarvestActivity or VillageActivity depending on goTo.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

public class ItemChangeActivity extends TemplateGameMainActivity {

	MyojiYayoiData myojiYayoiData;
	SQLiteDatabase myojiYayoiDataDb;

	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiUserDataDb;

	/**
	 * Combined list of Map rows, with row positions indexing into it for both the adapter and the
	 * click handler; it is replaced by a freshly built list after every confirmed sale.
	 */
	List itemList;

	/**
	 * Starts empty, so the main-menu button falls back to VillageActivity unless the launching
	 * intent supplied "goTo".
	 */
	String goTo = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_change);

		// Extras are read only on a fresh start; after the activity is recreated from saved state,
		// goTo keeps its empty default.
		if(savedInstanceState == null || savedInstanceState.isEmpty()){
			if(getIntent().getExtras() != null){
				if(getIntent().getExtras().get("goTo") != null){
					goTo = getIntent().getExtras().getString("goTo");
				}
			}
		}

		myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

		// The lists from getChangeBuilding and getChangeBuilding2 are appended onto the list
		// returned by getChangeItems, so that first list is the one kept and extended.
		itemList = myojiYayoiUserData.getChangeItems();
		itemList.addAll(myojiYayoiUserData.getChangeBuilding());
		itemList.addAll(myojiYayoiUserData.getChangeBuilding2());

		final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), MODE_PRIVATE);
		final SharedPreferences.Editor editor = settings.edit();

		ListView listView = (ListView) findViewById(R.id.listView);
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		listView.setAdapter(new BaseAdapter(){

			@Override
			public int getCount() {
				return itemList.size();
			}

			@Override
			public Object getItem(int position) {
				return itemList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// Recycled row views are reused, and every text field is rewritten below so the
				// row never keeps another item's text.
				if(convertView == null){
					convertView = layoutInflater.inflate(R.layout.item_list, null);
				}

				ImageView imageView = (ImageView) convertView.findViewById(R.id.itemImageView);
				TextView nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView) convertView.findViewById(R.id.descriptionTextView);

				Map item = (Map) itemList.get(position);

				// Kind "3" rows show the name alone, while other kinds add a locale-formatted
				// count, e.g. item_count "1200" gives "x1,200" in an English locale.
				if(item.get("item_kind").toString().equals("3")){
					nameTextView.setText(item.get("item_name").toString());
				}else{
					nameTextView.setText(item.get("item_name").toString() + " x" + NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_count").toString())));
				}

				// Only kind "2" rows get an equip-state suffix, picked by item_fit being "0" or
				// anything else.
				if(item.get("item_kind").toString().equals("2")){
					if(item.get("item_fit").toString().equals("0")){
						descriptionTextView.setText(item.get("item_text").toString() + " (未装備)");
					}else{
						descriptionTextView.setText(item.get("item_text").toString() + " (装備中)");
					}
				}else{
					descriptionTextView.setText(item.get("item_text").toString());
				}

				try {
					String imagePath = "";
					// The asset folder follows item_kind; a kind outside "1" to "4" leaves the
					// path empty, so the file name is looked up at the asset root.
					if(item.get("item_kind").toString().equals("1")){
						imagePath = "item/1/";
					}else if(item.get("item_kind").toString().equals("2")){
						imagePath = "item/2/";
					}else if(item.get("item_kind").toString().equals("3")){
						imagePath = "item/3/";
					}else if(item.get("item_kind").toString().equals("4")){
						imagePath = "item/4/";
					}

					InputStream in;
					// Building images are named by id, e.g. item_id 73 opens "item/3/73.png",
					// while other kinds use the stored item_image file name.
					if(item.get("item_kind").toString().equals("3")){
						in = getResources().getAssets().open(imagePath + item.get("item_id").toString() + ".png");
					}else{
						in = getResources().getAssets().open(imagePath + item.get("item_image").toString());
					}
		            Bitmap bmp = BitmapFactory.decodeStream(in);
		            SoftReference<Bitmap> sb = new SoftReference<Bitmap>(bmp);
		            bmp = sb.get();
					imageView.setImageBitmap(bmp);
					// Any failure opening or decoding the asset is caught, so the row is still
					// returned, showing whatever image the view already held.
					in.close();
				} catch (Exception e) {
				}

				return convertView;
			}

		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Points are read once per click, and each confirm handler adds to this snapshot
				// instead of reading the points again.
				final long inePoints = IneCrypt.getInePoints(ItemChangeActivity.this);

				final HashMap item = (HashMap) itemList.get(position);


				// A missing "seller" preference counts as false, which blocks every sale, items
				// and buildings alike.
				if(settings.getBoolean("seller", false) == false){

					new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
						.setTitle(item.get("item_name").toString())
						.setMessage("今は商人が村に居ないため交換することができません。時々商人が来ているかどうか確認しましょう。")
						.setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

					return;

				}

				// 建物
				if(item.get("item_kind").equals("3")){

					// Ids other than 73 to 77 keep a price of 0 and still reach the confirmation
					// dialog.
					int changeIne = 0;

					if(Integer.parseInt(item.get("item_id").toString()) == 73){

						// Capacity is summed over both maps, and the sale is refused when removing
						// item_effect_percent of it would leave room for fewer than the current
						// population, e.g. 10+5=15, effect 5, population 11: 15-5=10 < 11,
						// refused.
						int maxPopulationTotal = myojiYayoiUserData.getMaxPopulation() + myojiYayoiUserData.getMaxPopulation2();
						int population = myojiYayoiUserData.getPopulation();

						if(maxPopulationTotal - Double.parseDouble(item.get("item_effect_percent").toString()) < population){

							new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
								.setTitle(item.get("item_name").toString())
								.setMessage("住居に余裕がないため、今は売ることができません")
								.setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

							return;
						}

						changeIne = 1200;

					}else if(Integer.parseInt(item.get("item_id").toString()) == 74){

						// Id 74 can be sold only while building 77 is owned on either map.
						if(myojiYayoiUserData.isOwnedBuilding(77) == false && myojiYayoiUserData.isOwnedBuilding2(77) == false){

							new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
								.setTitle(item.get("item_name").toString())
								.setMessage("金の高床式倉庫を持っている場合のみ売ることができます")
								.setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

							return;
						}


						changeIne = 1500;

					}else if(Integer.parseInt(item.get("item_id").toString()) == 75){
						changeIne = 3000;

					}else if(Integer.parseInt(item.get("item_id").toString()) == 76){
						changeIne = 4500;

					}else if(Integer.parseInt(item.get("item_id").toString()) == 77){
						changeIne = 6000;

					}


					// A final copy is needed because the dialog listener captures it.
					final int changeIne2 = changeIne;

					AlertDialog.Builder builder =
							new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme));
					builder.setTitle(item.get("item_name").toString());
					builder.setMessage(changeIne + "稲で売りますか？(複数所有している場合、売る場所は選べません)");
					builder.setNegativeButton("キャンセル", null);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									// 加算
									IneCrypt.setInePoints(ItemChangeActivity.this, inePoints + changeIne2);
									editor.commit();

									// 削除
									if(Integer.parseInt(item.get("mapNo").toString()) == 1){
										// mapNo selects which map's table to delete from, and the
										// building is identified there by its x/y position rather
										// than by its id.
										myojiYayoiUserData.deleteBuilding(Integer.parseInt(item.get("position_x").toString()), Integer.parseInt(item.get("position_y").toString()));
									}else if(Integer.parseInt(item.get("mapNo").toString()) == 2){
										myojiYayoiUserData.deleteBuilding2(Integer.parseInt(item.get("position_x").toString()), Integer.parseInt(item.get("position_y").toString()));
									}

									// 表示
									itemList = myojiYayoiUserData.getChangeItems();
									itemList.addAll(myojiYayoiUserData.getChangeBuilding());
									itemList.addAll(myojiYayoiUserData.getChangeBuilding2());

									ListView listView = (ListView) findViewById(R.id.listView);
									// The adapter reads the itemList field on each call, so
									// redrawing the rows is enough to show the rebuilt list.
									listView.invalidateViews();

									// 履歴
									myojiYayoiUserData.insertIneUseHistory("11", item.get("item_name").toString() + "売却", item.get("item_kind").toString(),
											item.get("item_image").toString(), changeIne2, inePoints + changeIne2);

								}
							});
					builder.show().setCanceledOnTouchOutside(false);

					return;

				}else{

					long changeIne = 0;
					// A separate copy of the snapshot is captured by the listener below.
					long currentInePoints = inePoints;

					// With fewer than 100, nothing is offered, since each sale always takes
					// exactly 100.
					if(Integer.parseInt(item.get("item_count").toString()) < 100){

						new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme))
							.setTitle(item.get("item_name").toString())
							.setMessage("100個集めると交換できるようになります")
							.setNegativeButton("OK", null).show().setCanceledOnTouchOutside(false);

						return;
					}

					// The price is the same for every non-building item, whatever its kind or id.
					changeIne = 5000;

					final long changeIne2 = changeIne;

					AlertDialog.Builder builder =
							new AlertDialog.Builder(new ContextThemeWrapper(ItemChangeActivity.this, R.style.MyDialogTheme));
					builder.setTitle(item.get("item_name").toString());
					builder.setMessage("100個を" + changeIne2 + "稲で売りますか？");
					builder.setNegativeButton("キャンセル", null);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									// 加算
									IneCrypt.setInePoints(ItemChangeActivity.this, currentInePoints + changeIne2);
									editor.commit();

									// 削除
									if(Integer.parseInt(item.get("item_count").toString()) == 100){
										// Exactly 100 removes the item row entirely, while a
										// larger count goes through changeItem with 100.
										myojiYayoiUserData.deleteItem(Integer.parseInt(item.get("item_id").toString()));
									}else{
										myojiYayoiUserData.changeItem(Integer.parseInt(item.get("item_id").toString()), 100);
									}

									// 表示
									itemList = myojiYayoiUserData.getChangeItems();
									itemList.addAll(myojiYayoiUserData.getChangeBuilding());
									itemList.addAll(myojiYayoiUserData.getChangeBuilding2());

									ListView listView = (ListView) findViewById(R.id.listView);
									// The rows are redrawn against the list just rebuilt above.
									listView.invalidateViews();

									// 履歴
									myojiYayoiUserData.insertIneUseHistory("11", item.get("item_name").toString() + "売却", item.get("item_kind").toString(),
											item.get("item_image").toString(), changeIne2, currentInePoints + changeIne2);

								}
							});
					// Tapping outside does not dismiss the dialog, so it ends only through OK or
					// cancel.
					builder.show().setCanceledOnTouchOutside(false);

				}

			}
		});


	    ((ImageButton) findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
	    ((ImageButton) findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
	    ((ImageButton) findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
	    ((ImageButton) findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
	    ((ImageButton) findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
	    ((ImageButton) findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);

	}

	/**
	 * Returns to the screen that opened this one when that was harvest, otherwise to the village,
	 * and finishes this activity either way.
	 */
	View.OnClickListener menuMainListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			if(goTo != null && goTo.equals("harvest")){
				Intent intent = new Intent(ItemChangeActivity.this, HarvestActivity.class);
				startActivity(intent);
				finish();
				return;
			}

			Intent intent = new Intent(ItemChangeActivity.this, VillageActivity.class);
			startActivity(intent);
			finish();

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
