package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;

/**
 * Channel 1: the client of the device's LINK server, used to register the other servers.
 */
public class LINKChannel extends ServerChannel {
  private static final int COMMAND = 0;
  private static final int REPLY = 1;

  private boolean connected = false;
  private int operationId = 0;
  private Data frame = new Data();
  private int replyId = -1;
  private int replyStatus;

  public int getChannel() {
    return 1;
  }

  public synchronized void connected() {
    connected = true;
    notifyAll();
  }

  /**
   * Registers a server on the device and waits for the reply. Returns false on a non-zero status
   * or when no reply comes in time.
   */
  public synchronized boolean registerServer(String name) throws IOException {
    long end = System.currentTimeMillis() + 10000;
    while (!connected && System.currentTimeMillis() < end) {
      try {
        wait(end - System.currentTimeMillis());
      } catch (InterruptedException e) {
        break;
      }
    }
    int opId = (operationId++) & 0xFFFF;
    Data request = new Data();
    request.writeByte(COMMAND);
    request.writeShort(opId);
    request.writeTerminatedString(name);
    request.reset();
    replyId = -1;
    sendFrame(request);
    end = System.currentTimeMillis() + 60000;
    while (replyId != opId && System.currentTimeMillis() < end) {
      try {
        wait(end - System.currentTimeMillis());
      } catch (InterruptedException e) {
        break;
      }
    }
    return replyId == opId && replyStatus == 0;
  }

  public synchronized void completeFrameReceived(Data data) throws IOException {
    frame.append(data);
    frame.reset();
    try {
      // A command from the device's LINK client (type 0) is ignored.
      if (frame.readUnsignedByte() == REPLY) {
        int opId = frame.readUnsignedShort();
        replyStatus = frame.readShort();
        replyId = opId;
        notifyAll();
      }
    } finally {
      frame.reset();
      frame.setLength(0);
    }
  }

  public synchronized void partialFrameReceived(Data data) throws IOException {
    frame.append(data);
  }
}
