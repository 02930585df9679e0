/*
 * Keeps the app's saved state in one local SQLite database, "yayoidb" at schema version 4, reached
 * through a single helper built by getInstance. onCreate builds every table for a new file, and
 * onUpgrade adds only the tables that older files lack. Most methods follow one pattern: open the
 * database, run one query or a short write inside a transaction, copy cursor rows into HashMaps
 * keyed by column name, then close the cursor. building/building2 and
 * around_village/around_village2 share schemas and have parallel methods ending in 2. Timed
 * effects in used_item compare a millisecond start time plus a duration in seconds against the
 * current clock.
 */
package net.elvonex.myojiYayoi;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor is private, so getInstance is the only way to create this helper.
 */
public class MyojiYayoiUserData extends SQLiteOpenHelper {
    /**
     * Created lazily and held statically, so every caller reuses the same helper and its cached
     * database connection.
     */
    private static MyojiYayoiUserData instance = null;

    AssetManager assets;

    /**
     * Version 4 drives onUpgrade: a file with a lower stored version is upgraded the first time a
     * database is requested. The null argument selects the default cursor factory.
     */
    private MyojiYayoiUserData(Context context, AssetManager asts) {
        super(context, "yayoidb",  null, 4);

        assets = asts;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // The superclass hook runs first. Write-ahead logging is then switched off on every open,
        // so the connection does not use WAL whatever the platform default is.
        super.onOpen(db);

        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet. It must create every table,
        // including the three that onUpgrade adds, because a new install at version 4 never passes
        // through onUpgrade.
        String sql;
        // No primary key or unique constraint: the same item_id may appear many times, and rows
        // are told apart only by position_x and position_y. item_effect is TEXT, so '4' and '04'
        // compare as different values, which is why queries list both spellings.
        sql = "CREATE TABLE IF NOT EXISTS building (" +
                "item_id INTEGER, " +
                "item_name TEXT, " +
                "item_kind TEXT, " +
                "item_text TEXT, " +
                "item_image TEXT, " +
                "item_effect TEXT," +
                "item_effect_percent REAL, " +
                "position_x INTEGER, " +
                "position_y INTEGER" +
                "); ";
        db.execSQL(sql);
        // Copies the building schema column for column, so the methods ending in 2 can use the
        // same column order and mapping code.
        sql = "CREATE TABLE IF NOT EXISTS building2 (" +
                "item_id INTEGER, " +
                "item_name TEXT, " +
                "item_kind TEXT, " +
                "item_text TEXT, " +
                "item_image TEXT, " +
                "item_effect TEXT," +
                "item_effect_percent REAL, " +
                "position_x INTEGER, " +
                "position_y INTEGER" +
                "); ";
        db.execSQL(sql);
        // One row per item_id is kept by insertItem's read-then-update logic, not by a constraint.
        // item_fit holds '0' or '1' as text. item_effect_percent has INTEGER affinity here but is
        // read with getDouble; SQLite stores a value such as 2.5 as REAL because it cannot become
        // an integer without loss.
        sql = "CREATE TABLE IF NOT EXISTS item (" +
                "item_id INTEGER, " +
                "item_name TEXT, " +
                "item_count INTEGER, " +
                "item_kind TEXT, " +
                "item_text TEXT, " +
                "item_image TEXT, " +
                "item_effect TEXT, " +
                "item_effect_text TEXT, " +
                "item_effect_time INTEGER, " +
                "item_effect_percent INTEGER, " +
                "item_fit TEXT" +
                "); ";
        db.execSQL(sql);
        // item_from holds the start time in milliseconds since the epoch, written by
        // insertUsedItem. item_effect_time is multiplied by 1000 before being added to it, so it
        // is a length in seconds.
        sql = "CREATE TABLE IF NOT EXISTS used_item (" +
                "item_id INTEGER, " +
                "item_name TEXT, " +
                "item_kind TEXT, " +
                "item_text TEXT, " +
                "item_image TEXT, " +
                "item_effect TEXT, " +
                "item_effect_time INTEGER, " +
                "item_effect_percent INTEGER, " +
                "item_from INTEGER" +
                "); ";
        db.execSQL(sql);
        // myoji is the lookup key for insertResident, decreaseResident and deleteMyoji, but it has
        // no unique constraint. own_flg and resident_kind are stored as text.
        sql = "CREATE TABLE IF NOT EXISTS resident (" +
                "myoji TEXT, " +
                "population INTEGER, " +
                "resident_kind TEXT, " +
                "own_flg TEXT" +
                "); ";
        db.execSQL(sql);
        // Each village stores four corner points, top-left through bottom-right, as separate x and
        // y columns. village_kind is text, compared with '1' by the counting query and set to '9'
        // by updateAroundVillageOwn.
        sql = "CREATE TABLE IF NOT EXISTS around_village (" +
                "village_id INTEGER, " +
                "village_name TEXT, " +
                "village_kind TEXT, " +
                "attack_village_id TEXT, " +
                "top_left_x INTEGER, " +
                "top_left_y INTEGER, " +
                "top_right_x INTEGER, " +
                "top_right_y INTEGER, " +
                "bottom_left_x INTEGER, " +
                "bottom_left_y INTEGER, " +
                "bottom_right_x INTEGER, " +
                "bottom_right_y INTEGER" +
                "); ";
        db.execSQL(sql);
        // Same layout as around_village. The methods ending in 2 read and write it.
        sql = "CREATE TABLE IF NOT EXISTS around_village2 (" +
                "village_id INTEGER, " +
                "village_name TEXT, " +
                "village_kind TEXT, " +
                "attack_village_id TEXT, " +
                "top_left_x INTEGER, " +
                "top_left_y INTEGER, " +
                "top_right_x INTEGER, " +
                "top_right_y INTEGER, " +
                "bottom_left_x INTEGER, " +
                "bottom_left_y INTEGER, " +
                "bottom_right_x INTEGER, " +
                "bottom_right_y INTEGER" +
                "); ";
        db.execSQL(sql);
        // The three small village tables keep only id, name and kind. Their insert methods update
        // the row when the village_id already exists and insert it otherwise.
        sql = "CREATE TABLE IF NOT EXISTS aroundVillage3 (" +
                "village_id INTEGER, " +
                "village_name TEXT, " +
                "village_kind TEXT" +
                "); ";
        db.execSQL(sql);
        // Same three columns as aroundVillage3, used by the methods ending in 4.
        sql = "CREATE TABLE IF NOT EXISTS aroundVillage4 (" +
                "village_id INTEGER, " +
                "village_name TEXT, " +
                "village_kind TEXT" +
                "); ";
        db.execSQL(sql);
        // Same three columns again, used by the methods ending in 5.
        sql = "CREATE TABLE IF NOT EXISTS aroundVillage5 (" +
                "village_id INTEGER, " +
                "village_name TEXT, " +
                "village_kind TEXT" +
                "); ";
        db.execSQL(sql);

        // office_rank_date holds the millisecond timestamp from insertOfficeRankHistory. onUpgrade
        // runs the same statement for databases at version 1.
        sql = "CREATE TABLE IF NOT EXISTS officeRankHistory (" +
                "office_rank_name TEXT," +
                "office_rank INTEGER," +
                "office_rank_date INTEGER); ";
        db.execSQL(sql);
        // One row per recorded ine change: the amount, the resulting current_ine and a millisecond
        // ine_use_date used for newest-first listing.
        sql = "CREATE TABLE IF NOT EXISTS ineUseHistory (" +
                "ine_use_kind TEXT," +
                "item_name TEXT," +
                "item_kind TEXT," +
                "item_image TEXT," +
                "ine INTEGER," +
                "current_ine INTEGER," +
                "ine_use_date INTEGER); ";
        db.execSQL(sql);

        // The only table with an AUTOINCREMENT key. _id grows with each insert, so ordering by _id
        // DESC lists the latest record first, and deleteButtonLinkAccessTemp removes rows by it.
        sql = "CREATE TABLE IF NOT EXISTS buttonLinkAccessTemp ("
                + "_id integer PRIMARY KEY AUTOINCREMENT , "
                + "buttonName text , "
                + "year integer , "
                + "month integer , "
                + "day integer ); ";
        db.execSQL(sql);

        // key_name is the primary key. That lets insertDefaults replace an existing value instead
        // of adding a second row.
        sql = "CREATE TABLE IF NOT EXISTS defaults (" +
                "key_name TEXT PRIMARY KEY, " +
                "val TEXT); ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Create the tables added after each older schema version
        if (oldVersion <= 1) {
            // A version-1 database lacks all three later tables, so it enters every block below.
            // IF NOT EXISTS makes each statement harmless when the table is already present.
            String sql = "CREATE TABLE IF NOT EXISTS officeRankHistory (" +
                    "office_rank_name TEXT," +
                    "office_rank INTEGER," +
                    "office_rank_date INTEGER); ";
            db.execSQL(sql);
        }

        // Example: upgrading from version 2 skips the first block (2 is not <= 1), then runs this
        // block and the next, adding ineUseHistory and defaults.
        if (oldVersion <= 2) {
            String sql = "CREATE TABLE IF NOT EXISTS ineUseHistory (" +
                    "ine_use_kind TEXT," +
                    "item_name TEXT," +
                    "item_kind TEXT," +
                    "item_image TEXT," +
                    "ine INTEGER," +
                    "current_ine INTEGER," +
                    "ine_use_date INTEGER); ";
            db.execSQL(sql);
        }

        // The conditions add up rather than exclude one another, so every database below version 4
        // reaches this block.
        if (oldVersion <= 3) {
            String sql = "CREATE TABLE IF NOT EXISTS defaults (" +
                    "key_name TEXT PRIMARY KEY, " +
                    "val TEXT); ";
            db.execSQL(sql);
        }
    }

    /**
     * synchronized stops two threads from both seeing null and building two helpers. Only the
     * first call's context and assets are used; later calls return the existing instance and
     * ignore their arguments.
     */
    public static synchronized MyojiYayoiUserData getInstance(Context context, AssetManager assets){
        if (instance == null) {
            instance = new MyojiYayoiUserData(context, assets);
        }

        return instance;
    }

    /**
     * Adds one placed building at the given grid position without checking what is already there.
     * toString is called on each of the seven item keys, so every key must be present. INTEGER and
     * REAL affinity turn numeric strings such as "74" or "1.5" back into numbers when they are
     * stored.
     */
    public void insertBuilding(Map building, int position_x, int position_y) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("item_id", building.get("item_id").toString());
        value.put("item_name", building.get("item_name").toString());
        value.put("item_kind", building.get("item_kind").toString());
        value.put("item_text", building.get("item_text").toString());
        value.put("item_image", building.get("item_image").toString());
        value.put("item_effect", building.get("item_effect").toString());
        value.put("item_effect_percent", building.get("item_effect_percent").toString());
        value.put("position_x", position_x);
        value.put("position_y", position_y);
        db.insert("building", null, value);
        // Marking the transaction successful is what makes endTransaction commit. Without this
        // call the insert would be rolled back.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int getMaxPopulation() {
        SQLiteDatabase db = getReadableDatabase();

        // SUM over no matching rows yields NULL, so COALESCE returns 10 only when no effect-4
        // building exists. With buildings worth 5 and 8 the result is 13, not 23: the 10 replaces
        // an empty sum and is never added to it.
        Cursor c = db.rawQuery("SELECT " +
                "COALESCE(SUM(item_effect_percent),10) AS max_population " +
                "FROM building " +
                "WHERE item_effect='4' OR item_effect='04'", new String[] {}
        );
        int maxPopulation = 0;
        // An aggregate query always produces exactly one row, so this branch runs even for an
        // empty table and replaces the initial 0.
        if (c.moveToNext()) {
            maxPopulation = c.getInt(0);
        }
        if (c != null) c.close();
        return maxPopulation;
    }
    public int getMaxIne() {
        SQLiteDatabase db = getReadableDatabase();

        // Sums item_effect_percent over the buildings with ids 74 to 77, counting each placed
        // copy, so two copies of a building worth 100 give 200. With no match, COALESCE gives 0.
        Cursor c = db.rawQuery("SELECT " +
                "COALESCE(SUM(item_effect_percent),0) AS max_ine " +
                "FROM building " +
                "WHERE item_id in (74,75,76,77)", new String[] {}
        );
        int maxIne = 0;
        if (c.moveToNext()) {
            maxIne = c.getInt(0);
        }
        if (c != null) c.close();
        return maxIne;
    }
    public double getDecreaseVisit() {
        SQLiteDatabase db = getReadableDatabase();

        // Same kind of sum for ids 82 to 85, read with getDouble so fractional percentages are
        // kept. With no match the result is 0.0.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS visit " +
                        "FROM building " +
                        "WHERE item_id IN (82,83,84,85)",
                new String[] {}
        );

        double visit = 0;
        if (c.moveToNext()) {
            visit = c.getDouble(0);
        }

        if (c != null) c.close();
        return visit;
    }
    public double getDecreaseYamato() {
        SQLiteDatabase db = getReadableDatabase();

        // The four ids are bound as strings. Comparing them with the INTEGER-affinity item_id
        // column converts them to numbers, so the query matches the same rows as a literal list.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS yamato " +
                        "FROM building " +
                        "WHERE item_id IN (?,?,?,?) ",
                new String[] {Integer.toString(95), Integer.toString(96), Integer.toString(97), Integer.toString(98) }
        );

        double yamato = 0;
        if (c.moveToNext()) {
            yamato = c.getDouble(0);
        }

        if (c != null) c.close();
        return yamato;
    }
    public double getDecreaseGod() {
        SQLiteDatabase db = getReadableDatabase();

        // Sum for ids 78 to 81, bound as strings in the same way as getDecreaseYamato. 0 when none
        // of these buildings is placed.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS god " +
                        "FROM building " +
                        "WHERE item_id IN (?,?,?,?) ",
                new String[] {Integer.toString(78), Integer.toString(79), Integer.toString(80), Integer.toString(81) }
        );

        double god = 0;
        if (c.moveToNext()) {
            god = c.getDouble(0);
        }

        if (c != null) c.close();
        return god;
    }

    /**
     * Returns every building row in storage order, one HashMap per row keyed by column name. An
     * empty table gives an empty list. item_id and positions come back as Integer and
     * item_effect_percent as Double, whatever types the caller used on insert.
     */
    public List getBuilding() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public List getHouse() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // Only buildings whose effect text is '5' or '05'. Both spellings are listed because the
        // column compares as text.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building WHERE item_effect='5' OR item_effect='05'", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public List getRareBuildings() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // Filters by a fixed list of ids. Changing the list changes which placed buildings are
        // returned here; getRareBuildings2 keeps its own copy of the same list.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building " +
                "WHERE item_id in (77,79,80,81,83,84,85,86,90,94,95,96,97,98,100,104,118,170,171,172,176,177,178,179,180,181,182,185,237,238,239,240,241,242,243,244,245,251,252,253,254,255,256,257,258,259,313,314,329,351,352)", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public Map getBreakBuilding() {
        Map building = new HashMap();

        SQLiteDatabase db = getReadableDatabase();

        // Picks one random building whose id is outside the excluded list. ORDER BY RANDOM() LIMIT
        // 1 returns at most one row, so the loop below runs once or not at all.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building " +
                "WHERE item_id not in (73,74,75,76,77,78,79,80,81,82,83,84,85,86,90,91,92,93,94,95,96,97,98,99,100,103,104,170,171,172,173,174,175,176,177,178,179,180,181,182,183,184,185,186,187) " +
                "ORDER BY RANDOM() LIMIT 1 ", new String[] {}
        );

        // When no building qualifies, the map stays empty. Callers get an empty map rather than
        // null and should check for a missing item_id.
        while (c.moveToNext()) {
            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));
        }
        if (c != null) c.close();

        return building;
    }

    public List getChangeBuilding() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // Returns the buildings with ids 73 to 77, in storage order.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building " +
                "WHERE item_id in (73,74,75,76,77) ", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));
            // mapNo 1 marks rows from building. getChangeBuilding2 marks its rows with 2, so
            // entries from both lists can still be told apart.
            building.put("mapNo", 1);

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public boolean isOwnedBuilding(int id) {
        boolean result = false;

        SQLiteDatabase db = getReadableDatabase();

        // True once a single placed copy exists. Use getBuildingCount when the number of copies
        // matters.
        Cursor c = db.rawQuery("SELECT item_id FROM building WHERE item_id=? ",
            new String[] { Integer.toString(id) }
        );

        if (c.moveToNext()) {
            result = true;
        }

        if (c != null) c.close();

        return result;
    }

    public int getSatisfactionBuildings() {
        int satisfaction = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Counts matching buildings and scales the count by 5, so three such buildings give 15.
        // Both '09' and '9' are listed because the codes compare as text.
        Cursor c = db.rawQuery("SELECT " +
                        "COUNT(*) AS satisfaction " +
                        "FROM building WHERE item_effect in ('09','9','10','14','33','11') ",
                new String[] {}
        );

        // COUNT always returns one row, so a map with none of these buildings gives 0 * 5 = 0.
        while (c.moveToNext()) {
            satisfaction = c.getInt(0) * 5;
        }

        if (c != null) c.close();

        return satisfaction;
    }

    public double getBuildingDefense() {
        double defense = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Sums only rows whose effect text is exactly '9'. Unlike getSatisfactionBuildings, rows
        // stored as '09' are not matched, because the bound string is compared as text.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS fit_effect " +
                        "FROM building WHERE item_effect=? ",
                new String[] { "9" }
        );

        while (c.moveToNext()) {
            defense = c.getDouble(0);
        }

        if (c != null) c.close();

        return defense;
    }

    public int getBuildingCount (int id) {
        int buildings = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Number of placed copies of one building id. 0 when none is placed.
        Cursor c = db.rawQuery("SELECT " +
                        "COUNT(*) AS buildings " +
                        "FROM building WHERE item_id=? ",
                new String[] { Integer.toString(id) }
        );

        while (c.moveToNext()) {
            buildings = c.getInt(0);
        }

        if (c != null) c.close();

        return buildings;
    }

    /**
     * Every row at this coordinate is removed. insertBuilding does not check positions, so if
     * several buildings were inserted at the same spot they are deleted together.
     */
    public void deleteBuilding(int x, int y) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // x and y are ints, so the concatenated clause can contain only digits and a possible
        // minus sign.
        String whereClause = "position_x=" + x + " AND position_y=" + y;
        db.delete("building", whereClause, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteAllBuilding() {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // SQLiteDatabase.delete adds no WHERE part for an empty clause, so every building row is
        // removed.
        String whereClause = "";
        db.delete("building", whereClause, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same as insertBuilding but writes to building2. The required map keys and the affinity
     * conversion are the same.
     */
    public void insertBuilding2(Map building, int position_x, int position_y) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("item_id", building.get("item_id").toString());
        value.put("item_name", building.get("item_name").toString());
        value.put("item_kind", building.get("item_kind").toString());
        value.put("item_text", building.get("item_text").toString());
        value.put("item_image", building.get("item_image").toString());
        value.put("item_effect", building.get("item_effect").toString());
        value.put("item_effect_percent", building.get("item_effect_percent").toString());
        value.put("position_x", position_x);
        value.put("position_y", position_y);
        db.insert("building2", null, value);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public int getMaxPopulation2() {
        SQLiteDatabase db = getReadableDatabase();

        // The fallback of 10 applies to building2 on its own, so each map reports 10 when it has
        // no effect-4 building.
        Cursor c = db.rawQuery("SELECT " +
                "COALESCE(SUM(item_effect_percent),10) AS max_population " +
                "FROM building2 " +
                "WHERE item_effect='4' OR item_effect='04'", new String[] {}
        );
        int maxPopulation = 0;
        if (c.moveToNext()) {
            maxPopulation = c.getInt(0);
        }
        if (c != null) c.close();
        return maxPopulation;
    }

    public int getMaxIne2() {
        SQLiteDatabase db = getReadableDatabase();

        // Sum for ids 74 to 77 on the second map. 0 when none is placed.
        Cursor c = db.rawQuery("SELECT " +
                "COALESCE(SUM(item_effect_percent),0) AS max_ine " +
                "FROM building2 " +
                "WHERE item_id in (74,75,76,77)", new String[] {}
        );
        int maxIne = 0;
        if (c.moveToNext()) {
            maxIne = c.getInt(0);
        }
        if (c != null) c.close();
        return maxIne;
    }

    public double getDecreaseVisit2() {
        SQLiteDatabase db = getReadableDatabase();

        // Sum for ids 82 to 85 on the second map, read as double.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS visit " +
                        "FROM building2 " +
                        "WHERE item_id IN (82,83,84,85)",
                new String[] {}
        );

        double visit = 0;
        if (c.moveToNext()) {
            visit = c.getDouble(0);
        }

        if (c != null) c.close();
        return visit;
    }

    public double getDecreaseYamato2() {
        SQLiteDatabase db = getReadableDatabase();

        // Same bound ids as getDecreaseYamato, summed over building2.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS yamato " +
                        "FROM building2 " +
                        "WHERE item_id IN (?,?,?,?) ",
                new String[] {Integer.toString(95), Integer.toString(96), Integer.toString(97), Integer.toString(98) }
        );

        double yamato = 0;
        if (c.moveToNext()) {
            yamato = c.getDouble(0);
        }

        if (c != null) c.close();
        return yamato;
    }

    public double getDecreaseGod2() {
        SQLiteDatabase db = getReadableDatabase();

        // Same bound ids as getDecreaseGod, summed over building2.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS god " +
                        "FROM building2 " +
                        "WHERE item_id IN (?,?,?,?) ",
                new String[] {Integer.toString(78), Integer.toString(79), Integer.toString(80), Integer.toString(81) }
        );

        double god = 0;
        if (c.moveToNext()) {
            god = c.getDouble(0);
        }

        if (c != null) c.close();
        return god;
    }

    public List getBuilding2() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // All building2 rows, mapped exactly as getBuilding maps building rows.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building2", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public List getHouse2() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // Effect '5' or '05' buildings on the second map. Both spellings are needed for the text
        // comparison.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building2 WHERE item_effect='5' OR item_effect='05'", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public List getRareBuildings2() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // The id list must match getRareBuildings for both maps to use the same rule.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building2 " +
                "WHERE item_id in (77,79,80,81,83,84,85,86,90,94,95,96,97,98,100,104,118,170,171,172,176,177,178,179,180,181,182,185,237,238,239,240,241,242,243,244,245,251,252,253,254,255,256,257,258,259,313,314,329,351,352)", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public Map getBreakBuilding2() {
        Map building = new HashMap();

        SQLiteDatabase db = getReadableDatabase();

        // One random building2 row outside the excluded ids, or an empty map when none qualifies.
        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building2 " +
                "WHERE item_id not in (73,74,75,76,77,78,79,80,81,82,83,84,85,86,90,91,92,93,94,95,96,97,98,99,100,103,104,170,171,172,173,174,175,176,177,178,179,180,181,182,183,184,185,186,187) " +
                "ORDER BY RANDOM() LIMIT 1 ", new String[] {}
        );

        while (c.moveToNext()) {
            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));
        }
        if (c != null) c.close();

        return building;
    }

    public List getChangeBuilding2() {
        List buildings = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " +
                "item_id, " +
                "item_name, " +
                "item_kind, " +
                "item_text, " +
                "item_image, " +
                "item_effect, " +
                "item_effect_percent, " +
                "position_x, " +
                "position_y " +
                "FROM building2 " +
                "WHERE item_id in (73,74,75,76,77) ", new String[] {}
        );

        while (c.moveToNext()) {
            Map building = new HashMap();

            building.put("item_id", c.getInt(0));
            building.put("item_name", c.getString(1));
            building.put("item_kind", c.getString(2));
            building.put("item_text", c.getString(3));
            building.put("item_image", c.getString(4));
            building.put("item_effect", c.getString(5));
            building.put("item_effect_percent", c.getDouble(6));
            building.put("position_x", c.getInt(7));
            building.put("position_y", c.getInt(8));
            // mapNo 2 marks rows from building2, as opposed to the 1 set by getChangeBuilding.
            building.put("mapNo", 2);

            buildings.add(building);
        }
        if (c != null) c.close();

        return buildings;
    }

    public boolean isOwnedBuilding2(int id) {
        boolean result = false;

        SQLiteDatabase db = getReadableDatabase();

        // True if at least one copy of the id exists on the second map.
        Cursor c = db.rawQuery("SELECT item_id FROM building2 WHERE item_id=? ",
                new String[] { Integer.toString(id) }
        );

        if (c.moveToNext()) {
            result = true;
        }

        if (c != null) c.close();

        return result;
    }

    public int getSatisfactionBuildings2() {
        int satisfaction = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Five per matching building on the second map; COUNT makes the empty case 0.
        Cursor c = db.rawQuery("SELECT " +
                        "COUNT(*) AS satisfaction " +
                        "FROM building2 WHERE item_effect in ('09','9','10','14','33','11') ",
                new String[] {}
        );

        while (c.moveToNext()) {
            satisfaction = c.getInt(0) * 5;
        }

        if (c != null) c.close();

        return satisfaction;
    }

    public double getBuildingDefense2() {
        double defense = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Sums the effect '9' rows on the second map, matching the text exactly.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS fit_effect " +
                        "FROM building2 WHERE item_effect=? ",
                new String[] { "9" }
        );

        while (c.moveToNext()) {
            defense = c.getDouble(0);
        }

        if (c != null) c.close();

        return defense;
    }

    public int getBuildingCount2 (int id) {
        int buildings = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Copies of one id on the second map; 0 when none.
        Cursor c = db.rawQuery("SELECT " +
                        "COUNT(*) AS buildings " +
                        "FROM building2 WHERE item_id=? ",
                new String[] { Integer.toString(id) }
        );

        while (c.moveToNext()) {
            buildings = c.getInt(0);
        }

        if (c != null) c.close();

        return buildings;
    }

    public void deleteBuilding2(int x, int y) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // Removes all building2 rows at this coordinate, including any duplicates at that spot.
        String whereClause = "position_x=" + x + " AND position_y=" + y;
        db.delete("building2", whereClause, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public void deleteAllBuilding2() {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // An empty clause means no WHERE part, so the whole building2 table is cleared.
        String whereClause = "";
        db.delete("building2", whereClause, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Adds one unit of an item. An existing row has its count raised by one; otherwise a new row
     * starts at 1. For an existing item only item_id is read from the map, but a new item needs
     * all eight item keys because each is converted with toString.
     */
    public void insertItem(Map item) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT item_count FROM item WHERE item_id = ? ",
                new String[]{ item.get("item_id").toString() });

        // The count read here decides the branch. Because additions go through this read, the
        // inventory holds one row per item_id.
        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues value = new ContentValues();

            // Example: a stored count of 3 becomes 4. Only item_count is written, so the name,
            // effect and fit flag stay as first stored.
            int count = c.getInt(0) + 1;
            value.put("item_count", count);
            // The id is concatenated into the where clause, and every row with that id receives
            // the new count.
            db.update("item", value, "item_id="+item.get("item_id").toString(), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            // 新規登録処理
            db.beginTransaction();
            ContentValues value = new ContentValues();
            value.put("item_id", item.get("item_id").toString());
            value.put("item_name", item.get("item_name").toString());
            value.put("item_count", 1);
            value.put("item_kind", item.get("item_kind").toString());
            value.put("item_text", item.get("item_text").toString());
            value.put("item_image", item.get("item_image").toString());
            value.put("item_effect", item.get("item_effect").toString());
            value.put("item_effect_time", item.get("item_effect_time").toString());
            value.put("item_effect_percent", item.get("item_effect_percent").toString());
            // New items always start with item_fit '0'. In this class, only fitItem changes it.
            value.put("item_fit", "0");
            db.insert("item", null, value);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (c != null) c.close();
    }

    /**
     * Bulk form of insertItem that adds itemCount units instead of one. An existing count of 2
     * plus itemCount 5 gives 7; a new row starts at itemCount.
     */
    public void insertItem(Map item, int itemCount) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT item_count FROM item WHERE item_id = ? ",
                new String[]{ item.get("item_id").toString() });

        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues value = new ContentValues();

            int count = c.getInt(0) + itemCount;
            value.put("item_count", count);
            db.update("item", value, "item_id="+item.get("item_id").toString(), null);
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            // 新規登録処理
            db.beginTransaction();
            ContentValues value = new ContentValues();
            value.put("item_id", item.get("item_id").toString());
            value.put("item_name", item.get("item_name").toString());
            value.put("item_count", itemCount);
            value.put("item_kind", item.get("item_kind").toString());
            value.put("item_text", item.get("item_text").toString());
            value.put("item_image", item.get("item_image").toString());
            value.put("item_effect", item.get("item_effect").toString());
            value.put("item_effect_time", item.get("item_effect_time").toString());
            value.put("item_effect_percent", item.get("item_effect_percent").toString());
            value.put("item_fit", "0");
            db.insert("item", null, value);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (c != null) c.close();
    }

    /**
     * Uses up one unit. A count above 1 is lowered by one, so 4 becomes 3. An id with no row is
     * left alone.
     */
    public void useItem(Map item) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT " +
                                    "item_count " +
                                "FROM item WHERE item_id = ? ",
                                new String[] { item.get("item_id").toString() }
        );
        if(c.moveToNext()) {
            int count = c.getInt(0);
            // The else branch covers a count of 1 and any count of zero or below left by
            // changeItem. It deletes the row, so the item disappears from getItems.
            if(count > 1) {
                db.beginTransaction();
                ContentValues value = new ContentValues();
                count--;
                value.put("item_count", count);
                db.update("item", value, "item_id="+item.get("item_id").toString(), null);
                db.setTransactionSuccessful();
                db.endTransaction();
            } else {
                db.beginTransaction();
                String whereClause = "item_id="+item.get("item_id").toString();
                db.delete("item", whereClause, null);
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
        if(c != null) c.close();
    }

    /**
     * Lists inventory rows that have a name, ordered by item_id. item_effect_time is read as long
     * and item_effect_percent as double, so the maps hold Long and Double values.
     */
    public List getItems() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        Cursor c = db.rawQuery("SELECT " +
                        "item_id," +
                        "item_name," +
                        "item_count," +
                        "item_kind," +
                        "item_text," +
                        "item_image," +
                        "item_effect," +
                        "item_effect_time," +
                        "item_effect_percent," +
                        "item_fit " +
                        "FROM item " +
                        "WHERE item_name IS NOT NULL " +
                        "order by item_id",
                new String[] {}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_count", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_fit", c.getString(9));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    public List getChangeItems() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // Only the inventory rows for ids 2 and 6, in id order. The list is empty when neither
        // item is held.
        Cursor c = db.rawQuery("SELECT " +
                "item_id," +
                "item_name," +
                "item_count," +
                "item_kind," +
                "item_text," +
                "item_image," +
                "item_effect," +
                "item_effect_time," +
                "item_effect_percent," +
                "item_fit " +
                "FROM item " +
                "WHERE item_id in(2,6) " +
                "order by item_id",
                new String[] {}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_count", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_fit", c.getString(9));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    public List getFitItems() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // Fitted items are those whose item_fit text equals '1', listed with the highest
        // item_effect_percent first. Items added by insertItem start at '0' and appear here only
        // after fitItem sets '1'.
        Cursor c = db.rawQuery("SELECT " +
                "item_id," +
                "item_name," +
                "item_count," +
                "item_kind," +
                "item_text," +
                "item_image," +
                "item_effect," +
                "item_effect_time," +
                "item_effect_percent," +
                "item_fit " +
                "FROM item " +
                "where item_fit = ? " +
                "AND item_name IS NOT NULL " +
                "order by item_effect_percent DESC",
                new String[] { "1" }
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_count", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_fit", c.getString(9));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    /**
     * Subtracts changeCount from the stored count, so 10 minus 3 leaves 7. There is no lower
     * bound, and unlike useItem the row is kept at any resulting count. A missing id is ignored.
     */
    public void changeItem(int itemId, int changeCount) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT item_count FROM item WHERE item_id = ? ",
                new String[]{ Integer.toString(itemId) });

        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues value = new ContentValues();

            int count = c.getInt(0);
            count -= changeCount;
            value.put("item_count", count);
            db.update("item", value, "item_id="+itemId, null);
            db.setTransactionSuccessful();
            db.endTransaction();

        }
        if (c != null) c.close();
    }

    /**
     * Writes the given flag to every row with this id without checking that one exists.
     * getFitItems and getFitEffect select the value "1".
     */
    public void fitItem(int itemId, String fit) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("item_fit", fit);
        db.update("item", value, "item_id="+itemId, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public double getFitEffect() {
        double effect = 0;
        SQLiteDatabase db = getReadableDatabase();
        // Each fitted effect-3 item adds its percent times its count: percent 5 held twice plus
        // percent 3 held once gives 13. COALESCE turns the empty case into 0.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent*item_count),0) AS fit_effect " +
                        "FROM item " +
                        "WHERE item_effect in ('3','03') " +
                        "AND item_fit='1' ",
                new String[] {  }
        );
        if(c.moveToNext()) {
            effect = c.getDouble(0);
        }
        if (c != null) c.close();
        return effect;
    }

    public List getItemsByKind(String kind) {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // kind is bound as a parameter and compared as text. Rows without a name are skipped, and
        // an empty list means no named item of that kind is held.
        Cursor c = db.rawQuery("SELECT " +
                    "item_id," +
                    "item_name," +
                    "item_count," +
                    "item_kind," +
                    "item_text," +
                    "item_image," +
                    "item_effect," +
                    "item_effect_time," +
                    "item_effect_percent," +
                    "item_fit " +
                "FROM item " +
                "WHERE item_kind=? AND item_name IS NOT NULL ",
                new String[] { kind }
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_count", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_fit", c.getString(9));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    public List getRareItems() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // Filters by a fixed list of ids. Rows come back in storage order because no ORDER BY is
        // given.
        Cursor c = db.rawQuery("SELECT " +
                    "item_id," +
                    "item_name," +
                    "item_count," +
                    "item_kind," +
                    "item_text," +
                    "item_image," +
                    "item_effect," +
                    "item_effect_time," +
                    "item_effect_percent," +
                    "item_fit " +
                "FROM item " +
                "WHERE item_id in (32,36,40,44,48,52,56,60,64,67,68,70,71,72,105,106,107,108,109,110,111,114,115,116,119,120,121,122,123,124,125,126,127,128,129,130,131,132,133,134,135,136,148,149,150,151,152,157,160,161,162,163,166,169,264,265,266,267,268,269,270,271,272,273,274,275,276,277,278,279,280,281,282,283,284,285,286,287,288,289,290,291,292,293,294,295,296,297,298,299,300,301,302,303,304,305,306,307,308,309,310,311,312,315,316,317,318,319,320,321,322,323,324,325,326,327,328)",
                new String[] {}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_count", c.getInt(2));
            item.put("item_kind", c.getString(3));
            item.put("item_text", c.getString(4));
            item.put("item_image", c.getString(5));
            item.put("item_effect", c.getString(6));
            item.put("item_effect_time", c.getLong(7));
            item.put("item_effect_percent", c.getDouble(8));
            item.put("item_fit", c.getString(9));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    public boolean isOwnedItem(int id) {
        boolean result = false;

        SQLiteDatabase db = getReadableDatabase();

        // True whenever a row exists for the id, even if changeItem has left its count at zero or
        // below.
        Cursor c = db.rawQuery("SELECT item_id FROM item WHERE item_id=? ",
                new String[] { Integer.toString(id) }
        );

        if (c.moveToNext()) {
            result = true;
        }

        if (c != null) c.close();

        return result;
    }

    public void deleteItem(int itemId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // Removes every row with this id whatever its count. itemId is an int, so only digits and
        // a possible sign reach the statement.
        String sql = "DELETE FROM item WHERE item_id= " + itemId;
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Records that an item's effect has started. item_id, item_effect_time and item_effect_percent
     * are parsed from their string forms, so each must be numeric text or a NumberFormatException
     * is thrown.
     */
    public void insertUsedItem(Map item) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("item_id", Integer.parseInt(item.get("item_id").toString()));
        value.put("item_name", item.get("item_name").toString());
        value.put("item_kind", item.get("item_kind").toString());
        value.put("item_text", item.get("item_text").toString());
        value.put("item_image", item.get("item_image").toString());
        value.put("item_effect", item.get("item_effect").toString());
        value.put("item_effect_time", Long.parseLong(item.get("item_effect_time").toString()));
        value.put("item_effect_percent", Double.parseDouble(item.get("item_effect_percent").toString()));
        // The current time in milliseconds marks the start of the effect window that every
        // active-effect query measures from.
        value.put("item_from", System.currentTimeMillis());
        db.insert("used_item", null, value);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public List getUsedItems() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // An effect is active while item_from + item_effect_time*1000 is later than now in
        // milliseconds. Example: item_from 1,000,000 with item_effect_time 600 stays active until
        // 1,600,000 ms. strftime('%s','now') has whole-second resolution, so now is taken rounded
        // down to the second.
        Cursor c = db.rawQuery("SELECT " +
                "item_id," +
                "item_name," +
                "item_kind," +
                "item_text," +
                "item_image," +
                "item_effect," +
                "item_effect_time," +
                "item_effect_percent," +
                "item_from " +
                "FROM used_item " +
                "WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000",
                new String[] {}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_kind", c.getString(2));
            item.put("item_text", c.getString(3));
            item.put("item_image", c.getString(4));
            item.put("item_effect", c.getString(5));
            item.put("item_effect_time", c.getLong(6));
            item.put("item_effect_percent", c.getDouble(7));
            // item_from is read with getDouble, so callers receive a Double even though a long
            // millisecond value was stored.
            item.put("item_from", c.getDouble(8));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    /**
     * 効果の数値を増加させるアイテム
     */
    public List getIncreaseItems() {

        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // Uses the same active-window test as getUsedItems, narrowed to effect codes 1 and 2 in
        // both spellings, plus 27.
        Cursor c = db.rawQuery("SELECT " +
                        "item_id," +
                        "item_name," +
                        "item_kind," +
                        "item_text," +
                        "item_image," +
                        "item_effect," +
                        "item_effect_time," +
                        "item_effect_percent," +
                        "item_from " +
                        "FROM used_item " +
                        "WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
                        "AND item_effect in('1','01','2','02','27') ",
                new String[] {}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_kind", c.getString(2));
            item.put("item_text", c.getString(3));
            item.put("item_image", c.getString(4));
            item.put("item_effect", c.getString(5));
            item.put("item_effect_time", c.getLong(6));
            item.put("item_effect_percent", c.getDouble(7));
            item.put("item_from", c.getDouble(8));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    /**
     * 表示用の効果の数値を増加させるアイテム
     */
    public List getIncreaseItemsForDialog() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // Differs from getIncreaseItems only in also accepting effect 29, the code
        // getSecondHarvest selects on its own.
        Cursor c = db.rawQuery("SELECT " +
                        "item_id," +
                        "item_name," +
                        "item_kind," +
                        "item_text," +
                        "item_image," +
                        "item_effect," +
                        "item_effect_time," +
                        "item_effect_percent," +
                        "item_from " +
                        "FROM used_item " +
                        "WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
                        "AND item_effect IN ('1','01','2','02','27','29') ",
                new String[] {}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_kind", c.getString(2));
            item.put("item_text", c.getString(3));
            item.put("item_image", c.getString(4));
            item.put("item_effect", c.getString(5));
            item.put("item_effect_time", c.getLong(6));
            item.put("item_effect_percent", c.getDouble(7));
            item.put("item_from", c.getDouble(8));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    public List getSecondHarvest() {
        SQLiteDatabase db = getReadableDatabase();
        List items = new ArrayList();

        // Active effect-29 rows only. The code is bound as the text '29', so a row stored as '029'
        // would not match.
        Cursor c = db.rawQuery("SELECT " +
                        "item_id," +
                        "item_name," +
                        "item_kind," +
                        "item_text," +
                        "item_image," +
                        "item_effect," +
                        "item_effect_time," +
                        "item_effect_percent," +
                        "item_from " +
                        "FROM used_item " +
                        "WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
                        "AND item_effect=? ",
                new String[] { "29" }
        );

        while (c.moveToNext()) {
            Map item = new HashMap();

            item.put("item_id", c.getInt(0));
            item.put("item_name", c.getString(1));
            item.put("item_kind", c.getString(2));
            item.put("item_text", c.getString(3));
            item.put("item_image", c.getString(4));
            item.put("item_effect", c.getString(5));
            item.put("item_effect_time", c.getLong(6));
            item.put("item_effect_percent", c.getDouble(7));
            item.put("item_from", c.getDouble(8));

            items.add(item);
        }
        if (c != null) c.close();

        return items;
    }

    public int getSatisfactionItem() {
        int satisfaction = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Sums effect-25 percents over every used_item row, with no active-window condition, so
        // rows whose time has passed are included. With no such rows SUM is NULL, and getInt reads
        // NULL as 0.
        Cursor c = db.rawQuery("SELECT " +
                        "SUM(item_effect_percent) AS satisfaction " +
                        "FROM used_item WHERE item_effect in ('25') ",
                new String[] {}
        );

        while (c.moveToNext()) {
            satisfaction = c.getInt(0);
        }

        if (c != null) c.close();

        return satisfaction;
    }

    /**
     * COALESCE replaces the NULL sum, so the result is 0.0 when no effect-27 item is active.
     */
    public double getPremiumIneItem() {
        double premium = 0;

        SQLiteDatabase db = getReadableDatabase();

        // Only effect-27 rows whose duration has not yet ended are summed.
        Cursor c = db.rawQuery("SELECT " +
                        "COALESCE(SUM(item_effect_percent),0) AS effect " +
                        "FROM used_item " +
                        "WHERE item_from + item_effect_time*1000 > strftime('%s', 'now')*1000 " +
                        "AND item_effect=?  ",
                new String[] { "27" }
        );

        while (c.moveToNext()) {
            premium = c.getDouble(0);
        }

        if (c != null) c.close();

        return premium;
    }

    /**
     * True if the id was ever recorded in used_item, whether or not its effect window is still
     * open.
     */
    public boolean isUsedItem(int itemId) {
        boolean used = false;
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " +
                        "item_id " +
                        "FROM used_item " +
                        "WHERE item_id=?  ",
                new String[] { Integer.toString(itemId) }
        );

        if (c.moveToNext()) {
            used = true;
        }

        if (c != null) c.close();

        return used;
    }

    /**
     * Adds population to a myoji. An existing row grows (4 plus 3 gives 7) and keeps its original
     * resident_kind and own_flg. A new myoji is inserted with all four values. The name is bound
     * as a parameter in both the lookup and the update.
     */
    public void insertResident(String target, int population, String resident_kind, String own_flg) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT population FROM resident WHERE myoji = ? ",
                new String[]{ target });

        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues value = new ContentValues();

            int lastPopulation = c.getInt(0) + population;
            value.put("population", lastPopulation);
            db.update("resident", value, "myoji=?", new String[]{ target });
            db.setTransactionSuccessful();
            db.endTransaction();
        } else {
            // 新規登録処理
            db.beginTransaction();
            ContentValues value = new ContentValues();
            value.put("myoji", target);
            value.put("population", population);
            value.put("resident_kind", resident_kind);
            value.put("own_flg", own_flg);
            db.insert("resident", null, value);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (c != null) c.close();
    }

    public int getPopulation() {
        SQLiteDatabase db = getReadableDatabase();

        // COALESCE gives 2 only when no named resident row exists. Otherwise the plain sum is
        // returned, so residents totalling 1 give 1, not 3.
        Cursor c = db.rawQuery("SELECT COALESCE(SUM(population),2) AS population FROM resident WHERE myoji IS NOT NULL", new String[] {});
        int population = 0;
        if (c.moveToNext()) {
            population = c.getInt(0);
        }

        if (c != null) c.close();
        return population;
    }

    public List getResident() {
        List residents = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // own_flg DESC sorts as text, so rows flagged '1' come before rows flagged '0'. Within
        // each group the largest population comes first.
        String sql = "SELECT myoji, population, resident_kind, own_flg FROM resident WHERE myoji IS NOT NULL ORDER BY own_flg DESC, population DESC ";

        Cursor c = db.rawQuery(sql,
                new String[] {  }
        );

        while (c.moveToNext()) {
            Map resident = new HashMap();

            resident.put("myoji", c.getString(0));
            resident.put("population", c.getInt(1));
            resident.put("resident_kind", c.getString(2));
            resident.put("own_flg", c.getString(3));

            residents.add(resident);
        }
        if (c != null) c.close();

        return residents;
    }

    public List getResident2() {
        List residents = new ArrayList();

        SQLiteDatabase db = getReadableDatabase();

        // Residents with a population of 2 or more, largest first, without the own_flg ordering
        // that getResident applies.
        String sql =
                "SELECT myoji, population, resident_kind, own_flg FROM resident where population >= 2 AND myoji IS NOT NULL " +
                        "ORDER BY population DESC ";

        Cursor c = db.rawQuery(sql,
                new String[] {  }
        );

        while (c.moveToNext()) {
            Map resident = new HashMap();

            resident.put("myoji", c.getString(0));
            resident.put("population", c.getInt(1));
            resident.put("resident_kind", c.getString(2));
            resident.put("own_flg", c.getString(3));

            residents.add(resident);
        }
        if (c != null) c.close();

        return residents;
    }

    public String getRevolutionResident() {
        String myoji = "";

        SQLiteDatabase db = getReadableDatabase();

        // Picks a random resident whose resident_kind is not 0 and whose population exceeds 5.
        // When none qualifies, myoji keeps its initial empty string and that is returned instead
        // of null.
        String sql =
                "SELECT myoji, population, resident_kind, own_flg FROM resident " +
                        "WHERE resident_kind<>0 " +
                        "AND population>5 AND myoji IS NOT NULL " +
                        "ORDER BY RANDOM() LIMIT 1";

        Cursor c = db.rawQuery(sql,
                new String[] {  }
        );

        if (c.moveToNext()) {
            myoji = c.getString(0);
        }

        if (c != null) c.close();

        return myoji;
    }

    public Map getAwayResident() {
        Map resident = new HashMap();

        SQLiteDatabase db = getReadableDatabase();

        // Picks a random resident whose own_flg is not '1' and whose name differs from the fixed
        // name bound second. Rows with a NULL own_flg are skipped too, because <> against NULL is
        // not true in SQL. An empty map means no candidate.
        String sql =
                "SELECT myoji, population, resident_kind, own_flg FROM resident " +
                        "WHERE own_flg<>? and myoji<>? " +
                        "AND myoji IS NOT NULL " +
                        "ORDER BY RANDOM() LIMIT 1";

        Cursor c = db.rawQuery(sql,
                new String[] { "1", "魔神" }
        );

        if (c.moveToNext()) {
            resident.put("myoji", c.getString(0));
            resident.put("population", c.getInt(1));
            resident.put("resident_kind", c.getString(2));
            resident.put("own_flg", c.getString(3));
        }

        if (c != null) c.close();

        return resident;
    }

    public int getMyojiPopulation(String myoji) {
        SQLiteDatabase db = getReadableDatabase();

        // Population of one myoji, or 0 when it has no row.
        Cursor c = db.rawQuery("SELECT population FROM resident WHERE myoji=?",
                new String[] { myoji }
        );

        int population = 0;
        if (c.moveToNext()) {
            population = c.getInt(0);
        }

        if (c != null) c.close();
        return population;
    }

    /**
     * Subtracts inside a single UPDATE, so no read is needed first. Population is not clamped and
     * can reach zero or below while the row stays.
     */
    public void decreaseResident(String target, int decrease) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        // decrease is an int concatenated into the statement, while the name is bound through the
        // Object array passed to execSQL.
        String sql = "UPDATE resident " +
                    "SET population = population -" + decrease + " " +
                    "WHERE myoji = ?";
        db.execSQL(sql, new Object[] { target });
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Clears the whole resident table. After this, getPopulation falls back to 2.
     */
    public void deleteAllRegident() {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        String sql = "DELETE FROM resident";
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Removes every row with this name, because myoji is not unique.
     */
    public void deleteMyoji(String myoji) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        String sql = "DELETE FROM resident WHERE myoji= ?";
        db.execSQL(sql, new Object[] { myoji });
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * All surrounding villages ordered by village_id, each map holding the four corner points.
     * attack_village_id is read as a string because the column is TEXT.
     */
    public List getAroundVillages() {
        List villages = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                        "village_id, " +
                        "village_name, " +
                        "village_kind, " +
                        "attack_village_id, " +
                        "top_left_x, " +
                        "top_left_y, " +
                        "top_right_x, " +
                        "top_right_y, " +
                        "bottom_left_x, " +
                        "bottom_left_y, " +
                        "bottom_right_x, " +
                        "bottom_right_y " +
                    "FROM around_village " +
                    "ORDER BY village_id ";

        Cursor c = db.rawQuery(sql, new String[] { });

        while (c.moveToNext()) {
            Map village = new HashMap();

            village.put("village_id", c.getInt(0));
            village.put("village_name", c.getString(1));
            village.put("village_kind", c.getString(2));
            village.put("attack_village_id", c.getString(3));
            village.put("top_left_x", c.getInt(4));
            village.put("top_left_y", c.getInt(5));
            village.put("top_right_x", c.getInt(6));
            village.put("top_right_y", c.getInt(7));
            village.put("bottom_left_x", c.getInt(8));
            village.put("bottom_left_y", c.getInt(9));
            village.put("bottom_right_x", c.getInt(10));
            village.put("bottom_right_y", c.getInt(11));

            villages.add(village);
        }

        if (c != null) c.close();

        return villages;
    }

    /**
     * One village by id, or an empty map if the id is unknown. If the id has several rows, the
     * first the cursor returns is used.
     */
    public Map getAroundVillage(int id) {
        Map village = new HashMap();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                "village_id, " +
                "village_name, " +
                "village_kind, " +
                "attack_village_id, " +
                "top_left_x, " +
                "top_left_y, " +
                "top_right_x, " +
                "top_right_y, " +
                "bottom_left_x, " +
                "bottom_left_y, " +
                "bottom_right_x, " +
                "bottom_right_y " +
                "FROM around_village " +
                "WHERE village_id=?";

        Cursor c = db.rawQuery(sql,
                new String[] { Integer.toString(id) }
        );

        if (c.moveToNext()) {
            village.put("village_id", c.getInt(0));
            village.put("village_name", c.getString(1));
            village.put("village_kind", c.getString(2));
            village.put("attack_village_id", c.getString(3));
            village.put("top_left_x", c.getInt(4));
            village.put("top_left_y", c.getInt(5));
            village.put("top_right_x", c.getInt(6));
            village.put("top_right_y", c.getInt(7));
            village.put("bottom_left_x", c.getInt(8));
            village.put("bottom_left_y", c.getInt(9));
            village.put("bottom_right_x", c.getInt(10));
            village.put("bottom_right_y", c.getInt(11));
        }

        if (c != null) c.close();
        return village;
    }

    /**
     * Counts villages whose kind text is exactly '1'. Villages set to '9' by
     * updateAroundVillageOwn are not counted.
     */
    public int getUnderControllAroundVillage() {
        int villages = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT COUNT(*) AS aroundVillages " +
                     "FROM around_village " +
                     "WHERE village_kind='1'";

        Cursor c = db.rawQuery(sql,
                new String[] { }
        );

        if (c.moveToNext()) {
            villages = c.getInt(0);
        }

        if (c != null) c.close();
        return villages;
    }

    /**
     * Renames the village and sets its kind to '9' in one update. It acts on around_village only;
     * around_village2 has no matching method.
     */
    public void updateAroundVillageOwn(String villageName, int villageId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("village_name", villageName);
        value.put("village_kind", "9");
        db.update("around_village", value, "village_id=" + villageId, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Changes only the kind. The name and corner points are left as they were.
     */
    public void updateAroundVillage(String kind, int villageId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("village_kind", kind);
        db.update("around_village", value, "village_id=" + villageId, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Inserts without checking for an existing village_id, so two calls for one id leave two rows.
     * All twelve keys must be present in the map, because each is converted with toString.
     */
    public void insertAroundVillage(Map info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("village_id", info.get("village_id").toString());
        value.put("village_name", info.get("village_name").toString());
        value.put("village_kind", info.get("village_kind").toString());
        value.put("attack_village_id", info.get("attack_village_id").toString());
        value.put("top_left_x", info.get("top_left_x").toString());
        value.put("top_left_y", info.get("top_left_y").toString());
        value.put("top_right_x", info.get("top_right_x").toString());
        value.put("top_right_y", info.get("top_right_y").toString());
        value.put("bottom_left_x", info.get("bottom_left_x").toString());
        value.put("bottom_left_y", info.get("bottom_left_y").toString());
        value.put("bottom_right_x", info.get("bottom_right_x").toString());
        value.put("bottom_right_y", info.get("bottom_right_y").toString());
        db.insert("around_village", null, value);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same listing as getAroundVillages, read from around_village2 and ordered by village_id.
     */
    public List getAroundVillages2() {
        List villages = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                "village_id, " +
                "village_name, " +
                "village_kind, " +
                "attack_village_id, " +
                "top_left_x, " +
                "top_left_y, " +
                "top_right_x, " +
                "top_right_y, " +
                "bottom_left_x, " +
                "bottom_left_y, " +
                "bottom_right_x, " +
                "bottom_right_y " +
                "FROM around_village2 " +
                "ORDER BY village_id ";

        Cursor c = db.rawQuery(sql, new String[] { });

        while (c.moveToNext()) {
            Map village = new HashMap();

            village.put("village_id", c.getInt(0));
            village.put("village_name", c.getString(1));
            village.put("village_kind", c.getString(2));
            village.put("attack_village_id", c.getString(3));
            village.put("top_left_x", c.getInt(4));
            village.put("top_left_y", c.getInt(5));
            village.put("top_right_x", c.getInt(6));
            village.put("top_right_y", c.getInt(7));
            village.put("bottom_left_x", c.getInt(8));
            village.put("bottom_left_y", c.getInt(9));
            village.put("bottom_right_x", c.getInt(10));
            village.put("bottom_right_y", c.getInt(11));

            villages.add(village);
        }

        if (c != null) c.close();

        return villages;
    }

    /**
     * One village from around_village2 by id; an empty map when unknown.
     */
    public Map getAroundVillage2(int id) {
        Map village = new HashMap();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                "village_id, " +
                "village_name, " +
                "village_kind, " +
                "attack_village_id, " +
                "top_left_x, " +
                "top_left_y, " +
                "top_right_x, " +
                "top_right_y, " +
                "bottom_left_x, " +
                "bottom_left_y, " +
                "bottom_right_x, " +
                "bottom_right_y " +
                "FROM around_village2 " +
                "WHERE village_id=?";

        Cursor c = db.rawQuery(sql,
                new String[] { Integer.toString(id) }
        );

        if (c.moveToNext()) {
            village.put("village_id", c.getInt(0));
            village.put("village_name", c.getString(1));
            village.put("village_kind", c.getString(2));
            village.put("attack_village_id", c.getString(3));
            village.put("top_left_x", c.getInt(4));
            village.put("top_left_y", c.getInt(5));
            village.put("top_right_x", c.getInt(6));
            village.put("top_right_y", c.getInt(7));
            village.put("bottom_left_x", c.getInt(8));
            village.put("bottom_left_y", c.getInt(9));
            village.put("bottom_right_x", c.getInt(10));
            village.put("bottom_right_y", c.getInt(11));
        }

        if (c != null) c.close();
        return village;
    }

    /**
     * Counts kind '1' villages in around_village2, matching the text exactly.
     */
    public int getUnderControllAroundVillage2() {
        int villages = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT COUNT(*) AS aroundVillages2 " +
                "FROM around_village2 " +
                "WHERE village_kind='1'";

        Cursor c = db.rawQuery(sql,
                new String[] { }
        );

        if (c.moveToNext()) {
            villages = c.getInt(0);
        }

        if (c != null) c.close();
        return villages;
    }

    /**
     * Sets only the kind of the matching around_village2 rows.
     */
    public void updateAroundVillage2(String kind, int villageId) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("village_kind", kind);
        db.update("around_village2", value, "village_id=" + villageId, null);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Same insert as insertAroundVillage, into around_village2, with the same twelve required keys
     * and no duplicate check.
     */
    public void insertAroundVillage2(Map info) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("village_id", info.get("village_id").toString());
        value.put("village_name", info.get("village_name").toString());
        value.put("village_kind", info.get("village_kind").toString());
        value.put("attack_village_id", info.get("attack_village_id").toString());
        value.put("top_left_x", info.get("top_left_x").toString());
        value.put("top_left_y", info.get("top_left_y").toString());
        value.put("top_right_x", info.get("top_right_x").toString());
        value.put("top_right_y", info.get("top_right_y").toString());
        value.put("bottom_left_x", info.get("bottom_left_x").toString());
        value.put("bottom_left_y", info.get("bottom_left_y").toString());
        value.put("bottom_right_x", info.get("bottom_right_x").toString());
        value.put("bottom_right_y", info.get("bottom_right_y").toString());
        db.insert("around_village2", null, value);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only id, name and kind are stored for this set. An unknown id gives an empty map.
     */
    public Map getAroundVillage3(int id) {
        Map info = new HashMap();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                "village_id," +
                "village_name," +
                "village_kind " +
                "FROM aroundVillage3 " +
                "WHERE village_id=?";

        Cursor c = db.rawQuery(sql,
                new String[] {
                        Integer.toString(id)
                }
        );

        if (c.moveToNext()) {
            info.put("village_id", c.getInt(0));
            info.put("village_name", c.getString(1));
            info.put("village_kind", c.getString(2));
        }

        if (c != null) c.close();
        return info;
    }

    /**
     * Counts kind '1' rows in aroundVillage3.
     */
    public int getUnderControllAroundVillage3() {
        int villages = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT COUNT(*) AS aroundVillages " +
                "FROM aroundVillage3 " +
                "WHERE village_kind='1'";

        Cursor c = db.rawQuery(sql,
                new String[] { }
        );

        if (c.moveToNext()) {
            villages = c.getInt(0);
        }

        if (c != null) c.close();
        return villages;
    }

    /**
     * Keyed on village_id: an existing row has only its kind replaced and keeps its first name;
     * otherwise a row with all three values is inserted.
     */
    public void insertAroundVillage3(int id, String name, String kind) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM aroundVillage3 WHERE village_id = ? ",
                new String[]{ Integer.toString(id) });

        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("village_kind", kind);
            db.update("aroundVillage3", values, "village_id=?", new String[]{ Integer.toString(id) });
            db.setTransactionSuccessful();
            db.endTransaction();

        } else {
            // 新規登録処理
            db.beginTransaction();
            ContentValues values = new ContentValues();
            // The id is stored from its string form. INTEGER affinity keeps it numeric, so later
            // lookups with a bound id still match.
            values.put("village_id", Integer.toString(id));
            values.put("village_name", name);
            values.put("village_kind", kind);
            db.insert("aroundVillage3", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (c != null) c.close();
    }

    /**
     * Reads one aroundVillage4 row by id, or returns an empty map.
     */
    public Map getAroundVillage4(int id) {
        Map info = new HashMap();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                "village_id," +
                "village_name," +
                "village_kind " +
                "FROM aroundVillage4 " +
                "WHERE village_id=?";

        Cursor c = db.rawQuery(sql,
                new String[] {
                        Integer.toString(id)
                }
        );

        if (c.moveToNext()) {
            info.put("village_id", c.getInt(0));
            info.put("village_name", c.getString(1));
            info.put("village_kind", c.getString(2));
        }

        if (c != null) c.close();
        return info;
    }

    /**
     * Counts kind '1' rows in aroundVillage4.
     */
    public int getUnderControllAroundVillage4() {
        int villages = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT COUNT(*) AS aroundVillages " +
                "FROM aroundVillage4 " +
                "WHERE village_kind='1'";

        Cursor c = db.rawQuery(sql,
                new String[] { }
        );

        if (c.moveToNext()) {
            villages = c.getInt(0);
        }

        if (c != null) c.close();
        return villages;
    }

    /**
     * Same update-or-insert as insertAroundVillage3, for aroundVillage4. The name is written only
     * on first insert.
     */
    public void insertAroundVillage4(int id, String name, String kind) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM aroundVillage4 WHERE village_id = ? ",
                new String[]{ Integer.toString(id) });

        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("village_kind", kind);
            db.update("aroundVillage4", values, "village_id=?", new String[]{ Integer.toString(id) });
            db.setTransactionSuccessful();
            db.endTransaction();

        } else {
            // 新規登録処理
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("village_id", Integer.toString(id));
            values.put("village_name", name);
            values.put("village_kind", kind);
            db.insert("aroundVillage4", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (c != null) c.close();
    }

    /**
     * Reads one aroundVillage5 row by id, or returns an empty map.
     */
    public Map getAroundVillage5(int id) {
        Map info = new HashMap();
        SQLiteDatabase db = getReadableDatabase();

        String sql = "SELECT " +
                "village_id," +
                "village_name," +
                "village_kind " +
                "FROM aroundVillage5 " +
                "WHERE village_id=?";

        Cursor c = db.rawQuery(sql,
                new String[] {
                        Integer.toString(id)
                }
        );

        if (c.moveToNext()) {
            info.put("village_id", c.getInt(0));
            info.put("village_name", c.getString(1));
            info.put("village_kind", c.getString(2));
        }

        if (c != null) c.close();
        return info;
    }

    /**
     * Counts kind '1' rows in aroundVillage5.
     */
    public int getUnderControllAroundVillage5() {
        int villages = 0;
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT COUNT(*) AS aroundVillages " +
                "FROM aroundVillage5 " +
                "WHERE village_kind='1'";

        Cursor c = db.rawQuery(sql,
                new String[] { }
        );

        if (c.moveToNext()) {
            villages = c.getInt(0);
        }

        if (c != null) c.close();
        return villages;
    }

    /**
     * Same update-or-insert for aroundVillage5. A repeat call changes only the kind.
     */
    public void insertAroundVillage5(int id, String name, String kind) {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM aroundVillage5 WHERE village_id = ? ",
                new String[]{ Integer.toString(id) });

        if(c.moveToNext()) {
            // 更新処理
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("village_kind", kind);
            db.update("aroundVillage5", values, "village_id=?", new String[]{ Integer.toString(id) });
            db.setTransactionSuccessful();
            db.endTransaction();

        } else {
            // 新規登録処理
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("village_id", Integer.toString(id));
            values.put("village_name", name);
            values.put("village_kind", kind);
            db.insert("aroundVillage5", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        if (c != null) c.close();
    }

    /**
     * Every recorded rank change, newest first. office_rank_date comes back as Double here but as
     * Long from the single-rank overload.
     */
    public List getOfficeRankHistory() {
        List ranks = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " +
                "office_rank_name," +
                "office_rank," +
                "office_rank_date " +
                "FROM officeRankHistory " +
                "ORDER BY office_rank_date DESC ",
                new String[] {  });

        while (c.moveToNext()) {
            Map info = new HashMap();

            info.put("office_rank_name", c.getString(0));
            info.put("office_rank", c.getInt(1));
            info.put("office_rank_date", c.getDouble(2));

            ranks.add(info);
        }
        if (c != null) c.close();

        return ranks;
    }

    /**
     * If a rank has several rows, each loop pass overwrites the map, so the last row the cursor
     * returns wins. With no row the map is empty.
     */
    public Map getOfficeRankHistory(int rank) {
        Map info = new HashMap();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " +
                        "office_rank_name," +
                        "office_rank," +
                        "office_rank_date " +
                        "FROM officeRankHistory " +
                        "WHERE office_rank=? ",
                new String[] { Integer.toString(rank) });

        while (c.moveToNext()) {
            info.put("office_rank_name", c.getString(0));
            info.put("office_rank", c.getInt(1));
            info.put("office_rank_date", c.getLong(2));
        }
        if (c != null) c.close();

        return info;
    }

    /**
     * Stamps the row with the current time in milliseconds, which the history listing sorts by.
     */
    public void insertOfficeRankHistory(String name, int rank) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("office_rank_name", name);
        values.put("office_rank", rank);
        values.put("office_rank_date", System.currentTimeMillis());
        db.insert("officeRankHistory", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * The newest 1000 named rows. Older rows stay in the table but are not returned.
     */
    public List getIneUseHistory() {
        List history = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery("SELECT " +
                "ine_use_kind," +
                "item_name," +
                "item_kind," +
                "item_image," +
                "ine," +
                "current_ine," +
                "ine_use_date " +
                "FROM ineUseHistory " +
                "WHERE item_name IS NOT NULL " +
                "ORDER BY ine_use_date DESC " +
                "LIMIT 1000 ",
                new String[] {  });

        while (c.moveToNext()) {
            Map data = new HashMap();
            data.put("ine_use_kind", c.getString(0));
            data.put("item_name", c.getString(1));
            data.put("item_kind", c.getString(2));
            data.put("item_image", c.getString(3));
            data.put("ine", c.getLong(4));
            data.put("current_ine", c.getLong(5));
            data.put("ine_use_date", c.getDouble(6));
            history.add(data);
        }
        if (c != null) c.close();

        return history;
    }

    /**
     * Both amounts are stored as 64-bit integers. The timestamp is taken here from the system
     * clock, not passed in.
     */
    public void insertIneUseHistory(String kind, String name, String itemKind, String image, long ine, long current) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("ine_use_kind", kind);
        values.put("item_name", name);
        values.put("item_kind", itemKind);
        values.put("item_image", image);
        values.put("ine", ine);
        values.put("current_ine", current);
        values.put("ine_use_date", System.currentTimeMillis());
        db.insert("ineUseHistory", null, values);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Latest records first. year, month and day are stored as integers but read with getString, so
     * the maps hold text such as "2" rather than Integer values.
     */
    public List buttonLinkAccessTemp() {

        List items = new ArrayList();
        SQLiteDatabase db = getReadableDatabase();

        Cursor c = db.rawQuery(
                "SELECT " +
                "_id, " +
                "buttonName, " +
                "year, " +
                "month, " +
                "day " +
                "FROM buttonLinkAccessTemp " +
                "ORDER BY _id DESC", new String[]{}
        );

        while (c.moveToNext()) {
            Map item = new HashMap();
            item.put("_id", c.getLong(0));
            item.put("buttonName", c.getString(1));
            item.put("year", c.getString(2));
            item.put("month", c.getString(3));
            item.put("day", c.getString(4));

            items.add(item);
        }
        if(c != null) c.close();
        return items;
    }
    /**
     * Adds one row for buttonName on the given date; _id comes from AUTOINCREMENT. The method
     * returns true once the transaction has ended.
     */
    public boolean insertButtonLinkAccessTemp(String buttonName, int year, int month, int day) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        ContentValues value = new ContentValues();
        value.put("buttonName", buttonName);
        value.put("year", year);
        value.put("month", month);
        value.put("day", day);

        db.insert("buttonLinkAccessTemp", null, value);
        db.setTransactionSuccessful();
        db.endTransaction();
        return true;
    }
    /**
     * Removes the row with this _id. The method returns false once the delete has run.
     */
    public boolean deleteButtonLinkAccessTemp(int id) {

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        String whereClause = "_id=" + id;
        db.delete("buttonLinkAccessTemp", whereClause, null);
        db.setTransactionSuccessful();
        db.endTransaction();
        return false;
    }


    /**
     * key_name is the primary key, so at most one row matches. null is returned when the key has
     * no row, or when its stored value is NULL.
     */
    public String getDefaults(String keyName) {
        String result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT val FROM defaults WHERE key_name = ? ", new String[]{ keyName });
        while(c.moveToNext()) {
            result = c.getString(0);
        }
        if (c != null) c.close();
        return result;
    }
    /**
     * CONFLICT_REPLACE makes a second call for the same key delete the old row and store the new
     * value, so getDefaults sees only the latest.
     */
    public void insertDefaults(String keyName, String val) {
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        ContentValues values = new ContentValues();
        values.put("key_name", keyName);
        values.put("val", val);
        db.insertWithOnConflict("defaults", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
