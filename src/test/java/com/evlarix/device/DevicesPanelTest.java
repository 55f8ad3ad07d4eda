/*
 * Drives a DevicesPanel inside a real JFrame through its Add, Edit, Remove and Test buttons, and
 * checks both the panel's table model and what a fresh DeviceFactory reads back as saved. Each
 * test first saves a single scale with DeviceFactoryTest.saveOnlyScale, then builds the panel on
 * the event thread, opens the modal dialog with clickForDialog and fills the dialog's text fields
 * by position. The Test-button test reads from a serial device run by SerialDeviceStandIn and
 * polls the dialog's text pane until the expected reading shows.
 */
package com.evlarix.device;

import static com.evlarix.device.GuiHelper.button;
import static com.evlarix.device.GuiHelper.click;
import static com.evlarix.device.GuiHelper.clickForDialog;
import static com.evlarix.device.GuiHelper.findAll;
import static com.evlarix.device.GuiHelper.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;

import org.junit.After;
import org.junit.Test;

/**
 * Adding, editing, removing and testing devices through the window's devices panel.
 */
public class DevicesPanelTest {

    /**
     * Set by showPanel, and disposed by close after every test.
     */
    private JFrame frame;
    private DevicesPanel panel;

    /**
     * onEdt returns only after this runnable has run on the event thread, so a test can look up
     * the panel's components straight after.
     */
    private void showPanel() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                panel = new DevicesPanel();
                panel.setUrlPrefix("http://server-name/");
                frame = new JFrame();
                frame.add(panel);
                frame.pack();
                frame.setVisible(true);
            }
        });
    }

    @After
    public void close() throws Exception {
        onEdt(new Runnable() {
            public void run() {
                frame.dispose();
            }
        });
    }

    /**
     * Edit, Remove and Test act on the selected row, so tests select row 0 before clicking them.
     */
    private void selectRow(final int row) throws Exception {
        onEdt(new Runnable() {
            public void run() {
                GuiHelper.find(panel, JTable.class).setRowSelectionInterval(row, row);
            }
        });
    }

    /** The dialog's text fields: name, URL tail, port, settings, initialise, request, comment, error. */
    private static List<JTextField> fields(JDialog dialog) {
        // Fields are gathered in the order the dialog added them, so the indices in the list above
        // hold only while that order holds.
        List<JTextField> fields = new ArrayList<JTextField>();
        for (JTextField f : findAll(dialog, JTextField.class, new ArrayList<JTextField>())) {
            // JFormattedTextField is a subclass of JTextField; leaving such fields out keeps the
            // plain fields at indices 0 to 7.
            if (!(f instanceof JFormattedTextField)) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * Sets the name, URL tail and port fields, which are indices 0, 1 and 2. onEdt then runs one
     * more empty runnable before it returns, so the error field can be read straight after.
     */
    private static void type(final List<JTextField> fields, final String name, final String urlTail, final String port)
            throws Exception {
        onEdt(new Runnable() {
            public void run() {
                fields.get(0).setText(name);
                fields.get(1).setText(urlTail);
                fields.get(2).setText(port);
            }
        });
    }

    @Test
    public void addDialogFillsTypeDefaultsChecksNameAndUrlThenAddsAndSaves() throws Exception {
        DeviceFactoryTest.saveOnlyScale("/dev/ttyS1");
        showPanel();
        JDialog dialog = clickForDialog(button(panel, "Add"), "Please configure device");
        List<JTextField> fields = fields(dialog);
        // The error is already shown before anything is typed, because a blank name fails the
        // check, and Ok stays disabled until every check passes.
        click(dialog, "Vibra Scale (manual)");
        assertEquals("O7", fields.get(4).getText());
        assertEquals("", fields.get(5).getText());
        assertEquals("Device name cant be left blank", fields.get(7).getText());
        assertFalse(button(dialog, "Ok").isEnabled());

        // "Scale" is the name of the saved device, so the name check fails first.
        type(fields, "Scale", "scale2", "/dev/ttyS2");
        assertEquals("Device name already exists", fields.get(7).getText());
        // The saved tail is "scale1", so the URL check must ignore case for "SCALE1" to clash.
        type(fields, "Manual", "SCALE1", "/dev/ttyS2");
        assertEquals("URL already in use by Scale", fields.get(7).getText());
        type(fields, "Manual", "manual", "/dev/ttyS2");
        assertEquals("", fields.get(7).getText());
        click(dialog, "Ok");

        // Two rows: the saved scale plus the one just added.
        assertEquals(2, panel.getDeviceTableModel().getRowCount());
        // A new DeviceFactory reads the devices back, so index 1 shows the device was saved and
        // not only added to the table.
        Device saved = new DeviceFactory().getDevices()[1];
        assertEquals("manual", saved.getUrlTail());
        assertEquals(DeviceType.VIBRA_SCALE_MANUAL, saved.getDeviceType());
        // No timeout is typed in the dialog, so the 15 seconds must come from the defaults of the
        // chosen type.
        assertEquals(15, saved.getReadTimeoutSeconds());
    }

    @Test
    public void editTellsTheTableModelsListenersAndSaves() throws Exception {
        DeviceFactoryTest.saveOnlyScale("/dev/ttyS1");
        showPanel();
        // Records the first row of each UPDATE event. The later assertion expects exactly one
        // event, for row 0.
        final List<Integer> updatedRows = new ArrayList<Integer>();
        panel.getDeviceTableModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                if (e.getType() == TableModelEvent.UPDATE) {
                    updatedRows.add(e.getFirstRow());
                }
            }
        });
        selectRow(0);
        JDialog dialog = clickForDialog(button(panel, "Edit"), "Please configure device");
        List<JTextField> fields = fields(dialog);
        assertEquals("scale1", fields.get(1).getText());
        // The name stays "Scale", so a device must not clash with its own name. If it did, Ok
        // would stay disabled and its click would do nothing.
        type(fields, "Scale", "scale2", "/dev/ttyS1");
        click(dialog, "Ok");

        assertEquals(java.util.Collections.singletonList(0), updatedRows);
        assertEquals("scale2", new DeviceFactory().getDevices()[0].getUrlTail());
    }

    @Test
    public void removeAsksThenRemovesAndSaves() throws Exception {
        DeviceFactoryTest.saveOnlyScale("/dev/ttyS1");
        showPanel();
        selectRow(0);
        // Remove asks first in a "Remove Device" dialog, and nothing is removed until Yes is
        // clicked.
        click(clickForDialog(button(panel, "Remove"), "Remove Device"), "Yes");
        assertEquals(0, panel.getDeviceTableModel().getRowCount());
        assertEquals(0, new DeviceFactory().getDevices().length);
    }

    /** The dialog's text, read under the document's lock while its reader thread sets it. */
    private static String text(final JTextPane info) {
        // A one-element array, because the anonymous Runnable can only capture final locals.
        final String[] text = new String[1];
        // render runs the runnable under the document's read lock, so the text is never read
        // halfway through an update.
        info.getDocument().render(new Runnable() {
            public void run() {
                try {
                    text[0] = info.getDocument().getText(0, info.getDocument().getLength());
                }
                catch (BadLocationException e) {
                    // Cannot happen for the range from 0 to the current length.
                    throw new IllegalStateException(e);
                }
            }
        });
        return text[0];
    }

    /**
     * Polls up to 100 times at 50 ms, about five seconds, then returns the text whether or not it
     * was found, so the caller's assertion message shows what was there.
     */
    private static String waitForText(JTextPane info, String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text(info).contains(text); i++) {
            Thread.sleep(50);
        }
        return text(info);
    }

    @Test
    public void testButtonReadsOnceAndTriesAgain() throws Exception {
        // The device gives "+12.3/4 g" and then "+7.0/5 g", which the dialog shows as 12.34 and
        // 7.05. Try-with-resources ends the process even when an assertion fails.
        try (SerialDeviceStandIn scale = new SerialDeviceStandIn("tested", "+12.3/4 g", "+7.0/5 g")) {
            DeviceFactoryTest.saveOnlyScale(scale.path);
            showPanel();
            selectRow(0);
            JDialog dialog = clickForDialog(button(panel, "Test"), "Testing " + scale.path);
            JTextPane info = GuiHelper.find(dialog, JTextPane.class);
            String read = waitForText(info, "Read returned");
            assertTrue(read, read.contains("12.34"));
            // doClick does nothing on a disabled button, so this waits up to about five seconds
            // for Try Again to become enabled.
            for (int i = 0; i < 100 && !button(dialog, "Try Again").isEnabled(); i++) {
                Thread.sleep(50);
            }
            click(dialog, "Try Again");
            String again = waitForText(info, "7.05");
            assertTrue(again, again.contains("7.05"));
            click(dialog, "Close");
        }
    }
}
