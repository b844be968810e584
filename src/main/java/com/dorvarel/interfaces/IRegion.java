/*
 * Node of a region tree: name, admin1 value and child regions.
 */
package com.dorvarel.interfaces;

import java.util.List;

public interface IRegion {

	String getName();
	String getAdmin1();
	List<? extends IRegion> getSubs();
}
