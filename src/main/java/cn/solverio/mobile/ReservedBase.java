/*
 * Declares an empty abstract class with no members or behavior.
 */
package cn.solverio.mobile;

public abstract class ReservedBase {
}
