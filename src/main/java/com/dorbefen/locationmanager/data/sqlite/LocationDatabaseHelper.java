/*
 * Opens the app's local SQLite database through Android's SQLiteOpenHelper, with one shared helper
 * per process returned by getInstance. The framework calls onCreate on first open, onUpgrade when
 * the stored schema version is below 2, and onDowngrade when it is above. All SQL and log text is
 * fetched from static calls into SQLiteLocationDAO.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorbefen.locationmanager.logger.TSLog;

public class LocationDatabaseHelper extends SQLiteOpenHelper {
    public static final String    TABLE_LOCATIONS = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    public static final String    TABLE_GEOFENCES = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   DATABASE_NAME = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   CREATE_LOCATIONS_SQL = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   CREATE_GEOFENCES_SQL = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   UPGRADE_SQL = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   DOWNGRADE_SQL = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   CREATED_LOCATIONS_MESSAGE = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));
    private static final String   CREATED_GEOFENCES_MESSAGE = SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear(""));

    /**
     * If the stored version is 1, the framework calls onUpgrade(db, 1, 2).
     */
    private static final int      DATABASE_VERSION        = 2;
    private static LocationDatabaseHelper instance = null;

    /**
     * The helper is built lazily on first call and kept for the process. The application context
     * is passed so no Activity is held.
     */
    public static LocationDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private LocationDatabaseHelper(Context context) {
        // Passing a null CursorFactory makes queries use default cursors.
        super(context, SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")), null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs two statements in order, then writes two debug log lines.
        db.execSQL(SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")));
        db.execSQL(SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")));
        TSLog.logger.debug(SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")));
        TSLog.logger.debug(SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This switches on the target version, not the old one. For 1 to 2 the single statement
        // runs; any other target does nothing.
        switch(newVersion) {
            case 2:
                db.execSQL(SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")));
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This switches on the old version: going from 2 down to 1 runs one statement first.
        switch(oldVersion) {
            case 2:
                db.execSQL(SQLiteLocationDAO.onUpgrade(SQLiteLocationDAO$GeofenceDAO.clear("")));
        }

        // Runs after every downgrade, whatever the old version, re-running onCreate's statements.
        onCreate(db);
    }
}
