package de.synevia.emotion_m25.parameters;

/**
 * Date and time of a wheel's real time clock, to the minute.
 */
public class RTCTime {

	private short year;
	private byte month;
	private byte day;
	private byte hour;
	private byte minute;

	public RTCTime(short year, byte month, byte day, byte hour, byte minute) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.hour = hour;
		this.minute = minute;
	}

	public int getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public int getHour() {
		return hour;
	}

	public int getMinute() {
		return minute;
	}
}
