import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameUtil engine;

    public static boolean paused = false;
    public static boolean loaded = false;
    public static boolean started = false;
    public static long lastFrameTime;
    public static boolean initialized = false;

    public static long cheatCode = 0L;

    public static int[] offset;
    public static int[] pointB;
    public static int[] bounds;
    public static int counter;
    public static int[] groupEntries;
    public static int[] flags2;
    public static int[] actorTable;
    public static int[] effectTable;
    public static int[] entities;
    public static int[] templateData;
    public static int[] playerState;
    public static int[][] blockData;
    public static int levelIndex;
    public static int cameraX2;
    public static int cameraY;
    /** Head of the depth-sorted object list; entries pack the index in the low 16 bits and the type in the high 16 bits. */
    public static int cursor;

    /** Sets flag bits in field 9 of the tiles covered by the object template alieninfoindex. */
    private static void markObjectTiles(int alieninfoindex) {
        short num = (short)(templateData[alieninfoindex * 17 + 0] & 0xffff);
        int flag = 1 << ((short)((templateData[alieninfoindex * 17 + 0] & 0xFFFF0000L) >> 16) % 3);
        GameUtil.g[num * 11 + 9] |= flag;

        int[] spos = new int[7];

        int tmp = templateData[alieninfoindex * 17 + 12];
        spos[0] = tmp & 0xff;
        spos[1] = (tmp >> 8) & 0xff;
        spos[2] = (tmp >> 16) & 0xff;
        spos[3] = (tmp >> 24) & 0xff;
        tmp = templateData[alieninfoindex * 17 + 13];
        spos[4] = tmp & 0xff;
        spos[5] = (tmp >> 8) & 0xff;
        spos[6] = (tmp >> 16) & 0xff;

        for(int i = 0; i < 7; i++) {
            setSubTileFlags((byte) spos[i], num, flag);
        }
        if (templateData[alieninfoindex * 17 + 15] >= 0) {
            int alieninfoindex2 = templateData[alieninfoindex * 17 + 15];
            int len = blockData[alieninfoindex2].length / 18;
            for (int j = 0; j < len; j++) {
                GameUtil.g[blockData[alieninfoindex2][j * 18 + 12] * 11 + 9] = 1;
            }
            GameUtil.g[(alieninfoindex2+60) * 11 + 9] = 1;
        }
    }

    /** ORs flag into field 9 of every tile of shape spos, offset from tile index. Negative shapes are skipped. */
    private static void setSubTileFlags(int spos, int index, int flag) {
        if (spos >= 0) {
            int index1 = GameUtil.j[spos * 2 + 1];
            for (int j = 0; j < GameUtil.i[index1].length; j++) {
                short arx = (short)((GameUtil.i[index1][j] & 0xFFFF0000L) >> 16);

                GameUtil.g[(index + arx) * 11 + 9] |= flag;
            }
        }
    }

    /** Sets the move target of object index_listidx beside the tile area of (num, spos) and starts action type. */
    private static void layoutObject(int index_listidx, int num, int spos, int manner,int height, int type) {
        computeBounds(num, spos, bounds);
        entities[index_listidx * 24 + 7] = bounds[0] + ((bounds[2] - bounds[0]) >> 1) + ((1024 * manner) / 100);
        entities[index_listidx * 24 + 8] = bounds[1] - ((1024 * height) / 100);

        if (manner > 0) {
            if (entities[index_listidx * 24 + 0] < bounds[0]) {
                entities[index_listidx * 24 + 7] = bounds[0] - ((1024 * manner) / 100);
            }
            else {
                entities[index_listidx * 24 + 7] = bounds[2] + ((1024 * manner) / 100);
            }
        }
        else {
            entities[index_listidx * 24 + 7] = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
        }

        if (height > 0) {
            if (entities[index_listidx * 24 + 1] < bounds[1]) {
                entities[index_listidx * 24 + 8] = bounds[3] - ((1024 * height) / 100);
            }
            else {
                entities[index_listidx * 24 + 8] = bounds[1] + ((1024 * height) / 100) + ((GameUtil.g[(short)(templateData[(entities[index_listidx * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32);
            }
        }
        else {
            entities[index_listidx * 24 + 8] = bounds[1];
        }

        entities[index_listidx * 24 + 21] |= 0x20;
        if (index_listidx == 0) {
            playerState[3] = (short)type & 0xffff | (short)type << 16 & 0xffff0000;
        }
        else {
            addActorTimer(0, type);
        }
    }

    /**
     * Scans the 20 object slots for the count-th one whose template equals map_num (kind 2)
     * or the template count (kind 1). Returns the last match or -1.
     */
    private static int findObjectSlot(int map_num, int kind, int count) {
        int retval = -1;
        switch(kind) {
            case 1:
                int len = templateData.length / 17;
                for (int i = 0; i < 20; i++) {
                    if (entities[i * 24 + 9] == len) {
                        retval = i;
                        count--;
                        if (count <= 0) {
                            break;
                        }
                    }
                }
                break;
            case 2:
                for(int i = 0; i < 20; i++) {
                    if (entities[i * 24 + 9] == map_num) {
                        retval = i;
                        count--;
                        if (count <= 0) {
                            break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        return retval;
    }

    /** Sets the move target of object obey beside the tile area of (spos, num); a negative offset keeps that axis. */
    private static void setObjectPosition(int obey, int arity, int spos, int num, int manner, int height) {
        computeBounds(spos, num, bounds);

        int x = 0, y = 0;
        switch(arity) {
            case 1:
            case 2:
                if (manner > 0) {
                    if (entities[obey * 24 + 0] < bounds[0]) {
                        x = bounds[0] - ((1024 * manner) / 100);
                    }
                    else {
                        x = bounds[2] + ((1024 * manner) / 100);
                    }
                }
                else {
                    x = bounds[0] + ((bounds[2] - bounds[0]) >> 1);
                }

                if (height > 0) {
                    if (entities[obey * 24 + 1] < bounds[1]) {
                        y = bounds[3] - ((1024 * height) / 100);
                    }
                    else {
                        y = bounds[1] + ((1024 * height) / 100) + ((GameUtil.g[(short)(templateData[(entities[obey * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32);
                    }
                }
                else {
                    y = bounds[1];
                }

                entities[obey * 24 + 7] = entities[obey * 24 + 0];
                entities[obey * 24 + 8] = entities[obey * 24 + 1];

                if (manner >= 0) {
                    entities[obey * 24 + 7] = x;
                }
                if (height >= 0) {
                    entities[obey * 24 + 8] = y;
                }

                entities[obey * 24 + 21] |= 0x20;

                break;
            default:
                break;
        }
    }

    /** Maps an angle in degrees to a frame index according to the direction count of tile index. */
    private static int getSectorIndex(int deg, int index) {
        switch (GameUtil.g[index * 11 + 2]) {
            case 0:
            case 1:
                return 0;
            case 2:
                if (deg > 90 && deg < 270) {
                    return 1;
                }
                else {
                    return 0;
                }
            case 3:
                return 1;
            case 4:
                if (deg > 45 && deg < 315) {
                    if (deg < 135) {
                        return 1;
                    }
                    else if (deg < 225) {
                        return 2;
                    }
                    else {
                        return 3;
                    }
                }
                else {
                    return 0;
                }
            case 7:
                if (deg >= 338) {
                    return 0;
                }
                else {
                    int tmp = (deg + 22) / 45;
                    if (tmp == 4) return 0;

                    if (tmp > 4) {
                        return tmp - 1;
                    }
                    else {
                        return tmp;
                    }
                }
            case 8:
                if (deg >= 338) {
                    return 0;
                }
                else
                {
                    return (deg + 22) / 45;
                }
            default:
                return 0;
        }
    }

    /** Picks a facing direction (0..7) from (x1,y1) toward (x2,y2) by comparing three probe points. */
    private static int computeHeading(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;

        int absx = Math.abs(dx);
        int absy = Math.abs(dy);
        offset[0] = x2;
        offset[1] = y2;
        if (absx > absy) {
            // East or West.
            if (x2 > x1) {
                // East.
                pointB[0] = x1 + 1450;
                pointB[1] = y1 - 1450;
                long cost5 = GameUtil.b(offset, pointB);
                pointB[0] = x1 + 1024;
                pointB[1] = y1;
                long cost6 = GameUtil.b(offset, pointB);
                pointB[0] = x1 + 1450;
                pointB[1] = y1 + 1450;
                long cost7 = GameUtil.b(offset, pointB);
                if (cost5 < cost6 && cost5 < cost7) {
                    return 1;
                }
                else if (cost7 < cost6) {
                    return 3;
                }
                else
                {
                    return 2;
                }
            }
            else {
                // West.
                pointB[0] = x1 - 1450;
                pointB[1] = y1 - 1450;
                long cost3 = GameUtil.b(offset, pointB);
                pointB[0] = x1 - 1024;
                pointB[1] = y1;
                long cost4 = GameUtil.b(offset, pointB);
                pointB[0] = x1 - 1450;
                pointB[1] = y1 + 1450;
                long cost5 = GameUtil.b(offset, pointB);
                if (cost3 < cost4 && cost3 < cost5) {
                    return 7;
                }
                else if (cost5 < cost4) {
                    return 5;
                }
                else
                {
                    return 6;
                }
            }
        }
        else {
            // South or North.
            if (y1 < y2) {
                // South.
                pointB[0] = x1 - 1450;
                pointB[1] = y1 - 1450;
                long cost1 = GameUtil.b(offset, pointB);
                pointB[0] = x1;
                pointB[1] = y1 - 1024;
                long cost2 = GameUtil.b(offset, pointB);
                pointB[0] = x1 + 1450;
                pointB[1] = y1 - 1450;
                long cost3 = GameUtil.b(offset, pointB);
                if (cost1 < cost2 && cost1 < cost3) {
                    return 7;
                }
                else if (cost3 < cost2) {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
            else {
                // North.
                pointB[0] = x1 - 1450;
                pointB[1] = y1 + 1450;
                long cost5 = GameUtil.b(offset, pointB);
                pointB[0] = x1;
                pointB[1] = y1 + 1024;
                long cost6 = GameUtil.b(offset, pointB);
                pointB[0] = x1 + 1450;
                pointB[1] = y1 + 1450;
                long cost7 = GameUtil.b(offset, pointB);
                if (cost5 < cost6 && cost5 < cost7) {
                    return 5;
                }
                else if (cost7 < cost5) {
                    return 3;
                }
                else
                {
                    return 4;
                }
            }
        }
    }

    /** Doubly-linked-list insert at its depth-sorted position, reading x/y/z from the table for the object type. */
    private static void linkObjectList(int index,int object_type) {
        int x = 0, y = 0, z = 0;
        switch (object_type)
        {
            case 1:
            case 2:
                x = entities[index * 24 + 0];
                y = entities[index * 24 + 1];
                z = entities[index * 24 + 2];
                break;

            case 3:
                x = actorTable[index * 9 + 0];
                y = actorTable[index * 9 + 1];
                z = actorTable[index * 9 + 2];
                break;
            case 4:
                x = effectTable[index * 15 + 0];
                y = effectTable[index * 15 + 1];
                z = effectTable[index * 15 + 2];
                break;
            case 5:
                x = blockData[levelIndex][index * 18 + 0];
                y = blockData[levelIndex][index * 18 + 1];
                z = blockData[levelIndex][index * 18 + 2];
                break;
        }

        int iter = cursor;
        int pre_iter = -1;
        int nxt_iter = -1;
        int xx = 0, yy = 0, zz = 0;
        if (iter != -1) {
            while (true) {
                short smallCur_arx1 = (short) ((iter & ~0xffff) >> 16);
                short smallCur_index1 = (short) (iter & 0xffff);
                switch (smallCur_arx1) {
                    case 1:
                    case 2:
                        xx = entities[smallCur_index1 * 24 + 0];
                        yy = entities[smallCur_index1 * 24 + 1];
                        zz = entities[smallCur_index1 * 24 + 2];
                        pre_iter = entities[smallCur_index1 * 24 + 4];
                        nxt_iter = entities[smallCur_index1 * 24 + 5];
                        break;
                    case 3:
                        xx = actorTable[smallCur_index1 * 9 + 0];
                        yy = actorTable[smallCur_index1 * 9 + 1];
                        zz = actorTable[smallCur_index1 * 9 + 2];
                        pre_iter = actorTable[smallCur_index1 * 9 + 4];
                        nxt_iter = actorTable[smallCur_index1 * 9 + 5];
                        break;
                    case 4:
                        xx = effectTable[smallCur_index1 * 15 + 0];
                        yy = effectTable[smallCur_index1 * 15 + 1];
                        zz = effectTable[smallCur_index1 * 15 + 2];
                        pre_iter = effectTable[smallCur_index1 * 15 + 4];
                        nxt_iter = effectTable[smallCur_index1 * 15 + 5];
                        break;
                    case 5:
                        xx = blockData[levelIndex][smallCur_index1 * 18 + 0];
                        yy = blockData[levelIndex][smallCur_index1 * 18 + 1];
                        zz = blockData[levelIndex][smallCur_index1 * 18 + 2];
                        pre_iter = blockData[levelIndex][smallCur_index1 * 18 + 3];
                        nxt_iter = blockData[levelIndex][smallCur_index1 * 18 + 4];
                        break;
                }
                iter=nxt_iter;
                if (zz <= z && (zz != z || yy >= y) && (zz != z || yy != y || xx >= x)) {
                    if (iter == -1) break;
                }
                else {
                    break;
                }
            }
            short pre_arx = (short) ((pre_iter & ~0xffff) >> 16);
            short pre_index = (short) (pre_iter & 0xffff);
            if(pre_iter == -1) {
                nxt_iter = cursor;
                cursor = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                if (nxt_iter != -1) {
                    short nxt_index = (short) (nxt_iter & 0xffff);
                    switch ((short) ((nxt_iter & ~0xffff) >> 16)) {
                        case 1:
                        case 2:
                            entities[nxt_index * 24 + 4] = cursor;
                            break;
                        case 3:
                            actorTable[nxt_index * 9 + 4] = cursor;
                            break;
                        case 4:
                            effectTable[nxt_index * 15 + 4] = cursor;
                            break;
                        case 5:
                            blockData[levelIndex][nxt_index * 18 + 3] = cursor;
                            break;
                    }
                }
            }
            else {
                switch (pre_arx)
                {
                    case 1:
                    case 2:
                        nxt_iter = entities[pre_index * 24 + 5];
                        entities[pre_index * 24 + 5] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                        break;
                    case 3:
                        nxt_iter = actorTable[pre_index * 9 + 5];
                        actorTable[pre_index * 9 + 5] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                        break;
                    case 4:
                        nxt_iter = effectTable[pre_index * 15 + 5];
                        effectTable[pre_index * 15 + 5] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                        break;
                    case 5:
                        nxt_iter = blockData[levelIndex][pre_index * 18 + 4];
                        blockData[levelIndex][pre_index * 18 + 4] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                        break;
                }
                if(nxt_iter != -1) {
                    short nxt_arx = (short) ((nxt_iter & ~0xffff) >> 16);
                    short nxt_index = (short) (nxt_iter & 0xffff);
                    switch (nxt_arx)
                    {
                        case 1:
                        case 2:
                            pre_iter = entities[nxt_index * 24 + 4];
                            entities[nxt_index * 24 + 4] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                            break;
                        case 3:
                            pre_iter = actorTable[nxt_index * 9 + 4];
                            actorTable[nxt_index * 9 + 4] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                            break;
                        case 4:
                            pre_iter = effectTable[nxt_index * 15 + 4];
                            effectTable[nxt_index * 15 + 4] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                            break;
                        case 5:
                            pre_iter = blockData[levelIndex][nxt_index * 18 + 3];
                            blockData[levelIndex][nxt_index * 18 + 3] = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
                            break;
                    }
                }
            }
        }
        else {
            cursor = (short)index & 0xffff | (short)object_type << 16 & 0xffff0000;
        }

        switch (object_type)
        {
            case 1:
            case 2:
                entities[index * 24 + 4] = pre_iter;
                entities[index * 24 + 5] = nxt_iter;
                break;
            case 3:
                actorTable[index * 9 + 4] = pre_iter;
                actorTable[index * 9 + 5] = nxt_iter;
                break;
            case 4:
                effectTable[index * 15 + 4] = pre_iter;
                effectTable[index * 15 + 5] = nxt_iter;
                break;
            case 5:
                blockData[levelIndex][index * 18 + 3] = pre_iter;
                blockData[levelIndex][index * 18 + 4] = nxt_iter;
                break;
        }
    }

    /** Doubly-linked-list remove with neighbor-pointer splice. */
    private static void unlinkObjectList(int index, int object_type) {
        int pre_iter = -1;
        int nxt_iter = -1;

        switch (object_type)
        {
            case 1:
            case 2:
                pre_iter = entities[index * 24 + 4];
                nxt_iter = entities[index * 24 + 5];
                entities[index * 24 + 4] = -1;
                entities[index * 24 + 5] = -1;
                break;

            case 3:
                pre_iter = actorTable[index * 9 + 4];
                nxt_iter = actorTable[index * 9 + 5];
                actorTable[index * 9 + 4] = -1;
                actorTable[index * 9 + 5] = -1;
                break;
            case 4:
                pre_iter = effectTable[index * 15 + 4];
                nxt_iter = effectTable[index * 15 + 5];
                effectTable[index * 15 + 4] = -1;
                effectTable[index * 15 + 5] = -1;
                break;
            case 5:
                pre_iter = blockData[levelIndex][index * 18 + 3];
                nxt_iter = blockData[levelIndex][index * 18 + 4];
                blockData[levelIndex][index * 18 + 3] = -1;
                blockData[levelIndex][index * 18 + 4] = -1;
                break;
        }

        int pre_arx = -1;
        int pre_index = -1;
        int nxt_arx = -1;
        int nxt_index = -1;

        if(pre_iter == -1 && nxt_iter == -1) {
            // no previous and no next entry
            return;
        }

        if (pre_iter != -1) {
            pre_arx = (short) ((pre_iter & ~0xffff) >> 16);
            pre_index = (short) (pre_iter & 0xffff);

            switch (pre_arx)
            {
                case 1:
                case 2:
                    entities[pre_index * 24 + 5] = nxt_iter;
                    break;
                case 3:
                    actorTable[pre_index * 9 + 5] = nxt_iter;
                    break;
                case 4:
                    effectTable[pre_index * 15 + 5] = nxt_iter;
                    break;
                case 5:
                    blockData[levelIndex][pre_index * 18 + 4] = nxt_iter;
                    break;
            }
        }
        else {
            cursor = nxt_iter;
        }

        if (nxt_iter != -1) {
            nxt_arx = (short) ((nxt_iter & ~0xffff) >> 16);
            nxt_index = (short) (nxt_iter & 0xffff);

            switch (nxt_arx)
            {
                case 1:
                case 2:
                    entities[nxt_index * 24 + 4] = pre_iter;
                    break;
                case 3:
                    actorTable[nxt_index * 9 + 4] = pre_iter;
                    break;
                case 4:
                    effectTable[nxt_index * 15 + 4] = pre_iter;
                    break;
                case 5:
                    blockData[levelIndex][nxt_index * 18 + 3] =pre_iter;
                    break;
            }
        }
    }

    /** Spawns an object of the given type: mode 2 places a unit at tile spos, mode 4 at the group's tile area. */
    private static void spawnEntity(int type, int mode, int spos, int card) {
        int flag, objNameid, num;

        switch(mode) {
            case 1:
                break;
            case 2:
                flag = 0x5000;
                if ((flags2[8] & 0x03) == 0) {
                    flag = -1;
                }
                objNameid = spawnUnitOfType(type, spos, card, flag);
                if (objNameid >= 0) {
                    entities[objNameid * 24 + 21] |= 0x0010;
                }
                break;
            case 4:
                num = groupEntries[(type - 1) * 5 + 2];
                layoutSlots(spos, GameUtil.g[num * 11 + 4], GameUtil.g[num * 11 + 5], bounds);
                int subtype = -1;
                int arg = -1;
                if (type == 2) {
                    subtype = 140;
                    arg = 4;
                }
                spawnUnit((bounds[0] << 10) / 32 + cameraX2, (bounds[1] << 10) / 32 + cameraY, type, -1, card, 1, subtype, 5, arg);
                break;
        }
    }

}
