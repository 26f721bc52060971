import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * MIDP game canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameUtil engine;
    public static boolean paused = false;
    public static boolean dirty = false;
    public static int screenHeight = 0;
    public static Font[] fonts;
    public static long startTime = 0L, lastTick = -1L;
    public static Image background = null;

    public static int speed = 1;
    public static MapScene scene;

    public static int frameDelay = 300;
    public static boolean frameDone = false;

    public static int selectedIndex = -1;
    public static final byte[][] frames;
    public static byte[] byteBuffer;
    public static byte[] bufferB;
    public static int animTick;
    public static int[] flags;
    public static int[] offset;
    public static boolean powerActive;
    public static int itemCount;
    public static byte[] itemCounts;
    public static int[] bounds;
    public static boolean airborne;
    public static int[] flags2;
    public static int[] entities;
    public static int[] templateData;
    public static int[] playerState;
    public static int mapWidth;
    public static int cameraY;

    private static void updateActionState(int unit, int state) {
        switch (state) {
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
                        airborne = false;
                        playerState[3] &= 0xFFFF;
                        playerState[3] |= 0x140000;
                        selectUnit(-1);
                        if ((flags2[8] & 0x80) == 0) {
                            airborne = true;
                            startEnemyWaves(true);
                        }
                        GameUtil.playSound(9);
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
                        playerState[3] |= 0;
                    }
                }
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] < 0) {
                    entities[unit * 24 + 13] = 196612;
                    entities[unit * 24 + 15] = 0;
                    entities[19] = (short) ((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) + 1) & 0xFFFF;
                    if (unit == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0;
                    }
                }
                break;
            case 3:
                if (!isInCombat(unit)) {
                    cameraY -= 0x800 + computeDelay(140);
                    if (entities[unit * 24 + 15] == 1) {
                        selectUnit(0);
                    }
                }
                entities[unit * 24 + 1] -= 0x800 + computeDelay(140);
                entities[unit * 24 + 15]++;
                if (entities[unit * 24 + 15] >= 5) {
                    entities[19] = (short) ((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) + 2) & 0xFFFF;
                    int nf = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF) + 2);
                    entities[unit * 24 + 15] = nf;
                    entities[unit * 24 + 13] = 262148;
                    if (unit == 0) {
                        playerState[3] &= 65535;
                        playerState[3] |= 0xffec0000;
                        if (airborne) {
                            stopEnemyWaves();
                        }
                    }
                }
                break;
            case 4:
                if (unit == 0) {
                    int nf = getFrameCount((byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 8 & 0xFF)) - 2;
                    if (nf == entities[unit * 24 + 15]) {
                        playerState[3] &= 0xFFFF;
                        playerState[3] |= 0;
                    }
                }
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] < 0) {
                    entities[unit * 24 + 13] = 0;
                    entities[unit * 24 + 18] = 2;
                    entities[unit * 24 + 15] = 0;
                    if (airborne) {
                        clearEnemySprites();
                    }
                    resetFlaggedUnits();
                    if (itemCounts[32] <= 0)
                        ;
                    else {
                        itemCounts[32]--;
                        itemCount--;
                        if (itemCount <= 0) {
                            powerActive = false;
                        }
                    }
                    if (unit == 0 && playerState[9] == 4) {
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
                break;
        }
    }

    private static void updateIdleState(int unit, int state) {
        switch (state) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = GameUtil.randomRange(20, 50);
                    entities[unit * 24 + 13] = 131085;
                    entities[unit * 24 + 10] = 0x8c;
                    entities[unit * 24 + 6] &= ~0xFFFF;
                    entities[unit * 24 + 6] |= 0;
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

    private static void updateFallState(int unit, int state) {
        switch (state) {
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
                        selectUnit(-1);
                        GameUtil.playSound(12);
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
                        selectUnit(-1);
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
                        playerState[3] |= 0;
                        selectUnit(0);
                    }
                }
                break;
            case 4:
                entities[unit * 24 + 15]++;
                if (entities[unit * 24 + 15] >= 50) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                    if (itemCounts[32] <= 0)
                        ;
                    else {
                        itemCounts[32]--;
                        itemCount--;
                        if (itemCount <= 0) {
                            powerActive = false;
                        }
                    }
                    if (unit == 0 && playerState[9] == 5) {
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
                break;
        }
    }

    private static void updateChaseState(int unit, int state) {
        switch (state) {
            case 1:
            case 6:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = GameUtil.randomRange(20, 50);
                    entities[unit * 24 + 0] = -0x1400;
                    entities[unit * 24 + 13] = 131079;
                    if (state == 6) {
                        entities[unit * 24 + 13] = 458763;
                    }
                }
                break;
            case 2:
            case 7:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    moveEntity(unit, 256);
                    entities[unit * 24 + 6] = 0xB400B4;
                    if (state == 7) {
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
                    entities[unit * 24 + 15] = GameUtil.randomRange(100, 200);
                    if (GameUtil.randomInt(2) == 0) {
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
                int screenY = (screenHeight + GameUtil.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] << 10)
                        / 32;
                if (entities[unit * 24 + 15] == 0 || entities[unit * 24 + 1] > cameraY + screenY) {
                    int angle = GameUtil.randomRange(-20, 20);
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
                if (entities[unit * 24 + 15] % GameUtil.randomRange(5, 15) == 0 || posX < 0 || posX > mapWidth) {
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
                int screenBottom = cameraY + (screenHeight + GameUtil.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] << 10)
                        / 32;
                if (entities[unit * 24 + 1] > screenBottom) {
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 13] = 0;
                }
                break;
        }
    }

    private static void updateApproachState(int unit, int state) {
        switch (state) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = GameUtil.randomRange(20, 50);
                    entities[unit * 24 + 13] = 131080;
                    entities[unit * 24 + 0] = -0x1400;
                }
                break;
            case 2:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    moveEntity(unit, 256);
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

    private static void updateOrbitState(int unit, int state) {
        switch (state) {
            case 1:
                if (entities[unit * 24 + 13] == 0) {
                    entities[unit * 24 + 15] = GameUtil.randomRange(20, 50);
                    entities[unit * 24 + 13] = 131078;
                    entities[unit * 24 + 0] = -0x1400;
                }
                break;
            case 2:
                entities[unit * 24 + 15]--;
                if (entities[unit * 24 + 15] == 0) {
                    moveEntity(unit, 3);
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
                    int radius = GameUtil.sin(entities[unit * 24 + 15]) / 30;
                    entities[unit * 24 + 15] += 20;
                    if (entities[unit * 24 + 15] > 360) {
                        entities[unit * 24 + 15] -= 360;
                    }
                    rotateOffset((radius << 10) / 32, 0, (short) (entities[unit * 24 + 6] & 0xFFFF), offset);

                    entities[unit * 24 + 0] += offset[0];
                    entities[unit * 24 + 1] += offset[1];
                }
                break;
        }
    }

    private static void updateAttackState(int unit, int state) {
        switch (state) {
            case 1:
                if ((short) (entities[unit * 24 + 13] & 0xFFFF) == 9) {
                    return;
                }
                int shouldFire = 0;
                short targetAngle = (short) (entities[unit * 24 + 6] & 0xFFFF);
                int attackType = 2;
                byte ability = (byte) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 13] >> 16 & 0xFF);
                if (ability >= 0 && targetAngle >= 0xA5 && targetAngle <= 0xCD && entities[unit * 24 + 10] < 0x5000) {
                    shouldFire = 1;
                }

                if (shouldFire != 0) {
                    attackType = GameUtil.randomRange(2, 4);
                }
                entities[unit * 24 + 13] = attackType << 16 & 0xffff0000 | 9;
                if (attackType == 3 || attackType == 4) {
                    GameUtil.playSound(5);
                    entities[unit * 24 + 19] = (short) ability & 0xFFFF;
                    entities[unit * 24 + 15] = getFrameCount(ability);
                    entities[unit * 24 + 17] = 0;
                    entities[unit * 24 + 17] &= 65535;
                    entities[unit * 24 + 17] |= ((short) GameUtil.randomRange(-2, 2) << 16) & 0xffff0000;
                    entities[unit * 24 + 21] &= ~0xFF00;
                    entities[unit * 24 + 21] |= 0x800;
                    computeBounds(unit, 2, bounds);
                    spawnUnit(bounds[0], bounds[3], 12, -1, GameUtil.randomRange(230, 240), 1, -1, entities[unit * 24 + 2] - 1, -1);
                } else if (attackType == 2) {
                    GameUtil.playSound(4);
                    entities[unit * 24 + 15] = 0;
                    entities[unit * 24 + 17] = 0;
                    entities[unit * 24 + 19] = -1;
                    entities[unit * 24 + 14] = -1;
                    int spawnY = (entities[unit * 24 + 1] - ((GameUtil.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4]
                            << 10) >> 1) / 32);
                    spawnUnit(entities[unit * 24 + 0], spawnY, 0, unit, targetAngle, 1, -1, entities[unit * 24 + 2] + 1, 3);
                    // spread extra spawns evenly around the full circle
                    int count = GameUtil.randomRange(2, 6);
                    int arc = 360 / count;
                    int start = 0;
                    for (int i = 0; i < count; i++) {
                        spawnUnit(entities[unit * 24 + 0], spawnY, GameUtil.randomRange(13, 17), unit, GameUtil.randomRange(start, start + arc), 1, -1, entities[unit * 24 + 2]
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
                    updateAttackState(unit, 1);
                } else {
                    entities[unit * 24 + 15]--;
                    applyPenaltyToActor(unit);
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
                    updateAttackState(unit, 1);
                } else {
                    entities[unit * 24 + 15]--;
                    applyPenaltyToActor(unit);
                    if (entities[unit * 24 + 15] <= 0) {
                        if (GameUtil.randomInt(100) < 30) {
                            GameUtil.playSound(4);
                            entities[unit * 24 + 13] = 131081;
                            entities[unit * 24 + 15] = 0;
                            entities[unit * 24 + 17] = 0;
                            int spawnY = (entities[unit * 24 + 1] - ((GameUtil.spriteData[(short) (templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & 0xFFFF)
                                    * 11 + 4] << 10) >> 1) / 32);
                            spawnUnit(entities[unit * 24 + 0], spawnY, 0, unit, (short) (entities[unit * 24 + 6] & 0xFFFF), 1, -1, entities[unit * 24 + 2] + 1, 3);
                            int count = GameUtil.randomRange(3, 8);
                            int arc = 360 / count;
                            int start = 0;
                            for (int i = 0; i < count; i++) {
                                spawnUnit(entities[unit * 24 + 0], spawnY, GameUtil.randomRange(13, 17), unit, GameUtil.randomRange(start, start + arc), 1, -1, entities[unit * 24 + 2]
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

}
