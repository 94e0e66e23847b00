import javax.microedition.media.Manager;

/**
 * The game's sound: short tones for the keys and the gear shifts.
 */
public final class Director {

    public boolean enabled;
    private boolean paused;
    private boolean stopped;
    /**
     * MIDI note numbers, middle C up to the C above; the last one is also the key click.
     */
    private int[] notes = {60, 62, 64, 65, 67, 69, 71, 72};

    public Director(GameCanvas canvas) {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Plays note (an index in the note table, -1 for the key click) for length steps of 40 ms.
     */
    public void playTone(int note, int length) {
        // Nothing clears stopped, so after stop() no tone ever plays again.
        if (!enabled || paused || stopped) return;
        try {
            // An index past the table throws inside the try and is only printed. The volume is 60
            // of 100.
            Manager.playTone(notes[note < 0 ? notes.length - 1 : note], 40 * length, 60);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int[] getNoteTable() {
        return notes;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void stop() {
        stopped = true;
    }
}
