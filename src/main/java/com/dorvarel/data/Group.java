package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Link;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The restaurant group of startup "group": its links (terms pages…), ads and brands.
 */
public class Group extends Data {

	private Map<String, Link> links;
	private List<Ad> ads;
	private List<Brand> brands;

	public Map<String, Link> getLinks() {
		return links;
	}

	public Link getLink(String name) {
		return links != null ? links.get(name) : null;
	}

	public List<Ad> getAds() {
		return ads;
	}

	/**
	 * The brands in a new random order; never null.
	 */
	public List<Brand> getRandomizedBrands() {
		List<Brand> list = new ArrayList<Brand>();
		if (brands != null) {
			list.addAll(brands);
		}
		Collections.shuffle(list);
		return list;
	}

	/**
	 * At most max brands, picked at random.
	 */
	public List<Brand> getRandomizedBrands(int max) {
		List<Brand> list = getRandomizedBrands();
		return list.size() > max ? new ArrayList<Brand>(list.subList(0, max)) : list;
	}
}
