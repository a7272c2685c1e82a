/*
 * Keeps the last-known state of one wheel, such as system mode, battery charge, speed, versions,
 * drive and signal profiles, discharge timer and error memory, in plain fields with getters and
 * setters. The constructor calls resetValues, which puts most fields back to their empty defaults,
 * and INVALID marks numbers that have not been read yet. A few accessors do more than store or
 * return: drive mode and signals profile are created on first read, the push counter is hidden
 * behind a license check, and setting a service or production-test mode stops communication and
 * shows a hint dialog.
 */
package de.synevia.emotion_m25.communication;

import android.app.Activity;

import de.synevia.emotion_m25.M25Application;
import de.synevia.emotion_m25.R;
import de.synevia.emotion_m25.helpers.HintDialog;
import de.synevia.emotion_m25.iap.M25LicManager;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.DuoDriveParameters;
import de.synevia.emotion_m25.parameters.RTCTime;
import de.synevia.emotion_m25.parameters.SWVersion;
import de.synevia.emotion_m25.parameters.SignalsProfile;
import de.synevia.emotion_m25.parameters.WheelError;

import java.util.ArrayList;
import java.util.Date;

public class M25Wheel
{
    public M25Wheel()
    {
        // Runs resetValues so the defaults come from one place: currentSpeed ends at 0.0, not its
        // initializer INVALID, and systemMode ends at OFF_MODE instead of null.
        resetValues();
    }

    /**
     * Clears the read values back to "not read" defaults; activeSignalsProfile and
     * dischargeTargetSOC are not touched here and keep their previous values.
     */
    public void resetValues()
    {
        systemMode = SYSTEM_MODE.OFF_MODE;
        activeDriveMode = null;
        activeDriveProfile = null;
        activeAssistLevel = null;
        soc = INVALID;
        currentSpeed = 0.0;
        charging = false;
        pushCounter = INVALID;
        autoShutoffTime = INVALID;
        swVersion = null;
        hwVersion = "";
        serial = "";
        isDuoDrive = false;
        charging = false;
        // UNKNOWN until the wheel has reported which side it is mounted on.
        readMountingSide = M25CommunicationProtocol.MountingSide.UNKNOWN;
        pushRimValue = 0;
        overallDistance = INVALID;
        lastError = 0;
        remainingDischargeSeconds = 0;
        time = null;
        demoDate = null;
        errorMemory = null;
        // ERROR is the default test period state until a state is set.
        testPeriodState = M25CommunicationProtocol.TestPeriodState.ERROR;
        duoDriveParameters = null;
    }

    /**
     * Sentinel for numeric values not yet read; -9999 lies inside the short range, so it can also
     * be stored in pushCounter.
     */
    static public final int INVALID = -9999;

    public enum SYSTEM_MODE
    {
        OFF_MODE,
        ON_MODE,
        STANDBY_MODE,
        FLIGHT_MODE,
        PROD_TEST,
        UNI_SERVICE
    }

    private DuoDriveParameters duoDriveParameters;
    private M25CommunicationProtocol.TestPeriodState testPeriodState;

    private SYSTEM_MODE systemMode = null;
    private DriveMode activeDriveMode = null;
    private DriveProfile activeDriveProfile = null;
    private DriveProfile.ASSIST_LEVEL activeAssistLevel = null;
    private SignalsProfile activeSignalsProfile = null;
    private int soc = INVALID;
    private double currentSpeed = INVALID;
    /**
     * INVALID is a compile-time constant within the short range, so Java allows assigning it to a
     * short without a cast.
     */
    private short pushCounter = INVALID;
    private int autoShutoffTime = INVALID;
    private SWVersion swVersion = null;
    private String hwVersion = "";
    private String serial = "";
    private boolean isDuoDrive = false;
    private boolean charging = false;
    private byte pushRimValue = 0;
    private double overallDistance = INVALID;
    private byte lastError = 0;
    private short remainingDischargeSeconds = 0;
    private int dischargeTargetSOC = 0;
    private Date demoDate = null;
    private RTCTime time = null;
    private ArrayList<WheelError> errorMemory = null;
    private M25CommunicationProtocol.MountingSide readMountingSide = M25CommunicationProtocol.MountingSide.UNKNOWN;
    
    public byte getLastError()
    {
        return lastError;
    }

    public void setLastError(byte lastError)
    {
        this.lastError = lastError;
    }

    public short getRemainingDischargeSeconds()
    {
        return remainingDischargeSeconds;
    }

    public void setRemainingDischargeSeconds(short remainingDischargeSeconds)
    {
        this.remainingDischargeSeconds = remainingDischargeSeconds;
    }

    public int getDischargeTargetSOC()
    {
        return dischargeTargetSOC;
    }

    public void setDischargeTargetSOC(int dischargeTargetSOC)
    {
        this.dischargeTargetSOC = dischargeTargetSOC;
    }

    /**
     * All three conditions must hold: a running timer, a target other than 100, and a charge still
     * above the target. Example: 120 seconds left, target 80, soc 90 gives true; with soc 80 it
     * gives false. An unread soc of INVALID is never above a target of 0 or more, so it reads as
     * not discharging.
     */
    public boolean isDischargingActive()
    {
        return  (getRemainingDischargeSeconds() > 0) &&
                (dischargeTargetSOC != 100) &&
                (getSoc() > getDischargeTargetSOC());
    }

    public byte getPushRimValue()
    {
        return pushRimValue;
    }

    public void setPushRimValue(byte pushRimValue)
    {
        this.pushRimValue = pushRimValue;
    }

    public double getOverallDistance()
    {
        return overallDistance;
    }

    public void setOverallDistance(double overallDistance)
    {
        this.overallDistance = overallDistance;
    }

    public boolean isCharging()
    {
        return charging;
    }

    public void setCharging(boolean charging)
    {
        this.charging = charging;
    }

    /**
     * Returns the int boxed as an Integer; the setter unboxes its argument, so passing null throws
     * a NullPointerException.
     */
    public Integer getAutoShutoffTime()
    {
        return autoShutoffTime;
    }

    public void setAutoShutoffTime(Integer autoShutoffTime)
    {
        this.autoShutoffTime = autoShutoffTime;
    }

    public M25CommunicationProtocol.MountingSide getReadMountingSide()
    {
        return readMountingSide;
    }

    public void setReadMountingSide(M25CommunicationProtocol.MountingSide readMountingSide)
    {
        this.readMountingSide = readMountingSide;
    }

    public SWVersion getSwVersion()
    {
        return swVersion;
    }

    public void setSwVersion(SWVersion swVersion)
    {
        this.swVersion = swVersion;
    }

    public String getSerial()
    {
        return serial;
    }

    public void setSerial(String serial)
    {
        this.serial = serial;
    }

    public boolean isDuoDrive()
    {
        return isDuoDrive;
    }

    public void setIsDuoDrive(boolean isDuoDrive)
    {
        this.isDuoDrive = isDuoDrive;
    }

    public String getHwVersion()
    {
        return hwVersion;
    }

    public void setHwVersion(String hwVersion)
    {
        this.hwVersion = hwVersion;
    }

    public SYSTEM_MODE getActiveSystemMode()
    {
        return systemMode;
    }

    public void setActiveSystemMode(SYSTEM_MODE systemMode)
    {
        // Only UNI_SERVICE and PROD_TEST trigger the disconnect; every other mode is simply
        // stored.
        if ( (systemMode == SYSTEM_MODE.UNI_SERVICE) ||
             (systemMode == SYSTEM_MODE.PROD_TEST) )
        {
            // no communication elements allowed in test or service mode
            Activity activity = M25Application.getApplication().getCurrentActivity();
            // The intended-disconnect flag is set before communication is stopped.
            M25Communication.getInstance().setIntendedDisconnect(true);
            M25Communication.getInstance().stopCommunication();

            // The dialog is posted to the UI thread with runOnUiThread; its button listener calls
            // stopCommunication again.
            activity.runOnUiThread(() -> HintDialog.show(activity, activity.getString(R.string.message_service_mode),
                (dialog, which) ->
                        M25Communication.getInstance().stopCommunication()
            ));

        }
        // The mode is stored even after a service or test mode has stopped communication, so
        // getActiveSystemMode reports that mode.
        this.systemMode = systemMode;
    }

    public DriveMode getActiveDriveMode()
    {
        // Creates a default DriveMode on first read, so this getter does not return null; after
        // resetValues clears the field, the next read creates a new one.
        if (activeDriveMode == null)
        {
            activeDriveMode = new DriveMode();
        }
        return activeDriveMode;
    }

    public void setActiveDriveMode(DriveMode activeDriveMode)
    {
        this.activeDriveMode = activeDriveMode;
    }

    public DriveProfile getActiveDriveProfile()
    {
        return activeDriveProfile;
    }

    public void setActiveDriveProfile(DriveProfile activeDriveProfile)
    {
        this.activeDriveProfile = activeDriveProfile;
    }

    public DriveProfile.ASSIST_LEVEL getActiveAssistLevel()
    {
        return activeAssistLevel;
    }

    public void setActiveAssistLevel(DriveProfile.ASSIST_LEVEL activeAssistLevel)
    {
        this.activeAssistLevel = activeAssistLevel;
    }

    public SignalsProfile getActiveSignalsProfile()
    {
        // Falls back to SignalsProfile.defaultProfile() when nothing has been set; the default is
        // then cached in the field until a setter replaces it.
        if (activeSignalsProfile == null)
        {
            activeSignalsProfile = SignalsProfile.defaultProfile();
        }
        return activeSignalsProfile;
    }

    public void setActiveSignalsProfile(SignalsProfile activeSignalsProfile)
    {
        this.activeSignalsProfile = activeSignalsProfile;
    }

    public short getPushCounter()
    {
        // Without the push counter purchase this always returns 0, whatever the wheel reported, so
        // callers cannot see the INVALID sentinel in that case.
        if(M25LicManager.getInstance().isPushCounterPurchased()) {
            return pushCounter;
        } else {
            return 0;
        }
    }

    public void setPushCounter(short pushCounter)
    {
        this.pushCounter = pushCounter;
    }

    public int getSoc()
    {
        return soc;
    }

    public void setSoc(int soc)
    {
        this.soc = soc;
    }

    public double getCurrentSpeed()
    {
        return currentSpeed;
    }

    public void setCurrentSpeed(double currentSpeed)
    {
        this.currentSpeed = currentSpeed;
    }

    public RTCTime getTime()
    {
        return time;
    }

    public void setTime(RTCTime time)
    {
        this.time = time;
    }

    public Date getDemoDate()
    {
        return demoDate;
    }

    public void setDemoDate(Date demoDate)
    {
        this.demoDate = demoDate;
    }

    public ArrayList<WheelError> getErrorMemory()
    {
        // Stays null until setErrorMemory is called; the stored list itself is returned, so
        // changes a caller makes to it change this wheel's state.
        return errorMemory;
    }

    public void setErrorMemory(ArrayList<WheelError> errorMemory)
    {
        this.errorMemory = errorMemory;
    }

    public void setDuoDriveParameters(DuoDriveParameters duoDriveParameters)
    {
        this.duoDriveParameters = duoDriveParameters;
    }

    public DuoDriveParameters getDuoDriveParameters()
    {
        // Stays null until setDuoDriveParameters is called, and resetValues sets it back to null.
        return duoDriveParameters;
    }

    public void setTestPeriodState(M25CommunicationProtocol.TestPeriodState testPeriodState)
    {
        this.testPeriodState = testPeriodState;
    }

    public M25CommunicationProtocol.TestPeriodState getTestPeriodState()
    {
        return testPeriodState;
    }
}
