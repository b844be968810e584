package com.dorvarel.data;

import android.content.Context;

import com.dorvarel.android.R;
import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.util.List;
import java.util.Map;

/**
 * A restaurant. features lists what it offers ("preorder", "queuing", "booking"); distance is in
 * metres from the searched position; categories is its menu, pickups its cake pickup slots.
 */
public class Store extends Data {

	private long id;
	private String name;
	private Brand brand;
	private Location location;
	private long distance;
	private Meta meta;
	private String remark;
	private List<String> features;
	private List<String> tags;
	private List<String> payments;
	private List<Ad> ads;
	private List<Category> categories;
	private List<Slot> pickups;
	private Map<String, Image> images;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Brand getBrand() {
		return brand;
	}

	public void setBrand(Brand brand) {
		this.brand = brand;
	}

	public Location getLocation() {
		return location;
	}

	public long getDistance() {
		return distance;
	}

	/**
	 * Metres up to 1000, whole kilometres above, e.g. 2500 gives "2km".
	 */
	public String getDistanceText(Context context) {
		return distance > 1000 ? distance / 1000 + context.getString(R.string.km) : distance + context.getString(R.string.m);
	}

	public Meta getMeta() {
		return meta;
	}

	public String getRemark() {
		return remark;
	}

	public boolean hasFeature(String feature) {
		return features != null && features.contains(feature);
	}

	public List<String> getTags() {
		return tags;
	}

	public List<String> getPayments() {
		return payments;
	}

	public List<Ad> getAds() {
		return ads;
	}

	public List<Category> getCategories() {
		return categories;
	}

	public List<Slot> getPickups() {
		return pickups;
	}

	/**
	 * Icon URL of the named image at the given width; null when there is none.
	 */
	public String getIcon(String name, int width) {
		Image image = getImage(name);
		return image != null ? image.getIcon(width) : null;
	}
}
