/*
 * Shows lyric sentences one per row, colouring the row at index yellow and every other row
 * near-white. setIndex stores the new index and redraws every row, and convert compares each row's
 * layout position with it.
 */
package sj.im.iron.zego.adapter;

import android.graphics.Color;
import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.zego.lrc.Lyric;

public class LrcAdapter extends BaseQuickAdapter<Lyric.Sentence, BaseViewHolder> {
    int white=Color.parseColor("#FBFBFB");
    int yellow=Color.parseColor("#F1E135");
    /**
     * Starts at 0, so the first row is highlighted until setIndex is called.
     */
    int index ;
    public LrcAdapter(@Nullable List<Lyric.Sentence> data) {
        super(R.layout.item_lrc, data);
    }

    public void setIndex(int index) {
        this.index = index;
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, Lyric.Sentence item) {
        helper.setText(R.id.tv,item.content)
                .setTextColor(R.id.tv,helper.getLayoutPosition()==index?yellow:white);
    }
}
