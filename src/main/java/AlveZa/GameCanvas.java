/*
 * Runs the whole game on one canvas: the title menu, the story pages, the playable levels, the
 * pause and result screens, the save file and the sounds. Key events only set bits in keysHeld.
 * The run() thread asks for a repaint about every 100 ms unless busy or menuOpen is set. Each
 * paint first carries out any queued pendingAction, then snapshots the keys, advances the current
 * screen and draws the menu or its arrow. Screens change only through setScreen, which calls
 * leaveScreen on the old one first. Most state is static and shared with the menu, timing and save
 * code.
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

// -----------------------------------------------------------------------
// GameCanvas -- main game screen and input handling
// -----------------------------------------------------------------------

class GameCanvas extends Canvas implements Runnable {

	// -- string table --------------------------------------------------
	private static final String[] textTable = new String[31];

	/**
	 * Set by loadText: body and small bold text are medium size for a Chinese locale and small
	 * otherwise, while both large fonts are always medium.
	 */
	Font bodyFont;
	Font smallBoldFont;
	Font largeFont;
	Font largeBoldFont;

	/**
	 * chineseLocale switches the menu, result and pause layouts to left-aligned labels with
	 * right-aligned times; englishText makes story pages wrap word by word rather than one
	 * character at a time.
	 */
	boolean chineseLocale = false;
	boolean englishText = true;

	/**
	 * Only open while loadText reads the string table.
	 */
	InputStream textStream = null;

	// -- input state ---------------------------------------------------
	static int keysHeld;
	/**
	 * Bit masks indexed by getGameAction codes: the key event methods write keysHeld, and
	 * updateKeys copies it into keysDown and keysPressed once per paint so a whole frame sees the
	 * same keys.
	 */
	static int keysDown;
	static int keysPressed;
	/**
	 * While true, run() skips repaints; setScreen sets it during loading and paint sets it while
	 * it applies a pendingAction.
	 */
	static boolean busy = true;
	static GameCanvas instance;

	// -- top-level game states -----------------------------------------
	static final int STATE_NONE = -1;
	static final int STATE_START = 0;
	static final int STATE_TITLE = 1;
	static final int STATE_STORY = 2;
	static final int STATE_GAME = 3;

	// -- what the player is doing --------------------------------------
	static final int MODE_NONE = -1;
	static final int MODE_TITLE = 0;
	static final int MODE_STORY = 1;
	static final int MODE_GAME = 2;
	static final int MODE_PAUSED = 3;

	/**
	 * The title, a story, a running level or a paused level; setScreen and the pause and resume
	 * actions set it.
	 */
	static int screenState = MODE_NONE;

	// -- session data (persisted) --------------------------------------
	static int levelIndex;
	/**
	 * Read by the next paint: STATE_NONE means nothing to do, STATE_START returns to the title, -2
	 * is handled as a finished level, and any other value is a level number to start with its
	 * story.
	 */
	static int pendingAction;
	/**
	 * All times are in milliseconds: savedTime sums finished levels, levelTime collects the
	 * current level across pauses, and startTime marks the start of the current timed stretch.
	 */
	static long savedTime;
	static long levelTime;
	static long startTime;
	static byte[] saveData;
	/**
	 * Progress through the cheat sequence in steps of two; 10 means it is complete and a digit now
	 * picks a level.
	 */
	static byte codeIndex = 0;
	int tickCount;

	// -- graphics of the current paint call ----------------------------
	static Graphics screenGraphics;

	/**
	 * Frames repainted during the last whole second, counted by run().
	 */
	static int fps = 0;

	/**
	 * Current screen id, or -1 after leaveScreen; paint runs updateScreen only when it is not -1.
	 * Id 4 has no named constant: it shows one map and returns to the title once phaseEnd has
	 * passed.
	 */
	int screen = -1;
	/**
	 * One TileMap is reused by every screen: setScreen(STATE_START) creates it once and later
	 * screens reload it with loadMap.
	 */
	TileMap stage;
	/**
	 * Story-screen tick counter; in the text phase a new page is drawn whenever its low six bits
	 * equal 1.
	 */
	int scrollTick;

	int storyStep;

	/**
	 * Door position in pixels; updateCamera compares it with the player position after shifting it
	 * left by 8.
	 */
	int goalX;
	int goalY;
	Door goalSprite;

	/**
	 * Largest camera position in 1/256-pixel units: map size in tiles times 8, minus the 101 by 64
	 * screen, shifted by 8. A map 40 tiles wide gives (320 - 101) << 8 = 56064.
	 */
	int maxScrollX = 0;
	int maxScrollY = 0;

	/**
	 * A 24 by 8 picture read from menu_sprite.bin, which blinks in the corner of the title screen.
	 */
	Image menuImage = null;
	ExtendedImage menuBlit = null;
	/**
	 * Camera Y from the previous updateCamera; -1 lets the next call jump straight to its target,
	 * and startLevel resets it.
	 */
	int lastScrollY = -1;

	/**
	 * Time marks: the title waits for phaseStart after the final story, and screen 4 ends after
	 * phaseEnd.
	 */
	long phaseStart;
	long phaseEnd;

	int textLength; // total chars in current level text
	int textPos; // current text scroll position
	String storyText; // current level text

	/**
	 * flashTick drives the title blink; subPhase is 0 while the story picture slides and 1 while
	 * text pages show.
	 */
	private int flashTick = 0;
	private int subPhase = 0;

	/**
	 * While menuOpen is true, paint draws only the menu and run() stops repainting, so the game is
	 * frozen. hideNotify sets it during a level.
	 */
	static boolean menuOpen = false;
	/**
	 * Set by restart action 12; the next level frame sees it and calls startLevel.
	 */
	static boolean levelOver = false;
	/**
	 * currentMenu is the row of menuLayouts in use, menuCursor the highlighted index and menuCount
	 * the number of items before the -1 terminator.
	 */
	static byte currentMenu;
	static byte menuCursor;
	static byte menuCount;

	/**
	 * Built the first time setMenu loads a menu that has items, and kept for the rest of the run.
	 */
	static Image arrowImage = null;
	static Image tickOnImage = null;
	static Image tickOffImage = null;
	static ExtendedImage arrowBlit = null;

	/**
	 * Each row lists menu action codes ending in -1: row 0 has no menu, then title, level, pause,
	 * options, and a single-item row. An item's label is textTable[code + 1], and choosing it
	 * calls doMenuAction(code).
	 */
	static byte[][] menuLayouts = {
			{ -1 },
			{ 0, 1, 8, 9, 15, 14, -1 },
			{ 10, 11, 8, 15, 13, 14, -1 },
			{ 10, 12, 8, 15, 13, 14, -1 },
			{ 5, 3, 7, -1 },
			{ 14, -1 }
	};
	/**
	 * Working copy of the current row; setMenu fills it, and the options toggles rewrite entries 0
	 * to 2 in place.
	 */
	static byte[] menuItems = {
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1
	};

	/**
	 * Indices of the three rows of the scrolling menu, wrapped around menuCount.
	 */
	int prevItem;
	int curItem;
	int nextItem;

	/**
	 * player holds the current music; sounds holds the seven effect players that playSoundAt picks
	 * by index.
	 */
	NativePlayer player = null;
	NativePlayer[] sounds = new NativePlayer[7];

	/**
	 * Bit mask of the sound indices that prefetchSound has already handled.
	 */
	long prefetched = 0;

	// -- loadText ------------------------------------------------------
	void loadText() {
		// Holds up to 256 two-byte characters; longer entries are cut to 256 characters and the
		// rest is skipped.
		byte[] buf = new byte[512];
		int charCount = 0;
		int charCode = 0;

		try {
			// Only the first two characters choose Chinese. A locale shorter than two characters
			// throws, and the catch below abandons all loading.
			String loc = System.getProperty("microedition.locale");
			char c0 = loc.charAt(0);
			char c1 = loc.charAt(1);

			if (c0 == 'z' && c1 == 'h') {
				chineseLocale = true;
				englishText = false;
			}

			// Looks for a resource named after the full locale, then en.uni; the fallback also
			// resets the flags, so a zh locale without its file gets English layout and wrapping.
			textStream = getClass().getResourceAsStream("/" + loc + ".uni");
			if (textStream == null) {
				textStream = getClass().getResourceAsStream("/en.uni");
				chineseLocale = false;
				englishText = true;
			}

			if (chineseLocale) {
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			} else {
				bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
				smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			}
			largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

			DataInputStream in = new DataInputStream(textStream);
			// The file holds 31 records, each a little-endian 16-bit character count followed by
			// that many little-endian 16-bit characters. Bytes 05 00 give 5 characters, which are
			// 10 more bytes.
			for (int i = 0; i < 31; i++) {
				in.readFully(buf, 0, 2);
				charCount = (buf[0] & 0xFF) + (buf[1] << 8);

				in.readFully(buf, 0, Math.min(charCount, 256) * 2);
				in.skipBytes((charCount - Math.min(charCount, 256)) * 2);
				textTable[i] = new String();

				for (int j = 0; j < charCount && j < 256; j++) {
					// Low byte read unsigned plus high byte shifted up forms one UTF-16 code unit.
					charCode = ((buf[j * 2 + 0] & 0xFF) + (buf[j * 2 + 1] << 8));
					textTable[i] = textTable[i] + (char) charCode;
				}

				// After entry 26, a picture is blitted straight to the screen so it shows while
				// the rest loads; if it fails, loading continues.
				if (i == 26) {
					try {
						ExtendedImage tmpImg = new ExtendedImage(Image.createImage("LegalsM50.png"));
						tmpImg.blitToScreen(0, 0);
						tmpImg = null;
						System.gc();
					} catch (Exception err) {
					}
				}
			}

			textStream.close();
			textStream = null;
		} catch (Exception err) {
		}

		buf = null;
		System.gc();
	}

	// -- constructor ---------------------------------------------------
	GameCanvas() {
		// Clears the key masks, publishes this canvas as instance and makes it the current display
		// of PGame.instance.
		System.gc();
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
		instance = this;
		Display.getDisplay(PGame.instance).setCurrent(this);
	}

	/**
	 * Clears the keys so one released while hidden does not stay held. During a level it opens the
	 * menu, which also stops run() from repainting.
	 */
	protected void hideNotify() {
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
		if (screen == STATE_GAME) {
			menuOpen = true;
		}
	}

	// -- boot ----------------------------------------------------------
	boolean startSession() {
		// Resets screen state and queued actions, shows the STATE_START splash, creates the effect
		// players and always returns true.
		screenState = MODE_NONE;
		pendingAction = STATE_NONE;
		setScreen(STATE_START);
		loadSounds();
		return true;
	}

	void initGame() {
		try {
			// Blits the logo straight to the screen while the save file and text load; if the
			// image fails, loading goes on.
			new ExtendedImage(Image.createImage("siemenslogo.png")).blitToScreen(0, 0);
			System.gc();
		} catch (Exception ex) {
		}

		// user.dat layout: bytes 0-13 best times as minute, second pairs per level; 14 lives; 15
		// level to continue at; 16 and 17 total seconds and minutes; 18 the PGame.soundEnabled flag; 19
		// ten for the light plus one for vibration.
		saveData = new byte[20];
		// The phone's File API opens user.dat by name; the same name is written back by
		// saveProgress.
		File tmpFile = new File();

		try {
			int fd = tmpFile.open("user.dat");

			// A short read counts as no save and falls through to the defaults: 10:00 best times,
			// 3 lives, level 2, no total time, sound, light and vibration on.
			if (tmpFile.read(fd, saveData, 0, 20) != 20) {
				tmpFile.close(fd);
				throw new Exception();
			}

			tmpFile.close(fd);
		} catch (Exception ex) {
			for (int i = 0; i < 7; i++) {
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

		tmpFile = null;
		System.gc();

		PGame.soundEnabled = (saveData[18] != 0);

		// Decodes byte 19: 11 is both on, 0 both off, 10 light only, and any other value counts as
		// vibration only.
		if (saveData[19] == 11) {
			PGame.lightEnabled = true;
			PGame.vibrationEnabled = true;
		} else if (saveData[19] == 0) {
			PGame.lightEnabled = false;
			PGame.vibrationEnabled = false;
		} else if (saveData[19] == 10) {
			PGame.lightEnabled = true;
			PGame.vibrationEnabled = false;
		} else {
			PGame.lightEnabled = false;
			PGame.vibrationEnabled = true;
		}

		// The life gauge is built once here, its frame set from Player.instance's lives, which
		// must exist at this point. It is then taken off the object manager until
		// setScreen(STATE_GAME) adds it.
		Actor.lifeGauge = new Actor();
		Actor.lifeGauge.load(null, "/LifeGauge.dat");
		Actor.lifeGauge.sprite.setPosition(13 * 6 + 5, 0 * 6 + 1);
		Actor.lifeGauge.sprite.setFrame(Player.instance.getLives());
		ResourceLoader.objectManager.deleteObject(Actor.lifeGauge.sprite);

		// Loads the strings before the first setScreen(STATE_TITLE), because the title menu draws
		// them.
		levelIndex = 0;
		loadText();
		setScreen(STATE_TITLE);
		busy = false;
	}

	void saveProgress() {
		// Copies the current flags into bytes 18 and 19, then writes the whole 20-byte buffer;
		// write errors are ignored.
		File tmpFile = new File();

		if (PGame.soundEnabled) {
			saveData[18] = 1;
		} else {
			saveData[18] = 0;
		}

		// Written as one for vibration plus ten for the light, giving 11, 10, 1 or 0 to match the
		// decoding in initGame.
		if (PGame.vibrationEnabled) {
			saveData[19] = 1;
		} else {
			saveData[19] = 0;
		}

		if (PGame.lightEnabled) {
			saveData[19] += 10;
		} else {
			saveData[19] += 0;
		}

		try {
			int fd = tmpFile.open("user.dat");
			tmpFile.write(fd, saveData, 0, 20);
			tmpFile.close(fd);
		} catch (Exception ex) {
		}

		tmpFile = null;
		System.gc();
	}

	// -- keyPressed ----------------------------------------------------
	protected void keyPressed(int keyCode) {
		int mappedKey = keyCode;

		if (codeIndex == 10 && menuOpen) { // cheat code entered: digits 1-5 pick a level
			if (keyCode == KEY_NUM1) {
				pendingAction = 1;
				menuOpen = false;
				return;
			} else if (keyCode == KEY_NUM2) {
				pendingAction = 2;
				menuOpen = false;
				return;
			} else if (keyCode == KEY_NUM3) {
				pendingAction = 3;
				menuOpen = false;
				return;
			} else if (keyCode == KEY_NUM4) {
				pendingAction = 4;
				menuOpen = false;
				return;
			} else if (keyCode == KEY_NUM5) {
				pendingAction = 5;
				menuOpen = false;
				return;
			}
		}

		// Keypad digits are remapped before getGameAction so they set the same action bits as the
		// joystick codes: 1 to 3 become -59, 4 becomes -61, 5 and 6 become -62, and 8 becomes -60.
		// handleMenuKey below gets the raw keyCode.
		if (mappedKey == KEY_NUM1 || mappedKey == KEY_NUM2 || mappedKey == KEY_NUM3) {
			mappedKey = -59;
		}
		if (mappedKey == KEY_NUM4) {
			mappedKey = -61;
		}
		if (mappedKey == KEY_NUM5 || mappedKey == KEY_NUM6) {
			mappedKey = -62;
		}
		if (mappedKey == KEY_NUM8) {
			mappedKey = -60;
		}

		int gameAct = getGameAction(mappedKey);
		if (gameAct > 0) {
			// Each game action owns one bit of keysHeld, so several keys can be held at once.
			keysHeld |= (1 << gameAct);
		}

		// An open menu takes the key, so the pause and quit handling below runs only when it does
		// not.
		if (handleMenuKey(keyCode)) {
			return;
		}

		// Key -1 pauses a running level with action 11 and resumes a paused one with action 10.
		if (keyCode == -1) {
			switch (screenState) {
				case MODE_GAME:
					doMenuAction(11);
					Light.setLightOff();
					break;
				case MODE_PAUSED:
					doMenuAction(10);
					break;
			}
		}

		// Key -12 quits from the title, and during a level it queues a return to the title.
		if (keyCode == -12) {
			switch (screenState) {
				case MODE_TITLE:
				case MODE_NONE:
					Light.setLightOff();
					PGame.instance.destroyApp(true);
					break;
				case MODE_GAME:
					Light.setLightOff();
					menuOpen = false;
					pendingAction = STATE_START;
					clearKeys();
					break;
			}
		}
	}

	// -- keyReleased ----------------------------------------------------
	protected void keyReleased(int keyCode) {
		// Uses the same remapping as keyPressed so a release clears exactly the bit its press set.
		if (keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || keyCode == KEY_NUM3) {
			keyCode = -59;
		}
		if (keyCode == KEY_NUM4) {
			keyCode = -61;
		}
		if (keyCode == KEY_NUM5 || keyCode == KEY_NUM6) {
			keyCode = -62;
		}
		if (keyCode == KEY_NUM8) {
			keyCode = -60;
		}

		int act = getGameAction(keyCode);
		if (act > 0) {
			keysHeld &= ~(1 << act);
		}
	}

	// -- input helpers --------------------------------------------------

	static void clearKeys() {
		keysHeld = 0;
		keysDown = 0;
		keysPressed = 0;
	}

	static void updateKeys() {
		// Bits held now but not held last frame. With keysDown 0110 and keysHeld 0111, keysPressed
		// becomes 0001.
		keysPressed = ~keysDown & keysHeld;
		keysDown = keysHeld;
	}

	static boolean isHeld(int key) {
		// Tests the per-frame snapshot, not the live keysHeld.
		return (keysDown & (1 << key)) != 0;
	}

	static boolean isPressed(int key) {
		return (keysPressed & (1 << key)) != 0;
	}

	void exitScreen() {
		leaveScreen();
	}

	int getDefaultFlag() {
		return 0;
	}

	// -- paint ----------------------------------------------------------
	public void paint(Graphics g) {

		// With the menu open nothing else advances; only the menu is drawn.
		if (menuOpen) {
			drawMenu(g);
			return;
		}

		screenGraphics = g;

		// Queued actions run here, between frames, so screens never change in the middle of an
		// update.
		if (pendingAction != STATE_NONE) {
			busy = true;

			switch (pendingAction) {
				case STATE_START:
					pendingAction = STATE_NONE;
					setScreen(STATE_TITLE);
					break;

				// Level finished: adds the last stretch to levelTime and keeps the best time in
				// the byte pair at (levelIndex - 1) * 2. For level 2 that is bytes 2 and 3; a
				// 95000 ms run against the 10:00 default stores 1 and 35.
				case -2:
					pendingAction = STATE_NONE;

					levelTime += System.currentTimeMillis() - startTime;

					if ((saveData[(levelIndex - 1) * 2 + 0] * 60 + saveData[(levelIndex - 1) * 2 + 1]) * 1000 > levelTime) {
						saveData[(levelIndex - 1) * 2 + 0] = (byte) (levelTime / 1000 / 60);
						saveData[(levelIndex - 1) * 2 + 1] = (byte) (levelTime / 1000 % 60);
					}

					// Adds the level to the total, stores the total, the next level and the lives,
					// and writes the save at once, so quitting on the result screen keeps
					// progress.
					savedTime += levelTime;
					saveData[17] = (byte) (savedTime / 1000 / 60);
					saveData[16] = (byte) (savedTime / 1000 % 60);
					saveData[15] = (byte) (levelIndex + 1);
					saveData[14] = (byte) Player.lives;

					saveProgress();
					setMenu(0);
					leaveScreen();
					System.gc();

					// The result screen is drawn straight onto the 101 by 64 display.
					g.setColor(255, 255, 255);
					g.fillRect(0, 0, 101, 64);
					g.setColor(0, 0, 0);

					g.setFont(smallBoldFont);
					if (chineseLocale) {
						g.drawString(textTable[18], 10, 7, Graphics.LEFT | Graphics.TOP);
						g.drawString(textTable[19], 10, 27, Graphics.LEFT | Graphics.TOP);
						g.drawString(textTable[20], 10, 47, Graphics.LEFT | Graphics.TOP);

						g.setFont(bodyFont);
						// Times show as m:ss, with the seconds split into tens and units to keep
						// the leading zero: 95 s gives 1:35 and 65 s gives 1:05.
						int levelSec = (int) levelTime / 1000;
						g.drawString((levelSec / 60) + ":" + (levelSec % 60 / 10) + "" + (levelSec % 60 % 10), 85 + 6, 7,
								Graphics.RIGHT | Graphics.TOP);
						int bestTime = (saveData[(levelIndex - 1) * 2 + 0] * 60 + saveData[(levelIndex - 1) * 2 + 1]);
						g.drawString((bestTime / 60) + ":" + (bestTime % 60 / 10) + "" + (bestTime % 60 % 10), 85 + 6, 27,
								Graphics.RIGHT | Graphics.TOP);
						int totalSec = (int) savedTime / 1000;
						g.drawString((totalSec / 60) + ":" + (totalSec % 60 / 10) + "" + (totalSec % 60 % 10), 85 + 6, 47,
								Graphics.RIGHT | Graphics.TOP);
					} else {
						g.drawString(textTable[18], 50, 2, Graphics.HCENTER | Graphics.TOP);
						g.drawString(textTable[19], 50, 22, Graphics.HCENTER | Graphics.TOP);
						g.drawString(textTable[20], 50, 42, Graphics.HCENTER | Graphics.TOP);

						g.setFont(bodyFont);
						int levelSec = (int) levelTime / 1000;
						g.drawString((levelSec / 60) + ":" + (levelSec % 60 / 10) + "" + (levelSec % 60 % 10), 50, 12,
								Graphics.HCENTER | Graphics.TOP);
						int bestTime = (saveData[(levelIndex - 1) * 2 + 0] * 60 + saveData[(levelIndex - 1) * 2 + 1]);
						g.drawString((bestTime / 60) + ":" + (bestTime % 60 / 10) + "" + (bestTime % 60 % 10), 50, 32,
								Graphics.HCENTER | Graphics.TOP);
						int totalSec = (int) savedTime / 1000;
						g.drawString((totalSec / 60) + ":" + (totalSec % 60 / 10) + "" + (totalSec % 60 % 10), 50, 52,
								Graphics.HCENTER | Graphics.TOP);
					}

					// Moves to the next level, then holds the results for 3000 ms by sleeping on
					// the paint thread before the next story starts.
					setMenu(0);
					levelIndex++;

					System.gc();
					try {
						Thread.sleep(3000);
					} catch (Exception ex) {
					}
					setScreen(STATE_STORY);
					break;

				default:
					setMenu(0);
					// A plain level number, from a new game, a continue or the cheat, always
					// starts with that level's story.
					levelIndex = pendingAction;
					pendingAction = STATE_NONE;
					setScreen(STATE_STORY);
					break;
			}
			// Clears the keys so the key that caused the change does not act on the new screen.
			clearKeys();
		}

		// MODE_PAUSED is set by menu action 11; paint then only shows the
		// pause picture already drawn into screenImage and runs no update.
		if (screenState == MODE_PAUSED) {
			g.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			return;
		}

		// Snapshots the keys once per frame, before the screen update reads them.
		updateKeys();

		if (screen != -1) {
			updateScreen();
		}
		// With the menu closed, drawMenu only adds the corner arrow.
		drawMenu(g);
	}

	public void run() {
		// With 100 ms per tick there are at most ten repaints per second.
		int tickRate = 100;
		int frameTotal = 0;
		int frameCount = 0;
		long fpsTimer = System.currentTimeMillis();

		while (true) {
			long tickStart = System.currentTimeMillis();
			long deadline = tickStart + tickRate;

			if (!busy && !menuOpen) {

				// Asks PGame.gameLoop to repaint rather than this canvas directly.
				PGame.gameLoop.repaint();
				long now = System.currentTimeMillis();

				if (now - fpsTimer >= 1000) {
					fps = frameCount;
					frameCount = 0;
					fpsTimer = now;
				}
				frameCount++;
				frameTotal++;
			}

			Thread.yield();

			// Busy-waits until the clock passes the deadline: a tick starting at 1000 ms spins
			// until the clock reads above 1100.
			while (tickStart <= deadline) {
				tickStart = System.currentTimeMillis();
			}
		}
	}

	// -- setScreen -----------------------------------------------------
	void setScreen(int id) {
		// busy keeps run() from repainting while the screen loads; the old screen is freed before
		// the new one is built.
		busy = true;

		if (screen != -1) {
			leaveScreen();
			System.gc();
		}

		screen = id;

		switch (screen) {
			case STATE_START:
				setMenu(0);

				// The stage is created only on the first splash and reused afterwards.
				if (stage == null) {
					stage = new TileMap();
					stage.loadMap("/Limit.dat");
					stage.cameraX = 0;
					stage.cameraY = 0;
				}

				// repaint followed by serviceRepaints forces an immediate paint of the new screen.
				this.repaint();
				this.serviceRepaints();

				phaseStart = System.currentTimeMillis();
				phaseEnd = System.currentTimeMillis() + 3000;

				// Reads 24 bytes into the 24 by 8 menu picture.
				if (Player.instance == null) {
					System.gc();
					Player.despawn();
					menuImage = Image.createImage(24, 8);
					menuBlit = new ExtendedImage(menuImage);
					ResourceLoader.openResource("/menu_sprite.bin");
					menuBlit.setPixels(ResourceLoader.readByteArray(24), 0, 0, 24, 8);
					ResourceLoader.closeResource();
				}
				break;

			case STATE_TITLE:
				stage.loadMap("/Title.dat");
				stage.cameraX = 0;
				stage.cameraY = 0;
				screenState = MODE_TITLE;

				// After the final story, spins until phaseStart, which that story set 2500 ms
				// ahead, so its last screen stays visible.
				if (levelIndex == 5) {
					while (phaseStart > System.currentTimeMillis()) {
					}
				}

				this.repaint();
				this.serviceRepaints();

				busy = false;
				setMenu(1);
				playMusic("title.mid", 1);
				break;

			case STATE_STORY:
				// Level 1's story uses its own map; the others use a shared room map plus a
				// princess actor chosen by level number.
				if (levelIndex == 1) {
					stage.loadMap("/Vizir.dat");
				} else {
					stage.loadMap("/Chambre.dat");
					System.gc();

					Actor princess = new Actor();
					if (levelIndex == 2)
						princess.load(stage, "/Princess1.dat");
					if (levelIndex == 3)
						princess.load(stage, "/Princess2.dat");
					if (levelIndex == 4)
						princess.load(stage, "/Princess3.dat");
					if (levelIndex == 5)
						princess.load(stage, "/Princess4.dat");
					princess.worldX = 100 * 128;
					princess.worldY = 128 * 128;
				}

				stage.cameraX = 0;
				stage.cameraY = 0;

				playMusic("story.mid", 1);
				// Story text for level n is entry 24 + n, so level 1 reads entry 25 and the final
				// story entry 29.
				storyText = textTable[24 + levelIndex];
				textLength = storyText.length(); // total char count
				textPos = 0;
				screenState = MODE_STORY;

				scrollTick = 0;
				storyStep = 0;
				subPhase = 0;
				break;

			case STATE_GAME:
				// Only levels 1 to 4 exist; any other number queues a return to the title.
				switch (levelIndex) {
					case 1:
						loadLevel1();
						break;
					case 2:
						loadLevel2();
						break;
					case 3:
						loadLevel3();
						break;
					case 4:
						loadLevel4();
						break;
					default:
						pendingAction = STATE_START;
						break;
				}

				// The scroll limits depend on the loaded map size, so they are computed after
				// loading and before startLevel places the camera.
				if (levelIndex >= 1 && levelIndex <= 4) {
					maxScrollX = (stage.mapWidth * 8) - 101;
					maxScrollX = maxScrollX << 8;
					maxScrollY = (stage.mapHeight * 8) - 64;
					maxScrollY = maxScrollY << 8;
					startLevel();
				}

				screenState = MODE_GAME;
				// The backlight is switched on only when the light setting is on, here and on resume.
				if (PGame.lightEnabled)
					Light.setLightOn();
				else
					Light.setLightOff();
				// The gauge is added for each level; leaveScreen removes it again.
				ResourceLoader.objectManager.addObject(Actor.lifeGauge.sprite);
				setMenu(2);

				// The level timer starts when the screen is ready, so loading time is not counted.
				levelTime = 0;
				startTime = System.currentTimeMillis();
				break;

			// Draws its map once; updateScreen then only waits for phaseEnd.
			case 4:
				stage.dispose();
				stage.loadMap("/LegalsM50.dat");
				stage.updateView();
				ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
				screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				phaseStart = System.currentTimeMillis() + 1000;
				phaseEnd = System.currentTimeMillis() + 3000;
				break;
		}

		// Every screen ends by releasing busy and zeroing tickCount.
		System.gc();
		busy = false;
		tickCount = 0;
	}

	// -- leaveScreen ----------------------------------------------------
	void leaveScreen() {
		// Frees what the current screen loaded and marks no screen as active.
		switch (screen) {
			case STATE_TITLE:
				setMenu(0);
				stage.dispose();
				break;

			case STATE_STORY:
				storyText = null;
				textLength = 0;
				textPos = 0;
				stage.dispose();
				break;

			case STATE_GAME:
				ResourceLoader.objectManager.deleteObject(Actor.lifeGauge.sprite);

				if (stage != null) {
					stage.dispose();
				}

				// Removes the player sprite and clears the static instances so the next level
				// builds fresh ones.
				ResourceLoader.objectManager.deleteObject(Player.instance.sprite);
				Spikes.spikesInstance = null;
				Switch.instance = null;
				Grille.instance = null;
				break;

			case 4:
				stage.dispose();
				break;
		}

		screen = STATE_NONE;
	}

	// -- updateScreen --------------------------------------------------
	void updateScreen() {
		Graphics g;
		Font f;

		switch (screen) {

			case STATE_START: {
				// -- splash screen
				long now = System.currentTimeMillis();

				// The splash only redraws the stage each frame.
				stage.updateView();
				ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
				screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				System.gc();
				break;
			}

			case STATE_TITLE:
				// -- title screen
				stage.updateView();
				ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
				screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);

				// Bit 8 of the counter toggles every eight paints, so the corner picture at 80,51
				// blinks eight frames on and eight off.
				if ((flashTick++ & 8) != 0) {
					menuBlit.blitToScreen(101 - 21, 64 - 13);
				}
				break;

			case STATE_STORY: {
				// -- story screen
				// scroll offset while sliding in, then the number of text rows drawn
				int scroll = 0;

				switch (subPhase) {
					case 0:
						// The first 30 ticks hold the picture and DOWN skips the wait; then it
						// slides 4 pixels per tick, so tick 40 gives 40 and 64 is reached at tick
						// 46.
						if (scrollTick < 1 * 30 && isPressed(DOWN)) {
							scrollTick = 1 * 30;
						}
						scroll = (scrollTick - 1 * 30);
						if (scroll < 0)
							scroll = 0;
						scroll = scroll * 4;
						if (scroll > 64)
							scroll = 64;

						stage.cameraX = 0;
						stage.cameraY = scroll << 8;
						stage.updateView();
						ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
						screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);

						// Once fully slid, the counter restarts for the text phase.
						if (scroll == 64) {
							scrollTick = 0;
							subPhase = 1;
						}
						break;

					case 1:
						// A direction press jumps to the next page: adding 64 and masking rounds
						// down to a multiple of 64, then the increment below makes the low bits 1.
						// For example, 20 becomes 84, then 64, then 65. Without a press, pages
						// turn every 64 ticks.
						if ((keysPressed & (1 << UP | 1 << LEFT | 1 << RIGHT | 1 << DOWN)) != 0)
							scrollTick = (scrollTick + 64) & 0xFFFC0;

						// Draws a page only on the tick whose low six bits are 1, which is first
						// reached one tick after the slide ends.
						if ((scrollTick & 63) == 1) {
							stage.updateView();
							ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
							g = ResourceLoader.screenImage.getGraphics();
							f = bodyFont;

							g.setColor(0, 0, 0);
							// Black band behind the text; the text is drawn in white over it.
							g.fillRect(0, 9, 101, 6 * f.getHeight());
							g.setColor(255, 255, 255);

							g.setFont(f);
							int x = 0;
							int startPos = 0;
							String word = "";
							char ch = 0;

							// Lays out at most six rows within 100 pixels; scroll now counts rows
							// drawn.
							for (scroll = 0; scroll < 6 && textPos < textLength; scroll++) {
								for (x = 0; x < 100 && textPos < textLength;) {
									startPos = textPos;
									word = "";
									// English takes a whole word up to a space, newline or '#';
									// other languages take one character at a time, so any
									// character can end a row.
									if (englishText) {
										while (textPos < textLength) {
											ch = storyText.charAt(textPos);
											if (ch == '\n' || ch == ' ' || ch == '#')
												break;
											word += ch;
											textPos++;
										}
									} else {
										ch = storyText.charAt(textPos);
										if (ch != '\n' && ch != ' ' && ch != '#') {
											word += ch;
											textPos++;
										}
									}
									int len = f.stringWidth(word);
									if (ch == ' ')
										textPos++;
									// A word that does not fit is put back so it starts the next
									// row.
									if (x + len > 100) {
										textPos = startPos;
										break;
									}
									g.drawString(word, x, 1 + scroll * f.getHeight(), Graphics.LEFT | Graphics.TOP);
									x += len;
									if (englishText)
										x += f.stringWidth(" ");
									// A newline ends the row, and '#' ends the page by pushing the
									// row count to 6.
									if (ch == '\n') {
										textPos++;
										break;
									} else if (ch == '#') {
										textPos++;
										scroll = 6;
										break;
									}
								}
							}

							screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
						}
						break;
				}
				scrollTick++;

				// Ends the story on FIRE, or on the page tick after the last page: with no text
				// left the layout loop draws no rows and leaves scroll at 0.
				if ((textPos >= textLength && scroll == 0 && (scrollTick & 63) == 1)
						|| isPressed(FIRE)) {
					stage.cameraX = 0;
					// 256 << 2 is 4 pixels in 1/256-pixel camera units.
					stage.cameraY = 256 << 2;
					stage.updateView();
					ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
					f = bodyFont;
					screenGraphics.setFont(f);

					// Before levels 1 to 4 the stage picture stays with a black footer; the final
					// story blacks out the screen and shows entry 21.
					if (levelIndex < 5) {
						screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
						screenGraphics.setColor(0, 0, 0);
						screenGraphics.fillRect(0, 64 - f.getHeight() - 1, 101, f.getHeight() + 1);
						screenGraphics.setColor(255, 255, 255);
					} else {
						screenGraphics.setColor(0, 0, 0);
						screenGraphics.fillRect(0, 0, 101, 20 * 4);
						screenGraphics.setColor(255, 255, 255);
						screenGraphics.drawString(textTable[21], 50, 25, Graphics.HCENTER | Graphics.TOP);
					}

					screenGraphics.drawString(textTable[22], 101 / 2, 64,
							Graphics.HCENTER | Graphics.BOTTOM);

					// The final story returns to the title, which waits 2500 ms; other stories
					// start their level.
					if (levelIndex == 5) {
						phaseStart = System.currentTimeMillis() + 2500;
						setScreen(STATE_TITLE);
					} else
						setScreen(STATE_GAME);
				}
				break;
			}

			case STATE_GAME:
				// -- level screen
				updateCamera();

				// A respawn or a restart request resets the whole level.
				if (Player.instance.isRespawning() || levelOver) {
					startLevel();
				}

				stage.updateNearbyActors();
				updateCamera();
				stage.updateView();
				ResourceLoader.objectManager.paint(ResourceLoader.screenImage, 0, 0);
				screenGraphics.drawImage(ResourceLoader.screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				break;

			case 4:
				if (phaseEnd < System.currentTimeMillis()) {
					setScreen(STATE_TITLE);
				}
				break;
		}
	}

	// -- loadLevel1 ----------------------------------------------------
	void loadLevel1() {
		// Each level loader loads its map, places the goal door, the hazards and the switch-grille
		// pairs in pixel coordinates, and spawns the player last.
		stage.loadMap("/Level_01.dat");

		goalX = 308;
		goalY = 83;
		goalSprite = new Door(stage, 308, 83);

		new Spikes(stage, 130, 136, false);
		new Spikes(stage, 213, 112, false);
		Player.spawn(stage, 48, 123);
	}

	// -- loadLevel2 ----------------------------------------------------
	void loadLevel2() {
		stage.loadMap("/Level_02.dat");

		goalX = 460;
		goalY = 75;

		goalSprite = new Door(stage, goalX, goalY);
		new Spikes(stage, 237, 80, true);
		new Spikes(stage, 296, 104, false);
		new Spikes(stage, 328, 104, false);

		// Each grille gets the array of switches it is tied to.
		Switch sw2_1 = new Switch(stage, 127, 55, true);
		Switch[] sw2_1arr = { sw2_1 };
		new Grille(stage, 155, 56, sw2_1arr, 3);

		Player.spawn(stage, 48, 75);
	}

	// -- loadLevel3 ----------------------------------------------------
	void loadLevel3() {

		stage.loadMap("/Level_03.dat");

		goalX = 692;
		goalY = 51;
		goalSprite = new Door(stage, goalX, goalY);

		new Spikes(stage, 136, 128, false);
		new Spikes(stage, 216, 128, false);

		new Spikes(stage, 248, 128, true);
		new Jaws(stage, 520, 80);

		Switch sw3_1 = new Switch(stage, 416, 79, true);
		Switch[] sw3_1arr = { sw3_1 };
		new Grille(stage, 483, 80, sw3_1arr, 7);

		Player.spawn(stage, 48, 75);
	}

	// -- loadLevel4 ----------------------------------------------------
	void loadLevel4() {
		stage.loadMap("/Level_04.dat");

		goalX = 444;
		goalY = 267;

		goalSprite = new Door(stage, goalX, goalY);

		new Spikes(stage, 109, 272, false);
		new Spikes(stage, 125, 176, true);
		new Spikes(stage, 200, 176, true);

		new Jaws(stage, 336, 104);
		new Jaws(stage, 384, 152);
		new Jaws(stage, 176, 272);

		// Level 4 pairs each of its six switches with a single grille.
		Switch sw4_1 = new Switch(stage, 192, 55, true);
		Switch[] sw4_1arr = { sw4_1 };
		new Grille(stage, 219, 56, sw4_1arr, 10);

		Switch sw4_2 = new Switch(stage, 224, 103, true);
		Switch[] sw4_2arr = { sw4_2 };
		new Grille(stage, 363, 104, sw4_2arr, 10);

		Switch sw4_3 = new Switch(stage, 432, 151, true);
		Switch[] sw4_3arr = { sw4_3 };
		new Grille(stage, 267, 128, sw4_3arr, 12);

		Switch sw4_4 = new Switch(stage, 32, 199, true);
		Switch[] sw4_4arr = { sw4_4 };
		new Grille(stage, 219, 200, sw4_4arr, 15);

		Switch sw4_5 = new Switch(stage, 80, 271, true);
		Switch[] sw4_5arr = { sw4_5 };
		new Grille(stage, 363, 271, sw4_5arr, 20);

		Switch sw4_6 = new Switch(stage, 336, 271, true);
		Switch[] sw4_6arr = { sw4_6 };
		new Grille(stage, 379, 272, sw4_6arr, 20);

		new Potion(stage, 348, 75);

		Player.spawn(stage, 48, 75);
	}

	// -- startLevel ----------------------------------------------------
	void startLevel() {
		// Lives go back to 3 once they run out; lastScrollY is cleared so the camera snaps to the
		// player instead of easing.
		levelOver = false;
		System.gc();
		if (Player.lives <= 0)
			Player.lives = 3;
		stage.resetActors();
		lastScrollY = -1;
		stage.updateActors();
		updateCamera();
		stage.drawActors();
		System.gc();
		playMusic("start.mid", 1);
	}

	// -- updateCamera --------------------------------------------------
	void updateCamera() {
		// Positions are in 1/256 pixels, matching the shifted goal coordinates.
		int px = Player.instance.worldX;
		int py = Player.instance.worldY;

		// Opens the hidden door when the player is within 4 pixels on both axes: for goal 308,83,
		// px must lie between 304 << 8 and 312 << 8.
		if ((goalSprite.flags & Actor.FLAG_HIDDEN) != 0 && goalX - 4 << 8 < px && goalX + 4 << 8 > px
				&& goalY - 4 << 8 < py && goalY + 4 << 8 > py) {
			goalSprite.unlock();
			playMusic("end.mid", 1);
		}

		// 100 * 128 is 50 pixels, which keeps the player near the middle of the 101-pixel width;
		// the result is clamped between 0 and maxScrollX.
		int targetX = px - (12 * 8 + 4) * 128;

		if (targetX < 0)
			targetX = 0;
		if (targetX > maxScrollX)
			targetX = maxScrollX;

		// 10 * 8 * 128 is 40 pixels above the player; the camera never goes above 1536, which is 6
		// pixels.
		int targetY = py - (10 * 8) * 128;
		if (targetY < 3 * 128 * 4)
			targetY = 3 * 128 * 4;
		if (targetY > maxScrollY)
			targetY = maxScrollY;

		if (lastScrollY != -1) {
			// The camera moves at most 1024 units, which is 4 pixels, vertically per call.
			if (targetY < lastScrollY - 8 * 128)
				targetY = lastScrollY - 8 * 128;
			if (targetY > lastScrollY + 8 * 128)
				targetY = lastScrollY + 8 * 128;
		}

		lastScrollY = targetY;
		stage.cameraX = targetX;
		stage.cameraY = targetY;
	}

	// -- setMenu -------------------------------------------------------
	void setMenu(int menuId) {
		// Copies the row including its -1 terminator.
		menuCount = (byte) (menuLayouts[menuId].length - 1);
		System.arraycopy(menuLayouts[menuId], 0, menuItems, 0, menuLayouts[menuId].length);

		// An empty menu returns here, so setMenu(0) leaves a queued pendingAction in place.
		if (menuCount <= 0)
			return;

		// Loading a real menu cancels any queued action.
		pendingAction = -1;

		// In the options menu each enabled setting shows the code that turns it off: light on
		// gives 2, whose action stores 3 back.
		if (menuId >= 4) {
			if (PGame.soundEnabled)
				menuItems[0] = 4;
			if (PGame.lightEnabled)
				menuItems[1] = 2;
			if (PGame.vibrationEnabled)
				menuItems[2] = 6;
		}

		currentMenu = (byte) menuId;

		// The arrow, 5 rows of 8 one-bit pixels, and the tick images are made once.
		if (arrowImage != null)
			return;

		byte[] arrowData = { 0, 127, 62, 28, 8 };
		arrowImage = Image.createImage(8, 5);
		arrowBlit = new ExtendedImage(arrowImage);
		arrowBlit.setPixels(arrowData, 0, 0, 8, 5);

		try {
			tickOnImage = Image.createImage("tickon.png");
			tickOffImage = Image.createImage("tickoff.png");
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	// -- handleMenuKey -------------------------------------------------
	boolean handleMenuKey(int keyCode) {
		// With no menu loaded, keys are never taken here.
		if (menuCount <= 0)
			return false;

		if (menuOpen) {
			if (codeIndex != 10 && keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) { // cheat code 2-5-8-4-6
				switch (codeIndex) {
					case 0:
						if (keyCode == KEY_NUM2) {
							codeIndex += 2;
							return true;
						}
						break;

					case 2:
						if (keyCode == KEY_NUM5) {
							codeIndex += 2;
							return true;
						}
						break;

					case 4:
						if (keyCode == KEY_NUM8) {
							codeIndex += 2;
							return true;
						}
						break;

					case 6:
						if (keyCode == KEY_NUM4) {
							codeIndex += 2;
							return true;
						}
						break;

					case 8:
						if (keyCode == KEY_NUM6) {
							codeIndex += 2;
							menuOpen = false;
							this.repaint();
							this.serviceRepaints();
							return true;
						}
						break;
				}
				// A wrong digit restarts the sequence and is still consumed.
				codeIndex = 0;
				return true;
			}
			switch (keyCode) {
				case -4:
				case -62:
					// Runs the highlighted item's action code.
					doMenuAction(menuItems[menuCursor]);
					break;

				case -12:
				case -61:
				case -1:
					switch (screenState) {
						case MODE_TITLE:
							// From options, Back returns to the title menu at index 4, where
							// options sit; otherwise it closes the menu.
							if (currentMenu == 4) {
								menuOpen = true;
								menuCursor = 4;
								setMenu(1);
							} else
								menuOpen = false;
							break;
						case MODE_PAUSED:
						case MODE_GAME:
							// From options, Back returns to the level or pause menu at index 3,
							// where options sit in both rows.
							if (currentMenu == 4) {
								menuCursor = 3;
								menuOpen = true;
								if (screenState == MODE_GAME)
									setMenu(2);
								else
									setMenu(3);
							} else {
								if (screenState == MODE_GAME)
									doMenuAction(10);
								else {
									// Restarting startTime first means pausing again adds almost
									// nothing to levelTime.
									startTime = System.currentTimeMillis();
									doMenuAction(11);
								}
							}
							break;
					}
					clearKeys();
					break;

				// Cursor moves wrap at both ends.
				case -60:
					menuCursor++;
					if (menuCursor >= menuCount)
						menuCursor = 0;
					break;

				case -59:
					menuCursor--;
					if (menuCursor < 0)
						menuCursor = (byte) (menuCount - 1);
					break;
			}
			this.repaint();
			this.serviceRepaints();
			return true;
		}

		// With the menu closed, key -4 opens it at the first item and switches the light off. It
		// returns false so keyPressed still handles the key.
		if (keyCode == -4) {
			Light.setLightOff();
			menuOpen = true;
			menuCursor = 0;
			this.repaint();
			this.serviceRepaints();
		}

		return false;
	}

	// -- drawMenu ------------------------------------------------------
	void drawMenu(Graphics g) {
		// An empty menu draws nothing, not even the arrow.
		if (menuCount <= 0)
			return;

		if (menuOpen) {
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 101, 64);
			g.setColor(0);

			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
			g.drawString(textTable[0], 49, 0, Graphics.HCENTER | Graphics.TOP);

			g.drawLine(0, chineseLocale ? 9 : 10, 101, chineseLocale ? 9 : 10);

			// A three-item menu, which is only the options row, is drawn as a list with tick
			// marks; all others show the previous, current and next items.
			if (menuCount != 3) {

				prevItem = menuCursor - 1;
				curItem = menuCursor;
				nextItem = menuCursor + 1;

				if (prevItem < 0)
					prevItem = menuCount - 1;
				if (nextItem >= menuCount)
					nextItem = 0;

				g.setFont(bodyFont);
				// With a single item all three indices are equal, and only the centre row is
				// drawn.
				if (prevItem != curItem || curItem != nextItem) {
					g.drawString(textTable[menuItems[prevItem] + 1], 8, chineseLocale ? 11 : 14, Graphics.LEFT | Graphics.TOP);
					g.drawString(textTable[menuItems[nextItem] + 1], 8, 38, Graphics.LEFT | Graphics.TOP);
				}
				if (chineseLocale) {
					g.fillRect(0, 24, 101, 13);
					g.setColor(0xFFFFFF);
					g.drawString(textTable[menuItems[curItem] + 1], 8, 24, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setFont(smallBoldFont);
					g.drawString(textTable[menuItems[curItem] + 1], 8, 24 + 2, Graphics.LEFT | Graphics.TOP);
					g.drawRoundRect(0, 24, 100, 12, 8, 8);
					g.drawRoundRect(0, 24, 101, 13, 10, 10);
				}
			} else {
				g.setFont(bodyFont);
				if (chineseLocale) {
					g.setColor(0);
					g.fillRect(16, 11 + (menuCursor * 13), 101 - 16, 13);
					g.setColor(menuCursor == 0 ? 0xFFFFFF : 0);
					g.drawString(textTable[menuItems[0] + 1], 16, 11, Graphics.LEFT | Graphics.TOP);
					g.drawImage(PGame.soundEnabled ? tickOnImage : tickOffImage, 4, 12 + 1, Graphics.LEFT | Graphics.TOP);
					g.setColor(menuCursor == 1 ? 0xFFFFFF : 0);
					g.drawString(textTable[menuItems[1] + 1], 16, 24, Graphics.LEFT | Graphics.TOP);
					g.drawImage(PGame.lightEnabled ? tickOnImage : tickOffImage, 4, 24 + 1, Graphics.LEFT | Graphics.TOP);
					g.setColor(menuCursor == 2 ? 0xFFFFFF : 0);
					g.drawString(textTable[menuItems[2] + 1], 16, 37, Graphics.LEFT | Graphics.TOP);
					g.drawImage(PGame.vibrationEnabled ? tickOnImage : tickOffImage, 4, 36 + 1, Graphics.LEFT | Graphics.TOP);
				} else {
					g.setFont(menuCursor == 0 ? smallBoldFont : bodyFont);
					g.drawString(textTable[menuItems[0] + 1], 16, 14, Graphics.LEFT | Graphics.TOP);
					g.drawImage(PGame.soundEnabled ? tickOnImage : tickOffImage, 8, 12 + 1, Graphics.LEFT | Graphics.TOP);

					g.setFont(menuCursor == 1 ? smallBoldFont : bodyFont);
					g.drawString(textTable[menuItems[1] + 1], 16, 24 + 2, Graphics.LEFT | Graphics.TOP);
					g.drawImage(PGame.lightEnabled ? tickOnImage : tickOffImage, 8, 24 + 1, Graphics.LEFT | Graphics.TOP);

					g.setFont(menuCursor == 2 ? smallBoldFont : bodyFont);
					g.drawString(textTable[menuItems[2] + 1], 16, 36 + 2, Graphics.LEFT | Graphics.TOP);
					g.drawImage(PGame.vibrationEnabled ? tickOnImage : tickOffImage, 8, 36 + 1, Graphics.LEFT | Graphics.TOP);
					g.drawRoundRect(0, 12 + (menuCursor * 12), 100, 12, 8, 8);
					g.drawRoundRect(0, 12 + (menuCursor * 12), 101, 13, 10, 10);
				}
			}
			// Two black boxes at the bottom corners carry the labels from entries 15 and 17.
			g.setColor(0);
			g.fillRect(0, 64 - 13, 44, 13);
			g.fillRect(101 - 44, 64 - 13, 44, 13);
			g.setColor(0xFFFFFF);
			g.setFont(largeBoldFont);
			g.drawString(textTable[15], 22, 64, Graphics.HCENTER | Graphics.BOTTOM);
			g.drawString(textTable[17], 101 - 22, 64, Graphics.HCENTER | Graphics.BOTTOM);

		} else {
			if (arrowImage != null) {
				g.drawImage(arrowImage, 101, 64, Graphics.RIGHT | Graphics.BOTTOM);
			}
		}
	}

	// -- doMenuAction --------------------------------------------------
	void doMenuAction(int action) {
		switch (action) {
			case 10:
				// On the title this reopens the main menu at index 4; elsewhere it resumes the
				// level.
				if (screenState == MODE_TITLE) {
					menuOpen = true;
					menuCursor = 4;
					setMenu(1);
				} else {
					menuOpen = false;
					System.gc();

					// Resume: a running level first adds its run so far, and the timer restarts
					// from now.
					if (screenState == MODE_GAME)
						levelTime += System.currentTimeMillis() - startTime;
					screenState = MODE_GAME;
					startTime = System.currentTimeMillis();
					if (PGame.lightEnabled)
						Light.setLightOn();
					else
						Light.setLightOff();
					setMenu(2);
				}
				break;

			// Pauses: stops the timer, draws the pause picture into screenImage, which paint then
			// shows unchanged, and loads the pause menu.
			case 11: {
				menuOpen = false;
				System.gc();
				Light.setLightOff();
				screenState = MODE_PAUSED;

				levelTime += System.currentTimeMillis() - startTime;

				Graphics pauseG = ResourceLoader.screenImage.getGraphics();

				pauseG.setClip(0, 0, 101, 64);
				pauseG.setColor(0xFFFFFF);
				pauseG.fillRect(0, 0, 101, 64);
				pauseG.setColor(0);

				pauseG.setFont(largeBoldFont);
				pauseG.drawString(textTable[0], 50, 0, Graphics.HCENTER | Graphics.TOP);

				pauseG.setFont(largeFont);
				pauseG.drawString("- " + textTable[11] + " -", 50, 12, Graphics.HCENTER | Graphics.TOP);

				int curSec = (int) levelTime / 1000;

				if (chineseLocale) {
					pauseG.drawString(textTable[18], 10, 1 + 28, Graphics.LEFT | Graphics.TOP);
					pauseG.drawString((curSec / 60) + ":" + (curSec % 60 / 10) + "" + (curSec % 60 % 10), 91, 1 + 28,
							Graphics.RIGHT | Graphics.TOP);
					// The total shown is the current level plus all finished levels.
					int totalSec = curSec + (int) savedTime / 1000;
					pauseG.drawString(textTable[20], 10, 1 + 48, Graphics.LEFT | Graphics.TOP);
					pauseG.drawString((totalSec / 60) + ":" + (totalSec % 60 / 10) + "" + (totalSec % 60 % 10), 91, 1 + 48,
							Graphics.RIGHT | Graphics.TOP);
				} else {
					pauseG.drawString(textTable[18], 50, 24, Graphics.HCENTER | Graphics.TOP);
					pauseG.drawString((curSec / 60) + ":" + (curSec % 60 / 10) + "" + (curSec % 60 % 10), 50, 33,
							Graphics.HCENTER | Graphics.TOP);
					int totalSec = curSec + (int) savedTime / 1000;
					pauseG.drawString(textTable[20], 50, 44, Graphics.HCENTER | Graphics.TOP);
					pauseG.drawString((totalSec / 60) + ":" + (totalSec % 60 / 10) + "" + (totalSec % 60 % 10), 50, 53,
							Graphics.HCENTER | Graphics.TOP);
				}

				pauseG.drawImage(arrowImage, 101, 64, Graphics.RIGHT | Graphics.BOTTOM);

				setMenu(3);
				break;
			}

			case 12:
				menuOpen = false;
				Player.lives = 3;
				// Restart costs 300000 ms, five minutes, and the timer restarts from now; levelOver
				// makes updateScreen call startLevel.
				levelTime += (5 * 60) * 1000;
				startTime = System.currentTimeMillis();
				screenState = MODE_GAME;
				if (PGame.lightEnabled)
					Light.setLightOn();
				levelOver = true;
				break;

			case 13:
				menuOpen = false;
				pendingAction = STATE_START;
				break;

			case 14:
				menuOpen = false;
				PGame.instance.destroyApp(true);
				break;

			case 15:
				menuCursor = 0;
				menuOpen = true;
				setMenu(4);
				break;

			// New game: full lives, zero total time, and level 1 queued for the next paint.
			case 0:
				menuOpen = false;
				Player.lives = 3;
				savedTime = 0;
				pendingAction = 1;
				Light.setLightOn();
				break;

			// Continue: lives, total time and the level come from save bytes 14, 17 with 16, and
			// 15.
			case 1:
				menuOpen = false;
				Player.lives = saveData[14];
				savedTime = ((saveData[17] * 60) + (saveData[16])) * 1000;
				pendingAction = saveData[15];
				Light.setLightOn();
				break;

			// Actions 2 to 7 toggle one setting each, save at once, and swap the item to its
			// opposite code.
			case 2:
				PGame.lightEnabled = false;
				saveProgress();
				menuItems[1] = 3;
				this.repaint();
				this.serviceRepaints();
				break;

			case 3:
				PGame.lightEnabled = true;
				saveProgress();
				menuItems[1] = 2;
				this.repaint();
				this.serviceRepaints();
				break;

			case 4:
				PGame.soundEnabled = false;
				saveProgress();
				if (player != null) {
					player.stop();
				}
				menuItems[0] = 5;
				this.repaint();
				this.serviceRepaints();
				break;

			case 5:
				PGame.soundEnabled = true;
				saveProgress();
				menuItems[0] = 4;
				this.repaint();
				this.serviceRepaints();
				break;

			case 6:
				PGame.vibrationEnabled = false;
				saveProgress();
				menuItems[2] = 7;
				this.repaint();
				this.serviceRepaints();
				break;

			case 7:
				PGame.vibrationEnabled = true;
				saveProgress();
				menuItems[2] = 6;
				this.repaint();
				this.serviceRepaints();
				break;

			// Help stays until dismissed; about closes after 35000 ms. Both return to this canvas.
			case 8: {
				menuOpen = false;
				Alert help = new Alert(textTable[0]);
				help.setTimeout(Alert.FOREVER);
				help.setString(textTable[23]);
				Display.getDisplay(PGame.instance).setCurrent(help, this);
				break;
			}

			case 9: {
				menuOpen = false;
				Alert about = new Alert(textTable[0]);
				about.setTimeout(35000);
				about.setString(textTable[24] + " " + PGame.instance.getAppProperty("MIDlet-Version"));
				Display.getDisplay(PGame.instance).setCurrent(about, this);
				break;
			}
		}

		// Clears the keys after every action so the selecting key does not carry over.
		clearKeys();
	}

	// -- playMusic -----------------------------------------------------
	void playMusic(String s, int loops) {
		// Music plays only while PGame.soundEnabled is set; action 4 clears it and stops the current
		// player.
		if (!PGame.soundEnabled)
			return;
		System.gc();
		// Stops the previous track before starting the next; errors are ignored, so a missing file
		// just leaves silence.
		if (player != null) {
			player.stop();
		}
		try {
			player = (NativePlayer) Manager.createPlayer(s);
			player.start();
			player.setLoopCount(loops);
		} catch (Exception ex) {
		}
	}

	// -- loadSounds ----------------------------------------------------
	void loadSounds() {
		// Index order matters because callers pick sounds by number; a failure stops creation of
		// the remaining players.
		try {
			sounds[0] = (NativePlayer) Manager.createPlayer("bodyfall2.wav");
			sounds[1] = (NativePlayer) Manager.createPlayer("jaws.wav");
			sounds[2] = (NativePlayer) Manager.createPlayer("jaws2.wav");
			sounds[3] = (NativePlayer) Manager.createPlayer("dalle.wav");
			sounds[4] = (NativePlayer) Manager.createPlayer("potion.wav");
			sounds[5] = (NativePlayer) Manager.createPlayer("grid.wav");
			sounds[6] = (NativePlayer) Manager.createPlayer("grid2.wav");
		} catch (Exception ex) {
		}
	}

	// -- prefetchSound --------------------------------------------------
	void prefetchSound(int idx) {
		// The bit is set even when prefetch fails, so each sound is tried only once.
		if ((prefetched & (1 << idx)) != 0)
			return;
		try {
			sounds[idx].prefetch();
		} catch (Exception ex) {
		}
		prefetched |= (1 << idx);
	}

	// -- playSoundAt ----------------------------------------------------
	void playSoundAt(int idx, int x, int y) {
		if (!PGame.soundEnabled)
			return;

		// Plays only near the view: 4096 and 29952 are 16 and 117 pixels, the 101-pixel screen
		// plus 16 on each side, and 6144 and 22528 are 24 and 88 pixels around the 64-pixel
		// height.
		int left = stage.cameraX - (16 * 8) * 32;
		int right = stage.cameraX + (117 * 8) * 32;
		int top = stage.cameraY - (24 * 8) * 32;
		int bottom = stage.cameraY + (88 * 8) * 32;

		if (x < left || x > right || y < top || y > bottom) {
			return;
		}

		prefetchSound(idx);

		// Stop, rewind and start each have their own try, so a failure in one step does not skip
		// the others.
		try {
			sounds[idx].stop();
		} catch (Exception ex) {
		}
		try {
			sounds[idx].setMediaTime(0);
		} catch (Exception ex) {
		}
		try {
			sounds[idx].start();
		} catch (Exception ex) {
		}
	}
}
