/*
 * Feeds danmaku strings to a RecyclerView and builds each row in code as a TextView. The adapter
 * reads the list it was given, not a copy, so the owner changes that list and then notifies the
 * adapter. A null list shows no rows.
 */
package sj.im.iron.zego.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sj.im.iron.utils.DisplatUtils;

/**
 * Danmaku rows over the live video: one line of white text per entry, in list order.
 */
public class DanMuAdapter extends RecyclerView.Adapter<DanMuAdapter.DanMuHolder> {
    private final List<String> danmu;
    private final Context context;

    public DanMuAdapter(List<String> danmu, Context context) {
        this.danmu = danmu;
        this.context = context;
    }

    @Override
    public DanMuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is no layout file; the TextView is the whole item view, and DanMuHolder keeps it
        // as textView.
        TextView tv = new TextView(context);
        tv.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 4 dp converted to pixels for this screen. The horizontal padding is doubled, giving 8 dp
        // at the sides and 4 dp at the top and bottom.
        int pad = DisplatUtils.dp2px(context, 4);
        tv.setPadding(pad * 2, pad, pad * 2, pad);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        // A shadow keeps the text readable on any video frame.
        tv.setShadowLayer(2, 1, 1, Color.parseColor("#99000000"));
        return new DanMuHolder(tv);
    }

    @Override
    public void onBindViewHolder(DanMuHolder holder, int position) {
        holder.textView.setText(danmu.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so onBindViewHolder is never called for it.
        return danmu == null ? 0 : danmu.size();
    }

    static class DanMuHolder extends RecyclerView.ViewHolder {
        final TextView textView;

        DanMuHolder(TextView itemView) {
            super(itemView);
            textView = itemView;
        }
    }
}
