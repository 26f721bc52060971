import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
    public static GameUtil engine;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static boolean started = false;
    public static long timer;
    public static Thread thread = null;
    public static boolean initialized = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int counter;
    public static int[] itemTimers;
    public static int difficulty;
    public static int layer0Count;
    public static int cursorX;
    public static int cursorY;
    public static byte[][] levelData;
    public static int[] patrolTargets;
    public static int[] flags2;
    // 17 ints per object template
    public static int[] templateData;
    public static int[][] entityPaths;
    public static int[] playerState;
    // 8 ints per tile-data record
    public static int[] entitySpeeds;
    // 18 ints per block
    public static int[][] blockData;
    // 5 ints per route point
    public static int[][] entityRoutes;
    public static int levelIndex;
    public static int cameraFollowY;
    public static int[] collisionMap;
    public static int mapWidth;
    public static int mapHeight;
    public static int gameMode;

    private static void loadResources()
    {
    	DataInputStream var0 = null;

        int i;

        try
        {
            GameUtil.readHeader(var0 = new DataInputStream(((Object) GameUtil.midlet).getClass().getResourceAsStream("d")));
            readObjects(var0);
            LevelData.loadProgress = 10;
            Thread.yield();
            readLevel(var0, playerState[0]);
            LevelData.loadProgress = 20;
            Thread.yield();
            readTileData(var0);
            if (flags2[1] == 4)
            {
                setLevel(flags2[7]);
            }
            
            LevelData.loadProgress = 25;
            Thread.yield();
            loadSpriteDefs(var0);
            readUnitTypes(var0);
            readTextData(var0);
            LevelData.loadProgress = 35;
            Thread.yield();
        }
        catch(java.lang.Exception eofException) {return;} finally { try {
        	var0.close();
        } catch (Exception e) {
        } }

        if(GameCanvas.gameMode == 2)
        {
            flags2[1] = 0;
            flags2[5] = GameCanvas.cursorY + GameCanvas.cursorX + GameCanvas.layer0Count - 1;
            flags2[6] = GameCanvas.levelData.length - 1;
            flags2[16] = 10;
            flags2[14] = 5;
            flags2[15] = 120;
            flags2[12] = 0;
            flags2[13] = 13;
            GameCanvas.flags2[8] |= 64;
            int var2 = GameCanvas.templateData.length / 17;

            int var3;
            for(var3 = 0; var3 < var2; ++var3)
            {
                GameCanvas.templateData[var3 * 17 + 10] = 0;
                GameCanvas.templateData[var3 * 17 + 11] = 0;
            }

            var3 = 1;
            GameCanvas.difficulty = var3;
            GameCanvas.templateData[44] |= 1;
            GameCanvas.templateData[45] = 1;
        }

        if(GameCanvas.gameMode == 3)
        {
            flags2[1] = 4;
            flags2[5] = GameCanvas.cursorY + GameCanvas.cursorX + GameCanvas.layer0Count - 1;
            flags2[6] = GameCanvas.levelData.length - 1;
            flags2[16] = 0;
            flags2[14] = 0;
            flags2[15] = 0;
            flags2[12] = 0;
            flags2[13] = 0;
            GameCanvas.flags2[8] |= 64;
            int var2 = GameCanvas.templateData.length / 17;

            for(i = 0; i < var2; ++i)
            {
                GameCanvas.templateData[i * 17 + 10] = 0;
                GameCanvas.templateData[i * 17 + 11] = 0;
            }

            GameCanvas.difficulty = 1;
            GameCanvas.templateData[44] |= 1;
            GameCanvas.templateData[45] = 4;
            return;
        }

    }

    private static void readTileData(DataInputStream var0) throws IOException {

        var0.readShort();
        short var2= var0.readShort();
        if(entitySpeeds == null)
        {
            entitySpeeds = new int[8 * var2];
            blockData = new int[var2][];
            entityRoutes = new int[var2][];
        }

        for(int var3 = 0; var3 < var2; ++var3)
        {
            var0.readShort();
            var0.readByte();
            var0.readShort();
            int[] var10000 = entitySpeeds;
            var10000[var3 * 8 + 0] = (int)var0.readShort();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 1] = var0.readByte();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 2] = var0.readByte();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 3] = var0.readByte();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 4] = var0.readByte();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 5] = var0.readByte();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 6] = var0.readByte();
            var10000 = entitySpeeds;
            var10000[var3 * 8 + 7] = var0.readByte();
            byte var4 = var0.readByte();
            blockData[var3] = new int[var4 * 18];

            int var6;
            for(var6 = 0; var6 < var4; ++var6)
            {
                blockData[var3][var6 * 18 + 0] = (int)(var0.readByte() * 100 / 100);
                blockData[var3][var6 * 18 + 1] = (int)(var0.readByte() * 100 / 100);
                blockData[var3][var6 * 18 + 5] = (int)(var0.readByte() * 100 / 100);
                blockData[var3][var6 * 18 + 6] = (int)(var0.readByte() * 100 / 100);
                blockData[var3][var6 * 18 + 7] = (int)var0.readShort();
                blockData[var3][var6 * 18 + 8] = blockData[var3][var6 * 18 + 7];
                // count of the three values present (non-negative), packed into the top byte
                byte var7 = 0;
                byte var9;
                if((var9 = var0.readByte()) >= 0)
                {
                    var7 = 1;
                }

                byte var8;
                if((var8 = var0.readByte()) >= 0)
                {
                    ++var7;
                }

                byte var10;
                if((var10 = var0.readByte()) >= 0)
                {
                    ++var7;
                }

                blockData[var3][var6 * 18 + 9] = var7 << 24 | var10 << 16 & 16711680 | var8 << 8 & '\uff00' | var9 & 255;
                blockData[var3][var6 * 18 + 10] = (int)(var0.readByte() * 100 / 100);
                blockData[var3][var6 * 18 + 11] = (int)(var0.readByte() * 100 / 100);
                blockData[var3][var6 * 18 + 12] = var0.readByte();
                blockData[var3][var6 * 18 + 13] = var0.readByte();
                blockData[var3][var6 * 18 + 14] = 1 << var0.readByte();
                if(var0.readByte() == 1)
                {
                    blockData[var3][var6 * 18 + 14] |= 8;
                }

                blockData[var3][var6 * 18 + 16] = blockData[var3][var6 * 18 + 14];
                blockData[var3][var6 * 18 + 17] = blockData[var3][var6 * 18 + 9];
                blockData[var3][var6 * 18 + 3] = -1;
                blockData[var3][var6 * 18 + 4] = -1;
                if(GameCanvas.playerState[16] == 1)
                {
                    blockData[var3][var6 * 18 + 7] = blockData[var3][var6 * 18 + 7] * 150 / 100;
                }
            }

            byte var11 = var0.readByte();
            entityRoutes[var3] = new int[5 * var11];

            for(var6 = 0; var6 < var11; ++var6)
            {
                entityRoutes[var3][var6 * 5 + 0] = (int)(var0.readByte() * 100 / 100);
                entityRoutes[var3][var6 * 5 + 1] = (int)(var0.readByte() * 100 / 100);
                entityRoutes[var3][var6 * 5 + 2] = var0.readByte();
                entityRoutes[var3][var6 * 5 + 3] = var0.readByte();
                entityRoutes[var3][var6 * 5 + 4] = var0.readByte();
            }
        }


    }


    private static void setLevel(int var0)
    {
        levelIndex = var0;
        // the last template slot is reserved for the level's special entity
        int var1 = GameCanvas.templateData.length - 17;
        GameCanvas.templateData[var1 + 0] = GameCanvas.entitySpeeds[var0 * 8 + 0];
        GameCanvas.templateData[var1 + 9] = GameCanvas.entitySpeeds[var0 * 8 + 1];
        GameCanvas.templateData[var1 + 3] = GameCanvas.entitySpeeds[var0 * 8 + 2];
        GameCanvas.templateData[var1 + 4] = GameCanvas.entitySpeeds[var0 * 8 + 3];
        GameCanvas.templateData[var1 + 5] = GameCanvas.entitySpeeds[var0 * 8 + 4];
        GameCanvas.templateData[var1 + 6] = GameCanvas.entitySpeeds[var0 * 8 + 5];
        GameCanvas.templateData[var1 + 7] = GameCanvas.entitySpeeds[var0 * 8 + 6];
        GameCanvas.templateData[var1 + 2] = 0;
        GameCanvas.templateData[var1 + 1] = 0;
        GameCanvas.templateData[var1 + 8] = 1;
        GameCanvas.templateData[var1 + 16] = GameCanvas.entitySpeeds[var0 * 8 + 7];
        GameUtil.entityFlags[GameCanvas.templateData[var1 + 0] * 11 + 9] = 1;

        int var2 = GameCanvas.blockData[GameCanvas.levelIndex].length / 18;

        for(int var3 = 0; var3 < var2; ++var3)
        {
            GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 7] = GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 8];
            GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 3] = -1;
            GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 4] = -1;
            GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 14] = GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 16];
            GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 9] = GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 17];
            if(GameCanvas.playerState[16] == 1)
            {
                GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 7] = GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 7] * 150 / 100;
            }
            if(GameCanvas.gameMode == 3) {
                GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 7] += GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 7] * (GameCanvas.cameraFollowY * 25) / 100;
            }
            GameUtil.entityFlags[GameCanvas.blockData[GameCanvas.levelIndex][var3 * 18 + 12] * 11 + 9] = 1;
        }

        var2 = (GameCanvas.templateData.length - 17) / 17;
        GameCanvas.entityPaths[var2] = GameCanvas.entityRoutes[GameCanvas.levelIndex];
        GameUtil.entityFlags[(60 + GameCanvas.levelIndex) * 11 + 9] = 1;
    }


    private static void readObjects(DataInputStream var0) throws IOException {
        short var1 = var0.readShort();
        if(GameCanvas.templateData == null)
        {
            short var2;
            GameCanvas.templateData = new int[((var2 = var0.readShort()) + 1) * 17];
            GameCanvas.entityPaths = new int[var2 + 1][];

            for(var1 = 0; var1 < var2; ++var1)
            {
                int var3 = (var1 + 1 - 1) * 17;
                GameCanvas.templateData[var3 + 0] = (int)var0.readShort() & '\uffff' | (short)var0.readByte() << 16 & -65536;

                for(int var4 = 1; var4 < 8; ++var4)
                {
                    GameCanvas.templateData[var3 + var4] = (int)var0.readByte();
                }

                GameCanvas.templateData[var3 + 8] = (int)var0.readShort();
                GameCanvas.templateData[var3 + 15] = (int)var0.readByte();
                GameCanvas.templateData[var3 + 12] = var0.readInt();
                GameCanvas.templateData[var3 + 13] = (int)var0.readShort();
                GameCanvas.templateData[var3 + 14] = (int)var0.readShort();
                GameCanvas.templateData[var3 + 13] &= -16711681;
                GameCanvas.templateData[var3 + 13] |= var0.readByte() << 16 & 16711680;
                byte var5;
                GameCanvas.entityPaths[var1] = new int[5 * (var5 = var0.readByte())];

                for(int var4 = 0; var4 < var5; ++var4)
                {
                    GameCanvas.entityPaths[var1][var4 * 5 + 0] = (int)(var0.readByte() * 100 / 100);
                    GameCanvas.entityPaths[var1][var4 * 5 + 1] = (int)(var0.readByte() * 100 / 100);
                    GameCanvas.entityPaths[var1][var4 * 5 + 2] = var0.readByte();
                }
                if(GameCanvas.playerState[16] == 1 && var3 > 2)
                {
                    GameCanvas.templateData[var3 + 8] = GameCanvas.templateData[var3 + 8] * 150 / 100;
                }
            }
        }
        else {
        	var0.skip(var1);
        }
    }

    private static void readLevel(DataInputStream var0, int var1) throws IOException{
        var0.readShort();
        short var3 = var0.readShort();

        for(int var4 = 0; var4 < var3; ++var4)
        {
            short var5= var0.readShort();
            if(var4 == var1)
            {
                GameCanvas.mapWidth = (int)var0.readShort();
                GameCanvas.mapHeight = (int)var0.readShort();
                byte var8= var0.readByte();
                GameCanvas.collisionMap = new int[GameCanvas.mapWidth * GameCanvas.mapHeight];
                GameCanvas.flags2[9] = 0;

                int var6;
                for(var6 = 0; var6 < var8; ++var6)
                {
                    readLayer(var0, var6, GameCanvas.collisionMap);
                }

                readTriggers(var0);
                byte var7 = var0.readByte();
                short var10 = var0.readShort();
                GameCanvas.flags2[0] = (var7 << 16) & -65536 | (int)var10 & '\uffff';
                GameCanvas.flags2[1] = (int)var0.readByte();
                GameCanvas.flags2[2] = (int)var0.readByte();
                GameCanvas.flags2[3] = (int)var0.readByte();
                GameCanvas.flags2[7] = (int)var0.readByte();
                GameCanvas.flags2[5] = (int)var0.readByte();
                GameCanvas.flags2[6] = (int)var0.readByte();
                GameCanvas.flags2[17] = (int)var0.readByte();
                GameCanvas.flags2[12] = (int)var0.readByte();
                GameCanvas.flags2[13] = (int)var0.readByte();
                GameCanvas.flags2[14] = (int)var0.readByte();
                GameCanvas.flags2[15] = (int)var0.readShort();
                var6 = (int)var0.readByte();
                GameCanvas.flags2[16] = (int)var0.readByte();
                GameCanvas.flags2[8] = 0;
                GameCanvas.flags2[4] = 0;
                if(var6 > 0)
                {
                    GameCanvas.flags2[8] |= 2048;
                }

                GameUtil.entityFlags[(byte)(GameCanvas.flags2[9] & 255) * 11 + 9] = 1;
                GameUtil.entityFlags[(byte)(GameCanvas.flags2[9] >> 8 & 255) * 11 + 9] = 1;
                GameCanvas.difficulty = 0;
                int var13 = GameCanvas.templateData.length / 17;

                int var11;
                for(var11 = 0; var11 < var13; ++var11)
                {
                    GameCanvas.templateData[var11 * 17 + 10] = 0;
                    GameCanvas.templateData[var11 * 17 + 11] = 0;
                }

                byte var9 = var0.readByte();

                for(var11 = 0; var11 < var9; ++var11)
                {
                    byte var12 = var0.readByte();
                    GameCanvas.templateData[var12 * 17 + 10] |= 1;
                    GameCanvas.templateData[var12 * 17 + 11] = (int)var0.readByte();
                    markObjectTiles(var12);
                    ++GameCanvas.difficulty;
                }
            }
            else
            {
                var0.skip((long)var5);
            }
        }
    }

    private static void readLayer(DataInputStream var0, int var1, int[] var2) throws IOException
    {
        byte var3 = var0.readByte();
        int[] var10000 = GameCanvas.flags2;
        var10000[9] |= (var3 & 255) << 8 * var1;
        byte var4;
        int var8;
        int var9;
        // 0 = raw rows, 1 = run-length encoded (negative count = run of empty cells)
        switch(var4 = var0.readByte())
        {
            case 0:
                for(var8 = 0; var8 < GameCanvas.mapHeight; ++var8)
                {
                    for(var9 = 0; var9 < GameCanvas.mapWidth; ++var9)
                    {
                        byte var5;
                        int var6 = ((var5 = var0.readByte()) & 255) << 8 * var1;
                        int var7 = var9 + (GameCanvas.mapHeight - var8 - 1) * GameCanvas.mapWidth;
                        var2[var7] |= var6;
                    }
                }

                return;
            case 1:
                var9 = 0;
                var8 = 0;

                while(var8 < GameCanvas.mapHeight)
                {
                    int var11;
                    if((var11 = (int)var0.readByte()) < 0)
                    {
                        while(++var11 <= 0)
                        {
                            var10000 = var2;
                            int var14 = var9 + (GameCanvas.mapHeight - var8 - 1) * GameCanvas.mapWidth;
                            var10000[var14] |= 255 << 8 * var1;
                            ++var9;
                            if(var9 >= GameCanvas.mapWidth)
                            {
                                var9 = 0;
                                ++var8;
                            }
                        }
                    }
                    else
                    {
                        while(--var11 >= 0)
                        {
                            byte var10;
                            int var12 = ((var10 = var0.readByte()) & 255) << 8 * var1;
                            int var13 = var9 + (GameCanvas.mapHeight - var8 - 1) * GameCanvas.mapWidth;
                            var2[var13] |= var12;
                            ++var9;
                            if(var9 >= GameCanvas.mapWidth)
                            {
                                var9 = 0;
                                ++var8;
                            }
                        }
                    }
                }

                return;
            default:
                throw new IOException();
        }
    }
    private static void readTextData(DataInputStream var0) throws IOException
    {
        short var1 = var0.readShort();
        short var2 = var0.readShort();
        if(levelData == null)
        {
            short var5 = var0.readShort();
            int var6 = 0;
            if(GameCanvas.levelData == null)
            {
                GameCanvas.levelData = new byte[var1][];
            }

            for(int var7 = 0; var7 < var5; ++var7)
            {
                byte var8= var0.readByte();
                if(var7 == 0)
                {
                    GameCanvas.layer0Count = (int)var8;
                } else if(var7 == 1) {
                    cursorX= (int)var8;
                } else if(var7 == 2) {
                	cursorY = (int)var8;
                }

                for(int var10 = 0; var10 < var8; ++var10)
                {
                    short var11= var0.readShort();
                    GameCanvas.levelData[var6] = new byte[var11];
                    var0.read(GameCanvas.levelData[var6], 0, (int)var11);
                    ++var6;
                }
            }
        }
        else
        {
        	var0.skip((long)var2);
        }
    }
    private static void readTriggers(DataInputStream var0) throws IOException{
        short var1;
        GameCanvas.itemTimers = new int[(var1 = var0.readShort()) * 5];

        for(int var2 = 0; var2 < var1; ++var2)
        {
            GameCanvas.itemTimers[var2 * 5 + 0] = (int)var0.readByte();
            GameCanvas.itemTimers[var2 * 5 + 1] = (int)var0.readByte();
            GameCanvas.itemTimers[var2 * 5 + 2] = GameCanvas.mapHeight - (int)var0.readByte() - 1;
            GameCanvas.itemTimers[var2 * 5 + 3] = (int)(var0.readByte() * 100 / 100);
            GameCanvas.itemTimers[var2 * 5 + 4] = (int)((var0.readByte() - 2) * 100 / 100);
        }
    }

    private static void updateFlags()
    {
        GameUtil.entityFlags[31] = 1;
        GameUtil.entityFlags[42] = 1;
        GameUtil.entityFlags[53] = 1;
        GameUtil.entityFlags[64] = 1;
        GameUtil.entityFlags[75] = 1;

        int var0;
        if(GameCanvas.gameMode == 3)
        {
            var0 = GameUtil.entities.length;
            while(--var0 >= 0) {
                if(GameUtil.entityFlags[var0 * 11 + 8] == 3)
                {
                    GameUtil.entityFlags[var0 * 11 + 9] = 1;
                }
            }

            GameUtil.entityFlags[669] = 1;
            GameUtil.entityFlags[680] = 1;
            GameUtil.entityFlags[691] = 1;
            GameUtil.entityFlags[702] = 1;
            GameUtil.entityFlags[713] = 1;
            GameUtil.entityFlags[724] = 1;
            GameUtil.entityFlags[735] = 1;
            GameUtil.entityFlags[746] = 1;
            GameUtil.entityFlags[86] = 1;
            GameUtil.entityFlags[97] = 1;
            var0 = GameUtil.entities.length;
            while(--var0 >= 0) {
                if(GameUtil.entityFlags[var0 * 11 + 8] == 4)
                {
                    GameUtil.entityFlags[var0 * 11 + 9] = 1;
                }
            }
        }
        else if(GameCanvas.gameMode == 2)
        {
            var0 = GameUtil.entities.length;
            while(--var0 >= 0) {
                if(GameUtil.entityFlags[var0 * 11 + 8] == 2)
                {
                    GameUtil.entityFlags[var0 * 11 + 9] = 1;
                }
            }

            GameUtil.entityFlags[86] = 7;
            var0 = GameUtil.entities.length;
            while(--var0 >= 0) {
                if(GameUtil.entityFlags[var0 * 11 + 8] == 4)
                {
                    GameUtil.entityFlags[var0 * 11 + 9] = 1;
                }
            }

            GameUtil.entityFlags[636] = 0;
            GameUtil.entityFlags[867] = 0;
            GameUtil.entityFlags[878] = 0;
            GameUtil.entityFlags[900] = 0;
            GameUtil.entityFlags[911] = 0;
            GameUtil.entityFlags[669] = 0;
            GameUtil.entityFlags[680] = 0;
            GameUtil.entityFlags[691] = 0;
            GameUtil.entityFlags[702] = 0;
            GameUtil.entityFlags[713] = 0;
            GameUtil.entityFlags[724] = 0;
            GameUtil.entityFlags[735] = 0;
            GameUtil.entityFlags[746] = 0;
        }

        GameUtil.entityFlags[1274] = 0;
        GameUtil.entityFlags[1285] = 0;
        GameUtil.entityFlags[1296] = 0;
        GameUtil.entityFlags[1340] = 0;
        GameUtil.entityFlags[1351] = 0;
        GameUtil.entityFlags[1362] = 0;
        GameUtil.entityFlags[1494] = 0;
        GameUtil.entityFlags[1516] = 0;
        GameUtil.entityFlags[1527] = 0;
        if(GameCanvas.gameMode == 1)
        {
            switch(GameCanvas.flags2[1])
            {
                case 1:
                    GameUtil.entityFlags[1285] = 1;
                    GameUtil.entityFlags[1494] = 1;
                    GameUtil.entityFlags[1516] = 1;
                    GameUtil.entityFlags[1527] = 1;
                    GameUtil.entityFlags[900] = 1;
                    GameUtil.entityFlags[911] = 1;
                    GameUtil.entityFlags[1098] = 1;
                    break;
                case 2:
                    GameUtil.entityFlags[1274] = 1;
                    break;
                case 3:
                    GameUtil.entityFlags[1296] = 1;
                    GameUtil.entityFlags[1494] = 1;
                    GameUtil.entityFlags[1527] = 1;
                    GameUtil.entityFlags[922] = 1;
                    break;
                case 4:
                    GameUtil.entityFlags[636] = 1;
                    GameUtil.entityFlags[867] = 1;
                    GameUtil.entityFlags[878] = 1;
            }
        }

        GameUtil.entityFlags[603] = 1;
        GameUtil.entityFlags[614] = 1;
        GameUtil.entityFlags[625] = 1;
        GameUtil.entityFlags[647] = 1;
        GameUtil.entityFlags[658] = 1;
        GameUtil.entityFlags[757] = 1;
        GameUtil.entityFlags[768] = 1;
        GameUtil.entityFlags[779] = 1;
        GameUtil.entityFlags[790] = 1;
        GameUtil.entityFlags[801] = 1;
        GameUtil.entityFlags[812] = 1;
        GameUtil.entityFlags[823] = 1;
        GameUtil.entityFlags[834] = 1;
        GameUtil.entityFlags[845] = 1;
        GameUtil.entityFlags[856] = 1;
        GameUtil.entityFlags[889] = 1;
        GameUtil.entityFlags[1065] = 1;
        GameUtil.entityFlags[1076] = 1;
        GameUtil.entityFlags[1087] = 1;
        if(GameCanvas.flags2[5] >= 0)
        {
            scanOpcodes(GameCanvas.flags2[5]);
        }

        if(GameCanvas.flags2[6] >= 0)
        {
            scanOpcodes(GameCanvas.flags2[6]);
        }

        if(GameCanvas.flags2[17] >= 0)
        {
            scanOpcodes(GameCanvas.flags2[17]);
        }

        if(GameCanvas.flags2[12] >= 0)
        {
            for(var0 = GameCanvas.flags2[12]; var0 <= GameCanvas.flags2[13]; ++var0)
            {
                scanOpcodes(var0);
            }
        }

        if(GameCanvas.itemTimers != null)
        {
            var0 = GameCanvas.itemTimers.length / 5;

            for(int var1 = 0; var1 < var0; ++var1)
            {
                int var2= GameCanvas.itemTimers[var1 * 5 + 0];
                GameUtil.entityFlags[GameCanvas.patrolTargets[var2 * 4 + 0] * 11 + 9] = 1;
            }
        }

    }

}
