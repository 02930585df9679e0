/*
 * Shows the player's rare holdings in a scrolling list. onCreate opens the game data and user data
 * databases and merges rare items and two sets of rare buildings into one list. It binds that list
 * through an inline adapter whose rows read name, text and image fields from each map entry,
 * choosing the asset image by item kind. The bottom menu buttons reuse click listeners inherited
 * from the parent activity.
 */
package net.elvonex.myojiYayoi;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import java.util.List;
import java.util.Map;

public class ItemRareActivity extends TemplateGameMainActivity {
	MyojiYayoiData myojiYayoiData;
	MyojiYayoiUserData myojiYayoiUserData;
	SQLiteDatabase myojiYayoiDataDb;
	SQLiteDatabase myojiYayoiUserDataDb;
 	
	/**
	 * Raw list of maps, filled once in onCreate and read by position in the adapter; its order is
	 * rare items first, then both building groups.
	 */
	List itemList;
 	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_rare);

        myojiYayoiData = MyojiYayoiData.getInstance(this, getResources().getAssets());
		myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();
		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();
    	
		// The list returned for rare items is extended in place, so the adapter shows buildings
		// after items in this order.
		itemList = myojiYayoiUserData.getRareItems();
		itemList.addAll(myojiYayoiUserData.getRareBuildings());
		itemList.addAll(myojiYayoiUserData.getRareBuildings2());
		
		getSharedPreferences(getText(R.string.prefs_name).toString(), 0).edit();

        // リストビュー
        final ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter reads itemList directly, so getCount and getView always see the same merged
        // list.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	// Rows are recycled: a new row is inflated only when there is no view to reuse,
            	// and every field is then overwritten below.
            	if (convertView == null) {
                	convertView = layoutInflater.inflate(R.layout.item_list, null);
            	}
            	
                ImageView itemImageView = (ImageView)convertView.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);

                Map item = (Map) itemList.get(position);

                // A count is appended with locale grouping when present, e.g. name "Stone" and
                // count "1500" give "Stone x1,500" under a comma-grouping locale; the count must
                // parse as an int.
                if (item.get("item_count") != null) {
                    nameTextView.setText(item.get("item_name").toString()+" x"+NumberFormat.getNumberInstance().format(Integer.parseInt(item.get("item_count").toString())));
                } else {
                    nameTextView.setText(item.get("item_name").toString());
                }
                
                // Only kind "2" entries show equip state: item_fit "0" adds "(未装備)" (unequipped),
                // and any other value adds "(装備中)" (equipped).
                if (item.get("item_kind").toString().equals("2")) {
	                if (item.get("item_fit").toString().equals("0")) {
	                    descriptionTextView.setText(item.get("item_text").toString()+" (未装備)");
	                } else {
	                    descriptionTextView.setText(item.get("item_text").toString()+" (装備中)");
	                }
                } else {
                    descriptionTextView.setText(item.get("item_text").toString());
                }
                
                try {
                	String image = "";
                	// The asset path depends on kind. Kinds 1, 2 and 4 use the stored image file
                	// name, while kind 3 builds the name from the id, e.g. item_id 12 gives
                	// "item/3/12.png".
                	if (item.get("item_kind").toString().equals("1")) {
						image = "item/1/"+item.get("item_image").toString();
                	} else if (item.get("item_kind").toString().equals("2")) {
						image = "item/2/"+item.get("item_image").toString();
                	} else if (item.get("item_kind").toString().equals("3")) {
						image = "item/3/"+item.get("item_id").toString()+".png";
                	} else if (item.get("item_kind").toString().equals("4")) {
						image = "item/4/"+item.get("item_image").toString();
                	}
            		InputStream is = getResources().getAssets().open(image);
            		Bitmap bitmap = BitmapFactory.decodeStream(is);
            		// The local bitmap still holds a strong reference here, so get() returns the
            		// decoded image.
            		SoftReference<Bitmap> softReference = new SoftReference<Bitmap>(bitmap);
            		itemImageView.setImageBitmap(softReference.get());
            		// The stream is closed only after decoding, and the bitmap no longer needs it.
            		is.close();
                } catch (Exception e) {
                	;
                }
                
                return convertView;
            }
            @Override
            public Object getItem(int position) {
                return itemList.get(position);
            }
            @Override
            public int getCount() {
                return itemList.size();
            }
            @Override
            public long getItemId(int position) {
                // Row ids are simply list positions.
                return position;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
            }
        });
        
        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
    }
    
    /**
     * Nothing beyond the parent's start handling runs here.
     */
    @Override
    public void onStart() {
        super.onStart();

        // アクティビティが表示状態になる度に実行
    }

    /**
     * Nothing beyond the parent's stop handling runs here.
     */
    @Override
    public void onStop() {
        super.onStop();

        // アクティビティが非表示状態になる度に実行
    }
}
