package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;

public class ClipBdChannel extends ServerChannel {

  public int getChannel() {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void setChannel(int channel) {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void connected() {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void completeFrameReceived(Data data) throws IOException {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void partialFrameReceived(Data data) throws IOException {
    throw new UnsupportedOperationException("[link] issue");
  }
}
