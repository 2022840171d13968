package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.data.LocationDAO;
import com.dorbefen.locationmanager.data.TSLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import static com.dorbefen.locationmanager.data.sqlite.LocationDatabaseHelper.TABLE_LOCATIONS;

/**
 * Stores each location as JSON text with a locked flag. Locked rows are handed out and skipped by
 * later reads until unlocked.
 */
public class SQLiteLocationDAO implements LocationDAO {
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_JSON = "json";
    private static final String COLUMN_LOCKED = "locked";
    /**
     * query reads only these three columns; locked is filtered on but never read back.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_TIMESTAMP, COLUMN_JSON};

    private final LocationDatabaseHelper helper;

    public SQLiteLocationDAO(Context context) {
        helper = LocationDatabaseHelper.getInstance(context);
    }

    // The strings this decodes stay hidden: it returns its argument unchanged.
    static String onUpgrade(String s) {
        return s;
    }

    @Override
    public List<TSLocation> all() {
        return query(helper.getReadableDatabase(), null, null, null);
    }

    /**
     * Reads the unlocked rows and locks them within one transaction, so both steps commit
     * together. A null, zero or negative limit means no limit; limit 5 locks at most the 5 lowest
     * ids.
     */
    @Override
    public List<TSLocation> allWithLocking(Integer limit) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            List<TSLocation> locations = query(db, COLUMN_LOCKED + " = ?", new String[] {"0"}, (limit != null && limit > 0) ? limit.toString() : null);
            setLocked(db, locations, 1);
            db.setTransactionSuccessful();
            return locations;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Locks the row it returns, so the caller must unlock or destroy it or later reads skip it.
     * Returns null when no row is unlocked.
     */
    @Override
    public TSLocation first() {
        List<TSLocation> locations = allWithLocking(1);
        return locations.isEmpty() ? null : locations.get(0);
    }

    @Override
    public boolean unlock(TSLocation tsLocation) {
        List<TSLocation> locations = new ArrayList<>();
        locations.add(tsLocation);
        return unlock(locations);
    }

    /**
     * Unlocks every row. update reports a row count, so this returns true even on an empty table.
     */
    @Override
    public boolean unlock() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOCKED, 0);
        return helper.getWritableDatabase().update(TABLE_LOCATIONS, values, null, null) >= 0;
    }

    /**
     * True only if every listed row was updated. A row already gone makes it false, but the others
     * still unlock and commit. An empty list gives true.
     */
    @Override
    public boolean unlock(List<TSLocation> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            boolean unlocked = setLocked(db, locations, 0);
            db.setTransactionSuccessful();
            return unlocked;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * A JSON object with no timestamp stores an empty timestamp column. lock 0 leaves the row
     * visible to allWithLocking. insert reports failure as -1.
     */
    @Override
    public boolean persist(JSONObject location, int lock) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TIMESTAMP, location.optString(COLUMN_TIMESTAMP));
        values.put(COLUMN_JSON, location.toString());
        values.put(COLUMN_LOCKED, lock);
        return helper.getWritableDatabase().insert(TABLE_LOCATIONS, null, values) != -1;
    }

    /**
     * True only if a row with that id existed.
     */
    @Override
    public boolean destroy(TSLocation tsLocation) {
        return helper.getWritableDatabase().delete(TABLE_LOCATIONS, COLUMN_ID + " = ?", new String[] {String.valueOf(tsLocation.id)}) > 0;
    }

    /**
     * All deletes commit together; ids that are already gone are passed over without error.
     */
    @Override
    public void destroyAll(List<TSLocation> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (TSLocation location : locations) {
                db.delete(TABLE_LOCATIONS, COLUMN_ID + " = ?", new String[] {String.valueOf(location.id)});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Keeps the newest {@code limit} records and deletes the rest.
     */
    @Override
    public void prune(int limit) {
        // Newness follows id order: with ids 1..1200 and limit 1000, ids 1..200 are deleted. Limit
        // 0 deletes everything; in SQLite a negative LIMIT means none, so nothing is deleted.
        helper.getWritableDatabase().execSQL("DELETE FROM " + TABLE_LOCATIONS + " WHERE " + COLUMN_ID + " NOT IN (SELECT " + COLUMN_ID
                + " FROM " + TABLE_LOCATIONS + " ORDER BY " + COLUMN_ID + " DESC LIMIT ?)", new Object[] {limit});
    }

    /**
     * True whenever delete returns, including on an empty table.
     */
    @Override
    public boolean clear() {
        return helper.getWritableDatabase().delete(TABLE_LOCATIONS, null, null) >= 0;
    }

    @Override
    public int count() {
        // Counts locked rows too.
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), TABLE_LOCATIONS);
    }

    @Override
    public void close() {
        helper.close();
    }

    /**
     * Lists come in ascending id order. Indexes 0 to 2 follow COLUMNS. The cursor is closed even
     * if building a TSLocation throws.
     */
    private List<TSLocation> query(SQLiteDatabase db, String selection, String[] selectionArgs, String limit) {
        List<TSLocation> locations = new ArrayList<>();
        Cursor cursor = db.query(TABLE_LOCATIONS, COLUMNS, selection, selectionArgs, null, null, COLUMN_ID + " ASC", limit);
        try {
            while (cursor.moveToNext()) {
                locations.add(new TSLocation(this, cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
            }
        } finally {
            cursor.close();
        }
        return locations;
    }

    /**
     * &= keeps the loop going after a failed row, so every listed row is still tried.
     */
    private boolean setLocked(SQLiteDatabase db, List<TSLocation> locations, int locked) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_LOCKED, locked);
        boolean updated = true;
        for (TSLocation location : locations) {
            updated &= db.update(TABLE_LOCATIONS, values, COLUMN_ID + " = ?", new String[] {String.valueOf(location.id)}) > 0;
        }
        return updated;
    }
}
