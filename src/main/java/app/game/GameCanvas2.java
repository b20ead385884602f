/*
 * Runs a MIDP game on one worker thread whose loop advances a state machine, repaints, and then
 * sleeps so that each frame lasts settings[6] milliseconds. gameState 1 and 3 are one-frame pauses
 * for garbage collection before state 2 (intro, loading, menu and scroll pages, driven by phase)
 * and state 4 (level play, driven by playState and SceneManager). Key events go to the menu
 * handler or to SceneManager key flags, depending on gameState. Images, sprites, maps, strings and
 * config come from resources under /x/g/, and the eight ints in settings are each kept in their
 * own RecordStore. The map is drawn from the off-screen mapImage, which holds either the whole map
 * (renderMode 1) or a tile-aligned window that moveCamera scrolls (renderMode 2).
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas2 extends GameCanvas implements Runnable {

    /**
     * Held statically so that exitGame can call notifyDestroyed on the owning MIDlet.
     */
    private static Incubation midlet2;
    protected static GameCanvas soundListener;
    private static SceneManager sceneManager;
    /**
     * Current screen of the non-play state: 1 and 2 show the logos, 3 the title, 4 the loading
     * screen, 5 the menu, and 6 and 7 the two scrolling pages.
     */
    private int phase;
    /**
     * Shared progress counter. In phase 4 it sets how many blocks the loading bar shows. For an
     * open menu entry it counts frames from 0 to 6 and triggers actions at set values, and
     * drawPanel style 9 draws one pip per value.
     */
    private int step;
    /**
     * Counts key presses since the last release. handleKeyPress acts only when it equals 1, and
     * keyReleased resets it to 0.
     */
    private int keyRepeat;
    /**
     * Cycles from 1 to 50 while the menu is drawn. On narrow boxes, frames 1 to 25 show one half
     * of the title strip and frames 26 to 50 show the other half.
     */
    private int blinkTimer;
    /**
     * When true, the next menu frame first draws the map and the scene beneath the menu box, then
     * clears the flag. It is set on resume, on leaving a scroll page and on a viewport toggle.
     */
    private boolean firstDraw;
    /**
     * Each of these three flags marks a menu entry whose six-frame action is in progress. While
     * any is set, up and down cannot move the selection.
     */
    private boolean optionOneOpen;
    private boolean optionTwoOpen;
    private boolean languageOpen;
    /**
     * Language index still under selection, starting at 1. It is copied into settings[7] only when
     * the language entry is confirmed, and it is reset from settings[7] whenever another entry is
     * selected.
     */
    private int languagePending;
    /**
     * Number of 21-pixel-wide flags in the languageFlags strip, never less than 1. It is the upper
     * bound for languagePending.
     */
    private int languageCount;
    /**
     * Page scroll offsets, always between -maxScrollX (or -maxScrollY) and 0. Content is drawn
     * shifted by them, so more negative values reveal content further right or further down.
     */
    private int scrollX;
    private int scrollY;
    private int maxScrollX;
    private int maxScrollY;
    /**
     * Scroll direction held on a page: 1 scrolls toward the left edge, 2 toward the right, 3
     * toward the top, 4 toward the bottom, and 0 means no key is held.
     */
    private int scrollDir;
    /**
     * Hint flags recomputed each frame by updatePhase and drawn by drawPhase: [0] confirm, [1]
     * left, [2] right, [3] up, [4] down. handleKeyPress also reads [0], [1] and [2] to decide
     * whether a key may act.
     */
    private boolean[] arrowFlags = {false, false, false, false, false};
    private static final Random random = new Random();
    /**
     * Play sub-state: 1 is the 25-frame start countdown, 2 is active play, 3 passes to 6, 5 and 6
     * are the 25-frame end that saves the score and opens the menu, and 4 only selects a label in
     * drawPlay.
     */
    protected int playState;
    /**
     * Shared retry budget for randomBounded. It is reset at the start of every play frame, so all
     * calls in one frame together get about 1000 rejected draws.
     */
    private static int randomTries;
    /**
     * While true during active play, a key outside the game keys, or timer reaching 350, opens the
     * pause menu. It is cleared once used and while the start countdown or the end sequence runs.
     */
    private boolean actionLatched;
    protected int timer;
    /**
     * drawHud draws nothing unless this is at least 120, and loadLevel sets it back to 120.
     */
    protected int hudProgress;
    protected int level;
    protected int lives;
    /**
     * Shown at bottom left of the HUD. loadLevel(1) sets it to 6, and once it reaches 0 play runs
     * 40 more frames and then ends.
     */
    protected int credits;
    protected int pendingSteps;
    protected int hudCount;
    protected int score;
    protected Thread thread;
    /**
     * Volatile because the loop on the worker thread reads it while exitGame may clear it on
     * another thread.
     */
    protected volatile boolean running;
    /**
     * 1 and 3 each run one frame of garbage collection and then advance to 2 (menu and intro) or 4
     * (play). paint and keyPressed draw and react only in states 2 and 4.
     */
    private int gameState;
    /**
     * Set by hideNotify and cleared by showNotify. While set, the loop still repaints and sleeps
     * but does not advance any state.
     */
    private boolean paused;
    /**
     * Frame counter reused by each phase and play state. It is cleared whenever one of them
     * finishes.
     */
    private int stepTimer;
    protected int viewWidth;
    protected int viewHeight;
    protected int viewX;
    protected int viewY;
    private long fpsWindowStart;
    private int frameCount;
    private int fps;
    /**
     * Selects the one-line overlay that paint draws over everything: 0 none, 1 frame rate, 2
     * double-buffer flag, 3 render mode.
     */
    private int debugMode;
    /**
     * Write position in cheatBuffer, from 0 to 3. It stays at 3 once the buffer is full.
     */
    private int keyIndex;
    /**
     * Raw key codes of up to four presses of keys 1, 3, 7 or 9 during play. Any other game key
     * clears the buffer, and updatePlay compares it each frame against fixed four-code sequences.
     */
    private byte[] cheatBuffer = {0, 0, 0, 0};
    /**
     * Full-canvas back buffer, created only when the platform reports no double buffering. paint
     * composes each frame here and copies it to the screen.
     */
    private Graphics bufferGraphics;
    private Image bufferImage;
    /**
     * Map buffer that drawTile writes into: the whole map in renderMode 1, or a window one tile
     * larger than the view in renderMode 2.
     */
    private Graphics mapGraphics;
    private Image mapImage;
    private Image logo1;
    private Image logo2;
    private Image titleImage;
    private Image menuBackground;
    private Image textSheet;
    private Image panelImage;
    private Image tileSheet;
    private Image languageFlags;
    /**
     * Allocated only to probe free memory in loadPhaseImages and dropped at once.
     */
    private Image tempImage1;
    private Image tempImage2;
    protected Image iconSheet;
    /**
     * True if the 82x109 probe image could be allocated. Only then is panelImage loaded.
     */
    private boolean largeBufferOk;
    /**
     * Seven ints parsed from logotipo.dat: [0] is the number of frames each intro phase waits,
     * [1..3] is the RGB fill behind logo1 and [4..6] is the RGB fill behind logo2.
     */
    private int[] config = new int[7];
    private int mapCols;
    private int mapRows;
    protected int tileWidth;
    protected int tileHeight;
    /**
     * In renderMode 2 these hold the pixel width and height of the view rounded up to whole tiles,
     * not tile counts. renderTiles divides them by the tile size to get the last column and row.
     */
    private int visibleCols;
    private int visibleRows;
    /**
     * Map pixel at the top-left corner of the view. It goes negative when the map is smaller than
     * the view, so that the map is centered.
     */
    protected int cameraX;
    protected int cameraY;
    /**
     * Map tile of the camera at the last window update. Starting at -1 ensures the first move
     * after a reset counts as crossing a tile.
     */
    private int lastTileX;
    private int lastTileY;
    /**
     * 1 means mapImage holds the whole rendered map, 2 means it holds only a scrolling window of
     * tiles. initMapBuffer falls back to 2 when the full image does not fit in memory.
     */
    private int renderMode;
    /**
     * Tile indexes by [row][col]. -1 draws nothing, and getTileType maps other values to collision
     * types.
     */
    private byte[][] tileMap = null;
    private Font font = Font.getDefaultFont();
    /**
     * Loaded from idioma<settings[7]>.utf. Entries 0 to 10 are the menu items, which are told
     * apart by comparing strings, 11 to 14 are play labels and 15 to 19 are page 6 text.
     */
    private static String[] texts;
    private int menuMin;
    private int menuMax;
    /**
     * Static, so loadSetting can set it to 6 when it creates a missing store. The menu then opens
     * on the language entry on first run.
     */
    private static int menuIndex;
    /**
     * Persisted values, one RecordStore each: [0] saved level, [1] lives, [2] score, [3] best
     * score, [4] viewport size (0 small, 1 large), [5] an on/off option, [6] frame time in ms (30
     * to 90), [7] language. The defaults here match those loadSetting writes into empty stores.
     */
    protected static int[] settings = {1, 3, 0, 0, 1, 1, 45, 1};
    /**
     * Copies of settings as last loaded or saved, used to tell whether the exit entry must write
     * anything. Each savedSettingN mirrors settings[N].
     */
    private int savedSetting0;
    private int savedSetting6;
    private int savedSetting7;
    private int savedSetting3;
    private int savedSetting4;
    private int savedSetting5;
    /**
     * Set when the exit entry is confirmed while some setting differs from its saved copy. It
     * drives the frame-by-frame save sequence in updatePhase and blocks menu navigation until
     * exit.
     */
    private boolean settingsChanged;

    /**
     * Order matters. config must be parsed here because the first update compares stepTimer with
     * config[0]. sceneManager is created last and holds SceneManager.player, which setViewport and
     * loadLevel read later.
     */
    public GameCanvas2(Incubation midlet) {
        midlet2 = midlet;
        phase = 1;
        step = 0;
        keyRepeat = 0;
        blinkTimer = 0;
        firstDraw = true;
        optionOneOpen = false;
        optionTwoOpen = false;
        languageOpen = false;
        languagePending = 1;
        languageCount = 1;
        scrollX = 0;
        scrollY = 0;
        maxScrollX = 0;
        maxScrollY = 0;
        scrollDir = 0;
        playState = 1;
        randomTries = 0;
        actionLatched = false;
        timer = 0;
        hudProgress = 120;
        level = 1;
        lives = 3;
        credits = 3;
        pendingSteps = 0;
        hudCount = 0;
        score = 0;
        gameState = 1;
        paused = false;
        stepTimer = 0;
        // canvasWidth and canvasHeight come from the superclass. The view starts as the full
        // canvas until setViewport narrows it.
        viewWidth = canvasWidth;
        viewHeight = canvasHeight;
        viewX = 0;
        viewY = 0;
        fpsWindowStart = System.currentTimeMillis();
        frameCount = 0;
        fps = 0;
        debugMode = 0;
        keyIndex = 0;
        largeBufferOk = false;
        // Only the first logo is loaded now. Each later phase loads its own image and frees the
        // previous one to keep memory use low.
        loadPhaseImages(1);
        createBuffer();
        loadConfig("logotipo", ".dat");
        mapCols = 0;
        mapRows = 0;
        tileWidth = 0;
        tileHeight = 0;
        cameraX = 0;
        cameraY = 0;
        visibleCols = 0;
        visibleRows = 0;
        lastTileX = -1;
        lastTileY = -1;
        renderMode = 2;
        menuMin = 1;
        menuMax = 10;
        menuIndex = menuMin;
        savedSetting0 = settings[0];
        savedSetting3 = settings[3];
        savedSetting4 = settings[4];
        savedSetting5 = settings[5];
        savedSetting6 = settings[6];
        savedSetting7 = settings[7];
        settingsChanged = false;
        // Constructed with both the MIDlet and this canvas. This class only stores the reference.
        soundListener = new GameCanvas(midlet, this);
        sceneManager = new SceneManager(this);
    }

    /**
     * Each pass advances at most one state step, then paints synchronously, then sleeps. Game
     * speed is therefore tied to frames, not to wall-clock time.
     */
    public final void run() {
        try {
            while (running) {
                long startTime = System.currentTimeMillis();
                switch (gameState) {
                    case 1:
                        // States 1 and 3 are reached after large loads or switches (enterMenu,
                        // menu actions), so one frame is spent collecting garbage before the next
                        // state runs.
                        System.gc();
                        gameState = 2;
                        break;
                    case 2:
                        if (!paused) {
                            updatePhase();
                        }
                        break;
                    case 3:
                        System.gc();
                        gameState = 4;
                        break;
                    case 4:
                        if (!paused) {
                            updatePlay();
                        }
                        break;
                }
                // serviceRepaints blocks until paint has run, so the elapsed time measured below
                // includes drawing.
                repaint();
                serviceRepaints();
                long endTime = System.currentTimeMillis();
                int elapsed = (int) (endTime - startTime);
                // frameCount counts frames inside the current window of just over a second. fps
                // then shows that count until the next window closes.
                if (endTime - fpsWindowStart > 1000L) {
                    fpsWindowStart = System.currentTimeMillis();
                    fps = frameCount;
                    frameCount = 0;
                } else {
                    frameCount++;
                }
                // Keeps the frame time at least 30 ms even if a stored value or a key made it
                // smaller.
                if (settings[6] < 30) {
                    settings[6] = 30;
                }
                // For example, with settings[6] = 45 and a 12 ms frame, the thread sleeps 33 ms. A
                // frame longer than 45 ms gets no sleep and runs slow.
                if (elapsed < settings[6]) {
                    Thread.sleep(settings[6] - elapsed);
                }
            }
        } catch (Throwable ex) {
            exitGame();
        }
    }

    /**
     * A thread is created only on the first call. Later calls only set running back to true.
     */
    public final void start() {
        running = true;
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    private void exitGame() {
        running = false;
        midlet2.notifyDestroyed();
    }

    private void yieldThread() {
        Thread.yield();
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        pause();
    }

    private synchronized void resume() {
        firstDraw = true;
        paused = false;
    }

    /**
     * In the menu, the held key and scroll direction are cleared. In play, all five scene keys are
     * released so that none stays held, and the pause menu (with its resume entry) is opened.
     */
    private synchronized void pause() {
        if (gameState == 2) {
            keyRepeat = 0;
            scrollDir = 0;
        } else if (gameState == 4) {
            sceneManager.setKey(0, false);
            sceneManager.setKey(1, false);
            sceneManager.setKey(2, false);
            sceneManager.setKey(3, false);
            sceneManager.setKey(4, false);
            enterMenu(1);
        }
        yieldThread();
        paused = true;
    }

    public final void paint(Graphics graphics) {
        // Refreshes size fields from the superclass before any layout arithmetic uses canvasWidth
        // or canvasHeight.
        updateSize(graphics);
        if (gameState == 2) {
            // Without platform double buffering the frame is composed in bufferImage and copied in
            // one call. Otherwise it is drawn straight to the screen.
            if (bufferImage != null && !doubleBuffered) {
                drawPhase(bufferGraphics);
                drawBorders(bufferGraphics, viewX, viewY, viewWidth, viewHeight);
                graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                drawPhase(graphics);
                drawBorders(graphics, viewX, viewY, viewWidth, viewHeight);
            }
        } else if (gameState == 4) {
            if (bufferImage != null && !doubleBuffered) {
                drawPlay(bufferGraphics);
                drawBorders(bufferGraphics, viewX, viewY, viewWidth, viewHeight);
                graphics.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                drawPlay(graphics);
                drawBorders(graphics, viewX, viewY, viewWidth, viewHeight);
            }
        }
        // The overlay is drawn straight to the screen after the buffered frame was copied, so it
        // sits on top in both paths.
        switch (debugMode) {
            case 0:
                break;
            case 1:
                drawShadowText(graphics, "FPS = " + fps, 1, 1, 0);
                break;
            case 2:
                drawShadowText(graphics, "DBP = " + doubleBuffered, 1, 1, 0);
                break;
            case 3:
                drawShadowText(graphics, "TM = " + renderMode, 1, 1, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Menu keys go to handleKeyPress. Play keys are ignored while the player is dead.
     */
    public final void keyPressed(int keyCode) {
        if (gameState == 2) {
            handleKeyPress(keyCode);
        } else if (gameState == 4 && !SceneManager.player.dead) {
            handleGameKeyDown(keyCode);
        }
    }

    /**
     * Both resets run for every release whatever the state, so a key released after a state change
     * cannot stay latched.
     */
    public final void keyReleased(int keyCode) {
        resetInputState();
        handleGameKeyUp(keyCode);
    }

    /**
     * Advances the non-play screens by one frame. Phases 1 to 4 each wait config[0] frames before
     * loading the next images, phase 5 updates menu hints and runs multi-frame actions, and phases
     * 6 and 7 scroll a page.
     */
    private void updatePhase() {
        switch (phase) {
            case 1:
                // A logo of 12x12 pixels or less is treated as absent: its wait is skipped and
                // drawPhase draws nothing for it.
                if (logo1 != null && logo1.getWidth() <= 12 && logo1.getHeight() <= 12) {
                    stepTimer = config[0];
                }
                if (stepTimer < config[0]) {
                    stepTimer++;
                    return;
                }
                unloadPhaseImage(1);
                loadPhaseImages(2);
                phase = 2;
                stepTimer = 0;
                return;
            case 2:
                if (logo2 != null && logo2.getWidth() <= 12 && logo2.getHeight() <= 12) {
                    stepTimer = config[0];
                }
                if (stepTimer < config[0]) {
                    stepTimer++;
                    return;
                }
                unloadPhaseImage(2);
                loadPhaseImages(3);
                phase = 3;
                stepTimer = 0;
                return;
            case 3:
                if (stepTimer < config[0]) {
                    stepTimer++;
                    return;
                }
                unloadPhaseImage(3);
                loadPhaseImages(4);
                phase = 4;
                stepTimer = 0;
                return;
            // Loading runs as one task per frame once stepTimer reaches config[0], so the loading
            // bar can repaint between tasks. For example, with config[0] = 40, settings load at
            // frame 40, strings at 42, play images at 45, and the menu starts at 46.
            case 4:
                stepTimer++;
                if (stepTimer >= config[0]) {
                    if (stepTimer == config[0]) {
                        step = 1;
                        loadSetting("incubation1", 0);
                        loadSetting("incubation2", 1);
                        loadSetting("incubation3", 2);
                        loadSetting("incubation4", 3);
                        loadSetting("incubation5", 4);
                        loadSetting("incubation6", 5);
                        loadSetting("incubation7", 6);
                        loadSetting("incubation8", 7);
                        // Stored values of zero or below are replaced: level and lives become 1,
                        // frame time becomes 30 and language becomes 1. For the other four fields
                        // this only turns negative values into 0.
                        if (settings[0] <= 0) {
                            settings[0] = 1;
                        }
                        if (settings[1] <= 0) {
                            settings[1] = 1;
                        }
                        if (settings[2] <= 0) {
                            settings[2] = 0;
                        }
                        if (settings[3] <= 0) {
                            settings[3] = 0;
                        }
                        if (settings[4] <= 0) {
                            settings[4] = 0;
                        }
                        if (settings[5] <= 0) {
                            settings[5] = 0;
                        }
                        if (settings[6] <= 0) {
                            settings[6] = 30;
                        }
                        if (settings[7] <= 0) {
                            settings[7] = 1;
                        }
                        // These copies are what the exit entry compares against to decide whether
                        // anything must be written.
                        savedSetting0 = settings[0];
                        savedSetting3 = settings[3];
                        savedSetting4 = settings[4];
                        savedSetting5 = settings[5];
                        savedSetting6 = settings[6];
                        savedSetting7 = settings[7];
                        languagePending = settings[7];
                        return;
                    } else if (stepTimer == config[0] + 1) {
                        step = 2;
                        return;
                    } else if (stepTimer == config[0] + 2) {
                        step = 3;
                        // Strings must be loaded before phase 5, because the menu calls getText on
                        // every frame.
                        loadStrings("idioma" + settings[7], ".utf");
                        return;
                    } else if (stepTimer == config[0] + 3) {
                        step = 4;
                        return;
                    } else if (stepTimer == config[0] + 4) {
                        step = 5;
                        return;
                    } else if (stepTimer == config[0] + 5) {
                        unloadPhaseImage(4);
                        loadPhaseImages(0);
                        computeLanguageCount();
                        return;
                    } else if (stepTimer >= config[0] + 6) {
                        stepTimer = config[0] + 6;
                        setViewport(1);
                        startGame();
                        phase = 5;
                        return;
                    }
                    break;
                }
                return;
            case 5:
                // All hints are cleared and set again from the current entry, so a flag from the
                // previous entry never carries over.
                arrowFlags[0] = false;
                arrowFlags[1] = false;
                arrowFlags[2] = false;
                arrowFlags[3] = false;
                arrowFlags[4] = false;
                // Up is offered only above menuMin and down only below menuMax. The index is
                // clamped first in case it was set out of range, for example by loadSetting.
                if (menuIndex <= menuMin) {
                    menuIndex = menuMin;
                } else {
                    arrowFlags[3] = true;
                }
                if (menuIndex >= menuMax) {
                    menuIndex = menuMax;
                } else {
                    arrowFlags[4] = true;
                }
                // Entries are recognised by comparing the selected text with the text at each
                // fixed index. If two entries share the same string, the first test that matches
                // wins.
                if (getText(menuIndex).equals(getText(0)) || getText(menuIndex).equals(getText(4)) || getText(menuIndex).equals(getText(8)) || getText(menuIndex).equals(getText(9))) {
                    arrowFlags[0] = true;
                } else if (getText(menuIndex).equals(getText(1))) {
                    // Once confirmed, this entry runs a six-frame sequence with all hints hidden.
                    // At step 3 it restarts level 1, and at step 6 it closes and sets gameState 3
                    // so play begins after a collection frame.
                    if (!optionOneOpen) {
                        arrowFlags[0] = true;
                    } else {
                        arrowFlags[0] = false;
                        arrowFlags[1] = false;
                        arrowFlags[2] = false;
                        arrowFlags[3] = false;
                        arrowFlags[4] = false;
                        step++;
                        if (step == 3) {
                            startGame();
                        } else if (step >= 6) {
                            step = 6;
                            optionOneOpen = false;
                            gameState = 3;
                        }
                    }
                } else if (getText(menuIndex).equals(getText(2))) {
                    // Same six-frame sequence as the entry above, but it restores saved lives and
                    // score and always starts at level 1.
                    if (!optionTwoOpen) {
                        arrowFlags[0] = true;
                    } else {
                        arrowFlags[0] = false;
                        arrowFlags[1] = false;
                        arrowFlags[2] = false;
                        arrowFlags[3] = false;
                        arrowFlags[4] = false;
                        step++;
                        if (step == 3) {
                            // loadLevel(1) starts lives and score afresh, so the saved ones follow it.
                            loadLevel(1);
                            lives = settings[1];
                            score = settings[2];
                        } else if (step >= 6) {
                            step = 6;
                            optionTwoOpen = false;
                            gameState = 3;
                        }
                    }
                } else if (getText(menuIndex).equals(getText(3))) {
                    // The viewport toggle is offered only when the canvas is larger than 160
                    // pixels in some dimension, since only then do the two view sizes differ.
                    if (canvasWidth > 160 || canvasHeight > 160) {
                        arrowFlags[0] = true;
                    }
                } else if (getText(menuIndex).equals(getText(5))) {
                    // Frame time is clamped to 30..90. Left is offered above 30 and right below
                    // 90, and each key press moves it by 5, so 45 can reach 30 in three presses.
                    if (settings[6] <= 30) {
                        settings[6] = 30;
                    } else {
                        arrowFlags[1] = true;
                    }
                    if (settings[6] >= 90) {
                        settings[6] = 90;
                    } else {
                        arrowFlags[2] = true;
                    }
                } else if (getText(menuIndex).equals(getText(6))) {
                    if (!languageOpen) {
                        // Confirm is offered only when the pending language differs from the
                        // active one.
                        if (languagePending != settings[7]) {
                            arrowFlags[0] = true;
                        }
                        if (languagePending <= 1) {
                            languagePending = 1;
                        } else {
                            arrowFlags[1] = true;
                        }
                        if (languagePending >= languageCount) {
                            languagePending = languageCount;
                        } else {
                            arrowFlags[2] = true;
                        }
                    } else {
                        arrowFlags[0] = false;
                        arrowFlags[1] = false;
                        arrowFlags[2] = false;
                        arrowFlags[3] = false;
                        arrowFlags[4] = false;
                        // Steps 1 and 2 only show pips. Strings are reloaded at step 3, and the
                        // entry closes at step 6.
                        step++;
                        if (step == 3) {
                            settings[7] = languagePending;
                            loadStrings("idioma" + settings[7], ".utf");
                        } else if (step >= 6) {
                            step = 6;
                            languageOpen = false;
                        }
                    }
                } else if (getText(menuIndex).equals(getText(10))) {
                    // If nothing changed, confirm exits at once in handleKeyPress. Otherwise steps
                    // 1 to 5 each write at most one changed setting per frame, and step 6 quits.
                    arrowFlags[0] = true;
                    if (settingsChanged) {
                        arrowFlags[0] = false;
                        arrowFlags[1] = false;
                        arrowFlags[2] = false;
                        arrowFlags[3] = false;
                        arrowFlags[4] = false;
                        step++;
                        // Level and best score are already written by storeSettings during play,
                        // so here only their copies are brought up to date.
                        if (step == 1) {
                            if (savedSetting0 != settings[0]) {
                                savedSetting0 = settings[0];
                            }
                            if (savedSetting3 != settings[3]) {
                                savedSetting3 = settings[3];
                            }
                        } else if (step == 2) {
                            if (savedSetting4 != settings[4]) {
                                saveSetting("incubation5", 4);
                                savedSetting4 = settings[4];
                            }
                        } else if (step == 3) {
                            if (savedSetting5 != settings[5]) {
                                saveSetting("incubation6", 5);
                                savedSetting5 = settings[5];
                            }
                        } else if (step == 4) {
                            if (savedSetting6 != settings[6]) {
                                saveSetting("incubation7", 6);
                                savedSetting6 = settings[6];
                            }
                        } else if (step == 5) {
                            if (savedSetting7 != settings[7]) {
                                saveSetting("incubation8", 7);
                                savedSetting7 = settings[7];
                            }
                        } else if (step >= 6) {
                            step = 6;
                            exitGame();
                        }
                    }
                }
                // Moving off the language entry drops any unconfirmed choice.
                if (!getText(menuIndex).equals(getText(6))) {
                    languagePending = settings[7];
                    return;
                }
                return;
            case 6:
            case 7:
                // Moves 5 pixels per frame while the key is held. Clamping afterwards keeps the
                // offset in range even when the maximum is not a multiple of 5.
                switch (scrollDir) {
                    case 1:
                        if (scrollX < 0) {
                            scrollX += 5;
                        }
                        break;
                    case 2:
                        if (scrollX > -maxScrollX) {
                            scrollX -= 5;
                        }
                        break;
                    case 3:
                        if (scrollY < 0) {
                            scrollY += 5;
                        }
                        break;
                    case 4:
                        if (scrollY > -maxScrollY) {
                            scrollY -= 5;
                        }
                        break;
                }
                // For example, with maxScrollX = 39 holding right gives 0, -5, ..., -35, and then
                // -39, where the right hint disappears.
                if (scrollX >= 0) {
                    scrollX = 0;
                    arrowFlags[1] = false;
                } else {
                    arrowFlags[1] = true;
                }
                if (scrollX <= -maxScrollX) {
                    scrollX = -maxScrollX;
                    arrowFlags[2] = false;
                } else {
                    arrowFlags[2] = true;
                }
                if (scrollY >= 0) {
                    scrollY = 0;
                    arrowFlags[3] = false;
                } else {
                    arrowFlags[3] = true;
                }
                if (scrollY <= -maxScrollY) {
                    scrollY = -maxScrollY;
                    arrowFlags[4] = false;
                } else {
                    arrowFlags[4] = true;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Draws the current non-play screen. Phases 1 to 3 center one image on a coloured panel, phase
     * 4 adds the loading bar once loading starts, phase 5 draws the menu box and hints, and phases
     * 6 and 7 draw scrolling pages under a header bar.
     */
    private void drawPhase(Graphics graphics) {
        int panelId;
        int panelArg;
        switch (phase) {
            case 1:
                if (logo1 != null) {
                    int width = logo1.getWidth();
                    int height = logo1.getHeight();
                    int x = canvasWidth / 2 - width / 2;
                    int y = canvasHeight / 2 - height / 2;
                    if (width > 12 && height > 12) {
                        drawPanel(graphics, 1, 0, true);
                        drawClipped(graphics, logo1, 0, 0, width, height, x, y);
                        return;
                    }
                    return;
                }
                return;
            case 2:
                if (logo2 != null) {
                    int width = logo2.getWidth();
                    int height = logo2.getHeight();
                    int x = canvasWidth / 2 - width / 2;
                    int y = canvasHeight / 2 - height / 2;
                    if (width > 12 && height > 12) {
                        drawPanel(graphics, 2, 0, true);
                        drawClipped(graphics, logo2, 0, 0, width, height, x, y);
                        return;
                    }
                    return;
                }
                return;
            case 3:
                if (titleImage != null) {
                    int width = titleImage.getWidth();
                    int height = titleImage.getHeight();
                    int x = canvasWidth / 2 - width / 2;
                    int y = canvasHeight / 2 - height / 2;
                    drawPanel(graphics, 3, 0, true);
                    drawClipped(graphics, titleImage, 0, 0, width, height, x, y);
                    return;
                }
                return;
            case 4:
                if (menuBackground != null) {
                    int width = menuBackground.getWidth();
                    int height = menuBackground.getHeight();
                    int x = canvasWidth / 2 - width / 2;
                    int y = canvasHeight / 2 - height / 2;
                    drawPanel(graphics, 4, 0, true);
                    drawClipped(graphics, menuBackground, 0, 0, width, height, x, y);
                    // Pieces of textSheet are drawn at the bottom left, kept 13 pixels above the
                    // lower edge.
                    drawClipped(graphics, textSheet, 0, 0, 9, 9, 4, canvasHeight - 13);
                    drawClipped(graphics, textSheet, 109, 1, 64, 8, 15, canvasHeight - 12);
                    // The loading bar appears only when loading tasks start. It is drawn by the
                    // shared drawPanel call after the switch.
                    if (stepTimer >= config[0]) {
                        panelId = 5;
                        panelArg = 0;
                        break;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case 5: {
                int ox = viewX;
                int oy = viewY;
                int ow = viewWidth;
                int oh = viewHeight;
                int height = font.getHeight();
                int offsetY;
                // On canvases of at least 100x100, the box is capped at a centered 160x160 area.
                // On smaller canvases the box is the whole view, and offsetY = 15 lifts the extra
                // content to fit.
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    offsetY = 0;
                    if (canvasWidth > 160) {
                        ox = canvasWidth / 2 - 80;
                        ow = 160;
                    }
                    if (canvasHeight > 160) {
                        oy = canvasHeight / 2 - 80;
                        oh = 160;
                    }
                    // The map and scene are drawn only on the first frame after a change. Later
                    // frames repaint only the box, leaving what is around it as it was.
                    if (firstDraw) {
                        drawMap(graphics);
                        SceneManager.render(graphics);
                        firstDraw = false;
                    }
                    // Without panelImage, which is missing when the memory probe failed, flat
                    // panels replace the graphic frame.
                    if (panelImage == null) {
                        drawPanel(graphics, 6, 0, false);
                        drawPanel(graphics, 7, 20, false);
                        drawPanel(graphics, 8, 20, false);
                    }
                    for (int x = ox + 13; x < ox + (ow - 13); x += 8) {
                        drawClipped(graphics, panelImage, 27, 49, 8, 25, x, oy);
                    }
                    drawClipped(graphics, panelImage, 27, 0, 13, 25, ox, oy);
                    drawClipped(graphics, panelImage, 40, 0, 13, 25, ox + (ow - 13), oy);
                    // Example: with a box narrower than 120, frames 1 to 25 show the left 49
                    // pixels of the title strip and frames 26 to 50 show the right 51 pixels.
                    blinkTimer++;
                    if (blinkTimer > 50) {
                        blinkTimer = 1;
                    }
                    int srcX;
                    int srcW;
                    int dstX;
                    int dstOffset;
                    // The title sits 6 pixels down on flat panels and 9 pixels down inside the
                    // graphic frame.
                    if (panelImage == null) {
                        if (ow >= 120) {
                            srcX = 0;
                            srcW = 104;
                            dstX = ox + (ow / 2 - 52);
                            dstOffset = 6;
                        } else if (blinkTimer <= 25) {
                            srcX = 0;
                            srcW = 49;
                            dstX = ox + (ow / 2 - 24);
                            dstOffset = 6;
                        } else {
                            srcX = 53;
                            srcW = 51;
                            dstX = ox + (ow / 2 - 25);
                            dstOffset = 6;
                        }
                    } else {
                        int shift;
                        if (ow >= 120) {
                            srcX = 0;
                            srcW = 104;
                            shift = 52;
                        } else if (blinkTimer <= 25) {
                            srcX = 0;
                            srcW = 49;
                            shift = 24;
                        } else {
                            srcX = 53;
                            srcW = 51;
                            shift = 25;
                        }
                        dstX = ox + (ow / 2 - shift);
                        dstOffset = 9;
                    }
                    drawClipped(graphics, textSheet, srcX, 9, srcW, 7, dstX, oy + dstOffset);
                    // The middle of the frame is tiled in 18-pixel pieces between two 27-pixel
                    // caps, so any box width is filled.
                    for (int x = ox + 27; x < ox + (ow - 27); x += 18) {
                        drawClipped(graphics, panelImage, 35, 32, 18, 42, x, oy + (oh / 2 - 21));
                    }
                    drawClipped(graphics, panelImage, 0, 0, 27, 74, ox, oy + (oh / 2 - 37));
                    drawClipped(graphics, panelImage, 53, 0, 27, 74, ox + (ow - 27), oy + (oh / 2 - 37));
                    drawClipped(graphics, panelImage, 0, 74, 80, 33, ox + (ow / 2 - 40), oy + (oh / 2 + 20));
                } else {
                    offsetY = 15;
                    drawPanel(graphics, 6, 0, false);
                    drawPanel(graphics, 8, 1, false);
                }
                // Entry text is centered horizontally and vertically in the box.
                drawShadowText(graphics, getText(menuIndex), ox + ow / 2, oy + (oh / 2 - height / 2), Graphics.TOP | Graphics.HCENTER);
                // Below the entry text, each entry draws its own extra: progress pips, the view
                // size, the option icon, the frame time, a language flag or the best score.
                if (getText(menuIndex).equals(getText(1))) {
                    if (optionOneOpen) {
                        drawPanel(graphics, 9, offsetY, false);
                    }
                } else if (getText(menuIndex).equals(getText(2))) {
                    if (optionTwoOpen) {
                        drawPanel(graphics, 9, offsetY, false);
                    }
                } else if (getText(menuIndex).equals(getText(3))) {
                    // Shows the current view size as two three-digit numbers around a separator
                    // icon.
                    drawClipped(graphics, iconSheet, 102, 32, 8, 7, ox + (ow / 2 - 4), oy + (oh / 2 + (33 - offsetY)));
                    drawNumber(graphics, String.valueOf(viewWidth), ox + (ow / 2 - 20), oy + (oh / 2 + (33 - offsetY)), 3, -1);
                    drawNumber(graphics, String.valueOf(viewHeight), ox + (ow / 2 + 4), oy + (oh / 2 + (33 - offsetY)), 3, -1);
                } else if (getText(menuIndex).equals(getText(4))) {
                    drawClipped(graphics, iconSheet, 88, 39, 23, 11, ox + (ow / 2 - 11), oy + (oh / 2 + (31 - offsetY)));
                    // The icon switches between two sprites with settings[5], which confirm
                    // toggles between 0 and 1.
                    if (settings[5] != 0) {
                        drawClipped(graphics, iconSheet, 158, 39, 13, 11, ox + (ow / 2 - 6), oy + (oh / 2 + (31 - offsetY)));
                    } else {
                        drawClipped(graphics, iconSheet, 145, 39, 13, 11, ox + (ow / 2 - 6), oy + (oh / 2 + (31 - offsetY)));
                    }
                } else if (getText(menuIndex).equals(getText(5))) {
                    drawNumber(graphics, String.valueOf(settings[6]), ox + (ow / 2 - 6), oy + (oh / 2 + (33 - offsetY)), 2, 0);
                } else if (getText(menuIndex).equals(getText(6))) {
                    if (!languageOpen) {
                        // Flags sit side by side, 21 pixels apart, so languagePending = 3 reads
                        // from x = 42.
                        drawClipped(graphics, languageFlags, (languagePending - 1) * 21, 0, 21, 13, ox + (ow / 2 - 10), oy + (oh / 2 + (30 - offsetY)));
                    } else {
                        drawPanel(graphics, 9, offsetY, false);
                    }
                } else if (getText(menuIndex).equals(getText(7))) {
                    drawNumber(graphics, String.valueOf(settings[3]), ox + (ow / 2 - 18), oy + (oh / 2 + (33 - offsetY)), 6, 0);
                } else if (getText(menuIndex).equals(getText(10)) && settingsChanged) {
                    drawPanel(graphics, 9, offsetY, false);
                }
                // Each hint arrow has the keypad digit that does the same thing drawn beside it.
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    if (arrowFlags[0]) {
                        drawClipped(graphics, iconSheet, 187, 0, 12, 11, ox + (ow - 21), oy + (oh / 2 + 26));
                        drawNumber(graphics, String.valueOf(5), ox + (ow - 18), oy + (oh / 2 + 20), 1, 0);
                    }
                    if (arrowFlags[1]) {
                        drawClipped(graphics, iconSheet, 199, 0, 11, 15, ox + (ow / 2 - 40), oy + (oh / 2 + 29));
                        drawNumber(graphics, String.valueOf(4), ox + (ow / 2 - 30), oy + (oh / 2 + 33), 1, 0);
                    }
                    if (arrowFlags[2]) {
                        drawClipped(graphics, iconSheet, 210, 0, 11, 15, ox + (ow / 2 + 29), oy + (oh / 2 + 29));
                        drawNumber(graphics, String.valueOf(6), ox + (ow / 2 + 24), oy + (oh / 2 + 33), 1, 0);
                    }
                    if (arrowFlags[3]) {
                        drawClipped(graphics, iconSheet, 205, 15, 16, 11, ox + 7, oy + (oh / 2 - 37));
                        drawNumber(graphics, String.valueOf(2), ox + 12, oy + (oh / 2 - 27), 1, 0);
                    }
                    if (arrowFlags[4]) {
                        drawClipped(graphics, iconSheet, 205, 26, 16, 11, ox + 7, oy + (oh / 2 + 26));
                        drawNumber(graphics, String.valueOf(8), ox + 12, oy + (oh / 2 + 20), 1, 0);
                        return;
                    }
                    return;
                } else {
                    // On small canvases the hints move into the corners so that they do not cover
                    // the lifted content.
                    if (arrowFlags[0]) {
                        drawClipped(graphics, iconSheet, 187, 0, 12, 11, ox + (ow - 16), oy + 4);
                        drawNumber(graphics, String.valueOf(5), ox + (ow - 13), oy + 14, 1, 0);
                    }
                    if (arrowFlags[1]) {
                        drawClipped(graphics, iconSheet, 199, 0, 11, 15, ox + (ow / 2 - 40), oy + (oh / 2 + (29 - offsetY)));
                        drawNumber(graphics, String.valueOf(4), ox + (ow / 2 - 30), oy + (oh / 2 + (33 - offsetY)), 1, 0);
                    }
                    if (arrowFlags[2]) {
                        drawClipped(graphics, iconSheet, 210, 0, 11, 15, ox + (ow / 2 + 29), oy + (oh / 2 + (29 - offsetY)));
                        drawNumber(graphics, String.valueOf(6), ox + (ow / 2 + 24), oy + (oh / 2 + (33 - offsetY)), 1, 0);
                    }
                    if (arrowFlags[3]) {
                        drawClipped(graphics, iconSheet, 205, 15, 16, 11, ox + 4, oy + 4);
                        drawNumber(graphics, String.valueOf(2), ox + 9, oy + 14, 1, 0);
                    }
                    if (arrowFlags[4]) {
                        drawClipped(graphics, iconSheet, 205, 26, 16, 11, ox + 24, oy + 10);
                        drawNumber(graphics, String.valueOf(8), ox + 29, oy + 4, 1, 0);
                        return;
                    }
                    return;
                }
            }
            case 6: {
                // Help page: every item is placed at fixed offsets from the scrolled origin (x,
                // y). computeScrollLimits must use the same overall size for scrolling to reach
                // every item.
                int height = font.getHeight();
                int x = scrollX + 4;
                int baseY;
                int extra;
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    baseY = scrollY;
                    extra = 29;
                } else {
                    baseY = scrollY;
                    extra = 1;
                }
                // Content starts below the 29-pixel header bar on larger canvases, or 1 pixel down
                // on small ones.
                int y = baseY + extra + 3;
                int firstHeadingOffset = 0;
                int rowH = height + 5;
                // The background is cleared first because the page content moves each frame.
                drawPanel(graphics, 6, 0, true);
                drawShadowText(graphics, getText(15), x, y + 0, 0);
                drawNumber(graphics, String.valueOf(4), x, y + rowH + 46, 1, 0);
                drawClipped(graphics, iconSheet, 199, 0, 11, 15, x + 7, y + rowH + 42);
                drawClipped(graphics, iconSheet, 1, 1, 16, 17, x + 19, y + rowH + 41);
                drawNumber(graphics, String.valueOf(2), x + 46, y + rowH + 3, 1, 0);
                drawClipped(graphics, iconSheet, 205, 15, 16, 11, x + 41, y + rowH + 11);
                drawClipped(graphics, iconSheet, 36, 0, 14, 18, x + 42, y + rowH + 23);
                drawClipped(graphics, iconSheet, 51, 6, 17, 12, x + 40, y + rowH + 46);
                drawClipped(graphics, iconSheet, 205, 26, 16, 11, x + 41, y + rowH + 59);
                drawNumber(graphics, String.valueOf(8), x + 46, y + rowH + 71, 1, 0);
                drawClipped(graphics, iconSheet, 68, 1, 16, 17, x + 62, y + rowH + 41);
                drawClipped(graphics, iconSheet, 210, 0, 11, 15, x + 79, y + rowH + 42);
                drawNumber(graphics, String.valueOf(6), x + 91, y + rowH + 46, 1, 0);
                drawClipped(graphics, iconSheet, 36, 0, 14, 18, x + 102, y + rowH + 30);
                drawNumber(graphics, String.valueOf(4), x + 117, y + rowH + 46, 1, 0);
                drawClipped(graphics, iconSheet, 199, 0, 11, 15, x + 124, y + rowH + 42);
                drawClipped(graphics, iconSheet, 95, 32, 7, 7, x + 136, y + rowH + 46);
                drawClipped(graphics, iconSheet, 153, 1, 17, 17, x + 144, y + rowH);
                drawNumber(graphics, String.valueOf(2), x + 150, y + rowH + 18, 1, 0);
                drawClipped(graphics, iconSheet, 205, 15, 16, 11, x + 145, y + rowH + 26);
                drawClipped(graphics, iconSheet, 95, 32, 7, 7, x + 150, y + rowH + 38);
                drawClipped(graphics, iconSheet, 51, 6, 17, 12, x + 144, y + rowH + 46);
                drawClipped(graphics, iconSheet, 95, 32, 7, 7, x + 162, y + rowH + 46);
                drawClipped(graphics, iconSheet, 210, 0, 11, 15, x + 170, y + rowH + 42);
                drawNumber(graphics, String.valueOf(6), x + 182, y + rowH + 46, 1, 0);
                drawClipped(graphics, iconSheet, 103, 0, 14, 18, x + 189, y + rowH + 30);
                // Each heading row adds one font height plus 5 pixels, so the blocks below shift
                // with the font size.
                int headingOffset = 0 + (height + 5);
                drawShadowText(graphics, getText(16), x, y + headingOffset + 83, 0);
                int blockOffset = rowH + (height + 5);
                drawClipped(graphics, tileSheet, 179, 50, 13, 14, x, y + blockOffset + 101);
                drawClipped(graphics, tileSheet, 192, 50, 13, 14, x + 13, y + blockOffset + 101);
                drawClipped(graphics, tileSheet, 147, 48, 13, 16, x, y + blockOffset + 115);
                drawClipped(graphics, tileSheet, 160, 48, 13, 16, x + 13, y + blockOffset + 115);
                drawClipped(graphics, iconSheet, 136, 1, 17, 17, x + 4, y + blockOffset + 114);
                drawClipped(graphics, iconSheet, 187, 0, 12, 11, x + 7, y + blockOffset + 132);
                drawNumber(graphics, String.valueOf(5), x + 10, y + blockOffset + 144, 1, 0);
                drawNumber(graphics, String.valueOf(2), x + 41, y + blockOffset + 83, 1, 0);
                drawClipped(graphics, iconSheet, 205, 15, 16, 11, x + 36, y + blockOffset + 91);
                drawClipped(graphics, iconSheet, 51, 6, 17, 12, x + 36, y + blockOffset + 103);
                drawClipped(graphics, tileSheet, 96, 16, 16, 16, x + 36, y + blockOffset + 115);
                drawClipped(graphics, iconSheet, 36, 0, 14, 18, x + 65, y + blockOffset + 91);
                drawClipped(graphics, iconSheet, 112, 41, 15, 7, x + 65, y + blockOffset + 111);
                drawClipped(graphics, iconSheet, 38, 18, 19, 14, x + 63, y + blockOffset + 117);
                drawClipped(graphics, iconSheet, 36, 0, 14, 18, x + 89, y + blockOffset + 91);
                drawClipped(graphics, iconSheet, 112, 41, 15, 7, x + 89, y + blockOffset + 111);
                drawClipped(graphics, iconSheet, 114, 18, 19, 14, x + 87, y + blockOffset + 117);
                // The legend lines are centered against 20-pixel icon rows by subtracting half the
                // font height.
                drawShadowText(graphics, getText(17), x, y + (headingOffset + (height + 5)) + 156, 0);
                int legendOffset;
                int firstLegendY = (legendOffset = blockOffset + (height + 5)) + 156 + (10 - height / 2);
                drawShadowText(graphics, getText(18), x + 18, y + firstLegendY, 0);
                drawClipped(graphics, iconSheet, 180, 18, 11, 15, x + 1, y + legendOffset + 158);
                int secondLegendY = legendOffset + 181 + (10 - height / 2);
                drawShadowText(graphics, getText(19), x + 18, y + secondLegendY, 0);
                drawClipped(graphics, iconSheet, 171, 41, 13, 9, x, y + legendOffset + 186);
                // The header bar and its title are drawn after the content, so scrolled content
                // slides beneath them.
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    drawPanel(graphics, 7, 29, true);
                    drawShadowText(graphics, getText(8), 4, 14 - height / 2, 0);
                    drawPanel(graphics, 8, 29, true);
                    if (arrowFlags[1]) {
                        drawClipped(graphics, iconSheet, 199, 0, 11, 15, canvasWidth - 40, 7);
                    }
                    if (arrowFlags[2]) {
                        drawClipped(graphics, iconSheet, 210, 0, 11, 15, canvasWidth - 15, 7);
                    }
                    if (arrowFlags[3]) {
                        drawClipped(graphics, iconSheet, 205, 15, 16, 11, canvasWidth - 30, 4);
                    }
                    if (arrowFlags[4]) {
                        drawClipped(graphics, iconSheet, 205, 26, 16, 11, canvasWidth - 30, 14);
                        return;
                    }
                    return;
                } else {
                    // Small canvases have no header. A frame is drawn instead by the shared call
                    // after the switch.
                    panelId = 8;
                    panelArg = 1;
                    break;
                }
            }
            case 7: {
                int height = font.getHeight();
                int x = scrollX + 6;
                int baseY;
                int extra;
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    baseY = scrollY;
                    extra = 29;
                } else {
                    baseY = scrollY;
                    extra = 1;
                }
                // Second page: fixed pieces of textSheet laid out from the scrolled origin, with a
                // header drawn in the same way as page 6.
                int y = baseY + extra + 5;
                drawPanel(graphics, 6, 0, true);
                drawClipped(graphics, textSheet, 30, 1, 59, 8, x, y);
                drawClipped(graphics, textSheet, 109, 1, 64, 8, x + 61, y);
                drawClipped(graphics, textSheet, 0, 0, 30, 9, x, y + 11);
                drawClipped(graphics, textSheet, 0, 9, 104, 7, x + 32, y + 12);
                drawClipped(graphics, textSheet, 104, 10, 90, 6, x, y + 23);
                drawClipped(graphics, textSheet, 89, 1, 102, 8, x, y + 32);
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    drawPanel(graphics, 7, 29, true);
                    drawShadowText(graphics, getText(9), 4, 14 - height / 2, 0);
                    drawPanel(graphics, 8, 29, true);
                    if (arrowFlags[1]) {
                        drawClipped(graphics, iconSheet, 199, 0, 11, 15, canvasWidth - 40, 7);
                    }
                    if (arrowFlags[2]) {
                        drawClipped(graphics, iconSheet, 210, 0, 11, 15, canvasWidth - 15, 7);
                    }
                    if (arrowFlags[3]) {
                        drawClipped(graphics, iconSheet, 205, 15, 16, 11, canvasWidth - 30, 4);
                    }
                    if (arrowFlags[4]) {
                        drawClipped(graphics, iconSheet, 205, 26, 16, 11, canvasWidth - 30, 14);
                        return;
                    }
                    return;
                } else {
                    panelId = 8;
                    panelArg = 1;
                    break;
                }
            }
            default:
                return;
        }
        drawPanel(graphics, panelId, panelArg, true);
    }

    /**
     * Menu and scroll-page keys. keyRepeat counts presses until a release, so only the first press
     * acts and presses that arrive while another key is still held are ignored.
     */
    private void handleKeyPress(int keyCode) {
        // Each branch accepts either the keypad digit or the matching game action, and acts only
        // on the first press since the last release.
        int gameAction = getGameAction(keyCode);
        keyRepeat++;
        // Confirm depends on the phase: on a menu entry it runs that entry's action, and on a
        // scroll page it returns to the menu.
        if (keyCode == KEY_NUM5 && keyRepeat == 1 || gameAction == FIRE && keyRepeat == 1) {
            switch (phase) {
                case 5:
                    // Resume entry: play continues from where it stopped, without reloading the
                    // level, after one collection frame.
                    if (getText(menuIndex).equals(getText(0))) {
                        actionLatched = true;
                        timer = 0;
                        stepTimer = 0;
                        gameState = 3;
                        return;
                    } else if (getText(menuIndex).equals(getText(1))) {
                        actionLatched = true;
                        timer = 0;
                        stepTimer = 0;
                        if (!optionOneOpen) {
                            step = 0;
                            optionOneOpen = true;
                            return;
                        } else {
                            return;
                        }
                    } else if (getText(menuIndex).equals(getText(2))) {
                        actionLatched = true;
                        timer = 0;
                        stepTimer = 0;
                        if (!optionTwoOpen) {
                            step = 0;
                            optionTwoOpen = true;
                            return;
                        } else {
                            return;
                        }
                    } else if (getText(menuIndex).equals(getText(3))) {
                        if (arrowFlags[0]) {
                            firstDraw = true;
                            setViewport(2);
                            return;
                        }
                        return;
                    } else if (getText(menuIndex).equals(getText(4))) {
                        if (settings[5] != 0) {
                            settings[5] = 0;
                            return;
                        } else {
                            settings[5] = 1;
                            return;
                        }
                    } else if (getText(menuIndex).equals(getText(6))) {
                        if (!languageOpen && languagePending != settings[7]) {
                            step = 0;
                            languageOpen = true;
                            return;
                        }
                        return;
                    } else if (getText(menuIndex).equals(getText(8))) {
                        setViewport(3);
                        computeScrollLimits(6);
                        phase = 6;
                    } else if (getText(menuIndex).equals(getText(9))) {
                        setViewport(3);
                        computeScrollLimits(7);
                        phase = 7;
                    } else if (getText(menuIndex).equals(getText(10)) && !settingsChanged) {
                        if (savedSetting0 == settings[0] && savedSetting3 == settings[3] && savedSetting4 == settings[4] && savedSetting5 == settings[5] && savedSetting6 == settings[6] && savedSetting7 == settings[7]) {
                            exitGame();
                            return;
                        } else {
                            step = 0;
                            settingsChanged = true;
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                // Leaving a page restores the menu view, and firstDraw redraws the map behind the
                // box.
                case 6:
                case 7:
                    firstDraw = true;
                    setViewport(1);
                    phase = 5;
                    break;
                default:
                    return;
            }
            return;
        } else if (keyCode == KEY_NUM4 && keyRepeat == 1 || gameAction == LEFT && keyRepeat == 1) {
            switch (phase) {
                case 5:
                    if (getText(menuIndex).equals(getText(5))) {
                        if (arrowFlags[1]) {
                            // One press moves the frame time by 5 ms, for example 45 to 40.
                            settings[6] -= 5;
                            return;
                        }
                        return;
                    } else if (getText(menuIndex).equals(getText(6)) && !languageOpen && arrowFlags[1]) {
                        languagePending--;
                        return;
                    } else {
                        return;
                    }
                case 6:
                case 7:
                    scrollDir = 1;
                    return;
                default:
                    return;
            }
        } else if (keyCode == KEY_NUM6 && keyRepeat == 1 || gameAction == RIGHT && keyRepeat == 1) {
            switch (phase) {
                case 5:
                    if (getText(menuIndex).equals(getText(5))) {
                        if (arrowFlags[2]) {
                            settings[6] += 5;
                            return;
                        }
                        return;
                    } else if (getText(menuIndex).equals(getText(6)) && !languageOpen && arrowFlags[2]) {
                        languagePending++;
                        return;
                    } else {
                        return;
                    }
                case 6:
                case 7:
                    scrollDir = 2;
                    return;
                default:
                    return;
            }
        } else if (keyCode == KEY_NUM2 && keyRepeat == 1 || gameAction == UP && keyRepeat == 1) {
            switch (phase) {
                case 5:
                    if (!optionOneOpen && !optionTwoOpen && !languageOpen && !settingsChanged && menuIndex > menuMin) {
                        menuIndex--;
                        return;
                    }
                    return;
                case 6:
                case 7:
                    scrollDir = 3;
                    return;
                default:
                    return;
            }
        } else {
            if (keyCode == KEY_NUM8 && keyRepeat == 1 || gameAction == DOWN && keyRepeat == 1) {
                switch (phase) {
                    case 5:
                        if (!optionOneOpen && !optionTwoOpen && !languageOpen && !settingsChanged && menuIndex < menuMax) {
                            menuIndex++;
                            return;
                        }
                        return;
                    case 6:
                    case 7:
                        scrollDir = 4;
                        return;
                    default:
                        return;
                }
            }
            return;
        }
    }

    /**
     * Called on every release, so the next press counts as a first press and page scrolling stops.
     */
    private void resetInputState() {
        keyRepeat = 0;
        scrollDir = 0;
    }

    /**
     * Draws a panel style either over the full canvas or inside the menu box, which is the view
     * capped to a centered 160x160 area. A clip is set to that area first, so nothing spills
     * outside it.
     */
    private void drawPanel(Graphics graphics, int style, int offset, boolean fullCanvas) {
        int originX;
        int originY;
        int panelW;
        int panelH;
        int rectH;
        // Full-canvas panels are used for the intro and page screens, and box panels for menu
        // overlays.
        if (fullCanvas) {
            originX = 0;
            originY = 0;
            panelW = canvasWidth;
            panelH = canvasHeight;
            rectH = panelH;
        } else {
            originX = viewX;
            originY = viewY;
            panelW = viewWidth;
            rectH = viewHeight;
            // On larger canvases the box is centered. For example, a 240-pixel-wide canvas gives
            // originX = 40 and panelW = 160.
            if (canvasWidth > 160) {
                originX = canvasWidth / 2 - 80;
                panelW = 160;
            }
            if (canvasHeight > 160) {
                originY = canvasHeight / 2 - 80;
                panelH = 160;
                rectH = panelH;
            }
        }
        // The clip stays set when the method returns. drawShadowText resets it, and drawClipped
        // draws under whatever clip is current.
        graphics.setClip(originX, originY, panelW, rectH);
        int rx;
        int ry;
        int rw;
        int rh;
        switch (style) {
            case 1:
                graphics.setColor(config[1], config[2], config[3]);
                rx = originX;
                ry = originY;
                rw = panelW;
                rh = rectH;
                break;
            case 2:
                graphics.setColor(config[4], config[5], config[6]);
                rx = originX;
                ry = originY;
                rw = panelW;
                rh = rectH;
                break;
            case 3:
                graphics.setColor(255, 255, 255);
                rx = originX;
                ry = originY;
                rw = panelW;
                rh = rectH;
                break;
            case 4:
                graphics.setColor(94, 0, 29);
                graphics.fillRect(originX, originY, panelW, rectH);
                graphics.setColor(33, 0, 5);
                graphics.drawRect(originX, originY, panelW - 1, rectH - 1);
                graphics.setColor(255, 211, 0);
                graphics.drawRect(originX + 1, originY + 1, panelW - 3, rectH - 3);
                graphics.setColor(33, 0, 5);
                graphics.drawRect(originX + 2, originY + 2, panelW - 5, rectH - 5);
                return;
            case 5:
                // loading bar: one block per completed step
                int cx = panelW / 2 - 19;
                int cy = rectH / 2 - 3;
                graphics.setColor(33, 0, 5);
                graphics.drawRect(cx - 3, cy - 3, 44, 12);
                graphics.setColor(255, 221, 0);
                graphics.drawRect(cx - 2, cy - 2, 42, 10);
                graphics.setColor(33, 0, 5);
                graphics.fillRect(cx - 1, cy - 1, 41, 9);
                graphics.setColor(240, 240, 240);
                // Blocks are 7 pixels wide on an 8-pixel pitch starting at cx. For example, a
                // 176-pixel panel gives cx = 69, and step 3 fills three blocks at 69, 77 and 85.
                // Steps 0 and 1 both show one block, and 5 and 6 both show five.
                switch (step) {
                    case 0:
                    case 1:
                        graphics.fillRect(cx, cy, 7, 7);
                        return;
                    case 2:
                        graphics.fillRect(cx, cy, 7, 7);
                        graphics.fillRect(cx + 8, cy, 7, 7);
                        return;
                    case 3:
                        graphics.fillRect(cx, cy, 7, 7);
                        graphics.fillRect(cx + 8, cy, 7, 7);
                        graphics.fillRect(cx + 16, cy, 7, 7);
                        return;
                    case 4:
                        graphics.fillRect(cx, cy, 7, 7);
                        graphics.fillRect(cx + 8, cy, 7, 7);
                        graphics.fillRect(cx + 16, cy, 7, 7);
                        graphics.fillRect(cx + 24, cy, 7, 7);
                        return;
                    case 5:
                    case 6:
                        graphics.fillRect(cx, cy, 7, 7);
                        graphics.fillRect(cx + 8, cy, 7, 7);
                        graphics.fillRect(cx + 16, cy, 7, 7);
                        graphics.fillRect(cx + 24, cy, 7, 7);
                        graphics.fillRect(cx + 32, cy, 7, 7);
                        return;
                    default:
                        return;
                }
            // Flat fill used as the page and menu background.
            case 6:
                graphics.setColor(98, 130, 151);
                rx = originX;
                ry = originY;
                rw = panelW;
                rh = rectH;
                break;
            // Header strip whose height is the offset argument, for example 29 on pages.
            case 7:
                graphics.setColor(64, 99, 122);
                rx = originX;
                ry = originY;
                rw = panelW;
                rh = offset;
                break;
            // Two triple-line frames: the body from the offset downward, and the header band of
            // height offset above it.
            case 8:
                graphics.setColor(33, 0, 5);
                graphics.drawRect(originX, originY + (offset - 1), panelW - 1, rectH - offset);
                graphics.setColor(240, 240, 240);
                graphics.drawRect(originX + 1, originY + offset, panelW - 3, rectH - offset - 2);
                graphics.setColor(33, 0, 5);
                graphics.drawRect(originX + 2, originY + (offset + 1), panelW - 5, rectH - offset - 4);
                graphics.setColor(33, 0, 5);
                graphics.drawRect(originX, originY, panelW - 1, offset - 1);
                graphics.setColor(255, 221, 0);
                graphics.drawRect(originX + 1, originY + 1, panelW - 3, offset - 3);
                graphics.setColor(33, 0, 5);
                graphics.drawRect(originX + 2, originY + 2, panelW - 5, offset - 5);
                return;
            // Pips 6 pixels wide on a 7-pixel pitch, placed 32 - offset below the box centre. The
            // leftmost pip is drawn by the common fillRect after the switch. Steps 0 and 1 show 1
            // pip, 2 shows 2, 3 shows 3, 4 shows 4, 5 and 6 show 5, and other values show none.
            case 9:
                graphics.setColor(240, 240, 240);
                switch (step) {
                    case 0:
                    case 1:
                        break;
                    case 2:
                        graphics.fillRect(originX + (panelW / 2 - 10), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        break;
                    case 3:
                        graphics.fillRect(originX + (panelW / 2 - 10), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        graphics.fillRect(originX + (panelW / 2 - 3), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        break;
                    case 4:
                        graphics.fillRect(originX + (panelW / 2 - 10), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        graphics.fillRect(originX + (panelW / 2 - 3), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        graphics.fillRect(originX + (panelW / 2 + 4), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        break;
                    case 5:
                    case 6:
                        graphics.fillRect(originX + (panelW / 2 - 10), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        graphics.fillRect(originX + (panelW / 2 - 3), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        graphics.fillRect(originX + (panelW / 2 + 4), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        graphics.fillRect(originX + (panelW / 2 + 11), originY + (rectH / 2 + (32 - offset)), 6, 9);
                        break;
                    default:
                        return;
                }
                // The leftmost pip is always drawn for steps 0 to 6, so a running action never
                // shows an empty row.
                rx = originX + (panelW / 2 - 17);
                ry = originY + (rectH / 2 + (32 - offset));
                rw = 6;
                rh = 9;
                break;
            default:
                return;
        }
        graphics.fillRect(rx, ry, rw, rh);
    }

    /**
     * For example, a 105-pixel-wide flag strip gives 5 languages. A strip narrower than 21 pixels
     * still counts as 1.
     */
    private void computeLanguageCount() {
        languageCount = languageFlags.getWidth() / 21;
        if (languageCount <= 0) {
            languageCount = 1;
        }
    }

    /**
     * Sets the scroll range of a page from its content size minus the visible area, after
     * resetting both offsets to the top-left corner.
     */
    private void computeScrollLimits(int which) {
        int limitX = 0;
        int limitY = 0;
        scrollX = 0;
        scrollY = 0;
        maxScrollX = 0;
        maxScrollY = 0;
        switch (which) {
            case 6:
                int runW = 0;
                int runH = 0;
                // Page 6 is at least 215 pixels wide, and three text rows plus 212 pixels of icons
                // tall, matching the offsets used in drawPhase.
                limitX = 215;
                limitY = (font.getHeight() + 5) * 3 + 212;
                // Widens the page to the widest of texts 15 to 19: headings 15 to 17 are measured
                // with a 12-pixel margin, and legends 18 and 19 with 30 pixels for their icon.
                // runH keeps the largest width seen.
                for (int row = 15; row <= 19; row++) {
                    int lineW = row <= 17 ? 12 : 30;
                    for (int col = 0; col < texts[row].length(); col++) {
                        lineW += font.charWidth(texts[row].charAt(col));
                        if (runH < lineW) {
                            runH = lineW;
                        }
                        if (runH > limitX) {
                            limitX = runH;
                        }
                    }
                }
                break;
            case 7:
                limitX = 148;
                limitY = 51;
                break;
        }
        // For example, 215 pixels of content on a 176-pixel canvas gives maxScrollX = 39. Content
        // narrower than the canvas leaves it at 0.
        if (limitX > canvasWidth) {
            maxScrollX = limitX - canvasWidth;
        }
        // The visible height excludes the 29-pixel header, or 1 pixel on small canvases. For
        // example, a 13-pixel font gives limitY = 266, and on a 208-pixel canvas maxScrollY = 266
        // - 179 = 87.
        int areaMargin;
        if (canvasWidth >= 100 && canvasHeight >= 100) {
            if (limitY <= canvasHeight - 29) {
                return;
            }
            areaMargin = 29;
        } else {
            if (limitY <= canvasHeight - 1) {
                return;
            }
            areaMargin = 1;
        }
        maxScrollY = limitY - (canvasHeight - areaMargin);
    }

    /**
     * The tile sheet is read as rows of 14 tiles, so the sheet width is expected to be 14 ×
     * tileWidth. With 16-pixel tiles and a 224-pixel sheet, tile 17 is taken from x = 48 in the
     * second row. Tiles 42 and above all use the fourth row.
     */
    private void drawTile(int tile, int destX, int destY) {
        if (tile != -1) {
            int sx;
            int sy;
            // Tiles are always drawn into mapGraphics, never to the screen. drawMap copies them
            // later.
            if (tile <= 13) {
                sx = tile * tileWidth;
                sy = 0;
            } else if (tile >= 14 && tile <= 27) {
                sx = tile * tileWidth - tileSheet.getWidth();
                sy = tileHeight;
            } else if (tile >= 28 && tile <= 41) {
                sx = tile * tileWidth - tileSheet.getWidth() * 2;
                sy = tileHeight * 2;
            } else {
                sx = tile * tileWidth - tileSheet.getWidth() * 3;
                sy = tileHeight * 3;
            }
            drawClipped(mapGraphics, tileSheet, sx, sy, tileWidth, tileHeight, destX, destY);
        }
    }

    /**
     * Advances play by one frame according to playState. Branches that end with break reset
     * stepTimer, and branches that return keep it running.
     */
    private void updatePlay() {
        randomTries = 0;
        switch (playState) {
            case 1:
                timer = 0;
                // The scene is updated once, on the first countdown frame, so the level appears in
                // place while play is frozen.
                if (stepTimer < 25) {
                    stepTimer++;
                    actionLatched = false;
                    if (stepTimer == 1) {
                        sceneManager.update();
                    }
                    return;
                }
                // After 25 frames the pause menu may be opened and play begins.
                actionLatched = true;
                playState = 2;
                break;
            case 2:
                // With no credits left, play continues for 40 more frames and then moves to the
                // end states. The scene keeps updating during those frames.
                if (credits <= 0) {
                    credits = 0;
                    actionLatched = false;
                    if (stepTimer < 40) {
                        stepTimer++;
                    } else {
                        playState = 3;
                        stepTimer = 0;
                    }
                }
                sceneManager.update();
                // The menu opens once per latch when timer has reached 350.
                if (timer >= 350 && actionLatched) {
                    actionLatched = false;
                    enterMenu(1);
                }
                // four-key sequences typed during play switch debug overlays and cheats
                if (cheatBuffer[0] == 55 && cheatBuffer[1] == 51 && cheatBuffer[2] == 51 && cheatBuffer[3] == 55) {
                    debugMode = 0;
                    lives = 3;
                    cheatBuffer[0] = 0;
                    cheatBuffer[1] = 0;
                    cheatBuffer[2] = 0;
                    cheatBuffer[3] = 0;
                }
                if (cheatBuffer[0] == 51 && cheatBuffer[1] == 55 && cheatBuffer[2] == 55 && cheatBuffer[3] == 51) {
                    debugMode = 0;
                    credits = 0;
                    cheatBuffer[0] = 0;
                    cheatBuffer[1] = 0;
                    cheatBuffer[2] = 0;
                    cheatBuffer[3] = 0;
                }
                if (cheatBuffer[0] == 49 && cheatBuffer[1] == 57 && cheatBuffer[2] == 57 && cheatBuffer[3] == 49) {
                    debugMode = 1;
                    cheatBuffer[0] = 0;
                    cheatBuffer[1] = 0;
                    cheatBuffer[2] = 0;
                    cheatBuffer[3] = 0;
                }
                if (cheatBuffer[0] == 57 && cheatBuffer[1] == 49 && cheatBuffer[2] == 49 && cheatBuffer[3] == 57) {
                    debugMode = 2;
                    cheatBuffer[0] = 0;
                    cheatBuffer[1] = 0;
                    cheatBuffer[2] = 0;
                    cheatBuffer[3] = 0;
                }
                if (cheatBuffer[0] == 55 && cheatBuffer[1] == 57 && cheatBuffer[2] == 51 && cheatBuffer[3] == 49) {
                    debugMode = 3;
                    cheatBuffer[0] = 0;
                    cheatBuffer[1] = 0;
                    cheatBuffer[2] = 0;
                    cheatBuffer[3] = 0;
                    return;
                }
                return;
            // Passes on to state 6, which runs the shared end sequence.
            case 3:
                actionLatched = false;
                timer = 0;
                playState = 6;
                return;
            case 5:
            case 6:
                actionLatched = false;
                timer = 0;
                if (stepTimer < 25) {
                    stepTimer++;
                    if (stepTimer == 1) {
                        // Only the score is passed, so storeSettings records just a new best score
                        // and leaves the saved level, lives and score as they are.
                        storeSettings(0, 0, score);
                    }
                    return;
                }
                // After 25 frames the menu opens without its resume entry, since the game has
                // ended.
                enterMenu(2);
                break;
            default:
                return;
        }
        // Reached only by the branches above that finish their countdown.
        stepTimer = 0;
    }

    /**
     * Draws play in layers: map, scene, HUD, and then a centered label chosen by playState. Label
     * text comes from texts 11 to 14, and the countdown label has " 6" appended.
     */
    private void drawPlay(Graphics graphics) {
        int cx = viewWidth / 2;
        int cy = viewHeight / 2;
        drawMap(graphics);
        SceneManager.render(graphics);
        drawHud(graphics);
        // On larger canvases the label is centered on the canvas instead of on the view size.
        if (canvasWidth > 160) {
            cx = canvasWidth / 2;
        }
        if (canvasHeight > 160) {
            cy = canvasHeight / 2;
        }
        String label;
        // States 2 and 3 have no label, so nothing more is drawn.
        switch (playState) {
            case 1:
                label = getText(11) + " 6";
                break;
            case 4:
                label = getText(12);
                break;
            case 5:
                label = getText(13);
                break;
            case 6:
                label = getText(14);
                break;
            default:
                return;
        }
        drawShadowText(graphics, label, cx, cy - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Handles key presses during play. Movement and fire keys set SceneManager flags, the corner
     * keys feed the sequence buffer, and any other key may open the pause menu.
     */
    private void handleGameKeyDown(int keyCode) {
        int gameAction = getGameAction(keyCode);
        // The 15 accepted keys: digits 0 to 9 plus the five game actions. Presses outside active
        // play are ignored.
        if (keyCode == KEY_NUM0 || keyCode == KEY_NUM1 || keyCode == KEY_NUM2 || gameAction == UP || keyCode == KEY_NUM3 || keyCode == KEY_NUM4 || gameAction == LEFT || keyCode == KEY_NUM5 || gameAction == FIRE || keyCode == KEY_NUM6 || gameAction == RIGHT || keyCode == KEY_NUM7 || keyCode == KEY_NUM8 || gameAction == DOWN || keyCode == KEY_NUM9) {
            if (playState == 2) {
                if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                    sceneManager.setKey(0, true);
                }
                if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                    sceneManager.setKey(1, true);
                }
                if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                    sceneManager.setKey(2, true);
                }
                if (keyCode == KEY_NUM2 || gameAction == UP) {
                    sceneManager.setKey(3, true);
                }
                if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                    sceneManager.setKey(4, true);
                }
                // Any accepted key other than 1, 3, 7 or 9 clears the sequence buffer, so a
                // sequence must be typed without other game keys in between.
                if (keyCode != KEY_NUM1 && keyCode != KEY_NUM3 && keyCode != KEY_NUM7 && keyCode != KEY_NUM9) {
                    keyIndex = 0;
                    cheatBuffer[0] = 0;
                    cheatBuffer[1] = 0;
                    cheatBuffer[2] = 0;
                    cheatBuffer[3] = 0;
                    return;
                } else {
                    // A slot is written only while it is empty. Once four keys are stored,
                    // keyIndex stays at 3 and further presses change nothing until the buffer is
                    // cleared.
                    if (cheatBuffer[keyIndex] == 0) {
                        cheatBuffer[keyIndex] = (byte) keyCode;
                    }
                    if (keyIndex < 3) {
                        keyIndex++;
                        return;
                    } else {
                        return;
                    }
                }
            } else {
                return;
            }
        } else {
            // Soft keys and other non-game keys open the pause menu, which includes the resume
            // entry.
            if (playState == 2 && actionLatched) {
                actionLatched = false;
                enterMenu(1);
            }
        }
    }

    /**
     * Every release clears the matching scene flag whatever the play state, so a key pressed
     * before a state change cannot stay held.
     */
    private void handleGameKeyUp(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            sceneManager.setKey(0, false);
        }
        if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            sceneManager.setKey(1, false);
        }
        if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            sceneManager.setKey(2, false);
        }
        if (keyCode == KEY_NUM2 || gameAction == UP) {
            sceneManager.setKey(3, false);
        }
        if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            sceneManager.setKey(4, false);
        }
    }

    /**
     * The menu and the first load both begin a fresh game at level 1.
     */
    private void startGame() {
        loadLevel(1);
    }

    /**
     * Resets the per-level state and loads f6n<level>.spr and f6n<level>.map. Level 1 also resets
     * lives, score and credits and shows the start countdown. Other levels go straight to active
     * play.
     */
    public final void loadLevel(int levelNumber) {
        hudProgress = 120;
        level = levelNumber;
        hudCount = 0;
        // For example, loadLevel(2) keeps lives, score and credits from the previous level.
        if (level == 1) {
            playState = 1;
        } else {
            playState = 2;
        }
        if (level == 1) {
            lives = 3;
            score = 0;
        }
        // Scene objects are cleared before the sprite file spawns the player and bullets for the
        // new level.
        sceneManager.reset();
        loadSprites("f6n" + level, ".spr");
        // The camera is centered on the player placed by the sprite file, so it must follow
        // loadSprites.
        cameraX = SceneManager.player.x + SceneManager.player.frameWidth / 2 - viewWidth / 2;
        cameraY = SceneManager.player.y + SceneManager.player.frameHeight / 2 - viewHeight / 2;
        loadMap("f6n" + level, ".map");
        // Clamps and centers the camera for the new map and redraws the whole map buffer.
        moveCamera(1, 0, true);
        if (level == 1) {
            credits = 6;
        }
        // Set to 3 on every level load.
        pendingSteps = 3;
    }

    /**
     * Draws HUD icons and numbers inside the view: lives top left, score top right, credits bottom
     * left, hudCount bottom right.
     */
    private void drawHud(Graphics graphics) {
        if (hudProgress >= 120) {
            int ox = viewX;
            int oy = viewY;
            int ow = viewWidth;
            int oh = viewHeight;
            // Cases fall through on purpose, so 3 lives draws three icons and 1 draws one. Any
            // count outside 1 to 3 draws none.
            switch (lives) {
                case 3:
                    drawClipped(graphics, iconSheet, 88, 32, 7, 7, ox + 18, oy + 2);
                case 2:
                    drawClipped(graphics, iconSheet, 88, 32, 7, 7, ox + 10, oy + 2);
                case 1:
                    drawClipped(graphics, iconSheet, 88, 32, 7, 7, ox + 2, oy + 2);
                    break;
            }
            // Score is zero-padded to six digits with 1 pixel between digits. For example, 420 is
            // shown as 000420.
            drawNumber(graphics, String.valueOf(score), ox + (ow - 43), oy + 2, 6, 1);
            drawClipped(graphics, iconSheet, 180, 18, 11, 15, ox + 2, oy + (oh - 17));
            drawNumber(graphics, String.valueOf(credits), ox + 15, oy + (oh - 9), 2, 1);
            drawClipped(graphics, iconSheet, 171, 41, 13, 9, ox + (ow - 30), oy + (oh - 11));
            drawNumber(graphics, String.valueOf(hudCount), ox + (ow - 15), oy + (oh - 9), 2, 1);
        }
    }

    /**
     * Returns a value from max to range. Each draw clears the sign bit and takes the remainder
     * modulo range + 1, giving 0..range, and values below max are drawn again. range must be 0 or
     * more, since range = -1 divides by zero.
     */
    public static int randomBounded(int max, int range) {
        // Decides whether to negate the result, which matters only when max is negative.
        int sign = (random.nextInt() << 1 >>> 1) % 2;
        int value = (random.nextInt() << 1 >>> 1) % (range + 1);
        // For example, max = 3 and range = 5 gives 3, 4 or 5. Once more than 1000 retries have
        // been made in the current frame, max is returned instead.
        while (value < max) {
            value = (random.nextInt() << 1 >>> 1) % (range + 1);
            randomTries++;
            if (randomTries > 1000) {
                value = max;
            }
        }
        // When max is negative every draw passes, so max = -2 with range = 4 gives 0..4, negated
        // half the time.
        if (sign == 1 && max < 0) {
            return -value;
        }
        return value;
    }

    /**
     * which 1 opens the pause menu starting at entry 0 (resume). Any other value starts at entry
     * 1. Either way the menu is reached through one collection frame.
     */
    private void enterMenu(int which) {
        if (which == 1) {
            menuMin = 0;
        } else {
            menuMin = 1;
        }
        phase = 5;
        menuIndex = menuMin;
        gameState = 1;
    }

    /**
     * Records progress in settings and the record stores. Level, lives and score are written only
     * when level and lives are both non-zero. The best score is written only when beaten.
     */
    private void storeSettings(int savedLevel, int savedLives, int score) {
        running = false;
        // Both arguments must be non-zero. The end sequence passes zeros, so only the best-score
        // branch below can run.
        if (savedLevel != 0 && savedLives != 0) {
            settings[0] = savedLevel;
            settings[1] = savedLives;
            settings[2] = score;
            saveSetting("incubation1", 0);
            saveSetting("incubation2", 1);
            saveSetting("incubation3", 2);
        }
        // For example, a score of 900 against a stored best of 750 replaces and saves it, while
        // 700 changes nothing.
        if (score > settings[3]) {
            settings[3] = score;
            saveSetting("incubation4", 3);
        }
        running = true;
    }

    /**
     * Resets the clip to the full canvas first, so text is never cut off by a panel clip. White is
     * drawn over a black copy shifted 1 pixel right and down.
     */
    private void drawShadowText(Graphics graphics, String text, int x, int y, int anchor) {
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        graphics.setFont(font);
        graphics.setColor(0, 0, 0);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(255, 255, 255);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Draws a decimal string with 6-pixel-wide digit sprites from iconSheet, left-padded with
     * zeros to the given count. Only the first digits characters are drawn, so longer text is cut
     * off.
     */
    public final void drawNumber(Graphics graphics, String text, int x, int y, int digits, int spacing) {
        String padded = "";
        String digitsStr = text;
        // For example, text "42" with digits = 6 becomes "000042".
        if (text.length() < digits) {
            for (int len = text.length(); len < digits; len++) {
                padded = len == text.length() ? "0" : padded.concat("0");
            }
            digitsStr = padded.concat(text);
        }
        int k = 0;
        int advance = 0;
        while (k < digits) {
            // Digit d is read from x = 110 + 6d, so 7 is read from x = 152. Any non-digit
            // character makes parseInt throw.
            int srcX = 6 * Integer.parseInt(String.valueOf(digitsStr.charAt(k)));
            // The x and y terms cancel, so this only stops digits whose offset from the start
            // reaches viewWidth - 2.
            if (x + advance + 6 > x + 2 && x + advance < x + viewWidth - 2 && y + 7 > y + 2 && y < y + viewHeight - 2) {
                drawClipped(graphics, iconSheet, 110 + srcX, 32, 6, 7, x + advance, y);
            }
            k++;
            advance += 6 + spacing;
        }
    }

    /**
     * Mode 1 applies the stored size, mode 2 toggles it and applies it, and any other mode uses
     * the whole canvas. In every mode the camera is then centered on the player.
     */
    private void setViewport(int mode) {
        // Small size caps the view at a centered 160 pixels, large at 224. For example, a 240x320
        // canvas in small size gets a 160x160 view at (40, 80).
        if (mode == 1) {
            if (settings[4] == 0) {
                if (canvasWidth > 160) {
                    viewWidth = 160;
                    viewX = canvasWidth / 2 - 80;
                }
                if (canvasHeight > 160) {
                    viewHeight = 160;
                    viewY = canvasHeight / 2 - 80;
                }
            } else if (settings[4] == 1) {
                if (canvasWidth > 224) {
                    viewWidth = 224;
                    viewX = canvasWidth / 2 - 112;
                } else {
                    viewWidth = canvasWidth;
                    viewX = 0;
                }
                if (canvasHeight > 224) {
                    viewHeight = 224;
                    viewY = canvasHeight / 2 - 112;
                } else {
                    viewHeight = canvasHeight;
                    viewY = 0;
                }
            }
        } else if (mode == 2) {
            if (settings[4] == 0) {
                if (canvasWidth > 224) {
                    viewWidth = 224;
                    viewX = canvasWidth / 2 - 112;
                } else {
                    viewWidth = canvasWidth;
                    viewX = 0;
                }
                if (canvasHeight > 224) {
                    viewHeight = 224;
                    viewY = canvasHeight / 2 - 112;
                } else {
                    viewHeight = canvasHeight;
                    viewY = 0;
                }
                settings[4] = 1;
            } else if (settings[4] == 1) {
                if (canvasWidth > 160) {
                    viewWidth = 160;
                    viewX = canvasWidth / 2 - 80;
                }
                if (canvasHeight > 160) {
                    viewHeight = 160;
                    viewY = canvasHeight / 2 - 80;
                }
                settings[4] = 0;
            }
        } else {
            viewWidth = canvasWidth;
            viewX = 0;
            viewHeight = canvasHeight;
            viewY = 0;
        }
        // Recentering needs SceneManager.player to be placed, which loadLevel does. moveCamera(1)
        // then clamps the camera and, in renderMode 2, redraws the window.
        cameraX = SceneManager.player.x + SceneManager.player.frameWidth / 2 - viewWidth / 2;
        cameraY = SceneManager.player.y + SceneManager.player.frameHeight / 2 - viewHeight / 2;
        moveCamera(1, 0, false);
    }

    /**
     * Fills the canvas outside the view rectangle and draws a light edge line. Side bars cover
     * only the view's rows, and the top and bottom bands span the full width, so the corners are
     * covered too.
     */
    private void drawBorders(Graphics graphics, int bx, int by, int bw, int bh) {
        // Side bars are drawn only when the view is inset horizontally, and the top and bottom
        // bands only when it is inset vertically.
        if (bx > 0) {
            graphics.setClip(0, by, bx, bh);
            graphics.setColor(98, 130, 151);
            graphics.fillRect(0, by, bx, bh);
            graphics.setColor(240, 240, 240);
            graphics.drawLine(bx - 1, by, bx - 1, by + bh);
            graphics.setClip(bx + bw, by, canvasWidth - (bx + bw), bh);
            graphics.setColor(98, 130, 151);
            graphics.fillRect(bx + bw, by, canvasWidth - (bx + bw), bh);
            graphics.setColor(240, 240, 240);
            graphics.drawLine(bx + bw, by, bx + bw, by + bh);
        }
        if (by > 0) {
            graphics.setClip(0, 0, canvasWidth, by);
            graphics.setColor(98, 130, 151);
            graphics.fillRect(0, 0, canvasWidth, by);
            graphics.setColor(240, 240, 240);
            graphics.drawLine(bx - 1, by - 1, bx + bw, by - 1);
            graphics.setClip(0, by + bh, canvasWidth, canvasHeight - (by + bh));
            graphics.setColor(98, 130, 151);
            graphics.fillRect(0, by + bh, canvasWidth, canvasHeight - (by + bh));
            graphics.setColor(240, 240, 240);
            graphics.drawLine(bx - 1, by + bh, bx + bw, by + bh);
        }
    }

    /**
     * Reads a resource in two passes: the first counts its bytes, the second fills a buffer. For
     * .gfc files, the 11-byte tag is dropped and fixed bytes are added at both ends. Returns null
     * if the data cannot be decoded.
     */
    private Image loadImage(String name, String ext) {
        // Starting at 13 makes the buffer the file length plus 13. That is 16 header bytes +
        // (length - 11) body bytes + 8 footer bytes.
        int size = 13;
        byte[] data = null;
        byte[] header = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
        byte[] footer = {73, 69, 78, 68, -82, 66, 96, -126};
        String magic = "";
        Image image = null;
        try {
            // The first stream is used up by counting, so a second one is opened below.
            InputStream in = this.getClass()
                    .getResourceAsStream("/x/g/" + name + ext);
            while (in.read() != -1) {
                size++;
            }
            data = new byte[size];
            in.close();
        } catch (Exception ex) {
            System.out.println(ex + " " + name + ext);
        }
        // If the resource is missing, data stays null, and createImage then fails and is caught.
        try {
            InputStream in = this.getClass()
                    .getResourceAsStream("/x/g/" + name + ext);
            // .gfc files are PNGs with the signature and IEND chunk replaced by an 11-byte tag
            if (ext.equals(".gfc")) {
                for (int i = 0; i <= 15; i++) {
                    data[i] = header[i];
                }
                // The tag is read first, so the body loop starts right after it.
                for (int i = 1; i <= 11; i++) {
                    magic = magic.concat(String.valueOf((char) in.read()));
                }
                // Copies exactly size - 24 bytes, which is the file length minus the tag.
                for (int i = 16; i < size - 8; i++) {
                    data[i] = (byte) in.read();
                }
                for (int i = size - 8; i < size; i++) {
                    data[i] = footer[i - (size - 8)];
                }
                // With a different tag, data is set to null, so the image below is not created and
                // null is returned.
                if (!magic.equals("XtremeGameX")) {
                    data = null;
                    System.out.println("CORRUPTO " + name + ext);
                }
            }
            in.close();
        } catch (Exception ex) {
            System.out.println(ex + " " + name + ext);
        }
        // Any failure here leaves image null. Callers store null and drawing code must cope with
        // it.
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception ex) {
            System.out.println(ex);
        }
        return image;
    }

    /**
     * Loads the images for one phase, only those not already loaded. Phase 0 loads everything play
     * and the menu need, including the map buffer and the optional menu frame.
     */
    private void loadPhaseImages(int which) {
        // Collecting first gives the new images the most free memory.
        System.gc();
        switch (which) {
            case 1:
                try {
                    if (logo1 == null) {
                        logo1 = Image.createImage("/x/g/logotipo1.png");
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return;
                }
            case 2:
                try {
                    if (logo2 == null) {
                        logo2 = Image.createImage("/x/g/logotipo2.png");
                    }
                    return;
                } catch (Exception ex) {
                    System.out.println(ex);
                    return;
                }
            // Phases 3 and 4 use .gfc resources read through loadImage. The logos and flags are
            // plain images.
            case 3:
                if (titleImage == null) {
                    titleImage = loadImage("xgamex1", ".gfc");
                    return;
                }
                return;
            case 4:
                if (menuBackground == null) {
                    menuBackground = loadImage("xgamex2", ".gfc");
                }
                if (textSheet == null) {
                    textSheet = loadImage("xgamex3", ".gfc");
                    return;
                }
                return;
            // Case 0, and any other value not listed, loads the play images.
            default:
                if (tileSheet == null) {
                    tileSheet = loadImage("xgamex5", ".gfc");
                }
                if (iconSheet == null) {
                    iconSheet = loadImage("xgamex6", ".gfc");
                }
                try {
                    if (languageFlags == null) {
                        languageFlags = Image.createImage("/x/g/idiomas.png");
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                }
                // Builds the map buffer from level 1's map, because the buffer's size depends on
                // map and tile dimensions.
                initMapBuffer();
                // Probes memory by allocating two blank images, freeing both afterwards. Only the
                // larger one decides whether the optional menu frame is loaded. Smaller canvases
                // never load it.
                if (canvasWidth >= 100 && canvasHeight >= 100) {
                    // probe free memory before loading the optional menu frame
                    try {
                        if (tempImage1 == null) {
                            tempImage1 = Image.createImage(70, 70);
                        }
                    } catch (OutOfMemoryError ex) {
                        tempImage1 = null;
                    }
                    try {
                        if (tempImage2 == null) {
                            tempImage2 = Image.createImage(82, 109);
                            largeBufferOk = true;
                        }
                    } catch (OutOfMemoryError ex) {
                        tempImage2 = null;
                        largeBufferOk = false;
                    }
                    if (tempImage1 != null) {
                        tempImage1 = null;
                    }
                    if (tempImage2 != null) {
                        tempImage2 = null;
                    }
                    // When panelImage stays null, the menu draws flat panels instead.
                    if (largeBufferOk && panelImage == null) {
                        panelImage = loadImage("xgamex4", ".gfc");
                        return;
                    }
                    return;
                }
                return;
        }
    }

    /**
     * Drops one phase image so the collector can reclaim it before the next phase loads.
     */
    private void unloadPhaseImage(int which) {
        switch (which) {
            case 1:
                logo1 = null;
                return;
            case 2:
                logo2 = null;
                return;
            case 3:
                titleImage = null;
                return;
            case 4:
                menuBackground = null;
                return;
            default:
                return;
        }
    }

    /**
     * A back buffer is created only when the platform does not double-buffer. If creation fails,
     * paint draws straight to the screen.
     */
    private void createBuffer() {
        System.gc();
        try {
            if (bufferImage == null && !doubleBuffered) {
                bufferImage = Image.createImage(canvasWidth, canvasHeight);
                bufferGraphics = bufferImage.getGraphics();
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Reads a sprite file: the tag, then records of up to six '&'-prefixed digit fields ending
     * with '|'. The first record spawns the player with three fields, and every later record
     * spawns a bullet with six.
     */
    private void loadSprites(String name, String ext) {
        int separatorCount = 0;
        int shift = 0;
        String magic = "";
        int section = 1;
        int sectionIndex = -1;
        String[] fields = {"0", "0", "0", "0", "0", "0"};
        try {
            InputStream in;
            if ((in = this.getClass()
                    .getResourceAsStream("/x/g/" + name + ext)) != null) {
                // The file must begin with the same 11-character tag as .gfc and .map files, or
                // nothing is spawned.
                for (int i = 1; i <= 11; i++) {
                    magic = magic.concat(String.valueOf((char) in.read()));
                }
                if (magic.equals("XtremeGameX")) {
                    int read;
                    while ((read = in.read()) != -1) {
                        int i;
                        char c;
                        // each byte is shifted by a key that changes after every record separator
                        if ((c = (char) (i = read - (128 + shift))) == '&' || c == '|' || c >= '0' && c <= '9') {
                            // The shift after the nth separator runs -1, -2, -3, -4 and then
                            // starts again at -1. For example, '5' in the second record is stored
                            // as 53 + 127 = 180.
                            if (c == '|') {
                                separatorCount++;
                                shift = -separatorCount;
                                if (separatorCount > 3) {
                                    separatorCount = 0;
                                }
                            }
                            // '&' starts the next field. Digits before the first '&' of a record
                            // would use index -1.
                            if (c == '&') {
                                sectionIndex++;
                            }
                            if (c != '&' && c != '|') {
                                String piece = String.valueOf(c);
                                // A field still holding its initial "0" is replaced by the first
                                // digit, and later digits are appended. A field with no digits
                                // parses as 0.
                                if (fields[sectionIndex] == "0") {
                                    fields[sectionIndex] = piece;
                                } else {
                                    fields[sectionIndex] = fields[sectionIndex].concat(piece);
                                }
                            }
                            // Fields are parsed and the object spawned only when the separator
                            // arrives. Fields are then reset to "0" for the next record.
                            if (c == '|') {
                                if (section == 1) {
                                    SceneManager.player.spawn(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]));
                                } else {
                                    sceneManager.spawnBullet(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]), Integer.parseInt(fields[4]), Integer.parseInt(fields[5]));
                                }
                                section++;
                                sectionIndex = -1;
                                fields[0] = "0";
                                fields[1] = "0";
                                fields[2] = "0";
                                fields[3] = "0";
                                fields[4] = "0";
                                fields[5] = "0";
                            }
                        }
                    }
                } else {
                    System.out.println("CORRUPTO " + name + ext);
                }
                in.close();
                return;
            } else {
                System.out.println("ERROR " + name + ext);
                return;
            }
        } catch (Exception ex) {
            System.out.println(ex + " " + name + ext);
        }
    }

    /**
     * Reads plain text with seven '&'-prefixed integer fields into config. Bytes before the first
     * '&' or after the seventh field are ignored.
     */
    private void loadConfig(String name, String ext) {
        int idx = -1;
        String[] parts = new String[7];
        try {
            InputStream in;
            if ((in = this.getClass()
                    .getResourceAsStream("/x/g/" + name + ext)) != null) {
                int read;
                // No byte shift is applied here, unlike the sprite and map files.
                while ((read = in.read()) != -1) {
                    if (read == '&') {
                        idx++;
                    } else {
                        String piece = String.valueOf((char) read);
                        if (idx >= 0 && idx <= 6) {
                            if (parts[idx] == null) {
                                parts[idx] = piece;
                            } else {
                                parts[idx] = parts[idx].concat(piece);
                            }
                        }
                    }
                }
                // A missing field stays null and makes parseInt throw. The fields already parsed
                // keep their new values, and the rest keep their old ones.
                config[0] = Integer.parseInt(parts[0]);
                config[1] = Integer.parseInt(parts[1]);
                config[2] = Integer.parseInt(parts[2]);
                config[3] = Integer.parseInt(parts[3]);
                config[4] = Integer.parseInt(parts[4]);
                config[5] = Integer.parseInt(parts[5]);
                config[6] = Integer.parseInt(parts[6]);
                in.close();
                return;
            } else {
                System.out.println("ERROR " + name + ext);
                return;
            }
        } catch (Exception ex) {
            System.out.println(ex + " " + name + ext);
        }
    }

    /**
     * Reads a map: the tag, a header of four '&'-prefixed numbers (columns, rows, tile width, tile
     * height) stored with a 128 offset and ending in '|', then one byte per tile in row order.
     */
    private void loadMap(String name, String ext) {
        String magic = "";
        int idx = -1;
        String[] parts = new String[4];
        try {
            InputStream in;
            if ((in = this.getClass()
                    .getResourceAsStream("/x/g/" + name + ext)) != null) {
                for (int i = 1; i <= 11; i++) {
                    magic = magic.concat(String.valueOf((char) in.read()));
                }
                if (magic.equals("XtremeGameX")) {
                    int i;
                    // Header bytes have 128 removed, and the loop stops at the decoded '|'.
                    while ((i = in.read() - 128) != 124) {
                        char c;
                        if ((c = (char) i) == '&' || c == '|' || c >= '0' && c <= '9') {
                            if (c == '&') {
                                idx++;
                            }
                            if (c != '&' && c != '|') {
                                String piece = String.valueOf(c);
                                if (idx >= 0 && idx <= 3) {
                                    if (parts[idx] == null) {
                                        parts[idx] = piece;
                                    } else {
                                        parts[idx] = parts[idx].concat(piece);
                                    }
                                }
                            }
                        }
                    }
                    // For example, a header of 40, 30, 16, 16 gives a 640x480-pixel map.
                    mapCols = Integer.parseInt(parts[0]);
                    mapRows = Integer.parseInt(parts[1]);
                    tileWidth = Integer.parseInt(parts[2]);
                    tileHeight = Integer.parseInt(parts[3]);
                    tileMap = null;
                    // A new array is allocated for every load, so the previous map is dropped.
                    tileMap = new byte[mapRows][mapCols];
                    for (int row = 0; row < mapRows; row++) {
                        int col = 0;
                        while (col < mapCols) {
                            int read;
                            // Bytes below 33 are skipped, so line breaks in the file do not count
                            // as tiles. A tile is the byte minus 161, so 160 gives -1 (empty), and
                            // 161 gives tile 0.
                            if ((read = in.read()) >= 33) {
                                tileMap[row][col] = (byte) (read - 33 - 128);
                                col++;
                            }
                        }
                    }
                    in.close();
                    return;
                } else {
                    System.out.println("CORRUPTO " + name + ext);
                    in.close();
                    return;
                }
            } else {
                System.out.println("ERROR " + name + ext);
                return;
            }
        } catch (Exception ex) {
            System.out.println(ex + " " + name + ext);
        }
    }

    /**
     * Tries to hold the whole map in one image, sized from level 1's map. Creation happens only
     * while mapImage is null, so later levels reuse this size.
     */
    private void initMapBuffer() {
        System.gc();
        loadMap("f6n1", ".map");
        try {
            renderMode = 1;
            // renderMode is set before allocation. If allocation fails, the small buffer below
            // switches it to 2.
            if (mapImage == null) {
                mapImage = Image.createImage(mapCols * tileWidth, mapRows * tileHeight);
                mapGraphics = mapImage.getGraphics();
            }
        } catch (OutOfMemoryError ex) {
            mapGraphics = null;
            mapImage = null;
            initSmallMapBuffer();
        }
    }

    /**
     * Builds a buffer for the view only. The view is capped at 224 pixels and rounded up to whole
     * tiles, with one spare tile on each axis to absorb sub-tile scrolling.
     */
    private void initSmallMapBuffer() {
        System.gc();
        int canvasW = canvasWidth;
        int canvasH = canvasHeight;
        if (canvasWidth > 224) {
            canvasW = 224;
        }
        if (canvasHeight > 224) {
            canvasH = 224;
        }
        try {
            renderMode = 2;
            // For example, a 180-pixel canvas with 16-pixel tiles gives 176, which is rounded up
            // to 192, so the buffer is 208 pixels wide. A 176-pixel canvas gives 176 and a
            // 192-pixel buffer.
            visibleCols = canvasW / tileWidth * tileWidth;
            visibleRows = canvasH / tileHeight * tileHeight;
            if (visibleCols < canvasW) {
                visibleCols += tileWidth;
            }
            if (visibleRows < canvasH) {
                visibleRows += tileHeight;
            }
            if (mapImage == null) {
                // The buffer is created only once, so its size follows the first tile size loaded.
                mapImage = Image.createImage(visibleCols + tileWidth, visibleRows + tileHeight);
                mapGraphics = mapImage.getGraphics();
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Copies mapImage into the view rectangle at an offset set by the camera.
     */
    private void drawMap(Graphics graphics) {
        int dx;
        int dy;
        // The full-map buffer is offset by the whole camera position.
        if (renderMode == 1) {
            dx = -(cameraX - viewX);
            dy = cameraY;
        } else if (renderMode == 2) {
            dx = -(cameraX % tileWidth - viewX);
            dy = cameraY % tileHeight;
        } else {
            return;
        }
        drawAt(graphics, mapImage, viewX, viewY, viewWidth, viewHeight, dx, -(dy - viewY));
    }

    /**
     * Redraws every tile of the map into the full-map buffer at its map position.
     */
    private void renderMap() {
        for (int row = 0; row < mapRows; row++) {
            for (int col = 0; col < mapCols; col++) {
                // 31 would be drawn for cells outside the map, but loop bounds keep every cell
                // inside.
                byte tile = 31;
                if (col >= 0 && col < mapCols && row >= 0 && row < mapRows) {
                    tile = tileMap[row][col];
                }
                drawTile(tile, col * tileWidth, row * tileHeight);
            }
        }
    }

    /**
     * Redraws tiles of the window buffer in the given column and row range. Buffer cells are
     * turned into map cells by adding the camera's tile position. Mode 1 redraws the range without
     * shifting.
     */
    private void renderTiles(int mode, int colFrom, int rowFrom, int colTo, int rowTo) {
        // modes 2-5 shift the existing buffer by one tile before redrawing the exposed edge
        if (mode == 2) {
            int x = visibleCols;
            while (x > 0) {
                drawAt(mapGraphics, mapImage, x, 0, tileWidth, visibleRows + tileHeight, tileWidth, 0);
                x -= tileWidth;
            }
        }
        if (mode == 3) {
            int x = 0;
            while (x < visibleCols) {
                drawAt(mapGraphics, mapImage, x, 0, tileWidth, visibleRows + tileHeight, -tileWidth, 0);
                x += tileWidth;
            }
        }
        if (mode == 4) {
            int y = visibleRows;
            while (y > 0) {
                drawAt(mapGraphics, mapImage, 0, y, visibleCols + tileWidth, tileHeight, 0, tileHeight);
                y -= tileHeight;
            }
        }
        if (mode == 5) {
            int y = 0;
            while (y < visibleRows) {
                drawAt(mapGraphics, mapImage, 0, y, visibleCols + tileWidth, tileHeight, 0, -tileHeight);
                y += tileHeight;
            }
        }
        // Columns and rows here are inclusive, so passing visibleCols / tileWidth covers the spare
        // tile too.
        for (int row = rowFrom; row <= rowTo; row++) {
            for (int col = colFrom; col <= colTo; col++) {
                byte tile = 31;
                // Cells outside the map use tile 31. For example, cameraX = -8 on a centered small
                // map gives camera column 0 and draws real tiles from cell 0.
                if (col + cameraX / tileWidth >= 0 && col + cameraX / tileWidth < mapCols && row + cameraY / tileHeight >= 0 && row + cameraY / tileHeight < mapRows) {
                    tile = tileMap[row + cameraY / tileHeight][col + cameraX / tileWidth];
                }
                drawTile(tile, col * tileWidth, row * tileHeight);
            }
        }
    }

    /**
     * Moves the camera for dir 2 (left), 3 (right), 4 (up) or 5 (down) by delta pixels. dir 1 does
     * not move it and only clamps and refreshes. The buffer is then updated for the render mode.
     */
    public final void moveCamera(int dir, int delta, boolean redraw) {
        // Within 5 pixels of a map edge, the step becomes 1 pixel in the direction of travel, so
        // the camera slows down before stopping.
        if (dir == 3 && cameraX + viewWidth >= mapCols * tileWidth - 5) {
            delta = 1;
        }
        if (dir == 2 && cameraX <= 5) {
            delta = -1;
        }
        if (dir == 5 && cameraY + viewHeight >= mapRows * tileHeight - 5) {
            delta = 1;
        }
        if (dir == 4 && cameraY <= 5) {
            delta = -1;
        }
        if (dir == 2 || dir == 3) {
            cameraX += delta;
        }
        if (dir == 4 || dir == 5) {
            cameraY += delta;
        }
        // The camera is clamped so the view stays inside the map. For example, a 640-pixel map
        // with a 176-pixel view allows cameraX from 0 to 464.
        if (cameraX + viewWidth >= mapCols * tileWidth) {
            cameraX = mapCols * tileWidth - viewWidth;
        }
        if (cameraX <= 0) {
            cameraX = 0;
        }
        if (cameraY + viewHeight >= mapRows * tileHeight) {
            cameraY = mapRows * tileHeight - viewHeight;
        }
        if (cameraY <= 0) {
            cameraY = 0;
        }
        // A map smaller than the view is centered with a negative camera. For example, 160 pixels
        // of map in a 176-pixel view gives cameraX = -8.
        if (mapCols * tileWidth <= viewWidth) {
            cameraX = -(viewWidth / 2 - mapCols * tileWidth / 2);
        }
        if (mapRows * tileHeight <= viewHeight) {
            cameraY = -(viewHeight / 2 - mapRows * tileHeight / 2);
        }
        // The full-map buffer needs redrawing only when tiles changed, which is what redraw
        // signals.
        if (renderMode == 1) {
            if (redraw) {
                renderMap();
                return;
            }
            return;
        } else if (renderMode == 2) {
            if (dir == 1) {
                renderTiles(dir, 0, 0, visibleCols / tileWidth, visibleRows / tileHeight);
            }
            // Moving left shifts the buffer right and redraws column 0, and moving right shifts it
            // left and redraws the last column. Up and down do the same with rows.
            if (dir == 2 && cameraX / tileWidth != lastTileX) {
                renderTiles(dir, 0, 0, 0, visibleRows / tileHeight);
            }
            if (dir == 3 && cameraX / tileWidth != lastTileX) {
                renderTiles(dir, visibleCols / tileWidth, 0, visibleCols / tileWidth, visibleRows / tileHeight);
            }
            if (dir == 4 && cameraY / tileHeight != lastTileY) {
                renderTiles(dir, 0, 0, visibleCols / tileWidth, 0);
            }
            if (dir == 5 && cameraY / tileHeight != lastTileY) {
                renderTiles(dir, 0, visibleRows / tileHeight, visibleCols / tileWidth, visibleRows / tileHeight);
            }
            // Stored after every call, so the next move compares against the tile position reached
            // now.
            lastTileX = cameraX / tileWidth;
            lastTileY = cameraY / tileHeight;
            return;
        } else {
            return;
        }
    }

    /**
     * Returns a collision type for the tile under a map pixel. Points outside the map give 0. The
     * checks run in order, so the first match decides.
     */
    public final int getTileType(int px, int py) {
        if (px < mapCols * tileWidth && py < mapRows * tileHeight && px / tileWidth >= 0 && px / tileWidth <= mapCols && py / tileHeight >= 0 && py / tileHeight <= mapRows) {
            // Tile 19 is tested before the broader test below it, which would otherwise claim it.
            if (tileMap[py / tileHeight][px / tileWidth] == 19) {
                return 104;
            }
            // Every tile below 19, including -1 (empty), counts as type 4.
            if (tileMap[py / tileHeight][px / tileWidth] <= 19) {
                return 4;
            }
            if (tileMap[py / tileHeight][px / tileWidth] == 20) {
                return 2;
            }
            // 27 to 30 give 101 before the 20..30 range is tested, leaving 21 to 26 as type 1.
            // Tiles 31 and above give 0.
            if (tileMap[py / tileHeight][px / tileWidth] >= 27 && tileMap[py / tileHeight][px / tileWidth] <= 30) {
                return 101;
            }
            if (tileMap[py / tileHeight][px / tileWidth] >= 20 && tileMap[py / tileHeight][px / tileWidth] <= 30) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Changes one map cell and refreshes the buffer: the whole map in renderMode 1, the whole
     * window in renderMode 2.
     */
    public final void setTile(int tile, int col, int row) {
        tileMap[row][col] = (byte) tile;
        moveCamera(1, 0, true);
    }

    /**
     * Reads a string table: a short count followed by that many modified-UTF-8 strings. texts is
     * replaced by a new array.
     */
    private void loadStrings(String name, String ext) {
        try {
            InputStream in = this.getClass()
                    .getResourceAsStream("/x/g/" + name + ext);
            DataInputStream data = new DataInputStream(in);
            if (in != null) {
                // If reading fails partway, texts keeps the new array with null entries from that
                // point on.
                texts = new String[data.readShort()];
                for (int i = 0; i < texts.length; i++) {
                    texts[i] = data.readUTF();
                }
                in.close();
                return;
            } else {
                System.out.println("ERROR " + name + ext);
                return;
            }
        } catch (Exception ex) {
            System.out.println(ex + " " + name + ext);
        }
    }

    /**
     * index must be within the loaded table. For example, the menu uses 0 to 10 and page 6 uses 15
     * to 19.
     */
    private static String getText(int index) {
        return texts[index];
    }

    /**
     * Each setting lives in its own record store named by the caller, as one 4-byte int in record
     * 1. A missing store is created and filled with that index's default.
     */
    private static void loadSetting(String name, int index) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                // An empty store means first run, so the menu will open on entry 6, the language
                // entry.
                menuIndex = 6;
                if (index == 0) {
                    settings[0] = 1;
                } else if (index == 1) {
                    settings[1] = 3;
                } else if (index == 2) {
                    settings[2] = 0;
                } else if (index == 3) {
                    settings[3] = 0;
                } else if (index == 4) {
                    settings[4] = 1;
                } else if (index == 5) {
                    settings[5] = 1;
                } else if (index == 6) {
                    settings[6] = 45;
                } else if (index == 7) {
                    settings[7] = 1;
                }
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos;
                    (dos = new DataOutputStream(bos)).writeInt(settings[index]);
                    dos.flush();
                    byte[] bs = bos.toByteArray();
                    store.addRecord(bs, 0, bs.length);
                    bos.close();
                    dos.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            } else {
                // Only record 1 is read. Any later records in the store are ignored.
                byte[] record;
                if ((record = store.getRecord(1)) != null) {
                    try {
                        ByteArrayInputStream bis = new ByteArrayInputStream(record);
                        DataInputStream dis = new DataInputStream(bis);
                        settings[index] = dis.readInt();
                        bis.reset();
                        bis.close();
                        dis.close();
                    } catch (Exception ex) {
                        System.out.println(ex);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Writes settings[index] as a 4-byte int. It adds record 1 to an empty store, or overwrites
     * record 1 otherwise.
     */
    private static void saveSetting(String name, int index) {
        try {
            RecordStore store;
            // The first write creates the record, so later calls can use setRecord on id 1.
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos;
                    (dos = new DataOutputStream(bos)).writeInt(settings[index]);
                    dos.flush();
                    byte[] bs = bos.toByteArray();
                    store.addRecord(bs, 0, bs.length);
                    bos.close();
                    dos.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            } else {
                // Overwrites record 1 in place, so the store never holds more than one record for
                // the value.
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    DataOutputStream dos;
                    (dos = new DataOutputStream(bos)).writeInt(settings[index]);
                    dos.flush();
                    byte[] bs = bos.toByteArray();
                    store.setRecord(1, bs, 0, bs.length);
                    bos.close();
                    dos.close();
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
}
