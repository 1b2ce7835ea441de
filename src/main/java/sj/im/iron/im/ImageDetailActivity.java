/*
 * Shows a group's image messages as a swipeable gallery of zoomable photos, with a like counter, a
 * bottom sheet listing likers, and a sender dialog that can post a mention event or send a red
 * envelope. onCreate reads msgId, groupId and sendTime from the intent, loads the group's image
 * ChatBeans from Realm sorted by send time, and finds the page whose sendTime matches. It then
 * builds one PhotoView per message and requests like details. Like details, like results and red
 * envelope outcomes arrive as EventBus events on the main thread, while the balance arrives
 * through an Rx observer. msgId and userIndex follow the selected page, so likes and dialog
 * actions refer to the image on screen.
 */
package sj.im.iron.im;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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

import com.github.chrisbanes.photoview.PhotoView;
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
import sj.im.iron.im.adapter.ImageVpAdapter;
import sj.im.iron.im.core.IMCloudManager;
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

public class ImageDetailActivity extends BaseActivity {

    @BindView(R.id.rl) RelativeLayout rl;
    @BindView(R.id.vp) ViewPager viewPager;
    @BindView(R.id.iv_hongxin) ImageView hongxinIv;
    @BindView(R.id.iv_avatar) ImageView avaIv;
    @BindView(R.id.rl_behavior) RelativeLayout behaviorRl;
    @BindView(R.id.recyclerView) RecyclerView recyclerView;
    @BindView(R.id.tv_num) TextView numTv;
    @BindView(R.id.ll_dianzan) LinearLayout dianzanLl;
    @BindView(R.id.iv_jiantou) ImageView jiantouIv;
    @BindView(R.id.ll_height) LinearLayout heightLl;

    /**
     * Starts as the tapped message's id from the intent, or -1 if absent. Each page selection
     * replaces it with that page's id, and like requests and likes use it.
     */
    long msgId;
    long groupId;
    long balanceMoney;
    private Dialog priRedPagDialog;

    BottomSheetBehavior sheetBehavior;
    List<ChatBean> msgList = new ArrayList<>();
    List<PhotoView> photoList = new ArrayList<>();
    ImageVpAdapter adapter;
    /**
     * Position of the message whose sendTime equals the intent's. It stays -1 when none match, and
     * then the pager opens at page 0 with no avatar loaded until another page is selected.
     */
    int index = -1;
    long sendTime;
    List<IMBase.MBIMGroupMessageLikeDetails> likeList = new ArrayList<>();
    BottomDianZanAdapter bottomAdapter;
    /**
     * Mirrors the last state reported to the bottom sheet callback.
     */
    int state = BottomSheetBehavior.STATE_COLLAPSED;
    /**
     * Last successful like details response. setRecyclerView reads it, so it must be assigned
     * before that call.
     */
    IMMsg.MBIMPduGroupMessageLikeDetailsResp resp;
    /**
     * Position in msgList whose sender the avatar dialog, the mention event and the red envelope
     * target. It is set from index at query time and from each selected page.
     */
    int userIndex = 0;

    /**
     * Local like count. Each successful details response overwrites it, and doDianZanAnim
     * increments it before the server answers.
     */
    private int likeNum;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_img_detail;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras. Missing keys fall back to -1.
        msgId = getIntent().getExtras().getLong("msgId", -1L);
        groupId = getIntent().getExtras().getLong("groupId", -1L);
        sendTime = getIntent().getExtras().getLong("sendTime", -1);
        // A null TextView makes getAmount update only balanceMoney, so the balance is known before
        // the red envelope dialog first shows.
        getAmount(null);

        // Order matters: queryImageMsg fills msgList and index, and initViewPager builds pages and
        // the start position from them.
        queryImageMsg();
        initViewPager();
        getDianZan();
        bottomAdapter = new BottomDianZanAdapter(likeList, this);
        // Eight likers per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 8));
        recyclerView.setAdapter(bottomAdapter);
        // The sheet callback is attached only after the views are bound and the adapters set.
        setBehavior();
    }

    private void setBehavior() {
        // BottomSheetBehavior.from throws IllegalArgumentException unless behaviorRl's layout
        // params carry a BottomSheetBehavior.
        sheetBehavior = BottomSheetBehavior.from(behaviorRl);
        sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                state = newState;
                // The arrow icon swaps between the two resting states. Collapsing also puts the
                // like button back at its laid-out position.
                if(newState == BottomSheetBehavior.STATE_EXPANDED) {
                    jiantouIv.setImageResource(R.mipmap.dianzan_hengxian);
                } else if(newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    jiantouIv.setImageResource(R.mipmap.jiantou_dianzan);
                    dianzanLl.setTranslationY(0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // NaN offsets are skipped so the translation is never set from an undefined value.
                if(!Float.isNaN(slideOffset)){
                    // Let d be 50dp in pixels. The band grows from d when collapsed (slideOffset
                    // 0) to the full recycler height when expanded (slideOffset 1).
                    int offset = recyclerView.getHeight() - DisplatUtils.dp2px(BaseApplication.getContext(),50);
                    // The cast applies to the sum, and the halving is integer division, so off is
                    // the middle of that band. Example: recycler height 450, d 150 and slideOffset
                    // 0.5 give (300*0.5+150)/2 = 150.
                    int off = (int) (offset*slideOffset + DisplatUtils.dp2px(BaseApplication.getContext(),50)) / 2;
                    // Centre of the like button in its laid-out position. With top 40 and height
                    // 60 it is 70, so the example above translates it by 150-70 = 80 pixels,
                    // centring it in the band.
                    int initY = dianzanLl.getTop() + dianzanLl.getHeight()/2;
                    int desY = off - initY;
                    dianzanLl.setTranslationY(desY);
                }


            }
        });
    }

    private void getDianZan() {
        // Nothing is returned here. The like views change only when an
        // MBIMPduGroupMessageLikeDetailsResp event reaches getDianZan(resp).
        IMCloudManager.getDianZan(msgId);
    }

    private void setRecyclerView() {
        // likeList is cleared and refilled rather than reassigned, which keeps the list object
        // that was handed to BottomDianZanAdapter.
        likeList.clear();
        likeList.addAll(resp.getLikeDetailsListList());
        bottomAdapter.notifyDataSetChanged();
    }

    private void initViewPager() {
        // All pages are created up front, one PhotoView per message, in msgList order.
        for(int i=0; i<msgList.size(); i++) {
            PhotoView photoView = new PhotoView(this);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            photoView.setLayoutParams(params);
            String content = msgList.get(i).realmGet$content();
            // Content holding "media-url" is parsed as JSON and replaced by its mediaUrl.
            // Otherwise the raw content string is handed to ImageLoader as the image source.
            if(content.contains("media-url")) {
                content = GsonUtils.jsonToMedia(content).mediaUrl;
            }
            ImageLoader.loadImage(this, content, photoView);
            photoList.add(photoView);
        }
        adapter = new ImageVpAdapter(photoList);
        viewPager.setAdapter(adapter);
        // The pager only jumps when queryImageMsg found a match. setUser is called here because
        // selecting the start page this way is not reported to the listener added below.
        if(index != -1) {
            viewPager.setCurrentItem(index);
            setUser(index);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setUser(position);
                msgId = msgList.get(position).realmGet$msgId();
                userIndex = position;
                getDianZan();
                dianzanLl.setTranslationY(0);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Any scroll state change, including the return to idle, collapses the like sheet.
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    private void dianZan() {
        // When the flag returns true, the like is sent only after confirmation. The flag is saved
        // only on confirm, so closing with iv_close brings the hint back on the next like.
        if(SPManager.getFirstDianZan()) {
            final Dialog dianzanHintDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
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
                    // The steps are saving the flag, then sending the like, playing the animation
                    // and re-requesting details. The last call refreshes the count and liker list
                    // from the server.
                    SPManager.savaFirstDianZan();
                    dianzanHintDialog.dismiss();
                    IMCloudManager.dianZan(groupId, msgId);
                    doDianZanAnim();
                    getDianZan();
                }
            });
            Window window = dianzanHintDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The dialog is sized to 75% of the screen width.
            attributes.width = (int) (DisplatUtils.getPhoneWidth(BaseApplication.getContext()) * 0.75);
            window.setAttributes(attributes);
            dianzanHintDialog.show();
        } else {
            // These are the same three steps as the confirm button, without the hint.
            IMCloudManager.dianZan(groupId, msgId);
            doDianZanAnim();
            getDianZan();
        }

    }

    private void doDianZanAnim() {
        // Pre-increment shows the new count at once. The next successful details response replaces
        // it with the server's number.
        numTv.setText(++likeNum + "");
        hongxinIv.setImageResource(R.mipmap.huangshou);
        ImageView iv = new ImageView(this);
        iv.setImageResource(R.mipmap.baishou);

        // Each scale goes from 0.7 up to 1.5 and settles at 0.8 over 1000 ms, and the fade lasts
        // 800 ms.
        final ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(iv,"scaleX", .7f,1.5f,.8f).setDuration(1000);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(iv,"scaleY", .7f,1.5f,.8f).setDuration(1000);
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(iv,"alpha", 1f, 0f).setDuration(800);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DisplatUtils.dp2px(this, 90),DisplatUtils.dp2px(this, 90));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(iv,params);

        AnimatorSet set = new AnimatorSet();
        // before() makes the fade start only after both scales finish, so one like plays for about
        // 1800 ms.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void diZanEvent(IMMsg.MBIMGroupMessageLikeResp resp) {
        // Only a success code changes the icon. Other codes leave the icon and the incremented
        // count as they are.
        if(resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {
            hongxinIv.setImageResource(R.mipmap.huangshou);
        }
    }

    private void queryImageMsg() {
        // Filters by groupId, then by image content type, and sorts ascending by sendTime, so
        // pages run from oldest to newest.
        RealmResults<ChatBean> results = RealmManager.getRealm().where(ChatBean.class).equalTo("groupId", groupId).findAll()
                .where().equalTo("contentType",IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE).findAllSorted("sendTime", Sort.ASCENDING);
        // addAll copies the managed ChatBean references into a plain list that the pager and
        // dialogs index by position.
        msgList.addAll(results.subList(0,results.size()));
        for(int i=0; i<msgList.size(); i++) {
            // The tapped image is found by send time, not by msgId. The first equal sendTime wins.
            if(msgList.get(i).realmGet$sendTime() == sendTime) {
                index = i;
                userIndex = index;
                break;
            }
        }
    }

    @OnClick(R.id.iv_close)
    public void closePage(View view) {
        finish();
    }

    private void setUser(int position) {
        // Requires the message's member to be set, because the avatar is read from it.
        ImageLoader.loadCircleImage(this,msgList.get(position).realmGet$member().realmGet$avatar(),avaIv);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getDianZan(IMMsg.MBIMPduGroupMessageLikeDetailsResp resp) {
        // There are two branches. A successful response refreshes the count, the liker grid and
        // the icon. A null resp zeroes the count and shrinks heightLl to 50dp. A non-null response
        // with another code changes nothing.
        if (resp != null && resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {
            likeNum = resp.getLikeNum();
            this.resp = resp;
            setRecyclerView();
            numTv.setText(resp.getLikeNum() + "");
            // The icon reflects whether the current user has liked this image according to the
            // server.
            if(resp.getIsLiked()) {
                hongxinIv.setImageResource(R.mipmap.huangshou);
            } else {
                hongxinIv.setImageResource(R.mipmap.baishou);
            }
        }else if(resp == null){
            likeNum = 0;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)heightLl.getLayoutParams();
            layoutParams.height = DisplatUtils.dp2px(this,50);
            heightLl.setLayoutParams(layoutParams);
        }
    }

    @OnClick(R.id.ll_dianzan)
    public void clickDianZan(View view) {
        dianZan();
    }

    @OnClick(R.id.iv_avatar)
    public void choseAvatar(View view) {
        // A new dialog is built on every tap and filled from the sender of msgList[userIndex].
        final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_click_user_avatar,null);
        dialog.setContentView(inflate);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = (int) (DisplatUtils.getPhoneWidth(this)*.75);

        inflate.findViewById(R.id.tv_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity finishes right after posting the mention event for this sender's
                // message.
                sendMsg(msgList.get(userIndex));
                dialog.dismiss();
                finish();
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
        ImageLoader.loadCircleImage(this, msgList.get(userIndex).realmGet$member().realmGet$avatar(),avaIv);
        TextView nameTv = inflate.findViewById(R.id.tv_name);
        nameTv.setText(msgList.get(userIndex).realmGet$member().realmGet$markupName());
        TextView sexTv = inflate.findViewById(R.id.tv_sex);
        // A sex value of 2 selects the first label. Every other value selects the second.
        sexTv.setText(msgList.get(userIndex).realmGet$member().realmGet$sex() == 2 ? "女" : "男");
        dialog.show();
    }

    private void showRedPagDialog() {
        // The dialog is built once and reused, so typed text and button state stay between
        // openings. Only the balance line is refreshed on each call.
        if(priRedPagDialog == null) {
            priRedPagDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            final View root = LayoutInflater.from(this).inflate(R.layout.dialog_sifahongbao, null);
            priRedPagDialog.setContentView(root);
            priRedPagDialog.setCancelable(false);
            final TextView balanceTv = root.findViewById(R.id.tv_yue);
            // balanceMoney is kept in hundredths, so 12345 shows as 123.45.
            balanceTv.setText("可用余额 " + balanceMoney / 100.0f + "元");

            //关闭
            root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    priRedPagDialog.dismiss();
                }
            });
            //edittext
            final EditText moneyEt = root.findViewById(R.id.et_moeny);

            //过滤小数点后两位以后的数字
            moneyEt.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                           int dstart, int dend) {
                    // A dot typed into an empty field becomes "0.".
                    if (source.equals(".") && dest.toString().length() == 0) {
                        return "0.";
                    }
                    // dest is the text before the edit. Once it holds a dot followed by two
                    // characters, such as "12.34" whose tail ".34" has length 3, every insertion
                    // is rejected, including ones before the dot. "12.3" still accepts input.
                    if (dest.toString().contains(".")) {
                        int index = dest.toString().indexOf(".");
                        String substring = dest.toString().substring(index);
                        if (substring.length() == 3) {
                            return "";
                        }
                    }
                    // Returning null keeps the typed source unchanged.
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
                    // The hint is the validity flag read by the confirm button. An empty field
                    // shows it blank, bad text or more than 200 shows an error, and only an
                    // acceptable amount makes it INVISIBLE.
                    if(s.length()==0) {
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("");
                    }else if(!MoneyFormat.isNumber(s.toString())) {
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("输入金额错误!");
                    } else if(Float.valueOf(s.toString()) > 200) {
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("输入金额过大!");
                    }else {
                        hintTv.setVisibility(View.INVISIBLE);
                        hintTv.setText("");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            //确定
            root.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView sureTv = root.findViewById(R.id.tv_sure);

                    // The button label doubles as state. After a failed send,
                    // reciverPriRedPagEvent sets a label with this prefix, so the next click opens
                    // RechargeActivity and restores the label.
                    if(sureTv.getText().toString().startsWith("余额不足")) {
                        PageJump.startActivity(ImageDetailActivity.this,RechargeActivity.class);
                        sureTv.setText("发红包");
                    } else {
                        TextView moneyHintTv = root.findViewById(R.id.tv_hint);
                        // A send happens only with an INVISIBLE hint and non-empty text. An empty
                        // field keeps the hint VISIBLE, so it is rejected either way.
                        if(moneyHintTv.getVisibility()==View.INVISIBLE && !moneyEt.getText().toString().equals("")) {
                            ImageView animIv = root.findViewById(R.id.iv_anim);
                            animIv.setVisibility(View.VISIBLE);
                            sureTv.setText("");
                            sureTv.setEnabled(false);
                            // The spinner animator is created once and repeats without end until
                            // reciverPriRedPagEvent cancels it. The button stays disabled until
                            // then.
                            if(priRotation == null) {
                                priRotation = ObjectAnimator.ofFloat(animIv,"rotation",0f,360f).setDuration(1000);
                                priRotation.setInterpolator(new AccelerateDecelerateInterpolator());
                                priRotation.setRepeatCount(ObjectAnimator.INFINITE);
                            }
                            priRotation.start();
                            sendPriRedPagMsg(moneyEt.getText().toString());
                        }
                    }

                }
            });
        }
        // The balance is refreshed each time the dialog is shown.
        TextView balanceTv = priRedPagDialog.findViewById(R.id.tv_yue);
        getAmount(balanceTv);
        priRedPagDialog.show();
    }

    private void getAmount(final TextView moneyTv) {
        // The empty account request is RSA-encrypted as the payload, and the user id as decimal
        // text is RSA-encrypted as the token. Both are wrapped with the client tag and serialized.
        // Exceptions are only printed.
        RESTAccount.GetAccountReq req = RESTAccount.GetAccountReq.newBuilder().build();
        byte[] data = null;
        byte[] bytes = null;
        try {
            byte[] encrypt = RSAUtils.encrypt(req.toByteArray());
            bytes = RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes());
            RESTBase.RESTBASERequestModel requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setToken(ByteString.copyFrom(bytes)).setData(ByteString.copyFrom(encrypt))
                    .setClientTag("ANDROID").build();
            data = requestModel.toByteArray();
        }catch (Exception e) {
            e.printStackTrace();
        }
        addDisposable(ApiModule.getApiManager().getUserBalance(data).subscribeWith(
                new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                            // Code 0 means success. The data is AES-decrypted with the stored key
                            // and parsed, and balanceMoney is updated even when no TextView was
                            // given. Any other code shows the server's message as a toast.
                            if (restBaseResultModel.getCode() == 0) {
                                try {
                                    byte[] decrypt = AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes());
                                    RESTAccount.GetAccountResp resp = RESTAccount.GetAccountResp.parseFrom(decrypt);
                                    balanceMoney = resp.getBalance();
                                    if(priRedPagDialog != null && moneyTv!= null) {
                                        moneyTv.setText("可用余额 " + resp.getBalance()/100.0f + "元");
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverAmountEvent(GetAmount event) {
        // A GetAmount event refreshes the balance only while the dialog is on screen.
        if(priRedPagDialog!= null && priRedPagDialog.isShowing()) {
            final TextView balanceTv = priRedPagDialog.findViewById(R.id.tv_yue);
            getAmount(balanceTv);
        }
    }

    private void sendPriRedPagMsg(String money) {
        ChatBean chatBean = new ChatBean();
        // isSuccess records only whether the service was connected at send time.
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else {
            chatBean.realmSet$isSuccess(false);
        }
        chatBean.realmSet$isRead(true);
        chatBean.realmSet$sendTime(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        // The amount is stored in hundredths to match the balance display, so "12.5" becomes
        // 1250.0.
        map.put("amount",Float.valueOf(money)*100);
        // The red envelope goes to the sender of the image at userIndex.
        map.put("to", msgList.get(userIndex).realmGet$member().realmGet$userId());
        map.put("type", 2);
        chatBean.realmSet$content(GsonUtils.mapToGson(map));
        // localSign reuses the send timestamp set just above.
        chatBean.realmSet$localSign(chatBean.realmGet$sendTime());
        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE);
        chatBean.realmSet$groupId(groupId);
        chatBean.realmSet$isSelf(true);
        chatBean.realmSet$redPagType(2);
        IMCloudManager.sendGroupMsgSendReq(groupId, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, chatBean);
        // The current user's GroupMember is looked up in Realm by user id, and findFirst can yield
        // null.
        chatBean.realmSet$member(RealmManager.getRealm().where(GroupMember.class).equalTo("userId", SPManager.getUserId(this)).findFirst());
    }

    /**
     * The animator is shared between the confirm click, which starts it, and the outcome event,
     * which stops it.
     */
    private ObjectAnimator priRotation;
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverPriRedPagEvent(PriRedPagEvent event) {
        // The button is always re-enabled. The spinner is hidden only if it was still running.
        // Success restores the label and closes the dialog, and failure sets the label that routes
        // the next click to recharge.
        if(priRedPagDialog != null) {
            TextView sureTv = priRedPagDialog.findViewById(R.id.tv_sure);
            sureTv.setEnabled(true);
            if(priRotation!=null) {
                if(priRotation.isRunning()) {
                    priRotation.cancel();
                    priRedPagDialog.findViewById(R.id.iv_anim).setVisibility(View.GONE);
                }
            }
            if(event.isSuccess) {
                sureTv.setText("发红包");
                priRedPagDialog.dismiss();
            } else {
                sureTv.setText("余额不足,去充值");
            }
        }
    }

    private void sendMsg(ChatBean chatBean) {
        // Only posts the message on the default EventBus. choseAvatar finishes the activity right
        // afterwards.
        EventBus.getDefault().post(new AiteEvent(chatBean));
    }

}
