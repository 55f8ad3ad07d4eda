package com.evlarix.device;

import com.evlarix.device.readers.DefaultSerialPortReader;
import com.evlarix.device.readers.SerialDeviceCommand;
import com.evlarix.device.readers.SerialPortLineListener;
import com.evlarix.device.readers.SerialPortReader;
import com.evlarix.device.readers.VibraReaderAuto;
import com.evlarix.device.readers.VibraReaderManual;

import jssc.SerialPort;
import jssc.SerialPortEventListener;

/**
 * Knows each DeviceType's default commands and timeout, and builds the reader for a Device.
 */
public class DeviceReaderFactory {

    /**
     * Two entries: the initialise command, then the request command; null where there is none.
     */
    public SerialDeviceCommand[] getDefaultCommands(DeviceType deviceType) {
        // A null type throws NullPointerException here, as switch does on a null enum.
        switch (deviceType) {
        case VIBRA_SCALE_AUTO:
            return new SerialDeviceCommand[] { VibraReaderAuto.INIT_COMMAND, VibraReaderAuto.READ_COMMAND };
        case VIBRA_SCALE_MANUAL:
            // The manual scale has an initialise command but no request command.
            return new SerialDeviceCommand[] { VibraReaderManual.INIT_COMMAND, null };
        default:
            return new SerialDeviceCommand[] { null, null };
        }
    }

    /**
     * Only the manual Vibra scale has its own timeout; every other type gets the shared default.
     */
    public int getDefaultTimeoutSeconds(DeviceType deviceType) {
        if (deviceType == DeviceType.VIBRA_SCALE_MANUAL) {
            return VibraReaderManual.VIBRA_MANUAL_TIMEOUT_SECONDS;
        }
        return DefaultSerialPortReader.DEFAULT_TIMEOUT_SECONDS;
    }

    public DeviceReader createDeviceReader(Device device,
            SerialPortLineListener lineListener, SerialPortEventListener portEventListener) {
        // A new SerialPort object for each reader; nothing is opened here.
        SerialPort serialPort = new SerialPort(device.getPortName());
        SerialPortReader reader;
        switch (device.getDeviceType()) {
        case VIBRA_SCALE_AUTO:
            reader = new VibraReaderAuto(serialPort, device.getSerialPortSettings());
            break;
        case VIBRA_SCALE_MANUAL:
            reader = new VibraReaderManual(serialPort, device.getSerialPortSettings());
            break;
        default:
            // Only this reader takes the device's trim flag.
            reader = new DefaultSerialPortReader(serialPort, device.getSerialPortSettings(), device.getShouldTrimData());
        }
        // The properties dialog shows and saves each device's own commands and timeout, so they
        // take the place of the reader's built-in ones.
        reader.setInitialiseCommand(device.getInitialiseCommand());
        reader.setReadRequestCommand(device.getRequestDataCommand());
        reader.setDefaultTimeoutSeconds(device.getReadTimeoutSeconds());
        return new DeviceReader(device, reader, lineListener, portEventListener);
    }
}
