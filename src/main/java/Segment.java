/**
 * A thing on the track: a roadside object or a car.
 */
public class Segment {

    /** position along the track, 16.16 track units */
    public int z;
    /** 16.16, road centre 0, road edges at about +-1.0 */
    public int x;
    /** 0 or 8192, a mirrored draw */
    public int mirror;
    /** the sprite sheet it is drawn with */
    public int kind;
    /**
     * These are set only by setKind; writing kind directly leaves them as they were.
     */
    public boolean isSmall;
    public boolean isLarge;
    /** 1 for the player's car */
    public int state;

    public void setKind(int kind) {
        this.kind = kind;
        this.isSmall = kind == 21;
        this.isLarge = kind == 20;
    }

    public int getState() {
        return state;
    }
}
