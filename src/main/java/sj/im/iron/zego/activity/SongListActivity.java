/*
 * Shows a group's song catalogue in pages and lets the user filter it by typing and then request
 * one song. getSong and searchSong work the same way. Each builds a protobuf request, encrypts it
 * with the stored AES key and wraps it with an RSA-encrypted user id as the token. It sends the
 * request, then decrypts and parses the reply, replacing the rows on page 0 and appending later
 * pages while advancing its own counter. The isSearch flag, set from the search box, tells
 * load-more which of the two to continue. Tapping a row's button saves its position and asks over
 * IM for the group's song-request status; the EventBus reply either shows a busy toast or takes
 * the saved song, which starts a lyric download or posts a SingEvent and then closes the screen.
 */
package sj.im.iron.zego.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.google.protobuf.ByteString;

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
import sj.im.iron.data.event.SingEvent;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMLive;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTLive;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.DownLoadManager;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;
import sj.im.iron.zego.adapter.SongDetailAdapter;

/**
 * Implements the adapter's load-more callback, so that reaching the end of the list fetches the
 * next page of whichever mode is active.
 */
public class SongListActivity extends BaseActivity implements BaseQuickAdapter.RequestLoadMoreListener {

    @BindView(R.id.toolbar)
    TopBar toolbar;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    SongDetailAdapter adapter;
    List<RESTLive.SongRecord> list = new ArrayList<>();
    /**
     * Next page of the full listing to request; reset to 0 when the box is cleared and raised by
     * one after each non-empty reply.
     */
    int page;
    private long groupId;
    /**
     * Rows asked for per page by both the listing and the search requests.
     */
    int pageSize = 50;
    @BindView(R.id.et_search)
    EditText searchEt;
    /**
     * Next search page to request; reset to 0 on every non-empty edit and raised by one after each
     * non-empty search reply.
     */
    int searchPage;
    /**
     * True while the box holds text; it sends load-more to searchSong and makes getSong drop its
     * replies.
     */
    boolean isSearch = false;
    boolean isSong = false;
    /**
     * Position of the last tapped row, read only when the song-status reply arrives.
     */
    private int checkIndex;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_songlist;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        setToolBar();
        initRecyclerview();
        initEditText();
        // Dismissed by stopWait in getSong's onComplete or onError.
        showWait();
        getSong();
    }

    private void getIntentData() {
        // The launching intent must carry a long extra named groupId; it is the group whose
        // song-request status is queried.
        groupId = getIntent().getExtras().getLong("groupId");
    }

    private void initEditText() {
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit starts over at page 0: an empty box reloads the full listing, and any
                // other text starts a new search. Typing "ab" sends a search for "a" and then one
                // for "ab"; if the "a" reply comes back after the second keystroke, the text check
                // in onNext drops it.
                if (s.length() == 0) {
                    page = 0;
                    getSong();
                    isSearch = false;
                } else {
                    searchPage = 0;
                    searchSong(s.toString(), searchPage);
                    isSearch = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The page argument is captured by the observer and compared with searchPage on reply, so only
     * the reply for the page still expected is shown.
     */
    private void searchSong(String content, int page) {
        RESTLive.SearchSongReq searchSongReq = RESTLive.SearchSongReq.newBuilder()
                .setSearchContent(content)
                .setPage(page)
                .setSize(pageSize)
                .build();
        byte[] request = null;
        // The payload is encrypted with the stored AES key, and the token is the user id written
        // as decimal text and RSA-encrypted; getSong builds its request the same way.
        try {
            byte[] cipherText = AESUtils.encrypt(searchSongReq.toByteArray(), SPManager.getAes());
            RESTBase.RESTBASERequestModel requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(cipherText))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
            request = requestModel.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        addDisposable(ApiModule.getApiManager().searchSong(request)
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        int code = restBaseResultModel.getCode();
                        try {
                            // A non-zero code leaves the rows and searchPage unchanged and shows
                            // nothing, and so does a late reply for a text or page no longer
                            // asked for.
                            if (0 == code && content.equals(searchEt.getText().toString()) && page == searchPage) {
                                RESTLive.SearchSongResp searchSongResp = RESTLive.SearchSongResp.parseFrom(
                                        AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                // An empty page only marks load-more as ended; searchPage is not
                                // advanced and the rows already shown are kept.
                                if (0 == searchSongResp.getSongListCount()) {
                                    adapter.loadMoreEnd();
                                } else {
                                    // Page 0 replaces all rows with a fresh list, so the first
                                    // search result clears the listing; later pages are appended
                                    // and the loading footer is closed. After two full pages
                                    // searchPage is 2 and 100 rows show.
                                    if (searchPage == 0) {
                                        adapter.setNewData(new ArrayList<>(searchSongResp.getSongListList()));
                                    } else {
                                        adapter.addData(searchSongResp.getSongListList());
                                        adapter.loadMoreComplete();
                                    }
                                    searchPage++;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        ToastUtils.showShortToast("加载错误,请重试!");
                        // The loading footer switches to its failed state; searchPage did not
                        // advance, so the next load-more asks for the same page again.
                        adapter.loadMoreFail();
                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    private void initRecyclerview() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SongDetailAdapter(list);
        recyclerView.setAdapter(adapter);
        // Load-more fires from this recycler view and starts a request once scrolling comes within
        // five rows of the end.
        adapter.setOnLoadMoreListener(this, recyclerView);
        adapter.setPreLoadNumber(5);
        adapter.openLoadAnimation(1);
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The tap only records the position and queries the status; the song is picked
                // later, in querySongStatus, once an END status arrives. The clicks come from
                // btn_song, which SongDetailAdapter registers.
                checkIndex = position;
                IMCloudManager.queryLiveSongStatus(groupId);
            }
        });
    }

    /**
     * With a lyric URL, the song's name, artist, URL and id go to DownLoadManager; without one, a
     * SingEvent carrying the same fields and an empty first argument is posted at once. The screen
     * closes in both cases.
     */
    private void chooseSong(BaseQuickAdapter adapter, int position) {
        RESTLive.SongRecord record = (RESTLive.SongRecord) adapter.getData().get(position);
        if (!TextUtils.isEmpty(record.getLrcUrl())) {
            DownLoadManager.downLoadFile(record.getName(), record.getArtist(), record.getLrcUrl(), record.getId(), false);
        } else {
            EventBus.getDefault().post(new SingEvent("", record.getName(), record.getArtist(), record.getLrcUrl(), record.getId(), false));
        }
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void querySongStatus(IMLive.MBIMLiveGetRequestSongStatusResp status) {
        // START means someone else is requesting a song, so the user is told to wait; END lets the
        // saved row be chosen; any other status is ignored.
        if (status.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.START) {
            ToastUtils.showShortToast("有人在点歌,请稍后");
        } else if (status.getStatus() == IMCommandTypes.MBIMLiveRequestSongStatus.END) {
            chooseSong(adapter, checkIndex);

        }
    }

    /**
     * Works like searchSong, but it reads the page field itself both when building the request and
     * when the reply arrives, and it makes no text check.
     */
    private void getSong() {
        RESTLive.GetSongListReq songListReq = RESTLive.GetSongListReq.newBuilder()
                .setPage(page)
                .setSize(pageSize)
                .build();
        byte[] request = null;
        try {
            byte[] cipherText = AESUtils.encrypt(songListReq.toByteArray(), SPManager.getAes());
            RESTBase.RESTBASERequestModel requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(cipherText))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
            request = requestModel.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addDisposable(ApiModule.getApiManager().getSongList(request)
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {

                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        int code = restBaseResultModel.getCode();
                        try {
                            // A late reply after the box got text is dropped; the search owns the rows.
                            if (0 == code && !isSearch) {
                                RESTLive.GetSongListResp songListResp = RESTLive.GetSongListResp.parseFrom(
                                        AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                // An empty page marks load-more as ended without advancing page.
                                if (0 >= songListResp.getSongListCount()) {
                                    adapter.loadMoreEnd();
                                } else {
                                    // With page 0 the rows are replaced, which is how clearing the
                                    // search box brings the listing back; later pages are
                                    // appended.
                                    if (page == 0) {
                                        adapter.setNewData(new ArrayList<>(songListResp.getSongListList()));
                                    } else {
                                        adapter.addData(songListResp.getSongListList());
                                        adapter.loadMoreComplete();
                                    }
                                    page++;
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {
                        ToastUtils.showShortToast("加载错误,请重试!");
                        adapter.loadMoreFail();
                        // Closes the wait here as well, since onComplete does not follow an error.
                        stopWait();
                    }

                    @Override
                    public void onComplete() {
                        // onComplete and onError dismiss the wait shown in onCreate.
                        stopWait();
                    }
                }));
    }

    private void setToolBar() {
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });
    }

    @Override
    public void onLoadMoreRequested() {
        Log.e("onLoadMoreRequested", "onLoadMoreRequested");
        // Continues the active mode: a search repeats the box's current text at searchPage, and
        // otherwise the listing goes on at page.
        if (isSearch) {
            searchSong(searchEt.getText().toString(), searchPage);
        } else {
            getSong();
        }


    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
