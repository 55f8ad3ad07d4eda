/*
 * Tests DeviceFactory against the real user Preferences node, which every DeviceFactory shares, so
 * each test first wipes the stored devices. Round trips go through persistChanges and a new
 * factory, which reads Preferences rather than the first factory's list.
 */
package com.evlarix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evlarix.device.readers.SerialDeviceCommand;
import com.evlarix.device.serial.SerialPortSettings;

import org.junit.Before;
import org.junit.Test;

public class DeviceFactoryTest {

    /** A factory whose saved devices are all forgotten. */
    static DeviceFactory emptyFactory() {
        // Loading, removing every device and persisting leaves the stored node with no children.
        DeviceFactory factory = new DeviceFactory();
        for (Device d : factory.getDevices()) {
            factory.deviceRemoved(d);
        }
        factory.persistChanges();
        return factory;
    }

    /** Saves a Vibra auto scale at /scale1 on that port, with its default commands, as the only device. */
    static Device saveOnlyScale(String portName) {
        DeviceFactory factory = emptyFactory();
        Device d = factory.createNewDevice();
        d.setDeviceName("Scale");
        d.setUrlTail("scale1");
        d.setDeviceType(DeviceType.VIBRA_SCALE_AUTO);
        d.setPortName(portName);
        // Takes the Vibra auto type's initialise and request defaults, at indexes 0 and 1.
        SerialDeviceCommand[] commands = new DeviceReaderFactory().getDefaultCommands(DeviceType.VIBRA_SCALE_AUTO);
        d.setInitialiseCommand(commands[0]);
        d.setRequestDataCommand(commands[1]);
        factory.persistChanges();
        return d;
    }

    @Before
    public void forgetSavedDevices() {
        // Runs before each test, so devices saved by earlier tests or runs cannot leak in.
        emptyFactory();
    }

    private static Device addDevice(DeviceFactory factory, String name, String urlTail, String portName) {
        Device d = factory.createNewDevice();
        d.setDeviceName(name);
        d.setUrlTail(urlTail);
        d.setPortName(portName);
        d.setDeviceType(DeviceType.GENERIC_SCANNER);
        return d;
    }

    @Test
    public void savedDevicesComeBackWholeAndARemovalIsKept() {
        DeviceFactory factory = new DeviceFactory();
        Device gone = addDevice(factory, "Gone", "gone", "/dev/ttyS0");
        Device scale = addDevice(factory, "Scale", "scale1", "/dev/ttyUSB0");
        scale.setDeviceType(DeviceType.VIBRA_SCALE_AUTO);
        scale.setSerialPortSettings(SerialPortSettings.create("19200 7E1.5"));
        scale.setInitialiseCommand(new SerialDeviceCommand("O7", true));
        scale.setRequestDataCommand(new SerialDeviceCommand("O9", false));
        scale.setReadTimeoutSeconds(7);
        scale.setShouldTrimData(false);
        scale.setComment("bench");
        // The first save stores both devices as nodes 0 and 1; the second must drop the removed
        // one and keep the scale.
        factory.persistChanges();
        factory.deviceRemoved(gone);
        factory.persistChanges();

        // A new factory reloads from Preferences, so every assertion below checks the stored
        // values, not the objects edited above.
        Device[] devices = new DeviceFactory().getDevices();
        assertEquals(1, devices.length);
        Device back = devices[0];
        assertEquals("Scale", back.getDeviceName());
        assertEquals("scale1", back.getUrlTail());
        assertEquals(DeviceType.VIBRA_SCALE_AUTO, back.getDeviceType());
        assertEquals("/dev/ttyUSB0", back.getPortName());
        // The settings must survive as text through toString and SerialPortSettings.create.
        assertEquals("19200 7E1.5", back.getSerialPortSettings().toString());
        assertEquals(new SerialDeviceCommand("O7", true), back.getInitialiseCommand());
        assertEquals(new SerialDeviceCommand("O9", false), back.getRequestDataCommand());
        assertEquals(7, back.getReadTimeoutSeconds());
        assertEquals(false, back.getShouldTrimData());
        assertEquals("bench", back.getComment());
    }

    @Test
    public void duplicateCheckMapsAreKeyedLowerCase() {
        // Nothing is persisted here; the maps are built from the in-memory list.
        DeviceFactory factory = new DeviceFactory();
        Device a = addDevice(factory, "A", "Scale1", "/dev/ttyUSB0");
        Device b = addDevice(factory, "B", "scan1", "/dev/TTYusb0");
        // Tail Scale1 is found under scale1, and ports /dev/ttyUSB0 and /dev/TTYusb0 share the key
        // /dev/ttyusb0.
        assertSame(a, factory.getDeviceMapByLowcaseUrlTail().get("scale1"));
        assertTrue(factory.getDevicesMapByLowcasePortName().get("/dev/ttyusb0").containsAll(java.util.Arrays.asList(a, b)));
    }
}
