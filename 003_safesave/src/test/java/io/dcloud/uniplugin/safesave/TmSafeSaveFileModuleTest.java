/*
 * Tests the safe-save module's save, read and delete calls, with the bare application as context
 * and enablePostUninstallDeletion both off and on. They also cover its refusal of incomplete input
 * and its answer when its storage cannot be set up. Each check reads the latest payload, so every
 * call must answer before the next one is made.
 */
package io.dcloud.uniplugin.safesave;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

import io.dcloud.feature.uniapp.common.UniSDKHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TmSafeSaveFileModuleTest {
    private final UniSDKHost host = new UniSDKHost(RuntimeEnvironment.getApplication(), false);
    private final TmSafeSaveFileModule module = host.load(new TmSafeSaveFileModule());

    private JSONObject last() {
        // The last payload is the answer to the most recent call.
        return (JSONObject) host.payloads.get(host.payloads.size() - 1);
    }

    @Test
    public void savesReadsAndDeletesWithEitherFlag() throws Exception {
        // The same sequence runs once per flag value, and the key is reused, so each round must
        // end with the key deleted.
        for (String flag : new String[]{"false", "true"}) {
            host.call(module, "saveSafeFile", "{\"key\":\"k\",\"value\":\"v\",\"enablePostUninstallDeletion\":" + flag + "}");
            assertEquals("保存成功", last().getString("msg"));
            host.call(module, "getSafeFile", "{\"key\":\"k\",\"enablePostUninstallDeletion\":" + flag + "}");
            assertEquals("v", last().getString("data"));
            host.call(module, "delSafeFile", "{\"key\":\"k\",\"enablePostUninstallDeletion\":" + flag + "}");
            assertEquals("success", last().getString("msg"));
            host.call(module, "getSafeFile", "{\"key\":\"k\",\"enablePostUninstallDeletion\":" + flag + "}");
            // After deletion, a read answers with code 0 instead of data.
            assertEquals(0, (int) last().getInteger("code"));
        }
    }

    @Test
    public void missingKeyOrValueIsRefused() throws Exception {
        host.call(module, "saveSafeFile", "{\"value\":\"v\"}");
        assertEquals(" key is required", last().getString("msg"));
        host.call(module, "saveSafeFile", "{\"key\":\"k\"}");
        assertEquals(" value is required", last().getString("msg"));
    }

    @Test
    public void saveAnswersWhenPublicStorageCannotStart() throws Exception {
        // A folder in place of the key file makes the storage's construction fail.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "safesave.key").mkdirs();
        host.call(module, "saveSafeFile", "{\"key\":\"k\",\"value\":\"v\",\"enablePostUninstallDeletion\":true}");
        // Exactly one payload with code 0 shows that the failure is answered once.
        assertEquals(1, host.payloads.size());
        assertEquals(0, (int) last().getInteger("code"));
    }
}
