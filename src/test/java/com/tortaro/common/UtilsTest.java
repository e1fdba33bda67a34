/*
 * Tests the byte helpers the NFC code builds on: TLV parsing, rebuilding an EC public key from X
 * and a parity prefix, and slicing with negative bounds.
 */
package com.tortaro.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tortaro.hce.VasProtocol;

import org.junit.Test;

import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;
import java.util.HashMap;

public class UtilsTest {
    @Test
    public void parseTLVKeepsRepeatedTagsAndReadsLongLengths() {
        byte[] longValue = Bytes.zeros(0x100);
        HashMap<String, ArrayList<byte[]>> parsed = Utils.parseTLV(Bytes.concat(
                Bytes.fromHex("9F020101" + "5A8102AABB" + "9F020102" + "C1820100"), longValue), 0);
        assertEquals(2, parsed.get("9F02").size());
        assertArrayEquals(Bytes.fromHex("01"), parsed.get("9F02").get(0));
        assertArrayEquals(Bytes.fromHex("02"), parsed.get("9F02").get(1));
        assertArrayEquals(Bytes.fromHex("AABB"), parsed.get("5A").get(0));
        assertArrayEquals(longValue, parsed.get("C1").get(0));
    }

    @Test
    public void parseTLVRejectsTruncatedData() {
        assertThrows(IllegalArgumentException.class, () -> Utils.parseTLV(Bytes.fromHex("5A03AABB"), 0));
        // The first declares 3 value bytes but only 2 follow; the second ends on a tag 5A with no
        // length byte.
        assertThrows(IllegalArgumentException.class, () -> Utils.parseTLV(Bytes.fromHex("5A01AA5A"), 0));
    }

    @Test
    public void prefixOneGivesOddYAndAnyOtherEvenY() throws Exception {
        byte[] x = Utils.getCompressedPublicKey((ECPublicKey) VasProtocol.generateEphemeralKeyPair().getPublic());
        assertTrue(Utils.getPublicKeyFromBytes(x, (byte) 1).getW().getAffineY().testBit(0));
        // 3 marks odd Y in SEC 1 compressed keys, yet here it gives even Y, so only 1 selects odd.
        assertFalse(Utils.getPublicKeyFromBytes(x, (byte) 3).getW().getAffineY().testBit(0));
    }

    @Test
    public void sliceCountsNegativeBoundsFromTheEnd() {
        byte[] array = Bytes.fromHex("0102030405");
        // With length 5, a negative start is length plus start (-2 is index 3), and a negative end
        // is inclusive, length plus end plus one (-1 is 5, -3 is 3).
        assertArrayEquals(Bytes.fromHex("02030405"), Bytes.slice(array, 1, -1));
        assertArrayEquals(Bytes.fromHex("0405"), Bytes.slice(array, -2, -1));
        assertArrayEquals(Bytes.fromHex("0203"), Bytes.slice(array, 1, -3));
    }
}
