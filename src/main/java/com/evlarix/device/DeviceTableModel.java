/*
 * Holds a growing list of Device objects as a read-only ten-column Swing table model, one row per
 * device, in insertion order. addDevice and removeDevice change the list and fire row events so
 * attached tables update. Cells come from the device's getters by column index. getColumnClass
 * lets JTable choose renderers, for example a checkbox for the Boolean Trim Data? column.
 */
package com.evlarix.device;

import com.evlarix.device.readers.SerialDeviceCommand;
import com.evlarix.device.serial.SerialPortSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class DeviceTableModel extends AbstractTableModel {
	
	private static final String[] COLUMN_NAMES = { 
			"Device Name",  		// 0
			"Service URL",  		// 1
			"Device Type",			// 2
			"Port Name",			// 3
			"Port Settings",		// 4
			"Init Command",			// 5
			"Read Command",			// 6
			"Timeout Secs",			// 7
			"Trim Data?",			// 8
			"Comment" 				// 9
		};
	
	private List<Device> devices = new ArrayList<Device>();
	
	public DeviceTableModel(Device[] existingSensors) {
		// The given array's elements are copied into the model's own list, and an empty array
		// gives an empty table.
		Collections.addAll(devices, existingSensors);
	}
	
	public void addDevice(Device sensor) {
		int len = devices.size();
		devices.add(sensor);
		// The new device always goes last, so with three rows it becomes row 3, and only that row
		// is announced.
		this.fireTableRowsInserted(len, len);
	}
	
	public Device getDeviceAtRow(int modelRow) {
		return devices.get(modelRow);
	}
	
	public Device[] getDevices() {
		// Returns a new array, so changing it leaves the model unchanged.
		return devices.toArray(new Device[devices.size()]);
	}
	
	public Device removeDevice(int modelRow) {
		// Later rows shift up by one; an out-of-range index throws before any event fires.
		Device sensor = devices.remove(modelRow);
		this.fireTableRowsDeleted(modelRow, modelRow);
		return sensor;
	}
	

	@Override
	public int getRowCount() {
		return devices.size();
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}
	
	@Override
	public String getColumnName(int columnIndex) {
		return COLUMN_NAMES[columnIndex];
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0: return String.class;
		case 1: return String.class;
		case 2: return DeviceType.class;
		case 3: return String.class;
		case 4: return SerialPortSettings.class;
		case 5: return SerialDeviceCommand.class;
		case 6: return SerialDeviceCommand.class;
		case 7: return Integer.class;
		case 8: return Boolean.class;
		case 9: return String.class;
		}
		// Index numbers outside 0 to 9 fall back to Object, and getValueAt returns null for them.
		return Object.class;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Device dev = devices.get(rowIndex);
		switch (columnIndex) {
		case 0: return dev.getDeviceName();
		case 1: return dev.getUrlTail();
		case 2: return dev.getDeviceType();
		case 3: return dev.getPortName();
		case 4: return dev.getSerialPortSettings();
		case 5: return dev.getInitialiseCommand();
		case 6: return dev.getRequestDataCommand();
		case 7: return dev.getReadTimeoutSeconds();
		case 8: return dev.getShouldTrimData();
		case 9: return dev.getComment();
		}
		return null;
	}
}
