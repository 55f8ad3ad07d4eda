package com.evlarix.device.serial;

import jssc.SerialPort;

/**
 * Stop bit count; value is jssc's code for it, and 1.5 has the code 3, so value is not the
 * count itself.
 */
public enum StopBits {
    S_1("1", SerialPort.STOPBITS_1),
    S_15("1.5", SerialPort.STOPBITS_1_5),
    S_2("2", SerialPort.STOPBITS_2);

    public final String visible;
    public final int value;

    private StopBits(String text, int sbv) {
        this.visible = text;
        this.value = sbv;
    }

    public String toString() {
        return visible;
    }

    /**
     * Matches the exact text "1", "1.5" or "2"; anything else, including null, gives null.
     */
    public static StopBits lookup(String text) {
        for (StopBits sb : StopBits.values()) {
            if (sb.visible.equals(text)) {
                return sb;
            }
        }
        return null;
    }
}
