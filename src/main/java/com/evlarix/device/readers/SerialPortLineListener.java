/*
 * Callbacks through which a reader reports each received line and any error met while reading.
 */
package com.evlarix.device.readers;

import java.util.EventListener;

public interface SerialPortLineListener extends EventListener {
    public void lineReceived(Object source, String line);
    public void errorEncountered(Object source, Exception e);
}
