/*
 * Stores string values as encrypted files, one file per key, in a folder named "65536_0" that the
 * constructor picks once: public Downloads first, then public Documents, then the app-specific
 * external files folder. saveData encrypts with the EncryptionManager built at construction and
 * writes the result, loadData reads and decrypts it, and hasData only checks that the file exists.
 * Every key goes through resolveFile, which keeps file paths inside the chosen folder.
 */
package io.dcloud.uniplugin.safesave;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 持久化存储管理器
 * 用于在应用重装或清除数据后保留关键信息
 */
public class PersistentStorage {
    private static final String TAG = "PersistentStorage";
    
    // 加密管理器
    private final EncryptionManager encryptionManager;
    
    // 外部存储中的应用专属目录路径
    private File dataDir;
    private Context context = null;

    /**
     * 构造函数
     * @param context 应用上下文
     * @throws Exception 可能的异常
     */
    public PersistentStorage(Context context) throws Exception {
        this.context = context;
        // 目录是否已初始化
        boolean dirInitialized = false;
        
        // 检查外部存储是否可用
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 优先使用公共Downloads目录
            File publicDownloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // Downloads is used only if it already exists; dirInitialized stays false when the
            // subfolder cannot be created, so the Documents fallback runs next.
            if (publicDownloadDir != null && publicDownloadDir.exists()) {
                // 在公共Downloads目录下创建应用专属目录
                dataDir = new File(publicDownloadDir, "65536_0");
                dirInitialized = ensureDirectoryExists(dataDir, "公共Downloads目录");
            }
            
            // 如果Downloads目录无法使用，尝试使用Documents目录
            if (!dirInitialized) {
                File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (documentsDir != null && documentsDir.exists()) {
                    // 在公共Documents目录下创建应用专属目录
                    dataDir = new File(documentsDir, "65536_0");
                    dirInitialized = ensureDirectoryExists(dataDir, "公共Documents目录");
                }
            }
        } else {
            Log.e(TAG, "外部存储不可用或未挂载");
        }
        
        // 如果所有方法都失败，使用应用私有目录（卸载后会删除）
        if (!dirInitialized) {
            // Unlike the public branches, dataDir is assigned here even when creation fails, so
            // the constructor still succeeds and a missing folder shows up later as a failed
            // write.
            File dir = new File(context.getExternalFilesDir(null), "65536_0");
            ensureDirectoryExists(dir, "应用私有目录");
            dataDir = dir;
            Log.w(TAG, "警告: 使用应用私有目录 (卸载后会删除): " + dataDir.getAbsolutePath());
        }
        
        // 创建加密管理器实例
        this.encryptionManager = new EncryptionManager(context);
    }


    /**
     * 确保目录存在
     * @param directory 目录对象
     * @param dirType 目录类型名称
     * @return 目录是否可用
     */
    private boolean ensureDirectoryExists(File directory, String dirType) {
        // Returns true for an existing path or a successful mkdirs, which also creates missing
        // parents; false lets the caller try the next location.
        if (directory.exists()) {
            Log.d(TAG, dirType + "已存在: " + directory.getAbsolutePath());
            return true;
        } else {
            boolean created = directory.mkdirs();
            if (created) {
                Log.d(TAG, dirType + "创建成功: " + directory.getAbsolutePath());
                return true;
            } else {
                Log.e(TAG, dirType + "创建失败: " + directory.getAbsolutePath());
                return false;
            }
        }
    }

    /**
     * 根据键获取存储目录内的文件
     * @param key 键
     * @return 存储目录内的文件，若路径不在存储目录内则返回null
     * @throws IOException 路径解析失败
     */
    private File resolveFile(String key) throws IOException {
        // Both paths are canonicalised, so "..", "." and symlinks are resolved before the prefix
        // test. With dataDir /sdcard/Download/65536_0, key "a.txt" passes, "../x" becomes
        // /sdcard/Download/x and is rejected, and "" resolves to dataDir itself, which lacks the
        // trailing separator and is rejected too.
        File file = new File(dataDir, key);
        String basePath = dataDir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        // The appended separator stops a sibling such as "../65536_0_b/f" from passing a bare
        // prefix check.
        if (!targetPath.startsWith(basePath + File.separator)) {
            Log.e(TAG, "无效的键: " + key);
            return null;
        }
        return file;
    }

    /**
     * 保存数据到外部存储
     * @param key 键
     * @param value 值
     * @return 是否保存成功
     * @throws Exception 可能的异常
     */
    public boolean saveData(String key, String value) throws Exception {
        // An uninitialised folder or rejected key gives false; exceptions from resolveFile and
        // encrypt propagate, while write errors are caught below.
        if (dataDir == null) {
            Log.d(TAG, "存储目录未初始化");
            return false;
        }
        
        File file = resolveFile(key);
        if (file == null) {
            return false;
        }
        // 加密数据
        String encryptedValue = encryptionManager.encrypt(value);
        
        // Overwrites any existing file; a key such as "a/b" passes resolveFile but fails here when
        // folder a is missing, giving false.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(encryptedValue.getBytes(StandardCharsets.UTF_8));
            Log.d(TAG, "数据已保存到: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存数据失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 从外部存储读取数据
     * @param key 键
     * @return 数据值，如果不存在则返回null
     * @throws Exception 可能的异常
     */
    public String loadData(String key) throws Exception {
        // 检查存储目录是否已初始化
        if (dataDir == null) {
            throw new IllegalStateException("存储目录未初始化");
        }
        
        File file = resolveFile(key);
        if (file == null) {
            return null;
        }
        // 文件不存在时返回null
        if (!file.exists()) {
            Log.d(TAG, "文件不存在: " + file.getAbsolutePath());
            return null;
        }
        
        try (FileInputStream fis = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            fis.read(data);
            String encryptedValue = new String(data, StandardCharsets.UTF_8);
            // Android版本低于26时不进行解密
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Thrown inside the try, so the catch turns it into null: below API 26 stored data
                // is never returned, just as for a missing key.
                throw new Exception("Android版本低于26，请使用loadDataWithoutDecryption方法");
            }
            // 使用encryptionManager解密
            return encryptionManager.decrypt(encryptedValue);
        } catch (Exception e) {
            // Null therefore means a missing file, a rejected key or an unreadable or
            // undecryptable value.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 检查指定key的数据是否存在
     * @param key 键
     * @return 数据是否存在
     */
    public boolean hasData(String key) {
        // Does not decrypt, so an undecryptable file still counts as present.
        if (dataDir == null) {
            return false;
        }
        
        try {
            File file = resolveFile(key);
            return file != null && file.exists();
        } catch (IOException e) {
            Log.e(TAG, "检查数据失败: " + e.getMessage());
            return false;
        }
    }


    /**
     * 获取数据存储目录路径
     * @return 数据存储目录的绝对路径
     */
    public String getDataDirectoryPath() {
        return dataDir != null ? dataDir.getAbsolutePath() : null;
    }
    
    /**
     * 检查当前是否使用了持久化存储
     * @return 是否使用持久化存储
     */
    public boolean isUsingPersistentStorage() {
        if (dataDir == null) {
            return false;
        }
        // Tells which constructor branch was taken by prefix-matching the public Downloads and
        // Documents paths; the app-specific fallback matches neither.
        String path = dataDir.getAbsolutePath();
        String publicDownloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String publicDocumentsPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        return path.startsWith(publicDownloadPath) || path.startsWith(publicDocumentsPath);
    }
}
