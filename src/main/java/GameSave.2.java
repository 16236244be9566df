import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameSave extends Canvas implements Runnable {
    private boolean paused = false;
    private static long frameTime = 0L;
    private static int counter2;
    private static int delayCounter;
    private static boolean running = true;
    private static boolean paused2 = false;
    private int subState = 0;
    private char[] textBuffer = null;
    private char[] wordBuffer = null;
    private int cursor2 = 0;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private int clipOffset = 0;
    private int clipY2 = 0;
    int option = 1;
    private int baseY = 0;
    private MidiPlayer scene = null;
    private static int currentMenu = -1;
    private static boolean toggled = false;
    private static int textIndex;
    private static Graphics textGraphics;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static char[] textChars = new char[64];
    private int gameTime;
    private int inputKeys;
    private int keyState;
    private int[] activeFrames;
    private Random random;
    private int[] enemyY;
    private byte[] enemyFrameSeq = {6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12};
    private int[] colFlags;
    private byte[] animTimes;
    private byte[] animFrames2;
    private byte[] itemFlags;
    private byte[] animOffsets2;
    private byte[] objectBytes;
    private byte[][] levelRows;
    private int[][] hitboxes;
    private int[] eventTable;
    private byte[] stateAnims;
    private byte[][] animData;
    private int[] intTable;
    private byte[][] byteChunks;
    private byte[][] animTable;
    private int animTimer2;
    private int animTimerMax;
    byte statusByte;
    private int transitionId;
    private int bestScore;
    private boolean cheatsEnabled;
    private boolean bonusActive;
    int[] choiceScores;
    char[][] highScoreNames;
    private int hitCount;
    private int loadStep;
    private int initDone;
    private int cellX;
    private int cameraMode;
    private int currentLevel;
    private int cellH;
    private int actionTaken;
    private int exitPhase;
    private int bossTimer;
    private int unlockedMove;
    private int activeCount;
    private int tickCount;
    private int spawnIndex;
    private int roundIndex;
    private int cellX2;
    private int currentLevelRow;
    private int mapMode;
    private int minCameraX;
    private int maxCameraX;
    private int levelComplete;
    private int flashTimer;
    private int flashColor;
    private int[][] spriteTable;
    private int[][] actors;
    private int[] playerStats;
    private int[][] actorTable;
    private int[][] animTable2;
    private int[][] hitBoxes;
    private int[][] hitBoxes2;
    private int[][] enemyTable;
    private int[] hitBox;
    private int[] rectB;
    private int[] completedNodes;
    private int[] equipment;
    private Image[] icons;
    private int[][] effects;
    private int[][] effectBuffer;
    private int[] animState;
    private int cameraX;
    private int cameraY;
    private int lastAttack;
    private int cooldown;
    private int cursorIndex;
    private int dragX;
    private int cutsceneStep;
    private int fadeAlpha;
    private int attackTimer;
    private int cutscene;
    private int dropCount;
    private int[][] bonusTable2;
    private byte byteMode;
    private int[] heroAttrs;
    private int menuSelection;
    private int[] fightCounters;
    private int difficulty;
    private int lives;
    private int nextState;
    private int frameDelay;
    private int doorState;
    byte colorIndex;
    private int baseScore;
    private int frameParity;
    private int forceEnd;
    private int hitHalfW;
    private int hitHalfH;
    private int pendingLoad;
    byte[] boardCells;
    private int animTick;
    private int animSpeed2;
    private int cameraSpeed;
    private int cueTimer;
    private int imageMax;
    private int charCount;
    private boolean finished;

    public final void run() {
      frameTime = System.currentTimeMillis();
      try {
        while (running) {
          // While the canvas is hidden, the game is paused once and polled every 100 ms; it
          // resumes when shown again.
          if (paused2) {
            if (!isShown()) {
              if (!paused) pause();
              pause(100); continue;
            }
            if (paused) resume();
          }
          // delayCounter holds off frames in 10 ms sleeps; the frame runs in the same pass in
          // which the counter reaches zero.
          if (delayCounter > 0) {
            if (--delayCounter > 0) {
              pause(10); continue;
            }
          }
          // frame pacing: aim for 75 ms per frame
          counter2 = (int)(System.currentTimeMillis() - frameTime);
          // Frame pacing against a 75 ms budget: if the last frame's work took 30 ms the loop
          // sleeps 45 ms. An overrun still sleeps 5 ms so other threads get time. A negative
          // elapsed time, from the clock stepping back, is capped at 75.
          int sleep = 75 - counter2;
          if (sleep < 0) sleep = 5;
          else if (sleep > 75) sleep = 75;
          pause(sleep);

          // The timestamp is taken after the sleep, so the next measurement covers only this
          // frame's logic, painting and update().
          frameTime = System.currentTimeMillis();

          GameSave game = this;
          if (!finished) {
            if (game.clipOffset == 7) {
              // animTick is set to 1 at the end of any frame that left animSpeed2 non-zero. The
              // first later frame that ended with animSpeed2 at zero hands that latch to
              // pendingLoad, which shows message 0 when play resumes, and then clears it.
              if (game.animSpeed2 == 0 && game.animTick == 1) {
                game.pendingLoad = game.animTick;
                game.animTick = 0;
              }
              game.animSpeed2 = 0;
              // The state logic runs only while animTimer2 is zero. Any running transition timer
              // routes the frame to advanceKeys() instead.
              if (game.animTimer2 == 0) {
                final GameSave game1 = game;
                if (game.doorState == 1) {
                  game1.doorState = 0;
                  game1.loadState();
                  game1.lives = 4;
                }

                // lives holds the requested state and difficulty the current one. A change is
                // applied only on a frame where updateLoading() returns 0; until then the request
                // stays pending and this block runs again next frame.
                if (game1.lives != game1.difficulty) {
                  if (game1.lives == 0 || game1.lives == 2 || game1.lives == 5) {
                    game1.animSpeed2 = 3;
                  } else {
                    game1.animSpeed2 = 1;
                  }

                  if (game1.updateLoading() == 0) {
                    game1.frameDelay = 0;
                    // Request 4, set after loadState(), enters state 0. State 0 is turned into
                    // state 5 when colFlags marks the current level.
                    if (game1.lives == 4) {
                      game1.lives = 0;
                    }
                    if (game1.lives == 0) {
                      if (game1.colFlags[game1.currentLevel] == 1) {
                        game1.lives = 5;
                      }
                    }
                    // Collecting here frees the previous state's arrays before the new state
                    // allocates its own.
                    System.gc();
                    game1.difficulty = game1.lives;

                    final GameSave game2 = game1;
                    // intTable is read as 9 triples (27 ints). The first field is matched with
                    // cellH and the second says from which state the match redirects: 0 from state
                    // 0, 1 from state 3. A redirect sends play to state 2 for that level.
                    if (game1.nextState == 1) {
                      final GameSave game3 = game2;
                      for (int idx = 0; idx < 9; idx++) {
                        if (game3.intTable[idx*3] == game3.cellH) {
                          game3.cursorIndex = idx;
                          if (game3.difficulty == 0 && game3.intTable[idx*3 + 1] == 0) {
                            game3.currentLevel = game3.intTable[idx*3];
                            game3.lives = 2;
                            game3.difficulty = 2;
                            break;
                          }
                          if (game3.difficulty == 3 && game3.intTable[idx*3 + 1] == 1) {
                            game3.currentLevel = game3.intTable[idx*3];
                            game3.lives = 2;
                            game3.difficulty = 2;
                            break;
                          }
                        }
                      }
                      game3.nextState = 0;
                    }

                    final GameSave game3 = game2;
                    // Only levels 0 to 11 index enemyFrameSeq (12 entries). Entering state 3 past
                    // level 11 ends the run instead: the board is cleared to -1, difficulty
                    // becomes -1 so none of the set-up branches below apply, and an 8-frame timer
                    // starts.
                    if (game2.currentLevel > 11) {
                      if (game3.difficulty == 3) {
                        game3.forceEnd = 1;
                        game3.colorIndex = 1;
                        for (int idx = 0; idx < game3.boardCells.length; idx++) {
                          game3.boardCells[idx] = -1;
                        }
                        game3.startLoader();
                        game3.difficulty = -1;
                        game3.animTimer2 = 8;
                        game3.animTimerMax = 8;
                      }
                    }

                    if (game2.difficulty == 0) {
                      final GameSave game4 = game2;
                      game2.initState();
                      game4.hitBox = new int[4];
                      game4.actors = new int[3][23];
                      game4.actorTable = new int[4][5];
                      game4.animTable2 = new int[3][6];
                      game4.hitBoxes2 = new int[3][4];
                      game4.enemyTable = new int[5][3];
                      game4.animState = new int[12];
                      // Free-slot markers that the stage code searches for: actorTable[i][2] == 2,
                      // actors[i][0] == 14, and effectBuffer[i][0] == 4 for an idle falling
                      // effect.
                      for (int idx = 0; idx < 4; idx++) {
                        game4.actorTable[idx][2] = 2;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        game4.actors[idx][0] = 14;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        game4.animTable2[idx][2] = 1;
                      }

                      for (int idx = 0; idx < 3; idx++) {
                        // -3 is below roundIndex - 1 for every round from -1 up, so every effect
                        // slot counts as reusable in the first row set-up.
                        game4.effects[idx][7] = (-3);
                      }
                      for (int idx = 0; idx < 2; idx++) {
                        game4.effectBuffer[idx][0] = 4;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        game4.fightCounters[idx] = 0;
                      }

                      game4.addNode(1, 0, 15, 16);

                      if (game4.currentLevel == 1) {
                        game4.playerStats[25]++;
                      }
                      final GameSave game5 = game4;
                      // Maximum health is 90 plus 45 per point of stat 24; with 2 points that is
                      // 180, and current health starts full. Stat 15 is 8 plus 3 per point of stat
                      // 26, for example 11 at one point.
                      game4.playerStats[3] = (90 + game5.playerStats[24] * 45);
                      game5.playerStats[2] = game5.playerStats[3];
                      game5.playerStats[15] = (8 + 3 * game5.playerStats[26]);
                      game5.playerStats[16] = game5.playerStats[25];

                      game4.playerStats[0] = 0;
                      game4.playerStats[9] = 0;
                      game4.playerStats[10] = 0;
                      game4.playerStats[18] = (-1);
                      game4.playerStats[19] = (-1);
                      game4.playerStats[21] = 0;
                      // Stagger threshold: 30 plus 10 per point of stat 27, for example 50 at 2
                      // points. Accumulated damage below it causes pushback (state 4), at or above
                      // it a stun (state 5).
                      game4.playerStats[22] = (30 + game4.playerStats[27] * 10);
                      game4.setPhase(0);
                      game4.baseScore = 0;
                      game4.tickCount = 0;
                      game4.loadStep = 0;
                      game4.initDone = 0;
                      game4.cameraSpeed = 1;
                      game4.cameraMode = 0;
                      game4.levelComplete = 0;
                    }

                    if (game2.difficulty == 1) {
                      final GameSave game4 = game2;
                      game2.menuSelection = 0;
                      game4.findCacheSlot(1);
                      game4.getStage(6);
                      game4.getStage(4);
                    }
                    if (game2.difficulty == 2) {
                      final GameSave game4 = game2;
                      game2.initState();
                      game4.cameraY = 70;
                      game4.cooldown = 0;
                      game4.loadStep = 0;
                      game4.hitBoxes = (new int[4][6]);
                      game4.initDone = 0;
                      game4.dragX = 0;
                    }
                    if (game2.difficulty == 3) {
                      final GameSave game4 = game2;
                      // enemyFrameSeq gives the cache slot used by each level, with -1 for none;
                      // kind 6 also uses slot 4.
                      byte kind;
                      if ((kind = game2.enemyFrameSeq[game4.currentLevel]) != -1) {
                        game4.releaseCacheSlot(kind);
                      }
                      if (kind == 6) {
                        game4.releaseCacheSlot(4);
                      }
                      game4.findCacheSlot(13);
                      final int[] attrs = game4.heroAttrs;
                      game4.heroAttrs[1] = 0;
                      attrs[0] = 0;

                      // Camera height depends on byteMode: 32 px per step, so byteMode 2 gives
                      // 134.
                      game4.cameraY = (70 + (game4.byteMode << 5));

                      game4.getStage(6);
                      game4.getStage(5);
                    }
                    if (game2.difficulty == 5) {
                      final GameSave game4 = game2;
                      game2.initState();
                      game4.actors = new int[3][23];
                      game4.animTable2 = new int[3][6];
                      game4.hitBoxes2 = new int[3][4];
                      game4.animState = new int[12];
                      game4.bonusTable2 = new int[3][3];
                      game4.cutsceneStep = 0;
                      game4.loadStep = 0;
                      game4.setPhase(1);
                      final int[] stats = game4.playerStats;
                      // The arena starts with a fixed 40 health.
                      game4.playerStats[3] = 40;
                      stats[2] = 40;
                      game4.cameraMode = 1;
                      game4.fadeAlpha = 100;
                      game4.attackTimer = 0;
                      for (int idx = 0; idx < game4.objectBytes.length; idx++) {
                        final byte[] objs = game4.objectBytes;
                        final int levelNo = game4.currentLevel;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        game4.actors[idx][0] = 14;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        game4.animTable2[idx][2] = 1;
                      }
                      for (int idx = 0; idx < 3; idx++) {
                        game4.fightCounters[idx] = 0;
                      }
                      game4.baseScore = 0;
                      game4.roundIndex = (-1);
                      game4.cameraSpeed = 1;
                      game4.cellX = 1;
                      game4.cutscene = 0;
                      game4.dropCount = 0;
                    }
                    game1.frameParity = 0;
                  }
                } else {
                  final GameSave game2 = game1;
                  if (game1.difficulty == 0) {
                    final GameSave game3 = game2;
                    game2.activeFrames = game3.enemyY;
                    int next;
                    if (game3.loadStep != 100) {
                      game3.loadStageImages();
                      game3.buildPriorityQueue();
                      next = 0;
                    } else {
                      if (game3.forceEnd == 1) {
                        next = 1;
                      } else if (game3.cellX2 == 0) {
                        if (game3.initDone != 100) {
                          // stage set-up is spread over several frames, one step per frame
                          final GameSave game4 = game3;
                          game4.initDone++;
                          if (game4.roundIndex == 0) {
                            game4.animSpeed2 = 3;
                          } else {
                            game4.animSpeed2 = 2;
                          }
                          if (game4.initDone == 1) {
                            // Step 1 removes sprites placed two rounds back, except type 1. Type 3
                            // sprites also free their actorTable entry.
                            for (int row = 0; row < 120; row++) {
                              if (game4.spriteTable[row][4] == game4.roundIndex-2) {
                                if (game4.spriteTable[row][2] != 1) {
                                  if (game4.spriteTable[row][2] == 3) {
                                    game4.actorTable[game4.spriteTable[row][3]][2] = 2;
                                  }
                                  game4.spriteTable[row][2] = 0;
                                }
                              }
                            }
                            // Past the last row the final round starts (mapMode 3). Otherwise the
                            // right camera limit is the round's end: round 2 gives 480.
                            if (game4.levelRows[game4.currentLevel].length == game4.roundIndex) {
                              game4.mapMode = 3;
                            } else {
                              game4.mapMode = 0;
                              game4.maxCameraX = (game4.roundIndex + 1) * 160;
                              game4.currentLevelRow = game4.levelRows[game4.currentLevel][game4.roundIndex];
                            }

                            // Stage resources of the previous round's three enemy kinds are
                            // released unless the next row's kinds use the same event entry. Each
                            // kind has 8 entries at eventTable[kind * 8 + step], -1 means none,
                            // and the stage id is in the high 16 bits. In the final round nothing
                            // is kept.
                            if (game4.roundIndex != 0) {
                              final int[] ids = new int[3];
                              for (int row = 0; row < 3; row++) {
                                final byte kind = game4.animFrames2[game4.currentLevelRow*3 + row];
                                ids[row] = game4.animTable[kind][6];
                              }
                              for (int row = 0; row < 3; row++) {
                                final int col = game4.hitBoxes2[row][0];
                                final byte kind = game4.animTable[col][6];
                                for (int step = 0; step < 8; step++) {
                                  int mark = 1;
                                  if (game4.mapMode != 3) {
                                    for (int pos = 0; pos < 3; pos++) {
                                      final int item = ids[pos];
                                      if (game4.eventTable[(item<<3) + step] == game4.eventTable[(kind<<3) + step]) {
                                        mark = 0;
                                      }
                                    }
                                  }
                                  int pos;
                                  if (mark == 1 && (pos = game4.eventTable[(kind<<3) + step]) != -1) {
                                    game4.unloadStage(pos >> 16);
                                  }
                                }
                              }
                            }

                            game4.cellX = 1;
                          } else if (game4.initDone == 2) {
                            game4.unloadStage(9);
                          } else if (game4.initDone == 3) {
                            game4.unloadStage(10);
                          } else if (game4.initDone == 4) {
                            int aux = 0;
                            for (int col = 0; col < 3; col++) {
                              final int state;
                              // The icon images are dropped unless some effect is still in state 1
                              // or 2.
                              if ((state = game4.effects[col][6]) == 2 || state == 1) {
                                aux = 1;
                              }
                            }
                            if (aux == 0) {
                              game4.icons = null;
                            }
                          } else if (game4.initDone == 5) {
                            System.gc();
                          }

                          // Steps 6 to 8 prepare one enemy kind per frame from animFrames2, three
                          // per row. In the final round, step 6 instead offers an upgrade for each
                          // of stats 24 to 27 still below 5 and ends the set-up at once.
                          if (game4.initDone >= 6 && game4.initDone <= 8) {
                            if (game4.mapMode == 0) {
                              final int row = game4.initDone - 6;
                              final byte kind = game4.animFrames2[game4.currentLevelRow*3 + row];
                              game4.hitBoxes2[row][0] = kind;
                              final byte kind2 = game4.animTable[kind][6];
                              game4.triggerEvents(kind2);
                              if (kind2 == 11) {
                                game4.getStage(67);
                              }
                            } else if (game4.mapMode == 3) {
                              // The final round stops the camera 80 px short of the round's end,
                              // for example at 400 when roundIndex is 2.
                              game4.maxCameraX = ((game4.roundIndex + 1) * 160 - 80);
                              int aux = 0;
                              for (int row = 0; row < 4; row++) {
                                if (game4.playerStats[row + 24] < 5) {
                                  if (row == 0) aux = 0;
                                  if (row == 1) aux = 2;
                                  if (row == 2) aux = 3;
                                  if (row == 3) aux = 5;
                                  game4.addNode(6, row, game4.computeX(aux), columnOffset(aux));
                                }
                                game4.hitCount = 0;
                              }
                              game4.getStage(8);
                              game4.initDone = 100;
                            }
                          } else if (game4.initDone == 9) {
                            if (game4.mapMode == 0) {
                              for (int row = 0; row < 5; row++) {
                                final int col = game4.currentLevelRow*5 + row;
                                byte kind;
                                // Each row has 5 itemFlags bytes. Bits 3-6 give the placement (15
                                // means none), bit 7 the kind, and bits 0-2 the slot. The masks
                                // make the byte's sign irrelevant.
                                if ((kind = (byte)((game4.itemFlags[col] >> 3) & 0xF)) != 15) {
                                  final byte kind2 = (byte)(((game4.itemFlags[col] >> 7) & 0x1));
                                  final byte slotNo = (byte)(game4.itemFlags[col] & 0x7);

                                  final int startX = game4.computeX(kind);
                                  final int offset = columnOffset(kind);

                                  if (kind2 == 0) {
                                    final int step = game4.hitBoxes2[slotNo][0];
                                    int pos;
                                    // first free actor slot
                                    for (pos = 0; game4.actors[pos][0] != 14; pos++) {
                                    }
                                    game4.actors[pos][0] = 0;
                                    game4.actors[pos][15] = step;
                                    game4.actors[pos][20] = 3;
                                    game4.actors[pos][21] = kind;
                                  }
                                  if (kind2 == 1) {
                                    int step;
                                    // first free entry of the actor table
                                    for (step = 0; game4.actorTable[step][2] != 2; step++) {
                                    }
                                    game4.actorTable[step][0] = 1;
                                    game4.actorTable[step][1] = slotNo;
                                    game4.actorTable[step][2] = 0;
                                    game4.actorTable[step][4] = 6;
                                    game4.actorTable[step][3] = game4.addNode(3, step, startX, offset);
                                  }
                                }
                              }
                              game4.updateActors();
                              game4.spawnIndex = (-1);
                              game4.advanceRow();
                            }
                          } else if (game4.initDone == 10) {
                            game4.actionTaken = 0;
                            for (int row = 0; row < 2; row++) {
                              // Step 10 looks at the current row and the next one. Kind 2 effects
                              // belong to the next row and the others to the current row. Stages
                              // 10 and 9 are loaded only for the current row.
                              if (game4.roundIndex+row < game4.levelRows[game4.currentLevel].length) {
                                final byte kind = game4.levelRows[game4.currentLevel][game4.roundIndex+row];
                                final byte kind2;
                                if ((kind2 = game4.animTimes[kind]) != 0) {
                                  if (row == 0) {
                                    if (kind2 == 2) {
                                      game4.getStage(10);
                                    }
                                    if (kind2 == 3) {
                                      game4.getStage(9);
                                    }
                                  }
                                  int col = 1;
                                  if (kind2 == 2) {
                                    if (row == 0) col = 0;
                                  } else if (row == 1) col = 0;

                                  if (col != 0) {
                                    for (int step = 0; step < 3; step++) {
                                      // An effect slot is reused once the row it served is more
                                      // than one round behind.
                                      if (game4.effects[step][7] < game4.roundIndex-1) {
                                        game4.effects[step][6] = kind2;
                                        game4.effects[step][7] = game4.roundIndex+row;
                                        game4.effects[step][0] = 0;
                                        break;
                                      }
                                    }
                                    if (kind2 == 1 || kind2 == 2) {
                                      int step = 0;
                                      int mark;
                                      if ((mark = game4.equipment[3]) == 2 || mark == 3 || mark == 4) {
                                        step = 2;
                                      }
                                      if (game4.icons == null) {
                                        game4.icons = new Image[5];
                                        // Five icons are loaded once. The fifth is taken two
                                        // images later when equipment slot 3 is 2, 3 or 4.
                                        for (int pos = 0; pos < 5; pos++) {
                                          int item = pos;
                                          if (pos > 3) item += step;
                                          game4.icons[pos] = game4.loadTileImage(item, 0, 29);
                                        }
                                      }
                                    }
                                  }
                                }
                              }
                            }
                            game4.updateSprites();
                            if (game4.currentLevel == 11) {
                              game4.actionTaken = 0;
                            }
                            game4.animSpeed2 = 0;
                            System.currentTimeMillis();
                            game4.initDone = 100;
                          }
                        } else {
                          // Set-up finished: the next frame walks into the round, with message 0
                          // shown first.
                          game3.pendingLoad = 1;
                          game3.cellX2 = 1;
                          if (game3.roundIndex == game3.levelRows[game3.currentLevel].length) {
                            game3.matchEntry();
                          }
                        }
                        game3.buildPriorityQueue();
                        next = 0;
                      } else if (game3.cellX2 == 3) {
                        // Between rounds the set-up counters restart, so the next round is
                        // prepared over the next ten frames again.
                        game3.roundIndex++;
                        game3.flashColor = 720903;
                        game3.flashTimer = 20;
                        game3.cellX2 = 0;
                        game3.initDone = 0;
                        game3.buildPriorityQueue();
                        next = 0;
                      } else if (game3.cellX2 != 1 && game3.cellX2 != 2) {
                        if (game3.cellX2 == 4) {
                          // level-end sequence: move the player to the screen centre, then finish
                          final int screenX = game3.spriteTable[0][0] - game3.cameraX;
                          // On screen the player's y is the sprite y plus cameraY, while x is the
                          // sprite x minus cameraX.
                          final int screenY = game3.spriteTable[0][1] + game3.cameraY;
                          game3.playerStats[6]++;
                          if (game3.exitPhase == 0) {
                            game3.bossTimer -= 8;
                            if (game3.bossTimer <= 0) {
                              game3.exitPhase = 1;
                            }
                            game3.buildPriorityQueue();
                            next = 0;
                          } else if (game3.exitPhase == 1) {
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
                            // Steps are 3 px, so an axis snaps once both the old and new offsets
                            // are under 3. For example, screen x 66 steps to 63 and then snaps to
                            // 64.
                            if (Math.abs(offX) < 3 && Math.abs(newX - 64) < 3) {
                              newX = 64;
                            }
                            if (Math.abs(offY) < 3 && Math.abs(newY - 70) < 3) {
                              newY = 70;
                            }
                            if (newX == 64 && newY == 70) {
                              game3.exitPhase = 2;
                            } else {
                              // An axis already on target is not written back, so the sprite stays
                              // where it was on that axis.
                              if (newX != 64) {
                                game3.spriteTable[0][0] = newX + game3.cameraX;
                              }
                              if (newY != 70) {
                                game3.spriteTable[0][1] = newY - game3.cameraY;
                              }
                            }
                            game3.buildPriorityQueue();
                            next = 0;
                          } else if (game3.exitPhase == 2) {
                            game3.transitionId = 17;
                            game3.animTimer2 = 24;
                            game3.animTimerMax = 24;
                            game3.exitPhase = 3;
                            game3.buildPriorityQueue();
                            next = 0;
                          } else if (game3.exitPhase == 3) {
                            game3.unlockedMove = -1;
                            game3.playerStats[28]++;
                            if (game3.currentLevel < 11) {
                              for (int move = 0; move < 7; move++) {
                                if (game3.byteChunks[move][9] == game3.playerStats[28]) {
                                  game3.unlockedMove = move;
                                }
                              }
                            }
                            game3.unlockedMove = -1;
                            if (game3.unlockedMove == -1) {
                              game3.exitPhase = 4;
                            } else {
                              game3.transitionId = 18;
                              game3.animTimer2 = 24;
                              game3.animTimerMax = 24;
                              game3.exitPhase = 4;
                            }
                            game3.buildPriorityQueue();
                            next = 0;
                          } else if (game3.exitPhase == 4) {
                            game3.animSpeed2 = 1;
                            next = 1;
                          } else {
                            game3.buildPriorityQueue();
                            next = 0;
                          }
                        } else {
                          game3.buildPriorityQueue();
                          next = 0;
                        }
                      } else {
                        if (game3.pendingLoad == 1) {
                          game3.setText(null, game3.getMessageText(0));
                          game3.pendingLoad = 0;
                        }
                        int aux = 0;
                        int dx = 0;
                        int dy = 0;
                        final int[] ids = game3.spriteTable[0];
                        int step = game3.playerStats[6];
                        int stats5 = game3.playerStats[5];
                        int pos = game3.playerStats[0];
                        int item = game3.playerStats[9];
                        int gap = game3.playerStats[20];

                        int dir = game3.playerStats[18];
                        int dir2 = game3.playerStats[19];
                        int slide = game3.playerStats[21];
                        int dmg = game3.playerStats[23];
                        final int maxHp = game3.playerStats[3];
                        int posX = ids[0];
                        int posY = ids[1];
                        int flags = ids[5];
                        // step counts frames spent in the current player state and is not advanced
                        // in state 3, whose end is driven by animState[0] instead.
                        if (pos != 3) step++;

                        game3.tickCount++;
                        game3.playerStats[4] = 0;

                        int move = 1;

                        game3.hitHalfW = game3.hitboxes[0][0];
                        game3.hitHalfH = game3.hitboxes[0][1];
                        game3.hitBox[0] = (posX - game3.hitHalfW);
                        game3.hitBox[1] = (posY - game3.hitHalfH);
                        game3.hitBox[2] = (posX + game3.hitHalfW);
                        game3.hitBox[3] = (posY + game3.hitHalfH);

                        if (game3.playerStats[12] != -1) {
                          game3.playerStats[12]--;
                        } else {
                          flags &= ~0x2;
                        }

                        if (pos != 0 && pos != 2) {
                          gap = 0;
                          dir = (-1);
                        } else {
                          // After an attack, gap frames remain in which a queued follow-up can
                          // still start from idle. When gap reaches 0, dir is cleared and the
                          // chain is over.
                          if (pos == 0) {
                            if (gap > 0) {
                              gap--;
                            } else {
                              dir = (-1);
                            }
                          }

                          // combo: a key pressed during an attack queues the follow-up move
                          if (dir != (-1)) {
                            int hit = (-1);
                            if (dir2 == (-1)) {
                              if (game3.keyState == 16) {
                                if (dir == 0) {
                                  hit = 1;
                                } else if (dir == 1) {
                                  hit = 2;
                                }
                              } else if (game3.keyState != 10 && game3.keyState != 9) {
                                if (game3.keyState == 6 || game3.keyState == 5) {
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
                            // A follow-up is accepted only if its unlock value byteChunks[hit][9]
                            // is not above stat 28, the count of finished levels raised at level
                            // exit, or if cheats are on.
                            if (hit != (-1) && (game3.byteChunks[hit][9] <=
                                game3.playerStats[28] || game3.cheatsEnabled)) {
                              dir2 = hit;
                            }
                          }

                          if (pos == 0 && dir2 != (-1)) {
                            dir = dir2;
                            dir2 = (-1);
                            pos = 2;
                            aux = 1;
                          }
                        }

                        if (aux == 0) {
                          if (pos == 0 || pos == 1) {

                            if ((game3.inputKeys & 2) != 0) {
                              dx = 3;
                              game3.playerStats[10] = 0;
                            } else if ((game3.inputKeys & 1) != 0) {
                              dx = (-3);
                              game3.playerStats[10] = 1;
                            }

                            if ((game3.inputKeys & 4) != 0) {
                              dy = (-3);
                            } else if ((game3.inputKeys & 8) != 0) {
                              dy = 3;
                            }

                            if (dx == 0 && dy == 0 && pos == 1) {
                              pos = 0;
                              aux = 1;
                            }

                            if (game3.keyState == 16) {
                              pos = 2;
                              aux = 1;
                              dir = 0;
                            }

                            // Key 32 spends one charge of stat 16 and starts animState[0]; the
                            // player stays in state 3 until that sequence returns to 0.
                            if (game3.keyState == 32 && game3.playerStats[16] > 0) {
                              game3.playerStats[16]--;
                              game3.animState[0] = 1;
                              pos = 3;
                              aux = 1;
                            }
                          } else if (pos == 2) {
                            final byte[] rowData = game3.byteChunks[dir];
                            // byteChunks[dir][6] is the hit frame in half-steps. With value 3 the
                            // hit is applied when step is 5; -1 applies it on every frame of the
                            // move.
                            if (step+1 == (rowData[6] << 1) || rowData[6] == -1) {

                              if (dir == 2) game3.lastAttack = 3;
                              if (dir == 3) game3.lastAttack = 2;
                              if (dir == 4) game3.lastAttack = 6;
                              if (dir == 6) game3.lastAttack = 4;
                              if (dir == 5) game3.lastAttack = 1;

                              // A miss sets gap to -2 so that, at the end of the move, the queued
                              // follow-up is dropped and no combo window opens. A hit opens a
                              // 10-frame window.
                              if (!game3.applyHit(0, dir, false)) gap = (-2);
                            }

                            // The lunge uses the same half-step value: with 3, steps 5 and 6 both
                            // satisfy (step + 1) >> 1 == 3, so the move advances on two frames.
                            if (((step+1) >> 1) == rowData[6]) {
                              dx = 0 + (directionSign(game3.playerStats[10]) * rowData[3]);
                            }
                            if (step >= stats5) {
                              if (gap == (-2)) {
                                dir2 = (-1);
                                gap = 0;
                              } else {
                                gap = 10;
                              }
                              if (dir2 != (-1)) {
                                dir = dir2;
                                dir2 = (-1);
                                pos = 2;
                                aux = 1;
                              } else {
                                pos = 0;
                                aux = 1;
                              }
                              if (game3.playerStats[2] < 0) {
                                // Health below zero after a move sends the player into state 9,
                                // then 7, which spends a life.
                                pos = 9;
                                aux = 1;
                              }
                            }

                          } else if (pos == 4) {
                            dx = (-directionSign(game3.playerStats[10]) * 3);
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
                            dx = (-directionSign(game3.playerStats[10]) * 3);
                            if (step >= stats5) {
                              pos = 0;
                              aux = 1;
                            }
                          } else if (pos == 7) {
                            if (step >= stats5) {
                              flags &= ~0x10;
                              game3.playerStats[17]--;
                              // Running out of lives (stat 17 below zero) starts the 22-frame end
                              // transition and sets forceEnd, which leaves state 0 with result 1.
                              // Otherwise the player respawns through state 8.
                              if (game3.playerStats[17] < 0) {
                                game3.cameraSpeed = 3;
                                game3.cueTimer = 3;
                                game3.transitionId = 14;
                                game3.animTimerMax = 22;
                                game3.animTimer2 = 22;
                                game3.forceEnd = 1;
                                game3.playerStats[17] = 0;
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

                            // Slot 0 of spriteTable is the player and is skipped. A type of 0
                            // marks an empty slot, and hitboxes is indexed by type - 1.
                            for (int hit = 0; hit < 120; hit++) {
                              if (hit != 0 && game3.spriteTable[hit][2] != 0) {
                                final int[] hitInfo;
                                final int tmpA = (hitInfo = game3.spriteTable[hit])[2]-1;

                                game3.rectB[0] = (hitInfo[0] - game3.hitboxes[tmpA][0]);
                                game3.rectB[1] = (hitInfo[1] - game3.hitboxes[tmpA][1]);
                                game3.rectB[2] = (hitInfo[0] + game3.hitboxes[tmpA][0]);
                                game3.rectB[3] = (hitInfo[1] + game3.hitboxes[tmpA][1]);

                                if (rectsOverlap(game3.hitBox, game3.rectB, dx, dy) == 1) {
                                  final int tmpB = hitInfo[3];
                                  final int tmpC;
                                  // pick-ups
                                  if ((tmpC = hitInfo[2]) == 4) {
                                    if (tmpB == 0) {
                                      game3.playerStats[2] += 50;
                                      // A health pick-up adds 50, capped at the maximum. A charge
                                      // pick-up is capped at stat 25, and a life pick-up has no
                                      // cap.
                                      if (game3.playerStats[2] > maxHp) {
                                        game3.playerStats[2] = game3.playerStats[3];
                                      }
                                    } else if (tmpB == 1) {
                                      game3.playerStats[16]++;
                                      if (game3.playerStats[16] > game3.playerStats[25]) {
                                        game3.playerStats[16] = game3.playerStats[25];
                                      }
                                    } else if (tmpB == 2) {
                                      game3.playerStats[17]++;
                                    }
                                    hitInfo[2] = 0;
                                  }
                                  // stat upgrades
                                  if (tmpC == 6) {
                                    if (tmpB == 0) {
                                      game3.playerStats[24]++;
                                    }
                                    if (tmpB == 1) {
                                      game3.playerStats[25]++;
                                    }
                                    if (tmpB == 2) {
                                      game3.playerStats[26]++;
                                    }
                                    if (tmpB == 3) {
                                      game3.playerStats[27]++;
                                    }
                                    hitInfo[2] = 0;
                                    game3.hitCount++;
                                  }
                                  // solid objects block movement
                                  if (tmpC == 3 || tmpC == 7) {
                                    if (dx != 0 && rectsOverlap(game3.hitBox, game3.rectB, dx, 0) == 1) {
                                      dx = 0;
                                    }
                                    if (dy != 0 && rectsOverlap(game3.hitBox, game3.rectB, 0, dy) == 1) {
                                      dy = 0;
                                    }
                                  }
                                }
                              }
                            }
                          }
                          posX += dx;
                          // The player's y stays within 0 to 32 and x within the current camera
                          // bounds, so the player can never walk back past minCameraX.
                          if ((posY += dy) > 32) {
                            posY = 32;
                          }
                          if (posY < 0) {
                            posY = 0;
                          }
                          if (posX > game3.maxCameraX) {
                            posX = game3.maxCameraX;
                          }
                          if (posX < game3.minCameraX) {
                            posX = game3.minCameraX;
                          }
                        }
                        game3.advanceSequence();
                        if (game3.animState[0] == 0 && pos == 3) {
                          pos = 0;
                          aux = 1;
                        }
                        // While animState[0] is non-zero, actors, falling effects and projectiles
                        // are not updated, so the world holds still during that sequence.
                        if (game3.animState[0] == 0) {
                          final GameSave game4 = game3;
                          for (int hit = 0; hit < 4; hit++) {
                            final int[] hitInfo;
                            final int tmpA = (hitInfo = game4.actorTable[hit])[3];
                            if (hitInfo[2] == 1) {
                              // An actorTable entry in state 1 counts its timer down with its
                              // sprite flashing. At zero the entry is freed, a drop node is added
                              // unless its kind is 3, and the sprite is removed.
                              hitInfo[4]--;

                              game4.spriteTable[tmpA][5] |= 0x10;

                              if (hitInfo[4] == 0) {
                                hitInfo[2] = 2;
                                game4.spriteTable[tmpA][5] &= ~0x10;

                                if (hitInfo[1] != 3) {
                                  game4.addNode(4, hitInfo[1], game4.spriteTable[tmpA][0], game4.spriteTable[tmpA][1]);
                                }
                                game4.spriteTable[tmpA][2] = 0;
                              }
                            }
                          }
                          game3.updateSprites();

                          final GameSave game5 = game3;
                          for (int hit = 0; hit < 2; hit++) {
                            int tmpA;
                            if ((tmpA = game5.effectBuffer[hit][0]) != 4) {
                              int tmpB = game5.effectBuffer[hit][2];
                              int tmpC = game5.effectBuffer[hit][3];
                              int handle = game5.effectBuffer[hit][1];
                              if (tmpA == 0) {
                                // nextInt() % 40 is in -39..39, so the effect lands within 39 px
                                // of the player. The y value is 0..63 after Math.abs.
                                final int spawnX = (game5.random.nextInt() % 40 + game5.spriteTable[0][0]);
                                final int spawnY = Math.abs(game5.random.nextInt() % 64);
                                tmpB = 320;
                                handle = game5.addNode(8, hit, spawnX, spawnY);
                                tmpA = 1;
                                tmpC = 5;
                              } else if (tmpA == 1) {
                                if (--tmpC <= 0) {
                                  tmpA = 2;
                                  tmpC = 0;
                                }
                              } else if (tmpA == 2) {
                                // The falling value starts at 320 and drops 16 per frame. Damage
                                // is applied while it is below 50, that is at 48, 32, 16 and 0,
                                // four frames. At or below zero the sprite flashes for 5 frames
                                // and is then removed.
                                tmpB -= 16;
                                if ((game5.cursor2 & 1) == 0) {
                                  tmpC++;
                                }

                                if (tmpB < 50) {
                                  game5.applyHit(handle, 3, false);
                                }
                                if (tmpB <= 0) {
                                  tmpA = 3;
                                  game5.spriteTable[handle][5] |= 0x10;
                                  tmpC = 5;
                                }
                              } else if (tmpA == 3) {
                                if (--tmpC <= 0) {
                                  game5.spriteTable[handle][5] &= ~0x10;
                                  tmpA = 4;
                                  game5.spriteTable[handle][2] = 0;
                                }
                              }
                              game5.effectBuffer[hit][0] = tmpA;
                              game5.effectBuffer[hit][2] = tmpB;
                              game5.effectBuffer[hit][3] = tmpC;
                              game5.effectBuffer[hit][1] = handle;
                            }
                          }
                          game3.updateActors();
                          game3.updateProjectiles();
                        }

                        if ((game3.cursor2 & 1) == 0) {
                          slide--;
                        }
                        if (slide < 0) {
                          slide = 0;
                        }

                        // damage taken this frame
                        if (move != 0 && game3.playerStats[4] != 0 && pos != 7 && pos != 8) {
                          // Damage applies unless the player is idle or in state 6 and facing the
                          // attack direction (stat 10 equal to stat 13) with stat 14 not 1 or 2.
                          // In that case the hit only pushes back (state 6) with no health loss.
                          if (pos != 0 && pos != 6 || game3.playerStats[10] != game3.playerStats[13]
                              || game3.playerStats[14] == 1 || game3.playerStats[14] == 2) {
                            // Stat 14 == 2 raises flag 0x2 with stat 12 at 10. That counter is
                            // decremented each frame and the flag is cleared once it reads -1,
                            // about eleven frames later.
                            if (game3.playerStats[14] == 2) {
                              flags |= 0x2;
                              game3.playerStats[12] = 10;
                            } else {
                              flags |= 0x1;
                            }
                            game3.playerStats[10] = game3.playerStats[13];

                            // Incoming damage is scaled by (256 - 16 * stat27) / 256, so each
                            // point of stat 27 removes a sixteenth. For example, raw 40 at 2
                            // points gives 40 * 224 >> 8 = 35.
                            int hit = game3.playerStats[4] * (256 - 16 * game3.playerStats[27]) >> 8;
                            if (game3.cheatsEnabled && game3.bonusActive) {
                              hit = 0;
                            }

                            dmg += hit;
                            game3.playerStats[2] -= hit;
                            slide += hit;
                            // slide accumulates recent damage for the stagger test but is capped
                            // so that health plus slide never exceeds maximum health.
                            if (game3.playerStats[2]+slide > maxHp) slide = (maxHp - game3.playerStats[2]);

                            if (game3.playerStats[2] < 0) {
                              pos = 9;
                              aux = 1;
                            } else if (slide < game3.playerStats[22]) {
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
                          int hit = (-1);
                          if (pos == 2) {
                            item = game3.byteChunks[dir][0];
                            int tmpA = 0;
                            // Starting move 5 costs 30 health and move 6 costs 10; it is charged
                            // here, once, when the move begins.
                            if (dir == 5) {
                              tmpA = 30;
                            }
                            if (dir == 6) {
                              tmpA = 10;
                            }
                            dmg = tmpA;
                            game3.playerStats[2] -= tmpA;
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
                            game3.playerStats[2] = 0;
                          }
                          if (pos == 8) {
                            dmg = 0;
                            game3.playerStats[2] = maxHp;
                            game3.playerStats[16] = game3.playerStats[25];
                            game3.playerStats[10] = 0;
                            // Respawn at the left edge of the view with full health and full
                            // charges of stat 16, facing right.
                            posX = (game3.cameraX + 15);
                            posY = 16;
                          }

                          if (pos != 2) {
                            item = game3.stateAnims[pos];
                          }

                          if (hit != 0) {
                            step = (0);
                            // With no fixed length, the state lasts twice the frame count stored
                            // for its animation in animData; states 4 and 6 last 4 frames and
                            // state 7 lasts 5.
                            stats5 = (hit == -1) ? game3.animData[0][(item<<1) + 1] << 1 : hit;
                          }
                        }

                        game3.updateCamera();

                        if (game3.mapMode == 0) {
                          // Reaching the round's left edge (round 2 at x 320) locks the camera
                          // minimum there and starts the fight phase. Rows 13 and 19 skip
                          // matchEntry.
                          if (game3.cellX2 == 1 && game3.cameraX >= game3.roundIndex*160) {
                            game3.minCameraX = (game3.roundIndex * 160);
                            game3.cellX2 = 2;

                            if (!(game3.currentLevelRow == 19 || game3.currentLevelRow == 13)) {
                              game3.matchEntry();
                            }
                          }

                          if (game3.cellX2 == 2) {
                            if (game3.activeCount == 0) {
                              int hit = 0;
                              if (game3.actionTaken == 2) {
                                hit = 1;
                              } else if (game3.advanceRow() && game3.actionTaken == 0) {
                                hit = 1;
                              }
                              if (hit != 0) {
                                // Row 19 ends the level directly; any other row advances to the
                                // next round through cellX2 = 3.
                                if (game3.currentLevelRow == 19) {
                                  game3.levelComplete = 1;
                                } else {
                                  game3.cellX2 = 3;
                                }
                              }
                            }

                            // At most three enemies are active. Each frame the first pending
                            // enemyTable entry is spawned into the first free actor slot and
                            // marked as spawned.
                            if (game3.activeCount < 3) {
                              int slot;
                              // first pending enemy entry
                              for (slot = 0; slot < 5 && game3.enemyTable[slot][1] != 0; slot++) {
                              }
                              if (slot != 5) {
                                int idx;
                                for (idx = 0; game3.actors[idx][0] != 14; idx++) {
                                }
                                final int tmpA = game3.hitBoxes2[game3.enemyTable[slot][0]][0];
                                // Bits 2-3 of the spawn byte give a kind of 0..3, stored as
                                // -1..-4. Actors placed from itemFlags store a non-negative kind
                                // instead.
                                final byte kind = (byte)((game3.animOffsets2[game3.currentLevelRow*5 + game3.spawnIndex] >> 2) & 0x3);
                                game3.actors[idx][0] = 0;
                                game3.actors[idx][15] = tmpA;
                                game3.actors[idx][20] = game3.enemyTable[slot][2];
                                game3.actors[idx][21] = -(kind+1);
                                game3.enemyTable[slot][1] = 1;
                              }
                            }
                          }
                        } else if (game3.mapMode == 3) {
                          // In the final round the level ends once two upgrades have been
                          // collected; hitCount is reset when those upgrades are placed.
                          if (game3.hitCount == 2) {
                            game3.levelComplete = 1;
                          }
                        }

                        if (game3.levelComplete == 1) {
                          game3.cellX2 = 4;
                          flags |= 0x40;
                          game3.exitPhase = 0;
                          game3.bossTimer = 136;
                          item = 0;
                          pos = 0;
                          stats5 = game3.animData[0][1] << 1;
                          game3.cameraSpeed = 2;
                          game3.cueTimer = 3;
                          // Progress is written only for levels below 11, recording cellH for the
                          // current byteMode slot.
                          if (game3.currentLevel < 11) {
                            game3.completedNodes[game3.byteMode] = game3.cellH;
                            game3.saveState();
                          }
                        }

                        // All player fields were worked on in locals this frame and are written
                        // back together here.
                        game3.playerStats[0] = pos;
                        game3.playerStats[6] = step;
                        game3.playerStats[5] = stats5;
                        game3.playerStats[20] = gap;
                        game3.playerStats[9] = item;
                        game3.playerStats[18] = dir;
                        game3.playerStats[19] = dir2;
                        game3.playerStats[21] = slide;
                        game3.playerStats[23] = dmg;
                        ids[0] = posX;
                        ids[1] = posY;
                        ids[5] = flags;

                        // Input 128 starts a 25-frame timer, during which the state logic above is
                        // skipped.
                        if (game3.inputKeys == 128) {
                          game3.animTimer2 = 25;
                          game3.animTimerMax = 25;
                        }
                        game3.buildPriorityQueue();
                        next = 0;
                      }
                    }
                    game2.lives = next;
                  }
                  if (game2.difficulty == 1) {
                    game2.lives = game2.updateMenu();
                  }
                  if (game2.difficulty == 2) {
                    game2.lives = game2.updateLoading2();
                  }
                  if (game2.difficulty == 3) {
                    final GameSave game3 = game2;
                    if (game2.currentLevel == 0) {
                      game3.animTimer2 = 20;
                      game3.animTimerMax = 20;
                    }
                    // A byteMode of -1 marks a first entry: it becomes 0 without saving.
                    if (game3.byteMode == -1) {
                      game3.byteMode++;
                    } else {
                      game3.completedNodes[game3.byteMode] = game3.cellH;
                      game3.saveState();
                    }
                    game2.lives = (0);
                  }
                  if (game2.difficulty == 5) {
                    game2.lives = game2.updateArena();
                  }
                  game1.frameParity++;
                  game1.updateKeys();
                }
              } else {
                game.advanceKeys();
              }
              if (game.animSpeed2 != 0) game.animTick = 1;
            } else {
              // resources are loaded in three parts, one bit of clipOffset each
              if ((game.clipOffset & 1) == 0) {
                if (game.loadFirstBlock()) game.clipOffset |= 0x1;
              } else if ((game.clipOffset & 2) == 0) {
                if (game.loadNextBlock()) game.clipOffset |= 0x2;
              } else if ((game.clipOffset & 4) == 0) {
                if (game.loadNextStep()) game.clipOffset |= 0x4;
              }

              // clipY2 reports loading progress; once everything is loaded it is fixed at 95.
              game.clipY2 = game.baseY + game.imageMax + game.charCount;
              if (game.clipOffset == 7) {
                game.clipY2 = 95;
                game.cursor2 = 0;
              }
            }
          }
          repaint();
          // serviceRepaints() makes paint() finish before update() and the music requests run.
          serviceRepaints();
          update();
          // -2 asks for the music to stop and 0 or above names a track. The request is reset to -1
          // so it is acted on once.
          if (currentMenu == (-2)) {
            currentMenu = (-1);
            scene.stopPlayback();
          } else {
            if (currentMenu >= 0) {
              scene.playTrack(currentMenu);
              currentMenu = (-1);
            }
          }
        }
      } catch (final Exception exc) {
        System.out.println(new StringBuffer("MainException: ").append(exc).toString());
      }
      if (!running) {
        if (scene != null) {
          scene.stopPlayback();
        }
      }
      // Reached whenever the loop ends, normally or through an exception.
      gladiator.instance.destroyApp(true);
    }

}
