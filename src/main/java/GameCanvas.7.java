import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int ENTITY_DATA_LENGTH = 24;
    private static final int WORDS_PER_ENTITY_TMPL = 17;
    private static final int MAX_ENTITY_CNT = 20;
    private static final int SKILL_EFFECT_CNT = 4;

    public static GameUtil engine;
    public static boolean paused = false;
    public static long lastFrameTime;
    public static boolean initialized = false;
    public static boolean dirty = false;

    public static int screenWidth = 0;
    public static int screenHeight = 0;

    public static long startTime = 0L;

    public static Image background = null;

    public static int speed = 1;

    public static LevelData scene;
    public static int frameDelay = 300;
    public static boolean fastForward = false;
    public static boolean muted = false;

    public static int selectedIndex = -1;
    public static int[] offset;

    public static int[][] effectSlots;
    public static int activeUnit;

    public static int[] bounds;
    public static int[] flags2;

    public static int[] entities;
    public static int[] templateData;
    public static int[][] blockData;

    public static int playerIndex;
    public static int levelIndex;

    public static int mapWidth;

    public static int cameraX2;
    public static int cameraY;

    public static int frameCounter;

    private static void tickEntity(int i) {
        int sideNo = entities[i * ENTITY_DATA_LENGTH + 9];
        entities[i * ENTITY_DATA_LENGTH + 21] -= (1 << 4);
        entities[i * ENTITY_DATA_LENGTH + 10] = templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 7];
        tryAutoAttack(i);
    }

    // Picks one of the behaviours allowed by the entity's template at random and starts it.
    private static void tryAutoAttack(int i) {
        if (entities[i * ENTITY_DATA_LENGTH + 13] != 0) {
            return;
        }
        if ((entities[i * ENTITY_DATA_LENGTH + 21] & (1 << 4)) == (1 << 4)) {
            return;
        }
        boolean autoAttackActive = isUnitOnScreen(i, 1);
        int len = 0;
        len += bonusForFlag(i, 13, autoAttackActive);
        len += bonusForFlag(i, 1, autoAttackActive);
        len += bonusForFlag(i, 8, autoAttackActive);
        len += bonusForFlag(i, 7, autoAttackActive);
        len += bonusForFlag(i, 11, autoAttackActive);
        len += bonusForFlag(i, 12, autoAttackActive);

        int cnt1 = GameUtil.random(len);

        int cnt2 = 0;
        if (bonusForFlag(i, 13, autoAttackActive) > 0) {
            if (cnt2 == cnt1) {
                triggerBonus(i, 13);
                return;
            } else {
                ++cnt2;
            }
        }
        if (bonusForFlag(i, 1, autoAttackActive) > 0) {
            if (cnt2 == cnt1) {
                triggerBonus(i, 1);
                return;
            } else {
                ++cnt2;
            }
        }
        if (bonusForFlag(i, 8, autoAttackActive) > 0) {
            if (cnt2 == cnt1) {
                triggerBonus(i, 8);
                return;
            } else {
                ++cnt2;
            }
        }
        if (bonusForFlag(i, 7, autoAttackActive) > 0) {
            if (cnt2 == cnt1) {
                triggerBonus(i, 7);
                return;
            } else {
                ++cnt2;
            }
        }
        if (bonusForFlag(i, 11, autoAttackActive) > 0) {
            if (cnt2 == cnt1) {
                triggerBonus(i, 11);
                return;
            } else {
                ++cnt2;
            }
        }
        if (bonusForFlag(i, 12, autoAttackActive) > 0) {
            if (cnt2 == cnt1) {
                triggerBonus(i, 12);
                return;
            }
        }
    }

    private static int bonusForFlag(int i, int type, boolean autoAttackActive) {
        int sideNo = entities[i * ENTITY_DATA_LENGTH + 9];
        switch (type) {
            case 13:
                if ((templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 0)) == (1 << 0)
                        && entities[i * ENTITY_DATA_LENGTH + 1] > entities[1]
                        && autoAttackActive) {
                    return 1;
                }
                return 0;
            case 1:
                if ((templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 1)) == (1 << 1)
                        && !autoAttackActive) {
                    return 1;
                }
                return 0;
            case 7:
                if ((templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 2)) == (1 << 2)
                        && !autoAttackActive) {
                    return 1;
                }
                return 0;
            case 8:
                if ((templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 3)) == (1 << 3)
                        && !autoAttackActive) {
                    return 1;
                }
                return 0;
            case 11:
                if ((templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 4)) == (1 << 4)
                        && !autoAttackActive) {
                    return 1;
                }
                return 0;
            case 12:
                if ((templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 16] & (1 << 5)) == (1 << 5)
                        && !autoAttackActive) {
                    return 1;
                }
                return 0;
            default:
                return 0;
        }
    }

    private static void triggerBonus(int i, int type) {
        switch (type) {
            case 13:
                updateCombatState(i, 1);
                break;
            case 1:
                updateIdleState(i, 1);
                break;
            case 7:
                updateChaseState(i, 1);
                break;
            case 8:
                updateApproachState(i, 1);
                break;
            case 11:
                updateChaseState(i, 6);
                break;
            case 12:
                updateObjectPhase(i, 1);
                break;
        }
    }

    // Walks the current level's block records (18 ints each) and updates them for entity i.
    private static void updateUnits(int i) {
        short sprtNo;
        short maxX;

        int waveNum = blockData[levelIndex].length / 18;
        int cnt = waveNum;
        int escortCnt = 0;
        int damagedEscortCnt = 0;
        int waveCnt = 0;
        boolean  burstWave=false;

        for (int n = 0; n < waveNum; ++n) {
            boolean isWave = (blockData[levelIndex][n * 18 + 13] == 0) ? true : false;
            boolean isEscort = (blockData[levelIndex][n * 18 + 13] == 3) ? true : false;
            if (isWave) 
                waveCnt++;
            if (isEscort) 
                escortCnt++;
            if (blockData[levelIndex][n * 18 + 7] > 0 && isEscort) 
                damagedEscortCnt++;
        }

        for (int n = 0; n < waveNum; ++n) {
            if (blockData[levelIndex][n * 18 + 6] == 0
                    && blockData[levelIndex][n * 18 + 5] == 0) {
                --cnt;
            }
            if (blockData[levelIndex][n * 18 + 7] <= 0) {
                --cnt;
                if ((blockData[levelIndex][n * 18 + 14] & (1 << 4)) == 0) {
                    byte waveNextNo;
                    for (int j = 0; j < waveNum; ++j) {
                        waveNextNo = (byte) ((blockData[levelIndex][j * 18 + 9] & 0xff000000) >> 24);
                        if ((byte) ((blockData[levelIndex][j * 18 + 9] & 0xff)) == n
                                || (byte) ((blockData[levelIndex][j * 18 + 9] & 0xff00) >> 8) == n
                                || (byte) ((blockData[levelIndex][j * 18 + 9] & 0xff0000) >> 16) == n) {
                            --waveNextNo;
                            blockData[levelIndex][j * 18 + 9] = blockData[levelIndex][j * 18 + 9] & 0xffffff;
                            blockData[levelIndex][j * 18 + 9] = blockData[levelIndex][j * 18 + 9] | (((byte) waveNextNo << 24) & 0xff000000);
                        }
                    }
                    if (blockData[levelIndex][n * 18 + 13] == 0) {
                        int lives = templateData[(entities[i * ENTITY_DATA_LENGTH + 9] - 1) * WORDS_PER_ENTITY_TMPL + 7];
                        addActorTimer(i, lives * 25 / 100 / waveCnt);
                    }
                    blockData[levelIndex][n * 18 + 14] |= (1 << 4);
                }

                sprtNo = (short) (templateData[(entities[playerIndex * ENTITY_DATA_LENGTH + 9] - 1) * WORDS_PER_ENTITY_TMPL + 0]
                        & 0xffff);
                rotateOffset(blockData[levelIndex][n * 18 + 10], blockData[levelIndex][n * 18 + 11],
                        (short) ((entities[playerIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16), offset);
                int x = (entities[playerIndex * ENTITY_DATA_LENGTH + 0] + (offset[0] << 10) / 32);
                int y = (entities[playerIndex * ENTITY_DATA_LENGTH + 1]
                        - (((GameUtil.spriteData[sprtNo * 11 + 5] >> 1) - offset[1]) << 10) / 32);

                spawnUnit(x, y, 26, playerIndex, 
                        GameUtil.randomRange((short) ((entities[playerIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16) - 20, (short) ((entities[playerIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16) + 20),
                        1,
                        -1,entities[playerIndex * ENTITY_DATA_LENGTH + 2]+3, -1);
            } else if (blockData[levelIndex][n * 18 + 13] == 2) {
                if (frameCounter % 3 == 0) {
                    byte j = (byte) ((blockData[levelIndex][n * 18 + 15] & 0xff0000) >> 16);
                    if (j >= 4) {
                        byte targetdirection = (byte) computeHeading(entities[i * ENTITY_DATA_LENGTH + 0],
                                entities[i * ENTITY_DATA_LENGTH + 1], entities[0], entities[1]);
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0xffffff00;
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                | ((byte) targetdirection & 0xff);
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0xffff00ff;
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                | (((byte) targetdirection << 8) & 0xff00);
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0xff00ffff;
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                | (((byte) 0 << 16) & 0xff0000);
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0x00ffffff;
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                | (((byte) 255 << 24) & 0xff000000);
                    } else {
                        ++j;
                        byte message = (byte) ((blockData[levelIndex][n * 18 + 15] & 0xff00) >> 8);
                        byte delta = (byte) ((blockData[levelIndex][n * 18 + 15] & 0xff000000) >> 24);
                        int direction = message + delta;
                        sprtNo = GameUtil.spriteData[blockData[levelIndex][n * 18 + 12] * 11 + 2];
                        if (direction < 0) {
                            direction = sprtNo - 1;
                        } else if (direction >= sprtNo) {
                            direction = 0;
                        }
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0xffff00ff;
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                | (((byte) direction << 8) & 0xff00);
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0xff00ffff;
                        blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                | (((byte) j << 16) & 0xff0000);
                        if (j <= 2) {
                            blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0x00ffffff;
                            blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                    | (((byte) 1 << 24) & 0xff000000);
                        } else {
                            blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15] & 0x00ffffff;
                            blockData[levelIndex][n * 18 + 15] = blockData[levelIndex][n * 18 + 15]
                                    | (((byte) 255 << 24) & 0xff000000);
                        }
                    }
                }
            } else if (blockData[levelIndex][n * 18 + 13] == 3) {
                if (cnt > escortCnt) {
                    continue;
                }
                if ((entities[i * ENTITY_DATA_LENGTH + 21] & (1 << 26)) == (1 << 26)) {
                    continue;
                }
                burstWave= true;
                maxX = (short) ((entities[i * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16);
                rotateOffset(blockData[levelIndex][n * 18 + 0], blockData[levelIndex][n * 18 + 1], maxX, offset);
                computeBounds(i, 1, bounds);
                spawnUnit(bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (offset[0] << 10) / 32,
                        bounds[1] + ((bounds[3] - bounds[1]) >> 1) + (offset[1] << 10) / 32, 18, -1, GameUtil.randomRange(0, 360), 1, -1, 13, -1);
            }
        }
        if(burstWave){
            entities[i * ENTITY_DATA_LENGTH + 21] |= (1 << 26);
        }
        if (escortCnt > 0 && damagedEscortCnt == 0
                || cnt == 0) {
            if ((flags2[8] & (1 << 2)) == (1 << 2)) {
                killUnit(i);
            }
        }
    }

    private static int moveEntity(int i, int w) {
        int result = 0;
        int sideNo = entities[i * ENTITY_DATA_LENGTH + 9];
        short sprtNo = (short) (templateData[(sideNo - 1) * WORDS_PER_ENTITY_TMPL + 0] & 0xffff);
        int waypointIdx = layoutSlots(w, GameUtil.spriteData[sprtNo * 11 + 4],
                GameUtil.spriteData[sprtNo * 11 + 5], bounds);
        entities[i * ENTITY_DATA_LENGTH + 0] = (bounds[0] << 10) / 32 + cameraX2;
        entities[i * ENTITY_DATA_LENGTH + 1] = (bounds[1] << 10) / 32 + cameraY;
        entities[i * ENTITY_DATA_LENGTH + 6] = ((short) bounds[2] << 16) & 0xffff0000
                | ((short) bounds[2]) & 0xffff;
        result = waypointIdx;
        return result;
    }

    // Chooses one of the entry sides set in waypointType at random and writes x, y and heading to pos.
    private static int layoutSlots(int waypointType, int w, int h, int[] pos) {
        int result = 0;
        int maxType = GameUtil.countBits(waypointType);
        int rC = GameUtil.random(maxType) + 1;
        int i = 0;
        if ((waypointType & (1 << 2)) == (1 << 2)) {
            ++i;
            if (i == rC) {
                pos[0] = -w;
                pos[1] = GameUtil.randomRange(((screenHeight * 3 >> 2) + h), screenHeight);
                pos[2] = GameUtil.randomRange(90, 160);
            }
        }
        if ((waypointType & (1 << 0)) == (1 << 0)) {
            ++i;
            if (i == rC) {
                pos[0] = GameUtil.randomRange(0, (screenWidth - w) >> 1);
                pos[1] = screenHeight + h;
                pos[2] = GameUtil.randomRange(160, 180);
                result = ((GameUtil.random((1 << 1)) + 1) << 8);
            }
        }
        if ((waypointType & (1 << 1)) == (1 << 1)) {
            ++i;
            if (i == rC) {
                pos[0] = GameUtil.randomRange(((screenWidth + w) >> 1), screenWidth);
                pos[1] = screenHeight + h;
                pos[2] = GameUtil.randomRange(180, 200);
                result = ((GameUtil.random((1 << 1)) + 1) << 8);
            }
        }
        if ((waypointType & (1 << 3)) == (1 << 3)) {
            ++i;
            if (i == rC) {
                pos[0] = screenWidth + w;
                pos[1] = GameUtil.randomRange(((screenHeight * 3 >> 2) + h), screenHeight);
                pos[2] = GameUtil.randomRange(200, 270);
            }
        }
        if ((waypointType & (1 << 4)) == (1 << 4)) {
            ++i;
            if (i == rC) {
                pos[0] = GameUtil.randomRange(0, (screenWidth - w) >> 1);
                pos[1] = -h;
                pos[2] = GameUtil.randomRange(0, 20);
            }
        }
        if ((waypointType & (1 << 5)) == (1 << 5)) {
            ++i;
            if (i == rC) {
                pos[0] = GameUtil.randomRange(((screenWidth + w) >> 1), screenWidth);
                pos[1] = -h;
                pos[2] = GameUtil.randomRange(340, 360);
            }
        }
        if ((waypointType & (1 << 6)) == (1 << 6)) {
            ++i;
            if (i == rC) {
                pos[0] = -w;
                pos[1] = GameUtil.randomRange(h, (screenHeight >> 1));
                pos[2] = GameUtil.randomRange(20, 90);
            }
        }
        if ((waypointType & (1 << 7)) == (1 << 7)) {
            ++i;
            if (i == rC) {
                pos[0] = screenWidth + w;
                pos[1] = GameUtil.randomRange(h, (screenHeight >> 1));
                pos[2] = GameUtil.randomRange(270, 340);
            }
        }

        if ((waypointType & (1 << 8)) == (1 << 8)) {
            ++i;
            if (i == rC) {
                computeAreaBounds(0, 2, bounds);
                int ww = bounds[2] - bounds[0];
                pos[0] = bounds[0] + (ww >> 1);
                pos[1] = screenHeight + h;
                pos[2] = GameUtil.randomRange(160, 200);
            }
        }
        if ((waypointType & (1 << 9)) == (1 << 9)) {
            ++i;
            if (i == rC) {
                computeAreaBounds(0, 2, bounds);
                int ww = bounds[2] - bounds[0];
                pos[0] = bounds[0] + (ww >> 1);
                pos[1] = -h;
                pos[2] = GameUtil.randomRange(-20, 20);
                if (pos[2] < 0) {
                    pos[2] = 360 - pos[2];
                }
            }
        }
        if ((waypointType & (1 << 10)) == (1 << 10)) {
            ++i;
            if (i == rC) {
                pos[0] = -w;
                pos[1] = (screenHeight >> 1) + h;
                pos[2] = GameUtil.randomRange(70, 110);
            }
        }
        if ((waypointType & (1 << 11)) == (1 << 11)) {
            ++i;
            if (i == rC) {
                pos[0] = screenWidth + w;
                pos[1] = (screenHeight >> 1) + h;
                pos[2] = GameUtil.randomRange(250, 290);
            }
        }

        if ((waypointType & (1 << 12)) == (1 << 12)) {
            ++i;
            if (i == rC && playerIndex >= 0) {
                int x = (entities[playerIndex * ENTITY_DATA_LENGTH + 0] - cameraX2)
                        * 32 >> 10;
                int y = (entities[playerIndex * ENTITY_DATA_LENGTH + 1] - cameraY) * 32
                        >> 10;
                short direction = (short) ((entities[playerIndex * ENTITY_DATA_LENGTH + 6] & 0xffff0000) >> 16);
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
        short w = GameUtil.spriteData[sprtNo * 11 + 4];
        short h = GameUtil.spriteData[sprtNo * 11 + 5];
        int x = ((entities[idx * ENTITY_DATA_LENGTH + 0] - cameraX2) * 32 >> 10)
                - (w >> 1);
        int y = screenHeight - ((entities[idx * ENTITY_DATA_LENGTH + 1] - cameraY) * 32 >> 10);
        if (x + w < 0 || x > screenWidth || y + h < 0 || y > screenHeight) {
            return false;
        }
        return true;
    }


    private static boolean isInCombat(int idx) {
        if ((entities[idx * ENTITY_DATA_LENGTH + 21] & 0xc) == 0) {
            return false;
        }
        return true;
    }

    private static void setEntityState(int idx, int type, int newState) {
        if (idx < 0) {
            return;
        }
        if (activeUnit == idx) {
            selectUnit(-1);
        }
        entities[idx * ENTITY_DATA_LENGTH + 21] = 0;
        switch (type) {
            case 0:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 7] = (-1 << 12);//移動先x
                entities[idx * ENTITY_DATA_LENGTH + 8] = entities[idx * ENTITY_DATA_LENGTH + 1];//移動先y
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30020;
                break;
            case 1:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 7] = ((mapWidth * 1024) + (1 << 12));//移動先x
                entities[idx * ENTITY_DATA_LENGTH + 8] = entities[idx * ENTITY_DATA_LENGTH + 1];//移動先y
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30020;
                break;
            case 2:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 7] = entities[idx * ENTITY_DATA_LENGTH + 0];//移動先x
                entities[idx * ENTITY_DATA_LENGTH + 8] = cameraY-1024;//移動先y
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30020;
                break;
            case 3:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30000;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= 0x0000;
                break;
            case 4:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = -131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= 0x0000;
                break;
            case 5:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = 131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= 0x0000;
                break;
            case 6:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = -131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= (short) (180);
                break;
            case 7:
                entities[idx * ENTITY_DATA_LENGTH + 10] = newState;
                entities[idx * ENTITY_DATA_LENGTH + 21] |= 0x30800;
                entities[idx * ENTITY_DATA_LENGTH + 17] = 131072;
                entities[idx * ENTITY_DATA_LENGTH + 6] &= 0xffff0000;
                entities[idx * ENTITY_DATA_LENGTH + 6] |= (short) (180);
                break;
        }
    }

    /**
     * Takes a free effect slot, starts it with the given index and optionally runs it at once.
     */
    private static void spawnEffect(int index, boolean noDelay) {
        int[] effect = null;
        int i = SKILL_EFFECT_CNT;
        while (--i >= 0) {
            if (effectSlots[i][0] == 0) {
                effect = effectSlots[i];
                break;
            }
        }
        if (effect != null) {
            effect[0] = 1;
            effect[1] = index;
            effect[2] = 0;
            effect[3] = 0;
            effect[8] = 9;
            if (noDelay) {
                runScript(effect);
            }
        }
    }

    /**
     * Runs every active effect slot.
     */
    private static void updateEffects() {
        for (int i = 0; i < SKILL_EFFECT_CNT; ++i) {
            if (effectSlots[i][0] == 1) {
                runScript(effectSlots[i]);
            }
        }
    }

    /**
     * Marks every effect slot as free.
     */
    private static void clearEffects() {
        for (int i = 0; i < SKILL_EFFECT_CNT; ++i) {
            effectSlots[i][0] = 0;
        }
    }
}
