// Stands in for the IM server behind the push core channel. It is not a rebuild of that server:
// it answers login, user-info, group-info and group-members requests from a JSON data file whose
// path the system property "im.server.data" names, in process, for tests and examples.
//
// Data file: {"users":[{"uid":1, "username":"...", "password":"plain", "appkey":"...", "nickname":"...", ...}],
//             "groups":[{"group_id":1, "group_name":"...", "member_uids":[1, 2]}]}
// A user without "appkey" belongs to the app key JCoreInterface.getAppKey() gives.
package cn.jiguang.api;

import cn.jpush.im.android.net.protocol.basic.Type1Payload;
import cn.jpush.im.android.net.protocol.common.Type13Payload;
import cn.jpush.im.android.net.protocol.common.Type3Payload;
import cn.jpush.im.android.net.protocol.common.Type4Payload;
import cn.jpush.im.android.net.protocol.proto.Body;
import cn.jpush.im.android.net.protocol.proto.Envelope;
import cn.jpush.im.android.net.protocol.proto.Head;
import cn.jpush.im.android.net.protocol.proto.Header;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Parses each request Envelope and picks a handler by the head's type: 1 for login, 3 for user
 * info, 4 for group info and 13 for group members. Each answer is built by reply, which puts the
 * result code in the body's header and the text, as UTF-8, in the head under the request's type
 * and version. A request that cannot be parsed gets type 0 with the bad-request code, and an
 * unknown type gets the unsupported code. Handlers read the data held by currentData, which is
 * read again whenever the system property names a different file, and every user they return has
 * its password removed. Login succeeds only when the payload's password matches, ignoring case,
 * the MD5 hex of the stored plain password.
 */
public final class ImServerStandIn {
    /** System property naming the data file. */
    public static final String DATA_PROPERTY = "im.server.data";

    public static final int CODE_OK = 0;
    public static final int CODE_BAD_REQUEST = 800002;
    public static final int CODE_UNSUPPORTED = 800003;
    public static final int CODE_USER_NOT_EXIST = 801003;
    public static final int CODE_INVALID_PASSWORD = 801004;
    public static final int CODE_GROUP_NOT_EXIST = 808002;

    private static String loadedPath;
    private static JsonObject data = new JsonObject();

    private ImServerStandIn() {
    }

    /**
     * @param request A serialised Envelope.
     * @return The serialised response Envelope: the request's type, a code and a text.
     */
    public static byte[] handle(byte[] request) {
        Envelope envelope;
        try {
            envelope = Envelope.parseFrom(request);
        } catch (InvalidProtocolBufferException e) {
            return reply(0, 0, CODE_BAD_REQUEST, "malformed request");
        }
        Head head = envelope.getHead();
        Body body = envelope.getBody();
        JsonObject current = currentData();
        switch (head.getType()) {
            case 1:
                return login(head, body.getType1Payload(), current);
            case 3:
                return userInfo(head, body.getType3Payload(), current);
            case 4:
                return groupInfo(head, body.getType4Payload(), current);
            case 13:
                return groupMembers(head, body.getType13Payload(), current);
            default:
                return reply(head.getType(), head.getVersion(), CODE_UNSUPPORTED, "unsupported request type " + head.getType());
        }
    }

    private static byte[] login(Head head, Type1Payload payload, JsonObject current) {
        JsonObject user = findUser(current, payload.getUsername(), JCoreInterface.getAppKey());
        if (user == null) {
            return reply(head.getType(), head.getVersion(), CODE_USER_NOT_EXIST, "user not exist");
        }
        String password = user.has("password") && !user.get("password").isJsonNull() ? user.get("password").getAsString() : "";
        if (!md5Hex(password).equalsIgnoreCase(payload.getPassword())) {
            return reply(head.getType(), head.getVersion(), CODE_INVALID_PASSWORD, "invalid password");
        }
        return reply(head.getType(), head.getVersion(), CODE_OK, publicView(user).toString());
    }

    private static byte[] userInfo(Head head, Type3Payload payload, JsonObject current) {
        JsonObject user = findUser(current, payload.getUsername(), payload.getAppkey());
        if (user == null) {
            return reply(head.getType(), head.getVersion(), CODE_USER_NOT_EXIST, "user not exist");
        }
        return reply(head.getType(), head.getVersion(), CODE_OK, publicView(user).toString());
    }

    private static byte[] groupInfo(Head head, Type4Payload payload, JsonObject current) {
        JsonObject group = findById(current, "groups", "group_id", payload.getGroupId());
        if (group == null) {
            return reply(head.getType(), head.getVersion(), CODE_GROUP_NOT_EXIST, "group not exist");
        }
        return reply(head.getType(), head.getVersion(), CODE_OK, group.toString());
    }

    private static byte[] groupMembers(Head head, Type13Payload payload, JsonObject current) {
        JsonObject group = findById(current, "groups", "group_id", payload.getGroupId());
        if (group == null) {
            return reply(head.getType(), head.getVersion(), CODE_GROUP_NOT_EXIST, "group not exist");
        }
        JsonArray members = new JsonArray();
        JsonArray uids = array(group, "member_uids");
        for (JsonElement uid : uids) {
            JsonObject user = findById(current, "users", "uid", uid.getAsLong());
            if (user != null) {
                members.add(publicView(user));
            }
        }
        return reply(head.getType(), head.getVersion(), CODE_OK, members.toString());
    }

    private static byte[] reply(int type, int version, int code, String text) {
        Head head = Head.newBuilder()
                .setType(type)
                .setVersion(version)
                .setMode(1)
                .setTimestamp(System.currentTimeMillis())
                .setText(ByteString.copyFromUtf8(text))
                .build();
        Body body = Body.newBuilder().setHeader(Header.newBuilder().setCode(code).build()).build();
        return Envelope.newBuilder().setHead(head).setBody(body).build().toByteArray();
    }

    /** A user matches when its name is the same and the app key is empty or the same. */
    private static JsonObject findUser(JsonObject current, String username, String appKey) {
        for (JsonElement element : array(current, "users")) {
            JsonObject user = element.getAsJsonObject();
            if (!username.equals(string(user, "username"))) {
                continue;
            }
            String userKey = string(user, "appkey");
            if (userKey == null || userKey.isEmpty()) {
                userKey = JCoreInterface.getAppKey();
            }
            if (appKey == null || appKey.isEmpty() || appKey.equals(userKey)) {
                return user;
            }
        }
        return null;
    }

    /** The entry of the named list whose id field holds the id, or null. */
    private static JsonObject findById(JsonObject current, String list, String idField, long id) {
        for (JsonElement element : array(current, list)) {
            JsonObject entry = element.getAsJsonObject();
            if (entry.has(idField) && entry.get(idField).getAsLong() == id) {
                return entry;
            }
        }
        return null;
    }

    /** The user as other people see it: without the password. */
    private static JsonObject publicView(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    /** The data file's content, read again whenever the property names another file. */
    private static synchronized JsonObject currentData() {
        String path = System.getProperty(DATA_PROPERTY);
        if (path == null ? loadedPath != null : !path.equals(loadedPath)) {
            data = read(path);
            loadedPath = path;
        }
        return data;
    }

    private static JsonObject read(String path) {
        if (path == null || path.isEmpty()) {
            return new JsonObject();
        }
        try {
            String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            System.err.println("ImServerStandIn: cannot read " + path + ": " + e);
            return new JsonObject();
        }
    }

    private static String md5Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
