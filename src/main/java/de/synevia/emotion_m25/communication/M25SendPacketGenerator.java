/*
 * Chooses the next request datagram to send to one wheel, driven by that wheel's M25StateMachine
 * and the shared M25Communication singleton. generateNextPacket dispatches on the communication
 * mode to one handler per mode. Each handler reads the communication state and the pending flags,
 * asks M25DatagramPacketBuilder for the matching packet, and often moves the state or mode on, so
 * the next call continues the exchange. A handler that returns null has built nothing, and
 * generateNextPacket then falls back to a cruise-values read or a disconnect announcement. In
 * standard mode the IDLE state hands over to idleInCommunicationModeStandard, which picks one
 * pending change by a fixed priority.
 */
package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.M25DataDictionary;
import de.synevia.log.AL;

/**
 * Has only static members and is abstract, so it is used without instances. All changing state
 * lives in the passed M25StateMachine and in M25Communication.
 */
public abstract class M25SendPacketGenerator
{    
    /**
     * Milliseconds, compared with System.currentTimeMillis() minus the disconnect-pending
     * timestamp. With a timestamp of 10000, a check at 14000 gives 4000, which is not greater, so
     * the announcement is still sent. At 14001 the communication is stopped instead.
     */
    public static final int MAX_WAIT_FOR_DISCONNECT_OK = 4000;
    
    
    /**
     * Returns the packet for one transmit slot. sequenceNo and the state machine's telegram id are
     * passed unchanged to every builder, and leftWheel picks the per-wheel values where a handler
     * needs them. The call has side effects, because the handlers change the state machine's mode,
     * state and several pending flags.
     */
    public static M25DatagramPacket generateNextPacket(M25StateMachine stateMachine, byte sequenceNo, boolean leftWheel)
    {
        M25DatagramPacket packet = null;
        
        
        // The switch has no default, so a mode not listed here leaves packet null and goes
        // straight to the fallback below. INIT shares the standard handler, whose INIT state sends
        // the system-mode ON request.
        switch (stateMachine.getCommunicationMode())
        {
            case INIT:
            case STANDARD:
                packet = M25SendPacketGenerator.generateNextPacketInCommunicationModeStandard(stateMachine, sequenceNo, leftWheel);
                break;
                
            case PAIRING:                
                packet = M25SendPacketGenerator.generateNextPacketInCommunicationModePairing(stateMachine, sequenceNo, leftWheel);
                break;
                
            case CRUISE:                
                packet = M25SendPacketGenerator.generateNextPacketInCommunicationModeCruise(stateMachine, sequenceNo, leftWheel);
                break;
                
            case REMOTE:
                packet = M25SendPacketGenerator.generateNextPacketInCommunicationModeRemote(stateMachine, sequenceNo, leftWheel);    
                break;  
                
            case FIRMWARE_UPDATE:
                packet = M25SendPacketGenerator.generateNextPacketInCommunicationModeFirmwareUpdate(stateMachine, sequenceNo, leftWheel);    
                break;
                
        }
        
        // nothing to send: poll the cruise values, or announce the disconnect
        if (packet == null)
        {
            // Reached whenever a handler returned null, including after the handler set a new mode
            // or state. In the non-disconnect branch the state is then overwritten with
            // READ_CRUISE_VALUES. For example, a standard-mode READ_COMPLETED sets IDLE and
            // returns null, and this branch replaces IDLE with READ_CRUISE_VALUES. The disconnect
            // branch sends the announcement without changing the state.
            if (!M25Communication.getInstance().isDisconnectPending())
            {                
                packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                // Error-level log marking this fallback site, so it can be told apart from the A,
                // B, D and E sites in the handlers.
                AL.e("OBACHT C");
                stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_CRUISE_VALUES);
            }
            else
            {
                // Covers handlers that return null because of a pending disconnect, such as
                // pairing or firmware update leaving to STANDARD and IDLE. The announcement goes
                // out in the same call.
                packet = M25DatagramPacketBuilder.buildAnnounceDisconnectPacket(stateMachine.getTelegramId(), sequenceNo);
            }
        }        
        
        return packet;
    }
    
    
    
    
    /**
     * Serves pairing mode. The state is only read here, not changed, so while it stays the same
     * each call sends the same request. A state outside the four listed ones polls the cruise
     * values, just like READ_CRUISE_VALUES.
     */
    private static M25DatagramPacket generateNextPacketInCommunicationModePairing(M25StateMachine stateMachine, byte sequenceNo, boolean leftWheel)
    {
        M25DatagramPacket packet = null;
        
        // A pending disconnect leaves pairing at once. The mode drops to STANDARD with state IDLE
        // and no packet is built, so generateNextPacket announces the disconnect now, and the
        // standard IDLE handler takes over on the next call.
        if (M25Communication.getInstance().isDisconnectPending())
        {
            stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.STANDARD);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
        }
        else
        {        
            switch (stateMachine.getCommunicationState())
            {
                case INIT:
                    // Same first request as the standard INIT state: switch the wheel's system
                    // mode to ON.
                    packet = M25DatagramPacketBuilder.buildSetSystemModePacket(stateMachine.getTelegramId(), sequenceNo, M25Wheel.SYSTEM_MODE.ON_MODE);     
                    break;
                    
                case START_PAIRING_PROCESS:
                    // Sent again on every call while the state stays START_PAIRING_PROCESS,
                    // because this method never advances the state.
                    packet = M25DatagramPacketBuilder.buildStartPairingProcessPacket(stateMachine.getTelegramId(), sequenceNo);
                    break;

                case READ_PAIRING_STATE:
                    packet = M25DatagramPacketBuilder.buildReadPairingProcessStatePacket(stateMachine.getTelegramId(), sequenceNo);
                    break;

                case READ_CRUISE_VALUES:
                    packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                    break;

                default:
                    packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                    break;
            }
        }
        
        return packet;
    }
    
    
    /**
     * Maps the current state to one read or write request. Most cases send their request without
     * changing the state. The state changes here only for finished or missing memory transfers and
     * in the default case. No packet is built for WRITE_SYSTEM_MODE or WRITE_ASSIST_LEVEL without
     * a pending value, for memory transfers without a helper, without a block or after completion,
     * and for the default case during a pending disconnect. In all of these the caller's fallback
     * decides the packet.
     */
    private static M25DatagramPacket generateNextPacketInCommunicationModeStandard(M25StateMachine stateMachine, byte sequenceNo, boolean leftWheel)
    {        
        M25DatagramPacket packet = null;
        
        switch (stateMachine.getCommunicationState())
        {   
            case INIT:
                packet = M25DatagramPacketBuilder.buildSetSystemModePacket(stateMachine.getTelegramId(), sequenceNo, M25Wheel.SYSTEM_MODE.ON_MODE);  
                break;

            case IDLE:               
                // The IDLE state delegates to idleInCommunicationModeStandard, which picks one
                // pending change by a fixed priority or falls back to a cruise-values read.
                packet = idleInCommunicationModeStandard(stateMachine, sequenceNo);
                break;

            case READ_SYSTEM_MODE:
                packet = M25DatagramPacketBuilder.buildReadSystemModePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_BMS_STATE:
                packet = M25DatagramPacketBuilder.buildReadBMSStatePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_SYSTEM_MODE:     
                // A null pending mode leaves packet null. The caller's fallback then sends a
                // cruise-values read instead and sets READ_CRUISE_VALUES, or announces a pending
                // disconnect.
                M25Wheel.SYSTEM_MODE systemMode = stateMachine.getPendingSystemMode();
                if (systemMode != null)
                {
                    packet = M25DatagramPacketBuilder.buildSetSystemModePacket(stateMachine.getTelegramId(), sequenceNo, systemMode);
                }               
                break;

            case READ_DRIVE_MODE:
                packet = M25DatagramPacketBuilder.buildReadDriveModePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_DRIVE_PROFILE_PARAMS_LEVEL_2:
                // The idle handler writes level 1 of the pending drive profile parameters. This
                // state sends level 2 of the same parameter object.
                packet = M25DatagramPacketBuilder.buildSetDriveProfileParametersPacketLevel2(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingDriveProfileParameters());
                break;
                
            case READ_DRIVE_PROFILE_PARAMS_LEVEL_1:
                packet = M25DatagramPacketBuilder.buildReadDriveProfileParametersPacketLevel1(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_DRIVE_PROFILE_PARAMS_LEVEL_2:
                packet = M25DatagramPacketBuilder.buildReadDriveProfileParametersPacketLevel2(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_DRIVE_PROFILE:
                packet = M25DatagramPacketBuilder.buildReadDriveProfilePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_ASSIST_LEVEL:
                packet = M25DatagramPacketBuilder.buildReadAssistLevelPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_ASSIST_LEVEL:
                // Without a pending assist level no packet is built here, as in WRITE_SYSTEM_MODE.
                if (stateMachine.getPendingAssistLevel() != null)    
                {
                    packet = M25DatagramPacketBuilder.buildSetAssistLevelPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingAssistLevel());
                }
                break;

            case READ_LED_SETTINGS:
                packet = M25DatagramPacketBuilder.buildReadLEDStatePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_LED_SETTINGS:
                // bit 0: LEDs while charging, bit 1: LEDs in normal operation
                byte ledActive = 3;
                // The default 3 is sent when no signals profile is pending. Otherwise bit 0 comes
                // from getLedsWhileCharging (the value starts at 3 or 2), and bit 1 is then set or
                // cleared from getLedsNormal. For example, charging on and normal off gives 3 & ~2
                // = 1, charging off and normal on gives 2 | 2 = 2, and both off gives 0.
                if (stateMachine.getPendingSignalsProfile() != null)
                {
                    if (stateMachine.getPendingSignalsProfile().getLedsWhileCharging())
                    {
                        ledActive = 3;
                    }
                    else
                    {
                        ledActive = 2;
                    }

                    if (stateMachine.getPendingSignalsProfile().getLedsNormal())
                    {
                        ledActive |= 0x02;
                    }
                    else
                    {
                        // The compound assignment narrows the int result of the mask back to byte,
                        // so no explicit cast is needed.
                        ledActive &= ~0x02;
                    }
                }
                packet = M25DatagramPacketBuilder.buildSetLEDStatePacket(stateMachine.getTelegramId(), sequenceNo, ledActive);
                break;

            case READ_BUZZER_ON_OFF:
                packet = M25DatagramPacketBuilder.buildReadBuzzerOnOffPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_BUZZER_ON_OFF:
                // Maps the pending profile's buzzer flag to 1 or 0. This case reads the pending
                // profile without a null check, so a pending signals profile is a precondition of
                // this state.
                byte buzzerOnOff = stateMachine.getPendingSignalsProfile().isBuzzerOn() ? (byte) 1 : (byte) 0; 
                packet = M25DatagramPacketBuilder.buildSetBuzzerOnOffPacket(stateMachine.getTelegramId(), sequenceNo, buzzerOnOff);
                break;

            case READ_BUZZER_VOL:
                packet = M25DatagramPacketBuilder.buildReadBuzzerVolumePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_BUZZER_VOL:
                // Without a pending profile the volume written is 0. Otherwise the profile's
                // volume is narrowed with byteValue().
                byte volume = stateMachine.getPendingSignalsProfile() != null ? stateMachine.getPendingSignalsProfile().getVolume().byteValue() : (byte) 0;
                packet = M25DatagramPacketBuilder.buildSetBuzzerVolumePacket(stateMachine.getTelegramId(), sequenceNo, volume);
                break;

            case READ_SOC:
                packet = M25DatagramPacketBuilder.buildReadSOCPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_SPEED:
                packet = M25DatagramPacketBuilder.buildReadCurrentSpeedPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_MOUNTING_SIDE:
                packet = M25DatagramPacketBuilder.buildReadMountingSidePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case WRITE_MOUNTING_SIDE:                
                // The side written follows the leftWheel argument, not the state machine's own
                // isLeftWheel(), which the idle handler uses for the same request.
                M25CommunicationProtocol.MountingSide mountingSide = M25CommunicationProtocol.MountingSide.LEFT;
                if (!leftWheel)
                {
                    mountingSide = M25CommunicationProtocol.MountingSide.RIGHT;
                }
                packet = M25DatagramPacketBuilder.buildSetMountingSidePacket(stateMachine.getTelegramId(), sequenceNo, mountingSide);
                break;

            case READ_SW_VERSION:
                packet = M25DatagramPacketBuilder.buildReadSWVersionPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_HW_VERSION:
                packet = M25DatagramPacketBuilder.buildReadHWVersionPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_SERIAL:
                // A read helper for dictionary structure 6 is created first, because the next line
                // takes the block id from it. The first preparation uses offset 0. READ_APP_INFO
                // (structure 80) and READ_DUODRIVE_FLAG (structure 145) follow the same pattern.
                stateMachine.createMemoryReadHelper(M25DataDictionary.getInstance().getStructureByID((short) 6));
                packet = M25DatagramPacketBuilder.buildReadMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryReadHelper().getStructureToRead().getBlockId(), (short) 0);
                break;

            case READ_APP_INFO:
                stateMachine.createMemoryReadHelper(M25DataDictionary.getInstance().getStructureByID((short) 80));
                packet = M25DatagramPacketBuilder.buildReadMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryReadHelper().getStructureToRead().getBlockId(), (short) 0);
                break;

            case READ_AUTO_SHUTOFF_TIME:
                packet = M25DatagramPacketBuilder.buildReadAutoShutoffTimePacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case MEMORY_READ:
            case READ_ERROR_MEMORY:     
                // Without a read helper there is nothing to continue, so mode and state restart at
                // INIT and no packet is built. The caller's fallback then sends a cruise-values
                // read and sets the state to READ_CRUISE_VALUES. The mode stays INIT, which this
                // method also handles.
                if (stateMachine.getMemoryReadHelper() == null)
                {
                    stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.INIT);
                    stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.INIT);
                    break;
                }
                
                // The helper's own state drives the transfer. PREPARE_READ announces the block at
                // the helper's current offset, READ_BLOCK fetches the data, and READ_COMPLETED
                // returns to IDLE with no packet. The switch has no default, so a helper state
                // outside these three also builds nothing.
                switch (stateMachine.getMemoryReadHelper().getState())
                {
                    case PREPARE_READ:
                        packet = M25DatagramPacketBuilder.buildReadMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryReadHelper().getStructureToRead().getBlockId(), stateMachine.getMemoryReadHelper().getOffset());
                        break;

                    case READ_BLOCK:
                        packet = M25DatagramPacketBuilder.buildReadMemoryBlockPacket(stateMachine.getTelegramId(), sequenceNo);
                        break;

                    case READ_COMPLETED:
                        stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
                        break;
                }
                break;

            case MEMORY_WRITE:
            {
                // Same pattern as the memory read: without a write helper, mode and state restart
                // at INIT and the caller's fallback picks the packet.
                if (stateMachine.getMemoryWriteHelper() == null)
                {
                    stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.INIT);
                    stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.INIT);
                    break;
                }
                
                switch (stateMachine.getMemoryWriteHelper().getState())
                {
                    case PREPARE_WRITE:
                        packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                        break;

                    case WRITE_BLOCK:
                        // A null block from getBlockToWrite is taken as the end of the data, and
                        // the state returns to IDLE without a packet.
                        byte[] blockData = stateMachine.getMemoryWriteHelper().getBlockToWrite();
                        if (blockData != null)
                        {
                            packet = M25DatagramPacketBuilder.buildWriteMemoryBlockPacket(stateMachine.getTelegramId(), sequenceNo, blockData);
                        }
                        else
                        {
                            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
                        }
                        break;

                    case WRITE_COMPLETED:
                        stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
                        break;
                }
                break;
            }

            case READ_LAST_ERROR:
                packet = M25DatagramPacketBuilder.buildReadLastErrorPacket(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_FACTORY_RESET_STATE:
                packet = M25DatagramPacketBuilder.buildReadFactoryResetProcessStatePacket(stateMachine.getTelegramId(), sequenceNo);
                break;                

            case READ_DISCHARGE_STATE:
                packet = M25DatagramPacketBuilder.buildReadDischargingStatePackage(stateMachine.getTelegramId(), sequenceNo);
                break;

            case READ_RTC_DATA:
                packet = M25DatagramPacketBuilder.buildReadRTCDataPacket(stateMachine.getTelegramId(), sequenceNo);
                break;                

            case READ_DUODRIVE_FLAG:
                stateMachine.createMemoryReadHelper(M25DataDictionary.getInstance().getStructureByID((short) 145));
                packet = M25DatagramPacketBuilder.buildReadMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryReadHelper().getStructureToRead().getBlockId(), (short) 0);
                break;

            case READ_DUODRIVE_PARAMS:
                packet = M25DatagramPacketBuilder.buildReadDuoDriveParamsPackage(stateMachine.getTelegramId(), sequenceNo);
                break;
                
            case READ_TEST_PERIOD_STATE:
                packet = M25DatagramPacketBuilder.buildReadTestPeriodState(stateMachine.getTelegramId(), sequenceNo);
                break;

            default:
                // Any state without a case here, such as READ_CRUISE_VALUES or WRITE_DRIVE_MODE,
                // polls the cruise values and sets READ_CRUISE_VALUES. During a pending disconnect
                // nothing is built, and the caller announces the disconnect instead.
                if (!M25Communication.getInstance().isDisconnectPending())
                {                
                    packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                    AL.e("OBACHT A");
                    stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_CRUISE_VALUES);
                }
                break;
        }
        
        return packet;
    }
    
    /**
     * Serves remote-control mode. A pending drive-mode change is sent before the state is looked
     * at. The IDLE state sends this wheel's speed, READ_CRUISE_VALUES reads the cruise values, and
     * every other state resets to IDLE.
     */
    private static M25DatagramPacket generateNextPacketInCommunicationModeRemote(M25StateMachine stateMachine, byte sequenceNo, boolean leftWheel)
    {
        M25DatagramPacket packet = null;
        
        // A pending disconnect only raises the disable-remote request on M25Communication. This
        // method still builds its packet normally in the same call.
        if (M25Communication.getInstance().isDisconnectPending())
        {
            M25Communication.getInstance().setDisableRemotePending();
        }
        
        // The drive-mode change takes precedence and sets WRITE_DRIVE_MODE. The switch below has
        // no case for that state, so the next call goes through its default.
        if (stateMachine.isDriveModeChangePending())
        {
            DriveMode driveMode = stateMachine.getPendingDriveMode();
            packet = M25DatagramPacketBuilder.buildSetDriveModePacket(stateMachine.getTelegramId(), sequenceNo, driveMode);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_DRIVE_MODE);
            return packet;
        }
        
        switch (stateMachine.getCommunicationState())
        {                
            case READ_CRUISE_VALUES:
                packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                break;
                
            case IDLE:
            {
                // The speed for this wheel comes from the shared remoteControlSpeedValues on the
                // M25Communication singleton, chosen by leftWheel. After the packet is built the
                // state moves to SEND_REMOTE_CONTROL_VALUES.
                short speedValue = 0x0;
                if (leftWheel)
                {
                    speedValue = M25Communication.getInstance().remoteControlSpeedValues.getLeftWheelSpeed();
                }
                else
                {
                    speedValue = M25Communication.getInstance().remoteControlSpeedValues.getRightWheelSpeed();
                }
                packet = M25DatagramPacketBuilder.buildSetRemoteSpeedValuePacket(stateMachine.getTelegramId(), sequenceNo, speedValue);
                stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.SEND_REMOTE_CONTROL_VALUES);
                break;
            }
                
            default:
                // Any other state, including SEND_REMOTE_CONTROL_VALUES and WRITE_DRIVE_MODE,
                // builds nothing and returns to IDLE. generateNextPacket's fallback then reads the
                // cruise values and changes the state to READ_CRUISE_VALUES, unless a disconnect
                // is pending.
                stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
                break;
        }
        
        return packet;
    }
    
     
    /**
     * Serves cruise mode with its checks in a fixed order: leaving cruise, then a drive-mode
     * change, then other pending settings, then the state switch. Only one of them acts per call.
     */
    private static M25DatagramPacket generateNextPacketInCommunicationModeCruise(M25StateMachine stateMachine, byte sequenceNo, boolean leftWheel)
    {
        M25DatagramPacket packet = null;
        
        // As in remote mode, a pending disconnect only raises a request on M25Communication. The
        // flag tested next is the state machine's own disable-cruise flag.
        if (M25Communication.getInstance().isDisconnectPending())
        {
            M25Communication.getInstance().setDisableCruisePending();
        }
        
        // Leaving cruise clears the flag, returns to STANDARD with state IDLE and builds nothing.
        // The caller's fallback then sends a cruise-values read and sets READ_CRUISE_VALUES, or
        // announces a pending disconnect.
        if (stateMachine.isDisableCruisePending())
        {
            stateMachine.setDisableCruisePending(false);
            stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.STANDARD);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
            return null;
        }
        else
        if (stateMachine.isDriveModeChangePending())
        {
            // The pending DriveMode is sent as it is. Unlike in the idle handler, no auto-hold
            // restore happens in this mode.
            DriveMode driveMode = stateMachine.getPendingDriveMode();
            packet = M25DatagramPacketBuilder.buildSetDriveModePacket(stateMachine.getTelegramId(), sequenceNo, driveMode);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_DRIVE_MODE);
            return packet;
        }
        else
        if (stateMachine.settingsChangePending())
        {             
            // While settings are pending, cruise mode sends nothing itself. If the state machine
            // has no pending drive mode, a cruise exit is requested through M25Communication.
            if (stateMachine.getPendingDriveMode() == null)
            {
                M25Communication.getInstance().setDisableCruisePending(); 
            }
            return null;
        }        
        
        switch (stateMachine.getCommunicationState())
        {                
            case READ_CRUISE_VALUES:
                packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                break;
                
            case IDLE:
            {
                short speedValue = 0x0;
                if (leftWheel)
                {
                    speedValue = M25Communication.getInstance().remoteControlSpeedValues.getLeftWheelSpeed();
                    // Logs each speed value at error level, once per packet sent.
                    AL.e("Cruise", "LW: " + speedValue);
                }
                else
                {
                    speedValue = M25Communication.getInstance().remoteControlSpeedValues.getRightWheelSpeed();
                    AL.e("Cruise", "RW: " + speedValue);
                }
                packet = M25DatagramPacketBuilder.buildSetRemoteSpeedValuePacket(stateMachine.getTelegramId(), sequenceNo, speedValue);
                stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.SEND_REMOTE_CONTROL_VALUES);
                break;
            }
                
            default:
                // Unlike remote mode, an unmatched state here reads the cruise values directly and
                // sets READ_CRUISE_VALUES. So WRITE_DRIVE_MODE and SEND_REMOTE_CONTROL_VALUES both
                // lead back to polling within this method.
                packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
                AL.e("OBACHT B");
                stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_CRUISE_VALUES);
                break;
        }
        
        return packet;
    }

    
    /**
     * Serves firmware-update mode. States with no case here, such as START_FW_UPDATE set by the
     * idle handler, build nothing. In that case the caller's fallback sends a cruise-values read
     * and sets READ_CRUISE_VALUES.
     */
    private static M25DatagramPacket generateNextPacketInCommunicationModeFirmwareUpdate(M25StateMachine stateMachine, byte sequenceNo, boolean leftWheel)
    {
        M25DatagramPacket packet = null;
        
        // A pending disconnect abandons the update: mode STANDARD, state IDLE and no packet, so
        // the caller announces the disconnect in this same call.
        if (M25Communication.getInstance().isDisconnectPending())
        {
            stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.STANDARD);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
            return packet;
        }
        
        // A pending software reset is sent before any state work and sets TRIGGER_SW_RESET. The
        // case for that state below sends the same reset request again on later calls.
        if (stateMachine.isTriggerSWResetPending())
        {
            packet = M25DatagramPacketBuilder.buildTriggerSWResetPacket(stateMachine.getTelegramId(), sequenceNo);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.TRIGGER_SW_RESET);
            return packet;
        }        
        
        switch (stateMachine.getCommunicationState())
        {
            case MEMORY_WRITE:
                // Same handling as the MEMORY_WRITE case of the standard handler. Without a helper
                // the mode falls back to INIT, which also leaves firmware-update mode.
                if (stateMachine.getMemoryWriteHelper() == null)
                {
                    stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.INIT);
                    stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.INIT);
                    break;
                }
                
                switch (stateMachine.getMemoryWriteHelper().getState())
                {
                    case PREPARE_WRITE:
                        packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                        break;

                    case WRITE_BLOCK:
                        byte[] blockData = stateMachine.getMemoryWriteHelper().getBlockToWrite();
                        if (blockData != null)
                        {
                            packet = M25DatagramPacketBuilder.buildWriteMemoryBlockPacket(stateMachine.getTelegramId(), sequenceNo, blockData);
                        }
                        else
                        {
                            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
                        }
                        break;

                    case WRITE_COMPLETED:
                        stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
                        break;
                }
                break;
            
            // Each erase id matches the dictionary structure id written by the WRITE_FW_SECTOR
            // state for the same sector letter, for example B with 138 and H with 132.
            case ERASE_FW_SECTOR_B:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 138);
                break;
                
            case ERASE_FW_SECTOR_C:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 137);
                break;
                
            case ERASE_FW_SECTOR_D:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 136);
                break;
                
            case ERASE_FW_SECTOR_E:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 135);
                break;
                
            case ERASE_FW_SECTOR_F:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 134);
                break;
                
            case ERASE_FW_SECTOR_G:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 133);
                break;
                
            case ERASE_FW_SECTOR_H:
                packet = M25DatagramPacketBuilder.buildEraseMemoryPacket(stateMachine.getTelegramId(), sequenceNo, (short) 132);
                break;
           
            // Each sector write creates a new write helper from that sector's firmware data and
            // starts with a write preparation. The blocks then follow through the MEMORY_WRITE
            // case.
            case WRITE_FW_SECTOR_H:      
                // sectorData is declared in this case and reused by the following cases. Java
                // allows this because a switch body is one block, and each case assigns the
                // variable before use. Moving this case below the others, or wrapping it in
                // braces, would break compilation. The helper is created before the preparation
                // because the block id is read from it.
                byte[] sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorH();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 132), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;                
                
            case WRITE_FW_SECTOR_G:      
                sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorG();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 133), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;                
                
            case WRITE_FW_SECTOR_F:      
                sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorF();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 134), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;                
                
            case WRITE_FW_SECTOR_E:      
                sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorE();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 135), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;
                
            case WRITE_FW_SECTOR_D:      
                sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorD();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 136), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;
                
            case WRITE_FW_SECTOR_C:      
                sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorC();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 137), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;
                
            case WRITE_FW_SECTOR_B:      
                sectorData = M25FirmwareUpdateHelper.getInstance().getM25FirmwareUpdate().getSectorB();
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 138), sectorData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;
                
                
            case SET_UPDATE_ALLOWED_FLAG:
                // Writes the single byte 0x01 to dictionary structure 48. The idle handler writes
                // 0x00 to the same structure when the firmware update starts.
                byte[] dummyData = new byte[1];
                dummyData[0] = 0x01;
                stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 48), dummyData);
                packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
                break;                      
                
            case TRIGGER_SW_RESET:      
                // Reached on calls after the reset-pending branch has set this state, and repeats
                // the reset request.
                packet = M25DatagramPacketBuilder.buildTriggerSWResetPacket(stateMachine.getTelegramId(), sequenceNo);
                break;
        }
        
        return packet;
    }
        
    
    /**
     * Picks the next standard-mode write from a fixed priority: disconnect handling, mounting
     * side, remote error reset, last error read, system mode, assist level, signals, drive mode,
     * cruise entry, drive profile, profile parameters, shutoff time, discharge, factory reset,
     * test period, firmware update, error memory, accessory keys and duo-drive parameters. Only
     * one request is built per call, so a lower entry waits until every higher flag is cleared.
     * Most flags are not cleared here, so a flag still set when the state returns to IDLE sends
     * its request again.
     */
    private static M25DatagramPacket idleInCommunicationModeStandard(M25StateMachine stateMachine, byte sequenceNo)
    {
        M25DatagramPacket packet = null;
        
        if (M25Communication.getInstance().isDisconnectPending())
        {
            // Once the wait has run out, the communication is stopped and no packet is built here.
            // The null check at the end of this method still returns a cruise-values read.
            if ((System.currentTimeMillis() - M25Communication.getInstance().getDisconnectPendingTs()) > MAX_WAIT_FOR_DISCONNECT_OK)
            {
                AL.e("M25", "Forced Disconnect!");
                M25Communication.getInstance().stopCommunication();
            }
            else
            if (stateMachine.getCommunicationState() != M25StateMachine.M25CommunicationState.ANNOUNCE_DISCONNECT_OK)
            {
                packet = M25DatagramPacketBuilder.buildAnnounceDisconnectPacket(stateMachine.getTelegramId(), sequenceNo);
                stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.ANNOUNCE_DISCONNECT);
            }
        }
        else
        if (stateMachine.isLeftWheel() && M25StateMachine.isSetMountingSideLWPending()) 
        {
            AL.e("MS", "Write mounting Side LeftWheel:" + stateMachine.isLeftWheel());
            packet = M25DatagramPacketBuilder.buildSetMountingSidePacket(stateMachine.getTelegramId(), sequenceNo, M25CommunicationProtocol.MountingSide.LEFT);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_MOUNTING_SIDE);
            M25StateMachine.setMountingSideLWPending(false);
        } 
        else
        if (!stateMachine.isLeftWheel() && M25StateMachine.isSetMountingSideRWPending()) 
        {
            AL.e("MS", "Write mounting Side LeftWheel:" + stateMachine.isLeftWheel());
            packet = M25DatagramPacketBuilder.buildSetMountingSidePacket(stateMachine.getTelegramId(), sequenceNo, M25CommunicationProtocol.MountingSide.RIGHT);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_MOUNTING_SIDE);
            M25StateMachine.setMountingSideRWPending(false);
        }        
        else
        if (stateMachine.isResetRemoteErrorPending())
        {
            packet = M25DatagramPacketBuilder.buildResetRemoteErrorPacket(stateMachine.getTelegramId(), sequenceNo, (byte)1);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.RESET_REMOTE_ERROR); 
        }
        else
        if (stateMachine.isReadLastErrorPending())
        {
            packet = M25DatagramPacketBuilder.buildReadLastErrorPacket(stateMachine.getTelegramId(), sequenceNo);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_LAST_ERROR); 
        }
        else
        if (stateMachine.isSystemModeChangePending())
        {
            // The pending system mode is passed without a null check, unlike the WRITE_SYSTEM_MODE
            // case of the standard handler.
            packet = M25DatagramPacketBuilder.buildSetSystemModePacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingSystemMode()); 
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_SYSTEM_MODE);
        }
        else
        if (stateMachine.isAssistLevelChangePending())
        {
            packet = M25DatagramPacketBuilder.buildSetAssistLevelPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingAssistLevel()); 
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_ASSIST_LEVEL);
        }
        else
        if (stateMachine.isSignalsProfileChangePending())
        {
            // Only the buzzer on/off value is built here. The LED and volume writes have their own
            // states in the standard handler.
            byte buzzerOnOff = stateMachine.getPendingSignalsProfile().isBuzzerOn() ? (byte) 1 : (byte) 0; 
            packet = M25DatagramPacketBuilder.buildSetBuzzerOnOffPacket(stateMachine.getTelegramId(), sequenceNo, buzzerOnOff);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_BUZZER_ON_OFF);
        }   
        else
        if (stateMachine.isDriveModeChangePending())
        {
            DriveMode driveMode = stateMachine.getPendingDriveMode();
            // Auto hold is restored only for a plain drive mode, meaning neither remote nor cruise
            // is active and no cruise entry is pending. The pending DriveMode object itself is
            // changed before it is sent, and the restore flag is cleared so this happens once.
            if (!driveMode.isRemoteActive() && !driveMode.isCruiseActive() && !stateMachine.isEnableCruisePending())
            {
                if (stateMachine.isRestoreAutoHoldPending())
                {
                    driveMode.setAutoHoldActive(true);
                    stateMachine.setRestoreAutoHold(false);
                }
            }
            packet = M25DatagramPacketBuilder.buildSetDriveModePacket(stateMachine.getTelegramId(), sequenceNo, driveMode);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_DRIVE_MODE);
        }  
        else
        if (stateMachine.isEnableCruisePending()) 
        {
            // Entering cruise sends nothing. The mode becomes CRUISE with state IDLE, and the null
            // check below then sends a cruise-values read and sets READ_CRUISE_VALUES, so cruise
            // mode begins by polling.
            stateMachine.setEnableCruisePending(false);
            stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.CRUISE);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
        }     
        else
        if (stateMachine.isDriveProfileChangePending())
        {
            // getPendingDriveProfileID() is unboxed with byteValue(), so it must be non-null
            // whenever the change flag is set.
            byte id = stateMachine.getPendingDriveProfileID().byteValue();
            packet = M25DatagramPacketBuilder.buildSetDriveProfilePacket(stateMachine.getTelegramId(), sequenceNo, id);          
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_DRIVE_PROFILE);            
        }  
        else
        if (stateMachine.isDriveProfileParametersChangePending())
        {
            // Only level 1 is written here. The WRITE_DRIVE_PROFILE_PARAMS_LEVEL_2 case of the
            // standard handler writes level 2 from the same pending parameters.
            packet = M25DatagramPacketBuilder.buildSetDriveProfileParametersPacketLevel1(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingDriveProfileParameters());
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_DRIVE_PROFILE_PARAMS_LEVEL_1);
        }    
        else
        if (stateMachine.isAutoShutoffTimeChangePending())
        {
            packet = M25DatagramPacketBuilder.buildSetAutoShutoffTimePacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingAutoShutoffTime());
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_AUTO_SHUTOFF_TIME);            
        }        
        else
        if (stateMachine.getPendingDischargeSOC() != null) 
        {             
            // The discharge request is one-shot. The pending SOC is cleared right after the packet
            // is built, and the discharge is marked as started by the app.
            packet = M25DatagramPacketBuilder.buildStartDischargingToSOCPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingDischargeSOC().byteValue()); 
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.START_DISCHARGE);
            stateMachine.setPendingDischargeSOC(null);
            stateMachine.setDischargingStartedByApp(true);
        }
        else
        if (stateMachine.isStopDischargingPending())
        {
            packet = M25DatagramPacketBuilder.buildStopDischargingToSOCPacket(stateMachine.getTelegramId(), sequenceNo); 
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.STOP_DISCHARGE);
        }
        else
        if (stateMachine.isFactoryResetPending())
        {
            packet = M25DatagramPacketBuilder.buildStartFactoryResetProcessPacket(stateMachine.getTelegramId(), sequenceNo); 
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.START_FACTORY_RESET);
        }
        else
        if (stateMachine.isTestPeriodStateChangePending())
        {
            packet = M25DatagramPacketBuilder.buildSetTestPeriodState(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingTestPeriodState()); 
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_TEST_PERIOD_STATE);
        }
        else
        if (stateMachine.isStartFirmwareUpdatePending())
        {
            // Starting the update writes the single byte 0x00 to dictionary structure 48. It
            // switches to FIRMWARE_UPDATE mode with state START_FW_UPDATE in the same call. The
            // start flag is not cleared here.
            byte[] dummyData = new byte[1];
            dummyData[0] = 0x00;
            stateMachine.createMemoryWriteHelper(M25DataDictionary.getInstance().getStructureByID((short) 48), dummyData);
            packet = M25DatagramPacketBuilder.buildWriteMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryWriteHelper().getStructureToWrite().getBlockId());
            stateMachine.setCommunicationMode(M25StateMachine.M25CommunicationMode.FIRMWARE_UPDATE);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.START_FW_UPDATE);         
        }
        else
        if (stateMachine.isReadErrorMemoryPointerPending())
        {
            // The flag is cleared first, so the read of structure 77, at offset 0, starts once per
            // request.
            stateMachine.setReadErrorMemoryPointerPending(false);
            stateMachine.createMemoryReadHelper(M25DataDictionary.getInstance().getStructureByID((short) 77));
            packet = M25DatagramPacketBuilder.buildReadMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryReadHelper().getStructureToRead().getBlockId(), (short) 0);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_ERROR_MEMORY);
        }
        else
        if (stateMachine.isReadErrorMemoryPending())
        {
            // Reads structure 139 for the pending error indices and uses the first index as the
            // preparation offset. getErrorIndicesToRead() must therefore hold at least one entry
            // here.
            stateMachine.resetReadErrorMemoryPending();
            stateMachine.createMemoryReadHelper(M25DataDictionary.getInstance().getStructureByID((short) 139), stateMachine.getErrorIndicesToRead());
            packet = M25DatagramPacketBuilder.buildReadMemoryPreparationPacket(stateMachine.getTelegramId(), sequenceNo, stateMachine.getMemoryReadHelper().getStructureToRead().getBlockId(), stateMachine.getErrorIndicesToRead()[0]);
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_ERROR_MEMORY);
        }
        else
        if (stateMachine.isECSKeyPending())
        {
            // Both accessory keys use the same write packet. The byte before the key is 0 for the
            // ECS key and 1 for the CU key.
            packet = M25DatagramPacketBuilder.buildWriteAccessoryKeyPacket(stateMachine.getTelegramId(), sequenceNo, (byte) 0, stateMachine.getPendingECSKey());
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_ECS_KEY);
        }
        else
        if (stateMachine.isCUKeyPending())
        {
            packet = M25DatagramPacketBuilder.buildWriteAccessoryKeyPacket(stateMachine.getTelegramId(), sequenceNo, (byte) 1, stateMachine.getPendingCUKey());
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_CU_KEY);
        }
        else
        if (stateMachine.isDuoDriveParameterChangePending())
        {
            packet = M25DatagramPacketBuilder.buildWriteDuoDriveParamsPackage(stateMachine.getTelegramId(), sequenceNo, stateMachine.getPendingDuoDriveParameters());
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.WRITE_DUODRIVE_PARAMS);            
        }
        else
        {
            // With nothing pending the state moves to READ_CRUISE_VALUES. The standard switch has
            // no case for that state, so the next call goes through its default and polls again.
            packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
            AL.e("OBACHT D");
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_CRUISE_VALUES);
        }
        
        // Catches the branches above that built nothing: the forced disconnect, a state already at
        // ANNOUNCE_DISCONNECT_OK, and the cruise entry. None of them reaches generateNextPacket's
        // fallback.
        if (packet == null)
        {
            packet = M25DatagramPacketBuilder.buildReadCruiseValuesPacket(stateMachine.getTelegramId(), sequenceNo);
            AL.e("OBACHT E");
            stateMachine.setCommunicationState(M25StateMachine.M25CommunicationState.READ_CRUISE_VALUES);
        }
        
        return packet;        
    }
    
    
    
    
        
}
