/*
 * Base for turning encrypted response bytes back into plain bytes.
 */
package sj.im.iron.http.decrypt;

import android.support.annotation.NonNull;

public abstract class IDecryptResponse {

    protected abstract byte[] decrypt(@NonNull byte[] rawResponseByte) throws Exception;

}
