/*
 * Double arithmetic helpers: rounding through fixed-point formatting, and add, subtract and
 * multiply done in BigDecimal on each operand's shortest decimal string.
 */
package com.elvovia.util;

import java.math.BigDecimal;
import java.util.Locale;

public class MathUtility {

	public static double roundUp2(double number) {
		// Locale.US keeps a dot as separator so parseDouble accepts it; rounding is to nearest, so
		// 3.14159 gives 3.14.
		String to2decimal = String.format(Locale.US, "%.2f", number);
		return Double.parseDouble(to2decimal);
	}
	
	public static double roundUp1(double number) {
		String to2decimal = String.format(Locale.US, "%.1f", number);
		return Double.parseDouble(to2decimal);
	}

	public static double multiply(double multiplicand, double multiplier) {
		String v1 = String.valueOf(multiplicand);
		String v2 = String.valueOf(multiplier);
		BigDecimal result = new BigDecimal(v1);
		result = result.multiply(new BigDecimal(v2));
		return result.doubleValue();
	}

	public static double add(double augend, double addend) {
		// add(0.1, 0.2) returns 0.3 where plain double addition gives 0.30000000000000004.
		BigDecimal b1 = new BigDecimal(String.valueOf(augend));
		BigDecimal b2 = new BigDecimal(String.valueOf(addend));
		return b1.add(b2).doubleValue();
	}

	public static double subtract(double minuend, double subtrahend) {
		BigDecimal b1 = new BigDecimal(String.valueOf(minuend));
		BigDecimal b2 = new BigDecimal(String.valueOf(subtrahend));
		return b1.subtract(b2).doubleValue();
	}

	public static boolean equals(double num, double num2) {
		// Uses exact binary values, so equals(0.1 + 0.2, 0.3) is false; NaN or infinity throws
		// NumberFormatException.
		BigDecimal b1 = new BigDecimal(num);
		BigDecimal b2 = new BigDecimal(num2);
		return b1.equals(b2);
	}
}
