package jpl2.link.channels;

import java.io.IOException;

import jpl2.common.Data;

/**
 * A channel of the session layer: frames addressed to its number are handed to it.
 */
public interface Channel {
  int getChannel();

  void setDstChannel(int chan);

  void connected();

  void received(int dst, int src, int type, Data data) throws IOException;
}
