/*
 * The tests walk each menu with GameHarness key helpers and check the static fields of HG and
 * GameCanvas after every press. They run in name order, so t02 finds the sound question that boot
 * leaves open, and later tests begin with toMainMenu or toLevel from wherever the previous one
 * stopped. The music slot is reset to 1 before an action, and musicTried then shows that a start
 * was attempted, whether or not an audio line exists. Score and save tests write and delete
 * record-store records directly and remove what they wrote.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The menus: splash, main menu, options, help, high scores, pause, the in-game menu and the exit screen, and the save/continue rules around them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest extends GameHarness {

	/** This JVM has no audio line: HG marks a sound it failed to start 3 (unavailable), a started loop 4; 1 = never tried. */
	static final int MUSIC = HG.soundSlot(24);

	/**
	 * Either 4 or 3 counts, so the check works whether or not the host has an audio line.
	 */
	static boolean musicTried() {
		return HG.soundStates[MUSIC] == 4 || HG.soundStates[MUSIC] == 3;
	}

	/** Moves the cursor of the open menu to an item, the shorter way round. */
	static void select(int item) {
		// Each item takes 4 ints in menuItems, so n is the item count.
		int n = HG.menuItems[HG.menuId].length / 4;
		// With 8 items, cursor 7 and target 1, (1 - 7 + 8) % 8 = 2 ≤ 4 picks DOWN; with cursor 1
		// and target 6 the result is 5 > 4, so UP.
		int key = (item - HG.cursor + n) % n <= n / 2 ? DOWN : UP;
		// Ten presses at most, then the assertion reports a cursor that never arrived.
		for (int i = 0; i < 10 && HG.cursor != item; i++) {
			press(key);
		}
		assertEquals("cursor", item, HG.cursor);
	}

	/** New campaign, Normal, from the main menu; waits until the title card is over (level clock running). */
	static void toLevel(boolean pastTitleCard) {
		// An unpaused level with no menu and no loader running is used as it is.
		if (GameCanvas.currentState == 8 && !HG.menuOpen && !GameCanvas.paused && GameCanvas.scene == null) {
			return;
		}
		toMainMenu();
		// Main menu item 1 opens difficulty menu 1, and its default item is Normal.
		select(1);
		press(SOFT_RIGHT);
		assertEquals(1, HG.menuId);
		press(SOFT_RIGHT);
		// scene becomes null once the LevelData loader has finished.
		waitFor("level runs", () -> GameCanvas.currentState == 8 && GameCanvas.scene == null, 20000);
		if (pastTitleCard) {
			// Bit 16 of levelState[8] stays set while the title card shows.
			waitFor("title card over", () -> (GameCanvas.levelState[8] & 16) == 0, 15000);
		}
	}

	@Test
	public void t02_splashIsSkippedByKeysAndEndsInTheMainMenu() {
		assertEquals("boot asks for sound first", 8, HG.menuId);
		// Setting the slot to 1 means a later 3 or 4 can only come from a new start attempt.
		HG.soundStates[MUSIC] = 1;
		press(SOFT_RIGHT); // Yes
		// settings[0] is the sound switch that the Yes answer turns on.
		assertTrue(HG.settings[0]);
		// State 2 is the splash sequence.
		assertEquals(2, GameCanvas.currentState);
		waitFor("first splash image", () -> GameCanvas.backgroundImage != null, 4000);
		int shown = GameCanvas.splashNumber;
		press(FIRE);
		// Each key advances splashNumber by exactly one, without waiting for the image's time to
		// pass.
		assertEquals("a key shows the next image at once", shown + 1, GameCanvas.splashNumber);
		for (int i = 0; i < 10 && GameCanvas.currentState == 2; i++) {
			press(FIRE);
		}
		assertEquals(4, GameCanvas.currentState);
		assertTrue(HG.menuOpen);
		assertEquals(0, HG.menuId);
		assertTrue("menu music started", musicTried());
	}

	@Test
	public void t03_mainMenuKeysAndMusicAfterALevel() {
		toMainMenu();
		select(2); // Survival
		press('2');
		assertEquals("'2' is UP", 1, HG.cursor);
		press('8');
		assertEquals("'8' is DOWN", 2, HG.cursor);
		press(SOFT_RIGHT);
		assertEquals("difficulty menu", 1, HG.menuId);
		// pendingMode 2 records that Survival was chosen.
		assertEquals(2, HG.pendingMode);
		press(SOFT_LEFT);
		assertEquals(0, HG.menuId);
		// Going back returns the cursor to the item that opened the difficulty menu.
		assertEquals("cursor comes back to Survival", 2, HG.cursor);

		toLevel(false);
		press(SOFT_RIGHT);
		assertEquals(7, HG.menuId);
		// From Resume at 0, two UPs wrap to 5 and then 4, so menu 7 has six items.
		press(UP);
		press(UP);
		assertEquals("Main menu item", 4, HG.cursor);
		HG.soundStates[MUSIC] = 1;
		press(SOFT_RIGHT);
		assertEquals(4, GameCanvas.currentState);
		assertTrue(HG.menuOpen);
		assertEquals(0, HG.menuId);
		assertTrue("menu music restarts", musicTried());
	}

	@Test
	public void t04_optionsToggleAndSaveTheSettings() {
		toMainMenu();
		// Item 6 of the main menu opens options menu 52.
		select(6);
		press(SOFT_RIGHT);
		assertEquals(52, HG.menuId);
		select(2); // Vibration
		press(SOFT_RIGHT);
		// settings[1] holds vibration, and isOptionOn(3) reports the same switch.
		assertFalse(HG.settings[1]);
		assertFalse(HG.isOptionOn(3));
		select(3); // Auto-save
		press(SOFT_RIGHT);
		assertFalse(HG.settings[3]);
		assertFalse(HG.autoSave);
		// Setting both back to true in memory means loadConfig must restore the saved false
		// values.
		HG.settings[1] = HG.settings[3] = true;
		HG.loadConfig(); // what the next boot reads
		assertFalse("vibration saved", HG.settings[1]);
		assertFalse("auto-save saved", HG.autoSave);

		HG.soundStates[MUSIC] = 1;
		select(0); // Sound
		press(SOFT_RIGHT);
		assertFalse(HG.settings[0]);
		// With sound off the slot stays at 1: no start was attempted.
		assertEquals("no music with sound off", 1, HG.soundStates[MUSIC]);
		// Confirming the same item again turns sound back on.
		press(SOFT_RIGHT);
		assertTrue(HG.settings[0]);
		assertTrue("music back in the main menu", musicTried());
	}

	@Test
	public void t05_helpPagesFlipWithLeftAndRight() {
		toMainMenu();
		select(4);
		press(SOFT_RIGHT);
		// Help pages load through the loader thread, so each page waits for scene to be null.
		waitFor("page 1", () -> HG.menuId == 5 && GameCanvas.scene == null && HG.menuOpen, 5000);
		assertEquals(0, HG.pageIndex);
		// Page 1 shows text ids 32003 and 32002; page 2 shows ids 3 higher.
		assertEquals(32003, HG.menuItems[5][0]);
		assertEquals(32002, HG.menuItems[5][3]);
		assertNotNull("/mg/game1.png", HG.pageImage);
		press(RIGHT);
		waitFor("page 2", () -> HG.menuId == 5 && GameCanvas.scene == null && HG.pageIndex == 1, 5000);
		assertEquals(32006, HG.menuItems[5][0]);
		assertEquals(32005, HG.menuItems[5][3]);
		press(RIGHT);
		// Going past the last page opens contents menu 6 at once.
		assertEquals("past the last page: contents", 6, HG.menuId);
		press(LEFT);
		waitFor("last page again", () -> HG.menuId == 5 && GameCanvas.scene == null && HG.pageIndex == 1, 5000);
		press(LEFT);
		waitFor("page 1 again", () -> HG.menuId == 5 && GameCanvas.scene == null && HG.pageIndex == 0, 5000);
		assertEquals(32003, HG.menuItems[5][0]);
		press(SOFT_LEFT);
		assertEquals("back to where help was opened", 0, HG.menuId);
		assertTrue(HG.menuOpen);
	}

	@Test
	public void t15_highScoresShowTheBestsAndResetClearsRecord0() {
		toMainMenu();
		GameCanvas.campaignBest = 1234;
		GameCanvas.survivalBest = 567;
		GameCanvas.bossRushBest = 89;
		GameCanvas.bossRushRank = 3; // boss-rush rank
		// saveScores(0) writes the bests to record 0 and returns true on success.
		assertTrue(GameCanvas.saveScores(0)); // as a finished level writes them
		select(5);
		press(SOFT_RIGHT);
		assertEquals(51, HG.menuId);
		String shown = String.join("|", HG.infoLines());
		assertTrue(shown, shown.contains("1234") && shown.contains("567") && shown.contains("89"));
		// Reset is the first item, so confirming it at once clears the bests.
		assertEquals("Reset", 0, HG.cursor);
		press(SOFT_RIGHT);
		assertEquals(0, GameCanvas.campaignBest + GameCanvas.survivalBest + GameCanvas.bossRushBest + GameCanvas.bossRushRank);
		// Setting a nonzero best shows that loadScores really reads the cleared record.
		GameCanvas.campaignBest = 5;
		assertTrue(GameCanvas.loadScores(0));
		assertEquals("record 0 cleared", 0, GameCanvas.campaignBest + GameCanvas.survivalBest + GameCanvas.bossRushBest);
		select(1);
		press(SOFT_RIGHT);
		assertEquals(0, HG.menuId);
	}

	@Test
	public void t16_zeroPausesAndResumesInMenusAndLevels() {
		toMainMenu();
		// '0' pauses the main menu too and hides it behind the pause screen.
		press('0');
		assertTrue(GameCanvas.paused);
		assertFalse("pause screen instead of the menu", HG.menuOpen);
		press('0');
		assertFalse(GameCanvas.paused);
		assertTrue(HG.menuOpen);
		assertEquals(0, HG.menuId);

		toLevel(true);
		press('0');
		assertTrue(GameCanvas.paused);
		// animTick counts game frames, so an unchanged value over six frames means the game is
		// frozen.
		int t = GameCanvas.animTick;
		frames(6);
		assertEquals("frozen while paused", t, GameCanvas.animTick);
		press('0');
		assertFalse(GameCanvas.paused);
		assertFalse(HG.menuOpen);
		frames(4);
		assertTrue("runs again", GameCanvas.animTick > t);
	}

	@Test
	public void t18_inGameMenuFreezesTheLevelUntilResume() {
		toMainMenu();
		toLevel(false);
		press(SOFT_RIGHT);
		// The title card is still showing when the menu opens.
		assertTrue("title card", (GameCanvas.levelState[8] & 16) != 0);
		int t = GameCanvas.animTick;
		frames(6);
		assertEquals("frozen under the menu over the title card", t, GameCanvas.animTick);
		// The first SOFT_RIGHT resumes from Resume; the third reopens menu 7 once the card has
		// gone.
		press(SOFT_RIGHT);
		waitFor("title card over", () -> (GameCanvas.levelState[8] & 16) == 0, 15000);
		press(SOFT_RIGHT);
		assertEquals(7, HG.menuId);
		assertTrue(HG.menuOpen);
		t = GameCanvas.animTick;
		frames(6);
		assertEquals("frozen under the menu", t, GameCanvas.animTick);
		assertEquals("Resume", 0, HG.cursor);
		press(SOFT_RIGHT);
		assertFalse(HG.menuOpen);
		assertEquals(8, GameCanvas.currentState);
		frames(4);
		assertTrue("runs again", GameCanvas.animTick > t);
	}

	@Test
	public void t20_exitScreenGoesBackAndShowsTheLastLogo() {
		toMainMenu();
		select(7); // Exit
		press(SOFT_RIGHT);
		assertEquals(11, GameCanvas.currentState);
		// Returning to the main menu must start the music again.
		HG.soundStates[MUSIC] = 1;
		press(SOFT_LEFT);
		assertEquals("back to the main menu", 4, GameCanvas.currentState);
		assertTrue(HG.menuOpen);
		assertEquals(0, HG.menuId);
		assertTrue("menu music restarts", musicTried());

		toLevel(true);
		press(SOFT_RIGHT);
		// From Resume at 0, one UP wraps to the last item, Exit.
		press(UP);
		assertEquals("Exit item", 5, HG.cursor);
		press(SOFT_RIGHT);
		assertEquals(11, GameCanvas.currentState);
		press(SOFT_LEFT);
		// Backing out of the exit screen returns to the game with menu 7 still open.
		assertEquals("back to the game", 8, GameCanvas.currentState);
		assertEquals(7, HG.menuId);
		press(SOFT_RIGHT);
		assertEquals(11, GameCanvas.currentState);
		// The second right soft key shows the last logo and stays in state 11 instead of quitting.
		press(SOFT_RIGHT);
		assertTrue(LogoScreen.lastShown);
		assertNotNull("/logo/last.png", LogoScreen.image);
		assertEquals(11, GameCanvas.currentState);
		// The left soft key clears the logo back to the question, and a second one returns to the
		// game.
		press(SOFT_LEFT);
		assertFalse(LogoScreen.lastShown);
		assertEquals(11, GameCanvas.currentState);
		press(SOFT_LEFT);
		assertEquals(8, GameCanvas.currentState);
		select(0);
		press(SOFT_RIGHT);
		assertFalse(HG.menuOpen);
		// Resuming must leave running set, because the game never quit.
		assertTrue(GameCanvas.running);
	}

	/** Rule: record 0 (best scores) survives a restart; without it the bests in memory stay. */
	@Test
	public void t30_scoreRecordRoundTrip() {
		GameCanvas.campaignBest = 1500;
		GameCanvas.campaignRank = 4;
		GameCanvas.bossRushBest = 300;
		GameCanvas.bossRushRank = 2;
		GameCanvas.survivalBest = 260;
		GameCanvas.survivalRank = 6;
		assertTrue(GameCanvas.saveScores(0));
		GameCanvas.campaignBest = GameCanvas.campaignRank = GameCanvas.bossRushBest = 0;
		GameCanvas.bossRushRank = GameCanvas.survivalBest = GameCanvas.survivalRank = 0;
		// loadConfig reads record 0 as boot does and fills all six fields.
		HG.loadConfig(); // boot reads record 0
		assertArrayEquals(new int[] { 1500, 4, 300, 2, 260, 6 }, new int[] { GameCanvas.campaignBest, GameCanvas.campaignRank,
				GameCanvas.bossRushBest, GameCanvas.bossRushRank, GameCanvas.survivalBest, GameCanvas.survivalRank });
		// With record 0 gone loadScores returns false, and the bests in memory are left as they
		// were.
		HG.deleteRecord(0);
		assertFalse(GameCanvas.loadScores(0));
		assertEquals(1500, GameCanvas.campaignBest);
		GameCanvas.resetBestScores();
	}

	/** Harmless mistake: with no saved game (record 2) Continue is never offered; with one it is. */
	@Test
	public void t31_continueOnlyWithASavedGame() throws Exception {
		toMainMenu();
		HG.deleteRecord(2);
		// Opening and leaving options shows the main menu again after the delete.
		select(6);
		press(SOFT_RIGHT);
		press(SOFT_LEFT); // the main menu is shown again
		assertEquals(0, HG.menuId);
		// Each of seven DOWN presses must keep the cursor off position 0, where Continue would
		// sit.
		for (int i = 0; i < 7; i++) {
			press(DOWN);
			assertNotEquals("Continue offered without a save", 0, HG.cursor);
		}
		// The save is written in the order beginSave, the ints, saveRecord(2), closeSave.
		HG.beginSave(); // a saved game as advanceLevel writes it
		HG.writeIntArray(GameCanvas.playerState);
		HG.saveRecord(2);
		HG.closeSave();
		select(6);
		press(SOFT_RIGHT);
		press(SOFT_LEFT);
		select(0);
		// Record 2 is deleted again, so later tests start with no saved game.
		HG.deleteRecord(2);
	}
}
