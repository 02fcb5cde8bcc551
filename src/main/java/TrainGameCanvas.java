import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas - handles all drawing and input.
 * Sliding-tile railway puzzle: the player slides track tiles to steer the trains.
 */
public class TrainGameCanvas extends FullCanvas implements Runnable {

    // Reference to MIDlet for closing app
    private TrainHero midlet;

    // Logo images
    private Image logoImage;        // Title logo on the loading screen
    private Image vendorLogoImage;  // Vendor logo shown on startup

    // Game state variables
    private byte screenState;        // Which screen to show (title, game, etc.)
    private int screenWidth;              // Device screen width
    private int screenHeight;             // Device screen height
    private int centerX;                  // Horizontal center (for menus)

    // Screen states
    private final byte STATE_LOADING = 0;    // Loading screen
    private final byte STATE_TITLE = 1;      // Main title menu
    private final byte STATE_STORY = 2;      // Scrolling intro story
    private final byte STATE_THANKS = 4;     // Exit screen with thanks message
    private final byte STATE_SOUND = 5;      // Sound settings screen
    private final byte STATE_HELP = 6;       // Help screen
    private final byte STATE_CREDITS = 7;    // Credits screen
    private final byte STATE_OUTRO = 8;      // Exit screen (drawn like STATE_THANKS)
    private final byte STATE_STAGE_INTRO = 10; // Stage intro screen
    private final byte STATE_PLAY = 11;      // Gameplay
    private final byte STATE_RESULT = 12;    // Stage complete
    private final byte STATE_FAILURE = 13;   // Failure screen after being caught
    private final byte STATE_BLANK = 14;     // Blank screen
    private final byte STATE_MENU_OVERLAY = 15; // In-game menu overlay

    private int frameTick;              // Frame counter for animations
    private int initialDelay;           // Set at startup, otherwise unused
    private int pendingCount;                // Unused counter

    // Audio system
    private Sound[] sounds;    // All sound effects/music
    private boolean soundMuted;             // Is sound off?
    private int volume;                   // Current volume (0-100)
    private int currentSoundIndex;                // Currently playing sound index

    // Game loop thread
    private Thread loopThread;
    private long sleepMillis;           // Frame delay in milliseconds

    // Input state flags
    private boolean upPressed;            // Up key held?
    private boolean rightPressed;         // Right key held?
    private boolean downPressed;          // Down key held?
    private boolean leftPressed;          // Left key held?
    private boolean selectPressed;        // Select key held?
    private boolean backPressed;          // Back/cancel held?

    // Image array - all game sprites loaded here
    private Image[] images;

    // Game progress
    private int level;                   // Current stage (1-5)
    private boolean menuEnabled;            // Can player navigate menu?
    private boolean introDone;              // Is intro animation finished?
    private int savedIndex;               // Saved menu selection
    private int dialoguePage;            // Current dialogue page
    private Font font;              // Text font
    private int lineHeight;               // Height of each text line
    private int linesPerPage;             // How many lines fit on screen
    private int maxScroll;                // Maximum scroll position
    private int scrollIndex;              // Current scroll position
    private int menuStage;            // Set after the credits wrap; not read elsewhere

    // Menu data
    private int cursorPos;                  // Unused
    private int scrollOffset;             // Text scroll offset
    private String[] menuItems;        // Main menu options
    private String[] reunionTexts;         // Level 5 dialogue
    private String[] wrappedLines;     // Word-wrapped text
    private String[] failureTexts;       // Failure screen text
    private String[] failureLines; // Word-wrapped failure text
    private String[] creditsLines;       // Credits scroll text
    private String helpText;              // Help screen content

    // Scrolling intro story
    private String[] introTexts;

    // Stage information
    private String[] stageNames;       // Stage names
    private String[] stageGoals;         // Stage objectives
    private String hintText;              // Level 1 dialogue

    // Dialogue texts
    private String[] dialogueTexts;      // Level 2 dialogue
    private String[] contactTexts;      // Level 3 dialogue
    private String[] rescueTexts;    // Level 4 dialogue

    // Per-frame pixel offsets within a tile for each movement path (10 frames per step)
    public static final int[][] pathOffsets = {
        {6, 6, 6, 6, 6, 6, 6, 6, 6, 6},
        {-4, -2, 0, 2, 4, 6, 8, 10, 12, 14},
        {16, 14, 12, 10, 8, 6, 4, 2, 0, -2},
        {-4, -2, -1, 1, 2, 3, 4, 5, 6, 6},
        {6, 6, 6, 5, 4, 3, 2, 1, -1, -2},
        {6, 6, 6, 7, 8, 9, 10, 11, 13, 14},
        {16, 14, 13, 11, 10, 9, 8, 7, 6, 6}
    };

    // Movement path index per track type (rows of 4 directions)
    public static final int[] pathMap = {1, 0, 2, 0, 3, 4, 6, 5, 3, 5, 6, 4};

    // Track tiles - 6x6 playfield inside a border of empty cells
    byte[][] board;

    // Menu state
    byte menuCursor;                 // Selected main menu item

    // AI train timing
    int aiTick;                      // Main timing counter for train movement
    int[] aiPhase;                   // Animation phase for each train

    // Train positions (col, row on 6x6 grid)
    int[] columns;                      // Column position per train
    int[] rows;                         // Row position per train
    int[] directions;                   // Movement direction per train (0 right, 1 down, 2 left, 3 up)
    int[] spriteVariant;                    // Sprite variants
    int[] horizontalPath;               // Horizontal offset path per train
    int[] verticalPath;                 // Vertical offset path per train

    // Pixel positions on screen
    int[] baseX;                        // Base X position
    int[] baseY;                        // Base Y position
    int[] drawX;                        // Drawing X position (with animation)
    int[] drawY;                        // Drawing Y position (with animation)

    // Train state tracking
    int[] tileType;                 // Track type under each train
    int[] movedFlag;                    // Did this train move this step?
    int newCol;                         // New column after move
    int newRow;                         // New row after move
    int[] waitTimer;                // Hold counter per train while its tile slides
    int[] ridingFlag;               // Is this train riding a sliding tile?

    // Animation state
    int animStep;                   // Tile slide progress in pixels
    int emptyCol;                   // Empty space column
    int emptyRow;                   // Empty space row
    int prevEmptyCol;               // Previous empty column
    int prevEmptyRow;               // Previous empty row
    int movingTile;              // Track type of the sliding tile

    // Player/target tracking
    int chaseTarget;                         // Which train the third train chases
    int resultCode;                // Stage result (5 cleared, 1 caught)

    // Input queues (how many taps buffered)
    int leftMoves;                  // Left movements queued
    int rightMoves;                 // Right movements queued
    int upMoves;                    // Up movements queued
    int downMoves;                  // Down movements queued

    // Menu navigation
    int menuRow;                  // Current menu row

    // Text scrolling
    int listScroll;               // Scroll position in text lists

    // Dialog text
    String[] wrappedText;        // Word-wrapped dialog box text

    // Animation infrastructure
    boolean firstFrame;             // First frame of new screen?
    boolean blink;                  // Blink animation toggle

    // Random number generator
    Random random;                     // For shuffling and AI

    /**
     * Arrays are created before initGame because resetBoard writes into them and the loop thread
     * started there may paint at once.
     */
    public TrainGameCanvas(TrainHero hero) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        menuStage = 1;
        menuItems = new String[]{"新游戏", "帮  助", "关  于", "退  出"};
        reunionTexts = new String[]{"兄弟，我终于找到你了。NND, 我们又可以一块打鬼子了!",
                "恩，前两天刚搞了一车皮二锅头，咱兄弟今天一醉方休.",
                "二锅头,难道敌人又在运军粮了，兄弟还有什么?",
                "烤鸡、烧鹅,明天再去搞它几车皮,山里的兄弟就够过冬了."};
        failureTexts = new String[]{"可惜,如此辛苦,还是找不到王强的人.",
                "道路是曲折的,前途是光明,不要放弃！"};
        creditsLines = new String[]{"发行", "示例发行公司", "www.publisher.example", "", "开发",
                "示例开发工作室", "www.developer.example", "", "美工策划",
                "示例美术工作室", "www.art.example", "", "游戏设计", "designer01", "",
                "游戏制作", "coder01", ""};
        helpText = "应用描述:\n"
                + "马鹏在去枣庄的路上遇到了刚爬上一辆火车的刘洪,刘洪是去找在上次鬼子围剿中失去联络的王强,于是马鹏掩护刘洪一起去枣庄.\n\n"
                + "应用使用规则:\n"
                + "游戏共有五关;刘洪驾车,玩家控制马鹏扳铁轨运行路线,避开敌人,寻找战友.\n\n"
                + "应用操作方法:\n"
                + "方向键上/数字键2  马鹏向上移\n"
                + "方向键下/数字键8  马鹏向下移\n"
                + "方向键左/数字键4  马鹏向左移\n"
                + "方向键右/数字键6  马鹏向右移\n"
                + "[功能左键]\n确认键或游戏选单\n"
                + "[功能右键]\n取消\n\n"
                + "sp电话:\n000-00000000\n"
                + "客服E-Mail:\nsupport@publisher.example\n";
        introTexts = new String[]{"", "", "", "", "", "20世纪,30年代末",
                "日本鬼子入侵的部", "队开入的吉林省的",
                "鲁南山区，共产党", "组织了一批煤矿工",
                "人，成立了鲁南游", "击队，对鬼子的枣",
                "庄一带的铁路运输", "线，进行打击。这",
                "就是抗日期间赫赫", "有名的铁道游击队",
                "游击队的两名主要", "人物，刘洪、王强",
                "他们都是枣庄人", "过去在煤矿上干活",
                "他们带领着队伍", "狠狠打击着鬼子的",
                "铁路运输线，枣庄", "一带的鬼子、伪军",
                "对他们闻风丧胆", "前段时间鬼子向",
                "枣庄增兵，开始不", "断扫荡游击队,游",
                "击队伍经常打散了", "八路军中央了解情",
                "况后，决定派马鹏", "支援游击队，他以",
                "前也是枣庄的铁道", "工人；马鹏在去枣",
                "庄的路上遇到了刚", "扒上一辆火车的刘",
                "洪，于是马鹏掩护", "刘洪一起去枣庄找",
                "王强。", "", "", "", "", "", "", "", ""};
        stageNames = new String[]{"前去枣庄", "鬼子的巡逻车",
                "寻找老吴", "营救游击队员", "同志相逢"};
        stageGoals = new String[]{"顺利到达到右边的目的地（枣庄）!",
                "躲避巡逻车到达右上角的目的地!",
                "遇见联络员老吴",
                "刘洪遇到游击队员,不能被伪军抓到!",
                "刘洪遇到王强,双方都不能让日军抓住"};
        hintText = "马鹏:前面就有鬼子的铁甲大炮巡逻车了,要小心避开它";
        dialogueTexts = new String[]{"刘洪:嗯,总算躲过了巡逻车了,可王强也不知到在枣庄那里阿,怎么办?……",
                "马鹏:(沉思中),对了,老吴最近在这一带活动,找他问问！"};
        contactTexts = new String[]{"联络员:王强带着队伍最近在西站活动!",
                "刘洪:太感谢你了……",
                "两人继续向北,兜了很久,都没有游击队的影子.这时北边传来的枪声",
                "两人立即赶去,看见一群伪军在追打一个游击队员……"};
        rescueTexts = new String[]{"游击队员:谢谢你们,救了我!",
                "刘洪：唉,可惜我还不能找到王强。。",
                "游击队员：前面我们一块搞鬼子的车呢,但可恶的伪军来了,把我们打散了",
                "王强就在北边了!砰～嘣～北边传来杂乱的枪声…"};
        // Rows and columns 0 and 7 are never written, so they stay 0. Every slide or train step
        // onto them is refused like a step into the gap, which is why no bounds check is needed.
        // Indexing is [row][col]. Inside the field, 0 marks the single gap and 1..3 are track
        // types.
        board = new byte[8][8];
        menuCursor = 0;
        aiPhase = new int[3];
        columns = new int[3];
        rows = new int[3];
        directions = new int[3];
        spriteVariant = new int[3];
        horizontalPath = new int[3];
        verticalPath = new int[3];
        baseX = new int[3];
        baseY = new int[3];
        drawX = new int[3];
        drawY = new int[3];
        tileType = new int[3];
        movedFlag = new int[3];
        waitTimer = new int[3];
        ridingFlag = new int[3];
        wrappedText = null;   // Initialize dialog
        blink = true;             // Start with blink on
        midlet = hero;            // Store MIDlet reference
        initGame();               // Initialize all game data
    }

    // ==========================================
    // Game Initialization
    // ==========================================

    /**
     * Initialize all game data and load resources.
     */
    private void initGame() {
        // resetBoard also creates random, so it runs before anything that draws.
        resetBoard();  // Set up starting positions

        // Start at level 1
        this.level = 1;

        // Initial delay
        this.initialDelay = 30;

        // Screen dimensions
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
        this.centerX = this.screenWidth / 2;

        // Frame delay: 100ms between frames
        this.sleepMillis = 100L;

        // Create image storage (34 images)
        this.images = new Image[34];

        // Load logos and the saved volume
        loadLogos();
        loadVolumeSetting();

        // No sound started yet
        this.currentSoundIndex = -1;

        // Text layout constants
        this.lineHeight = this.font.getHeight() + 2;
        this.scrollIndex = 0;
        this.scrollOffset = 15;

        // Calculate visible lines
        this.linesPerPage = (this.screenHeight - this.scrollOffset * 2) / this.lineHeight;
        // Example with a 12 px font: lineHeight is 14, so on a 128 px screen linesPerPage = (128 -
        // 30) / 14 = 7. The offset then becomes (128 - 98) / 2 = 15, centring that page.
        this.scrollOffset = (this.screenHeight - this.linesPerPage * this.lineHeight) / 2;

        // Maximum scroll
        this.maxScroll = this.creditsLines.length - 8;

        // Sound array (5 sounds)
        this.sounds = new Sound[5];

        // Start with loading screen
        this.screenState = STATE_LOADING;

        // Start game loop thread
        this.loopThread = new Thread(this);
        // Started last, after every field the first paint reads has been set.
        this.loopThread.start();
    }

    /**
     * Reset game board to random arrangement.
     * Shuffles track tiles and positions the trains for a new game.
     */
    private void resetBoard() {
        // Create random number generator
        this.random = new Random();

        // Fill the 35 playfield cells with track types 1-3
        for (int cell = 34; cell >= 0; cell--) {
            // Cells 0..34 fill rows 1..6, six per row. Before shuffling, track types 2 and 3 get
            // 12 cells each and type 1 gets 11. Cell 35 (row 6, column 6) is never filled or
            // shuffled, so the gap always starts there. It is cleared explicitly because an
            // earlier game may have left a tile in it.
            this.board[cell / 6 + 1][cell % 6 + 1] = (byte)((cell + 1) % 3 + 1);
        }

        // Bottom-right cell starts empty
        this.board[6][6] = 0;

        // Shuffle tiles
        for (int cell = 34; cell >= 0; cell--) {
            // Each cell swaps with any of the 35, itself included. Clearing the sign bit keeps %
            // in 0..34.
            int swapCell = (this.random.nextInt() & 0x7fffffff) % 35;

            // Swap positions
            byte tmp = this.board[cell / 6 + 1][cell % 6 + 1];
            this.board[cell / 6 + 1][cell % 6 + 1] = this.board[swapCell / 6 + 1][swapCell % 6 + 1];
            this.board[swapCell / 6 + 1][swapCell % 6 + 1] = tmp;
        }

        // Reset all game state
        this.aiTick = 9;                      // Main timer
        // aiTick is set to 9 above so that the first updateGame frame after a reset lands on tick
        // 0. That places every train before it is first drawn.
        this.chaseTarget = 1;                     // Chase train 1 initially
        this.animStep = 0;                    // Not animating
        this.emptyCol = 6;                       // Empty at bottom-right
        this.emptyRow = 6;
        this.prevEmptyCol = 6;
        this.prevEmptyRow = 6;
        this.movingTile = 0;

        // Set initial train positions and directions
        this.columns[0] = 1;
        // Train 0 starts bottom-left heading right, train 1 top-right heading left, and train 2
        // top-left heading right. All of them sit on tiles, since only (6, 6) is empty.
        this.columns[1] = 6;
        this.columns[2] = 1;
        this.rows[0] = 6;
        this.rows[1] = 1;
        this.rows[2] = 1;
        this.directions[0] = 0;
        this.directions[1] = 2;
        this.directions[2] = 0;
        this.spriteVariant[0] = 0;
        this.spriteVariant[1] = 1;
        this.spriteVariant[2] = 0;

        // Menu state
        this.menuRow = 0;
        this.savedIndex = 0;
        this.dialoguePage = 0;
        this.menuEnabled = true;
        this.introDone = false;
        this.listScroll = -1;

        // Clear all train states
        for (int cell = 2; cell >= 0; cell--) {
            this.movedFlag[cell] = 0;
            this.ridingFlag[cell] = 0;
            // -1 marks a free train. Any negative timer lets the train move.
            this.waitTimer[cell] = -1;
        }

        // Clear input state
        this.upPressed = false;
        this.downPressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.selectPressed = false;
        this.backPressed = false;

        // Animation state
        this.firstFrame = true;
        this.frameTick = 0;
    }

    /**
     * Load logo images.
     */
    private void loadLogos() {
        try {
            logoImage = Image.createImage("/logo.png");
            vendorLogoImage = Image.createImage("/venderlogo.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load volume setting from RMS (Record Management System).
     * RMS is persistent storage on the device.
     */
    private void loadVolumeSetting() {
        // The volume is stored as decimal text in record 1, and 0 means muted. In a new store
        // getRecord throws, needsDefault stays true, and the default becomes the store's first
        // record, which RMS numbers 1.
        boolean needsDefault = true;
        String volumeStr = "";

        // Try to load existing setting
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("volume", true);
            // Get first record
            byte[] data = rs.getRecord(1);
            volumeStr = new String(data);

            // Parse volume value
            this.volume = Integer.parseInt(volumeStr);
            if (this.volume == 0) {
                this.soundMuted = true;
            } else {
                this.soundMuted = false;
            }

            needsDefault = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed also when getRecord throws in a new store.
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // No saved setting - create default (100% volume)
        if (needsDefault) {
            try {
                rs = RecordStore.openRecordStore("volume", true);

                // Default volume is 100
                this.volume = 100;
                this.soundMuted = false;

                // Save to RMS
                byte[] volBytes = Integer.toString(this.volume).getBytes();
                rs.addRecord(volBytes, 0, volBytes.length);
                rs.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // ==========================================
    // Threading (Game Loop)
    // ==========================================

    /**
     * Main game loop in separate thread.
     */
    public void run() {
        // This loop never ends; the app leaves through destroyApp in drawThanks. repaint only
        // requests a paint, so a slow paint stretches a frame beyond sleepMillis.
        while (true) {
            // Request screen update
            repaint();

            // Wait before next frame
            sleep(this.sleepMillis);
        }
    }

    /**
     * Sleep helper.
     */
    private void sleep(long millis) {
        // An interruption is only printed; the loop carries on.
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ==========================================
    // Rendering
    // ==========================================

    /**
     * Main paint callback - called by system when screen needs update.
     */
    protected void paint(Graphics graphics) {
        // Game logic runs inside paint (drawGame calls updateGame and updateResult), so every
        // timing in this class counts painted frames, not milliseconds. If drawScreen throws,
        // frameTick does not advance that frame, and frame-based transitions stall with it.
        try {
            // Flip blink every 3 frames
            if (frameTick % 3 == 0) {
                // At 100 ms per frame, blink flips about every 300 ms.
                blink = !blink;
            }

            graphics.setFont(this.font);

            // Draw current screen based on state
            drawScreen(graphics);

            // Increment frame counter
            frameTick++;

            // Wrap around (to avoid overflow)
            if (frameTick >= Short.MAX_VALUE) {
                // Keeps frameTick within the range of a short. The % based checks see one uneven
                // step at the wrap.
                frameTick = 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Route to the correct draw function based on current state.
     */
    private void drawScreen(Graphics graphics) {
        switch (screenState) {
            case STATE_LOADING:
                drawLoading(graphics);
                break;

            case STATE_TITLE:
                drawTitle(graphics);
                break;

            case STATE_STORY:
                drawStory(graphics);
                break;

            case STATE_THANKS:
                drawThanks(graphics);
                break;

            case STATE_SOUND:
                drawSoundSettings(graphics);
                break;

            case STATE_HELP:
                drawHelp(graphics);
                break;

            case STATE_CREDITS:
                drawCredits(graphics);
                break;

            case STATE_OUTRO:
                drawThanks(graphics);  // Reuse thanks screen for outro
                break;

            case STATE_STAGE_INTRO:
                drawStageIntro(graphics);
                break;

            case STATE_PLAY:
                drawGame(graphics);
                break;

            case STATE_RESULT:
                drawStageResult(graphics);
                break;

            case STATE_FAILURE:
                drawFailure(graphics);
                break;

            case STATE_BLANK:
                drawEmpty(graphics);
                break;

            case STATE_MENU_OVERLAY:
                drawCursorMenu(graphics);
                break;
        }
    }

    /**
     * Draw loading screen with progress bar.
     */
    private void drawLoading(Graphics graphics) {
        // First 20 frames: show vendor logo
        if (frameTick < 20) {
            // The vendor logo fills the first 20 painted frames, about two seconds at 100 ms.
            // White background
            graphics.setColor(0xFFFFFF);
            graphics.fillRect(0, 0, getWidth(), getHeight());

            // Draw vendor logo at screen center
            graphics.drawImage(this.vendorLogoImage,
                getWidth() / 2,
                getHeight() / 2,
                Graphics.VCENTER | Graphics.HCENTER);

        } else {
            // After vendor logo, show app loading screen
            int y = 0;
            // Example: a 128 px screen gives (128 - 40) / 10 = 8 px per step.
            int barWidth = (this.screenWidth - 40) / 10;  // Width per progress step

            // Background fill
            graphics.setColor(0x00FFFFE1);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight - 47);

            // Main logo
            if (this.logoImage != null) {
                graphics.drawImage(this.logoImage, this.screenWidth / 2, y,
                    Graphics.TOP | Graphics.HCENTER);
            }

            y += 57;

            // Blue divider line
            graphics.setColor(0x000072BC);
            graphics.fillRect(20, y, this.screenWidth - 40, 2);
            y += 4;

            // Developer website
            graphics.setColor(0x00000000);
            graphics.drawString("www.developer.example", this.screenWidth / 2, y,
                Graphics.TOP | Graphics.HCENTER);

            y = this.screenHeight - 47;

            // Loading bar background
            graphics.setColor(0x00FFFFE1);
            graphics.fillRect(0, y, this.screenWidth, 47);

            // Loading text
            graphics.setColor(0x000072BC);
            graphics.drawString("载入中...", this.screenWidth / 2, y,
                Graphics.TOP | Graphics.HCENTER);

            // Load resources step by step
            loadAssetsStep();

            // Draw progress bar
            y += 17;
            graphics.setColor(0x000072BC);
            // The width is negative before frame 30, and fillRect draws nothing for it. The bar
            // reaches the full border width at step 10.
            graphics.fillRect(20, y, (frameTick - 30) * barWidth, 8);

            // Progress bar border
            graphics.setColor(0x00000000);
            graphics.drawRect(20, y, this.screenWidth - 40, 8);
        }
    }

    /**
     * Load assets step by step (called during loading animation).
     */
    private void loadAssetsStep() {
        // Steps are keyed to exact frameTick values 30, 31, 32 and 42, so each runs once as long
        // as frameTick rises by one per paint. Frames 20..29 show this screen without loading
        // anything. Step 12 resets frameTick, which ends the loading screen.
        switch (frameTick - 30) {
            // Step 0: Load sprite images
            case 0:
                // Files /0.png to /33.png fill images in order. A file that fails to load leaves
                // its slot null.
                for (int index = 0; index < 34; index++) {
                    try {
                        this.images[index] = Image.createImage("/" + index + ".png");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            // Step 1: Load sound files
            case 1:
                for (int index = 0; index < 5; index++) {
                    // A sound that fails to load is stored as null, which playSound skips.
                    this.sounds[index] = loadSound("/" + index + ".ott", 1);
                }
                break;

            // Step 2: Disable sound (can be changed by player)
            case 2:
                // Whatever loadVolumeSetting read, sound is off after this step.
                this.soundMuted = true;
                this.volume = 0;
                break;

            // Step 12: Loading complete, go to the sound settings, whose exits lead to the title
            case 12:
                this.screenState = STATE_SOUND;
                playSound(0, 0);     // Play title sound
                resetInput();
                this.frameTick = 0;
                break;
        }
    }

    /**
     * Draw title screen menu.
     */
    private void drawTitle(Graphics graphics) {
        // When no animation, show static menu
        if (leftMoves == 0 && rightMoves == 0) {
            // Background title image
            graphics.drawImage(this.images[9], 0, 0, Graphics.LEFT | Graphics.TOP);

            // Draw menu item with outline
            drawOutlinedText(graphics, this.menuItems[this.menuCursor],
                60, 102, Graphics.TOP | Graphics.HCENTER,
                0x0A2855, 0xFFFFFF);

            // Blinking arrows to indicate selection
            if (frameTick % 4 > 1) {
                // Both arrows are placed from the width of the first menu item's text, whichever
                // item is shown.
                graphics.drawImage(this.images[14],
                    60 - this.font.stringWidth("新游戏") / 2 - 5,
                    104, Graphics.RIGHT | Graphics.TOP);

                graphics.drawImage(this.images[24],
                    60 + this.font.stringWidth("新游戏") / 2 + 5,
                    104, Graphics.LEFT | Graphics.TOP);
            }
        }

        // When left/right arrows pressed, animate menu change
        if (leftMoves > 0 || rightMoves > 0) {
            // Reset animation on first frame
            if (this.firstFrame) {
                // firstFrame is set only by resetBoard, so this restart of frameTick happens once
                // per reset.
                this.frameTick = 0;
                this.firstFrame = false;
            }

            // Each queued press takes a five-frame step. Frame 3 shows the transition image, and
            // frame 5 applies one press and restarts the count. Left and right queued together
            // cancel out. The static menu above is drawn only while nothing is queued.
            switch (frameTick % 6) {
                // Transition frame
                case 3:
                    graphics.drawImage(this.images[16], 58, 102,
                        Graphics.TOP | Graphics.HCENTER);
                    break;

                // Move to next/previous item
                case 5:
                    if (leftMoves > 0) {
                        leftMoves--;
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 3;  // Wrap to last item
                        }
                    }

                    if (rightMoves > 0) {
                        rightMoves--;
                        menuCursor++;
                        if (menuCursor > 3) {
                            menuCursor = 0;  // Wrap to first item
                        }
                    }

                    // Show new current item
                    drawOutlinedText(graphics, this.menuItems[this.menuCursor],
                        60, 102, Graphics.TOP | Graphics.HCENTER,
                        0x0A2855, 0xFFFFFF);

                    frameTick = 0;  // Reset timer
                    break;
            }
        }
    }

    /**
     * Draw story/intro screen - scrolling text.
     */
    private void drawStory(Graphics graphics) {
        // Only every fifth frame redraws, so the text moves 5 px per 500 ms. The frames in between
        // leave the last image on screen.
        if (frameTick % 5 == 0) {
            // Ends when only the last 7 entries of introTexts remain; those are blank padding.
            if (this.scrollIndex == this.introTexts.length - 7) {
                this.screenState = STATE_STAGE_INTRO;
                this.frameTick = 0;
            } else if (frameTick == 0) {
                // A new game sets frameTick to 0 before the first paint, which resets the scroll
                // here.
                this.scrollIndex = 0;
                this.scrollOffset = 0;
            }
            drawScrollList(graphics);
        }
    }

    /**
     * Draw scrolling text list with header and footer frames.
     */
    private void drawScrollList(Graphics graphics) {
        // Black background
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 128, 128);

        this.scrollOffset -= 5;
        graphics.setColor(0x00FFFFFF);

        // Draw visible text lines
        for (int line = this.scrollIndex; line < this.introTexts.length; line++) {
            // yPos uses the absolute line index, so starting at scrollIndex only skips lines
            // already above the screen. The -20..144 window keeps partly visible lines.
            int yPos = this.scrollOffset + line * this.lineHeight + 2;

            // Only draw lines that are visible
            if (yPos > -20 && yPos < 144) {
                if (yPos < 0) {
                    // scrollIndex ends on a line partly above the top, and the next pass starts
                    // from it.
                    this.scrollIndex = line;  // Update scroll as text scrolls off
                }

                if (this.introTexts[line] != null) {
                    graphics.drawString(this.introTexts[line], 10, yPos, Graphics.LEFT | Graphics.TOP);
                }
            } else if (yPos >= 144) {
                break;  // Stop when past bottom of screen
            }
        }

        // Top bar
        graphics.setClip(0, 0, 128, 20);
        graphics.drawImage(this.images[10], 0, 0, Graphics.LEFT | Graphics.TOP);

        // Bottom bar
        graphics.setClip(0, 108, 128, 20);
        // An x of -128 shows the part of image 10 that lies 128 px in from its left edge.
        graphics.drawImage(this.images[10], -128, 108,
            Graphics.LEFT | Graphics.TOP);

        // The clip is restored to the full screen so the frame image is not cut to the bottom
        // strip.
        graphics.setClip(0, 0, 128, 128);

        // Center frame decoration
        graphics.drawImage(this.images[15],
            (this.screenWidth - this.images[15].getWidth()) / 2,
            (this.screenHeight - this.images[15].getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draw sound settings screen.
     */
    private void drawSoundSettings(Graphics graphics) {
        // Frame decoration
        graphics.drawImage(this.images[15],
            (this.screenWidth - this.images[15].getWidth()) / 2,
            (this.screenHeight - this.images[15].getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);

        // Draw tile grid background
        for (int cell = 35; cell >= 0; cell--) {
            graphics.drawImage(this.images[10],
                (cell % 6) * 20 + 4,
                (cell / 6) * 20 + 4,
                Graphics.LEFT | Graphics.TOP);
        }

        int y = 30;
        graphics.setColor(0xFFCC33);

        // "Sound Settings" title
        drawOutlinedText(graphics, "声音设定", 20, y,
            Graphics.LEFT | Graphics.TOP, 0, 0xFFCC33);

        y += 20;

        // "On" option
        drawOutlinedText(graphics, "开", centerX - 10, y,
            Graphics.TOP | Graphics.HCENTER, 0, 0xFFCC33);

        // Icon for "On"
        graphics.drawImage(this.images[11], 63, y,
            Graphics.LEFT | Graphics.TOP);

        // Cursor next to the active option
        if (this.soundMuted) {
            graphics.drawImage(this.images[12], 25, y + 20 + 2,
                Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(this.images[12], 25, y + 2,
                Graphics.LEFT | Graphics.TOP);
        }

        y += 20;

        // "Off" option
        drawOutlinedText(graphics, "关", centerX - 10, y,
            Graphics.TOP | Graphics.HCENTER, 0, 0xFFCC33);

        // Icon for "Off"
        graphics.drawImage(this.images[13], 63, y,
            Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draw help screen.
     */
    private void drawHelp(Graphics graphics) {
        drawDialogBox(graphics, "帮助", this.helpText);
    }

    /**
     * Draw credits screen - auto-scrolling credits.
     */
    private void drawCredits(Graphics graphics) {
        if (frameTick % 5 == 0) {
            if (this.scrollIndex == this.creditsLines.length) {
                // Reset scroll state
                this.scrollIndex = 0;
                this.menuStage = 1;
                this.scrollOffset = (this.screenHeight - this.linesPerPage * this.lineHeight) / 2;
            } else {
                if (frameTick == 0) {
                    // The list starts at y 128, just below the 128 px screen.
                    this.scrollOffset = 128;
                }

                // Reset scroll when past the end
                if (this.scrollOffset < 0 - (this.creditsLines.length - 1) * (this.lineHeight + 2)) {
                    // Restarts from the bottom once the last line has scrolled past the top. The
                    // threshold spaces lines lineHeight + 2 apart.
                    this.scrollOffset = 128;
                }
            }

            drawCreditsList(graphics);
        }
    }

    /**
     * Draw auto-scrolling credits list.
     */
    private void drawCreditsList(Graphics graphics) {
        // Black background
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 128, 128);

        this.scrollOffset -= 5;
        graphics.setColor(0x00FFFFFF);

        // Draw visible credit lines
        for (int line = 0; line < this.creditsLines.length; line++) {
            int yPos = this.scrollOffset + line * this.lineHeight + 2;
            if (yPos > -20 && yPos < 144) {
                if (this.introTexts[line] != null) {
                    graphics.drawString(this.creditsLines[line],
                        this.screenWidth / 2, yPos,
                        Graphics.TOP | Graphics.HCENTER);
                }
            } else if (yPos >= 144) {
                break;
            }
        }

        // Top and bottom bars
        graphics.drawImage(this.images[10], 0, 0, Graphics.LEFT | Graphics.TOP);
        graphics.drawImage(this.images[10], -128, 108,
            Graphics.LEFT | Graphics.TOP);

        graphics.drawImage(this.images[15],
            (this.screenWidth - this.images[15].getWidth()) / 2,
            (this.screenHeight - this.images[15].getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draw text with outline (stroke effect).
     * Draws text in outline color first (offset by 1px), then in main color.
     */
    private void drawOutlinedText(Graphics graphics, String text, int x, int y,
                                   int anchor, int outlineColor, int textColor) {
        // Draw outline
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y - 1, anchor);  // Top-left
        graphics.drawString(text, x - 1, y + 1, anchor);  // Bottom-left
        graphics.drawString(text, x - 1, y, anchor);      // Left
        graphics.drawString(text, x, y - 1, anchor);      // Top
        graphics.drawString(text, x, y + 1, anchor);      // Bottom
        graphics.drawString(text, x + 1, y - 1, anchor);  // Top-right
        graphics.drawString(text, x + 1, y + 1, anchor);  // Bottom-right
        graphics.drawString(text, x + 1, y, anchor);      // Right

        // Draw main text on top
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draw dialog box with title and scrollable text.
     */
    private void drawDialogBox(Graphics graphics, String title, String body) {
        // Black background
        graphics.setColor(0x00000000);
        graphics.fillRect(0, 0, 128, 128);

        // Calculate frame dimensions
        int titleX = (this.screenWidth - this.font.stringWidth(title) - 10) / 2;
        int titleY = 8;
        int header = this.font.getHeight() + 8;

        int iconSize = 10;
        int scrollBarX = this.screenWidth - 8 - 6;
        int scrollBarTop = 19 + header - this.font.getHeight();

        int scrollIncrement = 0;
        int lineWidth = this.screenWidth - 12 - iconSize - 20 + 4;
        int textHeight = this.screenHeight - 12 - header - 6;
        int lineX = 16 - iconSize / 2;
        int lineY = 6 + header + 3;
        // Example with a 12 px font on a 128 px screen: header 20, textHeight 128 - 12 - 20 - 6 =
        // 90, and 90 / 17 = 5 lines per page. lineWidth is 90 px.
        int linesPerPage = textHeight / (this.font.getHeight() + 5);

        // Word-wrap text if not done yet
        if (wrappedText == null) {
            // Wrapped once and kept. Later calls ignore body until wrappedText is set back to
            // null, so showing a different text needs that reset first.
            wrappedText = wrapText(body, lineWidth);
        }

        // Calculate scrollbar parameters
        if (wrappedText.length - linesPerPage - 1 > 0) {
            // Pixels the indicator moves per scroll line.
            scrollIncrement = (lineY + (this.font.getHeight() + 5) * linesPerPage
                - 8 - scrollBarTop + 10)
                / (wrappedText.length - linesPerPage - 2);
        }

        graphics.setColor(0xFC8145);

        // Handle scrolling input
        if (downMoves > 0 && this.listScroll < this.wrappedText.length - linesPerPage - 1) {
            // listScroll runs from -1 (title page) to wrappedText.length - linesPerPage - 1.
            // Presses beyond either end are dropped rather than kept for later.
            downMoves--;
            this.listScroll++;
        } else {
            downMoves = 0;
        }

        if (upMoves > 0 && this.listScroll > -1) {
            upMoves--;
            this.listScroll--;
        } else {
            upMoves = 0;
        }

        if (this.listScroll == -1) {
            // Show title when at top
            graphics.setColor(0xFFCC33);
            graphics.drawString(title, titleX, titleY, Graphics.LEFT | Graphics.TOP);

            // Show first page of text
            for (int line = 0; line < linesPerPage; line++) {
                // Assumes the body wraps to at least linesPerPage lines.
                graphics.drawString(this.wrappedText[line], lineX,
                    lineY + (this.font.getHeight() + 5) * line,
                    Graphics.LEFT | Graphics.TOP);
            }
        } else {
            // Show scrolled text
            int lineCount;
            // Scrolled pages show one line more than the title page. Line listScroll is drawn one
            // row above lineY, in the space the title used.
            if (this.wrappedText.length - this.listScroll >= linesPerPage + 1) {
                lineCount = linesPerPage + 1;
            } else {
                lineCount = this.wrappedText.length - this.listScroll;
            }

            for (int line = this.listScroll; line < lineCount + this.listScroll; line++) {
                graphics.setColor(0xFFCC33);
                graphics.drawString(this.wrappedText[line], lineX,
                    lineY + (this.font.getHeight() + 5) * (line - 1 - this.listScroll),
                    Graphics.LEFT | Graphics.TOP);
            }
        }

        // Draw scrollbar
        graphics.drawLine(scrollBarX, scrollBarTop, scrollBarX,
            lineY + (this.font.getHeight() + 5) * linesPerPage - 2);

        // Draw scroll indicator
        graphics.drawImage(this.images[12], scrollBarX - 4,
            scrollBarTop + (this.listScroll + 1) * scrollIncrement,
            Graphics.LEFT | Graphics.TOP);

        // Frame decoration
        graphics.drawImage(this.images[15],
            (this.screenWidth - this.images[15].getWidth()) / 2,
            (this.screenHeight - this.images[15].getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Word-wrap text to fit within maxWidth.
     * @return Array of wrapped lines
     */
    private String[] wrapText(String text, int maxWidth) {
        Vector vector = new Vector();
        int lineCount = 0;

        int textLength = text.length();
        int start = 0;

        // Every pass takes at least one character, so the loop ends for any maxWidth. A '\n' ends
        // a line and is dropped, so two in a row give an empty line, and an empty text returns one
        // empty line. A line closes on the first character that makes it wider than maxWidth, and
        // that character stays on it.
        do {
            boolean hasNewline = false;
            int end = start + 1;
            int lineEnd = start;

            // Build a line one character at a time
            while (end <= textLength) {
                if (text.charAt(end - 1) == '\n') {
                    lineEnd = end;
                    hasNewline = true;
                    break;
                }
                lineEnd = end;
                if (this.font.stringWidth(text.substring(start, end)) > maxWidth) {
                    break;
                }
                end++;
            }

            lineCount++;

            if (lineEnd > textLength) {
                lineEnd = textLength;
            }

            if (hasNewline) {
                // Split at newline (exclude newline from string)
                vector.addElement(text.substring(start, lineEnd - 1));
            } else {
                vector.addElement(text.substring(start, lineEnd));
            }

            start = lineEnd;
        } while (start < textLength);

        // Convert vector to array
        String[] result = new String[lineCount];
        vector.copyInto(result);
        return result;
    }

    /**
     * Draw exit/thanks screen.
     */
    private void drawThanks(Graphics graphics) {
        graphics.drawImage(this.images[15],
            (this.screenWidth - this.images[15].getWidth()) / 2,
            (this.screenHeight - this.images[15].getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);

        for (int cell = 35; cell >= 0; cell--) {
            graphics.drawImage(this.images[10],
                (cell % 6) * 20 + 4,
                (cell / 6) * 20 + 4,
                Graphics.LEFT | Graphics.TOP);
        }

        // Thank you message
        String thanksMsg = "感谢使用示例开发工作室产品。";
        String[] lines = wrapText(thanksMsg, this.screenWidth - 12 * 2);

        for (int line = 0; line < lines.length; line++) {
            drawOutlinedText(graphics, lines[line],
                64, 20 + (this.font.getHeight() + 10) * line,
                Graphics.TOP | Graphics.HCENTER,
                0, 0xFFCC33);
        }

        // Auto-quit after showing message
        if (frameTick > 10) {
            this.midlet.destroyApp(true);
        }
    }

    /**
     * Draw stage intro screen.
     */
    private void drawStageIntro(Graphics graphics) {
        // Black background
        graphics.setColor(0x000000);
        // stageNames and stageGoals are indexed by level - 1, so level must be 1..5 here.
        graphics.fillRect(0, 0, 128, 128);

        // Frame decoration
        graphics.drawImage(this.images[15],
            (this.screenWidth - this.images[15].getWidth()) / 2,
            (this.screenHeight - this.images[15].getHeight()) / 2,
            Graphics.LEFT | Graphics.TOP);

        // Stage number
        drawOutlinedText(graphics, "第 " + this.level + " 关",
            this.screenWidth / 2, this.screenHeight / 2 - 50,
            Graphics.TOP | Graphics.HCENTER,
            0, 0xFFCC33);

        // Stage name
        drawOutlinedText(graphics, this.stageNames[this.level - 1],
            this.screenWidth / 2, this.screenHeight / 2 - 35,
            Graphics.TOP | Graphics.HCENTER,
            0, 0xFFCC33);

        // "Goal" label
        drawOutlinedText(graphics, "过关条件",
            this.screenWidth / 2, this.screenHeight / 2 - 10,
            Graphics.TOP | Graphics.HCENTER,
            0, 0xFFCC33);

        // Goal description
        String[] lines = wrapText(this.stageGoals[this.level - 1],
            this.screenWidth - 12 * 2);

        for (int line = 0; line < lines.length; line++) {
            drawOutlinedText(graphics, lines[line],
                this.screenWidth / 2,
                this.screenHeight / 2 - 10 + 20 + (this.font.getHeight() + 2) * line,
                Graphics.TOP | Graphics.HCENTER,
                0, 0xFFCC33);
        }
    }

    // ==========================================
    // Game Logic
    // ==========================================

    /**
     * Update train movements and AI (called every frame).
     */
    private void updateGame() {
        // Advance main timer
        aiTick = (aiTick + 1) % 10;

        // === Third train decision making (once per 10 frames) ===
        if (aiTick == 6 && waitTimer[2] < 0) {
            // Level 5: chase the nearer train once close to one of them
            if ((abs(columns[2] - columns[0]) + abs(rows[2] - rows[0]) < 3
                || abs(columns[2] - columns[1]) + abs(rows[2] - rows[1]) < 3)
                && level == 5) {

                // Pick the nearer train
                if (abs(columns[2] - columns[0]) + abs(rows[2] - rows[0])
                    < abs(columns[2] - columns[1]) + abs(rows[2] - rows[1])) {
                    // Reached only in level 5, when train 2 is within 3 cells (|dcol| + |drow|) of
                    // train 0 or 1. On a tie neither assignment runs and the previous target
                    // stays.
                    chaseTarget = 0;  // Chase train 0
                }
                if (abs(columns[2] - columns[0]) + abs(rows[2] - rows[0])
                    > abs(columns[2] - columns[1]) + abs(rows[2] - rows[1])) {
                    chaseTarget = 1;  // Chase train 1
                }

                // Turn to face target
                if (directions[2] == 0 || directions[2] == 2) {
                    // Train 2 turns only onto the other axis, toward the target's row or column.
                    // When it is already level with the target on that axis, the direction is
                    // kept.
                    if (rows[2] < rows[chaseTarget]) {
                        directions[2] = 1;
                    }
                    if (rows[2] > rows[chaseTarget]) {
                        directions[2] = 3;
                    }
                } else {
                    if (columns[2] < columns[chaseTarget]) {
                        directions[2] = 0;
                    }
                    if (columns[2] > columns[chaseTarget]) {
                        directions[2] = 2;
                    }
                }
            } else {
                // Normal AI - random turning
                if ((this.random.nextInt() & 0x7fffffff) % 3 == 0) {
                    // One time in three, train 2 turns by 1 or 3 quarter turns, that is left or
                    // right, never straight back. Masking the sign bit keeps nextInt()
                    // non-negative before %.
                    directions[2] = (directions[2]
                        + ((this.random.nextInt() & 0x7fffffff) % 2 * 2 + 1)) % 4;
                }
            }

            // Update offset paths based on direction
            horizontalPath[2] = pathMap[directions[2]];
            // Same pairing as for trains 0 and 1, but always on the first pathMap row. Example:
            // heading down (1) gives horizontal pathMap[1] = 0, so x stays at 6, and vertical
            // pathMap[0] = 1, so y runs from -4 to 14.
            verticalPath[2] = pathMap[directions[2] + 1 - directions[2] % 2 * 2];
        }

        // === Update Train Positions (at start of AI cycle) ===
        for (int i = 0; i < 3; i++) {
            // aiTick cycles 0..9, one step per painted frame. Tick 0 recomputes base positions and
            // offset paths, tick 6 lets train 2 choose a turn, and tick 9 turns and steps the
            // trains by one cell. A train with a non-negative waitTimer skips all of this.
            if (waitTimer[i] < 0 && aiTick == 0) {
                // Get track type under train
                if (i < 2) {
                    // Only trains 0 and 1 read their tile here. tileType[2] keeps its initial 0,
                    // so train 2 always follows the first pathMap row and changes direction only
                    // through the choice made at tick 6. Board values 1..3 become tile types 0..2.
                    tileType[i] = this.board[rows[i]][columns[i]] - 1;

                    // The >= 0 test skips a tile type of -1 (board value 0). A pathMap entry of
                    // 0 means the horizontal path is fixed, and in that case the previous sprite
                    // variant is kept.
                    if (tileType[i] * 4 + directions[i] >= 0
                        && pathMap[tileType[i] * 4 + directions[i]] != 0) {
                        // Odd path indices (1, 3, 5) give variant 0 and even ones (2, 4, 6) give
                        // variant 1. drawGame adds the variant to the train's image index.
                        spriteVariant[i] = 1 - pathMap[tileType[i] * 4 + directions[i]] % 2;
                    }
                }

                // Set animation paths
                horizontalPath[i] = pathMap[tileType[i] * 4 + directions[i]];
                // pathMap is indexed by tileType * 4 + direction, and each value is a row of
                // pathOffsets. The horizontal path is the entry itself. The vertical path is its
                // partner in the same pair: index + 1 for directions 0 and 2, index - 1 for 1 and 3.
                // Example: tile type 1 heading right reads pathMap[4] = 3 (arrive from the left
                // edge to the centre) and pathMap[5] = 4 (leave the centre upward). This matches
                // the turn 3 - 0 = 3 made at tick 9.
                verticalPath[i] = pathMap[tileType[i] * 4 + directions[i]
                    + 1 - directions[i] % 2 * 2];

                // Set base pixel position
                baseX[i] = (columns[i] - 1) * 20;
                baseY[i] = (rows[i] - 1) * 20;
            }
        }

        // === Handle Player Input (when not animating) ===
        if (animStep == 0) {
            // Queued presses move the gap. For example, up lets the tile above slide down into it.
            newCol = emptyCol;
            newRow = emptyRow;

            // Player wants to move vertically
            if (upMoves > 0) {
                newRow--;
                upMoves--;
            }
            if (downMoves > 0) {
                newRow++;
                downMoves--;
            }

            // Player wants to move horizontally
            if (newRow == emptyRow) {
                // Vertical presses take priority. Horizontal ones are considered only when the row
                // did not change, so at most one slide starts per frame and there is no diagonal
                // move. Up and down queued together cancel out and let a horizontal press through.
                // Queued presses wait while a slide is running.
                if (leftMoves > 0) {
                    newCol--;
                    leftMoves--;
                }
                if (rightMoves > 0) {
                    newCol++;
                    rightMoves--;
                }
            }

            // Check if move is valid
            if ((newCol != emptyCol || newRow != emptyRow)
                && board[newRow][newCol] != 0) {
                // Start animation
                prevEmptyCol = emptyCol;
                // Inside the field the only 0 is the gap itself, so this test refuses only moves
                // onto the border.
                prevEmptyRow = emptyRow;
                emptyCol = newCol;
                emptyRow = newRow;
                movingTile = board[emptyRow][emptyCol];
                // Clearing the cell at once keeps trains from stepping onto the tile's old cell
                // during the slide. The destination stays 0 until updateResult drops the tile
                // there.
                board[emptyRow][emptyCol] = 0;  // Remove from old position
                animStep = 4;  // Begin animation
            }
        }

        // === Move/Update All Trains ===
        for (int i = 0; i < 3; i++) {
            if (waitTimer[i] < 0) {
                if (aiTick == 9) {
                    // Update direction based on track type
                    if (i < 2) {
                        // Tile type 1 swaps directions 0↔3 and 1↔2. Tile type 2 maps 0→1, 1→0, 2→3
                        // and 3→2. Tile type 0 keeps the direction. The type used is the one read
                        // at tick 0, so the turn applies as the train leaves the tile it just
                        // crossed.
                        if (tileType[i] == 1) {
                            directions[i] = 3 - directions[i];
                        }
                        if (tileType[i] == 2) {
                            directions[i] = (5 - directions[i]) % 4;
                        }
                    }

                    // Try to move train
                    newCol = columns[i];
                    newRow = rows[i];
                    // Direction 0 adds 1 to the column, 2 subtracts 1, and odd directions leave it
                    // unchanged. The next line does the same for rows: 1 (down) adds 1 and 3 (up)
                    // subtracts 1.
                    columns[i] += (1 - directions[i]) * (1 - directions[i] % 2);
                    rows[i] += (2 - directions[i]) * (directions[i] % 2);
                    movedFlag[i] = 1;

                    // If blocked, stay and face opposite direction
                    if (board[rows[i]][columns[i]] == 0) {
                        // Both the gap and the border hold 0. Reversing here sends the train back
                        // along its own track on the next cycle.
                        columns[i] = newCol;
                        rows[i] = newRow;
                        directions[i] = (directions[i] + 2) % 4;  // Reverse
                        movedFlag[i] = 0;
                    }
                }

                // Animation phases
                aiPhase[i] = aiTick;
                // A blocked train keeps phases 2..8, so its sprite stops short of the tile edges
                // before it turns back. For path 1 this limits the offset to 0..12.
                if (movedFlag[i] == 0) {
                    // If didn't move, keep within the tile
                    if (aiTick < 2) {
                        aiPhase[i] = 2;
                    }
                    if (aiTick > 8) {
                        aiPhase[i] = 8;
                    }
                }
            }

            // Check if wait timer expired
            if (waitTimer[i] % 10 == aiTick) {
                // For a held train, a timer of t + 10 drops to t ten frames later and to t - 10
                // ten frames after that. A train is therefore held for 20 frames. A free timer of
                // -1 never matches, because Java's % keeps the sign and aiTick is never negative.
                waitTimer[i] -= 10;
            }

            // Train sits on the tile that just started sliding
            if (animStep == 4 && columns[i] == emptyCol && rows[i] == emptyRow) {
                // animStep is 4 only on the frame a slide begins. At that point emptyCol/emptyRow
                // hold the cell the tile is leaving, so this finds trains standing on that tile. A
                // train that is already held keeps its current timer.
                if (waitTimer[i] < 0) {
                    waitTimer[i] = aiTick + 10;  // Hold the train while the tile slides
                }
                ridingFlag[i] = 1;  // Train rides along with the tile
            }

            // Calculate draw position based on animation
            drawX[i] = baseX[i] + pathOffsets[horizontalPath[i]][aiPhase[i]]
                + (prevEmptyCol - emptyCol) * animStep * ridingFlag[i];
            // Each pathOffsets row gives the offset for aiPhase 0..9. Row 0 holds the centre (6).
            // Rows 1 and 2 cross the whole tile in 2 px steps. Rows 3 and 6 arrive at the centre
            // from the low or high edge, and rows 4 and 5 leave the centre toward the low or high
            // edge. Example: heading right on a straight tile in column 3, baseX is 40 and drawX
            // runs 36, 38 … 54. The last term moves riding trains with the sliding tile: it points
            // from the tile's old cell (emptyCol/emptyRow) toward its destination
            // (prevEmptyCol/prevEmptyRow) by animStep pixels. A ridingFlag of 0 cancels it.
            drawY[i] = baseY[i] + pathOffsets[verticalPath[i]][aiPhase[i]]
                + (prevEmptyRow - emptyRow) * animStep * ridingFlag[i];
        }
    }

    /**
     * Calculate absolute value.
     */
    private int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Check for collisions and game results.
     */
    private void updateResult() {
        // Check stage goals
        if (ridingFlag[0] == 0 && ridingFlag[1] == 0) {
            if (level == 1) {
                // Level 1: reached the goal on the right
                if (drawX[0] > 104 && drawY[0] > 44 && drawY[0] < 64) {
                    resultCode = 5;  // Success!
                }
            } else if (level == 2) {
                // Level 2: reached the goal at the top right
                if (drawY[0] > 0 && drawY[0] < 20 && drawX[0] > 104) {
                    // Top row (centre line at drawY 6) in the right column, next to the marker
                    // drawn at y 6.
                    resultCode = 5;  // Success!
                }
            } else if (level >= 3) {
                // Level 3+: trains 0 and 1 meet
                if (abs(drawX[0] - drawX[1]) + abs(drawY[0] - drawY[1]) < 10) {
                    // Both meeting and catching use a pixel distance |dx| + |dy| below 10.
                    resultCode = 5;  // Success!
                }
            }
        }

        // Levels 1-2: trains 0 and 1 collide
        if (level <= 2) {
            // In level 1, train 1 is not drawn but still moves, so this can set 1. drawGame only
            // acts on a 1 above level 1. Level 3 has no catching rule.
            if (ridingFlag[0] == 0 && ridingFlag[1] == 0
                && abs(drawX[0] - drawX[1]) + abs(drawY[0] - drawY[1]) < 10) {
                resultCode = 1;  // Caught
            }
        } else if (level > 3) {
            // Level 4+: train 2 must not reach train 0 or 1
            if (ridingFlag[2] == 0 && ridingFlag[0] == 0
                && abs(drawX[0] - drawX[2]) + abs(drawY[0] - drawY[2]) < 10) {
                // Train 2 counts only from level 4 on, the first level that draws it.
                resultCode = 1;  // Caught
            }
            if (ridingFlag[2] == 0 && ridingFlag[1] == 0
                && abs(drawX[1] - drawX[2]) + abs(drawY[1] - drawY[2]) < 10) {
                resultCode = 1;  // Caught
            }
        }

        // Update animation
        if (animStep > 0) {
            // animStep runs 4, 8, 12, 16, 20 over five frames. updateGame sets 4 and that frame
            // draws it, and each call here adds 4. On the frame that draws 20, the tile is stored
            // and animStep returns to 0.
            if (animStep == 20) {
                // Animation complete - finalize positions
                board[prevEmptyRow][prevEmptyCol] = (byte)movingTile;

                // Riding trains take the destination cell, and their base shifts by the same 20 px
                // before ridingFlag is cleared. The next frame then draws them exactly where the
                // slide ended.
                for (int i = 0; i < 3; i++) {
                    if (ridingFlag[i] == 1) {
                        columns[i] = prevEmptyCol;
                        rows[i] = prevEmptyRow;
                        baseX[i] += (prevEmptyCol - emptyCol) * animStep;
                        baseY[i] += (prevEmptyRow - emptyRow) * animStep;
                    }
                    ridingFlag[i] = 0;
                }

                animStep = -4;  // Back to 0 after the increment below
            }
            animStep += 4;
        }
    }

    /**
     * Draw main gameplay.
     */
    private void drawGame(Graphics graphics) {
        // Black background
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        // Update game logic
        updateGame();

        // Background pattern
        graphics.drawImage(this.images[15], 0, 0,
            Graphics.TOP | Graphics.LEFT);

        // Draw game board (tracks)
        for (int cell = 35; cell >= 0; cell--) {
            // Board values 0..3 map to images 5..8. Cell 35 is row 6, column 6, and the grid is
            // drawn 4 px in from the screen edge.
            graphics.drawImage(this.images[this.board[cell / 6 + 1][cell % 6 + 1] + 5],
                (cell % 6) * 20 + 4,
                (cell / 6) * 20 + 4,
                Graphics.LEFT | Graphics.TOP);
        }

        // Goal marker (level 1)
        if (level == 1) {
            if (blink) {
                graphics.drawImage(this.images[33], this.screenWidth - 5, 50,
                    Graphics.RIGHT | Graphics.TOP);
            }
        }
        // Goal marker (level 2)
        else if (level == 2) {
            if (blink) {
                graphics.drawImage(this.images[33], this.screenWidth - 5, 6,
                    Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Draw sliding tile if animating
        if (animStep > 0) {
            graphics.drawImage(this.images[movingTile + 5],
                (emptyCol - 1) * 20 + 4 + (prevEmptyCol - emptyCol) * animStep,
                (emptyRow - 1) * 20 + 4 + (prevEmptyRow - emptyRow) * animStep,
                Graphics.LEFT | Graphics.TOP);
        }

        // Choose how many trains to draw based on level
        int spriteCount;
        // All three trains are simulated in every level; this only chooses how many are drawn.
        if (level == 1) {
            spriteCount = 1;
        } else if (level == 2 || level == 3) {
            spriteCount = 2;
        } else {
            spriteCount = 3;
        }

        // Draw trains (with special sprite variants per level)
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            // Level 5 draws train 2 with image 20. In the next three branches spriteIndex is 1, so
            // the products select images 29/30 in level 2, 27/28 in level 3 and 31/32 in level 4.
            // Otherwise train 0 uses images 0/1 and train 1 images 2/3. spriteVariant[2] is set
            // only in resetBoard, so train 2 shows image 4 in level 4.
            if (spriteIndex >= 2 && level >= 5) {
                // Level 5: third train sprite
                graphics.drawImage(this.images[20],
                    drawX[spriteIndex], drawY[spriteIndex],
                    Graphics.LEFT | Graphics.TOP);
            } else if (level == 2 && spriteIndex == 1) {
                // Level 2: second train sprite
                graphics.drawImage(this.images[spriteIndex * 29 + spriteVariant[spriteIndex]],
                    drawX[spriteIndex], drawY[spriteIndex],
                    Graphics.LEFT | Graphics.TOP);
            } else if (level == 3 && spriteIndex == 1) {
                // Level 3: second train sprite
                graphics.drawImage(this.images[spriteIndex * 27 + spriteVariant[spriteIndex]],
                    drawX[spriteIndex], drawY[spriteIndex],
                    Graphics.LEFT | Graphics.TOP);
            } else if (level == 4 && spriteIndex == 1) {
                // Level 4: second train sprite
                graphics.drawImage(this.images[spriteIndex * 31 + spriteVariant[spriteIndex]],
                    drawX[spriteIndex], drawY[spriteIndex],
                    Graphics.LEFT | Graphics.TOP);
            } else {
                // Normal sprites
                graphics.drawImage(this.images[spriteIndex * 2 + spriteVariant[spriteIndex]],
                    drawX[spriteIndex], drawY[spriteIndex],
                    Graphics.LEFT | Graphics.TOP);
            }
        }

        // Check for game over or win
        updateResult();

        // Stage cleared
        if (resultCode == 5) {
            // The board is reset as soon as the stage is cleared. level rises only when the result
            // screen is left in keyPressed.
            screenState = STATE_RESULT;
            resetBoard();
            resultCode = 0;
            resetInput();
            playSound(2, 0);
        }
        // Caught: go to failure screen
        else if (resultCode == 1 && level > 1) {
            // frameTick restarts on entry because drawFailure returns to the title after 300
            // frames.
            if (screenState != STATE_FAILURE) {
                screenState = STATE_FAILURE;
                this.frameTick = 0;
                playSound(1, 0);
            }
            resetInput();
        }
    }

    /**
     * Draw stage result screen with dialogue.
     */
    private void drawStageResult(Graphics graphics) {
        // Black background
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        // Pattern background
        graphics.drawImage(this.images[15], 0, 0,
            Graphics.TOP | Graphics.LEFT);

        // Level 5 reunion scene
        if (level == 5) {
            graphics.drawImage(this.images[25],
                (this.screenWidth - this.images[25].getWidth()) / 2,
                this.screenHeight / 2 - this.images[25].getHeight() - 53,
                Graphics.LEFT | Graphics.TOP);

            // Alternating image
            if (frameTick % 4 == 0) {
                graphics.drawImage(this.images[17],
                    (this.screenWidth - this.images[17].getWidth()) / 2,
                    this.screenHeight / 2 - this.images[17].getHeight() - 35,
                    Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.images[18],
                    (this.screenWidth - this.images[18].getWidth()) / 2,
                    this.screenHeight / 2 - this.images[18].getHeight() - 35,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Characters walk in over the first 24 frames
            if (frameTick < 24) {
                // The walk-in advances one image width every 6 frames. At frame 18 the left figure
                // is 3 widths in, where it rests from frame 24.
                graphics.drawImage(this.images[0],
                    frameTick / 6 * this.images[0].getWidth(),
                    this.screenHeight / 2 - this.images[0].getHeight() - 10,
                    Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(this.images[2],
                    this.screenWidth - frameTick / 6 * this.images[2].getWidth(),
                    this.screenHeight / 2 - this.images[2].getHeight() - 10,
                    Graphics.LEFT | Graphics.TOP);
            } else {
                // Alternating images
                if (frameTick % 10 == 0) {
                    graphics.drawImage(this.images[22],
                        (this.screenWidth - this.images[22].getWidth()) / 2,
                        this.screenHeight / 2 - this.images[22].getHeight() - 20,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[23],
                        (this.screenWidth - this.images[23].getWidth()) / 2,
                        this.screenHeight / 2 - this.images[23].getHeight() - 25,
                        Graphics.LEFT | Graphics.TOP);
                }
                graphics.drawImage(this.images[0],
                    3 * this.images[0].getWidth(),
                    this.screenHeight / 2 - this.images[0].getHeight() - 10,
                    Graphics.LEFT | Graphics.TOP);
                graphics.drawImage(this.images[2],
                    this.screenWidth - 4 * this.images[2].getWidth(),
                    this.screenHeight / 2 - this.images[2].getHeight() - 10,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Dialogue box
            graphics.setColor(0, 0, 0);
            graphics.fillRect(8, this.screenHeight / 2,
                this.screenWidth - 14, 65);

            // dialoguePage reaches 0..3 here, since keyPressed leaves level 5 on select at page
            // 3. Page 3 has no portrait.
            this.wrappedLines = wrapText(this.reunionTexts[this.dialoguePage],
                this.screenWidth - 20 - this.images[0].getWidth());

            // Speaker portrait
            if (this.dialoguePage == 0) {
                if (blink) {
                    graphics.drawImage(this.images[0], 8, this.screenHeight / 2 + 3,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[1], 8, this.screenHeight / 2 + 3,
                        Graphics.LEFT | Graphics.TOP);
                }
            } else if (this.dialoguePage == 1) {
                if (blink) {
                    graphics.drawImage(this.images[2], 8, this.screenHeight / 2 + 3,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[3], 8, this.screenHeight / 2 + 3,
                        Graphics.LEFT | Graphics.TOP);
                }
            } else if (this.dialoguePage == 2) {
                if (blink) {
                    graphics.drawImage(this.images[17], 8, this.screenHeight / 2 + 3,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[18], 8, this.screenHeight / 2 + 3,
                        Graphics.LEFT | Graphics.TOP);
                }
            }

            // Draw dialogue text with outline
            for (int line = 0; line < wrappedLines.length; line++) {
                drawOutlinedText(graphics, wrappedLines[line],
                    15 + this.images[0].getWidth() / 2 + 2,
                    this.screenHeight / 2 + (this.font.getHeight() + 5) * line + 5,
                    Graphics.LEFT | Graphics.TOP,
                    0x0A2855, 0xFFFFFF);
            }
        }
        // Level 1 dialogue
        else if (level == 1) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(8, this.screenHeight / 2 - 20,
                this.screenWidth - 14, 75);

            this.wrappedLines = wrapText(this.hintText,
                this.screenWidth - 20 - this.images[0].getWidth());

            // Speaker portrait
            if (blink) {
                graphics.drawImage(this.images[0], 8, this.screenHeight / 2 + 3,
                    Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.images[1], 8, this.screenHeight / 2 + 3,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Dialogue text
            for (int line = 0; line < this.wrappedLines.length; line++) {
                drawOutlinedText(graphics, this.wrappedLines[line],
                    15 + this.images[0].getWidth() / 2 + 2,
                    this.screenHeight / 2 + (this.font.getHeight() + 5) * line + 5 - 20,
                    Graphics.LEFT | Graphics.TOP,
                    0x0A2855, 0xFFFFFF);
            }
        }
        // Level 2 dialogue
        else if (level == 2) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(8, this.screenHeight / 2 - 20,
                this.screenWidth - 14, 75);

            this.wrappedLines = wrapText(this.dialogueTexts[this.dialoguePage],
                this.screenWidth - 20 - this.images[0].getWidth());

            // Speaker portrait
            if (blink) {
                graphics.drawImage(this.images[0], 8, this.screenHeight / 2 + 3 - 20,
                    Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.images[1], 8, this.screenHeight / 2 + 3 - 20,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Dialogue text
            for (int line = 0; line < this.wrappedLines.length; line++) {
                drawOutlinedText(graphics, this.wrappedLines[line],
                    15 + this.images[0].getWidth() / 2 + 2,
                    this.screenHeight / 2 + (this.font.getHeight() + 5) * line + 5 - 20,
                    Graphics.LEFT | Graphics.TOP,
                    0x0A2855, 0xFFFFFF);
            }
        }
        // Level 3 dialogue
        else if (level == 3) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(8, this.screenHeight / 2 - 20,
                this.screenWidth - 14, 75);

            this.wrappedLines = wrapText(this.contactTexts[this.dialoguePage],
                this.screenWidth - 20 - this.images[0].getWidth());

            // Alternating portraits
            if (this.dialoguePage == 0) {
                if (blink) {
                    graphics.drawImage(this.images[27], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[28], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                }
            } else {
                if (blink) {
                    graphics.drawImage(this.images[0], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[1], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                }
            }

            // Dialogue text
            for (int line = 0; line < this.wrappedLines.length; line++) {
                drawOutlinedText(graphics, this.wrappedLines[line],
                    15 + this.images[0].getWidth() / 2 + 2,
                    this.screenHeight / 2 + (this.font.getHeight() + 5) * line + 5 - 20,
                    Graphics.LEFT | Graphics.TOP,
                    0x0A2855, 0xFFFFFF);
            }
        }
        // Level 4 dialogue
        else if (level == 4) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(8, this.screenHeight / 2 - 20,
                this.screenWidth - 14, 75);

            this.wrappedLines = wrapText(this.rescueTexts[this.dialoguePage],
                this.screenWidth - 20 - this.images[0].getWidth());

            // Alternating portraits
            if (this.dialoguePage == 0) {
                if (blink) {
                    graphics.drawImage(this.images[31], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[32], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                }
            } else if (this.dialoguePage == 1) {
                if (blink) {
                    graphics.drawImage(this.images[0], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[1], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                }
            } else if (this.dialoguePage == 2) {
                if (blink) {
                    graphics.drawImage(this.images[31], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                } else {
                    graphics.drawImage(this.images[32], 8, this.screenHeight / 2 + 3 - 20,
                        Graphics.LEFT | Graphics.TOP);
                }
            }

            // Dialogue text
            for (int line = 0; line < this.wrappedLines.length; line++) {
                drawOutlinedText(graphics, this.wrappedLines[line],
                    15 + this.images[0].getWidth() / 2 + 2,
                    this.screenHeight / 2 + (this.font.getHeight() + 5) * line + 5 - 20,
                    Graphics.LEFT | Graphics.TOP,
                    0x0A2855, 0xFFFFFF);
            }
        }
    }

    /**
     * Draw the failure screen shown after being caught.
     */
    private void drawFailure(Graphics graphics) {
        // Black background
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 128);

        // Pattern background
        graphics.drawImage(this.images[15], 0, 0,
            Graphics.TOP | Graphics.LEFT);

        // Animated scene
        if (frameTick % 10 < 5) {
            graphics.drawImage(this.images[2],
                (this.screenWidth - this.images[2].getWidth()) / 2,
                (this.screenHeight - this.images[2].getHeight()) / 2 - 20,
                Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[19],
                (this.screenWidth - this.images[19].getWidth()) / 2 + 20,
                (this.screenHeight - this.images[19].getHeight()) / 2 - 20 - 20,
                Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[25],
                (this.screenWidth - this.images[25].getWidth()) / 2 + 20,
                (this.screenHeight - this.images[25].getHeight()) / 2 - 28 - 20,
                Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(this.images[21],
                (this.screenWidth - this.images[21].getWidth()) / 2,
                (this.screenHeight - this.images[21].getHeight()) / 2 - 20,
                Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[19],
                (this.screenWidth - this.images[19].getWidth()) / 2 + 20,
                (this.screenHeight - this.images[19].getHeight()) / 2 - 21 - 20,
                Graphics.LEFT | Graphics.TOP);
            graphics.drawImage(this.images[25],
                (this.screenWidth - this.images[25].getWidth()) / 2 + 20,
                (this.screenHeight - this.images[25].getHeight()) / 2 - 29 - 20,
                Graphics.LEFT | Graphics.TOP);
        }

        // Dialogue box
        graphics.setColor(0, 0, 0);
        graphics.fillRect(8, this.screenHeight / 2, this.screenWidth - 14, 55);

        // Two pages; keyPressed leaves on select at page 1.
        this.failureLines = wrapText(this.failureTexts[this.dialoguePage],
            this.screenWidth - 20 - this.images[0].getWidth());

        // Speaker portrait
        if (this.dialoguePage == 0) {
            if (blink) {
                graphics.drawImage(this.images[3], 8, this.screenHeight / 2 + 3,
                    Graphics.LEFT | Graphics.TOP);
            } else {
                graphics.drawImage(this.images[21], 8, this.screenHeight / 2 + 3,
                    Graphics.LEFT | Graphics.TOP);
            }
        } else if (this.dialoguePage == 1) {
            graphics.drawImage(this.images[17], 8, this.screenHeight / 2 + 3,
                Graphics.LEFT | Graphics.TOP);
        }

        for (int line = 0; line < this.failureLines.length; line++) {
            drawOutlinedText(graphics, this.failureLines[line],
                15 + this.images[0].getWidth() / 2 + 2,
                this.screenHeight / 2 + (this.font.getHeight() + 5) * line + 5,
                Graphics.LEFT | Graphics.TOP,
                0x0A2855, 0xFFFFFF);
        }

        // Return to title after 300 frames
        if (frameTick > 300) {
            // 300 frames is about 30 s at 100 ms per frame.
            this.screenState = STATE_TITLE;
            this.frameTick = 0;
            resetInput();
            level = 1;  // Reset to level 1
            resultCode = 0;
            playSound(0, 0);
        }
    }

    /**
     * Draw blank screen.
     */
    private void drawEmpty(Graphics graphics) {
        // Nothing to draw
    }

    /**
     * Draw in-game cursor menu overlay.
     */
    private void drawCursorMenu(Graphics graphics) {
        // Menu background
        graphics.setColor(0, 0, 0);
        // The cursor rows are 17 px apart for menuRow 0 (resume), 1 (help) and 2 (quit to title),
        // matching keyPressed.
        graphics.fillRect(30, 30, 70, 60);

        // Menu options image
        graphics.drawImage(this.images[26], 55, 35,
            Graphics.LEFT | Graphics.TOP);

        // Cursor for selected item
        graphics.drawImage(this.images[12], 35,
            37 + this.menuRow * 17,
            Graphics.LEFT | Graphics.TOP);
    }

    // ==========================================
    // Input Handling
    // ==========================================

    /**
     * Handle key press events.
     */
    protected void keyPressed(int keyCode) {
        // Codes -1..-4 are the arrow keys and -6/-7 the soft keys as FullCanvas reports them. '2',
        // '4', '6' and '8' are the digit key codes. Press flags stay true until keyReleased, so
        // the state switch below also sees keys still held from earlier presses. Move queues are
        // counted in every state.
        switch (keyCode) {
            // Back/cancel button (right soft key)
            case -7:
                if (screenState == STATE_MENU_OVERLAY) {
                    // From menu overlay, go back to the game
                    screenState = STATE_PLAY;
                    resetInput();
                    break;
                }
                backPressed = true;
                break;

            // Select button (left soft key)
            case -6:
                if (screenState == STATE_PLAY) {
                    // In game, open menu overlay
                    screenState = STATE_MENU_OVERLAY;
                    // Returns before the state switch, so this same press cannot also act in the
                    // overlay. The loop thread repaints within a frame.
                    return;
                } else {
                    selectPressed = true;
                }
                break;

            // Right arrow / Numpad 6
            case -4:
            case '6':
                rightPressed = true;
                rightMoves++;
                // The move sound plays only during play; the press is still queued on every
                // screen.
                if (screenState == STATE_PLAY) {
                    playSound(4, 1);  // Play move sound
                }
                break;

            // Left arrow / Numpad 4
            case -3:
            case '4':
                leftPressed = true;
                leftMoves++;
                if (screenState == STATE_PLAY) {
                    playSound(4, 1);  // Play move sound
                }
                break;

            // Down arrow / Numpad 8
            case -2:
            case '8':
                downPressed = true;
                downMoves++;
                if (screenState == STATE_PLAY) {
                    playSound(4, 1);  // Play move sound
                }
                break;

            // Up arrow / Numpad 2
            case -1:
            case '2':
                upPressed = true;
                upMoves++;
                if (screenState == STATE_PLAY) {
                    playSound(4, 1);  // Play move sound
                }
                break;
        }

        // Handle state-specific input
        switch (screenState) {
            // Title screen
            case STATE_TITLE:
                if (selectPressed && menuCursor == 0) {
                    // New game
                    this.scrollIndex = 0;
                    this.frameTick = 0;
                    this.screenState = STATE_STORY;
                    resetBoard();
                    resetInput();
                    stopSound();
                } else if (selectPressed && menuCursor == 3) {
                    // Exit
                    this.frameTick = 0;
                    this.screenState = STATE_OUTRO;
                    resetInput();
                    stopSound();
                } else if (selectPressed && menuCursor == 2) {
                    // Credits
                    this.screenState = STATE_CREDITS;
                    this.frameTick = 0;
                    this.scrollIndex = 0;
                    resetInput();
                    stopSound();
                } else if (selectPressed && menuCursor == 1) {
                    // Help
                    this.screenState = STATE_HELP;
                    resetInput();
                    stopSound();
                }
                break;

            // Story screen
            case STATE_STORY:
                if (backPressed || selectPressed) {
                    this.screenState = STATE_STAGE_INTRO;
                    this.frameTick = 0;
                }
                break;

            // Sound settings
            case STATE_SOUND:
                // Up/down toggles mute, select or back returns to the title
                if (upPressed || downPressed) {
                    // The click plays before the toggle, so it is heard only when switching sound
                    // off.
                    playSound(3, 1);
                    if (this.menuEnabled) {
                        if (this.soundMuted) {
                            this.soundMuted = false;
                            this.volume = 100;
                        } else {
                            this.soundMuted = true;
                            this.volume = 0;
                        }
                    }
                    repaint();
                } else if (selectPressed) {
                    if (this.menuEnabled) {
                        this.savedIndex = 0;
                        this.screenState = STATE_TITLE;
                        this.frameTick = 0;
                        resetInput();
                        playSound(0, 0);
                    }
                } else if (backPressed && this.menuEnabled) {
                    this.savedIndex = 0;
                    this.screenState = STATE_TITLE;
                    this.frameTick = 0;
                    resetInput();
                    playSound(0, 0);
                }
                break;

            // Help screen
            case STATE_HELP:
                if (backPressed || selectPressed) {
                    // A menuRow of -1 marks help opened from the in-game menu.
                    if (this.menuRow == -1) {
                        // Came from the in-game menu
                        this.screenState = STATE_PLAY;
                        repaint();
                        serviceRepaints();
                        this.screenState = STATE_MENU_OVERLAY;
                        this.listScroll = -1;
                        this.menuRow = 0;
                        resetInput();
                    } else {
                        // Return to title
                        this.screenState = STATE_TITLE;
                        this.frameTick = 0;
                        this.listScroll = -1;
                        resetInput();
                        playSound(0, 0);
                    }
                }
                break;

            // Credits screen
            case STATE_CREDITS:
                if (backPressed || selectPressed) {
                    this.scrollIndex = 0;
                    this.screenState = STATE_TITLE;
                    this.frameTick = 0;
                    this.listScroll = -1;
                    resetInput();
                    playSound(0, 0);
                }
                break;

            // Stage intro
            case STATE_STAGE_INTRO:
                if (backPressed || selectPressed) {
                    this.screenState = STATE_PLAY;
                    resetInput();
                    this.frameTick = 0;
                }
                break;

            // Stage result
            case STATE_RESULT:
                // Select turns pages, and back skips the rest. The last page index depends on the
                // level: 1 for level 2, and 3 for levels 3, 4 and 5. level is raised
                // only here, after drawGame has already reset the board.
                if (level == 1) {
                    if (selectPressed || backPressed) {
                        this.screenState = STATE_STAGE_INTRO;
                        this.frameTick = 0;
                        resetInput();
                        resultCode = 0;
                        dialoguePage = 0;  // Reset dialogue index
                        playSound(0, 0);
                        level++;
                    }
                } else if (level == 2) {
                    if ((selectPressed && dialoguePage == 1) || backPressed) {
                        this.screenState = STATE_STAGE_INTRO;
                        this.frameTick = 0;
                        resetInput();
                        resultCode = 0;
                        dialoguePage = 0;
                        playSound(0, 0);
                        level++;
                    } else if (selectPressed) {
                        dialoguePage++;  // Next dialogue
                    }
                } else if (level == 3) {
                    if ((selectPressed && dialoguePage == 3) || backPressed) {
                        this.screenState = STATE_STAGE_INTRO;
                        this.frameTick = 0;
                        resetInput();
                        resultCode = 0;
                        dialoguePage = 0;
                        playSound(0, 0);
                        level++;
                    } else if (selectPressed) {
                        dialoguePage++;
                    }
                } else if (level == 4) {
                    if ((selectPressed && dialoguePage == 3) || backPressed) {
                        this.screenState = STATE_STAGE_INTRO;
                        this.frameTick = 0;
                        resetInput();
                        resultCode = 0;
                        dialoguePage = 0;
                        playSound(0, 0);
                        level++;
                    } else if (selectPressed) {
                        dialoguePage++;
                    }
                } else {
                    // After level 5 the game returns to the title, where a new game starts at level 1.
                    if ((selectPressed && dialoguePage == 3) || backPressed) {
                        this.screenState = STATE_TITLE;
                        level = 1;  // Reset to level 1
                        this.frameTick = 0;
                        resetInput();
                        resultCode = 0;
                        dialoguePage = 0;
                        playSound(0, 0);
                    } else if (selectPressed) {
                        dialoguePage++;
                    }
                }
                break;

            // Failure screen
            case STATE_FAILURE:
                // Page 1 is the last entry of failureTexts.
                if ((selectPressed && dialoguePage == 1) || backPressed) {
                    this.screenState = STATE_TITLE;
                    this.frameTick = 0;
                    resetInput();
                    resultCode = 0;
                    level = 1;  // Reset to level 1
                    dialoguePage = 0;
                    playSound(0, 0);
                } else if (selectPressed) {
                    dialoguePage++;
                }
                break;

            // Cursor menu overlay
            case STATE_MENU_OVERLAY:
                // menuRow stays within 0..2.
                if (downPressed && menuRow < 2) {
                    menuRow++;
                    playSound(3, 1);
                } else if (upPressed && menuRow > 0) {
                    menuRow--;
                    playSound(3, 1);
                } else if (selectPressed && menuRow == 0) {
                    // Resume game
                    this.screenState = STATE_PLAY;
                    stopSound();
                } else if (selectPressed && menuRow == 2) {
                    // Quit to title
                    level = 1;
                    this.screenState = STATE_TITLE;
                    this.frameTick = 0;
                    resetInput();
                    playSound(0, 0);
                } else if (selectPressed && menuRow == 1) {
                    // Help from in-game
                    this.menuRow = -1;
                    this.screenState = STATE_HELP;
                    this.frameTick = 0;
                    resetInput();
                    stopSound();
                } else if (backPressed) {
                    // Back to the game
                    this.screenState = STATE_PLAY;
                    stopSound();
                }
                break;
        }

        // Force screen update
        repaint();
    }

    /**
     * Reset all input movement counters.
     */
    private void resetInput() {
        // Called on screen changes so presses queued on one screen do not act on the next. Held
        // flags are left alone.
        leftMoves = 0;
        rightMoves = 0;
        upMoves = 0;
        downMoves = 0;
    }

    /**
     * Handle key release events.
     */
    protected void keyReleased(int keyCode) {
        // Clears only the held flags; queued presses remain until they are consumed or reset.
        switch (keyCode) {
            // Back/cancel
            case -7:
                backPressed = false;
                break;

            // Select
            case -6:
                selectPressed = false;
                break;

            // Right
            case -4:
            case '6':
                rightPressed = false;
                break;

            // Left
            case -3:
            case '4':
                leftPressed = false;
                break;

            // Down
            case -2:
            case '8':
                downPressed = false;
                break;

            // Up
            case -1:
            case '2':
                upPressed = false;
                break;
        }
    }

    // ==========================================
    // Sound Management
    // ==========================================

    /**
     * Play a sound.
     * @param index Sound array index
     * @param loopCount Loop count passed to Sound.play
     */
    private void playSound(int index, int loopCount) {
        // Don't play if muted, or same sound requested again without looping
        if (!this.soundMuted && (currentSoundIndex != index || loopCount != 0)) {
            // Stop current sound
            if (currentSoundIndex != -1) {
                // currentSoundIndex is -1 only before the first call, and stopSound cannot take
                // -1.
                stopSound();
            }

            // Play new sound
            if (sounds[index] != null) {
                // A repeated request for the current index with loopCount 0 is skipped, so going
                // back to the title does not restart its tune. Effects played with loopCount 1
                // restart on every press. Gain is always 100, whatever the volume field holds.
                sounds[index].setGain(100);  // Full volume
                sounds[index].play(loopCount);
            }
        }

        // Recorded even when muted or skipped, so stopSound later targets this index.
        currentSoundIndex = index;
    }

    /**
     * Stop currently playing sound.
     */
    private void stopSound() {
        // currentSoundIndex must be 0..4 here. A getState() of 0 is the library's playing state,
        // so a sound that has finished is not stopped again.
        if (!soundMuted && sounds[currentSoundIndex] != null) {
            if (sounds[currentSoundIndex].getState() == 0) {
                sounds[currentSoundIndex].stop();
            }
        }
    }

    /**
     * Load a sound file from resources using getResourceAsStream.
     * @return Sound object or null if failed
     */
    private Sound loadSound(String filename, int loopCount) {
        Sound result = null;

        try {
            // The whole resource is read into memory because Sound is built from a byte array. The
            // second argument goes to the Sound constructor unchanged, and callers pass 1 for the
            // .ott files. Any failure, including a missing resource, returns null.
            InputStream inputStream = getClass().getResourceAsStream(filename);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int bytesRead = -1;

            // Read entire file into memory
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                stream.write(buffer, 0, bytesRead);
            }

            inputStream.close();

            // Create Sound from data
            result = new Sound(stream.toByteArray(), loopCount);

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }
}
