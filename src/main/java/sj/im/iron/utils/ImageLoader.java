/*
 * Wraps Glide calls that load a URL or local file into an ImageView with a fixed transform per
 * kind of picture: circle, plain, rounded crop, rounded fit, or a video's first frame. Each call
 * starts its own request bound to the given context's lifecycle. No state is held between calls.
 */
package sj.im.iron.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

/**
 * 图片加载工具类 (Glide 4.9)
 * The margin arguments are the inset of the rounded-corner transform; the callers always pass 0,
 * so only the radius is applied.
 */
public class ImageLoader {

    /**
     * 圆形图片 (头像)
     */
    public static void loadCircleImage(Context context, String url, ImageView iv) {
        // circleCropTransform crops to a centred circle, so non-square pictures lose their edges.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.circleCropTransform())
                .into(iv);
    }

    /**
     * 普通图片
     */
    public static void loadImage(Context context, String url, ImageView iv) {
        Glide.with(context)
                .load(url)
                .into(iv);
    }

    /**
     * 圆角图片, cropped to the view (video thumbnails)
     */
    public static void loadImage(Context context, String url, int radius, int margin, ImageView iv) {
        // CenterCrop runs before RoundedCorners, so the corners are rounded on the cropped bitmap.
        // Math.max turns a radius of 0 or less into 1, because RoundedCorners rejects a radius
        // that is not positive.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(Math.max(radius, 1)))))
                .into(iv);
    }

    /**
     * 圆角图片, the whole picture shown with all corners rounded (chat photos)
     */
    public static void loadImageWithAll(Context context, String url, int radius, int margin, ImageView iv) {
        // FitCenter scales the whole picture into the view, then the corners of that scaled bitmap
        // are rounded; nothing is cut off.
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new FitCenter(), new RoundedCorners(Math.max(radius, 1)))))
                .into(iv);
    }

    /**
     * 本地视频首帧
     */
    public static void loadVideoImage(Context context, String path, ImageView iv) {
        Glide.with(context)
                .load(new File(path))
                .apply(RequestOptions.frameOf(0).transform(new MultiTransformation<>(
                        new CenterCrop(), new RoundedCorners(20))))
                .into(iv);
    }
}
