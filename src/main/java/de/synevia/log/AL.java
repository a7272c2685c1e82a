/*
 * Wraps android.util.Log in level methods that prefix each message with the caller's simple class
 * name and line, as "(Foo.java:42) - msg". Each public method first tests its level flag. Only
 * then does prependCallLocation read the caller's frame from a fresh stack trace, and
 * extractClassName shortens that frame's class name. Overloads without a tag use DEFAULT_TAG.
 */
package de.synevia.log;

import android.util.Log;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Logger for activity
 * 
 *
 */
public final class AL {
	private static final String DEFAULT_TAG = "M25";
	/**
	 * Every level flag below is this value ANDed with false, so as set here all of them are false
	 * and no method writes to the log. Turning a level on needs both ENABLE_LOG and that level's
	 * own false set to true.
	 */
	private static final boolean ENABLE_LOG = false;
	
	private static final boolean VERBOSE = ENABLE_LOG && false;
	private static final boolean WARNING = ENABLE_LOG && false;
	private static final boolean ERROR = ENABLE_LOG && false;
	private static final boolean INFO = ENABLE_LOG && false;
	private static final boolean DEBUG = ENABLE_LOG && false;
	
	/**
	 * Frame 0 is prependCallLocation, frame 1 the public log method and frame 2 its caller.
	 * Calling prependCallLocation through any extra helper would report the helper instead.
	 */
	private static final int CALL_STACK_INDEX = 2;
	/**
	 * Matches trailing anonymous-class suffixes such as "$1" or "$1$2"; a named inner class such
	 * as "Foo$Bar" is left as is.
	 */
	private static final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

	
	/**
	 * Not gated by any flag, so it returns the formatted trace even while logging is off.
	 */
	public static String getStackTraceString(Exception e){
		return Log.getStackTraceString(e);
	}

	private static String prependCallLocation(String message) {
		StackTraceElement[] stackTraceArray = new Throwable().getStackTrace();
		// Guards the array index below: with fewer than three frames it throws instead of reading
		// out of range.
		if (stackTraceArray.length <= CALL_STACK_INDEX) {
			throw new IllegalStateException(
					"Synthetic stacktrace didn't have enough elements: are you using proguard?");
		}
		return "(" + extractClassName(stackTraceArray[CALL_STACK_INDEX]) + ".java:"
		    + stackTraceArray[CALL_STACK_INDEX].getLineNumber() + ") - " + message;
	}

	private static String extractClassName(StackTraceElement element) {
		String tag = element.getClassName();
		Matcher m = ANONYMOUS_CLASS.matcher(tag);
		if (m.find()) {
			// Example: "a.b.Foo$1$2" becomes "a.b.Foo", and the substring after the last dot gives
			// "Foo". A name with no dot is returned whole because lastIndexOf gives -1.
			tag = m.replaceAll("");
		}
		return tag.substring(tag.lastIndexOf('.') + 1);
	}

	/**
	 * VERBOSE
	 */
	public static final void v(final String msg) {
		if (VERBOSE) {
			Log.v(DEFAULT_TAG, prependCallLocation(msg));
		}
	}

	/**
	 * ERROR
	 */
	public static final void e(final String msg) {
		if (ERROR) {
			Log.e(DEFAULT_TAG, prependCallLocation(msg));
		}
	}

	public static final void e(String tag, String msg) {
		if (ERROR) {
			Log.e(tag, prependCallLocation(msg));
		}
	}

	public static final void e(final String tag, final String msg, final Throwable exception) {
		if (ERROR) {
			Log.e(tag, prependCallLocation(msg), exception);
		}
	}

	
	/**
	 * DEBUG
	 */
	public static final void d(final String msg) {
		if (DEBUG) {
			Log.d(DEFAULT_TAG, prependCallLocation(msg));
		}
	}

	public static final void d(final String tag, final String msg) {
		if (DEBUG) {
			Log.d(tag, prependCallLocation(msg));
		}
	}

	public static final void d(final String tag, final String msg, final Throwable exception) {
		if (DEBUG) {
			Log.d(tag, prependCallLocation(msg), exception);
		}
	}

	/**
	 * INFO
	 */
	public static final void i(final String msg) {
		if (INFO) {
			Log.i(DEFAULT_TAG, prependCallLocation(msg));
		}
	}

	public static final void i(final String tag, final String msg) {
		if (INFO) {
			Log.i(tag, prependCallLocation(msg));
		}
	}

	public static final void i(final String tag, final String msg, final Throwable exception) {
		if (INFO) {
			Log.i(tag, prependCallLocation(msg), exception);
		}
	}

	/**
	 * OBVIOUS
	 */
	public static final void obvious(final String msg) {
		// Checked against ENABLE_LOG alone, not a level flag, and written at warn level between
		// ">>> " and " <<<".
		if (ENABLE_LOG) {
			Log.w(DEFAULT_TAG, ">>> " + prependCallLocation(msg) + " <<<");
		}
	}

	public static final void obvious(final String tag, final String msg) {
		if (ENABLE_LOG) {
			Log.w(tag, ">>> " + prependCallLocation(msg) + " <<<");
		}
	}

	/**
	 * WARN
	 */
	public static final void w(final String msg) {
		if (WARNING) {
			// A null message skips the location prefix and is passed on as null. The other
			// overloads turn null into "... - null" through string concatenation.
			Log.w(DEFAULT_TAG, msg != null? prependCallLocation(msg): null);
		}
	}

	public static final void w(final String tag, final String msg) {
		if (WARNING) {
			Log.w(tag, prependCallLocation(msg));
		}
	}

	
	/**
	 * An Exception argument selects this overload over the Throwable one below; both log the same
	 * way.
	 */
	public static final void w(final String tag, final String msg, Exception ex) {
		if (WARNING) {
			Log.w(tag, prependCallLocation(msg), ex);
		}
	}

	public static final void w(final String tag, final String msg, final Throwable exception) {
		if (WARNING) {
			Log.w(tag, prependCallLocation(msg), exception);
		}
	}

	/**
	 * VERBOSE
	 */
	public static final void v(String tag, String msg) {
		if (VERBOSE) {
			msg = prependCallLocation(msg);
			Log.v(tag, msg);
		}
	}

	public static final void v(final String tag, final String msg, final Throwable exception) {
		if (VERBOSE) {
			Log.v(tag, prependCallLocation(msg), exception);
		}
	}

	
	/**
	 * printStackTrace
	 */
	public static final void v(final String msg, final Throwable exception) {
		if (VERBOSE) {
			Log.v(DEFAULT_TAG, prependCallLocation(msg), exception);
		}
	}

	public static final void i(final String msg, final Throwable exception) {
		if (INFO) {
			Log.i(DEFAULT_TAG, prependCallLocation(msg), exception);
		}
	}

	public static final void d(final String msg, final Throwable exception) {
		if (DEBUG) {
			Log.d(DEFAULT_TAG, prependCallLocation(msg), exception);
		}
	}

	public static final void e(final String msg, final Throwable exception) {
		if (ERROR) {
			Log.e(DEFAULT_TAG, prependCallLocation(msg), exception);
		}
	}

	public static final void w(final String msg, final Throwable exception) {
		if (WARNING) {
			Log.w(DEFAULT_TAG, prependCallLocation(msg), exception);
		}
	}

}
