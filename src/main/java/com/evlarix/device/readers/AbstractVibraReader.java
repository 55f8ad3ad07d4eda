/*
 * Reduces each raw vibra line to a compact reading before the base reader queues it.
 */
package com.evlarix.device.readers;

import com.evlarix.device.serial.SerialPortSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jssc.SerialPort;

public abstract class AbstractVibraReader extends DefaultSerialPortReader 
{
    private Pattern pattern = Pattern.compile("^[+-](\\d+\\.\\d)\\/(\\d).*");

    public AbstractVibraReader(SerialPort serialPort, SerialPortSettings portSettings) {
        super(serialPort, portSettings, true);
    }
    
    @Override
    protected String cleanLine(String line) {
        line = line.trim();
        Matcher m = pattern.matcher(line);
        // Because this override does not call the base cleanLine, trim is what removes the line
        // ending. For example, "-12.3/4 g" becomes "12.34": the sign is dropped and the digit
        // after the slash is appended with no separator. A line that does not match is returned
        // trimmed.
        if (m.matches()) {
            line = m.group(1) + m.group(2);
            debugMessage("Vibra result pattern matched: result='" + line + "'");
        }
        return line;
    }

}
