import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static GameUtil engine;
   public static boolean paused = false;
   public static boolean started = false;
   public static long lastFrameTime;
   public static Thread gameThread = null;
   public static boolean initialized = false;
   public static boolean dirty = false;
   public static int screenWidth = 0;
   public static int screenHeight = 0;
   public static int[] palette;
   public static Font[] fonts;
   public static int selectedIndex = -1;
   public static boolean drawingEnabled = false;
   public static final byte[][] frames;
   public static int counter;
   public static byte[] byteBuffer;
   public static int animTick;
   public static int actionMode;
   public static boolean dying;
   public static boolean powerActive;
   public static int itemCount;
   public static byte[] itemCounts;
   public static int activeUnit;
   public static int screenWidthLimit;
   public static int moveSpeed;
   public static int scrollX;
   public static int scrollY;
   public static String[] menuLabels;
   public static boolean menuOpen;
   public static int menuSelection;
   public static int menuPage;
   public static int panelWidth;
   public static int dialogLines;
   public static int dialogTimer;
   public static int panelEntityId;
   public static int panelKind;
   public static int hudX;
   public static int scrollVelocity;
   public static boolean panelScrollable;
   public static boolean confirmDialog;
   public static String[] messages;
   public static int messageIndex;
   public static int messageTextId;
   public static int lastMessageId;
   public static String labelText;
   public static int labelId;
   public static int[] bounds;
   public static int[] highScoreLevels;
   public static int[] groupEntries;
   public static int[] effectTable;
   public static int[] actorTable;
   public static int[] stateFlags;
   public static int[] entities;
   public static int[] templateData;
   public static int[] playerState;
   public static int mapWidth;
   public static int cameraX;
   public static int cameraY;


   // Moves the camera towards the active unit and applies the screen shake offset.
   private static void updateCamera() {
      cameraX -= scrollX;
      cameraY -= scrollY;
      int halfScreenX = (screenWidth >> 1 << 10) / 32;
      int playerOffsetY = (3 * GameUtil.imageInfo[1303] >> 1 << 10) / 32;
      int maxScrollX = (mapWidth << 10) - (screenWidth << 10) / 32;
      boolean spare1 = false;
      boolean spare2 = false;
      if(activeUnit >= 0) {
         boolean xReached = false;
         boolean yReached = false;
         int targetX;
         if((targetX = entities[activeUnit * 24 + 0] - halfScreenX) < 0) {
            targetX = 0;
         } else if(targetX > maxScrollX) {
            targetX = maxScrollX;
         }

         if(cameraX < targetX) {
            cameraX += computeDelay(moveSpeed);
            if(cameraX >= targetX) {
               cameraX = targetX;
               xReached = true;
            }
         } else if(cameraX > targetX) {
            cameraX -= computeDelay(moveSpeed);
            if(cameraX <= targetX) {
               cameraX = targetX;
               xReached = true;
            }
         } else {
            xReached = true;
         }

         if((short)(entities[activeUnit * 24 + 13] & '\uffff') != 1) {
            int targetY;
            if(activeUnit == 0 && (actionMode == 0 || actionMode == 3)) {
               targetY = entities[activeUnit * 24 + 1] - playerOffsetY;
            } else {
               targetY = entities[activeUnit * 24 + 1] - (screenHeight >> 1 << 10) / 32 - (screenHeight >> 2 >> 1 << 10) / 32;
            }

            int speedY;
            if((speedY = computeDelay(screenWidthLimit)) <= 0 || speedY >= 20480) {
               speedY = 120;
            }

            if(cameraY < targetY) {
               cameraY += speedY;
               if(cameraY >= targetY) {
                  cameraY = targetY;
                  yReached = true;
               }
            } else if(cameraY > targetY) {
               cameraY -= speedY + computeDelay(140);
               if(cameraY <= targetY) {
                  cameraY = targetY;
                  yReached = true;
               }
            } else {
               yReached = true;
            }
         }

         if(xReached && yReached) {
            if(itemCounts[5] > 0) {
               --itemCounts[5];
               --itemCount;
               if(itemCount <= 0) {
                  powerActive = false;
               }
            }

            if(itemCounts[4] > 0) {
               --itemCounts[4];
               --itemCount;
               if(itemCount <= 0) {
                  powerActive = false;
               }
            }
         }
      }

      scrollX = 0;
      scrollY = 0;
      if(playerState[5] > 0) {
         scrollX = (GameUtil.randomRange(-playerState[5], playerState[5]) << 10) / 32;
         scrollY = (GameUtil.randomRange(-playerState[5], playerState[5]) << 10) / 32;
         cameraX += scrollX;
         cameraY += scrollY;
      }

      if(cameraX < 0) {
         cameraX = 0;
         return;
      }

      if(cameraX > maxScrollX) {
         cameraX = maxScrollX;
      }

   }

   private static void selectUnit(int unitIndex) {
      activeUnit = unitIndex;
   }

   private static void openPanel(int portraitId, int textId, int kind, boolean isDialog) {
      confirmDialog = true;
      panelScrollable = false;
      panelKind = kind;
      panelEntityId = portraitId;
      if(isDialog) {
         menuOpen = true;
         dying = true;
      }

      scrollVelocity = 0;
      int leftMargin = 5;
      int rightMargin = 5;
      if(panelKind == 0) {
         leftMargin = 5 + GameUtil.imageInfo[panelEntityId * 11 + 4];
         rightMargin = 5;
      } else if(panelKind == 1) {
         rightMargin = 5 + GameUtil.imageInfo[panelEntityId * 11 + 4];
      }

      menuSelection = leftMargin;
      panelWidth = screenWidth - menuSelection - rightMargin;
      menuLabels = GameUtil.wrapText(GameUtil.getString(textId), fonts[3], panelWidth - 25, 0);
      dialogTimer = GameUtil.getFontHeight(3) * menuLabels.length;
      dialogLines = dialogTimer + 9 + 9;
      int maxLines = ((screenHeight >> 2) - 9 - 9) / GameUtil.getFontHeight(3);
      if(((screenHeight >> 2) - 9 - 9) % GameUtil.getFontHeight(3) > GameUtil.getFontHeight(3) >> 1) {
         ++maxLines;
      }

      int maxHeight = maxLines * GameUtil.getFontHeight(3) + 9 + 9;
      if(dialogLines > maxHeight) {
         dialogLines = maxHeight;
         panelScrollable = true;
      }

      if(dialogLines < GameUtil.imageInfo[1325] * 2) {
         dialogLines = GameUtil.imageInfo[1325] * 2;
         panelScrollable = false;
      }

      menuPage = screenHeight - dialogLines - 5;
      if(panelScrollable) {
         // Scroll thumb length in proportion to the visible part of the text.
         int innerHeight;
         hudX = (innerHeight = dialogLines - 18) * 100 / dialogTimer;
         hudX = innerHeight * hudX / 100;
         if(hudX < 2) {
            hudX = 2;
         }
      }

      GameUtil.textAreaScroll[22] = 0;
      GameUtil.setTextArea(5, menuSelection + 12, menuPage + 9, panelWidth - 25, dialogLines - 18, 33);
   }

   private static void closePanel() {
      confirmDialog = false;
      if(menuOpen) {
         dying = false;
      }

      resetKeys();
      clearStates();
   }

   private static void drawPanel(Graphics graphics) {
      drawPanelFrame(graphics);
      GameUtil.drawTextArea(menuLabels, 5, 3, graphics, palette[8], palette[4]);
   }

   private static void drawPanelFrame(Graphics graphics) {
      short cornerX = GameUtil.imageInfo[1324];
      short cornerY = GameUtil.imageInfo[1325];
      short flagsValue = GameUtil.imageInfo[panelEntityId * 11 + 3];
      int offsetX = 0;
      int offsetY = 0;
      if(panelKind == 0) {
         if(panelEntityId >= 100 && panelEntityId <= 114) {
            GameUtil.drawImage(graphics, 0, screenHeight, 121, 0, 0);
         }

         if((flagsValue & 8) > 0) {
            offsetX = 0 + GameUtil.imageInfo[panelEntityId * 11 + 4];
         } else if((flagsValue & 1) > 0) {
            offsetX = 0 + (GameUtil.imageInfo[panelEntityId * 11 + 4] >> 1);
         }

         if((flagsValue & 16) > 0) {
            offsetY = 0 - GameUtil.imageInfo[panelEntityId * 11 + 5];
         } else if((flagsValue & 2) > 0) {
            offsetY = 0 - (GameUtil.imageInfo[panelEntityId * 11 + 5] >> 1);
         }

         GameUtil.drawImage(graphics, 0 + offsetX, screenHeight + offsetY, panelEntityId, 0, 0);
      } else {
         if(panelEntityId >= 100 && panelEntityId <= 114) {
            if(panelEntityId >= 105) {
               GameUtil.drawImage(graphics, screenWidth, screenHeight, 123, 0, 0);
            } else {
               GameUtil.drawImage(graphics, screenWidth, screenHeight, 122, 0, 0);
            }
         }

         if((flagsValue & 4) > 0) {
            offsetX = 0 - GameUtil.imageInfo[panelEntityId * 11 + 4];
         } else if((flagsValue & 1) > 0) {
            offsetX = 0 - (GameUtil.imageInfo[panelEntityId * 11 + 4] >> 1);
         }

         if((flagsValue & 16) > 0) {
            offsetY = 0 - GameUtil.imageInfo[panelEntityId * 11 + 5];
         } else if((flagsValue & 2) > 0) {
            offsetY = 0 - (GameUtil.imageInfo[panelEntityId * 11 + 5] >> 1);
         }

         GameUtil.drawImage(graphics, screenWidth + offsetX, screenHeight + offsetY, panelEntityId, 0, 0);
      }

      GameUtil.resetClip(graphics);
      graphics.setColor(palette[7]);
      graphics.fillRect(menuSelection + cornerX, menuPage, panelWidth - (cornerX << 1), dialogLines);
      graphics.fillRect(menuSelection, menuPage + cornerY, panelWidth, dialogLines - (cornerY << 1));
      graphics.setColor(palette[20]);
      graphics.drawLine(menuSelection + cornerX, menuPage, menuSelection + panelWidth - cornerX, menuPage);
      graphics.setColor(palette[21]);
      graphics.drawLine(menuSelection + cornerX, menuPage + 5 + 1, menuSelection + panelWidth - cornerX, menuPage + 5 + 1);
      graphics.setColor(palette[22]);
      graphics.fillRect(menuSelection + cornerX, menuPage + 1, panelWidth - 2 * cornerX, 5);
      graphics.setColor(palette[23]);
      graphics.drawLine(menuSelection + cornerX, menuPage + dialogLines - 5 - 2, menuSelection + panelWidth - cornerX, menuPage + dialogLines - 5 - 2);
      graphics.setColor(palette[22]);
      graphics.drawLine(menuSelection + cornerX, menuPage + dialogLines - 1, menuSelection + panelWidth - cornerX, menuPage + dialogLines - 1);
      graphics.setColor(palette[24]);
      graphics.fillRect(menuSelection + cornerX, menuPage + dialogLines - 5 - 1, panelWidth - 2 * cornerX, 5);
      graphics.setColor(palette[25]);
      graphics.drawLine(menuSelection, menuPage + cornerY, menuSelection, menuPage + dialogLines - cornerY);
      graphics.setColor(palette[21]);
      graphics.drawLine(menuSelection + 5 + 1, menuPage + cornerY, menuSelection + 5 + 1, menuPage + dialogLines - cornerY);
      graphics.setColor(palette[26]);
      graphics.fillRect(menuSelection + 1, menuPage + cornerY, 5, dialogLines - 2 * cornerY);
      graphics.setColor(palette[23]);
      graphics.drawLine(menuSelection + panelWidth - 5 - 2, menuPage + cornerY, menuSelection + panelWidth - 5 - 2, menuPage + dialogLines - cornerY);
      graphics.setColor(palette[21]);
      graphics.drawLine(menuSelection + panelWidth - 1, menuPage + cornerY, menuSelection + panelWidth - 1, menuPage + dialogLines - cornerY);
      graphics.setColor(palette[25]);
      graphics.fillRect(menuSelection + panelWidth - 5 - 1, menuPage + cornerY, 5, dialogLines - 2 * cornerY);
      GameUtil.drawImage(graphics, menuSelection, menuPage, 120, 0, 0);
      GameUtil.drawImage(graphics, menuSelection, menuPage + dialogLines - cornerY, 120, 0, 16);
      GameUtil.drawImage(graphics, menuSelection + panelWidth - cornerX, menuPage, 120, 0, 1);
      GameUtil.drawImage(graphics, menuSelection + panelWidth - cornerX, menuPage + dialogLines - cornerY, 120, 0, 17);
      if(panelScrollable) {
         GameUtil.resetClip(graphics);
         graphics.setColor(palette[6]);
         int thumbX = menuSelection + panelWidth - 13 + 2;
         int thumbY = menuPage + 9;
         int thumbH = dialogLines - 18;
         graphics.fillRect(thumbX, thumbY, 2, thumbH);
         graphics.setColor(palette[5]);
         int scrollOffset;
         int scrollPercent = (scrollOffset = GameUtil.textAreaScroll[22] * -1) * 100 / (dialogTimer - dialogLines + 18);
         int travel;
         int thumbOffset = (travel = thumbH - hudX) * scrollPercent / 100;
         graphics.fillRect(thumbX, menuPage + 9 + thumbOffset, 2, hudX);
      }

   }

   private static void updatePanelScroll() {
      if(isSelected(11)) {
         closePanel();
      }

      if(panelScrollable) {
         boolean scrolled = false;
         if(isSelected(0)) {
            ++scrollVelocity;
            scrolled = true;
         }

         if(isSelected(1)) {
            --scrollVelocity;
            scrolled = true;
         }

         if(!scrolled) {
            scrollVelocity = 0;
         }

         if(scrolled) {
            if(scrollVelocity > 4) {
               scrollVelocity = 4;
            } else if(scrollVelocity < -4) {
               scrollVelocity = -4;
            }

            GameUtil.textAreaScroll[22] = (short)(GameUtil.textAreaScroll[22] + scrollVelocity);
            if(GameUtil.textAreaScroll[22] > 0) {
               GameUtil.textAreaScroll[22] = 0;
               scrollVelocity = 0;
            } else if(GameUtil.textAreaScroll[22] < -(dialogTimer - dialogLines + 18)) {
               GameUtil.textAreaScroll[22] = (short)(-(dialogTimer - dialogLines + 18));
               scrollVelocity = 0;
            }
         }
      }

   }

   private static void showMessage(int textId, int index, int lastId) {
      stateFlags[8] |= 512;
      messageIndex = index;
      messageTextId = textId;
      lastMessageId = lastId;
      if(textId != -1) {
         messages = GameUtil.wrapText(GameUtil.getString(messageTextId), fonts[3], screenWidth - 30 - 0, 0);
      }

      int unusedPos = 0;
      int msgHeight = messages.length * GameUtil.getFontHeight(3);
      int msgY;
      if(index == 0) {
         msgY = (screenHeight >> 2) - (msgHeight >> 1);
      } else {
         msgY = screenHeight - msgHeight >> 1;
      }

      if(msgY < 15) {
         msgY = 15;
      }

      GameUtil.setTextArea(6, 15, msgY, screenWidth - 30, msgHeight + 2, 164);
   }

   public static void clearMessage() {
      if((stateFlags[8] & 512) == 512) {
         stateFlags[8] -= 512;
         messages = null;
      }

   }

   private static void drawMessage(Graphics graphics, boolean force) {
      if(force || (stateFlags[8] & 512) == 512 && messages != null) {
         int color = palette[15];
         if(messageIndex == 0) {
            color = palette[14];
         }

         GameUtil.drawTextArea(messages, 6, 3, graphics, color, palette[3]);
         if(lastMessageId > 0) {
            --lastMessageId;
            if(lastMessageId == 0) {
               clearMessage();
            }
         }
      }

   }

   private static void showLabel(int newLabelId) {
      labelId = newLabelId;
      labelText = GameUtil.getString(labelId);
      stateFlags[8] |= 1024;
      GameUtil.setTextAreaMotion(7, -2, 0);
      GameUtil.setTextAreaDelay(7, 20);
      GameUtil.setTextArea(7, GameUtil.imageInfo[1302] + 5, screenHeight - (GameUtil.imageInfo[1303] + GameUtil.getFontHeight(3) >> 1), screenWidth - (GameUtil.imageInfo[1302] + GameUtil.imageInfo[1313] + 10), GameUtil.getFontHeight(3) + 2, 17);
   }

   private static void drawLabel(Graphics graphics) {
      if((stateFlags[8] & 1024) == 1024) {
         GameUtil.drawTextArea(labelText, 7, 3, graphics, palette[8], palette[6]);
      }

   }

   private static boolean overlapsAnyBox(int x1, int y1, int x2, int y2) {
      for(int side = 0; side < 2; ++side) {
         computeBounds(side == 0?x1:x2, side == 0?y1:y2, side == 0?bounds:highScoreLevels);
      }

      return boxesOverlap(bounds, highScoreLevels);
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
      int margin = (2048 + computeDelay(140)) * 5;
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
         int spareA = 0;
         int spareB = 0;
         switch(kind) {
         case 1:
         case 2:
            int w = (GameUtil.imageInfo[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & '\uffff') * 11 + 4] << 10) / 32;
            int h = (GameUtil.imageInfo[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & '\uffff') * 11 + 5] << 10) / 32;
            box[0] = entities[unit * 24 + 0] + (short)((entities[unit * 24 + 22] & -65536) >> 16) - (w >> 1);
            box[1] = entities[unit * 24 + 1] - (short)((entities[unit * 24 + 23] & -65536) >> 16);
            box[2] = box[0] + w;
            box[3] = box[1] - h;
            box[4] = (short)(entities[unit * 24 + 6] & '\uffff');
            break;
         case 3:
            int w1 = (GameUtil.imageInfo[actorTable[unit * 9 + 7] * 11 + 4] << 10) / 32;
            int h1 = (GameUtil.imageInfo[actorTable[unit * 9 + 7] * 11 + 5] << 10) / 32;
            box[0] = actorTable[unit * 9 + 0] - (w1 >> 1);
            box[1] = actorTable[unit * 9 + 1] - animTick * computeDelay(140 + getSpecialBonus(0, 3)) + h1;
            box[2] = box[0] + w1;
            box[3] = box[1] - h1;
            box[4] = 180;
            break;
         case 4:
            if(effectTable[unit * 15 + 7] != 32 && effectTable[unit * 15 + 7] != 33) {
               int w2 = (GameUtil.imageInfo[groupEntries[(effectTable[unit * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
               int h2 = (GameUtil.imageInfo[groupEntries[(effectTable[unit * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
               box[0] = effectTable[unit * 15 + 0] - (w2 >> 1);
               box[1] = effectTable[unit * 15 + 1] + (h2 >> 1);
               box[2] = box[0] + w2;
               box[3] = box[1] - h2;
               box[4] = effectTable[unit * 15 + 6];
            } else {
               int bodyIndex;
               if((bodyIndex = effectTable[unit * 15 + 8]) >= 0 && entities[bodyIndex * 24 + 9] > 0) {
                  int bodyH = (GameUtil.imageInfo[(short)(templateData[(entities[bodyIndex * 24 + 9] - 1) * 17 + 0] & '\uffff') * 11 + 5] << 10) / 32;
                  int shift = computeDelay(effectTable[unit * 15 + 12]) * (groupEntries[(effectTable[unit * 15 + 7] - 1) * 5 + 0] - effectTable[unit * 15 + 9]);
                  int span = 2;
                  if(effectTable[unit * 15 + 7] == 33 && (span = groupEntries[(effectTable[unit * 15 + 7] - 1) * 5 + 0] - effectTable[unit * 15 + 9]) > 20) {
                     span = 20;
                  }

                  box[0] = entities[bodyIndex * 24 + 0] + (short)((entities[bodyIndex * 24 + 22] & -65536) >> 16) - (span << 10) / 32;
                  box[1] = entities[bodyIndex * 24 + 1] - (short)((entities[bodyIndex * 24 + 23] & -65536) >> 16) - bodyH;
                  box[2] = box[0] + (span << 10) / 32;
                  box[3] = box[1];
                  if(effectTable[unit * 15 + 6] > 90 && effectTable[unit * 15 + 6] < 270) {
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
         int spareA = 0;
         int spareB = 0;
         switch(kind) {
         case 1:
         case 2:
            short w = GameUtil.imageInfo[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & '\uffff') * 11 + 4];
            short h = GameUtil.imageInfo[(short)(templateData[(entities[unit * 24 + 9] - 1) * 17 + 0] & '\uffff') * 11 + 5];
            box[0] = ((entities[unit * 24 + 0] - cameraX + (short)((entities[unit * 24 + 22] & -65536) >> 16)) * 32 >> 10) - (w >> 1);
            box[1] = screenHeight - ((entities[unit * 24 + 1] - cameraY - (short)((entities[unit * 24 + 23] & -65536) >> 16)) * 32 >> 10);
            box[2] = box[0] + w;
            box[3] = box[1] + h;
            box[4] = (short)(entities[unit * 24 + 6] & '\uffff');
            break;
         case 3:
            int delay = computeDelay(140 + getSpecialBonus(0, 3));
            short w1 = GameUtil.imageInfo[actorTable[unit * 9 + 7] * 11 + 4];
            short h1 = GameUtil.imageInfo[actorTable[unit * 9 + 7] * 11 + 5];
            box[0] = (actorTable[unit * 9 + 0] - cameraX) * 32 >> 10;
            box[1] = screenHeight - ((actorTable[unit * 9 + 1] - animTick * delay - cameraY) * 32 >> 10) - h1;
            box[2] = box[0] + w1;
            box[3] = box[1] + h1;
            box[4] = 180;
         }
      }

   }

   private static int getFrameCount(int index) {
      if(index >= 0) {
         int dataIndex = GameUtil.animationIndex[index * 2 + 1];
         return GameUtil.animationFrames[dataIndex].length;
      } else {
         return 0;
      }
   }

}
