/*
 * Holds three drive flags (auto hold, cruise and remote) and converts them to and from one byte,
 * with auto hold in bit 0, cruise in bit 1 and remote in bit 2. The byte constructor decodes the
 * flags through the private static bit tests, and byteValue encodes them back. Equality compares
 * the three flags.
 */
package de.synevia.emotion_m25.parameters;

public class DriveMode {
	
	private static final byte REMOTE_BIT_MASK = (byte)0x4;
	private static final byte CRUISE_BIT_MASK = (byte)0x2;
	private static final byte AUTO_HOLD_BIT_MASK = (byte)0x1;

	private boolean cruiseActive;
	private boolean autoHoldActive;
	private boolean remoteActive;
	
	
	public DriveMode(boolean autoHoldActive, boolean cruiseActive, boolean remoteActive) {
		this.autoHoldActive = autoHoldActive;
		this.cruiseActive = cruiseActive;
		this.remoteActive = remoteActive;
	}
	
	public DriveMode() {
		this.autoHoldActive = false;
		this.cruiseActive = false;
		this.remoteActive = false;
	}
	
	/**
	 * Bits outside the three masks are ignored: 0xFF decodes to all three flags set, and byteValue
	 * then gives 0x07.
	 */
	public DriveMode(byte values) {
		super();
		this.remoteActive = isRemoteActive(values);
		this.autoHoldActive = isAutoHoldActive(values);
		this.cruiseActive = isCruiseActive(values);
	}
	
	/**
	 * Example: with remote and cruise active and auto hold off, the result is 0x4 | 0x2 = 0x06.
	 */
	public byte byteValue() {
		byte b = 0;
		if (autoHoldActive)
			b |= AUTO_HOLD_BIT_MASK;
		if (remoteActive)
			b |= REMOTE_BIT_MASK;
		if (cruiseActive)
			b |= CRUISE_BIT_MASK;
		return b;
	}
	
	public boolean isAutoHoldActive() {
		return autoHoldActive;
	}

	public void setAutoHoldActive(boolean autoHoldActive) {
		this.autoHoldActive = autoHoldActive;
	}

	public boolean isCruiseActive() {
		return cruiseActive;
	}

	public void setCruiseActive(boolean cruiseActive) {
		this.cruiseActive = cruiseActive;
	}

	public boolean isRemoteActive() {
		return remoteActive;
	}

	public void setRemoteActive(boolean remoteActive) {
		this.remoteActive = remoteActive;
	}

    @Override
    public boolean equals(Object obj) {
        DriveMode driveMode = null;
        boolean isValid = false;
	    // For null or any other type isValid stays false, so the short-circuit skips the flag
	    // comparisons on the null driveMode.
	    if (obj != null && obj instanceof DriveMode) {
            driveMode = (DriveMode) obj;
            isValid = true;
        }
        return isValid &&
                driveMode.isRemoteActive() == this.remoteActive &&
                driveMode.isCruiseActive() == this.cruiseActive &&
                this.autoHoldActive == driveMode.isAutoHoldActive();
    }

    private static boolean isRemoteActive(byte b) {
		return (b & REMOTE_BIT_MASK) == REMOTE_BIT_MASK;
	}
	
	private static boolean isAutoHoldActive(byte b) {
		return (b & AUTO_HOLD_BIT_MASK) == AUTO_HOLD_BIT_MASK;
	}

	private static boolean isCruiseActive(byte b) {
		return (b & CRUISE_BIT_MASK) == CRUISE_BIT_MASK;
	}
	
}
