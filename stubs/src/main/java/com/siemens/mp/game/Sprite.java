// Replacement for the phone's com.siemens.mp.game API (no registry serves it): only what AlveZa calls.
package com.siemens.mp.game;

/** frameCount frames of width x height pixels, one after the other, each with its mask. */
public class Sprite extends GraphicObject {
  private final byte[] pixels;
  private final byte[] mask;
  private final int pixelOffset;
  private final int maskOffset;
  private final int width;
  private final int height;
  private final int frameCount;
  private int frame;
  private int x;
  private int y;

  public Sprite(byte[] pixels, int pixelOffset, int width, int height, byte[] mask, int maskOffset,
      int frameCount) {
    if (pixels == null || mask == null || width <= 0 || (width & 7) != 0 || height <= 0 || frameCount <= 0)
      throw new IllegalArgumentException("bad sprite");
    this.pixels = pixels;
    this.pixelOffset = pixelOffset;
    this.width = width;
    this.height = height;
    this.mask = mask;
    this.maskOffset = maskOffset;
    this.frameCount = frameCount;
  }

  public void setFrame(int frame) {
    if (frame >= 0 && frame < frameCount)
      this.frame = frame;
  }

  public void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  void paint(int[] rgb, int w, int h, int ox, int oy) {
    for (int py = 0; py < height; py++) {
      for (int px = 0; px < width; px++) {
        int i = (frame * height + py) * (width / 8) + (px >> 3);
        plot(rgb, w, h, x - ox + px, y - oy + py, pixels, pixelOffset + i, mask, maskOffset + i, px);
      }
    }
  }
}
