import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also runs as a Runnable; update() only acts while clipOffset equals GAME_POLL and
 * does nothing once finished is set.
 */
public final class GameSave extends Canvas implements Runnable {
   private static final int GAME_POLL = 7;

   private int clipOffset = 0;
   int level = 1;
   /**
    * Static, so the menu value is shared by every instance; -2 is written whenever a playing cue
    * is stopped.
    */
   private static int currentMenu = -1;
   private static boolean cueActive = false;
   private int gameState;
   private boolean queueDirty = false;
   /**
    * Holds at most 10 pending key codes; queueHead counts the filled slots, and access is guarded
    * by locking this array.
    */
   private int[] eventQueue = new int[10];
   private int queueHead = 0;
   private byte[] offsetBase;
   private byte[] frameData;
   private byte[] cellData;
   private int[][] choiceNameInd;
   private int[] choiceFrameInd;
   private int[] choiceFrameFlags;
   private int[][] choiceStats;
   private int[][] choiceChances;
   private byte[] animFrames;
   private byte[] animFrames2;
   private byte[] animOffsets2;
   private byte[] animFlags;
   private byte[] highSprites;
   private byte[] stepSizes;
   private byte[] animIndex;
   private byte[][] choiceSequences;
   private int[][] collRect;
   private byte[] stateFlags;
   private int[] intBuffer;
   private byte[] itemBytes;
   private byte[] levelBytes;
   private byte[] slotBytes;
   private int[] scoreTable;
   private byte[][] primaryRows;
   private byte[][] secondaryRows;
   private int[] intTable;
   private byte[] byteTableA;
   private int[] expTable;
   private byte[][] byteChunks;
   private byte[] byteTableB;
   private byte[][] animTable;
   private int[] bonusTable;
   private byte[] sequenceOrder;
   private int[] directionMap;
   private int stepDelay;
   private int stepLimit;
   private byte characterChoice;
   byte mode;
   private int cursor;
   private int battleTimer;
   private int kills;
   private int targetCount;
   private byte prevAppState;
   private int loopEndTime;
   private int lastFrame;
   private int frameMax;
   private int selectedSprite;
   private int actualTime;
   private int gameTime;
   private int tickAccumulator;
   private boolean specCode;
   private boolean resumeMode;
   private int maxTime;
   int[] data;
   private char[][] nameSyllables;
   private int nameIndex;
   private String[] supportPrefixes;
   private Image logoImage;
   private int tileOffset;
   private int frameTimer;
   private int pendingIndex;
   private int[] bounceOffsets;
   private int[] scratchPair;
   private int[] slotValues;
   private int speedFactor;
   private int musicTimer;
   private int appState;
   private int cameraSpeed;
   private int dataMax;
   /**
    * Millisecond deadline for the current cue: -1 at start, 0 when cleared, and only a positive
    * value is treated as a live deadline.
    */
   private long cueUntil;
   private int cueTimer;
   private StringBuffer[] dotStrings;
   private int queuedTrack;
   private int queuedPlayTime;
   private char[] charSeqB;
   private gladiator midlet;
   private String supportUrl;
   private boolean finished;

    GameSave(gladiator midlet) {
        offsetBase = new byte[]{0, 8, 18};
        frameData = new byte[30];
        cellData = new byte[44];
        choiceNameInd = new int[][]{
                {1, 2, 3}, {5}, {5}, {11, 10}, {9}, {9}, {6, 7}, {16}, {16, 10}, {12, 13},
                {12, 13, 14}};
        // Index 10 holds -1, unlike the other entries, which are all 0 or above.
        choiceFrameInd = new int[]{0, 0, 1, 0, 1, 1, 2, 0, 3, 0, -1, 0};
        choiceFrameFlags = new int[]{0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0};
        choiceStats = new int[][]{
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
        // Built here but not kept
        int[][] choiceCollFlags = new int[][]{
                {0, 393216, 851969, 0},
                {1, 393218, 851970, 1},
                {2, 393218, 851971, 2},
                {3, 393217, 851974, 3},
                {3, 393216, 851975, 4},
                {4, 393218, 851972, 5},
                {5, 393218, 851973, 6},
                {6, 393216, 851976, 7},
                {6, 393217, 851977, 8},
                {7, 393217, 851978, 9},
                {8, 393217, 851979, 10},
                {9, 393217, 851980, 11}
        };
        // Row 0 is empty, so code reading it must handle a zero-length row.
        choiceChances = new int[][]{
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
        animFrames = new byte[24];
        animFrames2 = new byte[72];
        animOffsets2 = new byte[120];
        animFlags = new byte[120];
        highSprites = new byte[]{14, 13, 12};
        stepSizes = new byte[]{2, 5, 9};
        animIndex = new byte[33];
        choiceSequences = new byte[][]{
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
        collRect = new int[][]{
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
        stateFlags = new byte[16];
        intBuffer = new int[128];
        itemBytes = new byte[24];
        levelBytes = new byte[15];
        slotBytes = new byte[11];
        scoreTable = new int[21];
        primaryRows = new byte[7][];
        secondaryRows = new byte[7][];
        intTable = new int[27];
        byteTableA = new byte[56];
        expTable = new int[33];
        byteChunks = new byte[13][10];
        byteTableB = new byte[15];
        animTable = new byte[15][9];
        bonusTable = new int[21];
        sequenceOrder = new byte[]{1, 3, 6, 2, 5, 0};
        directionMap = new int[]{1, -1, 2, 3, 0};
        stepDelay = 4;
        stepLimit = 4;
        characterChoice = 0;
        mode = 0;
        cursor = 0;
        battleTimer = 0;
        kills = 0;
        targetCount = 0;
        prevAppState = 0;
        loopEndTime = 0;
        lastFrame = 0;
        frameMax = 0;
        selectedSprite = -1;
        actualTime = 0;
        gameTime = 0;
        tickAccumulator = 0;
        specCode = false;
        resumeMode = false;
        maxTime = 0;
        nameSyllables = new char[][]{{'E', 'R', 'A'}, {'A', 'R', 'Y'}, {'D', 'U', 'R'}, {'B', 'R', 'O'}, {'M', 'U', 'R'}};
        nameIndex = -1;
        // One prefix per language in a fixed order; the lookup index must stay below 5.
        supportPrefixes = new String[]{"For support visit ", "Pour le soutien visiter ", "F~r Hilfe, besuche ", "Para ayuda visita ",
                "Per aiuto visita "};
        logoImage = null;
        tileOffset = 0;
        frameTimer = 0;
        pendingIndex = -1;
        bounceOffsets = new int[]{0, 0, 1, 1, 2, 4, 5, 7, 8, 5, 4, 4, 2, 1};
        scratchPair = new int[2];
        slotValues = new int[6];
        speedFactor = 1;
        musicTimer = 0;
        appState = 0;
        // -1 means no cue is requested.
        cameraSpeed = -1;
        // Id of the cue last started, or -1 when none is playing; comparing it with cameraSpeed
        // detects a changed request.
        dataMax = -1;
        cueUntil = -1L;
        cueTimer = 0;
        // The index equals the dot count, 0 to 3.
        dotStrings = new StringBuffer[]{new StringBuffer(""), new StringBuffer("."), new StringBuffer(".."),
                new StringBuffer("...")};
        queuedTrack = 0;
        queuedPlayTime = 0;
        charSeqB = new char[300];
        supportUrl = null;
        finished = false;

        setFullScreenMode(true);
        this.midlet = midlet;

        // Optional settings from the application descriptor
        String specCodeProperty;
        // getAppProperty returns null when the key is absent, leaving the default; only the exact,
        // case-sensitive "true" turns specCode on.
        if ((specCodeProperty = midlet.getAppProperty("Spec-Code")) != null) {
            specCode = specCodeProperty.equals("true");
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

        switch ( clipOffset )
        {
            case GAME_POLL:
                // The timed cue has run out
                if (cueUntil > 0 && System.currentTimeMillis() > cueUntil  ) {
                    cueUntil = 0;
                    cameraSpeed = -1;
                }

                // While cueTimer counts down, any playing cue is stopped each poll and dataMax is
                // reset, so a later request starts afresh.
                if ( cueTimer > 0 ) {
                    if(cueActive) {
                        cueActive = false;
                        currentMenu = -2;
                    }
                    dataMax =  -1;
                    --cueTimer;
                    // At level 0 the countdown is not waited out; the timer, deadline and request
                    // are all cleared at once.
                    if (level==0) {
                        cueUntil = 0;
                        cameraSpeed = -1;
                        cueTimer = 0;
                    }
                }
                else if ( cameraSpeed != -1 &&
                        level ==1 &&
                        (appState == 0 || appState == 2)) {
                    // Start the requested cue only when it is not already playing
                    if (!cueActive ||  dataMax != cameraSpeed) {
                        if (level == 1) {
                            currentMenu = cameraSpeed;
                        }
                        cueActive = true;
                        dataMax = cameraSpeed;
                        // Cues 2 and 3 end on their own: one started at time t expires on the
                        // first poll after t + 4500 ms.
                        if ( cameraSpeed == 2 ||
                                cameraSpeed == 3 )
                            cueUntil = System.currentTimeMillis() + 4500;
                    }

                }
                else {
                    // No cue is allowed now, so stop any playing one and forget which id it was.
                    if(cueActive) {
                        cueActive = false;
                        currentMenu = -2;
                    }
                    dataMax = -1;
                }


                if ( queueDirty )
                {
                    // The flag is cleared before taking the lock; key releases queued during the
                    // flush are handled on a later poll.
                    queueDirty = false ;
                    synchronized ( eventQueue ) {
                        for (int i = 0; i < queueHead; ++i) {
                            releaseKeyBit((eventQueue[i]));
                        }
                        // Resetting the count empties the queue without clearing the array.
                        queueHead = 0;
                    }
                    break;
                }

                break;
        }
    }
}
