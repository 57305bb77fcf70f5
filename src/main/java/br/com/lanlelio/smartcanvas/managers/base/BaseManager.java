/*
 * Stores Serializable values under string keys, optionally behind a size- and age-limited Guava
 * cache, in front of one persistent backend: either plain SharedPreferences or
 * SecureStorageHelper. Values are saved as Gson JSON strings. A subclass chooses the layers by
 * calling initCache and one of initPreferences or initSecureStorage; with no layer set up, writes
 * do nothing and reads return the default. Writes and removals go to every enabled layer, while
 * reads go through the cache when there is one and load from storage on a miss. All public
 * operations synchronize on the manager instance.
 */
package br.com.lanlelio.smartcanvas.managers.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.SecureStorageHelper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public abstract class BaseManager {

    protected Context context;

    private Gson gson;

    /**
     * Null until initCache runs, and that null check is what isCacheEnabled reports; preferences
     * and secureStorage likewise decide which backend is live.
     */
    private Cache<String, Serializable> cache;
    private SharedPreferences preferences;
    private SecureStorageHelper secureStorage;

    protected BaseManager(Context context) {
        // Only the application context is kept, so a manager built from an Activity does not hold
        // on to that Activity.
        this.context = context.getApplicationContext();
        gson = new Gson();
    }

    protected boolean isCacheEnabled() {
        return cache != null;
    }

    protected boolean isPersistentStorageEnabled() {
        return secureStorage != null || preferences != null;
    }

    /**
     * For example, initCache(50, 10) keeps about 50 entries at most, evicting by size, and drops
     * each entry 10 minutes after it was last written, however often it is read.
     */
    protected void initCache(int cacheSize, long maxAgeInMinutes) {
        cache = CacheBuilder.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(maxAgeInMinutes, TimeUnit.MINUTES)
                .build();
    }

    public void clearCache() {
        if (isCacheEnabled()) {
            cache.cleanUp();
            cache.invalidateAll();
        }
    }

    /**
     * The two backends are exclusive: each init method nulls the other field, so the last one
     * called wins, and data written through the other backend is no longer read.
     */
    protected void initPreferences(String preferenceName) {
        secureStorage = null;
        preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
    }

    protected void initSecureStorage(String preferenceName, String secureKey) {
        secureStorage = new SecureStorageHelper(context, preferenceName, secureKey);
        preferences = null;
    }

    /**
     * True if any layer holds the key; getIfPresent does not trigger the storage loader, and an
     * expired cache entry falls through to the storage checks.
     */
    public synchronized boolean containsObject(String key) {
        return (cache != null && cache.getIfPresent(key) != null) ||
                (secureStorage != null && secureStorage.contains(key)) ||
                (preferences != null && preferences.contains(key));
    }

    public synchronized <T extends Serializable> void putObject(String key, T object) {
        if (isCacheEnabled()) {
            putObjectInCache(key, object);
        }
        if (isPersistentStorageEnabled()) {
            putObjectInPersistentStorage(key, object);
        }
    }

    /**
     * With a cache, a miss is loaded from storage and kept in the cache; without one, storage is
     * read directly. A null from either path, including a key absent everywhere, yields
     * defaultValue.
     */
    public synchronized <T extends Serializable> T getObject(String key, Class<T> clazz, T defaultValue) {
        T object;

        if (isCacheEnabled()) {
            object = this.getObjectFromCache(key, clazz, true);
        } else {
            object = this.getObjectFromPersistentStorage(key, clazz);
        }

        if (object == null) {
            object = defaultValue;
        }
        return object;
    }

    public synchronized <T extends Serializable> void removeObject(String key) {
        if (isCacheEnabled()) {
            removeObjectFromCache(key);
        }
        if (isPersistentStorageEnabled()) {
            removeObjectFromPersistentStorage(key);
        }
    }

    public synchronized void clearAll() {
        if (isCacheEnabled()) {
            removeAllObjectsInCache();
        }
        if (isPersistentStorageEnabled()) {
            removeAllObjectsInPersistentStorage();
        }
    }

    private synchronized <T extends Serializable> void putObjectInCache(String key, T object) {
        Log.i(getClass().getSimpleName(), "saveObjectOnCache: " + key);
        try {
            if (cache != null) {
                cache.put(key, object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized <T extends Serializable> void putObjectInPersistentStorage(String key, T object) {
        Log.i(getClass().getSimpleName(), "saveObjectOnPersistentStorage: " + key);
        // Values are stored as JSON text, so a read must pass a class Gson can rebuild them into;
        // commit writes the preference file synchronously before returning.
        String serializedObject = gson.toJson(object);
        if (secureStorage != null) {
            secureStorage.putString(key, serializedObject);
        } else if (preferences != null) {
            preferences.edit().putString(key, serializedObject).commit();
        }
    }

    private synchronized <T extends Serializable> T getObjectFromCache(final String key, final Class<T> clazz, boolean loadValue) {
        Log.i(getClass().getSimpleName(), "getObjectFromCache: " + key);
        T response = null;
        try {
            if (cache != null) {
                if (loadValue) {
                    // On a cache miss the value is loaded from persistent storage
                    response = (T) cache.get(key, new Callable<Serializable>() {
                        @Override
                        public Serializable call() throws Exception {
                            T object = getObjectFromPersistentStorage(key, clazz);
                            if (object == null) {
                                // Guava caches cannot hold null, so a missing value is signalled
                                // by throwing; cache.get wraps the exception in an
                                // ExecutionException, which the catch below prints, leaving
                                // response null.
                                throw new Exception("OBJECT_NOT_IN_CACHE");
                            }
                            return object;
                        }
                    });
                } else {
                    response = (T) cache.getIfPresent(key);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    private synchronized <T extends Serializable> T getObjectFromPersistentStorage(String key, Class<T> clazz) {
        Log.i(getClass().getSimpleName(), "getObjectFromPersistentStorage: " + key);
        String objectJson = null;
        if (secureStorage != null && secureStorage.contains(key)) {
            objectJson = secureStorage.getString(key);
        } else if (preferences != null && preferences.contains(key)) {
            objectJson = preferences.getString(key, "");
        }
        // When neither backend holds the key, objectJson stays null, and Gson returns null for it
        // rather than throwing.
        T object = gson.fromJson(objectJson, clazz);
        return object;
    }

    private synchronized <T extends Serializable> void removeObjectFromCache(String key) {
        Log.i(getClass().getSimpleName(), "removeObjectFromCache: " + key);
        try {
            if (cache != null) {
                cache.invalidate(key);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized <T extends Serializable> void removeObjectFromPersistentStorage(String key) {
        Log.i(getClass().getSimpleName(), "removeObjectFromPersistentStorage: " + key);
        if (secureStorage != null) {
            secureStorage.remove(key);
        } else if (preferences != null) {
            preferences.edit().remove(key).commit();
        }
    }

    private void removeAllObjectsInCache() {
        Log.i(getClass().getSimpleName(), "removeAllObjectsInCache");
        try {
            if (cache != null) {
                cache.invalidateAll();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeAllObjectsInPersistentStorage() {
        Log.i(getClass().getSimpleName(), "removeAllObjectsInPersistentStorage");
        if (secureStorage != null) {
            secureStorage.clear();
        } else if (preferences != null) {
            // Removes every key in the named preference file, including any written by other code
            // that uses the same file name.
            preferences.edit().clear().commit();
        }
    }

}
