/*
 * Pairs one Device with its SerialPortReader and the two listeners fixed when DeviceReaderFactory
 * builds it. start hands the listeners to the reader, readData pulls one line, and stop ends
 * reading. Serial port failures and interruptions come out as DeviceReadException, while timeouts
 * pass through as TimeoutException.
 */
package com.evlarix.device;

import com.evlarix.device.readers.SerialPortLineListener;
import com.evlarix.device.readers.SerialPortReader;

import java.util.concurrent.TimeoutException;

import jssc.SerialPortEventListener;
import jssc.SerialPortException;

/**
 * Joins one Device to the SerialPortReader that reads it.
 */
public class DeviceReader {

    private final Device device;
    private final SerialPortReader serialPortReader;
    private final SerialPortLineListener lineListener;
    private final SerialPortEventListener portEventListener;

    /**
     * Package-private: built by DeviceReaderFactory.createDeviceReader.
     */
    DeviceReader(Device device, SerialPortReader serialPortReader,
            SerialPortLineListener lineListener, SerialPortEventListener portEventListener) {
        this.device = device;
        this.serialPortReader = serialPortReader;
        this.lineListener = lineListener;
        this.portEventListener = portEventListener;
    }

    public Device getDevice() {
        return device;
    }

    public void setDebug(boolean debug) {
        serialPortReader.setDebug(debug);
    }

    public Integer getNumberOfLinesRead() {
        return serialPortReader.getNumberOfLinesRead();
    }

    public void start() throws DeviceReadException, TimeoutException {
        try {
            // The listeners given at construction are passed on each time start is called.
            serialPortReader.startReading(lineListener, portEventListener);
        }
        catch (SerialPortException e) {
            throw new DeviceReadException(e.getMessage(), e);
        }
    }

    public void stop() {
        serialPortReader.stopReading();
    }

    /**
     * Reads one line, waiting as long as the reader's default timeout.
     */
    public String readData() throws DeviceReadException, TimeoutException {
        // Seconds become milliseconds in long arithmetic: a default of 5 seconds waits 5000 ms.
        return readData(serialPortReader.getDefaultTimeoutSeconds() * 1000L);
    }

    public String readData(long timeoutMillis) throws DeviceReadException, TimeoutException {
        try {
            return serialPortReader.readLine(timeoutMillis);
        }
        catch (SerialPortException e) {
            throw new DeviceReadException(e.getMessage(), e);
        }
        catch (InterruptedException e) {
            // The message names the port, so the caller can tell which device was being read.
            throw new DeviceReadException("Interrupted while reading " + device.getPortName(), e);
        }
    }
}
