/*
 * Stand-in, not the real class: the served NanoHTTPD 2.1.1 core has no SimpleWebServer in the
 * form that DeviceServer extends, so this gives only the members that the project calls, on top
 * of the real NanoHTTPD. Subclasses answer every request in their own serve().
 */
package fi.iki.elonen;

import java.io.File;
import java.util.List;

public class SimpleWebServer extends NanoHTTPD {

    private final String hostname;
    private final int port;
    private final List<File> rootDirs;
    /**
     * This stub only stores quiet. The real SimpleWebServer logs requests unless it is quiet.
     */
    private boolean quiet;

    public SimpleWebServer(String hostname, int port, List<File> rootDirs, boolean quiet) {
        super(hostname, port);
        this.hostname = hostname;
        this.port = port;
        this.rootDirs = rootDirs;
        this.quiet = quiet;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    /** "hostname:port", to which callers add the scheme and the path. */
    public String getListeningUrl() {
        return hostname + ":" + port;
    }

    public List<File> getRootDirs() {
        return rootDirs;
    }

    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }
}
