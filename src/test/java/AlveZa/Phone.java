package AlveZa;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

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
    // as the README starts it, without a window
    Headless.main(new String[] { "--device", "alveza/device.xml", "--appclassloader", "delegating", "--appclasspath",
        "target/AlveZa.jar", "--propertiesjad", "target/AlveZa.jad", "AlveZa.PGame" });
    waitUntil("the game's canvas shows", 20000, () -> game() != null);
    DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> frames++);
  }

  /** Frames drawn so far: a level draws one a tick. */
  static volatile int frames;

  /** Starts the suite and waits for the title screen. */
  static void startToTitle() throws Exception {
    start(null);
    waitUntil("the title shows", 20000, Phone::titleShown);
  }

  /** The title picture (its black bar at the top left) with the menu closed. */
  static boolean titleShown() {
    return (screen()[20 * 101 + 20] & 0xFFFFFF) == 0 && !menuShown();
  }

  /** Starts the suite and plays level n from its spawn, through the level select and its story. */
  static void startToLevel(int n) throws Exception {
    startToTitle();
    press(SOFT_RIGHT);
    for (int key : new int[] { '2', '5', '8', '4', '6' })
      press(key);
    press(SOFT_RIGHT);
    press('0' + n);
    waitUntil("level " + n + "'s story", 3000, () -> !menuShown());
    press(FIRE);
    waitUntil("level " + n + " starts", 3000, () -> lives(3));
  }

  /** Opens the menu and moves its cursor down to item i. */
  static void choose(int i) throws Exception {
    if (!menuShown())
      press(SOFT_RIGHT);
    for (int k = 0; k < i; k++)
      press(DOWN);
    press(RIGHT);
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

  /** Entry i of the game's strings, /en.uni: a u16 length, then that many UTF-16LE chars. */
  static String text(int i) throws Exception {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(new File("src/main/resources/en.uni").toPath()))
        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
    for (int k = 0; k < i; k++) {
      int length = b.getShort() & 0xFFFF;
      b.position(b.position() + 2 * length);
    }
    char[] chars = new char[b.getShort() & 0xFFFF];
    for (int k = 0; k < chars.length; k++)
      chars[k] = b.getChar();
    return new String(chars);
  }

  /** Whether frame f of the sprite file shows with its top left at screen point x, y. */
  static boolean shows(String sprite, int f, int x, int y) throws Exception {
    return shows(Files.readAllBytes(new File("src/main/resources" + sprite).toPath()), f, x, y, screen(), false);
  }

  /** With onWhite, the frame's undrawn pixels must show white, as they do in the open. */
  private static boolean shows(byte[] file, int f, int x, int y, int[] screen, boolean onWhite) {
    int w = file[1] & 0xFF, h = file[2] & 0xFF, frames = (file[3] & 0xFF) | (file[4] & 0xFF) << 8, size = w * h / 8;
    int image = 5 + f * size, mask = 5 + frames * size + f * size, drawn = 0;
    for (int py = 0; py < h; py++)
      for (int px = 0; px < w; px++) {
        int i = py * w / 8 + px / 8, bit = 128 >> (px & 7);
        if (x + px < 0 || x + px >= 101 || y + py < 0 || y + py >= 64 || (file[mask + i] & bit) == 0 && !onWhite)
          continue;
        if (((screen[(y + py) * 101 + x + px] & 0xFFFFFF) == 0) != ((file[image + i] & file[mask + i] & bit) != 0))
          return false;
        drawn++;
      }
    return drawn > 0;
  }

  /** Where frame f of the sprite file shows whole on the screen: its point (see game-data.md), or null. */
  static int[] find(String sprite, int f) throws Exception {
    java.util.List<int[]> all = findAll(sprite, f);
    return all.isEmpty() ? null : all.get(0);
  }

  /** Every place where frame f of the sprite file shows whole on the screen, by its point. */
  static java.util.List<int[]> findAll(String sprite, int f) throws Exception {
    return findAll(sprite, f, false);
  }

  /** The same, with the frame's undrawn pixels white: for sprites that would match any black area. */
  static java.util.List<int[]> findAll(String sprite, int f, boolean onWhite) throws Exception {
    byte[] file = Files.readAllBytes(new File("src/main/resources" + sprite).toPath());
    int w = file[1] & 0xFF, h = file[2] & 0xFF, frames = (file[3] & 0xFF) | (file[4] & 0xFF) << 8;
    int offsets = 5 + 2 * frames * w * h / 8 + 2 * f;
    int[] s = screen();
    java.util.List<int[]> all = new java.util.ArrayList<>();
    for (int y = 0; y + h <= 64; y++)
      for (int x = 0; x + w <= 101; x++)
        if (shows(file, f, x, y, s, onWhite))
          all.add(new int[] { x + (file[offsets] & 0xFF), y + (file[offsets + 1] & 0xFF) });
    return all;
  }

  /**
   * Where the camera of the level map shows: the map point at the screen's top left, found by
   * matching the map's tiles against the screen (sprites aside), or null.
   */
  static int[] camera(String map) throws Exception {
    java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(new File("src/main/resources" + map).toPath()))
        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
    int tiles = b.get() & 0xFF, pixels = 1;
    b.position(1 + tiles * 10);
    int w = b.getShort(), h = b.getShort(), cells = b.position();
    boolean[] black = new boolean[w * 8 * h * 8];
    for (int my = 0; my < h * 8; my++)
      for (int mx = 0; mx < w * 8; mx++) {
        int v = b.get(cells + (my >> 3) * w + (mx >> 3)) & 0xFF;
        black[my * w * 8 + mx] = v >= 3 && (b.get(pixels + (v - 3) * 8 + (my & 7)) & (128 >> (mx & 7))) != 0;
      }
    int[] s = screen();
    int[] best = null;
    int fewest = 101 * 64 / 10;
    for (int cy = 0; cy <= h * 8 - 64; cy++)
      for (int cx = 0; cx <= w * 8 - 101; cx++) {
        int wrong = 0;
        for (int i = 0; i < s.length && wrong < fewest; i += (wrong == 0 && i < 400 ? 7 : 1))
          if (black[(cy + i / 101) * w * 8 + cx + i % 101] != ((s[i] & 0xFFFFFF) == 0))
            wrong++;
        if (wrong < fewest) {
          fewest = wrong;
          best = new int[] { cx, cy };
        }
      }
    return best;
  }

  /** The life gauge, at 83,1 in a level, shows this many lives. */
  static boolean lives(int count) throws Exception {
    return shows("/LifeGauge.dat", count, 83, 1);
  }

  /** Whether the phone's vibrator (its stand-in, loaded with the suite's classes) runs now. */
  static boolean vibrating() throws Exception {
    java.lang.reflect.Field running = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader()
        .loadClass("com.siemens.mp.game.Vibrator").getDeclaredField("running");
    running.setAccessible(true);
    return running.getBoolean(null);
  }

  /** An open menu: the header line and the two soft-key labels at the bottom. */
  static boolean menuShown() {
    int[] s = screen();
    for (int x = 0; x < 101; x++)
      if ((s[10 * 101 + x] & 0xFFFFFF) != 0)
        return false;
    return (s[53 * 101 + 2] & 0xFFFFFF) == 0 && (s[53 * 101 + 98] & 0xFFFFFF) == 0 && (s[53 * 101 + 50] & 0xFFFFFF) != 0;
  }

  /** Presses the phone's key with this key code for two frames. */
  static void press(int key) throws InterruptedException {
    down(key);
    Thread.sleep(2 * TICK);
    up(key);
    Thread.sleep(TICK);
  }

  /** Puts the key down through the host's keypad, as a player would. */
  static void down(int key) {
    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonPressed(button(key), '\0');
  }

  static void up(int key) {
    ((J2SEInputMethod) DeviceFactory.getDevice().getInputMethod()).buttonReleased(button(key), '\0');
  }

  private static J2SEButton button(int key) {
    for (Object b : DeviceFactory.getDevice().getButtons())
      if (((J2SEButton) b).getKeyCode() == key)
        return (J2SEButton) b;
    throw new IllegalArgumentException("no key " + key);
  }

  /** Waits until the game has drawn count more frames. */
  static void ticks(int count) throws Exception {
    int end = frames + count;
    waitUntil(count + " frames", count * TICK + 3000, () -> frames >= end);
  }

  /**
   * Plays a key script, a line a step: "KEY n" holds the key for n frames, "none n" waits n
   * frames; KEY is UP, DOWN, LEFT, RIGHT or FIRE.
   */
  static void play(String script) throws Exception {
    for (String line : script.split("\n")) {
      String[] step = line.trim().split(" +");
      int key = "UP".equals(step[0]) ? UP : "DOWN".equals(step[0]) ? DOWN : "LEFT".equals(step[0]) ? LEFT
          : "RIGHT".equals(step[0]) ? RIGHT : "FIRE".equals(step[0]) ? FIRE : 0;
      if (key != 0)
        down(key);
      ticks(Integer.parseInt(step[1]));
      if (key != 0)
        up(key);
    }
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
