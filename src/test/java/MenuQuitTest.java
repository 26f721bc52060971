import org.junit.Test;

import static org.junit.Assert.*;

/** The exit screen quits the game (own JVM: nothing runs after it). */
public class MenuQuitTest extends GameHarness {

	@Test
	public void exitScreenQuitsOnTheSecondRightSoftKey() {
		toMainMenu();
		press(UP);
		assertEquals("Exit item", 7, HG.cursor);
		press(SOFT_RIGHT);
		assertEquals(11, GameCanvas.currentState);
		press(SOFT_RIGHT);
		// The second press shows the last logo while the loop keeps running; only the third press
		// quits.
		assertNotNull("/logo/last.png", LogoScreen.image);
		assertTrue(GameCanvas.running);
		press(SOFT_RIGHT);
		assertEquals(3, GameCanvas.currentState);
		assertFalse("destroyApp stops the game loop", GameCanvas.running);
	}
}
