/*
 * Offers one static hook, called before recorder creation, whose body is empty.
 */
package cn.solverio.mobile;

public abstract class Android12Compat {

    public static void warmUp() {
    }
}
