import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws sprite frames trimmed to a clip rectangle, keeps 14 cache slots of text loaded
 * from resource files, and builds the fixed message texts.
 */
public final class GameSave extends Canvas implements Runnable {

    private boolean paused = false;
    private static boolean ready = false;
    private int frameCounter = 0;
    private char[] textBuffer = null;
    private char[] wordBuffer = null;
    private int cursor2 = 0;
    private Graphics screenGraphics;
    int currentState = 1;
    private static char[] charTable = new char[64];
    private static char[] charTableB = new char[64];

    byte mode;
    int[] choiceScores;
    private int[] playerStats;

    // Asset loading
    byte colorIndex;
    /**
     * For each sprite group, the index of its loaded image data; a negative value makes
     * drawClippedSprite load the group first.
     */
    private byte[] hpArray;
    private short[][] srcX;
    private short[][] srcY;
    /**
     * The top bit (0x8000) of each width flags a mirrored frame; the low 15 bits are the width.
     */
    private short[][] regionWidth;
    private short[][] regionHeight;
    private short[][] offsetX;
    private short[][] offsetY;
    private Image[] imagesD;
    /**
     * Clip rectangle that drawClippedSprite trims every frame to.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;

    /**
     * Selects which of the five (file, offset) pairs in each resource record loadCacheSlot
     * follows; only 0 to 4 stay inside a record.
     */
    private byte byteCode;
    /**
     * Maps a resource id to the cache slot holding it, or -1 when it is not loaded.
     */
    private byte[] byteArray;
    /**
     * Fourteen slots, each an array of character entries read from one resource; null marks a free
     * slot.
     */
    private char[][][] cache;
    /**
     * Preload progress: resources 0 to 13 load one per loadNextStep call, and 14 means done.
     */
    private int charCount;
    private char[] charSeqA;
    /**
     * Scratch buffer for the built-in texts; it must be at least 300 long and longer than the
     * longest text.
     */
    private char[] charSeqB;

    private int[][] intTableF;

    /**
     * spriteId packs the group in the upper 16 bits and the frame in the lower 16, e.g. 0x30005 is
     * group 3, frame 5.
     */
    private void drawClippedSprite(int x, int y, int spriteId, Graphics g) {
        int groupId = spriteId >> 16;
        int frameId = spriteId & 0xffff;
        int n;
        if ((n = hpArray[groupId]) < 0) {
            n = loadSpriteGroup(groupId, 0);
        }
        int mirror = 0;
        if ((regionWidth[n][frameId] & 0x8000) != 0)
            mirror = 2;
        // The frame offset is its anchor point, so the top-left corner is the requested point
        // minus the offset.
        int screenX = x - offsetX[n][frameId];
        int screenY = y - offsetY[n][frameId];
        int newRegX = screenX, newRegY = screenY;
        int newW = (short) (regionWidth[n][frameId] & 0x7fff), newH = (short) (regionHeight[n][frameId] & 0x7fff);
        // Right and bottom are trimmed against the untrimmed left edge, then left and top. E.g.
        // with clip x 0 and width 176, a frame at x -10 with width 50 needs no right trim and
        // loses 10 on the left, so width 40 is drawn at x 0 from source column 10.
        if (newRegX + newW > clipX + clipWidth) {
            newW -= newRegX + newW - (clipX + clipWidth);
        }
        if (newRegY + newH > clipY + clipHeight) {
            newH -= newRegY + newH - (clipY + clipHeight);
        }
        if (newRegX < clipX) {
            newW -= clipX - newRegX;
            newRegX = clipX;
        }
        if (newRegY < clipY) {
            newH -= clipY - newRegY;
            newRegY = clipY;
        }
        // The frame lies wholly outside the clip, so nothing is drawn.
        if (newW <= 0 || newH <= 0)
            return;
        // With the example above, a mirrored frame reads from source column 0 instead of 10.
        if (mirror != 0) {
            // mirrored frames take the clipped part from the opposite side of the source region
            g.drawRegion(imagesD[n],
                    srcX[n][frameId] + ((regionWidth[n][frameId] & 0x7fff) - newRegX + screenX) - newW,
                    srcY[n][frameId] + newRegY - screenY, newW, newH, mirror, newRegX, newRegY, 0);
            return;
        }
        g.drawRegion(imagesD[n], srcX[n][frameId] + newRegX - screenX, srcY[n][frameId] + newRegY - screenY, newW,
                newH, mirror, newRegX, newRegY, 0);
    }

    /**
     * Switches the pair column and reloads every resident resource into the slot it held, now from
     * the new column. An unchanged value does nothing.
     */
    private void setLevel(int value) {
        if (byteCode != value) {
            if (cache != null) {
                for (int n = 0; n < 14; n++) {
                    if (cache[n] != null) {
                        for (int n2 = 0; n2 < cache[n].length; n2++) {
                            cache[n][n2] = null;
                        }
                        cache[n] = null;
                    }
                }
                cache = null;
                System.gc();
            }

            // Set before reloading, because loadCacheSlot reads byteCode to pick the pair.
            byteCode = (byte) value;
            for (int n = 0; n < 14; n++) {
                if (byteArray[n] != -1) {
                    loadCacheSlot(n, byteArray[n]);
                }
            }
            if (byteArray[0] == -2) {
                loadHeader();
            }
        }
    }

    // ========== PRELOAD ==========
    private boolean loadNextStep() {
        // Loads one resource per call so loading can be spread over frames, and returns true once
        // all 14 are handled. While paused it loads nothing and only reports whether loading had
        // already finished.
        if (paused) {
            if (charCount == 14)
                return true;
            return false;
        }

        if (byteArray[charCount] != -1)
            loadCacheSlot(charCount, byteArray[charCount]);
        if (charCount == 0 && byteArray[0] == -2) {
            loadHeader();
        }
        // The counter is never reset here, so callers stop once true is returned.
        charCount++;
        if (charCount == 14)
            return true;
        return false;
    }

    /**
     * Frees the slot of resource n and marks n unloaded; when n is not loaded only the gc request
     * happens.
     */
    private void releaseCacheSlot(int n) {
        byte n2;
        if ((n2 = byteArray[n]) != -1) {
            for (int n3 = 0; n3 < cache[n2].length; n3++) {
                cache[n2][n3] = null;
            }
            cache[n2] = null;
            byteArray[n] = -1;
        }
        System.gc();
    }

    /**
     * Loads the header record (id -2) into slot 0, evicting what was there. No resource id is
     * mapped to it, and the returned 5 equals the entry count the header load uses.
     */
    private int loadHeader() {
        loadCacheSlot(-2, 0);
        return 5;
    }

    /**
     * Keys pack a resource id in the upper 16 bits and an entry index in the lower 16, e.g. 65538
     * is entry 2 of resource 1. Keys listed in the switch return built-in texts instead.
     */
    private char[] getMessageText(int key) {
        switch (key) {
        case 11:
            break;
        case 17:
            break;
        case 131073:
            break;
        case 131076:
            break;
        case 131078:
            break;
        case 131083:
            break;
        case 131086:
            break;
        case 131091:
            break;
        case 196608:
            break;
        case 262144:
            break;
        case 327680:
            break;
        case 393219:
            break;
        case 458752:
            break;
        case 458753:
            break;
        case 458754:
            break;
        case 458755:
            break;
        case 524288:
            break;
        case 589824:
            break;
        case 589825:
            break;
        case 655360:
            break;
        case 786432:
            break;
        case 786433:
            break;
        case 786434:
            break;
        default:
            int group = key >> 16;
            int n;
            // An unloaded resource goes straight into slot 0, replacing whatever that slot held.
            if ((n = byteArray[group]) < 0) {
                n = loadCacheSlot(group, 0);
            }
            return cache[n][key & 0xffff];
        }
        // A listed key with no text block below, such as 393219, returns null.
        charSeqA = null;
        for (int n2 = 0; n2 < (300); n2++) {
            charSeqB[n2] = 0;
        }
        if (key == 262144) {
            int pos = 0;
            String text = "Pursued by Commodus and his men, Maximus is caught in a trap.";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqB[pos++] = '\u00a4';
            text = "Maximus must battle to escape his pursuers.";
            sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            // The result is a new array cut to the text length; it also stays in charSeqA until
            // the next call.
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 196608) {
            int pos = 0;
            String text = "Maximus was a great Roman General. He fought countless battles for the Romans but he was betrayed by his generals....";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 458752) {
            int pos = 0;
            String text = "Maximus has escaped Commodus and Cleander...for now.  He sets course to his home, but is attacked by a barbaric tribe.";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 458755) {
            int pos = 0;
            String text = "You have earned a Ballista.  Press * to summon your Ballista";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 458753) {
            int pos = 0;
            String text = "Collect blue potions to summon your Ballista";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 327680) {
            int pos = 0;
            String text = "Use your Ballista to shoot arrows to win the Bonus Level";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 458754) {
            int pos = 0;
            String text = "Destroy the switch to delay enemy reinforcements...";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 524288) {
            int pos = 0;
            String text = "On his journey home, Maximus is attacked by rogue soldiers...";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        }
        if (key == 589825) {
            int pos = 0;
            String text = "Maximus is captured and taken into slavery where he is trained as a Gladiator by Proximo.";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqB[pos++] = '\u00a4';
            text = "Maximus battles as a Gladiator in the local arena.";
            sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        } else if (key == 589824) {
            int pos = 0;
            String text = "Cleander: You have done well Maximus, but true Gladiators fight in Rome.";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqB[pos++] = '\u00a4';
            text = "Cleander: You must defeat me first....";
            sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        } else if (key == 655360) {
            int pos = 0;
            String text = "Proximo decides to take his Gladiators to Rome to battle in the Coliseum.";
            int sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqB[pos++] = '\u00a4';
            text = "Along the way, the Gladiators must fight local bandits.";
            sz = text.length();
            for (int i = 0; i < sz; i++) {
                charSeqB[pos++] = text.charAt(i);
            }
            charSeqA = new char[pos];
            for (int i = 0; i < pos; i++) {
                charSeqA[i] = charSeqB[i];
            }
        } else {
            if (key == 131078) {
                int pos = 0;
                String text = "Help";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 131076) {
                int pos = 0;
                String text = "Exit";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 131073) {
                int pos = 0;
                String text = "Play Game";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 131091) {
                int pos = 0;
                String text = "Congratulations!  You won the game!!!";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 786433) {
                int pos = 0;
                String text = "Cleander: Now you must fight me, Maximus.  Prepare to die!";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 786432) {
                int pos = 0;
                String text = "Maximus the Gladiator must fight in the Coliseum to win his freedom.";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 786434) {
                int pos = 0;
                String text = "Maximus trains hard as a Gladiator but knows he must defeat Cleander.";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 17) {
                int pos = 0;
                String text = "Level Won";
                int sz = text.length();

                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }

                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 11) {
                int pos = 0;
                String text = "Are You Sure?";
                int sz = text.length();

                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }

                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 131083) {
                int pos = 0;
                String text = "Controls:  DPad Up/2: Move Up,  Dpad Down/8 Move Down,  DPad Right/6 Move Right,  DPad Left/4: Move Left,   1,3,7,9: Move Diagonal.  OK/5: Attack.   Press OK/5 repeatedly to start combo attack.   Defense: Stay Still.";
                int sz = text.length();
                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }
                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

            if (key == 131086) {
                int pos = 0;
                String text = "GLADIATOR @ Version 1-0-13 @GLADIATOR @TM and (c)2011 Example Films.  All Rights Reserved. @All logos of Sample Studios are trademarks of Sample Studios. @ (c)2011 Sample Studios. All Rights Reserved.";
                int sz = text.length();

                for (int i = 0; i < sz; i++) {
                    charSeqB[pos++] = text.charAt(i);
                }

                charSeqA = new char[pos];
                for (int i = 0; i < pos; i++) {
                    charSeqA[i] = charSeqB[i];
                }
            }

        }
        return charSeqA;
    }

    private static String charsToString(char[] chars) {
        return new String(chars);
    }

    // ========== RESOURCE LOADER ==========

    private int findCacheSlot(int n) {// find a suitable slot to load assets and return index
        if (byteArray[n] != -1) {
            return byteArray[n];// already loaded into a slot
        }
        for (int i = 1; i < 14; i++) {
            // use the first slot that holds no resource yet
            if (cache == null || cache[i] == null) {
                return loadCacheSlot(n, i);
            }
        }
        return loadCacheSlot(n, 0);
    }

    /**
     * Loads resource i, or the header when i is -2, into slot j and returns j. Any resource mapped
     * to slot j is unmapped first, so byteArray never points at replaced data.
     */
    private int loadCacheSlot(int i, int j) {
        if (cache == null) {
            cache = new char[14][][];
        }

        for (int k = 0; k < 14; k++) {
            if (byteArray[k] == j) {
                byteArray[k] = -1;
            }
        }

        if (cache[j] != null) {
            for (int k = 0; k < cache[j].length; k++)
                cache[j][k] = null;
            cache[j] = null;
            System.gc();
        }
        // seek a file to load
        short offset = 0;
        int file = 0;
        int numEntries = 5;
        InputStream inputStream;

        inputStream = openResource("D2");
        // At this offset D2 holds one byte naming the header's file, then for each resource a
        // count and five (file, offset) pairs, one per column.
        skipBytes(inputStream, 17173);
        if (i == -2) {
            file = readByte(inputStream);
        } else {
            readByte(inputStream);
            // Records are read in order up to i, and only the values of record i survive the loop.
            for (int k = 0; k <= i; k++) {
                numEntries = readByte(inputStream);
                int l;
                for (l = 0; l <= byteCode; l++) {
                    file = readByte(inputStream);
                    offset = readShort(inputStream);
                }
                // Skip the unused pairs so the next record starts in line.
                while (l < 5) {
                    readByte(inputStream);
                    readShort(inputStream);
                    l++;
                }
            }
        }

        closeQuietly(inputStream);
        // The data file is "D" plus the file number, e.g. file 3 opens "D3".
        inputStream = openResource(new StringBuffer("D")
                .append(Integer.toString(file)).toString());
        skipBytes(inputStream, offset);
        // loading the assets
        char[] temp = new char[1024];
        cache[j] = new char[numEntries][];// store assets in slot
        for (int k = 0; k < numEntries; k++) {
            int l = 0;
            // each entry is a zero-terminated character sequence
            for (int c = readByte(inputStream); c != 0; c = readByte(inputStream)) {
                temp[l++] = (char) c;
            }

            cache[j][k] = new char[l];
            System.arraycopy(temp, 0, cache[j][k], 0, l);
        }
        closeQuietly(inputStream);

        // A header load (i = -2) leaves no id mapping.
        if (i >= 0)
            byteArray[i] = (byte) j;

        return j;
    }

    /**
     * Returns flag table id, from 0 to 10. All 11 tables are read from D2 on the first call and
     * kept.
     */
    private int[] loadTileFlags(int id) {
        if (intTableF == null) {
            intTableF = new int[11][];
            InputStream inputStream;
            inputStream = openResource("D2");
            skipBytes(inputStream, 17398);
            for (int k = 0; k < 11; k++) {
                short numEntries = readShort(inputStream);
                intTableF[k] = new int[numEntries];
                for (int n2 = 0; n2 < numEntries; n2++) {
                    // E.g. 0x0C05 becomes 0x30005, the same upper/lower 16-bit layout that
                    // drawClippedSprite splits into group and frame.
                    short n3 = readShort(inputStream);
                    // upper 6 bits move to bit 16 and up, lower 10 bits stay
                    intTableF[k][n2] = ((n3 & 0xfc00) << 6) | (n3 & 0x3ff);
                }
            }
            closeQuietly(inputStream);
        }
        return intTableF[id];
    }

}
