import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static Engine engine;
    public static boolean eventRunning = false;
    public static boolean repaintPending = false;
    public static boolean paused = false;
    public static Thread gameThread = null;
    public static boolean threadRunning = false;
    // Digits typed so far, compared against the cheat codes
    public static long cheatCode = 0L;
    public static boolean keyLocked = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static Font[] fonts;
    public static long lastFrameTime = 0L;
    public static long startTime = -1L;
    public static Image backBuffer = null;
    public static int gameSpeed = 1;
    public static Scene scene;
    public static int frameDelay = 300;
    public static boolean soundOn = false;
    public static boolean vibrationOn = false;
    public static boolean debugMode = false;
    public static int nextState = -1;
    public static final byte[][] levelTables;
    public static byte[] saveBuffer;
    public static byte[] settingsBuffer;
    public static byte[] recordBuffer;
    public static long[] timers;
    public static int enemyCount;
    public static boolean hintVisible;
    public static int hintCount;
    public static byte[] tutorialCounters;
    public static int[] actorStatus;
    public static int[] stageVars;
    public static int levelSkip;
    // Actors, 24 ints each: 0/1 position, 6 direction, 9 type, 10 speed, 13 action, 15 action timer, 19 animation
    public static int[] actors;
    // Actor type definitions, 17 ints each
    public static int[] actorTypes;
    public static int[] playerStats;
    // Object layers, 18 ints per object
    public static int[][] objectLayers;
    public static int targetActor;
    public static int currentLayer;
    public static int levelWidth;
    public static int cameraX;
    public static int cameraY;
    public static boolean cheatMode;
    public static int stageType;
    public static int selectedLevel;

    // Applies the cheat matching the typed code; returns whether one matched
    private static boolean applyCheatCode() {
        if (cheatCode == 6023822347658L) {
            if (stageVars[1] == 4) {
                actors[targetActor * 24 + 10] = 20480;
                actors[targetActor * 24 + 21] |= 0x10;
                setFocus(targetActor);
            }
            finishStage(true);
            return true;
        }
        if (cheatCode == 39798561542L) {
            stageVars[6] = -1;
            stageVars[17] = -1;
            eventRunning = false;
            finishStage(true);
            return true;
        }
        if (cheatCode == 1505278856L) {
            cheatMode = !cheatMode;
            return true;
        }
        if (cheatCode == 1520084856L) {
            if (targetActor >= 0) {
                int count = objectLayers[currentLayer].length / 18;
                for (int index = 0; index < count; index++) {
                    objectLayers[currentLayer][index * 18 + 7] = 0;
                    objectLayers[currentLayer][index * 18 + 14] |= 0x10;
                }
                return true;
            }
            return true;
        }
        if (cheatCode == 93096139L) {
            levelSkip = 1;
            return true;
        }
        if (cheatCode == 397749901707L) {
            int value = (short) (playerStats[1] & 0xffff) + 50;
            playerStats[1] &= ~0xffff;
            playerStats[1] |= (short) value & 0xffff;
            return true;
        }
        if (cheatCode == 95005368L) {
            cheatMode = false;
            actors[11] = 0;
            return true;
        }
        if (cheatCode == 5873080L) {
            if (stageType == 2) {
                stageVars[14] = 30;
                enemyCount = 9;
                for (int index = 0; index < 9; index++) {
                    actorTypes[(2 + index) * 17 + 10] |= 1;
                    actorTypes[(2 + index) * 17 + 11] = 4;
                }
                return true;
            }
            return true;
        }
        if (cheatCode == 94096062L) {
            debugMode = !debugMode;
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

    // Extra speed granted while the player's boost action (5, phase 4) runs
    private static int speedBonus(int actor, int kind) {
        boolean boosted = false;
        if (actors != null) {
            short action = (short) (actors[13] & 0xffff);
            short phase = (short) ((actors[13] & ~0xffff) >> 16);
            boosted = action == 5 && phase == 4;
        }
        if (boosted) {
            switch (kind) {
                case 1:
                case 2:
                    if (hasPowerUp(actor)) {
                        return 200;
                    }
                    break;
                case 3:
                    return 0;
                case 4:
                    if (actorStatus[actor * 15 + 8] != 0) {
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
    private static void adjustSpeed(int actor, int delta) {
        int speed;
        if ((speed = actors[actor * 24 + 10] + delta) <= 0) {
            speed = 1;
        }
        actors[actor * 24 + 10] = speed;
    }

    private static int stepForSpeed(int speed) {
        if (speed == 0) {
            return 20480;
        }
        return 10240 / speed;
    }

    // Reduces a value by 8% unless the player's action 5 is running
    private static int applySlowdown(int value) {
        if ((short) (actors[13] & 0xffff) == 5) {
            return value;
        }
        return value - value * 8 / 100;
    }

    private static void slowActor(int actor) {
        actors[actor * 24 + 10] = applySlowdown(actors[actor * 24 + 10]);
    }

    private static void moveLeft(int actor, int baseSpeed) {
        int speed = baseSpeed + speedBonus(actor, 2);
        if ((actors[actor * 24 + 0] - cameraX) * 32 >> 10 > screenWidth >> 1) {
            actors[actor * 24 + 0] -= stepForSpeed(speed);
            int screenX;
            if ((screenX = (actors[actor * 24 + 0] - cameraX) * 32 >> 10) < screenWidth >> 1) {
                int correction = (screenWidth >> 1 - screenX) * 32 >> 10;
                actors[actor * 24 + 0] += correction;
                return;
            }
        } else {
            actors[actor * 24 + 0] -= stepForSpeed(speed);
            if (actors[actor * 24 + 0] < (Engine.data[26] >> 1 << 10) / 32) {
                actors[actor * 24 + 0] = (Engine.data[26] >> 1 << 10) / 32;
            }
        }
    }

    private static void moveRight(int actor, int baseSpeed) {
        int speed = baseSpeed + speedBonus(actor, 2);
        if ((actors[actor * 24 + 0] - cameraX) * 32 >> 10 < screenWidth >> 1) {
            actors[actor * 24 + 0] += stepForSpeed(speed);
            int screenX;
            if ((screenX = (actors[actor * 24 + 0] - cameraX) * 32 >> 10) > screenWidth >> 1) {
                int correction = (screenX - screenWidth >> 1) * 32 >> 10;
                actors[actor * 24 + 0] -= correction;
                return;
            }
        } else {
            // Scroll the camera along with the actor
            cameraX += stepForSpeed(speed);
            actors[actor * 24 + 0] += stepForSpeed(speed);
            int scrollLimit = (levelWidth << 10) - (screenWidth << 10) / 32;
            int maxX = (screenWidth - (Engine.data[26] >> 1) << 10) / 32 + scrollLimit;
            if (actors[actor * 24 + 0] > maxX) {
                actors[actor * 24 + 0] = maxX;
            }
        }
    }

    // Runs the handler for the actor's current action; the low half of slot 13 is the action, the high half its phase
    private static void updateAction(int actor) {
        short action;
        if ((action = (short) (actors[actor * 24 + 13] & 0xffff)) > 0) {
            short phase = (short) ((actors[actor * 24 + 13] & ~0xffff) >> 16);
            switch (action) {
                case 1:
                    updateJump(actor, phase);
                    return;
                case 2:
                    updateDash(actor, phase);
                    return;
                case 3:
                    updateSpecial(actor, phase);
                    return;
                case 4:
                    updateAttack(actor, phase);
                    return;
                case 5:
                    updateShield(actor, phase);
                    return;
                case 6:
                    updateThrow(actor, phase);
                    return;
                case 7:
                case 11:
                    updateHurt(actor, phase);
                    return;
                case 8:
                    updateClimb(actor, phase);
                    return;
                case 9:
                    updateSwim(actor, phase);
                    return;
                case 12:
                    updateSpin(actor, phase);
                    return;
                case 13:
                    updateStomp(actor, phase);
                    break;
                default:
                    break;
            }
        }
    }

    private static void updateJump(int actor, int phase) {
        switch (phase) {
            case 1:
                if (actors[actor * 24 + 13] == 0) {
                    actors[actor * 24 + 15] = 0;
                    actors[actor * 24 + 6] = 0;
                    actors[actor * 24 + 13] = 131073;
                    if (!hasPowerUp(actor)) {
                        adjustSpeed(actor, -10);
                        return;
                    }
                    boostActor(actor, 512);
                    actors[actor * 24 + 10] = actorTypes[(actors[actor * 24 + 9] - 1) * 17 + 7];
                    actors[actor * 24 + 6] &= 0xffff;
                    actors[actor * 24 + 6] |= 0;
                    return;
                }
                break;
            case 2:
                {
                    // Rising: the player spends energy each step to keep going up
                    if (actor == 0) {
                        boolean spent = false;
                        int energy;
                        if ((energy = (short) (playerStats[15] & 0xffff)) >= 1) {
                            energy--;
                            playerStats[15] &= ~0xffff;
                            playerStats[15] |= (short) energy & 0xffff;
                            spent = true;
                            Engine.playEffect(10);
                        }
                        if (!isJumpHeld(0) || !spent) {
                            actors[actor * 24 + 15] = 0;
                            actors[actor * 24 + 13] = 0;
                            adjustSpeed(actor, 10);
                            if (tutorialCounters[32] > 0) {
                                tutorialCounters[32]--;
                                hintCount--;
                                if (hintCount <= 0) {
                                    hintVisible = false;
                                }
                            }
                            if (playerStats[9] == 1) {
                                playerStats[9] = 0;
                                if (tutorialCounters[33] > 0) {
                                    tutorialCounters[33]--;
                                    hintCount--;
                                    if (hintCount <= 0) {
                                        hintVisible = false;
                                    }
                                }
                                advanceTutorial();
                                return;
                            }
                            break;
                        }
                    }
                    int step;
                    int ceiling;
                    if (hasPowerUp(actor)) {
                        step = stepForSpeed(actors[actor * 24 + 10] + 20);
                        ceiling = screenHeight - ((3 * Engine.data[1303] >> 1) * 3 >> 2)
                                + Engine.data[(short) (actorTypes[(actors[9] - 1) * 17 + 0] & 0xffff) * 11 + 5];
                    } else {
                        step = stepForSpeed(actors[actor * 24 + 10]);
                        ceiling = screenHeight >> 4;
                    }
                    actors[actor * 24 + 1] += step;
                    actors[actor * 24 + 15] += step;
                    int height = screenHeight - ((actors[actor * 24 + 1] - cameraY) * 32 >> 10);
                    if (actors[actor * 24 + 15] < (screenHeight >> 1 << 10) / 32 && height >= ceiling) {
                        break;
                    }
                    actors[actor * 24 + 15] = 0;
                    if (hasPowerUp(actor)) {
                        actors[actor * 24 + 13] = 196609;
                        actors[actor * 24 + 15] &= ~0xffff;
                        actors[actor * 24 + 15] |= (short) Engine.randomRange(50, 100) & 0xffff;
                        adjustSpeed(actor, 20480);
                        return;
                    }
                    if (height < ceiling) {
                        actors[actor * 24 + 1] -= (ceiling - height << 10) / 32;
                        return;
                    }
                    break;
                }
            case 3:
                {
                    short timer = (short) (actors[actor * 24 + 15] & 0xffff);
                    actors[actor * 24 + 15] &= ~0xffff;
                    actors[actor * 24 + 15] |= (short) (timer - 1) & 0xffff;
                    if ((short) ((actors[actor * 24 + 15] & ~0xffff) >> 16) > 0) {
                        short delay = (short) ((actors[actor * 24 + 15] & ~0xffff) >> 16);
                        actors[actor * 24 + 15] &= 0xffff;
                        actors[actor * 24 + 15] |= (short) (delay - 1) << 16 & ~0xffff;
                    }
                    if ((short) (actors[actor * 24 + 6] & 0xffff) == 270 && actors[actor * 24 + 0] <= actors[0]
                            || (short) (actors[actor * 24 + 6] & 0xffff) == 90 && actors[actor * 24 + 0] >= actors[0]) {
                        actors[actor * 24 + 10] = 20480;
                        actors[actor * 24 + 15] &= 0xffff;
                        actors[actor * 24 + 15] |= 0xf0000;
                        actors[actor * 24 + 6] &= ~0xffff;
                        actors[actor * 24 + 6] |= 0;
                    }
                    if (actors[actor * 24 + 1] > actors[1] && (short) (actors[13] & 0xffff) != 4) {
                        actors[actor * 24 + 15] = 0;
                        actors[actor * 24 + 13] = 0;
                        actors[actor * 24 + 10] = 20480;
                        return;
                    }
                    // Turn towards the player
                    if ((short) ((actors[actor * 24 + 15] & ~0xffff) >> 16) <= 0 && actors[actor * 24 + 1] < actors[1]) {
                        if (actors[actor * 24 + 0] - actors[0] < -512) {
                            actors[actor * 24 + 6] &= ~0xffff;
                            actors[actor * 24 + 6] |= 0x5a;
                            actors[actor * 24 + 15] &= 0xffff;
                            actors[actor * 24 + 15] |= 0xffff0000;
                            actors[actor * 24 + 10] = actorTypes[(actors[actor * 24 + 9] - 1) * 17 + 7];
                        } else if (actors[actor * 24 + 0] - actors[0] >= 512) {
                            actors[actor * 24 + 6] &= ~0xffff;
                            actors[actor * 24 + 6] |= 0x10e;
                            actors[actor * 24 + 15] &= 0xffff;
                            actors[actor * 24 + 15] |= 0xffff0000;
                            actors[actor * 24 + 10] = actorTypes[(actors[actor * 24 + 9] - 1) * 17 + 7];
                        }
                    }
                    if ((short) (actors[actor * 24 + 15] & 0xffff) == 0) {
                        actors[actor * 24 + 13] = 262145;
                        actors[actor * 24 + 6] = 180;
                        if (actors[actor * 24 + 10] >= 20480) {
                            adjustSpeed(actor, -20380);
                            return;
                        }
                        adjustSpeed(actor, 100);
                        return;
                    }
                    break;
                }
            case 4:
                if (!isActionActive(actor)) {
                    actors[actor * 24 + 15] = 0;
                    actors[actor * 24 + 13] = 0;
                    if (hasPowerUp(actor)) {
                        actors[actor * 24 + 10] = 20480;
                        return;
                    }
                    adjustSpeed(actor, -100);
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
                if (actors[actor * 24 + 13] == 0) {
                    if (actor == 0) {
                        int energy;
                        if ((energy = (short) (playerStats[15] & 0xffff)) < 5) {
                            return;
                        }
                        energy -= 5;
                        playerStats[15] &= ~0xffff;
                        playerStats[15] |= (short) energy & 0xffff;
                        Engine.playEffect(11);
                    }
                    actors[actor * 24 + 19] = (short) (byte) (actorTypes[(actors[actor * 24 + 9] - 1) * 17 + 12] >> 16 & 0xff) & 0xffff
                            | (short) (frameCount((byte) (actorTypes[(actors[actor * 24 + 9] - 1) * 17 + 12] >> 16 & 0xff)) - 1) << 16 & ~0xffff;
                    int direction = 1;
                    if (phase == 2) {
                        actors[19] = (short) ((byte) (actorTypes[(actors[actor * 24 + 9] - 1) * 17 + 12] >> 16 & 0xff) + 1) & 0xffff;
                        direction = -1;
                    }
                    short animation = (short) (actors[actor * 24 + 19] & 0xffff);
                    int frames = Engine.animIndex[animation * 2 + 1];
                    int duration = direction * Engine.animFrames[frames].length;
                    actors[actor * 24 + 15] = duration;
                    actors[actor * 24 + 13] = 196610;
                    return;
                }
                break;
            case 3:
                {
                    boolean done = false;
                    if (actors[actor * 24 + 15] > 0) {
                        moveLeft(actor, 20);
                        actors[actor * 24 + 15]--;
                        if (actors[actor * 24 + 15] <= 0) {
                            done = true;
                        }
                    } else if (actors[actor * 24 + 15] < 0) {
                        actors[actor * 24 + 15]++;
                        moveRight(actor, 20);
                        if (actors[actor * 24 + 15] >= 0) {
                            done = true;
                        }
                    }
                    if (done) {
                        actors[actor * 24 + 13] = 0;
                        if (tutorialCounters[32] > 0) {
                            tutorialCounters[32]--;
                            hintCount--;
                            if (hintCount <= 0) {
                                hintVisible = false;
                            }
                        }
                        if (actor == 0 && playerStats[9] == 2) {
                            playerStats[9] = 0;
                            if (tutorialCounters[33] > 0) {
                                tutorialCounters[33]--;
                                hintCount--;
                                if (hintCount <= 0) {
                                    hintVisible = false;
                                }
                            }
                            advanceTutorial();
                        }
                    }
                    break;
                }
            default:
                break;
        }
    }

    private static void updateSpecial(int actor, int phase) {
        switch (phase) {
            case 1:
                if (actors[actor * 24 + 13] == 0 && actor == 0) {
                    int energy;
                    if ((energy = (short) (playerStats[15] & 0xffff)) >= 5) {
                        energy -= 5;
                        playerStats[15] &= ~0xffff;
                        playerStats[15] |= (short) energy & 0xffff;
                        Engine.playEffect(8);
                        actors[actor * 24 + 18] = 1;
                        actors[19] = (short) (byte) (actorTypes[(actors[9] - 1) * 17 + 13] & 0xff) & 0xffff;
                        actors[actor * 24 + 15] = frameCount((byte) (actorTypes[(actors[9] - 1) * 17 + 13] & 0xff));
                        actors[actor * 24 + 13] = 131075;
                        playerStats[3] &= 0xffff;
                        playerStats[3] |= 0x780000;
                        setFocus(-1);
                        return;
                    }
                    return;
                }
                break;
            case 2:
                actors[actor * 24 + 15]--;
                if (actors[actor * 24 + 15] < 0) {
                    actors[actor * 24 + 13] = 196611;
                    actors[actor * 24 + 15] = 0;
                    actors[19] = (short) ((byte) (actorTypes[(actors[9] - 1) * 17 + 13] & 0xff) + 1) & 0xffff;
                    return;
                }
                break;
            case 3:
                actors[actor * 24 + 15]++;
                if (actors[actor * 24 + 15] >= 2) {
                    actors[actor * 24 + 13] = 262147;
                    int frames = frameCount((byte) (actorTypes[(actors[9] - 1) * 17 + 13] & 0xff) + 2);
                    actors[actor * 24 + 15] = frames;
                    actors[19] = (short) ((byte) (actorTypes[(actors[9] - 1) * 17 + 13] & 0xff) + 2) & 0xffff;
                    return;
                }
                break;
            case 4:
                actors[actor * 24 + 15]--;
                if (actors[actor * 24 + 15] < 0) {
                    actors[actor * 24 + 13] = 0;
                    actors[actor * 24 + 18] = 2;
                    actors[actor * 24 + 15] = 0;
                    if (tutorialCounters[32] > 0) {
                        tutorialCounters[32]--;
                        hintCount--;
                        if (hintCount <= 0) {
                            hintVisible = false;
                        }
                    }
                    if (actor == 0) {
                        playerStats[3] &= 0xffff;
                        playerStats[3] |= 0;
                        setFocus(0);
                        if (playerStats[9] == 3) {
                            playerStats[9] = 0;
                            if (tutorialCounters[33] > 0) {
                                tutorialCounters[33]--;
                                hintCount--;
                                if (hintCount <= 0) {
                                    hintVisible = false;
                                }
                            }
                            advanceTutorial();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
