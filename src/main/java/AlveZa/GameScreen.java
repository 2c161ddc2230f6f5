/*
 * Runs the whole game on one canvas. It loads localized texts and the saved record, then drives a
 * state machine (splash, title, story pages, level play, legal splash) that is advanced and drawn
 * once per paint. A separate thread in run requests a repaint every 100 ms unless busy or a menu
 * is open. Each paint first applies any pending nextLevel request, then samples keys with
 * updateKeys, calls updateState and overlays the menu. Key events set bits in static masks that
 * the next frame reads, while menu keys go through handleMenuKey and menuAction, which change
 * mode, settings, timers or nextLevel. Play times, lives, level and options live in the 20-byte
 * saveData array, written to user.dat; music and position-gated sound effects use native players.
 */
package AlveZa;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.io.File;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.NativePlayer;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen extends Canvas implements Runnable {

   /**
    * Filled by loadTexts with 31 entries. Menus show texts[item + 1]; other indices are fixed: 0
    * is the menu title, 18 to 20 the time labels, 21 and 22 the ending and prompt lines, 23 help,
    * 24 about, and 25 to 29 the story for levels 1 to 5.
    */
   private static final String[] texts = new String[31];
   InputStream textStream = null;
   /**
    * One bit per game action (1 << getGameAction), set by keyPressed and cleared by keyReleased.
    * updateKeys copies it once per frame into keysHeld and derives keysPressed, so game code sees
    * the same snapshot for a whole frame.
    */
   static int keysDown;
   static int keysHeld;
   static int keysPressed;
   /**
    * While true, run skips repaints. setState raises it during loading and lowers it at the end,
    * and init lowers it once the texts are loaded.
    */
   static boolean busy = true;
   static GameScreen instance;
   static final int MODE_NONE = -1;
   static final int MODE_TITLE = 0;
   static final int MODE_STORY = 1;
   static final int MODE_GAME = 2;
   static final int MODE_PAUSED = 3;
   /**
    * Chooses what the -1, -12 and back keys do, and whether paint shows the frozen pause image
    * instead of advancing the state.
    */
   static int mode = MODE_NONE;
   static int level;
   /**
    * Request read at the start of the next paint: -1 means nothing pending, -2 means the current
    * level is finished, 0 returns to the title, and a positive value opens the story for that
    * level.
    */
   static int nextLevel;
   static long totalTime;
   /**
    * levelTime holds only closed segments of play; the running segment is
    * System.currentTimeMillis() - levelStart and is added when the game pauses, resumes from an
    * open menu or finishes.
    */
   static long levelTime;
   static long levelStart;
   // 0..13: best time per level (minutes, seconds), 14: lives, 15: level,
   // 16/17: total seconds/minutes, 18: sound flag, 19: light and vibration flags
   static byte[] saveData;
   /**
    * Advances 0, 2, 4, 6, 8 through the key sequence and reaches 10 when it is complete; this
    * class has no step that lowers it from 10.
    */
   static byte cheatStep = 0;
   int tick;
   static Graphics screen;
   static int fps = 0;
   /**
    * -1 means no state, so setState does not call leaveState; 0 to 4 are the cases handled in
    * setState, leaveState and updateState.
    */
   int state = -1;
   TileMap map;
   int storyTick;
   int storyOffset;
   static boolean restartLevel = false;
   int doorX;
   int doorY;
   Door door;
   int maxScrollX = 0;
   int maxScrollY = 0;
   Image menuImage = null;
   ExtendedImage menuSprite = null;
   /**
    * -1 tells updateCamera that there is no previous frame, so the 4-pixel vertical limit is
    * skipped and the camera jumps straight to its target.
    */
   int lastScrollY = -1;
   /**
    * titleTime is a deadline that setState(1) waits for after the last level; splashEnd is the
    * deadline at which state 4 moves to the title.
    */
   long titleTime;
   long splashEnd;
   int storyLength;
   int storyPos;
   String storyText;
   private int blinkCounter = 0;
   /**
    * 0 while the story map scrolls down, 1 while text pages are shown.
    */
   private int storyPhase = 0;
   /**
    * While true, paint draws only the menu and run stops requesting repaints, so the game is
    * frozen behind the menu.
    */
   static boolean menuOpen = false;
   static byte menuId;
   static byte menuCursor;
   static byte menuSize;
   static Image arrowImage = null;
   static Image tickOn = null;
   static Image tickOff = null;
   static ExtendedImage arrowSprite = null;
   /**
    * Each row lists menuAction codes ended by -1. Row 0 has no items, which hides the menu and
    * makes handleMenuKey ignore keys. Row 4 holds the codes that switch each option on; openMenu
    * replaces them with the switch-off codes for options already on.
    */
   static byte[][] menus = new byte[][]{{-1}, {0, 1, 8, 9, 15, 14, -1}, {10, 11, 8, 15, 13, 14, -1}, {10, 12, 8, 15, 13, 14, -1}, {5, 3, 7, -1}, {14, -1}};
   /**
    * Working copy of the current row, including its -1 end marker; ten slots leave room for the
    * longest row of seven.
    */
   static byte[] menuItems = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   int prevItem;
   int curItem;
   int nextItem;
   NativePlayer music = null;
   /**
    * Indexed by the index argument of playSound; soundsPrefetched keeps one bit per index so that
    * each player is prefetched at most once.
    */
   NativePlayer[] sounds = new NativePlayer[7];
   long soundsPrefetched = 0L;


   // Each text entry: 16-bit little-endian length, then that many UTF-16LE characters.
   void loadTexts() {
      // The 512-byte buffer caps an entry at 256 characters; the rest of a longer entry is skipped.
      byte[] buffer = new byte[512];

      try {
         // The resource name comes from the microedition.locale property; when no such file
         // exists, the English file is used.
         this.textStream = this.getClass().getResourceAsStream("/" + System.getProperty("microedition.locale") + ".uni");
         if(this.textStream == null) {
            this.textStream = this.getClass().getResourceAsStream("/en.uni");
         }

         DataInputStream in = new DataInputStream(this.textStream);
         for(int index = 0; index < 31; ++index) {
            in.readFully(buffer, 0, 2);
            // Little-endian length: bytes 0x2C 0x01 give 44 + 256 = 300 characters, so the next
            // read takes 256 * 2 = 512 bytes and the skip drops the remaining 44 * 2 = 88 bytes.
            int length = (buffer[0] & 255) + (buffer[1] << 8);
            in.readFully(buffer, 0, Math.min(length, 256) * 2);
            in.skipBytes((length - Math.min(length, 256)) * 2);
            texts[index] = new String();

            for(int pos = 0; pos < length && pos < 256; ++pos) {
               // Low byte first; the low byte is masked to 0..255 before the high byte is added.
               char ch = (char)((buffer[pos * 2 + 0] & 255) + (buffer[pos * 2 + 1] << 8));
               texts[index] = texts[index] + ch;
            }

            // Once entry 26 is read, a legal image is drawn straight to the screen so something is
            // shown while the remaining entries load.
            if(index == 26) {
               try {
                  (new ExtendedImage(Image.createImage("LegalsM50.png"))).blitToScreen(0, 0);
                  System.gc();
               } catch (Exception e) {
               }
            }
         }

         // Reached only when all 31 entries were read; if any read throws, the catch ends loading
         // and the entries not yet read stay null.
         this.textStream.close();
         this.textStream = null;
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Clears the key masks, publishes this canvas through the static instance field and makes it
    * the current display.
    */
   GameScreen() {
      System.gc();
      keysDown = 0;
      keysHeld = 0;
      keysPressed = 0;
      instance = this;
      Display.getDisplay(PGame.instance).setCurrent(this);
   }

   /**
    * Clearing the masks keeps a key from staying marked down while the canvas is hidden. In state
    * 3 the menu is opened, so play stays frozen when the canvas returns.
    */
   protected void hideNotify() {
      keysDown = 0;
      keysHeld = 0;
      keysPressed = 0;
      if(this.state == 3) {
         menuOpen = true;
      }

   }

   boolean begin() {
      // Enters state 0 with no pending level request and loads the sound players.
      mode = MODE_NONE;
      nextLevel = -1;
      this.setState(0);
      this.loadSounds();
      return true;
   }

   void init() {
      try {
         (new ExtendedImage(Image.createImage("siemenslogo.png"))).blitToScreen(0, 0);
         System.gc();
      } catch (Exception e) {
      }

      saveData = new byte[20];
      File file = new File();

      try {
         int handle = file.open("user.dat");
         // A short read counts as a missing file, so the defaults below are used instead of a
         // partial record.
         if(file.read(handle, saveData, 0, 20) != 20) {
            file.close(handle);
            throw new Exception();
         }

         file.close(handle);
      } catch (Exception e) {
         // Defaults: each of the seven best-time slots is 10:00, then 3 lives, level 2, zero total
         // time, sound on and flag 11 for light and vibration.
         for(int i = 0; i < 7; ++i) {
            saveData[i * 2 + 0] = 10;
            saveData[i * 2 + 1] = 0;
         }

         saveData[14] = 3;
         saveData[15] = 2;
         saveData[16] = 0;
         saveData[17] = 0;
         saveData[18] = 1;
         saveData[19] = 11;
      }

      System.gc();
      PGame.soundEnabled = saveData[18] != 0;
      // The flag is decoded from the sum written by saveSettings: 11 means both on, 0 both off, 10
      // light only, and any other value (such as 1) vibration only.
      if(saveData[19] == 11) {
         PGame.vibrationEnabled = true;
         PGame.lightEnabled = true;
      } else if(saveData[19] == 0) {
         PGame.vibrationEnabled = false;
         PGame.lightEnabled = false;
      } else if(saveData[19] == 10) {
         PGame.vibrationEnabled = false;
         PGame.lightEnabled = true;
      } else {
         PGame.vibrationEnabled = true;
         PGame.lightEnabled = false;
      }

      // The life gauge shows the player's lives as its frame. It is removed from the object
      // manager here and added back only when a level starts in setState(3).
      Actor.lifeGauge = new Actor();
      Actor.lifeGauge.load(null, "/LifeGauge.dat");
      Actor.lifeGauge.sprite.setPosition(83, 1);
      Actor.lifeGauge.sprite.setFrame(Player.instance.getLives());
      ResourceLoader.objectManager.deleteObject(Actor.lifeGauge.sprite);
      level = 0;
      this.loadTexts();
      this.setState(1);
      busy = false;
   }

   /**
    * Writes all 20 bytes, so the best times, level, lives and total time currently in saveData are
    * stored along with the options.
    */
   void saveSettings() {
      File file = new File();
      if(PGame.soundEnabled) {
         saveData[18] = 1;
      } else {
         saveData[18] = 0;
      }

      // Vibration adds 1 and light adds 10, giving 11, 10, 1 or 0, which init decodes back.
      if(PGame.vibrationEnabled) {
         saveData[19] = 1;
      } else {
         saveData[19] = 0;
      }

      if(PGame.lightEnabled) {
         saveData[19] = (byte)(saveData[19] + 10);
      } else {
         saveData[19] = (byte)(saveData[19] + 0);
      }

      try {
         int handle = file.open("user.dat");
         file.write(handle, saveData, 0, 20);
         file.close(handle);
      } catch (Exception e) {
      }

      System.gc();
   }

   protected void keyPressed(int keyCode) {
      int mapped = keyCode;
      // after the cheat sequence, keys 1..5 jump to a level
      if(cheatStep == 10 && menuOpen) {
         if(keyCode == KEY_NUM1) {
            nextLevel = 1;
            menuOpen = false;
            return;
         }

         if(keyCode == KEY_NUM2) {
            nextLevel = 2;
            menuOpen = false;
            return;
         }

         if(keyCode == KEY_NUM3) {
            nextLevel = 3;
            menuOpen = false;
            return;
         }

         if(keyCode == KEY_NUM4) {
            nextLevel = 4;
            menuOpen = false;
            return;
         }

         if(keyCode == KEY_NUM5) {
            nextLevel = 5;
            menuOpen = false;
            return;
         }
      }

      // The remap only feeds getGameAction and the key masks; handleMenuKey below still receives
      // the raw keyCode, so digit keys reach the menu unchanged.
      if(mapped == KEY_NUM1 || mapped == KEY_NUM2 || mapped == KEY_NUM3) {
         mapped = -59;
      }

      if(mapped == KEY_NUM4) {
         mapped = -61;
      }

      if(mapped == KEY_NUM5 || mapped == KEY_NUM6) {
         mapped = -62;
      }

      if(mapped == KEY_NUM8) {
         mapped = -60;
      }

      int gameAction = this.getGameAction(mapped);
      // A non-positive result means the key maps to no game action, so no bit is set.
      if(gameAction > 0) {
         keysDown |= 1 << gameAction;
      }

      // When an open menu consumes the key, the pause and exit handling below is skipped.
      if(this.handleMenuKey(keyCode)) {
         return;
      }

      // -1 pauses a running game (action 11) and resumes a paused one (action 10).
      if(keyCode == -1) {
         switch(mode) {
         case MODE_GAME:
            this.menuAction(11);
            Light.setLightOff();
            break;
         case MODE_PAUSED:
            this.menuAction(10);
         }
      }

      // -12 quits the application from the splash or title, and during play returns to the title
      // at the next paint.
      if(keyCode == -12) {
         switch(mode) {
         case MODE_NONE:
         case MODE_TITLE:
            Light.setLightOff();
            PGame.instance.destroyApp(true);
            break;
         case MODE_GAME:
            Light.setLightOff();
            menuOpen = false;
            nextLevel = 0;
            this.clearKeys();
         }
      }

   }

   protected void keyReleased(int keyCode) {
      // Uses the same remap as keyPressed, so a release clears the same bit its press set.
      if(keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
         keyCode = -59;
      }

      if(keyCode == KEY_NUM4) {
         keyCode = -61;
      }

      if(keyCode == KEY_NUM5 || keyCode == KEY_NUM6) {
         keyCode = -62;
      }

      if(keyCode == KEY_NUM8) {
         keyCode = -60;
      }

      int gameAction = this.getGameAction(keyCode);
      if(gameAction > 0) {
         keysDown &= ~(1 << gameAction);
      }

   }

   static void clearKeys() {
      keysDown = 0;
      keysHeld = 0;
      keysPressed = 0;
   }

   static void updateKeys() {
      // keysPressed holds keys down now but not last frame: with FIRE held and FIRE|DOWN now down,
      // only DOWN is pressed; keysHeld then becomes FIRE|DOWN.
      keysPressed = ~keysHeld & keysDown;
      keysHeld = keysDown;
   }

   static boolean isKeyHeld(int gameAction) {
      return (keysHeld & 1 << gameAction) != 0;
   }

   static boolean isKeyPressed(int gameAction) {
      return (keysPressed & 1 << gameAction) != 0;
   }

   /**
    * Delegates to leaveState.
    */
   void endState() {
      this.leaveState();
   }

   int getIndex() {
      return 0;
   }

   public void paint(Graphics graphics) {
      if(menuOpen) {
         // With the menu open, only the menu is drawn; no pending request, key sampling or state
         // update runs.
         this.paintMenu(graphics);
      } else {
         // updateState, setState and the story drawing read this static reference, so it must be
         // set before they run in this paint.
         screen = graphics;
         if(nextLevel != -1) {
            // Raising busy stops run from queuing more repaints while the change is applied.
            busy = true;
            switch(nextLevel) {
            // Level finished: the running segment is added to levelTime and the record is updated
            // before the results are drawn.
            case -2:
               nextLevel = -1;
               levelTime += System.currentTimeMillis() - levelStart;
               // The slot holds minutes then seconds: the default 10:00 is 600 s, so a run of
               // 95000 ms is faster and stores 1 and 35.
               if((saveData[(level - 1) * 2 + 0] * 60 + saveData[(level - 1) * 2 + 1]) * 1000 > levelTime) {
                  saveData[(level - 1) * 2 + 0] = (byte)(levelTime / 1000L / 60L);
                  saveData[(level - 1) * 2 + 1] = (byte)(levelTime / 1000L % 60L);
               }

               totalTime += levelTime;
               saveData[17] = (byte)(totalTime / 1000L / 60L);
               saveData[16] = (byte)(totalTime / 1000L % 60L);
               // Saving level + 1 and the current lives lets the continue action (menu action 1)
               // resume at the next level.
               saveData[15] = (byte)(level + 1);
               saveData[14] = (byte)Player.lives;
               this.saveSettings();
               this.openMenu(0);
               this.leaveState();
               System.gc();
               graphics.setColor(255, 255, 255);
               graphics.fillRect(0, 0, 101, 64);
               graphics.setColor(0, 0, 0);
               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
               graphics.drawString(texts[18], 50, 2, Graphics.HCENTER | Graphics.TOP);
               graphics.drawString(texts[19], 50, 22, Graphics.HCENTER | Graphics.TOP);
               graphics.drawString(texts[20], 50, 42, Graphics.HCENTER | Graphics.TOP);
               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
               // Times are drawn as m:ss: 95 s gives 95 / 60 = 1 and 35 split into 3 and 5, so
               // "1:35"; 65 s gives "1:05".
               int levelSeconds = (int)levelTime / 1000;
               graphics.drawString((levelSeconds / 60) + ":" + (levelSeconds % 60 / 10) + (levelSeconds % 60 % 10), 50, 12, Graphics.HCENTER | Graphics.TOP);
               int bestSeconds = saveData[(level - 1) * 2 + 0] * 60 + saveData[(level - 1) * 2 + 1];
               graphics.drawString((bestSeconds / 60) + ":" + (bestSeconds % 60 / 10) + (bestSeconds % 60 % 10), 50, 32, Graphics.HCENTER | Graphics.TOP);
               int totalSeconds = (int)totalTime / 1000;
               graphics.drawString((totalSeconds / 60) + ":" + (totalSeconds % 60 / 10) + (totalSeconds % 60 % 10), 50, 52, Graphics.HCENTER | Graphics.TOP);
               this.openMenu(0);
               ++level;
               System.gc();

               try {
                  // The results stay on screen for three seconds while this paint call sleeps.
                  Thread.sleep(3000L);
               } catch (Exception e) {
               }

               // level was raised above, so the story for the next level is shown; after level 4
               // this is the closing story of level 5.
               this.setState(2);
               break;
            // Request 0 returns to the title.
            case 0:
               nextLevel = -1;
               this.setState(1);
               break;
            // A positive request, from the new-game, continue or numbered-key path, becomes the
            // current level and starts with its story.
            default:
               this.openMenu(0);
               level = nextLevel;
               nextLevel = -1;
               this.setState(2);
            }

            // Clearing the keys keeps a press made before the change from acting in the new state.
            this.clearKeys();
         }

         // While paused, the pause screen already in ResourceLoader.screenImage is shown as is; keys are not
         // sampled and the state does not advance.
         if(mode == MODE_PAUSED) {
            // ResourceLoader.screenImage already holds the pause screen drawn by menuAction(11).
            graphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         } else {
            this.updateKeys();
            if(this.state != -1) {
               this.updateState();
            }

            // With the menu closed, paintMenu only draws the corner arrow when a menu row is
            // active.
            this.paintMenu(graphics);
         }
      }
   }

   /**
    * Paces frames at 100 ms, so at most ten repaints a second; fps receives the count of repaints
    * requested in the last full second.
    */
   public void run() {
      int frames = 0;
      int counted = 0;
      long secondStart = System.currentTimeMillis();

      while(true) {
         long now = System.currentTimeMillis();
         // The deadline is taken before the repaint request, so the time spent requesting it
         // counts toward the 100 ms slot.
         long frameEnd = now + 100L;
         if(!busy && !menuOpen) {
            PGame.gameLoop.repaint();
            long current = System.currentTimeMillis();
            // Once a second has passed, fps takes the count and counting restarts from the current
            // time.
            if(current - secondStart >= 1000L) {
               fps = counted;
               counted = 0;
               secondStart = current;
            }

            ++counted;
            ++frames;
         }

         Thread.yield();

         // busy-wait until the 100 ms frame slot is over
         for(; now <= frameEnd; now = System.currentTimeMillis()) {
         }
      }
   }

   void setState(int newState) {
      // busy stays raised until the end of this method, so run does not repaint a half-loaded
      // state.
      busy = true;
      // leaveState sets state back to -1, so a state is left only once.
      if(this.state != -1) {
         this.leaveState();
         System.gc();
      }

      this.state = newState;
      switch(this.state) {
      // State 0: the splash map is loaded once and kept; leaveState has no cleanup for state 0, so
      // state 1 reuses this map object.
      case 0:
         this.openMenu(0);
         if(this.map == null) {
            this.map = new TileMap();
            this.map.loadMap("/Limit.dat");
            this.map.cameraX = 0;
            this.map.cameraY = 0;
         }

         // repaint and serviceRepaints draw the first frame at once through paint and updateState,
         // even though busy is set.
         this.repaint();
         this.serviceRepaints();
         this.titleTime = System.currentTimeMillis();
         this.splashEnd = System.currentTimeMillis() + 3000L;
         // The 24x8 menu sprite is built only when no player exists yet, from 24 bytes read from
         // menu_sprite.bin.
         if(Player.instance == null) {
            System.gc();
            Player.despawn();
            this.menuImage = Image.createImage(24, 8);
            this.menuSprite = new ExtendedImage(this.menuImage);
            ResourceLoader.openResource("/menu_sprite.bin");
            this.menuSprite.setPixels(ResourceLoader.readByteArray(24), 0, 0, 24, 8);
            ResourceLoader.closeResource();
         }
         break;
      // State 1, the title: the title map is shown and the title menu opens with the title music.
      case 1:
         this.map.loadMap("/Title.dat");
         this.map.cameraX = 0;
         this.map.cameraY = 0;
         mode = MODE_TITLE;
         // After the closing story titleTime lies 2.5 s ahead, so the closing screen stays visible
         // until then.
         if(level == 5) {
            while(this.titleTime > System.currentTimeMillis()) {
            }
         }

         this.repaint();
         this.serviceRepaints();
         busy = false;
         this.openMenu(1);
         this.playMusic("title.mid", 1);
         break;
      // State 2, the story: level 1 uses its own map, and other levels use one room map with a
      // different princess actor.
      case 2:
         if(level == 1) {
            this.map.loadMap("/Vizir.dat");
         } else {
            this.map.loadMap("/Chambre.dat");
            System.gc();
            Actor princess = new Actor();
            if(level == 2) {
               princess.load(this.map, "/Princess1.dat");
            }

            if(level == 3) {
               princess.load(this.map, "/Princess2.dat");
            }

            if(level == 4) {
               princess.load(this.map, "/Princess3.dat");
            }

            if(level == 5) {
               princess.load(this.map, "/Princess4.dat");
            }

            // Actor positions are 8.8 fixed point, so these are pixel 50 and 64.
            princess.worldX = 12800;
            princess.worldY = 16384;
         }

         this.map.cameraX = 0;
         this.map.cameraY = 0;
         this.playMusic("story.mid", 1);
         // Level 1 gives entry 25 and level 5 entry 29; the page drawing in updateState walks this
         // string with storyPos.
         this.storyText = texts[24 + level];
         this.storyLength = this.storyText.length();
         this.storyPos = 0;
         mode = MODE_STORY;
         this.storyTick = 0;
         this.storyOffset = 0;
         this.storyPhase = 0;
         break;
      // State 3, play: the level's map and objects are built, then the camera limits are computed
      // before startLevel places the camera.
      case 3:
         switch(level) {
         case 1:
            this.loadLevel1();
            break;
         case 2:
            this.loadLevel2();
            break;
         case 3:
            this.loadLevel3();
            break;
         case 4:
            this.loadLevel4();
            break;
         default:
            // A level outside 1 to 4 has no map, so the request sends the game back to the title
            // on the next paint.
            nextLevel = 0;
         }

         if(level >= 1 && level <= 4) {
            // The shift binds looser than the subtraction: a map 60 tiles wide gives (480 - 101)
            // << 8 = 97024, the largest left edge that keeps 101 pixels on the map.
            this.maxScrollX = this.map.mapWidth * 8 - 101 << 8;
            this.maxScrollY = this.map.mapHeight * 8 - 64 << 8;
            this.startLevel();
         }

         mode = MODE_GAME;
         if(PGame.lightEnabled) {
            Light.setLightOn();
         } else {
            Light.setLightOff();
         }

         // The life gauge is added back only for play; leaveState removes it again.
         ResourceLoader.objectManager.addObject(Actor.lifeGauge.sprite);
         this.openMenu(2);
         // The level clock starts from zero here; pauses and restarts add to levelTime from this
         // point.
         levelTime = 0L;
         levelStart = System.currentTimeMillis();
         break;
      // State 4, legal splash: drawn once here, then updateState waits for splashEnd and moves to
      // the title.
      case 4:
         this.map.dispose();
         this.map.loadMap("/LegalsM50.dat");
         this.map.updateView();
         ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
         screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         this.titleTime = System.currentTimeMillis() + 1000L;
         this.splashEnd = System.currentTimeMillis() + 3000L;
      }

      System.gc();
      busy = false;
      this.tick = 0;
   }

   void leaveState() {
      switch(this.state) {
      case 1:
         // Closing the title menu keeps its keys from acting in the next state.
         this.openMenu(0);
         this.map.dispose();
         break;
      case 2:
         this.storyText = null;
         this.storyLength = 0;
         this.storyPos = 0;
         this.map.dispose();
         break;
      case 3:
         // Play cleanup removes the gauge and player sprites and drops the static object
         // references before the next state builds its own.
         ResourceLoader.objectManager.deleteObject(Actor.lifeGauge.sprite);
         if(this.map != null) {
            this.map.dispose();
         }

         ResourceLoader.objectManager.deleteObject(Player.instance.sprite);
         Spikes.spikesInstance = null;
         Switch.instance = null;
         Grille.instance = null;
         break;
      case 4:
         this.map.dispose();
      }

      // Marks that no state is active, so setState will not leave it a second time.
      this.state = -1;
   }

   void updateState() {
      // In state 2 this holds the number of text lines drawn this frame; the end test after the
      // switch relies on it staying 0 on frames with no page.
      int progress = 0;
      switch(this.state) {
      case 0:
         System.currentTimeMillis();
         // State 0 draws the splash map each frame; the state changes only when another call sets
         // a new one.
         this.map.updateView();
         ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
         screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         System.gc();
         break;
      case 1:
         this.map.updateView();
         ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
         screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         // Bit 3 of the counter gives a blink: the sprite is shown for 8 frames and hidden for the
         // next 8.
         if((this.blinkCounter++ & 8) != 0) {
            this.menuSprite.blitToScreen(80, 51);
         }
         break;
      case 2:
         switch(this.storyPhase) {
         case 0:
            // For the first 30 frames the view stays still; pressing DOWN in that time skips the
            // wait.
            if(this.storyTick < 30 && isKeyPressed(DOWN)) {
               this.storyTick = 30;
            }

            int delay = this.storyTick - 30;
            if(delay < 0) {
               delay = 0;
            }

            // The camera then moves 4 pixels per frame: storyTick 40 gives delay 10 and progress
            // 40, so cameraY is 40 << 8 = 10240, and the scroll stops at 64 pixels after 16
            // frames.
            progress = delay * 4;
            if(progress > 64) {
               progress = 64;
            }

            this.map.cameraX = 0;
            this.map.cameraY = progress << 8;
            this.map.updateView();
            ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
            screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            // Phase 1 starts with storyTick 0, which the increment after the switch makes 1, so
            // the first page is drawn on the next frame.
            if(progress == 64) {
               this.storyTick = 0;
               this.storyPhase = 1;
            }
            break;
         case 1:
            // The mask covers UP, LEFT, RIGHT and DOWN. Any of these rounds storyTick up to the
            // next multiple of 64, and 0xFFFC0 clears the low six bits. The increment below then
            // makes the next page draw on the following frame; otherwise each page lasts 64
            // frames.
            if((keysPressed & (1 << UP | 1 << LEFT | 1 << RIGHT | 1 << DOWN)) != 0) {
               this.storyTick = this.storyTick + 64 & 0xFFFC0;
            }

            // Pages are drawn only when storyTick is 1 modulo 64: ticks 1, 65, 129 and so on,
            // about 6.4 s apart at the 100 ms frame pace.
            if((this.storyTick & 63) == 1) {
               this.map.updateView();
               ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
               Graphics bufferGraphics = ResourceLoader.screenImage.getGraphics();
               Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
               char ch = 0;
               bufferGraphics.setColor(0, 0, 0);
               // The old page is cleared with a black band of six text lines before white text is
               // drawn.
               bufferGraphics.fillRect(0, 9, 101, 6 * font.getHeight());
               bufferGraphics.setColor(255, 255, 255);
               bufferGraphics.setFont(font);

               // word-wrap up to six lines; '\n' ends a line, '#' ends the page
               for(progress = 0; progress < 6 && this.storyPos < this.storyLength; ++progress) {
                  int lineX = 0;

                  // A line holds words until it passes 100 pixels or the text ends.
                  while(lineX < 100 && this.storyPos < this.storyLength) {
                     int wordStart = this.storyPos;
                     String word = "";

                     // Collects characters up to the next separator, which is left in ch for the
                     // checks below.
                     while(this.storyPos < this.storyLength) {
                        ch = this.storyText.charAt(this.storyPos);
                        if(ch == '\n' || ch == ' ' || ch == '#') {
                           break;
                        }

                        word += ch;
                        ++this.storyPos;
                     }

                     int wordWidth = font.stringWidth(word);
                     // A space is consumed here so the next word starts after it; '\n' and '#' are
                     // consumed only after the word is drawn.
                     if(ch == ' ') {
                        ++this.storyPos;
                     }

                     // A word that does not fit rewinds storyPos to its start, so it begins the
                     // next line.
                     if(lineX + wordWidth > 100) {
                        this.storyPos = wordStart;
                        break;
                     }

                     bufferGraphics.drawString(word, lineX, 1 + progress * font.getHeight(), Graphics.LEFT | Graphics.TOP);
                     // The next word starts one space width after this one.
                     lineX += wordWidth + font.stringWidth(" ");
                     if(ch == '\n') {
                        ++this.storyPos;
                        break;
                     }

                     if(ch == '#') {
                        ++this.storyPos;
                        progress = 6;
                        break;
                     }
                  }
               }

               // The finished page is copied from the off-screen buffer to the screen in one draw.
               screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
         }

         ++this.storyTick;
         // The story ends in the first page slot after the text is used up, since no line is drawn
         // and progress stays 0, or at once when FIRE is pressed.
         if(this.storyPos == this.storyLength && progress == 0 && (this.storyTick & 63) == 1 || isKeyPressed(FIRE)) {
            this.map.cameraX = 0;
            this.map.cameraY = 1024;
            this.map.updateView();
            ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            screen.setFont(font);
            // Levels 1 to 4 show the map 4 pixels down with a black band for the prompt; level 5
            // shows texts[21] on black.
            if(level < 5) {
               screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
               screen.setColor(0, 0, 0);
               screen.fillRect(0, 64 - font.getHeight() - 1, 101, font.getHeight() + 1);
               screen.setColor(255, 255, 255);
            } else {
               screen.setColor(0, 0, 0);
               screen.fillRect(0, 0, 101, 80);
               screen.setColor(255, 255, 255);
               screen.drawString(texts[21], 50, 25, Graphics.HCENTER | Graphics.TOP);
            }

            screen.drawString(texts[22], 50, 64, Graphics.HCENTER | Graphics.BOTTOM);
            // The screen drawn above stays visible while setState loads the level, or, after level
            // 5, while setState(1) waits out titleTime.
            if(level != 5) {
               this.setState(3);
            } else {
               this.titleTime = System.currentTimeMillis() + 2500L;
               this.setState(1);
            }
         }
         break;
      case 3:
         // The first update runs the door check and camera before a possible restart.
         this.updateCamera();
         // A respawn or a restart request from menu action 12 rebuilds the level in place without
         // leaving the state.
         if(Player.instance.isRespawning() || restartLevel) {
            this.startLevel();
         }

         this.map.updateNearbyActors();
         // The second update uses the player's position as it stands after updateNearbyActors, so
         // the drawn view matches this frame.
         this.updateCamera();
         this.map.updateView();
         ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
         screen.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
         break;
      case 4:
         // The splash stays until splashEnd, three seconds after state 4 was entered.
         if(this.splashEnd < System.currentTimeMillis()) {
            this.setState(1);
         }
      }

   }

   /**
    * Coordinates are in pixels. The created objects are not kept here; leaveState clears
    * Spikes.spikesInstance, Switch.instance and Grille.instance.
    */
   void loadLevel1() {
      this.map.loadMap("/Level_01.dat");
      // doorX and doorY are kept for the door check in updateCamera; the Door object receives the
      // same point.
      this.doorX = 308;
      this.doorY = 83;
      this.door = new Door(this.map, this.doorX, this.doorY);
      new Spikes(this.map, 130, 136, false);
      new Spikes(this.map, 213, 112, false);
      Player.spawn(this.map, 48, 123);
   }

   void loadLevel2() {
      this.map.loadMap("/Level_02.dat");
      this.doorX = 460;
      this.doorY = 75;
      this.door = new Door(this.map, this.doorX, this.doorY);
      new Spikes(this.map, 237, 80, true);
      new Spikes(this.map, 296, 104, false);
      new Spikes(this.map, 328, 104, false);
      // The Switch is passed to the Grille in an array, which is how each Grille receives its
      // switch.
      Switch gate = new Switch(this.map, 127, 55, true);
      new Grille(this.map, 155, 56, new Switch[]{gate}, 3);
      Player.spawn(this.map, 48, 75);
   }

   void loadLevel3() {
      this.map.loadMap("/Level_03.dat");
      this.doorX = 692;
      this.doorY = 51;
      this.door = new Door(this.map, this.doorX, this.doorY);
      new Spikes(this.map, 136, 128, false);
      new Spikes(this.map, 216, 128, false);
      new Spikes(this.map, 248, 128, true);
      new Jaws(this.map, 520, 80);
      Switch gate = new Switch(this.map, 416, 79, true);
      new Grille(this.map, 483, 80, new Switch[]{gate}, 7);
      Player.spawn(this.map, 48, 75);
   }

   void loadLevel4() {
      this.map.loadMap("/Level_04.dat");
      this.doorX = 444;
      this.doorY = 267;
      this.door = new Door(this.map, this.doorX, this.doorY);
      new Spikes(this.map, 109, 272, false);
      new Spikes(this.map, 125, 176, true);
      new Spikes(this.map, 200, 176, true);
      new Jaws(this.map, 336, 104);
      new Jaws(this.map, 384, 152);
      new Jaws(this.map, 176, 272);
      // gate is reused for each pair, so each Grille receives the Switch created just before it.
      Switch gate = new Switch(this.map, 192, 55, true);
      new Grille(this.map, 219, 56, new Switch[]{gate}, 10);
      gate = new Switch(this.map, 224, 103, true);
      new Grille(this.map, 363, 104, new Switch[]{gate}, 10);
      gate = new Switch(this.map, 432, 151, true);
      new Grille(this.map, 267, 128, new Switch[]{gate}, 12);
      gate = new Switch(this.map, 32, 199, true);
      new Grille(this.map, 219, 200, new Switch[]{gate}, 15);
      gate = new Switch(this.map, 80, 271, true);
      new Grille(this.map, 363, 271, new Switch[]{gate}, 20);
      gate = new Switch(this.map, 336, 271, true);
      new Grille(this.map, 379, 272, new Switch[]{gate}, 20);
      new Potion(this.map, 348, 75);
      Player.spawn(this.map, 48, 75);
   }

   void startLevel() {
      // Clearing the request first keeps a restart from repeating on the next frame.
      restartLevel = false;
      System.gc();
      // A player out of lives gets 3 back when the level restarts.
      if(Player.lives <= 0) {
         Player.lives = 3;
      }

      this.map.resetActors();
      // -1 lets updateCamera jump straight to the player instead of moving at most 4 pixels.
      this.lastScrollY = -1;
      this.map.updateActors();
      this.updateCamera();
      // Actors are placed and the camera set before drawing, so the first frame shows the start
      // position.
      this.map.drawActors();
      System.gc();
      this.playMusic("start.mid", 1);
   }

   // Positions are 8.8 fixed point; the camera follows the player and moves at most 4 pixels vertically per frame.
   void updateCamera() {
      int playerX = Player.instance.worldX;
      int playerY = Player.instance.worldY;
      // The door rises only while it is hidden and the player is strictly within 4 pixels of
      // the door on both axes.
      if((this.door.flags & Actor.FLAG_HIDDEN) != 0 && this.doorX - 4 << 8 < playerX && this.doorX + 4 << 8 > playerX && this.doorY - 4 << 8 < playerY && this.doorY + 4 << 8 > playerY) {
         // Unlocking starts the end music; the check runs only while the door is hidden.
         this.door.unlock();
         this.playMusic("end.mid", 1);
      }

      // 12800 is 50 pixels, so the player sits about mid-screen horizontally; 300 px gives 76800 -
      // 12800 = 64000 before clamping.
      int scrollX = playerX - 12800;
      if(scrollX < 0) {
         scrollX = 0;
      }

      if(scrollX > this.maxScrollX) {
         scrollX = this.maxScrollX;
      }

      // 10240 is 40 pixels above the player; the top edge stays at least 6 pixels (1536) into the
      // map.
      int scrollY = playerY - 10240;
      if(scrollY < 1536) {
         scrollY = 1536;
      }

      // The upper limit is applied after the lower one, so on a map under 70 pixels tall
      // maxScrollY wins.
      if(scrollY > this.maxScrollY) {
         scrollY = this.maxScrollY;
      }

      // 1024 is 4 pixels: with lastScrollY 20480 and a target of 30720, scrollY becomes 21504 this
      // frame.
      if(this.lastScrollY != -1) {
         if(scrollY < this.lastScrollY - 1024) {
            scrollY = this.lastScrollY - 1024;
         }

         if(scrollY > this.lastScrollY + 1024) {
            scrollY = this.lastScrollY + 1024;
         }
      }

      this.lastScrollY = scrollY;
      // The map's cameraX takes the horizontal scroll and cameraY the vertical; playSound reads
      // them the same way.
      this.map.cameraX = scrollX;
      this.map.cameraY = scrollY;
   }

   void openMenu(int menu) {
      // The -1 end marker is not an item: menu 1 has seven entries and six items. Row 0 gives size
      // 0, which hides the menu.
      menuSize = (byte)(menus[menu].length - 1);
      // The end marker is copied too.
      System.arraycopy(menus[menu], 0, menuItems, 0, menus[menu].length);
      if(menuSize > 0) {
         // Opening a real menu drops any pending level request; row 0 leaves it as it was.
         nextLevel = -1;
         // The options row shows for each setting the action that toggles its current value: with
         // sound on, item 0 becomes action 4, which switches it off.
         if(menu >= 4) {
            if(PGame.soundEnabled) {
               menuItems[0] = 4;
            }

            if(PGame.lightEnabled) {
               menuItems[1] = 2;
            }

            if(PGame.vibrationEnabled) {
               menuItems[2] = 6;
            }
         }

         menuId = (byte)menu;
         // The arrow and check images are created once and kept in static fields for later menus.
         if(arrowImage == null) {
            byte[] arrowPixels = new byte[]{0, 127, 62, 28, 8};
            arrowImage = Image.createImage(8, 5);
            arrowSprite = new ExtendedImage(arrowImage);
            arrowSprite.setPixels(arrowPixels, 0, 0, 8, 5);

            try {
               tickOn = Image.createImage("tickon.png");
               tickOff = Image.createImage("tickoff.png");
            } catch (Exception e) {
               System.out.println(e);
            }
         }
      }

   }

   boolean handleMenuKey(int keyCode) {
      // Returns true when the key was consumed, so keyPressed skips its own handling.
      if(menuSize <= 0) {
         return false;
      } else if(menuOpen) {
         // digit keys in the menu feed the 2-5-8-4-6 cheat sequence
         if(cheatStep != 10 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            switch(cheatStep) {
            case 0:
               if(keyCode == KEY_NUM2) {
                  cheatStep += 2;
                  return true;
               }
               break;
            case 2:
               if(keyCode == KEY_NUM5) {
                  cheatStep += 2;
                  return true;
               }
               break;
            case 4:
               if(keyCode == KEY_NUM8) {
                  cheatStep += 2;
                  return true;
               }
               break;
            case 6:
               if(keyCode == KEY_NUM4) {
                  cheatStep += 2;
                  return true;
               }
               break;
            case 8:
               if(keyCode == KEY_NUM6) {
                  cheatStep += 2;
                  // The last digit closes the menu, so the numbered keys in keyPressed apply only
                  // after the menu is opened again.
                  menuOpen = false;
                  this.repaint();
                  this.serviceRepaints();
                  return true;
               }
            }

            cheatStep = 0;
            return true;
         } else {
            switch(keyCode) {
            // -62 and -4 run the highlighted item.
            case -62:
            case -4:
               this.menuAction(menuItems[menuCursor]);
               break;
            // These keys go back: from the options menu to the menu that opened it, with the
            // cursor on the options item (index 4 in the title row, 3 in the play rows); otherwise
            // they resume a game or redraw the pause screen.
            case -61:
            case -12:
            case -1:
               switch(mode) {
               case MODE_TITLE:
                  if(menuId == 4) {
                     menuOpen = true;
                     menuCursor = 4;
                     this.openMenu(1);
                  } else {
                     menuOpen = false;
                  }
                  break;
               case MODE_GAME:
               case MODE_PAUSED:
                  if(menuId == 4) {
                     menuCursor = 3;
                     menuOpen = true;
                     if(mode == MODE_GAME) {
                        this.openMenu(2);
                     } else {
                        this.openMenu(3);
                     }
                  } else if(mode == MODE_GAME) {
                     this.menuAction(10);
                  } else {
                     // levelStart is reset because action 11 adds the time since levelStart, and
                     // that time was already counted when the game paused.
                     levelStart = System.currentTimeMillis();
                     this.menuAction(11);
                  }
               }

               this.clearKeys();
               break;
            // -60 moves down and -59 up, both wrapping: in a six-item menu, down from 5 goes to 0
            // and up from 0 goes to 5.
            case -60:
               ++menuCursor;
               if(menuCursor >= menuSize) {
                  menuCursor = 0;
               }
               break;
            case -59:
               --menuCursor;
               if(menuCursor < 0) {
                  menuCursor = (byte)(menuSize - 1);
               }
            }

            // Menu changes are drawn at once, since run does not repaint while the menu is open.
            this.repaint();
            this.serviceRepaints();
            return true;
         }
      } else if(keyCode == -4) {
         // With the menu closed, -4 opens it at the first item; false lets keyPressed go on,
         // though -4 has no further handling there.
         Light.setLightOff();
         menuOpen = true;
         menuCursor = 0;
         this.repaint();
         this.serviceRepaints();
         return false;
      } else {
         return false;
      }
   }

   void paintMenu(Graphics graphics) {
      if(menuSize > 0) {
         if(menuOpen) {
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, 101, 64);
            graphics.setColor(0);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.drawString(texts[0], 49, 0, Graphics.HCENTER | Graphics.TOP);
            graphics.drawLine(0, 10, 101, 10);
            // Only the options row has three items, so it is drawn as three rows with check
            // images.
            if(menuSize == 3) {
               // options menu: three check boxes
               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, menuCursor == 0?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
               graphics.drawString(texts[menuItems[0] + 1], 16, 14, Graphics.LEFT | Graphics.TOP);
               graphics.drawImage(PGame.soundEnabled?tickOn:tickOff, 8, 13, Graphics.LEFT | Graphics.TOP);
               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, menuCursor == 1?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
               graphics.drawString(texts[menuItems[1] + 1], 16, 26, Graphics.LEFT | Graphics.TOP);
               graphics.drawImage(PGame.lightEnabled?tickOn:tickOff, 8, 25, Graphics.LEFT | Graphics.TOP);
               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, menuCursor == 2?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
               graphics.drawString(texts[menuItems[2] + 1], 16, 38, Graphics.LEFT | Graphics.TOP);
               graphics.drawImage(PGame.vibrationEnabled?tickOn:tickOff, 8, 37, Graphics.LEFT | Graphics.TOP);
               // The highlight follows the cursor in 12-pixel steps: cursor 1 gives y 24, around
               // the second row.
               graphics.drawRoundRect(0, 12 + menuCursor * 12, 100, 12, 8, 8);
               graphics.drawRoundRect(0, 12 + menuCursor * 12, 101, 13, 10, 10);
            } else {
               // The other menus show the current item in the middle with its wrapped neighbours
               // above and below: cursor 0 in a six-item menu shows items 5, 0 and 1.
               this.prevItem = menuCursor - 1;
               this.curItem = menuCursor;
               this.nextItem = menuCursor + 1;
               if(this.prevItem < 0) {
                  this.prevItem = menuSize - 1;
               }

               if(this.nextItem >= menuSize) {
                  this.nextItem = 0;
               }

               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
               // In a one-item menu all three indices are 0, so only the bold middle line is
               // drawn.
               if(this.prevItem != this.curItem || this.curItem != this.nextItem) {
                  graphics.drawString(texts[menuItems[this.prevItem] + 1], 8, 14, Graphics.LEFT | Graphics.TOP);
                  graphics.drawString(texts[menuItems[this.nextItem] + 1], 8, 38, Graphics.LEFT | Graphics.TOP);
               }

               graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
               graphics.drawString(texts[menuItems[this.curItem] + 1], 8, 26, Graphics.LEFT | Graphics.TOP);
               graphics.drawRoundRect(0, 24, 100, 12, 8, 8);
               graphics.drawRoundRect(0, 24, 101, 13, 10, 10);
            }

            // The bottom strip shows texts[15] and texts[17] in black boxes at the left and right.
            graphics.setColor(0);
            graphics.fillRect(0, 51, 44, 13);
            graphics.fillRect(57, 51, 44, 13);
            graphics.setColor(0xFFFFFF);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString(texts[15], 22, 64, Graphics.HCENTER | Graphics.BOTTOM);
            graphics.drawString(texts[17], 79, 64, Graphics.HCENTER | Graphics.BOTTOM);
         } else if(arrowImage != null) {
            // With the menu closed, an arrow sits in the bottom-right corner.
            graphics.drawImage(arrowImage, 101, 64, Graphics.RIGHT | Graphics.BOTTOM);
         }
      }

   }

   void menuAction(int action) {
      // Each case runs one menu item code from menus; toggles store the new setting at once and
      // swap the item to its opposite code, and every path ends by clearing the keys.
      switch(action) {
      // New game: level 1 with 3 lives and zero total time, started by paint through nextLevel.
      case 0:
         menuOpen = false;
         Player.lives = 3;
         totalTime = 0L;
         nextLevel = 1;
         Light.setLightOn();
         break;
      // Continue restores lives, total time and level from saveData.
      case 1:
         menuOpen = false;
         Player.lives = saveData[14];
         // The total is saved as minutes and seconds: 3 and 20 give (180 + 20) * 1000 = 200000 ms.
         totalTime = (saveData[17] * 60 + saveData[16]) * 1000;
         nextLevel = saveData[15];
         Light.setLightOn();
         break;
      case 2:
         PGame.lightEnabled = false;
         this.saveSettings();
         menuItems[1] = 3;
         this.repaint();
         this.serviceRepaints();
         break;
      case 3:
         PGame.lightEnabled = true;
         this.saveSettings();
         menuItems[1] = 2;
         this.repaint();
         this.serviceRepaints();
         break;
      case 4:
         PGame.soundEnabled = false;
         this.saveSettings();
         // Turning sound off stops the current music; playMusic and playSound check the flag
         // before playing.
         if(this.music != null) {
            this.music.stop();
         }

         menuItems[0] = 5;
         this.repaint();
         this.serviceRepaints();
         break;
      case 5:
         PGame.soundEnabled = true;
         this.saveSettings();
         menuItems[0] = 4;
         this.repaint();
         this.serviceRepaints();
         break;
      case 6:
         PGame.vibrationEnabled = false;
         this.saveSettings();
         menuItems[2] = 7;
         this.repaint();
         this.serviceRepaints();
         break;
      case 7:
         PGame.vibrationEnabled = true;
         this.saveSettings();
         menuItems[2] = 6;
         this.repaint();
         this.serviceRepaints();
         break;
      // Help and about close the menu and show an Alert that returns to this canvas when
      // dismissed.
      case 8:
         menuOpen = false;
         Alert helpAlert = new Alert(texts[0]);
         // The help text stays until dismissed; the about text closes after 35 s.
         helpAlert.setTimeout(Alert.FOREVER);
         helpAlert.setString(texts[23]);
         Display.getDisplay(PGame.instance).setCurrent(helpAlert, this);
         break;
      case 9:
         menuOpen = false;
         Alert aboutAlert = new Alert(texts[0]);
         aboutAlert.setTimeout(35000);
         aboutAlert.setString(texts[24] + " " + PGame.instance.getAppProperty("MIDlet-Version"));
         Display.getDisplay(PGame.instance).setCurrent(aboutAlert, this);
         break;
      case 10:
         // On the title this item reopens the title menu at index 4.
         if(mode == MODE_TITLE) {
            menuOpen = true;
            menuCursor = 4;
            this.openMenu(1);
            break;
         }

         // levelStart is reset so the paused span is not counted; a running level first adds the
         // time it has run.
         menuOpen = false;
         System.gc();
         // Only a running game adds elapsed time; a paused game added it when it paused.
         if(mode == MODE_GAME) {
            levelTime += System.currentTimeMillis() - levelStart;
         }
         mode = MODE_GAME;
         levelStart = System.currentTimeMillis();
         if(PGame.lightEnabled) {
            Light.setLightOn();
         } else {
            Light.setLightOff();
         }

         this.openMenu(2);
         break;
      case 11:
         menuOpen = false;
         System.gc();
         Light.setLightOff();
         mode = MODE_PAUSED;
         // Play time so far moves into levelTime. The pause screen is drawn into ResourceLoader.screenImage,
         // which paint shows while mode is MODE_PAUSED.
         levelTime += System.currentTimeMillis() - levelStart;
         Graphics graphics = ResourceLoader.screenImage.getGraphics();
         graphics.setClip(0, 0, 101, 64);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(0, 0, 101, 64);
         graphics.setColor(0, 0, 0);
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         graphics.drawString(texts[0], 50, 0, Graphics.HCENTER | Graphics.TOP);
         graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.drawString("- " + texts[11] + " -", 50, 12, Graphics.HCENTER | Graphics.TOP);
         // The seconds are formatted as in paint: 125 s becomes "2:05".
         int levelSeconds = (int)levelTime / 1000;
         graphics.drawString(texts[18], 50, 24, Graphics.HCENTER | Graphics.TOP);
         graphics.drawString((levelSeconds / 60) + ":" + (levelSeconds % 60 / 10) + (levelSeconds % 60 % 10), 50, 33, Graphics.HCENTER | Graphics.TOP);
         // The total shown includes the current level, while totalTime itself is raised only when
         // a level ends.
         int totalSeconds = levelSeconds + (int)totalTime / 1000;
         graphics.drawString(texts[20], 50, 44, Graphics.HCENTER | Graphics.TOP);
         graphics.drawString((totalSeconds / 60) + ":" + (totalSeconds % 60 / 10) + (totalSeconds % 60 % 10), 50, 53, Graphics.HCENTER | Graphics.TOP);
         // The arrow is drawn into the pause image, since paint shows only that image while
         // paused.
         graphics.drawImage(arrowImage, 101, 64, Graphics.RIGHT | Graphics.BOTTOM);
         this.openMenu(3);
         break;
      case 12:
         menuOpen = false;
         Player.lives = 3;
         // Restart adds 300000 ms (5 minutes) to the level clock and restarts it from now. The
         // rebuild happens on the next frame through restartLevel.
         levelTime += 300000L;
         levelStart = System.currentTimeMillis();
         mode = MODE_GAME;
         if(PGame.lightEnabled) {
            Light.setLightOn();
         }

         restartLevel = true;
         break;
      case 13:
         // Returns to the title on the next paint.
         menuOpen = false;
         nextLevel = 0;
         break;
      case 14:
         menuOpen = false;
         PGame.instance.destroyApp(true);
         break;
      case 15:
         // Opens the options menu at the first row.
         menuCursor = 0;
         menuOpen = true;
         this.openMenu(4);
      }

      // Clearing the keys keeps the key that chose the action from also acting in the game.
      this.clearKeys();
   }

   void playMusic(String name, int loops) {
      if(PGame.soundEnabled) {
         System.gc();
         // The previous player is stopped before a new one is created, so only one music track
         // plays.
         if(this.music != null) {
            this.music.stop();
         }

         try {
            this.music = (NativePlayer)Manager.createPlayer(name);
            this.music.start();
            // The loop count is set after start; with sound off, nothing is stopped or started
            // here.
            this.music.setLoopCount(loops);
         } catch (Exception e) {
         }

      }
   }

   void loadSounds() {
      // One try covers all seven players: if one creation throws, it and the later entries stay
      // null.
      try {
         this.sounds[0] = (NativePlayer)Manager.createPlayer("bodyfall2.wav");
         this.sounds[1] = (NativePlayer)Manager.createPlayer("jaws.wav");
         this.sounds[2] = (NativePlayer)Manager.createPlayer("jaws2.wav");
         this.sounds[3] = (NativePlayer)Manager.createPlayer("dalle.wav");
         this.sounds[4] = (NativePlayer)Manager.createPlayer("potion.wav");
         this.sounds[5] = (NativePlayer)Manager.createPlayer("grid.wav");
         this.sounds[6] = (NativePlayer)Manager.createPlayer("grid2.wav");
      } catch (Exception e) {
      }

   }

   void prefetchSound(int index) {
      // A bit per index in soundsPrefetched; the bit is set even when prefetch throws, so a failed
      // prefetch is not tried again.
      if((this.soundsPrefetched & (1 << index)) == 0L) {
         try {
            this.sounds[index].prefetch();
         } catch (Exception e) {
         }

         this.soundsPrefetched |= (1 << index);
      }

   }

   // plays a sound only when its source position is near the visible area
   void playSound(int index, int x, int y) {
      if(PGame.soundEnabled) {
         // Positions are 8.8 fixed point, like the camera. The window reaches 16 pixels past each
         // side of the 101-pixel view (4096 and 29952 = 117 << 8) and 24 pixels above and below
         // the 64-pixel view (6144 and 22528 = 88 << 8).
         int left = this.map.cameraX - 4096;
         int right = this.map.cameraX + 29952;
         int top = this.map.cameraY - 6144;
         int bottom = this.map.cameraY + 22528;
         if(x >= left && x <= right && y >= top && y <= bottom) {
            this.prefetchSound(index);

            // Stop, rewind and start are in separate try blocks, so a failure in one step does not
            // skip the others, and a sound already playing restarts from the beginning.
            try {
               this.sounds[index].stop();
            } catch (Exception e) {
            }

            try {
               this.sounds[index].setMediaTime(0L);
            } catch (Exception e) {
            }

            try {
               this.sounds[index].start();
            } catch (Exception e) {
            }

         }
      }
   }

}
