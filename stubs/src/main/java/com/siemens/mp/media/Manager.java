// Stand-in for the phone's sound: players keep their state and play nothing.
package com.siemens.mp.media;

public class Manager {
  public static NativePlayer createPlayer(String name) {
    return new NativePlayer(name);
  }
}
