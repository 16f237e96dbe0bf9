/*
 * Runs the game on its own thread and draws it on a full-screen canvas, with all state kept in
 * static fields that GameUtil, GameHelper, Canvas2, GameScreen2 and Fonts also read and write. The
 * UI thread only queues key events (keyPressed, keyReleased) and paints when asked. The game
 * thread in run loads a config table from resource "i", builds the actor and effect pools and the
 * default options, then loops. Each loop drains the key queue, advances fixed 16 ms logic steps,
 * switches between the title and the game mode, and asks for a repaint and waits for it. Setting
 * gameThread to null, as shutdown does, makes every check in the loop return.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * One instance is both the canvas and the Runnable given to gameThread, so the UI callbacks and
 * run share the static fields below without other coordination than pauseLock and the flags.
 */
public final class GameScreen extends GameCanvas implements Runnable {
  /**
   * Open reader for resource "i" while run copies the config tables out of it; afterwards it holds
   * whatever GameUtil.release returns.
   */
  public static ByteReader dataReader;

  public static ByteReader fallbackReader;

  public static int[] crcTable;

  public static int crc;

  public static int imageBufferPos;

  public static int pngLength;

  public static boolean resourcesReady;

  public static final byte[] chunkIhdr = new byte[] { 73, 72, 68, 82 };

  public static final byte[] chunkPlte = new byte[] { 80, 76, 84, 69 };

  public static final byte[] chunkTrns = new byte[] { 116, 82, 78, 83 };

  public static final byte[] chunkIend = new byte[] { 73, 69, 78, 68 };

  public static final byte[] chunkIdat = new byte[] { 73, 68, 65, 84 };

  public static short[][] palettes;

  public static boolean decodeFlag = false;

  public static byte[] chunkBuffer = new byte[4096];

  public static byte[] imageBuffer = new byte[3450];

  public static int decodeLength;

  public static boolean screenDirty;

  public static int scrollLimit;

  public static int scrollStart;

  public static byte[] originalPixels = new byte[3450];

  public static int frameSkip;

  public static Image[] sprites = new Image[290];

  public static Image[] icons = new Image[26];

  public static int[] iconVariantCodes = new int[24];

  public static int levelCount;

  public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

  public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * paint sets this to -1 on every call, including calls it ignores.
   */
  public static int paintIndex = -1;

  public static int inputIndex = -1;

  public static Graphics offscreenGraphics = null;

  public static int viewLeft;

  public static int viewTop;

  public static int viewRight;

  public static int viewBottom;

  public static int cameraX;

  /**
   * run zeroes this at setup and copies it into holdStart.
   */
  public static int gameTime;

  public static int cameraY;

  /**
   * run adds this to stepRemainder and to holdTime each frame but never assigns it; it is read
   * after GameHelper.updateTimer.
   */
  public static int frameDelta;

  public static boolean cameraLocked;

  public static int shakeTime;

  public static boolean shakeActive;

  public static int frameTimer;

  public static int frameTotal;

  public static int fpsValue;

  public static int fpsCount;

  /**
   * Truncated to int when stored, like lastInputTime.
   */
  public static int startMillis;

  public static int[] colorSlots = new int[4];

  /**
   * Five option bytes from the record "ropt"; any missing record or one of another length is
   * replaced by zeros with byte 4 set to 1.
   */
  public static byte[] recordOptions;

  /**
   * First 36 bytes of resource "i", read before configShorts and configInts in that order.
   */
  public static byte[] configBytes;

  /**
   * 281 values read right after configBytes; entry 33 is the key code that hideNotify and
   * showNotify feed into keyPressed.
   */
  public static short[] configShorts;

  /**
   * 197 big-endian values read after configShorts, -1 once the data runs out.
   */
  public static int[] configInts;

  /**
   * run clears this on entry and sets it after setup, so the setup block runs on every call of
   * run.
   */
  public static boolean initialized;

  public static boolean started;

  public static long lastThrottleTime;

  /**
   * One-shot flag: paint draws the loading box only once per setting and clears it again.
   */
  public static boolean loadingActive;

  /**
   * Counts drawn loading frames; paint shows 1 + dotPhase % 3 dots, so the dots cycle 1, 2, 3, 1.
   */
  public static int dotPhase;

  /**
   * Entry 24 is the label of the loading box.
   */
  public static String[] strings = new String[326];

  /**
   * Pending key events, stored as code + 50 so they index keyHeld directly; the queue is flushed
   * once 19 entries are used.
   */
  public static int[] keyQueue = new int[20];

  /**
   * Per-key state for codes -50 to 59 (index code + 50); a release counts only when its entry is
   * true.
   */
  public static boolean[] keyHeld = new boolean[110];

  /**
   * Parallel to keyQueue: true for a press, false for a release.
   */
  public static boolean[] keyDownFlags = new boolean[20];

  /**
   * Filled by the UI thread and reset to 0 by run after it drains the queue.
   */
  public static int keyCount = 0;

  /**
   * Set by every queued key; the repaint wait in run keeps spinning while this turns true again.
   */
  private static boolean inputPending;

  /**
   * Both this and pendingGraphics get the Graphics of the current paint call.
   */
  public static Graphics screenGraphics;

  public static Graphics pendingGraphics;

  /**
   * Only requestRepaint sets this, so paint ignores repaints the system starts on its own.
   */
  private static boolean repaintPending = false;

  /**
   * Cleared by requestRepaint and set at the end of paint; run waits on it after asking for a
   * frame.
   */
  public static boolean frameDone;

  public static ByteArrayOutputStream saveBuffer;

  public static DataOutputStream saveStream;

  /**
   * False until the first switch into game mode, which then starts the episode; later switches
   * only restore saved text.
   */
  public static boolean gameLoaded;

  /**
   * True while the game mode runs: run calls Canvas2.updateGame and paint hands drawing to
   * GameScreen2.drawScreen; false means the title side with Canvas2.updateTitle.
   */
  public static boolean menuActive;

  /**
   * When set, paint draws only the loading box or Canvas2.drawBusy.
   */
  public static boolean showBusy;

  /**
   * While true, run sleeps in 100 ms steps; startApp, pauseApp, hideNotify and showNotify change
   * it.
   */
  public static boolean paused;

  /**
   * When set after the update step, run asks for a repaint and waits for the frame before clearing
   * it.
   */
  public static boolean repaintRequested;

  /**
   * Set while run switches modes, so hideNotify and showNotify skip queuing their key in that
   * window.
   */
  public static boolean suspended = false;

  public static GameMidlet midlet;

  /**
   * The loop in run runs only while this is non-null; shutdown clears it to stop the thread.
   */
  public static Thread gameThread;

  public static GameScreen activeScreen;

  /**
   * Time of the last key press; with idleFrame it decides when run may sleep for up to 10 seconds.
   */
  private static int lastInputTime;

  /**
   * Monitor that run waits on when idle and keyPressed notifies on every key.
   */
  private static Object pauseLock = new Object();

  /**
   * Cleared at the start of each loop and set by paint on frames drawn with neither inGame nor
   * titleScreen.
   */
  public static boolean idleFrame;

  /**
   * When set, the title-screen key check in run does not leave the title.
   */
  public static boolean inputLocked;

  public static boolean titleScreen;

  public static boolean inGame;

  public static boolean titleReady;

  public static boolean hasSelection;

  public static int selectionCount;

  public static String pendingUrl;

  /**
   * Menu ids; paint uses the entry at menuStackTop when hasSelection is set, else menu 0.
   */
  public static int[] menuStack = new int[5];

  public static int[] menuCursors = new int[5];

  public static int[] slotTimes = new int[10];

  /**
   * -1 means the stack is empty, which paint treats like menu 0.
   */
  public static int menuStackTop = -1;

  public static int hoverSlot;

  public static int slotScroll;

  public static int slotOffset;

  public static int lastFocus;

  public static int focusDelay;

  public static int prevFocus;

  public static int nextFocus;

  public static int focusCount;

  public static String pendingText;

  public static int lastFrameDelta;

  /**
   * In mode 1, stepTotal is reset whenever Canvas2.isTrackActive reports it inactive.
   */
  public static int trackMode;

  public static boolean unitsReady;

  /**
   * 250 actors made in run; entry 0 is the root that each logic step resets, steps and whose
   * children are updated each frame.
   */
  public static Actor[] unitPool;

  public static int unitTotal;

  public static int[] unitSlots;

  public static int nextUnitId;

  public static int[] freeActorIds;

  public static int animIndex;

  /**
   * Milliseconds carried between frames that have not yet filled a 16 ms logic step.
   */
  public static int stepRemainder;

  public static int stepTotal;

  public static int unitCursor;

  public static int unitLimit;

  /**
   * 25 effects made in run; effectCount starts at 0.
   */
  public static Effect[] effectPool;

  public static int effectCount;

  public static int effectCursor;

  public static int effectFlag;

  public static int effectW;

  public static int effectH;

  public static int effectX;

  /**
   * Bit 1 lets two key codes trigger Canvas2 shortcuts before any other handling; the key is then
   * not passed on.
   */
  public static int inputMode;

  public static int effectY;

  /**
   * Copied into inputMode when run returns to a game that was already loaded.
   */
  public static int levelInputMode;

  public static String currentLevelName;

  public static short[] levelTiles = new short[1320];

  public static short[] levelAttrs = new short[220];

  public static int levelWidth;

  public static int levelHeight;

  public static int levelCols;

  public static int levelRows;

  public static int spawnX;

  public static int spawnY;

  /**
   * savedTextId through savedTextCentered are the arguments run passes back to GameUtil.layoutText
   * when re-entering a loaded game, if savedText is non-null.
   */
  public static int savedTextId;

  public static int checkpointX;

  public static int checkpointY;

  public static int exitX;

  public static int exitY;

  public static int savedTextFont;

  public static int savedTextMaxWidth;

  public static int savedTextMaxHeight;

  public static String savedText;

  public static boolean savedTextCentered;

  public static int mapWidth;

  public static int mapHeight;

  public static int mapCols;

  public static int mapRows;

  public static int tileWidth;

  public static int tileHeight;

  public static int layerCount;

  public static int layerWidth;

  public static int layerHeight;

  public static boolean layersVisible;

  public static CacheEntry[] layers;

  public static String[] episodeNames;

  public static ByteReader levelReader;

  public static boolean resourcesLoaded;

  public static int[] spriteWidths;

  public static int[] spriteHeights;

  public static short[][] frameCache;

  public static int[] indexCache;

  public static int[] orderCache;

  public static int[] choiceCache;

  public static int cacheSize;

  public static int cacheUsed;

  public static int[] pendingSlots;

  public static int[] pendingValues;

  public static int randomSeed;

  public static int spawnTimer;

  public static int spawnCount;

  public static int spawnLimit;

  public static Random random;

  public static int[] pathX;

  public static int[] pathY;

  public static int[] waypoints;

  public static int[] routeNodes;

  public static int routeIndex;

  public static int routeLength;

  public static boolean routeDone;

  public static int targetX;

  public static int targetY;

  public static boolean targetLocked;

  public static int bossId;

  public static int bossHealth;

  public static int bossPhase;

  public static int bossTimer;

  public static int bossAttack;

  public static String statusText;

  public static boolean messageShown;

  public static boolean messageQueued;

  public static boolean messageBlocking;

  public static boolean messageDone;

  public static int messageTimer;

  public static boolean shopOpen;

  public static boolean shopDirty;

  public static int shopItem;

  public static int shopPrice;

  public static int coins;

  public static int gems;

  public static int keys;

  public static int lives;

  public static int score;

  public static int bestScore;

  public static int bestTime;

  public static int comboCount;

  public static int comboTimer;

  public static boolean comboActive;

  public static int bonusTimer;

  public static boolean bonusActive;

  /**
   * cursorY is compared against the bottom bar in control scheme 2 before a tap goes to the
   * pointer.
   */
  public static int cursorX;

  public static int cursorY;

  public static boolean pointerHandled;

  public static int holdTime;

  public static boolean directionHeld;

  /**
   * 0 disables menu key handling; 2 drives the pointer and the bottom bar; 4 hands keys to
   * GameHelper.handleDpad.
   */
  public static int controlScheme;

  public static boolean dialogActive;

  public static int holdStart;

  public static int holdLimit;

  public static boolean inputBlocked;

  public static byte speedLevel;

  public static boolean hidden;

  public static int panelX;

  public static int panelY;

  public static int panelWidth;

  public static int panelHeight;

  public static int panelScroll;

  public static int panelRows;

  public static int panelCols;

  public static int panelIndex;

  public static int[] panelItems;

  public static int listIndex;

  public static int listCount;

  public static String[] listLabels;

  public static int listTop;

  public static int listVisible;

  public static int listStep;

  public static int listSelection;

  public static int[] listValues;

  public static int questId;

  public static int questStep;

  public static int questTarget;

  public static int questProgress;

  public static boolean questComplete;

  public static int[] slotX;

  public static int[] slotY;

  public static int weaponId;

  public static boolean weaponReady;

  public static boolean firePressed;

  public static int ammo;

  public static boolean reloading;

  public static boolean outOfAmmo;

  public static int fireDelay;

  public static int fireTimer;

  public static int[] bulletIds;

  public static int bulletCount;

  public static int bulletSpeed;

  public static boolean autoFire;

  public static boolean burstFire;

  public static int hitPoints;

  public static int maxHitPoints;

  public static int armor;

  public static int maxArmor;

  public static int energy;

  public static int maxEnergy;

  public static int experience;

  public static int playerLevel;

  public static int nextLevelExp;

  public static int[] skillIds;

  public static int skillCount;

  public static int[] skillLevels;

  public static int[] skillCosts;

  public static int playerX;

  public static int playerY;

  public static int playerDirX;

  public static int playerDirY;

  public static int playerSpeed;

  public static int playerFrame;

  public static int playerState;

  public static boolean playerOnGround;

  public static int[] enemyIds;

  public static int enemyCount;

  public static int[] enemyX;

  public static int enemyCursor;

  public static int[] enemyY;

  public static int enemyTarget;

  public static int[] enemyHealth;

  public static int enemyKills;

  public static int[] enemyStates;

  public static int waveIndex;

  public static int waveCount;

  public static int waveTimer;

  public static int waveDelay;

  public static int waveSize;

  public static int waveSpawned;

  public static int waveKilled;

  public static boolean pointerDown;

  public static boolean pointerPressed;

  public static int dragStartX;

  public static int dragStartY;

  public static int dragX;

  public static int dragY;

  public static int dragDeltaX;

  public static int dragDeltaY;

  public static int dragTime;

  public static int dragDistance;

  public static boolean dragging;

  public static int zoomLevel;

  public static int zoomTarget = -1;

  public static int zoomSpeed;

  public static int viewportX;

  public static int viewportY;

  public static int viewportWidth;

  public static int viewportHeight;

  public static int viewportTargetX;

  public static int viewportTargetY;

  public static boolean viewportMoving;

  public static int toolbarX;

  public static int toolbarY;

  public static int toolbarWidth;

  public static int toolbarSpacing;

  public static int toolbarItems;

  /**
   * Height of the bottom strip: taps with cursorY >= 220 - barHeight are hit-tested as bar items.
   */
  public static int barHeight;

  public static int selectedItem;

  public static boolean toolbarOpen;

  public static boolean itemChosen;

  public static boolean itemTapped;

  public static boolean itemUsed;

  public static boolean itemLocked;

  public static boolean itemHighlighted;

  public static int inventoryIndex;

  public static int inventoryCount;

  public static int inventoryScroll;

  public static int inventoryLimit;

  public static boolean inventoryOpen;

  public static String[] itemNames;

  public static String[] itemDescriptions;

  public static int tradeIndex;

  public static int tradeCount;

  public static int tradePrice;

  public static int tradeStock;

  public static int tradeTimer;

  public static int tradePartner;

  public static boolean tradeOpen;

  public static boolean tradeAccepted;

  public static boolean tradeDeclined;

  public static int mapIndex;

  public static int mapCount;

  public static int[] mapMarkers;

  public static int[] hitZoneX;

  public static int[] hitZoneY;

  public static int[] hitZoneWidth;

  public static int[] hitZoneHeight;

  public static int[] hitZoneOwner;

  public static int[] markerIcons;

  public static int dialogIndex;

  public static int dialogCount;

  public static int dialogLine;

  public static int dialogLines;

  public static int dialogScroll;

  public static int dialogSpeaker;

  public static int dialogTimer;

  public static int dialogChoice;

  public static boolean dialogWaiting;

  public static boolean dialogSkipped;

  public static boolean dialogFinished;

  public static int cutsceneIndex;

  public static int cutsceneTimer;

  public static boolean cutscenePlaying;

  public static boolean cutsceneSkippable;

  public static boolean cutsceneDone;

  public static int achievementIndex;

  public static int achievementCount;

  public static int[] achievementIds;

  public static String[] achievementNames;

  public static int rankIndex;

  public static int[] rankScores;

  public static String[] rankNames;

  public static int rankCount;

  public static int rankPage;

  public static boolean rankLoaded;

  public static int tutorialStep;

  public static int tutorialCount;

  public static int[] tutorialFlags;

  public static int tutorialTimer;

  public static int tutorialX;

  public static int tutorialY;

  public static boolean tutorialShown;

  public static boolean tutorialDone;

  public static int saveSlot;

  public static int[] saveIds;

  public static int[] saveTimes;

  public static int saveCount;

  public static int saveVersion;

  // Fields shared with GameUtil, GameHelper and GameScreen2.

  public static int accumulated;

  public static boolean actionActive;

  public static boolean actionBusy;

  public static boolean actionDone;

  public static int leadLinesWidth = -1;

  public static int actorCount;

  public static int anchorX;

  public static int anchorY;

  public static int animCount;

  public static int[] anims;

  public static int areaCount;

  public static int[] areas;

  public static int bgAnchorX;

  public static int bgAnchorY;

  public static int bgColor;

  public static int bgH;

  public static int bgImage;

  public static int bgObjectCount;

  public static int bgW;

  public static int blinkChannel = -1;

  public static int blinkSlotA;

  public static int blinkSlotB;

  public static boolean blinkState;

  public static int blinkTimer;

  public static int blockCount;

  public static short[] blockData = new short[6000];

  public static int[] blockSizes;

  public static int boundBottom;

  public static int boundLeft;

  public static int boundRight;

  public static int boundTop;

  public static int dialogSlideTime;

  public static int boxH;

  public static int boxW;

  public static int boxX;

  public static int boxY;

  public static boolean bufferReady;

  public static boolean busy;

  public static boolean busyA;

  public static Object cachedEpisode;

  public static boolean canInteract;

  public static int[] catalogEntries;

  public static int[] choiceData;

  public static int choiceDelay;

  public static int choiceFrame;

  public static int choiceIndex;

  public static boolean choiceLocked;

  public static boolean choiceMade;

  public static int choiceMax;

  public static boolean choiceOnly;

  public static boolean choiceShown;

  public static int choiceStart;

  public static int choiceTimer;

  public static int clipH;

  public static int clipW;

  public static int clipX;

  public static int clipY;

  public static int commandResult;

  public static int[] cosTable;

  public static int currentAction;

  public static int currentEpisode;

  public static int currentId;

  public static int currentScript = -1;

  public static int currentLayoutId;

  public static int currentLevel;

  public static int currentRoom;

  public static String currentText;

  public static int cursorAction;

  public static boolean cursorMoved;

  public static int cursorObject;

  public static int cursorTime;

  public static boolean cursorUsed;

  public static boolean cursorVisible;

  public static int defaultLink = -1;

  public static int delta;

  public static int dialogBlock;

  public static boolean dialogClosed;

  public static boolean dialogOpen;

  public static int dialogResult = -1;

  public static String dialogText;

  public static int dialogWindow = -1;

  public static boolean dirty;

  public static int dpadCursor = -1;

  public static boolean dpadLocked;

  public static int dragTarget;

  public static int entryArg;

  public static int entryCount;

  public static int entryType;

  public static int episode;

  public static Object episodeData;

  public static int episodeIntro;

  public static boolean eventRunning;

  public static int leadStride;

  public static int[] evidence;

  public static boolean evidenceHighlight;

  public static boolean evidenceOpen;

  public static int examinedObject;

  public static int sparkleRadius;

  public static int sparkleLife;

  public static boolean fadeOut;

  public static int sparkleAngle;

  public static boolean fadeRequested;

  public static int fadeStep;

  public static int firstVisibleLine;

  public static boolean flashing;

  public static int flashSlot = -1;

  public static int frameCount;

  public static int paletteIndex;

  public static int imageHeight;

  public static int[] framePaletteIndices;

  public static int[] frameKeys;

  public static int[] frameSizes;

  public static int imageWidth;

  public static int freeCount;

  public static boolean palettesLoaded;

  public static boolean gameOver;

  public static boolean hasDialog;

  public static boolean hasPending;

  public static int heldItem;

  public static int highlightLine;

  public static boolean hintsEnabled;

  public static boolean hintShown;

  public static int holdTimer;

  public static int hotspotCount;

  public static int[] hotspotData;

  public static int hotspotLinkCount;

  public static int[] hotspotLinks;

  public static int[] hotspotRects;

  public static int hotspotStateCount;

  public static int[] hotspotStates;

  public static int pickedItem = -1;

  public static int hoverTopic;

  public static int[] inventory;

  public static int inventoryActive;

  public static int inventoryMax;

  public static boolean is32Bit;

  public static boolean isPuzzle;

  public static boolean itemConfirm;

  public static int itemCount;

  public static String[] itemDescLines;

  public static int itemFrame;

  public static String[] leadLines;

  public static String[] itemNameLines;

  public static int itemPage;

  public static int itemsPerPage;

  public static boolean itemVisible;

  public static boolean jumpPending;

  public static int jumpTarget = -1;

  public static int lastBlink;

  public static int lastItem;

  public static int lastScript;

  public static int lastTick;

  public static int lastUpdate;

  public static int lineCount;

  public static short[] lineOffsets = new short[256];

  public static int linesPerPage;

  public static int linkArg;

  public static int linkCount;

  public static int[] links;

  public static int[] linkTable;

  public static int linkTableLength;

  public static int listCursorItems;

  public static int listCursorTop;

  public static int listHeight;

  public static int[] listIndices = new int[128];

  public static int listPageItems;

  public static int listPageTop;

  public static int listScroll;

  public static int listScrollItems;

  public static int listScrollTop;

  public static int listSize;

  public static int listWidth;

  public static int lockCount;

  public static int[] locks;

  public static int menuAction = -1;

  public static boolean menuBusy;

  public static int menuContentWidth;

  public static boolean menuExit;

  public static boolean choiceFirePressed;

  public static int menuHeight;

  public static int menuIndex;

  public static Object menuItems;

  public static boolean menuLatched;

  public static String[] menuLines;

  public static boolean menuLocked;

  public static int menuMode = -1;

  public static boolean menuOpen;

  /** A menu page is up: GameHelper.updateMenu paints its background. */
  public static boolean menuShown;

  public static boolean menuPending;

  public static int menuScroll;

  public static int[] menuTable;

  public static int menuTimer;

  public static int menuViewWidth;

  public static boolean menuVisible;

  public static int menuWidth;

  public static int menuX;

  public static int menuY;

  public static int moveCount;

  public static int[] moves;

  public static int[] moveVector = new int[2];

  public static boolean moving;

  public static boolean needsRedraw;

  public static short[][] levelPalettes;

  public static int nextArg;

  public static int nextScript = -1;

  public static int nextState = -1;

  public static int objectCount;

  public static int objectFlags;

  public static int[] objectInfo;

  public static int[] leadTable;

  public static boolean objectsHighlight;

  public static int[] objectTable;

  public static int[] optionIcons = new int[] { -1, -1, -1, -1 };

  public static boolean optionsLeft;

  public static int[] optionSounds = new int[4];

  public static int overlayImage = -1;

  public static int pageCount;

  public static int pageCurrent;

  public static int pageHeight;

  public static int pageScroll;

  public static int pageStartLine;

  public static int pageTotal;

  public static int pairCount;

  public static int[] pairs;

  public static int paletteOffset;

  public static int[] particles;

  public static int pathMode;

  public static boolean interludeShown;

  public static boolean pauseFlag;

  public static boolean pauseRequested;

  public static boolean commandsBlocked;

  public static int pendingAction;

  public static boolean enterRequested;

  public static boolean hudConfirmed;

  public static int pendingCheck = -1;

  public static int pendingChoiceValue = -1;

  public static boolean pendingEnd;

  public static int pendingEnter = -1;

  public static boolean pendingFlag;

  public static int pendingItem = -1;

  public static int comboScript;

  public static int overlayState;

  public static int pendingNext = -1;

  public static int pendingPick = -1;

  public static boolean pendingRedraw;

  public static int pendingRemove = -1;

  public static int pendingScrollX;

  public static boolean pendingSelect;

  public static int pendingSlot = -1;

  public static int pendingTry = -1;

  public static int pendingValue = -1;

  public static int overlayX;

  public static int overlayY;

  public static int phase;

  public static boolean pixelsFlipped;

  public static int popupItem;

  public static int pressCount;

  public static int prevSmooth;

  public static int puzzleScore;

  public static int queuedScript = -1;

  public static int queuedMenu = -1;

  public static int rawTime;

  public static int[] recordLayers;

  public static int returnMenu = -1;

  public static boolean returnToCatalog;

  public static int roomFlags;

  public static int roomHeight;

  public static int roomImage;

  public static int roomMusic;

  public static int roomWidth;

  public static int sampleCount;

  public static int savedClipH;

  public static int savedClipW;

  public static int savedClipX;

  public static int savedClipY;

  public static int sceneEventCount;

  public static int sceneFlags;

  public static int sceneNumber;

  public static int[] sceneScreens;

  public static boolean sceneSolved;

  public static int pixelDataLength;

  public static int screenMode;

  public static int screenStartTime;

  public static int[] scriptBlock;

  public static int[] scriptCode;

  public static int scriptCount;

  public static boolean scriptFlag;

  public static int scriptId;

  public static int[] scriptMarks;

  public static int scriptOffset;

  public static int scriptPos;

  public static int scriptProceed;

  public static boolean scriptResume;

  public static boolean scriptRunning;

  public static int scriptTimer;

  public static boolean scriptWaiting;

  public static int scrollMax;

  public static boolean clickPending;

  public static int scrollPos;

  public static int scrollVelocity;

  public static int scrollX;

  public static int searchCount;

  public static int[] seekOffsets;

  public static int selectedId = -1;

  public static int selectedIdx = -1;

  public static int selectedObject;

  public static int selectMode;

  public static int[] shapeData;

  public static int shapeDataLength;

  public static int[] shapeIndex;

  public static int shapeIndexLength;

  public static int[] sinTable;

  public static int smoothTime;

  public static int sparkleX;

  public static int sparkleY;

  public static int srcBase;

  public static int stateCode;

  public static int stateTimer;

  public static int statusFade;

  public static int statusIndex = -1;

  public static int statusTimer;

  public static boolean suppressUpdate;

  public static int targetAction;

  public static int targetObject;

  public static int focusedActor = -1;

  public static boolean textDone;

  public static int textEnd;

  public static int textFont;

  public static int textHeight;

  public static int textLineSkip;

  public static int textScroll;

  public static int textStart;

  public static int textWidth;

  public static int textX;

  public static int textY;

  public static int missedClicks;

  public static int idleHintTimer;

  public static int[] speakerTable;

  public static boolean toolbarShown;

  public static String[] evidenceLines;

  public static int evidenceLinesWidth;

  public static boolean topicsOpen;

  public static int totalItems;

  public static int updateCount;

  public static boolean updatePaused;

  public static boolean updatePending;

  public static int usedItem;

  public static int valueChangeMark;

  public static int valueCur;

  public static int valueHigh;

  public static int valueNew;

  public static int valueOld;

  public static int valueTarget;

  public static int viewMode;

  public static int viewX;

  public static int viewY;

  public static int visibleCount;

  public static boolean waitFlag;

  public static boolean waitLock;

  public static boolean zoomed;

  /**
   * Besides pausing, queues the key code from configShorts[33] while the title is up and no mode
   * switch runs; subtracting 50 cancels the offset keyPressed adds.
   */
  public final void hideNotify() {
    hidden = true;
    if (titleScreen && !inGame && !suspended)
      activeScreen.keyPressed(configShorts[33] - 50); 
    // Sound is paused only while the game mode is active.
    if (menuActive)
      Canvas2.pauseSound(); 
    // Setting paused makes the run loop sleep until showNotify or startApp clears it.
    paused = true;
  }

  public final void showNotify() {
    // Drops keys queued before the screen was hidden so they do not fire on return.
    Canvas2.clearKeyQueue();
    // Forces a fresh frame on the next loop, since the display may have lost its content.
    repaintRequested = true;
    if (titleScreen && !inGame && !suspended)
      activeScreen.keyPressed(configShorts[33] - 50); 
    // Clearing paused lets the run loop's 100 ms sleep end.
    paused = false;
  }

  /**
   * Runs on the UI thread and only queues the event; run handles it on the game thread, so the
   * fields below are shared without a lock.
   */
  public final void keyPressed(int keyCode) {
    lastInputTime = (int)System.currentTimeMillis();
    boolean tooHigh;
    boolean tooLow;
    synchronized (pauseLock) {
      // wake the run loop if it is idling
      pauseLock.notifyAll();
      // Accepts codes from -50 to 59: code 59 gives 109, the last keyHeld index, while 60 gives
      // 110 and is dropped, as is -51.
      tooHigh = keyCode + 50 >= 110;
      tooLow = keyCode < -50;
    } 
    if (tooHigh | tooLow)
      return; 
    inputPending = true;
    // At 19 queued events the queue is flushed rather than grown, so the write below stays within
    // the 20 slots.
    if (keyCount >= 19)
      Canvas2.clearKeyQueue(); 
    keyCode += 50;
    keyQueue[keyCount] = keyCode;
    keyDownFlags[keyCount] = true;
    keyCount++;
    // For key codes matched by GameUtil.containsValue against 44 or 43, a release is queued right
    // after the press, so run sees both in the same drain.
    if (GameUtil.containsValue(keyCode, 44) || GameUtil.containsValue(keyCode, 43))
      keyReleased(keyCode - 50); 
  }

  /**
   * Same range check as keyPressed; the event is queued with keyDownFlags false, and run acts on
   * it only if keyHeld shows the key as down.
   */
  public final void keyReleased(int keyCode) {
    if ((keyCode + 50 >= 110) | (keyCode < -50))
      return; 
    inputPending = true;
    if (keyCount >= 19)
      Canvas2.clearKeyQueue(); 
    keyCode += 50;
    keyQueue[keyCount] = keyCode;
    keyDownFlags[keyCount] = false;
    keyCount++;
  }

  /**
   * frameDone must be cleared before repaint, because run waits for paint to set it again;
   * serviceRepaints then makes paint run before this returns.
   */
  public final void requestRepaint() {
    frameDone = false;
    repaintPending = true;
    repaint();
    serviceRepaints();
  }

  /**
   * Draws one of three things: the loading box or busy indicator when showBusy is set,
   * GameScreen2.drawScreen in game mode, or a GameHelper menu on the title side; frameDone is set
   * at the end so run can continue.
   */
  public final void paint(Graphics graphics) {
    paintIndex = -1;
    // Repaints not requested through requestRepaint leave the screen as it is and do not touch
    // frameDone.
    if (!repaintPending)
      return;
    repaintPending = false;
    screenGraphics = graphics;
    pendingGraphics = graphics;
    if (showBusy) {
      if (loadingActive) {
        // loading box with an animated row of dots
        String text = strings[24];
        // With dotPhase 4 the loop runs 1 + 4 % 3 = 2 times, giving the label plus two dots.
        for (int dot = 0; dot < 1 + dotPhase % 3; dot++)
          text = new StringBuffer().append(text).append(".").toString();
        dotPhase++;
        int labelWidth = Canvas2.measureWidth(0, new StringBuffer().append(strings[24]).append("...").toString());
        // Box width is the full-dots label plus a quarter: a label 80 px wide gives 80 + 20 = 100,
        // so the box spans x 38 to 138 around the centre 88.
        int boxWidth = labelWidth + (labelWidth >> 2);
        int height = titleFont.getHeight();
        // For a font 16 px high, boxTop is 110 - 8 - 16 = 86 and the box is 32 px tall, so the
        // text baseline at 110 sits in the lower half.
        int boxTop = 110 - (height >> 1) - height;
        screenGraphics.setColor(0);
        // Shadow rectangle drawn first, shifted 1 px left and 2 px down, so the filled box and
        // border drawn next cover most of it.
        screenGraphics.fillRect(88 - (boxWidth >> 1) - 1, boxTop + 2, boxWidth, height << 1);
        screenGraphics.setColor(7829367);
        screenGraphics.fillRect(88 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(88 - (boxWidth >> 1), boxTop, boxWidth, height << 1);
        // The x position is measured with three dots, so the text starts at the same spot whatever
        // dot count is drawn.
        Canvas2.drawText(0, text, 88 - (Canvas2.measureWidth(0, new StringBuffer().append(strings[24]).append("...").toString()) >> 1), 110, Graphics.BOTTOM | Graphics.LEFT);
        // The box appears again only if loadingActive is set for the next frame; otherwise
        // showBusy frames fall to Canvas2.drawBusy.
        loadingActive = false;
      } else {
        Canvas2.drawBusy();
      }
    } else if (!menuActive) {
      // Clip reset to the whole 176 x 220 screen before drawing a menu.
      GameUtil.setClip(0, 0, 176, 220);
      if (inGame) {
        // Draws the top menu of menuStack, or menu 0 when nothing is selected or the stack is
        // empty.
        GameHelper.updateMenu(hasSelection && menuStackTop >= 0 ? menuStack[menuStackTop] : 0);
      } else if (!titleScreen) {
        // Marks this frame as idle so run may sleep after it if no key came for 10 seconds.
        idleFrame = true;
        GameHelper.updateMenu(hasSelection && menuStackTop >= 0 ? menuStack[menuStackTop] : 0);
      }
    } else {
      GameScreen2.drawScreen();
    }
    frameDone = true;
  }
  
  /**
   * Builds a canvas without a thread or owner; run and the key handling rely on the fields the
   * other constructor sets.
   */
  public GameScreen() {
    super(false);
  }
  
  /**
   * Records the owner and this instance in static fields and creates the thread without starting
   * it; GameMidlet starts it.
   */
  public GameScreen(GameMidlet owner) {
    super(false);
    midlet = owner;
    activeScreen = this;
    setFullScreenMode(true);
    gameThread = new Thread(this);
  }
  
  /**
   * Loads the config tables, sets up pools and state, then loops until gameThread is null. Each
   * loop waits out pauses, drains keys, runs fixed logic steps, switches modes when Canvas2
   * reports the current one ended, and repaints.
   */
  public final void run() {
    initialized = false;
    frameDone = true;
    inputMode = 0;
    // Releases any reader left from before, so opening resource "i" does not keep two readers.
    GameUtil.release(dataReader);
    dataReader = GameHelper.openResource("i", 0);
    configBytes = new byte[36];
    Canvas2.readBytes(dataReader, configBytes, 0, 36);
    // big-endian values; -1 once the data runs out
    configShorts = new short[281];
    // position is moved first; if it passes limit and GameUtil.spend cannot supply 2 more bytes
    // the value is -1, else the two bytes before position are joined, e.g. 0x01 and 0x02 give 258.
    for (int i = 0; i < 281; i++) {
      configShorts[i] = (dataReader.position += 2) > dataReader.limit && !GameUtil.spend(dataReader, 2) ? (short) -1
          : (short) (dataReader.data[dataReader.position - 2] << 8 | dataReader.data[dataReader.position - 1] & 0xff);
    }
    configInts = new int[197];
    for (int i = 0; i < 197; i++) {
      // Same advance-then-read pattern with 4 bytes; only the top byte keeps its sign, so 0xFF
      // 0x00 0x00 0x01 gives -16777215.
      configInts[i] = (dataReader.position += 4) > dataReader.limit && !GameUtil.spend(dataReader, 4) ? -1
          : dataReader.data[dataReader.position - 4] << 24 | (dataReader.data[dataReader.position - 3] & 0xff) << 16
          | (dataReader.data[dataReader.position - 2] & 0xff) << 8 | dataReader.data[dataReader.position - 1] & 0xff;
    }
    dataReader = GameUtil.release(dataReader);
    gameLoaded = false;
    menuActive = false;
    showBusy = false;
    repaintRequested = false;
    if (!initialized) {
      startMillis = (int)System.currentTimeMillis();
      gameTime = 0;
      frameTimer = 0;
      frameTotal = 0;
      GameScreen2.resetState();
      // A missing record or one whose length is not 5 is replaced by defaults.
      if ((recordOptions = GameUtil.readRecord("ropt")) == null || recordOptions.length != 5) {
        if (recordOptions != null)
          recordOptions = null;
        recordOptions = new byte[5];
        for (int i = 0; i < 5; i++)
          recordOptions[i] = 0;
        // The default options are all zero except byte 4, which is 1.
        recordOptions[4] = 1;
      }
      unitsReady = true;
      // All 250 actors and 25 effects are built up front, so later code reuses pool entries rather
      // than allocating.
      unitPool = new Actor[250];
      for (int i = 0; i < 250; i++)
        unitPool[i] = new Actor();
      freeActorIds = new int[250];
      animIndex = 0;
      unitSlots = new int[4];
      effectPool = new Effect[25];
      for (int i = 0; i < 25; i++)
        effectPool[i] = new Effect();
      effectCount = 0;
      nextUnitId = 1;
      Fonts.resetActorPool();
      titleScreen = true;
      prevFocus = -1;
      titleReady = false;
      hasSelection = false;
      lastFocus = -1;
      nextFocus = -1;
      inGame = false;
      bonusActive = false;
      routeNodes = null;
      routeIndex = 0;
      routeLength = 0;
      routeDone = false;
      targetX = -1;
      targetY = -1;
      targetLocked = false;
      bossId = -1;
      bossHealth = -1;
      bossPhase = -1;
      bossTimer = -1;
      bossAttack = -1;
      statusText = "";
      messageShown = false;
      messageQueued = false;
      messageBlocking = false;
      messageDone = false;
      messageTimer = 0;
      shopOpen = false;
      shopDirty = false;
      shopItem = -1;
      shopPrice = -1;
      coins = 0;
      gems = 0;
      keys = 0;
      lives = 0;
      score = 0;
      bestScore = -1;
      bestTime = -1;
      waypoints = null;
      panelItems = null;
      markerIcons = null;
      tutorialFlags = null;
      itemNames = null;
      itemDescriptions = null;
      mapMarkers = null;
      skillIds = null;
      skillCosts = null;
      skillLevels = null;
      enemyIds = null;
      enemyX = null;
      enemyY = null;
      enemyHealth = null;
      enemyStates = null;
      listValues = null;
      listLabels = null;
      slotX = new int[4];
      slotY = new int[4];
      hitZoneX = new int[16];
      hitZoneY = new int[16];
      hitZoneWidth = new int[16];
      hitZoneHeight = new int[16];
      hitZoneOwner = new int[16];
      // -1 marks a hit zone as unowned.
      for (int i = 0; i < 16; i++)
        hitZoneOwner[i] = -1;
      // Called with -1, -1 after the hit zones are cleared; both are ints.
      GameHelper.clearRange(-1, -1);
      rankNames = null;
      rankScores = null;
      achievementNames = null;
      achievementIds = null;
      dialogActive = false;
      holdTime = 0;
      holdStart = gameTime;
      inputBlocked = false;
      speedLevel = 1;
      hidden = false;
      // Loads episode 11 with "R" and sets state 0 as the last setup steps, after all fields above
      // are reset.
      GameUtil.loadEpisode(11, "R");
      GameUtil.setState(0);
      initialized = true;
      started = true;
    }
    gameLoaded = false;
    menuActive = false;
    showBusy = false;
    repaintRequested = false;
    loadingActive = false;
    paused = false;
    // Resets again outside the setup block and flushes keys queued during loading.
    GameUtil.resetState();
    Canvas2.clearKeyQueue();
    // Every path that returns checks gameThread, so shutdown stops the loop within one frame or
    // one 100 ms pause step.
    while (gameThread != null) {
      idleFrame = false;
      // Polls rather than waits, so shutdown during a pause is noticed within 100 ms.
      while (paused) {
        try {
          Thread.sleep(100L);
        } catch (Exception e) {}
        if (gameThread == null)
          return;
      }
      GameHelper.updateTimer();
      // Events are handled in arrival order; a press and its release in one drain are both seen,
      // so a short tap is not lost.
      for (int i = 0; i < keyCount; i++) {
        int key = keyQueue[i];
        if (keyDownFlags[i]) {
          keyHeld[key] = true;
          // Shortcut keys are consumed here and go no further, not even to Canvas2.handleKey.
          if (inputMode != 0) {
            boolean consumed;
            if ((inputMode & 1) == 1) {
              if (GameUtil.containsValue(key, 131101)) {
                Canvas2.triggerShortcut(4);
                consumed = true;
              } else if (GameUtil.containsValue(key, 131103)) {
                Canvas2.triggerShortcut(2);
                consumed = true;
              } else {
                consumed = false;
              }
            } else {
              consumed = false;
            }
            if (consumed)
              continue;
          }
          // Canvas2.handleKey gets the first chance at each key; the title and menu handling below
          // runs only when it returns false.
          if (!Canvas2.handleKey(key, true)) {
            if (!menuActive) {
              // Leaves the title only if input is not locked, no game is running and titleReady is
              // set; section 1 is unloaded and keys are flushed so the same press does not act
              // again.
              if (!inputLocked && !inGame && titleScreen && titleReady && GameUtil.containsValue(key, 262182)) {
                titleScreen = false;
                Fonts.unloadSection(1);
                GameUtil.resetState();
                Canvas2.clearKeyQueue();
              }
            } else {
              // Any of the four direction codes marks the direction as held and adds this frame's
              // time to holdTime.
              if (GameUtil.containsValue(key, 262160) || GameUtil.containsValue(key, 262164) || GameUtil.containsValue(key, 262152) || GameUtil.containsValue(key, 262156)) {
                directionHeld = true;
                holdTime += frameDelta;
              }
              // Menu keys are handled only when GameHelper.isPaused is false, controlScheme is not
              // 0 and input is not blocked.
              if (!GameHelper.isPaused() && controlScheme != 0 && !inputBlocked) {
                GameHelper.handleKeyMenu(key);
                // While a dialog is active, the first matching press that the pointer has not
                // taken becomes a fire press; pointerHandled stops a second key doing the same in
                // this drain.
                if (dialogActive && (!pointerHandled && !GameHelper.hasDialogBox() && GameUtil.containsValue(key, 131099))) {
                  firePressed = true;
                  pointerHandled = true;
                }
                // Scheme 2 moves a pointer and taps items; scheme 4 passes keys to
                // GameHelper.handleDpad; other schemes add nothing here.
                switch (controlScheme) {
                  case 2:
                    {
                      if (!dialogActive && !pointerHandled && GameUtil.containsValue(key, 131099)) {
                        boolean tapped;
                        // the bottom bar takes the tap before the pointer does
                        if (cursorY >= 220 - barHeight) {
                          int item = Canvas2.hitTest(cursorX, cursorY);
                          // Hit-test results from 0 to 498 count as a bar item; negative or larger
                          // values leave the tap to the pointer.
                          if (item >= 0 && item < 9 || 9 <= item && item < 499) {
                            itemTapped = true;
                            selectedItem = item;
                            itemChosen = true;
                            tapped = true;
                          } else {
                            tapped = false;
                          }
                        } else {
                          tapped = false;
                        }
                        if (tapped) {
                          pointerDown = false;
                          // Leaves the switch, so a tap taken by the bar never becomes a pointer
                          // press.
                          break;
                        }
                      }
                      if (!dialogActive && GameUtil.containsValue(key, 131099) && !pointerHandled) {
                        pointerPressed = true;
                        pointerHandled = true;
                      }
                      // A pending press turns into pointerDown on the same key, unless a dialog is
                      // active.
                      if (!dialogActive && pointerPressed && !pointerDown) {
                        pointerDown = true;
                        pointerPressed = false;
                      }
                      break;
                    }
                  case 4:
                    GameHelper.handleDpad(key);
                    break;
                  default:
                    break;
                }
              }
            }
          }
        } else if (keyHeld[key]) {
          // Releases only count for keys marked down, so a release with no matching press is
          // ignored.
          keyHeld[key] = false;
          // Direction hold ends only when Canvas2 did not take the release, the game mode is
          // active and none of the four direction keys is still held.
          if (!Canvas2.handleKey(key, false) && menuActive && !GameUtil.isKeyHeld(262160) && !GameUtil.isKeyHeld(262164) && !GameUtil.isKeyHeld(262152)
              && !GameUtil.isKeyHeld(262156)) {
            directionHeld = false;
            holdTime = 0;
          }
        }
      }
      // Resets the queue for the UI thread; events queued during the drain but after it read
      // keyCount are lost by this reset.
      keyCount = 0;
      if (gameThread == null)
        return;
      // Saved before the steps so lastFrameDelta gets this frame's delta.
      int elapsed = frameDelta;
      // fixed 16 ms logic steps
      stepRemainder += frameDelta;
      // With frameDelta 40 and 0 carried, two 16 ms steps run and 8 ms carry over; a delta under
      // 16 may run no step this frame.
      while (stepRemainder >= 16) {
        // In track mode 1 the step counter restarts when Canvas2 reports the track for stepTotal
        // inactive.
        if (trackMode == 1 && !Canvas2.isTrackActive(stepTotal))
          stepTotal = 0;
        GameHelper.resetTransform(unitPool[0]);
        Canvas2.stepUnit(unitPool[0]);
        stepRemainder -= 16;
      }
      // Runs once per frame, after however many fixed steps were taken.
      GameHelper.updateChildren(unitPool[0]);
      lastFrameDelta = elapsed;
      // A false result from the active mode's update ends that mode: game mode returns to the
      // title, the title enters game mode.
      if (menuActive) {
        if (!Canvas2.updateGame()) {
          // suspended keeps hideNotify and showNotify from queuing keys while the episode is torn
          // down.
          suspended = true;
          if (gameThread == null)
            return;
          GameScreen2.endEpisode();
          GameScreen2.resetState();
          gameLoaded = false;
          menuActive = false;
          repaintRequested = false;
          GameUtil.resetState();
          Canvas2.clearKeyQueue();
          suspended = false;
        }
      } else if (!Canvas2.updateTitle()) {
        // The title ended: switch to game mode, starting the episode on the first entry or
        // restoring the saved text layout on later entries.
        suspended = true;
        if (gameThread == null)
          return;
        repaintRequested = false;
        menuActive = true;
        // gameLoaded is set before startEpisode, so re-entering takes the savedText branch
        // instead.
        if (!gameLoaded) {
          Fonts.unloadSection(3);
          pendingUrl = null;
          GameScreen2.resetState();
          gameLoaded = true;
          GameScreen2.startEpisode();
        } else if (savedText != null) {
          // Lays out the saved text again with its stored font, size limits and centring, then
          // restores the input mode saved for the level.
          GameUtil.layoutText(savedTextId, savedTextFont, savedText, savedTextMaxWidth, savedTextMaxHeight, false, savedTextCentered);
          inputMode = levelInputMode;
        }
        Canvas2.clearKeyQueue();
        suspended = false;
      }
      if (gameThread == null)
        return;
      // Frames are drawn only when something asked for one; otherwise the thread just yields.
      if (repaintRequested) {
        activeScreen.requestRepaint();
        // Waits for paint to finish, or for shutdown. It keeps waiting while new input arrives, so
        // keys pressed during the frame are seen before continuing.
        do {
          inputPending = false;
          try {
            Thread.yield();
          } catch (Exception e) {}
        } while ((!frameDone || inputPending) && gameThread != null);
        // Cleared only after the frame is done, so a request made during the wait is dropped with
        // it.
        repaintRequested = false;
      } else {
        // Checked again before yielding so a shutdown during the update step exits now.
        if (gameThread == null)
          return;
        try {
          Thread.yield();
        } catch (Exception e) {}
      }
      // idle on the title screen: sleep until a key arrives
      if (!menuActive & idleFrame & lastInputTime + 10000 < (int)System.currentTimeMillis()) {
        synchronized (pauseLock) {
          try {
            // Ends after 10 seconds or when keyPressed calls notifyAll; if the wait throws,
            // lastInputTime is reset so the next loop does not sleep again at once.
            pauseLock.wait(10000L);
          } catch (Exception e) {
            lastInputTime = (int)System.currentTimeMillis();
          }
        }
      }
    }
  }
  
  /**
   * Clearing gameThread first makes run return at its next check; resources are freed only if
   * resourcesLoaded shows they were loaded.
   */
  public static void shutdown() {
    gameThread = null;
    Canvas2.releaseBackground();
    if (resourcesLoaded) {
      // Assumes layers holds 12 entries; each name is cleared before the entry itself, then the
      // array is dropped.
      for (int i = 0; i < 12; i++) {
        layers[i].name = null;
        layers[i] = null;
      }
      layers = null;
      for (int i = 0; i < episodeNames.length; i++)
        episodeNames[i] = null;
      episodeNames = null;
      // Layers 0 to 11 are released in Canvas2 and their tiles cleared in GameUtil, matching the
      // 12 entries above.
      for (int i = 0; i < 12; i++)
        Canvas2.releaseLayer(i);
      spriteWidths = null;
      spriteHeights = null;
      for (int i = 0; i < 12; i++)
        GameUtil.clearTiles(i);
      pendingValues = null;
      pendingSlots = null;
      // Cleared last so a second shutdown skips this block.
      resourcesLoaded = false;
    }
  }
}
