import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static HG engine;
    public static boolean running = true;      // game loop running flag
    public static boolean paused;
    public static boolean loaded;
    public static boolean started;
    public static long lastFrameTime;

    public static Thread gameThread;

    public static boolean initialized;
    public static long cheatCode;
    public static boolean dirty;

    public static int screenWidth;
    public static int screenHeight;

    public static int[] palette;
    public static Font[] fonts;
    public static long startTime;
    public static long lastTick = -1;

    public static Image backgroundImage;
    public static int speed = 1;
    public static LevelData scene;
    public static int frameDelay = 300;
    public static boolean muted;
    public static boolean frameDone;
    public static boolean debugEnabled;
    public static int selectedIndex = -1;

    public static boolean drawingEnabled;

    public static final byte[][] tileRows;

    public static int menuTimer;
    public static byte[] byteBuffer;
    public static byte[] imageData;
    public static byte[] bufferB;
    public static int[] itemTimers;
    public static int cameraX;
    public static int animTick;
    public static int[] flags;
    public static Image backBuffer;
    public static int mapIndex;
    public static int horizonY;
    public static int[] layerTypes;
    public static int[] layerValues;
    public static int layer0Count;
    public static boolean powerActive;
    public static int itemCount;
    public static byte[] itemCounts;
    public static int[][] waveTable;
    public static int dialogLines;
    public static int dialogTimer;
    public static int panelEntityId;
    public static int hudY;
    public static boolean cheatEnabled;
    public static int messageTextId;
    public static int lastMessageId;
    public static int blinkTimer;
    public static boolean autoFlag;
    public static int[] flags2;
    public static int enemyIndex;
    public static int enemyTimer;
    public static int enemyHits;
    public static int enemyDamage;
    public static int enemyKills;
    public static int enemyRespawn;
    public static int[] entities;
    public static int[] templateData;
    public static int[] playerState;
    public static boolean busy;
    public static int GS;
    public static int flashTimer;

    // =====================================================================
    // Save/Load
    // =====================================================================

    // Reads the enemy stats from the given save slot; false if the slot is empty or unreadable.
    public static boolean loadState(int slot) {
        if (!hasSavedGame(slot)) {
            return false;
        }
        try {
            HG.openSaveSlot(slot);
            enemyIndex  = HG.saveInput.readShort();
            enemyTimer  = HG.saveInput.readByte();
            enemyHits   = HG.saveInput.readShort();
            enemyDamage = HG.saveInput.readByte();
            enemyKills  = HG.saveInput.readShort();
            enemyRespawn = HG.saveInput.readByte();
            HG.saveStore = null;
            HG.saveBuffer = null;
            HG.saveStream = null;
            HG.saveInput = null;
            return true;
        } catch (Exception e) {
            HG.saveStore = null;
            HG.saveBuffer = null;
            HG.saveStream = null;
            HG.saveInput = null;
            return false;
        }
    }

    public static void resetPlayerStats() {
        enemyIndex  = 0;
        enemyTimer  = 0;
        enemyHits   = 0;
        enemyKills  = 0;
        enemyRespawn = 0;
        saveSettings(0);
    }

    public GameCanvas(HG engine) {
        this.engine = engine;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public final void paint(Graphics graphics) {
        if (drawingEnabled) {
            if (paused) {
                drawMessageScreen(graphics);
                return;
            }
            graphics.setColor(palette[3]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            switch (selectedIndex) {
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
                                int msgY = cy - (HG.fontHeight(1) + 0);
                                HG.clipTo(graphics, 0, 0, screenWidth, screenHeight);
                                HG.prepareGraphics(graphics);
                                graphics.setColor(palette[3]);
                                graphics.fillRect(0, 0, screenWidth, screenHeight);
                                graphics.setColor(palette[0]);
                                try {
                                    graphics.drawString(HG.getText(138), cx + 0, msgY, Graphics.HCENTER | Graphics.TOP);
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
                                    graphics.drawString(label, screenWidth / 2, msgY - 0, Graphics.HCENTER | Graphics.TOP);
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
                                graphics.drawString(label, screenWidth / 2, msgY - 0, Graphics.HCENTER | Graphics.TOP);
                            } catch (Exception ex) {}
                        }
                    }
                    break;
                case 8: // Game
                    paintScene(graphics);
                    if (cheatEnabled) {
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
        if (isSelected(14)) {
            if (paused) {
                resumeGame();
            } else {
                pauseGame();
            }
        }

        if (HG.menuOpen) {
            if (selectedIndex == 11) {
                if (isSelected(13)) {
                    if (!LogoScreen.lastShown) {
                        LogoScreen.lastShown = false;
                        selectedIndex = 8;
                    } else {
                        LogoScreen.dismiss();
                    }
                }
                if (isSelected(12)) {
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
            if (isSelected(8)) {
                HG.cursorDown();
            }
            if (isSelected(7)) {
                HG.cursorUp();
            }
            if (isSelected(13)) {
                if (HG.backMenu >= 0) {
                    HG.openMenu(HG.backMenu);
                } else if (HG.menuId == 5 || HG.menuId == 6) {
                    HG.openMenu(5);
                } else {
                    HG.closeMenu();
                }
            }
            if (isSelected(11)) {
                if (HG.menuId == 5 || HG.menuId == 6) {
                    HG.openMenu(5);
                } else {
                    HG.closeMenu();
                }
            }
            if (isSelected(12)) {
                if (HG.confirmMenu >= 0) {
                    HG.openMenu(HG.confirmMenu);
                } else {
                    HG.confirmSelection();
                }
            }
            if (isSelected(9)) {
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
            if (isSelected(10)) {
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
                if (imageData[i] == 4) {
                    imageData[i] = 1;
                    bufferB[i] = 0;
                    cheatCode = (cheatCode << 4) + i;
                    if (handleCheatCode()) {
                        cheatCode = 0L;
                        flashTimer = 10;
                    }
                }
            }
            return;
        }
        switch (selectedIndex) {
            case 8:
                if (isSelected(6)) {
                    if ((flags2[8] & 1) == 1 && horizonY > -HG.objectData[1435]) {
                        closePanel();
                        if (playerState[0] == 1) {
                            quitLevel();
                        } else {
                            autoFlag = true;
                        }
                    }
                }
                if (isSelected(5)) {
                    HG.messageQueue.removeAllElements();
                    HG.enterMenu(7);
                    HG.menuOpen = true;
                }
                if (cheatEnabled) {
                    updatePanelScroll();
                    return;
                } else if (busy) {
                    return;
                }
                if (isSelected(4) && ((playerState[8] >> 6) & 1) == 1) {
                    entities[16] = templateData[(entities[9] - 1) * 17 + 4];
                    if (HG.channelState(15) != 0 && HG.channelState(15) != 0) {
                        HG.stopChannel(15);
                    }
                    if (playerState[9] == 6) {
                        playerState[9] = 0;
                        if (itemCounts[33] > 0) {
                            itemCounts[33]--;
                            itemCount--;
                            if (itemCount <= 0) {
                                powerActive = false;
                            }
                        }
                        clearMessage();
                    }
                }
                if (isSelected(2)) {
                    if (getState(2) == 2) {
                        if (((playerState[8] >> 2) & 1) == 1) {
                            updateWalkState(0, 1);
                        }
                    } else {
                        moveActorLeft(0, 50);
                        if ((short) (entities[13] & 0xFFFF) == 0) {
                            entities[19] = (short) (byte) ((templateData[(entities[9] - 1) * 17 + 12] >> 8) & 0xFF) & 0xFFFF;
                        }
                        if (playerState[9] == 7) {
                            playerState[9] = 0;
                            if (itemCounts[33] > 0) {
                                itemCounts[33]--;
                                itemCount--;
                                if (itemCount <= 0) {
                                    powerActive = false;
                                }
                            }
                            clearMessage();
                        }
                    }
                }
                if (isSelected(3)) {
                    if (getState(3) == 2) {
                        if (((playerState[8] >> 2) & 1) == 1) {
                            updateWalkState(0, 2);
                        }
                    } else {
                        moveActorRight(0, 50);
                        if ((short) (entities[13] & 0xFFFF) == 0) {
                            entities[19] = (short) ((byte) ((templateData[(entities[9] - 1) * 17 + 12] >> 8) & 0xFF) + 1) & 0xFFFF;
                        }
                        if (playerState[9] == 7) {
                            playerState[9] = 0;
                            if (itemCounts[33] > 0) {
                                itemCounts[33]--;
                                itemCount--;
                                if (itemCount <= 0) {
                                    powerActive = false;
                                }
                            }
                            clearMessage();
                        }
                    }
                }
                if (isSelected(0)) {
                    if (getState(0) == 2) {
                        if (((playerState[8] >> 5) & 1) == 1) {
                            updateFallState(0, 1);
                            clearStates();
                        }
                    } else if (((playerState[8] >> 1) & 1) == 1) {
                        updateCombatState(0, 1);
                    }
                }
                if (isSelected(1)) {
                    if (getState(1) == 2) {
                        if (((playerState[8] >> 4) & 1) == 1) {
                            updateActionState(0, 1);
                            clearStates();
                        }
                    } else if (((playerState[8] >> 3) & 1) == 1) {
                        updateJumpState(0, 1);
                        clearStates();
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
        if (started) {
            HG.menuOpen = true;
        } else {
            HG.menuOpen = false;
        }
        started = false;
        cheatCode = 0;
        clearStates();
    }

    public static void pauseGame() {
        if (scene == null && selectedIndex != 2) {
            paused = true;
            if (HG.menuOpen) {
                HG.menuOpen = false;
                started = true;
            }
            if (HG.isSoundOn(2)) {
                HG.pauseAudio();
            } else {
                HG.stopAudio();
            }
            return;
        }
        if (scene.screenType != 0) {
            initialized = true;
        }
        HG.stopAudio();
    }

    public final void run() {
        while (running) {
            if (initialized && selectedIndex != 5 && !paused) {
                pauseGame();
                initialized = false;
            }
            if (muted && !frameDone) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
            } else {
                GS++;
                if (GS % 1000 == 0) {
                    GS = 0;
                }
                handleInput();
                if (!paused) {
                    updateState();
                }
                if (HG.pendingTask) {
                    HG.runPendingTask();
                }
                if (loaded && !paused) {
                    frameDelay -= 60;
                    if (frameDelay <= 0) {
                        frameDelay = 300;
                        loaded = false;
                        if (HG.fadingSound > -1) {
                            int i = HG.soundSlot(HG.fadingSound);
                            if (i >= 0) {
                                if (HG.soundVolumes[i] > 20 && (HG.soundStates[i] == 0 || HG.soundStates[i] == 4)) {
                                    HG.soundVolumes[i] -= 10;
                                    loaded = true;
                                    HG.setVolume(HG.fadingSound, HG.soundVolumes[i]);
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
                long nowMs;
                if ((nowMs = System.currentTimeMillis() - lastFrameTime) < 60) {
                    try {
                        Thread.sleep(60 - nowMs);
                    } catch (Exception ex) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                frameDone = false;
            }
        }
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    public static void changeState(int stage) {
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

        initialized = false;
        switch (stage) {
            case 0: { // load game data
                startTime = System.currentTimeMillis();

                HG.loadData();
                HG.prepareObjects();
                int j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 2) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 3) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 4) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 6) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 1) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 5) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 7) {
                        HG.objectData[j * 11 + 9] = 1;
                    }
                }
                HG.objectData[1274] = 0;
                HG.objectData[1285] = 0;
                HG.objectData[1296] = 0;
                HG.objectData[1340] = 0;
                HG.objectData[1351] = 0;
                HG.objectData[1362] = 0;
                HG.objectData[1494] = 0;
                HG.objectData[1516] = 0;
                HG.objectData[1527] = 0;

                loadResources();

                LevelData.progress = 45;
                Thread.yield();

                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 1) {
                        HG.objectData[j * 11 + 9] = 1;
                    }
                }

                HG.loadPart(55);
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

                int Ax = HG.menuSlot(HG.menuId);
                if (HG.pageIndex > HG.pageCount - 1) {
                    HG.pageIndex = 0;
                }
                if (HG.pageIndex < 0) {
                    HG.pageIndex = HG.pageCount - 1;
                }

                int t = 32001 + HG.pageIndex * 3;
                HG.menuItems[5][(Ax << 2) + 0] = (short) (t + 2);
                HG.menuItems[5][(Ax << 2) + 3] = (short) (t + 1);

                try {
                    String techName = new StringBuffer("game").append(String.valueOf(HG.pageIndex + 1)).append(".png").toString();
                    HG.pageImage = Image.createImage(new StringBuffer("/mg/").append(techName).toString());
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
                int j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 1) {
                        HG.objectData[j * 11 + 9] = 1;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 2) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 3) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 4) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 6) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }
                j = HG.objects.length;
                while (--j >= 0) {
                    if (HG.objectData[j * 11 + 8] == 5) {
                        HG.objectData[j * 11 + 9] = 0;
                    }
                }

                loadResources();

                LevelData.progress = 35;
                Thread.yield();

                updateFlags();
                HG.loadPart(70);
                buildTileLayers();
                startLevel(true);
                resetPlayer();
                LevelData.progress = 85;
                Thread.yield();
                refreshSpriteTable();
                clearStates();
                resetKeys();
                break;
            }
        }
    }
}
