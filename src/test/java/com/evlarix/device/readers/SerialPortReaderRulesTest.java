/*
 * Checks the serial reader rules without the GUI: how VibraReaderAuto cleans a line, that equal
 * SerialDeviceCommand objects count as one key, and when DefaultSerialPortReader drops a status
 * line. The last test reads from a real port opened at a SerialDeviceStandIn path.
 */
package com.evlarix.device.readers;

import static org.junit.Assert.assertEquals;

import com.evlarix.device.SerialDeviceStandIn;
import com.evlarix.device.serial.SerialPortSettings;

import java.util.Arrays;
import java.util.HashSet;

import jssc.SerialPort;

import org.junit.Test;

public class SerialPortReaderRulesTest {

    @Test
    public void vibraPatternJoinsTheReadingAndLeavesOtherLinesTrimmed() {
        // cleanLine works on the string alone, so the port named "unused" is never opened.
        VibraReaderAuto reader = new VibraReaderAuto(new SerialPort("unused"), new SerialPortSettings());
        assertEquals("12.34", reader.cleanLine("+12.3/4 g\r\n"));
        assertEquals("12.3 g", reader.cleanLine(" 12.3 g\r\n"));
    }

    @Test
    public void equalCommandsAreOneKeyInAHashSet() {
        HashSet<SerialDeviceCommand> commands = new HashSet<SerialDeviceCommand>(Arrays.asList(
                new SerialDeviceCommand("O9", true), new SerialDeviceCommand("O9", true)));
        assertEquals(1, commands.size());
    }

    private static String readOnce(String path, boolean readReturnsStatus) throws Exception {
        // Opens the port, sends O9 as the read request and reads one line. stopReading in finally
        // closes the port, so the next call can open it again.
        DefaultSerialPortReader reader = new DefaultSerialPortReader(new SerialPort(path), new SerialPortSettings(), true);
        reader.setReadRequestCommand(new SerialDeviceCommand("O9", readReturnsStatus));
        reader.startReading(null, null);
        try {
            return reader.readLine();
        }
        finally {
            reader.stopReading();
        }
    }

    @Test
    public void statusLineIsDiscardedOnlyAfterACommandThatReturnsStatus() throws Exception {
        // With the command flagged as returning status, the reader passes over the ST,GS line and
        // returns the reading; without the flag it returns ST,GS itself.
        try (SerialDeviceStandIn scale = new SerialDeviceStandIn("status", "--status", "ST,GS", "+5.0/1 g")) {
            assertEquals("+5.0/1 g", readOnce(scale.path, true));
            assertEquals("ST,GS", readOnce(scale.path, false));
        }
    }
}
