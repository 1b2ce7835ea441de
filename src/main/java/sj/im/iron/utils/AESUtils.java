/*
 * Creates random 128-bit AES keys and encrypts or decrypts whole byte arrays with them in one call
 * each. Callers keep the key bytes and pass the same array to encrypt and decrypt. No state is
 * held between calls.
 */
package sj.im.iron.utils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES算法加密/解密工具类
 * <p>
 * AES/ECB/PKCS5Padding with a 128-bit key; no IV travels with the data, so the server must use the
 * same mode. The key itself reaches the server as Base64 text inside the RSA-encrypted login.
 */
public final class AESUtils {

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";
    private static final int KEY_SIZE = 128;

    private AESUtils() {
    }

    /**
     * 生成随机密钥
     * Used as a field initializer (Constans.KEY), so it throws no checked exception.
     */
    public static byte[] initSecretKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
            generator.init(KEY_SIZE, new SecureRandom());
            // getEncoded returns the raw key, 16 bytes for KEY_SIZE 128.
            return generator.generateKey().getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("AES is not available", e);
        }
    }

    /**
     * AES加密
     * An empty key (after SPManager.clearAES) makes SecretKeySpec throw.
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        // A new Cipher for every call, since Cipher instances carry state and are not shared
        // between threads.
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM));
        // PKCS5 padding always adds 1 to 16 bytes. Example: 5 input bytes give 16 output bytes,
        // and 16 input bytes give 32.
        return cipher.doFinal(data);
    }

    /**
     * AES解密
     * A wrong key or altered input makes doFinal throw (bad padding).
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, KEY_ALGORITHM));
        // Strips the padding, so the result has the original length.
        return cipher.doFinal(data);
    }
}
