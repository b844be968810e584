/*
 * Holds the member's ids, contact details, names, avatar, CRM data, counters, memberships,
 * bookmarks, orders and messages. It can be built empty or filled from a JSON object. Only
 * memberships can be replaced after that; every other field is read-only.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

import java.util.List;

import org.json.JSONObject;

/**
 * The signed-in member (member.json "data"), also the owner of a ticket or the sender of a gift.
 * pId is the member id that tickets and reservations carry as memberId.
 */
public class Profile extends Data {

	private long id;
	private long pId;
	private String phone;
	private String email;
	private String name;
	private String nickname;
	private String firstName;
	private String lastName;
	private String avatarUrl;
	private Crm crm;
	private ProfileMeta meta;
	private List<Membership> memberships;
	private List<Bookmark> bookmarks;
	private List<Order> orders;
	private List<Message> messages;

	public Profile() {
	}

	/**
	 * Fills the fields from the given JSON through the inherited transform method.
	 */
	public Profile(JSONObject json) {
		transform(this, json);
	}

	public long getId() {
		return id;
	}

	public long getPId() {
		return pId;
	}

	public String getPhone() {
		return phone;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getNickname() {
		return nickname;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public Crm getCrm() {
		return crm;
	}

	public ProfileMeta getMeta() {
		return meta;
	}

	public List<Membership> getMemberships() {
		return memberships;
	}

	/**
	 * Replaces the whole list reference; the old list is not merged into the new one.
	 */
	public void setMemberships(List<Membership> memberships) {
		this.memberships = memberships;
	}

	public List<Bookmark> getBookmarks() {
		return bookmarks;
	}

	public List<Order> getOrders() {
		return orders;
	}

	public List<Message> getMessages() {
		return messages;
	}
}
