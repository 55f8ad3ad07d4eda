/*
 * Swing panel that lists the devices held by a DeviceFactory in a table and lets the user add,
 * edit, remove, test and show a QR code for them. Each action works on the single selected row and
 * converts the view row to a model row before reading the DeviceTableModel. Removal asks for
 * confirmation, removes the device from the model, tells the factory and persists. Testing opens a
 * modal dialog that runs the device's reader on a background thread, with an optional countdown
 * thread. The URL prefix set through setUrlPrefix feeds both the properties dialogs and the
 * QR-code URL.
 */
package com.evlarix.device;

import com.evlarix.device.readers.SerialPortLineListener;
import com.evlarix.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLEditorKit;

class DevicesPanel extends JPanel {
	/**
	 * Stays null until setUrlPrefix is called. It is passed to every properties dialog and
	 * prefixed to a device's URL tail for the QR code.
	 */
	private String urlPrefix;
	
	@SuppressWarnings("serial")
	private Action addDeviceAction = new AbstractAction("Add") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// A null device tells the dialog to create a new one. The result is read as soon as
			// setVisible returns, and the new device is taken from dialog.deviceBeingEdited only
			// when the dialog was not cancelled.
			DevicePropertiesDialog dialog = createDevicePropertiesDialog();
			dialog.setDeviceBeingEdited(null);
			dialog.setVisible(true);
			if (! dialog.cancelled) {
				deviceTableModel.addDevice(dialog.deviceBeingEdited);
			}
		}
	};
	
	@SuppressWarnings("serial")
	private Action editDeviceAction = new AbstractAction("Edit") {
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// getSelectedRow returns -1 when nothing is selected. doEditDeviceRow converts the
			// view row itself.
			int selectedRow = deviceTable.getSelectedRow();
			if ( selectedRow >= 0) {
				doEditDeviceRow(selectedRow);
			}
		}
	};
	
	@SuppressWarnings("serial")
	private Action removeDeviceAction = new AbstractAction("Remove") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int selectedRow = deviceTable.getSelectedRow();
			if (selectedRow >= 0) {
				// Converting to a model row makes the confirmed removal hit the device shown in
				// that row even when the view is sorted or filtered.
				int modelRow = deviceTable.convertRowIndexToModel(selectedRow);
				if (modelRow >= 0) {
					int ans = JOptionPane.showConfirmDialog(
							DevicesPanel.this, 
							"Are you sure?", 
							"Remove Device", 
							JOptionPane.YES_NO_OPTION);
					if (ans==JOptionPane.YES_OPTION) {
						// The device is taken out of the table model first, and the removed
						// instance is then handed to the factory before the changes are persisted.
						Device removed = deviceTableModel.removeDevice(modelRow);
						
						deviceFactory.deviceRemoved(removed);
						deviceFactory.persistChanges();
					}
				}
			}
		}
	};
	
	/**
	 * One reader factory is shared by every properties dialog and test dialog, and is exposed
	 * through getDeviceReaderFactory.
	 */
	private final DeviceReaderFactory deviceReaderFactory = new DeviceReaderFactory();
	
	/**
	 * Numbers the test reader threads. Each startReader call increments it before use, so the
	 * first thread is named "TestDevice-1".
	 */
	static int testThreadSerial = 0;
	
	/**
	 * Modal dialog that starts a read when it opens and stops the reader when it is closed. run()
	 * executes on readerThread, and Try Again starts another thread on the same reader.
	 */
	private class TestDeviceDialog extends JDialog implements Runnable {
		private Thread readerThread;
		private Device device;
		private final DeviceReader deviceReader;
		
		/**
		 * Received lines are ignored because the result comes back from readData. Errors are shown
		 * in a message box titled with the device's port name.
		 */
		public SerialPortLineListener lineListener = new SerialPortLineListener() {
			
			@Override
			public void lineReceived(Object source, String input) {
			}
			
			@Override
			public void errorEncountered(Object source, Exception ex) {
				JOptionPane.showMessageDialog(
						DevicesPanel.this, 
						"Error on read:\n" + ex.getMessage(), 
						device.getPortName(), 
						JOptionPane.ERROR_MESSAGE);
			}
		};
		
		
		/**
		 * Uses an HTML editor kit, so the <i> and <pre> markup written by run() renders.
		 */
		private JTextPane info = new JTextPane();
		@SuppressWarnings("serial")
		private Action closeAction = new AbstractAction("Close") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// dispose fires windowClosed, which stops the reader.
				dispose();
			}
		};

		@SuppressWarnings("serial")
		private Action againAction = new AbstractAction("Try Again") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Retry is possible only after a read has ended, because run() disables this
				// action at its start and enables it again in its finally block.
				startReader();
			}
		};
		
		/**
		 * A countdown is only used if the read timeout is > 0
		 */
		private int countdownSecondsRemaining;
		
		/**
		 * Ticks down once per second while countdownSecondsRemaining is above zero; run() sets it
		 * to zero and interrupts countdownThread when the read ends, which stops the loop at once,
		 * so it cannot tick down the count of a read started by Try Again.
		 */
		private Thread countdownThread;
		private Runnable countdownRunnable = new Runnable() {
			@Override
			public void run() {
				while (countdownSecondsRemaining>0) {
					status.setText("Seconds remaining: " + countdownSecondsRemaining);
					try {
						Thread.sleep(1000);
						--countdownSecondsRemaining;
					}
					catch (InterruptedException ie) {
						return;
					}
				}
			}
		};
		
		private JTextField status = new JTextField("Status");
		
		TestDeviceDialog(Window owner, Device d) {
			// APPLICATION_MODAL makes setVisible block the caller until the dialog is disposed.
			super(owner, ("Testing " + d.getPortName()), ModalityType.APPLICATION_MODAL);
			
			this.device = d;
			
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);	
			
			// Stays disabled until the first read ends.
			againAction.setEnabled(false);
			
			status.setEditable(false);
			
			// A single reader is created per dialog and reused by every retry. Its debug flag is
			// the panel setting at construction time.
			this.deviceReader = deviceReaderFactory.createDeviceReader(d, lineListener, null);
			this.deviceReader.setDebug(debugDeviceReaders);
			
			// Reading starts only once the window is shown, after it has been centred on its
			// owner.
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					GuiUtil.centreOnOwner(TestDeviceDialog.this);
					startReader();
				}
				
				@Override
				public void windowClosed(WindowEvent e) {
					stopReader();
				}
			});

			info.setEditorKit(new HTMLEditorKit());
			
			info.setEditable(false);
			Box buttons = Box.createHorizontalBox();
			buttons.add(new JButton(closeAction));
			buttons.add(Box.createHorizontalGlue());
			buttons.add(new JButton(againAction));
			
			Container cp = getContentPane();
			cp.add(status, BorderLayout.NORTH);
			cp.add(info, BorderLayout.CENTER);
			cp.add(buttons, BorderLayout.SOUTH);
			// pack lays out the components, and setSize then fixes the window at 340 by 200.
			pack();
			setSize(340, 200);
		}
		
		private void stopReader() {
			deviceReader.stop();
		}
		/**
		 * Each call creates a new thread that runs this dialog's run().
		 */
		public void startReader() {
			readerThread = new Thread(this);
			readerThread.setName("TestDevice-" + (++testThreadSerial));
			readerThread.start();
		}

		@Override
		public void run() {
			againAction.setEnabled(false);
			
			String failure = null;
			
			try {
				deviceReader.start();
				
				// A positive timeout starts the countdown. readData receives milliseconds, for
				// example 5 s gives 5000, and the long literal keeps the product in long
				// arithmetic.
				int timeoutSeconds = device.getReadTimeoutSeconds();
				
				if (timeoutSeconds>0) {
					this.countdownSecondsRemaining = timeoutSeconds;
					countdownThread = new Thread(countdownRunnable);
					countdownThread.start();
					info.setText("Reading, <i>timeout in " + timeoutSeconds + "</i>...");
				}
				else {
					info.setText("Reading...");
				}
				String s = deviceReader.readData(timeoutSeconds*1000L);
				info.setText("Read returned:<pre>" + s + "</pre>");
			} 
			catch (DeviceReadException e) {
				failure = "Error on read:\n" + e.getMessage();
			} 
			catch (TimeoutException e) {
				failure = "Timeout on read:\n" + e.getMessage();
			}
			finally {
				// Runs after success as well as after either caught exception. It resets the
				// status line and shows any failure text in place of the read result.
				status.setText("Status");
				if (failure!=null) {
					info.setText(failure);
				}
				
				// Zeroing the count and interrupting the countdown thread ends it at once, even
				// mid-sleep.
				this.countdownSecondsRemaining = 0;
				if (null != countdownThread) {
					countdownThread.interrupt();
				}
				
				readerThread = null;
				againAction.setEnabled(true);
				
				// The reader is stopped after each attempt, and the next Try Again calls start on
				// it again.
				stopReader();
			}
		}
	}
	
	@SuppressWarnings("serial")
	private Action testDeviceAction = new AbstractAction("Test") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int selectedRow = deviceTable.getSelectedRow();
			if (selectedRow >= 0) {
				int modelRow = deviceTable.convertRowIndexToModel(selectedRow);
				if (modelRow >= 0) {
					Device d = deviceTableModel.getDeviceAtRow(modelRow);
					// The dialog is modal, so this handler waits in setVisible until the test
					// dialog is closed.
					TestDeviceDialog dlg = new TestDeviceDialog(GuiUtil.getOwnerWindow(DevicesPanel.this), d);
					dlg.setVisible(true);
				}
			}
		}
	};
	
	@SuppressWarnings("serial")
	private Action qrcodeAction = new AbstractAction("QR-code") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int selectedRow = deviceTable.getSelectedRow();
			if (selectedRow >= 0) {
				int modelRow = deviceTable.convertRowIndexToModel(selectedRow);
				if (modelRow >= 0) {
					Device d = deviceTableModel.getDeviceAtRow(modelRow);
					// The QR code encodes the URL prefix followed by the device's URL tail.
					QRcodeDialog dlg = new QRcodeDialog(
							GuiUtil.getOwnerWindow(DevicesPanel.this),
							"Device URL", urlPrefix + d.getUrlTail());
					dlg.setVisible(true);
				}
			}
		}
	};
	
	/**
	 * Fields initialise in textual order, so the factory exists before the table model reads its
	 * devices, and the model exists before the table. The actions above reach these fields only
	 * when they run.
	 */
	private final DeviceFactory deviceFactory = new DeviceFactory();
	private DeviceTableModel deviceTableModel = new DeviceTableModel(deviceFactory.getDevices());
	private JTable deviceTable = new JTable(deviceTableModel);
	/**
	 * Read only when a TestDeviceDialog is constructed, so a change affects only dialogs opened
	 * afterwards.
	 */
	private boolean debugDeviceReaders = false;
	

	public DeviceTableModel getDeviceTableModel() {
		return deviceTableModel;
	}
	
	public void setDebugDeviceReaders(boolean enableDebugging) {
		this.debugDeviceReaders = enableDebugging;
	}
	
	public DevicesPanel() {
		super(new BorderLayout());
		
		// Remove, Test and QR-code stay disabled until a row is selected. Edit is left enabled,
		// and its action does nothing without a selection.
		removeDeviceAction.setEnabled(false);
		testDeviceAction.setEnabled(false);
		qrcodeAction.setEnabled(false);
		
		Box buttonPanel = Box.createHorizontalBox();
		
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(new JButton(addDeviceAction));
		
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(new JButton(editDeviceAction));
		
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(new JButton(removeDeviceAction));

		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(new JButton(qrcodeAction));
		
		buttonPanel.add(Box.createHorizontalStrut(6));
		buttonPanel.add(new JButton(testDeviceAction));
		buttonPanel.add(Box.createHorizontalStrut(6));
		
		add(buttonPanel, BorderLayout.NORTH);
		
		add(new JScrollPane(deviceTable), BorderLayout.CENTER);
		
		// Single selection makes getSelectedRow identify the one row every action works on.
		deviceTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Events fired while the selection is still adjusting are skipped, and all four
				// actions follow whether any row is selected.
				if (! e.getValueIsAdjusting()) {
					boolean enable = (deviceTable.getSelectedRowCount() > 0);
					removeDeviceAction.setEnabled(enable);
					editDeviceAction.setEnabled(enable);
					qrcodeAction.setEnabled(enable);
					testDeviceAction.setEnabled(enable);
				}
			}
		});
		
		deviceTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click edits the row under the pointer. rowAtPoint returns -1 below the
				// last row, and that case is ignored.
				if (e.getClickCount() == 2) {
					int r = deviceTable.rowAtPoint(e.getPoint());
					if (r >= 0) {
						doEditDeviceRow(r);
					}
				}
			}
		});
		
	}

	/**
	 * r is a view row index. After a successful edit the model's row-updated event is fired for
	 * the edited device, the object the model already holds, so a running server rebuilds its map
	 * and serves the device at its new URL.
	 */
	private void doEditDeviceRow(int r) {
		int modelRow = deviceTable.convertRowIndexToModel(r);
		if (modelRow >= 0) {
			Device d = deviceTableModel.getDeviceAtRow(modelRow);
			DevicePropertiesDialog dlg = createDevicePropertiesDialog();
			dlg.setDeviceBeingEdited(d);
			dlg.setVisible(true);
			if (! dlg.cancelled) {
				
				// The dialog edits the device the model already holds, so only a row-updated event
				// is needed to repaint it.
				deviceTableModel.fireTableRowsUpdated(modelRow, modelRow);
			}
		}
	}

	public void setUrlPrefix(String urlPrefix) {
		this.urlPrefix = urlPrefix;
		
		// Re-syncs Edit with the current selection after the prefix changes.
		editDeviceAction.setEnabled(deviceTable.getSelectedRowCount() > 0);
	}
	
	/**
	 * A new dialog is built on each call, owned by this panel's window and given the current URL
	 * prefix and both factories.
	 */
	public DevicePropertiesDialog createDevicePropertiesDialog() {
		return new DevicePropertiesDialog(GuiUtil.getOwnerWindow(this), 
				urlPrefix, deviceFactory, deviceReaderFactory, true);
	}
	
	public DeviceReaderFactory getDeviceReaderFactory() {
		return deviceReaderFactory;
	}
}
