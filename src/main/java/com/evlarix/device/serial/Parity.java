package com.evlarix.device.serial;

import jssc.SerialPort;

/**
 * Each parity has a one-letter code used in the compact settings string and jssc's numeric code
 * as its value.
 */
public enum Parity {
    EVEN("E", SerialPort.PARITY_EVEN),
    MARK("M", SerialPort.PARITY_MARK),
    ODD("O", SerialPort.PARITY_ODD),
    NONE("N", SerialPort.PARITY_NONE);

    public final String visible;
    public final Integer value;

    private Parity(String text, int pv) {
        this.visible = text;
        this.value = pv;
    }

    public String toString() {
        return visible;
    }

    /**
     * Matches only the exact one-letter code, case-sensitive; anything else, including null, gives
     * null.
     */
    public static Parity lookup(String text) {
        for (Parity p : Parity.values()) {
            if (p.visible.equals(text)) {
                return p;
            }
        }
        return null;
    }
}
