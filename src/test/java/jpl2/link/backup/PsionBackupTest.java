/*
 * Drives PsionBackup through full, incremental and restore runs against a StandIn process, with
 * the main program started by PsionLink.main and connected. The tests run in name order and build
 * on each other through static state: the contents map, preferences kept under a fresh user.home,
 * and the archives each run leaves behind. Each run executes on its own thread while the test
 * thread answers the dialogs in sequence with Dialogs.answer and checks their returned texts. It
 * then inspects the archive or the restored host files.
 */
package jpl2.link.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.Comparator;
import java.util.Properties;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jpl2.Dialogs;
import jpl2.PsionLink;
import jpl2.common.gui.JPLToolkit;
import jpl2.link.Drive;
import jpl2.link.StandIn;
import jpl2.link.channels.RPCSChannel;
import jpl2.link.layers.SessionLayer;

/**
 * Back up and restore a drive of the stand-in as the Back Up and Restore dialogs do it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PsionBackupTest {
  private static final File DIR = new File(System.getProperty("java.io.tmpdir"),
      "jpl2backup-" + ProcessHandle.current().pid());
  private static final File DRIVE = new File(DIR, "C");
  private static final String TTY = new File(DIR, "ttyC").getPath();
  private static final String WORD = "C:\\System\\Apps\\Word\\Word.app";
  private static final String[] FILES = { "Documents/Letter", "Documents/Old/old.txt", "top.txt" };

  private static StandIn standIn;
  private static SessionLayer session;
  private static Drive drive;
  private static TreeMap<String, byte[]> contents = new TreeMap<String, byte[]>();

  @BeforeClass
  public static void start() throws Exception {
    System.setProperty("gnu.io.rxtx.SerialPorts", TTY);
    // a fresh home: no preferences from earlier runs
    System.setProperty("user.home", new File(DIR, "home").getPath());
    // The backup folder is expected under this home, in PsionBackups/My Psion.
    new File(DIR, "home").mkdirs();
    for (int i = 0; i < FILES.length; i++) {
      File f = new File(DRIVE, FILES[i]);
      f.getParentFile().mkdirs();
      // Sizes of 50, 1050 and 2050 bytes with pattern j * 31 + i, so each file's bytes differ from
      // the others'.
      byte[] b = new byte[1000 * i + 50];
      for (int j = 0; j < b.length; j++)
        b[j] = (byte) (j * 31 + i);
      Files.write(f.toPath(), b);
      // Dates one day apart from 1,000,000,000,000 ms: Letter at that value, old.txt a day later,
      // top.txt two days later.
      f.setLastModified(1000000000000L + 86400000L * i);
      contents.put(FILES[i], b);
    }
    // This UID reappears in the preference key that the full backup test writes.
    standIn = new StandIn(DRIVE, TTY, "--uid", "00000000CAFEF00D", "--run", "Word=" + WORD + ",C:\\Documents\\Letter");
    PsionLink.main(new String[0]);
    // Connected once for the whole class; every test uses this session and the first drive it
    // reports.
    assertTrue(PsionLink.getLink().connect(TTY, 115200));
    session = PsionLink.getLink().getSessionLayer();
    drive = session.getRFSVChannel().getAllDrives()[0];
  }

  @AfterClass
  public static void stop() throws Exception {
    PsionLink.getLink().disconnect();
    standIn.stop();
    Files.walk(DIR.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
  }

  /** Runs the dialog's backup steps on another thread while the test answers the dialogs. */
  private static Thread backUp(PsionBackup backup, boolean full) {
    // closeOpenFiles returns what it closed so openClosedFiles can reopen it after doBackup.
    // Exceptions are only printed, so a failure shows up as a missing dialog or a wrong summary on
    // the test thread.
    Thread t = new Thread(() -> {
      try {
        File folder = backup.getBackupFolder();
        Properties closed = backup.closeOpenFiles(new Drive[] { drive });
        backup.doBackup(folder, drive, full);
        backup.openClosedFiles(closed);
        backup.finished();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    t.start();
    return t;
  }

  @Test
  public void a_fullBackupClosesOpenFilesAndZipsTheTree() throws Exception {
    PsionBackup backup = new PsionBackup(session);
    backup.startBackups(PsionLink.getMainFrame());
    Thread t = backUp(backup, true);
    Dialogs.answer("Done"); // the handheld's name
    assertTrue(Dialogs.answer("Yes").contains("Letter"));
    assertEquals("3 files backed up\n3 files copied from the handheld\n0 files could not be backed up\n",
        Dialogs.answer("Done"));
    t.join(10000);
    // the program was stopped for the backup and started again afterwards
    RPCSChannel rpcs = session.getRPCSChannel();
    assertTrue(rpcs.isProgramRunning("Word"));

    File archive = backup.getLastBackup(drive);
    assertEquals(new File(System.getProperty("user.home"), "PsionBackups/My Psion"), archive.getParentFile());
    try (ZipFile zip = new ZipFile(archive)) {
      // The directory entry is looked up with a leading slash, the file entries without.
      assertTrue(zip.getEntry("/Documents/Old/") != null);
      for (String name : FILES) {
        ZipEntry e = zip.getEntry(name);
        // Each entry time must equal the host file time set at setup.
        assertEquals(name, new File(DRIVE, name).lastModified(), e.getTime());
        assertArrayEquals(name, contents.get(name), zip.getInputStream(e).readAllBytes());
      }
    }
    // as if it were made a while ago
    File earlier = new File(archive.getParentFile(), "backup-C-earlier.zip");
    assertTrue(archive.renameTo(earlier));
    // Recording the renamed archive under the key built from drive letter and handheld UID makes
    // it the previous backup the incremental test builds on.
    JPLToolkit.getPreferences().setPreference("previousBackupDrive-C-00000000CAFEF00D", earlier.getName());
  }

  @Test
  public void b_incrementalBackupDownloadsOnlyTheChangedFile() throws Exception {
    File changed = new File(DRIVE, "top.txt");
    // contents is updated as well, so later tests expect these bytes in top.txt.
    contents.put("top.txt", "changed".getBytes());
    Files.write(changed.toPath(), contents.get("top.txt"));
    changed.setLastModified(1200000000000L);
    PsionBackup backup = new PsionBackup(session);
    backup.startBackups(PsionLink.getMainFrame());
    Thread t = backUp(backup, false);
    Dialogs.answer("No"); // leave the open file open: it is copied from the earlier archive
    // Only top.txt changed since the earlier archive, so only it is downloaded; the other two
    // still count as backed up.
    assertEquals("3 files backed up\n1 files copied from the handheld\n0 files could not be backed up\n",
        Dialogs.answer("Done"));
    t.join(10000);
    try (ZipFile zip = new ZipFile(backup.getLastBackup(drive))) {
      assertArrayEquals("changed".getBytes(), zip.getInputStream(zip.getEntry("top.txt")).readAllBytes());
      assertArrayEquals(contents.get("Documents/Letter"),
          zip.getInputStream(zip.getEntry("Documents/Letter")).readAllBytes());
    }
  }

  @Test
  public void bb_aSecondBackupWithinTheMinuteKeepsTheFirst() throws Exception {
    // Waits while the second is past 45, leaving both runs at least 15 s before the minute turns.
    while (LocalTime.now().getSecond() > 45)
      Thread.sleep(1000); // both backups in one minute
    File[] archives = new File[2];
    for (int i = 0; i < 2; i++) {
      PsionBackup backup = new PsionBackup(session);
      backup.startBackups(PsionLink.getMainFrame());
      Thread t = backUp(backup, false);
      Dialogs.answer("No");
      // Nothing changed since the incremental backup, so no file is downloaded.
      assertEquals("3 files backed up\n0 files copied from the handheld\n0 files could not be backed up\n",
          Dialogs.answer("Done"));
      t.join(10000);
      archives[i] = backup.getLastBackup(drive);
    }
    // Both archives exist side by side and the first still reads back, so the second did not
    // overwrite it.
    assertFalse(archives[0].equals(archives[1]));
    try (ZipFile zip = new ZipFile(archives[0])) {
      assertArrayEquals(contents.get("top.txt"), zip.getInputStream(zip.getEntry("top.txt")).readAllBytes());
    }
  }

  /** Whether this process holds the file open. */
  private static boolean isOpen(File file) throws Exception {
    // Resolving symlinks makes the path comparable to the targets of the /proc/self/fd links,
    // which exist only on Linux-style systems.
    Path real = file.toPath().toRealPath();
    try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
      return fds.anyMatch(fd -> {
        try {
          return Files.readSymbolicLink(fd).equals(real);
        } catch (Exception e) {
          return false; // closed meanwhile
        }
      });
    }
  }

  @Test
  public void c_restoreGivesBackTheTreeAndDates() throws Exception {
    // Word is stopped before the drive tree is emptied, and the restore is expected not to start
    // it again.
    session.getRPCSChannel().stopProgram("Word");
    // Deletes everything under the drive folder, deepest first, keeping the drive folder itself.
    Files.walk(DRIVE.toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile())
        .filter(f -> !f.equals(DRIVE)).forEach(File::delete);
    PsionBackup backup = new PsionBackup(session);
    backup.startRestore(PsionLink.getMainFrame());
    File archive = backup.getLastBackup(drive);
    Thread t = new Thread(() -> {
      try {
        backup.restoreDrive(drive, archive);
        backup.restoreFinished();
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    t.start();
    assertEquals("3 files restored\n3 files copied to the handheld\n0 files could not be restored\n",
        Dialogs.answer("Done"));
    t.join(10000);
    // No descriptor of this process may still point at the archive once the restore has finished.
    assertFalse(isOpen(archive));
    assertTrue(new File(DRIVE, "Documents/Old").isDirectory());
    for (String name : FILES) {
      File f = new File(DRIVE, name);
      assertArrayEquals(name, contents.get(name), Files.readAllBytes(f.toPath()));
    }
    // top.txt comes back with the date set in the incremental test, Letter with its setup date.
    assertEquals(1200000000000L, new File(DRIVE, "top.txt").lastModified());
    assertEquals(1000000000000L, new File(DRIVE, "Documents/Letter").lastModified());
    assertFalse(session.getRPCSChannel().isProgramRunning("Word"));
  }

  @Test
  public void d_aFileInUseIsCountedAsFailedAndLeftOutOfTheArchive() throws Exception {
    // Word reopens Letter, so this full backup meets a file in use.
    session.getRPCSChannel().executeProgram(WORD, "C:\\Documents\\Letter");
    PsionBackup backup = new PsionBackup(session);
    backup.startBackups(PsionLink.getMainFrame());
    Thread t = backUp(backup, true);
    Dialogs.answer("No"); // leave the open file open: the handheld refuses to read it
    assertEquals("2 files backed up\n2 files copied from the handheld\n1 files could not be backed up\n",
        Dialogs.answer("Done"));
    t.join(10000);
    try (ZipFile zip = new ZipFile(backup.getLastBackup(drive))) {
      // The refused file gets no entry, while the readable ones are still archived.
      assertNull(zip.getEntry("Documents/Letter"));
      assertArrayEquals(contents.get("top.txt"), zip.getInputStream(zip.getEntry("top.txt")).readAllBytes());
    }
  }
}
