package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;
import jpl2.link.layers.SessionLayer;

public class NCPControlChannel implements Channel {

  public void setSessionLayer(SessionLayer layer) {
    throw new UnsupportedOperationException("[link] issue");
  }

  public int getChannel() {
    return 0;
  }

  public void setDstChannel(int chan) {
  }

  public void connected() {
  }

  public void sendNCPInformation() throws IOException {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void connectServer(int channel, String name) throws IOException {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void disableChannel(Channel channel, boolean off) throws IOException {
    throw new UnsupportedOperationException("[link] issue");
  }

  public void received(int dst, int src, int type, Data data) throws IOException {
    throw new UnsupportedOperationException("[link] issue");
  }
}
