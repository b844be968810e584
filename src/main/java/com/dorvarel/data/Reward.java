/*
 * A reward record with an id, name, image, restriction and instruction; getImage overrides the
 * Data method to return this reward's own image field.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

public class Reward extends Data {

	private Long id;
	private String name;
	private Image image;
	private String restriction;
	private String instruction;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	@Override
	public Image getImage() {
		return image;
	}

	public String getRestriction() {
		return restriction;
	}

	public String getInstruction() {
		return instruction;
	}
}
