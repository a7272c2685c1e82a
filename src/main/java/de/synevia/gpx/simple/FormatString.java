package de.synevia.gpx.simple;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared formats of GPXCreator. US symbols, so the decimal separator is always a point; times are
 * written as GPX (xsd:dateTime) in UTC.
 */
public class FormatString {

	public static final DecimalFormat sixDecimalUS = new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));

	public static final DecimalFormat twoDecimalUS = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));

	public static final SimpleDateFormat dateFormatUS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

	static {
		dateFormatUS.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
}
