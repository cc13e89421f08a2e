/*
 * What an app sees of a group: id, name and do-not-disturb value.
 */
package cn.jpush.im.android.api.model;

public abstract class GroupInfo {
    public abstract long getGroupID();

    public abstract String getGroupName();

    public abstract int getNoDisturb();
}
