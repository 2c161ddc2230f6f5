package AlveZa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

/**
 * Starts the built MIDlet suite in MicroEmulator without a window, on the phone's device profile,
 * presses the phone's keys and reads what the game shows or saves. The game keeps its state in
 * statics, so each test class runs in a JVM of its own (see the pom).
 */
class Phone {
  static final int UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -5;
  static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, END = -12;
  /** The game draws a frame every 100 ms. */
  static final int TICK = 100;

  static File saveFolder;

  /** Starts the suite with a fresh save folder, holding the given user.dat if it is not null. */
  static void start(byte[] userDat) throws Exception {
    saveFolder = Files.createTempDirectory("alveza").toFile();
    if (userDat != null)
      Files.write(new File(saveFolder, "user.dat").toPath(), userDat);
    System.setProperty("com.siemens.mp.io.dir", saveFolder.getPath());
    Headless.main(new String[] { "--device", "alveza/device.xml", "--appclassloader", "delegating", "target/AlveZa.jar" });
    waitUntil("the game's canvas shows", 20000, () -> game() != null);
  }

  /** Starts the suite and waits for the title screen: its blinking label comes and goes. */
  static void startToTitle() throws Exception {
    start(null);
    int[] first = screen();
    waitUntil("the title blinks", 20000, () -> !Arrays.equals(first, screen()) && blinkSeen());
  }

  private static int[] lastTitle;

  private static boolean blinkSeen() {
    int[] now = screen();
    boolean changed = lastTitle != null && !Arrays.equals(lastTitle, now);
    lastTitle = now;
    return changed;
  }

  static DisplayAccess display() {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Displayable current() {
    DisplayAccess display = display();
    return display == null ? null : display.getCurrent();
  }

  /** The game's canvas when it is shown, else null. */
  static Displayable game() {
    Displayable d = current();
    return d != null && d.getClass().getName().equals("AlveZa.GameCanvas") ? d : null;
  }

  /** What the screen shows: 101 x 64 pixels, row by row. */
  static int[] screen() {
    javax.microedition.lcdui.Image image = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
    if (image == null)
      return new int[101 * 64];
    int[] rgb = new int[101 * 64];
    synchronized (image) {
      image.getRGB(rgb, 0, 101, 0, 0, 101, 64);
    }
    return rgb;
  }

  /** The pixels of the screen's rectangle x, y, w, h. */
  static int[] screen(int x, int y, int w, int h) {
    int[] all = screen();
    int[] part = new int[w * h];
    for (int r = 0; r < h; r++)
      System.arraycopy(all, (y + r) * 101 + x, part, r * w, w);
    return part;
  }

  static void press(int key) throws InterruptedException {
    hold(key, 2 * TICK);
  }

  static void hold(int key, int millis) throws InterruptedException {
    display().keyPressed(key);
    Thread.sleep(millis);
    display().keyReleased(key);
    Thread.sleep(TICK);
  }

  static void ticks(int count) throws InterruptedException {
    Thread.sleep((long) count * TICK);
  }

  static byte[] saved() throws Exception {
    File file = new File(saveFolder, "user.dat");
    return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void waitUntil(String what, long millis, Condition condition) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.holds()) {
      assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
      Thread.sleep(20);
    }
  }
}
