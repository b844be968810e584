/*
 * Unit tests for `MathUtility`'s decimal arithmetic, rounding and exact comparison, which are used
 * for amounts.
 */
package com.elvovia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The amount rules that order totals and the reward dashboard use. */
public class MathUtilityTest {

    @Test
    public void decimalArithmeticHasNoBinaryDrift() {
        assertEquals(0.3, MathUtility.multiply(0.1, 3), 0);
        assertEquals(0.3, MathUtility.add(0.1, 0.2), 0);
        assertEquals(0.1, MathUtility.subtract(0.3, 0.2), 0);
    }

    @Test
    public void roundsToNearestAndComparesExactValues() {
        // Despite the name, `roundUp2` rounds to nearest: 2.344 goes down to 2.34.
        assertEquals(2.34, MathUtility.roundUp2(2.344), 0);
        assertEquals(2.35, MathUtility.roundUp2(2.345001), 0);
        assertEquals(1.5, MathUtility.roundUp1(1.45001), 0);
        // `equals` compares exact values, and the binary sum 0.1 + 0.2 is not exactly 0.3.
        assertFalse(MathUtility.equals(0.1 + 0.2, 0.3));
    }
}
