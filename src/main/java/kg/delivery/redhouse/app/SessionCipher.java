/*
 * Encrypts and decrypts the session token with an AES-256 GCM key held in the Android Keystore
 * under a fixed alias. seal() creates the key on first use and returns Base64 of the 12-byte IV
 * followed by ciphertext and tag; open() splits that layout back apart. The server string is
 * passed in as associated data, so opening with any other server string fails authentication.
 */
package kg.delivery.redhouse.app;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** AES-GCM storage for the API secret, bound to Android Keystore. */
final class SessionCipher {
    private static final String ALIAS = "redhouse_mobile_session_v1";
    private static final int IV_LENGTH = 12;

    private SessionCipher() {}

    static String seal(String server, String secret) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        cipher.updateAAD(server.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        // open() reads a fixed 12-byte prefix, so any other IV length is refused rather than
        // stored in a layout open() could not split.
        if (iv.length != IV_LENGTH) throw new GeneralSecurityException("Unexpected IV");
        byte[] encrypted = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
        byte[] payload = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, payload, iv.length, encrypted.length);
        return Base64.encodeToString(payload, Base64.NO_WRAP);
    }

    static String open(String server, String encoded) throws Exception {
        byte[] payload = Base64.decode(encoded, Base64.NO_WRAP);
        // A payload of 12 bytes or fewer leaves no room for ciphertext and tag, so it is rejected
        // before the key store is touched.
        if (payload.length <= IV_LENGTH) throw new GeneralSecurityException("Incomplete token");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The IV is taken from the first 12 bytes of the payload, with a 128-bit tag.
        cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, payload, 0, IV_LENGTH));
        cipher.updateAAD(server.getBytes(StandardCharsets.UTF_8));
        byte[] plain = cipher.doFinal(payload, IV_LENGTH, payload.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /**
     * synchronized so two concurrent first calls to seal cannot each generate a key under the same
     * alias; open passes false, so a missing key throws instead of creating a new one.
     */
    private static synchronized SecretKey key(boolean createIfMissing) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.getKey(ALIAS, null) instanceof SecretKey)
            return (SecretKey) store.getKey(ALIAS, null);
        if (!createIfMissing) throw new GeneralSecurityException("Session key missing");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }
}
