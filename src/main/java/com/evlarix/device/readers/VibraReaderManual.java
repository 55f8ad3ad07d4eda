/*
 * Configures a vibra reader that is not polled: only the initialise command is sent, and readLine
 * waits for whatever line the device sends next.
 */
package com.evlarix.device.readers;

import com.evlarix.device.serial.SerialPortSettings;

import jssc.SerialPort;

public class VibraReaderManual extends AbstractVibraReader
{
	/**
	 * Timeout in seconds for a manually triggered reading.
	 */
	public static final int VIBRA_MANUAL_TIMEOUT_SECONDS = 15;
	
	public static final SerialDeviceCommand INIT_COMMAND = new SerialDeviceCommand("O7", true);

	public VibraReaderManual(SerialPort serialPort, SerialPortSettings portSettings)
	{
		super(serialPort, portSettings);

		setInitialiseCommand(INIT_COMMAND);
		// Null installs an empty command, so no request is sent and no status line is skipped.
		setReadRequestCommand(null);
	}
	
}
