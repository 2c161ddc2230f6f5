// Stand-in for the phone's sound: a player keeps its state and plays nothing.
package com.siemens.mp.media;

public class NativePlayer {
  final String name;
  boolean prefetched;
  boolean started;
  long mediaTime;
  int loopCount = 1;

  NativePlayer(String name) {
    this.name = name;
  }

  public void prefetch() {
    prefetched = true;
  }

  public void start() {
    started = true;
  }

  public void stop() {
    started = false;
  }

  public long setMediaTime(long time) {
    mediaTime = time;
    return time;
  }

  public void setLoopCount(int count) {
    loopCount = count;
  }
}
