/*
 * Holds one offer: timestamps, a used flag, a code, QR data, and nested reward, brand and extra
 * objects. The transform override turns those three nested JSON objects into typed Reward, Brand
 * and OfferExtra instances. The JSON constructor fills a new offer through Data.transform.
 * hasNoCuisineStyles inspects the styles of the nested brand.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;

import org.json.JSONObject;

public class Offer extends Data {

	private String id;
	private long update;
	private long expire;
	private boolean used;
	private long create;
	private long rewardId;
	private Reward reward;
	private Brand brand;
	private String code;
	private String qrcodeUrl;
	private String type;
	private OfferExtra extra;
	private String qrcode;
	
	
	public void setExtra(OfferExtra extra) {
		this.extra = extra;
	}

	/**
	 * Returns typed objects for the reward, brand and extra keys and defers every other
	 * object-valued name to the inherited conversion.
	 */
	@Override
	protected Object transform(String name, JSONObject v) {
		if ("reward".equals(name)) {
			return transform(Reward.class, v);
		}else if ("brand".equals(name)) {
			return transform(Brand.class, v);
		}else if ("extra".equals(name)) {
			return transform(OfferExtra.class, v);
		}
		return super.transform(name, v);
	}

	public Offer() {
		super();
	}

	/**
	 * Populates this instance from the JSON object by passing itself to Data.transform.
	 */
	public Offer(JSONObject v) {
		Data.transform(this, v);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getUpdate() {
		return update;
	}

	public void setUpdate(long update) {
		this.update = update;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public long getCreate() {
		return create;
	}

	public void setCreate(long create) {
		this.create = create;
	}

	public long getRewardId() {
		return rewardId;
	}

	public void setRewardId(long rewardId) {
		this.rewardId = rewardId;
	}

	public Reward getReward() {
		return reward;
	}

	public void setReward(Reward reward) {
		this.reward = reward;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getQrcodeUrl() {
		return qrcodeUrl;
	}

	public void setQrcodeUrl(String qrcodeUrl) {
		this.qrcodeUrl = qrcodeUrl;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public OfferExtra getExtra() {
		return extra;
	}

	/**
	 * Without a brand the answer is false. A brand whose styles are null or empty gives true, and
	 * non-empty styles give false.
	 */
	public boolean hasNoCuisineStyles() {
		if (getBrand() == null) {
			return false;
		}

		if (getBrand().getStyles() == null || getBrand().getStyles().size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Nested reward, brand and extra appear through their own toString, and null fields print as
	 * "null".
	 */
	@Override
	public String toString() {
		return "Offer{" + "id='" + id + '\'' + ", update=" + update + ", expire=" + expire + ", used=" + used
				+ ", create=" + create + ", rewardId=" + rewardId + ", reward=" + reward + ", brand=" + brand
				+ ", code='" + code + '\'' + ", qrcodeUrl='" + qrcodeUrl + '\'' + ", type='" + type + '\'' + ", extra="
				+ extra + ", qrcode='" + qrcode + '\'' + '}';
	}

	public String getQrcode() {
		return qrcode;
	}

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}
}
