/**
 * The shared value table that every method of GameCanvas and MenuScreen compares its key with.
 */
public final class ConstantTable {

    /**
     * final fixes only the array reference; its entries can still be written.
     */
    public static final int[] values = {
        0, 0, 0, 0, 0, 0, 0, 0,
        0x46F5, 0xA1DC, 0xF13D, 0x42A9, 0x637A, 0x4C88
    };

    public static final int[] checkValues = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 16072, 51983
    };
}
