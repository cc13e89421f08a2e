package cn.jpush.im.android.conversation2.sql;

/**
 * The statement that makes a conversation's session table: each message's server id, its local id and its time.
 */
public final class SessionTableSql {
    private SessionTableSql() {
    }

    public static String build(String tableName) {
        return "CREATE TABLE IF NOT EXISTS " + tableName
                + " (server_msg_id INTEGER, msg_id INTEGER, create_time INTEGER)";
    }
}
