/*
 * Coordinates communication with a left and a right wheel through one shared instance, giving each
 * wheel its own M25StateMachine and M25CommunicationThread. startCommunication or
 * startCommunicationUsingExistingKeys first calls init to rebuild both state machines and reset
 * the session flags, then starts one thread per wheel. App requests are stored as pending values
 * in the state machines, usually the same value in both. Per-wheel results come back through
 * callbacks such as onReadTimeout, resetReadTimeoutCounter and initCompleted, and the answers and
 * timeouts decide whether the wheels run unencrypted, need AES activation or are incompatible. The
 * class is also the Cruise callback, turning cruise speed updates into drive mode requests.
 */
package de.synevia.emotion_m25.communication;

import android.content.DialogInterface;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.M25DealerActivity;
import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.cruise.Cruise;
import de.synevia.emotion_m25.firmwareupdate.M25FirmwareUpdateHelper;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.helpers.OKDialog;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.parameters.M25ErrorMemoryReadHelper;
import de.synevia.emotion_m25.parameters.RTCTime;
import de.synevia.emotion_m25.parameters.SWVersion;
import de.synevia.emotion_m25.parameters.SignalsProfile;
import de.synevia.emotion_m25.remote.RemoteEventInterface;
import de.synevia.emotion_m25.remote.RemoteSpeedCalculation;
import de.synevia.emotion_m25.remote.RemoteSpeedValuePair;
import de.synevia.log.AL;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class M25Communication implements Cruise.CruiseInterface {
        /**
         * Lowest wheel software version accepted; checkVersionCompatibility disconnects from any
         * wheel that reports an older version.
         */
        public static final SWVersion MIN_M25_SW_VERSION = new SWVersion('V', (short)1, (short)0, (short)0);

    /**
     * Single shared instance, created lazily by getInstance and also used as the lock for
     * waitingForRemoteStopCause.
     */
    private static M25Communication mInstance = null;
    /**
     * Per-wheel state machines, replaced by init on every start, so any thread must be built after
     * init to get the current pair.
     */
    private M25StateMachine mStatemachineLW;
    private M25StateMachine mStatemachineRW;
    private M25CommunicationThread mCommunicationThreadLW;
    private M25CommunicationThread mCommunicationThreadRW;

    /**
     * Set once the settings of both wheels have been compared in this session, so the comparison
     * and its hint dialog happen at most once until init clears it.
     */
    private boolean comparingDone = false;

    private boolean disconnectPending;
    /**
     * True when the coming loss of connection was requested by the app (disconnect announcement,
     * incompatible wheels, too old software, pairing done, software reset) rather than caused by a
     * failure.
     */
    private boolean intendedDisconnect;
    /**
     * Whether the threads are told the wheels are swapped; startCommunication toggles it on each
     * swapped restart and clears it otherwise.
     */
    private boolean mSwapped = false;
    private Cruise mCruiseModeInstance = null;
    /**
     * True when the wheels being connected are not yet known; initCompleted then leads to pairing
     * or PIN entry instead of the settings comparison.
     */
    private boolean unknownWheels = false;

    /**
     * Full-scale value handed to RemoteSpeedCalculation together with the joystick coordinates.
     */
    private static final double MAX_VAL_REMOTE = 555;

    /**
     * Guards initCompleted so the pairing process is started only once per session.
     */
    private boolean pairingStarted = false;
    /**
     * Set while the app waits to learn why a wheel ended remote mode; cleared by
     * onRemoteAbortedWithError. Reads and writes lock on mInstance.
     */
    private boolean waitingForRemoteStopCause = false;
    /**
     * Set by setFactoryResetPending so the next completed init notifies the dealer screen instead
     * of finishing a pairing.
     */
    private boolean doingFactoryReset = false;

    /**
     * Consecutive unanswered reads on one wheel after which the connection is dropped.
     */
    private static final int READ_TIME_OUT_THRES_STANDARD = 3;
    /**
     * Consecutive unanswered reads on one wheel after which cruise or remote mode is asked to end,
     * one step before the disconnect threshold.
     */
    private static final int READ_TIME_OUT_THRES_REMOTE_CRUISE = 2;
    private static final boolean BT_FILE_LOGGING = false;

    /**
     * Time in milliseconds at which setDisconnectPending(true) was last called.
     */
    private long disconnectPendingTs;

    /**
     * Consecutive read timeouts per wheel; any answer from that wheel resets its counter to zero.
     */
    private int readTimeoutCounterLW = 0;
    private int readTimeoutCounterRW = 0;

    private RemoteEventInterface remoteEventInterface;

    /**
     * Current target speed pair for both wheels, set from joystick coordinates or by Cruise; init
     * sets it to the result for coordinates (0, 0).
     */
    protected RemoteSpeedValuePair remoteControlSpeedValues;

    /**
     * Set by swapWheels(true) so that the init after the restart ends in pairingCompleted; cleared
     * at the end of each completed init.
     */
    private boolean doingInitAfterPairing = false;

    /**
     * Answer and timeout flags per wheel, read by checkCryptoDetectionFlags to decide the
     * encryption state.
     */
    private boolean leftWheelAnswered = false;
    private boolean rightWheelAnswered = false;

    private boolean leftWheelTimedOut = false;
    private boolean rightWheelTimedOut = false;

    /**
     * AES keys of the current session, kept only when startCommunication receives both keys, and
     * exchanged by performSwap along with the wheel sides.
     */
    private byte aesKeyLW[] = null;
    private byte aesKeyRW[] = null;

    private String logFileName = "a.log";


    /**
     * Returns the stored array itself, or null when no keys were given in this session.
     */
    public byte[] getAesKeyLW() {
        return aesKeyLW;
    }


    public byte[] getAesKeyRW() {
        return aesKeyRW;
    }

    /**
     * True only when both keys are present and neither is empty.
     */
    public boolean hasKeysFromCurrentSession(){
        if(aesKeyLW != null && aesKeyLW.length > 0 && aesKeyRW != null && aesKeyRW.length > 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Creates the instance on first call; each later call returns that same object.
     */
    public static M25Communication getInstance(){
        if(mInstance == null){
            mInstance = new M25Communication();
        }

        return mInstance;
    }

    public static boolean areThreadsRunning(){
        return M25CommunicationThread.isRunning();
    }

    /**
     * Gives the log file name a millisecond timestamp prefix, then runs the same reset as every
     * new session.
     */
    private M25Communication(){
        logFileName = System.currentTimeMillis() + "_bt_log.txt";
        init();

        mSwapped = false;

        unknownWheels = false;
        pairingStarted = false;
        waitingForRemoteStopCause = false;
        doingFactoryReset = false;

    }

    /**
     * Resets all per-session state: clears the flags, builds new state machines in INIT mode and
     * state, registers this object with Cruise and resets the wheelchair model. It runs before any
     * thread is started because the threads are built with the state machines created here.
     */
    private void init(){
        pairingStarted = false;
        comparingDone = false;
        intendedDisconnect = false;
        // Called with false, which leaves intendedDisconnect as set on the line before.
        setDisconnectPending(false);

        readTimeoutCounterLW = 0;
        readTimeoutCounterRW = 0;

        unknownWheels = false;

        waitingForRemoteStopCause = false;
        doingFactoryReset = false;

        doingInitAfterPairing = false;

        // Starts each session with the speed pair for a centred joystick.
        remoteControlSpeedValues = RemoteSpeedCalculation.calcSpeeds(0, 0, MAX_VAL_REMOTE);

        mStatemachineLW = new M25StateMachine(true,
                M25StateMachine.M25CommunicationMode.INIT,
                M25StateMachine.M25CommunicationState.INIT);

        mStatemachineRW = new M25StateMachine(false,
                M25StateMachine.M25CommunicationMode.INIT,
                M25StateMachine.M25CommunicationState.INIT);

        mCruiseModeInstance = Cruise.getInstance();
        mCruiseModeInstance.setCruiseModeInterface(this);

        leftWheelAnswered = false;
        rightWheelAnswered = false;
        leftWheelTimedOut = false;
        rightWheelTimedOut = false;

        M25Wheelchair.getInstance().resetValues();
    }

    /**
     * Decides the encryption state from which wheels have answered or timed out, run on each
     * timeout and each answer. In INIT: both answered means unencrypted wheels; both timed out
     * stops the threads, activates AES and moves to FIRST_TRY; one answered and one timed out
     * disconnects and reports incompatible wheels. In FIRST_TRY a second double timeout moves to
     * SECOND_TRY and restarts 500 ms later with the stored keys; from SECOND_TRY on nothing more
     * is tried.
     */
    private synchronized void checkCryptoDetectionFlags(){
        switch(M25Wheelchair.getInstance().getAesActivationState()){
            case INIT:
                // check if both wheels have answered or timed out
                if(leftWheelAnswered && rightWheelAnswered){
                    M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.STANDARD_WHEELS);
                }else if(leftWheelTimedOut && rightWheelTimedOut){
                    // Flags and counters are cleared before the AES attempt so the new try starts
                    // counting timeouts from zero.
                    leftWheelTimedOut = false;
                    rightWheelTimedOut = false;
                    readTimeoutCounterLW = 0;
                    readTimeoutCounterRW = 0;
                    stopCommunicationThreads();
                    M25Application.getApplication().activateAES();
                    M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.FIRST_TRY);
                }else if(leftWheelTimedOut && rightWheelAnswered || leftWheelAnswered && rightWheelTimedOut){
                    setIntendedDisconnect(true);
                    stopCommunication();
                    M25Application.getApplication().getMainActivity().runOnUiThread(() -> HintDialog.show(M25Application.getApplication().getMainActivity(), M25Application.getApplication().getMainActivity().getString(R.string.wheels_not_compatible), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                        }
                    }));
                }
                break;
            case FIRST_TRY:
                if(leftWheelTimedOut && rightWheelTimedOut) {
                    leftWheelTimedOut = false;
                    rightWheelTimedOut = false;
                    readTimeoutCounterLW = 0;
                    readTimeoutCounterRW = 0;
                    stopCommunicationThreads();
                    try {
                        // Addresses are read now, before the delay, and captured by the timer
                        // lambda that restarts both threads.
                        String addressLW = M25Application.getApplication().getM25LW().getAddress();
                        String addressRW = M25Application.getApplication().getM25RW().getAddress();
                        M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.SECOND_TRY);
                        MyTimer timer = new MyTimer(500, false, () ->
                        startCommunication(addressLW, addressRW, false, unknownWheels, aesKeyLW, aesKeyRW));
                        timer.start();
                    }catch (Exception e){
                        // If an address cannot be read the session is ended instead of retried.
                        getInstance().stopCommunication();
                    }
                }
                break;
            case SECOND_TRY:
                // do nothing, max. 2 tries to activate AES
                break;
            case AES_WHEELS:
                // do nothing
                break;
            case STANDARD_WHEELS:
                // do nothing
                break;
        }
    }

    /**
     * Counts a timeout for one wheel and escalates. Example for repeated timeouts on the left
     * wheel with no answer in between: count 1 only updates the crypto flags, count 2 asks to
     * leave cruise or remote mode, count 3 stops communication. A running firmware transmission is
     * reported failed on each timeout of that wheel.
     */
    public void onReadTimeout(boolean LW){
        if(LW){
            readTimeoutCounterLW++;
            leftWheelTimedOut = true;
        }else{
            readTimeoutCounterRW++;
            rightWheelTimedOut = true;
        }

        checkCryptoDetectionFlags();

        // The higher threshold is checked first, so at three or more timeouts only the disconnect
        // happens and no mode change is requested.
        if(readTimeoutCounterLW >= READ_TIME_OUT_THRES_STANDARD || readTimeoutCounterRW >= READ_TIME_OUT_THRES_STANDARD){
            stopCommunication();
        }else if(readTimeoutCounterLW >= READ_TIME_OUT_THRES_REMOTE_CRUISE || readTimeoutCounterRW >= READ_TIME_OUT_THRES_REMOTE_CRUISE){
            // Only the shared mode counts, so when the wheels are in different modes (CHANGING)
            // nothing is disabled at this step.
            if(getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.CRUISE){
                getInstance().setDisableCruisePending();
            }else if(getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE){
                getInstance().setDisableRemotePending();
            }

        }

        if(M25FirmwareUpdateHelper.getInstance().isTransmissionRunning()){
            M25FirmwareUpdateHelper.getInstance().onFWTransmissionFailed(LW);
        }

    }

    /**
     * Marks a wheel as answering and clears its timeout count. The crypto check runs before the
     * flag is set, so this answer's flag is first seen by the next answer or timeout.
     */
    public void resetReadTimeoutCounter(boolean LW){
        checkCryptoDetectionFlags();

        if(LW){
            readTimeoutCounterLW = 0;
            leftWheelAnswered = true;
        }else{
            readTimeoutCounterRW = 0;
            rightWheelAnswered = true;
        }
    }

    public long getDisconnectPendingTs() {
        return disconnectPendingTs;
    }

    public void setDisconnectPendingTs(long disconnectPendingTs) {
        this.disconnectPendingTs = disconnectPendingTs;
    }

    /**
     * Called as each wheel acknowledges the disconnect announcement; the connection is stopped
     * only once both state machines are in ANNOUNCE_DISCONNECT_OK.
     */
    public void disconnectAnnouncementAck(){
        if(mStatemachineLW.getCommunicationState() == M25StateMachine.M25CommunicationState.ANNOUNCE_DISCONNECT_OK
                && mStatemachineRW.getCommunicationState() == M25StateMachine.M25CommunicationState.ANNOUNCE_DISCONNECT_OK){
            stopCommunication();
        }
    }

    /**
     * Reports REMOTE, CRUISE or STANDARD only when both wheels are in that same mode; any
     * mismatch, or modes like INIT or PAIRING, gives CHANGING. Example: left REMOTE, right
     * STANDARD returns CHANGING.
     */
    public M25StateMachine.M25CommunicationMode getCommunicationMode(){
        if(mStatemachineLW.getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE
                && mStatemachineRW.getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE){
            return M25StateMachine.M25CommunicationMode.REMOTE;
        }else if(mStatemachineLW.getCommunicationMode() == M25StateMachine.M25CommunicationMode.CRUISE
                && mStatemachineRW.getCommunicationMode() == M25StateMachine.M25CommunicationMode.CRUISE) {
            return M25StateMachine.M25CommunicationMode.CRUISE;
        }else if(mStatemachineLW.getCommunicationMode() == M25StateMachine.M25CommunicationMode.STANDARD
                && mStatemachineRW.getCommunicationMode() == M25StateMachine.M25CommunicationMode.STANDARD) {
            return M25StateMachine.M25CommunicationMode.STANDARD;
        }else{
            return M25StateMachine.M25CommunicationMode.CHANGING;
        }
    }

    /**
     * Passes the shared mode to Cruise and tells the remote listener when remote turns on or off;
     * in CHANGING nothing happens, so listeners are only told once both wheels agree.
     */
    protected void communicationModeChanged(){
        switch (getCommunicationMode()){
            case STANDARD:
                if(remoteEventInterface != null){
                    remoteEventInterface.onRemoteDisabled();
                }

                Cruise.getInstance().setOperationMode(getCommunicationMode());
                break;
            case REMOTE:
                if(remoteEventInterface != null){
                    remoteEventInterface.onRemoteEnabled();
                }
                Cruise.getInstance().setOperationMode(getCommunicationMode());
                break;
            case CRUISE:
                Cruise.getInstance().setOperationMode(getCommunicationMode());
                break;
        }
    }

    /**
     * Restarts both threads with the keys already stored in this session, marking the wheels as
     * AES wheels and never swapped.
     */
    public void startCommunicationUsingExistingKeys(String addrLW, String addrRW){
        M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.AES_WHEELS);
        readTimeoutCounterLW = 0;
        readTimeoutCounterRW = 0;

        init();

        // Threads are built after init so they receive the state machines that init has just
        // created.
        mCommunicationThreadLW = new M25CommunicationThread("M25Thread  Addr: " + addrLW, true, mStatemachineLW, false, addrLW, aesKeyLW);
        mCommunicationThreadRW = new M25CommunicationThread("M25Thread  Addr: " + addrRW, false, mStatemachineRW, false, addrRW, aesKeyRW);

        mCommunicationThreadLW.start();
        mCommunicationThreadRW.start();
    }

    /**
     * Starts a session. When both keys are given they are stored and an INIT state becomes
     * AES_WHEELS; otherwise the state goes back to INIT unless the wheels are known to be
     * unencrypted, so detection runs again. The threads get the keys passed in here, which may be
     * null, not the stored fields.
     */
    public void startCommunication(String addrLW, String addrRW, boolean swapped, boolean unknownWheels, byte aesKeyLW[], byte aesKeyRW[]) {

        if (aesKeyLW != null && aesKeyRW != null) {
            this.aesKeyLW = aesKeyLW;
            this.aesKeyRW = aesKeyRW;
            if (M25Wheelchair.getInstance().getAesActivationState() == M25Wheelchair.AES_ACTIVATION_STATE.INIT) {
                M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.AES_WHEELS);
            }
        } else {
            if(M25Wheelchair.getInstance().getAesActivationState() != M25Wheelchair.AES_ACTIVATION_STATE.STANDARD_WHEELS) {
                M25Wheelchair.getInstance().setAesActivationState(M25Wheelchair.AES_ACTIVATION_STATE.INIT);
            }
        }

        init();

        this.unknownWheels = unknownWheels;
        // A swapped restart flips the flag, so two successive swaps come back to unswapped; any
        // other start clears it.
        if (swapped) {
            mSwapped ^= true;
        } else {
            mSwapped = false;
        }

        readTimeoutCounterLW = 0;
        readTimeoutCounterRW = 0;

        mCommunicationThreadLW = new M25CommunicationThread("M25Thread  Addr: " + addrLW, true, mStatemachineLW, mSwapped, addrLW, aesKeyLW);
        mCommunicationThreadRW = new M25CommunicationThread("M25Thread  Addr: " + addrRW, false, mStatemachineRW, mSwapped, addrRW, aesKeyRW);

        mCommunicationThreadLW.start();
        mCommunicationThreadRW.start();
    }

    public void addToLog(String data){
        AL.i("M25_LOG", data);
    }

    /**
     * Swaps the roles of left and right wheel. In remote mode the disable request is queued first
     * and the swap runs 1000 ms later; otherwise it runs at once. afterPairing makes the following
     * completed init call pairingCompleted.
     */
    public void swapWheels(boolean afterPairing){
        doingInitAfterPairing = afterPairing;
        if(getCommunicationMode() == M25StateMachine.M25CommunicationMode.REMOTE){
            setDisableRemotePending();
            MyTimer timer = new MyTimer(1000, false, new MyTimer.MyTimerListener() {
                @Override
                public void timerExceeded() {
                    performSwap();
                }
            });

            timer.start();
        }else{
            performSwap();
        }

    }

    /**
     * Stops both threads, exchanges keys and wheel sides in the application and the wheelchair
     * model, then restarts after 500 ms with the new left and right addresses. The restart passes
     * swapped = true and unknownWheels = false.
     */
    private void performSwap(){
        try {
            if(mCommunicationThreadLW != null) {
                mCommunicationThreadLW.stopThread();
            }
            if(mCommunicationThreadRW != null) {
                mCommunicationThreadRW.stopThread();
            }

            byte temp[] = aesKeyLW;
            aesKeyLW = aesKeyRW;
            aesKeyRW = temp;

            M25Application.getApplication().swapWheels();
            M25Wheelchair.getInstance().swapWheels();
            // Addresses are read after both swap calls, so addrLW is the address of the wheel now
            // on the left.
            final String addrLW = M25Application.getApplication().getM25LW().getAddress();
            final String addrRW = M25Application.getApplication().getM25RW().getAddress();

            MyTimer timer = new MyTimer(500, false, new MyTimer.MyTimerListener() {
                @Override
                public void timerExceeded() {
                    startCommunication(addrLW, addrRW, true, false, aesKeyLW, aesKeyRW);
                }
            });

            timer.start();
        }catch (Exception e){

        }
    }


    /**
     * Puts both wheels into pairing mode from its initial state; pairingCompleted returns them to
     * STANDARD and IDLE.
     */
    public void startPairing(){
        mStatemachineLW.setCommunicationMode(M25StateMachine.M25CommunicationMode.PAIRING);
        mStatemachineRW.setCommunicationMode(M25StateMachine.M25CommunicationMode.PAIRING);
        mStatemachineLW.setCommunicationState(M25StateMachine.M25CommunicationState.INIT);
        mStatemachineRW.setCommunicationState(M25StateMachine.M25CommunicationState.INIT);
    }


    public boolean isDisconnectPending() {
        return disconnectPending;
    }

    /**
     * Setting true also marks the disconnect as intended and records its time; setting false
     * clears only the pending flag.
     */
    public void setDisconnectPending(boolean disconnectPending) {
        if(disconnectPending){
            intendedDisconnect = true;
            setDisconnectPendingTs(System.currentTimeMillis());
        }

        this.disconnectPending = disconnectPending;
    }

    /**
     * Stops the threads only; the connection itself stays until stopCommunication calls
     * disconnectM25.
     */
    public void stopCommunicationThreads(){
        if(mCommunicationThreadLW != null) {
            mCommunicationThreadLW.stopThread();
        }
        if(mCommunicationThreadRW != null) {
            mCommunicationThreadRW.stopThread();
        }
    }

    /**
     * Ends the session: stops both threads, disconnects through the application and reports a
     * running error-memory read as failed, since it cannot finish without a link.
     */
    public void stopCommunication(){

        stopCommunicationThreads();

        M25Application.getApplication().disconnectM25();

        if(M25ErrorMemoryReadHelper.getInstance().isRunning()){
            M25ErrorMemoryReadHelper.getInstance().readErrorMemoryFailed();
        }
    }

    public boolean isIntendedDisconnect() {
        return intendedDisconnect;
    }

    public void setIntendedDisconnect(boolean intendedDisconnect) {
        this.intendedDisconnect = intendedDisconnect;
    }

    /**
     * Each is-pending check is true while either wheel still has the request open, so a request
     * counts as done only once both wheels have taken it.
     */
    public boolean isChangeSystemModePending(){
        return mStatemachineLW.isSystemModeChangePending() || mStatemachineRW.isSystemModeChangePending();
    }

    public void setChangeSystemModePending(M25Wheel.SYSTEM_MODE systemMode){
        mStatemachineLW.setPendingSystemMode(systemMode);
        mStatemachineRW.setPendingSystemMode(systemMode);
    }
    /**
     * The same shutoff time goes to both wheels; a null is passed on unchanged.
     */
    public void setChangeAutoShutoffTimePending(Integer autoShutoffTime){
        mStatemachineLW.setPendingAutoShutoffTime(autoShutoffTime);
        mStatemachineRW.setPendingAutoShutoffTime(autoShutoffTime);
    }

    public boolean isChangeSignalsProfilePending(){
        return mStatemachineLW.isSignalsProfileChangePending() || mStatemachineRW.isSignalsProfileChangePending();
    }

    public void setChangeSignalsProfilePending(SignalsProfile signalsProfile){
        mStatemachineLW.setPendingSignalsProfile(signalsProfile);
        mStatemachineRW.setPendingSignalsProfile(signalsProfile);
    }

    /**
     * Resets the P factor, speed factor and rotation threshold of the given profile to their
     * defaults, changing the caller's object, and hands the same object to both state machines.
     */
    public void setPendingDriveProfileParameters(DriveProfile activeDriveProfile){
        activeDriveProfile.setPFactor2Default();
        activeDriveProfile.setSpeedFactor2Default();
        activeDriveProfile.setRotationThres2Default();
        mStatemachineLW.setPendingDriveProfileParameters(activeDriveProfile);
        mStatemachineRW.setPendingDriveProfileParameters(activeDriveProfile);
    }

    public boolean isChangeDriveProfilePending(){
        return mStatemachineLW.isDriveProfileChangePending() || mStatemachineRW.isDriveProfileChangePending();
    }

    public void setChangeDriveProfilePending(Integer driveProfile){
        mStatemachineLW.setPendingDriveProfileID(driveProfile);
        mStatemachineRW.setPendingDriveProfileID(driveProfile);
    }

    public boolean isDriveProfileParametersChangePending(){
        return mStatemachineLW.isDriveProfileParametersChangePending() || mStatemachineRW.isDriveProfileParametersChangePending();
    }

    /**
     * Works on a clone so the active profile is untouched until the wheels take the change; only
     * the assist level 2 maximum speed is raised to MAX_SUPPORT_SPEED.
     */
    public void setEnableSpeedPending(){
        DriveProfile newProfile = M25Wheelchair.getInstance().getActiveDriveProfile().clone();
        newProfile.getMaxSpeedValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.MAX_SUPPORT_SPEED);
        setPendingDriveProfileParameters(newProfile);
    }

    /**
     * Same as setEnableSpeedPending but sets assist level 2 to LO_SUPPORT_SPEED.
     */
    public void setDisableSpeedPending(){
        DriveProfile newProfile = M25Wheelchair.getInstance().getActiveDriveProfile().clone();
        newProfile.getMaxSpeedValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, DriveProfile.LO_SUPPORT_SPEED);
        setPendingDriveProfileParameters(newProfile);
    }

    public boolean isChangeAssistLevelPending(){
        return mStatemachineLW.isAssistLevelChangePending() || mStatemachineRW.isAssistLevelChangePending();
    }

    public void setChangeAssistLevelPending(DriveProfile.ASSIST_LEVEL assistLevel){
        mStatemachineLW.setPendingAssistLevel(assistLevel);
        mStatemachineRW.setPendingAssistLevel(assistLevel);
    }

    public boolean isChangeDriveModePending(){
        return mStatemachineLW.isDriveModeChangePending() || mStatemachineRW.isDriveModeChangePending();
    }

    /**
     * The three DriveMode flags are used here in order: the first is the one set for auto hold,
     * the second the one Cruise sets, the third the one setEnableRemotePending sets.
     */
    public void setEnableAutoHoldPending(){
        mStatemachineLW.setPendingDriveMode(new DriveMode(true, false, false));
        mStatemachineRW.setPendingDriveMode(new DriveMode(true, false, false));
    }

    /**
     * Also drops any remembered auto hold, so ending cruise or remote afterwards does not turn it
     * back on.
     */
    public void setDisableAutoHoldPending(){
        mStatemachineLW.setPendingDriveMode(new DriveMode(false, false, false));
        mStatemachineRW.setPendingDriveMode(new DriveMode(false, false, false));

        mStatemachineLW.setRestoreAutoHold(false);
        mStatemachineRW.setRestoreAutoHold(false);
    }

    /**
     * If auto hold is on, it is remembered and switched off first. The disable flag is cleared
     * before the enable flag is set, so only one cruise direction is pending on each wheel.
     */
    public void setEnableCruisePending(){
        if(M25Wheelchair.getInstance().isAutoHoldActive()) {
            mStatemachineLW.setRestoreAutoHold(true);
            mStatemachineRW.setRestoreAutoHold(true);

            mStatemachineLW.setPendingDriveMode(new DriveMode(false, false, false));
            mStatemachineRW.setPendingDriveMode(new DriveMode(false, false, false));
        }

        mStatemachineLW.setDisableCruisePending(false);
        mStatemachineRW.setDisableCruisePending(false);

        mStatemachineLW.setEnableCruisePending(true);
        mStatemachineRW.setEnableCruisePending(true);
    }

    /**
     * Auto hold comes back when it is on now or was remembered by either wheel when cruise or
     * remote began. Example: auto hold was on, cruise turned it off, so the remembered flag yields
     * DriveMode(true, false, false) here.
     */
    public void setDisableCruisePending(){
        boolean restoreAutoHold = M25Wheelchair.getInstance().isAutoHoldActive();
        if(mStatemachineLW.isRestoreAutoHoldPending() || mStatemachineRW.isRestoreAutoHoldPending()){
            restoreAutoHold = true;
        }

        mStatemachineLW.setPendingDriveMode(new DriveMode(restoreAutoHold, false, false));
        mStatemachineRW.setPendingDriveMode(new DriveMode(restoreAutoHold, false, false));

        mStatemachineLW.setEnableCruisePending(false);
        mStatemachineRW.setEnableCruisePending(false);

        mStatemachineLW.setDisableCruisePending(true);
        mStatemachineRW.setDisableCruisePending(true);
    }

    /**
     * Stores the listener for remote events and remembers auto hold if active; the pending mode
     * then carries only the remote flag, which switches auto hold off.
     */
    public void setEnableRemotePending(RemoteEventInterface remoteEventInterface){
        this.remoteEventInterface = remoteEventInterface;

        if(M25Wheelchair.getInstance().isAutoHoldActive()) {
            mStatemachineLW.setRestoreAutoHold(true);
            mStatemachineRW.setRestoreAutoHold(true);
        }

        mStatemachineLW.setPendingDriveMode(new DriveMode(false, false, true));
        mStatemachineRW.setPendingDriveMode(new DriveMode(false, false, true));
    }

    /**
     * Restores auto hold under the same rule as setDisableCruisePending; the remote listener is
     * kept for the later mode change and stop cause.
     */
    public void setDisableRemotePending(){
        boolean restoreAutoHold = M25Wheelchair.getInstance().isAutoHoldActive();
        if(mStatemachineLW.isRestoreAutoHoldPending() || mStatemachineRW.isRestoreAutoHoldPending()){
            restoreAutoHold = true;
        }

        mStatemachineLW.setPendingDriveMode(new DriveMode(restoreAutoHold, false, false));
        mStatemachineRW.setPendingDriveMode(new DriveMode(restoreAutoHold, false, false));
    }

    /**
     * Recomputes both wheel speeds from the joystick position, scaled by MAX_VAL_REMOTE.
     */
    public void updateRemoteControlCoordinates(int x, int y){
        remoteControlSpeedValues = RemoteSpeedCalculation.calcSpeeds(x, y, MAX_VAL_REMOTE);
        AL.d("Remote", "Left Wheel: " + (int)remoteControlSpeedValues.getLeftWheelSpeed() + " Right Wheel: " + (int)remoteControlSpeedValues.getRightWheelSpeed());
    }

    /**
     * A wheel ended remote mode itself: the app leaves remote, waits for the cause and asks both
     * wheels for their last error, whose code reaches onRemoteAbortedWithError.
     */
    public void onRemoteStoppedByWheel(){
        setDisableRemotePending();
        synchronized (mInstance) {
            waitingForRemoteStopCause = true;
        }

        getInstance().setReadLastErrorPending(true);
    }

    public boolean isWaitingForRemoteStopCause() {
        synchronized (mInstance) {
            return waitingForRemoteStopCause;
        }
    }

    /**
     * Ends the wait for the stop cause and passes the error on: code 62 goes to
     * onRemoteChargerPlugged, 63 to onRemoteSafetySwitchOff, any other code to onTimeout. Without
     * a listener the flag is still cleared.
     */
    public void onRemoteAbortedWithError(byte errorCode){
        synchronized (mInstance) {
            waitingForRemoteStopCause = false;
        }

        if(remoteEventInterface != null){
            switch (errorCode){
                case 62:
                    remoteEventInterface.onRemoteChargerPlugged();
                    break;

                case 63:
                    remoteEventInterface.onRemoteSafetySwitchOff();
                    break;

                default:
                    remoteEventInterface.onTimeout();
                    break;
            }
        }
    }

    /**
     * Called as each wheel finishes init and acts only once both are done. Unknown wheels without
     * AES start pairing once; unknown AES wheels get the PIN dialog, flagged as a wrong PIN when
     * the second AES try is running. Known wheels have their settings compared once per session,
     * then either the dealer screen is told the factory reset finished or the pairing is
     * completed.
     */
    protected void initCompleted(){
        if(mStatemachineLW.isInitDone() && mStatemachineRW.isInitDone()){
            M25Application.getApplication().getMainActivity().initCompleted(unknownWheels);

            if(unknownWheels){
                if(!M25Wheelchair.aesActive()) {
                    if(!pairingStarted) {
                        pairingStarted = true;
                        M25Application.getApplication().getMainActivity().startPairingProcess();
                    }
                }else{
                    // Reaching SECOND_TRY means the key from the first AES try was not accepted.
                    boolean incorrectPIN = M25Wheelchair.getInstance().getAesActivationState() == M25Wheelchair.AES_ACTIVATION_STATE.SECOND_TRY;
                    M25Application.getApplication().getMainActivity().storePinDialog(incorrectPIN);
                }
            }else{
                if(!comparingDone) {
                    comparingDone = true;
                    // A true result from compareWheelSettings shows the wheels-synced hint on the
                    // current screen.
                    if (M25Wheelchair.getInstance().compareWheelSettings()) {
                        M25Application.getApplication().getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HintDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.wheels_synced), null);
                            }
                        });
                    }
                }

                // The flag is cleared only if notifying the dealer screen succeeds; an exception
                // leaves it set.
                if(doingFactoryReset){
                    try{
                        M25DealerActivity.getDealerActivity().initCompleted();
                        doingFactoryReset = false;
                    }catch (Exception e){}
                }else if(doingInitAfterPairing){
                    pairingCompleted();
                }
            }

            // Cleared on every completed init, so pairingCompleted is reached at most once per
            // swap after pairing.
            doingInitAfterPairing = false;
        }
    }

    /**
     * Returns both wheels to STANDARD mode and IDLE state and runs the settings comparison if both
     * wheels finished init and no comparison happened yet in this session.
     */
    public void pairingCompleted(){
        mStatemachineLW.setCommunicationMode(M25StateMachine.M25CommunicationMode.STANDARD);
        mStatemachineLW.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);
        mStatemachineRW.setCommunicationMode(M25StateMachine.M25CommunicationMode.STANDARD);
        mStatemachineRW.setCommunicationState(M25StateMachine.M25CommunicationState.IDLE);

        if(mStatemachineLW.isInitDone() && mStatemachineRW.isInitDone() && !comparingDone) {
            comparingDone = true;
            if (M25Wheelchair.getInstance().compareWheelSettings()) {
                M25Application.getApplication().getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        HintDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.wheels_synced), null);
                    }
                });
            }
        }

        SimpleDateFormat displayFormat;

        new SimpleDateFormat("yyMMdd");
        displayFormat = new SimpleDateFormat("yyyyMMddHHmm");


        M25Wheelchair.getInstance().getLeftWheelData().getDemoDate();
        M25Wheelchair.getInstance().getRightWheelData().getDemoDate();

        RTCTime rtcTimeLW = M25Wheelchair.getInstance().getLeftWheelData().getTime();
        RTCTime rtcTimeRW = M25Wheelchair.getInstance().getRightWheelData().getTime();


        // Each wheel's clock is written as year plus two-digit month, day, hour and minute and
        // parsed with the matching yyyyMMddHHmm pattern; a ParseException is printed and not
        // passed on.
        try {
            displayFormat.parse(String.format("%d%02d%02d%02d%02d", rtcTimeLW.getYear(), rtcTimeLW.getMonth(), rtcTimeLW.getDay(), rtcTimeLW.getHour(), rtcTimeLW.getMinute()));
            displayFormat.parse(String.format("%d%02d%02d%02d%02d", rtcTimeRW.getYear(), rtcTimeRW.getMonth(), rtcTimeRW.getDay(), rtcTimeRW.getHour(), rtcTimeRW.getMinute()));

        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Each of the following setters writes the same value into both state machines.
     */
    public void setResetRemoteErrorPending(boolean reset){
        mStatemachineLW.setResetRemoteErrorPending(reset);
        mStatemachineRW.setResetRemoteErrorPending(reset);
    }


    /**
     * Mounting side is held in static fields of M25StateMachine, one per wheel, both set to the
     * same value.
     */
    public void setMountingSidePending(boolean isMountingSideLeft){
        M25StateMachine.setMountingSideLWPending(isMountingSideLeft);
        M25StateMachine.setMountingSideRWPending(isMountingSideLeft);
    }

    public void setReadLastErrorPending(boolean pending){
        mStatemachineLW.setReadLastErrorPending(pending);
        mStatemachineRW.setReadLastErrorPending(pending);
    }

    /**
     * Clears any earlier target and stop request, then sets the target only on wheels charged
     * above it. Example: target 50 with left at 70 and right at 40 gives only the left wheel a
     * pending target.
     */
    public void setDischargeTargetSOCPending(Integer dischargeSOC){
        setStopDischargingPending(false);
        if(M25Wheelchair.getInstance().getLeftWheelData().getSoc() > dischargeSOC){
            mStatemachineLW.setPendingDischargeSOC(dischargeSOC);
        }

        if(M25Wheelchair.getInstance().getRightWheelData().getSoc() > dischargeSOC){
            mStatemachineRW.setPendingDischargeSOC(dischargeSOC);
        }
    }

    /**
     * Clears pending targets on both wheels before setting the stop flag, so a stop and a target
     * are never pending together.
     */
    public void setStopDischargingPending(boolean stop){
        mStatemachineLW.setPendingDischargeSOC(null);
        mStatemachineRW.setPendingDischargeSOC(null);
        mStatemachineLW.setStopDischargingPending(stop);
        mStatemachineRW.setStopDischargingPending(stop);
    }

    /**
     * True while either wheel still has a stop or a target pending.
     */
    public boolean isChangeDischargingPending(){
        return mStatemachineLW.isStopDischargingPending() || mStatemachineLW.getPendingDischargeSOC() != null
                || mStatemachineRW.isStopDischargingPending() || mStatemachineRW.getPendingDischargeSOC() != null;
    }

    public void startingDischargingFailed(){
        // If at least one wheel failed to start discharging, stop all
        setStopDischargingPending(true);
        M25Application.getApplication().getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HintDialog.show(M25Application.getApplication().getCurrentActivity(), M25Application.getApplication().getCurrentActivity().getString(R.string.starting_discharge_failed), null);
            }
        });
    }

    public void setChangeDuoDriveParametersPending(DuoDriveParameters duoDriveParameters){
        mStatemachineLW.setPendingDuoDriveParameters(duoDriveParameters);
        mStatemachineRW.setPendingDuoDriveParameters(duoDriveParameters);
    }

    public void setReadErrorMemoryPointerPending(boolean pending){
        mStatemachineLW.setReadErrorMemoryPointerPending(pending);
        mStatemachineRW.setReadErrorMemoryPointerPending(pending);
    }

    public void setReadErrorMemoryPending(boolean pending, short offsetsLW[], short offsetsRW[]){
        mStatemachineLW.setReadErrorMemoryPending(pending, offsetsLW);
        mStatemachineRW.setReadErrorMemoryPending(pending, offsetsRW);
    }

    /**
     * Any discharge to a target is stopped before the reset is queued; doingFactoryReset makes the
     * next completed init notify the dealer screen.
     */
    public void setFactoryResetPending(){
        if(M25Wheelchair.getInstance().isAtLeastOneWheelDischargingToTargetSOC()){
            getInstance().setStopDischargingPending(true);
        }
        mStatemachineLW.setFactoryResetPending(true);
        mStatemachineRW.setFactoryResetPending(true);
        doingFactoryReset = true;
    }

    /**
     * Clears the in-progress flag on both wheels and tells the dealer screen; the flag is left set
     * if that call throws.
     */
    public void onFactoryResetFailed(){
        try {
            mStatemachineLW.setFactoryResetInProgress(false);
            mStatemachineRW.setFactoryResetInProgress(false);
            M25DealerActivity.getDealerActivity().onFactoryResetFailed();
            doingFactoryReset = false;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called as each wheel finishes; init is restarted only once neither wheel is still resetting.
     */
    public void onFactoryResetFinished(){
        if(!mStatemachineLW.isFactoryResetInProgress() && !mStatemachineRW.isFactoryResetInProgress()){
            doInit();
        }
    }

    public boolean isChangeTestPeriodPending(){
        return mStatemachineLW.isTestPeriodStateChangePending() || mStatemachineRW.isTestPeriodStateChangePending();
    }

    /**
     * The test period state is sent only to wheels whose software is at least
     * MIN_M25_SW_VERSION_TEST_PERIOD, so with mixed versions only one wheel may get it.
     */
    public void setChangeTestPeriodPending(M25CommunicationProtocol.TestPeriodState testPeriodState){
        if(M25Wheelchair.getInstance().getLeftWheelData().getSwVersion().compareTo(M25StateMachine.MIN_M25_SW_VERSION_TEST_PERIOD) >= 0) {
            mStatemachineLW.setPendingTestPeriodState(testPeriodState);
        }

        if(M25Wheelchair.getInstance().getRightWheelData().getSwVersion().compareTo(M25StateMachine.MIN_M25_SW_VERSION_TEST_PERIOD) >= 0) {
            mStatemachineRW.setPendingTestPeriodState(testPeriodState);
        }
    }

    /**
     * Restarts the init sequence on both state machines, which leads to initCompleted again.
     */
    public void doInit(){
        mStatemachineLW.doInit();
        mStatemachineRW.doInit();
    }

    /**
     * For software older than MIN_M25_SW_VERSION the disconnect is marked intended, communication
     * stops at once and a dialog names the wheel and the required version; confirming it stops
     * communication again.
     */
    public void checkVersionCompatibility(SWVersion version, boolean leftWheel){
        if(version.compareTo(MIN_M25_SW_VERSION) < 0){
            M25MainActivity mainActivity = M25Application.getApplication().getMainActivity();
            intendedDisconnect = true;
            stopCommunication();
            mainActivity.runOnUiThread(() -> {
                if(leftWheel){
                    OKDialog.show(mainActivity, mainActivity.getString(R.string.caution), String.format(mainActivity.getString(R.string.sw_too_old), mainActivity.getString(R.string.left_wheel_2))  + " " + MIN_M25_SW_VERSION.toString(), (dialog, which) -> {
                        stopCommunication();
                    });
                }else{
                    OKDialog.show(mainActivity, mainActivity.getString(R.string.caution), String.format(mainActivity.getString(R.string.sw_too_old), mainActivity.getString(R.string.right_wheel_2))  + " " + MIN_M25_SW_VERSION.toString(), (dialog, which) -> {
                        stopCommunication();
                    });
                }
            });
        }
    }

    /**
     * Firmware update is requested only on the chosen side, or on both.
     */
    public void setStartFirmwareUpdatePending(M25FirmwareUpdateHelper.UPDATE_WHEEL_SIDES update_wheel_sides) {
        switch(update_wheel_sides){
            case LEFT_WHEEL_ONLY:
                mStatemachineLW.setStartFirmwareUpdatePending(true);
                break;
            case RIGHT_WHEEL_ONLY:
                mStatemachineRW.setStartFirmwareUpdatePending(true);
                break;
            case BOTH_WHEELS:
                mStatemachineLW.setStartFirmwareUpdatePending(true);
                mStatemachineRW.setStartFirmwareUpdatePending(true);
                break;
        }
    }

    /**
     * Marks the disconnect as intended first, so the link loss caused by the reset is treated as
     * requested.
     */
    public void trigggerSWReset() {
        intendedDisconnect = true;
        mStatemachineLW.setTriggerSWResetPending(true);
        mStatemachineRW.setTriggerSWResetPending(true);
    }
    /**
     * Cruise callback. Stores the new speed pair and, where a wheel's cruise flag differs from
     * cruiseModeChanged, requests a mode with only that flag set, so a wheel already in the wanted
     * state gets no request. Example: left cruising, right not, value true: only the right wheel
     * gets DriveMode(false, true, false).
     */
    @Override
    public void didUpdateCruiseModeSpeedValues(boolean cruiseModeChanged, RemoteSpeedValuePair remoteControlSpeedValues) {
        this.remoteControlSpeedValues = remoteControlSpeedValues;

        DriveMode driveModeLW = M25Wheelchair.getInstance().getLeftWheelData().getActiveDriveMode();
        DriveMode driveModeRW = M25Wheelchair.getInstance().getRightWheelData().getActiveDriveMode();

        if(driveModeLW.isCruiseActive() != cruiseModeChanged) {
            mStatemachineLW.setPendingDriveMode(new DriveMode(false, cruiseModeChanged, false));
        }

        if(driveModeRW.isCruiseActive() != cruiseModeChanged) {
            mStatemachineRW.setPendingDriveMode(new DriveMode(false, cruiseModeChanged, false));
        }
    }


    /**
     * Sends the same key to both wheels; onECSPairingAcknowledged waits until both have taken it.
     */
    public void setECSKeyTransmissionPending(byte key[]){
        mStatemachineLW.setPendingECSKey(key);
        mStatemachineRW.setPendingECSKey(key);
    }

    /**
     * Called as each wheel acknowledges; the ready dialog shows only once neither wheel still has
     * the key pending, and confirming it ends the session as an intended disconnect.
     */
    public void onECSPairingAcknowledged(){
        if(!mStatemachineLW.isECSKeyPending() && !mStatemachineRW.isECSKeyPending()){
            M25Application.getApplication().getMainActivity().runOnUiThread(() -> {
                HintDialog.show(M25Application.getApplication().getMainActivity(), M25Application.getApplication().getMainActivity().getString(R.string.ecs_pairing_ready), (dialog, which) -> {
                    intendedDisconnect = true;
                    stopCommunication();
                });
            });
        }
    }

    /**
     * Same flow as the ECS key, using the CU key state machine fields.
     */
    public void setCUKeyTransmissionPending(byte key[]){
        mStatemachineLW.setPendingCUKey(key);
        mStatemachineRW.setPendingCUKey(key);
    }

    /**
     * Shows the CU ready dialog once both wheels have taken the key; confirming ends the session
     * as an intended disconnect.
     */
    public void onCUPairingAcknowledged(){
        if(!mStatemachineLW.isCUKeyPending() && !mStatemachineRW.isCUKeyPending()){
            M25Application.getApplication().getMainActivity().runOnUiThread(() -> {
                HintDialog.show(M25Application.getApplication().getMainActivity(), M25Application.getApplication().getMainActivity().getString(R.string.cu_pairing_ready), (dialog, which) -> {
                    intendedDisconnect = true;
                    stopCommunication();
                });
            });
        }
    }
}
