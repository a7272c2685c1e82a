/*
 * Builds, frames and checks byte packets held in one array: a 0xEF start byte, a two-byte
 * big-endian length that counts every byte after the start byte, an optional protocol byte, four
 * one-byte header fields, a payload and two CRC bytes. The useProtID flag is fixed at construction
 * and shifts every header offset and the payload start by one. Outgoing packets are built by a
 * constructor, grown with appendBytes, then finished by prepareForSend or a prepareForSending
 * method. Those methods set the final length, may add a key to the bytes from index 3, append a
 * CRC16Modbus checksum, and in the keyed variant double each later 0xEF. Incoming bytes are
 * wrapped by the byte-array constructor, and isPacketValid strips doubled 0xEF, trims surplus
 * bytes and checks length and CRC in place, after which decrypt can undo the key.
 */
package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.log.AL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Contains all functionality required for reading, modifying, encrypting, sending
 * and receiving M25 Datagram Packets.
 * <p>
 * The packet is build as follows (the protocol ID follows the length when used):
 * <p>
 * -------------------------------------------------------------------------------
 * | EF | lengthMSB | lengthLSB | TelegramID | Source ID | Dest ID | Service ID |
 * -------------------------------------------------------------------------------
 * -----------------
 * |  Param ID | CRC |
 * -----------------
 */
public class M25DatagramPacket {

    private static final int BITMASK_FF = 0xFF;
    private static final int BITMASK_FF00 = 0xFF00;
    private static final int BITMASK_FFFF = 0xFFFF;
    private static final int BITMASK_0F = 0x0F;
    private static final int BITMASK_F0 = 0xF0;

    /**
     * Header bytes before the payload: start byte, two length bytes, then telegram, source,
     * destination, service and parameter IDs; the variant below adds the protocol byte at index 3.
     */
    private static final int MIN_SIZE = 8;
    private static final int MIN_SIZE_WITH_PROT_ID = 9;

    private byte[] mData;
    /**
     * When true, every field after the length bytes sits one index further right, and getByte and
     * setByte shift their index to match.
     */
    private boolean useProtID = false;
    private boolean isPreparedForSending = false;


    public M25DatagramPacket(byte protocol, byte telegramID, byte sourceID, byte destID, byte serviceID, byte paramID) {
        useProtID = true;
        init();
        setProtocolId(protocol);
        setTelegramId(telegramID);
        setSourceId(sourceID);
        setDestId(destID);
        setServiceId(serviceID);
        setParameterId(paramID);
        setLengthInformation();

    }

    public M25DatagramPacket(byte telegramID, byte destID, byte serviceID, byte paramID) {
        // The protocol byte is present exactly when M25Wheelchair reports AES as active, and the
        // source ID is fixed at 5.
        useProtID = M25Wheelchair.aesActive();
        init();
        if (useProtID)
            setProtocolId((byte) 0x01);
        setTelegramId(telegramID);
        setSourceId((byte) 5);
        setDestId(destID);
        setServiceId(serviceID);
        setParameterId(paramID);
    }

    public M25DatagramPacket(byte[] data) {
        useProtID = M25Wheelchair.aesActive();
        // Keeps the caller's array reference and sets no length, so later writes through either
        // reference show up in both.
        mData = data;
    }

    private void init() {
        // The new packet's length field is set at once, so a bare header of 9 bytes declares 8 (00
        // 08).
        mData = new byte[useProtID ? MIN_SIZE_WITH_PROT_ID : MIN_SIZE];
        mData[0] = (byte) 0xEF;
        setLengthInformation();
    }

    /**
     * Undoes attachDelimiters: after the first byte, a pair 0xEF 0xEF becomes one 0xEF and a lone
     * 0xEF is dropped, so EF 01 EF EF 05 gives EF 01 EF 05 and EF 01 EF 02 gives EF 01 02. An
     * empty array throws at the first access.
     */
    private static byte[] removeDelimiters(byte[] data) {
        byte[] modifiedData = new byte[data.length];
        modifiedData[0] = data[0];
        int modifiedDataIndex = 1;
        for (int index = 1; index < data.length; index++) {
            if (data[index] == (byte) 0xEF) {
                if (index < data.length - 1 && data[index + 1] == (byte) 0xEF) {
                    // The post-increment moves index onto the second 0xEF, and the loop's own
                    // increment then skips past the pair.
                    modifiedData[modifiedDataIndex++] = data[index++ + 1];
                }
            } else {
                modifiedData[modifiedDataIndex++] = data[index];
            }
        }
        byte[] modifiedDataCopy = new byte[modifiedDataIndex];
        System.arraycopy(modifiedData, 0, modifiedDataCopy, 0, modifiedDataIndex);
        return modifiedDataCopy;
    }

    public static M25DatagramPacket packetWithoutDelimiters(byte[] data) {
        return new M25DatagramPacket(removeDelimiters(data));
    }

    synchronized public byte[] getData() {
        return mData;
    }

    //remove first bytes
    synchronized public byte[] getDataToSend() {
        // Drops the start byte and both length bytes.
        return Arrays.copyOfRange(mData, 3, mData.length);
    }

    synchronized public void setData(byte[] data) {
        mData = data;
    }

    synchronized public void appendPayload(byte[] data) {
        mData = ArrayUtils.addAll(mData, data);
    }

    synchronized public void setByte(byte data, int index) {
        if (useProtID)
            index++;
        // The bound is checked after the protocol shift, and the length field is not updated here,
        // unlike appendBytes.
        if (index > 256)
            throw new ArrayIndexOutOfBoundsException("data greater than BLOCK_SIZE");

        int index1 = index;
        if (index1 >= mData.length)
            mData = Arrays.copyOf(mData, index1 + 1);

        mData[index1] = data;
    }

    synchronized public byte getByte(int index) {
        if (useProtID)
            index++;
        return mData[index];
    }

    synchronized public void appendByte(byte b) {
        int len = mData.length;
        mData = Arrays.copyOf(mData, len + 1);
        mData[len] = b;
    }

    synchronized public void appendBytes(byte[] data) {
        getServiceId();
        if (data.length > 256)
            throw new ArrayIndexOutOfBoundsException("data greater than BLOCK_SIZE");
        mData = ArrayUtils.addAll(mData, data);

        getServiceId();
        setLengthInformation();
    }

    synchronized public byte[] getPayload() {
        // Ends two bytes before the end, so this expects the CRC to be attached already; on a bare
        // header the range is reversed and copyOfRange throws.
        return Arrays.copyOfRange(mData, useProtID ? MIN_SIZE_WITH_PROT_ID : MIN_SIZE, mData.length - 2);
    }

    /**
     * Gets the length information specified in the packet.
     *
     * @return Length information
     */
    synchronized public short getLengthInformation() {
        if (mData.length <= 2)
            return 0;
        else
            return (short) (((short) mData[1] << 8) | (mData[2] & BITMASK_FF));
    }

    /**
     * Sets the packet length information.
     *
     * @param length Length information
     */
    synchronized private void setLengthInformation(short length) {
        mData[1] = (byte) ((length & BITMASK_FF00) >> 8);
        mData[2] = (byte) (length & BITMASK_FF);
    }

    /**
     * Calculates the length and set the packet length information
     */
    synchronized private void setLengthInformation() {
        // The stored length excludes only the start byte.
        setLengthInformation((short) (mData.length - 1));
    }

    /**
     * Gets the telegram ID.
     *
     * @return Telegram ID
     */
    synchronized public byte getTelegramId() {
        return mData[useProtID ? 4 : 3];
    }

    /**
     * Sets the telegram ID
     *
     * @param telegramId Telegram ID
     */
    synchronized private void setTelegramId(byte telegramId) {
        mData[useProtID ? 4 : 3] = telegramId;
    }

    /**
     * Sets the source ID
     *
     * @param source Source ID
     */
    synchronized private void setSourceId(byte source) {
        mData[useProtID ? 5 : 4] = source;
    }

    synchronized protected byte getSourceId() {
        return mData[useProtID ? 5 : 4];
    }

    /**
     * Sets the destination ID
     *
     * @param dest Destination ID
     */
    synchronized private void setDestId(byte dest) {
        mData[useProtID ? 6 : 5] = dest;
    }

    /**
     * Gets the service ID
     *
     * @return Service ID
     */
    synchronized public byte getServiceId() {
        return mData[useProtID ? 7 : 6];
    }

    /**
     * Sets the service ID
     *
     * @param service Service ID
     */
    synchronized private void setServiceId(byte service) {
        mData[useProtID ? 7 : 6] = service;
    }

    /**
     * Gets the parameter ID
     *
     * @return Parameter ID
     */
    synchronized public byte getParameterId() {
        return mData[useProtID ? 8 : 7];
    }

    /**
     * Sets the parameter ID
     *
     * @param param Parameter ID
     */
    synchronized private void setParameterId(byte param) {
        mData[useProtID ? 8 : 7] = param;
    }

    synchronized public boolean isAck() {
        // Reads the first byte after the header (array index 8, or 9 with the protocol byte); 0x00
        // counts as an acknowledgement.
        return getByte(8) == (byte) 0x00;
    }

    synchronized public void prepareForSend() {
        // Adds one rather than subtracting one because two CRC bytes follow: a 9-byte packet
        // declares 10 and ends 11 bytes long, so isPackageComplete holds.
        setLengthInformation((short) ((mData.length + 1) & BITMASK_FFFF));
        // The checksum covers every byte present now, start and length bytes included, so the
        // length must be final before it is computed.
        byte[] data = CRC16Modbus.calcCRC(mData, mData.length);
        appendByte(data[1]);
        appendByte(data[0]);
    }

    synchronized private void setProtocolId(byte protocolId) {
        mData[3] = protocolId;
    }

    public synchronized M25DatagramPacket prepareForSendingWithoutEncryption() {
        // Works on a copy, leaving this packet unframed; the copy takes its protocol flag from the
        // current AES state, not from this packet.
        M25DatagramPacket packetCopy = new M25DatagramPacket(Arrays.copyOf(this.getData(), this.getData().length));
        packetCopy.setLengthInformation((short) ((mData.length + 1) & BITMASK_FFFF));
        packetCopy.attachCRCAndStartByte();
        return packetCopy;
    }

    public synchronized M25DatagramPacket prepareForSendingWithLightKey(byte encryptionKey) {
        M25DatagramPacket packetCopy = new M25DatagramPacket(Arrays.copyOf(this.getData(), this.getData().length));
        packetCopy.setLengthInformation((short) ((mData.length + 1) & BITMASK_FFFF));
        // Order matters: the key goes on before the CRC, so the checksum covers the encrypted
        // bytes, and delimiters come last so the doubled 0xEF bytes are outside the CRC.
        packetCopy.encrypt(encryptionKey);
        packetCopy.attachCRCAndStartByte();
        packetCopy.attachDelimiters();
        return packetCopy;
    }

    private void attachCRCAndStartByte() {
        byte[] dataWithCRC = new byte[mData.length + 2];
        System.arraycopy(mData, 0, dataWithCRC, 0, mData.length);
        dataWithCRC[0] = (byte) 0xEF;
        // The CRC is computed over the array as it was, including its own index 0, not over the
        // rewritten start byte.
        byte[] crc = CRC16Modbus.calcCRC(mData, mData.length);
        dataWithCRC[dataWithCRC.length - 2] = crc[1];
        dataWithCRC[dataWithCRC.length - 1] = crc[0];
        mData = dataWithCRC;
    }

    private synchronized void attachDelimiters() {
        List<Byte> dataWithDelimiters = new ArrayList<>();
        for (int i = 0; i < mData.length; i++) {
            // Every 0xEF after the start byte is written twice, so only the first byte of the
            // frame is a single 0xEF.
            if (mData[i] == (byte) 0xEF && i != 0)
                dataWithDelimiters.add((byte) 0xEF);
            dataWithDelimiters.add(mData[i]);
        }
        byte[] primitiveData = new byte[dataWithDelimiters.size()];
        for (int i = 0; i < primitiveData.length; i++) {
            primitiveData[i] = dataWithDelimiters.get(i);
        }
        mData = primitiveData;
    }

    synchronized public boolean isPackageComplete() {
        // Compares the array length minus the start byte with the declared length.
        short packetSize = (short) ((mData.length & BITMASK_FFFF) - 1);
        return packetSize == getLengthInformation();
    }

    synchronized public void cutOffInvalidTail() {
        // make sure packets are cut down to their defined length
        short datagramLength = (short) ((this.mData.length & BITMASK_FFFF) - 1);
        short lengthInformation = getLengthInformation();
        if (datagramLength > lengthInformation) {
            // if there is a 0xEF inside the packet than the packets needs to be cut according to the length information
            // if there is a 0xEF outside the packet than this can either be part of another packet or actually part of the length information
            // -> check whether the packet is valid when cutting off the 0xEF
            byte[] datagramWithoutInvalidTail = ArrayUtils.subarray(this.mData, 0, lengthInformation + 1);
            byte[] invalidTail = ArrayUtils.subarray(this.mData, lengthInformation + 1, datagramLength + 1);
            byte[] lengthenedPacket = ArrayUtils.addAll(new byte[]{(byte) 0xEF}, invalidTail);
            M25DatagramPacket possiblePacket = new M25DatagramPacket(lengthenedPacket);
            // If the candidate's own length bytes match its size, this packet is replaced by the
            // candidate; otherwise it is cut to its declared length.
            if (!possiblePacket.isPackageComplete()) {
                this.mData = datagramWithoutInvalidTail;
            } else {
                this.mData = lengthenedPacket;
            }
        }
    }

    synchronized public boolean isPacketValid() {
        try {
            if (mData == null) {
                return false;
            }
            // Strips delimiters and trims in place, so a second call would run removeDelimiters on
            // stripped data, where a single 0xEF is dropped.
            this.mData = removeDelimiters(mData);
            cutOffInvalidTail();
            boolean isPackageComplete = isPackageComplete();

            byte crctmp[] = CRC16Modbus.calcCRC(mData, mData.length - 2);
            // The two CRC results are compared in the same order prepareForSend appends them: the
            // result's second byte sits before the last position.
            boolean isCRCValid = crctmp[0] == mData[mData.length - 1] && crctmp[1] == mData[mData.length - 2];
            if (!isCRCValid)
                AL.e("M25", "CRC Error in Received Packet: " + DataHelpers.byteArrayToHexString(mData));
            return isPackageComplete && isCRCValid;
        } catch (Exception e) {
            return false;
        }
    }

    protected void encrypt(byte key) {
        for (int i = 3; i < mData.length; ++i) {
            // Byte addition wraps modulo 256, so key 0x10 turns 0xF5 into 0x05; the start and
            // length bytes are left as they are.
            mData[i] += key;
        }
    }

    protected void decrypt(byte key) {
        // Stops before the two CRC bytes, which encrypt did not change because they were appended
        // after it.
        for (int i = 3; i < mData.length - 2; ++i) {
            mData[i] -= key;
        }
    }

    void print(String desc) {
        // Calls getPayload, so it assumes the CRC bytes are present.
        AL.v(desc + " " + DataHelpers.byteArrayToHexString(getData()) + "\n" +
                "TelegramID: " + DataHelpers.byteToHexString(getTelegramId()) + "\n" +
                "ServiceID: " + DataHelpers.byteToHexString(getServiceId()) + "\n" +
                "ParamID:   " + DataHelpers.byteToHexString(getParameterId()) + "\n" +
                "Payload:   " + DataHelpers.byteArrayToHexString(getPayload()));
    }

}
