import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class GameCanvas extends Canvas implements Runnable {
    public static HG engine;
    public static boolean saveRequested = false;
    public static boolean loadRequested = false;
    public static long lastTickTime;
    public static Thread mainThread = null;
    public static boolean quitRequested = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] colors;
    public static final byte[][] stateSequences;
    public static int stageIndex;
    public static byte[] dataBuffer;
    public static int gaugeValue;
    public static int scrollTicks;
    public static int[] fadePixels;
    public static Image fadeImage;
    public static int curtainHeight;
    public static int curtainTarget;
    public static int curtainState;
    public static LayerManager layerManager;
    public static int[] offsetBuffer;
    public static boolean actorsVisible;
    public static boolean waitingForEffects;
    public static byte[][] scripts;
    public static int pendingEffects;
    public static byte[] effectCounters;
    public static int[] markerPositions;
    public static int modeIndex;
    public static int[] bounds;
    public static int[] eventObjects;
    public static int[] itemObjects;
    public static int[] effectObjects;
    public static int totalCount;
    public static int hudOffset;
    public static boolean sceneHidden;
    public static int[] gameState;
    public static int[] actors;
    public static int[] actorTypes;
    public static int[] playerStats;
    public static int[] attachmentTypes;
    public static int[][] attachments;
    public static int attachmentOwner;
    public static int attachmentSet;
    public static int mapRows;
    public static int scrollX;
    public static int scrollYOffset;
    public static boolean scenePaused;
    public static int frameCounter;
    public static int drawListHead;

    // Walks a script's byte code and flags the sprites and actors it will need.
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
                        HG.spriteData[eventObjects[(target - 1) * 5 + 2] * 11 + 9] = 1;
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
        HG.setClip(g, 0, 0, screenWidth, screenHeight);
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (HG.mapOnly) {
            paintMap(g);
            return;
        }
        if ((gameState[8] & 16) == 0) {
            if (sceneHidden) return;
            if (!scenePaused && (gameState[8] & 32) == 32) {
                paintMap(g);
                if ((gameState[8] & 128) == 128 && hudOffset > 0) {
                    hudOffset--;
                } else if ((gameState[8] & 128) == 0 && hudOffset < 5 && hudOffset != -1) {
                    hudOffset++;
                }
                // Draw list entries pack the object kind in the high half and its index in the low half.
                int node = drawListHead;
                while (node != -1) {
                    short kind = (short) ((node & 0xffff0000) >> 16);
                    short index = (short) (node & 0x0000ffff);
                    switch (kind) {
                        case 1:
                        case 2:
                            node = actors[index * 24 + 5];
                            paintEntity(g, index);
                            break;
                        case 3:
                            node = effectObjects[index * 9 + 5];
                            paintEffect(g, index);
                            break;
                        case 4:
                            node = itemObjects[index * 15 + 5];
                            paintItem(g, index);
                            break;
                        case 5:
                            node = attachments[attachmentSet][index * 18 + 4];
                            paintChild(g, index);
                            break;
                        default:
                            break;
                    }
                }
                if (curtainHeight == 0) {
                    HG.drawSprite(g, 0, screenHeight, 118, 0, 0);
                    HG.resetClip(g);
                    g.setColor(colors[28]);
                    int arcX = screenWidth - 43;
                    int arcY = screenHeight - 56;
                    HG.drawSprite(g, screenWidth + 7, screenHeight - 12, 139, 0, 0);
                    if (playerStats[13] > 2) {
                        int sweep = playerStats[13] * 110 / 100;
                        g.setClip(screenWidth - HG.spriteData[1313], screenHeight - HG.spriteData[1314],
                                HG.spriteData[1313] - 1, HG.spriteData[1314]);
                        for (int t = 0; t < 7; t++) {
                            g.drawArc(arcX, arcY, 37 + t, 37 + t, 266, sweep);
                            g.drawArc(arcX + 1, arcY, 37 + t, 37 + t, 266, sweep);
                            g.drawArc(arcX + 1, arcY + 1, 37 + t, 37 + t, 266, sweep);
                        }
                    }
                    HG.drawSprite(g, screenWidth, screenHeight, 119, 0, 0);
                    g.setColor(colors[0]);
                    int needleX = (HG.spriteData[1302] >> 1) - 3;
                    int needleY = screenHeight - (HG.spriteData[1303] >> 1) + 5;
                    int needleAngle = 310 * gaugeValue / (short) ((playerStats[15] & 0xffff0000) >> 16);
                    // The gauge moves one step per frame toward its target value.
                    if (gaugeValue > (short) (playerStats[15] & 0x0000ffff)) {
                        gaugeValue--;
                    } else if (gaugeValue < (short) (playerStats[15] & 0x0000ffff)) {
                        gaugeValue++;
                    }
                    rotateOffset(0, 16, needleAngle, offsetBuffer);
                    HG.resetClip(g);
                    g.drawLine(needleX, needleY, needleX + offsetBuffer[0], needleY - offsetBuffer[1]);
                    for (int t = 0; t < playerStats[6]; t++) {
                        HG.drawSprite(g, screenWidth >> 1, screenHeight - t * HG.spriteData[1369], 124, 0, (3 - t) << 4);
                    }
                    boolean showCounter = false;
                    int current = 0;
                    int total = 0;
                    if (gameState[1] == 3) {
                        HG.drawSprite(g, screenWidth - (HG.spriteData[1313] >> 1) + 12,
                                screenHeight - (HG.spriteData[1314] >> 1) + 7, 117, 0, 0);
                        showCounter = true;
                        current = gameState[3];
                        total = gameState[4];
                    } else if (gameState[1] == 1) {
                        HG.drawSprite(g, screenWidth - (HG.spriteData[1313] >> 1) + 12,
                                screenHeight - (HG.spriteData[1314] >> 1) + 7, 116, 0, 0);
                        showCounter = true;
                        current = totalCount;
                        total = totalCount - gameState[4];
                    } else if (gameState[1] == 2) {
                        int barX = screenWidth - (HG.spriteData[1313] >> 1) + 12;
                        int barY = screenHeight - (HG.spriteData[1314] >> 1) + 7;
                        HG.drawSprite(g, barX, barY, 115, 0, 0);
                        barX -= 25;
                        barY -= 10;
                        HG.resetClip(g);
                        g.setColor(colors[29]);
                        g.fillRect(barX, barY, 18, 2);
                        g.setColor(colors[30]);
                        int fill = 0;
                        if (gameState[4] > 0) {
                            fill = actors[gameState[4] * 24 + 11] * 18
                                    / actorTypes[(actors[gameState[4] * 24 + 9] - 1) * 17 + 8];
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
                    short markerCount = (short) ((playerStats[7] & 0xffff0000) >> 16);
                    for (int t = 0; t < markerCount; t++) {
                        HG.drawSprite(g, (short) (markerPositions[t] & 0x0000ffff),
                                (short) ((markerPositions[t] & 0xffff0000) >> 16), 125, 0, 0);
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
            drawHud(g);
        }
        drawMessage(g, false);
        drawLabel(g);
    }

    private static void paintMap(Graphics graphics) {
        int speed = computeDelay(140 + getSpecialBonus(0, 3));
        int phase = scrollTicks * speed + scrollYOffset;

        int height = 32 * mapRows;
        int vx = scrollX * 32 >> 10;
        int vy = (phase * 32 >> 10) % height + screenHeight;
        int hh = height - (height - vy);
        if (hh > screenHeight) hh = screenHeight;
        layerManager.setViewWindow(vx, height - vy, screenWidth, hh);
        layerManager.paint(graphics, 0, 0);
        // the map wraps vertically: draw the part that scrolled past its top
        if (vy > height) {
            int rest = vy - height;
            layerManager.setViewWindow(vx, height - rest, screenWidth, rest);
            layerManager.paint(graphics, 0, 0);
        }
    }

    private static void paintEntity(Graphics g, int d) {
        int sprId;
        int spFrame;
        if (actors[d * 24 + 9] > 0 && actors[d * 24 + 14] != -1) {
            computeScreenBounds(d, 2, bounds);
            sprId = 68;
            spFrame = 0;
            if ((actors[d * 24 + 21] & 8) == 8) sprId = 60 + attachmentSet;
            else if (actorTypes[(actors[d * 24 + 9] - 1) * 17 + 15] >= 0) sprId = 60 + actorTypes[(actors[d * 24 + 9] - 1) * 17 + 15];
            else if (actorTypes[(actors[d * 24 + 9] - 1) * 17 + 1] == 1) sprId = 69;
            if (d == 0) {
                if ((short) (actors[d * 24 + 13] & 0x0000ffff) == 3) {
                    short i = (short) ((actors[d * 24 + 13] & 0xffff0000) >> 16);
                    int j = 0;
                    switch (i) {
                        case 2:
                            j = getFrameCount((byte) (actorTypes[(actors[d * 24 + 9] - 1) * 17 + 13] & 255));
                            j -= actors[d * 24 + 15];
                            break;
                        case 3:
                            j = getFrameCount((byte) (actorTypes[(actors[d * 24 + 9] - 1) * 17 + 13] & 255));
                            break;
                        case 4:
                            j = actors[d * 24 + 15];
                            break;
                        default:
                            break;
                    }
                    bounds[2] = bounds[2] - j * 4;
                    bounds[3] = bounds[3] - j * 4;
                } else {
                    if ((short) (actors[d * 24 + 13] & 0x0000ffff) == 2) {
                        sprId = 70;
                        if ((short) ((actors[d * 24 + 14] & 0xffff0000) >> 16) < 3) spFrame = 0;
                        else if ((short) ((actors[d * 24 + 14] & 0xffff0000) >> 16) > 3) spFrame = 2;
                        else spFrame = 1;
                    }
                }
            }
            HG.drawSprite(g, bounds[2], bounds[3] + 2, sprId, 0, ((getSectorIndex((short) ((actors[d * 24 + 6] & 0xffff0000) >> 16), sprId) << 4) | spFrame) << 0);
        }
        if (actorsVisible && actors[d * 24 + 9] > 0 && actors[d * 24 + 14] != -1) {
            if ((actors[d * 24 + 21] & 8) == 8) {
                paintEntityIcon(g, d);
                return;
            }
            short sprId1 = (short) (actorTypes[(actors[d * 24 + 9] - 1) * 17 + 0] & 0x0000ffff);

            computeScreenBounds(d, 2, bounds);
            int x = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
            int y = bounds[1];
            if (d == 0) {
                if ((gameState[8] & 64) == 64) {
                    short anim = (short) (actors[d * 24 + 14] & 0x0000ffff);
                    short frame = (short) ((actors[d * 24 + 14] & 0xffff0000) >> 16);
                    int seq = HG.animTable[anim * 2 + 1];
                    HG.drawSprite(g, x, y, sprId1 + (short) ((HG.animFrames[seq][frame] & 0xffff0000) >> 16), 0,
                            (short) (HG.animFrames[seq][frame] & 0x0000ffff));
                }
            } else {
                if ((actors[d * 24 + 21] & 2) == 2) {
                    HG.drawSprite(g, x, y, sprId1, 0, actors[d * 24 + 14]);
                } else {
                    short anim = (short) (actors[d * 24 + 14] & 0x0000ffff);
                    short frame = (short) ((actors[d * 24 + 14] & 0xffff0000) >> 16);
                    int seq = HG.animTable[anim * 2 + 1];
                    short offset = (short) ((HG.animFrames[seq][frame] & 0xffff0000) >> 16);
                    short packed = (short) (HG.animFrames[seq][frame] & 0x0000ffff);
                    int frameBits = packed & 0xf;
                    int sector = getSectorIndex((short) ((actors[d * 24 + 6] & 0xffff0000) >> 16), sprId1 + offset);
                    HG.drawSprite(g, x, y, sprId1 + offset, (short) ((actorTypes[(actors[d * 24 + 9] - 1) * 17 + 0] & 0xffff0000) >> 16),
                            frameBits | sector << 4);
                }
            }
            if (actorTypes[(actors[d * 24 + 9] - 1) * 17 + 15] >= 0) {
                // draw this actor's attachments with it as their owner, then restore the previous owner
                int krr = attachmentSet;
                int u = attachmentOwner;
                attachmentSet = actorTypes[(actors[d * 24 + 9] - 1) * 17 + 15];
                attachmentOwner = d;
                int count = attachments[attachmentSet].length / 18;
                for (int uu = 0; uu < count; uu++) {
                    if (attachments[attachmentSet][uu * 18 + 13] != 3) {
                        paintChild(g, uu);
                    }
                }
                attachmentSet = krr;
                attachmentOwner = u;
            }
            return;
        }
    }

    private static void paintEntityIcon(Graphics g, int kk) {
        computeScreenBounds(kk, 1, bounds);
        short sprId = (short) (actorTypes[(actors[kk * 24 + 9] - 1) * 17 + 0] & 0x0000ffff);
        HG.drawSprite(g, bounds[0] + ((bounds[2] - bounds[0]) >> 1), bounds[1], sprId, 0, (((getSectorIndex((short) ((actors[kk * 24 + 6] & 0xffff0000) >> 16), sprId) << 4) | 0) << 0));
    }

    private static void paintChild(Graphics g, int kk) {
        int dx;
        int dy;
        if (!actorsVisible || (attachments[attachmentSet][kk * 18 + 13] == 3 && (actors[attachmentOwner * 24 + 21] & 67108864) == 0)) return;
        int sprId = attachmentTypes[attachmentSet * 8 + 0];
        short angle;
        int angleOffset = 0;
        computeScreenBounds(attachmentOwner, 1, bounds);
        int x = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
        int y = bounds[1];
        if (attachments[attachmentSet][kk * 18 + 7] > 0 || attachments[attachmentSet][kk * 18 + 13] == 3) {
            // mirror the offset when the owner faces left
            if (!((angle = (short) ((actors[attachmentOwner * 24 + 6] & 0xffff0000) >> 16)) < 270 && angle > 90)) angleOffset = 0;
            else angleOffset = 180;
            rotateOffset(attachments[attachmentSet][kk * 18 + 10], attachments[attachmentSet][kk * 18 + 11], angleOffset, offsetBuffer);
            dx = offsetBuffer[0];
            dy = (HG.spriteData[sprId * 11 + 5] >> 1) - offsetBuffer[1];
            int frameBits = 0;
            short frameCount0 = HG.spriteData[attachments[attachmentSet][kk * 18 + 12] * 11 + 1];
            int pal = getSectorIndex(angleOffset, attachments[attachmentSet][kk * 18 + 12]);
            if ((attachments[attachmentSet][kk * 18 + 14] & 32) == 32) {
                frameBits = frameCount0 - 1;
                attachments[attachmentSet][kk * 18 + 14] -= 32;
            } else {
                if (frameCount0 > 2)
                    frameBits = frameCounter & (frameCount0 - 2);
            }
            if (attachments[attachmentSet][kk * 18 + 13] == 2) {
                pal = (byte) ((attachments[attachmentSet][kk * 18 + 15] & 65280) >> 8);
            }
            HG.drawSprite(g, x + dx, y + dy, attachments[attachmentSet][kk * 18 + 12], 0, ((pal << 4) | frameBits));
        }
    }

    private static void updateFade() {
        if ((gameState[8] & 8) == 8) {
            gameState[8] |= 32;
            if (!sceneHidden) {
                if (fadePixels == null) {
                    fadePixels = new int[screenWidth * 40];
                }
                int u0 = gameState[10];
                if (u0 > 255) u0 = 255;
                int uy = 0;
                uy = uy | (((byte) u0 << 24) & 0xff000000);
                for (int v = 0; v < 40; v++) {
                    for (int u = 0; u < screenWidth; u++) {
                        fadePixels[u + v * screenWidth] = uy;
                    }
                }
                fadeImage = Image.createRGBImage(fadePixels, screenWidth, 40, true);
            } else {
                gameState[10] = -5;
            }
            gameState[10] -= 5;

            if (gameState[10] < -5) {
                fadeImage = null;
                gameState[8] -= 8;
                if (effectCounters[6] > 0) {
                    effectCounters[6]--;
                    if (--pendingEffects <= 0) {
                        waitingForEffects = false;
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
        g.setColor(colors[3]);
        g.fillRect(0, 0, screenWidth, curtainHeight);
        g.fillRect(0, screenHeight - curtainHeight, screenWidth, curtainHeight);
        if (curtainState == 1 && curtainTarget > curtainHeight) {
            curtainHeight += 2;
            if (curtainHeight < curtainTarget)
                return;
            curtainHeight = curtainTarget;
            curtainState = 2;                    // fully closed
            if (effectCounters[2] > 0) {
                effectCounters[2]--;
                if (--pendingEffects <= 0) {
                    waitingForEffects = false;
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
        if (effectCounters[3] > 0) {
            effectCounters[3]--;
            if (--pendingEffects <= 0) {
                waitingForEffects = false;
            }
        }
    }
}
