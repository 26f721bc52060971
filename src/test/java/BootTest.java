/*
 * After the harness boot, checks that the sprite, projectile and script tables exist and that menu
 * 8 is open.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class BootTest extends GameHarness {

	@Test
	public void bootLoadsDataAndOpensTheFirstMenu() {
		assertNotNull(GameCanvas.spriteKinds);
		assertNotNull(GameCanvas.projectileTypes);
		assertNotNull(GameCanvas.scripts);
		assertEquals(8, HG.menuId);
	}
}
