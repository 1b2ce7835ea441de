/*
 * Binds one @-mention chat message to a row, using the right-hand layout for the user's own
 * messages and the left-hand one for everyone else's. setData parses the ChatBean content as JSON
 * into an AiteMsg and looks up the mentioned member in the local Realm store by userId. When that
 * member is found, it colors the start of the text. Own messages also get a send-failed icon;
 * clicking it resends the message through IMCloudManager when the service is connected, then marks
 * it sent both in memory and in Realm. Avatar clicks on either side are posted on the EventBus as
 * a ClickAvaEvent for the screen to handle.
 */
package sj.im.iron.im.adapter.holder;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.realm.Realm;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.R;
import sj.im.iron.data.bean.AiteMsg;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.data.event.ClickAvaEvent;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;

public class AiteHolder extends RecyclerView.ViewHolder {

    /**
     * Used only to load avatars through ImageLoader.
     */
    private Context context;

    private RelativeLayout leftRl, rightRl;
    private TextView leftContentTv, rightContentTv, leftNameTv, rightNameTv;
    private ImageView leftAvatarIv, rightAvatarIv;
    /**
     * Filled by ButterKnife.bind in the constructor, unlike the other views, which are looked up
     * by hand with findViewById.
     */
    @BindView(R.id.iv_send_failed)
    ImageView failedIv;

    public AiteHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        // Must run before setData, which reads failedIv on the right-hand path.
        ButterKnife.bind(this,itemView);
        leftContentTv  = itemView.findViewById(R.id.tv_msg_left);
        leftNameTv = itemView.findViewById(R.id.tv_name_left);
        leftAvatarIv = itemView.findViewById(R.id.iv_avatar_left);
        rightAvatarIv  = itemView.findViewById(R.id.iv_avatar_right);
        leftRl = itemView.findViewById(R.id.rl_chat_left);
        rightRl = itemView.findViewById(R.id.rl_chat_right);
        rightContentTv  = itemView.findViewById(R.id.tv_msg_right);
        rightNameTv = itemView.findViewById(R.id.tv_name_right);
    }

    /**
     * The listeners created here capture chatBeanList and position, so a later click acts on
     * whatever element sits at that index when the click happens.
     */
    public void setData(List<ChatBean> chatBeanList ,int position) {
        // isSelf picks the side: true shows only rightRl, false fills the left views.
        if (chatBeanList.get(position).realmGet$isSelf()) {
            leftRl.setVisibility(View.GONE);
            rightRl.setVisibility(View.VISIBLE);
            AiteMsg aiteMsg = GsonUtils.jsonToAiteMsg(chatBeanList.get(position).realmGet$content());
            // Looks up the mentioned member by userId. The highlight is set only when that member
            // exists locally.
            GroupMember to = RealmManager.getRealm().where(GroupMember.class)
                    .equalTo("userId", aiteMsg.to).findFirst();
            // @所有人 (to 0) has no member: its text shows without the highlight.
            rightContentTv.setText(aiteMsg.text);
            //如果有@人信息
            if (to != null) {
                SpannableString spannableString = new SpannableString(aiteMsg.text);
                ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#4a90e2"));
                // 高亮长度最多为 5
                int end = 5 >= (to.realmGet$markupName().length() + 2) ? to.realmGet$markupName().length() + 2 : 5;
                spannableString.setSpan(highlightSpan, 0, end , Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                rightContentTv.setText(spannableString);
            }
            // Reads the sender's name and avatar from the message's member, so member must be set
            // on the ChatBean.
            rightNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());

            //设置圆形头像
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), rightAvatarIv);
            // The icon is visible exactly when isSuccess is false.
            failedIv.setVisibility(chatBeanList.get(position).realmGet$isSuccess() ? View.GONE : View.VISIBLE);

            rightAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            failedIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only a connected service resends; otherwise the message stays marked failed
                    // and the icon stays visible.
                    if (IMCloudManager.getService().isConnected()) {

                        //如果联网状态，立即更新状态
                        chatBeanList.get(position).realmSet$isSuccess(true);
                        failedIv.setVisibility(View.GONE);

                        // Resends the same ChatBean to its group as a group @-message.
                        IMCloudManager.sendGroupMsgSendReq(chatBeanList.get(position).realmGet$groupId(), IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT, chatBeanList.get(position));

                        //更新数据库
                        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                ChatBean chatBean = RealmManager.getRealm().where(ChatBean.class).equalTo("localSign", chatBeanList.get(position).realmGet$localSign()).findFirst();
                                chatBean.realmSet$isSuccess(true);
                            }
                        });
                    } else {
                        chatBeanList.get(position).realmSet$isSuccess(false);
                    }
                }
            });
        }else{
            leftAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });

            // When content is null, none of the left views are touched in this call.
            if (chatBeanList.get(position).realmGet$content() != null) {
                AiteMsg aiteMsg = GsonUtils.jsonToAiteMsg(chatBeanList.get(position).realmGet$content());
                GroupMember to = RealmManager.getRealm().where(GroupMember.class).equalTo("userId", aiteMsg.to).findFirst();
                leftContentTv.setText(aiteMsg.text);
                if (to != null) {
                    SpannableString spannableString = new SpannableString(aiteMsg.text);
                    ForegroundColorSpan highlightSpan = new ForegroundColorSpan(Color.parseColor("#4a90e2"));
                    // The left side has no cap of 5: "Alice" gives end 7, so the text must hold at
                    // least 7 characters.
                    spannableString.setSpan(highlightSpan, 0, to.realmGet$markupName().length() + 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    leftContentTv.setText(spannableString);
                }
                leftRl.setVisibility(View.VISIBLE);
                rightRl.setVisibility(View.GONE);
                leftNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
                //设置圆形头像
                ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), leftAvatarIv);
            }
        }
    }
}
