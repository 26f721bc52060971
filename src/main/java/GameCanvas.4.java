import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameUtil engine;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static long lastFrameTime;
    public static boolean initialized = false;
    public static long cheatCode = 0;
    public static boolean dirty = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int palette[];
    public static Font fonts[];
    public static long startTime = 0;
    public static int speed = 1;
    public static LevelData scene;
    public static int frameDelay = 300;
    public static boolean muted = false;
    public static byte byteBuffer[];
    public static long timers[];
    public static int animTick;
    public static int horizonY;
    public static TiledLayer lowerLayer;
    public static TiledLayer foregroundLayer;
    public static LayerManager layerManager;
    public static int activeCount;
    public static int gameState;
    public static boolean dying;
    public static boolean powerActive;
    public static int itemCount;
    public static byte itemCounts[];
    public static int auxValue;
    public static int bounds[];
    public static boolean autoFlag;
    public static String labels[];
    public static int playerState[];
    public static int entities[];
    public static int templateData[];
    public static int spawnParams[];
    public static int blockData[][];
    public static int levelIndex;
    public static int collisionMap[];
    public static int mapWidth;
    public static int mapHeight;
    public static int gameMode;
    public static int flashTimer;

    private static void drawHud(Graphics g) {
        // low 16 bits of playerState[10] hold the fade level, high 16 bits the fade step
        short fadeLevel = (short) (playerState[10] & 0x0000FFFF);
        short fadeDir = (short) ((playerState[10] & 0xFFFF0000) >> 16);
        int color = fadeLevel << 16 | fadeLevel << 8 | fadeLevel;
        if (!GameUtil.frozen) {
            int level;
            if ((level = fadeLevel + fadeDir) >= 255) {
                level = 255;
                playerState[10] &= 0x0000FFFF;
                playerState[10] |= 0xFFF60000;
            }
            horizonY++;
            if (horizonY > 0) horizonY = 0;
            if (autoFlag) level = 0;
            if (level <= 0) {
                horizonY = -GameUtil.values[1435];
                dying = false;
                playerState[8] -= 16;
            }
            playerState[10] &= 0xFFFF0000;
            playerState[10] |= (short) level & 0x0000FFFF;
        }
        GameUtil.setClip(g, 0, 0, screenWidth, screenHeight);
        GameUtil.prepareGraphics(g);
        GameUtil.setTextBox(8, 0, 0, screenWidth, screenHeight, 0x2c);
        GameUtil.drawTextLines(labels, 8, 1, g, color, color);
        GameUtil.drawSprite(g, GameUtil.values[1434] + 0, screenHeight - horizonY, 0x82, 0, 6);
        GameUtil.drawSprite(g, GameUtil.values[1434] + (GameUtil.values[1434] >> 1) + 0, screenHeight - horizonY, 0x82, 0, 6);
        animTick--;
    }

    private static void drawMessageScreen(Graphics g) {
        GameUtil.setClip(g, 0, 0, screenWidth, screenHeight);
        GameUtil.prepareGraphics(g);
        g.setColor(palette[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        String content0 = GameUtil.getString(0x9d);
        String content1 = content0 + "\n" + GameUtil.getString(0x9e) + " " + GameUtil.getString(0x57);
        g.setColor(palette[0]);
        GameUtil.setTextBox(3, 0, 0, screenWidth, screenHeight, 0x2c);
        GameUtil.drawText(content1, 3, 1, g, palette[0], 0);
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
        lowerLayer = new TiledLayer(mapWidth, mapHeight, GameUtil.images[(byte) (playerState[9] & 0xff)][0], 32, 32);
        foregroundLayer = new TiledLayer(mapWidth, mapHeight, GameUtil.images[(byte) ((playerState[9] >> 8) & 0xff)][0], 32, 32);
        // map rows are stored bottom-up; low byte is the lower layer tile, next byte the foreground tile
        for (int ty = 0; ty < mapHeight; ty++) {
            for (int tx = 0; tx < mapWidth; tx++) {
                lowerLayer.setCell(tx, ty, (byte) (collisionMap[tx + ((mapHeight - ty - 1) * mapWidth)] & 0xff) + 1);
                foregroundLayer.setCell(tx, ty, (byte) ((collisionMap[tx + ((mapHeight - ty - 1) * mapWidth)] >> 8) & 0xff) + 1);
            }
        }
        layerManager.append(foregroundLayer);
        layerManager.append(lowerLayer);
    }

    private static void updateEntities() {
        gameState = activeCount;
        activeCount = 0;
        boolean canControl = (playerState[8] & 3) != 0;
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
                        entities[idx * 24 + 20] = (short) newIdx & 0x0000FFFF | ((short) idx << 16) & 0xFFFF0000;
                        int mergedVal = (((short) newIdx) & 0x0000FFFF) | ((((short) altIdx) << 16) & 0xFFFF0000);
                        for (int scan = idx + 1; scan < 20; scan++) {
                            if (entities[scan * 24 + 9] > 0 && entities[scan * 24 + 20] == mergedVal) {
                                entities[scan * 24 + 20] = (short) newIdx & 0x0000FFFF | ((short) idx << 16) & 0xFFFF0000;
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
                    int dist = (entities[idx * 24 + 8] - entities[1]) / computeDelay(140);
                    if (dist <= 0) dist = 1;
                    int remainder = (entities[idx * 24 + 1] - entities[idx * 24 + 8] + computeDelay(140) * dist) / dist;
                    int newSpeed = computeDelay(remainder);
                    entities[idx * 24 + 10] = newSpeed;
                }
                if (entities[idx * 24 + 11] * 100 / templateData[(entities[idx * 24 + 9] - 1) * 17 + 8] < 50) {
                    int offY = (GameUtil.values[(short) (templateData[(entities[idx * 24 + 9] - 1) * 17 + 0] & 0x0000FFFF) * 11 + 5] - 14 << 10) / 32;
                    spawnUnit(entities[idx * 24 + 0], entities[idx * 24 + 1] - offY, (byte) ((templateData[(entities[idx * 24 + 9] - 1) * 17 + 14] >> 8) & 0xff), 0, GameUtil.randomRange((short) ((entities[idx * 24 + 6] & 0xFFFF0000) >> 16) - 20, (short) ((entities[idx * 24 + 6] & 0xFFFF0000) >> 16) + 20), 1, -1, entities[idx * 24 + 2] - 1, -1);
                }
                boolean altSpawn = (entities[idx * 24 + 21] & 8) == 8;
                boolean updatePos = true;
                boolean isPlayerTarget = playerState[1] == 2 && playerState[4] == idx;
                if (isPlayerTarget && (entities[idx * 24 + 21] & 32) != 32) {
                    int targetX = entities[1] - 512 - (GameUtil.values[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0x0000FFFF) * 11 + 5] << 10) / 32;
                    int cx = entities[idx * 24 + 1];
                    if (cx < targetX) {
                        cx += computeDelay(templateData[(entities[idx * 24 + 9] - 1) * 17 + 7]);
                        if (cx > targetX) {
                            cx = targetX;
                            if ((entities[idx * 24 + 21] & 128) == 128) {
                                entities[idx * 24 + 21] -= 128;
                                if (itemCounts[8] > 0) {
                                    itemCounts[8]--;
                                    itemCount--;
                                    if (itemCount <= 0) powerActive = false;
                                }
                            }
                        }
                    } else if (cx > targetX) {
                        cx -= computeDelay(templateData[(entities[idx * 24 + 9] - 1) * 17 + 7]);
                        if (cx < targetX) {
                            cx = targetX;
                            if ((entities[idx * 24 + 21] & 128) == 128) {
                                entities[idx * 24 + 21] -= 128;
                                if (itemCounts[8] > 0) {
                                    itemCounts[8]--;
                                    itemCount--;
                                    if (itemCount <= 0) powerActive = false;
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
                        addActorTimer(idx, 20480);
                        entities[idx * 24 + 15] &= 0x0000FFFF;
                        entities[idx * 24 + 15] |= 196608;
                        entities[idx * 24 + 6] &= 0xFFFF0000;
                        entities[idx * 24 + 6] |= 0;
                    }
                    if ((short) ((entities[idx * 24 + 15] & 0xFFFF0000) >> 16) <= 0 && entities[idx * 24 + 1] < entities[1]) {
                        if (entities[idx * 24 + 0] - entities[0] < -512) {
                            entities[idx * 24 + 6] &= 0xFFFF0000;
                            entities[idx * 24 + 6] |= 90;
                            entities[idx * 24 + 15] &= 0x0000FFFF;
                            entities[idx * 24 + 15] |= 0xFFFF0000;
                            if (entities[idx * 24 + 10] >= 20480) {
                                addActorTimer(idx, -20480);
                            }
                        } else if (entities[idx * 24 + 0] - entities[0] >= 512) {
                            entities[idx * 24 + 6] &= 0xFFFF0000;
                            entities[idx * 24 + 6] |= 270;
                            entities[idx * 24 + 15] &= 0x0000FFFF;
                            entities[idx * 24 + 15] |= 0xFFFF0000;
                            if (entities[idx * 24 + 10] >= 20480) {
                                addActorTimer(idx, -20480);
                            }
                        }
                    }
                    wobbleAngles(idx);
                }
                if ((entities[idx * 24 + 21] & 196608) == 196608) {
                    if (altSpawn) {
                        if (!isUnitOnScreen(idx, 1)) {
                            entities[idx * 24 + 21] -= 196608;
                            if (itemCounts[25] > 0) {
                                itemCounts[25]--;
                                itemCount--;
                                if (itemCount <= 0) powerActive = false;
                            }
                            if (gameMode == 1 && (entities[idx * 24 + 21] & 33554432) == 33554432) {
                                unlinkObjectList(idx, 1);
                                int trapCount = blockData[levelIndex].length / 18;
                                for (int trapIdx = 0; trapIdx < trapCount; trapIdx++) {
                                    unlinkObjectList(trapIdx, 5);
                                }
                                entities[idx * 24 + 9] = 0;
                                continue;
                            }
                        }
                    } else if (!isPlayerTarget && !isUnitOnScreen(idx, 2)) {
                        unlinkObjectList(idx, 2);
                        entities[idx * 24 + 21] -= 196608;
                        entities[idx * 24 + 9] = 0;
                        if (itemCounts[10] > 0) {
                            itemCounts[10]--;
                            itemCount--;
                            if (itemCount <= 0) powerActive = false;
                        }
                        if (itemCounts[34] > 0) {
                            itemCounts[34]--;
                            itemCount--;
                            if (itemCount <= 0) powerActive = false;
                        }
                        continue;
                    }
                }
                if ((entities[idx * 24 + 21] & 2) == 2) {
                    updateUnit2(idx);
                    continue;
                }
                if ((entities[idx * 24 + 21] & 33554432) == 33554432 && GameUtil.random(100) < 20) {
                    GameUtil.playSound(4);
                    computeBounds(idx, 1, bounds);
                    spawnParams[5] = 16;
                    spawnUnit(GameUtil.randomRange(bounds[0], bounds[2]), GameUtil.randomRange(bounds[1], bounds[3]), 0, idx, (short) (entities[idx * 24 + 6] & 0x0000FFFF), 1, templateData[(entities[idx * 24 + 9] - 1) * 17 + 7], 13, -1);
                }
                if ((entities[idx * 24 + 21] & 262148) == 262148) {
                    if (isPlayerTarget) {
                        entities[idx * 24 + 11] -= 5;
                        entities[idx * 24 + 21] -= 262144;
                    } else if (templateData[(entities[idx * 24 + 9] - 1) * 17 + 1] == 1) {
                        entities[idx * 24 + 11]--;
                        entities[idx * 24 + 21] -= 262144;
                    } else {
                        if (templateData[(entities[idx * 24 + 9] - 1) * 17 + 15] < 0) {
                            entities[idx * 24 + 10] = 20480;
                            entities[idx * 24 + 11] = 0;
                            if (canControl && (entities[idx * 24 + 21] & 32) == 32 && itemCounts[23] > 0) {
                                itemCounts[23]--;
                                itemCount--;
                                if (itemCount <= 0) powerActive = false;
                            }
                        }
                    }
                }
                if (entities[idx * 24 + 11] <= 0 && (entities[idx * 24 + 21] & 134217728) == 0) {
                    updateAttackState(idx, 1);
                    updatePos = false;
                }
                updateActorState(idx);
                if (altSpawn) {
                    updateUnits(idx);
                }
                if (entities[idx * 24 + 9] == 0) continue;
                if (altSpawn) {
                    tryAutoAttack(idx);
                }
                if (!isPlayerTarget && !altSpawn && !isUnitVisible(idx, 2)) {
                    if ((entities[idx * 24 + 21] & 14) == 0) {
                        killUnit(idx);
                        if (itemCounts[10] > 0) {
                            itemCounts[10]--;
                            itemCount--;
                            if (itemCount <= 0) powerActive = false;
                        }
                        if (itemCounts[34] > 0) {
                            itemCounts[34]--;
                            itemCount--;
                            if (itemCount <= 0) powerActive = false;
                        }
                        continue;
                    }
                    if ((entities[idx * 24 + 21] & 524288) == 0 || (playerState[8] & 3) == 0) {
                        killUnit(idx);
                        continue;
                    }
                }
                if (updatePos && ((entities[idx * 24 + 21] & 65536) == 0)) {
                    if (entities[idx * 24 + 16] <= 0 && (entities[idx * 24 + 21] & 0x10) == 0) {
                        if (isOnScreen(idx)) {
                            spawnWave(idx, altSpawn, -1, -1, -1, -1);
                            entities[idx * 24 + 16] = GameUtil.randomRange(templateData[(entities[idx * 24 + 9] - 1) * 17 + 4], templateData[(entities[idx * 24 + 9] - 1) * 17 + 5]);
                        }
                    } else {
                        entities[idx * 24 + 16]--;
                    }
                }
                if (entities[idx * 24 + 10] < 20480) {
                    updateUnit(idx);
                }
                GameUtil.updateObject(2, idx);
                if ((entities[idx * 24 + 21] & 524288) == 524288 || (playerState[8] & 1) != 0) {
                    wobbleAngles(idx);
                }
            }
        }
    }

    private static void rotateOffset(int inX, int inY, int angleNdx, int out[]) {
        int outX = inX * GameUtil.cos(angleNdx) / 255 + inY * (GameUtil.sin(angleNdx) * -1) / 255;
        int outY = (inX * GameUtil.sin(angleNdx) / 255 + inY * GameUtil.cos(angleNdx) / 255) * -1;
        out[0] = outX;
        out[1] = outY;
    }

    private static void offsetPosition(int inX, int inY, int angleNdx, int distIdx, int out[]) {
        int step = computeDelay(distIdx);
        out[0] = inX + step * GameUtil.sin(angleNdx) / 255;
        out[1] = inY + step * GameUtil.cos(angleNdx) / 255;
    }

}
