/*
 * Stores and reads message id rows in a table whose name each caller passes in, with every
 * database call going through DbHelper. The class's static `strings` table is filled at class
 * load, so it is ready before any method runs; its entries serve as column keys, an ordering
 * argument and SQL fragments. saveIdPair writes one row asynchronously. syncMessages writes a
 * batch inside one transaction and keeps the conversation's in-memory id set in step with the rows
 * it inserts. deleteMessages runs one statement assembled around the table name, and
 * loadMessageIds reads one column of every row back into a set.
 */
package cn.jpush.im.android.conversation2;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public final class MessageDb {
    private static final String[] strings;
    static {
        // Fills the six slots in a fixed order: the first pass goes through the default branch
        // into slot 0, then k = 0..4 store into slots 1..5. Each branch also sets the next literal
        // to turn into plain text and the slot that will receive it; case 4 leaves the loop.
        String[] as = new String[6];
        int j = 0;
        String s = "U\030ZB1T\042EG3y\024L";
        int k = -1;
        decode:
        while (true) {
            char[] ac = s.toCharArray();
            int i1 = ac.length;
            int pos = 0;
            // each character is XORed with a key cycling over five values
            do {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 38;
                        break;
                    case 1:
                        key = 125;
                        break;
                    case 2:
                        key = 40;
                        break;
                    case 3:
                        key = 52;
                        break;
                    default:
                        key = 84;
                        break;
                }
                ac[pos] = (char) (key ^ ac[pos]);
                pos++;
            } while (pos < i1);
            s = new String(ac).intern();
            // k selects which slot receives the string just produced and which literal comes next;
            // it starts at -1 so that the first pass takes the default branch.
            switch (k) {
                case 0: {
                    as[j] = s;
                    j = 2;
                    s = "\006*`q\006c]Z[#O\031\010z\033r]azt\016.mx\021e)\010y\035hUZ[#O\031\001\024\022t2e\024";
                    k = 1;
                    break;
                }
                case 1: {
                    as[j] = s;
                    j = 3;
                    s = "b8dq\000c]nf\033k]";
                    k = 2;
                    break;
                }
                case 2: {
                    as[j] = s;
                    j = 4;
                    s = "\006:z{\001v]jmtU\030ZB1T\042EG3y\024L\035";
                    k = 3;
                    break;
                }
                case 3: {
                    as[j] = s;
                    j = 5;
                    s = "K\016Ok=B";
                    k = 4;
                    break;
                }
                case 4: {
                    as[j] = s;
                    break decode;
                }
                default: {
                    as[j] = s;
                    j = 1;
                    s = "U\030ZB1T\042EG3y\024L";
                    k = 0;
                    break;
                }
            }
        }
        strings = as;
    }

    /**
     * The Long in the Task is whatever DbHelper.insertAsync yields; this method adds nothing to
     * it. The row gets serverMsgId under the key strings[0], which loadMessageIds reads back, and
     * newMsgId under strings[5].
     */
    public static Task<Long> saveIdPair(long serverMsgId, long newMsgId, String table) {
        final ContentValues cv = new ContentValues();
        cv.put(strings[0], serverMsgId);
        cv.put(strings[5], newMsgId);
        return DbHelper.insertAsync(table, cv);
    }

    /**
     * Every insert and every conv.addMsgId call happens inside the single transaction passed to
     * DbHelper.runInTransaction. trimMsgIdSet runs once before the loop, so the ids added below
     * come after the trim.
     */
    public static Task<Void> syncMessages(final ConversationImpl conv, final Collection<ChatMessage> messages, final String table) {
        return DbHelper.runInTransaction(new DbHelper.Transaction() {
            @Override
            public final Task<Void> execute() {
                conv.trimMsgIdSet();
                for (ChatMessage msg : messages) {
                    long id = msg.getServerMessageId();
                    long createTime = msg.getCreateTime();
                    ContentValues cv = new ContentValues();
                    // Inside this anonymous class, `strings` is the class's own two-entry table,
                    // not the outer MessageDb one, so these keys are independent of the outer
                    // slots.
                    cv.put(strings[1], id);
                    cv.put(strings[0], createTime);
                    DbHelper.insert(table, cv);
                    // The server id goes into the conversation's set only after its row has been
                    // handed to DbHelper.insert.
                    conv.addMsgId(id);
                }
                // A null Task is returned; the transaction's work is the synchronous inserts
                // above.
                return null;
            }

            private static final String[] strings;
            static {
                // Two passes: j = -1 takes the default branch, which stores slot 0 and loads the
                // second literal; j = 0 then stores slot 1 and leaves the loop.
                String[] as = new String[2];
                String s = "#%'\024'%\0106\034>%";
                int j = -1;
                int k = 0;
                decode:
                while (true) {
                    char[] ac = s.toCharArray();
                    int l = ac.length;
                    int i1 = 0;
                    // each character is XORed with a key cycling over five values
                    do {
                        int key;
                        switch (i1 % 5) {
                            case 0: {
                                key = 64;
                                break;
                            }
                            case 1: {
                                key = 87;
                                break;
                            }
                            case 2: {
                                key = 66;
                                break;
                            }
                            case 3: {
                                key = 117;
                                break;
                            }
                            default: {
                                key = 83;
                                break;
                            }
                        }
                        ac[i1] = (char) (key ^ ac[i1]);
                        i1++;
                    } while (i1 < l);
                    s = new String(ac).intern();
                    switch (j) {
                        case 0: {
                            as[k] = s;
                            break decode;
                        }
                        default: {
                            as[k] = s;
                            s = "320\00362\010/\0064\037>&";
                            k = 1;
                            j = 0;
                            break;
                        }
                    }
                }
                strings = as;
            }
        });
    }

    /**
     * Builds the statement strings[3] + table + strings[2] + table + strings[4], with the table
     * name appearing twice. The name is pasted into the SQL text as is, so it must be a valid
     * table name.
     */
    public static void deleteMessages(String table) {
        StringBuilder s = new StringBuilder(strings[3]);
        s.append(table);
        s.append(strings[2]);
        s.append(table);
        s.append(strings[4]);
        DbHelper.execute(s.toString());
    }

    public static Set<Long> loadMessageIds(String table) {
        final Set<Long> ids = new HashSet<Long>();
        // Rows are requested ordered by strings[1], but the result goes into a HashSet, so that
        // order is not kept and equal values collapse into one entry.
        Cursor cursor = DbHelper.query(table, null, null, null, strings[1], null);
        // A null cursor or an empty result gives an empty set. Any cursor that was opened is
        // closed on both branches, and the finally block closes it even if reading throws.
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    ids.add(cursor.getLong(cursor.getColumnIndex(strings[0])));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ids;
    }

}
