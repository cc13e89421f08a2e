/*
 * Holds one user's profile and relationship settings, filled by gson from the annotated keys or
 * field by field through the setters. Beyond plain accessors it derives three things: a gender
 * string that reads as empty instead of null, an avatar file only when its path points at an
 * existing file, and a display name chosen from note name, nickname and user name. updateFrom
 * merges another copy into this one. It always copies the profile fields, and copies the
 * blacklist, no-disturb and friend/note fields only when the caller's flags allow it.
 */
package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;

import com.google.gson.annotations.SerializedName;

import java.io.File;

/**
 * A user as the server describes it (parsed by gson) and as the user table keeps it.
 */
public class UserInfoImpl extends UserInfo {
    @SerializedName("uid")
    private long userID;
    @SerializedName("username")
    private String userName;
    @SerializedName("appkey")
    private String appKey;
    private String nickname;
    @SerializedName("note_name")
    private String notename;
    @SerializedName("note_text")
    private String noteText;
    private String signature;
    @SerializedName("gender")
    private String genderString = "";
    /**
     * transient keeps gson from reading or writing this enum. After parsing it stays unknown until
     * setGender is called, and only genderString comes from the "gender" key.
     */
    private transient Gender gender = Gender.unknown;
    private String region;
    private String address;
    private String avatar;
    @SerializedName("avatar_path")
    private String avatarPath;
    private int star;
    private int blacklist;
    @SerializedName("no_disturb")
    private int noDisturb;
    @SerializedName("is_friend")
    private boolean friend;

    @Override
    public long getUserID() {
        return userID;
    }

    public void setUserID(long userID) {
        this.userID = userID;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    @Override
    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    public String getNotename() {
        return notename;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /** The gender as the server and the user table write it; never null. */
    public String getGenderString() {
        // The setter accepts null, which is why the null check sits in this getter instead.
        return genderString == null ? "" : genderString;
    }

    public void setGenderString(String genderString) {
        this.genderString = genderString;
    }

    public Gender getGender() {
        return gender;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarPath() {
        return avatarPath;
    }

    public void setAvatarPath(String avatarPath) {
        this.avatarPath = avatarPath;
    }

    /** The avatar file kept on this device, or null when there is none. */
    @Override
    public File getAvatarFile() {
        // TextUtils.isEmpty covers both null and "", so no File is built from a missing path.
        if (TextUtils.isEmpty(avatarPath)) {
            return null;
        }
        File file = new File(avatarPath);
        // A stored path whose file has been removed also yields null. Callers can therefore treat
        // null as "no local avatar" whatever avatarPath holds.
        return file.exists() ? file : null;
    }

    public int getStar() {
        return star;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    @Override
    public int getNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public boolean isFriend() {
        return friend;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    /** The note name when asked for and set, else the nickname, else the user name. */
    public String resolveDisplayName(boolean preferNoteName) {
        // With preferNoteName false the note name is skipped even when set. Example: with note
        // name "Al", nickname "Alan" and user name "alan01", true gives "Al" and false gives
        // "Alan".
        if (preferNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        // An empty nickname falls through to userName, which is returned even if it too is null or
        // empty.
        return !TextUtils.isEmpty(nickname) ? nickname : userName;
    }

    /** Takes what another copy of this user holds; the flagged fields only where the flags say, as the table does. */
    public void updateFrom(UserInfoImpl other, boolean blacklistFlag, boolean noDisturbFlag, boolean noteFlag) {
        // userID is left as it is: this object keeps its own id whatever other holds.
        userName = other.userName;
        appKey = other.appKey;
        nickname = other.nickname;
        signature = other.signature;
        // The string and enum forms of gender are copied together, so they agree here exactly as
        // far as they agreed in other.
        genderString = other.genderString;
        gender = other.gender;
        region = other.region;
        address = other.address;
        avatar = other.avatar;
        avatarPath = other.avatarPath;
        star = other.star;
        // With a flag false, the matching field keeps its current value. Example: updateFrom(u,
        // false, true, false) changes noDisturb but leaves blacklist, friend, notename and
        // noteText untouched.
        if (blacklistFlag) {
            blacklist = other.blacklist;
        }
        if (noDisturbFlag) {
            noDisturb = other.noDisturb;
        }
        // One flag covers three fields, so friend status always moves together with the note name
        // and note text.
        if (noteFlag) {
            friend = other.friend;
            notename = other.notename;
            noteText = other.noteText;
        }
    }

    @Override
    public String toString() {
        // Prints only the id, user name, app key and nickname; the other profile fields stay out
        // of logs.
        return "UserInfo{uid=" + userID + ", username=" + userName + ", appkey=" + appKey + ", nickname=" + nickname + "}";
    }
}
