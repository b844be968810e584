/*
 * Holds one order with ids, totals, status, pickup and station data, nested location, pay info,
 * brand and store, and a list of OrderItems. The transform overrides build the typed nested
 * objects from JSON and store the orderitems array into the item list as a side effect. calculate
 * rebuilds total from the items. getOrderItemsJSONArray serialises each item's category, group and
 * item ids. getQRCodeContent wraps the id and a language as JSON text.
 */
package com.dorvarel.data;

import com.elvovia.base.data.Data;
import com.androidquery.util.AQUtility;
import com.dorvarel.interfaces.QRCodeObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order extends Data implements QRCodeObject{
	private String id;
	protected Location location;
	protected PayInfo payInfo;
	private double grandTotal;
	private double total;
	private String status;
	private String qrcode;
	private long brandId;
	private long storeId;
	private long memberId;
	private long pickup;
	private boolean takeout;
	private long pickupId;
	private String stationId;
	private String station;
	private double discount;
	private String orderNo;
	private long create;
	private long expire;
	private String paymentUrl;
	private String qrcodeUrl;

	protected Brand brand;
	protected Store store;

	/**
	 * Starts as an empty list so addOrderItem works on a fresh order; setOrderItems or copy can
	 * replace it.
	 */
	private List<OrderItem> orderItems = new ArrayList<OrderItem>();

	/**
	 * For the lowercase key orderitems, the parsed list is stored straight into orderItems. The
	 * name then still goes to the inherited conversion, and that result is what this method
	 * returns.
	 */
	@Override
	protected Object transform(String name, JSONArray v) {
		if ("orderitems".equals(name)) {
			orderItems = Data.transform(OrderItem.class, v);
		}
		return super.transform(name, v);
	}

	/**
	 * Location and payInfo objects become typed instances; other keys use the inherited
	 * conversion.
	 */
	@Override
	protected Object transform(String name, JSONObject v) {
		if ("location".equals(name)) {
			return Data.transform(Location.class, v);
		}else if ("payInfo".equals(name)) {
		    return Data.transform(PayInfo.class,v);
        }
		return super.transform(name, v);
	}

	/**
	 * Copies the scalar fields, status, station and QR URL, and gives this order a new list
	 * holding the same OrderItem objects. Location, pay info, brand, store, brand id, pickup,
	 * pickup id, QR code and payment URL are not copied. The source's item list must be non-null,
	 * because addAll throws on null.
	 */
	public void copy(Order order) {
		this.id = order.getId();
		this.takeout = order.isTakeout();
		this.total = order.getTotal();
		this.grandTotal = order.getGrandTotal();
		this.create = order.getCreate();
		this.storeId = order.getStoreId();
		this.status = order.getStatus();
		this.expire = order.getExpire();
		this.station = order.getStation();
		this.stationId = order.getStationId();
		this.discount = order.getDiscount();
		this.orderNo = order.getOrderNo();
		this.memberId = order.getMemberId();
		this.orderItems = new ArrayList<OrderItem>();
		this.orderItems.addAll(order.getOrderItems());
		this.qrcodeUrl = order.getQrcodeUrl();
	}

	public long getPickupId() {
		return pickupId;
	}

	public void setPickupId(long pickupId) {
		this.pickupId = pickupId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public double getGrandTotal() {
		return grandTotal;
	}

	public void setGrandTotal(double grandTotal) {
		this.grandTotal = grandTotal;
	}

	public String getStation() {
		return station;
	}

	public void setStation(String station) {
		this.station = station;
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public double getDiscount() {
		return discount;
	}

	public void setDiscount(double discount) {
		this.discount = discount;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public long getMemberId() {
		return memberId;
	}

	public void setMemberId(long memberId) {
		this.memberId = memberId;
	}

	public boolean isTakeout() {
		return takeout;
	}

	public void setTakeout(boolean takeout) {
		this.takeout = takeout;
	}

	public double getTotal() {
		return total;
	}

	public void setTotal(double total) {
		this.total = total;
	}

	public long getCreate() {
		return create;
	}

	public void setCreate(long create) {
		this.create = create;
	}

	public long getStoreId() {
		return storeId;
	}

	public void setStoreId(long storeId) {
		this.storeId = storeId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getExpire() {
		return expire;
	}

	public void setExpire(long expire) {
		this.expire = expire;
	}

	public long getBrandId() {
		return brandId;
	}

	public void setBrandId(long brandId) {
		this.brandId = brandId;
	}

	public List<OrderItem> getOrderItems() {
		return orderItems;
	}

	public void setOrderItems(List<OrderItem> orderItems) {
		this.orderItems = orderItems;
	}

	public void addOrderItem(OrderItem orderItem) {
		this.orderItems.add(orderItem);
	}

	public String getPaymentUrl() {
		return paymentUrl;
	}

	/**
	 * Sums item totals with BigDecimal, so item totals 0.1 and 0.2 give 0.3 rather than the double
	 * sum 0.30000000000000004. A null item list leaves total at 0. grandTotal and discount are not
	 * touched.
	 */
	public void calculate() {
		BigDecimal total = BigDecimal.ZERO;

		if (orderItems != null) {
			for (OrderItem item : orderItems) {
				total = total.add(BigDecimal.valueOf(item.getTotal()));
			}
		}

		this.total = total.doubleValue();
	}

	/**
	 * Produces JSON text with uuid set to the order id and with the given language. If put throws,
	 * the error is reported and the object built so far is still returned.
	 */
	public String getQRCodeContent(String language) {
		JSONObject data = new JSONObject();
		try {
			data.put("uuid", id);
			data.put("language", language);
		} catch (JSONException e) {
			AQUtility.report(e);
		}

		return data.toString();
	}
	
	/**
	 * Refreshes each item's group and item ids before reading them, then emits one object per item
	 * with categoryId, groupIds and itemIds. If any item has a null id list, or lists of different
	 * sizes such as two group ids and one item id, the whole result is null rather than a partial
	 * array. An empty item list gives an empty array.
	 */
	public JSONArray getOrderItemsJSONArray(){
        List<JSONObject> list = new ArrayList<JSONObject>();
        
        for(OrderItem item : orderItems){
            item.updateGroupIds();
            item.updateItemIds();

            List<String> groupIds = item.getGroupIds();
            List<String> itemIds = item.getItemIds();
            
            if(groupIds != null && itemIds != null && groupIds.size() == itemIds.size() ){
                JSONArray jsonArrayForGroup = new JSONArray(groupIds);
                JSONArray jsonArrayForItem = new JSONArray(itemIds);

                JSONObject jsonObject = new JSONObject();
                // A put failure is only logged, and the possibly incomplete object is still added.
                try {
                    jsonObject.put("categoryId",item.getCategoryId());
                    jsonObject.put("groupIds", jsonArrayForGroup);
                    jsonObject.put("itemIds", jsonArrayForItem);

                } catch (JSONException e) {

                    AQUtility.debug(e);
                }
                list.add(jsonObject);
            }else{
                return null;
            }
        }
        return new JSONArray(list);
    }

	public String getQrcodeUrl() {
		return qrcodeUrl;
	}

	public void setQrcodeUrl(String qrcodeUrl) {
		this.qrcodeUrl = qrcodeUrl;
	}

	public long getPickup() {
		return pickup;
	}

	public Location getLocation() {
		return location;
	}

	public Store getStore() {
		return store;
	}

	public Brand getBrand() {
		return brand;
	}

	public PayInfo getPayInfo() {
		return payInfo;
	}

	public String getQrcode() {
		return qrcode;
	}

	public void setQrcode(String qrcode) {
		this.qrcode = qrcode;
	}


}
