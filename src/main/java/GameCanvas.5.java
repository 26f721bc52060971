import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameUtil           engine;
    public static boolean            paused    = false;
    public static boolean            started     = false;
    public static Thread             gameThread  = null;
    public static boolean            initialized = false;
    public static long               cheatCode   = 0L;   
    public static int                screenWidth   = 0;
    public static int                tileSize  = 1;
    public static int                frameDelay   = 300;
    public static byte[]             byteBuffer;
    public static int[]              offset;
    public static int[]              pointB;
    public static int[]              resultVec;
    public static boolean            dying;
    public static boolean            powerActive;
    public static int                itemCount;
    public static byte[]             itemCounts;
    public static int[]              bounds;
    public static int[]              groupEntries;
    public static int[]              effectTable;
    public static int[]              flags2;
    // 24 ints per entity
    public static int[]              entities;
    // 17 ints per template
    public static int[]              templateData;
    public static int[][]            entityPaths;
    public static int[][]            blockData;
    public static int                levelIndex;
    
    public static int                mapWidth; 
    
    private static void spawnWave(int entityIndex, boolean isBody, int count, int heading, int flag, int pathIndex) {
		int angle  	= (short)((entities[entityIndex*24+6]&0xffff0000)>>16);
		int bossType= entities[entityIndex*24+9]-1; 
		if(entityPaths[bossType]!=null) {
			int len=entityPaths[bossType].length/5;
			for(int i=0;i<len;i++) {
				if(pathIndex<0||i==pathIndex) {
					angle  	= (short)((entities[entityIndex*24+6]&0xffff0000)>>16);
					int block=-1;
					if(isBody) {
						computeBounds(entityIndex, 1, bounds);
						block	= entityPaths[bossType][i*5+3];
					} else {
						computeBounds(entityIndex, 2, bounds);
					}
					if(block==-1||(blockData[levelIndex][block*18+14]&0x10)==0) {
						int shotX, shotY, cc;
						if(block==-1) {
							rotateOffset(entityPaths[bossType][i*5+0],entityPaths[bossType][i*5+1], angle, offset);	
							shotX	= bounds[0]+((bounds[2]-bounds[0])>>1)+((offset[0]<<10)/32);
							shotY	= bounds[1]+((bounds[3]-bounds[1])>>1)+((offset[1]<<10)/32);
						} else if((cc=entityPaths[bossType][i*5+2])==31 || cc==32) {
							// position is taken as given, not relative to the mount
							shotX	= entityPaths[bossType][i*5+0];
							shotY	= entityPaths[bossType][i*5+1];
						} else {
							if(blockData[levelIndex][block*18+13]==2) {
								angle	= (byte)((blockData[levelIndex][block*18+15]>>8)&0xff)*45;
							}
							if(heading>=0) {
								angle=heading;
							}
							rotateOffset(entityPaths[bossType][i*5+0],entityPaths[bossType][i*5+1], angle, offset);
							rotateOffset(blockData[levelIndex][block*18+10],blockData[levelIndex][block*18+11], angle, pointB);
							shotX	= bounds[0]+((bounds[2]-bounds[0])>>1)+(((offset[0]+pointB[0])<<10)/32);
							shotY	= bounds[1]+((bounds[3]-bounds[1])>>1)+(((offset[1]+pointB[1])<<10)/32);
						}
						if(isBody) {
							int n	= templateData[(entities[entityIndex*24+9]-1)*17+3];
							if((cc=entityPaths[bossType][i*5+2])==27) {
								n 	= 1;
								if(GameUtil.randomInt(100)>templateData[(entities[entityIndex*24+9]-1)*17+6]) {
									continue;
								}
							}
							int speed	= groupEntries[cc*5+1];
							if(entities[entityIndex*24+10]<speed) {
								speed	= entities[entityIndex*24+10]-10;
							}
							if(cc==23) {
								if((short)(entities[entityIndex*24+13]&0xffff)==0xb&&(short)((entities[entityIndex*24+13]&0xffff0000)>>16)==0x4) {
									speed	= 0x8c+getSpecialBonus(entityIndex, 3);
									heading	= 180;
								} else {
									continue;
								}
							}							
							if(count>0) { 
								n=count;
							}
							if(heading>=0) {
								angle	= heading;
							}
							int age=entities[entityIndex*24+2]+1;
							if(block==-1) {
								age=entities[entityIndex*24+2]-1;
							}
							if(cc==31 || cc==32) {
								age=entities[entityIndex*24+2]-1;								
							}
							int spread	= entityPaths[bossType][i*5+4];
							spawnProjectile(shotX, shotY, cc, entityIndex, angle+GameUtil.randomRange(-spread, spread), n, speed, age, flag);
							if(templateData[(entities[entityIndex*24+9]-1)*17+3]==2) {
								GameUtil.playSound(7);
							} else if(cc==27) {
								GameUtil.playSound(14);
							}
						} else {
							int n	= templateData[(entities[entityIndex*24+9]-1)*17+3];
							if((cc=(byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff))==27) {
								n 	= 1;
								if(GameUtil.randomInt(100)>templateData[(entities[entityIndex*24+9]-1)*17+6]) {
									continue;
								}
							}
							int speed	= groupEntries[cc*5+1];
							if(entities[entityIndex*24+10]<speed) {
								speed	= entities[entityIndex*24+10]-10;
							}
							if(heading>=0) {
								angle	= heading;
							}
							spawnProjectile(shotX, shotY, 
									(byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff), 
									entityIndex, 
									angle, n, speed, 
									entities[entityIndex*24+2]-1, 
									flag);
							if(templateData[(entities[entityIndex*24+9]-1)*17+3]==2) {
								GameUtil.playSound(7);
							} else if(cc==27) {
								GameUtil.playSound(14);
							}
						}
					}
				}
			}
			return;
		}
		int cc		= (byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff);
		int speed	= groupEntries[cc*5+1];
		if(entities[entityIndex*24+10]<speed) {
			speed	= entities[entityIndex*24+10]-10;
		}		
		spawnProjectile(entities[entityIndex*24+0], entities[entityIndex*24+1], 
				(byte)(templateData[(entities[entityIndex*24+9]-1)*17+14]&0xff), 
				entityIndex, angle, 
				templateData[(entities[entityIndex*24+9]-1)*17+3], speed, 
				entities[entityIndex*24+2]-1, flag);
	}
    
    private static void updateUnit(int entityIndex) {
		int speed, size, heading, turn, progress;
		int deltaX=0, deltaY=0, moveMode, shot;
		speed 	= computeDelay((entities[entityIndex*24+10])+getSpecialBonus(entityIndex,2));
		size	= computeDelay(140+getSpecialBonus(0,3));
		if((entities[entityIndex*24+21]&0x20)==0x20) { 	
			// move straight towards the target point
			pointB[0]	= entities[entityIndex*24+0];
			pointB[1]	= entities[entityIndex*24+1];
			offset[0]	= entities[entityIndex*24+7];
			offset[1]	= entities[entityIndex*24+8];
			GameUtil.subtract(offset, pointB, resultVec);			
			if(GameUtil.length(resultVec)>speed) {
				GameUtil.scaleTo(resultVec, speed, offset);
				deltaX 	+= offset[0];
				deltaY 	+= offset[1];
				entities[entityIndex*24+0]	+= deltaX;
				entities[entityIndex*24+1]	+= deltaY;
			} else {
				entities[entityIndex*24+0]	= entities[entityIndex*24+7];
				entities[entityIndex*24+1]	= entities[entityIndex*24+8];
			}
			if(entities[entityIndex*24+0]==entities[entityIndex*24+7]&&entities[entityIndex*24+1]==entities[entityIndex*24+8]) {
				entities[entityIndex*24+21]-= 0x20;
				if(flags2[4]==entityIndex) {
					if((entities[entityIndex*24+21]&4)==4){
						entities[entityIndex*24+21]-= 4;
					}
					entities[entityIndex*24+10] += 20480;					
					entities[entityIndex*24+15]  = (entities[entityIndex*24+15]&0x0000ffff)|0xf0000;
				}
				if((entities[entityIndex*24+21]&0x10)==0x10) {
					addActorTimer(entityIndex, 20480);					
					if((entities[entityIndex*24+21]&0x40)==0x40){
						dying	= false;
						entities[entityIndex*24+21]-= 0x40;
					}
				}
				if((entities[entityIndex*24+21]&8)==8&&itemCounts[25]>0) {
					itemCounts[25]--;
					itemCount--;
					if(itemCount<=0) {
						powerActive	= false;
					}
				}
					
				if(itemCounts[23]>0) {
					itemCounts[23]--;
					itemCount--;
					if(itemCount<=0) {
						powerActive	= false;
					}					
				}
				if((entities[entityIndex*24+21]&0x10)==0&&templateData[(entities[entityIndex*24+9]-1)*17+1]==1) {
					computeBounds(entityIndex, 2, bounds);
					shot	= spawnProjectile(
							bounds[0]+((bounds[2]-bounds[0])>>1), bounds[1]+((bounds[3]-bounds[1])>>1), 
							3, -1, 180, 1,
							templateData[(entities[entityIndex*24+9]-1)*17+7]<<1, 4, 5);
					effectTable[shot*15+14] = (short)((entities[entityIndex*24+12]&0xffff0000)>>16);
					setEntityState(entityIndex, 7, templateData[(entities[entityIndex*24+9]-1)*17+7]);
				}
				if((entities[entityIndex*24+21]&2)==2) {
					releaseUnit(entityIndex);
					return;
				}
			}						
		} else {
			heading	= (short)(entities[entityIndex*24+6]&0x0000ffff);
			switch((moveMode=entities[entityIndex*24+21]&0x0000ff00)) {
			case 512:
				if(heading<=180) {
					deltaX			+= ( speed*GameUtil.cos(100))/255;
					deltaY			+= (( speed*GameUtil.sin(100))/255)-(size>>1);					
				} else {
					deltaX			+= ( speed*GameUtil.cos(260))/255;
					deltaY			+= (( speed*GameUtil.sin(260))/255)-(size>>1);
				}
				// bounce off the map's side edges
				if((entities[entityIndex*24+0]+deltaX)>(mapWidth<<10)) {
					entities[entityIndex*24+6]&=0xffff0000;
					entities[entityIndex*24+6]|=(180+80);
				} else if((entities[entityIndex*24+0]+deltaX)<0) {
					entities[entityIndex*24+6]&=0xffff0000;
					entities[entityIndex*24+6]|=(180-80);
				}
				break;
			case 2048:
				if((short)(entities[entityIndex*24+17]&0xffff)<20) {
					turn =	(short)((entities[entityIndex*24+17]&0xffff0000)>>16);
					progress	=	(short)(entities[entityIndex*24+17]&0xffff);
					progress	+=Math.abs(turn);
					entities[entityIndex*24+17]&=0xffff0000;
					entities[entityIndex*24+17]|=(short)progress&0xffff;
					heading += turn;
					entities[entityIndex*24+6]&=0xffff0000;
					entities[entityIndex*24+6]|=(short)heading&0xffff;
				} else {
					entities[entityIndex*24+21]-=2048;
					entities[entityIndex*24+21]|=0x100;
				}
				deltaX		+= (speed  * GameUtil.cos(heading))/255;				
				deltaY		+= (speed  * GameUtil.sin(heading))/255;				
				break;
			default:
				deltaX		+= (speed  * GameUtil.cos(heading))/255;				
				deltaY		+= (speed  * GameUtil.sin(heading))/255;				
				break;
			}			
			entities[entityIndex*24+0]	+= deltaX;
			entities[entityIndex*24+1]	+= deltaY;
		}
	}
    
    private static int spawnUnit(int type, final int x, final int y) {
		int ei=findFreeEntitySlot();
		if(ei>=0) {
			clearEntity(ei);
			int count=0, i=0, pick; 
			for(int n=0;n<templateData.length;n+=17) {
				if((templateData[n+10]&0x0001)==1 && templateData[n+1]==type) {
					count++;
				}
			}
			// choose one of the matching templates at random
			pick	= GameUtil.randomInt(count);
			for(int n=0;n<templateData.length;n+=17) {
				if((templateData[n+10]&0x0001)==1 && templateData[n+1]==type) {
					if(pick==i) {
						pick= n/17;
						break;
					}
					i++;
				}
			}			
			count			= ((y-entities[1])/computeDelay(140));
			entities[ei*24+9]= pick+1;
			entities[ei*24+0]= x;
			entities[ei*24+1] = y-((GameUtil.spriteTable[((short)(templateData[(entities[ei*24+9]-1)*17+0]&0x0000ffff))*11+5]<<10)/32)
									   + (y-entities[1]);
			entities[ei*24+11]= templateData[(entities[ei*24+9]-1)*17+8];
			entities[ei*24+21]= 36;
			entities[ei*24+20]= 0;
			entities[ei*24+6] = (180<<16)|180;
			entities[ei*24+14]= ((short)(byte)(templateData[(entities[ei*24+9]-1)*17+12]&0xff))&0x0000ffff;
			entities[ei*24+2] = 5*3;
			entities[ei*24+3] = 2;
			entities[ei*24+7] = entities[ei*24+0];
			entities[ei*24+8] = y-((GameUtil.spriteTable[((short)(templateData[(entities[ei*24+9]-1)*17+0]&0x0000ffff))*11+5]<<10)/32);
			count 			  = computeDelay((entities[ei*24+8]-entities[ei*24+1])/count);
			entities[ei*24+10]= count;
			linkObjectList(ei,2);			
		}	
		return ei;
	}	
	
	private static int spawnUnitOfType(int templateIndex, int moveType, int angle, int speed) {
		int ei=findFreeEntitySlot();
		if(ei>=0) {
			clearEntity(ei);
			int turn;
			entities[ei*24+9]= templateIndex+1;
			turn			= moveEntity(ei,moveType);
			entities[ei*24+6] = ((angle<<16)&0xffff0000)|(0x0000ffff&angle);
			entities[ei*24+11]= templateData[(entities[ei*24+9]-1)*17+8];
			entities[ei*24+21]= 0x80014 | turn;
			entities[ei*24+14]= ((short)(byte)(templateData[(entities[ei*24+9]-1)*17+12]&0xff))&0x0000ffff;
			entities[ei*24+2] = 5*3;
			entities[ei*24+3] = 2;
			if(speed==-1) {
				entities[ei*24+10]= templateData[(entities[ei*24+9]-1)*17+7];
			} else {
				entities[ei*24+10]= speed;
			}
			linkObjectList(ei,2);			
		}	
		return ei;
	}
}
