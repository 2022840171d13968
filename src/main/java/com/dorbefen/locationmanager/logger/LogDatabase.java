/*
 * Reads and clears the logback SQLite event tables on Android. dumpLog opens the log database
 * read-only and first gathers the exception trace rows into a map keyed by event id. It then walks
 * the event rows in id order and hands each one to formatRow, which joins the row's fields and any
 * matching trace into one text line. clearLogs opens the same file read-write and empties the
 * event, exception and property tables. Both use openDatabase, which takes the path from TSLog,
 * and once the database is open both close it in a finally block.
 */
package com.dorbefen.locationmanager.logger;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import ch.qos.logback.classic.db.names.ColumnName;
import ch.qos.logback.classic.db.names.DefaultDBNameResolver;
import ch.qos.logback.classic.db.names.TableName;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Some bare-bones convenience methods for dumping plain-text and clearing logs
 */
public class LogDatabase {
    /**
     * Maps logback's enum names to the table and column names used in the queries and cursor
     * lookups.
     */
    private static DefaultDBNameResolver resolver = new DefaultDBNameResolver();
    /**
     * Shared formatter for the timestamps in formatRow; its pattern is decrypted when the class
     * loads.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(StringCipher.decrypt(TSLogStrings.decode("")), Locale.ENGLISH);
    static {
        // Timestamps are printed in the device's default zone.
        dateFormat.setTimeZone(TimeZone.getDefault());
    }
    private static final String encodedLabelOne = StringCipher.decrypt(TSLogStrings.decode(""));
    private static final String encodedLabelTwo = StringCipher.decrypt(TSLogStrings.decode(""));

    /**
     * Handy column-names
     */
    private static final String[] loggingColumns = new String[] {
        ColumnName.EVENT_ID.toString(),
        ColumnName.TIMESTMP.toString(),
        ColumnName.LEVEL_STRING.toString(),
        ColumnName.CALLER_CLASS.toString(),
        ColumnName.CALLER_METHOD.toString(),
        ColumnName.FORMATTED_MESSAGE.toString()
    };

    /**
     * Dump all logs and stack-traces into a single String
     * @return all logs as text, or null if the database could not be opened
     */
    public static String dumpLog() {
        // If the open yields a closed handle, an error is logged and null is returned, as the
        // javadoc states.
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringCipher.decrypt(TSLogStrings.decode(""))));
            return null;
        }
        // One buffer serves twice: first to collect the trace lines of the current event, then,
        // after being emptied, to build the returned text.
        StringBuffer sb = new StringBuffer();
        Cursor cursor = null;
        synchronized(db) {
            try {
                // Print exceptions into a Map<>
                cursor = db.query(
                        false, resolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION),
                        null,
                        null,
                        null,
                        null, null,
                        ColumnName.EVENT_ID + StringCipher.decrypt(TSLogStrings.decode("")),
                        null
                );
                // An eventId of 0 marks that no row has been read yet, and a group is stored only
                // when a row's id differs from a nonzero previous id. Example: rows (5,a), (5,b),
                // (7,c) store "a" and "b" under 5, each followed by the separator, when 7 arrives;
                // 7 is stored after the loop.
                long eventId = 0;
                long nextEventId = 0;
                Map<Long, String> exceptions = new HashMap<Long,String>();
                while (cursor.moveToNext()) {
                    // With all columns selected, column 0 is read as the event id.
                    nextEventId = cursor.getInt(0);
                    if ((eventId != 0) && (nextEventId != eventId)) {
                        exceptions.put(eventId, sb.toString());
                        sb.setLength(0);
                    }
                    sb.append(cursor.getString(cursor.getColumnIndex(resolver.getColumnName(ColumnName.TRACE_LINE))) + StringCipher.decrypt(TSLogStrings.decode("")));

                    eventId = nextEventId;
                }
                // Stores the last group, which the loop never closes because no later id follows
                // it.
                if (eventId != 0) {
                    exceptions.put(eventId, sb.toString());
                }
                // Empties the buffer so that trace text does not lead the dump.
                sb.setLength(0);
                cursor.close();

                // Dump the log
                cursor = db.query(
                        false, resolver.getTableName(TableName.LOGGING_EVENT),
                        loggingColumns,
                        null,
                        null,
                        null, null,
                        ColumnName.EVENT_ID + StringCipher.decrypt(TSLogStrings.decode("")),
                        null
                );

                // Rows arrive in the query's event id order, and each one becomes one formatted
                // line.
                while (cursor.moveToNext()) {
                    sb.append(formatRow(cursor, exceptions));
                }
                cursor.close();

            } finally {
                // If a query or read throws, this closes whichever cursor is still open, and then
                // the database.
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                db.close();
            }
        }
        return sb.toString();
    }

    /**
     * Clear all logs
     * @return true if logs cleared.
     */
    public static boolean clearLogs() {
        // A closed handle here logs an error and reports false without deleting anything.
        SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READWRITE);
        if (!db.isOpen()) {
            TSLog.logger.error(TSLog.error(StringCipher.decrypt(TSLogStrings.decode(""))));
            return false;
        }
        int status = -1;
        synchronized (db) {
            try {
                // A delete with a null where clause removes every row and returns the count, so an
                // empty table (count 0) still counts as success.
                status = db.delete(resolver.getTableName(TableName.LOGGING_EVENT), null, null);
                if (status >= 0) {
                    // Exception and property rows are removed only after the event table delete
                    // has succeeded.
                    db.delete(resolver.getTableName(TableName.LOGGING_EVENT_EXCEPTION), null , null);
                    db.delete(resolver.getTableName(TableName.LOGGING_EVENT_PROPERTY), null , null);
                    TSLog.logger.info(TSLog.ok(StringCipher.decrypt(TSLogStrings.decode(""))));
                } else {
                    TSLog.logger.error(TSLog.error(StringCipher.decrypt(TSLogStrings.decode(""))));
                }
            } finally {
                db.close();
            }
        }
        return (status >= 0);
    }

    private static String formatRow(Cursor cursor, Map<Long, String> exceptions) {
        // This id is the key into the exceptions map built by dumpLog.
        long eventId = cursor.getInt(cursor.getColumnIndex(resolver.getColumnName(ColumnName.EVENT_ID)));
        StringBuffer row = new StringBuffer(1024);

        // The stored timestamp is a long epoch value, rendered through the shared formatter.
        row.append(dateFormat.format(Long.valueOf(cursor.getLong(cursor.getColumnIndex(resolver.getColumnName(ColumnName.TIMESTMP)))))).append(StringCipher.decrypt(TSLogStrings.decode("")));
        row.append(cursor.getString(cursor.getColumnIndex(resolver.getColumnName(ColumnName.LEVEL_STRING)))).append(StringCipher.decrypt(TSLogStrings.decode("")));

        row.append(StringCipher.decrypt(TSLogStrings.decode("")));
        // The caller class is split on a decrypted delimiter and only the last token is kept; the
        // length check covers a split that yields no tokens.
        String[] tokens = cursor.getString(cursor.getColumnIndex(resolver.getColumnName(ColumnName.CALLER_CLASS))).split(StringCipher.decrypt(TSLogStrings.decode("")));
        if (tokens.length > 0) {
            row.append(tokens[tokens.length-1]);
        }
        row.append(StringCipher.decrypt(TSLogStrings.decode("")));
        row.append(cursor.getString(cursor.getColumnIndex(resolver.getColumnName(ColumnName.CALLER_METHOD))));
        row.append(StringCipher.decrypt(TSLogStrings.decode("")));

        row.append(cursor.getString(cursor.getColumnIndex(resolver.getColumnName(ColumnName.FORMATTED_MESSAGE))));
        // Trace text is appended only for events that had exception rows.
        if (exceptions.containsKey(eventId)) {
            row.append(StringCipher.decrypt(TSLogStrings.decode("")));
            row.append(exceptions.get(eventId));
        }
        row.append(StringCipher.decrypt(TSLogStrings.decode("")));

        return row.toString();
    }

    /**
     * The path comes from TSLog, and the flag decides read-only or read-write access.
     */
    private static SQLiteDatabase openDatabase(int openFlag) {
        return SQLiteDatabase.openDatabase(TSLog.getDatabaseFile().getPath(), null,  openFlag);
    }
}
