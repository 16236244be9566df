import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Игровой холст: загрузка ресурсов уровня и отрисовка.
 */
public final class GameSave extends Canvas implements Runnable{
    private boolean[] flags;
    private static long frameTime = 0;
    private static boolean paused2 = false;
    private char[] wordBuffer = null;
    private int cursor2 = 0;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    int level = 1;

    /**
     * Для каждого уровня — номер дополнительного набора ресурсов, -1 если его нет.
     **/
    private byte[] enemyFrameSeq = {6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};

    private byte[] offsetBase;
    private byte[] frameData;
    private byte[] cellData;
    private int[][] frameCounts;
    private int[] animOffsets;
    private int[] eventTable;
    private byte[][] animIndex2;
    private int[] bonusTable;
    private byte[] byteTableC;
    byte mode;
    private int loadStep;
    private int cameraMode;
    private int currentLevel;
    private int bossTimer;
    private int bannerHeight;
    private int currentIndex;
    private Image combinedImage;
    private Image backgroundImage2;
    private int layerCount;
    private int backgroundMode;
    private int imageHeight2;
    private int[][] spriteTable;
    private int[] cachedSprites;
    private int[][] actors;
    private int[] playerStats;
    private int[][] actorTable;
    private int[][] animTable2;
    private int[][] hitBoxes;
    private Image[] tileImages;
    private Image[] layerImages;
    private Image extraImage;
    private int[] equipment;
    private int[][] effects;
    private int[][] effectBuffer;
    private int[] animState;
    private int keyIndex;
    private int[] bobOffsets;
    private int cameraX;
    private int cameraY;
    private int groundY;
    private int fadeAlpha;
    private int cooldown2;
    private int difficulty;
    private int frameParity;
    private int hitHalfW;
    private int animSpeed2;

    /**
     * Отрисовка спрайтов.
     *
     * @param pass Случай отрисовки
     *             0 - спрайты без флага 0x40
     *             1 - спрайты с флагом 0x40
     */
    private void drawSprites(int pass) {
        int num = 0;
        int k = 0;
        int j = 1;
        // j alternates between -1 and 1 with frameParity, so sprites with flag 4 bob by one pixel.
        if ((frameParity & 1) == 0) {
            j = -1;
        }
        for (int i = 0; i < 120; i++) {
            int ox = 0;
            int[] spr = spriteTable[cachedSprites[i]];
            int ss = spr[2];
            // On level 11, types 7 and 8 are treated as empty and skipped.
            if(currentLevel == 11 && (ss == 7 || ss == 8)) {
                ss = 0;
            }
            if (ss == 0) continue;
            int id = spr[3];
            int wx = spr[0] - cameraX;
            int wy = spr[1] + cameraY;
            int f = spr[5];
            // Flag 0x40 puts each sprite in exactly one of the two passes.
            if (pass == 0 && (f & 0x40) != 0x40 || pass == 1 && (f & 0x40) == 0x40) {
                int[] data = playerStats; // дефолтный массив
                if (ss == 2) {
                    data = actors[id];
                }
                if (ss == 3) {
                    data = actorTable[id];
                }
                if (ss == 5) {
                    data = animTable2[id];
                }
                if (ss == 7) {
                    data = effects[id];
                }
                if (ss == 8) {
                    data = effectBuffer[id];
                }
                if (ss == 9) {
                    data = animState;
                }
                if (ss == 10) {
                    data = hitBoxes[id];
                    ox = -5;
                }
                if ((f & 4) == 4) {
                    wy += j;
                }
                if (ss == 9 && keyIndex == 1) {
                    // bobOffsets needs at least 14 entries for this index.
                    int n = (data[6] >> 1) % 14;
                    k = 0;
                    for (int p = 0; p < 5; p++) {
                        int px = wx + 24 + p * 30;
                        int py = wy - bobOffsets[n];
                        int img = 4456464 + (frameParity + p) % 3;
                        drawClippedSprite(px, py, img, screenGraphics);
                    }
                }
                // Flag 0x10 makes a sprite blink, because it is drawn only on odd frameParity.
                if ((f & 0x10) != 0x10 || (frameParity & 1) != 0) {
                    if ((f & 0x80) == 0x80) {
                        // For ss 10 the ox of -5 moves these reads to data[3], data[4] and
                        // data[5]; its frame comes from cursor2 instead of data[1].
                        int homeX = data[ox + 8];
                        int homeY = data[ox + 9];
                        int dx = 1;
                        if ((f & 0x20) == 0x20) {
                            dx = -1;
                        }
                        int b = data[ox + 6] >> 1;
                        if (ss == 10) {
                            b = cursor2 >> 1;
                        }
                        int size = data[ox + 10];
                        if (homeX == 10) {
                            homeY = 0;
                        }
                        drawTile(wx, wy, b, homeX, homeY, size, dx);
                    } else {

                        int img = 0;

                        if (ss == 3) {
                            img = 458758 + data[2];
                        }
                        if (ss == 4) {
                            img = id + 458755;
                        }
                        if (ss == 5) {
                            // bonusTable rows are 7 wide: base image at a, frame count at a+2 and
                            // up to four frame indices from a+3. Example: base 100, count 2,
                            // indices {0,3} and data[5]=5 pick index 3 and image 106, or 107 when
                            // data[0] is 1.
                            int a = (data[3]) * 7;
                            int b = data[5] % bonusTable[a + 2];
                            int c = bonusTable[a + 3 + b];
                            img = bonusTable[a] + (c << 1);
                            if (data[0] == 1) {
                                img = img + 1;
                            }
                            // ss 5 and ss 8 raise the sprite after any flag 4 bob has already been
                            // applied.
                            wy = wy - 22;
                        }
                        if (ss == 6) {
                            drawClippedSprite(wx, wy, 524288, screenGraphics);
                            img = 524289 + id;
                        }
                        if (ss == 7) {
                            img = 655360;
                            if (data[0] == 3) {
                                img = 655361;
                            }
                        }
                        if (ss == 8) {
                            if (data[0] != 1 || (frameParity & 1) != 0) {
                                drawClippedSprite(wx, wy, 589827, screenGraphics);
                            }

                            img = 589824;
                            if (data[0] == 2) {
                                img = 589824 + data[3] % 3;
                            }
                            if (data[0] == 3) {
                                img = 589828;
                            }

                            wy = wy - data[2];
                        }
                        drawClippedSprite(wx, wy, img, screenGraphics);
                    }
                }
                if ((f & 1) == 1) {

                    int img = 458752 + (data[2] % 3);

                    if (data[6] < 3) {
                        drawClippedSprite(wx, wy, img, screenGraphics);
                    } else {
                        // Once data[6] reaches 3 the flag is cleared, and the write-back of f
                        // below makes this overlay stop for good.
                        f = (f & ~1);
                    }
                }
                if ((f & 2) == 2) {
                    k = 0;
                    for (int m = 0; m < 6; m++) {
                        // Each of the six parts is drawn only when n is between 1 and
                        // animIndex2[6][m*2+1].
                        int n = 10 - data[12] - byteTableC[m];
                        if (n <= 0 || n > animIndex2[6][m * 2 + 1]) {
                            continue;
                        }
                        drawTile(wx, wy, n, 15, m, data[10], 1);
                    }
                }
                if ((f & 8) == 8) {
                    // полоска здоровья над спрайтом
                    k = 0;
                    int mv = data[2];
                    int mxv = data[3];
                    int lineWidth = 40;
                    int yOff = lineWidth;
                    int barWidth = 5;

                    Graphics g = screenGraphics;
                    g.setColor(0);
                    g.drawRect(wx - barWidth - 1, wy - yOff - 1, barWidth * 2 + 1, 2);
                    // Scales the current value data[2] against the maximum data[3] onto a 10-pixel
                    // bar, so mxv must not be zero. Example: 3 of 10 gives 3 px, while 1 of 20
                    // gives 0, which is raised to 1 so any remaining value stays visible.
                    int w = mv * (barWidth * 2) / mxv;
                    if (w == 0 && mv != 0) {
                        w = 1;
                    }
                    g.setColor(16711680);
                    g.fillRect(wx - barWidth, wy - yOff, w, 1);
                }
                spr[5] = f;
            }
        }
    }

    /**
     * Отрисовка индикаторов (HUD)
     */
    private void drawHud() {

        int n;
        if (cameraMode == 0) {
            n = playerStats[24];
        } else {
            n = 2;
        }
        // Bar length grows with n. Example: n=2 gives 45/2+7 = 29 px. playerStats[3] must not be
        // zero.
        int bar2 = (n + 1) * 15 / 2 + 7;
        int hw = playerStats[2] * bar2 / playerStats[3];
        int dw = playerStats[23] * bar2 / playerStats[3];
        int n4 = 21;
        screenGraphics.setColor(16711680);
        screenGraphics.fillRect(18, 7, hw, 3);
        screenGraphics.setColor(16763904);
        // The second segment starts where the first one ends.
        screenGraphics.fillRect(hw + 18, 7, dw, 3);
        drawClippedSprite(2, 2, 720896, screenGraphics);
        if (cameraMode == 1) {
            drawClippedSprite(2, 2, 720897, screenGraphics);
        }
        // Draws n+1 pieces 7 px apart starting at x 23, followed by an end cap.
        for (int i = 0; i < n + 1; i++) {
            drawClippedSprite(n4 + 2, 2, 720898, screenGraphics);
            n4 = n4 + 7;
        }
        drawClippedSprite(n4 + 2, 2, 720899, screenGraphics);
        if (cameraMode == 0) {
            n4 = 0;
            // Draws one slot per playerStats[25], 6 px apart. The fill is drawn before the outline
            // only for the first playerStats[16] slots.
            for (int i = 0; i < playerStats[25]; i++) {
                if (playerStats[16] > i)
                    drawClippedSprite(n4 + 2, 2, 720901, screenGraphics);
                drawClippedSprite(n4 + 2, 2, 720900, screenGraphics);
                n4 = n4 + 6;
            }
        }
        if (cameraMode == 1) {
            screenGraphics.setColor(0);
            screenGraphics.drawRect(24, 13, 31, 3);
            if (cooldown2 == 0) {
                // Turns fadeAlpha from a percentage into up to 30 px. Example: 50 gives 15.
                n = fadeAlpha * 30 / 100;
                screenGraphics.setColor(16763904);
                screenGraphics.fillRect(25, 14, n, 2);
            } else if ((frameParity & 1) == 0) {
                screenGraphics.setColor(11141120);
                screenGraphics.fillRect(25, 14, 30, 2);
            }
            drawClippedSprite(2, 2, 720902, screenGraphics);
        }
        if(difficulty != 5) {
            n4 = 2;
            int n2 = 10000;
            int n3 = 0;
            int score = playerStats[17];
            int remainingScore = score;
            // Place values run from 10000 down to 1, and leading zeros are skipped. A score of 0
            // still shows one 0. Example: 305 draws 3, 0, 5 at x 2, 10, 18.
            while (n2 > 0) {
                n3 = remainingScore / n2;
                remainingScore = remainingScore % n2;
                if (score >= n2 || (n2 == 1 && score == 0)) {
                    drawClippedSprite(n4, 19, 720904 + n3, screenGraphics);
                    n4 = n4 + 8;
                }
                n2 = n2 / 10;
            }
        }
    }

    private void clearBackground() {
        screenGraphics.setColor(15589290);
        // Fills from x bossTimer to 128, 140 px high.
        screenGraphics.fillRect(bossTimer, 0, 128 - bossTimer, 140);
    }

    private void loadStageImages() {
        int n = 0;
        int n2 = 0;
        int n3 = 0;
        int n4 = 0;
        int n5 = 0;
        int n7 = 0;
        int n6 = 0;
        int n8 = 0;
        int n9 = 0;
        boolean dontEdit = true;
        animSpeed2 = 3;
        // Loads one step per call. loadStep advances at the end, and 100 marks loading as
        // finished.
        if (loadStep < 4) {
            n3 = 0;
            n4 = 0;
            int n10 = loadStep;
            n5 = equipment[n10];
            if (loadStep == 1 || loadStep == 2 || loadStep == 3) {
                // frameData holds pairs indexed by twice the equipment value plus a per-step base.
                hitHalfW = (n5 << 1) + offsetBase[loadStep - 1];
                n3 = frameData[hitHalfW];
                n4 = frameData[hitHalfW + 1];
            }
            if (loadStep == 0) {
                n3 = cellData[(currentIndex << 2) + 3] + 8;
                n4 = cellData[currentIndex << 2];
                // Step 0 loads tileImages[0] only when this cell is nonzero. Step 6 reads that
                // image only when the cell is 1.
                if (cellData[(currentIndex << 2) + 2] == 0) { // флаг: нужно ли загружать это изображение
                    dontEdit = false;
                }
            }
            if (dontEdit == true) {
                tileImages[loadStep] = loadTileImage(0, n4, n3);
            }
        }
        if (loadStep == 4) {
            // Загрузка изображений слоёв уровня
            layerCount = frameCounts[currentIndex].length;
            layerImages = new Image[layerCount];
            // Because + binds tighter than <<, this is cellData[currentIndex*4], the same cell
            // step 0 reads.
            for (int n12 = cellData[currentIndex << 2 + 0], n13 = 0; n13 < layerCount; ++n13) {
                int tileOffset = frameCounts[currentIndex][n13];
                layerImages[n13] = loadTileImage(0, n12, tileOffset + 8);
            }
        }
        if (loadStep == 5) {
            int n11 = equipment[4];
            int n12 = animOffsets[n11 << 1];
            int n13 = animOffsets[(n11 << 1) + 1];
            // -1 means there is no extra image.
            if (n12 != -1) {
                extraImage = loadTileImage(0, n13, n12 + 25);
            }
        }
        if (loadStep == 6) {
            backgroundMode = 0;
            // Needs layerImages from step 4.
            bannerHeight = layerImages[0].getHeight();
            if (cellData[(currentIndex << 2) + 2] == 1) {
                int width = tileImages[0].getWidth();
                int cy = 0;
                int iterations = 0;
                // Stacks tile heights until they cover groundY minus the banner. Example: groundY
                // 100, banner 20, tile 30 gives cy 90 and 3 tiles.
                while (cy < groundY - bannerHeight) {
                    cy += tileImages[0].getHeight();
                    ++iterations;
                    backgroundMode = 1;
                }
                if (backgroundMode == 1) {
                    backgroundImage2 = Image.createImage(width, cy);
                    int yPos = cy;
                    Graphics g = backgroundImage2.getGraphics();
                    for (int n19 = 0; n19 < iterations; ++n19) {
                        // Anchor 36 is BOTTOM|LEFT, so the first tile ends at the image bottom and
                        // later ones go upward.
                        g.drawImage(tileImages[0], 0, yPos, 36);
                        yPos -= tileImages[0].getHeight();
                    }
                }
            }
        }
        if (loadStep == 7) {
            int n11 = tileImages[2].getWidth();
            // Step 7 needs tileImages[2] and [3] from steps 2 and 3; [2] is placed on top with
            // anchor 20 (TOP|LEFT) and [3] directly below it.
            int n12 = tileImages[2].getHeight() + tileImages[3].getHeight();
            combinedImage = Image.createImage(n11, n12);
            Graphics graphics = combinedImage.getGraphics();
            graphics.drawImage(tileImages[2], 0, 0, 20);
            int n13 = 0;
            int n14 = n13 + tileImages[2].getHeight();
            graphics.drawImage(tileImages[3], 0, n14, 20);
            imageHeight2 = n14 + tileImages[3].getHeight();
        }
        if (loadStep == 8) {
            getStage(5);
        }
        if (loadStep == 9) {
            n3 = enemyFrameSeq[currentLevel];

            if(n3 != -1)
                findCacheSlot(n3);

            // Set 6 also needs set 4.
            if (n3 == 6) {
                findCacheSlot(4);
            }
        }
        // On difficulty 2, loading ends here and the later event steps are skipped.
        if (loadStep == 10 && difficulty == 2) {
            loadStep = 100;
            return;
        }
        if (loadStep == 11) {
            getStage(11);
        }
        if (loadStep == 13) {
            getStage(7);
        }
        if (loadStep == 14) {
            getStage(70);
        }
        if (loadStep == 15) {
            triggerEvents(12);
        }
        if (loadStep == 16) {
            if (difficulty == 0) {
                triggerEvents(0);
            }
            loadStep = 100;
            return;
        }
        ++loadStep;
    }

    private void triggerEvents(int n) {
        for (int i = 0; i < 8; ++i) {
            int ev = eventTable[8 * n + i];
            if (ev != -1) {
                // Only the upper 16 bits of an entry go to getStage; -1 marks an empty slot. Rows
                // are 8 wide, so n=12 reads entries 96 to 103.
                getStage(ev >> 16);
            }
        }
    }
}
