/*
 * Runs a background thread that reads a serial port, cuts the bytes into lines at each newline,
 * cleans them and puts them on a shared queue. startReading opens and configures the port, sends
 * an optional initialise command from a helper thread, then starts the reader thread and waits for
 * it to signal. readLine waits for the initialise exchange, drops queued lines, sends an optional
 * read request and takes the next line, skipping a status line when the command returns one.
 * stopReading clears the run flag and interrupts the reader, the helper and any waiting callers;
 * the reader thread closes the port as it exits.
 */
package com.evlarix.device.readers;

import com.evlarix.device.serial.SerialPortSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import jssc.SerialPort;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

public class DefaultSerialPortReader implements SerialPortReader 
{
    private static final int READER_THREAD_START_TIMEOUT_SECS = 5;
    
    /**
     * Shared by all instances. Each started reader thread takes the next number for its name, for
     * example VibraReaderAuto#1.
     */
    private static int threadSerial = 0;
    
    public static final int DEFAULT_TIMEOUT_SECONDS = 1;
    
    protected boolean debug = false;
    
    /**
     * Counts the lines queued since reading last started; readLoop resets it.
     */
    private int lineCount = 0;
    
    protected final boolean shouldTrimData;
    private final SerialPort serialPort;
    private final SerialPortSettings portSettings;
    
    private Thread readingThread = null;
    
    /**
     * The reader thread sets this run flag to true. stopReading sets it to false, and so does the
     * thread when it ends. Being volatile, a change made on one thread is seen by readLoop on its
     * next pass.
     */
    protected volatile boolean keepReading = false;
    private SerialPortEventListener serialPortEventListener;
    private SerialDeviceCommand initialiseCommand;
    private SerialDeviceCommand readRequestCommand;
    
    private EventListenerList listenerList = new EventListenerList();
    private int defaultTimeoutSeconds;
    
    private ChangeEvent changeEvent = new ChangeEvent(this);
    
    private SerialPortLineListener serialPortLineListener;
    
    /**
     * Holds the threads blocked in readLine, so stopReading can interrupt them. Access is guarded
     * by synchronizing on the list itself.
     */
    private List<Thread> lineReadingThreads = new ArrayList<>();
    
    /**
     * Cleaned lines pass from the reader thread to readLine and to the initialise thread; both
     * take from this one queue.
     */
    private BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    
    /**
     * Set while the initialise command is sent and its status awaited; the thread clears it when
     * it exits.
     */
    protected Thread initThread;

    /**
     * Exists only while startReading waits for the reader thread to report that it has started.
     */
    private CountDownLatch readerThreadStarted;
    
    public DefaultSerialPortReader(SerialPort serialPort, SerialPortSettings portSettings, boolean shouldTrimData)
    {
        this.initialiseCommand = new SerialDeviceCommand();
        this.readRequestCommand = new SerialDeviceCommand();
        this.defaultTimeoutSeconds = DEFAULT_TIMEOUT_SECONDS;
        this.serialPort = serialPort;
        this.portSettings = portSettings;
        this.shouldTrimData = shouldTrimData;
    }

    @Override
    public int getDefaultTimeoutSeconds() {
        return defaultTimeoutSeconds;
    }

    @Override
    public void setDefaultTimeoutSeconds(int defaultTimeoutSeconds) {
        this.defaultTimeoutSeconds = defaultTimeoutSeconds;
    }

    @Override
    public void setDebug(boolean b) {
        this.debug = b;
    }
    
    @Override
    public SerialDeviceCommand getInitialiseCommand() {
        return initialiseCommand;
    }
    @Override
    public void setInitialiseCommand(SerialDeviceCommand initialiseCommand) {
        // A null argument becomes an empty command, so the field is never null and later isEmpty
        // checks need no null test.
        this.initialiseCommand = (null == initialiseCommand ? new SerialDeviceCommand() : initialiseCommand);
    }
    
    @Override
    public SerialDeviceCommand getReadRequestCommand() {
        return readRequestCommand;
    }
    @Override
    public void setReadRequestCommand(SerialDeviceCommand readRequestCommand) {
        this.readRequestCommand = (null == readRequestCommand ? new SerialDeviceCommand() : readRequestCommand);
    }
    
    @Override
    public void addChangeListener(ChangeListener changeListener) {
        listenerList.add(ChangeListener.class, changeListener);
    }
    
    @Override
    public void removeChangeListener(ChangeListener changeListener) {
        listenerList.remove(ChangeListener.class, changeListener);
    }
    
    protected void fireStateChanged() {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores the class and the listener in alternating slots. The walk
        // therefore steps by two from the last pair and notifies the most recently added listener
        // first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == ChangeListener.class) {
                ((ChangeListener) listeners[i + 1]).stateChanged(changeEvent);
            }
        }
    }
        
    @Override
    public boolean isReading() {
        // True only from the moment the reader thread sets keepReading until stopReading is called
        // or the thread ends.
        return readingThread != null && keepReading;
    }
    
    protected void fireLineReceived(final String line) {
        if (serialPortLineListener != null) {
            // Each call starts a new thread. The listener therefore never runs on the reader
            // thread, and two notifications may arrive in either order.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serialPortLineListener.lineReceived(DefaultSerialPortReader.this, line);
                }
            }).start();
        }
    }
    
    protected void fireErrorEncountered(final Exception e) {
        if (serialPortLineListener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    serialPortLineListener.errorEncountered(DefaultSerialPortReader.this, e);
                }
            }).start();
        }
    }

    public boolean getReadRequestReturnsStatus() {
        return this.readRequestCommand.commandReturnsStatus;
    }
    
    public boolean getInitialiseCommandReturnsStatus() {
        return this.initialiseCommand.commandReturnsStatus;
    }
    
    @Override
    public String readLine() throws SerialPortException, InterruptedException, TimeoutException
    {
        // Seconds are turned into milliseconds, so the default of 1 gives a 1000 ms wait.
        return readLine(getDefaultTimeoutSeconds() * 1000L);
    }
    
	@Override
	public String readLine(long timeoutMilliSeconds) throws SerialPortException, InterruptedException, TimeoutException
	{
	    debugMessage("readLine(" + timeoutMilliSeconds + ")");
		String result = null;
		// When the reader is not running, nothing is sent and null is returned.
		if (isReading()) {
		    // The initialise command's status is awaited first, so that it is not taken as this
		    // request's reply. Stale lines are then dropped so that the reply matched belongs to
		    // this request.
		    Thread init = initThread;
		    // The field is copied to a local first because the initialise thread clears it as it
		    // ends. A timeout of zero or less becomes join(0), which waits until that thread ends.
		    if (null != init) {
		        init.join(Math.max(0, timeoutMilliSeconds));
		    }
		    queue.clear();
	        boolean sentRead = sendReadRequest();
	        
	        try {
	            // Registering the thread lets stopReading interrupt this wait; the finally block
	            // removes it again.
	            synchronized(lineReadingThreads) {
	                lineReadingThreads.add(Thread.currentThread());
	            }
	            
	            // A positive timeout bounds the wait and yields null when it expires. Zero or less
	            // blocks until a line arrives or the thread is interrupted.
	            if (timeoutMilliSeconds > 0) {
                    debugMessage("polling for result, timeout=" + timeoutMilliSeconds + "ms");
	                result = queue.poll(timeoutMilliSeconds, TimeUnit.MILLISECONDS);
	            }
	            else {
	                result = queue.take();
	            }
                debugMessage("got result=" + result);
	            
                /**
                 * Not all readers have a read request command.
                 * When the read request returns a status, the status line is
                 * discarded and the data line that follows it is read.
                 */
	            if (null != result && sentRead && getReadRequestReturnsStatus()) {
	                debugMessage("Discarding readCommand response: '" + result + "'"); 
	                // The data line gets the full timeout again, so with 1000 ms a reply can take
	                // up to 2000 ms in all.
	                if (timeoutMilliSeconds > 0) {
	                    debugMessage("polling for result, timeout=" + timeoutMilliSeconds + "ms");
	                    result = queue.poll(timeoutMilliSeconds, TimeUnit.MILLISECONDS);
	                }
	                else {
	                    result = queue.take();
	                }
	                debugMessage("got result=" + result);
	            }
	            
	            // Null means a poll expired, either on the first line or on the data line after a
	            // status.
	            if (result == null) {
	                throw new TimeoutException("No response from device after " + timeoutMilliSeconds + " ms");
	            }
	        }
	        catch (InterruptedException e) {
                System.out.println("%Interrupted while waiting for result: " + e.getMessage());
	            throw e;
	        }
	        finally {
                synchronized(lineReadingThreads) {
                    lineReadingThreads.remove(Thread.currentThread());
                }
	        }
		}
		
		return result;
	}
	
	/**
	 * Returns whether a request was written; readLine uses this to decide whether a status line
	 * must be skipped.
	 */
	private boolean sendReadRequest() throws SerialPortException {
	    boolean rv = false;
	    if (!readRequestCommand.isEmpty()) {
	        debugMessage("Sending readRequestCommand"); 
	        serialPort.writeString(readRequestCommand.commandString + "\r\n");
	        rv = true;
	    }
	    return rv;
	}
	
	
	protected void debugMessage(String msg) {
	    if (debug) {
	        System.err.println("[" + Thread.currentThread().getName() + ": " + msg + "]");
	    }
	}

	protected void readLoop() throws SerialPortException
	{
	    lineCount = 0;
	    
		StringBuilder buffer = new StringBuilder();

		// Keep reading until we're asked to stop
		while(keepReading) {
		    // Reads exactly the number of bytes the port reports as waiting.
		    int inputBufferBytesCount = serialPort.getInputBufferBytesCount();
		    if (inputBufferBytesCount > 0) {
    			byte[] bytes = serialPort.readBytes(inputBufferBytesCount);
    			for (byte b : bytes) {
    			    // Masking keeps each byte in the range 0 to 255, so byte -1 becomes char 255.
    			    // Each byte becomes one char, with no multi-byte decoding.
    			    char ch = (char)(b & 0x00FF);
                    buffer.append(ch);
    				// A newline closes the line. Bytes after the last newline stay in the buffer
    				// for the next pass and are lost if reading stops.
    				if (ch == '\n') {
    				    String line = cleanLine(buffer.toString());
    				    ++lineCount;
                        // This is printed on every line, whatever the debug flag is set to.
                        System.err.println("Adding #" + lineCount + ": " + line);
                        queue.add(line);

                        buffer = new StringBuilder();
    				}
    			}
		    }
		    else {
		        try {
                    // An interrupt here is ignored; only a false keepReading ends the loop, which
                    // is why stopReading clears the flag before interrupting.
                    Thread.sleep(0, 100);
                }
                catch (InterruptedException e) {
                }
		    }
		}
	}

	/**
	 * Removes one trailing CR LF or LF, so "12.3\r\n" becomes "12.3". A lone CR stays unless
	 * trimming is on. Subclasses may replace this step.
	 */
	protected String cleanLine(String line) {
	    if (line.endsWith("\r\n")) {
	        line = line.substring(0, line.length()-2);
	    }
	    else if (line.endsWith("\n")) {
	        line = line.substring(0, line.length()-1);
	    }
        if (shouldTrimData) {
            line = line.trim();
        }
        return line;
	}


    /**
     * Close errors are dropped so that both the reader thread's cleanup and the failure path in
     * startReading can finish.
     */
    private void closePort() {
        debugMessage("Closing port");
        
        try {
            serialPort.closePort();
        }
        catch (SerialPortException e) {
            // swallow it...
        }
        finally {
            debugMessage("Port closed");
        }
    }
    
    private void interruptThread(Thread thread) {
        if (null != thread) {
            thread.interrupt();
        }
    }

    @Override
    public void stopReading() {
        // The flag goes false first so the reader loop exits once it is woken. The thread list is
        // copied under the lock so the interrupts are sent without holding it.
        keepReading = false;

        interruptThread(initThread);
        interruptThread(readingThread);
        Thread[] threads;
        synchronized(lineReadingThreads) {
            threads = lineReadingThreads.toArray(new Thread[lineReadingThreads.size()]);
        }
        
        for (Thread th : threads) {
            th.interrupt();
        }
    }

    /**
     * Body of the reader thread. It marks itself running and releases startReading before reading.
     * Whatever ends readLoop, the finally block clears the flag, closes the port and clears
     * readingThread, so startReading can run again.
     */
    private Runnable runnable = new Runnable() {
		@Override
		public void run() {
		    debugMessage("Reader thread started");
		    keepReading = true;
		    // Read once into a local because startReading sets the field to null after its wait.
		    CountDownLatch latch = readerThreadStarted;
		    if (null != latch) {
		        latch.countDown();
		    }
		    fireStateChanged();
		    try {
		        readLoop();
		    }
		    catch (SerialPortException e) {
		        debugMessage("Exception while reading from " + serialPort.getPortName() + ": " + e.getMessage());
		        fireErrorEncountered(e);
		    }
		    finally {
                keepReading = false;
                closePort();
                readingThread = null;
                debugMessage("Thread exiting");
                fireStateChanged();
		    }
		}
	};

    @Override
    public void startReading(SerialPortLineListener serialLineListener, SerialPortEventListener serialPortEventListener) throws SerialPortException, TimeoutException
    {
        // A second call while a reader thread exists does nothing.
        if (null == readingThread) {
            this.serialPortLineListener = serialLineListener;
            this.serialPortEventListener = serialPortEventListener;
    
            boolean portOpened = false;
            try {
                serialPort.openPort();
                portOpened = true;
                
                if (this.serialPortEventListener != null) {
                    serialPort.addEventListener(this.serialPortEventListener);
                }
                
                serialPort.setParams(portSettings.baudRate.value,
                                     portSettings.dataBits.value,
                                     portSettings.stopBits.value,
                                     portSettings.parity.value);
    
                // Sent before the reader thread starts. Any status reply is queued once reading
                // begins and is taken by the initialise thread.
                sendInitialiseCommand();
                
                readingThread = new Thread(runnable);
                readingThread.setName(getClass().getSimpleName() + "#" + (++threadSerial));
                
                // Created before start() so that the new thread always finds a latch to count
                // down.
                readerThreadStarted = new CountDownLatch(1);
                readingThread.start();
                
                try {
                    // If the thread has not signalled within 5 seconds, the caller gets a
                    // TimeoutException.
                    if (!readerThreadStarted.await(READER_THREAD_START_TIMEOUT_SECS * 1000, TimeUnit.MILLISECONDS)) {
                        throw new TimeoutException("readerThread failed to start after " +
                                READER_THREAD_START_TIMEOUT_SECS + " seconds");
                    }
                }
                catch (InterruptedException e) {
                    // Assume that readerThread has terminated, and keep the caller's interrupt
                    Thread.currentThread().interrupt();
                }
                finally {
                    readerThreadStarted = null;
                }

            }
            finally {
                // Closes the port only when opening succeeded but a later step threw before a
                // reader thread was created.
                if (portOpened && readingThread == null) {
                    closePort();
                }
            }
        }
    }

    /**
     * Writes the initialise command on its own thread so that startReading does not block on the
     * reply. With an empty command no thread starts and initThread keeps its previous value.
     */
    private void sendInitialiseCommand() {
        
        if (initialiseCommand.isEmpty()) {
            debugMessage("sendInitialiseCommand: nothing to send");
            return;
        }
        
        this.initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    debugMessage("Sending initialise command");
                    serialPort.writeString(initialiseCommand.commandString + "\r\n");
                    // The first line queued after the write is taken as the status and dropped,
                    // which is why readLine waits for this thread first.
                    if (getInitialiseCommandReturnsStatus()) {
                        debugMessage("Reading initialise command status...");
                        String response = queue.take();
                        debugMessage("Ignoring status response: '" + response + "'");
                    }
                }
                catch (SerialPortException e) {
                    debugMessage("Exception sending initCommand: " + e.getMessage());
                    fireErrorEncountered(e);
                }
                catch (InterruptedException e) {
                    // An interrupt ends the wait quietly and leaves the status line unread.
                    debugMessage("Interrupted waiting for init response: " + e.getMessage());
                    
                }
                finally {
                    initThread = null;
                }
            }
        });
        // The name is the calling thread's name followed by -init.
        this.initThread.setName(Thread.currentThread().getName() + "-init");
        debugMessage("sendInitialiseCommand: starting initThread");
        this.initThread.start();
    }
    
    @Override
    public Integer getNumberOfLinesRead() {
        return this.lineCount;
    }
}
