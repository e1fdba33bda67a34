/*
 * Parses BER-style tag-length-value bytes into a map from uppercase hex tag to every value seen
 * for it, and rebuilds or reduces secp256r1 public keys. A full key is recovered from a 32-byte x
 * coordinate plus a parity prefix byte, taken from the front of raw bytes or, for Base64, from
 * just before the last 32 bytes; getCompressedPublicKey goes back to the bare 32-byte x.
 */
package com.tortaro.common;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Utils {
    /**
     * A 0x00 byte gives 0, a first byte with its low five bits all set gives 2 plus one per
     * following byte whose top bit is set, and anything else gives 1; for 9F 02 the second byte
     * lacks 0x80, so the tag is 2 bytes.
     */
    private static int getTagBytesCount(byte[] data, int offset) {
        int result = 1;
        if (data[offset] == 0x00) {
            result = 0;
        } else if ((data[offset] & 0x1F) == 0x1F) { // Long form tag
            result = 2;
            for (int i = offset + 1; i < offset + 10; i++) {
                if ((data[i] & 0x80) != 0x80) {
                    break;
                }
                result++;
            }
        }
        return result;
    }

    /**
     * A 0x00 byte has a zero-byte tag and is then read as a zero length, so it is consumed as an
     * empty entry. Repeated tags keep their values in order of appearance, and values are copied
     * raw with no parsing of nested TLV.
     */
    static public HashMap<String, ArrayList<byte[]>> parseTLV(byte[] data, int offset) {
        byte[] value;
        String key;
        HashMap<String, ArrayList<byte[]>> result = new HashMap<>();
        int tagLength;
        int length;
        int valueOffset;

        while (offset < data.length) {
            tagLength = getTagBytesCount(data, offset);
            key = Bytes.toHex(Bytes.slice(data, offset, offset + tagLength)).toUpperCase();
            offset += tagLength;
            if (offset >= data.length) {
                throw new IllegalArgumentException("TLV data truncated");
            }
            // 0x81 to 0x84 mean the length follows in 1 to 4 big-endian bytes; any other byte is
            // the length itself, so 5A 03 01 02 03 gives key "5A" with value 01 02 03.
            switch (data[offset]) {
                case (byte) 0x81:
                    offset++;
                    length = (int) unsignedIntToLong(new byte[]{0, 0, 0, data[offset]});
                    offset++;
                    break;
                case (byte) 0x82:
                    offset++;
                    length = (int) unsignedIntToLong(new byte[]{0, 0, data[offset], data[offset+1]});
                    offset += 2;
                    break;
                case (byte) 0x83:
                    offset++;
                    length = (int) unsignedIntToLong(new byte[]{0, data[offset], data[offset+1], data[offset+2]});
                    offset += 3;
                    break;
                case (byte) 0x84:
                    offset++;
                    length = (int) unsignedIntToLong(new byte[]{data[offset], data[offset+1], data[offset+2], data[offset+3]});
                    offset += 4;
                    break;
                default:
                    length = (int) unsignedIntToLong(new byte[]{0, 0, 0, data[offset]});
                    offset++;
                    break;
            }
            valueOffset = offset;
            // A four-byte length above Integer.MAX_VALUE turns negative after the int cast, and
            // this check rejects it along with lengths running past the end of data.
            if (length < 0 || length > data.length - offset) {
                throw new IllegalArgumentException("TLV length exceeds data");
            }
            offset += length;
            value = Arrays.copyOfRange(data, valueOffset, offset);
            if (result.containsKey(key)) {
                result.get(key).add(value);
            } else {
                result.put(key, new ArrayList<>(Arrays.asList(value)));
            }
        }

        return result;
    }

    /**
     * Reads four bytes big-endian as an unsigned value, so FF FF FF FF gives 4294967295 rather
     * than -1.
     */
    static long unsignedIntToLong(byte[] b) {
        long l = 0;
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[3] & 0xFF;
        return l;
    }

    static byte[] getRandomByteArray(int length)
    {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[length];
        random.nextBytes(bytes);
        return bytes;
    }

    public static ECPublicKey getPublicKeyFromBytes(byte[] publicKeyBytes) throws
            NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        return getPublicKeyFromBytes(Bytes.slice(publicKeyBytes, 1, -1), publicKeyBytes[0]);
    }

    public static ECPublicKey getPublicKeyFromBase64(String base64EncodedWithPrefix)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        byte[] wkey = Bytes.fromBase64(base64EncodedWithPrefix);
        // The last 32 decoded bytes are x and the byte just before them is the prefix; any earlier
        // decoded bytes are ignored.
        return getPublicKeyFromBytes(Bytes.slice(wkey, -32, -1), wkey[wkey.length - 33]);
    }

    public static ECPublicKey getPublicKeyFromBytes(byte[] publicKeyBytes, byte prefix)
            throws NoSuchAlgorithmException, InvalidKeySpecException, InvalidParameterSpecException {
        // Deterministically get the ECPublicKey Object
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECParameterSpec ecParameters = parameters.getParameterSpec(
                ECParameterSpec.class);

        EllipticCurve curve = ecParameters.getCurve();
        BigInteger x = new BigInteger(1, publicKeyBytes);
        BigInteger a = curve.getA();
        BigInteger b = curve.getB();
        BigInteger p = ((ECFieldFp)curve.getField()).getP();
        // This is x^3 + ax + b mod p, the curve's y squared; since the secp256r1 prime is 3 mod 4,
        // raising it to (p+1)/4 gives a square root.
        BigInteger y2 = x.pow(3).add(a.multiply(x)).add(b).mod(p);
        BigInteger y = y2.modPow(p.add(BigInteger.ONE).divide(new BigInteger("4")), p);

        // Of the two roots y and p - y, the odd one is kept when prefix equals 1 and the even one
        // otherwise.
        if (y.testBit(0) != (prefix == 1)) {
            y = y.negate().mod(p);
        }

        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        ECPoint point = new ECPoint(x, y);
        return (ECPublicKey) keyFactory.generatePublic(new ECPublicKeySpec(point, ecParameters));
    }

    public static byte[] getCompressedPublicKey(ECPublicKey pubKey) {
        // BigInteger.toByteArray can add a leading sign byte or drop leading zeros, so x is
        // trimmed to its last 32 bytes or left-padded with zeros up to 32.
        byte[] x = pubKey.getW().getAffineX().toByteArray();
        if (x.length == 32) {
            return x;
        } else if (x.length > 32) {
            return Bytes.slice(x, x.length - 32, x.length);
        }
        return Bytes.concat(Bytes.zeros(32 - x.length), x);
    }
}
