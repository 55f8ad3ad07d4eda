package com.evlarix.device.readers;

import java.util.concurrent.TimeoutException;

import javax.swing.event.ChangeListener;

import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public interface SerialPortReader 
{
    public void setDebug(boolean debug);
    
    SerialDeviceCommand getInitialiseCommand();
    void setInitialiseCommand(SerialDeviceCommand initialiseCommand);

    SerialDeviceCommand getReadRequestCommand();
    void setReadRequestCommand(SerialDeviceCommand readRequestCommand);


    /**
     * Start reading from the serial port if not already started
     * @param serialLineListener use to get each line read from device
     * @param serialPortEventListener added to the serial port if not null
     * @throws SerialPortException see jssc SerialPort
     */
    public void startReading(SerialPortLineListener serialLineListener,
                             SerialPortEventListener serialPortEventListener) 
    throws SerialPortException, TimeoutException;
	
	public void stopReading();
	
	public boolean isReading();

	public void addChangeListener(ChangeListener changeListener);
    public void removeChangeListener(ChangeListener changeListener);
    

    public int getDefaultTimeoutSeconds();
    public void setDefaultTimeoutSeconds(int defaultTimeoutSeconds);

	/**
	 * Waits for getDefaultTimeoutSeconds() seconds; returns null if not reading and throws
	 * TimeoutException if no line arrives in time.
	 */
	public String readLine() throws SerialPortException, InterruptedException, TimeoutException;
	/**
	 * A timeout of zero or less waits with no limit; any line already queued is discarded before
	 * the read request is sent.
	 */
	public String readLine(long timeoutMilliSeconds) throws SerialPortException, InterruptedException, TimeoutException;


	public Integer getNumberOfLinesRead();
}
