/*
 * Lazily creates one Database the first time getInstance is called and hands back that same
 * Database afterwards.
 */
package cn.jpush.im.android.conversation2.db;

import android.content.Context;

/**
 * Hands out the library's one database.
 */
public final class DatabaseManager {
    private static DatabaseManager instance;
    private final Database database;

    private DatabaseManager(Context context) {
        database = new Database(context);
    }

    public static synchronized DatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context is preferred so the singleton does not hold on to a
            // shorter-lived context. The context passed on later calls is ignored.
            instance = new DatabaseManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public Database getDatabase() {
        return database;
    }
}
