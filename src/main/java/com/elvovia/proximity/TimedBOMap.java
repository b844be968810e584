package com.elvovia.proximity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scanned devices by key. A device that has not been seen for a while (BluetoothObject.isActive()
 * false) drops out on the next read.
 */
public class TimedBOMap {

	private final Map<String, BluetoothObject> map = new LinkedHashMap<String, BluetoothObject>();

	public synchronized BluetoothObject get(String key) {
		expire();
		return map.get(key);
	}

	public synchronized void put(String key, BluetoothObject bo) {
		map.put(key, bo);
	}

	public synchronized void remove(String key) {
		map.remove(key);
	}

	public synchronized void clear() {
		map.clear();
	}

	public synchronized int size() {
		expire();
		return map.size();
	}

	public synchronized Collection<BluetoothObject> values() {
		expire();
		return new ArrayList<BluetoothObject>(map.values());
	}

	private void expire() {
		for (Iterator<BluetoothObject> it = map.values().iterator(); it.hasNext(); ) {
			if (!it.next().isActive()) {
				it.remove();
			}
		}
	}
}
