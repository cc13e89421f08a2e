package cn.jpush.im.android.api.content;

import com.google.gson.annotations.SerializedName;

/**
 * An image, voice, video or file: where it is fetched from and, once downloaded, where it is kept.
 */
public class MediaContent extends MessageContent {
    @SerializedName("media_url")
    private String mediaUrl;
    @SerializedName("local_path")
    private String localPath;

    public MediaContent(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
