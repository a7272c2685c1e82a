/*
 * Builds a GPX 1.1 XML document in memory with the DOM API and writes it either to a file or, in
 * chunks, to the Android log. The constructor creates the gpx root and its metadata element.
 * Callers then open tracks or waypoints and add points to them. Each add method writes into
 * whichever trk, trkseg, trkpt, wpt or extensions element was opened most recently, so those
 * fields are shared state and call order matters: open a waypoint before any waypoint add call,
 * and add a trkpt before any trkpt add call. Both write methods stamp the metadata with the
 * current time once, then serialize the document with two-space indentation.
 */
package de.synevia.gpx.simple;

import android.location.Location;
import android.util.Log;

import java.io.File;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Each instance builds one DOM document, created in the constructor, and every add method appends
 * to it.
 */
public class GPXCreator {

	/**
	 * Read only by createDomMeta, where it decides whether an author element is written.
	 */
	private String mAuthor = null;

	/**
	 * Set once by createDomMeta, and every builder method creates its nodes through it; it stays
	 * null if createDomMeta catches a ParserConfigurationException.
	 */
	private Document mDocument = null;
	private Element mMetaDataElement = null;
	private Element mGpxElement = null;
	/**
	 * Replaced by each open call; addTrkptElement treats null here as the signal to open a first
	 * track.
	 */
	private Element mTrkElement = null;
	/**
	 * Current waypoint, null until openAndAddNewWpt runs; every waypoint add method appends to it.
	 */
	private Element mWptElement = null;
	/**
	 * Target of addTrkptElement, and always set together with mTrkElement by both open methods.
	 */
	private Element mTrksegElement = null;
	/**
	 * Latest track point; the trkpt add methods append here, so addTrkptElement must have run at
	 * least once.
	 */
	private Element mTrkpt = null;
	/**
	 * Extensions block of the current trkpt, created lazily on the first extension call;
	 * addTrkptElement resets it so each point gets its own block.
	 */
	private Element mExtensions = null;
	/**
	 * Same lazy extensions block, but for the current waypoint; openAndAddNewWpt resets it.
	 */
	private Element mWptExtensions = null;
	
	/**
	 * Keeps the metadata time element to a single copy when the document is written more than
	 * once; the time then reflects the first write.
	 */
	private boolean timestampAlreadyAdded = false;
	
	/**
	 * Keys for MMI values; both addMMIElementToMetadata and addMMIElementToTrkptExtension map each
	 * constant to a fixed element name prefixed with mmi_.
	 */
	public enum MMITag{
		SOC,
		FULL_CHARGE_CAPACITY,
		SUPPORT,
		SUPPORT_LEVEL,
		AGILITY,
		TORQUE,
		OVERRUN_DISTANCE,
		SPEED,
		BRAKE_ASSISTANT,
		DRIVE_MODE,
		HR_SETPOINT,
		OPERATION_MODE,
		HR_MODE
	}
	
	/**
	 * A null or empty author leaves metadata without an author element.
	 */
	public GPXCreator(String author) {
		mAuthor = author;
		createDomMeta();		
	}
	
	/**
	 * Namespace declarations are added as ordinary attributes named xmlns and xmlns:xsi, which the
	 * serializer writes out as written.
	 */
	private void createDomMeta() {
		try {

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

			mDocument = documentBuilder.newDocument();
			
			mGpxElement = mDocument.createElement("gpx");
			mDocument.appendChild(mGpxElement);

			Attr attr = mDocument
					.createAttribute("xmlns");
			attr.setValue("http://www.topografix.com/GPX/1/1");

			Attr attr2 = mDocument
					.createAttribute("creator");
			attr2.setValue("de.synevia.gpx.Writer");
			
			Attr attr3 = mDocument
					.createAttribute("version");
			attr3.setValue("1.1");
			
			Attr attr4 = mDocument
					.createAttribute("xmlns:xsi");
			attr4.setValue("http://www.w3.org/2001/XMLSchema-instance");
			
			Attr attr5 = mDocument
					.createAttribute("xsi:schemaLocation");
			attr5.setValue("http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd");
			
			mGpxElement.setAttributeNode(attr);
			mGpxElement.setAttributeNode(attr2);
			mGpxElement.setAttributeNode(attr3);
			mGpxElement.setAttributeNode(attr4);
			mGpxElement.setAttributeNode(attr5);
	
			mMetaDataElement = mDocument.createElement("metadata");
			mGpxElement.appendChild(mMetaDataElement);
								
			// Uses the three-argument overload, giving author with a nested name child.
			if(mAuthor != null && mAuthor.length() > 0){				
				addElementToMetadata("author", "name", mAuthor);		
			}			
			
		} catch (ParserConfigurationException e) {
			// Only the stack trace is printed, and the constructor still returns normally.
			e.printStackTrace();
		}
	}
	
	/**
	 * Each call starts a new trk, not just a new segment in the current one; earlier tracks stay
	 * in the document, and later trkpts go into this segment.
	 */
	public void openNewTrkSeg(){
		
		mTrkElement = mDocument.createElement("trk");
		mGpxElement.appendChild(mTrkElement);
		
		mTrksegElement = mDocument.createElement("trkseg");		
		mTrkElement.appendChild(mTrksegElement);
	}
	
	/**
	 * The name is placed before trkseg inside trk; a null name omits the element, while an empty
	 * string gives an empty name element.
	 */
	public void openNewTrkSegWithName(String routeName){
		
		mTrkElement = mDocument.createElement("trk");
		mGpxElement.appendChild(mTrkElement);
		
		if(routeName != null){			
			Element nameElement = mDocument.createElement("name");
			mTrkElement.appendChild(nameElement);
			nameElement.appendChild(mDocument.createTextNode(routeName));		
		}
		
		mTrksegElement = mDocument.createElement("trkseg");		
		mTrkElement.appendChild(mTrksegElement);		
	}
	
	/**
	 * Waypoints are appended directly under gpx, so their position relative to trk elements
	 * follows call order. Only lat, lon and a time child are attached here.
	 */
	public void openAndAddNewWpt(Location location){

		mWptElement = mDocument.createElement("wpt");
		mGpxElement.appendChild(mWptElement);
		
		Attr latAttr = mDocument
				.createAttribute("lat");

		Attr lonAttr = mDocument
				.createAttribute("lon");


		Element altElement = mDocument.createElement("ele");
		Element timeElement = mDocument.createElement("time");	
		Element speedElement = mDocument.createElement("speed");

		// A null location writes "0" for every value, including the time text.
		if(location != null){
			latAttr.setValue(FormatString.sixDecimalUS.format(location.getLatitude()));
			lonAttr.setValue(FormatString.sixDecimalUS.format(location.getLongitude()));			
	
				altElement.appendChild(mDocument.createTextNode(FormatString.twoDecimalUS.format(location.getAltitude())));
			
			timeElement.appendChild(mDocument.createTextNode(FormatString.dateFormatUS.format(new Date(location.getTime()))));
			speedElement.appendChild(mDocument.createTextNode(FormatString.twoDecimalUS.format(location.getSpeed())));
		}else{
			latAttr.setValue("0");
			lonAttr.setValue("0");
			altElement.appendChild(mDocument.createTextNode("0"));
			timeElement.appendChild(mDocument.createTextNode("0"));
			speedElement.appendChild(mDocument.createTextNode("0"));
		}

		mWptElement.setAttributeNode(latAttr);
		mWptElement.setAttributeNode(lonAttr);		
	
		mWptElement.appendChild(timeElement);		
		// Cleared so that the first extension call on this new waypoint creates a fresh extensions
		// element.
		mWptExtensions = null;
	}
	
	/**
	 * Children of a waypoint appear in call order after its time element, so the caller controls
	 * element ordering.
	 */
	public void addNameToWpt(String name){
		Element nameElement = mDocument.createElement("name");
		nameElement.appendChild(mDocument.createTextNode(name));	
		mWptElement.appendChild(nameElement);
	}
	
	public void addSymToWpt(String name){
		Element symElement = mDocument.createElement("sym");
		symElement.appendChild(mDocument.createTextNode(name));	
		mWptElement.appendChild(symElement);
	}
	
	public void addTypeToWpt(String type){
		Element typeElement = mDocument.createElement("type");
		typeElement.appendChild(mDocument.createTextNode(type));	
		mWptElement.appendChild(typeElement);
	}
	
	public void addDescToWpt(String desc){
		Element descElement = mDocument.createElement("desc");
		descElement.appendChild(mDocument.createTextNode(desc));	
		mWptElement.appendChild(descElement);
	}
	
	public void addElementToWpt(String nodeName, String nodeValue){		
		Element element = mDocument.createElement(nodeName);
		element.appendChild(mDocument.createTextNode(nodeValue));	
		mWptElement.appendChild(element);
	}
	
	/**
	 * The first call for a waypoint creates its extensions element and later calls reuse it, so
	 * all extension children of one waypoint share one block.
	 */
	public void addElementToWptExtensions(String nodeName, String nodeValue){
		if(mWptExtensions == null) {
			mWptExtensions = mDocument.createElement("extensions");
			mWptElement.appendChild(mWptExtensions);
		}
		
		Element element = mDocument.createElement(nodeName);
		element.appendChild(mDocument.createTextNode(nodeValue));	
		mWptExtensions.appendChild(element);
	}
	
	/**
	 * Produces elementName with a single subElementName child holding the value; each call adds a
	 * new outer element even when the name repeats.
	 */
	public void addElementToWpt(String elementName, String subElementName, String subElementValue){
		Element element = mDocument.createElement(elementName);
		mWptElement.appendChild(element);
		
		Element subElement = mDocument.createElement(subElementName);
		subElement.appendChild(mDocument.createTextNode(subElementValue));	
		element.appendChild(subElement);		
	}
	
	public void addElementToWptExtensions(String elementName, String subElementName, String subElementValue){
		if(mWptExtensions == null) {
			mWptExtensions = mDocument.createElement("extensions");
			mWptElement.appendChild(mWptExtensions);
		}
		
		Element element = mDocument.createElement(elementName);
		mWptExtensions.appendChild(element);
		
		Element subElement = mDocument.createElement(subElementName);
		subElement.appendChild(mDocument.createTextNode(subElementValue));	
		element.appendChild(subElement);		
	}
	
	/**
	 * For example, pairs (a,1) and (b,2) give elementName containing a=1 then b=2; an empty list
	 * yields an empty element.
	 */
	public void addElementToWpt(String elementName, List<NodeValue> subElements){
		Element element = mDocument.createElement(elementName);
		mWptElement.appendChild(element);
		
		for( NodeValue nodeValue : subElements){					
			Element subElement = mDocument.createElement(nodeValue.getNodeName());
			subElement.appendChild(mDocument.createTextNode(nodeValue.getValue()));	
			element.appendChild(subElement);					
		}
	}
	
	public void addElementToWptExtensions(String elementName, List<NodeValue> subElements){
		if(mWptExtensions == null) {
			mWptExtensions = mDocument.createElement("extensions");
			mWptElement.appendChild(mWptExtensions);
		}
		
		Element element = mDocument.createElement(elementName);
		mWptExtensions.appendChild(element);
		
		for( NodeValue nodeValue : subElements){					
			Element subElement = mDocument.createElement(nodeValue.getNodeName());
			subElement.appendChild(mDocument.createTextNode(nodeValue.getValue()));	
			element.appendChild(subElement);					
		}
	}
	
	/**
	 * Metadata children are appended in call order, after the author element if one exists.
	 */
	public void addElementToMetadata(String nodeKey, String nodeValue){
		
		Element element = mDocument.createElement(nodeKey);
		element.appendChild(mDocument.createTextNode(nodeValue));	
		mMetaDataElement.appendChild(element);		
	}
	
	/**
	 * Unlike the trkpt variant, there is no null check, so a null tag makes the enum switch throw
	 * NullPointerException.
	 */
	public void addMMIElementToMetadata(MMITag mmiTag, String mmiValue){
		
		switch(mmiTag){
		case SOC:
			addElementToMetadata("mmi_soc_percentage", mmiValue);
			break;
		case FULL_CHARGE_CAPACITY:
			addElementToMetadata("mmi_full_charge_capa", mmiValue);
			break;			
		case SUPPORT:
			addElementToMetadata("mmi_support", mmiValue);
			break;
		case SUPPORT_LEVEL:
			addElementToMetadata("mmi_support_level", mmiValue);
			break;
		case AGILITY:
			addElementToMetadata("mmi_agility", mmiValue);
			break;
		case TORQUE:
			addElementToMetadata("mmi_torque", mmiValue);
			break;
		case OVERRUN_DISTANCE:
			addElementToMetadata("mmi_overrun_distance", mmiValue);
			break;
		case SPEED:
			addElementToMetadata("mmi_speed", mmiValue);
			break;
		case BRAKE_ASSISTANT:
			addElementToMetadata("mmi_break_assist", mmiValue);
			break;	
		case DRIVE_MODE:
			addElementToMetadata("mmi_drive_mode", mmiValue);
			break;
		case HR_SETPOINT:
			addElementToMetadata("mmi_hr_setpoint", mmiValue);
			break;
		case OPERATION_MODE:
			addElementToMetadata("mmi_operation_mode", mmiValue);
			break;
		case HR_MODE:
			addElementToMetadata("mmi_hr_mode", mmiValue);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Two-level metadata entry, such as author with a name child.
	 */
	public void addElementToMetadata(String elementName, String subElementName, String subElementValue){
		Element element = mDocument.createElement(elementName);
		mMetaDataElement.appendChild(element);
		
		Element subElement = mDocument.createElement(subElementName);
		subElement.appendChild(mDocument.createTextNode(subElementValue));	
		element.appendChild(subElement);		
	}
			
	/**
	 * Opens an unnamed track first if none exists yet. The flags choose which children are
	 * written, in the order ele, speed, time; a null location writes "0" for all of them.
	 */
	public void addTrkptElement(Location location, boolean addSpeed, boolean addElevation, boolean addTimestamp){

		if(mTrkElement == null) {	
			this.openNewTrkSeg();
		}
		
		// The point is attached before its attributes are filled, which DOM allows.
		mTrkpt =  mDocument.createElement("trkpt");
		mTrksegElement.appendChild(mTrkpt);
		
		Attr latAttr = mDocument
				.createAttribute("lat");

		Attr lonAttr = mDocument
				.createAttribute("lon");


		Element altElement = mDocument.createElement("ele");
		Element timeElement = mDocument.createElement("time");	
		Element speedElement = mDocument.createElement("speed");

		if(location != null){
			latAttr.setValue(FormatString.sixDecimalUS.format(location.getLatitude()));
			lonAttr.setValue(FormatString.sixDecimalUS.format(location.getLongitude()));			
	
				altElement.appendChild(mDocument.createTextNode(FormatString.twoDecimalUS.format(location.getAltitude())));
			
			timeElement.appendChild(mDocument.createTextNode(FormatString.dateFormatUS.format(new Date(location.getTime()))));
			speedElement.appendChild(mDocument.createTextNode(FormatString.twoDecimalUS.format(location.getSpeed())));
		}else{
			latAttr.setValue("0");
			lonAttr.setValue("0");
			altElement.appendChild(mDocument.createTextNode("0"));
			timeElement.appendChild(mDocument.createTextNode("0"));
			speedElement.appendChild(mDocument.createTextNode("0"));
		}

		mTrkpt.setAttributeNode(latAttr);
		mTrkpt.setAttributeNode(lonAttr);		
	
		if(addElevation)
			mTrkpt.appendChild(altElement);
		
		if(addSpeed)
			mTrkpt.appendChild(speedElement);

		if(addTimestamp)			
				mTrkpt.appendChild(timeElement);		
		
		// Ensures the next extension call creates a block under this new point instead of reusing
		// the previous point's block.
		mExtensions = null;
	}
	
	/**
	 * The double goes through the twoDecimalUS formatter before the string overload.
	 */
	public void addMMIElementToTrkptExtension(MMITag mmiTag, double mmiValue) {
		
		addMMIElementToTrkptExtension(mmiTag, FormatString.twoDecimalUS.format(mmiValue));
	}
	
	/**
	 * For example, 42 becomes the text "42".
	 */
	public void addMMIElementToTrkptExtension(MMITag mmiTag, int mmiValue) {
		
		addMMIElementToTrkptExtension(mmiTag, String.valueOf(mmiValue));
	}
	
	public void addMMIElementToTrkptExtension(MMITag mmiTag, String mmiValue) {
		
		// A null tag or value is ignored silently instead of adding an element.
		if(mmiValue == null || mmiTag == null) return;
		
		if(mExtensions == null) {
			mExtensions = mDocument.createElement("extensions");
			mTrkpt.appendChild(mExtensions);
		}
		
		
		switch(mmiTag){
		case SOC:
			addElementToTrkptExtensions("mmi_soc_percentage", mmiValue);
			break;
		case FULL_CHARGE_CAPACITY:
			addElementToTrkptExtensions("mmi_full_charge_capa", mmiValue);
			break;			
		case SUPPORT:
			addElementToTrkptExtensions("mmi_support", mmiValue);
			break;
		case SUPPORT_LEVEL:
			addElementToTrkptExtensions("mmi_support_level", mmiValue);
			break;
		case AGILITY:
			addElementToTrkptExtensions("mmi_agility", mmiValue);
			break;
		case TORQUE:
			addElementToTrkptExtensions("mmi_torque", mmiValue);
			break;
		case OVERRUN_DISTANCE:
			addElementToTrkptExtensions("mmi_overrun_distance", mmiValue);
			break;
		case SPEED:
			addElementToTrkptExtensions("mmi_speed", mmiValue);
			break;
		case BRAKE_ASSISTANT:
			addElementToTrkptExtensions("mmi_break_assist", mmiValue);
			break;	
		case DRIVE_MODE:
			addElementToTrkptExtensions("mmi_drive_mode", mmiValue);
			break;
		case HR_SETPOINT:
			addElementToTrkptExtensions("mmi_hr_setpoint", mmiValue);
			break;
		case OPERATION_MODE:
			addElementToTrkptExtensions("mmi_operation_mode", mmiValue);
			break;
		case HR_MODE:
			addElementToTrkptExtensions("mmi_hr_mode", mmiValue);
			break;
		default:
			break;
		}
	}

	/**
	 * If extensions already exist on the point, this element lands after them, because children
	 * follow call order.
	 */
	public void addElementToTrkpt(String nodeKey, String nodeValue){
		
		Element element = mDocument.createElement(nodeKey);
		element.appendChild(mDocument.createTextNode(nodeValue));	
		mTrkpt.appendChild(element);		
	}
	
	/**
	 * Shares the lazily created block with every other trkpt extension call for the same point.
	 */
	public void addElementToTrkptExtensions(String nodeKey, String nodeValue){
		if(mExtensions == null) {
			mExtensions = mDocument.createElement("extensions");
			mTrkpt.appendChild(mExtensions);
		}
		
		Element element = mDocument.createElement(nodeKey);
		element.appendChild(mDocument.createTextNode(nodeValue));	
		mExtensions.appendChild(element);		
	}
	
	/**
	 * Adds a new outer element on each call, directly under the point and outside extensions.
	 */
	public void addElementToTrkpt(String elementName, String subElementName, String subElementValue){
		Element element = mDocument.createElement(elementName);
		mTrkpt.appendChild(element);
		
		Element subElement = mDocument.createElement(subElementName);
		subElement.appendChild(mDocument.createTextNode(subElementValue));	
		element.appendChild(subElement);		
	}
	
	public void addElementToTrkptExtensions(String elementName, String subElementName, String subElementValue){
		if(mExtensions == null) {
			mExtensions = mDocument.createElement("extensions");
			mTrkpt.appendChild(mExtensions);
		}
		
		Element element = mDocument.createElement(elementName);
		mExtensions.appendChild(element);
		
		Element subElement = mDocument.createElement(subElementName);
		subElement.appendChild(mDocument.createTextNode(subElementValue));	
		element.appendChild(subElement);		
	}
	
	public void addElementToTrkpt(String elementName, List<NodeValue> subElements){
		Element element = mDocument.createElement(elementName);
		mTrkpt.appendChild(element);
		
		for( NodeValue nodeValue : subElements){					
			Element subElement = mDocument.createElement(nodeValue.getNodeName());
			subElement.appendChild(mDocument.createTextNode(nodeValue.getValue()));	
			element.appendChild(subElement);					
		}
	}
	
	/**
	 * Same shape as the list variant of addElementToTrkpt, but placed inside the point's
	 * extensions block.
	 */
	public void addElementToTrkptExtensions(String elementName, List<NodeValue> subElements){
		if(mExtensions == null) {
			mExtensions = mDocument.createElement("extensions");
			mTrkpt.appendChild(mExtensions);
		}
		Element element = mDocument.createElement(elementName);
		mExtensions.appendChild(element);
		
		for( NodeValue nodeValue : subElements){					
			Element subElement = mDocument.createElement(nodeValue.getNodeName());
			subElement.appendChild(mDocument.createTextNode(nodeValue.getValue()));	
			element.appendChild(subElement);					
		}
	}
	
	/**
	 * Written as a plain decimal integer in a heart_rate element inside extensions.
	 */
	public void addHeartRateToTrkptExtensions(int hr) {
		
		if(mExtensions == null) {
			mExtensions = mDocument.createElement("extensions");
			mTrkpt.appendChild(mExtensions);
		}
		Element element = mDocument.createElement("heart_rate");
		element.appendChild(mDocument.createTextNode(Integer.toString(hr)));	
		mExtensions.appendChild(element);
	}
	
	/**
	 * The raw long is written unchanged, for example 1500 becomes "1500"; no date formatting is
	 * applied.
	 */
	public void addPhoneTimeToTrkptExtensions(long time) {
		
		if(mExtensions == null) {
			mExtensions = mDocument.createElement("extensions");
			mTrkpt.appendChild(mExtensions);
		}
		Element element = mDocument.createElement("phone_time");
		element.appendChild(mDocument.createTextNode(Long.toString(time)));	
		mExtensions.appendChild(element);
	}
			
	/**
	 * Serializes the whole document to the file, adding a .gpx suffix and creating missing folders
	 * as needed. Transformer failures are rethrown as IllegalStateException.
	 */
	public void writeToFile(File file){

		try {
			
			if(timestampAlreadyAdded == false){
				addElementToMetadata("time", FormatString.dateFormatUS.format(new Date(System.currentTimeMillis())));
				timestampAlreadyAdded = true;
			}
			
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			// Two-space indentation is requested through the Apache xslt indent-amount output
			// property.
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(mDocument);
		
			// With no dot in the name, lastIndexOf returns -1 and the whole name becomes the
			// ending, so "track" becomes "track.gpx". The comparison is case-sensitive, so "a.GPX"
			// becomes "a.GPX.gpx".
			String ending = file.getName().substring(file.getName().lastIndexOf(".") + 1, 
					file.getName().length());
						
			if(ending != null && ending.equals("gpx") == false) {
				file = new File(file.getAbsoluteFile() + ".gpx");
			}
			
			// The parent folder is cut at the last separator of the absolute path, for example
			// "/sdcard/trips/a.gpx" gives "/sdcard/trips".
			File folder = new File(file.getAbsolutePath().substring(0,file.getAbsolutePath()
					.lastIndexOf(File.separator)));
			
			// mkdirs creates the folder together with any missing parent folders.
			if(!folder.exists()) folder.mkdirs();
			
			StreamResult result = new StreamResult(file);
			transformer.transform(source, result);

		} catch (TransformerConfigurationException e) {
			// Configuration and transform errors become unchecked exceptions, unlike writeToLog,
			// which only prints them.
			throw new IllegalStateException(e);
		} catch (TransformerException e) {
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Serializes to a string and logs it at error level under the TRACKING tag, adding the
	 * metadata time first if it is missing.
	 */
	public void writeToLog() {
		try {
			
			if(timestampAlreadyAdded == false){
				addElementToMetadata("time", FormatString.dateFormatUS.format(new Date(System.currentTimeMillis())));
				timestampAlreadyAdded = true;
			}
			
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");
			DOMSource source = new DOMSource(mDocument);
		
			StringWriter sw = new StringWriter();
			StreamResult result = new StreamResult(sw);
			transformer.transform(source, result);
			
			StringBuffer sb = sw.getBuffer();
			final String xmlText = sb.toString();
			
			// log output is split into chunks of 1000 characters
			for(int i=0; i<=xmlText.length()/1000; i++){
				// For a length of 2500, i runs 0 to 2, giving chunks 0–1000, 1000–2000 and
				// 2000–2500. For a length of exactly 2000, the last pass logs an empty substring.
				final int start = i*1000;
				int end = (i+1)*1000;
				 // Clamps the last chunk so substring does not run past the end.
				 if(end > xmlText.length()){
					 end = xmlText.length();
				 }
				Log.e("TRACKING", xmlText.substring(start, end));
			}

		} catch (TransformerConfigurationException e) {
			// Errors are printed as stack traces, and nothing is logged for that call.
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	
	
}
