/*
 * Renders a plain text chat row. The user's own messages get the right-hand layout with a failure
 * marker; others get the left-hand layout. setData receives the list and position on every call
 * instead of keeping them in the holder. Avatar taps post a ClickAvaEvent on EventBus. For own
 * messages the failure marker is also a resend button. When the IM service reports a connection,
 * it marks the bean successful, sends it again through IMCloudManager as a text group message, and
 * updates the stored record found by localSign.
 */
package sj.im.iron.im.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.event.ClickAvaEvent;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.utils.ImageLoader;

public class TextMsgHolder extends RecyclerView.ViewHolder {
    private Context context;
    private ImageView leftAvatarIv;
    private TextView leftNameTv;
    private TextView leftContentTv;
    private RelativeLayout leftRl;
    private ImageView rightAvatarIv;
    private RelativeLayout rightRl;
    private TextView rightNameTv;
    private TextView rightContentTv;

    /**
     * The only view bound by ButterKnife; the others are found by id in the constructor.
     */
    @BindView(R.id.iv_send_failed)
    ImageView failedIv;

    public TextMsgHolder(View itemView,Context context) {
        super(itemView);
        this.context = context;
        ButterKnife.bind(this, itemView);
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
     * Both branches set the visibility of both sides because holders are recycled. Only the self
     * branch touches failedIv.
     */
    public void setData(final List<ChatBean> chatBeanList, final int position) {
        if (chatBeanList.get(position).realmGet$isSelf()) {
            leftRl.setVisibility(View.GONE);
            rightRl.setVisibility(View.VISIBLE);
            rightContentTv.setText(chatBeanList.get(position).realmGet$content());
            rightNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());

            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), rightAvatarIv);
            // The marker is shown only when the bean's isSuccess flag is false.
            failedIv.setVisibility(chatBeanList.get(position).realmGet$isSuccess() ? View.GONE : View.VISIBLE);
            rightAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            // Resend a failed message when the service is connected
            failedIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resend runs only while connected; otherwise the bean is flagged unsuccessful
                    // and the marker stays visible.
                    if (IMCloudManager.getService().isConnected()) {
                        // The in-memory bean is marked sent and the marker hidden before the
                        // request goes out, so the row looks sent at once.
                        chatBeanList.get(position).realmSet$isSuccess(true);
                        failedIv.setVisibility(View.GONE);

                        IMCloudManager.sendGroupMsgSendReq(chatBeanList.get(position).realmGet$groupId(), IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT, chatBeanList.get(position));

                        // Runs off the UI thread and finds the stored row by localSign, so the
                        // update depends on that value identifying this message.
                        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                            @Override public void execute(Realm realm) {
                                ChatBean bean = RealmManager.getRealm().where(ChatBean.class).
                                        equalTo("localSign", chatBeanList.get(position).realmGet$localSign()).findFirst();

                                bean.realmSet$isSuccess(true);
                            }
                        });

                    } else {
                        chatBeanList.get(position).realmSet$isSuccess(false);
                    }
                }
            });
        } else {
            // Received rows get only an avatar listener; there is no failure marker handling on
            // this side.
            leftAvatarIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            leftRl.setVisibility(View.VISIBLE);
            rightRl.setVisibility(View.GONE);
            leftContentTv.setText(chatBeanList.get(position).realmGet$content());
            leftNameTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), leftAvatarIv);
        }
    }


}
