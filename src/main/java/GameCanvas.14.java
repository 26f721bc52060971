import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
implements Runnable
{
   public static GameMidlet midlet;
   public static boolean paused = false;
   public static boolean loaded = false;
   public static boolean started = false;
   public static long lastTick;
   public static Thread gameThread = null;
   public static int screenHeight = 0;
   public static int[] palette;
   public static long pauseStartTime = -1L;
   public static boolean frameDone = false;
   public static boolean repaintPending = false;
   public static int pendingState = -1;
   public static byte[] levelData;
   public static byte[] mapData;
   public static byte[] saveData;
   public static long[] timers;
   public static int[] spawnPoints;
   public static int[] tmpPoint;
   public static int alarmCounter;
   public static boolean itemsActive;
   public static int activeItemTotal;
   public static byte[] itemCounts;
   public static int damageTaken;
   public static int[] boundsRect;
   // projectile types, 5 ints each: life, speed, sprite, spawn delay, damage
   public static int[] projectileTypes;
   // projectile slots, 15 ints each
   public static int[] projectiles;
   public static int alertState;
   public static int[] levelState;
   // entity slots, 24 ints each
   public static int[] entities;
   // entity templates, 17 ints each
   public static int[] entityTemplates;
   public static int[] playerStats;
   // map objects per layer, 18 ints each
   public static int[][] objectLayers;
   public static int currentLayer;
   public static int cameraX;
   public static int cameraY;
   public static int frameCounter;
   public static int gameMode;

   private static void updateEntityState(int entity, int stage)
   {
      // the state word keeps the stage in its high half
      switch(stage)
      {
      case 1:
         if(entities[entity * 24 + 13] == 0)
         {
            entities[entity * 24 + 15] = GameMidlet.randomRange(20, 50);
            entities[entity * 24 + 0] = -5120;
            entities[entity * 24 + 13] = 131084;
            return;
         }
         break;
      case 2:
         entities[entity * 24 + 15]--;
         if(entities[entity * 24 + 15] == 0)
         {
            entities[entity * 24 + 13] = 196620;
            return;
         }
         break;
      case 3:
         {
            activateTrigger();
            entities[entity * 24 + 13] = 262156;
            return;
         }
      case 4:
         if(alarmCounter == 0)
         {
            entities[entity * 24 + 15] = 0;
            entities[entity * 24 + 13] = 0;
         }
         break;
      default:
         break;
      }
   }

   private static int spawnProjectile(int x, int y, int type, int owner, int angle, int count, int speed, int param, int removeAction)
   {
      int slot = -1;
      for(int n = 0; n < count; n++)
      {
         for(int i = 0; i < 150; i++)
         {
            if(projectiles[i * 15 + 7] == 0)
            {
               slot = i;
               break;
            }
         }
         if(slot >= 0)
         {
            // delayed shots are stored relative to their owner
            if(n != 0 && owner != -1)
            {
               projectiles[slot * 15 + 0] = x - entities[owner * 24 + 0];
               projectiles[slot * 15 + 1] = y - entities[owner * 24 + 1];
            }
            else
            {
               projectiles[slot * 15 + 0] = x;
               projectiles[slot * 15 + 1] = y;
            }
            projectiles[slot * 15 + 6] = angle;
            projectiles[slot * 15 + 7] = type + 1;
            projectiles[slot * 15 + 8] = owner;
            projectiles[slot * 15 + 9] = projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 0];
            projectiles[slot * 15 + 10] = projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 3] * n;
            projectiles[slot * 15 + 11] = 0;
            projectiles[slot * 15 + 2] = param;
            projectiles[slot * 15 + 3] = 4;
            projectiles[slot * 15 + 4] = -1;
            projectiles[slot * 15 + 5] = -1;
            attachObject(slot, 4);
            if(speed == -1)
            {
               projectiles[slot * 15 + 12] = projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 1];
            }
            else
            {
               projectiles[slot * 15 + 12] = speed;
            }
            projectiles[slot * 15 + 13] = removeAction;
            short frameCount;
            if((frameCount = GameMidlet.spriteInfo[projectileTypes[(projectiles[slot * 15 + 7] - 1) * 5 + 2] * 11 + 1]) > 1)
            {
               projectiles[slot * 15 + 11] = -1;
            }
            if(projectiles[slot * 15 + 9] < 0)
            {
               if(frameCount > 1 && projectiles[slot * 15 + 9] != -2)
               {
                  projectiles[slot * 15 + 9] = frameCount * 2;
               }
               else
               {
                  // 9999 means the projectile lives until it leaves
                  projectiles[slot * 15 + 9] = 9999;
               }
            }
         }
      }
      return slot;
   }

   private static void updateProjectiles()
   {
      for(int p = 0; p < 150; p++)
      {
         if(projectiles[p * 15 + 7] > 0)
         {
            if(projectiles[p * 15 + 8] >= 0 && entities[projectiles[p * 15 + 8] * 24 + 9] == 0)
            {
               projectiles[p * 15 + 8] = -1;
            }
            if(projectiles[p * 15 + 10] > 0)
            {
               projectiles[p * 15 + 10]--;
               if(projectiles[p * 15 + 10] == 0 && projectiles[p * 15 + 8] >= 0)
               {
                  projectiles[p * 15 + 0] += entities[projectiles[p * 15 + 8] * 24 + 0];
                  projectiles[p * 15 + 1] += entities[projectiles[p * 15 + 8] * 24 + 1];
               }
            }
            else
            {
               if(GameMidlet.spriteInfo[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 1] > 1 && frameCounter % 2 == 0)
               {
                  projectiles[p * 15 + 11]++;
                  if(projectiles[p * 15 + 11] >= GameMidlet.spriteInfo[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 1])
                  {
                     projectiles[p * 15 + 11] = 0;
                  }
               }
               int prevX = projectiles[p * 15 + 0];
               int prevY = projectiles[p * 15 + 1];
               if(projectiles[p * 15 + 9] != 9999)
               {
                  projectiles[p * 15 + 9]--;
               }
               else if(!isObjectActive(p, 4))
               {
                  projectiles[p * 15 + 9] = 0;
               }
               if(projectiles[p * 15 + 9] <= 0)
               {
                  removeProjectile(p);
               }
               else
               {
                  int speed;
                  if((speed = projectiles[p * 15 + 12]) == 0)
                  {
                     if(projectiles[p * 15 + 8] >= 0)
                     {
                        if(projectiles[p * 15 + 7] == 1)
                        {
                           speed = entityTemplates[(entities[projectiles[p * 15 + 8] * 24 + 9] - 1) * 17 + 7];
                        }
                        else
                        {
                           speed = -entityTemplates[(entities[projectiles[p * 15 + 8] * 24 + 9] - 1) * 17 + 7];
                        }
                     }
                     else
                     {
                        speed = 140;
                     }
                  }
                  if(projectiles[p * 15 + 7] == 28)
                  {
                     projectiles[p * 15 + 12] -= speed * 8 / 100;
                  }
                  int angle = speed + getObjectAngleOffset(p, 4);
                  // types 32 and 33 are beams that grow from their owner
                  if(projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33)
                  {
                     moveByAngle(projectiles[p * 15 + 0], projectiles[p * 15 + 1], projectiles[p * 15 + 6], angle, tmpPoint);
                     projectiles[p * 15 + 0] = tmpPoint[0];
                     projectiles[p * 15 + 1] = tmpPoint[1];
                  }
                  else
                  {
                     prevY = scaleSpeed(projectiles[p * 15 + 12]) * (projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 0] - projectiles[p * 15 + 9]);
                  }
                  if(projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4] > 0)
                  {
                     int hitCount = 0;
                     int hitOffsetX = 0;
                     int hitOffsetY = 0;
                     int minX;
                     int maxX;
                     if(prevX < projectiles[p * 15 + 0])
                     {
                        minX = prevX;
                        maxX = projectiles[p * 15 + 0] + (GameMidlet.spriteInfo[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
                     }
                     else
                     {
                        minX = projectiles[p * 15 + 0];
                        maxX = prevX + (GameMidlet.spriteInfo[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 4] << 10) / 32;
                     }
                     int minY;
                     int maxY;
                     if(prevY < projectiles[p * 15 + 1])
                     {
                        minY = prevY;
                        maxY = projectiles[p * 15 + 1] + (GameMidlet.spriteInfo[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 5] << 10) / 32;
                     }
                     else
                     {
                        minY = projectiles[p * 15 + 1];
                        maxY = prevY + (GameMidlet.spriteInfo[projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2] * 11 + 5] << 10) / 32;
                     }
                     int ownerIsEnemy = 0;
                     if(projectiles[p * 15 + 8] >= 0 && isEnemyTeam(projectiles[p * 15 + 8]))
                     {
                        ownerIsEnemy = 1;
                     }
                     short playerStage = (short)(entities[13] & 0xffff);
                     for(int target = 0; target < 20; target++)
                     {
                        int targetHeld;
                        if(target != projectiles[p * 15 + 8] && entities[target * 24 + 9] > 0 && entities[target * 24 + 11] > 0
                              && (projectiles[p * 15 + 7] == 32 && projectiles[p * 15 + 7] == 33 || frameCounter % 2 == 0)
                              && ((targetHeld = levelState[1] == 2 && levelState[4] == target ? 1 : 0) == 0 || projectiles[p * 15 + 8] != 0)
                              && (target != 0 || playerStage != 3 && playerStage != 4))
                        {
                           boolean targetIsEnemy = isEnemyTeam(target);
                           if(((ownerIsEnemy == 0 || !targetIsEnemy) && (ownerIsEnemy != 0 || targetIsEnemy) || projectiles[p * 15 + 8] < 0)
                                 && (projectiles[p * 15 + 7] != 3 || target <= 0))
                           {
                              short spriteId = (short)(entityTemplates[(entities[target * 24 + 9] - 1) * 17 + 0] & 0xffff);
                              short spriteWidth = GameMidlet.spriteInfo[spriteId * 11 + 4];
                              short spriteHeight = GameMidlet.spriteInfo[spriteId * 11 + 5];
                              int left = entities[target * 24 + 0] - ((spriteWidth << 10) / 32 >> 1);
                              int bottom = entities[target * 24 + 1] - ((spriteHeight << 10) / 32 >> 1);
                              // targets with flag 8 are hit through their map objects
                              if((entities[target * 24 + 21] & 8) == 8)
                              {
                                 int objectCount = objectLayers[currentLayer].length / 18;
                                 for(int obj = 0; obj < objectCount; obj++)
                                 {
                                    if(lineHitsObject(minX, minY, maxX, maxY, left, bottom, obj, target))
                                    {
                                       objectLayers[currentLayer][obj * 18 + 7] -= projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                       objectLayers[currentLayer][obj * 18 + 14] |= 0x20;
                                       removeProjectile(p);
                                       break;
                                    }
                                 }
                                 continue;
                              }
                              boolean hit;
                              if(projectiles[p * 15 + 7] != 28 && projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33
                                    && projectiles[p * 15 + 7] != 3)
                              {
                                 hit = lineIntersectsRect(minX, minY, maxX, maxY, left, bottom, (spriteWidth << 10) / 32, (spriteHeight << 10) / 32);
                              }
                              else
                              {
                                 hit = objectsCollide(p, 4, target, 2);
                              }
                              if(hit)
                              {
                                 if(projectiles[p * 15 + 7] == 3)
                                 {
                                    onSpecialHit();
                                 }
                                 else
                                 {
                                    entities[target * 24 + 11] -= projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                    if(target == 0)
                                    {
                                       if(projectiles[p * 15 + 7] != 28 && projectiles[p * 15 + 7] != 24)
                                       {
                                          playerStats[7] += projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                       }
                                       else
                                       {
                                          playerStats[5] = 16;
                                          damageTaken += projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 4];
                                          if(GameMidlet.isOptionOn(3))
                                          {
                                             Display.getDisplay(midlet).vibrate(500);
                                          }
                                          spawnProjectile(projectiles[p * 15 + 0], projectiles[p * 15 + 1], 0, -1, 180, 1, 20480, 5, -1);
                                          if(GameMidlet.getSoundState(3) >= 0)
                                          {
                                             GameMidlet.playSound(3);
                                          }
                                          else
                                          {
                                             GameMidlet.playSound(4);
                                          }
                                       }
                                    }
                                    if(entities[target * 24 + 11] <= 0 && projectiles[p * 15 + 8] == 0)
                                    {
                                       playerStats[1]++;
                                       if(gameMode == 2)
                                       {
                                          checkKillObjective();
                                       }
                                    }
                                 }
                                 if(projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33)
                                 {
                                    removeProjectile(p);
                                 }
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }
      }
   }

   private static void drawProjectile(Graphics graphics, int p)
   {
      int offsetX = 0;
      int offsetY = 0;
      if(projectiles[p * 15 + 7] > 0 && projectiles[p * 15 + 10] <= 0)
      {
         if(projectiles[p * 15 + 7] != 32 && projectiles[p * 15 + 7] != 33)
         {
            GameMidlet.drawSprite(graphics, (projectiles[p * 15 + 0] - cameraX) * 32 >> 10, screenHeight - ((projectiles[p * 15 + 1] - cameraY) * 32 >> 10),
                  projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2], 0,
                  projectiles[p * 15 + 11] / 2 << 0 | getDirectionFrame(projectiles[p * 15 + 6], projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 2]) << 4);
         }
         else
         {
            int owner;
            if((owner = projectiles[p * 15 + 8]) >= 0 && entities[owner * 24 + 9] > 0)
            {
               int length = scaleSpeed(projectiles[p * 15 + 12]) * (projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 0] - projectiles[p * 15 + 9]) * 32 >> 10;
               rotatePoint(projectiles[p * 15 + 0], projectiles[p * 15 + 1], (short)((entities[owner * 24 + 6] & ~0xffff) >> 16), tmpPoint);
               getEntityBounds(owner, 2, boundsRect);
               int beamX = boundsRect[0] + (boundsRect[2] - boundsRect[0] >> 1) + tmpPoint[0];
               int beamY = boundsRect[1] + (boundsRect[3] - boundsRect[1] >> 1) - tmpPoint[1];
               graphics.setColor(palette[0]);
               GameMidlet.resetClip(graphics);
               if(projectiles[p * 15 + 6] > 90 && projectiles[p * 15 + 6] < 270)
               {
                  length *= -1;
               }
               if(projectiles[p * 15 + 7] == 33)
               {
                  // the wide beam grows up to 20 pixels on each side
                  int halfWidth;
                  if((halfWidth = projectileTypes[(projectiles[p * 15 + 7] - 1) * 5 + 0] - projectiles[p * 15 + 9]) > 20)
                  {
                     halfWidth = 20;
                  }
                  for(int dx = -halfWidth; dx <= halfWidth; dx++)
                  {
                     graphics.drawLine(beamX + dx, beamY, beamX + dx, beamY - length);
                  }
                  graphics.setColor(palette[5]);
                  graphics.drawLine(beamX - halfWidth - 1, beamY, beamX - halfWidth - 1, beamY - length);
                  graphics.drawLine(beamX + halfWidth + 1, beamY, beamX + halfWidth + 1, beamY - length);
                  return;
               }
               graphics.drawLine(beamX - 1, beamY, beamX - 1, beamY - length);
               graphics.drawLine(beamX, beamY, beamX, beamY - length);
               graphics.drawLine(beamX + 1, beamY, beamX + 1, beamY - length);
               graphics.setColor(palette[5]);
               graphics.drawLine(beamX - 2, beamY, beamX - 2, beamY - length);
               graphics.drawLine(beamX + 2, beamY, beamX + 2, beamY - length);
               return;
            }
         }
      }
   }

   private static void loadProjectileTypes(DataInputStream stream) throws IOException
   {
      short blockSize = stream.readShort();
      if(projectileTypes == null)
      {
         short typeCount;
         projectileTypes = new int[(typeCount = stream.readShort()) * 5];
         for(int i = 0; i < projectileTypes.length; i += 5)
         {
            projectileTypes[i + 2] = stream.readShort();
            projectileTypes[i + 0] = stream.readByte();
            projectileTypes[i + 1] = stream.readByte();
            projectileTypes[i + 3] = stream.readByte();
            projectileTypes[i + 4] = stream.readByte();
         }
         return;
      }
      // already loaded: skip the block
      stream.skip(blockSize);
   }

   private static void removeProjectile(int p)
   {
      switch(projectiles[p * 15 + 13])
      {
      case 1:
         if(itemCounts[20] > 0)
         {
            itemCounts[20]--;
            activeItemTotal--;
            if(activeItemTotal <= 0)
            {
               itemsActive = false;
            }
         }
         if(itemCounts[20] == 0)
         {
            GameMidlet.notifyEvent(15);
         }
         break;
      case 2:
         if(itemCounts[24] > 0)
         {
            itemCounts[24]--;
            activeItemTotal--;
            if(activeItemTotal <= 0)
            {
               itemsActive = false;
            }
         }
         break;
      case 3:
         if(alertState == 0 && GameMidlet.random(100) < levelState[16] && getActiveEnemyCount() > 0 && (levelState[8] & 3) == 0)
         {
            alertState = 1;
         }
         break;
      case 4:
         alertState = 0;
         break;
      case 5:
         {
            int spawned = spawnProjectile(projectiles[p * 15 + 0], projectiles[p * 15 + 1], 1, -1, 180, 1, 140, 2, 6);
            projectiles[spawned * 15 + 14] = projectiles[p * 15 + 14];
            break;
         }
      case 6:
         spawnPoints[projectiles[p * 15 + 14] * 5 + 0] = 16;
         levelState[4]++;
         break;
      case 7:
         if(itemCounts[18] > 0)
         {
            itemCounts[18]--;
            activeItemTotal--;
            if(activeItemTotal <= 0)
            {
               itemsActive = false;
            }
         }
         break;
      default:
         break;
      }
      detachObject(p, 4);
      projectiles[p * 15 + 9] = 0;
      projectiles[p * 15 + 7] = 0;
   }

   private static boolean lineIntersectsRect(int x1, int y1, int x2, int y2, int left, int bottom, int width, int height)
   {
      int right = left + width;
      int top = bottom + height;
      // crossing of a vertical edge
      int dx = x2 - x1;
      int offsetX = 0;
      int crossesX = 0;
      if(dx < 0 && right <= x1 && right >= x2)
      {
         offsetX = right - x1;
         crossesX = 1;
      }
      if(dx > 0 && left >= x1 && left <= x2)
      {
         offsetX = left - x1;
         crossesX = 1;
      }
      int crossY;
      if(crossesX != 0 && (crossY = y1 + (int)((long)(y2 - y1) * offsetX / (x2 - x1))) >= bottom && crossY <= top)
      {
         return true;
      }
      // crossing of a horizontal edge
      int dy = y2 - y1;
      int offsetY = 0;
      int crossesY = 0;
      if(dy < 0 && top <= y1 && top >= y2)
      {
         offsetY = top - y1;
         crossesY = 1;
      }
      if(dy > 0 && bottom >= y1 && bottom <= y2)
      {
         offsetY = bottom - y1;
         crossesY = 1;
      }
      int crossX;
      if(crossesY != 0 && (crossX = x1 + (int)((long)(x2 - x1) * offsetY / (y2 - y1))) >= left && crossX <= right)
      {
         return true;
      }
      return false;
   }

   private static boolean lineHitsObject(int x1, int y1, int x2, int y2, int left, int bottom, int obj, int entity)
   {
      int passable = (byte)(objectLayers[currentLayer][obj * 18 + 9] >> 24 & 0xff) > 0 ? 1 : 0;
      int intact = objectLayers[currentLayer][obj * 18 + 7] > 0 ? 1 : 0;
      if(objectLayers[currentLayer][obj * 18 + 13] == 3 && (entities[entity * 24 + 21] & 0x4000000) == 0)
      {
         passable = 1;
      }
      if(passable == 0 && intact != 0)
      {
         int objWidth = objectLayers[currentLayer][obj * 18 + 5];
         int objHeight = objectLayers[currentLayer][obj * 18 + 6];
         short entityAngle = (short)((entities[entity * 24 + 6] & ~0xffff) >> 16);
         int halfWidth = GameMidlet.spriteInfo[(short)(entityTemplates[(entities[entity * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4] >> 1;
         int halfHeight = GameMidlet.spriteInfo[(short)(entityTemplates[(entities[entity * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] >> 1;
         rotatePoint(objectLayers[currentLayer][obj * 18 + 0] + (objWidth >> 1), objectLayers[currentLayer][obj * 18 + 1] + (objHeight >> 1), entityAngle, tmpPoint);
         return lineIntersectsRect(x1, y1, x2, y2, left + (tmpPoint[0] - (objWidth >> 1) + halfWidth << 10) / 32,
               bottom + (tmpPoint[1] - (objHeight >> 1) + halfHeight << 10) / 32, (objWidth << 10) / 32, (objHeight << 10) / 32);
      }
      return false;
   }
}
