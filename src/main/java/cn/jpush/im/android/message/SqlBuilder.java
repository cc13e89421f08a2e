package cn.jpush.im.android.message;

/**
 * Builds SQL pieces whose values are bound as parameters.
 */
public final class SqlBuilder {
    private SqlBuilder() {
    }

    /** "a = ? AND b = ?" for the columns given. */
    public static String buildSelection(String[] columns) {
        StringBuilder sb = new StringBuilder();
        for (String column : columns) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(column).append(" = ?");
        }
        return sb.toString();
    }
}
