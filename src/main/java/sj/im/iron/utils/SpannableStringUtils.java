/*
 * Shows text in a TextView with one stretch recoloured. start is inclusive and last is exclusive,
 * so start 2 and last 5 on "abcdefg" colours "cde". An out-of-range pair throws, and flags only
 * matter for text later inserted at the span's edges.
 */
package sj.im.iron.utils;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class SpannableStringUtils {

    public static void setForegroundText(String allText, int color, int start, int last, int flags, TextView tv){
        SpannableString spannableString = new SpannableString(allText);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        spannableString.setSpan(colorSpan, start, last, flags);
        tv.setText(spannableString);
    }
}
