import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. GameCanvas drives it through these calls, each of which runs one of the
 * screen's own hooks.
 */
public abstract class Screen {

    public byte mode = -1;
    public byte nextState = -1;
    public int progress;
    /**
     * Nothing here clears it once init has run.
     */
    private boolean active = false;

    /**
     * active is set only after start returns, so isActive is false while the screen is starting.
     */
    public void init() {
        start();
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * keyMode reaches the hook as its code.
     */
    public void update(int flags, int keyMode) {
        handleKeys(flags, keyMode);
    }

    public void setElapsed(int delta) {
        advance(delta);
    }

    public void dispose() {
        release();
    }

    public void pause() {
        reset();
    }

    public void resume() {
        refresh();
    }

    public abstract void start();

    public abstract void handleKeys(int flags, int code);

    public abstract void advance(int delta);

    public abstract void release();

    public abstract void reset();

    public abstract void refresh();

    public abstract void paint(Graphics g);
}
