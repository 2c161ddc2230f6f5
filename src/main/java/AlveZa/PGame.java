/*
 * Acts as the MIDlet entry point: startApp creates the GameCanvas, opens its session and runs it
 * on its own thread, and the lifecycle callbacks clear the display and turn the backlight off on
 * exit. It also loads the localized strings and picks fonts for the current locale, keeping them
 * in a static table and in instance fields. Static flags such as vibrationEnabled are read by
 * other classes, for example Player.
 */
package AlveZa;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class PGame extends MIDlet implements CommandListener  {
  
  private static final String[] strings = new String[31];
  boolean chineseLocale = false;
  boolean englishText = true;
  InputStream stringsStream = null;
  Font smallFont;
  Font smallBoldFont;
  Font normalFont;
  Font boldFont;
  static PGame instance;
  static boolean soundEnabled = true;
  static boolean vibrationEnabled = true;
  static boolean lightEnabled = true;
  static GameCanvas gameLoop;
  Display display;
  Command exitCommand;
  static long startTime;
  Form form;

  void loadStrings()
  {
    try
    {
      int c1,c2;
      byte[] buffer = new byte[512];
      int i=0, j=0;
      int stringLength;
	  
	  String locale = System.getProperty("microedition.locale");
	  
	  c1 = locale.charAt(0);
	  c2 = locale.charAt(1);
	  
	  // Only a locale that starts with "zh" selects the Chinese settings. A locale shorter than
	  // two characters, or a null property, throws here and ends loading through the outer catch.
	  if (c1=='z' && c2=='h')
	  {
	    chineseLocale = true;
	    englishText = false;
	  }
	  
	  
	  stringsStream = getClass().getResourceAsStream( "/" + locale + ".uni" );
	  
	  // This fallback runs when no resource matches the full locale name, for example "zh-CN" with
	  // no /zh-CN.uni file, and the flags go back to English.
	  if (stringsStream==null)
	  {
		stringsStream = getClass().getResourceAsStream( "/en.uni");
		chineseLocale = false;
		englishText = true;
	  }
	  
	  if (chineseLocale)
	  {
	    // In Chinese the "small" fonts are as large as the normal ones.
	    smallFont = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_MEDIUM );
	    smallBoldFont = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_MEDIUM );
	  }
	  else
	  {
	    smallFont = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_SMALL );
	    smallBoldFont = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_SMALL );
	  }
	  
	  normalFont = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_PLAIN , Font.SIZE_MEDIUM );
	  boldFont = Font.getFont( Font.FACE_PROPORTIONAL , Font.STYLE_BOLD , Font.SIZE_MEDIUM );
	  
	  DataInputStream in = new DataInputStream(stringsStream);
	  for (int k=0; k<31; k++)
	  {
	    // each string: little-endian length, then that many UTF-16LE chars
        in.readFully(buffer, 0, 2);
	    // For bytes 0x05 0x00 the length is 5. At most 256 characters fit the 512-byte buffer, and
	    // the rest of a longer string is skipped so that the next length is read from the right
	    // offset.
	    stringLength = (buffer[0] & 0xFF) + (buffer[1]<<8);
        in.readFully(buffer, 0, Math.min(stringLength, 256)*2);
        in.skipBytes((stringLength - Math.min(stringLength, 256))*2);
		strings[k] = new String();
		
        
		for (int n=0; n<stringLength && n<256 ; n++)
		{
		  // A sign-extended high byte does no harm here: bytes 0x00 0x80 give -32768, and the char
		  // cast keeps the low 16 bits, 0x8000.
		  char cc = (char) ((buffer[n*2+0] & 0xFF) + (buffer[n*2+1]<<8));
		  strings[k] = strings[k] + cc;
		}
        
		if (k==26) // show the legal screen while the rest is loading
		{
		  try
		  {
            Image im = Image.createImage("LegalsM50.png");
			ExtendedImage expim = new ExtendedImage(im);
			expim.blitToScreen(0,0);
			expim = null;
			im = null;
	        System.gc();
		  }
		  catch ( Exception e ){}
		}
      }
	  
	  stringsStream.close();
	  stringsStream = null;
	}
	catch ( Exception e ){}
	
	// Any exception ends loading quietly, and the entries of strings not yet read stay null.
	System.gc();
  }
  
  protected void startApp() {
    System.gc();
    instance = this;
		
    gameLoop = new GameCanvas();
    startTime = System.currentTimeMillis();
    // If the session fails, the app busy-waits until four seconds after startTime and then exits.
    if (!gameLoop.startSession()) {
      while (System.currentTimeMillis() - startTime < 4000L) {
	  }
      destroyApp(true);
    } else {
      System.gc();
      gameLoop.initGame();
      new Thread(gameLoop).start();
    }
  }

  /**
   * Any command, from any displayable, exits the app.
   */
  public void commandAction(Command c,Displayable d)
  {
    destroyApp(true);
  }
  
  
  protected void pauseApp() {
    System.out.println("game pause");
    notifyPaused();
  }
  
  protected void destroyApp(boolean unconditional) {
    Display.getDisplay(this).setCurrent(null);
		
    Light.setLightOff();
    notifyDestroyed();
  }
}
