import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real MIDlet HG in MicroEmulator's Headless host (once per JVM) and
 * drives the running GameCanvas with the key codes a player presses.
 */
public abstract class GameHarness {

	/**
	 * MIDP game key codes for the arrows, fire and soft keys. They are negative, so they never
	 * clash with the char codes of digit keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static GameCanvas canvas;

	@BeforeClass
	public static void boot() {
		// The emulator is started once per JVM and shared by every test class.
		if (canvas != null) {
			return;
		}
		// An in-memory record store means every JVM starts with no saved records.
		org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "HG" });
		// scene == null shows the boot loader has finished and cleared itself.
		waitFor("boot reaches the menus", () -> GameCanvas.currentState == 4 && HG.menuOpen && HG.menuId == 8 && GameCanvas.scene == null, 30000);
		canvas = (GameCanvas) Display.getDisplay(HG.instance).getCurrent();
	}

	/**
	 * Back to the main menu the way a player goes there: out of the exit screen, a pause, a level or a results screen
	 * (its menu's Main menu item), or a sub-menu; at boot answers the first menu (sound: yes) and skips the splash images.
	 */
	static void toMainMenu() {
		// The exit screen can be two steps deep (the last logo), so up to two backs are needed.
		for (int i = 0; i < 2 && GameCanvas.currentState == 11; i++) {
			press(SOFT_LEFT);
		}
		if (GameCanvas.paused) {
			press('0');
		}
		if (GameCanvas.currentState == 8 || GameCanvas.currentState == 9) {
			if (!HG.menuOpen) {
				press(SOFT_RIGHT);
			}
			choose(HG.A_MAIN);
		}
		for (int i = 0; i < 4 && HG.menuOpen && HG.menuId != 0 && HG.menuId != 8; i++) {
			press(SOFT_LEFT);
		}
		// Menu 8 is the sound question at boot; SOFT_RIGHT answers yes.
		if (HG.menuId == 8) {
			press(SOFT_RIGHT);
		}
		long end = System.currentTimeMillis() + 20000;
		while (!(GameCanvas.currentState == 4 && HG.menuOpen && HG.menuId == 0)) {
			assertTrue("timed out: main menu", System.currentTimeMillis() < end);
			// State 2 is the splash, and FIRE skips to the next image.
			if (GameCanvas.currentState == 2) {
				press(FIRE);
			}
			sleep(20);
		}
	}

	/** Moves the cursor down to the first item with the action and confirms it. */
	static void choose(int action) {
		// Capped at 10 presses, so a missing item fails the assert instead of looping forever.
		for (int i = 0; i < 10 && HG.menuItems[HG.menuId][HG.cursor * 4 + 1] != action; i++) {
			press(DOWN);
		}
		assertEquals(action, HG.menuItems[HG.menuId][HG.cursor * 4 + 1]);
		press(SOFT_RIGHT);
	}

	/** Puts every live enemy above the player in the line of fire, so a passing enemy is not missed; oneHit leaves them 1 HP. */
	static void lineUp(boolean oneHit) {
		int[] e = GameCanvas.entities;
		for (int i = 1; i < 20; i++) {
			// Entities are 24 ints each and entity 0 is the player. Field 9 is a kind, 11 is HP
			// and 1 is Y.
			if (e[i * 24 + 9] > 2 && e[i * 24 + 11] > 0 && e[i * 24 + 1] > e[1]) {
				e[i * 24] = e[0];
				if (oneHit) {
					e[i * 24 + 11] = 1;
				}
			}
		}
	}

	/** Waits until the condition holds, failing after the given time. */
	static void waitFor(String what, BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	/** Lets the game thread run about n frames. */
	static void frames(int n) {
		// Assumes about 65 ms per game frame.
		sleep(n * 65L);
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Presses and releases a key, a few frames apart. */
	static void press(int key) {
		canvas.keyPressed(key);
		frames(3);
		canvas.keyReleased(key);
		frames(3);
	}

	/** Presses a key twice within the double-tap time. */
	static void doubleTap(int key) {
		canvas.keyPressed(key);
		// Gaps of 40 ms keep both presses inside the double-tap window.
		sleep(40);
		canvas.keyReleased(key);
		sleep(40);
		canvas.keyPressed(key);
		frames(3);
		canvas.keyReleased(key);
		frames(3);
	}

	/** Holds a key for n frames. */
	static void hold(int key, int n) {
		canvas.keyPressed(key);
		frames(n);
		canvas.keyReleased(key);
		frames(2);
	}

	/** Types keys one after the other. */
	static void type(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			press(keys.charAt(i));
		}
	}
}
