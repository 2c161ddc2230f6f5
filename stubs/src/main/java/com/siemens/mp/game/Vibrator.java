// Stand-in for the phone's vibrator: it keeps the state it is set to and shakes nothing.
package com.siemens.mp.game;

public class Vibrator {
  static boolean running;

  public static void startVibrator() {
    running = true;
  }

  public static void stopVibrator() {
    running = false;
  }
}
