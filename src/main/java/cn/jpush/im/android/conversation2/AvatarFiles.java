/*
 * Deletes a file or a whole folder tree, removing each child depth-first before the folder itself.
 */
package cn.jpush.im.android.conversation2;

import java.io.File;

/**
 * Removes avatar files and folders kept on the device.
 */
final class AvatarFiles {
    private AvatarFiles() {
    }

    static boolean delete(String path) {
        return deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        // Only the result for the path itself is returned. Failures on children are ignored, and
        // any child left behind makes this delete fail.
        return file.delete();
    }
}
