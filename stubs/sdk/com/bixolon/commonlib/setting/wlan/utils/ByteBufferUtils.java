// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.setting.wlan.utils;

import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** Overwrites a fixed-size field buffer: zero-filled, then the value from index 0, rewound. */
public class ByteBufferUtils {
    private static void clear(ByteBuffer buffer) {
        Arrays.fill(buffer.array(), (byte) 0);
        ((Buffer) buffer).rewind();
    }

    public static void clearThenSetStringToByteBuffer(ByteBuffer buffer, String value) {
        clear(buffer);
        if (value != null) {
            byte[] bytes = value.getBytes();
            buffer.put(bytes, 0, Math.min(bytes.length, buffer.capacity()));
        }
        ((Buffer) buffer).rewind();
    }

    public static void clearThenSetIpAddressToByteBuffer(ByteBuffer buffer, InetAddress address) {
        clear(buffer);
        if (address != null) {
            byte[] bytes = address.getAddress();
            buffer.put(bytes, 0, Math.min(bytes.length, buffer.capacity()));
        }
        ((Buffer) buffer).rewind();
    }

    public static void clearThenSetShortToByteBuffer(ByteBuffer buffer, short value) {
        clear(buffer);
        buffer.putShort(value);
        ((Buffer) buffer).rewind();
    }
}
