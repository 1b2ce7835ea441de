/*
 * Builds the request envelope for the server. The serialized request is AES-encrypted with
 * SPManager's key and paired with an RSA-encrypted token made from the stored user id.
 */
package sj.im.iron.http.encrypt;

import com.google.protobuf.ByteString;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.RSAUtils;

public class AesEncryptReqHandler extends IEncryptRequest {

    private AesEncryptReqHandler() {
    }

    public static byte[] create(byte[] rawByte) {
        return new AesEncryptReqHandler().encrypt(rawByte);
    }

    @Override
    protected byte[] encrypt(byte[] rawByte) {
        byte[] encryptReq;
        try {
            byte[] encryptData = AESUtils.encrypt(rawByte, SPManager.getAes());
            // The user id is read through the application context. Its decimal text, for example
            // "42" for 42, is what gets RSA-encrypted.
            long userId = SPManager.getUserId(BaseApplication.getContext());
            byte[] userIdBytes = Long.toString(userId)
                    .getBytes();
            encryptReq = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encryptData))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(userIdBytes)))
                    .build()
                    .toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure becomes an unchecked IllegalStateException, so callers of create declare
            // nothing but must expect it.
            throw new IllegalStateException("Request encryption failed", e);
        }

        return encryptReq;
    }

}
