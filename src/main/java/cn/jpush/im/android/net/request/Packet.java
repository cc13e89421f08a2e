/*
 * Converts between in-memory command packets and protobuf Envelope messages. One constructor
 * builds an outgoing packet from type, timestamp, text and payload; the other parses received
 * bytes into the same fields. The numeric type chooses which typed payload field of Body is read
 * during parsing and written by toEnvelope, so the payload's runtime class has to match the type.
 * header is filled only by parsing and is copied back into the Body when present. A table of
 * strings decoded at class load supplies log arguments and the toString labels.
 */
package cn.jpush.im.android.net.request;

import cn.jpush.im.android.net.protocol.ProtocolMessages;
import cn.jpush.im.android.net.protocol.basic.Type1Payload;
import cn.jpush.im.android.net.protocol.basic.Type2Payload;
import cn.jpush.im.android.net.protocol.basic.Type23Payload;
import cn.jpush.im.android.net.protocol.common.Type13Payload;
import cn.jpush.im.android.net.protocol.common.Type14Payload;
import cn.jpush.im.android.net.protocol.common.Type15Payload;
import cn.jpush.im.android.net.protocol.common.Type16Payload;
import cn.jpush.im.android.net.protocol.common.Type31Payload;
import cn.jpush.im.android.net.protocol.common.Type32Payload;
import cn.jpush.im.android.net.protocol.common.Type33Payload;
import cn.jpush.im.android.net.protocol.common.Type34Payload;
import cn.jpush.im.android.net.protocol.common.Type35Payload;
import cn.jpush.im.android.net.protocol.common.Type36Payload;
import cn.jpush.im.android.net.protocol.common.Type37Payload;
import cn.jpush.im.android.net.protocol.common.Type38Payload;
import cn.jpush.im.android.net.protocol.common.Type3Payload;
import cn.jpush.im.android.net.protocol.common.Type4Payload;
import cn.jpush.im.android.net.protocol.extended.Type10Payload;
import cn.jpush.im.android.net.protocol.extended.Type11Payload;
import cn.jpush.im.android.net.protocol.extended.Type12Payload;
import cn.jpush.im.android.net.protocol.extended.Type42Payload;
import cn.jpush.im.android.net.protocol.extended.Type43Payload;
import cn.jpush.im.android.net.protocol.extended.Type8Payload;
import cn.jpush.im.android.net.protocol.extended.Type9Payload;
import cn.jpush.im.android.net.protocol.extra.Type39Payload;
import cn.jpush.im.android.net.protocol.extra.Type40Payload;
import cn.jpush.im.android.net.protocol.extra.Type41Payload;
import cn.jpush.im.android.net.protocol.proto.Body;
import cn.jpush.im.android.net.protocol.proto.Envelope;
import cn.jpush.im.android.net.protocol.proto.Head;
import cn.jpush.im.android.net.protocol.proto.Header;
import cn.jpush.im.android.message.Logger;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

public final class Packet {

    /**
     * type selects the payload slot in both directions. version is 1 for packets built here and
     * taken from the Head for parsed ones.
     */
    int type, version;
    long timestamp;
    String text;
    Object payload;
    Header header;
    String detail;

    /**
     * mode is only written into the Head by toEnvelope, and parsing does not set it.
     */
    int mode = 1;
    /**
     * A sequence of -1 marks it as unset. toString shows sequence, and detail with it, only when
     * sequence is zero or more.
     */
    int sequence = -1;

    public Packet(int type, long timestamp, String text, Object payload) {
        // An outgoing packet has version 1, a null header and the default mode and sequence, so
        // toEnvelope leaves the Body header unset.
        this.type = type;
        version = 1;
        this.timestamp = timestamp;
        this.text = text;
        this.payload = payload;
    }

    public Packet(byte[] data) throws InvalidProtocolBufferException {
        // Malformed bytes throw InvalidProtocolBufferException out of this constructor, and no
        // partial packet is returned.
        Envelope parser = Envelope.parseFrom(data);
        Head meta = parser.getHead();
        Body root = parser.getBody();
        type = meta.getType();
        version = meta.getVersion();
        timestamp = meta.getTimestamp();
        // text is converted from UTF-8 only when the Head returns a non-null ByteString.
        if(meta.getText() != null)
            text = meta.getText().toStringUtf8();
        header = root.getHeader();
        // Each known type reads exactly one typed field of Body. An unknown type, such as 99, logs
        // strings[9] followed by the number and leaves payload null, while header and the Head
        // fields stay filled.
        switch(type) {
          case 1:
            payload = root.getType1Payload();
            break;
          case 2:
            payload = root.getType2Payload();
            break;
          case 3:
            payload = root.getType3Payload();
            break;
          case 4:
            payload = root.getType4Payload();
            break;
          case 5:
            payload = root.getType5Payload();
            break;
          case 6:
            payload = root.getType6Payload();
            break;
          case 7:
            payload = root.getType7Payload();
            break;
          case 8:
            payload = root.getType8Payload();
            break;
          case 9:
            payload = root.getType9Payload();
            break;
          case 10:
            payload = root.getType10Payload();
            break;
          case 11:
            payload = root.getType11Payload();
            break;
          case 12:
            payload = root.getType12Payload();
            break;
          case 13:
            payload = root.getType13Payload();
            break;
          case 14:
            payload = root.getType14Payload();
            break;
          case 15:
            payload = root.getType15Payload();
            break;
          case 16:
            payload = root.getType16Payload();
            break;
          // Case order does not affect matching. Types 42, 43, 36 and 37 are listed out of numeric
          // order but are handled like the others.
          case 42:
            payload = root.getType42Payload();
            break;
          case 43:
            payload = root.getType43Payload();
            break;
          case 36:
            payload = root.getType36Payload();
            break;
          case 37:
            payload = root.getType37Payload();
            break;
          case 18:
            payload = root.getType18Payload();
            break;
          case 19:
            payload = root.getType19Payload();
            break;
          case 31:
            payload = root.getType31Payload();
            break;
          case 32:
            payload = root.getType32Payload();
            break;
          case 33:
            payload = root.getType33Payload();
            break;
          case 34:
            payload = root.getType34Payload();
            break;
          case 35:
            payload = root.getType35Payload();
            break;
          case 38:
            payload = root.getType38Payload();
            break;
          case 39:
            payload = root.getType39Payload();
            break;
          case 40:
            payload = root.getType40Payload();
            break;
          case 41:
            payload = root.getType41Payload();
            break;
          case 23:
            payload = root.getType23Payload();
            break;
          // The first argument to Logger.warn is table entry strings[0], the same one toEnvelope
          // uses.
          default:
            Logger.warn(strings[0], strings[9] + type);
            payload = null;
            break;
        }
    }

    public final int getType() {
        return type;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final Header getHeader() {
        return header;
    }

    public final Object getPayload() {
        return payload;
    }

    public final void setPayload(Object payload) {
        // The payload's class must match type, or toEnvelope throws ClassCastException when it
        // casts.
        this.payload = payload;
    }

    public final Packet withText(String text) {
        // Returns the same packet so calls can be chained. Blank text set here is later left out
        // of the Head.
        this.text = text;
        return this;
    }

    public final String getText() {
        return text;
    }

    /**
     * Builds the Head from type, version, mode and timestamp, adds the header if any, and places
     * the payload in the Body slot named by type. The Body is always set, even when it is empty.
     */
    public final Envelope toEnvelope() {
        Head.Builder metaBuilder = Head.newBuilder()
                .setType(type)
                .setVersion(version)
                .setMode(mode)
                .setTimestamp(timestamp);

        // The trim is used only for the blank test. Text such as "  x" is sent with its spaces,
        // while "   " or "" gives a Head with no text field.
        if(text != null && !"".equalsIgnoreCase(text.trim())) {
            metaBuilder.setText(ByteString.copyFromUtf8(text));
        }

        Envelope.Builder container = Envelope.newBuilder()
                .setHead(metaBuilder.build());

        int t = type;
        Object tempPayload = payload;
        Header h = header;
        Body.Builder body = Body.newBuilder();
        // Only parsed packets have a header, so this copy matters for packets that were received
        // and are sent on.
        if (h != null) { body.setHeader(h); }
        // A null payload skips the switch completely, so the Body carries at most the header and
        // nothing is logged.
        if (tempPayload != null) {
            // Each case casts to the class that type requires. A payload of the wrong class throws
            // ClassCastException before anything is built.
            switch (t) {
            case 1:
                body.setType1Payload((Type1Payload) tempPayload);
                break;
            case 2:
                body.setType2Payload((Type2Payload) tempPayload);
                break;
            case 3:
                body.setType3Payload((Type3Payload) tempPayload);
                break;
            case 4:
                body.setType4Payload((Type4Payload) tempPayload);
                break;
            case 5:
                body.setType5Payload((ProtocolMessages.Type5Payload) tempPayload);
                break;
            case 6:
                body.setType6Payload((ProtocolMessages.Type6Payload)tempPayload);
                break;
            case 12:
                body.setType12Payload((Type12Payload) tempPayload);
                break;
            case 13:
                body.setType13Payload((Type13Payload)tempPayload);
                break;
            case 14:
                body.setType14Payload((Type14Payload)tempPayload);
                break;
            case 15:
                body.setType15Payload((Type15Payload)tempPayload);
                break;
            case 16:
                body.setType16Payload((Type16Payload)tempPayload);
                break;

            case 19:
                body.setType19Payload((ProtocolMessages.Type19Payload)tempPayload);
                break;

            case 33:
                body.setType33Payload((Type33Payload)tempPayload);
                break;
            case 31:
                body.setType31Payload((Type31Payload)tempPayload);
                break;
            case 37:
                body.setType37Payload((Type37Payload)tempPayload);
                break;
            case 38:
                body.setType38Payload((Type38Payload)tempPayload);
                break;
            case 39:
                body.setType39Payload((Type39Payload)tempPayload);
                break;
            case 32:
                body.setType32Payload((Type32Payload)tempPayload);
                break;
            case 34:
                body.setType34Payload((Type34Payload)tempPayload);
                break;
            case 35:
                body.setType35Payload((Type35Payload)tempPayload);
                break;
            case 36:
                body.setType36Payload((Type36Payload)tempPayload);
                break;

            case 40:
                body.setType40Payload((Type40Payload)tempPayload);
                break;
            case 41:
                body.setType41Payload((Type41Payload)tempPayload);
                break;
            case 43:
                body.setType43Payload((Type43Payload)tempPayload);
                break;
            case 42:
                body.setType42Payload((Type42Payload)tempPayload);
                break;

            case 8:
                body.setType8Payload((Type8Payload) tempPayload);
                break;
            case 7:
                body.setType7Payload((ProtocolMessages.Type7Payload) tempPayload);
                break;
            case 9:
                body.setType9Payload((Type9Payload) tempPayload);
                break;
            case 10:
                body.setType10Payload((Type10Payload) tempPayload);
                break;
            case 11:
                body.setType11Payload((Type11Payload) tempPayload);
                break;
            case 23:
                body.setType23Payload((Type23Payload) tempPayload);
                break;
            case 18:
                body.setType18Payload((ProtocolMessages.Type18Payload) tempPayload);
                break;
            default:
                // An unknown type logs strings[1] followed by the number and still returns an
                // Envelope, with a Body that has no payload.
                Logger.warn(strings[0], strings[1] + t);
                break;
            }
        }
        container.setBody(body.build());
        return container.build();
    }

    @Override
    public final String toString() {
        // Table entries 8, 2, 5 and 4 label type, version, timestamp and text. Entries 7 and 6 are
        // added only for a set sequence, and entry 3 is added only for a non-null payload.
        return new StringBuilder(strings[8])
            .append(type)
            .append(strings[2]).append(version)
            .append(strings[5]).append(timestamp)
            .append(strings[4]).append(text)
            .append((sequence >= 0) ? (strings[7] + sequence) : "")
            .append((sequence >= 0) && (detail != null) ? (strings[6] + detail) : "")
            .append((payload == null) ? "" : (strings[3] + payload.toString()))
            .toString();
    }

    /**
     * Assigned once by the static block below, which fills all ten entries before any constructor
     * or toString can run.
     */
    private static final String[] strings;

    // Decodes the XOR-masked string table.
    static
    {
        // Fills ten entries. Each literal is decoded char by char, XORing every char with one of
        // five keys chosen by its position mod 5; for example, position 6 gives 6 % 5 = 1 and key
        // 84. The result is interned and stored at index.
        String[] table = new String[10];
        int index = 0;
        String encoded = "p5B\012VT";
        int step = -1;
        nextString: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int stepDone;
            // A one-char literal starts decoding immediately. A longer one alternates between the
            // end check and one decoded char per pass until pos equals length.
            if (length <= 1) {
                stepDone = 0;
            } else {
                stepDone = 1;
            }
            while (true) {
                if (stepDone == 0) {
                    int keyIndex = pos;
                    char[] buffer = chars;
                    while (true) {
                        char ch = buffer[pos];
                        int key;
                        switch (keyIndex % 5) {
                            case 0:
                                key = 32;
                                break;
                            case 1:
                                key = 84;
                                break;
                            case 2:
                                key = 33;
                                break;
                            case 3:
                                key = 97;
                                break;
                            default:
                                key = 51;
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
                    stepDone = 1;
                    continue;
                }
                if (length <= pos) {
                    String value = new String(chars).intern();
                    // The starting step of -1 hits default and stores index 0. Steps 0 through 7
                    // then store indexes 1 through 8, each loading the next literal, and step 8
                    // stores index 9 and publishes the table.
                    switch (step) {
                        case 0:
                            table[index] = value;
                            index = 2;
                            encoded = "\014tW\004AS=N\017\016";
                            step = 1;
                            continue nextString;
                        case 1:
                            table[index] = value;
                            index = 3;
                            encoded = "\014tQ\000JL;@\005\016";
                            step = 2;
                            continue nextString;
                        case 2:
                            table[index] = value;
                            index = 4;
                            encoded = "\014tU\004KTi";
                            step = 3;
                            continue nextString;
                        case 3:
                            table[index] = value;
                            index = 5;
                            encoded = "\014tU\010^E'U\000^Pi";
                            step = 4;
                            continue nextString;
                        case 4:
                            table[index] = value;
                            index = 6;
                            encoded = "\014tE\004GA=M\134";
                            step = 5;
                            continue nextString;
                        case 5:
                            table[index] = value;
                            index = 7;
                            encoded = "\014tR\004BU1O\002V\035";
                            step = 6;
                            continue nextString;
                        case 6:
                            table[index] = value;
                            index = 8;
                            encoded = "p5B\012VT/U\030CEi";
                            step = 7;
                            continue nextString;
                        case 7:
                            table[index] = value;
                            index = 9;
                            encoded = "U:J\017\134W:\001\021RY8N\000W\000 X\021V\000";
                            step = 8;
                            continue nextString;
                        case 8:
                            table[index] = value;
                            strings = table;
                            break nextString;
                        default:
                            table[index] = value;
                            index = 1;
                            encoded = "N;\001\021RY8N\000W\0002N\023\023T-Q\004\023";
                            step = 0;
                            continue nextString;
                    }
                }
                stepDone = 0;
            }
        }
    }
}
