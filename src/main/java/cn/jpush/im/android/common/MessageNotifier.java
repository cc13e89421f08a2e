/*
 * Turns incoming chat messages into conversation updates, EventBus events and system
 * notifications. Online messages arrive through onMessageReceived, which runs handleOnlineMessage
 * on a background executor, and synced batches come through handleSyncMessages. Both paths go
 * through downloadThenDispatch, which fetches image or voice media first and lets the download
 * callback dispatch, or dispatches other content at once. dispatch either queues a PendingMessage
 * while the notifier is not running or calls process, which fetches missing group or user info,
 * updates the conversation, posts an event and may show a notification. start drains the queue on
 * a new thread, and stop cancels notifications, clears the running flag and empties the queue.
 */
package cn.jpush.im.android.common;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.JMessageGlobal;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.tasks.Task;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation.GroupInfoImpl;
import cn.jpush.im.android.conversation.UserInfoImpl;
import cn.jpush.im.android.conversation2.ConversationManager;
import cn.jpush.im.android.conversation2.GroupManager;
import cn.jpush.im.android.conversation2.UserManager;
import cn.jpush.im.android.protocol.im.ImProtocol;
import cn.jpush.im.android.message.SdkState;
import cn.jpush.im.android.message.JsonUtil;
import cn.jpush.im.android.message.Logger;
import cn.jpush.im.android.message.MessageUtil;
import cn.jpush.im.android.message.media.MediaDownloader;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageNotifier {
	/**
	 * Text table filled by the static initializer at the end of the class. Entries are used by
	 * index as log tags and messages, a format pattern, the system service name, and the intent
	 * action and extra keys.
	 */
	static final String[] strings;
	/**
	 * Time in milliseconds of the last notification that was allowed its configured sound and
	 * vibration. It starts at 0, so the first notification is never throttled.
	 */
	private long lastNotifyTime = 0;
	private MessageNotifier() {
		
	}
	/**
	 * Lazy singleton. The lock makes concurrent first calls share one instance. Construction reads
	 * JMessageGlobal.context for the notification manager and app info, so the context must be set
	 * before the first call.
	 */
	public static synchronized MessageNotifier getInstance(){
		if(instance == null){
			instance = new MessageNotifier();
		}
		return instance;
	}
	
	private static MessageNotifier instance;
	
	/**
	 * Gates dispatch: while false, messages are queued instead of processed. It is set by start
	 * and cleared by stop.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	
	/**
	 * Holds PendingMessage entries while not running. dispatch adds to it, start's thread drains
	 * it, and stop clears it.
	 */
	private NotifyQueue pendingQueue = new NotifyQueue();

    private NotificationManager notificationManager = (NotificationManager) JMessageGlobal.context.getSystemService(MessageNotifier.strings[34]);
    
	private ApplicationInfo appInfo = JMessageGlobal.context.getApplicationInfo();

	/**
	 * Returns null without dispatching when the SDK state check fails. Otherwise it parses the
	 * UTF-8 body JSON into a message and passes it on with fromSync false. The returned message
	 * may still be waiting for its media download when this returns.
	 */
	private ChatMessage handleOnlineMessage(ImProtocol.ChatMsg msg, boolean showNotification, boolean updateConversation) {
		ChatMessage result = null;
		Message message = null;
		if (!SdkState.isReady(strings[6])) {
			Logger.warn(strings[0], strings[9]);
		} else {
			ImProtocol.MsgBody body = msg.getBody();
			Logger.debug(strings[0], new StringBuilder(strings[8]).append(body.getContent().toStringUtf8()).toString());
			if (msg != null) {
				// A message whose sender uid equals this client's uid is marked as sent. process
				// only notifies for received messages, so the user's own messages from another
				// device update the conversation silently.
				MessageDirect direct = msg.getFromUid() == ClientConfig.getUid() ? MessageDirect.send
						: MessageDirect.receive;
				message = MessageUtil.createMessageFromJson(msg.getBody().getContent().toStringUtf8(), direct, msg.getCreateTime(),
						msg.getMsgId());
			} else {
				Logger.error(strings[10], strings[7]);
				MessageEvent event = new MessageEvent(871315, strings[11], null);
				EventBus.getDefault().post(event);
			}
			result = (ChatMessage) message;
			downloadThenDispatch(result, showNotification, updateConversation, false);
		}
		return result;
	}

	/**
	 * Posts a MessageEvent with code 0 carrying the message to the default EventBus, so
	 * subscribers see each new message that updates a conversation.
	 */
	public static void postMessageEvent(Message message) {
		MessageEvent event = new MessageEvent(0, strings[3], message);
		EventBus.getDefault().post(event);
	}

	// Until start() is called, messages wait in the queue
	private synchronized void dispatch(ChatMessage message, boolean showNotification, boolean updateConversation) {
		// Uses the same instance lock as start, so checking the flag and enqueuing cannot
		// interleave with start setting the flag.
		if (!running.get()) {
			Logger.debug(strings[0], new StringBuilder(strings[33]).append(pendingQueue.size).toString());
			pendingQueue.enqueue(new PendingMessage(message, showNotification, updateConversation));
		} else {
			Logger.debug(strings[0], strings[32]);
			process(message, showNotification, updateConversation);
		}
	}

	/**
	 * Image and voice messages are handed to MediaDownloader, and DownloadCallback dispatches them
	 * when the download completes. Every other content type, including video and file, is
	 * dispatched immediately with no download.
	 */
	private void downloadThenDispatch(ChatMessage message, boolean showNotification, boolean updateConversation,
			boolean fromSync) {
		MediaDownloader downloader = new MediaDownloader();
		switch (message.getContentType()) {
			case image:
				downloader.downloadImage(message, new DownloadCallback(message, showNotification, updateConversation), fromSync);
				break;
			case voice:
				downloader.downloadVoice(message, new DownloadCallback(message, showNotification, updateConversation), fromSync);
				break;
			default:
				dispatch(message, showNotification, updateConversation);
				break;
		}
	}

	/**
	 * Runs once a message is ready, either directly from dispatch or from the queue-draining
	 * thread. It refreshes missing target data, optionally updates the conversation and posts an
	 * event, then decides whether and how to notify.
	 */
	private void process(ChatMessage message, boolean showNotification, boolean updateConversation) {
		ConversationImpl conversation = ConversationManager.getInstance()
				.getConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
		if (conversation != null) {
			switch (conversation.getType()) {
				case group:
					{
						long groupId;
						try {
							// A group target id must parse as a long. If it does not, the method
							// returns early, which also skips the conversation update and the
							// notification.
							groupId = Long.parseLong(conversation.getTargetId());
						} catch (NumberFormatException e) {
							Logger.error(strings[0], strings[2]);
							return;
						}
						GroupInfoImpl groupInfo = GroupManager.getGroupInfo(groupId);
						// The info and member fetches are sent with no callback and are not
						// awaited. This message is still processed right away with whatever group
						// info is already cached.
						if (groupInfo == null) {
							new GetGroupInfoTask(groupId, null, false).send();
							break;
						}
						List<Long> memberUids = groupInfo.getMemberUids();
						if (memberUids != null && !memberUids.isEmpty()) {
							break;
						}
						new GetGroupMembersTask(groupId, null, false, true).send();
						break;
					}
				case single:
					{
						// For a single chat, user info is fetched only when it is not cached under
						// this name and app key.
						if (UserManager.getUserByName(conversation.getTargetId(), conversation.getTargetAppKey()) == null) {
							new GetUserInfoTask(conversation.getTargetId(), conversation.getTargetAppKey(), null, false, false).send();
						}
						break;
					}
				default:
					break;
			}
			// The online path passes true here. The sync path always passes false, so synced
			// messages neither update the latest message nor post an event through this method.
			if (updateConversation) {
				conversation.updateLatestMessage(message.getServerMessageId().longValue(), message.getCreateTime());
				postMessageEvent(message);
			}
			if (showNotification && message.getDirect() == MessageDirect.receive) {
				int noDisturbGlobal = ClientConfig.getNoDisturbGlobal();
				ConversationType targetType = message.getTargetType();
				String conversationKey;
				int noDisturb;
				// The key matches the format of JMessageGlobal.currentChattingTarget: a single
				// chat with target "alice" and app key "k1" gives "alicek1", while a group uses
				// only its id.
				if (ConversationType.single == targetType) {
					conversationKey = message.getTargetID() + message.getTargetAppKey();
					noDisturb = ((UserInfo) message.getTargetInfo()).getNoDisturb();
				} else {
					conversationKey = message.getTargetID();
					noDisturb = ((GroupInfo) message.getTargetInfo()).getNoDisturb();
				}
				// No notification for the current chatting target
				if (1 != noDisturbGlobal && 1 != noDisturb && !conversationKey.equals(JMessageGlobal.currentChattingTarget)) {
					// A value of 1 in either the global or the per-target no-disturb setting
					// suppresses the notification. A notification flag of 0 disables it entirely,
					// and custom-content messages never notify.
					int notifyFlag = ClientConfig.getNotificationFlag();
					if (notifyFlag != 0 && message != null && message.getContentType() != ContentType.custom) {
						long now = System.currentTimeMillis();
						// Within 5 seconds of the last notification: no sound and no vibration
						if (Math.abs(now - lastNotifyTime) < 5000L) {
							// Throttled messages do not update lastNotifyTime, so the window
							// counts from the last full notification. With notifications at 0 s, 3
							// s and 6 s, the second is silent and the third is full, because it is
							// 6 s after the first. Math.abs also throttles when the clock has
							// moved backwards by less than 5 s.
							notifyFlag = 4;
						} else {
							lastNotifyTime = now;
						}
						Notification notification;
						// Flag 1 gives sound and vibration, 2 vibration only, 3 sound only, and 4
						// or any other value neither.
						switch (notifyFlag) {
							case 1:
								notification = buildNotification(message, true, true);
								break;
							case 2:
								notification = buildNotification(message, false, true);
								break;
							case 3:
								notification = buildNotification(message, true, false);
								break;
							case 4:
								notification = buildNotification(message, false, false);
								break;
							default:
								notification = buildNotification(message, false, false);
								break;
						}
						if (notification != null) {
							// The id is the hash of target id plus app key, so each conversation
							// has one notification slot that newer messages replace.
							// cancelNotification computes the same id.
							notificationManager.notify((message.getTargetID() + message.getTargetAppKey()).hashCode(), notification);
						}
					}
				}
			}
		} else {
			Logger.debug(strings[0], strings[1]);
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private Notification buildNotification(ChatMessage message, boolean withSound, boolean withVibrate) {
		ConversationImpl conversation = ConversationManager.getInstance()
				.getConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
		Notification notification;
		if (conversation == null) {
			Logger.info(strings[0], strings[16]);
			notification = null;
		} else {
			int unReadMsgCnt = conversation.getUnReadMsgCnt();
			ChatMessage latestMessage = (ChatMessage) conversation.getLatestMessage();
			UserInfoImpl fromUser = (UserInfoImpl) latestMessage.getFromUser();
			String fromName = latestMessage.getFromName();
			// The sender name is kept when it is non-empty and its flag is 1. Otherwise a
			// non-empty note name wins. If there is no note name, an empty name falls back to the
			// user's display name, or to the sender id when there is no user object. A non-empty
			// name with a flag other than 1 and no note name stays as it is.
			if (TextUtils.isEmpty(fromName) || latestMessage.getFromNameFlag().intValue() != 1) {
				if (fromUser != null && !TextUtils.isEmpty(fromUser.getNotename())) {
					fromName = fromUser.getNotename();
				} else if (TextUtils.isEmpty(fromName)) {
					if (fromUser != null) {
						fromName = fromUser.resolveDisplayName(false);
					} else {
						fromName = latestMessage.getFromID();
					}
				}
			}
			// The suffix is added only when more than one message is unread. With 3 unread
			// messages, strings[18] is formatted with 3; with 1 unread message the suffix is
			// empty.
			String unreadSuffix = unReadMsgCnt > 1 ? String.format(Locale.CHINA, strings[18], Integer.valueOf(unReadMsgCnt)) : "";
			String name;
			// A group title uses the group name, then the conversation title, then a fixed text. A
			// single chat uses the resolved sender name.
			if (ConversationType.group == conversation.getType()) {
				GroupInfoImpl targetInfo = (GroupInfoImpl) conversation.getTargetInfo();
				name = !TextUtils.isEmpty(targetInfo.getGroupName()) ? targetInfo.getGroupName()
						: !TextUtils.isEmpty(conversation.getTitle()) ? conversation.getTitle() : strings[19];
			} else {
				name = fromName;
			}
			String title = name + unreadSuffix;
			String contentText;
			String ticker;
			// Without custom notification JSON, the body is the sender name (prefixed with
			// strings[26] when the message mentions this user) plus a fixed per-type label. Text
			// messages show their own text instead of a label.
			if (latestMessage.getCustomNotificationJson() == null) {
				String prefix = (message.isAtMe() ? strings[26] : "") + fromName;
				switch (latestMessage.getContentType()) {
					case image:
						contentText = prefix + strings[27];
						ticker = prefix + strings[14];
						break;
					case voice:
						contentText = prefix + strings[22];
						ticker = prefix + strings[23];
						break;
					case text:
						contentText = prefix + ((TextContent) latestMessage.getContent()).getText();
						ticker = prefix + ((TextContent) latestMessage.getContent()).getText();
						break;
					case video:
						contentText = prefix + strings[12];
						ticker = prefix + strings[13];
						break;
					case file:
						contentText = prefix + strings[29];
						ticker = prefix + strings[24];
						break;
					case location:
						contentText = prefix + strings[30];
						ticker = prefix + strings[15];
						break;
					default:
						contentText = prefix + strings[31];
						ticker = prefix + strings[20];
						break;
				}
			} else {
				// Custom notification JSON replaces both texts: field a becomes the content text
				// and field b the ticker.
				NotificationText custom = JsonUtil.fromJson(latestMessage.getCustomNotificationJson(), new TypeToken<NotificationText>() {});
				ticker = custom.b;
				contentText = custom.a;
			}
			// Tapping the notification sends a broadcast whose category is the app's package name.
			// Its extras carry the target id, app key and conversation type, so a receiver can
			// open the right chat.
			Intent intent = new Intent(strings[25]);
			intent.addCategory(JMessageGlobal.context.getPackageName());
			intent.putExtra(strings[28], latestMessage.getTargetID());
			intent.putExtra(strings[17], latestMessage.getTargetAppKey());
			intent.putExtra(strings[21], conversation.getType().toString());
			// The request code uses the same hash as the notification id. FLAG_UPDATE_CURRENT
			// replaces the extras of an existing pending intent for that conversation rather than
			// keeping stale ones.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(JMessageGlobal.context,
					(message.getTargetID() + message.getTargetAppKey()).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Below Honeycomb the legacy Notification fields are set by hand. API levels 11 to 15
			// use Builder.getNotification, and 16 and up use build().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				notification = new Notification();
				notification.setLatestEventInfo(JMessageGlobal.context, title, contentText, pendingIntent);
				notification.icon = appInfo.icon;
				notification.when = System.currentTimeMillis();
				notification.tickerText = ticker;
				notification.flags = Notification.FLAG_AUTO_CANCEL;
			} else {
				Notification.Builder builder = new Notification.Builder(JMessageGlobal.context).setContentTitle(title)
						.setContentText(contentText).setTicker(ticker).setSmallIcon(appInfo.icon)
						.setLargeIcon(BitmapFactory.decodeResource(JMessageGlobal.context.getResources(), appInfo.icon))
						.setAutoCancel(true).setContentIntent(pendingIntent);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					notification = builder.getNotification();
				} else {
					notification = builder.build();
				}
			}
			// Sound and vibration are OR'd into the built notification's defaults, so the builder
			// itself never sets them.
			if (withSound) {
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			if (withVibrate) {
				notification.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
		return notification;
	}

	/**
	 * Returns null when the SDK state check fails or no messages are built; otherwise it returns
	 * the built list. Notification is requested only when notifyIds is non-empty, and only the
	 * last message in the list can carry it.
	 */
	public final Collection<ChatMessage> handleSyncMessages(long syncId, List<ImProtocol.ChatMsg> msgs,
			Collection<Long> notifyIds, Collection<Long> syncedIds) {
		List<ChatMessage> messages;
		if (!SdkState.isReady(strings[4])) {
			Logger.warn(strings[0], strings[5]);
			messages = null;
		} else {
			messages = MessageUtil.buildConversationMessages(syncId, msgs, notifyIds, syncedIds);
			if (messages == null) {
				messages = null;
			} else {
				Object[] items = messages.toArray();
				boolean shouldNotify = !notifyIds.isEmpty();
				int length = items.length;
				boolean isLast = false;
				for (int i = 0; i < length; i++) {
					// needsDownload is true only for media content within the last 20 positions.
					// With 25 messages, indexes 0 to 4 are skipped (25 - 20 = 5 > i) and 5 to 24
					// are eligible. With 20 or fewer messages, every media message is eligible.
					ChatMessage message = (ChatMessage) items[i];
					// Media is downloaded only for the last 20 messages
					boolean needsDownload = !(length > 20 && length - 20 > i || !(message.getContent() instanceof MediaContent));
					if (length - 1 == i) {
						isLast = true;
					}
					// A downloaded message is dispatched by DownloadCallback only when
					// showNotification is true, so earlier media messages are downloaded but not
					// dispatched. A non-media message is dispatched only when it is the last one
					// and notification is wanted.
					if (needsDownload) {
						downloadThenDispatch(message, shouldNotify && isLast, false, true);
					} else if (shouldNotify && isLast) {
						dispatch(message, true, false);
					}
				}
			}
		}
		return messages;
	}

	/**
	 * Returns at once. Parsing, download and dispatch run on the background executor with both
	 * notification and conversation update enabled.
	 */
	public final void onMessageReceived(final ImProtocol.ChatMsg msg) {
		Task.call(new Callable<Object>() {
			@Override
			public final Object call() throws Exception {
				handleOnlineMessage(msg, true, true);
				return null;
			}
		}, Task.backgroundExecutor);
	}

	/**
	 * Uses the same hash as process and buildNotification, so it removes that conversation's
	 * notification. A null id or app key does nothing.
	 */
	public final void cancelNotification(String targetId, String appKey) {
		if (targetId != null && appKey != null) {
			notificationManager.cancel((targetId + appKey).hashCode());
		}
	}

	/**
	 * Queued messages are discarded, not processed. Afterwards dispatch queues again until the
	 * next start.
	 */
	public final void stop() {
		notificationManager.cancelAll();
		running.set(false);
		pendingQueue.clear();
	}

	/**
	 * Sets running and then starts a new thread that processes every message queued while stopped.
	 * Messages dispatched after the flag is set go straight to process on the caller's thread,
	 * alongside the drain.
	 */
	public final synchronized void start() {
		running.set(true);
		if (running.get()) {
			Logger.debug(strings[0], new StringBuilder(strings[35]).append(pendingQueue.size).toString());
			new Thread(new Runnable() {
				// Two-entry text table for this runnable's log tag (entry 1) and log prefix (entry
				// 0), filled by the static block below.
				private static final String[] strings;

				static {
					// Fills the table with two entries. Each literal's characters are transformed
					// in place with a key picked by the position modulo 5, the result is interned
					// and stored, and step selects whether another literal follows.
					String[] decoded = new String[2];
					String encoded = "SI\015Z_MKY\036";
					int step = -1;
					String[] target = decoded;
					int index = 0;
					outer: while (true) {
						char[] chars = encoded.toCharArray();
						int length = chars.length;
						int pos;
						int done;
						if (length <= 1) {
							pos = 0;
							done = 0;
						} else {
							pos = 0;
							done = 1;
						}
						while (true) {
							if (done == 0) {
								int keyIndex = pos;
								char[] buffer = chars;
								while (true) {
									char ch = buffer[pos];
									int key;
									switch (keyIndex % 5) {
										case 0:
											key = 35;
											break;
										case 1:
											key = 44;
											break;
										case 2:
											key = 99;
											break;
										case 3:
											key = 62;
											break;
										default:
											key = 54;
											break;
									}
									buffer[pos] = (char) (key ^ ch);
									pos = keyIndex + 1;
									if (length != 0) {
										break;
									}
									buffer = chars;
									keyIndex = pos;
									pos = length;
								}
								done = 1;
								continue;
							}
							if (length <= pos) {
								String value = new String(chars).intern();
								switch (step) {
									case 0:
										decoded[index] = value;
										strings = target;
										break outer;
									default:
										decoded[index] = value;
										encoded = "nI\020MWDI-QBJJ\012[D";
										index = 1;
										decoded = target;
										step = 0;
										continue outer;
								}
							}
							done = 0;
						}
					}
				}

				@Override
				public final void run() {
					// Replays each queued message with the flags captured when it was queued,
					// until the queue reports none left.
					while (MessageNotifier.this.pendingQueue.hasNext()) {
						Logger.debug(strings[1], new StringBuilder(strings[0]).append(MessageNotifier.this.pendingQueue.size).toString());
						PendingMessage pending = (PendingMessage) MessageNotifier.this.pendingQueue.dequeue();
						MessageNotifier.this.process(pending.message, pending.showNotification, pending.updateConversation);
					}
				}
			}).start();
		}
	}

	// Field names are the JSON keys
	public final class NotificationText {
		/**
		 * Content text of a custom notification; b is used as the ticker.
		 */
		public String a;
		public String b;
	}

	/**
	 * Dispatches a media message once its download completes. The status, description and file are
	 * ignored, so it dispatches whether or not the download succeeded.
	 */
	private final class DownloadCallback extends DownloadCompletionCallback {
		/**
		 * Two-entry text table for this callback's log tag and message, filled by the static block
		 * below.
		 */
		private static final String[] strings;
		private boolean showNotification = true;
		private boolean updateConversation = true;
		private ChatMessage message;

		static {
			// Fills the two-entry table by transforming each literal's characters with a key
			// chosen by the position modulo 5, interning each result. It uses the same scheme as
			// the runnable's block, with its own keys and literals.
			String[] decoded = new String[2];
			String encoded = "P\000\024tkz\000)h~t\003\016bx";
			int step = -1;
			String[] target = decoded;
			int index = 0;
			outer: while (true) {
				char[] chars = encoded.toCharArray();
				int length = chars.length;
				int pos;
				int done;
				if (length <= 1) {
					pos = 0;
					done = 0;
				} else {
					pos = 0;
					done = 1;
				}
				while (true) {
					if (done == 0) {
						int keyIndex = pos;
						char[] buffer = chars;
						while (true) {
							char ch = buffer[pos];
							int key;
							switch (keyIndex % 5) {
								case 0:
									key = 29;
									break;
								case 1:
									key = 101;
									break;
								case 2:
									key = 103;
									break;
								case 3:
									key = 7;
									break;
								default:
									key = 10;
									break;
							}
							buffer[pos] = (char) (key ^ ch);
							pos = keyIndex + 1;
							if (length != 0) {
								break;
							}
							buffer = chars;
							keyIndex = pos;
							pos = length;
						}
						done = 1;
						continue;
					}
					if (length <= pos) {
						String value = new String(chars).intern();
						switch (step) {
							case 0:
								decoded[index] = value;
								strings = target;
								break outer;
							default:
								decoded[index] = value;
								encoded = "y\012\020ifr\004\003'nr\013\002+*~\012\011qoo\026\006scr\013Gny=\002\010io";
								index = 1;
								decoded = target;
								step = 0;
								continue outer;
						}
					}
					done = 0;
				}
			}
		}

		/**
		 * The flag fields' initial true values are always overwritten here with the caller's
		 * choices.
		 */
		public DownloadCallback(ChatMessage message, boolean showNotification, boolean updateConversation) {
			super(false);
			this.message = message;
			this.showNotification = showNotification;
			this.updateConversation = updateConversation;
		}

		@Override
		public final void onComplete(int status, String desc, File file) {
			String targetID = message.getTargetID();
			ConversationType targetType = message.getTargetType();
			// Skips dispatch when the conversation no longer exists. When showNotification is
			// false nothing is dispatched, so updateConversation has no effect on that path.
			if (ConversationManager.getInstance().getConversation(targetType, targetID, message.getTargetAppKey()) == null) {
				Logger.info(strings[0], strings[1]);
			} else if (showNotification) {
				MessageNotifier.this.dispatch(message, true, updateConversation);
			}
		}
	}

	/**
	 * Stores a message with the two flags from its dispatch call, so the queue-draining thread can
	 * call process exactly as dispatch would have.
	 */
	private final class PendingMessage {
		public ChatMessage message;
		boolean showNotification;
		boolean updateConversation;

		public PendingMessage(ChatMessage message, boolean showNotification, boolean updateConversation) {
			this.message = message;
			this.showNotification = showNotification;
			this.updateConversation = updateConversation;
		}
	}

	static {
		// Builds all 36 entries. The first literal goes to slot 0 and the default branch's literal
		// to slot 1, then steps 0 to 34 fill slots 2 to 35, each literal's characters transformed
		// with a key chosen by position modulo 5 and interned. Slots 0 and 10 come from identical
		// literals, so they hold equal text.
		String[] decoded = new String[36];
		int index = 0;
		String encoded = "R,bq?x,_m*v/xg,";
		int step = -1;
		outer: while (true) {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int pos = 0;
			int done;
			if (length <= 1) {
				done = 0;
			} else {
				done = 1;
			}
			while (true) {
				if (done == 0) {
					int keyIndex = pos;
					char[] buffer = chars;
					while (true) {
						char ch = buffer[pos];
						int key;
						switch (keyIndex % 5) {
							case 0:
								key = 31;
								break;
							case 1:
								key = 73;
								break;
							case 2:
								key = 17;
								break;
							case 3:
								key = 2;
								break;
							default:
								key = 94;
								break;
						}
						buffer[pos] = (char) (key ^ ch);
						pos = keyIndex + 1;
						if (length != 0) {
							break;
						}
						buffer = chars;
						keyIndex = pos;
						pos = length;
					}
					done = 1;
					continue;
				}
				if (length <= pos) {
					String value = new String(chars).intern();
					switch (step) {
						case 0:
							decoded[index] = value;
							index = 2;
							encoded = "x;~w.? u\0427li\177m*?(1l+r+tp";
							step = 1;
							continue outer;
						case 1:
							decoded[index] = value;
							index = 3;
							encoded = "q,f\0423z:bc9z";
							step = 2;
							continue outer;
						case 2:
							decoded[index] = value;
							index = 4;
							encoded = "w(\177f2z\032hl=R,bq?x,b";
							step = 3;
							continue outer;
						case 3:
							decoded[index] = value;
							index = 5;
							encoded = "l0\177a~l\042xr.z-+\0420p=1p;~-h";
							step = 4;
							continue outer;
						case 4:
							decoded[index] = value;
							index = 6;
							encoded = "w(\177f2z\006\177n7q,\134g-l(vg";
							step = 5;
							continue outer;
						case 5:
							decoded[index] = value;
							index = 7;
							encoded = "z$av'?$tq-~.t";
							step = 6;
							continue outer;
						case 6:
							decoded[index] = value;
							index = 8;
							encoded = "p'}k0zi|g-l(vgd?";
							step = 7;
							continue outer;
						case 7:
							decoded[index] = value;
							index = 9;
							encoded = "r,bq?x,1q5v9ag:%i\177m*?;tc:f";
							step = 8;
							continue outer;
						case 8:
							decoded[index] = value;
							index = 10;
							encoded = "R,bq?x,_m*v/xg,";
							step = 9;
							continue outer;
						case 9:
							decoded[index] = value;
							index = 11;
							encoded = "r,bq?x,1`1{01k-?,|r*f";
							step = 10;
							continue outer;
						case 10:
							decoded[index] = value;
							index = 12;
							encoded = "%iJT7{,~_";
							step = 11;
							continue outer;
						case 11:
							decoded[index] = value;
							index = 13;
							encoded = "?:tl*?(1t7{,~";
							step = 12;
							continue outer;
						case 12:
							decoded[index] = value;
							index = 14;
							encoded = "?:tl*?(\177\0427r(vg";
							step = 13;
							continue outer;
						case 13:
							decoded[index] = value;
							index = 15;
							encoded = "?:tl*?(1n1|(ek1q";
							step = 14;
							continue outer;
						case 14:
							decoded[index] = value;
							index = 16;
							encoded = "q&1a1q?tp-~=xm0?/~p~k!t\0420p=xd7|(ek1q";
							step = 15;
							continue outer;
						case 15:
							decoded[index] = value;
							index = 17;
							encoded = "~9aI;f";
							step = 16;
							continue outer;
						case 16:
							decoded[index] = value;
							index = 18;
							encoded = "?a4f~j'cg?{`";
							step = 17;
							continue outer;
						case 17:
							decoded[index] = value;
							index = 19;
							encoded = "X;~w.?*yc*";
							step = 18;
							continue outer;
						case 18:
							decoded[index] = value;
							index = 20;
							encoded = "?:tl*?(1o;l:pe;";
							step = 19;
							continue outer;
						case 19:
							decoded[index] = value;
							index = 21;
							encoded = "|&\177t;m:pv7p'E{.z";
							step = 20;
							continue outer;
						case 20:
							decoded[index] = value;
							index = 22;
							encoded = "%iJT1v*t_";
							step = 21;
							continue outer;
						case 21:
							decoded[index] = value;
							index = 23;
							encoded = "?:tl*?(1t1v*t\0423z:bc9z";
							step = 22;
							continue outer;
						case 22:
							decoded[index] = value;
							index = 24;
							encoded = "?:tl*?(1d7s,";
							step = 23;
							continue outer;
						case 23:
							decoded[index] = value;
							index = 25;
							encoded = "v$?c0{;~k:1 \177v;q=?L\021K\000WK\035^\035XM\020@\006AG\020Z\015";
							step = 24;
							continue outer;
						case 24:
							decoded[index] = value;
							index = 26;
							encoded = "D\011|g\003?";
							step = 25;
							continue outer;
						case 25:
							decoded[index] = value;
							index = 27;
							encoded = "%iJK3~.t_";
							step = 26;
							continue outer;
						case 26:
							decoded[index] = value;
							index = 28;
							encoded = "k(ce;k\000u";
							step = 27;
							continue outer;
						case 27:
							decoded[index] = value;
							index = 29;
							encoded = "%iJD7s,L";
							step = 28;
							continue outer;
						case 28:
							decoded[index] = value;
							index = 30;
							encoded = "%iJN1|(ek1q\024";
							step = 29;
							continue outer;
						case 29:
							decoded[index] = value;
							index = 31;
							encoded = "%iJO;l:pe;B";
							step = 30;
							continue outer;
						case 30:
							decoded[index] = value;
							index = 32;
							encoded = "o;~a;l:xl9?$tq-~.t";
							step = 31;
							continue outer;
						case 31:
							decoded[index] = value;
							index = 33;
							encoded = "n<tw;{e1u?v=xl9%i";
							step = 32;
							continue outer;
						case 32:
							decoded[index] = value;
							index = 34;
							encoded = "q&ek8v*pv7p'";
							step = 33;
							continue outer;
						case 33:
							decoded[index] = value;
							index = 35;
							encoded = "l=pp*z-=\042.z'uk0xs1";
							step = 34;
							continue outer;
						case 34:
							decoded[index] = value;
							strings = decoded;
							break outer;
						default:
							decoded[index] = value;
							index = 1;
							encoded = "q&1a1q?tp-~=xm0?/~p~k!t\0423z:bc9z";
							step = 0;
							continue outer;
					}
				}
				done = 0;
			}
		}
	}
}
