// Replacement for the phone's com.siemens.mp.game API (no registry serves it): only what AlveZa calls.
package com.siemens.mp.game;

/**
 * A map of 8 x 8 tiles, one cell byte a tile: cells 0, 1 and 2 hold no tile and show white, a
 * cell v of 3 or more shows tile v - 3 (8 bytes of pixels and 8 of mask). The map point set by
 * setPositionInMap lies at the top left of the view.
 */
public class TiledBackground extends GraphicObject {
  private final byte[] tilePixels;
  private final byte[] tileMask;
  private final byte[] cells;
  private final int widthInTiles;
  private final int heightInTiles;
  private int mapX;
  private int mapY;

  public TiledBackground(byte[] tilePixels, byte[] tileMask, byte[] cells, int widthInTiles, int heightInTiles) {
    if (tilePixels == null || tileMask == null || cells == null || cells.length < widthInTiles * heightInTiles)
      throw new IllegalArgumentException("bad map");
    this.tilePixels = tilePixels;
    this.tileMask = tileMask;
    this.cells = cells;
    this.widthInTiles = widthInTiles;
    this.heightInTiles = heightInTiles;
  }

  public void setPositionInMap(int x, int y) {
    mapX = x;
    mapY = y;
  }

  void paint(int[] rgb, int w, int h, int ox, int oy) {
    for (int sy = 0; sy < h; sy++) {
      for (int sx = 0; sx < w; sx++) {
        int mx = mapX + ox + sx;
        int my = mapY + oy + sy;
        if (mx < 0 || my < 0 || mx >= widthInTiles * 8 || my >= heightInTiles * 8)
          continue;
        int v = cells[(my >> 3) * widthInTiles + (mx >> 3)] & 0xFF;
        if (v < 3) {
          rgb[sy * w + sx] = 0xFFFFFFFF;
          continue;
        }
        int i = (v - 3) * 8 + (my & 7);
        plot(rgb, w, h, sx, sy, tilePixels, i, tileMask, i, mx);
      }
    }
  }
}
