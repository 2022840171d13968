package com.dorbefen.locationmanager.logger;

import android.content.Context;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.SQLiteAppender;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's logger. Once started with the app's Context, it also writes each event into a
 * SQLite database, which LogDatabase dumps and clears.
 */
public class TSLog {
    /**
     * Usable before init; only init adds the SQLite appender.
     */
    public static Logger logger = LoggerFactory.getLogger(TSLog.class);

    private static File databaseFile;

    /**
     * Only the first call has an effect, and later Contexts are ignored. mkdirs ensures the
     * databases directory exists before the appender opens the file.
     */
    public static synchronized void init(Context context) {
        if (databaseFile != null) {
            return;
        }
        databaseFile = context.getDatabasePath("tslocationmanager_log.db");
        databaseFile.getParentFile().mkdirs();
        SQLiteAppender appender = new SQLiteAppender();
        appender.setContext((LoggerContext) LoggerFactory.getILoggerFactory());
        appender.setFilename(databaseFile.getPath());
        appender.start();
        ((ch.qos.logback.classic.Logger) logger).addAppender(appender);
    }

    public static File getDatabaseFile() {
        return databaseFile;
    }

    /**
     * Only header and boxRow add newlines; the other helpers return the message unchanged.
     */
    public static String header(String message) {
        return "\n" + message + "\n";
    }

    public static String boxRow(String message) {
        return message + "\n";
    }

    public static String warn(String message) {
        return message;
    }

    public static String info(String message) {
        return message;
    }

    public static String error(String message) {
        return message;
    }

    public static String notice(String message) {
        return message;
    }

    public static String ok(String message) {
        return message;
    }

    public static String on(String message) {
        return message;
    }

    public static String off(String message) {
        return message;
    }

    public static String calendar(String message) {
        return message;
    }
}
