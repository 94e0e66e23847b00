import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

    @Test(timeout = 60000)
    public void startShowsTheSplashLoadsTheSheetsAndReachesTheMainMenu() throws Exception {
        GameCanvas canvas = GameDriver.boot();
        assertTrue(GameDriver.screen() instanceof MenuScreen);
        // The splash shows logo_0, logo_1 and then sheet 25, each drawn over the middle.
        String seen = "";
        // Loops only while stage is 2, capped at 400 passes so a splash that never ends fails the
        // assertion instead of waiting for the timeout.
        for (int i = 0; i < 400 && GameDriver.stage() == 2; i++) {
            String colour = Integer.toHexString(GameDriver.pixel(GameDriver.paint(), 120, 160));
            // Records a colour only when it differs from the last one recorded, so each change
            // appears once.
            if (!seen.endsWith(colour + " ")) seen += colour + " ";
            GameDriver.ticks(1, 70);
        }
        // Only the last three colours are checked, so colours sampled earlier in the splash may
        // appear before them.
        assertTrue(seen, seen.endsWith("101010 303030 402020 "));

        GameDriver.settle();
        assertEquals(100, GameDriver.screen().progress);
        int[] sequence = ((MenuScreen) GameDriver.screen()).sequence;
        // Every sheet index in the menu's sequence must be loaded.
        for (int i = 0; i < sequence.length; i++) assertNotNull(SpriteBank.sheets[sequence[i]]);
        assertEquals(4, GameDriver.stage());
        assertTrue(canvas.ready);
        Image menu = GameDriver.paint();
        assertEquals(0x806020, GameDriver.pixel(menu, 5, 62 + 5));
        assertEquals(0x203050, GameDriver.pixel(menu, 5, 62 + 40));

        // A sheet that can't be loaded is skipped: back from a race, the menu still loads.
        ImageLoader.paths[37] = null;
        // Clearing both the path and the cached sheet means sheet 37 has neither a stored image
        // nor a path to reload from.
        SpriteBank.sheets[37] = null;
        GameDriver.tap(GameDriver.FIRE);
        GameDriver.tap(GameDriver.RIGHT_SOFT);
        GameDriver.settle();
        assertEquals(100, GameDriver.screen().progress);
        assertEquals(26, GameDriver.stage());
    }
}
