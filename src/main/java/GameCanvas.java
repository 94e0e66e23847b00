/*
 * Drives a fixed 240x320 game canvas: the key handlers queue each key change as a signed bit
 * value, and a 10 ms timer calls update to fold the queue into the static input flags and key
 * mode. update then passes those flags and a smoothed frame time to the active screen and requests
 * a repaint. The frameDrawn flag links the timer to paint, so a tick that finds the last update
 * still undrawn is skipped. update, paint and the key handlers all lock the canvas. Screen
 * switches dispose the old screen before building the next one. Level tables are read through
 * copies cached by loadLevel, text is wrapped into a shared line array for paged drawing, and the
 * profile and settings bytes are stored as record 1 of their RMS stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The main game canvas and controller.
 *
 * Runs the canvas drawing loop, the input queue, screen transitions, rendering helpers,
 * resource loading, and persistence. It acts as a central shared manager for other screens.
 *
 * Every method returns early when its integrity key does not match the shared value table.
 */
public final class GameCanvas extends Canvas implements LevelData {

    private final int DRAG_THRESHOLD = 10;
    // --- Runtime engine references ---
    public static long lastInputTime;
    /**
     * The screen that receives update, paint, pause and resume calls; it is null between dispose
     * and creation inside showScreen, and every use checks for that.
     */
    private Screen currentScreen;

    // --- Assets and timing ---
    public SpriteBank sprites;
    /**
     * Ring of the last eight frame times used by averageFrameTime, seeded with 70 so the first
     * averages start at 70 instead of being pulled toward zero.
     */
    private int[] frameTimes = {70, 70, 70, 70, 70, 70, 70, 70};
    private int frameIndex = 0;
    private Timer timer = null;

    // --- Input ---
    private boolean paused;

    /**
     * Pending key events since the last update: a positive bit value for a press, the same value
     * negated for a release. Capacity is eight (set in the constructor), and the queue is emptied
     * by update and by resumeAll.
     */
    private int[] keyQueue;
    private int keyCount;
    private boolean running;
    public Director director;
    /**
     * Set by the timer task before it calls update and cleared by paint; while it is true the task
     * skips ticks, so there is at most one update per painted frame.
     */
    private boolean frameDrawn = false;
    /**
     * Static bitmask of held keys, shared with screens through update. Digits 0 to 9 use bits 1 to
     * 512, pound 1024, star 2048, fire 4096, up 8192, down 16384, left 32768, right 65536, and
     * three raw key codes 131072, 262144 and 524288.
     */
    public static int inputFlags = 0;
    /**
     * Mode chosen by the last press of one of the three high bits; update resets it to 0 when any
     * of them is released.
     */
    public static int keyMode = 0;

    public boolean flagged;
    public boolean ready = false;
    public int textStyle = 0;


    // Override the default Canvas key handlers to append events into keyQueue.
    public synchronized void keyPressed(int keyCode) {
        if (integrityKey13 != ConstantTable.values[13]) return;
        // Compute and enqueue input delta for this key transition.
        if (keyCount < keyQueue.length) {
            // Once eight events are queued, further presses are dropped until update empties the
            // queue. Raw codes are matched first, so a code of 21 or 22 is queued as 131072 or
            // 262144 and never reaches the game-action lookup. For example, pressing 5 queues 32
            // and pressing star queues 2048.
            switch (keyCode) {
                case -8:
                    keyQueue[keyCount++] = 524288;
                    break;
                case -7:
                case 22:
                    keyQueue[keyCount++] = 262144;
                    break;
                case -6:
                case 21:
                    keyQueue[keyCount++] = 131072;
                    break;
                case KEY_STAR:
                    keyQueue[keyCount++] = 2048;
                    break;
                case KEY_POUND:
                    keyQueue[keyCount++] = 1024;
                    break;
                case KEY_NUM0:
                    keyQueue[keyCount++] = 1;
                    break;
                case KEY_NUM1:
                    keyQueue[keyCount++] = 2;
                    break;
                case KEY_NUM2:
                    keyQueue[keyCount++] = 4;
                    break;
                case KEY_NUM3:
                    keyQueue[keyCount++] = 8;
                    break;
                case KEY_NUM4:
                    keyQueue[keyCount++] = 16;
                    break;
                case KEY_NUM5:
                    keyQueue[keyCount++] = 32;
                    break;
                case KEY_NUM6:
                    keyQueue[keyCount++] = 64;
                    break;
                case KEY_NUM7:
                    keyQueue[keyCount++] = 128;
                    break;
                case KEY_NUM8:
                    keyQueue[keyCount++] = 256;
                    break;
                case KEY_NUM9:
                    keyQueue[keyCount++] = 512;
                    break;
                default:
                    // Only codes that did not match above reach getGameAction; a code whose action
                    // is none of these cases is ignored and adds nothing to the queue.
                    switch (getGameAction(keyCode)) {
                        case UP:
                            keyQueue[keyCount++] = 8192;
                            break;
                        case DOWN:
                            keyQueue[keyCount++] = 16384;
                            break;
                        case -21:
                        case LEFT:
                        case 21:
                            keyQueue[keyCount++] = 32768;
                            break;
                        case -22:
                        case RIGHT:
                        case 22:
                            keyQueue[keyCount++] = 65536;
                            break;

                        case FIRE:
                            keyQueue[keyCount++] = 4096;
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    public synchronized void keyReleased(int keyCode) {
        if (integrityKey11 != ConstantTable.values[11]) return;
        // Compute and enqueue input delta for this key transition.
        if (keyCount < keyQueue.length) {
            // Releases mirror the press table with negated values, so update can tell them apart
            // by sign; releasing 5 queues -32 and releasing star queues -2048.
            switch (keyCode) {
                case -8:
                    keyQueue[keyCount++] = -524288;
                    break;
                case -7:
                case 22:
                    keyQueue[keyCount++] = -262144;
                    break;
                case -6:
                case 21:
                    keyQueue[keyCount++] = -131072;
                    break;
                case KEY_STAR:
                    keyQueue[keyCount++] = -2048;
                    break;
                case KEY_POUND:
                    keyQueue[keyCount++] = -1024;
                    break;
                case KEY_NUM0:
                    keyQueue[keyCount++] = -1;
                    break;
                case KEY_NUM1:
                    keyQueue[keyCount++] = -2;
                    break;
                case KEY_NUM2:
                    keyQueue[keyCount++] = -4;
                    break;
                case KEY_NUM3:
                    keyQueue[keyCount++] = -8;
                    break;
                case KEY_NUM4:
                    keyQueue[keyCount++] = -16;
                    break;
                case KEY_NUM5:
                    keyQueue[keyCount++] = -32;
                    break;
                case KEY_NUM6:
                    keyQueue[keyCount++] = -64;
                    break;
                case KEY_NUM7:
                    keyQueue[keyCount++] = -128;
                    break;
                case KEY_NUM8:
                    keyQueue[keyCount++] = -256;
                    break;
                case KEY_NUM9:
                    keyQueue[keyCount++] = -512;
                    break;
                default:
                    // Only the five standard game actions are matched here; any other action adds
                    // nothing to the queue.
                    switch (getGameAction(keyCode)) {

                        case UP:
                            keyQueue[keyCount++] = -8192;
                            break;

                        case DOWN:
                            keyQueue[keyCount++] = -16384;
                            break;

                        case LEFT:
                            keyQueue[keyCount++] = -32768;
                            break;

                        case RIGHT:
                            keyQueue[keyCount++] = -65536;
                            break;

                        case FIRE:
                            keyQueue[keyCount++] = -4096;
                            break;

                    }
                    break;
            }
        }
    }

    /**
     * Clears the selected input flags.
     */
    public void clearFlags(int flags) {
        if (integrityKey13 != ConstantTable.values[13]) return;

        // Clears bits in the static flags, which every screen sees. For example, clearFlags(8196)
        // drops the up bit (8192) and the digit 2 bit (4) together.
        inputFlags &= ~flags;
    }

    public void resetFlags() {
        if (integrityKey8 != ConstantTable.values[8]) return;

        inputFlags = 0;
    }

    public void resetKeyMode() {
        if (integrityKey11 != ConstantTable.values[11]) return;

        // Also clears the 524288 bit, because a press of that key is what sets mode 3; leaving the
        // bit set would suggest the key is still held.
        keyMode = 0;
        clearFlags(524288);
    }

    private int rightKeyMode;

    private int leftKeyMode;

    /**
     * Sets the key modes selected by the two soft keys.
     */
    public void setSoftKeyModes(int right, int left) {
        if (integrityKey11 != ConstantTable.values[11]) return;

        // The stored modes are only read by update when a 262144 or 131072 press arrives, so a
        // change applies from the next such press and leaves the current keyMode as it is.
        if (right != this.rightKeyMode)
            this.rightKeyMode = right;

        if (left != this.leftKeyMode)
            this.leftKeyMode = left;
    }

    public static void sleepMillis(int ms) {
        if (integrityKey10 != ConstantTable.values[10]) return;

        // Non-positive requests become a 20 ms sleep, so callers always yield for some time.
        if (ms <= 0) {
            ms = 20;
        }

        // Request GC before the blocking idle.
        System.gc();

        try {
            Thread.sleep(ms);
        } catch (Exception ignored) {
        }

        // Yield so the scheduler can give other threads a chance to run.
        Thread.yield();

    }

    // --- Screen flow control ---
    public void pauseAll() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        // Wait a second before pausing.

        try {
            // Blocks the calling thread for one second before any pause state changes.
            Thread.sleep(1000);
        } catch (Exception ignored) {
        }

        // Reset key mode and input flags before entering pause state.
        resetKeyMode();
        // Clearing mode and flags here means keys held when the pause began do not count as held
        // after resume.
        resetFlags();

        // Pause animation and current screen so timers and updates freeze.
        if (director != null)
            director.pause();

        // Forward the state change to the currently active Screen so it can react.
        if (currentScreen != null)
            currentScreen.pause();

        // The timer task checks this flag and skips update and repaint while it is set; the timer
        // itself keeps running.
        paused = true;
    }

    public void resumeAll() {
        if (integrityKey9 != ConstantTable.values[9]) return;

        if (director != null)
            director.resume();

        // Forward the state change to the currently active Screen so it can react.
        if (currentScreen != null && currentScreen.isActive())
            currentScreen.resume();

        // The same resets as pauseAll, plus keyCount = 0, which discards any key events queued
        // while the canvas was paused.
        resetKeyMode();
        resetFlags();
        keyCount = 0;
        paused = false;
    }

    public boolean isPaused() {
        if (integrityKey9 != ConstantTable.values[9]) return false;
        return this.paused;
    }

    /**
     * Returns a random number in an inclusive range.
     */
    public static int randomInt(int min, int max) {
        if (integrityKey8 != ConstantTable.values[8]) return 0;
        // The mask keeps nextInt non-negative before the modulo, so the result stays in [min,
        // max]. For example, min 3 and max 5 give a span of 3 and a result of 3, 4 or 5. max must
        // not be less than min.
        return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
    }

    /**
     * Seeds the shared pseudo-random generator.
     */
    public static void seedRandom(long seed) {
        if (integrityKey13 != ConstantTable.values[13]) return;
        // random is created in the constructor, so create must run before this or randomInt is
        // used.
        random.setSeed(seed);
    }

    /**
     * Forwards the input state and the averaged frame time to the active screen.
     */
    private final void updateScreen(int delta) {
        // The clamp happens before averaging, so one 2000 ms stall enters the ring as 250. With
        // seven 70s in the ring that gives (490 + 250) >> 3 = 92.
        if (integrityKey9 != ConstantTable.values[9]) return;
        // Clamp very large deltas so one slow frame does not cause a big jump.
        if (delta > 250) {
            delta = 250;
        }

        // Forward the stabilized delta to the active screen for input and gameplay updates.
        delta = averageFrameTime(delta);

        // The screen gets the flags and mode first and then the elapsed time; the elapsed value it
        // stores is the smoothed one.
        if (currentScreen != null) {
            currentScreen.update(inputFlags, keyMode);
            currentScreen.setElapsed(delta);
        }
    }

    public final synchronized void paint(Graphics g) {
        if (integrityKey13 != ConstantTable.values[13]) return;
        // A screen is drawn only while the loop is running and the screen reports itself active;
        // otherwise nothing is painted this call.
        if (currentScreen != null && running && currentScreen.isActive())
            currentScreen.paint(g);
        // Cleared even when nothing was painted, so the timer task is free to run the next update.
        frameDrawn = false;
    }

    public static GameCanvas getInstance() {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        // Returns null until create has built the instance.
        return instance;
    }

    private static GameCanvas instance = null;

    private GameCanvas(MainMidlet midlet) {
        // The order matters: the queue, sprite bank and director exist before anything can use
        // them, initRangeLimits fills the static ranges used by the scaled getters, and sheet 43
        // is loaded here because drawBackground depends on it.
        this.setFullScreenMode(true);
        this.midlet = midlet;
        this.running = false;
        this.keyQueue = new int[8];
        this.keyCount = 0;
        sprites = new SpriteBank();
        director = new Director(this);
        // The director stays disabled during loading and is enabled only by startFlow at the end
        // of construction.
        director.setEnabled(false);
        random = new Random();
        crc = new short[5];
        initRangeLimits();
        loadSettings();
        getSprites().loadSprite(43);
        try {
            // A failed profile load is printed and construction continues with whatever fields
            // were read before the failure.
            loadProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        startFlow();
    }

    public static void create(MainMidlet midlet) {
        if (integrityKey10 != ConstantTable.values[10]) return;
        // Replaces any earlier instance; the constructor does all loading synchronously, including
        // record store reads.
        instance = new GameCanvas(midlet);
    }

    public MainMidlet midlet;

    public void drawArrows(Graphics g, boolean up, boolean down) {
        if (integrityKey11 != ConstantTable.values[11]) return;
        if (up) {
            // Draws the up marker near the bottom-left corner (x 4) and the down marker near the
            // bottom-right (x 236), both at y 316 of the 320-pixel height.
            SpriteBank.sheets[35].drawWithFlags(g, 4, 316, 4, 0, 36);
        }
        if (down) {
            SpriteBank.sheets[35].drawWithFlags(g, 236, 316, 5, 0, 40);
        }
    }

    private void startFlow() {
        if (integrityKey12 != ConstantTable.values[12]) return;

        // Turns the director on; this is the last step of construction.
        director.setEnabled(true);
    }

    // The vertical position of the first option.
    public final int topY = 62;
    /**
     * Menu rows are 34 pixels apart from topY, and each label is drawn menuPadding (15) below its
     * row's top.
     */
    public final int itemHeight = 34;
    public final int menuPadding = 15;
    public final int columnCount = 4;
    /**
     * The number of unlocked cars. It is loaded from and saved to the settings store as a single
     * byte, with 1 when nothing is saved.
     */
    public byte unlockedCars = 1;

    public int getWidth() {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        // Overrides Canvas.getWidth to report the fixed layout width instead of the device's
        // canvas size, so all layout uses 240x320.
        return CANVAS_WIDTH;
    }

    public int getCenterX() {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        // Half the fixed width: 120.
        return CANVAS_WIDTH >> 1;
    }

    public int getHeight() {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return CANVAS_HEIGHT;
    }

    public int getCenterY() {
        if (integrityKey10 != ConstantTable.values[10]) return 0;
        // Half the fixed height: 160.
        return CANVAS_HEIGHT >> 1;
    }

    /**
     * Shared sprite bank accessor.
     */
    public SpriteBank getSprites() {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        return sprites;
    }

    /**
     * Shared director accessor.
     */
    public Director getDirector() {
        if (integrityKey12 != ConstantTable.values[12]) return null;
        return director;
    }

    public synchronized void restart() {
        // Switches to screen 0 (the menu) with mode -1 through changeScreen, then clears paused so
        // the timer task updates again.
        if (integrityKey8 != ConstantTable.values[8]) return;

        // Request the next screen and let showScreen handle the actual switch.
        changeScreen(0);
        paused = false;
    }

    /**
     * Stops the animation immediately if it is running.
     */
    public void stopAnimation() {
        if (integrityKey10 != ConstantTable.values[10]) return;
        // With running false, the next timer tick calls destroyApp on the MIDlet.
        director.stop();
        running = false;
    }

    /**
     * Stops the current process and releases owned resources.
     */
    public void stopGame() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        // Clearing running first stops paint from drawing and makes the timer task end the MIDlet
        // on its next tick.
        running = false;

        if (currentScreen != null) {
            boolean waiting = !currentScreen.isActive();

            // Poll until the active screen reports itself active.
            while (waiting) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();

                }
                waiting = !currentScreen.isActive();
            }

            // Release screen-owned resources after the canvas has fully stopped.
            currentScreen.dispose();
        }

        try {
            // The profile is saved after the screen is disposed; a failure is printed and shutdown
            // continues.
            saveProfile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        collectGarbage(true);
        director.stop();
    }

    public void showNotify() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        // Only a canvas that was paused is resumed, and a fresh timer is started with it;
        // startTimer cancels any previous one.
        if (paused) {
            resumeAll();
            startTimer();
        }
    }

    public void hideNotify() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        // Hiding the canvas always pauses, including the one-second wait in pauseAll.
        pauseAll();
    }

    /**
     * Starts the timer that drives the game loop.
     */
    public void startTimer() {
        if (integrityKey11 != ConstantTable.values[11]) return;
        // running must be true before the task's first run, because the task ends the MIDlet as
        // soon as it sees running false.
        running = true;

        // Stop the previous timer so only one drives the game loop.
        if (timer != null) {
            timer.cancel();
            timer = null;
            System.gc();
        }

        // A new Timer is created on each start, and the task runs every 10 ms from now on. The
        // frameDrawn gate means the actual update rate follows how fast paint completes.
        timer = new Timer();

        // Drive update and repaint with a fixed-rate game loop.
        timer.schedule(new TimerTask() {
            // Starts at task creation, so the first update gets the time since the timer was
            // scheduled.
            public long lastTime = System.currentTimeMillis();

            public void run() {

                // If the game loop is no longer running, request the MIDlet to exit cleanly.
                if (!isRunning(GameCanvas.this)) {

                    // Ask the MIDlet to destroy itself because the canvas has already stopped.
                    try {
                        // The canvas has stopped, so the MIDlet is asked to destroy itself with
                        // unconditional set to true. A failure is printed and the task returns
                        // without updating.
                        GameCanvas.this.midlet.destroyApp(true);
                    } catch (MIDletStateChangeException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // Skip this frame while the game is paused or the previous frame is still drawing.
                if (!checkPaused(GameCanvas.this) && !isFrameDrawn(GameCanvas.this)) {
                    // Set before update so later ticks skip until paint clears it.
                    setFrameDrawn(GameCanvas.this, true);

                    // Measure the elapsed time since the previous update.
                    long currentTime = System.currentTimeMillis();
                    // The elapsed milliseconds are cast to int; updateScreen clamps them to 250
                    // before smoothing.
                    update((int) (currentTime - lastTime));
                    lastTime = currentTime;

                    // Repaint the screen so the updated state is rendered.
                    repaint();
                }
            }
        }, 0, 10);
    }

    public synchronized void update(int delta) {
        if (integrityKey12 != ConstantTable.values[12]) return;

        // Releases are applied first and presses second. A key pressed and released within one
        // tick therefore stays set for this update and is cleared afterwards through consumed.
        for (int i = keyCount - 1; i >= 0; i--) {
            if (keyQueue[i] < 0) {
                inputFlags &= ~(-keyQueue[i]);
                if ((-keyQueue[i] == 131072) || (-keyQueue[i] == 262144)
                        || (-keyQueue[i] == 524288))
                    keyMode = 0;
            }
        }

        // Presses set their bit. The soft keys also pick a key mode: 524288 gives mode 3, 262144
        // gives rightKeyMode, and 131072 gives leftKeyMode.
        for (int i = keyCount - 1; i >= 0; i--) {
            if (keyQueue[i] > 0) {
                inputFlags |= keyQueue[i];
                if (keyQueue[i] == 524288)
                    keyMode = 3;
                else if (keyQueue[i] == 262144)
                    keyMode = rightKeyMode;
                else if (keyQueue[i] == 131072)
                    keyMode = leftKeyMode;
            }
        }

        // The screen sees the flags after both passes, so even a tap shorter than one tick shows
        // up once.
        updateScreen(delta);

        // The first pass of the outer loop zeroes every entry, so in practice consumed is the
        // union of released bits. A press drops its bit from consumed only when consumed equals 2
        // at that moment.
        int consumed = 0;
        // Collect the bits of released keys so they can be cleared from the input flags.
        for (int i = 1; i <= 18; i++) {
            for (int j = 0; j < keyCount; j++) {

                if (keyQueue[j] < 0) {
                    consumed |= -keyQueue[j];
                } else if (consumed == (1 << i) && keyQueue[j] > 0) {

                    consumed &= ~keyQueue[j];
                }

                keyQueue[j] = 0;
            }
        }


        // The queue is empty again, so the key handlers can add up to eight new events.
        keyCount = 0;

        {
            // Clears the bits of keys released this tick, after the screen has seen them once.
            clearFlags(consumed);
        }
        // Stamped at the end of every update, whether or not any key events arrived.
        lastInputTime = System.currentTimeMillis();

    }

    private int averageFrameTime(int frameTime) {
        if (integrityKey10 != ConstantTable.values[10]) return 0;
        // Overwrites the oldest slot and moves the index round from 7 back to 0. Adding up all
        // eight slots and shifting right by 3 gives the mean.
        frameTimes[frameIndex] = frameTime;
        if (++frameIndex > 7) frameIndex = 0;
        int average = (frameTimes[0] + frameTimes[1] + frameTimes[2] + frameTimes[3] + frameTimes[4] + frameTimes[5] + frameTimes[6] + frameTimes[7]) >> 3;

        return average;
    }

    public void drawMenuItems(Graphics g, int[] items, int selectedIndex) {
        if (integrityKey12 != ConstantTable.values[12]) return;
        int y;
        int j;

        // Rows start at topY and step by itemHeight. For example, index 2 has its row top at 62 +
        // 68 = 130, and its label is centered at x 120, y 145.
        y = topY;

        for (j = 0; j < items.length; j++) {
            if (j == selectedIndex) {
                // Only the selected row gets the highlight sprite from sheet 34, drawn at the
                // row's top-left.
                SpriteBank.sheets[34].drawWithFlags(g, 0, y, 0, 0, 0);

            }
            sprites.drawValue(g, items[j], CANVAS_WIDTH >> 1, y + menuPadding);

            y += itemHeight;

        }
    }

    public int getWrapWidth() {
        if (integrityKey9 != ConstantTable.values[9]) return 0;
        // Returns half the fixed height, 160, which openHelpPage and openAboutPage use as the wrap
        // width in pixels.
        return CANVAS_HEIGHT >> 1;
    }

    public void drawBackground(Graphics g) {
        if (integrityKey12 != ConstantTable.values[12]) return;
        // The solid fill is always drawn; the tile rows are added only once sheet 43 is loaded.
        g.setColor(0x362E2C);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        if (SpriteBank.sheets[43] == null) return;

        // Eight 32-pixel tiles cover 256 pixels, which fills the 240-pixel width. Frame 0 is drawn
        // along the top and frame 1 at y equal to the canvas height.
        for (int i = 0; i < 8; i++) {
            SpriteBank.sheets[43].drawWithFlags(g, i * 32, 0, 0, 0, 0);
            SpriteBank.sheets[43].drawWithFlags(g, i * 32, CANVAS_HEIGHT, 1, 0, 36);

        }

    }

    /**
     * Draws the current page of wrapped text over the background.
     */
    public void drawPage(Graphics g, int loaded) {
        if (integrityKey13 != ConstantTable.values[13]) return;
        int start = 6;
        int y = 50;
        int step = 10;
        drawBackground(g);
        drawLineRange(g, step, start, y, Graphics.TOP | Graphics.LEFT, pageIndex * 10, 10);
    }

    private int pageIndex;

    private int pageCount;

    public void openHelpPage() {
        if (integrityKey10 != ConstantTable.values[10]) return;
        // Replaces the shared line buffer with string 21 wrapped to 160 pixels and goes back to
        // the first page.
        setWrappedLine(21, getWrapWidth());
        pageIndex = 0;
        // Ceiling division: 23 lines give 2 full pages and one more for the remainder, so
        // pageCount is 3.
        this.pageCount = lineCount / 10;
        if (lineCount % 10 != 0) pageCount++;

    }

    public void openAboutPage() {
        if (integrityKey10 != ConstantTable.values[10]) return;
        // Appends string 22 after the lines already in the buffer, so the page count covers the
        // old lines plus the new ones.
        appendWrappedLine(22, getWrapWidth());
        pageIndex = 0;
        this.pageCount = lineCount / 10;
        if (lineCount % 10 != 0) pageCount++;

    }

    public void handlePageKey(int flags, int keyMode) {
        if (integrityKey8 != ConstantTable.values[8]) return;

        // 0x2004 is the up bit plus the digit 2 bit, and 0x4100 is the down bit plus the digit 8
        // bit. Each mask is cleared when a page turns, so a held key moves only one page until it
        // is pressed again.
        if ((flags & 0x2004) != 0 && pageIndex > 0) {

            clearFlags(8196);
            pageIndex--;
            // A tone plays only when the page actually changes; at the first or last page the key
            // is ignored and its flags are left set.
            getDirector().playTone(-1, 1);
        } else if ((flags & 0x4100) != 0 && pageIndex < pageCount - 1) {

            clearFlags(16640);
            pageIndex++;
            getDirector().playTone(-1, 1);
        }
    }


    private void initRangeLimits() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        // Finds, over all levels, the extremes of three values: the wave entry at the level's
        // difficulty, route entry 0, and the time. These static minimums and ranges are used by
        // getScaledWaveValue, getScaledRoute and getScaledTime.
        int count = getLevelCount();
        int maxWave = 0;
        int maxRoute = 0;
        int maxTime = 0;
        minWave = Integer.MAX_VALUE;
        minRoute = Integer.MAX_VALUE;
        minTime = Integer.MAX_VALUE;

        for (int i = 0; i < count; i++) {
            // Difficulty is stored starting at 1, so index difficulty - 1 selects the wave value;
            // a difficulty of 0 would index -1.
            maxWave = Math.max(maxWave, LevelData.waves[i][LevelData.difficulties[i] - 1]);
            minWave = Math.min(minWave, LevelData.waves[i][LevelData.difficulties[i] - 1]);
            maxRoute = Math.max(maxRoute, LevelData.routes[i][0]);
            minRoute = Math.min(minRoute, LevelData.routes[i][0]);
            maxTime = Math.max(maxTime, LevelData.times[i]);
            minTime = Math.min(minTime, LevelData.times[i]);
        }

        // Lower each minimum by scaling it with 0xE666 (about 0.9 in 16.16 fixed point).
        minWave = FixedMath.multiply(minWave, 0x0000E666);
        minRoute = FixedMath.multiply(minRoute, 0x0000E666);
        minTime = FixedMath.multiply(minTime, 0x0000E666);

        // Precompute reciprocal spans so later normalization can use multiplication instead of division.
        waveRange = FixedMath.divide(65536, maxWave - minWave);
        routeRange = FixedMath.divide(65536, maxRoute - minRoute);
        timeRange = FixedMath.divide(65536, maxTime - minTime);
    }

    public void preloadSprites() {
        if (integrityKey9 != ConstantTable.values[9]) return;
        SpriteBank bank = getSprites();

        // Load every sprite sheet index in ascending order so the full set is ready early.
        for (int i = 0; i < 47; i++) {
            // Loads sheets 0 through 46 one after another; the sleep afterwards also requests
            // garbage collection.
            bank.loadSprite(i);
        }

        sleepMillis(25);
    }

    public int getLevelCount() {
        if (integrityKey11 != ConstantTable.values[11]) return 0;
        return LevelData.levelCount;
    }

    public int getCurrentTarget() {
        if (integrityKey10 != ConstantTable.values[10]) return 0;
        return getTimeForLevel(levelIndex);
    }

    public int getTimeForLevel(int index) {
        if (integrityKey9 != ConstantTable.values[9]) return 0;
        // The index is not checked; it must be a valid level row of LevelData.
        return LevelData.times[index];
    }

    public int getCurrentScore() {
        if (integrityKey11 != ConstantTable.values[11]) return 0;
        return getScoreForLevel(levelIndex);
    }

    public int getScoreForLevel(int index) {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return LevelData.scores[index];
    }

    public int getCurrentBonus() {
        if (integrityKey11 != ConstantTable.values[11]) return 0;
        return getBonusForLevel(levelIndex);
    }

    public int getBonusForLevel(int index) {
        if (integrityKey10 != ConstantTable.values[10]) return 0;
        return LevelData.bonuses[index];
    }

    public int getCurrentMoves() {
        if (integrityKey11 != ConstantTable.values[11]) return 0;
        return getMovesForLevel(levelIndex);
    }

    public int getMovesForLevel(int index) {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return LevelData.moves[index];
    }

    public byte getCurrentDifficulty() {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        return getDifficultyForLevel(levelIndex);
    }

    public byte getDifficultyForLevel(int index) {
        if (integrityKey10 != ConstantTable.values[10]) return 0;
        return LevelData.difficulties[index];
    }

    public int getRouteValue(int level, byte index) {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        return LevelData.routes[level][index];
    }

    public int[] getCurrentRoute() {
        if (integrityKey12 != ConstantTable.values[12]) return null;
        return getRouteForLevel(levelIndex);
    }

    public int[] getRouteForLevel(int index) {
        if (integrityKey8 != ConstantTable.values[8]) return null;
        // Returns a fresh copy, so callers may change the array without touching LevelData.
        int[] route = new int[LevelData.routes[index].length];
        System.arraycopy(LevelData.routes[index], 0, route, 0, route.length);
        return route;
    }

    public int[] getCurrentSpawns() {
        if (integrityKey13 != ConstantTable.values[13]) return null;
        return getSpawnsForLevel(levelIndex);
    }

    public int[] getSpawnsForLevel(int index) {
        if (integrityKey8 != ConstantTable.values[8]) return null;
        int[] spawns = new int[LevelData.spawns[index].length];
        System.arraycopy(LevelData.spawns[index], 0, spawns, 0, spawns.length);
        return spawns;
    }

    public int[] getCurrentWaves() {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        return getWavesForLevel(levelIndex);
    }

    public int[] getWavesForLevel(int index) {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        int[] waves = new int[LevelData.waves[index].length];
        System.arraycopy(LevelData.waves[index], 0, waves, 0, waves.length);
        return waves;
    }


    public int getWaveValue(int level, byte index) {
        if (integrityKey10 != ConstantTable.values[10]) return 0;
        // Reads the table directly without copying; level and index must both be in range.
        return LevelData.waves[level][index];
    }


    /**
     * Selects the level row read by every getCurrent method and so by loadLevel.
     */
    public byte levelIndex;

    public void setLevelIndex(byte index) {
        if (integrityKey12 != ConstantTable.values[12]) return;
        this.levelIndex = index;
    }


    public byte getLevelIndex() {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return this.levelIndex;
    }

    private int levelTimeCache;

    public void loadLevel(boolean victory, byte level, byte difficulty) {
        if (integrityKey11 != ConstantTable.values[11]) return;
        // Snapshots the values of the level at levelIndex, so setLevelIndex must be called before
        // this. The getTarget getters then keep returning this snapshot until the next call.
        levelTimeCache = getCurrentTarget();
        levelScoreCache = getCurrentScore();
        targetMoves = getCurrentMoves();
        targetBonus = getCurrentBonus();
        targetRoute = getCurrentRoute();
        targetSpawns = getCurrentSpawns();
        targetWaves = getCurrentWaves();

        // The scale is reset to 65536 on every load, which is 1.0 in the 16.16 form used elsewhere
        // here.
        targetScale = 65536;
    }

    private int levelScoreCache;

    private int targetMoves;

    private int targetBonus;

    private int[] targetRoute;

    private int[] targetSpawns;

    private int[] targetWaves;

    public int getTargetTime() {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return levelTimeCache;
    }

    public int getTargetScore() {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        return levelScoreCache;
    }

    public int getTargetMoves() {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        return targetMoves;
    }

    public int getTargetBonus() {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        return targetBonus;
    }


    public int[] getRoute() {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        // Returns the array cached by loadLevel itself, so every caller shares it, and it stays
        // null until loadLevel has run.
        return targetRoute;
    }

    public int[] getSpawns() {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        return targetSpawns;
    }

    public int[] getWaves() {
        if (integrityKey10 != ConstantTable.values[10]) return null;
        return targetWaves;
    }

    private int targetScale;

    public int getScaleFactor() {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return targetScale;
    }

    public int getScaledWaveValue(int level) {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        // The wave column comes from the current level's difficulty (levelIndex), while the row
        // comes from the level argument.
        int value = getWaveValue(level, (byte) (getCurrentDifficulty() - 1));
        // Subtracts the lowered minimum and multiplies by the precomputed reciprocal span, which
        // normalizes the value without a division per call.
        return FixedMath.multiply(value - minWave, waveRange);
    }

    public int getScaledRoute(int level) {
        if (integrityKey9 != ConstantTable.values[9]) return 0;
        int value = getRouteValue(level, (byte) 0);
        return FixedMath.multiply(value - minRoute, routeRange);
    }

    public int getScaledTime(int level) {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        int value = getTimeForLevel(level);
        return FixedMath.multiply(value - minTime, timeRange);
    }



    private static Random random;
    public final InputStream openResource(int resId) {
        if (integrityKey11 != ConstantTable.values[11]) return null;
        // The path table entry is made absolute with a leading slash; getResourceAsStream returns
        // null when no such resource exists.
        return getClass().getResourceAsStream("/" + getResourcePath(resId));
    }

    public String getResourcePath(int resId) {
        if (integrityKey12 != ConstantTable.values[12]) return null;
        return ImageLoader.paths[resId];
    }

    private int lineCount;
    private short[] crc;


    public void collectGarbage(boolean full) {
        if (integrityKey13 != ConstantTable.values[13]) return;

        if (full) {
            // Garbage collection is requested only when full is true; otherwise the call does
            // nothing.
            System.gc();
        }
    }


    public void drawLoading(Graphics g, int progress) {
        if (integrityKey8 != ConstantTable.values[8]) return;
        drawBackground(g);
        int w = CANVAS_WIDTH, h = 2;
        // The bar width is proportional to progress. For example, 50 gives 240 * 50 / 100 = 120
        // pixels, drawn 2 pixels tall at y 160.
        int barWidth = (w * progress) / 100;
        g.setColor(0xFFA300);
        g.fillRect(0, (CANVAS_HEIGHT >> 1), barWidth, h);
    }

    public static byte[] timeToDigits(int seconds) {
        if (integrityKey13 != ConstantTable.values[13]) return null;

        // Slots 2 and 5 hold 10, which formatTime prints as a colon. The layout is two digits each
        // for minutes, seconds and hundredths.
        byte[] digits = new byte[]{0, 0, 10, 0, 0, 10, 0, 0};

        // The input is seconds in 16.16 form. For example, 83.5 s (5472256) gives 83 whole
        // seconds, 1 minute, and a remainder of 23.5 s; two minute digits cover up to 99 minutes.
        int totalSeconds = seconds >> 16;
        int minutes = totalSeconds / 60;
        int rest = seconds - (minutes * 60 << 16);
        int second = rest >> 16;
        // The 16-bit fraction is scaled by 100 to get hundredths, so a half second (0x8000) gives
        // 50 and 83.5 s formats as 01:23:50.
        int millisecond = FixedMath.multiply(rest & 0xFFFF, 10 * 10 * 65536) >> 16;

        digits[0] = (byte) (minutes / 10);
        digits[1] = (byte) (minutes % 10);

        digits[3] = (byte) (second / 10);
        digits[4] = (byte) (second % 10);

        digits[6] = (byte) (millisecond / 10);
        digits[7] = (byte) (millisecond % 10);

        return digits;
    }

    public static String formatTime(int seconds) {
        if (integrityKey13 != ConstantTable.values[13]) return null;
        byte[] digits = timeToDigits(seconds);
        // Each digit byte is appended as its number, and 10 is appended as a colon.
        String formatted = "";
        for (int i = 0; i < digits.length; i++) {
            if (digits[i] == 10)
                formatted += ":";
            else
                formatted += digits[i];
        }
        return formatted;
    }

    public static byte[] toDigitBytes(int value) {
        if (integrityKey13 != ConstantTable.values[13]) return null;

        // Splits the decimal text into one byte per digit; 305 gives {3, 0, 5}.
        String digits = String.valueOf(value);
        byte[] result = new byte[digits.length()];

        for (int i = 0; i < digits.length(); i++) {

            if (digits.charAt(i) == ':') {

                result[i] = 10;
            } else {

                // Subtracting 48, the code of '0', turns a digit character into its value.
                result[i] = (byte) (digits.charAt(i) - 48);
            }

        }
        return result;
    }


    public void drawLine(Graphics g, int index, int x, int y, int lineHint) {
        if (integrityKey8 != ConstantTable.values[8]) return;

        // Draws the TIPS string at index in the current textColor, using drawText's anchor
        // handling.
        drawText(g, StringRes.TIPS[index], x, y, lineHint, textColor);
    }

    public void drawText(Graphics g, String text, int x, int y, int lineHint, int textColor) {
        if (integrityKey12 != ConstantTable.values[12]) return;

        // Anchors are applied by hand from the font metrics. HCENTER moves x left by half the
        // string width, so a 60-pixel string at x 120 starts at 90. VCENTER and BOTTOM lift y by
        // half or all of the font height.
        if ((lineHint & Graphics.VCENTER) != 0) {
            y -= (font.getHeight() >> 1);
        }

        if ((lineHint & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(text) >> 1;
        }

        if ((lineHint & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }

        if ((lineHint & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        }
        g.setFont(font);

        g.setColor(textColor);
        // With anchor 0, drawString treats x and y as the top-left corner, which is why the
        // offsets above are needed.
        g.drawString(text, x, y, 0);

    }


    /**
     * Shared wrapped-text buffer filled by wrapText; the wrapping and drawing methods all read and
     * write this one array.
     */
    public static final String[] lines = new String[130];


    public void drawLines(Graphics g, int lineSpacing, int x, int y, int lineHint) {
        if (integrityKey12 != ConstantTable.values[12]) return;

        if (lineCount <= 0)
            return;

        int total = lineCount;
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        // One pixel is added to the font height as a margin for the visibility test.
        int lineHeight = font.getHeight() + 1;

        for (int i = 0; i < total; i++) {
            // Lines lying fully outside the clip rectangle are skipped, but y still advances so
            // the lines below stay in place.
            boolean visible = (y + lineHeight > clipY && y - lineHeight < clipY + clipHeight);
            if (visible) {
                drawText(g, lines[i], x, y, lineHint, textColor);
            }

            // Once a line starts below the clip, no later line can be visible, so the loop stops.
            if (y - lineHeight > (clipY + clipHeight))
                break;


            y += lineSpacing;

        }
    }


    public void drawLineRange(Graphics g, int lineSpacing, int x, int y, int lineHint, int start, int count) {
        if (integrityKey10 != ConstantTable.values[10]) return;

        if (lineCount <= 0)
            return;

        int total = lineCount;
        int clipY = g.getClipY();
        int clipHeight = g.getClipHeight();
        int lineHeight = font.getHeight() + 1;
        int end = start + count;
        if (end > total) {
            end = total;
        }
        for (int i = start; i < end; i++) {
            String line = lines[i];
            boolean visible = (y + lineHeight > clipY && y - lineHeight < clipY + clipHeight);
            if (visible) {
                g.setFont(font);

                drawText(g, line, x, y, lineHint, textColor);

            }

            if (y - lineHeight > (clipY + clipHeight))
                break;


            // Rows advance by the font height plus one pixel.
            y += lineHeight;

        }
    }


    /**
     * Fixed layout size returned by getWidth and getHeight and used for every centering and fill.
     */
    private static final int CANVAS_WIDTH = 240;

    private static final int CANVAS_HEIGHT = 320;

    /**
     * Splits the text into lines no wider than maxWidth, breaking at "||" and at spaces,
     * and stores them from startLine on. Returns the number of lines written.
     */
    public static final int wrapText(String text, int maxWidth, int startLine) {
        if (integrityKey9 != ConstantTable.values[9]) return 0;

        // Scans growing prefixes of the remaining text. After each break, the rest becomes the new
        // text and i and blank reset to 0. Lines go into lines at startLine + count, so the caller
        // must keep the total within 130.
        int count = 0;
        int blank = 0;


        String remaining = text;
        // Text of two characters or fewer is stored whole as one line; an empty string still
        // counts as one line.
        if (remaining.length() > 2) {

            for (int i = 1; i <= remaining.length(); i++) {
                // A "||" pair ends a line at once, dropping both bars. "AB||CD" stores "AB",
                // continues with "CD", and returns 2.
                if (i > 1 && remaining.substring(i - 2, i).equals("||")) {

                    String left = remaining.substring(0, i - 2);
                    lines[count++ + startLine] = left;
                    remaining = remaining.substring(i);
                    i = blank = 0;
                }
                // When a prefix becomes wider than maxWidth, the line breaks at the last space if
                // one was seen, and otherwise just before the character that overflowed.
                if (i != 0 && font.stringWidth(remaining.substring(0, i)) > maxWidth) {
                    String left;

                    // blank is the prefix length that ended in a space, so the left part stops
                    // before the space and the rest starts after it; the space itself is dropped.
                    if (blank != 0) {
                        left = remaining.substring(0, blank - 1);
                        remaining = remaining.substring(blank);
                    } else {
                        left = remaining.substring(0, i - 1);
                        remaining = remaining.substring(i - 1);
                    }
                    lines[count++ + startLine] = left;
                    i = blank = 0;
                } else if (i != 0 && remaining.charAt(i - 1) == 32) {

                    // Records the position just after each space as the preferred break point for
                    // this line.
                    blank = i;
                }
            }
            // Whatever remains after the last break becomes the final line.
            if (remaining.length() > 0) {
                lines[count++ + startLine] = remaining;
            }
        } else {
            lines[count++ + startLine] = remaining;
        }

        return count;
    }


    public String getLine(int index) {
        if (integrityKey10 != ConstantTable.values[10]) return null;
        // Out-of-range indexes give an empty string, which wrapText stores as one empty line.
        if (index >= 0 && index < StringRes.TIPS.length) {
            return StringRes.TIPS[index];
        } else {
            return "";
        }
    }

    public int setWrappedLine(int index, int maxWidth) {
        if (integrityKey13 != ConstantTable.values[13]) return 0;
        lineCount = wrapText(getLine(index), maxWidth, 0);
        return lineCount;
    }

    public int appendWrappedLine(int index, int maxWidth) {
        if (integrityKey9 != ConstantTable.values[9]) return 0;
        // Writes after the existing lines and adds their number to lineCount.
        lineCount += wrapText(getLine(index), maxWidth, lineCount);
        return lineCount;
    }

    public int textColor = 0xFFFFFF;


    /**
     * Changes the screen.
     */
    public void changeScreen(int screenId) {
        if (integrityKey8 != ConstantTable.values[8]) return;
        // Mode -1 is the default that a plain screen change passes on to the new screen.
        showScreen(screenId, (byte) -1);
    }

    public void showScreen(int screenId, byte mode) {
        if (integrityKey13 != ConstantTable.values[13]) return;

        // Release the currently loaded screen before switching to a new one.
        if (currentScreen != null) {

            // Release the current screen resources before the next screen starts.
            currentScreen.dispose();
        }
        // Cleared before the one-second sleep, so paint draws nothing during the switch.
        currentScreen = null;
        // Sleep briefly so the previous screen can release resources cleanly.
        sleepMillis(1000);

        // Only ids 0 and 1 create a screen, and the mode assignment below needs one of them. Each
        // new screen is initialised before the flags are reset.
        switch (screenId) {
            case 0:
                currentScreen = new MenuScreen();
                currentScreen.init();
                break;
            case 1:
                currentScreen = new GameScreen();
                currentScreen.init();
                break;
            default:
                break;
        }
        // Set after init, so the value is in place for the first update and paint; init runs
        // before it is assigned.
        currentScreen.mode = mode;
        // Flags and key mode are cleared so a key held during the switch does not act on the new
        // screen.
        resetFlags();
        resetKeyMode();
        GameCanvas.this.repaint();
    }

    public static boolean setFrameDrawn(GameCanvas instance, boolean frameDrawn) {
        if (integrityKey11 != ConstantTable.values[11]) return false;
        // Returns the value it stored, so the timer task can set the flag and test it in one call.
        instance.frameDrawn = frameDrawn;
        return frameDrawn;
    }

    public static boolean isRunning(GameCanvas instance) {
        if (integrityKey12 != ConstantTable.values[12]) return false;
        return instance.running;
    }

    public static boolean checkPaused(GameCanvas instance) {
        if (integrityKey10 != ConstantTable.values[10]) return false;
        return instance.paused;
    }

    public static boolean isFrameDrawn(GameCanvas instance) {
        if (integrityKey8 != ConstantTable.values[8]) return false;
        return instance.frameDrawn;
    }

    /**
     * The one font used for all text measurement and drawing: the small, plain system face.
     */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private static int waveRange;

    private static int minRoute;
    private static int routeRange;
    private static int minWave;
    private static int minTime;
    private static int timeRange;
    /**
     * At the top of most methods these are compared with ConstantTable.values at the same index,
     * and a mismatch makes the method return at once with its default value.
     */
    public static int integrityKey8 = 0x46F5;
    public static int integrityKey9 = 0xA1DC;
    public static int integrityKey10 = 0xF13D;
    public static int integrityKey11 = 0x42A9;
    public static int integrityKey12 = 0x637A;
    public static int integrityKey13 = 0x4C88;

    private RecordStore recordStore;
    private byte level;
    private byte car;

    /**
     * Phases copied from the last sliders passed to setThresholds after duplicates are spread out;
     * null after a null call.
     */
    private int[] thresholds = null;

    public String playerNameKey = "playername";


    public void setTimeLimit(int value) {
        if (integrityKey10 != ConstantTable.values[10]) return;
        // A bestTime of 0 counts as no record yet. A first or lower value becomes the new best and
        // sets clampedLow; a value equal to or above the best leaves the best unchanged and clears
        // the flag.
        if (bestTime != 0 && value >= bestTime) {
            clampedLow = false;
        } else {
            bestTime = value;

            clampedLow = true;
        }

        lastValue = value;
    }

    public void addPoints(int value) {
        if (integrityKey12 != ConstantTable.values[12]) return;
        // As with setTimeLimit, a first or lower value replaces bestScore and sets clampedHigh.
        // The value is also stored as currentValue in either case.
        if (bestScore != 0 && value >= bestScore) {
            clampedHigh = false;

        } else {
            bestScore = value;

            clampedHigh = true;
        }

        currentValue = value;

        // value is read as 16.16, so only its integer part divides. For example, rank 1 and
        // a value of 20.0 give 100000 / 2 / 20 = 2500 added to totalScore.
        rateValue = 100000 / (rank + 1) / (value >> 16);
        totalScore += rateValue;
        eventCount++;
        // Unlocks the next car when unlockedCars does not exceed car + 1, and persists
        // it right away.
        if (unlockedCars <= getCar() + 1) {
            // For example, with car 0 and unlockedCars 1, the count becomes 2 and is saved. A
            // second result with car 0 leaves it at 2, because 2 is not at most 1.
            unlockedCars++;
            saveSettings();
        }
    }

    /**
     * Used by addPoints as a divisor after adding one, so a rank of -1 would cause a division by
     * zero there.
     */
    public int rank;


    public void setRank(int value) {
        if (integrityKey12 != ConstantTable.values[12]) return;
        this.rank = value;
    }

    public void setLevel(byte level) {
        if (integrityKey8 != ConstantTable.values[8]) return;

        this.level = level;

    }

    public byte getLevel() {
        if (integrityKey11 != ConstantTable.values[11]) return 0;
        return this.level;
    }

    public void setCar(byte car) {
        if (integrityKey11 != ConstantTable.values[11]) return;
        this.car = car;
    }

    public byte getCar() {
        if (integrityKey12 != ConstantTable.values[12]) return 0;
        return this.car;
    }

    public void setThresholds(Slider[] thresholds) {
        if (integrityKey8 != ConstantTable.values[8]) return;

        // A null array clears the stored thresholds and all state flags and marks finished as
        // true.
        if (thresholds == null) {
            this.thresholds = null;
            clampedLow = false;
            clampedHigh = false;
            dirty = false;
            pendingRedraw = false;
            endless = false;
            finished = true;
            return;
        }

        // Walks from the end toward index 1 and changes the callers' Slider phases in place. For
        // example, phases 0, 0x8000, 0x8000, 0x10000 move index 2 halfway to the next threshold:
        // 0x8000 + 0x4000 = 0xC000. A duplicate in the last slot is raised by 0x1000.
        for (int i = thresholds.length - 1; i > 0; i--) {
            if (thresholds[i].phase == thresholds[i - 1].phase) {

                // The last threshold that equals its predecessor is raised by a fixed amount.
                if (i == (thresholds.length - 1))
                    thresholds[i].phase += 0x00010000 / 16;
                else {

                    // Any other one is moved halfway toward the next threshold.
                    int value = (thresholds[i + 1].phase - thresholds[i].phase);
                    thresholds[i].phase += (value >> 1);
                }
            }
        }

        // The adjusted phases are copied into a new int array, so later changes to the sliders do
        // not alter these stored values.
        this.thresholds = new int[thresholds.length];

        for (int i = 0; i < this.thresholds.length; i++)
            this.thresholds[i] = thresholds[i].phase;

    }

    public boolean clampedLow = false;
    public boolean clampedHigh = false;

    public boolean dirty = false;
    public int lastValue = 0;
    public int currentValue = 0;
    public int rateValue = 0;
    private boolean pendingRedraw;
    public boolean endless;
    public boolean finished;
    private int targetValue = 0;

    public void tick() {
        if (integrityKey12 != ConstantTable.values[12]) return;
    }

    public void setTarget(int target) {
        if (integrityKey12 != ConstantTable.values[12]) return;

        // A target below 1 marks the run as endless; any call also clears finished and
        // pendingRedraw.
        endless = target < 1;
        finished = false;
        targetValue = target;
        pendingRedraw = false;
    }


    /**
     * Matches the size of the lines array that wrapText fills.
     */
    public static int maxLines = 130;

    /**
     * These four fields are the profile that saveProfile writes and loadProfile restores, in
     * declaration order.
     */
    public int totalScore = 0;
    public int eventCount = 0;
    public int bestScore;
    public int bestTime;

    public void saveRecord(String recordId, byte[] data) {
        if (integrityKey10 != ConstantTable.values[10]) return;

        try {

            // The second argument creates the store if it does not exist yet, so the first save
            // works on a new device.
            recordStore = RecordStore.openRecordStore(recordId, true);

            // getNextRecordID is 1 only while no record was ever added, and the first record added
            // gets id 1. Every later save therefore overwrites record 1 instead of adding more
            // records.
            if (recordStore.getNextRecordID() == 1)

                // Append a new record when the store is empty and no record id has been assigned yet.
                recordStore.addRecord(data, 0, data.length);
            else
                // Overwrite the existing record when the store already contains saved data.
                recordStore.setRecord(1, data, 0, data.length);

            // Close the record store after saving completes.
            recordStore.closeRecordStore();
            recordStore = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when nothing has been saved yet or when any RMS call fails; the failure is
     * printed.
     */
    public byte[] loadRecord(String recordId) {
        if (integrityKey9 != ConstantTable.values[9]) return null;
        byte[] receiveData = null;
        try {
            recordStore = RecordStore.openRecordStore(recordId, true);

            if (recordStore.getNextRecordID() == 1) {
                // Nothing has been saved yet; close the store and report no data.
                recordStore.closeRecordStore();
                recordStore = null;
                return null;
            }

            // Only record 1 is read, matching the single record that saveRecord keeps.
            receiveData = recordStore.getRecord(1);
            recordStore.closeRecordStore();


            recordStore = null;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return receiveData;
    }

    /**
     * Store name for the four profile integers; settings use a separate store.
     */
    public String profileKey = "gameprofile";

    public void saveProfile() throws Exception {
        if (integrityKey11 != ConstantTable.values[11]) return;


        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        // Four big-endian ints, 16 bytes in all; loadProfile must read them back in the same
        // order.
        dataOutputStream.writeInt(totalScore);
        dataOutputStream.writeInt(eventCount);
        dataOutputStream.writeInt(bestScore);
        dataOutputStream.writeInt(bestTime);
        byteArrayOutputStream.close();

        dataOutputStream.close();

        // toByteArray still returns the written bytes after close, because closing a
        // ByteArrayOutputStream has no effect on its buffer.
        byte[] array = byteArrayOutputStream.toByteArray();
        saveRecord(profileKey, array);

    }

    public void loadProfile() throws Exception {
        if (integrityKey10 != ConstantTable.values[10]) return;
        byte[] receiveData = loadRecord(profileKey);
        if (receiveData != null) {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(receiveData);
            DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            // Read in the same order saveProfile writes: total score, event count, best score,
            // best time.
            totalScore = dataInputStream.readInt();
            eventCount = dataInputStream.readInt();
            bestScore = dataInputStream.readInt();
            bestTime = dataInputStream.readInt();
            dataInputStream.close();
            byteArrayInputStream.close();
        } else {
            // With no saved profile every counter starts at zero, which setTimeLimit and addPoints
            // treat as no best recorded yet.
            totalScore = 0;
            eventCount = 0;
            bestScore = 0;
            bestTime = 0;
        }

    }

    public String settingsKey = "appsetting";

    public void loadSettings() {
        if (integrityKey12 != ConstantTable.values[12]) return;
        byte[] receiveData = loadRecord(settingsKey);
        if (receiveData == null) {
            // With no saved settings one car is unlocked; otherwise the first stored byte gives
            // the count.
            unlockedCars = 1;
        } else
            unlockedCars = receiveData[0];
    }

    public void saveSettings() {
        if (integrityKey8 != ConstantTable.values[8]) return;
        // The settings record is just one byte holding unlockedCars, which loadSettings reads back
        // from index 0.
        byte[] array = new byte[]{unlockedCars};
        saveRecord(settingsKey, array);
    }
}
