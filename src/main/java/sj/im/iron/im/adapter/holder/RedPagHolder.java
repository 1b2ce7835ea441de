/*
 * Renders one red-packet chat row in a RecyclerView. It uses a right-hand layout for messages the
 * user sent and a left-hand layout for everyone else's. setData reads the ChatBean at a position
 * in the adapter's list and parses its JSON content into an SnBean. It then looks up the recipient
 * GroupMember in Realm by that bean's to field. The bubble text and background depend on whether
 * the packet type is 1 (group) or any other value (private). Tapping an avatar posts a
 * ClickAvaEvent on the default EventBus, and tapping the bubble opens RedPagDetailActivity with
 * sn, type and content in a Bundle.
 */
package sj.im.iron.im.adapter.holder;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.R;
import sj.im.iron.data.bean.SnBean;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.data.event.ClickAvaEvent;
import sj.im.iron.im.RedPagDetailActivity;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;

public class RedPagHolder extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView leftAvatarIv;
    private TextView leftNameTv;
    private TextView leftContentTv;
    private RelativeLayout leftRl;
    private ImageView rightAvatarIv;
    private RelativeLayout rightRl;
    private TextView rightNameTv;
    /**
     * Bound by ButterKnife through RedPagHolder_ViewBinding, so these fields stay package-visible;
     * the private views are found by id in the constructor instead.
     */
    @BindView(R.id.rl_red_pag_left)
    RelativeLayout redPagLeft;
    @BindView(R.id.rl_red_pag_right)
    RelativeLayout redPagRight;
    private TextView rightContentTv;
    @BindView(R.id.iv_send_failed)
    ImageView failedIv;
     /**
      * Same list the adapter holds; setData and the click listeners index it by position, so the
      * entry must still be there when a click fires.
      */
     List<ChatBean> chatBeanList;

    public RedPagHolder(View itemView, Context context, List<ChatBean> chatBeanList) {
        super(itemView);
        this.context = context;
        // Fills redPagLeft, redPagRight and failedIv; the shared left and right chat views are
        // looked up by id below.
        ButterKnife.bind(this, itemView);
        this.chatBeanList = chatBeanList;
        leftContentTv = itemView.findViewById(R.id.tv_msg_left);
        leftNameTv = itemView.findViewById(R.id.tv_name_left);
        leftAvatarIv = itemView.findViewById(R.id.iv_avatar_left);
        rightAvatarIv = itemView.findViewById(R.id.iv_avatar_right);
        leftRl = itemView.findViewById(R.id.rl_chat_left);
        rightRl = itemView.findViewById(R.id.rl_chat_right);
        rightContentTv = itemView.findViewById(R.id.tv_msg_right);
        rightNameTv = itemView.findViewById(R.id.tv_name_right);
    }

    /**
     * Holders are reused across positions, so each branch sets the visibility of both sides and
     * replaces the listeners. Listeners capture position and read the list again when clicked.
     */
    public void setData(final int position) {
        if (chatBeanList.get(position).realmGet$isSelf()) {
            leftRl.setVisibility(View.GONE);
            rightRl.setVisibility(View.VISIBLE);
            SnBean snBean = GsonUtils.jsonToSnBean(chatBeanList.get(position).realmGet$content());
            // Recipient is the first GroupMember whose userId equals snBean.to; its markupName is
            // used only in the private label.
            GroupMember to = RealmManager.getRealm().where(GroupMember.class).
                    equalTo("userId", snBean.to).findFirst();

            // Own messages take the label from the stored redPagType. A value of 1 gives the group
            // label; any other value builds a private label around the recipient's markupName.
            rightContentTv.setText(chatBeanList.get(position).realmGet$redPagType() == 1 ? "群红包" : "给" + to.realmGet$markupName() + "的私包");
            rightNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            // Type 1 gets the red bubble and every other type the purple one.
            if (chatBeanList.get(position).realmGet$redPagType() == 1) {//group
                redPagRight.setBackgroundResource(R.drawable.msg_bg_right_red);
            } else { //private
                redPagRight.setBackgroundResource(R.drawable.msg_bg_right_purple);
            }
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), rightAvatarIv);
            // The failure marker is visible only while isSuccess is false.
            failedIv.setVisibility(chatBeanList.get(position).realmGet$isSuccess() ? View.GONE : View.VISIBLE);
            rightAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            // Sends the stored sn, redPagType and raw content unchanged, with no fallback to the
            // parsed JSON.
            redPagRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("sn", chatBeanList.get(position).realmGet$sn());
                    bundle.putInt("type", chatBeanList.get(position).realmGet$redPagType());
                    bundle.putString("content", chatBeanList.get(position).realmGet$content());
                    PageJump.startActivityWithData(context, RedPagDetailActivity.class, bundle);
                }
            });
        } else {
            leftRl.setVisibility(View.VISIBLE);
            rightRl.setVisibility(View.GONE);

            SnBean snBean = GsonUtils.jsonToSnBean(chatBeanList.get(position).realmGet$content());
            GroupMember to = RealmManager.getRealm().where(GroupMember.class).
                    equalTo("userId", snBean.to).findFirst();
            // Received rows choose the label from snBean.type parsed out of the content, while the
            // background below follows the stored redPagType.
            leftContentTv.setText(snBean.type == 1 ? "群红包" : "给" + to.realmGet$markupName() + "的私包");
            if (chatBeanList.get(position).realmGet$redPagType() == 1) {//group
                redPagLeft.setBackgroundResource(R.drawable.msg_bg_left_red);
                // The name is set the same way in both branches; only the drawable differs.
                leftNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            } else {//private
                leftNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
                redPagLeft.setBackgroundResource(R.drawable.msg_bg_left_purple);
            }
            leftAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), leftAvatarIv);

            redPagLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    String sn = chatBeanList.get(position).realmGet$sn();
                    int type = chatBeanList.get(position).realmGet$redPagType();
                    String content = chatBeanList.get(position).realmGet$content();
                    // Without a stored sn, take sn and type from the JSON content
                    if (TextUtils.isEmpty(sn)) {
                        // Example: a row stored with an empty sn but JSON content holding sn and
                        // type 2 opens the detail screen with those parsed values and the same raw
                        // content.
                        SnBean sb = GsonUtils.jsonToSnBean(chatBeanList.get(position).realmGet$content());
                        sn = sb.sn;
                        type = sb.type;
                        content = chatBeanList.get(position).realmGet$content();
                    }
                    bundle.putString("sn", sn);
                    bundle.putInt("type", type);
                    bundle.putString("content", content);
                    PageJump.startActivityWithData(context, RedPagDetailActivity.class, bundle);
                }
            });
        }
    }

}
