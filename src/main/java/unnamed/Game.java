/*
 * Runs the game on its own thread at 20 ticks a second. Each tick takes at most one key press,
 * advances the screen chosen by the integer state, then repaints the canvas and waits for the
 * paint. The level map and level blocks come from levels.dat, and progress lives in record 1 of
 * the "records" store, which saveRecords rewrites whole. GameCanvas and Player read and write many
 * public fields here; Player moves play to the results by setting state 16. The loop runs only
 * while the thread field names it, so pause and shutdown end it by clearing that field.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import morpheme.balloonmaze.BalloonMaze;

/**
 * The engine: runs the game loop, holds the level in play and the saved progress, and moves
 * between the screens that GameCanvas paints by state.
 */
public class Game implements Runnable {
    /**
     * levels.dat holds the level map in block 0, levels 1 to 24 in blocks 1 to 24 and the
     * practice scene of state 11 in block 25.
     */
    private static final int PRACTICE = 25;
    /**
     * 50 ms a tick gives 1000 / 50 = 20 ticks a second, the rate every tick-based duration below
     * is built on.
     */
    private static final int TICK_MS = 50;
    private static final int TICKS_PER_SEC = 1000 / TICK_MS;
    /**
     * A splash image stays up for 2 * 20 = 40 ticks. The practice flight lasts 5 * 20 = 100 ticks
     * before the tutorial covers it.
     */
    private static final int SPLASH_TICKS = 2 * TICKS_PER_SEC;
    private static final int PRACTICE_TICKS = 5 * TICKS_PER_SEC;

    /**
     * Set only at the end of the constructor, after the level map and records have been read.
     */
    public boolean ready;
    /**
     * -1 until the splash starts; then the screen that GameCanvas.paint draws.
     */
    public int state = -1;
    /**
     * Record 1 holds maxLevel, musicOn and the 24 best times, in the order the constructor reads
     * and saveRecords writes them.
     */
    public RecordStore recordStore;
    public GameCanvas canvas;
    public Player player;
    private BalloonMaze midlet;
    /**
     * The loop in run keeps going only while this names its own thread; null means paused or shut
     * down.
     */
    private Thread thread;
    /**
     * Once set by shutdown, start never creates another thread.
     */
    private boolean stopped;
    /**
     * A general tick counter that states reset to time their own waits: splash, practice and the
     * results slide.
     */
    private int ticks;
    /**
     * Counts ticks of actual play only; resetLevel zeroes it and play derives elapsedSecs from it.
     */
    private int playTicks;
    /**
     * The menu (7 or 8) that opened the instructions, options or exit screen, so they go back to it.
     */
    private int menuState = 7;

    /** Both grids are indexed [x][y]: tileMap keeps the raw ids, tiles is the copy initMap rewrites. */
    public byte[][] tiles;
    public byte[][] tileMap;
    /**
     * The level map's 20x20 grid from block 0, indexed [x][y] like the level grids.
     */
    public byte[][] brainGrid;
    /**
     * Arrays sized 20 by resetLevel; only the first balloonCount, nodeCount and zoneCount entries
     * are filled.
     */
    public PathMover[] balloons;
    public int balloonCount;
    public boolean hasBalloons;
    public Animator[] nodes;
    public int nodeCount;
    private ForceZone[] zones;
    private int zoneCount;
    private Image[] checkpointImages;
    private Image[] goalImages;
    private Image[] balloonImages;
    /**
     * Cell of the tile with id 50 in the loaded level; if several exist, the last one in row order
     * wins.
     */
    public int spawnX;
    public int spawnY;

    /**
     * The map cursor's cell, copied from levelX and levelY by setLevel; the dot sprite sits at the
     * cell times 8 pixels.
     */
    public int cursorX;
    public int cursorY;
    /**
     * Indexed by level 1 to 24; slot 0 is never filled.
     */
    private int[] levelX = new int[25];
    private int[] levelY = new int[25];
    /**
     * Has 26 slots so level 25, the practice scene, can be looked up. Only 1 to 24 are loaded, so
     * entry 25 stays 0 and hasTime(25) is false.
     */
    public int[] levelTimes = new int[26];
    /**
     * Seconds per level, with 0 meaning the level was never finished.
     */
    private int[] bestTimes = new int[25];
    public int currentLevel;
    /**
     * Highest finished level, 0 when none; the map opens levels up to maxLevel + 1.
     */
    public int maxLevel;
    public boolean levelChanged;
    public boolean timerRunning;
    public int elapsedSecs;
    public boolean showResults;
    public boolean levelFailed;
    public boolean hasBest;
    public boolean musicOn = true;
    public boolean showingTutorial;
    public boolean compact;

    /**
     * Order matters: canvas.engine is set before the Player is built, and the level map loads
     * before the records. With an empty store the defaults stay: maxLevel 0, sound on, no best
     * times. An exception mid-read keeps whatever fields were read before it.
     */
    public Game(BalloonMaze midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
        canvas.engine = this;
        this.player = new Player(this);
        loadLevelMap();
        try {
            // The second argument creates the store when it does not exist yet.
            this.recordStore = RecordStore.openRecordStore("records", true);
            if (this.recordStore.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(this.recordStore.getRecord(1)));
                this.maxLevel = in.readInt();
                this.musicOn = in.readBoolean();
                for (int i = 1; i <= 24; i++) {
                    this.bestTimes[i] = in.readInt();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // A valid level is loaded at once: loadAllImages calls resetLevel before any level is chosen.
        this.currentLevel = this.maxLevel < 1 ? 1 : this.maxLevel;
        this.ready = true;
    }

    /**
     * Block 0 of levels.dat: the 20x20 brain grid row by row, then each level's cell and time limit
     * in seconds (0 for none).
     */
    private void loadLevelMap() {
        try {
            ResourceReader in = ResourceReader.open("/levels.dat");
            // The block's leading int is read and discarded here, as in resetLevel.
            in.readInt();
            this.brainGrid = new byte[20][20];
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    // The bytes arrive row by row but are stored [x][y].
                    this.brainGrid[x][y] = in.readByte();
                }
            }
            for (int i = 1; i <= 24; i++) {
                this.levelX[i] = in.readByte();
                this.levelY[i] = in.readByte();
                this.levelTimes[i] = in.readShort();
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Serialises the whole progress record, matching the constructor's read order. The first save
     * on an empty store adds the record, and a fresh RMS store numbers its first record 1; later
     * saves overwrite record 1.
     */
    private void saveRecords() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(this.maxLevel);
            out.writeBoolean(this.musicOn);
            for (int i = 1; i <= 24; i++) {
                out.writeInt(this.bestTimes[i]);
            }
            byte[] data = bytes.toByteArray();
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(data, 0, data.length);
            } else {
                this.recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns at once after shutdown or while a loop is live. After pause the field is null, so a
     * new thread starts and resumes the same state.
     */
    public synchronized void start() {
        if (this.stopped || this.thread != null) {
            return;
        }
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * The running loop sees the cleared field after its current tick and exits; the game state is
     * left untouched.
     */
    public synchronized void pause() {
        this.thread = null;
    }

    public synchronized void shutdown() {
        this.stopped = true;
        this.thread = null;
    }

    /**
     * Sleeps for what is left of the 50 ms tick, never less than 5 ms. A tick taking 12 ms sleeps
     * 38 ms; one taking 60 ms sleeps 5 ms.
     */
    public void run() {
        while (this.thread == Thread.currentThread()) {
            long begin = System.currentTimeMillis();
            tick();
            long wait = TICK_MS - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException ex) {
            }
        }
    }

    /**
     * A key pressed since the last tick, as a KeyMap slot, with keypad 2, 4, 6, 8 and 5 given as
     * up, left, right, down and select; -1 for none.
     */
    private int readKey() {
        // -500 marks no pending press. Writing it back consumes the press, so each press is
        // handled on exactly one tick.
        int code = this.canvas.lastKey;
        if (code == -500) {
            return -1;
        }
        this.canvas.lastKey = -500;
        return arrowSlot(this.canvas.inputHandler.getKeyIndex(code));
    }

    /**
     * Folds keypad slots onto arrow slots: 7 to 2 (up), 9 to 0 (left), 11 to 1 (right), 13 to 3
     * (down) and 10 to 19 (select).
     */
    private static int arrowSlot(int slot) {
        switch (slot) {
            case 7:
                return 2;
            case 9:
                return 0;
            case 11:
                return 1;
            case 13:
                return 3;
            case 10:
                return 19;
            default:
                return slot;
        }
    }

    /**
     * True while either the arrow slot or its keypad twin is held. Flight uses this continuous
     * state rather than readKey's single presses.
     */
    private boolean held(int slot, int keypadSlot) {
        return this.canvas.inputHandler.isPressed(slot) || this.canvas.inputHandler.isPressed(keypadSlot);
    }

    /**
     * The key is read before the switch, so every state sees the same single press. States -1 to 1
     * return early and paint on their own.
     */
    private void tick() {
        int key = readKey();
        this.ticks++;
        switch (this.state) {
            case -1:
            case 0:
            case 1:
                // Every paint of states 0 and 1 reads the next splash image, so this loop paints
                // each once, starting when the canvas is shown and the host's own repaints are through.
                if (this.state == -1 && !this.canvas.isShown()) {
                    // While the canvas is hidden, state -1 keeps the counter at 0.
                    this.ticks = 0;
                } else if (this.ticks >= (this.state == -1 ? 3 : SPLASH_TICKS)) {
                    this.ticks = 0;
                    if (this.state == 1) {
                        // Images load only after the second splash. Since state 1 is not a menu,
                        // openScreen leaves menuState at 7 and the instructions return to the
                        // title.
                        this.canvas.loadAllImages();
                        openScreen(2);
                    } else {
                        this.state++;
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                }
                return;
            case 2:
                if (key == 2 || key == 3) {
                    this.canvas.introText.scroll(key == 3 ? 2 : 1);
                } else if (key == 19) {
                    // Select leaves the instructions for the menu that opened them.
                    this.state = this.menuState;
                }
                break;
            case 7:
            case 8:
            case 12:
            case 13:
            case 18:
                menuKey(key);
                break;
            case 15:
                // Any key on the intro loads block 25. Zeroing ticks starts the 100-tick practice
                // count here.
                if (key != -1) {
                    this.currentLevel = PRACTICE;
                    resetLevel();
                    this.ticks = 0;
                    this.state = 11;
                }
                break;
            case 11:
                if (!this.showingTutorial) {
                    fly();
                    if (this.ticks >= PRACTICE_TICKS) {
                        this.showingTutorial = true;
                        // Clearing the pending key stops a press made during the flight from
                        // dismissing the tutorial on its first tick.
                        this.canvas.lastKey = -500;
                    }
                } else if (key != -1) {
                    this.showingTutorial = false;
                    // Level images are loaded here, on leaving practice, before the map opens with
                    // pickNextLevel set.
                    this.canvas.loadLevelImages();
                    showMap(true);
                }
                break;
            case 4:
                mapKey(key);
                break;
            case 14:
            case 17:
                // The hint screens, 14 and 17, scroll with up and down; select starts the level.
                if (key == 2 || key == 3) {
                    this.canvas.levelText.scroll(key == 3 ? 2 : 1);
                } else if (key == 19) {
                    startLevel();
                }
                break;
            case 3:
                play(key);
                break;
            case 5:
                // A key on the time-up screen counts only once the canvas has set durationShown;
                // the level then ends as failed.
                if (key != -1 && this.canvas.durationShown) {
                    endLevel(true);
                }
                break;
            case 16:
                results(key);
                break;
        }
        // serviceRepaints blocks until the frame is painted, so each tick's drawing completes
        // before the loop sleeps.
        this.canvas.repaint();
        this.canvas.serviceRepaints();
    }

    /**
     * Opens a screen reached from a menu, remembering which menu to return to.
     */
    private void openScreen(int screen) {
        // Only the title and in-game menus are remembered, so screens opened from elsewhere return
        // to the last one of these.
        if (this.state == 7 || this.state == 8) {
            this.menuState = this.state;
        }
        if (screen == 2) {
            // The instructions always open on their first page.
            this.canvas.introText.rewind();
        }
        this.state = screen;
    }

    /**
     * The state picks the menu; any state other than 7, 8, 12 or 13 falls through to the
     * clear-records menu of state 18.
     */
    private void menuKey(int key) {
        ListMenu menu = this.state == 7 ? this.canvas.titleMenu : this.state == 8 ? this.canvas.levelMenu
                : this.state == 12 ? this.canvas.optionsMenu : this.state == 13 ? this.canvas.confirmMenu : this.canvas.clearMenu;
        if (key == 2) {
            menu.selectPrevious();
        } else if (key == 3) {
            menu.selectNext();
        } else if (key == 19) {
            choose(menu.selectedIndex);
        }
    }

    private void choose(int item) {
        if (this.state == 7) {
            // Play, Options, Instructions, Exit
            if (item == 0) {
                // With no level finished, Play goes to the intro and practice (state 15) instead
                // of the map.
                if (this.maxLevel < 1) {
                    this.state = 15;
                } else {
                    showMap(true);
                }
            } else {
                // Item 1 opens options (12), item 2 instructions (2) and item 3 the exit
                // confirmation (13).
                openScreen(item == 1 ? 12 : item == 2 ? 2 : 13);
            }
        } else if (this.state == 8) {
            // Continue, Level map, Options, Instructions, Exit
            if (item == 0) {
                // Continue resumes the paused level without resetting it.
                this.state = 3;
            } else if (item == 1) {
                showMap(false);
            } else {
                openScreen(item == 2 ? 12 : item == 3 ? 2 : 13);
            }
        } else if (this.state == 12) {
            // Clear records, Sound on/off, Back
            if (item == 0) {
                this.state = 18;
            } else if (item == 1) {
                // The toggle is saved at once, so it survives a restart.
                this.musicOn = !this.musicOn;
                saveRecords();
            } else {
                this.state = this.menuState;
            }
        } else if (this.state == 13) {
            if (item == 0) {
                // Item 0 destroys the MIDlet and tells the host it is finished; any other item
                // returns to the remembered menu.
                this.midlet.destroyApp(true);
                this.midlet.notifyDestroyed();
            } else {
                this.state = this.menuState;
            }
        } else if (this.state == 18) {
            if (item == 0) {
                // Clearing zeroes progress and best times but keeps the sound setting, then saves.
                this.maxLevel = 0;
                this.bestTimes = new int[25];
                saveRecords();
            }
            // Either answer returns to the options menu.
            this.state = 12;
        }
    }

    private void showMap(boolean nextLevel) {
        this.canvas.initBrain();
        this.canvas.pickNextLevel = nextLevel;
        // The timer stops on the map so play time does not count while browsing.
        this.timerRunning = false;
        this.state = 4;
    }

    private void mapKey(int key) {
        this.canvas.dotAnim.update();
        // The cursor can reach at most one level past maxLevel, capped at 24. With maxLevel 2,
        // last is 3 and right is ignored at level 3.
        int last = this.maxLevel + 1 > 24 ? 24 : this.maxLevel + 1;
        if ((key == 0 && this.currentLevel > 1) || (key == 1 && this.currentLevel < last)) {
            setLevel(this.currentLevel + (key == 0 ? -1 : 1));
            this.levelChanged = true;
            // Map cells are 8 pixels, so cell (5, 3) puts the dot at pixel (40, 24).
            this.canvas.dotAnim.sprite.setPosition(this.cursorX << 3, this.cursorY << 3);
            this.canvas.updateCameraFromCursor();
        } else if (key == 19) {
            int node = levelAt(this.cursorX, this.cursorY);
            // Levels on nodes 1, 7, 13 and 19 go through hint screen 14, levels on 6, 12 and 18
            // through hint screen 17, and all others start directly.
            if (node == 1 || node == 7 || node == 13 || node == 19) {
                this.canvas.levelText.rewind();
                this.state = 14;
            } else if (node == 6 || node == 12 || node == 18) {
                this.canvas.levelText.rewind();
                this.state = 17;
            } else {
                startLevel();
            }
        }
    }

    /**
     * resetLevel must run first: initMap builds from the freshly loaded tiles, and the camera
     * follows the player reset by resetLevel.
     */
    private void startLevel() {
        resetLevel();
        this.canvas.initMap();
        this.canvas.updateCameraFromPlayer();
        this.state = 3;
    }

    /**
     * Arrows set the player's direction for this tick, then the player moves.
     */
    private void fly() {
        // Horizontal is 0 or 1, vertical 2 or 3, and 5 means no movement on that axis. Left wins
        // over right and up over down when both are held.
        this.player.setDirection(held(0, 9) ? 0 : held(1, 11) ? 1 : 5, held(2, 7) ? 2 : held(3, 13) ? 3 : 5);
        this.player.update();
    }

    private void play(int key) {
        // Key slots 4 and 17 open the in-game menu and skip this tick's update.
        if (key == 4 || key == 17) {
            this.state = 8;
            return;
        }
        fly();
        // Player.checkPickup sets state 16 when the goal is touched.
        if (this.state == 16) {
            endLevel(false);
            return;
        }
        // After the player moves, zones act, then balloons move, then only active nodes animate,
        // and finally the camera follows.
        for (int i = 0; i < this.zoneCount; i++) {
            this.zones[i].apply();
        }
        for (int i = 0; i < this.balloonCount; i++) {
            this.balloons[i].update();
        }
        for (int i = 0; i < this.nodeCount; i++) {
            if (this.nodes[i].isActive()) {
                this.nodes[i].update();
            }
        }
        this.canvas.updateCameraFromPlayer();
        this.playTicks++;
        // Whole seconds of play: 399 ticks give 19 and 400 give 20. A 20-second limit therefore
        // trips on tick 400.
        this.elapsedSecs = this.playTicks / TICKS_PER_SEC;
        // Only levels with a limit run the timer. Hitting the limit freezes elapsedSecs and shows
        // the time-up screen (state 5).
        if (this.timerRunning && this.elapsedSecs >= this.levelTimes[this.currentLevel]) {
            this.timerRunning = false;
            this.canvas.showDuration = true;
            this.canvas.durationShown = false;
            this.state = 5;
        }
    }

    /**
     * Enters the results: a finished level saves its best time and raises maxLevel.
     */
    private void endLevel(boolean failed) {
        this.state = 16;
        this.levelFailed = failed;
        this.timerRunning = false;
        this.canvas.showDuration = false;
        this.showResults = false;
        this.hasBest = false;
        this.ticks = 0;
        // Title and balloon both start at x 96, the screen's width, and results slides them left.
        this.canvas.titleX = 96;
        this.canvas.avatarX = 96;
        this.canvas.bannerSprite.frame = failed ? 1 : 0;
        if (!failed) {
            // A time is stored when none exists (0) or when it is strictly lower. Finishing in 30
            // seconds against a best of 30 keeps the old entry and leaves hasBest false.
            if (this.bestTimes[this.currentLevel] == 0 || this.elapsedSecs < this.bestTimes[this.currentLevel]) {
                this.bestTimes[this.currentLevel] = this.elapsedSecs;
                this.hasBest = true;
            }
            // maxLevel only rises, so replaying an earlier level leaves progress unchanged.
            if (this.maxLevel < this.currentLevel) {
                this.maxLevel = this.currentLevel;
            }
            saveRecords();
            triggerEvent(0);
        }
    }

    /**
     * The banner slides in from the right with the balloon, then the time shows; a key goes back
     * to the map, on the next level after a finish.
     */
    private void results(int key) {
        this.canvas.playerAnim.update();
        // Moves 4 pixels a tick until reaching panelX. Resetting ticks makes the following wait
        // count from arrival.
        if (this.canvas.titleX > this.canvas.panelX) {
            this.canvas.titleX -= 4;
            this.canvas.avatarX = this.canvas.titleX;
            this.ticks = 0;
        } else if (!this.showResults && this.ticks > TICKS_PER_SEC) {
            this.showResults = true;
        } else if (this.showResults && key != -1) {
            // After a finish the map picks the next level; after a failure it stays on the same
            // one.
            showMap(!this.levelFailed);
        }
    }

    public void setLevel(int level) {
        this.currentLevel = level;
        this.cursorX = this.levelX[level];
        this.cursorY = this.levelY[level];
    }

    /**
     * The level whose cell on the level map is (x, y), or -1.
     */
    public int levelAt(int x, int y) {
        // Scans levels 1 to 24 and returns the first whose cell matches.
        for (int i = 1; i <= 24; i++) {
            if (this.levelX[i] == x && this.levelY[i] == y) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True once all 24 levels are finished.
     */
    public boolean isComplete() {
        return this.maxLevel >= 24;
    }

    /**
     * Level 0 and any level with a stored limit of 0, including practice level 25, have no timer.
     */
    public boolean hasTime(int level) {
        return level > 0 && this.levelTimes[level] > 0;
    }

    public int getBestTime(int level) {
        return this.bestTimes[level];
    }

    /**
     * Frame tables, row 0 frames and row 1 ticks: -2 the balloon's flight, -1 the map dot's blink,
     * 1 a checkpoint, 2 the goal. Every caller passes -1 for the other two arguments.
     */
    public byte[][] getAnimTable(int set, int from, int to) {
        if (set == -2) {
            return new byte[][] { { 0, 1, 2, 1, 0, 3, 4, 3 }, { 1, 2, 8, 2, 3, 2, 10, 2 } };
        }
        if (set == -1) {
            return new byte[][] { { 0, 1 }, { 6, 6 } };
        }
        // Every set other than -2 and -1 gets this two-frame table of 4 ticks each, so checkpoints
        // and goals share it.
        return new byte[][] { { 0, 1 }, { 4, 4 } };
    }

    public void loadSound(String name) {
        SoundBank.init();
    }

    /**
     * Plays nothing while sound is off.
     */
    public void triggerEvent(int event) {
        if (this.musicOn) {
            SoundBank.playSound(event);
        }
    }

    /**
     * Loads the current level's block from levels.dat: the 20x20 grid of raw tile ids row by row,
     * then for each force zone marker (in the grid's order) its variant and strength, then for each
     * balloon marker its ping-pong flag, speed and path of (dx, dy) steps.
     */
    public void resetLevel() {
        try {
            // The three image sets load on the first call only; block 0 of sprites.bin is skipped.
            if (this.balloonImages == null) {
                ResourceReader sprites = ResourceReader.open("/sprites.bin");
                sprites.skipBlocks(1);
                this.checkpointImages = sprites.readImages();
                this.goalImages = sprites.readImages();
                this.balloonImages = sprites.readImages();
                sprites.close();
            }
            ResourceReader in = ResourceReader.open("/levels.dat");
            // Skipping currentLevel blocks lands on that level's block, so 25 reaches the practice
            // scene.
            in.skipBlocks(this.currentLevel);
            in.readInt();
            // Every call builds fresh grids and arrays of 20 entries each, dropping the previous
            // level's objects.
            this.tileMap = new byte[20][20];
            this.tiles = new byte[20][20];
            this.nodes = new Animator[20];
            this.balloons = new PathMover[20];
            this.zones = new ForceZone[20];
            this.nodeCount = 0;
            this.balloonCount = 0;
            this.zoneCount = 0;
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    this.tileMap[x][y] = in.readByte();
                    this.tiles[x][y] = this.tileMap[x][y];
                }
            }
            // A second pass reads each marker's extra data in row order. The file's records must
            // follow that order, or every later value is misread.
            for (int y = 0; y < 20; y++) {
                for (int x = 0; x < 20; x++) {
                    int id = this.tileMap[x][y];
                    if (id == 50) {
                        this.spawnX = x;
                        this.spawnY = y;
                    } else if (id == 26 || id == 27) {
                        // Id 26 becomes type 1 with the checkpoint images; id 27 becomes type 2
                        // with the goal images and its flag set.
                        byte type = (byte) (id - 25);
                        Animator node = new Animator(this, x << 3, type == 1 ? this.checkpointImages : this.goalImages, (byte) 16,
                                getAnimTable(type, -1, -1), type == 2, x << 3, y << 3, type);
                        node.sprite.setPosition(x << 3, y << 3);
                        this.nodes[this.nodeCount++] = node;
                    } else if (id >= 28 && id <= 31) {
                        byte variant = in.readByte();
                        // The zone sits at the cell's centre: cell (3, 5) gives pixel (28, 44). It
                        // receives id - 28, a value from 0 to 3, plus the variant and the short
                        // read here.
                        this.zones[this.zoneCount++] = new ForceZone(this, (x << 3) + 4, (y << 3) + 4, in.readShort(), (byte) (id - 28), variant);
                    } else if (id >= 32 && id <= 35) {
                        boolean pingPong = in.readBoolean();
                        int speed = in.readByte();
                        // The path length byte is followed by that many (dx, dy) byte pairs.
                        int[][] path = new int[in.readByte()][2];
                        for (int i = 0; i < path.length; i++) {
                            path[i][0] = in.readByte();
                            path[i][1] = in.readByte();
                        }
                        // Ids 32 to 35 map to types 0, 1, 5 and 6.
                        byte type = (byte) (id == 32 ? 0 : id == 33 ? 1 : id == 34 ? 5 : 6);
                        this.balloons[this.balloonCount++] = new PathMover(this, this.balloonImages, this.canvas.balloonMasks, (byte) 16, type,
                                path, x << 3, y << 3, pingPong, speed);
                    }
                }
            }
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // These run even after a failed read, so counts, timer and player always start fresh.
        this.hasBalloons = this.balloonCount > 0;
        this.playTicks = 0;
        this.elapsedSecs = 0;
        this.timerRunning = hasTime(this.currentLevel);
        this.player.reset();
    }

    public void resetCamera() {
        this.canvas.camX = 0;
        this.canvas.camY = 0;
    }

    /**
     * The node of the given type (1 checkpoint, 2 goal) whose 16x16 square covers cell (x, y).
     */
    public Animator findAnimator(byte type, int x, int y) {
        for (int i = 0; i < this.nodeCount; i++) {
            Animator node = this.nodes[i];
            // Pixel positions shifted right by 3 give cells. A node at pixel (72, 40) with a 16x16
            // sprite covers cells x 9 to 10 and y 5 to 6.
            if (node.type == type && x >= node.offsetX >> 3 && x < (node.offsetX + node.sprite.width) >> 3
                    && y >= node.offsetY >> 3 && y < (node.offsetY + node.sprite.height) >> 3) {
                return node;
            }
        }
        return null;
    }

    public void activate(Animator node) {
        // The sound plays only on the first activation; further touches change nothing.
        if (!node.active) {
            node.active = true;
            triggerEvent(2);
        }
    }

    /**
     * After a pop the balloon starts again at the last checkpoint.
     */
    public void onPopEnd() {
        this.player.reset();
        // The player restarts first, then the canvas puts the moving balloons back.
        this.canvas.resetBalloons();
    }

    /**
     * Floor square root found by counting up: 10 gives 3, 16 gives 4, and 0 or any negative gives
     * 0.
     */
    public static int sqrt(int n) {
        int root = 0;
        while ((root + 1) * (root + 1) <= n) {
            root++;
        }
        return root;
    }
}
