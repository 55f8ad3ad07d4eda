/*
 * Keeps the running readers in a list whose order is the table's row order, plus a separate map of
 * each reader's last line. Both are guarded by this object's lock, and the change events are fired
 * after the lock is released, so table listeners never run while it is held. Readers and devices
 * are matched by identity, not by equals.
 */
package com.evlarix.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**
 * The "Active Readers" table: one row per running DeviceReader, with the last line it read.
 */
public class DeviceReaderTableModel extends AbstractTableModel {

    /**
     * Column indexes here must match the cases in getValueAt.
     */
    private static final String[] COLUMN_NAMES = {
            "Device Name",  // 0
            "Service URL",  // 1
            "Port Name",    // 2
            "Lines Read",   // 3
            "Last Line"     // 4
        };

    private final List<DeviceReader> deviceReaders = new ArrayList<DeviceReader>();
    private final Map<DeviceReader, String> lastLineByReader = new HashMap<DeviceReader, String>();

    public synchronized DeviceReader[] getDeviceReaders() {
        return deviceReaders.toArray(new DeviceReader[deviceReaders.size()]);
    }

    public void clear() {
        synchronized (this) {
            deviceReaders.clear();
            lastLineByReader.clear();
        }
        fireTableDataChanged();
    }

    /**
     * Null when no reader is kept for the device, or for a null device.
     */
    public synchronized DeviceReader getDeviceReader(Device device) {
        for (DeviceReader dr : deviceReaders) {
            // Compared with ==, so only that exact Device object matches; the first matching
            // reader is returned.
            if (dr.getDevice() == device) {
                return dr;
            }
        }
        return null;
    }

    public void addDeviceReader(DeviceReader deviceReader) {
        int row;
        synchronized (this) {
            // The size before adding is the new row's index.
            row = deviceReaders.size();
            deviceReaders.add(deviceReader);
        }
        fireTableRowsInserted(row, row);
    }

    public void removeDeviceReader(DeviceReader deviceReader) {
        int row;
        synchronized (this) {
            row = deviceReaders.indexOf(deviceReader);
            if (row < 0) {
                // An unknown reader changes nothing and fires no event.
                return;
            }
            deviceReaders.remove(row);
            lastLineByReader.remove(deviceReader);
        }
        fireTableRowsDeleted(row, row);
    }

    public void addLastLine(DeviceReader deviceReader, String line) {
        int row;
        synchronized (this) {
            // The line is stored even for a reader not in the table, where indexOf gives -1 and no
            // event is fired; such an entry stays until clear.
            lastLineByReader.put(deviceReader, line);
            row = deviceReaders.indexOf(deviceReader);
        }
        if (row >= 0) {
            fireTableRowsUpdated(row, row);
        }
    }

    /**
     * Null when nothing was read yet, or for a null reader.
     */
    public synchronized String getLastLine(DeviceReader deviceReader) {
        return lastLineByReader.get(deviceReader);
    }

    /**
     * Stops the reader at that row and removes it, so the next request for its device starts a
     * new one.
     */
    public void stopReaderAt(int modelRow) {
        DeviceReader deviceReader;
        synchronized (this) {
            // An out-of-range row throws IndexOutOfBoundsException; the reader is stopped outside
            // the lock.
            deviceReader = deviceReaders.get(modelRow);
        }
        deviceReader.stop();
        // Looks the reader up again, so if another thread removed it meanwhile this does nothing.
        removeDeviceReader(deviceReader);
    }

    @Override
    public synchronized int getRowCount() {
        return deviceReaders.size();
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
    public synchronized Object getValueAt(int rowIndex, int columnIndex) {
        DeviceReader dr = deviceReaders.get(rowIndex);
        Device device = dr.getDevice();
        switch (columnIndex) {
        case 0: return device.getDeviceName();
        case 1: return device.getUrlTail();
        case 2: return device.getPortName();
        case 3: return dr.getNumberOfLinesRead();
        case 4: return lastLineByReader.get(dr);
        }
        // Null for a column index outside 0 to 4.
        return null;
    }
}
