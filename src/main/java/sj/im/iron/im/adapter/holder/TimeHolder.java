/*
 * Displays the content string of the ChatBean at a given position in one TextView. The list is
 * kept from construction and read on every setData call.
 */
package sj.im.iron.im.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.data.db.dbModel.ChatBean;

public class TimeHolder extends RecyclerView.ViewHolder {
    List<ChatBean> list;
    @BindView(R.id.tv_msg)
    TextView msgTv;
    Context context;
    public TimeHolder(Context context,View itemView,List<ChatBean> list) {
        super(itemView);
        ButterKnife.bind(this,itemView);
        this.list = list;
        this.context = context;
    }

    public void setData(int position){
        // Shows content as stored, with no formatting or parsing.
        msgTv.setText(list.get(position).realmGet$content());
    }
}
