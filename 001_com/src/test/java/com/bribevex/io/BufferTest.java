/*
 * Round-trips values through Buffer: byte-wide and bit-wide reads of what was written, and an
 * RSA-encrypted login block decrypted with the private key.
 */
package com.bribevex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.bribevex.ClientReleaseInfo;

import standin.GameServer;

class BufferTest {

    @Test
    void numbersAndStringsRoundTripBigEndian() {
        Buffer b = Buffer.create(32);
        b.writeByte(200);
        b.writeShort(-2);
        b.writeInt(0x12345678);
        b.writeString("a b");
        b.currentPosition = 0;
        assertEquals(200, b.readUnsignedByte());
        assertEquals(65534, b.readUShort());
        assertEquals(0x12345678, b.readInt());
        assertEquals("a b", b.readString());
        // 1 + 2 + 4 bytes, plus "a b" as 3 bytes and a one-byte terminator, gives 11.
        assertEquals(11, b.currentPosition);
    }

    @Test
    void bitsAreReadAcrossByteBoundaries() {
        // 14 bits 0x2abc, 1 bit 1, 7 bits 0x55, then 2 padding bits: 0xaa 0xf3 0x55
        Buffer b = new Buffer(new byte[]{(byte) 0xaa, (byte) 0xf3, 0x55, 0x7f});
        b.initBitAccess();
        assertEquals(0x2abc, b.readBits(14));
        assertEquals(1, b.readBits(1));
        assertEquals(0x55, b.readBits(7));
        b.finishBitAccess();
        // 14 + 1 + 7 = 22 bits; finishBitAccess rounds up to whole bytes, so byte reads resume at
        // byte 3.
        assertEquals(3, b.currentPosition);
        assertEquals(0x7f, b.readUnsignedByte());
    }

    @Test
    void loginBlockWithVersionExtrasEncryptsUnderTheModulusAndDecryptsWithThePrivateKey() {
        Buffer b = Buffer.create(128);
        b.writeByte(10);
        b.writeString("twelve_chars");
        b.writeString("twenty_characters_pw");
        ClientReleaseInfo.appendLoginVersion(b);
        byte[] plain = Arrays.copyOf(b.payload, b.currentPosition);
        // The magic starts at byte 35. That is 1 leading byte, 13 for "twelve_chars" with its
        // terminator, and 21 for the 20-character password with its terminator.
        assertEquals(ClientReleaseInfo.LOGIN_MAGIC, new Buffer(Arrays.copyOfRange(plain, 35, 39)).readInt());
        b.encryptRSA(Buffer.RSA_EXPONENT, Buffer.RSA_MODULUS);
        // After encryption the first byte holds the length of the encrypted block that follows it.
        assertEquals(b.currentPosition - 1, b.payload[0] & 0xff);
        byte[] block = Arrays.copyOfRange(b.payload, 1, b.currentPosition);
        // Raising the block to the private exponent mod the modulus must give back the exact plain
        // bytes.
        assertArrayEquals(plain, new BigInteger(block).modPow(GameServer.PRIVATE_EXPONENT, GameServer.MODULUS).toByteArray());
    }
}
