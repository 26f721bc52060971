import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static HG engine;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static long lastFrameTime;
    public static boolean initialized = false;
    public static long cheatCode = 0L;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] palette;
    public static Font[] fonts;
    public static long startTime = 0L;
    public static long lastTick = -1L;
    public static Image background = null;
    public static int speed = 1;
    public static int frameDelay = 300;
    public static boolean muted = false;
    public static boolean debugEnabled = false;
    public static int selectedIndex = -1;
    public static boolean drawingEnabled = false;
    public static int animTick;
    public static int actionStep;
    public static int mapIndex;
    public static int actionMode;
    public static boolean followLeader;
    public static boolean drawLabels;
    public static int layer0Count;
    public static int cursorX;
    public static boolean dying;
    public static boolean powerActive;
    public static byte[][] levelData;
    public static int itemCount;
    public static byte[] itemCounts;
    public static int[][] waveTable;
    public static int screenWidthLimit;
    public static int moveSpeed;
    public static String[] messages;
    public static boolean autoFlag;
    public static int[] flags2;
    public static int[] entities;
    public static int[] templateData;
    public static int[] playerState;
    public static int playerIndex;
    public static int mapWidth;
    public static boolean busy;
    public static boolean boardReady;
    public static int activeCount2;
    public static boolean debugDraw;

    // Interprets a level script. state holds: [0] active flag, [1] script index, [2] pc,
    // [3] pending opcode, [4..7] operands, [8] stack pointer; the value stack lives in state too.
    private static void runScript(int[] state) {
        int flag;
        if (dying || powerActive) {
            return;
        }
        byte[] code = levelData[state[1]];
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
                    flags2[10] = 5 << 16;
                    flags2[8] |= 0x10;
                    dying = true;
                    stop = true;
                    HG.startEffect(5, 0, 0, screenWidth, screenHeight, 44);
                    break;
                }
                case 2: {
                    if (autoFlag) {
                        actionMode = 0;
                        actionStep = 0;
                        break;
                    }
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    actionMode = 1;
                    break;
                }
                case 3: {
                    if (autoFlag) {
                        actionMode = 0;
                        actionStep = 0;
                        break;
                    }
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    actionMode = 3;
                    break;
                }
                case 4: {
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    if (autoFlag) {
                        moveSpeed = 1;
                        screenWidthLimit = 1;
                    } else {
                        moveSpeed = 140;
                        screenWidthLimit = 140;
                    }
                    selectUnit(0);
                    stop = true;
                    break;
                }
                case 5: {
                    int v1 = code[pc++] + 1;
                    int v2 = code[pc++] + 1;
                    byte v3 = code[pc++];
                    screenWidthLimit = code[pc++];
                    moveSpeed = 140;
                    int v5 = findObjectSlot(v2, v1, v3);
                    if (autoFlag && v5 >= 0) {
                        screenWidthLimit = 1;
                        moveSpeed = 1;
                    }
                    selectUnit(v5);
                    if (v5 >= 0) {
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
                    }
                    stop = true;
                    break;
                }
                case 6: {
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    flags2[8] |= 8;
                    flags2[10] = 255;
                    break;
                }
                case 8: {
                    byte v1 = code[pc++];
                    flag = code[pc++] == 1 ? 1 : 0;
                    byte v2 = code[pc++];
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    if (v1 > 4) {
                        v1 = 4;
                    }
                    int i = 0;
                    while (i < v1) {
                        int v3;
                        if ((v3 = spawnMissile(v2, autoFlag)) >= 0) {
                            if (flag != 0) {
                                int v4;
                                int v5 = ((v4 = entities[v3 * 24 + 17]) / 2 + 1) * 256;
                                x = (HG.frameData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] + HG.frameData[(short)(templateData[(entities[v3 * 24 + 9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] + (HG.frameData[26] >> 1) >> 1) * 1024 / 32;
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
                    if (autoFlag) {
                        arg1 = 1;
                    }
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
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
                    if (autoFlag) {
                        v3 = 1;
                    }
                    int v4;
                    if ((v4 = findSlotByKey(v1)) >= 0) {
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
                        --activeCount2;
                        setEntityState(v4, v2, v3);
                    }
                    break;
                }
                case 12: {
                    flag = code[pc++];
                    if (!autoFlag) {
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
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
                    if (!autoFlag) {
                        addActorTimer(playerIndex, -20480);
                        triggerBonus(playerIndex, arg1);
                        break;
                    }
                    break;
                }
                case 14: {
                    spawnParticlePair(arg1, arg2, arg3, arg4);
                    break;
                }
                case 15: {
                    int v1 = code[pc++];
                    byte v2 = code[pc++];
                    if (autoFlag) {
                        v1 = 1;
                    }
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    int n = 3;
                    playerState[n] &= 0xFFFF;
                    playerState[n] |= (short)v1 << 16 & 0xFFFF0000;
                    startMove(v2);
                    break;
                }
                case 16: {
                    startEnemyWaves(true);
                    break;
                }
                case 17: {
                    stopEnemyWaves();
                    break;
                }
                case 18: {
                    if (!autoFlag) {
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
                        spawnPlatforms();
                        break;
                    }
                    break;
                }
                case 19: {
                    int v1 = (byte)((arg1 & 0xFF00) >> 8) + 1;
                    int v2 = (byte)(arg1 & 0xFF) + 1;
                    int v3 = findObjectSlot(v2, v1, 1);
                    if (autoFlag || v3 < 0) break;
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    layoutObject(0, v3, v1, arg2, arg3, arg4);
                    break;
                }
                case 20: {
                    if (!autoFlag) {
                        for (int i = 0; i < arg1; ++i) {
                            itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                            ++itemCount;
                        }
                        HG.stopSound(15);
                        HG.playSound(15);
                        spawnUnit(entities[0], entities[1], (byte)(templateData[(entities[9] - 1) * 17 + 14] & 0xFF), 0, (short)((entities[6] & 0xFFFF0000) >> 16), arg1, -1, entities[2] - 1, 1);
                        break;
                    }
                    break;
                }
                case 24: {
                    if (!autoFlag) {
                        for (int i = 0; i < arg1; ++i) {
                            itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                            ++itemCount;
                        }
                        spawnWave(playerIndex, true, arg1, (short)((entities[playerIndex * 24 + 6] & 0xFFFF0000) >> 16), 2, 0);
                        break;
                    }
                    break;
                }
                case 21: {
                    int v1 = findObjectSlot(arg1 + 1, 2, arg2);
                    flags2[4] = v1;
                    if (entities[v1 * 24] < entities[0]) {
                        entities[v1 * 24 + 7] = entities[0] - HG.frameData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] * 1024 / 32 - 256;
                    } else {
                        entities[v1 * 24 + 7] = entities[0] + HG.frameData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 4] * 1024 / 32 + 256;
                    }
                    if ((entities[v1 * 24 + 21] & 2) == 2) {
                        --activeCount2;
                        entities[v1 * 24 + 21] = entities[v1 * 24 + 21] - 2;
                    }
                    if (autoFlag) {
                        entities[v1 * 24 + 1] = entities[1] - 512 - HG.frameData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] * 1024 / 32;
                    } else {
                        entities[v1 * 24 + 8] = entities[1] - 512 - HG.frameData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] * 1024 / 32;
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
                    if (autoFlag) {
                        v9 = 1;
                    }
                    int v10 = findObjectSlot(v2, v1, v3);
                    int v11 = findObjectSlot(v5, v4, v6);
                    if (v10 < 0 || v11 < 0) break;
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
                    setObjectPosition(v10, v1, v11, v4, v7, v8);
                    entities[v10 * 24 + 10] = v9;
                    break;
                }
                case 25: {
                    int v1 = code[pc++];
                    byte v2 = code[pc++];
                    if (autoFlag) {
                        v1 = 1;
                    }
                    if (playerIndex >= 0) {
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
                        entities[playerIndex * 24 + 10] = v1;
                        setTargetMode(v2);
                        break;
                    }
                    break;
                }
                case 32: {
                    int v1 = code[pc++] + 1;
                    if (!autoFlag) {
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
                        x = waveTable[playerState[2]][3];
                        int n = 15;
                        playerState[n] = (short)x & 0xFFFF | (short)x << 16 & 0xFFFF0000;
                        switch (v1) {
                            case 10: {
                                updateWalkState(0, 2);
                                break;
                            }
                            case 2: {
                                updateWalkState(0, 1);
                                break;
                            }
                            case 3: {
                                updateJumpState(0, 1);
                                break;
                            }
                            case 5: {
                                updateFallState(0, 1);
                                break;
                            }
                            case 4: {
                                updateActionState(0, 1);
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
                    if (!autoFlag) {
                        switch (v1) {
                            case 2: {
                                s = String.valueOf(HG.getText(74)) + "\n" + HG.getText(158) + " " + HG.getText(186) + " " + HG.getText(91) + " " + HG.getText(185) + " " + HG.getText(186) + " " + HG.getText(93);
                                break;
                            }
                            case 3: {
                                s = String.valueOf(HG.getText(65)) + "\n" + HG.getText(158) + " " + HG.getText(95);
                                break;
                            }
                            case 5: {
                                s = String.valueOf(HG.getText(72)) + "\n" + HG.getText(158) + " " + HG.getText(186) + " " + HG.getText(89);
                                break;
                            }
                            case 7: {
                                s = String.valueOf(HG.getText(66)) + "\n" + HG.getText(158) + " " + HG.getText(91) + " " + HG.getText(185) + " " + HG.getText(93);
                                break;
                            }
                            case 1: {
                                s = String.valueOf(HG.getText(67)) + "\n" + HG.getText(158) + " " + HG.getText(89);
                                break;
                            }
                            case 4: {
                                s = String.valueOf(HG.getText(69)) + "\n" + HG.getText(158) + " " + HG.getText(186) + " " + HG.getText(95);
                                break;
                            }
                            case 6: {
                                s = String.valueOf(HG.getText(75)) + "\n" + HG.getText(158) + " " + HG.getText(92);
                                break;
                            }
                        }
                        messages = HG.wrapText(s, fonts[3], screenWidth - 30, 0);
                        showMessage(-1, 0, -1);
                        playerState[9] = v1;
                        itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                        ++itemCount;
                        break;
                    }
                    break;
                }
                case 34: {
                    int v1 = code[pc++] + 1;
                    byte v2 = code[pc++];
                    byte v3 = code[pc++];
                    byte v4 = code[pc++];
                    if (autoFlag) {
                        v4 = 1;
                    }
                    itemCounts[opcode] = (byte)(itemCounts[opcode] + 1);
                    ++itemCount;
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
                    if (itemCount <= 0) break;
                    stop = true;
                    --pc;
                    powerActive = true;
                    break;
                }
                case 45: {
                    if (!autoFlag) {
                        openPanel(arg1, arg2, arg3, true);
                        stop = true;
                        break;
                    }
                    break;
                }
                case 44: {
                    if (!autoFlag) {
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
                    spawnAt(arg1, arg2, true);
                    break;
                }
                case 48: {
                    if (arg1 == 1) {
                        busy = true;
                        break;
                    }
                    busy = false;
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
                    if (playerIndex <= 0) break;
                    entities[playerIndex * 24 + 7] = entities[playerIndex * 24 + 0];
                    entities[playerIndex * 24 + 8] = entities[playerIndex * 24 + 1];
                    if (v1 != 0) {
                        entities[playerIndex * 24 + 7] = entities[0];
                    }
                    if (v2 != 0) {
                        entities[playerIndex * 24 + 8] = entities[1];
                    }
                    if (v1 != 0 && v2 != 0) {
                        entities[playerIndex * 24 + 8] = entities[playerIndex * 24 + 8] - HG.frameData[(short)(templateData[(entities[9] - 1) * 17 + 0] & 0xFFFF) * 11 + 5] * 1024 / 32;
                    }
                    if (autoFlag) {
                        entities[playerIndex * 24 + 10] = templateData[(entities[playerIndex * 24 + 9] - 1) * 17 + 7];
                    } else {
                        entities[playerIndex * 24 + 10] = 1;
                    }
                    entities[playerIndex * 24 + 21] |= 0x20;
                    if ((arg1 & 4) == 4) {
                        entities[playerIndex * 24 + 21] |= 0x40;
                        dying = true;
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
                    drawLabels = code[pc++] != 1;
                    break;
                }
                case 56: {
                    int v1 = code[pc++] << 16 & 0xFF0000 | (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    byte n = code[pc++];
                    if (autoFlag) break;
                    showMessage(v1, n, -1);
                    break;
                }
                case 57: {
                    clearMessage();
                    break;
                }
                case 64: {
                    int v1 = code[pc++] << 16 & 0xFF0000 | (short)((code[pc++] << 8) & 0xFF00 | code[pc++] & 0xFF);
                    if (autoFlag) break;
                    showLabel(v1);
                    break;
                }
                case 65: {
                    debugDraw = code[pc++] == 1;
                    break;
                }
                case 66: {
                    int n = code[pc++];
                    if (autoFlag) break;
                    if (n == 1) {
                        boardReady = true;
                        break;
                    }
                    boardReady = false;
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
                    if (autoFlag) break;
                    HG.stopSounds();
                    HG.playSound(n);
                    break;
                }
                case 69: {
                    byte n = code[pc++];
                    pc++;
                    if (autoFlag) break;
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
                    int n = playerIndex;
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
            if (state[1] >= layer0Count && state[1] < layer0Count + cursorX) {
                for (flag = 1; flag < 20; ++flag) {
                    if ((entities[flag * 24 + 21] & 0x18) != 24) continue;
                    tickEntity(flag);
                    break;
                }
            }
            if (state[1] == flags2[5]) {
                retryLevel();
                if (playerIndex >= 0) {
                    tickEntity(playerIndex);
                    return;
                }
            } else {
                if (state[1] == flags2[6]) {
                    quitLevel();
                    return;
                }
                if (state[1] == flags2[17]) {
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

}
