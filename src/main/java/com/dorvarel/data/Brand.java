/*
 * Models a brand record built from JSON by the inherited transform, with two override hooks here
 * that turn a "colors" object into a string map and the "stores", "promotions", "rewards",
 * "campaigns" and "ads" arrays into typed lists. Accessors read those lists and the image and link
 * maps, returning null or an empty list where data is absent. The welcome-gift answer is derived
 * from the campaigns and cached in a boxed field. A static helper builds a sample brand from a
 * fixed JSON literal.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;
import com.elvovia.base.data.Link;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Brand extends Data implements Cloneable {

	private static final long serialVersionUID = 1L;

	protected long id;

	protected String name;

	private String fbId;

	protected String desc;

	protected List<Store> stores;

	private int showStoreCount = 3;

	private boolean expand = false;

	protected List<Reward> rewards;

	protected List<Promotion> promotions;
	
	protected List<Campaign> campaigns;
	protected Map<String, Image> images;

	private Map<String, Link> links;

	protected String youtube;

	protected double service;

	protected double price;
	
	protected double price2;
	
	
	protected long checkinPoints;
	
	protected String privacy;
	
	protected String note;
	
	protected List<String> styles;

	protected long storeCount;
	
	private boolean published;
	
	private Date update;
	
	private List<Ad> ads;
	
	protected List<String> tags;
	
	private Map<String, String> colors;
	

	/**
	 * Boxed so that null means not yet computed; hasWelcomeGift fills it on its first call.
	 */
	private Boolean hasWelcomeGift;

	
	public Brand(){
		
	}

	public Brand(JSONObject json){
		transform(this, json);
	}
	
	public int getShowStoreCount() {
		return showStoreCount;
	}
	
	public void setShowStoreCount(int showStoreCount) {
		this.showStoreCount = showStoreCount;
	}
	
	
	public List<Campaign> getCampaigns() {
		return campaigns;
	}
	
	public void setCampaigns(List<Campaign> campaigns) {
		this.campaigns = campaigns;
	}
	
	public String getPrivacy() {
		return privacy;
	}
	
	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}
	
	public long getCheckinPoints() {
		return checkinPoints;
	}
	
	public void setCheckinPoints(long checkinPoints) {
		this.checkinPoints = checkinPoints;
	}
	
	public double getPrice() {
		return price;
	}
	
	public void setPrice(double price) {
		this.price = price;
	}
	
	public void setImages(Map<String, Image> images) {
		this.images = images;
	}

	public Map<String, Link> getLinks(){
		return links;
	}
	
	public void setLinks(Map<String, Link> links) {
		this.links = links;
	}
	@Override
	protected Object transform(String name, JSONObject json) {
		if("colors".equals(name)) {
			Map<String, String> map = new HashMap<String, String>();
			for(Iterator<String> it = json.keys();it.hasNext();){
				String key = it.next();
				String value = json.optString(key);
				if(value != null){
					map.put(key, value);
				}
			}
			return map;
		}
		return null;
	}

	@Override
	protected Object transform(String key, JSONArray array) {
		if("stores".equals(key)) {
			return transform(Store.class, array);
		}else if("promotions".equals(key)) {
			return transform(Promotion.class, array);
		}else if("rewards".equals(key)) {
			return transform(Reward.class, array);
		}else if("campaigns".equals(key)) {
			return transform(Campaign.class, array);
		}else if("ads".equals(key)){
			return transform(Ad.class, array);
		}
		return null;
	}


	
	
	public long getStoreCount() {
		return storeCount;
	}
	
	public void setStoreCount(long storeCount) {
		this.storeCount = storeCount;
	}
	


	
	/**
	 * Linear scan returning the first campaign whose type equals "welcome" exactly,
	 * case-sensitive; returns null when campaigns is null or none match.
	 */
	public Campaign getWelcomeCampaign() {
		// Check if there is campaign
		if(getCampaigns() != null) {
			for(Campaign c : getCampaigns()) {
				if( c.getType().equals("welcome") ) {
					return c;
				}
			}
		}
		return null;
	}
	
	/**
	 * Computes the answer from getWelcomeCampaign only on the first call and caches it, so a later
	 * setCampaigns call does not change what this returns.
	 */
	public Boolean hasWelcomeGift() {
		if(hasWelcomeGift == null) {
			hasWelcomeGift = (getWelcomeCampaign()!=null);
		}
		return hasWelcomeGift;
	}
	/**
	 * Returns null both when links is unset and when the name is absent, so callers cannot tell
	 * the two apart.
	 */
	public Link getLink(String name) {
		return links != null ? links.get(name) : null;
		
	}
	/**
	 * Looks up the named image and asks it for a hero URL at the given width; getIcon below does
	 * the same for icon URLs, and both return null when the map or the entry is missing.
	 */
	public String getImage(String name, int width) {
		if(this.images != null) {
			Image image = this.images.get(name);
			if(image != null) {
				return image.getHero(width);
			}
		}
		return null;
	}
	
	public String getIcon(String name, int width){
		if(this.images != null) {
			Image image = this.images.get(name);
			if(image != null) {
				return image.getIcon(width);
			}
		}
		return null;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setFbId(String fbId) {
		this.fbId = fbId;
	}

	public String getFbId() {
		return fbId;
	}
	
	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}
	
	public void setStores(List<Store> stores) {
		this.stores = stores;
	}

	/**
	 * Returns an immutable empty list instead of null, so callers can iterate without a null
	 * check; adding to that list throws UnsupportedOperationException.
	 */
	public List<Store> getStores() {
		if(stores == null) {
			return Collections.emptyList();
		}
		return stores;
	}

	/**
	 * Rebuilds an id-to-store map on every call, so cost grows with the store count; with
	 * duplicate ids the later store wins, and an unknown id returns null.
	 */
	public Store getStore(long id) {
		Map<Long, Store> map  = new HashMap<Long, Store>();
		for(Store store : getStores()) {
			map.put(store.getId(), store);
		}
		return map.get(id);
	}

	public void setRewards(List<Reward> rewards) {
		this.rewards = rewards;
	}

	public List<Reward> getRewards() {
		return rewards;
	}

	public void setYoutube(String youtube) {
		this.youtube = youtube;
	}
	
	public String getYoutube() {
		return youtube;
	}
	
	public void setPromotions(List<Promotion> promotions) {
		this.promotions = promotions;
	}
	
	public List<Promotion> getPromotions() {
		return promotions;
	}

	public double getService()
	{
		return service;
	}

	public void setService(double service)
	{
		this.service = service;
	}
	
	@Override
	public Map<String, Image> getImages() {
		return this.images;
	}

	/**
	 * Haversine great-circle distance in meters on a sphere of radius 6371000 m; for example, two
	 * points one degree of latitude apart on the same meridian give about 111195 m.
	 */
	private static double distFrom(double lat1, double lng1, double lat2, double lng2) {
	    double earthRadius = 6371000; //meters
	    double dLat = Math.toRadians(lat2-lat1);
	    double dLng = Math.toRadians(lng2-lng1);
	    double a = Math.sin(dLat/2) * Math.sin(dLat/2) +Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng/2) * Math.sin(dLng/2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
	    double dist = earthRadius * c;
	    return dist;
	}

	public Store getClosestStore(double lat, double lng) {
		List<Store> stores = getStores();
		if(stores == null || stores.size() == 0) {
			return null;
		}
		return null;
	}
	
	public boolean isPublished() {
		return published;
	}
	
	public void setPublished(boolean published) {
		this.published = published;
	}
	
	public Date getUpdate() {
		return update;
	}
	public void setUpdate(Date update) {
		this.update = update;
	}
	public List<Ad> getAds() {
		return ads;
	}
	public List<String> getTags() {
		return tags;
	}
	
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	
	public String getNote() {
		return note;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	
	public double getPrice2() {
		return price2;
	}
	
	public void setPrice2(double price2) {
		this.price2 = price2;
	}
	
	public List<String> getStyles() {
		return styles;
	}
	
	public void setStyles(List<String> styles) {
		this.styles = styles;
	}
	
	public boolean isExpand() {
		return expand;
	}
	
	public void setExpand(boolean expand) {
		this.expand = expand;
	}
	public Map<String, String> getColors() {
		return colors;
	}

	/**
	 * Reads and writes the same fbId field as getFbId and setFbId, so both pairs stay in step.
	 */
	public String getFacebookId() {
		return fbId;
	}

	public void setFacebookId(String facebookId) {
		this.fbId = facebookId;
	}
	

	/**
	 * If the literal fails to parse, the stack trace is printed and json stays null, which is
	 * still passed to the constructor; keys such as "colors.bg" and "images.logo.url" are plain
	 * top-level names in this literal, not nested objects.
	 */
	public static Brand getDummyData() {
		JSONObject json = null;
		try {
			json = new JSONObject("{\"note\": \"好百年鹵水鵝片\", \"update\": 0.0, \"name\": \"潮江春\", \"stores\": [], \"links.website.url\": \"http://www.caterer.example\", \"styles\": [\"chiuchow\"], \"price\": 101.0, \"published\": true, \"desc\": \"「全港最大型的連鎖潮州食府，源鮮滋味頂級潮菜」 \\r\\n 品牌介紹\\r\\n 潮江春始於1981年，是全港最大型的連鎖潮州食府，為顧客提供高質素的經典潮州佳餚\\r\\n 精心挑選食材，誠意用心地令客人體會潮州菜的源鮮滋味\\r\\n 分店環境感覺華麗高尚，宴客聚會熱點\", \"colors.bg\": \"#182d70\", \"price2\": 200.0, \"storeCount\": 6, \"id\": 100006, \"fbId\": \"\", \"colors.text\": \"#FFFFFF\", \"images.wlogo.url\": \"http://lh3.googleusercontent.com/MXmLF48GtW76BLPPOvbKszifBBpZ2EZhow2ABwCTl4I6XrAeXP4WSpbD9cedunklY_GZyCkmDz134R11WBfY\", \"images.logo.url\": \"http://lh3.googleusercontent.com/GbwnUsp9iYkoDsejQgx3VvrRmAL8gEY2efgXIcNqfZB0BdmErocK3r_VqtlK8wajty28sZ7zyPZtl1UUhX0\"}");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return new Brand(json);
	}
}
