/*
 * Lists the allowed data bit counts, 5 to 8; each prints as its single digit, which is the form
 * SerialPortSettings reads back through lookup.
 */
package com.evlarix.device.serial;

public enum DataBits {
    DATABITS_5(5),
    DATABITS_6(6),
    DATABITS_7(7),
    DATABITS_8(8);

    public final Integer value;

    private DataBits(int dbv) {
        this.value = dbv;
    }

    public String toString() {
        return value.toString();
    }

    public static DataBits lookup(String text) {
        try {
            Integer v = new Integer(text);
            for (DataBits db : DataBits.values()) {
                if (v.equals(db.value)) {
                    return db;
                }
            }
            // A number that parses but matches no constant, such as 9, reaches this null.
            return null;
        } catch (NumberFormatException e) {
            // Malformed strings are silently ignored.
            return null;
        }
    }
}
