package com.ralnevan.android.lang;

/**
 * Thrown when the SDK is used before it is initialized.
 */
public class SDKException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDKException(String message) {
		super(message);
	}
}
