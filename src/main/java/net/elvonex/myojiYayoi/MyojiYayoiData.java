/*
 * Builds a bundled SQLite database of game master data from asset files and answers read-only
 * lookups on it. One shared helper holds the asset manager. The first getReadableDatabase call
 * made by any query method makes Android run onCreate or onUpgrade. onCreate builds seven tables
 * and fills them line by line from the assets. onUpgrade clears and refills the message, item and
 * officeRank tables when the stored version is older than the one given to the superclass. Each
 * query method returns a single value or copies cursor rows into raw Maps keyed by column name,
 * closes the cursor and then closes the database, so the next call reopens it.
 */
package net.elvonex.myojiYayoi;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 苗字弥生マスタより、姓を取得するデータクラス
 * 
 */
public class MyojiYayoiData extends SQLiteOpenHelper {

    /**
     * Asset manager that onCreate and onUpgrade open their source files through. It is set once in
     * the constructor and read only when Android creates or upgrades the database. That happens
     * lazily on the first getReadableDatabase call, not when the helper is built.
     */
    AssetManager as;

    /**
     * Private, so getInstance is the only way to build the helper. The file is myojiYayoi.db at
     * schema version 28. A device with no file gets onCreate. A device whose file stores a lower
     * version gets onUpgrade, with that stored number as oldVersion.
     */
    private MyojiYayoiData(Context context, AssetManager assetManager) {
        /**
         * DBのversionを上げた場合は次回のonUpgradeへ
         */
        super(context, "myojiYayoi.db", null, 28);
        // Kept for later because the superclass constructor does not open the database; the asset
        // files are read only once create or upgrade actually runs.
        this.as = assetManager;
    }

    /**
     * The single shared helper. It is null until the first getInstance call and then stays for the
     * rest of the process.
     */
    private static MyojiYayoiData instance = null;

    /**
     * シングルトンパターン
     * 
     * @param context
     * @param assetManager
     * @return
     */
    public static synchronized MyojiYayoiData getInstance(Context context, AssetManager assetManager) {
        // The method is synchronized on the class, so two threads arriving together cannot both
        // see null and build two helpers. Only the first caller's context and asset manager are
        // used; the arguments of every later call are ignored.
        if (instance == null) {
            instance = new MyojiYayoiData(context, assetManager);
        }
        return instance;
    }

    /**
     * Builds all six tables and fills them from bundled assets. Each table loads in its own
     * transaction, ended in finally. SQLiteOpenHelper runs onCreate inside a transaction of its
     * own, so a file that fails to load rolls back the whole creation, version included, and
     * onCreate runs again when the database is next opened. The order of the blocks does not
     * matter because no load reads another table.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        //	テーブルの作成
        db.execSQL("CREATE TABLE officeRank (color text , name text , rank integer PRIMARY KEY ); ");
        // Declared outside the try so the finally block can reach them. Both stay null if opening
        // the asset throws.
        InputStream myojiYayoiFile1 = null;
        BufferedReader myojiYayoiReader1 = null;
        try {
            // If the asset is missing, open throws an IOException and the catch swallows it. The
            // table then exists but holds no rows, and creation continues with the next table.
            myojiYayoiFile1 = as.open("officeRank.csv");
            // InputStreamReader without a charset decodes with the platform default, which is
            // UTF-8 on Android. The bundled files have to be in that encoding for kanji text to
            // load intact.
            myojiYayoiReader1 = new BufferedReader(new InputStreamReader(myojiYayoiFile1));
            // The transaction begins only after the reader exists. That order is what lets the
            // finally block treat a non-null reader as proof that a transaction is open and needs
            // ending.
            db.beginTransaction();

            String str = "";
            // readLine strips the line terminator and returns null at end of file. A blank line
            // still enters the loop: it splits to one empty field and then fails at the second
            // index, which aborts this file.
            while ((str = myojiYayoiReader1.readLine()) != null) {
                // A plain comma split with no quoting, so no field may itself contain a comma.
                // Trailing empty fields are dropped: "c,n," yields two elements, and reading index
                // 2 throws. A line "c,n,3" gives color "c", name "n" and rank "3".
                String[] strAry1 = str.split(",");

                // A fresh ContentValues per line, so no column value carries over from the
                // previous row.
                ContentValues cv = new ContentValues();
                cv.put("color", strAry1[0]);
                cv.put("name", strAry1[1]);
                // The value goes in as a string. The integer affinity of rank makes SQLite store
                // text such as "3" as the integer 3, which is why the lookups can bind
                // Integer.toString values and still match. Text that is not an integer cannot go
                // into an INTEGER PRIMARY KEY, so that row's insert fails.
                cv.put("rank", strAry1[2]);
                // insert catches SQL errors itself and returns -1 instead of throwing. A line
                // whose rank is already present is therefore skipped, the first row with that rank
                // stays, and the loop goes on.
                db.insert("officeRank", null, cv); // insertします。
            }
            // Reached only if no line threw. When a short line throws at an index, this mark is
            // skipped, and the endTransaction in the finally block rolls the load back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            // The reader only exists if open succeeded, and the transaction begins right after it,
            // so this null check also keeps endTransaction and the stream close from running when
            // the asset could not be opened.
            if (myojiYayoiReader1 != null) {
                db.endTransaction();
                try {
                    // An IOException while closing is ignored; by this point every line has
                    // already been handed to SQLite.
                    myojiYayoiFile1.close();
                    myojiYayoiReader1.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }

        //	テーブルの作成
        db.execSQL("CREATE TABLE message (id integer PRIMARY KEY , message text , rare text ); ");
        // Same load pattern as officeRank: one asset, one transaction begun after the reader
        // exists, and a finally block guarded by the reader.
        InputStream myojiYayoiFile2 = null;
        BufferedReader myojiYayoiReader2 = null;
        try {
            // If message.csv cannot be opened, the table stays empty. getMessageNormal and
            // getMessageRare then return the empty string until an upgrade refills it.
            myojiYayoiFile2 = as.open("message.csv");
            myojiYayoiReader2 = new BufferedReader(new InputStreamReader(myojiYayoiFile2));
            db.beginTransaction();

            String str = "";
            while ((str = myojiYayoiReader2.readLine()) != null) {
                // Each line holds three comma-separated fields: id, message text and the rare
                // flag. Because of the plain split, the message text cannot contain a comma, and
                // any fields after the third are ignored.
                String[] strAry2 = str.split(",");

                ContentValues cv = new ContentValues();
                // id is the integer primary key here. As with officeRank, a repeated id makes
                // insert return -1, and that line is skipped.
                cv.put("id", strAry2[0]);
                cv.put("message", strAry2[1]);
                // Stored as text. The read methods choose rows by comparing it with "0" or "1", so
                // any other value leaves a message in neither pool.
                cv.put("rare", strAry2[2]);
                db.insert("message", null, cv); // insertします。
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            if (myojiYayoiReader2 != null) {
                db.endTransaction();
                try {
                    myojiYayoiFile2.close();
                    myojiYayoiReader2.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }

        //	テーブルの作成
        db.execSQL("CREATE TABLE myoji (count numeric , myoji_kanji text , rank integer PRIMARY KEY ); ");
        // Loads myoji.csv with the same guarded, one-transaction pattern.
        InputStream myojiYayoiFile3 = null;
        BufferedReader myojiYayoiReader3 = null;
        try {
            myojiYayoiFile3 = as.open("myoji.csv");
            myojiYayoiReader3 = new BufferedReader(new InputStreamReader(myojiYayoiFile3));
            db.beginTransaction();

            String str = "";
            while ((str = myojiYayoiReader3.readLine()) != null) {
                // The file's field order is count, kanji, rank. Values are put by column name, so
                // only the order of the fields in the file matters, not the order of the table's
                // columns.
                String[] strAry3 = str.split(",");

                ContentValues cv = new ContentValues();
                // count has numeric affinity, so digit strings are stored as numbers. getMyoji
                // reads it back with getInt.
                cv.put("count", strAry3[0]);              // count
                cv.put("myoji_kanji", strAry3[1]);        // myoji_kanji
                // rank is the integer primary key. getMyojiByRank and getMyoji look rows up by it,
                // and getMyojiByKanji returns it.
                cv.put("rank", strAry3[2]);               // rank
                db.insert("myoji", null, cv);             // insertします。
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            if (myojiYayoiReader3 != null) {
                db.endTransaction();
                try {
                    myojiYayoiFile3.close();
                    myojiYayoiReader3.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }

        //	テーブルの作成
        db.execSQL("CREATE TABLE item (sort_order numeric , item_id integer PRIMARY KEY, item_name text , item_price numeric , item_kind text , item_text text , item_image text , item_effect text , item_effect_time numeric , item_effect_percent numeric , item_seller text , item_grade text , item_need numeric  ); ");
        // Loads item.csv. Every line needs at least thirteen comma-separated fields, because index
        // 12 is read.
        InputStream myojiYayoiFile4 = null;
        BufferedReader myojiYayoiReader4 = null;
        try {
            myojiYayoiFile4 = as.open("item.csv");
            myojiYayoiReader4 = new BufferedReader(new InputStreamReader(myojiYayoiFile4));
            db.beginTransaction();

            String str = "";
            while ((str = myojiYayoiReader4.readLine()) != null) {
                // For example, a line with only twelve fields throws at index 12. The catch
                // swallows it, the success mark is never set, and this file's inserts roll back as
                // a whole, not just that line.
                String[] strAry4 = str.split(",");

                ContentValues cv = new ContentValues();
                // sort_order is never returned by any query; the item lists use it only in ORDER
                // BY.
                cv.put("sort_order", strAry4[0]); // 表示順序
                // item_id is the integer primary key, so the second field must be an integer and
                // unique for the row to insert. getItem and the IN filter of getBuildingItem(List)
                // both match on it.
                cv.put("item_id", strAry4[1]); // アイテムID
                cv.put("item_name", strAry4[2]); // アイテム名
                cv.put("item_price", strAry4[3]); // アイテムの値段
                // Kept as text. The item list methods select on it by comparing with the strings
                // "1" to "4".
                cv.put("item_kind", strAry4[4]); // アイテムの種類
                cv.put("item_text", strAry4[5]); // アイテムの説明文
                cv.put("item_image", strAry4[6]); // アイテムの画像
                cv.put("item_effect", strAry4[7]); // アイテムが影響を与えるステータス
                cv.put("item_effect_time", strAry4[8]); // アイテムの効果が持続する時間
                cv.put("item_effect_percent", strAry4[9]); // アイテムの効果の割合（％）
                // Text column. The value "9" keeps an item out of getVillageItem and
                // getHarvestItem, but getBuildingItem has no such filter and still returns it.
                cv.put("item_seller", strAry4[10]); // アイテムを売っているところ
                cv.put("item_grade", strAry4[11]); // アイテムのグレード
                cv.put("item_need", strAry4[12]); // アイテムの必要数
                db.insert("item", null, cv); // insertします。
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            if (myojiYayoiReader4 != null) {
                db.endTransaction();
                try {
                    myojiYayoiFile4.close();
                    myojiYayoiReader4.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }

        //	テーブルの作成
        db.execSQL("CREATE TABLE aroundVillage3 (village_id integer PRIMARY KEY, village_name text , attack_village_id text , treasure_item_id numeric , top_left_x numeric , top_left_y numeric , top_right_x numeric , top_right_y numeric , bottom_left_x numeric , bottom_left_y numeric , bottom_right_x numeric , bottom_right_y numeric  ); ");
        // aroundVillage3.csv is read like the other assets, but its fields are split on tabs, not
        // commas.
        BufferedReader reader5 = null;
        InputStream inputStream5 = null;
        try {

            inputStream5 = as.open("aroundVillage3.csv");
            reader5 = new BufferedReader(new InputStreamReader(inputStream5));
            db.beginTransaction();

            String str = "";
            while ((str = reader5.readLine()) != null) {
                // The tab split lets a village name contain commas but not tabs. Twelve fields are
                // required, with index 11 the last one read; a shorter line rolls back the file.
                String[] str5 = str.split("\t");

                ContentValues cv = new ContentValues();
                // village_id is the integer primary key. getAroundVillage3 orders by it and looks
                // rows up by it.
                cv.put("village_id", str5[0]);                  // 村ID
                cv.put("village_name", str5[1]);                // 村名
                // Stored in a text column and read back with getString, so callers receive exactly
                // what the file holds in this field.
                cv.put("attack_village_id", str5[2]);           // 攻撃できる村ID
                cv.put("treasure_item_id", str5[3]);            // お宝アイテムID
                // Eight numeric corner coordinates follow, in the order top-left, top-right,
                // bottom-left, bottom-right, each x then y. The read methods return every one of
                // them through getInt.
                cv.put("top_left_x", str5[4]);                  // 左上のx
                cv.put("top_left_y", str5[5]);                  // 左上のy
                cv.put("top_right_x", str5[6]);                 // 右上のx
                cv.put("top_right_y", str5[7]);                 // 右上のy
                cv.put("bottom_left_x", str5[8]);               // 左下のx
                cv.put("bottom_left_y", str5[9]);               // 左下のy
                cv.put("bottom_right_x", str5[10]);             // 右下のx
                cv.put("bottom_right_y", str5[11]);             // 右下のy
                db.insert("aroundVillage3", null, cv); // insertします。
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            if (reader5 != null) {
                db.endTransaction();
                try {
                    inputStream5.close();
                    reader5.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }


        //	テーブルの作成
        db.execSQL("CREATE TABLE aroundVillage4 (village_id integer PRIMARY KEY, village_name text , attack_village_id text , treasure_item_id numeric , top_left_x numeric , top_left_y numeric , top_right_x numeric , top_right_y numeric , bottom_left_x numeric , bottom_left_y numeric , bottom_right_x numeric , bottom_right_y numeric  ); ");
        // Same tab-separated, twelve-field load as aroundVillage3, reading aroundVillage4.csv into
        // its own table with its own variables.
        BufferedReader reader5_1 = null;
        InputStream inputStream5_1 = null;
        try {

            inputStream5_1 = as.open("aroundVillage4.csv");
            reader5_1 = new BufferedReader(new InputStreamReader(inputStream5_1));
            db.beginTransaction();

            String str = "";
            while ((str = reader5_1.readLine()) != null) {
                String[] str5_1 = str.split("\t");

                ContentValues cv = new ContentValues();
                cv.put("village_id", str5_1[0]);                  // 村ID
                cv.put("village_name", str5_1[1]);                // 村名
                cv.put("attack_village_id", str5_1[2]);           // 攻撃できる村ID
                cv.put("treasure_item_id", str5_1[3]);            // お宝アイテムID
                cv.put("top_left_x", str5_1[4]);                  // 左上のx
                cv.put("top_left_y", str5_1[5]);                  // 左上のy
                cv.put("top_right_x", str5_1[6]);                 // 右上のx
                cv.put("top_right_y", str5_1[7]);                 // 右上のy
                cv.put("bottom_left_x", str5_1[8]);               // 左下のx
                cv.put("bottom_left_y", str5_1[9]);               // 左下のy
                cv.put("bottom_right_x", str5_1[10]);             // 右下のx
                cv.put("bottom_right_y", str5_1[11]);             // 右下のy
                db.insert("aroundVillage4", null, cv); // insertします。
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            if (reader5_1 != null) {
                db.endTransaction();
                try {
                    inputStream5_1.close();
                    reader5_1.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }


        //	テーブルの作成
        db.execSQL("CREATE TABLE aroundVillage5 (village_id integer PRIMARY KEY, village_name text , attack_village_id text , treasure_item_id numeric , top_left_x numeric , top_left_y numeric , top_right_x numeric , top_right_y numeric , bottom_left_x numeric , bottom_left_y numeric , bottom_right_x numeric , bottom_right_y numeric  ); ");
        // Same tab-separated, twelve-field load again, reading aroundVillage5.csv into
        // aroundVillage5.
        BufferedReader reader5_2 = null;
        InputStream inputStream5_2 = null;
        try {

            inputStream5_2 = as.open("aroundVillage5.csv");
            reader5_2 = new BufferedReader(new InputStreamReader(inputStream5_2));
            db.beginTransaction();

            String str = "";
            while ((str = reader5_2.readLine()) != null) {
                String[] str5_2 = str.split("\t");

                ContentValues cv = new ContentValues();
                cv.put("village_id", str5_2[0]);                  // 村ID
                cv.put("village_name", str5_2[1]);                // 村名
                cv.put("attack_village_id", str5_2[2]);           // 攻撃できる村ID
                cv.put("treasure_item_id", str5_2[3]);            // お宝アイテムID
                cv.put("top_left_x", str5_2[4]);                  // 左上のx
                cv.put("top_left_y", str5_2[5]);                  // 左上のy
                cv.put("top_right_x", str5_2[6]);                 // 右上のx
                cv.put("top_right_y", str5_2[7]);                 // 右上のy
                cv.put("bottom_left_x", str5_2[8]);               // 左下のx
                cv.put("bottom_left_y", str5_2[9]);               // 左下のy
                cv.put("bottom_right_x", str5_2[10]);             // 右下のx
                cv.put("bottom_right_y", str5_2[11]);             // 右下のy
                db.insert("aroundVillage5", null, cv); // insertします。
            }

            db.setTransactionSuccessful();
        } catch (Exception e) {
            // ignore
        } finally {
            if (reader5_2 != null) {
                db.endTransaction();
                try {
                    inputStream5_2.close();
                    reader5_2.close();
                } catch (IOException eIoe) {
                    // ignore
                }
            }
        }


    }

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the stored version is below 28.
     * The version checks are separate ifs, not else-ifs, so every block whose bound is at or above
     * oldVersion runs, top to bottom. From 9 the <=9 and <=27 blocks run, from 27 only the last
     * block, and from 3 all seven. Each block deletes before it reloads, so repeated loads leave
     * one copy of each file. Only message, item and officeRank are refreshed; myoji and the
     * aroundVillage tables keep the rows they were created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        //		更新する内容を決める
        if (oldVersion <= 3) {
            // The DELETE runs outside the reload transaction but inside SQLiteOpenHelper's. If the
            // reload then fails, the whole upgrade rolls back and runs again at the next open.
            db.execSQL("DELETE FROM message ");
            // Refills message from the current bundled file, with the same three-field layout used
            // by onCreate.
            InputStream myojiYayoiFile2 = null;
            BufferedReader myojiYayoiReader2 = null;
            try {
                // If the file cannot be opened, the exception is swallowed and no transaction
                // begins. The table is left empty after the DELETE, and the upgrade still commits
                // under the new version unless a later block refills it.
                myojiYayoiFile2 = as.open("message.csv");

                myojiYayoiReader2 = new BufferedReader(new InputStreamReader(myojiYayoiFile2));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader2.readLine()) != null) {
                    String[] strAry2 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("id", strAry2[0]);
                    cv.put("message", strAry2[1]);
                    cv.put("rare", strAry2[2]);
                    db.insert("message", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader2 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile2.close();
                        myojiYayoiReader2.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }

            //	テーブルのデータ削除
            db.execSQL("DELETE FROM item ");
            // Refills item after its DELETE, with the thirteen-field layout used by onCreate.
            InputStream myojiYayoiFile4 = null;
            BufferedReader myojiYayoiReader4 = null;
            try {
                myojiYayoiFile4 = as.open("item.csv");

                myojiYayoiReader4 = new BufferedReader(new InputStreamReader(myojiYayoiFile4));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader4.readLine()) != null) {
                    // A short line throws at an index inside this nested transaction. That leaves
                    // the upgrade marked for rollback, so the stored version stays where it was.
                    String[] strAry4 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("sort_order", strAry4[0]);            // 表示順序
                    cv.put("item_id", strAry4[1]);               // アイテムID
                    cv.put("item_name", strAry4[2]);             // アイテム名
                    cv.put("item_price", strAry4[3]);            // アイテムの値段
                    cv.put("item_kind", strAry4[4]);             // アイテムの種類
                    cv.put("item_text", strAry4[5]);             // アイテムの説明文
                    cv.put("item_image", strAry4[6]);            // アイテムの画像
                    cv.put("item_effect", strAry4[7]);           // アイテムが影響を与えるステータス
                    cv.put("item_effect_time", strAry4[8]);      // アイテムの効果が持続する時間
                    cv.put("item_effect_percent", strAry4[9]);   // アイテムの効果の割合（％）
                    cv.put("item_seller", strAry4[10]);          // アイテムを売っているところ
                    cv.put("item_grade", strAry4[11]);           // アイテムのグレード
                    cv.put("item_need", strAry4[12]);            // アイテムの必要数
                    db.insert("item", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader4 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile4.close();
                        myojiYayoiReader4.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }

            //	テーブルのデータ削除
            db.execSQL("DELETE FROM officeRank ");
            // Refills officeRank with the three-field color, name, rank layout.
            InputStream myojiYayoiFile1 = null;
            BufferedReader myojiYayoiReader1 = null;
            try {
                myojiYayoiFile1 = as.open("officeRank.csv");

                myojiYayoiReader1 = new BufferedReader(new InputStreamReader(myojiYayoiFile1));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader1.readLine()) != null) {
                    String[] strAry1 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("color", strAry1[0]);
                    cv.put("name", strAry1[1]);
                    cv.put("rank", strAry1[2]);
                    db.insert("officeRank", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader1 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile1.close();
                        myojiYayoiReader1.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }

        }

        //		更新する内容を決める
        if (oldVersion <= 4) {
            // Runs for every old version up to 4, including versions whose message table was just
            // refilled by the block above. The DELETE clears that earlier copy first, so the table
            // ends with one copy of the file instead of colliding ids.
            db.execSQL("DELETE FROM message ");
            InputStream myojiYayoiFile2_1 = null;
            BufferedReader myojiYayoiReader2_1 = null;
            try {
                myojiYayoiFile2_1 = as.open("message.csv");

                myojiYayoiReader2_1 = new BufferedReader(new InputStreamReader(myojiYayoiFile2_1));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader2_1.readLine()) != null) {
                    String[] strAry2_1 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("id", strAry2_1[0]);
                    cv.put("message", strAry2_1[1]);
                    cv.put("rare", strAry2_1[2]);
                    db.insert("message", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader2_1 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile2_1.close();
                        myojiYayoiReader2_1.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
        }

        //		更新する内容を決める
        if (oldVersion <= 5) {
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM item ");
            // Refills item for old versions up to 5, again clearing the table first.
            InputStream myojiYayoiFile4_1 = null;
            BufferedReader myojiYayoiReader4_1 = null;
            try {
                myojiYayoiFile4_1 = as.open("item.csv");

                myojiYayoiReader4_1 = new BufferedReader(new InputStreamReader(myojiYayoiFile4_1));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader4_1.readLine()) != null) {
                    String[] strAry4_1 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("sort_order", strAry4_1[0]); // 表示順序
                    cv.put("item_id", strAry4_1[1]); // アイテムID
                    cv.put("item_name", strAry4_1[2]); // アイテム名
                    cv.put("item_price", strAry4_1[3]); // アイテムの値段
                    cv.put("item_kind", strAry4_1[4]); // アイテムの種類
                    cv.put("item_text", strAry4_1[5]); // アイテムの説明文
                    cv.put("item_image", strAry4_1[6]); // アイテムの画像
                    cv.put("item_effect", strAry4_1[7]); // アイテムが影響を与えるステータス
                    cv.put("item_effect_time", strAry4_1[8]); // アイテムの効果が持続する時間
                    cv.put("item_effect_percent", strAry4_1[9]); // アイテムの効果の割合（％）
                    cv.put("item_seller", strAry4_1[10]); // アイテムを売っているところ
                    cv.put("item_grade", strAry4_1[11]); // アイテムのグレード
                    cv.put("item_need", strAry4_1[12]); // アイテムの必要数
                    db.insert("item", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader4_1 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile4_1.close();
                        myojiYayoiReader4_1.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
        }

        //		更新する内容を決める
        if (oldVersion <= 7) {
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM message ");
            // Refills message for old versions up to 7.
            InputStream myojiYayoiFile7 = null;
            BufferedReader myojiYayoiReader7 = null;
            try {
                myojiYayoiFile7 = as.open("message.csv");

                myojiYayoiReader7 = new BufferedReader(new InputStreamReader(myojiYayoiFile7));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader7.readLine()) != null) {
                    String[] strAry7 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("id", strAry7[0]);
                    cv.put("message", strAry7[1]);
                    cv.put("rare", strAry7[2]);
                    db.insert("message", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader7 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile7.close();
                        myojiYayoiReader7.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
        }

        //		更新する内容を決める
        if (oldVersion <= 8) {
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM item ");
            // Refills item for old versions up to 8.
            InputStream myojiYayoiFile8 = null;
            BufferedReader myojiYayoiReader8 = null;
            try {
                myojiYayoiFile8 = as.open("item.csv");

                myojiYayoiReader8 = new BufferedReader(new InputStreamReader(myojiYayoiFile8));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader8.readLine()) != null) {
                    String[] strAry8 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("sort_order", strAry8[0]); // 表示順序
                    cv.put("item_id", strAry8[1]); // アイテムID
                    cv.put("item_name", strAry8[2]); // アイテム名
                    cv.put("item_price", strAry8[3]); // アイテムの値段
                    cv.put("item_kind", strAry8[4]); // アイテムの種類
                    cv.put("item_text", strAry8[5]); // アイテムの説明文
                    cv.put("item_image", strAry8[6]); // アイテムの画像
                    cv.put("item_effect", strAry8[7]); // アイテムが影響を与えるステータス
                    cv.put("item_effect_time", strAry8[8]); // アイテムの効果が持続する時間
                    cv.put("item_effect_percent", strAry8[9]); // アイテムの効果の割合（％）
                    cv.put("item_seller", strAry8[10]); // アイテムを売っているところ
                    cv.put("item_grade", strAry8[11]); // アイテムのグレード
                    cv.put("item_need", strAry8[12]); // アイテムの必要数
                    db.insert("item", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader8 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile8.close();
                        myojiYayoiReader8.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
        }

        //		更新する内容を決める
        if (oldVersion <= 9) {
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM officeRank ");
            // The block for old versions up to 9 refreshes two tables, officeRank first and then
            // item. Each has its own DELETE and guarded load.
            InputStream myojiYayoiFile1_9 = null;
            BufferedReader myojiYayoiReader1_9 = null;
            try {
                myojiYayoiFile1_9 = as.open("officeRank.csv");

                myojiYayoiReader1_9 = new BufferedReader(new InputStreamReader(myojiYayoiFile1_9));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader1_9.readLine()) != null) {
                    String[] strAry1_9 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("color", strAry1_9[0]);
                    cv.put("name", strAry1_9[1]);
                    cv.put("rank", strAry1_9[2]);
                    db.insert("officeRank", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader1_9 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile1_9.close();
                        myojiYayoiReader1_9.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM item ");
            // Second half of the version-9 block: item is cleared and reloaded from item.csv.
            InputStream myojiYayoiFile4_9 = null;
            BufferedReader myojiYayoiReader4_9 = null;
            try {
                myojiYayoiFile4_9 = as.open("item.csv");

                myojiYayoiReader4_9 = new BufferedReader(new InputStreamReader(myojiYayoiFile4_9));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader4_9.readLine()) != null) {
                    String[] strAry4_9 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("sort_order", strAry4_9[0]);
                    cv.put("item_id", strAry4_9[1]);
                    cv.put("item_name", strAry4_9[2]);
                    cv.put("item_price", strAry4_9[3]);
                    cv.put("item_kind", strAry4_9[4]);
                    cv.put("item_text", strAry4_9[5]);
                    cv.put("item_image", strAry4_9[6]);
                    cv.put("item_effect", strAry4_9[7]);
                    cv.put("item_effect_time", strAry4_9[8]);
                    cv.put("item_effect_percent", strAry4_9[9]);
                    cv.put("item_seller", strAry4_9[10]);
                    cv.put("item_grade", strAry4_9[11]);
                    cv.put("item_need", strAry4_9[12]);
                    db.insert("item", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader4_9 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile4_9.close();
                        myojiYayoiReader4_9.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
        }


        //		更新する内容を決める
        if (oldVersion <= 27) {
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM message ");
            // The last block's condition holds for every stored version below 28, so it runs on
            // every upgrade. It reloads message, item and officeRank, replacing whatever the
            // earlier blocks put in those tables with the current files.
            InputStream myojiYayoiFile7 = null;
            BufferedReader myojiYayoiReader7 = null;
            try {
                myojiYayoiFile7 = as.open("message.csv");

                myojiYayoiReader7 = new BufferedReader(new InputStreamReader(myojiYayoiFile7));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader7.readLine()) != null) {
                    String[] strAry7 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("id", strAry7[0]);
                    cv.put("message", strAry7[1]);
                    cv.put("rare", strAry7[2]);
                    db.insert("message", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader7 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile7.close();
                        myojiYayoiReader7.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM item ");
            // Item reload within the final block; thirteen fields per line as before.
            InputStream myojiYayoiFile8 = null;
            BufferedReader myojiYayoiReader8 = null;
            try {
                myojiYayoiFile8 = as.open("item.csv");

                myojiYayoiReader8 = new BufferedReader(new InputStreamReader(myojiYayoiFile8));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader8.readLine()) != null) {
                    String[] strAry8 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("sort_order", strAry8[0]);
                    cv.put("item_id", strAry8[1]);
                    cv.put("item_name", strAry8[2]);
                    cv.put("item_price", strAry8[3]);
                    cv.put("item_kind", strAry8[4]);
                    cv.put("item_text", strAry8[5]);
                    cv.put("item_image", strAry8[6]);
                    cv.put("item_effect", strAry8[7]);
                    cv.put("item_effect_time", strAry8[8]);
                    cv.put("item_effect_percent", strAry8[9]);
                    cv.put("item_seller", strAry8[10]);
                    cv.put("item_grade", strAry8[11]);
                    cv.put("item_need", strAry8[12]);
                    db.insert("item", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader8 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile8.close();
                        myojiYayoiReader8.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }

            //	テーブルのデータ削除
            db.execSQL("DELETE FROM officeRank ");
            // officeRank is loaded here and then again just below. The second DELETE empties what
            // this pass inserted, so the table ends with a single copy of the file.
            InputStream myojiYayoiFile1_10 = null;
            BufferedReader myojiYayoiReader1_10 = null;
            try {
                myojiYayoiFile1_10 = as.open("officeRank.csv");

                myojiYayoiReader1_10 = new BufferedReader(new InputStreamReader(myojiYayoiFile1_10));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader1_10.readLine()) != null) {
                    String[] strAry1_10 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("color", strAry1_10[0]);
                    cv.put("name", strAry1_10[1]);
                    cv.put("rank", strAry1_10[2]);
                    db.insert("officeRank", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader1_10 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile1_10.close();
                        myojiYayoiReader1_10.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
            //	テーブルのデータ削除
            db.execSQL("DELETE FROM officeRank ");
            // The second officeRank pass; its rows are what remain after the upgrade.
            InputStream myojiYayoiFile11 = null;
            BufferedReader myojiYayoiReader11 = null;
            try {
                myojiYayoiFile11 = as.open("officeRank.csv");

                myojiYayoiReader11 = new BufferedReader(new InputStreamReader(myojiYayoiFile11));
                db.beginTransaction();

                String str = "";
                while ((str = myojiYayoiReader11.readLine()) != null) {
                    String[] strAry11 = str.split(",");

                    ContentValues cv = new ContentValues();
                    cv.put("color", strAry11[0]);
                    cv.put("name", strAry11[1]);
                    cv.put("rank", strAry11[2]);
                    db.insert("officeRank", null, cv); // insertします。
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                // ignore
            } finally {
                if (myojiYayoiReader11 != null) {
                    db.endTransaction();
                    try {
                        myojiYayoiFile11.close();
                        myojiYayoiReader11.close();
                    } catch (IOException eIoe) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * officeRankテーブルより、ランクの名前を取得する
     *
     * @param uOfficeRank
     *            officeRank
     *
     * @return uOfficeRankに該当する名前を返す
     */
    public String getByRank(int uOfficeRank) {

        // The value bound below is the decimal string of this argument, so 3 becomes "3". It
        // matches the integer rank 3 because the column's integer affinity converts the text
        // operand before comparing.
        int iUOfficeRank = 0;
        iUOfficeRank = uOfficeRank;

        // The first call in the process may run onCreate or onUpgrade here, before the query runs.
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        String sql = "SELECT name FROM officeRank WHERE rank=?";

        String rank = Integer.toString(iUOfficeRank);

        cursor = db.rawQuery(sql, new String[] { rank });
        String strName = "";
        // rank is the primary key, so at most one row matches. With none, the empty string set
        // above is returned.
        if (cursor.moveToNext()) {
            strName = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        // Closes the helper's database after each lookup. The next query's getReadableDatabase
        // call reopens it, so the database is not held open between calls.
        close();
        return strName;
    }

    /**
     * officeRankテーブルより、ランクに該当する情報(名前・色)を取得する
     *
     * @param uOfficeRank
     *            officeRank
     *
     * @return uOfficeRankに該当する名前・色を返す
     */
    public Map getByRankInfo(int uOfficeRank) {
        // A raw HashMap with the keys "name" and "color". It stays empty when no officeRank row
        // has the rank.
        Map rankInfo = new HashMap();

        int iUOfficeRank = 0;
        iUOfficeRank = uOfficeRank;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        String sql = "SELECT name,color FROM officeRank WHERE rank=? ";

        String intRank = Integer.toString(iUOfficeRank);
        c = db.rawQuery(sql, new String[] { intRank });
        // Written as a loop, but the primary key allows at most one match, so the body runs zero
        // or one time.
        while (c.moveToNext()) {
            rankInfo.put("name", c.getString(0));
            rankInfo.put("color", c.getString(1));
        }
        if (c != null) {
            c.close();
        }
        close();
        return rankInfo;
    }

    /**
     * 苗字弥生マスタより、officeRankテーブルの値を取得する
     *
     * @return officeRankテーブルの値を返す
     */
    public List getAllOfficeRank() {
        // One Map per officeRank row, in ascending rank order. rank is boxed as an Integer; name
        // and color are Strings.
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;

        String sql = "SELECT rank,name,color FROM officeRank ORDER BY rank";

        // An empty selection-argument array, because the query has no placeholders.
        cursor = db.rawQuery(sql, new String[0]);
        while (cursor.moveToNext()) {
            Map m = new HashMap();
            m.put("rank", cursor.getInt(0));
            m.put("name", cursor.getString(1));
            m.put("color", cursor.getString(2));

            list.add(m);
        }
        if (cursor != null) {
            cursor.close();
        }
        close();
        return list;
    }

    /**
     * 苗字弥生マスタより、aroundVillage3テーブルの値を取得する
     *
     * @return aroundVillage3テーブルの値を返す
     */
    public List getAroundVillage3() {
        // One Map per village row, ordered by village_id. Each Map uses the twelve column names as
        // keys.
        List list3 = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor3 = null;

        String sql3 = "SELECT village_id,village_name,attack_village_id,treasure_item_id,top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y FROM aroundVillage3 ORDER BY village_id ";

        cursor3 = db.rawQuery(sql3, new String[0]);
        while (cursor3.moveToNext()) {
            Map m3 = new HashMap();
            m3.put("village_id", cursor3.getInt(0));
            m3.put("village_name", cursor3.getString(1));
            // attack_village_id comes back as a String. Every other column except village_name
            // comes back as an Integer.
            m3.put("attack_village_id", cursor3.getString(2));
            m3.put("treasure_item_id", cursor3.getInt(3));
            m3.put("top_left_x", cursor3.getInt(4));
            m3.put("top_left_y", cursor3.getInt(5));
            m3.put("top_right_x", cursor3.getInt(6));
            m3.put("top_right_y", cursor3.getInt(7));
            m3.put("bottom_left_x", cursor3.getInt(8));
            m3.put("bottom_left_y", cursor3.getInt(9));
            m3.put("bottom_right_x", cursor3.getInt(10));
            m3.put("bottom_right_y", cursor3.getInt(11));

            list3.add(m3);
        }
        if (cursor3 != null) {
            cursor3.close();
        }
        close();
        return list3;
    }

    /**
     * 苗字弥生マスタより、village_idに該当するaroundVillage3テーブルの値を取得する
     *
     * @return aroundVillage3テーブルの値を返す
     */
    public Map getAroundVillage3(int Village_Id) {
        // Same twelve keys as the list version. village_id is the primary key, so at most one row
        // fills the map, and it stays empty when none matches.
        Map m4 = new HashMap();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor4 = null;
        String sql4 = "SELECT village_id,village_name,attack_village_id,treasure_item_id,top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y FROM aroundVillage3 WHERE village_id=? ";
        // The id is bound as its decimal string and compared against the integer key after
        // affinity conversion, as in getByRank.
        cursor4 = db.rawQuery(sql4, new String[]{Integer.toString(Village_Id)});
        while (cursor4.moveToNext()) {
            m4.put("village_id", cursor4.getInt(0));
            m4.put("village_name", cursor4.getString(1));
            m4.put("attack_village_id", cursor4.getString(2));
            m4.put("treasure_item_id", cursor4.getInt(3));
            m4.put("top_left_x", cursor4.getInt(4));
            m4.put("top_left_y", cursor4.getInt(5));
            m4.put("top_right_x", cursor4.getInt(6));
            m4.put("top_right_y", cursor4.getInt(7));
            m4.put("bottom_left_x", cursor4.getInt(8));
            m4.put("bottom_left_y", cursor4.getInt(9));
            m4.put("bottom_right_x", cursor4.getInt(10));
            m4.put("bottom_right_y", cursor4.getInt(11));

        }
        if (cursor4 != null) {
            cursor4.close();
        }
        close();
        return m4;
    }

    /**
     * 苗字弥生マスタより、aroundVillage4テーブルの値を取得する
     *
     * @return aroundVillage4テーブルの値を返す
     */
    public List getAroundVillage4() {
        // List form for aroundVillage4, with the same keys, value types and village_id ordering as
        // getAroundVillage3().
        List list6 = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor6 = null;
        String sql6 = "SELECT village_id,village_name,attack_village_id,treasure_item_id,top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y FROM aroundVillage4 ORDER BY village_id ";

        cursor6 = db.rawQuery(sql6, new String[0]);
        while (cursor6.moveToNext()) {
            Map m6 = new HashMap();
            m6.put("village_id", cursor6.getInt(0));
            m6.put("village_name", cursor6.getString(1));
            m6.put("attack_village_id", cursor6.getString(2));
            m6.put("treasure_item_id", cursor6.getInt(3));
            m6.put("top_left_x", cursor6.getInt(4));
            m6.put("top_left_y", cursor6.getInt(5));
            m6.put("top_right_x", cursor6.getInt(6));
            m6.put("top_right_y", cursor6.getInt(7));
            m6.put("bottom_left_x", cursor6.getInt(8));
            m6.put("bottom_left_y", cursor6.getInt(9));
            m6.put("bottom_right_x", cursor6.getInt(10));
            m6.put("bottom_right_y", cursor6.getInt(11));

            list6.add(m6);
        }
        if (cursor6 != null) {
            cursor6.close();
        }
        close();
        return list6;
    }

    /**
     * 苗字弥生マスタより、village_idに該当するaroundVillage4テーブルの値を取得する
     *
     */
    public Map getAroundVillage4(int Village_Id6) {
        // Single-village lookup in aroundVillage4. It returns an empty map when the id is absent.
        Map m5 = new HashMap();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor5 = null;
        String sql5 = "SELECT village_id,village_name,attack_village_id,treasure_item_id,top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y FROM aroundVillage4 WHERE village_id=? ";
        cursor5 = db.rawQuery(sql5, new String[]{Integer.toString(Village_Id6)});
        while (cursor5.moveToNext()) {
            m5.put("village_id", cursor5.getInt(0));
            m5.put("village_name", cursor5.getString(1));
            m5.put("attack_village_id", cursor5.getString(2));
            m5.put("treasure_item_id", cursor5.getInt(3));
            m5.put("top_left_x", cursor5.getInt(4));
            m5.put("top_left_y", cursor5.getInt(5));
            m5.put("top_right_x", cursor5.getInt(6));
            m5.put("top_right_y", cursor5.getInt(7));
            m5.put("bottom_left_x", cursor5.getInt(8));
            m5.put("bottom_left_y", cursor5.getInt(9));
            m5.put("bottom_right_x", cursor5.getInt(10));
            m5.put("bottom_right_y", cursor5.getInt(11));

        }
        if (cursor5 != null) {
            cursor5.close();
        }
        close();
        return m5;
    }

    /**
     * 苗字弥生マスタより、aroundVillage5テーブルの値を取得する
     *
     * @return aroundVillage5テーブルの値を返す
     */
    public List getAroundVillage5() {
        // List form for aroundVillage5, built the same way as the other village lists.
        List list7 = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor7 = null;
        String sql7 = "SELECT village_id,village_name,attack_village_id,treasure_item_id,top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y FROM aroundVillage5 ORDER BY village_id ";

        cursor7 = db.rawQuery(sql7, new String[0]);
        while (cursor7.moveToNext()) {
            Map m7 = new HashMap();
            m7.put("village_id", cursor7.getInt(0));
            m7.put("village_name", cursor7.getString(1));
            m7.put("attack_village_id", cursor7.getString(2));
            m7.put("treasure_item_id", cursor7.getInt(3));
            m7.put("top_left_x", cursor7.getInt(4));
            m7.put("top_left_y", cursor7.getInt(5));
            m7.put("top_right_x", cursor7.getInt(6));
            m7.put("top_right_y", cursor7.getInt(7));
            m7.put("bottom_left_x", cursor7.getInt(8));
            m7.put("bottom_left_y", cursor7.getInt(9));
            m7.put("bottom_right_x", cursor7.getInt(10));
            m7.put("bottom_right_y", cursor7.getInt(11));

            list7.add(m7);
        }
        if (cursor7 != null) {
            cursor7.close();
        }
        close();
        return list7;
    }

    /**
     * 苗字弥生マスタより、village_idに該当するaroundVillage5テーブルの値を取得する
     *
     */
    public Map getAroundVillage5(int Village_Id7) {
        // Single-village lookup in aroundVillage5. It returns an empty map when the id is absent.
        Map m6 = new HashMap();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor6 = null;
        String sql6 = "SELECT village_id,village_name,attack_village_id,treasure_item_id,top_left_x,top_left_y,top_right_x,top_right_y,bottom_left_x,bottom_left_y,bottom_right_x,bottom_right_y FROM aroundVillage5 WHERE village_id=? ";
        cursor6 = db.rawQuery(sql6, new String[]{Integer.toString(Village_Id7)});
        while (cursor6.moveToNext()) {
            m6.put("village_id", cursor6.getInt(0));
            m6.put("village_name", cursor6.getString(1));
            m6.put("attack_village_id", cursor6.getString(2));
            m6.put("treasure_item_id", cursor6.getInt(3));
            m6.put("top_left_x", cursor6.getInt(4));
            m6.put("top_left_y", cursor6.getInt(5));
            m6.put("top_right_x", cursor6.getInt(6));
            m6.put("top_right_y", cursor6.getInt(7));
            m6.put("bottom_left_x", cursor6.getInt(8));
            m6.put("bottom_left_y", cursor6.getInt(9));
            m6.put("bottom_right_x", cursor6.getInt(10));
            m6.put("bottom_right_y", cursor6.getInt(11));

        }
        if (cursor6 != null) {
            cursor6.close();
        }
        close();
        return m6;
    }

    /**
     * rankから苗字漢字を取得する
     * 
     * @param rank
     * @return String
     */
    public String getMyojiByRank(int rank) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // Returned unchanged when no row has the rank.
        String myojiKanji = "";
        String sql = "SELECT myoji_kanji FROM myoji WHERE rank=?";
        cursor = db.rawQuery(sql, new String[] { Integer.toString(rank) });
        if (cursor.moveToNext()) {
            myojiKanji = cursor.getString(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        close();
        return myojiKanji;
    }

    /**
     * 苗字漢字から苗字の順位を取得する
     * 
     * @param myojiKanji
     * @return int
     */
    public int getMyojiByKanji(String myojiKanji) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // Returned unchanged when no row has this kanji.
        int rank = 0;
        String sql = "SELECT rank FROM myoji WHERE myoji_kanji=?";
        // An exact text match, with no trimming or case folding. If several rows share the kanji,
        // the first row SQLite returns wins, and without an ORDER BY the query does not fix which
        // row that is.
        cursor = db.rawQuery(sql, new String[] { myojiKanji });
        if (cursor.moveToNext()) {
            rank = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        close();
        return rank;
    }

    /**
     * rankに該当するmyojiテーブルの値を取得する
     *
     * @return myojiテーブルの値を返す
     */
    public Map getMyoji(int MyojiRank) {

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        // A HashMap with the keys count, myoji_kanji and rank. It stays empty when no row has
        // MyojiRank.
        Map list = new HashMap();
        String sql = "SELECT count,myoji_kanji,rank FROM myoji WHERE rank=?";

        cursor = db.rawQuery(sql, new String[] { Integer.toString(MyojiRank) });

        // rank is the primary key, so a single moveToNext is enough to read the only possible
        // match.
        if (cursor.moveToNext()) {
            list.put("count", cursor.getInt(0));
            list.put("myoji_kanji", cursor.getString(1));
            list.put("rank", cursor.getInt(2));
        }
        if (cursor != null) {
            cursor.close();
        }
        close();
        return list;
    }

    /**
     * aroundVillagesから使う苗字の値を取得する
     *
     * @return myojiテーブルの値を返す
     */
    public List getMyojiForAroundVillage() {
        // Up to 23 rows in random order on each call, each row at most once, and fewer if myoji
        // holds fewer rows. Each Map holds only the myoji_kanji key.
        List list = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        // ランダムに23行取り出す。
        // SQL文の数字を変えれば、何苗字が必要か選ぶことができる。
        String sql = "SELECT myoji_kanji FROM myoji ORDER BY RANDOM() LIMIT 23";
        c = db.rawQuery(sql, new String[0]);
        while (c.moveToNext()) {
            Map myoji = new HashMap();
            myoji.put("myoji_kanji", c.getString(0));
            list.add(myoji);
        }
        if (c != null) {
            c.close();
        }
        close();
        return list;
    }

    /**
     * aroundVillage2から使う苗字の値を取得する
     *
     * @return myojiテーブルの値を返す
     */
    public List getMyojiForAroundVillage2() {
        // The same random pick as getMyojiForAroundVillage, but up to 25 rows per call.
        List list = new ArrayList();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        // ランダムに25行取り出す。
        // SQL文の数字を変えれば、何苗字が必要か選ぶことができる。
        String sql = "SELECT myoji_kanji FROM myoji ORDER BY RANDOM() LIMIT 25";
        c = db.rawQuery(sql, new String[0]);
        while (c.moveToNext()) {
            Map myoji = new HashMap();
            myoji.put("myoji_kanji", c.getString(0));
            list.add(myoji);
        }
        if (c != null) {
            c.close();
        }
        close();
        return list;
    }

    /**
     * item_idに該当するitemテーブルの値を取得する
     *
     * @return itemテーブルの値を返す
     */
    public Map getItem(int iItemId) {
        // Empty when no item has this id. item_effect_time comes back as a Long and
        // item_effect_percent as a Double; sort_order is not returned.
        Map item = new HashMap();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        // Twelve columns in a fixed order; the index numbers in the puts below depend on it.
        String sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need FROM item WHERE item_id=?";
        c = db.rawQuery(sql, new String[] { Integer.toString(iItemId) });

        if (c.moveToNext()) {
            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_price", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_seller", c.getString(9));
            item.put("item_grade", c.getString(10));
            item.put("item_need", c.getInt(11));
        }
        if (c != null) {
            c.close();
        }
        close();
        return item;

    }

    /**
     * itemテーブルの値を取得する
     *
     * @return itemテーブルの値を返す
     */
    public List getVillageItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        // The kinds are bound as strings to match item_kind's text values. Rows whose item_seller
        // is "9" are excluded, and so would be a NULL seller, since NULL <> '9' is not true.
        // Results are sorted by sort_order, with item_kind breaking ties.
        String sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need FROM item WHERE item_kind in (?,?,?) and item_seller <> '9' ORDER BY sort_order,item_kind";

        // Three arguments, one for each placeholder in the IN list, so kinds 2, 3 and 4 are
        // selected.
        c = db.rawQuery(sql, new String[] { "2", "3", "4" });

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_price", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_seller", c.getString(9));
            item.put("item_grade", c.getString(10));
            item.put("item_need", c.getInt(11));

            list.add(item);
        }
        if (c != null) {
            c.close();
        }
        close();
        return list;
    }

    /**
     * itemテーブルの値(収穫)を取得する
     *
     * @return itemテーブルの値を返す
     */
    public List getHarvestItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        // Selects kind "1" only, with the same seller exclusion and ordering as getVillageItem.
        String sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need FROM item WHERE item_kind =? and item_seller <> '9' ORDER BY sort_order,item_kind ";

        c = db.rawQuery(sql, new String[] { "1" });

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_price", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_seller", c.getString(9));
            item.put("item_grade", c.getString(10));
            item.put("item_need", c.getInt(11));

            list.add(item);
        }
        if (c != null) {
            c.close();
        }
        close();
        return list;
    }

    /**
     * itemテーブルの値(構造物)を取得する
     *
     * @return itemテーブルの値を構造物を返す
     */
    public List getBuildingItem() {
        List list = new ArrayList();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        // Kind "3" with no seller filter, so items whose seller is "9" appear here even though
        // getVillageItem leaves them out.
        String sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need FROM item WHERE item_kind = ? ORDER BY sort_order,item_kind";

        c = db.rawQuery(sql, new String[] { "3" });

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_price", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_seller", c.getString(9));
            item.put("item_grade", c.getString(10));
            item.put("item_need", c.getInt(11));

            list.add(item);
        }
        if (c != null) {
            c.close();
        }
        close();
        return list;
    }

    /**
     * itemテーブルの値(構造物)を取得する
     *
     * @param katutikosa
     *            item_idを持つMapのリストを渡す
     *
     * @return itemテーブルの値を構造物を返す
     */
    public List getBuildingItem(List<Map> katutikosa) {
        // Optionally narrows the kind-3 items to the item_id values carried by the maps in the
        // argument list.
        List list = new ArrayList();
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<String>();
        // The kind argument is added first because its placeholder comes before the IN list's
        // placeholders in the final SQL.
        args.add("3");

        // A null or empty list adds no filter, so the method then returns every kind-3 item, as
        // getBuildingItem() does.
        if (katutikosa != null && !katutikosa.isEmpty()) {
            sb.append(" and item_id in ( ");
        }

        // リストのitem_idをプレースホルダーでIN句に埋め込む
        if (katutikosa != null) {
            for (Map katuti : katutikosa) {
                sb.append("?");
                // String.valueOf turns a missing item_id key into the text "null", which matches
                // no integer key. A null element in the list throws a NullPointerException here.
                args.add(String.valueOf(katuti.get("item_id")));

                sb.append(",");
            }
        }

        // 最後が","で終わる可能性があるので、","を除去して")"を追加
        if (katutikosa != null && !katutikosa.isEmpty()) {
            // For two maps with item_id 5 and 8, the builder holds " and item_id in ( ?,?," before
            // this step. Removing the last comma and appending ") " gives " and item_id in ( ?,?)
            // ", and args becomes "3", "5", "8".
            sb.deleteCharAt(sb.lastIndexOf(","));
            sb.append(") ");
        }

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        // Only placeholders are joined into the SQL text; the item ids travel as bound arguments.
        String sql = "SELECT item_id,item_name,item_price,item_kind,item_text,item_image,item_effect,item_effect_time,item_effect_percent,item_seller,item_grade,item_need FROM item WHERE item_kind = ? " + sb.toString() + " ORDER BY sort_order,item_kind";

        // toArray with a zero-length array returns a new String array sized to args, one entry per
        // placeholder.
        c = db.rawQuery(sql, args.toArray(new String[0]));

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_price", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getInt(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_seller", c.getString(9));
            item.put("item_grade", c.getString(10));
            item.put("item_need", c.getInt(11));

            list.add(item);
        }
        if (c != null) {
            c.close();
        }
        close();
        return list;
    }

    /**
     * messageテーブルの値(普通)を取得する
     *
     * @return messageテーブルのメッセージを返す
     */
    public String getMessageNormal() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        // Picks one message at random from those whose rare flag is "0". The result stays the
        // empty string when there are none.
        String sql = "SELECT message FROM message where rare=? ORDER BY RANDOM() LIMIT 1";

        c = db.rawQuery(sql, new String[] { "0" });

        String strMessage = "";
        if (c.moveToNext()) {
            strMessage = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        close();
        return strMessage;
    }

    /**
     * messageテーブルの値(レア)を取得する
     *
     * @return messageテーブルのメッセージを返す
     */
    public String getMessageRare() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;

        String sql = "SELECT message FROM message where rare=? ORDER BY RANDOM() LIMIT 1";

        // The same random pick, but from messages whose rare flag is "1".
        c = db.rawQuery(sql, new String[] { "1" });

        String strMessage = "";
        if (c.moveToNext()) {
            strMessage = c.getString(0);
        }
        if (c != null) {
            c.close();
        }
        close();
        return strMessage;
    }

}
