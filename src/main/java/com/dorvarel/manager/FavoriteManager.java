/*
 * Keeps the account's bookmarked stores in memory and syncs them with the bookmark endpoint.
 * refresh replaces the whole map from a GET. addStore and removeStore POST one change and apply
 * the returned bookmark to the map. One busy flag covers all three: while a request is pending, a
 * new call only gets onBusy. Each finished request calls its stored callback once and then drops
 * it.
 */
package com.dorvarel.manager;

import android.content.Context;

import com.elvovia.base.data.Data;
import com.elvovia.util.PrefUtility;
import com.androidquery.AQuery;
import com.androidquery.auth.AccountHandle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;
import com.dorvarel.api.URLRecords;
import com.dorvarel.data.Bookmark;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class FavoriteManager {
	/**
	 * Shared by list, add and remove requests; set when a request is sent and cleared first in its
	 * callback.
	 */
	private boolean busy  = false;

	private ToggleBookmarkCallback tCallback;
	
	/**
	 * Keyed by content id as a string. Insertion order is kept, so getBookmarks lists bookmarks in
	 * the order they were received or added.
	 */
	private Map<String, Bookmark> bookmarkMap = new LinkedHashMap<String, Bookmark>();
	public void setBookmarks(List<Bookmark> favoriteList) {
		// A null list leaves the map untouched. Otherwise the map is replaced, and a repeated
		// content id keeps the later bookmark.
		if (favoriteList == null) return;
		this.bookmarkMap.clear();
		for (Bookmark bookmark : favoriteList) {
			String key = bookmark.getContentId();
			bookmarkMap.put(key, bookmark);
		}
	}

	public List<Bookmark> getBookmarks() {
		if (bookmarkMap == null) return new ArrayList<>();
		List<Bookmark> list = new ArrayList<>();
		list.addAll(bookmarkMap.values());
		return list;
	}

	public boolean containsStore(long contentId) {
		if (bookmarkMap == null) return false;
		// The numeric id becomes the string key, so 42 looks up "42".
		return bookmarkMap.containsKey(String.valueOf(contentId));
	}

	

	private static FavoriteManager singleton;
	public static FavoriteManager getInstance() {
		if (singleton == null) {
			singleton = new FavoriteManager();
		}
		return singleton;
	}
    private FavoriteManager() {}
	
	
	private BookmarkCallback bCallback;
	
	public void refresh(Context context, AccountHandle ah, BookmarkCallback bCallback) {
		if (!busy) {
			this.bCallback = bCallback;
			ajaxFavoriteList(context, ah);
		} else if (bCallback != null) {
			bCallback.onBusy();
		}
	}

	private void ajaxFavoriteList(Context context, AccountHandle ah) {
		busy = true;
		// Fixed query for Store bookmarks in group 10000, with the locale appended.
		String url = PrefUtility.getSecure() + "/api/v1/store/bookmark.json?type=Store&groupId=10000";
		url = URLRecords.addUrlLocale(url);

		AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>();
		ajaxCallback.url(url).method(AQuery.METHOD_GET).auth(ah)
				.type(JSONObject.class)
				.weakHandler(this, "ajaxFavoriteListCb");
		ajaxCallback.async(context);
	}


	public void ajaxFavoriteListCb(String url, JSONObject json, AjaxStatus status) {
		busy = false;
		if (json != null) {
			JSONArray array = json.optJSONArray("data");
			if (array != null) {
				List<Bookmark> favoriteList = Data.transform(Bookmark.class, array);
				this.setBookmarks(favoriteList);
				
				if (bCallback != null) {
					// The callback receives the live map, not a copy.
					bCallback.onCallback(bookmarkMap);
					bCallback = null;
				}
			}
		} else {
			// On a failed request, the callback gets null instead of a map.
			if (bCallback != null) {
				bCallback.onCallback(null);
				bCallback = null;
			}
		}
	}

	
	public void addStore(Context context, AccountHandle ah, long contentId, ToggleBookmarkCallback tCallback) {
		if (!busy) {
			this.tCallback = tCallback;
			ajaxAddStore(context, ah, contentId);
		} else if (tCallback != null) {
			tCallback.onBusy();
		}
	}
	
	private void ajaxAddStore(Context context, AccountHandle ah, long contentId) {
		busy = true;
		String url = PrefUtility.getSecure() + "/api/v1/store/bookmark.json";
		
    	AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>();
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("contentId", contentId);
		params.put("type", "Store");
    	ajaxCallback.url(url).params(params).method(AQuery.METHOD_POST).auth(ah).type(JSONObject.class).weakHandler(this, "ajaxToggleCb");
    	ajaxCallback.async(context);
	}
	
	public void removeStore(Context context, AccountHandle ah, long contentId, ToggleBookmarkCallback tCallback) {
		if (!busy) {
			this.tCallback = tCallback;
			ajaxRemoveStore(context, ah, contentId);
		} else if (tCallback != null) {
			tCallback.onBusy();
		}
		
	}

	private void ajaxRemoveStore(Context context, AccountHandle ah, long contentId) {
		busy = true;
		String url = PrefUtility.getSecure() + "/api/v1/store/bookmark.json";
		
    	AjaxCallback<JSONObject> ajaxCallback = new AjaxCallback<JSONObject>();
    	Map<String, Object> params = new HashMap<String, Object>();
		params.put("contentId", contentId);
		params.put("type", "Store");
		// Uses the same endpoint as adding; favorite=false marks the removal.
		params.put("favorite", false);
    	ajaxCallback.url(url).params(params).method(AQuery.METHOD_POST).auth(ah).type(JSONObject.class).weakHandler(this,"ajaxToggleCb");
    	ajaxCallback.async(context);
	}
	
	public void ajaxToggleCb(String url, JSONObject json, AjaxStatus status) {
		busy = false;

		boolean success = (json != null) ? true : false;
		if (success) {
			// Only Store bookmarks touch the map. The returned favorite flag decides between put
			// and remove, keyed by content id.
			Bookmark bookmark = Data.transform(Bookmark.class, json.optJSONObject("data"));
			if ("Store".equals(bookmark.getType())) {
				if (bookmark.isFavorite()) {
					AQUtility.debug("put into bookmark map");
					bookmarkMap.put(bookmark.getContentId(), bookmark);
				} else {
					AQUtility.debug("remove from bookmark map");
					bookmarkMap.remove(bookmark.getContentId());
				}	
			}			
		}
		
		// success only means a body came back, whatever it contains.
		if (tCallback != null) {	
			tCallback.onFinish(success, status);
			tCallback = null;
		}
	}
	
	public interface ToggleBookmarkCallback {
		public void onFinish(boolean success, AjaxStatus status);
		public void onBusy();
	}
	
	public interface BookmarkCallback {
		public void onCallback(Map<String, Bookmark> bookmarkMap);
		public void onBusy();
	}

}
