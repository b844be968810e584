/*
 * Holds an item's identity, prices, flags, stock count, tags and images as plain fields. Tags
 * drive the takeout and noNeed checks, and inventory drives isSoldOut. createNoNeed builds an item
 * with an empty id and zero price that carries the noNeed tag. Equality rests on id alone. copy
 * returns a new Item that shares its tag list and image map with the original.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.elvovia.base.data.Image;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Item extends Data implements Serializable {

	protected String backendId;
	protected String id;
	protected String name;
	protected String group;
	protected String desc;
	protected double price;
	protected boolean featured;
	protected boolean discounted;
	protected boolean published;
	protected List<String> tags;
	protected String printName;
	protected double price2;
	protected int inventory;
	protected double weight;
	protected String remark;
	protected boolean suspended;
	protected double price0;
	private Map<String,Image> images;


	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getId() {
		return id;
	}

	public String getBackendId() {
		return backendId;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public boolean isPublished() {
		return published;
	}

	public void setPublished(boolean published) {
		this.published = published;
	}

	public String getPrintName() {
		return printName;
	}

	public void setPrintName(String printName) {
		this.printName = printName;
	}

	public double getPrice2() {
		return price2;
	}

	public void setPrice2(double price2) {
		this.price2 = price2;
	}

	/**
	 * Null or empty tags give false; otherwise the tags must contain the exact string "takeout".
	 */
	public boolean isTakeout() {
		if (tags == null || tags.isEmpty()) {
			return false;
		}
		return tags.contains("takeout");
	}
	public void setInventory(int inventory){
		this.inventory = inventory;
	}
	
	public int getInventory(){
		return this.inventory;
	}


	/**
	 * Zero and anything below -1 count as sold out, while -1 and positive stock do not: 0 gives
	 * true, -1 false, -2 true and 3 false.
	 */
	public boolean isSoldOut() {
		return (this.inventory == 0) || (this.inventory < -1);
	}

	public void setBackendId(String backendId) {
		this.backendId = backendId;
	}
	
	public double getWeight(){
		return this.weight;
	}
	
	public void setWeight(double weight){
		this.weight = weight;
	}

	public boolean isDiscounted() {
		return discounted;
	}

	public void setDiscounted(boolean discounted) {
		this.discounted = discounted;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isSuspended() {
		return suspended;
	}

	public void setSuspended(boolean suspended) {
		this.suspended = suspended;
	}

	public double getPrice0() {
		return price0;
	}

	public void setPrice0(double price0) {
		this.price0 = price0;
	}

	/**
	 * Builds a published item under the given name with an empty id, zero price and the single tag
	 * "noNeed". Inventory is -1, so isSoldOut returns false for it and isNoNeedItem returns true.
	 */
	public static Item createNoNeed(String name) {
		Item item = new Item();
		item.setId("");
		item.setInventory(-1);
		item.setName(name);
		item.setPrice(0D);

		// A fresh list on each call, so the tags of one created item never alter another's.
		List<String> tags = new ArrayList<String>();
		tags.add("noNeed");
		item.setTags(tags);

		item.setPublished(true);
		return item;
	}

	/**
	 * Only null tags need a guard here, because an empty list just returns false from contains.
	 */
	public boolean isNoNeedItem() {
		if (tags == null) {
			return false;
		}
		return tags.contains("noNeed");
	}
	
	public void setImages(Map<String,Image> images){
		this.images = images;
	}
	

	@Override
	public Map<String, Image> getImages() {
		return images;
	}

	/**
	 * Items are equal when their id strings match, whatever their other fields hold. Any non-Item,
	 * including null, is unequal. The receiver's id must be non-null, or the call throws.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Item) {
			Item i = (Item) o;
			
			return id.equals(i.getId());
		}
		return false;
	}

	/**
	 * Copies every field declared in this class into a new Item. Tags and images are the same list
	 * and map objects, so adding a tag to the copy also changes the original.
	 */
	public Item copy(){
		Item item = new Item();
		item.setId(this.getId());
		item.setRemark(this.getRemark());
		item.setBackendId(this.getBackendId());
		item.setDesc(this.getDesc());
		item.setDiscounted(this.isDiscounted());
		item.setFeatured(this.isFeatured());
		item.setImages(this.getImages());
		item.setInventory(this.getInventory());
		item.setName(this.getName());
		item.setPrice(this.getPrice());
		item.setPrice0(this.getPrice0());
		item.setPrice2(this.getPrice2());
		item.setPrintName(this.getPrintName());
		item.setGroup(this.getGroup());
		item.setPublished(this.isPublished());
		item.setSuspended(this.isSuspended());
		item.setWeight(this.getWeight());
		item.setTags(this.getTags());
		return item;
		
	}
}
