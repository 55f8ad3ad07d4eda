/*
 * Holds one port configuration, defaulting to 9600 baud, 8 data bits, no parity and 1 stop bit.
 * create parses the compact form that toString prints, such as "9600 8N1", and returns null for
 * any part it cannot match, so create(s.toString()) gives settings with the same four values.
 */
package com.evlarix.device.serial;

public class SerialPortSettings implements Comparable<SerialPortSettings> {
    public BaudRate baudRate;
    public DataBits dataBits;
    public StopBits stopBits;
    public Parity parity;

    public SerialPortSettings() {
        baudRate = BaudRate.BAUDRATE_9600;
        dataBits = DataBits.DATABITS_8;
        stopBits = StopBits.S_1;
        parity = Parity.NONE;
    }

    public static SerialPortSettings create(String text) {

        // Splits on single spaces, so "9600  8N1" with two spaces yields three segments and is
        // rejected.
        String[] segments = text.split(" ");
        if (segments.length!=2) {
            return null;
        }
        if (segments[1].length()<3) {
            return null;
        }

        BaudRate br = BaudRate.lookup(segments[0]);
        if (br==null) {
            return null;
        }

        // Char 0 is the data bit digit, char 1 the parity letter and the rest the stop bits, so
        // "8N1.5" gives 8, N and 1.5.
        DataBits db = DataBits.lookup(segments[1].substring(0, 1));
        if (db==null) {
            return null;
        }

        Parity par = Parity.lookup(segments[1].substring(1, 2));
        if (par==null) {
            return null;
        }

        StopBits sb = StopBits.lookup(segments[1].substring(2));
        if (sb==null) {
            return null;
        }

        SerialPortSettings retval = new SerialPortSettings();
        retval.baudRate=br;
        retval.dataBits=db;
        retval.stopBits=sb;
        retval.parity=par;

        return retval;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(baudRate)
        .append(' ')
        .append(dataBits)
        .append(parity)
        .append(stopBits);
        return sb.toString();
    }

    public int compareTo(SerialPortSettings o) {
        // Enums compare by declaration order rather than by value; ties fall through to data bits,
        // then stop bits, then parity.
        int retval = baudRate.compareTo(o.baudRate);
        if (retval==0) {
            retval = dataBits.compareTo(o.dataBits);
            if (retval==0) {
                retval = stopBits.compareTo(o.stopBits);
                if (retval==0) {
                    retval = parity.compareTo(o.parity);
                }
            }
        }
        return retval;
    }
}
