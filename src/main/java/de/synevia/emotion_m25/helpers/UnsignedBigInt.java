package de.synevia.emotion_m25.helpers;

/**
 * Unsigned integer of a fixed number of bytes, stored big-endian; used as the AES IV counter.
 */
public class UnsignedBigInt {

    private final byte[] value;

    public UnsignedBigInt(byte[] data) {
        this(data, data.length);
    }

    /**
     * Keeps the lowest size bytes of data; a shorter array is padded with leading zeros.
     */
    public UnsignedBigInt(byte[] data, int size) {
        value = new byte[size];
        int count = Math.min(size, data.length);
        System.arraycopy(data, data.length - count, value, size - count, count);
    }

    /**
     * Exactly size bytes, most significant first; a copy, so callers cannot change the value.
     */
    public byte[] toByteArray() {
        return value.clone();
    }

    /**
     * Adds one; all bytes 0xFF wrap around to zero.
     */
    public void increment() {
        for (int i = value.length - 1; i >= 0; i--) {
            value[i]++;
            if (value[i] != 0) {
                break;
            }
        }
    }
}
