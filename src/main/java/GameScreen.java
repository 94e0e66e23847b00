import javax.microedition.lcdui.Graphics;

/**
 * The race: the track, the player's car and its rivals, from the start to the result.
 */
public final class GameScreen extends Screen {

    /** top of the gears, downshift limits and gains per second, for a car of strength 1.0 */
    private static final int[] THRESHOLDS = {50 << 16, 90 << 16, 130 << 16, 170 << 16, 200 << 16};
    private static final int[] TARGETS = {0, 40 << 16, 80 << 16, 120 << 16, 160 << 16};
    private static final int[] LEVELS = {40 << 16, 30 << 16, 22 << 16, 16 << 16, 12 << 16};

    /** track units per second at full speed (getCurrent 1.0) */
    private static final int SPEED = 400 << 16;
    /** sideways speed of the steering and the push per unit of curve, in x units (edge 1.0) a second */
    private static final int STEER = 98304;
    private static final int PUSH = 16384;
    private static final int HORIZON = 120;
    private static final int ROAD_WIDTH = 140;

    public Director audio;
    public int trackTime;
    public int trackNote;
    public int trackLevel;
    public int posY = 62 << 16;

    private GameCanvas model;
    private ToneSequencer sequencer;
    private Slider player;
    private Slider[] rivals;
    private boolean hills;
    private int laps;
    private int flags;
    private int raceTime;
    private int lapTime;
    private int fastestLap;
    /** each band's top and road centre on the screen, for the frame being drawn */
    private int[] bandY = new int[65];
    private int[] bandX = new int[64];

    public void start() {
        model = GameCanvas.getInstance();
        audio = model.director;
        model.setSoftKeyModes(3, 0);
        sequencer = new ToneSequencer(this);
        sequencer.setMode(model.getRoute()[0]);
        sequencer.buildSegments();
        sequencer.sortSegments();
        sequencer.buildLookup();
        for (int i = 0; i < sequencer.noteCount; i++) {
            // Any section with a level makes the track hilly, and paint then rebuilds the height
            // events each frame.
            if (sequencer.levels[i] != 0) hills = true;
        }

        player = new Slider(this);
        player.state = 1;
        // 6554 is about 0.1, so cars 0, 1 and 2 get strengths 1.0, 1.1 and about 1.2.
        player.ratioA = 65536 + model.getCar() * 6554;
        setGears(player);
        int[] spawns = model.getSpawns();
        rivals = new Slider[spawns.length];
        for (int i = 0; i < spawns.length; i++) {
            rivals[i] = new Slider();
            rivals[i].setKind(1);
            rivals[i].z = spawns[i] << 16;
            // Rivals alternate half a road width left and right of the centre.
            rivals[i].x = (i & 1) == 0 ? -32768 : 32768;
            rivals[i].ratioA = model.getWaves()[model.getCurrentDifficulty() - 1];
            rivals[i].accelerating = true;
            setGears(rivals[i]);
        }
        laps = model.getLevel();
        // trackTime and trackNote must be set before the first paint reads them.
        follow();
    }

    private void setGears(Slider car) {
        car.setCount((byte) THRESHOLDS.length);
        car.setThresholds(THRESHOLDS);
        car.setTargets(TARGETS);
        car.setLevels(LEVELS);
        car.setIndex((byte) 0);
        car.rising = true;
    }

    /**
     * Stores the player's section and height for the track's drawing.
     */
    private void follow() {
        sequencer.updateState(player);
        trackTime = player.z;
        trackNote = player.note;
        trackLevel = sequencer.computeLevel(player);
    }

    public void handleKeys(int flags, int code) {
        this.flags = flags;
        if (code == 3) model.changeScreen(0);
    }

    /**
     * delta is in ms. Up or 2 accelerates, down or 8 brakes, left/right or 4/6 steer, fire or 5
     * boosts.
     */
    public void advance(int delta) {
        // 70 ms gives 70 << 16 / 1000 = 4587, about 0.07 s. delta << 16 overflows from 32768 ms
        // up.
        int dt = (delta << 16) / 1000;
        raceTime += dt;
        lapTime += dt;
        // Each mask holds two key bits, so either of the two keys named above acts.
        player.accelerating = (flags & 0x2004) != 0;
        player.decaying = (flags & 0x4100) != 0;
        player.setBoosting((flags & 0x1020) != 0);
        if ((flags & 0x8010) != 0) player.x -= FixedMath.multiply(STEER, dt);
        if ((flags & 0x10040) != 0) player.x += FixedMath.multiply(STEER, dt);
        // The curve under the car pushes it to the outside, the more the faster it goes.
        int push = FixedMath.multiply(FixedMath.multiply(PUSH, player.getCurrent()), dt);
        // The curve's sign picks the side of the push. x stays within +-2.0, twice the road edge.
        player.x = FixedMath.clamp(-2 << 16, 2 << 16, player.x - sequencer.pitches[trackNote] * push);
        // Exactly +-1.0 still counts as on the road.
        player.sinking = player.x > 65536 || player.x < -65536;

        // follow runs after the player moves, so the track is drawn at this tick's position.
        drive(player, dt);
        for (int i = 0; i < rivals.length; i++) drive(rivals[i], dt);
        follow();

        // The crossing that reaches laps ends the race in the same tick.
        if (player.getCounter() >= laps) {
            model.setRank(rank());
            model.setTimeLimit(fastestLap);
            model.addPoints(raceTime);
            model.changeScreen(0);
        }
    }

    /**
     * Moves the car by its speed; passing the track's end counts a lap.
     */
    private void drive(Slider car, int dt) {
        car.update(dt);
        // At speed 1.0 and 0.07 s this is 400 * 0.07 = 28 units.
        car.z += FixedMath.multiply(car.getCurrent(), FixedMath.multiply(SPEED, dt));
        if (car.z >= sequencer.totalLength << 16) {
            car.z -= sequencer.totalLength << 16;
            car.setCounter(car.getCounter() + 1);
            if (car == player) {
                // 0 means no lap yet. Rivals' laps never touch lapTime.
                if (fastestLap == 0 || lapTime < fastestLap) fastestLap = lapTime;
                lapTime = 0;
            }
        }
    }

    /**
     * 1 plus the rivals ahead of the player.
     */
    private int rank() {
        int rank = 1;
        for (int i = 0; i < rivals.length; i++) {
            // A rival level with the player on both lap and z is not ahead, so a tie goes to the
            // player.
            if (rivals[i].getCounter() > player.getCounter()
                    || (rivals[i].getCounter() == player.getCounter() && rivals[i].z > player.z)) rank++;
        }
        return rank;
    }

    public void onNext() {
        audio.playTone(4, 2);
    }

    public void onPrevious() {
        audio.playTone(2, 2);
    }

    public void release() {
    }

    public void reset() {
    }

    public void refresh() {
    }

    public void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0x6CA6E0);
        g.fillRect(0, 0, 240, HORIZON);
        g.setColor(0x2E8B2E);
        g.fillRect(0, HORIZON, 240, 320 - HORIZON);

        if (hills) {
            sequencer.emitEvents();
            sequencer.computeEvents();
        } else sequencer.addFinalEvent();
        int curve = sequencer.integrate(trackTime, trackNote);
        for (int k = 0; k < 64; k++) {
            // k 0 is the farthest band, at the horizon, and 63 the nearest. Below, dividing by 400
            // before multiplying keeps large 16.16 distances from overflowing.
            int depth = 63 - k;
            // A band of distance d lies d * 64 / 400 event rows ahead; the rise there is the
            // profile's height at that row less the row itself.
            int rows = sequencer.lookupTable[k] / 400 * 64;
            // On flat track band 63 ends at 120 + 200 = 320. The >> 15 gives two pixels per unit
            // of rise.
            bandY[k] = HORIZON + (k + 1) * 200 / 64 - ((profile(rows) - rows) >> 15);
            // 31752 is 8 * 63 * 63, so the farthest band shifts by curve / 8. At an x of 1.0 the
            // road moves a full half-width.
            bandX[k] = 120 + curve * depth * depth / 31752 - (player.x * width(k) >> 16);
        }
        // bandY has one entry more than the bands, so this closes the nearest one at the screen
        // bottom.
        bandY[64] = 320;
        for (int k = 0; k < 64; k++) {
            // A band no lower than the one before it lies behind a rise.
            if (bandY[k + 1] <= bandY[k]) continue;
            boolean light = (((trackTime + sequencer.lookupTable[k]) >> 16) / 40 & 1) == 0;
            g.setColor(light ? 0x2E8B2E : 0x267A26);
            g.fillRect(0, bandY[k], 240, bandY[k + 1] - bandY[k]);
            g.setColor(light ? 0x707070 : 0x646464);
            g.fillRect(bandX[k] - width(k), bandY[k], 2 * width(k), bandY[k + 1] - bandY[k]);
        }

        // Things are drawn from the farthest inwards so that nearer ones cover them. An index of
        // -1 means there are none.
        int index = sequencer.findFarthest(trackTime);
        int last = Integer.MAX_VALUE;
        for (int n = 0; index >= 0 && n < sequencer.segments.length; n++) {
            Segment seg = sequencer.segments[index];
            int distance = sequencer.wrapDistance(trackTime, seg.z);
            // A larger distance means the walk has wrapped past the player.
            if (distance > last) break;
            last = distance;
            drawThing(g, seg, distance);
            if (--index < 0) index = sequencer.segments.length - 1;
        }
        for (int i = 0; i < rivals.length; i++) {
            int distance = sequencer.wrapDistance(trackTime, rivals[i].z);
            // Rivals are drawn after all roadside things, whatever their distance.
            if (distance <= sequencer.lookupTable[0]) drawThing(g, rivals[i], distance);
        }
        if (SpriteBank.sheets[0] != null) SpriteBank.sheets[0].drawWithFlags(g, 120, 316, 0, 0, Graphics.BOTTOM | Graphics.HCENTER);

        g.setFont(GameCanvas.font);
        g.setColor(0xFFFFFF);
        g.drawString("圈数 " + Math.min(player.getCounter() + 1, laps) + "/" + laps, 5, 5, 0);
        g.drawString("时间 " + GameCanvas.formatTime(raceTime), 5, 22, 0);
        g.drawString("名次 " + rank() + "/" + (rivals.length + 1), 235, 5, Graphics.TOP | Graphics.RIGHT);
        g.drawString("速度 " + (player.getCurrent() * 200 >> 16), 235, 22, Graphics.TOP | Graphics.RIGHT);
        g.drawString("档位 " + (player.getIndex() + 1), 235, 39, Graphics.TOP | Graphics.RIGHT);
    }

    private int width(int k) {
        return ROAD_WIDTH * (k + 1) / 64;
    }

    /**
     * The height of the sequencer's profile at rows ahead, both 16.16: the events run one after
     * another, each eventAmps rows long and ending at eventEnds.
     */
    private int profile(int rows) {
        int start = 0;
        int height = 0;
        for (int i = 0; i < sequencer.eventCount; i++) {
            int amp = sequencer.eventAmps[i];
            int end = sequencer.eventEnds[i];
            if (amp > 0 && rows < (start + amp) << 16) {
                // For start 0, amp 10, heights 0 to 4 and rows 5.0, this gives 4 * 327680 / 10 =
                // 131072, which is 2.0.
                return (height << 16) + (end - height) * (rows - (start << 16)) / amp;
            }
            start += amp;
            height = end;
        }
        return height << 16;
    }

    /**
     * Draws a roadside object or a car at the band of its distance.
     */
    private void drawThing(Graphics g, Segment thing, int distance) {
        SpriteSheet sheet = SpriteBank.sheets[thing.kind];
        if (sheet == null) return;
        // Anything nearer than every band is drawn on band 63.
        int k = 0;
        while (k < 63 && sequencer.lookupTable[k] > distance) k++;
        sheet.drawWithFlags(g, bandX[k] + (thing.x * width(k) >> 16), bandY[k], 0, thing.mirror,
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
