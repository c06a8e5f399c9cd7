/*
 * Checked exception carrying a fault label; RETRY marks a device link that is still pending.
 */
package com.torvenia.o2player.woker.cloud.sonos;

public class AuthException extends Exception {

	private static final String TAG = "AuthException";        
	public AuthException(String fault) {
		super(fault);
	}

	public static final String RETRY = "RETRY";
}
