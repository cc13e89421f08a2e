/*
 * Checks that each listed class can be loaded and initialized, that it declares exactly one static
 * String[] field, and that no entry of that array is null or empty.
 */
package cn.jpush.im.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StringTablesTest {
    /**
     * Each name is relative to the package prefix added when the class is loaded. A part after $
     * is the binary name of a nested or anonymous class, which Class.forName accepts as written.
     */
    private static final String[] CLASSES = {
            "conversation2.ConversationStore", "conversation2.ConversationStore$UserInfoCallback",
            "conversation2.ConversationStore$ExistsCheck", "conversation2.ConversationStore$InsertCallback",
            "conversation2.DbHelper", "conversation2.GroupMemberDao",
            "conversation2.MessageDb", "conversation2.MessageDb$1", "conversation2.UserDao",
            "conversation2.UserListTransaction", "conversation2.UserManager", "message.CallbackRegistry",
            "message.MessageUtil", "net.request.CommandTask", "net.request.Packet", "common.MessageNotifier",
            "common.MessageNotifier$3", "common.MessageNotifier$DownloadCallback"};

    @Test
    public void everyTableLoadsWithNoEmptyEntry() throws Exception {
        ClientTestEnv.init();
        for (String name : CLASSES) {
            // Passing true runs the class's static initializers, so each array read below already
            // holds the values those initializers assign.
            Class<?> type = Class.forName("cn.jpush.im.android." + name, true, getClass().getClassLoader());
            int tables = 0;
            for (Field field : type.getDeclaredFields()) {
                // Only static String[] fields count; instance arrays and other static fields are
                // skipped. field.get(null) works only because the field is static, and
                // setAccessible allows private fields to be read.
                if (field.getType() == String[].class && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    for (String entry : (String[]) field.get(null)) {
                        // The class name is the failure message, so a failing run shows which
                        // class holds the bad entry.
                        assertFalse(name, entry == null || entry.isEmpty());
                    }
                    tables++;
                }
            }
            // Zero tables or more than one both fail for that class.
            assertTrue(name, tables == 1);
        }
    }
}
