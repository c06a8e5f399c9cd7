/*
 * Contract for any object that reports its service id as a String.
 */
package com.torvenia.o2player.widget;

public interface ServiceIdentity {
	public abstract String getServiceId();
}
