/*
 * Wraps one private SharedPreferences file and an EncryptionManager, so callers store, read and
 * remove strings by key while only ciphertext is written. Callers get an instance from
 * getInstance, which holds one instance and replaces it for another application context.
 */
package io.dcloud.uniplugin.safesave;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 安全存储管理器
 * Keeps values encrypted in the app's private SharedPreferences; they go with the app on
 * uninstall. One instance per application.
 */
public class SecureStorageManager {
    private static final String PREFS_NAME = "safesave_secure_storage";
    /**
     * Replaced whenever a call comes with a different application context.
     */
    private static SecureStorageManager instance;

    private final Context appContext;
    private final SharedPreferences preferences;
    private final EncryptionManager encryptionManager;

    private SecureStorageManager(Context appContext) throws Exception {
        this.appContext = appContext;
        this.preferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.encryptionManager = new EncryptionManager(appContext);
    }

    public static synchronized SecureStorageManager getInstance(Context context) throws Exception {
        Context appContext = context.getApplicationContext();
        // The comparison is by identity, so only the same application context object reuses the
        // instance.
        if (instance == null || instance.appContext != appContext) {
            instance = new SecureStorageManager(appContext);
        }
        return instance;
    }

    public void saveEncryptedData(String key, String value) throws Exception {
        // apply writes to disk in the background, but a read through the same preferences sees the
        // new value at once.
        preferences.edit().putString(key, encryptionManager.encrypt(value)).apply();
    }

    /**
     * @return 解密后的值，key不存在时返回null
     */
    public String getEncryptedData(String key) throws Exception {
        String encrypted = preferences.getString(key, null);
        // A missing key gives null without touching the cipher; a stored value that fails to
        // decrypt throws.
        return encrypted == null ? null : encryptionManager.decrypt(encrypted);
    }

    public void deleteData(String key) {
        preferences.edit().remove(key).apply();
    }
}
