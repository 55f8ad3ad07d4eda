/*
 * Stand-in for the host application that loads a KDXDeviceService; that host cannot be had here.
 * It does the host's part and no more: it shows the service's window, prints each change of the
 * server's status with isServerActive() and getDeviceInfo(), and prints receiveMessages(uri) for
 * each device URI, such as /scale1, typed on standard input.
 */
package kdxhost;

import com.evlarix.device.KDXDeviceServiceImpl;
import com.evlarix.kdxservice.KDXDeviceService;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;

import javax.swing.SwingUtilities;

public class DeviceServiceHost {

    public static void main(String[] args) throws Exception {
        // The window sends System.out to its messages panel, so the host keeps its own.
        final PrintStream out = System.out;
        final KDXDeviceService service = new KDXDeviceServiceImpl();

        SwingUtilities.invokeAndWait(new Runnable() {
            @Override
            public void run() {
                service.createUserInterface().setVisible(true);
                service.addPropertyChangeListener("Device_Server_Status", new PropertyChangeListener() {
                    @Override
                    public void propertyChange(final PropertyChangeEvent evt) {
                        // The window tells of the change before it has taken the server on or let
                        // it go, so the service is asked once that is done.
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                out.println(evt.getPropertyName() + ": " + evt.getOldValue() + " -> " + evt.getNewValue()
                                        + ", active: " + service.isServerActive()
                                        + ", devices: " + service.getDeviceInfo());
                            }
                        });
                    }
                });
            }
        });

        out.println("Type a device URI, such as /scale1, for its last reading.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null;) {
            out.println(service.isServerActive() ? service.receiveMessages(line.trim()) : "The server is not running");
        }
    }
}
