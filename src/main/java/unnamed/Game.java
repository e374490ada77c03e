/*
 * Runs the whole application on one thread. run loads every resource once, then calls tick about
 * every 50 ms. tick dispatches on state to the menu, the level or the result screens, and
 * flushScreen then copies the offscreen image to the display. Input arrives on the event thread as
 * bits in keyState, which the states read and clear. Resources are read through one shared stream,
 * so every read helper works only between openResource and closeResource, in the order the files
 * lay out.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen and the main loop. It loads the resources, keeps the held keys and runs the states:
 * 0 title, 1 playing (with the menu over it while menuOpen), 6 level complete, 8 dead, 12 all
 * levels done and 13 quit. Everything but the canvas itself is static.
 */
public final class Game extends Canvas implements Runnable
{
	/**
	 * The offscreen image is fixed at this size; paint copies it to the top-left corner of the
	 * display.
	 */
	public static final int screenWidth = 240;
	public static final int screenHeight = 320;
	/** Height of the level view between the 60 px top HUD and the 28 px bottom strip. */
	public static final int viewHeight = 232;
	/**
	 * The target frame length: 50 ms gives 20 frames a second when a tick takes less.
	 */
	private static final long FRAME_MS = 50L;

	public static Graphics graphics;
	static Image screen;

	public static TileMap tileMap;
	public static Camera camera;
	public static Cursor cursor;
	public static ScriptRunner scriptRunner;
	public static TextWrapper textWrapper;
	public static LevelExit transition;
	public static Snapshot checkpoint;
	public static MusicPlayer sound;
	public static MainMenu menu;

	public static SpriteSheet[] sheets;
	/**
	 * One byte per frame of sheet 0, read straight after sheet 0's header in gfx.dat.
	 */
	public static byte[] sheetTypes;
	public static Section[] animations;
	public static Section[] sections;
	public static Section[] objectAnimations;
	public static Section[] animationData;
	public static ActionSet actionSetA;
	public static ActionSet actionSetB;
	public static ActionSet actionSetC;
	public static short[] palette;
	/**
	 * The next free palette entry; each readPalette call appends after the previous one.
	 */
	public static int paletteStart;
	/** Tile colours by slot << 13 | light level << 8 | palette index; slot 31 is a light switched off. */
	public static int[] tileColors;
	public static short[] pickupColors;
	public static short[] cursorOffsets;
	public static int cursorFrameCount;
	public static String[] texts;
	public static Image arrowImage;
	public static Image statusImage;

	public static int state;
	/**
	 * tick handles a change once, at the top of the next frame, and then clears this flag.
	 */
	public static boolean stateChanged;
	/**
	 * The start time of the current state; the level-complete screen ignores the menu for its
	 * first 1000 ms.
	 */
	public static long stateTime;
	public static boolean playing;
	public static boolean restoring;
	public static boolean menuOpen;
	/**
	 * Set by the menu: 2 starts level selectedSlot and 13 quits. tick acts on it after the frame's
	 * state has run.
	 */
	public static int pendingAction;
	public static int selectedSlot = -1;
	public static boolean continueFromCheckpoint;
	public static int level;
	public static int unlockedLevels = 1;
	/**
	 * The best score of each level, indexed by level - 1; -1 means none yet.
	 */
	public static long[] scores = { -1L, -1L, -1L, -1L, -1L, -1L };
	public static long score;
	public static long elapsed;
	public static String timeText;
	public static int fadeCounter;
	public static int counterFrame;
	public static boolean hudHidden;
	public static boolean rewardEnabled = true;
	public static boolean sfxOn = true;
	public static boolean musicOn = true;
	public static boolean vibrateOn = true;
	/** 1: the "more games" item shows info page 3. */
	public static int deviceType = 1;
	public static int platform;
	public static int textSetId;
	public static String storeUrl;
	public static String[] storeUrls;

	/**
	 * Held keys as keyBit bits, set by the event thread and read and cleared by the game thread.
	 */
	public static int keyState;
	/**
	 * The keys as they were at the end of the previous level frame, so comparing with keyState
	 * finds new presses.
	 */
	public static int previousKeys;
	private static long frameStart;
	/**
	 * The single open resource; openResource replaces it, so only one file can be read at a time.
	 */
	private static DataInputStream input;

	private EA_MoHA_MIDlet midlet;

	public Game()
	{
		// Full screen mode is set before the offscreen image is made, so the canvas covers the
		// display from the first paint.
		setFullScreenMode(true);
		screen = Image.createImage(screenWidth, screenHeight);
		graphics = screen.getGraphics();
	}

	public final void attach(EA_MoHA_MIDlet midlet)
	{
		this.midlet = midlet;
	}

	protected final void paint(Graphics g)
	{
		g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Loops until state 13, ticking only while the canvas is shown. The sleep fills the rest of
	 * the 50 ms frame measured from frameStart, with a 5 ms floor: a 38 ms frame sleeps 12 ms and
	 * a 60 ms frame sleeps 5 ms.
	 */
	public final void run()
	{
		load();
		while (state != 13)
		{
			if (isShown())
			{
				tick();
				flushScreen();
			}
			long wait = FRAME_MS - (now() - frameStart);
			try
			{
				Thread.sleep(wait > 5L ? wait : 5L);
			}
			catch (InterruptedException e)
			{
			}
			// Taken after the sleep, so the next frame's measure covers only its own tick and
			// flush.
			frameStart = now();
		}
	}

	private static void load()
	{
		// The order matters: text and scripts come first; gfx.dat and anim.dat are each read in
		// one pass in file order; the map, renderer and menu are built once all art is in; toTitle
		// runs last because it needs menu and sound.
		camera = new Camera(0, 60, screenWidth, viewHeight);
		textWrapper = new TextWrapper();
		scriptRunner = new ScriptRunner();
		scriptRunner.init();
		scriptRunner.loadScripts();
		texts = splitLines(readText("text.txt"));
		Tokenizer tokenizer = new Tokenizer();
		tokenizer.setSource("colors.txt");
		pickupColors = tokenizer.readShortList();
		tokenizer.setSource("cursor.txt");
		cursorOffsets = tokenizer.readShortList();
		cursorFrameCount = cursorOffsets.length;

		palette = new short[1024];
		tileColors = new int[32 << 13];
		SpriteSheet.pixelBuffer = new int[65536];
		// Sheets 0 and 1 carry their pixels for the palette path; the others draw from /s<n>.png.
		openResource("gfx.dat");
		sheets = new SpriteSheet[11];
		for (int i = 0; i < sheets.length; i++)
		{
			sheets[i] = new SpriteSheet();
			sheets[i].load();
			if (i == 0)
			{
				// Sheet 0's frame types follow its header in the stream, so they must be read
				// before the next sheet loads.
				sheetTypes = new byte[sheets[0].frameCount];
				readBytes(sheetTypes, 0, sheetTypes.length);
			}
			if (i < 2)
			{
				sheets[i].decodeImages();
			}
			else
			{
				sheets[i].loadImage("/s" + i + ".png");
			}
		}
		closeResource();
		sheets[0].decodeMissingImages();

		openResource("anim.dat");
		// The four section tables and the three action sets lie back to back in anim.dat with no
		// index, so they must be read in exactly this order.
		animations = readSections();
		sections = readSections();
		objectAnimations = readSections();
		animationData = readSections();
		actionSetA = new ActionSet();
		actionSetA.load();
		actionSetB = new ActionSet();
		actionSetB.load();
		actionSetC = new ActionSet();
		actionSetC.load();
		closeResource();

		arrowImage = loadImage("/arrow.png");
		statusImage = loadImage("/status.png");
		// The left part caches the level view; the 300 px background starts at x screenWidth.
		TileMap.backdrop = Image.createImage(screenWidth + 300, viewHeight);
		TileMap.backdrop.getGraphics().drawImage(loadImage("/bg.png"), screenWidth, 0, Graphics.TOP | Graphics.LEFT);

		checkpoint = new Snapshot();
		cursor = new Cursor();
		transition = new LevelExit();
		MusicPlayer.initPlayers();
		sound = new MusicPlayer();
		tileMap = new TileMap();
		tileMap.tileRenderer = new Collision();
		menu = new MainMenu();
		toTitle();
	}

	private static Section[] readSections()
	{
		// A short count, then that many Section records; a count of 0 gives an empty table.
		Section[] table = new Section[readShort()];
		for (int i = 0; i < table.length; i++)
		{
			table[i] = new Section();
			table[i].load();
		}
		return table;
	}

	private static void toTitle()
	{
		state = 0;
		// -1 means no level is chosen.
		selectedSlot = -1;
		menu.resetGraphics(true);
		sound.play(8);
	}

	/** One frame of the current state. */
	private void tick()
	{
		// A pending purchase takes the whole frame: nothing else runs or draws until it is sent.
		if (EA_MoHA_MIDlet.trialEnded)
		{
			requestPurchase();
			return;
		}
		if (stateChanged)
		{
			stateChanged = false;
			// Entering level complete plays track 10 once and preselects the finished level for
			// the menu.
			if (state == 6)
			{
				sound.play(10);
				selectedSlot = level;
			}
		}
		switch (state)
		{
		case 0:
			menu.update();
			menu.paintBackground();
			break;
		case 1:
			play();
			break;
		case 6:
		case 8:
		case 12:
			tileMap.render(true);
			drawResult();
			// During the first second of the level-complete screen the menu does not react, so a
			// key still held from play cannot skip it.
			if (state == 6 && now() - stateTime >= 1000L)
			{
				menu.update();
			}
			else if (state == 8 && isKeyDown(512) && !EA_MoHA_MIDlet.demoMode)
			{
				// Revive: the hero gets up where he fell, with what he had and the level as it is, or at the
				// checkpoint (else the start) where a hazard or the wire would kill him again; then the purchase prompt.
				Player2 hero = tileMap.hero;
				// A hitType of 3 or more moves the hero to the checkpoint or start; below 3 he
				// gets up where he fell.
				if (hero.hitType >= 3)
				{
					hero.posX = checkpoint.saved ? checkpoint.savedX : hero.startX;
					hero.posY = checkpoint.saved ? checkpoint.savedY : hero.startY;
				}
				hero.phase = 1;
				fadeCounter = 280;
				hero.setState(0);
				hero.updateBounds();
				camera.follow(hero, true);
				// -1 makes the map restart its clock, so the time spent on the death screen is not
				// counted.
				tileMap.lastTime = -1L;
				state = 1;
				MusicPlayer.stopCurrent();
				EA_MoHA_MIDlet.endTrial();
			}
			else if (state == 8)
			{
				menu.update();
			}
			else if (state == 12 && isKeyDown(16))
			{
				toTitle();
			}
			// On these screens each press acts once: everything held is dropped after the frame.
			releaseAllKeys();
			break;
		}
		// Checked after the state has run, so a level chosen by the menu in this frame loads at
		// the end of the same tick.
		if (pendingAction == 2)
		{
			startLevel();
		}
		else if (pendingAction == 13)
		{
			state = 13;
			EA_MoHA_MIDlet.instance.destroyApp(true);
		}
	}

	/** State 1: the level runs, or the menu is shown over it. */
	private static void play()
	{
		if (menuOpen)
		{
			menu.handleInput();
			// Released before drawing, so a key pressed while the frame draws counts next frame.
			releaseAllKeys();
			// handleInput may close the menu; then nothing is drawn this frame and the level runs
			// again next tick.
			if (menuOpen)
			{
				tileMap.render(true);
				menu.paint(camera);
			}
			// The level clock does not count the time spent in the menu.
			tileMap.lastTime = -1L;
			return;
		}
		// The right soft key opens the menu, except during a screen transition or while the map is
		// in its state 13.
		if (isKeyDown(16384) && !transition.isActive() && tileMap.getState() != 13)
		{
			// Released so the same press is not seen again on the next frame.
			releaseKey(16384);
			menu.resumeGame();
			return;
		}
		if (isKeyDown(8192))
		{
			releaseKey(8192);
			buyWeapon();
		}
		// Scripts run before the map, so their changes take effect in this frame's update.
		scriptRunner.run();
		tileMap.update();
		// The level is drawn only if the map update left the game in state 1; other states draw
		// from the next tick.
		if (state == 1)
		{
			tileMap.render(true);
		}
	}

	/** Loads level selectedSlot; with continueFromCheckpoint it goes on from the saved checkpoint. */
	private static void startLevel()
	{
		// Cleared first so tick does not start the level again next frame.
		pendingAction = 0;
		level = selectedSlot;
		// restoring carries the checkpoint choice to the loader; the request is cleared so the
		// next start is fresh unless asked again.
		restoring = continueFromCheckpoint;
		continueFromCheckpoint = false;
		menuOpen = hudHidden = false;
		state = 1;
		if (tileMap.cells != null)
		{
			// A map that is already loaded is unloaded before the next one loads.
			tileMap.unload();
		}
		tileMap.load("/level" + level + ".dat");
		scriptRunner.reset();
		// bindGame runs after the map and scripts are ready, so the scripts see the new level.
		scriptRunner.bindGame();
		playing = true;
		MusicPlayer.stopCurrent();
		releaseAllKeys();
	}

	/**
	 * Level complete shows texts 37 to 40 with the score, the best score and the time; dead shows
	 * text 41 and all levels done shows 43. Text 42 goes at 250 on all three, and the dead screen
	 * adds message 4 outside demo mode.
	 */
	private static void drawResult()
	{
		textWrapper.setLayout((byte)1, 0);
		if (state == 6)
		{
			formatTime(elapsed);
			drawCentered(texts[37], 90);
			drawCentered(texts[38] + score, 125);
			// Level 1 reads scores[0].
			drawCentered(texts[39] + scores[level - 1], 150);
			drawCentered(texts[40] + timeText, 175);
		}
		else
		{
			drawCentered(texts[state == 8 ? 41 : 43], 110);
		}
		if (state == 8 && !EA_MoHA_MIDlet.demoMode)
		{
			drawCentered(EA_MoHA_MIDlet.messages[4], 215);
		}
		drawCentered(texts[42], 250);
	}

	private static void drawCentered(String text, int y)
	{
		// x is the screen centre, 120.
		textWrapper.drawText(text, screenWidth >> 1, y, 8, -1, false);
	}

	/** Shows the purchase that EA_MoHA_MIDlet.state names; the MIDlet returns to this screen afterwards. */
	private void requestPurchase()
	{
		// The message is messages[5] for kind 0 on channel 1 and messages[kind] otherwise. The
		// fourth argument is 1 on channel 1, else 3 for kind 0 and 2 for other kinds: kind 0 on
		// channel 0 gives messages[0] with 3.
		int kind = EA_MoHA_MIDlet.state;
		int channel = EA_MoHA_MIDlet.channel;
		// Cleared first so tick does not ask again while the purchase is shown.
		EA_MoHA_MIDlet.trialEnded = false;
		releaseAllKeys();
		// Channel 0 charges one unit per message, channel 1 the whole price in one message.
		midlet.sendSms(EA_MoHA_MIDlet.messages[kind == 0 && channel == 1 ? 5 : kind], this,
				EA_MoHA_MIDlet.priceCodes[channel] + EA_MoHA_MIDlet.smsPayload,
				channel == 1 ? 1 : kind == 0 ? 3 : 2, 0);
	}

	/** The heavy weapon is offered once the full version is bought. */
	private static void buyWeapon()
	{
		// Nothing happens in demo mode; otherwise purchase kind 1 is queued for the next tick.
		if (!EA_MoHA_MIDlet.demoMode)
		{
			EA_MoHA_MIDlet.state = 1;
			EA_MoHA_MIDlet.trialEnded = true;
		}
	}

	/** A tap on the ticker above the bottom HUD buys the heavy weapon. */
	protected final void pointerPressed(int x, int y)
	{
		// The band ends at the top of the 28 px bottom strip: with fontHeight 16, top is 320 - 28
		// - 16 - 10 = 266 and the band runs 26 px to 292.
		int top = screenHeight - 28 - EA_MoHA_MIDlet.fontHeight - 2 - 8;
		if (state == 1 && !menuOpen && y >= top && y < top + EA_MoHA_MIDlet.fontHeight + 2 + 8)
		{
			buyWeapon();
		}
	}

	protected final void keyPressed(int keyCode)
	{
		keyState |= keyBit(keyCode);
		// The title takes any key.
		if (state == 0)
		{
			// Any key starts from the title, including keys that keyBit maps to 0.
			keyState |= 16;
		}
	}

	protected final void keyRepeated(int keyCode)
	{
		// A repeat sets the bit again, which counts again if the game released it since the press.
		keyState |= keyBit(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		keyState &= ~keyBit(keyCode);
	}

	protected final void hideNotify()
	{
		// Keys held while the canvas is hidden would never get their release, so all are dropped.
		releaseAllKeys();
	}

	/**
	 * 1 up, 2 down, 4 left, 8 right, 16 fire, 64 next weapon (*), 256 hold breath (#), 512 revive
	 * (9), 1024 scope (0), 8192 left soft key, 16384 right soft key.
	 */
	private int keyBit(int keyCode)
	{
		// Key codes are matched first, so 2, 4, 5, 6 and 8 work whatever getGameAction maps them
		// to; other keys fall back to the game action.
		switch (keyCode)
		{
		case KEY_NUM2:
			return 1;
		case KEY_NUM8:
			return 2;
		case KEY_NUM4:
			return 4;
		case KEY_NUM6:
			return 8;
		case KEY_NUM5:
			return 16;
		case KEY_STAR:
			return 64;
		case KEY_POUND:
			return 256;
		case KEY_NUM9:
			return 512;
		case KEY_NUM0:
			return 1024;
		// -6 and -7 are read as the left and right soft keys.
		case -6:
			return 8192;
		case -7:
			return 16384;
		}
		switch (getGameAction(keyCode))
		{
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 4;
		case RIGHT:
			return 8;
		case FIRE:
			return 16;
		}
		// An unmapped key gives 0, which changes nothing in keyState.
		return 0;
	}

	public static boolean isKeyDown(int bits)
	{
		// True if any one of the given bits is held.
		return (keyState & bits) != 0;
	}

	public static boolean isAnyKeyPressed()
	{
		return keyState != 0;
	}

	public static void releaseKey(int bits)
	{
		keyState &= ~bits;
	}

	public static void releaseAllKeys()
	{
		keyState = 0;
	}

	/** Called once per level frame: the keys now become the previous frame's keys. */
	public static void endFrame()
	{
		previousKeys = keyState;
	}

	public static long now()
	{
		return System.currentTimeMillis();
	}

	public static void resetFrameTimer()
	{
		frameStart = now();
	}

	public static void flushScreen()
	{
		EA_MoHA_MIDlet.game.repaint();
		// serviceRepaints waits for paint, so the offscreen image is not drawn over while it is
		// being copied.
		EA_MoHA_MIDlet.game.serviceRepaints();
	}

	/** Asks for the HUD to be painted again with the next frame. */
	public static void redraw()
	{
		if (tileMap != null)
		{
			tileMap.hudDirty = true;
		}
	}

	/** The flags set by the script command setvar, named in ScriptRunner.registerNames. */
	public static boolean isCheatOn(int flag)
	{
		// flag indexes ScriptRunner.flags directly; any nonzero value counts as on.
		return scriptRunner.flags[flag] != 0;
	}

	/** After a purchase: play goes on where it was. Runs on the SMS thread, so it only sets fields. */
	public static void resetGame()
	{
		EA_MoHA_MIDlet.trialEnded = false;
		releaseAllKeys();
		redraw();
	}

	public static void releaseResources()
	{
		state = 13;
		MusicPlayer.stopCurrent();
	}

	/** Music was switched on in the options: the menu music plays again. */
	public static void playMenuMusic()
	{
		sound.play(8);
	}

	public static void vibrate()
	{
		MusicPlayer.vibrate();
	}

	/** Called on every frame of machine-gun fire; this version keeps no idle timer. */
	public static void resetIdleTimer()
	{
	}

	/** Draws nothing beside a level's best score in this version. */
	public static void drawHudLine(boolean best, int level, int x, int y, long value)
	{
	}

	/** Kills count 100, headshots 200, the third stat 50, and each second under ten minutes 10. */
	public static long computeScore(long ms, int kills, int headshots, int third)
	{
		// For example, 125 s with 3 kills, 1 headshot and 2 of the third stat gives 300 + 200 +
		// 100 + (600 - 125) * 10 = 5350; after ten minutes the time part is 0.
		return kills * 100 + headshots * 200 + third * 50 + Math.max(0L, 600L - ms / 1000L) * 10L;
	}

	/** Sets timeText to "mm:ss". */
	public static void formatTime(long ms)
	{
		int s = (int)(ms / 1000L);
		// For example, 754 s gives minute digits 754 / 600 % 10 = 1 and 754 / 60 % 10 = 2, and
		// seconds 34, so "12:34".
		timeText = "" + s / 600 % 10 + s / 60 % 10 + ':' + s % 60 / 10 + s % 10;
	}

	/** Draws the soft key labels (text ids, -1 for none) in the bottom corners. */
	public static void drawSoftKeys(int left, int right)
	{
		textWrapper.setLayout((byte)1, 0);
		if (left != -1)
		{
			// Both labels sit on the bottom edge, 2 px in from their side.
			textWrapper.drawText(texts[left], 2, screenHeight, 16, -1, false);
		}
		if (right != -1)
		{
			textWrapper.drawText(texts[right], screenWidth - 2, screenHeight, 17, -1, false);
		}
	}

	public static void setColor(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public static void fillRect(int x, int y, int width, int height)
	{
		graphics.fillRect(x, y, width, height);
	}

	public static void drawRect(int x, int y, int width, int height)
	{
		graphics.drawRect(x, y, width, height);
	}

	public static void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public static void setClip(int x, int y, int width, int height)
	{
		graphics.setClip(x, y, width, height);
	}

	/** Reads count 5-5-5 colours on from paletteStart; the first sheet's colours also fill the tile colour table. */
	public static void readPalette(boolean first, int count)
	{
		for (int i = 0; i < count; i++)
		{
			palette[paletteStart + i] = readShort();
		}
		// Only with first, and only for the first 256 entries: slot 31 gets the plain colour at
		// every light level, and slot 0 gets it at light 0. tint reads palette from index 0, not
		// from paletteStart.
		for (int i = 0; first && i < count && i < 256; i++)
		{
			for (int light = 0; light < 32; light++)
			{
				tileColors[31 << 13 | light << 8 | i] = tileColors[i] = tint(i, 0, 0, 0, 0);
			}
		}
		paletteStart += count;
	}

	/** Fills colour slot with the tile colours blended toward r, g, b, more at each light level. */
	public static void setColorSlot(short slot, short r, short g, short b)
	{
		for (int light = 0; light < 32; light++)
		{
			for (int i = 0; i < 256; i++)
			{
				// Light 0 gives the plain colour and light 31 gives exactly r, g, b.
				tileColors[slot << 13 | light << 8 | i] = tint(i, r, g, b, light);
			}
		}
	}

	private static int tint(int index, int r, int g, int b, int light)
	{
		int c = palette[index];
		// Each 5-bit channel becomes 8 bits by a shift of 3 and then moves light / 31 of the way
		// to the target. For example, red 31 is 248; toward r 0 it is 128 at light 15 (248 - 3720
		// / 31) and 0 at light 31.
		int pr = (c >> 10 & 31) << 3;
		int pg = (c >> 5 & 31) << 3;
		int pb = (c & 31) << 3;
		return 0xFF000000 | pr + (r - pr) * light / 31 << 16 | pg + (g - pg) * light / 31 << 8 | pb + (b - pb) * light / 31;
	}

	private static Image loadImage(String name)
	{
		try
		{
			return Image.createImage(name);
		}
		catch (IOException e)
		{
			// A missing image gives null instead of an error.
			return null;
		}
	}

	/** Resources are read big-endian; a read past the end gives 0. */
	public static void openResource(String name)
	{
		// A name without a leading slash gets one, so both forms find the same root resource.
		input = new DataInputStream(Game.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name));
	}

	public static void closeResource()
	{
		try
		{
			input.close();
		}
		catch (IOException e)
		{
		}
		input = null;
	}

	public static byte readByte()
	{
		try
		{
			return input.readByte();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static short readShort()
	{
		try
		{
			return input.readShort();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static int readInt()
	{
		try
		{
			return input.readInt();
		}
		catch (IOException e)
		{
			return 0;
		}
	}

	public static boolean readBoolean()
	{
		return readByte() != 0;
	}

	public static void readBytes(byte[] buffer, int offset, int length)
	{
		try
		{
			// On a failure the buffer keeps whatever was read before it; the rest is left
			// unchanged.
			input.readFully(buffer, offset, length);
		}
		catch (IOException e)
		{
		}
	}

	/** Gives the tokenizer the whole text resource name and returns its length. */
	public static int readSource(String name, Tokenizer tokenizer)
	{
		tokenizer.source = readText(name).toCharArray();
		return tokenizer.source.length;
	}

	private static String readText(String name)
	{
		try
		{
			InputStream in = Game.class.getResourceAsStream("/" + name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// Read a byte at a time into memory and decoded as UTF-8 in one go, so multibyte
			// characters are not split.
			for (int b = in.read(); b != -1; b = in.read())
			{
				out.write(b);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (IOException e)
		{
			// Any read failure gives the empty string.
			return "";
		}
	}

	/** Line n of the text resource is text id n. */
	private static String[] splitLines(String text)
	{
		// There is one more line than there are newlines: "a\nb\n" gives "a", "b" and an empty
		// last line.
		int count = 1;
		for (int i = text.indexOf('\n'); i != -1; i = text.indexOf('\n', i + 1))
		{
			count++;
		}
		String[] lines = new String[count];
		for (int i = 0, start = 0; i < count; i++)
		{
			int end = text.indexOf('\n', start);
			lines[i] = text.substring(start, end == -1 ? text.length() : end);
			start = end + 1;
		}
		return lines;
	}
}
