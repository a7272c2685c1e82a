package de.synevia.emotion_m25.parameters;

/**
 * Ordering ignores developmentState and compares only the zero-padded numeric parts.
 */
public class SWVersion implements Comparable<SWVersion> {
	
	// format: state character followed by VV.RRR.TTT
	char developmentState = ' ';
	short version = 0;
	short revision = 0;	
	short testVersion = 0;
	
	public SWVersion(char developmentState, short version, short revision, short testVersion) {
		this.developmentState = developmentState;
		this.version = version;
		this.revision = revision;
		this.testVersion = testVersion;
	}
	
	
	@Override
	public String toString() {
		// Example: 'R', 1, 2, 3 gives "R01.002.003".
		return this.developmentState + String.format("%02d.%03d.%03d", this.version, this.revision, this.testVersion);
	}
	
	// ////////////////////////////////////////
	//
	// Getters and Setters:
	//
	// ////////////////////////////////////////
	/**
	 * @return the development_state
	 */
	public char getDevelopmentState() {
		return developmentState;
	}
	/**
	 * @param developmentState the development_state to set
	 */
	public void setDevelopmentState(char developmentState) {
		this.developmentState = developmentState;
	}
	/**
	 * @return the version
	 */
	public short getVersion() {
		return version;
	}
	/**
	 * @param value the version to set
	 */
	public void setVersion(byte value) {
		// The byte is sign-extended, so values above 127 become negative.
		this.version = (short) value;
	}
	/**
	 * @return the revision
	 */
	public short getRevision() {
		return revision;
	}
	/**
	 * @param value the revision to set
	 */
	public void setRevision(byte value) {
		this.revision = (short) value;
	}
	/**
	 * @return the test_version
	 */
	public short getTestVersion() {
		return testVersion;
	}
	/**
	 * @param value the test_version to set
	 */
	public void setTestVersion(byte value) {
		this.testVersion = (short) value;
	}
	
	@Override
	public int compareTo(SWVersion another) {
		// The string comparison is numeric only while the parts fit their pad widths; a version of
		// 100 or more, or a negative value, sorts wrongly.
		return String.format("%02d.%03d.%03d", this.version, this.revision, this.testVersion).compareTo(String.format("%02d.%03d.%03d", another.getVersion(), another.getRevision(), another.getTestVersion()));
	}
}
