/*
 * Keeps a shared list of Lifecycle objects, unique by key, and forwards each lifecycle call to all
 * of them. pauseAll and resumeAll run the calls on the caller's thread and return when they
 * finish. startAll, stopAll, destroyAll, releaseAll and refreshAll each start a new thread and
 * return at once, so two such calls made back to back can overlap and have no set order between
 * them. Each listener's call is wrapped separately, so an exception from one is printed and the
 * rest still run.
 */
package com.tellabex.rgbwcontroller.lifecycle;

import com.tellabex.rgbwcontroller.h.KeyValidator;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Fans each lifecycle call out to every registered object. The list is static, so all callers
 * share one set of registrations; each fan-out walks a snapshot of it, so a registration made
 * meanwhile, on any thread, takes effect from the next call.
 */
public class LifecycleManager {

    /**
     * CopyOnWriteArrayList lets register and unregister change the list while a fan-out thread is
     * iterating, without a ConcurrentModificationException.
     */
    private static List<Lifecycle> listeners = new CopyOnWriteArrayList<>();

    private LifecycleManager() {
    }

    public static void clear() {
        listeners.clear();
    }

    private static volatile LifecycleManager instance;

    /**
     * Double-checked locking: the volatile field and the second null check inside the lock make
     * concurrent first calls share one instance.
     */
    public static LifecycleManager getInstance() {
        if (null == instance) {
            synchronized (LifecycleManager.class) {
                if (null == instance) {
                    instance = new LifecycleManager();
                }
            }
        }
        return instance;
    }

    public void pauseAll() {
        // With no listeners, no thread is started and nothing happens.
        if (!listeners.isEmpty()) {
            for (Lifecycle f : listeners) {
                try {
                    f.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void resumeAll() {
        if (!listeners.isEmpty()) {
            for (Lifecycle f : listeners) {
                try {
                    f.resume();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void startAll() {
        if (!listeners.isEmpty()) {
            // The caller does not wait for this thread, and no completion signal is given, so code
            // that needs every start to have finished cannot rely on startAll having returned.
            new Thread(() -> {
                for (Lifecycle f : listeners) {
                    try {
                        f.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void stopAll() {
        if (!listeners.isEmpty()) {
            new Thread(() -> {
                for (Lifecycle f : listeners) {
                    try {
                        f.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void destroyAll() {
        if (!listeners.isEmpty()) {
            new Thread(() -> {
                for (Lifecycle f : listeners) {
                    try {
                        f.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void releaseAll() {
        if (!listeners.isEmpty()) {
            new Thread(() -> {
                for (Lifecycle f : listeners) {
                    try {
                        f.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void refreshAll() {
        if (!listeners.isEmpty()) {
            new Thread(() -> {
                for (Lifecycle f : listeners) {
                    try {
                        f.refresh();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    public void register(Lifecycle lifecycle) {
        // A null object, or one whose key KeyValidator rejects, is ignored.
        if (null != lifecycle && KeyValidator.isValid(lifecycle.getKey())) {
            boolean registered = false;
            if (!listeners.isEmpty()) {
                for (Lifecycle f : listeners) {
                    // Duplicates are judged by key alone, so a second object with an
                    // already-registered key is silently not added, even if it is a different
                    // instance.
                    if (lifecycle.getKey().equals(f.getKey())) {
                        registered = true;
                        break;
                    }
                }
            }

            if (!registered) {
                listeners.add(lifecycle);
            }
        }
    }

    public void unregister(Lifecycle lifecycle) {
        // Removal matches by key rather than by instance, so any registered object that shares the
        // key is removed.
        if (null != lifecycle && KeyValidator.isValid(lifecycle.getKey()) && !listeners.isEmpty()) {
            Iterator<Lifecycle> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                Lifecycle f = iterator.next();
                if (lifecycle.getKey().equals(f.getKey())) {
                    // The copy-on-write iterator does not support remove, so the element is
                    // removed from the list itself, while the loop keeps walking its unchanged
                    // snapshot.
                    listeners.remove(f);
                }
            }
        }
    }

}
