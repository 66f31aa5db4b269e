/*
 * Gives uni-app JavaScript save, read and delete of string values by key; each method replies
 * through the callback with a JSON object holding code 1 on success or 0 on failure, plus msg. The
 * "enablePostUninstallDeletion" option picks the backend: when it is absent or false,
 * SecureStorageManager is used, and when it is true, a lazily created PersistentStorage on
 * external storage is used. Reads from the external backend copy the value into
 * SecureStorageManager. External deletes also clear that entry.
 */
package io.dcloud.uniplugin.safesave;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class TmSafeSaveFileModule extends UniModule {

    String TAG = "Tm-TmSafeSaveFileModule";
    /**
     * Stays null until initPersistentStorage succeeds; while it is null, external-backend calls
     * reply with a failure.
     */
    private PersistentStorage persistentStorage;

    /**
     * Builds the instance once; a failed attempt is logged and tried again on the next call
     * because the field stays null.
     */
    private void initPersistentStorage() {
        if (persistentStorage == null) {
            try {
                persistentStorage = new PersistentStorage(mUniSDKInstance.getContext());
            } catch (Exception e) {
                UniLogUtils.e(this.TAG, "初始化持久化存储失败: " + e.getMessage());
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void saveSafeFile(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        // The key is checked before the value, so a call missing both reports only the key.
        if (options == null || !options.containsKey("key")) {
            res.put("code", 0);

            res.put("msg", " key is required");

            callback.invoke(res);
            return;
        }
        if (options == null || !options.containsKey("value")) {
            res.put("code", 0);

            res.put("msg", " value is required");

            callback.invoke(res);
            return;
        }
        String key = options.getString("key");
        String value = options.getString("value");
        // Read as a Boolean wrapper so a missing option comes back null and is then defaulted to
        // false.
        Boolean enablePostUninstallDeletion = options.getBoolean("enablePostUninstallDeletion");
        if (enablePostUninstallDeletion == null) {
            enablePostUninstallDeletion = false;
        }

        try {
            // The default backend reports success whenever saveEncryptedData returns without
            // throwing; any exception it raises reaches the catch below.
            if (!enablePostUninstallDeletion) {
                SecureStorageManager.getInstance(mUniSDKInstance.getContext()).saveEncryptedData(key, value);
                res.put("code", 1);
                res.put("msg", "保存成功");
                callback.invoke(res);
                return;
            }
            // Created only on this path, so a default-backend save never touches external storage.
            initPersistentStorage();
            if (persistentStorage != null) {
                UniLogUtils.d(TAG, "数据已保存到外部存储: " + key);
                // saveData is annotated for API 26 and above, so older devices get a failure reply
                // instead of the call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (persistentStorage.saveData(key, value)) {
                        res.put("code", 1);
                        res.put("msg", "保存成功");
                        callback.invoke(res);
                    } else {
                        res.put("code", 0);
                        res.put("msg", "保存失败");
                        callback.invoke(res);
                    }
                } else {
                    res.put("code", 0);
                    res.put("msg", "版本太低无法保存");
                    callback.invoke(res);
                }
            } else {
                res.put("code", 0);
                res.put("msg", "保存失败");
                callback.invoke(res);
            }

        } catch (Exception e) {
            // Any exception, including an invalid file name rejected by PersistentStorage, becomes
            // code 0 with the exception message as msg.
            UniLogUtils.e(TAG, "保存数据失败: " + e.getMessage());
            res.put("code", 0);
            res.put("msg", e.getMessage());
            callback.invoke(res);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getSafeFile(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        if (options == null || !options.containsKey("key")) {
            res.put("code", 0);

            res.put("msg", " key is required");

            callback.invoke(res);
            return;
        }
        String key = options.getString("key");
        Boolean enablePostUninstallDeletion = options.getBoolean("enablePostUninstallDeletion");
        if (enablePostUninstallDeletion == null) {
            enablePostUninstallDeletion = false;
        }
        // The read path creates PersistentStorage before checking the flag, so the external
        // directory is set up even for default-backend reads.
        this.initPersistentStorage();
        try {
            if (!enablePostUninstallDeletion) {
                String data = SecureStorageManager.getInstance(mUniSDKInstance.getContext())
                        .getEncryptedData(key);
                // A null or empty value is reported as a read failure, so a stored empty string
                // looks the same as a missing key.
                if (data != null && !data.isEmpty() && !data.equals("")) {
                    res.put("code", 1);
                    res.put("data", data);
                    res.put("msg", "success");
                } else {
                    res.put("code", 0);
                    res.put("msg", "读取失败");
                }
                callback.invoke(res);
                return;
            }
            if (persistentStorage != null) {
                // loadData returns null for a missing file, which becomes code 0; decryption
                // errors and API-level errors are thrown and handled below.
                String data = persistentStorage.loadData(key);
                if (data != null) {
                    UniLogUtils.d(TAG, "从外部存储加载数据: " + key);
                    // Copies the loaded value into SecureStorageManager under the same key, so a
                    // later default-backend read of that key finds it.
                    SecureStorageManager.getInstance(mUniSDKInstance.getContext()).saveEncryptedData(key, data);
                    res.put("code", 1);
                    res.put("data", data);
                    res.put("msg", "success");

                    callback.invoke(res);
                } else {

                    res.put("code", 0);
                    res.put("msg", "读取失败");
                    callback.invoke(res);
                }
            } else {
                res.put("code", 0);
                res.put("msg", "读取失败");
                callback.invoke(res);
            }
        } catch (Exception e) {
            UniLogUtils.e(TAG, "从外部存储读取数据失败: " + e.getMessage());

            res.put("code", 0);
            res.put("msg", e.getMessage());
            // The reply carries the exception's stack trace array alongside msg.
            res.put("trace", e.getStackTrace());
            callback.invoke(res);
        }

    }


    @UniJSMethod(uiThread = true)
    public void delSafeFile(JSONObject options, UniJSCallback callback) {
        JSONObject res = new JSONObject();
        if (options == null || !options.containsKey("key")) {
            res.put("code", 0);

            res.put("msg", " key is required");

            callback.invoke(res);
            return;
        }
        String key = options.getString("key");
        // As with reads, external storage is set up before the flag is checked.
        this.initPersistentStorage();
        Boolean enablePostUninstallDeletion = options.getBoolean("enablePostUninstallDeletion");
        if (enablePostUninstallDeletion == null) {
            enablePostUninstallDeletion = false;
        }

        try {
            if (!enablePostUninstallDeletion) {
                // Success is reported without checking whether the key existed.
                SecureStorageManager.getInstance(mUniSDKInstance.getContext())
                        .deleteData(key);

                res.put("code", 1);
                res.put("msg", "success");
                callback.invoke(res);
                return;
            }
            if (persistentStorage != null) {
                // The file is removed first; if that fails, including when no file exists for the
                // key, the reply is code 0 and the SecureStorageManager entry is left in place.
                boolean isDeleted = persistentStorage.removeData(key);
                if (isDeleted) {
                    UniLogUtils.d(TAG, "从外部存储删除成功");
                } else {
                    res.put("code", 0);
                    res.put("msg", "删除失败");
                    callback.invoke(res);
                    return;
                }
                // Reached only after the file is deleted; clears the same key from
                // SecureStorageManager, matching the copy that getSafeFile makes.
                SecureStorageManager.getInstance(mUniSDKInstance.getContext())
                        .deleteData(key);

                res.put("code", 1);
                res.put("msg", "success");
                callback.invoke(res);
            } else {
                res.put("code", 0);
                res.put("msg", "删除失败");
                callback.invoke(res);
            }
        } catch (Exception e) {
            UniLogUtils.e(TAG, "从外部存储删除数据失败" + e.getMessage());

            res.put("code", 0);
            res.put("msg", e.getMessage());
            res.put("trace", e.getStackTrace());
            callback.invoke(res);
        }

    }
}
