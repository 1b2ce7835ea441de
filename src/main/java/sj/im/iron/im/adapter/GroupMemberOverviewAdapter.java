/*
 * Shows group members as a strip of circular avatars and reports taps through an optional
 * listener. Each holder registers itself as its row's click listener and, on a tap, forwards the
 * row view and its current adapter position.
 */
package sj.im.iron.im.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.pb.IMBase;
import sj.im.iron.utils.ImageLoader;

public class GroupMemberOverviewAdapter extends RecyclerView.Adapter<GroupMemberOverviewAdapter.MemberHolder> {
    Context context;
    List<IMBase.MBIMGroupMember> list;

    public void setClickListener(OnItemClickListener listener) {
        // May be set or replaced at any time, because the holder reads the field when a tap
        // happens, not at bind time.
        this.clickListener = listener;
    }

    private OnItemClickListener clickListener;

    public GroupMemberOverviewAdapter(Context context, List<IMBase.MBIMGroupMember> memberList) {
        this.context = context;
        this.list = memberList;
    }


    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return new MemberHolder(LayoutInflater.from(context).inflate(R.layout.item_member_overview, parent, false));
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, int position) {
        // Only the avatar is bound; no other member data appears in the row.
        ImageLoader.loadCircleImage(context, list.get(position).getAvatar(), holder.iv);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MemberHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView iv;

        public MemberHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.iv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition reflects moves and removals made since the bind. It is
                // RecyclerView.NO_POSITION (-1) while the item is being removed, and listeners
                // receive that value unchanged.
                clickListener.onClick(itemView, getAdapterPosition());
            }
        }

    }


    public interface OnItemClickListener {
        void onClick(View itemView, int adapterPosition);
    }
}
