/*
 * Checks the exit question from the main menu. Up from row 0 and fire open stage 35. The right
 * soft key goes back to stage 4 and the game keeps running. The left soft key stops the game, the
 * canvas's timer then destroys the MIDlet, and reloading the profile must return the score that
 * was set just before. A second part puts a screen that has not been started as the current
 * screen, starts it from another thread and calls stopGame at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitQuestionNoReturnsAndYesEndsTheProgramWithTheProfileSaved() throws Exception {
        GameCanvas canvas = GameDriver.boot();
        GameDriver.toMainMenu();
        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(35, GameDriver.stage());
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(4, GameDriver.stage());
        assertTrue(GameCanvas.isRunning(canvas));

        GameDriver.tap(GameDriver.UP);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(35, GameDriver.stage());
        // The score is set only after the question is on screen, so reading it back proves it was
        // saved during the exit.
        canvas.totalScore = 777;
        GameDriver.tap(GameDriver.LEFT_SOFT);
        assertFalse(GameCanvas.isRunning(canvas));
        // The canvas's timer sees the game stopped and destroys the MIDlet, which saves the profile.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        // Polls up to 200 times at 50 ms, ten seconds in all, reading MIDlet's private destroyed
        // flag through reflection.
        for (int i = 0; i < 200 && !destroyed.getBoolean(canvas.midlet); i++) Thread.sleep(50);
        assertTrue(destroyed.getBoolean(canvas.midlet));
        // Cleared first, so a 777 after the load can only come from the stored record.
        canvas.totalScore = 0;
        canvas.loadProfile();
        assertEquals(777, canvas.totalScore);

        // Stopped while the next screen is still starting: the stop waits for it, then releases it.
        final Screen starting = new MenuScreen();
        Field current = GameCanvas.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        current.set(canvas, starting);
        new Thread() {
            public void run() {
                // The delay lets stopGame begin before init has run.
                GameCanvas.sleepMillis(200);
                starting.init();
            }
        }.start();
        canvas.stopGame();
        // Screen.init sets active only after start returns, so this holds only if stopGame
        // returned after the other thread's init.
        assertTrue(starting.isActive());
        assertNull(GameDriver.get(starting, "pageFrames"));
    }
}
