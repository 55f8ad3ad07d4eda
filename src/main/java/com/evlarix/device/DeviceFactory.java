/*
 * Loads every saved device from this package's user Preferences node on construction and keeps
 * them in a list that callers edit through the returned Device objects. Nothing is written back
 * until persistChanges stores the whole list, one child node per device, named by its list index.
 * The two map methods index the current list by lowercased port name and URL tail, so callers can
 * find clashes whatever the case.
 */
package com.evlarix.device;

import com.evlarix.device.readers.SerialDeviceCommand;
import com.evlarix.device.serial.SerialPortSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Owns the list of configured devices and keeps it in the user's Preferences, one child node per
 * device, so the devices come back after a restart.
 */
public class DeviceFactory {

    /**
     * One node per package in the user tree, so every DeviceFactory instance reads and writes the
     * same stored devices.
     */
    private final Preferences preferences = Preferences.userNodeForPackage(DeviceFactory.class);
    private final List<Device> devices = new ArrayList<Device>();

    public DeviceFactory() {
        try {
            String[] names = preferences.childrenNames();
            // Child nodes are named by their index, and come back in that order.
            Integer[] indexes = new Integer[names.length];
            for (int i = 0; i < names.length; i++) {
                // A child whose name is not a decimal integer makes Integer.valueOf throw
                // NumberFormatException, which the catch below does not cover.
                indexes[i] = Integer.valueOf(names[i]);
            }
            // Sorted as numbers rather than text: names 0, 2, 10 load in that order, where string
            // order would give 0, 10, 2.
            Arrays.sort(indexes);
            for (Integer index : indexes) {
                devices.add(load(preferences.node(index.toString())));
            }
        }
        catch (BackingStoreException e) {
            System.err.println("Unable to load the saved devices: " + e.getMessage());
        }
    }

    private static Device load(Preferences node) {
        Device d = new Device();
        d.setDeviceName(node.get("deviceName", ""));
        d.setUrlTail(node.get("urlTail", ""));
        d.setDeviceType(DeviceType.valueOf(node.get("deviceType", DeviceType.GENERIC_SCANNER.name())));
        d.setPortName(node.get("portName", ""));
        // Every key falls back to the new Device's own default when absent; here that default goes
        // through its text form and back.
        d.setSerialPortSettings(SerialPortSettings.create(node.get("serialPortSettings", d.getSerialPortSettings().toString())));
        d.setInitialiseCommand(new SerialDeviceCommand(node.get("initialiseCommand", ""),
                node.getBoolean("initialiseCommandReturnsStatus", false)));
        d.setRequestDataCommand(new SerialDeviceCommand(node.get("requestDataCommand", ""),
                node.getBoolean("requestDataCommandReturnsStatus", false)));
        d.setReadTimeoutSeconds(node.getInt("readTimeoutSeconds", d.getReadTimeoutSeconds()));
        d.setShouldTrimData(node.getBoolean("shouldTrimData", true));
        d.setComment(node.get("comment", ""));
        return d;
    }

    public Device[] getDevices() {
        // A copy of the list: reordering the array changes nothing, but the Device objects are
        // shared, and their edits are what persistChanges saves.
        return devices.toArray(new Device[devices.size()]);
    }

    public Device createNewDevice() {
        Device device = new Device();
        // Joins the list at once but is not stored until persistChanges.
        devices.add(device);
        return device;
    }

    public void deviceRemoved(Device device) {
        // Device does not override equals, so this removes that exact object and does nothing for
        // one not in the list.
        devices.remove(device);
    }

    public void persistChanges() {
        try {
            // Every stored node is deleted before the rewrite, so removed devices vanish and the
            // rest are renumbered from 0: saving devices 0, 1, 2 after removing 1 leaves nodes 0
            // and 1.
            for (String name : preferences.childrenNames()) {
                preferences.node(name).removeNode();
            }
            for (int i = 0; i < devices.size(); i++) {
                Device d = devices.get(i);
                Preferences node = preferences.node(Integer.toString(i));
                node.put("deviceName", d.getDeviceName());
                node.put("urlTail", d.getUrlTail());
                node.put("deviceType", d.getDeviceType().name());
                node.put("portName", d.getPortName());
                node.put("serialPortSettings", d.getSerialPortSettings().toString());
                node.put("initialiseCommand", d.getInitialiseCommand().commandString);
                node.putBoolean("initialiseCommandReturnsStatus", d.getInitialiseCommand().commandReturnsStatus);
                node.put("requestDataCommand", d.getRequestDataCommand().commandString);
                node.putBoolean("requestDataCommandReturnsStatus", d.getRequestDataCommand().commandReturnsStatus);
                node.putInt("readTimeoutSeconds", d.getReadTimeoutSeconds());
                node.putBoolean("shouldTrimData", d.getShouldTrimData());
                node.put("comment", d.getComment());
            }
            preferences.flush();
        }
        catch (BackingStoreException e) {
            System.err.println("Unable to save the devices: " + e.getMessage());
        }
    }

    /**
     * Ports differing only in case share a key, for example /dev/ttyUSB0 and /dev/TTYusb0 both
     * under /dev/ttyusb0; a list longer than one means devices share a port.
     */
    public Map<String, List<Device>> getDevicesMapByLowcasePortName() {
        Map<String, List<Device>> result = new HashMap<String, List<Device>>();
        for (Device d : devices) {
            String key = d.getPortName().toLowerCase();
            List<Device> list = result.get(key);
            if (list == null) {
                list = new ArrayList<Device>();
                result.put(key, list);
            }
            list.add(d);
        }
        return result;
    }

    public Map<String, Device> getDeviceMapByLowcaseUrlTail() {
        Map<String, Device> result = new HashMap<String, Device>();
        for (Device d : devices) {
            // One device per key: a later device with the same lowercased tail replaces the
            // earlier one.
            result.put(d.getUrlTail().toLowerCase(), d);
        }
        return result;
    }
}
