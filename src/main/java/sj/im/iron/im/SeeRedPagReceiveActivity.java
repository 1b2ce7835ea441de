/*
 * Shows the details of a red envelope the user has opened. The screen has a section with the
 * user's own amount (from the "myself" extra), a title naming the sender as found in the local
 * Realm store, a status line, and a list of the claim records from the "redpag" extra. onCreate
 * reads the three extras and then fills the views in a fixed order. The "sn" extra drives a
 * request through IMCloudManager, and its reply arrives as an EventBus event on the main thread
 * that closes the wait indicator and rewrites the status line. A one-time hint about the service
 * fee appears only while SPManager reports a first open.
 */
package sj.im.iron.im;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.orhanobut.logger.Logger;

import java.text.DecimalFormat;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.im.adapter.RedPagDetailAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.user.UpDateUserDetailActivity;
import sj.im.iron.utils.DateFormatUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.SpannableStringUtils;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

/**
 * 查看收到的红包
 */

public class SeeRedPagReceiveActivity extends BaseActivity {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.toolbar)
    TopBar toolBar;
    @BindView(R.id.iv_avatar_my)
    ImageView avaIv;
    @BindView(R.id.tv_name_my)
    TextView nameTv;
    @BindView(R.id.tv_date_my)
    TextView dateTv;
    @BindView(R.id.tv_money_my)
    TextView moneyTv;
    @BindView(R.id.tv_hint_my)
    TextView hintTv;
    @BindView(R.id.iv_avatar)
    ImageView titleIv;
    @BindView(R.id.tv_title_redpag)
    TextView titleTv;
    @BindView(R.id.tv_detail)
    TextView detailTv;
    @BindView(R.id.ll_myself)
    LinearLayout myselfLl;
    @BindView(R.id.ll_first_hint)
    LinearLayout firstLl;
    IMMsg.MBIMPduGroupMessageEnvelopeGetResp mySelfResult;
    IMMsg.MBIMPduRedEnvelopeResultGetResp redPagResult;
    RedPagDetailAdapter adapter;
    private List<IMBase.MBIMRedEnvelopeResultRecord> resultList;
    private String sn;
    IMMsg.MBIMPduRedEnvelopeResultGetResp resp;
    @Override
    protected int getLayoutId() {
        return R.layout.layout_see_reciver;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The bound views are written right after this call returns, so they must already be bound
        // by then.
        super.onCreate(savedInstanceState);
        //拿到自己领取的红包金额 如果为null 不显示自己的view
        mySelfResult = (IMMsg.MBIMPduGroupMessageEnvelopeGetResp) getIntent().getExtras().getSerializable("myself");
        // The claim records shown in the list come from this extra, while the status line it sets
        // is later replaced by the reply to the sn query.
        redPagResult = (IMMsg.MBIMPduRedEnvelopeResultGetResp) getIntent().getExtras().getSerializable("redpag");
        sn=getIntent().getExtras().getString("sn");
        setMyselfView();
        setWhoseRedPag();
        setToolBar();
        // This runs after setWhoseRedPag, so the status text set from the extra stays visible only
        // until snDetailEvent replaces it.
        querySn();
        initRecyclerView();
    }

    private void setWhoseRedPag() {
        if (redPagResult!=null){
            // senderId is converted to a long to match the stored userId, and findFirst gives the
            // first matching member or null.
            GroupMember sender = RealmManager.getRealm().where(GroupMember.class).equalTo("userId", Long.valueOf(redPagResult.getSenderId())).findFirst();
            // A sender not stored locally leaves the title and avatar as they are.
            if (sender != null) {
                titleTv.setText(sender.realmGet$markupName()+"的红包");
                ImageLoader.loadCircleImage(SeeRedPagReceiveActivity.this, sender.realmGet$avatar(), titleIv);
            }
            // The three status checks are separate, so a status other than these three leaves
            // detailTv as the layout had it.
            if (redPagResult.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_EXPIRED) {
                detailTv.setText("红包已过期,剩余" + redPagResult.getRemain() + "个未领取");
            }
            if (redPagResult.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RECEIVED) {
                detailTv.setText("共" + redPagResult.getTotal() + "个红包,剩余" + redPagResult.getRemain() + "个未领取");
            }
            if (redPagResult.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RETURNED) {
                detailTv.setText("共" + redPagResult.getTotal() + "个红包,剩余" + redPagResult.getRemain() + "个未领取已退回");
            }
        }
    }

    private void setMyselfView() {
        if (mySelfResult != null) {
            ImageLoader.loadCircleImage(this, SPManager.getUserAvatar(this), avaIv);
            nameTv.setText(SPManager.getUserName(this));
            // The amount is treated as cents: 1050 / 100f gives 10.5, which shows as "10.5元".
            moneyTv.setText(mySelfResult.getAmount() / 100f + "元");
            // This is the time the screen was opened, not a time taken from the envelope.
            dateTv.setText(DateFormatUtils.format(System.currentTimeMillis()));
            // saveFirstOpen below turns this flag off, so the fee hint appears on only one visit.
            if (SPManager.getFirstOpen()){
                firstLl.setVisibility(View.VISIBLE);
                // Net after the 0.9% fee: 1000 cents * 0.991 / 100 = 9.91, which "0.00" formats as
                // "9.91" (50 cents as "0.50").
                double gold= mySelfResult.getAmount()*0.9910/100;
                DecimalFormat format = new DecimalFormat("0.00");
                String goldValue = format.format(gold);
                String str="平台每次收取0.9%的服务费，你本次到账"+goldValue+"元";
                // The prefix before the amount is 20 characters long, so the range from 20 to the
                // end colours exactly the amount and "元".
                SpannableStringUtils.setForegroundText(str, Color.parseColor("#4990e2"),20,str.length(), 18, hintTv);
                SPManager.saveFirstOpen();
            }else {
                firstLl.setVisibility(View.GONE);
            }

        } else {
            // With no result of its own, the user's whole section is hidden, including the fee
            // hint inside it.
            myselfLl.setVisibility(View.GONE);
        }
    }


    private void initRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the record list straight from the "redpag" extra, and the sn reply does
        // not change it.
        resultList = redPagResult.getResultListList();
        adapter = new RedPagDetailAdapter(this, resultList);
        recyclerView.setAdapter(adapter);
    }

    private void querySn() {
        showWait();
        // Nothing is returned here, because the result comes back later through snDetailEvent,
        // which also ends the wait started above.
        IMCloudManager.getSnRedPagDetail(sn);
    }

    /**
     * Delivery on the main thread lets the handler change views directly. It keeps the reply, logs
     * it, and maps the status to text the same way setWhoseRedPag does, but with the fresh counts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void snDetailEvent(IMMsg.MBIMPduRedEnvelopeResultGetResp resp) {
        this.resp=resp;
        Logger.e(resp.toString());
        stopWait();
        if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_EXPIRED) {
            detailTv.setText("红包已过期,剩余" + resp.getRemain() + "个未领取");
        }
        if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RECEIVED) {
            detailTv.setText("共" + resp.getTotal() + "个红包,剩余" + resp.getRemain() + "个未领取");
        }
        if (resp.getStatus() == IMCommandTypes.MBIMRedEnvelopeStatus.RED_ENVELOPE_RETURNED) {
            detailTv.setText("共" + resp.getTotal() + "个红包,剩余" + resp.getRemain() + "个未领取已退回");
        }

    }

    private void setToolBar() {
        // The left button closes this screen, and the right button opens UpDateUserDetailActivity
        // without passing any extras.
        toolBar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                super.onClickLeft();
                finish();
            }

            @Override
            public void onClickRight() {
                super.onClickRight();
                PageJump.startActivity(SeeRedPagReceiveActivity.this, UpDateUserDetailActivity.class);
            }
        });
    }
}
