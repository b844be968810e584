/*
 * Pairs a value with a position as two public mutable ints, with no behaviour.
 */
package com.dorvarel.period;

class ValueSet {
	public int value;
	public int pos;
}
