/*
 * Builds the login signature from one shared instance. It concatenates the user id, nonce,
 * timestamp and secret, hashes the UTF-8 bytes with MD5 and renders the 16 digest bytes as 32 hex
 * characters.
 */
package iron.im.sj.imcloud.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 登录签名
 */
public class SignUtil {
    /**
     * Lookup table indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private static volatile SignUtil instance = null;

    private SignUtil() {
    }

    public static SignUtil getInstance() {
        if (instance == null) {
            synchronized (SignUtil.class) {
                if (instance == null) {
                    instance = new SignUtil();
                }
            }
        }
        return instance;
    }

    /**
     * MD5 of userId + nonce + timestamp + appSecret, as 32 lowercase hex characters. The login
     * request that carries it is RSA-encrypted in one 117-byte block, so the signature must stay
     * this short. The server computes the same value with the same secret to check it.
     */
    public String getSignature(int userId, String appSecret, String nonce, long timestampMs) {
        // The order of the parts matters: userId 42, nonce "ab" and timestamp 1000 give "42ab1000"
        // followed by the secret.
        String text = String.valueOf(userId) + nonce + timestampMs + appSecret;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(text.getBytes(Charset.forName("UTF-8")));
            char[] out = new char[digest.length * 2];
            for (int i = 0; i < digest.length; i++) {
                // The byte is signed, so the shift sign-extends and the 0x0F mask keeps only the
                // high nibble. For example, byte 0xA7 (-89) >> 4 is -6, which masks to 10 and
                // gives 'a'; the next line turns the low nibble 7 into '7'.
                out[i * 2] = HEX[(digest[i] >> 4) & 0x0F];
                out[i * 2 + 1] = HEX[digest[i] & 0x0F];
            }
            return new String(out);
        } catch (NoSuchAlgorithmException e) {
            // Every Java and Android runtime provides MD5.
            throw new IllegalStateException(e);
        }
    }
}
