/*
 * Runs KDXDeviceServiceImpl the way a host would. It opens the service's window, starts the device
 * server from the window's menu, reads a scale both over HTTP and through receiveMessages, then
 * stops the server. The scale is a SerialDeviceStandIn saved as the only device. Two listeners for
 * "Device_Server_Status" are added, one before createUserInterface and one after, and at the end
 * they must have heard the same values in the same order.
 */
package com.evlarix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evlarix.device.GuiHelper.click;
import static com.evlarix.device.GuiHelper.clickForDialog;
import static com.evlarix.device.GuiHelper.onEdt;

import com.evlarix.kdxservice.KDXDeviceService;

import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.Test;

public class KDXDeviceServiceImplTest {

    @Test
    public void hostStartsTheServerFromTheWindowAndGetsTheLastReading() throws Exception {
        try (SerialDeviceStandIn scale = new SerialDeviceStandIn("hosted", "+12.3/4 g")) {
            DeviceFactoryTest.saveOnlyScale(scale.path);

            final KDXDeviceService service = new KDXDeviceServiceImpl();
            // Synchronized, because events are added on the event thread while the test thread
            // reads the list.
            final List<Object> heard = Collections.synchronizedList(new ArrayList<Object>());
            // A listener added before the window is made hears the same.
            final List<Object> heardEarly = Collections.synchronizedList(new ArrayList<Object>());
            service.addPropertyChangeListener("Device_Server_Status", new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    heardEarly.add(evt.getNewValue());
                }
            });
            // A one-element array lets the runnable hand back the window it creates on the event
            // thread.
            final JFrame[] frame = new JFrame[1];
            onEdt(new Runnable() {
                public void run() {
                    frame[0] = service.createUserInterface();
                    frame[0].setVisible(true);
                    service.addPropertyChangeListener("Device_Server_Status", new PropertyChangeListener() {
                        public void propertyChange(PropertyChangeEvent evt) {
                            heard.add(evt.getNewValue());
                        }
                    });
                }
            });
            // In this window, item 0 of the first menu starts the server and item 1 stops it.
            JMenuItem start = frame[0].getJMenuBar().getMenu(0).getItem(0);
            JMenuItem stop = frame[0].getJMenuBar().getMenu(0).getItem(1);

            // Closing the start dialog from its window frame must cancel: the server stays
            // inactive, Start stays enabled and no status event is sent.
            final JDialog closed = clickForDialog(start, "Server Start");
            onEdt(new Runnable() {
                public void run() {
                    closed.dispatchEvent(new WindowEvent(closed, WindowEvent.WINDOW_CLOSING));
                }
            });
            assertFalse(service.isServerActive());
            assertTrue(start.isEnabled());
            assertTrue(heard.isEmpty());

            final int port = DeviceServerTest.freePort();
            GuiHelper.startServer(frame[0], port);
            // Exactly one "Running" event, heard by the time startServer returns.
            assertEquals(Collections.singletonList("Running"), heard);
            assertTrue(service.isServerActive());
            // The device name maps to a URL built from localhost, the chosen port and the device's
            // URL tail.
            assertEquals(Collections.singletonMap("Scale", "http://localhost:" + port + "/scale1"), service.getDeviceInfo());

            // The reading served over HTTP, at index 1 of what get returns, must equal the value
            // receiveMessages gives for the same path.
            String reading = DeviceServerTest.get(port, "/scale1")[1];
            assertEquals("12.34", reading);
            assertEquals(reading, service.receiveMessages("/scale1"));

            // Stop asks for confirmation first, and the server is stopped only on Yes.
            click(clickForDialog(stop, "Stop Server"), "Yes");
            assertEquals("Stopped", heard.get(heard.size() - 1));
            assertFalse(service.isServerActive());
            assertEquals(heard, heardEarly);
            onEdt(new Runnable() {
                public void run() {
                    frame[0].dispose();
                }
            });
        }
    }
}
