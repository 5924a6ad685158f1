package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;
import jpl2.link.layers.SessionLayer;

/**
 * Channel 0: the NCP control channel. It announces this side, connects the device's servers and
 * answers the device's NCP commands. It runs on the receive thread and never waits for a reply.
 */
public class NCPControlChannel implements Channel {
  public static final int XOFF = 1;
  public static final int XON = 2;
  public static final int CONNECT = 3;
  public static final int CONNECT_RESPONSE = 4;
  public static final int CONNECTION_TERMINATION = 5;
  public static final int NCP_INFORMATION = 6;
  public static final int DISCONNECTION = 7;
  public static final int NCP_TERMINATION = 8;

  /**
   * NCP version 6 is EPOC; the device needs at least 6 for the RFSV32 commands.
   */
  public static final int VERSION = 6;

  private SessionLayer layer = null;
  private int remoteVersion = -1;
  /**
   * Our channels whose Connect Response succeeded; only these are sent XOFF/XON.
   */
  private final boolean[] connected = new boolean[256];

  public void setSessionLayer(SessionLayer layer) {
    this.layer = layer;
  }

  public int getChannel() {
    return 0;
  }

  public void setDstChannel(int chan) {
  }

  public void connected() {
  }

  public void sendNCPInformation() throws IOException {
    int id = (int) System.currentTimeMillis();
    byte[] b = new byte[] { 0, 0, NCP_INFORMATION, VERSION,
        (byte) id, (byte) (id >> 8), (byte) (id >> 16), (byte) (id >> 24) };
    layer.send(b, 0, b.length);
  }

  /**
   * Asks the device to connect our channel to its server called name. The Connect Response is
   * handled in received.
   */
  public void connectServer(int channel, String name) throws IOException {
    byte[] n = name.getBytes("Cp1252");
    byte[] b = new byte[n.length + 4];
    b[1] = (byte) channel;
    b[2] = CONNECT;
    System.arraycopy(n, 0, b, 3, n.length);
    layer.send(b, 0, b.length);
  }

  /**
   * Asks the device to stop (off) or resume sending to the given channel of ours, if connected.
   */
  public void disableChannel(Channel channel, boolean off) throws IOException {
    if (!connected[channel.getChannel() & 0xFF])
      return;
    byte[] b = new byte[] { 0, (byte) channel.getChannel(), (byte) (off ? XOFF : XON) };
    layer.send(b, 0, b.length);
  }

  public void received(int dst, int src, int type, Data data) throws IOException {
    switch (type) {
      case XOFF:
      case XON:
        System.err.println("NCP: device asks to " + (type == XOFF ? "stop" : "resume")
            + " sending to its channel " + src);
        break;
      case CONNECT: {
        String name = data.readTerminatedString();
        byte[] b;
        if (name.equals("LINK.*"))
          b = new byte[] { 0, 1, CONNECT_RESPONSE, (byte) src, 0 };
        else
          b = new byte[] { 0, 0, CONNECT_RESPONSE, (byte) src, (byte) -33 };
        layer.send(b, 0, b.length);
        break;
      }
      case CONNECT_RESPONSE: {
        int clientChannel = data.readUnsignedByte();
        int status = data.readByte();
        if (status == 0) {
          connected[clientChannel] = true;
          layer.channelConnected(clientChannel, src);
        } else {
          System.err.println("NCP: server not found for channel " + clientChannel
              + " (status " + status + ")");
        }
        break;
      }
      case CONNECTION_TERMINATION:
        System.err.println("NCP: device server on channel " + src + " terminated");
        break;
      case NCP_INFORMATION:
        remoteVersion = data.readUnsignedByte();
        if (remoteVersion < VERSION)
          System.err.println("NCP: device version " + remoteVersion + " is below " + VERSION);
        break;
      case DISCONNECTION:
        break;
      case NCP_TERMINATION:
        System.err.println("NCP: terminated by the device");
        break;
      default:
        System.err.println("NCP: unknown command " + type);
    }
  }
}
