package jpl2.link.layers;

import java.io.IOException;
import java.util.Observable;

import jpl2.common.Data;
import jpl2.common.Resources;
import jpl2.common.WorkerThread;
import jpl2.link.channels.Channel;
import jpl2.link.channels.ClipBdChannel;
import jpl2.link.channels.GENCSERVChannel;
import jpl2.link.channels.LINKChannel;
import jpl2.link.channels.NCPControlChannel;
import jpl2.link.channels.RFSVChannel;
import jpl2.link.channels.RPCSChannel;
import jpl2.link.channels.WPRTChannel;

/**
 *  The session layer implementation.
 */
public class SessionLayer extends Observable {
    // instance fields
    private DataLinkLayer dataLinkLayer = null;
    /**
     * Indexed by the destination byte of each frame. That byte is read unsigned, so 256 slots
     * cover every value. A null slot means incoming frames are dropped.
     */
    private final Channel[] channels = new Channel[256];
    /**
     * Only indices 2 to 255 are ever set, so channels 0 and 1 are never blocked.
     */
    private final boolean[] blocked = new boolean[256];
    private NCPControlChannel ncp = null;
    private LINKChannel link = null;
    private RFSVChannel rfsv = null;
    private ClipBdChannel clip = null;
    private WPRTChannel wprt = null;
    private RPCSChannel rpcs = null;
    private GENCSERVChannel gencserv = null;
    private Data data = new Data();
    private final byte[] buffer = new byte[300];

    /**
     *  Constructor for the SessionLayer object
     *
     * @param  worker  the worker thread passed on to the RPCS channel
     */
    public SessionLayer(WorkerThread worker) {
        // Slots 0 and 1 hold NCP and LINK. setChannelBlocked and addChannel refuse indices below
        // 2, so these two cannot be blocked or replaced.
        ncp = new NCPControlChannel();
        channels[0] = ncp;
        ncp.setSessionLayer(this);

        link = new LINKChannel();
        channels[1] = link;
        link.setSessionLayer(this);

        rfsv = new RFSVChannel();
        channels[2] = rfsv;
        rfsv.setChannel(2);
        rfsv.setSessionLayer(this);

        clip = new ClipBdChannel();
        channels[3] = clip;
        clip.setChannel(3);
        clip.setSessionLayer(this);

        wprt = new WPRTChannel();
        channels[4] = wprt;
        wprt.setChannel(4);
        wprt.setSessionLayer(this);

        rpcs = new RPCSChannel(worker);
        channels[5] = rpcs;
        rpcs.setSessionLayer(this);
        rpcs.setChannel(5);

        gencserv = new GENCSERVChannel();
        channels[252] = gencserv;
        gencserv.setSessionLayer(this);
        gencserv.setChannel(252);
    }

    /**
     *  Sets the datalink layer for this session layer.
     *
     * @param  layer  the data link layer
     */
    public void setDataLinkLayer(DataLinkLayer layer) {
        this.dataLinkLayer = layer;
    }

    /**
     *  Returns if this protocol is connected.
     *
     * @return    if this protocol is connected.
     */
    public boolean isConnected() {
        // setDataLinkLayer must have been called first, otherwise this throws
        // NullPointerException.
        return dataLinkLayer.isConnected();
    }

    /**
     *  Connects to the server. In particular connects the NCP, and registers the LINK
     *  server.
     *
     * @exception  IOException if connecting fails.
     */
    public void connect() throws IOException {
        // Observers are notified with no argument before any frame is sent.
        setChanged();
        notifyObservers();
        // NCP information goes out first. LINK and RFSV are then connected unconditionally. Each
        // remaining server is connected only when LINK reports that its registration succeeded;
        // otherwise its channel stays unconnected.
        ncp.sendNCPInformation();
        ncp.connectServer(link.getChannel(), "LINK.*");
        ncp.connectServer(rfsv.getChannel(), "SYS$RFSV.*");
        if (link.registerServer("CLIPSVR.RSY")) {
            ncp.connectServer(clip.getChannel(), "ClipBdServer");
        }
        if (link.registerServer("SYS$WPRT")) {
            ncp.connectServer(wprt.getChannel(), "SYS$WPRT*");
        }
        if (link.registerServer("SYS$RPCS")) {
            ncp.connectServer(rpcs.getChannel(), "SYS$RPCS.*");
        }
        if (link.registerServer("gencserv.rsy")) {
            ncp.connectServer(gencserv.getChannel(), "SYS$GENCSERV.*");
        }
    }

    /**
     *  Called when the link is connected.
     */
    public void linkConnected() {
    }

    /**
     *  Returns the RFSV channel.
     *
     * @return    the RFSV channel.
     */
    public RFSVChannel getRFSVChannel() {
        // Blocks until the RFSV channel is connected, with no timeout. An interrupt is printed and
        // kept, and the channel is then returned unconnected.
        synchronized (rfsv) {
            while (!rfsv.isConnected()) {
                try {
                    rfsv.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return rfsv;
        }
    }

    /**
     *  Returns the channel of the Clipboard server. This server provides access to the
     *  System Clipboard.
     *
     * @return    the Clipbdchannel.
     */
    public ClipBdChannel getClipBdChannel() {
        return clip;
    }

    /**
     *  Returns the remote procedure call server.
     *
     * @return    the remote procedure call server
     */
    public RPCSChannel getRPCSChannel() {
        return rpcs;
    }

    /**
     *  Sets if the specified channel is blocked.
     *
     * @param  channel  the channel
     * @param  blocked  true, if the channel is to be blocked.
     */
    public void setChannelBlocked(int channel, boolean blocked) {
        // Values outside 2 to 255 throw IllegalArgumentException.
        if ((channel > 1) && (channel <= 0xff)) {
            this.blocked[channel] = blocked;
        } else {
            throw new IllegalArgumentException("Channel " + channel + " cannot be blocked");
        }
    }

    /**
     *  Sets the channel "channel" to "connected" and tells the channel that it has
     *  been connected to the server with the specified channel.
     *
     * @param  channel           the channel to be connected.
     * @param  connectedChannel  the channel with which the connection is established.
     */
    public void channelConnected(int channel, int connectedChannel) {
        // Accepts 1 to 255. The slot must already hold a channel, otherwise this throws
        // NullPointerException.
        if ((channel > 0) && (channel <= 0xff)) {
            Channel chann = channels[channel];
            chann.setDstChannel(connectedChannel);
            chann.connected();
        } else {
            throw new IllegalArgumentException("Channel " + channel + " cannot be connected");
        }
    }

    public void registered(String name) throws IOException {
    }

    /**
     *  This method is called when data was received.
     *
     * @param  b                       the data received.
     * @param  length                  the length of the data received.
     * @exception  IOException if an error occurred in the underlying layer.
     */
    public synchronized void dataReceived(byte b[], int length)
        throws IOException {
        // One Data instance is reused for every frame, hence the synchronization. reset and
        // setLength(0) discard the previous frame. The final reset rewinds to offset 0, with the
        // length equal to the bytes written; for example, a 5-byte frame reads as offset 0, length
        // 5.
        data.reset();
        data.setLength(0);
        data.write(b, 0, length);
        data.reset();
        dataReceived(data);
    }

    /**
     *  Handles data received from the underlying layer.
     *
     * @param  data                    the data received.
     * @exception  IOException if an error occurred in the underlying layer.
     */
    public synchronized void dataReceived(Data data) throws IOException {
        setChanged();
        notifyObservers();

        // The header is three unsigned bytes: destination, source and frame type. The channel
        // receives data positioned just past them.
        int dstChannel = data.readUnsignedByte();
        int srcChannel = data.readUnsignedByte();
        int frameType = data.readUnsignedByte();

        Channel channel = channels[dstChannel];
        // Frames for a blocked or empty slot are reported and dropped.
        if (blocked[dstChannel] || channel == null) {
            System.err.println(Resources.translate("@res:err:received_data_on_channel",
                    new Object[] { new Integer(dstChannel) }));
        } else {
            channel.received(dstChannel, srcChannel, frameType, data);
        }
    }

    /**
     *  Sends data which should be passed on to the data link layer.
     *
     * @param  data  a byte array which contains bytes to be sent
     * @param  off   offset to start sending bytes from
     * @param  len   number of bytes to send
     */
    public void send(byte[] data, int off, int len) throws IOException {
        // Sends notify observers just as receives do.
        setChanged();
        notifyObservers();
        dataLinkLayer.send(data, off, len);
    }

    /**
     *  Adds the specified channel.
     *
     * @param  channel  the channel to be added.
     */
    public void addChannel(Channel channel) {
        int i = channel.getChannel();
        // The channel's own number picks the slot, and any channel already there is replaced.
        if ((i > 1) && (i <= 0xff)) {
            channels[i] = channel;
        } else {
            throw new IllegalArgumentException("Channel " + i + " cannot be set");
        }
    }

    /**
     *  Disables the specified channel.
     *
     * @param  channel              the channel to be disabled
     * @param  disable              whether the channel should be enabled or disabled.
     * @exception  IOException if an error occurred in the underlying layer.
     */
    public void disableChannel(Channel channel, boolean disable)
            throws IOException {
        if (ncp != null) {
            ncp.disableChannel(channel, disable);
        }
    }
}
