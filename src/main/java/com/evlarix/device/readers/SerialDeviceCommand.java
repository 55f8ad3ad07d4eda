/*
 * Holds a command line to send to a device and whether the device answers it with a status line
 * that readers must skip. An empty string means there is no command.
 */
package com.evlarix.device.readers;

import java.util.Objects;

public class SerialDeviceCommand implements Comparable<SerialDeviceCommand> 
{
    public final String commandString;
    public final boolean commandReturnsStatus;
    
    /**
     * An empty command with no status; readers treat it as nothing to send.
     */
    public SerialDeviceCommand() {
        this.commandString = "";
        this.commandReturnsStatus = false;
    }

    public SerialDeviceCommand(String commandString, boolean commandReturnsStatus) 
    {
        this.commandString = commandString;
        this.commandReturnsStatus = commandReturnsStatus;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (null == obj) {
            return false;
        }
        if (!(obj instanceof SerialDeviceCommand)) {
            return false;
        }
        SerialDeviceCommand that = (SerialDeviceCommand) obj;
        if (!this.commandString.equals(that.commandString)) {
            return false;
        }
        return this.commandReturnsStatus == that.commandReturnsStatus;
    }

    @Override
    public int hashCode() {
        return Objects.hash(commandString, commandReturnsStatus);
    }
    
    @Override
    public String toString() {
        // For example, command AB with status prints as Send 'AB' :with status, and an empty
        // command prints as an empty string.
        if (isEmpty()) return "";
        return "Send '" + commandString + (commandReturnsStatus ? "' :with status" : "' :no status");
    }

    public boolean isEmpty() {
        // A null string counts as empty, just as the empty string does.
        return null==commandString || commandString.isEmpty();
    }

    @Override
    public int compareTo(SerialDeviceCommand that) {
        // Orders by command text first, then false before true for the status flag.
        int rv = this.commandString.compareTo(that.commandString);
        if (0 == rv) {
            rv = Boolean.compare(this.commandReturnsStatus, that.commandReturnsStatus);
        }
        return rv;
    }

}
