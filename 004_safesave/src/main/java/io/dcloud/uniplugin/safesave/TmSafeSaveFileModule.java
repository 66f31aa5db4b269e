/*
 * Exposes three JavaScript methods to the uni-app page: a storage-permission flow that reports
 * code 1 or 0, saving a key/value pair, and reading a value back. Saving writes the value to
 * SecureStorageManager and, encrypted, to a file through a PersistentStorage created lazily on
 * first use and then kept in a field. Reading consults only the file copy and, on success, writes
 * the value back into SecureStorageManager. The permission helpers pick a route by Android API
 * level and answer through a PermissionCallback, at once or, when the user is asked, once the host
 * hands back the settings screen's or the dialog's result.
 */
package io.dcloud.uniplugin.safesave;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class TmSafeSaveFileModule extends UniModule {

    String TAG = "Tm-TmSafeSaveFileModule";
    private static final int STORAGE_PERMISSION_REQUEST_CODE = 100;
    private PermissionCallback permissionCallback;
    // 持久化存储管理器
    private PersistentStorage persistentStorage;

    /**
     * 检查并请求存储权限
     *
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void checkStoragePermission(final UniJSCallback callback) {
        // Maps the flow to code 1 with "success" or code 0 with "permission denied"; the callback
        // runs at once or after the user answers, depending on the route taken.
        requestStoragePermission(new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                // 权限请求成功
                JSONObject res = new JSONObject();
                res.put("code", 1);
                res.put("msg", "success");
                callback.invoke(res);
            }

            @Override
            public void onPermissionDenied() {
                // 权限请求失败
                JSONObject res = new JSONObject();
                res.put("code", 0);
                res.put("msg", "permission denied");
                callback.invoke(res);
            }
        });
    }

    /**
     * 保存文件
     *
     * @param options  选项
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void saveSafeFile(JSONObject options, final UniJSCallback callback) {

        JSONObject res = new JSONObject();
        // Both key and value must be present; a value present as null is saved as an empty string.
        if (options == null || !options.containsKey("key")) {

            res.put("code", 0);
            res.put("msg", " key is required");
            callback.invoke(res);
        } else if (options == null || !options.containsKey("value")) {

            res.put("code", 0);
            res.put("msg", " value is required");
            callback.invoke(res);
        } else {
            String key = options.getString("key");
            String value = options.getString("value");
            if (value == null) {
                value = "";
            }
            boolean isSave = saveData(key, value);

            // code is 1 only when the external file write succeeded, yet msg reads "data saved"
            // either way, so callers must check code.
            res.put("code", isSave ? 1 : 0);
            res.put("msg", "data saved");
            callback.invoke(res);
        }
    }

    /**
     * 获取文件内容
     *
     * @param options  选项
     * @param callback 回调
     */
    @UniJSMethod(uiThread = true)
    public void getSafeFile(JSONObject options, final UniJSCallback callback) {

        JSONObject res = new JSONObject();
        if (options == null || !options.containsKey("key")) {

            res.put("code", 0);
            res.put("msg", " key is required");
            callback.invoke(res);
        } else {

            String key = options.getString("key");
            // 从持久化存储中加载数据
            loadFromFileStorage(key, callback); 
        }


    }

    /**
     * Receives the outcome of requestStoragePermission.
     */
    private interface PermissionCallback {
        void onPermissionGranted();

        void onPermissionDenied();
    }

    /**
     * 检查存储权限
     *
     * @return 是否有权限
     */
    private boolean hasStoragePermission() {
        // From API 30 all-files access is read; below API 30 both branches check
        // WRITE_EXTERNAL_STORAGE alone.
        Context context = mUniSDKInstance.getContext();
        // Android 11 (API 30)及以上使用MANAGE_APP_ALL_FILES_ACCESS_PERMISSION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        // Android 10 (API 29)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        // Android 9.0及以下 (API 28及以下)
        else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 请求存储权限
     *
     * @param callback 权限请求回调
     */
    private void requestStoragePermission(PermissionCallback callback) {
        // A settings screen or dialog keeps the callback in permissionCallback until the host
        // hands back its result.
        Context context = mUniSDKInstance.getContext();
        // 如果已有权限，直接回调成功
        if (hasStoragePermission()) {
            callback.onPermissionGranted();
            return;
        }

        // Android 13 (API 33)及以上 - 请求管理所有文件的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                // 尝试请求管理所有文件的权限
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                if (context instanceof Activity && intent.resolveActivity(context.getPackageManager()) != null) {
                    ((Activity) context).startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
                    // 结果在onActivityResult中检查
                    permissionCallback = callback;
                } else {
                    // 如果无法请求高级权限，回退到基础权限
                    requestLegacyStoragePermission(callback);
                }
            } catch (Exception e) {
                // Any failure building or launching the intent falls back to the legacy request,
                // so the callback still gets an answer.
                UniLogUtils.e(TAG, "请求存储权限失败: " + e.getMessage());
                // 回退到基础权限
                requestLegacyStoragePermission(callback);
            }
        }
        // Android 10-12 (API 29-32)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                // 请求管理所有文件权限
                Intent intent = new Intent("android.settings.MANAGE_EXTERNAL_STORAGE");
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                if (context instanceof Activity && intent.resolveActivity(context.getPackageManager()) != null) {
                    ((Activity) context).startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
                    // 结果在onActivityResult中检查
                    permissionCallback = callback;
                } else {
                    // 如果无法请求高级权限，回退到基础权限
                    requestLegacyStoragePermission(callback);
                }
            } catch (Exception e) {
                UniLogUtils.e(TAG, "请求存储权限失败: " + e.getMessage());
                // 回退到基础权限
                requestLegacyStoragePermission(callback);
            }
        }
        // 兼容旧版本 (API 28及以下)
        else {
            requestLegacyStoragePermission(callback);
        }
    }

    /**
     * 请求旧版本存储权限
     *
     * @param callback 权限请求回调
     */
    private void requestLegacyStoragePermission(PermissionCallback callback) {
        Context context = mUniSDKInstance.getContext();
        // Write access already granted reports success at once; otherwise only an Activity can
        // show the system dialog, and any other context is reported as denied without asking.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 需要Activity来请求权限
            if (context instanceof Activity) {
                permissionCallback = callback;
                // Asks for read and write, but the check after the answer looks only at write.
                ActivityCompat.requestPermissions(
                        (Activity) context,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                        STORAGE_PERMISSION_REQUEST_CODE
                );
                // 结果在onRequestPermissionsResult中检查
            } else {
                callback.onPermissionDenied();
            }
        } else {
            callback.onPermissionGranted();
        }
    }

    /**
     * 检查权限状态
     *
     * @param context  上下文
     * @param callback 权限回调
     */
    private void checkPermissionStatus(Context context, PermissionCallback callback) {
        // Runs after the user has answered the dialog; the grant is read 500 ms later.
        new Handler().postDelayed(() -> {
            // new Handler() binds to the calling thread's Looper, so this needs a thread that has
            // one, such as the UI thread.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                callback.onPermissionGranted();
            } else {
                callback.onPermissionDenied();
            }
        }, 500);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The all-files-access settings screen has closed; the access itself is read again.
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && permissionCallback != null) {
            PermissionCallback callback = permissionCallback;
            permissionCallback = null;
            if (hasStoragePermission()) {
                callback.onPermissionGranted();
            } else {
                callback.onPermissionDenied();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == STORAGE_PERMISSION_REQUEST_CODE && permissionCallback != null) {
            PermissionCallback callback = permissionCallback;
            permissionCallback = null;
            checkPermissionStatus(mUniSDKInstance.getContext(), callback);
        }
    }

    /**
     * 初始化持久化存储器
     */
    private void initPersistentStorage() {
        // Builds the storage once and keeps it; if the constructor throws, the field stays null,
        // the error is logged and the next call tries again.
        if (persistentStorage == null) {
            try {
                persistentStorage = new PersistentStorage(mUniSDKInstance.getContext());
            } catch (Exception e) {
                UniLogUtils.e(TAG, "初始化持久化存储失败: " + e.getMessage());
            }
        }
    }

    /**
     * 保存数据
     *
     * @param key   键
     * @param value 值
     * @return 是否保存成功
     */
    public boolean saveData(String key, String value) {
        // The internal copy is written first, so it remains even when the external write returns
        // false or PersistentStorage cannot be created; any exception from either store is logged
        // and becomes false.
        try {
            // 保存到应用内部存储
            SecureStorageManager.getInstance(mUniSDKInstance.getContext()).saveEncryptedData(key, value);
            initPersistentStorage();
            // 保存到外部持久化存储
            if (persistentStorage == null) {
                return false;
            }
            UniLogUtils.d(TAG, "数据已保存到外部存储: " + key);
            return persistentStorage.saveData(key, value);
        } catch (Exception e) {
            UniLogUtils.e(TAG, "保存数据失败: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 从文件存储加载数据
     *
     * @param key      键
     * @param callback 回调
     */
    private void loadFromFileStorage(String key, UniJSCallback callback) {

        // When PersistentStorage could not be created, the callback gets code 0.
        JSONObject res = new JSONObject();
        // 初始化持久化存储
        initPersistentStorage();
        // 从外部持久化存储读取
        if (persistentStorage != null) {
            try {
                String data = persistentStorage.loadData(key);
                if (data != null) {
                    UniLogUtils.d(TAG, "从外部存储加载数据: " + key);
                    
                    // 保存到应用内部存储
                    SecureStorageManager.getInstance(mUniSDKInstance.getContext()).saveEncryptedData(key, data);
                    
                    res.put("code", 1);
                    res.put("data", data);
                    res.put("msg", "success");
                    callback.invoke(res);
                } else {
                    // 外部存储中没有数据
                    res.put("code", 0);
                    res.put("msg", "data not found");
                    callback.invoke(res);
                }
            } catch (Exception e) {
                // Reached when loadData throws, for example for a null key, since File rejects a
                // null child name, or when SecureStorageManager fails after a successful read.
                UniLogUtils.e(TAG, "从外部存储读取数据失败: " + e.getMessage());
                res.put("code", 0);
                res.put("msg", "读取数据失败");
                callback.invoke(res);
            }
        } else {
            res.put("code", 0);
            res.put("msg", "读取数据失败");
            callback.invoke(res);
        }
    }

    /**
     * Variant without a callback: from API 29 it opens the all-files settings screen only when
     * primary external storage is not emulated, and below API 29 it requests read and write when
     * write is missing; no result is reported, and launch errors are only logged.
     */
    private void requestStoragePermission() {
        Context context = mUniSDKInstance.getContext();
        // Android 13 (API 33)及以上 - 请求管理所有文件的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // 仅当外部存储不是模拟存储时才请求
            if (!Environment.isExternalStorageEmulated()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    ((Activity) mUniSDKInstance).startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
                } catch (Exception e) {
                    UniLogUtils.e(TAG, "请求存储权限失败: " + e.getMessage());
                }
            }
        }
        // Android 10-12 (API 29-32)
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageEmulated()) {
                try {
                    Intent intent = new Intent("android.settings.MANAGE_EXTERNAL_STORAGE");
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    ((Activity) mUniSDKInstance).startActivityForResult(intent, STORAGE_PERMISSION_REQUEST_CODE);
                } catch (Exception e) {
                    UniLogUtils.e(TAG, "请求存储权限失败: " + e.getMessage());
                }
            }
        }
        // 兼容旧版本 (API 28及以下)
        else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions((Activity) mUniSDKInstance, 
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 
                    STORAGE_PERMISSION_REQUEST_CODE);
            }
        }
    }

}
