/*
 * Holds brand and member ids, a creation value, points, check-ins, a nested brand and a list of
 * offers. Two transform overrides turn the nested brand object and the offers array into typed
 * objects.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.androidquery.util.AQUtility;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Membership extends Data {
	private static final long serialVersionUID = 1L;

	private Brand brand;
	private long brandId;
	private long memberId;
	private long create;
	private long points;
	private long checkins;
	private long id;
	private List<Offer> offers;

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public long getBrandId() {
		return brandId;
	}

	public void setBrandId(long brandId) {
		this.brandId = brandId;
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public long getCreate() {
		return create;
	}

	public void setCreate(long create) {
		this.create = create;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<Offer> getOffers() {
		return offers;
	}

	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}

	/**
	 * Only the brand key becomes a Brand. A conversion error is reported through AQUtility and
	 * yields null. Every other object-valued name also returns null instead of going to the
	 * inherited conversion.
	 */
	@Override
	protected Object transform(String name, JSONObject v) {
		try {
			if ("brand".equals(name)) {
				return Data.transform(Brand.class, v);
			}
		} catch (Exception ex) {
			AQUtility.report(ex);
		}

		return null;
	}

	/**
	 * The offers array becomes a list of Offer. Any exception is swallowed without logging and
	 * gives null, as does every other array-valued name.
	 */
	@Override
	protected Object transform(String name, JSONArray v) {
		try {
			if ("offers".equals(name)) {
				return transform(Offer.class, v);
			}
		} catch (Exception ex) {

		}

		return null;
	}

	public long getCheckins() {
		return checkins;
	}

	public void setCheckins(long checkins) {
		this.checkins = checkins;
	}

}
