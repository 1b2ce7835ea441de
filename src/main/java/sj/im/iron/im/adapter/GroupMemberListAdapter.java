/*
 * Lists group members in a ListView, each row with an avatar, a markup name and a delete control.
 * Rows are recycled through a holder stored in the view's tag, so getView resets every property it
 * varies. The delete control shows only while isShowDel is set. A tap posts a KickEvent on the
 * default EventBus and remembers the row; remove later drops that remembered row and redraws.
 * Members whose role ordinal is 2 get a grey text label instead of a button.
 */
package sj.im.iron.im.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.R;
import sj.im.iron.data.event.KickEvent;
import sj.im.iron.pb.IMBase;
import sj.im.iron.utils.ImageLoader;

public class GroupMemberListAdapter extends BaseAdapter {

    private List<IMBase.MBIMGroupMember> groupMembers;
    private LayoutInflater inflater;
    private Context context;
    private boolean isShowDel = false;

    /**
     * Index of the row whose kick was last requested; remove() consumes it and resets it to -1.
     */
    private int kickIndex;


    public GroupMemberListAdapter(List<IMBase.MBIMGroupMember> groupMembers, Context context) {
        this.groupMembers = groupMembers;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, although getItem still reads the list directly.
        return groupMembers == null ? 0 : groupMembers.size();
    }

    @Override
    public IMBase.MBIMGroupMember getItem(int position) {
        return groupMembers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MyHolder holder = null;
        // The first use inflates a row and tags it with a holder; recycled rows take the holder
        // from the tag and skip the findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.group_member_list_view, parent, false);
            holder = new MyHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (MyHolder) convertView.getTag();
        }
        IMBase.MBIMGroupMember groupMember = getItem(position);
        // members whose role has ordinal 2 cannot be removed
        if (groupMember.getRole().ordinal() == 2) {
            // The listener is dropped because a recycled row may still carry one from a deletable
            // member.
            holder.groupMemberDelTv.setOnClickListener(null);
            holder.groupMemberDelTv.setBackgroundResource(0);
            holder.groupMemberDelTv.setTextSize(13);
            holder.groupMemberDelTv.setTextColor(Color.GRAY);
            holder.groupMemberDelTv.setText("不能删除");
        } else {
            // A reused row may have shown "不能删除", so the layout's delete control is restored.
            holder.groupMemberDelTv.setBackgroundResource(R.drawable.bg_b_red_button);
            holder.groupMemberDelTv.setTextSize(14);
            holder.groupMemberDelTv.setTextColor(Color.WHITE);
            holder.groupMemberDelTv.setText("删除");
            holder.groupMemberDelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the one bound when this row was drawn; the redraw after remove()
                    // attaches listeners with the updated positions.
                    kickUser(position);
                }
            });
        }
        // INVISIBLE rather than GONE keeps the control's space, so rows do not shift when delete
        // mode toggles.
        holder.groupMemberDelTv.setVisibility(isShowDel ? View.VISIBLE : View.INVISIBLE);
        ImageLoader.loadCircleImage(context, groupMember.getAvatar(), holder.avatarIv);
        holder.nickTv.setText(groupMember.getMarkupName());
        return convertView;
    }


    /**
     * Switches delete mode for all rows at once by redrawing them.
     */
    public void changetShowDelImage(boolean isShowDel) {
        this.isShowDel = isShowDel;
        notifyDataSetChanged();
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows never take clicks or selection themselves; only the delete control reacts.
        return false;
    }



    private void kickUser(final int position) {
        IMBase.MBIMGroupMember groupMember = groupMembers.get(position);
        // A null member posts nothing and leaves kickIndex unchanged.
        if (groupMember != null) {
            kickIndex=position;
            KickEvent kickEvent = new KickEvent(groupMember.getGroupId(),groupMember.getUserId());
            EventBus.getDefault().post(kickEvent);
        }
    }

    /**
     * Needs a kickUser call since the last remove, with the list unshifted since then. For
     * example, a kick at row 2 followed by remove() deletes index 2 and sets kickIndex to -1.
     */
    public void remove() {
        groupMembers.remove(kickIndex);
        notifyDataSetChanged();
        kickIndex = -1;
    }


    class MyHolder {

        ImageView avatarIv;
        TextView groupMemberDelTv;

        TextView nickTv;

        public MyHolder(View item) {
            avatarIv = item.findViewById(R.id.group_member_avatar_img);
            nickTv = item.findViewById(R.id.group_member_nick);
            groupMemberDelTv =  item.findViewById(R.id.group_member_del_tv);
        }
    }
}
