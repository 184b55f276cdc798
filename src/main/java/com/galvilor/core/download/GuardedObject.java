/*
 * Hands a value from a firing thread to a waiting one through a static map from key to guard.
 * create registers a guard, fireEvent looks it up and stores the value under the guard's lock,
 * waking waiters, and get waits until fired or timed out, then unregisters the guard. create must
 * come first, since an event for a key with no guard is dropped.
 */
package com.galvilor.core.download;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// lets a caller wait for the value that another thread fires for a key
public class GuardedObject<T> {

    private static final Map<Object, GuardedObject> guards = new ConcurrentHashMap<>();

    private final Object key;
    private boolean fired;
    private T value;

    private GuardedObject(Object key) {
        this.key = key;
    }

    public static <T> GuardedObject<T> create(Object key) {
        GuardedObject<T> guard = new GuardedObject<>(key);
        guards.put(key, guard);
        return guard;
    }

    public static void fireEvent(Object key, Object value) {
        GuardedObject guard = guards.get(key);
        if (guard != null) {
            guard.fire(value);
        }
    }

    @SuppressWarnings("unchecked")
    private synchronized void fire(Object value) {
        this.value = (T) value;
        fired = true;
        notifyAll();
    }

    public synchronized T get(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            long left = timeoutMs;
            while (!fired && left > 0) {
                wait(left);
                // The remaining wait is recomputed from the deadline, because wait can return
                // early.
                left = deadline - System.currentTimeMillis();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            // Removes only this guard, so a newer one for the same key stays registered.
            guards.remove(key, this);
        }
        return value;
    }
}
