/*
 * Holds the shared off-screen image and GraphicObjectManager, which initScreen creates once. It
 * also holds one static input stream that openResource sets and every read method consumes in
 * order until closeResource. Read errors are swallowed, so callers get whatever the buffers
 * already held.
 */
package AlveZa;

import com.siemens.mp.game.GraphicObjectManager;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ResourceLoader
{
  private static final int SCREEN_WIDTH = 104;
  private static final int SCREEN_HEIGHT = 64;
  
  static boolean initialized = false;
  
  static Image screenImage = null;
 
  static GraphicObjectManager objectManager = null;
  
  static byte[] collisionDefinitions = null;
  
  static InputStream resourceStream = null;
  
  static String resourcePath;
  
  static void initScreen()
  {
    if (initialized)
      return;
 
    try
    {
      screenImage = Image.createImage( SCREEN_WIDTH, SCREEN_HEIGHT );
    }
    catch ( Exception e ) {}
	
    objectManager = new GraphicObjectManager();
    initialized = true;
  }
  
  /**
   * readUnsignedByte and readUnsignedShort reuse these buffers, so if a read fails, the previous
   * bytes are returned again.
   */
  static byte[] byteBuffer = new byte[1];
  static byte[] shortBuffer = new byte[2];
 
  static void openResource(String path)
  {
    resourcePath = path;
    resourceStream = PGame.instance.getClass().getResourceAsStream( path );
  }
  
  static void closeResource()
  {
    if (resourceStream!=null)
    {
      try
      {
        resourceStream.close();
        resourceStream = null;
      }
      catch ( Exception e ) {}
    }
  }
  
  static void readBytes(byte[] dst, int size)
  {
    try
    {
      new DataInputStream( resourceStream ).readFully( dst, 0, size );
    }
    catch ( Exception e ) {}
  }
  
  // retries the allocation once after a garbage collection
  static byte[] readByteArray(int size)
  {
    // Returns null if both allocations fail. Read errors are ignored.
    byte[] dst = null;
    try
    {
      dst = new byte[size];
    }
    catch ( OutOfMemoryError e )
    {
      System.gc();
      try
      {
        dst = new byte[size];
      }
      catch ( OutOfMemoryError ee ) {}
    }
    try
    {
      new DataInputStream( resourceStream ).readFully( dst );
    }
    catch ( Exception e ) {}
    return dst;
  }
  
  static int readUnsignedByte()
  {
    int i;
    try
    {
      i = resourceStream.read( byteBuffer );
    }
    catch ( Exception e ) {}
    // The return value of read is discarded, and the byte is widened: -1 (0xFF) becomes 255.
    i = byteBuffer[0];
    if (byteBuffer[0] < 0)
      i+=256;
    return i;
  }
  
  // little-endian
  static int readUnsignedShort()
  {
    int i;
    try
    {
      new DataInputStream( resourceStream ).readFully( shortBuffer );
    }
    catch ( Exception e ) {}
    // Bytes 0x34 0x12 give 0x1234. A low byte of 0xFF reads as -1 and is corrected by adding 256,
    // so 0xFF 0x01 gives 256 - 1 + 256 = 511.
    i = (shortBuffer[1]<<8) + shortBuffer[0];
    if (shortBuffer[0]<0)
      i+=256;
    return i;
  }
}
