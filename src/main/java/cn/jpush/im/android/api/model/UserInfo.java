/*
 * What an app sees of a user: id, names, avatar file and do-not-disturb value, plus a three-valued
 * gender.
 */
package cn.jpush.im.android.api.model;

import java.io.File;

public abstract class UserInfo {
    public enum Gender {
        male, female, unknown
    }

    public abstract long getUserID();

    public abstract String getUserName();

    public abstract String getNickname();

    public abstract String getNotename();

    public abstract File getAvatarFile();

    public abstract int getNoDisturb();
}
