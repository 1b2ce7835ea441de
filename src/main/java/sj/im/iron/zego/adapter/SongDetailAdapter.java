/*
 * Binds each song record to a row showing its name and artist. It also registers the row's
 * btn_song view for child clicks, which the song list screen handles to request that song.
 */
package sj.im.iron.zego.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.pb.RESTLive;

public class SongDetailAdapter extends BaseQuickAdapter<RESTLive.SongRecord, BaseViewHolder> {


    @Override
    protected void convert(BaseViewHolder helper, RESTLive.SongRecord item) {
        helper.setText(R.id.tv_name, item.getName())
                .setText(R.id.tv_singer, item.getArtist())
                .addOnClickListener(R.id.btn_song);

    }

    public SongDetailAdapter(@Nullable List<RESTLive.SongRecord> data) {
        super(R.layout.item_song, data);
    }
}
