/*
 * Stand-in, not the real class: starts a NanoHTTPD server in the form that DeviceServerGui calls,
 * which the served NanoHTTPD 2.1.1 core lacks.
 */
package fi.iki.elonen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ServerRunner {

    /**
     * Starts the server. Returns null once it listens, or the IOException that start threw (a
     * java.net.BindException when the port is taken). With waitForInput the server is stopped
     * again after a line is read from standard input.
     */
    public static IOException executeInstance(NanoHTTPD server, boolean waitForInput) {
        try {
            server.start();
        }
        catch (IOException e) {
            return e;
        }
        if (waitForInput) {
            try {
                new BufferedReader(new InputStreamReader(System.in)).readLine();
            }
            catch (IOException ignore) {
            }
            server.stop();
        }
        return null;
    }
}
