// Replacement for the phone's com.siemens.mp.game API (no registry serves it): only what AlveZa calls.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Wraps a mutable image: writes 1-bit pictures into it and puts it straight on the screen. */
public class ExtendedImage {
  private final Image image;

  public ExtendedImage(Image image) {
    this.image = image;
  }

  /** Writes a width x height bitmap (set bit black, clear bit white) at (x, y) of the image. */
  public void setPixels(byte[] pixels, int x, int y, int width, int height) {
    int stride = (width + 7) / 8;
    int[] rgb = new int[width * height];
    for (int py = 0; py < height; py++)
      for (int px = 0; px < width; px++)
        rgb[py * width + px] = (pixels[py * stride + (px >> 3)] & (128 >> (px & 7))) != 0 ? 0xFF000000 : 0xFFFFFFFF;
    image.getGraphics().drawRGB(rgb, 0, width, x, y, width, height, false);
  }

  /**
   * Draws the image on the host's screen at (x, y); it stays there until the game draws over it.
   * The host loads this class as the MIDlet's own, so its screen is reached through the host's
   * class loader.
   */
  public void blitToScreen(int x, int y) {
    Object display;
    Image screen;
    try {
      ClassLoader host = ClassLoader.getSystemClassLoader();
      Object context = Class.forName("org.microemu.device.impl.DeviceImpl", true, host).getMethod("getEmulatorContext").invoke(null);
      display = Class.forName("org.microemu.EmulatorContext", true, host).getMethod("getDisplayComponent").invoke(context);
      screen = (Image) Class.forName("org.microemu.DisplayComponent", true, host).getMethod("getDisplayImage").invoke(display);
    } catch (Exception e) {
      throw new RuntimeException("no host screen: " + e);
    }
    if (screen == null)
      return;
    synchronized (screen) {
      screen.getGraphics().drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
    if (display instanceof java.awt.Component)
      ((java.awt.Component) display).repaint();
  }
}
