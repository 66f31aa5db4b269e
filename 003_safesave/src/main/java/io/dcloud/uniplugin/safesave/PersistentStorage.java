/*
 * Stores encrypted strings as files in one directory, which the constructor picks in this order:
 * the public Downloads folder, then public Documents, then the app's external files folder, each
 * with a "65536_0" subfolder. saveData encrypts text through EncryptionManager and writes it as
 * UTF-8, and loadData reads the bytes back and decrypts them. Every file name goes through
 * resolveFile first, so reads, writes, deletes and existence checks stay inside the chosen
 * directory. No method other than the constructor assigns dataDir.
 */
package io.dcloud.uniplugin.safesave;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 持久化存储管理类
 * 负责将加密数据存储到外部存储，实现卸载后持久保存
 */
public class PersistentStorage {
    private static final String TAG = "PersistentStorage";

    private Context context = null;

    /**
     * Directory that holds every data file; assigned only in the constructor, yet each public
     * method still checks it for null before use.
     */
    private File dataDir;

    /**
     * Built with the same context; saveData and loadData pass all file content through it.
     */
    private final EncryptionManager encryptionManager;

    /**
     * Errors while probing the public folders are printed and swallowed so the private fallback
     * can still run; only EncryptionManager construction can make this constructor throw.
     */
    public PersistentStorage(Context context) throws Exception {
        this.context = context;
        boolean usePublicDir = false;

        // 首先尝试使用公共Downloads目录
        try {
            File publicDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (publicDownloadsDir != null && publicDownloadsDir.exists()) {
                // dataDir is assigned before creation is confirmed; if creation fails, a later
                // branch reassigns it.
                dataDir = new File(publicDownloadsDir, "65536_0");
                usePublicDir = ensureDirectoryExists(dataDir, "公共Downloads目录");
            }

            // 如果Downloads目录不可用，尝试使用Documents目录
            if (!usePublicDir) {
                File publicDocumentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                if (publicDocumentsDir != null && publicDocumentsDir.exists()) {
                    dataDir = new File(publicDocumentsDir, "65536_0");
                    usePublicDir = ensureDirectoryExists(dataDir, "公共Documents目录");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 如果公共目录不可用，则使用应用私有目录
        if (!usePublicDir) {
            // Reached when neither public folder exists or could be created; dataDir is set here
            // even if mkdirs fails, so the error shows up on a later write rather than during
            // construction.
            File alternativeDir = new File(context.getExternalFilesDir(null), "65536_0");
            ensureDirectoryExists(alternativeDir, "应用私有目录");
            dataDir = alternativeDir;
            Log.w(TAG, "警告: 使用应用私有目录 (卸载后会删除): " + dataDir.getAbsolutePath());
        }

        // 初始化加密管理器
        encryptionManager = new EncryptionManager(context);
    }

    /**
     * 确保目录存在，如果不存在则创建
     */
    private boolean ensureDirectoryExists(File directory, String dirType) {
        // An existing path counts as success at once; otherwise the result is exactly what mkdirs
        // reports.
        if (directory.exists()) {
            Log.d(TAG, dirType + "已存在: " + directory.getAbsolutePath());
            return true;
        }

        // 尝试创建目录
        boolean created = directory.mkdirs();
        if (created) {
            Log.d(TAG, dirType + "创建成功: " + directory.getAbsolutePath());
        } else {
            Log.e(TAG, dirType + "创建失败: " + directory.getAbsolutePath());
        }
        return created;
    }

    /**
     * 解析存储目录下的文件，确保其位于存储目录内
     */
    private File resolveFile(String fileName) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links before the prefix test. With
        // dataDir /sdcard/Download/65536_0, the name "../x" resolves to /sdcard/Download/x and is
        // rejected; the trailing separator also rejects a sibling such as
        // /sdcard/Download/65536_0x/a.
        File file = new File(dataDir, fileName);
        String basePath = dataDir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return file;
    }

    /**
     * 保存加密数据到文件
     * @param fileName 文件名
     * @param data 要保存的数据
     * @return 是否保存成功
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public boolean saveData(String fileName, String data) throws Exception {
        // A missing directory returns false, but an invalid name or an encryption error is thrown
        // instead.
        if (dataDir == null) {
            Log.d(TAG, "存储目录未初始化");
            return false;
        }

        File file = resolveFile(fileName);

        String encryptedData = encryptionManager.encrypt(data);

        // Replaces any existing file of the same name; only write errors are turned into false
        // here.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(encryptedData.getBytes(StandardCharsets.UTF_8));
            Log.d(TAG, "数据已保存到: " + file.getAbsolutePath());
            return true;
        } catch (Exception e) {
            Log.e(TAG, "保存数据失败: " + e.getMessage());
            return false;
        }
    }

    /**
     * 从文件加载加密数据
     * @param fileName 文件名
     * @return 解密后的数据，文件不存在时返回null
     */
    public String loadData(String fileName) throws Exception {
        if (dataDir == null) {
            throw new IllegalStateException("存储目录未初始化");
        }

        File file = resolveFile(fileName);

        // An absent file is reported as null rather than as an error.
        if (!file.exists()) {
            Log.d(TAG, "文件不存在: " + file.getAbsolutePath());
            return null;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            // The buffer is sized from file.length() and decoded as UTF-8 to match the encoding
            // saveData writes.
            byte[] buffer = new byte[(int) file.length()];
            fis.read(buffer);
            String encryptedData = new String(buffer, StandardCharsets.UTF_8);

            // This check runs after the read, so on API levels below 26 an existing file still
            // fails; the catch below wraps this and every other failure in a plain Exception.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                throw new Exception("Android版本低于26，请使用loadDataWithoutDecryption方法");
            }

            return encryptionManager.decrypt(encryptedData);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * 删除本地存储的数据
     * @param fileName 文件名
     * @return 是否删除成功
     */
    public boolean removeData(String fileName) {
        // With no directory there is nothing to delete, so success is reported.
        if (dataDir == null) {
            return true;
        }

        File file;
        try {
            file = resolveFile(fileName);
        } catch (IOException e) {
            Log.e(TAG, "删除数据失败: " + e.getMessage());
            return false;
        }
        // File.delete returns false for a missing file, so removing a key that was never saved
        // reports failure.
        return file.delete();
    }

    /**
     * 检查数据文件是否存在
     * @param fileName 文件名
     * @return 文件是否存在
     */
    public boolean hasData(String fileName) {
        if (dataDir == null) {
            return false;
        }

        File file;
        try {
            // An invalid name is logged and treated as absent.
            file = resolveFile(fileName);
        } catch (IOException e) {
            Log.e(TAG, "检查数据失败: " + e.getMessage());
            return false;
        }
        return file.exists();
    }

    /**
     * 获取存储目录路径
     * @return 存储目录的绝对路径
     */
    public String getDataDirectoryPath() {
        return dataDir != null ? dataDir.getAbsolutePath() : null;
    }

    /**
     * 检查是否使用的是持久化存储
     * @return 是否使用外部公共存储
     */
    public boolean isUsingPersistentStorage() {
        // Decides by path prefix alone: true when dataDir starts with the current public Downloads
        // or Documents path, so the private fallback yields false.
        if (dataDir == null) {
            return false;
        }
        String path = dataDir.getAbsolutePath();
        // 检查路径是否包含公共Downloads或Documents目录
        String downloadsPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        String documentsPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        return path.startsWith(downloadsPath) || path.startsWith(documentsPath);
    }
}
