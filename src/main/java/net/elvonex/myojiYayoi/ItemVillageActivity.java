/*
 * Runs the village item shop: it lists item rows read through MyojiYayoiData and lets the player
 * buy them with 稲 points held through IneCrypt. onCreate opens the data helpers, loads itemList
 * and wires a list adapter and a click handler, and both read that list by row position. A tap
 * passes a chain of checks: seller presence, required building, duplicate effect-30/31 item, then
 * balance. The item then goes through a yes/no dialog or a quantity dialog. A purchase stores the
 * item in MyojiYayoiUserData, deducts points, refreshes the label and list, plays a sound and
 * writes the point record and use history.
 */
package net.elvonex.myojiYayoi;

import android.app.Activity;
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
import android.widget.Button;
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

/**
 * Shop screen built on TemplateGameMainActivity, which supplies the menu listeners,
 * pointRecordsInsert and the isEvent flag used below.
 */
public class ItemVillageActivity extends TemplateGameMainActivity
{

    /**
     * Source of item definitions: getVillageItem fills the list, and getItem resolves a required
     * building by id.
     */
    MyojiYayoiData myojiYayoiData;
    SQLiteDatabase myojiYayoiDataDb;
    /**
     * Per-player store used to test ownership of items and buildings, and to record purchases and
     * 稲 use history.
     */
    MyojiYayoiUserData myojiYayoiUserData;
    SQLiteDatabase myojiYayoiUserDataDb;
    /**
     * Rows returned by getVillageItem, each a Map with keys such as item_id, item_kind,
     * item_price, item_effect, item_need and item_seller. It is assigned only in onCreate. The
     * adapter and the click handler both index it by list position, so a position always means the
     * same row in both.
     */
    List itemList;
    /**
     * MediaPlayer.create returns null when the resource cannot be prepared, which is why both play
     * sites test for null before starting it.
     */
    MediaPlayer shortSound; // 購入時の音

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.item_village);

        // DB関連の初期化
        myojiYayoiData = MyojiYayoiData.getInstance(this, this.getResources().getAssets());
        // The data helper is fetched before getVillageItem, because the list is filled from it on
        // the next steps.
        myojiYayoiDataDb = myojiYayoiData.getReadableDatabase();

        myojiYayoiUserData = MyojiYayoiUserData.getInstance(this, this.getResources().getAssets());
        myojiYayoiUserDataDb = myojiYayoiUserData.getReadableDatabase();

        // 購入音を初期化
        shortSound = MediaPlayer.create(this, R.raw.coins);

        // アイテムを取得
        itemList = myojiYayoiData.getVillageItem();

        // 共有設定を取得
        final SharedPreferences settings = getSharedPreferences(getText(R.string.prefs_name).toString(), Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = settings.edit();

        // 稲ポイントを表示
        TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
        // The balance is read from IneCrypt rather than cached. Each purchase re-reads it after
        // deducting, so the label matches the stored value.
        ineTextView.setText(IneCrypt.getInePoints(this) + "稲");

        // 商人の有無を画面に反映
        if(settings.getBoolean("seller", false))
        {
            TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
            titleTextView.setText("村アイテム購入(商人が村にいます)");

            ImageView sellerImageView = (ImageView) findViewById(R.id.sellerImageView);
            sellerImageView.setVisibility(View.VISIBLE);
        }

        // アイテムを一覧化
        ListView listView = (ListView)findViewById(R.id.listView);

        // Captured as final so the adapter can inflate rows with it.
        final LayoutInflater layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter reports itemList.size() rows and uses the position as each row's id, so ids
        // are not stable if the list order changes.
        listView.setAdapter(new BaseAdapter()
        {
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // Rows are recycled, so every field is set again below. The own mark is reset to
                // INVISIBLE first, so a reused row does not keep a mark from another item.
                if(convertView == null) convertView = layoutInflater.inflate(R.layout.item_list, null);

                ImageView itemImageView = (ImageView)convertView.findViewById(R.id.itemImageView);
                TextView nameTextView = (TextView)convertView.findViewById(R.id.nameTextView);
                TextView descriptionTextView = (TextView)convertView.findViewById(R.id.descriptionTextView);
                ImageView ownImageView = (ImageView)convertView.findViewById(R.id.ownImageView);
                ownImageView.setVisibility(View.INVISIBLE);

                Map itemMap = (Map)itemList.get(position);
                // The price is shown with default-locale grouping. For example, an item_price of
                // "1500" shows as 1,500 in a locale such as English or Japanese. A non-numeric
                // price makes parseInt throw here.
                nameTextView.setText(itemMap.get("item_name").toString() + "　" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "稲");
                descriptionTextView.setText(itemMap.get("item_text").toString());

                // アイテムの種類ごとのフォルダから画像を読み込む
                try
                {
                    // Kinds "1" to "4" choose the folder item/<kind>/, so kind "3" with image
                    // "a.png" opens "item/3/a.png". Any other kind keeps the empty prefix, and the
                    // image is opened from the asset root.
                    String directoryString = "";
                    if(itemMap.get("item_kind").toString().equals("1"))
                    {
                        directoryString = "item/1/";
                    }
                    else if(itemMap.get("item_kind").toString().equals("2"))
                    {
                        directoryString = "item/2/";
                    }
                    else if(itemMap.get("item_kind").toString().equals("3"))
                    {
                        directoryString = "item/3/";
                    }
                    else if(itemMap.get("item_kind").toString().equals("4"))
                    {
                        directoryString = "item/4/";
                    }

                    // Any exception while opening or decoding is swallowed by the catch below, so
                    // the row still shows its name and description.
                    InputStream inputStream = getResources().getAssets().open(directoryString + itemMap.get("item_image").toString());
                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    SoftReference softReference = new SoftReference(bitmap);
                    Bitmap bitmapReference = (Bitmap) softReference.get();
                    itemImageView.setImageBitmap(bitmapReference);
                    inputStream.close();
                }
                catch(Exception e)
                {
                }

                // 所持済みのアイテムには所持マークを表示する
                int itemId = Integer.parseInt(itemMap.get("item_id").toString());
                if(itemMap.get("item_kind").toString().equals("2")
                    ||itemMap.get("item_kind").toString().equals("4"))
                {
                    if(myojiYayoiUserData.isOwnedItem(itemId))
                    {
                        ownImageView.setVisibility(View.VISIBLE);
                    }
                }
                else if(itemMap.get("item_kind").toString().equals("3"))
                {
                    // 建物は両方の所持一覧をチェックする
                    if(myojiYayoiUserData.isOwnedBuilding(itemId) || myojiYayoiUserData.isOwnedBuilding2(itemId))
                    {
                        ownImageView.setVisibility(View.VISIBLE);
                    }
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
            // The checks run in a fixed order, and each failing check shows one dialog and sets
            // cancel, so every later block is skipped. At most one refusal dialog therefore
            // appears per tap. Only when all checks pass does the purchase UI open.
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // This balance is used only for the early check. The purchase handlers read the
                // balance again when OK is pressed, because it may change while a dialog is open.
                long points = IneCrypt.getInePoints(ItemVillageActivity.this);
                // The cast requires each row to be a HashMap. The same object is later put into an
                // Intent as a Serializable extra.
                final HashMap itemMap =  (HashMap)itemList.get(position);
                boolean cancel = false;

                // 商人専用のアイテムは商人がいない時は購入できない
                if(!settings.getBoolean("seller", false) && itemMap.get("item_seller").toString().equals("1"))
                {
                    // お知らせダイアログを出す
                    new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                            .setTitle(itemMap.get("item_name").toString())
                            .setMessage("今は商人が村に居ないため購入できません。時々商人が来ているかどうか確認しましょう。")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                }
                            })
                            .show()
                            .setCanceledOnTouchOutside(false)
                    ;
                    cancel = true;
                }

                if(!cancel)
                {
                    // 購入するには建物が必要な場合
                    if (Integer.parseInt(itemMap.get("item_need").toString())!= 0)
                    {
                        // The required item is loaded to get its item_id for the comparison and
                        // its item_name for the refusal message.
                        Map itemMapNeed = myojiYayoiData.getItem(Integer.parseInt(itemMap.get("item_need").toString()));
                        // getBuilding2 rows are appended onto the list returned by getBuilding, so
                        // a required building counts whichever list it is in.
                        List myBuildingList = myojiYayoiUserData.getBuilding();
                        myBuildingList.addAll(myojiYayoiUserData.getBuilding2());

                        boolean hasNeed = false;
                        // A linear scan that compares item_id values numerically. For example, a
                        // need of 42 matches an owned row whose item_id is "42". The loop keeps
                        // running after a match, which does not change the result.
                        for(int i = 0; i < myBuildingList.size(); i++)
                        {
                            Map myBuilding = (Map) myBuildingList.get(i);
                            if(Integer.parseInt(myBuilding.get("item_id").toString()) == Integer.parseInt(itemMapNeed.get("item_id").toString()))
                            {
                                hasNeed = true;
                            }
                        }

                        if(!hasNeed)
                        {
                            new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                    .setTitle(itemMap.get("item_name").toString())
                                    .setMessage("このアイテムを手に入れるには" + itemMapNeed.get("item_name").toString() + "が必要です")
                                    .setNegativeButton("OK", null)
                                    .show()
                                    .setCanceledOnTouchOutside(false)
                            ;
                            cancel = true;
                        }
                    }
                }

                // cancel処理の系列処理
                if(!cancel)
                {
                    // 効果30のアイテムは二つ持ち不可にしておく
                    if(itemMap.get("item_effect").toString().equals("30") && myojiYayoiUserData.isOwnedItem(189))
                    {
                        // お知らせダイアログを出す
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                .setTitle(itemMap.get("item_name").toString())
                                .setMessage("このアイテムはすでに持っています")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false)
                        ;
                        cancel = true;
                    }

                    // 効果31のアイテムは二つ持ち不可にしておく
                    if(itemMap.get("item_effect").toString().equals("31") && myojiYayoiUserData.isOwnedItem(190))
                    {
                        // お知らせダイアログを出す
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                .setTitle(itemMap.get("item_name").toString())
                                .setMessage("このアイテムはすでに持っています")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false)
                        ;
                        cancel = true;
                    }
                } // cancel処理の系列処理

                // cancel処理の系列処理
                if(!cancel)
                {
                    // 稲ポイントが足りない場合
                    if(Integer.parseInt(itemMap.get("item_price").toString()) > points)
                    {
                        // 稲ポイントをチャージするかどうか
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                .setTitle(itemMap.get("item_name").toString())
                                .setMessage("稲が足りません")
                                .setNegativeButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                    }
                                })
                                .setNeutralButton("稲チャージする", new DialogInterface.OnClickListener()
                                {
                                    // Charging replaces this screen: ChargeActivity starts, this
                                    // activity finishes, and the inherited isEvent flag is
                                    // cleared.
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        Intent intent = new Intent(ItemVillageActivity.this, ChargeActivity.class);
                                        startActivity(intent);
                                        finish();

                                        isEvent = false;
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false)
                        ;
                        cancel = true;
                    } // 稲ポイントが足りない場合
                } // cancel処理の系列処理

                // cancel処理の系列処理
                if(!cancel)
                {
                    // Kind "3" and effect "30"/"31" items get a single-unit yes/no dialog, and
                    // every other item gets the quantity dialog.
                    if(itemMap.get("item_kind").toString().equals("3") // 建物の場合
                        || itemMap.get("item_effect").toString().equals("30") // 効果30の場合、数量ダイアログ開かず処理
                        || itemMap.get("item_effect").toString().equals("31")) // 効果31の場合、数量ダイアログ開かず処理
                    {
                        // 購入ですかダイアログ
                        new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                .setTitle(itemMap.get("item_name").toString())
                                .setMessage(NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "稲で購入しますか？")
                                .setNegativeButton("キャンセル", null)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // The balance is re-read at confirmation. If it no longer
                                        // covers the price, the handler returns silently without
                                        // showing a dialog.
                                        long points = IneCrypt.getInePoints(ItemVillageActivity.this);

                                        if (Integer.parseInt(itemMap.get("item_price").toString()) > points)
                                        {
                                            return;
                                        }

                                        // 種類2・4はその場で購入処理
                                        if(itemMap.get("item_kind").toString().equals("2")
                                                ||itemMap.get("item_kind").toString().equals("4"))
                                        {
                                            // アイテム追加
                                            myojiYayoiUserData.insertItem(itemMap);

                                            // 稲ポイント消費
                                            IneCrypt.setInePoints(ItemVillageActivity.this,  points - Integer.parseInt(itemMap.get("item_price").toString()));

                                            editor.commit();

                                            // 稲ポイント表示を再設定し、購入音を鳴らす
                                            TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
                                            // The label shows the value read back from IneCrypt,
                                            // not the computed difference.
                                            ineTextView.setText(IneCrypt.getInePoints(ItemVillageActivity.this) + "稲");

                                            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                            audioManager.getRingerMode();
                                            // The sound plays only when the "music" preference is
                                            // "1", and a missing preference defaults to "1".
                                            if (shortSound != null && settings.getString("music", "1").equals("1"))
                                            {
                                                shortSound.start();
                                                shortSound.setOnCompletionListener(
                                                    new MediaPlayer.OnCompletionListener()
                                                    {
                                                        public void onCompletion(MediaPlayer player)
                                                        {
                                                        }
                                                    }
                                                );
                                            }

                                            // リストを再描画する
                                            ListView listView = (ListView)findViewById(R.id.listView);
                                            // invalidateViews redraws the visible rows, so getView
                                            // re-checks ownership and shows the own mark for the
                                            // item just bought.
                                            listView.invalidateViews();

                                            // 稲ポイントレコードに購入履歴を追加
                                            pointRecordsInsert(points - Integer.parseInt(itemMap.get("item_price").toString()), - Integer.parseInt(itemMap.get("item_price").toString()), "01");

                                            // 稲使用履歴に追加
                                            myojiYayoiUserData.insertIneUseHistory("1", itemMap.get("item_name").toString(), itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -Integer.parseInt(itemMap.get("item_price").toString()), points - Integer.parseInt(itemMap.get("item_price").toString()));
                                        }
                                        else
                                        {
                                            // それ以外は村画面へ移動して購入処理を行う
                                            Intent intent = new Intent(ItemVillageActivity.this, VillageActivity.class);
                                            // The whole item row goes to VillageActivity, which
                                            // completes the purchase. No points are deducted on
                                            // this path.
                                            intent.putExtra("purchaseBuilding", itemMap);
                                            startActivity(intent);
                                            // finish removes the shop from the back stack, so Back
                                            // from the village does not return here.
                                            finish();
                                        }
                                    }
                                })
                                .show()
                                .setCanceledOnTouchOutside(false)
                        ;
                    }
                    else
                    {
                        // 数量入力ダイアログを表示する
                        final Dialog dialog = new Dialog(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme));
                        dialog.setContentView(R.layout.item_dialog);
                        dialog.setTitle(itemMap.get("item_name").toString());

                        // メッセージを設定する
                        TextView messageTextView = (TextView) dialog.findViewById(R.id.messageTextView);
                        messageTextView.setText("1つ" + NumberFormat.getNumberInstance().format(Integer.parseInt(itemMap.get("item_price").toString())) + "稲で購入しますか？" + "\n" + "数量を入力してください");

                        Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
                        cancelButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                dialog.dismiss();
                            }
                        });

                        final EditText numEditText = (EditText)dialog.findViewById(R.id.numText);

                        Button okButton = (Button)dialog.findViewById(R.id.okButton);
                        okButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                String numString = numEditText.getText().toString();

                                // The length test comes first and caps input at five characters,
                                // so the parseInt below sees at most 99999 and cannot overflow
                                // int.
                                if (numString.length() > 5)
                                {
                                    new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                            .setTitle("お知らせ")
                                            .setMessage("数値は5桁以内で入力してください")
                                            .setNegativeButton("OK", null)
                                            .show()
                                            .setCanceledOnTouchOutside(false)
                                    ;
                                }
                                else if (!StringUtil.isNumber(numString) || numString.length() == 0
                                        || Integer.parseInt(numString) < 1)
                                {
                                    new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                            .setTitle("お知らせ")
                                            .setMessage("1以上の数値を入力してください")
                                            .setNegativeButton("OK", null)
                                            .show()
                                            .setCanceledOnTouchOutside(false)
                                    ;
                                }
                                else
                                {
                                    long points = IneCrypt.getInePoints(ItemVillageActivity.this);

                                    // The total is computed in long. For example, a price of 1500
                                    // times 99999 gives 149,998,500, which is compared with the
                                    // balance without overflow.
                                    if (Long.parseLong(itemMap.get("item_price").toString()) * Long.parseLong(numString) > points)
                                    {
                                        new AlertDialog.Builder(new ContextThemeWrapper(ItemVillageActivity.this, R.style.MyDialogTheme))
                                                .setTitle(itemMap.get("item_name").toString())
                                                .setMessage("稲が足りません")
                                                .setNegativeButton("OK", null)
                                                .setNeutralButton("稲チャージする", new DialogInterface.OnClickListener()
                                                {
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        Intent intent = new Intent(ItemVillageActivity.this, ChargeActivity.class);
                                                        startActivity(intent);
                                                        finish();

                                                        isEvent = false;
                                                    }
                                                })
                                                .show()
                                                .setCanceledOnTouchOutside(false)
                                        ;
                                    }
                                    else
                                    {
                                        // アイテム追加
                                        myojiYayoiUserData.insertItem(itemMap, Integer.parseInt(numString));

                                        // 稲ポイント消費
                                        IneCrypt.setInePoints(ItemVillageActivity.this,  points - Long.parseLong(itemMap.get("item_price").toString())* Long.parseLong(numString));

                                        editor.commit();

                                        // 稲ポイント表示を再設定し、購入音を鳴らす
                                        TextView ineTextView = (TextView) findViewById(R.id.ineTextView);
                                        ineTextView.setText(IneCrypt.getInePoints(ItemVillageActivity.this) + "稲");

                                        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                                        audioManager.getRingerMode();
                                        if (shortSound != null && settings.getString("music", "1").equals("1"))
                                        {
                                            shortSound.start();
                                            shortSound.setOnCompletionListener(
                                                    new MediaPlayer.OnCompletionListener()
                                                    {
                                                        public void onCompletion(MediaPlayer player)
                                                        {
                                                        }
                                                    }
                                            );
                                        }

                                        // リストを再描画する
                                        ListView listView = (ListView) findViewById(R.id.listView);
                                        listView.invalidateViews();

                                        // 稲ポイントレコードに購入履歴を追加
                                        pointRecordsInsert(points - Long.parseLong(itemMap.get("item_price").toString()) * Integer.parseInt(numString), -Long.parseLong(itemMap.get("item_price").toString()) * Integer.parseInt(numString), "02");

                                        // 稲使用履歴に追加
                                        myojiYayoiUserData.insertIneUseHistory("1", itemMap.get("item_name").toString() + numString + "個", itemMap.get("item_kind").toString(), itemMap.get("item_image").toString(), -Long.parseLong(itemMap.get("item_price").toString()) * Integer.parseInt(numString), points - Long.parseLong(itemMap.get("item_price").toString()) * Integer.parseInt(numString));
                                    }
                                }
                                // The dialog closes after every OK press, including a refused or
                                // invalid input, so the player must tap the item again to retry.
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                } // cancel処理の系列処理
            }
        });

        // The menu listeners are inherited, since this class does not declare them.
        ImageButton menuMainImageButton = (ImageButton)findViewById(R.id.menuMainImageButton);
        menuMainImageButton.setOnClickListener(menuMainListener);

        ImageButton menuVillageImageButton = (ImageButton)findViewById(R.id.menuVillageImageButton);
        menuVillageImageButton.setOnClickListener(menuVillageListener);

        ImageButton menuRankingImageButton = (ImageButton)findViewById(R.id.menuRankingImageButton);
        menuRankingImageButton.setOnClickListener(menuRankingListener);

        ImageButton menuChargeImageButton = (ImageButton)findViewById(R.id.menuChargeImageButton);
        menuChargeImageButton.setOnClickListener(menuChargeListener);

        // 使い方ボタンリスナー
        ImageButton menuHowToUseImageButton = (ImageButton)findViewById(R.id.menuHowToUseImageButton);
        menuHowToUseImageButton.setOnClickListener(menuHowToUseListener);

        ImageButton menuBbsImageButton = (ImageButton)findViewById(R.id.menuBbsImageButton);
        menuBbsImageButton.setOnClickListener(menuBbsListener);

        // リスナーを設定
        Button armsButton = (Button)this.findViewById(R.id.armsButton);
        armsButton.setOnClickListener(armsListener);

        Button buildingButton = (Button)this.findViewById(R.id.buildingButton);
        buildingButton.setOnClickListener(buildingListener);

        Button otherItemButton = (Button)this.findViewById(R.id.otherItemButton);
        otherItemButton.setOnClickListener(otherItemListener);
    }

    public void onStart()
    {
        super.onStart();
    }

    public void onStop()
    {
        super.onStop();
    }

    // ボタンのリスナー
    View.OnClickListener armsListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            ListView listView = (ListView)findViewById(R.id.listView);
            // setSelection(0) scrolls the list back to its first row.
            listView.setSelection(0);
        }
    };
    // ボタンのリスナー
    View.OnClickListener buildingListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            ListView listView = (ListView)findViewById(R.id.listView);
            listView.setSelection(119);
        }
    };
    // ボタンのリスナー
    View.OnClickListener otherItemListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            ListView listView = (ListView)findViewById(R.id.listView);
            listView.setSelection(234);
        }
    };

}
