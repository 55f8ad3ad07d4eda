/*
 * Builds the Swing window that starts, stops and watches a DeviceServer, and lets the user choose
 * where uploaded files go. The Start action asks for a host and port in the modal AskServerParams
 * dialog, builds a server, and hands it to setServer, which wires listeners, table models and the
 * URL prefix, then launches it. If the launch fails, setServer calls itself with null to undo that
 * wiring. The field server is shared by every action; Stop, the reader table and the URL copy
 * button are usable only while it is set. Standard output and error are redirected into the
 * Messages panel, so every println here shows in the window.
 */
package com.evlarix.device;

import com.evlarix.util.GuiUtil;
import com.evlarix.util.MessagesPanel;
import com.evlarix.util.SpringUtilities;

import fi.iki.elonen.ServerRunner;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DeviceServerGui extends JFrame {

	/**
	 * Shown in the title and by -version, and passed to each DeviceServer that Start creates.
	 */
	private static final String VERSION = "1.0.2";
	private static final String DEVICE_SERVER_TITLE = "DeviceServer v-" + VERSION;
	static final String DEVICE_SERVER_RUNNING = "Device_Server_Status";

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// -v or -version anywhere in the arguments prints the title and exits before any window is
		// made; other arguments are ignored.
		for (String a : args) {
			if ("-version".equals(a) || "-v".equals(a)) {
				System.out.println(DEVICE_SERVER_TITLE);
				System.exit(0);
			}
		}
		
		// 0 runs the DeviceServer GUI, 1 shows only the device properties dialog
		final int mainOption = 0;
		
		// Only case 0 is reached while mainOption is 0; case 1 opens the properties dialog on its
		// own, with a fixed localhost URI and reader debugging on.
		switch (mainOption) {
		case 0:
			// The frame is built on the event dispatch thread, and passing true makes closing the
			// window end the process.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					GuiUtil.initLookAndFeel();
					new DeviceServerGui(true).setVisible(true);
				}
			});
			break;
			
		case 1:
			DeviceFactory deviceFactory = new DeviceFactory();
			DeviceReaderFactory drf = new DeviceReaderFactory();
			String uriroot = "http://localhost:8080/";
			boolean debugReaders = true;
			DevicePropertiesDialog epd = new DevicePropertiesDialog(null, uriroot, deviceFactory, drf, debugReaders);
			epd.setVisible(true);
			break;
			
		default:
			throw new RuntimeException("Eh?");
		}
	}

	// If we are operating as a server 
	public boolean isServerRunning() {
		// server is set by a successful start and cleared by Stop, or by a failed start, both
		// going through setServer.
		return server != null;
	}

	/**
	 * Collects the addresses offered by the Hostname button, as text, across all network
	 * interfaces.
	 */
	private static String[] getIpv4Addresses() {
		ArrayList<String> ipList = new ArrayList<>();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e.hasMoreElements()) {
				NetworkInterface n = e.nextElement();

				for (InterfaceAddress a : n.getInterfaceAddresses()) {
					// IPv6 interface addresses have no broadcast address, so this filter keeps
					// only IPv4 ones.
					if (null != a.getBroadcast()) {
						ipList.add(a.getAddress().getHostAddress());
					}
				}
			}
		} catch (SocketException e) {
			// If listing the interfaces fails, whatever was gathered so far is returned, possibly
			// an empty array.
			e.printStackTrace();
		}

		return ipList.toArray(new String[ipList.size()]);
	}

	static class AskServerParams extends JDialog {
		/**
		 * The button toggles the field. While it reads localhost and addresses exist, one address
		 * is filled in directly or picked from a list; any other text is reset to localhost.
		 */
		private JButton hostNamePrompt = new JButton(new AbstractAction("Hostname:") {
			public void actionPerformed(ActionEvent e) {
				String[] addrs = getIpv4Addresses();
				
				if ("localhost".equals(hostNameField.getText()) && addrs.length > 0) {
					if (addrs.length == 1) {
						hostNameField.setText(addrs[0]);
					}
					else {
						Object selected = JOptionPane.showInputDialog(AskServerParams.this, 
								"Select an address to use:", "Server Name", JOptionPane.QUESTION_MESSAGE, null, 
								addrs, null);
						if (null != selected) {
							hostNameField.setText(selected.toString());
						}
					}
				}
				else {
					hostNameField.setText("localhost");
				}
			}
		});

		private JTextField hostNameField = new JTextField("localhost", 18);
		
		private JLabel portNumberPrompt = new JLabel("Port:");
		/**
		 * Starts at 8080, limited to 1024 through 65535, and steps by 10.
		 */
		private SpinnerNumberModel portModel = new SpinnerNumberModel(8080, 1024, 65535, 10);
		private JSpinner portSpinner = new JSpinner(portModel) {
			@Override
			protected JComponent createEditor(SpinnerModel model) {
				// The "0" pattern shows the port without grouping separators, so 8080 is not shown
				// as 8,080.
				return new JSpinner.NumberEditor(this, "0");
			}
		};
		
		private JButton okButton = new JButton(new AbstractAction("Ok") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The host and port are copied out only on Ok; the caller reads these public
				// fields after setVisible returns.
				hostName = hostNameField.getText().trim();
				port = portModel.getNumber().intValue();
				cancelled = false;
				
				dispose();
			}
		});
		
		private JButton cancelButton = new JButton(new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancelled = true;
				dispose();
			}
		});
		
		public String hostName;
		public int port;
		/**
		 * Starts true, so closing with the window button, which disposes through DISPOSE_ON_CLOSE
		 * without setting it, counts as a cancel; only Ok clears it.
		 */
		public boolean cancelled = true;
		
		/**
		 * A null host or port keeps the defaults of localhost and 8080.
		 */
		AskServerParams(Window parent, String title, String initialHost, Integer initialPort) {
			// Application modal, so the caller's setVisible(true) blocks until Ok, Cancel or the
			// window button disposes the dialog.
			super(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			
			if (initialHost != null) {
				hostNameField.setText(initialHost);
			}
			if (initialPort != null) {
				portModel.setValue(initialPort);
			}

			JPanel grid = new JPanel(new SpringLayout());
			grid.add(hostNamePrompt);
			grid.add(hostNameField);

			grid.add(portNumberPrompt);
			grid.add(portSpinner);
			
			Box b = Box.createHorizontalBox();
			b.add(Box.createHorizontalStrut(6));
			b.add(okButton);
			b.add(Box.createHorizontalStrut(6));
			b.add(cancelButton);
			b.add(Box.createHorizontalGlue());
			
			// Two rows by two columns, filled in the order the four components were added.
			SpringUtilities.makeCompactGrid(grid, 2, 2, 6, 6, 6, 6);

			Container cp = getContentPane();
			cp.add (grid, BorderLayout.NORTH);
			cp.add(b, BorderLayout.SOUTH);
			
			pack();
		}
	}
	
	// This is used as the server interface
	// But if operated as a server this will be the GUI for the server
	private DevicesPanel devicesPanel = new DevicesPanel();
	
	// If operated as a server this will list the current readers and monitor their interaction
	private JTable deviceReadersTable = new JTable(new DeviceReaderTableModel());
	
	/**
	 * The last accepted host and port, used to prefill the dialog on the next Start; both are null
	 * before the first one.
	 */
	private String previousHost;
	private Integer previousPort;
	
	private DeviceServer server;
	private JTextField uploadDirectoryInfo = new JTextField();
	/**
	 * Null until the user picks a directory; each new server is given the current value in
	 * setServer.
	 */
	private File uploadDestinationDirectory;
	
	private Action openDestinationDirectoryAction = new AbstractAction("Show Files...") {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (uploadDestinationDirectory != null) {
				String url = uploadDestinationDirectory.toURI().toString();
				if (!isMicrosoftWindows() && !url.startsWith("file://")) {
					url = "file://" + uploadDestinationDirectory.getPath();
				}
				System.out.println(url);
				try {
					// Only an IOException from launching is reported here; openUrl shows its own
					// dialogs for the other failures.
					openUrl(url);
				} catch (IOException e1) {
					JOptionPane.showMessageDialog(DeviceServerGui.this,
							e1.getMessage(),
							"Unable to open directory",
							JOptionPane.WARNING_MESSAGE);
				}
			}
		}
	};
	

	private Action setUploadDestinationDirectoryAction = new AbstractAction("Set Upload Destination...") {
		// The chooser is made on first use and then kept, so it reopens in the directory last
		// browsed.
		JFileChooser chooser;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			if (chooser == null) {
				chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setMultiSelectionEnabled(false);
			}
			
			int choice = chooser.showDialog(DeviceServerGui.this, "Use Directory");
			if (JFileChooser.APPROVE_OPTION == choice) {
				setUploadDestinationDirectory(chooser.getSelectedFile());
			}
		}
	};
	
	private PropertyChangeListener serverPropertyListener;
	
	private Action serverStartAction = new AbstractAction("Start...") {
		@Override
		public void actionPerformed(ActionEvent e) {
			
			// The dialog is modal, so execution waits here until the user closes it.
			AskServerParams asp = new AskServerParams(DeviceServerGui.this, 
					"Server Start",
					previousHost, previousPort);
			asp.setVisible(true);

			if (!asp.cancelled) {
				String hostName = asp.hostName;
				Integer portNumber = asp.port;

				List<File> rootDirs = new ArrayList<>();
				// The only root directory given to the server is the JVM working directory.
				rootDirs.add(new File(System.getProperty("user.dir")));

				// The Quiet state is read once here, and later changes reach the server through
				// the checkbox listener. The property listener is whatever
				// setServerPropertyListener last stored, or null.
				DeviceServer newServer = new DeviceServer(
					VERSION, hostName, portNumber, 
					rootDirs,
					quietOption.isSelected(), 
					devicesPanel.getDeviceTableModel(), 
					devicesPanel.getDeviceReaderFactory(),
					getServerPropertyListener());

				// Host and port are remembered before launching, so they prefill the next Start
				// even if this launch fails.
				previousHost = hostName;
				previousPort = portNumber;

				setServer(newServer);
			}
		}
	};
	
	private Action serverStopAction = new AbstractAction("Stop") {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(DeviceServerGui.this, 
					"Really?", "Stop Server", 
					JOptionPane.YES_NO_OPTION)) {
				System.out.println("!!! Stopping server");
				// The server is stopped first, then setServer(null) detaches its listeners and
				// swaps in an empty reader model.
				server.stop();
				setServer(null);
			}
		}
	};
	
	private Action copyUrlAction = new AbstractAction("Copy Server URL") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// Enabled only while a server is set, which getServerListeningUrl needs.
			String listeningUrl = getServerListeningUrl();
			StringSelection selection = new StringSelection(listeningUrl);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			clipboard.setContents(selection, null);
			System.out.println("Copied to clipboard: '" + listeningUrl + "'");
		}
	};
	
	private Action exitAction = new AbstractAction("Exit") {
		@Override
		public void actionPerformed(ActionEvent e) {
			// The prompt wording depends on whether a server is running; Yes ends the process
			// through System.exit.
			String mess = (null == server) ? "Exit" : "Stop server and Exit";
			if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
						DeviceServerGui.this,
						"Really?",
						mess,
						JOptionPane.YES_NO_OPTION)) {
				System.exit(0);
			}
		}
	};
	private JCheckBox quietOption = new JCheckBox("Quiet");
	/**
	 * The same checkbox is passed to the Messages panel and, through its listener, to a running
	 * server.
	 */
	private MessagesPanel messagesPanel = new MessagesPanel("Messages", quietOption);

	private Action stopReaderAction = new AbstractAction("Stop") {
		@Override
		public void actionPerformed(ActionEvent e) {
			int viewRow = deviceReadersTable.getSelectedRow();
			if (viewRow >= 0) {
				// The selected view row is mapped to the model row, so the right reader is stopped
				// even if the table view is sorted or filtered.
				int modelRow = deviceReadersTable.convertRowIndexToModel(viewRow);
				if (modelRow >= 0) {
					server.getDeviceReaderTableModel().stopReaderAt(modelRow);
				}
			}
		}
	};

	/**
	 * Checked at start, so reader debugging is on by default.
	 */
	private JCheckBoxMenuItem debugReadersOption = new JCheckBoxMenuItem("Debug Readers", true);

	/**
	 * Create the frame.
	 */
	DeviceServerGui(boolean exitOnClose) {
		super(DEVICE_SERVER_TITLE);
		
		JMenuBar mb = new JMenuBar();
		JMenu m = new JMenu("Server");
		m.add(serverStartAction);
		m.add(serverStopAction);
		m.add(exitAction);
		mb.add(m);

		mb.add(new JButton(copyUrlAction));
		
		JMenu optionsMenu = new JMenu("Options");
		
		optionsMenu.add(debugReadersOption);
		mb.add(optionsMenu);
		
		// Applies the starting checkbox value, because the item listener fires only on later
		// changes.
		devicesPanel.setDebugDeviceReaders(debugReadersOption.isSelected());
		
		debugReadersOption.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				boolean debugReaders = debugReadersOption.isSelected();
				devicesPanel.setDebugDeviceReaders(debugReaders);
				if (server != null) {
					server.setDebugDeviceReaders(debugReaders);
				}
			}
		});
		
		setJMenuBar(mb);
		
		setDefaultCloseOperation(exitOnClose ? 
			JFrame.EXIT_ON_CLOSE : JFrame.DISPOSE_ON_CLOSE);
		
		quietOption.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (server != null) {
					server.setQuiet(quietOption.isSelected());
				}
			}
		});
		
		PrintStream ps = messagesPanel.getPrintStream();
		// From here on, all console output, including stack traces, goes to the Messages panel.
		System.setErr(ps);
		System.setOut(ps);
		
		stopReaderAction.setEnabled(false);
		deviceReadersTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceReadersTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Waits until the selection settles, so the button is not toggled during a drag.
				if (! e.getValueIsAdjusting()) {
					stopReaderAction.setEnabled(0 < deviceReadersTable.getSelectedRowCount());
				}		
			}
		});
		

		
		JPanel rtp = new JPanel(new BorderLayout());
		rtp.add(GuiUtil.createLabelSeparator("Active Readers"), BorderLayout.NORTH);
		rtp.add(new JScrollPane(deviceReadersTable), BorderLayout.CENTER);
		Box rb = Box.createHorizontalBox();
		rb.add(Box.createHorizontalGlue());
		rb.add(new JButton(stopReaderAction));
		rtp.add(rb, BorderLayout.SOUTH);
		
		final JSplitPane bottomSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, messagesPanel, rtp);
		// Resize weights share extra space 40/60 and 30/70; the window listener below sets
		// matching divider positions once the window is shown.
		bottomSplit.setResizeWeight(0.4);
		
		// Disabled at first, since no upload directory is set yet.
		openDestinationDirectoryAction.setEnabled(uploadDestinationDirectory != null);
		
		uploadDirectoryInfo.setEditable(false);
		Box dirBox = Box.createHorizontalBox();
		dirBox.add(new JButton(setUploadDestinationDirectoryAction));
		dirBox.add(uploadDirectoryInfo);
		dirBox.add(Box.createHorizontalGlue());
		dirBox.add(new JButton(openDestinationDirectoryAction));
		
		final JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, devicesPanel, bottomSplit);
		mainSplitPane.setResizeWeight(0.3);
		
		Container cp = getContentPane();
		cp.add(dirBox, BorderLayout.NORTH);
		cp.add(mainSplitPane, BorderLayout.CENTER);
		
		pack();
		setSize(1024, 768);
		
		// Putting the UI into its no-server state sets the action enablement, the placeholder URL
		// prefix and an empty reader model.
		setServer(null);
		
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Set the divider locations only once
				removeWindowListener(this);
				
				bottomSplit.setDividerLocation(0.4);
				mainSplitPane.setDividerLocation(0.3);
			}
		});
	}

	/**
	 * Stores the directory, passes it to a running server, then refreshes the label and the Show
	 * Files action.
	 */
	private void setUploadDestinationDirectory(File newDir) {
		uploadDestinationDirectory = newDir;
		if (server != null) {
			server.setUploadDestinationDirectory(uploadDestinationDirectory);
		}
		updateUploadDirectoryInfo();
		openDestinationDirectoryAction.setEnabled(uploadDestinationDirectory != null);
	}
	
	private final FileFilter filesOnlyFilter = new FileFilter() {
		@Override
		public boolean accept(File f) {
			return f.isFile();
		}
	};
	
	public void updateUploadDirectoryInfo() {
		if (uploadDestinationDirectory != null) {
			// Only regular files are counted, not subdirectories, so a directory with three files
			// and a folder shows "/data/up: 3 files". A null listing, for example when the path is
			// not a directory, shows 0.
			File[] files = uploadDestinationDirectory.listFiles(filesOnlyFilter);
			uploadDirectoryInfo.setText(
					uploadDestinationDirectory.getPath() + ": " + 
					(files == null ? 0 : files.length) + " files");
		}
		else {
			uploadDirectoryInfo.setText("");
		}
	}
	
	/**
	 * Switches the window between servers. It detaches the old server's upload listener, then
	 * either resets to the no-server state or wires up and launches the new server.
	 */
	private void setServer(DeviceServer newServer) {
		if (server != null) {
			server.removePropertyChangeListener(DeviceServer.PROPERTY_FILE_UPLOADED, filesUploadedHandler);
		}

		this.server = newServer;
		copyUrlAction.setEnabled(server != null);
		if (server != null) {
			getDeviceResponse("/textFile"); 
		}
		
		serverStartAction.setEnabled(server == null);
		// Stop is always the opposite of Start, so only one of them is enabled at a time.
		serverStopAction.setEnabled(! serverStartAction.isEnabled());
		
		if (server == null) {
			// A placeholder prefix for device URLs while no server is listening.
			devicesPanel.setUrlPrefix("http://server-name/");
			deviceReadersTable.setModel(new DeviceReaderTableModel());
		}
		else {
			server.addPropertyChangeListener(DeviceServer.PROPERTY_FILE_UPLOADED, filesUploadedHandler);
			server.setUploadDestinationDirectory(uploadDestinationDirectory);

			server.setDebugDeviceReaders(debugReadersOption.isSelected());
			devicesPanel.setUrlPrefix(getServerListeningUrl());
			deviceReadersTable.setModel(server.getDeviceReaderTableModel());
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			String listeningUrl = server.getListeningUrl();
			pw.println("Server listening on http://" + listeningUrl);
			pw.println("==============");
			pw.close();
			// Replaces the earlier message text, so each start begins with a fresh log.
			messagesPanel.setText(sw.toString());
			
			String addr = server.getHostname() + ":" + server.getPort();
			System.out.println("Starting server: " + addr);
			// Launch errors come back as a return value rather than being thrown; null means the
			// server started.
			IOException exception = ServerRunner.executeInstance(server, false);
			if (null == exception) {
				List<File> rootDirs = server.getRootDirs();
				
				System.out.println("Root Directories: " + rootDirs.size());
				for (File d : rootDirs) {
					System.out.println("\t" + d.getPath());
				}
				System.out.println("----------------");
			}
			else {
				// A BindException, such as a port already in use, is reported in one line; other
				// errors also print their stack trace.
				if (exception instanceof BindException) {
					System.err.println("!!!! " + addr + ": " + exception.getMessage());
				}
				else {
					System.err.println("!!!! " + exception.getMessage());
					exception.printStackTrace();
				}
				// The recursive call removes the upload listener just added and restores the
				// no-server UI.
				setServer(null);
			}
		}
	}
	
	/**
	 * Refreshes the file count each time the server reports an upload.
	 */
	private final PropertyChangeListener filesUploadedHandler = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			updateUploadDirectoryInfo();
		}
	};
	
	public String getServerListeningUrl() {
		return 
				"http://" 
				+ server.getListeningUrl()
				+ "/";
	}
	
	/**
	 * Worked out on first call from os.name, then cached.
	 */
	private static Boolean isWindows = null;
	public static boolean isMicrosoftWindows() {
		if (null == isWindows) {
			isWindows = System.getProperty("os.name").startsWith("Windows");
		}
		return isWindows;
	}
	
	private static Boolean isMacOSX = null;
	public static boolean isMacOS() {
		if (null == isMacOSX) {
			isMacOSX = System.getProperty("os.name").startsWith("Mac OS");
		}
		return isMacOSX;
	}
	
	/**
	 * Opens a URL in the desktop browser when the platform supports it. Otherwise it tries
	 * rundll32 on Windows, then the Mac FileManager class through reflection, then the BROWSER
	 * environment variable.
	 */
	public static void openUrl(String url) throws IOException {
		if (Desktop.isDesktopSupported()) {
			Desktop desktop = Desktop.getDesktop();
			try {
				desktop.browse(new URI(url));
			} catch (URISyntaxException e) {
				// A malformed URI is shown in a dialog rather than thrown, so callers only see
				// IOException.
				JOptionPane.showMessageDialog(null, 
					url + "\n" + e.getMessage(), 
					"Invalid URI", 
					JOptionPane.ERROR_MESSAGE);
			}
		}
		else {
			boolean launched = false;
			if (isMicrosoftWindows()) {
				String command = "rundll32 url.dll,FileProtocolHandler " + url;
				Runtime.getRuntime().exec(command);
				// Counted as launched as soon as exec returns; an IOException from exec goes to
				// the caller.
				launched = true;
			}
			else if (isMacOS()) {
				try {
					Class<?> fileMgr = Class.forName("com.apple.eio.FileManager");
					Method openURL = fileMgr.getDeclaredMethod("openURL", new Class[] {String.class});
					openURL.invoke(null, url);
					launched = true;
				} catch (ClassNotFoundException e) {
				} catch (NoSuchMethodException e) {
				} catch (SecurityException e) {
				} catch (IllegalAccessException e) {
				} catch (IllegalArgumentException e) {
				} catch (InvocationTargetException e) {
				}
			}
			if (!launched) {
				String browser = System.getenv("BROWSER");
				if (browser != null) {
					// The URL is quoted and added to the BROWSER value to make a single command
					// line.
					Runtime.getRuntime().exec(browser + " \"" + url + "\"");
				}
				else {
					JOptionPane.showMessageDialog(null, 
							"Unable to open url:\n" + url,
							"No BROWSER environment",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	public String getDeviceResponse(String uri) {
		// Needs a running server, because server is used without a null check.
		return server.getDeviceResponseByDeviceUri(uri);			
	}
	
	public Map<String,String> getDeviceUrisConnected() {
		if (server == null) {
			// Returns an empty map, not null, when no server is running.
			return Collections.emptyMap();
		}
		return server.getConnectedDeviceUris();
	}
	
	public void addTablePropertyListener(PropertyChangeListener listener) {
		deviceReadersTable.addPropertyChangeListener(listener);
	}
	
	public void removeTablePropertyListeners(String name, PropertyChangeListener listener) {
		deviceReadersTable.removePropertyChangeListener(name, listener);
	}

	/**
	 * Only servers started after this call receive the listener, because Start reads the field
	 * when it builds each server.
	 */
	public void setServerPropertyListener(PropertyChangeListener serverPropertyListener) {
		this.serverPropertyListener = serverPropertyListener;
	}
	
	private PropertyChangeListener getServerPropertyListener() {
		return this.serverPropertyListener;
	}
}
