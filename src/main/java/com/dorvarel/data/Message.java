package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

/**
 * Inbox message; mime "html" means the body is HTML. delivery is in epoch milliseconds.
 */
public class Message extends Data {

	private String id;
	private String title;
	private String body;
	private String mime;
	private long delivery;
	private Image image;
	private Action action;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getBody() {
		return body;
	}

	public String getMime() {
		return mime;
	}

	public long getDelivery() {
		return delivery;
	}

	@Override
	public Image getImage() {
		return image;
	}

	public Action getAction() {
		return action;
	}
}
