/*
 * Base for channels that exchange frames over a SessionLayer, which setSessionLayer must supply
 * before any send. Outgoing frames become packets headed by destination channel, source channel
 * and a type byte; received routes incoming packets by that type to the subclass's handlers.
 */
package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;
import jpl2.link.layers.DataLinkPacket;
import jpl2.link.layers.SessionLayer;

abstract public class ServerChannel implements Channel {
  /**
    *  Complete frame received
    */
  public static final int COMPLETE = 1;

  /**
    *  Partial frame received
    */
  public static final int PARTIAL  = 2;

  /**
   * -1 means unset; getDstChannel then uses this channel's own number.
   */
  private int dst = -1;

  protected SessionLayer layer = null;

  public final void setSessionLayer(SessionLayer layer) {
    this.layer = layer;
  }

  public void setDstChannel(int chan) {
    this.dst = chan;
  }

  public int getDstChannel() {
    if (dst == -1)
      return getChannel();
    return dst;
  }

  private byte[] buffer = new byte[DataLinkPacket.MAX_SIZE];
  public synchronized void sendFrame(jpl2.common.Data frame) 
    throws IOException 
  {
    buffer[0] = (byte)getDstChannel(); // dst;
    buffer[1] = (byte)getChannel();    // src
    int maxLength = 2048;
    // At most 2048 bytes are sent, read from the frame's current position; only the packet that
    // uses up that count is marked COMPLETE.
    int remaining = Math.min(maxLength, frame.length());
    while (remaining > 0) {
      int max  = Math.min(remaining, buffer.length-3);
      frame.readFully(buffer, 3, max);
      remaining -= max;
      if (remaining == 0)    // last part of frame
        buffer[2] = COMPLETE;
      else
        buffer[2] = PARTIAL; // middle or start of frame
      layer.send(buffer, 0, max+3);
    }
  }

  public void received(int dst, int src, int type, jpl2.common.Data data) 
    throws IOException 
  {
    switch (type) {
      case COMPLETE:
        completeFrameReceived(data);
        break;
      case PARTIAL:
        partialFrameReceived(data);
        break;
      default:
        // Unknown types throw; dst and src are not used here.
        throw new IllegalArgumentException(""+type+" is an unknown frame type");
    }
  }

  public abstract void completeFrameReceived(jpl2.common.Data data) throws IOException;
  public abstract void partialFrameReceived(jpl2.common.Data data) throws IOException;

}
