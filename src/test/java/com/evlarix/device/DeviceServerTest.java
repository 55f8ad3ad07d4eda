/*
 * Runs a DeviceServer on a free local port for each test and talks to it over HTTP with
 * HttpURLConnection. Devices are plain unsaved objects in a DeviceTableModel, serial devices are
 * played by SerialDeviceStandIn, and uploads go to folders under a TemporaryFolder. The tests
 * cover the index page, uploads, unknown paths, readings with and without trimming, missing ports,
 * silent devices and serving an edited device at its new URL. The @After step stops any started
 * server, so the next test can bind again.
 */
package com.evlarix.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evlarix.device.readers.SerialDeviceCommand;

import fi.iki.elonen.ServerRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeviceServerTest {

    /**
     * JUnit gives each test a fresh folder, whose root is the server's only directory, and deletes
     * it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DeviceServer server;
    private int port;

    static Device device(String name, String urlTail, DeviceType type, String portName) {
        Device d = new Device();
        d.setDeviceName(name);
        d.setUrlTail(urlTail);
        d.setDeviceType(type);
        d.setPortName(portName);
        return d;
    }

    static int freePort() throws IOException {
        // Port 0 asks the system for any free port; the socket is closed before the server binds
        // that number.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    private DeviceServer start(Device... devices) throws IOException {
        port = freePort();
        server = new DeviceServer("test", "localhost", port, Collections.singletonList(folder.getRoot()), true,
                new DeviceTableModel(devices), new DeviceReaderFactory(), null);
        assertNull(ServerRunner.executeInstance(server, false));
        return server;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    /** Status code and body of a request. */
    static String[] request(HttpURLConnection c) throws IOException {
        // HttpURLConnection throws from getInputStream on an error status, so codes of 400 and
        // above are read from the error stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at end of stream; the body is decoded as UTF-8.
        for (int n; (n = in.read(buffer)) > 0;) {
            body.write(buffer, 0, n);
        }
        return new String[] { Integer.toString(c.getResponseCode()), body.toString("UTF-8") };
    }

    static String[] get(int port, String path) throws IOException {
        return request((HttpURLConnection) new URL("http://localhost:" + port + path).openConnection());
    }

    private String[] upload(String fileName, String content) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/upload").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        try (OutputStream out = c.getOutputStream()) {
            // One multipart part named file with CRLF line ends, closed by the boundary XyZ
            // followed by two dashes.
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: text/plain\r\n\r\n" + content + "\r\n--XyZ--\r\n").getBytes("UTF-8"));
        }
        return request(c);
    }

    @Test
    public void indexListsScannersAndScalesWithTheirUrls() throws IOException {
        start(device("Scale", "scale1", DeviceType.VIBRA_SCALE_AUTO, "/dev/ttyS1"),
              device("Scanner", "scan1", DeviceType.GENERIC_SCANNER, "/dev/ttyS2"));
        String[] index = get(port, "/");
        assertEquals("200", index[0]);
        String page = index[1];
        // The scanner heading must come before the scale heading, and each device's URL after its
        // own heading.
        int scanners = page.indexOf("<h2>Barcode Scanner</h2>");
        int scales = page.indexOf("<h2>Weighing Scale</h2>");
        assertTrue(page, scanners >= 0 && scales > scanners);
        assertTrue(page.indexOf("http://localhost:" + port + "/scan1") > scanners);
        assertTrue(page.indexOf("http://localhost:" + port + "/scale1") > scales);
        assertTrue(page.contains("Upload URL is <a href='http://localhost:" + port + "/upload'>"));
        // No upload directory has been set at this point.
        assertTrue(page.contains("no destination directory"));
    }

    @Test
    public void uploadIsStoredAndASecondOfTheSameNameRenamed() throws IOException {
        start(device("Scale", "scale1", DeviceType.GENERIC_SCALE, "/dev/ttyS1"));
        File destination = folder.newFolder("uploads");
        server.setUploadDestinationDirectory(destination);
        assertTrue(upload("data.csv", "first")[1].contains("<form"));
        // The second upload of data.csv is stored as data-2.csv and the first file is left as it
        // was.
        upload("data.csv", "second");
        assertEquals("first", new String(Files.readAllBytes(new File(destination, "data.csv").toPath()), "UTF-8"));
        assertEquals("second", new String(Files.readAllBytes(new File(destination, "data-2.csv").toPath()), "UTF-8"));
    }

    @Test
    public void unknownUrlAnswers404() throws IOException {
        start(device("Scale", "scale1", DeviceType.GENERIC_SCALE, "/dev/ttyS1"));
        assertEquals("404", get(port, "/nothing")[0]);
    }

    @Test
    public void vibraAutoReadingComesBackCleanedAndItsReaderCanBeStopped() throws Exception {
        try (SerialDeviceStandIn scale = new SerialDeviceStandIn("vibra", "+12.3/4 g")) {
            Device d = device("Scale", "scale1", DeviceType.VIBRA_SCALE_AUTO, scale.path);
            SerialDeviceCommand[] commands = new DeviceReaderFactory().getDefaultCommands(DeviceType.VIBRA_SCALE_AUTO);
            d.setInitialiseCommand(commands[0]);
            d.setRequestDataCommand(commands[1]);
            start(d);
            assertEquals("12.34", get(port, "/scale1")[1]);
            // With the debug query the same reading comes back inside a page.
            assertTrue(get(port, "/scale1?debug")[1].contains("Response for Scale:<pre>\n12.34"));

            DeviceReaderTableModel readers = server.getDeviceReaderTableModel();
            assertEquals(1, readers.getRowCount());
            assertEquals("12.34", readers.getValueAt(0, 4));
            // Stopping removes the row; the request after it still gives 12.34.
            readers.stopReaderAt(0);
            assertEquals(0, readers.getRowCount());
            assertEquals("12.34", get(port, "/scale1")[1]);
        }
    }

    @Test
    public void genericDeviceWithTrimmingOffKeepsTheSpacesOfItsLine() throws Exception {
        try (SerialDeviceStandIn scale = new SerialDeviceStandIn("generic", "  42 kg ")) {
            Device d = device("Scale", "scale1", DeviceType.GENERIC_SCALE, scale.path);
            d.setRequestDataCommand(new SerialDeviceCommand("R", false));
            d.setShouldTrimData(false);
            start(d);
            // With trimming off, the leading and trailing spaces of the line are served unchanged.
            assertEquals("  42 kg ", get(port, "/scale1")[1]);
        }
    }

    @Test
    public void missingPortAnswers500AndLeavesNoReader() throws IOException {
        start(device("Scale", "scale1", DeviceType.GENERIC_SCALE, "/dev/no-such-port"));
        String[] response = get(port, "/scale1");
        assertEquals("500", response[0]);
        assertTrue(response[1], response[1].contains("Port not found"));
        // A failed open leaves no reader in the table.
        assertEquals(0, server.getDeviceReaderTableModel().getRowCount());
    }

    @Test
    public void silentDeviceGives500WithTheErrorKeptAsLastLine() throws Exception {
        try (SerialDeviceStandIn silent = new SerialDeviceStandIn("silent")) {
            Device d = device("Scale", "scale1", DeviceType.GENERIC_SCALE, silent.path);
            d.setRequestDataCommand(new SerialDeviceCommand("R", false));
            start(d);
            String[] response = get(port, "/scale1");
            assertEquals("500", response[0]);
            DeviceReaderTableModel readers = server.getDeviceReaderTableModel();
            // The error body is also kept as the reader's last line, prefixed with ERR: and a
            // space.
            assertEquals("ERR: " + response[1], readers.getLastLine(readers.getDeviceReader(d)));
        }
    }

    @Test
    public void editedDeviceIsServedAtItsNewUrl() throws IOException {
        Device d = device("Scale", "scale1", DeviceType.GENERIC_SCALE, "/dev/no-such-port");
        DeviceTableModel model = new DeviceTableModel(new Device[] { d });
        port = freePort();
        server = new DeviceServer("test", "localhost", port, Collections.singletonList(folder.getRoot()), true,
                model, new DeviceReaderFactory(), null);
        assertNull(ServerRunner.executeInstance(server, false));
        d.setUrlTail("scale2");
        // The edit is signalled through the shared model's row update; the old tail then gives 404
        // and the new one 500, because the port is missing.
        model.fireTableRowsUpdated(0, 0);
        assertEquals("404", get(port, "/scale1")[0]);
        assertEquals("500", get(port, "/scale2")[0]);
    }
}
