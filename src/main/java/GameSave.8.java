import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSave extends Canvas implements Runnable {
   private boolean paused = false;
   private boolean[] flags;
   private static long frameTime = 0L;
   private static int counter2;
   private static boolean running = true;
   private static boolean paused2 = false;
   private static boolean ready = false;
   private int frameCounter = 0;
   private char[] textBuffer = null;
   private char[] wordBuffer = null;
   private int cursor2 = 0;
   private Graphics screenGraphics;
   private Graphics bufferGraphics;
   int level = 1;
   private static int currentMenu = -1;
   private static Font font;
   private static StringBuffer[] strings;
   private static Graphics graphics;
   private static int colorA;
   private static int colorB;
   private static int colorC;
   private static int colorD;
   private static int colorE;
   private static int colorF;
   private static int colorG;
   private static int colorH;
   private int keyState;
   private int[] activeFrames;
   private int[] defaultOptions;
   private int[][] enemySprites;
   private byte[][] levelRows;
   private int animTimer2;
   private int animTimerMax;
   byte mode;
   private Image backgroundImage;
   private int cursorPos;
   private int bestScore;
   int[] choiceScores;
   private int lastKey;
   private int cameraMode;
   private int currentLevel;
   private int cellH;
   private int bonusCount;
   private int bossTimer;
   private int gridH;
   private int cellX2;
   private Image combinedImage;
   private Image backgroundImage2;
   private int flashTimer;
   private int flashColor;
   private int[][] spriteTable;
   private int[] cachedSprites;
   private int[][] actors;
   private int[] playerStats;
   private int[][] actorTable;
   private int[][] animTable2;
   private int[][] hitBoxes;
   private int[][] hitBoxes2;
   private int[][] enemyTable;
   private int[] hitBox;
   private int[] boxH;
   private Image[] tileImages;
   private Image[] layerImages;
   private Image extraImage;
   private Image[] icons;
   private int[] animState;
   private int[][] bonusTable2;
   private byte byteMode;
   private int menuSelection;
   private int menuScroll;
   private int[] fightCounters;
   private int difficulty;
   private int lives;
   private int nextState;
   private int frameDelay;
   byte colorIndex;
   private int score;
   private int baseScore;
   private int forceEnd;
   private int pendingLoad;
   byte[] boardCells;
   private int animSpeed2;
   private int cameraSpeed;
   private byte[] dataBytes;
   private short[][] regionX;
   private short[][] regionY;
   private short[][] regionWidth;
   private short[][] regionHeight;
   private short[][] offsetX;
   private short[][] offsetY;
   private Image[] imagesD;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;
   private int imageMax;

   private void drawPanel() {
      this.screenGraphics.setColor(15589290);
      // Fills from bossTimer to the right edge of the 128-by-140 screen.
      this.screenGraphics.fillRect(this.bossTimer, 0, 128 - this.bossTimer, 140);
   }

   /**
    * Steps through the result screen. Selection 0 computes the tallies once and saves. Selection 1
    * starts the scroll and moves straight on to 2. Selection 2 pins the scroll at 36, which
    * paintScene2 turns into 36 / 12 + 1 = 4 rows. Selection 4 leaves. Returns 3 to move to the
    * next level, otherwise 1.
    */
   private int updateMenu() {
      // The message shows once, only after the tally step, and then the flag is cleared.
      if (this.pendingLoad == 1 && this.menuSelection != 4 && this.menuSelection != 0) {
         this.setText(this.getMessageText(5), (char[])null);
         this.pendingLoad = 0;
      }

      this.activeFrames = this.defaultOptions;
      // Any key bit in this mask advances one step per call.
      if ((this.keyState & 8208) != 0) {
         ++this.menuSelection;
      }

      if (this.menuSelection == 0) {
         this.bestScore = 272;
         ++this.menuSelection;
         this.menuScroll = 0;
         // `>> 2` divides by 4 rounding toward negative infinity, so -5 gives -2.
         this.fightCounters[0] = this.baseScore >> 2;
         // playerStats[3] must not be zero, or the division throws ArithmeticException.
         this.fightCounters[1] = this.playerStats[17] * 10 + this.playerStats[2] * 10 / this.playerStats[3];
         if (this.cameraMode != 1 && this.forceEnd == 0) {
            int total;
            int remaining;
            // Gives the remaining share as a percentage of rows * 1000: 20 rows and gridH 5000
            // give 15000 * 100 / 20000 = 75. When cameraMode is 1 or forceEnd is set,
            // fightCounters[2] keeps its previous value, and paintScene2 hides that row for
            // cameraMode 1.
            if ((remaining = (total = this.levelRows[this.currentLevel].length * 1000) - this.gridH) > 0) {
               this.fightCounters[2] = remaining * 100 / total;
            } else {
               this.fightCounters[2] = 0;
            }
         }

         this.fightCounters[3] = this.fightCounters[2] + this.fightCounters[1] + this.fightCounters[0];
         this.score += this.fightCounters[3];
         this.fightCounters[4] = this.score;
         this.cursorPos = -3;
         this.saveState();
      }

      if (this.menuSelection == 1) {
         ++this.menuScroll;
         ++this.menuSelection;
      }

      if (this.menuSelection == 2) {
         this.menuScroll = 36;
      }

      if (this.menuSelection == 4) {
         // With forceEnd set, the level does not advance. The animation timers restart instead and
         // the call returns 1.
         if (this.forceEnd != 1) {
            ++this.currentLevel;
            this.cellH = this.currentLevel;
            this.nextState = 1;
            return 3;
         }

         this.animSpeed2 = 1;
         this.animTimerMax = 8;
         this.animTimer2 = 8;
      }

      return 1;
   }

   /**
    * The type is read from every third entry of the set's row, and alias types map onto shared
    * files. The variant survives only for type 9 with variant 2, giving "D9_00_02.png"; every
    * other type loads "D<type>_00_00.png".
    */
   private Image loadTileImage(int index, int variant, int set) {
      int[] row;
      int type;
      if ((type = (row = this.enemySprites[set])[index * 3]) == 16) {
         type = 14;
      }

      if (type == 23) {
         type = 22;
      }

      if (type == 27) {
         type = 17;
      }

      if (type == 31) {
         type = 29;
      }

      if (type != 9 || variant != 2) {
         variant = 0;
      }

      String name = new StringBuffer("D").append(type).append("_00_0").append(variant).append(".png").toString();
      int sprite = type;
      // Type 32 picks a file per index. Indexes without their own name, such as 5, fall back to
      // "D32_00_00.png".
      if (type == 32) {
         if (index == 0) {
            name = "D32_00_00.png";
         }

         if (index == 1) {
            name = "D32_01_00.png";
         }

         if (index == 2) {
            name = "D32_02_00.png";
         }

         if (index == 3) {
            name = "D32_03_00.png";
         }

         if (index == 4) {
            name = "D32_04_00.png";
         }

         if (index == 6) {
            name = "D32_06_00.png";
         }
      }

      Image image;
      return image = loadImage(name);
   }

   /**
    * Marking all ten entries -1 makes findSavedLevel resolve to level 0.
    */
   private void resetState() {
      for(int i = 0; i < 10; ++i) {
         this.boxH[i] = -1;
      }

      this.playerStats[24] = 0;
      this.playerStats[25] = 0;
      this.playerStats[27] = 0;
      this.playerStats[26] = 0;
      this.playerStats[17] = 3;
      this.playerStats[28] = 0;
      this.score = 0;
      this.byteMode = 0;
      this.lives = 3;
      this.cellH = 0;
      this.currentLevel = 0;
      this.forceEnd = 0;
   }

   /**
    * Reads the 68-byte layout written by saveState: seven ints at bytes 0..24, then the ten level
    * entries from byte 28. The field order, including 27 before 26, must match saveState.
    */
   private void loadState() {
      for(int i = 0; i < 10; ++i) {
         this.boxH[i] = readIntAt(this.boardCells, 28 + (i << 2));
      }

      this.playerStats[24] = readIntAt(this.boardCells, 0);
      this.playerStats[25] = readIntAt(this.boardCells, 4);
      this.playerStats[27] = readIntAt(this.boardCells, 8);
      this.playerStats[26] = readIntAt(this.boardCells, 12);
      this.playerStats[17] = readIntAt(this.boardCells, 16);
      this.playerStats[28] = readIntAt(this.boardCells, 20);
      this.score = readIntAt(this.boardCells, 24);
   }

   /**
    * Entries fill from the front and -1 ends the list. The last used entry becomes the current
    * level, and with none used, play starts at level 0. If all ten are used, the loop ends without
    * a break and byteMode and the level keep their earlier values.
    */
   private void findSavedLevel() {
      byte index = 0;

      while(index < 10) {
         if (this.boxH[index] != -1) {
            ++index;
         } else {
            this.byteMode = (byte)(index - 1);
            if (this.byteMode == -1) {
               this.currentLevel = this.cellH = 0;
            } else {
               this.currentLevel = this.cellH = this.boxH[index - 1];
            }
            break;
         }
      }

      this.lives = 3;
      this.forceEnd = 0;
   }

   /**
    * Spreads teardown over successive calls: call 1 sets cameraSpeed, 3 drops stage data, 4 clears
    * text and sets pendingLoad, and from 5 the per-difficulty release runs. Returns -1 while
    * unfinished and 0 when done. Difficulty 0 needs until call 6, and any difficulty other than 0,
    * 1, 2, 3, 5 or -1 keeps returning -1.
    */
   private int updateLoading() {
      ++this.frameDelay;
      if (this.frameDelay == 1) {
         this.cameraSpeed = -1;
      }

      if (this.frameDelay == 3) {
         this.clearLoadedData();
      }

      if (this.frameDelay == 4) {
         this.setText((char[])null, (char[])null);
         this.resetKeys();
         this.backgroundImage = null;
         this.pendingLoad = 1;
      }

      if (this.frameDelay > 4) {
         if (this.difficulty == 0) {
            GameSave game = this;
            if (this.frameDelay == 5 && game.lastKey != -1) {
               game.releaseCacheSlot(game.lastKey);
               game.lastKey = -1;
            }

            if (game.frameDelay == 6) {
               game.spriteTable = null;
               game.actors = null;
               game.actorTable = null;
               game.animTable2 = null;
               game.hitBoxes2 = null;
               game.enemyTable = null;
               game.animState = null;
               game.hitBox = null;
               game.cachedSprites = null;
               game.tileImages = null;
               game.layerImages = null;
               game.combinedImage = null;
               game.backgroundImage2 = null;
               game.icons = null;
               game.extraImage = null;
               return 0;
            }

            return -1;
         }

         if (this.difficulty == 1) {
            GameSave game = this;
            game.releaseCacheSlot(1);
            return 0;
         }

         if (this.difficulty == 2) {
            GameSave game = this;
            game.hitBoxes = null;
            game.spriteTable = null;
            game.cachedSprites = null;
            game.tileImages = null;
            game.layerImages = null;
            game.combinedImage = null;
            game.backgroundImage2 = null;
            game.extraImage = null;
            return 0;
         }

         if (this.difficulty == 3) {
            GameSave game = this;
            game.releaseCacheSlot(13);
            return 0;
         }

         if (this.difficulty == 5) {
            GameSave game = this;
            game.actors = null;
            game.animTable2 = null;
            game.hitBoxes2 = null;
            game.animState = null;
            game.spriteTable = null;
            game.cachedSprites = null;
            game.bonusTable2 = null;
            game.tileImages = null;
            game.layerImages = null;
            game.combinedImage = null;
            game.backgroundImage2 = null;
            return 0;
         }

         if (this.difficulty == -1) {
            return 0;
         }
      }

      return -1;
   }

   private void paintScene2() {
      if (this.difficulty == 0) {
         GameSave game = this;
         if (this.animSpeed2 == 0) {
            game.screenGraphics.setClip(0, 0, 128, 140);
            game.setClipRegion(0, 0, 128, 140);
            game.drawBackground();
            game.drawHeader();
            if (game.currentLevel != 11) {
               game.drawEnemies(0);
            }

            if (game.cellX2 != 4 || game.bonusCount == 0) {
               game.drawSprites(0);
            }

            if (game.currentLevel != 11) {
               game.drawEnemies(1);
            }

            game.drawOverlay();
            game.drawHud();
            GameSave view = game;
            // Only flashColor 720903 draws the sprite, at an x from 104 to 114 depending on
            // flashTimer % 10. For other colors the timer still counts down.
            if (game.flashTimer > 0) {
               if (view.flashColor == 720903) {
                  // Sprite bounces horizontally while the flash timer runs down
                  int x = 128 - (Math.abs(view.flashTimer % 10 - 5) << 1) - 14;
                  int color = view.flashColor;
                  Graphics screen = view.screenGraphics;
                  Graphics buffer = view.bufferGraphics;
                  view.drawClippedSprite(x, 35, color, screen);
               }

               --view.flashTimer;
            }

            if (game.cellX2 == 4) {
               game.clearBackground();
            }

            game.drawSprites(1);
         }
      }

      if (this.difficulty == 1) {
         GameSave game = this;
         // Nothing is drawn once the menu has reached selection 4.
         if (this.animSpeed2 == 0 && game.menuSelection != 4) {
            game.screenGraphics.setClip(0, 0, 128, 140);
            game.setClipRegion(0, 0, 128, 140);
            game.drawPanel();
            GameSave view = game;
            int startX = 0;
            int startY = 0;
            int lineY = 30;
            initFont(view.screenGraphics, 0, 0, 0);
            initTextStyle(22, 12105950, 3223920, 0, 128, 0, 0);
            int titleId = 65537;
            if (view.menuSelection == 3) {
               titleId = 65536;
            }

            layoutText(view.getMessageText(titleId), 64, 3, 17, 1);
            if (view.menuSelection == 2 || view.menuSelection == 1) {
               // lineY starts at 30 and steps 21 per row, so the rows land at 51, 72, 93 and 114.
               int visibleRows = view.menuScroll / 12 + 1;

               for(int row = 0; row < visibleRows; ++row) {
                  lineY += 21;
                  if (view.cameraMode != 1 || row != 2) {
                     int value = view.fightCounters[row];
                     strings[0] = (new StringBuffer()).append(value);
                     initFont(view.screenGraphics, 0, 0, 0);
                     initTextStyle(22, 0, 0, 0, 128, 0, 0);
                     layoutText(view.getMessageText(row + 65538), 5, lineY, 36, 0);
                     layoutText(view.getMessageText(20), 123, lineY, 40, 0);
                  }
               }
            } else if (view.menuSelection == 3) {
               int total = view.fightCounters[4];
               strings[0] = (new StringBuffer()).append(total);
               initFont(view.screenGraphics, 0, 0, 0);
               initTextStyle(22, 0, 0, 0, 128, 0, 0);
               layoutText(view.getMessageText(20), 64, 72, 33, 0);
            }

            game.drawTitleImage();
         }
      }

      if (this.difficulty == 2) {
         this.paintFrame();
      }

      if (this.difficulty == 3) {
         GameSave game = this;
         int speed = this.animSpeed2;
      }

      if (this.difficulty == 5) {
         this.paintScene();
      }

   }

   // Packs progress into the save buffer before handing it on
   private void saveState() {
      writeIntAt(this.playerStats[24], this.boardCells, 0);
      writeIntAt(this.playerStats[25], this.boardCells, 4);
      writeIntAt(this.playerStats[27], this.boardCells, 8);
      writeIntAt(this.playerStats[26], this.boardCells, 12);
      writeIntAt(this.playerStats[17], this.boardCells, 16);
      writeIntAt(this.playerStats[28], this.boardCells, 20);
      writeIntAt(this.score, this.boardCells, 24);

      // Level entries take four bytes each in bytes 28..67, so entry 3 sits at 40.
      for(int i = 0; i < 10; ++i) {
         writeIntAt(this.boxH[i], this.boardCells, 28 + (i << 2));
      }

      this.startLoader();
   }

   // Loads one stage per call; true once all 71 stages have been visited
   private boolean loadNextBlock() {
      if (paused) {
         if (this.imageMax == 71) {
            return true;
         } else {
            return false;
         }
      } else {
         // Stages with no slot (-1) are skipped but still counted. While paused, nothing loads and
         // the position does not move.
         if (this.dataBytes[this.imageMax] >= 0) {
            this.loadStage(this.imageMax, this.dataBytes[this.imageMax]);
         }

         ++this.imageMax;
         if (this.imageMax == 71) {
            return true;
         } else {
            return false;
         }
      }
   }

   private void clearLoadedData() {
      // The slot arrays and the stage map are all 71 long, so one pass clears every slot and
      // unmaps every stage.
      for(int i = 0; i < 71; ++i) {
         this.imagesD[i] = null;
         this.offsetY[i] = null;
         this.offsetX[i] = null;
         this.regionHeight[i] = null;
         this.regionWidth[i] = null;
         this.regionY[i] = null;
         this.regionX[i] = null;
         this.dataBytes[i] = -1;
      }

      System.gc();
   }

   private void unloadStage(int stage) {
      byte slot;
      // A negative entry means the stage holds no slot, so nothing is freed.
      if ((slot = this.dataBytes[stage]) >= 0) {
         this.imagesD[slot] = null;
         this.offsetY[slot] = null;
         this.offsetX[slot] = null;
         this.regionHeight[slot] = null;
         this.regionWidth[slot] = null;
         this.regionY[slot] = null;
         this.regionX[slot] = null;
         this.dataBytes[stage] = -1;
         System.gc();
      }
   }

   private int getStage(int stage) {
      // Slot 0 never counts as cached here. The free-slot search covers only 1..70, and slot 0 is
      // reused, evicting its stage, only when every other slot holds an image.
      if (this.dataBytes[stage] > 0) {
         return this.dataBytes[stage];
      } else {
         for(int slot = 1; slot < 71; ++slot) {
            if (this.imagesD[slot] == null) {
               return this.loadStage(stage, slot);
            }
         }

         return this.loadStage(stage, 0);
      }
   }

   private int loadStage(int stage, int slot) {
      // Fixed source rectangles that replace the stored ones for stages 13 and 14
      short[][] blockSpecs = new short[][]{{49, 44, 11, 9}, {0, 52, 11, 10}, {38, 44, 11, 9}, {25, 51, 11, 10}, {11, 37, 14, 15}, {40, 23, 13, 10}, {25, 10, 19, 10}, {46, 53, 10, 10}, {13, 20, 11, 13}, {24, 53, 11, 8}, {0, 37, 11, 15}, {50, 33, 12, 11}, {0, 20, 12, 16}, {26, 28, 12, 13}, {11, 52, 11, 10}, {24, 42, 14, 9}, {44, 13, 15, 10}, {24, 0, 21, 10}, {0, 0, 24, 10}, {36, 53, 9, 11}, {38, 32, 12, 11}, {45, 0, 16, 13}, {0, 10, 14, 7}, {25, 20, 14, 8}};
      short[][] altSpecs = new short[][]{{0, 14, 17, 15}, {25, 53, 9, 15}, {34, 53, 12, 14}, {17, 53, 8, 15}, {52, 23, 15, 14}, {17, 35, 17, 15}, {20, 0, 19, 13}, {18, 21, 18, 14}, {0, 29, 17, 13}, {35, 23, 17, 14}, {20, 13, 19, 7}, {46, 53, 11, 14}, {34, 37, 16, 16}, {0, 42, 17, 14}, {0, 0, 20, 13}, {50, 37, 16, 13}, {40, 8, 19, 14}, {0, 56, 15, 5}, {40, 0, 20, 8}};
      // A stage already held in this same slot returns early without reading D1 again.
      if (this.dataBytes[stage] == (byte)slot && this.imagesD[slot] != null) {
         return slot;
      } else {
         // A slot belongs to at most one stage, so any stage still mapped to this slot is unmapped
         // before the slot is overwritten.
         for(int other = 0; other < 71; ++other) {
            if (this.dataBytes[other] == slot) {
               this.dataBytes[other] = -1;
            }
         }

         this.imagesD[slot] = null;
         this.offsetY[slot] = null;
         this.offsetX[slot] = null;
         this.regionHeight[slot] = null;
         this.regionWidth[slot] = null;
         this.regionY[slot] = null;
         this.regionX[slot] = null;
         System.gc();
         InputStream stream;
         skipBytes(stream = this.openResource("D1"), 0);
         int offset = 0;

         // D1 starts with 71 short counts, one per stage, then 12-byte records of six shorts.
         // Summing the earlier counts locates this stage's first record: counts 5 and 7 before
         // stage 2 put it 144 bytes into the record area.
         for(int i = 0; i < stage; ++i) {
            offset += readShort(stream);
         }

         short count = readShort(stream);

         // Skip the rest of the per-stage count table
         for(int i = 0; i < 71 - stage - 1 << 1; ++i) {
            readByte(stream);
         }

         skipBytes(stream, offset * 12);
         this.regionX[slot] = new short[count];
         this.regionY[slot] = new short[count];
         this.regionWidth[slot] = new short[count];
         this.regionHeight[slot] = new short[count];
         this.offsetX[slot] = new short[count];
         this.offsetY[slot] = new short[count];

         for(int i = 0; i < count; ++i) {
            this.regionX[slot][i] = readShort(stream);
            this.regionY[slot][i] = readShort(stream);
            this.regionWidth[slot][i] = readShort(stream);
            this.regionHeight[slot][i] = readShort(stream);
            this.offsetX[slot][i] = readShort(stream);
            this.offsetY[slot][i] = readShort(stream);
            if (stage != 13 && stage != 14) {
               this.regionX[slot][i] /= 2;
               this.regionY[slot][i] /= 2;
               short value;
               int low;
               // Only the low 8 bits hold the width and are halved; the high bits are kept, so
               // 0x0131 becomes 0x0118.
               int half = (low = (value = this.regionWidth[slot][i]) & 255) / 2;
               this.regionWidth[slot][i] = (short)((value & -256) + half);
               int carry = 0;
               // Height rounds up while x and y round down, so a height of 15 becomes 8 and no
               // half row is lost.
               if ((this.regionHeight[slot][i] & 1) == 1) {
                  carry = 1;
               }

               this.regionHeight[slot][i] /= 2;
               this.regionHeight[slot][i] += carry;
               // -1 marks an unset offset and is kept as is. On stage 13 an unset offsetY becomes
               // -2 instead.
               if (this.offsetX[slot][i] != -1) {
                  this.offsetX[slot][i] /= 2;
               }

               if (this.offsetY[slot][i] != -1) {
                  this.offsetY[slot][i] /= 2;
               } else if (stage == 13) {
                  this.offsetY[slot][i] = -2;
               }
            } else {
               // Records come in pairs that share one rectangle. The odd record stores the width
               // minus 32768, so width 11 becomes -32757 with the top bit set. Stage 13 can take
               // at most 48 records and stage 14 at most 38, or the table index goes out of range.
               int pair = i / 2;
               short tileX = blockSpecs[pair][0];
               short tileY = blockSpecs[pair][1];
               short tileW = blockSpecs[pair][2];
               short tileH = blockSpecs[pair][3];
               if (stage == 14) {
                  tileX = altSpecs[pair][0];
                  tileY = altSpecs[pair][1];
                  tileW = altSpecs[pair][2];
                  tileH = altSpecs[pair][3];
               }

               this.regionX[slot][i] = tileX;
               this.regionY[slot][i] = tileY;
               this.regionWidth[slot][i] = tileW;
               this.regionHeight[slot][i] = tileH;
               if ((i & 1) == 1) {
                  this.regionWidth[slot][i] = (short)(tileW - 32768);
               }

               if (this.offsetX[slot][i] != -1) {
                  this.offsetX[slot][i] /= 2;
               }

               if (this.offsetY[slot][i] != -1) {
                  this.offsetY[slot][i] /= 2;
               } else if (stage == 13) {
                  this.offsetY[slot][i] = -2;
               }
            }
         }

         closeQuietly(stream);
         this.imagesD[slot] = loadImage((new StringBuffer("BS")).append(stage).append(".png").toString());
         this.dataBytes[stage] = (byte)slot;
         return slot;
      }
   }

   /**
    * Only the height argument is used; the stored origin is always 0,0 and the width always 128.
    */
   private void setClipRegion(int x, int y, int w, int clipHeight) {
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = 128;
      this.clipHeight = clipHeight;
   }
}
