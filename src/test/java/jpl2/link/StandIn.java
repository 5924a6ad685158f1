/*
 * Launches stubs/handheld.sh as a child process with the drive folder, tty path and options, and
 * blocks until it is usable; stop ends it together with any processes it spawned.
 */
package jpl2.link;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the handheld stand-in (stubs/handheld.sh) under socat on a pseudo-terminal, for tests.
 */
public class StandIn {
  private final Process process;

  /** Serves drive as C: on the pseudo-terminal tty; options go to the stand-in. */
  public StandIn(File drive, String tty, String... options) throws IOException, InterruptedException {
    List<String> command = new ArrayList<String>(Arrays.asList(new File("stubs/handheld.sh").getAbsolutePath(),
        drive.getPath(), tty));
    command.addAll(Arrays.asList(options));
    // Named after the tty beside the drive folder: DIR/ttyC logs to DIR/ttyC.log.
    File log = new File(drive.getParentFile(), new File(tty).getName() + ".log");
    process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    long end = System.currentTimeMillis() + 15000;
    // Fails, showing the log, after 15 s or once the process has exited.
    while (!(new File(tty).exists() && new String(Files.readAllBytes(log.toPath())).contains("ready"))) {
      if (System.currentTimeMillis() > end || !process.isAlive())
        fail("stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
      Thread.sleep(100);
    }
  }

  public void stop() throws InterruptedException {
    // Process.destroy signals only the direct child, so descendants go first; after 5 s the child
    // is killed forcibly.
    process.descendants().forEach(ProcessHandle::destroy);
    process.destroy();
    if (!process.waitFor(5, TimeUnit.SECONDS))
      process.destroyForcibly();
  }
}
