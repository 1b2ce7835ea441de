/*
 * Lists who received shares of a red envelope, with an avatar, name, receive time and amount for
 * each. Amount and time come from each result record. Name and avatar come from a Realm lookup of
 * GroupMember by the record's userId, done on every bind.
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
import sj.im.iron.utils.DateFormatUtils;
import sj.im.iron.utils.ImageLoader;

public class RedPagDetailAdapter extends RecyclerView.Adapter<RedPagDetailAdapter.RedDetailHolder> {

    List<IMBase.MBIMRedEnvelopeResultRecord> list;
    Context context;

    public RedPagDetailAdapter(Context context, List<IMBase.MBIMRedEnvelopeResultRecord> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public RedDetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.item_redpag_detail, parent, false);
        return new RedDetailHolder(inflate);
    }

    @Override
    public void onBindViewHolder(RedDetailHolder holder, int position) {
        // The amount is divided by 100 as a float and joined with "元": 1250 shows "12.5元", 100
        // shows "1.0元" and 5 shows "0.05元".
        holder.moneyTv.setText(list.get(position).getAmount()/100f + "元");
        long userId = list.get(position).getUserId();
        // Looks up the first stored GroupMember with this userId on every bind. Nothing from the
        // record besides userId is used for name or avatar; a user not stored gets neither.
        GroupMember user = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", userId).findFirst();
        // The null checks keep a missing member from throwing; the name is then set to null text.
        holder.nameTv.setText(user == null ? null : user.realmGet$markupName());
        ImageLoader.loadCircleImage(context, user == null ? null : user.realmGet$avatar(), holder.avatarIv);
        // The receive time is formatted by DateFormatUtils, which decides the shown format.
        holder.dateTv.setText(DateFormatUtils.format(list.get(position).getReceiveTime()));

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class RedDetailHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.iv_avatar)
        ImageView avatarIv;

        @BindView(R.id.tv_name)
        TextView nameTv;

        @BindView(R.id.tv_date)
        TextView dateTv;

        @BindView(R.id.tv_money)
        TextView moneyTv;

        public RedDetailHolder(View itemView) {
            super(itemView);
            // ButterKnife fills the four fields through
            // RedPagDetailAdapter$RedDetailHolder_ViewBinding, which throws if item_redpag_detail
            // lacks any of the ids.
            ButterKnife.bind(this, itemView);
        }
    }
}
