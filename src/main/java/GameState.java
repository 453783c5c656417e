import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.samsung.util.AudioClip;

/**
 * The game's canvas and main loop, and the static state every other class reads and writes. Each
 * frame a pending screen change (GameHelper.setScreen) runs the old screen's handler with phase 3
 * and the new one with phase 0; then the screen's handler runs phase 1 (update) and, from paint,
 * phase 2 (draw). Positions are 12-bit fixed point (4096 per pixel) and times are in ms.
 */
public final class GameState extends Canvas implements Runnable {

    /** The character that formatText fills with its next value. */
    private static final char TEMPLATE_MARK = '%';

    static String aboutText;
    static int achievementFlags;
    static int activeColorCount;
    static int[] activeColors = {0, 1, 2, 3, 4, 5, 6};
    static int activeEffect = -1;
    static int[] activeItems = new int[4];
    static int activeSlot;
    static int aimAngle;
    static boolean aimLocked;
    static int aimPointCount;
    static int[] aimPointsX = new int[4];
    static int[] aimPointsY = new int[4];
    static int airTime;
    static SpriteFont arrowSprite;
    static SpriteFont[] auxSprites = new SpriteFont[0];
    static Image backBuffer;
    static Graphics backGraphics;
    static boolean backgroundDrawn;
    static int backgroundId = -1;
    static byte[] ballSprites = {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    static int[] barLevels = {0, 1024, 2048, 3072, 4096};
    static int[] barThresholds = {1024, 2048, 3072};
    static boolean beamActive;
    static int beamAngle;
    static int beamDuration;
    static int beamGrowth;
    static int beamLength;
    static int beamPos;
    static int beamReach;
    static int beamTarget;
    static int beamWindow;
    static int bestChain;
    static int bestCleared;
    static int bestScore;
    static int bestShotScore;
    static int bestStreak;
    static int[] bestTimes;
    static boolean bgmSelected;
    static int bigComboCount;
    static int blastRadius;
    static int boardFill;
    static int bombTimer;
    static boolean bonusActive;
    static int bonusChance;
    static int bonusCount;
    static int bonusDelay;
    static boolean[] bonusFlags = new boolean[2];
    static int[] bonusMenuItems = {39, 52};
    static boolean bonusPending;
    static boolean bonusRace;
    static Actor bonusTarget;
    static int bonusTimer;
    static boolean boostActive;
    static int boostCount;
    static int bossDistance;
    static int bossEvent;
    static int bossPhase;
    static int bossSpeed;
    static int bossStart;
    static int bossTarget;
    static boolean bounced;
    static int[] bouncePoint = new int[2];
    static int burstCount;
    static int burstsDone;
    static Image[] cachedImages = new Image[9];
    static int candidateCount;
    static int[] candidates = new int[8];
    static int[] challengeMenuItems = {63, 64, 65, 66};
    static boolean[] channelFlags = new boolean[2];
    static int clearedCount;
    static int clearTarget;
    static int clearTimer;
    static long clockNow;
    static long clockStart;
    static int[] closestPoint = new int[2];
    static int coinCount;
    static int collectCount;
    static boolean colorFilter;
    static int comboCount;
    static int comboFlashDuration;
    static int comboFlashTimer;
    static int comboThreshold = 5;
    static int comboTimer;
    static InputStream connection;
    static int connectionBytes;
    static boolean contentDrawn;
    static int countdown;
    static boolean countdownActive;
    static int crashCount;
    static int crashTotal;
    static AudioClip currentClip;
    static int[] currentMenu;
    static int currentMusic = -1;
    static int currentPack = -1;
    static int currentScreen;
    static int[] currentSettings;
    static int currentWorld;
    static Actor cursorActor;
    static int[] curveSlopes = new int[7];
    static boolean dangerBlink;
    static int dangerPos;
    static int[][] demoKeys = {{0, 1 << 17}, {0, 1 << 17}, {0, 1 << 15}, {0, 1 << 16}, {0}};
    static int demoStep = -1;
    static int dialogAnswer;
    static boolean dialogClosed;
    static int dialogId;
    static int dialogPage;
    static String dialogText;
    static int[][] difficultyCurves = {{81920, 2048, 61440, 12288, 2048, 1024, 400}, {163840, 2048, 102400, 20480, 3072, 2048, 800}, {81920, 2048, 61440, 12288, 2048, 1024, 400}, {163840, 2048, 102400, 20480, 3072, 2048, 800}, {81920, 2048, 61440, 12288, 2048, 1024, 400}, {163840, 2048, 102400, 20480, 3072, 2048, 800}, {81920, 2048, 61440, 12288, 2048, 1024, 400}, {163840, 2048, 102400, 20480, 3072, 2048, 800}};
    static int[] difficultyParams = new int[7];
    static int displayedScore;
    static int doubleScoreTimer;
    static int drawnGauge;
    static int[] drawnLevels = new int[5];
    static int drawnMeter;
    static int drawnProgress;
    static int drawnTime;
    static boolean drawPass;
    static int dropChance;
    static int[] effectCounters = new int[4];
    static boolean effectDone;
    static int effectState;
    static int effectStep;
    static int effectTime;
    static int elapsedTime;
    static int endurance;
    static int enduranceRank = -1;
    static int[] equipMenuItems = {225, 226, 227};
    static int equipSlot;
    static int eventFlags;
    static int eventIcon;
    static boolean eventRunning;
    static int eventSlot;
    static int eventStage;
    static int eventText;
    static int eventTimer;
    static int extraBalls;
    static int[] extrasMenuItems = {19, 22};
    static boolean fastForward;
    static int fillLevel;
    static Actor finishActor;
    static boolean fireTrail;
    static int fixedPathPos;
    static boolean footerDrawn;
    static int frameCount;
    static int frameTime;
    static boolean frozen;
    static int gameMode;
    static boolean gameOver;
    static boolean gameReady;
    static int gaugePulse;
    static int gaugeValue;
    static boolean hasRemaining;
    static int heldCount;
    static int[] heldItems = new int[4];
    static int heldKeys;
    static int heldSlot;
    static int[] helpMenu = {44, 39, 52};
    static int[] helpMenuItems = {44, 39, 52};
    static int[] helpPageCounts = {5, 12, 4};
    static int[] highScores;
    static int holdTime;
    static int holeCount;
    static int[] holeX = new int[1];
    static int[] holeY = new int[1];
    static boolean inMenuMode;
    static int introStep;
    static int itemCooldown;
    static boolean itemGranted;
    // Items: amount (the shot type 9-13 that items 11 and 19-22 load), icon frame, name text, unlock level.
    static int[][] itemTable = {{3, 0, 178, -1}, {3, 1, 180, -1}, {3, 2, 182, -1}, {3, 3, 184, -1}, {3, 4, 186, -1}, {3, 5, 188, -1}, {3, 6, 190, -1}, {3, 7, 192, -1}, {3, 8, 194, 1}, {3, 9, 196, 1}, {3, 10, 198, 1}, {13, 11, 200, 1}, {3, 12, 202, 2}, {3, 13, 204, 2}, {3, 14, 206, 2}, {3, 15, 208, 2}, {3, 16, 210, 3}, {3, 17, 212, 3}, {3, 18, 214, 3}, {9, 19, 216, 3}, {10, 20, 218, 4}, {11, 21, 220, 4}, {12, 22, 178, 4}};
    static int[] itemThresholds = {1365, 2730, 4096};
    static int[][] itemWeights = {{1, 1, 1}, {1, 1, 1}, {1, 1, 1}, {1, 1, 1}};
    static int jumpCount;
    static int keepChance;
    static int[] keyPressTimes = new int[20];
    static int keysPressed;
    static int lapIndex;
    static int lastTip;
    static long lastBurstTime;
    static byte[] lastChunk;
    static int lastColor;
    static int lastPos;
    static int leaderIndex;
    static int leftSoftkey;
    static boolean levelCleared;
    static int levelDataStart;
    static boolean levelFailed;
    static int[] levelMenuItems = {53, 54, 51};
    static int[][] levelOffsets;
    static boolean levelWon;
    static boolean lifeWarning;
    static int lifeWarningTimer;
    static int listCount;
    static int listHighlight = -1;
    static int[] listItems = new int[120];
    static boolean listScrolled;
    static int listSelected;
    static boolean listShifted;
    static int listTop;
    static int listVisible;
    static int loadCounter;
    static int loadedAuxSprites;
    static int loadedExtraSprites;
    static int loadedSprites;
    static boolean loadingActive;
    static boolean loadingDone;
    static int loadingTextId;
    static int loadMode;
    static int loadStep;
    static int loadStepCount;
    static boolean lowDetail;
    static int lowMemoryMode;
    static int[] mainMenuItems = {15, 18, 24, 46, 23, 20, 21, 26, 25};
    static int[] mapLinks = {-1, 1, -1, -1, 0, 2, -1, -1, 1, -1, 3, -1, 4, -1, -1, 2, -1, 3, -1, -1};
    static int markSpawnTimer;
    static int markTimer;
    static int matchCount = 3;
    static int maxAirTime;
    static int maxSpeed;
    static int menuCount = 2;
    static long menuEnterTime;
    static int menuHover = -1;
    static int menuIndex;
    static int menuParam;
    static int[] menuPositions = {20, 130, 50, 100, 80, 120, 100, 80, 64, 45};
    static int[] menuSelections = new int[13];
    static int menuTitle;
    static boolean messageActive;
    static boolean messageFinished;
    static int meterValue;
    static int missCount;
    static int[] modesMenuItems = {264, 266};
    static int multiplier;
    static int multiplierLevel;
    static boolean multiplierPending;
    static int multiplierShots;
    static int[] multiplierTable = {1, 2, 3, 4};
    static int nextColorIndex;
    static int[] nextColors = new int[2];
    static int nextLoadMode;
    static int nextScreen = -1;
    static int nodeCount = 5;
    static SpriteFont numberFont;
    static int objectiveCount;
    static int objectiveItem;
    static int objectiveTarget;
    static int offsetX;
    static int offsetY;
    static int[] optionsMenu = {34, 36};
    static int[] optionsMenuItems = {34, 36, 38, 39, 31};
    static SpriteFont overlayFont;
    static int paintColor;
    static int parTime;
    static int[] pathCheckpoints;
    static int pathEnd;
    static int pathEndWithoutRamps;
    static int[] pathFlags;
    static int pathLength;
    static SpriteFont pathSprites;
    static int[] pathX;
    static int[] pathY;
    static boolean paused;
    static int[] pauseMenu = {47, 23, 20, 49, 18, 48, 25};
    static int pendingEvent = -1;
    static int pickupCount;
    static boolean pierceActive;
    static boolean playerFinished;
    static int playerIndex = -1;
    static int startShooter;
    static boolean powerActive;
    static boolean powerShot;
    static int pressedKeys;
    static int previousScreen;
    static int previousSelected;
    static int profileIndex;
    static int[] profileMenuItems = {57, 58, 59, 60};
    static int progress;
    static int progressPerLevel;
    static int progressPoints;
    static Image promoImage;
    static int pushDistance;
    static int queuedTime;
    static boolean raceActive;
    static int raceBonus;
    static long raceClock;
    static int raceCombo;
    static int raceDistance;
    static int raceFrame;
    static boolean raceOver;
    static int[] shooterAngles;
    static int raceScore;
    static boolean raceStarted;
    static int raceTicks;
    static int raceTime;
    static int raceTimer;
    static int rampPoints;
    static Random random;
    static int recolorFrom;
    static int recolorTarget;
    static int recolorTo;
    static boolean redraw;
    static boolean redrawCursor;
    static boolean redrawOverlay;
    static int releasedKeys;
    static int reloadTime = 300;
    static int reloadTimer;
    static int[] remainingCounts = new int[23];
    static int removedCount;
    static int renderMode;
    static int repeatedKeys;
    static int requestedAuxSprites;
    static int requestedExtraSprites;
    static int requestedScreen;
    static byte[] resourceTable;
    static int resultBalls;
    static int resultPage;
    static int resultRow;
    static int resultTotal;
    static boolean resumed;
    static int rightSoftkey;
    static boolean rowArrived;
    static int runLength;
    static int running;
    static byte[] saveData = new byte[3040];
    static int shownTipsHigh;
    static int shownTips;
    static int savedLevel;
    static boolean saveMissing;
    static int saveOffset;
    static int sceneId;
    static int scenePhase;
    static int score;
    static int scoreBlink;
    static int scoreBonusTimer;
    static int scoreSlot;
    static int scratch;
    static int scratchValue;
    static boolean screenChanged;
    static Graphics screenGraphics;
    static int screenTime;
    static boolean scrollForward;
    static int scrollPos;
    static int scrollTarget;
    static int selectedCharacter;
    static int selectedLevel;
    static int selectedWorld;
    static int shakeOffset;
    static int shakeTime;
    static int shieldCount;
    static Actor[] shooters;
    static int shooterState;
    static int shooterX;
    static int shotCount;
    static int shotCounter;
    static int[] shotStats = new int[40];
    static boolean showPlayfield;
    static int[] sinTable = {4096, 4095, 4094, 4090, 4086, 4080, 4074, 4065, 4056, 4046, 4034, 4021, 4006, 3991, 3974, 3956, 3937, 3917, 3896, 3873, 3849, 3824, 3798, 3770, 3742, 3712, 3681, 3650, 3617, 3582, 3547, 3511, 3474, 3435, 3396, 3355, 3314, 3271, 3228, 3183, 3138, 3091, 3044, 2996, 2946, 2896, 2845, 2793, 2741, 2687, 2633, 2578, 2522, 2465, 2408, 2349, 2290, 2231, 2171, 2110, 2048, 1986, 1923, 1860, 1796, 1731, 1666, 1600, 1534, 1468, 1401, 1334, 1266, 1198, 1129, 1060, 991, 921, 852, 782, 711, 641, 570, 499, 428, 357, 286, 214, 143, 71, 0};
    static boolean[] slideIn = new boolean[3];
    static int[] slideLimits = {62 << 12, 40 << 12, 40 << 12};
    static int[] slideOffsets = new int[3];
    static int slotCursor;
    static int slotTicks;
    static int slowdownElapsed;
    static int slowdownLength;
    static int slowdownTime;
    static int slowEffect;
    static long slowTime;
    static boolean slowUsed;
    static boolean smoothPath;
    static boolean softkeyBar;
    static boolean softkeysDrawn;
    static byte[][] soundData;
    static boolean soundEnabled;
    static int soundLoadIndex;
    static int speaker;
    static boolean speakerLeft;
    static boolean specialActive;
    static int specialAge;
    static int specialCount;
    static int specialTime;
    static int speedFactor;
    static int speedLevel;
    static boolean speedUsed;
    static int spriteMask;
    static SpriteFont[] sprites = new SpriteFont[30];
    static int[] sqrtTable = {0, 16, 22, 27, 32, 35, 39, 42, 45, 48, 50, 53, 55, 57, 59, 61, 64, 65, 67, 69, 71, 73, 75, 76, 78, 80, 81, 83, 84, 86, 87, 89, 90, 91, 93, 94, 96, 97, 98, 99, 101, 102, 103, 104, 106, 107, 108, 109, 110, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 126, 128, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 144, 145, 146, 147, 148, 149, 150, 150, 151, 152, 153, 154, 155, 155, 156, 157, 158, 159, 160, 160, 161, 162, 163, 163, 164, 165, 166, 167, 167, 168, 169, 170, 170, 171, 172, 173, 173, 174, 175, 176, 176, 177, 178, 178, 179, 180, 181, 181, 182, 183, 183, 184, 185, 185, 186, 187, 187, 188, 189, 189, 190, 191, 192, 192, 193, 193, 194, 195, 195, 196, 197, 197, 198, 199, 199, 200, 201, 201, 202, 203, 203, 204, 204, 205, 206, 206, 207, 208, 208, 209, 209, 210, 211, 211, 212, 212, 213, 214, 214, 215, 215, 216, 217, 217, 218, 218, 219, 219, 220, 221, 221, 222, 222, 223, 224, 224, 225, 225, 226, 226, 227, 227, 228, 229, 229, 230, 230, 231, 231, 232, 232, 233, 234, 234, 235, 235, 236, 236, 237, 237, 238, 238, 239, 240, 240, 241, 241, 242, 242, 243, 243, 244, 244, 245, 245, 246, 246, 247, 247, 248, 248, 249, 249, 250, 250, 251, 251, 252, 252, 253, 253, 254, 254, 255};
    static int stage;
    static boolean stageAdvanced;
    static int stageBonus;
    static int stageBonusTimer;
    static int stageMark;
    static int[] startPoint = new int[2];
    static long startTime;
    static int[] statTotals = new int[23];
    static int streakCount;
    static byte[][] strings = new byte[1][];
    static int textEnd;
    static SpriteFont textFont;
    static int textStart;
    static int theme = 1;
    static boolean[] timerFlags = new boolean[3];
    static int[] timerResets = {0, 0, 0};
    static int[] timerValues = new int[3];
    static boolean titleDrawn;
    static SpriteFont titleFont;
    static int tmp;
    static int tmpValue;
    static int[] tmpVec = new int[2];
    static int totalScore;
    static int[] trackBuffer = new int[60];
    static int trackIndex;
    static boolean trackStats;
    static int transition;
    static int[][] tunnels = new int[0][];
    static int turn;
    static int tutorialCounter;
    static int tutorialDelay;
    static int tutorialFlags;
    static boolean tutorialMode;
    static int tutorialPrompt;
    static int tutorialStep;
    static int tutorialText;
    static int tutorialTimer;
    static int unlockedWorld = -1;
    // Item 8 belongs to ball 21's group: Actor.explode gives it the sparks that fly to the hole.
    static int[][] unlockIds = {{0, 1, 2, 3}, {4, 5, 6, 8}, {7, 9, 10, 11}, {12, 13, 14, 15}, {16, 17, 18, 19}};
    static int[] unlockThresholds = {0, 20, 50, 100, 0, 20, 50, 100, 0, 20, 50, 100};
    static int[] vec = new int[2];
    static int weightCount;
    static int weightLevel = -1;
    static int[] weightsEnd = {1, 2, 3, 4};
    static int[] weightsStart = {4, 3, 2, 1};
    static int[] weightSums = new int[4];
    static int weightTableSize = 4;
    static int wheelAngle;
    static int wheelHover;
    static int wheelInput;
    static int[] wheelItems = new int[8];
    static int wheelParam;
    static int wheelPointer;
    static int wheelResult;
    static int wheelSlotCount;
    static int wheelSpeed;
    static int wheelState;
    static int wheelTag;
    static int wheelTarget;
    static int wheelTimer;
    static int wheelType;
    static int[] worldConfig = {34, 0, 0, 35, 0, 1, 36, 0, 2, 37, 0, 3, 38, 0, 4};
    static int[] worldRewards = {0, 4, 8, 12};
    static int[][] worldSettings = {{0}};
    static SpriteFont worldSprite;
    static int worldSpriteId;
    static byte[] worldStageCounts;

    public GameState() {
        setFullScreenMode(true);
    }

    /**
     * First start: the loop thread begins on the splash screen (2). The splash's handler asks for
     * loading mode 0 itself.
     */
    public static void start() {
        startTime = clockStart = clockNow = System.currentTimeMillis();
        random = new Random(startTime);
        running = 1;
        currentScreen = -1;
        GameHelper.setScreen(2);
        new Thread(GloftABRA.screen).start();
    }

    /** The MIDlet was paused: sound stops and the loop holds where it is. */
    public static void pause() {
        if (running != 0) {
            running = 2;
        }
        GameHelper.stopSound(currentMusic);
        GameHelper.resetInputState();
    }

    /** The MIDlet resumes: the loop goes on from the frame it held on. */
    public static void resume() {
        if (running == 2) {
            clockNow = System.currentTimeMillis();
            running = 1;
            redraw = true;
            GameHelper.setScreen(currentScreen);
            // The menu music (bgmSelected) or, in a level, the level's music starts again.
            if (bgmSelected) {
                playMusic(15, false, true);
            } else if (currentScreen == 31) {
                GameHelper.refreshMusic();
            }
        }
    }

    public void run() {
        while (running != 0) {
            long now = System.currentTimeMillis();
            if (running == 2) {
                sleepFor(100);
                continue;
            }
            // Frame time in ms, capped so a stall does not throw the game forward.
            frameTime = (int) (now - clockNow);
            if (frameTime > 100) {
                frameTime = 100;
            } else if (frameTime < 1) {
                frameTime = 1;
            }
            clockNow = now;
            screenTime += frameTime;
            frameCount++;
            slidePanels();
            // Keys pressed since the last frame; releases are gathered the same way.
            keysPressed = pressedKeys;
            pressedKeys = 0;
            releasedKeys = 0;
            try {
                if (screenChanged) {
                    screenChanged = false;
                    if (currentScreen >= 0) {
                        GameHelper.dispatchByScreen(3);
                    }
                    previousScreen = currentScreen;
                    currentScreen = requestedScreen;
                    screenTime = 0;
                    GameHelper.dispatchByScreen(0);
                }
                if (updateDialog()) {
                    keysPressed = 0;
                }
                GameHelper.dispatchByScreen(1);
            } catch (Exception e) {
            }
            if (running == 0) {
                break;
            }
            GloftABRA.screen.repaint();
            GloftABRA.screen.serviceRepaints();
            sleepFor(50 - (int) (System.currentTimeMillis() - now));
        }
    }

    private static void sleepFor(int ms) {
        try {
            Thread.sleep(ms > 5 ? ms : 5);
        } catch (Exception e) {
        }
    }

    protected void paint(Graphics g) {
        if (currentScreen < 0) {
            return;
        }
        screenGraphics = g;
        g.setClip(0, 0, 128, 159);
        try {
            GameHelper.dispatchByScreen(2);
            // The promotion's badge (loaded while its link is unseen) marks its menu entry.
            if (currentScreen == 10 && promoImage != null && !frozen && listItems[listSelected] == 26) {
                g.drawImage(promoImage, 118, cursorActor.pos[1] + 2048 >> 12, Graphics.RIGHT | Graphics.VCENTER);
            }
            drawDialog(g);
            GameHelper.drawMessage(g);
        } catch (Exception e) {
        }
    }

    protected void keyPressed(int key) {
        GameHelper.pressKey(this, key);
    }

    protected void keyReleased(int key) {
        GameHelper.releaseKey(this, key);
    }

    protected void hideNotify() {
        GameHelper.resetInputState();
    }

    /** Phone key codes to the button bits the handlers test. */
    static int buttonForKey(int key) {
        if (key >= 48 && key <= 57) {
            return key - 47;
        }
        switch (key) {
            case 42:
                return 11;
            case 35:
                return 12;
            case -6:
                return 13;
            case -7:
                return 14;
            case -1:
                return 15;
            case -3:
                return 16;
            case -4:
                return 17;
            case -2:
                return 18;
            case -5:
                return 19;
        }
        return 0;
    }

    // ----------------------------------------------------------------- dialogs

    /**
     * A question: yes on fire or the left soft key, no on the right soft key. Closing it sets
     * dialogClosed, with dialogAnswer 1 for yes and 0 for no. While it is open frozen is set, so
     * the screen below neither takes keys nor draws its list.
     */
    static void showDialog(int id, int defaultAnswer, boolean backAllowed) {
        dialogId = id;
        dialogAnswer = defaultAnswer;
        dialogClosed = false;
        dialogPage = -1;
        frozen = true;
    }

    /** An information box with the text id, closed by any select or back key. */
    static void showInfo(int id) {
        showDialog(id, 0, true);
        dialogPage = -2;
    }

    /** A notice with a ready-made text, closed like an information box. */
    static void showPopup(String text) {
        showDialog(-1, 0, true);
        dialogPage = -2;
        dialogText = text;
    }

    /** Runs the open dialog: returns true while one is open, so the screen gets no keys. */
    private static boolean updateDialog() {
        if (!frozen) {
            return false;
        }
        boolean yes = (keysPressed & (1 << 6) + (1 << 13) + (1 << 19)) != 0;
        boolean no = (keysPressed & 1 << 14) != 0;
        if (yes || no) {
            dialogAnswer = yes && dialogPage == -1 ? 1 : 0;
            frozen = false;
            dialogClosed = true;
            GameHelper.playSound(16);
        }
        return true;
    }

    private static void drawDialog(Graphics g) {
        if (!frozen) {
            return;
        }
        String text = dialogId >= 0 ? decodeText(strings[dialogId]) : dialogText;
        textFont.setCurrentMap(0);
        textFont.measureText(text);
        int height = SpriteFont.textHeight + 40;
        Actor.drawFrameBox(g, 72 - (height >> 1), height, 1);
        textFont.drawParagraphLines(g, text, 64, 68, Graphics.HCENTER | Graphics.VCENTER, 96);
        textFont.setCurrentMap(1);
        if (dialogPage == -1) {
            textFont.drawEncodedText(g, strings[1], 20, 68 + (height >> 1) - 12, Graphics.LEFT | Graphics.BASELINE);
            textFont.drawEncodedText(g, strings[2], 108, 68 + (height >> 1) - 12, Graphics.RIGHT | Graphics.BASELINE);
        } else {
            textFont.drawEncodedText(g, strings[4], 64, 68 + (height >> 1) - 12, Graphics.HCENTER | Graphics.BASELINE);
        }
        textFont.setCurrentMap(0);
    }

    // ----------------------------------------------------------------- texts

    /**
     * Shows a message on the scroll at the bottom: three lines a page, pages split by "~d|"
     * markers whose digit names the speaker. ScreenRenderer.advanceMessage turns the pages.
     */
    static void showMessage(String text, int offset, boolean bgm) {
        dialogText = text;
        listCount = textFont.parseSegments(text, 97, 3, listItems, true);
        dialogPage = 0;
        textStart = listItems[0];
        speaker = listItems[1] > 12 ? 0 : listItems[1];
        textEnd = listItems[2];
        speakerLeft = false;
        messageActive = true;
        messageFinished = false;
        slideIn[0] = true;
    }

    /** Moves each sliding panel towards shown (slideIn) or hidden, 62 px in 300 ms. */
    private static void slidePanels() {
        for (int k = 0; k < 3; k++) {
            int step = frameTime * 846;
            if (slideIn[k]) {
                slideOffsets[k] = slideOffsets[k] > step ? slideOffsets[k] - step : 0;
            } else {
                slideOffsets[k] = slideOffsets[k] + step < slideLimits[k] ? slideOffsets[k] + step : slideLimits[k];
            }
        }
        messageFinished = slideOffsets[0] == slideLimits[0];
    }

    static void loadTexts(int set) {
        byte[] data = ScreenRenderer.loadResourceChunk(0, false);
        int count = (data[0] & 0xff) << 8 | data[1] & 0xff;
        int pos = 2;
        strings = new byte[count][];
        for (int i = 0; i < count; i++) {
            int length = (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
            pos += 2;
            strings[i] = new byte[length];
            System.arraycopy(data, pos, strings[i], 0, length);
            pos += length;
        }
    }

    /** Text bytes are character codes, one byte a character. */
    static String decodeText(byte[] text) {
        char[] chars = new char[text.length];
        for (int i = 0; i < text.length; i++) {
            chars[i] = (char) (text[i] & 0xff);
        }
        return new String(chars);
    }

    static String formatText(String pattern, String[] values) {
        StringBuffer out = new StringBuffer();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == TEMPLATE_MARK && next < values.length) {
                out.append(values[next++]);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static String formatText(byte[] pattern, String value) {
        return formatText(decodeText(pattern), new String[]{value});
    }

    static String formatTextList(byte[] pattern, String[] values) {
        return formatText(decodeText(pattern), values);
    }

    static String formatIndexedText(int id, byte[] pattern) {
        return formatText(decodeText(pattern), new String[]{decodeText(strings[id])});
    }

    static String formatString(int id, String value) {
        return formatText(decodeText(strings[id]), new String[]{value});
    }

    static String formatWith(String pattern, String value) {
        return formatText(pattern, new String[]{value});
    }

    /** Whole numbers with a comma every three digits. */
    static String formatNumber(int value) {
        String digits = "" + (value < 0 ? -value : value);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return (value < 0 ? "-" : "") + out.toString();
    }

    static String formatScore(int value) {
        return formatNumber(value);
    }

    /** Milliseconds as m:ss. */
    static String formatTime(int ms) {
        int seconds = ms / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }

    // ----------------------------------------------------------------- data

    static SpriteFont loadSprite(int index, int paletteMask, boolean closeStream) {
        byte[] data = ScreenRenderer.loadResourceChunk(index, closeStream);
        if (data == null) {
            return null;
        }
        SpriteFont sprite = new SpriteFont(data, 0, data.length);
        // The palette mask picks the colour map the sprite starts with: its lowest set bit.
        for (int map = 0; paletteMask != 0; map++, paletteMask >>>= 1) {
            if ((paletteMask & 1) != 0) {
                sprite.setCurrentMap(map);
                break;
            }
        }
        return sprite;
    }

    static SpriteFont loadSpriteWith(int index, int paletteMask, int frames, boolean closeStream) {
        return loadSprite(index, paletteMask, closeStream);
    }

    static short readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    static int countBits(int value) {
        int count = 0;
        for (; value != 0; value &= value - 1) {
            count++;
        }
        return count;
    }

    /** arctan of a 12-bit ratio in [-1, 1], in 12-bit radians. */
    static int arctan(int ratio) {
        int x = ratio < 0 ? -ratio : ratio;
        int angle = (x * 3217 >> 12) + ((x * (4096 - x) >> 12) * 1118 >> 12);
        return ratio < 0 ? -angle : angle;
    }

    /** The shortest turn from one 12-bit angle in degrees to another, in (-180, 180]. */
    static int angleDelta(int from, int to) {
        int delta = (to - from) % 1474560;
        if (delta > 737280) {
            delta -= 1474560;
        } else if (delta <= -737280) {
            delta += 1474560;
        }
        return delta;
    }

    /** The first ball of the touching group (or of the whole list) that holds ball. */
    static Actor chainHead(Actor ball, boolean wholeList) {
        while (ball != null && ball.prev != null && (wholeList || ball.prev.referencePos == 1)) {
            ball = ball.prev;
        }
        return ball;
    }

    /** The last ball of the touching group (or of the whole list) that holds ball. */
    static Actor chainTail(Actor ball, boolean wholeList) {
        while (ball != null && ball.next != null && (wholeList || ball.referencePos == 1)) {
            ball = ball.next;
        }
        return ball;
    }

    /** Whether a point lies further than margin outside the 128 x 145 field. */
    static boolean outOfBounds(int x, int y, int margin) {
        return x < -margin || y < -margin || x > 524288 + margin || y > 593920 + margin;
    }

    /** A list of count numbered entries titled by a text, as drawMenuList shows them. */
    static void buildLevelList(int sceneId, int titleText, int count, int tickDelay) {
        currentMenu = null;
        menuTitle = titleText;
        listCount = count;
        for (int i = 0; i < count; i++) {
            listItems[i] = i;
        }
        SpriteFont.initScrollList(sceneId, tickDelay);
    }

    static void playMusic(int id, boolean loop, boolean restart) {
        if (!restart && currentMusic == id) {
            return;
        }
        GameHelper.stopSound(currentMusic);
        currentMusic = id;
        GameHelper.playSound(id);
    }

    /** Blends two colours: blend 4096 gives the first, 0 the second. */
    static int blendColor(int first, int second, int blend) {
        int color = 0xff000000;
        for (int shift = 0; shift < 24; shift += 8) {
            int a = first >> shift & 255;
            int b = second >> shift & 255;
            color |= (b + ((a - b) * blend >> 12)) << shift;
        }
        return color;
    }

    /** Keeps the main menu's soft keys once a dialog over it has closed. */
    static void updateSoftKeys() {
        if (!frozen && leftSoftkey != 4) {
            GameHelper.setMessage(0, 4, true);
        }
    }

    /** Clears what one level leaves behind, before the next load. */
    static void resetFrameState() {
        Actor.clearLists();
        resetLevel();
    }

    /** Puts the per-level counters back for a level that starts or restarts. */
    static void resetLevel() {
        elapsedTime = 0;
        clearedCount = 0;
        bestChain = 0;
        bestCleared = 0;
        bestShotScore = 0;
        bigComboCount = 0;
        shotCounter = 0;
        streakCount = 0;
        missCount = 0;
        levelCleared = false;
        gameOver = false;
        multiplierLevel = 0;
        multiplierPending = false;
        progressPoints = 0;
        activeEffect = -1;
        pendingEvent = -1;
        wheelState = 0;
        eventFlags = 0;
        dangerBlink = false;
        shakeTime = 0;
        matchCount = 3;
        frameCount = 0;
        paused = false;
        messageActive = false;
        slideIn[0] = false;
        gameReady = true;
    }

    /**
     * Screen 31: the level being played. Entering it from screen 30 (or from the pause menu's
     * restart) starts the level; entering it from the pause menu (which set paused) goes on where
     * the level stood. The scene phase runs 1 (tutorial text) or 2, then 5 while the chain rolls
     * in to the start point, 6 while playing, 7 once the level is over, 9 while the prize wheel of
     * a won level turns; screen 40 follows.
     */
    static void handleInfoScreen(int phase) {
        if (phase == 0) {
            GameHelper.setMessage(-7, 0, false);
            if (paused) {
                paused = false;
                return;
            }
            scenePhase = 2;
            // A restart of tutorial levels 0 and 1 sets resumed: their texts were read already.
            if (tutorialMode && !resumed) {
                GameHelper.startTutorial();
            }
            resumed = false;
            if (numberFont == null) {
                numberFont = titleFont;
            }
            showPlayfield = true;
            // The rear of the chain moves at full speed (12 bits) while no item changes it.
            speedFactor = 4096;
            holeCount = 1;
            holeX[0] = pathX[pathLength - 1];
            holeY[0] = pathY[pathLength - 1];
            // The hole draws itself into the back buffer on frame 0.
            frameCount = 0;
            GameHelper.refreshMusic();
        }
        if (phase == 1) {
            // The key that closes a message does not shoot too.
            boolean reading = messageActive;
            if (reading) {
                messageActive = ScreenRenderer.advanceMessage();
            } else if ((keysPressed & 1 << 14) != 0 && (!gameOver || scenePhase == 9)) {
                GameHelper.setScreen(32);
                return;
            }
            if (scenePhase == 1 || scenePhase == 2) {
                if (!messageActive) {
                    scenePhase = 5;
                }
            } else if (scenePhase == 5 || scenePhase == 6) {
                if (!reading && wheelState == 0) {
                    updateAim();
                }
                feedChain();
            }
            // An item that ScreenRenderer.applyItem queued (id << 16) becomes the next event once
            // none runs or waits: ScreenRenderer.updateState runs it by its id, the HUD names it.
            if (scenePhase == 6 && activeEffect < 0 && pendingEvent < 0) {
                eventText = -1;
                if (activeSlot < 4) {
                    startItem(activeItems[activeSlot] >> 16);
                    activeItems[activeSlot++] = -1;
                }
            }
            Actor.updateAll();
            ScreenRenderer.updateState();
            if (wheelState != 0) {
                GameHelper.updateWheel();
            }
            if (scenePhase == 6 && !messageActive) {
                bonusTimer = countDown(bonusTimer);
                // Where the HUD shows the coins: not in the tutorial, but for its step 70.
                if (!bonusActive && bonusTimer == 0 && (!tutorialMode || tutorialStep == 70)) {
                    spawnBonusBall();
                }
                comboTimer = countDown(comboTimer);
                doubleScoreTimer = countDown(doubleScoreTimer);
                scoreBonusTimer = countDown(scoreBonusTimer);
                specialTime = countDown(specialTime);
                holdTime = countDown(holdTime);
                scoreBlink = countDown(scoreBlink);
            }
            Actor front = chainTail(Actor.lists[4], true);
            progress = front == null || front.pathPos < 0 ? 0 : (int) (((long) front.pathPos << 12) / pathEnd);
            if (scenePhase < 7) {
                GameHelper.checkGameOver();
                if (gameOver) {
                    scenePhase = 7;
                    clearTimer = 0;
                    GameHelper.refreshMusic();
                }
            } else {
                clearTimer += frameTime;
                // A won level waits for a key under its "complete" text; a lost one leaves, and a
                // time trial (the chain reaching the hole ends it, with no such text) moves on. The
                // prizes a won level left in list 7 (ScreenRenderer.endLevel's multiplier bonus,
                // event 26's ball bonuses) first make the end-of-level wheel, type 4, in scene phase
                // 9: the shooter moves to the middle, music 10, and the pick adds to the score.
                if (scenePhase == 9 ? wheelState == 0 : levelWon && gameMode != 1 ? Actor.lists[4] == null && clearTimer > 1000 && (keysPressed & 0x82040) != 0 : clearTimer > 3000) {
                    if (scenePhase == 7 && levelWon && Actor.lists[7] != null) {
                        scenePhase = 9;
                        // Type 4's slots are the prizes alone.
                        wheelSlotCount = 0;
                        GameHelper.refreshMusic();
                        GameHelper.startWheel(4, 0, 0);
                        return;
                    }
                    if (!levelWon) {
                        // A lost level (ScreenRenderer.endLevel(false) counted it in save int 78)
                        // gets no results: screen 40 books a finished level (its time among the
                        // completion times and count, the time bonus, the next level unlocked). It
                        // leaves as the results' and the pause menu's exits do: to the map in the
                        // campaign, else to the main menu.
                        if (gameMode == 0) {
                            menuSelections[6] = currentWorld;
                            nextScreen = 16;
                        } else {
                            nextScreen = 10;
                        }
                        transition = 0;
                        GameHelper.setScreen(3);
                        return;
                    }
                    resultBalls = shotCounter;
                    // The results pages count up from none (GameHelper.updateHighScores clears
                    // the count only outside world 0); the message pages used it last.
                    listCount = 0;
                    GameHelper.setScreen(40);
                }
            }
        }
        if (phase == 2) {
            ScreenRenderer.drawHud(screenGraphics);
            screenGraphics.setClip(0, 0, 128, 159);
        }
    }

    /** Left and right (or 4 and 6) turn the aim while held; fire (or 5) shoots the loaded ball. */
    private static void updateAim() {
        // 120 degrees a second, in 12-bit degrees per ms. Angles grow clockwise on the screen
        // (0 aims right, 90 down), so left turns the aim the other way.
        if ((heldKeys & (1 << 16 | 1 << 5)) != 0) {
            GameHelper.turnAim(-frameTime * 491);
        } else if ((heldKeys & (1 << 17 | 1 << 7)) != 0) {
            GameHelper.turnAim(frameTime * 491);
        }
        if ((keysPressed & 0x80040) != 0) {
            GameHelper.fireShot(true);
        }
    }

    /**
     * New balls enter at the start of the path behind the last one until the level's target is
     * cleared. They roll in fast (scene phase 5) until the front ball reaches the start point,
     * then at the level's speed (phase 6).
     */
    private static void feedChain() {
        Actor last = Actor.lists[4];
        if (scenePhase == 5) {
            Actor front = chainTail(last, true);
            if (front != null && front.pathPos >= (int) ((long) pathEnd * difficultyParams[1] >> 12)) {
                scenePhase = 6;
                last.vel[0] = maxSpeed;
            }
        }
        while (!levelCleared && !gameOver && (last == null || last.pathPos >= 0)) {
            // A chain whose last ball stands clear of the start (its pusher was cleared) gets a
            // new ball at the start; otherwise the new ball touches the last one.
            boolean behind = last != null && (last.vel[0] != 0 || last.pathPos < 42800);
            Actor ball = new Actor((byte) 3, behind ? last.pathPos - 42800 : 0, (byte) 4, (byte) 1);
            ball.informed = ScreenRenderer.pickWeighted();
            ScreenRenderer.rollItemBall(ball);
            // The new last ball touches the chain and pushes it, as a shot put in behind a ball
            // does, so a run it completes does not clear.
            ball.vel[0] = behind && last.vel[0] != 0 ? last.vel[0] : scenePhase == 5 ? maxSpeed << 3 : maxSpeed;
            if (behind) {
                last.vel[0] = 0;
                ball.referencePos = 1;
            }
            last = ball;
        }
    }

    /** A queued item starts; item 4 turns the colour where its ball was into the loaded ball's. */
    private static void startItem(int item) {
        activeEffect = item;
        eventText = itemTable[item][2];
        eventIcon = ScreenRenderer.findSlotRow(item);
        if (item == 4) {
            Actor nearest = null;
            for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
                if (ball.informed < 9 && (nearest == null || Math.abs(ball.pathPos - recolorTarget) < Math.abs(nearest.pathPos - recolorTarget))) {
                    nearest = ball;
                }
            }
            recolorFrom = nearest == null ? -1 : nearest.informed;
            recolorTo = ScreenRenderer.peekNextColor(0);
        }
    }

    /**
     * Once the pause after the last bonus ball is over (bonusTimer), a random ball of the chain
     * becomes one (flag 0x2000000) for ten seconds: shot, it gives a coin (Actor.explode) and three
     * coins turn the item wheel; left alone, it turns back and the pause begins again.
     */
    private static void spawnBonusBall() {
        int count = 0;
        for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
            if (ball.pathPos >= 0 && ball.informed < 9) {
                count++;
            }
        }
        if (count > 0) {
            count = (random.nextInt() >>> 1) % count;
            for (Actor ball = Actor.lists[4]; ball != null; ball = ball.next) {
                if (ball.pathPos >= 0 && ball.informed < 9 && count-- == 0) {
                    ball.flags |= 0x2000000;
                    bonusActive = true;
                    bonusTimer = 10000;
                }
            }
        }
    }

    private static int countDown(int timer) {
        return timer > frameTime ? timer - frameTime : 0;
    }

    /**
     * Screen 80: the promotion link goes to the phone, save byte 4 records that it was seen, and
     * the main menu returns.
     */
    static void handleStatsScreen(int phase) {
        if (phase == 0) {
            PlatformRequester.url = AppBootstrap.promoLink;
            PlatformRequester.pending = true;
            GameHelper.writeByte(4, 1);
            GameHelper.saveRecordStore(true);
            // The badge marks an unseen link only.
            promoImage = null;
            GameHelper.setScreen(10);
        }
    }
}
