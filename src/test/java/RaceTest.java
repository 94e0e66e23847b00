/*
 * Drives races on the real canvas: the quick start and leaving early, a full race, lap counting,
 * rank, leaving the road, pause on hide, mirrored drawing of a sprite past the screen edge, and
 * the section and height lookup of the track. Private GameScreen fields are read and written
 * through reflection on the current race. crossLine puts the player just before the finish and
 * runs one tick, which lets a test count laps without driving the whole track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {

    private GameCanvas canvas;

    @Before
    public void mainMenu() throws Exception {
        canvas = GameDriver.boot();
        GameDriver.toMainMenu();
    }

    private GameScreen race() throws Exception {
        return (GameScreen) GameDriver.screen();
    }

    private Slider player() throws Exception {
        return (Slider) GameDriver.get(race(), "player");
    }

    /**
     * Writes an int field of the current race, such as raceTime or lapTime.
     */
    private void set(String name, int value) throws Exception {
        Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.setInt(race(), value);
    }

    private int totalLength() throws Exception {
        return ((ToneSequencer) GameDriver.get(race(), "sequencer")).totalLength;
    }

    /** Puts the player one unit before the line, fast enough to cross it in the next tick. */
    private void crossLine() throws Exception {
        // One unit before the wrap at totalLength, with current 100.0. A 70 ms tick gives dt 4587
        // and SPEED times dt 1834800, about 28 units, so drive moves the car far past the line.
        player().z = (totalLength() << 16) - 65536;
        player().current = 100 << 16;
        GameDriver.ticks(1, 70);
    }

    @Test
    public void quickStartRacesOnTrackOneAndTheBackKeyLeavesWithoutAResult() throws Exception {
        int results = canvas.eventCount;
        int unlocked = canvas.unlockedCars;
        // Fire on row 0 starts a race on track 1 straight away.
        GameDriver.tap(GameDriver.FIRE);
        assertTrue(GameDriver.screen() instanceof GameScreen);
        assertEquals(0, canvas.getLevelIndex());
        assertEquals(0, ((ToneSequencer) GameDriver.get(race(), "sequencer")).mode);
        Image image = GameDriver.paint();
        // The sky is filled above HORIZON 120.
        assertEquals(0x6CA6E0, GameDriver.pixel(image, 120, 10));
        int road = GameDriver.pixel(image, 120, 250);
        // Road bands switch between the light and the dark grey every 40 track units.
        assertTrue(road == 0x707070 || road == 0x646464);
        // The player's sheet 0 is drawn bottom-centred at 120, 316, so it covers this pixel.
        assertEquals(0xD02020, GameDriver.pixel(image, 120, 310));
        // A left soft key that reports 21 is let go like -6.
        GameDriver.tap(21);
        // Pressing and releasing 21 must leave no input flag set.
        assertEquals(0, GameCanvas.inputFlags);

        // Leaving before the laps are done skips the result branch of advance. So setRank,
        // setTimeLimit and addPoints never run, and the record counters stay the same.
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        GameDriver.settle();
        // The race hands back to the menu at stage 26.
        assertEquals(26, GameDriver.stage());
        assertEquals(results, canvas.eventCount);
        assertEquals(unlocked, canvas.unlockedCars);
    }

    @Test
    public void aRaceRunsItsLapsToTheScorePageAndUnlocksTheNextCar() throws Exception {
        canvas.unlockedCars = 1;
        int results = canvas.eventCount;
        GameDriver.tap(GameDriver.DOWN);
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.tap(GameDriver.FIRE);
        // The taps open the track page, then the car page for track 1, and start the race with car
        // 0.
        GameDriver.tap(GameDriver.FIRE);
        assertEquals(0, canvas.getCar());
        // Up stays held for the whole race and sets the accelerate bits of flags.
        canvas.keyPressed(GameDriver.UP);
        int held = 0;
        // The loop is capped at 2000 ticks of 250 ms, 500 seconds of race time. Each tick is dt
        // 16384, a quarter second.
        for (int i = 0; i < 2000 && GameDriver.screen() instanceof GameScreen; i++) {
            // Steer back towards the middle of the road.
            int x = player().x;
            // There is a dead zone of 0.25 on each side of the centre. A key changes only when the
            // wanted side changes, so every press has its release.
            int want = x > 16384 ? GameDriver.LEFT : x < -16384 ? GameDriver.RIGHT : 0;
            if (want != held) {
                if (held != 0) canvas.keyReleased(held);
                if (want != 0) canvas.keyPressed(want);
                held = want;
            }
            GameDriver.ticks(1, 250);
        }
        canvas.keyReleased(GameDriver.UP);
        if (held != 0) canvas.keyReleased(held);

        assertTrue(GameDriver.screen() instanceof MenuScreen);
        GameDriver.settle();
        assertEquals(26, GameDriver.stage());
        assertTrue(canvas.rank >= 1 && canvas.rank <= 4);
        assertTrue(canvas.lastValue > 0);
        // lastValue is the fastest lap and currentValue the race time, as the lap test shows.
        // Three laps cannot take less than three fastest laps.
        assertTrue(canvas.currentValue >= 3 * canvas.lastValue);
        assertTrue(canvas.lastValue < 60 << 16);
        assertEquals(results + 1, canvas.eventCount);
        assertEquals(2, canvas.unlockedCars);
        // The first entry of the stored settings record holds the unlocked car count.
        assertEquals(2, canvas.loadRecord(canvas.settingsKey)[0]);
    }

    @Test
    public void lapsCountAtTheLineAndTheFastestLapIsKept() throws Exception {
        GameDriver.tap(GameDriver.FIRE);
        set("raceTime", 200 << 16);
        set("lapTime", 40 << 16);
        crossLine();
        // The first crossing counts lap 1 and keeps 40 s plus one tick as the fastest lap.
        assertEquals(1, player().getCounter());
        set("lapTime", 30 << 16);
        // 30 s is lower, so it replaces the fastest lap.
        crossLine();
        assertEquals(2, player().getCounter());
        assertTrue(GameDriver.screen() instanceof GameScreen);
        set("lapTime", 50 << 16);
        // The third crossing reaches laps, which is 3, and ends the race. The 50 s lap is not
        // kept.
        crossLine();
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        // The fastest lap is 30 s plus one 4587 tick, and the race time is 200 s plus three ticks,
        // 13761.
        assertTrue(canvas.lastValue >= 30 << 16 && canvas.lastValue < 31 << 16);
        assertTrue(canvas.currentValue >= 200 << 16 && canvas.currentValue < 201 << 16);
    }

    @Test
    public void rankCountsTheRivalsAheadOfThePlayer() throws Exception {
        GameDriver.tap(GameDriver.FIRE);
        set("raceTime", 200 << 16);
        Slider[] rivals = (Slider[]) GameDriver.get(race(), "rivals");
        // The rivals stop accelerating so they stay near the places set below.
        for (int i = 0; i < rivals.length; i++) rivals[i].accelerating = false;
        // Ahead on the same lap, a lap behind, and a lap ahead.
        rivals[0].setCounter(3);
        rivals[0].z = 5000 << 16;
        rivals[1].setCounter(2);
        rivals[1].z = (totalLength() - 2) << 16;
        rivals[2].setCounter(4);
        rivals[2].z = 0;
        player().setCounter(2);
        // The player goes to lap 3, about 2800 units past the line. Rival 0 is on lap 3 at 5000,
        // so it is ahead. Rival 2 is on lap 4, so it is ahead. Rank is 1 + 2 = 3.
        crossLine();
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        assertEquals(3, canvas.rank);
    }

    @Test
    public void offTheRoadTheCarSlowsAndSteeringBringsItBack() throws Exception {
        GameDriver.tap(GameDriver.FIRE);
        canvas.keyPressed(GameDriver.UP);
        // Two seconds on the accelerator give some speed.
        GameDriver.ticks(20, 100);
        int onRoad = player().current;
        assertTrue(onRoad > 0);
        // 1.5 is past the edge at 1.0, so advance sets sinking.
        player().x = 98304;
        GameDriver.ticks(5, 100);
        int offRoad = player().current;
        assertTrue(player().sinking);
        assertTrue(offRoad < onRoad);

        canvas.keyPressed(GameDriver.LEFT);
        // Left moves x by STEER times dt, 0.15 a 100 ms tick, until x is back inside 1.0. The loop
        // gives up after 40 ticks.
        for (int i = 0; i < 40 && player().x > 65536; i++) GameDriver.ticks(1, 100);
        canvas.keyReleased(GameDriver.LEFT);
        GameDriver.ticks(10, 100);
        canvas.keyReleased(GameDriver.UP);
        assertFalse(player().sinking);
        assertTrue(player().current > offRoad);
    }

    @Test
    public void hidingPausesTheRaceAndShowingResumesIt() throws Exception {
        GameDriver.tap(GameDriver.FIRE);
        MainMidlet midlet = canvas.midlet;
        // With a canvas already present, startApp only calls showNotify and keeps the same canvas.
        midlet.startApp();
        assertSame(canvas, GameCanvas.getInstance());
        assertFalse(canvas.isPaused());
        int before = ((Integer) GameDriver.get(race(), "raceTime")).intValue();
        // The canvas's own timer moves raceTime forward in real time.
        Thread.sleep(500);
        assertTrue(((Integer) GameDriver.get(race(), "raceTime")).intValue() > before);

        midlet.pauseApp();
        assertTrue(canvas.isPaused());
        // The wait lets any tick already running finish before the sample is taken.
        Thread.sleep(100);
        int paused = ((Integer) GameDriver.get(race(), "raceTime")).intValue();
        Thread.sleep(300);
        assertEquals(paused, ((Integer) GameDriver.get(race(), "raceTime")).intValue());
    }

    @Test
    public void aMirroredSpritePastTheTopOrBottomEdgeKeepsItsRows() throws Exception {
        // A 1 by 2 image with a red top row and a blue bottom row.
        SpriteSheet sheet = new SpriteSheet(Image.createRGBImage(new int[] {0xFFFF0000, 0xFF0000FF}, 1, 2, false));
        Image image = Image.createImage(240, 320);
        // At y 319 only the top row is on the 320-high image, and at y -1 only the bottom row.
        // Each keeps its colour under the mirror flag.
        sheet.drawWithFlags(image.getGraphics(), 10, 319, 0, 1, 0);
        sheet.drawWithFlags(image.getGraphics(), 20, -1, 0, 1, 0);
        assertEquals(0xFF0000, GameDriver.pixel(image, 10, 319));
        assertEquals(0x0000FF, GameDriver.pixel(image, 20, 0));
    }

    @Test
    public void theSectionAndItsHeightFollowThePositionAcrossABoundary() throws Exception {
        GameScreen engine = new GameScreen();
        engine.audio = canvas.director;
        ToneSequencer track = new ToneSequencer(engine);
        // Mode 2 is the layout that LevelData gives track 3.
        track.setMode(2);
        Slider car = new Slider();
        car.z = 4985 << 16;
        track.updateState(car);
        assertEquals(2, car.note);
        // 6553 is about 0.1 in 16.16.
        assertEquals(6553, track.computeLevel(car));
        // 3800 ends section 1: half a unit before it rounds into section 2, a whole unit does not.
        car.z = (3800 << 16) - 0x8000;
        track.updateState(car);
        assertEquals(2, car.note);
        assertEquals(6553, track.computeLevel(car));
        car.z = 3799 << 16;
        track.updateState(car);
        assertEquals(1, car.note);
        // A whole unit before 3800 stays in section 1, and the height there is within 100 of 6553.
        assertTrue(Math.abs(track.computeLevel(car) - 6553) < 100);
        car.z = (track.totalLength - 1) << 16;
        track.updateState(car);
        assertEquals(track.noteCount - 1, car.note);
        // The last unit of the track is in the last section, whose next section wraps to 0.
        assertEquals(0, car.nextNote);
    }
}
