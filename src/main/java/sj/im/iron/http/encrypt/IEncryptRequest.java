/*
 * Base for wrapping raw request bytes in an encrypted form.
 */
package sj.im.iron.http.encrypt;

public abstract class IEncryptRequest {

    protected abstract byte[] encrypt(byte[] rawByte);

}
