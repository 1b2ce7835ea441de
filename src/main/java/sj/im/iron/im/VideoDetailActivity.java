/*
 * Shows a group's video messages as swipeable pages, starting at the video whose send time matches
 * the intent extra, with a like bar and a bottom sheet listing who liked the current video.
 * onCreate reads msgId, groupId and sendTime, loads the group's video ChatBeans from Realm, builds
 * one fragment per message, then asks IMCloudManager for like details. Those details come back
 * through the EventBus handler getDianZan(resp), which fills likeList and the counter. Swiping
 * replaces msgId and userIndex, which later like requests, the avatar dialog and private red
 * envelopes all read. The red envelope dialog fetches the balance over REST, and its spinner runs
 * until a PriRedPagEvent arrives.
 */
package sj.im.iron.im;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.protobuf.ByteString;

import io.reactivex.observers.DisposableObserver;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.data.event.AiteEvent;
import sj.im.iron.data.event.GetAmount;
import sj.im.iron.data.event.PriRedPagEvent;
import sj.im.iron.im.adapter.BottomDianZanAdapter;
import sj.im.iron.im.adapter.VideoSwitchAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.im.fragment.VideoDetailFragment;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.MoneyFormat;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wallet.activity.RechargeActivity;

public class VideoDetailActivity extends BaseActivity {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.vp)
    ViewPager viewPager;
    @BindView(R.id.tv_num)
    TextView numTv;
    @BindView(R.id.iv_avatar)
    ImageView avaIv;
    @BindView(R.id.ll_dianzan)
    LinearLayout dianzanLl;
    @BindView(R.id.ll_height)
    LinearLayout heightLl;
    @BindView(R.id.iv_hongxin)
    ImageView hongxinIv;
    @BindView(R.id.iv_jiantou)
    ImageView jiantouIv;
    @BindView(R.id.rl)
    RelativeLayout rl;
    @BindView(R.id.rl_behavior)
    RelativeLayout behaviorRl;
    VideoSwitchAdapter adapter;
    BottomDianZanAdapter bottomAdapter;
    /**
     * Video messages of the group, oldest first; ViewPager page i, fragmentList entry i and
     * msgList entry i all describe the same message.
     */
    List<ChatBean> msgList = new ArrayList<>();
    List<VideoDetailFragment> fragmentList = new ArrayList<>();
    /**
     * Id of the message whose likes are queried and sent; starts as the intent extra (-1 if
     * absent) and is replaced by the selected page's message id on every page change.
     */
    long msgId;
    /**
     * Position of the first message whose sendTime equals the extra; stays -1 when none matches,
     * and then initViewPager neither moves the pager nor loads the avatar.
     */
    int index = -1;
    /**
     * Backing list handed to bottomAdapter; setRecyclerView clears and refills this same instance,
     * so notifyDataSetChanged is enough to refresh the grid.
     */
    List<IMBase.MBIMGroupMessageLikeDetails> likeList = new ArrayList<>();
    long groupId;
    BottomSheetBehavior sheetBehavior;
    /**
     * Last state reported by the bottom sheet callback, starting as collapsed.
     */
    int state = BottomSheetBehavior.STATE_COLLAPSED;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_video_detail;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must not be null here; missing keys fall back to -1, and a sendTime of -1
        // normally matches no message, leaving index at -1.
        msgId = getIntent().getExtras().getLong("msgId", -1);
        groupId = getIntent().getExtras().getLong("groupId", -1);
        sendTime = getIntent().getExtras().getLong("sendTime", -1);
        // queryVideoMsg must run before initViewPager, because the pager builds its fragments from
        // msgList and jumps to index.
        queryVideoMsg();
        initViewPager();
        getDianZan();
        // The adapter wraps likeList, and the grid shows 8 likers per row.
        bottomAdapter = new BottomDianZanAdapter(likeList, this);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 8));
        recyclerView.setAdapter(bottomAdapter);
        setBehavior();
    }

    private void setBehavior() {
        sheetBehavior = BottomSheetBehavior.from(behaviorRl);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                state = newState;
                // The arrow icon follows the sheet; on collapse the like bar's translation is
                // reset so it returns to its layout position.
                if (newState == BottomSheetBehavior.STATE_EXPANDED) {
                    jiantouIv.setImageResource(R.mipmap.dianzan_hengxian);
                } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    jiantouIv.setImageResource(R.mipmap.jiantou_dianzan);
                    dianzanLl.setTranslationY(0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (!Float.isNaN(slideOffset)) {
                    // keep the like bar vertically centred in the visible part of the sheet while it slides
                    int offset = recyclerView.getHeight() - DisplatUtils.dp2px(BaseApplication.getContext(), 50);
                    // The cast applies to the sum, then integer division halves it. With 50dp =
                    // 150px, a recycler height of 600 and slideOffset 0.5: offset = 450, off =
                    // (225 + 150) / 2 = 187; with the bar's top at 40 and height 60, initY = 70
                    // and the bar moves by 117px.
                    int off = (int) (offset * slideOffset + DisplatUtils.dp2px(BaseApplication.getContext(), 50)) / 2;
                    int initY = dianzanLl.getTop() + dianzanLl.getHeight() / 2;
                    int desY = off - initY;
                    dianzanLl.setTranslationY(desY);
                }
            }
        });
    }

    /**
     * Sends only the request for the current msgId; the reply is handled by the getDianZan(resp)
     * subscriber at the end of the class.
     */
    private void getDianZan() {
        IMCloudManager.getDianZan(msgId);
    }

    /**
     * Reads the resp field, so the caller must have stored the reply there first, as the details
     * handler does.
     */
    private void setRecyclerView() {
        likeList.clear();
        likeList.addAll(resp.getLikeDetailsListList());
        bottomAdapter.notifyDataSetChanged();
    }

    /**
     * Last successful like-details reply.
     */
    IMMsg.MBIMPduGroupMessageLikeDetailsResp resp;

    /**
     * Each fragment receives its message's content string. The change listener is added after
     * setCurrentItem, so the initial jump does not run onPageSelected and msgId keeps the intent's
     * value.
     */
    private void initViewPager() {
        for (int i = 0; i < msgList.size(); i++) {
            VideoDetailFragment videoFragment = VideoDetailFragment.newInstance(msgList.get(i).realmGet$content());
            fragmentList.add(videoFragment);
        }
        adapter = new VideoSwitchAdapter(getSupportFragmentManager(), fragmentList);
        viewPager.setAdapter(adapter);
        if (index != -1) {
            viewPager.setCurrentItem(index);
            setUser(index);
        }
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // A new page refreshes the avatar, points userIndex and msgId at that message,
                // re-queries likes and puts the like bar back in place.
                setUser(position);
                userIndex = position;
                msgId = msgList.get(position).realmGet$msgId();
                getDianZan();
                dianzanLl.setTranslationY(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Every scroll state change, including settling to idle, collapses the sheet.
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    /**
     * On the first like a hint dialog appears, and only its confirm button sends the like and
     * stores the flag; closing it sends nothing. Later likes skip the dialog. The dialog is 75% of
     * the screen width.
     */
    private void dianZan() {
        if (SPManager.getFirstDianZan()) {
            Dialog dianzanHintDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_hint_money, null);
            dianzanHintDialog.setContentView(inflate);
            inflate.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dianzanHintDialog.dismiss();
                }
            });
            inflate.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPManager.savaFirstDianZan();
                    dianzanHintDialog.dismiss();
                    IMCloudManager.dianZan(groupId, msgId);
                    doDianZanAnim();
                    getDianZan();
                }
            });
            Window window = dianzanHintDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = (int) (DisplatUtils.getPhoneWidth(BaseApplication.getContext()) * 0.75);
            window.setAttributes(attributes);
            dianzanHintDialog.show();
        } else {
            IMCloudManager.dianZan(groupId, msgId);
            doDianZanAnim();
            getDianZan();
        }
    }

    private void doDianZanAnim() {
        // The counter is raised locally before any reply; the next successful details reply
        // overwrites likeNum and the text.
        numTv.setText(++likeNum + "");
        hongxinIv.setImageResource(R.mipmap.huangshou);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.baishou);
        // The overlay scales 0.7 → 1.5 → 0.8 on both axes over 1000ms, then fades over 800ms, so
        // each like shows for about 1.8 seconds.
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(iv, "scaleX", 0.7f, 1.5f, 0.8f).setDuration(1000);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(iv, "scaleY", 0.7f, 1.5f, 0.8f).setDuration(1000);
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(iv, "alpha", 1f, 0f).setDuration(800);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplatUtils.dp2px(this, 90), DisplatUtils.dp2px(this, 90));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(iv, params);
        AnimatorSet set = new AnimatorSet();
        set.play(scaleXAnim).with(scaleYAnim).before(fadeAnim);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The faded image is taken off again, so repeated likes leave no views behind.
                rl.removeView(iv);
            }
        });
        set.start();
    }

    /**
     * Local like count: raised by doDianZanAnim, overwritten by each successful details reply, set
     * to 0 when the details handler gets null.
     */
    private int likeNum;

    /**
     * Only a success result changes the icon; a failed reply leaves whatever doDianZanAnim already
     * set.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void diZanEvent(IMMsg.MBIMGroupMessageLikeResp resp) {
        if (resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS_VALUE) {
            hongxinIv.setImageResource(R.mipmap.huangshou);
        }
    }

    /**
     * Send time from the intent, used to pick the starting video.
     */
    long sendTime;

    private void queryVideoMsg() {
        // Filters by groupId, then keeps only video messages, sorted by sendTime ascending.
        RealmResults<ChatBean> allVideo = RealmManager.getRealm().where(ChatBean.class)
                .equalTo("groupId", groupId)
                .findAll()
                .where()
                .equalTo("contentType", IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO_VALUE).findAllSorted("sendTime", Sort.ASCENDING);
        msgList.addAll(allVideo.subList(0, allVideo.size()));
        for (int i = 0; i < msgList.size(); i++) {
            // The break keeps the first match, so if two videos share a send time the earlier
            // position is chosen; userIndex starts on the same message.
            if (msgList.get(i).realmGet$sendTime() == sendTime) {
                index = i;
                userIndex = index;
                break;
            }
        }
    }

    @OnClick(R.id.back)
    public void closePage(View v) {
        finish();
    }

    /**
     * Shows the sender of the current video (msgList entry at userIndex, which must exist) with
     * buttons to message them or send them a private red envelope.
     */
    @OnClick(R.id.iv_avatar)
    public void choseAvatar(View v) {
        Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_click_user_avatar, null);
        dialog.setContentView(inflate);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = (int) (DisplatUtils.getPhoneWidth(this) * 0.75);
        inflate.findViewById(R.id.tv_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMsg(msgList.get(userIndex));
                dialog.dismiss();
            }
        });
        inflate.findViewById(R.id.tv_hongbao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRedPagDialog();
                dialog.dismiss();
            }
        });
        ImageView avaIv = inflate.findViewById(R.id.iv_avatar);
        ImageLoader.loadCircleImage(this, msgList.get(userIndex).realmGet$member().realmGet$avatar(), avaIv);
        TextView nameTv = inflate.findViewById(R.id.tv_name);
        nameTv.setText(msgList.get(userIndex).realmGet$member().realmGet$markupName());
        TextView sexTv = inflate.findViewById(R.id.tv_sex);
        // A sex value of 2 shows "女"; any other value shows "男".
        sexTv.setText(msgList.get(userIndex).realmGet$member().realmGet$sex() == 2 ? "女" : "男");
        dialog.show();
    }

    @OnClick(R.id.ll_dianzan)
    public void clickDianZan(View v) {
        dianZan();
    }

    /**
     * Created once on the first showRedPagDialog call and reused afterwards, so its listeners and
     * input filter are set up only once.
     */
    private Dialog priRedPagDialog;
    private ObjectAnimator priRotation;
    private ObjectAnimator rotation;
    /**
     * Balance in hundredths, shown divided by 100: 12345 displays as 123.45.
     */
    long balanceMoney;

    private void showRedPagDialog() {
        if (priRedPagDialog == null) {
            priRedPagDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            View root = LayoutInflater.from(this).inflate(R.layout.dialog_sifahongbao, null);
            priRedPagDialog.setContentView(root);
            priRedPagDialog.setCancelable(false);
            TextView balanceTv = root.findViewById(R.id.tv_yue);
            // On first creation this shows the cached balanceMoney; the getAmount call below
            // replaces it once the server answers.
            balanceTv.setText("可用余额 " + balanceMoney / 100f + "元");
            root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    priRedPagDialog.dismiss();
                }
            });
            EditText moneyEt = root.findViewById(R.id.et_moeny);
            // a leading "." becomes "0.", and at most two decimal places are accepted
            moneyEt.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Example: typing "." into an empty field yields "0.". Once the field holds a
                    // dot with two digits after it, such as "12.34", the part from the dot has
                    // length 3 and every further insertion is rejected with "", including digits
                    // typed before the dot. Returning null keeps the input as typed.
                    if (source.equals(".") && dest.toString().length() == 0) {
                        return "0.";
                    }
                    if (dest.toString().contains(".")) {
                        int index = dest.toString().indexOf(".");
                        String substring = dest.toString().substring(index);
                        if (substring.length() == 3) {
                            return "";
                        }
                    }
                    return null;
                }
            }});
            moneyEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    TextView hintTv = root.findViewById(R.id.tv_hint);
                    // The hint doubles as the validity flag: it is INVISIBLE only for a non-empty
                    // number no greater than 200, and the send button checks exactly that
                    // visibility.
                    if (s.length() == 0) {
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("");
                    } else {
                        if (!MoneyFormat.isNumber(s.toString())) {
                            hintTv.setVisibility(View.VISIBLE);
                            hintTv.setText("输入金额错误!");
                        } else {
                            if (Float.valueOf(s.toString()) > 200) {
                                hintTv.setVisibility(View.VISIBLE);
                                hintTv.setText("输入金额过大!");
                            } else {
                                hintTv.setVisibility(View.INVISIBLE);
                                hintTv.setText("");
                            }
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            root.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView sureTv = root.findViewById(R.id.tv_sure);
                    // This label is set by reciverPriRedPagEvent after a failed send; tapping it
                    // opens RechargeActivity and restores the normal label instead of sending.
                    if (sureTv.getText().toString().startsWith("余额不足")) {
                        PageJump.startActivity(VideoDetailActivity.this, RechargeActivity.class);
                        sureTv.setText("发红包");
                    } else {
                        TextView moneyHintTv = root.findViewById(R.id.tv_hint);
                        // Sending blanks and disables the button and spins the image; the animator
                        // is built once with infinite repeats and is only stopped by
                        // reciverPriRedPagEvent.
                        if (moneyHintTv.getVisibility() == View.INVISIBLE && !moneyEt.getText().toString().equals("")) {
                            ImageView animIv = root.findViewById(R.id.iv_anim);
                            animIv.setVisibility(View.VISIBLE);
                            sureTv.setText("");
                            sureTv.setEnabled(false);
                            if (priRotation == null) {
                                priRotation = ObjectAnimator.ofFloat(animIv, "rotation", 0f, 360f).setDuration(1000);
                                priRotation.setInterpolator(new AccelerateDecelerateInterpolator());
                                priRotation.setRepeatCount(ValueAnimator.INFINITE);
                            }
                            priRotation.start();
                            sendPriRedPagMsg(moneyEt.getText().toString());
                        }
                    }
                }
            });
        }
        // Every opening of the dialog refreshes the balance, including reopening the cached
        // dialog.
        TextView balanceTv = priRedPagDialog.findViewById(R.id.tv_yue);
        getAmount(balanceTv);
        priRedPagDialog.show();
    }

    /**
     * Builds the request from an empty GetAccountReq: its bytes are RSA-encrypted as data, the
     * user id string is RSA-encrypted as token, and the client tag is "ANDROID". A code of 0 means
     * the data is decrypted with the stored AES key and parsed, and its balance is cached and
     * shown; any other code shows the server message as a toast.
     */
    private void getAmount(TextView moneyTv) {
        RESTAccount.GetAccountReq accountReq = RESTAccount.GetAccountReq.newBuilder().build();
        byte[] requestBytes = null;
        try {
            byte[] encrypt = RSAUtils.encrypt(accountReq.toByteArray());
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
                    public void onNext(@io.reactivex.annotations.NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        if (restBaseResultModel.getCode() == 0) {
                            try {
                                RESTAccount.GetAccountResp accountResp = RESTAccount.GetAccountResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                balanceMoney = accountResp.getBalance();
                                // The text is written only when the dialog exists and a view was
                                // passed in, while balanceMoney is updated in every success case.
                                if (priRedPagDialog != null && moneyTv != null) {
                                    moneyTv.setText("可用余额 " + accountResp.getBalance() / 100f + "元");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showShortToast(restBaseResultModel.getMsg());
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    /**
     * Balance refreshes requested through GetAmount only run while the red envelope dialog is
     * showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverAmountEvent(GetAmount event) {
        if (priRedPagDialog != null && priRedPagDialog.isShowing()) {
            TextView balanceTv = priRedPagDialog.findViewById(R.id.tv_yue);
            getAmount(balanceTv);
        }
    }


    /**
     * Builds a red envelope ChatBean for the sender of the current video. The amount is stored
     * times 100 as a float, so "12.5" becomes 1250.0; isSuccess mirrors whether the IM service is
     * connected, and localSign reuses the send time.
     */
    private void sendPriRedPagMsg(final String money) {
        ChatBean chatBean = new ChatBean();
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else {
            chatBean.realmSet$isSuccess(false);
        }
        chatBean.realmSet$isRead(true);
        chatBean.realmSet$sendTime(System.currentTimeMillis());
        Map map = new HashMap<>();
        map.put("amount", Float.valueOf(money) * 100);
        map.put("to", msgList.get(userIndex).realmGet$member().realmGet$userId());
        map.put("type", 2);
        chatBean.realmSet$content(GsonUtils.mapToGson(map));
        chatBean.realmSet$localSign(chatBean.realmGet$sendTime());
        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE);
        chatBean.realmSet$groupId(groupId);
        chatBean.realmSet$isSelf(true);
        chatBean.realmSet$redPagType(2);
        IMCloudManager.sendGroupMsgSendReq(groupId, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, chatBean);
        // The sender's own GroupMember is attached to the bean only after the send call.
        chatBean.realmSet$member(RealmManager.getRealm().where(GroupMember.class).equalTo("userId", SPManager.getUserId(this)).findFirst());
    }

    /**
     * Ends the sending state started by the send button: it re-enables the button and stops the
     * spinner. Success closes the dialog; failure switches the label to the recharge prompt that
     * the button's click handler recognises.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverPriRedPagEvent(PriRedPagEvent event) {
        if (priRedPagDialog != null) {
            TextView sureTv = priRedPagDialog.findViewById(R.id.tv_sure);
            sureTv.setEnabled(true);
            if (priRotation != null && priRotation.isRunning()) {
                priRotation.cancel();
                priRedPagDialog.findViewById(R.id.iv_anim).setVisibility(View.GONE);
            }
            if (event.isSuccess) {
                sureTv.setText("发红包");
                priRedPagDialog.dismiss();
            } else {
                sureTv.setText("余额不足,去充值");
            }
        }
    }

    /**
     * Posts the current video's ChatBean as an AiteEvent; whatever subscribes to that event
     * decides how to start the message.
     */
    private void sendMsg(ChatBean chatBean) {
        EventBus.getDefault().post(new AiteEvent(chatBean));
    }

    /**
     * Loads the sender's avatar of the message at position into the header image.
     */
    private void setUser(int position) {
        ImageLoader.loadCircleImage(this, msgList.get(position).realmGet$member().realmGet$avatar(), avaIv);
    }

    /**
     * Position of the video currently shown; set by queryVideoMsg and onPageSelected, and read by
     * choseAvatar and sendPriRedPagMsg.
     */
    int userIndex = 0;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDianZan(IMMsg.MBIMPduGroupMessageLikeDetailsResp resp) {
        // A success reply sets the count, the liker grid and the icon from isLiked. A null reply
        // resets the count to 0 and shrinks heightLl to 50dp. A non-null failure changes nothing.
        if (resp != null && resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS_VALUE) {
            likeNum = resp.getLikeNum();
            this.resp = resp;
            setRecyclerView();
            numTv.setText(resp.getLikeNum() + "");
            if (resp.getIsLiked()) {
                hongxinIv.setImageResource(R.mipmap.huangshou);
            } else {
                hongxinIv.setImageResource(R.mipmap.baishou);
            }
        } else if (resp == null) {
            likeNum = 0;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) heightLl.getLayoutParams();
            layoutParams.height = DisplatUtils.dp2px(this, 50);
            heightLl.setLayoutParams(layoutParams);
        }
    }
}
