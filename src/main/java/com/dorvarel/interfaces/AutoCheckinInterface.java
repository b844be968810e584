/*
 * Contract with a single no-argument method, autoCheckin, for implementers.
 */
package com.dorvarel.interfaces;

public interface AutoCheckinInterface { 

	public void autoCheckin();
}
