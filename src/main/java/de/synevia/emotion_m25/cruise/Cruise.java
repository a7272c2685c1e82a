/*
 * Runs a push-rim cruise control for two wheels. The wheel update methods store each side's speed,
 * sensor value, direction and push duration, and doCruiseAlgorithm, called once per cycle, turns
 * them into per-wheel target (soll) speeds. Outside cruise, a push arms a timer that records the
 * peak wheel speed for 500 ms and then locks it in as the shared cruise speed. Further pushes
 * raise that speed, while braking with both wheels or dropping below the minimum speed ends
 * cruise, and braking one wheel steers. Most state sits in static fields shared by the singleton,
 * its timer callbacks and the update methods.
 */
package de.synevia.emotion_m25.cruise;

import de.synevia.emotion_m25.communication.M25StateMachine;
import de.synevia.emotion_m25.communication.M25Wheelchair;
import de.synevia.emotion_m25.fragments.CruiseFragment;
import de.synevia.emotion_m25.helpers.MyTimer;
import de.synevia.emotion_m25.parameters.DriveMode;
import de.synevia.emotion_m25.parameters.DriveProfile;
import de.synevia.emotion_m25.parameters.SWVersion;
import de.synevia.emotion_m25.remote.RemoteSpeedValuePair;
import de.synevia.log.AL;

public class Cruise {
    public static final SWVersion MIN_M25_SW_VERSION_CRUISE = new SWVersion('V', (short) 1, (short) 1, (short) 0);

    // CRUISE DEFINES
    private static final int MIN_TURN_ASSIST_INTENSITY = 3;
    private static final int MAX_TURN_ASSIST_INTENSITY = 12;
    private static final double SENSOR_MAX_VAL = 60.0;
    /**
     * Direction split point: left speeds up to 138 and right speeds down to -138 count as forward,
     * since the two sides use mirrored tests.
     */
    private static final double DIR_THRES = 138;
    /**
     * Minimum average wheel speed for cruise; isBelowSupLimit ends cruise below it, and half of it
     * (139) is the floor under which a slowed inner wheel is set to 0.
     */
    public final static double CRUISE_MIN_SPEED_1KMH = 278.0;
    /**
     * Evaluates to 27.78; because speeds are ints, an increase truncates to +27 and a decrease to
     * -28.
     */
    public static final double SPEED_STEP_0_1_KMH = 0.1 * 20 * 13.89;
    private static final double OUTER_WHEEL_ACCELERATION = 0.2;        // share of the turn speed change applied to the other wheel
    private static final double EMOTION_MAX_SPEED_8_5_KMH = 2361.0;
    private static final int DEFAULT_ROLL_OUT_TIME = 500;
    private static final int DEFAULT_OFF_DELAY_TIME = 1115;
    private static final int DEFAULT_SPEED_STEP_PUSH_ACC = 5;
    private static final int DEFAULT_RIM_ZERO_VALUE = 0;
    private static final int DEFAULT_BRAKE_SENSOR_THRES = 5;
    private static final int DEFAULT_ACC_SENSOR_THRES = 5;
    private static final int CURVE_INTENSITY_STEPS = 20;
    private static final double REDUCED_TURN_INTENSITY_FACTOR = 0.3;
    /**
     * 1200 speed units; above this, calcVChangeForTurn scales the turn change by
     * REDUCED_TURN_INTENSITY_FACTOR.
     */
    private static final double TURN_SPEED_THRES = 60 * 20 * 1;

    private static final int ZERO_RPM = 0;
    /**
     * Recomputed from globalMaxSpeed on every handled cycle and kept between 3 and 12.
     */
    public static int turnAssistIntensity = MIN_TURN_ASSIST_INTENSITY;
    public static int speedStepPushAcc = DEFAULT_SPEED_STEP_PUSH_ACC;
    /**
     * Shared cruise target that both wheels start from each cycle; it is set from the captured
     * push peak, stepped by the speed methods and capped at allowedMaxSpeed when raised.
     */
    private static int globalMaxSpeed = ZERO_RPM;
    private static int sensorLW = ZERO_RPM;
    private static int sensorRW = ZERO_RPM;
    private static int pushRimDurationLW = ZERO_RPM;
    private static int pushRimDurationRW = ZERO_RPM;

    private static ROTATION_DIRECTION directionLW = ROTATION_DIRECTION.FORWARD;
    private static ROTATION_DIRECTION directionRW = ROTATION_DIRECTION.FORWARD;
    private static int istSpeedRW = ZERO_RPM;
    private static int istSpeedLW = ZERO_RPM;

    // HELP VARIABLES
    private static long catchPeakSpeedTimerStarted;
    private static boolean rimPushed = false;
    private static boolean turnLeft = false;
    private static boolean turnRight = false;
    private static boolean braking = false;
    private static double vChangeForTurnLW = 0;
    private static double vChangeForTurnRW = 0;
    private static boolean acceleratingLeftWheel = false;
    private static boolean acceleratingRightWheel = false;
    /**
     * 0 means no curve is in progress; the first cycle of a curve uses DEFAULT_ROLL_OUT_TIME
     * instead of the measured push duration.
     */
    private static long timeOfFirstCurveDetection = 0;
    private static Cruise mInstance;
    /**
     * Created on the first push outside cruise and only stopped and cleared by setOperationMode
     * when it switches to a non-CRUISE mode.
     */
    private static MyTimer pushrimAccTimer;
    private static int speedAfterLastPushRimAcc;

    private M25StateMachine.M25CommunicationMode m25CommunicationMode = M25StateMachine.M25CommunicationMode.STANDARD;
    private CruiseInterface mCruiseModeInterface;
    private boolean cruiseFlag = false;
    private long cruiseFlagOnSince = 0;
    private boolean minSpeedSwitchOffTimerRunning = false;
    private int sollSpeedRW;
    private int sollSpeedLW = 0;
    /**
     * Overwritten from the active assist level on every handleWheelInformation call, so a value
     * from setAllowedMaxSpeed only lasts until the next cycle.
     */
    private int allowedMaxSpeed = 0;
    private static final int CRUISE_OFF_DECTECTION_TIME = 2000;

    /**
     * Lazily creates the shared instance; the static fields are shared no matter which instance
     * uses them.
     */
    public static Cruise getInstance() {
        if (mInstance == null)
            mInstance = new Cruise();
        return mInstance;
    }

    /**
     * Must be set before doCruiseAlgorithm runs, because that method calls the interface every
     * cycle without a null check.
     */
    public void setCruiseModeInterface(CruiseInterface cruiseModeInterface) {
        this.mCruiseModeInterface = cruiseModeInterface;
    }

    /**
     * Adds one step and caps the result at allowedMaxSpeed; for example, 500 becomes 527, or
     * allowedMaxSpeed if that is lower.
     */
    public void increaseSpeedBy0_1Step() {
        // increase global speed by 0.1 kmh
        int tempSpeed = (int) (globalMaxSpeed + SPEED_STEP_0_1_KMH);
        globalMaxSpeed = Math.min(tempSpeed, allowedMaxSpeed);
    }

    public void decreaseSpeedBy0_1Step() {
        // decrease global speed by 0.1 kmh
        if (globalMaxSpeed >= (CRUISE_MIN_SPEED_1KMH + 3 * SPEED_STEP_0_1_KMH))
            globalMaxSpeed -= SPEED_STEP_0_1_KMH;
    }

    /**
     * With the default count of 5 this adds 138.9, so 1000 becomes 1138, capped at
     * allowedMaxSpeed; during cruise it runs on every cycle in which a wheel accelerates.
     */
    public void increaseSpeedByAccStep() {
        // increase global speed by configured acc step
        int tempSpeed = (int) (globalMaxSpeed + (speedStepPushAcc * SPEED_STEP_0_1_KMH));
        globalMaxSpeed = Math.min(tempSpeed, allowedMaxSpeed);
    }

    /**
     * Each cycle refreshes the turn intensity and speed limit, classifies the push-rim sensors,
     * and then either handles a push or checks braking, low speed and one-sided braking. Turn
     * flags are only updated in that last branch, so they keep their old values while a push or a
     * brake is detected.
     */
    private void handleWheelInformation() {
        // calc turn assist intensity depending on global max speed
        calcTurnAssistIntensity();

        // check assist level
        DriveProfile.ASSIST_LEVEL currentAssistLevel = M25Wheelchair.getInstance().getActiveAssistLevel();

        if (currentAssistLevel == DriveProfile.ASSIST_LEVEL.ASSIST_LEVEL_LEARNING) {
            allowedMaxSpeed = DriveProfile.MAX_SPEED_LEARNING;
        } else {
            // get max speed from current assist level
            allowedMaxSpeed = M25Wheelchair.getInstance().getActiveDriveProfile().getMaxSpeedValues().get(currentAssistLevel);
        }

        // check if the wheels are accelerating
        acceleratingLeftWheel = sensorLW < (-DEFAULT_ACC_SENSOR_THRES);
        acceleratingRightWheel = sensorRW > DEFAULT_ACC_SENSOR_THRES;

        // cruise on: one accelerating wheel is enough, cruise off: both wheels have to accelerate
        boolean bothWheelsAccelerationThres = cruiseFlag ? acceleratingLeftWheel || acceleratingRightWheel : acceleratingLeftWheel && acceleratingRightWheel;

        if (bothWheelsAccelerationThres) {
            handlePushRimAcceleration();
        } else {
            // checkIfBraking and isBelowSupLimit have side effects (resets and the shut-off
            // timer), so they must run every cycle before the turn checks; short-circuiting skips
            // isBelowSupLimit while braking.
            if (!checkIfBraking() && !isBelowSupLimit()) {
                checkIfBrakingOnlyLeftWheel();
                checkIfBrakingOnlyRightWheel();
            }
        }
    }

    /**
     * Maps speed to an intensity: 0 gives (1 - 556/2361) × 20 = 15.3, clamped to 12; 1000 gives 6;
     * speeds near the maximum go negative and are clamped to 3.
     */
    private void calcTurnAssistIntensity() {
        turnAssistIntensity = (int) ((1.0 - (globalMaxSpeed + 2 * CRUISE_MIN_SPEED_1KMH) / EMOTION_MAX_SPEED_8_5_KMH) * CURVE_INTENSITY_STEPS);
        turnAssistIntensity = Math.max(turnAssistIntensity, MIN_TURN_ASSIST_INTENSITY);
        turnAssistIntensity = Math.min(turnAssistIntensity, MAX_TURN_ASSIST_INTENSITY);
    }

    /**
     * Outside cruise, each push restamps the peak window and arms the shared timer; during cruise,
     * a push only raises the speed by the acc step.
     */
    private void handlePushRimAcceleration() {
        // check if cruise is set to enabled
        if (!cruiseFlag) {
            // time stamp
            catchPeakSpeedTimerStarted = System.currentTimeMillis();

            // remember that push rims have been accelerated
            rimPushed = true;

            cruiseFlag = false;

            // The timer is created only once, so later pushes just move the 500 ms window by
            // restamping it.
            if (Cruise.pushrimAccTimer == null) {
                Cruise.pushrimAccTimer = new MyTimer(50, true, () -> {
                    // Within 500 ms of the latest push, and while both wheels roll forward, this
                    // records the highest wheel speed, capped at allowedMaxSpeed; the short casts
                    // truncate values outside the short range.
                    if (rimPushed && directionLW == ROTATION_DIRECTION.FORWARD && directionRW == ROTATION_DIRECTION.FORWARD && (System.currentTimeMillis() - catchPeakSpeedTimerStarted < 500)) {
                        // keep track of fastest speed by push and release
                        speedAfterLastPushRimAcc = (short) Math.max(speedAfterLastPushRimAcc, (short) Math.max(istSpeedLW, istSpeedRW));

                        // check allowed speed based on actual assist level and driver profile
                        speedAfterLastPushRimAcc = (short) Math.min(speedAfterLastPushRimAcc, allowedMaxSpeed);
                    }

                    // After the window, cruise starts at the recorded peak unless the chair is
                    // braking, too slow or already cruising; both checks run their side effects
                    // from this callback too. At exactly 500 ms neither block applies.
                    if (!checkIfBraking() && !isBelowSupLimit() && !cruiseFlag && rimPushed && directionLW == ROTATION_DIRECTION.FORWARD && directionRW == ROTATION_DIRECTION.FORWARD && (System.currentTimeMillis() - catchPeakSpeedTimerStarted > 500)) {
                        // limit to maximal allowed cruise speed
                        short newCruiseSpeed = (short) Math.min(speedAfterLastPushRimAcc, allowedMaxSpeed);
                        speedAfterLastPushRimAcc = newCruiseSpeed;

                        int newGlobalSpeed = newCruiseSpeed;
                        newGlobalSpeed = Math.min(newGlobalSpeed, allowedMaxSpeed);

                        // set the new speed
                        globalMaxSpeed = newGlobalSpeed;

                        // set cruise flag
                        cruiseFlag = true;
                        // Starts the 2000 ms grace period during which the wheel update methods
                        // ignore a drive mode that reports no cruise.
                        cruiseFlagOnSince = System.currentTimeMillis();

                        // reset for next cruise
                        rimPushed = false;
                    }
                });
                this.pushrimAccTimer.start();
            }
        } else {
            // increase global max speed by the configured acc step
            increaseSpeedByAccStep();
        }
    }

    /**
     * Braking means both wheels roll forward with the left sensor above 5 and the right below -5.
     * During cruise, the first detection schedules resetAllValues through a MyTimer created with
     * 1000, so braking stays true until then and both wheels are held at 27. Outside cruise,
     * resetAllValues runs at once and clears braking, so the call returns false.
     */
    private boolean checkIfBraking() {
        // if both wheels are forwards and they both decelerating --> braking
        if (directionLW == ROTATION_DIRECTION.FORWARD && sensorLW > DEFAULT_BRAKE_SENSOR_THRES && directionRW == ROTATION_DIRECTION.FORWARD && sensorRW < (-DEFAULT_BRAKE_SENSOR_THRES)) {
            if (!braking) {
                braking = true;

                if (cruiseFlag) {
                    // do roll out time

                    // start MyTimer
                    MyTimer rollOutTime = new MyTimer(1000, false, () -> {
                        // reset all values
                        resetAllValues();
                    });
                    rollOutTime.start();
                } else {
                    // reset all values
                    resetAllValues();
                }
            }
        }

        return braking;
    }

    private void checkIfBrakingOnlyLeftWheel() {
        // only the left wheel is braking --> turning left
        if (directionLW == ROTATION_DIRECTION.FORWARD && sensorLW > DEFAULT_BRAKE_SENSOR_THRES && directionRW == ROTATION_DIRECTION.FORWARD && sensorRW >= (-DEFAULT_BRAKE_SENSOR_THRES)) {
            // set turn left flag
            turnLeft = true;
        } else {
            turnLeft = false;
        }
    }

    private void checkIfBrakingOnlyRightWheel() {
        // only the right wheel is braking --> turning right
        if (directionLW == ROTATION_DIRECTION.FORWARD && sensorLW <= DEFAULT_BRAKE_SENSOR_THRES && directionRW == ROTATION_DIRECTION.FORWARD && sensorRW < -DEFAULT_BRAKE_SENSOR_THRES) {
            // set turn right flag
            turnRight = true;
        } else {
            turnRight = false;
        }
    }

    private boolean isBelowSupLimit() {
        // get combined speed
        int combinedSpeed = (istSpeedLW + istSpeedRW) / 2;

        // if combined speed is below sup. Limit --> switch off cruise
        boolean belowSupLimit = combinedSpeed < CRUISE_MIN_SPEED_1KMH;

        if (belowSupLimit) {
            // During cruise, switch-off is delayed by DEFAULT_OFF_DELAY_TIME through a single
            // timer whose callback ends cruise even if the speed has recovered; doCruiseAlgorithm
            // sends 0 to both wheels while the timer runs.
            if (cruiseFlag) {

                // start shut off timer
                if (!minSpeedSwitchOffTimerRunning) {
                    minSpeedSwitchOffTimerRunning = true;

                    // start shutoff timer with configured offtime timer
                    MyTimer shutOffTimer = new MyTimer(DEFAULT_OFF_DELAY_TIME, false, () -> {
                        minSpeedSwitchOffTimerRunning = false;

                        handleSpeedBelowMinThres();
                    });
                    shutOffTimer.start();
                }
            } else {
                handleSpeedBelowMinThres();
            }
        }

        return belowSupLimit;
    }

    /**
     * Ends cruise and clears the push state; a wheel below the minimum copies its speed into
     * globalMaxSpeed and the peak. The right wheel is checked last, so left 200 and right 150 give
     * 150.
     */
    private void handleSpeedBelowMinThres() {
        // reset cruise flag
        cruiseFlag = false;

        // reset other flags
        rimPushed = false;

        // reset peak speed catch timer
        catchPeakSpeedTimerStarted = System.currentTimeMillis();

        //set max speed to actual speed if it is below min cruise speed
        if (istSpeedLW < CRUISE_MIN_SPEED_1KMH) {
            globalMaxSpeed = istSpeedLW;
            speedAfterLastPushRimAcc = istSpeedLW;
        }

        if (istSpeedRW < CRUISE_MIN_SPEED_1KMH) {
            globalMaxSpeed = istSpeedRW;
            speedAfterLastPushRimAcc = istSpeedRW;
        }
    }

    /**
     * Clears the cruise speed, soll speeds, turn, brake and push state; sensor values, directions,
     * the shut-off flag and the push timer are left unchanged.
     */
    private void resetAllValues() {
        // reset cruise flag and speed
        cruiseFlag = false;
        globalMaxSpeed = 0;

        sollSpeedLW = 0;
        sollSpeedRW = 0;

        // turn assist flags
        turnLeft = false;
        turnRight = false;

        vChangeForTurnLW = 0;
        vChangeForTurnRW = 0;
        braking = false;

        speedAfterLastPushRimAcc = 0;

        catchPeakSpeedTimerStarted = System.currentTimeMillis();
        rimPushed = false;
    }

    /**
     * Stores one left-wheel sample: forward when speed is at most 138 (for example, -500 is
     * forward and 200 is backward), the speed magnitude, and the push duration times ten.
     */
    public void updateLeftWheelValues(int speed, int sensor, int pushRimDuration, DriveMode mode) {
        // write update in global wheel values
        sensorLW = sensor;

        // calculate moving direction
        directionLW = (speed - DIR_THRES) <= 0 ? ROTATION_DIRECTION.FORWARD : ROTATION_DIRECTION.BACKWARD;

        // calculate rpm
        istSpeedLW = Math.abs(speed);
        pushRimDurationLW = pushRimDuration * 10;

        // cruise is no longer active on the wheel --> stop riding
        if (cruiseFlag && (System.currentTimeMillis() - cruiseFlagOnSince) > CRUISE_OFF_DECTECTION_TIME && !mode.isCruiseActive()) {
            resetAllValues();
        }
    }

    /**
     * Mirror of the left update: forward when speed is at least -138, so 500 is forward and -200
     * is backward.
     */
    public void updateRightWheelValues(int speed, int sensor, int pushRimDuration, DriveMode mode) {
        // write update in global wheel values
        sensorRW = sensor;

        // calculate moving direction
        directionRW = (speed + DIR_THRES) >= 0 ? ROTATION_DIRECTION.FORWARD : ROTATION_DIRECTION.BACKWARD;

        // calculate RPM
        istSpeedRW = Math.abs(speed);
        pushRimDurationRW = pushRimDuration * 10;


        // cruise is no longer active on the wheel --> stop riding
        if (cruiseFlag && (System.currentTimeMillis() - cruiseFlagOnSince) > CRUISE_OFF_DECTECTION_TIME && !mode.isCruiseActive()) {
            resetAllValues();
        }
    }

    /**
     * Runs one control cycle; outside CRUISE mode it only clears the cruise flag and reports zero
     * soll speeds. The report at the end is always sent, so CruiseFragment must be available.
     */
    public void doCruiseAlgorithm() {
        if (getCommunicationMode() == M25StateMachine.M25CommunicationMode.CRUISE) {
            handleWheelInformation();

            int newLeftWheelSollSpeed = globalMaxSpeed;
            int newRightWheelSollSpeed = globalMaxSpeed;

            // calculate turn assistance
            if (turnLeft) {
                // calc change of v for turn assist
                if (timeOfFirstCurveDetection != 0) {
                    vChangeForTurnLW = calcVChangeForTurn(sensorLW, pushRimDurationLW);
                } else {
                    vChangeForTurnLW = calcVChangeForTurn(sensorLW, DEFAULT_ROLL_OUT_TIME);
                }
            } else {
                if (turnRight) {
                    if (timeOfFirstCurveDetection != 0) {
                        // turnRight implies that sensorRW is below -5, so this change is negative;
                        // the apply step below therefore still slows the right wheel.
                        vChangeForTurnRW = calcVChangeForTurn(sensorRW, pushRimDurationRW);
                    } else {
                        vChangeForTurnRW = calcVChangeForTurn(sensorRW, DEFAULT_ROLL_OUT_TIME);
                    }
                }
            }

            // applay changes of turns
            if (!turnLeft && !turnRight) {
                timeOfFirstCurveDetection = 0;
                vChangeForTurnLW = 0;
                vChangeForTurnLW = 0;
            } else {
                if (timeOfFirstCurveDetection == 0) {
                    timeOfFirstCurveDetection = System.currentTimeMillis();
                }

                // The inner wheel slows by the full change and the outer one speeds up by 20% of
                // it. For example, speed 1000, sensor 30 and duration 500 give a change of 196.7,
                // so left 803 and right 1039. An inner speed under 139 becomes 0, and the outer
                // one is capped at 2361.
                if (turnLeft) {
                    newLeftWheelSollSpeed = (int) (globalMaxSpeed - vChangeForTurnLW);
                    newRightWheelSollSpeed = (int) (globalMaxSpeed + (vChangeForTurnLW * OUTER_WHEEL_ACCELERATION));

                    newLeftWheelSollSpeed = newLeftWheelSollSpeed < (0.5 * CRUISE_MIN_SPEED_1KMH) ? 0 : newLeftWheelSollSpeed;
                    newRightWheelSollSpeed = newRightWheelSollSpeed > EMOTION_MAX_SPEED_8_5_KMH ? (int) EMOTION_MAX_SPEED_8_5_KMH : newRightWheelSollSpeed;
                } else {
                    // Same as the left turn with the sides swapped; the negative change makes the
                    // right wheel the slower one.
                    newRightWheelSollSpeed = (int) (globalMaxSpeed + vChangeForTurnRW);
                    newLeftWheelSollSpeed = (int) (globalMaxSpeed - (vChangeForTurnRW * OUTER_WHEEL_ACCELERATION));

                    newRightWheelSollSpeed = newRightWheelSollSpeed < (0.5 * CRUISE_MIN_SPEED_1KMH) ? 0 : newRightWheelSollSpeed;
                    newLeftWheelSollSpeed = newLeftWheelSollSpeed > EMOTION_MAX_SPEED_8_5_KMH ? (int) EMOTION_MAX_SPEED_8_5_KMH : newLeftWheelSollSpeed;
                }
            }

            // while braking --> fixed low speed
            if (!braking) {
                sollSpeedLW = newLeftWheelSollSpeed;
                sollSpeedRW = newRightWheelSollSpeed;
            } else {
                sollSpeedLW = 27;
                sollSpeedRW = 27;
            }


            // check if wheels are rolling forwards otherwise reset all values
            if (directionLW != ROTATION_DIRECTION.FORWARD) {
                resetAllValues();
            }

            if (directionRW != ROTATION_DIRECTION.FORWARD) {
                resetAllValues();
            }


            // if shut off timer is running --> set speed to zero
            if (minSpeedSwitchOffTimerRunning) {
                sollSpeedLW = 0;
                sollSpeedRW = 0;
            }
        } else {
            cruiseFlag = false;

            // set fixed RPM for updating remote ui
            sollSpeedLW = ZERO_RPM;
            sollSpeedRW = ZERO_RPM;
        }

        AL.e("M25", "Cruise --- RemoteOn: " + cruiseFlag + " SollSpeedLW " + sollSpeedLW + " SollSpeedRW " + sollSpeedRW);

        // send actual values to REMOTE
        if (cruiseFlag) {
            mCruiseModeInterface.didUpdateCruiseModeSpeedValues(true, new RemoteSpeedValuePair((short) (-sollSpeedLW), (short) (sollSpeedRW)));
            // checkIfBraking is called again here for the display, along with its side effects.
            CruiseFragment.getInstance().updateCruiseValues(globalMaxSpeed, allowedMaxSpeed, istSpeedLW, istSpeedRW, sollSpeedLW, sollSpeedRW, sensorLW, sensorRW, cruiseFlag, checkIfBraking(), acceleratingLeftWheel, acceleratingRightWheel, turnLeft, turnRight, pushRimDurationLW, pushRimDurationRW);
        } else {
            mCruiseModeInterface.didUpdateCruiseModeSpeedValues(false, new RemoteSpeedValuePair((short) (-istSpeedLW), (short) (istSpeedRW)));
            CruiseFragment.getInstance().updateCruiseValues(globalMaxSpeed, allowedMaxSpeed, istSpeedLW, istSpeedRW, istSpeedLW, istSpeedRW, sensorLW, sensorRW, cruiseFlag, checkIfBraking(), acceleratingLeftWheel, acceleratingRightWheel, turnLeft, turnRight, pushRimDurationLW, pushRimDurationRW);
        }
    }

    /**
     * The change is the sensor's share of 60, times globalMaxSpeed, times (1 -
     * e^(-duration/1000)), so longer pushes approach the full share. For example, sensor 30, speed
     * 1000 and duration 500 give 0.5 × 1000 × 0.393 = 196.7; above speed 1200 the change is
     * multiplied by 0.3.
     */
    private double calcVChangeForTurn(int sensor, long pushRimDuration) {
        // pwm value * speed * acceleration factor
        double vChange = (sensor / SENSOR_MAX_VAL) * (globalMaxSpeed * (1.0 - Math.pow(Math.E, pushRimDuration * -0.1 * 0.01)));

        // always reduce turn intensity at higher speeds
        if (globalMaxSpeed > TURN_SPEED_THRES) {
            vChange *= REDUCED_TURN_INTENSITY_FACTOR;
        }

        return vChange;
    }

    public M25StateMachine.M25CommunicationMode getCommunicationMode() {
        return m25CommunicationMode;
    }

    /**
     * Leaving CRUISE clears the speed, sensor, direction and flag state and discards the push
     * timer, so the next push creates a fresh one; allowedMaxSpeed and the recorded peak are kept.
     */
    public void setOperationMode(M25StateMachine.M25CommunicationMode communicationMode) {
        m25CommunicationMode = communicationMode;

        if (communicationMode != M25StateMachine.M25CommunicationMode.CRUISE) {
            // reset all values
            globalMaxSpeed = 0;
            sensorLW = 0;
            sensorRW = 0;
            directionLW = ROTATION_DIRECTION.FORWARD;
            directionRW = ROTATION_DIRECTION.FORWARD;
            istSpeedRW = 0;
            istSpeedLW = 0;
            cruiseFlag = false;
            minSpeedSwitchOffTimerRunning = false;
            rimPushed = false;
            turnLeft = false;
            turnRight = false;

            if (Cruise.pushrimAccTimer != null) {
                Cruise.pushrimAccTimer.stopTimer();
                Cruise.pushrimAccTimer = null;
            }
        }
    }

    public int getAllowedMaxSpeed() {
        return allowedMaxSpeed;
    }

    public void setAllowedMaxSpeed(int allowedMaxSpeed) {
        this.allowedMaxSpeed = allowedMaxSpeed;
    }

    private enum ROTATION_DIRECTION {
        FORWARD,
        BACKWARD,
    }

    /**
     * Receives each cycle's speed pair; isRemoteSpeedAbsolute is true only while cruise is on.
     */
    public interface CruiseInterface {
        // called when a new speed value pair is sended
        void didUpdateCruiseModeSpeedValues(boolean isRemoteSpeedAbsolute, RemoteSpeedValuePair sollValues);
    }
}
