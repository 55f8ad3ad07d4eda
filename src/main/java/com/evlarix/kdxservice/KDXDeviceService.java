package com.evlarix.kdxservice;

import java.beans.PropertyChangeListener;
import java.util.Map;

import javax.swing.JFrame;

/**
 * The device service that a host application loads: it builds the window, reports the server's
 * status to listeners, and answers with the devices' URLs and last readings.
 */
public interface KDXDeviceService {

    JFrame createUserInterface();

    /**
     * This is the status that the property change listeners are told about.
     */
    boolean isServerActive();

    /**
     * The last reading of the device at the given URI, such as "/scale1".
     */
    String receiveMessages(String message);

    /**
     * Device name to the device's URL.
     */
    Map<String, String> getDeviceInfo();

    /**
     * The listener is registered for the one named property.
     */
    void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

    void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
