package com.dorvarel.data;

import com.elvovia.base.data.Data;

/**
 * What a message leads to: "action" is "ticket", "link", "cake"…, with the id or url it needs.
 */
public class Action extends Data {

	private String action;
	private String ticketId;
	private String orderId;
	private String url;
	private String button;

	public String getAction() {
		return action;
	}

	public String getTicketId() {
		return ticketId;
	}

	public String getOrderId() {
		return orderId;
	}

	public String getUrl() {
		return url;
	}

	public String getButton() {
		return button;
	}
}
