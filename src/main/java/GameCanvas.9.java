import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class GameCanvas extends Canvas implements Runnable {
    public static HG engine;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static boolean started = false;
    public static long lastFrameTime;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] worldData;
    public static int speed = 1;
    public static int frameDelay = 300;
    public static boolean muted = false;
    public static boolean frameDone = false;
    public static boolean debugEnabled = false;
    public static int selectedIndex = -1;
    public static boolean drawingEnabled = false;
    public static byte[] byteBuffer;
    public static long[] timers;
    public static int cameraX;
    public static int actionMode;
    public static int[] offset;
    public static int[] pointB;
    public static int[] resultVec;
    public static int difficulty;
    public static boolean powerActive;
    public static int itemCount;
    public static byte[] itemCounts;
    public static int[] collectedPositions;
    public static int slotCount;
    public static int[][] waveTable;
    public static int chargeAccum;
    public static int activeUnit;
    public static int[] bounds;
    public static boolean autoFlag;
    public static int[] scrflags;
    public static int enemyIndex;
    public static int enemyTimer;
    public static int enemyHits;
    public static int enemyKills;
    public static int enemyRespawn;
    public static int[] entities;
    public static int[] templateData;
    public static int[][] entityPaths;
    public static int[] playerState;
    public static int mapWidth;
    public static int mapHeight;
    public static int cameraX2;
    public static int cameraY;
    public static int frameCounter;
    public static boolean debugDraw;
    public static boolean jumped;
    public static int gameMode;


    private static void spawnParticlePair(int flags, int optA, int optB, int angle) {
        int firstSide = optA, secondSide = optB;
        boolean mirrored = false;


        if ((flags & 0x103) > 0 && ((angle < 90 || angle > 270))) {
            firstSide = optB;
            secondSide = optA;
            mirrored = true;
        }


        int firstId;
        if ((firstId = findFreeEntitySlot()) >= 0) {

            clearEntity(firstId);

            entities[firstId * 24 + 9] = firstSide;
            moveEntity(firstId, flags);
            entities[firstId * 24 + 6] = ((short) angle & 0xffff) | (((short) angle << 16) & 0xffff0000);
            entities[firstId * 24 + 21] |= 0x80004;
            if (firstSide == optA) entities[firstId * 24 + 21] |= 0x10000;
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
            if ((scrflags[8] & 3) > 0) entities[firstId * 24 + 10] = 20480;
        }


        int secondId;
        if ((secondId = findFreeEntitySlot()) >= 0) {
            clearEntity(secondId);

            entities[secondId * 24 + 9] = secondSide;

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
            if (secondSide == optA) entities[secondId * 24 + 21] |= 0x10000;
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

        if (secondId >= 0 && (scrflags[8] & 3) > 0) entities[secondId * 24 + 10] = 20480;
    }


    private static void spawnPlatforms() {
        int minLevel = 61;
        int startX = HG.randomBetween(cameraX2 + (((screenWidth >> 1) - 20) << 10) / 32,
                cameraX2 + (((screenWidth >> 1) + 20) << 10) / 32);
        int spawnY = cameraY - (HG.spriteData[676] << 10) / 32;
        int col = -1;
        for (int i = 0; i <= 6; i++) {
            if (i == 6) col = 7;
            if (i != 5) {
                spawnUnit(startX + ((HG.randomBetween(-(minLevel >> 1), (minLevel) >> 1)) << 10) / 32,
                        spawnY, 5 + i, -1, 0, 1, -1, 5, col);
                spawnY -= ((HG.spriteData[minLevel * 11 + 5] + HG.randomBetween(25, 30)) << 10) / 32;
                minLevel++;
            }
        }
    }


    private static void resetPlayer() {
        cameraX2 = (mapWidth << 10) - ((screenWidth << 10) / 32) >> 1;
        cameraY = 3 * (mapHeight << 10);

        clearEntity(0);

        entities[0] = ((screenWidth >> 1) << 10) / 32 + cameraX2;
        entities[1] = ((3 * HG.spriteData[1303]) >> 1 << 10) / 32 + cameraY;
        entities[2] = 20;

        entities[9] = 1;

        entities[11] = waveTable[playerState[2]][5];
        entities[10] = templateData[(entities[9] - 1) * 17 + 7];
        entities[18] = 2;
        entities[14] = (short) (byte) (templateData[(entities[9] - 1) * 17 + 12] & 0xff) & 0xffff;

        entities[19] = -1;

        playerState[6] = 0;
        playerState[7] = 0;
        playerState[4] = waveTable[playerState[2]][1];
        playerState[8] = -1;
        playerState[12] = 0;
        playerState[17] = 0;
        playerState[10] = 0;
        playerState[13] = 0;

        int temp7 = waveTable[playerState[2]][3];
        playerState[15] = ((short) temp7 & 0xffff) | (((short) temp7 << 16) & 0xffff0000);

        slotCount = 0;
        chargeAccum = 0;
        linkObjectList(0, 2);
    }


    private static void updatePlayer() {
        boolean dualMode = (scrflags[8] & 3) != 0;

        if (entities[11] <= 0 && !debugDraw && (scrflags[8] & 2) == 0) {
            endLevel(false);
            return;
        }

        int stateFlags = entities[21] & 0xff00;
        short primaryWeapon = (short) ((playerState[3] & 0xffff0000) >> 16);


        if (playerState[5] > 0) playerState[5]--;

        if (playerState[10] > 0) {
            playerState[10]--;
            if (playerState[10] == 0) playerState[4] = waveTable[playerState[2]][1];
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

                int chargeRate = waveTable[playerState[2]][5] / 4;

                if (!debugDraw || !dualMode) {
                    chargeAccum += 5;
                    playerState[6] = chargeAccum / chargeRate;
                    if (playerState[6] > 4) playerState[6] = 4;
                    entities[11] -= 5;

                }
                if (!autoFlag) {
                    if (HG.isOptionOn(3)) {
                        Display.getDisplay(engine).vibrate(500);
                    }
                    HG.playSound(3);
                }
            }

            if ((dualMode && !autoFlag) || !dualMode) playerState[5] = 16;
            entities[21] -= 0x40000;
        }


        // low half: accumulated bonus points, high half: number of placed bonuses
        int startingBonus = (short) (playerState[7] & 0xffff);
        int bonusRate = waveTable[playerState[2]][5] / 8;

        if (startingBonus >= bonusRate && ((short) ((playerState[7] & 0xffff0000) >> 16)) < 8) {

            if (!debugDraw || !dualMode) {
                int amount = ((short) ((playerState[7] & 0xffff0000) >> 16));
                startingBonus -= bonusRate;
                int bonusWidth = HG.spriteData[1379] << 1;
                int bonusHeight = HG.spriteData[1380] << 1;
                int maxBonusesPerRow = screenWidth / (HG.spriteData[1379] << 1);
                int maxBonusesPerColumn = (screenHeight - HG.spriteData[1314]) / (HG.spriteData[1380] << 1);
                int maxBonuses = maxBonusesPerRow * maxBonusesPerColumn;

                if (((short) ((playerState[7] & 0xffff0000) >> 16)) < maxBonuses) {
                    // pick a random cell among the ones not used yet
                    int number = HG.random(maxBonuses - ((short) ((playerState[7] & 0xffff0000) >> 16)));
                    int result = -1;
                    for (int count = 0; count < maxBonuses; count++) {
                        if ((((slotCount >> count) & 1)) == 0) result++;
                        if (result == number) {
                            result = count;
                            slotCount |= (1 << count);
                            break;
                        }
                    }

                    int newRandomX = HG.random(HG.spriteData[1379]) + (result % maxBonusesPerRow) * bonusWidth + (HG.spriteData[1379] >> 1);
                    int newRandomY = HG.random(HG.spriteData[1380]) + (result / maxBonusesPerRow) * bonusHeight + (HG.spriteData[1380] >> 1);

                    collectedPositions[amount] = ((short) newRandomX & 0xffff) | (((short) newRandomY << 16) & 0xffff0000);

                    amount += 1;
                    playerState[7] = ((short) startingBonus & 0xffff) | (((short) amount << 16) & 0xffff0000);


                    HG.playSound(13);
                }

            }
        }


        if (primaryWeapon != 0) {
            int delay = computeDelay(primaryWeapon);

            int vecX = 0, vecY = 0;
            int angle = (short) (entities[6] & 0xffff);
            int vectorLength = delay;
            if ((entities[21] & 0x20) == 0x20) {
                pointB[0] = entities[0];
                pointB[1] = entities[1];

                offset[0] = entities[7];
                offset[1] = entities[8];

                HG.subtract(offset, pointB, resultVec);

                if (HG.magnitude(resultVec) > vectorLength) {
                    HG.scaleVector(resultVec, vectorLength, offset);

                    entities[0] += offset[0];
                    entities[1] += offset[1];
                } else {
                    entities[0] = entities[7];
                    entities[1] = entities[8];
                }

                if (entities[0] == entities[7] && entities[1] == entities[8]) {
                    entities[21] -= 0x20;

                    if (itemCounts[9] > 0) {
                        selectUnit(0);
                    }
                    if (itemCounts[9] > 0) {
                        itemCounts[9] -= 1;
                        itemCount -= 1;

                        if (itemCount <= 0) {
                            powerActive = false;
                        }
                    }
                    if (itemCounts[19] > 0) {
                        itemCounts[19] -= 1;
                        itemCount -= 1;

                        if (itemCount <= 0) {
                            powerActive = false;
                        }
                    }
                    if (itemCounts[12] > 0) {
                        itemCounts[12] -= 1;
                        itemCount -= 1;

                        if (itemCount <= 0) {
                            powerActive = false;
                        }
                    }

                    playerState[3] = 0;
                }
            } else {


                if (stateFlags == 2048) {
                    if ((short) (entities[17] & 0xffff) < 20) {
                        short ang = ((short) ((entities[17] & 0xffff0000) >> 16));
                        int newAngle = (short) (entities[17] & 0xffff) + Math.abs(ang);
                        entities[17] &= 0xffff0000;


                        entities[17] |= ((short) newAngle & 0xffff);
                        angle += ang;

                        entities[6] &= 0xffff0000;
                        entities[6] |= ((short) angle & 0xffff);
                    } else {
                        entities[21] -= 0x800;
                        entities[21] |= 0x100;
                    }
                }


                vecX += (delay * HG.angleX(angle) / 255);
                vecY += (delay * HG.angleY(angle) / 255);
            }

            entities[0] += vecX;
            entities[1] += vecY;
        }


        if ((entities[21] & 0x20000) == 0x20000 && !isUnitOnScreen(0, 2)) {
            entities[21] -= 0x20000;
            if (itemCounts[15] > 0) {
                itemCounts[15] -= 1;
                itemCount -= 1;

                if (itemCount <= 0) {
                    powerActive = false;
                }
            }
            playerState[3] = 0;
            entities[0] = -(10 << 10);


            if ((entities[21] & 0x20) == 0x20) entities[21] -= 0x20;
            if ((entities[21] & 0x800) == 0x800) entities[21] -= 0x800;
        }

        updateActorState(0);
        updateCamera();


        if (entities[16] > 0 && playerState[13] < 100 && frameCounter % 3 == 0) {
            int templateIdx = entities[9] - 1;
            int turnSpeedIdx = entityPaths[templateIdx].length / 5;
            computeBounds(0, 2, bounds);
            boolean heatAdded = false;


            for (int count = 0; count < turnSpeedIdx; count++) {
                if (((entityPaths[templateIdx][count * 5 + 2] >> (playerState[4] - 1)) & 1) == 1) {
                    spawnUnit(
                            bounds[0] + ((bounds[2] - bounds[0]) >> 1) + (entityPaths[templateIdx][count * 5 + 0] << 10) / 32,
                            bounds[1] + ((bounds[3] - bounds[1]) >> 1) - (entityPaths[templateIdx][count * 5 + 1] << 10) / 32,
                            (byte) (templateData[(entities[9] - 1) * 17 + 14] & 0xff), 0,
                            ((short) ((entities[6] & 0xffff0000) >> 16)), 1, -1, entities[2] - 1, -1);

                    if (!heatAdded) {
                        playerState[13] += waveTable[playerState[2]][4] / 15 + 1;
                        heatAdded = true;
                    }

                    if (playerState[13] >= 100) {
                        playerState[13] = 100;
                        entities[16] = 0;
                        playerState[14] = 3;
                        entities[16] = 0;
                    } else {
                        HG.playSound(15);
                    }
                }
            }


            if ((entities[21] & 0x1000000) == 0x1000000) {
                spawnUnit(bounds[0] + ((bounds[2] - bounds[0]) >> 1),
                        bounds[1] + ((bounds[3] - bounds[1]) >> 1),
                        25, 0, playerState[11], 1, -1, entities[2] - 1, -1);
                playerState[11] += (360 / templateData[(entities[9] - 1) * 17 + 4]);
                if (playerState[11] >= 360) playerState[11] -= 360;
            }


            if ((entities[21] & 0x10000000) == 0x10000000 && frameCounter % 5 == 0) {
                int centerX = bounds[0] + ((bounds[2] - bounds[0]) >> 1), centerY = bounds[1] + ((bounds[3] - bounds[1]) >> 1);
                spawnUnit(centerX, centerY, 27, 0, -15, 1, -1, entities[2] - 1, -1);
                spawnUnit(centerX, centerY, 27, 0, 0, 1, -1, entities[2] - 1, -1);
                spawnUnit(centerX, centerY, 27, 0, 15, 1, -1, entities[2] - 1, -1);
            }

            if (playerState[16] == 1 || playerState[0] == 1) entities[16]--;
        } else {
            if (entities[16] <= 0 && itemCounts[20] == 0) {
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


        if (entities[11] * 100 / waveTable[playerState[2]][5] < 50) {
            int flameY = (((HG.spriteData[((short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff)) * 11 + 5]) - 14) << 10) / 32;
            spawnUnit(entities[0], entities[1] - flameY,
                    (byte) ((templateData[(entities[9] - 1) * 17 + 14] >> 8) & 0xff), 0,
                    HG.randomBetween(((short) ((entities[6] & 0xffff0000) >> 16)) - 20,
                    ((short) ((entities[6] & 0xffff0000) >> 16)) + 20), 1, -1, entities[2] - 1, -1);
        }

        HG.processList(2, 0);


        if (((short) (entities[14] & 0xffff)) == (byte) (templateData[(entities[9] - 1) * 17 + 12] & 0xff) &&
                ((short) (entities[13] & 0xffff)) == 0) {
            wobbleAngles(0);
        }

        int current = (short) (playerState[15] & 0xffff);
        if (frameCounter % 8 == 0 && ((short) (entities[13] & 0xffff)) == 0 &&
                current < ((short) ((playerState[15] & 0xffff0000) >> 16))) {
            int repairRate = ((((short) ((playerState[15] & 0xffff0000) >> 16)) - current) * 1 / 100 + 1);
            current += repairRate;
            if (current > (short) ((playerState[15] & 0xffff0000) >> 16))
                current = (short) ((playerState[15] & 0xffff0000) >> 16);
            playerState[15] &= 0xffff0000;
            playerState[15] |= ((short) current & 0xffff);
        }
    }

    private static void setupLaunch(boolean skipRoute) {
        scrflags[8] |= 0x40;
        entities[0] = (mapWidth >> 1) << 10;

        if (skipRoute) {
            if (itemCounts[9] > 0) {
                itemCounts[9] -= 1;
                itemCount -= 1;
                if (itemCount <= 0) powerActive = false;
            }
            playerState[3] = 0;
        } else {
            selectUnit(-1);
            entities[1] = cameraY;
            entities[8] = entities[1];
            if (actionMode > 0)
                entities[8] += (((screenHeight >> 1) - ((3 * HG.spriteData[1303]) >> 1)) << 10) / 32;

            entities[7] = entities[0];
            entities[21] |= 0x20;
            entities[1] -= (3 << 10);
        }
    }


    private static void startMove(int direction) {
        if (activeUnit == 0) {
            selectUnit(-1);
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
        int jumpToLevel = ((short) ((playerState[1] & 0xffff0000) >> 16)) + ((short) (playerState[1] & 0xffff));
        if (playerState[2] < waveTable.length - 1) {
            jumped = false;
            int limit = 0;
            do {
                limit = waveTable[playerState[2] + 1][0];
                if (gameMode == 2) limit /= 4;
                if (jumpToLevel > limit) {
                    ++playerState[2];
                    playerState[4] = waveTable[playerState[2]][1];
                    jumped = true;
                }
            } while (jumpToLevel > limit && playerState[2] < waveTable.length - 1);
        }

        if (jumpToLevel > enemyIndex && gameMode == 1) {
            enemyIndex = jumpToLevel;
            enemyTimer = playerState[2];
            saveSettings(0);
        } else if (jumpToLevel > enemyHits && gameMode == 3) {
            enemyHits = jumpToLevel;
            if (HG.autoSave) saveSettings(0);
        } else if (jumpToLevel > enemyKills && gameMode == 2) {
            enemyKills = jumpToLevel;
            enemyRespawn = playerState[2];
            if (HG.autoSave) saveSettings(0);
        }

        if (gameMode == 2) {
            if (difficulty < 9 && jumpToLevel % 15 == 0) {
                templateData[(2 + difficulty) * 17 + 10] |= 1;
                templateData[(2 + difficulty) * 17 + 11] = 1;
                difficulty++;
            }
            if (scrflags[14] < 30 && jumpToLevel % 15 == 0) {
                scrflags[14]++;
            }
            if (jumpToLevel % 8 == 0) {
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
}
