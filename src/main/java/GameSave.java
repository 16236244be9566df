/*
 * Runs a complete fixed-screen game on one canvas, and the canvas's run() method is also the game
 * thread. Each frame, run() sleeps to keep about 75 ms per frame, then does one step of start-up
 * loading or one step of game logic, paints synchronously, and lets update() service music cues
 * and deferred key releases. Game logic for the play modes (level, results, cutscene, mode 3 and
 * arena) runs in run(), which switches between them through requestedPlayMode and playMode.
 * paint() draws the running play mode and also drives a menu and dialog state machine through
 * screenState, requestedState and statePhase. Keys reach the loop through keyPressed and
 * keyReleased, the keysState bitmask and two 16-slot press and release rings. Sprite sheets are
 * cached in 71 slots by getStage and loadStage, text groups in 14 slots by findCacheSlot and
 * loadCacheSlot, and progress is packed into savedGame and handed to saveSettings.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The game's main canvas; it also runs as the game thread.
public final class GameSave extends Canvas implements Runnable {

    /**
     * loadedParts once loading is done; update() only acts while loadedParts equals GAME_POLL and
     * does nothing once finished is set.
     */
    private static final int GAME_POLL = 7;

    /**
     * Set by pause() and cleared by resume(). While it is true the three loaders do no work, and
     * keyPressed and keyReleased ignore keys.
     */
    private boolean paused = false;

    /**
     * Marks for the nodes that sortDrawOrder has not picked yet; initState allocates 120 of them.
     */
    private boolean[] flags;

    /**
     * Clock reading taken when the previous frame's sleep ended; run() subtracts it from the clock
     * to measure how long the frame's work took.
     */
    private static long frameTime = 0L;

    /**
     * Milliseconds of work measured for the current frame, the input to the 75 ms pacing.
     */
    private static int frameElapsed;

    /**
     * pause() sets this to 3. run() then makes two 10 ms sleeps (3 to 2, then 2 to 1) and runs its
     * next frame on the third pass.
     */
    private static int delayCounter;

    /**
     * Loop condition of run(). Exit states 29 and 30 clear it; the loop then ends, playback stops
     * and destroyApp is called.
     */
    private static boolean running = true;

    /**
     * Becomes true on the first loading-screen paint. From then on run() checks isShown() every
     * frame, pausing while hidden and resuming when shown again.
     */
    private static boolean paused2 = false;

    private static boolean ready = false;

    /**
     * Set to 1 by setText. paint redraws the softkey bar and clears this flag, but only on a paint
     * with overlayMode at 0.
     */
    private int softkeysChanged = 0;

    /**
     * Both softkey labels start null, which leaves that softkey blank.
     */
    private char[] rightSoftkeyLabel = null;

    /**
     * Drawn left-aligned at x 2 in the bottom bar; the right label is right-aligned at x 126.
     */
    private char[] leftSoftkeyLabel = null;

    private int paintCount = 0;

    private Graphics screenGraphics;

    private Graphics bufferGraphics;

    private int loadedParts = 0;

    private int loadProgress = 0;

    /**
     * Package-private, like language, gameCompleted, highScores, highScoreNames and savedGame, so
     * other classes in the same package can read and write it directly. It starts at 1.
     */
    int soundAnswer = 1;

    private int tableLoadStage = 0;

    private MidiPlayer midiPlayer = null;

    /**
     * Starts at -1, which is not a valid array index.
     * Static, so the menu value is shared by every instance; -2 is written whenever a playing cue
     * is stopped.
     */
    private static int musicCommand = -1;

    private static boolean cueActive = false;

    private static Font font;

    private static int widestLine;

    private static StringBuffer[] strings;                  // dynamic text buffers for drawString

    private static Graphics graphics;

    private static int spaceWidth;

    private static int lineHeight;

    private static int currentTextColor;

    private static int currentOutlineColor;

    private static int wrapWidth;

    private static int heightLimit;

    private static int textStart;

    private static int resumeOffset;

    private static char[] lineChars = new char[64];

    private static char[] wordChars = new char[64];

    private int keyReadSlot;

    private int keyWriteSlot;

    private int keysState;

    private int keyRead;

    private int[] pressBuf;

    private int[] releaseBuf;

    private int inputKeys;

    private int keysPrev;

    private int keyState;

    private int lastKeyCode;         // last key code

    private int keyPressCount;         // position within the current digit key's letters

    private int[] keyMap;

    private boolean queueKeys = false;

    /**
     * Fixed capacity of ten entries; queueHead starts at the first slot.
     * Holds at most 10 pending key codes; queueHead counts the filled slots, and access is guarded
     * by locking this array.
     */
    private int[] eventQueue = new int[10];

    private int queueHead = 0;

    private boolean clearPending = false;

    private Random random;

    private int[] menuKeyMap;

    private int[] playKeyMap;

    private int[] arenaKeyMap;

    /**
     * Twelve byte entries, two of them -1, so readers get signed values.
     * Для каждого уровня — номер дополнительного набора ресурсов, -1 если его нет.
     */
    private byte[] levelTextGroups = { 6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12 };

    private int[] enemyDelays = { 
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
        3, 3, 3, 3, 3, 21 };

    private int[][] enemySprites;

    private int[] skyColors = new int[5];

    private byte[] offsetBase;

    private byte[] frameData;

    private byte[] cellData;

    private int[][] frameCounts;

    private int[] animOffsets;

    private int[] arenaLevels;

    private int[][] attackFrames;

    private int[][] choiceTables;

    private byte[] rowEffects;

    private byte[] rowLaneKinds;

    private byte[] rowPlacements;

    private byte[] rowWaves;

    private byte[] enemyTypes;

    private byte[] objectBytes;

    private byte[] animIndex;

    private byte[][] levelRows;

    private int[][] hitboxes;

    private byte[] cellAnimSets;

    private int[] eventTable;

    private byte[] enemyStateAnims;

    private byte[] enemyStateSteps;

    private byte[] playerStateAnims;

    private int[] animSetSizes;

    private byte[][] animFrames;

    private byte[][] animIndex2;

    private int[] intTable;

    private byte[] byteTableA;

    private int[] expTable;

    private byte[][] moveTable;

    private byte[] moveUnlockRows;

    private byte[][] enemyKinds;

    private int[] bonusTable;

    private byte[] byteTableC;

    private byte splashIndex;

    private int[] splashSprites;

    private Image bgImage;

    private Image gcImage;

    private Image titleImage;

    private long stateStartTime;

    private int screenState;

    private int requestedState;

    private int previousState;

    private byte layoutPending;

    byte language;

    private int stateFrame;

    private int textId;

    private int menuResult;

    private int confirmTarget;

    private boolean busy;

    private byte statePhase;

    private int cursor;

    private int lastChoiceDrawn;

    private int menuItemCount;

    private Image messageImage;

    private int imageHeight;

    private int[] cursorStops;

    private int dialogPlacement;

    private int textPage;

    private int nextTextPage;

    private int screenFlags;

    private int[] stateScreenFlags;

    private int columnIndex;

    private char[] editedName;

    private int lastKeyFrame;

    private int lastDigitKey;

    private int[] savedKeyMap;

    private boolean cheatsEnabled;

    private boolean lifeCheat;

    private int highlightIndex;

    private Image glyphImage;

    private char[] nameInput;

    int[] highScores;

    char[][] highScoreNames;

    private char[][] defaultNames;

    private int settingsLoaded;

    private String[] supportPrefixes;

    private Image flagImage;

    private int hitCount;

    private int loadStep;

    private int initDone;

    private int lastKey;

    private int cellX;

    private int cameraMode;

    private int currentLevel;

    private int cellH;

    private int actionTaken;

    private int levelEndPhase;

    private int bossTimer;

    private int unlockedMove;

    private int activeCount;

    private int levelFrames;

    private int frameIndex;

    private int roundIndex;

    private int roundPhase;

    private int currentLevelRow;

    private int mapMode;

    private int bannerHeight;

    private int currentIndex;

    private int parallaxFactor;

    private Image combinedImage;

    private Image backgroundImage2;

    private int layerCount;

    private int backgroundMode;

    private int minCameraX;

    private int maxCameraX;

    private int horizon;

    private int imageHeight2;

    private int levelComplete;

    private int flashTimer;

    private int flashColor;

    private int[][] spriteTable;

    private int[] drawOrder;

    private int[][] actors;

    private int[] playerStats;

    private int[][] actorTable;

    private int[][] animTable2;

    private int[][] hitBoxes;

    private int[][] hitBoxes2;

    private int[][] enemyTable;

    private int[] hitBox;

    private int[] rectA;

    private int[] rectB;

    private int[] levelHistory;

    private Image[] tileImages;

    private Image[] layerImages;

    private Image extraImage;

    private int[] equipment;

    private int frameIndex2;

    private Image[] icons;

    private int[][] effects;

    private int[][] effectBuffer;

    private int[] animState;

    private int keyCount;

    private int keyIndex;

    private int[] bobOffsets;

    private int cameraX;

    private int cameraY;

    private int groundY;

    private int lastAttack;

    private int cooldown;

    private int cursorIndex;

    private int dragX;

    private int cutsceneStep;

    private int fadeAlpha;

    private int attackTimer;

    private int cooldown2;

    private int cutscene;

    private int bossSprite;

    private int shakeTimer;

    private int dropCount;

    private int[][] bonusTable2;

    private byte byteMode;

    private int[] heroAttrs;

    private int resultStep;

    private int titleFrames;

    private int[] fightCounters;

    private int playMode;

    private int requestedPlayMode;

    private int playFrames;

    private int nextState;

    private int frameDelay;

    private int restartRequested;

    byte gameCompleted;

    private byte firstRun;

    private int score;

    private int baseScore;

    private int frameParity;

    private int forceEnd;

    private int hitHalfW;

    private int hitHalfH;

    private int hitW;

    private int hitH;

    private int softkeyHintPending;

    byte[] savedGame;

    private int continueSaved;

    private int overlayShown;

    private int overlayMode;

    private int requestedTrack;

    private int playingTrack;

    private long cueUntil;

    private int cueTimer;

    private StringBuffer[] loadingDots;

    private byte[] spriteGroupSlots;

    private short[][] regionX;

    private short[][] regionY;

    private short[][] regionWidth;

    private short[][] regionHeight;

    private short[][] offsetX;

    private short[][] offsetY;

    private Image[] stageImages;

    private int clipX;

    private int clipY;

    private int clipWidth;

    private int clipHeight;

    private int spriteLoadIndex;

    private byte textLanguage;

    private byte[] textGroupSlots;

    /**
     * The brackets after the name add a third dimension, so the declared type is char[][][].
     * Fourteen slots, each an array of character entries read from one resource; null marks a free
     * slot.
     */
    private char[][] cache[];

    /**
     * Preload progress: resources 0 to 13 load one per loadTextGroups call, and 14 means done.
     */
    private int textLoadIndex;

    private char[] charSeqA;

    private char[] charSeqB;

    private int[][] menuTables;

    private gladiator midlet;

    private String supportUrl;

    private boolean finished;


    private static void pause(final int pause) {
        try {
            Thread.sleep(pause);
        }
        catch (Exception ex) {}
    }

    public final void run() {
      frameTime = System.currentTimeMillis();
      try {
        while (running) {
          if (paused2) {
            if (!isShown()) {
              if (!paused) pause();
              pause(100); continue;
            }
            if (paused) resume();
          }
          if (delayCounter > 0) {
            if (--delayCounter > 0) {
              pause(10); continue;
            }
          }
          // frame pacing: aim for 75 ms per frame
          frameElapsed = (int)(System.currentTimeMillis() - frameTime);
          int sleep = 75 - frameElapsed;
          if (sleep < 0) sleep = 5;
          else if (sleep > 75) sleep = 75;
          pause(sleep);

          frameTime = System.currentTimeMillis();

          if (!finished) {
            if (this.loadedParts == 7) {
              // overlayShown is set to 1 at the end of any frame that left overlayMode non-zero. The
              // first later frame that ended with overlayMode at zero hands that latch to
              // softkeyHintPending, which shows message 0 when play resumes, and then clears it.
              if (this.overlayMode == 0 && this.overlayShown == 1) {
                this.softkeyHintPending = this.overlayShown;
                this.overlayShown = 0;
              }
              this.overlayMode = 0;
              // The play logic runs only while screenState is zero (play). Any menu or dialog state
              // routes the frame to advanceKeys() instead.
              if (this.screenState == 0) {
                if (this.restartRequested == 1) {
                  this.restartRequested = 0;
                  this.loadState();
                  this.requestedPlayMode = 4;
                }

                // requestedPlayMode holds the requested mode and playMode the current one. A change is
                // applied only on a frame where releasePlayMode() returns 0; until then the request
                // stays pending and this block runs again next frame.
                if (this.requestedPlayMode != this.playMode) {
                  if (this.requestedPlayMode == 0 || this.requestedPlayMode == 2 || this.requestedPlayMode == 5) {
                    this.overlayMode = 3;
                  } else {
                    this.overlayMode = 1;
                  }

                  if (this.releasePlayMode() == 0) {
                    this.frameDelay = 0;
                    // Request 4, set after loadState(), enters state 0. State 0 is turned into
                    // state 5 when arenaLevels marks the current level.
                    if (this.requestedPlayMode == 4) {
                      this.requestedPlayMode = 0;
                    }
                    if (this.requestedPlayMode == 0) {
                      if (this.arenaLevels[this.currentLevel] == 1) {
                        this.requestedPlayMode = 5;
                      }
                    }
                    System.gc();
                    this.playMode = this.requestedPlayMode;

                    if (this.nextState == 1) {
                      for (int idx = 0; idx < 9; idx++) {
                        if (this.intTable[idx*3] == this.cellH) {
                          this.cursorIndex = idx;
                          if (this.playMode == 0 && this.intTable[idx*3 + 1] == 0) {
                            this.currentLevel = this.intTable[idx*3];
                            this.requestedPlayMode = 2;
                            this.playMode = 2;
                            break;
                          }
                          if (this.playMode == 3 && this.intTable[idx*3 + 1] == 1) {
                            this.currentLevel = this.intTable[idx*3];
                            this.requestedPlayMode = 2;
                            this.playMode = 2;
                            break;
                          }
                        }
                      }
                      this.nextState = 0;
                    }

                    // Only levels 0 to 11 index levelTextGroups (12 entries). Entering state 3 past
                    // level 11 ends the run instead: the board is cleared to -1, playMode
                    // becomes -1 so none of the set-up branches below apply, and an 8-frame timer
                    // starts.
                    if (this.currentLevel > 11) {
                      if (this.playMode == 3) {
                        this.forceEnd = 1;
                        this.gameCompleted = 1;
                        for (int idx = 0; idx < this.savedGame.length; idx++) {
                          this.savedGame[idx] = -1;
                        }
                        this.saveSettings();
                        this.playMode = -1;
                        this.screenState = 8;
                        this.requestedState = 8;
                      }
                    }

                    if (this.playMode == 0) {
                      this.initState();
                      this.hitBox = new int[4];
                      this.actors = new int[3][23];
                      this.actorTable = new int[4][5];
                      this.animTable2 = new int[3][6];
                      this.hitBoxes2 = new int[3][4];
                      this.enemyTable = new int[5][3];
                      this.animState = new int[12];
                      for (int idx = 0; idx < 4; idx++) {
                        this.actorTable[idx][2] = 2;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        this.actors[idx][0] = 14;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        this.animTable2[idx][2] = 1;
                      }

                      for (int idx = 0; idx < 3; idx++) {
                        this.effects[idx][7] = -3;
                      }
                      for (int idx = 0; idx < 2; idx++) {
                        this.effectBuffer[idx][0] = 4;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        this.fightCounters[idx] = 0;
                      }

                      this.addNode(1, 0, 15, 16);

                      if (this.currentLevel == 1) {
                        this.playerStats[25]++;
                      }
                      this.playerStats[3] = 90 + this.playerStats[24] * 45;
                      this.playerStats[2] = this.playerStats[3];
                      this.playerStats[15] = 8 + 3 * this.playerStats[26];
                      this.playerStats[16] = this.playerStats[25];

                      this.playerStats[0] = 0;
                      this.playerStats[9] = 0;
                      this.playerStats[10] = 0;
                      this.playerStats[18] = -1;
                      this.playerStats[19] = -1;
                      this.playerStats[21] = 0;
                      this.playerStats[22] = 30 + this.playerStats[27] * 10;
                      this.setPhase(0);
                      this.baseScore = 0;
                      this.levelFrames = 0;
                      this.loadStep = 0;
                      this.initDone = 0;
                      this.requestedTrack = 1;
                      this.cameraMode = 0;
                      this.levelComplete = 0;
                    }

                    if (this.playMode == 1) {
                      this.resultStep = 0;
                      this.findCacheSlot(1);
                      this.getStage(6);
                      this.getStage(4);
                    }
                    if (this.playMode == 2) {
                      this.initState();
                      this.cameraY = 70;
                      this.cooldown = 0;
                      this.loadStep = 0;
                      this.hitBoxes = new int[4][6];
                      this.initDone = 0;
                      this.dragX = 0;
                    }
                    if (this.playMode == 3) {
                      // levelTextGroups gives the cache slot used by each level, with -1 for none;
                      // kind 6 also uses slot 4.
                      byte kind;
                      if ((kind = this.levelTextGroups[this.currentLevel]) != -1) {
                        this.releaseCacheSlot(kind);
                      }
                      if (kind == 6) {
                        this.releaseCacheSlot(4);
                      }
                      this.findCacheSlot(13);
                      this.heroAttrs[1] = 0;
                      this.heroAttrs[0] = 0;

                      this.cameraY = 70 + (this.byteMode << 5);

                      this.getStage(6);
                      this.getStage(5);
                    }
                    if (this.playMode == 5) {
                      this.initState();
                      this.actors = new int[3][23];
                      this.animTable2 = new int[3][6];
                      this.hitBoxes2 = new int[3][4];
                      this.animState = new int[12];
                      this.bonusTable2 = new int[3][3];
                      this.cutsceneStep = 0;
                      this.loadStep = 0;
                      this.setPhase(1);
                      this.playerStats[3] = 40;
                      this.playerStats[2] = 40;
                      this.cameraMode = 1;
                      this.fadeAlpha = 100;
                      this.attackTimer = 0;
                      for (int idx = 0; idx < 3; idx++) {
                        this.actors[idx][0] = 14;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        this.animTable2[idx][2] = 1;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        this.fightCounters[idx] = 0;
                      }
                      this.baseScore = 0;
                      this.roundIndex = -1;
                      this.requestedTrack = 1;
                      this.cellX = 1;
                      this.cutscene = 0;
                      this.dropCount = 0;
                    }
                    this.frameParity = 0;
                  }
                } else {
                  if (this.playMode == 0) {
                    this.keyMap = this.playKeyMap;
                    int next;
                    if (this.loadStep != 100) {
                      this.loadStageImages();
                      this.sortDrawOrder();
                      next = 0;
                    } else {
                      if (this.forceEnd == 1) {
                        next = 1;
                      } else if (this.roundPhase == 0) {
                        if (this.initDone != 100) {
                          // stage set-up is spread over several frames, one step per frame
                          this.initDone++;
                          if (this.roundIndex == 0) {
                            this.overlayMode = 3;
                          } else {
                            this.overlayMode = 2;
                          }
                          if (this.initDone == 1) {
                            for (int row = 0; row < 120; row++) {
                              if (this.spriteTable[row][4] == this.roundIndex-2) {
                                if (this.spriteTable[row][2] != 1) {
                                  if (this.spriteTable[row][2] == 3) {
                                    this.actorTable[this.spriteTable[row][3]][2] = 2;
                                  }
                                  this.spriteTable[row][2] = 0;
                                }
                              }
                            }
                            if (this.levelRows[this.currentLevel].length == this.roundIndex) {
                              this.mapMode = 3;
                            } else {
                              this.mapMode = 0;
                              this.maxCameraX = (this.roundIndex + 1) * 160;
                              this.currentLevelRow = this.levelRows[this.currentLevel][this.roundIndex];
                            }

                            if (this.roundIndex != 0) {
                              final int[] ids = new int[3];
                              for (int row = 0; row < 3; row++) {
                                final byte kind = this.rowLaneKinds[this.currentLevelRow*3 + row];
                                ids[row] = this.enemyKinds[kind][6];
                              }
                              for (int row = 0; row < 3; row++) {
                                final int col = this.hitBoxes2[row][0];
                                final byte kind = this.enemyKinds[col][6];
                                for (int step = 0; step < 8; step++) {
                                  int mark = 1;
                                  if (this.mapMode != 3) {
                                    for (int pos = 0; pos < 3; pos++) {
                                      final int item = ids[pos];
                                      if (this.eventTable[(item<<3) + step] == this.eventTable[(kind<<3) + step]) {
                                        mark = 0;
                                      }
                                    }
                                  }
                                  int pos;
                                  if (mark == 1 && (pos = this.eventTable[(kind<<3) + step]) != -1) {
                                    this.unloadStage(pos >> 16);
                                  }
                                }
                              }
                            }

                            this.cellX = 1;
                          } else if (this.initDone == 2) {
                            this.unloadStage(9);
                          } else if (this.initDone == 3) {
                            this.unloadStage(10);
                          } else if (this.initDone == 4) {
                            int aux = 0;
                            for (int col = 0; col < 3; col++) {
                              final int state;
                              if ((state = this.effects[col][6]) == 2 || state == 1) {
                                aux = 1;
                              }
                            }
                            if (aux == 0) {
                              this.icons = null;
                            }
                          } else if (this.initDone == 5) {
                            System.gc();
                          }

                          // Steps 6 to 8 prepare one enemy kind per frame from rowLaneKinds, three
                          // per row. In the final round, step 6 instead offers an upgrade for each
                          // of stats 24 to 27 still below 5 and ends the set-up at once.
                          if (this.initDone >= 6 && this.initDone <= 8) {
                            if (this.mapMode == 0) {
                              final int row = this.initDone - 6;
                              final byte kind = this.rowLaneKinds[this.currentLevelRow*3 + row];
                              this.hitBoxes2[row][0] = kind;
                              final byte kind2 = this.enemyKinds[kind][6];
                              this.triggerEvents(kind2);
                              if (kind2 == 11) {
                                this.getStage(67);
                              }
                            } else if (this.mapMode == 3) {
                              this.maxCameraX = (this.roundIndex + 1) * 160 - 80;
                              int aux = 0;
                              for (int row = 0; row < 4; row++) {
                                if (this.playerStats[row + 24] < 5) {
                                  if (row == 0) aux = 0;
                                  if (row == 1) aux = 2;
                                  if (row == 2) aux = 3;
                                  if (row == 3) aux = 5;
                                  this.addNode(6, row, this.computeX(aux), columnOffset(aux));
                                }
                                this.hitCount = 0;
                              }
                              this.getStage(8);
                              this.initDone = 100;
                            }
                          } else if (this.initDone == 9) {
                            if (this.mapMode == 0) {
                              for (int row = 0; row < 5; row++) {
                                final int col = this.currentLevelRow*5 + row;
                                byte kind;
                                // Each row has 5 rowPlacements bytes. Bits 3-6 give the placement (15
                                // means none), bit 7 the kind, and bits 0-2 the slot. The masks
                                // make the byte's sign irrelevant.
                                if ((kind = (byte)((this.rowPlacements[col] >> 3) & 0xF)) != 15) {
                                  final byte kind2 = (byte)(((this.rowPlacements[col] >> 7) & 0x1));
                                  final byte slotNo = (byte)(this.rowPlacements[col] & 0x7);

                                  final int startX = this.computeX(kind);
                                  final int offset = columnOffset(kind);

                                  if (kind2 == 0) {
                                    final int step = this.hitBoxes2[slotNo][0];
                                    int pos;
                                    // first free actor slot
                                    for (pos = 0; this.actors[pos][0] != 14; pos++) {
                                    }
                                    this.actors[pos][0] = 0;
                                    this.actors[pos][15] = step;
                                    this.actors[pos][20] = 3;
                                    this.actors[pos][21] = kind;
                                  }
                                  if (kind2 == 1) {
                                    int step;
                                    // first free entry of the actor table
                                    for (step = 0; this.actorTable[step][2] != 2; step++) {
                                    }
                                    this.actorTable[step][0] = 1;
                                    this.actorTable[step][1] = slotNo;
                                    this.actorTable[step][2] = 0;
                                    this.actorTable[step][4] = 6;
                                    this.actorTable[step][3] = this.addNode(3, step, startX, offset);
                                  }
                                }
                              }
                              this.updateActors();
                              this.frameIndex = -1;
                              this.advanceRow();
                            }
                          } else if (this.initDone == 10) {
                            this.actionTaken = 0;
                            for (int row = 0; row < 2; row++) {
                              if (this.roundIndex+row < this.levelRows[this.currentLevel].length) {
                                final byte kind = this.levelRows[this.currentLevel][this.roundIndex+row];
                                final byte kind2;
                                if ((kind2 = this.rowEffects[kind]) != 0) {
                                  if (row == 0) {
                                    if (kind2 == 2) {
                                      this.getStage(10);
                                    }
                                    if (kind2 == 3) {
                                      this.getStage(9);
                                    }
                                  }
                                  int col = 1;
                                  if (kind2 == 2) {
                                    if (row == 0) col = 0;
                                  } else if (row == 1) col = 0;

                                  if (col != 0) {
                                    for (int step = 0; step < 3; step++) {
                                      if (this.effects[step][7] < this.roundIndex-1) {
                                        this.effects[step][6] = kind2;
                                        this.effects[step][7] = this.roundIndex+row;
                                        this.effects[step][0] = 0;
                                        break;
                                      }
                                    }
                                    if (kind2 == 1 || kind2 == 2) {
                                      int step = 0;
                                      int mark;
                                      if ((mark = this.equipment[3]) == 2 || mark == 3 || mark == 4) {
                                        step = 2;
                                      }
                                      if (this.icons == null) {
                                        this.icons = new Image[5];
                                        for (int pos = 0; pos < 5; pos++) {
                                          int item = pos;
                                          if (pos > 3) item += step;
                                          this.icons[pos] = this.loadTileImage(item, 0, 29);
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                            this.updateSprites();
                            if (this.currentLevel == 11) {
                              this.actionTaken = 0;
                            }
                            this.overlayMode = 0;
                            this.initDone = 100;
                          }
                        } else {
                          this.softkeyHintPending = 1;
                          this.roundPhase = 1;
                          if (this.roundIndex == this.levelRows[this.currentLevel].length) {
                            this.matchEntry();
                          }
                        }
                        this.sortDrawOrder();
                        next = 0;
                      } else if (this.roundPhase == 3) {
                        this.roundIndex++;
                        this.flashColor = 720903;
                        this.flashTimer = 20;
                        this.roundPhase = 0;
                        this.initDone = 0;
                        this.sortDrawOrder();
                        next = 0;
                      } else if (this.roundPhase != 1 && this.roundPhase != 2) {
                        if (this.roundPhase == 4) {
                          // level-end sequence: move the player to the screen centre, then finish
                          final int screenX = this.spriteTable[0][0] - this.cameraX;
                          final int screenY = this.spriteTable[0][1] + this.cameraY;
                          this.playerStats[6]++;
                          if (this.levelEndPhase == 0) {
                            this.bossTimer -= 8;
                            if (this.bossTimer <= 0) {
                              this.levelEndPhase = 1;
                            }
                            this.sortDrawOrder();
                            next = 0;
                          } else if (this.levelEndPhase == 1) {
                            int stepX = 1;
                            int stepY = 1;
                            final int offX = screenX - 64;
                            final int offY = screenY - 70;
                            if (offX > 0) {
                              stepX = -1;
                            }
                            if (offY > 0) {
                              stepY = -1;
                            }
                            int newX = screenX + stepX * 3;
                            int newY = screenY + stepY * 3;
                            if (Math.abs(offX) < 3 && Math.abs(newX - 64) < 3) {
                              newX = 64;
                            }
                            if (Math.abs(offY) < 3 && Math.abs(newY - 70) < 3) {
                              newY = 70;
                            }
                            if (newX == 64 && newY == 70) {
                              this.levelEndPhase = 2;
                            } else {
                              if (newX != 64) {
                                this.spriteTable[0][0] = newX + this.cameraX;
                              }
                              if (newY != 70) {
                                this.spriteTable[0][1] = newY - this.cameraY;
                              }
                            }
                            this.sortDrawOrder();
                            next = 0;
                          } else if (this.levelEndPhase == 2) {
                            this.textId = 17;
                            this.screenState = 24;
                            this.requestedState = 24;
                            this.levelEndPhase = 3;
                            this.sortDrawOrder();
                            next = 0;
                          } else if (this.levelEndPhase == 3) {
                            this.unlockedMove = -1;
                            this.playerStats[28]++;
                            if (this.currentLevel < 11) {
                              for (int move = 0; move < 7; move++) {
                                if (this.moveTable[move][9] == this.playerStats[28]) {
                                  this.unlockedMove = move;
                                }
                              }
                            }
                            if (this.unlockedMove == -1) {
                              this.levelEndPhase = 4;
                            } else {
                              this.textId = 18;
                              this.screenState = 24;
                              this.requestedState = 24;
                              this.levelEndPhase = 4;
                            }
                            this.sortDrawOrder();
                            next = 0;
                          } else if (this.levelEndPhase == 4) {
                            this.overlayMode = 1;
                            next = 1;
                          } else {
                            this.sortDrawOrder();
                            next = 0;
                          }
                        } else {
                          this.sortDrawOrder();
                          next = 0;
                        }
                      } else {
                        if (this.softkeyHintPending == 1) {
                          this.setText(null, this.getMessageText(0));
                          this.softkeyHintPending = 0;
                        }
                        int aux = 0;
                        int dx = 0;
                        int dy = 0;
                        final int[] ids = this.spriteTable[0];
                        int step = this.playerStats[6];
                        int stats5 = this.playerStats[5];
                        int pos = this.playerStats[0];
                        int item = this.playerStats[9];
                        int gap = this.playerStats[20];

                        int dir = this.playerStats[18];
                        int dir2 = this.playerStats[19];
                        int slide = this.playerStats[21];
                        int dmg = this.playerStats[23];
                        final int maxHp = this.playerStats[3];
                        int posX = ids[0];
                        int posY = ids[1];
                        int flags = ids[5];
                        if (pos != 3) step++;

                        this.levelFrames++;
                        this.playerStats[4] = 0;

                        int move = 1;

                        this.hitHalfW = this.hitboxes[0][0];
                        this.hitHalfH = this.hitboxes[0][1];
                        this.hitBox[0] = posX - this.hitHalfW;
                        this.hitBox[1] = posY - this.hitHalfH;
                        this.hitBox[2] = posX + this.hitHalfW;
                        this.hitBox[3] = posY + this.hitHalfH;

                        if (this.playerStats[12] != -1) {
                          this.playerStats[12]--;
                        } else {
                          flags &= ~0x2;
                        }

                        if (pos != 0 && pos != 2) {
                          gap = 0;
                          dir = -1;
                        } else {
                          if (pos == 0) {
                            if (gap > 0) {
                              gap--;
                            } else {
                              dir = -1;
                            }
                          }

                          // combo: a key pressed during an attack queues the follow-up move
                          if (dir != -1) {
                            int hit = -1;
                            if (dir2 == -1) {
                              if (this.keyState == 16) {
                                if (dir == 0) {
                                  hit = 1;
                                } else if (dir == 1) {
                                  hit = 2;
                                }
                              } else if (this.keyState != 10 && this.keyState != 9) {
                                if (this.keyState == 6 || this.keyState == 5) {
                                  if (dir != 1 && dir != 2 && dir != 3) {
                                    if (dir == 0) {
                                      hit = 6;
                                    }
                                  } else {
                                    hit = 5;
                                  }
                                }
                              } else if (dir != 0 && dir != 1) {
                                if (dir == 3) {
                                  hit = 4;
                                }
                              } else {
                                hit = 3;
                              }
                            }
                            // A follow-up is accepted only if its unlock value moveTable[hit][9]
                            // is not above stat 28, the count of finished levels raised at level
                            // exit, or if cheats are on.
                            if (hit != -1 && (this.moveTable[hit][9] <=
                                this.playerStats[28] || this.cheatsEnabled)) {
                              dir2 = hit;
                            }
                          }

                          if (pos == 0 && dir2 != -1) {
                            dir = dir2;
                            dir2 = -1;
                            pos = 2;
                            aux = 1;
                          }
                        }

                        if (aux == 0) {
                          if (pos == 0 || pos == 1) {

                            if ((this.inputKeys & 2) != 0) {
                              dx = 3;
                              this.playerStats[10] = 0;
                            } else if ((this.inputKeys & 1) != 0) {
                              dx = -3;
                              this.playerStats[10] = 1;
                            }

                            if ((this.inputKeys & 4) != 0) {
                              dy = -3;
                            } else if ((this.inputKeys & 8) != 0) {
                              dy = 3;
                            }

                            if (dx == 0 && dy == 0 && pos == 1) {
                              pos = 0;
                              aux = 1;
                            }

                            if (this.keyState == 16) {
                              pos = 2;
                              aux = 1;
                              dir = 0;
                            }

                            if (this.keyState == 32 && this.playerStats[16] > 0) {
                              this.playerStats[16]--;
                              this.animState[0] = 1;
                              pos = 3;
                              aux = 1;
                            }
                          } else if (pos == 2) {
                            final byte[] rowData = this.moveTable[dir];
                            // moveTable[dir][6] is the hit frame in half-steps. With value 3 the
                            // hit is applied when step is 5; -1 applies it on every frame of the
                            // move.
                            if (step+1 == (rowData[6] << 1) || rowData[6] == -1) {

                              if (dir == 2) this.lastAttack = 3;
                              if (dir == 3) this.lastAttack = 2;
                              if (dir == 4) this.lastAttack = 6;
                              if (dir == 6) this.lastAttack = 4;
                              if (dir == 5) this.lastAttack = 1;

                              if (!this.applyHit(0, dir, false)) gap = -2;
                            }

                            if (((step+1) >> 1) == rowData[6]) {
                              dx = 0 + (directionSign(this.playerStats[10]) * rowData[3]);
                            }
                            if (step >= stats5) {
                              if (gap == -2) {
                                dir2 = -1;
                                gap = 0;
                              } else {
                                gap = 10;
                              }
                              if (dir2 != -1) {
                                dir = dir2;
                                dir2 = -1;
                                pos = 2;
                                aux = 1;
                              } else {
                                pos = 0;
                                aux = 1;
                              }
                              if (this.playerStats[2] < 0) {
                                pos = 9;
                                aux = 1;
                              }
                            }

                          } else if (pos == 4) {
                            dx = -directionSign(this.playerStats[10]) * 3;
                            if (step >= stats5) {
                              pos = 0;
                              aux = 1;
                            }
                          } else if (pos == 5) {
                            move = 0;
                            if (step >= stats5) {
                              pos = 0;
                              aux = 1;
                            }
                          } else if (pos == 6) {
                            dx = -directionSign(this.playerStats[10]) * 3;
                            if (step >= stats5) {
                              pos = 0;
                              aux = 1;
                            }
                          } else if (pos == 7) {
                            if (step >= stats5) {
                              flags &= ~0x10;
                              this.playerStats[17]--;
                              if (this.playerStats[17] < 0) {
                                this.requestedTrack = 3;
                                this.cueTimer = 3;
                                this.textId = 14;
                                this.requestedState = 22;
                                this.screenState = 22;
                                this.forceEnd = 1;
                                this.playerStats[17] = 0;
                              } else {
                                pos = 8;
                                aux = 1;
                              }
                            }
                          } else if (pos == 9) {
                            if (step >= stats5) {
                              pos = 7;
                              aux = 1;
                            }
                          } else if (pos == 8) {
                            if (step >= stats5) {
                              pos = 0;
                              aux = 1;
                            }
                          }

                          if (dx != 0 || dy != 0) {
                            if (pos == 0 && aux == 0) {
                              pos = 1;
                              aux = 1;
                            }

                            for (int hit = 0; hit < 120; hit++) {
                              if (hit != 0 && this.spriteTable[hit][2] != 0) {
                                final int[] hitInfo;
                                final int tmpA = (hitInfo = this.spriteTable[hit])[2]-1;

                                this.rectB[0] = hitInfo[0] - this.hitboxes[tmpA][0];
                                this.rectB[1] = hitInfo[1] - this.hitboxes[tmpA][1];
                                this.rectB[2] = hitInfo[0] + this.hitboxes[tmpA][0];
                                this.rectB[3] = hitInfo[1] + this.hitboxes[tmpA][1];

                                if (rectsOverlap(this.hitBox, this.rectB, dx, dy) == 1) {
                                  final int tmpB = hitInfo[3];
                                  final int tmpC;
                                  // pick-ups
                                  if ((tmpC = hitInfo[2]) == 4) {
                                    if (tmpB == 0) {
                                      this.playerStats[2] += 50;
                                      if (this.playerStats[2] > maxHp) {
                                        this.playerStats[2] = this.playerStats[3];
                                      }
                                    } else if (tmpB == 1) {
                                      this.playerStats[16]++;
                                      if (this.playerStats[16] > this.playerStats[25]) {
                                        this.playerStats[16] = this.playerStats[25];
                                      }
                                    } else if (tmpB == 2) {
                                      this.playerStats[17]++;
                                    }
                                    hitInfo[2] = 0;
                                  }
                                  // stat upgrades
                                  if (tmpC == 6) {
                                    if (tmpB == 0) {
                                      this.playerStats[24]++;
                                    }
                                    if (tmpB == 1) {
                                      this.playerStats[25]++;
                                    }
                                    if (tmpB == 2) {
                                      this.playerStats[26]++;
                                    }
                                    if (tmpB == 3) {
                                      this.playerStats[27]++;
                                    }
                                    hitInfo[2] = 0;
                                    this.hitCount++;
                                  }
                                  // solid objects block movement
                                  if (tmpC == 3 || tmpC == 7) {
                                    if (dx != 0 && rectsOverlap(this.hitBox, this.rectB, dx, 0) == 1) {
                                      dx = 0;
                                    }
                                    if (dy != 0 && rectsOverlap(this.hitBox, this.rectB, 0, dy) == 1) {
                                      dy = 0;
                                    }
                                  }
                                }
                              }
                            }
                          }
                          posX += dx;
                          if ((posY += dy) > 32) {
                            posY = 32;
                          }
                          if (posY < 0) {
                            posY = 0;
                          }
                          if (posX > this.maxCameraX) {
                            posX = this.maxCameraX;
                          }
                          if (posX < this.minCameraX) {
                            posX = this.minCameraX;
                          }
                        }
                        this.advanceSequence();
                        if (this.animState[0] == 0 && pos == 3) {
                          pos = 0;
                          aux = 1;
                        }
                        if (this.animState[0] == 0) {
                          for (int hit = 0; hit < 4; hit++) {
                            final int[] hitInfo;
                            final int tmpA = (hitInfo = this.actorTable[hit])[3];
                            if (hitInfo[2] == 1) {
                              hitInfo[4]--;

                              this.spriteTable[tmpA][5] |= 0x10;

                              if (hitInfo[4] == 0) {
                                hitInfo[2] = 2;
                                this.spriteTable[tmpA][5] &= ~0x10;

                                if (hitInfo[1] != 3) {
                                  this.addNode(4, hitInfo[1], this.spriteTable[tmpA][0], this.spriteTable[tmpA][1]);
                                }
                                this.spriteTable[tmpA][2] = 0;
                              }
                            }
                          }
                          this.updateSprites();

                          for (int hit = 0; hit < 2; hit++) {
                            int tmpA;
                            if ((tmpA = this.effectBuffer[hit][0]) != 4) {
                              int tmpB = this.effectBuffer[hit][2];
                              int tmpC = this.effectBuffer[hit][3];
                              int handle = this.effectBuffer[hit][1];
                              if (tmpA == 0) {
                                final int spawnX = this.random.nextInt() % 40 + this.spriteTable[0][0];
                                final int spawnY = Math.abs(this.random.nextInt() % 64);
                                tmpB = 320;
                                handle = this.addNode(8, hit, spawnX, spawnY);
                                tmpA = 1;
                                tmpC = 5;
                              } else if (tmpA == 1) {
                                if (--tmpC <= 0) {
                                  tmpA = 2;
                                  tmpC = 0;
                                }
                              } else if (tmpA == 2) {
                                tmpB -= 16;
                                if ((this.paintCount & 1) == 0) {
                                  tmpC++;
                                }

                                if (tmpB < 50) {
                                  this.applyHit(handle, 3, false);
                                }
                                if (tmpB <= 0) {
                                  tmpA = 3;
                                  this.spriteTable[handle][5] |= 0x10;
                                  tmpC = 5;
                                }
                              } else if (tmpA == 3) {
                                if (--tmpC <= 0) {
                                  this.spriteTable[handle][5] &= ~0x10;
                                  tmpA = 4;
                                  this.spriteTable[handle][2] = 0;
                                }
                              }
                              this.effectBuffer[hit][0] = tmpA;
                              this.effectBuffer[hit][2] = tmpB;
                              this.effectBuffer[hit][3] = tmpC;
                              this.effectBuffer[hit][1] = handle;
                            }
                          }
                          this.updateActors();
                          this.updateProjectiles();
                        }

                        if ((this.paintCount & 1) == 0) {
                          slide--;
                        }
                        if (slide < 0) {
                          slide = 0;
                        }

                        // damage taken this frame
                        if (move != 0 && this.playerStats[4] != 0 && pos != 7 && pos != 8) {
                          if (pos != 0 && pos != 6 || this.playerStats[10] != this.playerStats[13]
                              || this.playerStats[14] == 1 || this.playerStats[14] == 2) {
                            if (this.playerStats[14] == 2) {
                              flags |= 0x2;
                              this.playerStats[12] = 10;
                            } else {
                              flags |= 0x1;
                            }
                            this.playerStats[10] = this.playerStats[13];

                            int hit = this.playerStats[4] * (256 - 16 * this.playerStats[27]) >> 8;
                            if (this.cheatsEnabled && this.lifeCheat) {
                              hit = 0;
                            }

                            dmg += hit;
                            this.playerStats[2] -= hit;
                            slide += hit;
                            if (this.playerStats[2]+slide > maxHp) slide = maxHp - this.playerStats[2];

                            if (this.playerStats[2] < 0) {
                              pos = 9;
                              aux = 1;
                            } else if (slide < this.playerStats[22]) {
                              pos = 4;
                              aux = 1;
                            } else {
                              pos = 5;
                              slide = 0;
                              aux = 1;
                            }
                          } else {
                            pos = 6;
                            aux = 1;
                          }
                        }

                        if (aux == 1) {
                          int hit = -1;
                          if (pos == 2) {
                            item = this.moveTable[dir][0];
                            int tmpA = 0;
                            if (dir == 5) {
                              tmpA = 30;
                            }
                            if (dir == 6) {
                              tmpA = 10;
                            }
                            dmg = tmpA;
                            this.playerStats[2] -= tmpA;
                          }
                          if (pos == 0) {
                            dmg = 0;
                            flags &= ~0x1;
                          }
                          if (pos == 4) {
                            hit = 4;
                          }
                          if (pos == 6) {
                            hit = 4;
                          }

                          if (pos == 7) {
                            hit = 5;
                            flags |= 0x10;
                          }
                          if (pos == 9) {
                            this.playerStats[2] = 0;
                          }
                          if (pos == 8) {
                            dmg = 0;
                            this.playerStats[2] = maxHp;
                            this.playerStats[16] = this.playerStats[25];
                            this.playerStats[10] = 0;
                            posX = this.cameraX + 15;
                            posY = 16;
                          }

                          if (pos != 2) {
                            item = this.playerStateAnims[pos];
                          }

                          if (hit != 0) {
                            step = 0;
                            // With no fixed length, the state lasts twice the frame count stored
                            // for its animation in animIndex2; states 4 and 6 last 4 frames and
                            // state 7 lasts 5.
                            stats5 = (hit == -1) ? this.animIndex2[0][(item<<1) + 1] << 1 : hit;
                          }
                        }

                        this.updateCamera();

                        if (this.mapMode == 0) {
                          if (this.roundPhase == 1 && this.cameraX >= this.roundIndex*160) {
                            this.minCameraX = this.roundIndex * 160;
                            this.roundPhase = 2;

                            if (!(this.currentLevelRow == 19 || this.currentLevelRow == 13)) {
                              this.matchEntry();
                            }
                          }

                          if (this.roundPhase == 2) {
                            if (this.activeCount == 0) {
                              int hit = 0;
                              if (this.actionTaken == 2) {
                                hit = 1;
                              } else if (this.advanceRow() && this.actionTaken == 0) {
                                hit = 1;
                              }
                              if (hit != 0) {
                                // Row 19 ends the level directly; any other row advances to the
                                // next round through roundPhase = 3.
                                if (this.currentLevelRow == 19) {
                                  this.levelComplete = 1;
                                } else {
                                  this.roundPhase = 3;
                                }
                              }
                            }

                            if (this.activeCount < 3) {
                              int slot;
                              // first pending enemy entry
                              for (slot = 0; slot < 5 && this.enemyTable[slot][1] != 0; slot++) {
                              }
                              if (slot != 5) {
                                int idx;
                                for (idx = 0; this.actors[idx][0] != 14; idx++) {
                                }
                                final int tmpA = this.hitBoxes2[this.enemyTable[slot][0]][0];
                                // Bits 2-3 of the spawn byte give a kind of 0..3, stored as
                                // -1..-4. Actors placed from rowPlacements store a non-negative kind
                                // instead.
                                final byte kind = (byte)((this.rowWaves[this.currentLevelRow*5 + this.frameIndex] >> 2) & 0x3);
                                this.actors[idx][0] = 0;
                                this.actors[idx][15] = tmpA;
                                this.actors[idx][20] = this.enemyTable[slot][2];
                                this.actors[idx][21] = -(kind+1);
                                this.enemyTable[slot][1] = 1;
                              }
                            }
                          }
                        } else if (this.mapMode == 3) {
                          if (this.hitCount == 2) {
                            this.levelComplete = 1;
                          }
                        }

                        if (this.levelComplete == 1) {
                          this.roundPhase = 4;
                          flags |= 0x40;
                          this.levelEndPhase = 0;
                          this.bossTimer = 136;
                          item = 0;
                          pos = 0;
                          stats5 = this.animIndex2[0][1] << 1;
                          this.requestedTrack = 2;
                          this.cueTimer = 3;
                          if (this.currentLevel < 11) {
                            this.levelHistory[this.byteMode] = this.cellH;
                            this.saveState();
                          }
                        }

                        this.playerStats[0] = pos;
                        this.playerStats[6] = step;
                        this.playerStats[5] = stats5;
                        this.playerStats[20] = gap;
                        this.playerStats[9] = item;
                        this.playerStats[18] = dir;
                        this.playerStats[19] = dir2;
                        this.playerStats[21] = slide;
                        this.playerStats[23] = dmg;
                        ids[0] = posX;
                        ids[1] = posY;
                        ids[5] = flags;

                        if (this.inputKeys == 128) {
                          this.screenState = 25;
                          this.requestedState = 25;
                        }
                        this.sortDrawOrder();
                        next = 0;
                      }
                    }
                    this.requestedPlayMode = next;
                  }
                  if (this.playMode == 1) {
                    this.requestedPlayMode = this.updateResults();
                  }
                  if (this.playMode == 2) {
                    this.requestedPlayMode = this.updateCutscene();
                  }
                  if (this.playMode == 3) {
                    if (this.currentLevel == 0) {
                      this.screenState = 20;
                      this.requestedState = 20;
                    }
                    if (this.byteMode == -1) {
                      this.byteMode++;
                    } else {
                      this.levelHistory[this.byteMode] = this.cellH;
                      this.saveState();
                    }
                    this.requestedPlayMode = 0;
                  }
                  if (this.playMode == 5) {
                    this.requestedPlayMode = this.updateArena();
                  }
                  this.frameParity++;
                  this.updateKeys();
                }
              } else {
                this.advanceKeys();
              }
              if (this.overlayMode != 0) this.overlayShown = 1;
            } else {
              // resources are loaded in three parts, one bit of loadedParts each
              if ((this.loadedParts & 1) == 0) {
                if (this.loadTables()) this.loadedParts |= 0x1;
              } else if ((this.loadedParts & 2) == 0) {
                if (this.loadSprites()) this.loadedParts |= 0x2;
              } else if ((this.loadedParts & 4) == 0) {
                if (this.loadTextGroups()) this.loadedParts |= 0x4;
              }

              // loadProgress reports loading progress; once everything is loaded it is fixed at 95.
              this.loadProgress = this.tableLoadStage + this.spriteLoadIndex + this.textLoadIndex;
              if (this.loadedParts == 7) {
                this.loadProgress = 95;
                this.paintCount = 0;
              }
            }
          }
          repaint();
          serviceRepaints();
          update();
          if (musicCommand == -2) {
            musicCommand = -1;
            midiPlayer.stopPlayback();
          } else {
            if (musicCommand >= 0) {
              midiPlayer.playTrack(musicCommand);
              musicCommand = -1;
            }
          }
        }
      } catch (final Exception exc) {
        System.out.println(new StringBuffer("MainException: ").append(exc).toString());
      }
      if (!running) {
        if (midiPlayer != null) {
          midiPlayer.stopPlayback();
        }
      }
      gladiator.instance.destroyApp(true);
    }

	public final void pause() {
		if(!running) {
			return;
		} else {
			if(!this.paused) {
				this.paused = true;
				if(this.midiPlayer != null) {
					this.midiPlayer.stopPlayback();
				}

				musicCommand = -1;
				delayCounter = 3;
				cueActive = false;
				if(this.requestedTrack == 2 || this.requestedTrack == 3) {
					this.requestedTrack = -1;
				}

				if(this.cueUntil > 0L) {
					this.cueUntil = 0L;
				}

				this.finished = true;
				this.resetKeys();
			}

		}
	}

	public final void resume() {
		if(!running) {
			return;
		} else {
			this.paused = false;
		}
	}

	protected final void hideNotify() {
		this.pause();
	}

	protected final void showNotify() {
		this.resume();
	}

	private void setText(char[] left, char[] right) {
		this.softkeysChanged = 1;
		this.leftSoftkeyLabel = left;
		this.rightSoftkeyLabel = right;
	}

	// Loads the game data one stage per call; returns true once everything is loaded.
	private boolean loadTables() {
		// Loading advances one stage per call, with tableLoadStage as the stage counter 0..10. While paused
		// no stage runs; the method only reports whether all stages are done.
		if(this.paused) {
			if(this.tableLoadStage == 10) {
				return true;
			} else {
				return false;
			}
		} else {
			InputStream stream;
			switch(this.tableLoadStage) {
			case 0:
				this.pressBuf = new int[16];
				this.releaseBuf = new int[16];
				this.resetKeys();
				this.setClipRegion(0, 0, 128, 160);
				this.spriteGroupSlots = new byte[71];
				this.regionX = new short[71][];
				this.regionY = new short[71][];
				this.regionWidth = new short[71][];
				this.regionHeight = new short[71][];
				this.offsetX = new short[71][];
				this.offsetY = new short[71][];
				this.stageImages = new Image[71];

				for(int i = 0; i < 71; ++i) {
					this.spriteGroupSlots[i] = (byte)-1;
				}

				this.textGroupSlots = new byte[14];
				this.textLanguage = 0;

				for(int i = 0; i < 14; ++i) {
					this.textGroupSlots[i] = (byte)-1;
				}

				strings = new StringBuffer[20];
				this.random = new Random();
				new Random();
				this.menuKeyMap = new int[35];
				this.playKeyMap = new int[35];
				this.arenaKeyMap = new int[35];
				this.bgImage = loadImage("D.png");
				this.gcImage = loadImage("GC.png");
				this.tableLoadStage = 1;
				break;
			case 1:
				stream = this.openResource("D0");
				skipBytes(stream, 0);
				readInts(stream, this.menuKeyMap, 0, 35);
				readInts(stream, this.playKeyMap, 0, 35);
				readInts(stream, this.arenaKeyMap, 0, 35);
				closeQuietly(stream);
				this.tableLoadStage = 2;
				break;
			case 2:
				stream = this.openResource("D33");
				this.enemySprites = new int[30][];

				for(int i = 0; i < 30; ++i) {
					int count = this.enemyDelays[i];
					this.enemySprites[i] = new int[count];
					readInts(stream, this.enemySprites[i], 0, count);
				}

				closeQuietly(stream);
				this.tableLoadStage = 3;
				break;
			case 3:
				stream = this.openResource("D34");
				readInts(stream, this.skyColors, 0, 5);
				readBytes(stream, this.frameData, 0, 30);
				readBytes(stream, this.cellData, 0, 44);
				closeQuietly(stream);
				this.tableLoadStage = 4;
				break;
			case 4:
				stream = this.openResource("D35");
				readBytes(stream, this.rowEffects, 0, 24);
				readBytes(stream, this.rowLaneKinds, 0, 72);
				readBytes(stream, this.rowPlacements, 0, 120);
				readBytes(stream, this.rowWaves, 0, 120);
				readBytes(stream, this.animIndex, 0, 33);
				closeQuietly(stream);
				this.tableLoadStage = 5;
				break;
			case 5:
				stream = this.openResource("D43");
				readBytes(stream, this.cellAnimSets, 0, 16);
				readInts(stream, this.eventTable, 0, 128);
				readBytes(stream, this.enemyStateAnims, 0, 24);
				readBytes(stream, this.enemyStateSteps, 0, 15);
				readBytes(stream, this.playerStateAnims, 0, 11);
				readInts(stream, this.animSetSizes, 0, 21);
				closeQuietly(stream);
				this.effects = new int[3][8];
				this.effectBuffer = new int[2][4];
				this.tableLoadStage = 6;
				break;
			case 6:
				stream = this.openResource("D44");
				readInts(stream, this.intTable, 0, 27);
				readBytes(stream, this.byteTableA, 0, 56);
				readInts(stream, this.expTable, 0, 33);
				closeQuietly(stream);
				this.tableLoadStage = 7;
				break;
			case 7:
				stream = this.openResource("D45");

				for(int i = 0; i < 13; ++i) {
					readBytes(stream, this.moveTable[i], 0, 10);
				}

				readBytes(stream, this.moveUnlockRows, 0, 15);

				for(int i = 0; i < 15; ++i) {
					readBytes(stream, this.enemyKinds[i], 0, 9);
				}

				readInts(stream, this.bonusTable, 0, 21);
				closeQuietly(stream);
				this.tableLoadStage = 8;
				break;
			case 8:
				this.savedGame = new byte[68];
				this.savedGame[0] = (byte)-1;
				this.playMode = -1;
				this.cursorStops = new int[31];
				this.messageImage = null;
				this.highScores = new int[5];
				this.highScoreNames = new char[5][3];
				this.nameInput = new char[3];
				this.loadSettings();
				this.stateScreenFlags = new int[31];
				stream = this.openResource("D43");
				skipBytes(stream, 662);
				readInts(stream, this.stateScreenFlags, 0, 31);
				closeQuietly(stream);
				this.tableLoadStage = 9;
				break;
			case 9:
				this.midiPlayer = new MidiPlayer();
				this.midiPlayer.loadTracks(0, 4);
				this.tableLoadStage = 10;
				break;
			default:
				break;
			}

			if(this.tableLoadStage == 10) {
				return true;
			} else {
				return false;
			}
		}
	}

	// Little-endian 32-bit value from a byte array.
	private static int readIntAt(byte[] data, int offset) {
		return data[offset++] + 256 & 255 | (data[offset++] + 256 & 255) << 8 | (data[offset++] + 256 & 255) << 16 | data[offset] << 24;
	}

	public static int writeIntAt(int value, byte[] data, int index) {
		data[index++] = (byte)value;
		data[index++] = (byte)(value >> 8);
		data[index++] = (byte)(value >> 16);
		data[index++] = (byte)(value >>> 24);
		return index;
	}

	private InputStream openResource(String name) {
		return this.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
	}

	private static int readByte(InputStream in) {
		try {
			return in.read();
		} catch (Exception e) {
			return -1;
		}
	}

	private static byte readSignedByte(InputStream in) {
		try {
			return (byte)in.read();
		} catch (Exception e) {
			return -1;
		}
	}

	private static short readShort(InputStream in) {
		short value = 0;

		try {
			value |= in.read();
			value = (short)(value | in.read() << 8);
		} catch (Exception e) {
			;
		}

		return value;
	}

	private static int readLittleInt(InputStream in) {
		int value = 0;

		try {
			value |= in.read();
			value |= in.read() << 8;
			value |= in.read() << 16;
			value |= in.read() << 24;
		} catch (Exception e) {
			;
		}

		return value;
	}

	private static void readBytes(InputStream in, byte[] dest, int offset, int count) {
		try {
			for(int i = 0; i < count; ++i) {
				dest[offset++] = readSignedByte(in);
			}

		} catch (Exception e) {
			;
		}
	}

	private static void readInts(InputStream in, int[] dest, int offset, int count) {
		try {
			for(int i = 0; i < count; ++i) {
				dest[offset++] = readLittleInt(in);
			}

		} catch (Exception e) {
			;
		}
	}

	private static int skipBytes(InputStream in, int count) {
		try {
			return (int)in.skip(count);
		} catch (Exception e) {
			return -1;
		}
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
			;
		}

	}

	public static int saveRecord(String name, int reserved, int length, byte[] data) {
		int result;
		try {
			RecordStore store;
			int count;
			for(count = (store = RecordStore.openRecordStore(name, true)).getNumRecords(); count <= 0; ++count) {
				store.addRecord(null, 0, 0);
			}

			if(store.getSizeAvailable() + store.getRecordSize(1) < length) {
				store.closeRecordStore();
				return -1;
			}

			store.setRecord(1, data, 0, length);
			result = length;
			if(store != null) {
				store.closeRecordStore();
			}

			return result;
		} catch (RecordStoreException e) {
			result = -1;
		}

		return result;
	}

	private static byte[] loadRecord(String name, int reserved) {
		byte[] record;
		try {
			RecordStore store;
			if((store = RecordStore.openRecordStore(name, false)).getNumRecords() <= 0) {
				store.closeRecordStore();
				return null;
			}

			record = store.getRecord(1);
			if(store != null) {
				store.closeRecordStore();
			}

			return record;
		} catch (RecordStoreException e) {
			record = null;
		}

		return record;
	}

	private static void initFont(Graphics g, int x, int y, int anchor) {
		font = Font.getFont(0, 0, 0);
		if(g != null) {
			g.setFont(font);
		}

		spaceWidth = font.charWidth(' ');
		graphics = g;
	}

	private static void initTextStyle(int style, int textColor, int outlineColor, int reserved, int maxWidth, int maxHeight, int startIndex) {
		// Line height is fixed at 22. textStart is the start offset in the text.
		lineHeight = 22;
		currentTextColor = textColor;
		currentOutlineColor = outlineColor;
		wrapWidth = maxWidth;
		heightLimit = maxHeight;
		textStart = startIndex;
	}

	// Word-wraps and draws text. Codes: 0xA7 is a non-breaking space, 0xA4 ends the text,
	// '@' breaks the line and '&' followed by a digit inserts strings[digit - 1].
	// Option bit 1 adds an outline, bit 2 centers the text vertically around y,
	// bit 4 stops at the height limit and remembers where to go on.
	private static int layoutText(char[] text, int x, int y, int anchor, int options) {
		while(true) {
			int length = text.length;
			char[] chars = text;
			int lineStart = 0;
			if(textStart != 0) {
				lineStart = textStart;
			}

			int pos = lineStart;
			int lineLen = 0;
			int wordLen = 0;
			int lineWidth = 0;
			int state = 0;
			int textHeight = 0;
			widestLine = 0;

			while(true) {
				if((state & 7) == 0) {
					char ch;
					if((ch = chars[pos++]) == 32) {
						state |= 1;
					} else if(ch == 167) {
						wordChars[wordLen++] = 32;
					} else if(ch == 164) {
						state |= 7;
					} else if(ch == 64) {
						state |= 3;
					} else if(ch == 38) {
						int index = chars[pos++] - 49;
						int insertLength = strings[index].length();
						strings[index].getChars(0, insertLength, wordChars, wordLen);
						wordLen += insertLength;
						lineStart = pos;
					} else {
						wordChars[wordLen++] = ch;
					}

					if(pos >= length) {
						state |= 3;
					}
				}

				if((state & 1) != 0) {
					if(wordLen != 0) {
						int wordWidth = wordLen * 0 + font.charsWidth(wordChars, 0, wordLen);
						if(lineWidth + wordWidth >= wrapWidth) {
							state |= 2;
						} else {
							if(lineLen != 0) {
								lineChars[lineLen++] = 32;
								lineWidth += spaceWidth;
							}

							if((options & 2) == 0 && graphics != null) {
								System.arraycopy(wordChars, 0, lineChars, lineLen, wordLen);
							}

							lineStart = pos;
							lineWidth += wordWidth;
							lineLen += wordLen;
							wordLen = 0;
							state &= ~1;
							if(pos == length) {
								state |= 2;
							}
						}
					} else {
						lineStart = pos;
						state &= ~1;
					}
				}

				layoutLine: {
					if((state & 6) != 0) {
						if(lineWidth > widestLine) {
							widestLine = lineWidth;
						}

						if(lineLen != 0 && (options & 2) == 0 && graphics != null) {
							int shift = 0;
							if((anchor & 1) != 0) {
								shift = 0 >> 1;
							}

							// The outline is the text drawn at the eight neighbouring pixels in
							// currentOutlineColor, then overdrawn in currentTextColor.
							if((options & 1) != 0) {
								graphics.setColor(currentOutlineColor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift - 1, y - 1, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift, y - 1, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift + 1, y - 1, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift - 1, y, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift + 1, y, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift - 1, y + 1, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift, y + 1, anchor);
								graphics.drawChars(lineChars, 0, lineLen, x - shift + 1, y + 1, anchor);
							}

							graphics.setColor(currentTextColor);
							graphics.drawChars(lineChars, 0, lineLen, x - shift, y, anchor);
						}

						lineLen = 0;
						lineWidth = 0;
						y += lineHeight;
						textHeight += lineHeight;
						state &= ~2;
						// Layout stops at the end code, and with bit 4 set also before a line that
						// would pass heightLimit.
						if(state == 4 || (options & 4) != 0 && textHeight + lineHeight > heightLimit) {
							break layoutLine;
						}
					}

					if(lineStart < length || state != 0) {
						continue;
					}
				}

				// Measuring pass done: lay the text out again, centered vertically around y.
				if((options & 2) != 0) {
					// top is the y passed in, since each line added lineHeight to both y and
					// textHeight. Three lines of 22 give 66, so drawing starts 33 above it.
					int top = y - textHeight;
					int centeredY = top - (textHeight >> 1);
					options &= -3;
					y = centeredY;
					break;
				}

				// resumeOffset gets the offset to resume from when bit 4 stopped the text early,
				// otherwise 0. widestLine holds the widest line's width.
				if((options & 4) != 0 && lineStart < length) {
					resumeOffset = lineStart;
				} else {
					resumeOffset = 0;
				}

				return y;
			}
		}
	}

	private static Image loadImage(String name) {
		String path = new StringBuffer().append("/Z/").append(name).toString();

		try {
			Image image;
			(image = Image.createImage(path)).getWidth();
			image.getHeight();
			return image;
		} catch (Exception e) {
			return null;
		}
	}

	// Maps a key code to the index of its entry in keyMap.
	private int mapKey(int keyCode) {
		if(keyCode == -6) {
			return 15;
		} else if(keyCode == -7) {
			return 16;
		} else if(keyCode == 8) {
			return 17;
		} else if(keyCode == -8) {
			return 16;
		} else if(keyCode == 48) {
			return 0;
		} else if(keyCode == 49) {
			return 1;
		} else if(keyCode == 50) {
			return 2;
		} else if(keyCode == 51) {
			return 3;
		} else if(keyCode == 52) {
			return 4;
		} else if(keyCode == 53) {
			return 5;
		} else if(keyCode == 54) {
			return 6;
		} else if(keyCode == 55) {
			return 7;
		} else if(keyCode == 56) {
			return 8;
		} else if(keyCode == 57) {
			return 9;
		} else if(keyCode == 42) {
			return 10;
		} else if(keyCode == 35) {
			return 11;
		} else if(keyCode == 32768) {
			return 32;
		} else if(keyCode == 32769) {
			return 33;
		} else {
			int gameAction;
			if((gameAction = this.getGameAction(keyCode)) == 1) {
				return 23;
			} else if(gameAction == 6) {
				return 24;
			} else if(gameAction == 2) {
				return 25;
			} else if(gameAction == 5) {
				return 26;
			} else if(gameAction == 8) {
				return 27;
			} else if(gameAction == 9) {
				return 28;
			} else if(gameAction == 10) {
				return 29;
			} else if(gameAction == 11) {
				return 30;
			} else if(gameAction == 12) {
				return 31;
			} else {
				return 34;
			}
		}
	}

	protected final void keyReleased(int keyCode) {
		if(this.loadedParts == 7 && !this.paused) {
			if(keyCode == -10) {
				return;
			} else {
				this.releaseKeyBit(this.keyMap[this.mapKey(keyCode)]);
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		if(this.finished) {
			if(keyCode == 42) {
				this.finished = false;
				this.softkeyHintPending = 1;
				this.softkeysChanged = 1;
				this.paintCount = 0;
				this.clearPending = true;
				if(this.soundAnswer == 1) {
					this.cueTimer = 5;
				}
			}

		} else if(this.loadedParts == 7 && !this.paused) {
			if(keyCode == -10) {
				return;
			} else {
				if(this.cheatsEnabled && this.screenState == 0 && this.playMode == 0 && keyCode == 48) {
					this.lifeCheat = !this.lifeCheat;
					System.out.println(new StringBuffer().append("lifeCheat=").append(this.lifeCheat).toString());
				}

				// keyPressCount counts repeated presses of the same key; a different key restarts it
				// at 1.
				if(this.lastKeyCode == keyCode) {
					this.keyPressCount++;
				} else {
					this.keyPressCount = 1;
				}

				this.lastKeyCode = keyCode;
				int bit = this.keyMap[this.mapKey(keyCode)];
				this.keysState |= bit;
				this.pressBuf[this.keyWriteSlot++] |= bit;
				this.keyWriteSlot &= 15;
				this.queueKeys = true;
			}
		}
	}

	private void releaseKeyBit(int bit) {
		if(this.queueKeys) {
			synchronized(this.eventQueue) {
				this.eventQueue[this.queueHead] = bit;
				this.queueHead = (this.queueHead + 1) % this.eventQueue.length;
			}
		} else {
			this.keysState &= -1 - bit;
			this.releaseBuf[this.keyWriteSlot++] |= bit;
			this.keyWriteSlot &= 15;
		}
	}

	private void updateKeys() {
		this.inputKeys = this.keysState;
		this.keyState = (this.inputKeys ^ this.keysPrev) & this.inputKeys;
		this.keysPrev = this.inputKeys;
	}

	private void advanceKeys() {
		this.keyRead &= -1 - this.releaseBuf[this.keyReadSlot];
		this.keyRead |= this.pressBuf[this.keyReadSlot];
		this.pressBuf[this.keyReadSlot] = 0;
		this.releaseBuf[this.keyReadSlot] = 0;
		if(this.keyReadSlot != this.keyWriteSlot) {
			this.keyReadSlot = this.keyReadSlot + 1 & 15;
		}

		this.inputKeys = this.keyRead;
		this.keyState = (this.inputKeys ^ this.keysPrev) & this.inputKeys;
		this.keysPrev = this.inputKeys;
	}

	private void resetKeys() {
		for(this.keyReadSlot = 0; this.keyReadSlot < 16; ++this.keyReadSlot) {
			this.releaseBuf[this.keyReadSlot] = 0;
			this.pressBuf[this.keyReadSlot] = 0;
		}

		this.keyPressCount = this.lastKeyCode = 0;
		this.keyState = this.keysPrev = this.inputKeys = 0;
		this.keysState = this.keyRead = 0;
		this.keyWriteSlot = 0;
		this.keyReadSlot = 15;
	}

	private void saveSettings() {
		new SaveThread(this).start();
	}

	private void loadSettings() {
		// The settingsLoaded flag makes this run once. highScores, highScoreNames and savedGame must
		// already be allocated, as stage 8 does before calling it.
		if(this.settingsLoaded != 1) {
			this.settingsLoaded = 1;
			byte[] record;
			int i;
			// Record layout: magic 111 at 0, soundAnswer/language/gameCompleted at bytes 5-7, 68 saved bytes at
			// 8-75, five score ints at 76-95, five 3-char names at 96-110.
			if((record = loadRecord("S0", 0)) != null && readIntAt(record, 0) == 111) {
				this.soundAnswer = record[5];
				this.language = record[6];
				this.gameCompleted = record[7];

				for(i = 0; i < 5; ++i) {
					this.highScores[i] = readIntAt(record, 76 + (i << 2));

					for(int j = 0; j < 3; ++j) {
						this.highScoreNames[i][j] = (char)record[96 + i * 3 + j];
					}
				}

				System.arraycopy(record, 8, this.savedGame, 0, 68);
				this.firstRun = 0;
			} else {
				this.soundAnswer = 1;
				this.savedGame[0] = (byte)-1;
				this.gameCompleted = 0;
				this.firstRun = 1;

				for(i = 0; i < 5; ++i) {
					this.highScores[i] = 5000 / (i + 1);

					for(int j = 0; j < 3; ++j) {
						this.highScoreNames[i][j] = this.defaultNames[i][j];
					}
				}
			}

		}
	}

    /**
     * Renders message messageId into messageImage at the given width and sets imageHeight to
     * its height. The text is measured first, then the image is sized to fit and drawn.
     */
    private void createMessageImage(int messageId, int width, int y) {
        initFont((Graphics)null, 0, 0, 0);
        initTextStyle(22, 12105950, 3223920, 0, width - 3 - 2, y, textPage);
        int styleBits = 0;
        // Bit 0x10 or bit 8 of screenFlags, the same bits that pick the boxed borders below, adds
        // style bit 4 to the text.
        if((screenFlags & 0x10) != 0 || (screenFlags & 8) != 0)
            styleBits = 4;
        int styleFlags = styleBits | 1;
        char chars[];
        // Message 131086 with a name set becomes "<text> @<support prefix><supportUrl>".
        if(messageId == 131086 && supportUrl != null)
        {
            char raw[] = getMessageText(messageId);
            int length = raw.length;
            String suffix = new StringBuffer(String.valueOf(supportPrefixes[language])).append(supportUrl).toString();
            chars = new char[length + 2 + suffix.length()];
            System.arraycopy(raw, 0, chars, 0, length);
            chars[length] = ' ';
            chars[length + 1] = '@';
            suffix.getChars(0, suffix.length(), chars, length + 2);
            // In language 2, '~' is replaced by '\374' only in the appended suffix, never in the
            // message text.
            if(language == 2)
            {
                for(int i = length + 2; i < chars.length; i++)
                    if(chars[i] == '~')
                        chars[i] = '\374';

            }
        } else
        {
            chars = getMessageText(messageId);
        }
        int textHeight = layoutText(chars, 0, 0, 17, styleFlags);
        textHeight += 4;
        messageImage = Image.createImage(width, textHeight);
        Graphics graphics = messageImage.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, textHeight);
        int drawFlags = styleFlags | 2;
        int midY = textHeight >> 1;
        initFont(graphics, 0, 0, 0);
        layoutText(chars, width >> 1, midY, 17, drawFlags);
        nextTextPage = resumeOffset;
        if((screenFlags & 0x218) == 0)
        {
            graphics.setColor(0x666699);
            graphics.drawLine(0, 0, 128, 0);
            graphics.drawLine(0, textHeight - 1, 128, textHeight - 1);
        } else
        if((screenFlags & 0x10) != 0)
        {
            graphics.setColor(0x666699);
            graphics.drawRect(0, 0, width - 1, textHeight - 1);
        } else
        if((screenFlags & 8) != 0)
        {
            graphics.setColor(0xd3c179);
            graphics.drawRect(0, 1, width - 1, textHeight - 2);
            graphics.setColor(0);
            graphics.drawLine(0, 0, width - 1, 0);
        }
        imageHeight = textHeight;
        layoutPending = 0;
    }

    /**
     * Draws the message image at the place encoded in dialogPlacement. With several choices in a menu,
     * it also draws the bobbing markers above and below it.
     */
    private void drawMessageImage()
    {
        int y;
        if(messageImage != null)
        {
            int height = messageImage.getHeight();
            // Negative dialogPlacement values are placement codes. -1 centres in 140 pixels: (140 -
            // imageHeight) >> 1, so height 30 gives y 55. -2 puts the bottom at 130. -3 sets y to
            // 5. -4 puts the bottom at 140. Any other value is the y itself.
            if(dialogPlacement == -1)
                y = 140 - imageHeight >> 1;
            else
            if(dialogPlacement == -2)
                y = 130 - height;
            else
            if(dialogPlacement == -3)
                y = 5;
            else
            if(dialogPlacement == -4)
                y = 140 - height;
            else
                y = dialogPlacement;
            int x = 128 - messageImage.getWidth() >> 1;
            screenGraphics.drawImage(messageImage, x, y, 0);
            if(dialogPlacement == -4)
            {
                int y2 = 140 - height - 6 + 1;
                drawClippedSprite(0, y2, 0x50002, screenGraphics);
                drawClippedSprite(128, y2, 0x50003, screenGraphics);
            }
        } else
        {
            y = 140 - imageHeight >> 1;
        }
        if(statePhase == 1 && menuItemCount > 1)
        {
            // The markers move one pixel apart and back every 4 frames of stateFrame.
            int yTop = y - (stateFrame >> 2 & 1);
            drawClippedSprite(64, yTop, 0x50000, screenGraphics);
            int yBottom = y + imageHeight + (stateFrame >> 2 & 1);
            drawClippedSprite(64, yBottom, 0x50001, screenGraphics);
        }
    }

    // Returns the chosen item, -1 to go back, or 128 while nothing is chosen.
    private int processMenuInput(int[] items, int offset, int itemCount)
    {
        // With screenFlags bit 0x10 set, the menu takes no input and always returns 128.
        if((screenFlags & 0x10) == 0)
        {
            // On the first frame, the starting cursor comes from cursorStops[screenState], when
            // that index exists.
            if(stateFrame == 0 && statePhase == 0 && screenState < cursorStops.length)
                cursor = cursorStops[screenState];
            if(layoutPending == 1)
            {
                dialogPlacement = -2;
                createMessageImage(items[cursor + offset], 128, 0);
                textPage = 0;
                layoutPending = 0;
            }
            menuItemCount = itemCount;
            if(screenState == 11)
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
            if(statePhase == 1)
            {
                if((keyState & 0x80) != 0)
                    return -1;
                if((keyState & 8) != 0)
                {
                    cursor++;
                    if(menuItemCount > 4 && cursor == 3)
                        cursor = 4;
                    layoutPending = 0;
                } else
                if((keyState & 4) != 0)
                {
                    cursor--;
                    if(cursor == 3)
                        cursor = 2;
                    layoutPending = 0;
                } else
                if((keyState & 0x10) != 0)
                    return cursor + offset;
                // The cursor wraps at both ends within 0..menuItemCount-1.
                if(cursor < 0)
                    cursor = menuItemCount - 1;
                if(cursor == menuItemCount)
                    cursor = 0;
            }
        }
        return 128;
    }

    // Edits a three-character name: returns 1 when confirmed, 0 after a change, 128 otherwise.
    private int processTextInput(char[] text, int index) {
        // On the first frame, a working copy of the name is made. The caller's keyMap is
        // parked in savedKeyMap and swapped for menuKeyMap until the name is confirmed.
        if(stateFrame == 0 && statePhase == 0)
        {
            lastKeyFrame = 0;
            columnIndex = 0;
            editedName = new char[3];
            System.arraycopy(text, 0, editedName, 0, 3);
            if(keyMap != null)
            {
                resetKeys();
                savedKeyMap = keyMap;
                keyMap = menuKeyMap;
            }
            return 0;
        }
        if(keyState != 0)
        {
            lastKeyFrame = stateFrame;
            if(lastKeyCode >= 48 && lastKeyCode <= 57)
            {
                char digits[] = getMessageText(lastKeyCode - 48 + 131097);
                if(lastDigitKey != lastKeyCode)
                {
                    if(lastDigitKey != 0 && columnIndex < 2)
                        columnIndex++;
                    keyPressCount = 0;
                    lastDigitKey = lastKeyCode;
                }
                if(digits[keyPressCount % digits.length] == ' ')
                    keyPressCount++;
                editedName[columnIndex] = digits[keyPressCount % digits.length];
                return 0;
            }
            lastDigitKey = 0;
            if((keyState & 0x10) != 0)
            {
                resetKeys();
                keyMap = savedKeyMap;
                return 1;
            }
            if(columnIndex > 0 && (keyState & 1) != 0)
                columnIndex--;
            if(columnIndex < 2 && (keyState & 2) != 0)
                columnIndex++;
            if((keyState & 0xc) != 0)
            {
                char alphabet[] = getMessageText(131096);
                char ch = editedName[columnIndex];
                int idx = (new String(alphabet)).indexOf(ch);
                idx--;
                if(keyState == 4)
                    idx += 2;
                if(idx >= alphabet.length)
                    idx = 1;
                if(idx <= 0)
                    idx = alphabet.length - 1;
                editedName[columnIndex] = alphabet[idx];
                return 0;
            }
        } else
        if(stateFrame - lastKeyFrame > 15 && columnIndex < 2 && lastDigitKey != 0)
        {
            lastDigitKey = 0;
            keyPressCount = 0;
            columnIndex++;
        }
        return 128;
    }

    private int drawListItems(int startIndex) {
        initFont(screenGraphics, 0, 0, 0);
        int rowY = imageHeight;
        for(int row = startIndex; row < 5; row++)
        {
            for(int col = 0; col < 3; col++)
                nameInput[col] = highScoreNames[row][col];

            rowY += 17;
            if(rowY > 137)
                return row;
            strings[1] = new StringBuffer().append((new StringBuffer(String.valueOf(row + 1))).append(". ").append(nameInput[0]).append(nameInput[1]).append(nameInput[2]).toString());
            layoutText(getMessageText(131095), 2, rowY, 36, 0);
            int score = highScores[row];
            strings[0] = new StringBuffer().append(score);
            layoutText(getMessageText(20), 124, rowY, 40, 0);
        }

        return -1;
    }

    private void initState() {
        tileImages = new Image[4];
        spriteTable = new int[120][6];
        drawOrder = new int[120];
        flags = new boolean[120];
        softkeyHintPending = 1;
        activeCount = 0;
        groundY = 105;
        horizon = groundY;
        cameraX = 0;
        minCameraX = 0;
        equipment = attackFrames[currentLevel];
        currentIndex = equipment[0];
        roundIndex = 0;
        roundPhase = 0;
        parallaxFactor = 1 << 7 - cellData[(currentIndex << 2) + 1];
        cameraY = 89;
        for(int idx = 0; idx < 120; idx++)
        {
            spriteTable[idx][2] = 0;
            spriteTable[idx][1] = 0x7fffffff;
        }

        initDone = 0;
    }

    private int addNode(int type, int param, int cost, int dist) {
        int idx;
        for(idx = 0; spriteTable[idx][2] != 0; idx++);
        spriteTable[idx][0] = cost;
        spriteTable[idx][1] = dist;
        spriteTable[idx][2] = type;
        spriteTable[idx][3] = param;
        spriteTable[idx][4] = roundIndex;
        spriteTable[idx][5] = 0;
        if(type == 2 || type == 7)
            spriteTable[idx][5] |= 8;
        if(type == 2 || type == 1 || type == 10 || type == 9)
            spriteTable[idx][5] |= 0x80;
        return idx;
    }

    // Picks the 15 nodes with the smallest [1] values, in ascending order.
    private void sortDrawOrder() {
        for(int idx = 0; idx < 100; idx++)
            flags[idx] = true;

        int best = 0;
        for(int q = 0; q < 15; q++)
        {
            int minDist = 0x7fffffff;
            for(int node = 0; node < 120; node++)
                if(flags[node] && spriteTable[node][1] < minDist)
                {
                    best = node;
                    minDist = spriteTable[node][1];
                }

            drawOrder[q] = best;
            flags[best] = false;
        }

    }

    private int computeX(int index) {
        int step = 32;
        if(playMode == 2)
            step = 25;
        // Groups of three share a column step wide (32, or 25 in play mode 2). Each member is
        // offset 5 pixels, and each round adds 160. Index 4 in round 1 with step 32 gives
        // 32+160+16+5 = 213.
        return index / 3 * step + roundIndex * 160 + (step >> 1) + index % 3 * 5;
    }

    private static int columnOffset(int index) {
        return index % 3 * 10 + 5;
    }

    // Returns 1 if rectA shifted by (i, j) overlaps rectB, else 0.
    private static int rectsOverlap(int rectA[], int rectB[], int i, int j) {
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

    private boolean advanceRow() {
        if(frameIndex + 1 < 5)
        {
            frameIndex++;
            byte cellByte = (byte)(rowWaves[currentLevelRow * 5 + frameIndex] >> 4 & 0xf);
            int count = 0;
            int row[] = choiceTables[cellByte];
            int idx = 0;
            byte flag = 3;
            if(cellByte != 0)
            {
                flag = (byte)(rowWaves[currentLevelRow * 5 + frameIndex] & 3);
                count = row.length;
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
                    enemyTable[slot][1] = 2;
                }
            return false;
        } else
        {
            return true;
        }
    }

    private boolean applyHit(int nodeIndex, int hitKind, boolean silent) {
        int[] node;
        int hitIdx = (node = spriteTable[nodeIndex])[2] - 1;
        int side = 1;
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
            baseDmg = enemyKinds[actorKind][2];
            dmgFlag = actor[10];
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
        byte cellByte = (frames = moveTable[hitKind])[7];
        int dmgValue = frames[1] * baseDmg >> 3;
        hitHalfW = node[0];
        hitHalfH = node[1];
        hitW = frames[4];
        hitH = frames[5];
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
                    if(otherType == 2 && (actorHit = (actor1 = actors[target])[0]) != 10 && actorHit != 12)
                    {
                        if(cheatsEnabled && lifeCheat)
                            dmgValue = 100;
                        actor1[4] = dmgValue;
                        actor1[5] = frames[2];
                        actor1[17] = cellByte;
                        hit = true;
                    }
                    if(otherType == 3)
                        actorTable[target][2] = 1;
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

    private static int directionSign(int dir) {
        if(dir == 1)
            return -1;
        else
            return 1;
    }

    private void matchEntry() {
        int found = -1;
        for(int i = 0; i < 11; i++)
            if(expTable[i * 3 + 2] == roundIndex && expTable[i * 3 + 1] == currentLevel && cellX == 1)
            {
                found = i;
                cellX = 0;
                break;
            }

        if(found != -1)
        {
            textId = expTable[found * 3];
            screenState = 23;
            requestedState = 23;
        }
    }

    private void drawBackground() {
        // cellData has 4 bytes per index: [1] parallax shift, [2] image flag, [3] index into skyColors
        // colours.
        if(cellData[(currentIndex << 2) + 2] != 0)
        {
            if(backgroundMode == 1)
                drawTiled(backgroundImage2, parallaxFactor, cameraY - bannerHeight, 36);
        } else
        {
            int bannerY = groundY - bannerHeight;
            int colorIdx = skyColors[cellData[(currentIndex << 2) + 3]];
            screenGraphics.setColor(colorIdx);
            screenGraphics.fillRect(0, 0, 128, bannerY);
        }
        // Layer i scrolls at parallaxFactor >> (layerCount-i-1). With 32 and 3 layers, that is 8, 16,
        // 32, so only the last layer moves at full factor.
        for(int layer = 0; layer < layerCount; layer++)
            drawTiled(layerImages[layer], parallaxFactor >> layerCount - layer - 1, cameraY, 36);

    }

    private void drawHeader() {
        drawTiled(tileImages[1], 128, cameraY, 36);
        drawTiled(combinedImage, 128, cameraY, 20);
    }

    private void drawOverlay() {
        if(extraImage != null)
            drawTiled(extraImage, 192, cameraY + imageHeight2, 36);
    }

    // Repeats the image across the 128-pixel width, scrolled by cameraX scaled by offset / 128.
    private void drawTiled(Image image, int offset, int y, int anchor) {
        int scrolled = cameraX * offset >> 7;
        int width = image.getWidth();
        for(int tile = scrolled / width; -scrolled + tile * width < 128; tile++)
            screenGraphics.drawImage(image, -scrolled + tile * width, y, anchor);

    }

    private void drawTile(int x, int y, int frame, int cell, int dir, int side, int flip) {
        byte cellType = cellAnimSets[cell];
        byte frames[] = animFrames[cellType];
        byte frameW = animIndex2[cellType][(dir << 1) + 1];
        int col = frame % frameW;
        if(flip == -1)
            col = frameW - col - 1;
        byte offset = animIndex2[cellType][(dir << 1) + 0];
        int stride = animSetSizes[cellType * 3 + 1];
        for(int slot = 0; slot < 8; slot++)
        {
            if(eventTable[(cell << 3) + slot] == -1 || frames[col] == -1)
                continue;
            int idx = offset + stride * slot + col * 3;
            byte dx1 = frames[idx + 1];
            byte dy1 = frames[idx + 2];
            int halfX = dx1 / 2;
            int halfY = dy1 / 2;
            byte id;
            if((id = frames[idx]) != -1)
            {
                int spriteId = eventTable[(cell << 3) + slot] + (id << 1) + side;
                if(side == 1)
                    halfX = -halfX;
                drawClippedSprite(x - halfX, y - halfY, spriteId, screenGraphics);
            }
        }

    }

    /**
     * Отрисовка спрайтов.
     *
     * @param pass Случай отрисовки
     *             0 - спрайты без флага 0x40
     *             1 - спрайты с флагом 0x40
     */
    private void drawSprites(int pass) {
        int j = 1;
        if ((frameParity & 1) == 0) {
            j = -1;
        }
        for (int i = 0; i < 120; i++) {
            int ox = 0;
            int[] spr = spriteTable[drawOrder[i]];
            int ss = spr[2];
            if(currentLevel == 11 && (ss == 7 || ss == 8)) {
                ss = 0;
            }
            if (ss == 0) continue;
            int id = spr[3];
            int wx = spr[0] - cameraX;
            int wy = spr[1] + cameraY;
            int f = spr[5];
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
                    int n = (data[6] >> 1) % 14;
                    for (int p = 0; p < 5; p++) {
                        int px = wx + 24 + p * 30;
                        int py = wy - bobOffsets[n];
                        int img = 4456464 + (frameParity + p) % 3;
                        drawClippedSprite(px, py, img, screenGraphics);
                    }
                }
                if ((f & 0x10) != 0x10 || (frameParity & 1) != 0) {
                    if ((f & 0x80) == 0x80) {
                        // For ss 10 the ox of -5 moves these reads to data[3], data[4] and
                        // data[5]; its frame comes from paintCount instead of data[1].
                        int homeX = data[ox + 8];
                        int homeY = data[ox + 9];
                        int dx = 1;
                        if ((f & 0x20) == 0x20) {
                            dx = -1;
                        }
                        int b = data[ox + 6] >> 1;
                        if (ss == 10) {
                            b = paintCount >> 1;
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
                            int a = (data[3]) * 7;
                            int b = data[5] % bonusTable[a + 2];
                            int c = bonusTable[a + 3 + b];
                            img = bonusTable[a] + (c << 1);
                            if (data[0] == 1) {
                                img = img + 1;
                            }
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
                        f = f & ~1;
                    }
                }
                if ((f & 2) == 2) {
                    for (int m = 0; m < 6; m++) {
                        int n = 10 - data[12] - byteTableC[m];
                        if (n <= 0 || n > animIndex2[6][m * 2 + 1]) {
                            continue;
                        }
                        drawTile(wx, wy, n, 15, m, data[10], 1);
                    }
                }
                if ((f & 8) == 8) {
                    // полоска здоровья над спрайтом
                    int mv = data[2];
                    int mxv = data[3];
                    int lineWidth = 40;
                    int yOff = lineWidth;
                    int barWidth = 5;

                    Graphics g = screenGraphics;
                    g.setColor(0);
                    g.drawRect(wx - barWidth - 1, wy - yOff - 1, barWidth * 2 + 1, 2);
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
        int barLength = (n + 1) * 15 / 2 + 7;
        int hw = playerStats[2] * barLength / playerStats[3];
        int dw = playerStats[23] * barLength / playerStats[3];
        int x = 21;
        screenGraphics.setColor(16711680);
        screenGraphics.fillRect(18, 7, hw, 3);
        screenGraphics.setColor(16763904);
        screenGraphics.fillRect(hw + 18, 7, dw, 3);
        drawClippedSprite(2, 2, 720896, screenGraphics);
        if (cameraMode == 1) {
            drawClippedSprite(2, 2, 720897, screenGraphics);
        }
        for (int i = 0; i < n + 1; i++) {
            drawClippedSprite(x + 2, 2, 720898, screenGraphics);
            x = x + 7;
        }
        drawClippedSprite(x + 2, 2, 720899, screenGraphics);
        if (cameraMode == 0) {
            x = 0;
            for (int i = 0; i < playerStats[25]; i++) {
                if (playerStats[16] > i)
                    drawClippedSprite(x + 2, 2, 720901, screenGraphics);
                drawClippedSprite(x + 2, 2, 720900, screenGraphics);
                x = x + 6;
            }
        }
        if (cameraMode == 1) {
            screenGraphics.setColor(0);
            screenGraphics.drawRect(24, 13, 31, 3);
            if (cooldown2 == 0) {
                n = fadeAlpha * 30 / 100;
                screenGraphics.setColor(16763904);
                screenGraphics.fillRect(25, 14, n, 2);
            } else if ((frameParity & 1) == 0) {
                screenGraphics.setColor(11141120);
                screenGraphics.fillRect(25, 14, 30, 2);
            }
            drawClippedSprite(2, 2, 720902, screenGraphics);
        }
        if(playMode != 5) {
            x = 2;
            int place = 10000;
            int digit = 0;
            int lives = playerStats[17];
            int remaining = lives;
            // Place values run from 10000 down to 1, and leading zeros are skipped. A count of 0
            // still shows one 0. Example: 305 draws 3, 0, 5 at x 2, 10, 18.
            while (place > 0) {
                digit = remaining / place;
                remaining = remaining % place;
                if (lives >= place || (place == 1 && lives == 0)) {
                    drawClippedSprite(x, 19, 720904 + digit, screenGraphics);
                    x = x + 8;
                }
                place = place / 10;
            }
        }
    }

    private void clearBackground() {
        screenGraphics.setColor(15589290);
        screenGraphics.fillRect(bossTimer, 0, 128 - bossTimer, 140);
    }

    private void loadStageImages() {
        int set = 0;
        int variant = 0;
        int choice = 0;
        boolean wanted = true;
        overlayMode = 3;
        if (loadStep < 4) {
            set = 0;
            variant = 0;
            choice = equipment[loadStep];
            if (loadStep == 1 || loadStep == 2 || loadStep == 3) {
                hitHalfW = (choice << 1) + offsetBase[loadStep - 1];
                set = frameData[hitHalfW];
                variant = frameData[hitHalfW + 1];
            }
            if (loadStep == 0) {
                set = cellData[(currentIndex << 2) + 3] + 8;
                variant = cellData[currentIndex << 2];
                if (cellData[(currentIndex << 2) + 2] == 0) { // флаг: нужно ли загружать это изображение
                    wanted = false;
                }
            }
            if (wanted) {
                tileImages[loadStep] = loadTileImage(0, variant, set);
            }
        }
        if (loadStep == 4) {
            // Загрузка изображений слоёв уровня
            layerCount = frameCounts[currentIndex].length;
            layerImages = new Image[layerCount];
            for (int layerVariant = cellData[currentIndex << 2 + 0], layer = 0; layer < layerCount; ++layer) {
                int tileOffset = frameCounts[currentIndex][layer];
                layerImages[layer] = loadTileImage(0, layerVariant, tileOffset + 8);
            }
        }
        if (loadStep == 5) {
            int extra = equipment[4];
            int extraSet = animOffsets[extra << 1];
            int extraVariant = animOffsets[(extra << 1) + 1];
            if (extraSet != -1) {
                extraImage = loadTileImage(0, extraVariant, extraSet + 25);
            }
        }
        if (loadStep == 6) {
            backgroundMode = 0;
            bannerHeight = layerImages[0].getHeight();
            if (cellData[(currentIndex << 2) + 2] == 1) {
                int width = tileImages[0].getWidth();
                int cy = 0;
                int iterations = 0;
                while (cy < groundY - bannerHeight) {
                    cy += tileImages[0].getHeight();
                    ++iterations;
                    backgroundMode = 1;
                }
                if (backgroundMode == 1) {
                    backgroundImage2 = Image.createImage(width, cy);
                    int yPos = cy;
                    Graphics g = backgroundImage2.getGraphics();
                    for (int i = 0; i < iterations; ++i) {
                        g.drawImage(tileImages[0], 0, yPos, 36);
                        yPos -= tileImages[0].getHeight();
                    }
                }
            }
        }
        if (loadStep == 7) {
            int width = tileImages[2].getWidth();
            int height = tileImages[2].getHeight() + tileImages[3].getHeight();
            combinedImage = Image.createImage(width, height);
            Graphics graphics = combinedImage.getGraphics();
            graphics.drawImage(tileImages[2], 0, 0, 20);
            int lowerY = tileImages[2].getHeight();
            graphics.drawImage(tileImages[3], 0, lowerY, 20);
            imageHeight2 = lowerY + tileImages[3].getHeight();
        }
        if (loadStep == 8) {
            getStage(5);
        }
        if (loadStep == 9) {
            set = levelTextGroups[currentLevel];

            if(set != -1)
                findCacheSlot(set);

            if (set == 6) {
                findCacheSlot(4);
            }
        }
        // In play mode 2, loading ends here and the later event steps are skipped.
        if (loadStep == 10 && playMode == 2) {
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
            if (playMode == 0) {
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
                getStage(ev >> 16);
            }
        }
    }

    private void updateActors() {
        int startX = spriteTable[0][0];
        int startY = spriteTable[0][1];
        int playerStage = playerStats[10];
        int playerHalfWidth = hitboxes[1][0];
        int playerHalfHeight = hitboxes[1][1];

        for (int i = 0; i < 3; i++) {
            if (actors[i][0] == 14) continue;

            int[] enemy = actors[i];
            byte[] enemyData = enemyKinds[enemy[15]];
            int state = enemy[0], dir = enemy[10],
                    type = enemy[14], health = enemy[2], speed = enemy[13],
                    waitTime = enemy[16], extra = enemy[17],
                    currentTick = enemy[6], duration = enemy[5],
                    targetX = enemy[18], targetY = enemy[19],
                    overrideDamage = enemy[4], animIndex = enemy[7];

            int posX = 0, posY = 0;
            boolean dataChanged = false;

            if (state == 0) {
                activeCount++;
                health = enemyData[0] * 10;
                enemy[3] = enemyData[0] * 10;
                speed = enemyData[8];
                type = enemyData[1];
                animIndex = enemyData[5];
                overrideDamage = 0;
                dataChanged = true;

                if (type == 7 || type == 8) frameIndex2 = 0;

                if (enemy[21] >= 0) {
                    int spawnInfo = enemy[21];

                    if (cameraMode == 0) {
                        posX = computeX(spawnInfo);
                        posY = columnOffset(spawnInfo);
                        state = 11;
                    } else {
                        posX = (spawnInfo / 3) * 32 + (spawnInfo % 3) * 5 + cameraX + 160;
                        posY = (spawnInfo % 3) * 18 + 9 - 7;

                        state = 2;
                        waitTime = 1;
                    }
                } else {
                    int spawnRule = -enemy[21] - 1;

                    int side = 0;
                    if (spawnRule == 0) side = 1;
                    else if (spawnRule == 2) side = Math.abs(random.nextInt() % 2);

                    int offset = Math.abs(random.nextInt() % 32);

                    if (side == 0) posX = maxCameraX + 15 + offset;
                    else if (side == 1) posX = cameraX - 15 - offset;

                    posY = columnOffset(i);
                    state = 2;
                }

                enemy[1] = addNode(2, i, posX, posY);
                enemy[8] = enemyData[6];
                dir = 1;
            }

            int slot = enemy[1];
            int flags = spriteTable[slot][5];
            int x = spriteTable[slot][0], y = spriteTable[slot][1];
            boolean faceLeft = true, canShoot = false, movement = false;

            if (cameraMode == 1) {
                faceLeft = false;
                if (x + playerHalfWidth < cameraX) {
                    state = 14;
                    dataChanged = true;
                }
            }

            if (state != 9) {
                currentTick++;
                if (waitTime != -1) waitTime--;

                if (enemy[12] != -1) {
                    flags |= 0x00000002;
                    enemy[12]--;
                } else {
                    flags &= 0xFFFFFFFD;
                }
            }

            int stage = playerStats[0];
            if (stage == 7 || stage == 5 || stage == 9 || stage == 10) {
                waitTime = -1;
            }

            if (playMode == 5 && (animState[0] == 10 || x - cameraX < 0)) {
                waitTime = -1;
            }

            int dxTarget; int dyTarget;
            if (waitTime == 0) {
                dataChanged = true;
                if (type == 4 || type == 5) {
                    state = 4;
                    if (type == 5) waitTime = enemyData[3];
                } else {
                    state = 3;
                    if (type == 8 && Math.abs(x - spriteTable[0][0]) > 32) {
                        state = 4;
                    }
                }
            }

            if (overrideDamage != 0) {
                dataChanged = true;
                boolean takesDamage = true;

                if (state == 5 && extra != 2) {
                    state = 6;
                    takesDamage = false;
                }

                if (takesDamage) {
                    if (extra == 2 && enemy[12] == -1) enemy[12] = 10;

                    if (overrideDamage == -1) overrideDamage = health;

                    health -= overrideDamage;
                    baseScore += overrideDamage;

                    if (type == 7 || type == 8) frameIndex2 += overrideDamage;

                    if (health <= 0) {
                        health = 0;
                        state = 10;
                    } else {
                        state = 7;
                    }
                }
            }

            if (dataChanged == false) {

                int dX, dY;

                if (state == 1) {
                    if (currentTick == duration) {
                        dataChanged = true;
                        if (type == 0) state = 1;
                        else state = 2;
                        movement = true;
                    }
                    canShoot = true;
                }
                else if (state == 5) {
                    if (currentTick == duration) {
                        state = 2;
                        dataChanged = true;
                    }
                    canShoot = true;
                }
                else if (state == 2) {
                    canShoot = true;

                    dX = 0;
                    dY = 0;

                    if (x - targetX > speed) dX = -1;
                    else if (x - targetX < -speed) dX = 1;

                    if (y - targetY > speed) dY = -1;
                    else if (y - targetY < -speed) dY = 1;

                    if (dX == 0 && dY == 0) {
                        state = 1;
                        dataChanged = true;
                    } else {
                        dxTarget = dX * speed;
                        dyTarget = dY * speed;

                        if (cameraMode == 0) {

                            rectA[0] = x - playerHalfWidth;
                            rectA[1] = y - playerHalfHeight;
                            rectA[2] = x + playerHalfWidth;
                            rectA[3] = y + playerHalfHeight;

                            // stop the step on any axis that would run into another solid sprite
                            for (int j = 0; j < 120; j++) {
                                int category = spriteTable[j][2];

                                if (j != enemy[1] && (category == 3 || category == 2 || category == 1)) {
                                    hitHalfW = spriteTable[j][0];
                                    hitHalfH = spriteTable[j][1];
                                    hitW = hitboxes[2][0];
                                    hitH = hitboxes[2][1];

                                    rectB[0] = hitHalfW - hitW;
                                    rectB[1] = hitHalfH - hitH;
                                    rectB[2] = hitHalfW + hitW;
                                    rectB[3] = hitHalfH + hitH;

                                    if (rectsOverlap(rectA, rectB, dxTarget, dyTarget) == 1) {

                                        if (dxTarget != 0 && rectsOverlap(rectA, rectB, dxTarget, 0) == 1) {
                                            dxTarget = 0;
                                        }

                                        if (dyTarget != 0 && rectsOverlap(rectA, rectB, 0, dyTarget) == 1) {
                                            dyTarget = 0;
                                        }
                                    }

                                    if (dxTarget == 0 && dyTarget == 0 && rectsOverlap(rectA, rectB, 0, 0) == 1) {
                                        dyTarget = speed;
                                        if (y < hitHalfH) dyTarget = -speed;
                                    }
                                }
                            }
                        }

                        if (y + dyTarget > 32) dyTarget = 0;
                        if (y + dyTarget < 0) dyTarget = 0;

                        if (dxTarget == 0 && dyTarget == 0) {
                            state = 1;
                            dataChanged = true;
                        } else {
                            x += dxTarget;
                            y += dyTarget;
                        }
                    }
                    movement = true;
                }
                else if (state == 7) {
                    int push = -1;
                    if (dir == 1) push = 1;
                    x += push * 3;
                    if (currentTick == duration) {
                        state = 8;
                        flags &= 0xFFFFFFFE;
                        dataChanged = true;
                    }
                }
                else if (state == 8) {
                    if (currentTick == duration) {
                        if ((type == 7 || type == 8) && frameIndex2 > 30) {
                            int facing = 1;
                            if (playerStage == 0) facing = -1;
                            targetX = startX + (facing * 25);
                            // The jump target must lie strictly between minCameraX and maxCameraX,
                            // the same horizontal bounds that remove projectiles.
                            if (targetX > minCameraX && targetX < maxCameraX) {
                                state = 12;
                                waitTime = -1;
                            } else {
                                state = 1;
                            }
                        } else {
                            state = 1;
                        }
                        dataChanged = true;
                    }
                }
                else if (state == 6) {
                    int push = -1;
                    if (dir == 1) push = 1;
                    x += push * 3;
                    if (currentTick == duration) {
                        state = 1;
                        dataChanged = true;
                    }
                }
                else if (state == 12) {
                    currentTick++;
                    if (currentTick >= duration) {
                        state = 13;
                        frameIndex2 = 0;
                        dataChanged = true;
                    }
                }
                else if (state == 13) {
                    currentTick++;
                    if (currentTick >= duration) {
                        state = 3;
                        flags &= 0xFFFFFFDF;
                        dataChanged = true;
                    }
                }
                else if (state == 3) {
                    if (currentTick == duration - 2)
                        applyHit(slot, enemyData[7], false);

                    if (currentTick >= duration) {
                        state = 1;
                        dataChanged = true;
                    }
                    faceLeft = false;
                }
                else if (state == 4) {
                    if (currentTick == duration - 2) {
                        int bType = 0;
                        if ((enemy[15] == 9 )) bType = 1;
                        if ((type == 7 || type == 8 )) bType = 2;

                        posX = 10;
                        posY = y;
                        if (dir == 1) posX = -10;
                        posX = x + posX;

                        // take the first free projectile slot, if there is one
                        int b;
                        for (b = 0; b < 3 && animTable2[b][2] != 1; b++) {}
                        if (b != 3) {
                            animTable2[b][0] = dir;
                            animTable2[b][1] = slot;
                            animTable2[b][2] = 0;
                            animTable2[b][3] = bType;
                            animTable2[b][5] = 0;
                            animTable2[b][4] = addNode(5, b, posX, posY);
                        }
                    }

                    if (currentTick == duration) {
                        state = 1;
                        dataChanged = true;
                    }
                }
                else if (state == 11) {
                    if (x < cameraX + 128) {
                        if (type == 7 || type == 8 ) matchEntry();

                        state = 1;
                        dataChanged = true;
                    }
                }
                else if (state == 10) {
                    if (currentTick > duration) {
                        if (type == 7 || type == 8) actionTaken = 2;
                        state = 14;
                        dataChanged = true;
                    }
                }
            }

            if (waitTime == -1) {
                boolean attack = false;

                if (canShoot == true && type != 4 && type != 5) {
                    if (applyHit(slot, enemyData[7], true)) attack = true;
                }

                if (movement == true && (type == 4 || type == 5 || type == 8) && x > minCameraX && x < maxCameraX) {
                    if (Math.abs(startY - y) < hitboxes[0][1] + hitboxes[4][1])
                        attack = true;
                }

                if (attack == true) {
                    waitTime = enemyData[3];
                    if (state == 2) {
                        state = 1;
                        dataChanged = true;
                    }
                }
            }

            if (dataChanged == true) {
                int ttick = -1;
                int dX, dY, abX, abY;
                int fX, fY;

                if (state == 7) {
                    currentTick = 0;
                    waitTime = -1;
                    ttick = duration;
                    flags |= 0x00000001;
                }

                if (state == 5) {
                    currentTick = 0;
                    waitTime = -1;
                    ttick = duration;
                }

                if (state == 8) {
                    ttick = 2;
                    waitTime = -1;
                }
                else if (state == 10) {
                    waitTime = -1;
                    ttick = 5;
                    flags |= 0x00000010;
                }
                else if (state == 6) {
                    waitTime = -1;
                    ttick = 2;
                }
                else if (state == 2) {

                    boolean locPick = true;

                    if (type == 0 || type == 5) {
                        targetX = x;
                        targetY = y;
                        locPick = false;
                    }

                    if (type == 1) {
                        targetX = startX;
                        targetY = startY;
                    }

                    if (type == 2 || type == 6 || type == 7 || type == 8) {
                        dX = 1;
                        dY = 1;

                        fX = startX - x;
                        fY = startY - y;

                        abX = 1;
                        abY = 1;

                        if (fX < 0) {
                            dX = -1;
                            fX = -fX;
                        }
                        if (fY < 0) {
                            dY = -1;
                            fY = -fY;
                        }

                        if (fX < 25) abX = -1;
                        if (fY <  2) abY = -1;

                        int rInt = Math.abs(random.nextInt() % 2) + 1;

                        targetX = x + (abX * dX) * 10 * rInt;
                        targetY = y + (abY * dY) * 10 * rInt;
                    }

                    if (type == 3) {
                        int facing = 1;
                        fX = startX - x;
                        fY = Math.abs(startY - y);
                        if (fX < 0) facing = -1;

                        if (playerStage == 0 && facing == -1
                            || playerStage == 1 && facing == 1) {
                            if (fY < playerHalfHeight + 2) {
                                dX = x;
                                dY = y + (random.nextInt() % 2) * 10;

                                targetX = dX;
                                targetY = dY;
                            } else {
                                random.nextInt();
                                dX = startX + facing * 40;
                                dY = y;

                                targetX = dX;
                                targetY = dY;
                            }
                        } else {
                            dX = startX;
                            dY = startY;

                            targetX = dX;
                            targetY = dY;
                        }
                    }

                    if (type == 4) {
                        int facing = 1;
                        fX = startX - x;
                        fY = Math.abs(startY - y);

                        if (fX < 0) {
                            facing = -1;
                            fX = -fX;
                        }

                        if (fX < playerHalfWidth + 25) {
                            if (fY < playerHalfHeight + 2) {
                                dX = x;
                                dY = y + (random.nextInt() % 2) * 10;

                                targetX = dX;
                                targetY = dY;
                            } else {
                                int rNum = random.nextInt() % 2;
                                if (rNum > 0) {
                                    dX = cameraX + playerHalfWidth;
                                } else {
                                    dX = (cameraX + 128) - playerHalfWidth;
                                }
                                dY = y;

                                targetX = dX;
                                targetY = dY;
                            }
                        } else {
                            if (facing == -1) {
                                dX = (cameraX + 128) - playerHalfWidth;
                            } else {
                                dX = cameraX - playerHalfWidth;
                                if (dX < maxCameraX - 160) {
                                    dX = maxCameraX - 160;
                                }
                            }
                            dY = startY;

                            targetX = dX;
                            targetY = dY;
                        }
                    }

                    if (locPick == true) {
                        targetX = targetX + (random.nextInt() % 5);
                        targetY = targetY + (random.nextInt() % 5);
                    }
                }
                else if (state == 1) {
                    boolean standAction = true;
                    int rNum = 0;

                    if (type == 6) {
                        rNum = Math.abs(random.nextInt() % 100);
                        if (rNum < 50) {
                            state = 5;
                            ttick = 20;
                            standAction = false;
                        }
                    }

                    if (type == 7 || type == 8 ) {
                        rNum = Math.abs(random.nextInt() % 100);
                        if (rNum < 30) {
                            int facing = 1;
                            if (playerStage == 0) facing = -1;

                            targetX = startX + (facing * 25);
                            if (playerStage != dir && targetX > minCameraX && targetX < maxCameraX) {
                                state = 12;
                                waitTime = -1;
                                standAction = false;
                            }
                        }
                    }

                    if (type == 5) {
                        ttick = 1;
                    }

                    if (standAction == true) {
                        ttick = 10;
                    }
                }
                else if (state == 13) {
                    x = targetX;
                    y = startY;
                    flags |= 0x00000020;
                }
                else if (state == 14) {
                    activeCount--;
                    health = 0;
                    spriteTable[slot][2] = 0;
                    if (enemy[20] != 3)
                        addNode(4, enemy[20], x, y);
                    ttick = -1;
                }

                // enemyStateAnims is laid out in rows of 8 per animation, so animIndex must be at least
                // 1. For example animIndex 2 and step 3 read entry 11.
                byte animStep = enemyStateSteps[state];
                enemy[9] = enemyStateAnims[((animIndex - 1) << 3) + animStep];

                if (ttick != 0) {
                    currentTick = 0;
                    if (ttick == -1) {
                        duration = animIndex2[animIndex][(enemy[9] << 1) + 1] << 1;
                    } else {
                        duration = ttick;
                    }
                }
            }

            if (faceLeft == true) {
                if (x - startX > 0) dir = 1;
                else dir = 0;
            }

            spriteTable[slot][0] = x;
            spriteTable[slot][1] = y;
            spriteTable[slot][5] = flags;
            actors[i][0] = state;
            actors[i][10] = dir;
            actors[i][2] = health;
            actors[i][13] = speed;
            actors[i][16] = waitTime;
            actors[i][14] = type;
            actors[i][6] = currentTick;
            actors[i][5] = duration;
            actors[i][18] = targetX;
            actors[i][19] = targetY;
            actors[i][4] = 0;
            actors[i][7] = animIndex;
        }
    }


    /**
     * Moves each live projectile by directionSign shifted left by two. A projectile that hits or
     * leaves the minCameraX to maxCameraX range is freed, though its new x is still stored.
     */
    private void updateProjectiles() {
        int getSprite; int nextX;
        for (int i = 0; i < 3; i++) {
            int[] bullet = animTable2[i];
            if (bullet[2] == 1) continue;

            getSprite = bullet[4];
            int x = spriteTable[getSprite][0];
            int sts = bullet[3];

            animTable2[i][5]++;
            nextX = x + (directionSign(bullet[0]) << 2);

            if (applyHit(getSprite, sts, false) || nextX < minCameraX || nextX > maxCameraX) {
                spriteTable[getSprite][2] = 0;
                bullet[2] = 1;
            }

            spriteTable[getSprite][0] = nextX;
        }
    }


    private void drawEnemies(int layer) {
        int pX; int lX;
        for (int i = 0; i < 3; i++) {
            if (effects[i][7] < roundIndex - 2) continue;

            int sts = effects[i][6];

            if (sts == 1 || sts == 2) {
                pX = -1;
                if (sts == 1) pX -= 3;

                for (int j = 0; j < 2; j++) {
                    int x = effects[i][7];
                    if (sts == 2) x--;

                    lX = (x + 1) * 160 + ((pX + j)<< 5) - cameraX;
                    if (lX + 32 > 0 && lX < 128) {

                        if (layer == 0) {
                            screenGraphics.drawImage(icons[0], lX, cameraY, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 8, cameraY, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 16, cameraY, 32|4);
                            screenGraphics.drawImage(icons[0], lX + 24, cameraY, 32|4);

                            screenGraphics.drawImage(icons[2], lX, cameraY, 4|16);
                            screenGraphics.drawImage(icons[2], lX + 8, cameraY, 4|16);
                            screenGraphics.drawImage(icons[2], lX + 16, cameraY, 4|16);
                            screenGraphics.drawImage(icons[2], lX + 24, cameraY, 4|16);
                        } else {
                            screenGraphics.drawImage(icons[0], lX, cameraY + 32, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 8, cameraY + 32, 32|4);
                            screenGraphics.drawImage(icons[1], lX + 16, cameraY + 32, 32|4);
                            screenGraphics.drawImage(icons[0], lX + 24, cameraY + 32, 32|4);

                            screenGraphics.drawImage(icons[3], lX, cameraY + 32, 4|16);
                            screenGraphics.drawImage(icons[4], lX + 8, cameraY + 32, 4|16);
                            screenGraphics.drawImage(icons[4], lX + 16, cameraY + 32, 4|16);
                            screenGraphics.drawImage(icons[3], lX + 24, cameraY + 32, 4|16);
                        }

                    }
                }
            }
        }
    }

	// Steps the three effect slots that are active for the current round.
	private void updateSprites() {
		
		int spriteIdx, j;

		for (j = 0; j < 3; j++) {
			int[] effect;

			if ((
				effect = this.effects[j]
			)[7] > this.roundIndex - 1) {

				spriteIdx = effect[1];
				int flags = this.spriteTable[spriteIdx][5];
				int state = effect[0];
				int timer = effect[5];
				int kind = effect[6];
				
				// Pending damage: either dies or flashes briefly
				if (effect[4] != 0) {
					effect[2] -= effect[4];
					timer = 5;

					if (effect[2] <= 0) {
						state = 3;
						flags |= 16;
					} else {
						state = 2;
						timer = 3;
						flags |= 4;
					}

					effect[4] = 0;
				}

				if (state == 0) {
					if (kind == 2 && this.roundIndex == effect[7]) {
						int bound = 9;
						
						if (kind == 2) {
							bound = 5;
						}
						effect[2] = 100;
						effect[3] = 100;
						
						effect[1] = addNode(7, j, computeX(bound), columnOffset(bound));

						flags = this.spriteTable[spriteIdx][5];
						
						state = 1;
						this.actionTaken = 1;
					}

					if (kind == 3 && this.roundPhase == 2) {
						effect[2] = 10;
						state = 1;
					}

					effect[4] = 0;
				} else if (state == 1) {
					if (kind == 3) {
						if (effect[2] > 0) {
							if (--timer <= 0) {
								this.effectBuffer[effect[2] % 2][0] = 0;
								timer = 27;

								effect[2]--;
							}
						} else {
							state = 4;
						}
					}
				} else if (state == 2) {
					if (--timer <= 0) {
						state = 1;
						flags &= -5;
					}
				} else if (state == 3 && --timer <= 0) {
					flags &= -17;
					state = 4;
					this.actionTaken = 2;

					this.spriteTable[spriteIdx][2] = 0;
					this.lastAttack = 10;

					if (kind == 2) {
						this.minCameraX += 32;
					}

				}

				this.spriteTable[spriteIdx][5] = flags;
				effect[0] = state;

				effect[5] = timer;
			}
		}
	}

	private void setPhase(int keyCount) {
		this.keyCount = keyCount;
		this.animState[9] = 0;

		if (this.keyCount == 1) {
			this.animState[0] = 5;
		} else {
			this.animState[0] = 0;
		}

		this.keyIndex = 0;
		this.animState[6] = 0;
		this.animState[5] = 0;
		this.animState[7] = 5;

		if (this.playMode == 0) {
			this.animState[8] = 12;
		} else {
			this.animState[8] = 13;
		}

		advanceSequence();
	}

	private void advanceSequence() {
		int phase;
		
		if ((phase = this.animState[0]) != 0) {
			this.animState[6]++;
			int phaseFrame = this.animState[11];
			int phaseLength = this.animState[5];

			int spriteIdx = this.animState[1];
			int[] sprite;

			int spriteX = (sprite = this.spriteTable[spriteIdx])[0];
			int spriteY = sprite[1];

			phaseFrame++;

			// In play mode 5 the speed-up and slow-down start one frame in, and x is pinned to
			// just left of the camera.
			if (this.playMode == 5) {
				if (phase == 11) {
					phaseFrame = 1;
					phaseLength = 4;
					phase = 12;
				} else if (phase == 13) {
					phaseFrame = 1;
					phaseLength = 4;
					phase = 14;
				}

				spriteX = this.cameraX - 1;
			}
			
			if (phase == 2) {
				spriteX += 2;

				if (phaseFrame >= phaseLength) {
					spriteX = this.cameraX - 1;
					phaseFrame = 0;
					phaseLength = 16;
					phase = 3;
					this.keyIndex = 1;
				}
			} else if (phase == 3) {
				spriteY -= 2;
				this.lastAttack = 1;

				if (phaseFrame >= phaseLength) {
					phaseFrame = 0;
					phaseLength = 14;
					phase = 4;
					this.keyIndex = 0;
				}

			} else if (phase == 4) {
				spriteX -= 2;
				
				if (phaseFrame >= phaseLength) {
					phase = 0;
					sprite[2] = 0;

					for (int loop = 0; loop < 120; loop++) {
						
						if (this.spriteTable[loop][2] == 2) {
							int actorIndex = this.spriteTable[loop][3];
							int[] actor;
							
							(
								actor = this.actors[actorIndex]
							)[17] = 2;

							actor[4] = 25 * (this.playerStats[25] << 2) >> 3;
							actor[5] = 2;
						}
					}

				}
			}

			if (phase == 6) {
				spriteY += 3;

				if (spriteY >= 28) {
					phaseFrame = 0;
					phase = 8;
				}
			}

			if (phase == 7) {
				spriteY -= 3;

				if (spriteY < -this.groundY) {
					phase = 0;
				}
			} else if (phase == 12) {
				spriteX -= phaseFrame;

				if (phaseFrame >= phaseLength) {
					phase = 15;
				}
			} else if (phase == 14) {
				spriteX -= 4 - phaseFrame;

				if (phaseFrame >= phaseLength) {
					phase = 8;
				}
			} else if (phase == 8) {
			} else if (phase == 15) {
				spriteX -= 4;
			} else if (phase == 10 && phaseFrame > phaseLength) {
				sprite[5] = sprite[5] & -17;
				phaseFrame = 0;
				phase = 8;
			}

			if (phase == 1) {
				spriteY = 32;
				spriteX = this.cameraX - 28;

				this.animState[1] = addNode(9, 0, spriteX, 32);
				phaseFrame = 0;
				phaseLength = 14;
				phase = 2;

				if (this.keyCount == 0) {
					for (int slot = 0; slot < 3; slot++) {
						int[] keyA;
						if ((
							keyA = this.animTable2[slot]
						)[2] != 1) {
							keyA[2] = 1;
							int spriteNum = keyA[4];
							this.spriteTable[spriteNum][2] = 0;
						}
					}
				}
			}

			if (phase == 5) {
				spriteY = -this.groundY;
				spriteX = -1;
				this.animState[1] = addNode(9, 0, -1, spriteY);
				phaseFrame = 0;
				phase = 6;
				
			} else if (phase == 9) {
				sprite[5] = sprite[5] | 16;
				phaseFrame = 0;
				phaseLength = 10;
				phase = 10;
				this.keyIndex = 0;				
			}

			spriteIdx = this.animState[1];
			this.animState[0] = phase;
			this.animState[11] = phaseFrame;
			this.animState[5] = phaseLength;
			this.spriteTable[spriteIdx][0] = spriteX;
			this.spriteTable[spriteIdx][1] = spriteY;
		}
	}

	private void updateCamera() {
		int dir = 1;
		int lean = 0;
		int targetX = 0;
		
		if (this.cameraMode == 0 && this.playerStats[10] == 1) {
			dir = -1;
		}

		int heroX = this.spriteTable[0][0];
		int heroY = this.spriteTable[0][1];
		int shaking;
		
		if (this.lastAttack != 0) {
			this.lastAttack--;
			shaking = 1;
		} else {
			shaking = 0;
		}

		// Jitter the view by one pixel on alternate frames while shaking
		if (shaking == 1) {
			lean = 1;

			if ((this.frameParity & 1) == 0) {
				lean = -1;
			}
		}
		
		if (this.playMode == 0) {
			targetX = heroX - 64 + (dir << 7 >> 2);
			
			if (targetX < this.minCameraX) {
				targetX = this.minCameraX;
			}
			if (targetX + 128 > this.maxCameraX) {
				targetX = this.maxCameraX - 128;
			}
		} else {
			this.cameraX += 3 + this.roundIndex / 3;
		}
		int targetY;
		if ((
			targetY = 105 - heroY + lean
		) > this.horizon) {
			targetY = this.horizon;
		}
		if (140 - targetY > this.imageHeight2) {
			targetY = 140 - this.imageHeight2;
		}
		if (this.cameraMode == 0 && this.animState[0] == 0 && this.cameraX != targetX) {
			if (targetX - this.cameraX < 0) {
				this.cameraX -= 6;
				if (targetX - this.cameraX > 0) {
					this.cameraX = targetX;
				}
			} else {
				this.cameraX += 6;
				if (targetX - this.cameraX < 0) {
					this.cameraX = targetX;
				}
			}
		}
		this.cameraY = targetY;
	}

	private void paintLevel() {
		// Loading sets overlayMode to a nonzero value, which suppresses painting.
		if (this.overlayMode == 0) {
			this.screenGraphics.setClip(0, 0, 128, 140);
			setClipRegion(0, 0, 128, 140);

			drawBackground();
			drawHeader();
			drawSprites(0);
			drawOverlay();
		}
	}
	
	private int updateCutscene() {
		this.keyMap = this.playKeyMap;

		if (this.loadStep != 100) {
			loadStageImages();
		} else if (this.cooldown == 0) {
			this.overlayMode = 3;

			int dragX = this.dragX;
			int initDone = this.initDone;
			
			if (this.byteTableA[(initDone << 2) + 3] == this.cursorIndex) {
				byte kindByte = this.byteTableA[initDone << 2];
				this.hitBoxes[dragX][3] = kindByte;
				this.hitBoxes[dragX][5] = this.byteTableA[(initDone << 2) + 2];
				byte columnByte = this.byteTableA[(initDone << 2) + 1];
				int x = computeX(columnByte);
				int offset = columnOffset(columnByte);

				if (kindByte == 12) {
					x = -1;
				}

				this.hitBoxes[dragX][0] = addNode(10, dragX, x, offset);
				
				triggerEvents(kindByte);
				this.dragX++;
			}
			

			this.initDone++;

			if (this.initDone == 14) {
				if (140 - this.cameraY > this.imageHeight2) {
					this.cameraY = 140 - this.imageHeight2;
				}
				this.cooldown = 2;
				sortDrawOrder();
				this.overlayMode = 0;
			}
		} else if (this.cooldown == 2) {
			this.textId = this.intTable[this.cursorIndex * 3 + 2];
			this.screenState = 23;
			this.requestedState = 23;
			this.cooldown = 4;
		} else if (this.cooldown == 4) {
			this.currentLevel = this.cellH;

			if (this.intTable[this.cursorIndex * 3 + 1] == 0) {
				return 0;
			}
			return 3;
		}
		return 2;
	}

	private void paintArena() {
		if (this.overlayMode == 0) {
			this.screenGraphics.setClip(0, 0, 128, 140);
			setClipRegion(0, 0, 128, 140);

			int color = this.skyColors[this.cellData[(this.currentIndex << 2) + 3]];
			
			if (this.currentLevel == 9) {
				color = 8170456;
			}

			if (this.currentLevel == 5) {
				color = 11463167;
			}

			this.screenGraphics.setColor(color);
			this.screenGraphics.fillRect(0, 0, 128, 140);

			// Parallax layers, farther ones scroll slower
			for (int i = 0; i < this.layerCount; i++) {
				// Each layer further back is shifted half as much. With 3 layers and parallaxFactor
				// 64, the offsets are 16, 32 and 64.
				drawTiled(this.layerImages[i], this.parallaxFactor >> this.layerCount - i - 1, this.cameraY + 56, 36);
			}

			for (int obj = 0; obj < 3; obj++)
				if (this.bonusTable2[obj][0] != 0) {
					int x2 = this.bonusTable2[obj][0] - this.cameraX;
					int y2 = this.bonusTable2[obj][1] + this.cameraY;

					drawClippedSprite(x2, y2, 786432 + this.bonusTable2[obj][2], this.screenGraphics);

					for (y2 += 7, y2 -= 6; y2 < 180; y2 += 24) {
						drawClippedSprite(x2, y2, 786434, this.screenGraphics);

					}

				}

			drawSprites(0);
			drawHud();

			if (this.cutsceneStep == 3 || this.cutsceneStep == 4) {
				clearBackground();
			}
		}
	}

	private int updateArena() {
		if (this.softkeyHintPending == 1 && this.cutsceneStep == 1) {
			setText(null, getMessageText(0));
			this.softkeyHintPending = 0;
		}

		this.keyMap = this.arenaKeyMap;

		if (this.cutsceneStep == 0) {
			// Loads the stage one step per call
			if (this.loadStep != 100) {
				this.overlayMode = 3;

				if (this.loadStep == 0) {
					this.layerCount = this.frameCounts[this.currentIndex].length;

					this.layerImages = new Image[this.layerCount];

					for (int i = 0; i < this.layerCount; i++) {
						int frameHeight = this.frameCounts[this.currentIndex][i] + 8;

						this.layerImages[i] = loadTileImage(0, this.cellData[this.currentIndex << 2], frameHeight);
					}
				}

				if (this.loadStep == 1) {
					this.backgroundMode = 0;
					this.imageHeight2 = 56;

					this.bannerHeight = this.layerImages[0].getHeight();

					if (this.cellData[(this.currentIndex << 2) + 2] == 1) {
						int width = this.tileImages[0].getWidth();
						int backH = 0;
						int rows = 0;
						
						while (backH < this.groundY - this.bannerHeight) {
							backH += this.tileImages[0].getHeight();
							rows++;
							this.backgroundMode = 1;
						}

						if (this.backgroundMode == 1) {
							this.backgroundImage2 = Image.createImage(width, backH);
							int drawY = backH;
							Graphics graphics = this.backgroundImage2.getGraphics();

							for (int row = 0; row < rows; row++) {
								graphics.drawImage(this.tileImages[0], 0, drawY, 36);
								drawY -= this.tileImages[0].getHeight();
							}

						}
					}
				}

				if (this.loadStep == 2) {
					this.getStage(5);
				}

				if (this.loadStep == 3) {
					for (int j = 0; j < 7; j++) {
						// Each resource "D36".."D42" stores the frame bytes (width*height from
						// animSetSizes) and then the index table (2 bytes per entry). The reads must
						// stay in this order.
						InputStream stream = openResource(new StringBuffer("D").append(j + 36).toString());
						int frameBytes = this.animSetSizes[j * 3 + 1] * this.animSetSizes[j * 3];
												
						this.animFrames[j] = new byte[frameBytes];
						readBytes(stream, this.animFrames[j], 0, frameBytes);

						int indexBytes = this.animSetSizes[j * 3 + 2] << 1;
						
						this.animIndex2[j] = new byte[indexBytes];
						readBytes(stream, this.animIndex2[j], 0, indexBytes);
						
						closeQuietly(stream);
					}
				}

				if (this.loadStep == 4) {
					this.getStage(11);
				}

				if (this.loadStep == 6) {
					this.getStage(7);
				}

				if (this.loadStep == 7) {
					this.getStage(70);
				}

				if (this.loadStep == 8) {
					this.triggerEvents(13);
				}

				if (this.loadStep == 9) {
					for (int idx = 0; idx < 120; idx++) {
						if (this.spriteTable[idx][4] == this.roundIndex - 2) {
							this.spriteTable[idx][2] = 0;
						}

					}

				}

				if (this.loadStep == 10) {
					this.getStage(7);
				}

				if (this.loadStep == 11) {
					this.getStage(12);
				}

				if (this.loadStep >= 12) {
					int enemySlot = this.loadStep - 12;
					byte type = this.enemyTypes[enemySlot];
					
					this.hitBoxes2[enemySlot][0] = type;
					
					triggerEvents(this.enemyKinds[type][6]);
				}

				if (this.loadStep == 14) {
					this.random.setSeed(0L);
					System.gc();
					this.loadStep = 99;
					this.overlayMode = 0;
				}

                this.loadStep++;
				
                this.overlayMode = 1;
			} else {
                matchEntry();

                this.softkeyHintPending = 1;
				this.cutsceneStep = 1;
			}
		} else if (this.cutsceneStep == 1) {
			int[] hero = this.spriteTable[0];
			
			this.keyIndex = 0;

			this.minCameraX = this.cameraX;
			this.maxCameraX = this.cameraX + 160;

			if (this.cutscene == 0) {
				if (this.attackTimer != 0) {
					this.attackTimer--;
					this.keyIndex = 1;
				}

				if (this.cooldown2 != 0) {
					this.cooldown2--;
					this.fadeAlpha = 0;

					if (this.cooldown2 == 0) {
						this.fadeAlpha = 100;
					}
				}

				if (this.cooldown2 == 0) {
					if (this.attackTimer == 0) {
						this.fadeAlpha++;

						if (this.fadeAlpha > 100) {
							this.fadeAlpha = 100;
						}
					} else {
						this.fadeAlpha -= 10;

						if (this.fadeAlpha < 0) {
							this.fadeAlpha = 0;
						}
					}

					if (this.cooldown2 != 0) {
						this.cooldown2--;
						this.fadeAlpha = 0;
					}
				}

				int state;
				if ((
					state = this.animState[0]
				) != 6) {
					int push = 0;

					if ((this.inputKeys & 4) != 0) {
						push = -1;
					} else if ((this.inputKeys & 8) != 0) {
						push = 1;
					} else {
						if (this.shakeTimer > 0) {
							this.shakeTimer--;
						}
						if (this.shakeTimer < 0) {
							this.shakeTimer++;
						}
					}

					if (this.shakeTimer > 0 && push < 0) {
						this.shakeTimer = 0;
					}
					if (this.shakeTimer < 0 && push > 0) {
						this.shakeTimer = 0;
					}

					this.shakeTimer += push;
					if (this.shakeTimer > 5) {
						this.shakeTimer = 5;
					}
					if (this.shakeTimer < -5) {
						this.shakeTimer = -5;
					}

					if ((this.inputKeys & 2) != 0 || (this.inputKeys & 16) != 0) {
						this.attackTimer = 4;
						this.keyIndex = 1;
					}

				}

				if (this.fadeAlpha == 0) {
					this.keyIndex = 0;
					this.attackTimer = 0;
					if (this.cooldown2 == 0) {
						this.cooldown2 = 20;
					}
				}

				if (state != 6) {
					hero[1] += this.shakeTimer;
					if (hero[1] > 56) {
						hero[1] = 56;
					}
					if (hero[1] < 0) {
						hero[1] = 0;
					}
				}

				if (this.keyIndex == 0 && state == 15) {
					state = 13;
				}

				if (this.keyIndex == 1 && state == 8) {
					state = 11;
				}

				this.animState[0] = state;
				
				if (this.keyIndex == 1) {
					this.lastAttack = 1;
					for (int actorIndex = 0; actorIndex < 3; actorIndex++) {
						if (this.actors[actorIndex][0] != 14) {
							int spriteIdx = this.actors[actorIndex][1];
							int spriteY = this.spriteTable[spriteIdx][1];
							int spriteX = this.spriteTable[spriteIdx][0];
							
							if (Math.abs(hero[1] - 7 - spriteY) < 18 && spriteX < this.cameraX + 128 + this.hitboxes[1][0]) {
								this.actors[actorIndex][4] = -1;
							
								if (this.actors[actorIndex][12] == -1) {
									this.actors[actorIndex][12] = 10;
								}
							}
						}
					}
				}

				int alive = 3;

				for (int slot = 0; slot < 3; slot++) {

					if (this.bonusTable2[slot][0] - this.cameraX + 63 < 0) {
						this.bonusTable2[slot][0] = 0;
						alive--;
					}
				}

				if (state != 6 && alive == 0 && this.activeCount == 0) {
					this.roundIndex++;

					if (this.roundIndex < this.levelRows[this.currentLevel].length) {
						this.currentLevelRow = this.levelRows[this.currentLevel][this.roundIndex];

						for (int part = 0; part < 3; part++) {
							byte spawnType = (byte) (this.animIndex[this.currentLevelRow * 3 + part] >> 3 & 0xf);
							byte spawnLane = (byte) (this.animIndex[this.currentLevelRow * 3 + part] & 7);

							if (spawnType != 15) {
								int spawnSprite = this.hitBoxes2[spawnLane][0];
								int freeSlot;
								
								// Type 14 marks an empty actor slot
								for (freeSlot = 0; this.actors[freeSlot][0] != 14; freeSlot++) {
								}
								
								this.actors[freeSlot][0] = 0;
								this.actors[freeSlot][15] = spawnSprite;
								this.actors[freeSlot][20] = 3;
								this.actors[freeSlot][21] = spawnType;
								this.bonusTable2[freeSlot][0] = (spawnType / 3 << 5) + spawnType % 3 * 5 + this.cameraX + 160;
								this.bonusTable2[freeSlot][1] = spawnType % 3 * 18 + 9 - 7;
								this.bonusTable2[freeSlot][2] = Math.abs(this.random.nextInt() % 2);
							}
						}

					} else {
						this.bossSprite = addNode(4, 2, this.cameraX + 128 + 10, hero[1] - 18);
						
						this.cutscene = 1;
						this.requestedTrack = 2;
						this.cueTimer = 3;
					}
				}

				updateActors();
				updateProjectiles();

				if (this.playerStats[4] != 0) {
					int damage = this.playerStats[4];
					
					if (this.cheatsEnabled && this.lifeCheat) {
						damage = 0;
					}

					this.playerStats[2] -= damage;
					this.animState[0] = 9;

					if (this.playerStats[2] < 0) {
						this.playerStats[2] = 0;
						this.cutsceneStep = 3;

						this.bossTimer = 136;
						this.dropCount = 1;
						this.requestedTrack = 3;
						this.cueTimer = 3;
					}
				}

				this.playerStats[4] = 0;
			} else if (this.spriteTable[this.bossSprite][0] < this.cameraX + 28) {
				this.spriteTable[this.bossSprite][2] = 0;
				this.playerStats[17]++;
				this.cutsceneStep = 2;
				this.animState[0] = 7;
				this.bossTimer = 12;
			}

			sortDrawOrder();

			if (this.inputKeys == 128) {
				this.screenState = 25;
				this.requestedState = 25;
			}

		} else if (this.cutsceneStep == 2) {
			this.bossTimer--;

			if (this.bossTimer == 0) {
				this.cutsceneStep = 3;
				this.bossTimer = 136;
			}
		} else if (this.cutsceneStep == 3) {
			this.bossTimer -= 8;

			if (this.bossTimer <= 0) {
				if (this.dropCount == 1) {
					this.textId = 24;
					this.requestedState = 22;
					this.screenState = 22;
				}
				
				this.cutsceneStep = 4;
			}

		} else if (this.cutsceneStep == 4) {
			if (this.cueUntil == 0L || (this.inputKeys & 16) != 0) {
				this.cueUntil = -1L;

				this.currentLevel = this.cellH;
				
				return 1;
			}
		}

		if (this.cutsceneStep != 0) {
			updateCamera();
			advanceSequence();
		}
		return 5;
	}

   private void drawPanel() {
      this.screenGraphics.setColor(15589290);
      this.screenGraphics.fillRect(this.bossTimer, 0, 128 - this.bossTimer, 140);
   }

   /**
    * Steps through the result screen. Selection 0 computes the tallies once and saves. Selection 1
    * starts the scroll and moves straight on to 2. Selection 2 pins the scroll at 36, which
    * paintPlayMode turns into 36 / 12 + 1 = 4 rows. Selection 4 leaves. Returns 3 to move to the
    * next level, otherwise 1.
    */
   private int updateResults() {
      if (this.softkeyHintPending == 1 && this.resultStep != 4 && this.resultStep != 0) {
         this.setText(this.getMessageText(5), null);
         this.softkeyHintPending = 0;
      }

      this.keyMap = this.menuKeyMap;
      if ((this.keyState & 8208) != 0) {
         ++this.resultStep;
      }

      if (this.resultStep == 0) {
         this.screenFlags = 272;
         ++this.resultStep;
         this.titleFrames = 0;
         this.fightCounters[0] = this.baseScore >> 2;
         this.fightCounters[1] = this.playerStats[17] * 10 + this.playerStats[2] * 10 / this.playerStats[3];
         if (this.cameraMode != 1 && this.forceEnd == 0) {
            int total;
            int remaining;
            // Gives the remaining share as a percentage of rows * 1000: 20 rows and levelFrames 5000
            // give 15000 * 100 / 20000 = 75. When cameraMode is 1 or forceEnd is set,
            // fightCounters[2] keeps its previous value, and paintPlayMode hides that row for
            // cameraMode 1.
            if ((remaining = (total = this.levelRows[this.currentLevel].length * 1000) - this.levelFrames) > 0) {
               this.fightCounters[2] = remaining * 100 / total;
            } else {
               this.fightCounters[2] = 0;
            }
         }

         this.fightCounters[3] = this.fightCounters[2] + this.fightCounters[1] + this.fightCounters[0];
         this.score += this.fightCounters[3];
         this.fightCounters[4] = this.score;
         this.dialogPlacement = -3;
         this.saveState();
      }

      if (this.resultStep == 1) {
         ++this.titleFrames;
         ++this.resultStep;
      }

      if (this.resultStep == 2) {
         this.titleFrames = 36;
      }

      if (this.resultStep == 4) {
         if (this.forceEnd != 1) {
            ++this.currentLevel;
            this.cellH = this.currentLevel;
            this.nextState = 1;
            return 3;
         }

         this.overlayMode = 1;
         this.requestedState = 8;
         this.screenState = 8;
      }

      return 1;
   }

   private Image loadTileImage(int index, int variant, int set) {
      int type;
      if ((type = this.enemySprites[set][index * 3]) == 16) {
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

      return loadImage(name);
   }

   private void resetState() {
      for(int i = 0; i < 10; ++i) {
         this.levelHistory[i] = -1;
      }

      this.playerStats[24] = 0;
      this.playerStats[25] = 0;
      this.playerStats[27] = 0;
      this.playerStats[26] = 0;
      this.playerStats[17] = 3;
      this.playerStats[28] = 0;
      this.score = 0;
      this.byteMode = 0;
      this.requestedPlayMode = 3;
      this.cellH = 0;
      this.currentLevel = 0;
      this.forceEnd = 0;
   }

   private void loadState() {
      for(int i = 0; i < 10; ++i) {
         this.levelHistory[i] = readIntAt(this.savedGame, 28 + (i << 2));
      }

      this.playerStats[24] = readIntAt(this.savedGame, 0);
      this.playerStats[25] = readIntAt(this.savedGame, 4);
      this.playerStats[27] = readIntAt(this.savedGame, 8);
      this.playerStats[26] = readIntAt(this.savedGame, 12);
      this.playerStats[17] = readIntAt(this.savedGame, 16);
      this.playerStats[28] = readIntAt(this.savedGame, 20);
      this.score = readIntAt(this.savedGame, 24);
   }

   private void findSavedLevel() {
      byte index = 0;

      while(index < 10) {
         if (this.levelHistory[index] != -1) {
            ++index;
         } else {
            this.byteMode = (byte)(index - 1);
            if (this.byteMode == -1) {
               this.currentLevel = this.cellH = 0;
            } else {
               this.currentLevel = this.cellH = this.levelHistory[index - 1];
            }
            break;
         }
      }

      this.requestedPlayMode = 3;
      this.forceEnd = 0;
   }

   /**
    * Spreads teardown over successive calls: call 1 sets requestedTrack, 3 drops stage data, 4 clears
    * text and sets softkeyHintPending, and from 5 the per-mode release runs. Returns -1 while
    * unfinished and 0 when done. Play mode 0 needs until call 6, and any play mode other than 0,
    * 1, 2, 3, 5 or -1 keeps returning -1.
    */
   private int releasePlayMode() {
      ++this.frameDelay;
      if (this.frameDelay == 1) {
         this.requestedTrack = -1;
      }

      if (this.frameDelay == 3) {
         this.clearLoadedData();
      }

      if (this.frameDelay == 4) {
         this.setText(null, null);
         this.resetKeys();
         this.messageImage = null;
         this.softkeyHintPending = 1;
      }

      if (this.frameDelay > 4) {
         if (this.playMode == 0) {
            if (this.frameDelay == 5 && this.lastKey != -1) {
               this.releaseCacheSlot(this.lastKey);
               this.lastKey = -1;
            }

            if (this.frameDelay == 6) {
               this.spriteTable = null;
               this.actors = null;
               this.actorTable = null;
               this.animTable2 = null;
               this.hitBoxes2 = null;
               this.enemyTable = null;
               this.animState = null;
               this.hitBox = null;
               this.drawOrder = null;
               this.tileImages = null;
               this.layerImages = null;
               this.combinedImage = null;
               this.backgroundImage2 = null;
               this.icons = null;
               this.extraImage = null;
               return 0;
            }

            return -1;
         }

         if (this.playMode == 1) {
            this.releaseCacheSlot(1);
            return 0;
         }

         if (this.playMode == 2) {
            this.hitBoxes = null;
            this.spriteTable = null;
            this.drawOrder = null;
            this.tileImages = null;
            this.layerImages = null;
            this.combinedImage = null;
            this.backgroundImage2 = null;
            this.extraImage = null;
            return 0;
         }

         if (this.playMode == 3) {
            this.releaseCacheSlot(13);
            return 0;
         }

         if (this.playMode == 5) {
            this.actors = null;
            this.animTable2 = null;
            this.hitBoxes2 = null;
            this.animState = null;
            this.spriteTable = null;
            this.drawOrder = null;
            this.bonusTable2 = null;
            this.tileImages = null;
            this.layerImages = null;
            this.combinedImage = null;
            this.backgroundImage2 = null;
            return 0;
         }

         if (this.playMode == -1) {
            return 0;
         }
      }

      return -1;
   }

   private void paintPlayMode() {
      if (this.playMode == 0) {
         if (this.overlayMode == 0) {
            this.screenGraphics.setClip(0, 0, 128, 140);
            this.setClipRegion(0, 0, 128, 140);
            this.drawBackground();
            this.drawHeader();
            if (this.currentLevel != 11) {
               this.drawEnemies(0);
            }

            if (this.roundPhase != 4 || this.levelEndPhase == 0) {
               this.drawSprites(0);
            }

            if (this.currentLevel != 11) {
               this.drawEnemies(1);
            }

            this.drawOverlay();
            this.drawHud();
            if (this.flashTimer > 0) {
               if (this.flashColor == 720903) {
                  // Sprite bounces horizontally while the flash timer runs down
                  int x = 128 - (Math.abs(this.flashTimer % 10 - 5) << 1) - 14;
                  int color = this.flashColor;
                  this.drawClippedSprite(x, 35, color, this.screenGraphics);
               }

               --this.flashTimer;
            }

            if (this.roundPhase == 4) {
               this.clearBackground();
            }

            this.drawSprites(1);
         }
      }

      if (this.playMode == 1) {
         if (this.overlayMode == 0 && this.resultStep != 4) {
            this.screenGraphics.setClip(0, 0, 128, 140);
            this.setClipRegion(0, 0, 128, 140);
            this.drawPanel();
            int lineY = 30;
            initFont(this.screenGraphics, 0, 0, 0);
            initTextStyle(22, 12105950, 3223920, 0, 128, 0, 0);
            int titleId = 65537;
            if (this.resultStep == 3) {
               titleId = 65536;
            }

            layoutText(this.getMessageText(titleId), 64, 3, 17, 1);
            if (this.resultStep == 2 || this.resultStep == 1) {
               int visibleRows = this.titleFrames / 12 + 1;

               for(int row = 0; row < visibleRows; ++row) {
                  lineY += 21;
                  if (this.cameraMode != 1 || row != 2) {
                     int value = this.fightCounters[row];
                     strings[0] = (new StringBuffer()).append(value);
                     initFont(this.screenGraphics, 0, 0, 0);
                     initTextStyle(22, 0, 0, 0, 128, 0, 0);
                     layoutText(this.getMessageText(row + 65538), 5, lineY, 36, 0);
                     layoutText(this.getMessageText(20), 123, lineY, 40, 0);
                  }
               }
            } else if (this.resultStep == 3) {
               int total = this.fightCounters[4];
               strings[0] = (new StringBuffer()).append(total);
               initFont(this.screenGraphics, 0, 0, 0);
               initTextStyle(22, 0, 0, 0, 128, 0, 0);
               layoutText(this.getMessageText(20), 64, 72, 33, 0);
            }

            this.drawMessageImage();
         }
      }

      if (this.playMode == 2) {
         this.paintLevel();
      }

      if (this.playMode == 5) {
         this.paintArena();
      }

   }

   // Packs progress into the save buffer before handing it on
   private void saveState() {
      writeIntAt(this.playerStats[24], this.savedGame, 0);
      writeIntAt(this.playerStats[25], this.savedGame, 4);
      writeIntAt(this.playerStats[27], this.savedGame, 8);
      writeIntAt(this.playerStats[26], this.savedGame, 12);
      writeIntAt(this.playerStats[17], this.savedGame, 16);
      writeIntAt(this.playerStats[28], this.savedGame, 20);
      writeIntAt(this.score, this.savedGame, 24);

      for(int i = 0; i < 10; ++i) {
         writeIntAt(this.levelHistory[i], this.savedGame, 28 + (i << 2));
      }

      this.saveSettings();
   }

   // Loads one stage per call; true once all 71 stages have been visited
   private boolean loadSprites() {
      if (paused) {
         if (this.spriteLoadIndex == 71) {
            return true;
         } else {
            return false;
         }
      } else {
         if (this.spriteGroupSlots[this.spriteLoadIndex] >= 0) {
            this.loadStage(this.spriteLoadIndex, this.spriteGroupSlots[this.spriteLoadIndex]);
         }

         ++this.spriteLoadIndex;
         if (this.spriteLoadIndex == 71) {
            return true;
         } else {
            return false;
         }
      }
   }

   private void clearLoadedData() {
      for(int i = 0; i < 71; ++i) {
         this.stageImages[i] = null;
         this.offsetY[i] = null;
         this.offsetX[i] = null;
         this.regionHeight[i] = null;
         this.regionWidth[i] = null;
         this.regionY[i] = null;
         this.regionX[i] = null;
         this.spriteGroupSlots[i] = -1;
      }

      System.gc();
   }

   private void unloadStage(int stage) {
      byte slot;
      if ((slot = this.spriteGroupSlots[stage]) >= 0) {
         this.stageImages[slot] = null;
         this.offsetY[slot] = null;
         this.offsetX[slot] = null;
         this.regionHeight[slot] = null;
         this.regionWidth[slot] = null;
         this.regionY[slot] = null;
         this.regionX[slot] = null;
         this.spriteGroupSlots[stage] = -1;
         System.gc();
      }
   }

   private int getStage(int stage) {
      if (this.spriteGroupSlots[stage] > 0) {
         return this.spriteGroupSlots[stage];
      } else {
         for(int slot = 1; slot < 71; ++slot) {
            if (this.stageImages[slot] == null) {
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
      if (this.spriteGroupSlots[stage] == (byte)slot && this.stageImages[slot] != null) {
         return slot;
      } else {
         for(int other = 0; other < 71; ++other) {
            if (this.spriteGroupSlots[other] == slot) {
               this.spriteGroupSlots[other] = -1;
            }
         }

         this.stageImages[slot] = null;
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
               int half = ((value = this.regionWidth[slot][i]) & 255) / 2;
               this.regionWidth[slot][i] = (short)((value & -256) + half);
               int carry = 0;
               if ((this.regionHeight[slot][i] & 1) == 1) {
                  carry = 1;
               }

               this.regionHeight[slot][i] /= 2;
               this.regionHeight[slot][i] += carry;
               if (this.offsetX[slot][i] != -1) {
                  this.offsetX[slot][i] /= 2;
               }

               if (this.offsetY[slot][i] != -1) {
                  this.offsetY[slot][i] /= 2;
               } else if (stage == 13) {
                  this.offsetY[slot][i] = -2;
               }
            } else {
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
         this.stageImages[slot] = loadImage((new StringBuffer("BS")).append(stage).append(".png").toString());
         this.spriteGroupSlots[stage] = (byte)slot;
         return slot;
      }
   }

   private void setClipRegion(int x, int y, int w, int clipHeight) {
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = 128;
      this.clipHeight = clipHeight;
   }

    private void drawClippedSprite(int x, int y, int spriteId, Graphics g) {
        int groupId = spriteId >> 16;
        int frameId = spriteId & 0xffff;
        int n;
        if ((n = spriteGroupSlots[groupId]) < 0) {
            n = loadStage(groupId, 0);
        }
        int mirror = 0;
        if ((regionWidth[n][frameId] & 0x8000) != 0)
            mirror = 2;
        int screenX = x - offsetX[n][frameId];
        int screenY = y - offsetY[n][frameId];
        int newRegX = screenX, newRegY = screenY;
        int newW = (short) (regionWidth[n][frameId] & 0x7fff), newH = (short) (regionHeight[n][frameId] & 0x7fff);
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
        if (newW <= 0 || newH <= 0)
            return;
        if (mirror != 0) {
            // mirrored frames take the clipped part from the opposite side of the source region
            g.drawRegion(stageImages[n],
                    regionX[n][frameId] + ((regionWidth[n][frameId] & 0x7fff) - newRegX + screenX) - newW,
                    regionY[n][frameId] + newRegY - screenY, newW, newH, mirror, newRegX, newRegY, 0);
            return;
        }
        g.drawRegion(stageImages[n], regionX[n][frameId] + newRegX - screenX, regionY[n][frameId] + newRegY - screenY, newW,
                newH, mirror, newRegX, newRegY, 0);
    }

    private void setLanguage(int value) {
        if (textLanguage != value) {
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

            // Set before reloading, because loadCacheSlot reads textLanguage to pick the pair.
            textLanguage = (byte) value;
            for (int n = 0; n < 14; n++) {
                if (textGroupSlots[n] != -1) {
                    loadCacheSlot(n, textGroupSlots[n]);
                }
            }
            if (textGroupSlots[0] == -2) {
                loadHeader();
            }
        }
    }

    private boolean loadTextGroups() {
        if (paused) {
            if (textLoadIndex == 14)
                return true;
            return false;
        }

        if (textGroupSlots[textLoadIndex] != -1)
            loadCacheSlot(textLoadIndex, textGroupSlots[textLoadIndex]);
        if (textLoadIndex == 0 && textGroupSlots[0] == -2) {
            loadHeader();
        }
        textLoadIndex++;
        if (textLoadIndex == 14)
            return true;
        return false;
    }

    private void releaseCacheSlot(int n) {
        byte n2;
        if ((n2 = textGroupSlots[n]) != -1) {
            for (int n3 = 0; n3 < cache[n2].length; n3++) {
                cache[n2][n3] = null;
            }
            cache[n2] = null;
            textGroupSlots[n] = -1;
        }
        System.gc();
    }

    private int loadHeader() {
        loadCacheSlot(-2, 0);
        return 5;
    }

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
            if ((n = textGroupSlots[group]) < 0) {
                n = loadCacheSlot(group, 0);
            }
            return cache[n][key & 0xffff];
        }
        charSeqA = null;
        for (int n2 = 0; n2 < 300; n2++) {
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


    private int findCacheSlot(int n) {// find a suitable slot to load assets and return index
        if (textGroupSlots[n] != -1) {
            return textGroupSlots[n];// already loaded into a slot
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
     * to slot j is unmapped first, so textGroupSlots never points at replaced data.
     */
    private int loadCacheSlot(int i, int j) {
        if (cache == null) {
            cache = new char[14][][];
        }

        for (int k = 0; k < 14; k++) {
            if (textGroupSlots[k] == j) {
                textGroupSlots[k] = -1;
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
        skipBytes(inputStream, 17173);
        if (i == -2) {
            file = readByte(inputStream);
        } else {
            readByte(inputStream);
            for (int k = 0; k <= i; k++) {
                numEntries = readByte(inputStream);
                int l;
                for (l = 0; l <= textLanguage; l++) {
                    file = readByte(inputStream);
                    offset = readShort(inputStream);
                }
                while (l < 5) {
                    readByte(inputStream);
                    readShort(inputStream);
                    l++;
                }
            }
        }

        closeQuietly(inputStream);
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

        if (i >= 0)
            textGroupSlots[i] = (byte) j;

        return j;
    }

    private int[] getMenuItems(int id) {
        if (menuTables == null) {
            menuTables = new int[11][];
            InputStream inputStream;
            inputStream = openResource("D2");
            skipBytes(inputStream, 17398);
            for (int k = 0; k < 11; k++) {
                short numEntries = readShort(inputStream);
                menuTables[k] = new int[numEntries];
                for (int n2 = 0; n2 < numEntries; n2++) {
                    short n3 = readShort(inputStream);
                    // upper 6 bits move to bit 16 and up, lower 10 bits stay
                    menuTables[k][n2] = ((n3 & 0xfc00) << 6) | (n3 & 0x3ff);
                }
            }
            closeQuietly(inputStream);
        }
        return menuTables[id];
    }

    GameSave(gladiator midlet) {
        offsetBase = new byte[]{0, 8, 18};
        frameData = new byte[30];
        cellData = new byte[44];
        frameCounts = new int[][]{
                {1, 2, 3}, {5}, {5}, {11, 10}, {9}, {9}, {6, 7}, {16}, {16, 10}, {12, 13},
                {12, 13, 14}};
        animOffsets = new int[]{0, 0, 1, 0, 1, 1, 2, 0, 3, 0, -1, 0};
        arenaLevels = new int[]{0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
        attackFrames = new int[][]{
                {0, 3, 0, 0, 0},
                {6, 2, 0, 5, 3},
                {6, 0, 0, 0},
                {3, 0, 2, 2, 5},
                {1, 3, 0, 0, 1},
                {9, 0, 0, 0},
                {10, 3, 2, 2, 4},
                {2, 3, 1, 1, 2},
                {4, 3, 2, 2, 5},
                {7, 0, 0, 0},
                {5, 3, 3, 3, 5},
                {8, 1, 4, 4, 5}
        };
        choiceTables = new int[][]{
                { },
                { 0 },
                { 0, 0 },
                { 0, 1 },
                { 0, 1, 1 },
                { 0, 0, 1 },
                { 0, 0, 2 },
                { 0, 1, 2 },
                { 1 },
                { 1, 2 },
                { 1, 1 },
                { 1, 1, 2 },
                { 1, 1, 1, 1 },
                { 2 },
                { 2, 2 }
        };
        rowEffects = new byte[24];
        rowLaneKinds = new byte[72];
        rowPlacements = new byte[120];
        rowWaves = new byte[120];
        enemyTypes = new byte[]{14, 13, 12};
        objectBytes = new byte[]{2, 5, 9};
        animIndex = new byte[33];
        levelRows = new byte[][]{
                {0, 1, 22, 1, 2},
                {1, 3, 2, 8, 3, 4},
                {0, 3, 7, 4, 0, 5, 3, 2, 4, 7, 0, 8},
                {7, 8, 6, 20, 7, 9},
                {7, 10, 5, 21, 6, 9},
                {2, 4, 9, 3, 2, 10, 5, 8, 4, 6, 5, 7},
                {10, 5, 12, 7, 10, 13},
                {12, 10, 7, 21, 14, 11},
                {4, 8, 12, 20, 14, 11},
                {4, 6, 0, 9, 4, 8, 10, 7, 8, 10, 6, 2},
                {10, 8, 15, 11, 16, 17},
                {6, 16, 18, 12, 23, 15, 11, 19}
        };
        // { width, height }
        hitboxes = new int[][]{
                { 10, 3 },
                { 30, 5 },
                { 15, 3 },
                { 10, 5 },
                { 15, 5 },
                { 4, 5 },
                { 15, 5 },
                { 16, 6 },
                { 30, 18 }
        };
        cellAnimSets = new byte[16];
        eventTable = new int[128];
        enemyStateAnims = new byte[24];
        enemyStateSteps = new byte[15];
        playerStateAnims = new byte[11];
        animSetSizes = new int[21];
        animFrames = new byte[7][];
        animIndex2 = new byte[7][];
        intTable = new int[27];
        byteTableA = new byte[56];
        expTable = new int[33];
        moveTable = new byte[13][10];
        moveUnlockRows = new byte[15];
        enemyKinds = new byte[15][9];
        bonusTable = new int[21];
        byteTableC = new byte[]{1, 3, 6, 2, 5, 0};
        splashSprites = new int[]{1, -1, 2, 3, 0};
        screenState = 4;
        requestedState = 4;
        layoutPending = 0;
        language = 0;
        stateFrame = 0;
        textId = 0;
        menuResult = 0;
        confirmTarget = 0;
        statePhase = 0;
        cursor = 0;
        lastChoiceDrawn = 0;
        menuItemCount = 0;
        dialogPlacement = -1;
        textPage = 0;
        nextTextPage = 0;
        screenFlags = 0;
        cheatsEnabled = false;
        lifeCheat = false;
        highlightIndex = 0;
        defaultNames = new char[][]{{'E', 'R', 'A'}, {'A', 'R', 'Y'}, {'D', 'U', 'R'}, {'B', 'R', 'O'}, {'M', 'U', 'R'}};
        settingsLoaded = -1;
        supportPrefixes = new String[]{"For support visit ", "Pour le soutien visiter ", "F~r Hilfe, besuche ", "Para ayuda visita ",
                "Per aiuto visita "};
        flagImage = null;
        loadStep = 0;
        initDone = 0;
        lastKey = -1;
        bobOffsets = new int[]{0, 0, 1, 1, 2, 4, 5, 7, 8, 5, 4, 4, 2, 1};
        heroAttrs = new int[2];
        fightCounters = new int[6];
        continueSaved = 1;
        overlayShown = 0;
        overlayMode = 0;
        requestedTrack = -1;
        // Id of the cue last started, or -1 when none is playing; comparing it with requestedTrack
        // detects a changed request.
        playingTrack = -1;
        cueUntil = -1L;
        cueTimer = 0;
        loadingDots = new StringBuffer[]{new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
                new StringBuffer("...")};
        spriteLoadIndex = 0;
        textLoadIndex = 0;
        charSeqB = new char[300];
        supportUrl = null;
        finished = false;

        setFullScreenMode(true);
        this.midlet = midlet;

        // Optional settings from the application descriptor
        String specCodeProperty;
        // getAppProperty returns null when the key is absent, leaving the default; only the exact,
        // case-sensitive "true" turns cheatsEnabled on.
        if ((specCodeProperty = midlet.getAppProperty("Spec-Code")) != null) {
            cheatsEnabled = specCodeProperty.equals("true");
        }
        String supportUrlProperty;
        if ((supportUrlProperty = midlet.getAppProperty("Support-URL")) != null) {
            supportUrl = new String(supportUrlProperty);
        }
    }

    private void update()
    {
        if ( finished )
            return ;

        switch ( loadedParts )
        {
            case GAME_POLL:
                // The timed cue has run out
                if (cueUntil > 0 && System.currentTimeMillis() > cueUntil  ) {
                    cueUntil = 0;
                    requestedTrack = -1;
                }

                // While cueTimer counts down, any playing cue is stopped each poll and playingTrack is
                // reset, so a later request starts afresh.
                if ( cueTimer > 0 ) {
                    if(cueActive) {
                        cueActive = false;
                        musicCommand = -2;
                    }
                    playingTrack =  -1;
                    --cueTimer;
                    // With sound off the countdown is not waited out; the timer, deadline and request
                    // are all cleared at once.
                    if (soundAnswer==0) {
                        cueUntil = 0;
                        requestedTrack = -1;
                        cueTimer = 0;
                    }
                }
                else if ( requestedTrack != -1 &&
                        soundAnswer ==1 &&
                        (overlayMode == 0 || overlayMode == 2)) {
                    // Start the requested cue only when it is not already playing
                    if (!cueActive ||  playingTrack != requestedTrack) {
                        if (soundAnswer == 1) {
                            musicCommand = requestedTrack;
                        }
                        cueActive = true;
                        playingTrack = requestedTrack;
                        if ( requestedTrack == 2 ||
                                requestedTrack == 3 )
                            cueUntil = System.currentTimeMillis() + 4500;
                    }

                }
                else {
                    if(cueActive) {
                        cueActive = false;
                        musicCommand = -2;
                    }
                    playingTrack = -1;
                }


                if ( queueKeys )
                {
                    queueKeys = false ;
                    synchronized ( eventQueue ) {
                        for (int i = 0; i < queueHead; ++i) {
                            releaseKeyBit((eventQueue[i]));
                        }
                        queueHead = 0;
                    }
                    break;
                }

                break;
        }
    }

    public final void paint(Graphics screen) {
        this.screenGraphics = screen;
        this.bufferGraphics = screen;
        this.screenGraphics.setClip(0, 0, 128, 160);
        if (this.finished) {
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 128, 160);
            this.screenGraphics.setColor(-1);
            this.screenGraphics.setFont(Font.getFont(0, 0, 8));
            this.screenGraphics.drawString("Press * Key...", 64, 80, 17);
            return;
        }
        // Any loadedParts other than 7 shows the loading screen instead of the game.
        if (this.loadedParts != 7) {
            // loading screen with a progress bar at the bottom
            if (this.paintCount == 0) {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 128, 160);
                paused2 = true;
            }
            int progress = this.loadProgress + 1;
            Graphics graphics = this.screenGraphics;
            int progressMax = 95;
            int shown = progress;
            int barWidth = 128;
            graphics.setColor(-1);
            graphics.fillRect(0, 150, 128, 10);
            graphics.setColor(0);
            if (shown > progressMax) {
                shown = progressMax;
            }
            int barLength = (shown * (barWidth - 4)) / progressMax;
            graphics.setColor(0);
            graphics.fillRect(2, 152, barLength, 6);
        } else {
            if (this.screenState == 0) {
                this.paintPlayMode();
                this.playFrames++;
                this.stateFrame = 0;
            } else {
                // Menu and screen state machine. screenState is the current state and requestedState
                // the requested one. statePhase is 0 while entering, 1 while active and 2 while
                // leaving. stateFrame counts frames within the current state, and many states do
                // one step of work per frame.
                this.keyMap = this.menuKeyMap;
                if (this.paintCount == 0) {
                    this.stateFrame = 0;
                    this.statePhase = 0;
                }
                if (this.statePhase == 0) {
                    // On the first frame of a state, layoutPending asks for the dialog or menu text to
                    // be laid out again.
                    if (this.stateFrame == 0) {
                        this.layoutPending = 1;
                    }
                    // screenFlags is looked up per state. A state outside stateScreenFlags keeps the
                    // flags of the state before it.
                    if (this.screenState < this.stateScreenFlags.length) {
                        this.screenFlags = this.stateScreenFlags[this.screenState];
                    }
                    if (this.stateFrame == 1) {
                        this.resetKeys();
                        this.statePhase = 1;
                        this.keyState = 0;
                    }
                } else if (this.statePhase == 2) {
                    this.keyState = 0;
                }
                int viewHeight = 160;
                if ((this.screenFlags & 0x80) == 0) {
                    viewHeight = 140;
                }
                this.setClipRegion(0, 0, 128, viewHeight);
                this.screenGraphics.setClip(0, 0, 128, viewHeight);
                if ((this.screenFlags & 0x100) == 0) {
                    if (this.screenState != 4) {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, viewHeight);
                    }
                } else {
                    this.paintPlayMode();
                }
                if ((this.screenFlags & 1) != 0) {
                    this.titleFrames++;
                    if (this.titleImage != null) {
                        this.screenGraphics.drawImage(this.titleImage, 64, 0, 17);
                    }
                }
                if (this.screenState == 4) {
                    if (this.layoutPending == 1) {
                        if (this.stateFrame == 2) {
                            this.getStage(5);
                        }
                        if (this.stateFrame == 3) {
                            this.setLanguage(this.language);
                        }
                        if (this.stateFrame == 5) {
                            this.requestedState = 5;
                            this.splashIndex = 0;
                            this.layoutPending = 0;
                        }
                    }
                } else if (this.screenState == 5) {
                    // splash screens, each shown for two seconds
                    if (this.stateFrame == 1) {
                        // Splash order is index 0, then 1, then 5. Reaching 5 leaves for state 2,
                        // after resetting the language first when firstRun is 1.
                        if (this.splashIndex >= 5) {
                            if (this.firstRun == 1) {
                                this.setLanguage(0);
                                this.requestedState = 2;
                            } else {
                                this.requestedState = 2;
                            }
                        } else {
                            this.setText(null, null);
                            this.stateStartTime = System.currentTimeMillis();
                        }
                    }
                    if (this.statePhase == 1) {
                        if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                            if (this.splashIndex == 0) {
                                this.splashIndex = 1;
                            } else if (this.splashIndex == 1) {
                                this.splashIndex = 5;
                            } else {
                                this.splashIndex = (byte) (this.splashIndex + 1);
                            }
                            this.stateFrame = 0;
                        } else {
                            if (this.splashIndex != 4 && this.splashIndex != 0 && this.splashIndex != 1) {
                                this.screenGraphics.setColor(16777215);
                            } else {
                                this.screenGraphics.setColor(0);
                            }
                            this.screenGraphics.fillRect(0, 0, 128, 160);
                            if (this.splashIndex == 1) {
                                this.screenGraphics.drawImage(this.bgImage, 64, 80, 3);
                            } else if (this.splashIndex == 0) {
                                this.screenGraphics.drawImage(this.gcImage, 64, 80, 3);
                            } else if (this.splashIndex == 3) {
                                int spriteId = this.splashSprites[this.splashIndex];
                                this.drawClippedSprite(64, 67, spriteId, this.screenGraphics);
                                this.drawClippedSprite(64, 124, 4, this.screenGraphics);
                            } else {
                                int spriteId = this.splashSprites[this.splashIndex];
                                this.drawClippedSprite(64, 80, spriteId, this.screenGraphics);
                            }
                        }
                    }
                }
                if (this.screenState == 6) {
                    if (this.layoutPending == 1) {
                        if (this.stateFrame == 0) {
                            this.bgImage = null;
                        }
                        if (this.stateFrame == 2) {
                            this.titleImage = loadImage("BS2.png");
                        }
                        if (this.stateFrame == 4) {
                            this.requestedState = 7;
                            this.layoutPending = 0;
                        }
                    }
                    this.overlayMode = 1;
                } else if (this.screenState == 7) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 160);
                        this.stateStartTime = System.currentTimeMillis();
                    }
                    if (this.statePhase == 1) {
                        if (this.titleImage != null) {
                            this.screenGraphics.drawImage(this.titleImage, 64, 0, 17);
                        }
                        if (System.currentTimeMillis() - this.stateStartTime > 2000L) {
                            this.requestedState = 8;
                        }
                    }
                } else if (this.screenState == 20) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.getStage(6);
                        this.getStage(4);
                        this.findCacheSlot(3);
                        this.textId = 196608;
                        this.setText(this.getMessageText(5), null);
                        this.messageImage = null;
                        System.gc();
                    }
                    if (this.statePhase == 1) {
                        this.drawPanel();
                        initFont(this.screenGraphics, 0, 0, 0);
                        initTextStyle(22, 0, 0, 0, 122, 140, this.textPage);
                        layoutText(this.getMessageText(196608), 64, 66, 17, 6);
                    }
                    if ((this.keyState & 0x10) != 0) {
                        this.nextTextPage = resumeOffset;
                        this.textPage = this.nextTextPage;
                        if (this.textPage == 0) {
                            this.releaseCacheSlot(3);
                            this.unloadStage(4);
                            this.requestedState = 0;
                        }
                    }
                } else if (this.screenState == 29 || this.screenState == 30) {
                    this.clearLoadedData();
                    running = false;
                } else if (this.screenState == 16 || this.screenState == 1) {
                    if (this.statePhase == 0) {
                        this.cursor = this.language;
                        this.getStage(3);
                        if (this.screenState == 1) {
                            this.setText(this.getMessageText(5), null);
                        } else {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        }
                    }
                    if (this.stateFrame == 0) {
                        if (this.flagImage == null) {
                            this.flagImage = Image.createImage(64, 48);
                        }
                        // draws the flag: blue field, white and red diagonals, white and red cross
                        Graphics flag;
                        (flag = this.flagImage.getGraphics()).setColor(255);
                        flag.fillRect(0, 0, 64, 48);
                        flag.setColor(16777215);
                        for (int i = 8; i > 0; i--) {
                            flag.drawLine(0, i, 64 - i, 48);
                        }
                        for (int i = 0; i < 8; i++) {
                            flag.drawLine(i, 0, 64, 48 - i);
                        }
                        for (int i = 8; i > 0; i--) {
                            flag.drawLine(64 - i, 0, 0, 48 - i);
                        }
                        for (int i = 0; i < 8; i++) {
                            flag.drawLine(64, i, i, 48);
                        }
                        flag.setColor(16711680);
                        for (int i = 3; i > 0; i--) {
                            flag.drawLine(0, i, 64 - i, 48);
                        }
                        for (int i = 0; i < 3; i++) {
                            flag.drawLine(i, 0, 64, 48 - i);
                        }
                        for (int i = 3; i > 0; i--) {
                            flag.drawLine(64 - i, 0, 0, 48 - i);
                        }
                        for (int i = 0; i < 3; i++) {
                            flag.drawLine(64, i, i, 48);
                        }
                        flag.setColor(16777215);
                        flag.fillRect(0, 18, 64, 12);
                        flag.fillRect(24, 0, 16, 48);
                        flag.setColor(16711680);
                        flag.fillRect(0, 21, 64, 6);
                        flag.fillRect(28, 0, 8, 48);
                        flag.setColor(16777215);
                        flag.drawRect(0, 0, 63, 47);
                        System.gc();
                        this.menuItemCount = 1;
                        this.messageImage = this.flagImage;
                        this.imageHeight = 48;
                    }
                    if (this.statePhase == 1) {
                        // Confirming stores the choice as the language. State 16 then returns to the
                        // options menu and state 1 continues to state 2. Back is accepted only in
                        // state 16.
                        if ((this.keyState & 0x10) != 0) {
                            this.flagImage = null;
                            this.language = (byte) this.cursor;
                            this.setLanguage(this.language);
                            this.saveSettings();
                            if (this.screenState == 16) {
                                this.requestedState = 11;
                                this.findCacheSlot(2);
                            } else {
                                this.requestedState = 2;
                            }
                            this.unloadStage(3);
                        } else if ((this.keyState & 0x80) != 0 && this.screenState == 16) {
                            this.flagImage = null;
                            this.requestedState = 11;
                            this.findCacheSlot(2);
                            this.unloadStage(3);
                        }
                    }
                } else if (this.screenState == 17 || this.screenState == 2 || this.screenState == 18) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.setText(this.getMessageText(6), this.getMessageText(7));
                    }
                    this.menuResult = this.processMenuInput(this.getMenuItems(3), 0, this.getMenuItems(3).length);
                    if ((this.keyState & 0x90) != 0) {
                        if ((this.keyState & 0x80) != 0) {
                            this.soundAnswer = 0;
                        } else {
                            this.soundAnswer = 1;
                        }
                        if (this.screenState == 17) {
                            this.requestedState = 9;
                        } else if (this.screenState == 2) {
                            this.requestedState = 6;
                        } else {
                            this.requestedState = 25;
                        }
                        this.saveSettings();
                    }
                } else if (this.screenState == 8) {
                    if (this.layoutPending == 1) {
                        if (this.stateFrame == 0) {
                            this.requestedTrack = -1;
                        }
                        if (this.stateFrame == 1) {
                            this.unloadStage(2);
                        }
                        if (this.stateFrame == 3) {
                            this.findCacheSlot(2);
                        }
                        if (this.stateFrame == 4) {
                            this.findCacheSlot(4);
                        }
                        if (this.stateFrame == 5) {
                            this.findCacheSlot(5);
                        }
                        if (this.stateFrame == 6) {
                            this.getStage(4);
                        }
                        if (this.stateFrame == 8) {
                            this.requestedTrack = 0;
                        }
                        if (this.stateFrame == 9) {
                            this.glyphImage = this.loadTileImage(0, 0, 23);
                            this.bannerHeight = this.glyphImage.getHeight();
                        }
                        if (this.stateFrame == 10) {
                            for (int set = 0; set < 7; set++) {
                                this.animFrames[set] = null;
                                this.animIndex2[set] = null;
                            }
                        }
                        if (this.stateFrame == 11) {
                            this.layoutPending = 0;
                            this.titleFrames = 0;
                            if (this.forceEnd == 1) {
                                if (this.score > this.highScores[4]) {
                                    this.requestedState = 28;
                                } else {
                                    this.busy = true;
                                    this.requestedState = 13;
                                }
                            } else {
                                this.requestedState = 9;
                            }
                        }
                    }
                    this.overlayMode = 1;
                } else if (this.screenState == 9) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.setText(this.getMessageText(5), null);
                    }
                    this.menuResult = this.processMenuInput(this.getMenuItems(0), 0, this.getMenuItems(0).length);
                    if (this.menuResult == 0) {
                        this.requestedState = 10;
                    } else if (this.menuResult == 1) {
                        this.requestedState = 12;
                    } else if (this.menuResult == 2) {
                        this.requestedState = 11;
                    } else if (this.menuResult == 4) {
                        strings[0] = new StringBuffer().append("Eragon");
                        strings[1] = new StringBuffer().append(new StringBuffer().append(this.midlet.getAppProperty("MIDlet-Version")).toString());
                        this.textId = 131086;
                        this.requestedState = 21;
                    } else if (this.menuResult == 5) {
                        this.requestedState = 14;
                        this.confirmTarget = -1;
                        this.textId = 6;
                    }
                } else if (this.screenState == 10) {
                    // When gameCompleted is 1, a notice is shown first. Closing it raises
                    // gameCompleted to 2, so it appears only once.
                    if (this.gameCompleted == 1) {
                        this.textId = 131091;
                        this.requestedState = 21;
                    } else {
                        if (this.stateFrame == 0 && this.statePhase == 0) {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        }
                        // without saved data the first menu entry is hidden
                        int hiddenItems = 0;
                        if (this.savedGame[0] == -1) {
                            hiddenItems++;
                        }
                        this.menuResult = this.processMenuInput(this.getMenuItems(1), hiddenItems, this.getMenuItems(1).length - hiddenItems);
                        if (this.menuResult == -1) {
                            this.requestedState = 9;
                        } else if (this.menuResult == 0) {
                            this.continueSaved = 1;
                            this.requestedState = 26;
                        } else if (this.menuResult == 1) {
                            if (this.savedGame[0] == -1) {
                                this.requestedState = 26;
                                this.continueSaved = 0;
                            } else {
                                this.textId = 9;
                                this.requestedState = 14;
                                this.confirmTarget = 26;
                            }
                        } else if (this.menuResult == 2) {
                            this.busy = false;
                            this.requestedState = 13;
                        }
                    }
                } else if (this.screenState == 26) {
                    this.requestedTrack = -1;
                    if (this.stateFrame == 0) {
                        this.setText(null, null);
                        this.glyphImage = null;
                    } else if (this.stateFrame == 1) {
                        this.unloadStage(4);
                    } else if (this.stateFrame == 2) {
                    } else if (this.stateFrame == 3) {
                        this.releaseCacheSlot(2);
                    } else if (this.stateFrame == 4) {
                        // Reloads the seven animation resources D36 to D42 that state 8 released.
                        // Each has width times height frame bytes from animSetSizes, followed by
                        // two bytes per index entry. For example, sizes 10, 12, 5 read 120 bytes
                        // and then 10 bytes.
                        for (int set = 0; set < 7; set++) {
                            InputStream stream = this.openResource(new StringBuffer().append("D").append(set + 36).toString());
                            int frameBytes = this.animSetSizes[set * 3 + 1] * this.animSetSizes[set * 3];
                            this.animFrames[set] = new byte[frameBytes];
                            readBytes(stream, this.animFrames[set], 0, frameBytes);
                            int indexBytes = this.animSetSizes[set * 3 + 2] << 1;
                            this.animIndex2[set] = new byte[indexBytes];
                            readBytes(stream, this.animIndex2[set], 0, indexBytes);
                            closeQuietly(stream);
                        }
                    } else {
                        // Arriving from confirmation state 14 means confirmTarget was reset to 1
                        // there, so continueSaved becomes 1 - 1 = 0 and a new game is started instead
                        // of loading.
                        if (this.previousState == 14) {
                            this.continueSaved = 1 - this.confirmTarget;
                        }
                        this.playerStats = new int[29];
                        this.levelHistory = new int[10];
                        this.rectA = new int[4];
                        this.rectB = new int[4];
                        this.playMode = -1;
                        // continueSaved 1 continues from the stored state. A new game is reset and
                        // saved at once, so saved data exists from the start.
                        if (this.continueSaved == 1) {
                            this.loadState();
                            this.findSavedLevel();
                            this.requestedState = 0;
                        } else {
                            this.resetState();
                            this.saveState();
                            this.requestedState = 0;
                        }
                    }
                    this.overlayMode = 1;
                } else if (this.screenState == 27) {
                    this.overlayMode = 1;
                    if (this.stateFrame == 0) {
                        this.setText(null, null);
                        this.lastKey = 0;
                    }
                    // releasePlayMode returns 0 once saving is done. The game arrays are then
                    // released and the menu resources are rebuilt in state 8.
                    if (this.releasePlayMode() == 0) {
                        this.playerStats = null;
                        this.levelHistory = null;
                        this.rectA = null;
                        this.rectB = null;
                        this.playMode = -1;
                        this.requestedState = 8;
                    }
                } else if (this.screenState == 14 || this.screenState == 15) {
                    if (this.stateFrame == 0) {
                        this.setText(this.getMessageText(6), this.getMessageText(7));
                    }
                    this.menuResult = this.processMenuInput(this.getMenuItems(this.textId), 0, 1);
                    if (this.menuResult == -1) {
                        this.requestedState = this.previousState;
                    } else if (this.menuResult == 0) {
                        if (this.confirmTarget == -1) {
                            this.requestedState = 29;
                            musicCommand = -2;
                        } else if (this.confirmTarget == -2) {
                            this.requestedState = 0;
                            this.restartRequested = 1;
                        } else {
                            this.requestedState = this.confirmTarget;
                        }
                        this.confirmTarget = 1;
                    }
                } else if (this.screenState == 11) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.setText(this.getMessageText(5), this.getMessageText(3));
                    }
                    this.menuResult = this.processMenuInput(this.getMenuItems(2), 0, this.getMenuItems(2).length);
                    if (this.menuResult == -1) {
                        this.requestedState = 9;
                    }
                    if (this.menuResult == 0) {
                        this.requestedState = 16;
                    }
                    if (this.menuResult == 1) {
                        this.requestedState = 17;
                    }
                } else if (this.screenState == 13) {
                    int nextPage = -1;
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        if (this.busy) {
                            this.setText(this.getMessageText(5), null);
                        } else {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        }
                        this.textId = 19;
                        this.textPage = 0;
                        this.softkeyHintPending = 1;
                    }
                    if (this.layoutPending == 1) {
                        this.dialogPlacement = -3;
                        this.createMessageImage(this.textId, 124, 118);
                    }
                    if (this.statePhase == 1) {
                        nextPage = this.drawListItems(this.textPage);
                    }
                    if ((this.keyState & 0x10) != 0) {
                        if (nextPage == -1) {
                            this.requestedState = 10;
                            this.textPage = 0;
                        } else {
                            this.textPage = nextPage;
                            this.softkeyHintPending = 1;
                        }
                    }
                    if ((this.keyState & 0x80) != 0 && !this.busy) {
                        this.requestedState = 10;
                        this.textPage = 0;
                    }
                } else if (this.screenState == 28) {
                    // name entry for a new high score
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.setText(this.getMessageText(5), null);
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        strings[0] = new StringBuffer().append(this.score);
                        this.getStage(6);
                        for (int i = 0; i < 3; i++) {
                            this.nameInput[i] = 'A';
                        }
                    }
                    this.menuResult = this.processTextInput(this.nameInput, 3);
                    if (this.menuResult == 0) {
                        this.layoutPending = 1;
                    }
                    if (this.statePhase != 2) {
                        this.drawPanel();
                        if (this.layoutPending == 1) {
                            strings[1] = new StringBuffer().append(this.editedName);
                            this.textId = 131093;
                            this.createMessageImage(this.textId, 124, 118);
                            this.dialogPlacement = -3;
                        }
                        initFont(this.screenGraphics, 0, 0, 0);
                        initTextStyle(22, 0, 0, 0, 128, 0, 0);
                        layoutText(this.getMessageText(131094), 64, 66, 33, 0);
                        layoutText(this.getMessageText(131095), 64, 99, 33, 0);
                        // blinking underline below the edited letter
                        if ((this.stateFrame & 2) == 2) {
                            font = Font.getFont(0, 0, 0);
                            this.screenGraphics.setFont(font);
                            int stringWidth = font.stringWidth(strings[1].toString());
                            int underlineX = font.stringWidth(strings[1].toString().substring(0, this.columnIndex))
                                    + (64 - (stringWidth >> 1));
                            this.screenGraphics.setColor(16711680);
                            this.screenGraphics.fillRect(underlineX - 1, 99, font.stringWidth(strings[1].toString().substring(this.columnIndex, this.columnIndex + 1)) + 2, 2);
                        }
                        layoutText(this.getMessageText(20), 64, 121, 33, 0);
                    }
                    // High-score insertion. slot is the first slot whose score is beaten. Entries
                    // slot to 3 shift down one place and the last entry is dropped. For example, with
                    // scores 900, 700, 500, 300, 100 and a score of 600, slot is 2: 500 moves to slot
                    // 3, 300 to slot 4, and 100 is lost. This state is reached only when the score
                    // beats highScores[4], so some slot is always found.
                    if (this.menuResult == 1) {
                        byte slot = 0;
                        for (byte i = 0; i < 5; i = (byte) (i + 1)) {
                            if (this.score > this.highScores[i]) {
                                slot = i;
                                break;
                            }
                        }
                        for (int i = 4; i != slot; i--) {
                            for (int j = 0; j < 3; j++) {
                                this.highScoreNames[i][j] = this.highScoreNames[i - 1][j];
                            }
                            this.highScores[i] = this.highScores[i - 1];
                        }
                        for (int j = 0; j < 3; j++) {
                            this.nameInput[j] = this.editedName[j];
                            this.highScoreNames[slot][j] = this.nameInput[j];
                        }
                        this.highScores[slot] = this.score;
                        this.saveSettings();
                        this.busy = true;
                        this.requestedState = 13;
                        this.unloadStage(6);
                    }
                } else if (this.screenState == 12) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.setText(this.getMessageText(5), this.getMessageText(3));
                    }
                    this.menuResult = 0;
                    if (this.menuResult == -1) {
                        this.requestedState = 9;
                    } else if (this.menuResult == 1) {
                        this.textId = 262144;
                        this.requestedState = 21;
                    } else if (this.menuResult == 0) {
                        this.textId = 131083;
                        this.requestedState = 21;
                    }
                    if (this.menuResult == 2) {
                        this.textId = 327680;
                        this.requestedState = 21;
                    }
                } else if (this.screenState == 25) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.setText(this.getMessageText(5), null);
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        this.requestedTrack = -1;
                    }
                    int hiddenItems = 0;
                    // In play mode 3 the last pause-menu entry is not offered.
                    if (this.playMode == 3) {
                        hiddenItems++;
                    }
                    this.menuResult = this.processMenuInput(this.getMenuItems(5), 0, this.getMenuItems(5).length - hiddenItems);
                    if (this.menuResult == 0) {
                        this.requestedState = 0;
                        this.requestedTrack = 1;
                    }
                    if (this.menuResult == 1) {
                        this.requestedState = 18;
                    }
                    if (this.menuResult == 4) {
                        this.requestedState = 15;
                        this.confirmTarget = -2;
                        this.textId = 8;
                    } else if (this.menuResult == 2) {
                        this.requestedState = 15;
                        this.confirmTarget = 27;
                        this.textId = 7;
                    } else if (this.menuResult == 3) {
                        this.requestedState = 15;
                        this.confirmTarget = -1;
                        this.textId = 6;
                    }
                } else if (this.screenState == 21 || this.screenState == 22) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        if (this.textId == 262144 || this.textId == 327680 || this.textId == 131083 || this.textId == 131086) {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        } else {
                            this.setText(this.getMessageText(5), null);
                        }
                        this.textPage = 0;
                        this.nextTextPage = 0;
                    }
                    if (this.layoutPending == 1) {
                        this.createMessageImage(this.textId, 124, 118);
                    }
                    if ((this.keyState & 0x10) != 0) {
                        this.textPage = this.nextTextPage;
                        if (this.textPage != 0) {
                            this.layoutPending = 1;
                        } else if (this.screenState == 22) {
                            this.requestedState = 0;
                        } else {
                            this.requestedState = this.previousState;
                            if (this.textId == 131083) {
                                this.requestedState = 9;
                            }
                            if (this.gameCompleted == 1) {
                                this.gameCompleted++;
                                this.saveSettings();
                            }
                        }
                    }
                    if ((this.keyState & 0x80) != 0) {
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        this.stateFrame = 0;
                        if (this.textId == 262144 || this.textId == 327680) {
                            this.requestedState = 12;
                        }
                        if (this.textId == 131083) {
                            this.requestedState = 9;
                        } else if (this.textId == 131086) {
                            this.requestedState = 9;
                        }
                    }
                } else if (this.screenState == 23) {
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.dialogPlacement = -4;
                        this.textPage = 0;
                        this.nextTextPage = 0;
                    }
                    if (this.layoutPending == 1) {
                        this.createMessageImage(this.textId, 128, 35);
                        this.setText(this.getMessageText(5), this.getMessageText(4));
                    }
                    if ((this.keyState & 0x10) != 0) {
                        this.textPage = this.nextTextPage;
                        if (this.textPage != 0) {
                            this.layoutPending = 1;
                        } else {
                            this.requestedState = 0;
                        }
                    }
                    if ((this.keyState & 0x80) != 0) {
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        this.requestedState = 0;
                    }
                } else if (this.screenState == 24) {
                    this.playerStats[6]++;
                    if (this.stateFrame == 0 && this.statePhase == 0) {
                        this.dialogPlacement = -2;
                        this.setText(this.getMessageText(5), null);
                        this.textPage = 0;
                        this.nextTextPage = 0;
                    }
                    if (this.layoutPending == 1) {
                        this.createMessageImage(this.textId, 124, 118);
                    }
                    if (this.textId == 17) {
                        this.playerStats[5] = 0;
                        this.highlightIndex = -1;
                    }
                    // Finds the moveUnlockRows row, of five rows with three bytes each, whose first
                    // byte matches unlockedMove. A -1 in the third byte means only two items are shown.
                    // Three items start at x 32 and are drawn at 32, 64 and 96. Two items start at
                    // x 43 and are drawn at 43 and 75.
                    if (this.textId == 18) {
                        int itemX = 64;
                        int shownItems = 3;
                        int row = 0;
                        while (row < 5) {
                            if (this.moveUnlockRows[row * 3] != this.unlockedMove) {
                                row++;
                                continue;
                            }
                            if (this.moveUnlockRows[row * 3 + 2] == -1) {
                                shownItems--;
                                itemX -= 21;
                            } else {
                                itemX -= 32;
                            }
                            break;
                        }
                        // cycles the highlight through the shown characters
                        if (this.playerStats[6] >= this.playerStats[5]) {
                            this.highlightIndex++;
                            if (this.highlightIndex >= 4) {
                                this.highlightIndex = 0;
                            }
                            if (this.highlightIndex < shownItems) {
                                if (this.highlightIndex == 0) {
                                    this.playerStats[9] = this.moveTable[0][0];
                                } else {
                                    this.playerStats[9] = this.moveTable[this.moveUnlockRows[row * 3 + this.highlightIndex]][0];
                                }
                            } else {
                                this.playerStats[9] = 0;
                            }
                            byte frameCount = this.animIndex2[0][(this.playerStats[9] << 1) + 1];
                            this.playerStats[5] = frameCount << 1;
                            this.playerStats[6] = 0;
                        }
                        for (int item = 0; item < shownItems; item++) {
                            int move;
                            if (item == 0) {
                                move = 0;
                            } else {
                                move = this.moveUnlockRows[row * 3 + item];
                            }
                            int moveIcon = this.moveTable[move][8];
                            if (item == this.highlightIndex) {
                                this.drawClippedSprite(itemX, 85, 524294, this.screenGraphics);
                            } else {
                                this.drawClippedSprite(itemX, 85, 524293, this.screenGraphics);
                            }
                            this.drawClippedSprite(itemX, 85, moveIcon + 720904, this.screenGraphics);
                            itemX += 32;
                        }
                    }
                    if ((this.keyState & 0x10) != 0) {
                        this.textPage = this.nextTextPage;
                        if (this.textPage != 0) {
                            this.layoutPending = 1;
                        } else {
                            this.requestedState = 0;
                        }
                    }
                }
                this.drawMessageImage();
                // switch to the requested state
                if (this.statePhase == 2) {
                    this.previousState = this.screenState;
                    this.screenState = this.requestedState;
                    this.stateFrame = -1;
                    this.statePhase = 0;
                    this.menuItemCount = 0;
                    this.messageImage = null;
                    this.dialogPlacement = -1;
                }
                this.stateFrame++;
                if (this.screenState == 0) {
                    this.screenGraphics.setClip(0, 0, 128, 140);
                    this.setClipRegion(0, 0, 128, 140);
                    this.messageImage = null;
                    System.gc();
                    this.setText(null, null);
                    this.stateFrame = 0;
                    this.softkeyHintPending = 1;
                    this.resetKeys();
                } else if (this.requestedState != this.screenState) {
                    if (this.screenState < this.cursorStops.length) {
                        this.cursorStops[this.screenState] = this.cursor;
                    }
                    if (this.statePhase != 2) {
                        this.statePhase = 2;
                        this.stateFrame = 0;
                    }
                } else if (this.cursor != this.lastChoiceDrawn) {
                    this.lastChoiceDrawn = this.cursor;
                    this.layoutPending = 1;
                }
            }
            if (this.overlayMode != 0) {
                this.setText(null, null);
                initFont(this.screenGraphics, 0, 0, 0);
                int overlayBottom = 160;
                if (this.overlayMode == 1 || this.overlayMode == 3) {
                    this.screenGraphics.setClip(0, 0, 128, 160);
                    this.screenGraphics.setColor(0);
                    this.screenGraphics.fillRect(0, 0, 128, 160);
                    initTextStyle(22, 12105950, 3223920, 0, 128, 0, 0);
                }
                if (this.overlayMode == 2) {
                    if (this.clearPending) {
                        this.screenGraphics.setClip(0, 0, 128, 160);
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 160);
                    }
                    overlayBottom = 140;
                    initTextStyle(22, 16777215, 0, 0, 128, 0, 0);
                }
                // Text is anchored at its bottom left, 3 pixels above the lower edge: y 157 on a
                // full screen, or 137 above the softkey bar. The progress frame changes every
                // paint through paintCount.
                int textY = overlayBottom - 3;
                strings[0] = this.loadingDots[this.paintCount % this.loadingDots.length];
                layoutText(this.getMessageText(9), 3, textY, 36, 1);
            }
        }
        // softkey labels
        if (this.softkeysChanged == 1 && this.overlayMode == 0) {
            this.softkeysChanged = 0;
            if (this.rightSoftkeyLabel != null || this.leftSoftkeyLabel != null) {
                this.screenGraphics.setClip(0, 140, 128, 20);
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 140, 128, 20);
                this.screenGraphics.setColor(0);
                font = Font.getFont(0, 0, 8);
                this.screenGraphics.setFont(font);
                if (this.rightSoftkeyLabel != null) {
                    this.screenGraphics.drawString(charsToString(this.rightSoftkeyLabel), 126, 142, 24);
                }
                if (this.leftSoftkeyLabel != null) {
                    this.screenGraphics.drawString(charsToString(this.leftSoftkeyLabel), 2, 142, 20);
                }
            } else if (this.playMode == 3) {
                this.screenGraphics.setClip(0, 140, 128, 20);
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 140, 128, 20);
            }
        }
        this.screenGraphics = null;
        this.bufferGraphics = null;
        // paintCount is 0 only on the first paint, which several branches test, and it also drives
        // the progress animation.
        this.paintCount++;
        this.clearPending = false;
    }
}
