// Replacement for the phone's file API (no registry serves it): real files in the folder that the
// system property com.siemens.mp.io.dir names (default: the working folder).
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
  private static final Hashtable open = new Hashtable();
  private static int nextDescriptor = 1;

  /** Opens name for reading and writing from its start, creating it when it is missing. */
  public int open(String name) throws IOException {
    String folder = System.getProperty("com.siemens.mp.io.dir");
    java.io.File dir = new java.io.File(folder == null ? "." : folder);
    dir.mkdirs();
    RandomAccessFile file = new RandomAccessFile(new java.io.File(dir, name), "rw");
    synchronized (open) {
      int fd = nextDescriptor++;
      open.put(new Integer(fd), file);
      return fd;
    }
  }

  /** Returns the count read, 0 at the end of the file. */
  public int read(int fd, byte[] buf, int offset, int length) throws IOException {
    int count = get(fd).read(buf, offset, length);
    return count < 0 ? 0 : count;
  }

  public int write(int fd, byte[] buf, int offset, int length) throws IOException {
    get(fd).write(buf, offset, length);
    return length;
  }

  public int close(int fd) throws IOException {
    get(fd).close();
    open.remove(new Integer(fd));
    return 0;
  }

  private static RandomAccessFile get(int fd) throws IOException {
    RandomAccessFile file = (RandomAccessFile) open.get(new Integer(fd));
    if (file == null)
      throw new IOException("bad file descriptor " + fd);
    return file;
  }
}
