package com.evlarix.device;

/**
 * A device could not be opened or read.
 */
public class DeviceReadException extends Exception {

    /**
     * Keeps the serial port's message, or an interruption note, with the original exception as
     * cause.
     */
    public DeviceReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
