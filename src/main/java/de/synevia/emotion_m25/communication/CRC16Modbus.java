package de.synevia.emotion_m25.communication;

/**
 * CRC16 Modbus: start value 0xFFFF, reflected polynomial 0xA001.
 */
public class CRC16Modbus {

    private static final int CRC_START = 0xFFFF;
    private static final int POLYNOMIAL = 0xA001;

    /**
     * Computes the CRC over the first len bytes of data. Element [0] holds the high byte and [1]
     * the low byte; the low byte goes first on the wire.
     */
    public static byte[] calcCRC(byte[] data, int len) {
        int crc = CRC_START;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >>> 1) ^ POLYNOMIAL;
                } else {
                    crc = crc >>> 1;
                }
            }
        }
        return new byte[]{(byte) ((crc >> 8) & 0xFF), (byte) (crc & 0xFF)};
    }
}
