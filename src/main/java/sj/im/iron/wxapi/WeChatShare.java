/*
 * Shares a bitmap to a WeChat chat or to Moments. shareImg wraps the full image in a media
 * message, attaches a JPEG thumbnail built by thumbnail, and sends the request through a newly
 * created and registered IWXAPI. The thumbnail is scaled down and recompressed until it fits under
 * the byte limit or runs out of quality steps.
 */
package sj.im.iron.wxapi;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

import sj.im.iron.config.Constans;

/**
 * 微信分享
 */
public class WeChatShare {

    /**
     * WeChat refuses thumbnails over 32 KB.
     */
    private static final int THUMB_MAX_BYTES = 32 * 1024;
    /**
     * Longest side of the thumbnail in pixels; smaller images keep their size.
     */
    private static final int THUMB_SIZE = 150;

    /**
     * 分享图片; type 0 = 微信好友 (session), 1 = 朋友圈 (timeline).
     */
    public static void shareImg(Context context, Bitmap bitmap, int type) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, Constans.weixin_appid, true);
        api.registerApp(Constans.weixin_appid);

        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        msg.thumbData = thumbnail(bitmap);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction string tells this request apart from others.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        // Any type other than 1, including unexpected values, goes to a chat.
        req.scene = type == 1 ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }

    private static byte[] thumbnail(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Scale that fits the longer side to 150, capped at 1. For example, 600x300 gives 0.25 and
        // a 150x75 thumbnail, while 100x80 stays 100x80.
        float scale = Math.min(1f, (float) THUMB_SIZE / Math.max(w, h));
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), true);
        byte[] bytes;
        int quality = 90;
        // Compresses at quality 90, 80 and so on down to 10. It stops once the bytes fit in 32 KB
        // or quality reaches 0, so the try at 10 is returned even if it is still too large.
        do {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bytes = out.toByteArray();
            quality -= 10;
        } while (bytes.length > THUMB_MAX_BYTES && quality > 0);
        // createScaledBitmap can return the source itself when no scaling is needed. Recycling it
        // then would ruin the caller's bitmap, so only a new copy is freed.
        if (thumb != bitmap) {
            thumb.recycle();
        }
        return bytes;
    }
}
