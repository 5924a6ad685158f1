package jpl2.link.channels;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import jpl2.common.Data;
import jpl2.common.PsionDate;
import jpl2.common.Resources;
import jpl2.common.WorkerThread;
import jpl2.link.Drive;
import jpl2.link.ErrorCode;
import jpl2.link.PsionLinkException;

/**
  *  The class for the RPCS channel of LINK.
  * 
  *  This channel is used to execute programs and close open files.
  */
public class RPCSChannel extends ServerChannel {
  /**
    *  RPCS 0
    */
  public static final int QUERY_SUPPORT = 0;
  /**
    *  RPCS 1
    */
  public static final int EXEC_PROGRAM  = 1;
  /**
    *  RPCS 2
    */
  public static final int QUERY_DRIVE = 2;
  /**
    *  RPCS 3
    */
  public static final int STOP_PROGRAM = 3;
  /**
    *  RPCS 4
    */
  public static final int PROG_RUNNING = 4;
  /**
    *  RPCS 5
    */
  public static final int FORMAT_OPEN  = 5;
  /**
    *  RPCS 6
    */
  public static final int FORMAT_READ  = 6;
  /**
    *  RPCS 7
    */
  public static final int GET_UNIQUE_ID = 7;
  /**
    *  RPCS 8
    */
  public static final int GET_OWNER_INFO = 8;
  /**
    *  RPCS 9
    */
  public static final int GET_MACHINE_TYPE = 9;
  /**
    *  RPCS 10
    */
  public static final int GET_CMD_LINE = 10;
  /**
    *  RPCS 11
    */
  public static final int STOP_FILE = 11;
  /**
    *  RPCS 100
    */
  public static final int GET_MACHINE_INFO = 100;
  /**
    *  RPCS 101
    */
  public static final int CLOSE_HANDLE = 101;
  /**
    *  RPCS 102
    */
  public static final int REG_OPEN_ITER = 102;
  /**
    *  RPCS 103
    */
  public static final int REG_READ_ITER = 103;
  /**
    *  RPCS 104
    */
  public static final int REG_WRITE = 104;
  /**
    *  RPCS 105
    */
  public static final int REG_READ = 105;
  /**
    *  RPCS 106
    */
  public static final int REG_DELETE = 106;
  /**
    *  RPCS 107
    */
  public static final int SET_TIME = 107;
  /**
    *  RPCS 108
    */
  public static final int CONFIG_OPEN = 108;
  /**
    *  RPCS 109
    */
  public static final int CONFIG_READ = 109;
  /**
    *  RPCS 110
    */
  public static final int CONFIG_WRITE = 110;
  /**
    *  RPCS 111
    */
  public static final int QUERY_OPEN = 111;
  /**
    *  RPCS 112
    */
  public static final int QUERY_READ = 112;
  /**
    *  RPCS 255
    */
  public static final int QUIT_SERVER = 255;

  /**
   * Counter behind nextOperationId; each call advances it by one.
   */
  private int operationId = 0;
  private int channel = -1;
  /**
   * Shared by outgoing requests and incoming replies. Every request method is synchronized so that
   * one exchange at a time owns it. Its 2048 size matches the cap in ServerChannel.sendFrame.
   */
  private Data frameData = new Data(2048);
  private boolean frameReceived = false;
  private WorkerThread worker = null;

  private int countryCode;
  private int UTCoffset;
  private int DST;
  private int DSTzone;
  private long time;
  private long machineuid;

  /**
    *  Constructs an RPCS channel which dispatches commands to worker
    */
  public RPCSChannel(WorkerThread worker) {
    this.worker = worker;
  }

  /**
    *  Returns the unique id of the machine connected to the RPCS channel
    */
  public long getMachineUID() {
    return machineuid;
  }

  /**
   * Only the low 16 bits are returned, so ids wrap: when the counter holds 65536 the result is 0
   * again.
   */
  private int nextOperationId() {
    return (operationId++) & 0xFFFF;
  }

  /**
    *  Returns the channel
    */
  public int getChannel() {
    return channel;
  }

  /**
    *  Set the channel the instance 
    */
  public void setChannel(int channel) {
    this.channel = channel;
  }

  /**
   * Runs on the worker thread because getMachineInfo blocks in receiveFrame for up to a minute. A
   * failure is only printed, and the cached machine fields keep their old values.
   */
  public void connected() {
    worker.schedule(new Runnable() {
      public void run() {
        try {
          getMachineInfo();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  /**
    *  Called when a complete frame has been received on the RPCS channel
    * 
    *  @param data the frame
    */
  public synchronized void completeFrameReceived(Data data) 
    throws IOException 
  {
    // Partial frames have already been appended. Rewinding after the final part lets the waiting
    // reader parse the whole reply from its start. notifyAll wakes receiveFrame.
    frameData.append(data);
    frameData.reset();
    frameReceived = true;
    this.notifyAll();
  }

  /**
    *  Called when a partial frame has been received on the RPCS channel
    * 
    *  @param data the frame
    */
  public synchronized void partialFrameReceived(Data data)
    throws IOException 
  {
    // Appends only; the frame is not handed over until completeFrameReceived runs. The lock keeps
    // the append out of a request that is still being written, or not yet waiting for its reply.
    frameData.append(data);
  }

  /**
    *  Synchronously waits for a frame to be received
    * 
    *  @returns the frame
    */
  public synchronized Data receiveFrame()
    throws IOException 
  {
    // Clears the buffer before waiting. The request now in it has already been consumed by
    // sendFrame.
    frameReceived = false;
    frameData.reset();
    frameData.setLength(0);
    try {
      // wait releases the monitor so completeFrameReceived can run. A wake-up without a frame
      // falls through to the timeout exception; an interrupt is kept and reported as such.
      wait(60000);
    } catch (InterruptedException ie) {
      Thread.currentThread().interrupt();
      throw new PsionLinkException(PsionLinkException.INTERRUPTED_CONNECTION);
    };
    if (!frameReceived)
      throw new IOException(Resources.translate("@res:exception:Did_not_receive_data_within_one_minute"));
    return frameData;
  }

  /**
    *  Checks the status field of an RPCS frame and returns it
    * 
    *  @returns the status
    */
  public int checkStatus(Data rpcsBuffer)
    throws IOException
  {
    // The status is the first byte of every reply. It is read with readByte, and isProgramRunning
    // tests it against -33.
    return rpcsBuffer.readByte();
  }

  public synchronized void getMachineInfo()
    throws java.io.IOException 
  {
    // Request pattern used by every command: empty the buffer, write the command byte and
    // arguments, then rewind so sendFrame reads from the first byte.
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(GET_MACHINE_INFO);
    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0) {
      ErrorCode.error(status);
    }
    // Reply fields must be read in this exact order. Values before the machine id are read only to
    // step past them, and skipBytes(8) passes over eight unnamed bytes.
    rpcs.readInt(); // usage count;
    rpcs.readUnsignedByte(); // machine type
    rpcs.readUnsignedByte(); // processor
    rpcs.readUnsignedShort(); // timeout
    rpcs.skipBytes(8);
    rpcs.readString(16); // machine name
    rpcs.readInt(); // totalRam
    rpcs.readInt(); // freeRam
    machineuid = rpcs.readLong(); // machine_uid
    // These values are cached for the getters and for syncTime.
    time = rpcs.readLong(); // current time
    countryCode = rpcs.readInt(); // Country International code
    UTCoffset = rpcs.readInt(); // Translation between UTC and local time
    DST = rpcs.readInt(); // Daylight Time Status
    DSTzone = rpcs.readInt(); // Are we on DST zone
  }

  public synchronized void setTime(long timeMicros, int countryCode, int UTCoffset, int DST, int DSTzone)
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(SET_TIME);

    frameData.writeLong(timeMicros); // time in microseconds
    frameData.writeInt(countryCode); // Country International code
    frameData.writeInt(UTCoffset); // Translation between UTC and local time
    frameData.writeInt(DST); // Daylight Time Status
    frameData.writeInt(DSTzone); // Are we on DST zone

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
  }

  public synchronized long getTime() {
    return time;
  }

  public synchronized int getCountryCode() {
    return countryCode;
  }

  public synchronized int getUTCOffset() {
    return UTCoffset;
  }

  public synchronized int getDST() {
    return DST;
  }

  public synchronized int getDSTZone() {
    return DSTzone;
  }

  /**
    *  Execute a program on the connected machine
    * 
    *  @param program the program to execute
    *  @param arguments command line arguments to pass (may be "" if no arguments)
    */
  public synchronized void executeProgram(String program, String arguments) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(EXEC_PROGRAM);
    
    frameData.writeTerminatedString(program);
    // The program name fills a fixed 128-byte field that includes its terminator. For example, a
    // 5-character name takes 6 bytes plus 122 zero bytes.
    int padding = 128 - (program.length() + 1);
    for (int i = 0; i < padding; i++) {
      frameData.writeByte(0);
    }
    // The arguments are preceded by their length in a single byte.
    frameData.writeByte(arguments.length());
    frameData.writeChars(arguments);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
  }

  /**
    *  Stop a program running on the connected machine
    * 
    *  @param program the program to stop
    */
  public synchronized void stopProgram(String program) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(STOP_PROGRAM);
    
    frameData.writeTerminatedString(program);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
  }

  /**
    *  Returns true of the program is currently running
    * 
    *  @param program the program to check
    */
  public synchronized boolean isProgramRunning(String program) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(PROG_RUNNING);
    
    frameData.writeTerminatedString(program);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    // Status 0 means the program is running and -33 means it is not. Any other status goes to
    // ErrorCode.error.
    if (status == 0) {
      return true;
    } else if (status == -33) {
      return false;
    } else if (status != 0) {
      ErrorCode.error(status);
    }
    return false;
  }

  /**
    *  Get the command line of the given program
    * 
    *  @param process the process to examine
    *  @return a string array with two elements. The first is the program name. The second is the command line or null if none 
    */
  public synchronized String[] getCommandLine(String process) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(GET_CMD_LINE);
    
    frameData.writeTerminatedString(process);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0) {
      ErrorCode.error(status);
    }
    // The reply holds the terminated program name, then an optional length-prefixed command line.
    // When no bytes remain, the second element is null.
    String program = rpcs.readTerminatedString();
    String cmdLine = null;
    if (rpcs.length() > 0) {
      int length = rpcs.readUnsignedByte();
      cmdLine = rpcs.readString(length);
    }

    return new String[] {program, cmdLine};
  }

  /**
    *  Stop a file being used by a program on the connected machine
    * 
    *  @param file the file to stop
    */
  public synchronized void stopFile(String file) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(STOP_FILE);
    
    frameData.writeTerminatedString(file);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
  }

  /**
    *  Close a handle on a file 
    * 
    *  @param handle the handle to close
    */
  public synchronized void closeHandle(int handle) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(CLOSE_HANDLE);
    
    // The handle is sent as a 16-bit value, matching the unsigned short returned by openQuery.
    frameData.writeShort(handle);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
  }

  /**
    *  Open a query on the machine. This will give a list of all the
    *  programs and which files are currently open by them 
    * 
    *  @param drive the drive use query
    *  @return the handle
    */
  public synchronized int openQuery(int drive) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(QUERY_OPEN);
    
    frameData.writeByte(drive);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
    return rpcs.readUnsignedShort();
  }

  /**
    *  Read a query opened using openQuery. Returns the entire list
    *  of programs and files every time
    * 
    *  @param handle the handle supplied by openQuery
    *  @param programs a mapping of processes to programs they run
    *  @return true if any entries were read
    *  @see #openQuery
    */
  public synchronized boolean readQuery(int handle, Properties programs) 
    throws java.io.IOException 
  {
    frameData.reset();
    frameData.setLength(0);
    frameData.writeByte(QUERY_READ);
    
    frameData.writeShort(handle);

    frameData.reset();
    sendFrame(frameData);
    Data rpcs = receiveFrame();
    boolean read = false;
    // Process/file pairs come before the status byte, so the loop stops when one byte is left and
    // the status is checked last. A repeated process key replaces its earlier file in the
    // Properties.
    while (rpcs.length() > 1) {
      String process = rpcs.readTerminatedString();
      String fileName = rpcs.readTerminatedString();
      programs.put(process, fileName);
      read = true;
    }
    int status = checkStatus(rpcs);
    if (status != 0)
      ErrorCode.error(status);
    return read;
  }

  /**
    *  Find all the files open on the connected machine
    * 
    *  @param drive the drive to find files on
    *  @return a string array of [progname, filename, progname, filename,...]
    */
  public String[] getOpenFiles(Drive drive) 
    throws IOException 
  {
    int handle = openQuery(drive.getDriveNumber());
    Properties processes = new Properties();
    try {
      while (readQuery(handle, processes));
    } finally {
      closeHandle(handle);
    }

    Vector programsAndFiles = new Vector();
    Enumeration keys = processes.keys();
    while (keys.hasMoreElements()) {
      String process = (String)keys.nextElement();
      String[] cmdLine = getCommandLine(process);
      String app = cmdLine[0];
      String file = cmdLine[1];
      // Skips an entry when its program name and its file name are both already in the list.
      if (programsAndFiles.contains(app) && programsAndFiles.contains(file))
        continue;
      programsAndFiles.addElement(app);
      programsAndFiles.addElement(file);
    }

    String[] programsAndFilesArray = new String[programsAndFiles.size()];
    programsAndFiles.copyInto(programsAndFilesArray);
    return programsAndFilesArray;
  }

  public boolean inDaylightSaving() {
    // Bit 30 of the DST field flags daylight saving on the connected machine.
    if( (DST&0x40000000) != 0)
        return true;
    return false;
  }

  /**
    *  Synchronises the time on the connected machine to the 
    *  time on the client
    */
  public synchronized void syncTime() 
    throws IOException
  {
    // Refreshes the cached zone fields so the values sent back are current.
    getMachineInfo();

    TimeZone tz = TimeZone.getDefault();
    Date date   = new Date();

    long utcTime = date.getTime();

    // Where are we relative to the Psion?
    long psionTime = utcTime;

    // Handle differences in Daylight saving
    boolean psionDST = inDaylightSaving();
    boolean thisDST  = tz.inDaylightTime(date);
    // Adds one hour when the machine is in daylight saving, then adds the UTC offset in seconds
    // converted to milliseconds. For example, offset 3600 with DST gives UTC plus 7,200,000 ms.
    if (psionDST)
        psionTime += 60L * 60L * 1000L; // 1 hour

    // Convert desintation of UTC
    psionTime += UTCoffset * 1000;

    long timeMicros = PsionDate.convertUTCToPsionDate(psionTime);
    // The locale fields are sent back exactly as just read; only the time changes.
    setTime(timeMicros, countryCode, UTCoffset, DST, DSTzone);
  }


}
