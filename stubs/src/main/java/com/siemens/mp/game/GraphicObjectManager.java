// Replacement for the phone's com.siemens.mp.game API (no registry serves it): only what AlveZa calls.
package com.siemens.mp.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws its objects into an image, in the order they were added. */
public class GraphicObjectManager {
  private final Vector objects = new Vector();

  /** An object is held once: adding it again changes nothing. */
  public void addObject(GraphicObject object) {
    if (object != null && !objects.contains(object))
      objects.addElement(object);
  }

  public void deleteObject(GraphicObject object) {
    objects.removeElement(object);
  }

  /** Draws every visible object into image, the view's top left at image point (x, y). */
  public void paint(Image image, int x, int y) {
    int w = image.getWidth();
    int h = image.getHeight();
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    for (int i = 0; i < objects.size(); i++) {
      GraphicObject object = (GraphicObject) objects.elementAt(i);
      if (object.visible)
        object.paint(rgb, w, h, -x, -y);
    }
    Graphics g = image.getGraphics();
    g.setClip(0, 0, w, h);
    g.drawRGB(rgb, 0, w, 0, 0, w, h, false);
  }
}
