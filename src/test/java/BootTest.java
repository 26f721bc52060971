import org.junit.Test;

import static org.junit.Assert.*;

public class BootTest extends GameHarness {

	@Test
	public void bootLoadsDataAndOpensTheFirstMenu() {
		assertNotNull(GameCanvas.patrolTargets);
		assertNotNull(GameCanvas.projectileTypes);
		assertNotNull(GameCanvas.levelData);
		assertEquals(8, HG.menuId);
	}
}
