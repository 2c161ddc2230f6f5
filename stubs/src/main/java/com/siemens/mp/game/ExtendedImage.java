// Replacement for the phone's com.siemens.mp.game API (no registry serves it): only what AlveZa calls.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.device.impl.DeviceImpl;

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

  /** Draws the image on the host's screen at (x, y); it stays there until the game draws over it. */
  public void blitToScreen(int x, int y) {
    DisplayComponent display = DeviceImpl.getEmulatorContext().getDisplayComponent();
    Image screen = display.getDisplayImage();
    if (screen == null)
      return;
    synchronized (screen) {
      Graphics g = screen.getGraphics();
      g.drawImage(image, x, y, Graphics.LEFT | Graphics.TOP);
    }
    if (display instanceof java.awt.Component)
      ((java.awt.Component) display).repaint();
  }
}
