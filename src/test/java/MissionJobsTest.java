/*
 * Drives the game from its menus into each mission type through GameHarness key presses and frame
 * steps, then reads and overwrites GameCanvas's static arrays directly to check kills, damage,
 * losses, pick-ups and rewards. play() gets a run into gameplay, enemy() and steer() aim the
 * player under a target, and fightUntil() holds FIRE while steering until a condition holds or the
 * deadline fails the test. Entities are 24-int records with slot 0 as the player: field 0 is x, 1
 * is y, 9 is type, 11 is HP and 21 holds flags. Held keys are released in finally blocks, so a
 * failed assertion does not leave FIRE down.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** Missions 0-4, power-ups and HUD, survival, boss rush, and the damage and reward rules they rest on. */
public class MissionJobsTest extends GameHarness {

	/**
	 * Returns the live array itself, so writes through it change the running game.
	 */
	static int[] e() {
		return GameCanvas.entities;
	}

	/** Main menu item (1 campaign at the given level, 2 survival, 3 boss rush), Normal, then waits for gameplay. */
	static void play(int item, int level) {
		toMainMenu();
		if (item == 1) {
			GameCanvas.selectedLevel = level; // level select (the cheat is tested elsewhere)
		}
		// DOWN is pressed until the cursor lands on the item, so this loops forever if the item
		// does not exist.
		while (HG.cursor != item) {
			press(DOWN);
		}
		// The first SOFT_RIGHT confirms the item and the second confirms Normal.
		press(SOFT_RIGHT);
		press(SOFT_RIGHT);
		if (item == 1) {
			// Waits until the title card offset has risen above minus field 5 of sprite 130's
			// 11-int record before pressing SOFT_LEFT.
			waitFor("title card", () -> GameCanvas.currentState == 8 && GameCanvas.titleCardOffset > -HG.spriteData[130 * 11 + 5], 20000);
			press(SOFT_LEFT);
		}
		// Bit 4 of levelState[8] is the gameplay-running flag that every test polls.
		waitFor("gameplay", () -> GameCanvas.currentState == 8 && (GameCanvas.levelState[8] & 4) != 0, 20000);
	}

	/** Nearest live hostile actor above the player (not the escort), or -1. */
	static int enemy() {
		int best = -1;
		for (int i = 1; i < 20; i++) {
			// A slot qualifies with type above 2, HP above 0, flag bit 4 set, a slot number other
			// than levelState[4], and y greater than the player's. Among these, the smallest y
			// wins.
			if (e()[i * 24 + 9] > 2 && e()[i * 24 + 11] > 0 && (e()[i * 24 + 21] & 4) != 0 && i != GameCanvas.levelState[4]
					&& e()[i * 24 + 1] > e()[1] && (best < 0 || e()[i * 24 + 1] < e()[best * 24 + 1])) {
				best = i;
			}
		}
		return best;
	}

	/** One step of LEFT/RIGHT towards world x. */
	static void steer(int x) {
		int d = x - e()[0];
		// A 250-unit dead zone stops the player jittering around the target. For example, d = 300
		// holds RIGHT for one frame, while d = -100 presses nothing and only lets 3 frames pass.
		if (Math.abs(d) > 250) {
			hold(d > 0 ? RIGHT : LEFT, 1);
		}
		frames(3);
	}

	/** Holds FIRE, steering under the nearest enemy, until the condition holds. */
	static void fightUntil(String what, java.util.function.BooleanSupplier done, long ms) {
		// keyPressed is called without a release, so FIRE stays down for the whole loop.
		canvas.keyPressed(FIRE);
		long end = System.currentTimeMillis() + ms;
		try {
			while (!done.getAsBoolean()) {
				assertTrue("timed out: " + what, System.currentTimeMillis() < end);
				int t = enemy();
				if (t > 0) {
					steer(e()[t * 24]);
				} else {
					frames(2);
				}
			}
		} finally {
			canvas.keyReleased(FIRE);
		}
	}

	/** Pauses, types a cheat and resumes. */
	static void cheat(String digits) {
		// The leading 0 pauses and the trailing 0 resumes. For example, "545563" sends
		// 0,5,4,5,5,6,3,0, and each key gets 2 frames pressed and 2 frames released.
		for (char k : ("0" + digits + "0").toCharArray()) {
			canvas.keyPressed(k);
			frames(2);
			canvas.keyReleased(k);
			frames(2);
		}
	}

	static boolean scriptRunning(int id) {
		for (int[] s : GameCanvas.scriptThreads) {
			// An active thread has 1 in field 0 and its script id in field 1.
			if (s[0] == 1 && s[1] == id) {
				return true;
			}
		}
		return false;
	}

	static int kills() {
		// The cast keeps only the low 16 bits as a signed count. For example, 0x00030002 gives 2
		// kills.
		return (short) GameCanvas.playerState[1];
	}

	static int damageOf(int type) {
		// Each projectile type has 5 ints, and field 4 is the damage.
		return GameCanvas.projectileTypes[type * 5 + 4];
	}

	@Test
	public void quotaCountsKillsAndIsWonAtTheQuota() {
		play(1, 2);
		assertEquals(0, GameCanvas.levelState[1]);
		assertEquals(3, GameCanvas.levelState[3]);
		// The low byte of field 14 in the first 17-int template picks the shot type, which gives
		// the damage of one player shot.
		int dmg = damageOf(GameCanvas.templateData[14] & 0xff);
		int[] hp = new int[20];
		boolean[] hit = { false };
		// hp[] starts at 0, so the first poll records HP without counting a hit. Any later drop
		// must equal exactly one shot's damage, so two hits landing between polls would fail the
		// assertion.
		fightUntil("a hit and a kill", () -> {
			lineUp(false);
			for (int i = 1; i < 20; i++) {
				int h = e()[i * 24 + 11];
				if (e()[i * 24 + 9] > 2 && h > 0 && h < hp[i]) {
					assertEquals("a shot lowers an enemy's HP by its damage", dmg, hp[i] - h);
					hit[0] = true;
				}
				hp[i] = h;
			}
			return hit[0] && kills() >= 1;
		}, 20000);
		// One kill is below the quota of 3 checked above, so gameplay must still run.
		assertTrue("level goes on below the quota", (GameCanvas.levelState[8] & 4) != 0);
		fightUntil("level won", () -> {
			lineUp(true);
			return (GameCanvas.levelState[8] & 4) == 0; // gameplay over: quota met and the wave gone
		}, 30000);
		assertTrue(kills() >= 3);
		waitFor("results screen 46", () -> GameCanvas.currentState == 9 && HG.menuOpen && HG.menuId == 46, 15000);
	}

	@Test
	public void protectIsLostWhenRaidersBombMostTargets() {
		play(1, 3);
		assertEquals(1, GameCanvas.levelState[1]);
		assertEquals(2, GameCanvas.protectTargetCount);
		// levelState[17] holds the id of the level's lose script.
		int lose = GameCanvas.levelState[17];
		GameCanvas.levelState[3] += 3; // more raiders to come: the level cannot be won while they bomb
		waitFor("a raider", () -> {
			for (int i = 1; i < 20; i++) {
				// Type 4 marks a raider.
				if (e()[i * 24 + 9] == 4) {
					return true;
				}
			}
			return false;
		}, 10000);
		waitFor("a lost target", () -> GameCanvas.levelState[4] >= 1, 20000);
		frames(3);
		assertEquals(1, GameCanvas.levelState[4]);
		// Losing 1 of the 2 targets must not start the lose script, but losing the second must.
		assertFalse("half the targets may be lost", scriptRunning(lose));
		waitFor("the lose script", () -> scriptRunning(lose), 20000);
		assertEquals(2, GameCanvas.levelState[4]);
	}

	@Test
	public void escortHasAnHpBarAndItsDeathLosesTheLevel() {
		play(1, 4);
		int esc = GameCanvas.levelState[4];
		assertTrue(esc > 0);
		assertEquals(12, e()[esc * 24 + 9]);
		// At 30 of 60 HP, the 18-px bar should be half full, which is 9 px.
		e()[esc * 24 + 11] = 30; // half of the escort template's 60 HP
		frames(2);
		Image img = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.paintScene(img.getGraphics());
		// The bar row is found from the bottom-right screen corner, minus half of sprite 119's
		// fields 4 and 5, plus fixed offsets. Pixels are compared with palette[30] on RGB only.
		int x = GameCanvas.screenWidth - (HG.spriteData[119 * 11 + 4] >> 1) + 12 - 25;
		int y = GameCanvas.screenHeight - (HG.spriteData[119 * 11 + 5] >> 1) + 7 - 10;
		int[] row = new int[18];
		img.getRGB(row, 0, 18, x, y, 18, 1);
		int full = 0;
		for (int p : row) {
			full += (p & 0xffffff) == (GameCanvas.palette[30] & 0xffffff) ? 1 : 0;
		}
		assertEquals("bar filled to HP/maxHP of 18 px", 9, full);
		// At 5 HP, a single collision kills the escort, which sets levelState[4] to -1.
		e()[esc * 24 + 11] = 5;
		waitFor("an enemy", () -> enemy() > 0, 10000);
		int en = enemy();
		e()[en * 24] = e()[esc * 24]; // the enemy flies into the escort
		e()[en * 24 + 1] = e()[esc * 24 + 1];
		int lose = GameCanvas.levelState[17];
		waitFor("escort lost", () -> GameCanvas.levelState[4] == -1, 5000);
		waitFor("the lose script", () -> scriptRunning(lose), 3000);
	}

	@Test
	public void collectItemIsPickedUpBySwoopingLow() {
		play(1, 5);
		assertEquals(3, GameCanvas.levelState[1]);
		GameCanvas.lastItemSpawnTick = -100; // an item is due (one per 100 ticks)
		int[] it = { -1 };
		waitFor("an item", () -> {
			for (int i = 0; i < 60; i++) {
				// mapSprites has 60 slots of 9 ints, and field 6 equal to 1 marks an item. The
				// last matching slot is kept.
				if (GameCanvas.mapSprites[i * 9 + 6] == 1) {
					it[0] = i;
				}
			}
			return it[0] >= 0;
		}, 10000);
		int[] a = GameCanvas.mapSprites;
		int i = it[0];
		assertEquals(83, a[i * 9 + 7]);
		// 3 << 10 = 3072, the x of column 3 when columns are 1024 units wide.
		assertEquals("item mask column 3", 3 << 10, a[i * 9]);
		// At most 30 steering steps are taken, stopping once the player is within 250 of the
		// item's x.
		for (int k = 0; k < 30 && Math.abs(e()[0] - a[i * 9]) > 250; k++) {
			steer(a[i * 9]);
		}
		// Integer division gives 73 units per tick. The item's y is then its field 1 minus
		// animTick times 73, plus 512.
		int step = 10240 / 140;
		waitFor("item reaches the player", () -> a[i * 9 + 1] - GameCanvas.animTick * step + 512 - e()[1] < 300, 15000);
		// levelState[4] counts collected items in this mission.
		assertEquals("not collected at normal altitude", 0, GameCanvas.levelState[4]);
		press(DOWN);
		waitFor("item collected", () -> GameCanvas.levelState[4] == 1, 3000);
		assertEquals(0, a[i * 9 + 6]);
	}

	@Test
	public void bossPartsTakeHitsAndTheBossDiesWithThem() {
		play(1, 6);
		assertEquals(4, GameCanvas.levelState[1]);
		waitFor("boss", () -> GameCanvas.bossIndex > 0, 10000);
		int boss = GameCanvas.bossIndex;
		// The boss type is one past the last template index: the template count, at 17 ints per
		// template.
		assertEquals(GameCanvas.templateData.length / 17, e()[boss * 24 + 9]);
		int[] part = GameCanvas.bossParts[GameCanvas.bossPartSet];
		// Field 7 of a part is its HP, which starts at 20.
		assertEquals(20, part[7]);
		canvas.keyPressed(FIRE);
		try {
			long end = System.currentTimeMillis() + 15000;
			// steer() always advances 3 frames, so this loop keeps the game running until a part
			// is hit.
			while (part[7] == 20) {
				assertTrue("timed out: a part hit", System.currentTimeMillis() < end);
				steer(e()[boss * 24]);
			}
		} finally {
			canvas.keyReleased(FIRE);
		}
		// The HP lost must be a whole number of shot damages.
		assertEquals("hits of the shot's damage", 0, (20 - part[7]) % damageOf(GameCanvas.templateData[14] & 0xff));
		assertEquals("parts take the hits, not the body", 1, e()[boss * 24 + 11]);
		// levelState[6] holds the id of the win script.
		int win = GameCanvas.levelState[6];
		fightUntil("boss destroyed", () -> scriptRunning(win), 20000);
		assertTrue(part[7] <= 0);
	}

	/** Fights with every explosion dropping a capsule, steers under the first capsule until it is taken, and returns the message shown. */
	static int catchCapsule() {
		GameCanvas.levelState[16] = 100; // capsule chance of this level's explosions
		GameCanvas.levelState[3] = 50; // a longer quota: the level must not end meanwhile
		int[] pr = GameCanvas.projectiles;
		int[] cap = { -1 };
		fightUntil("capsule", () -> {
			for (int p = 0; p < 150; p++) {
				// projectiles has 150 slots of 15 ints, and field 7 equal to 3 marks a capsule.
				if (pr[p * 15 + 7] == 3) {
					cap[0] = p;
				}
			}
			lineUp(true);
			return cap[0] >= 0;
		}, 30000);
		int c = cap[0];
		// Steering follows the capsule's x until its slot stops being a capsule, which means it
		// was taken.
		while (pr[c * 15 + 7] == 3) {
			steer(pr[c * 15]);
		}
		return GameCanvas.messageTextId;
	}

	static int cracks() {
		// The high 16 bits count the cracks shown, and the low bits hold damage not yet shown. For
		// example, a max HP of 96 gives a crackDamage of 12, and 96 pending damage becomes 8
		// cracks.
		return GameCanvas.playerState[7] >> 16;
	}

	@Test
	public void capsuleFromAnExplosionGrantsARewardStillPossible() {
		play(1, 2);
		GameCanvas.playerState[4] = 4; // weapon, orbit shield and spread shot already at their best
		e()[21] |= 0x11000000;
		int msg = catchCapsule();
		// With upgrades maxed, the only rewards left are message 160 (repair to max HP) or 163
		// (wingman).
		assertTrue("message " + msg, msg == 160 || msg == 163);
		assertEquals(4, GameCanvas.playerState[4]);
		assertEquals(0x11000000, e()[21] & 0x11000000);
		if (msg == 163) {
			assertEquals("a wingman joins", 1, GameCanvas.wingmenAlive);
			boolean wing = false;
			for (int i = 1; i < 20; i++) {
				// Type 2 marks a wingman entity.
				wing |= e()[i * 24 + 9] == 2;
			}
			assertTrue(wing);
		} else {
			assertEquals(GameCanvas.rankTable[GameCanvas.playerState[2]][5], e()[11]);
		}
		int crackDamage = GameCanvas.rankTable[GameCanvas.playerState[2]][5] / 8;
		GameCanvas.playerState[7] = 8 * crackDamage; // hits not yet shown as cracks
		waitFor("eight cracks", () -> cracks() == 8, 3000);
		e()[11] = 50;
		GameCanvas.wingmenAlive = 2; // no room for a wingman: only the repair is left
		assertEquals("plane repaired", 160, catchCapsule());
		GameCanvas.playerState[7] = crackDamage;
		waitFor("a new crack", () -> cracks() > 0, 3000);
		assertEquals("each crack in a cell of its own", cracks(), Integer.bitCount(GameCanvas.crackCellMask));
	}

	@Test
	public void godModeKeepsThePlayerAliveAndDeathLosesTheLevel() {
		play(1, 2);
		waitFor("an enemy", () -> enemy() > 0, 10000);
		int en = enemy();
		e()[en * 24] = e()[0]; // the enemy flies into the player
		e()[en * 24 + 1] = e()[1];
		waitFor("player hit", () -> e()[11] < 100, 3000);
		// Full HP of 100 drops to 95, so a collision costs 5 HP.
		assertEquals("collision damage", 95, e()[11]);
		cheat("4636633");
		assertTrue(GameCanvas.invincible);
		// With god mode on, 0 HP must neither end the level nor leave state 8.
		e()[11] = 0;
		frames(10);
		assertEquals(8, GameCanvas.currentState);
		assertTrue("level still running", (GameCanvas.levelState[8] & 4) != 0);
		cheat("545563"); // die: god mode off
		int lose = GameCanvas.levelState[17];
		waitFor("the lose script", () -> scriptRunning(lose), 3000);
	}

	@Test
	public void survivalRunsWavesUntilDeathThenShowsResultsAndSaves() {
		// Deleting record 0 first means hasRecord(0) at the end can only pass if this run wrote
		// it.
		HG.deleteRecord(0);
		play(2, 0);
		assertEquals(2, GameCanvas.gameMode);
		// The starting value in playerState[0] must fall in 2..32.
		assertTrue(GameCanvas.playerState[0] >= 2 && GameCanvas.playerState[0] <= 32);
		assertEquals(0, GameCanvas.levelState[1]);
		waitFor("a wave", () -> GameCanvas.activeCount > 0, 5000);
		cheat("545563"); // die
		waitFor("results screen 46", () -> GameCanvas.currentState == 9 && HG.menuOpen && HG.menuId == 46, 15000);
		assertTrue("record 0 written", HG.hasRecord(0));
	}

	@Test
	public void bossRushSendsBossesInTurnWithMorePartHpEachLap() {
		play(3, 0);
		assertEquals(3, GameCanvas.gameMode);
		assertEquals(4, GameCanvas.levelState[1]);
		waitFor("boss", () -> GameCanvas.bossIndex > 0, 10000);
		assertEquals(20, GameCanvas.bossParts[GameCanvas.bossPartSet][7]);
		GameCanvas.resetBestScores(); // no best scores yet
		fightBossOfLap(0);
		// With a single part set, nextBoss wraps back to 0 after each boss.
		assertEquals("one part set: a lap per boss", 0, GameCanvas.nextBoss);
		waitFor("next boss", () -> GameCanvas.bossIndex > 0, 5000);
		// 20 HP plus 25 % gives 25.
		assertEquals("+25 % part HP", 25, GameCanvas.bossParts[GameCanvas.bossPartSet][7]);
		fightBossOfLap(1);
		assertEquals("best boss-rush score", 2, GameCanvas.bossRushBest);
		assertEquals("with its rank", 1, GameCanvas.bossRushRank);
	}

	/** Holds FIRE under the boss until the lap is over. */
	static void fightBossOfLap(int lap) {
		canvas.keyPressed(FIRE);
		try {
			long end = System.currentTimeMillis() + 30000;
			while (GameCanvas.bossRushLap == lap) {
				assertTrue("timed out: boss of lap " + lap, System.currentTimeMillis() < end);
				// Between laps there is no boss, so steering aims at x = 4096 instead.
				steer(GameCanvas.bossIndex > 0 ? e()[GameCanvas.bossIndex * 24] : 4096);
			}
		} finally {
			canvas.keyReleased(FIRE);
		}
	}
}
