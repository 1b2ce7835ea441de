/*
 * Shows the text of one message in a single TextView; setData parses the ChatBean at the given
 * index of the held list as an AiteMsg and shows its text.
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
import sj.im.iron.data.bean.AiteMsg;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.utils.GsonUtils;

public class DynamicHolder extends RecyclerView.ViewHolder {

    Context context;

    @BindView(R.id.tv_msg)
    TextView msgTv;

    /**
     * The same list the caller passed in, kept as a reference, so changes the adapter makes to it
     * are seen by setData.
     */
    List<ChatBean> list;

    public DynamicHolder(final Context context, View itemView, final List<ChatBean> list) {
        super(itemView);
        ButterKnife.bind(this,itemView);
        this.list = list;
        this.context = context;
    }
    /**
     * The content at position must be JSON that GsonUtils can read as an AiteMsg.
     */
    public void setData(final int position) {
        AiteMsg msg = GsonUtils.jsonToAiteMsg(list.get(position).realmGet$content());
        msgTv.setText(msg.text);
    }
}
