/**
 * The tables of the four tracks.
 */
public interface LevelData {

    /**
     * Every table below has one entry per track, in track order. All difficulties are 1, so every
     * track takes waves[0]: rivals at 0.9.
     */
    int levelCount = 4;

    /** each track's difficulty, 1-based, picking its entry in waves */
    byte[] difficulties = {1, 1, 1, 1};

    /** the rivals' strength at each difficulty, as a 16.16 ratio: 0.9, 1.0, 1.1 and 1.2 */
    int[][] waves = {{58982}, {65536}, {72090}, {78643}};

    /** the track's layout, the ToneSequencer mode */
    int[][] routes = {{0}, {1}, {2}, {3}};

    /** one entry per rival car, its start distance ahead of the player in track units */
    int[][] spawns = {{60, 120, 180}, {60, 120, 180}, {60, 120, 180, 240}, {60, 120, 180, 240}};

    /** the track's reference time, 16.16 seconds */
    int[] times = {50 << 16, 55 << 16, 70 << 16, 75 << 16};

    int[] scores = {0, 0, 0, 0};
    int[] bonuses = {0, 0, 0, 0};
    int[] moves = {0, 0, 0, 0};
}
