/**
 * 16.16 fixed point arithmetic.
 */
public final class FixedMath {

    /**
     * The 64-bit product keeps the high bits, for example 1.5 (98304) times 2.0 (131072) gives
     * 196608, which is 3.0.
     */
    public static int multiply(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int divide(int a, int b) {
        // Integer division throws ArithmeticException when b is 0. 1.0 divided by 2.0 gives 32768.
        return (int) (((long) a << 16) / b);
    }

    public static int clamp(int min, int max, int value) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * base raised to the whole power n.
     */
    public static int pow(int base, int n) {
        int result = 65536;
        // When n is 0 or below, the loop does not run and the result is 1.0.
        for (int i = 0; i < n; i++) result = multiply(result, base);
        return result;
    }
}
