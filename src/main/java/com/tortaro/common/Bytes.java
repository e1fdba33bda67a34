/*
 * Static byte-array helpers for prefix tests, slicing with negative indexes, hex and Base64
 * conversion, concatenation and zero fill; Utils builds its TLV keys and key bytes from them.
 */
package com.tortaro.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

public class Bytes {
    /**
     * Returns false once the array runs out before the prefix does, so a prefix longer than the
     * array never matches; an empty prefix always matches.
     */
    public static boolean startsWith(byte[] array, byte[] prefix) {
        boolean result = true;
        for (int i = 0; i < prefix.length; i++) {
            if (i >= array.length) {
                result = false;
                break;
            }
            if (array[i] != prefix[i]) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Negative indexes count from the end, but a negative to is inclusive: to = -1 becomes
     * array.length, so slice(a, -32, -1) on 40 bytes copies indexes 8 to 39.
     */
    public static byte[] slice(byte[] array, int from, int to) {
        int length;
        if (to < 0) {
            to = array.length + to + 1;
        }
        if (from < 0) {
            from = array.length + from;
        }
        length = to - from;
        byte[] slicedArray = new byte[length];
        System.arraycopy(array, from, slicedArray, 0, length);
        return slicedArray;
    }

    public static byte[] fromHex(String s) throws IllegalArgumentException {
        int len = s.length();
        // An odd count would leave a last hex digit with no pair to form a byte.
        if (len % 2 == 1) {
            throw new IllegalArgumentException("Hex string must have even number of characters");
        }
        byte[] data = new byte[len / 2]; // Allocate 1 byte per 2 hex characters
        for (int i = 0; i < len; i += 2) {
            // Convert each character into a integer (base-16), then bit-shift into place
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    public static String toHex(byte[] data) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[data.length * 2];
        for ( int j = 0; j < data.length; j++ ) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, which then maps to
            // "FF"; output is always uppercase, two characters per byte.
            int v = data[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] fromBase64(String s) {
        return Base64.getDecoder().decode(s);
    }

    /**
     * The result starts as a copy of start grown to the total length, then each further array is
     * appended after it in argument order.
     */
    public static byte[] concat(byte[] start, byte[] ...arrays) {
        int size = 0;
        size += start.length;
        for (byte[] array : arrays) {
            size += array.length;
        }
        byte[] result = Arrays.copyOf(start, size);
        int offset = start.length;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    public static byte[] fromAscii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static byte[] zeros(int size) {
        byte[] result = new byte[size];
        for (int i = 0; i < size; i++) {
            result[i] = 0x00;
        }
        return result;
    }
}
