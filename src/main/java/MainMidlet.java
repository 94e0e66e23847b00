import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet the phone starts: it creates the game canvas once and shows it, and hands the host's
 * pause and resume on to it.
 */
public class MainMidlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // The host calls startApp again after pauseApp. Then only the canvas is resumed, so it and
        // its timer are never created twice.
        if (canvas != null) {
            canvas.showNotify();
            return;
        }
        GameCanvas.create(this);
        canvas = GameCanvas.getInstance();
        Display.getDisplay(this).setCurrent(canvas);
        canvas.startTimer();
        canvas.restart();
    }

    protected void pauseApp() {
        // Relies on startApp having set canvas.
        canvas.hideNotify();
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        canvas.stopGame();
        notifyDestroyed();
    }
}
