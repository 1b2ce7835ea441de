/*
 * Shows one group found by a search, lets the user pay its join price from their account balance,
 * and sends the join request. onCreate reads the search response from the intent, fills the views
 * from its first group, asks the IM service for member details and fetches the balance. Later
 * results arrive through the event handlers on the main thread. The price and balance fields, both
 * in cents, are shared by the balance callback, the pay dialog and its buttons. The commit
 * button's label is also the state that decides whether a click pays or opens recharge, and the
 * join response stops the spinner and either swaps in the success panel or shows an error toast.
 */
package sj.im.iron.im;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.google.protobuf.ByteString;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.GetAmount;
import sj.im.iron.data.event.GoMain;
import sj.im.iron.im.adapter.GroupMemberOverviewAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wallet.activity.RechargeActivity;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

public class GroupInfoActivity extends BaseActivity {
    /**
     * Search result passed in by the caller; only its first group entry (index 0) is read anywhere
     * here.
     */
    IMGroup.MBIMPduGroupSearchResp searchResp;
    @BindView(R.id.tv_group_id)
    TextView groupIdTv;
    @BindView(R.id.tv_group_name)
    TextView nameGroupTv;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    private GroupMemberOverviewAdapter adapter;
    /**
     * Same list instance the adapter holds, so appending here and then notifying the adapter is
     * how the horizontal member row updates.
     */
    private List<IMBase.MBIMGroupMember> groupMemberListList = new ArrayList<>();
    @BindView(R.id.btn_join)
    Button joinBtn;
    @BindView(R.id.toolbar)
    TopBar toolbar;
    /**
     * Built on the first join click and reused afterwards; it stays null until then, which the
     * balance callback and the event handlers check before touching its views.
     */
    private Dialog dialog;
    @BindView(R.id.et_groupName)
    EditText groupNameEt;
    @BindView(R.id.et_groupInfo)
    EditText groupInfoEt;
    @BindView(R.id.et_groupnotice)
    EditText groupNoticeEt;
    @BindView(R.id.tv_group_count)
    TextView countTv;
    @BindView(R.id.iv_avatar)
    ImageView avaIv;
    /**
     * Last fetched balance, in cents like price; it stays 0 until the first successful balance
     * response, so a dialog opened before that shows the recharge label until the refresh arrives.
     */
    long balance;
    private ObjectAnimator rotation;
    /**
     * Group join price in cents; for example 1990 is displayed as ¥19.9元.
     */
    long price;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_info;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the rest: it sets searchResp and price, which the join button label and
        // every later balance comparison depend on.
        getIntentData();
        setToolBar();
        // With a null view this only stores the balance in the field; no dialog text is touched.
        getAmount(null);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adapter = new GroupMemberOverviewAdapter(this, groupMemberListList);
        recyclerView.setAdapter(adapter);
    }

    private void setToolBar() {
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });
    }

    private void getIntentData() {
        // Requires extras holding a Serializable under "data"; a missing bundle or key fails here,
        // and getGroupInfo(0) needs at least one entry.
        searchResp = (IMGroup.MBIMPduGroupSearchResp) getIntent().getExtras().getSerializable("data");
        price = searchResp.getGroupInfo(0).getPrice();
        setView();
        // The reply is handled later by groupDetailEvent.
        IMCloudManager.sendGroupDetailInfoReq(searchResp.getGroupInfo(0).getGroupId());
        // Float division keeps the cents: price 1990 gives 1990 / 100.0f = 19.9, so the label
        // reads ¥19.9元，加入铁群.
        joinBtn.setText("¥" + price / 100.0f + "元，加入铁群");
    }

    private void setView() {
        nameGroupTv.setText(searchResp.getGroupInfo(0).getName());
        groupIdTv.setText(searchResp.getGroupInfo(0).getCode());
        groupNameEt.setText(searchResp.getGroupInfo(0).getName());
        groupInfoEt.setText(searchResp.getGroupInfo(0).getDesc());
        groupNoticeEt.setText(searchResp.getGroupInfo(0).getNotice());
        ImageLoader.loadCircleImage(this, searchResp.getGroupInfo(0).getIcon(), avaIv);
    }

    public void click(View v) {
        switch (v.getId()) {
            case R.id.btn_join:
                // With a null view this refreshes only the balance field, so an already built
                // dialog keeps its current labels when shown again.
                getAmount(null);
                showDialog();
                break;
        }
    }

    /**
     * Fetches the account balance over REST: the request body and the user id token are
     * RSA-encrypted, and the reply data is AES-decrypted with the stored key and parsed. The
     * balance field is updated on every successful reply, while the given view and the dialog's
     * commit label change only when both moneyTv and the dialog exist.
     */
    private void getAmount(final TextView moneyTv) {
        RESTAccount.GetAccountReq accountReq = RESTAccount.GetAccountReq.newBuilder().build();
        byte[] requestBytes = null;
        try {
            byte[] encrypt = RSAUtils.encrypt(accountReq.toByteArray());
            // The token is the user id as a decimal string, encrypted separately from the body.
            requestBytes = RESTBase.RESTBASERequestModel.newBuilder()
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .setData(ByteString.copyFrom(encrypt))
                    .setClientTag("ANDROID").build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        addDisposable(ApiModule.getApiManager().getUserBalance(requestBytes)
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        // Code 0 means success; any other code shows the server's message as a
                        // toast.
                        if (restBaseResultModel.getCode() == 0) {
                            try {
                                RESTAccount.GetAccountResp accountResp = RESTAccount.GetAccountResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(),
                                        SPManager.getAes()));
                                balance = accountResp.getBalance();

                                if (dialog != null && moneyTv != null) {
                                    moneyTv.setText("可用余额:" + accountResp.getBalance() / 100.0f + "元");
                                    TextView commitTv = dialog.findViewById(R.id.btn_commit);
                                    // Example: balance 500 against price 1990 gives the recharge
                                    // label, and balance 2000 gives the pay-now label.
                                    if (balance >= price) {
                                        commitTv.setText("立即支付");
                                    } else {
                                        commitTv.setText("余额不足,去充值");
                                    }

                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showShortToast(restBaseResultModel.getMsg());
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * Builds the pay dialog once and afterwards only reshows it, so its listeners and size are set
     * a single time.
     */
    private void showDialog() {
        if (dialog == null) {
            dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            final View root = LayoutInflater.from(this).inflate(R.layout.dialog_join_pay, null);
            final TextView priceTv = root.findViewById(R.id.tv_money);
            final TextView commitTv = root.findViewById(R.id.btn_commit);
            // The label is chosen from the balance known at this moment; the getAmount call below
            // replaces it when the fresh balance arrives.
            if (balance >= price) {
                commitTv.setText("立即支付");
            } else {
                commitTv.setText("余额不足,去充值");
            }
            priceTv.setText("¥" + price / 100.0f + "元");
            TextView balanceTv = root.findViewById(R.id.tv_balance);
            getAmount(balanceTv);
            root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            root.findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The label is the dispatch state: the pay-now text sends the join request,
                    // the insufficient-balance text opens recharge, and any other text does
                    // nothing.
                    if (commitTv.getText().toString().equals("立即支付")) {
                        ImageView loadIv = root.findViewById(R.id.iv_loading);
                        // The spinner animator is created once. An infinite repeat count makes it
                        // run until joinGroupEvent cancels it.
                        if (rotation == null) {
                            rotation = ObjectAnimator.ofFloat(loadIv, "rotation", 0f, 360f).setDuration(1000);
                            rotation.setInterpolator(new AccelerateDecelerateInterpolator());
                            rotation.setRepeatCount(ValueAnimator.INFINITE);
                        }
                        rotation.start();
                        // The result comes back through joinGroupEvent.
                        IMCloudManager.sendGroupJoinApplyReq(searchResp.getGroupInfo(0).getGroupId());
                    } else if (commitTv.getText().toString().startsWith("余额不足")) {
                        Bundle bundle = new Bundle();
                        // Passes the shortfall in cents: price 1990 with balance 500 sends 1490.
                        bundle.putLong("data", price - balance);
                        PageJump.startActivityWithData(GroupInfoActivity.this, RechargeActivity.class, bundle);
                    }

                }
            });
            root.findViewById(R.id.btn_chat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // This activity's own goMain handler also receives this event and finishes the
                    // screen.
                    EventBus.getDefault().post(new GoMain());
                }
            });
            dialog.setContentView(root);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            // The dialog is 80% of the screen width and a fixed 250 dp tall; on a 1080 px wide
            // screen the width is 864 px.
            lp.width = (int) (DisplatUtils.getPhoneWidth(this) * 0.8);
            lp.height = DisplatUtils.dp2px(this, 250);
            window.setAttributes(lp);
        }

        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverAmountEvent(GetAmount event) {
        // Reloads only when the dialog exists, so that its balance text and commit label reflect
        // the new amount.
        if (dialog != null) {
            TextView balanceTv = dialog.findViewById(R.id.tv_balance);
            getAmount(balanceTv);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupDetailEvent(IMGroup.MBIMPduGroupDetailInfoResp infoResp) {
        if (infoResp != null) {
            // Shows the member count taken from the response.
            countTv.setText("其他" + infoResp.getGroupDetailInfo().getGroupMemberListCount() + "人");
            // Appends rather than replaces, so each detail response adds its members to the shared
            // list.
            groupMemberListList.addAll(infoResp.getGroupDetailInfo().getGroupMemberListList());
            adapter.notifyDataSetChanged();
            // Stops at the first member whose id matches the logged-in user and relabels the join
            // button.
            for (int i = 0; i < groupMemberListList.size(); i++) {
                if (groupMemberListList.get(i).getUserId() == SPManager.getUserId(this)) {
                    joinBtn.setText("已在群中");
                    break;
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void joinGroupEvent(IMGroup.MBIMPduGroupJoinApplyResp joinResp) {
        // Hides and stops the spinner for every delivered response, including a null one, before
        // the result code is read.
        if (dialog != null) {
            dialog.findViewById(R.id.iv_loading).setVisibility(View.GONE);
            if (rotation != null && rotation.isRunning()) {
                rotation.cancel();
            }
        }
        if (joinResp != null) {
            switch (joinResp.getResultCode()) {
                // Result 0 hides the payment panel and shows the rl_hide panel inside the dialog.
                case 0:
                    if (dialog != null) {
                        dialog.findViewById(R.id.rl_hide).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.rl_pay).setVisibility(View.GONE);
                    }
                    break;
                // Each known failure code shows its own toast; any other result code leaves the
                // dialog unchanged.
                case IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_GROUP_ALREADY_IN_VALUE:
                    ToastUtils.showShortToast("你已经在群中了!");
                    break;
                case IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_GROUP_JOIN_FAILED_VALUE:
                    ToastUtils.showShortToast("加群失败!");
                    break;
                case IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_GROUP_APPLY_FAILED_VALUE:
                    ToastUtils.showShortToast("申请加群失败!");
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void goMain(GoMain e) {
        finish();
    }
}
