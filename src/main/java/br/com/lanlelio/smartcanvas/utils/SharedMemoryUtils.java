/*
 * Stores Serializable values in an in-memory map under random keys and hands back
 * SharedMemoryEntry handles that later fetch or test the value. Values go either into a
 * process-wide instance created lazily, or into separate instances from createNew, which merge can
 * fold together. An entry keeps its instance only in a transient field; when that field is null,
 * including after the entry is deserialized, lookups go to the global instance.
 */
package br.com.lanlelio.smartcanvas.utils;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.lang3.RandomStringUtils;

public class SharedMemoryUtils implements Serializable {

    private static SharedMemoryUtils instance;

    private HashMap<String, Serializable> memory;

    public static class SharedMemoryEntry<T extends Serializable> implements Serializable {

        public final String key;
        private transient SharedMemoryUtils cache;

        public SharedMemoryEntry(String key) {
            this.key = key;
        }

        public static <T extends Serializable> SharedMemoryEntry storeGlobal(T value) {
            // The cache stays null, so each lookup resolves the global instance when it runs;
            // after clearGlobal, getValue returns null and exists returns false.
            return SharedMemoryUtils.getInstance().put(generateKey(), value).setCache(null);
        }

        public static <T extends Serializable> SharedMemoryEntry store(SharedMemoryUtils cache, T value) {
            return cache.put(generateKey(), value).setCache(cache);
        }

        public SharedMemoryUtils getCache() {
            return cache != null ? cache : getInstance();
        }

        public <T extends Serializable> SharedMemoryEntry setCache(SharedMemoryUtils cache) {
            this.cache = cache;
            return this;
        }

        public <T extends Serializable> T getValue() {
            return getCache().get(this);
        }

        public <T extends Serializable> boolean exists() {
            return getCache().contains(this);
        }

        public String getKey() {
            return key;
        }

    }

    private SharedMemoryUtils() {
        memory = new HashMap<>();
    }

    public static SharedMemoryUtils getInstance() {
        if (instance == null) {
            instance = new SharedMemoryUtils();
        }
        return instance;
    }

    public static SharedMemoryUtils createNew() {
        return new SharedMemoryUtils();
    }

    public static String generateKey() {
        //noinspection MagicNumber
        return RandomStringUtils.randomAlphanumeric(16);
    }

    public static void clearGlobal() {
        if (instance != null) {
            instance.clear();
        }
    }

    public HashMap<String, Serializable> getMemoryMap() {
        return memory;
    }

    /**
     * Entries from other overwrite same-keyed entries here, other itself is not modified, and a
     * null argument changes nothing. Returns this so calls can be chained.
     */
    public SharedMemoryUtils merge(SharedMemoryUtils other) {
        if (other != null) {
            HashMap<String, Serializable> otherMemory = other.getMemoryMap();
            for (String key : otherMemory.keySet()) {
                Serializable otherValue = otherMemory.get(key);
                this.memory.put(key, otherValue);
            }
        }
        return this;
    }

    public <T extends Serializable> SharedMemoryEntry put(String key, T value) {
        // The returned entry carries only the key; store and storeGlobal set its cache afterward.
        SharedMemoryEntry<T> memoryEntry = new SharedMemoryEntry<>(key);
        memory.put(key, value);
        return memoryEntry;
    }

    @SuppressWarnings("unchecked")
    public <T extends Serializable> T get(SharedMemoryEntry memoryEntry) {
        // The cast is unchecked: a caller that expects the wrong type gets ClassCastException
        // where it uses the value, and a missing key yields null.
        return (T) memory.get(memoryEntry.getKey());
    }

    public <T extends Serializable> boolean contains(SharedMemoryEntry<T> memoryEntry) {
        return memory.containsKey(memoryEntry.getKey());
    }

    public void clear() {
        memory.clear();
    }

}
