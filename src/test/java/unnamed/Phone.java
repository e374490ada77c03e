/*
 * Starts MicroEmulator headless at most once per JVM and reuses the running game in every test.
 * Keys go straight to the game's keyPressed and keyReleased, with sleeps standing in for frames,
 * and waitFor polls a condition until its deadline. Other helpers load a level, clear it of
 * distractions, place the hero, read screen pixels, and answer the SMS forms by reaching into
 * SmsController through reflection.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.app.Headless;

import com.cv.sms.SmsApiMIDlet;

import sms.SmsNetwork;

/**
 * Runs the MIDlet once per test JVM inside MicroEmulator, with the SMS network stand-in, and drives
 * Game through its key handlers as the phone's keys would.
 */
final class Phone
{
	/**
	 * The game takes the number keys as directions, 5 as fire, and -6 and -7 as the left and right
	 * soft keys.
	 */
	static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6;
	static final int FIRE = Canvas.KEY_NUM5, STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;
	static final int NINE = Canvas.KEY_NUM9, ZERO = Canvas.KEY_NUM0, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/** The SMS library's texts: send failed, and the retry prompt. */
	static final String SEND_FAILED = "\u53d1\u9001\u5931\u8d25", RETRY = "\u662f\u5426\u91cd\u8bd5\u4e00\u6b21\uff1f";

	/**
	 * Set once per JVM; the emulator keeps running, so every later test uses the same game.
	 */
	private static boolean started;

	static synchronized void boot()
	{
		if (!started)
		{
			started = true;
			// Headless mode lets the emulator run without a display.
			System.setProperty("java.awt.headless", "true");
			// Loads the MIDlet from the test class path, picks the large device and plugs in
			// sms.SmsNetwork as the SMS implementation.
			Headless.main(new String[] { "--appclassloader", "system", "--device", "org/microemu/device/large/device.xml",
					"--impl", "sms.SmsNetwork", "unnamed.EA_MoHA_MIDlet" });
		}
		// Runs on every call, so each test also waits until the menu exists and the game has left
		// state 13.
		waitFor(() -> Game.menu != null && Game.state != 13, 20000);
	}

	/** Back to the title screen from wherever the game is. */
	static void title()
	{
		boot();
		// From any other state, forcing state 12 with the menu closed and pressing fire leads to
		// the title, the same path as after the last level.
		if (Game.state != 0)
		{
			Game.menuOpen = false;
			Game.state = 12;
			press(FIRE);
		}
		waitFor(() -> Game.state == 0, 3000);
	}

	/** Starts level n afresh, as the level menu does, and waits until the hero stands. */
	static Player2 level(int n)
	{
		boot();
		// Resetting the checkpoint makes the load start at the level's beginning rather than at a
		// saved spot.
		Game.checkpoint.reset();
		// selectedSlot with pendingAction 2 starts the load as the level menu does; it is done
		// once pendingAction is back at 0.
		Game.selectedSlot = n;
		Game.pendingAction = 2;
		waitFor(() -> Game.pendingAction == 0 && Game.state == 1 && Game.level == n, 5000);
		// Three frames let the hero settle before he is returned.
		frames(3);
		return Game.tileMap.hero;
	}

	static void press(int keyCode)
	{
		// 120 ms is enough for the game loop to see the key down.
		hold(keyCode, 120);
	}

	static void hold(int keyCode, int ms)
	{
		EA_MoHA_MIDlet.game.keyPressed(keyCode);
		sleep(ms);
		EA_MoHA_MIDlet.game.keyReleased(keyCode);
		// One frame after the release lets the game act on it before the next step.
		frames(1);
	}

	/** Holds a key until the condition holds, then lets it go. */
	static void holdUntil(int keyCode, BooleanSupplier condition, int ms)
	{
		EA_MoHA_MIDlet.game.keyPressed(keyCode);
		try
		{
			waitFor(condition, ms);
		}
		finally
		{
			// The key is released even when the wait times out, so a failed test leaves no key
			// held for the next one.
			EA_MoHA_MIDlet.game.keyReleased(keyCode);
		}
	}

	static void frames(int n)
	{
		// A frame is taken as 60 ms.
		sleep(n * 60);
	}

	static void waitFor(BooleanSupplier condition, int ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				// The message carries Game.state, to show where the game was stuck.
				throw new AssertionError("timed out in state " + Game.state);
			}
			// Polls every 20 ms.
			sleep(20);
		}
	}

	/** Presses OK or Cancel on the SMS form now shown, as the phone hands the command to SmsController. */
	static void answer(boolean ok)
	{
		try
		{
			// Reads the private sender of SmsApiMIDlet, then the controller's own command, and
			// calls commandAction with the screen now shown.
			Field field = SmsApiMIDlet.class.getDeclaredField("sender");
			field.setAccessible(true);
			SmsController sms = (SmsController) field.get(EA_MoHA_MIDlet.instance);
			field = SmsController.class.getDeclaredField(ok ? "okCommand" : "cancelCommand");
			field.setAccessible(true);
			sms.commandAction((Command) field.get(sms), EA_MoHA_MIDlet.display.getCurrent());
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Waits for the SMS form with this text, or with null for the game screen. */
	static void expectForm(String text)
	{
		waitFor(() -> Objects.equals(text, form()), 3000);
	}

	/** The text of the SMS form now shown, or null while the game is shown. */
	static String form()
	{
		Displayable shown = EA_MoHA_MIDlet.display.getCurrent();
		// Reads the form's first item as a StringItem; any other Displayable counts as the game
		// screen.
		return shown instanceof Form ? ((StringItem) ((Form) shown).get(0)).getText() : null;
	}

	/** Buys the full version at level 0's first checkpoint; the stand-in accepts this purchase only. */
	static void buyFullVersion()
	{
		boot();
		if (EA_MoHA_MIDlet.demoMode)
		{
			// At x 300 on level 0 he reaches the first checkpoint, where the trial asks to buy.
			level(0).posX = 300;
			expectForm(EA_MoHA_MIDlet.messages[0]);
			// Acceptance is on only around this one answer and is turned off again afterwards.
			SmsNetwork.accept(true);
			answer(true);
			waitFor(() -> !EA_MoHA_MIDlet.demoMode && form() == null, 3000);
			frames(5);   // the SMS thread ends with Game.resetGame, which lets go of the keys
			SmsNetwork.accept(false);
		}
	}

	/** Buys the heavy weapon with the left soft key, the stand-in accepting this purchase only, and waits for its 15 rounds. */
	static void buyHeavyWeapon(Player2 hero)
	{
		press(LEFT_SOFT);
		expectForm(EA_MoHA_MIDlet.messages[1]);
		SmsNetwork.accept(true);
		answer(true);
		waitFor(() -> hero.ammo[1] == 15 && form() == null, 3000);
		SmsNetwork.accept(false);
		frames(5);
	}

	/** Lets the level's opening script end, then spends its triggers but the checkpoints, exits and bird releases, ends the hint shown and takes the guards out. */
	static void calm()
	{
		waitFor(() -> !Game.scriptRunner.isActive(), 10000);
		TileMap map = Game.tileMap;
		// Checkpoints, exits and bird releases (types 1, 3 and 5) stay live; state 2 spends every
		// other trigger.
		for (int i = 0; i < map.layerSizes[7]; i++)
		{
			Trigger trigger = (Trigger)map.layers[7][i];
			if (trigger.type != 1 && trigger.type != 3 && trigger.type != 5)
			{
				trigger.state = 2;
			}
		}
		// Clears the first ten timed actions, ending any hint or text on screen.
		for (int i = 0; i < 10; i++)
		{
			map.timedActions[i].active = false;
		}
		// Frees the hero held by a hint.
		map.hero.locked = false;
		// Setting layer 1's size to 0 takes every guard out without touching the array.
		map.layerSizes[1] = 0;
	}

	/** Stands the hero at x, feet y, facing right (0) or left (1), with the view on him. */
	static Player2 place(int x, int y, int facing)
	{
		Player2 hero = Game.tileMap.hero;
		hero.posX = x;
		hero.posY = y;
		hero.facing = (byte)facing;
		// setState(0) and updateBounds bring his state and box into line with the new position
		// before the view follows.
		hero.setState(0);
		hero.updateBounds();
		Game.camera.follow(hero, true);
		frames(3);
		return hero;
	}

	/** The colour of a screen pixel, as 0xRRGGBB. */
	static int pixel(int x, int y)
	{
		int[] rgb = new int[1];
		Game.screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte.
		return rgb[0] & 0xFFFFFF;
	}

	static void sleep(int ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// An interrupt fails the test rather than being swallowed.
			throw new AssertionError(e);
		}
	}
}
