/*
 * Shows one red envelope, identified by the "sn" extra, and sends the user on according to its
 * status. onCreate reads the "sn", "type" and "content" extras, shows a wait indicator and asks
 * IMCloudManager for the envelope's detail. The reply arrives as an event in snDetailEvent on the
 * main thread, which stores it in redPagResult and then either fills this screen or forwards to
 * SeeRedPagReceiveActivity and closes. The open button sends an open request; openResPagEvent
 * handles its reply by forwarding to the same screen with both replies. That forwarding bundles
 * whatever redPagResult holds at that moment, so it depends on an earlier detail reply.
 */
package sj.im.iron.im;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.data.bean.SnBean;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.user.UpDateUserDetailActivity;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

public class RedPagDetailActivity extends BaseActivity {
    @BindView(R.id.tv_open)
    TextView openTv;
    @BindView(R.id.iv_avatar)
    ImageView avatarIv;
    @BindView(R.id.toolbar)
    TopBar toolBar;
    @BindView(R.id.rl_qunhongbao)
    RelativeLayout qunhongbaoRl;
    @BindView(R.id.rl_sirenhongbao)
    RelativeLayout sirenhongbaoRl;
    @BindView(R.id.iv_avatar_left)
    ImageView leftAvatarIv;
    @BindView(R.id.tv_name_left)
    TextView leftNameTv;
    @BindView(R.id.iv_avatar_right)
    ImageView rightAvatarIv;
    @BindView(R.id.tv_name_right)
    TextView rightNameTv;
    @BindView(R.id.tv_red_title)
    TextView titleTv;
    @BindView(R.id.tv_money)
    TextView moneyTv;
    @BindView(R.id.tv_hint)
    TextView hintTv;
    /**
     * Envelope serial used by both requests and passed under "sn" to SeeRedPagReceiveActivity.
     */
    String sn;
    /**
     * Picks the panel: 0x01 selects the qunhongbaoRl layout and 0x02 the sirenhongbaoRl one; for a
     * received envelope only 0x02 stays on this screen.
     */
    int type;
    /**
     * JSON read by GsonUtils.jsonToSnBean only for a received envelope of type 0x02, to get the
     * receiver id and the amount.
     */
    String content;

    /**
     * Last successful detail reply, set in snDetailEvent and put under "redpag" in every bundle
     * sent to SeeRedPagReceiveActivity; null until such a reply arrives.
     */
    IMMsg.MBIMPduRedEnvelopeResultGetResp redPagResult;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_red_pag_detail;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar();
        sn = getIntent().getExtras().getString("sn");
        type = getIntent().getExtras().getInt("type");
        content = getIntent().getExtras().getString("content");
        // The extras must be read before this call, because the request uses sn.
        querySn();
    }

    /**
     * The result does not come back as a return value but as an event to snDetailEvent, which also
     * hides the wait indicator shown here.
     */
    private void querySn() {
        showWait();
        IMCloudManager.getSnRedPagDetail(sn);
    }

    //显示群红包或私聊红包
    private void showOrHide(int type) {
        // Any type other than 0x01 or 0x02 leaves both panels as the layout set them.
        if (type == 0x01) {
            qunhongbaoRl.setVisibility(View.VISIBLE);
            sirenhongbaoRl.setVisibility(View.GONE);
        } else if (type == 0x02) {
            qunhongbaoRl.setVisibility(View.GONE);
            sirenhongbaoRl.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the detail reply. A null reply or a non-zero result code only shows a network-error
     * toast. Pending, received, expired and returned statuses each get a branch, and any other
     * status leaves the screen unchanged. stopWait runs at the end on every path, including after
     * finish().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void snDetailEvent(IMMsg.MBIMPduRedEnvelopeResultGetResp resp) {
        if (resp != null && resp.getResultCode() == 0) {
            redPagResult = resp;
            //可打开状态
            if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_PENDING) {
                // The type-matched panel is shown first, then showQunRedPag switches to the
                // qunhongbaoRl panel whatever the type was.
                showOrHide(type);
                showQunRedPag(resp);
            }
            //已领取状态
            else if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RECEIVED) {
                //是个人红包
                if (type == 0x02) {
                    showOrHide(type);
                    // Both parties are looked up in the local GroupMember table: the sender by the
                    // reply's senderId, and the receiver by the "to" field of the content JSON.
                    // Names and avatars are filled only when both are found.
                    GroupMember sender = RealmManager.getRealm()
                            .where(GroupMember.class)
                            .equalTo("userId", Long.valueOf(resp.getSenderId()))
                            .findFirst();
                    SnBean sendContent = GsonUtils.jsonToSnBean(content);
                    GroupMember receiver = RealmManager.getRealm()
                            .where(GroupMember.class)
                            .equalTo("userId", Long.valueOf(sendContent.to))
                            .findFirst();
                    if (sender != null && receiver != null) {
                        ImageLoader.loadCircleImage(this, sender.realmGet$avatar(), leftAvatarIv);
                        ImageLoader.loadCircleImage(this, receiver.realmGet$avatar(), rightAvatarIv);
                        leftNameTv.setText(sender.realmGet$markupName());
                        rightNameTv.setText(receiver.realmGet$markupName());
                    }
                    // The amount is divided by 100 as a float before the unit is appended: 1250
                    // shows as 12.5 and 10000 as 100.0.
                    moneyTv.setText(Float.valueOf(sendContent.amount) / 100 + "元");
                    // The hint needs only the receiver, so it is set even when the sender was not
                    // found.
                    if (receiver != null) {
                        hintTv.setText(receiver.realmGet$markupName() + "已自动获得红包");
                    }
                } else {
                    // A received envelope of any other type is shown by SeeRedPagReceiveActivity
                    // with the reply and sn. This screen then finishes and unregisters, so no
                    // later event reaches it.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("redpag", redPagResult);
                    bundle.putSerializable("sn", sn);
                    PageJump.startActivityWithData(this, SeeRedPagReceiveActivity.class, bundle);
                    finish();
                    EventBus.getDefault().unregister(this);
                }

            }
            //红包已过期状态
            else if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_EXPIRED) {
                // Expired envelopes take the same forwarding path as received ones that are not of
                // type 0x02.
                Bundle bundle = new Bundle();
                bundle.putSerializable("redpag", redPagResult);
                bundle.putSerializable("sn", sn);
                PageJump.startActivityWithData(this, SeeRedPagReceiveActivity.class, bundle);
                finish();
                EventBus.getDefault().unregister(this);
            } else if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RETURNED) {//已退钱状态
                // Returned envelopes are forwarded the same way.
                Bundle bundle = new Bundle();
                bundle.putSerializable("redpag", redPagResult);
                bundle.putSerializable("sn", sn);
                PageJump.startActivityWithData(this, SeeRedPagReceiveActivity.class, bundle);
                finish();
                EventBus.getDefault().unregister(this);
            }
        } else {
            ToastUtils.showShortToast("网络错误");
        }
        stopWait();
    }

    /**
     * Finds the sender by id in the local GroupMember table to show the avatar and the "<name>的红包"
     * title; a sender not stored there leaves them as they are.
     */
    private void showQunRedPag(IMMsg.MBIMPduRedEnvelopeResultGetResp resp) {
        qunhongbaoRl.setVisibility(View.VISIBLE);
        sirenhongbaoRl.setVisibility(View.GONE);
        long senderId = resp.getSenderId();
        GroupMember sender = RealmManager.getRealm()
                .where(GroupMember.class)
                .equalTo("userId", Long.valueOf(senderId))
                .findFirst();
        if (sender != null) {
            ImageLoader.loadCircleImage(this, sender.realmGet$avatar(), avatarIv);
            titleTv.setText(sender.realmGet$markupName() + "的红包");
        }
    }

    /**
     * The left toolbar button closes the screen; the right one opens UpDateUserDetailActivity
     * without any data.
     */
    private void setToolBar() {
        toolBar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                super.onClickLeft();
                finish();
            }

            @Override
            public void onClickRight() {
                super.onClickRight();
                PageJump.startActivity(RedPagDetailActivity.this, UpDateUserDetailActivity.class);
            }
        });
    }

    /**
     * Sends the open request for sn behind a wait indicator; openResPagEvent hides the indicator
     * when the reply event arrives.
     */
    @OnClick(R.id.tv_open)
    public void openRed(View v) {
        showWait();
        IMCloudManager.openRedPag(sn);
    }

    /**
     * Forwards the open reply under "myself", together with sn and the detail stored in
     * redPagResult. It then finishes and unregisters, so a repeated reply is not handled here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void openResPagEvent(IMMsg.MBIMPduGroupMessageEnvelopeGetResp resp) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("myself", resp);
        bundle.putString("sn", sn);
        bundle.putSerializable("redpag", redPagResult);
        stopWait();
        PageJump.startActivityWithData(RedPagDetailActivity.this, SeeRedPagReceiveActivity.class, bundle);
        finish();
        EventBus.getDefault().unregister(this);
    }
}
