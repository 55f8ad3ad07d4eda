/*
 * Starts a python3 script that puts a serial device at a fresh path under the temp directory,
 * passing the device's replies as extra arguments. The constructor waits for that path to appear
 * before it returns. close() ends the process and waits for it, so use in try-with-resources stops
 * it even when a test fails.
 */
package com.evlarix.device;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs stubs/serial_device.py for a test: a serial device on a pseudo-terminal linked at a path.
 */
public class SerialDeviceStandIn implements AutoCloseable {

    public final String path;
    private final Process process;

    public SerialDeviceStandIn(String name, String... arguments) throws IOException, InterruptedException {
        // The name plus System.nanoTime() keeps the paths of different tests and runs apart.
        path = new File(System.getProperty("java.io.tmpdir"), name + "-" + System.nanoTime()).getPath();
        List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/serial_device.py", path));
        command.addAll(Arrays.asList(arguments));
        // The script's output and errors go to a log file under target, named after the device.
        process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target", name + "-stand-in.log")).start();
        // Waits up to 100 times 50 ms, about five seconds, and throws if the path still does not
        // exist.
        for (int i = 0; i < 100 && !new File(path).exists(); i++) {
            Thread.sleep(50);
        }
        if (!new File(path).exists()) {
            throw new IOException("The serial device stand-in did not start");
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
