/*
 * Named single-bit masks for a 32-bit int seen as four bytes, plus a test for masked bits. Group a
 * covers the top byte (bits 24–31), b bits 16–23, c bits 8–15 and d the low byte (bits 0–7).
 * Within each group, digit n is bit n of that byte.
 */
package com.cysatix.obdcarcontrol.tools;

public class BitsArithm {
    public final static int a0 = (1 << 24);
    public final static int a1 = (1 << 25);
    public final static int a2 = (1 << 26);
    public final static int a3 = (1 << 27);
    public final static int a4 = (1 << 28);
    public final static int a5 = (1 << 29);
    public final static int a6 = (1 << 30);
    /**
     * 1 << 31 sets the sign bit, so a7 is negative (Integer.MIN_VALUE). checkBit still works with
     * it because it only tests for nonzero.
     */
    public final static int a7 = (1 << 31);

    public final static int b0 = (1 << 16);
    public final static int b1 = (1 << 17);
    public final static int b2 = (1 << 18);
    public final static int b3 = (1 << 19);
    public final static int b4 = (1 << 20);
    public final static int b5 = (1 << 21);
    public final static int b6 = (1 << 22);
    public final static int b7 = (1 << 23);

    public final static int c0 = (1 << 8);
    public final static int c1 = (1 << 9);
    public final static int c2 = (1 << 10);
    public final static int c3 = (1 << 11);
    public final static int c4 = (1 << 12);
    public final static int c5 = (1 << 13);
    public final static int c6 = (1 << 14);
    public final static int c7 = (1 << 15);

    public final static int d0 = (1 << 0);
    public final static int d1 = (1 << 1);
    public final static int d2 = (1 << 2);
    public final static int d3 = (1 << 3);
    public final static int d4 = (1 << 4);
    public final static int d5 = (1 << 5);
    public final static int d6 = (1 << 6);
    public final static int d7 = (1 << 7);

    /**
     * With a mask of several bits, this is true when any one of them is set, not all. For example,
     * value 0x0100 with mask c0|d0 (0x0101) gives true.
     */
    public static boolean checkBit(int value, int bitmask) {
        return ((value & bitmask) != 0);
    }
}
