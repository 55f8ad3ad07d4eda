/*
 * Configures a polled vibra reader. On start it sends an initialise command, and on each readLine
 * it sends a read request; both are answered by a status line that the base reader discards.
 */
package com.evlarix.device.readers;

import com.evlarix.device.serial.SerialPortSettings;

import jssc.SerialPort;

public class VibraReaderAuto extends AbstractVibraReader 
{
    public static final SerialDeviceCommand INIT_COMMAND = new SerialDeviceCommand("O7", true);
    public static final SerialDeviceCommand READ_COMMAND = new SerialDeviceCommand("O9", true);
	
	public VibraReaderAuto(SerialPort serialPort, SerialPortSettings portSettings)
	{
        super(serialPort, portSettings);
        
        setInitialiseCommand(INIT_COMMAND);
        setReadRequestCommand(READ_COMMAND);

	}
}
