/*
 * Checks the menu pages, each test starting from the main menu with row 0 selected. Boot happens
 * once per JVM, so state such as unlockedCars carries from test to test. Stage numbers name the
 * pages: 4 is the main menu, 5 the track page, 39 the car page, 9 help and 10 about. Rows are
 * moved by up and down and picked by fire or the left soft key. The tests check them through
 * private fields read by reflection and through pixels of a painted frame.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    private GameCanvas canvas;

    @Before
    public void mainMenu() throws Exception {
        canvas = GameDriver.boot();
        GameDriver.toMainMenu();
    }

    private int selection() throws Exception {
        return ((Byte) GameDriver.get(GameDriver.screen(), "selection")).intValue();
    }

    @Test
    public void mainMenuMovesAndPicksWithFireOrTheLeftSoftKey() throws Exception {
        assertEquals(0, selection());
        GameDriver.tap(GameDriver.UP);
        // Up from row 0 wraps to row 5, so the main menu has rows 0 to 5. Three downs from there
        // pass 0 and 1 and land on 2.
        assertEquals(5, selection());
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.DOWN);
        assertEquals(2, selection());
        // Rows are 34 pixels apart from y 62, so row 2's box starts at 130 and the sampled point
        // is x 5, y 135.
        assertEquals(0x806020, GameDriver.pixel(GameDriver.paint(), 5, 62 + 2 * 34 + 5));
        GameDriver.tap(GameDriver.LEFT_SOFT);
        assertEquals(9, GameDriver.stage());

        GameDriver.toMainMenu();
        // Four downs reach row 4, whose page is stage 10.
        for (int i = 0; i < 4; i++) GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(10, GameDriver.stage());
    }

    @Test
    public void trackPageShowsEachTrackWithItsBarsAndPickOpensTheCarPage() throws Exception {
        GameDriver.tap(GameDriver.DOWN);
        // Row 1 opens the track page, which starts on track 1.
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(5, GameDriver.stage());
        Image first = GameDriver.paint();
        assertEquals(0x80C080, GameDriver.pixel(first, 120, 165));
        // Three rights move from track 1 to track 4.
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.RIGHT);
        Image last = GameDriver.paint();
        assertEquals(0x8080C0, GameDriver.pixel(last, 120, 165));
        // Track 1 has the lowest value of each of the three bars, track 4 the highest.
        for (int bar = 0; bar < 3; bar++) {
            // Bars are 16 pixels apart, so y is 207, 223 and 239 for bars 0 to 2.
            int y = 201 + 16 * bar + 4 + 2;
            // x 158 is in bar colour on track 4, while x 130 is not on track 1.
            assertEquals(0x40C040, GameDriver.pixel(last, 113 + 7 * 6 + 3, y));
            assertFalse(0x40C040 == GameDriver.pixel(first, 113 + 7 * 2 + 3, y));
        }
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(39, GameDriver.stage());
        // Level index 3 is the fourth track, where the right presses left the page.
        assertEquals(3, canvas.getLevelIndex());
    }

    @Test
    public void carPageRefusesLockedCarsAndStartsTheRaceWithTheHighlightedOne() throws Exception {
        // Only car 0 is open. The record test restores this value in its finally block.
        assertEquals(1, canvas.unlockedCars);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        // The first fire opens the track page, the second the car page for track 1.
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(39, GameDriver.stage());
        GameDriver.tap(GameDriver.RIGHT);
        GameDriver.tap(GameDriver.FIRE);
        // Car 1 is locked, so fire leaves the page at stage 39.
        assertEquals(39, GameDriver.stage());

        // Back to the track page and in again: car 0 is highlighted and is the one confirmed.
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(5, GameDriver.stage());
        GameDriver.tap(GameDriver.FIRE);
        // Coming back resets the highlight to car 0, even though car 1 was highlighted before.
        assertEquals(0, selection());
        GameDriver.tap(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof GameScreen);
        assertEquals(0, canvas.getCar());
        // GameScreen takes its lap count from getLevel, so this race runs three laps.
        assertEquals(3, canvas.getLevel());
    }

    @Test
    public void helpPagesTurnWithinTheirBoundsAndBackReturns() throws Exception {
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(9, GameDriver.stage());
        int pages = ((Integer) GameDriver.get(canvas, "pageCount")).intValue();
        assertTrue(pages >= 2);
        // Up on the first page stays at page 0.
        GameDriver.tap(GameDriver.UP);
        assertEquals(0, GameDriver.get(canvas, "pageIndex"));
        // One more down than there are pages shows the index stops at the last page.
        for (int i = 0; i < pages + 1; i++) GameDriver.tap(GameDriver.DOWN);
        assertEquals(pages - 1, GameDriver.get(canvas, "pageIndex"));
        GameDriver.tap(GameDriver.UP);
        assertEquals(pages - 2, GameDriver.get(canvas, "pageIndex"));
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(4, GameDriver.stage());
    }

    @Test
    public void aboutPageShowsItsSheet() throws Exception {
        for (int i = 0; i < 4; i++) GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        // The colour at the middle of the screen comes from the about sheet.
        assertEquals(0x305070, GameDriver.pixel(GameDriver.paint(), 120, 150));
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertEquals(4, GameDriver.stage());
    }

    @Test
    public void soundRowSwitchesTheSoundAndItsText() throws Exception {
        // The array is read once and checked again after each change, so the menu updates it in
        // place. Entry 3 holds row 3's label id: 11 is sound on, 12 is sound off in
        // StringRes.LABELS.
        int[] texts = (int[]) GameDriver.get(GameDriver.screen(), "menuLabels");
        assertTrue(canvas.director.enabled);
        assertEquals(11, texts[3]);
        // Three downs reach the sound row, and each fire flips the sound.
        for (int i = 0; i < 3; i++) GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        assertFalse(canvas.director.enabled);
        assertEquals(12, texts[3]);
        GameDriver.tap(GameDriver.FIRE);
        assertTrue(canvas.director.enabled);
        assertEquals(11, texts[3]);
    }

    @Test
    public void recordsReadBackAfterASave() throws Exception {
        canvas.totalScore = 4321;
        canvas.eventCount = 3;
        canvas.bestScore = 70 << 16;
        canvas.bestTime = 20 << 16;
        // saveProfile writes the score, the count and both bests, and saveSettings writes the
        // unlocked cars.
        canvas.saveProfile();
        canvas.unlockedCars = 3;
        canvas.saveSettings();
        // All values are cleared, so the asserted ones can only come back from the stored records.
        canvas.totalScore = canvas.eventCount = canvas.bestScore = canvas.bestTime = 0;
        canvas.unlockedCars = 1;
        try {
            canvas.loadProfile();
            canvas.loadSettings();
            assertEquals(4321, canvas.totalScore);
            assertEquals(3, canvas.eventCount);
            assertEquals(70 << 16, canvas.bestScore);
            assertEquals(20 << 16, canvas.bestTime);
            assertEquals(3, canvas.unlockedCars);
        } finally {
            // Puts the settings back to one car, since the car page test expects it in the same
            // JVM.
            canvas.unlockedCars = 1;
            canvas.saveSettings();
        }
    }
}
