/*
 * Registers one FileBackupHelper under FILES_BACKUP_KEY with Android's backup framework, naming
 * the key file "safesave.key" in the app's files directory.
 */
package io.dcloud.uniplugin.safesave;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

public class BackupAgent extends BackupAgentHelper {
    private static final String FILES_BACKUP_KEY = "myfiles";

    @Override
    public void onCreate() {
        // 仅备份应用专属files目录（/data/data/包名/files/）中的密钥文件，不包含sharedPreferences目录
        FileBackupHelper helper = new FileBackupHelper(this, "safesave.key");
        addHelper(FILES_BACKUP_KEY, helper);
    }
}
