package com.zenrarel.travelcamera.util;

public class CheckUtils {
	private CheckUtils() {}
	
	public static boolean isValidEmail(String email) {
		// A null address throws NullPointerException.
		int len = email.length();
		int firstAt = email.indexOf('@');
		int lastAt = email.lastIndexOf('@');
		int firstDot = email.indexOf('.', lastAt + 1);
		int lastDot = email.lastIndexOf('.');
		return (
			firstAt > 0 
			&& firstAt == lastAt 
			&& lastAt + 1 < firstDot
			&& firstDot <= lastDot
			&& lastDot < len - 1
		);
	}
}
