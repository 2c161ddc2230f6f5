// Stand-in for the phone's backlight: it keeps the state it is set to and lights nothing.
package com.siemens.mp.game;

public class Light {
  static boolean on;

  public static void setLightOn() {
    on = true;
  }

  public static void setLightOff() {
    on = false;
  }
}
