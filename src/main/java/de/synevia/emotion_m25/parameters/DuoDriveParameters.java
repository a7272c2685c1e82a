/*
 * Holds three settings: mounting side, speed sensibility and steering dynamic. createDefault gives
 * RIGHT, 3 and NORMAL. clone gives an independent copy that can be edited while the original is
 * kept, and equals compares all three values, so an edited copy can be checked against its
 * original.
 */
package de.synevia.emotion_m25.parameters;

public class DuoDriveParameters {

    /**
     * The range 0 to 4 matches the ordinals of the five SteeringDynamic constants, with MIN at 0
     * and MAX at 4.
     */
    public static final int MIN_STEERING_DYNAMIC = 0;
    public static final int MAX_STEERING_DYNAMIC = 4;

    private static final int DEFAULT_SPEED_SENSIBILITY = 3;

    public enum SteeringDynamic {
        MIN,
        LOW,
        NORMAL,
        HIGH,
        MAX
    }

    public enum MountingSide {
        UNKNOWN,
        RIGHT,
        LEFT
    }

    private int speedSensibility;
    private SteeringDynamic steeringDynamic;
    private MountingSide mountingSide;

    /**
     * Neither the constructor nor the setter applies this range, so speed sensibility is stored as
     * given.
     */
    public static final int MIN_SPEED_SENSIBILITY = 1;
    public static final int MAX_SPEED_SENSIBILITY = 10;


    public DuoDriveParameters(MountingSide mountingSide, int speedSensibility, SteeringDynamic steeringDynamic) {
        super();
        this.speedSensibility = speedSensibility;
        this.mountingSide = mountingSide;
        this.steeringDynamic = steeringDynamic;
    }

    public static DuoDriveParameters createDefault() {
        DuoDriveParameters p = new DuoDriveParameters(MountingSide.RIGHT, DEFAULT_SPEED_SENSIBILITY, SteeringDynamic.NORMAL);
        return p;
    }

    /**
     * The fields are two enum constants and an int, so the copy shares no mutable state with this
     * object.
     */
    @Override
    public DuoDriveParameters clone() {
        return new DuoDriveParameters(mountingSide, speedSensibility, steeringDynamic);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof DuoDriveParameters) {
            DuoDriveParameters compW = (DuoDriveParameters)o;
            // Throws NullPointerException if this object's steering dynamic or mounting side is
            // null.
            if (this.steeringDynamic.equals(compW.steeringDynamic) &&
                    this.mountingSide.equals(compW.mountingSide) &&
                    this.speedSensibility == compW.speedSensibility) {
                return true;
            }
        }
        return false;
    }

    public int getSpeedSensibility() {
        return speedSensibility;
    }

    public void setSpeedSensibility(int speedSensibility) {
        this.speedSensibility = speedSensibility;
    }

    public MountingSide getMountingSide() {
        return mountingSide;
    }

    public void setMountingSide(MountingSide mountingSide) {
        this.mountingSide = mountingSide;
    }

    public SteeringDynamic getSteeringDynamic() {
        return steeringDynamic;
    }

    public void setSteeringDynamic(SteeringDynamic steeringDynamic) {
        this.steeringDynamic = steeringDynamic;
    }
}
