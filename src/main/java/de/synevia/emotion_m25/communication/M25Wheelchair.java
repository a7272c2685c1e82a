/*
 * Holds the app's single shared model of a two-wheel chair: one M25Wheel state object per side,
 * plus PIN-based decryption of keys and a PIN check stored in shared preferences. Callers reach it
 * through getInstance; combined getters merge both wheels (lowest SOC, largest distance, averaged
 * speed), while several "active" getters read only the left wheel. compareWheelSettings checks the
 * two wheels setting by setting and, where they differ, queues default values on the
 * M25Communication singleton. Synchronized methods lock this instance, so swapWheels cannot
 * interleave with the synchronized getters.
 */
package de.synevia.emotion_m25.communication;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import de.synevia.emotion_m25.M25MainActivity;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.DataHelpers;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.parameters.M25DataDictionary;
import de.synevia.emotion_m25.parameters.SignalsProfile;

import java.util.Arrays;

public class M25Wheelchair {
    /**
     * Static, so the flag is shared process-wide, separate from the per-instance
     * aesActivationState, and is read and written only through the static accessors at the end of
     * the class.
     */
    private static Boolean AES_ACTIVE = false;

    public enum AES_ACTIVATION_STATE {
        INIT,
        FIRST_TRY,
        SECOND_TRY,
        AES_WHEELS,
        STANDARD_WHEELS
    }

    public enum COMPARISON_RESULT {
        EQUAL,
        NOT_EQUAL
    }

    /**
     * Reads the Gson-serialized encrypted key for one wheel (left when lw is true, else right) and
     * decrypts it in ECB mode, using the bytes of md5WithZeros(inputPIN) as the key. Any failure,
     * such as a missing preference, malformed JSON or a wrong key size, ends in the catch and
     * returns null, so callers must check for null.
     */
    public byte[] decryptedKey(boolean lw, M25MainActivity aesConnectionsActivity, String inputPIN){
        SharedPreferences sharedPreferences = aesConnectionsActivity.getSharedPreferences(aesConnectionsActivity.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        // The right-wheel key is the default; it is overwritten on the next step only when lw is
        // set.
        String keyReceivedEncoded = sharedPreferences.getString(aesConnectionsActivity.getString(R.string.pref_key_aes_key_rw),"");
        if(lw){
            keyReceivedEncoded = sharedPreferences.getString(aesConnectionsActivity.getString(R.string.pref_key_aes_key_lw),"");
        }
        try {
            Gson gson=new Gson();
            // A missing preference yields the empty string default, so this parse or the
            // decryption below fails and the method returns null.
            byte[] keyMeta = gson.fromJson(keyReceivedEncoded, byte[].class);
            byte[] decrypted = AES.decryptECB(DataHelpers.md5WithZeros(inputPIN).getBytes(), keyMeta);

            String dbDecrypted = "";
            // The decrypted bytes are turned into lowercase hex with two digits per byte (0x0A
            // becomes "0a"); the next step parses that hex back into a byte array.
            final StringBuffer sb = new StringBuffer();
            for (byte b : decrypted) {
                sb.append(String.format("%02x", b & 0xff));
            }
            dbDecrypted = sb.toString();
            byte[] decryptedAES = DataHelpers.hexStringToByteArray(dbDecrypted);
            return decryptedAES;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decrypts the stored PIN blob with a key derived from the entered PIN and accepts the PIN
     * only when the plaintext equals that same derived byte string, so a different PIN gives a
     * different key and no match.
     */
    public boolean isPinValid(M25MainActivity BaseActivity, String inputPIN){
        SharedPreferences sharedPreferences = BaseActivity.getSharedPreferences(BaseActivity.getString(R.string.pref_key_filename), Context.MODE_PRIVATE);
        String pinSaved = sharedPreferences.getString(BaseActivity.getString(R.string.pref_key_aes_pin),"");
        try {
            Gson gson=new Gson();
            byte[] pinMeta = gson.fromJson(pinSaved, byte[].class);
            byte[] decrypted = AES.decryptECB(DataHelpers.md5WithZeros(inputPIN).getBytes(),pinMeta);
            // Arrays.equals compares content and length; any exception above is printed and the
            // method falls through to false.
            if(Arrays.equals(decrypted, DataHelpers.md5WithZeros(inputPIN).getBytes())){
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static final int TARGET_SOC_STORAGE = 65;
    public static final int TARGET_SOC_FLIGHT = 30;

    /**
     * Lazily created by getInstance on its first call and kept for the life of the process.
     */
    private static M25Wheelchair mInstance= null;

    /**
     * Starts at INIT for each instance; it changes only through setAesActivationState.
     */
    private AES_ACTIVATION_STATE aesActivationState = AES_ACTIVATION_STATE.INIT;
    private M25Wheel leftWheelData = new M25Wheel();
    private M25Wheel rightWheelData = new M25Wheel();

    private M25DataDictionary m25DataDictionary = M25DataDictionary.getInstance();

    private M25Wheelchair() {

    }

    public static M25Wheelchair getInstance() {
        if(mInstance == null)
        {
            mInstance = new M25Wheelchair();
        }
        return mInstance;
    }

    /**
     * Resets both wheels under the instance lock, so no synchronized getter sees one wheel reset
     * and the other not.
     */
    public synchronized void resetValues(){
        leftWheelData.resetValues();
        rightWheelData.resetValues();
    }

    /**
     * A non-zero last error code on either wheel counts; zero on both means nothing is pending.
     */
    public boolean errorOrWarningPresent(){
        return (leftWheelData.getLastError() != 0 || rightWheelData.getLastError() != 0);
    }

    /**
     * Swaps only the references, so after the call getLeftWheelData returns the object that was
     * the right wheel and all stored state moves with it.
     */
    public synchronized void swapWheels(){
        M25Wheel temp = leftWheelData;
        leftWheelData = rightWheelData;
        rightWheelData = temp;
    }

    public synchronized M25Wheel getLeftWheelData(){
        return leftWheelData;
    }

    public synchronized M25Wheel getRightWheelData(){
        return rightWheelData;
    }

    public boolean compareWheelSettings(){
        //Compare the wheels and modify the pending parameters if the configured parameters are not equal
        //Return true if the parameters changed, otherwise false

        boolean parametersChanged = false;

        // Compare active system mode
        if(compareSystemMode() != COMPARISON_RESULT.EQUAL){
            // A system mode mismatch queues ON_MODE but leaves parametersChanged unchanged, so on
            // its own it does not make the method return true.
            M25Communication.getInstance().setChangeSystemModePending(M25Wheel.SYSTEM_MODE.ON_MODE);
        }

        // Compare active drive mode
        if(compareActiveDriveMode() != COMPARISON_RESULT.EQUAL){
            // When drive modes differ, auto hold, remote and cruise are all queued for disabling
            // rather than copying either wheel's mode.
            M25Communication.getInstance().setDisableAutoHoldPending();
            M25Communication.getInstance().setDisableRemotePending();
            M25Communication.getInstance().setDisableCruisePending();

            parametersChanged = true;
        }

        // Compare active drive profile
        if(getLeftWheelData().getActiveDriveProfile() != null && getRightWheelData().getActiveDriveProfile() != null
                && compareCompleteActiveDriveProfile() != COMPARISON_RESULT.EQUAL){
            // Both profiles are known non-null here from the guard above; the pending profile is
            // built from these clones, not from the profiles the wheels returned.
            DriveProfile leftProfile = getLeftWheelData().getActiveDriveProfile().clone();
            DriveProfile rightProfile = getRightWheelData().getActiveDriveProfile().clone();

            if(leftProfile.getId() == DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal() || rightProfile.getId() == DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal()){
                // Example: customized profiles alike except for speeds, left level 1 = 10 and
                // right level 1 = 8, give a pending level 1 of min(10, 8) = 8; level 2 is treated
                // the same way.
                if(leftProfile.profileParametersEqualExceptSpeeds(rightProfile)){
                    //Customized: Only speed profiles are different --> take the lower speeds
                    DriveProfile newPendingCustomizedProfile = leftProfile.clone();
                    newPendingCustomizedProfile.setId(DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal());

                    int leftSpeedLevel1 = leftProfile.getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();
                    int leftSpeedLevel2 = leftProfile.getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();

                    int rightSpeedLevel1 = rightProfile.getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue();
                    int rightSpeedLevel2 = rightProfile.getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue();

                    newPendingCustomizedProfile.getMaxSpeedValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1, Math.min(leftSpeedLevel1,rightSpeedLevel1));
                    newPendingCustomizedProfile.getMaxSpeedValues().put(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2, Math.min(leftSpeedLevel2,rightSpeedLevel2));

                    M25Communication.getInstance().setChangeDriveProfilePending(DriveProfile.PROFILE_ID.CUSTOMIZED.ordinal());
                    M25Communication.getInstance().setPendingDriveProfileParameters(newPendingCustomizedProfile);
                }else{
                    //Customized: Other settings different --> take standard
                    M25Communication.getInstance().setChangeDriveProfilePending(DriveProfile.PROFILE_ID.STANDARD.ordinal());
                    // Any difference outside the speeds falls back to the standard profile,
                    // created with the speed setting read from the left wheel by isSpeedEnabled.
                    M25Communication.getInstance().setPendingDriveProfileParameters(DriveProfile.createDriveProfile(DriveProfile.PROFILE_ID.STANDARD.ordinal(),isSpeedEnabled()));
                }
            }else{
                //Not customized: take standard
                M25Communication.getInstance().setChangeDriveProfilePending(DriveProfile.PROFILE_ID.STANDARD.ordinal());
                M25Communication.getInstance().setPendingDriveProfileParameters(DriveProfile.createDriveProfile(DriveProfile.PROFILE_ID.STANDARD.ordinal(),isSpeedEnabled()));
            }

            parametersChanged = true;
        }

        //Compare active assist level
        if(compareActiveAssistLevel() != COMPARISON_RESULT.EQUAL){
            // A mismatch resets both wheels to assist level 1 rather than to either wheel's
            // current level.
            M25Communication.getInstance().setChangeAssistLevelPending(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1);
            parametersChanged = true;
        }

        // Compare active signals profile
        if(compareActiveSignalsProfile() != COMPARISON_RESULT.EQUAL){
            M25Communication.getInstance().setChangeSignalsProfilePending(SignalsProfile.defaultProfile());
            parametersChanged = true;
        }

        // Compare auto shutoff time
        if(compareAutoShutoffTime() != COMPARISON_RESULT.EQUAL){
            // Queues a shutoff value of 1 * 60 * 60 = 3600 for both wheels.
            M25Communication.getInstance().setChangeAutoShutoffTimePending(new Integer(1 * 60 * 60));
            parametersChanged = true;
        }

        //Compare DuoDrive parameters
        if(getInstance().isDuoDrive()){
            if(getLeftWheelData().getDuoDriveParameters() != null && getRightWheelData().getDuoDriveParameters() != null){
                if(compareDuoDriveParameters() != COMPARISON_RESULT.EQUAL){
                    DuoDriveParameters deviceDefaultDuoDriveParameters = DuoDriveParameters.createDefault();
                    M25Communication.getInstance().setChangeDuoDriveParametersPending(deviceDefaultDuoDriveParameters);
                    parametersChanged = true;
                }
            }
        }

        return parametersChanged;
    }

    /**
     * Counts as EQUAL only when both parameter objects are equal and neither mounting side is
     * UNKNOWN, so two matching UNKNOWN sides still queue the defaults.
     */
    private COMPARISON_RESULT compareDuoDriveParameters(){
        if(getLeftWheelData().getDuoDriveParameters().equals(getRightWheelData().getDuoDriveParameters())){
            if(!getLeftWheelData().getDuoDriveParameters().getMountingSide().equals(DuoDriveParameters.MountingSide.UNKNOWN) &&
                    !getRightWheelData().getDuoDriveParameters().getMountingSide().equals(DuoDriveParameters.MountingSide.UNKNOWN)) {
                return COMPARISON_RESULT.EQUAL;
            }
        }
        return COMPARISON_RESULT.NOT_EQUAL;
    }

    private COMPARISON_RESULT compareActiveAssistLevel(){
        return (getLeftWheelData().getActiveAssistLevel().equals(getRightWheelData().getActiveAssistLevel())) ? COMPARISON_RESULT.EQUAL : COMPARISON_RESULT.NOT_EQUAL;
    }

    /**
     * A null profile on the left wheel makes equals throw; the catch turns that into NOT_EQUAL
     * instead of passing the exception up.
     */
    private COMPARISON_RESULT compareCompleteActiveDriveProfile(){
        try {
            return (getLeftWheelData().getActiveDriveProfile().equals(getRightWheelData().getActiveDriveProfile())) ? COMPARISON_RESULT.EQUAL : COMPARISON_RESULT.NOT_EQUAL;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return COMPARISON_RESULT.NOT_EQUAL;
        }
    }

    private COMPARISON_RESULT compareActiveDriveMode(){
        return (getLeftWheelData().getActiveDriveMode().equals(getRightWheelData().getActiveDriveMode())) ? COMPARISON_RESULT.EQUAL : COMPARISON_RESULT.NOT_EQUAL;
    }

    private COMPARISON_RESULT compareSystemMode(){
        return (getLeftWheelData().getActiveSystemMode().equals(getRightWheelData().getActiveSystemMode())) ? COMPARISON_RESULT.EQUAL : COMPARISON_RESULT.NOT_EQUAL;
    }

    private COMPARISON_RESULT compareAutoShutoffTime(){
        return (getLeftWheelData().getAutoShutoffTime().equals(getRightWheelData().getAutoShutoffTime())) ? COMPARISON_RESULT.EQUAL : COMPARISON_RESULT.NOT_EQUAL;
    }

    private COMPARISON_RESULT compareActiveSignalsProfile(){
        return (getLeftWheelData().getActiveSignalsProfile().equals(getRightWheelData().getActiveSignalsProfile())) ? COMPARISON_RESULT.EQUAL : COMPARISON_RESULT.NOT_EQUAL;
    }

    /**
     * One wheel in standby is enough for true, unlike the flight mode check below, which needs
     * both wheels.
     */
    public synchronized boolean isInStandbyMode(){
        return (leftWheelData.getActiveSystemMode() == M25Wheel.SYSTEM_MODE.STANDBY_MODE || rightWheelData.getActiveSystemMode() == M25Wheel.SYSTEM_MODE.STANDBY_MODE);
    }

    public synchronized boolean areBothWheelsinFlightMode(){
        return (leftWheelData.getActiveSystemMode() == M25Wheel.SYSTEM_MODE.FLIGHT_MODE && rightWheelData.getActiveSystemMode() == M25Wheel.SYSTEM_MODE.FLIGHT_MODE);
    }

    /**
     * This and the other single-value "active" getters below report the left wheel only, relying
     * on compareWheelSettings to keep both sides aligned.
     */
    public synchronized DriveProfile.ASSIST_LEVEL getActiveAssistLevel(){
        return leftWheelData.getActiveAssistLevel();
    }

    public synchronized DriveProfile getActiveDriveProfile(){
        return leftWheelData.getActiveDriveProfile();
    }

    /**
     * Speed counts as enabled when either assist level's maximum speed on the left profile is
     * above LO_SUPPORT_SPEED; both at or below it gives false.
     */
    public synchronized boolean isSpeedEnabled(){
        try{
            if(((leftWheelData.getActiveDriveProfile().getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_1).intValue()) <= DriveProfile.LO_SUPPORT_SPEED)
                    && ((leftWheelData.getActiveDriveProfile().getMaxSpeedValues().get(DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_2).intValue()) <= DriveProfile.LO_SUPPORT_SPEED)){
                return false;
            }else{
                return true;
            }
        }catch (Exception e){
            // A missing profile or missing speed entry throws inside the try and is reported as
            // speed disabled.
            return false;
        }
    }

    public synchronized DriveMode getActiveDriveMode(){
        return leftWheelData.getActiveDriveMode();
    }

    public synchronized boolean isCharging(){
        return (leftWheelData.isCharging() || rightWheelData.isCharging());
    }

    /**
     * True only if both wheels' drive modes have auto hold on; a null drive mode on either side
     * ends in the catch and gives false.
     */
    public synchronized boolean isAutoHoldActive() {
        try{
            return (leftWheelData.getActiveDriveMode().isAutoHoldActive() && rightWheelData.getActiveDriveMode().isAutoHoldActive());
        }catch (Exception e){
            return false;
        }
    }

    /**
     * Derived from the communication mode of M25Communication, not from wheel data, and false if
     * reading it throws.
     */
    public synchronized boolean isCruiseActive() {
        try{
            return (M25Communication.getInstance().getCommunicationMode() == M25StateMachine.M25CommunicationMode.CRUISE);
        }catch (Exception e){
            return false;
        }
    }

    public synchronized SignalsProfile getActiveSignalsProfile(){
        return leftWheelData.getActiveSignalsProfile();
    }

    /**
     * Uses the larger of the two odometer values, so a wheel that reports less does not lower the
     * figure shown.
     */
    public synchronized double getDistance4BothWheels(){
        return Math.max(getLeftWheelData().getOverallDistance(), getRightWheelData().getOverallDistance());
    }

    public synchronized double getCurrentSpeed4BothWheels(){
        // -9999 marks an unknown speed; if either wheel reports it, the same marker is returned
        // instead of an average.
        if(getLeftWheelData().getCurrentSpeed() != -9999 && getRightWheelData().getCurrentSpeed() != -9999) {
            // Directions are ignored through abs before averaging; example: speeds 1.0 and -2.0
            // give (1.0 + 2.0) / 2 * 3.6 = 5.4.
            return ((Math.abs(getLeftWheelData().getCurrentSpeed()) + Math.abs(getRightWheelData().getCurrentSpeed())) / 2.00) * 3.6;
        }else{
            return -9999;
        }
    }

    public synchronized boolean isAtLeastOneWheelDischargingToTargetSOC(){
        return (getLeftWheelData().isDischargingActive() || getRightWheelData().isDischargingActive());
    }

    /**
     * Returns 0 when neither wheel is discharging; otherwise the larger remaining time, with a
     * wheel already at or below its target SOC counted as 0.
     */
    public synchronized int getMaximumDischargeTimeOfBothWheels(){
        int maximumRemainingTime = 0;
        if(isAtLeastOneWheelDischargingToTargetSOC()){

            short leftTimeLeft = getLeftWheelData().getRemainingDischargeSeconds();
            short rightTimeLeft = getRightWheelData().getRemainingDischargeSeconds();

            // Example: left SOC 40, target 30, 120 s left; right SOC 30, target 30, 50 s left; the
            // right time becomes 0 and the result is max(120, 0) = 120.
            if(getLeftWheelData().getSoc() <= getLeftWheelData().getDischargeTargetSOC()){
                leftTimeLeft = 0;
            }

            if(getRightWheelData().getSoc() <= getRightWheelData().getDischargeTargetSOC()){
                rightTimeLeft = 0;
            }

            maximumRemainingTime = Math.max(leftTimeLeft,rightTimeLeft);
        }
        return maximumRemainingTime;
    }

    /**
     * Reports the weaker wheel's charge, so one low wheel pulls the value down.
     */
    public int getCurrentMinSOC(){
        return Math.min(getLeftWheelData().getSoc(), getRightWheelData().getSoc());
    }

    /**
     * Matching states are passed through; any disagreement between the wheels is reported as
     * ERROR.
     */
    public M25CommunicationProtocol.TestPeriodState getTestPeriodState(){
        M25CommunicationProtocol.TestPeriodState leftState = getLeftWheelData().getTestPeriodState();
        M25CommunicationProtocol.TestPeriodState rightState = getRightWheelData().getTestPeriodState();
        if(leftState.equals(rightState)){
            return leftState;
        }else{
            return M25CommunicationProtocol.TestPeriodState.ERROR;
        }
    }

    public AES_ACTIVATION_STATE getAesActivationState() {
        return aesActivationState;
    }

    public void setAesActivationState(AES_ACTIVATION_STATE aesActivationState) {
        this.aesActivationState = aesActivationState;
    }

    public static Boolean aesActive(){
        return AES_ACTIVE;
    }

    /**
     * DuoDrive counts only when both wheels report it; one wheel alone gives false.
     */
    public Boolean isDuoDrive(){
        if(leftWheelData.isDuoDrive() && rightWheelData.isDuoDrive()){
            return true;
        }
        return false;
    }

    public static void setAesActive(Boolean aesStatus) {
        AES_ACTIVE = aesStatus;
    }
}
