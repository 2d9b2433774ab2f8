/*
 * A process-wide registry of callbacks keyed by target and then by key: Observe appends a runnable
 * and Notify runs every runnable registered for that pair, in registration order. Both lock on the
 * Observers class, and registrations stay for the life of the process.
 */
package com.dralato.sdk.internal.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Runs the runnables observed for a target and a key whenever that key of the target is notified. */
public class Observers {
	private static final Map<Object, Map<String, List<Runnable>>> observers = new HashMap<Object, Map<String, List<Runnable>>>();

	/** Runs action on each Notify(target, key); owner is who observes. */
	public static synchronized void Observe(Object target, Object owner, String key, Runnable action) {
		Map<String, List<Runnable>> keys = observers.get(target);
		if (keys == null)
			observers.put(target, keys = new HashMap<String, List<Runnable>>());
		List<Runnable> actions = keys.get(key);
		if (actions == null)
			keys.put(key, actions = new ArrayList<Runnable>());
		actions.add(action);
	}

	public static void Notify(Object target, String key) {
		List<Runnable> actions;
		// Runs a copy outside the lock, so an action may observe or notify in turn.
		synchronized (Observers.class) {
			Map<String, List<Runnable>> keys = observers.get(target);
			if (keys == null || keys.get(key) == null)
				return;
			actions = new ArrayList<Runnable>(keys.get(key));
		}
		// Runs on the notifying thread; an action added while this loop runs is left out of the
		// copy and first runs on the next Notify.
		for (Runnable action : actions)
			action.run();
	}
}
