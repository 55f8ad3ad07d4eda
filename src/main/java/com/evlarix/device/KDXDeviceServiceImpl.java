/*
 * Exposes the device server GUI through the KDXDeviceService interface. The first
 * createUserInterface call builds a single DeviceServerGui and relays its server property events
 * through this service's PropertyChangeSupport to the registered listeners. Before the GUI exists,
 * isServerActive returns false and getDeviceInfo returns an empty map, while receiveMessages
 * expects the GUI to have been created already.
 */
package com.evlarix.device;

import com.evlarix.kdxservice.KDXDeviceService;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collections;
import java.util.Map;

import javax.swing.JFrame;

public class KDXDeviceServiceImpl implements KDXDeviceService {
	private DeviceServerGui gui;

	/**
	 * The only property name that addPropertyChangeListener registers.
	 */
	static final String DEVICE_SERVER_RUNNING = "Device_Server_Status";
	
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	
	public JFrame createUserInterface() {
		// The GUI is created once, and later calls return the same frame.
		if(gui==null) {
			gui = new DeviceServerGui(false);
			// The GUI's servers report their status here, and the event is handed on to the
			// listeners added to this service, whether they were added before or after.
			gui.setServerPropertyListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					propertyChangeSupport.firePropertyChange(evt);
				}
			});
		}
		// Every call adds a listener that removes itself when the window opens.
		gui.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				gui.removeWindowListener(this);
			}
		});
		return gui;
	}

	@Override
	public boolean isServerActive() {
		if (gui==null) return false;
		
		return gui.isServerRunning();
	}

	@Override
	public String receiveMessages(String message) {
		return gui.getDeviceResponse(message);
	}

	@Override
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// Listeners for any other property name are silently not registered.
		if (DEVICE_SERVER_RUNNING.equals(propertyName)) {
			propertyChangeSupport.addPropertyChangeListener( propertyName, listener );
		}
	}

	@Override
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		// No name check is made here, and removing a listener that was never registered has no
		// effect.
		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
	}

	@Override
	public Map<String,String> getDeviceInfo() {
		if(gui==null) {
			return Collections.emptyMap();
		}
		return this.gui.getDeviceUrisConnected();
	}

}
