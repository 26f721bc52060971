/*
 * Each test drives the one running game with the key helpers of GameHarness and polls the static
 * fields of GameCanvas and HG through waitFor until the screen it expects appears. The helpers
 * build on each other: newCampaign picks the difficulty, titleCard waits for a level's card,
 * toLevel2TitleCard skips the tutorial, and toLevel2 then skips level 2's intro. Game state is
 * shared by every test in the JVM, so a test that changes a gate or a level choice puts it back in
 * a finally block. cheat types digits while paused and reports the flash. savedGame reads the
 * stored record to check what a win banked.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The campaign: a new game and its tutorial, in-level keys, the win and lose screens and Continue, hard mode,
 * cheats and the intro skip, and the key and cheat rules they rest on.
 * Runs in name order so that a test may go on playing the level 2 the previous one left (toLevel2);
 * each test also runs alone.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignJobsTest extends GameHarness {

	// ---------------- campaign ----------------

	@Test
	public void job06_newCampaignLoadsTheTutorialAndItsPromptsAdvanceOnTheAskedMove() {
		// The previous test may have left any screen open, so each campaign starts from the main
		// menu.
		toMainMenu();
		newCampaign(false);
		// playerState[0] holds the level number, and the tutorial is level 1.
		waitFor("tutorial level running", () -> GameCanvas.currentState == 8 && GameCanvas.playerState[0] == 1, 3000);
		assertEquals(1, GameCanvas.gameMode);
		// playerState[16] is 0 on Normal and 1 on Hard, as the hard-mode test shows.
		assertEquals(0, GameCanvas.playerState[16]);
		// Slot 2 * 17 + 8 = 42 of templateData holds the enemy HP that Hard raises to 15.
		assertEquals("normal enemy HP", 10, GameCanvas.templateData[2 * 17 + 8]);
		// The intro runs before the first prompt, hence the long wait; step 1 also sets
		// pendingActions[33].
		waitFor("prompt 1 (UP)", () -> GameCanvas.playerState[9] == 1 && GameCanvas.pendingActions[33] == 1, 16000);
		// DOWN is not the move step 1 asks for, so the step must stay at 1.
		press(DOWN); // swoop is locked during this step
		// The skip key only acts while the title card shows; here it must open no menu.
		press(SOFT_LEFT); // the title card is gone: no skip
		assertFalse(HG.menuOpen);
		assertEquals(1, GameCanvas.playerState[9]);
		// Eight frames of UP, about 520 ms, give the boost that step 1 asks for.
		hold(UP, 8);
		waitFor("prompt 2 (dash)", () -> GameCanvas.playerState[9] == 2, 2000);
		doubleTap(LEFT);
		waitFor("prompt 3 (swoop)", () -> GameCanvas.playerState[9] == 3, 2000);
		press(DOWN);
		waitFor("prompt 4 (climb)", () -> GameCanvas.playerState[9] == 4, 3000);
		// Energy is the low 16 bits of playerState[15]; the climb waits until it reaches 25.
		waitFor("25 energy", () -> energy() >= 25, 10000);
		doubleTap(DOWN);
		// A climb is action code 4 in entities[13].
		waitFor("DOWN twice climbs", () -> action() == 4, 1500);
		waitFor("climb ends", () -> action() == 0, 5000);
		// The upper half of playerState[3] holds the climb speed, which must be back to 0.
		assertEquals("climb speed cleared", 0, GameCanvas.playerState[3] >> 16);
		// World y minus cameraY, times 32 >> 10, is a division by 32: a difference of 3200 gives
		// 3200 * 32 >> 10 = 100 pixels above the bottom edge.
		int screenY = GameCanvas.screenHeight - ((GameCanvas.entities[1] - GameCanvas.cameraY) * 32 >> 10);
		assertTrue("the plane is still on the screen: " + screenY, screenY > 0 && screenY < GameCanvas.screenHeight);
	}

	@Test
	public void job07_inLevelKeysMoveDashBoostSwoopAndFireEachGatedByItsBit() {
		// toLevel2 returns at once if the previous test left level 2 playing.
		toLevel2();
		// e is the live array, so e[0] reads the player's current x each time it is used.
		int[] e = GameCanvas.entities;
		int x = e[0];
		hold(RIGHT, 5);
		assertTrue("RIGHT moves right", e[0] > x);
		x = e[0];
		hold(LEFT, 5);
		assertTrue("LEFT moves left", e[0] < x);
		// A 300 ms gap keeps the next taps from pairing with the LEFT presses before them as a
		// double tap.
		sleep(300);
		int energy = energy();
		doubleTap(RIGHT);
		// The dash costs 5, and the check allows one point of regeneration: energy drops by at
		// least 4.
		assertTrue("dash costs 5 energy", energy() <= energy - 4);
		// keyPressed with no release keeps UP held, which gives action 1 (boost).
		canvas.keyPressed(UP);
		waitFor("UP held boosts", () -> action() == 1, 1500);
		canvas.keyReleased(UP);
		waitFor("boost ends", () -> action() == 0, 1500);
		press(DOWN);
		waitFor("DOWN swoops", () -> action() == 3, 1500);
		waitFor("swoop ends", () -> action() == 0, 3000);
		try {
			// Bits 2 and 6 of playerState[8] gate dash and fire; the finally block sets every bit
			// again with -1, so later tests keep all moves.
			GameCanvas.playerState[8] &= ~(1 << 2 | 1 << 6); // as script 0x43 would: no dash, no fire
			hold(FIRE, 8);
			// playerShots counts the projectile slots whose type field stores 5.
			assertEquals("fire locked", 0, playerShots());
			sleep(300);
			energy = energy();
			doubleTap(LEFT);
			// A locked dash spends no energy, so energy must not drop.
			assertTrue("dash locked", energy() >= energy);
		} finally {
			GameCanvas.playerState[8] = -1;
		}
		hold(FIRE, 8);
		assertTrue("FIRE held spawns shots", playerShots() > 0);
	}

	@Test
	public void job10_win_opens46_NextSavesAndLoadsTheNextLevel_job11_ContinueRestoresIt() {
		toLevel2();
		// FIRE stays held for the whole loop, and lineUp brings the targets to it.
		canvas.keyPressed(FIRE);
		long end = System.currentTimeMillis() + 25000;
		// Value 4 of levelState[8] stays set while the level plays and clears once the kill quota
		// is met.
		while ((GameCanvas.levelState[8] & 4) != 0) { // until the quota is met and the level ends
			assertTrue("timed out: quota kills", System.currentTimeMillis() < end);
			// lineUp(true) moves every enemy above the player into its column with 1 HP, so each
			// shot that hits kills.
			lineUp(true);
			frames(3);
		}
		canvas.keyReleased(FIRE);
		// The low 16 bits of playerState[1] count this level's kills; the upper half, read as >>
		// 16 below, holds the banked kills.
		int kills = (short) GameCanvas.playerState[1];
		// State 9 with menu 46 is the screen shown after a won level.
		waitFor("screen 46", () -> GameCanvas.currentState == 9 && HG.menuOpen && HG.menuId == 46, 10000);
		choose(HG.A_NEXT);
		waitFor("level 3 running", () -> GameCanvas.currentState == 8 && !HG.menuOpen, 3000);
		assertEquals(3, GameCanvas.playerState[0]);
		// savedGame returns the ints of the first record in the "hg2" store.
		int[] saved = savedGame();
		assertEquals("record 2 holds the next level", 3, saved[0]);
		assertEquals("record 2 banks the kills", kills, saved[1] >> 16);
		toMainMenu(); // then Continue
		// Each menu item takes 4 ints, and slot 1 of an item is its action, so this reads the
		// action under the cursor.
		assertEquals("Continue is shown and selected", HG.A_CONTINUE, HG.menuItems[0][HG.cursor * 4 + 1]);
		press(SOFT_RIGHT);
		waitFor("saved level running", () -> GameCanvas.currentState == 8 && !HG.menuOpen, 3000);
		assertEquals(3, GameCanvas.playerState[0]);
		// Continue restores the banked kills into the upper half.
		assertEquals(kills, GameCanvas.playerState[1] >> 16);
	}

	@Test
	public void job10_lose_opens47_RetryReloadsTheSameLevel() {
		toLevel2();
		// The first '0' pauses, because codes are typed while paused, and the second '0' resumes
		// so the death can play out.
		press('0');
		cheat("545563"); // die
		press('0');
		waitFor("screen 47", () -> GameCanvas.currentState == 9 && HG.menuOpen && HG.menuId == 47, 10000);
		choose(HG.A_RESTART);
		// Restart shows level 2's title card again, as a fresh start does.
		titleCard(2); // the same level starts again, intro and all
		assertEquals("kills reset", 0, (short) GameCanvas.playerState[1]);
		press(SOFT_LEFT);
		// (levelState[8] & 0xC) == 4 means bit 4 is set and bit 8 is clear, the playing state;
		// entities[11] is the player's HP.
		waitFor("playing again", () -> (GameCanvas.levelState[8] & 0xC) == 4 && GameCanvas.entities[11] > 0, 3000);
	}

	@Test
	public void job14_hardModeRaisesEnemyHpByHalfOnce() {
		toMainMenu();
		// newCampaign(true) presses DOWN on the difficulty menu to pick Hard.
		newCampaign(true);
		waitFor("level running", () -> GameCanvas.currentState == 8 && GameCanvas.playerState[0] == 1, 3000);
		assertEquals(1, GameCanvas.playerState[16]);
		// Normal HP 10 times 1.5 gives 15.
		assertEquals("enemy HP x1.5", 15, GameCanvas.templateData[2 * 17 + 8]);
		// templateData[8] is the player template's HP, which Hard leaves at 100.
		assertEquals("player HP kept", 100, GameCanvas.templateData[8]);
		press(SOFT_RIGHT);
		choose(HG.A_RESTART);
		waitFor("level reloaded", () -> GameCanvas.currentState == 8 && !HG.menuOpen, 3000);
		// The value must stay 15: a reload must not apply the ×1.5 a second time.
		assertEquals("a reload does not raise it again", 15, GameCanvas.templateData[2 * 17 + 8]);
	}

	@Test
	public void job17_cheatsTypedWhilePausedSelectTheLevelAndGodMode() {
		// The finally block resets selectedLevel even when an assertion fails midway.
		try {
			toMainMenu();
			press('0'); // the pausing '0' is the first key of every code
			assertTrue(GameCanvas.paused);
			// cheat returns true only if flashTimer went above 0 while the last digit was down.
			assertTrue("a match flashes", cheat("65867")); // level 6, a boss level
			assertEquals(6, GameCanvas.selectedLevel);
			press('0');
			// Leaving the pause must bring back main menu 0.
			assertTrue("menu back after the pause", HG.menuOpen && HG.menuId == 0);
			newCampaign(false);
			waitFor("selected level running", () -> GameCanvas.currentState == 8 && !HG.menuOpen, 3000);
			// newCampaign starts at the selected level 6 instead of the tutorial.
			assertEquals(6, GameCanvas.playerState[0]);
			press('0');
			assertTrue(cheat("4636633")); // god mode
			assertTrue(GameCanvas.invincible);
			press('0');
			press('0'); // a new pause: the win code, like every code, starts with the pausing '0'
			// bossIndex is still -1 while the title card shows.
			assertEquals("title card: no boss yet", -1, GameCanvas.bossIndex);
			assertTrue(cheat("2532753835")); // win
			press('0');
			waitFor("won: results screen 46", () -> GameCanvas.currentState == 9 && HG.menuOpen && HG.menuId == 46, 10000);
			// Clearing the selection makes the next campaign start at the tutorial again.
			GameCanvas.selectedLevel = 0;
			toMainMenu();
			newCampaign(false);
			// waitingForActions is set while a tutorial prompt waits for its move.
			waitFor("tutorial prompt 1 waits for UP", () -> GameCanvas.playerState[9] == 1 && GameCanvas.waitingForActions, 16000);
			press('0');
			assertTrue(cheat("2532753835")); // win
			press('0');
			// A won tutorial opens menu 16 instead of results screen 46.
			waitFor("won: training complete 16", () -> HG.menuOpen && HG.menuId == 16, 10000);
		} finally {
			GameCanvas.selectedLevel = 0; // later tests start new campaigns at the tutorial
		}
	}

	@Test
	public void job19_leftSoftOnTheTitleCardSkipsTheIntroOrTheTutorial() {
		toMainMenu();
		newCampaign(false);
		titleCard(1);
		// On the tutorial's title card the left soft key skips training straight to menu 16.
		press(SOFT_LEFT);
		assertTrue("tutorial skipped to menu 16", HG.menuOpen && HG.menuId == 16 && GameCanvas.currentState == 8);
		choose(HG.A_NEXT);
		titleCard(2);
		// The key stays held until skipCutscene is seen set.
		canvas.keyPressed(SOFT_LEFT);
		waitFor("autoFlag", () -> GameCanvas.skipCutscene, 1000);
		canvas.keyReleased(SOFT_LEFT);
		// skipCutscene clears again once the intro has been cut short and play begins.
		waitFor("intro ends at once", () -> (GameCanvas.levelState[8] & 0xC) == 4 && !GameCanvas.skipCutscene, 1500);
	}

	@Test
	public void job07_level2IntroDialogScrollsWithUpDownAndClosesWithFire() {
		// The intro is not skipped here, so its dialog opens.
		toLevel2TitleCard();
		waitFor("dialog of level 2", () -> GameCanvas.panelOpen && GameCanvas.playerState[0] == 2, 10000);
		assertTrue("the intro waits for it", GameCanvas.scriptSuspended && GameCanvas.panelScrollable);
		hold(DOWN, 4);
		// textAreaScroll[22] is the dialog's scroll offset; it goes negative as DOWN scrolls.
		assertTrue("DOWN scrolls", HG.textAreaScroll[22] < 0);
		hold(UP, 8);
		// Eight frames of UP, twice the DOWN time, bring the offset back to 0 and no further.
		assertEquals("UP scrolls back", 0, HG.textAreaScroll[22]);
		press(FIRE);
		assertFalse("FIRE closes it", GameCanvas.panelOpen);
		waitFor("play starts", () -> (GameCanvas.levelState[8] & 0xC) == 4, 3000);
		// Bit 1024 of levelState[8] shows the objective ticker.
		assertTrue("the objective ticker shows", (GameCanvas.levelState[8] & 1024) != 0);
	}

	// ---------------- rules ----------------

	@Test
	public void job07_keysRule_heldAndDoubleTappedKeysReadByBinding() {
		toLevel2();
		int[] e = GameCanvas.entities;
		int x = e[0];
		press('4');
		assertTrue("'4' is LEFT", e[0] < x);
		x = e[0];
		// A two-frame hold measures one short step, to compare with a longer hold.
		hold(RIGHT, 2);
		int step = e[0] - x;
		sleep(300);
		x = e[0];
		hold(RIGHT, 10);
		// Ten frames must move further than two, so a held key keeps acting every frame.
		assertTrue("a held key keeps acting", e[0] - x > step);
		sleep(300);
		int energy = energy();
		// From the first press to the second is 100 + 200 = 300 ms, well over the 80 ms spacing
		// doubleTap uses, so no dash may happen.
		canvas.keyPressed(LEFT);
		sleep(100);
		canvas.keyReleased(LEFT);
		sleep(200);
		press(LEFT);
		assertTrue("presses 300 ms apart are no double tap", energy() >= energy);
		press(SOFT_RIGHT);
		// Menu 7 is the in-game menu, which opens with Resume at cursor 0.
		assertTrue("in-game menu", HG.menuOpen && HG.menuId == 7 && HG.cursor == 0);
		hold(DOWN, 10);
		// Ten frames of held DOWN move the menu cursor one step only.
		assertEquals("a held menu key moves once", 1, HG.cursor);
		press('2');
		assertEquals("'2' is UP", 0, HG.cursor);
		// The cursor is on Resume, so the right soft key resumes play.
		press(SOFT_RIGHT);
		assertFalse("resumed", HG.menuOpen);
	}

	@Test
	public void job17_cheatRule_aCodeMatchingNothingChangesNothing() {
		toMainMenu();
		press('0');
		// Waiting for any earlier flash to end keeps cheat from reading it as a match.
		waitFor("flash over", () -> GameCanvas.flashTimer == 0, 2000);
		// snapshot joins the state arrays and flags into one string, so equal strings mean nothing
		// changed.
		String before = snapshot();
		assertFalse("no flash", cheat("1111"));
		assertEquals(before, snapshot());
		press('0');
		assertTrue("still in the main menu", !GameCanvas.paused && HG.menuOpen && HG.menuId == 0);
	}

	// ---------------- helpers ----------------

	private static void newCampaign(boolean hard) {
		// A_START opens difficulty menu 1 with Normal under the cursor.
		choose(HG.A_START);
		assertEquals(1, HG.menuId);
		if (hard) {
			// DOWN moves to the second item, Hard.
			press(DOWN);
		}
		press(SOFT_RIGHT);
	}

	private static void titleCard(int level) {
		// A title card shows while bit 1 of levelState[8] is set and titleCardOffset has not gone
		// below -spriteData[1435].
		waitFor("title card of level " + level, () -> GameCanvas.currentState == 8 && GameCanvas.playerState[0] == level
				&& (GameCanvas.levelState[8] & 1) == 1 && GameCanvas.titleCardOffset > -HG.spriteData[1435], 3000);
	}

	/** New campaign, skip the tutorial (menu 16, Next), skip level 2's intro: playing level 2. */
	private static void toLevel2() {
		// Checks for level 2 already playing, unpaused, with no menu open and the player's HP
		// above 0.
		if (GameCanvas.currentState == 8 && GameCanvas.playerState[0] == 2 && !HG.menuOpen && !GameCanvas.paused
				&& (GameCanvas.levelState[8] & 0xC) == 4 && GameCanvas.entities[11] > 0) {
			return; // already playing level 2 (left by the previous test)
		}
		toLevel2TitleCard();
		press(SOFT_LEFT);
		// skipCutscene clears once the skip has taken effect.
		waitFor("level 2 playing", () -> (GameCanvas.levelState[8] & 0xC) == 4 && !GameCanvas.skipCutscene, 3000);
	}

	/** New campaign, skip the tutorial (menu 16, Next): level 2's title card shows. */
	private static void toLevel2TitleCard() {
		toMainMenu();
		newCampaign(false);
		// The tutorial card is skipped to menu 16, and Next then loads level 2.
		titleCard(1);
		press(SOFT_LEFT);
		choose(HG.A_NEXT);
		titleCard(2);
	}

	/** Types the digits of a cheat code while paused; true if the last key made the screen flash. */
	private static boolean cheat(String digits) {
		// The last digit is held separately, because the flash is polled while it is still down.
		int last = digits.charAt(digits.length() - 1);
		for (int i = 0; i < digits.length() - 1; i++) {
			canvas.keyPressed(digits.charAt(i));
			sleep(100);
			canvas.keyReleased(digits.charAt(i));
			// Each earlier digit is held 100 ms and released for 70 ms.
			sleep(70);
		}
		canvas.keyPressed(last);
		boolean flash = false;
		// flashTimer is polled every 10 ms for up to 600 ms.
		for (long end = System.currentTimeMillis() + 600; !flash && System.currentTimeMillis() < end; sleep(10)) {
			flash = GameCanvas.flashTimer > 0;
		}
		canvas.keyReleased(last);
		frames(3);
		return flash;
	}

	private static String snapshot() {
		return Arrays.toString(GameCanvas.playerState) + Arrays.toString(GameCanvas.levelState) + Arrays.toString(GameCanvas.entities)
				+ GameCanvas.selectedLevel + GameCanvas.invincible + GameCanvas.debugEnabled + GameCanvas.currentState;
	}

	private static int energy() {
		// The cast keeps the low 16 bits as a signed value.
		return (short) GameCanvas.playerState[15];
	}

	private static int action() {
		// Action codes seen in these tests are 0 none, 1 boost, 3 swoop and 4 climb.
		return (short) GameCanvas.entities[13];
	}

	private static int playerShots() {
		int n = 0;
		// There are 150 projectile slots of 15 ints each, with the type in field 7.
		for (int p = 0; p < 150; p++) {
			n += GameCanvas.projectiles[p * 15 + 7] == 5 ? 1 : 0; // type 4 stored as 5
		}
		return n;
	}

	private static int[] savedGame() {
		try {
			// With false the store is not created, so a missing store throws and becomes the
			// AssertionError below.
			RecordStore rs = RecordStore.openRecordStore("hg2", false);
			byte[] b = rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId());
			rs.closeRecordStore();
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
			// The record holds a short count followed by that many ints.
			int[] a = new int[in.readShort()];
			for (int i = 0; i < a.length; i++) {
				a[i] = in.readInt();
			}
			return a;
		} catch (Exception ex) {
			throw new AssertionError("record 2 unreadable: " + ex);
		}
	}
}
