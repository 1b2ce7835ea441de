/*
 * Binds group video items into item_qushipin rows through BaseQuickAdapter, showing a title, a
 * circular image and a count badge that hides at zero. Taps on the avatar view go to the base
 * adapter's child-click handling.
 */
package sj.im.iron.im.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.data.bean.QunShiPin;
import sj.im.iron.utils.ImageLoader;

public class VideoAdapter extends BaseQuickAdapter<QunShiPin, BaseViewHolder> {
    public VideoAdapter(Context context, List<QunShiPin> data) {
        super(R.layout.item_qushipin, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, QunShiPin item) {
        TextView textView = helper.getView(R.id.tv_title);
        // Forces the title onto one line ending in an ellipsis, so long titles do not grow the
        // row.
        textView.setSingleLine(true);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        helper.setText(R.id.tv_title, item.title)
                .setText(R.id.tv_count, item.count + "")
                .setVisible(R.id.tv_count, item.count == 0 ? false : true)
                .setText(R.id.tv_count, item.count + "")
                .setBackgroundRes(R.id.fl_container, item.count == 0 ? 0 : R.mipmap.oval_qunshipin)
                .addOnClickListener(R.id.iv_avatar);

        ImageLoader.loadCircleImage(mContext, item.img, (ImageView) helper.getView(R.id.iv_avatar));

    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }


}
