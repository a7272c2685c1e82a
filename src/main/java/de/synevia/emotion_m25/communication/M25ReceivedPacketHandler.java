package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.cruise.Cruise;
import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.parameters.RTCTime;
import de.synevia.emotion_m25.parameters.SWVersion;
import de.synevia.log.AL;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This class handles all received packets.
 */
public abstract class M25ReceivedPacketHandler {
    private static final int BITMASK_0F = 0x0F;
    private static final int BITMASK_F0 = 0xF0;
    private static final int BITMASK_FF = 0xFF;
    private static final int BITMASK_FF00 = 0xFF00;
    private static final int BITMASK_FFFF = 0xFFFF;

    /**
     * Handles the received packet.
     * All relevant informations get stored in the corresponding variables.
     * @param packet The received packet.
     * @param stateMachine The state machine for the corresponding wheel
     * @param receivedOnLW True if received from LW, false if received from RW.
     * @param receivedPaket the received paket from the last transmission
     * @param isEncrypted True if packet was encrypted.
     */
    public static void handleReceivedPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                            boolean receivedOnLW, M25DatagramPacket receivedPaket,
                                            boolean isEncrypted) {
        // A null or empty packet is handled as a read timeout in the final else branch.
        if (packet != null && packet.getData().length > 0) {
            //reset timeout counter
            M25Communication.getInstance().resetReadTimeoutCounter(stateMachine.isLeftWheel());

            // Only decrypted packets are parsed; any other non-empty data counts as a
            // communication error and goes through the timeout path.
            if (isEncrypted) {
                //check if SourceId is valid:
                if (packet.getSourceId() < 1 || packet.getSourceId() > 15){
                    M25Communication.getInstance().setIntendedDisconnect(true);
                    M25Communication.getInstance().stopCommunication();

                    //show dialog on main activity.
                    M25Application.getApplication().getMainActivity().runOnUiThread(() ->
                            HintDialog.show(M25Application.getApplication().getMainActivity(),
                            M25Application.getApplication().getMainActivity().getString(R.string.invalid_src_id),
                            (dialog, which) -> {
                            })
                    );

                    // The return skips all parsing so nothing from a rejected packet reaches the
                    // wheel data.
                    return;
                }


                // Logging only; reading the wheel address can throw before the device is set, so
                // the exception is swallowed.
                try {
                    if (receivedOnLW) {
                        AL.v("M25", "Decrypted Received from LW: " + M25Application.getApplication().getM25LW().getAddress() + DataHelpers.byteArrayToHexString(packet.getData()));
                    } else {
                        AL.v("M25", "Decrypted Received from RW: " + M25Application.getApplication().getM25RW().getAddress() + DataHelpers.byteArrayToHexString(packet.getData()));
                    }

                } catch (Exception e) {
                    //do nothing, device address not set yet.
                }

                //read received packet and fetch data
                if (packet.getTelegramId() == stateMachine.getTelegramId()) {
                    boolean proceed = false;
                    // A parameter id of 0xFF marks an ACK or NAK, which carries no parameter data;
                    // only other ids count as a real answer that may step the state machine.
                    if (packet.getParameterId() != (byte) 0xFF) //There is no parameterID in the ACK, so getting the parameterID results in problems
                    {
                        proceed = true;
                    } else {
                        if (packet.isAck()) {
                            // On ACK and NAK the telegram id is advanced here, because proceed
                            // stays false and the common increment further down is skipped.
                            stateMachine.handleAcknowledgment();

                            //increment telegramID for next telegram
                            stateMachine.incTelegramId();
                        } else {
                            stateMachine.handleNotAcknowledgment(packet);

                            //increment telegramID for next telegram
                            stateMachine.incTelegramId();
                        }
                    }

                    //check service and parameter id and evaluate the corresponding data
                    boolean resendByteMessaging = false;
                    // Every service is dispatched even for ACK/NAK packets; the handlers match on
                    // parameter id, and no handler has a case for the id 0xFF, so an ACK reaches
                    // no parameter branch.
                    switch (packet.getServiceId()) {
                        case 1: //app management
                            handleAppMgmtPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 8: //battery management
                            handleBattMgmtPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 9: //memory management
                            handleMemoryMgmtPacket(packet, stateMachine, receivedOnLW, packet);
                            // Memory reads arrive as several packets; the helper advances the
                            // telegram id for each chunk, so the state machine must not also step
                            // here until the read is done.
                            resendByteMessaging = true;
                            break;
                        case 10: //version management
                            handleVersionMgmtPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 14: //rtc data
                            handleRTCDataPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 2: //actor buzzer
                            handleActorBuzzerPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 3: //actor leds
                            handleActorLEDsPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 12: //special mode management
                            handleSpecialModeManagementDataPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 125: //debug management
                            handleDebugMgmtPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                        case 127: //general error
                            handleGeneralErrorPacket(packet, stateMachine, receivedOnLW, packet);
                            break;
                    }
                    //if an answer was received, increment telegram ID and step the state machine.
                    //Do not Step to next State before all MemoryPackets received.
                    if (proceed && !resendByteMessaging) {
                        //increment telegramID for next telegram
                        stateMachine.incTelegramId();

                        stateMachine.stepCommunicationState();
                    }
                } else {
                    // A reply with a stale telegram id is treated like a lost reply, so the normal
                    // timeout and retry path runs instead of parsing outdated data.
                    try {
                        //handle as read timeout
                        M25Communication.getInstance().onReadTimeout(stateMachine.isLeftWheel());

                        if(stateMachine.getCommunicationMode()==M25StateMachine.M25CommunicationMode.FIRMWARE_UPDATE) {
                            M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(stateMachine.isLeftWheel());
                        }
                        if (receivedOnLW) {
                            AL.e("M25", "Not matching telegram Id: " + M25Application.getApplication().getM25LW().getAddress() + DataHelpers.byteArrayToHexString(packet.getData()));
                        } else {
                            AL.e("M25", "Not matching telegram Id: " + M25Application.getApplication().getM25RW().getAddress() + DataHelpers.byteArrayToHexString(packet.getData()));
                        }

                        //flag the telegram id mismatch
                        stateMachine.setTelegramIdMismatch(true);

                    } catch (Exception e) {
                        // Exceptions are caught because reading a wheel address throws while no
                        // device is set; the mismatch flag is then skipped if the failure happens
                        // before it.
                        e.printStackTrace();
                    }
                }
            } else {
                AL.e("M25", "Communication Error: " + DataHelpers.byteArrayToHexString(packet.getData()));
                try {
                    //handle as read timeout
                    M25Communication.getInstance().onReadTimeout(stateMachine.isLeftWheel());

                    //Check if there is an firmware transmission running.
                    if(stateMachine.getCommunicationMode()==M25StateMachine.M25CommunicationMode.FIRMWARE_UPDATE)
                    {
                        M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(stateMachine.isLeftWheel());
                    }

                    //Check if MemoryRead process was running
                    if(stateMachine.getCommunicationState()== M25StateMachine.M25CommunicationState.MEMORY_READ)
                    {
                        // A failed memory read sets a flag so the read resumes from the last
                        // correctly received bytes instead of starting over.
                        stateMachine.onMemoryReadError();
                    }

                    if (receivedOnLW) {
                        AL.e("M25", "Communication Error: " + M25Application.getApplication().getM25LW().getAddress() + DataHelpers.byteArrayToHexString(packet.getData()));
                    } else {
                        AL.e("M25", "Communication Error: " + M25Application.getApplication().getM25RW().getAddress() + DataHelpers.byteArrayToHexString(packet.getData()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            // The thread name is used as the log tag here.
            AL.e(Thread.currentThread().getName(), "READ TIMEOUT");
            M25Communication.getInstance().addToLog("READ TIMEOUT");
            M25Communication.getInstance().onReadTimeout(stateMachine.isLeftWheel());

            //in case memory is read -> set flag that read cycle needs to be repeated from last correctly received bytes.
            if(stateMachine.getCommunicationState()== M25StateMachine.M25CommunicationState.MEMORY_READ)
            {
                // The same resume flag as in the error branch, so memory reads survive both
                // timeouts and corrupt replies.
                stateMachine.onMemoryReadError();
            }
        }
    }

    /**
     * Handles the incoming app management data.
     * Resulting data gets directly stored in the corresponding wheel parameters.
     * @param packet Packet to be evaluated
     */
    private static void handleAppMgmtPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                            boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        //checks on parameter id
        switch (packet.getParameterId()) {
            case -126: { //switch off by inactivity
                // Bytes 8 and 9 form an unsigned big-endian 16-bit value; both bytes are masked
                // with 0xFF first, so 0x01 0x2C gives 300 and not a negative number.
                Integer autoShutoffTime = new Integer((char) (packet.getByte(8) & BITMASK_FF) << 8 | (char) (packet.getByte(9) & BITMASK_FF));
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().setAutoShutoffTime(autoShutoffTime);

                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setAutoShutoffTime(autoShutoffTime);
                }
            }
            break;
            case 18: { //centralized system mode

                //get system mode
                byte systemMode = packet.getByte(8);

                //get wheel
                if (receivedOnLW) {
                    //only if a valid value has been received
                    if (systemMode >= 0 && systemMode < M25Wheel.SYSTEM_MODE.values().length) {
                        //check if we need to wait for the other wheel... This is only necessary, if the left or right wheel has not yet turned on.
                        if (M25Wheel.SYSTEM_MODE.values()[systemMode] == M25Wheel.SYSTEM_MODE.ON_MODE &&
                                (M25Wheelchair.getInstance().getLeftWheelData().getActiveSystemMode() != M25Wheel.SYSTEM_MODE.ON_MODE ||
                                        M25Wheelchair.getInstance().getRightWheelData().getActiveSystemMode() != M25Wheel.SYSTEM_MODE.ON_MODE)
                                && !M25Communication.getInstance().isChangeSystemModePending()
                                && (stateMachine.getCommunicationMode() != M25StateMachine.M25CommunicationMode.INIT)
                        ) {
                            M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.ON_MODE);
                        }
                        // The check above reads the stored modes of both wheels, so this wheel's
                        // new mode must be stored only after it.
                        M25Wheelchair.getInstance().getLeftWheelData().setActiveSystemMode(M25Wheel.SYSTEM_MODE.values()[systemMode]);
                    }
                } else {
                    //only if a valid value has been received
                    if (systemMode >= 0 && systemMode < M25Wheel.SYSTEM_MODE.values().length) {
                        //check if we need to wait for the other wheel...
                        if (M25Wheel.SYSTEM_MODE.values()[systemMode] == M25Wheel.SYSTEM_MODE.ON_MODE &&
                                (M25Wheelchair.getInstance().getLeftWheelData().getActiveSystemMode() != M25Wheel.SYSTEM_MODE.ON_MODE ||
                                        M25Wheelchair.getInstance().getRightWheelData().getActiveSystemMode() != M25Wheel.SYSTEM_MODE.ON_MODE)
                                && !M25Communication.getInstance().isChangeSystemModePending()
                                && (stateMachine.getCommunicationMode() != M25StateMachine.M25CommunicationMode.INIT)
                        ) {
                            // Mirrors the left-wheel branch so whichever wheel reports ON first
                            // queues the ON request for both.
                            M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.ON_MODE);
                        }
                        M25Wheelchair.getInstance().getRightWheelData().setActiveSystemMode(M25Wheel.SYSTEM_MODE.values()[systemMode]);
                    }
                }
            }
            break;
            case 34: { //drive mode
                //get mode
                byte mode = packet.getByte(8);

                //create drivemode from active content
                DriveMode driveMode = new DriveMode(mode);

                //store mode on correspondant wheel.
                processDriveMode(stateMachine, driveMode, receivedOnLW);
            }
            break;
            case -46: { //drive mode live data
                //get mode
                byte mode = packet.getByte(8);
                //create drivemode from active content
                DriveMode driveMode = new DriveMode(mode);
                //store mode on correspondant wheel.
                processDriveMode(stateMachine, driveMode, receivedOnLW);

                // Live data layout: byte 8 mode, 9 push rim, 10..11 speed, 12 SOC, 13..16
                // distance, 17..18 push counter, 19 last error, and byte 20 only when the length
                // is 22.
                byte pushRim = packet.getByte(9);

                // Speed is a signed big-endian 16-bit value in mm/s, so 0xFF 0x38 gives -200 mm/s
                // and -0.2 m/s after scaling.
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.put(packet.getByte(10));
                buffer.put(packet.getByte(11));
                //speed in mm/s
                short speed = buffer.getShort(0);

                byte soc = packet.getByte(12);

                // Distance is a signed big-endian 32-bit value in cm; 0x00 0x00 0x27 0x10 is 10000
                // cm, stored as 100.0 m.
                ByteBuffer buffer2 = ByteBuffer.allocate(4);
                buffer2.order(ByteOrder.BIG_ENDIAN);
                buffer2.put(packet.getByte(13));
                buffer2.put(packet.getByte(14));
                buffer2.put(packet.getByte(15));
                buffer2.put(packet.getByte(16));
                //distance in centimeters
                int distance = buffer2.getInt(0);


                // The push counter is a signed short, so counts above 32767 read as negative.
                ByteBuffer buffer3 = ByteBuffer.allocate(2);
                buffer3.order(ByteOrder.BIG_ENDIAN);
                buffer3.put(packet.getByte(17));
                buffer3.put(packet.getByte(18));
                short pushCounter = buffer3.getShort(0);

                byte lastError = packet.getByte(19);
                // The error is evaluated before the wheel values are stored, so a cruise-disable
                // request is already pending when the cruise algorithm runs below.
                handleWheelError(lastError,stateMachine,receivedOnLW);

                //get assist level.
                int assistLevel = 0;
                // The assist level byte is present only in 22-byte frames; shorter frames leave it
                // at 0.
                if (packet.getLengthInformation() == 22) {
                    try {
                        assistLevel = packet.getByte(20) & BITMASK_FF;
                    } catch (Exception e) {
                        //ignore, assist level stays 0
                    }
                }

                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().setPushRimValue(pushRim);

                    M25Wheelchair.getInstance().getLeftWheelData().setSoc(soc);

                    //Speed Value needs to be in m/s
                    M25Wheelchair.getInstance().getLeftWheelData().setCurrentSpeed(speed * 0.001);

                    //Distance value needs to be in m
                    M25Wheelchair.getInstance().getLeftWheelData().setOverallDistance(distance * 0.01);

                    //set cruise dependent values and call cruise hook
                    if (stateMachine.getCommunicationMode() == M25StateMachine.M25CommunicationMode.CRUISE) {
                        // In cruise mode, left-wheel live data drives the cruise algorithm;
                        // right-wheel data only updates the cruise inputs without running it.
                        Cruise.getInstance().updateLeftWheelValues(speed, pushRim, assistLevel, driveMode);

                        Cruise.getInstance().doCruiseAlgorithm();
                    }

                    M25Wheelchair.getInstance().getLeftWheelData().setPushCounter(pushCounter);

                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setPushRimValue(pushRim);
                    M25Wheelchair.getInstance().getRightWheelData().setSoc(soc);

                    //Speed Value needs to be in m/s
                    M25Wheelchair.getInstance().getRightWheelData().setCurrentSpeed(speed * 0.001);

                    //Distance value needs to be in m
                    M25Wheelchair.getInstance().getRightWheelData().setOverallDistance(distance * 0.01);

                    //set cruise dependent values
                    Cruise.getInstance().updateRightWheelValues(speed, pushRim, assistLevel, driveMode);

                    M25Wheelchair.getInstance().getRightWheelData().setPushCounter(pushCounter);
                }
            }
            break;
            case 66: { //assist level
                byte assistLevel = packet.getByte(8);
                if (receivedOnLW) {
                    if (assistLevel >= 0 && assistLevel < DriveProfile.ASSIST_LEVEL.values().length) {
                        M25Wheelchair.getInstance().getLeftWheelData().setActiveAssistLevel(DriveProfile.ASSIST_LEVEL.values()[assistLevel]);
                    }
                } else {
                    if (assistLevel >= 0 && assistLevel < DriveProfile.ASSIST_LEVEL.values().length) {
                        M25Wheelchair.getInstance().getRightWheelData().setActiveAssistLevel(DriveProfile.ASSIST_LEVEL.values()[assistLevel]);
                    }
                }
            }
            break;
            case -14: { //duo drive parameters
                // The enum values are indexed by the raw bytes 8 and 10; a negative or too-large
                // byte throws an ArrayIndexOutOfBoundsException here.
                DuoDriveParameters.MountingSide mountingSide = DuoDriveParameters.MountingSide.values()[packet.getByte(8)];
                byte minSteerSpeed = packet.getByte(9);
                DuoDriveParameters.SteeringDynamic gain = DuoDriveParameters.SteeringDynamic.values()[packet.getByte(10)];

                DuoDriveParameters duoDriveParameters = new DuoDriveParameters(mountingSide, minSteerSpeed, gain);

                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().setDuoDriveParameters(duoDriveParameters);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setDuoDriveParameters(duoDriveParameters);
                }
            }
            break;
            case -94: { //factory reset
                byte resetState = packet.getByte(8);
                // States 0 and 3 report failure, 1 means the reset is still running, 2 means it is
                // done; any other value is ignored.
                switch (resetState) {
                    case 0:
                    case 3:
                        //forward error to communication
                        M25Communication.getInstance().onFactoryResetFailed();
                        break;
                    case 1:
                        //reset is in progress -> nothing to do.

                        break;
                    case 2:
                        //factory reset finished
                        stateMachine.setFactoryResetInProgress(false);
                        M25Communication.getInstance().onFactoryResetFinished();
                        break;
                }

            }
            break;
            case -62: { //pairing
                byte pairState = packet.getByte(8);

                // States 0 and 3 are both treated as a pairing timeout; other values are ignored.
                switch (pairState) {
                    case 0:
                        M25PairingManager.getInstance().onPairingTimeout(stateMachine);
                        break;
                    case 1:
                        //pairing started
                        M25PairingManager.getInstance().onPairingStarted(stateMachine);
                        break;
                    case 2:
                        //pairing confirmed
                        M25PairingManager.getInstance().onPairingConfirmed(stateMachine);
                        break;
                    case 3:
                        M25PairingManager.getInstance().onPairingTimeout(stateMachine);
                        break;
                }
            }
            break;
            case 98: { //drive profile status
                AL.e("DRIVE_PROFILE_STATUS");
                byte profileId = packet.getByte(8);

                //get drive profile from locally stored wheel data object
                DriveProfile driveProfile;
                if (receivedOnLW) {
                    driveProfile = M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveProfile();
                } else {
                    driveProfile = M25Wheelchair.getInstance().getRightWheelData().getActiveDriveProfile();
                }
                // If the wheel has no active profile yet, one is created from the received id;
                // when that also yields null, the session is ended with a dialog.
                if(driveProfile== null){
                    driveProfile= DriveProfile.createDriveProfile(profileId, false);
                }

                if(driveProfile!=null) {
                    //store profile id in object
                    driveProfile.setId(profileId);

                    //assign profile object to correct wheel
                    if (receivedOnLW) {
                        M25Wheelchair.getInstance().getLeftWheelData().setActiveDriveProfile(driveProfile);
                    } else {
                        M25Wheelchair.getInstance().getRightWheelData().setActiveDriveProfile(driveProfile);
                    }
                }
                else {
                    M25Communication.getInstance().setIntendedDisconnect(true);
                    M25Communication.getInstance().stopCommunication();

                    //show dialog on main activity.
                    M25Application.getApplication().getMainActivity().runOnUiThread(() ->
                            HintDialog.show(M25Application.getApplication().getMainActivity(),
                            M25Application.getApplication().getMainActivity().getString(R.string.invalid_wheel_data_disconnect) + "\n#001",
                            (dialog, which) -> {
                            })
                    );
                }

            }
            break;
            case 82: { //drive profile parameters

                AL.e("DRIVE_PROFILE_PARAMS");
                //get drive profile from locally stored wheel data object
                DriveProfile driveProfile;
                try {

                    // A clone is edited so the stored profile is replaced as a whole by the setter
                    // below; a null active profile throws here and stops communication.
                    if (receivedOnLW) {
                        driveProfile = M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveProfile().clone();
                    } else {
                        driveProfile = M25Wheelchair.getInstance().getRightWheelData().getActiveDriveProfile().clone();
                    }
                } catch (Exception e) {
                    //fails if no profile is set
                    M25Communication.getInstance().stopCommunication();

                    // This break leaves the switch, so no parameters are applied when no profile
                    // exists.
                    break;
                }

                //extract values for drive profile parameters
                int maxTorque = packet.getByte(8) & BITMASK_FF;
                // The low byte is masked but the high byte is not, so a negative byte 9
                // sign-extends through the char cast; the outer char cast keeps only 16 bits, so
                // the result stays in 0..65535.
                int maxSpeed = (char) ((char) (packet.getByte(9)) << 8 | (char) (packet.getByte(10)) & BITMASK_FF);
                // Built the same way as maxSpeed: byte 11 is the high byte and byte 12 the low
                // byte, giving an unsigned 16-bit value in 0..65535.
                char pFactor = (char) ((char) (packet.getByte(11)) << 8 | (char) (packet.getByte(12)) & BITMASK_FF);
                int speedBias = packet.getByte(13) & BITMASK_FF;
                int speedFactor = packet.getByte(14) & BITMASK_FF;
                int rotationThres = packet.getByte(15) & BITMASK_FF;
                int slopeInc = packet.getByte(16) & BITMASK_FF;
                int slopeDec = packet.getByte(17) & BITMASK_FF;

                //Scale values in set
                maxTorque = Math.max(10, Math.min(100, maxTorque));
                maxSpeed = DriveProfile.getNearestValueInSet(DriveProfile.MAX_SPEED_VALUE_RANGE, maxSpeed);
                pFactor = (char) Math.max(1, Math.min(999, pFactor));
                speedBias = DriveProfile.getNearestValueInSet(DriveProfile.SPEED_BIAS_VALUE_RANGE, speedBias);
                speedFactor = Math.max(1, Math.min(100, speedFactor));
                rotationThres = Math.max(1, Math.min(150, rotationThres));
                slopeInc = DriveProfile.getNearestValueInSet(DriveProfile.SLOPE_INC_VALUE_RANGE, slopeInc);
                slopeDec = DriveProfile.getNearestValueInSet(DriveProfile.SLOPE_DEC_VALUE_RANGE, slopeDec);

                //Extract assist level from received message.
                switch (stateMachine.getCommunicationState()) {
                    case READ_DRIVE_PROFILE_PARAMS_LEVEL_1:
                        //set attributes for assist level 1
                        driveProfile.getMaxTorqueValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, maxTorque);
                        driveProfile.getMaxSpeedValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(maxSpeed));
                        driveProfile.getPFactorValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, new Integer(pFactor));
                        driveProfile.getSpeedBiasValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, speedBias);
                        driveProfile.getSpeedFactorValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, speedFactor);
                        driveProfile.getRotationThresValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, rotationThres);
                        driveProfile.getSlopeIncValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, slopeInc);
                        driveProfile.getSlopeDecValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, slopeDec);
                        break;
                    case READ_DRIVE_PROFILE_PARAMS_LEVEL_2:
                        //set attributes for assist level 2
                        driveProfile.getMaxTorqueValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, maxTorque);
                        driveProfile.getMaxSpeedValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(maxSpeed));
                        driveProfile.getPFactorValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, new Integer(pFactor));
                        driveProfile.getSpeedBiasValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, speedBias);
                        driveProfile.getSpeedFactorValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, speedFactor);
                        driveProfile.getRotationThresValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, rotationThres);
                        driveProfile.getSlopeIncValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, slopeInc);
                        driveProfile.getSlopeDecValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, slopeDec);
                        break;
                    // In any other state the clone is stored back unchanged.
                    default:
                        break;
                }

                //set updated drive profile parameters in wheel data
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().setActiveDriveProfile(driveProfile);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setActiveDriveProfile(driveProfile);
                }
            }
            break;


            case 114: //read mounting side
            {
                //get mounting side
                M25CommunicationProtocol.MountingSide mountingSide = M25CommunicationProtocol.MountingSide.UNKNOWN;
                byte mountingSideByte = packet.getByte(8);

                //check if valid mounting side
                if(mountingSideByte >= 0 && mountingSideByte < M25CommunicationProtocol.MountingSide.values().length)
                {
                    mountingSide = M25CommunicationProtocol.MountingSide.values()[mountingSideByte];
                }

                if(receivedOnLW)
                {
                    M25Wheelchair.getInstance().getLeftWheelData().setReadMountingSide(mountingSide);
                }
                else
                {
                    M25Wheelchair.getInstance().getRightWheelData().setReadMountingSide(mountingSide);
                }
            }
        }
    }

    /**
     * Stores the given drive mode in the corresponding wheel data object.
     * Additionally necessary actions (cruise activity, etc.) are triggered here, as they are problably caused by a wheel interaction anyway.
     * @param stateMachine State machine for the wheel for which the mode is handled
     * @param driveMode The received and still to be handled drive mode object
     * @param isLeft Indicator if the drive mode comes from the left side
     */
    private static void processDriveMode(M25StateMachine stateMachine, DriveMode driveMode, boolean isLeft)
    {
        //set remote deactivation flag for communication thread
        switch (stateMachine.getCommunicationMode()) {
            case STANDARD:
                if (driveMode.isRemoteActive()) {
                    M25Communication.getInstance().setDisableRemotePending();
                }
                if (driveMode.isCruiseActive()) {
                    M25Communication.getInstance().setDisableCruisePending();
                }
                break;
            case REMOTE:
                if (!driveMode.isRemoteActive()) {
                    //remote disabled by the wheel -> notify
                    M25Communication.getInstance().onRemoteStoppedByWheel();
                }
                break;
        }

        //assign drive mode parameters to corresponding wheel
        if (isLeft) {
            M25Wheelchair.getInstance().getLeftWheelData().setActiveDriveMode(driveMode);
        } else {
            M25Wheelchair.getInstance().getRightWheelData().setActiveDriveMode(driveMode);
        }
    }

    /**
     * Handles the incoming actor buzzer management data.
     * Resulting data gets directly stored in the corresponding wheel parameters.
     * @param packet Packet to be evaluated
     */
    private static void handleActorBuzzerPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                                boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        //checks on parameter id
        switch (packet.getParameterId()) {
            case 18: { //volume
                // The volume is clamped to 0 or 1, so any value of 2 or more becomes 1 and a
                // negative byte becomes 0.
                int newVolume = Math.min(1, Math.max(0, packet.getByte(8)));

                //assign signals parameters to corresponding wheel
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().getActiveSignalsProfile().setVolume(newVolume);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().getActiveSignalsProfile().setVolume(newVolume);
                }
            }
            break;
            case 34: { //on / off
                // Only the exact value 1 counts as on.
                boolean buzzerOn = packet.getByte(8) == 1 ? true : false;

                //assign signals parameters to corresponding wheel
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().getActiveSignalsProfile().setBuzzerOn(buzzerOn);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().getActiveSignalsProfile().setBuzzerOn(buzzerOn);
                }
            }
            break;
        }
    }

    /**
     * Handles the incoming actor leds management data.
     * Resulting data gets directly stored in the corresponding wheel parameters.
     * @param packet Packet to be evaluated
     */
    private static void handleActorLEDsPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                              boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        //checks on parameter id
        switch (packet.getParameterId()) {
            case 18: {
                // Bit 0 is LEDs while charging and bit 1 is LEDs in normal operation; other bits
                // are ignored.
                char options = (char) packet.getByte(8);

                //extract specific data
                boolean ledOnDuringCharging = (options & 0x01) == 0b01 ? true : false;
                boolean ledOn = (options & 0x02) == 0b10 ? true : false;

                //assign signals parameters to corresponding wheel
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().getActiveSignalsProfile().setLedsWhileCharging(ledOnDuringCharging);
                    M25Wheelchair.getInstance().getLeftWheelData().getActiveSignalsProfile().setLedsNormal(ledOn);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().getActiveSignalsProfile().setLedsWhileCharging(ledOnDuringCharging);
                    M25Wheelchair.getInstance().getRightWheelData().getActiveSignalsProfile().setLedsNormal(ledOn);
                }
            }
            break;
        }
    }

    /**
     * Handles the incoming debug management data.
     * @param packet Packet to be evaluated
     */
    private static void handleDebugMgmtPacket(M25DatagramPacket packet, M25StateMachine stateMachine, boolean receivedOnLW,
                                              M25DatagramPacket receivedPaket) {
        //no parameter ids are evaluated
        switch (packet.getParameterId()) {

        }
    }

    /**
     * Handles the incoming generalthings (like error) of the wheel
     * @param packet Packet to be evaluated
     */
    private static void handleGeneralErrorPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                                 boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        switch (packet.getParameterId()) {
            case 18:
                byte error = packet.getByte(8);

                break;
        }
    }

    /**
     * Applies a wheel error code: it resets errors buffered during connect, reports remote aborts,
     * records changes and cancels cruise.
     */
    private static void handleWheelError(byte error,M25StateMachine stateMachine,boolean receivedOnLW)
    {
        if(!stateMachine.isInitDone()) //connection is still being established
        {
            // The code 0x3F during connection triggers a reset of errors that are still buffered
            // in the wheel.
            if(error==0x3F)
            {
                M25Communication.getInstance().setResetRemoteErrorPending(true); //errors may still be buffered in the wheel while connecting, so reset them
            }
        }
        else if(M25Communication.getInstance().isWaitingForRemoteStopCause())
        {
            M25Communication.getInstance().onRemoteAbortedWithError(error);
        }
        else if(stateMachine.getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE)
        {
            if(error!=0x00)//Remote disconnected by wheel there seems to be an error
            {
                M25Communication.getInstance().setDisableRemotePending();
                M25Communication.getInstance().onRemoteAbortedWithError(error);
            }
        }

        // 0x3F is never stored or shown to the user; every other code, including 0x00, is stored
        // when it changed.
        if(error!=0x3F)
        {
            if(receivedOnLW)
            {
                AL.v("M25","Last Error LW: " + error);
                //Only inform user if the error has changed
                if(M25Wheelchair.getInstance().getLeftWheelData().getLastError() != error)
                {
                    M25Wheelchair.getInstance().getLeftWheelData().setLastError(error);
                    M25Application.getApplication().showNewError(error,true);
                }
            }
            else
            {
                AL.v("M25","Last Error RW: " + error);
                if(M25Wheelchair.getInstance().getRightWheelData().getLastError() != error)
                {
                    M25Wheelchair.getInstance().getRightWheelData().setLastError(error);
                    M25Application.getApplication().showNewError(error,false);
                }
            }
        }

        //If Cruise mode is active and any error arises - disable cruise mode
        if(error!=0x00 && M25Wheelchair.getInstance().isCruiseActive())
        {
            M25Communication.getInstance().setDisableCruisePending();
        }
    }

    /**
     * Handles the incoming battery management data.
     * Resulting data gets directly stored in the corresponding wheel parameters.
     * @param packet Packet to be evaluated
     */
    private static void handleBattMgmtPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                             boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        //checks on parameter id
        switch (packet.getParameterId()) {
            case 18: //soc
                // SOC values outside 0..100 are dropped and the previous value stays.
                byte soc = packet.getByte(8);

                //only update value if in range between 0 and 100
                if (soc >= 0 && soc <= 100) {
                    if (receivedOnLW) {
                        M25Wheelchair.getInstance().getLeftWheelData().setSoc(soc);
                    } else {
                        M25Wheelchair.getInstance().getRightWheelData().setSoc(soc);
                    }
                }
                break;
            case 114: //charging
                // The charging flag is read from byte 9, not byte 8.
                boolean charging = packet.getByte(9) != 0;

                // The combined charging state is read before this wheel is updated, so the rising
                // edge below is detected only on the transition to charging.
                boolean previousCharging = M25Wheelchair.getInstance().isCharging();
                //assign charging flags to corresponding wheel data object
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().setCharging(charging);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setCharging(charging);
                }

                //as charging status has changed and charging is started, check if discharging needs to be canceled.
                if (charging && !previousCharging && M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                    M25Communication.getInstance().setStopDischargingPending(true);
                    M25Application.getApplication().onDischargingAborted();
                }
                break;
            case 34: { //discharge
                byte newSOC = packet.getByte(8);
                byte targetSOC = packet.getByte(9);
                // Remaining seconds is a signed big-endian short, so values above 32767 read as
                // negative.
                short remainingSeconds;
                //parse time out of packet
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.put(packet.getByte(10));
                buffer.put(packet.getByte(11));
                remainingSeconds = buffer.getShort(0);

                //remaining discharge time before this update
                int dischargeTimeLeft = M25Wheelchair.getInstance().getMaximumDischargeTimeOfBothWheels();

                //store values in corresponding wheel
                if (receivedOnLW) {
                    // Any pending discharge request is cleared because the wheel has now reported
                    // discharge status.
                    if(stateMachine.getPendingDischargeSOC()!=null)
                    {
                        stateMachine.setPendingDischargeSOC(null);
                    }
                    M25Wheelchair.getInstance().getLeftWheelData().setSoc(newSOC);
                    M25Wheelchair.getInstance().getLeftWheelData().setDischargeTargetSOC(targetSOC);
                    M25Wheelchair.getInstance().getLeftWheelData().setRemainingDischargeSeconds(remainingSeconds);
                } else {
                    if(stateMachine.getPendingDischargeSOC()!=null)
                    {
                        stateMachine.setPendingDischargeSOC(null);
                    }
                    M25Wheelchair.getInstance().getRightWheelData().setSoc(newSOC);
                    M25Wheelchair.getInstance().getRightWheelData().setDischargeTargetSOC(targetSOC);
                    M25Wheelchair.getInstance().getRightWheelData().setRemainingDischargeSeconds(remainingSeconds);
                }
                AL.e("M25 Discharge","LW: " + (int) M25Wheelchair.getInstance().getLeftWheelData().getRemainingDischargeSeconds() + " RW: " + (int) M25Wheelchair.getInstance().getRightWheelData().getRemainingDischargeSeconds());
                //check if discharging has ended -> if countdown was on and no wheel is discharging anymore...
                if (dischargeTimeLeft > 0 && !M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                    //check if discharging has been aborted or finished.
                    try {
                        // Charging at the end means the discharge was aborted; otherwise it
                        // finished unless the app stopped it itself.
                        if (M25Wheelchair.getInstance().isCharging()) {
                            //Cancel discharging
                            M25Application.getApplication().onDischargingAborted();
                        } else {
                            if (!stateMachine.wasDischargingStoppedByApp()) {
                                //Inform user
                                M25Application.getApplication().onDischargingFinishedForBothWheels();
                            }
                        }
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            }
            break;
        }
    }

    /**
     * Handles the version management data.
     * Lets the communication check the version compatibility.
     * @param packet Packet to be evaluated
     */
    private static void handleVersionMgmtPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                                boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        //checks on parameter id
        switch (packet.getParameterId()) {
            case 34: //software version
                //extract version information
                char type = (char) packet.getByte(8);
                short major = (short) (packet.getByte(9) & BITMASK_FF);
                short minor = (short) (packet.getByte(10) & BITMASK_FF);
                short patch = (short) (packet.getByte(11) & BITMASK_FF);

                //create version object
                SWVersion swVersion = new SWVersion(type, major, minor, patch);

                //store versionString in wheel data
                if (receivedOnLW) {
                    M25Application.getApplication().getAppPrefs().saveStringPreference(M25Application.getApplication().getString(R.string.pref_key_swVersion_lw), swVersion.toString());
                    M25Wheelchair.getInstance().getLeftWheelData().setSwVersion(swVersion);
                } else {
                    M25Application.getApplication().getAppPrefs().saveStringPreference(M25Application.getApplication().getString(R.string.pref_key_swVersion_rw), swVersion.toString());
                    M25Wheelchair.getInstance().getRightWheelData().setSwVersion(swVersion);
                }

                //let communication evaluate the result.
                M25Communication.getInstance().checkVersionCompatibility(swVersion, stateMachine.isLeftWheel());
                break;
            case 66: //hardware version
                byte hwVersion = packet.getByte(8);

                //store version string in wheel data
                if (receivedOnLW) {
                    // The hardware byte is stored as its signed decimal text, so 0xFF becomes
                    // "-1".
                    M25Wheelchair.getInstance().getLeftWheelData().setHwVersion(hwVersion + "");
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setHwVersion(hwVersion + "");
                }
                break;
        }
    }

    /**
     * Handles the memory management data.
     * @param packet Packet to be evaluated
     */
    private static void handleMemoryMgmtPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                               boolean receivedOnLW, M25DatagramPacket receivedPaket) {
        //checks on parameter id
        switch (packet.getParameterId()) {
            case 18:
                // Without a memory read helper the chunk is dropped and the telegram id is not
                // advanced.
                if (stateMachine.getMemoryReadHelper() != null) {
                    //append the received payload to the buffer
                    stateMachine.getMemoryReadHelper().appendBytes(packet.getPayload());

                    // Each chunk advances the telegram id here, since the main handler skips
                    // stepping for memory packets.
                    stateMachine.incTelegramId();
                }
                break;
        }
    }

    /**
     * Handles the rtc data.
     * Resulting data gets directly stored in the corresponding wheel parameters.
     * @param packet Packet to be evaluated
     */
    private static void handleRTCDataPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                            boolean receivedOnLW, M25DatagramPacket receivedPaket) {

        //checks on parameter id
        switch (packet.getParameterId()) {
            case 18:
                short year;
                byte month;
                byte day;
                byte hour;
                byte minute;
                //parse time out of packet
                ByteBuffer buffer = ByteBuffer.allocate(2);
                buffer.order(ByteOrder.BIG_ENDIAN);
                buffer.put(packet.getByte(8));
                buffer.put(packet.getByte(9));
                year = buffer.getShort(0);
                month = packet.getByte(10);
                day = packet.getByte(11);
                hour = packet.getByte(12);
                minute = packet.getByte(13);

                RTCTime rtcTime = new RTCTime(year, month, day, hour, minute);

                //store values in corresponding wheel
                if (receivedOnLW) {

                    M25Wheelchair.getInstance().getLeftWheelData().setTime(rtcTime);
                } else {

                    M25Wheelchair.getInstance().getRightWheelData().setTime(rtcTime);
                }
                break;
        }
    }

    /**
     * Handles the special mode management data.
     * Resulting data gets directly stored in the corresponding wheel parameters.
     * @param packet Packet to be evaluated
     */
    private static void handleSpecialModeManagementDataPacket(M25DatagramPacket packet, M25StateMachine stateMachine,
                                                              boolean receivedOnLW, M25DatagramPacket receivedPaket) {

        //checks on parameter id
        switch (packet.getParameterId()) {
            case 34:
                Byte testPeriodState = packet.getByte(8);
                // The raw byte indexes the enum directly; an out-of-range value throws an
                // ArrayIndexOutOfBoundsException.
                M25CommunicationProtocol.TestPeriodState newTestPeriodState = M25CommunicationProtocol.TestPeriodState.values()[testPeriodState];
                if (receivedOnLW) {
                    M25Wheelchair.getInstance().getLeftWheelData().setTestPeriodState(newTestPeriodState);
                } else {
                    M25Wheelchair.getInstance().getRightWheelData().setTestPeriodState(newTestPeriodState);
                }
                break;
        }
    }
}
