import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static GameUtil engine;
	public static boolean paused = false;
	public static boolean loaded = false;
	public static boolean started = false;
	public static long lastFrameTime;
	public static Thread gameThread = null;
	public static boolean initialized = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static Font[] fonts;
	public static long lastTick = -1;
	public static int frameDelay = 300;
	public static int selectedIndex = -1;
	public static byte[] byteBuffer;
	public static byte[] bufferB;
	public static long[] timers;
	public static int[] itemTimers;
	public static int cameraX;
	public static int animTick;
	public static int[] flags;
	public static Image backBuffer;
	public static int actionStep;
	public static int mapIndex;
	public static int actionMode;
	public static int horizonY;
	public static int activeCount;
	public static boolean bossSpawned;
	public static boolean followLeader;
	public static boolean drawLabels;
	public static boolean dying;
	public static boolean powerActive;
	public static int itemCount;
	public static byte[] itemCounts;
	public static int[][] waveTable;
	public static int chargeAccum;
	public static int screenWidthLimit;
	public static int moveSpeed;
	public static boolean cheatEnabled;
	public static String[] messages;
	public static int[] bounds; // rectangular bounds x1,y1,x2,y2
	public static int[] effectTable;
	public static int attackFlag;
	public static int[] actorTable; // 60 sprite slots of 9 ints; slot + 6 holds the kind, 0 when free
	public static int[] patrolTargets; // 4 ints per sprite definition
	public static int bombCount;
	public static int bombTimer;
	public static int fuseTime;
	public static int destroyedCount;
	public static int aliveCount;
	public static int lastColumn;
	public static int blinkTimer;
	public static boolean autoFlag;
	public static int powerUpCount;
	public static String[] labels;
	public static int[] flags2;
	public static int enemyCount;
	public static int enemyIndex;
	public static int enemyTimer;
	public static int enemyHits;
	public static int enemyDamage;
	public static int enemyKills;
	public static int enemyRespawn;
	public static int[] entities;
	public static int[] templateData;
	public static int[] playerState;
	public static int playerIndex;
	public static int cameraFollowX;
	public static int[] collisionMap;
	public static int mapWidth;
	public static int mapHeight;
	public static int cameraY;
	public static boolean busy;
	public static boolean boardReady;
	public static int activeCount2;
	public static int cursor;
	public static boolean debugDraw;
	public static int gameMode;

	private static int countUnmetRewards() {
		int unmet = 0;
		if ((entities[21] & 0x1000000) == 0) {
			unmet++;
		}
		if (playerState[4] < 4) {
			unmet++;
		}
		if (entities[11] < waveTable[playerState[2]][5]) {
			unmet++;
		}
		if (activeCount2 < 2 && (flags2[8] & 3) == 0) {
			unmet++;
		}
		if ((entities[21] & 0x10000000) == 0) {
			unmet++;
		}
		return unmet;
	}

	private static void grantRewardBonus() {
		int unmet = countUnmetRewards(); // count of unmet reward categories
		if (unmet <= 0) {
			return;
		}
		int pick = GameUtil.randomInt(unmet); // random index among the unmet categories
		int i = 0; // running index across the reward choices

		if ((entities[21] & 0x1000000) == 0) {
			if (pick == i) {
				entities[21] |= 0x1000000;
				playerState[11] = 0;
				playerState[12] = 500;
				showMessage(162, 0, 40);
				return;
			}
			i++;
		}

		if (playerState[4] < 4) {
			if (pick == i) {
				playerState[4]++;
				playerState[10] = 500;
				showMessage(159, 0, 40);
				return;
			}
			i++;
		}

		if (entities[11] < waveTable[playerState[2]][5]) {
			if (pick == i) {
				entities[11] = waveTable[playerState[2]][5];
				playerState[6] = 0;
				playerState[7] = 0;
				chargeAccum = 0;
				showMessage(160, 0, 40);
				return;
			}
			i++;
		}

		if (activeCount2 < 2 && (flags2[8] & 3) == 0) {
			if (pick == i) {
				spawnMissile(-1, false);
				showMessage(163, 0, 40);
				return;
			}
			i++;
		}

		if ((entities[21] & 0x10000000) == 0) {
			if (pick == i) {
				entities[21] |= 0x10000000;
				playerState[17] = 500;
				showMessage(161, 0, 40);
				return;
			}
		}
	}

	private static void refreshSpriteTable() {
		aliveCount = 0;
		if (actorTable == null) {
			actorTable = new int[60 * 9];
		} else {
			for (int i = 0; i < 60; i++) {
				actorTable[i * 9 + 6] = 0;
			}
		}

		int patrolCount = patrolTargets.length / 4;
		for (int i = 0; i < patrolCount; i++) {
			int px = 0;
			int pw = GameUtil.spriteData[patrolTargets[i * 4 + 0] * 11 + 4];
			while (pw > 0) {
				pw -= 32;
				px++;
			}
			patrolTargets[i * 4 + 1] &= ~0xFFFF;
			patrolTargets[i * 4 + 1] |= (short) px & 0xFFFF;
			int py = 0;
			int ph = GameUtil.spriteData[patrolTargets[i * 4 + 0] * 11 + 5];
			while (ph > 0) {
				ph -= 32;
				py++;
			}
			patrolTargets[i * 4 + 1] &= 0xFFFF;
			patrolTargets[i * 4 + 1] |= (short) py << 16 & ~0xFFFF;
		}

		int infoCount = itemTimers.length / 5;
		for (int i = 0; i < infoCount; i++) {
			if ((patrolTargets[itemTimers[i * 5 + 0] * 4 + 3] & 0x1) == 1) {
				aliveCount++;
			}
		}

		for (int y = 0; y < (screenHeight / 32 + 1); y++) {
			spawnEntities(y, 2, false);
		}
	}

	private static void updateWorld(boolean activeSession) {
		int vScroll = computeDelay(140 + getSpecialBonus(0, 3));
		int y;

		for (int i = 0; i < 60; i++) {
			if (actorTable[i * 9 + 6] > 0 && !isUnitVisible(i, 3)) {
				removeSprite(i);
			}
		}

		if (activeSession) {
			switch (flags2[1]) {
			case 3:
				if (entities[18] == 1) {
					for (int i = 0; i < 60; i++) {
						if (actorTable[i * 9 + 6] == 1 && overlapsAnyBox(0, 2, i, 3)) {
							flags2[4]++;
							removeSprite(i);
						}
					}
				}
				break;
			}
		}

		y = (((animTick * vScroll + cameraY) + ((screenHeight << 10) / 32)) >> 10) % mapHeight;
		if (bombTimer >= (((animTick * vScroll + cameraY) + ((screenHeight << 10) / 32)) >> 10)) {
			return;
		} else {
			bombTimer = (((animTick * vScroll + cameraY) + ((screenHeight << 10) / 32)) >> 10);
		}

		if (activeSession) {
			switch (flags2[1]) {
			case 3:
				if (fuseTime > 0) {
					spawnEntities(bombTimer, 1, activeSession);
				}
				break;
			}
		}
		spawnEntities(bombTimer, 2, activeSession);
		spawnEntities(bombTimer, 14, activeSession);

		if ((flags2[8] & 2048) == 2048) {
			if (y == (mapHeight - 2)) {
				startEnemyWaves(false);
				blinkTimer = -1;
			} else if (y == 2) {
				stopEnemyWaves();
				blinkTimer = -1;
			}
		}

		if ((flags2[8] & 128) == 0) {
			if (GameUtil.randomInt(100) <= 25) {
				int spawnY = cameraY + (((((GameUtil.spriteData[1083] * 2) + screenHeight) <<

						10) / 32));
				int enemyType = GameUtil.randomInt(2);
				if (enemyType == 0) {
					enemyType = 28;
				} else {
					enemyType = 30;
				}
				spawnUnit(GameUtil.randomRange(0, mapWidth * 1024), spawnY, enemyType, -1, 180, 1, GameUtil.randomRange(80, 120), 4, -1);
			}
		}
	}

	private static int spawnEntities(int y, int spawnType, boolean activeSession) {
		int type;
		int i;
		int j;
		int lx;
		int d;
		int k;
		int index = -1;

		int row = y % mapHeight; // map row looked up; positions use the unwrapped y
		switch (spawnType) {
		case 1:
			if (bombCount + 100 <= animTick) {
				for (i = 0; i < mapWidth; i++) {
					if (((byte) ((((collisionMap[i + (row * mapWidth)]) >> 16) & 0xFF)) == 0x00) && GameUtil.randomInt(100) <= (115)) {
						if ((index = findFreeSprite()) >= 0) {
							actorTable[index * 9 + 6] = 1;
							actorTable[index * 9 + 7] = (short) 83;

							actorTable[index * 9 + 0] = i << 10;
							actorTable[index * 9 + 1] = (y << 10) + (512);
							actorTable[index * 9 + 2] = 1;
							actorTable[index * 9 + 3] = 3;
							actorTable[index * 9 + 4] = (0xffffffff);
							actorTable[index * 9 + 5] = (0xffffffff);
							linkObjectList(index, 3);
							bombCount = animTick;
							fuseTime--;
							break;
						}
					}
				}
			}
			break;
		case 2:
		case 3:
			for (i = 0; i < mapWidth; i++) {
				for (lx = 0; lx < (itemTimers.length / 5); lx++) {
					if (itemTimers[lx * 5 + 1] == i && itemTimers[lx * 5 + 2] == row) {
						type = itemTimers[lx * 5 + 0];
						if ((index = findFreeSprite()) >= 0) {
							actorTable[index * 9 + 6] = type;
							actorTable[index * 9 + 7] = patrolTargets[type * 4 + 0];
							d = ((itemTimers[lx * 5 + 4] << 10) / 32);

							actorTable[index * 9 + 0] = (512) + (i << 10) - ((((((int) GameUtil.spriteData[(actorTable[index * 9 + 7]) * 11 + (4)]) >> 1) - (itemTimers[lx * 5 + 3])) << 10) / 32);
							actorTable[index * 9 + 1] = (y << 10) - (d);
							actorTable[index * 9 + 2] = 1;
							actorTable[index * 9 + 3] = 3;
							actorTable[index * 9 + 4] = (0xffffffff);
							actorTable[index * 9 + 5] = (0xffffffff);
							linkObjectList(index, 3);
							if (activeSession && flags2[3] > 0 && flags2[1] == 1 && (patrolTargets[type * 4 + 3] & 0x1) == 1) {
								computeBounds(index, 3, bounds);
								if ((j = spawnUnit(1, bounds[0] + (bounds[2] - bounds[0]),
										bounds[1] + ((bounds[3] - bounds[1]) >> 1))) >= 0) {
									entities[j * 24 + 12] = (short) index & 0xFFFF
											| (short) lx << 16 & ~0xFFFF;
									flags2[3]--;
								}
							}
						}
					}
				}
			}
			break;
		case 14:
			if ((flags2[8] & 128) == 128) {
				if ((y - lastColumn) > 1) {
					d = -((((int) GameUtil.spriteData[(1071)] >> 1) << 10) / 32);
					if (y % 2 == 0) {
						d = -((((int) GameUtil.spriteData[(1071)]) << 10) / 32);
					}
					index = -1;
					for (k = d; k < mapWidth * 1024 && (index = findFreeSprite()) >= 0; k += ((((int) GameUtil.spriteData[(1071)] >> 1) + GameUtil.randomInt(30)) << 10) / 32) {
						actorTable[index * 9 + 6] = 14;
						actorTable[index * 9 + 7] = (short) 97;

						actorTable[index * 9 + 0] = k + ((GameUtil.randomRange(-20, 20) << 10) / 32);
						actorTable[index * 9 + 1] = (y << 10) + ((GameUtil.randomRange(-20, 20) << 10) / 32);
						actorTable[index * 9 + 2] = 2;
						actorTable[index * 9 + 3] = 3;
						actorTable[index * 9 + 4] = (0xffffffff);
						actorTable[index * 9 + 5] = (0xffffffff);
						actorTable[index * 9 + 8] = GameUtil.randomInt(5);
						linkObjectList(index, 3);
					}
					lastColumn = y;
				}
			}
			break;
		}
		return index;
	}

	private static void paintSprite(Graphics g, int i) {
		if (actorTable[i * 9 + 6] > 0 && isUnitOnScreen(i, 3)) {
			short frame;
			short frameCount = (short) GameUtil.spriteData[(actorTable[i * 9 + 7]) * 11 + (1)];

			if ((actorTable[i * 9 + 6]) == 14 && blinkTimer > actorTable[i * 9 + 8]) {
				return;
			} else if (frameCount == 1) {
				GameUtil.drawFrame(g, bounds[0], bounds[1], (actorTable[i * 9 + 7]), 0, 0);
			} else {
				frame = (short) (animTick % frameCount);
				GameUtil.drawFrame(g, bounds[0], bounds[1], (actorTable[i * 9 + 7]), 0, frame << 0);
			}

			int kind = actorTable[i * 9 + 6]; // sprite kind, used as index into patrolTargets
			int x;
			if (((x = patrolTargets[kind * 4 + 3]) & 0x1) == 1 && flags2[1] == 1) {
				frame = (short) (animTick % GameUtil.spriteData[1508]);
				GameUtil.drawFrame(g, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1], 137, 0, frame << 0);
			}
		}
	}

	private static void removeSprite(int i) {
		unlinkObjectList(i, 3);
		if ((actorTable[i * 9 + 6]) == (1)) {
			destroyedCount++;
		}
		actorTable[i * 9 + 6] = 0;
	}

	private static int findFreeSprite() {
		for (int i = 0; i < 60; i++) {
			if (actorTable[i * 9 + 6] == 0) {
				return i;
			}
		}
		return -1;
	}

	private static void loadSpriteDefs(DataInputStream dis) throws IOException {
		short dataLength = dis.readShort();

		if (patrolTargets == null) {
			int totalPatrolData = dis.readShort();
			patrolTargets = new int[4 * totalPatrolData];

			for (int i = 0; i < totalPatrolData; i++) {
				patrolTargets[i * 4 + 0] = dis.readShort();
				patrolTargets[i * 4 + 1] = (0xffffffff);

				patrolTargets[i * 4 + 2] = dis.readByte() + 1;
				patrolTargets[i * 4 + 3] = dis.readByte();
			}
		} else {
			dis.skip(dataLength);
		}
	}

	private static void startEnemyWaves(boolean bossAttack) {
		flags2[8] |= 128;
		lastColumn = 0;
		if (bossAttack) {
			int length = ((((2048 + computeDelay(140)) * 32) >> 10) * (5));
			for (int y = bombTimer - (((screenHeight + length) / 32 + 1)); y < bombTimer; y++) {
				spawnEntities(y, 14, false);
			}
		}
		blinkTimer = 5;

	}

	private static void stopEnemyWaves() {
		flags2[8] -= 128;
	}

	private static void clearEnemySprites() {
		for (int i = 0; i < 60; i++) {
			if (actorTable[i * 9 + 6] == 0x0e) {
				removeSprite(i);
			}
		}
	}

	private static void updateGameLogic() {
		int i;
		boolean kills = (flags2[8] & 0xC) == (0x4);

		if (kills) {
			if (gameMode == 2) {
				if (activeCount <= 0) {
					spawnNextWave();
				}
			} else if (gameMode == 3) {
				if (playerIndex == (0xffffffff)) {
					setLevel(cameraFollowX);
					spawnAt(256, 180, false);
				}
			} else {
				switch (flags2[1]) {
				case 0:
					if ((short) (playerState[1] & 0xffff) >= flags2[3] && activeCount <= 0) {
						endLevel(true);
						return;
					} else if (activeCount <= 0 && (short) (playerState[1] & 0xffff) < flags2[3]) {
						spawnNextWave();
					}
					break;
				case 1:
					int rate = 50;
					if (playerState[16] == 1) {
						rate = 0;
					}
					if (flags2[3] <= 0 && activeCount <= 0) {
						endLevel(true);
					} else if ((aliveCount * rate) / 100 < flags2[4]) {
						endLevel(false);
					} else if (activeCount <= 0) {
						spawnNextWave();
					}
					break;
				case 2:
					if (flags2[4] == -1) {
						endLevel(false);
					} else if (flags2[3] <= 0 && activeCount <= 0) {
						endLevel(true);
					} else if (activeCount <= 0) {
						spawnNextWave();
					}
					break;
				case 3:
					if (destroyedCount == flags2[3] && activeCount <= 0) {
						if (((flags2[4] * 100) / flags2[3]) >= powerUpCount) {
							endLevel(true);
							return;
						} else {
							endLevel(false);
							return;
						}
					} else if (activeCount <= 0) {
						spawnNextWave();
					}
					break;
				case 4:
					if (!bossSpawned) {
						i = templateData.length - 17;
						spawnEffect(templateData[i + 9], true);
					}
					break;
				}
			}

			if (enemyCount <= 0) {
				if (GameUtil.randomInt(100) < flags2[14]) {
					spawnEffect(GameUtil.randomRange(flags2[12], flags2[13]), false);
				}
				enemyCount = flags2[15];
			}
			enemyCount--;
			if (attackFlag == 1) {
				spawnEntity(2, 4, 259, 180);
				attackFlag = 2;
			}
		}

		updateWorld(kills);
	}

	private static void endLevel(boolean win) {
		flags2[8] -= 0x4;
		itemCount = 0;
		for (int i = 0; i < 35; i++) {
			itemCounts[i] = 0;
		}
		clearEffects();
		if (playerIndex > 0 && (entities[playerIndex * 24 + 21] & 0x80000) == 0) {
			entities[playerIndex * 24 + 21] |= 0x80000;
		}
		if (gameMode == 2 || gameMode == 3) {
			win = true;
		}
		if (win) {
			if (flags2[6] >= 0) {
				spawnEffect(flags2[6], false);
				flags2[8] |= 2;
			} else {
				updateProgress();
				setState(9);
				GameUtil.selectScreen(46);
				GameUtil.menuStack.removeAllElements();
				GameUtil.menuVisible = true;
			}
		} else {
			if (flags2[17] >= 0) {
				spawnEffect(flags2[17], false);
				flags2[8] |= 2;
			} else {
				setState(9);
				GameUtil.selectScreen(47);
				GameUtil.menuStack.removeAllElements();
				GameUtil.menuVisible = true;
			}
		}
	}

	public static void advanceLevel() {
		playerState[0]++;
		short money = (short) (playerState[1] & 0xffff);
		short token = (short) ((playerState[1] & ~0xffff) >> 16);
		playerState[1] = (short) (money + token) << 16 & ~0xffff;
		saveGame(2);
		GameUtil.menuVisible = false;
		setState(7);
	}

	public static void resetScore() {
		playerState[1] &= ~(0xffff);
		playerState[1] |= (short) 0 & 0xffff;
		GameUtil.menuVisible = false;
		setState(7);
	}

	public static void startLevel(boolean firstStart) {
		/* reset player variables */
		cursor = (0xffffffff);
		animTick = 0;
		bossSpawned = false;
		playerIndex = (0xffffffff);
		attackFlag = 0;
		horizonY = -GameUtil.spriteData[(1435)];
		/* reset variables */
		followLeader = true;
		drawLabels = true;
		actionMode = 0;
		actionStep = 0;
		mapIndex = GameUtil.spriteData[(1303)];
		/* reset game stage */
		lastColumn = 0;
		bombTimer = 0;
		bombCount = 0;
		destroyedCount = 0;
		aliveCount = 0;
		itemCount = 0;
		for (int i = 0; i < 35; i++) {
			itemCounts[i] = 0;
		}
		dying = false;
		powerActive = false;
		cheatEnabled = false;
		messages = null;
		boardReady = false;
		debugDraw = false;
		busy = false;
		playerState[8] = 0;
		activeCount = 0;
		activeCount2 = 0;
		/* lists */
		for (int i = 1; i < 20; i++) {
			entities[i * 24 + 9] = 0;
			entities[i * 24 + 21] = 0;
		}
		for (int i = 0; i < 150; i++) {
			effectTable[i * 15 + 7] = 0;
		}
		labels = GameUtil.wrapText(GameUtil.getString(flags2[0]), fonts[1],
				screenWidth, 0);
		clearEffects();
		enemyCount = flags2[15];
		if (firstStart) {
			if (flags2[5] >= 0) {
				spawnEffect(flags2[5], false);
				flags2[8] |= 1;
			} else {
				flags2[8] |= 4;
				flags2[8] |= 8;
			}
			if (flags2[1] == 3) {
				fuseTime = flags2[3];
				powerUpCount = 50;
				if (playerState[16] == 1) {
					powerUpCount = 100;
				}
			}
		}
	}

	private static void retryLevel() {
		flags2[8]--;
		flags2[8] |= 4;
		if ((flags2[8] & 8) == 8) {
			flags2[8] -= 8;
		}
		activeCount = 0;
		autoFlag = false;
		selectUnit(0);
		screenWidthLimit = 140;
		moveSpeed = 50;
		playerState[6] = 0;
		playerState[7] &= 0xffff;
		playerState[7] |= (short) 0;
		entities[11] = waveTable[playerState[2]][5];
	}

	private static void quitLevel() {
		if (playerState[0] > 1 || gameMode == 2 || gameMode == 3) {
			updateProgress();
			saveSettings(0);
			setState(9);
			GameUtil.selectScreen(46);
			GameUtil.menuStack.removeAllElements();
			GameUtil.menuVisible = true;
		} else {
			playerState[1] = 0;
			GameUtil.openMenu(16);
		}
		autoFlag = false;
	}

	private static void returnToMenu() {
		setState(9);
		GameUtil.selectScreen(47);
		GameUtil.menuStack.removeAllElements();
		GameUtil.menuVisible = true;
		autoFlag = false;
	}

	private static boolean saveGame(int file) {
		try {
			GameUtil.beginSave();
			GameUtil.writeIntArray(playerState);
			GameUtil.saveRecord(file);
		} catch (Exception ex) {
			GameUtil.byteOut = null;
			GameUtil.dataOut = null;
			GameUtil.byteIn = null;
			GameUtil.dataIn = null;
			return false;
		}
		GameUtil.byteOut = null;
		GameUtil.dataOut = null;
		GameUtil.byteIn = null;
		GameUtil.dataIn = null;
		return true;
	}

	private static boolean loadGame(int file) {
		if (hasSavedGame(file)) {
			try {
				GameUtil.loadRecord(file);
				playerState = GameUtil.readIntArray();
			} catch (Exception ex) {
				GameUtil.byteOut = null;
				GameUtil.dataOut = null;
				GameUtil.byteIn = null;
				GameUtil.dataIn = null;
				return false;
			}
			GameUtil.byteOut = null;
			GameUtil.dataOut = null;
			GameUtil.byteIn = null;
			GameUtil.dataIn = null;
			return true;
		}

		return false;
	}

	private static boolean hasSavedGame(int file) {
		return GameUtil.hasRecord(file);
	}

	public static void clearSavedGame() {
		GameUtil.deleteRecord(2);
	}

	public static boolean saveSettings(int file) {
		try {
			GameUtil.beginSave();
			GameUtil.dataOut.writeShort(enemyIndex);
			GameUtil.dataOut.writeByte(enemyTimer);
			GameUtil.dataOut.writeShort(enemyHits);
			GameUtil.dataOut.writeByte(enemyDamage);
			GameUtil.dataOut.writeShort(enemyKills);
			GameUtil.dataOut.writeByte(enemyRespawn);
			GameUtil.saveRecord(file);
		} catch (Exception ex) {
			GameUtil.byteOut = null;
			GameUtil.dataOut = null;
			GameUtil.byteIn = null;
			GameUtil.dataIn = null;
			return false;
		}
		GameUtil.byteOut = null;
		GameUtil.dataOut = null;
		GameUtil.byteIn = null;
		GameUtil.dataIn = null;
		return true;
	}

}
