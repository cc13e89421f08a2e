/*
 * Wraps every basic database operation (insert, delete, update, query, raw SQL, execute and
 * transactions) behind a readiness gate: each call first asks SdkState.isReady with a label from
 * the decoded strings table. Only when that check passes does it fetch the shared Database from
 * DatabaseManager for JMessageGlobal.appContext and forward the arguments. Otherwise it returns a
 * neutral value (0, false, null, or an already-completed Task holding one) without touching
 * storage. The async variants pass an already-completed Task.forResult(null) as the first argument
 * to the Database async methods. runInTransaction runs a caller-supplied body on Database.executor
 * between beginTransaction and endTransaction.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.conversation2.db.Database;
import cn.jpush.im.android.conversation2.db.DatabaseManager;
import cn.jpush.im.android.message.SdkState;
import cn.jpush.im.android.tasks.Task;

import java.util.concurrent.Callable;

public final class DbHelper {
    /**
     * Nine labels, filled once by the static block below. Index 0 is used by insert, 7 by
     * insertAsync, 2 by both deletes, 8 by update, 3 by updateAsync, 6 by the table query, 1 by
     * both raw queries, 4 by execute and 5 by runInTransaction.
     */
    private static final String[] strings;

    static {
        // Decodes the string table; each character is XORed with a repeating five-value key.
        String[] decoded = new String[9];
        // slot is the array index the next decoded value is written to, and step selects which
        // literal follows. Starting step at -1 routes the first result through the default branch
        // into slot 0.
        int slot = 0;
        String encoded = "\034BM\0245\001\014";
        int step = -1;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int state;
            // A literal of length 0 or 1 starts straight in the decoding state. Longer ones first
            // pass the end-of-string check, which fails at pos 0 and switches to decoding; after
            // that each round decodes one character and then re-checks.
            if (length <= 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    while (true) {
                        char c = buffer[pos];
                        int key;
                        // The key depends only on the character's position modulo 5. For example,
                        // position 7 gives 7 % 5 = 2 and key 62, and position 10 gives 0 and key
                        // 117.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 117;
                                break;
                            case 1:
                                key = 44;
                                break;
                            case 2:
                                key = 62;
                                break;
                            case 3:
                                key = 113;
                                break;
                            default:
                                key = 71;
                                break;
                        }
                        // Characters are rewritten in place in chars, so once pos reaches length
                        // the array holds the decoded text.
                        buffer[pos] = (char) (key ^ c);
                        pos = keyIndex + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyIndex = pos;
                        pos = length;
                    }
                    state = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // Each case stores the finished value in the current slot, then loads the next
                    // literal and advances slot and step by one. The order runs default into slot
                    // 0, then cases 0 to 6 into slots 1 to 7.
                    switch (step) {
                        case 0:
                            decoded[slot] = value;
                            slot = 2;
                            encoded = "\021IR\0243\020\014";
                            step = 1;
                            continue outer;
                        case 1:
                            decoded[slot] = value;
                            slot = 3;
                            encoded = "\000\134Z\0203\020mM\010)\026\014";
                            step = 2;
                            continue outer;
                        case 2:
                            decoded[slot] = value;
                            slot = 4;
                            encoded = "\020T[\022\024$`";
                            step = 3;
                            continue outer;
                        case 3:
                            decoded[slot] = value;
                            slot = 5;
                            encoded = "\007YP8)!^_\0374\024OJ\030(\033";
                            step = 4;
                            continue outer;
                        case 4:
                            decoded[slot] = value;
                            slot = 6;
                            encoded = "\004Y[\003>U";
                            step = 5;
                            continue outer;
                        case 5:
                            decoded[slot] = value;
                            slot = 7;
                            encoded = "\034BM\0245\001mM\010)\026\014";
                            step = 6;
                            continue outer;
                        case 6:
                            decoded[slot] = value;
                            slot = 8;
                            encoded = "\000\134Z\0203\020\014";
                            step = 7;
                            continue outer;
                        case 7:
                            decoded[slot] = value;
                            // strings is assigned only here, after slot 8 is filled, so the field
                            // never refers to a partly filled array.
                            strings = decoded;
                            break outer;
                        default:
                            decoded[slot] = value;
                            slot = 1;
                            encoded = "\007MI 2\020^G";
                            step = 0;
                            continue outer;
                    }
                }
                state = 0;
            }
        }
    }

    /**
     * The readiness label is strings[0] with the table name appended. A rejected check returns 0,
     * the same value a failed insert could return, so callers cannot tell "not run" from "no row".
     */
    protected static long insert(String table, ContentValues values) {
        return SdkState.isReady(strings[0] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().insert(table, values) : 0L;
    }

    /**
     * When not ready, this returns a completed Task holding 0L instead of running the insert.
     */
    protected static Task<Long> insertAsync(String table, ContentValues values) {
        return SdkState.isReady(strings[7] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().insertAsync(Task.forResult(null), table, values) : Task.forResult(0L);
    }

    /**
     * Returns false, not an exception, when the readiness check rejects.
     */
    protected static boolean delete(String table, String whereClause, String[] whereArgs) {
        return SdkState.isReady(strings[2] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().delete(table, whereClause, whereArgs) : false;
    }

    protected static Task<Boolean> deleteAsync(String table, String whereClause, String[] whereArgs) {
        return SdkState.isReady(strings[2] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().deleteAsync(Task.forResult(null), table, whereClause, whereArgs) : Task.forResult(false);
    }

    /**
     * Public, unlike the other single-operation helpers, and gated by its own label strings[8]
     * rather than the strings[3] used by updateAsync.
     */
    public static boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return SdkState.isReady(strings[8] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().update(table, values, whereClause, whereArgs) : false;
    }

    protected static Task<Boolean> updateAsync(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return SdkState.isReady(strings[3] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().updateAsync(Task.forResult(null), table, values, whereClause, whereArgs) : Task.forResult(false);
    }

    /**
     * May return null when not ready, so callers must check for null and close any cursor they
     * receive.
     */
    protected static Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String orderBy) {
        return SdkState.isReady(strings[6] + table) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().query(table, columns, selection, selectionArgs, groupBy, orderBy) : null;
    }

    /**
     * The readiness label here is strings[1] alone; unlike the table helpers, nothing from the SQL
     * is appended.
     */
    protected static Cursor query(String sql, String[] args) {
        return SdkState.isReady(strings[1]) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().rawQuery(sql, args) : null;
    }

    protected static Task<Cursor> queryAsync(String sql, String[] args) {
        return SdkState.isReady(strings[1]) ? DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().rawQueryAsync(Task.forResult(null), sql, args) : Task.forResult(null);
    }

    /**
     * When not ready, this does nothing and gives the caller no signal.
     */
    protected static void execute(String sql) {
        if (SdkState.isReady(strings[4])) {
            DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase().execSQL(sql);
        }

    }

    /**
     * If the readiness check rejects, this returns a completed Task and the transaction body is
     * never called.
     */
    public static Task<Void> runInTransaction(final DbHelper.Transaction transaction) {
        return !SdkState.isReady(strings[5]) ? Task.forResult(null) : Task.call(new Callable<Void>() {
            public Void call() throws Exception {
                Database database = DatabaseManager.getInstance(JMessageGlobal.appContext).getDatabase();
                database.beginTransaction();

                try {
                    // execute runs synchronously on the executor thread, and its Task is inspected
                    // only once, right away. A failure aborts the transaction only if it is
                    // already recorded when execute returns; a null Task counts as success.
                    Task<Void> body = transaction.execute();
                    if (body != null && body.getError() != null) {
                        // Throwing here skips setTransactionSuccessful, so the finally block ends
                        // the transaction without marking it successful, and the exception leaves
                        // call.
                        throw body.getError();
                    }
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                return null;
            }
        }, Database.executor);
    }

    /**
     * The caller supplies the transaction body through this callback; runInTransaction invokes it
     * between beginTransaction and endTransaction.
     */
    public interface Transaction {
        Task<Void> execute();
    }
}
