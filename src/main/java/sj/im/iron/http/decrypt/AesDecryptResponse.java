/*
 * Decrypts response bytes with the AES key held in SPManager.
 */
package sj.im.iron.http.decrypt;

import android.support.annotation.NonNull;

import sj.im.iron.config.SPManager;
import sj.im.iron.utils.AESUtils;

public class AesDecryptResponse extends IDecryptResponse {

    private AesDecryptResponse() {
    }

    /**
     * Any decryption failure reaches the caller as the declared checked Exception.
     */
    public static byte[] create(@NonNull byte[] rawResponseByte) throws Exception {
        return new AesDecryptResponse().decrypt(rawResponseByte);
    }

    @Override
    protected byte[] decrypt(@NonNull byte[] rawResponseByte) throws Exception {
        return AESUtils.decrypt(rawResponseByte, SPManager.getAes());
    }

}
