/*
 * Checked exception that carries an integer device error code, such as DEVICE_LOST.
 */
package com.torvenia.o2player.exception;

public class DeviceException extends Exception {
    private int mCode;

    public static final int DEVICE_LOST = 0;

    public DeviceException(int code) {
        this.mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
