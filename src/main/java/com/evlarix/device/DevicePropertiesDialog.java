/*
 * Shows a modal Swing dialog that creates a new Device or edits an existing one: the user picks a
 * device type with radio buttons and fills in name, URL tail, port, serial settings, commands,
 * timeout, trim option and comment. Every edit to the name, URL tail or port fields runs
 * updateControls, which chains the type, name, URL and port checks and enables Ok only when none
 * of them reports an error. Calling setDeviceBeingEdited before showing the dialog loads an
 * existing device; otherwise Ok asks the DeviceFactory for a new one. Ok copies every field into
 * that device, persists it and clears cancelled. A nested dialog lists serial port names found
 * through jssc, and that list is cached for the life of the JVM.
 */
package com.evlarix.device;

import com.evlarix.device.readers.SerialDeviceCommand;
import com.evlarix.device.serial.SerialPortSettings;
import com.evlarix.device.serial.SerialPortSettingsDialog;
import com.evlarix.util.GBH;
import com.evlarix.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jssc.SerialNativeInterface;
import jssc.SerialPortList;

public class DevicePropertiesDialog extends JDialog {

    private static final String TTT_READ_TIMEOUT = "Number of seconds to wait for a response";
    private static final String TTT_URL_TAIL = "Enter the final part of the URL to access this device";

    private final DeviceFactory deviceFactory;

    private static final String DEVICE_URL = "URL for KDLogue";
    private static final String DEVICE_NAME = "Device Name";

    private static final String DEVICE_ADDRESS = "Device Address";


    /**
     * The two maps are filled together in initGui, one entry per DeviceType, so a type can be
     * found from its button and a button from its type.
     */
    private Map<DeviceType,JRadioButton> rbByDeviceType = new HashMap<DeviceType, JRadioButton>();
    private Map<JRadioButton,DeviceType> deviceTypeByRb = new HashMap<JRadioButton, DeviceType>();

    /**
     * The timeout starts at 1 second and the spinner allows whole seconds from 0 to 60.
     */
    private SpinnerNumberModel readTimeoutSecondsModel = new SpinnerNumberModel(1, 0, 60, 1);
    private JSpinner readTimeoutSecondsSpinner = new JSpinner(readTimeoutSecondsModel);
    private JTextArea deviceTypeDescription = new JTextArea("Please select a device type above", 3, 0);
    private static final String TTT_DEVICE_TYPE = "Describes the 'Device Type' selected";

    private static final String TTT_PORT_NAME = GuiUtil.isMicrosoftWindows()
                                            ? "Enter the device path (e.g. COM2:)"
                                            : "Enter the device path (e.g. /dev/tty.PL1023)";
    private JTextField portNameField = new JTextField();

    private JTextField deviceNameField = new JTextField();

    private SerialPortSettings serialPortSettings = new SerialPortSettings();

    private static final String TTT_PORT_SETTINGS = "Baud-rate, #data-bits, parity, #stop-bits (double-click to edit)";
    /**
     * Shows the text form of serialPortSettings; it is refreshed whenever that object is replaced,
     * in editParamsAction and setDeviceBeingEdited.
     */
    private JTextField portSettingsField = new JTextField(this.serialPortSettings.toString());

    private JTextField urlTailField = new JTextField();

    private JTextField requestDataCommandField = new JTextField();
    private JCheckBox requestReturnsStatusOption = new JCheckBox("Status?");

    private JTextField initialiseCommandField = new JTextField();
    private JCheckBox initialiseReturnsStatusOption = new JCheckBox("Status?");
    private JCheckBox trimDataOption = new JCheckBox("Trim data");

    private JTextField commentField = new JTextField();

    /**
     * True while setDeviceBeingEdited is loading fields, so the document and radio listeners it
     * triggers don't run validation part-way through.
     */
    private boolean initialising;

    /**
     * Null means Ok will create a new device; otherwise Ok overwrites this one, and the radio
     * listener reloads its stored commands instead of the type defaults.
     */
    Device deviceBeingEdited = null;
    /**
     * Starts true, so closing the dialog any way other than Ok leaves it reporting a cancel.
     */
    boolean cancelled = true;

    private static final String TTT_INIT_COMMAND = "Send this string to initialise the device";
    private static final String TTT_READ_COMMAND = "Send this string to get device to send data";
    private static final String TTT_RESPONSE_STATUS = "Check this if need to discard a\nline of data after sending the command";
    private static final String TTT_TRIM_DATA = "Check this if the data reading needs to have white-space removed";
    private static final String TTT_COMMENT = "An (optional) short description of this device";

    @SuppressWarnings("serial")
    private Action okAction = new AbstractAction("Ok") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Ok is enabled only when updateControls finds a selected radio button, so this is not
            // null here.
            DeviceType deviceType = getSelectedDeviceType();
            String portName = portNameField.getText().trim();

            String deviceName = deviceNameField.getText().trim();

            String urlTail = urlTailField.getText().trim();

            // Command texts are kept untrimmed, unlike the name, URL tail, port and comment, so
            // leading or trailing spaces in a command are sent as typed.
            String requestCommandText = requestDataCommandField.getText();
            boolean requestReturnsStatus = requestReturnsStatusOption.isSelected();

            String initialiseCommandText = initialiseCommandField.getText();
            boolean initialiseReturnsStatus = initialiseReturnsStatusOption.isSelected();

            boolean trimData = trimDataOption.isSelected();

            String comment = commentField.getText().trim();

            if (deviceBeingEdited == null) {
                deviceBeingEdited = deviceFactory.createNewDevice();
            }

            deviceBeingEdited.setDeviceType(deviceType);
            deviceBeingEdited.setPortName(portName);
            // The current settings object is handed over as is; editParamsAction replaces the
            // field with a new object rather than changing it.
            deviceBeingEdited.setSerialPortSettings(serialPortSettings);
            deviceBeingEdited.setUrlTail(urlTail);

            deviceBeingEdited.setDeviceName(deviceName);

            deviceBeingEdited.setReadTimeoutSeconds(readTimeoutSecondsModel.getNumber().intValue());

            deviceBeingEdited.setRequestDataCommand(new SerialDeviceCommand(
                    requestCommandText, requestReturnsStatus));

            deviceBeingEdited.setInitialiseCommand(new SerialDeviceCommand(
                    initialiseCommandText, initialiseReturnsStatus));

            deviceBeingEdited.setShouldTrimData(trimData);

            deviceBeingEdited.setComment(comment);

            // Changes are persisted before the dialog closes, and cancelled is cleared only after
            // that call returns.
            deviceFactory.persistChanges();

            cancelled = false;
            DevicePropertiesDialog.this.dispose();
        }
    };

    @SuppressWarnings("serial")
    private Action resetAction = new AbstractAction("Reset") {
        public void actionPerformed(ActionEvent e) {
            // Reloads every field from the device being edited; after an Ok that created a device,
            // that is the new device.
            setDeviceBeingEdited(deviceBeingEdited);
        }
    };

    @SuppressWarnings("serial")
    private Action cancelAction = new AbstractAction("Cancel") {
        public void actionPerformed(ActionEvent e) {
            cancelled = true;
            DevicePropertiesDialog.this.dispose();
        }
    };

    private JTextField errorMessage = new JTextField();

    /**
     * Both lookups are fetched once in the constructor and keyed by lower-cased text, so the
     * duplicate checks ignore case and do not see devices saved after the dialog opened.
     */
    private Map<String, List<Device>> devicesByLowcasePortName;
    private Map<String, Device> deviceByLowcaseUrlTail;

    /**
     * Passes an earlier error through unchanged; otherwise reports a blank name, or a name that
     * exactly matches (case counts) another device's name, skipping the device being edited.
     */
    private String checkName(String errMsg) {
        String result = errMsg;
        if (null == result) {
            String nameTest = deviceNameField.getText().trim();
            Device[] devices = deviceFactory.getDevices();

            if (nameTest.isEmpty()) {
                result = "Device name cant be left blank";
            } else {
                for (Device d : devices) {
                    if (d != deviceBeingEdited && nameTest.equals(d.getDeviceName())) {
                        result = "Device name already exists";
                        break;
                    }
                }
            }
        }
        return result;
    }

    @SuppressWarnings("serial")
    static class ChoosePortNameDialog extends JDialog {

        /**
         * The port list is fetched in this initializer, before the constructor body runs;
         * getPortNames caches it after the first call.
         */
        private JComboBox portNameCombo = new JComboBox(getPortNames());

        /**
         * Read by the caller after the modal dialog closes; the item listener keeps it in step
         * with the combo, and Cancel clears it.
         */
        public String selectedPortName = null;

        ChoosePortNameDialog(Window owner, String initialPortName) {
            super(owner, "Select device address", ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // okButton is already built because field initializers run before the constructor
            // body, even though they appear later in the class.
            okButton.setEnabled(false);
            // Ok stays disabled until the combo reports a selection change, which also records the
            // chosen name.
            portNameCombo.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    Object selected = portNameCombo.getSelectedItem();
                    okButton.setEnabled(null != selected);
                    if (selected == null) {
                        selectedPortName = null;
                    }
                    else {
                        selectedPortName = selected.toString();
                    }
                }
            });

            if (initialPortName != null) {
                // Selecting the caller's current port fires the listener above only if it differs
                // from the combo's current item; closing the window keeps whatever name the
                // listener last stored.
                portNameCombo.setSelectedItem(initialPortName);
            }

            Box buttonPanel = Box.createHorizontalBox();
            buttonPanel.add(okButton);
            buttonPanel.add(Box.createHorizontalGlue());
            buttonPanel.add(cancelButton);

            Container cp = getContentPane();
            cp.add(portNameCombo, BorderLayout.NORTH);
            cp.add(buttonPanel, BorderLayout.SOUTH);

            pack();

            // The listener removes itself on first open, so the dialog is centred on its owner
            // only once.
            addWindowListener(new WindowAdapter() {
                @Override
                public void windowOpened(WindowEvent e) {
                    removeWindowListener(this);
                    GuiUtil.centreOnOwner(ChoosePortNameDialog.this);
                }
            });
        }

        private JButton okButton = new JButton(new AbstractAction("Ok") {
            @Override
            public void actionPerformed(ActionEvent e) {
                ChoosePortNameDialog.this.dispose();
            }
        });

        private JButton cancelButton = new JButton(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectedPortName = null;
                ChoosePortNameDialog.this.dispose();
            }
        });
    }

    /**
     * Rejects a blank URL tail; otherwise looks up the lower-cased text among all devices' URL
     * tails, so "Lab1" collides with a stored "lab1".
     */
    private String checkUrlTail(String errMsg) {
        String result = errMsg;

        if (null == result) {

            String urlTail = urlTailField.getText().trim();

            if (urlTail.isEmpty()) {
                result = "Please enter the URL for KDLogue";
            }
            else {
                Device device = deviceByLowcaseUrlTail.get(urlTail.toLowerCase());
                if (null != device) {
                    // A match is accepted only when editing and the edited device's stored URL
                    // tail equals the typed text, case aside. Any other match is an error.
                    if (deviceBeingEdited == null) {
                        result = "URL already in use by "
                                    + device.toString();
                    }
                    else if (deviceBeingEdited.getUrlTail().equalsIgnoreCase(urlTail)) {
                        // Good. Its the same one
                    }
                    else {
                        result = "URL already in use by "
                                + device.toString();
                    }
                }
            }
        }
        return result;
    }

    private boolean okToUseSamePortName;

    /**
     * Runs last in the chain, so the confirm prompt below appears only when the type, name and URL
     * tail are already valid.
     */
    private String checkPortName(String errMsg) {
        String result = errMsg;
        if (null == result) {
            String portNameText = portNameField.getText().trim();
            if (portNameText.isEmpty()) {
                result = "Please enter the " + DEVICE_ADDRESS;
            }
            else if (! okToUseSamePortName) {
                // A port maps to a list because several devices may share it once the user
                // accepts.
                List<Device> devices = devicesByLowcasePortName.get(portNameText.toLowerCase());
                if (null != devices) {
                    // No error while the device being edited is in the list, even if other devices
                    // share the port too.
                    if (! devices.contains(deviceBeingEdited)) {

                        // One other user gives a message naming that device; with, say, three the
                        // message reads "Portname is already in use by 3 other devices".
                        if (devices.size() == 1) {
                            result = "Portname is already in use by "
                                        + devices.get(0).toString();
                        } else {
                            result = "Portname is already in use by "
                                        + devices.size() + " other devices";
                        }

                        int answer = JOptionPane.showConfirmDialog(this,
                                result + "\nDo you want to use it anyway?",
                                getTitle() + " - " + DEVICE_ADDRESS,
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);

                        // Choosing Yes sets the flag for the rest of this dialog's life, so later
                        // checks skip the duplicate test entirely and the prompt is not shown
                        // again.
                        if (answer == JOptionPane.YES_OPTION) {
                            okToUseSamePortName = true;
                            result = null;
                        }
                    }
                }
            }
        }
        return result;
    }

    public DevicePropertiesDialog(Window owner,
            String additionalText,
            DeviceFactory deviceFactory,
            DeviceReaderFactory drf, // supplies default commands and timeout
            boolean allowTestDevices) {

        super(owner, "Please configure device", ModalityType.APPLICATION_MODAL);

        this.deviceFactory = deviceFactory;
        this.deviceReaderFactory = drf;

        setName(this.getClass().getSimpleName()+".test");

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        portSettingsField.setToolTipText(TTT_PORT_SETTINGS);
        portSettingsField.setEditable(false);
        // The settings field is read-only, so clicking it runs the same action as the Edit button;
        // that action is a field, so it is already built here.
        portSettingsField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                editParamsAction.actionPerformed(null);
            }
        });
        editParamsAction.putValue(Action.SHORT_DESCRIPTION, "Click to change value");

        // Only the port, URL tail and name fields carry this listener, so only their edits
        // revalidate; changes to commands, timeout or comment don't affect whether Ok is enabled.
        DocumentListener docListener = new DocumentListener() {
            @Override
            public void removeUpdate(DocumentEvent e) {
                updateControls();
            }
            @Override
            public void insertUpdate(DocumentEvent e) {
                updateControls();
            }
            @Override
            public void changedUpdate(DocumentEvent e) {
                updateControls();
            }
        };

        portNameField.getDocument().addDocumentListener(docListener);
        portNameField.setToolTipText(TTT_PORT_NAME);

        urlTailField.getDocument().addDocumentListener(docListener);
        urlTailField.setToolTipText(TTT_URL_TAIL);

        deviceNameField.getDocument().addDocumentListener(docListener);

        readTimeoutSecondsSpinner.setToolTipText(TTT_READ_TIMEOUT);

        // These lookups must be in place before any validation can run, since checkUrlTail and
        // checkPortName read them.
        devicesByLowcasePortName = deviceFactory.getDevicesMapByLowcasePortName();
        deviceByLowcaseUrlTail = deviceFactory.getDeviceMapByLowcaseUrlTail();

        errorMessage.setEditable(false);
        errorMessage.setBorder(null);
        // Making the read-only field match a label's background lets the red error text look like
        // a label.
        errorMessage.setBackground(new JLabel().getBackground());
        errorMessage.setForeground(Color.RED);

        initialiseCommandField.setToolTipText(TTT_INIT_COMMAND);
        initialiseReturnsStatusOption.setToolTipText(TTT_RESPONSE_STATUS);

        requestDataCommandField.setToolTipText(TTT_READ_COMMAND);
        requestReturnsStatusOption.setToolTipText(TTT_RESPONSE_STATUS);

        trimDataOption.setToolTipText(TTT_TRIM_DATA);

        commentField.setToolTipText(TTT_COMMENT);

        initGui(additionalText);

        // pack lays out the components, then setSize sets the final fixed size.
        pack(); setSize(820, 410);

        // Ok stays disabled until updateControls finds no error, and Reset until a device is
        // loaded.
        okAction.setEnabled(false);
        resetAction.setEnabled(false);

        setResizable(false);

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                System.out.println("windowActivated");
            }
            @Override
            public void windowOpened(WindowEvent e) {
                // The listener removes itself, so the dialog is centred on its owner only on first
                // opening.
                removeWindowListener(this);
                GuiUtil.centreOnOwner(DevicePropertiesDialog.this);
            }
        });
    }

    /**
     * Builds one grid row at a time, adding one to gr after each row, with the button box in the
     * last row and the error line below the grid.
     */
    private void initGui(final String additionalText) {
        JPanel gridPanel = new JPanel();
        GBH gbh = new GBH(gridPanel, 2,2,2,2);

        int gr = 0;

        deviceTypeDescription.setToolTipText(TTT_DEVICE_TYPE);
        deviceTypeDescription.setEditable(false);

        Box rbs = Box.createHorizontalBox();

        ButtonGroup bg = new ButtonGroup();
        // One radio button per DeviceType value; the ButtonGroup allows at most one to be
        // selected, and each button shares rbActionListener.
        for (DeviceType dt : DeviceType.values()) {
            JRadioButton rb = new JRadioButton(dt.typeName);
            rb.addActionListener(rbActionListener);

            bg.add(rb);
            rbs.add(rb);

            rbByDeviceType.put(dt, rb);
            deviceTypeByRb.put(rb, dt);
        }

        Box buttonBox = Box.createHorizontalBox();
        buttonBox.add(Box.createHorizontalGlue());
        buttonBox.add(new JButton(resetAction));
        buttonBox.add(new JButton(okAction));
        buttonBox.add(new JButton(cancelAction));

        JLabel label = new JLabel(additionalText);
        // The extra text is shown in a monospaced font two points smaller than the label's
        // default.
        label.setFont(GuiUtil.createMonospacedFont(label.getFont().getSize() - 2));
        label.setForeground(Color.DARK_GRAY);

        // Used only as hint text beside the address field; it is never put into the field.
        String defaultPortName = GuiUtil.isMicrosoftWindows()
                                  ? "COM2:"
                                  : "/dev/tty.Bluetooth-1";

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "Device Type:");
        gbh.add(1, gr, 2,1, GBH.NONE, 1,1, GBH.WEST, rbs);
        ++gr;

        gbh.add(1, gr, 2,1, GBH.BOTH, 1,1, GBH.CENTER, new JScrollPane(deviceTypeDescription));
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, DEVICE_NAME + ":");
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.WEST, deviceNameField);
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, DEVICE_URL + ":");
        gbh.add(1, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, label);
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.WEST, urlTailField);
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, DEVICE_ADDRESS + ":");
        gbh.add(1, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "(e.g. " + defaultPortName +")");
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.CENTER, portNameField);
        gbh.add(3, gr, 1,1, GBH.NONE, 1,0, GBH.WEST, new JButton(chooseTtyAction));
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "Serial Port Params:");
        gbh.add(1, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, new JButton(editParamsAction));
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.WEST, portSettingsField);
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "Initialise Command:");
        gbh.add(1, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "(optional)");
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.WEST, initialiseCommandField);
        gbh.add(3, gr, 1,1, GBH.NONE, 1,0, GBH.WEST, initialiseReturnsStatusOption);
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "Request Data Command:");
        gbh.add(1, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "(optional)");
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.WEST, requestDataCommandField);
        gbh.add(3, gr, 1,1, GBH.NONE, 1,0, GBH.WEST, requestReturnsStatusOption);
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "Read Timeout Seconds:");
        gbh.add(2, gr, 1,1, GBH.HORZ, 1,0, GBH.WEST, readTimeoutSecondsSpinner);
        ++gr;

        gbh.add(1, gr, 2,1, GBH.HORZ, 1,0, GBH.WEST, trimDataOption);
        ++gr;

        gbh.add(0, gr, 1,1, GBH.NONE, 0,0, GBH.EAST, "Comment:");
        gbh.add(1, gr, 2,1, GBH.HORZ, 1,0, GBH.CENTER, commentField);
        ++gr;

        gbh.add(0, gr, 3,1, GBH.HORZ, 1,0, GBH.EAST, buttonBox); ++gr;

        Container cp = getContentPane();
        cp.add(gridPanel, BorderLayout.CENTER);
        cp.add(errorMessage, BorderLayout.SOUTH);
    }

    @SuppressWarnings("serial")
    private Action chooseTtyAction = new AbstractAction("Choose...") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes this dialog's owner and the trimmed current text; the chooser is modal, so
            // setVisible blocks until it is disposed.
            ChoosePortNameDialog dlg = new ChoosePortNameDialog(getOwner(), portNameField.getText().trim());
            dlg.setVisible(true);
            // Null means Cancel or no choice, and the field is left as it was; setting text fires
            // the document listener, so the port is revalidated.
            if (dlg.selectedPortName != null) {
                portNameField.setText(dlg.selectedPortName);
            }
        }
    };

    @SuppressWarnings("serial")
    private Action editParamsAction = new AbstractAction("Edit") {
        @Override
        public void actionPerformed(ActionEvent e) {
            // The settings dialog is modal, so the result is read only after it closes.
            SerialPortSettingsDialog dlg = new SerialPortSettingsDialog(DevicePropertiesDialog.this, serialPortSettings);
            dlg.setVisible(true);

            SerialPortSettings result = dlg.getEditedResult();
            // A null result leaves the current settings in place; otherwise the new object
            // replaces them and the field text is refreshed.
            if (result != null) {
                serialPortSettings = result;
                portSettingsField.setText(serialPortSettings.toString());
            }
        }
    };

    /**
     * Each check returns the error it was given if that is non-null, so the first failure in the
     * order type, name, URL tail, port is the one shown; an empty message means Ok is enabled.
     */
    private void updateControls() {
        if (initialising) return;

        String noSelectedType = "Please select a device type";
        for (JRadioButton rb : deviceTypeByRb.keySet()) {
            if (rb.isSelected()) {
                noSelectedType = null;
                break;
            }
        }

        String errMsg = checkName(noSelectedType);
        errMsg = checkUrlTail(errMsg);
        errMsg = checkPortName(errMsg);
        okAction.setEnabled(errMsg == null);
        errorMessage.setText((errMsg == null) ? "" : errMsg);
    }

    /**
     * Returns the type of the selected radio button, or null when none is selected.
     */
    private DeviceType getSelectedDeviceType() {
        for (JRadioButton rb : deviceTypeByRb.keySet()) {
            if (rb.isSelected()) {
                return deviceTypeByRb.get(rb);
            }
        }
        return null;
    }

    /**
     * Sets deviceBeingEdited before clicking the radio button, so the radio listener loads the
     * device's stored commands and timeout instead of the type's defaults.
     */
    public void setDeviceBeingEdited(Device device) {
        initialising = true;
        deviceBeingEdited = device;

        // With null, the field contents stay as they are; only the edited device is cleared and
        // Reset is disabled.
        if (null != device) {
            // doClick fires rbActionListener, whose own updateControls call returns at once
            // because initialising is true.
            rbByDeviceType.get(device.getDeviceType()).doClick();

            portNameField.setText(device.getPortName());
            serialPortSettings = device.getSerialPortSettings();
            portSettingsField.setText(serialPortSettings.toString());

            readTimeoutSecondsModel.setValue(deviceBeingEdited.getReadTimeoutSeconds());

            requestDataCommandField.setText(device.getRequestDataCommand().commandString);
            requestReturnsStatusOption.setSelected(device.getRequestDataCommand().commandReturnsStatus);
            initialiseCommandField.setText(device.getInitialiseCommand().commandString);
            initialiseReturnsStatusOption.setSelected(device.getInitialiseCommand().commandReturnsStatus);

            urlTailField.setText(device.getUrlTail());

            deviceNameField.setText(device.getDeviceName());

            trimDataOption.setSelected(device.getShouldTrimData());

            commentField.setText(device.getComment());
        }

        resetAction.setEnabled(null != device);
        initialising = false;
        // Validation runs once, after every field has been loaded and the flag cleared.
        updateControls();
    }

    private DeviceReaderFactory deviceReaderFactory;

    private ActionListener rbActionListener = new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Shows the chosen type's description, then fills the command, trim and timeout
            // fields.
            DeviceType dt = deviceTypeByRb.get(e.getSource());
            deviceTypeDescription.setText(dt.description);

            if (deviceBeingEdited == null) {
                // For a new device the defaults come from the reader factory: element 0 is the
                // initialise command and element 1 the request-data command, trimming is switched
                // on, and the timeout is the type's default.
                SerialDeviceCommand[] defaultCommands = deviceReaderFactory.getDefaultCommands(dt);
                setCommandValues(initialiseCommandField, initialiseReturnsStatusOption, defaultCommands[0]);
                setCommandValues(requestDataCommandField, requestReturnsStatusOption, defaultCommands[1]);
                trimDataOption.setSelected(true);
                readTimeoutSecondsModel.setValue(deviceReaderFactory.getDefaultTimeoutSeconds(dt));
            }
            else {
                // For an existing device its stored values are reloaded, so switching type does
                // not bring in that type's defaults.
                setCommandValues(initialiseCommandField, initialiseReturnsStatusOption, deviceBeingEdited.getInitialiseCommand());
                setCommandValues(requestDataCommandField, requestReturnsStatusOption, deviceBeingEdited.getRequestDataCommand());
                trimDataOption.setSelected(deviceBeingEdited.getShouldTrimData());

                readTimeoutSecondsModel.setValue(deviceBeingEdited.getReadTimeoutSeconds());
            }

            updateControls();
        }

        // A null command clears the text and unchecks the status box; otherwise both are copied
        // from the command.
        private void setCommandValues(
                JTextField commandField,
                JCheckBox statusBox,
                SerialDeviceCommand command) {
            if (command == null) {
                commandField.setText("");
                statusBox.setSelected(false);
            }
            else {
                commandField.setText( command.commandString);
                statusBox.setSelected(command.commandReturnsStatus);
            }
        }
    };


    /**
     * Filled on the first call to getPortNames and then reused for the life of the JVM, so ports
     * that appear later are not listed.
     */
    private static String[] PORT_NAMES; // cached after the first lookup

    private static String[] getPortNames() {
        if (null == PORT_NAMES) {
            // On Mac OS X the /dev directory is scanned directly with jssc's private port-name
            // comparator, read by reflection; if that field can't be read, the list stays null and
            // falls through to SerialPortList below.
            if (SerialNativeInterface.getOsType() == SerialNativeInterface.OS_MAC_OS_X) {
                // On Mac OS X list the /dev/tty* entries directly, using jssc's own port name comparator

                try {
                    Field f = SerialPortList.class.getDeclaredField("PORTNAMES_COMPARATOR");
                    f.setAccessible(true);
                    Comparator<String> comparator = (Comparator<String>) f.get(null);
                    // The pattern is matched with find, so any entry whose name contains "tty",
                    // such as "tty.usbserial" or "ttys000", is kept.
                    PORT_NAMES = getUnixBasedPortNames("/dev/", Pattern.compile("tty.*"), comparator);
                } catch (NoSuchFieldException e) {
                } catch (IllegalAccessException e) {
                }
            }
            // Covers every other OS and a failed reflection lookup above.
            if (null == PORT_NAMES) {
                PORT_NAMES = SerialPortList.getPortNames();
            }
        }
        return PORT_NAMES;
    }

    private static String[] getUnixBasedPortNames(String searchPath, Pattern pattern, Comparator<String> comparator) {
        // Makes sure a non-empty path ends in a slash, so "/dev" becomes "/dev/" and "" stays
        // empty; each returned name is this path plus the entry name.
        searchPath = searchPath.equals("") ? searchPath : (searchPath.endsWith("/") ? searchPath : searchPath + "/");
        // Returned unchanged as an empty array when the directory is missing or has no entries.
        String[] returnArray = new String[0];
        File dir = new File(searchPath);
        if(dir.exists() && dir.isDirectory()){
                File[] files = dir.listFiles();
                if(files.length > 0){
            //Only entries that are neither directories nor regular files and whose
            //names match the pattern are taken as serial ports
                    TreeSet<String> portNamesTree = new TreeSet<String>(comparator);
                    for(File file : files){
                            String portName = file.getName();
                            if(file.isDirectory() == false && file.isFile() == false){
                                    if(pattern.matcher(portName).find()){
                                            portNamesTree.add(searchPath + portName);
                                    }
                            }
                    }
                    // The zero-length array is only a type template; toArray returns a new array
                    // sized to the set.
                    returnArray = portNamesTree.toArray(returnArray);
                }
        }
        return returnArray;
    }

}
