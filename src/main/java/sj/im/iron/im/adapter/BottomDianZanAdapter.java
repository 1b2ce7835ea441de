/*
 * Shows a list of like records, one row per record, with the liker's circular avatar and an
 * "x"-prefixed count. The count comes from the record itself. The avatar is looked up by userId
 * among the GroupMember rows stored in Realm, on every bind.
 */
package sj.im.iron.im.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.pb.IMBase;
import sj.im.iron.utils.ImageLoader;

public class BottomDianZanAdapter extends RecyclerView.Adapter<BottomDianZanAdapter.BottomHolder> {

    /**
     * Held by reference as passed in, so changes to the caller's list show once the adapter is
     * notified.
     */
    List<IMBase.MBIMGroupMessageLikeDetails> list;
    Context context;

    public BottomDianZanAdapter(List<IMBase.MBIMGroupMessageLikeDetails> list, Context context) {
        this.list = list;
        this.context = context;
    }


    @Override
    public BottomHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_dianzan, parent, false);
        return new BottomHolder(inflate);
    }

    @Override
    public void onBindViewHolder(BottomHolder holder, int position) {
        // A record with num 3 shows "x3".
        holder.numTv.setText("x" + list.get(position).getNum());
        // The avatar comes from the first stored GroupMember matching the record's userId, not
        // from the like record (a user not stored gets none). The lookup repeats on every bind.
        GroupMember liker = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", list.get(position).getUserId()).findFirst();
        // When no member matched, null is passed as the image source.
        ImageLoader.loadCircleImage(context, liker == null ? null : liker.realmGet$avatar(), holder.iv);

    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    class BottomHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_avatar_dianzan)
        ImageView iv;
        @BindView(R.id.tv_num)
        TextView numTv;

        public BottomHolder(View itemView) {
            super(itemView);
            // ButterKnife fills iv and numTv through the matching binding class, which throws if
            // item_dianzan lacks either id.
            ButterKnife.bind(this, itemView);

        }
    }
}
