package de.synevia.websync;

/**
 * A text form field: name and value, sent as one part of a POST.
 */
public class NameValuePair {

	private String name;
	private String value;

	public NameValuePair(String name, String value){
		this.name = name;
		this.value = value;
	}

	public String getName(){
		return name;
	}

	public String getValue(){
		return value;
	}
}
