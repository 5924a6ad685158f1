/*
 * Exercises the link layers and the file and remote-procedure channels end to end, against a
 * StandIn process that serves a temporary folder as drive C over a pseudo-terminal. Class setup
 * builds that folder, starts the StandIn and one WorkerThread shared by every SessionLayer built
 * here. connect wires PhysicalLayer, DataLinkLayer and SessionLayer to each other and connects
 * them, and disconnect tears the lower two down after each test. Most tests act through the
 * session's channels and then check the host files behind drive C. The last test swaps in a
 * PhysicalLayer backed by in-memory streams to watch the frames the data link writes.
 */
package jpl2.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import jpl2.common.PsionDate;
import jpl2.common.WorkerThread;
import jpl2.documents.DocType;
import jpl2.link.channels.RPCSChannel;
import jpl2.link.layers.DataLinkLayer;
import jpl2.link.layers.DataLinkPacket;
import jpl2.link.layers.PhysicalLayer;
import jpl2.link.layers.SessionLayer;

/**
 * Runs the link jobs against the handheld stand-in (stubs/handheld.sh) over a socat pseudo-terminal.
 */
public class HandheldLinkTest {
  private static final long PID = ProcessHandle.current().pid();
  /**
   * The process id keeps the folder and pseudo-terminal names unique per JVM, so setup starts from
   * an empty tree.
   */
  private static final File DIR = new File(System.getProperty("java.io.tmpdir"), "jpl2link-" + PID);
  private static final String TTY = new File(DIR, "ttyJPL" + PID).getPath();
  /**
   * Must equal the --uid option passed to the StandIn; awaitMachineInfo waits until RPCS reports
   * this value.
   */
  private static final long UID = 0x0123456789ABCDEFL;
  private static final String WORD = "C:\\System\\Apps\\Word\\Word.app";
  private static final String LETTER = "C:\\Documents\\Letter";

  private static File docs;
  private static byte[] letter;
  private static byte[] notes;
  private static StandIn standIn;
  private static WorkerThread worker;

  private PhysicalLayer physical;
  private DataLinkLayer dataLink;
  private SessionLayer session;

  @BeforeClass
  public static void startStandIn() throws Exception {
    // Names the pseudo-terminal for RXTX's port enumeration; connect asserts that
    // getSerialPortNames includes TTY.
    System.setProperty("gnu.io.rxtx.SerialPorts", TTY);
    File drive = new File(DIR, "C");
    docs = new File(drive, "Documents");
    // mkdirs returns false if the folder already exists, so this also asserts a fresh tree; Old is
    // the subdirectory the listing in files counts.
    assertTrue(new File(docs, "Old").mkdirs());
    // A Word document: UIDs, their checksum, then some bytes
    letter = new byte[100];
    int[] uids = { 0x10000037, 0x1000006D, 0x1000007F, DocType.checkSum(0x10000037, 0x1000006D, 0x1000007F) };
    // Packs each int little-endian: byte i comes from uids[i / 4] shifted right by 8 * (i % 4), so
    // i = 4 takes the low byte of the second UID and i = 7 its high byte; the listing is expected
    // to type this file as DocType.WORD.
    for (int i = 0; i < 16; i++)
      letter[i] = (byte) (uids[i / 4] >> (8 * (i % 4)));
    Files.write(new File(docs, "Letter").toPath(), letter);
    notes = new byte[3000];
    // The bytes step by 7, so a dropped or shifted byte makes the array comparisons fail.
    for (int i = 0; i < notes.length; i++)
      notes[i] = (byte) (i * 7);
    Files.write(new File(docs, "notes.txt").toPath(), notes);
    // The --run entry is what remoteProcedures later expects back from getOpenFiles and
    // isProgramRunning.
    standIn = new StandIn(drive, TTY, "--uid", "0123456789ABCDEF", "--run", "Word=" + WORD + "," + LETTER);
    worker = new WorkerThread();
    worker.start();
  }

  @AfterClass
  public static void stopStandIn() throws Exception {
    if (standIn != null)
      standIn.stop();
    // Reverse path order visits children before their parents, so each directory is already empty
    // when File.delete reaches it.
    Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
  }

  /** Joins the layers as the program does. */
  private void connect(int baud) throws IOException {
    assertTrue(Arrays.asList(PhysicalLayer.getSerialPortNames()).contains(TTY));
    physical = new PhysicalLayer();
    assertTrue(physical.connect(TTY, baud));
    dataLink = new DataLinkLayer();
    // Each layer is given its neighbours in both directions before any connect call, and the data
    // link takes the physical layer's timeout.
    physical.setDataLinkLayer(dataLink);
    dataLink.setPhysicalLayer(physical);
    dataLink.setTimeout(physical.getTimeout());
    session = new SessionLayer(worker);
    session.setDataLinkLayer(dataLink);
    dataLink.setSessionLayer(session);
    dataLink.connect();
    session.connect();
  }

  /** RPCS connected: the machine info is fetched on the worker. */
  private void awaitMachineInfo() throws InterruptedException {
    // Polls every 50 ms for up to 10 s; the final assertEquals then reports the UID actually seen
    // if the expected one never arrived.
    long end = System.currentTimeMillis() + 10000;
    while (session.getRPCSChannel().getMachineUID() != UID && System.currentTimeMillis() < end)
      Thread.sleep(50);
    assertEquals(UID, session.getRPCSChannel().getMachineUID());
  }

  @After
  public void disconnect() throws IOException {
    // Also called inside connectsAt9600And115200 between bauds; nulling the fields makes the
    // @After call that follows do nothing. The session layer is neither disconnected nor cleared
    // here.
    if (dataLink != null)
      dataLink.disconnect();
    if (physical != null)
      physical.disconnect();
    dataLink = null;
    physical = null;
  }

  @Test
  public void connectsAt9600And115200() throws Exception {
    for (int baud : new int[] { 9600, 115200 }) {
      connect(baud);
      assertTrue(session.getRFSVChannel().isConnected());
      awaitMachineInfo();
      disconnect();
    }
  }

  @Test
  public void files() throws Exception {
    connect(115200);
    // The listed time is expected rounded down to a multiple of 2000 ms, e.g. 1,000,003,999 ms
    // becomes 1,000,002,000.
    long date = new File(docs, "Letter").lastModified() / 2000 * 2000;
    PsionFile[] list = new PsionFile("C:\\", "Documents", session).list();
    // Letter, the Old directory and notes.txt, in that order; New.txt and Old/Sub are made only
    // after this listing, and Gone.txt from the delete test lives under Old.
    assertEquals(3, list.length);
    assertEquals("Letter", list[0].getName());
    assertEquals(100, list[0].getSize());
    assertEquals(date, list[0].getModified());
    assertEquals(DocType.WORD, list[0].getType());
    assertTrue(list[1].isDirectory());
    assertEquals("notes.txt", list[2].getName());
    assertEquals(3000, list[2].getSize());

    assertArrayEquals(notes, new PsionFileInputStream(new PsionFile("C:\\Documents\\notes.txt", session)).readAllBytes());

    // try-with-resources closes the stream before setModified and the host-side checks run.
    PsionFile created = new PsionFile("C:\\Documents\\", "New.txt", session);
    try (OutputStream out = new PsionFileOutputStream(created)) {
      out.write(notes);
    }
    created.setModified(1000000000000L);
    File pc = new File(docs, "New.txt");
    assertArrayEquals(notes, Files.readAllBytes(pc.toPath()));
    assertEquals(1000000000000L, pc.lastModified());
    created.delete();
    assertFalse(pc.exists());

    session.getRFSVChannel().makeDir("C:\\Documents\\Old\\Sub\\");
    assertTrue(new File(docs, "Old/Sub").isDirectory());

    // The StandIn serves a single drive, the C folder passed to it, labelled Internal.
    Drive[] drives = session.getRFSVChannel().getAllDrives();
    assertEquals(1, drives.length);
    assertEquals('C', drives[0].getDriveLetter());
    assertEquals("Internal", drives[0].getLabel());

    try {
      new PsionFile("C:\\", "Missing", session).list();
      fail();
    } catch (EpocException e) {
      // Listing a missing folder surfaces as an EpocException whose message is the text for
      // PATH_NOT_FOUND.
      assertEquals(ErrorCode.code(ErrorCode.PATH_NOT_FOUND), e.getMessage());
    }
  }

  @Test
  public void remoteProcedures() throws Exception {
    connect(115200);
    awaitMachineInfo();
    RPCSChannel rpcs = session.getRPCSChannel();
    // Sets the handheld clock back 86,400,000 ms (one day), so the check below passes only if
    // syncTime brings it within 5 s of the host clock.
    rpcs.setTime(PsionDate.convertUTCToPsionDate(System.currentTimeMillis() - 86400000L), 44, 0, 0, 0);
    rpcs.syncTime();
    rpcs.getMachineInfo();
    assertEquals(System.currentTimeMillis(), PsionDate.convertPsionDateToUTC(rpcs.getTime()), 5000);

    Drive c = session.getRFSVChannel().getAllDrives()[0];
    assertArrayEquals(new String[] { WORD, LETTER }, rpcs.getOpenFiles(c));
    PsionFile open = new PsionFile(LETTER, session);
    assertTrue(open.inUse());
    rpcs.stopProgram(LETTER);
    assertFalse(rpcs.isProgramRunning("Word"));
    // inUse is expected false only after refreshDetails re-reads the file's state, once Word has
    // stopped.
    open.refreshDetails();
    assertFalse(open.inUse());
    // Restarting Word with LETTER brings back the open-files list the session started with.
    rpcs.executeProgram(WORD, LETTER);
    assertTrue(rpcs.isProgramRunning("Word"));
    assertArrayEquals(new String[] { WORD, LETTER }, rpcs.getOpenFiles(c));
  }

  @Test(timeout = 30000)
  public void deleteWhileTheSizeIsAsked() throws Exception {
    connect(115200);
    File pc = new File(docs, "Old/Gone.txt");
    Files.write(pc.toPath(), notes);
    PsionFile file = new PsionFile("C:\\Documents\\Old\\", "Gone.txt", session);
    // Exceptions from delete are swallowed, so a failed delete shows only as the file still
    // existing at the end.
    Thread delete = new Thread(() -> {
      try {
        file.delete();
      } catch (IOException e) {
      }
    });
    // Holding the PsionFile monitor makes delete block on it; the loop spins until the thread MX
    // bean reports the delete thread waiting on exactly this object, so getSize runs while the
    // delete is pending. Leaving the block lets the delete go on, and the 30 s test timeout bounds
    // the spin.
    synchronized (file) {
      // the size is asked while the delete waits for the file
      delete.start();
      LockInfo lock = null;
      while (lock == null || lock.getIdentityHashCode() != System.identityHashCode(file))
        lock = ManagementFactory.getThreadMXBean().getThreadInfo(delete.getId()).getLockInfo();
      assertEquals(3000, file.getSize());
    }
    delete.join();
    assertFalse(pc.exists());
  }

  /** A device asking for a SIBO link: frames queued after the transmit thread's first pass go out. */
  @Test
  public void siboLinkWritesLaterFrames() throws Exception {
    PipedOutputStream device = new PipedOutputStream();
    // The 4096-byte pipe buffer holds the frames written to device until the data link reads them
    // from in.
    InputStream in = new PipedInputStream(device, 4096);
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    // Streams replace the serial port: received bytes come from the pipe, everything transmitted
    // collects in sent, the timeout calls do nothing, and disconnect closes the pipe's writing
    // end.
    physical = new PhysicalLayer() {
      public InputStream getInputStream() { return in; }
      public OutputStream getOutputStream() { return sent; }
      public void enableReceiveTimeout(int timeout) {}
      public void disableReceiveTimeout() {}
      public void disconnect() throws IOException { device.close(); }
    };
    dataLink = new DataLinkLayer();
    dataLink.setPhysicalLayer(physical);
    // Received payloads are discarded; only the frames the data link writes are checked.
    dataLink.setSessionLayer(new SessionLayer(worker) {
      public void dataReceived(byte[] b, int length) {}
    });
    // Queued before connect, so it is already waiting in the pipe when the data link starts
    // reading.
    frame(device, 2, 0); // SIBO request
    dataLink.connect();
    Thread.sleep(1000);
    frame(device, 3, 2); // the device's first data frame, acknowledged through the queue
    List<String> frames = new ArrayList<String>();
    // Polls up to 50 times at 100 ms; each pass re-parses every byte sent so far, clearing the
    // list first so no frame is counted twice, and stops once three frames are seen.
    for (int i = 0; i < 50 && frames.size() < 3; i++) {
      Thread.sleep(100);
      frames.clear();
      InputStream written = new ByteArrayInputStream(sent.toByteArray());
      // One packet object is reused; each true result of receive adds that frame as
      // control/sequence.
      for (DataLinkPacket p = DataLinkPacket.newDataLinkPacket(true); written.available() > 0;)
        if (p.receive(written))
          frames.add(p.getControl() + "/" + p.getSequence());
    }
    // connection request, then acknowledgements 0 and 2
    assertEquals(Arrays.asList("2/1", "0/0", "0/2"), frames);
  }

  private static void frame(OutputStream out, int control, int sequence) throws IOException {
    DataLinkPacket p = DataLinkPacket.newDataLinkPacket(true);
    p.setControl(control);
    p.setSequence(sequence);
    // Only control 3, the data frame in the callers, carries a one-byte payload; other frames have
    // none.
    p.setDataLength(control == 3 ? 1 : 0);
    p.setRetries(1);
    p.send(out);
  }
}
