/*
 * Tracks the request/response conversation with one wheel and decides which request state comes
 * next. stepCommunicationState advances the state according to the current communication mode.
 * handleAcknowledgment and handleNotAcknowledgment move the state on when the wheel answers an ACK
 * or a NACK. Values the app wants written are kept in pending fields, and a pending field is
 * cleared only when the read-back value equals the value held for this wheel in M25Wheelchair.
 * Memory reads and writes are handed to MemoryReadHelper and MemoryWriteHelper. State, mode and
 * telegram-id changes synchronize on separate monitor objects.
 */
package de.synevia.emotion_m25.communication;

import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.parameters.M25DataDictionary;
import de.synevia.emotion_m25.parameters.M25ErrorMemoryReadHelper;
import de.synevia.emotion_m25.parameters.MemoryReadHelper;
import de.synevia.emotion_m25.parameters.MemoryWriteHelper;
import de.synevia.emotion_m25.parameters.SWVersion;
import de.synevia.emotion_m25.parameters.SignalsProfile;
import de.synevia.log.AL;

/**
 * One instance exists per wheel. The leftWheel flag decides whether every comparison and check
 * reads the left or the right wheel data from M25Wheelchair.
 */
public class M25StateMachine {

    /**
     * During init, a wheel whose software version compares at or above this value also reads its
     * test period state, between READ_SW_VERSION and READ_HW_VERSION.
     */
    public final static SWVersion MIN_M25_SW_VERSION_TEST_PERIOD  = new SWVersion('V', (short)1, (short) 3, (short) 1);
    /**
     * During init, a wheel whose software version compares at or above this value reads the
     * DuoDrive flag after READ_LAST_ERROR. Older wheels go straight to READ_RTC_DATA.
     */
    public final static SWVersion MIN_M25_SW_VERSION_DUODRIVE  = new SWVersion('V', (short)3, (short) 0, (short) 0);

    /**
     * stepCommunicationState only steps INIT, STANDARD, REMOTE and CRUISE. In the other modes the
     * state moves only through the acknowledgment handlers and the explicit setters.
     */
    public enum M25CommunicationMode {
        INIT,
        STANDARD,
        REMOTE,
        CRUISE,
        PAIRING,
        FIRMWARE_UPDATE,
        CHANGING
    }

    public enum M25FirmwareUpdateState {

    }

    /**
     * A state names the request to send or the reply being awaited. Most WRITE_ states are
     * followed by the matching READ_ state, so the step methods can confirm the write against the
     * wheel data.
     */
    public enum M25CommunicationState {

        INIT,
        READ_SYSTEM_MODE,
        READ_BMS_STATE,
        WRITE_SYSTEM_MODE,
        READ_DRIVE_MODE,
        WRITE_DRIVE_MODE,
        READ_ASSIST_LEVEL,
        WRITE_ASSIST_LEVEL,
        READ_LED_SETTINGS,
        WRITE_LED_SETTINGS,
        READ_BUZZER_ON_OFF,
        WRITE_BUZZER_ON_OFF,
        READ_BUZZER_VOL,
        WRITE_BUZZER_VOL,
        READ_MOUNTING_SIDE,
        WRITE_MOUNTING_SIDE,
        READ_AUTO_SHUTOFF_TIME,
        WRITE_AUTO_SHUTOFF_TIME,
        READ_SOC,
        READ_SPEED,
        SEND_REMOTE_CONTROL_VALUES,
        READ_DRIVE_PROFILE,
        WRITE_DRIVE_PROFILE,
        READ_DRIVE_PROFILE_PARAMS_LEVEL_1,
        READ_DRIVE_PROFILE_PARAMS_LEVEL_2,
        WRITE_DRIVE_PROFILE_PARAMS_LEVEL_1,
        WRITE_DRIVE_PROFILE_PARAMS_LEVEL_2,
        IDLE,
        ANNOUNCE_DISCONNECT,
        ANNOUNCE_DISCONNECT_OK,
        READ_CRUISE_VALUES,
        READ_LAST_ERROR,
        RESET_REMOTE_ERROR,
        READ_SW_VERSION,
        READ_HW_VERSION,
        START_PAIRING_PROCESS,
        READ_PAIRING_STATE,
        PAIRING_CONFIRMED,
        READ_SERIAL,
        READ_ERROR_MEMORY,
        MEMORY_READ,
        START_DISCHARGE,
        READ_DISCHARGE_STATE,
        STOP_DISCHARGE,
        READ_RTC_DATA,
        START_FACTORY_RESET,
        READ_FACTORY_RESET_STATE,
        READ_APP_INFO,
        WRITE_APP_INFO,
        MEMORY_WRITE,
        START_FW_UPDATE,
        ERASE_FW_SECTOR_H,
        ERASE_FW_SECTOR_G,
        ERASE_FW_SECTOR_F,
        ERASE_FW_SECTOR_E,
        ERASE_FW_SECTOR_D,
        ERASE_FW_SECTOR_C,
        ERASE_FW_SECTOR_B,
        WRITE_FW_SECTOR_H,
        WRITE_FW_SECTOR_G,
        WRITE_FW_SECTOR_F,
        WRITE_FW_SECTOR_E,
        WRITE_FW_SECTOR_D,
        WRITE_FW_SECTOR_C,
        WRITE_FW_SECTOR_B,
        SET_UPDATE_ALLOWED_FLAG,
        TRIGGER_SW_RESET,
        WRITE_TEST_PERIOD_STATE,
        READ_TEST_PERIOD_STATE,
        WRITE_ECS_KEY, WRITE_CU_KEY, READ_DUODRIVE_FLAG, READ_DUODRIVE_PARAMS, WRITE_DUODRIVE_PARAMS
    }

    /**
     * Guards init and setCommunicationState. The getter exposes it so callers can synchronize on
     * the same object.
     */
    private final Object communicationStateMonitor = new Object();
    /**
     * Guards the mode assignment in setCommunicationMode. It is exposed through
     * getCommunicationModeMonitor.
     */
    private final Object operationModeMonitor = new Object();
    /**
     * Guards incTelegramId and getTelegramId.
     */
    private final Object telegramIdMonitor = new Object();
    /**
     * The constructor calls init, which always replaces this starting value with the state passed
     * in.
     */
    private M25CommunicationState communicationState = M25CommunicationState.IDLE;
    private M25CommunicationMode communicationMode = M25CommunicationMode.INIT;
    /**
     * Telegram ids count upward from -128 and wrap back to -128 after -1, so only the 128 negative
     * byte values are ever used.
     */
    private byte  sendTelegramId = -128;
    private boolean telegramIdMismatch = false;
    /**
     * Each pending value follows the same rule: null means nothing is waiting to be written. A
     * non-null value stays set until a read-back step finds the wheel reporting the same value.
     */
    private DriveProfile pendingDriveProfileParameters = null;
    private Integer pendingAutoShutOffTime;
    private Integer pendingDriveProfileID = null;
    private DriveProfile.ASSIST_LEVEL pendingAssistLevel = null;
    private SignalsProfile pendingSignalsProfile = null;
    private M25Wheel.SYSTEM_MODE pendingSystemMode = null;
    private DriveMode pendingDriveMode = null;
    private M25CommunicationProtocol.TestPeriodState pendingTestPeriodState = null;
    private DuoDriveParameters pendingDuoDriveParameters = null;

    public Object getCommunicationStateMonitor() {
        return communicationStateMonitor;
    }
    public Object getTelegramIdMonitor() {
        return telegramIdMonitor;
    }
    public Object getCommunicationModeMonitor() {
        return operationModeMonitor;
    }

    /**
     * This turns true after the wheel acknowledges an ECS or CU key write. Only init turns it back
     * to false.
     */
    public boolean isSendingFurtherPacketsBlocked(){
        return isSendingFurtherPacketsBlocked;
    }

    /**
     * It is set in handleAcknowledgment for WRITE_ECS_KEY and WRITE_CU_KEY, and reset in init.
     */
    private boolean isSendingFurtherPacketsBlocked = false;

    /**
     * These flags are static, so both wheel instances share them. That is why there is one flag
     * per side instead of one flag per instance.
     */
    private static boolean setMountingSidePendingLW = false;
    private static boolean setMountingSidePendingRW = false;
    private boolean leftWheel = false;

    public boolean isLeftWheel() {
        return leftWheel;
    }
    /**
     * stepRemoteStates passes this as the first argument of the DriveMode it queues when remote
     * mode has ended.
     */
    private boolean restoreAutoHold = false;
    private boolean readLastErrorPending = false;
    private boolean readErrorMemoryPending = false;
    private boolean readErrorMemoryPointerPending = false;
    /**
     * The error indices are stored together with the pending flag by setReadErrorMemoryPending.
     * resetReadErrorMemoryPending leaves them untouched.
     */
    private short[] errorIndicesToRead = null;
    private boolean resetRemoteErrorPending = false;
    private boolean enableCruisePending = false;
    private boolean disableCruisePending = false;

    /**
     * All field setup goes through init, so building a new instance and re-initialising an
     * existing one produce the same starting values.
     */
    public M25StateMachine(boolean isLeftWheel, M25CommunicationMode operationMode, M25CommunicationState communicationState){
        init(isLeftWheel, operationMode, communicationState);
    }

    private MemoryReadHelper memoryReadHelper;
    private MemoryWriteHelper memoryWriteHelper;
    /**
     * This is the target state of charge for discharging. The STANDARD step for
     * READ_DISCHARGE_STATE clears it after any discharge-state read, without comparing values.
     */
    private Integer pendingDischargeSOC = null;
    private boolean stopDischargingPeding = false;
    private boolean factoryResetPending = false;
    /**
     * While this is true, the STANDARD step keeps the state at READ_FACTORY_RESET_STATE instead of
     * returning to IDLE.
     */
    private boolean factoryResetInProgress = false;
    private boolean startFirmwareUpdatePending = false;
    /**
     * handleAcknowledgment sets this to true when STOP_DISCHARGE is acknowledged.
     * setPendingDischargeSOC and setStopDischargingPending both set it back to false.
     */
    private boolean dischargingStoppedByApp = false;
    /**
     * setCommunicationState checks this flag when it returns to IDLE, to find out whether an
     * app-started discharge actually began.
     */
    private boolean dischargingStartedByApp = false;
    private boolean triggerSWResetPending = false;
    private byte[] pendingECSKey = null;
    private byte[] pendingCUKey = null; 

    /**
     * Under the state monitor this resets the mode, the state, the telegram id and most pending
     * requests. Some fields keep their values across a re-init: the pending drive profile
     * parameters, the pending test period state, the pending CU key, the discharge, factory-reset
     * and error-memory flags, and both memory helpers.
     */
    public void init(boolean isLeftWheel, M25CommunicationMode operationMode, M25CommunicationState communicationState)
    {
        synchronized (getCommunicationStateMonitor()) {
            this.communicationState = communicationState;
            this.communicationMode = operationMode;
            this.sendTelegramId = -128;
            this.telegramIdMismatch = false;
            this.leftWheel = isLeftWheel;
            // This goes through the setter, while the other pending fields are assigned directly.
            // The effect is the same: the value becomes null.
            setPendingSystemMode(null);
            pendingDriveProfileID = null;
            pendingAssistLevel = null;
            pendingSignalsProfile = null;
            pendingDriveMode = null;
            pendingAutoShutOffTime = null;
            restoreAutoHold = false;
            readLastErrorPending = false;
            resetRemoteErrorPending = false;
            enableCruisePending = false;
            disableCruisePending = false;
            dischargingStartedByApp = false;
            startFirmwareUpdatePending = false;
            triggerSWResetPending = false;
            pendingECSKey = null;
            pendingDuoDriveParameters = null;

            // Clearing the block here is the only way packet sending is re-enabled after a key
            // write was acknowledged.
            isSendingFurtherPacketsBlocked = false;
        }
    }

    public boolean isRestoreAutoHoldPending() {
        return restoreAutoHold;
    }
    public void setRestoreAutoHold(boolean _restoreAutoHold) {
        restoreAutoHold=_restoreAutoHold;
    }
    /**
     * This is true as soon as the mode leaves INIT, even if no init step has completed.
     * handleNotAcknowledgment uses it for NACK_PID to choose between restarting at INIT and
     * dropping to IDLE.
     */
    protected boolean isInitDone()
    {
        return getCommunicationMode() != M25CommunicationMode.INIT;
    }
    public M25CommunicationState getCommunicationState() {
        return communicationState;
    }
    /**
     * The state is written and logged under the state monitor. The discharge check that follows
     * runs after the lock is released. It runs on every transition into IDLE, including IDLE to
     * IDLE, so an app-started discharge is judged at the first return to IDLE after it was
     * flagged.
     */
    public void setCommunicationState(M25CommunicationState communicationState) {
        synchronized (getCommunicationStateMonitor()) {
            this.communicationState = communicationState;
            if (leftWheel) {
                AL.i("M25_STATE", "LW: Set CommunicationState: " + this.communicationState + " in CommunicationMode: " + getCommunicationMode());
            }else {
                AL.i("M25", "RW: Set CommunicationState: " + this.communicationState + " in CommunicationMode: " + getCommunicationMode());
            }

        }

        // Example: the app flags a discharge start, START_DISCHARGE is acknowledged, and
        // READ_DISCHARGE_STATE is stepped back to IDLE. If this wheel's data does not report
        // discharging at that moment, startingDischargingFailed is called once, because the flag
        // is cleared first.
        if (this.communicationState == M25CommunicationState.IDLE  && dischargingStartedByApp) {
            dischargingStartedByApp = false;
            if (leftWheel) {
                if (!M25Wheelchair.getInstance().getLeftWheelData().isDischargingActive()) {
                    M25Communication.getInstance().startingDischargingFailed();
                }
            }else {
                if (!M25Wheelchair.getInstance().getRightWheelData().isDischargingActive()) {
                    M25Communication.getInstance().startingDischargingFailed();
                }
            }
        }
    }
    public M25CommunicationMode getCommunicationMode() {
        return communicationMode;
    }

    /**
     * The mode is written under the mode monitor. The change notification compares
     * M25Communication's reported mode before and after this write, not this field. A write that
     * leaves the reported mode unchanged therefore sends no notification.
     */
    public void setCommunicationMode(M25CommunicationMode mode)
    {
        M25CommunicationMode previousMode = M25Communication.getInstance().getCommunicationMode();
        synchronized (getCommunicationModeMonitor()) {
            this.communicationMode = mode;
        } // synchronized

        // communicationModeChanged is called after the lock is released, so listeners run without
        // the mode monitor held.
        if (!M25Communication.getInstance().getCommunicationMode().equals(previousMode) ) {
            M25Communication.getInstance().communicationModeChanged();
        }
    }

    public void setTriggerSWResetPending(boolean triggerSWResetPending) {
        this.triggerSWResetPending = triggerSWResetPending;
    }

    public boolean isTriggerSWResetPending() {
        return triggerSWResetPending;
    }

    /**
     * This advances the state by exactly one step, based on the current mode. In PAIRING,
     * FIRMWARE_UPDATE and CHANGING nothing happens here.
     */
    public void stepCommunicationState()
    {
        M25CommunicationMode operationMode = getCommunicationMode();

        switch (operationMode)
        {
            case INIT: {
                stepInitStates();
                break;
            }

            case STANDARD: {
                stepStandardStates();
                break;
            }
            case REMOTE: {
                stepRemoteStates();
                break;
            }
            // CRUISE is the last case, so the missing break has no effect.
            case CRUISE:
                stepCruiseStates();

        }
    }

    /**
     * Step state machine in init states
     */
    private void stepInitStates(){
        // The init read sequence is a fixed chain: SW version, optional test period, HW version,
        // mounting side, system mode, drive mode, drive profile, assist level, profile parameters
        // 1 and 2, buzzer on/off and volume, LED settings, auto shutoff, then serial. READ_SERIAL
        // and READ_DUODRIVE_FLAG have no case here. They move on through the acknowledgment
        // handlers (into MEMORY_READ) or the NACK handler.
        switch (getCommunicationState()){

            case READ_SW_VERSION:
                if (leftWheel){
                    // A wheel below the minimum version skips READ_TEST_PERIOD_STATE and goes
                    // straight to READ_HW_VERSION.
                    if (M25Wheelchair.getInstance().getLeftWheelData().getSwVersion().compareTo(MIN_M25_SW_VERSION_TEST_PERIOD) >= 0 ) {
                        setCommunicationState(M25CommunicationState.READ_TEST_PERIOD_STATE);
                    } else {
                        setCommunicationState(M25CommunicationState.READ_HW_VERSION);
                    }
                }else {
                    if (M25Wheelchair.getInstance().getRightWheelData().getSwVersion().compareTo(MIN_M25_SW_VERSION_TEST_PERIOD) >= 0) {
                        setCommunicationState(M25CommunicationState.READ_TEST_PERIOD_STATE);
                    }else {
                        setCommunicationState(M25CommunicationState.READ_HW_VERSION);
                    }
                }
                break;
            case READ_TEST_PERIOD_STATE:
                setCommunicationState(M25CommunicationState.READ_HW_VERSION);
                break;
            case READ_HW_VERSION:
                setCommunicationState(M25CommunicationState.READ_MOUNTING_SIDE);
                break;
            case READ_MOUNTING_SIDE:
                setCommunicationState(M25CommunicationState.READ_SYSTEM_MODE);
                break;
            case READ_SYSTEM_MODE:
                setCommunicationState(M25CommunicationState.READ_DRIVE_MODE);
                break;
            case READ_DRIVE_MODE:
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE);
                break;
            case READ_DRIVE_PROFILE:
                setCommunicationState(M25CommunicationState.READ_ASSIST_LEVEL);
                break;

            case READ_ASSIST_LEVEL:
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE_PARAMS_LEVEL_1);
                break;

            case READ_DRIVE_PROFILE_PARAMS_LEVEL_1:
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE_PARAMS_LEVEL_2);
                break;

            case READ_DRIVE_PROFILE_PARAMS_LEVEL_2:
                setCommunicationState(M25CommunicationState.READ_BUZZER_ON_OFF);
                break;

            case READ_BUZZER_ON_OFF:
                setCommunicationState(M25CommunicationState.READ_BUZZER_VOL);
                break;
            case READ_BUZZER_VOL:
                setCommunicationState(M25CommunicationState.READ_LED_SETTINGS);
                break;
            case READ_LED_SETTINGS:
                setCommunicationState(M25CommunicationState.READ_AUTO_SHUTOFF_TIME);
                break;
            case READ_AUTO_SHUTOFF_TIME:
                // The serial number is read through the memory-read path. A NACK_CMD_NOT_EXEC for
                // it continues at READ_LAST_ERROR.
                setCommunicationState(M25CommunicationState.READ_SERIAL);
                break;
            // From READ_LAST_ERROR, a wheel at or above the DuoDrive minimum version reads the
            // DuoDrive flag next. If that read is refused with NACK_CMD_NOT_EXEC, the chain
            // resumes at READ_RTC_DATA, the same place older wheels reach directly.
            case READ_LAST_ERROR:
                if (leftWheel){
                    if (M25Wheelchair.getInstance().getLeftWheelData().getSwVersion().compareTo(MIN_M25_SW_VERSION_DUODRIVE) >= 0 ) {
                        setCommunicationState(M25CommunicationState.READ_DUODRIVE_FLAG);
                    } else {
                        setCommunicationState(M25CommunicationState.READ_RTC_DATA);
                    }
                }else {
                    if (M25Wheelchair.getInstance().getRightWheelData().getSwVersion().compareTo(MIN_M25_SW_VERSION_DUODRIVE) >= 0 ) {
                        setCommunicationState(M25CommunicationState.READ_DUODRIVE_FLAG);
                    } else {
                        setCommunicationState(M25CommunicationState.READ_RTC_DATA);
                    }
                }
                break;
            case READ_RTC_DATA:
                setCommunicationState(M25CommunicationState.READ_DISCHARGE_STATE);
                break;
            // After the discharge state is read, a DuoDrive wheel reads its DuoDrive parameters
            // before init finishes. Any other wheel finishes init immediately.
            case READ_DISCHARGE_STATE:
                if (isLeftWheel()) {
                    if (M25Wheelchair.getInstance().getLeftWheelData().isDuoDrive()) {
                        setCommunicationState(M25CommunicationState.READ_DUODRIVE_PARAMS);
                    }else {
                        gotoCommunicationModeStandard();
                    }
                }else {
                    if (M25Wheelchair.getInstance().getRightWheelData().isDuoDrive()) {
                        setCommunicationState(M25CommunicationState.READ_DUODRIVE_PARAMS);
                    }else {
                        gotoCommunicationModeStandard();
                    }
                }
                break;

            case READ_DUODRIVE_PARAMS:
                gotoCommunicationModeStandard();
                break;

            // Any state outside the chain, including INIT and MEMORY_READ, goes back to INIT. An
            // acknowledged INIT in INIT mode then restarts the chain at READ_SW_VERSION.
            default:
                setCommunicationState(M25CommunicationState.INIT);
                break;
        }

    }

    /**
     * Init procedure completed
     */
    private void gotoCommunicationModeStandard() {
        setCommunicationMode(M25CommunicationMode.STANDARD);
        setCommunicationState(M25CommunicationState.IDLE);
        M25Communication.getInstance().initCompleted();
    }


    /**
     * In STANDARD mode the READ_ states confirm earlier writes. If the pending value equals what
     * the wheel data now reports, the pending value is cleared. Otherwise it stays set, and
     * settingsChangePending keeps reporting it. Most chains end in IDLE.
     */
    private void stepStandardStates() {

        switch (getCommunicationState()){

            case READ_TEST_PERIOD_STATE: {
                if (isTestPeriodStateChangePending()) {
                    if (leftWheel) {
                        if (getPendingTestPeriodState().equals(M25Wheelchair.getInstance().getLeftWheelData().getTestPeriodState())) {
                            setPendingTestPeriodState(null);
                        }
                    } else {
                        if (getPendingTestPeriodState().equals(M25Wheelchair.getInstance().getRightWheelData().getTestPeriodState())) {
                            setPendingTestPeriodState(null);
                        }
                    }
                }
                // The state returns to IDLE whether or not the pending test period state matched.
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            }

            case READ_MOUNTING_SIDE:
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            // A system mode read starts a short chain: READ_SYSTEM_MODE, then READ_BMS_STATE, then
            // READ_DISCHARGE_STATE if a wheel is discharging to a target SOC, then IDLE.
            case READ_SYSTEM_MODE: {

                // Reset pending on success comparing WheelData with pending value
                if (isSystemModeChangePending()) {
                    if (leftWheel) {
                        if (getPendingSystemMode().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveSystemMode())){
                            setPendingSystemMode(null);
                        }
                    }else {
                        if (getPendingSystemMode().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveSystemMode())){
                            setPendingSystemMode(null);
                        }
                    }
                }
                // The pending system mode comparison does not stop the chain. The BMS state is
                // read next in every case.
                setCommunicationState(M25CommunicationState.READ_BMS_STATE);
                break;
            }

            case READ_DRIVE_MODE: {

                if (isDriveModeChangePending()) {
                    if (leftWheel) {
                        if (getPendingDriveMode().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveMode())){
                            setPendingDriveMode(null);
                        }
                    }else {
                        if (getPendingDriveMode().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveDriveMode())){
                            setPendingDriveMode(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            }
            case READ_DRIVE_PROFILE: {

                // The pending value is an ID. It is compared with the ID of this wheel's active
                // drive profile, not with the profile object.
                if (isDriveProfileChangePending()) {
                    if (leftWheel) {
                        if (getPendingDriveProfileID().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveProfile().getId())){
                            setPendingDriveProfileID(null);
                        }
                    }else {
                        if (getPendingDriveProfileID().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveDriveProfile().getId())){
                            setPendingDriveProfileID(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            }

            // After the assist level is confirmed, both drive profile parameter levels are read
            // back before the chain returns to IDLE.
            case READ_ASSIST_LEVEL:
                if (isAssistLevelChangePending()) {
                    if (leftWheel) {
                        if (getPendingAssistLevel().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveAssistLevel())){
                            setPendingAssistLevel(null);
                        }
                    }else {
                        if (getPendingAssistLevel().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveAssistLevel())){
                            setPendingAssistLevel(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE_PARAMS_LEVEL_1);
                break;

            case READ_DRIVE_PROFILE_PARAMS_LEVEL_1:
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE_PARAMS_LEVEL_2);
                break;

            // Only after level 2 has been read is the whole pending DriveProfile compared with the
            // active profile. Level 1 alone never clears it.
            case READ_DRIVE_PROFILE_PARAMS_LEVEL_2:
                if (isDriveProfileParametersChangePending()) {
                    if (leftWheel) {
                        if (getPendingDriveProfileParameters().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveProfile())){
                            setPendingDriveProfileParameters(null);
                        }
                    }else {
                        if (getPendingDriveProfileParameters().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveDriveProfile())){
                            setPendingDriveProfileParameters(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;

            // When a signals profile is pending, the write chain goes write on/off, read on/off,
            // write volume, read volume, write LED, read LED, and only the LED read clears the
            // pending profile. Without a pending profile, a buzzer read continues with the volume
            // and then the profile parameters.
            case READ_BUZZER_ON_OFF:
                if (isSignalsProfileChangePending()) {
                    setCommunicationState(M25CommunicationState.WRITE_BUZZER_VOL);
                }else {
                    setCommunicationState(M25CommunicationState.READ_BUZZER_VOL);
                }
                break;
            case READ_BUZZER_VOL:
                // Start writing LED settings is buzzer was written
                if (isSignalsProfileChangePending()) {
                    setCommunicationState(M25CommunicationState.WRITE_LED_SETTINGS);
                }else {
                    setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE_PARAMS_LEVEL_1);
                }
                break;
            // This is the only place the pending signals profile is compared and cleared. It is
            // compared as a whole against this wheel's active signals profile.
            case READ_LED_SETTINGS: {
                // Reset pending on success
                if (isSignalsProfileChangePending()) {
                    if (leftWheel) {
                        if (getPendingSignalsProfile().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveSignalsProfile())){
                            setPendingSignalsProfile(null);
                        }
                    }else {
                        if (getPendingSignalsProfile().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveSignalsProfile())){
                            setPendingSignalsProfile(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            }

            case READ_AUTO_SHUTOFF_TIME: {
                if (isAutoShutoffTimeChangePending()) {
                    if (leftWheel) {
                        if (getPendingAutoShutoffTime().equals(M25Wheelchair.getInstance().getLeftWheelData().getAutoShutoffTime())){
                            setPendingAutoShutoffTime(null);
                        }
                    }else {
                        if (getPendingAutoShutoffTime().equals(M25Wheelchair.getInstance().getRightWheelData().getAutoShutoffTime())){
                            setPendingAutoShutoffTime(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            }

            // The pending flag is cleared after any last-error read, whatever its result.
            case READ_LAST_ERROR:
                setCommunicationState(M25CommunicationState.IDLE);
                setReadLastErrorPending(false);
                break;

            // The target SOC is dropped after the first discharge-state read and is not compared
            // with wheel data. Because setPendingDischargeSOC is called, dischargingStoppedByApp
            // is also reset, but only when a SOC was pending.
            case READ_DISCHARGE_STATE:
                if (getPendingDischargeSOC() != null) {
                    setPendingDischargeSOC(null);
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;
            case READ_DUODRIVE_PARAMS:

                if (isDuoDriveParameterChangePending()) {
                    if (leftWheel) {
                        if (getPendingDuoDriveParameters().equals(M25Wheelchair.getInstance().getLeftWheelData().getDuoDriveParameters())){
                            setPendingDuoDriveParameters(null);
                        }
                    }else {
                        if (getPendingDuoDriveParameters().equals(M25Wheelchair.getInstance().getRightWheelData().getDuoDriveParameters())){
                            setPendingDuoDriveParameters(null);
                        }
                    }
                }
                setCommunicationState(M25CommunicationState.IDLE);
                break;

            // In STANDARD mode, cruise values lead into the system mode, BMS and discharge chain.
            case READ_CRUISE_VALUES:
                setCommunicationState(M25CommunicationState.READ_SYSTEM_MODE);
                break;

            case READ_BMS_STATE:
                // Discharge state is read only while M25Wheelchair reports at least one wheel
                // discharging to a target SOC. This applies to either wheel, not only this one.
                if (M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()) {
                    setCommunicationState(M25CommunicationState.READ_DISCHARGE_STATE);
                }else {
                    setCommunicationState(M25CommunicationState.IDLE);
                }
                break;

            case READ_SOC:
                setCommunicationState(M25CommunicationState.READ_DRIVE_MODE);
                break;

            case READ_SPEED:
                setCommunicationState(M25CommunicationState.IDLE);
                break;

            // The state stays at READ_FACTORY_RESET_STATE on every step until
            // setFactoryResetInProgress(false) clears the progress flag.
            case READ_FACTORY_RESET_STATE: {
                if (!factoryResetInProgress) {
                    setCommunicationState(M25CommunicationState.IDLE);
                }
                break;

            }
            // Read state machine finished IDLE

            // Write state machine finished IDLE
            default:
                setCommunicationState(M25CommunicationState.IDLE);
        }
    }

    /**
     * While M25Communication still reports REMOTE, drive mode and cruise value reads return to
     * IDLE. Otherwise the state is left unchanged, and, unless a drive mode change is already
     * pending, a DriveMode is queued. Its first argument comes from restoreAutoHold and the other
     * two are false. Every other state returns to IDLE.
     */
    private void stepRemoteStates() {
        // REMOTE
        switch (getCommunicationState()) {

            case READ_DRIVE_MODE: // fall through
            case READ_CRUISE_VALUES:
                // switch to STANDARD mode on REMOTE mode not active anymore
                // M25 signaled REMOTE / CRUISE was terminated by reading drive mode result
                if(M25Communication.getInstance().getCommunicationMode()==M25CommunicationMode.REMOTE) {
                    setCommunicationState(M25CommunicationState.IDLE);
                }else{
                    if(!M25Communication.getInstance().isChangeDriveModePending()) {
                        setPendingDriveMode(new DriveMode(isRestoreAutoHoldPending(), false, false));
                    }
                }
                break;
            default:
                // Read state machine finished IDLE
                setCommunicationState(M25CommunicationState.IDLE);
                break;
        }
    }

    /**
     * This only acts while M25Communication reports CRUISE. A pending drive mode that the wheel
     * now reports is cleared. Reads return to IDLE, and sent control values are followed by a
     * cruise-value read. Other states stay as they are, because there is no default case.
     */
    private void stepCruiseStates() {
        if(M25Communication.getInstance().getCommunicationMode()==M25CommunicationMode.CRUISE) {
            // Test pending change and cancel pending state if values are available at WheelChair object
            if (isDriveModeChangePending()) {
                if (leftWheel) {
                    if (getPendingDriveMode().equals(M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveMode())) {
                        setPendingDriveMode(null);
                    }
                } else {
                    if (getPendingDriveMode().equals(M25Wheelchair.getInstance().getRightWheelData().getActiveDriveMode())) {
                        setPendingDriveMode(null);
                    }
                }
            }

            switch (getCommunicationState()) {
                // CRUISE
                case READ_DRIVE_MODE: // fall through
                case READ_CRUISE_VALUES:
                    setCommunicationState(M25CommunicationState.IDLE);
                    break;
                case SEND_REMOTE_CONTROL_VALUES:
                    // read new values after transmitting new control wheel values
                    setCommunicationState(M25CommunicationState.READ_CRUISE_VALUES);
                    break;
            }
        }  else if(!M25Communication.getInstance().isChangeDriveModePending()) {
            setPendingDriveMode(new DriveMode(false, false, false));
        }
    }
    /**
     * Example sequence: -128, -127, ... -2, -1, then -128 again. The counter never enters 0 to
     * 127.
     */
    public void incTelegramId()
    {
        synchronized(getTelegramIdMonitor()) {
            // wraps from -1 back to -128
            sendTelegramId = sendTelegramId == -1 ? (byte) -128 : (byte) (sendTelegramId + 1);
        }
    }
    /**
     * This returns the id to its starting value and clears the mismatch flag, as init does.
     */
    public void resetTelegramId(){
        sendTelegramId = -128;
        setTelegramIdMismatch(false);
    }
    public byte getTelegramId(){
        synchronized(getTelegramIdMonitor()) {
            return sendTelegramId;
        }
    }
    /**
     * The next state is chosen from the request that was just acknowledged. A write goes to its
     * read-back, multi-part writes go to their next part, and memory transfers are handed to their
     * helper. States without a case keep their value.
     */
    public void handleAcknowledgment() {
        switch (getCommunicationState()) {
            // Acknowledged control values in REMOTE or CRUISE are followed by a cruise-value read.
            // In any other mode the state is left unchanged.
            case SEND_REMOTE_CONTROL_VALUES:

                switch (getCommunicationMode()){
                    case REMOTE:
                        setCommunicationState(M25CommunicationState.READ_CRUISE_VALUES);
                        break;
                    case CRUISE:
                        setCommunicationState(M25CommunicationState.READ_CRUISE_VALUES);
                        break;
                    default:
                        break;
                }
                break;
            // An acknowledged INIT starts pairing in PAIRING mode or the init read chain in INIT
            // mode. In any other mode it changes nothing.
            case INIT:
                if (getCommunicationMode() == M25CommunicationMode.PAIRING){
                    setCommunicationState(M25CommunicationState.START_PAIRING_PROCESS);
                }else if (getCommunicationMode() == M25CommunicationMode.INIT) {
                    setCommunicationState(M25CommunicationState.READ_SW_VERSION);
                }
                break;
            case WRITE_MOUNTING_SIDE:
                setCommunicationState(M25CommunicationState.READ_MOUNTING_SIDE);
                break;
            case WRITE_SYSTEM_MODE:
                setCommunicationState(M25CommunicationState.READ_SYSTEM_MODE);
                break;
            case WRITE_ASSIST_LEVEL:
                setCommunicationState(M25CommunicationState.READ_ASSIST_LEVEL);
                break;
            case WRITE_BUZZER_ON_OFF:
                setCommunicationState(M25CommunicationState.READ_BUZZER_ON_OFF);
                break;
            case WRITE_BUZZER_VOL:
                setCommunicationState(M25CommunicationState.READ_BUZZER_VOL);
                break;
            case WRITE_LED_SETTINGS:
                setCommunicationState(M25CommunicationState.READ_LED_SETTINGS);
                break;
            case WRITE_DRIVE_PROFILE:
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE);
                break;
            // Parameters are written in two parts. The read-back starts again at level 1, and
            // READ_DRIVE_PROFILE_PARAMS_LEVEL_2 then compares the full profile.
            case WRITE_DRIVE_PROFILE_PARAMS_LEVEL_1:
                setCommunicationState(M25CommunicationState.WRITE_DRIVE_PROFILE_PARAMS_LEVEL_2);
                break;

            case WRITE_DRIVE_PROFILE_PARAMS_LEVEL_2:
                setCommunicationState(M25CommunicationState.READ_DRIVE_PROFILE_PARAMS_LEVEL_1);
                break;

            case WRITE_AUTO_SHUTOFF_TIME:
                setCommunicationState(M25CommunicationState.READ_AUTO_SHUTOFF_TIME);
                break;
            // A pending drive mode must be set here, because the first two checks call methods on
            // it. The branches are: remote without cruise switches to REMOTE and clears it; cruise
            // clears it and leaves the mode alone; otherwise REMOTE falls back to STANDARD and
            // CRUISE clears it. In the REMOTE to STANDARD branch the pending value stays set, so
            // the next READ_DRIVE_MODE step in STANDARD compares it and clears it.
            case WRITE_DRIVE_MODE:

                // Activate REMOTE mode
                if (getPendingDriveMode().isRemoteActive() && !getPendingDriveMode().isCruiseActive())
                {
                    setCommunicationMode(M25CommunicationMode.REMOTE);
                    setPendingDriveMode(null); // clear pending setting
                }
                // Activate CRUISE mode
                else if (getPendingDriveMode().isCruiseActive())
                {
                    setPendingDriveMode(null);
                }
                // Deactivate REMOTE mode
                else if (getCommunicationMode() == M25CommunicationMode.REMOTE)
                {
                    setCommunicationMode(M25CommunicationMode.STANDARD);
                }
                // Deactivate CRUISE mode
                else if (getCommunicationMode() == M25CommunicationMode.CRUISE)
                {
                    setPendingDriveMode(null);  // clear pending setting
                }

                // Every branch ends with a drive mode read, so the wheel's actual mode is always
                // fetched after the write.
                setCommunicationState(M25CommunicationState.READ_DRIVE_MODE);
                break;

            case WRITE_TEST_PERIOD_STATE:
                setCommunicationState(M25CommunicationState.READ_TEST_PERIOD_STATE);
                break;

            // A repeated acknowledgment in ANNOUNCE_DISCONNECT_OK notifies M25Communication again.
            case ANNOUNCE_DISCONNECT_OK:
            case ANNOUNCE_DISCONNECT:
                setCommunicationState(M25CommunicationState.ANNOUNCE_DISCONNECT_OK);
                M25Communication.getInstance().disconnectAnnouncementAck();
                break;

            case RESET_REMOTE_ERROR:
                setResetRemoteErrorPending(false);
                setCommunicationState(M25CommunicationState.IDLE);
                break;

            case START_PAIRING_PROCESS:
                setCommunicationState(M25CommunicationState.READ_PAIRING_STATE);
                break;

            case START_DISCHARGE:
                setCommunicationState(M25CommunicationState.READ_DISCHARGE_STATE);
                break;

            // setStopDischargingPending resets dischargingStoppedByApp to false. The flag is
            // therefore set to true only after that call; in the reverse order it would be cleared
            // again at once.
            case STOP_DISCHARGE:
                setCommunicationState(M25CommunicationState.READ_DISCHARGE_STATE);
                setStopDischargingPending(false);
                dischargingStoppedByApp = true;
                break;
            // Only a successful start of the factory reset moves the request from pending to in
            // progress.
            case START_FACTORY_RESET:
                factoryResetPending = false;
                factoryResetInProgress = true;
                setCommunicationState(M25CommunicationState.READ_FACTORY_RESET_STATE);
                break;
            // These reads go through the memory-read path. Their acknowledgment switches to
            // MEMORY_READ and asks the helper to read a block. createMemoryReadHelper must have
            // been called before, because memoryReadHelper is used without a null check.
            case READ_SERIAL:
            case READ_DUODRIVE_FLAG:
            case READ_APP_INFO:
            case READ_ERROR_MEMORY:
                setCommunicationState(M25CommunicationState.MEMORY_READ);
                memoryReadHelper.setState(MemoryReadHelper.MEMORY_READ_STATE.READ_BLOCK);

                break;


            // Each further acknowledged block keeps the state at MEMORY_READ and asks the helper
            // for the next block read.
            case MEMORY_READ:
                memoryReadHelper.setState(MemoryReadHelper.MEMORY_READ_STATE.READ_BLOCK);
                break;

            // During a firmware update, each acknowledged block is also reported to the firmware
            // update helper, together with the structure being written and the wheel side.
            case MEMORY_WRITE:
                memoryWriteHelper.onAcknowledge();
                if (getCommunicationMode() == M25CommunicationMode.FIRMWARE_UPDATE) {
                    M25FirmwareUpdateHelper.getInstance().didWriteBlockOfSector(memoryWriteHelper.getStructureToWrite(), isLeftWheel());
                }
                break;

            // Firmware sector writes, the update flag and app info all hand over to the generic
            // memory-write path. The state changes first, then the write helper learns of the
            // acknowledgment.
            case START_FW_UPDATE:
            case WRITE_FW_SECTOR_H:
            case WRITE_FW_SECTOR_G:
            case WRITE_FW_SECTOR_F:
            case WRITE_FW_SECTOR_E:
            case WRITE_FW_SECTOR_D:
            case WRITE_FW_SECTOR_C:
            case WRITE_FW_SECTOR_B:
            case SET_UPDATE_ALLOWED_FLAG:
            case WRITE_APP_INFO:
                setCommunicationState(M25CommunicationState.MEMORY_WRITE);
                memoryWriteHelper.onAcknowledge();
                break;
            // Only the firmware update helper is told that a reset is under way. The state is not
            // changed.
            case TRIGGER_SW_RESET:
                M25FirmwareUpdateHelper.getInstance().setDoingSWReset(true);
                break;

            // Sectors are erased in the order H, G, F, E, D, C, B. The acknowledgment of sector B
            // starts writing at sector H.
            case ERASE_FW_SECTOR_H:
                setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_G);
                break;
            case ERASE_FW_SECTOR_G:
                setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_F);
                break;
            case ERASE_FW_SECTOR_F:
                setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_E);
                break;
            case ERASE_FW_SECTOR_E:
                setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_D);
                break;
            case ERASE_FW_SECTOR_D:
                setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_C);
                break;
            case ERASE_FW_SECTOR_C:
                setCommunicationState(M25CommunicationState.ERASE_FW_SECTOR_B);
                break;
            case ERASE_FW_SECTOR_B:
                setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_H);
                break;


            // After the ECS key is acknowledged, the key is dropped and further packets are
            // blocked until init runs. M25Communication is then told the pairing step succeeded.
            case WRITE_ECS_KEY:
                AL.e("Toy", "ACK: " + leftWheel);
                isSendingFurtherPacketsBlocked = true;
                pendingECSKey = null;
                setCommunicationState(M25CommunicationState.IDLE);
                M25Communication.getInstance().onECSPairingAcknowledged();
                break;

            // This follows the same sequence as the ECS key: block further packets, drop the key,
            // go to IDLE, then notify.
            case WRITE_CU_KEY:
                isSendingFurtherPacketsBlocked = true;
                pendingCUKey = null;
                setCommunicationState(M25CommunicationState.IDLE);
                M25Communication.getInstance().onCUPairingAcknowledged();
                break;

            case WRITE_DUODRIVE_PARAMS:
                setCommunicationState(M25CommunicationState.READ_DUODRIVE_PARAMS);
                break;

            default:
                // no special handling for other states
                break;
        }
    }

    /**
     * On a failed memory read the helper is set back to PREPARE_READ, so the current read is
     * prepared again. A memory read helper must exist.
     */
    public void onMemoryReadError() {
        getMemoryReadHelper().setState(MemoryReadHelper.MEMORY_READ_STATE.PREPARE_READ);
    }

    /**
     * The reason for the NACK is read from packet byte 8, and the cases follow the codes named in
     * the comments. Whatever the code, two checks run afterwards. In FIRMWARE_UPDATE mode, every
     * NACK counts as a failed transmission. If the error memory reader is running, it is told that
     * the read failed and the state drops to IDLE.
     */
    public void handleNotAcknowledgment(M25DatagramPacket packet)
    {
        byte nackReason = packet.getByte(8); // reason for the NACK is bytes[8]
        switch (nackReason)
        {
            case -128: { // NACK_GENERAL

                AL.e("M25", " NACK_GENERAL: " + DataHelpers.byteArrayToHexString(packet.getData()));
                break;
            }
            case -127: { // NACK_SID
                AL.e("M25", " NACK_SID: " + DataHelpers.byteArrayToHexString(packet.getData()));
                break;
            }
            // A NACK_PID before init is done restarts the init exchange at INIT. After init it
            // only abandons the current request by going to IDLE.
            case -126: { // NACK_PID

                if (leftWheel) {
                    AL.e("M25", "LW: NACK_PID: " + DataHelpers.byteArrayToHexString(packet.getData()));
                }else {
                    AL.e("M25", "RW: NACK_PID: " + DataHelpers.byteArrayToHexString(packet.getData()));
                }

                if (!isInitDone()) {
                    setCommunicationState(M25CommunicationState.INIT);
                } else {
                    setCommunicationState(M25CommunicationState.IDLE);
                }
                break;
            }

            case -125: { // NACK_LENGTH
                AL.e("M25", " NACK_LENGTH: " + DataHelpers.byteArrayToHexString(packet.getData()));
                break;
            }
            case -124: { // NACK_CHKSUM
                AL.e("M25", " NACK_CHKSUM: " + DataHelpers.byteArrayToHexString(packet.getData()));
                break;
            }

            // M25Communication's pending system mode change is dropped for every NACK_COND,
            // whatever the state. Only a refused system mode write also goes to IDLE and asks
            // M25Wheelchair to compare its wheel settings. A refused CU key write drops the key
            // request and goes to IDLE. In other states the state is kept.
            case -123: { // NACK_COND
                AL.e("M25", " NACK_COND: " + DataHelpers.byteArrayToHexString(packet.getData()));
                M25Communication.getInstance().setChangeSystemModePending(null);

                if(getCommunicationState() == M25CommunicationState.WRITE_SYSTEM_MODE) {
                    M25Communication.getInstance().setChangeSystemModePending(null);
                    setCommunicationState(M25CommunicationState.IDLE);

                    // Compare value in WheelChair object with set value and reset if values don't match
                    M25Wheelchair.getInstance().compareWheelSettings();
                }else if(getCommunicationState() == M25CommunicationState.WRITE_CU_KEY) {
                    M25Communication.getInstance().setCUKeyTransmissionPending(null);
                    setCommunicationState(M25CommunicationState.IDLE);
                }

                break;
            }

            // Only a refused DuoDrive parameter write is handled. Its pending change is cancelled
            // in M25Communication, and the state goes to IDLE.
            case -122: { // NACK_SEC_ACC
                AL.e("M25", " NACK_SEC_ACC: " + DataHelpers.byteArrayToHexString(packet.getData()));

                if(getCommunicationState() == M25CommunicationState.WRITE_DUODRIVE_PARAMS) {
                    M25Communication.getInstance().setChangeDuoDriveParametersPending(null);
                    setCommunicationState(M25CommunicationState.IDLE);
                }

                break;
            }

            // Refused remote values end REMOTE or request disabling CRUISE. A refused serial read
            // continues init at READ_LAST_ERROR. A refused DuoDrive flag read continues at
            // READ_RTC_DATA. Other states are kept.
            case -121: { // NACK_CMD_NOT_EXEC
                AL.e("M25", " NACK_CMD_NOT_EXEC: " + DataHelpers.byteArrayToHexString(packet.getData()));

                switch (getCommunicationState()){
                    case SEND_REMOTE_CONTROL_VALUES:
                        // Stop For REMOTE mode
                        if (getCommunicationMode() == M25CommunicationMode.REMOTE) {
                            // Stop REMOTE
                            M25Communication.getInstance().onRemoteStoppedByWheel();
                        }else if (getCommunicationMode() == M25CommunicationMode.CRUISE) {
                            // Stop CRUISE
                            M25Communication.getInstance().setDisableCruisePending();
                        }
                        break;
                    case READ_SERIAL:
                        setCommunicationState(M25CommunicationState.READ_LAST_ERROR);
                        break;
                    case READ_DUODRIVE_FLAG:
                        setCommunicationState(M25CommunicationState.READ_RTC_DATA);
                        break;
                    default:
                        break;
                }

                break;
            }
            // Only MEMORY_READ is handled. The block that failed is skipped, and init resumes
            // where the block ID leads. Block 6 leads to READ_LAST_ERROR and block 145 to
            // READ_RTC_DATA, the same targets used for refused serial and DuoDrive flag reads.
            // Other block IDs leave the state unchanged.
            case -120:{ // NACK_CMD_INTERNAL_ERROR
                AL.e("M25", " NACK_CMD_INTERNAL_ERROR: " + DataHelpers.byteArrayToHexString(packet.getData()));

                switch (getCommunicationState()){
                    case MEMORY_READ:
                        // Without a read helper there is no block ID to decide on, so
                        // communication is stopped. The break only leaves the state switch.
                        if (memoryReadHelper == null) {
                            M25Communication.getInstance().stopCommunication();
                            break;
                        }
                        // skip the memory block that could not be read and continue with the next step
                        switch (memoryReadHelper.getStructureToRead().getBlockId())
                        {
                            case 6:
                                setCommunicationState(M25CommunicationState.READ_LAST_ERROR);
                                break;
                            case 145:
                                setCommunicationState(M25CommunicationState.READ_RTC_DATA);
                                break;
                        }
                        break;
                }
                break;
            }

            default: // unknown or not handled NACK error code
                break;
        }

        // This runs after the code-specific handling, so a firmware update is reported as failed
        // even when the code was also handled above.
        if (getCommunicationMode() == M25CommunicationMode.FIRMWARE_UPDATE) {
            M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(isLeftWheel());
        }

        // The state is forced to IDLE after the code-specific handling, so this overrides any
        // state chosen above while the error memory reader runs.
        if (M25ErrorMemoryReadHelper.getInstance().isRunning()) {
            M25ErrorMemoryReadHelper.getInstance().readErrorMemoryFailed();
            setCommunicationState(M25CommunicationState.IDLE);
        }
    }

    /**
     * These flags are static and shared by both wheel instances. The getters return boxed
     * Booleans.
     */
    public static Boolean isSetMountingSideLWPending() { return setMountingSidePendingLW; }
    public static void setMountingSideLWPending(boolean isPending) { setMountingSidePendingLW = isPending; }

    public static Boolean isSetMountingSideRWPending() { return setMountingSidePendingRW; }
    public static void setMountingSideRWPending(boolean isPending) { setMountingSidePendingRW = isPending; }


    public Integer getPendingAutoShutoffTime() {return pendingAutoShutOffTime;}
    public void setPendingAutoShutoffTime(Integer autoShutoffTime) { pendingAutoShutOffTime = autoShutoffTime;}

    public Integer getPendingDriveProfileID() {return pendingDriveProfileID;}
    public void setPendingDriveProfileID(Integer driveProfileID) {pendingDriveProfileID = driveProfileID; }

    public DriveProfile getPendingDriveProfileParameters() {return pendingDriveProfileParameters;}
    public void setPendingDriveProfileParameters(DriveProfile driveProfileParameters) {pendingDriveProfileParameters = driveProfileParameters; }


    public DriveProfile.ASSIST_LEVEL getPendingAssistLevel() {return pendingAssistLevel;}
    public void setPendingAssistLevel(DriveProfile.ASSIST_LEVEL assistLevel) { pendingAssistLevel = assistLevel;}

    public SignalsProfile getPendingSignalsProfile() {return pendingSignalsProfile;}
    public void setPendingSignalsProfile(SignalsProfile signalsProfile) {pendingSignalsProfile = signalsProfile; }

    public M25Wheel.SYSTEM_MODE getPendingSystemMode() {return pendingSystemMode;}
    public void setPendingSystemMode(M25Wheel.SYSTEM_MODE systemMode) {pendingSystemMode = systemMode; }

    public DriveMode getPendingDriveMode() {return pendingDriveMode;}
    public void setPendingDriveMode(DriveMode driveMode) {pendingDriveMode = driveMode; }

    /**
     * This covers the seven setting values that are confirmed by read-back in STANDARD mode.
     * Pending test period state, DuoDrive parameters, discharge requests and keys are not
     * included.
     */
    public boolean settingsChangePending() {
        return (isSystemModeChangePending() || isAssistLevelChangePending() || isDriveModeChangePending() || isSignalsProfileChangePending() || isAutoShutoffTimeChangePending() || isDriveProfileChangePending() || isDriveProfileParametersChangePending());
    }

    public boolean isSystemModeChangePending() {
        return getPendingSystemMode()!=null;
    }

    public boolean isDriveModeChangePending() {
        return getPendingDriveMode()!=null;
    }

    public boolean isSignalsProfileChangePending() {
        return getPendingSignalsProfile()!=null;
    }

    public boolean isAssistLevelChangePending() {
        return getPendingAssistLevel()!=null;
    }

    public boolean isAutoShutoffTimeChangePending() {
        return getPendingAutoShutoffTime()!=null;
    }

    public boolean isDriveProfileChangePending() {
        return getPendingDriveProfileID()!=null;
    }

    public boolean isDriveProfileParametersChangePending() {
        return getPendingDriveProfileParameters()!=null;
    }

    public boolean isReadLastErrorPending() {
        return readLastErrorPending;
    }

    public void setReadLastErrorPending(boolean readLastErrorPending) {
        this.readLastErrorPending = readLastErrorPending;
    }

    public boolean isResetRemoteErrorPending() {
        return resetRemoteErrorPending;
    }

    public void setResetRemoteErrorPending(boolean resetRemoteErrorPending) {
        this.resetRemoteErrorPending = resetRemoteErrorPending;
    }


    public boolean isEnableCruisePending() {
        return enableCruisePending;
    }

    public void setEnableCruisePending(boolean enableCruisePending) {
        this.enableCruisePending = enableCruisePending;
    }

    public boolean isDisableCruisePending() {
        return disableCruisePending;
    }

    public void setDisableCruisePending(boolean disableCruisePending) {
        this.disableCruisePending = disableCruisePending;
    }


    /**
     * This replaces any previous read helper. It has to be called before a read request such as
     * READ_SERIAL or READ_ERROR_MEMORY is acknowledged, because the acknowledgment uses the helper
     * directly.
     */
    public void createMemoryReadHelper(M25DataDictionary.M25MemoryDataStructure structureToRead) {
        memoryReadHelper = new MemoryReadHelper(this);
        memoryReadHelper.setStructureToRead(structureToRead);
    }
    /**
     * Same as above, but the helper also receives the error indices to read.
     */
    public void createMemoryReadHelper(M25DataDictionary.M25MemoryDataStructure structureToRead, short[] errorIndices) {
        memoryReadHelper = new MemoryReadHelper(this, errorIndices);
        memoryReadHelper.setStructureToRead(structureToRead);
    }

    public MemoryReadHelper getMemoryReadHelper() {
        return memoryReadHelper;
    }

    /**
     * This replaces any previous write helper and gives it both the target structure and the
     * bytes. The acknowledgments of MEMORY_WRITE and of the firmware states use it directly.
     */
    public void createMemoryWriteHelper(M25DataDictionary.M25MemoryDataStructure structureToWrite, byte [] dataToWrite) {
        memoryWriteHelper = new MemoryWriteHelper(this);
        memoryWriteHelper.setStructureToWrite(structureToWrite, dataToWrite);
    }

    public MemoryWriteHelper getMemoryWriteHelper() {
        return memoryWriteHelper;
    }

    public Integer getPendingDischargeSOC() {
        return pendingDischargeSOC;
    }
    /**
     * Setting or clearing a target SOC always resets dischargingStoppedByApp. Example: a stop is
     * acknowledged, which sets the flag to true. The next READ_DISCHARGE_STATE step clears a
     * still-pending SOC, and the flag returns to false.
     */
    public void setPendingDischargeSOC(Integer targetSOC) {
        pendingDischargeSOC = targetSOC;
        dischargingStoppedByApp = false;
    }

    public boolean isStopDischargingPending() {
        return stopDischargingPeding;
    }

    /**
     * This also resets dischargingStoppedByApp. For that reason the STOP_DISCHARGE acknowledgment
     * calls this first and only then sets the flag.
     */
    public void setStopDischargingPending(boolean stopDischargingPeding) {
        this.stopDischargingPeding = stopDischargingPeding;
        dischargingStoppedByApp = false;
    }

    public boolean wasDischargingStoppedByApp() {
        return dischargingStoppedByApp;
    }

    public M25CommunicationProtocol.TestPeriodState getPendingTestPeriodState() {
        return pendingTestPeriodState;
    }

    public void setPendingTestPeriodState(M25CommunicationProtocol.TestPeriodState pendingTestPeriodState) {
        this.pendingTestPeriodState = pendingTestPeriodState;
    }

    public boolean isTestPeriodStateChangePending() {
        return getPendingTestPeriodState() != null;
    }

    /**
     * The firmware update helper is notified first, then the sector state for the current block is
     * restored so that block is sent again. Block IDs 132 to 138 map in order to sectors H to B;
     * for example, 135 resumes at WRITE_FW_SECTOR_E. A write helper must exist. If it has no
     * structure, only the notification happens.
     */
    public void restartFirmwareBlockTransmission() {
        // send FW datablock retransmission
        M25FirmwareUpdateHelper.getInstance().onRestartBlockTransmission(getMemoryWriteHelper().getStructureToWrite(), isLeftWheel());
        // Create pending message
        M25DataDictionary.M25MemoryDataStructure structureToWrite = getMemoryWriteHelper().getStructureToWrite();
        if (structureToWrite != null) {
            switch (structureToWrite.getBlockId()) {
                case 132:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_H);
                    break;
                case 133:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_G);
                    break;
                case 134:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_F);
                    break;
                case 135:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_E);
                    break;
                case 136:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_D);
                    break;
                case 137:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_C);
                    break;
                case 138:
                    setCommunicationState(M25CommunicationState.WRITE_FW_SECTOR_B);
                    break;
                case 48:
                    // request restarting the firmware update once
                    if (!isStartFirmwareUpdatePending()) {
                        setStartFirmwareUpdatePending(true);
                        setCommunicationState(M25CommunicationState.IDLE);
                        setCommunicationMode(M25CommunicationMode.STANDARD);
                    } else {
                        setCommunicationState(M25CommunicationState.IDLE);
                        setCommunicationMode(M25CommunicationMode.STANDARD);
                    }
                    break;
                // For any other block there is no sector to resume, so the update is abandoned and
                // reported as failed.
                default:
                    setCommunicationState(M25CommunicationState.IDLE);
                    setCommunicationMode(M25CommunicationMode.STANDARD);
                    M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(isLeftWheel());
                    break;
            }
        }
    }


    public boolean isFactoryResetPending() {
        return factoryResetPending;
    }

    public void setFactoryResetPending(boolean factoryResetPending) {
        this.factoryResetPending = factoryResetPending;
    }

    public boolean isFactoryResetInProgress() {
        return factoryResetInProgress;
    }

    public void setFactoryResetInProgress(boolean factoryResetInProgress) {
        this.factoryResetInProgress = factoryResetInProgress;
    }

    public boolean isStartFirmwareUpdatePending() {
        return startFirmwareUpdatePending;
    }

    public void setStartFirmwareUpdatePending(boolean startFirmwareUpdatePending) {
        this.startFirmwareUpdatePending = startFirmwareUpdatePending;
    }

    public boolean isReadErrorMemoryPending() {
        return readErrorMemoryPending;
    }

    /**
     * The flag and the indices are stored together. Passing null indices replaces any earlier
     * list.
     */
    public void setReadErrorMemoryPending(boolean readErrorMemoryPending, short [] errorIndicesToRead) {
        this.readErrorMemoryPending = readErrorMemoryPending;
        this.errorIndicesToRead = errorIndicesToRead;

    }

    public boolean isReadErrorMemoryPointerPending() {
        return readErrorMemoryPointerPending;
    }

    public void setReadErrorMemoryPointerPending(boolean readErrorMemoryPointerPending) {
        this.readErrorMemoryPointerPending = readErrorMemoryPointerPending;
    }

    /**
     * Only the flag is cleared. The last error indices stay available through
     * getErrorIndicesToRead.
     */
    public void resetReadErrorMemoryPending() {
        this.readErrorMemoryPending = false;
    }

    public short [] getErrorIndicesToRead() {
        return errorIndicesToRead;
    }


    /**
     * The mode is set first, which may notify M25Communication, and then the state is set to INIT.
     * An acknowledged INIT in INIT mode starts the read chain at READ_SW_VERSION.
     */
    public void doInit() {

            setCommunicationMode(M25CommunicationMode.INIT);
            setCommunicationState(M25CommunicationState.INIT);


    }

    @Override
    public String toString() {
        // The two parts are joined without a separator, for example "CommunicationMode:
        // STANDARDCommunicationState: IDLE".
        return "CommunicationMode: " + getCommunicationMode() + "CommunicationState: " + getCommunicationState();
    }

    /**
     * This is true while a memory block transfer is in progress in any mode, and for the whole
     * time the mode is FIRMWARE_UPDATE, including sector erasing and resets.
     */
    public boolean isDoingMemoryAccessOrFirmwareUpdate() {

        return (communicationState == M25CommunicationState.MEMORY_READ
                        || communicationState == M25CommunicationState.MEMORY_WRITE
            )
                        || communicationMode == M25CommunicationMode.FIRMWARE_UPDATE;
    }

    public boolean isTelegramIdMismatch() {
        return telegramIdMismatch;
    }

    /**
     * This class only clears the flag, in resetTelegramId and init. Setting it is left to callers.
     */
    public void setTelegramIdMismatch(boolean telegramIdMismatch) {
        this.telegramIdMismatch = telegramIdMismatch;
    }

    public boolean wasDischargingStartedByApp() {
        return dischargingStartedByApp;
    }

    /**
     * setCommunicationState clears this flag at the next transition into IDLE and checks then
     * whether discharging became active.
     */
    public void setDischargingStartedByApp(boolean dischargingStartedByApp) {
        this.dischargingStartedByApp = dischargingStartedByApp;
    }

    /**
     * A non-null key marks an ECS key write as pending. The acknowledgment of WRITE_ECS_KEY sets
     * it back to null.
     */
    public void setPendingECSKey(byte[] pendingECSKey) {
        this.pendingECSKey = pendingECSKey;
    }

    public byte[] getPendingECSKey() {
        return pendingECSKey;
    }

    public boolean isECSKeyPending() {
        return pendingECSKey != null;
    }

    /**
     * This stores the CU key even though the parameter is named pendingECSKey. A WRITE_CU_KEY
     * acknowledgment clears it.
     */
    public void setPendingCUKey(byte[] pendingECSKey) {
        this.pendingCUKey = pendingECSKey;
    }

    public byte[] getPendingCUKey() {
        return pendingCUKey;
    }

    public boolean isCUKeyPending() {
        return pendingCUKey != null;
    }

    /**
     * handleAcknowledgment sends WRITE_DUODRIVE_PARAMS on to READ_DUODRIVE_PARAMS, where this
     * value is compared with the wheel data and cleared on a match.
     */
    public void setPendingDuoDriveParameters(DuoDriveParameters duoDriveParameters) {
        pendingDuoDriveParameters = duoDriveParameters;
    }

    public DuoDriveParameters getPendingDuoDriveParameters() {
        return pendingDuoDriveParameters;
    }

    /**
     * This is not part of settingsChangePending, so callers have to check it separately.
     */
    public boolean isDuoDriveParameterChangePending() {
        return pendingDuoDriveParameters != null;
    }
}
