import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that draws the loading bar, the splash and menu state machine, the loading overlay and
 * the softkey bar.
 */
public final class GameSave extends Canvas implements Runnable {
    private boolean paused = false;
    private static long frameTime = 0L;
    private static boolean running = true;
    private static boolean paused2 = false;
    private static boolean ready = false;
    private int softkeyRepaint = 0;
    private char[] textBuffer = null;
    private char[] wordBuffer = null;
    private int counter = 0;
    private Graphics screenGraphics;
    private Graphics bufferGraphics;
    private int loadStage = 0;
    private int loadProgress = 0;
    int confirmAnswer = 1;
    private static int exitRequest = -1;
    private static Font font;
    private static StringBuffer[] textArgs;
    private static int layoutX;
    private static int layoutY;
    private static int layoutWidth;
    private static int layoutHeight;
    private static int layoutLineCount;
    private static int layoutLineHeight;
    private static int lastDialogChoice;
    private int keyState;
    private int[] options;
    private boolean fullRepaint = false;
    private int[] defaultOptions;
    private int[] spriteSizes;
    private byte[][] animFrames;
    private byte[][] animIndex2;
    private byte[][] byteChunks;
    private byte[] byteTableB;
    private byte splashIndex;
    private int[] directions;
    private Image bgImage;
    private Image gcImage;
    private Image titleImage;
    private long splashStartTime;
    private int animTimer;
    private int animTimerMax;
    private int previousState;
    private byte byteFlagA;
    byte mode;
    private int stateFrame;
    private int textId;
    private int menuResult;
    private int confirmTarget;
    private boolean busy;
    private byte gameState2;
    private int selection;
    private int lastChoiceDrawn;
    private int backgroundType;
    private Image backgroundImage;
    private int imageHeight;
    private int[] cursorStops;
    private int dialogStyle;
    private int textPage;
    private int nextTextPage;
    private int screenFlags;
    private int[] comboTable;
    private int cursorIndex;
    private char[] charBuf;
    private int highlightIndex;
    private Image glyphImage;
    private char[] nameInput;
    int[] choiceScores;
    char[][] highScoreNames;
    private Image flagImage;
    private int saveProgress;
    private int gridY;
    private int bannerHeight;
    private int[] playerStats;
    private int[] rectA;
    private int[] boxH;
    private int[] rectB;
    private int titleFrames;
    private int playMode;
    private int gameFrames;
    private int velocityX;
    byte noticeState;
    private byte forceDefaultMode;
    private int score;
    private int forceEnd;
    private int listDirty;
    byte[] saveData;
    private int dataOffset;
    private int overlayMode;
    private int gameStartMode;
    private StringBuffer[] progressFrames;
    private gladiator midlet;
    private boolean finished;

    /**
     * Draws one frame and advances the current screen state by one frame.
     */
    public final void paint(Graphics screen) {
        this.screenGraphics = screen;
        this.bufferGraphics = screen;
        // The screen is 128 by 160 pixels, and each paint starts with the full clip.
        this.screenGraphics.setClip(0, 0, 128, 160);
        // Once finished, only the prompt is drawn and no state logic runs.
        if (this.finished) {
            this.screenGraphics.setColor(0);
            this.screenGraphics.fillRect(0, 0, 128, 160);
            this.screenGraphics.setColor(-1);
            this.screenGraphics.setFont(Font.getFont(0, 0, 8));
            this.screenGraphics.drawString("Press * Key...", 64, 80, 17);
            return;
        }
        // Any loadStage other than 7 shows the loading screen instead of the game.
        if (this.loadStage != 7) {
            // loading screen with a progress bar at the bottom
            if (this.counter == 0) {
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 0, 128, 160);
                paused2 = true;
            }
            // Progress bar. The step count plus one is clamped to 95 and scaled to a 124-pixel bar
            // with a 2-pixel margin. For example, loadProgress 47 gives 48 * 124 / 95 = 62 pixels,
            // and 94 or more gives the full 124.
            int i2 = this.loadProgress + 1;
            Graphics graphics = this.screenGraphics;
            int i3 = 0;
            int i4 = 0;
            int i5 = 95;
            int i6 = i2;
            int i7 = 10;
            int i8 = 128;
            int i9 = 150;
            int i10 = 0;
            graphics.setColor(-1);
            graphics.fillRect(0, 150, 128, 10);
            graphics.setColor(0);
            if (i6 > i5) {
                i6 = i5;
            }
            int i11 = (i6 * (i8 - 4)) / i5;
            graphics.setColor(0);
            graphics.fillRect(2, 152, i11, 6);
        } else {
            // State 0 is play: the scene is drawn and the frame counter advances.
            if (this.animTimer == 0) {
                this.paintScene2();
                this.gameFrames++;
                this.stateFrame = 0;
            } else {
                // Menu and screen state machine. animTimer is the current state and animTimerMax
                // the requested one. gameState2 is 0 while entering, 1 while active and 2 while
                // leaving. stateFrame counts frames within the current state, and many states do
                // one step of work per frame.
                GameSave gameSave = this;
                this.options = gameSave.defaultOptions;
                if (this.counter == 0) {
                    this.stateFrame = 0;
                    this.gameState2 = 0;
                }
                if (this.gameState2 == 0) {
                    // On the first frame of a state, byteFlagA asks for the dialog or menu text to
                    // be laid out again.
                    if (this.stateFrame == 0) {
                        this.byteFlagA = 1;
                    }
                    // screenFlags are looked up per state. A state outside comboTable keeps the
                    // flags of the state before it.
                    if (this.animTimer < this.comboTable.length) {
                        this.screenFlags = this.comboTable[this.animTimer];
                    }
                    // On the second frame of a state, pending keys are cleared before input is
                    // accepted. A key held while the previous screen closed therefore cannot
                    // trigger this one.
                    if (this.stateFrame == 1) {
                        this.resetKeys();
                        this.gameState2 = 1;
                        this.keyState = 0;
                    }
                } else if (this.gameState2 == 2) {
                    this.keyState = 0;
                }
                // Bit 0x80 uses the full 160-pixel height. Otherwise drawing stops at 140 so the
                // softkey bar from 140 to 160 is left alone.
                int i12 = 160;
                if ((this.screenFlags & 0x80) == 0) {
                    i12 = 140;
                }
                this.setClipRegion(0, 0, 128, i12);
                this.screenGraphics.setClip(0, 0, 128, i12);
                // Bit 0x100 draws the game scene behind the screen. Otherwise the area is cleared
                // to black, except in state 4, where that clear is skipped.
                if ((this.screenFlags & 0x100) == 0) {
                    if (this.animTimer != 4) {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, i12);
                    }
                } else {
                    this.paintScene2();
                }
                if ((this.screenFlags & 1) != 0) {
                    this.titleFrames++;
                    if (this.titleImage != null) {
                        this.screenGraphics.drawImage(this.titleImage, 64, 0, 17);
                    }
                }
                // Loading work is split over frames, one call per frame, so each paint does a
                // single piece.
                if (this.animTimer == 4) {
                    if (this.byteFlagA == 1) {
                        if (this.stateFrame == 2) {
                            this.getStage(5);
                        }
                        if (this.stateFrame == 3) {
                            this.setLevel(this.mode);
                        }
                        if (this.stateFrame == 5) {
                            this.animTimerMax = 5;
                            this.splashIndex = 0;
                            this.byteFlagA = 0;
                        }
                    }
                } else if (this.animTimer == 5) {
                    // splash screens, each shown for two seconds
                    if (this.stateFrame == 1) {
                        // Splash order is index 0, then 1, then 5. Reaching 5 leaves for state 2,
                        // after resetting the level first when forceDefaultMode is 1.
                        if (this.splashIndex >= 5) {
                            if (this.forceDefaultMode == 1) {
                                this.setLevel(0);
                                this.animTimerMax = 2;
                            } else {
                                this.animTimerMax = 2;
                            }
                        } else {
                            this.setText(null, null);
                            this.splashStartTime = System.currentTimeMillis();
                        }
                    }
                    if (this.gameState2 == 1) {
                        if (System.currentTimeMillis() - this.splashStartTime > 2000L) {
                            if (this.splashIndex == 0) {
                                this.splashIndex = 1;
                            } else if (this.splashIndex == 1) {
                                this.splashIndex = 5;
                            } else {
                                this.splashIndex = (byte) (this.splashIndex + 1);
                            }
                            // Resetting stateFrame to 0 makes the next frame run the stateFrame 1
                            // branch again, which either restarts the 2-second timer for the new
                            // index or leaves.
                            this.stateFrame = 0;
                        } else {
                            // Indexes 0, 1 and 4 are drawn on black and the rest on white.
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
                                // Index 3 draws a second sprite, id 4, lower on the screen at y
                                // 124.
                                int i13 = this.directions[this.splashIndex];
                                Graphics graphics2 = this.screenGraphics;
                                Graphics graphics3 = this.bufferGraphics;
                                this.drawClippedSprite(64, 67, i13, graphics2);
                                Graphics graphics4 = this.screenGraphics;
                                Graphics graphics5 = this.bufferGraphics;
                                this.drawClippedSprite(64, 124, 4, graphics4);
                            } else {
                                int i14 = this.directions[this.splashIndex];
                                Graphics graphics6 = this.screenGraphics;
                                Graphics graphics7 = this.bufferGraphics;
                                this.drawClippedSprite(64, 80, i14, graphics6);
                            }
                        }
                    }
                }
                if (this.animTimer == 6) {
                    if (this.byteFlagA == 1) {
                        if (this.stateFrame == 0) {
                            // The earlier splash image is released before the title image is
                            // loaded two frames later.
                            this.bgImage = null;
                        }
                        if (this.stateFrame == 2) {
                            this.titleImage = loadImage("BS2.png");
                            System.currentTimeMillis();
                        }
                        if (this.stateFrame == 4) {
                            this.animTimerMax = 7;
                            this.byteFlagA = 0;
                        }
                    }
                    this.overlayMode = 1;
                } else if (this.animTimer == 7) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 160);
                        this.splashStartTime = System.currentTimeMillis();
                    }
                    if (this.gameState2 == 1) {
                        if (this.titleImage != null) {
                            this.screenGraphics.drawImage(this.titleImage, 64, 0, 17);
                        }
                        // The title stays for two seconds after this state was entered, then state
                        // 8 follows.
                        if (System.currentTimeMillis() - this.splashStartTime > 2000L) {
                            this.animTimerMax = 8;
                        }
                    }
                } else if (this.animTimer == 20) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.getStage(6);
                        this.getStage(4);
                        this.findCacheSlot(3);
                        this.textId = 196608;
                        this.setText(this.getMessageText(5), null);
                        this.backgroundImage = null;
                        System.gc();
                    }
                    if (this.gameState2 == 1) {
                        this.drawPanel();
                        initFont(this.screenGraphics, 0, 0, 0);
                        initTextStyle(22, 0, 0, 0, 122, 140, this.textPage);
                        layoutText(this.getMessageText(196608), 64, 66, 17, 6);
                    }
                    // Confirming takes the page chosen in the dialog. Page 0 releases this
                    // screen's resources and returns to play.
                    if ((this.keyState & 0x10) != 0) {
                        this.nextTextPage = lastDialogChoice;
                        this.textPage = this.nextTextPage;
                        if (this.textPage == 0) {
                            this.releaseCacheSlot(3);
                            this.unloadStage(4);
                            this.animTimerMax = 0;
                        }
                    }
                } else if (this.animTimer == 29 || this.animTimer == 30) {
                    // Clearing running ends the main loop after the loaded data is released.
                    this.clearLoadedData();
                    running = false;
                } else if (this.animTimer == 16 || this.animTimer == 1) {
                    if (this.gameState2 == 0) {
                        this.selection = this.mode;
                        this.getStage(3);
                        if (this.animTimer == 1) {
                            this.setText(this.getMessageText(5), null);
                        } else {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        }
                    }
                    if (this.stateFrame == 0) {
                        int i15 = 0;
                        GameSave gameSave2 = this;
                        // The flag image is created once and reused until a choice is made, which
                        // sets it to null.
                        if (this.flagImage == null) {
                            gameSave2.flagImage = Image.createImage(64, 48);
                        }
                        // draws the flag: blue field, white and red diagonals, white and red cross
                        Graphics graphics8;
                        (graphics8 = gameSave2.flagImage.getGraphics()).setColor(255);
                        graphics8.fillRect(0, 0, 64, 48);
                        graphics8.setColor(16777215);
                        // Each diagonal is drawn as eight adjacent one-pixel lines per side,
                        // giving a white band. The red lines that follow cover the three lines
                        // nearest each diagonal.
                        for (int i16 = 8; i16 > 0; i16--) {
                            graphics8.drawLine(0, i16, 64 - i16, 48);
                        }
                        for (int i17 = 0; i17 < 8; i17++) {
                            graphics8.drawLine(i17, 0, 64, 48 - i17);
                        }
                        for (int i18 = 8; i18 > 0; i18--) {
                            graphics8.drawLine(64 - i18, 0, 0, 48 - i18);
                        }
                        for (int i19 = 0; i19 < 8; i19++) {
                            graphics8.drawLine(64, i19, i19, 48);
                        }
                        graphics8.setColor(16711680);
                        for (int i20 = 3; i20 > 0; i20--) {
                            graphics8.drawLine(0, i20, 64 - i20, 48);
                        }
                        for (int i21 = 0; i21 < 3; i21++) {
                            graphics8.drawLine(i21, 0, 64, 48 - i21);
                        }
                        for (int i22 = 3; i22 > 0; i22--) {
                            graphics8.drawLine(64 - i22, 0, 0, 48 - i22);
                        }
                        for (int i23 = 0; i23 < 3; i23++) {
                            graphics8.drawLine(64, i23, i23, 48);
                        }
                        // The white cross is 12 and 16 pixels thick, and the red one inside it is
                        // 6 and 8. Both are centred on y 24 and x 32.
                        graphics8.setColor(16777215);
                        graphics8.fillRect(0, 18, 64, 12);
                        graphics8.fillRect(24, 0, 16, 48);
                        graphics8.setColor(16711680);
                        graphics8.fillRect(0, 21, 64, 6);
                        graphics8.fillRect(28, 0, 8, 48);
                        graphics8.setColor(16777215);
                        graphics8.drawRect(0, 0, 63, 47);
                        System.gc();
                        this.backgroundType = 1;
                        this.backgroundImage = this.flagImage;
                        this.imageHeight = 48;
                    }
                    if (this.gameState2 == 1) {
                        // Confirming stores the choice as the mode. State 16 then returns to the
                        // options menu and state 1 continues to state 2. Back is accepted only in
                        // state 16.
                        if ((this.keyState & 0x10) != 0) {
                            this.flagImage = null;
                            this.mode = (byte) this.selection;
                            this.setLevel(this.mode);
                            this.startLoader();
                            if (this.animTimer == 16) {
                                this.animTimerMax = 11;
                                this.findCacheSlot(2);
                            } else {
                                this.animTimerMax = 2;
                            }
                            this.unloadStage(3);
                            System.currentTimeMillis();
                        } else if ((this.keyState & 0x80) != 0 && this.animTimer == 16) {
                            this.flagImage = null;
                            this.animTimerMax = 11;
                            this.findCacheSlot(2);
                            this.unloadStage(3);
                        }
                    }
                } else if (this.animTimer == 17 || this.animTimer == 2 || this.animTimer == 18) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.setText(this.getMessageText(6), this.getMessageText(7));
                    }
                    Graphics graphics9 = this.screenGraphics;
                    this.menuResult = this.processMenuInput(this.loadTileFlags(3), 0, this.loadTileFlags(3).length);
                    // 0x90 covers both the 0x80 and the 0x10 keys. 0x80 answers no and 0x10
                    // answers yes. The next state depends on the caller: 17 goes to 9, 2 goes to
                    // 6, and 18 goes to 25.
                    if ((this.keyState & 0x90) != 0) {
                        if ((this.keyState & 0x80) != 0) {
                            this.confirmAnswer = 0;
                        } else {
                            this.confirmAnswer = 1;
                        }
                        if (this.animTimer == 17) {
                            this.animTimerMax = 9;
                        } else if (this.animTimer == 2) {
                            this.animTimerMax = 6;
                        } else {
                            this.animTimerMax = 25;
                        }
                        this.startLoader();
                    }
                } else if (this.animTimer == 8) {
                    // Menu resources are built one step per frame. Frames without a step just show
                    // the loading overlay.
                    if (this.byteFlagA == 1) {
                        if (this.stateFrame == 0) {
                            this.gameStartMode = -1;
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
                            this.gameStartMode = 0;
                        }
                        if (this.stateFrame == 9) {
                            this.glyphImage = this.loadTileImage(0, 0, 23);
                            this.bannerHeight = this.glyphImage.getHeight();
                        }
                        if (this.stateFrame == 10) {
                            // Releases the animation data so the menu runs with less memory. State
                            // 26 reads it back before play.
                            for (int i24 = 0; i24 < 7; i24++) {
                                this.animFrames[i24] = null;
                                this.animIndex2[i24] = null;
                            }
                        }
                        if (this.stateFrame == 11) {
                            this.byteFlagA = 0;
                            this.titleFrames = 0;
                            // After a finished game, a score above the lowest table entry goes to
                            // name entry (state 28). Otherwise the table is shown (state 13) with
                            // busy set.
                            if (this.forceEnd == 1) {
                                if (this.score > this.choiceScores[4]) {
                                    this.animTimerMax = 28;
                                } else {
                                    this.busy = true;
                                    this.animTimerMax = 13;
                                }
                            } else {
                                this.animTimerMax = 9;
                            }
                        }
                    }
                    this.overlayMode = 1;
                } else if (this.animTimer == 9) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.setText(this.getMessageText(5), null);
                    }
                    Graphics graphics10 = this.screenGraphics;
                    this.menuResult = this.processMenuInput(this.loadTileFlags(0), 0, this.loadTileFlags(0).length);
                    if (this.menuResult == 0) {
                        this.animTimerMax = 10;
                    } else if (this.menuResult == 1) {
                        this.animTimerMax = 12;
                    } else if (this.menuResult == 2) {
                        this.animTimerMax = 11;
                    } else if (this.menuResult == 4) {
                        // The two text arguments are filled for message 131086, the second from
                        // the MIDlet-Version application property.
                        textArgs[0] = new StringBuffer().append("Eragon");
                        textArgs[1] = new StringBuffer().append(new StringBuffer().append(this.midlet.getAppProperty("MIDlet-Version")).toString());
                        this.textId = 131086;
                        this.animTimerMax = 21;
                    } else if (this.menuResult == 5) {
                        this.animTimerMax = 14;
                        this.confirmTarget = -1;
                        this.textId = 6;
                    }
                } else if (this.animTimer == 10) {
                    // When noticeState is 1, a notice is shown first. Closing it raises
                    // noticeState to 2, so it appears only once.
                    if (this.noticeState == 1) {
                        this.textId = 131091;
                        this.animTimerMax = 21;
                    } else {
                        if (this.stateFrame == 0 && this.gameState2 == 0) {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        }
                        // without saved data the first menu entry is hidden
                        int i25 = 0;
                        if (this.saveData[0] == -1) {
                            i25++;
                        }
                        Graphics graphics11 = this.screenGraphics;
                        this.menuResult = this.processMenuInput(this.loadTileFlags(1), i25, this.loadTileFlags(1).length - i25);
                        if (this.menuResult == -1) {
                            this.animTimerMax = 9;
                        } else if (this.menuResult == 0) {
                            this.dataOffset = 1;
                            this.animTimerMax = 26;
                        } else if (this.menuResult == 1) {
                            // With saved data present, this choice asks for confirmation before
                            // state 26 runs. Without saved data it goes straight on.
                            if (this.saveData[0] == -1) {
                                this.animTimerMax = 26;
                                this.dataOffset = 0;
                            } else {
                                this.textId = 9;
                                this.animTimerMax = 14;
                                this.confirmTarget = 26;
                            }
                        } else if (this.menuResult == 2) {
                            this.busy = false;
                            this.animTimerMax = 13;
                        }
                    }
                } else if (this.animTimer == 26) {
                    this.gameStartMode = -1;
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
                        // Each has width times height frame bytes from spriteSizes, followed by
                        // two bytes per index entry. For example, sizes 10, 12, 5 read 120 bytes
                        // and then 10 bytes.
                        for (int i26 = 0; i26 < 7; i26++) {
                            InputStream openResource = this.openResource(new StringBuffer().append("D").append(i26 + 36).toString());
                            int i27 = this.spriteSizes[i26 * 3 + 1] * this.spriteSizes[i26 * 3];
                            this.animFrames[i26] = new byte[i27];
                            readBytes(openResource, this.animFrames[i26], 0, i27);
                            int i28 = this.spriteSizes[i26 * 3 + 2] << 1;
                            this.animIndex2[i26] = new byte[i28];
                            readBytes(openResource, this.animIndex2[i26], 0, i28);
                            closeQuietly(openResource);
                        }
                    } else {
                        // Arriving from confirmation state 14 means confirmTarget was reset to 1
                        // there, so dataOffset becomes 1 - 1 = 0 and a new game is started instead
                        // of loading.
                        if (this.previousState == 14) {
                            this.dataOffset = 1 - this.confirmTarget;
                        }
                        GameSave gameSave3 = this;
                        this.playerStats = new int[29];
                        gameSave3.rectB = new int[10];
                        gameSave3.rectA = new int[4];
                        gameSave3.boxH = new int[4];
                        gameSave3.playMode = -1;
                        // dataOffset 1 continues from the stored state. A new game is reset and
                        // saved at once, so saved data exists from the start.
                        if (this.dataOffset == 1) {
                            this.loadState();
                            this.findSavedLevel();
                            this.animTimerMax = 0;
                        } else {
                            this.resetState();
                            this.saveState();
                            this.animTimerMax = 0;
                        }
                    }
                    this.overlayMode = 1;
                } else if (this.animTimer == 27) {
                    this.overlayMode = 1;
                    if (this.stateFrame == 0) {
                        this.setText(null, null);
                        this.saveProgress = 0;
                    }
                    // updateLoading returns 0 once saving is done. The game arrays are then
                    // released and the menu resources are rebuilt in state 8.
                    if (this.updateLoading() == 0) {
                        GameSave gameSave4 = this;
                        this.playerStats = null;
                        gameSave4.rectB = null;
                        gameSave4.rectA = null;
                        gameSave4.boxH = null;
                        gameSave4.playMode = -1;
                        this.animTimerMax = 8;
                    }
                } else if (this.animTimer == 14 || this.animTimer == 15) {
                    if (this.stateFrame == 0) {
                        this.setText(this.getMessageText(6), this.getMessageText(7));
                    }
                    Graphics graphics12 = this.screenGraphics;
                    // The confirmation menu always offers one entry. A result of -1 cancels back
                    // to the state that opened it.
                    this.menuResult = this.processMenuInput(this.loadTileFlags(this.textId), 0, 1);
                    if (this.menuResult == -1) {
                        this.animTimerMax = this.previousState;
                    } else if (this.menuResult == 0) {
                        // confirmTarget -1 exits the application through state 29, and -2 returns
                        // to play. Any other value is the state to open next.
                        if (this.confirmTarget == -1) {
                            this.animTimerMax = 29;
                            exitRequest = -2;
                        } else if (this.confirmTarget == -2) {
                            this.animTimerMax = 0;
                            this.velocityX = 1;
                        } else {
                            this.animTimerMax = this.confirmTarget;
                        }
                        // confirmTarget is reset to 1 after every accepted confirmation. State 26
                        // depends on this value when it decides between a new game and loading.
                        this.confirmTarget = 1;
                    }
                } else if (this.animTimer == 11) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.setText(this.getMessageText(5), this.getMessageText(3));
                    }
                    Graphics graphics13 = this.screenGraphics;
                    this.menuResult = this.processMenuInput(this.loadTileFlags(2), 0, this.loadTileFlags(2).length);
                    if (this.menuResult == -1) {
                        this.animTimerMax = 9;
                    }
                    if (this.menuResult == 0) {
                        this.animTimerMax = 16;
                    }
                    if (this.menuResult == 1) {
                        this.animTimerMax = 17;
                    }
                } else if (this.animTimer == 13) {
                    int i29 = -1;
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        if (this.busy) {
                            this.setText(this.getMessageText(5), null);
                        } else {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        }
                        this.textId = 19;
                        this.textPage = 0;
                        this.listDirty = 1;
                    }
                    if (this.byteFlagA == 1) {
                        this.dialogStyle = -3;
                        this.layoutDialog(this.textId, 124, 118);
                    }
                    if (this.gameState2 == 1) {
                        // drawListItems returns the next page, or -1 after the last. Confirming on
                        // -1 leaves the list.
                        i29 = this.drawListItems(this.textPage);
                    }
                    if ((this.keyState & 0x10) != 0) {
                        if (i29 == -1) {
                            this.animTimerMax = 10;
                            this.textPage = 0;
                        } else {
                            this.textPage = i29;
                            this.listDirty = 1;
                        }
                    }
                    // Back works only when busy is false. busy is set when the list follows a
                    // finished game.
                    if ((this.keyState & 0x80) != 0 && !this.busy) {
                        this.animTimerMax = 10;
                        this.textPage = 0;
                    }
                } else if (this.animTimer == 28) {
                    // name entry for a new high score
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.setText(this.getMessageText(5), null);
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        textArgs[0] = new StringBuffer().append(this.score);
                        this.getStage(6);
                        // The name starts as three 'A' letters on every entry to this state.
                        for (int i30 = 0; i30 < 3; i30++) {
                            this.nameInput[i30] = 'A';
                        }
                    }
                    // A result of 0 means a letter changed, so the text is laid out again. A
                    // result of 1 means entry is finished.
                    this.menuResult = this.processTextInput(this.nameInput, 3);
                    if (this.menuResult == 0) {
                        this.byteFlagA = 1;
                    }
                    if (this.gameState2 != 2) {
                        this.drawPanel();
                        if (this.byteFlagA == 1) {
                            textArgs[1] = new StringBuffer().append(this.charBuf);
                            this.textId = 131093;
                            this.layoutDialog(this.textId, 124, 118);
                            this.dialogStyle = -3;
                        }
                        initFont(this.screenGraphics, 0, 0, 0);
                        initTextStyle(22, 0, 0, 0, 128, 0, 0);
                        layoutText(this.getMessageText(131094), 64, 66, 33, 0);
                        layoutText(this.getMessageText(131095), 64, 99, 33, 0);
                        // blinking underline below the edited letter
                        if ((this.stateFrame & 2) == 2) {
                            font = Font.getFont(0, 0, 0);
                            this.screenGraphics.setFont(font);
                            int stringWidth = font.stringWidth(textArgs[1].toString());
                            int stringWidth2;
                            int i31 = (stringWidth2 = font.stringWidth(textArgs[1].toString().substring(0, this.cursorIndex)))
                                    + (64 - (stringWidth >> 1));
                            this.screenGraphics.setColor(16711680);
                            this.screenGraphics.fillRect(i31 - 1, 99, font.stringWidth(textArgs[1].toString().substring(this.cursorIndex, this.cursorIndex + 1)) + 2, 2);
                        }
                        layoutText(this.getMessageText(20), 64, 121, 33, 0);
                    }
                    // High-score insertion. b is the first slot whose score is beaten. Entries b
                    // to 3 shift down one place and the last entry is dropped. For example, with
                    // scores 900, 700, 500, 300, 100 and a score of 600, b is 2: 500 moves to slot
                    // 3, 300 to slot 4, and 100 is lost. This state is reached only when the score
                    // beats choiceScores[4], so some slot is always found.
                    if (this.menuResult == 1) {
                        byte b = 0;
                        for (byte b2 = 0; b2 < 5; b2 = (byte) (b2 + 1)) {
                            if (this.score > this.choiceScores[b2]) {
                                b = b2;
                                break;
                            }
                        }
                        for (int i32 = 4; i32 != b; i32--) {
                            for (int i33 = 0; i33 < 3; i33++) {
                                this.highScoreNames[i32][i33] = this.highScoreNames[i32 - 1][i33];
                            }
                            this.choiceScores[i32] = this.choiceScores[i32 - 1];
                        }
                        for (int i34 = 0; i34 < 3; i34++) {
                            this.nameInput[i34] = this.charBuf[i34];
                            this.highScoreNames[b][i34] = this.nameInput[i34];
                        }
                        this.choiceScores[b] = this.score;
                        this.startLoader();
                        this.busy = true;
                        this.animTimerMax = 13;
                        this.unloadStage(6);
                    }
                } else if (this.animTimer == 12) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.setText(this.getMessageText(5), this.getMessageText(3));
                    }
                    this.menuResult = 0;
                    if (this.menuResult == -1) {
                        this.animTimerMax = 9;
                    } else if (this.menuResult == 1) {
                        this.textId = 262144;
                        this.animTimerMax = 21;
                    } else if (this.menuResult == 0) {
                        this.textId = 131083;
                        this.animTimerMax = 21;
                    }
                    if (this.menuResult == 2) {
                        this.textId = 327680;
                        this.animTimerMax = 21;
                    }
                } else if (this.animTimer == 25) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.setText(this.getMessageText(5), null);
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        this.gameStartMode = -1;
                    }
                    int i35 = 0;
                    // In playMode 3 the last pause-menu entry is not offered.
                    if (this.playMode == 3) {
                        i35++;
                    }
                    Graphics graphics14 = this.screenGraphics;
                    this.menuResult = this.processMenuInput(this.loadTileFlags(5), 0, this.loadTileFlags(5).length - i35);
                    // Result 0 resumes play. Results 2, 3 and 4 each go through confirmation state
                    // 15 with their own target: 27 leaves to the menu, -1 exits, and -2 returns to
                    // play.
                    if (this.menuResult == 0) {
                        this.animTimerMax = 0;
                        this.gameStartMode = 1;
                    }
                    if (this.menuResult == 1) {
                        this.animTimerMax = 18;
                    }
                    if (this.menuResult == 4) {
                        this.animTimerMax = 15;
                        this.confirmTarget = -2;
                        this.textId = 8;
                    } else if (this.menuResult == 2) {
                        this.animTimerMax = 15;
                        this.confirmTarget = 27;
                        this.textId = 7;
                    } else if (this.menuResult == 3) {
                        this.animTimerMax = 15;
                        this.confirmTarget = -1;
                        this.textId = 6;
                    }
                } else if (this.animTimer == 21 || this.animTimer == 22) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        if (this.textId == 262144 || this.textId == 327680 || this.textId == 131083 || this.textId == 131086) {
                            this.setText(this.getMessageText(5), this.getMessageText(3));
                        } else {
                            this.setText(this.getMessageText(5), null);
                        }
                        this.textPage = 0;
                        this.nextTextPage = 0;
                    }
                    if (this.byteFlagA == 1) {
                        this.layoutDialog(this.textId, 124, 118);
                    }
                    if ((this.keyState & 0x10) != 0) {
                        // nextTextPage 0 marks the last page. State 22 then returns to play, while
                        // state 21 returns to the state that opened it, or to the main menu for
                        // text 131083.
                        this.textPage = this.nextTextPage;
                        if (this.textPage != 0) {
                            this.byteFlagA = 1;
                        } else if (this.animTimer == 22) {
                            this.animTimerMax = 0;
                        } else {
                            this.animTimerMax = this.previousState;
                            if (this.textId == 131083) {
                                this.animTimerMax = 9;
                            }
                            if (this.noticeState == 1) {
                                this.noticeState++;
                                this.startLoader();
                            }
                        }
                    }
                    // Back leaves the text from any page. Texts 262144 and 327680 return to state
                    // 12, and 131083 and 131086 return to the main menu.
                    if ((this.keyState & 0x80) != 0) {
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        this.stateFrame = 0;
                        if (this.textId == 262144 || this.textId == 327680) {
                            this.animTimerMax = 12;
                        }
                        if (this.textId == 131083) {
                            this.animTimerMax = 9;
                        } else if (this.textId == 131086) {
                            this.animTimerMax = 9;
                        }
                    }
                } else if (this.animTimer == 23) {
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.dialogStyle = -4;
                        this.textPage = 0;
                        this.nextTextPage = 0;
                    }
                    if (this.byteFlagA == 1) {
                        this.layoutDialog(this.textId, 128, 35);
                        if (this.stateFrame == 0 && this.gameState2 == 0) {
                            int i36 = this.nextTextPage;
                        }
                        this.setText(this.getMessageText(5), this.getMessageText(4));
                    }
                    if ((this.keyState & 0x10) != 0) {
                        this.textPage = this.nextTextPage;
                        if (this.textPage != 0) {
                            this.byteFlagA = 1;
                        } else {
                            this.animTimerMax = 0;
                        }
                    }
                    if ((this.keyState & 0x80) != 0) {
                        this.textPage = 0;
                        this.nextTextPage = 0;
                        this.animTimerMax = 0;
                    }
                } else if (this.animTimer == 24) {
                    // playerStats[6] counts frames in this state and times the highlight below.
                    this.playerStats[6]++;
                    if (this.stateFrame == 0 && this.gameState2 == 0) {
                        this.dialogStyle = -2;
                        this.setText(this.getMessageText(5), null);
                        this.textPage = 0;
                        this.nextTextPage = 0;
                    }
                    if (this.byteFlagA == 1) {
                        this.layoutDialog(this.textId, 124, 118);
                    }
                    if (this.textId == 17) {
                        this.playerStats[5] = 0;
                        this.highlightIndex = -1;
                    }
                    // Finds the byteTableB row, of five rows with three bytes each, whose first
                    // byte matches gridY. A -1 in the third byte means only two items are shown.
                    // Three items start at x 32 and are drawn at 32, 64 and 96. Two items start at
                    // x 43 and are drawn at 43 and 75.
                    if (this.textId == 18) {
                        int i37 = 64;
                        int i38 = 3;
                        int i39 = 0;
                        while (i39 < 5) {
                            if (this.byteTableB[i39 * 3] != this.gridY) {
                                i39++;
                                continue;
                            }
                            if (this.byteTableB[i39 * 3 + 2] == -1) {
                                i38--;
                                i37 -= 21;
                            } else {
                                i37 -= 32;
                            }
                            break;
                        }
                        // cycles the highlight through the shown characters
                        if (this.playerStats[6] >= this.playerStats[5]) {
                            this.highlightIndex++;
                            if (this.highlightIndex >= 4) {
                                this.highlightIndex = 0;
                            }
                            if (this.highlightIndex < i38) {
                                if (this.highlightIndex == 0) {
                                    this.playerStats[9] = this.byteChunks[0][0];
                                } else {
                                    this.playerStats[9] = this.byteChunks[this.byteTableB[i39 * 3 + this.highlightIndex]][0];
                                }
                            } else {
                                this.playerStats[9] = 0;
                            }
                            byte b3 = this.animIndex2[0][(this.playerStats[9] << 1) + 1];
                            this.playerStats[5] = b3 << 1;
                            this.playerStats[6] = 0;
                        }
                        for (int i40 = 0; i40 < i38; i40++) {
                            int i41;
                            if (i40 == 0) {
                                i41 = 0;
                            } else {
                                i41 = this.byteTableB[i39 * 3 + i40];
                            }
                            int i42 = this.byteChunks[i41][8];
                            if (i40 == this.highlightIndex) {
                                Graphics graphics15 = this.screenGraphics;
                                Graphics graphics16 = this.bufferGraphics;
                                this.drawClippedSprite(i37, 85, 524294, graphics15);
                            } else {
                                Graphics graphics17 = this.screenGraphics;
                                Graphics graphics18 = this.bufferGraphics;
                                this.drawClippedSprite(i37, 85, 524293, graphics17);
                            }
                            Graphics graphics19 = this.screenGraphics;
                            Graphics graphics20 = this.bufferGraphics;
                            this.drawClippedSprite(i37, 85, i42 + 720904, graphics19);
                            i37 += 32;
                        }
                    }
                    if ((this.keyState & 0x10) != 0) {
                        this.textPage = this.nextTextPage;
                        if (this.textPage != 0) {
                            this.byteFlagA = 1;
                        } else {
                            this.animTimerMax = 0;
                        }
                    }
                }
                this.paintFrame();
                // switch to the requested state
                if (this.gameState2 == 2) {
                    this.previousState = this.animTimer;
                    this.animTimer = this.animTimerMax;
                    this.stateFrame = -1;
                    this.gameState2 = 0;
                    this.backgroundType = 0;
                    this.backgroundImage = null;
                    this.dialogStyle = -1;
                }
                this.stateFrame++;
                // In play, drawing is clipped to 140 pixels so the softkey bar is kept. The menu
                // background and softkey labels are dropped, and keys pressed in the menu are
                // cleared.
                if (this.animTimer == 0) {
                    this.screenGraphics.setClip(0, 0, 128, 140);
                    this.setClipRegion(0, 0, 128, 140);
                    GameSave gameSave5 = this;
                    this.backgroundImage = null;
                    System.gc();
                    this.setText(null, null);
                    this.stateFrame = 0;
                    this.listDirty = 1;
                    this.resetKeys();
                } else if (this.animTimerMax != this.animTimer) {
                    if (this.animTimer < this.cursorStops.length) {
                        this.cursorStops[this.animTimer] = this.selection;
                    }
                    if (this.gameState2 != 2) {
                        this.gameState2 = 2;
                        this.stateFrame = 0;
                    }
                } else if (this.selection != this.lastChoiceDrawn) {
                    this.lastChoiceDrawn = this.selection;
                    this.byteFlagA = 1;
                }
            }
            if (this.overlayMode != 0) {
                this.setText(null, null);
                initFont(this.screenGraphics, 0, 0, 0);
                int i43 = 160;
                if (this.overlayMode == 1 || this.overlayMode == 3) {
                    this.screenGraphics.setClip(0, 0, 128, 160);
                    this.screenGraphics.setColor(0);
                    this.screenGraphics.fillRect(0, 0, 128, 160);
                    initTextStyle(22, 12105950, 3223920, 0, 128, 0, 0);
                }
                // Mode 2 keeps the scene above the softkey bar and clears the screen only when a
                // full repaint was asked for.
                if (this.overlayMode == 2) {
                    if (this.fullRepaint) {
                        this.screenGraphics.setClip(0, 0, 128, 160);
                        this.screenGraphics.setColor(0);
                        this.screenGraphics.fillRect(0, 0, 128, 160);
                    }
                    i43 = 140;
                    initTextStyle(22, 16777215, 0, 0, 128, 0, 0);
                }
                // Text is anchored at its bottom left, 3 pixels above the lower edge: y 157 on a
                // full screen, or 137 above the softkey bar. The progress frame changes every
                // paint through counter.
                int i44 = i43 - 3;
                textArgs[0] = this.progressFrames[this.counter % this.progressFrames.length];
                layoutText(this.getMessageText(9), 3, i44, 36, 1);
            }
        }
        // softkey labels
        if (this.softkeyRepaint == 1 && this.overlayMode == 0) {
            this.softkeyRepaint = 0;
            if (this.textBuffer != null || this.wordBuffer != null) {
                this.screenGraphics.setClip(0, 140, 128, 20);
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 140, 128, 20);
                this.screenGraphics.setColor(0);
                font = Font.getFont(0, 0, 8);
                this.screenGraphics.setFont(font);
                if (this.textBuffer != null) {
                    this.screenGraphics.drawString(charsToString(this.textBuffer), 126, 142, 24);
                }
                if (this.wordBuffer != null) {
                    this.screenGraphics.drawString(charsToString(this.wordBuffer), 2, 142, 20);
                }
            } else if (this.playMode == 3) {
                this.screenGraphics.setClip(0, 140, 128, 20);
                this.screenGraphics.setColor(-1);
                this.screenGraphics.fillRect(0, 140, 128, 20);
            }
        }
        // The Graphics passed to paint is valid only during this call, so references to it are not
        // kept.
        this.screenGraphics = null;
        this.bufferGraphics = null;
        // counter is 0 only on the first paint, which several branches test, and it also drives
        // the progress animation.
        this.counter++;
        this.fullRepaint = false;
    }
}
