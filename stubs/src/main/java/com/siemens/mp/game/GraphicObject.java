// Replacement for the phone's com.siemens.mp.game API (no registry serves it): only what AlveZa calls.
package com.siemens.mp.game;

/**
 * Something the GraphicObjectManager draws. Pictures are 1 bit a pixel, 8 pixels a byte, the
 * leftmost in the high bit: a set pixel bit is black, a set mask bit means the pixel is drawn.
 */
public abstract class GraphicObject {
  boolean visible = true;

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Draws into rgb, a w x h picture whose top left is at (ox, oy) of this object's space. */
  abstract void paint(int[] rgb, int w, int h, int ox, int oy);

  /** Puts pixel px of the 8-pixel byte at pixels[p] (mask[m]) on point (sx, sy) of rgb. */
  static void plot(int[] rgb, int w, int h, int sx, int sy, byte[] pixels, int p, byte[] mask, int m, int px) {
    int bit = 128 >> (px & 7);
    if (sx < 0 || sy < 0 || sx >= w || sy >= h || (mask[m] & bit) == 0)
      return;
    rgb[sy * w + sx] = (pixels[p] & bit) != 0 ? 0xFF000000 : 0xFFFFFFFF;
  }
}
