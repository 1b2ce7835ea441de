/*
 * Home screen listing the user's groups. onCreate builds the list, starts the IM service once per
 * process and sends an encrypted request for all groups; the reply fills groupList and triggers an
 * IM request for unread counts. showGroups merges groupList with the two static maps, which IM
 * replies and other screens update, then rebuilds and sorts the shown items. EventBus events from
 * the IM side or other screens redraw the list or fetch the groups again.
 */
package sj.im.iron.im;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.protobuf.ByteString;
import com.orhanobut.logger.Logger;

import io.reactivex.observers.DisposableObserver;

import iron.im.sj.imcloud.ImCloudService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.AppConfig;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.bean.QunShiPin;
import sj.im.iron.data.event.GoMain;
import sj.im.iron.data.event.MainRefresh;
import sj.im.iron.http.decrypt.AesDecryptResponse;
import sj.im.iron.im.adapter.VideoAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.IMMsg;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.user.UpDateUserDetailActivity;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;

/**
 * 主页面: the user's groups, newest message first, each with its unread count. It also starts the
 * IM connection once per process.
 */
public class MainActivity extends BaseActivity {

    /**
     * Unread messages per group id. Written from the IM thread (GroupMessageGetRespHandler) and the
     * UI thread (ChatActivity, this screen).
     */
    public static Map<Long, Integer> unreadCountMap = new ConcurrentHashMap<>();
    /**
     * Send time of the newest message per group id; the list is sorted by it, newest first.
     */
    public static Map<Long, Long> lastMsgTimeMap = new ConcurrentHashMap<>();

    /**
     * Looked up in initView rather than bound by ButterKnife.
     */
    RecyclerView groupRv;

    /**
     * The groups in the order /v1/group/all returned them.
     */
    private final List<RESTGroup.SimpleGroupInfo> groupList = new ArrayList<>();
    /**
     * What the adapter shows: one item per group, sorted.
     */
    private final List<QunShiPin> itemList = new ArrayList<>();
    /**
     * Created in initView; showGroups does nothing while it is still null.
     */
    private VideoAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // super.onCreate sets the layout that initView's lookups need. initView must run before
        // getAllGroup so the adapter exists when the reply arrives.
        super.onCreate(savedInstanceState);
        initView();
        startIm();
        getAllGroup();
    }

    @Override
    public void onResume() {
        // onResume also runs right after onCreate, when groupList may still be empty and the list
        // shows nothing yet.
        super.onResume();
        // Back from a chat: its count was cleared there.
        showGroups();
    }

    private void initView() {
        groupRv = findViewById(R.id.rv_group);
        groupRv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new VideoAdapter(this, itemList);
        groupRv.setAdapter(adapter);
        // A tap on a row opens its chat.
        final View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getChildAdapterPosition returns -1 (NO_POSITION) for a row that is being
                // removed, and openChat rejects it.
                openChat(groupRv.getChildAdapterPosition(v));
            }
        };
        // Rows are recycled, so the click listener is attached each time a row view enters the
        // window and removed when it leaves, instead of being set in the adapter.
        groupRv.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(rowClick);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                view.setOnClickListener(null);
            }
        });
        // The avatar is registered as a child view, so its taps arrive here instead.
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                openChat(position);
            }
        });
        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJump.startActivity(MainActivity.this, SearchGroupActivity.class);
            }
        });
        findViewById(R.id.btn_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJump.startActivity(MainActivity.this, CreateGroupActivity.class);
            }
        });
        findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageJump.startActivity(MainActivity.this, UpDateUserDetailActivity.class);
            }
        });
    }

    /**
     * Binds the reply handlers and starts the IM service. ImCloudService is a Thread, so it can be
     * started only once per process; after that it reconnects by itself, and every connect sends
     * the login again.
     */
    private static void startIm() {
        ImCloudService service = ImCloudService.getInstance();
        // Thread.start may be called only once, so a service that has left NEW, whether running or
        // finished, is never started again. Later onCreate calls from a recreated screen return
        // here.
        if (service.getState() != Thread.State.NEW) {
            return;
        }
        // Done before start, so the reply handlers are already bound when the first replies
        // arrive.
        IMCloudManager.bindHandler();
        service.start(AppConfig.IM_HOST, AppConfig.IM_PORT, new ImCloudService.ConnectionListener() {
            @Override
            public void onConnected() {
                // Reads the stored user id through the application context, since this static
                // listener has no activity.
                IMCloudManager.sendLogin((int) SPManager.getUserId(BaseApplication.getContext()));
                // Counts asked before the connection was up were refused; ask again now.
                EventBus.getDefault().post(new MainRefresh());
            }

            @Override
            public void onClosed() {
                Logger.e("im connection closed");
            }

            @Override
            public void onStoped() {
                Logger.e("im service stopped");
            }
        });
    }

    /**
     * POST /v1/group/all; on success shows the groups and asks the IM server for their unread
     * counts.
     */
    private void getAllGroup() {
        RESTBase.RESTBASERequestModel requestModel;
        try {
            // Assembles by hand the envelope that EncryptionInterceptor also builds. The empty
            // GetAllGroupReq is AES-encrypted with the stored key, and the user id, as a decimal
            // string, is RSA-encrypted as the token.
            byte[] data = AESUtils.encrypt(RESTGroup.GetAllGroupReq.newBuilder().build().toByteArray(), SPManager.getAes());
            requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(data))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
        } catch (Exception e) {
            // Any failure while building the request ends the call with no request and no toast.
            e.printStackTrace();
            return;
        }
        // The subscription is handed to BaseActivity, so onDestroy disposes it and no callback
        // runs on a destroyed screen.
        addDisposable(ApiModule.getApiManager().getAllGroup(requestModel.toByteArray()).subscribeWith(
                new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(RESTBase.RESTBaseResultModel result) {
                        // A non-success code shows the server's message and leaves the current
                        // list as it was.
                        if (result.getCode() != IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {
                            ToastUtils.showShortToast(result.getMsg());
                            return;
                        }
                        try {
                            RESTGroup.GetAllGroupResp resp = RESTGroup.GetAllGroupResp.parseFrom(
                                    AesDecryptResponse.create(result.getData().toByteArray()));
                            // The list is replaced only after decryption and parsing succeed; a
                            // failure keeps the previous groups.
                            groupList.clear();
                            groupList.addAll(resp.getGroupListList());
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                        showGroups();
                        // The counts arrive later as an IM reply, handled in unreadCountEvent.
                        askUnreadCount();
                    }

                    @Override
                    public void onError(Throwable e) {
                        ToastUtils.showShortToast("网络错误");
                    }

                    @Override
                    public void onComplete() {
                    }
                }));
    }

    private void askUnreadCount() {
        // With no groups there is nothing to ask about, so no IM request is sent.
        if (groupList.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (RESTGroup.SimpleGroupInfo info : groupList) {
            ids.add(info.getGroupId());
        }
        IMCloudManager.sendGroupMessageUnreadCountReq(ids);
    }

    /**
     * Rebuilds the items from the groups and the two static maps, newest message first (groups
     * without a known message last, in server order).
     */
    private void showGroups() {
        if (adapter == null) {
            return;
        }
        // Rebuilt from scratch each time, so it always mirrors groupList and the latest map
        // values.
        itemList.clear();
        for (RESTGroup.SimpleGroupInfo info : groupList) {
            QunShiPin item = new QunShiPin();
            item.groupId = info.getGroupId();
            item.title = info.getName();
            item.img = info.getIcon();
            Integer count = unreadCountMap.get(info.getGroupId());
            // A group missing from a map shows 0 unread, and a missing time sorts as 0, placing
            // the group last.
            item.count = count == null ? 0 : count;
            Long time = lastMsgTimeMap.get(info.getGroupId());
            item.lastTime = time == null ? 0 : time;
            itemList.add(item);
        }
        // Collections.sort is stable, so groups with equal times keep server order. For example,
        // times A=0, B=500, C=300 sort as B, C, A.
        Collections.sort(itemList, new Comparator<QunShiPin>() {
            @Override
            public int compare(QunShiPin o1, QunShiPin o2) {
                // Long.compare avoids the overflow that subtracting two long times and casting to
                // int could give.
                return Long.compare(o2.lastTime, o1.lastTime);
            }
        });
        adapter.notifyDataSetChanged();
    }

    private void openChat(int position) {
        if (position < 0 || position >= itemList.size()) {
            return;
        }
        QunShiPin item = itemList.get(position);
        // itemList is sorted but groupList is not, so the group is found by id rather than by
        // position.
        for (RESTGroup.SimpleGroupInfo info : groupList) {
            if (info.getGroupId() == item.groupId) {
                Bundle data = new Bundle();
                data.putSerializable("data", info);
                // The count is read before it is reset below, so the chat still receives the
                // number of unread messages to fetch.
                data.putInt("count", item.count);
                // ChatActivity fetches these unread messages itself, so they count as read now.
                unreadCountMap.put(item.groupId, 0);
                PageJump.startActivityWithData(this, ChatActivity.class, data);
                return;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unreadCountEvent(IMMsg.MBIMPduGroupMessageUnreadCountResp resp) {
        // putAll merges, so groups absent from this reply keep their earlier values.
        unreadCountMap.putAll(resp.getUnreadCountMap());
        lastMsgTimeMap.putAll(resp.getLastMessageTimeMap());
        showGroups();
    }

    /**
     * A message from another member: GroupMessageGetRespHandler has already counted it.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void newMessageEvent(IMMsg.MBIMPduGroupMessageGetResp resp) {
        // The counts were already updated before this event, so redrawing is enough.
        showGroups();
    }

    /**
     * A group was created (CreateGroupActivity) or the IM connection came up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refreshEvent(MainRefresh event) {
        // Fetches the groups again, which also asks for fresh unread counts.
        getAllGroup();
    }

    /**
     * A group was joined (GroupInfoActivity).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void goMainEvent(GoMain event) {
        getAllGroup();
    }
}
