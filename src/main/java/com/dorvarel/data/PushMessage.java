package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * Payload of a push: "action" ("ticket", "message", "link"), text and the ticket it concerns.
 */
public class PushMessage extends Data {

	private String action;
	private String msg;
	private String title;
	private String ticketId;

	public String getAction() {
		return action;
	}

	public String getMsg() {
		return msg;
	}

	public String getTitle() {
		return title;
	}

	public String getTicketId() {
		return ticketId;
	}
}
