/*
 * Lists the allowed port speeds in bits per second; each prints as its bare number, which lookup
 * turns back into the same constant.
 */
package com.evlarix.device.serial;

public enum BaudRate {
    BAUDRATE_110(110),
    BAUDRATE_600(600),
    BAUDRATE_300(300),
    BAUDRATE_1200(1200),
    BAUDRATE_4800(4800),
    BAUDRATE_9600(9600),
    BAUDRATE_14400(14400),
    BAUDRATE_19200(19200),
    BAUDRATE_38400(38400),
    BAUDRATE_57600(57600),
    BAUDRATE_128000(128000),
    BAUDRATE_115200(115200),
    BAUDRATE_256000(256000);

    public final Integer value;

    private BaudRate(int bv) {
        this.value = bv;
    }

    public String toString() {
        return value.toString();
    }

    public static BaudRate lookup(String text) {
        try {
            // Null, blank or non-numeric text throws NumberFormatException here and ends in the
            // catch below, so any bad input yields null.
            Integer v = new Integer(text);
            for (BaudRate br : BaudRate.values()) {
                if (v.equals(br.value)) {
                    return br;
                }
            }
            return null;
        } catch (NumberFormatException e) {
            // Malformed strings are silently ignored.
            return null;
        }
    }
}
