import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameUtil engine;
    public static boolean initialized = false;
    public static boolean paused = false;
    public static boolean loaded = false;
    public static long startTime;
    public static boolean started = false;
    public static long lastFrameTime = 0L;
    public static boolean dirty = false;
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static int[] intBuffer;
    public static Font[] fonts;
    public static long lastTick = 0L;
    public static long timestamp = -1L;
    public static Image background = null;
    public static int speed = 1;
    public static int frameDelay = 300;
    public static int selectedIndex = -1;
    public static byte[] byteBuffer;
    public static int[] offset; // 자식들 이동 위치 조절
    public static boolean bossSpawned;
    public static int difficulty;
    public static boolean followLeader;
    public static boolean powerActive;
    public static int itemCount;
    public static byte[] itemCounts;
    public static int[][] waveTable;
    public static int activeUnit;
    public static int[] bounds;
    public static int[] flags2;
    public static int[] entities;
    public static int[] templateData;
    public static int[][] entityPaths;
    public static int[] playerState;
    public static int[] templateSpawnTable;
    public static int[][] blockData;
    public static int playerIndex;
    public static int slotCount2;
    public static int levelIndex;
    public static int cameraFollowX;
    public static int cameraFollowY;
    public static int mapWidth;
    public static int cameraY;
    public static int actorCount;
    public static int frameCounter;
    public static int gameMode;

    /**
     * 적 소환
     */
    private static int spawnUnit() {
        int nullentity1 = -1;
        // 비어있는 인덱스 구하기
        for (int i = 1; i < 20; ++i) {
            if (entities[i * 24 + 9] == 0) {
                nullentity1 = i;
                break;
            }
        }
        if (nullentity1 >= 0) {
            // index 랜덤으로 고르기
            int randNum = GameUtil.random(difficulty) + 1;
            int type = -1;
            int count = 0;
            for (int i = 0; i < templateData.length; i += 17) {
                if ((templateData[i + 10] & 1) == 1 && ++count == randNum) {
                    type = i / 17;
                    break;
                }
            }
            if (type == -1) {
                return -1;
            }
            clearEntity(nullentity1);
            // index 넣기
            entities[nullentity1 * 24 + 9] = type + 1;
            // 이동 위치 초기화
            int t = moveEntity(nullentity1, 3);
            entities[nullentity1 * 24 + 11] = templateData[(entities[nullentity1 * 24 + 9] - 1) * 17 + 8];
            entities[nullentity1 * 24 + 21] = 4 | t;
            // 점수 넣기
            entities[nullentity1 * 24 + 14] = (short) (byte) (templateData[(entities[nullentity1 * 24 + 9] - 1) * 17 + 12] & 0xff) & 0xffff;
            // 유닛 타입 초기화
            entities[nullentity1 * 24 + 2] = 15;
            // 리스트 링크
            entities[nullentity1 * 24 + 3] = 2;
            linkObjectList(nullentity1, 2);

            // 속도 지정
            int speed = templateData[(entities[nullentity1 * 24 + 9] - 1) * 17 + 7];
            entities[nullentity1 * 24 + 10] = speed;

            // 스폰율 확률
            int rateType = templateData[(entities[nullentity1 * 24 + 9] - 1) * 17 + 11];
            int rate = 0;
            if (rateType == 0) {
                rate = 0;
            }
            else if (rateType == 1) {
                rate = 30;
            }
            else if (rateType == 2) {
                rate = 60;
            }
            else if (rateType == 3) {
                rate = 80;
            }
            else {
                rate = 100;
            }
            int num = GameUtil.random(rate);

            // 몇 개 더 소환해야되나
            int maxHead = 0;
            if (bossSpawned == false) {
                if (num < 30) {
                    maxHead = 1;
                }
                else if (num < 60) {
                    maxHead = 2;
                }
                else if (num < 80) {
                    maxHead = 3;
                }
                else if (num < 90) {
                    maxHead = 4;
                }
            }

            if (maxHead > rateType) {
                maxHead = rateType;
            }

            if (flags2[1] == 4 && templateData[(entities[nullentity1 * 24 + 9] - 1) * 17 + 15] < 0) {
                maxHead = 4;
            }

            int head = 0;
            if (maxHead > 0) {
                int num2 = GameUtil.random(100);
                if (num2 < 50) {
                    head = 1;
                }
                else if (num2 < 80) {
                    head = 2;
                }
                else {
                    head = 3;
                }

                entities[nullentity1 * 24 + 20] = (short) head & 0xffff | (short) nullentity1 << 16 & ~0xffff;

                for (int j = 0; j <= maxHead; ++j) {
                    // 빈 슬롯 조사
                    int nullentity2 = -1;
                    for (int i = 1; i < 20; ++i) {
                        if (entities[i * 24 + 9] == 0) {
                            nullentity2 = i;
                            break;
                        }
                    }
                    if (nullentity2 <= 0) {
                        break;
                    }
                    clearEntity(nullentity2);
                    // 머리 위치 가져오기
                    int headX = entities[nullentity1 * 24 + 0];
                    int headY = entities[nullentity1 * 24 + 1];
                    // 회전 보정 지정
                    int x = 0;
                    int y = 0;
                    int ang = 1;
                    if ((short) (entities[nullentity1 * 24 + 6] & 0xffff) < 180) {
                        ang = -1;
                    }
                    // 사이즈 구하기 혹은 지름
                    int w = (GameUtil.spriteInfo[(short) (templateData[(entities[nullentity1 * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 4]
                            + (GameUtil.spriteInfo[26] >> 1 >> 1) << 10) / 32;
                    // 타입에 따른 지형 설정
                    switch (head) {
                        case 1:
                            x = (j + 1) * w;
                            y = ((j + 1) * (GameUtil.spriteInfo[26] >> 1 >> 1) << 10) / 32 * ang;
                            break;
                        case 2:
                            x = ((j + 1) * (GameUtil.spriteInfo[26] >> 1 >> 1) << 10) / 32 * ang;
                            y = (j + 1) * w;
                            break;
                        case 3:
                            if (j == 0 && maxHead != 2) {
                                x = w;
                                y = 0;
                            }
                            if (j == 0 && maxHead == 2) {
                                x = -(w >> 1);
                                y = w;
                            }
                            if (j == 1) {
                                y = w;
                                if (maxHead == 2) {
                                    x = w >> 1;
                                }
                                else if (maxHead == 3) {
                                    x = w;
                                }
                                else if (maxHead == 4) {
                                    x = 3 * w >> 1;
                                }
                            }
                            if (j == 2) {
                                y = w;
                                if (maxHead == 3) {
                                    x = 0;
                                }
                                else if (maxHead == 4) {
                                    x = -(w >> 1);
                                }
                            }
                            if (j == 3) {
                                x = w >> 1;
                                y = 2 * w;
                            }
                            break;
                        default:
                            break;
                    }

                    // 잇기
                    rotateOffset(x, y, (short) (entities[nullentity1 * 24 + 6] & 0xffff), offset);
                    entities[nullentity2 * 24 + 9] = entities[nullentity1 * 24 + 9];
                    entities[nullentity2 * 24 + 0] = headX + offset[0];
                    entities[nullentity2 * 24 + 1] = headY + offset[1];
                    entities[nullentity2 * 24 + 21] = entities[nullentity1 * 24 + 21];
                    entities[nullentity2 * 24 + 10] = entities[nullentity1 * 24 + 10];
                    entities[nullentity2 * 24 + 11] = entities[nullentity1 * 24 + 11];
                    entities[nullentity2 * 24 + 20] = entities[nullentity1 * 24 + 20];
                    entities[nullentity2 * 24 + 6] = entities[nullentity1 * 24 + 6];
                    entities[nullentity2 * 24 + 14] = (short) (byte) (templateData[(entities[nullentity2 * 24 + 9] - 1) * 17 + 12] & 0xff) & 0xffff;
                    entities[nullentity2 * 24 + 2] = 15;
                    entities[nullentity2 * 24 + 3] = 2;
                    linkObjectList(nullentity2, 2);
                }
            }

            if (flags2[1] == 2) {
                flags2[3] -= (maxHead + 1);
            }
        }
        return nullentity1;
    }

    private static void killUnit(int i) {
        if (flags2[4] == i && flags2[1] == 2) {
            flags2[4] = -1;
        }

        // 플레이어 유닛이 죽었다면
        if ((entities[i * 24 + 21] & 8) == 8) {
            if (gameMode == 3) {
                // 부활 기회가 남아 있다면 사용
                if ((entities[playerIndex * 24 + 21] & 0x2000000) == 0) {
                    entities[playerIndex * 24 + 21] |= 0x2000000;
                    entities[playerIndex * 24 + 10] = templateData[(entities[playerIndex * 24 + 9] - 1) * 17 + 7];

                    if (isUnitOnScreen(i, 1) == false) {
                        // 화면 가까이 이동
                        moveEntity(playerIndex, 256);
                    }
                    // 이동 명령 타겟 재설정
                    setTargetMode(3);
                    return;
                }
                else {
                    GameUtil.playSound(4);

                    playerState[1]++;
                    updateProgress();

                    // 리스트 해제
                    unlinkObjectList(i, 2);

                    // 블록도 해제
                    int l = (blockData[levelIndex].length / 18);
                    for (int b = 0; b < l; ++b) {
                        unlinkObjectList(b, 5);
                    }

                    // 생명체 초기화
                    playerIndex = -1;
                    entities[i * 24 + 11] = 0;
                    entities[i * 24 + 9] = 0;
                    entities[i * 24 + 21] = 0;

                    cameraFollowX++;

                    // 다음 웨이브로 진행
                    if (playerState[2] < waveTable.length - 1) {
                        playerState[2]++;
                        playerState[4] = waveTable[playerState[2]][1];
                    }

                    // 한바퀴 돌면 증가
                    if (cameraFollowX >= (templateSpawnTable.length / 8)) {
                        cameraFollowX = 0;
                        cameraFollowY++;
                    }
                    return;
                }
            }

            if (isUnitOnScreen(i, 1) == false) {
                // 화면 가까이 이동
                moveEntity(playerIndex, 256);
            }

            selectUnit(i);
            endLevel(true);

            entities[i * 24 + 10] = 0x00005000;
            entities[i * 24 + 21] |= 0x10;

            playerState[1]++;
        }
        else {
            // 리스트 해제
            unlinkObjectList(i, 2);

            entities[i * 24 + 9] = 0;
            entities[i * 24 + 21] = 0;
        }
    }

    private static int spawnMissile(int y, boolean parent) {
        int nullentity = -1;
        // 갯수 제한
        if (actorCount < 4) {
            int newPos = actorCount;
            int max = actorCount;
            for (int i = 1; i < 20; ++i) {
                if (entities[i * 24 + 9] == 0 && nullentity == -1) {
                    nullentity = i;
                }
                // 최소 순번 탐지
                if ((entities[i * 24 + 21] & 2) == 2 && entities[i * 24 + 17] < max) {
                    max = entities[i * 24 + 17];
                }
            }
            // 앞쪽에 빈 순번이 있으면 그 순번 사용
            if (max - 1 >= 0) {
                newPos = max - 1;
            }
            // 초기 세팅
            if (nullentity >= 0) {
                clearEntity(nullentity);
                entities[nullentity * 24 + 9] = 2;
                entities[nullentity * 24 + 21] |= 2;
                entities[nullentity * 24 + 17] = newPos; // 순번 지정
                entities[nullentity * 24 + 11] = templateData[(entities[nullentity * 24 + 9] - 1) * 17 + 8];
                actorCount++;

                if (parent == false) {
                    // 위치 재조정
                    resetPosition(nullentity);
                }
                else {
                    int offsetY = (newPos / 2 + 1) * 256;
                    int locY = (entities[1] - offsetY);
                    if (newPos > 1) {
                        locY -= (GameUtil.spriteInfo[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32;
                    }
                    entities[nullentity * 24 + 1] = locY;

                    // 아이템 사용 횟수 차감
                    if (itemCounts[8] > 0) {
                        itemCounts[8]--;
                        itemCount--;
                        if (itemCount <= 0) {
                            powerActive = false;
                        }
                    }
                }

                // 목표 설정
                if (y == -1) {
                    entities[nullentity * 24 + 10] = templateData[(entities[nullentity * 24 + 9] - 1) * 17 + 7];
                }
                else {
                    entities[nullentity * 24 + 10] = y;
                }

                // 유닛 타입 초기화
                entities[nullentity * 24 + 2] = 15;
                entities[nullentity * 24 + 3] = 2;
                // 리스트 재결합
                linkObjectList(nullentity, 2);
                // 미사일 회전
                entities[nullentity * 24 + 22] &= ~0xffff;
                entities[nullentity * 24 + 22] |= (short) GameUtil.randomRange(0, 360) & 0xffff;

                entities[nullentity * 24 + 23] &= ~0xffff;
                entities[nullentity * 24 + 23] |= (short) GameUtil.randomRange(0, 360) & 0xffff;
            }
        }
        return nullentity;
    }

    private static void releaseUnit(int i) {
        // 리스트 해제
        unlinkObjectList(i, 2);

        if (itemCounts[10] > 0) {
            itemCounts[10]--;
            itemCount--;
            if (itemCount <= 0) {
                powerActive = false;
            }
        }

        entities[i * 24 + 9] = 0;
        entities[i * 24 + 21] = 0;
        actorCount--;
    }

    private static void updateUnit2(int i) {
        // 체력이 없어졌으면 파괴
        if (entities[i * 24 + 11] <= 0 && (flags2[8] & 3) == 0) {
            actorCount--;
            setEntityState(i, 2, templateData[(entities[i * 24 + 9] - 1) * 17 + 7] << 1);
            entities[i * 24 + 21] |= 0x8000000;
            return;
        }

        // 4프레임마다 탄 발사
        boolean bossTurn = entities[16] > 0 ? true : false;
        if (bossTurn & frameCounter % 4 == 0) {
            // 타입의 인덱스 구하기
            int index = (entities[i * 24 + 9] - 1);
            // 발사 지점 갯수 구하기
            int entityNum = entityPaths[index].length / 5;
            // 현재 유닛 영역 구하기
            computeBounds(i, 2, bounds);
            for (int j = 0; j < entityNum; ++j) {
                // 레벨별로 해금이 되어 있는 지점만 대응
                if ((entityPaths[index][j * 5 + 2] >> templateData[(entities[i * 24 + 9] - 1) * 17 + 2] - 1 & 1) == 1) {
                    int locX = bounds[0] + (bounds[2] - bounds[0] >> 1) + (entityPaths[index][j * 5 + 0] << 10) / 32;
                    int locY = bounds[1] + (bounds[3] - bounds[1] >> 1) - (entityPaths[index][j * 5 + 1] << 10) / 32;

                    int entityType = (byte) (templateData[(entities[i * 24 + 9] - 1) * 17 + 14] & 0xff);

                    spawnBullet(locX, locY, entityType, 0, (short) ((entities[i * 24 + 6] & ~0xffff) >> 16), 1, -1, entities[i * 24 + 2] - 1, -1);
                }
            }
        }

        // 추적 모드 처리
        if ((entities[i * 24 + 21] & 0x20) == 32) {
            updateUnit(i);
        }
        else {
            // 등록된 순번 가져오기
            int entityOrder = entities[i * 24 + 17];
            int temp = entities[i * 24 + 1];
            if ((short) (entities[13] & 0xffff) == 0) {
                // 순번을 2로 나눈 후 +1을 하고 256을 곱한다.
                int offsetY = (entityOrder / 2 + 1) * 256;
                // 나오는 값을 기준 유닛 y값에서 뺀다.
                int locY = (entities[1] - offsetY);
                // 만약 순번이 1보다 크다면 높이만큼 더 뺀다.
                if (entityOrder > 1) {
                    locY -= (GameUtil.spriteInfo[(short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32;
                }
                // 이동 속도 패러미터 구하기
                int speed = templateData[(entities[i * 24 + 9] - 1) * 17 + 7];
                if (temp < locY) {
                    // 목표를 넘어서면 목표값으로 고정
                    if ((temp += computeDelay(speed)) > locY) {
                        temp = locY;
                        if ((entities[i * 24 + 21] & 0x80) == 128) {
                            entities[i * 24 + 21] -= 128;

                            if (itemCounts[8] > 0) {
                                itemCounts[8]--;
                                itemCount--;
                                if (itemCount <= 0) {
                                    powerActive = false;
                                }
                            }
                        }
                    }
                }
                // 목표값보다 아래에 있는 경우
                else if (temp > locY && (temp -= computeDelay(speed)) < locY) {
                    temp = locY;
                    if ((entities[i * 24 + 21] & 0x80) == 128) {
                        entities[i * 24 + 21] -= 128;

                        if (itemCounts[8] > 0) {
                            itemCounts[8]--;
                            itemCount--;
                            if (itemCount <= 0) {
                                powerActive = false;
                            }
                        }
                    }
                }
            }

            // 결과값 대입
            entities[i * 24 + 1] = temp;
            // 기준 유닛을 따라가야하는 옵션이라면 (너비 체크)
            if (followLeader) {
                short s1 = (short) (templateData[(entities[9] - 1) * 17 + 0] & 0xffff);
                short s2 = (short) (templateData[(entities[i * 24 + 9] - 1) * 17 + 0] & 0xffff);
                int w = (GameUtil.spriteInfo[s1 * 11 + 4] + GameUtil.spriteInfo[s2 * 11 + 4] + (GameUtil.spriteInfo[26] >> 1) >> 1 << 10) / 32;

                // 순번이 짝수 일 경우
                if (entityOrder % 2 == 0) {
                    if (entityOrder > 1) {
                        entities[i * 24 + 0] = entities[0] + (w >> 1);
                    }
                    else {
                        entities[i * 24 + 0] = entities[0] + w * ((entityOrder >> 1) + 1);
                    }
                }
                // 홀수 일 경우
                else {
                    if (entityOrder > 1) {
                        entities[i * 24 + 0] = entities[0] - (w >> 1);
                    }
                    else {
                        entities[i * 24 + 0] = entities[0] - w * ((entityOrder >> 1) + 1);
                    }
                }
            }
            wobbleAngles(i);
        }

        // 흔들림 이펙트
        if ((entities[i * 24 + 21] & 0x40000) == 262144) {
            entities[i * 24 + 21] -= 262144;
            if (frameCounter % 2 == 0) {
                entities[i * 24 + 0] += (GameUtil.randomRange(-5, 5) << 10) / 32;
                entities[i * 24 + 1] += (GameUtil.randomRange(-5, 5) << 10) / 32;
            }
        }
    }

    private static void wobbleAngles(int i) {
        short ang = (short) (entities[i * 24 + 23] & 0xffff);
        int r = GameUtil.sin(ang) >> 1;
        int next = ang + GameUtil.randomRange(5, 15);
        if (next >= 360) {
            next -= 360;
        }
        entities[i * 24 + 23] &= ~0xffff;
        entities[i * 24 + 23] |= (short) next & 0xffff;
        entities[i * 24 + 23] &= 0xffff;
        entities[i * 24 + 23] |= (short) r << 16 & ~0xffff;

        ang = (short) (entities[i * 24 + 22] & 0xffff);
        r = GameUtil.cos(ang) >> 1;
        next = ang + GameUtil.randomRange(5, 15);
        if (next >= 360) {
            next -= 360;
        }
        entities[i * 24 + 22] &= ~0xffff;
        entities[i * 24 + 22] |= (short) next & 0xffff;
        entities[i * 24 + 22] &= 0xffff;
        entities[i * 24 + 22] |= (short) r << 16 & ~0xffff;
    }

    private static void resetFlaggedUnits() {
        for (int i = 1; i < 20; ++i) {
            boolean chiemthanh = flags2[1] == 2 && i == flags2[4];
            if ((entities[i * 24 + 21] & 2) == 2 || chiemthanh) {
                resetPosition(i);
            }
        }
    }

    private static void resetPosition(int i) {
        entities[i * 24 + 1] = cameraY - 1024;
        entities[i * 24 + 6] = 0;
    }

    private static int findSlotByKey(int i) {
        for (int j = 1; j < 20; ++j) {
            if ((entities[j * 24 + 21] & 2) == 2 && entities[j * 24 + 17] == i) {
                return j;
            }
        }
        return -1;
    }

    private static void spawnAt(int y, int flags, boolean nostart) {
        // 이미 플레이어 슬롯이 있는지
        boolean reused = true;
        if (playerIndex == -1) {
            playerIndex = findFreeEntitySlot();
            reused = false;
        }

        if (playerIndex >= 0) {
            bossSpawned = true;
            slotCount2 = templateData.length / 17;
            if (!reused) {
                // 유닛 초기 설정
                clearEntity(playerIndex);
            }
            entities[playerIndex * 24 + 21] = 8;
            entities[playerIndex * 24 + 9] = slotCount2;
            entities[playerIndex * 24 + 11] = 1;
            entities[playerIndex * 24 + 10] = templateData[(entities[playerIndex * 24 + 9] - 1) * 17 + 7];
            // 스폰 설정
            moveEntity(playerIndex, y);
            // 회전값 부여
            entities[playerIndex * 24 + 6] = (short) flags & 0xffff | (short) flags << 16 & ~0xffff;
            // 유닛 타입 초기화
            entities[playerIndex * 24 + 2] = 10;
            entities[playerIndex * 24 + 3] = 1;
            // 새 슬롯일 경우
            if (!reused) {
                // 리스트 재결합
                linkObjectList(playerIndex, 1);
                // 블록 초기화
                int l = (blockData[levelIndex].length / 18);
                for (int b = 0; b < l; ++b) {
                    if ((blockData[levelIndex][b * 18 + 14] & 8) == 8) {
                        blockData[levelIndex][b * 18 + 2] = 8;
                    } else {
                        blockData[levelIndex][b * 18 + 2] = 12;
                    }
                    blockData[levelIndex][b * 18 + 3] = -1;
                    blockData[levelIndex][b * 18 + 4] = -1;
                    linkObjectList(b, 5);
                }
            }
            if (nostart) {
                entities[playerIndex * 24 + 21] |= 0x10;
                addActorTimer(playerIndex, 0x00005000);
                return;
            }
            tryAutoAttack(playerIndex);
        }
    }

    private static void setTargetMode(int targetSelectionMode) {
        // 선택중이던 유닛이 플레이어라면 초기화
        if (activeUnit == playerIndex) {
            selectUnit(-1);
        }

        switch (targetSelectionMode) {
            // 왼쪽으로 이동
            case 0:
                entities[playerIndex * 24 + 7] = -4096;
                entities[playerIndex * 24 + 8] = entities[playerIndex * 24 + 1];
                entities[playerIndex * 24 + 21] |= 0x30020;
                return;
            // 오른쪽으로 이동
            case 1:
                entities[playerIndex * 24 + 7] = mapWidth * 1024 + 4096;
                entities[playerIndex * 24 + 8] = entities[playerIndex * 24 + 1];
                entities[playerIndex * 24 + 21] |= 0x30020;
                return;
            // 위쪽으로 이동
            case 2:
                entities[playerIndex * 24 + 7] = entities[playerIndex * 24 + 0];
                entities[playerIndex * 24 + 8] = cameraY - 1024;
                entities[playerIndex * 24 + 21] |= 0x30020;
                return;
            // 아래쪽으로 이동
            case 3:
                entities[playerIndex * 24 + 7] = entities[playerIndex * 24 + 0];
                // 아래쪽은 화면 높이와 플레이어 이미지 높이를 더해야한다.
                entities[playerIndex * 24 + 8] = cameraY
                        + (screenHeight + GameUtil.spriteInfo[(short) (templateData[(entities[playerIndex * 24 + 9] - 1) * 17 + 0] & 0xffff) * 11 + 5] << 10) / 32 + 1024;
                // 화면 높이의 절반을 더한다.
                entities[playerIndex * 24 + 8] += (screenHeight << 10) / 32 >> 1;
                entities[playerIndex * 24 + 21] |= 0x30020;
                break;
            case 4:
                entities[playerIndex * 24 + 21] |= 0x30800;
                entities[playerIndex * 24 + 17] = -131072;
                // 각도 결정
                entities[playerIndex * 24 + 6] &= ~0xffff;
                entities[playerIndex * 24 + 6] |= 0;
                return;
            case 5:
                entities[playerIndex * 24 + 21] |= 0x30800;
                entities[playerIndex * 24 + 17] = 131072;
                // 각도 결정
                entities[playerIndex * 24 + 6] &= ~0xffff;
                entities[playerIndex * 24 + 6] |= 0;
                return;
            default:
                break;
        }
    }

}
