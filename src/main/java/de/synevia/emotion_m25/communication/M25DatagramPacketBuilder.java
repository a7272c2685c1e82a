/*
 * Constructs one M25DatagramPacket per command for the M25 wheels. Each static builder passes the
 * caller's source and target ids plus a fixed pair of command bytes to the constructor. It then
 * writes any arguments with setByte, starting at index 8, or adds them with appendByte and
 * appendPayload. Values wider than a byte are split with the two masks and written high byte
 * first. The builders keep no state and need no call order. The class is abstract and every
 * builder is static, so it is used without instances, mostly from subclasses or the same package,
 * since only the accessory-key builder is public.
 */
package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.parameters.RTCTime;

/**
 * Collects all important data packes which have to be send by a M25 of the EMOTION series.
 *
 */
public abstract class M25DatagramPacketBuilder {

    /**
     * Keeps the low 8 bits. That is the second byte of every two-byte field written below.
     */
    private static final int BITMASK_FF = 0x00FF;
    /**
     * Keeps bits 8 to 15, which a right shift by 8 turns into the high byte. A negative short is
     * sign-extended when promoted to int, but the mask drops the extra bits, so -1 still yields
     * 0xFF.
     */
    private static final int BITMASK_FF00 = 0xFF00;

    //Commands for Main Board
    protected static M25DatagramPacket buildReadSOCPacket(byte source_id, byte target_id){
        // Read requests like this one carry only the header built by the constructor and set no
        // payload bytes.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x08, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildReadCurrentSpeedPacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x91);
        return packet;
    }

    protected static M25DatagramPacket buildReadCruiseValuesPacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0xD1);
        return packet;
    }

    protected static M25DatagramPacket buildReadLastErrorPacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x7F, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildResetRemoteErrorPacket(byte source_id, byte target_id, byte error_type){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x14, (byte)0x10);
        // The error type is passed through unchecked; any byte value reaches index 8.
        packet.setByte(error_type, 8);
        return packet;
    }


    protected static M25DatagramPacket buildStartPairingProcessPacket(byte source_id, byte target_id){
        // Starting a process and reading its state use neighbouring second command bytes (0xC0 and
        // 0xC1 here, 0xA0 and 0xA1 for factory reset). Likewise, each set builder in this class is
        // one below its read counterpart.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte) 0x01, (byte)0xC0);
        return packet;
    }

    protected static M25DatagramPacket buildReadPairingProcessStatePacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte) 0x01, (byte)0xC1);
        return packet;
    }

    protected static M25DatagramPacket buildStartFactoryResetProcessPacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0xA0);
        return packet;
    }

    protected static M25DatagramPacket buildReadFactoryResetProcessStatePacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0xA1);
        return packet;
    }

    protected static M25DatagramPacket buildSetAssistLevelPacket(byte source_id, byte target_id, DriveProfile.ASSIST_LEVEL assist_level) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x40);
        // The enum's ordinal is the wire value, so reordering or inserting ASSIST_LEVEL constants
        // changes what the wheel receives. The same holds for every other ordinal written in this
        // class.
        packet.setByte((byte)(assist_level.ordinal()), 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadAssistLevelPacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x41);
        return packet;
    }


    protected static M25DatagramPacket buildSetSystemModePacket(byte source_id, byte target_id, M25Wheel.SYSTEM_MODE system_mode) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x10);
        packet.setByte((byte)(system_mode.ordinal()), 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadSystemModePacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildReadBMSStatePacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x08, (byte)0x71);
        return packet;
    }

    protected static M25DatagramPacket buildSetDriveModePacket(byte source_id, byte target_id, DriveMode driveMode) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x20);
        // Unlike the other enum arguments, DriveMode supplies its own byte through byteValue, so
        // its wire value does not depend on constant order.
        packet.setByte(driveMode.byteValue(), 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadDriveModePacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x21);
        return packet;
    }

    protected static M25DatagramPacket buildSetDriveProfilePacket(byte source_id, byte target_id, byte drive_profile) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x60);
        // The profile number arrives as a raw byte and is written unchanged, with no range check.
        packet.setByte(drive_profile, 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadDriveProfilePacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x61);
        return packet;
    }

    protected static M25DatagramPacket buildSetMountingSidePacket(byte source_id, byte target_id, M25CommunicationProtocol.MountingSide mountingSide) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x70);
        // The MountingSide ordinal decides the byte, so the constant order must match what the
        // wheel expects.
        packet.setByte((byte)(mountingSide.ordinal()), 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadMountingSidePacket (byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x71);
        return packet;
    }

    protected static M25DatagramPacket buildSetAutoShutoffTimePacket(byte source_id, byte target_id, Integer shutoffTime) {
        // A null shutoffTime throws when shortValue is called. Values above 32767 keep only their
        // low 16 bits; for example, 70000 becomes 4464. A time of 300 (0x012C) is sent as 0x01 at
        // index 8 and 0x2C at index 9.
        short autoShutOffTime = shutoffTime.shortValue();
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x80);
        packet.setByte((byte)((autoShutOffTime & BITMASK_FF00) >> 8), 8);
        packet.setByte((byte)(autoShutOffTime & BITMASK_FF), 9);
        return packet;
    }

    protected static M25DatagramPacket buildReadAutoShutoffTimePacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x81);
        return packet;
    }


    protected static M25DatagramPacket buildReadSWVersionPacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x0A, (byte)0x21);
        return packet;
    }

    protected static M25DatagramPacket buildReadHWVersionPacket(byte source_id, byte target_id){
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x0A, (byte)0x41);
        return packet;
    }

    protected static M25DatagramPacket buildReadMemoryPreparationPacket(byte source_id, byte target_id, short startAddress, short endAddress) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x09, (byte)0x10);
        // The start address is written big-endian into indexes 8 and 9.
        packet.setByte((byte)((startAddress & BITMASK_FF00) >> 8), 8);
        packet.setByte((byte)(startAddress & BITMASK_FF), 9);
        // A negative end address leaves indexes 10 and 11 unwritten, so the packet carries only
        // the start address. Because addresses are shorts, an end address of 0x8000 or more is
        // negative here and is omitted too. For example, endAddress 0x1234 gives 0x12 at index 10
        // and 0x34 at index 11.
        if(endAddress >= 0){
            packet.setByte((byte)((endAddress & BITMASK_FF00) >> 8), 10);
            packet.setByte((byte)(endAddress & BITMASK_FF), 11);
        }
        return packet;
    }

    protected static M25DatagramPacket buildReadMemoryBlockPacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x09, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildWriteMemoryPreparationPacket(byte source_id, byte target_id, short startAddress) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x09, (byte)0x20);
        // Only a start address is sent. The data itself follows in separate packets from
        // buildWriteMemoryBlockPacket.
        packet.setByte((byte)((startAddress & BITMASK_FF00) >> 8), 8);
        packet.setByte((byte)(startAddress & BITMASK_FF), 9);
        return packet;
    }

    protected static M25DatagramPacket buildTriggerSWResetPacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0xB0);
        return packet;
    }

    protected static M25DatagramPacket buildEraseMemoryPacket(byte source_id, byte target_id, short blockId) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x09, (byte)0x30);
        // The block id uses the same high-then-low byte order as the addresses.
        packet.setByte((byte)((blockId & BITMASK_FF00) >> 8), 8);
        packet.setByte((byte)(blockId & BITMASK_FF), 9);
        return packet;
    }

    protected static M25DatagramPacket buildWriteMemoryBlockPacket(byte source_id, byte target_id, byte[] dataBlock) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x09, (byte)0x24);
        // The block is appended as given after whatever the constructor set up; its length is not
        // checked here.
        packet.appendPayload(dataBlock);
        return packet;
    }

    //Commands for Buzzer/LEDs
    protected static M25DatagramPacket buildSetBuzzerOnOffPacket(byte source_id, byte target_id, byte buzzerOnOff) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x02, (byte)0x20);
        // The on/off byte is written unchanged; no values are mapped or validated.
        packet.setByte(buzzerOnOff, 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadBuzzerOnOffPacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x02, (byte)0x21);
        return packet;
    }

    protected static M25DatagramPacket buildSetBuzzerVolumePacket(byte source_id, byte target_id, byte buzzerVolume) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x02, (byte)0x10);
        // The volume byte is passed through without range limits.
        packet.setByte(buzzerVolume, 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadBuzzerVolumePacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x02, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildSetLEDStatePacket(byte source_id, byte target_id, byte ledState) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x03, (byte)0x10);
        // The LED state byte goes to index 8 as supplied.
        packet.setByte(ledState, 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadLEDStatePacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x03, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildSetDriveProfileParametersPacketLevel1(byte source_id, byte target_id, DriveProfile driveProfile) {
        // Payload layout: index 8 holds the level ordinal, 9 torque, 10 and 11 max speed, 12 and
        // 13 pFactor, then one byte each for speed bias, speed factor, rotation threshold, slope
        // increase and slope decrease at 14 to 18.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x50);

        // Every profile map must hold a value for ASSIST_LEVEL_1; a missing entry unboxes null
        // and throws. Values above 255 are truncated to their low byte.
        byte maxTorque = (byte)driveProfile.getMaxTorqueValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();

        // maxSpeed and pFactor keep 16 bits through shortValue, while the other values are cut to
        // a byte. For example, a max speed of 1200 (0x04B0) becomes 0x04 at index 10 and 0xB0 at
        // index 11.
        short maxSpeed = driveProfile.getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).shortValue();
        short pFactor = driveProfile.getPFactorValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).shortValue();
        byte speedBias = (byte)driveProfile.getSpeedBiasValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();
        byte speedFactor = (byte)driveProfile.getSpeedFactorValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();
        byte rotationThres = (byte)driveProfile.getRotationThresValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();
        byte slopeInc = (byte)driveProfile.getSlopeIncValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();
        byte slopeDec = (byte) driveProfile.getSlopeDecValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();

        // Both level builders use the same command bytes 0x01 and 0x50, so this ordinal at index 8
        // is the only thing that tells the levels apart.
        packet.setByte((byte)DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1.ordinal(), 8);
        packet.setByte((byte)(maxTorque & BITMASK_FF), 9);
        /*maxSpeed Big Endian*/
        packet.setByte((byte)((maxSpeed & BITMASK_FF00) >> 8), 10);
        packet.setByte((byte)(maxSpeed & BITMASK_FF), 11);
        /*pFactor Big Endian*/
        packet.setByte((byte)((pFactor & BITMASK_FF00) >> 8), 12);
        packet.setByte((byte)(pFactor & BITMASK_FF), 13);
        packet.setByte((byte)(speedBias & BITMASK_FF), 14);
        packet.setByte((byte)(speedFactor & BITMASK_FF), 15);
        packet.setByte((byte)(rotationThres & BITMASK_FF), 16);
        packet.setByte((byte)(slopeInc & BITMASK_FF), 17);
        packet.setByte((byte)(slopeDec & BITMASK_FF), 18);
        return packet;
    }

    protected static M25DatagramPacket buildSetDriveProfileParametersPacketLevel2(byte source_id, byte target_id, DriveProfile driveProfile) {
        // Identical to the level 1 builder except for the map key and the ordinal at index 8. Any
        // change to the layout has to be made in both methods.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x50);

        // A profile without an ASSIST_LEVEL_2 entry in any of its maps makes the unboxing throw,
        // just as for level 1.
        byte maxTorque = (byte)driveProfile.getMaxTorqueValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();

        short maxSpeed = driveProfile.getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).shortValue();
        short pFactor = driveProfile.getPFactorValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).shortValue();
        byte speedBias = (byte)driveProfile.getSpeedBiasValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();
        byte speedFactor = (byte)driveProfile.getSpeedFactorValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();
        byte rotationThres = (byte)driveProfile.getRotationThresValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();
        byte slopeInc = (byte)driveProfile.getSlopeIncValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();
        byte slopeDec = (byte) driveProfile.getSlopeDecValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();

        packet.setByte((byte)DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2.ordinal(), 8);
        packet.setByte((byte)(maxTorque & BITMASK_FF), 9);
        /*maxSpeed Big Endian*/
        packet.setByte((byte)((maxSpeed & BITMASK_FF00) >> 8), 10);
        packet.setByte((byte)(maxSpeed & BITMASK_FF), 11);
        /*pFactor Big Endian*/
        packet.setByte((byte)((pFactor & BITMASK_FF00) >> 8), 12);
        packet.setByte((byte)(pFactor & BITMASK_FF), 13);
        packet.setByte((byte)(speedBias & BITMASK_FF), 14);
        packet.setByte((byte)(speedFactor & BITMASK_FF), 15);
        packet.setByte((byte)(rotationThres & BITMASK_FF), 16);
        packet.setByte((byte)(slopeInc & BITMASK_FF), 17);
        packet.setByte((byte)(slopeDec & BITMASK_FF), 18);
        return packet;
    }

    protected static M25DatagramPacket buildReadDriveProfileParametersPacketLevel1(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x51);
        // The read request names its level with the same index 8 ordinal that the write uses.
        packet.setByte((byte)DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1.ordinal(), 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadDriveProfileParametersPacketLevel2(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x51);
        packet.setByte((byte)DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2.ordinal(), 8);
        return packet;
    }

    /* Commands for BMS */
    protected static M25DatagramPacket buildStartDischargingToSOCPacket(byte source_id, byte target_id, byte targetSOC) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x08, (byte)0x20);
        // The target SOC byte is written as given, with no range check.
        packet.setByte(targetSOC, 8);
        return packet;
    }

    protected static M25DatagramPacket buildStopDischargingToSOCPacket(byte source_id, byte target_id) {
        // Stopping uses 0x23, while the state read below uses 0x21, so this pair does not follow
        // the neighbouring-byte pattern.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x08, (byte)0x23);
        return packet;
    }

    protected static M25DatagramPacket buildReadDischargingStatePackage(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x08, (byte)0x21);
        return packet;
    }

    /* Commands for Duo Driver*/
    protected static M25DatagramPacket buildReadDuoDriveParamsPackage(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0xF1);
        return packet;
    }

    protected static M25DatagramPacket buildWriteDuoDriveParamsPackage(byte source_id, byte target_id, DuoDriveParameters duoDriveParameters) {
        // The three values go to indexes 8, 9 and 10. Mounting side and steering dynamic are
        // ordinals, so their enum order is part of the wire format.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0xF0);

        packet.setByte((byte)(duoDriveParameters.getMountingSide().ordinal()), 8); //Mounting side
        // The speed sensibility is cast to byte, so values outside the byte range keep only their
        // low 8 bits.
        packet.setByte((byte)duoDriveParameters.getSpeedSensibility(), 9); //Speed sensibility
        packet.setByte((byte)(duoDriveParameters.getSteeringDynamic().ordinal()), 10); //Steering dynamic
        return packet;
    }

    /** Commands for Accessory Key */
    public static M25DatagramPacket buildWriteAccessoryKeyPacket(byte source_id, byte target_id, byte accessoryKeyPageId, byte[] accessoryKeyData){
        // The page id has to be appended before the key data, because the receiver reads it first.
        // Reversing the two calls would shift every data byte.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x18, (byte)0x10);
        packet.appendByte(accessoryKeyPageId);
        packet.appendPayload(accessoryKeyData);
        return packet;
    }


    protected static M25DatagramPacket buildWriteRTCDataPacket(byte source_id, byte target_id, RTCTime requestTime) {
        // The year is pinned to the nearest bound of the range in this line and then sent as two
        // bytes, high byte first, at indexes 8 and 9.
        short year = (short)Math.max(Math.min(requestTime.getYear(), 2099), 2017);
        // Month, day, hour and minute are cast to byte without any range check, so invalid values
        // are sent as they are.
        byte month = (byte)requestTime.getMonth();
        byte day = (byte)requestTime.getDay();
        byte hour = (byte)requestTime.getHour();
        byte minute = (byte)requestTime.getMinute();
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x0E, (byte)0x10);
        /*year Big Endian*/
        packet.setByte((byte)((year & BITMASK_FF00) >> 8), 8);
        packet.setByte((byte)(year & BITMASK_FF), 9);
        packet.setByte((byte)(month & BITMASK_FF), 10);
        packet.setByte((byte)(day & BITMASK_FF), 11);
        packet.setByte((byte)(hour & BITMASK_FF), 12);
        packet.setByte((byte)(minute & BITMASK_FF), 13);
        return packet;
    }

    protected static M25DatagramPacket buildReadRTCDataPacket(byte source_id, byte target_id) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x0E, (byte)0x11);
        return packet;
    }

    protected static M25DatagramPacket buildSetRemoteSpeedValuePacket(byte source_id, byte target_id, short remoteSpeed) {
        // The remote speed is a signed short sent big-endian. For example, 500 (0x01F4) becomes
        // 0x01 and 0xF4, and -1 becomes 0xFF and 0xFF.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x01, (byte)0x30);
        /*remoteSpeed Big Endian*/
        packet.setByte((byte)((remoteSpeed & BITMASK_FF00) >> 8), 8);
        packet.setByte((byte)(remoteSpeed & BITMASK_FF), 9);
        return packet;
    }

    protected static M25DatagramPacket buildAnnounceDisconnectPacket(byte source_id, byte target_id){
        // The only builder whose first command byte is 0x00. It carries no payload.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x00, (byte)0x10);
        return packet;
    }

    protected static M25DatagramPacket buildSetTestPeriodState(byte source_id, byte target_id, M25CommunicationProtocol.TestPeriodState testPeriodState) {
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x0C, (byte)0x20);
        // The TestPeriodState ordinal is the wire value, so the constant order must not change.
        packet.setByte((byte)(testPeriodState.ordinal()), 8);
        return packet;
    }

    protected static M25DatagramPacket buildReadTestPeriodState(byte source_id, byte target_id) {
        // This read request has no payload; the state comes back in the wheel's reply.
        M25DatagramPacket packet = new M25DatagramPacket(source_id, target_id, (byte)0x0C, (byte)0x21);
        return packet;
    }
}
