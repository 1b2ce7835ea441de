/*
 * Runs the chat screen for one group, whose SimpleGroupInfo and unread count arrive in the intent
 * extras. The rows on screen live in chatBeanList, which ChatAdapter renders. Rows come from the
 * group's Realm data in pages of 20, or from IM service replies that arrive as EventBus events on
 * the main thread; both the list and Realm are updated before the adapter is notified. Outgoing
 * text, voice, image and video rows are added to the list and stored right away, then sent. Media
 * first gets an upload token and is uploaded, and later result events find the row again by
 * localSign or sendTime to mark it failed or successful or to give it a message id. A slide-out
 * mic line panel queries the group's live status and, after a confirm, opens the anchor or
 * audience screen, with permissions checked through the generated
 * ChatActivityPermissionsDispatcher.
 */
package sj.im.iron.im;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnTouch;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import com.google.gson.Gson;
import com.google.protobuf.ByteString;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import iron.im.sj.imcloud.network.PackageSendRetCode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.bean.SnBean;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.data.db.dbModel.TextChatBeanList;
import sj.im.iron.data.event.AiteEvent;
import sj.im.iron.data.event.ClickAvaEvent;
import sj.im.iron.data.event.DoubleClick;
import sj.im.iron.data.event.FailedRecent;
import sj.im.iron.data.event.GetAmount;
import sj.im.iron.data.event.MsgLocalEvent;
import sj.im.iron.data.event.PriRedPagEvent;
import sj.im.iron.data.event.RedPagSNEvent;
import sj.im.iron.data.event.RetCodeEvent;
import sj.im.iron.data.event.SoundRectViewEvent;
import sj.im.iron.im.adapter.ChatAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.im.function.MediaPlayManager;
import sj.im.iron.im.function.RecordManager;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.IMLive;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.pb.RESTAccount;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.pb.RESTService;
import sj.im.iron.qiniu.QiNiuManager;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.MoneyFormat;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.SoftKeyInputHidUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wallet.activity.RechargeActivity;
import sj.im.iron.widget.SoundRectView;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;
import sj.im.iron.zego.activity.AnchorActivity;
import sj.im.iron.zego.activity.AudienceActivity;
import sj.im.iron.zego.utils.ZegoRoomUtil;

/**
 * PermissionsDispatcher generates ChatActivityPermissionsDispatcher from this annotation and the
 * permission-annotated methods below. Callers use its *WithCheck methods rather than calling live,
 * voiceHanlder or goToVideo directly, so the permission check always runs first and the real
 * method only runs once the permissions are held.
 */
@RuntimePermissions
public class ChatActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    /**
     * Keyed by group id, holds the time in millis that insertTimeHolder last recorded for that
     * group; getMsgFormRealm and recentMsg seed it from loaded messages. Being static, it is
     * shared by every ChatActivity instance and outlives this screen, so reopening a group
     * measures the divider gap from the last message seen before.
     */
    public static LongSparseArray<Long> timeMap = new LongSparseArray<>();

    @BindView(R.id.toolbar)
    TopBar toolbar;

    /**
     * Renders chatBeanList itself, so every change to that list must be followed by a notify call.
     * Most notify calls here pass the list index plus one (i + 1, or size() for the newest row),
     * which leaves position 0 for the pull-to-refresh header that XRecyclerView places ahead of
     * the messages.
     */
    ChatAdapter adapter;

    @BindView(R.id.recyclerView)
    XRecyclerView recyclerView;

    /**
     * Toggle icon of the mic line panel; expansion and closeMicLineView swap its image between the
     * open and closed looks.
     */
    @BindView(R.id.iv_line_left)
    ImageView leftIv;
    /**
     * Label of the panel, set from the live status by expansion and reciverLiveStatusPush.
     */
    @BindView(R.id.tv_line_left)
    TextView leftTv;

    /**
     * Shown only while the panel is slid out: expansion makes it visible and closeMicLineView
     * hides it.
     */
    @BindView(R.id.tv_line_right)
    ImageView rightIv;

    @BindView(R.id.rl_container)
    RelativeLayout containRl;
    /**
     * Slide-out panel moved only through translationX. initMicLine and closeMicLineView park it at
     * a width-dependent offset, and expansion brings it in to 10 dp.
     */
    @BindView(R.id.rl_mic_line)
    RelativeLayout micLineRl;
    /**
     * Moved up and down together with the list and the bottom tool bar by openBottomTool and
     * closeBottomTool.
     */
    @BindView(R.id.rl_dazi)
    RelativeLayout daziRl;

    /**
     * Recording overlay. voiceHanlder and soundViewEvent treat it being VISIBLE as the sign that a
     * recording is running and may still be sent.
     */
    @BindView(R.id.soundRectView)
    SoundRectView soundView;

    @BindView(R.id.ll_bottom_tool)
    LinearLayout bottomLl;
    /**
     * Message input: sendAiteMsg fills it with an @ prefix, and clickEnter sends its text and
     * clears it.
     */
    @BindView(R.id.et)
    EditText editText;

    // 群资料
    RESTGroup.SimpleGroupInfo groupInfo;
    /**
     * True while the mic line panel is slid out. expansion decides between opening and confirming
     * on it, and the delayed auto-close only acts while it is still true.
     */
    boolean isExpaned;
    /**
     * This user's id, read once in onCreate. recentMsg and reciveGroupDirectionMsgEvent compare
     * each sender with it to set isSelf.
     */
    long userId;

    boolean isOpen = false;  //打开了底部工具栏

    //显示的消息列表
    List<ChatBean> chatBeanList = new ArrayList<>();

    //界面上未读消息的数量
    int unReadCount;

    /**
     * Last balance read by getAmount, kept in the unit the server returns. It is divided by 100F
     * for display, so 1234 shows as 12.34.
     */
    long balanceMoney;
    /**
     * Group red envelope dialog, built on first use by showRedPagDialog and then kept, so its
     * listeners and typed values persist between openings.
     */
    private Dialog redDialog;

    /**
     * Animators for the bottom tool. Each openBottomTool or closeBottomTool call replaces them and
     * the AnimatorSet with new ones instead of reusing them.
     */
    ObjectAnimator translateYRecy;
    private ObjectAnimator translateYBottom;
    private ObjectAnimator translateYDazi;
    private AnimatorSet set;
    private RealmResults<ChatBean> allSortedAsync;
    /**
     * Set by insertMsgAndRefresh to whether it scrolled to the newest row on the last insert.
     */
    boolean isNeedSmooth = false;
    /**
     * Last known live status of this group. It is null until the first getLiveStatusEvent, and
     * reciverLiveStatusPush rebuilds it from pushes; liveClick does nothing while it is null.
     */
    IMLive.MBIMPduLiveStatusResp liveStatusResp;

    //当前最早的消息id
    long lastUnReadMsgId;
    /**
     * Kept so insertMsgAndRefresh can ask which row is last visible before deciding to scroll.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Spinner on the group envelope dialog's iv_anim, created on the first send and reused. It
     * repeats until the close button or redSnEvent cancels it.
     */
    private ObjectAnimator rotation;
    /**
     * Private envelope dialog, built once by showPriRedPagDialog. reciverPriRedPagEvent and
     * reciverAmountEvent update it whenever it exists, shown or not.
     */
    private Dialog priRedPagDialog;
    /** The avatar tap the private-envelope dialog was last opened for (the dialog is built once). */
    private ClickAvaEvent priRedPagEvent;
    /**
     * Stream id made by liveClick for an anchor request. applyAnchorEvent opens the anchor screen
     * only while it is set and clears it after every reply.
     */
    private String publishStreamID;
    int index =1;
    /**
     * Single-thread scheduler created on the first expansion and reused for each 3 second
     * auto-close task.
     */
    private ScheduledExecutorService checkCloseThread;
    List<ChatBean> loadedList = new ArrayList<>();
    /**
     * Every stored message of this group, newest first by sendTime; getMsgFormRealm pages through
     * it 20 rows at a time.
     */
    private RealmResults<ChatBean> realmChatList;
    // 用于设定自己是否主动关闭
    private boolean auto = true;
    /**
     * 需要在界面显示时间的时间差
     */
    long timeOffset = 5 * 60 * 1000;
    /**
     * Confirm dialog that dianZan shows while SPManager.getFirstDianZan is true; diZanEvent closes
     * it on success.
     */
    private Dialog dianzanHintDialog;
    /** The message the open like dialog is for: the dialog is built once, for the first tap. */
    private long dianzanMsgId;

    //是否第一次点击直播按钮
    boolean isFirst = true;

    // 标识是否需要显示时间
    boolean isInsertTime;
    /**
     * Spinner for the private envelope dialog, made on its first send and stopped by
     * reciverPriRedPagEvent.
     */
    private ObjectAnimator priRotation;

    /**
     * 1-based page number for getMsgFormRealm, at 20 rows a page: page n covers rows (n - 1) * 20
     * up to n * 20 of realmChatList.
     */
    int dbIndex  = 1;
    /**
     * Last decrypted upload token reply. getQiNiuToken resets it to null before each parse, so a
     * failed parse does not leave an older token here.
     */
    private RESTService.GetUploadTokenResp getUploadTokenResp;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // userId and groupInfo must be read first: setView, initMicLine and every request below
        // read groupInfo.
        userId = SPManager.getUserId(this);
        getIntentData();
        setView();
        initMicLine();
        // Fetches the balance with no view to update, so balanceMoney is filled before the private
        // envelope dialog is first built from it.
        getAmount(null);
        // Answered in groupDetailEvent, which stores the member list that every sender lookup by
        // userId or markupName relies on.
        IMCloudManager.sendGroupDetailInfoReq(groupInfo.getGroupId());

        SoftKeyInputHidUtils.assistActivity(this);

        // The adapter holds the same chatBeanList object that the methods below add to and then
        // notify about, so that list must only be changed in place and never replaced.
        adapter = new ChatAdapter(this, chatBeanList);
        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Any touch on the list closes the bottom tool if it is open and hides the keyboard.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (isOpen) {
                    closeBottomTool();
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // This local hides the isOpen field for the rest of the method; the field was
                // already handled above, and this one only reflects the input method.
                boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
                if (isOpen) {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                // Returning false leaves the event to the RecyclerView, so scrolling and
                // pull-to-refresh keep working.
                return false;
            }
        });

        // Only pull-to-refresh is enabled; it loads older messages through onRefresh.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(true);
        recyclerView.setLoadingListener(this);
        recyclerView.setRefreshProgressStyle(2);
        recyclerView.setArrowImageView(R.mipmap.pro_loading);

        // Must run after the adapter is attached, because loading from Realm notifies it.
        handlerMsgRecord();

        // With camera and audio granted this calls live, which asks for the live status.
        // getLiveStatusEvent stores the reply, and liveClick ignores it because isFirst is still
        // true until a confirm.
        ChatActivityPermissionsDispatcher.liveWithCheck(this);
    }

    /**
     * 处理 消息的显示
     * 首先从数据库中获取
     * 如果数据库为空，没有  群 是第一次加入
     * 如果有，同时接收到未读消息通知，则需要主动请求
     * 如果有，同时没有接收到未读消息通知 那么显示出来
     */
    private void handlerMsgRecord() {
        // All the work happens in queryRealm.
        queryRealm();
    }

    private void queryRealm() {
         // Every stored message of this group, newest first, so the first page is the newest 20.
         realmChatList = RealmManager.getRealm().where(ChatBean.class)
                .equalTo("groupId", groupInfo.getGroupId())
                .findAllSorted("sendTime", Sort.DESCENDING);
        // With nothing stored, 20 recent messages are requested; recentMsg stores and shows them.
        if (realmChatList.isEmpty())
            IMCloudManager.sendGroupMessageRecentReq(groupInfo.getGroupId(), 20);
        else {
            // Otherwise the newest page is shown and the view jumps to the bottom row, at position
            // size() because of the header offset.
            getMsgFormRealm();
            recyclerView.scrollToPosition(chatBeanList.size());
            // The unread count from the intent triggers a request for the unread contents,
            // answered in getUnReadMsgContentEvent.
            if (unReadCount > 0) {
                IMCloudManager.sendGetGroupUnReadMsgContent(groupInfo.getGroupId());
            }
        }
    }

    /**
     * 接收未读消息
     * @param resp
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getUnReadMsgContentEvent(IMMsg.MBIMPduGroupMessageUnreadMsgResp resp){
        // A missing or empty reply changes nothing.
        if (resp == null || resp.getMessageListCount() == 0){
          return;
        }

        List<IMBase.MBIMGroupMessage> messageList = resp.getMessageListList();
        for (int i = 0; i < messageList.size();i++){
            final ChatBean chatBean = new ChatBean();
            // contentType keeps the raw enum number, which the handlers in this class compare
            // against the *_VALUE constants.
            chatBean.realmSet$contentType(messageList.get(i).getContentTypeValue());

            // The sender is looked up among stored members; it is null if groupDetailEvent has not
            // stored that member yet.
            chatBean.realmSet$member(RealmManager.getRealm().where(GroupMember.class)
                    .equalTo("userId",messageList.get(i).getFrom()).findFirst());
            chatBean.realmSet$isSelf(false);
            chatBean.realmSet$sendTime(messageList.get(i).getSendTime());
            chatBean.realmSet$groupId(groupInfo.getGroupId());
            // Text and @ messages keep the server content unchanged.
            if (messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT
                    || messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT)
            chatBean.realmSet$content(messageList.get(i).getContent());
            else if (messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE){
                // Voice is stored and shown by handlerAndSaveVoice once the clip is downloaded, so
                // the rest of the loop body is skipped for it.
                handlerAndSaveVoice(messageList.get(i));
                continue;
            }
            else if (messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE){
                // Image and video keep only the media URL parsed from the content JSON.
                chatBean.realmSet$content(GsonUtils.jsonToMedia(messageList.get(i).getContent()).mediaUrl);
            }
            else if (messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO){
                chatBean.realmSet$content(GsonUtils.jsonToMedia(messageList.get(i).getContent()).mediaUrl);
            }
            else if (messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE){
                // Red envelopes keep the whole JSON plus the sn and type parsed from it, each in
                // its own field.
                SnBean snBean = GsonUtils.jsonToSnBean(messageList.get(i).getContent());
                chatBean.realmSet$sn(snBean.sn);
                chatBean.realmSet$content(messageList.get(i).getContent());
                chatBean.realmSet$redPagType(snBean.type);
            }else if (messageList.get(i).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC){
                chatBean.realmSet$content(messageList.get(i).getContent());
            }
            // Received messages count as delivered. localSign reuses sendTime, since no local send
            // request exists for them.
            chatBean.realmSet$isSuccess(true);
            chatBean.realmSet$msgId(messageList.get(i).getId());
            chatBean.realmSet$localSign(messageList.get(i).getSendTime());
            chatBean.realmSet$status(messageList.get(i).getStatus().getNumber());

            chatBeanList.add(chatBean);
            // Each bean is appended to the group's stored list in its own synchronous transaction.
            // Adding an unmanaged object to a managed RealmList copies it into Realm, so
            // chatBeanList keeps the unmanaged instance.
            RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    TextChatBeanList list = RealmManager.getRealm().where(TextChatBeanList.class)
                            .equalTo("groupId", groupInfo.getGroupId())
                            .findFirst();
                    list.realmGet$chatBeanList().add(chatBean);
                }
            });
        }
         // The unread rows were appended after older ones, so the whole list is re-sorted by
         // ChatBean's own ordering, fully redrawn and scrolled to the end.
         Collections.sort(chatBeanList);
         adapter.notifyDataSetChanged();
         recyclerView.scrollToPosition(chatBeanList.size());
    }


    private void getMsgFormRealm() {
        // With 45 stored rows: page 1 takes rows 0-19 because 20 <= 45, and page 2 takes rows
        // 20-39. Page 3 fails the first test (60 > 45) and takes rows 40-44 through the second
        // branch; page 4 adds nothing since 60 > 45. Because realmChatList is newest first, each
        // page is older than the one before, and the sort restores display order.
        if (dbIndex *20 <= realmChatList.size()){
            chatBeanList.addAll(realmChatList.subList((dbIndex-1) * 20,dbIndex * 20));
            Collections.sort(chatBeanList);
            dbIndex ++;
            adapter.notifyDataSetChanged();
        }else if ((dbIndex - 1) * 20 <= realmChatList.size()){
            chatBeanList.addAll(realmChatList.subList((dbIndex-1) * 20,realmChatList.size()));
            Collections.sort(chatBeanList);
            dbIndex ++;
            adapter.notifyDataSetChanged();
        }
        // Needs chatBeanList to be non-empty; queryRealm only calls here when realmChatList has
        // rows. The newest shown row's sendTime becomes the divider reference for
        // insertTimeHolder.
        timeMap.put(groupInfo.getGroupId(),chatBeanList.get(chatBeanList.size()-1).realmGet$sendTime());

    }

    private void initMicLine() {
        // 收起时的偏移量随屏幕宽度而定
        int px;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        // Exact widths of 1440 and 1080 px get 100 and 90 dp, and any other width gets 110 dp.
        // closeMicLineView uses the same table, so both must change together.
        if (w_screen == 1440) px = 100;
        else if (w_screen == 1080) px = 90;
        else px = 110;
        // A positive translationX pushes the panel right by that many dp, converted to pixels.
        micLineRl.setTranslationX
                (DisplatUtils.dp2px(ChatActivity.this, px));
        leftIv.setImageResource(R.mipmap.left);
    }

    private void setView() {
        toolbar.setTitle(groupInfo.getName());
        // Right opens GroupDetailActivity with groupInfo under the key "data"; left closes this
        // screen.
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickRight() {
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", groupInfo);
                PageJump.startActivityWithData(ChatActivity.this, GroupDetailActivity.class, bundle);
            }

            @Override
            public void onClickLeft() {
                super.onClickLeft();
                finish();
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's send key sends the text.
                // Returning true consumes every editor action, whatever its id.
                if (actionId == EditorInfo.IME_ACTION_SEND){
                    clickEnter();
                }
                return true;
            }
        });
    }

    private void getIntentData() {
        // Both extras are needed: nearly every method reads groupInfo. A missing "count" gives 0
        // through Bundle.getInt, which skips the unread request in queryRealm.
        groupInfo = (RESTGroup.SimpleGroupInfo)getIntent().getExtras().getSerializable("data");
        unReadCount = getIntent().getExtras().getInt("count");
    }

    public void click(View v) {
        // Only iv_hongbao is handled; other view ids do nothing.
        switch (v.getId()) {
            case R.id.iv_hongbao:
                showRedPagDialog();
                break;
        }
    }

    private void clickEnter() {

        // The text goes through sendTextMsg, which may turn it into an @ message. The field is
        // cleared right after, without waiting for the send result.
        sendTextMsg(groupInfo.getGroupId(), editText.getText().toString(), IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT);
        editText.setText("");
    }

    private void showRedPagDialog() {
        // Everything inside this block is built once; later calls only refresh the balance and
        // show the same dialog again.
        if (redDialog == null) {
            final View root = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_qunfahongbao, null);
            redDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            redDialog.setContentView(root);

            Window window = redDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // The dialog is meant to take 80% of the phone width.
            attributes.width = (int) (DisplatUtils.getPhoneWidth(ChatActivity.this)*0.8);
            final EditText moneyEt = root.findViewById(R.id.et_moeny);
            final EditText numEt = root.findViewById(R.id.et_num);

            // Typing "." into an empty field inserts "0." instead. Once the field holds a dot and
            // the text from the dot on is three characters, such as ".25", further input is
            // dropped, which limits the amount to two decimals.
            moneyEt.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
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
            // The hint's visibility doubles as the validity flag that the send button checks:
            // INVISIBLE means valid. Empty text shows a blank hint, which still blocks sending. A
            // non-number or a value of 0 or less shows an error, above 200 shows too-large, so
            // "250" fails and "0.5" passes.
            moneyEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    TextView hintTv = root.findViewById(R.id.tv_hint_money);
                    if (s.length()==0){
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("");
                    }
                    else if (!MoneyFormat.isNumber(s.toString())){
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("输入金额错误!");
                    }
                    else if(Float.valueOf(s.toString()) > 200){
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("输入金额过大!");
                    }else if (Float.valueOf(s.toString()) > 0 ){
                        hintTv.setVisibility(View.INVISIBLE);
                        hintTv.setText("");
                    }else {
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("输入金额错误!");
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Same flag rule for the count: empty text blocks with a blank hint, a count above 0
            // hides the hint, and 0 shows an error.
            numEt.addTextChangedListener(new TextWatcher(){
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    TextView hintTv = root.findViewById(R.id.tv_hint_num);
                    if (s.length()==0){
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("");
                    }
                    else if (!s.toString().equals("")){
                        if (Integer.valueOf(s.toString()) > 0){
                            hintTv.setVisibility(View.INVISIBLE);
                            hintTv.setText("");
                        }
                        else {
                            hintTv.setVisibility(View.VISIBLE);
                            hintTv.setText("请输入正确数字");
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Not cancelable, so only the close icon dismisses it and resets its state.
            redDialog.setCancelable(false);
            // Closing stops the spinner and restores an enabled send button, so the next opening
            // starts clean even if a send was pending.
            root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (rotation != null && rotation.isRunning()) {
                        rotation.cancel();
                        ((ImageView) root.findViewById(R.id.iv_anim)).setVisibility(View.GONE);
                    }
                    TextView sureTv = root.findViewById(R.id.tv_sure);
                    sureTv.setText("发红包");
                    sureTv.setEnabled(true);
                    redDialog.dismiss();
                }
            });
             // A button whose text starts with the recharge prefix opens RechargeActivity and
             // restores its label. Otherwise sending needs both hints hidden and both fields
             // filled; the button is blanked and disabled, and the spinner runs until redSnEvent
             // or the close button resets them.
             root.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
                     final TextView sureTv = root.findViewById(R.id.tv_sure);
                     if (sureTv.getText().toString().startsWith("余额不足")) {
                         PageJump.startActivity(ChatActivity.this, RechargeActivity.class);
                         sureTv.setText("发红包");
                     } else{
                         TextView moneyHintTv = root.findViewById(R.id.tv_hint_money);
                         TextView numHintTv = root.findViewById(R.id.tv_hint_num);
                         if(moneyHintTv.getVisibility() == View.INVISIBLE
                                 && numHintTv.getVisibility() == View.INVISIBLE
                                 && !TextUtils.isEmpty(moneyEt.getText().toString())
                                 && !TextUtils.isEmpty(numEt.getText().toString())){

                             final ImageView animIv = root.findViewById(R.id.iv_anim);
                             animIv.setVisibility(View.VISIBLE);
                             sureTv.setText("");
                             sureTv.setEnabled(false);
                             // The spinner is bound to this dialog's iv_anim and made once, then
                             // restarted on each send.
                             if (rotation == null) {
                                 rotation = ObjectAnimator.ofFloat(animIv, "rotation", 0f, 360f)
                                         .setDuration(1000);
                                 rotation.setInterpolator(new AccelerateDecelerateInterpolator());
                                 rotation.setRepeatCount(ValueAnimator.INFINITE);
                             }
                             rotation.start();
                             sendRedPag(moneyEt, numEt);
                         }
                     }
                 }
             });
        }
        // The balance is refreshed every time the dialog is shown, not only when it is built.
        TextView tvYue = redDialog.findViewById(R.id.tv_yue);
        getAmount(tvYue);
        redDialog.show();
    }

    private void getAmount(final TextView moneyTv) {
        // The request body is an empty GetAccountReq encrypted with RSAUtils. The token is this
        // user's id as a decimal string, also RSA-encrypted.
        RESTAccount.GetAccountReq req = RESTAccount.GetAccountReq.newBuilder()
                .build();
        byte[] bytes = null;
        try {
            byte[] data = RSAUtils.encrypt(req.toByteArray());
            RESTBase.RESTBASERequestModel model = RESTBase.RESTBASERequestModel.newBuilder()
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .setData(ByteString.copyFrom(data))
                    .setClientTag("ANDROID")
                    .build();
           bytes = model.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addDisposable(ApiModule.getApiManager().getUserBalance(bytes)
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel resultModel) {
                        // Code 0 is success: the data is AES-decrypted with the stored key and
                        // parsed. With moneyTv null only balanceMoney changes.
                        if (resultModel.getCode() == 0) {
                            try {
                                RESTAccount.GetAccountResp resp = RESTAccount.GetAccountResp.parseFrom(
                                        AESUtils.decrypt(resultModel.getData().toByteArray(), SPManager.getAes()));

                                balanceMoney = resp .getBalance();
                                // Shown as balance / 100F, so a balance of 1234 reads 12.34.
                                if (moneyTv != null) moneyTv.setText("可用余额 " + resp.getBalance() / 100F + "元");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other code shows the server's message. Network errors reach the
                            // empty onError and are dropped.
                            ToastUtils.showShortToast(resultModel.getMsg());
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

    private void sendRedPag(EditText moneyEt, EditText numEt) {
        // isSuccess records only whether the service was connected when the envelope was built.
        ChatBean chatBean = new ChatBean();
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else chatBean.realmSet$isSuccess(false);

        chatBean.realmSet$isRead(true);
        chatBean.realmSet$sendTime(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        // The typed amount is multiplied by 100 as a float, so "12.5" sends 1250.0. type goes as
        // the string "1" here, while sendPriRedPagMsg puts the number 2; size is the count text as
        // typed.
        map.put("amount", Float.valueOf(moneyEt.getText().toString()) * 100);
        /**
         * 群发 type : 1
         * 私发 type : 2
         * */
        map.put("type", "1");
        map.put("size", numEt.getText().toString());
        map.put("text", "群发红包");
        chatBean.realmSet$content(GsonUtils.mapToGson(map));
        chatBean.realmSet$localSign(chatBean.realmGet$sendTime());
        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE);
        chatBean.realmSet$groupId(groupInfo.getGroupId());
        chatBean.realmSet$isSelf(true);
        chatBean.realmSet$redPagType(1);
        // The bean is handed to the service but not added to chatBeanList or Realm. The row
        // appears through redSnEvent once the server returns the sender's own envelope with status
        // 0.
        IMCloudManager.sendGroupMsgSendReq(groupInfo.getGroupId(), IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, chatBean);
        // The sender's member is attached after the send request has been handed over.
        GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
        chatBean.realmSet$member(m);
    }

    private void closeMicLineView() {
        // Uses the same width table as initMicLine.
        int px;
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int w_screen = dm.widthPixels;
        if (w_screen == 1440) px = 100;
        else if (w_screen == 1080) px = 90;
        else px = 110;
        rightIv.setVisibility(View.GONE);
        // Animates from wherever the panel is now, so a close during an opening slide starts from
        // mid-way.
        ObjectAnimator closeX = ObjectAnimator.ofFloat(micLineRl, "translationX", micLineRl.getTranslationX(), DisplatUtils.dp2px(ChatActivity.this, px));
        closeX.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
        closeX.start();

        leftIv.setImageResource(R.mipmap.left);
        isExpaned = false;
    }

    /**
     *  在群组中发起的视频连麦是群视频
     */
    @OnClick(R.id.iv_line_left)
    public void expansion() {
        // The status request is asynchronous, so the label below uses the status stored before
        // this tap.
        query();
        if (liveStatusResp != null && liveStatusResp.getStatus().equals(IMCommandTypes.MBIMLiveStatusType.LIVE_TYPE_LIVE_STREAMING))
            leftTv.setText("正在视频连麦");
        else leftTv.setText("发起视频连麦");
        // A tap on an open panel collapses it and asks for confirmation; a tap on a closed one
        // slides it open.
        if (isExpaned) {
            closeMicLineView();
            final Dialog dialog = new Dialog(ChatActivity.this, R.style.ActionSheetDialogStyle);
            View root = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_lianmai, null);

            root.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    showWait();
                    // Clearing isFirst arms liveClick. The permission check may call live, which
                    // queries the status again. If a status is already stored, liveClick acts at
                    // once; otherwise getLiveStatusEvent runs it when the reply comes.
                    isFirst = false;
                    ChatActivityPermissionsDispatcher.liveWithCheck(ChatActivity.this);
                    liveClick();
                }
            });
            root.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(root);

            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Sized to 80% of the phone width, then applied with setAttributes.
            attributes.width = (int) (DisplatUtils.getPhoneWidth(this) * 0.8);
            window.setAttributes(attributes);
            dialog.show();
        } else {
            rightIv.setVisibility(View.VISIBLE);
            // Opens to 10 dp from the current position over 500 ms.
            ObjectAnimator expandX = ObjectAnimator.ofFloat(micLineRl, "translationX", micLineRl.getTranslationX(), DisplatUtils.dp2px(ChatActivity.this, 10));
            expandX.setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
            expandX.start();
            leftIv.setImageResource(R.mipmap.luxiang);
            isExpaned = true;

            if (checkCloseThread == null) {
                checkCloseThread = Executors.newSingleThreadScheduledExecutor();
            }
            // After 3 seconds the panel closes by itself if it is still open. The task runs on the
            // executor's thread, so the view work is posted to the UI thread through recyclerView.
            checkCloseThread.schedule(new Runnable() {
                @Override
                public void run() {
                    if (isExpaned && auto){
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                closeMicLineView();
                            }
                        });
                    }
                }
            },3, TimeUnit.SECONDS);
        }
    }

    /**
     * Result of a red envelope sent by this user. On success the envelope (contentType 5) is
     * stored in the group's list (made if the group has none yet), and then shown. The group
     * dialog is reset and closed, and PriRedPagEvent tells the private dialog. On failure the
     * button gets the recharge text only while the dialog is showing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void redSnEvent(final RedPagSNEvent event) {
        if (event.isSuccess) {
            // isSuccess reflects the connection state when the result arrives, not when the
            // envelope was sent.
            final ChatBean chatBean = new ChatBean();
            if (IMCloudManager.getService().isConnected()) {
                chatBean.realmSet$isSuccess(true);
            } else chatBean.realmSet$isSuccess(false);

            chatBean.realmSet$isRead(true);
            chatBean.realmSet$sendTime(System.currentTimeMillis());
            // event.sn holds the message content JSON; its sn, amount, type, to and size are
            // copied into the local bean.
            SnBean bean = GsonUtils.jsonToSnBean(event.sn);
            chatBean.realmSet$sn(bean.sn);
            Map<String, Object> map = new HashMap<>();
            map.put("amount", bean.amount);
            /**
             * 群发 type : 1
             * 私发 type : 2
             * */
            map.put("type", bean.type);
            map.put("to", bean.to);
            map.put("size", bean.size);
            chatBean.realmSet$content(GsonUtils.mapToGson(map));
            chatBean.realmSet$localSign(chatBean.realmGet$sendTime());
            chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE);
            chatBean.realmSet$groupId(groupInfo.getGroupId());
            chatBean.realmSet$isSelf(true);
            chatBean.realmSet$redPagType(bean.type);
            GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                    .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
            chatBean.realmSet$member(m);

            RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    // The envelope may be the group's first stored message.
                    RealmManager.addToGroupList(realm, groupInfo.getGroupId(), chatBean);
                }
            });
            // The row is shown only after the synchronous Realm write, so the stored and shown
            // rows match.
            chatBeanList.add(chatBean);
            insertMsgAndRefresh();


            // The group dialog is reset even when the envelope came from the private dialog, so
            // its next opening starts with an enabled send label.
            if (redDialog != null) {
                if (rotation != null && rotation.isRunning()) {
                    rotation.cancel();
                    redDialog.findViewById(R.id.iv_anim).setVisibility(View.GONE);
                }
                TextView sureTv = redDialog.findViewById(R.id.tv_sure);
                sureTv.setText("发红包");
                sureTv.setEnabled(true);
                redDialog.dismiss();
            }
            EventBus.getDefault().post(new PriRedPagEvent(true));
        } else {
            if (redDialog != null) {
                TextView sureTv = redDialog.findViewById(R.id.tv_sure);
                if (rotation != null && rotation.isRunning()) {
                    rotation.cancel();
                    redDialog.findViewById(R.id.iv_anim).setVisibility(View.GONE);
                }
                if (redDialog.isShowing()) {
                    sureTv.setText("余额不足,去充值");
                }
                sureTv.setEnabled(true);
            }
            EventBus.getDefault().post(new PriRedPagEvent(false));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grandResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grandResults);
        // 将请求的结果传递到生成的方法中去
        ChatActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grandResults);
    }


    /**
     * Runs only once both permissions are held. It just refreshes the status, and acting on it is
     * left to liveClick.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void live() {
      query();
    }

    private void query(){
        // Answered in getLiveStatusEvent.
        IMCloudManager.getLiveStatus(groupInfo.getGroupId());
    }


    /**
     * Rationale dialog: the positive button asks for the permissions again, the negative one
     * cancels the request, which leads to deny.
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void why(final PermissionRequest request) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("打开应用权限");
        builder.setPositiveButton("运行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.proceed();
            }
        });
        builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        });
        builder.show();
    }


    /**
     * Refused permissions only show a toast, so live actions stay off until they are granted.
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void deny() {
        ToastUtils.showShortToast("直播功能需开启权限");
    }

    /**
     * When asking again is turned off, the same toast is shown and no further request is made.
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})
    void hint() {
        ToastUtils.showShortToast("直播功能需开启权限");
    }


    private void sendTextMsg(final long groupId, String content, final IMCommandTypes.MBIMMessageType type) {
        Map<String, Object> map = new HashMap<>();
        // localSign and sendTime share this clock value. sendTextMsgResp finds the row by either
        // one, using the request id the service returns.
        long localSign = System.currentTimeMillis();
        final ChatBean chatBean = new ChatBean();
         chatBean.realmSet$isSelf(true);
         chatBean.realmSet$content(content);
         boolean isAt = false;
        // An '@' in the text may turn the message into an @ message whose content becomes JSON
        // with text and to.
        if (content.contains("@")) {
            //@所有人
            if (content.contains("@所有人")) {
                // The all-members form goes with to set to 0.
                map.put("text", content);
                map.put("to", 0);
                isAt = true;
                chatBean.realmSet$content(GsonUtils.mapToGson(map));
            } else {
                // Otherwise the name runs from the first '@' to the next space, so "@Tom hi" gives
                // "Tom". Without a following space, or with no stored member of that markupName,
                // the text goes out as plain text. The lookup is not limited to this group's
                // members.
                int i= content.indexOf("@");
                if (i != -1){
                    int j = content.indexOf(" ",i);
                    if (j != -1){
                        String name = content.substring(i+1, j);
                        GroupMember to = RealmManager.getRealm().where(GroupMember.class)
                                .equalTo("markupName", name).findFirst();
                        if (to != null) {
                            map.put("to", to.realmGet$userId());
                            map.put("text", content);
                            isAt = true;
                            chatBean.realmSet$content(GsonUtils.mapToGson(map));
                        }
                    }

                }

            }
        }
        chatBean.realmSet$isRead(true);
        chatBean.realmSet$localSign(localSign);
        chatBean.realmSet$groupId(groupInfo.getGroupId());
        //存数据库
         if (isAt) chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT_VALUE);
         else chatBean.realmSet$contentType(type.getNumber());
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else chatBean.realmSet$isSuccess(false);
        chatBean.realmSet$sendTime(localSign);
        // The divider, if any, is added before the message so it sorts and shows above it.
        insertTimeHolder(groupId,localSign);
        chatBeanList.add(chatBean);
        GroupMember selfMember = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", SPManager.getUserId(this)).findFirst();
        // The sender's member row is wrapped with new GroupMember rather than attached directly.
        GroupMember member = new GroupMember(selfMember);
        chatBean.realmSet$member(member);
        // The row is shown before anything is stored or sent.
        insertMsgAndRefresh();

         // A new TextChatBeanList holding only this bean is written with copyToRealmOrUpdate in a
         // background transaction.
         final TextChatBeanList list = new TextChatBeanList();
        list.realmSet$groupId(groupInfo.getGroupId());
        list.realmGet$chatBeanList().add(chatBean);

        final boolean finalIsAt = isAt;
        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmManager.getRealm().copyToRealmOrUpdate(list);
            }
       }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                   // The send request goes out only after that write succeeds: GROUP_AT when an @
                   // target was found, otherwise the caller's type.
                   if (finalIsAt) {
                       IMCloudManager.sendGroupMsgSendReq(groupId, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT, chatBean);
                   }else IMCloudManager.sendGroupMsgSendReq(groupId, type, chatBean);
            }
        });
    }

    /**
     * Adds a time-divider row (contentType 11) ahead of a new message. It does so when this group
     * has no timeMap entry, or when more than timeOffset has passed between that entry and the
     * current clock; sendTime is not used for the gap. Example: entry at 10:00:00, now 10:06:00,
     * so 360000 ms > 300000 ms and a divider is added; at 10:04:00 none is added. sendTime then
     * becomes the group's timeMap entry.
     */
    private void insertTimeHolder(long groupId,long sendTime) {
        if (timeMap.get(groupId) != null) {
            if (System.currentTimeMillis() - timeMap.get(groupId) > timeOffset) {
                final ChatBean time = new ChatBean();
                // The label shows the current clock, not sendTime.
                SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH时mm分");
                // 50 ms before the message so the divider sorts just ahead of it: a message at
                // 1000050 gets a divider at 1000000.
                time.realmSet$sendTime(sendTime - 50);
                time.realmSet$localSign(sendTime - 50);
                time.realmSet$groupId(groupInfo.getGroupId());
                time.realmSet$contentType(ChatAdapter.MESSAGE_TYPE_TIME);
                time.realmSet$content(sdf.format(new Date()));
                chatBeanList.add(time);
                isInsertTime = true;

                // Stored synchronously. If the group has no list, or an empty one, a new list
                // holding only the divider is written; otherwise the divider is appended.
                RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        TextChatBeanList list = RealmManager.getRealm().where(TextChatBeanList.class)
                                .equalTo("groupId", groupInfo.getGroupId()).findFirst();
                        if (list == null || list.realmGet$chatBeanList().size() == 0) {
                            TextChatBeanList empty = new TextChatBeanList();
                            empty.realmSet$groupId(groupInfo.getGroupId());
                            empty.realmGet$chatBeanList().add(time);
                            realm.copyToRealmOrUpdate(empty);
                        } else {
                            list.realmGet$chatBeanList().add(time);
                        }
                    }
                });
            }else isInsertTime = false;
        } else {
            // With no timeMap entry for the group a divider is always added.
            final ChatBean time = new ChatBean();
            SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH时mm分");
            time.realmSet$sendTime(sendTime - 50);
            time.realmSet$localSign(sendTime - 50);
            time.realmSet$contentType(ChatAdapter.MESSAGE_TYPE_TIME);
            time.realmSet$content(sdf.format(new Date()));
            chatBeanList.add(time);
            isInsertTime = true;

            RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    TextChatBeanList list = RealmManager.getRealm().where(TextChatBeanList.class)
                            .equalTo("groupId", groupInfo.getGroupId()).findFirst();
                    if (list == null || list.realmGet$chatBeanList().size() == 0) {
                        TextChatBeanList empty = new TextChatBeanList();
                        empty.realmSet$groupId(groupInfo.getGroupId());
                        empty.realmGet$chatBeanList().add(time);
                        realm.copyToRealmOrUpdate(empty);
                    } else {
                        list.realmGet$chatBeanList().add(time);
                    }
                }
            });
        }
        // Recorded in every case, so the next gap is measured from this message.
        timeMap.put(groupId, sendTime);
    }

    private void openBottomTool() {
        // Moves the list, the bottom tool bar and daziRl up by 50 dp together over 200 ms. isOpen
        // records the state for the list's touch listener.
        translateYRecy = ObjectAnimator.ofFloat(recyclerView, "translationY", 0, -DisplatUtils.dp2px(this, 50));
        translateYBottom = ObjectAnimator.ofFloat(bottomLl, "translationY", 0, -DisplatUtils.dp2px(this, 50));
        translateYDazi = ObjectAnimator.ofFloat(daziRl, "translationY", 0, -DisplatUtils.dp2px(this, 50));
        set = new AnimatorSet();
        set.setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(translateYRecy).with(translateYBottom).with(translateYDazi);
        set.start();
        isOpen = true;
    }

    private void closeBottomTool() {


        // Animates from the current offset back to 0, so it works from any position.
        translateYRecy = ObjectAnimator.ofFloat(recyclerView, "translationY", 0);
        translateYBottom = ObjectAnimator.ofFloat(bottomLl, "translationY", 0);
        translateYDazi = ObjectAnimator.ofFloat(daziRl, "translationY", 0);
        set = new AnimatorSet();
        set.setDuration(200).setInterpolator(new AccelerateDecelerateInterpolator());
        set.play(translateYRecy).with(translateYBottom).with(translateYDazi);
        set.start();
        isOpen = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverMsgContent(IMMsg.MBIMPduGroupMessageGetResp resp) {
        // Only the first message in the reply is handled; the rest are ignored.
        if (resp == null || resp.getMessageListCount() == 0) return;
        Logger.e(resp.getMessageList(0).getContent());
        // Messages for other groups are only stored. Voice passes its content as the third
        // argument, the other types an empty string.
        if (resp.getMessageList(0).getGroupId() != groupInfo.getGroupId()) {
            // 其他群的 消息存储到数据库
            if (resp.getMessageList(0).getContentType() ==IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE) {
                RealmManager.copyTextMsgToRealm(resp.getMessageList(0).getGroupId(), resp.getMessageList(0), resp.getMessageList(0).getContent());
             }else RealmManager.copyTextMsgToRealm(resp.getMessageList(0).getGroupId(), resp.getMessageList(0), "");
        } else {
            // While this screen is open, the group's unread count in MainActivity is reset to 0.
            MainActivity.unreadCountMap.put(groupInfo.getGroupId(), 0);
            // Messages from others get a divider check, then are stored and shown by type, with
            // voice going through its download first. Types not listed below are not shown.
            if (resp.getMessageList(0).getFrom() != SPManager.getUserId(this)) {
                //判断是否需要显示时间
                insertTimeHolder(groupInfo.getGroupId(), resp.getMessageList(0).getSendTime());
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT) {
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE) {
                   handlerAndSaveVoice(resp.getMessageList(0));
                }
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE) {
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO) {
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE) {
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT){
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }
                if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC) {
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }

            } else if (resp.getMessageList(0).getContentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE) {
                // The sender's own messages are already shown locally, so only their red envelopes
                // matter here. Status 0 posts a successful RedPagSNEvent, which redSnEvent stores
                // and shows. Balance-not-enough posts a failed one, and any other status shows a
                // toast.
                if (resp.getMessageList(0).getFrom() == SPManager.getUserId(this)) {
                    if (resp.getMessageList(0).getStatusValue() == 0)
                        EventBus.getDefault().post(new RedPagSNEvent(resp.getMessageList(0).getContent(), true));
                    else if (resp.getMessageList(0).getStatusValue() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_BALANCE_NOT_ENOUGH_VALUE)
                        EventBus.getDefault().post(new RedPagSNEvent(resp.getMessageList(0).getContent(), false));
                    else ToastUtils.showShortToast("服务器异常,请稍候再试");
                } else {
                    // Envelopes from others are stored and shown like the other types.
                    chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), resp.getMessageList(0), ""));
                    insertMsgAndRefresh();
                }

            }
        }
    }

    /**
     * Downloads a voice file to <external cache>/voice/<sender>_<millis>.aac. On the UI thread it
     * stores and shows the message with that path, but only if this screen still shows the
     * message's group. The file is then handed to the converter with AAC as the target; the
     * callback only logs. A clip that could not be fetched whole is stored and shown with its JSON
     * content instead, which VoiceHolder fetches on a tap.
     */
    private void handlerAndSaveVoice(final IMBase.MBIMGroupMessage msg) {
        // The clip is fetched from the mediaUrl in the message's content JSON.
        addDisposable(ApiModule.getApiManager().downloadQiNiuFile(GsonUtils.jsonToMedia(msg.getContent()).mediaUrl)
                .flatMap(new Function<ResponseBody, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(@NonNull ResponseBody body) throws Exception {
                        InputStream is = null;
                        File file = null;
                        FileOutputStream fileout = null;
                        if (body != null) {
                            is = body.byteStream();

                            file = new File(getExternalCacheDir(), "voice/" + String.valueOf(msg.getFrom()) + "_" + System.currentTimeMillis() + ".aac");

                            try {
                                // The voice folder under the external cache is created on first
                                // use.
                                if (!file.getParentFile().exists())
                                    file.getParentFile().mkdirs();
                                fileout = new FileOutputStream(file);
                                //利用byte写入文件
                                byte[] data = new byte[2048];
                                int leng = 0;
                                // Copies the body in chunks of up to 2048 bytes until read returns
                                // -1.
                                while ((leng = is.read(data)) != -1) {
                                    fileout.write(data, 0, leng);
                                }
                                fileout.flush();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                                // Errors are rethrown so the observer's onError stores the JSON
                                // content instead.
                                throw e;
                            } catch (IOException e) {
                                e.printStackTrace();
                                throw e;
                            } finally {
                                // Both streams are closed whether or not the copy succeeded.
                                try {
                                    if (fileout != null)
                                        fileout.close();
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        return Observable.just(file.getAbsolutePath());
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableObserver<String>() {

                    // Runs on the main thread because of observeOn; the download and the file
                    // write happen before that hand-off.
                    @Override
                    public void onNext(@NonNull String path) {
                        if (groupInfo.getGroupId() == msg.getGroupId()) {
                            chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), msg, path));
                        }
                        insertMsgAndRefresh();
                        AndroidAudioConverter.with(BaseApplication.getContext())
                                // Your current audio file
                                .setFile(new File(path))
                                // Your desired audio format
                                .setFormat(AudioFormat.AAC)
                                // An callback to know when conversion is finished
                                .setCallback(callback)
                                // Start conversion
                                .convert();

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        if (groupInfo.getGroupId() == msg.getGroupId()) {
                            chatBeanList.add(RealmManager.copyTextMsgToRealm(groupInfo.getGroupId(), msg, msg.getContent()));
                            insertMsgAndRefresh();
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * The conversion result is only logged; the row keeps the downloaded path either way.
     */
    IConvertCallback callback = new IConvertCallback() {
        @Override
        public void onSuccess(File convertedFile) {
            Log.e("convertedFile", convertedFile.getAbsolutePath());
        }

        @Override
        public void onFailure(Exception error) {
            Log.e("convertedFile failed", String.valueOf(error.getMessage()));
            error.printStackTrace();
        }
    };


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendTextMsgResp(final MsgLocalEvent event) {

        // A balance-not-enough result is passed on as a failed RedPagSNEvent. That stops the
        // spinners of both red-envelope dialogs and can switch their send buttons to the recharge
        // text.
        if (event.resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_BALANCE_NOT_ENOUGH_VALUE) {
            EventBus.getDefault().post(new RedPagSNEvent("", false));

        } else if (event.resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_MSG_SEND_FAILED_VALUE) {
            // A send-failed result marks the message failed both in Realm and in the visible list,
            // so the row shows its failed state.
            RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ChatBean chatBean = RealmManager.getRealm().where(ChatBean.class)
                            .equalTo("localSign", event.requestId).findFirst();
                    if (chatBean != null) chatBean.realmSet$isSuccess(false);

                }
            });
            // Only the first row with that localSign is changed; its adapter position is index + 1
            // because of the header.
            for (int i = 0; i < chatBeanList.size(); i++) {
                if (chatBeanList.get(i).realmGet$localSign() == event.requestId) {
                    chatBeanList.get(i).realmSet$isSuccess(false);
                    adapter.notifyItemChanged(i + 1);
                    break;
                }
            }
        } else if (event.resp.getResultCode() == 0) {
            // On success the full message is fetched by its new id. The reply reaches
            // reciverMsgContent, which for the sender's own red envelope posts a RedPagSNEvent.
            IMCloudManager.sendGroupMessageGetReq(groupInfo.getGroupId(), Arrays.asList(new Long[]{event.resp.getMessageId()}));
            RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ChatBean chatBean = RealmManager.getRealm().where(ChatBean.class)
                            .equalTo("sendTime", event.requestId).findFirst();
                    if (chatBean != null) chatBean.realmSet$msgId(event.resp.getMessageId());
                }
            });

            // The id is matched by sendTime here but by localSign above. For every row this class
            // builds for sending, both hold the same clock value.
            for (int i = 0; i < chatBeanList.size(); i++) {
                if (chatBeanList.get(i).realmGet$sendTime() == event.requestId) {
                    chatBeanList.get(i).realmSet$msgId(event.resp.getMessageId());
                    return;
                }
            }

        }
    }

    private void insertMsgAndRefresh() {
        // Call right after adding to chatBeanList. When insertTimeHolder has just added a divider
        // (isInsertTime), two rows are reported, otherwise one, starting at position size(), the
        // newest row's position after the header offset.
        if (isInsertTime)  adapter.notifyItemRangeInserted(chatBeanList.size(),2);
        else adapter.notifyItemInserted(chatBeanList.size());
        // Scrolls to the newest row only when the user is already near the bottom: with 30 rows, a
        // last visible position of 28 scrolls and one of 20 stays put.
        if (layoutManager.findLastVisibleItemPosition() >= chatBeanList.size() - 2) {
            isNeedSmooth = true;
            recyclerView.smoothScrollToPosition(chatBeanList.size());
        } else isNeedSmooth = false;
        // The divider flag is reset so the next insert reports a single row unless
        // insertTimeHolder sets it again.
        isInsertTime = false;
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupDetailEvent(IMGroup.MBIMPduGroupDetailInfoResp infoResp) {
        // Stores the group's members in a background transaction; sender lookups by userId and
        // markupName depend on them. Failures are only printed.
        if (infoResp != null) {
            final List<IMBase.MBIMGroupMember> groupMemberList = infoResp.getGroupDetailInfo().getGroupMemberListList();
            RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    RealmManager.copyMemberListToRealm(groupInfo.getGroupId(), groupMemberList);
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void sendResult(final RetCodeEvent event) {
        // Any return code other than success marks the row failed, first in Realm by localSign,
        // then in the list once the write has finished.
        if (event.retCode != PackageSendRetCode.kPackageSendRetCodeSuccess) {
            RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    ChatBean realmChatBean = RealmManager.getRealm().where(ChatBean.class)
                            .equalTo("localSign", event.chatBean.realmGet$localSign()).findFirst();
                    if (realmChatBean != null) realmChatBean.realmSet$isSuccess(false);

                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    for (int i = 0; i < chatBeanList.size(); i++) {
                        if (chatBeanList.get(i).realmGet$localSign() == event.chatBean.realmGet$localSign()) {
                            chatBeanList.get(i).realmSet$isSuccess(false);
                            adapter.notifyItemChanged(i + 1);
                            break;
                        }
                    }
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }
            });

        }
    }
    /**
     * 最近消息
     * @param resp
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void recentMsg(final IMMsg.MBIMPduGroupMessageRecentResp resp){
        final TextChatBeanList beanList = new TextChatBeanList();
        if (resp.getMessageListCount() != 0) {
            // The last message in the reply becomes the divider reference for this group.
            timeMap.put(groupInfo.getGroupId(), resp.getMessageList(resp.getMessageListCount() - 1).getSendTime());
            // The loop runs in a background transaction. Beans whose sender is not stored yet are
            // skipped entirely, neither stored nor shown.
            RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    for (int i = 0; i < resp.getMessageListCount(); i++) {
                        ChatBean chatBean = new ChatBean();
                        chatBean.realmSet$isSuccess(true);
                        chatBean.realmSet$status(resp.getMessageList(i).getStatus().getNumber());
                        chatBean.realmSet$msgId(resp.getMessageList(i).getId());
                        chatBean.realmSet$sendTime(resp.getMessageList(i).getSendTime());
                        chatBean.realmSet$contentType(resp.getMessageList(i).getContentTypeValue());
                       // Text, voice, @ and dynamic keep the raw content, image and video keep
                       // only the media URL, and red envelopes keep the JSON plus sn and type.
                       if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT_VALUE){
                           chatBean.realmSet$content(resp.getMessageList(i).getContent());
                       }else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE) {
                           chatBean.realmSet$content(GsonUtils.jsonToMedia(resp.getMessageList(i).getContent()).mediaUrl);
                       } else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE_VALUE) {
                           chatBean.realmSet$content(resp.getMessageList(i).getContent());
                       } else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO_VALUE) {
                           chatBean.realmSet$content(GsonUtils.jsonToMedia(resp.getMessageList(i).getContent()).mediaUrl);
                       } else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE) {
                           SnBean snBean = GsonUtils.jsonToSnBean(resp.getMessageList(i).getContent());
                           chatBean.realmSet$sn(snBean.sn);
                           chatBean.realmSet$content(resp.getMessageList(i).getContent());
                           chatBean.realmSet$redPagType(snBean.type);
                       } else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT_VALUE) {
                           chatBean.realmSet$content(resp.getMessageList(i).getContent());
                       } else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC_VALUE) {
                           chatBean.realmSet$content(resp.getMessageList(i).getContent());
                       }
                        chatBean.realmSet$groupId(groupInfo.getGroupId());
                        // isSelf comes from comparing the sender with this user's id.
                        chatBean.realmSet$isSelf(resp.getMessageList(i).getFrom() == userId);
                        chatBean.realmSet$member(RealmManager.getRealm().where(GroupMember.class)
                                .equalTo("userId", resp.getMessageList(i).getFrom()).findFirst());

                        if (chatBean.realmGet$member() != null) {
                            ChatBean copy = new ChatBean(chatBean.realmGet$isSelf(),
                                    chatBean.realmGet$content(),
                                    chatBean.realmGet$sendTime(),
                                    chatBean.realmGet$status(),
                                    chatBean.realmGet$groupId(),
                                    chatBean.realmGet$msgId(),
                                    chatBean.realmGet$contentType(),
                                    chatBean.realmGet$isSuccess(),
                                    chatBean.realmGet$localSign(),
                                    chatBean.realmGet$member(),
                                    chatBean.realmGet$sn(),
                                    chatBean.realmGet$isRead(),
                                    chatBean.realmGet$redPagType());
                            // loadedList collects standalone copies that OnSuccess shows on the UI
                            // thread. It is shared with reciveGroupDirectionMsgEvent and must be
                            // empty when a load starts; OnSuccess clears it.
                            loadedList.add(copy);
                            beanList.realmSet$groupId(groupInfo.getGroupId());
                            beanList.realmGet$chatBeanList().add(chatBean);
                        }
                    }
                    TextChatBeanList storedList = RealmManager.getRealm().where(TextChatBeanList.class)
                            .equalTo("groupId", groupInfo.getGroupId()).findFirst();
                    // With no stored list the fresh one is written whole. Otherwise copies are
                    // added only when no stored row has the same sendTime and the message is not
                    // the user's own.
                    if (storedList == null) {
                        RealmManager.getRealm().copyToRealmOrUpdate(beanList);
                    } else {
                        for (int i = 0; i < loadedList.size(); i++) {
                            if (storedList.realmGet$chatBeanList().where().equalTo("sendTime", loadedList.get(i).realmGet$sendTime())
                                    .findAll()
                                    .size() == 0)

                                if (!loadedList.get(i).realmGet$isSelf())
                                   storedList.realmGet$chatBeanList().add(loadedList.get(i));
                        }
                    }
                }
            }, new Realm.Transaction.OnSuccess() {
                @Override
                public void onSuccess() {
                    // Back on the UI thread the sorted copies are appended, the unread count drops
                    // by their number, and lastUnReadMsgId takes the first shown row's id.
                    Collections.sort(loadedList);
                    chatBeanList.addAll(loadedList);
                    unReadCount = unReadCount - loadedList.size();
                    adapter.notifyItemRangeInserted(0, loadedList.size());
                    lastUnReadMsgId = chatBeanList.get(0).realmGet$msgId();
                    loadedList.clear();
                }
            }, new Realm.Transaction.OnError() {
                @Override
                public void onError(Throwable error) {
                    error.printStackTrace();
                }
            });
        }
    }

    /**
     * 批量拉取
     * @param resp
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciveGroupDirectionMsgEvent(final IMMsg.MBIMPduGroupMessageDirectionResp resp){
        // A reply whose first id equals the first shown row's id is ignored. onRefresh only asks
        // while chatBeanList has rows, which the comparison below relies on.
        if (resp == null) return;
        if (resp.getMessageListCount() == 0) return;
        if (resp.getMessageListList().get(0).getId() == chatBeanList.get(0).realmGet$msgId()){
            return;
        }
        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                TextChatBeanList chatList = new TextChatBeanList();
                chatList.realmSet$groupId(groupInfo.getGroupId());
                for (int i = 0; i < resp.getMessageListCount(); i++) {
                    ChatBean chatBean = new ChatBean();
                    chatBean.realmSet$isSuccess(true);
                    chatBean.realmSet$status(resp.getMessageList(i).getStatus().getNumber());
                    chatBean.realmSet$msgId(resp.getMessageList(i).getId());
                    chatBean.realmSet$sendTime(resp.getMessageList(i).getSendTime());
                    chatBean.realmSet$contentType(resp.getMessageList(i).getContentTypeValue());
                    // Image and video keep their media URL; voice keeps its JSON, which VoiceHolder
                    // fetches on a tap, as recentMsg stores them.
                    if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE
                            || chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO_VALUE) {
                        // Red envelopes keep the JSON plus sn and type; every other type keeps the
                        // raw content.
                        chatBean.realmSet$content(GsonUtils.jsonToMedia(resp.getMessageList(i).getContent()).mediaUrl);
                    } else if (chatBean.realmGet$contentType() == IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE) {
                        SnBean snBean = GsonUtils.jsonToSnBean(resp.getMessageList(i).getContent());
                        chatBean.realmSet$sn(snBean.sn);
                        chatBean.realmSet$content(resp.getMessageList(i).getContent());
                        chatBean.realmSet$redPagType(snBean.type);
                    } else chatBean.realmSet$content(resp.getMessageList(i).getContent());
                    chatBean.realmSet$groupId(groupInfo.getGroupId());
                    // isSelf comes from comparing the sender with this user's id; beans without a
                    // stored sender are skipped.
                    chatBean.realmSet$isSelf(resp.getMessageList(i).getFrom() == userId);
                    chatBean.realmSet$member(RealmManager.getRealm().where(GroupMember.class)
                            .equalTo("userId", resp.getMessageList(i).getFrom()).findFirst());

                    if (chatBean.realmGet$member() != null) {
                        chatList.realmGet$chatBeanList().add(chatBean);
                        ChatBean copy = new ChatBean(chatBean.realmGet$isSelf(),
                                chatBean.realmGet$content(),
                                chatBean.realmGet$sendTime(),
                                chatBean.realmGet$status(),
                                chatBean.realmGet$groupId(),
                                chatBean.realmGet$msgId(),
                                chatBean.realmGet$contentType(),
                                chatBean.realmGet$isSuccess(),
                                chatBean.realmGet$localSign(),
                                chatBean.realmGet$member(),
                                chatBean.realmGet$sn(),
                                chatBean.realmGet$isRead(),
                                chatBean.realmGet$redPagType());
                        loadedList.add(copy);
                    }
                }
                // Expects the group's stored list to exist. Copies are appended unless a stored
                // row already has the same sendTime.
                TextChatBeanList storedList = RealmManager.getRealm().where(TextChatBeanList.class)
                        .equalTo("groupId", groupInfo.getGroupId()).findFirst();
                for (int i = 0; i < loadedList.size(); i++) {
                    if (storedList.realmGet$chatBeanList().where().equalTo("sendTime", loadedList.get(i).realmGet$sendTime())
                            .findAll()
                            .size() == 0)
                        storedList.realmGet$chatBeanList().add(loadedList.get(i));
                }
            }
        },new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Older messages go to the front: the sorted copies are inserted at index 0, so 50
                // older rows take positions 0-49 and the previous first row moves to 50. The
                // spinner stops and lastUnReadMsgId takes the new first row's id.
                unReadCount = unReadCount - loadedList.size();
                Collections.sort(loadedList);
                chatBeanList.addAll(0,loadedList);
                recyclerView.refreshComplete();
                adapter.notifyItemRangeInserted(0,loadedList.size());
                lastUnReadMsgId = chatBeanList.get(0).realmGet$msgId();
                loadedList.clear();
            }
        });
    }

    /**
     * Acts once after the confirm in expansion has cleared isFirst; without a status yet it runs
     * again from getLiveStatusEvent.
     * Status 0 or 2 requests the anchor role with a new publish stream id, and the grant arrives
     * in applyAnchorEvent. Status 1 opens the audience screen for the room key.
     */
    public void liveClick() {
        // isFirst is true until a confirm in expansion clears it, so status replies alone never
        // start anything.
        if (isFirst || liveStatusResp == null) return;
        // Reset at once, so later status replies do nothing until the next confirm.
        isFirst = true;
        switch (liveStatusResp.getStatusValue()) {
            case 0:
            case 2:
                publishStreamID = ZegoRoomUtil.getPublishStreamID(groupInfo.getGroupId());
                IMCloudManager.applyLiveAnchor(groupInfo.getGroupId(), publishStreamID,0);
                Logger.e("applyLiveAnchor" + liveStatusResp.getRoomKey());
                break;
            case 1:
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", groupInfo);
                bundle.putSerializable( "ROOM_ID",liveStatusResp.getRoomKey());
                PageJump.startActivityWithAnim(ChatActivity.this, AudienceActivity.class, bundle);
                Logger.e("AudienceActivity" + liveStatusResp.getRoomKey());
                break;
        }
        // The wait shown by the confirm ends for any status, including values the switch ignores.
        stopWait();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLiveStatusEvent(IMLive.MBIMPduLiveStatusResp resp) {
        // Keeps the last status; a null response leaves the old one. A confirm still waiting for
        // a status acts on it now.
        if (resp != null) liveStatusResp = resp;
        liveClick();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void applyAnchorEvent(IMLive.MBIMPduLiveApplyResp resp) {
        if (resp != null) {
            // Status 0 opens the anchor screen with the stream id made in liveClick and the room
            // key from liveStatusResp; other values do nothing. The live screens' own (9,1)
            // replies (an audience member's mic) come here too: only the answer to liveClick's
            // apply counts.
            switch (resp.getStatusValue()) {
                case 0:
                    if (publishStreamID == null) break;
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("data", groupInfo);
                    bundle.putString( "PUBLISH_TITLE", groupInfo.getName());
                    bundle.putString("ROOM_ID", liveStatusResp.getRoomKey());
                    bundle.putString( "streamId", publishStreamID);
                    bundle.putBoolean("ENABLE_FRONT_CAM", true);
                    bundle.putInt("identity",
                            1);
                    bundle.putBoolean("ENABLE_TORCH", false);
                    bundle.putInt("SELECTED_BEAUTY",
                            3);
                    bundle.putInt("SELECTED_FILTER",0);
                    // The current display rotation is passed on as APP_ORIENTATION.
                    bundle.putInt("APP_ORIENTATION", getWindowManager().getDefaultDisplay().getRotation());
                    PageJump.startActivityWithAnim(this, AnchorActivity.class, bundle);
                    break;
            }
            // Cleared after every reply, so a later status-0 reply cannot reopen the anchor
            // screen.
            publishStreamID = null;
        }
    }

    /**
     * Pull-to-refresh asks for 50 messages before the first shown message's id. The spinner stops
     * at once, and the rows arrive later in reciveGroupDirectionMsgEvent. With no message in the
     * list nothing is asked.
     */
    @Override
    public void onRefresh() {
        if (!chatBeanList.isEmpty())
            IMCloudManager.sendGroupMsgDirectionReq(groupInfo.getGroupId(),chatBeanList.get(0).realmGet$msgId(),50, IMCommandTypes.MBIMMessageDirection.MESSAGE_DIRECTION_UP);
        recyclerView.refreshComplete();
    }


    /**
     * Loading more is disabled in onCreate, so nothing calls for more here.
     */
    @Override
    public void onLoadMore() {

    }

    /**
     * Time of ACTION_DOWN, used to reject recordings shorter than one second.
     */
    long startTime;

    @OnTouch(R.id.iv_voice)
    public boolean sendVoice(View v, MotionEvent event) {
        // Every touch event goes through the permission check along with the event itself.
        // Returning true keeps the rest of the gesture coming here.
        ChatActivityPermissionsDispatcher.voiceHanlderWithCheck(this,event);
        return true;
    }

    @NeedsPermission({Manifest.permission.RECORD_AUDIO})
    void voiceHanlder(MotionEvent event){
         switch (event.getAction()){
             case MotionEvent.ACTION_DOWN:
                 // Pressing starts the recording and shows the overlay.
                 startTime = System.currentTimeMillis();
                 soundView.setVisibility(View.VISIBLE);
                 RecordManager.getInstance().startRecord();
                 soundView.setDb();

                 break;
             case MotionEvent.ACTION_MOVE:
                    // event.getY is relative to the icon, so a finger more than 60 dp above its
                    // top shows the cancel hint, and moving back below shows the record hint
                    // again.
                    if (event.getY() < -DisplatUtils.dp2px(ChatActivity.this,60)){
                        soundView.showScrollCancel();
                    }else
                        soundView.showRecordHint();
                 break;
             case MotionEvent.ACTION_CANCEL:
                   // A cancelled gesture only hides the overlay.
                   soundView.setVisibility(View.GONE);
                 break;
             case MotionEvent.ACTION_UP:
                  // A release acts only while the overlay is visible. A press under 1000 ms, for
                  // example 700 ms, is discarded after a short hint that hides 500 ms later.
                  // Longer presses are discarded when released above the 60 dp line and sent
                  // otherwise.
                  if (soundView.getVisibility() == View.VISIBLE){
                    if (System.currentTimeMillis() - startTime < 1000){
                        soundView.showShortHint();
                        soundView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                soundView.setVisibility(View.GONE);
                            }
                        },500);
                        RecordManager.getInstance().stopRecord(true);
                    }else {
                        if (event.getY() < - DisplatUtils.dp2px(ChatActivity.this,60)){
                            RecordManager.getInstance().stopRecord(true);
                        }
                        else {
                            sendVocieMsgAndInsert();
                        }
                        soundView.setVisibility(View.GONE);
                    }
                  }
                 break;
         }
    }

    private void sendVocieMsgAndInsert() {
        // stopRecord(false) ends the recording and returns its file path, which stays the row's
        // content; the upload sends a copy with the media URL instead.
        final String recordPath = RecordManager.getInstance().stopRecord(false);
        final ChatBean voiceMessage = new ChatBean();
        voiceMessage.realmSet$isSelf(true);
        /**
         *语音发送是4  需要上传到七牛 获得url
         */
        voiceMessage.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE_VALUE);
        voiceMessage.realmSet$content(recordPath);
        voiceMessage.realmSet$sendTime(System.currentTimeMillis());
        voiceMessage.realmSet$groupId(groupInfo.getGroupId());
        voiceMessage.realmSet$localSign(voiceMessage.realmGet$sendTime());
        if (IMCloudManager.getService().isConnected()) {
            voiceMessage.realmSet$isSuccess(true);
        } else voiceMessage.realmSet$isSuccess(false);
        GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
        voiceMessage.realmSet$member(new GroupMember(m));
        chatBeanList.add(voiceMessage);
        insertMsgAndRefresh();
        // Stored in the background while the upload starts; getQiNiuToken later marks the row
        // successful or failed.
        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmManager.addToGroupList(realm, groupInfo.getGroupId(), voiceMessage);
            }
        });
       getQiNiuToken(recordPath,voiceMessage,RESTService.UploadTokenType.MSG_AUDIO, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void soundViewEvent(SoundRectViewEvent event){
        // Treats the event as a release: a visible overlay means a recording is running, so it is
        // sent and the overlay hides 500 ms later.
        if (soundView.getVisibility() == View.VISIBLE){
            sendVocieMsgAndInsert();
            soundView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundView.setVisibility(View.GONE);
                }
            },500);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared recorder and player when the screen is destroyed.
        RecordManager.getInstance().release();
        MediaPlayManager.getManager().release();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void doRecent(final FailedRecent recent) {
        // Retries a failed media row. The upload token kind and message type follow its
        // contentType, defaulting to voice, and its content is used as the file path, so it must
        // still hold the local path.
        RESTService.UploadTokenType qiniuType = RESTService.UploadTokenType.MSG_AUDIO;
        IMCommandTypes.MBIMMessageType messageType = IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE;
        switch (recent.chatBean.realmGet$contentType()){
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE:
                qiniuType = RESTService.UploadTokenType.MSG_IMG;
                messageType = IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE;
                break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO_VALUE:
                qiniuType = RESTService.UploadTokenType.MSG_VIDEO;
                messageType = IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO;
                break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE_VALUE:
                qiniuType = RESTService.UploadTokenType.MSG_AUDIO;
                messageType = IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE;
                break;
        }
      getQiNiuToken(recent.chatBean.realmGet$content(),recent.chatBean,qiniuType,messageType);
    }

    private void getQiNiuToken(final String path, final ChatBean chatBean, RESTService.UploadTokenType tokenType, final IMCommandTypes.MBIMMessageType mType)  {
        // The token request is AES-encrypted with the stored key, and the user token is
        // RSA-encrypted as in getAmount.
        RESTService.GetUploadTokenReq getUploadToken = RESTService.GetUploadTokenReq.newBuilder()
               .setType(tokenType)
               .build();
        RESTBase.RESTBASERequestModel requestModel = null;
        try {
            byte[] bytes =  AESUtils.encrypt(getUploadToken.toByteArray(), SPManager.getAes());
            requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(bytes))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(ChatActivity.this)).getBytes())))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }


        addDisposable(ApiModule.getApiManager()
                .getQiNiu(requestModel.toByteArray())
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel resultModel) {
                        if (resultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()){
                            getUploadTokenResp = null;
                            try {
                                getUploadTokenResp = RESTService.GetUploadTokenResp.parseFrom(
                                        AESUtils.decrypt(resultModel.getData().toByteArray(),SPManager.getAes()));
                                // The host is saved before the upload, and the message URL is
                                // built from it afterwards.
                                SPManager.saveQiNiuHost(ChatActivity.this,getUploadTokenResp.getHost());
                                QiNiuManager.saveData(path, getUploadTokenResp, new UpCompletionHandler() {
                                    @Override
                                    public void complete(String key, ResponseInfo info, JSONObject response) {
                                        // A failed upload marks the row failed in Realm and in the
                                        // list and shows a toast; nothing is sent.
                                        if (!info.isOK()){
                                            RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                                @Override
                                                public void execute(Realm realm) {
                                                    ChatBean failedChat = RealmManager.getRealm().where(ChatBean.class)
                                                            .equalTo("localSign", chatBean.realmGet$localSign()).findFirst();
                                                    if (failedChat != null) failedChat.realmSet$isSuccess(false);
                                                }
                                            });
                                            for (int i = 0; i < chatBeanList.size(); i++) {
                                                if (chatBeanList.get(i).realmGet$localSign() == chatBean.realmGet$localSign()) {
                                                    chatBeanList.get(i).realmSet$isSuccess(false);
                                                    adapter.notifyItemChanged(i + 1);
                                                    break;
                                                }
                                            }
                                            ToastUtils.showLongToast("发送失败");
                                            return;
                                        }
                                        Map<String, String> map = new HashMap<>();
                                        // The message carries only {"media-url": host + key} as
                                        // content. The sent copy keeps the row's localSign so
                                        // later results find the row, while the stored and shown
                                        // beans keep their local content.
                                        map.put("media-url", SPManager.getQiniuHost() + key);
                                        Gson gson = new Gson();
                                        String json = gson.toJson(map);
                                        ChatBean copy = new ChatBean(chatBean.realmGet$isSelf(),
                                                json,
                                                chatBean.realmGet$sendTime(),
                                                chatBean.realmGet$status(),
                                                chatBean.realmGet$groupId(),
                                                chatBean.realmGet$msgId(),
                                                chatBean.realmGet$contentType(),
                                                chatBean.realmGet$isSuccess(),
                                                chatBean.realmGet$localSign(),
                                                chatBean.realmGet$member(),
                                                chatBean.realmGet$sn(),
                                                chatBean.realmGet$isRead(),
                                                chatBean.realmGet$redPagType());
                                        IMCloudManager.sendGroupMsgSendReq(groupInfo.getGroupId(),mType, copy);
                                        // After sending, the row is marked successful in Realm and
                                        // in the list inside one synchronous transaction.
                                        RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                ChatBean failedChat = RealmManager.getRealm().where(ChatBean.class)
                                                        .equalTo("localSign", chatBean.realmGet$localSign()).findFirst();
                                                if (failedChat != null)
                                                    failedChat.realmSet$isSuccess(true);

                                                for (int i = 0; i < chatBeanList.size(); i++) {
                                                    if (chatBeanList.get(i).realmGet$localSign() == chatBean.realmGet$localSign()) {
                                                        chatBeanList.get(i).realmSet$isSuccess(true);
                                                        adapter.notifyItemChanged(i + 1);
                                                        break;
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }else {
                            // A failed token request only shows a toast; the row keeps its earlier
                            // isSuccess.
                            ToastUtils.showShortToast("网络错误");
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
     * Request codes for the gallery picker; onActivityResult handles both the same way.
     */
    private static final int SELECT_PIC_KITKAT = 3;
    private static final int SELECT_PIC_NoKITKAT = 0;
    @OnClick(R.id.iv_pic)
    public void sendPhoto(View v) {
            fromGallery();
    }

    //从相册中选择
    private void fromGallery() {
        // KitKat and later pick from MediaStore images; older versions use GET_CONTENT with an
        // image type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(
                    Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            );
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PIC_NoKITKAT);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored entirely, including the call to super.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case SELECT_PIC_KITKAT:
                case SELECT_PIC_NoKITKAT:
                    if (data != null) {
                        ContentResolver resolver = getContentResolver();
                        Uri originalUri = data.getData();
                        // curTime is used as the file name and as both beans' sendTime and
                        // localSign, which ties the shown row to the uploaded one.
                        long curTime = System.currentTimeMillis();
                        //将bitmap 存储到file
                       final String path;
                       path = getExternalCacheDir() +
                                File.separator + "img" +
                                File.separator + curTime + ".png";
                       try {
                            // The bitmap is decoded here on the UI thread; compressing, writing
                            // the file and starting the upload run on a new thread.
                            final Bitmap photo = MediaStore.Images.Media.getBitmap(resolver, originalUri);
                            new Thread() {
                                @Override
                                public void run() {
                                    super.run();
                                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                    // PNG is lossless, so the quality value 50 does not change the
                                    // output.
                                    photo.compress(Bitmap.CompressFormat.PNG, 50, bo);
                                    byte[] bytes = bo.toByteArray();
                                    File f = new File(path);
                                    if (!f.getParentFile().exists())
                                        f.getParentFile().mkdirs();

                                    FileOutputStream fileOut = null;
                                    try {
                                        fileOut = new FileOutputStream(f);
                                        fileOut.write(bytes);
                                        fileOut.flush();
                                        // The stored bean is built only after the file is written,
                                        // and holds the file path that the upload reads.
                                        final ChatBean chatBean = new ChatBean();
                                        chatBean.realmSet$content(path);
                                        chatBean.realmSet$groupId(groupInfo.getGroupId());
                                        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE);
                                        chatBean.realmSet$localSign(curTime);
                                        if (IMCloudManager.getService().isConnected()) {
                                            chatBean.realmSet$isSuccess(true);
                                        } else chatBean.realmSet$isSuccess(false);
                                        chatBean.realmSet$isSelf(true);
                                        chatBean.realmSet$sendTime(curTime);
                                        GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                                                .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
                                        chatBean.realmSet$member(new GroupMember(m));
                                        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
                                            @Override
                                            public void execute(Realm realm) {
                                                RealmManager.addToGroupList(realm, groupInfo.getGroupId(), chatBean);
                                            }
                                        });
                                        getQiNiuToken(path, chatBean, RESTService.UploadTokenType.MSG_IMG, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE);



                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (fileOut != null)
                                            try {
                                                fileOut.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                    }
                                }
                            }.start();


                             // Shown at once with the picked content URI while the file is still
                             // being written on the other thread. It shares curTime as
                             // localSign with the stored bean, so success and failure updates by
                             // localSign reach this row.
                             ChatBean chatBean = new ChatBean();
                             chatBean.realmSet$isSelf(true);
                             GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                                     .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
                             chatBean.realmSet$member(m);
                             chatBean.realmSet$sendTime(curTime);
                             chatBean.realmSet$localSign(curTime);
                             if (IMCloudManager.getService().isConnected()) {
                                chatBean.realmSet$isSuccess(true);
                             } else chatBean.realmSet$isSuccess(false);
                             chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE);
                             chatBean.realmSet$groupId(groupInfo.getGroupId());
                             chatBean.realmSet$content(originalUri.toString());
                             chatBeanList.add(chatBean);
                             insertMsgAndRefresh();


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
            // The recorder's result is used only when both the request code and the result code
            // equal REQUEST_VIDEO. A video type sends a video and anything else an image, both
            // from the path extra.
            if (requestCode == REQUEST_VIDEO && resultCode == REQUEST_VIDEO) {
                if (data.getIntExtra("type",-1) == RecordVideoActivity.TYPE_VIDEO ){
                    sendVideoMsg(data.getStringExtra("path"));
                }else sendImage(data.getStringExtra("path"));

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void sendImage(String path) {
        // Works like the picker path, but the shown row is the stored bean itself, holding the
        // file path.
        final ChatBean chatBean = new ChatBean();
        long curTime = System.currentTimeMillis();
        chatBean.realmSet$content(path);
        chatBean.realmSet$groupId(groupInfo.getGroupId());
        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE);
        chatBean.realmSet$localSign(curTime);
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else chatBean.realmSet$isSuccess(false);
        chatBean.realmSet$isSelf(true);
        chatBean.realmSet$sendTime(curTime);
        GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
        chatBean.realmSet$member(new GroupMember(m));
        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmManager.addToGroupList(realm, groupInfo.getGroupId(), chatBean);
            }
        });

        getQiNiuToken(path, chatBean, RESTService.UploadTokenType.MSG_IMG, IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE);


        chatBeanList.add(chatBean);
        insertMsgAndRefresh();
    }

/**
 * Request code for RecordVideoActivity; onActivityResult also expects it as the result code.
 */
private final int REQUEST_VIDEO = 5;

    private void sendVideoMsg(final String path) {
        // The row is shown first, then stored in the background and uploaded with the video token
        // type.
        long curTime = System.currentTimeMillis();

        final ChatBean chatBean = new ChatBean();
        chatBean.realmSet$isSelf(true);
        GroupMember selfMember = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
        chatBean.realmSet$member(new GroupMember(selfMember));
        chatBean.realmSet$content(path);
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else chatBean.realmSet$isSuccess(false);
        chatBean.realmSet$localSign(curTime);
        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO_VALUE);
        chatBean.realmSet$groupId(groupInfo.getGroupId());
        chatBean.realmSet$sendTime(curTime);
        chatBeanList.add(chatBean);
        insertMsgAndRefresh();
        RealmManager.getRealm().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmManager.addToGroupList(realm, groupInfo.getGroupId(), chatBean);
            }
        });

        getQiNiuToken(path,chatBean, RESTService.UploadTokenType.MSG_VIDEO,IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO);

    }

    @OnClick(R.id.iv_camera)
    public void takeVideo(){
        ChatActivityPermissionsDispatcher.goToVideoWithCheck(this);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void goToVideo() {
        // Runs only with camera, audio and storage permissions; the result comes back in
        // onActivityResult under REQUEST_VIDEO.
        Intent intent = new Intent(ChatActivity.this, RecordVideoActivity.class);
        startActivityForResult(intent, REQUEST_VIDEO);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void clickUserAvaEvent(final ClickAvaEvent event){
        // A new dialog is built for every avatar tap, at 75% of the phone width. It offers an @
        // message or a private envelope for the tapped member.
        final Dialog dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        View inflate = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_click_user_avatar, null);
        dialog.setContentView(inflate);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = (int) (DisplatUtils.getPhoneWidth(ChatActivity.this) * 0.75);
        inflate.findViewById(R.id.tv_msg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAiteMsg(event.chatBean);
                dialog.dismiss();
            }
        });

        inflate.findViewById(R.id.tv_hongbao).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPriRedPagDialog(event);
                dialog.dismiss();
            }
        });
        ImageView avaIv = inflate.findViewById(R.id.iv_avatar);
        // The tapped bean must carry a member, since avatar, name and sex are read from it.
        ImageLoader.loadCircleImage(ChatActivity.this,event.chatBean.realmGet$member().realmGet$avatar(),avaIv);
        TextView nameTv = inflate.findViewById(R.id.tv_name);
        nameTv.setText(event.chatBean.realmGet$member().realmGet$markupName());
        TextView sexTv = inflate.findViewById(R.id.tv_sex);
        // A sex value of 2 picks the first label; any other value picks the second.
        sexTv.setText(event.chatBean.realmGet$member().realmGet$sex() == 2 ? "女" : "男");
        dialog.show();
    }

    private void sendAiteMsg(ChatBean chatBean) {
            // The trailing space matters: sendTextMsg takes the name up to the first space after
            // '@'.
            editText.setText("@" + chatBean.realmGet$member().realmGet$markupName() + " ");
            editText.setSelection(editText.getText().length());
            editText.requestFocus();
            InputMethodUtils.openIME(editText);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverAiteEvent(AiteEvent event){
        sendAiteMsg(event.chatBean);
    }

    private void showPriRedPagDialog(final ClickAvaEvent event) {
        // The target is stored on every call, because the send button's listener is made only
        // once.
        priRedPagEvent = event;
        if (priRedPagDialog == null){
            priRedPagDialog = new Dialog(ChatActivity.this, R.style.ActionSheetDialogStyle);
            final View root = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_sifahongbao, null);
            priRedPagDialog.setContentView(root);
            priRedPagDialog.setCancelable(false);

            TextView balanceTv = root.findViewById(R.id.tv_yue);
            // The balance text is set only when the dialog is built; later values come from
            // reciverAmountEvent.
            balanceTv.setText("可用余额 " + balanceMoney / 100F + "元");

            root.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    priRedPagDialog.dismiss();
                }
            });

            final EditText moneyEt = root.findViewById(R.id.et_moeny);
            // Same input rules as the group dialog: a leading "." becomes "0.", and at most two
            // decimals are accepted.
            moneyEt.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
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
                    // Any number up to 200 hides the hint and counts as valid; above 200, or not a
                    // number, shows an error.
                    if (!MoneyFormat.isNumber(s.toString())){
                        hintTv.setVisibility(View.VISIBLE);
                        hintTv.setText("输入金额错误!");
                    }
                    else if(Float.valueOf(s.toString()) > 200){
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

            root.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView sureTv = root.findViewById(R.id.tv_sure);
                    if (sureTv.getText().toString().startsWith("余额不足")) {
                        PageJump.startActivity(ChatActivity.this, RechargeActivity.class);
                        sureTv.setText("发红包");
                    } else{
                     // Sends when the hint is hidden and the field is not empty; the spinner runs
                     // until reciverPriRedPagEvent stops it.
                     TextView moneyHintTv = root.findViewById(R.id.tv_hint);
                      if(moneyHintTv.getVisibility() == View.INVISIBLE
                              && !moneyEt.getText().toString().equals("")){
                          final ImageView animIv = root.findViewById(R.id.iv_anim);
                          animIv.setVisibility(View.VISIBLE);
                          sureTv.setText("");
                          sureTv.setEnabled(false);
                          if (priRotation == null) {
                              priRotation = ObjectAnimator.ofFloat(animIv, "rotation", 0f, 360f)
                                      .setDuration(1000);
                              priRotation.setInterpolator(new AccelerateDecelerateInterpolator());
                              priRotation.setRepeatCount(ValueAnimator.INFINITE);
                          }
                          priRotation.start();
                          sendPriRedPagMsg(moneyEt.getText().toString(),priRedPagEvent);
                      }
                    }
                }
            });
        }
        priRedPagDialog.show();
    }

    private void sendPriRedPagMsg(String money,ClickAvaEvent event) {
        final ChatBean chatBean = new ChatBean();
        if (IMCloudManager.getService().isConnected()) {
            chatBean.realmSet$isSuccess(true);
        } else chatBean.realmSet$isSuccess(false);

        chatBean.realmSet$isRead(true);
        chatBean.realmSet$sendTime(System.currentTimeMillis());
        Map<String, Object> map = new HashMap<>();
        // The typed amount is multiplied by 100 as a float. to is the target's userId, type the
        // number 2, and text '@' plus the target's markupName.
        map.put("amount", Float.valueOf(money) * 100 );
        map.put("to", event.chatBean.realmGet$member().realmGet$userId());
        map.put("type", 2);
        map.put("text",  "@" + event.chatBean.realmGet$member().realmGet$markupName() );
        chatBean.realmSet$content(GsonUtils.mapToGson(map));
        chatBean.realmSet$localSign(chatBean.realmGet$sendTime());
        chatBean.realmSet$contentType(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE);
        chatBean.realmSet$groupId(groupInfo.getGroupId());
        chatBean.realmSet$isSelf(true);
        chatBean.realmSet$redPagType(2);
        // As in sendRedPag, nothing is shown or stored here; the row comes through redSnEvent.
        IMCloudManager.sendGroupMsgSendReq(groupInfo.getGroupId(), IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE, chatBean);
        GroupMember m = RealmManager.getRealm().where(GroupMember.class)
                .equalTo("userId", SPManager.getUserId(ChatActivity.this)).findFirst();
        chatBean.realmSet$member(m);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverPriRedPagEvent(PriRedPagEvent event){
        // Runs after every redSnEvent, whichever dialog sent. The button is re-enabled and the
        // spinner stopped. Success restores the label and closes the dialog; failure sets the
        // recharge text even when the dialog is closed.
        if (priRedPagDialog != null) {
            TextView sureTv = priRedPagDialog.findViewById(R.id.tv_sure);
            sureTv.setEnabled(true);
            if (priRotation != null && priRotation.isRunning()) {
                priRotation.cancel();
                priRedPagDialog.findViewById(R.id.iv_anim).setVisibility(View.GONE);
            }

            if(event.isSuccess) {
                sureTv.setText("发红包");
                priRedPagDialog.dismiss();
            }
            else {
                sureTv.setText("余额不足,去充值");
            }

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverLiveStatusPush(IMLive.MBIMLiveStatusPush push) {
        if (push != null) {
            // Pushes for other groups are ignored. Status 1 rebuilds liveStatusResp with status
            // and anchor, and status 2 with status only, both keeping the room key; other values
            // leave it unchanged.
            if (push.getGroupId() != groupInfo.getGroupId())  return;
            // The room key is carried over from the stored status, since pushes are not read for
            // one here.
            String roomKey = liveStatusResp == null ? "" : liveStatusResp.getRoomKey();
            switch (push.getStatusValue()) {
                case 1:
                    liveStatusResp = IMLive.MBIMPduLiveStatusResp.newBuilder()
                            .setStatus(push.getStatus())
                            .setAnchor(push.getAnchor())
                            .setRoomKey(roomKey)
                            .build();
                    leftTv.setText("正在视频连麦");
                    break;
                case 2:
                    liveStatusResp = IMLive.MBIMPduLiveStatusResp.newBuilder()
                            .setStatus(push.getStatus())
                            .setRoomKey(roomKey)
                            .build();
                    leftTv.setText("发起视频连麦");
                    break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reciverAmountEvent(GetAmount event ){
        // Refreshes the balance text in each envelope dialog that has been built, shown or not;
        // each call also updates balanceMoney.
        if (redDialog != null) {
            final TextView balanceTv = redDialog.findViewById(R.id.tv_yue);
            getAmount(balanceTv);
        }
        if (priRedPagDialog != null){
            final TextView balanceTv = priRedPagDialog.findViewById(R.id.tv_yue);
            getAmount(balanceTv);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dianZan(final DoubleClick event){
      // While SPManager.getFirstDianZan is true the confirm dialog is shown and the request waits
      // for its button; otherwise IMCloudManager.dianZan is called at once.
      if (SPManager.getFirstDianZan()){
          dianzanMsgId = event.msgId;
          if (dianzanHintDialog == null){
              dianzanHintDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
              dianzanHintDialog.setCancelable(false);
              View inflate = LayoutInflater.from(ChatActivity.this).inflate(R.layout.dialog_hint_money, null);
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
                     TextView tv = dianzanHintDialog.findViewById(R.id.tv_sure);
                     // The recharge text, set by diZanEvent, turns the button into a link to
                     // RechargeActivity and restores its label. Otherwise it sends for the latest
                     // dianzanMsgId.
                     if (tv.getText().toString().startsWith("余额不足")){
                         PageJump.startActivity(ChatActivity.this,RechargeActivity.class);
                         tv.setText("确认并点赞");
                     }else {
                         IMCloudManager.dianZan(groupInfo.getGroupId(), dianzanMsgId);
                     }
                  }
              });
                Window window = dianzanHintDialog.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                // Sized to 75% of the phone width.
                attributes.width = (int) (DisplatUtils.getPhoneWidth(BaseApplication.getContext()) * 0.75);
                window.setAttributes(attributes);
          }
          dianzanHintDialog.show();
      }else {
          IMCloudManager.dianZan(groupInfo.getGroupId(),event.msgId);
      }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void diZanEvent(IMMsg.MBIMGroupMessageLikeResp resp){
        // A balance-not-enough result switches the open dialog's button to the recharge text, or
        // shows a toast when no dialog is open. On success with the dialog open, the first like is
        // recorded and the dialog closes.
        if (resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_BALANCE_NOT_ENOUGH_VALUE) {
            if(dianzanHintDialog != null && dianzanHintDialog.isShowing()){
                TextView tv = dianzanHintDialog.findViewById(R.id.tv_sure);
                tv.setText("余额不足,去充值");
            }else {
              ToastUtils.showShortToast("每次点赞消费1毛,余额不足!");
            }
        }
        if (resp.getResultCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()){
            if (dianzanHintDialog != null && dianzanHintDialog.isShowing()) {
                SPManager.savaFirstDianZan();
                dianzanHintDialog.dismiss();
            }
        }
    }

}
