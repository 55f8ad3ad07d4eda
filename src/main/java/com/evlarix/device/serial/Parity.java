package com.evlarix.device.serial;

/**
 * Each parity has a one-letter code used in the compact settings string and a separate numeric
 * value.
 */
public enum Parity {
    EVEN("E", 2),
    MARK("M", 3),
    ODD("O", 1),
    NONE("N", 0);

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
