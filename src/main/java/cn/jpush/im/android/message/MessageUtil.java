/*
 * Turns message JSON, either a raw string or the UTF-8 body of a protocol chat packet, into
 * ChatMessage objects and attaches them to conversations obtained from ConversationManager.
 * createMessageFromJson handles one message and appends it to its conversation.
 * buildConversationMessages handles a batch of roaming packets, counts unread ones and passes the
 * time-sorted list to the conversation's syncRoamingMessages. Both rely on parseMessage, which
 * validates fields, fills defaults and sets direction and status. Parsing failures are reported by
 * posting a MessageEvent with a numeric code on the default EventBus.
 */
package cn.jpush.im.android.message;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ClientConfig;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.ConversationImpl;
import cn.jpush.im.android.conversation2.ConversationManager;
import org.greenrobot.eventbus.EventBus;
import cn.jpush.im.android.protocol.im.ImProtocol;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class MessageUtil {
    /**
     * Twenty-one log texts filled by the static initializer; entry 2 is the tag in every log call
     * below.
     */
    private static final String[] strings;

    // Builds the string table by XOR-decoding each entry.
    static {
        // Same state machine as in CallbackRegistry, with its own five-value key and twenty-one
        // entries; case 19 stores the last text at index 20 and publishes the table.
        String[] decoded = new String[21];
        int index = 0;
        String encoded = "Sx\021twYxX'";
        int state = -1;
        decodeLoop: while (true) {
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
                    int keyPos = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        switch (keyPos % 5) {
                            case 0:
                                key = 62;
                                break;
                            case 1:
                                key = 29;
                                break;
                            case 2:
                                key = 98;
                                break;
                            case 3:
                                key = 7;
                                break;
                            default:
                                key = 22;
                                break;
                        }
                        buffer[pos] = (char) (key ^ ch);
                        pos = keyPos + 1;
                        if (length != 0) {
                            break;
                        }
                        buffer = chars;
                        keyPos = pos;
                        pos = length;
                    }
                    done = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    switch (state) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            encoded = "sx\021twYx7s\177R";
                            state = 1;
                            continue decodeLoop;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            encoded = "Ks\011iyIsBdyPi\007ib\036i\033ws";
                            state = 2;
                            continue decodeLoop;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            encoded = "PrBadQpBffNv\007~:\036r\025i6_m\022lsG=\026f}[s";
                            state = 3;
                            continue decodeLoop;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            encoded = "\022=\026fdYx\026Nr\036";
                            state = 4;
                            continue decodeLoop;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            encoded = "\022=\026~f[=";
                            state = 5;
                            continue decodeLoop;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            encoded = "Sx\021twYxBa\177[q\006'{Wn\021nxY";
                            state = 6;
                            continue decodeLoop;
                        case 6:
                            decoded[index] = value;
                            index = 8;
                            encoded = "Sx\021twYxBmeQsBc\177Z=\014hb\036m\003ue[";
                            state = 7;
                            continue decodeLoop;
                        case 7:
                            decoded[index] = value;
                            index = 9;
                            encoded = "\022=\001hxJx\014s6";
                            state = 8;
                            continue decodeLoop;
                        case 8:
                            decoded[index] = value;
                            index = 10;
                            encoded = "\022=\024bdMt\015i6";
                            state = 9;
                            continue decodeLoop;
                        case 9:
                            decoded[index] = value;
                            index = 11;
                            encoded = "\022=\004uyST\006'";
                            state = 10;
                            continue decodeLoop;
                        case 10:
                            decoded[index] = value;
                            index = 12;
                            encoded = "Zo\015wf[yX'";
                            state = 11;
                            continue decodeLoop;
                        case 11:
                            decoded[index] = value;
                            index = 13;
                            encoded = "PrBswLz\007s6Jd\022b:\036n\013iqRxBswUx\014";
                            state = 12;
                            continue decodeLoop;
                        case 12:
                            decoded[index] = value;
                            index = 14;
                            encoded = "Sx\021twYxBqsLn\013hx\036s\015s6Mh\022wyLi\007c";
                            state = 13;
                            continue decodeLoop;
                        case 13:
                            decoded[index] = value;
                            index = 15;
                            encoded = "PrBdyPk\007ue_i\013hx\036{\015u6Ju\007'{[n\021fq[";
                            state = 14;
                            continue decodeLoop;
                        case 14:
                            decoded[index] = value;
                            index = 16;
                            encoded = "[p\022so\036p\007te_z\007'tQy\033";
                            state = 15;
                            continue decodeLoop;
                        case 15:
                            decoded[index] = value;
                            index = 17;
                            encoded = "Sx\021twYxBdyKq\006'xQiBes\036o\007fr";
                            state = 16;
                            continue decodeLoop;
                        case 16:
                            decoded[index] = value;
                            index = 18;
                            encoded = "Sx\021twYxBawWq\007c,\036";
                            state = 17;
                            continue decodeLoop;
                        case 17:
                            decoded[index] = value;
                            index = 19;
                            encoded = "Sx\021twYxBdd[|\026br\004=";
                            state = 18;
                            continue decodeLoop;
                        case 18:
                            decoded[index] = value;
                            index = 20;
                            encoded = "Sx\021twYxBmeQsX'";
                            state = 19;
                            continue decodeLoop;
                        case 19:
                            decoded[index] = value;
                            strings = decoded;
                            break decodeLoop;
                        default:
                            decoded[index] = value;
                            index = 1;
                            encoded = "Tn\015i,\036";
                            state = 0;
                            continue decodeLoop;
                    }
                }
                done = 0;
            }
        }
    }

    /**
     * Returns null when the JSON is empty, parsing yields nothing, no conversation can be
     * obtained, or an exception is thrown. Only the empty-input and exception paths post event
     * 871315 here; when parseMessage rejects the message, it posts its own event because needEvent
     * is true.
     */
    public static Message createMessageFromJson(String msgJson, MessageDirect direct, long serverTime, long msgId) {
        ChatMessage message = null;
        if (!TextUtils.isEmpty(msgJson)) {
            try {
                Logger.debug(strings[2], strings[20] + msgJson);
                ChatMessage tmpMessage = parseMessage(msgJson, direct, serverTime, msgId, true);
                if (tmpMessage != null) {
                    ConversationImpl conversation = getConversationForMessage(tmpMessage);
                    if (conversation == null) {
                        Logger.error(strings[2], strings[15]);
                    } else {
                        // The flag passed to appendMessage is false only for custom content. The
                        // message returned by the conversation is used from here on, not
                        // tmpMessage.
                        ChatMessage chatMessage = conversation.appendMessage(tmpMessage, tmpMessage.getContentType() != ContentType.custom);
                        chatMessage.setTargetInfo(conversation.getTargetInfo());
                        message = chatMessage;
                    }
                }

                Logger.debug(strings[2], strings[19] + message);
            } catch (Exception e) {
                Logger.errorWithException(strings[2], strings[18] + e.getMessage(), e);
                MessageEvent event = new MessageEvent(871315, strings[17], null);
                EventBus.getDefault().post(event);
            }
        } else {
            Logger.info(strings[2], strings[16]);
            MessageEvent event = new MessageEvent(871315, strings[17], null);
            EventBus.getDefault().post(event);
        }

        return message;
    }

    /**
     * The packet's create time and message id replace any time or id in the JSON body, and events
     * are always enabled for this path.
     */
    private static ChatMessage createMessageFromPacket(ImProtocol.ChatMsg msgProto, MessageDirect direct) {
        String msgJson = msgProto.getBody().getContent().toStringUtf8();
        return parseMessage(msgJson, direct, msgProto.getCreateTime(), msgProto.getMsgId(), true);
    }

    /**
     * Returns a filled ChatMessage or null. It returns null when JsonUtil cannot parse the JSON,
     * when required fields are missing (event 871314), or when the version is not 1 (event
     * 871313). When needEvent is false, the rejections happen silently apart from logging.
     */
    public static ChatMessage parseMessage(String msgJson, MessageDirect direct, long serverTime, long msgId, boolean needEvent) {
        MessageEvent event;
        int version;
        ChatMessage message = JsonUtil.fromJson(msgJson, ChatMessage.class);
        if (message == null) {
            Logger.error(strings[2], strings[8]);
            message = null;
        } else {
            version = message.getVersion();
            String targetId = message.getTargetID();
            String fromId = message.getFromID();
            String contentType = message.getContentTypeName();
            JsonElement content = message.getContentJson();
            // Required fields: a positive version, non-empty target and sender ids, and non-null
            // content type name and content JSON.
            if (version > 0 && !TextUtils.isEmpty(targetId) && !TextUtils.isEmpty(fromId) && contentType != null && content != null) {
                // Only version 1 is accepted; any other positive version, for example 2, takes the
                // rejection branch.
                if (1 != message.getVersion()) {
                    String eventMsg = strings[14];
                    Logger.info(strings[2], strings[12] + eventMsg + strings[10] + message.getVersion());
                    if (!needEvent) {
                        message = null;
                    } else {
                        event = new MessageEvent(871313, eventMsg, null);
                        EventBus.getDefault().post(event);
                        message = null;
                    }
                } else {
                    ConversationType conversationType = message.getTargetType();
                    String appKey = message.getTargetAppKey();
                    String fromAppKey = message.getFromAppKey();
                    // A missing target type defaults to a single chat, both in the message and in
                    // the local variable used by the checks below.
                    if (conversationType == null) {
                        Logger.warn(strings[2], strings[13]);
                        message.setTargetType(ConversationType.single);
                        conversationType = ConversationType.single;
                    }

                    // For a single chat with no target app key, the local app key from
                    // JCoreInterface is filled in; group messages keep an empty one.
                    if (conversationType == ConversationType.single && TextUtils.isEmpty(appKey)) {
                        message.setTargetAppKey(JCoreInterface.getAppKey());
                    }

                    if (TextUtils.isEmpty(fromAppKey)) {
                        Logger.warn(strings[2], strings[4]);
                        message.setFromAppKey(JCoreInterface.getAppKey());
                    }

                    // The caller's server time and id override whatever the JSON carried.
                    message.setCreateTime(serverTime);
                    message.setServerMessageId(Long.valueOf(msgId));
                    ContentType type;
                    // An unrecognised type name becomes ContentType.unknown and the raw JSON is
                    // kept on the message. The original name is still stored two lines below, so
                    // it is not lost.
                    try {
                        type = ContentType.valueOf(contentType);
                    } catch (IllegalArgumentException e) {
                        Logger.error(strings[2], strings[3]);
                        type = ContentType.unknown;
                        message.rawJson = msgJson;
                    }

                    message.setContentType(type);
                    message.setContentTypeName(contentType);
                    // Content is built from the JSON element using the resolved type, so unknown
                    // types go through the unknown branch of MessageContent.fromJson.
                    message.setContent(MessageContent.fromJson(content, type));
                    message.setDirect(direct);
                    // Sent messages are marked send_success at once. For received single-chat
                    // messages, the target fields are overwritten with the sender's, so the
                    // message files under the sender's conversation.
                    if (direct == MessageDirect.send) {
                        message.setStatus(MessageStatus.send_success);
                    } else {
                        if (conversationType == ConversationType.single) {
                            message.setTargetAppKey(message.getFromAppKey());
                            message.setTargetID(message.getFromID());
                            message.setTargetName(message.getFromName());
                        }

                        // Received messages with media content start as receive_fail; all other
                        // received content starts as receive_success.
                        if (message.getContent() instanceof MediaContent) {
                            message.setStatus(MessageStatus.receive_fail);
                        } else {
                            message.setStatus(MessageStatus.receive_success);
                        }
                    }
                }
            } else {
                String eventMsg = strings[7];
                // Logs each required field so the missing one can be seen.
                Logger.info(strings[2], strings[12] + eventMsg + strings[10] + version + strings[5] + targetId + strings[11] + fromId + strings[6] + contentType + strings[9] + content);
                if (!needEvent) {
                    message = null;
                } else {
                    event = new MessageEvent(871314, eventMsg, null);
                    EventBus.getDefault().post(event);
                    message = null;
                }
            }
        }

        return message;
    }

    /**
     * Returns null for a null message; otherwise delegates to ChatMessage.toJson, logging the
     * message before and after at verbose level.
     */
    public static String toJson(ChatMessage message) {
        String result = null;
        if (message != null) {
            Logger.verbose(strings[2], strings[0] + message.toString());
            result = message.toJson();
            Logger.verbose(strings[2], strings[1] + result);
        }

        return result;
    }

    /**
     * Parses each packet and treats it as sent when its sender uid equals the local uid. Packets
     * that fail to parse are skipped. Returns null if nothing parsed or no conversation could be
     * found; otherwise returns whatever syncRoamingMessages returns for the sorted list.
     */
    public static List<ChatMessage> buildConversationMessages(long startTimestamp, List<ImProtocol.ChatMsg> protoMessages, Collection<Long> msgIdsInCache, Collection<Long> deletedMessageIds) {
        int unreadCount = 0;
        ConversationImpl tmpConversation = null;
        ChatMessage latestMessage = null;
        List<ChatMessage> msgList = new ArrayList();
        long uid = ClientConfig.getUid();
        Iterator<ImProtocol.ChatMsg> iterator = protoMessages.iterator();

        MessageDirect direct;
        while (iterator.hasNext()) {
            ImProtocol.ChatMsg protoMsg = iterator.next();
            ChatMessage message;
            if (protoMsg.getFromUid() == uid) {
                direct = MessageDirect.send;
                message = createMessageFromPacket(protoMsg, direct);
            } else {
                direct = MessageDirect.receive;
                message = createMessageFromPacket(protoMsg, direct);
                // Unread messages are only received, non-custom messages whose server id is in
                // msgIdsInCache; sent messages never count.
                if (message != null && ContentType.custom != message.getContentType() && msgIdsInCache.contains(message.getServerMessageId())) {
                    ++unreadCount;
                }
            }

            if (message == null) {
                continue;
            }

            msgList.add(message);
            // The conversation comes from the first parsed message for which the lookup succeeds,
            // and the batch is assumed to belong to it. Messages added while it was still null do
            // not get its target info.
            if (tmpConversation == null) {
                tmpConversation = getConversationForMessage(message);
            }

            if (tmpConversation != null) {
                message.setTargetInfo(tmpConversation.getTargetInfo());
            }

            // Uses a strict comparison, so among messages with equal create times the first one
            // parsed stays the latest.
            if (latestMessage == null || message.getCreateTime() > latestMessage.getCreateTime()) {
                latestMessage = message;
            }
        }

        if (msgList.isEmpty()) {
            return null;
        } else if (tmpConversation == null) {
            Logger.error(strings[2], strings[15]);
            return null;
        } else {
            // The sort is ascending by create time. Collections.sort is stable, so messages with
            // equal times keep their packet order.
            Collections.sort(msgList, new MessageUtil.CreateTimeComparator());
            return tmpConversation.syncRoamingMessages(startTimestamp, msgList, msgIdsInCache, deletedMessageIds, latestMessage, unreadCount);
        }
    }

    /**
     * Gets or creates the conversation from the message's target type, id, app key, name and
     * create time. A single chat is named after the message's sender name; any other chat is named
     * after the message's target name. Returns null when ConversationManager returns none.
     */
    private static ConversationImpl getConversationForMessage(ChatMessage message) {
        ConversationImpl conversation = null;
        String targetId = message.getTargetID();
        String targetName = message.getTargetName();
        String targetAppKey = message.getTargetAppKey();
        ConversationType conversationType = message.getTargetType();
        ConversationImpl tmpConversation = ConversationManager.getInstance().getOrCreateConversation(conversationType, targetId, targetAppKey, targetName, message.getCreateTime());
        if (tmpConversation == null) {
            tmpConversation = null;
        } else {
            if (conversationType == ConversationType.single) {
                String fromName = message.getFromName();
                tmpConversation.setTargetName(fromName);
            } else {
                tmpConversation.setTargetName(targetName);
            }

            conversation = tmpConversation;
        }

        return conversation;
    }

    /**
     * Orders messages by ascending create time and returns 0 for equal times. Every element is
     * cast to Message, so the lists passed to it must hold only messages.
     */
    private static final class CreateTimeComparator implements Comparator {
        private CreateTimeComparator() {
        }

        @Override
        public final int compare(Object first, Object second) {
            Message firstMessage = (Message) first;
            Message secondMessage = (Message) second;
            return firstMessage.getCreateTime() > secondMessage.getCreateTime() ? 1 : (firstMessage.getCreateTime() < secondMessage.getCreateTime() ? -1 : 0);
        }
    }
}
