/*
 * Lists the rice-point ledger from the user data's ine use history, one row per entry with an
 * image, the signed amount, the time and the balance after the change. The list is fetched once in
 * onCreate, so later entries appear only when the screen opens again.
 */
package net.elvonex.myojiYayoi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 村の財政記録(稲の使用履歴)
 */
public class IneHistoryActivity extends TemplateGameMainActivity {

	MyojiYayoiUserData myojiYayoiUserData;
	List list;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ine_history);

		setTitle("村の財政記録");

		myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, getResources().getAssets());
		list = myojiYayoiUserData.getIneUseHistory();

		final LayoutInflater layoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(new BaseAdapter() {
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are recycled, and a new row is inflated only when none is offered for
				// reuse.
				if(convertView == null) convertView = layoutInflater.inflate(R.layout.ine_history_list, null);

				ImageView imageView = (ImageView)convertView.findViewById(R.id.imageView);
				TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
				TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);

				Map m = (Map)list.get(position);
				String itemKind = m.get("item_kind").toString();

				// アイテム以外(特典・チャージなど)は稲の画像
				imageView.setImageBitmap(null);
				// An empty item_kind marks a non-item entry, whose picture depends on whether
				// item_image starts with "ine2". The bitmap is cleared just before, so a recycled
				// row never keeps another row's image, even when the asset load fails.
				if(itemKind.length() == 0) {
					imageView.setImageResource(m.get("item_image").toString().startsWith("ine2") ? R.drawable.ine2 : R.drawable.ine0);
				} else {
					try {
						// Item pictures come from item/<item_kind>/ in the assets; for example,
						// kind 4 with 137.png opens item/4/137.png.
						InputStream inputStream = getResources().getAssets().open("item/" + itemKind + "/" + m.get("item_image").toString());
						Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
						imageView.setImageBitmap(bitmap);
						inputStream.close();
					} catch(Exception e) {
					}
				}

				NumberFormat nf = NumberFormat.getNumberInstance();
				long ine = Long.parseLong(m.get("ine").toString());
				// Gains get an explicit "+", losses already carry "-" from the formatter, and zero
				// has no sign; for example, 1500 prints as "+1,500稲" where commas group digits.
				nameTextView.setText(m.get("item_name").toString() + "　" + (ine > 0 ? "+" : "") + nf.format(ine) + "稲");
				// The date is stored as decimal text, so it is parsed as a double and truncated to
				// epoch milliseconds before formatting.
				descriptionTextView.setText(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(
						new Date((long)Double.parseDouble(m.get("ine_use_date").toString())))
						+ "　残り" + nf.format(Long.parseLong(m.get("current_ine").toString())) + "稲");

				return convertView;
			}
			public Object getItem(int position) { return list.get(position); }
			public int getCount() { return list.size(); }
			public long getItemId(int position) { return position; }
		});

		// ボタンとリスナーのひも付け
		((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
		((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
		((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
		((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
		((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
		((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
	}
}
