package com.elvovia.base.data;

import android.net.Uri;

import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Image implements Serializable{

	private static final long serialVersionUID = 1L;
	private String url, source;
	/**
	 * Transient caches are not serialized, so they are null again after deserialization and get
	 * recomputed on first use.
	 */
	private transient String icon, hero;
	private int width, height;
	
	public Image() {}
	
	public Image(JSONObject o) {
		// optString returns "" for missing keys here, so url and source are never null from this
		// constructor.
		url = o.optString("url");
		source = o.optString("source");
		width = o.optInt("width", 0);
		height = o.optInt("height", 0);
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getSource() {
		return source;
	}
	public void setSource(String source) {
		this.source = source;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	
	public Uri getUri() {
		String url = this.url;
		if (url == null) {
			return null;
		}
		try {
			return Uri.parse(url);
		} catch (Exception e) {
			AQUtility.debug(e);
		}
		return null;
	}
	
	/**
	 * The ratio is height over width, e.g. 800 wide by 600 high gives 0.75; a missing dimension
	 * falls back to a square 1.
	 */
	public float getRatio() {
		if (height == 0 || width == 0) {
			return 1f;
		}
		return (float) height / width;
	}
	
	/**
	 * patchUrl also rewrites the url field: ".../abc=w400" becomes ".../abc", and with size 100
	 * and square the result is ".../abc=s100-c". A size of 0 or less returns the stored url
	 * untouched, still https.
	 */
	private String patchUrl(int size, boolean square) {
		if (size <= 0) {
			return url;
		}
		String u = url;
		if (url.contains("googleusercontent.com")) {
			int i = url.lastIndexOf("=w");
			if (i != -1) {
				// the stored url keeps the stripped form
				url = url.substring(0, i);
			}
			u = url;
			if (!square) {
				u += "=w" + size;
			} else {
				u += "=s" + size + "-c";
			}
		}
		
		return u.replaceAll("https://", "http://");
	}
	
	/**
	 * This is cached. Use this when you need it multiple times, but make sure to clearIcon() if you're going to 
	 * do something with a different size, or if you want a null icon.
	 */
	public String getIcon(int size) {
		
		if (icon == null && url != null) {	
			// Caps the icon at 640 px: getIcon(1000) asks for 640. Once cached, later size
			// arguments are ignored until clearIcon.
			int s = Math.min(size, 640);
			icon = patchUrl(s, true);	
		}
		
		return icon;
	}
	
	public String getHero(int size) {
		if (hero == null && url != null) {	
			// Caps the hero at 2000 px; like the icon, the first size requested sticks until
			// clearHero.
			int s = Math.min(size, 2000);
			hero = patchUrl(s, false);	
		}
		return hero;
	}
	
	public void clearIcon() {
		icon = null;
	}
	
	public void clearHero() {
		hero = null;
	}
	
	public static Image parseImage(JSONObject data) {
		// Expects {"images":{"default":{...}}} and returns null when either level is absent.
		JSONObject imagesObj = data.optJSONObject("images");
		if (imagesObj == null) {
			return null;
		}
		JSONObject defaultObj = imagesObj.optJSONObject("default");
		if (defaultObj == null) {
			return null;
		}
		return new Image(defaultObj);
	}
	
	public static Map<String, Image> parseImages(JSONObject o) {
		Map<String, Image> result = new HashMap<String, Image>();
		if (o == null) {
			// A null input returns an immutable empty map, while a non-null input returns a
			// mutable HashMap, so callers should not add entries in the null case.
			return Collections.emptyMap();
		}
		
		for(Iterator<String> it = o.keys(); it.hasNext(); ) {
			String key = it.next();
			result.put(key, new Image(o.optJSONObject(key)));
		}
		return result;
	}
	
	public Image(JSONObject o, String source) {
		// The URL lookup runs after source is assigned, because selectFbPic falls back to this
		// field.
		this.source = o.optString("source", null);
		width = o.optInt("width", 0);
		height = o.optInt("height", 0);
		
		url = selectFbPic(o.optJSONArray("images"));
		if (url == null) {
			// The "picture" field is used only when no small image and no source were found.
			url = o.optString("picture", null);
		}
	}
	
	public static List<Image> fromFb(JSONArray picturesArray) {
		
		List<Image> list = new ArrayList<Image>();
		if (picturesArray == null) {
			return list;
		}
		for(int i = 0; i < picturesArray.length(); i++) {
			list.add(new Image(picturesArray.optJSONObject(i), "facebook"));
		}
		return list;
		
	}
	
	private String selectFbPic(JSONArray imagesArray) {
		String result = source;
		if (imagesArray != null && imagesArray.length() > 0) {
			for(int i = 0; i < imagesArray.length(); i++) {
				JSONObject obj = imagesArray.optJSONObject(i);
				// Takes the first entry at most 200 px wide; an entry with no width defaults to
				// 1000 and is skipped. For widths [720, 480, 180], the third entry's source is
				// used.
				if (obj.optInt("width", 1000) <= 200) {
					return obj.optString("source", null);
				}
			}
			return result;
		} else {
			return result;
		}
	}
}
