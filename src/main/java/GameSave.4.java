import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSave extends Canvas implements Runnable{

    private boolean paused = false;

    private boolean[] flags;

    private static long frameTime = 0;
    private static int counter2;
    private static int delayCounter;
    private static boolean running = true;
    private static boolean paused2 = false;
    private static boolean ready = false;

    private int frameCounter = 0;

    private char[] textBuffer = null;
    private javax.microedition.lcdui.Graphics screenGraphics;
    private javax.microedition.lcdui.Graphics bufferGraphics;
    int level = 1;
    private static StringBuffer[] strings;                  // dynamic text buffers for drawString

    private static int colorH;

    private int keyState;

    private int animTimer;         // last key code
    private int animSpeed;         // position within the current digit key's letters

    private int[] activeFrames;
    private Random random;

    private int[] defaultOptions;

    private int[] bonus = new int[5];

    private byte[] cellData;

    private int[][] attackFrames;

    private int[][] choiceTables;

    private byte[] animFlags;

    private int[][] hitboxes;

    private byte[] cellFlags;

    private int[] eventTable;

    private int[] frameTable;

    private byte[][] animFrames;

    private byte[][] animIndex2;

    private int[] expTable;

    private byte[][] byteChunks;

    private byte[][] animTable;

    private int animTimer2;
    private int animTimerMax;
    private byte byteFlagA;

    byte mode;

    private int positionX;

    private int introTimer;
    private byte byteState;

    private int cursor;
    private int health;

    private javax.microedition.lcdui.Image backgroundImage;
    private int imageHeight;

    private int[] cursorStops;

    private int cursorPos;
    private int menuCursor;
    private int kills;

    private int bestScore;
    private int columnIndex;
    private char[] charBuf;
    private int hitCount2;

    private int lastKey2;
    private int[] hitTable;

    private boolean cheatsEnabled;
    private boolean bonusActive;
    private char[] charBuf2;

    int[] choiceScores;
    char[][] highScoreNames;

    private String[] menuNames;

    private int initDone;

    private int cellX;

    private int currentLevel;

    private int activeCount;

    private int frameIndex;

    private int roundIndex;

    private int cellX2;

    private int currentLevelRow;

    private int bannerHeight;

    private int currentIndex;
    private int healthCount;

    private Image combinedImage;

    private Image backgroundImage2;

    private int layerCount;

    private int backgroundMode;

    private int menuCount;

    private int horizon;

    private int imageHeight2;

    private int[][] spriteTable;

    private int[] cachedSprites;

    private int[][] actors;

    private int[] playerStats;

    private int[][] actorTable;

    private int[][] animTable2;

    private int[][] enemyTable;

    private int[] rectA;

    private int[] rectB;

    private Image[] tileImages;

    private Image[] layerImages;
    private Image extraImage;

    private int[] equipment;

    private int[][] effects;

    private int cameraX;

    private int cameraY;

    private int groundY;

    private int difficulty;

    byte colorIndex;

    private int hitHalfW;

    private int hitHalfH;

    private int hitW;

    private int hitH;

    private int pendingLoad;

    byte[] boardCells;

    private String stringName;

    /**
     * Renders message messageId into backgroundImage at the given width and sets imageHeight to
     * its height. The text is measured first, then the image is sized to fit and drawn.
     */
    private void createMessageImage(int messageId, int width, int y) {
        // Null graphics makes the first layoutText call a measuring pass that draws nothing.
        initFont((Graphics)null, 0, 0, 0);
        initTextStyle(22, 12105950, 3223920, 0, width - 3 - 2, y, menuCursor);
        int styleBits = 0;
        // Bit 0x10 or bit 8 of bestScore, the same bits that pick the boxed borders below, adds
        // style bit 4 to the text.
        if((bestScore & 0x10) != 0 || (bestScore & 8) != 0)
            styleBits = 4;
        int styleFlags = styleBits | 1;
        char chars[];
        // Message 131086 with a name set becomes "<text> @<menu name><stringName>".
        if(messageId == 131086 && stringName != null)
        {
            char raw[] = getMessageText(messageId);
            int length = raw.length;
            String suffix = new StringBuffer(String.valueOf(menuNames[mode])).append(stringName).toString();
            chars = new char[length + 2 + suffix.length()];
            System.arraycopy(raw, 0, chars, 0, length);
            chars[length] = ' ';
            chars[length + 1] = '@';
            suffix.getChars(0, suffix.length(), chars, length + 2);
            // In mode 2, '~' is replaced by '\374' only in the appended suffix, never in the
            // message text.
            if(mode == 2)
            {
                for(int i = length + 2; i < chars.length; i++)
                    if(chars[i] == '~')
                        chars[i] = '\374';

            }
        } else
        {
            chars = getMessageText(messageId);
        }
        // Bit 2 is absent here, so this call only returns the height; the drawing call below adds
        // it.
        int textHeight = layoutText(chars, 0, 0, 17, styleFlags);
        // Two pixels of padding above and below the text.
        textHeight += 4;
        backgroundImage = Image.createImage(width, textHeight);
        Graphics graphics = backgroundImage.getGraphics();
        int borderBits = bestScore & 0x310;
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, textHeight);
        int drawFlags = styleFlags | 2;
        int midY = textHeight >> 1;
        initFont(graphics, 0, 0, 0);
        layoutText(chars, width >> 1, midY, 17, drawFlags);
        kills = colorH;
        // With none of bits 0x200, 0x10 or 8 set, only top and bottom rules are drawn. If only
        // 0x200 is set, no border is drawn.
        if((bestScore & 0x218) == 0)
        {
            graphics.setColor(0x666699);
            // These rules always span 128 pixels, whatever the width argument was.
            graphics.drawLine(0, 0, 128, 0);
            graphics.drawLine(0, textHeight - 1, 128, textHeight - 1);
        } else
        if((bestScore & 0x10) != 0)
        {
            graphics.setColor(0x666699);
            graphics.drawRect(0, 0, width - 1, textHeight - 1);
        } else
        if((bestScore & 8) != 0)
        {
            // The gold frame starts one row down, and row 0 is blanked to black.
            graphics.setColor(0xd3c179);
            graphics.drawRect(0, 1, width - 1, textHeight - 2);
            graphics.setColor(0);
            graphics.drawLine(0, 0, width - 1, 0);
        }
        imageHeight = textHeight;
        byteFlagA = 0;
    }

    /**
     * Draws the message image at the place encoded in cursorPos. With several choices in a menu,
     * it also draws the bobbing markers above and below it.
     */
    private void drawTitleImage()
    {
        int y;
        if(backgroundImage != null)
        {
            int height = backgroundImage.getHeight();
            // Negative cursorPos values are placement codes. -1 centres in 140 pixels: (140 -
            // imageHeight) >> 1, so height 30 gives y 55. -2 puts the bottom at 130. -3 sets y to
            // 5. -4 puts the bottom at 140. Any other value is the y itself.
            if(cursorPos == -1)
                y = 140 - imageHeight >> 1;
            else
            if(cursorPos == -2)
                y = 130 - height;
            else
            if(cursorPos == -3)
                y = 5;
            else
            if(cursorPos == -4)
                y = 140 - height;
            else
                y = cursorPos;
            // Shift binds looser than minus, so this is (128 - width) / 2, centring the image.
            int x = 128 - backgroundImage.getWidth() >> 1;
            screenGraphics.drawImage(backgroundImage, x, y, 0);
            if(cursorPos == -4)
            {
                // -4 also places two sprites at the left and right screen edges, just above the
                // image.
                int y2 = 140 - height - 6 + 1;
                javax.microedition.lcdui.Graphics screen = screenGraphics;
                javax.microedition.lcdui.Graphics buffer = bufferGraphics;
                drawClippedSprite(0, y2, 0x50002, screenGraphics);
                javax.microedition.lcdui.Graphics screen2 = screenGraphics;
                javax.microedition.lcdui.Graphics buffer2 = bufferGraphics;
                drawClippedSprite(128, y2, 0x50003, screenGraphics);
            }
        } else
        {
            y = 140 - imageHeight >> 1;
        }
        if(byteState == 1 && health > 1)
        {
            // The markers move one pixel apart and back every 4 frames of positionX.
            int yTop = y - (positionX >> 2 & 1);
            javax.microedition.lcdui.Graphics screen3 = screenGraphics;
            javax.microedition.lcdui.Graphics buffer3 = bufferGraphics;
            drawClippedSprite(64, yTop, 0x50000, screenGraphics);
            int yBottom = y + imageHeight + (positionX >> 2 & 1);
            javax.microedition.lcdui.Graphics screen4 = screenGraphics;
            javax.microedition.lcdui.Graphics buffer4 = bufferGraphics;
            drawClippedSprite(64, yBottom, 0x50001, screenGraphics);
        }
    }

    // Returns the chosen item, -1 to go back, or 128 while nothing is chosen.
    private int processMenuInput(int[] items, int offset, int newHealth)
    {
        // With bestScore bit 0x10 set, the menu takes no input and always returns 128.
        if((bestScore & 0x10) == 0)
        {
            // On the first frame, the starting cursor comes from cursorStops[animTimer2], when
            // that index exists.
            if(positionX == 0 && byteState == 0 && animTimer2 < cursorStops.length)
                cursor = cursorStops[animTimer2];
            if(byteFlagA == 1)
            {
                cursorPos = -2;
                createMessageImage(items[cursor + offset], 128, 0);
                menuCursor = 0;
                byteFlagA = 0;
            }
            health = newHealth;
            // State 11 forces choice 1, and only select or back are accepted.
            if(animTimer2 == 11)
            {
                cursor = 1;
                if((keyState & 0x10) != 0)
                {
                    keyState = 0;
                    return cursor + offset;
                }
                if((keyState & 0x80) != 0)
                {
                    keyState = 0;
                    return -1;
                } else
                {
                    return 128;
                }
            }
            if(byteState == 1)
            {
                // Back returns here without clearing keyState, unlike the state-11 path.
                if((keyState & 0x80) != 0)
                    return -1;
                if((keyState & 8) != 0)
                {
                    cursor++;
                    // Moving forward skips entry 3 when there are more than 4 entries.
                    if(health > 4 && cursor == 3)
                        cursor = 4;
                    byteFlagA = 0;
                } else
                if((keyState & 4) != 0)
                {
                    cursor--;
                    // Moving backward always skips entry 3, whatever the entry count.
                    if(cursor == 3)
                        cursor = 2;
                    byteFlagA = 0;
                } else
                if((keyState & 0x10) != 0)
                    return cursor + offset;
                // The cursor wraps at both ends within 0..health-1.
                if(cursor < 0)
                    cursor = health - 1;
                if(cursor == health)
                    cursor = 0;
            }
        }
        return 128;
    }

    // Edits a three-character name: returns 1 when confirmed, 0 after a change, 128 otherwise.
    private int processTextInput(char[] text, int index) {
        // On the first frame, a working copy of the name is made. The caller's activeFrames are
        // parked in hitTable and swapped for defaultOptions until the name is confirmed.
        if(positionX == 0 && byteState == 0)
        {
            hitCount2 = 0;
            columnIndex = 0;
            charBuf = new char[3];
            System.arraycopy(text, 0, charBuf, 0, 3);
            if(activeFrames != null)
            {
                resetKeys();
                hitTable = activeFrames;
                activeFrames = defaultOptions;
            }
            return 0;
        }
        if(keyState != 0)
        {
            hitCount2 = positionX;
            // Keys '0'..'9' use phone-style letter entry from messages 131097..131106.
            if(animTimer >= 48 && animTimer <= 57)
            {
                char digits[] = getMessageText(animTimer - 48 + 131097);
                if(lastKey2 != animTimer)
                {
                    // A different digit key moves to the next column, except on the first key
                    // press or in the last column.
                    if(lastKey2 != 0 && columnIndex < 2)
                        columnIndex++;
                    animSpeed = 0;
                    lastKey2 = animTimer;
                }
                // One space in the key's letter list is skipped.
                if(digits[animSpeed % digits.length] == ' ')
                    animSpeed++;
                charBuf[columnIndex] = digits[animSpeed % digits.length];
                return 0;
            }
            lastKey2 = 0;
            if((keyState & 0x10) != 0)
            {
                resetKeys();
                activeFrames = hitTable;
                return 1;
            }
            if(columnIndex > 0 && (keyState & 1) != 0)
                columnIndex--;
            if(columnIndex < 2 && (keyState & 2) != 0)
                columnIndex++;
            // Bits 4 and 8 step through alphabet message 131096. Index 0 is never chosen, so the
            // usable range is 1..length-1.
            if((keyState & 0xc) != 0)
            {
                char alphabet[] = getMessageText(131096);
                char ch = charBuf[columnIndex];
                int idx = (new String(alphabet)).indexOf(ch);
                idx--;
                // Only a bare 4 steps forward; any other combination steps back.
                if(keyState == 4)
                    idx += 2;
                // This wraps at both ends. With a 27-entry alphabet, stepping back from index 1
                // lands on 26. A character not in the alphabet also lands on the last entry.
                if(idx >= alphabet.length)
                    idx = 1;
                if(idx <= 0)
                    idx = alphabet.length - 1;
                charBuf[columnIndex] = alphabet[idx];
                return 0;
            }
        } else
        if(positionX - hitCount2 > 15 && columnIndex < 2 && lastKey2 != 0)
        {
            // After more than 15 idle frames following a digit key, the cursor moves to the next
            // column.
            lastKey2 = 0;
            animSpeed = 0;
            columnIndex++;
        }
        return 128;
    }

    /**
     * Draws high-score rows from startIndex, 17 pixels apart below the title. Returns the first
     * row that would pass y 137, so the caller can page, or -1 when all 5 fit.
     */
    private int drawListItems(int startIndex) {
        initFont(screenGraphics, 0, 0, 0);
        int rowY = imageHeight;
        for(int row = startIndex; row < 5; row++)
        {
            for(int col = 0; col < 3; col++)
                charBuf2[col] = highScoreNames[row][col];

            rowY += 17;
            if(rowY > 137)
                return row;
            // strings[1] and strings[0] hold the dynamic rank/name and score parts of the message
            // templates drawn next.
            strings[1] = new StringBuffer().append((new StringBuffer(String.valueOf(row + 1))).append(". ").append(charBuf2[0]).append(charBuf2[1]).append(charBuf2[2]).toString());
            layoutText(getMessageText(131095), 2, rowY, 36, 0);
            int score = choiceScores[row];
            strings[0] = new StringBuffer().append(score);
            layoutText(getMessageText(20), 124, rowY, 40, 0);
        }

        return -1;
    }

    /**
     * Resets the level scene. spriteTable holds 120 nodes of [x, y, type, param, round, flags],
     * and type 0 marks a free slot.
     */
    private void initState() {
        tileImages = new Image[4];
        spriteTable = new int[120][6];
        cachedSprites = new int[120];
        flags = new boolean[120];
        pendingLoad = 1;
        activeCount = 0;
        groundY = 105;
        horizon = groundY;
        cameraX = 0;
        menuCount = 0;
        equipment = attackFrames[currentLevel];
        currentIndex = equipment[0];
        roundIndex = 0;
        cellX2 = 0;
        // This is 1 << (7 - v). v = 2 gives 32, a parallax factor that drawTiled divides by 128.
        healthCount = 1 << 7 - cellData[(currentIndex << 2) + 1];
        cameraY = 89;
        for(int idx = 0; idx < 120; idx++)
        {
            spriteTable[idx][2] = 0;
            // Free slots get the largest y, so the queue sorts them last.
            spriteTable[idx][1] = 0x7fffffff;
        }

        initDone = 0;
    }

    /**
     * Stores a node in the first free slot and returns its index. type must be nonzero, or the
     * slot stays free. At least one slot must be free, or the scan runs past the table.
     */
    private int addNode(int type, int param, int cost, int dist) {
        int idx;
        for(idx = 0; spriteTable[idx][2] != 0; idx++);
        spriteTable[idx][0] = cost;
        spriteTable[idx][1] = dist;
        spriteTable[idx][2] = type;
        spriteTable[idx][3] = param;
        spriteTable[idx][4] = roundIndex;
        spriteTable[idx][5] = 0;
        // Types 2 and 7 get flag 8. Types 1, 2, 9 and 10 get flag 0x80.
        if(type == 2 || type == 7)
            spriteTable[idx][5] |= 8;
        if(type == 2 || type == 1 || type == 10 || type == 9)
            spriteTable[idx][5] |= 0x80;
        return idx;
    }

    // Picks the 15 nodes with the smallest [1] values, in ascending order.
    private void buildPriorityQueue() {
        // Only slots 0..99 are marked as candidates here.
        for(int idx = 0; idx < 100; idx++)
            flags[idx] = true;

        int best = 0;
        for(int q = 0; q < 15; q++)
        {
            int minDist = 0x7fffffff;
            // The strict < keeps the lower index on ties.
            for(int node = 0; node < 120; node++)
                if(flags[node] && spriteTable[node][1] < minDist)
                {
                    best = node;
                    minDist = spriteTable[node][1];
                }

            cachedSprites[q] = best;
            flags[best] = false;
        }

    }

    private int computeX(int index) {
        int step = 32;
        if(difficulty == 2)
            step = 25;
        int x;
        // Groups of three share a column step wide (32, or 25 on difficulty 2). Each member is
        // offset 5 pixels, and each round adds 160. Index 4 in round 1 with step 32 gives
        // 32+160+16+5 = 213.
        return x = index / 3 * step + roundIndex * 160 + (step >> 1) + index % 3 * 5;
    }

    private static int columnOffset(int index) {
        // Gives 5, 15 or 25 for positions 0, 1 or 2 in a group of three.
        return index % 3 * 10 + 5;
    }

    // Returns 1 if rectA shifted by (i, j) overlaps rectB, else 0.
    private static int rectsOverlap(int rectA[], int rectB[], int i, int j) {
        // Rects are [left, top, right, bottom] with inclusive edges, so touching edges count as
        // overlap.
        if(rectA[2] + i < rectB[0])
            return 0;
        if(rectA[0] + i > rectB[2])
            return 0;
        if(rectA[1] + j > rectB[3])
            return 0;
        if(rectA[3] + j < rectB[1])
            return 0;
        return 1;
    }

    /**
     * Loads the next of the 5 rows for currentLevelRow into enemyTable. Returns true, leaving
     * frameIndex unchanged, once all rows are used.
     */
    private boolean advanceRow() {
        if(frameIndex + 1 < 5)
        {
            frameIndex++;
            // The high nibble picks a choice table; 0 means an empty row.
            byte cellByte = (byte)(animFlags[currentLevelRow * 5 + frameIndex] >> 4 & 0xf);
            int count = 0;
            int row[] = choiceTables[cellByte];
            int idx = 0;
            byte flag = 3;
            if(cellByte != 0)
            {
                flag = (byte)(animFlags[currentLevelRow * 5 + frameIndex] & 3);
                count = row.length;
                // Gives 0..count-1. A nonzero nibble needs a non-empty table, or this divides by
                // zero.
                idx = Math.abs(random.nextInt() % count);
            }
            for(int slot = 0; slot < 5; slot++)
                if(slot < count)
                {
                    enemyTable[slot][1] = 0;
                    enemyTable[slot][0] = row[slot];
                    if(slot == idx)
                        enemyTable[slot][2] = flag;
                    else
                        enemyTable[slot][2] = 3;
                } else
                {
                    // Slots beyond the table's length get state 2.
                    enemyTable[slot][1] = 2;
                }
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Builds the attack box of node nodeIndex and applies damage to opposing nodes among the first
     * 15 slots. With silent set, player damage is skipped, but a hit is still reported.
     */
    private boolean applyHit(int nodeIndex, int hitKind, boolean silent) {
        int[] node;
        int hitIdx = (node = spriteTable[nodeIndex])[2] - 1;
        int side = 1;
        // The attack box is 3 pixels taller on each side than the attacker's own hitbox.
        int halfH = hitboxes[hitIdx][1] + 3;
        int type = spriteTable[nodeIndex][2];
        int param = node[3];
        boolean hit = false;
        int baseDmg = 8;
        int dmgFlag = 1;
        if(type == 1)
        {
            side = playerStats[10];
            baseDmg = playerStats[15];
        } else
        if(type == 2)
        {
            int[] actor;
            side = (actor = actors[param])[10];
            int actorKind = actor[15];
            baseDmg = animTable[actorKind][2];
            dmgFlag = actor[10];
            // Attack rows are offset by kind: actors use hitKind+7, and types 5 and 8 use
            // hitKind+9.
            hitKind += 7;
        } else
        if(type == 5)
        {
            hitKind += 9;
            dmgFlag = animTable2[param][0];
        }
        if(type == 8)
            hitKind += 9;
        byte[] frames;
        byte cellByte = (frames = byteChunks[hitKind])[7];
        // Attack power is scaled by baseDmg/8. Power 12 with the default 8 gives 12.
        int dmgValue = frames[1] * baseDmg >> 3;
        hitHalfW = node[0];
        hitHalfH = node[1];
        hitW = frames[4];
        hitH = frames[5];
        // frames[4] and frames[5] are the near and far edges of the reach. Side 1 reaches left,
        // any other side reaches right.
        if(side == 1)
        {
            rectA[0] = hitHalfW - hitH;
            rectA[2] = hitHalfW - hitW;
        } else
        {
            rectA[0] = hitHalfW + hitW;
            rectA[2] = hitHalfW + hitH;
        }
        rectA[1] = hitHalfH - halfH;
        rectA[3] = hitHalfH + halfH;
        for(int other = 0; other < 15; other++)
        {
            int otherType;
            // hitHalfW, hitHalfH, hitW and hitH are scratch fields and are overwritten for every
            // target.
            if((otherType = spriteTable[other][2]) == 0 || otherType == type)
                continue;
            int relevant = 0;
            if(type == 1 && (otherType == 2 || otherType == 3 || otherType == 7))
                relevant = 1;
            if(type == 2 && (otherType == 1 || otherType == 9))
                relevant = 1;
            if(type == 8 && (otherType == 1 || otherType == 2))
                relevant = 1;
            if(type == 5 && (otherType == 1 || otherType == 9))
                relevant = 1;
            if(relevant != 0)
            {
                int[] other1;
                int otherIdx = (other1 = spriteTable[other])[2] - 1;
                hitHalfW = other1[0];
                hitHalfH = other1[1];
                hitW = hitboxes[otherIdx][0];
                hitH = hitboxes[otherIdx][1];
                rectB[0] = hitHalfW - hitW;
                rectB[1] = hitHalfH - hitH;
                rectB[2] = hitHalfW + hitW;
                rectB[3] = hitHalfH + hitH;
                // Type 9 targets are raised 7 pixels. Against type-2 attackers, they are also
                // grown 9 pixels up and down.
                if(otherType == 9)
                {
                    rectB[1] -= 7;
                    rectB[3] -= 7;
                    if(type == 2)
                    {
                        rectB[1] -= 9;
                        rectB[3] += 9;
                    }
                }
                if(rectsOverlap(rectA, rectB, 0, 0) == 1)
                {
                    int target = spriteTable[other][3];
                    int[] actor1;
                    int actorHit;
                    // Actors in states 10 or 12 take no damage.
                    if(otherType == 2 && (actorHit = (actor1 = actors[target])[0]) != 10 && actorHit != 12)
                    {
                        if(cheatsEnabled && bonusActive)
                            dmgValue = 100;
                        actor1[4] = dmgValue;
                        actor1[5] = frames[2];
                        actor1[17] = cellByte;
                        hit = true;
                    }
                    if(otherType == 3)
                        actorTable[target][2] = 1;
                    // Type-7 targets are never damaged on level 11.
                    if(otherType == 7 && currentLevel != 11)
                    {
                        effects[target][4] = dmgValue;
                        hit = true;
                    }
                    if(otherType == 1)
                    {
                        if(!silent)
                        {
                            playerStats[4] += dmgValue;
                            if(dmgFlag == 1)
                                playerStats[13] = 0;
                            else
                                playerStats[13] = 1;
                            playerStats[14] = cellByte;
                        }
                        hit = true;
                    }
                    if(otherType == 9)
                    {
                        if(!silent)
                            playerStats[4] += dmgValue;
                        hit = true;
                    }
                }
            }
        }

        return hit;
    }

    /**
     * Maps direction 1 to -1 and any other value to +1.
     */
    private static int directionSign(int dir) {
        if(dir == 1)
            return -1;
        else
            return 1;
    }

    private void matchEntry() {
        int found = -1;
        // expTable holds 11 triples of [timer, level, round]. Clearing cellX makes a match fire
        // only once.
        for(int i = 0; i < 11; i++)
            if(expTable[i * 3 + 2] == roundIndex && expTable[i * 3 + 1] == currentLevel && cellX == 1)
            {
                found = i;
                cellX = 0;
                break;
            }

        if(found != -1)
        {
            introTimer = expTable[found * 3];
            animTimer2 = 23;
            animTimerMax = 23;
        }
    }

    private void drawBackground() {
        // cellData has 4 bytes per index: [1] parallax shift, [2] image flag, [3] index into bonus
        // colours.
        if(cellData[(currentIndex << 2) + 2] != 0)
        {
            if(backgroundMode == 1)
                drawTiled(backgroundImage2, healthCount, cameraY - bannerHeight, 36);
        } else
        {
            int bannerY = groundY - bannerHeight;
            int colorIdx = bonus[cellData[(currentIndex << 2) + 3]];
            screenGraphics.setColor(colorIdx);
            screenGraphics.fillRect(0, 0, 128, bannerY);
        }
        // Layer i scrolls at healthCount >> (layerCount-i-1). With 32 and 3 layers, that is 8, 16,
        // 32, so only the last layer moves at full factor.
        for(int layer = 0; layer < layerCount; layer++)
            drawTiled(layerImages[layer], healthCount >> layerCount - layer - 1, cameraY, 36);

    }

    private void drawHeader() {
        drawTiled(tileImages[1], 128, cameraY, 36);
        drawTiled(combinedImage, 128, cameraY, 20);
    }

    /**
     * Factor 192 scrolls the overlay 1.5 times as fast as the camera.
     */
    private void drawOverlay() {
        if(extraImage != null)
            drawTiled(extraImage, 192, cameraY + imageHeight2, 36);
    }

    // Repeats the image across the 128-pixel width, scrolled by cameraX scaled by offset / 128.
    private void drawTiled(Image image, int offset, int y, int anchor) {
        // cameraX 200 with offset 64 scrolls by 100. Drawing starts at the first tile still on
        // screen and stops at x 128.
        int scrolled = cameraX * offset >> 7;
        int width = image.getWidth();
        for(int tile = scrolled / width; -scrolled + tile * width < 128; tile++)
            screenGraphics.drawImage(image, -scrolled + tile * width, y, anchor);

    }

    /**
     * Draws up to 8 sprite parts for cell, using animation frame frame in direction dir.
     */
    private void drawTile(int x, int y, int frame, int cell, int dir, int side, int flip) {
        byte cellType = cellFlags[cell];
        byte frames[] = animFrames[cellType];
        // Each direction has two bytes in animIndex2: a data offset, then the frame count.
        byte frameW = animIndex2[cellType][(dir << 1) + 1];
        int col = frame % frameW;
        // A flip of -1 plays the frame columns in reverse.
        if(flip == -1)
            col = frameW - col - 1;
        byte offset = animIndex2[cellType][(dir << 1) + 0];
        int stride = frameTable[cellType * 3 + 1];
        int[] frameTableRef = frameTable;
        int[] frameTableRef2 = frameTable;
        for(int slot = 0; slot < 8; slot++)
        {
            if(eventTable[(cell << 3) + slot] == -1 || frames[col] == -1)
                continue;
            // Each part entry is 3 bytes: sprite id, width, height. The part is centred on (x, y).
            int idx = offset + stride * slot + col * 3;
            byte dx1 = frames[idx + 1];
            byte dy1 = frames[idx + 2];
            int halfX = dx1 / 2;
            int halfY = dy1 / 2;
            byte id;
            if((id = frames[idx]) != -1)
            {
                int spriteId = eventTable[(cell << 3) + slot] + (id << 1) + side;
                // On side 1, the sprite is the mirrored copy (id*2+1), so the horizontal offset is
                // mirrored too.
                if(side == 1)
                    halfX = -halfX;
                javax.microedition.lcdui.Graphics screen = screenGraphics;
                javax.microedition.lcdui.Graphics buffer = bufferGraphics;
                drawClippedSprite(x - halfX, y - halfY, spriteId, screenGraphics);
            }
        }

    }
}
