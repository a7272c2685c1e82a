package de.synevia.gpx.simple;

/**
 * Name and text of one sub-element that GPXCreator writes.
 */
public class NodeValue {

	private String mNodeName;
	private String mValue;

	public NodeValue(String nodeName, String value) {
		mNodeName = nodeName;
		mValue = value;
	}

	public String getNodeName() {
		return mNodeName;
	}

	public String getValue() {
		return mValue;
	}
}
