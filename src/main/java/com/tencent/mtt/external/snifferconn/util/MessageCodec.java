/*
 * Decodes a Java-serialized object from bytes and returns it only if it has the requested type,
 * with a shortcut for Message.
 */
package com.tencent.mtt.external.snifferconn.util;

import com.tencent.mtt.external.snifferconn.protocol.Message;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;

/**
 * Structs travel as Java serialization of the Serializable JceStruct.
 */
public class MessageCodec {
    /**
     * The struct in data, or null where the bytes are not a T.
     */
    public static <T> T decode(Class<T> type, byte[] data) {
        try {
            Object o = new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
            // An object of another type gives null here rather than a ClassCastException later.
            return type.isInstance(o) ? type.cast(o) : null;
        } catch (Exception e) {
            // Malformed bytes, such as the {1, 2, 3} in DeviceTest, and unknown classes also give
            // null.
            return null;
        }
    }

    public static Message decode(byte[] data) {
        return decode(Message.class, data);
    }
}
