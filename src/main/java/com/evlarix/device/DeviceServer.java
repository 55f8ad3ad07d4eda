/*
 * Runs an HTTP server that maps request paths to configured devices, reads a line of data from a
 * device on demand, and takes multipart file uploads into a chosen directory. serve sends "/" to
 * an HTML index built with showDevices, "/upload" to handleUpload, and any other path to the
 * device map; a device hit goes to getDeviceResponse. That method creates and starts a
 * DeviceReader the first time a device is requested and keeps it in the reader table model for
 * later requests. The device map is rebuilt from the device table model whenever that model
 * changes, and every rebuild first stops and clears all readers. Property change events report the
 * running/stopped state and each successful upload.
 */
package com.evlarix.device;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import fi.iki.elonen.SimpleWebServer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * RESTful HTTP Server which wraps DeviceReaders
 */
public class DeviceServer extends SimpleWebServer {

    /**
     * Matched exactly against the request URI; the index page drops the leading slash because its
     * base URL already ends with "/".
     */
    private static final String UPLOAD_URL_TAIL = "/upload";
    private static final boolean DEBUG = false;

    /**
     * Boolean.getBoolean reads a system property, so these are true only when the JVM is started
     * with, for example, -DSHOW_UPLOAD_PARAMS=true; both are public and mutable, so they can also
     * be flipped at runtime.
     */
    public static boolean SHOW_UPLOAD_PARAMS = Boolean.getBoolean("SHOW_UPLOAD_PARAMS");
    public static boolean SHOW_UPLOAD_HEADERS = Boolean.getBoolean("SHOW_UPLOAD_HEADERS");

    /**
     * Null means uploads are refused; a non-null value has passed the existence and directory
     * checks in the setter.
     */
    private File uploadDestinationDirectory;
    private final DeviceReaderFactory deviceReaderFactory;
    private DeviceReaderTableModel deviceReaderTableModel = new DeviceReaderTableModel();
    /**
     * Keys are "/" plus the device URL tail, so they compare directly with the session URI;
     * volatile because the whole map is swapped in updateDeviceMap, and a TreeMap so the index
     * lists devices sorted by path.
     */
    private volatile Map<String, Device> deviceByUrlTail = new TreeMap<String, Device>();
    private final DeviceTableModel deviceTableModel;
    /**
     * Copied into each reader when getDeviceResponse creates it; readers that already exist keep
     * their earlier setting.
     */
    private boolean debugDeviceReaders;
    private final String version;

    public static final String PROPERTY_FILE_UPLOADED = "fileUploaded";
    /**
     * Carries both DEVICE_SERVER_RUNNING and PROPERTY_FILE_UPLOADED events to listeners registered
     * for those names.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    
    public DeviceServer(String version,
                        String hostname,
                        int portNumber,
                        List<File> wwwRoots,
                        boolean quiet,
                        DeviceTableModel deviceTableModel,
                        DeviceReaderFactory deviceReaderFactory,
                        PropertyChangeListener serverStartStopListener) 
    {
        super(hostname, portNumber, wwwRoots, quiet);
        this.version = version;
        this.deviceTableModel = deviceTableModel;
        this.deviceReaderFactory = deviceReaderFactory;
        // The listener must be registered before the "Running" event at the end of the
        // constructor, or it would miss that event.
        if (null != serverStartStopListener) {
            addPropertyChangeListener(DeviceServerGui.DEVICE_SERVER_RUNNING, serverStartStopListener);
        }
        // Builds the initial map before the table listener exists, so requests can be matched
        // right away.
        updateDeviceMap();
        this.deviceTableModel.addTableModelListener(new TableModelListener() {
            
            @Override
            public void tableChanged(TableModelEvent e) {
                // Any table change, even an edit to a single device, rebuilds the whole map and so
                // stops every running reader.
                updateDeviceMap();
            }
        });
        propertyChangeSupport.firePropertyChange(DeviceServerGui.DEVICE_SERVER_RUNNING, "Stopped", "Running");
    }

    public File getUploadDestinationDirectory() { return uploadDestinationDirectory; }

    /**
     * Null is accepted and turns uploads off; a non-null path that is missing or is a plain file
     * is rejected before the field changes.
     */
    public void setUploadDestinationDirectory(File uploadDestinationDirectory) {
        if (uploadDestinationDirectory != null) {
            if (!uploadDestinationDirectory.exists()) {
                throw new IllegalArgumentException("Directory does not exist: " + uploadDestinationDirectory.getPath());
            }
            if (!uploadDestinationDirectory.isDirectory()) {
                throw new IllegalArgumentException("Not a directory: " + uploadDestinationDirectory.getPath());
            }
        }
        this.uploadDestinationDirectory = uploadDestinationDirectory;
    }

    /**
     * If set to true extra debug info will be printed during device interactions
     * @param debug
     */
    public void setDebugDeviceReaders(boolean debug) {
        this.debugDeviceReaders = debug;
    }

    public DeviceReaderTableModel getDeviceReaderTableModel() {
        return deviceReaderTableModel;
    }

    private void updateDeviceMap() {
        // Readers are tied to Device objects from the old map, so they are stopped before the map
        // is replaced; the next request for a device starts a fresh reader.
        stopDeviceReaders();
        // The new map is filled before it replaces the old one, so a request served meanwhile
        // reads one whole map.
        Map<String, Device> newDeviceByUrlTail = new TreeMap<String, Device>();
        Device[] devices = deviceTableModel.getDevices();
        if (devices != null) {
            for (Device device : devices) {
                // If two devices share a URL tail, the later one in the array replaces the
                // earlier, and only it is reachable.
                newDeviceByUrlTail.put("/" + device.getUrlTail(), device);
            }
        }
        deviceByUrlTail = newDeviceByUrlTail;
    }

    private void stopDeviceReaders() {
        // If one stop() throws, the remaining readers in the array are skipped, but the finally
        // block still empties the model.
        try {
            DeviceReader[] toRemove = deviceReaderTableModel.getDeviceReaders();
            for (DeviceReader dr : toRemove) {
                dr.stop();
            }
        }
        finally {
            deviceReaderTableModel.clear();
        }
    }

    @Override
    public void stop() {
        // Readers are stopped before the HTTP server so in-flight device work ends first; the
        // finally block makes sure the server stops and the "Stopped" event fires even if a reader
        // fails to stop.
        try {
            stopDeviceReaders();
        }
        finally {
            super.stop();
            // This is hooked up to 'serverStartStopListener' in the constructor!!
            propertyChangeSupport.firePropertyChange(DeviceServerGui.DEVICE_SERVER_RUNNING, "Running", "Stopped");
        }
    }
    
    @Override
    public Response serve(IHTTPSession session) {
        Response response;

        // Paths are matched exactly, so "/upload/" or a trailing slash on a device path falls
        // through to the 404 branch.
        String uri = session.getUri();
        if ("/".equals(uri)) {
            StringWriter sw = new StringWriter();
            PrintWriter w = new PrintWriter(sw);
            w.println("<html>");
            w.println("<head>");
            w.println("<title>KDDart Devices</title>");
            w.println("<style>");
            w.println(".warn { color: red; font-size: small; }");
            w.println("#version { font-size: x-small; }");
            w.println("</style>");
            w.println("</head>");
            w.println("<body>");
            w.println("<h1>KDDart Devices <span id='version'>version: " + version + "</span></h1>");

            // With no devices, the page shows neither the upload link nor the device tables.
            if (deviceByUrlTail.isEmpty()) {
                w.println("No devices configured");
            }
            else {
                // Because baseUrl ends with "/", the upload URL becomes baseUrl plus "upload", and
                // device links become baseUrl plus the tail.
                String baseUrl = "http://" + getListeningUrl() + "/";
                // The warning is shown alongside the upload link; the link still leads to
                // handleUpload, which then returns its own notice.
                if (uploadDestinationDirectory == null) {
                    w.println("<div class='warn'>");
                    w.println("<p>Uploading not available because no destination directory has been configured.");
                    w.println("<br/>Please use the <i>Set Upload Destination</i> button in the server GUI</p>");
                    w.println("</div>");
                }
                String uploadUrl = baseUrl + UPLOAD_URL_TAIL.substring(1);
                w.println("Upload URL is <a href='" + uploadUrl + "'>" + uploadUrl + "</a>");

                w.println("<hr/>");
                w.println("<dl>");

                // Barcode scanners are listed first, then weighing scales; each call writes its
                // own heading or a "none available" line.
                showDevices(baseUrl, false, w);
                showDevices(baseUrl, true, w);

                w.println("</dl>");
            }
            w.println("</body>");
            w.println("</html>");
            w.close();
            response = new Response(Status.OK, 
                                    NanoHTTPD.MIME_HTML, 
                                    sw.toString());
        }
        else if (UPLOAD_URL_TAIL.equals(uri)) {
            response = handleUpload(session);
        }
        else {
            Device device = deviceByUrlTail.get(uri);
            if (device == null) {
                response = new Response(Status.NOT_FOUND, NanoHTTPD.MIME_PLAINTEXT, "No device available at " + uri);    
            }
            else {
                // Query parameters go along so that a "debug" parameter can switch the reply to
                // HTML.
                response = getDeviceResponse(device, session.getParms());
            }
        }
        return response;
    }

    public Response handleUpload(IHTTPSession session) {
        // Returns 200 with an HTML notice rather than an error status, so a browser shows the
        // message and a refresh link.
        if (uploadDestinationDirectory == null) {
            return new Response(Status.OK, NanoHTTPD.MIME_HTML, "<html><body>Server does not have a directory for receiving uploads.<br/>" + 
                                                        "<a href=''>Refresh</a></body></html>");
        }

        Map<String, String> headers = session.getHeaders();
        if (SHOW_UPLOAD_HEADERS) {
            System.out.println("Upload headers:");
            for (String key : headers.keySet()) {
                System.out.println("\t" + key + " : " + headers.get(key));
            }
        }
        // Any method other than POST skips the processing and just returns the upload form; a POST
        // also ends with the form, so the user can upload again.
        if (session.getMethod().equals(Method.POST)) {
            Map<String, String> body = new HashMap<String, String>();
            try {
                // parseBody fills body with a temporary file path for each file part, keyed by
                // form field name; getParms then holds the client's file name under the same key.
                session.parseBody(body);
                Map<String,String> params = session.getParms();
                if (SHOW_UPLOAD_PARAMS) {
                    System.out.println("PARMS:");
                    for (String key : params.keySet()) {
                        System.out.println("\t" + key + " : " + params.get(key));
                    }
                }

                // Each uploaded file is handled on its own; a copy failure is logged and the loop
                // moves on to the next key.
                for (String key : body.keySet()) {
                    String temporaryFilePath = body.get(key);
                    File source = new File(temporaryFilePath);

                    // Keep only the name part so the upload cannot leave the destination directory.
                    String uploadFileName = new File(params.get(key)).getName();
                    // Splits at the last dot: "data.csv" gives base "data" and extension ".csv",
                    // "README" keeps an empty extension, and ".csv" gives base "Unnamed" with
                    // extension ".csv".
                    String fileNameBase = uploadFileName;
                    String fileNameExtension = "";
                    int lastDotPos = uploadFileName.lastIndexOf('.');
                    if (lastDotPos >= 0) {
                        fileNameBase = uploadFileName.substring(0, lastDotPos);
                        if (fileNameBase.isEmpty()) {
                            // The name started with a '.', so ...
                            fileNameBase = "Unnamed";
                        }
                        fileNameExtension = uploadFileName.substring(lastDotPos);
                    }

                    // Avoid overwriting existing files.
                    File target = new File(uploadDestinationDirectory, uploadFileName);
                    // Pre-decrementing from -1 makes the first alternative name "data-2.csv", then
                    // "data-3.csv", because a negative int concatenates with its minus sign.
                    int suffix = -1;
                    while (target.exists()) {
                        target = new File(uploadDestinationDirectory, fileNameBase + (--suffix) + fileNameExtension);
                    }

                    try {
                        // The file count is taken before the copy, so listeners get old and new
                        // values that differ by one, which makes PropertyChangeSupport fire.
                        int numFiles = uploadDestinationDirectory.listFiles().length;
                        copyFile(source, target);
                        System.out.println("Uploaded file " + key + " is now at " + target.getPath());
                        propertyChangeSupport.firePropertyChange(PROPERTY_FILE_UPLOADED, numFiles, 1+numFiles);
                    }
                    catch (IOException e) {
                        // A failed copy is only logged; no event fires and the client still
                        // receives the upload form.
                        System.err.println("Unable to copy uploaded file to " + target.getPath());
                        System.err.println(e.getMessage());
                    }
                }
            } catch (IOException ioe) {
                // Parse failures are logged and the form is returned with 200, so the client gets
                // no sign that the upload failed.
                System.err.println("Failed to parse upload details: " + ioe.getMessage());
            } catch (ResponseException re) {
                System.err.println("Failed to parse upload details: " + re.getMessage());
            }
        }
        System.out.println("= = = =");
        return new Response(Status.OK, 
                            NanoHTTPD.MIME_HTML, 
                            "<html>" +
                            "<body>" +
                            "Select file to upload:<br/>" +
                            "<form name='up' method='post' enctype='multipart/form-data'>" +
                            "<input type='file' name='file' /><br />" +
                            "<input type='submit'" +
                            "name='submit' " +
                            "value='Upload'/>" + 
                            "</form>" +
                            "</body>" +
                            "</html>");
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    private void copyFile(File src, File target) throws IOException {
        // Copies in 4096-byte chunks until read returns -1; close errors are ignored so that a
        // failed close of the input does not skip closing the output.
        byte[] buffer = new byte[4096];
        int count;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(target);
            while (-1 != (count = in.read(buffer))) {
                out.write(buffer, 0, count);
            }
        }
        finally { 
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException ignore) {}
            }
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException ignore) {}
            }
        }
    }

    /**
     * Prints the file with 1-based line numbers under a header naming the key; a read error ends
     * the output silently, and the reader is still closed.
     */
    public void printUploadedFileContents(String key, String tempFileName) {
        BufferedReader br = null;
        try {
            System.out.println("=== UPLOADED: " + key);
            br = new BufferedReader(new FileReader(tempFileName));
            String line;
            int lineNum = 0;
            while (null != (line = br.readLine())) {
                System.out.println((++lineNum) + ": " + line);
            }
        }
        catch (IOException ignore) { 
        }
        finally {
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * Writes one definition-list group for either scales or scanners, walking the map in key
     * order; the table header is written only when the first matching device is found, so an empty
     * group prints just the message.
     */
    public void showDevices(String baseUrl, boolean wantsScales, PrintWriter w) {
        String type = wantsScales ? "Weighing Scale" : "Barcode Scanner";
        int count = 0;
        for (Device device : deviceByUrlTail.values()) {
            // Each device falls into exactly one of the two calls, depending on its type's isScale
            // flag.
            if (device.getDeviceType().isScale == wantsScales) {
                ++count;
                if (count == 1) {
                    w.println(" <dt><h2>" + type + "</h2></dt>");
                    w.println(" <dd>");
                    w.println("  <table border='1'>");
                    w.println("   <thead>");
                    w.println("    <tr><th>Type</th><th>Device Address</th><th>Trim/Raw</th><th>URL</th></tr>");
                    w.println("   </thead>");
                    w.println("   <tbody>");
                }

                w.println("    <tr>");
                w.println("     <td>" + htmlEscape(device.getDeviceType().toString()) + "</td>");  
                w.println("     <td>" + htmlEscape(device.getPortName()) + "</td>");
                w.println("     <td>" + (device.getShouldTrimData() ? "trim" : "raw") + "</td>");
                // The href uses the raw URL tail while the visible text is escaped; both point to
                // the same path that serve looks up.
                w.println("     <td><a href='/" + device.getUrlTail() + "'>" + baseUrl + htmlEscape(device.getUrlTail()) + "</a></td>");
                w.println("    </tr>");
            }
        }
        if (count > 0) {
            w.println("   </tbody>");
            w.println("  </table>");
            w.println(" </dd>");
        }
        else {
            w.println("No '" + type + "' devices are available");
        }
    }

    private Response getDeviceResponse(Device device, Map<String, String> params) {
        Response result = null;
        // A reader is reused across requests for the same device until the device map is next
        // rebuilt.
        DeviceReader deviceReader = deviceReaderTableModel.getDeviceReader(device);
        if (null == deviceReader) {
            // The reader is added to the model before start(), so a failed start must remove it
            // again, which the check below does.
            deviceReader = deviceReaderFactory.createDeviceReader(device, null, null);
            deviceReader.setDebug(this.debugDeviceReaders);
            deviceReaderTableModel.addDeviceReader(deviceReader);
            try {
                deviceReader.start();
            }
            catch (DeviceReadException e) {
                System.err.println("Error while starting device: " + device.getPortName());
                result = new Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
            }
            catch ( TimeoutException e ) {
                System.err.println("Timeout while starting device: " + device.getPortName());
                result = new Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
            }
        }
        // result is non-null here only when starting a new reader failed; that reader is removed
        // so the next request retries from scratch.
        if (result != null) {
            deviceReaderTableModel.removeDeviceReader(deviceReader);
        }
        else {
            try {
                // readData may return null; plain replies turn that into an empty body, and debug
                // replies show "<null>".
                String line = deviceReader.readData();
                deviceReaderTableModel.addLastLine(deviceReader, line);
                // Only the presence of the "debug" key counts, so "?debug" and "?debug=0" both
                // produce the HTML view.
                if (params.containsKey("debug")) {
                    StringWriter sw = new StringWriter();
                    PrintWriter w = new PrintWriter(sw);
                    w.println("<html><body>");
                    w.println("Response for " + htmlEscape(device.toString()) + ":<pre>");
                    if (line == null) {
                        w.println("&lt;null&gt;");
                    }
                    else {
                        w.println(htmlEscape(line));
                    }
                    w.println("</body></html>");
                    w.close();
                    result = new Response(Status.OK, NanoHTTPD.MIME_HTML, sw.toString());
                }
                else {
                    result = new Response(Status.OK, NanoHTTPD.MIME_PLAINTEXT, line==null ? "" : line);
                }
            }
            catch (DeviceReadException e) {
                // The error text is stored as the reader's last line with an "ERR: " prefix, so
                // getDeviceResponseByDeviceUri reports it as well; the reader stays registered for
                // the next request.
                deviceReaderTableModel.addLastLine(deviceReader, "ERR: " + e.getMessage());
                result = new Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
            }
            catch ( TimeoutException e ) {
                deviceReaderTableModel.addLastLine(deviceReader, "ERR: " + e.getMessage());
                result = new Response(Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Null becomes an empty string. "&" is replaced first so the ampersands added by the later
     * replacements are not escaped twice: "<a&b>" becomes "&lt;a&amp;b&gt;".
     */
    public static String htmlEscape(String s) {
        String results = "";
        if (s != null) {
            results = s.replaceAll("&", "&amp;")
                       .replaceAll("\"", "&quot;")
                       .replaceAll("<", "&lt;")
                       .replaceAll(">", "&gt;");
        }
        return results;
    }

    public String getDeviceResponseByDeviceUri(String deviceUri) {
        // The argument must include the leading slash, for example "/" plus the device's URL tail,
        // to match a map key.
        Device d = deviceByUrlTail.get(deviceUri);
        DeviceReader dr = deviceReaderTableModel.getDeviceReader(d);
        return deviceReaderTableModel.getLastLine(dr);
    }

    /**
     * Builds the device list from the table model rather than the map, so devices are included
     * whether or not a reader has started, with each URL built from the current listening address.
     */
    public Map<String,String> getConnectedDeviceUris() {
        Map<String,String> connectedDeviceUris = new HashMap<String,String>();
        for (Device d : deviceTableModel.getDevices()) {
            String uri = "http://" + getListeningUrl() + "/" + d.getUrlTail();
            // Keyed by device name, so devices that share a name leave only the last one in the
            // result.
            connectedDeviceUris.put(d.getDeviceName(), uri);
        }
        return connectedDeviceUris;
    }
}
