/*
 * Holds one device's settings as plain mutable fields with defaults, so a fresh Device is usable
 * before anything is set. DeviceFactory saves and reloads every field through Preferences, and
 * DeviceReaderFactory builds a running reader from one.
 */
package com.evlarix.device;

import com.evlarix.device.readers.DefaultSerialPortReader;
import com.evlarix.device.readers.SerialDeviceCommand;
import com.evlarix.device.serial.SerialPortSettings;

/**
 * One configured device: what it is, the serial port it is on, how it is read and the URL tail it
 * is served at.
 */
public class Device {

    private String deviceName = "";
    private String urlTail = "";
    /**
     * No default here: a new Device holds a null type until one is set, while a reload from
     * Preferences falls back to GENERIC_SCANNER.
     */
    private DeviceType deviceType;
    private String portName = "";
    /**
     * A fresh Device's settings text is also the fallback DeviceFactory uses when no settings were
     * saved.
     */
    private SerialPortSettings serialPortSettings = new SerialPortSettings();
    private SerialDeviceCommand initialiseCommand = new SerialDeviceCommand();
    private SerialDeviceCommand requestDataCommand = new SerialDeviceCommand();
    /**
     * DeviceReaderFactory gives this to every reader as its default timeout, so it replaces the
     * per-type value from getDefaultTimeoutSeconds.
     */
    private int readTimeoutSeconds = DefaultSerialPortReader.DEFAULT_TIMEOUT_SECONDS;
    /**
     * Only the DefaultSerialPortReader built by DeviceReaderFactory receives this flag; the Vibra
     * readers are built without it.
     */
    private boolean shouldTrimData = true;
    private String comment = "";

    public String getDeviceName() { return deviceName; }
    public void setDeviceName(String deviceName) { this.deviceName = deviceName; }

    public String getUrlTail() { return urlTail; }
    public void setUrlTail(String urlTail) { this.urlTail = urlTail; }

    public DeviceType getDeviceType() { return deviceType; }
    public void setDeviceType(DeviceType deviceType) { this.deviceType = deviceType; }

    public String getPortName() { return portName; }
    public void setPortName(String portName) { this.portName = portName; }

    public SerialPortSettings getSerialPortSettings() { return serialPortSettings; }
    public void setSerialPortSettings(SerialPortSettings serialPortSettings) { this.serialPortSettings = serialPortSettings; }

    public SerialDeviceCommand getInitialiseCommand() { return initialiseCommand; }
    public void setInitialiseCommand(SerialDeviceCommand initialiseCommand) { this.initialiseCommand = initialiseCommand; }

    public SerialDeviceCommand getRequestDataCommand() { return requestDataCommand; }
    public void setRequestDataCommand(SerialDeviceCommand requestDataCommand) { this.requestDataCommand = requestDataCommand; }

    public int getReadTimeoutSeconds() { return readTimeoutSeconds; }
    public void setReadTimeoutSeconds(int readTimeoutSeconds) { this.readTimeoutSeconds = readTimeoutSeconds; }

    public boolean getShouldTrimData() { return shouldTrimData; }
    public void setShouldTrimData(boolean shouldTrimData) { this.shouldTrimData = shouldTrimData; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }

    @Override
    public String toString() {
        // Anywhere a Device is turned into text, such as a list cell or string concatenation, it
        // shows as just its name.
        return deviceName;
    }
}
