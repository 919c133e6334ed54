// Stand-in for a class of the Bixolon common library (com.bixolon.commonlib, part of the vendor
// SDK jar, served by no registry) that the commonlib sources of this project call. Only the called
// members, in their plainest working form.
package com.bixolon.commonlib.common;

public class BXLHelper {
    /** Copies len bytes from pos of the first srcLen bytes of src (fewer if src ends first). */
    public static byte[] Copy(byte[] src, int srcLen, int pos, int len) {
        int end = Math.min(Math.min(srcLen, src.length), pos + len);
        byte[] out = new byte[Math.max(0, end - pos)];
        System.arraycopy(src, pos, out, 0, out.length);
        return out;
    }

    /** Parses a decimal integer, 0 when the text is not one. */
    public static int ToInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static int byteToUint(byte b) {
        return b & 0xFF;
    }
}
