package com.dorbefen.locationmanager.data.sqlite;

/**
 * Package-private; holds only this pass-through helper.
 */
class SQLiteLocationDAO$GeofenceDAO {
    // The strings this decodes stay hidden: it returns its argument unchanged.
    static String clear(String s) {
        return s;
    }
}
