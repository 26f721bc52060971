import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Main game canvas: state flow and key input.
 */
public final class GameCanvas extends Canvas implements Runnable {

	// ======================== Fields ========================

	/** Ticks spent in states 10 and 11 before switching to state 5. */
	public static int transitionTimer = 0;
	public static HG engine;
	public static boolean running = true;
	public static boolean paused = false;
	/** Set once the notice for state 24 has been requested. */
	public static boolean menuMusicFading = false;
	public static boolean menuOpenAtPause = false;
	public static long lastFrameTime;
	public static Thread gameThread = null;
	public static boolean pauseDeferred = false;
	public static long cheatCode = 0L;
	/** When true, a saved game is started on entering state 6. */
	public static boolean resumeSavedGame = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int[] palette;
	public static Font[] fonts;
	/** Time the current splash image was shown (ms). */
	public static long startTime = 0L;
	/** Time after which loading is treated as finished (ms). */
	public static long lastTick = -1L;
	/** Current splash image. */
	public static Image backgroundImage = null;
	/** Index of the next splash image. */
	public static int splashNumber = 1;
	public static LevelData scene;
	public static int fadeStepDelay = 300;
	/** Debug toggle switched with key 1. */
	public static boolean debugFrozen = false;
	/** Debug flag set with key 3. */
	public static boolean debugStep = false;
	/** Debug mode flag (keys 1/3 handled only when true). */
	public static boolean debugEnabled = false;
	/** Current state. */
	public static int currentState = -1;
	/** True once the current state has been entered. */
	public static boolean stateReady = false;

	/**
	 * Action bindings: [0] mode bits, [1] runtime flags, [2..] key slots.
	 */
	public static final byte[][] actionBindings = {
			{ 10, 0, 0, 7 },
			{ 10, 0, 3, 13 },
			{ 6, 0, 1, 9 },
			{ 6, 0, 2, 11 },
			{ 2, 0, 4, 10, 18 },
			{ 1, 0, 17 },
			{ 1, 0, 18 },
			{ 1, 0, 0, 7 },
			{ 1, 0, 3, 13 },
			{ 1, 0, 1, 9 },
			{ 1, 0, 2, 11 },
			{ 1, 0, 4, 10 },
			{ 1, 0, 17 },
			{ 1, 0, 18 },
			{ 1, 0, 5 },
			{ 1, 0, 8 },
			{ 1, 0, 6 },
			{ 1, 0, 12 },
			{ 1, 0, 14 },
	};
	public static int actionBindingCount = actionBindings.length;
	/** Current state of each action binding. */
	public static byte[] actionStates = new byte[actionBindingCount];
	/** Per key slot press state. */
	public static byte[] keyStates = new byte[20];
	/** Per key slot release flags. */
	public static byte[] keyReleaseFlags = new byte[20];
	/** Per key slot time of last press (ms). */
	public static long[] keyPressTimes = new long[20];
	public static int[] mapObjects;
	public static int gaugeValue = 30;
	/** Game frame counter. */
	public static int animTick = 0;
	public static int[] fadePixels = null;
	public static Image fadeImage = null;
	public static int curtainHeight = 0;
	public static int curtainTarget = 0;
	public static int curtainState = 0;
	public static int titleCardOffset = 0;
	public static TiledLayer lowerLayer = null;
	public static TiledLayer foregroundLayer = null;
	public static LayerManager layerManager = new LayerManager();
	public static int[] offset = new int[2];
	public static int[] pointB = new int[2];
	public static int[] resultVec = new int[2];
	public static int activeCount = 0;
	public static int lastActiveCount = 0;
	public static boolean bossSpawned = false;
	public static int enabledTemplateCount = 0;
	public static boolean followLeader = true;
	public static boolean drawActors = true;
	public static int group0ScriptCount = 0;
	public static int group1ScriptCount = 0;
	public static int group2ScriptCount = 0;
	public static boolean scriptSuspended = false;
	public static boolean waitingForActions = false;
	public static byte[][] scripts = null;
	public static int[][] scriptThreads = new int[4][13];
	public static int pendingActionTotal = 0;
	public static byte[] pendingActions = new byte[35];
	public static int[] crackPositions = new int[8];
	public static int crackCellMask = 0;
	public static int[][] rankTable = {
			{ 0, 1, 0, 30, 20, 100 },
			{ 25, 1, 0, 31, 20, 100 },
			{ 50, 1, 0, 33, 20, 100 },
			{ 75, 1, 0, 34, 20, 110 },
			{ 100, 1, 0, 36, 20, 110 },
			{ 150, 1, 0, 37, 15, 110 },
			{ 200, 1, 0, 39, 15, 120 },
			{ 250, 1, 0, 40, 15, 120 },
			{ 300, 2, 0, 42, 15, 120 },
			{ 400, 2, 0, 43, 15, 130 },
			{ 500, 2, 0, 45, 10, 130 },
			{ 600, 2, 1, 46, 10, 130 },
			{ 800, 2, 1, 48, 10, 140 },
			{ 1000, 4, 2, 50, 5, 150 },
	};
	public static int damageTaken = 0;
	public static int cameraTarget = 0;
	public static int cameraFollowSpeedY = 140;
	public static int cameraFollowSpeedX = 50;
	public static int shakeX = 0;
	public static int shakeY = 0;
	public static String[] panelLines = null;
	public static boolean panelModal = false;
	public static int panelX = 0;
	public static int panelY = 0;
	public static int panelWidth = 0;
	public static int panelHeight = 0;
	public static int panelTextHeight = 0;
	public static int panelPortrait = 0;
	public static int portraitSide = 0;
	public static int panelThumbLength = 0;
	public static int panelScrollSpeed = 0;
	public static boolean panelScrollable = false;
	public static boolean panelOpen = false;
	public static String[] messages = null;
	public static int messageIndex = 0;
	public static int messageTextId = 0;
	public static int messageTimer = -1;
	public static String tickerText = "";
	public static int tickerTextId = 0;
	public static int[] bounds = new int[5];
	public static int[] otherBounds = new int[5];
	public static boolean cloudsStarted = false;
	public static int[] projectileTypes = null;
	public static int[] projectiles = new int[2250];
	public static int capsuleState = 0;
	public static int[] mapSprites = null;
	public static int[] spriteKinds = null;
	public static int lastItemSpawnTick = 0;
	public static int lastMapRow = 0;
	public static int itemsToSpawn = 0;
	public static int itemsGone = 0;
	public static int protectTargetCount = 0;
	public static int lastCloudRow = 0;
	public static int cloudFade = 5;
	public static boolean skipCutscene = false;
	public static int requiredItemPercent = 0;
	public static String[] titleLines = null;
	/** Level state: [0] title text, [1] level type, [4] progress (the escorted actor in escort levels), [8] state bits. */
	public static int[] levelState = new int[18];
	public static int eventCountdown = 0;
	public static int campaignBest = 0;
	public static int campaignRank = 0;
	public static int bossRushBest = 0;
	public static int bossRushRank = 0;
	public static int survivalBest = 0;
	public static int survivalRank = 0;
	/** Actor records, 24 ints for each of 20 actors. */
	public static int[] entities;
	public static int[] templateData = null;
	public static int[][] templateGuns = null;
	public static int[] playerState = new int[18];
	public static int[] bossDefinitions = null;
	public static int[][] bossParts = null;
	public static int[][] bossGuns = null;
	public static int bossIndex = -1;
	public static int bossTemplate = -1;
	public static int bossPartSet = -1;
	public static int nextBoss = 0;
	public static int bossRushLap = 0;
	public static int[] mapCells = null;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static int cameraX;
	public static int cameraY;
	public static boolean inputLocked = false;
	public static boolean playfieldHidden = false;
	public static boolean showOffsets = false;
	public static int wingmenAlive = 0;
	public static int frameCounter = 0;
	public static int drawListHead = -1;
	public static boolean invincible = false;
	public static boolean rankUp = false;
	/** Current gameplay mode. */
	public static int gameMode = 0;
	/** Level the player starts from. */
	public static int selectedLevel = 0;
	public static int flashTimer = 0;

	/** Switches to the given state. */
	public static void setState(int state) {
		stateReady = false;
		currentState = state;
		enterState(state);
		stateReady = true;
	}

	/**
	 * One-time initialization performed on entering a state.
	 */
	private static void enterState(int state) {
		switch (state) {
		case 6:
			if (!menuMusicFading && !HG.isSettingOff(0)) {
				HG.fadingSound = 24;
				menuMusicFading = true;
			}
			templateData = null;
			playfieldHidden = true;
			System.gc();
			playerState[0] = selectedLevel;
			playerState[1] = 0;
			playerState[2] = 0;
			entities = new int[480];
			scriptSuspended = false;
			paused = false;
			activeCount = 0;
			if (gameMode == 2)
				playerState[0] = HG.randomBetween(2, 32);
			if (resumeSavedGame) {
				loadGame(2);
				resumeSavedGame = false;
			}
			setState(7);
			break;

		case 2:
			backgroundImage = null;
			HG.menuOpen = false;
			break;
		case 7:
			new LevelData(HG.resourceHost, 2, 2063);
			break;
		case 4:
			HG.enterMenu(0);
			if (!HG.isSettingOff(0)) {
				menuMusicFading = false;
				HG.fadingSound = -1;
				HG.stopAudio();
				HG.playSound(24);
			}
			break;

		default:
			break;
		}
	}

	/** Runs the current state's per-frame work. */
	private static void updateState() {
		if (stateReady) {
			switch (currentState) {
				case 2 : {
					// show each splash image for 3 seconds
					if(System.currentTimeMillis() < (startTime+3000) && startTime !=0)break;
					startTime = System.currentTimeMillis();
					try
					{
						Image image = null;
						if(splashNumber < 10)
						{
							image = Image.createImage("/s"+"0"+splashNumber+"."+"png");
						}else
						{
							image = Image.createImage("/s"+splashNumber+"."+"png");
						}
						splashNumber++;
						backgroundImage = image;
					}catch(Exception e)
					{
						// no more splash images
						backgroundImage = null;
						setState(4);
						HG.enterMenu(0);
						HG.menuOpen = true;
					}
					break;
				}
				case 1 :
					if (scene != null && LevelData.progress >= 100) {
						if (lastTick < 0) lastTick = System.currentTimeMillis() + 1000;
						if (lastTick < System.currentTimeMillis()) {
							splashNumber = 0;
							setState(4);
							HG.menuOpen = true;
							HG.enterMenu(8);
						}
					}
					break;
				case 3 : {
					HG.instance.destroyApp(false);
					break;
				}
				case  8: {

						if (!HG.menuOpen) {

							animTick++;
							updateGameLogic();
							updateFade();
							updateScripts();
							updateProjectiles();
							updateEntities();
							updatePlayer();

							// mark every colliding pair of live actors
							for (int i = 0; i < 20; i++) {
								if (entities[i * 24 + 9] > 0) {
									for (int j = 0; j < i; j++) {
										if (entities[j * 24 + 9] > 0) {
											boolean iWingman = (entities[i * 24 + 21] & 2) == 2;
											boolean jWingman = (entities[j * 24 + 21] & 2) == 2;
											if (!iWingman || !jWingman && j != 0) {
												if (levelState[1] == 2) {
													boolean iEscorted = levelState[4] == i;
													boolean jEscorted = levelState[4] == j;
													if (iEscorted && (jWingman || j == 0) || jEscorted && (iWingman || i == 0)) {
														continue;
													}
												}
												int playerAction = (short) (entities[13] & 65535);
												if ((playerAction == 3 || playerAction == 4) && (j == 0 || i == 0)
														) {
													continue;
												}
												if (unitsOverlap(
														i, 2,
														j, 2)) {
													entities[i * 24 + 21] |= 262144;
													entities[j * 24 + 21] |= 262144;
												}
											}
										}
									}
								}
							}
						}
						break;
					}
				case 10:

					transitionTimer++;

					if (transitionTimer >= 18) {
					setState(5);
				}

			}
		}
	}

	// ======================== Key Input =========================

	/**
	 * Key press handling. Translates raw key code into an input slot and updates
	 * {@link #keyStates} / {@link #keyReleaseFlags} depending on state.
	 */
	public final void keyPressed(int rawKey) {
		if (debugEnabled && !paused) {
			if (rawKey == '1') {
				debugFrozen = !debugFrozen;
				return;
			}
			if (rawKey == '3') {
				debugStep = true;
				return;
			}
		}

		int slot = switch (rawKey) {
		case -1 -> 0;
		case -2 -> 3;
		case -3 -> 1;
		case -4 -> 2;
		case -5 -> 4;
		case '0' -> 5;
		case '1' -> 6;
		case '2' -> 7;
		case '3' -> 8;
		case '4' -> 9;
		case '5' -> 10;
		case '6' -> 11;
		case '7' -> 12;
		case '8' -> 13;
		case '9' -> 14;
		case '#' -> 15;
		case '*' -> 16;
		case -7 -> 17;
		case -6 -> 18;
		default -> -1;
		};

		if (slot < 0)
			return;
		if (scene == null) {
			if (currentState == 2 || currentState == 1) {
				// skip to the next splash image
				startTime = 0;
				return;
			}
			long now = System.currentTimeMillis();
			if (now - keyPressTimes[slot] <= 250) {
				keyStates[slot] = 3;
			} else {
				keyStates[slot] = 2;
				keyPressTimes[slot] = now;
			}
			keyReleaseFlags[slot] = 0;
		}
	}

	/** Key repeat is ignored. */
	public final void keyRepeated(int rawKey) {
	}

	/**
	 * Key release handling. Marks the corresponding input slot as "released" in
	 * {@link #keyReleaseFlags}.
	 */
	public final void keyReleased(int rawKey) {
		switch (rawKey) {
		case -1:
			keyReleaseFlags[0] = 1;
			break;
		case -2:
			keyReleaseFlags[3] = 1;
			break;
		case -3:
			keyReleaseFlags[1] = 1;
			break;
		case -4:
			keyReleaseFlags[2] = 1;
			break;
		case -5:
			keyReleaseFlags[4] = 1;
			break;
		case '0':
			keyReleaseFlags[5] = 1;
			break;
		case '1':
			keyReleaseFlags[6] = 1;
			break;
		case '2':
			keyReleaseFlags[7] = 1;
			break;
		case '3':
			keyReleaseFlags[8] = 1;
			break;
		case '4':
			keyReleaseFlags[9] = 1;
			break;
		case '5':
			keyReleaseFlags[10] = 1;
			break;
		case '6':
			keyReleaseFlags[11] = 1;
			break;
		case '7':
			keyReleaseFlags[12] = 1;
			break;
		case '8':
			keyReleaseFlags[13] = 1;
			break;
		case '9':
			keyReleaseFlags[14] = 1;
			break;
		case '#':
			keyReleaseFlags[15] = 1;
			break;
		case '*':
			keyReleaseFlags[16] = 1;
			break;
		case -7:
			keyReleaseFlags[17] = 1;
			break;
		case -6:
			keyReleaseFlags[18] = 1;
			break;
		}
	}

	/**
	 * Puts all key slots back to idle and clears release flags.
	 */
	private static void resetKeys() {
		for (int i = 0; i < 20; i++) {
			keyStates[i] = 1;
			keyReleaseFlags[i] = 0;
		}
	}

	/**
	 * Per-frame key state aggregation. Converts raw key press/release buffers
	 * into the state of each action binding, handling double-tap detection.
	 */
	private static void updateKeys() {
		for (int i = 0; i < actionBindingCount; i++) {
			byte[] binding = actionBindings[i];
			int heldFlag = 0;
			int pressedFlag = 0;
			int doubleTapFlag = 0;
			int delayedTapFlag = 0;
			long now = System.currentTimeMillis();

			for (int k = 2; k < binding.length; k++) {
				int keyIndex = binding[k];
				if ((binding[0] & 8) == 8) {
					if (now - keyPressTimes[binding[k]] < 250) {
						if (keyStates[keyIndex] != 3) {
							binding[1] |= 1;
							heldFlag = pressedFlag = delayedTapFlag = 0;
							break;
						}
					} else {
						if ((binding[1] & 1) == 1) {
							delayedTapFlag = 1;
						}
					}
				}
				if (keyStates[keyIndex] == 3) {
					keyPressTimes[binding[k]] = 0;
					doubleTapFlag = 1;
				} else if (keyStates[keyIndex] == 2) {
					pressedFlag = 1;
				} else if (keyStates[keyIndex] == 4) {
					heldFlag = 1;
				}
			}

			if (doubleTapFlag != 0) {
				actionStates[i] = 2;
				binding[1] = 0;
			} else if (pressedFlag != 0) {
				actionStates[i] = 1;
			} else if (heldFlag != 0) {
				actionStates[i] = 3;
			} else if (delayedTapFlag != 0) {
				actionStates[i] = 1;
				binding[1] = 0;
			} else if ((binding[1] & 1) == 0) {
				actionStates[i] = 0;
			}
		}

		for (int i = 0; i < 20; i++) {
			if (keyStates[i] == 2 || keyStates[i] == 3) {
				keyStates[i] = 4;
			}
			if (keyReleaseFlags[i] == 1 || keyReleaseFlags[i] == 5) {
				keyStates[i] = 1;
				keyReleaseFlags[i] = 0;
			}
		}
	}

	/**
	 * Whether the given action binding is triggered right now, according to its
	 * mode bits.
	 */
	private static boolean isActionTriggered(int bindingIndex) {
		boolean triggered = false;
		if (bindingIndex >= 0) {
			byte[] binding = actionBindings[bindingIndex];
			triggered = actionStates[bindingIndex] == 1;
			if (!triggered && actionStates[bindingIndex] == 2) {
				triggered = (binding[0] & 4) == 4 || (binding[0] & 8) == 8;
			}
			if (!triggered && actionStates[bindingIndex] == 3) {
				triggered = (binding[0] & 2) == 2;
			}
		}
		return triggered;
	}

	/**
	 * Returns current input state for the given action binding.
	 */
	private static int getActionState(int bindingIndex) {
		return actionStates[bindingIndex];
	}

	/** Resets all action binding states to idle. */
	private static void clearActionStates() {
		for (int i = 0, n = actionStates.length; i < n; i++) {
			actionStates[i] = 0;
		}
	}


    private static void loadResources()
    {
    	DataInputStream in = null;

        int i;

        try
        {
            HG.readHeader(in = new DataInputStream(HG.instance.getClass().getResourceAsStream("d")));
            readTemplates(in);
            LevelData.progress = 10;
            Thread.yield();
            readLevel(in, playerState[0]);
            LevelData.progress = 20;
            Thread.yield();
            readBosses(in);
            if (levelState[1] == 4)
            {
                setBoss(levelState[7]);
            }

            LevelData.progress = 25;
            Thread.yield();
            loadSpriteDefs(in);
            loadProjectileTypes(in);
            readScripts(in);
            LevelData.progress = 35;
            Thread.yield();
        }
        catch(Exception e) {return;} finally { try {
        	in.close();
        } catch (Exception e) {
        } }

        if(gameMode == 2)
        {
            levelState[1] = 0;
            levelState[5] = group2ScriptCount + group1ScriptCount + group0ScriptCount - 1;
            levelState[6] = scripts.length - 1;
            levelState[16] = 10;
            levelState[14] = 5;
            levelState[15] = 120;
            levelState[12] = 0;
            levelState[13] = 13;
            levelState[8] |= 64;
            int templateCount = templateData.length / 17;

            int template;
            for(template = 0; template < templateCount; ++template)
            {
                templateData[template * 17 + 10] = 0;
                templateData[template * 17 + 11] = 0;
            }

            enabledTemplateCount = 1;
            templateData[44] |= 1;
            templateData[45] = 1;
        }

        if(gameMode == 3)
        {
            levelState[1] = 4;
            levelState[5] = group2ScriptCount + group1ScriptCount + group0ScriptCount - 1;
            levelState[6] = scripts.length - 1;
            levelState[16] = 0;
            levelState[14] = 0;
            levelState[15] = 0;
            levelState[12] = 0;
            levelState[13] = 0;
            levelState[8] |= 64;
            int templateCount = templateData.length / 17;

            for(i = 0; i < templateCount; ++i)
            {
                templateData[i * 17 + 10] = 0;
                templateData[i * 17 + 11] = 0;
            }

            enabledTemplateCount = 1;
            templateData[44] |= 1;
            templateData[45] = 4;
        }

    }

    private static void readBosses(DataInputStream in) throws IOException {

        in.readShort();
        short bossCount= in.readShort();
        if(bossDefinitions == null)
        {
            bossDefinitions = new int[8 * bossCount];
            bossParts = new int[bossCount][];
            bossGuns = new int[bossCount][];
        }

        for(int boss = 0; boss < bossCount; ++boss)
        {
            in.readShort();
            in.readByte();
            in.readShort();
            bossDefinitions[boss * 8 + 0] = in.readShort();
            bossDefinitions[boss * 8 + 1] = in.readByte();
            bossDefinitions[boss * 8 + 2] = in.readByte();
            bossDefinitions[boss * 8 + 3] = in.readByte();
            bossDefinitions[boss * 8 + 4] = in.readByte();
            bossDefinitions[boss * 8 + 5] = in.readByte();
            bossDefinitions[boss * 8 + 6] = in.readByte();
            bossDefinitions[boss * 8 + 7] = in.readByte();
            byte partCount = in.readByte();
            bossParts[boss] = new int[partCount * 18];

            int j;
            for(j = 0; j < partCount; ++j)
            {
                bossParts[boss][j * 18 + 0] = in.readByte() * 100 / 100;
                bossParts[boss][j * 18 + 1] = in.readByte() * 100 / 100;
                bossParts[boss][j * 18 + 5] = in.readByte() * 100 / 100;
                bossParts[boss][j * 18 + 6] = in.readByte() * 100 / 100;
                bossParts[boss][j * 18 + 7] = in.readShort();
                bossParts[boss][j * 18 + 8] = bossParts[boss][j * 18 + 7];
                // count of the three values present (non-negative), packed into the top byte
                byte present = 0;
                byte first;
                if((first = in.readByte()) >= 0)
                {
                    present = 1;
                }

                byte second;
                if((second = in.readByte()) >= 0)
                {
                    ++present;
                }

                byte third;
                if((third = in.readByte()) >= 0)
                {
                    ++present;
                }

                bossParts[boss][j * 18 + 9] = present << 24 | third << 16 & 0xFF0000 | second << 8 & 0xFF00 | first & 255;
                bossParts[boss][j * 18 + 10] = in.readByte() * 100 / 100;
                bossParts[boss][j * 18 + 11] = in.readByte() * 100 / 100;
                bossParts[boss][j * 18 + 12] = in.readByte();
                bossParts[boss][j * 18 + 13] = in.readByte();
                bossParts[boss][j * 18 + 14] = 1 << in.readByte();
                if(in.readByte() == 1)
                {
                    bossParts[boss][j * 18 + 14] |= 8;
                }

                bossParts[boss][j * 18 + 16] = bossParts[boss][j * 18 + 14];
                bossParts[boss][j * 18 + 17] = bossParts[boss][j * 18 + 9];
                bossParts[boss][j * 18 + 3] = -1;
                bossParts[boss][j * 18 + 4] = -1;
                if(playerState[16] == 1)
                {
                    bossParts[boss][j * 18 + 7] = bossParts[boss][j * 18 + 7] * 150 / 100;
                }
            }

            byte gunCount = in.readByte();
            bossGuns[boss] = new int[5 * gunCount];

            for(j = 0; j < gunCount; ++j)
            {
                bossGuns[boss][j * 5 + 0] = in.readByte() * 100 / 100;
                bossGuns[boss][j * 5 + 1] = in.readByte() * 100 / 100;
                bossGuns[boss][j * 5 + 2] = in.readByte();
                bossGuns[boss][j * 5 + 3] = in.readByte();
                bossGuns[boss][j * 5 + 4] = in.readByte();
            }
        }

    }

    private static void setBoss(int set)
    {
        bossPartSet = set;
        // the last template slot is reserved for the level's special entity
        int base = templateData.length - 17;
        templateData[base + 0] = bossDefinitions[set * 8 + 0];
        templateData[base + 9] = bossDefinitions[set * 8 + 1];
        templateData[base + 3] = bossDefinitions[set * 8 + 2];
        templateData[base + 4] = bossDefinitions[set * 8 + 3];
        templateData[base + 5] = bossDefinitions[set * 8 + 4];
        templateData[base + 6] = bossDefinitions[set * 8 + 5];
        templateData[base + 7] = bossDefinitions[set * 8 + 6];
        templateData[base + 2] = 0;
        templateData[base + 1] = 0;
        templateData[base + 8] = 1;
        templateData[base + 16] = bossDefinitions[set * 8 + 7];
        HG.spriteData[templateData[base + 0] * 11 + 9] = 1;

        int count = bossParts[bossPartSet].length / 18;

        for(int part = 0; part < count; ++part)
        {
            bossParts[bossPartSet][part * 18 + 7] = bossParts[bossPartSet][part * 18 + 8];
            bossParts[bossPartSet][part * 18 + 3] = -1;
            bossParts[bossPartSet][part * 18 + 4] = -1;
            bossParts[bossPartSet][part * 18 + 14] = bossParts[bossPartSet][part * 18 + 16];
            bossParts[bossPartSet][part * 18 + 9] = bossParts[bossPartSet][part * 18 + 17];
            if(playerState[16] == 1)
            {
                bossParts[bossPartSet][part * 18 + 7] = bossParts[bossPartSet][part * 18 + 7] * 150 / 100;
            }
            if(gameMode == 3) {
                bossParts[bossPartSet][part * 18 + 7] += bossParts[bossPartSet][part * 18 + 7] * (bossRushLap * 25) / 100;
            }
            HG.spriteData[bossParts[bossPartSet][part * 18 + 12] * 11 + 9] = 1;
        }

        count = (templateData.length - 17) / 17;
        templateGuns[count] = bossGuns[bossPartSet];
        HG.spriteData[(60 + bossPartSet) * 11 + 9] = 1;
    }

    private static void readTemplates(DataInputStream in) throws IOException {
        short n = in.readShort();
        if(templateData == null)
        {
            short templateCount;
            templateData = new int[((templateCount = in.readShort()) + 1) * 17];
            templateGuns = new int[templateCount + 1][];

            for(n = 0; n < templateCount; ++n)
            {
                int base = n * 17;
                templateData[base + 0] = in.readShort() & 0xFFFF | in.readByte() << 16 & 0xFFFF0000;

                for(int k = 1; k < 8; ++k)
                {
                    templateData[base + k] = in.readByte();
                }

                templateData[base + 8] = in.readShort();
                templateData[base + 15] = in.readByte();
                templateData[base + 12] = in.readInt();
                templateData[base + 13] = in.readShort();
                templateData[base + 14] = in.readShort();
                templateData[base + 13] &= ~0xFF0000;
                templateData[base + 13] |= in.readByte() << 16 & 0xFF0000;
                byte gunCount;
                templateGuns[n] = new int[5 * (gunCount = in.readByte())];

                for(int k = 0; k < gunCount; ++k)
                {
                    templateGuns[n][k * 5 + 0] = in.readByte() * 100 / 100;
                    templateGuns[n][k * 5 + 1] = in.readByte() * 100 / 100;
                    templateGuns[n][k * 5 + 2] = in.readByte();
                }
                if(playerState[16] == 1 && base > 2)
                {
                    templateData[base + 8] = templateData[base + 8] * 150 / 100;
                }
            }
        }
        else {
        	in.skip(n);
        }
    }

    private static void readLevel(DataInputStream in, int level) throws IOException{
        in.readShort();
        short levelCount = in.readShort();

        for(int index = 0; index < levelCount; ++index)
        {
            short size= in.readShort();
            if(index == level)
            {
                mapWidth = in.readShort();
                mapHeight = in.readShort();
                byte layerCount= in.readByte();
                mapCells = new int[mapWidth * mapHeight];
                levelState[9] = 0;

                int n;
                for(n = 0; n < layerCount; ++n)
                {
                    readLayer(in, n, mapCells);
                }

                readMapObjects(in);
                byte titleBank = in.readByte();
                short titleIndex = in.readShort();
                levelState[0] = (titleBank << 16) & 0xFFFF0000 | titleIndex & 0xFFFF;
                levelState[1] = in.readByte();
                levelState[2] = in.readByte();
                levelState[3] = in.readByte();
                levelState[7] = in.readByte();
                levelState[5] = in.readByte();
                levelState[6] = in.readByte();
                levelState[17] = in.readByte();
                levelState[12] = in.readByte();
                levelState[13] = in.readByte();
                levelState[14] = in.readByte();
                levelState[15] = in.readShort();
                n = in.readByte();
                levelState[16] = in.readByte();
                levelState[8] = 0;
                levelState[4] = 0;
                if(n > 0)
                {
                    levelState[8] |= 2048;
                }

                HG.spriteData[(byte)(levelState[9] & 255) * 11 + 9] = 1;
                HG.spriteData[(byte)(levelState[9] >> 8 & 255) * 11 + 9] = 1;
                enabledTemplateCount = 0;
                int templateCount = templateData.length / 17;

                int t;
                for(t = 0; t < templateCount; ++t)
                {
                    templateData[t * 17 + 10] = 0;
                    templateData[t * 17 + 11] = 0;
                }

                byte enabledCount = in.readByte();

                for(t = 0; t < enabledCount; ++t)
                {
                    byte template = in.readByte();
                    templateData[template * 17 + 10] |= 1;
                    templateData[template * 17 + 11] = in.readByte();
                    markActorResources(template);
                    ++enabledTemplateCount;
                }
            }
            else
            {
                in.skip(size);
            }
        }
    }

    private static void readLayer(DataInputStream in, int layer, int[] cells) throws IOException
    {
        byte tileset = in.readByte();
        levelState[9] |= (tileset & 255) << 8 * layer;
        int row;
        int col;
        // 0 = raw rows, 1 = run-length encoded (negative count = run of empty cells)
        switch(in.readByte())
        {
            case 0:
                for(row = 0; row < mapHeight; ++row)
                {
                    for(col = 0; col < mapWidth; ++col)
                    {
                        byte value;
                        int bits = ((value = in.readByte()) & 255) << 8 * layer;
                        int cell = col + (mapHeight - row - 1) * mapWidth;
                        cells[cell] |= bits;
                    }
                }

                return;
            case 1:
                col = 0;
                row = 0;

                while(row < mapHeight)
                {
                    int run;
                    if((run = in.readByte()) < 0)
                    {
                        while(++run <= 0)
                        {
                            int cell = col + (mapHeight - row - 1) * mapWidth;
                            cells[cell] |= 255 << 8 * layer;
                            ++col;
                            if(col >= mapWidth)
                            {
                                col = 0;
                                ++row;
                            }
                        }
                    }
                    else
                    {
                        while(--run >= 0)
                        {
                            byte value;
                            int bits = ((value = in.readByte()) & 255) << 8 * layer;
                            int cell = col + (mapHeight - row - 1) * mapWidth;
                            cells[cell] |= bits;
                            ++col;
                            if(col >= mapWidth)
                            {
                                col = 0;
                                ++row;
                            }
                        }
                    }
                }

                return;
            default:
                throw new IOException();
        }
    }
    private static void readScripts(DataInputStream in) throws IOException
    {
        short scriptCount = in.readShort();
        short size = in.readShort();
        if(scripts == null)
        {
            short groupCount = in.readShort();
            int script = 0;
            if(scripts == null)
            {
                scripts = new byte[scriptCount][];
            }

            for(int group = 0; group < groupCount; ++group)
            {
                byte count= in.readByte();
                if(group == 0)
                {
                    group0ScriptCount = count;
                } else if(group == 1) {
                    group1ScriptCount= count;
                } else if(group == 2) {
                	group2ScriptCount = count;
                }

                for(int k = 0; k < count; ++k)
                {
                    short length= in.readShort();
                    scripts[script] = new byte[length];
                    in.read(scripts[script], 0, length);
                    ++script;
                }
            }
        }
        else
        {
        	in.skip(size);
        }
    }
    private static void readMapObjects(DataInputStream in) throws IOException{
        short count;
        mapObjects = new int[(count = in.readShort()) * 5];

        for(int k = 0; k < count; ++k)
        {
            mapObjects[k * 5 + 0] = in.readByte();
            mapObjects[k * 5 + 1] = in.readByte();
            mapObjects[k * 5 + 2] = mapHeight - in.readByte() - 1;
            mapObjects[k * 5 + 3] = in.readByte() * 100 / 100;
            mapObjects[k * 5 + 4] = (in.readByte() - 2) * 100 / 100;
        }
    }

    private static void markLevelResources()
    {
        HG.spriteData[31] = 1;
        HG.spriteData[42] = 1;
        HG.spriteData[53] = 1;
        HG.spriteData[64] = 1;
        HG.spriteData[75] = 1;

        int n;
        if(gameMode == 3)
        {
            n = HG.spriteSheets.length;
            while(--n >= 0) {
                if(HG.spriteData[n * 11 + 8] == 3)
                {
                    HG.spriteData[n * 11 + 9] = 1;
                }
            }

            HG.spriteData[669] = 1;
            HG.spriteData[680] = 1;
            HG.spriteData[691] = 1;
            HG.spriteData[702] = 1;
            HG.spriteData[713] = 1;
            HG.spriteData[724] = 1;
            HG.spriteData[735] = 1;
            HG.spriteData[746] = 1;
            HG.spriteData[86] = 1;
            HG.spriteData[97] = 1;
            n = HG.spriteSheets.length;
            while(--n >= 0) {
                if(HG.spriteData[n * 11 + 8] == 4)
                {
                    HG.spriteData[n * 11 + 9] = 1;
                }
            }
        }
        else if(gameMode == 2)
        {
            n = HG.spriteSheets.length;
            while(--n >= 0) {
                if(HG.spriteData[n * 11 + 8] == 2)
                {
                    HG.spriteData[n * 11 + 9] = 1;
                }
            }

            HG.spriteData[86] = 7;
            n = HG.spriteSheets.length;
            while(--n >= 0) {
                if(HG.spriteData[n * 11 + 8] == 4)
                {
                    HG.spriteData[n * 11 + 9] = 1;
                }
            }

            HG.spriteData[636] = 0;
            HG.spriteData[867] = 0;
            HG.spriteData[878] = 0;
            HG.spriteData[900] = 0;
            HG.spriteData[911] = 0;
            HG.spriteData[669] = 0;
            HG.spriteData[680] = 0;
            HG.spriteData[691] = 0;
            HG.spriteData[702] = 0;
            HG.spriteData[713] = 0;
            HG.spriteData[724] = 0;
            HG.spriteData[735] = 0;
            HG.spriteData[746] = 0;
        }

        HG.spriteData[1274] = 0;
        HG.spriteData[1285] = 0;
        HG.spriteData[1296] = 0;
        HG.spriteData[1340] = 0;
        HG.spriteData[1351] = 0;
        HG.spriteData[1362] = 0;
        HG.spriteData[1494] = 0;
        HG.spriteData[1516] = 0;
        HG.spriteData[1527] = 0;
        if(gameMode == 1)
        {
            switch(levelState[1])
            {
                case 1:
                    HG.spriteData[1285] = 1;
                    HG.spriteData[1494] = 1;
                    HG.spriteData[1516] = 1;
                    HG.spriteData[1527] = 1;
                    HG.spriteData[900] = 1;
                    HG.spriteData[911] = 1;
                    HG.spriteData[1098] = 1;
                    break;
                case 2:
                    HG.spriteData[1274] = 1;
                    break;
                case 3:
                    HG.spriteData[1296] = 1;
                    HG.spriteData[1494] = 1;
                    HG.spriteData[1527] = 1;
                    HG.spriteData[922] = 1;
                    break;
                case 4:
                    HG.spriteData[636] = 1;
                    HG.spriteData[867] = 1;
                    HG.spriteData[878] = 1;
            }
        }

        HG.spriteData[603] = 1;
        HG.spriteData[614] = 1;
        HG.spriteData[625] = 1;
        HG.spriteData[647] = 1;
        HG.spriteData[658] = 1;
        HG.spriteData[757] = 1;
        HG.spriteData[768] = 1;
        HG.spriteData[779] = 1;
        HG.spriteData[790] = 1;
        HG.spriteData[801] = 1;
        HG.spriteData[812] = 1;
        HG.spriteData[823] = 1;
        HG.spriteData[834] = 1;
        HG.spriteData[845] = 1;
        HG.spriteData[856] = 1;
        HG.spriteData[889] = 1;
        HG.spriteData[1065] = 1;
        HG.spriteData[1076] = 1;
        HG.spriteData[1087] = 1;
        if(levelState[5] >= 0)
        {
            markScriptResources(levelState[5]);
        }

        if(levelState[6] >= 0)
        {
            markScriptResources(levelState[6]);
        }

        if(levelState[17] >= 0)
        {
            markScriptResources(levelState[17]);
        }

        if(levelState[12] >= 0)
        {
            for(n = levelState[12]; n <= levelState[13]; ++n)
            {
                markScriptResources(n);
            }
        }

        if(mapObjects != null)
        {
            n = mapObjects.length / 5;

            for(int k = 0; k < n; ++k)
            {
                int kind= mapObjects[k * 5 + 0];
                HG.spriteData[spriteKinds[kind * 4 + 0] * 11 + 9] = 1;
            }
        }

    }


    // Walks a script's byte code and flags the sprites and entities it will need.
    private static void markScriptResources(int scriptIndex) {
        byte[] code = scripts[scriptIndex];
        int pos = 0;
        while (pos < code.length) {
            byte op = code[pos++];
            switch (op) {
                case 4:
                case 7:
                case 12:
                case 13:
                case 20:
                case 22:
                case 24:
                case 32:
                case 33:
                case 44:
                case 48:
                case 51:
                case 54:
                case 55:
                case 65:
                case 66:
                case 67:
                    pos += 1;
                    break;
                case 5:
                case 34:
                case 38:
                case 39:
                case 40:
                case 70:
                    pos += 4;
                    break;
                case 8:
                case 10:
                case 49:
                case 50:
                    pos += 3;
                    break;
                case 9:
                case 15:
                case 21:
                case 25:
                case 35:
                case 36:
                case 37:
                case 68:
                case 69:
                case 81:
                    pos += 2;
                    break;
                case 11:
                    pos += 5;
                    break;
                case 14:
                    pos++;
                    markActorResources(code[pos++]);
                    markActorResources(code[pos++]);
                    pos += 2;
                    break;
                case 18:
                    HG.spriteData[669] = 1;
                    HG.spriteData[680] = 1;
                    HG.spriteData[691] = 1;
                    HG.spriteData[702] = 1;
                    HG.spriteData[713] = 1;
                    HG.spriteData[724] = 1;
                    HG.spriteData[735] = 1;
                    HG.spriteData[746] = 1;
                    break;
                case 19:
                    pos += 8;
                    break;
                case 23:
                    pos += 12;
                    break;
                case 45: {
                    byte sprite = code[pos++];
                    HG.spriteData[sprite * 11 + 9] = 1;
                    pos += 3;
                    byte mode = code[pos++];
                    if (mode == 0) {
                        HG.spriteData[1340] = 1;
                    } else if (sprite >= 105) {
                        HG.spriteData[1362] = 1;
                    } else {
                        HG.spriteData[1351] = 1;
                    }
                    break;
                }
                case 52: {
                    int kind = code[pos++] + 1;
                    byte target = code[pos++];
                    if (kind == 2) {
                        markActorResources(target);
                    } else if (kind == 4) {
                        HG.spriteData[projectileTypes[(target - 1) * 5 + 2] * 11 + 9] = 1;
                    }
                    pos += 3;
                    break;
                }
                case 53:
                    markActorResources(code[pos++]);
                    pos++;
                    break;
                case 56:
                    pos += 4;
                    break;
                case 64:
                    pos += 3;
                    break;
                default:
                    break;
            }
        }
    }

    public static void paintScene(Graphics g) {
        HG.clipTo(g, 0, 0, screenWidth, screenHeight);
        g.setColor(palette[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (HG.mapOnly) {
            paintMap(g);
            return;
        }
        if ((levelState[8] & 16) == 0) {
            if (skipCutscene) return;
            if (!playfieldHidden && (levelState[8] & 32) == 32) {
                paintMap(g);
                if ((levelState[8] & 128) == 128 && cloudFade > 0) {
                    cloudFade--;
                } else if ((levelState[8] & 128) == 0 && cloudFade < 5 && cloudFade != -1) {
                    cloudFade++;
                }
                // Draw list entries pack the object kind in the high half and its index in the low half.
                int node = drawListHead;
                while (node != -1) {
                    short kind = (short) ((node & 0xffff0000) >> 16);
                    short index = (short) (node & 0x0000ffff);
                    switch (kind) {
                        case 1:
                        case 2:
                            node = entities[index * 24 + 5];
                            paintEntity(g, index);
                            break;
                        case 3:
                            node = mapSprites[index * 9 + 5];
                            paintSprite(g, index);
                            break;
                        case 4:
                            node = projectiles[index * 15 + 5];
                            drawProjectile(g, index);
                            break;
                        case 5:
                            node = bossParts[bossPartSet][index * 18 + 4];
                            paintBossPart(g, index);
                            break;
                        default:
                            break;
                    }
                }
                if (curtainHeight == 0) {
                    HG.drawSprite(g, 0, screenHeight, 118, 0, 0);
                    HG.resetClip(g);
                    g.setColor(palette[28]);
                    int arcX = screenWidth - 43;
                    int arcY = screenHeight - 56;
                    HG.drawSprite(g, screenWidth + 7, screenHeight - 12, 139, 0, 0);
                    if (playerState[13] > 2) {
                        int sweep = playerState[13] * 110 / 100;
                        g.setClip(screenWidth - HG.spriteData[1313], screenHeight - HG.spriteData[1314],
                                HG.spriteData[1313] - 1, HG.spriteData[1314]);
                        for (int t = 0; t < 7; t++) {
                            g.drawArc(arcX, arcY, 37 + t, 37 + t, 266, sweep);
                            g.drawArc(arcX + 1, arcY, 37 + t, 37 + t, 266, sweep);
                            g.drawArc(arcX + 1, arcY + 1, 37 + t, 37 + t, 266, sweep);
                        }
                    }
                    HG.drawSprite(g, screenWidth, screenHeight, 119, 0, 0);
                    g.setColor(palette[0]);
                    int needleX = (HG.spriteData[1302] >> 1) - 3;
                    int needleY = screenHeight - (HG.spriteData[1303] >> 1) + 5;
                    int needleAngle = 310 * gaugeValue / (short) ((playerState[15] & 0xffff0000) >> 16);
                    // The gauge moves one step per frame toward its target value.
                    if (gaugeValue > (short) (playerState[15] & 0x0000ffff)) {
                        gaugeValue--;
                    } else if (gaugeValue < (short) (playerState[15] & 0x0000ffff)) {
                        gaugeValue++;
                    }
                    rotateOffset(0, 16, needleAngle, offset);
                    HG.resetClip(g);
                    g.drawLine(needleX, needleY, needleX + offset[0], needleY - offset[1]);
                    for (int t = 0; t < playerState[6]; t++) {
                        HG.drawSprite(g, screenWidth >> 1, screenHeight - t * HG.spriteData[1369], 124, 0, (3 - t) << 4);
                    }
                    boolean showCounter = false;
                    int current = 0;
                    int total = 0;
                    if (levelState[1] == 3) {
                        HG.drawSprite(g, screenWidth - (HG.spriteData[1313] >> 1) + 12,
                                screenHeight - (HG.spriteData[1314] >> 1) + 7, 117, 0, 0);
                        showCounter = true;
                        current = levelState[3];
                        total = levelState[4];
                    } else if (levelState[1] == 1) {
                        HG.drawSprite(g, screenWidth - (HG.spriteData[1313] >> 1) + 12,
                                screenHeight - (HG.spriteData[1314] >> 1) + 7, 116, 0, 0);
                        showCounter = true;
                        current = protectTargetCount;
                        total = protectTargetCount - levelState[4];
                    } else if (levelState[1] == 2) {
                        int barX = screenWidth - (HG.spriteData[1313] >> 1) + 12;
                        int barY = screenHeight - (HG.spriteData[1314] >> 1) + 7;
                        HG.drawSprite(g, barX, barY, 115, 0, 0);
                        barX -= 25;
                        barY -= 10;
                        HG.resetClip(g);
                        g.setColor(palette[29]);
                        g.fillRect(barX, barY, 18, 2);
                        g.setColor(palette[30]);
                        int fill = 0;
                        if (levelState[4] > 0) {
                            fill = entities[levelState[4] * 24 + 11] * 18
                                    / templateData[(entities[levelState[4] * 24 + 9] - 1) * 17 + 8];
                        }
                        g.fillRect(barX, barY, fill, 2);
                    }
                    if (showCounter) {
                        int cx = screenWidth;
                        int cy = screenHeight - HG.spriteData[1314];
                        HG.drawSprite(g, cx, cy, 138, 0, 0);
                        cx -= 2;
                        cy -= 4;
                        HG.drawSprite(g, cx, cy, 135, 0, current % 10);
                        int digitX = cx - HG.spriteData[1489];
                        if (current / 10 > 0) {
                            HG.drawSprite(g, digitX, cy, 135, 0, current / 10);
                            digitX -= HG.spriteData[1489];
                        }
                        // frame 10 is the separator between the two numbers
                        HG.drawSprite(g, digitX, cy, 135, 0, 10);
                        digitX -= HG.spriteData[1489];
                        HG.drawSprite(g, digitX, cy, 135, 0, total % 10);
                        digitX -= HG.spriteData[1489];
                        if (total / 10 > 0) {
                            HG.drawSprite(g, digitX, cy, 135, 0, total / 10);
                        }
                    }
                    short markerCount = (short) ((playerState[7] & 0xffff0000) >> 16);
                    for (int t = 0; t < markerCount; t++) {
                        HG.drawSprite(g, (short) (crackPositions[t] & 0x0000ffff),
                                (short) ((crackPositions[t] & 0xffff0000) >> 16), 125, 0, 0);
                    }
                }
                if (fadeImage != null) {
                    int rows = screenHeight / 40 + 1;
                    HG.resetClip(g);
                    for (int row = 0; row < rows; row++) {
                        g.drawImage(fadeImage, 0, row * 40, Graphics.TOP | Graphics.LEFT);
                    }
                }
                paintCurtain(g);
            }
        } else {
            drawTitleCard(g);
        }
        drawMessage(g, false);
        drawLabel(g);
    }

    private static void paintMap(Graphics graphics) {
        int speed = stepForSpeed(140 + getLoopSpeedBonus(0, 3));
        int phase = animTick * speed + cameraY;

        int height = 32 * mapHeight;
        int vx = cameraX * 32 >> 10;
        int vy = (phase * 32 >> 10) % height + screenHeight;
        int viewHeight = vy;
        if (viewHeight > screenHeight) viewHeight = screenHeight;
        layerManager.setViewWindow(vx, height - vy, screenWidth, viewHeight);
        layerManager.paint(graphics, 0, 0);
        // the map wraps vertically: draw the part that scrolled past its top
        if (vy > height) {
            int rest = vy - height;
            layerManager.setViewWindow(vx, height - rest, screenWidth, rest);
            layerManager.paint(graphics, 0, 0);
        }
    }

    private static void paintEntity(Graphics g, int actor) {
        int sprId;
        int spFrame;
        if (entities[actor * 24 + 9] > 0 && entities[actor * 24 + 14] != -1) {
            computeScreenBounds(actor, 2, bounds);
            sprId = 68;
            spFrame = 0;
            if ((entities[actor * 24 + 21] & 8) == 8) sprId = 60 + bossPartSet;
            else if (templateData[(entities[actor * 24 + 9] - 1) * 17 + 15] >= 0) sprId = 60 + templateData[(entities[actor * 24 + 9] - 1) * 17 + 15];
            else if (templateData[(entities[actor * 24 + 9] - 1) * 17 + 1] == 1) sprId = 69;
            if (actor == 0) {
                if ((short) (entities[actor * 24 + 13] & 0x0000ffff) == 3) {
                    short actionPhase = (short) ((entities[actor * 24 + 13] & 0xffff0000) >> 16);
                    int j = 0;
                    switch (actionPhase) {
                        case 2:
                            j = getFrameCount((byte) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 13] & 255));
                            j -= entities[actor * 24 + 15];
                            break;
                        case 3:
                            j = getFrameCount((byte) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 13] & 255));
                            break;
                        case 4:
                            j = entities[actor * 24 + 15];
                            break;
                        default:
                            break;
                    }
                    bounds[2] = bounds[2] - j * 4;
                    bounds[3] = bounds[3] - j * 4;
                } else {
                    if ((short) (entities[actor * 24 + 13] & 0x0000ffff) == 2) {
                        sprId = 70;
                        if ((short) ((entities[actor * 24 + 14] & 0xffff0000) >> 16) < 3) spFrame = 0;
                        else if ((short) ((entities[actor * 24 + 14] & 0xffff0000) >> 16) > 3) spFrame = 2;
                        else spFrame = 1;
                    }
                }
            }
            HG.drawSprite(g, bounds[2], bounds[3] + 2, sprId, 0, (getSectorIndex((short) ((entities[actor * 24 + 6] & 0xffff0000) >> 16), sprId) << 4) | spFrame);
        }
        if (drawActors && entities[actor * 24 + 9] > 0 && entities[actor * 24 + 14] != -1) {
            if ((entities[actor * 24 + 21] & 8) == 8) {
                paintBossBody(g, actor);
                return;
            }
            short sprId1 = (short) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 0] & 0x0000ffff);

            computeScreenBounds(actor, 2, bounds);
            int x = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
            int y = bounds[1];
            if (actor == 0) {
                if ((levelState[8] & 64) == 64) {
                    short anim = (short) (entities[actor * 24 + 14] & 0x0000ffff);
                    short frame = (short) ((entities[actor * 24 + 14] & 0xffff0000) >> 16);
                    int seq = HG.animTable[anim * 2 + 1];
                    HG.drawSprite(g, x, y, sprId1 + (short) ((HG.animFrames[seq][frame] & 0xffff0000) >> 16), 0,
                            (short) (HG.animFrames[seq][frame] & 0x0000ffff));
                }
            } else {
                if ((entities[actor * 24 + 21] & 2) == 2) {
                    HG.drawSprite(g, x, y, sprId1, 0, entities[actor * 24 + 14]);
                } else {
                    short anim = (short) (entities[actor * 24 + 14] & 0x0000ffff);
                    short frame = (short) ((entities[actor * 24 + 14] & 0xffff0000) >> 16);
                    int seq = HG.animTable[anim * 2 + 1];
                    short spriteOffset = (short) ((HG.animFrames[seq][frame] & 0xffff0000) >> 16);
                    short packed = (short) (HG.animFrames[seq][frame] & 0x0000ffff);
                    int frameBits = packed & 0xf;
                    int sector = getSectorIndex((short) ((entities[actor * 24 + 6] & 0xffff0000) >> 16), sprId1 + spriteOffset);
                    HG.drawSprite(g, x, y, sprId1 + spriteOffset, (short) ((templateData[(entities[actor * 24 + 9] - 1) * 17 + 0] & 0xffff0000) >> 16),
                            frameBits | sector << 4);
                }
            }
            if (templateData[(entities[actor * 24 + 9] - 1) * 17 + 15] >= 0) {
                // draw this actor's boss parts with it as their owner, then restore the previous owner
                int savedPartSet = bossPartSet;
                int savedBossIndex = bossIndex;
                bossPartSet = templateData[(entities[actor * 24 + 9] - 1) * 17 + 15];
                bossIndex = actor;
                int count = bossParts[bossPartSet].length / 18;
                for (int part = 0; part < count; part++) {
                    if (bossParts[bossPartSet][part * 18 + 13] != 3) {
                        paintBossPart(g, part);
                    }
                }
                bossPartSet = savedPartSet;
                bossIndex = savedBossIndex;
            }
            return;
        }
    }

    private static void paintBossBody(Graphics g, int actor) {
        computeScreenBounds(actor, 1, bounds);
        short sprId = (short) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 0] & 0x0000ffff);
        HG.drawSprite(g, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1], sprId, 0, getSectorIndex((short) ((entities[actor * 24 + 6] & 0xffff0000) >> 16), sprId) << 4);
    }

    private static void paintBossPart(Graphics g, int part) {
        int dx;
        int dy;
        if (!drawActors || (bossParts[bossPartSet][part * 18 + 13] == 3 && (entities[bossIndex * 24 + 21] & 67108864) == 0)) return;
        int sprId = bossDefinitions[bossPartSet * 8 + 0];
        short angle;
        int angleOffset = 0;
        computeScreenBounds(bossIndex, 1, bounds);
        int x = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
        int y = bounds[1];
        if (bossParts[bossPartSet][part * 18 + 7] > 0 || bossParts[bossPartSet][part * 18 + 13] == 3) {
            // mirror the offset when the owner faces left
            if (!((angle = (short) ((entities[bossIndex * 24 + 6] & 0xffff0000) >> 16)) < 270 && angle > 90)) angleOffset = 0;
            else angleOffset = 180;
            rotateOffset(bossParts[bossPartSet][part * 18 + 10], bossParts[bossPartSet][part * 18 + 11], angleOffset, offset);
            dx = offset[0];
            dy = (HG.spriteData[sprId * 11 + 5] >> 1) - offset[1];
            int frameBits = 0;
            short frameCount = HG.spriteData[bossParts[bossPartSet][part * 18 + 12] * 11 + 1];
            int direction = getSectorIndex(angleOffset, bossParts[bossPartSet][part * 18 + 12]);
            if ((bossParts[bossPartSet][part * 18 + 14] & 32) == 32) {
                frameBits = frameCount - 1;
                bossParts[bossPartSet][part * 18 + 14] -= 32;
            } else {
                if (frameCount > 2)
                    frameBits = frameCounter & (frameCount - 2);
            }
            if (bossParts[bossPartSet][part * 18 + 13] == 2) {
                direction = (byte) ((bossParts[bossPartSet][part * 18 + 15] & 65280) >> 8);
            }
            HG.drawSprite(g, x + dx, y + dy, bossParts[bossPartSet][part * 18 + 12], 0, ((direction << 4) | frameBits));
        }
    }

    private static void updateFade() {
        if ((levelState[8] & 8) == 8) {
            levelState[8] |= 32;
            if (!skipCutscene) {
                if (fadePixels == null) {
                    fadePixels = new int[screenWidth * 40];
                }
                int alpha = levelState[10];
                if (alpha > 255) alpha = 255;
                int argb = alpha << 24;
                for (int v = 0; v < 40; v++) {
                    for (int u = 0; u < screenWidth; u++) {
                        fadePixels[u + v * screenWidth] = argb;
                    }
                }
                fadeImage = Image.createRGBImage(fadePixels, screenWidth, 40, true);
            } else {
                levelState[10] = -5;
            }
            levelState[10] -= 5;

            if (levelState[10] < -5) {
                fadeImage = null;
                levelState[8] -= 8;
                if (pendingActions[6] > 0) {
                    pendingActions[6]--;
                    if (--pendingActionTotal <= 0) {
                        waitingForActions = false;
                    }
                }
            }
        }
    }

    private static void paintCurtain(Graphics g) {
        if (curtainState == 0) {
            return;
        }
        curtainTarget = HG.spriteData[1303];
        HG.resetClip(g);
        g.setColor(palette[3]);
        g.fillRect(0, 0, screenWidth, curtainHeight);
        g.fillRect(0, screenHeight - curtainHeight, screenWidth, curtainHeight);
        if (curtainState == 1 && curtainTarget > curtainHeight) {
            curtainHeight += 2;
            if (curtainHeight < curtainTarget)
                return;
            curtainHeight = curtainTarget;
            curtainState = 2;                    // fully closed
            if (pendingActions[2] > 0) {
                pendingActions[2]--;
                if (--pendingActionTotal <= 0) {
                    waitingForActions = false;
                }
            }
            return;
        }
        if (curtainState != 3 || curtainHeight <= 0) {
            return;
        }
        curtainHeight -= 2;
        if (curtainHeight > 0)
            return;
        curtainHeight = 0;
        curtainState = 0;                    // fully open
        if (pendingActions[3] > 0) {
            pendingActions[3]--;
            if (--pendingActionTotal <= 0) {
                waitingForActions = false;
            }
        }
    }


    private static void drawTitleCard(Graphics g) {
        // low 16 bits of levelState[10] hold the fade level, high 16 bits the fade step
        short fadeLevel = (short) (levelState[10] & 0x0000FFFF);
        short fadeStep = (short) ((levelState[10] & 0xFFFF0000) >> 16);
        int color = fadeLevel << 16 | fadeLevel << 8 | fadeLevel;
        if (!HG.menuOpen) {
            int level;
            if ((level = fadeLevel + fadeStep) >= 255) {
                level = 255;
                levelState[10] &= 0x0000FFFF;
                levelState[10] |= 0xFFF60000;
            }
            titleCardOffset++;
            if (titleCardOffset > 0) titleCardOffset = 0;
            if (skipCutscene) level = 0;
            if (level <= 0) {
                titleCardOffset = -HG.spriteData[1435];
                scriptSuspended = false;
                levelState[8] -= 16;
            }
            levelState[10] &= 0xFFFF0000;
            levelState[10] |= (short) level & 0x0000FFFF;
            animTick--;
        }
        HG.clipTo(g, 0, 0, screenWidth, screenHeight);
        HG.prepareGraphics(g);
        HG.setTextArea(8, 0, 0, screenWidth, screenHeight, 0x2c);
        HG.drawTextArea(titleLines, 8, 1, g, color, color);
        HG.drawSprite(g, HG.spriteData[1434], screenHeight - titleCardOffset, 0x82, 0, 6);
        HG.drawSprite(g, HG.spriteData[1434] + (HG.spriteData[1434] >> 1), screenHeight - titleCardOffset, 0x82, 0, 6);
    }

    private static void drawMessageScreen(Graphics g) {
        HG.clipTo(g, 0, 0, screenWidth, screenHeight);
        HG.prepareGraphics(g);
        g.setColor(palette[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String content0 = HG.getText(0x9d);
        String content1 = content0 + "\n" + HG.getText(0x9e) + " " + HG.getText(0x57);
        g.setColor(palette[0]);
        HG.setTextArea(3, 0, 0, screenWidth, screenHeight, 0x2c);
        HG.drawTextArea(content1, 3, 1, g, palette[0], 0);
        if (flashTimer > 0) {
            flashTimer--;
            if (flashTimer % 2 == 1) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        }
    }

    private static void buildTileLayers() {
        if (lowerLayer != null) {
            layerManager.remove(lowerLayer);
            lowerLayer = null;
        }
        if (foregroundLayer != null) {
            layerManager.remove(foregroundLayer);
            foregroundLayer = null;
        }
        System.gc();
        lowerLayer = new TiledLayer(mapWidth, mapHeight, HG.spriteSheets[(byte) (levelState[9] & 0xff)][0], 32, 32);
        foregroundLayer = new TiledLayer(mapWidth, mapHeight, HG.spriteSheets[(byte) ((levelState[9] >> 8) & 0xff)][0], 32, 32);
        // map rows are stored bottom-up; low byte is the lower layer tile, next byte the foreground tile
        for (int ty = 0; ty < mapHeight; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                lowerLayer.setCell(tx, ty, (byte) (mapCells[tx + ((mapHeight - ty - 1) * mapWidth)] & 0xff) + 1);
                foregroundLayer.setCell(tx, ty, (byte) ((mapCells[tx + ((mapHeight - ty - 1) * mapWidth)] >> 8) & 0xff) + 1);
            }
        }
        layerManager.append(foregroundLayer);
        layerManager.append(lowerLayer);
    }

    private static void updateEntities() {
        lastActiveCount = activeCount;
        activeCount = 0;
        boolean canControl = (levelState[8] & 3) != 0;
        // each entity occupies 24 ints in entities[], each template 17 ints in templateData[]
        for (int idx = 1; idx < 20; idx++) {
            if (entities[idx * 24 + 9] > 0) {
                if ((entities[idx * 24 + 21] & 0x80004) == 4) {
                    activeCount++;
                }
                if ((short) (entities[idx * 24 + 20] & 0x0000FFFF) > 0 && entities[idx * 24 + 11] > 0) {
                    short altIdx = (short) ((entities[idx * 24 + 20] & 0xFFFF0000) >> 16);
                    if (entities[altIdx * 24 + 9] <= 0) {
                        short newIdx = (short) (entities[idx * 24 + 20] & 0x0000FFFF);
                        entities[idx * 24 + 20] = newIdx & 0x0000FFFF | ((short) idx << 16) & 0xFFFF0000;
                        int mergedVal = ((newIdx) & 0x0000FFFF) | (((altIdx) << 16) & 0xFFFF0000);
                        for (int scan = idx + 1; scan < 20; scan++) {
                            if (entities[scan * 24 + 9] > 0 && entities[scan * 24 + 20] == mergedVal) {
                                entities[scan * 24 + 20] = newIdx & 0x0000FFFF | ((short) idx << 16) & 0xFFFF0000;
                            }
                        }
                    } else {
                        entities[idx * 24 + 6] = entities[altIdx * 24 + 6];
                    }
                }
                if (templateData[(entities[idx * 24 + 9] - 1) * 17 + 1] == 1 && (entities[idx * 24 + 21] & 0x30000) == 0 && entities[idx * 24 + 12] >= 0) {
                    computeBounds((short) (entities[idx * 24 + 12] & 0x0000FFFF), 3, bounds);
                    entities[idx * 24 + 7] = entities[idx * 24 + 0];
                    entities[idx * 24 + 8] = bounds[1];
                    int dist = (entities[idx * 24 + 8] - entities[1]) / stepForSpeed(140);
                    if (dist <= 0) dist = 1;
                    int remainder = (entities[idx * 24 + 1] - entities[idx * 24 + 8] + stepForSpeed(140) * dist) / dist;
                    int newSpeed = stepForSpeed(remainder);
                    entities[idx * 24 + 10] = newSpeed;
                }
                if (entities[idx * 24 + 11] * 100 / templateData[(entities[idx * 24 + 9] - 1) * 17 + 8] < 50) {
                    int offY = (HG.spriteData[(short) (templateData[(entities[idx * 24 + 9] - 1) * 17 + 0] & 0x0000FFFF) * 11 + 5] - 14 << 10) / 32;
                    spawnProjectile(entities[idx * 24 + 0], entities[idx * 24 + 1] - offY, (byte) ((templateData[(entities[idx * 24 + 9] - 1) * 17 + 14] >> 8) & 0xff), 0, HG.randomBetween((short) ((entities[idx * 24 + 6] & 0xFFFF0000) >> 16) - 20, (short) ((entities[idx * 24 + 6] & 0xFFFF0000) >> 16) + 20), 1, -1, entities[idx * 24 + 2] - 1, -1);
                }
                boolean isBoss = (entities[idx * 24 + 21] & 8) == 8;
                boolean canFire = true;
                boolean isEscorted = levelState[1] == 2 && levelState[4] == idx;
                if (isEscorted && (entities[idx * 24 + 21] & 32) != 32) {
                    int targetX = entities[1] - 512 - (HG.spriteData[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0x0000FFFF) * 11 + 5] << 10) / 32;
                    int cx = entities[idx * 24 + 1];
                    if (cx < targetX) {
                        cx += stepForSpeed(templateData[(entities[idx * 24 + 9] - 1) * 17 + 7]);
                        if (cx > targetX) {
                            cx = targetX;
                            if ((entities[idx * 24 + 21] & 128) == 128) {
                                entities[idx * 24 + 21] -= 128;
                                if (pendingActions[8] > 0) {
                                    pendingActions[8]--;
                                    pendingActionTotal--;
                                    if (pendingActionTotal <= 0) waitingForActions = false;
                                }
                            }
                        }
                    } else if (cx > targetX) {
                        cx -= stepForSpeed(templateData[(entities[idx * 24 + 9] - 1) * 17 + 7]);
                        if (cx < targetX) {
                            cx = targetX;
                            if ((entities[idx * 24 + 21] & 128) == 128) {
                                entities[idx * 24 + 21] -= 128;
                                if (pendingActions[8] > 0) {
                                    pendingActions[8]--;
                                    pendingActionTotal--;
                                    if (pendingActionTotal <= 0) waitingForActions = false;
                                }
                            }
                        }
                    }
                    entities[idx * 24 + 1] = cx;
                    if ((short) ((entities[idx * 24 + 15] & 0xFFFF0000) >> 16) > 0) {
                        short invul = (short) ((entities[idx * 24 + 15] & 0xFFFF0000) >> 16);
                        entities[idx * 24 + 15] &= 0x0000FFFF;
                        entities[idx * 24 + 15] |= (((short) (invul - 1) << 16) & 0xFFFF0000);
                    }
                    if (((short) (entities[idx * 24 + 6] & 0x0000FFFF) == 270 && entities[idx * 24 + 0] <= entities[0]) || ((short) (entities[idx * 24 + 6] & 0x0000FFFF) == 90 && entities[idx * 24 + 0] >= entities[0])) {
                        addActorSpeed(idx, 20480);
                        entities[idx * 24 + 15] &= 0x0000FFFF;
                        entities[idx * 24 + 15] |= 196608;
                        entities[idx * 24 + 6] &= 0xFFFF0000;
                    }
                    if ((short) ((entities[idx * 24 + 15] & 0xFFFF0000) >> 16) <= 0 && entities[idx * 24 + 1] < entities[1]) {
                        if (entities[idx * 24 + 0] - entities[0] < -512) {
                            entities[idx * 24 + 6] &= 0xFFFF0000;
                            entities[idx * 24 + 6] |= 90;
                            entities[idx * 24 + 15] &= 0x0000FFFF;
                            entities[idx * 24 + 15] |= 0xFFFF0000;
                            if (entities[idx * 24 + 10] >= 20480) {
                                addActorSpeed(idx, -20480);
                            }
                        } else if (entities[idx * 24 + 0] - entities[0] >= 512) {
                            entities[idx * 24 + 6] &= 0xFFFF0000;
                            entities[idx * 24 + 6] |= 270;
                            entities[idx * 24 + 15] &= 0x0000FFFF;
                            entities[idx * 24 + 15] |= 0xFFFF0000;
                            if (entities[idx * 24 + 10] >= 20480) {
                                addActorSpeed(idx, -20480);
                            }
                        }
                    }
                    wobbleAngles(idx);
                }
                if ((entities[idx * 24 + 21] & 196608) == 196608) {
                    if (isBoss) {
                        if (!isUnitOnScreen(idx, 1)) {
                            entities[idx * 24 + 21] -= 196608;
                            if (pendingActions[25] > 0) {
                                pendingActions[25]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) waitingForActions = false;
                            }
                            if (gameMode == 1 && (entities[idx * 24 + 21] & 33554432) == 33554432) {
                                unlinkObjectList(idx, 1);
                                int partCount = bossParts[bossPartSet].length / 18;
                                for (int part = 0; part < partCount; part++) {
                                    unlinkObjectList(part, 5);
                                }
                                entities[idx * 24 + 9] = 0;
                                continue;
                            }
                        }
                    } else if (!isEscorted && !isUnitOnScreen(idx, 2)) {
                        unlinkObjectList(idx, 2);
                        entities[idx * 24 + 21] -= 196608;
                        entities[idx * 24 + 9] = 0;
                        if (pendingActions[10] > 0) {
                            pendingActions[10]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) waitingForActions = false;
                        }
                        if (pendingActions[34] > 0) {
                            pendingActions[34]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) waitingForActions = false;
                        }
                        continue;
                    }
                }
                if ((entities[idx * 24 + 21] & 2) == 2) {
                    updateWingman(idx);
                    continue;
                }
                if ((entities[idx * 24 + 21] & 33554432) == 33554432 && HG.random(100) < 20) {
                    HG.playSound(4);
                    computeBounds(idx, 1, bounds);
                    playerState[5] = 16;
                    spawnProjectile(HG.randomBetween(bounds[0], bounds[2]), HG.randomBetween(bounds[1], bounds[3]), 0, idx, (short) (entities[idx * 24 + 6] & 0x0000FFFF), 1, templateData[(entities[idx * 24 + 9] - 1) * 17 + 7], 13, -1);
                }
                if ((entities[idx * 24 + 21] & 262148) == 262148) {
                    if (isEscorted) {
                        entities[idx * 24 + 11] -= 5;
                        entities[idx * 24 + 21] -= 262144;
                    } else if (templateData[(entities[idx * 24 + 9] - 1) * 17 + 1] == 1) {
                        entities[idx * 24 + 11]--;
                        entities[idx * 24 + 21] -= 262144;
                    } else {
                        if (templateData[(entities[idx * 24 + 9] - 1) * 17 + 15] < 0) {
                            entities[idx * 24 + 10] = 20480;
                            entities[idx * 24 + 11] = 0;
                            if (canControl && (entities[idx * 24 + 21] & 32) == 32 && pendingActions[23] > 0) {
                                pendingActions[23]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) waitingForActions = false;
                            }
                        }
                    }
                }
                if (entities[idx * 24 + 11] <= 0 && (entities[idx * 24 + 21] & 134217728) == 0) {
                    updateCrash(idx, 1);
                    canFire = false;
                }
                updateAction(idx);
                if (isBoss) {
                    updateBossParts(idx);
                }
                if (entities[idx * 24 + 9] == 0) continue;
                if (isBoss) {
                    startRandomBehaviour(idx);
                }
                if (!isEscorted && !isBoss && !isUnitVisible(idx, 2)) {
                    if ((entities[idx * 24 + 21] & 14) == 0) {
                        killUnit(idx);
                        if (pendingActions[10] > 0) {
                            pendingActions[10]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) waitingForActions = false;
                        }
                        if (pendingActions[34] > 0) {
                            pendingActions[34]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) waitingForActions = false;
                        }
                        continue;
                    }
                    if ((entities[idx * 24 + 21] & 524288) == 0 || (levelState[8] & 3) == 0) {
                        killUnit(idx);
                        continue;
                    }
                }
                if (canFire && ((entities[idx * 24 + 21] & 65536) == 0)) {
                    if (entities[idx * 24 + 16] <= 0 && (entities[idx * 24 + 21] & 0x10) == 0) {
                        if (isOnScreen(idx)) {
                            fireGuns(idx, isBoss, -1, -1, -1, -1);
                            entities[idx * 24 + 16] = HG.randomBetween(templateData[(entities[idx * 24 + 9] - 1) * 17 + 4], templateData[(entities[idx * 24 + 9] - 1) * 17 + 5]);
                        }
                    } else {
                        entities[idx * 24 + 16]--;
                    }
                }
                if (entities[idx * 24 + 10] < 20480) {
                    updateUnit(idx);
                }
                HG.advanceAnimation(2, idx);
                if ((entities[idx * 24 + 21] & 524288) == 524288 || (levelState[8] & 1) != 0) {
                    wobbleAngles(idx);
                }
            }
        }
    }

    private static void rotateOffset(int inX, int inY, int angleNdx, int out[]) {
        int outX = inX * HG.angleY(angleNdx) / 255 + inY * (HG.angleX(angleNdx) * -1) / 255;
        int outY = (inX * HG.angleX(angleNdx) / 255 + inY * HG.angleY(angleNdx) / 255) * -1;
        out[0] = outX;
        out[1] = outY;
    }

    private static void offsetPosition(int inX, int inY, int angleNdx, int speed, int out[]) {
        int step = stepForSpeed(speed);
        out[0] = inX + step * HG.angleX(angleNdx) / 255;
        out[1] = inY + step * HG.angleY(angleNdx) / 255;
    }


    private static void fireGuns(int entityIndex, boolean isBoss, int shotCount, int heading, int removeAction, int gunIndex) {
		int angle  	= (short)((entities[entityIndex*24+6]&0xffff0000)>>16);
		int templateIndex= entities[entityIndex*24+9]-1;
		if(templateGuns[templateIndex]!=null) {
			int len=templateGuns[templateIndex].length/5;
			for(int i=0;i<len;i++) {
				if(gunIndex<0||i==gunIndex) {
					angle  	= (short)((entities[entityIndex*24+6]&0xffff0000)>>16);
					int partIndex=-1;
					if(isBoss) {
						computeBounds(entityIndex, 1, bounds);
						partIndex	= templateGuns[templateIndex][i*5+3];
					} else {
						computeBounds(entityIndex, 2, bounds);
					}
					if(partIndex==-1||(bossParts[bossPartSet][partIndex*18+14]&0x10)==0) {
						int shotX, shotY, projectileType;
						if(partIndex==-1) {
							rotateOffset(templateGuns[templateIndex][i*5+0],templateGuns[templateIndex][i*5+1], angle, offset);
							shotX	= bounds[0]+((bounds[2]-bounds[0])>>1)+((offset[0]<<10)/32);
							shotY	= bounds[1]+((bounds[3]-bounds[1])>>1)+((offset[1]<<10)/32);
						} else if((projectileType=templateGuns[templateIndex][i*5+2])==31 || projectileType==32) {
							// position is taken as given, not relative to the mount
							shotX	= templateGuns[templateIndex][i*5+0];
							shotY	= templateGuns[templateIndex][i*5+1];
						} else {
							if(bossParts[bossPartSet][partIndex*18+13]==2) {
								angle	= (byte)((bossParts[bossPartSet][partIndex*18+15]>>8)&0xff)*45;
							}
							if(heading>=0) {
								angle=heading;
							}
							rotateOffset(templateGuns[templateIndex][i*5+0],templateGuns[templateIndex][i*5+1], angle, offset);
							rotateOffset(bossParts[bossPartSet][partIndex*18+10],bossParts[bossPartSet][partIndex*18+11], angle, pointB);
							shotX	= bounds[0]+((bounds[2]-bounds[0])>>1)+(((offset[0]+pointB[0])<<10)/32);
							shotY	= bounds[1]+((bounds[3]-bounds[1])>>1)+(((offset[1]+pointB[1])<<10)/32);
						}
						if(isBoss) {
							int shots	= templateData[(entities[entityIndex*24+9]-1)*17+3];
							if((projectileType=templateGuns[templateIndex][i*5+2])==27) {
								shots 	= 1;
								if(HG.random(100)>templateData[(entities[entityIndex*24+9]-1)*17+6]) {
									continue;
								}
							}
							int speed	= projectileTypes[projectileType*5+1];
							if(entities[entityIndex*24+10]<speed) {
								speed	= entities[entityIndex*24+10]-10;
							}
							if(projectileType==23) {
								if((short)(entities[entityIndex*24+13]&0xffff)==0xb&&(short)((entities[entityIndex*24+13]&0xffff0000)>>16)==0x4) {
									speed	= 0x8c+getLoopSpeedBonus(entityIndex, 3);
									heading	= 180;
								} else {
									continue;
								}
							}
							if(shotCount>0) {
								shots=shotCount;
							}
							if(heading>=0) {
								angle	= heading;
							}
							int drawDepth=entities[entityIndex*24+2]+1;
							if(partIndex==-1) {
								drawDepth=entities[entityIndex*24+2]-1;
							}
							if(projectileType==31 || projectileType==32) {
								drawDepth=entities[entityIndex*24+2]-1;
							}
							int spread	= templateGuns[templateIndex][i*5+4];
							spawnProjectile(shotX, shotY, projectileType, entityIndex, angle+HG.randomBetween(-spread, spread), shots, speed, drawDepth, removeAction);
							if(templateData[(entities[entityIndex*24+9]-1)*17+3]==2) {
								HG.playSound(7);
							} else if(projectileType==27) {
								HG.playSound(14);
							}
						} else {
							int shots	= templateData[(entities[entityIndex*24+9]-1)*17+3];
							if((projectileType=(byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff))==27) {
								shots 	= 1;
								if(HG.random(100)>templateData[(entities[entityIndex*24+9]-1)*17+6]) {
									continue;
								}
							}
							int speed	= projectileTypes[projectileType*5+1];
							if(entities[entityIndex*24+10]<speed) {
								speed	= entities[entityIndex*24+10]-10;
							}
							if(heading>=0) {
								angle	= heading;
							}
							spawnProjectile(shotX, shotY,
									(byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff),
									entityIndex,
									angle, shots, speed,
									entities[entityIndex*24+2]-1,
									removeAction);
							if(templateData[(entities[entityIndex*24+9]-1)*17+3]==2) {
								HG.playSound(7);
							} else if(projectileType==27) {
								HG.playSound(14);
							}
						}
					}
				}
			}
			return;
		}
		int projectileType		= (byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff);
		int speed	= projectileTypes[projectileType*5+1];
		if(entities[entityIndex*24+10]<speed) {
			speed	= entities[entityIndex*24+10]-10;
		}
		spawnProjectile(entities[entityIndex*24+0], entities[entityIndex*24+1],
				(byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff),
				entityIndex, angle,
				templateData[(entities[entityIndex*24+9]-1)*17+3], speed,
				entities[entityIndex*24+2]-1, removeAction);
	}

    private static void updateUnit(int entityIndex) {
		int speed, scrollStep, heading, turn, progress;
		int deltaX=0, deltaY=0, moveMode, shot;
		speed 	= stepForSpeed((entities[entityIndex*24+10])+getLoopSpeedBonus(entityIndex,2));
		scrollStep	= stepForSpeed(140+getLoopSpeedBonus(0,3));
		if((entities[entityIndex*24+21]&0x20)==0x20) {
			// move straight towards the target point
			pointB[0]	= entities[entityIndex*24+0];
			pointB[1]	= entities[entityIndex*24+1];
			offset[0]	= entities[entityIndex*24+7];
			offset[1]	= entities[entityIndex*24+8];
			HG.subtract(offset, pointB, resultVec);
			if(HG.magnitude(resultVec)>speed) {
				HG.scaleVector(resultVec, speed, offset);
				deltaX 	+= offset[0];
				deltaY 	+= offset[1];
				entities[entityIndex*24+0]	+= deltaX;
				entities[entityIndex*24+1]	+= deltaY;
			} else {
				entities[entityIndex*24+0]	= entities[entityIndex*24+7];
				entities[entityIndex*24+1]	= entities[entityIndex*24+8];
			}
			if(entities[entityIndex*24+0]==entities[entityIndex*24+7]&&entities[entityIndex*24+1]==entities[entityIndex*24+8]) {
				entities[entityIndex*24+21]-= 0x20;
				if(levelState[4]==entityIndex) {
					if((entities[entityIndex*24+21]&4)==4){
						entities[entityIndex*24+21]-= 4;
					}
					entities[entityIndex*24+10] += 20480;
					entities[entityIndex*24+15]  = (entities[entityIndex*24+15]&0x0000ffff)|0xf0000;
				}
				if((entities[entityIndex*24+21]&0x10)==0x10) {
					addActorSpeed(entityIndex, 20480);
					if((entities[entityIndex*24+21]&0x40)==0x40){
						scriptSuspended	= false;
						entities[entityIndex*24+21]-= 0x40;
					}
				}
				if((entities[entityIndex*24+21]&8)==8&&pendingActions[25]>0) {
					pendingActions[25]--;
					pendingActionTotal--;
					if(pendingActionTotal<=0) {
						waitingForActions	= false;
					}
				}

				if(pendingActions[23]>0) {
					pendingActions[23]--;
					pendingActionTotal--;
					if(pendingActionTotal<=0) {
						waitingForActions	= false;
					}
				}
				if((entities[entityIndex*24+21]&0x10)==0&&templateData[(entities[entityIndex*24+9]-1)*17+1]==1) {
					computeBounds(entityIndex, 2, bounds);
					shot	= spawnProjectile(
							bounds[0]+((bounds[2]-bounds[0])>>1), bounds[1]+((bounds[3]-bounds[1])>>1),
							3, -1, 180, 1,
							templateData[(entities[entityIndex*24+9]-1)*17+7]<<1, 4, 5);
					projectiles[shot*15+14] = (short)((entities[entityIndex*24+12]&0xffff0000)>>16);
					setEntityState(entityIndex, 7, templateData[(entities[entityIndex*24+9]-1)*17+7]);
				}
				if((entities[entityIndex*24+21]&2)==2) {
					releaseWingman(entityIndex);
					return;
				}
			}
		} else {
			heading	= (short)(entities[entityIndex*24+6]&0x0000ffff);
			switch((moveMode=entities[entityIndex*24+21]&0x0000ff00)) {
			case 512:
				if(heading<=180) {
					deltaX			+= ( speed*HG.angleX(100))/255;
					deltaY			+= (( speed*HG.angleY(100))/255)-(scrollStep>>1);
				} else {
					deltaX			+= ( speed*HG.angleX(260))/255;
					deltaY			+= (( speed*HG.angleY(260))/255)-(scrollStep>>1);
				}
				// bounce off the map's side edges
				if((entities[entityIndex*24+0]+deltaX)>(mapWidth<<10)) {
					entities[entityIndex*24+6]&=0xffff0000;
					entities[entityIndex*24+6]|=(180+80);
				} else if((entities[entityIndex*24+0]+deltaX)<0) {
					entities[entityIndex*24+6]&=0xffff0000;
					entities[entityIndex*24+6]|=(180-80);
				}
				break;
			case 2048:
				if((short)(entities[entityIndex*24+17]&0xffff)<20) {
					turn =	(short)((entities[entityIndex*24+17]&0xffff0000)>>16);
					progress	=	(short)(entities[entityIndex*24+17]&0xffff);
					progress	+=Math.abs(turn);
					entities[entityIndex*24+17]&=0xffff0000;
					entities[entityIndex*24+17]|=(short)progress&0xffff;
					heading += turn;
					entities[entityIndex*24+6]&=0xffff0000;
					entities[entityIndex*24+6]|=(short)heading&0xffff;
				} else {
					entities[entityIndex*24+21]-=2048;
					entities[entityIndex*24+21]|=0x100;
				}
				deltaX		+= (speed  * HG.angleX(heading))/255;
				deltaY		+= (speed  * HG.angleY(heading))/255;
				break;
			default:
				deltaX		+= (speed  * HG.angleX(heading))/255;
				deltaY		+= (speed  * HG.angleY(heading))/255;
				break;
			}
			entities[entityIndex*24+0]	+= deltaX;
			entities[entityIndex*24+1]	+= deltaY;
		}
	}

    private static int spawnUnit(int type, final int x, final int y) {
		int slot=findFreeEntitySlot();
		if(slot>=0) {
			clearEntity(slot);
			int count=0, i=0, pick;
			for(int n=0;n<templateData.length;n+=17) {
				if((templateData[n+10]&0x0001)==1 && templateData[n+1]==type) {
					count++;
				}
			}
			// choose one of the matching templates at random
			pick	= HG.random(count);
			for(int n=0;n<templateData.length;n+=17) {
				if((templateData[n+10]&0x0001)==1 && templateData[n+1]==type) {
					if(pick==i) {
						pick= n/17;
						break;
					}
					i++;
				}
			}
			count			= ((y-entities[1])/stepForSpeed(140));
			entities[slot*24+9]= pick+1;
			entities[slot*24+0]= x;
			entities[slot*24+1] = y-((HG.spriteData[((short)(templateData[(entities[slot*24+9]-1)*17+0]&0x0000ffff))*11+5]<<10)/32)
									   + (y-entities[1]);
			entities[slot*24+11]= templateData[(entities[slot*24+9]-1)*17+8];
			entities[slot*24+21]= 36;
			entities[slot*24+20]= 0;
			entities[slot*24+6] = (180<<16)|180;
			entities[slot*24+14]= ((short)(byte)(templateData[(entities[slot*24+9]-1)*17+12]&0xff))&0x0000ffff;
			entities[slot*24+2] = 5*3;
			entities[slot*24+3] = 2;
			entities[slot*24+7] = entities[slot*24+0];
			entities[slot*24+8] = y-((HG.spriteData[((short)(templateData[(entities[slot*24+9]-1)*17+0]&0x0000ffff))*11+5]<<10)/32);
			count 			  = stepForSpeed((entities[slot*24+8]-entities[slot*24+1])/count);
			entities[slot*24+10]= count;
			linkObjectList(slot,2);
		}
		return slot;
	}

	private static int spawnUnitOfType(int templateIndex, int spawnSides, int angle, int speed) {
		int ei=findFreeEntitySlot();
		if(ei>=0) {
			clearEntity(ei);
			int turn;
			entities[ei*24+9]= templateIndex+1;
			turn			= placeAtSpawnPoint(ei,spawnSides);
			entities[ei*24+6] = ((angle<<16)&0xffff0000)|(0x0000ffff&angle);
			entities[ei*24+11]= templateData[(entities[ei*24+9]-1)*17+8];
			entities[ei*24+21]= 0x80014 | turn;
			entities[ei*24+14]= ((short)(byte)(templateData[(entities[ei*24+9]-1)*17+12]&0xff))&0x0000ffff;
			entities[ei*24+2] = 5*3;
			entities[ei*24+3] = 2;
			if(speed==-1) {
				entities[ei*24+10]= templateData[(entities[ei*24+9]-1)*17+7];
			} else {
				entities[ei*24+10]= speed;
			}
			linkObjectList(ei,2);
		}
		return ei;
	}


    /**
     * 적 소환
     */
    private static int spawnNextWave() {
        int freeSlot = -1;
        // 비어있는 인덱스 구하기
        for (int i = 1; i < 20; ++i) {
            if (entities[i * 24 + 9] == 0) {
                freeSlot = i;
                break;
            }
        }
        if (freeSlot >= 0) {
            // index 랜덤으로 고르기
            int randNum = HG.random(enabledTemplateCount) + 1;
            int type = -1;
            int count = 0;
            for (int i = 0; i < templateData.length; i += 17) {
                if ((templateData[i + 10] & 1) == 1 && ++count == randNum) {
                    type = i / 17;
                    break;
                }
            }
            if (type == -1) {
                return -1;
            }
            clearEntity(freeSlot);
            // index 넣기
            entities[freeSlot * 24 + 9] = type + 1;
            // 이동 위치 초기화
            int t = placeAtSpawnPoint(freeSlot, 3);
            entities[freeSlot * 24 + 11] = templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 8];
            entities[freeSlot * 24 + 21] = 4 | t;
            // 점수 넣기
            entities[freeSlot * 24 + 14] = (short) (byte) (templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 12] & 0xff) & 0xffff;
            // 유닛 타입 초기화
            entities[freeSlot * 24 + 2] = 15;
            // 리스트 링크
            entities[freeSlot * 24 + 3] = 2;
            linkObjectList(freeSlot, 2);

            // 속도 지정
            int speed = templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 7];
            entities[freeSlot * 24 + 10] = speed;

            // 스폰율 확률
            int rateType = templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 11];
            int rate = 0;
            if (rateType == 0) {
                rate = 0;
            }
            else if (rateType == 1) {
                rate = 30;
            }
            else if (rateType == 2) {
                rate = 60;
            }
            else if (rateType == 3) {
                rate = 80;
            }
            else {
                rate = 100;
            }
            int num = HG.random(rate);

            // 몇 개 더 소환해야되나
            int followerCount = 0;
            if (bossSpawned == false) {
                if (num < 30) {
                    followerCount = 1;
                }
                else if (num < 60) {
                    followerCount = 2;
                }
                else if (num < 80) {
                    followerCount = 3;
                }
                else if (num < 90) {
                    followerCount = 4;
                }
            }

            if (followerCount > rateType) {
                followerCount = rateType;
            }

            if (levelState[1] == 4 && templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 15] < 0) {
                followerCount = 4;
            }

            int head = 0;
            if (followerCount > 0) {
                int num2 = HG.random(100);
                if (num2 < 50) {
                    head = 1;
                }
                else if (num2 < 80) {
                    head = 2;
                }
                else {
                    head = 3;
                }

                entities[freeSlot * 24 + 20] = (short) head & 0xffff | (short) freeSlot << 16 & ~0xffff;

                for (int j = 0; j < followerCount; ++j) {
                    // 빈 슬롯 조사
                    int followerSlot = -1;
                    for (int i = 1; i < 20; ++i) {
                        if (entities[i * 24 + 9] == 0) {
                            followerSlot = i;
                            break;
                        }
                    }
                    if (followerSlot <= 0) {
                        break;
                    }
                    clearEntity(followerSlot);
                    // 머리 위치 가져오기
                    int headX = entities[freeSlot * 24 + 0];
                    int headY = entities[freeSlot * 24 + 1];
                    // 회전 보정 지정
                    int x = 0;
                    int y = 0;
                    int ang = 1;
                    if ((short) (entities[freeSlot * 24 + 6] & 0xffff) < 180) {
                        ang = -1;
                    }
                    // 사이즈 구하기 혹은 지름
                    int w = (HG.spriteData[(short) (templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4]
                            + (HG.spriteData[26] >> 2) << 10) / 32;
                    // 타입에 따른 지형 설정
                    switch (head) {
                        case 1:
                            x = (j + 1) * w;
                            y = ((j + 1) * (HG.spriteData[26] >> 2) << 10) / 32 * ang;
                            break;
                        case 2:
                            x = ((j + 1) * (HG.spriteData[26] >> 2) << 10) / 32 * ang;
                            y = (j + 1) * w;
                            break;
                        case 3:
                            if (j == 0 && followerCount != 2) {
                                x = w;
                                y = 0;
                            }
                            if (j == 0 && followerCount == 2) {
                                x = -(w >> 1);
                                y = w;
                            }
                            if (j == 1) {
                                y = w;
                                if (followerCount == 2) {
                                    x = w >> 1;
                                }
                                else if (followerCount == 3) {
                                    x = w;
                                }
                                else if (followerCount == 4) {
                                    x = 3 * w >> 1;
                                }
                            }
                            if (j == 2) {
                                y = w;
                                if (followerCount == 3) {
                                    x = 0;
                                }
                                else if (followerCount == 4) {
                                    x = -(w >> 1);
                                }
                            }
                            if (j == 3) {
                                x = w >> 1;
                                y = 2 * w;
                            }
                            break;
                        default:
                            break;
                    }

                    // 잇기
                    rotateOffset(x, y, (short) (entities[freeSlot * 24 + 6] & 0xffff), offset);
                    entities[followerSlot * 24 + 9] = entities[freeSlot * 24 + 9];
                    entities[followerSlot * 24 + 0] = headX + offset[0];
                    entities[followerSlot * 24 + 1] = headY + offset[1];
                    entities[followerSlot * 24 + 21] = entities[freeSlot * 24 + 21];
                    entities[followerSlot * 24 + 10] = entities[freeSlot * 24 + 10];
                    entities[followerSlot * 24 + 11] = entities[freeSlot * 24 + 11];
                    entities[followerSlot * 24 + 20] = entities[freeSlot * 24 + 20];
                    entities[followerSlot * 24 + 6] = entities[freeSlot * 24 + 6];
                    entities[followerSlot * 24 + 14] = (short) (byte) (templateData[(entities[followerSlot * 24 + 9] - 1) * 17 + 12] & 0xff) & 0xffff;
                    entities[followerSlot * 24 + 2] = 15;
                    entities[followerSlot * 24 + 3] = 2;
                    linkObjectList(followerSlot, 2);
                }
            }

            if (levelState[1] == 2) {
                levelState[3] -= (followerCount + 1);
            }
        }
        return freeSlot;
    }

    private static void killUnit(int i) {
        if (levelState[4] == i && levelState[1] == 2) {
            levelState[4] = -1;
        }

        // 플레이어 유닛이 죽었다면
        if ((entities[i * 24 + 21] & 8) == 8) {
            if (gameMode == 3) {
                // 부활 기회가 남아 있다면 사용
                if ((entities[bossIndex * 24 + 21] & 0x2000000) == 0) {
                    entities[bossIndex * 24 + 21] |= 0x2000000;
                    entities[bossIndex * 24 + 10] = templateData[(entities[bossIndex * 24 + 9] - 1) * 17 + 7];

                    if (isUnitOnScreen(i, 1) == false) {
                        // 화면 가까이 이동
                        placeAtSpawnPoint(bossIndex, 256);
                    }
                    // 이동 명령 타겟 재설정
                    setBossMoveMode(3);
                    return;
                }
                else {
                    HG.playSound(4);

                    playerState[1]++;
                    updateProgress();

                    // 리스트 해제
                    unlinkObjectList(i, 2);

                    // 블록도 해제
                    int partCount = (bossParts[bossPartSet].length / 18);
                    for (int b = 0; b < partCount; ++b) {
                        unlinkObjectList(b, 5);
                    }

                    // 생명체 초기화
                    bossIndex = -1;
                    entities[i * 24 + 11] = 0;
                    entities[i * 24 + 9] = 0;
                    entities[i * 24 + 21] = 0;

                    nextBoss++;

                    // 다음 웨이브로 진행
                    if (playerState[2] < rankTable.length - 1) {
                        playerState[2]++;
                        playerState[4] = rankTable[playerState[2]][1];
                    }

                    // 한바퀴 돌면 증가
                    if (nextBoss >= (bossDefinitions.length / 8)) {
                        nextBoss = 0;
                        bossRushLap++;
                    }
                    return;
                }
            }

            if (isUnitOnScreen(i, 1) == false) {
                // 화면 가까이 이동
                placeAtSpawnPoint(bossIndex, 256);
            }

            setCameraTarget(i);
            endLevel(true);

            entities[i * 24 + 10] = 0x00005000;
            entities[i * 24 + 21] |= 0x10;

            playerState[1]++;
        }
        else {
            // 리스트 해제
            unlinkObjectList(i, 2);

            entities[i * 24 + 9] = 0;
            entities[i * 24 + 21] = 0;
        }
    }

    private static int spawnWingman(int speed, boolean inFormation) {
        int freeSlot = -1;
        // 갯수 제한
        if (wingmenAlive < 4) {
            int newPos = wingmenAlive;
            int lowestOrder = wingmenAlive;
            for (int i = 1; i < 20; ++i) {
                if (entities[i * 24 + 9] == 0 && freeSlot == -1) {
                    freeSlot = i;
                }
                // 최소 순번 탐지
                if ((entities[i * 24 + 21] & 2) == 2 && entities[i * 24 + 17] < lowestOrder) {
                    lowestOrder = entities[i * 24 + 17];
                }
            }
            // 앞쪽에 빈 순번이 있으면 그 순번 사용
            if (lowestOrder - 1 >= 0) {
                newPos = lowestOrder - 1;
            }
            // 초기 세팅
            if (freeSlot >= 0) {
                clearEntity(freeSlot);
                entities[freeSlot * 24 + 9] = 2;
                entities[freeSlot * 24 + 21] |= 2;
                entities[freeSlot * 24 + 17] = newPos; // 순번 지정
                entities[freeSlot * 24 + 11] = templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 8];
                wingmenAlive++;

                if (inFormation == false) {
                    // 위치 재조정
                    resetPosition(freeSlot);
                }
                else {
                    int offsetY = (newPos / 2 + 1) * 256;
                    int locY = (entities[1] - offsetY);
                    if (newPos > 1) {
                        locY -= (HG.spriteData[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32;
                    }
                    entities[freeSlot * 24 + 1] = locY;

                    // 아이템 사용 횟수 차감
                    if (pendingActions[8] > 0) {
                        pendingActions[8]--;
                        pendingActionTotal--;
                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }
                }

                // 목표 설정
                if (speed == -1) {
                    entities[freeSlot * 24 + 10] = templateData[(entities[freeSlot * 24 + 9] - 1) * 17 + 7];
                }
                else {
                    entities[freeSlot * 24 + 10] = speed;
                }

                // 유닛 타입 초기화
                entities[freeSlot * 24 + 2] = 15;
                entities[freeSlot * 24 + 3] = 2;
                // 리스트 재결합
                linkObjectList(freeSlot, 2);
                // 미사일 회전
                entities[freeSlot * 24 + 22] &= ~0xffff;
                entities[freeSlot * 24 + 22] |= (short) HG.randomBetween(0, 360) & 0xffff;

                entities[freeSlot * 24 + 23] &= ~0xffff;
                entities[freeSlot * 24 + 23] |= (short) HG.randomBetween(0, 360) & 0xffff;
            }
        }
        return freeSlot;
    }

    private static void releaseWingman(int i) {
        // 리스트 해제
        unlinkObjectList(i, 2);

        if (pendingActions[10] > 0) {
            pendingActions[10]--;
            pendingActionTotal--;
            if (pendingActionTotal <= 0) {
                waitingForActions = false;
            }
        }

        entities[i * 24 + 9] = 0;
        entities[i * 24 + 21] = 0;
        wingmenAlive--;
    }

    private static void updateWingman(int i) {
        // 체력이 없어졌으면 파괴
        if (entities[i * 24 + 11] <= 0 && (levelState[8] & 3) == 0) {
            wingmenAlive--;
            setEntityState(i, 2, templateData[(entities[i * 24 + 9] - 1) * 17 + 7] << 1);
            entities[i * 24 + 21] |= 0x8000000;
            return;
        }

        // 4프레임마다 탄 발사
        boolean playerFiring = entities[16] > 0;
        if (playerFiring & frameCounter % 4 == 0) {
            // 타입의 인덱스 구하기
            int index = (entities[i * 24 + 9] - 1);
            // 발사 지점 갯수 구하기
            int gunCount = templateGuns[index].length / 5;
            // 현재 유닛 영역 구하기
            computeBounds(i, 2, bounds);
            for (int j = 0; j < gunCount; ++j) {
                // 레벨별로 해금이 되어 있는 지점만 대응
                if ((templateGuns[index][j * 5 + 2] >> templateData[(entities[i * 24 + 9] - 1) * 17 + 2] - 1 & 1) == 1) {
                    int locX = bounds[0] + (bounds[2] - bounds[0] >> 1) + (templateGuns[index][j * 5 + 0] << 10) / 32;
                    int locY = bounds[1] + (bounds[3] - bounds[1] >> 1) - (templateGuns[index][j * 5 + 1] << 10) / 32;

                    int projectileType = (byte) (templateData[(entities[i * 24 + 9] - 1) * 17 + 14] & 0xff);

                    spawnProjectile(locX, locY, projectileType, 0, (short) ((entities[i * 24 + 6] & ~0xffff) >> 16), 1, -1, entities[i * 24 + 2] - 1, -1);
                }
            }
        }

        // 추적 모드 처리
        if ((entities[i * 24 + 21] & 0x20) == 32) {
            updateUnit(i);
        }
        else {
            // 등록된 순번 가져오기
            int entityOrder = entities[i * 24 + 17];
            int posY = entities[i * 24 + 1];
            if ((short) (entities[13] & 0xffff) == 0) {
                // 순번을 2로 나눈 후 +1을 하고 256을 곱한다.
                int offsetY = (entityOrder / 2 + 1) * 256;
                // 나오는 값을 기준 유닛 y값에서 뺀다.
                int locY = (entities[1] - offsetY);
                // 만약 순번이 1보다 크다면 높이만큼 더 뺀다.
                if (entityOrder > 1) {
                    locY -= (HG.spriteData[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32;
                }
                // 이동 속도 패러미터 구하기
                int speed = templateData[(entities[i * 24 + 9] - 1) * 17 + 7];
                if (posY < locY) {
                    // 목표를 넘어서면 목표값으로 고정
                    if ((posY += stepForSpeed(speed)) > locY) {
                        posY = locY;
                        if ((entities[i * 24 + 21] & 0x80) == 128) {
                            entities[i * 24 + 21] -= 128;

                            if (pendingActions[8] > 0) {
                                pendingActions[8]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) {
                                    waitingForActions = false;
                                }
                            }
                        }
                    }
                }
                // 목표값보다 아래에 있는 경우
                else if (posY > locY && (posY -= stepForSpeed(speed)) < locY) {
                    posY = locY;
                    if ((entities[i * 24 + 21] & 0x80) == 128) {
                        entities[i * 24 + 21] -= 128;

                        if (pendingActions[8] > 0) {
                            pendingActions[8]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) {
                                waitingForActions = false;
                            }
                        }
                    }
                }
            }

            // 결과값 대입
            entities[i * 24 + 1] = posY;
            // 기준 유닛을 따라가야하는 옵션이라면 (너비 체크)
            if (followLeader) {
                short s1 = (short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff);
                short s2 = (short) (templateData[(entities[i * 24 + 9] - 1) * 17 + 0] & 0xffff);
                int w = (HG.spriteData[s1 * 11 + 4] + HG.spriteData[s2 * 11 + 4] + (HG.spriteData[26] >> 1) >> 1 << 10) / 32;

                // 순번이 짝수 일 경우
                if (entityOrder % 2 == 0) {
                    if (entityOrder > 1) {
                        entities[i * 24 + 0] = entities[0] + (w >> 1);
                    }
                    else {
                        entities[i * 24 + 0] = entities[0] + w * ((entityOrder >> 1) + 1);
                    }
                }
                // 홀수 일 경우
                else {
                    if (entityOrder > 1) {
                        entities[i * 24 + 0] = entities[0] - (w >> 1);
                    }
                    else {
                        entities[i * 24 + 0] = entities[0] - w * ((entityOrder >> 1) + 1);
                    }
                }
            }
            wobbleAngles(i);
        }

        // 흔들림 이펙트
        if ((entities[i * 24 + 21] & 0x40000) == 262144) {
            entities[i * 24 + 21] -= 262144;
            if (frameCounter % 2 == 0) {
                entities[i * 24 + 0] += (HG.randomBetween(-5, 5) << 10) / 32;
                entities[i * 24 + 1] += (HG.randomBetween(-5, 5) << 10) / 32;
            }
        }
    }

    private static void wobbleAngles(int i) {
        short ang = (short) (entities[i * 24 + 23] & 0xffff);
        int r = HG.angleX(ang) >> 1;
        int next = ang + HG.randomBetween(5, 15);
        if (next >= 360) {
            next -= 360;
        }
        entities[i * 24 + 23] &= ~0xffff;
        entities[i * 24 + 23] |= (short) next & 0xffff;
        entities[i * 24 + 23] &= 0xffff;
        entities[i * 24 + 23] |= (short) r << 16 & ~0xffff;

        ang = (short) (entities[i * 24 + 22] & 0xffff);
        r = HG.angleY(ang) >> 1;
        next = ang + HG.randomBetween(5, 15);
        if (next >= 360) {
            next -= 360;
        }
        entities[i * 24 + 22] &= ~0xffff;
        entities[i * 24 + 22] |= (short) next & 0xffff;
        entities[i * 24 + 22] &= 0xffff;
        entities[i * 24 + 22] |= (short) r << 16 & ~0xffff;
    }

    private static void resetFlaggedUnits() {
        for (int i = 1; i < 20; ++i) {
            boolean isEscorted = levelState[1] == 2 && i == levelState[4];
            if ((entities[i * 24 + 21] & 2) == 2 || isEscorted) {
                resetPosition(i);
            }
        }
    }

    private static void resetPosition(int i) {
        entities[i * 24 + 1] = cameraY - 1024;
        entities[i * 24 + 6] = 0;
    }

    private static int findWingmanByOrder(int order) {
        for (int j = 1; j < 20; ++j) {
            if ((entities[j * 24 + 21] & 2) == 2 && entities[j * 24 + 17] == order) {
                return j;
            }
        }
        return -1;
    }

    private static void spawnBoss(int spawnSides, int heading, boolean nostart) {
        // 이미 플레이어 슬롯이 있는지
        boolean reused = true;
        if (bossIndex == -1) {
            bossIndex = findFreeEntitySlot();
            reused = false;
        }

        if (bossIndex >= 0) {
            bossSpawned = true;
            bossTemplate = templateData.length / 17;
            if (!reused) {
                // 유닛 초기 설정
                clearEntity(bossIndex);
            }
            entities[bossIndex * 24 + 21] = 8;
            entities[bossIndex * 24 + 9] = bossTemplate;
            entities[bossIndex * 24 + 11] = 1;
            entities[bossIndex * 24 + 10] = templateData[(entities[bossIndex * 24 + 9] - 1) * 17 + 7];
            // 스폰 설정
            placeAtSpawnPoint(bossIndex, spawnSides);
            // 회전값 부여
            entities[bossIndex * 24 + 6] = (short) heading & 0xffff | (short) heading << 16 & ~0xffff;
            // 유닛 타입 초기화
            entities[bossIndex * 24 + 2] = 10;
            entities[bossIndex * 24 + 3] = 1;
            // 새 슬롯일 경우
            if (!reused) {
                // 리스트 재결합
                linkObjectList(bossIndex, 1);
                // 블록 초기화
                int partCount = (bossParts[bossPartSet].length / 18);
                for (int b = 0; b < partCount; ++b) {
                    if ((bossParts[bossPartSet][b * 18 + 14] & 8) == 8) {
                        bossParts[bossPartSet][b * 18 + 2] = 8;
                    } else {
                        bossParts[bossPartSet][b * 18 + 2] = 12;
                    }
                    bossParts[bossPartSet][b * 18 + 3] = -1;
                    bossParts[bossPartSet][b * 18 + 4] = -1;
                    linkObjectList(b, 5);
                }
            }
            if (nostart) {
                entities[bossIndex * 24 + 21] |= 0x10;
                addActorSpeed(bossIndex, 0x00005000);
                return;
            }
            startRandomBehaviour(bossIndex);
        }
    }

    private static void setBossMoveMode(int moveMode) {
        // 선택중이던 유닛이 플레이어라면 초기화
        if (cameraTarget == bossIndex) {
            setCameraTarget(-1);
        }

        switch (moveMode) {
            // 왼쪽으로 이동
            case 0:
                entities[bossIndex * 24 + 7] = -4096;
                entities[bossIndex * 24 + 8] = entities[bossIndex * 24 + 1];
                entities[bossIndex * 24 + 21] |= 0x30020;
                return;
            // 오른쪽으로 이동
            case 1:
                entities[bossIndex * 24 + 7] = mapWidth * 1024 + 4096;
                entities[bossIndex * 24 + 8] = entities[bossIndex * 24 + 1];
                entities[bossIndex * 24 + 21] |= 0x30020;
                return;
            // 위쪽으로 이동
            case 2:
                entities[bossIndex * 24 + 7] = entities[bossIndex * 24 + 0];
                entities[bossIndex * 24 + 8] = cameraY - 1024;
                entities[bossIndex * 24 + 21] |= 0x30020;
                return;
            // 아래쪽으로 이동
            case 3:
                entities[bossIndex * 24 + 7] = entities[bossIndex * 24 + 0];
                // 아래쪽은 화면 높이와 플레이어 이미지 높이를 더해야한다.
                entities[bossIndex * 24 + 8] = cameraY
                        + (screenHeight + HG.spriteData[(short) (templateData[(entities[bossIndex * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32 + 1024;
                // 화면 높이의 절반을 더한다.
                entities[bossIndex * 24 + 8] += (screenHeight << 10) / 32 >> 1;
                entities[bossIndex * 24 + 21] |= 0x30020;
                break;
            case 4:
                entities[bossIndex * 24 + 21] |= 0x30800;
                entities[bossIndex * 24 + 17] = -131072;
                // 각도 결정
                entities[bossIndex * 24 + 6] &= ~0xffff;
                return;
            case 5:
                entities[bossIndex * 24 + 21] |= 0x30800;
                entities[bossIndex * 24 + 17] = 131072;
                // 각도 결정
                entities[bossIndex * 24 + 6] &= ~0xffff;
                return;
            default:
                break;
        }
    }

    private static final int ENTITY_DATA_LENGTH = 24;
    private static final int WORDS_PER_ENTITY_TMPL = 17;
    private static final int MAX_ENTITY_CNT = 20;
    private static final int SCRIPT_THREAD_COUNT = 4;

    private static void resumeHeldUnit(int i) {
        int templateNo = entities[i * ENTITY_DATA_LENGTH + 9];
        entities[i * ENTITY_DATA_LENGTH + 21] -= (1 << 4);
        entities[i * ENTITY_DATA_LENGTH + 10] = templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 7];
        startRandomBehaviour(i);
    }

    // Picks one of the behaviours allowed by the entity's template at random and starts it.
    private static void startRandomBehaviour(int i) {
        if (entities[i * ENTITY_DATA_LENGTH + 13] != 0) {
            return;
        }
        if ((entities[i * ENTITY_DATA_LENGTH + 21] & (1 << 4)) == (1 << 4)) {
            return;
        }
        boolean onScreen = isUnitOnScreen(i, 1);
        int choiceCount = 0;
        choiceCount += behaviourAllowed(i, 13, onScreen);
        choiceCount += behaviourAllowed(i, 1, onScreen);
        choiceCount += behaviourAllowed(i, 8, onScreen);
        choiceCount += behaviourAllowed(i, 7, onScreen);
        choiceCount += behaviourAllowed(i, 11, onScreen);
        choiceCount += behaviourAllowed(i, 12, onScreen);

        int pick = HG.random(choiceCount);

        int choiceIndex = 0;
        if (behaviourAllowed(i, 13, onScreen) > 0) {
            if (choiceIndex == pick) {
                startBehaviour(i, 13);
                return;
            } else {
                ++choiceIndex;
            }
        }
        if (behaviourAllowed(i, 1, onScreen) > 0) {
            if (choiceIndex == pick) {
                startBehaviour(i, 1);
                return;
            } else {
                ++choiceIndex;
            }
        }
        if (behaviourAllowed(i, 8, onScreen) > 0) {
            if (choiceIndex == pick) {
                startBehaviour(i, 8);
                return;
            } else {
                ++choiceIndex;
            }
        }
        if (behaviourAllowed(i, 7, onScreen) > 0) {
            if (choiceIndex == pick) {
                startBehaviour(i, 7);
                return;
            } else {
                ++choiceIndex;
            }
        }
        if (behaviourAllowed(i, 11, onScreen) > 0) {
            if (choiceIndex == pick) {
                startBehaviour(i, 11);
                return;
            } else {
                ++choiceIndex;
            }
        }
        if (behaviourAllowed(i, 12, onScreen) > 0) {
            if (choiceIndex == pick) {
                startBehaviour(i, 12);
                return;
            }
        }
    }

    private static int behaviourAllowed(int i, int type, boolean onScreen) {
        int templateNo = entities[i * ENTITY_DATA_LENGTH + 9];
        switch (type) {
            case 13:
                if ((templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 0)) == (1 << 0)
                        && entities[i * ENTITY_DATA_LENGTH + 1] > entities[1]
                        && onScreen) {
                    return 1;
                }
                return 0;
            case 1:
                if ((templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 1)) == (1 << 1)
                        && !onScreen) {
                    return 1;
                }
                return 0;
            case 7:
                if ((templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 2)) == (1 << 2)
                        && !onScreen) {
                    return 1;
                }
                return 0;
            case 8:
                if ((templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 3)) == (1 << 3)
                        && !onScreen) {
                    return 1;
                }
                return 0;
            case 11:
                if ((templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 4)) == (1 << 4)
                        && !onScreen) {
                    return 1;
                }
                return 0;
            case 12:
                if ((templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 5)) == (1 << 5)
                        && !onScreen) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    private static void startBehaviour(int i, int type) {
        switch (type) {
            case 13:
                updateRetreat(i, 1);
                break;
            case 1:
                updateBoost(i, 1);
                break;
            case 7:
                updateStrafe(i, 1);
                break;
            case 8:
                updatePass(i, 1);
                break;
            case 11:
                updateStrafe(i, 6);
                break;
            case 12:
                updateHideAndSummon(i, 1);
                break;
        }
    }

    // Walks the current boss parts (18 ints each) and updates them for the boss actor i.
    private static void updateBossParts(int i) {
        short sprtNo;
        short heading;

        int partCount = bossParts[bossPartSet].length / 18;
        int remainingParts = partCount;
        int escortCnt = 0;
        int aliveEscortCnt = 0;
        int waveCnt = 0;
        boolean  burstWave=false;

        for (int n = 0; n < partCount; ++n) {
            boolean isWave = bossParts[bossPartSet][n * 18 + 13] == 0;
            boolean isEscort = bossParts[bossPartSet][n * 18 + 13] == 3;
            if (isWave)
                waveCnt++;
            if (isEscort)
                escortCnt++;
            if (bossParts[bossPartSet][n * 18 + 7] > 0 && isEscort)
                aliveEscortCnt++;
        }

        for (int n = 0; n < partCount; ++n) {
            if (bossParts[bossPartSet][n * 18 + 6] == 0
                    && bossParts[bossPartSet][n * 18 + 5] == 0) {
                --remainingParts;
            }
            if (bossParts[bossPartSet][n * 18 + 7] <= 0) {
                --remainingParts;
                if ((bossParts[bossPartSet][n * 18 + 14] & (1 << 4)) == 0) {
                    byte linkCount;
                    for (int j = 0; j < partCount; ++j) {
                        linkCount = (byte) ((bossParts[bossPartSet][j * 18 + 9] & 0xff000000) >> 24);
                        if ((byte) ((bossParts[bossPartSet][j * 18 + 9] & 0xff)) == n
                                || (byte) ((bossParts[bossPartSet][j * 18 + 9] & 0xff00) >> 8) == n
                                || (byte) ((bossParts[bossPartSet][j * 18 + 9] & 0xff0000) >> 16) == n) {
                            --linkCount;
                            bossParts[bossPartSet][j * 18 + 9] = bossParts[bossPartSet][j * 18 + 9] & 0xffffff;
                            bossParts[bossPartSet][j * 18 + 9] = bossParts[bossPartSet][j * 18 + 9] | ((linkCount << 24) & 0xff000000);
                        }
                    }
                    if (bossParts[bossPartSet][n * 18 + 13] == 0) {
                        int speed = templateData[(entities[i * ENTITY_DATA_LENGTH + 9] - 1) * WORDS_PER_ENTITY_TMPL + 7];
                        addActorSpeed(i, speed * 25 / 100 / waveCnt);
                    }
                    bossParts[bossPartSet][n * 18 + 14] |= (1 << 4);
                }

                sprtNo = (short) (templateData[(entities[bossIndex * ENTITY_DATA_LENGTH + 9] - 1) * WORDS_PER_ENTITY_TMPL + 0]
                        & 0xffff);
                rotateOffset(bossParts[bossPartSet][n * 18 + 10], bossParts[bossPartSet][n * 18 + 11],
                        (short) ((entities[bossIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16), offset);
                int x = (entities[bossIndex * ENTITY_DATA_LENGTH + 0] + (offset[0] << 10) / 32);
                int y = (entities[bossIndex * ENTITY_DATA_LENGTH + 1]
                        - (((HG.spriteData[sprtNo * 11 + 5] >> 1) - offset[1]) << 10) / 32);

                spawnProjectile(x, y, 26, bossIndex,
                        HG.randomBetween((short) ((entities[bossIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16) - 20, (short) ((entities[bossIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16) + 20),
                        1,
                        -1,entities[bossIndex * ENTITY_DATA_LENGTH + 2]+3, -1);
            } else if (bossParts[bossPartSet][n * 18 + 13] == 2) {
                if (frameCounter % 3 == 0) {
                    byte j = (byte) ((bossParts[bossPartSet][n * 18 + 15] & 0xff0000) >> 16);
                    if (j >= 4) {
                        byte targetdirection = (byte) computeHeading(entities[i * ENTITY_DATA_LENGTH + 0],
                                entities[i * ENTITY_DATA_LENGTH + 1], entities[0], entities[1]);
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0xffffff00;
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                | (targetdirection & 0xff);
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0xffff00ff;
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                | ((targetdirection << 8) & 0xff00);
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0xff00ffff;
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0x00ffffff;
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                | (((byte) 255 << 24) & 0xff000000);
                    } else {
                        ++j;
                        byte currentDirection = (byte) ((bossParts[bossPartSet][n * 18 + 15] & 0xff00) >> 8);
                        byte delta = (byte) ((bossParts[bossPartSet][n * 18 + 15] & 0xff000000) >> 24);
                        int direction = currentDirection + delta;
                        sprtNo = HG.spriteData[bossParts[bossPartSet][n * 18 + 12] * 11 + 2];
                        if (direction < 0) {
                            direction = sprtNo - 1;
                        } else if (direction >= sprtNo) {
                            direction = 0;
                        }
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0xffff00ff;
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                | (((byte) direction << 8) & 0xff00);
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0xff00ffff;
                        bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                | ((j << 16) & 0xff0000);
                        if (j <= 2) {
                            bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0x00ffffff;
                            bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                    | (((byte) 1 << 24) & 0xff000000);
                        } else {
                            bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15] & 0x00ffffff;
                            bossParts[bossPartSet][n * 18 + 15] = bossParts[bossPartSet][n * 18 + 15]
                                    | (((byte) 255 << 24) & 0xff000000);
                        }
                    }
                }
            } else if (bossParts[bossPartSet][n * 18 + 13] == 3) {
                if (remainingParts > escortCnt) {
                    continue;
                }
                if ((entities[i * ENTITY_DATA_LENGTH + 21] & (1 << 26)) == (1 << 26)) {
                    continue;
                }
                burstWave= true;
                heading = (short) ((entities[i * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16);
                rotateOffset(bossParts[bossPartSet][n * 18 + 0], bossParts[bossPartSet][n * 18 + 1], heading, offset);
                computeBounds(i, 1, bounds);
                spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (offset[0] << 10) / 32,
                        bounds[1] + ((bounds[3] - bounds[1]) >> 1) + (offset[1] << 10) / 32, 18, -1, HG.randomBetween(0, 360), 1, -1, 13, -1);
            }
        }
        if(burstWave){
            entities[i * ENTITY_DATA_LENGTH + 21] |= (1 << 26);
        }
        if (escortCnt > 0 && aliveEscortCnt == 0
                || remainingParts == 0) {
            if ((levelState[8] & (1 << 2)) == (1 << 2)) {
                killUnit(i);
            }
        }
    }

    private static int placeAtSpawnPoint(int i, int spawnSides) {
        int result = 0;
        int templateNo = entities[i * ENTITY_DATA_LENGTH + 9];
        short sprtNo = (short) (templateData[(templateNo - 1) * WORDS_PER_ENTITY_TMPL + 0] & 0xffff);
        int waypointIdx = pickSpawnPoint(spawnSides, HG.spriteData[sprtNo * 11 + 4],
                HG.spriteData[sprtNo * 11 + 5], bounds);
        entities[i * ENTITY_DATA_LENGTH + 0] = (bounds[0] << 10) / 32 + cameraX;
        entities[i * ENTITY_DATA_LENGTH + 1] = (bounds[1] << 10) / 32 + cameraY;
        entities[i * ENTITY_DATA_LENGTH + 6] = ((short) bounds[2] << 16) & 0xffff0000
                | ((short) bounds[2]) & 0xffff;
        result = waypointIdx;
        return result;
    }

    // Chooses one of the entry sides set in spawnSides at random and writes x, y and heading to pos.
    private static int pickSpawnPoint(int spawnSides, int w, int h, int[] pos) {
        int result = 0;
        int sideCount = HG.countBits(spawnSides);
        int pick = HG.random(sideCount) + 1;
        int i = 0;
        if ((spawnSides & (1 << 2)) == (1 << 2)) {
            ++i;
            if (i == pick) {
                pos[0] = -w;
                pos[1] = HG.randomBetween(((screenHeight * 3 >> 2) + h), screenHeight);
                pos[2] = HG.randomBetween(90, 160);
            }
        }
        if ((spawnSides & (1 << 0)) == (1 << 0)) {
            ++i;
            if (i == pick) {
                pos[0] = HG.randomBetween(0, (screenWidth - w) >> 1);
                pos[1] = screenHeight + h;
                pos[2] = HG.randomBetween(160, 180);
                result = ((HG.random((1 << 1)) + 1) << 8);
            }
        }
        if ((spawnSides & (1 << 1)) == (1 << 1)) {
            ++i;
            if (i == pick) {
                pos[0] = HG.randomBetween(((screenWidth + w) >> 1), screenWidth);
                pos[1] = screenHeight + h;
                pos[2] = HG.randomBetween(180, 200);
                result = ((HG.random((1 << 1)) + 1) << 8);
            }
        }
        if ((spawnSides & (1 << 3)) == (1 << 3)) {
            ++i;
            if (i == pick) {
                pos[0] = screenWidth + w;
                pos[1] = HG.randomBetween(((screenHeight * 3 >> 2) + h), screenHeight);
                pos[2] = HG.randomBetween(200, 270);
            }
        }
        if ((spawnSides & (1 << 4)) == (1 << 4)) {
            ++i;
            if (i == pick) {
                pos[0] = HG.randomBetween(0, (screenWidth - w) >> 1);
                pos[1] = -h;
                pos[2] = HG.randomBetween(0, 20);
            }
        }
        if ((spawnSides & (1 << 5)) == (1 << 5)) {
            ++i;
            if (i == pick) {
                pos[0] = HG.randomBetween(((screenWidth + w) >> 1), screenWidth);
                pos[1] = -h;
                pos[2] = HG.randomBetween(340, 360);
            }
        }
        if ((spawnSides & (1 << 6)) == (1 << 6)) {
            ++i;
            if (i == pick) {
                pos[0] = -w;
                pos[1] = HG.randomBetween(h, (screenHeight >> 1));
                pos[2] = HG.randomBetween(20, 90);
            }
        }
        if ((spawnSides & (1 << 7)) == (1 << 7)) {
            ++i;
            if (i == pick) {
                pos[0] = screenWidth + w;
                pos[1] = HG.randomBetween(h, (screenHeight >> 1));
                pos[2] = HG.randomBetween(270, 340);
            }
        }

        if ((spawnSides & (1 << 8)) == (1 << 8)) {
            ++i;
            if (i == pick) {
                computeScreenBounds(0, 2, bounds);
                int ww = bounds[2] - bounds[0];
                pos[0] = bounds[0] + (ww >> 1);
                pos[1] = screenHeight + h;
                pos[2] = HG.randomBetween(160, 200);
            }
        }
        if ((spawnSides & (1 << 9)) == (1 << 9)) {
            ++i;
            if (i == pick) {
                computeScreenBounds(0, 2, bounds);
                int ww = bounds[2] - bounds[0];
                pos[0] = bounds[0] + (ww >> 1);
                pos[1] = -h;
                pos[2] = HG.randomBetween(-20, 20);
                if (pos[2] < 0) {
                    pos[2] = 360 + pos[2];
                }
            }
        }
        if ((spawnSides & (1 << 10)) == (1 << 10)) {
            ++i;
            if (i == pick) {
                pos[0] = -w;
                pos[1] = (screenHeight >> 1) + h;
                pos[2] = HG.randomBetween(70, 110);
            }
        }
        if ((spawnSides & (1 << 11)) == (1 << 11)) {
            ++i;
            if (i == pick) {
                pos[0] = screenWidth + w;
                pos[1] = (screenHeight >> 1) + h;
                pos[2] = HG.randomBetween(250, 290);
            }
        }

        if ((spawnSides & (1 << 12)) == (1 << 12)) {
            ++i;
            if (i == pick && bossIndex >= 0) {
                int x = (entities[bossIndex * ENTITY_DATA_LENGTH + 0] - cameraX)
                        * 32 >> 10;
                int y = (entities[bossIndex * ENTITY_DATA_LENGTH + 1] - cameraY) * 32
                        >> 10;
                short direction = (short) ((entities[bossIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16);
                pos[0] = x;
                pos[1] = y;
                pos[2] = direction;
            }
        }
        return result;
    }

    private static int findFreeEntitySlot() {
        for (int i = 1; i < MAX_ENTITY_CNT; ++i) {
            if (entities[i * ENTITY_DATA_LENGTH + 9] == 0) {
                return i;
            }
        }
        return -1;
    }

    private static void clearEntity(int idx) {
        entities[idx * ENTITY_DATA_LENGTH + 0] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 1] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 2] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 3] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 4] = -1;
        entities[idx * ENTITY_DATA_LENGTH + 5] = -1;
        entities[idx * ENTITY_DATA_LENGTH + 6] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 7] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 8] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 9] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 10] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 11] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 12] = -1;

        entities[idx * ENTITY_DATA_LENGTH + 13] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 14] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 15] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 16] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 17] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 19] = -1;
        entities[idx * ENTITY_DATA_LENGTH + 20] = 0;
        entities[idx * ENTITY_DATA_LENGTH + 21] = 0;
    }

    /**
     * Determine if entity is visible on screen.
     * return true:在屏幕内，false:不在
     **/
    private static boolean isOnScreen(int idx) {
        short sprtNo = (short) (templateData[(entities[idx * ENTITY_DATA_LENGTH + 9] - 1) * WORDS_PER_ENTITY_TMPL
                + 0] & 0xffff);
        short w = HG.spriteData[sprtNo * 11 + 4];
        short h = HG.spriteData[sprtNo * 11 + 5];
        int x = ((entities[idx * ENTITY_DATA_LENGTH + 0] - cameraX) * 32 >> 10)
                - (w >> 1);
        int y = screenHeight - ((entities[idx * ENTITY_DATA_LENGTH + 1] - cameraY) * 32 >> 10);
        if (x + w < 0 || x > screenWidth || y + h < 0 || y > screenHeight) {
            return false;
        }
        return true;
    }

    private static boolean isHostile(int idx) {
        if ((entities[idx * ENTITY_DATA_LENGTH + 21] & 0xc) == 0) {
            return false;
        }
        return true;
    }

    private static void setEntityState(int idx, int moveMode, int speed) {
        if (idx < 0) {
            return;
        }
        if (cameraTarget == idx) {
            setCameraTarget(-1);
        }
        entities[idx * ENTITY_DATA_LENGTH + 21] = 0;
        switch (moveMode) {
            case 0:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 7] = (-1 << 12);//移動先x
                entities[idx * ENTITY_DATA_LENGTH + 8] = entities[idx * ENTITY_DATA_LENGTH + 1];//移動先y
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30020;
                break;
            case 1:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 7] = ((mapWidth * 1024) + (1 << 12));//移動先x
                entities[idx * ENTITY_DATA_LENGTH + 8] = entities[idx * ENTITY_DATA_LENGTH + 1];//移動先y
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30020;
                break;
            case 2:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 7] = entities[idx * ENTITY_DATA_LENGTH + 0];//移動先x
                entities[idx * ENTITY_DATA_LENGTH + 8] = cameraY-1024;//移動先y
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30020;
                break;
            case 3:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30000;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= 0x0000;
                break;
            case 4:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = -131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= 0x0000;
                break;
            case 5:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = 131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= 0x0000;
                break;
            case 6:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = -131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= (short) (180);
                break;
            case 7:
                entities[idx * ENTITY_DATA_LENGTH + 10] = speed;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = 131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= (short) (180);
                break;
        }
    }

    /**
     * Takes a free script thread, starts the given script in it and optionally runs it at once.
     */
    private static void startScript(int scriptIndex, boolean noDelay) {
        int[] thread = null;
        int i = SCRIPT_THREAD_COUNT;
        while (--i >= 0) {
            if (scriptThreads[i][0] == 0) {
                thread = scriptThreads[i];
                break;
            }
        }
        if (thread != null) {
            thread[0] = 1;
            thread[1] = scriptIndex;
            thread[2] = 0;
            thread[3] = 0;
            thread[8] = 9;
            if (noDelay) {
                runScript(thread);
            }
        }
    }

    /**
     * Runs every active script thread.
     */
    private static void updateScripts() {
        for (int i = 0; i < SCRIPT_THREAD_COUNT; ++i) {
            if (scriptThreads[i][0] == 1) {
                runScript(scriptThreads[i]);
            }
        }
    }

    /**
     * Marks every script thread as free.
     */
    private static void clearScripts() {
        for (int i = 0; i < SCRIPT_THREAD_COUNT; ++i) {
            scriptThreads[i][0] = 0;
        }
    }


    // Interprets a level script. state holds: [0] active flag, [1] script index, [2] pc,
    // [3] pending opcode, [4..7] operands, [8] stack pointer; the value stack lives in state too.
    private static void runScript(int[] state) {
        int flag;
        if (scriptSuspended || waitingForActions) {
            return;
        }
        byte[] code = scripts[state[1]];
        int pc = state[2];
        int opcode = state[3];
        int arg1 = state[4];
        int arg2 = state[5];
        int arg3 = state[6];
        int arg4 = state[7];
        int sp = state[8];
        boolean end = false;
        boolean stop = false;
        while (!stop) {
            int x;
            if (opcode == 0) {
                if (pc >= code.length) {
                    end = true;
                    break;
                }
                // Fetch the next opcode and its inline operands
                switch (opcode = code[pc++]) {
                    case 4:
                    case 7:
                    case 24:
                    case 48:
                    case 51: {
                        arg1 = code[pc++];
                        break;
                    }
                    case 19: {
                        arg1 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        arg2 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        arg3 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        arg4 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        break;
                    }
                    case 9: {
                        arg1 = code[pc++];
                        arg2 = code[pc++];
                        break;
                    }
                    case 14: {
                        arg1 = 1 << code[pc++];
                        arg2 = code[pc++] + 1;
                        arg3 = code[pc++] + 1;
                        arg4 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        break;
                    }
                    case 35:
                    case 36:
                    case 37:
                    case 81: {
                        arg1 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        break;
                    }
                    case 11: {
                        pc++;
                        pc++;
                        pc++;
                        pc++;
                        arg1 = code[pc++];
                        break;
                    }
                    case 22: {
                        arg1 = code[pc++];
                        break;
                    }
                    case 44: {
                        arg1 = code[pc++];
                        break;
                    }
                    case 13: {
                        arg1 = code[pc++] + 1;
                        break;
                    }
                    case 49: {
                        arg1 = 1 << code[pc++];
                        arg2 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        break;
                    }
                    case 38:
                    case 39:
                    case 40: {
                        arg1 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        arg2 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                        break;
                    }
                    case 45: {
                        arg1 = code[pc++];
                        arg2 = (code[pc++] << 16 & 0xFF0000 | (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF));
                        arg3 = code[pc++];
                        break;
                    }
                    case 21: {
                        arg1 = code[pc++];
                        arg2 = code[pc++];
                        break;
                    }
                    case 53: {
                        pc++;
                        arg1 = code[pc++];
                        break;
                    }
                    case 20: {
                        arg1 = code[pc++];
                        break;
                    }
                }
            }
            boolean clearOp = true;
            switch (opcode) {
                case 1: {
                    levelState[10] = 5 << 16;
                    levelState[8] |= 0x10;
                    scriptSuspended = true;
                    stop = true;
                    HG.startEffect(5, 0, 0, screenWidth, screenHeight, 44);
                    break;
                }
                case 2: {
                    if (skipCutscene) {
                        curtainState = 0;
                        curtainHeight = 0;
                        break;
                    }
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    curtainState = 1;
                    break;
                }
                case 3: {
                    if (skipCutscene) {
                        curtainState = 0;
                        curtainHeight = 0;
                        break;
                    }
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    curtainState = 3;
                    break;
                }
                case 4: {
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    if (skipCutscene) {
                        cameraFollowSpeedX = 1;
                        cameraFollowSpeedY = 1;
                    } else {
                        cameraFollowSpeedX = 140;
                        cameraFollowSpeedY = 140;
                    }
                    setCameraTarget(0);
                    stop = true;
                    break;
                }
                case 5: {
                    int v1 = code[pc++] + 1;
                    int v2 = code[pc++] + 1;
                    byte v3 = code[pc++];
                    cameraFollowSpeedY = code[pc++];
                    cameraFollowSpeedX = 140;
                    int v5 = findObjectSlot(v2, v1, v3);
                    if (skipCutscene && v5 >= 0) {
                        cameraFollowSpeedY = 1;
                        cameraFollowSpeedX = 1;
                    }
                    setCameraTarget(v5);
                    if (v5 >= 0) {
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                    }
                    stop = true;
                    break;
                }
                case 6: {
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    levelState[8] |= 8;
                    levelState[10] = 255;
                    break;
                }
                case 8: {
                    byte v1 = code[pc++];
                    flag = code[pc++] == 1 ? 1 : 0;
                    byte v2 = code[pc++];
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    if (v1 > 4) {
                        v1 = 4;
                    }
                    int i = 0;
                    while (i < v1) {
                        int v3;
                        if ((v3 = spawnWingman(v2, skipCutscene)) >= 0) {
                            if (flag != 0) {
                                int v4;
                                int v5 = ((v4 = entities[v3 * 24 + 17]) / 2 + 1) * 256;
                                x = (HG.spriteData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] + HG.spriteData[(short)(templateData[(entities[v3 * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] + (HG.spriteData[26] >> 1) >> 1) * 1024 / 32;
                                entities[v3 * 24 + 1] = entities[1] - v5;
                                if (v4 % 2 == 0) {
                                    entities[v3 * 24] = entities[0] + x * ((v4 >> 1) + 1);
                                } else {
                                    entities[v3 * 24] = entities[0] - x * ((v4 >> 1) + 1);
                                }
                            } else {
                                int n = v3;
                                entities[n * 24 + 21] |= 0x80;
                            }
                        }
                        ++i;
                    }
                    break;
                }
                case 9: {
                    if (skipCutscene) {
                        arg1 = 1;
                    }
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    int n = 3;
                    playerState[n] &= 0xFFFF;
                    playerState[n] |= (short)arg2 << 16 & 0xFFFF0000;
                    setupLaunch(arg1 == 1);
                    break;
                }
                case 10: {
                    byte v1 = code[pc++];
                    byte v2 = code[pc++];
                    byte v3 = code[pc++];
                    if (skipCutscene) {
                        v3 = 1;
                    }
                    int v4;
                    if ((v4 = findWingmanByOrder(v1)) >= 0) {
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                        --wingmenAlive;
                        setEntityState(v4, v2, v3);
                    }
                    break;
                }
                case 12: {
                    flag = code[pc++];
                    if (!skipCutscene) {
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                        int n = 3;
                        playerState[n] &= 0xFFFF;
                        playerState[n] |= (short)flag << 16 & 0xFFFF0000;
                        entities[7] = mapWidth >> 1 << 10;
                        entities[8] = entities[1];
                        entities[21] |= 0x20;
                        break;
                    }
                    entities[0] = mapWidth >> 1 << 10;
                    break;
                }
                case 13: {
                    if (!skipCutscene) {
                        addActorSpeed(bossIndex, -20480);
                        startBehaviour(bossIndex, arg1);
                        break;
                    }
                    break;
                }
                case 14: {
                    spawnUnitPair(arg1, arg2, arg3, arg4);
                    break;
                }
                case 15: {
                    int v1 = code[pc++];
                    byte v2 = code[pc++];
                    if (skipCutscene) {
                        v1 = 1;
                    }
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    int n = 3;
                    playerState[n] &= 0xFFFF;
                    playerState[n] |= (short)v1 << 16 & 0xFFFF0000;
                    startMove(v2);
                    break;
                }
                case 16: {
                    startClouds(true);
                    break;
                }
                case 17: {
                    stopClouds();
                    break;
                }
                case 18: {
                    if (!skipCutscene) {
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                        spawnSceneryColumn();
                        break;
                    }
                    break;
                }
                case 19: {
                    int v1 = (byte)((arg1 & 0xFF00) >> 8) + 1;
                    int v2 = (byte)(arg1 & 0xFF) + 1;
                    int v3 = findObjectSlot(v2, v1, 1);
                    if (skipCutscene || v3 < 0) break;
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    layoutObject(0, v3, v1, arg2, arg3, arg4);
                    break;
                }
                case 20: {
                    if (!skipCutscene) {
                        for (int i = 0; i < arg1; ++i) {
                            pendingActions[opcode]++;
                            ++pendingActionTotal;
                        }
                        HG.stopSound(15);
                        HG.playSound(15);
                        spawnProjectile(entities[0], entities[1], (byte)(templateData[(entities[9] - 1) * 17 + 14] & 0xFF), 0, (short)((entities[6] & 0xFFFF0000) >> 16), arg1, -1, entities[2] - 1, 1);
                        break;
                    }
                    break;
                }
                case 24: {
                    if (!skipCutscene) {
                        for (int i = 0; i < arg1; ++i) {
                            pendingActions[opcode]++;
                            ++pendingActionTotal;
                        }
                        fireGuns(bossIndex, true, arg1, (short)((entities[bossIndex * 24 + 6] & 0xFFFF0000) >> 16), 2, 0);
                        break;
                    }
                    break;
                }
                case 21: {
                    int v1 = findObjectSlot(arg1 + 1, 2, arg2);
                    levelState[4] = v1;
                    if (entities[v1 * 24] < entities[0]) {
                        entities[v1 * 24 + 7] = entities[0] - HG.spriteData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] * 1024 / 32 - 256;
                    } else {
                        entities[v1 * 24 + 7] = entities[0] + HG.spriteData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] * 1024 / 32 + 256;
                    }
                    if ((entities[v1 * 24 + 21] & 2) == 2) {
                        --wingmenAlive;
                        entities[v1 * 24 + 21] = entities[v1 * 24 + 21] - 2;
                    }
                    if (skipCutscene) {
                        entities[v1 * 24 + 1] = entities[1] - 512 - HG.spriteData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] * 1024 / 32;
                    } else {
                        entities[v1 * 24 + 8] = entities[1] - 512 - HG.spriteData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] * 1024 / 32;
                        entities[v1 * 24 + 21] |= 0x20;
                    }
                    entities[v1 * 24 + 21] = entities[v1 * 24 + 21] | 0x10000;
                    entities[v1 * 24 + 10] = templateData[(entities[v1 * 24 + 9] - 1) * 17 + 7];
                    entities[v1 * 24 + 6] = 180;
                    entities[v1 * 24 + 15] &= 0xFFFF;
                    entities[v1 * 24 + 15] |= 983040;
                    entities[v1 * 24 + 11] = templateData[(entities[v1 * 24 + 9] - 1) * 17 + 8];
                    break;
                }
                case 23: {
                    int v1 = code[pc++] + 1;
                    int v2 = code[pc++] + 1;
                    byte v3 = code[pc++];
                    int v4 = code[pc++] + 1;
                    int v5 = code[pc++] + 1;
                    byte v6 = code[pc++];
                    short v7 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    short v8 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    int v9 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    if (skipCutscene) {
                        v9 = 1;
                    }
                    int v10 = findObjectSlot(v2, v1, v3);
                    int v11 = findObjectSlot(v5, v4, v6);
                    if (v10 < 0 || v11 < 0) break;
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    setObjectPosition(v10, v1, v11, v4, v7, v8);
                    entities[v10 * 24 + 10] = v9;
                    break;
                }
                case 25: {
                    int v1 = code[pc++];
                    byte v2 = code[pc++];
                    if (skipCutscene) {
                        v1 = 1;
                    }
                    if (bossIndex >= 0) {
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                        entities[bossIndex * 24 + 10] = v1;
                        setBossMoveMode(v2);
                        break;
                    }
                    break;
                }
                case 32: {
                    int v1 = code[pc++] + 1;
                    if (!skipCutscene) {
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                        x = rankTable[playerState[2]][3];
                        int n = 15;
                        playerState[n] = (short)x & 0xFFFF | (short)x << 16 & 0xFFFF0000;
                        switch (v1) {
                            case 10: {
                                updateDash(0, 2);
                                break;
                            }
                            case 2: {
                                updateDash(0, 1);
                                break;
                            }
                            case 3: {
                                updateSwoop(0, 1);
                                break;
                            }
                            case 5: {
                                updateLoop(0, 1);
                                break;
                            }
                            case 4: {
                                updateClimb(0, 1);
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 33: {
                    int v1 = code[pc++] + 1;
                    String s = "";
                    if (!skipCutscene) {
                        switch (v1) {
                            case 2: {
                                s = HG.getText(74) + "\n" + HG.getText(158) + " " + HG.getText(186) + " " + HG.getText(91) + " " + HG.getText(185) + " " + HG.getText(186) + " " + HG.getText(93);
                                break;
                            }
                            case 3: {
                                s = HG.getText(65) + "\n" + HG.getText(158) + " " + HG.getText(95);
                                break;
                            }
                            case 5: {
                                s = HG.getText(72) + "\n" + HG.getText(158) + " " + HG.getText(186) + " " + HG.getText(89);
                                break;
                            }
                            case 7: {
                                s = HG.getText(66) + "\n" + HG.getText(158) + " " + HG.getText(91) + " " + HG.getText(185) + " " + HG.getText(93);
                                break;
                            }
                            case 1: {
                                s = HG.getText(67) + "\n" + HG.getText(158) + " " + HG.getText(89);
                                break;
                            }
                            case 4: {
                                s = HG.getText(69) + "\n" + HG.getText(158) + " " + HG.getText(186) + " " + HG.getText(95);
                                break;
                            }
                            case 6: {
                                s = HG.getText(75) + "\n" + HG.getText(158) + " " + HG.getText(92);
                                break;
                            }
                        }
                        messages = HG.wrapText(s, fonts[3], screenWidth - 30, 0);
                        showMessage(-1, 0, -1);
                        playerState[9] = v1;
                        pendingActions[opcode]++;
                        ++pendingActionTotal;
                        break;
                    }
                    break;
                }
                case 34: {
                    int v1 = code[pc++] + 1;
                    byte v2 = code[pc++];
                    byte v3 = code[pc++];
                    byte v4 = code[pc++];
                    if (skipCutscene) {
                        v4 = 1;
                    }
                    pendingActions[opcode]++;
                    ++pendingActionTotal;
                    int v5 = findObjectSlot(v1, 2, v2);
                    setEntityState(v5, v3, v4);
                    break;
                }
                case 35: {
                    pc = arg1;
                    break;
                }
                case 36: {
                    --sp;
                    if (state[sp] == 0) break;
                    pc = arg1;
                    break;
                }
                case 37: {
                    --sp;
                    if (state[sp] != 0) break;
                    pc = arg1;
                    break;
                }
                case 38: {
                    --sp;
                    if (state[sp] >= arg1) break;
                    pc = arg2;
                    break;
                }
                case 39: {
                    --sp;
                    if (state[sp] <= arg1) break;
                    pc = arg2;
                    break;
                }
                case 40: {
                    --sp;
                    if (state[sp] != arg1) break;
                    pc = arg2;
                    break;
                }
                case 41: {
                    --sp;
                    if (state[sp] == arg1) break;
                    pc = arg2;
                    break;
                }
                case 43: {
                    if (pendingActionTotal <= 0) break;
                    stop = true;
                    --pc;
                    waitingForActions = true;
                    break;
                }
                case 45: {
                    if (!skipCutscene) {
                        openPanel(arg1, arg2, arg3, true);
                        stop = true;
                        break;
                    }
                    break;
                }
                case 44: {
                    if (!skipCutscene) {
                        // Wait for the given number of ticks, keeping the opcode pending
                        if (--arg1 >= 0) {
                            clearOp = false;
                            stop = true;
                        }
                        break;
                    }
                    stop = true;
                    break;
                }
                case 49: {
                    spawnBoss(arg1, arg2, true);
                    break;
                }
                case 48: {
                    if (arg1 == 1) {
                        inputLocked = true;
                        break;
                    }
                    inputLocked = false;
                    break;
                }
                case 50: {
                    int v1 = code[pc++] + 1;
                    byte v2 = code[pc++];
                    byte v3 = code[pc++];
                    int v4 = findObjectSlot(v1, 2, v2);
                    if (v4 >= 0) {
                        entities[v4 * 24 + 11] = templateData[(entities[v4 * 24 + 9] - 1) * 17 + 8] * v3 / 100;
                    }
                    stop = true;
                    break;
                }
                case 51: {
                    int v1 = (arg1 & 1) == 1 ? 1 : 0;
                    int v2 = (arg1 & 2) == 2 ? 1 : 0;
                    if (v1 == 0 && v2 == 0) break;
                    if (bossIndex <= 0) break;
                    entities[bossIndex * 24 + 7] = entities[bossIndex * 24 + 0];
                    entities[bossIndex * 24 + 8] = entities[bossIndex * 24 + 1];
                    if (v1 != 0) {
                        entities[bossIndex * 24 + 7] = entities[0];
                    }
                    if (v2 != 0) {
                        entities[bossIndex * 24 + 8] = entities[1];
                    }
                    if (v1 != 0 && v2 != 0) {
                        entities[bossIndex * 24 + 8] = entities[bossIndex * 24 + 8] - HG.spriteData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] * 1024 / 32;
                    }
                    if (skipCutscene) {
                        entities[bossIndex * 24 + 10] = templateData[(entities[bossIndex * 24 + 9] - 1) * 17 + 7];
                    } else {
                        entities[bossIndex * 24 + 10] = 1;
                    }
                    entities[bossIndex * 24 + 21] |= 0x20;
                    if ((arg1 & 4) == 4) {
                        entities[bossIndex * 24 + 21] |= 0x40;
                        scriptSuspended = true;
                        stop = true;
                    }
                    break;
                }
                case 52: {
                    int v1 = code[pc++] + 1;
                    int v2 = code[pc++];
                    int v3 = 1 << code[pc++];
                    int v4 = (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    spawnEntity(v2, v1, v3, v4);
                    break;
                }
                case 54: {
                    followLeader = code[pc++] == 1;
                    break;
                }
                case 55: {
                    drawActors = code[pc++] != 1;
                    break;
                }
                case 56: {
                    int v1 = code[pc++] << 16 & 0xFF0000 | (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    byte n = code[pc++];
                    if (skipCutscene) break;
                    showMessage(v1, n, -1);
                    break;
                }
                case 57: {
                    clearMessage();
                    break;
                }
                case 64: {
                    int v1 = code[pc++] << 16 & 0xFF0000 | (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    if (skipCutscene) break;
                    showLabel(v1);
                    break;
                }
                case 65: {
                    invincible = code[pc++] == 1;
                    break;
                }
                case 66: {
                    int n = code[pc++];
                    if (skipCutscene) break;
                    if (n == 1) {
                        playfieldHidden = true;
                        break;
                    }
                    playfieldHidden = false;
                    break;
                }
                case 67: {
                    int n = 8;
                    playerState[n] = ~(code[pc++] << 1);
                    break;
                }
                case 68: {
                    byte n = code[pc++];
                    pc++;
                    if (skipCutscene) break;
                    HG.stopAudio();
                    HG.playSound(n);
                    break;
                }
                case 69: {
                    byte n = code[pc++];
                    pc++;
                    if (skipCutscene) break;
                    HG.stopSound(n);
                    break;
                }
                case 70: {
                    int v1 = findObjectSlot(code[pc++] + 1, 2, code[pc++]);
                    int v2 = findObjectSlot(code[pc++] + 1, 2, code[pc++]);
                    int x1 = entities[v1 * 24];
                    int y1 = entities[v1 * 24 + 1];
                    entities[v1 * 24] = entities[v2 * 24];
                    entities[v1 * 24 + 1] = entities[v2 * 24 + 1];
                    entities[v2 * 24] = x1;
                    entities[v2 * 24 + 1] = y1;
                    break;
                }
                case 71: {
                    HG.playSound(4);
                    int n = bossIndex;
                    entities[n * 24 + 21] |= 0x2000000;
                    break;
                }
                case 80: {
                    --sp;
                    arg1 = state[sp];
                }
                case 81: {
                    // Pushes the sign of (popped value - arg1)
                    --sp;
                    arg2 = state[sp];
                    int v1 = 0;
                    if (arg2 > arg1) {
                        v1 = 1;
                    } else if (arg2 < arg1) {
                        v1 = -1;
                    }
                    state[sp++] = v1;
                }
            }
            if (clearOp) {
                opcode = 0;
            }
        }
        if (end) {
            state[0] = 0;
            if (state[1] >= group0ScriptCount && state[1] < group0ScriptCount + group1ScriptCount) {
                for (flag = 1; flag < 20; ++flag) {
                    if ((entities[flag * 24 + 21] & 0x18) != 24) continue;
                    resumeHeldUnit(flag);
                    break;
                }
            }
            if (state[1] == levelState[5]) {
                retryLevel();
                if (bossIndex >= 0) {
                    resumeHeldUnit(bossIndex);
                    return;
                }
            } else {
                if (state[1] == levelState[6]) {
                    quitLevel();
                    return;
                }
                if (state[1] == levelState[17]) {
                    returnToMenu();
                    return;
                }
            }
        } else {
            state[2] = pc;
            state[3] = opcode;
            state[4] = arg1;
            state[5] = arg2;
        }
    }


    private static void spawnUnitPair(int spawnSides, int templateA, int templateB, int angle) {
        int firstTemplate = templateA, secondTemplate = templateB;
        boolean mirrored = false;

        if ((spawnSides & 0x103) > 0 && ((angle < 90 || angle > 270))) {
            firstTemplate = templateB;
            secondTemplate = templateA;
            mirrored = true;
        }

        int firstId;
        if ((firstId = findFreeEntitySlot()) >= 0) {

            clearEntity(firstId);

            entities[firstId * 24 + 9] = firstTemplate;
            placeAtSpawnPoint(firstId, spawnSides);
            entities[firstId * 24 + 6] = ((short) angle & 0xffff) | (((short) angle << 16) & 0xffff0000);
            entities[firstId * 24 + 21] |= 0x80004;
            if (firstTemplate == templateA) entities[firstId * 24 + 21] |= 0x10000;
                entities[firstId * 24 + 11] = templateData[(entities[firstId * 24 + 9] - 1) * 17 + 8];
                entities[firstId * 24 + 14] = (short) (byte) (templateData[(entities[firstId * 24 + 9] - 1) * 17 + 12] & 0xff) & 0xffff;
                entities[firstId * 24 + 10] = templateData[(entities[firstId * 24 + 9] - 1) * 17 + 7];
                entities[firstId * 24 + 2] = 15;
                entities[firstId * 24 + 3] = 2;
            linkObjectList(firstId, 2);

            entities[firstId * 24 + 22] &= 0xffff0000;
            entities[firstId * 24 + 22] |= ((short) HG.randomBetween(0, 360) & 0xffff);
            entities[firstId * 24 + 23] &= 0xffff0000;
            entities[firstId * 24 + 23] |= ((short) HG.randomBetween(0, 360) & 0xffff);
            if ((levelState[8] & 3) > 0) entities[firstId * 24 + 10] = 20480;
        }

        int secondId;
        if ((secondId = findFreeEntitySlot()) >= 0) {
            clearEntity(secondId);

            entities[secondId * 24 + 9] = secondTemplate;

            // place the second half one sprite height away along the angle
            int distance = ((HG.spriteData[((short) (templateData[(entities[secondId * 24 + 9] - 1) * 17 + 0] & 0xffff)) * 11 + 5]) << 10) / 32;
            distance += 2048;
            int offsetX = distance * HG.angleX(angle) / 0xFF;
            int offsetY = distance * HG.angleY(angle) / 0xFF;

            if (mirrored == false) {
                offsetX = -offsetX;
                offsetY = -offsetY;
            }
            entities[secondId * 24 + 0] = entities[firstId * 24 + 0] + offsetX;
            entities[secondId * 24 + 1] = entities[firstId * 24 + 1] + offsetY;
            entities[secondId * 24 + 6] = ((short) angle & 0xffff) | (((short) angle << 16) & 0xffff0000);
            entities[secondId * 24 + 21] |= 0x80004;
            if (secondTemplate == templateA) entities[secondId * 24 + 21] |= 0x10000;
            entities[secondId * 24 + 11] = templateData[(entities[secondId * 24 + 9] - 1) * 17 + 8];
            entities[secondId * 24 + 14] = (short) (byte) (templateData[(entities[secondId * 24 + 9] - 1) * 17 + 12] & 0xff) & 0xffff;
                entities[secondId * 24 + 10] = templateData[(entities[firstId * 24 + 9] - 1) * 17 + 7];
            entities[secondId * 24 + 2] = 15;
                entities[secondId * 24 + 3] = 2;
            linkObjectList(secondId, 2);

            entities[secondId * 24 + 22] &= 0xffff0000;
            entities[secondId * 24 + 22] |= ((short) HG.randomBetween(0, 360) & 0xffff);
            entities[secondId * 24 + 23] &= 0xffff0000;
            entities[secondId * 24 + 23] |= ((short) HG.randomBetween(0, 360) & 0xffff);
        }

        if (secondId >= 0 && (levelState[8] & 3) > 0) entities[secondId * 24 + 10] = 20480;
    }

    private static void spawnSceneryColumn() {
        int spriteNo = 61;
        int startX = HG.randomBetween(cameraX + (((screenWidth >> 1) - 20) << 10) / 32,
                cameraX + (((screenWidth >> 1) + 20) << 10) / 32);
        int spawnY = cameraY - (HG.spriteData[676] << 10) / 32;
        int removeAction = -1;
        for (int i = 0; i <= 6; i++) {
            if (i == 6) removeAction = 7;
            if (i != 5) {
                spawnProjectile(startX + ((HG.randomBetween(-(spriteNo >> 1), (spriteNo) >> 1)) << 10) / 32,
                        spawnY, 5 + i, -1, 0, 1, -1, 5, removeAction);
                spawnY -= ((HG.spriteData[spriteNo * 11 + 5] + HG.randomBetween(25, 30)) << 10) / 32;
                spriteNo++;
            }
        }
    }

    private static void resetPlayer() {
        cameraX = (mapWidth << 10) - ((screenWidth << 10) / 32) >> 1;
        cameraY = 3 * (mapHeight << 10);

        clearEntity(0);

        entities[0] = ((screenWidth >> 1) << 10) / 32 + cameraX;
        entities[1] = ((3 * HG.spriteData[1303]) >> 1 << 10) / 32 + cameraY;
        entities[2] = 20;

        entities[9] = 1;

        entities[11] = rankTable[playerState[2]][5];
        entities[10] = templateData[(entities[9] - 1) * 17 + 7];
        entities[18] = 2;
        entities[14] = (short) (byte) (templateData[(entities[9] - 1) * 17 + 12] & 0xff) & 0xffff;

        entities[19] = -1;

        playerState[6] = 0;
        playerState[7] = 0;
        playerState[4] = rankTable[playerState[2]][1];
        playerState[8] = -1;
        playerState[12] = 0;
        playerState[17] = 0;
        playerState[10] = 0;
        playerState[13] = 0;

        int maxEnergy = rankTable[playerState[2]][3];
        playerState[15] = ((short) maxEnergy & 0xffff) | (((short) maxEnergy << 16) & 0xffff0000);

        crackCellMask = 0;
        damageTaken = 0;
        linkObjectList(0, 2);
    }

    private static void updatePlayer() {
        boolean dualMode = (levelState[8] & 3) != 0;

        if (entities[11] <= 0 && !invincible && (levelState[8] & 2) == 0) {
            endLevel(false);
            return;
        }

        int stateFlags = entities[21] & 0xff00;
        short moveSpeed = (short) ((playerState[3] & 0xffff0000) >> 16);

        if (playerState[5] > 0) playerState[5]--;

        if (playerState[10] > 0) {
            playerState[10]--;
            if (playerState[10] == 0) playerState[4] = rankTable[playerState[2]][1];
        }

        if (playerState[12] > 0) {
            playerState[12]--;
            if (playerState[12] == 0) entities[21] -= 0x1000000;
        }

        if (playerState[17] > 0) {
            playerState[17]--;
            if (playerState[17] == 0) entities[21] -= 0x10000000;
        }

        if ((entities[21] & 0x40000) == 0x40000) {
            if (playerState[5] == 0) {

                int damagePerStage = rankTable[playerState[2]][5] / 4;

                if (!invincible || !dualMode) {
                    damageTaken += 5;
                    playerState[6] = damageTaken / damagePerStage;
                    if (playerState[6] > 4) playerState[6] = 4;
                    entities[11] -= 5;

                }
                if (!skipCutscene) {
                    if (HG.isOptionOn(3)) {
                        Display.getDisplay(engine).vibrate(500);
                    }
                    HG.playSound(3);
                }
            }

            if (!dualMode || !skipCutscene) playerState[5] = 16;
            entities[21] -= 0x40000;
        }

        // low half: damage not yet shown as cracks, high half: number of cracks placed
        int pendingCrackDamage = (short) (playerState[7] & 0xffff);
        int damagePerCrack = rankTable[playerState[2]][5] / 8;

        if (pendingCrackDamage >= damagePerCrack && ((short) ((playerState[7] & 0xffff0000) >> 16)) < 8) {

            if (!invincible || !dualMode) {
                int crackCount = ((short) ((playerState[7] & 0xffff0000) >> 16));
                pendingCrackDamage -= damagePerCrack;
                int cellWidth = HG.spriteData[1379] << 1;
                int cellHeight = HG.spriteData[1380] << 1;
                int cellColumns = screenWidth / (HG.spriteData[1379] << 1);
                int cellRows = (screenHeight - HG.spriteData[1314]) / (HG.spriteData[1380] << 1);
                int cellCount = cellColumns * cellRows;

                if (((short) ((playerState[7] & 0xffff0000) >> 16)) < cellCount) {
                    // pick a random cell among the ones not used yet
                    int freeCellOrdinal = HG.random(cellCount - ((short) ((playerState[7] & 0xffff0000) >> 16)));
                    int cellIndex = -1;
                    for (int count = 0; count < cellCount; count++) {
                        if ((((crackCellMask >> count) & 1)) == 0) cellIndex++;
                        if (cellIndex == freeCellOrdinal) {
                            cellIndex = count;
                            crackCellMask |= (1 << count);
                            break;
                        }
                    }

                    int crackX = HG.random(HG.spriteData[1379]) + (cellIndex % cellColumns) * cellWidth + (HG.spriteData[1379] >> 1);
                    int crackY = HG.random(HG.spriteData[1380]) + (cellIndex / cellColumns) * cellHeight + (HG.spriteData[1380] >> 1);

                    crackPositions[crackCount] = ((short) crackX & 0xffff) | (((short) crackY << 16) & 0xffff0000);

                    crackCount += 1;
                    playerState[7] = ((short) pendingCrackDamage & 0xffff) | (((short) crackCount << 16) & 0xffff0000);

                    HG.playSound(13);
                }

            }
        }

        if (moveSpeed != 0) {
            int step = stepForSpeed(moveSpeed);

            int vecX = 0, vecY = 0;
            int angle = (short) (entities[6] & 0xffff);
            if ((entities[21] & 0x20) == 0x20) {
                pointB[0] = entities[0];
                pointB[1] = entities[1];

                offset[0] = entities[7];
                offset[1] = entities[8];

                HG.subtract(offset, pointB, resultVec);

                if (HG.magnitude(resultVec) > step) {
                    HG.scaleVector(resultVec, step, offset);

                    entities[0] += offset[0];
                    entities[1] += offset[1];
                } else {
                    entities[0] = entities[7];
                    entities[1] = entities[8];
                }

                if (entities[0] == entities[7] && entities[1] == entities[8]) {
                    entities[21] -= 0x20;

                    if (pendingActions[9] > 0) {
                        setCameraTarget(0);
                    }
                    if (pendingActions[9] > 0) {
                        pendingActions[9] -= 1;
                        pendingActionTotal -= 1;

                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }
                    if (pendingActions[19] > 0) {
                        pendingActions[19] -= 1;
                        pendingActionTotal -= 1;

                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }
                    if (pendingActions[12] > 0) {
                        pendingActions[12] -= 1;
                        pendingActionTotal -= 1;

                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }

                    playerState[3] = 0;
                }
            } else {

                if (stateFlags == 2048) {
                    if ((short) (entities[17] & 0xffff) < 20) {
                        short turnStep = ((short) ((entities[17] & 0xffff0000) >> 16));
                        int turnedTotal = (short) (entities[17] & 0xffff) + Math.abs(turnStep);
                        entities[17] &= 0xffff0000;

                        entities[17] |= ((short) turnedTotal & 0xffff);
                        angle += turnStep;

                        entities[6] &= 0xffff0000;
                        entities[6] |= ((short) angle & 0xffff);
                    } else {
                        entities[21] -= 0x800;
                        entities[21] |= 0x100;
                    }
                }

                vecX += (step * HG.angleX(angle) / 255);
                vecY += (step * HG.angleY(angle) / 255);
            }

            entities[0] += vecX;
            entities[1] += vecY;
        }

        if ((entities[21] & 0x20000) == 0x20000 && !isUnitOnScreen(0, 2)) {
            entities[21] -= 0x20000;
            if (pendingActions[15] > 0) {
                pendingActions[15] -= 1;
                pendingActionTotal -= 1;

                if (pendingActionTotal <= 0) {
                    waitingForActions = false;
                }
            }
            playerState[3] = 0;
            entities[0] = -(10 << 10);

            if ((entities[21] & 0x20) == 0x20) entities[21] -= 0x20;
            if ((entities[21] & 0x800) == 0x800) entities[21] -= 0x800;
        }

        updateAction(0);
        updateCamera();

        if (entities[16] > 0 && playerState[13] < 100 && frameCounter % 3 == 0) {
            int templateIdx = entities[9] - 1;
            int gunCount = templateGuns[templateIdx].length / 5;
            computeBounds(0, 2, bounds);
            boolean heatAdded = false;

            for (int count = 0; count < gunCount; count++) {
                if (((templateGuns[templateIdx][count * 5 + 2] >> (playerState[4] - 1)) & 1) == 1) {
                    spawnProjectile(
                            bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (templateGuns[templateIdx][count * 5 + 0] << 10) / 32,
                            bounds[1] + ((bounds[3] - bounds[1]) >> 1) - (templateGuns[templateIdx][count * 5 + 1] << 10) / 32,
                            (byte) (templateData[(entities[9] - 1) * 17 + 14] & 0xff), 0,
                            ((short) ((entities[6] & 0xffff0000) >> 16)), 1, -1, entities[2] - 1, -1);

                    if (!heatAdded) {
                        playerState[13] += rankTable[playerState[2]][4] / 15 + 1;
                        heatAdded = true;
                    }

                    if (playerState[13] >= 100) {
                        playerState[13] = 100;
                        entities[16] = 0;
                        playerState[14] = 3;
                    } else {
                        HG.playSound(15);
                    }
                }
            }

            if ((entities[21] & 0x1000000) == 0x1000000) {
                spawnProjectile(bounds[0] + ((bounds[2] - bounds[0]) >> 1),
                        bounds[1] + ((bounds[3] - bounds[1]) >> 1),
                        25, 0, playerState[11], 1, -1, entities[2] - 1, -1);
                playerState[11] += (360 / templateData[(entities[9] - 1) * 17 + 4]);
                if (playerState[11] >= 360) playerState[11] -= 360;
            }

            if ((entities[21] & 0x10000000) == 0x10000000 && frameCounter % 5 == 0) {
                int centerX = bounds[0] + ((bounds[2] - bounds[0]) >> 1), centerY = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
                spawnProjectile(centerX, centerY, 27, 0, -15, 1, -1, entities[2] - 1, -1);
                spawnProjectile(centerX, centerY, 27, 0, 0, 1, -1, entities[2] - 1, -1);
                spawnProjectile(centerX, centerY, 27, 0, 15, 1, -1, entities[2] - 1, -1);
            }

            if (playerState[16] == 1 || playerState[0] == 1) entities[16]--;
        } else {
            if (entities[16] <= 0 && pendingActions[20] == 0) {
                HG.stopSound(15);
            }

            if ((entities[16] <= 0 || playerState[13] >= 100) && playerState[13] > 0) {
                if (playerState[13] >= 100 && playerState[14] > 0) playerState[14]--;
                else {
                    int coolingRate = 0;
                    if (playerState[16] != 1 && playerState[0] != 1) coolingRate = (playerState[13] * 2 / 25);
                    else coolingRate = (playerState[13] * 2 / 100);

                    if (coolingRate == 0) coolingRate = 1;
                    playerState[13] -= coolingRate;
                }
            }
        }

        if (entities[11] * 100 / rankTable[playerState[2]][5] < 50) {
            int flameY = (((HG.spriteData[((short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff)) * 11 + 5]) - 14) << 10) / 32;
            spawnProjectile(entities[0], entities[1] - flameY,
                    (byte) ((templateData[(entities[9] - 1) * 17 + 14] >> 8) & 0xff), 0,
                    HG.randomBetween(((short) ((entities[6] & 0xffff0000) >> 16)) - 20,
                    ((short) ((entities[6] & 0xffff0000) >> 16)) + 20), 1, -1, entities[2] - 1, -1);
        }

        HG.advanceAnimation(2, 0);

        if (((short) (entities[14] & 0xffff)) == (byte) (templateData[(entities[9] - 1) * 17 + 12] & 0xff) &&
                ((short) (entities[13] & 0xffff)) == 0) {
            wobbleAngles(0);
        }

        int energy = (short) (playerState[15] & 0xffff);
        if (frameCounter % 8 == 0 && ((short) (entities[13] & 0xffff)) == 0 &&
                energy < ((short) ((playerState[15] & 0xffff0000) >> 16))) {
            int energyRegen = ((((short) ((playerState[15] & 0xffff0000) >> 16)) - energy) / 100 + 1);
            energy += energyRegen;
            if (energy > (short) ((playerState[15] & 0xffff0000) >> 16))
                energy = (short) ((playerState[15] & 0xffff0000) >> 16);
            playerState[15] &= 0xffff0000;
            playerState[15] |= ((short) energy & 0xffff);
        }
    }

    private static void setupLaunch(boolean skipRoute) {
        levelState[8] |= 0x40;
        entities[0] = (mapWidth >> 1) << 10;

        if (skipRoute) {
            if (pendingActions[9] > 0) {
                pendingActions[9] -= 1;
                pendingActionTotal -= 1;
                if (pendingActionTotal <= 0) waitingForActions = false;
            }
            playerState[3] = 0;
        } else {
            setCameraTarget(-1);
            entities[1] = cameraY;
            entities[8] = entities[1];
            if (curtainState > 0)
                entities[8] += (((screenHeight >> 1) - ((3 * HG.spriteData[1303]) >> 1)) << 10) / 32;

            entities[7] = entities[0];
            entities[21] |= 0x20;
            entities[1] -= (3 << 10);
        }
    }

    private static void startMove(int direction) {
        if (cameraTarget == 0) {
            setCameraTarget(-1);
        }

        switch (direction) {
            case 0:
                entities[7] = -(4 << 10);
                entities[8] = entities[1];
                entities[21] |= 0x20;
                break;
            case 1:
                entities[7] = (mapWidth << 10) + (4 << 10);
                entities[8] = entities[1];
                entities[21] |= 0x20;
                break;
            case 2:
                entities[7] = entities[0];
                entities[8] = cameraY - (1 << 10);
                entities[21] |= 0x20;
                break;
            case 4:
                entities[21] |= 0x800;
                entities[17] = -128 << 10;
                break;
            case 5:
                entities[21] |= 0x800;
                entities[17] = 128 << 10;
                break;
        }

        entities[21] |= 0x20000;
    }

    private static void updateProgress() {
        int killCount = ((short) ((playerState[1] & 0xffff0000) >> 16)) + ((short) (playerState[1] & 0xffff));
        if (playerState[2] < rankTable.length - 1) {
            rankUp = false;
            int limit = 0;
            do {
                limit = rankTable[playerState[2] + 1][0];
                if (gameMode == 2) limit /= 4;
                if (killCount > limit) {
                    ++playerState[2];
                    playerState[4] = rankTable[playerState[2]][1];
                    rankUp = true;
                }
            } while (killCount > limit && playerState[2] < rankTable.length - 1);
        }

        if (killCount > campaignBest && gameMode == 1) {
            campaignBest = killCount;
            campaignRank = playerState[2];
            saveScores(0);
        } else if (killCount > bossRushBest && gameMode == 3) {
            bossRushBest = killCount;
            bossRushRank = playerState[2];
            if (HG.autoSave) saveScores(0);
        } else if (killCount > survivalBest && gameMode == 2) {
            survivalBest = killCount;
            survivalRank = playerState[2];
            if (HG.autoSave) saveScores(0);
        }

        if (gameMode == 2) {
            if (enabledTemplateCount < 9 && killCount % 15 == 0) {
                templateData[(2 + enabledTemplateCount) * 17 + 10] |= 1;
                templateData[(2 + enabledTemplateCount) * 17 + 11] = 1;
                enabledTemplateCount++;
            }
            if (levelState[14] < 30 && killCount % 15 == 0) {
                levelState[14]++;
            }
            if (killCount % 8 == 0) {
                int numOfTemplates = templateData.length / 17;
                for (int count = 0; count < numOfTemplates; count++) {
                    if ((templateData[count * 17 + 10] & 1) == 1 &&
                            templateData[count * 17 + 11] < 4) {
                        templateData[count * 17 + 11]++;
                    }
                }
            }
        }
    }


   // Moves the camera towards the active unit and applies the screen shake offset.
   private static void updateCamera() {
      cameraX -= shakeX;
      cameraY -= shakeY;
      int halfScreenX = (screenWidth >> 1 << 10) / 32;
      int playerOffsetY = (3 * HG.spriteData[1303] >> 1 << 10) / 32;
      int maxScrollX = (mapWidth << 10) - (screenWidth << 10) / 32;
      if(cameraTarget >= 0) {
         boolean xReached = false;
         boolean yReached = false;
         int targetX;
         if((targetX = entities[cameraTarget * 24 + 0] - halfScreenX) < 0) {
            targetX = 0;
         } else if(targetX > maxScrollX) {
            targetX = maxScrollX;
         }

         if(cameraX < targetX) {
            cameraX += stepForSpeed(cameraFollowSpeedX);
            if(cameraX >= targetX) {
               cameraX = targetX;
               xReached = true;
            }
         } else if(cameraX > targetX) {
            cameraX -= stepForSpeed(cameraFollowSpeedX);
            if(cameraX <= targetX) {
               cameraX = targetX;
               xReached = true;
            }
         } else {
            xReached = true;
         }

         if((short)(entities[cameraTarget * 24 + 13] & 0xFFFF) != 1) {
            int targetY;
            if(cameraTarget == 0 && (curtainState == 0 || curtainState == 3)) {
               targetY = entities[cameraTarget * 24 + 1] - playerOffsetY;
            } else {
               targetY = entities[cameraTarget * 24 + 1] - (screenHeight >> 1 << 10) / 32 - (screenHeight >> 2 >> 1 << 10) / 32;
            }

            int speedY;
            if((speedY = stepForSpeed(cameraFollowSpeedY)) <= 0 || speedY >= 20480) {
               speedY = 120;
            }

            if(cameraY < targetY) {
               cameraY += speedY;
               if(cameraY >= targetY) {
                  cameraY = targetY;
                  yReached = true;
               }
            } else if(cameraY > targetY) {
               cameraY -= speedY + stepForSpeed(140);
               if(cameraY <= targetY) {
                  cameraY = targetY;
                  yReached = true;
               }
            } else {
               yReached = true;
            }
         }

         if(xReached && yReached) {
            if(pendingActions[5] > 0) {
               --pendingActions[5];
               --pendingActionTotal;
               if(pendingActionTotal <= 0) {
                  waitingForActions = false;
               }
            }

            if(pendingActions[4] > 0) {
               --pendingActions[4];
               --pendingActionTotal;
               if(pendingActionTotal <= 0) {
                  waitingForActions = false;
               }
            }
         }
      }

      shakeX = 0;
      shakeY = 0;
      if(playerState[5] > 0) {
         shakeX = (HG.randomBetween(-playerState[5], playerState[5]) << 10) / 32;
         shakeY = (HG.randomBetween(-playerState[5], playerState[5]) << 10) / 32;
         cameraX += shakeX;
         cameraY += shakeY;
      }

      if(cameraX < 0) {
         cameraX = 0;
         return;
      }

      if(cameraX > maxScrollX) {
         cameraX = maxScrollX;
      }

   }

   private static void setCameraTarget(int actor) {
      cameraTarget = actor;
   }

   private static void openPanel(int portraitId, int textId, int side, boolean isDialog) {
      panelOpen = true;
      panelScrollable = false;
      portraitSide = side;
      panelPortrait = portraitId;
      if(isDialog) {
         panelModal = true;
         scriptSuspended = true;
      }

      panelScrollSpeed = 0;
      int leftMargin = 5;
      int rightMargin = 5;
      if(portraitSide == 0) {
         leftMargin = 5 + HG.spriteData[panelPortrait * 11 + 4];
         rightMargin = 5;
      } else if(portraitSide == 1) {
         rightMargin = 5 + HG.spriteData[panelPortrait * 11 + 4];
      }

      panelX = leftMargin;
      panelWidth = screenWidth - panelX - rightMargin;
      panelLines = HG.wrapText(HG.getText(textId), fonts[3], panelWidth - 25, 0);
      panelTextHeight = HG.fontHeight(3) * panelLines.length;
      panelHeight = panelTextHeight + 9 + 9;
      int maxLines = ((screenHeight >> 2) - 9 - 9) / HG.fontHeight(3);
      if(((screenHeight >> 2) - 9 - 9) % HG.fontHeight(3) > HG.fontHeight(3) >> 1) {
         ++maxLines;
      }

      int maxHeight = maxLines * HG.fontHeight(3) + 9 + 9;
      if(panelHeight > maxHeight) {
         panelHeight = maxHeight;
         panelScrollable = true;
      }

      if(panelHeight < HG.spriteData[1325] * 2) {
         panelHeight = HG.spriteData[1325] * 2;
         panelScrollable = false;
      }

      panelY = screenHeight - panelHeight - 5;
      if(panelScrollable) {
         // Scroll thumb length in proportion to the visible part of the text.
         int innerHeight;
         panelThumbLength = (innerHeight = panelHeight - 18) * 100 / panelTextHeight;
         panelThumbLength = innerHeight * panelThumbLength / 100;
         if(panelThumbLength < 2) {
            panelThumbLength = 2;
         }
      }

      HG.textAreaScroll[22] = 0;
      HG.setTextArea(5, panelX + 12, panelY + 9, panelWidth - 25, panelHeight - 18, 33);
   }

   private static void closePanel() {
      panelOpen = false;
      if(panelModal) {
         scriptSuspended = false;
      }

      resetKeys();
      clearActionStates();
   }

   private static void drawPanel(Graphics graphics) {
      drawPanelFrame(graphics);
      HG.drawTextArea(panelLines, 5, 3, graphics, palette[8], palette[4]);
   }

   private static void drawPanelFrame(Graphics graphics) {
      short cornerX = HG.spriteData[1324];
      short cornerY = HG.spriteData[1325];
      short flagsValue = HG.spriteData[panelPortrait * 11 + 3];
      int offsetX = 0;
      int offsetY = 0;
      if(portraitSide == 0) {
         if(panelPortrait >= 100 && panelPortrait <= 114) {
            HG.drawSprite(graphics, 0, screenHeight, 121, 0, 0);
         }

         if((flagsValue & 8) > 0) {
            offsetX = 0 + HG.spriteData[panelPortrait * 11 + 4];
         } else if((flagsValue & 1) > 0) {
            offsetX = 0 + (HG.spriteData[panelPortrait * 11 + 4] >> 1);
         }

         if((flagsValue & 16) > 0) {
            offsetY = 0 - HG.spriteData[panelPortrait * 11 + 5];
         } else if((flagsValue & 2) > 0) {
            offsetY = 0 - (HG.spriteData[panelPortrait * 11 + 5] >> 1);
         }

         HG.drawSprite(graphics, 0 + offsetX, screenHeight + offsetY, panelPortrait, 0, 0);
      } else {
         if(panelPortrait >= 100 && panelPortrait <= 114) {
            if(panelPortrait >= 105) {
               HG.drawSprite(graphics, screenWidth, screenHeight, 123, 0, 0);
            } else {
               HG.drawSprite(graphics, screenWidth, screenHeight, 122, 0, 0);
            }
         }

         if((flagsValue & 4) > 0) {
            offsetX = 0 - HG.spriteData[panelPortrait * 11 + 4];
         } else if((flagsValue & 1) > 0) {
            offsetX = 0 - (HG.spriteData[panelPortrait * 11 + 4] >> 1);
         }

         if((flagsValue & 16) > 0) {
            offsetY = 0 - HG.spriteData[panelPortrait * 11 + 5];
         } else if((flagsValue & 2) > 0) {
            offsetY = 0 - (HG.spriteData[panelPortrait * 11 + 5] >> 1);
         }

         HG.drawSprite(graphics, screenWidth + offsetX, screenHeight + offsetY, panelPortrait, 0, 0);
      }

      HG.resetClip(graphics);
      graphics.setColor(palette[7]);
      graphics.fillRect(panelX + cornerX, panelY, panelWidth - (cornerX << 1), panelHeight);
      graphics.fillRect(panelX, panelY + cornerY, panelWidth, panelHeight - (cornerY << 1));
      graphics.setColor(palette[20]);
      graphics.drawLine(panelX + cornerX, panelY, panelX + panelWidth - cornerX, panelY);
      graphics.setColor(palette[21]);
      graphics.drawLine(panelX + cornerX, panelY + 5 + 1, panelX + panelWidth - cornerX, panelY + 5 + 1);
      graphics.setColor(palette[22]);
      graphics.fillRect(panelX + cornerX, panelY + 1, panelWidth - 2 * cornerX, 5);
      graphics.setColor(palette[23]);
      graphics.drawLine(panelX + cornerX, panelY + panelHeight - 5 - 2, panelX + panelWidth - cornerX, panelY + panelHeight - 5 - 2);
      graphics.setColor(palette[22]);
      graphics.drawLine(panelX + cornerX, panelY + panelHeight - 1, panelX + panelWidth - cornerX, panelY + panelHeight - 1);
      graphics.setColor(palette[24]);
      graphics.fillRect(panelX + cornerX, panelY + panelHeight - 5 - 1, panelWidth - 2 * cornerX, 5);
      graphics.setColor(palette[25]);
      graphics.drawLine(panelX, panelY + cornerY, panelX, panelY + panelHeight - cornerY);
      graphics.setColor(palette[21]);
      graphics.drawLine(panelX + 5 + 1, panelY + cornerY, panelX + 5 + 1, panelY + panelHeight - cornerY);
      graphics.setColor(palette[26]);
      graphics.fillRect(panelX + 1, panelY + cornerY, 5, panelHeight - 2 * cornerY);
      graphics.setColor(palette[23]);
      graphics.drawLine(panelX + panelWidth - 5 - 2, panelY + cornerY, panelX + panelWidth - 5 - 2, panelY + panelHeight - cornerY);
      graphics.setColor(palette[21]);
      graphics.drawLine(panelX + panelWidth - 1, panelY + cornerY, panelX + panelWidth - 1, panelY + panelHeight - cornerY);
      graphics.setColor(palette[25]);
      graphics.fillRect(panelX + panelWidth - 5 - 1, panelY + cornerY, 5, panelHeight - 2 * cornerY);
      HG.drawSprite(graphics, panelX, panelY, 120, 0, 0);
      HG.drawSprite(graphics, panelX, panelY + panelHeight - cornerY, 120, 0, 16);
      HG.drawSprite(graphics, panelX + panelWidth - cornerX, panelY, 120, 0, 1);
      HG.drawSprite(graphics, panelX + panelWidth - cornerX, panelY + panelHeight - cornerY, 120, 0, 17);
      if(panelScrollable) {
         HG.resetClip(graphics);
         graphics.setColor(palette[6]);
         int thumbX = panelX + panelWidth - 13 + 2;
         int thumbY = panelY + 9;
         int thumbH = panelHeight - 18;
         graphics.fillRect(thumbX, thumbY, 2, thumbH);
         graphics.setColor(palette[5]);
         int scrollOffset;
         int scrollPercent = (scrollOffset = HG.textAreaScroll[22] * -1) * 100 / (panelTextHeight - panelHeight + 18);
         int travel;
         int thumbOffset = (travel = thumbH - panelThumbLength) * scrollPercent / 100;
         graphics.fillRect(thumbX, panelY + 9 + thumbOffset, 2, panelThumbLength);
      }

   }

   private static void updatePanelScroll() {
      if(isActionTriggered(11)) {
         closePanel();
      }

      if(panelScrollable) {
         boolean scrolled = false;
         if(isActionTriggered(0)) {
            ++panelScrollSpeed;
            scrolled = true;
         }

         if(isActionTriggered(1)) {
            --panelScrollSpeed;
            scrolled = true;
         }

         if(!scrolled) {
            panelScrollSpeed = 0;
         }

         if(scrolled) {
            if(panelScrollSpeed > 4) {
               panelScrollSpeed = 4;
            } else if(panelScrollSpeed < -4) {
               panelScrollSpeed = -4;
            }

            HG.textAreaScroll[22] = (short)(HG.textAreaScroll[22] + panelScrollSpeed);
            if(HG.textAreaScroll[22] > 0) {
               HG.textAreaScroll[22] = 0;
               panelScrollSpeed = 0;
            } else if(HG.textAreaScroll[22] < -(panelTextHeight - panelHeight + 18)) {
               HG.textAreaScroll[22] = (short)(-(panelTextHeight - panelHeight + 18));
               panelScrollSpeed = 0;
            }
         }
      }

   }

   private static void showMessage(int textId, int index, int durationFrames) {
      levelState[8] |= 512;
      messageIndex = index;
      messageTextId = textId;
      messageTimer = durationFrames;
      if(textId != -1) {
         messages = HG.wrapText(HG.getText(messageTextId), fonts[3], screenWidth - 30, 0);
      }

      int msgHeight = messages.length * HG.fontHeight(3);
      int msgY;
      if(index == 0) {
         msgY = (screenHeight >> 2) - (msgHeight >> 1);
      } else {
         msgY = screenHeight - msgHeight >> 1;
      }

      if(msgY < 15) {
         msgY = 15;
      }

      HG.setTextArea(6, 15, msgY, screenWidth - 30, msgHeight + 2, 164);
   }

   public static void clearMessage() {
      if((levelState[8] & 512) == 512) {
         levelState[8] -= 512;
         messages = null;
      }

   }

   private static void drawMessage(Graphics graphics, boolean force) {
      if(force || (levelState[8] & 512) == 512 && messages != null) {
         int color = palette[15];
         if(messageIndex == 0) {
            color = palette[14];
         }

         HG.drawTextArea(messages, 6, 3, graphics, color, palette[3]);
         if(messageTimer > 0) {
            --messageTimer;
            if(messageTimer == 0) {
               clearMessage();
            }
         }
      }

   }

   private static void showLabel(int newLabelId) {
      tickerTextId = newLabelId;
      tickerText = HG.getText(tickerTextId);
      levelState[8] |= 1024;
      HG.setTextAreaMotion(7, -2, 0);
      HG.setTextAreaDelay(7, 20);
      HG.setTextArea(7, HG.spriteData[1302] + 5, screenHeight - (HG.spriteData[1303] + HG.fontHeight(3) >> 1), screenWidth - (HG.spriteData[1302] + HG.spriteData[1313] + 10), HG.fontHeight(3) + 2, 17);
   }

   private static void drawLabel(Graphics graphics) {
      if((levelState[8] & 1024) == 1024) {
         HG.drawTextArea(tickerText, 7, 3, graphics, palette[8], palette[6]);
      }

   }

   private static boolean unitsOverlap(int unit1, int kind1, int unit2, int kind2) {
      for(int side = 0; side < 2; ++side) {
         computeBounds(side == 0?unit1:unit2, side == 0?kind1:kind2, side == 0?bounds:otherBounds);
      }

      return boxesOverlap(bounds, otherBounds);
   }

   // Boxes are {left, top, right, bottom} with y growing upwards.
   private static boolean boxesOverlap(int[] box, int[] other) {
      if(box[0] <= other[2] && box[1] >= other[3] && box[2] >= other[0] && box[3] <= other[1]) {
         return true;
      }

      return false;
   }

   private static boolean isUnitVisible(int unit, int kind) {
      computeBounds(unit, kind, bounds);
      int margin = (2048 + stepForSpeed(140)) * 5;
      if(kind == 4) {
         margin = 0;
      }

      if(bounds[1] < cameraY - margin && bounds[4] >= 90 && bounds[4] <= 270 || bounds[3] > cameraY + (screenHeight << 10) / 32 && (bounds[4] < 90 || bounds[4] > 270)) {
         return false;
      }

      if(bounds[2] < 0 && bounds[4] >= 180 || bounds[0] > mapWidth << 10 && bounds[4] <= 180) {
         if(kind == 2 && (entities[unit * 24 + 21] & 512) == 512) {
            return true;
         }

         return false;
      }

      return true;
   }

   private static boolean isUnitOnScreen(int unit, int kind) {
      computeScreenBounds(unit, kind, bounds);
      return bounds[2] > 0 && bounds[0] < screenWidth && bounds[3] > 0 && bounds[1] < screenHeight;
   }

   // Fills box with the world bounds {left, top, right, bottom, direction} of the given object.
   private static void computeBounds(int unit, int kind, int[] box) {
      if(box != null) {
         switch(kind) {
         case 1:
         case 2:
            int w = (HG.spriteData[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] << 10) / 32;
            int h = (HG.spriteData[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32;
            box[0] = entities[unit * 24 + 0] + (short)((entities[unit * 24 + 22] & 0xFFFF0000) >> 16) - (w >> 1);
            box[1] = entities[unit * 24 + 1] - (short)((entities[unit * 24 + 23] & 0xFFFF0000) >> 16);
            box[2] = box[0] + w;
            box[3] = box[1] - h;
            box[4] = (short)(entities[unit * 24 + 6] & 0xFFFF);
            break;
         case 3:
            int w1 = (HG.spriteData[mapSprites[unit * 9 + 7] * 11 + 4] << 10) / 32;
            int h1 = (HG.spriteData[mapSprites[unit * 9 + 7] * 11 + 5] << 10) / 32;
            box[0] = mapSprites[unit * 9 + 0] - (w1 >> 1);
            box[1] = mapSprites[unit * 9 + 1] - animTick * stepForSpeed(140 + getLoopSpeedBonus(0, 3)) + h1;
            box[2] = box[0] + w1;
            box[3] = box[1] - h1;
            box[4] = 180;
            break;
         case 4:
            if(projectiles[unit * 15 + 7] != 32 && projectiles[unit * 15 + 7] != 33) {
               int w2 = (HG.spriteData[projectileTypes[(projectiles[unit * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
               int h2 = (HG.spriteData[projectileTypes[(projectiles[unit * 15 + 7] - 1) * 5 + 2] * 11 + 5] << 10) / 32;
               box[0] = projectiles[unit * 15 + 0] - (w2 >> 1);
               box[1] = projectiles[unit * 15 + 1] + (h2 >> 1);
               box[2] = box[0] + w2;
               box[3] = box[1] - h2;
               box[4] = projectiles[unit * 15 + 6];
            } else {
               int bodyIndex;
               if((bodyIndex = projectiles[unit * 15 + 8]) >= 0 && entities[bodyIndex * 24 + 9] > 0) {
                  int bodyH = (HG.spriteData[(short)(templateData[(entities[bodyIndex * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] << 10) / 32;
                  int shift = stepForSpeed(projectiles[unit * 15 + 12]) * (projectileTypes[(projectiles[unit * 15 + 7] - 1) * 5 + 0] - projectiles[unit * 15 + 9]);
                  int span = 2;
                  if(projectiles[unit * 15 + 7] == 33 && (span = projectileTypes[(projectiles[unit * 15 + 7] - 1) * 5 + 0] - projectiles[unit * 15 + 9]) > 20) {
                     span = 20;
                  }

                  box[0] = entities[bodyIndex * 24 + 0] + (short)((entities[bodyIndex * 24 + 22] & 0xFFFF0000) >> 16) - (span << 10) / 32;
                  box[1] = entities[bodyIndex * 24 + 1] - (short)((entities[bodyIndex * 24 + 23] & 0xFFFF0000) >> 16) - bodyH;
                  box[2] = box[0] + (span << 10) / 32;
                  box[3] = box[1];
                  if(projectiles[unit * 15 + 6] > 90 && projectiles[unit * 15 + 6] < 270) {
                     box[3] -= shift;
                  } else {
                     int negShift = shift * -1;
                     int tmp = box[1];
                     box[1] = box[3];
                     box[3] = tmp;
                     box[1] -= negShift;
                  }
               }
            }
         }
      }

   }

   // Fills box with the screen bounds of the given object, in pixels.
   private static void computeScreenBounds(int unit, int kind, int[] box) {
      if(box != null) {
         switch(kind) {
         case 1:
         case 2:
            short w = HG.spriteData[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4];
            short h = HG.spriteData[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5];
            box[0] = ((entities[unit * 24 + 0] - cameraX + (short)((entities[unit * 24 + 22] & 0xFFFF0000) >> 16)) * 32 >> 10) - (w >> 1);
            box[1] = screenHeight - ((entities[unit * 24 + 1] - cameraY - (short)((entities[unit * 24 + 23] & 0xFFFF0000) >> 16)) * 32 >> 10);
            box[2] = box[0] + w;
            box[3] = box[1] + h;
            box[4] = (short)(entities[unit * 24 + 6] & 0xFFFF);
            break;
         case 3:
            int scrollStep = stepForSpeed(140 + getLoopSpeedBonus(0, 3));
            short w1 = HG.spriteData[mapSprites[unit * 9 + 7] * 11 + 4];
            short h1 = HG.spriteData[mapSprites[unit * 9 + 7] * 11 + 5];
            box[0] = (mapSprites[unit * 9 + 0] - cameraX) * 32 >> 10;
            box[1] = screenHeight - ((mapSprites[unit * 9 + 1] - animTick * scrollStep - cameraY) * 32 >> 10) - h1;
            box[2] = box[0] + w1;
            box[3] = box[1] + h1;
            box[4] = 180;
         }
      }

   }

   private static int getFrameCount(int index) {
      if(index >= 0) {
         int dataIndex = HG.animTable[index * 2 + 1];
         return HG.animFrames[dataIndex].length;
      } else {
         return 0;
      }
   }


    /** Marks for loading the sprites that the object template's animations and boss parts use. */
    private static void markActorResources(int template) {
        short spriteId = (short)(templateData[template * 17 + 0] & 0xffff);
        int variantBit = 1 << ((short)((templateData[template * 17 + 0] & 0xFFFF0000L) >> 16) % 3);
        HG.spriteData[spriteId * 11 + 9] |= variantBit;

        int[] animIds = new int[7];

        int packedAnims = templateData[template * 17 + 12];
        animIds[0] = packedAnims & 0xff;
        animIds[1] = (packedAnims >> 8) & 0xff;
        animIds[2] = (packedAnims >> 16) & 0xff;
        animIds[3] = (packedAnims >> 24) & 0xff;
        packedAnims = templateData[template * 17 + 13];
        animIds[4] = packedAnims & 0xff;
        animIds[5] = (packedAnims >> 8) & 0xff;
        animIds[6] = (packedAnims >> 16) & 0xff;

        for(int i = 0; i < 7; i++) {
            markAnimSprites((byte) animIds[i], spriteId, variantBit);
        }
        if (templateData[template * 17 + 15] >= 0) {
            int partSet = templateData[template * 17 + 15];
            int len = bossParts[partSet].length / 18;
            for (int j = 0; j < len; j++) {
                HG.spriteData[bossParts[partSet][j * 18 + 12] * 11 + 9] = 1;
            }
            HG.spriteData[(partSet+60) * 11 + 9] = 1;
        }
    }

    /** ORs variantBit into the load mask [9] of every sprite that animation animId uses, offset from baseSpriteId. Negative ids are skipped. */
    private static void markAnimSprites(int animId, int baseSpriteId, int variantBit) {
        if (animId >= 0) {
            int frameSet = HG.animTable[animId * 2 + 1];
            for (int j = 0; j < HG.animFrames[frameSet].length; j++) {
                short spriteOffset = (short)((HG.animFrames[frameSet][j] & 0xFFFF0000L) >> 16);

                HG.spriteData[(baseSpriteId + spriteOffset) * 11 + 9] |= variantBit;
            }
        }
    }

    /** Sets the move target of the actor beside the area of (targetUnit, targetKind) and sets its move speed. */
    private static void layoutObject(int actor, int targetUnit, int targetKind, int offsetX,int offsetY, int speed) {
        computeBounds(targetUnit, targetKind, bounds);
        entities[actor * 24 + 7] = bounds[0] + ((bounds[2] - bounds[0]) >> 1) + ((1024 * offsetX) / 100);
        entities[actor * 24 + 8] = bounds[1] - ((1024 * offsetY) / 100);

        if (offsetX > 0) {
            if (entities[actor * 24 + 0] < bounds[0]) {
                entities[actor * 24 + 7] = bounds[0] - ((1024 * offsetX) / 100);
            }
            else {
                entities[actor * 24 + 7] = bounds[2] + ((1024 * offsetX) / 100);
            }
        }
        else {
            entities[actor * 24 + 7] = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
        }

        if (offsetY > 0) {
            if (entities[actor * 24 + 1] < bounds[1]) {
                entities[actor * 24 + 8] = bounds[3] - ((1024 * offsetY) / 100);
            }
            else {
                entities[actor * 24 + 8] = bounds[1] + ((1024 * offsetY) / 100) + ((HG.spriteData[(short)(templateData[(entities[actor * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32);
            }
        }
        else {
            entities[actor * 24 + 8] = bounds[1];
        }

        entities[actor * 24 + 21] |= 0x20;
        if (actor == 0) {
            playerState[3] = (short)speed & 0xffff | (short)speed << 16 & 0xffff0000;
        }
        else {
            addActorSpeed(0, speed);
        }
    }

    /**
     * Scans the 20 object slots for the count-th one whose template is the given one (kind 2)
     * or the template count (kind 1). Returns the last match or -1.
     */
    private static int findObjectSlot(int template, int kind, int count) {
        int retval = -1;
        switch(kind) {
            case 1:
                int len = templateData.length / 17;
                for (int i = 0; i < 20; i++) {
                    if (entities[i * 24 + 9] == len) {
                        retval = i;
                        count--;
                        if (count <= 0) {
                            break;
                        }
                    }
                }
                break;
            case 2:
                for(int i = 0; i < 20; i++) {
                    if (entities[i * 24 + 9] == template) {
                        retval = i;
                        count--;
                        if (count <= 0) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return retval;
    }

    /** Sets the move target of the actor beside the area of (targetUnit, targetKind); a negative offset keeps that axis. */
    private static void setObjectPosition(int actor, int kind, int targetUnit, int targetKind, int offsetX, int offsetY) {
        computeBounds(targetUnit, targetKind, bounds);

        int x = 0, y = 0;
        switch(kind) {
            case 1:
            case 2:
                if (offsetX > 0) {
                    if (entities[actor * 24 + 0] < bounds[0]) {
                        x = bounds[0] - ((1024 * offsetX) / 100);
                    }
                    else {
                        x = bounds[2] + ((1024 * offsetX) / 100);
                    }
                }
                else {
                    x = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                }

                if (offsetY > 0) {
                    if (entities[actor * 24 + 1] < bounds[1]) {
                        y = bounds[3] - ((1024 * offsetY) / 100);
                    }
                    else {
                        y = bounds[1] + ((1024 * offsetY) / 100) + ((HG.spriteData[(short)(templateData[(entities[actor * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32);
                    }
                }
                else {
                    y = bounds[1];
                }

                entities[actor * 24 + 7] = entities[actor * 24 + 0];
                entities[actor * 24 + 8] = entities[actor * 24 + 1];

                if (offsetX >= 0) {
                    entities[actor * 24 + 7] = x;
                }
                if (offsetY >= 0) {
                    entities[actor * 24 + 8] = y;
                }

                entities[actor * 24 + 21] |= 0x20;

                break;
            default:
                break;
        }
    }

    /** Maps an angle in degrees to a frame index according to the direction count of sprite spriteId. */
    private static int getSectorIndex(int deg, int spriteId) {
        switch (HG.spriteData[spriteId * 11 + 2]) {
            case 0:
            case 1:
                return 0;
            case 2:
                if (deg > 90 && deg < 270) {
                    return 1;
                }
                else {
                    return 0;
                }
            case 3:
                return 1;
            case 4:
                if (deg > 45 && deg < 315) {
                    if (deg < 135) {
                        return 1;
                    }
                    else if (deg < 225) {
                        return 2;
                    }
                    else {
                        return 3;
                    }
                }
                else {
                    return 0;
                }
            case 7:
                if (deg >= 338) {
                    return 0;
                }
                else {
                    int tmp = (deg + 22) / 45;
                    if (tmp == 4) return 0;

                    if (tmp > 4) {
                        return tmp - 1;
                    }
                    else {
                        return tmp;
                    }
                }
            case 8:
                if (deg >= 338) {
                    return 0;
                }
                else
                {
                    return (deg + 22) / 45;
                }
            default:
                return 0;
        }
    }

    /** Picks a facing direction (0..7) from (x1,y1) toward (x2,y2) by comparing three probe points. */
    private static int computeHeading(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        int absx = Math.abs(dx);
        int absy = Math.abs(dy);
        offset[0] = x2;
        offset[1] = y2;
        if (absx > absy) {
            // East or West.
            if (x2 > x1) {
                // East.
                pointB[0] = x1 + 1450;
                pointB[1] = y1 - 1450;
                long cost5 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1 + 1024;
                pointB[1] = y1;
                long cost6 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1 + 1450;
                pointB[1] = y1 + 1450;
                long cost7 = HG.distanceSquared(offset, pointB);
                if (cost5 < cost6 && cost5 < cost7) {
                    return 1;
                }
                else if (cost7 < cost6) {
                    return 3;
                }
                else
                {
                    return 2;
                }
            }
            else {
                // West.
                pointB[0] = x1 - 1450;
                pointB[1] = y1 - 1450;
                long cost3 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1 - 1024;
                pointB[1] = y1;
                long cost4 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1 - 1450;
                pointB[1] = y1 + 1450;
                long cost5 = HG.distanceSquared(offset, pointB);
                if (cost3 < cost4 && cost3 < cost5) {
                    return 7;
                }
                else if (cost5 < cost4) {
                    return 5;
                }
                else
                {
                    return 6;
                }
            }
        }
        else {
            // South or North.
            if (y1 < y2) {
                // South.
                pointB[0] = x1 - 1450;
                pointB[1] = y1 - 1450;
                long cost1 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1;
                pointB[1] = y1 - 1024;
                long cost2 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1 + 1450;
                pointB[1] = y1 - 1450;
                long cost3 = HG.distanceSquared(offset, pointB);
                if (cost1 < cost2 && cost1 < cost3) {
                    return 7;
                }
                else if (cost3 < cost2) {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else {
                // North.
                pointB[0] = x1 - 1450;
                pointB[1] = y1 + 1450;
                long cost5 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1;
                pointB[1] = y1 + 1024;
                long cost6 = HG.distanceSquared(offset, pointB);
                pointB[0] = x1 + 1450;
                pointB[1] = y1 + 1450;
                long cost7 = HG.distanceSquared(offset, pointB);
                if (cost5 < cost6 && cost5 < cost7) {
                    return 5;
                }
                else if (cost7 < cost6) {
                    return 3;
                }
                else
                {
                    return 4;
                }
            }
        }
    }

    /** Doubly-linked-list insert at its depth-sorted position, reading x/y/z from the table for the object type. */
    private static void linkObjectList(int index,int kind) {
        int x = 0, y = 0, z = 0;
        switch (kind)
        {
            case 1:
            case 2:
                x = entities[index * 24 + 0];
                y = entities[index * 24 + 1];
                z = entities[index * 24 + 2];
                break;

            case 3:
                x = mapSprites[index * 9 + 0];
                y = mapSprites[index * 9 + 1];
                z = mapSprites[index * 9 + 2];
                break;
            case 4:
                x = projectiles[index * 15 + 0];
                y = projectiles[index * 15 + 1];
                z = projectiles[index * 15 + 2];
                break;
            case 5:
                x = bossParts[bossPartSet][index * 18 + 0];
                y = bossParts[bossPartSet][index * 18 + 1];
                z = bossParts[bossPartSet][index * 18 + 2];
                break;
        }

        int node = drawListHead;
        int prevNode = -1;
        int nextNode = -1;
        int nodeX = 0, nodeY = 0, nodeZ = 0;
        if (node != -1) {
            while (true) {
                short nodeKind = (short) ((node & ~0xffff) >> 16);
                short nodeIndex = (short) (node & 0xffff);
                switch (nodeKind) {
                    case 1:
                    case 2:
                        nodeX = entities[nodeIndex * 24 + 0];
                        nodeY = entities[nodeIndex * 24 + 1];
                        nodeZ = entities[nodeIndex * 24 + 2];
                        prevNode = entities[nodeIndex * 24 + 4];
                        nextNode = entities[nodeIndex * 24 + 5];
                        break;
                    case 3:
                        nodeX = mapSprites[nodeIndex * 9 + 0];
                        nodeY = mapSprites[nodeIndex * 9 + 1];
                        nodeZ = mapSprites[nodeIndex * 9 + 2];
                        prevNode = mapSprites[nodeIndex * 9 + 4];
                        nextNode = mapSprites[nodeIndex * 9 + 5];
                        break;
                    case 4:
                        nodeX = projectiles[nodeIndex * 15 + 0];
                        nodeY = projectiles[nodeIndex * 15 + 1];
                        nodeZ = projectiles[nodeIndex * 15 + 2];
                        prevNode = projectiles[nodeIndex * 15 + 4];
                        nextNode = projectiles[nodeIndex * 15 + 5];
                        break;
                    case 5:
                        nodeX = bossParts[bossPartSet][nodeIndex * 18 + 0];
                        nodeY = bossParts[bossPartSet][nodeIndex * 18 + 1];
                        nodeZ = bossParts[bossPartSet][nodeIndex * 18 + 2];
                        prevNode = bossParts[bossPartSet][nodeIndex * 18 + 3];
                        nextNode = bossParts[bossPartSet][nodeIndex * 18 + 4];
                        break;
                }
                node=nextNode;
                if (nodeZ <= z && (nodeZ != z || nodeY >= y) && (nodeZ != z || nodeY != y || nodeX >= x)) {
                    if (node == -1) break;
                }
                else {
                    break;
                }
            }
            short prevKind = (short) ((prevNode & ~0xffff) >> 16);
            short prevIndex = (short) (prevNode & 0xffff);
            if(prevNode == -1) {
                nextNode = drawListHead;
                drawListHead = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                if (nextNode != -1) {
                    short nextIndex = (short) (nextNode & 0xffff);
                    switch ((short) ((nextNode & ~0xffff) >> 16)) {
                        case 1:
                        case 2:
                            entities[nextIndex * 24 + 4] = drawListHead;
                            break;
                        case 3:
                            mapSprites[nextIndex * 9 + 4] = drawListHead;
                            break;
                        case 4:
                            projectiles[nextIndex * 15 + 4] = drawListHead;
                            break;
                        case 5:
                            bossParts[bossPartSet][nextIndex * 18 + 3] = drawListHead;
                            break;
                    }
                }
            }
            else {
                switch (prevKind)
                {
                    case 1:
                    case 2:
                        nextNode = entities[prevIndex * 24 + 5];
                        entities[prevIndex * 24 + 5] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                        break;
                    case 3:
                        nextNode = mapSprites[prevIndex * 9 + 5];
                        mapSprites[prevIndex * 9 + 5] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                        break;
                    case 4:
                        nextNode = projectiles[prevIndex * 15 + 5];
                        projectiles[prevIndex * 15 + 5] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                        break;
                    case 5:
                        nextNode = bossParts[bossPartSet][prevIndex * 18 + 4];
                        bossParts[bossPartSet][prevIndex * 18 + 4] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                        break;
                }
                if(nextNode != -1) {
                    short nextKind = (short) ((nextNode & ~0xffff) >> 16);
                    short nextIndex = (short) (nextNode & 0xffff);
                    switch (nextKind)
                    {
                        case 1:
                        case 2:
                            prevNode = entities[nextIndex * 24 + 4];
                            entities[nextIndex * 24 + 4] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                            break;
                        case 3:
                            prevNode = mapSprites[nextIndex * 9 + 4];
                            mapSprites[nextIndex * 9 + 4] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                            break;
                        case 4:
                            prevNode = projectiles[nextIndex * 15 + 4];
                            projectiles[nextIndex * 15 + 4] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                            break;
                        case 5:
                            prevNode = bossParts[bossPartSet][nextIndex * 18 + 3];
                            bossParts[bossPartSet][nextIndex * 18 + 3] = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
                            break;
                    }
                }
            }
        }
        else {
            drawListHead = (short)index & 0xffff | (short)kind << 16 & 0xffff0000;
        }

        switch (kind)
        {
            case 1:
            case 2:
                entities[index * 24 + 4] = prevNode;
                entities[index * 24 + 5] = nextNode;
                break;
            case 3:
                mapSprites[index * 9 + 4] = prevNode;
                mapSprites[index * 9 + 5] = nextNode;
                break;
            case 4:
                projectiles[index * 15 + 4] = prevNode;
                projectiles[index * 15 + 5] = nextNode;
                break;
            case 5:
                bossParts[bossPartSet][index * 18 + 3] = prevNode;
                bossParts[bossPartSet][index * 18 + 4] = nextNode;
                break;
        }
    }

    /** Doubly-linked-list remove with neighbor-pointer splice. */
    private static void unlinkObjectList(int index, int kind) {
        int prevNode = -1;
        int nextNode = -1;

        switch (kind)
        {
            case 1:
            case 2:
                prevNode = entities[index * 24 + 4];
                nextNode = entities[index * 24 + 5];
                entities[index * 24 + 4] = -1;
                entities[index * 24 + 5] = -1;
                break;

            case 3:
                prevNode = mapSprites[index * 9 + 4];
                nextNode = mapSprites[index * 9 + 5];
                mapSprites[index * 9 + 4] = -1;
                mapSprites[index * 9 + 5] = -1;
                break;
            case 4:
                prevNode = projectiles[index * 15 + 4];
                nextNode = projectiles[index * 15 + 5];
                projectiles[index * 15 + 4] = -1;
                projectiles[index * 15 + 5] = -1;
                break;
            case 5:
                prevNode = bossParts[bossPartSet][index * 18 + 3];
                nextNode = bossParts[bossPartSet][index * 18 + 4];
                bossParts[bossPartSet][index * 18 + 3] = -1;
                bossParts[bossPartSet][index * 18 + 4] = -1;
                break;
        }

        int prevKind = -1;
        int prevIndex = -1;
        int nextKind = -1;
        int nextIndex = -1;

        if(prevNode == -1 && nextNode == -1) {
            // no previous and no next entry
            return;
        }

        if (prevNode != -1) {
            prevKind = (short) ((prevNode & ~0xffff) >> 16);
            prevIndex = (short) (prevNode & 0xffff);

            switch (prevKind)
            {
                case 1:
                case 2:
                    entities[prevIndex * 24 + 5] = nextNode;
                    break;
                case 3:
                    mapSprites[prevIndex * 9 + 5] = nextNode;
                    break;
                case 4:
                    projectiles[prevIndex * 15 + 5] = nextNode;
                    break;
                case 5:
                    bossParts[bossPartSet][prevIndex * 18 + 4] = nextNode;
                    break;
            }
        }
        else {
            drawListHead = nextNode;
        }

        if (nextNode != -1) {
            nextKind = (short) ((nextNode & ~0xffff) >> 16);
            nextIndex = (short) (nextNode & 0xffff);

            switch (nextKind)
            {
                case 1:
                case 2:
                    entities[nextIndex * 24 + 4] = prevNode;
                    break;
                case 3:
                    mapSprites[nextIndex * 9 + 4] = prevNode;
                    break;
                case 4:
                    projectiles[nextIndex * 15 + 4] = prevNode;
                    break;
                case 5:
                    bossParts[bossPartSet][nextIndex * 18 + 3] =prevNode;
                    break;
            }
        }
    }

    /** Spawns an object of the given type on one of spawnSides: mode 2 a unit, mode 4 a projectile. */
    private static void spawnEntity(int type, int mode, int spawnSides, int angle) {
        int unitSpeed, unit, sprite;

        switch(mode) {
            case 1:
                break;
            case 2:
                unitSpeed = 0x5000;
                if ((levelState[8] & 0x03) == 0) {
                    unitSpeed = -1;
                }
                unit = spawnUnitOfType(type, spawnSides, angle, unitSpeed);
                if (unit >= 0) {
                    entities[unit * 24 + 21] |= 0x0010;
                }
                break;
            case 4:
                sprite = projectileTypes[(type - 1) * 5 + 2];
                pickSpawnPoint(spawnSides, HG.spriteData[sprite * 11 + 4], HG.spriteData[sprite * 11 + 5], bounds);
                int projectileSpeed = -1;
                int removeAction = -1;
                if (type == 2) {
                    projectileSpeed = 140;
                    removeAction = 4;
                }
                spawnProjectile((bounds[0] << 10) / 32 + cameraX, (bounds[1] << 10) / 32 + cameraY, type, -1, angle, 1, projectileSpeed, 5, removeAction);
                break;
        }
    }


    // Applies the cheat matching the typed code; returns whether one matched
    private static boolean applyCheatCode() {
        if (cheatCode == 6023822347658L) {
            if (levelState[1] == 4 && bossIndex >= 0) {
                entities[bossIndex * 24 + 10] = 20480;
                entities[bossIndex * 24 + 21] |= 0x10;
                setCameraTarget(bossIndex);
            }
            endLevel(true);
            return true;
        }
        if (cheatCode == 39798561542L) {
            levelState[6] = -1;
            levelState[17] = -1;
            paused = false;
            endLevel(true);
            return true;
        }
        if (cheatCode == 1505278856L) {
            invincible = !invincible;
            return true;
        }
        if (cheatCode == 1520084856L) {
            if (bossIndex >= 0) {
                int count = bossParts[bossPartSet].length / 18;
                for (int index = 0; index < count; index++) {
                    bossParts[bossPartSet][index * 18 + 7] = 0;
                    bossParts[bossPartSet][index * 18 + 14] |= 0x10;
                }
                return true;
            }
            return true;
        }
        if (cheatCode == 93096139L) {
            eventCountdown = 1;
            return true;
        }
        if (cheatCode == 397749901707L) {
            int value = (short) (playerState[1] & 0xffff) + 50;
            playerState[1] &= ~0xffff;
            playerState[1] |= (short) value & 0xffff;
            return true;
        }
        if (cheatCode == 95005368L) {
            invincible = false;
            entities[11] = 0;
            return true;
        }
        if (cheatCode == 5873080L) {
            if (gameMode == 2) {
                levelState[14] = 30;
                enabledTemplateCount = 9;
                for (int index = 0; index < 9; index++) {
                    templateData[(2 + index) * 17 + 10] |= 1;
                    templateData[(2 + index) * 17 + 11] = 4;
                }
                return true;
            }
            return true;
        }
        if (cheatCode == 94096062L) {
            debugEnabled = !debugEnabled;
            return true;
        }
        // Level select: the third byte of the code picks the level
        if ((cheatCode & 0xffffL) == 44476L) {
            int level = 0;
            switch ((int) (cheatCode & 0xff0000L)) {
                case 5636096:
                    level = 1;
                    break;
                case 5701632:
                    level = 2;
                    break;
                case 5767168:
                    level = 3;
                    break;
                case 5832704:
                    level = 4;
                    break;
                case 5898240:
                    level = 5;
                    break;
                case 5963776:
                    level = 6;
                    break;
                case 6029312:
                    level = 7;
                    break;
                case 6094848:
                    level = 8;
                    break;
                case 6160384:
                    level = 9;
                    break;
                case 6684672:
                    level = 11;
                    break;
                case 6750208:
                    level = 12;
                    break;
                case 6815744:
                    level = 13;
                    break;
                case 6881280:
                    level = 14;
                    break;
                case 6946816:
                    level = 15;
                    break;
                case 7012352:
                    level = 16;
                    break;
                case 7077888:
                    level = 17;
                    break;
                case 7143424:
                    level = 18;
                    break;
                case 7208960:
                    level = 19;
                    break;
                case 7340032:
                    level = 10;
                    break;
                case 7733248:
                    level = 21;
                    break;
                case 7798784:
                    level = 22;
                    break;
                case 7864320:
                    level = 23;
                    break;
                case 7929856:
                    level = 24;
                    break;
                case 7995392:
                    level = 25;
                    break;
                case 8060928:
                    level = 26;
                    break;
                case 8126464:
                    level = 27;
                    break;
                case 8192000:
                    level = 28;
                    break;
                case 8257536:
                    level = 29;
                    break;
                case 8388608:
                    level = 20;
                    break;
                case 8781824:
                    level = 31;
                    break;
                case 8847360:
                    level = 32;
                    break;
                case 9437184:
                    level = 30;
                    break;
                default:
                    break;
            }
            if (level > 0) {
                selectedLevel = level;
                return true;
            }
        }
        return false;
    }

    // Extra speed value for hostiles and their shots while the player's loop (action 5, phase 4) runs
    private static int getLoopSpeedBonus(int actor, int kind) {
        boolean boosted = false;
        if (entities != null) {
            short action = (short) (entities[13] & 0xffff);
            short phase = (short) ((entities[13] & ~0xffff) >> 16);
            boosted = action == 5 && phase == 4;
        }
        if (boosted) {
            switch (kind) {
                case 1:
                case 2:
                    if (isHostile(actor)) {
                        return 200;
                    }
                    break;
                case 3:
                    return 0;
                case 4:
                    if (projectiles[actor * 15 + 8] != 0) {
                        return 200;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    // Adds to the actor's speed value, never letting it drop below 1
    private static void addActorSpeed(int actor, int delta) {
        int speed;
        if ((speed = entities[actor * 24 + 10] + delta) <= 0) {
            speed = 1;
        }
        entities[actor * 24 + 10] = speed;
    }

    private static int stepForSpeed(int speed) {
        if (speed == 0) {
            return 20480;
        }
        return 10240 / speed;
    }

    // Reduces a value by 8% unless the player's action 5 is running
    private static int applySlowdown(int value) {
        if ((short) (entities[13] & 0xffff) == 5) {
            return value;
        }
        return value - value * 8 / 100;
    }

    private static void slowActor(int actor) {
        entities[actor * 24 + 10] = applySlowdown(entities[actor * 24 + 10]);
    }

    private static void moveLeft(int actor, int baseSpeed) {
        int speed = baseSpeed + getLoopSpeedBonus(actor, 2);
        if ((entities[actor * 24 + 0] - cameraX) * 32 >> 10 > screenWidth >> 1) {
            entities[actor * 24 + 0] -= stepForSpeed(speed);
            int screenX;
            if ((screenX = (entities[actor * 24 + 0] - cameraX) * 32 >> 10) < screenWidth >> 1) {
                int correction = ((screenWidth >> 1) - screenX << 10) / 32;
                entities[actor * 24 + 0] += correction;
                return;
            }
        } else {
            entities[actor * 24 + 0] -= stepForSpeed(speed);
            if (entities[actor * 24 + 0] < (HG.spriteData[26] >> 1 << 10) / 32) {
                entities[actor * 24 + 0] = (HG.spriteData[26] >> 1 << 10) / 32;
            }
        }
    }

    private static void moveRight(int actor, int baseSpeed) {
        int speed = baseSpeed + getLoopSpeedBonus(actor, 2);
        if ((entities[actor * 24 + 0] - cameraX) * 32 >> 10 < screenWidth >> 1) {
            entities[actor * 24 + 0] += stepForSpeed(speed);
            int screenX;
            if ((screenX = (entities[actor * 24 + 0] - cameraX) * 32 >> 10) > screenWidth >> 1) {
                int correction = (screenX - (screenWidth >> 1) << 10) / 32;
                entities[actor * 24 + 0] -= correction;
                return;
            }
        } else {
            // Scroll the camera along with the actor
            cameraX += stepForSpeed(speed);
            entities[actor * 24 + 0] += stepForSpeed(speed);
            int scrollLimit = (mapWidth << 10) - (screenWidth << 10) / 32;
            int maxX = (screenWidth - (HG.spriteData[26] >> 1) << 10) / 32 + scrollLimit;
            if (entities[actor * 24 + 0] > maxX) {
                entities[actor * 24 + 0] = maxX;
            }
        }
    }

    // Runs the handler for the actor's current action; the low half of slot 13 is the action, the high half its phase
    private static void updateAction(int actor) {
        short action;
        if ((action = (short) (entities[actor * 24 + 13] & 0xffff)) > 0) {
            short phase = (short) ((entities[actor * 24 + 13] & ~0xffff) >> 16);
            switch (action) {
                case 1:
                    updateBoost(actor, phase);
                    return;
                case 2:
                    updateDash(actor, phase);
                    return;
                case 3:
                    updateSwoop(actor, phase);
                    return;
                case 4:
                    updateClimb(actor, phase);
                    return;
                case 5:
                    updateLoop(actor, phase);
                    return;
                case 6:
                    updateWeave(actor, phase);
                    return;
                case 7:
                case 11:
                    updateStrafe(actor, phase);
                    return;
                case 8:
                    updatePass(actor, phase);
                    return;
                case 9:
                    updateCrash(actor, phase);
                    return;
                case 12:
                    updateHideAndSummon(actor, phase);
                    return;
                case 13:
                    updateRetreat(actor, phase);
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateBoost(int actor, int phase) {
        switch (phase) {
            case 1:
                if (entities[actor * 24 + 13] == 0) {
                    entities[actor * 24 + 15] = 0;
                    entities[actor * 24 + 6] = 0;
                    entities[actor * 24 + 13] = 131073;
                    if (!isHostile(actor)) {
                        addActorSpeed(actor, -10);
                        return;
                    }
                    placeAtSpawnPoint(actor, 512);
                    entities[actor * 24 + 10] = templateData[(entities[actor * 24 + 9] - 1) * 17 + 7];
                    entities[actor * 24 + 6] &= 0xffff;
                    return;
                }
                break;
            case 2:
                {
                    // Rising: the player spends energy each step to keep going up
                    if (actor == 0) {
                        boolean spent = false;
                        int energy;
                        if ((energy = (short) (playerState[15] & 0xffff)) >= 1) {
                            energy--;
                            playerState[15] &= ~0xffff;
                            playerState[15] |= (short) energy & 0xffff;
                            spent = true;
                            HG.playSound(10);
                        }
                        if (!isActionTriggered(0) || !spent) {
                            entities[actor * 24 + 15] = 0;
                            entities[actor * 24 + 13] = 0;
                            addActorSpeed(actor, 10);
                            if (pendingActions[32] > 0) {
                                pendingActions[32]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) {
                                    waitingForActions = false;
                                }
                            }
                            if (playerState[9] == 1) {
                                playerState[9] = 0;
                                if (pendingActions[33] > 0) {
                                    pendingActions[33]--;
                                    pendingActionTotal--;
                                    if (pendingActionTotal <= 0) {
                                        waitingForActions = false;
                                    }
                                }
                                clearMessage();
                                return;
                            }
                            break;
                        }
                    }
                    int step;
                    int ceiling;
                    if (isHostile(actor)) {
                        step = stepForSpeed(entities[actor * 24 + 10] + 20);
                        ceiling = screenHeight - ((3 * HG.spriteData[1303] >> 1) * 3 >> 2)
                                + HG.spriteData[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff) * 11 + 5];
                    } else {
                        step = stepForSpeed(entities[actor * 24 + 10]);
                        ceiling = screenHeight >> 4;
                    }
                    entities[actor * 24 + 1] += step;
                    entities[actor * 24 + 15] += step;
                    int screenY = screenHeight - ((entities[actor * 24 + 1] - cameraY) * 32 >> 10);
                    if (entities[actor * 24 + 15] < (screenHeight >> 1 << 10) / 32 && screenY >= ceiling) {
                        break;
                    }
                    entities[actor * 24 + 15] = 0;
                    if (isHostile(actor)) {
                        entities[actor * 24 + 13] = 196609;
                        entities[actor * 24 + 15] &= ~0xffff;
                        entities[actor * 24 + 15] |= (short) HG.randomBetween(50, 100) & 0xffff;
                        addActorSpeed(actor, 20480);
                        return;
                    }
                    if (screenY < ceiling) {
                        entities[actor * 24 + 1] -= (ceiling - screenY << 10) / 32;
                        return;
                    }
                    break;
                }
            case 3:
                {
                    short timer = (short) (entities[actor * 24 + 15] & 0xffff);
                    entities[actor * 24 + 15] &= ~0xffff;
                    entities[actor * 24 + 15] |= (short) (timer - 1) & 0xffff;
                    if ((short) ((entities[actor * 24 + 15] & ~0xffff) >> 16) > 0) {
                        short delay = (short) ((entities[actor * 24 + 15] & ~0xffff) >> 16);
                        entities[actor * 24 + 15] &= 0xffff;
                        entities[actor * 24 + 15] |= (short) (delay - 1) << 16 & ~0xffff;
                    }
                    if ((short) (entities[actor * 24 + 6] & 0xffff) == 270 && entities[actor * 24 + 0] <= entities[0]
                            || (short) (entities[actor * 24 + 6] & 0xffff) == 90 && entities[actor * 24 + 0] >= entities[0]) {
                        entities[actor * 24 + 10] = 20480;
                        entities[actor * 24 + 15] &= 0xffff;
                        entities[actor * 24 + 15] |= 0xf0000;
                        entities[actor * 24 + 6] &= ~0xffff;
                    }
                    if (entities[actor * 24 + 1] > entities[1] && (short) (entities[13] & 0xffff) != 4) {
                        entities[actor * 24 + 15] = 0;
                        entities[actor * 24 + 13] = 0;
                        entities[actor * 24 + 10] = 20480;
                        return;
                    }
                    // Turn towards the player
                    if ((short) ((entities[actor * 24 + 15] & ~0xffff) >> 16) <= 0 && entities[actor * 24 + 1] < entities[1]) {
                        if (entities[actor * 24 + 0] - entities[0] < -512) {
                            entities[actor * 24 + 6] &= ~0xffff;
                            entities[actor * 24 + 6] |= 0x5a;
                            entities[actor * 24 + 15] &= 0xffff;
                            entities[actor * 24 + 15] |= 0xffff0000;
                            entities[actor * 24 + 10] = templateData[(entities[actor * 24 + 9] - 1) * 17 + 7];
                        } else if (entities[actor * 24 + 0] - entities[0] >= 512) {
                            entities[actor * 24 + 6] &= ~0xffff;
                            entities[actor * 24 + 6] |= 0x10e;
                            entities[actor * 24 + 15] &= 0xffff;
                            entities[actor * 24 + 15] |= 0xffff0000;
                            entities[actor * 24 + 10] = templateData[(entities[actor * 24 + 9] - 1) * 17 + 7];
                        }
                    }
                    if ((short) (entities[actor * 24 + 15] & 0xffff) == 0) {
                        entities[actor * 24 + 13] = 262145;
                        entities[actor * 24 + 6] = 180;
                        if (entities[actor * 24 + 10] >= 20480) {
                            addActorSpeed(actor, -20380);
                            return;
                        }
                        addActorSpeed(actor, 100);
                        return;
                    }
                    break;
                }
            case 4:
                if (!isOnScreen(actor)) {
                    entities[actor * 24 + 15] = 0;
                    entities[actor * 24 + 13] = 0;
                    if (isHostile(actor)) {
                        entities[actor * 24 + 10] = 20480;
                        return;
                    }
                    addActorSpeed(actor, -100);
                }
                break;
            default:
                break;
        }
    }

    // Phase 1 dashes one way, phase 2 the other; both then run phase 3
    private static void updateDash(int actor, int phase) {
        switch (phase) {
            case 1:
            case 2:
                if (entities[actor * 24 + 13] == 0) {
                    if (actor == 0) {
                        int energy;
                        if ((energy = (short) (playerState[15] & 0xffff)) < 5) {
                            return;
                        }
                        energy -= 5;
                        playerState[15] &= ~0xffff;
                        playerState[15] |= (short) energy & 0xffff;
                        HG.playSound(11);
                    }
                    entities[actor * 24 + 19] = (short) (byte) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 12] >> 16 & 0xff) & 0xffff
                            | (short) (getFrameCount((byte) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 12] >> 16 & 0xff)) - 1) << 16 & ~0xffff;
                    int direction = 1;
                    if (phase == 2) {
                        entities[19] = (short) ((byte) (templateData[(entities[actor * 24 + 9] - 1) * 17 + 12] >> 16 & 0xff) + 1) & 0xffff;
                        direction = -1;
                    }
                    short animation = (short) (entities[actor * 24 + 19] & 0xffff);
                    int frameSetIndex = HG.animTable[animation * 2 + 1];
                    int duration = direction * HG.animFrames[frameSetIndex].length;
                    entities[actor * 24 + 15] = duration;
                    entities[actor * 24 + 13] = 196610;
                    return;
                }
                break;
            case 3:
                {
                    boolean done = false;
                    if (entities[actor * 24 + 15] > 0) {
                        moveLeft(actor, 20);
                        entities[actor * 24 + 15]--;
                        if (entities[actor * 24 + 15] <= 0) {
                            done = true;
                        }
                    } else if (entities[actor * 24 + 15] < 0) {
                        entities[actor * 24 + 15]++;
                        moveRight(actor, 20);
                        if (entities[actor * 24 + 15] >= 0) {
                            done = true;
                        }
                    }
                    if (done) {
                        entities[actor * 24 + 13] = 0;
                        if (pendingActions[32] > 0) {
                            pendingActions[32]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) {
                                waitingForActions = false;
                            }
                        }
                        if (actor == 0 && playerState[9] == 2) {
                            playerState[9] = 0;
                            if (pendingActions[33] > 0) {
                                pendingActions[33]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) {
                                    waitingForActions = false;
                                }
                            }
                            clearMessage();
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void updateSwoop(int actor, int phase) {
        switch (phase) {
            case 1:
                if (entities[actor * 24 + 13] == 0 && actor == 0) {
                    int energy;
                    if ((energy = (short) (playerState[15] & 0xffff)) >= 5) {
                        energy -= 5;
                        playerState[15] &= ~0xffff;
                        playerState[15] |= (short) energy & 0xffff;
                        HG.playSound(8);
                        entities[actor * 24 + 18] = 1;
                        entities[19] = (short) (byte) (templateData[(entities[9] - 1) * 17 + 13] & 0xff) & 0xffff;
                        entities[actor * 24 + 15] = getFrameCount((byte) (templateData[(entities[9] - 1) * 17 + 13] & 0xff));
                        entities[actor * 24 + 13] = 131075;
                        playerState[3] &= 0xffff;
                        playerState[3] |= 0x780000;
                        setCameraTarget(-1);
                        return;
                    }
                    return;
                }
                break;
            case 2:
                entities[actor * 24 + 15]--;
                if (entities[actor * 24 + 15] < 0) {
                    entities[actor * 24 + 13] = 196611;
                    entities[actor * 24 + 15] = 0;
                    entities[19] = (short) ((byte) (templateData[(entities[9] - 1) * 17 + 13] & 0xff) + 1) & 0xffff;
                    return;
                }
                break;
            case 3:
                entities[actor * 24 + 15]++;
                if (entities[actor * 24 + 15] >= 2) {
                    entities[actor * 24 + 13] = 262147;
                    int frames = getFrameCount((byte) (templateData[(entities[9] - 1) * 17 + 13] & 0xff) + 2);
                    entities[actor * 24 + 15] = frames;
                    entities[19] = (short) ((byte) (templateData[(entities[9] - 1) * 17 + 13] & 0xff) + 2) & 0xffff;
                    return;
                }
                break;
            case 4:
                entities[actor * 24 + 15]--;
                if (entities[actor * 24 + 15] < 0) {
                    entities[actor * 24 + 13] = 0;
                    entities[actor * 24 + 18] = 2;
                    entities[actor * 24 + 15] = 0;
                    if (pendingActions[32] > 0) {
                        pendingActions[32]--;
                        pendingActionTotal--;
                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }
                    if (actor == 0) {
                        playerState[3] &= 0xffff;
                        setCameraTarget(0);
                        if (playerState[9] == 3) {
                            playerState[9] = 0;
                            if (pendingActions[33] > 0) {
                                pendingActions[33]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) {
                                    waitingForActions = false;
                                }
                            }
                            clearMessage();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }


    private static void updateClimb(int unit, int phase) {
        switch (phase) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    if (unit != 0) {
                        return;
                    }
                    int energy = (short) (playerState[15] & 0xFFFF);
                    if (energy >= 25) {
                        energy -= 25;
                        playerState[15] &= ~0xFFFF;
                        playerState[15] |= (short) energy & 0xFFFF;

                        entities[unit * 24 + 18] = 3;
                        entities[unit * 24 + 19] = (short) (byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) & 0xFFFF;
                        entities[unit * 24 + 15] = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF));
                        entities[unit * 24 + 13] = 131076;
                        cloudsStarted = false;
                        playerState[3] &= 0xFFFF;
                        playerState[3] |= 0x140000;
                        setCameraTarget(-1);
                        if ((levelState[8] & 0x80) == 0) {
                            cloudsStarted = true;
                            startClouds(true);
                        }
                        HG.playSound(9);
                    }
                }
                break;
            case 2:
                if (unit == 0) {
                    if ((short) ((playerState[3] & 0xFFFF0000) >> 16) == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0xffec0000;
                    }
                    int nf = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF)) - 2;
                    if (nf == entities[unit * 24 + 15]) {
                        playerState[3] &= 0xFFFF;
                    }
                }
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] < 0) {
                    entities[unit * 24 + 13] = 196612;
                    entities[unit * 24 + 15] = 0;
                    entities[19] = (short) ((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) + 1) & 0xFFFF;
                    if (unit == 0) {
                        playerState[3] &= 65535;
                    }
                }
                break;
            case 3:
                if (!isHostile(unit)) {
                    cameraY -= 0x800 + stepForSpeed(140);
                    if (entities[unit * 24 + 15] == 1) {
                        setCameraTarget(0);
                    }
                }
                entities[unit * 24 + 1] -= 0x800 + stepForSpeed(140);
                entities[unit * 24 + 15]++;
                if (entities[unit * 24 + 15] >= 5) {
                    entities[19] = (short) ((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) + 2) & 0xFFFF;
                    int nf = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) + 2);
                    entities[unit * 24 + 15] = nf;
                    entities[unit * 24 + 13] = 262148;
                    if (unit == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0xffec0000;
                        if (cloudsStarted) {
                            stopClouds();
                        }
                    }
                }
                break;
            case 4:
                if (unit == 0) {
                    int nf = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF)) - 2;
                    if (nf == entities[unit * 24 + 15]) {
                        playerState[3] &= 0xFFFF;
                    }
                }
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] < 0) {
                    entities[unit * 24 + 13] = 0;
                    entities[unit * 24 + 18] = 2;
                    entities[unit * 24 + 15] = 0;
                    if (cloudsStarted) {
                        clearClouds();
                    }
                    resetFlaggedUnits();
                    if (pendingActions[32] > 0) {
                        pendingActions[32]--;
                        pendingActionTotal--;
                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }
                    if (unit == 0 && playerState[9] == 4) {
                        playerState[9] = 0;
                        if (pendingActions[33] > 0) {
                            pendingActions[33]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) {
                                waitingForActions = false;
                            }
                        }
                        clearMessage();
                    }
                }
                break;
        }
    }

    private static void updateRetreat(int unit, int phase) {
        switch (phase) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = HG.randomBetween(20, 50);
                    entities[unit * 24 + 13] = 131085;
                    entities[unit * 24 + 10] = 0x8c;
                    entities[unit * 24 + 6] &= ~0xFFFF;
                }
                break;
            case 2:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    entities[unit * 24 + 10] = (templateData[(entities[unit * 24 + 9] - 1) * 17 + 7] * 150) / 100;
                    entities[unit * 24 + 13] = 196621;
                }
                break;
            case 3:
                if (!isUnitOnScreen(unit, 2)) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                    entities[unit * 24 + 10] = 0x5000;
                    entities[unit * 24 + 0] = -0x1400;
                }
                break;
        }
    }

    private static void updateLoop(int unit, int phase) {
        switch (phase) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    if (unit != 0) {
                        return;
                    }
                    int energy = (short) (playerState[15] & 0xFFFF);
                    if (energy >= 25) {
                        energy -= 25;
                        playerState[15] &= ~0xFFFF;
                        playerState[15] |= (short) energy & 0xFFFF;

                        entities[unit * 24 + 19] = (short) (byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 12] >> 24 & 0xFF) & 0xFFFF;
                        entities[unit * 24 + 15] = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 12] >> 24 & 0xFF));
                        entities[unit * 24 + 13] = 131077;
                        playerState[3] &= 0xFFFF;
                        playerState[3] |= 0xff880000;
                        setCameraTarget(-1);
                        HG.playSound(12);
                    }
                }
                break;
            case 2:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] < 0) {
                    entities[unit * 24 + 13] = 196613;
                    entities[unit * 24 + 18] = 3;
                    entities[unit * 24 + 19] = (short) ((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 12] >> 24 & 0xFF) + 1) & 0xFFFF;
                    entities[unit * 24 + 15] = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 12] >> 24 & 0xFF) + 1);
                    if (unit == 0) {
                        playerState[3] &= 0xFFFF;
                        playerState[3] |= 0x500000;
                        setCameraTarget(-1);
                    }
                }
                break;
            case 3:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] < 0) {
                    entities[unit * 24 + 13] = 262149;
                    entities[unit * 24 + 18] = 2;
                    entities[unit * 24 + 15] = 0;
                    if (unit == 0) {
                        playerState[3] &= 0xFFFF;
                        setCameraTarget(0);
                    }
                }
                break;
            case 4:
                entities[unit * 24 + 15]++;
                if (entities[unit * 24 + 15] >= 50) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                    if (pendingActions[32] > 0) {
                        pendingActions[32]--;
                        pendingActionTotal--;
                        if (pendingActionTotal <= 0) {
                            waitingForActions = false;
                        }
                    }
                    if (unit == 0 && playerState[9] == 5) {
                        playerState[9] = 0;
                        if (pendingActions[33] > 0) {
                            pendingActions[33]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) {
                                waitingForActions = false;
                            }
                        }
                        clearMessage();
                    }
                }
                break;
        }
    }

    private static void updateStrafe(int unit, int phase) {
        switch (phase) {
            case 1:
            case 6:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = HG.randomBetween(20, 50);
                    entities[unit * 24 + 0] = -0x1400;
                    entities[unit * 24 + 13] = 131079;
                    if (phase == 6) {
                        entities[unit * 24 + 13] = 458763;
                    }
                }
                break;
            case 2:
            case 7:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    placeAtSpawnPoint(unit, 256);
                    entities[unit * 24 + 6] = 0xB400B4;
                    if (phase == 7) {
                        entities[unit * 24 + 6] = 0xB4;
                    }
                    entities[unit * 24 + 13] &= 0xFFFF;
                    entities[unit * 24 + 13] |= 0x30000;
                    entities[unit * 24 + 10] = templateData[(entities[unit * 24 + 9] - 1) * 17 + 7];
                }
                break;
            case 3:
                int dist = (entities[unit * 24 + 1] - entities[1]) * 32 >> 10;
                if (dist <= (screenHeight * 2) / 3) {
                    entities[unit * 24 + 13] &= 0xFFFF;
                    entities[unit * 24 + 13] |= 0x40000;
                    entities[unit * 24 + 15] = HG.randomBetween(100, 200);
                    if (HG.random(2) == 0) {
                        entities[unit * 24 + 6] &= ~0xFFFF;
                        entities[unit * 24 + 6] |= 0x5a;
                    } else {
                        entities[unit * 24 + 6] &= ~0xFFFF;
                        entities[unit * 24 + 6] |= 0x10e;
                    }
                }
                break;
            case 4:
                entities[unit * 24 + 15]--;
                int exitMargin = (screenHeight + HG.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] << 10)
                        / 32;
                if (entities[unit * 24 + 15] == 0 || entities[unit * 24 + 1] > cameraY + exitMargin) {
                    int angle = HG.randomBetween(-20, 20);
                    if (angle < 0) {
                        angle += 360;
                    }
                    entities[unit * 24 + 6] &= ~0xFFFF;
                    entities[unit * 24 + 6] |= (short) angle & 0xFFFF;
                    entities[unit * 24 + 13] &= 0xFFFF;
                    entities[unit * 24 + 13] |= 0x50000;
                    break;
                }
                dist = (entities[unit * 24 + 1] - entities[1]) * 32 >> 10;
                if (dist != (screenHeight * 2) / 3) {
                    entities[unit * 24 + 1] = entities[1] + (((screenHeight * 2) / 3 << 10) / 32);
                }
                int posX = entities[unit * 24 + 0] >> 10;
                if (entities[unit * 24 + 15] % HG.randomBetween(5, 15) == 0 || posX < 0 || posX > mapWidth) {
                    if (posX < mapWidth >> 1) {
                        entities[unit * 24 + 6] &= ~0xFFFF;
                        entities[unit * 24 + 6] |= 0x5a;
                    } else {
                        entities[unit * 24 + 6] &= ~0xFFFF;
                        entities[unit * 24 + 6] |= 0x10e;
                    }
                    break;
                }
                break;
            case 5:
                int topExitY = cameraY + (screenHeight + HG.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] << 10)
                        / 32;
                if (entities[unit * 24 + 1] > topExitY) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                }
                break;
        }
    }

    private static void updatePass(int unit, int phase) {
        switch (phase) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = HG.randomBetween(20, 50);
                    entities[unit * 24 + 13] = 131080;
                    entities[unit * 24 + 0] = -0x1400;
                }
                break;
            case 2:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    placeAtSpawnPoint(unit, 256);
                    entities[unit * 24 + 6] = 0xB400B4;
                    entities[unit * 24 + 13] = 196616;
                    entities[unit * 24 + 10] = templateData[(entities[unit * 24 + 9] - 1) * 17 + 7];
                }
                break;
            case 3:
                if (entities[unit * 24 + 1] < cameraY) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                }
                break;
        }
    }

    private static void updateWeave(int unit, int phase) {
        switch (phase) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = HG.randomBetween(20, 50);
                    entities[unit * 24 + 13] = 131078;
                    entities[unit * 24 + 0] = -0x1400;
                }
                break;
            case 2:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    placeAtSpawnPoint(unit, 3);
                    entities[unit * 24 + 6] = 0xB400B4;
                    entities[unit * 24 + 13] = 196614;
                    entities[unit * 24 + 15] = 0;
                }
                break;
            case 3:
                if (entities[unit * 24 + 1] < cameraY) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                } else {
                    int sway = HG.angleX(entities[unit * 24 + 15]) / 30;
                    entities[unit * 24 + 15] += 20;
                    if (entities[unit * 24 + 15] > 360) {
                        entities[unit * 24 + 15] -= 360;
                    }
                    rotateOffset((sway << 10) / 32, 0, (short) (entities[unit * 24 + 6] & 0xFFFF), offset);

                    entities[unit * 24 + 0] += offset[0];
                    entities[unit * 24 + 1] += offset[1];
                }
                break;
        }
    }

    private static void updateCrash(int unit, int phase) {
        switch (phase) {
            case 1:
                if ((short) (entities[unit * 24 + 13] & 0xFFFF) == 9) {
                    return;
                }
                int shouldFire = 0;
                short heading = (short) (entities[unit * 24 + 6] & 0xFFFF);
                int nextStage = 2;
                byte crashAnim = (byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 16 & 0xFF);
                if (crashAnim >= 0 && heading >= 0xA5 && heading <= 0xCD && entities[unit * 24 + 10] < 0x5000) {
                    shouldFire = 1;
                }

                if (shouldFire != 0) {
                    nextStage = HG.randomBetween(2, 4);
                }
                entities[unit * 24 + 13] = nextStage << 16 & 0xffff0000 | 9;
                if (nextStage == 3 || nextStage == 4) {
                    HG.playSound(5);
                    entities[unit * 24 + 19] = (short) crashAnim & 0xFFFF;
                    entities[unit * 24 + 15] = getFrameCount(crashAnim);
                    entities[unit * 24 + 17] = 0;
                    entities[unit * 24 + 17] &= 65535;
                    entities[unit * 24 + 17] |= ((short) HG.randomBetween(-2, 2) << 16) & 0xffff0000;
                    entities[unit * 24 + 21] &= ~0xFF00;
                    entities[unit * 24 + 21] |= 0x800;
                    computeBounds(unit, 2, bounds);
                    spawnProjectile(bounds[0], bounds[3], 12, -1, HG.randomBetween(230, 240), 1, -1, entities[unit * 24 + 2] - 1, -1);
                } else if (nextStage == 2) {
                    HG.playSound(4);
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 17] = 0;
                    entities[unit * 24 + 19] = -1;
                    entities[unit * 24 + 14] = -1;
                    int spawnY = (entities[unit * 24 + 1] - ((HG.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4]
                            << 10) >> 1) / 32);
                    spawnProjectile(entities[unit * 24 + 0], spawnY, 0, unit, heading, 1, -1, entities[unit * 24 + 2] + 1, 3);
                    // spread extra spawns evenly around the full circle
                    int count = HG.randomBetween(2, 6);
                    int arc = 360 / count;
                    int start = 0;
                    for (int i = 0; i < count; i++) {
                        spawnProjectile(entities[unit * 24 + 0], spawnY, HG.randomBetween(13, 17), unit, HG.randomBetween(start, start + arc), 1, -1, entities[unit * 24 + 2]
                                + 1, -1);
                        start += arc;
                    }
                }
                break;
            case 2:
                entities[unit * 24 + 15]++;
                if (entities[unit * 24 + 15] == 1) {
                    entities[unit * 24 + 13] = 327689;
                }
                break;
            case 3:
                if (entities[unit * 24 + 10] == 0x5000) {
                    entities[unit * 24 + 13] = -1;
                    updateCrash(unit, 1);
                } else {
                    entities[unit * 24 + 15]--;
                    slowActor(unit);
                    if (entities[unit * 24 + 15] <= 0) {
                        entities[unit * 24 + 13] = 196617;
                        entities[unit * 24 + 19] = (short) (byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 16 & 0xFF) & 0xFFFF;
                        entities[unit * 24 + 15] = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 16 & 0xFF));
                    }
                }
                break;
            case 4:
                if (entities[unit * 24 + 10] == 0x5000) {
                    entities[unit * 24 + 13] = -1;
                    updateCrash(unit, 1);
                } else {
                    entities[unit * 24 + 15]--;
                    slowActor(unit);
                    if (entities[unit * 24 + 15] <= 0) {
                        if (HG.random(100) < 30) {
                            HG.playSound(4);
                            entities[unit * 24 + 13] = 131081;
                            entities[unit * 24 + 15] = 0;
                            entities[unit * 24 + 17] = 0;
                            int spawnY = (entities[unit * 24 + 1] - ((HG.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF)
                                    * 11 + 4] << 10) >> 1) / 32);
                            spawnProjectile(entities[unit * 24 + 0], spawnY, 0, unit, (short) (entities[unit * 24 + 6] & 0xFFFF), 1, -1, entities[unit * 24 + 2] + 1, 3);
                            int count = HG.randomBetween(3, 8);
                            int arc = 360 / count;
                            int start = 0;
                            for (int i = 0; i < count; i++) {
                                spawnProjectile(entities[unit * 24 + 0], spawnY, HG.randomBetween(13, 17), unit, HG.randomBetween(start, start + arc), 1, -1, entities[unit * 24 + 2]
                                        + 1, -1);
                                start += arc;
                            }
                        } else {
                            entities[unit * 24 + 13] = 196617;
                            entities[unit * 24 + 19] = (short) (byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 16 & 0xFF) & 0xFFFF;
                            entities[unit * 24 + 15] = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 16 & 0xFF));
                        }
                    }
                }
                break;
            case 5:
                killUnit(unit);
                break;
        }
    }


   private static void updateHideAndSummon(int entity, int phase)
   {
      // the state word keeps the stage in its high half
      switch(phase)
      {
      case 1:
         if(entities[entity * 24 + 13] == 0)
         {
            entities[entity * 24 + 15] = HG.randomBetween(20, 50);
            entities[entity * 24 + 0] = -5120;
            entities[entity * 24 + 13] = 131084;
            return;
         }
         break;
      case 2:
         entities[entity * 24 + 15]--;
         if(entities[entity * 24 + 15] == 0)
         {
            entities[entity * 24 + 13] = 196620;
            return;
         }
         break;
      case 3:
         {
            spawnNextWave();
            entities[entity * 24 + 13] = 262156;
            return;
         }
      case 4:
         if(lastActiveCount == 0)
         {
            entities[entity * 24 + 15] = 0;
            entities[entity * 24 + 13] = 0;
         }
         break;
      default:
         break;
      }
   }

   private static int spawnProjectile(int x, int y, int type, int owner, int angle, int count, int speed, int depth, int removeAction)
   {
      int slot = -1;
      for(int n = 0; n < count; n++)
      {
         for(int i = 0; i < 150; i++)
         {
            if(projectiles[i * 15 + 7] == 0)
            {
               slot = i;
               break;
            }
         }
         if(slot >= 0)
         {
            // delayed shots are stored relative to their owner
            if(n != 0 && owner != -1)
            {
               projectiles[slot * 15 + 0] = x - entities[owner * 24 + 0];
               projectiles[slot * 15 + 1] = y - entities[owner * 24 + 1];
            }
            else
            {
               projectiles[slot * 15 + 0] = x;
               projectiles[slot * 15 + 1] = y;
            }
            projectiles[slot * 15 + 6] = angle;
            projectiles[slot * 15 + 7] = type + 1;
            projectiles[slot * 15 + 8] = owner;
            projectiles[slot * 15 + 9] = projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 0];
            projectiles[slot * 15 + 10] = projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 3] * n;
            projectiles[slot * 15 + 11] = 0;
            projectiles[slot * 15 + 2] = depth;
            projectiles[slot * 15 + 3] = 4;
            projectiles[slot * 15 + 4] = -1;
            projectiles[slot * 15 + 5] = -1;
            linkObjectList(slot, 4);
            if(speed == -1)
            {
               projectiles[slot * 15 + 12] = projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 1];
            }
            else
            {
               projectiles[slot * 15 + 12] = speed;
            }
            projectiles[slot * 15 + 13] = removeAction;
            short frameCount;
            if((frameCount = HG.spriteData[projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 2] * 11 + 1]) > 1)
            {
               projectiles[slot * 15 + 11] = -1;
            }
            if(projectiles[slot * 15 + 9] < 0)
            {
               if(frameCount > 1 && projectiles[slot * 15 + 9] != -2)
               {
                  projectiles[slot * 15 + 9] = frameCount * 2;
               }
               else
               {
                  // 9999 means the projectile lives until it leaves
                  projectiles[slot * 15 + 9] = 9999;
               }
            }
         }
      }
      return slot;
   }

   private static void updateProjectiles()
   {
      for(int p = 0; p < 150; p++)
      {
         if(projectiles[p * 15 + 7] > 0)
         {
            if(projectiles[p * 15 + 8] >= 0 && entities[projectiles[p * 15 + 8] * 24 + 9] == 0)
            {
               projectiles[p * 15 + 8] = -1;
            }
            if(projectiles[p * 15 + 10] > 0)
            {
               projectiles[p * 15 + 10]--;
               if(projectiles[p * 15 + 10] == 0 && projectiles[p * 15 + 8] >= 0)
               {
                  projectiles[p * 15 + 0] += entities[projectiles[p * 15 + 8] * 24 + 0];
                  projectiles[p * 15 + 1] += entities[projectiles[p * 15 + 8] * 24 + 1];
               }
            }
            else
            {
               if(HG.spriteData[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 1] > 1 && frameCounter % 2 == 0)
               {
                  projectiles[p * 15 + 11]++;
                  if(projectiles[p * 15 + 11] >= HG.spriteData[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 1])
                  {
                     projectiles[p * 15 + 11] = 0;
                  }
               }
               int prevX = projectiles[p * 15 + 0];
               int prevY = projectiles[p * 15 + 1];
               if(projectiles[p * 15 + 9] != 9999)
               {
                  projectiles[p * 15 + 9]--;
               }
               else if(!isUnitVisible(p, 4))
               {
                  projectiles[p * 15 + 9] = 0;
               }
               if(projectiles[p * 15 + 9] <= 0)
               {
                  removeProjectile(p);
               }
               else
               {
                  int speed;
                  if((speed = projectiles[p * 15 + 12]) == 0)
                  {
                     if(projectiles[p * 15 + 8] >= 0)
                     {
                        if(projectiles[p * 15 + 7] == 1)
                        {
                           speed = templateData[(entities[projectiles[p * 15 + 8] * 24 + 9] - 1) * 17 + 7];
                        }
                        else
                        {
                           speed = -templateData[(entities[projectiles[p * 15 + 8] * 24 + 9] - 1) * 17 + 7];
                        }
                     }
                     else
                     {
                        speed = 140;
                     }
                  }
                  if(projectiles[p * 15 + 7] == 28)
                  {
                     projectiles[p * 15 + 12] -= speed * 8 / 100;
                  }
                  int moveSpeed = speed + getLoopSpeedBonus(p, 4);
                  // types 32 and 33 are beams that grow from their owner
                  if(projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33)
                  {
                     offsetPosition(projectiles[p * 15 + 0], projectiles[p * 15 + 1], projectiles[p * 15 + 6], moveSpeed, offset);
                     projectiles[p * 15 + 0] = offset[0];
                     projectiles[p * 15 + 1] = offset[1];
                  }
                  else
                  {
                     prevY = stepForSpeed(projectiles[p * 15 + 12]) * (projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 0] - projectiles[p * 15 + 9]);
                  }
                  if(projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4] > 0)
                  {
                     int minX;
                     int maxX;
                     if(prevX < projectiles[p * 15 + 0])
                     {
                        minX = prevX;
                        maxX = projectiles[p * 15 + 0] + (HG.spriteData[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
                     }
                     else
                     {
                        minX = projectiles[p * 15 + 0];
                        maxX = prevX + (HG.spriteData[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
                     }
                     int minY;
                     int maxY;
                     if(prevY < projectiles[p * 15 + 1])
                     {
                        minY = prevY;
                        maxY = projectiles[p * 15 + 1] + (HG.spriteData[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 5] << 10) / 32;
                     }
                     else
                     {
                        minY = projectiles[p * 15 + 1];
                        maxY = prevY + (HG.spriteData[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 5] << 10) / 32;
                     }
                     int ownerIsEnemy = 0;
                     if(projectiles[p * 15 + 8] >= 0 && isHostile(projectiles[p * 15 + 8]))
                     {
                        ownerIsEnemy = 1;
                     }
                     short playerAction = (short)(entities[13] & 0xffff);
                     for(int target = 0; target < 20; target++)
                     {
                        int targetHeld;
                        if(target != projectiles[p * 15 + 8] && entities[target * 24 + 9] > 0 && entities[target * 24 + 11] > 0
                              && (projectiles[p * 15 + 7] == 32 || projectiles[p * 15 + 7] == 33 || frameCounter % 2 == 0)
                              && ((targetHeld = levelState[1] == 2 && levelState[4] == target ? 1 : 0) == 0 || projectiles[p * 15 + 8] != 0)
                              && (target != 0 || playerAction != 3 && playerAction != 4))
                        {
                           boolean targetIsEnemy = isHostile(target);
                           if(((ownerIsEnemy == 0 || !targetIsEnemy) && (ownerIsEnemy != 0 || targetIsEnemy) || projectiles[p * 15 + 8] < 0)
                                 && (projectiles[p * 15 + 7] != 3 || target <= 0))
                           {
                              short spriteId = (short)(templateData[(entities[target * 24 + 9] - 1) * 17 + 0] & 0xffff);
                              short spriteWidth = HG.spriteData[spriteId * 11 + 4];
                              short spriteHeight = HG.spriteData[spriteId * 11 + 5];
                              int left = entities[target * 24 + 0] - ((spriteWidth << 10) / 32 >> 1);
                              int bottom = entities[target * 24 + 1] - ((spriteHeight << 10) / 32 >> 1);
                              // targets with flag 8 are hit through their map objects
                              if((entities[target * 24 + 21] & 8) == 8)
                              {
                                 int objectCount = bossParts[bossPartSet].length / 18;
                                 for(int obj = 0; obj < objectCount; obj++)
                                 {
                                    if(lineHitsObject(minX, minY, maxX, maxY, left, bottom, obj, target))
                                    {
                                       bossParts[bossPartSet][obj * 18 + 7] -= projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                       bossParts[bossPartSet][obj * 18 + 14] |= 0x20;
                                       removeProjectile(p);
                                       break;
                                    }
                                 }
                                 if(projectiles[p * 15 + 7] == 0) break;
                                 continue;
                              }
                              boolean hit;
                              if(projectiles[p * 15 + 7] != 28 && projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33
                                    && projectiles[p * 15 + 7] != 3)
                              {
                                 hit = lineIntersectsRect(minX, minY, maxX, maxY, left, bottom, (spriteWidth << 10) / 32, (spriteHeight << 10) / 32);
                              }
                              else
                              {
                                 hit = unitsOverlap(p, 4, target, 2);
                              }
                              if(hit)
                              {
                                 if(projectiles[p * 15 + 7] == 3)
                                 {
                                    grantRewardBonus();
                                 }
                                 else
                                 {
                                    entities[target * 24 + 11] -= projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                    if(target == 0)
                                    {
                                       if(projectiles[p * 15 + 7] != 28 && projectiles[p * 15 + 7] != 24)
                                       {
                                          playerState[7] += projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                       }
                                       else
                                       {
                                          playerState[5] = 16;
                                          damageTaken += projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                          if(HG.isOptionOn(3))
                                          {
                                             Display.getDisplay(engine).vibrate(500);
                                          }
                                          spawnProjectile(projectiles[p * 15 + 0], projectiles[p * 15 + 1], 0, -1, 180, 1, 20480, 5, -1);
                                          if(HG.soundSlot(3) >= 0)
                                          {
                                             HG.playSound(3);
                                          }
                                          else
                                          {
                                             HG.playSound(4);
                                          }
                                       }
                                    }
                                    if(entities[target * 24 + 11] <= 0 && projectiles[p * 15 + 8] == 0)
                                    {
                                       playerState[1]++;
                                       if(gameMode == 2)
                                       {
                                          updateProgress();
                                       }
                                    }
                                 }
                                 if(projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33)
                                 {
                                    removeProjectile(p);
                                 }
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private static void drawProjectile(Graphics graphics, int p)
   {
      int offsetX = 0;
      int offsetY = 0;
      if(projectiles[p * 15 + 7] > 0 && projectiles[p * 15 + 10] <= 0)
      {
         if(projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33)
         {
            HG.drawSprite(graphics, (projectiles[p * 15 + 0] - cameraX) * 32 >> 10, screenHeight - ((projectiles[p * 15 + 1] - cameraY) * 32 >> 10),
                  projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2], 0,
                  projectiles[p * 15 + 11] / 2 << 0 | getSectorIndex(projectiles[p * 15 + 6], projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2]) << 4);
         }
         else
         {
            int owner;
            if((owner = projectiles[p * 15 + 8]) >= 0 && entities[owner * 24 + 9] > 0)
            {
               int length = stepForSpeed(projectiles[p * 15 + 12]) * (projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 0] - projectiles[p * 15 + 9]) * 32 >> 10;
               rotateOffset(projectiles[p * 15 + 0], projectiles[p * 15 + 1], (short)((entities[owner * 24 + 6] & ~0xffff) >> 16), offset);
               computeScreenBounds(owner, 2, bounds);
               int beamX = bounds[0] + (bounds[2] - bounds[0] >> 1) + offset[0];
               int beamY = bounds[1] + (bounds[3] - bounds[1] >> 1) - offset[1];
               graphics.setColor(palette[0]);
               HG.resetClip(graphics);
               if(projectiles[p * 15 + 6] > 90 && projectiles[p * 15 + 6] < 270)
               {
                  length *= -1;
               }
               if(projectiles[p * 15 + 7] == 33)
               {
                  // the wide beam grows up to 20 pixels on each side
                  int halfWidth;
                  if((halfWidth = projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 0] - projectiles[p * 15 + 9]) > 20)
                  {
                     halfWidth = 20;
                  }
                  for(int dx = -halfWidth; dx <= halfWidth; dx++)
                  {
                     graphics.drawLine(beamX + dx, beamY, beamX + dx, beamY - length);
                  }
                  graphics.setColor(palette[5]);
                  graphics.drawLine(beamX - halfWidth - 1, beamY, beamX - halfWidth - 1, beamY - length);
                  graphics.drawLine(beamX + halfWidth + 1, beamY, beamX + halfWidth + 1, beamY - length);
                  return;
               }
               graphics.drawLine(beamX - 1, beamY, beamX - 1, beamY - length);
               graphics.drawLine(beamX, beamY, beamX, beamY - length);
               graphics.drawLine(beamX + 1, beamY, beamX + 1, beamY - length);
               graphics.setColor(palette[5]);
               graphics.drawLine(beamX - 2, beamY, beamX - 2, beamY - length);
               graphics.drawLine(beamX + 2, beamY, beamX + 2, beamY - length);
               return;
            }
         }
      }
   }

   private static void loadProjectileTypes(DataInputStream stream) throws IOException
   {
      short blockSize = stream.readShort();
      if(projectileTypes == null)
      {
         projectileTypes = new int[stream.readShort() * 5];
         for(int i = 0; i < projectileTypes.length; i += 5)
         {
            projectileTypes[i + 2] = stream.readShort();
            projectileTypes[i + 0] = stream.readByte();
            projectileTypes[i + 1] = stream.readByte();
            projectileTypes[i + 3] = stream.readByte();
            projectileTypes[i + 4] = stream.readByte();
         }
         return;
      }
      // already loaded: skip the block
      stream.skip(blockSize);
   }

   private static void removeProjectile(int p)
   {
      switch(projectiles[p * 15 + 13])
      {
      case 1:
         if(pendingActions[20] > 0)
         {
            pendingActions[20]--;
            pendingActionTotal--;
            if(pendingActionTotal <= 0)
            {
               waitingForActions = false;
            }
         }
         if(pendingActions[20] == 0)
         {
            HG.stopSound(15);
         }
         break;
      case 2:
         if(pendingActions[24] > 0)
         {
            pendingActions[24]--;
            pendingActionTotal--;
            if(pendingActionTotal <= 0)
            {
               waitingForActions = false;
            }
         }
         break;
      case 3:
         if(capsuleState == 0 && HG.random(100) < levelState[16] && countUnmetRewards() > 0 && (levelState[8] & 3) == 0)
         {
            capsuleState = 1;
         }
         break;
      case 4:
         capsuleState = 0;
         break;
      case 5:
         {
            int spawned = spawnProjectile(projectiles[p * 15 + 0], projectiles[p * 15 + 1], 1, -1, 180, 1, 140, 2, 6);
            projectiles[spawned * 15 + 14] = projectiles[p * 15 + 14];
            break;
         }
      case 6:
         mapObjects[projectiles[p * 15 + 14] * 5 + 0] = 16;
         levelState[4]++;
         break;
      case 7:
         if(pendingActions[18] > 0)
         {
            pendingActions[18]--;
            pendingActionTotal--;
            if(pendingActionTotal <= 0)
            {
               waitingForActions = false;
            }
         }
         break;
      default:
         break;
      }
      unlinkObjectList(p, 4);
      projectiles[p * 15 + 9] = 0;
      projectiles[p * 15 + 7] = 0;
   }

   private static boolean lineIntersectsRect(int x1, int y1, int x2, int y2, int left, int bottom, int width, int height)
   {
      int right = left + width;
      int top = bottom + height;
      // crossing of a vertical edge
      int dx = x2 - x1;
      int offsetX = 0;
      int crossesX = 0;
      if(dx < 0 && right <= x1 && right >= x2)
      {
         offsetX = right - x1;
         crossesX = 1;
      }
      if(dx > 0 && left >= x1 && left <= x2)
      {
         offsetX = left - x1;
         crossesX = 1;
      }
      int crossY;
      if(crossesX != 0 && (crossY = y1 + (int)((long)(y2 - y1) * offsetX / (x2 - x1))) >= bottom && crossY <= top)
      {
         return true;
      }
      // crossing of a horizontal edge
      int dy = y2 - y1;
      int offsetY = 0;
      int crossesY = 0;
      if(dy < 0 && top <= y1 && top >= y2)
      {
         offsetY = top - y1;
         crossesY = 1;
      }
      if(dy > 0 && bottom >= y1 && bottom <= y2)
      {
         offsetY = bottom - y1;
         crossesY = 1;
      }
      int crossX;
      if(crossesY != 0 && (crossX = x1 + (int)((long)(x2 - x1) * offsetY / (y2 - y1))) >= left && crossX <= right)
      {
         return true;
      }
      return false;
   }

   private static boolean lineHitsObject(int x1, int y1, int x2, int y2, int left, int bottom, int obj, int entity)
   {
      int passable = (byte)(bossParts[bossPartSet][obj * 18 + 9] >> 24 & 0xff) > 0 ? 1 : 0;
      int intact = bossParts[bossPartSet][obj * 18 + 7] > 0 ? 1 : 0;
      if(bossParts[bossPartSet][obj * 18 + 13] == 3 && (entities[entity * 24 + 21] & 0x4000000) == 0)
      {
         passable = 1;
      }
      if(passable == 0 && intact != 0)
      {
         int objWidth = bossParts[bossPartSet][obj * 18 + 5];
         int objHeight = bossParts[bossPartSet][obj * 18 + 6];
         short entityAngle = (short)((entities[entity * 24 + 6] & ~0xffff) >> 16);
         int halfWidth = HG.spriteData[(short)(templateData[(entities[entity * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4] >> 1;
         int halfHeight = HG.spriteData[(short)(templateData[(entities[entity * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] >> 1;
         rotateOffset(bossParts[bossPartSet][obj * 18 + 0] + (objWidth >> 1), bossParts[bossPartSet][obj * 18 + 1] + (objHeight >> 1), entityAngle, offset);
         return lineIntersectsRect(x1, y1, x2, y2, left + (offset[0] - (objWidth >> 1) + halfWidth << 10) / 32,
               bottom + (offset[1] - (objHeight >> 1) + halfHeight << 10) / 32, (objWidth << 10) / 32, (objHeight << 10) / 32);
      }
      return false;
   }


	private static int countUnmetRewards() {
		int unmet = 0;
		if ((entities[21] & 0x1000000) == 0) {
			unmet++;
		}
		if (playerState[4] < 4) {
			unmet++;
		}
		if (entities[11] < rankTable[playerState[2]][5]) {
			unmet++;
		}
		if (wingmenAlive < 2 && (levelState[8] & 3) == 0) {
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
		int pick = HG.random(unmet); // random index among the unmet categories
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

		if (entities[11] < rankTable[playerState[2]][5]) {
			if (pick == i) {
				entities[11] = rankTable[playerState[2]][5];
				playerState[6] = 0;
				playerState[7] = 0;
				crackCellMask = 0;
				damageTaken = 0;
				showMessage(160, 0, 40);
				return;
			}
			i++;
		}

		if (wingmenAlive < 2 && (levelState[8] & 3) == 0) {
			if (pick == i) {
				spawnWingman(-1, false);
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
		protectTargetCount = 0;
		if (mapSprites == null) {
			mapSprites = new int[60 * 9];
		} else {
			for (int i = 0; i < 60; i++) {
				mapSprites[i * 9 + 6] = 0;
			}
		}

		int kindCount = spriteKinds.length / 4;
		for (int i = 0; i < kindCount; i++) {
			int tileCols = 0;
			int widthLeft = HG.spriteData[spriteKinds[i * 4 + 0] * 11 + 4];
			while (widthLeft > 0) {
				widthLeft -= 32;
				tileCols++;
			}
			spriteKinds[i * 4 + 1] &= ~0xFFFF;
			spriteKinds[i * 4 + 1] |= (short) tileCols & 0xFFFF;
			int tileRows = 0;
			int heightLeft = HG.spriteData[spriteKinds[i * 4 + 0] * 11 + 5];
			while (heightLeft > 0) {
				heightLeft -= 32;
				tileRows++;
			}
			spriteKinds[i * 4 + 1] &= 0xFFFF;
			spriteKinds[i * 4 + 1] |= (short) tileRows << 16 & ~0xFFFF;
		}

		int objectCount = mapObjects.length / 5;
		for (int i = 0; i < objectCount; i++) {
			if ((spriteKinds[mapObjects[i * 5 + 0] * 4 + 3] & 0x1) == 1) {
				protectTargetCount++;
			}
		}

		for (int y = 0; y < (screenHeight / 32 + 1); y++) {
			spawnEntities(y, 2, false);
		}
	}

	private static void updateWorld(boolean activeSession) {
		int vScroll = stepForSpeed(140 + getLoopSpeedBonus(0, 3));
		int y;

		for (int i = 0; i < 60; i++) {
			if (mapSprites[i * 9 + 6] > 0 && !isUnitVisible(i, 3)) {
				removeSprite(i);
			}
		}

		if (activeSession) {
			switch (levelState[1]) {
			case 3:
				if (entities[18] == 1) {
					for (int i = 0; i < 60; i++) {
						if (mapSprites[i * 9 + 6] == 1 && unitsOverlap(0, 2, i, 3)) {
							levelState[4]++;
							removeSprite(i);
						}
					}
				}
				break;
			}
		}

		y = (((animTick * vScroll + cameraY) + ((screenHeight << 10) / 32)) >> 10) % mapHeight;
		if (lastMapRow >= (((animTick * vScroll + cameraY) + ((screenHeight << 10) / 32)) >> 10)) {
			return;
		} else {
			lastMapRow = (((animTick * vScroll + cameraY) + ((screenHeight << 10) / 32)) >> 10);
		}

		if (activeSession) {
			switch (levelState[1]) {
			case 3:
				if (itemsToSpawn > 0) {
					spawnEntities(lastMapRow, 1, activeSession);
				}
				break;
			}
		}
		spawnEntities(lastMapRow, 2, activeSession);
		spawnEntities(lastMapRow, 14, activeSession);

		if ((levelState[8] & 2048) == 2048) {
			if (y == (mapHeight - 2)) {
				startClouds(false);
				cloudFade = -1;
			} else if (y == 2) {
				stopClouds();
				cloudFade = -1;
			}
		}

		if ((levelState[8] & 128) == 0) {
			if (HG.random(100) <= 25) {
				int spawnY = cameraY + (((((HG.spriteData[1083] * 2) + screenHeight) <<

						10) / 32));
				int projectileType = HG.random(2);
				if (projectileType == 0) {
					projectileType = 28;
				} else {
					projectileType = 30;
				}
				spawnProjectile(HG.randomBetween(0, mapWidth * 1024), spawnY, projectileType, -1, 180, 1, HG.randomBetween(80, 120), 4, -1);
			}
		}
	}

	private static int spawnEntities(int y, int spawnType, boolean activeSession) {
		int type;
		int i;
		int j;
		int obj;
		int d;
		int cloudX;
		int index = -1;

		int row = y % mapHeight; // map row looked up; positions use the unwrapped y
		switch (spawnType) {
		case 1:
			if (lastItemSpawnTick + 100 <= animTick) {
				for (i = 0; i < mapWidth; i++) {
					if (((byte) ((((mapCells[i + (row * mapWidth)]) >> 16) & 0xFF)) == 0x00) && HG.random(100) <= (115)) {
						if ((index = findFreeSprite()) >= 0) {
							mapSprites[index * 9 + 6] = 1;
							mapSprites[index * 9 + 7] = 83;

							mapSprites[index * 9 + 0] = i << 10;
							mapSprites[index * 9 + 1] = (y << 10) + (512);
							mapSprites[index * 9 + 2] = 1;
							mapSprites[index * 9 + 3] = 3;
							mapSprites[index * 9 + 4] = -1;
							mapSprites[index * 9 + 5] = -1;
							linkObjectList(index, 3);
							lastItemSpawnTick = animTick;
							itemsToSpawn--;
							break;
						}
					}
				}
			}
			break;
		case 2:
		case 3:
			for (i = 0; i < mapWidth; i++) {
				for (obj = 0; obj < (mapObjects.length / 5); obj++) {
					if (mapObjects[obj * 5 + 1] == i && mapObjects[obj * 5 + 2] == row) {
						type = mapObjects[obj * 5 + 0];
						if ((index = findFreeSprite()) >= 0) {
							mapSprites[index * 9 + 6] = type;
							mapSprites[index * 9 + 7] = spriteKinds[type * 4 + 0];
							d = ((mapObjects[obj * 5 + 4] << 10) / 32);

							mapSprites[index * 9 + 0] = (512) + (i << 10) - (((((HG.spriteData[(mapSprites[index * 9 + 7]) * 11 + (4)]) >> 1) - (mapObjects[obj * 5 + 3])) << 10) / 32);
							mapSprites[index * 9 + 1] = (y << 10) - (d);
							mapSprites[index * 9 + 2] = 1;
							mapSprites[index * 9 + 3] = 3;
							mapSprites[index * 9 + 4] = -1;
							mapSprites[index * 9 + 5] = -1;
							linkObjectList(index, 3);
							if (activeSession && levelState[3] > 0 && levelState[1] == 1 && (spriteKinds[type * 4 + 3] & 0x1) == 1) {
								computeBounds(index, 3, bounds);
								if ((j = spawnUnit(1, bounds[0] + ((bounds[2] - bounds[0]) >> 1),
										bounds[1] + ((bounds[3] - bounds[1]) >> 1))) >= 0) {
									entities[j * 24 + 12] = (short) index & 0xFFFF
											| (short) obj << 16 & ~0xFFFF;
									levelState[3]--;
								}
							}
						}
					}
				}
			}
			break;
		case 14:
			if ((levelState[8] & 128) == 128) {
				if ((y - lastCloudRow) > 1) {
					d = -(((HG.spriteData[(1071)] >> 1) << 10) / 32);
					if (y % 2 == 0) {
						d = -(((HG.spriteData[(1071)]) << 10) / 32);
					}
					index = -1;
					for (cloudX = d; cloudX < mapWidth * 1024 && (index = findFreeSprite()) >= 0; cloudX += (((HG.spriteData[(1071)] >> 1) + HG.random(30)) << 10) / 32) {
						mapSprites[index * 9 + 6] = 14;
						mapSprites[index * 9 + 7] = 97;

						mapSprites[index * 9 + 0] = cloudX + ((HG.randomBetween(-20, 20) << 10) / 32);
						mapSprites[index * 9 + 1] = (y << 10) + ((HG.randomBetween(-20, 20) << 10) / 32);
						mapSprites[index * 9 + 2] = 2;
						mapSprites[index * 9 + 3] = 3;
						mapSprites[index * 9 + 4] = -1;
						mapSprites[index * 9 + 5] = -1;
						mapSprites[index * 9 + 8] = HG.random(5);
						linkObjectList(index, 3);
					}
					lastCloudRow = y;
				}
			}
			break;
		}
		return index;
	}

	private static void paintSprite(Graphics g, int i) {
		if (mapSprites[i * 9 + 6] > 0 && isUnitOnScreen(i, 3)) {
			short frame;
			short frameCount = HG.spriteData[(mapSprites[i * 9 + 7]) * 11 + (1)];

			if ((mapSprites[i * 9 + 6]) == 14 && cloudFade > mapSprites[i * 9 + 8]) {
				return;
			} else if (frameCount == 1) {
				HG.drawSprite(g, bounds[0], bounds[1], (mapSprites[i * 9 + 7]), 0, 0);
			} else {
				frame = (short) (animTick % frameCount);
				HG.drawSprite(g, bounds[0], bounds[1], (mapSprites[i * 9 + 7]), 0, frame);
			}

			int kind = mapSprites[i * 9 + 6]; // sprite kind, used as index into spriteKinds
			if ((spriteKinds[kind * 4 + 3] & 0x1) == 1 && levelState[1] == 1) {
				frame = (short) (animTick % HG.spriteData[1508]);
				HG.drawSprite(g, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1], 137, 0, frame);
			}
		}
	}

	private static void removeSprite(int i) {
		unlinkObjectList(i, 3);
		if ((mapSprites[i * 9 + 6]) == (1)) {
			itemsGone++;
		}
		mapSprites[i * 9 + 6] = 0;
	}

	private static int findFreeSprite() {
		for (int i = 0; i < 60; i++) {
			if (mapSprites[i * 9 + 6] == 0) {
				return i;
			}
		}
		return -1;
	}

	private static void loadSpriteDefs(DataInputStream dis) throws IOException {
		short dataLength = dis.readShort();

		if (spriteKinds == null) {
			int totalPatrolData = dis.readShort();
			spriteKinds = new int[4 * totalPatrolData];

			for (int i = 0; i < totalPatrolData; i++) {
				spriteKinds[i * 4 + 0] = dis.readShort();
				spriteKinds[i * 4 + 1] = -1;

				spriteKinds[i * 4 + 2] = dis.readByte() + 1;
				spriteKinds[i * 4 + 3] = dis.readByte();
			}
		} else {
			dis.skip(dataLength);
		}
	}

	private static void startClouds(boolean fillScreen) {
		levelState[8] |= 128;
		lastCloudRow = 0;
		if (fillScreen) {
			int length = ((((2048 + stepForSpeed(140)) * 32) >> 10) * (5));
			for (int y = lastMapRow - (((screenHeight + length) / 32 + 1)); y < lastMapRow; y++) {
				spawnEntities(y, 14, false);
			}
		}
		cloudFade = 5;

	}

	private static void stopClouds() {
		levelState[8] -= 128;
	}

	private static void clearClouds() {
		for (int i = 0; i < 60; i++) {
			if (mapSprites[i * 9 + 6] == 0x0e) {
				removeSprite(i);
			}
		}
	}

	private static void updateGameLogic() {
		int i;
		boolean levelRunning = (levelState[8] & 0xC) == (0x4);

		if (levelRunning) {
			if (gameMode == 2) {
				if (activeCount <= 0) {
					spawnNextWave();
				}
			} else if (gameMode == 3) {
				if (bossIndex == -1) {
					setBoss(nextBoss);
					spawnBoss(256, 180, false);
				}
			} else {
				switch (levelState[1]) {
				case 0:
					if ((short) (playerState[1] & 0xffff) >= levelState[3] && activeCount <= 0) {
						endLevel(true);
						return;
					} else if (activeCount <= 0 && (short) (playerState[1] & 0xffff) < levelState[3]) {
						spawnNextWave();
					}
					break;
				case 1:
					int allowedLossPercent = 50;
					if (playerState[16] == 1) {
						allowedLossPercent = 0;
					}
					if (levelState[3] <= 0 && activeCount <= 0) {
						endLevel(true);
					} else if ((protectTargetCount * allowedLossPercent) / 100 < levelState[4]) {
						endLevel(false);
					} else if (activeCount <= 0) {
						spawnNextWave();
					}
					break;
				case 2:
					if (levelState[4] == -1) {
						endLevel(false);
					} else if (levelState[3] <= 0 && activeCount <= 0) {
						endLevel(true);
					} else if (activeCount <= 0) {
						spawnNextWave();
					}
					break;
				case 3:
					if (itemsGone == levelState[3] && activeCount <= 0) {
						if (((levelState[4] * 100) / levelState[3]) >= requiredItemPercent) {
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
						startScript(templateData[i + 9], true);
					}
					break;
				}
			}

			if (eventCountdown <= 0) {
				if (HG.random(100) < levelState[14]) {
					startScript(HG.randomBetween(levelState[12], levelState[13]), false);
				}
				eventCountdown = levelState[15];
			}
			eventCountdown--;
			if (capsuleState == 1) {
				spawnEntity(2, 4, 259, 180);
				capsuleState = 2;
			}
		}

		updateWorld(levelRunning);
	}

	private static void endLevel(boolean win) {
		levelState[8] &= ~0x4;
		pendingActionTotal = 0;
		waitingForActions = false;
		for (int i = 0; i < 35; i++) {
			pendingActions[i] = 0;
		}
		clearScripts();
		if (bossIndex > 0 && (entities[bossIndex * 24 + 21] & 0x80000) == 0) {
			entities[bossIndex * 24 + 21] |= 0x80000;
		}
		if (gameMode == 2 || gameMode == 3) {
			win = true;
		}
		if (win) {
			if (levelState[6] >= 0) {
				startScript(levelState[6], false);
				levelState[8] |= 2;
			} else {
				updateProgress();
				setState(9);
				HG.enterMenu(46);
				HG.menuHistory.removeAllElements();
				HG.menuOpen = true;
			}
		} else {
			if (levelState[17] >= 0) {
				startScript(levelState[17], false);
				levelState[8] |= 2;
			} else {
				setState(9);
				HG.enterMenu(47);
				HG.menuHistory.removeAllElements();
				HG.menuOpen = true;
			}
		}
	}

	public static void advanceLevel() {
		playerState[0]++;
		short levelKills = (short) (playerState[1] & 0xffff);
		short totalKills = (short) ((playerState[1] & ~0xffff) >> 16);
		playerState[1] = (short) (levelKills + totalKills) << 16 & ~0xffff;
		saveGame(2);
		HG.menuOpen = false;
		setState(7);
	}

	public static void resetScore() {
		playerState[1] &= ~(0xffff);
		HG.menuOpen = false;
		setState(7);
	}

	public static void startLevel(boolean firstStart) {
		/* reset player variables */
		drawListHead = -1;
		animTick = 0;
		bossSpawned = false;
		bossIndex = -1;
		capsuleState = 0;
		titleCardOffset = -HG.spriteData[(1435)];
		/* reset variables */
		followLeader = true;
		drawActors = true;
		curtainState = 0;
		curtainHeight = 0;
		curtainTarget = HG.spriteData[(1303)];
		/* reset game stage */
		lastCloudRow = 0;
		lastMapRow = 0;
		lastItemSpawnTick = 0;
		itemsGone = 0;
		protectTargetCount = 0;
		pendingActionTotal = 0;
		for (int i = 0; i < 35; i++) {
			pendingActions[i] = 0;
		}
		scriptSuspended = false;
		waitingForActions = false;
		panelOpen = false;
		messages = null;
		playfieldHidden = false;
		invincible = false;
		inputLocked = false;
		playerState[8] = 0;
		activeCount = 0;
		wingmenAlive = 0;
		/* lists */
		for (int i = 1; i < 20; i++) {
			entities[i * 24 + 9] = 0;
			entities[i * 24 + 21] = 0;
		}
		for (int i = 0; i < 150; i++) {
			projectiles[i * 15 + 7] = 0;
		}
		titleLines = HG.wrapText(HG.getText(levelState[0]), fonts[1],
				screenWidth, 0);
		clearScripts();
		eventCountdown = levelState[15];
		if (firstStart) {
			if (levelState[5] >= 0) {
				startScript(levelState[5], false);
				levelState[8] |= 1;
			} else {
				levelState[8] |= 4;
				levelState[8] |= 8;
			}
			if (levelState[1] == 3) {
				itemsToSpawn = levelState[3];
				requiredItemPercent = 50;
				if (playerState[16] == 1) {
					requiredItemPercent = 100;
				}
			}
		}
	}

	private static void retryLevel() {
		levelState[8]--;
		levelState[8] |= 4;
		if ((levelState[8] & 8) == 8) {
			levelState[8] -= 8;
		}
		activeCount = 0;
		skipCutscene = false;
		setCameraTarget(0);
		cameraFollowSpeedY = 140;
		cameraFollowSpeedX = 50;
		playerState[6] = 0;
		playerState[7] &= 0xffff;
		entities[11] = rankTable[playerState[2]][5];
	}

	private static void quitLevel() {
		if (playerState[0] > 1 || gameMode == 2 || gameMode == 3) {
			updateProgress();
			saveScores(0);
			setState(9);
			HG.enterMenu(46);
			HG.menuHistory.removeAllElements();
			HG.menuOpen = true;
		} else {
			playerState[1] = 0;
			HG.openMenu(16);
		}
		skipCutscene = false;
	}

	private static void returnToMenu() {
		setState(9);
		HG.enterMenu(47);
		HG.menuHistory.removeAllElements();
		HG.menuOpen = true;
		skipCutscene = false;
	}

	private static boolean saveGame(int file) {
		try {
			HG.beginSave();
			HG.writeIntArray(playerState);
			HG.saveRecord(file);
		} catch (Exception ex) {
			HG.saveStore = null;
			HG.saveOutput = null;
			HG.saveStream = null;
			HG.saveInput = null;
			return false;
		}
		HG.saveStore = null;
		HG.saveOutput = null;
		HG.saveStream = null;
		HG.saveInput = null;
		return true;
	}

	private static boolean loadGame(int file) {
		if (hasSavedGame(file)) {
			try {
				HG.openSaveSlot(file);
				playerState = HG.readIntArray();
			} catch (Exception ex) {
				HG.saveStore = null;
				HG.saveOutput = null;
				HG.saveStream = null;
				HG.saveInput = null;
				return false;
			}
			HG.saveStore = null;
			HG.saveOutput = null;
			HG.saveStream = null;
			HG.saveInput = null;
			return true;
		}

		return false;
	}

	private static boolean hasSavedGame(int file) {
		return HG.hasRecord(file);
	}

	public static void clearSavedGame() {
		HG.deleteRecord(2);
	}

	public static boolean saveScores(int file) {
		try {
			HG.beginSave();
			HG.saveOutput.writeShort(campaignBest);
			HG.saveOutput.writeByte(campaignRank);
			HG.saveOutput.writeShort(bossRushBest);
			HG.saveOutput.writeByte(bossRushRank);
			HG.saveOutput.writeShort(survivalBest);
			HG.saveOutput.writeByte(survivalRank);
			HG.saveRecord(file);
		} catch (Exception ex) {
			HG.saveStore = null;
			HG.saveOutput = null;
			HG.saveStream = null;
			HG.saveInput = null;
			return false;
		}
		HG.saveStore = null;
		HG.saveOutput = null;
		HG.saveStream = null;
		HG.saveInput = null;
		return true;
	}


    // =====================================================================
    // Save/Load
    // =====================================================================

    // Reads the best scores and ranks from the given save slot; false if the slot is empty or unreadable.
    public static boolean loadScores(int slot) {
        if (!hasSavedGame(slot)) {
            return false;
        }
        try {
            HG.openSaveSlot(slot);
            campaignBest  = HG.saveInput.readShort();
            campaignRank  = HG.saveInput.readByte();
            bossRushBest   = HG.saveInput.readShort();
            bossRushRank = HG.saveInput.readByte();
            survivalBest  = HG.saveInput.readShort();
            survivalRank = HG.saveInput.readByte();
            HG.saveStore = null;
            HG.saveOutput = null;
            HG.saveStream = null;
            HG.saveInput = null;
            return true;
        } catch (Exception e) {
            HG.saveStore = null;
            HG.saveOutput = null;
            HG.saveStream = null;
            HG.saveInput = null;
            return false;
        }
    }

    public static void resetBestScores() {
        campaignBest  = 0;
        campaignRank  = 0;
        bossRushBest   = 0;
        bossRushRank = 0;
        survivalBest  = 0;
        survivalRank = 0;
        saveScores(0);
    }

    public GameCanvas(HG engine) {
        this.engine = engine;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void paint(Graphics graphics) {
        if (stateReady) {
            if (paused) {
                drawMessageScreen(graphics);
                return;
            }
            graphics.setColor(palette[3]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (currentState) {
                default:
                    break;
                case 2:
                    HG.clipTo(graphics, 0, 0, screenWidth, screenHeight);
                    HG.prepareGraphics(graphics);
                    try {
                        graphics.setColor(palette[0]);
                    } catch (Exception ex) {
                        graphics.setColor(palette[0]);
                    }
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    if (backgroundImage != null) {
                        graphics.drawImage(backgroundImage, screenWidth / 2, screenHeight / 2, 3);
                    }
                    break;
                case 5: // Loading
                    if (scene != null) {
                        final int cx = screenWidth >> 1;
                        final int cy = screenHeight >> 1;
                        int anchor = 1;
                        switch (scene.screenType) {
                            case 0: // splash image
                                graphics.setColor(palette[0]);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                try {
                                    if (backgroundImage == null) {
                                        backgroundImage = Image.createImage("/s00.png");
                                    }
                                } catch (Exception ex) {
                                }
                                if (backgroundImage != null) {
                                    graphics.drawImage(backgroundImage, cx, cy, 3);
                                }
                                break;
                            case 1: {
                                int msgY = cy - HG.fontHeight(1);
                                HG.clipTo(graphics, 0, 0, screenWidth, screenHeight);
                                HG.prepareGraphics(graphics);
                                graphics.setColor(palette[3]);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(palette[0]);
                                try {
                                    graphics.drawString(HG.getText(138), cx, msgY, Graphics.HCENTER | Graphics.TOP);
                                } catch (Exception ex) {/* no loading message */}
                                break;
                            }
                            case 2: {
                                // loading label above the progress bar
                                String label;
                                final int fontHeight = HG.fontHeight(1);
                                HG.clipTo(graphics, 0, 0, screenWidth, screenHeight);
                                HG.prepareGraphics(graphics);
                                graphics.setColor(palette[3]);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(palette[0]);
                                final int progY = screenHeight * 90 / 100;
                                final int barW = screenWidth >> 1;
                                final int barH = screenHeight >> 4;
                                final int innerW = (screenWidth >> 1) - 3;
                                graphics.setColor(palette[0]);
                                graphics.drawRect(cx - barW / 2, progY, barW, barH);
                                graphics.fillRect(cx + 2 - barW / 2, progY + 2, innerW * LevelData.progress / 100, barH - 3);
                                try {
                                    final int msgY = progY - (fontHeight + 4);
                                    label = HG.getText(138);
                                    graphics.setClip(0, 0, screenWidth, screenHeight);
                                    graphics.setColor(palette[0]);
                                    graphics.drawString(label, screenWidth / 2, msgY, Graphics.HCENTER | Graphics.TOP);
                                } catch (Exception ex) {}
                                anchor = 0;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        if (anchor != 0) {
                            final int progY = screenHeight * 90 / 100;
                            final int barW = screenWidth >> 1;
                            final int barH = screenHeight >> 4;
                            final int innerW = (screenWidth >> 1) - 3;
                            graphics.setColor(palette[18]);
                            graphics.drawRect(cx - barW / 2, progY, barW, barH);
                            graphics.fillRect(cx + 2 - barW / 2, progY + 2, innerW * LevelData.progress / 100, barH - 3);
                            try {
                                final int msgY = progY - (fonts[1].getHeight() + 4);
                                String label = HG.getText(138);
                                graphics.setClip(0, 0, screenWidth, screenHeight);
                                graphics.setColor(palette[19]);
                                graphics.drawString(label, screenWidth / 2, msgY, Graphics.HCENTER | Graphics.TOP);
                            } catch (Exception ex) {}
                        }
                    }
                    break;
                case 8: // Game
                    paintScene(graphics);
                    if (panelOpen) {
                        drawPanel(graphics);
                    }
                    break;
                case 11:
                    LogoScreen.paint(graphics, LogoScreen.lastShown);
                    return;
            }
        }
        if (HG.menuOpen && HG.menuId >= 0) {
            if (HG.menuId == 5 || HG.menuId == 6 || HG.menuId == 51 || HG.menuId == 52) {
                HG.drawFullMenu(graphics);
                return;
            }
            HG.drawMenu(graphics);
            HG.drawMenuOverlay(graphics);
        }
    }

    private static void handleInput() {
        updateKeys();
        if (isActionTriggered(14)) {
            if (paused) {
                resumeGame();
            } else {
                pauseGame();
            }
        }

        if (HG.menuOpen) {
            if (currentState == 11) {
                if (isActionTriggered(13)) {
                    if (!LogoScreen.lastShown) {
                        if (HG.menuId == 0) {
                            setState(4);
                        } else {
                            currentState = 8;
                        }
                    } else {
                        LogoScreen.dismiss();
                    }
                }
                if (isActionTriggered(12)) {
                    if (!LogoScreen.lastShown) {
                        try {
                            LogoScreen.image = Image.createImage("/logo/last.png");
                        } catch (Exception e) {
                            LogoScreen.image = null;
                        }
                        LogoScreen.lastShown = true;
                        return;
                    }
                    setState(3);
                    HG.instance.destroyApp(false);
                }
                return;
            }
            if (isActionTriggered(8)) {
                HG.cursorDown();
            }
            if (isActionTriggered(7)) {
                HG.cursorUp();
            }
            if (isActionTriggered(13)) {
                if (HG.backMenu >= 0) {
                    HG.openMenu(HG.backMenu);
                } else if (HG.menuId == 5 || HG.menuId == 6) {
                    HG.openMenu(5);
                } else {
                    HG.closeMenu();
                }
            }
            if (isActionTriggered(11)) {
                if (HG.menuId == 5 || HG.menuId == 6) {
                    HG.openMenu(5);
                } else {
                    HG.closeMenu();
                }
            }
            if (isActionTriggered(12)) {
                if (HG.confirmMenu >= 0) {
                    HG.openMenu(HG.confirmMenu);
                } else {
                    HG.confirmSelection();
                }
            }
            if (isActionTriggered(9)) {
                HG.playEffect(4, 33);
                if (HG.menuId == 5) {
                    if (--HG.pageIndex < 0 && HG.pageMode != 0) {
                        HG.enterMenu(6);
                    } else {
                        HG.openMenu(269);
                    }
                } else if (HG.menuId == 6) {
                    HG.pageIndex = HG.pageCount - 1;
                    HG.openMenu(269);
                }
            }
            if (isActionTriggered(10)) {
                HG.playEffect(4, 33);
                if (HG.menuId == 5) {
                    if (++HG.pageIndex >= HG.pageCount && HG.pageMode != 0) {
                        HG.enterMenu(6);
                    } else {
                        HG.openMenu(269);
                    }
                } else if (HG.menuId == 6) {
                    HG.pageIndex = 0;
                    HG.openMenu(269);
                }
            }
            return;
        }

        if (paused) {
            for (int i = 0; i < 20; i++) {
                if (keyStates[i] == 4) {
                    keyStates[i] = 1;
                    keyReleaseFlags[i] = 0;
                    cheatCode = (cheatCode << 4) + i;
                    if (applyCheatCode()) {
                        cheatCode = 0L;
                        flashTimer = 10;
                    }
                }
            }
            return;
        }
        switch (currentState) {
            case 8:
                if (isActionTriggered(6)) {
                    if ((levelState[8] & 1) == 1 && titleCardOffset > -HG.spriteData[1435]) {
                        closePanel();
                        if (playerState[0] == 1) {
                            quitLevel();
                        } else {
                            skipCutscene = true;
                        }
                    }
                }
                if (isActionTriggered(5)) {
                    HG.menuHistory.removeAllElements();
                    HG.enterMenu(7);
                    HG.menuOpen = true;
                }
                if (panelOpen) {
                    updatePanelScroll();
                    return;
                } else if (inputLocked) {
                    return;
                }
                if (isActionTriggered(4) && ((playerState[8] >> 6) & 1) == 1) {
                    entities[16] = templateData[(entities[9] - 1) * 17 + 4];
                    if (HG.channelState(15) != 0) {
                        HG.stopChannel(15);
                    }
                    if (playerState[9] == 6) {
                        playerState[9] = 0;
                        if (pendingActions[33] > 0) {
                            pendingActions[33]--;
                            pendingActionTotal--;
                            if (pendingActionTotal <= 0) {
                                waitingForActions = false;
                            }
                        }
                        clearMessage();
                    }
                }
                if (isActionTriggered(2)) {
                    if (getActionState(2) == 2) {
                        if (((playerState[8] >> 2) & 1) == 1) {
                            updateDash(0, 1);
                        }
                    } else {
                        moveLeft(0, 50);
                        if ((short) (entities[13] & 0xFFFF) == 0) {
                            entities[19] = (short) (byte) ((templateData[(entities[9] - 1) * 17 + 12] >> 8) & 0xFF) & 0xFFFF;
                        }
                        if (playerState[9] == 7) {
                            playerState[9] = 0;
                            if (pendingActions[33] > 0) {
                                pendingActions[33]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) {
                                    waitingForActions = false;
                                }
                            }
                            clearMessage();
                        }
                    }
                }
                if (isActionTriggered(3)) {
                    if (getActionState(3) == 2) {
                        if (((playerState[8] >> 2) & 1) == 1) {
                            updateDash(0, 2);
                        }
                    } else {
                        moveRight(0, 50);
                        if ((short) (entities[13] & 0xFFFF) == 0) {
                            entities[19] = (short) ((byte) ((templateData[(entities[9] - 1) * 17 + 12] >> 8) & 0xFF) + 1) & 0xFFFF;
                        }
                        if (playerState[9] == 7) {
                            playerState[9] = 0;
                            if (pendingActions[33] > 0) {
                                pendingActions[33]--;
                                pendingActionTotal--;
                                if (pendingActionTotal <= 0) {
                                    waitingForActions = false;
                                }
                            }
                            clearMessage();
                        }
                    }
                }
                if (isActionTriggered(0)) {
                    if (getActionState(0) == 2) {
                        if (((playerState[8] >> 5) & 1) == 1) {
                            updateLoop(0, 1);
                            clearActionStates();
                        }
                    } else if (((playerState[8] >> 1) & 1) == 1) {
                        updateBoost(0, 1);
                    }
                }
                if (isActionTriggered(1)) {
                    if (getActionState(1) == 2) {
                        if (((playerState[8] >> 4) & 1) == 1) {
                            updateClimb(0, 1);
                            clearActionStates();
                        }
                    } else if (((playerState[8] >> 3) & 1) == 1) {
                        updateSwoop(0, 1);
                        clearActionStates();
                    }
                }
                return;
        }
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
    }

    public static void resumeGame() {
        paused = false;
        HG.resumeAudio();
        HG.menuOpen = menuOpenAtPause;
        menuOpenAtPause = false;
        cheatCode = 0;
        clearActionStates();
    }

    public static void pauseGame() {
        if (scene == null && currentState != 2) {
            paused = true;
            if (HG.menuOpen) {
                HG.menuOpen = false;
                menuOpenAtPause = true;
            }
            if (HG.isSoundOn(2)) {
                HG.pauseAudio();
            } else {
                HG.stopAudio();
            }
            return;
        }
        if (scene != null && scene.screenType != 0) {
            pauseDeferred = true;
        }
        HG.stopAudio();
    }

    public final void run() {
        while (running) {
            if (pauseDeferred && currentState != 5 && !paused) {
                pauseGame();
                pauseDeferred = false;
            }
            if (debugFrozen && !debugStep) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } else {
                frameCounter++;
                if (frameCounter % 1000 == 0) {
                    frameCounter = 0;
                }
                handleInput();
                if (!paused) {
                    updateState();
                }
                if (HG.pendingTask) {
                    HG.runPendingTask();
                }
                if (menuMusicFading && !paused) {
                    fadeStepDelay -= 60;
                    if (fadeStepDelay <= 0) {
                        fadeStepDelay = 300;
                        menuMusicFading = false;
                        if (HG.fadingSound > -1) {
                            int slot = HG.soundSlot(HG.fadingSound);
                            if (slot >= 0) {
                                if (HG.soundVolumes[slot] > 20 && (HG.soundStates[slot] == 0 || HG.soundStates[slot] == 4)) {
                                    HG.soundVolumes[slot] -= 10;
                                    menuMusicFading = true;
                                    HG.setVolume(HG.fadingSound, HG.soundVolumes[slot]);
                                } else {
                                    HG.stopSound(HG.fadingSound);
                                    HG.fadingSound = -1;
                                }
                            }
                        }
                    }
                }
                repaint();
                serviceRepaints();
                Thread.yield();
                long elapsedMs;
                if ((elapsedMs = System.currentTimeMillis() - lastFrameTime) < 60) {
                    try {
                        Thread.sleep(60 - elapsedMs);
                    } catch (Exception ex) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                debugStep = false;
            }
        }
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void loadStage(int stage) {
        if (stage == 0) {
            HG.init();
            String locale = System.getProperty("microedition.locale");
            if (locale != null) {
                locale = locale.toUpperCase();
            }
            HG.setLocale(locale);
            HG.settings[0] = true;
            HG.settings[1] = true;
            HG.loadConfig();
            LevelData.progress = 5;
            Thread.yield();
            LevelData.progress = 10;
            Thread.yield();
        }

        pauseDeferred = false;
        switch (stage) {
            case 0: { // load game data
                startTime = System.currentTimeMillis();

                HG.loadData();
                HG.prepareSpriteSheets();
                int j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 2) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 3) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 4) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 6) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 1) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 5) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 7) {
                        HG.spriteData[j * 11 + 9] = 1;
                    }
                }
                HG.spriteData[1274] = 0;
                HG.spriteData[1285] = 0;
                HG.spriteData[1296] = 0;
                HG.spriteData[1340] = 0;
                HG.spriteData[1351] = 0;
                HG.spriteData[1362] = 0;
                HG.spriteData[1494] = 0;
                HG.spriteData[1516] = 0;
                HG.spriteData[1527] = 0;

                loadResources();

                LevelData.progress = 45;
                Thread.yield();

                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 1) {
                        HG.spriteData[j * 11 + 9] = 1;
                    }
                }

                HG.loadSpriteSheets(55);
                buildTileLayers();

                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {
                }

                LevelData.progress = 75;
                Thread.yield();
                break;
            }

            case 1: {
                LevelData.progress = 25;
                Thread.yield();

                int slot = HG.menuSlot(HG.menuId);
                if (HG.pageIndex > HG.pageCount - 1) {
                    HG.pageIndex = 0;
                }
                if (HG.pageIndex < 0) {
                    HG.pageIndex = HG.pageCount - 1;
                }

                int t = 32001 + HG.pageIndex * 3;
                HG.menuItems[5][(slot << 2) + 0] = (short) (t + 2);
                HG.menuItems[5][(slot << 2) + 3] = (short) (t + 1);

                try {
                    HG.pageImage = Image.createImage("/mg/game" + (HG.pageIndex + 1) + ".png");
                } catch (Exception e) {
                    HG.pageImage = null;
                }
                LevelData.progress = 100;
                Thread.yield();
                scene.nextState = 1294;
                break;
            }

            case 2: {
                animTick = 0;
                int j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 1) {
                        HG.spriteData[j * 11 + 9] = 1;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 2) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 3) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 4) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 6) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }
                j = HG.spriteSheets.length;
                while (--j >= 0) {
                    if (HG.spriteData[j * 11 + 8] == 5) {
                        HG.spriteData[j * 11 + 9] = 0;
                    }
                }

                loadResources();

                LevelData.progress = 35;
                Thread.yield();

                markLevelResources();
                HG.loadSpriteSheets(70);
                buildTileLayers();
                startLevel(true);
                resetPlayer();
                LevelData.progress = 85;
                Thread.yield();
                refreshSpriteTable();
                clearActionStates();
                resetKeys();
                break;
            }
        }
    }
}
