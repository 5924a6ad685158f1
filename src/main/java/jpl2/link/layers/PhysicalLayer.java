package jpl2.link.layers;

import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import jpl2.PsionLink;
import jpl2.common.Resources;
import jpl2.common.gui.JPLToolkit;

/**
 *  This class implements the physical layer of the PSION LINK protocol.
 *  It uses the gnu.io package for serial communication.
 */
public class PhysicalLayer implements SerialPortEventListener {
    /**
     * port, in and out are set together by connectPort and cleared together by disconnect. While
     * no port is open they are null, so the stream getters return null and the timeout and RTS
     * methods throw NullPointerException.
     */
    private SerialPort port = null;
    private SerialEventInputStream in = null;
    private OutputStream out = null;
    private DataLinkLayer dataLinkLayer = null;
    /**
     * Receive timeout in milliseconds. It stays 0 until a port has been connected.
     */
    private int timeout = 0;

    /**
     *  Returns an array of all serial port names in this machine.
     *
     * @return    an array of all serial port names in this machine.
     */
    public static String[] getSerialPortNames() {
        String name = null;
        Vector<String> names = new Vector<String>();
        // Any Throwable from enumeration, Errors included, is swallowed. The caller gets the names
        // gathered so far, possibly an empty array.
        try {
            Enumeration portList = CommPortIdentifier.getPortIdentifiers();
            CommPortIdentifier portId;
            while (portList.hasMoreElements()) {
                portId = (CommPortIdentifier) portList.nextElement();
                // Only serial ports are listed; other port types are skipped.
                if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                    name = portId.getName();
                    names.addElement(name);
                }
            }
        } catch (Throwable t) {
            if (PsionLink.DEBUG) {
                t.printStackTrace();
            }
        }

        String[] namesArray = new String[names.size()];
        names.copyInto(namesArray);
        return namesArray;
    }

    /**
     *  Connects to a serial port with the specified name and baud rate.
     *
     * @param  name           the name of the serial port
     * @param  baud           the baud rate
     * @return                true if the port was opened, false otherwise
     * @exception  IOException if the serial port could not be opened.
     */
    public boolean connect(String name, int baud) throws IOException {
        CommPortIdentifier portId;

        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier) portList.nextElement();
            if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                // A null name throws NullPointerException here. Only the first serial port whose
                // name matches exactly is tried.
                if (!name.equals(portId.getName())) {
                    continue;
                }
                // An owned port only produces a warning. Opening is still attempted and fails with
                // PortInUseException if the owner keeps the port.
                if (portId.isCurrentlyOwned()) {
                    System.err.println(Resources.translate("@res:err:port_already_owned"));
                }
                try {
                    // Waits at most 500 milliseconds for the current owner to release the port.
                    SerialPort serialPort = (SerialPort) portId.open("java psion link",
                            500);
                    connectPort(serialPort, baud);
                    return true;
                } catch (PortInUseException piue) {
                    JPLToolkit tk = JPLToolkit.getToolkit();
                    String owner = portId.getCurrentOwner();
                    if (owner == null) {
                        owner = Resources.translate("@res:misc:unknownApp");
                    }
                    String msg = Resources.translate("@res:message:serialPortInUse",
                            new Object[] { name, owner });
                    tk.showMessageDialog(PsionLink.getMainFrame(), "@res:title:error", msg);
                    return false;
                } catch (UnsupportedCommOperationException ucoe) {
                    // The port was opened before its line parameters were refused; release it.
                    disconnect();
                    JPLToolkit tk = JPLToolkit.getToolkit();
                    tk.showMessageDialog(PsionLink.getMainFrame(), "@res:title:error",
                                    ucoe.toString());
                    return false;
                }
            }
        }
        // No serial port with the given name was found.
        return false;
    }

    private void connectPort(SerialPort port, int baud) throws IOException, UnsupportedCommOperationException {
        this.port = port;
        // Integer arithmetic: 9600 baud gives 13200000 / 9600 + 200 = 1575 ms, and 115200 baud
        // gives 114 + 200 = 314 ms. A baud of 0 throws ArithmeticException before the port is
        // configured.
        timeout = (1100 * 12000) / baud + 200;
        port.setSerialPortParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
                SerialPort.PARITY_NONE);
        // DTR and RTS are raised as soon as the line parameters are set.
        port.setDTR(true);
        port.setRTS(true);
        OutputStream out = port.getOutputStream();
        in = new SerialEventInputStream(port);
        // Written bytes are held in a 1024-byte buffer. They reach the port only on flush, on
        // close, or when the buffer fills.
        this.out = new BufferedOutputStream(out, 1024);
    }

    /**
     *  Returns how long we can wait before deducing that a receive timed out.
     *  This
     *  timeout is derived from the baud rate.
     *
     * @return    the receive timeout in milliseconds.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     *  Disconnects from the serial port.
     *
     * @exception  IOException if the streams or the port could not be closed properly.
     */
    public void disconnect() throws IOException {
        // The finally block closes the port and nulls all three fields even if closing a stream
        // throws, so a later connect never sees stale streams.
        try {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        } finally {
            if (port != null) {
                port.close();
            }
            port = null;
            in = null;
            out = null;
        }
    }

    /**
     *  Enables a receive timeout.
     *
     * @param  timeout  the desired timeout in milliseconds. 0 indicates no timeout.
     */
    public void enableReceiveTimeout(int timeout) {
        in.enableTimeout(timeout);
    }

    /**
     *  Disables an enabled receive timeout.
     */
    public void disableReceiveTimeout() {
        in.disableTimeout();
    }

    /**
     *  Tells that we're now ready to send.
     */
    public void readyToSend() {
        // Requires an open port. It reasserts RTS, which connectPort already raised.
        port.setRTS(true);
    }

    public void setDataLinkLayer(DataLinkLayer link) {
        dataLinkLayer = link;
    }

    /**
     *  Handles serial port events. No event is acted upon here.
     *
     * @param  ev  A serial port event.
     */
    public void serialEvent(SerialPortEvent ev) {
        switch (ev.getEventType()) {
            default:
                break;
        }
    }

    /**
     *  Gets the input stream on which data received through the serial port is
     *  received.
     *
     * @return    the input stream on which data received through the serial port is
     *      received.
     */
    public InputStream getInputStream() {
        return in;
    }

    /**
     *  Gets the output stream on which data can be written to send it over the serial
     *  port.
     *
     * @return    the output stream on which data can be written to send it over the serial
     *      port.
     */
    public OutputStream getOutputStream() {
        return out;
    }
}
