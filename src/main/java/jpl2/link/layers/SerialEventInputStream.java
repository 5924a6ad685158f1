package jpl2.link.layers;

import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

/**
 *  An InputStream on which a SerialEventListener is attached to get informed about
 *  serial port events.
 */
public class SerialEventInputStream extends InputStream implements SerialPortEventListener {
    private byte[] buffer = new byte[2048];
    private int current = 0;
    private int currentLength = 0;
    private SerialPort port = null;
    private InputStream in = null;
    /**
     * -1 and 0 both mean no timeout, because read only checks the timeout when it is positive.
     */
    private int timeout = -1;
    /**
     * volatile, so a reader polling on another thread sees close within one 20 ms wait.
     */
    private volatile boolean closed = false;

    /**
     *  Constructs a new SerialEventInputStream with a serial port.
     *
     * @param  port       the serial port
     * @exception  IOException if the port could not be used.
     */
    public SerialEventInputStream(SerialPort port) throws IOException {
        this.port = port;
        try {
            // A registration failure is only printed. read still works because it polls every 20
            // ms rather than relying only on notifications.
            port.addEventListener(this);
            port.notifyOnDataAvailable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        in = port.getInputStream();
    }

    /**
     *  Enables a timeout for receive operations.
     *
     * @param  timeout  the desired timeout in milliseconds.
     */
    public void enableTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     *  Disables an enabled timeout for receive operations.
     */
    public void disableTimeout() {
        timeout = -1;
    }

    /**
     *  Handles serial port events.
     *
     * @param  se  a serial port event
     */
    public void serialEvent(SerialPortEvent se) {
        switch (se.getEventType()) {
            case SerialPortEvent.DATA_AVAILABLE:
                // notifyAll needs the monitor. It wakes readers waiting in read.
                synchronized (this) {
                    try {
                        notifyAll();
                    } catch (Exception e) {
                    }
                    break;
                }
            default:
                System.out.println(se);
        }
    }

    /**
     *  @see java.io.InputStream#close()
     * @exception  IOException if the stream could not be closed.
     */
    public void close() throws IOException {
        super.close();
        in.close();
        closed = true;
    }

    /**
     *  Reads data. If read times out -1 is returned.
     *
     * @return    the data read.
     * @exception  IOException if the data could not be read.
     */
    public int read() throws IOException {
        // Bytes from the last refill are served first. The mask returns 0 to 255, so a 0xFF byte
        // is never mistaken for -1.
        if (current < currentLength) {
            return 0xff & buffer[current++];
        }
        // The timeout counts from the start of this call, not from the last byte received.
        long start = System.currentTimeMillis();
        synchronized (this) {
            // A timeout, an interrupt or a close all return -1, which callers cannot tell apart
            // from end of stream.
            while (!closed && in.available() == 0) {
                if (timeout > 0) {
                    long time = System.currentTimeMillis();
                    long waitingTime = time - start;
                    if (waitingTime > timeout) {
                        return -1;
                    }
                }
                try {
                    wait(20);
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        if (closed) {
            return -1;
        }
        // One refill takes at most 2048 bytes; the rest stays in the port stream.
        int num = Math.min(in.available(), buffer.length);
        currentLength = in.read(buffer, 0, num);
        if (currentLength == 0) {
            System.err.println("zero read");
        }
        current = 0;
        return 0xff & buffer[current++];
    }
}
