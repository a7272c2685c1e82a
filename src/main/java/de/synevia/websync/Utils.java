package de.synevia.websync;

import java.util.Random;

class Utils {

	/**
	 * Set to true to log every response line; off by default.
	 */
	private static final boolean SHOW_RESPONSE_IN_LOGCAT = false;

	private static final String BOUNDARY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	static boolean showResponseInLogCat(){
		return SHOW_RESPONSE_IN_LOGCAT;
	}

	/**
	 * 16 random letters and digits for a multipart boundary.
	 */
	static String getRandomBoundary(){
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for(int i = 0; i < 16; i++){
			sb.append(BOUNDARY_CHARS.charAt(random.nextInt(BOUNDARY_CHARS.length())));
		}
		return sb.toString();
	}
}
