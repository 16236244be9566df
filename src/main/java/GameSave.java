import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The game's main canvas; it also runs as the game thread.
public final class GameSave extends Canvas implements Runnable {
   
    private boolean paused = false;

    private boolean[] flags;

    /**
     * This field and the other static fields below are shared by every instance. Their
     * initializers run once, when the class loads, so creating a new canvas does not reset them.
     */
    private static long frameTime = 0L;

    private static int counter2;

    private static int delayCounter;

    private static boolean running = true;

    /**
     * Static, and separate from the instance field paused; setting one leaves the other unchanged.
     */
    private static boolean paused2 = false;

    private static boolean ready = false;

    private int frameCounter = 0;

    /**
     * Both text buffers start null and have no storage until assigned.
     */
    private char[] textBuffer = null;

    private char[] wordBuffer = null;

    private int cursor2 = 0;

    private Graphics screenGraphics;

    private Graphics bufferGraphics;

    private int clipOffset = 0;

    private int clipY2 = 0;

    /**
     * Package-private, like mode, colorIndex, choiceScores, highScoreNames and boardCells, so
     * other classes in the same package can read and write it directly. It starts at 1.
     */
    int level = 1;

    private int baseY = 0;

    private MidiPlayer scene = null;

    /**
     * Starts at -1, which is not a valid array index.
     */
    private static int currentMenu = -1;

    private static boolean cueActive = false;

    private static Font font;

    private static int cursorRow;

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

    /**
     * Both character tables hold 64 entries and are allocated once, at class load.
     */
    private static char[] charTable = new char[64];

    private static char[] charTableB = new char[64];

    private int gameTime;

    private int keyWrite;

    private int keysState;

    private int keyRead;

    private int[] pressBuf;

    private int[] releaseBuf;

    private int inputKeys;

    private int keysPrev;

    private int keyState;

    private int animTimer;

    private int animSpeed;

    private int[] activeFrames;

    private boolean queueKeys = false;

    /**
     * Fixed capacity of ten entries; queueHead starts at the first slot.
     */
    private int[] eventQueue = new int[10];

    private int queueHead = 0;

    private boolean clearPending = false;

    private Random random;

    private int[] defaultOptions;

    private int[] enemyY;

    private int[] enemyState;

    /**
     * Twelve byte entries, two of them -1, so readers get signed values.
     */
    private byte[] enemyFrameSeq = { 6, 7, 5, 8, 8, -1, 9, 10, 10, 11, -1, 12 };

    /**
     * Thirty entries: twenty-nine of 3 followed by a single 21, summing to 108.
     */
    private int[] enemyDelays = { 
        3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 
        3, 3, 3, 3, 3, 21 };

    private int[][] enemySprites;

    /**
     * Five entries, all zero until assigned.
     */
    private int[] bonus = new int[5];

    private byte[] offsetBase;

    private byte[] frameData;

    private byte[] cellData;

    private int[][] frameCounts;

    private int[] animOffsets;

    private int[] colFlags;

    private int[][] attackFrames;

    private int[][] choiceTables;

    private byte[] animTimes;

    private byte[] animFrames2;

    private byte[] animOffsets2;

    private byte[] animFlags;

    private byte[] enemyTypes;

    private byte[] objectBytes;

    private byte[] animIndex;

    private byte[][] levelRows;

    private int[][] hitboxes;

    private byte[] cellFlags;

    private int[] eventTable;

    private byte[] monsterData;

    private byte[] itemCodes;

    private byte[] itemFlags;

    private int[] frameTable;

    private byte[][] animFrames;

    private byte[][] animIndex2;

    private int[] intTable;

    private byte[] byteTableA;

    private int[] expTable;

    private byte[][] byteChunks;

    private byte[] byteTableB;

    private byte[][] animTable;

    private int[] bonusTable;

    private byte[] byteTableC;

    private byte byteValue;

    private int[] directions;

    private Image bgImage;

    private Image gcImage;

    private Image imageC;

    private long startTime;

    private int animTimer2;

    private int animTimerMax;

    private int counterC;

    private byte byteFlagA;

    byte mode;

    private int positionX;

    private int introTimer;

    private int damageAcc;

    private int fallback;

    private boolean busy;

    private byte byteState;

    private int cursor;

    private int lastChoiceDrawn;

    private int health;

    private Image backgroundImage;

    private int imageHeight;

    private int[] cursorStops;

    private int cursorPos;

    private int menuCursor;

    private int kills;

    private int bestScore;

    private int[] comboTable;

    private int columnIndex;

    private char[] charBuf;

    private int hitCount2;

    private int lastKey2;

    private int[] hitTable;

    private boolean cheatsEnabled;

    private boolean bonusActive;

    private int animFrame;

    private Image glyphImage;

    private char[] charBuf2;

    int[] choiceScores;

    char[][] highScoreNames;

    private char[][] charLines;

    private int lineCount;

    private String[] menuNames;

    private Image imageF;

    private int hitCount;

    private int loadStep;

    private int initDone;

    private int lastKey;

    private int cellX;

    private int cameraMode;

    private int currentLevel;

    private int cellH;

    private int actionTaken;

    private int bonusCount;

    private int bossTimer;

    private int gridY;

    private int activeCount;

    private int gridH;

    private int frameIndex;

    private int roundIndex;

    private int cellX2;

    private int currentLevelRow;

    private int mapMode;

    private int bannerHeight;

    private int currentIndex;

    private int healthCount;

    private Image combinedImage;

    private Image backgroundImage2;

    private int layerCount;

    private int backgroundMode;

    private int menuCount;

    private int maxCameraX;

    private int horizon;

    private int imageHeight2;

    private int levelComplete;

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

    private int[] rectA;

    private int[] rectB;

    private int[] boxH;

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

    private int menuSelection;

    private int menuScroll;

    private int[] fightCounters;

    private int difficulty;

    private int lives;

    private int counter;

    private int nextState;

    private int frameDelay;

    private int doorState;

    byte colorIndex;

    private byte bonusFlag;

    private int score;

    private int baseScore;

    private int frameParity;

    private int forceEnd;

    private int hitHalfW;

    private int hitHalfH;

    private int hitW;

    private int hitH;

    private int pendingLoad;

    byte[] boardCells;

    private int dataOffset;

    private int animTick;

    private int animSpeed2;

    private int cameraSpeed;

    private int dataMax;

    private long cueUntil;

    private int cueTimer;

    private StringBuffer[] dataNames;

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

    private byte byteCode;

    private byte[] byteArray;

    /**
     * The brackets after the name add a third dimension, so the declared type is char[][][].
     */
    private char[][] cache[];

    private int charCount;

    private char[] charSeqA;

    private char[] charSeqB;

    private int[][] intTableF;

    private gladiator midlet;

    private String stringName;

    private boolean finished;


    /**
     * Blocks the calling thread for the given number of milliseconds; zero returns almost at once.
     */
    private static void pause(final int pause) {
        // Thread.sleep's exceptions are all swallowed. An interrupt only cuts the sleep short, and
        // a negative argument makes Thread.sleep throw IllegalArgumentException, so the method
        // returns without sleeping. Either way the caller gets no signal.
        try {
            Thread.sleep(pause);
        }
        catch (Exception ex) {}
    }
}
