package jpl2.link.channels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import jpl2.common.WorkerThread;
import jpl2.link.layers.DataLinkLayer;
import jpl2.link.layers.SessionLayer;

/**
 * NCP and LINK rules of SessionLayer.connect, with a data link that answers as the device.
 */
public class NCPControlChannelTest {
  private final List<String> sent = new ArrayList<String>();
  private final SessionLayer session = new SessionLayer(new WorkerThread());

  public NCPControlChannelTest() {
    session.setDataLinkLayer(new DataLinkLayer() {
      public void send(byte[] b, int off, int len) throws IOException {
        byte[] f = Arrays.copyOfRange(b, off, off + len);
        sent.add(text(f));
        if (f[0] == 0 && f[2] == 3) {
          String name = text(Arrays.copyOfRange(f, 3, f.length - 1));
          // connect: LINK is the device's channel 1, other servers our channel + 16; no ClipBd
          receive(0, f[1] == 1 ? 1 : f[1] + 16, 4, f[1], name.equals("ClipBdServer") ? 0xDF : 0);
        } else if (f[0] == 1) {
          String name = text(Arrays.copyOfRange(f, 6, f.length - 1));
          // LINK register reply in two pieces, the op id split between them
          receive(1, 1, 2, 1, f[4]);
          boolean fail = name.equals("gencserv.rsy"); // status -33
          receive(1, 1, 1, f[5], fail ? 0xDF : 0, fail ? 0xFF : 0, 0, 0, 0);
        }
      }
    });
  }

  private void receive(int... frame) throws IOException {
    byte[] b = new byte[frame.length];
    for (int i = 0; i < b.length; i++)
      b[i] = (byte) frame[i];
    session.dataReceived(b, b.length);
  }

  private static String text(byte[] b) {
    return new String(b, 0, b.length, java.nio.charset.StandardCharsets.ISO_8859_1);
  }

  @Test
  public void registerRepliesSplitOverPartialFrames() throws IOException {
    session.connect();
    sent.set(0, sent.get(0).substring(0, 4)); // the id after the version is any value
    assertEquals(Arrays.asList(
        "\0\0\6\6", "\0\1\3LINK.*\0", "\0\2\3SYS$RFSV.*\0",
        "\1\1\1\0\0\0CLIPSVR.RSY\0", "\0\3\3ClipBdServer\0",
        "\1\1\1\0\1\0SYS$WPRT\0", "\0\4\3SYS$WPRT*\0",
        "\1\1\1\0\2\0SYS$RPCS\0", "\0\5\3SYS$RPCS.*\0",
        "\1\1\1\0\3\0gencserv.rsy\0"), sent);
  }

  @Test
  public void connectResponseStatusAndXoff() throws IOException {
    session.connect();
    RFSVChannel rfsv = session.getRFSVChannel();
    assertTrue(rfsv.isConnected());
    assertEquals(18, rfsv.getDstChannel());
    // XOFF/XON only for a connected channel of ours: the clipboard's connect failed
    sent.clear();
    session.disableChannel(session.getClipBdChannel(), true);
    session.disableChannel(rfsv, true);
    session.disableChannel(rfsv, false);
    assertArrayEquals(new Object[] { "\0\2\1", "\0\2\2" }, sent.toArray());
  }
}
