/*
 * Keeps one process-wide map from string keys to objects. push stores an object and returns its
 * number, and callers later pass that number as a string to get, which keeps the entry, or to pop,
 * which removes it.
 */
package com.ralnevan.android.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CallbackRegistry {
	private static CallbackRegistry instance = null;

	private Map<String, Object> objects;
	private int counter;

	private CallbackRegistry() {
		objects = Collections.synchronizedMap(new HashMap<String, Object>());
		counter = 0;
	}

	/**
	 * The instance is made on the first call; the second null check inside the lock keeps two
	 * racing threads from each making one.
	 */
	public static CallbackRegistry getInstance() {
		if (instance == null) {
			synchronized (CallbackRegistry.class) {
				if (instance == null) {
					instance = new CallbackRegistry();
				}
			}
		}
		return instance;
	}

	public synchronized int push(Object inObject){
		// The counter rises before use, so keys run "1", "2", …, and a key is not reused even
		// after pop. get or pop on an unknown key returns null.
		counter++;
		objects.put(Integer.toString(counter), inObject);
		return counter;
	}

	public synchronized Object pop(String key){
		return objects.remove(key);
	}

	public synchronized Object get(String key){
		return objects.get(key);
	}
}
