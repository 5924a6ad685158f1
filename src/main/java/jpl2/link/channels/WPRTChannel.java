package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;

/**
 * Connects to the print server of the device. Nothing reads from it: frames received are discarded.
 */
public class WPRTChannel extends ServerChannel {
  private int channel = -1;

  public int getChannel() {
    return channel;
  }

  public void setChannel(int channel) {
    this.channel = channel;
  }

  /** Nothing waits for this server. */
  public void connected() {
  }

  public void completeFrameReceived(Data data) throws IOException {
  }

  public void partialFrameReceived(Data data) throws IOException {
  }
}
