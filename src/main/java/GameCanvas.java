import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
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
	public static boolean noticeShown = false;
	public static boolean loaded = false;
	public static long lastFrameTime;
	public static Thread gameThread = null;
	public static boolean busy = false;
	public static long cheatCode = 0L;
	/** When true, a saved game is loaded on entering state 6. */
	public static boolean dirty = false;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int[] palette;
	public static Font[] fonts;
	/** Time the current splash image was shown (ms). */
	public static long startTime = 0L;
	/** Time after which loading is treated as finished (ms). */
	public static long lastTick = -1L;
	/** Current splash image. */
	public static Image background = null;
	/** Index of the next splash image. */
	public static int speed = 1;
	public static LevelData scene;
	public static int tickInterval = 300;
	/** Debug toggle switched with key 1. */
	public static boolean muted = false;
	/** Debug flag set with key 3. */
	public static boolean frameDone = false;
	/** Debug mode flag (keys 1/3 handled only when true). */
	public static boolean debugEnabled = false;
	/** Current state. */
	public static int selectedIndex = -1;
	/** True once the current state has been entered. */
	public static boolean stateReady = false;

	/**
	 * Action bindings: [0] mode bits, [1] runtime flags, [2..] key slots.
	 */
	public static final byte[][] unitTypes = {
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
	public static int unitTypeCount = unitTypes.length;
	/** Current state of each action binding. */
	public static byte[] unitStates = new byte[unitTypeCount];
	/** Per key slot press state. */
	public static byte[] imageData = new byte[20];
	/** Per key slot release flags. */
	public static byte[] bufferB = new byte[20];
	/** Per key slot time of last press (ms). */
	public static long[] timers = new long[20];
	public static int[] workBuffer;
	public static int frameRate = 30;
	/** Game frame counter. */
	public static int tick = 0;
	public static int[] mapData = null;
	public static Image tilesetImage = null;
	public static int mapColumns = 0;
	public static int mapRows = 0;
	public static int mapOffsetX = 0;
	public static int mapOffsetY = 0;
	public static TiledLayer backgroundLayer = null;
	public static TiledLayer foregroundLayer = null;
	public static LayerManager layerManager = new LayerManager();
	public static int[] viewOrigin = new int[2];
	public static int[] viewSize = new int[2];
	public static int[] viewTarget = new int[2];
	public static int activeCount = 0;
	public static int activeIndex = 0;
	public static boolean scrolling = false;
	public static int scrollStep = 0;
	public static boolean drawBackground = true;
	public static boolean drawForeground = true;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int cursorIndex = 0;
	public static boolean menuOpen = false;
	public static boolean dialogOpen = false;
	public static byte[][] messageData = null;
	public static int[][] effectSlots = new int[4][13];
	public static int effectCount = 0;
	public static byte[] levelData = new byte[35];
	public static int[] groupEntries = new int[8];
	public static int groupCount = 0;
	public static int[][] waveTable = {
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
	public static int waveIndex = 0;
	public static int waveTimer = 0;
	public static int panelWidth = 140;
	public static int panelHeight = 50;
	public static int scrollX = 0;
	public static int scrollY = 0;
	public static String[] labels = null;
	public static boolean drawLabels = false;
	public static int menuIndex = 0;
	public static int menuTop = 0;
	public static int menuCount = 0;
	public static int pageIndex = 0;
	public static int pageCount = 0;
	public static int itemIndex = 0;
	public static int itemCount = 0;
	public static int itemOffset = 0;
	public static int itemTimer = 0;
	public static boolean listVisible = false;
	public static boolean listChanged = false;
	public static String[] messages = null;
	public static int messageLine = 0;
	public static int messagePage = 0;
	public static int messageOwner = -1;
	public static String currentText = "";
	public static int textTimer = 0;
	public static int[] scoreDigits = new int[5];
	public static int[] bestDigits = new int[5];
	public static boolean highlight = false;
	public static int[] pathData = null;
	public static int[] cellData = new int[2250];
	public static int cellCount = 0;
	public static int[] spawnPoints = null;
	public static int[] spawnTypes = null;
	public static int spawnIndex = 0;
	public static int spawnTimer = 0;
	public static int spawnDelay = 0;
	public static int enemyTimer = 0;
	public static int enemyRespawn = 0;
	public static int enemyIndex = 0;
	public static int lives = 5;
	public static boolean powerActive = false;
	public static int attackFlag = 0;
	public static String[] titles = null;
	/** Link state: [1] mode, [4] linked actor index. */
	public static int[] linkState = new int[18];
	public static int enemyHits = 0;
	public static int enemyDamage = 0;
	public static int enemyKills = 0;
	public static int bombCount = 0;
	public static int bombTimer = 0;
	public static int fadeTimer = 0;
	public static int fadeMax = 0;
	/** Actor records, 24 ints for each of 20 actors. */
	public static int[] actorTable;
	public static int[] entityRoutes = null;
	public static int[][] routeTable = null;
	public static int[] playerState = new int[18];
	public static int[] templateData = null;
	public static int[][] speedData = null;
	public static int[][] patrolPaths = null;
	public static int selectedSlot = -1;
	public static int hoverSlot = -1;
	public static int playerIndex = -1;
	public static int rowStart = 0;
	public static int rowEnd = 0;
	public static int[] bounds = null;
	public static int aliveCount = 0;
	public static int destroyedCount = 0;
	public static int fuseTime;
	public static int moveSpeed;
	public static boolean transitionDone = false;
	public static boolean refreshPending = false;
	public static boolean showOffsets = false;
	public static int difficulty = 0;
	public static int powerUpCount = 0;
	public static int pendingState = -1;
	public static boolean followLeader = false;
	public static boolean jumped = false;
	/** Current gameplay mode. */
	public static int gameMode = 0;
	/** Level the player starts from. */
	public static int levelIndex = 0;
	public static int totalScore = 0;

	/** Switches to the given state. */
	public static void setState(int state) {
		stateReady = false;
		selectedIndex = state;
		enterState(state);
		stateReady = true;
	}

	/**
	 * One-time initialization performed on entering a state.
	 */
	private static void enterState(int state) {
		switch (state) {
		case 6:
			if (!noticeShown && !HG.hasFlag(0)) {
				HG.pendingScreen = 24;
				noticeShown = true;
			}
			entityRoutes = null;
			refreshPending = true;
			System.gc();
			playerState[0] = levelIndex;
			playerState[1] = 0;
			playerState[2] = 0;
			actorTable = new int[480];
			menuOpen = false;
			paused = false;
			activeCount = 0;
			if (gameMode == 2)
				playerState[0] = HG.readValue(2, 32);
			if (dirty) {
				loadGame(2);
				dirty = false;
			}
			setState(7);
			break;
	
		case 2:
			background = null;
			HG.menuActive = false;
			break;
		case 7:
			new LevelData(HG.resourceHost, 2, 2063);
			break;
		case 4:
			HG.openScreen(0);
			if (!HG.hasFlag(0)) {
				noticeShown = false;
				HG.pendingScreen = -1;
				HG.resetMenu();
				HG.showPrompt(24);
			}
			break;
	
		default:
			break;
		}
	}

	/** Runs the current state's per-frame work. */
	private static void updateState() {
		if (stateReady) {
			switch (selectedIndex) {
				case 2 : {
					// show each splash image for 3 seconds
					if(System.currentTimeMillis() < (startTime+3000) && startTime !=0)break;
					startTime = System.currentTimeMillis();
					try
					{
						Image image = null;
						if(speed < 10)
						{
							image = Image.createImage("/s"+"0"+speed+"."+"png");
						}else
						{
							image = Image.createImage("/s"+speed+"."+"png");
						}
						speed++;
						background = image;
					}catch(Exception e)
					{
						// no more splash images
						background = null;
						setState(4);
						HG.openScreen(0);
						HG.menuActive = true;
					}
					break;
				}
				case 1 : 
					if (scene != null && LevelData.progress >= 100) {
						if (lastTick < 0) lastTick = System.currentTimeMillis() + 1000;
						if (lastTick < System.currentTimeMillis()) {
							speed = 0;
							setState(4);
							HG.menuActive = true;
							HG.openScreen(8);
						}
					}
					break;
				case 3 : {
					HG.instance.destroyApp(false);
					break;
				}
				case  8: {
			
						if (!HG.menuActive) {
			
							tick++;
							updateGameLogic();
							updateFade();
							updateEffects();
							updateUnits();
							updateEntities();
							updatePlayer();
							
							// mark every colliding pair of live actors
							for (int i = 0; i < 20; i++) {
								if (actorTable[i * 24 + 9] > 0) {
									for (int j = 0; j < i; j++) {
										if (actorTable[j * 24 + 9] <= 0) {
										} else {
											boolean flag2 = (actorTable[i * 24 + 21] & 2) == 2;
											boolean flag3 = (actorTable[j * 24 + 21] & 2) == 2;
											if (flag2 && flag3) {
											} else if (flag2 && j == 0) {
											} else {
												if (linkState[1] == 2) {
													boolean flag = linkState[4] == i;
													boolean flag1 = linkState[4] == j;
													if (flag && (flag3 || j == 0) || flag1 && (flag2 || i == 0)) {
														continue;
													}
												}
												int i1 = (short) (actorTable[13] & 65535);
												if ((i1 == 3 || i1 == 4) && (j == 0 || i == 0)
														) {
													continue;
												}
												if (overlapsAnyBox(
														i, 2,
														j, 2)) {
													actorTable[i * 24 + 21] |= 262144;
													actorTable[j * 24 + 21] |= 262144;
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
					
				case 11:
					transitionTimer++;
				
					if (transitionTimer >= 18) {
					selectedIndex = -1;
					setState(5);
				}
				
			}
		}
	}

	// ======================== Key Input =========================

	/**
	 * Key press handling. Translates raw key code into an input slot and updates
	 * {@link #imageData} / {@link #bufferB} depending on state.
	 */
	public final void keyPressed(int rawKey) {
		if (debugEnabled && !paused) {
			if (rawKey == '1') {
				muted = !muted;
				return;
			}
			if (rawKey == '3') {
				frameDone = true;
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
			if (selectedIndex == 2 || selectedIndex == 1) {
				// skip to the next splash image
				startTime = 0;
				return;
			}
			long now = System.currentTimeMillis();
			if (now - timers[slot] <= 250) {
				imageData[slot] = 3;
			} else {
				imageData[slot] = 2;
				timers[slot] = now;
			}
			bufferB[slot] = 0;
		}
	}

	/** Key repeat is ignored. */
	public final void keyRepeated(int rawKey) {
	}

	/**
	 * Key release handling. Marks the corresponding input slot as "released" in
	 * {@link #bufferB}.
	 */
	public final void keyReleased(int rawKey) {
		switch (rawKey) {
		case -1:
			bufferB[0] = 1;
			break;
		case -2:
			bufferB[3] = 1;
			break;
		case -3:
			bufferB[1] = 1;
			break;
		case -4:
			bufferB[2] = 1;
			break;
		case -5:
			bufferB[4] = 1;
			break;
		case '0':
			bufferB[5] = 1;
			break;
		case '1':
			bufferB[6] = 1;
			break;
		case '2':
			bufferB[7] = 1;
			break;
		case '3':
			bufferB[8] = 1;
			break;
		case '4':
			bufferB[9] = 1;
			break;
		case '5':
			bufferB[10] = 1;
			break;
		case '6':
			bufferB[11] = 1;
			break;
		case '7':
			bufferB[12] = 1;
			break;
		case '8':
			bufferB[13] = 1;
			break;
		case '9':
			bufferB[14] = 1;
			break;
		case '#':
			bufferB[15] = 1;
			break;
		case '*':
			bufferB[16] = 1;
			break;
		case -7:
			bufferB[17] = 1;
			break;
		case -6:
			bufferB[18] = 1;
			break;
		}
	}

	/**
	 * Puts all key slots back to idle and clears release flags.
	 */
	private static void resetKeys() {
		for (int i = 0; i < 20; i++) {
			imageData[i] = 1;
			bufferB[i] = 0;
		}
	}

	/**
	 * Per-frame key state aggregation. Converts raw key press/release buffers
	 * into the state of each action binding, handling double-tap detection.
	 */
	private static void updateKeys() {
		for (int i = 0; i < unitTypeCount; i++) {
			byte[] unitData = unitTypes[i];
			int heldFlag = 0;
			int pressedFlag = 0;
			int releasedFlag = 0;
			int doubleTapFlag = 0;
			long now = System.currentTimeMillis();

			for (int k = 2; k < unitData.length; k++) {
				int keyIndex = unitData[k];
				if ((unitData[0] & 8) == 8) {
					if (now - timers[unitData[k]] < 250) {
						if (imageData[keyIndex] != 3) {
							unitData[1] |= 1;
							heldFlag = pressedFlag = doubleTapFlag = 0;
							break;
						}
					} else {
						if ((unitData[1] & 1) == 1) {
							doubleTapFlag = 1;
						}
					}
				}
				if (imageData[keyIndex] == 3) {
					timers[unitData[k]] = 0;
					releasedFlag = 1;
				} else if (imageData[keyIndex] == 2) {
					pressedFlag = 1;
				} else if (imageData[keyIndex] == 4) {
					heldFlag = 1;
				}
			}

			if (releasedFlag != 0) {
				unitStates[i] = 2;
				unitData[1] = 0;
			} else if (pressedFlag != 0) {
				unitStates[i] = 1;
			} else if (heldFlag != 0) {
				unitStates[i] = 3;
			} else if (doubleTapFlag != 0) {
				unitStates[i] = 1;
				unitData[1] = 0;
			} else if ((unitData[1] & 1) == 0) {
				unitStates[i] = 0;
			}
		}

		for (int i = 0; i < 20; i++) {
			if (imageData[i] == 2 || imageData[i] == 3) {
				imageData[i] = 4;
			}
			if (bufferB[i] == 1 || bufferB[i] == 5) {
				imageData[i] = 1;
				bufferB[i] = 0;
			}
		}
	}

	/**
	 * Whether the given action binding is triggered right now, according to its
	 * mode bits.
	 */
	private static boolean isSelected(int unitIndex) {
		boolean selected = false;
		if (unitIndex >= 0) {
			byte[] uData = unitTypes[unitIndex];
			selected = unitStates[unitIndex] == 1;
			if (!selected && unitStates[unitIndex] == 2) {
				selected = (uData[0] & 4) == 4 || (uData[0] & 8) == 8;
			}
			if (!selected && unitStates[unitIndex] == 3) {
				selected = (uData[0] & 2) == 2;
			}
		}
		return selected;
	}

	/**
	 * Returns current input state for the given action binding.
	 */
	private static int getState(int unitIndex) {
		return unitStates[unitIndex];
	}

	/** Resets all action binding states to idle. */
	private static void clearStates() {
		for (int i = 0, n = unitStates.length; i < n; i++) {
			unitStates[i] = 0;
		}
	}

}
