/*
 * Sells harvest items for rice points from a ListView filled by getHarvestItem. A tap offers the
 * charge screen when points are short, or asks for confirmation and then buys. A purchase adds a
 * used item, lowers the IneCrypt balance, refreshes the balance text, plays a coin sound if music
 * is on, and writes a log record and a history row. The layout is shared with the village item
 * shop, so its category buttons are hidden, and the main menu button goes to HarvestActivity and
 * not to the village.
 */
package net.elvonex.myojiYayoi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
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
import java.text.NumberFormat;
import java.util.List;
import java.util.Map;

import net.myoji_yurai.util.string.IneCrypt;

/**
 * 水田の商人から購入(収穫アイテム)
 */
public class ItemHarvestActivity extends TemplateGameMainActivity
{

    MyojiYayoiData myojiYayoiData;
    MyojiYayoiUserData myojiYayoiUserData;
    List itemList;
    /**
     * This sound is created once in onCreate and reused for every purchase; it can be null if
     * creation fails, and the purchase step checks for that.
     */
    MediaPlayer shortSound; // 購入時の音

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.item_village);

        myojiYayoiData = MyojiYayoiData.getInstance(this, this.getResources().getAssets());
        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, this.getResources().getAssets());

        shortSound = MediaPlayer.create(this, R.raw.coins);

        // 収穫アイテムを取得
        itemList = myojiYayoiData.getHarvestItem();

        ((TextView) findViewById(R.id.titleTextView)).setText("水田アイテム購入");
        ((TextView) findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(this) + "稲");

        // 村アイテム用の移動ボタンは使わない
        findViewById(R.id.armsButton).setVisibility(View.GONE);
        findViewById(R.id.buildingButton).setVisibility(View.GONE);
        findViewById(R.id.otherItemButton).setVisibility(View.GONE);

        ListView listView = (ListView)findViewById(R.id.listView);
        final LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        listView.setAdapter(new BaseAdapter()
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // A row is inflated only when the list offers none to recycle.
                if(convertView == null) convertView = layoutInflater.inflate(R.layout.item_list, null);

                ImageView itemImageView = (ImageView)convertView.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
                // INVISIBLE, unlike GONE, keeps the space this icon takes, so the rows stay
                // aligned.
                convertView.findViewById(R.id.ownImageView).setVisibility(View.INVISIBLE);

                Map itemMap = (Map)itemList.get(position);
                // The price uses locale grouping; for example, 1200 shows as "1,200稲".
                nameTextView.setText(itemMap.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "稲");
                descriptionTextView.setText(itemMap.get("item_text").toString());

                // 収穫アイテムの画像
                itemImageView.setImageBitmap(null);
                try
                {
                    // Every harvest image is read from item/1/, whatever the row's item_kind; the
                    // bitmap was cleared first, so a failed load leaves the image empty.
                    InputStream inputStream = getResources().getAssets().open("item/1/" + itemMap.get("item_image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    itemImageView.setImageBitmap(bitmap);
                    inputStream.close();
                }
                catch(Exception e)
                {
                }

                return convertView;
            }

            public Object getItem(int position)
            {
                return itemList.get(position);
            }

            public int getCount()
            {
                return itemList.size();
            }

            public long getItemId(int position)
            {
                return position;
            }
        }
        );

        // リストのアイテムをタッチ時の処理
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                final Map itemMap = (Map)itemList.get(position);
                final int price = Integer.parseInt(itemMap.get("item_price").toString());

                // 稲ポイントが足りない場合
                if(price > IneCrypt.getInePoints(ItemHarvestActivity.this))
                {
                    // This dialog appears only when the price is strictly above the balance, so an
                    // equal balance may buy; for example, price 300 with 300 points leaves 0.
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                            .setTitle(itemMap.get("item_name").toString())
                            .setMessage("稲が足りません")
                            .setNegativeButton("OK", null)
                            .setNeutralButton("稲チャージする", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Opens the charge screen and closes this shop, so Back from
                                    // charging does not return here.
                                    Intent intent = new Intent(ItemHarvestActivity.this, ChargeActivity.class);
                                    startActivity(intent);
                                    finish();

                                    // Clears the event flag that the base class's menu listeners
                                    // set to true.
                                    isEvent = false;
                                }
                            })
                            .show()
                            .setCanceledOnTouchOutside(false)
                    ;
                    // Returns early so the purchase confirmation never appears when points are
                    // short.
                    return;
                }

                // 購入ですかダイアログ
                new AlertDialog.Builder(new ContextThemeWrapper(ItemHarvestActivity.this, R.style.MyDialogTheme))
                        .setTitle(itemMap.get("item_name").toString())
                        .setMessage(NumberFormat.getNumberInstance().format(price) + "稲で購入しますか？")
                        .setNegativeButton("キャンセル", null)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The balance is read again when OK is pressed, not reused from
                                // the check made at tap time.
                                long points = IneCrypt.getInePoints(ItemHarvestActivity.this);

                                // 使用中アイテムに追加し、稲ポイント消費
                                myojiYayoiUserData.insertUsedItem(itemMap);
                                // The new balance is points - price, for example 1000 - 300 = 700,
                                // and the same value goes into the log record and the history row
                                // below.
                                IneCrypt.setInePoints(ItemHarvestActivity.this, points - price);

                                ((TextView) findViewById(R.id.ineTextView)).setText(IneCrypt.getInePoints(ItemHarvestActivity.this) + "稲");

                                // The sound plays only when the music preference is "1", the same
                                // setting BgmManager reads.
                                if (shortSound != null && settings.getString("music", "1").equals("1"))
                                {
                                    shortSound.start();
                                }

                                // 稲ポイントレコードと稲使用履歴に追加
                                pointRecordsInsert(points - price, -price, "02");
                                // The amount is passed as -price, so this purchase shows as
                                // negative in the ledger screen; for example, price 300 records
                                // -300 with 700 left.
                                myojiYayoiUserData.insertIneUseHistory("1", itemMap.get("item_name").toString(), itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -price, points - price);
                            }
                        })
                        .show()
                        .setCanceledOnTouchOutside(false)
                ;
            }
        });

        ((ImageButton)findViewById(R.id.menuMainImageButton)).setOnClickListener(menuMainListener);
        ((ImageButton)findViewById(R.id.menuVillageImageButton)).setOnClickListener(menuVillageListener);
        ((ImageButton)findViewById(R.id.menuRankingImageButton)).setOnClickListener(menuRankingListener);
        ((ImageButton)findViewById(R.id.menuChargeImageButton)).setOnClickListener(menuChargeListener);
        ((ImageButton)findViewById(R.id.menuHowToUseImageButton)).setOnClickListener(menuHowToUseListener);
        ((ImageButton)findViewById(R.id.menuBbsImageButton)).setOnClickListener(menuBbsListener);
    }

    /* 水田に戻る */
    View.OnClickListener menuMainListener = new View.OnClickListener()
    {
        // This field hides the base class's menuMainListener, so the main button wired in onCreate
        // uses it. Unlike the base listeners, it leaves isEvent unchanged.
        public void onClick(View v)
        {
            Intent intent = new Intent(ItemHarvestActivity.this, HarvestActivity.class);
            startActivity(intent);
            finish();
        }
    };

}
