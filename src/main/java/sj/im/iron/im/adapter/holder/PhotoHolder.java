/*
 * Binds one image message to a row: the left layout for others' messages, the right layout for the
 * user's own. setData stores the position and message id in fields that a single GestureDetector
 * reads. A confirmed single tap on the image opens ImageDetailActivity with the message's ids and
 * send time; a double tap posts a DoubleClick event carrying the message id. Avatar taps post a
 * ClickAvaEvent, and tapping the send-failed icon posts a FailedRecent event, leaving resends to
 * EventBus subscribers. Images load through ImageLoader with 8dp rounded corners; avatars load as
 * circles.
 */
package sj.im.iron.im.adapter.holder;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.R;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.event.ClickAvaEvent;
import sj.im.iron.data.event.DoubleClick;
import sj.im.iron.data.event.FailedRecent;
import sj.im.iron.im.ImageDetailActivity;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;

public class PhotoHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.rl_voice_left)
    RelativeLayout leftRl;
    @BindView(R.id.rl_voice_right)
    RelativeLayout rightRl;
    @BindView(R.id.tv_name_left)
    TextView nameLeftTv;
    @BindView(R.id.tv_name_right)
    TextView nameRightTv;
    @BindView(R.id.iv_avatar_left)
    ImageView avatarLeftIv;
    @BindView(R.id.iv_avatar_right)
    ImageView avatarRightIv;
    @BindView(R.id.iv_left)
    ImageView leftIv;
    @BindView(R.id.iv_right)
    ImageView rightIv;
    @BindView(R.id.iv_send_failed)
    ImageView failedIv;

    // 图片预览压缩参数
    public static final String IMAGE_VIEW_SETTING = "?imageView2/2/w/200/h/200/format/png/interlace/1";
    private Context context;
    List<ChatBean> chatBeanList;

    public PhotoHolder(View itemView, Context context,List<ChatBean> chatBeanList) {
        super(itemView);
        this.context = context;
        ButterKnife.bind(this,itemView);
        this.chatBeanList = chatBeanList;
    }

    public void setData(final int position) {
        // These fields are read later by the gesture callbacks, so each tap acts on the most
        // recent setData call.
        this.postion = position;
        groupId = chatBeanList.get(position).realmGet$groupId();
        msgId = chatBeanList.get(position).realmGet$msgId();
        if (chatBeanList.get(position).realmGet$isSelf()) {
            leftRl.setVisibility(View.GONE);
            rightRl.setVisibility(View.VISIBLE);
            failedIv.setVisibility(chatBeanList.get(position).realmGet$isSuccess() ? View.GONE : View.VISIBLE);
            nameRightTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            //设置圆角图片
            ImageLoader.loadImageWithAll(context, chatBeanList.get(position).realmGet$content(), DisplatUtils.dp2px(context, 8), 0, rightIv);
            //设置圆形头像
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), avatarRightIv);

            avatarRightIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            // SimpleOnGestureListener returns false on the first touch, so the clickable view
            // itself must take that event; otherwise the rest of the gesture would not reach the
            // listener.
            rightIv.setClickable(true);
            rightIv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
            failedIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new FailedRecent(chatBeanList.get(position)));
                }
            });
        } else {
            leftRl.setVisibility(View.VISIBLE);
            rightRl.setVisibility(View.GONE);
            avatarLeftIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            nameLeftTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            String urlPath = chatBeanList.get(position).realmGet$content();
            // Content holding "media-url" is JSON whose mediaUrl gives the image; any other
            // content is used as the URL itself.
            if(urlPath.contains("media-url")) {
                urlPath = GsonUtils.jsonToMedia(urlPath).mediaUrl;
            }
            ImageLoader.loadImageWithAll(context, urlPath + IMAGE_VIEW_SETTING, DisplatUtils.dp2px(context, 8), 0, leftIv);
            //设置圆形头像
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), avatarLeftIv);
            leftIv.setClickable(true);
            leftIv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });
        }
    }

    int postion;
    long msgId;
    long groupId;

    /**
     * One detector serves both image views.
     */
    GestureDetector gestureDetector = new GestureDetector(context,
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    singleClickImage(postion);
                    // Returns the base class result after opening the detail screen.
                    return super.onSingleTapConfirmed(e);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    doDoubleClick();
                    return super.onDoubleTap(e);
                }
            }
    );

    /**
     * Passes msgId, groupId and sendTime in the bundle for ImageDetailActivity.
     */
    private void singleClickImage(int position) {
        Bundle bundle = new Bundle();
        bundle.putLong("msgId", chatBeanList.get(position).realmGet$msgId());
        bundle.putLong("groupId", chatBeanList.get(position).realmGet$groupId());
        bundle.putLong("sendTime", chatBeanList.get(position).realmGet$sendTime());
        PageJump.startActivityWithData(context, ImageDetailActivity.class, bundle);
    }

    /**
     * Uses msgId from the last setData, not a captured position.
     */
    private void doDoubleClick() {
        EventBus.getDefault().post(new DoubleClick(msgId));
    }
}
