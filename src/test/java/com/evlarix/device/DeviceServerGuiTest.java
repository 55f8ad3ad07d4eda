/*
 * Checks DeviceServerGui from outside: the -version flag in a separate headless JVM, and a start
 * attempt on a port the test has already bound.
 */
package com.evlarix.device;

import static com.evlarix.device.GuiHelper.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.swing.JTextArea;

import org.junit.Test;

public class DeviceServerGuiTest {

    @Test
    public void versionFlagPrintsTheTitleAndExitsWithoutAWindow() throws Exception {
        // Uses the running JVM's java binary and class path, headless, so the run cannot open a
        // window.
        ProcessBuilder pb = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                DeviceServerGui.class.getName(), "-version");
        // Error output is merged, so the first line read can come from either stream.
        Process p = pb.redirectErrorStream(true).start();
        String firstLine = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        assertEquals(0, p.waitFor());
        assertEquals("DeviceServer v-1.0.2", firstLine);
    }

    @Test
    public void startOnAPortInUseReportsItAndStartsNothing() throws Exception {
        DeviceFactoryTest.emptyFactory();
        // Binds a free local port and holds it for the whole block, so the server's own bind on
        // that port fails.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
            final DeviceServerGui[] gui = new DeviceServerGui[1];
            onEdt(new Runnable() {
                public void run() {
                    gui[0] = new DeviceServerGui(false);
                    gui[0].setVisible(true);
                }
            });
            GuiHelper.startServer(gui[0], taken.getLocalPort());
            onEdt(new Runnable() {
                public void run() {
                    gui[0].dispose();
                }
            });
            // After the failure the server is not running, the first item of the first menu stays
            // enabled, and the message area names host, port and the bind error.
            assertFalse(gui[0].isServerRunning());
            assertTrue(gui[0].getJMenuBar().getMenu(0).getItem(0).isEnabled());
            String messages = GuiHelper.find(gui[0], JTextArea.class).getText();
            assertTrue(messages, messages.contains("localhost:" + taken.getLocalPort() + ": Address already in use"));
        }
    }
}
