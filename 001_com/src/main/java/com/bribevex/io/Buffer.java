/*
 * Holds a byte array with one read/write cursor (currentPosition) for encoding and decoding packet
 * bodies. Multi-byte values are big-endian and are built by chaining writeByte or readUShort, and
 * strings are ISO-8859-1 ending in byte 10. Bit-packed sections use a separate bitPosition: call
 * initBitAccess before readBits, and finishBitAccess afterwards to move the byte cursor to the
 * next whole byte. encryptRSA rewrites everything written so far as one length-prefixed RSA block.
 * No method checks bounds, so reading or writing past the array throws an index exception.
 */
package com.bribevex.io;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/** A byte array with a read/write position: big-endian numbers, newline-terminated strings, bit access and the login RSA block. */
public class Buffer {
    /** The project's own login key (1024 bits); the private half lives only with the server. */
    public static BigInteger RSA_MODULUS = new BigInteger("99871508305806626686593043960641208126387234020742432146304347154598401022914381671061374132586987194006651120931975987974305213520214740933304290917768122310938765310126769076763213902549750003353651457762895404737303648263721302954349825091282570177797601916068151474197501732125234173650240080480890579357");
    public static BigInteger RSA_EXPONENT = BigInteger.valueOf(65537);
    /**
     * BIT_MASKS[n] has the low n bits set. Index 32 is set by hand because Java masks the shift
     * distance, so (1 << 32) - 1 would be 0.
     */
    private static final int[] BIT_MASKS = new int[33];

    static {
        for (int i = 0; i < 32; i++) BIT_MASKS[i] = (1 << i) - 1;
        BIT_MASKS[32] = -1;
    }

    /**
     * Every read and write shares this cursor. For an outgoing body it is also the length that
     * Connection.send writes.
     */
    public int currentPosition;
    public byte[] payload;
    /**
     * Counted in bits from the start of payload; only meaningful between initBitAccess and
     * finishBitAccess.
     */
    public int bitPosition;

    public Buffer(byte[] payload) {
        this.payload = payload;
    }

    public static Buffer create(int size) {
        return new Buffer(new byte[size]);
    }

    public int remaining() {
        return payload.length - currentPosition;
    }

    public void writeByte(int value) {
        // The cast keeps only the low 8 bits, e.g. 0x1234 stores 0x34.
        payload[currentPosition++] = (byte) value;
    }

    public void writeShort(int value) {
        // High byte first, so 0x1234 is written as 0x12, 0x34.
        writeByte(value >> 8);
        writeByte(value);
    }

    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public void writeString(String text) {
        // Passing text.length() as the byte count is correct because ISO-8859-1 gives exactly one
        // byte per char. Characters it cannot encode become '?'.
        writeBytes(text.getBytes(StandardCharsets.ISO_8859_1), 0, text.length());
        writeByte(10);
    }

    public void writeBytes(byte[] data, int offset, int length) {
        System.arraycopy(data, offset, payload, currentPosition, length);
        currentPosition += length;
    }

    public int readUnsignedByte() {
        return payload[currentPosition++] & 0xff;
    }

    public byte readSignedByte() {
        return payload[currentPosition++];
    }

    public int readUShort() {
        // Advances first, then indexes back, e.g. bytes 0x01 0x02 give 258.
        currentPosition += 2;
        return (payload[currentPosition - 2] & 0xff) << 8 | payload[currentPosition - 1] & 0xff;
    }

    public int readShort() {
        // The short cast sign-extends, so 0xFFFF becomes -1.
        return (short) readUShort();
    }

    public int readTriByte() {
        return readUnsignedByte() << 16 | readUShort();
    }

    public int readInt() {
        return readUShort() << 16 | readUShort();
    }

    public long readLong() {
        // Java evaluates the left operand first, so the first int read is the high half. Masking
        // with 0xffffffffL stops a negative half from sign-extending.
        return (readInt() & 0xffffffffL) << 32 | readInt() & 0xffffffffL;
    }

    /** One byte for 0..127, else two bytes minus 32768. */
    public int readUSmart() {
        // Peeks at the next byte without advancing. For example, 0x05 gives 5, and 0x80 0x10 gives
        // 0x8010 - 32768 = 16.
        return (payload[currentPosition] & 0xff) < 128 ? readUnsignedByte() : readUShort() - 32768;
    }

    /** One byte for -64..63, else two bytes: a signed smart. */
    public int readSmart() {
        // One byte covers 0x00..0x7F, giving -64..63. Two bytes 0x8000..0xFFFF minus 49152 give
        // -16384..16383.
        return (payload[currentPosition] & 0xff) < 128 ? readUnsignedByte() - 64 : readUShort() - 49152;
    }

    public String readString() {
        int start = currentPosition;
        // With no byte 10 before the end of payload, this runs off the array and throws.
        while (payload[currentPosition++] != 10) {
        }
        // The length leaves out the terminator, while the cursor ends just after it.
        return new String(payload, start, currentPosition - start - 1, StandardCharsets.ISO_8859_1);
    }

    public void readBytes(byte[] into, int offset, int length) {
        System.arraycopy(payload, currentPosition, into, offset, length);
        currentPosition += length;
    }

    public void initBitAccess() {
        // Bit reading starts at the current byte cursor, always on a byte boundary.
        bitPosition = currentPosition * 8;
    }

    public int readBits(int count) {
        int byteOffset = bitPosition >> 3;
        // Bits still unread in the current byte, read from the most significant end. For example,
        // bitPosition 5 leaves 3.
        int bitOffset = 8 - (bitPosition & 7);
        int value = 0;
        bitPosition += count;
        // Trace with bitPosition 5 and count 6: the loop takes (byte0 & 7) << 3 and leaves count
        // at 3. The code after the loop then adds byte1 >> 5 & 7.
        for (; count > bitOffset; bitOffset = 8) {
            value += (payload[byteOffset++] & BIT_MASKS[bitOffset]) << count - bitOffset;
            count -= bitOffset;
        }
        // An exact fit takes the low bits directly. Otherwise the wanted bits are shifted down
        // from the top of the byte.
        if (count == bitOffset) value += payload[byteOffset] & BIT_MASKS[bitOffset];
        else value += payload[byteOffset] >> bitOffset - count & BIT_MASKS[count];
        return value;
    }

    public void finishBitAccess() {
        // Rounds up to a whole byte, e.g. bitPosition 17 gives cursor 3.
        currentPosition = (bitPosition + 7) / 8;
    }

    /**
     * Replaces bytes 0..currentPosition with the RSA block the login carries:
     * a length byte, then the big-endian value of (data)^e mod n.
     */
    public void encryptRSA(BigInteger exponent, BigInteger modulus) {
        byte[] plain = new byte[currentPosition];
        System.arraycopy(payload, 0, plain, 0, currentPosition);
        // new BigInteger(byte[]) reads the bytes as a signed two's-complement value. toByteArray
        // returns the minimal form, so the block length varies with the result.
        byte[] block = new BigInteger(plain).modPow(exponent, modulus).toByteArray();
        // The array is reused when large enough, so bytes past the new cursor keep their old
        // contents.
        if (payload.length < block.length + 1) payload = new byte[block.length + 1];
        currentPosition = 0;
        // With the 1024-bit RSA_MODULUS the block is at most 129 bytes, so its length fits in this
        // byte.
        writeByte(block.length);
        writeBytes(block, 0, block.length);
    }
}
