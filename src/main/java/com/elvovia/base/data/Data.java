package com.elvovia.base.data;

import com.androidquery.util.AQUtility;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the JSON-backed models. A JSON key fills the Java field of the same name (superclass
 * fields included); nested objects and arrays go first to the transform(name, ...) hooks.
 */
public class Data implements Serializable {

	private static final long serialVersionUID = 1L;

	public static <T> T transform(Class<T> cls, JSONObject jo) {
		if (jo == null) {
			return null;
		}
		try {
			Constructor<T> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			T t = c.newInstance();
			transform(t, jo);
			return t;
		} catch (Exception e) {
			AQUtility.report(e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> transform(Class<T> cls, JSONArray ja) {
		List<T> list = new ArrayList<T>();
		if (ja == null) {
			return list;
		}
		for (int i = 0; i < ja.length(); i++) {
			Object v = convert(cls, cls, ja.opt(i));
			if (v != null) {
				list.add((T) v);
			}
		}
		return list;
	}

	public static void transform(Object target, JSONObject jo) {
		if (target == null || jo == null) {
			return;
		}
		List<String> keys = new ArrayList<String>();
		for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
			keys.add(it.next());
		}
		for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				String name = f.getName();
				if (Modifier.isStatic(f.getModifiers()) || !jo.has(name)) {
					continue;
				}
				keys.remove(name);
				try {
					Object v = jo.opt(name), r = hook(target, name, v);
					if (r == null) {
						r = convert(f.getType(), f.getGenericType(), v);
					}
					if (r != null || !f.getType().isPrimitive()) {
						f.setAccessible(true);
						f.set(target, r);
					}
				} catch (Exception e) {
					AQUtility.debug(name, e);
				}
			}
		}
		// keys with no field of their name still reach the hooks; their results are dropped
		for (String key : keys) {
			try {
				hook(target, key, jo.opt(key));
			} catch (Exception e) {
				AQUtility.debug(key, e);
			}
		}
	}

	private static Object hook(Object target, String name, Object v) {
		if (target instanceof Data && v instanceof JSONObject) {
			return ((Data) target).transform(name, (JSONObject) v);
		}
		return target instanceof Data && v instanceof JSONArray ? ((Data) target).transform(name, (JSONArray) v) : null;
	}

	protected Object transform(String name, JSONObject jo) {
		return null;
	}

	protected Object transform(String name, JSONArray ja) {
		return null;
	}

	private static Class<?> typeArg(Type type, int i) {
		if (type instanceof ParameterizedType) {
			Type t = ((ParameterizedType) type).getActualTypeArguments()[i];
			if (t instanceof ParameterizedType) {
				t = ((ParameterizedType) t).getRawType();
			}
			if (t instanceof Class) {
				return (Class<?>) t;
			}
		}
		return Object.class;
	}

	/** Converts a JSON value to the given Java type; null when it does not fit. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object convert(Class<?> type, Type generic, Object v) {
		if (v == null || v == JSONObject.NULL) {
			return null;
		}
		if (v instanceof JSONObject) {
			JSONObject jo = (JSONObject) v;
			if (type == Image.class) {
				return new Image(jo);
			}
			if (type.isInstance(jo)) {
				return jo;
			}
			if (Map.class.isAssignableFrom(type)) {
				Class<?> vt = typeArg(generic, 1);
				Map<String, Object> map = new HashMap<String, Object>();
				for (Iterator<String> it = jo.keys(); it.hasNext(); ) {
					String key = it.next();
					Object o = convert(vt, vt, jo.opt(key));
					if (o != null) {
						map.put(key, o);
					}
				}
				return map;
			}
			if (type.isInterface() || type.getName().startsWith("java.")) {
				return null;
			}
			return transform(type, jo);
		}
		if (v instanceof JSONArray) {
			if (type.isInstance(v)) {
				return v;
			}
			if (Collection.class.isAssignableFrom(type)) {
				return transform((Class) typeArg(generic, 0), (JSONArray) v);
			}
			return null;
		}
		String s = v.toString();
		try {
			if (type == String.class || type == CharSequence.class) {
				return s;
			}
			if (type == boolean.class || type == Boolean.class) {
				if (v instanceof Number) {
					return ((Number) v).doubleValue() != 0;
				}
				return "true".equalsIgnoreCase(s) || "1".equals(s);
			}
			if (type == char.class || type == Character.class) {
				return s.length() > 0 ? s.charAt(0) : null;
			}
			if (type.isEnum()) {
				return Enum.valueOf((Class) type, s);
			}
			if (type == Date.class) {
				return new Date(number(v).longValue());
			}
			if (type == int.class || type == Integer.class) {
				return number(v).intValue();
			}
			if (type == long.class || type == Long.class) {
				return number(v).longValue();
			}
			if (type == double.class || type == Double.class) {
				return number(v).doubleValue();
			}
			if (type == float.class || type == Float.class) {
				return number(v).floatValue();
			}
			if (type == short.class || type == Short.class) {
				return number(v).shortValue();
			}
			if (type == byte.class || type == Byte.class) {
				return number(v).byteValue();
			}
		} catch (Exception e) {
			AQUtility.debug("not a " + type.getSimpleName(), s);
			return null;
		}
		return type.isInstance(v) ? v : null;
	}

	private static Number number(Object v) {
		if (v instanceof Number) {
			return (Number) v;
		}
		String s = v.toString().trim();
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return Double.parseDouble(s);
		}
	}

	/** The "images" field of the model, when it has one. */
	@SuppressWarnings("unchecked")
	public Map<String, Image> getImages() {
		for (Class<?> c = getClass(); c != Data.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField("images");
				f.setAccessible(true);
				Object o = f.get(this);
				return o instanceof Map ? (Map<String, Image>) o : null;
			} catch (Exception e) {
				// not declared here
			}
		}
		return null;
	}

	public Image getImage(String name) {
		Map<String, Image> images = getImages();
		return images == null ? null : images.get(name);
	}

	public Image getImage() {
		return getImage("default");
	}
}
