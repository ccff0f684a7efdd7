/*
 * Integer division helpers; only divideCeil goes beyond the plain / and % operators.
 */
package cn.fenbedex.corelib.core.utils;

public class IntMath {

    /**
     * Division rounded up, e.g. 7 and 3 give 3.
     */
    public static int divideCeil(int dividend, int divisor) {
        // Example: 6 and 3 give (6 + 2) / 3 = 2, and a dividend of 0 gives 0.
        return (dividend + divisor - 1) / divisor;
    }

    public static int quotient(int dividend, int divisor) {
        // Truncates toward zero, so -7 and 2 give -3.
        return dividend / divisor;
    }

    public static int remainder(int dividend, int divisor) {
        return dividend % divisor;
    }
}
