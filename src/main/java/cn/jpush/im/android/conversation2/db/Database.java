/*
 * Opens the library's SQLite file, creates four tables on first use, and wraps SQLiteDatabase's
 * insert, update, delete, query and transaction calls. Each async variant wraps its sync call in a
 * continuation and chains it, through after, on a task the caller passes in. Callers order
 * database work by handing in the previous task. All async work goes to one shared single-thread
 * executor, so statements started through it run one at a time.
 */
package cn.jpush.im.android.conversation2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.jpush.im.android.tasks.Continuation;
import cn.jpush.im.android.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's SQLite database: the conversation, user, group member event and group tables.
 * The async calls run on {@link #executor}, one after another, once the task they follow has ended.
 */
public final class Database extends SQLiteOpenHelper {
    /**
     * One static thread serves every Database instance; this class never shuts it down.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final String NAME = "im_android.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases. Because its
     * body is empty, the tables then stay as first created.
     */
    private static final int VERSION = 1;

    Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS makes each statement do nothing when its table is already there.
        // conversations keys rows by a text id, and unread_cnt starts at 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS conversations (id TEXT PRIMARY KEY, type TEXT, target_id TEXT,"
                + " target_appkey TEXT, title TEXT, avatar_path TEXT, latest_type TEXT, latest_text TEXT,"
                + " latest_date INTEGER, unread_cnt INTEGER DEFAULT 0, msg_table TEXT)");
        // uid is INTEGER PRIMARY KEY, so a second insert with the same uid fails instead of adding
        // a row.
        db.execSQL("CREATE TABLE IF NOT EXISTS users (uid INTEGER PRIMARY KEY, username TEXT, appkey TEXT,"
                + " nickname TEXT, note_name TEXT, note_text TEXT, signature TEXT, gender TEXT, region TEXT,"
                + " address TEXT, avatar TEXT, avatar_path TEXT, star INTEGER DEFAULT 0, blacklist INTEGER DEFAULT 0,"
                + " no_disturb INTEGER DEFAULT 0, is_friend INTEGER DEFAULT 0)");
        // group_id is the primary key, so this table holds at most one event row per group.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_member_events (group_id INTEGER PRIMARY KEY, event_id INTEGER,"
                + " event_time INTEGER, user_names TEXT, other_user_names TEXT, extra_user_names TEXT)");
        // member_uids is a TEXT column, so a uid list must be stored here encoded as text.
        db.execSQL("CREATE TABLE IF NOT EXISTS group_infos (group_id INTEGER PRIMARY KEY, group_name TEXT,"
                + " no_disturb INTEGER DEFAULT 0, member_uids TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insert(String table, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 when the row cannot be inserted.
        return getWritableDatabase().insert(table, null, values);
    }

    public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // True only when at least one row matched; updating a missing row gives false, not an
        // error.
        return getWritableDatabase().update(table, values, whereClause, whereArgs) > 0;
    }

    public boolean delete(String table, String whereClause, String[] whereArgs) {
        return getWritableDatabase().delete(table, whereClause, whereArgs) > 0;
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
                        String orderBy) {
        // having is always passed as null, so only grouping and ordering can be set.
        return getReadableDatabase().query(table, columns, selection, selectionArgs, groupBy, null, orderBy);
    }

    public Cursor rawQuery(String sql, String[] args) {
        // The returned cursor belongs to the caller to close.
        return getReadableDatabase().rawQuery(sql, args);
    }

    public void execSQL(String sql) {
        getWritableDatabase().execSQL(sql);
    }

    /**
     * These three calls follow SQLite's order: begin, setTransactionSuccessful once the work
     * succeeds, then end in a finally. End commits only if the transaction was marked successful.
     */
    public void beginTransaction() {
        getWritableDatabase().beginTransaction();
    }

    public void setTransactionSuccessful() {
        getWritableDatabase().setTransactionSuccessful();
    }

    public void endTransaction() {
        getWritableDatabase().endTransaction();
    }

    public Task<Long> insertAsync(Task<?> precedent, final String table, final ContentValues values) {
        return after(precedent, new Continuation<Object, Long>() {
            @Override
            public Long then(Task<Object> task) {
                // The precedent's result is never read; the precedent only decides when this
                // insert runs.
                return insert(table, values);
            }
        });
    }

    public Task<Boolean> updateAsync(Task<?> precedent, final String table, final ContentValues values,
                                     final String whereClause, final String[] whereArgs) {
        return after(precedent, new Continuation<Object, Boolean>() {
            @Override
            public Boolean then(Task<Object> task) {
                return update(table, values, whereClause, whereArgs);
            }
        });
    }

    public Task<Boolean> deleteAsync(Task<?> precedent, final String table, final String whereClause,
                                     final String[] whereArgs) {
        return after(precedent, new Continuation<Object, Boolean>() {
            @Override
            public Boolean then(Task<Object> task) {
                return delete(table, whereClause, whereArgs);
            }
        });
    }

    public Task<Cursor> queryAsync(Task<?> precedent, final String table, final String selection,
                                   final String[] selectionArgs) {
        return after(precedent, new Continuation<Object, Cursor>() {
            @Override
            public Cursor then(Task<Object> task) {
                // No column list, grouping or order is given, so every column of the matching rows
                // comes back in no set order.
                return query(table, null, selection, selectionArgs, null, null);
            }
        });
    }

    public Task<Cursor> rawQueryAsync(Task<?> precedent, final String sql, final String[] args) {
        return after(precedent, new Continuation<Object, Cursor>() {
            @Override
            public Cursor then(Task<Object> task) {
                return rawQuery(sql, args);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <R> Task<R> after(Task<?> precedent, Continuation<Object, R> work) {
        // The cast lets one helper chain on a task of any result type; none of these continuations
        // reads that result. Passing the executor puts the work on the single database thread.
        return ((Task<Object>) precedent).continueWith(work, executor);
    }
}
