package com.evlarix.device.serial;

/**
 * Stop bit count; 1.5 has the numeric value 3, so value is not the count itself.
 */
public enum StopBits {
    S_1("1", 1),
    S_15("1.5", 3),
    S_2("2", 2);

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
