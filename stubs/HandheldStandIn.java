/*
 * Stands in for the handheld device at the other end of the serial cable. Run as socat's child on a
 * pseudo-terminal (stubs/handheld.sh): stdin/stdout are the line, the log goes to stderr. It
 * answers the data link, NCP, LINK, RFSV (a PC folder served as drive C:, optionally D:) and RPCS
 * (machine info from this machine's clock, a table of running programs).
 *
 * Options: --drive C=<folder> [--drive D=<folder>] [--uid <16 hex digits>]
 *          [--run <process>=<program>,<file>]...
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import jpl2.common.Data;
import jpl2.common.PsionDate;
import jpl2.documents.DocType;
import jpl2.link.layers.DataLinkPacket;

public class HandheldStandIn {

  // Server channels of this side (LINK is always 1).
  static final int LINK = 1, RFSV = 7, CLIPBD = 8, WPRT = 9, RPCS = 10;

  /** An EPOC error status raised while serving a request. */
  static class Err extends Exception {
    final int code;

    Err(int code) {
      super("status " + code);
      this.code = code;
    }
  }

  /** Counts the end of the input, which DataLinkPacket.receive does not report. */
  static class LineIn extends FilterInputStream {
    volatile boolean eof = false;

    LineIn(InputStream in) {
      super(in);
    }

    public int read() throws IOException {
      int b = super.read();
      if (b < 0)
        eof = true;
      return b;
    }
  }

  static class OpenFile {
    File file;
    RandomAccessFile raf;
    boolean write;
  }

  static class Program {
    String process, program, file;

    Program(String process, String program, String file) {
      this.process = process;
      this.program = program;
      this.file = file;
    }

    boolean matches(String name) {
      return name.equalsIgnoreCase(process) || name.equalsIgnoreCase(program)
          || name.equalsIgnoreCase(file);
    }
  }

  // Configuration
  final Map<Character, File> drives = new TreeMap<Character, File>();
  long machineUID = 0x1000123456789ABCL;
  final List<Program> programs = new ArrayList<Program>();

  // Line
  OutputStream out;
  LineIn in;

  // Data link state, shared with the sender thread (locked on this)
  final LinkedList<byte[]> queue = new LinkedList<byte[]>();
  final boolean[] held = new boolean[256];
  boolean up = false;
  int generation = 0;
  int sendSeq = 0;
  int acked = -1;
  int recvSeq = 0;

  // Session state, used on the receive thread only
  final Map<Integer, byte[]> pieces = new HashMap<Integer, byte[]>();
  String sessionPath = "C:\\";
  final Map<Integer, OpenFile> files = new HashMap<Integer, OpenFile>();
  final Map<Integer, List<File>> dirs = new HashMap<Integer, List<File>>();
  int nextHandle = 1;
  final Map<Integer, List<Program>> queries = new HashMap<Integer, List<Program>>();
  int nextQuery = 1;
  long clockOffset = 0;
  int country = 44, utcOffset = 0, dst = 0, dstZone = 0;

  final CharsetEncoder cp1252 = Charset.forName("Cp1252").newEncoder();

  public static void main(String[] args) throws Exception {
    OutputStream line = new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 4096);
    System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.err), true));
    HandheldStandIn s = new HandheldStandIn();
    for (int i = 0; i + 1 < args.length; i += 2) {
      String v = args[i + 1];
      if (args[i].equals("--drive") && v.length() > 2 && v.charAt(1) == '=') {
        s.drives.put(Character.toUpperCase(v.charAt(0)), new File(v.substring(2)).getAbsoluteFile());
      } else if (args[i].equals("--uid")) {
        s.machineUID = Long.parseUnsignedLong(v, 16);
      } else if (args[i].equals("--run") && v.indexOf('=') > 0) {
        String process = v.substring(0, v.indexOf('='));
        String rest = v.substring(v.indexOf('=') + 1);
        int comma = rest.indexOf(',');
        String program = comma < 0 ? rest : rest.substring(0, comma);
        String file = comma < 0 ? "" : rest.substring(comma + 1);
        s.programs.add(new Program(process, program, file));
      } else {
        System.err.println("unknown option " + args[i]);
        System.exit(2);
      }
    }
    if (!s.drives.containsKey('C')) {
      System.err.println("usage: HandheldStandIn --drive C=<folder> [--drive D=<folder>]"
          + " [--uid <hex>] [--run <process>=<program>,<file>]...");
      System.exit(2);
    }
    s.out = line;
    s.in = new LineIn(new BufferedInputStream(System.in));
    s.run();
  }

  void log(String s) {
    System.err.println("[handheld] " + s);
  }

  // ---------------------------------------------------------------- data link

  void run() throws IOException {
    Thread sender = new Thread(this::sendLoop, "sender");
    sender.setDaemon(true);
    sender.start();
    log("ready, drives " + drives);
    DataLinkPacket p = DataLinkPacket.newDataLinkPacket(false);
    while (!in.eof) {
      if (!p.receive(in))
        continue;
      switch (p.type()) {
        case DataLinkPacket.CON_REQ:
          reset();
          break;
        case DataLinkPacket.ACK:
          synchronized (this) {
            acked = p.getSequence();
            notifyAll();
          }
          break;
        case DataLinkPacket.DATA:
          if (!up)
            break;
          int expected = (recvSeq + 1) % 2048;
          boolean inOrder = p.getSequence() == expected;
          if (inOrder)
            recvSeq = expected;
          sendControl(0, recvSeq, null);
          if (inOrder)
            frame(Arrays.copyOf(p.data, p.getDataLength()));
          break;
        default:
          break;
      }
    }
    log("end of input");
    System.exit(0);
  }

  /** The client (re)connects: forget everything, confirm, and queue the NCP information. */
  void reset() throws IOException {
    synchronized (this) {
      generation++;
      up = false;
      queue.clear();
      Arrays.fill(held, false);
      notifyAll();
    }
    recvSeq = 0;
    pieces.clear();
    for (OpenFile f : files.values())
      f.raf.close();
    files.clear();
    dirs.clear();
    nextHandle = 1;
    queries.clear();
    sessionPath = "C:\\";
    byte[] magic = new byte[4];
    new Random().nextBytes(magic);
    sendControl(2, 4, magic);
    synchronized (this) {
      sendSeq = 0;
      acked = -1;
      up = true;
      queue.add(new byte[] { 0, 0, 6, 6, 0x53, 0x54, 0x4E, 0x44 });
      notifyAll();
    }
    log("connected");
  }

  void sendControl(int control, int seq, byte[] data) throws IOException {
    DataLinkPacket p = DataLinkPacket.newDataLinkPacket(false);
    p.setControl(control);
    p.setSequence(seq);
    int n = data == null ? 0 : data.length;
    if (n > 0)
      System.arraycopy(data, 0, p.data, 0, n);
    p.setDataLength(n);
    p.setRetries(1);
    p.send(out);
  }

  /** Stop-and-wait sender: one DATA frame at a time, resent every second, 8 tries. */
  void sendLoop() {
    try {
      while (true) {
        byte[] f;
        int seq, gen;
        synchronized (this) {
          while ((f = nextFrame()) == null)
            wait();
          sendSeq = (sendSeq + 1) % 2048;
          seq = sendSeq;
          gen = generation;
        }
        DataLinkPacket p = DataLinkPacket.newDataLinkPacket(false);
        p.setControl(3);
        p.setSequence(seq);
        System.arraycopy(f, 0, p.data, 0, f.length);
        p.setDataLength(f.length);
        boolean done = false;
        for (int tries = 0; tries < 8 && !done; tries++) {
          p.setRetries(1);
          p.send(out);
          synchronized (this) {
            long end = System.currentTimeMillis() + 1000;
            while (acked != seq && gen == generation && System.currentTimeMillis() < end)
              wait(Math.max(1, end - System.currentTimeMillis()));
            done = acked == seq || gen != generation;
          }
        }
        if (!done) {
          log("frame " + seq + " not acknowledged, link lost");
          synchronized (this) {
            if (gen == generation) {
              up = false;
              queue.clear();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /** The first queued frame whose client channel is not held by XOFF. */
  private byte[] nextFrame() {
    if (!up)
      return null;
    for (Iterator<byte[]> i = queue.iterator(); i.hasNext();) {
      byte[] f = i.next();
      if (!held[f[0] & 0xFF]) {
        i.remove();
        return f;
      }
    }
    return null;
  }

  synchronized void queueFrame(byte[] f) {
    queue.add(f);
    notifyAll();
  }

  /** Sends a message to a client channel in pieces of at most 297 bytes. */
  void reply(int clientCh, int serverCh, Data msg) {
    int len = msg.getOffset();
    byte[] b = msg.getBuffer();
    int off = 0;
    do {
      int n = Math.min(297, len - off);
      byte[] f = new byte[n + 3];
      f[0] = (byte) clientCh;
      f[1] = (byte) serverCh;
      f[2] = (byte) (off + n == len ? 1 : 2);
      System.arraycopy(b, off, f, 3, n);
      queueFrame(f);
      off += n;
    } while (off < len);
  }

  // ---------------------------------------------------------------- NCP

  void frame(byte[] f) throws IOException {
    if (f.length < 3)
      return;
    int dstCh = f[0] & 0xFF, srcCh = f[1] & 0xFF, type = f[2] & 0xFF;
    Data d = new Data(Arrays.copyOfRange(f, 3, f.length));
    if (dstCh == 0) {
      ncp(srcCh, type, d);
      return;
    }
    Integer key = (srcCh << 8) | dstCh;
    byte[] old = pieces.remove(key);
    byte[] msg = f.length == 3 ? new byte[0] : Arrays.copyOfRange(f, 3, f.length);
    if (old != null) {
      byte[] all = Arrays.copyOf(old, old.length + msg.length);
      System.arraycopy(msg, 0, all, old.length, msg.length);
      msg = all;
    }
    if (type == 2) {
      pieces.put(key, msg);
      return;
    }
    Data req = new Data(msg);
    switch (dstCh) {
      case LINK:
        link(srcCh, req);
        break;
      case RFSV:
        rfsv(srcCh, req);
        break;
      case RPCS:
        rpcs(srcCh, req);
        break;
      case CLIPBD:
      // Clipboard and print-server requests are dropped without any reply, while a real handheld
      // serves both of these channels.
      case WPRT:
        break;
      default:
        log("frame for unknown channel " + dstCh);
    }
  }

  void ncp(int ch, int type, Data d) throws IOException {
    switch (type) {
      case 1:
      case 2:
        synchronized (this) {
          held[ch] = type == 1;
          notifyAll();
        }
        log((type == 1 ? "XOFF" : "XON") + " channel " + ch);
        break;
      case 3: {
        String name = d.readTerminatedString();
        int server = -1;
        if (name.equals("LINK.*"))
          server = LINK;
        else if (name.equals("SYS$RFSV.*"))
          server = RFSV;
        else if (name.equals("ClipBdServer"))
          server = CLIPBD;
        else if (name.equals("SYS$WPRT*") || name.equals("SYS$WPRT.*"))
          server = WPRT;
        else if (name.equals("SYS$RPCS.*"))
          server = RPCS;
        log("connect " + name + " from channel " + ch + (server < 0 ? ": not found" : ""));
        if (server < 0)
          queueFrame(new byte[] { 0, 0, 4, (byte) ch, (byte) -33 });
        else
          queueFrame(new byte[] { 0, (byte) server, 4, (byte) ch, 0 });
        break;
      }
      case 6: {
        int version = d.readUnsignedByte();
        if (version < 6)
          log("client NCP version " + version + " is below 6");
        break;
      }
      default:
        log("NCP command " + type + " on channel " + ch);
    }
  }

  // ---------------------------------------------------------------- LINK

  void link(int ch, Data req) throws IOException {
    if (req.readUnsignedByte() != 0)
      return;
    int op = req.readUnsignedShort();
    String name = req.readTerminatedString();
    String server = null;
    if (name.equals("CLIPSVR.RSY"))
      server = "ClipBdServer";
    else if (name.equals("SYS$WPRT") || name.equals("SYS$RPCS"))
      server = name;
    log("register " + name + (server == null ? ": not found" : ""));
    Data r = new Data();
    r.writeByte(1);
    r.writeShort(op);
    r.writeShort(server == null ? -33 : 0);
    r.writeShort(0);
    r.writeTerminatedString(server == null ? "" : server);
    reply(ch, LINK, r);
  }

  // ---------------------------------------------------------------- RFSV

  void rfsv(int ch, Data req) throws IOException {
    int code = req.readUnsignedShort();
    int op = req.readUnsignedShort();
    Data r = new Data(2048);
    r.writeShort(0x11);
    r.writeShort(op);
    r.writeInt(0);
    int status;
    try {
      status = rfsvCommand(code, req, r);
    } catch (Err e) {
      status = e.code;
    }
    if (status != 0 && status != -25)
      log(String.format("RFSV 0x%02X -> %d", code, status));
    int end = status == 0 || status == -25 ? r.getOffset() : 8;
    r.setOffset(4);
    r.writeInt(status);
    r.setOffset(end);
    reply(ch, RFSV, r);
  }

  int rfsvCommand(int code, Data req, Data r) throws IOException, Err {
    switch (code) {
      case 0x01: { // CLOSE_HANDLE
        int h = req.readInt();
        OpenFile f = files.remove(h);
        if (f != null)
          f.raf.close();
        else if (dirs.remove(h) == null)
          throw new Err(-8);
        return 0;
      }
      case 0x10: { // OPEN_DIR
        int attr = req.readInt();
        String name = req.readString();
        File dir = resolve(name, true);
        if (!dir.isDirectory())
          throw new Err(-12);
        String pattern = name.substring(name.lastIndexOf('\\') + 1);
        if (pattern.isEmpty())
          pattern = "*";
        String regex = "(?i)" + pattern.replace("\\", "").replaceAll("[^*?]+", "\\\\Q$0\\\\E")
            .replace("*", ".*").replace("?", ".");
        List<File> list = new ArrayList<File>();
        String[] names = dir.list();
        Arrays.sort(names);
        for (String n : names) {
          File f = new File(dir, n);
          if (!cp1252.canEncode(n) || !n.matches(regex))
            continue;
          if (f.isDirectory() && (attr & 0x10) == 0 || f.isHidden() && (attr & 0x02) == 0)
            continue;
          list.add(f);
        }
        int h = nextHandle++;
        dirs.put(h, list);
        r.writeInt(h);
        return 0;
      }
      case 0x12: { // READ_DIR
        List<File> list = dirs.get(req.readInt());
        if (list == null)
          throw new Err(-8);
        if (list.isEmpty())
          return -25;
        while (!list.isEmpty()) {
          int start = r.getOffset();
          record(r, list.get(0));
          if (r.getOffset() > 2048 && start > 8) {
            r.setOffset(start);
            break;
          }
          list.remove(0);
        }
        return 0;
      }
      case 0x13: // GET_DRIVE_LIST
        for (char c = 'A'; c <= 'Z'; c++)
          r.writeByte(drives.containsKey(c) ? 1 : 0);
        return 0;
      case 0x14: { // VOLUME
        int drive = req.readInt();
        File root = drive >= 0 && drive < 26 ? drives.get((char) ('A' + drive)) : null;
        if (root == null)
          throw new Err(-18);
        boolean c = drive == 2;
        r.writeInt(c ? 5 : 6);
        r.writeInt(3);
        r.writeInt(c ? 0x11 : 0x21);
        r.writeInt(c ? 0x01 : 0x04);
        r.writeInt(0x5A000000 | drive);
        r.writeLong(root.getTotalSpace());
        r.writeLong(root.getUsableSpace());
        String label = c ? "Internal" : "Disk";
        r.writeInt(label.length());
        r.write(label.getBytes("Cp1252"));
        return 0;
      }
      case 0x16:   // OPEN_FILE
      case 0x2A: { // REPLACE_FILE
        int mode = req.readInt();
        File f = resolve(req.readString(), false);
        boolean replace = code == 0x2A;
        if (!replace && !f.exists())
          throw new Err(missing(f));
        if (replace && !f.getParentFile().isDirectory())
          throw new Err(-12);
        if (f.isDirectory())
          throw new Err(-21);
        if (inUse(f))
          throw new Err(-14);
        OpenFile o = new OpenFile();
        o.file = f;
        o.write = replace || (mode & 0x200) != 0;
        try {
          o.raf = new RandomAccessFile(f, o.write ? "rw" : "r");
        } catch (IOException e) {
          throw new Err(-21);
        }
        if (replace)
          o.raf.setLength(0);
        int h = nextHandle++;
        files.put(h, o);
        r.writeInt(h);
        return 0;
      }
      case 0x18: { // READ_FILE
        OpenFile o = handle(req.readInt());
        int n = (int) Math.min(req.readInt(), o.raf.length() - o.raf.getFilePointer());
        byte[] b = new byte[Math.max(0, n)];
        o.raf.readFully(b);
        r.write(b);
        return 0;
      }
      case 0x19: { // WRITE_FILE
        OpenFile o = handle(req.readInt());
        if (!o.write)
          throw new Err(-21);
        byte[] b = new byte[req.length()];
        req.readFully(b);
        o.raf.write(b);
        return 0;
      }
      case 0x1D: // FLUSH
        handle(req.readInt());
        return 0;
      case 0x1B: { // DELETE
        File f = resolve(req.readString(), false);
        if (!f.exists())
          throw new Err(missing(f));
        if (f.isDirectory())
          throw new Err(-21);
        if (inUse(f))
          throw new Err(-14);
        if (!f.delete())
          throw new Err(-21);
        return 0;
      }
      case 0x1C: { // REMOTE_ENTRY
        File f = resolve(req.readString(), false);
        if (!f.exists())
          throw new Err(missing(f));
        record(r, f);
        return 0;
      }
      case 0x20: { // MK_DIR_ALL
        File f = resolve(req.readString(), true);
        if (f.exists())
          throw new Err(-11);
        if (!f.mkdirs())
          throw new Err(-21);
        return 0;
      }
      case 0x21: { // RM_DIR
        String name = req.readString();
        File f = resolve(name, true);
        if (!f.isDirectory())
          throw new Err(-12);
        if (drives.containsValue(f))
          throw new Err(-21);
        if (f.list().length > 0)
          throw new Err(-14);
        if (!f.delete())
          throw new Err(-21);
        return 0;
      }
      case 0x24: { // SET_MODIFIED
        long time = req.readLong();
        File f = resolve(req.readString(), false);
        if (!f.exists())
          throw new Err(missing(f));
        f.setLastModified(Math.floorDiv(PsionDate.convertPsionDateToUTC(time), 2000) * 2000);
        return 0;
      }
      case 0x26: { // SET_SESSION_PATH
        String name = req.readString();
        File f = resolve(name, true);
        if (!f.isDirectory())
          throw new Err(-12);
        char drive = name.length() > 1 && name.charAt(1) == ':'
            ? Character.toUpperCase(name.charAt(0)) : sessionPath.charAt(0);
        String rel = drives.get(drive).toPath().relativize(f.toPath()).toString();
        sessionPath = drive + ":\\" + (rel.isEmpty() ? "" : rel.replace('/', '\\') + "\\");
        return 0;
      }
      case 0x27: // SESSION_PATH
        r.writeString(sessionPath);
        return 0;
      case 0x2B: { // PATH_TEST: a name ending in '\' tests that directory
        String name = req.readString();
        File f = resolve(name, false);
        return f.exists() ? 0 : name.endsWith("\\") ? -12 : missing(f);
      }
      default:
        return -5;
    }
  }

  OpenFile handle(int h) throws Err {
    OpenFile o = files.get(h);
    if (o == null)
      throw new Err(-8);
    return o;
  }

  /** -12 when a directory on the way is missing, -1 when only the last name is. */
  int missing(File f) {
    return f.getParentFile().isDirectory() ? -1 : -12;
  }

  /** Open here, or the open file of a running program. */
  boolean inUse(File f) {
    for (OpenFile o : files.values())
      if (o.file.equals(f))
        return true;
    for (Program p : programs) {
      if (p.file.length() > 2 && p.file.charAt(1) == ':') {
        try {
          if (resolve(p.file, false).equals(f))
            return true;
        } catch (Err e) {
        }
      }
    }
    return false;
  }

  /**
   * Maps an EPOC name onto the PC: absolute "X:\p", "\p" from the session drive's root, else
   * relative to the session path. For directory calls the part after the last '\' is ignored.
   */
  File resolve(String name, boolean dirCall) throws Err {
    if (dirCall)
      name = name.substring(0, name.lastIndexOf('\\') + 1);
    char drive = sessionPath.charAt(0);
    String rest;
    if (name.length() > 1 && name.charAt(1) == ':') {
      drive = Character.toUpperCase(name.charAt(0));
      rest = name.substring(2);
    } else if (name.startsWith("\\")) {
      rest = name;
    } else {
      rest = sessionPath.substring(2) + name;
    }
    File f = drives.get(drive);
    if (f == null)
      throw new Err(-18);
    for (String c : rest.split("\\\\")) {
      if (c.isEmpty())
        continue;
      if (c.equals("..") || c.equals(".") || c.indexOf('/') >= 0 || c.chars().anyMatch(x -> x < 32))
        throw new Err(-28);
      File child = new File(f, c);
      if (!child.exists() && f.isDirectory()) {
        for (String n : f.list())
          if (n.equalsIgnoreCase(c))
            child = new File(f, n);
      }
      f = child;
    }
    return f;
  }

  /** One directory record, padded to 4 bytes (the reply's 8-byte header keeps alignment). */
  void record(Data r, File f) throws IOException {
    byte[] name = f.getName().getBytes("Cp1252");
    int attr = f.isDirectory() ? 0x10 : 0x20 | (f.canWrite() ? 0 : 0x01);
    if (f.isHidden())
      attr |= 0x02;
    int[] uid = new int[3];
    if (f.isFile() && f.length() >= 16) {
      Data head = new Data(16);
      try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
        byte[] b = new byte[16];
        raf.readFully(b);
        head.write(b);
      }
      head.reset();
      int u1 = head.readInt(), u2 = head.readInt(), u3 = head.readInt(), u4 = head.readInt();
      if (DocType.checkSum(u1, u2, u3) == u4)
        uid = new int[] { u1, u2, u3 };
    }
    r.writeInt(0);
    r.writeInt(attr);
    r.writeInt(f.isDirectory() ? 0 : (int) f.length());
    r.writeLong(PsionDate.convertUTCToPsionDate(Math.floorDiv(f.lastModified(), 2000) * 2000));
    for (int u : uid)
      r.writeInt(u);
    r.writeInt(name.length);
    r.write(name);
    while (r.getOffset() % 4 != 0)
      r.writeByte(0);
  }

  // ---------------------------------------------------------------- RPCS

  void rpcs(int ch, Data req) throws IOException {
    int cmd = req.readUnsignedByte();
    Data r = new Data();
    int status = 0;
    switch (cmd) {
      case 0x64: { // GET_MACHINE_INFO
        r.writeByte(0);
        r.writeInt(0x20);
        r.writeByte(1);
        r.writeByte(0);
        r.writeShort(205);
        r.write(new byte[8]);
        // The model name, screen size and other info fields are fixed values rather than read from
        // any hardware. The clock is this computer's clock plus the offset last set by SET_TIME.
        byte[] name = Arrays.copyOf("Series5".getBytes("Cp1252"), 16);
        r.write(name);
        r.writeInt(640);
        r.writeInt(240);
        r.writeLong(machineUID);
        r.writeLong(PsionDate.convertUTCToPsionDate(System.currentTimeMillis()) + clockOffset);
        r.writeInt(country);
        r.writeInt(utcOffset);
        r.writeInt(dst);
        r.writeInt(dstZone);
        r.write(new byte[184]);
        break;
      }
      case 0x6B: // SET_TIME
        clockOffset = req.readLong() - PsionDate.convertUTCToPsionDate(System.currentTimeMillis());
        country = req.readInt();
        utcOffset = req.readInt();
        dst = req.readInt();
        dstZone = req.readInt();
        log("clock offset now " + clockOffset / 1000 + " ms");
        break;
      case 0x01: { // EXEC_PROGRAM
        byte[] b = new byte[128];
        req.readFully(b);
        int n = 0;
        while (n < b.length && b[n] != 0)
          n++;
        String program = new String(b, 0, n, "Cp1252");
        String args = req.readString(req.readUnsignedByte());
        String base = program.substring(program.lastIndexOf('\\') + 1);
        if (base.indexOf('.') > 0)
          base = base.substring(0, base.lastIndexOf('.'));
        String process = base;
        for (int i = 2; findProcess(process) != null; i++)
          process = base + i;
        // Nothing is launched here. The program only joins the table that PROG_RUNNING,
        // GET_CMD_LINE and QUERY_READ report, whereas a real handheld starts the program.
        programs.add(new Program(process, program, args));
        log("started " + process + " " + program + " " + args);
        break;
      }
      case 0x03: { // STOP_PROGRAM
        String name = req.readTerminatedString();
        // Stopping only drops the matching entries from the table, since no program actually runs
        // here to be ended.
        status = programs.removeIf(p -> p.matches(name)) ? 0 : -33;
        break;
      }
      case 0x04: { // PROG_RUNNING
        String name = req.readTerminatedString();
        status = programs.stream().anyMatch(p -> p.matches(name)) ? 0 : -33;
        break;
      }
      case 0x0A: { // GET_CMD_LINE
        Program p = findProcess(req.readTerminatedString());
        if (p == null) {
          status = -33;
          break;
        }
        r.writeByte(0);
        r.writeTerminatedString(p.program);
        if (!p.file.isEmpty()) {
          r.writeByte(p.file.length());
          r.writeChars(p.file);
        }
        break;
      }
      case 0x6F: { // QUERY_OPEN
        int drive = req.readUnsignedByte();
        List<Program> list = new ArrayList<Program>();
        for (Program p : programs)
          if (p.file.length() > 1 && p.file.charAt(1) == ':'
              && Character.toUpperCase(p.file.charAt(0)) == 'A' + drive)
            list.add(p);
        int h = nextQuery++;
        queries.put(h, list);
        r.writeByte(0);
        r.writeShort(h);
        break;
      }
      case 0x70: { // QUERY_READ
        List<Program> list = queries.get(req.readUnsignedShort());
        if (list == null) {
          status = -33;
          break;
        }
        for (Program p : list) {
          r.writeTerminatedString(p.process);
          r.writeTerminatedString(p.file);
        }
        list.clear();
        r.writeByte(0);
        break;
      }
      case 0x65: // CLOSE_HANDLE
        queries.remove(req.readUnsignedShort());
        break;
      case 0x0B: { // STOP_FILE
        String file = req.readTerminatedString();
        Program p = null;
        for (Program q : programs)
          if (q.file.equalsIgnoreCase(file))
            p = q;
        if (p == null) {
          status = -33;
          break;
        }
        programs.remove(p);
        r.writeByte(0);
        r.writeTerminatedString(p.process);
        break;
      }
      default:
        status = -1;
    }
    if (status != 0 || r.getOffset() == 0) {
      r.reset();
      r.setLength(0);
      r.writeByte(status);
    }
    if (status != 0)
      log(String.format("RPCS 0x%02X -> %d", cmd, status));
    reply(ch, RPCS, r);
  }

  Program findProcess(String process) {
    for (Program p : programs)
      if (p.process.equalsIgnoreCase(process))
        return p;
    return null;
  }
}
