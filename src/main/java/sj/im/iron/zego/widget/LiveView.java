/*
 * Shows one participant's tile: a TextureView for video, a name, a like counter and camera, video
 * and mic toggles. The constructor inflates the layout, finds the views and wires their listeners,
 * stores userId, groupId and isNeedPlay, asks for the like count, then hides whatever this user
 * may not use. The listeners read userId, groupId and likeCount when they fire, so later setUserId
 * or setDianZanCount calls change what they send and show. The toggles act on the ZegoApiManager
 * singleton shared by every tile, not on this view alone.
 */
package sj.im.iron.zego.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sj.im.iron.R;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.MoneyFormat;
import sj.im.iron.zego.ZegoApiManager;

public class LiveView extends RelativeLayout {
    TextureView textureView;
    TextView nameTv;
    ImageView dianzanIv;
    RelativeLayout dianzanRl;
    CheckBox frontCb;
    CheckBox videoCb;
    CheckBox micCb;
    TextView countTv;
    RelativeLayout root;
    /**
     * When false, initViews hides textureView, so the tile shows no video surface.
     */
    boolean isNeedPlay=true;
    String userId;
    long groupId;
    int identity;
    /**
     * clickCount and preClickTime hold the double-tap state for root: 0 means no pending tap, 1
     * means one tap waiting for a second.
     */
    private int clickCount;
    private long preClickTime;
    /**
     * Local counter shown in countTv. setDianZanCount sets it, and each like sent from this tile
     * adds one to it.
     */
    int likeCount;
    public LiveView(Context context, String userId,long groupId,boolean isNeedPlay) {
        this(context, null,userId,groupId,isNeedPlay);
    }

    public LiveView(Context context, AttributeSet attrs, String userId,long groupId,boolean isNeedPlay) {
        this(context, attrs, 0,userId,groupId,isNeedPlay);
    }


    /**
     * initViews needs both the found views and the stored userId, so findViews and the field
     * assignments must come before it.
     */
    public LiveView(Context context, AttributeSet attrs, int defStyleAttr, String userId,long groupId,boolean isNeedPlay) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_liveview, this);
        findViews();
        this.userId=userId;
        this.groupId=groupId;
        this.isNeedPlay=isNeedPlay;
        // Nothing is returned here; the count on screen changes only through setDianZanCount.
        querySelfDianZanNum();
        initViews();
    }

    public void querySelfDianZanNum(){
        // The numeric check keeps Long.valueOf from throwing NumberFormatException on ids such as
        // non-digit text.
        if (MoneyFormat.isStringNumer(userId)) {
            IMCloudManager.getLiveLikeNum(groupId,Long.valueOf(userId));
        }

    }

    private void initViews() {
        if (!isNeedPlay) {
            textureView.setVisibility(View.GONE);
        }
        if (MoneyFormat.isStringNumer(userId)) {
            // Camera, video and mic controls stay visible only when the stored user id, as text,
            // is this tile's userId.
            if (!("" + SPManager.getUserId(getContext())).equals(userId)) {
                frontCb.setVisibility(View.GONE);
                videoCb.setVisibility(View.GONE);
                micCb.setVisibility(View.GONE);
            }
            // The member lookup uses Integer.valueOf, so a numeric id must also fit in an int or
            // this throws NumberFormatException.
            GroupMember member=RealmManager.getRealm()
                    .where(GroupMember.class)
                    .equalTo("userId",Integer.valueOf(userId))
                    .findFirst();
            // With no matching member, nameTv keeps the layout text until setName is called.
            if (member!=null) {
                nameTv.setText(member.realmGet$markupName());
            }
        } else {
            // A non-numeric userId gets no controls and no like area, so neither like path can run
            // for it.
            frontCb.setVisibility(View.GONE);
            videoCb.setVisibility(View.GONE);
            micCb.setVisibility(View.GONE);
            dianzanRl.setVisibility(View.GONE);
        }
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setIdentity(int identity) {
        this.identity = identity;
    }

    public TextureView getTextureView() {
        return textureView;
    }

    /**
     * true shows huangshou and false shows baishou. The click handlers only ever pass true.
     */
    public void setDianZanImg(boolean isDianZan) {
        if (isDianZan) {
            dianzanIv.setImageResource(R.mipmap.huangshou);
        } else {
            dianzanIv.setImageResource(R.mipmap.baishou);
        }
    }
    public void setDianZanCount(int count){
        // Keeps likeCount in step with the shown text, so local increments continue from it: after
        // setDianZanCount(5), one tap shows 6.
        likeCount=count;
        countTv.setText(""+count);
    }

    public void setName(String name) {
        nameTv.setText(name);
    }

    private void findViews() {
        nameTv = findViewById(R.id.tv_name);
        textureView = findViewById(R.id.textureView);
        dianzanIv = findViewById(R.id.iv_dianzan);
        frontCb = findViewById(R.id.cb_front);
        micCb = findViewById(R.id.cb_mic);
        videoCb = findViewById(R.id.cb_video);
        countTv = findViewById(R.id.tv_count);
        root = findViewById(R.id.rl_root);
        dianzanRl = findViewById(R.id.rl_dianzan);

        dianzanRl.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                //点赞
                if (!Long.valueOf(userId).equals(SPManager.getUserId(BaseApplication.getContext()))) {
                    setDianZanImg(true);
                    //调用点赞的接口
                    IMCloudManager.sendLiveDianZan(groupId, Long.valueOf(userId));
                    // The count goes up locally right after sending, without waiting for any
                    // reply.
                    countTv.setText("" + (++likeCount));
                }

            }
        });

        micCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The mic state is set on the shared ZegoLiveRoom, and the drawable then mirrors
                // the checked state.
                ZegoApiManager.getInstance().getZegoLiveRoom().enableMic(isChecked);
                if (!isChecked) {
                    micCb.setButtonDrawable(R.drawable.ic_video_micro_disable);
                } else {
                    micCb.setButtonDrawable(R.drawable.ic_video_micro);
                }
            }
        });
        videoCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ZegoApiManager.getInstance().setCameraStatus(isChecked);
                // Turning video off also hides this tile's textureView; turning it on shows it
                // again, even if isNeedPlay was false.
                textureView.setVisibility(isChecked ? VISIBLE : GONE);
                if (!isChecked) {
                    videoCb.setButtonDrawable(R.drawable.ic_video_camera_disable);
                } else {
                    videoCb.setButtonDrawable(R.drawable.ic_video_camera);
                }
            }
        });
        frontCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is passed straight through as the front-camera flag.
                ZegoApiManager.getInstance().getZegoLiveRoom().setFrontCam(isChecked);
            }
        });

        root.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 双击点赞
                if (clickCount == 0) {
                    // The first tap only records its time and waits for a second tap.
                    preClickTime=System.currentTimeMillis();

                    clickCount++;
                } else if (clickCount == 1) {
                    long curTime=System.currentTimeMillis();
                    // A like needs the second tap within 500 ms of the first, a numeric userId and
                    // a userId other than the stored one. With taps at 1000 and 1300 ms the gap is
                    // 300, so a like is sent; with 1000 and 1700 ms nothing happens.
                    if (curTime-preClickTime<500&&MoneyFormat.isStringNumer(userId)&&!Long.valueOf(userId).equals(SPManager.getUserId(BaseApplication.getContext()))) {
                        setDianZanImg(true);
                        //调用点赞的接口
                        IMCloudManager.sendLiveDianZan(groupId, Long.valueOf(userId));
                        countTv.setText("" + (++likeCount));
                    }

                    // State is reset after every second tap, whether or not a like was sent, so a
                    // late second tap does not start a new pair.
                    clickCount = 0;
                    preClickTime=0;
                } else {
                    clickCount = 0;
                    preClickTime=0;
                }
            }
        });
        // Any touch on the tile hides rl_danmu and closes the keyboard for et_danmu. Returning
        // false leaves the event unconsumed, so root's click listener still receives taps.
        root.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                EditText danmuEt = v.getRootView().getRootView().findViewById(R.id.et_danmu);
                RelativeLayout rl_danmu = v.getRootView().getRootView().findViewById(R.id.rl_danmu);
                rl_danmu.setVisibility(INVISIBLE);
                InputMethodUtils.closeIME(danmuEt);
                return false;
            }
        });
    }

}
