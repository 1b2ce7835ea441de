/*
 * Renders a video chat row with a preview image: the right-hand layout for the user's own messages
 * and the left-hand one for others. setData stores the position, groupId and msgId in fields. It
 * then routes touches on the clickable area to one shared GestureDetector. A confirmed single tap
 * opens VideoDetailActivity for the last bound position, and a double tap posts a DoubleClick
 * event with msgId. Avatar taps post ClickAvaEvent. Tapping the failure marker on an own message
 * posts FailedRecent with the bean.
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
import sj.im.iron.im.VideoDetailActivity;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;

public class VideoHolder extends RecyclerView.ViewHolder {
    private Context context;
    @BindView(R.id.iv_first_img_left)
    ImageView leftFirstIv;
    @BindView(R.id.rl_voice_left)
    RelativeLayout leftRl;
    @BindView(R.id.tv_name_left)
    TextView nameLeftTv;
    @BindView(R.id.iv_avatar_left)
    ImageView avatarLeftIv;

    @BindView(R.id.iv_avatar_right)
    ImageView avatarRightIv;
    @BindView(R.id.rl_voice_right)
    RelativeLayout rightRl;
    @BindView(R.id.tv_name_right)
    TextView nameRightTv;
    @BindView(R.id.iv_first_img_right)
    ImageView rightFirstIv;

    @BindView(R.id.iv_send_failed)
    ImageView failedIv;
    @BindView(R.id.rl_click_right)
    RelativeLayout rightClick;
    @BindView(R.id.rl_click_left)
    RelativeLayout leftClick;
    @BindView(R.id.right_play)
    ImageView rightPlay;

    @BindView(R.id.left_play)
    ImageView leftPlay;
     List<ChatBean> chatBeanList;

    /**
     * Appended to a video URL before it is loaded as an image, so the preview is a still frame
     * rather than the video itself.
     */
    public static final String VIDEO_VIEW_SETTING = "?vframe/jpg/offset/1/w/600/h/600";

    /**
     * Written by setData and read by the gesture callbacks, so taps act on the most recently bound
     * position.
     */
    long groupId,msgId;
    int postion;
    public VideoHolder(View itemView, Context context, List<ChatBean> chatBeanList) {
        super(itemView);
        // Single tap opens the video detail, double tap posts a DoubleClick event
        gestureDetector = new GestureDetector(this.context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                singleClickImage(postion);
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                doDoubleClick();
                return super.onDoubleTap(e);
            }
        });
        ButterKnife.bind(this, itemView);
        this.context = context;
        this.chatBeanList = chatBeanList;
    }
    GestureDetector gestureDetector;
    /**
     * postion must be set here because the gesture callbacks read this field, not a captured
     * position.
     */
    public void setData(final int position) {
        this.postion = position;
        groupId = chatBeanList.get(position).realmGet$groupId();
        msgId = chatBeanList.get(position).realmGet$msgId();
        if (chatBeanList.get(position).realmGet$isSelf()) {
            leftRl.setVisibility(View.GONE);
            rightRl.setVisibility(View.VISIBLE);
            nameRightTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), avatarRightIv);
            String content = chatBeanList.get(position).realmGet$content();
            // Own content takes one of three paths. JSON containing media-url is unwrapped to its
            // mediaUrl and loaded with the frame suffix. A string containing http is loaded the
            // same way. Anything else goes to loadVideoImage unchanged.
            if (content.contains("media-url")) {
                content = GsonUtils.jsonToMedia(content).mediaUrl;
                ImageLoader.loadImage(context, content + VIDEO_VIEW_SETTING, 20, 0, rightFirstIv);
            } else if (content.contains("http")) {
                ImageLoader.loadImage(context, content + VIDEO_VIEW_SETTING, 20, 0, rightFirstIv);
            }else {
                ImageLoader.loadVideoImage(context, content, rightFirstIv);
            }
            failedIv.setVisibility(chatBeanList.get(position).realmGet$isSuccess() ? View.GONE : View.VISIBLE);
            // Retry is not done here; the bean is posted as FailedRecent for an EventBus
            // subscriber to handle.
            failedIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new FailedRecent( chatBeanList.get(position)));
                }
            });

            avatarRightIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            // Being clickable makes the view consume the down event even when the detector returns
            // false, so later events of the gesture still reach this listener.
            rightClick.setClickable(true);
            rightClick.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning the detector's result lets it see the whole touch sequence and
                    // tell a single tap from a double tap.
                    return gestureDetector.onTouchEvent(event);
                }
            });
        } else {
            leftRl.setVisibility(View.VISIBLE);
            rightRl.setVisibility(View.GONE);
            ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), avatarLeftIv);
            nameLeftTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
            avatarLeftIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
                }
            });
            leftClick.setClickable(true);
            // Received content is unwrapped only when it contains media-url. Otherwise it is used
            // as is and always gets the frame suffix, with no loadVideoImage fallback.
            String content = chatBeanList.get(position).realmGet$content();
            if (content.contains("media-url")){
                content = GsonUtils.jsonToMedia(content).mediaUrl;
            }


            ImageLoader.loadImage(context, content + VIDEO_VIEW_SETTING, 20, 0, leftFirstIv);
            leftClick.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent( event);
                }
            });
        }
    }

    /**
     * Passes the entry's msgId, groupId and sendTime as long extras to VideoDetailActivity.
     */
    private void singleClickImage(int position){
        Bundle bundle = new Bundle();
        bundle.putLong("msgId", chatBeanList.get(position).realmGet$msgId());
        bundle.putLong("groupId", chatBeanList.get(position).realmGet$groupId());
        bundle.putLong("sendTime", chatBeanList.get(position).realmGet$sendTime());
        PageJump.startActivityWithData(context, VideoDetailActivity.class,bundle);
    }
    /**
     * Uses msgId from the last setData call rather than reading the list.
     */
    private void doDoubleClick(){
        EventBus.getDefault().post(new DoubleClick(msgId));
    }

}
