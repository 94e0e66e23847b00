import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the real MIDlet headless once per test JVM, pauses the canvas's own timer and then drives
 * the canvas by hand: keys, timer ticks and paint.
 */
public final class GameDriver {

    /**
     * Arrow and soft key codes as the emulated phone sends them.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameCanvas canvas;

    public static GameCanvas boot() throws Exception {
        // Booted once and shared, since every test in one JVM reuses the same MIDlet.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "MainMidlet"});
            canvas = GameCanvas.getInstance();
            // Pauses the canvas's own timer so that only the tests' ticks advance the game.
            canvas.hideNotify();
            Thread.sleep(100);
        }
        return canvas;
    }

    public static void ticks(int count, int ms) {
        for (int i = 0; i < count; i++) canvas.update(ms);
    }

    /** Presses and releases a key within one tick, then lets a requested menu state take effect. */
    public static void tap(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        // 13 ticks of 70 ms, 910 ms of game time, per tap.
        ticks(13, 70);
    }

    public static Screen screen() throws Exception {
        return (Screen) get(canvas, "currentScreen");
    }

    public static int stage() throws Exception {
        return ((Byte) get(screen(), "stage")).intValue();
    }

    public static Object get(Object owner, String name) throws Exception {
        // getDeclaredField sees only the runtime class's own fields, not inherited ones such as
        // Screen's progress.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static Image paint() {
        Image image = Image.createImage(240, 320);
        canvas.paint(image.getGraphics());
        return image;
    }

    public static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Runs the menu until its sheets have loaded and any splash has passed. */
    public static void settle() throws Exception {
        // At most 400 ticks, 28 s of game time. Stage 2 is the splash.
        for (int i = 0; i < 400 && (screen().progress < 100 || stage() == 2); i++) ticks(1, 70);
    }

    /** Brings the game back to the main menu by keys, from wherever it is. */
    public static void toMainMenu() throws Exception {
        for (int i = 0; i < 10; i++) {
            if (screen() instanceof MenuScreen) {
                settle();
                if (stage() == 4) {
                    while (((Byte) get(screen(), "selection")).byteValue() != 0) tap(UP);
                    return;
                }
            }
            // Each right soft press backs out one level; ten presses are allowed.
            tap(RIGHT_SOFT);
        }
        throw new AssertionError("the main menu was not reached");
    }
}
