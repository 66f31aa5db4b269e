/*
 * Construction settles the key once per instance, and encrypt and decrypt then share only that key
 * and the IV-first layout. Changing IV_LENGTH, the tag length or the key file name would leave
 * values already stored unreadable.
 */
package io.dcloud.uniplugin.safesave;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密管理器
 * AES-256-GCM. The key is made once and kept in the app's private files folder, which the backup
 * agent copies, so files written to public storage decrypt again after a reinstall restores it.
 * Each ciphertext is Base64 of a fresh 12-byte IV followed by the encrypted bytes.
 */
public class EncryptionManager {
    private static final String KEY_FILE = "safesave.key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;

    /**
     * The same key serves every value, in private and public storage alike.
     */
    private final SecretKey key;

    public EncryptionManager(Context context) throws Exception {
        File keyFile = new File(context.getFilesDir(), KEY_FILE);
        if (keyFile.exists()) {
            // The key is exactly the file's bytes, 32 for a key this class generated; a folder at
            // this path makes the stream constructor throw, so construction fails.
            byte[] encoded = new byte[(int) keyFile.length()];
            try (FileInputStream fis = new FileInputStream(keyFile)) {
                fis.read(encoded);
            }
            key = new SecretKeySpec(encoded, "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            // 256 bits gives a 32-byte key.
            generator.init(256);
            key = generator.generateKey();
            try (FileOutputStream fos = new FileOutputStream(keyFile)) {
                fos.write(key.getEncoded());
            }
        }
    }

    public String encrypt(String data) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh random IV per call makes the same value encrypt differently each time; GCM must
        // never reuse an IV with one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 128 is the tag length in bits; doFinal appends the 16-byte tag, so the output is 16
        // bytes longer than the UTF-8 input.
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        // For the value "v": 12 IV bytes, 1 data byte and 16 tag bytes make 29 bytes, which encode
        // to 40 Base64 characters.
        return Base64.encodeToString(ByteBuffer.allocate(IV_LENGTH + encrypted.length)
                .put(iv).put(encrypted).array(), Base64.NO_WRAP);
    }

    public String decrypt(String data) throws Exception {
        byte[] bytes = Base64.decode(data, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes; doFinal checks the tag and throws on a wrong
        // key or altered text rather than returning wrong plain text.
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
        return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
    }
}
