/*
 * Downloads a message's image or voice media on the background executor into a per-kind folder
 * under the app's files directory. It then points the content at the local file, marks the message
 * received and rewrites it in its conversation. On success the callback gets code 0 and the File;
 * when copying throws, it gets DOWNLOAD_FAILED with the exception's text and no file. fromSync
 * only changes the log line.
 */
package cn.jpush.im.android.message.media;

import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.utils.CallbackHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Fetches a message's media from the location the message names into the app's files; the content then
 * points at the local file and the stored message says so.
 */
public class MediaDownloader {
    private static final String TAG = "MediaDownloader";
    public static final int DOWNLOAD_FAILED = 871310;

    public void downloadImage(ChatMessage message, DownloadCompletionCallback callback, boolean fromSync) {
        download(message, "images", callback, fromSync);
    }

    public void downloadVoice(ChatMessage message, DownloadCompletionCallback callback, boolean fromSync) {
        download(message, "voice", callback, fromSync);
    }

    private void download(final ChatMessage message, final String folder, final DownloadCompletionCallback callback,
                          final boolean fromSync) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() {
                MediaContent content = (MediaContent) message.getContent();
                // The file name joins the server message id and the last path part of the media
                // URL, so id 42 with a URL ending in a.jpg gives 42_a.jpg in the folder.
                File file = new File(new File(JMessageGlobal.appContext.getFilesDir(), folder),
                        message.getServerMessageId() + "_" + new File(content.getMediaUrl()).getName());
                try {
                    copy(content.getMediaUrl(), file);
                } catch (Exception e) {
                    Logger.errorWithException(TAG, "download failed: " + content.getMediaUrl(), e);
                    CallbackHelper.invoke(callback, DOWNLOAD_FAILED, e.toString(), (Object) null);
                    return null;
                }
                content.setLocalPath(file.getAbsolutePath());
                message.setStatus(MessageStatus.receive_success);
                ConversationImpl conv = ConversationManager.getInstance()
                        .getConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                // When no conversation is found, the message is changed in memory only.
                if (conv != null) {
                    conv.updateMessage(message);
                }
                Logger.debug(TAG, (fromSync ? "synced" : "online") + " media kept at " + file);
                CallbackHelper.invoke(callback, 0, "", file);
                return null;
            }
        }, Task.backgroundExecutor);
    }

    private static void copy(String url, File file) throws Exception {
        File folder = file.getParentFile();
        // The folder is made on first use; isDirectory is checked first because mkdirs returns
        // false when the folder already exists.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of stream; try-with-resources
            // closes both streams even when a read or write throws.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
