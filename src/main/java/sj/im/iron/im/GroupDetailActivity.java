/*
 * Shows and edits one chat group's details. The group summary comes from the launching intent, and
 * the full details are requested from IMCloudManager. The screen is filled when the detail
 * response arrives as an EventBus event on the main thread. The member list in that response
 * decides whether the current user is a manager, which gates the invitation-card switch, the
 * avatar change and the wording of the quit action. Field edits go to GroupInfoUpdateActivity for
 * a result, and each returned value is written back to its view by result code. A manager's avatar
 * change runs through a permission check, an upload-token fetch, a camera or gallery pick, a crop,
 * a Qiniu upload and then a group update request.
 */
package sj.im.iron.im;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.google.protobuf.ByteString;
import com.kyleduo.switchbutton.SwitchButton;
import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import sj.im.iron.config.Constans;
import sj.im.iron.config.GlideApp;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.im.adapter.GroupMemberOverviewAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.pb.RESTService;
import sj.im.iron.qiniu.QiNiuManager;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.AvatarChooseManager;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.TopBar;

@RuntimePermissions
public class GroupDetailActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    TopBar toolBar;
    @BindView(R.id.tv_group_id)
    TextView groupIdTv;
    @BindView(R.id.tv_groupGongGao)
    TextView gongGaoET;
    @BindView(R.id.tv_joinCost)
    TextView joinCostEt;
    @BindView(R.id.tv_MyName)
    TextView myNameEt;
    @BindView(R.id.tv_groupInfo)
    TextView infoEt;
    @BindView(R.id.rl_share)
    RelativeLayout shareRl;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.tv_group_count)
    TextView countTv;
    @BindView(R.id.tv_groupName)
    TextView groupNameEt;
    @BindView(R.id.tv_group_name)
    TextView groupNameTv;
    @BindView(R.id.iv_avatar)
    ImageView avatarIv;
    @BindView(R.id.rl_yaoqingka)
    RelativeLayout yaoqingkaRl;
    @BindView(R.id.rl_ruqunka)
    RelativeLayout ruqunkaRl;
    @BindView(R.id.sb_yaoqingka)
    SwitchButton yaoQingKaswitchButton;
    /**
     * Starts false and is only set to true by setRole. Nothing in this class sets it back, so once
     * a detail response marks the user as a manager it stays that way.
     */
    boolean isManager = false;
    /**
     * Read from the intent extra "data" in onCreate. setImageToHeadView replaces it with a copy
     * carrying the new icon URL after a successful upload.
     */
    RESTGroup.SimpleGroupInfo groupInfo;
    /**
     * Marks edit-screen launches, so onActivityResult can tell their results apart from the
     * picture requests, which use 0, 3 and the Constans codes.
     */
    int requestCode = 101;
    /**
     * Full member list from the latest detail response. This same list object is put into the
     * bundle for GroupMemberActivity.
     */
    private List<IMBase.MBIMGroupMember> groupMemberListList = new ArrayList<>();
    /**
     * The first five members at most. The adapter holds this exact list object, so it is cleared
     * and refilled in place rather than replaced.
     */
    private List<IMBase.MBIMGroupMember> groupMemberOverviewList = new ArrayList<>();

    GroupMemberOverviewAdapter adapter = new GroupMemberOverviewAdapter(this, groupMemberOverviewList);

    /**
     * Latest detail response. It stays null until the first one arrives, and until then the share
     * and entry-card rows do nothing when clicked.
     */
    IMGroup.MBIMPduGroupDetailInfoResp detailInfoResp;


    /**
     * Gallery request codes chosen by SDK level in fromGallery. onActivityResult treats both codes
     * the same way.
     */
    private static final int SELECT_PIC_NoKITKAT = 0;
    private static final int SELECT_PIC_KITKAT = 3;
    private Dialog dialog;
    /**
     * Filled asynchronously by getQiNiuToken's response. It is null before that, and also null if
     * decryption or parsing fails.
     */
    private RESTService.GetUploadTokenResp getUploadTokenResp;
    /**
     * One file shared by the picture flow: the camera writes into it, the camera crop reads from
     * it, and setImageToHeadView shows and uploads it.
     */
    File groupPhoto;
    /**
     * Both dialogs are built on first use and reused afterwards.
     */
    private Dialog quitGroupDialog;
    private Dialog quitConfimDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "data" extra must be present. initView and the request below both read groupInfo, so
        // this must run first.
        groupInfo = (RESTGroup.SimpleGroupInfo) getIntent().getExtras().getSerializable("data");
        //创建存放群头像图片的目标文件对象
        groupPhoto = new File(getExternalCacheDir(), "create_group.jpg");
        // Asynchronous: the answer arrives later in groupDetailEvent.
        IMCloudManager.sendGroupDetailInfoReq(groupInfo.getGroupId());
        initView();
    }

    /**
     * Builds the bottom sheet once. Its label is fixed from isManager at that moment, so a later
     * change to isManager does not relabel it.
     */
    private void showQuitDialog() {
        if (quitGroupDialog == null) {
            quitGroupDialog = new Dialog(this,R.style.ActionSheetDialogStyle);
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_quit_group, null);
            TextView quitTv = v.findViewById(R.id.tv_quit_group);
            if (isManager){
                quitTv.setText("解散群组");
            }else{
                quitTv.setText("退出并删除群组");
            }
            quitTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the confirmation first, then closes this sheet.
                    showConfirmDialog();
                    quitGroupDialog.dismiss();
                }
            });
            v.findViewById(R.id.tv_cancel_quit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quitGroupDialog.dismiss();
                }
            });
            quitGroupDialog.setContentView(v);
            Window window = quitGroupDialog.getWindow();
            //获取自带的layoutParams布局参，给其属性重新赋值，达到居于窗口底部的目的
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Lifts the bottom-anchored sheet 20dp above the screen edge.
            attributes.y= DisplatUtils.dp2px(this,20);
            window.setAttributes(attributes);
        }
        quitGroupDialog.show();
    }

    /**
     * Built once like the quit sheet; title and hint text are fixed from isManager when it is
     * first built.
     */
    private void showConfirmDialog() {
        if (quitConfimDialog == null) {
            quitConfimDialog = new Dialog(this,R.style.ActionSheetDialogStyle);
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_quit_confirm, null);
            TextView hintTv = v.findViewById(R.id.tv_hint);
            TextView title = v.findViewById(R.id.tv_title);
            if (isManager){
                hintTv.setText("点击确认，本群将就地解散，所有成员将自动退群。解散后本群无法通过其他方式找回。");
                title.setText("解散群组");
            }else {
                hintTv.setText("点击确认，你将退出本群。下次若要重新加入本群，你可能需要再次缴纳入群费。");
                title.setText("删除并退群");
            }
            v.findViewById(R.id.tv_quit_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Managers and members send the same quit request; only the wording differs.
                    // The outcome arrives in groupQuitResp.
                    IMCloudManager.quitGroupReq(groupInfo.getGroupId());
                    quitConfimDialog.dismiss();
                }
            });
            v.findViewById(R.id.tv_quit_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    quitConfimDialog.dismiss();
                }
            });
            quitConfimDialog.setContentView(v);
            Window window = quitConfimDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y = DisplatUtils.dp2px(this,20);
            // Dialog width is three quarters of the phone width, e.g. 1080 px gives 810.
            attributes.width =(int) (DisplatUtils.getPhoneWidth(this)*0.75);
            window.setAttributes(attributes);
        }
        quitConfimDialog.show();
    }

    private void initView() {
        // Horizontal layout that refuses horizontal scrolling, so the overview row stays fixed and
        // shows the at most five members of the overview list.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            public boolean canScrollHorizontally() {
                return false;
            }
        });
        recyclerView.setAdapter(adapter);

        // Left button closes the screen, right button opens the quit sheet, and the second right
        // button does nothing.
        toolBar.setOnTopBarClickListener(new TopBar.OnTopBarClickListener() {
            @Override
            public void onClickLeft() {
                finish();
            }

            @Override
            public void onClickRight() {
                showQuitDialog();
            }

            @Override
            public void onClickSecondRight() {

            }
        });
        // Filled from the intent summary so the header shows before the detail response arrives;
        // the name goes into both the header and the editable row.
        ImageLoader.loadCircleImage(this, groupInfo.getIcon(), avatarIv);
        groupNameTv.setText(groupInfo.getName());
        groupNameEt.setText(groupInfo.getName());

    }


    /**
     * Marks the user as a manager if any member with their stored user id has a role ordinal above
     * 0, that is, any role but the enum's first constant. It only ever shows the invitation-card
     * row and never hides it.
     */
    private void setRole() {
        for (IMBase.MBIMGroupMember groupMember : groupMemberListList) {
            if (groupMember.getRole().ordinal() > 0 && groupMember.getUserId() == SPManager.getUserId(this)) {
                isManager = true;
                break;
            }
        }
        //判断邀请卡显示与否
        if (isManager) {
            yaoqingkaRl.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_detail_manager;
    }





    /**
     * Called for the first detail response and again after each successful kick, when
     * kickUserCallback asks for the details again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupDetailEvent(IMGroup.MBIMPduGroupDetailInfoResp infoResp) {
        if (infoResp != null) {
            detailInfoResp = infoResp;
            groupIdTv.setText("铁群号:" + infoResp.getGroupDetailInfo().getSimpleInfo().getCode());
            gongGaoET.setText(infoResp.getGroupDetailInfo().getSimpleInfo().getNotice());
            infoEt.setText(infoResp.getGroupDetailInfo().getSimpleInfo().getDesc());
            // Members past the first five are summarized, e.g. 8 members shows "其他3人". Tapping the
            // count opens the full member list.
            if (infoResp.getGroupDetailInfo().getGroupMemberListCount() > 5) {
                countTv.setText("其他" + (infoResp.getGroupDetailInfo().getGroupMemberListCount() - 5) + "人");
                countTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("groupMemberList", (Serializable) groupMemberListList);
                        bundle.putBoolean("isManager", isManager);
                        PageJump.startActivityWithData(GroupDetailActivity.this, GroupMemberActivity.class, bundle);
                    }
                });
            } else {
                countTv.setVisibility(View.INVISIBLE);
            }
            // The members must be copied in before setRole, because setRole scans this list.
            groupMemberListList.clear();
            groupMemberListList.addAll(infoResp.getGroupDetailInfo().getGroupMemberListList());
            setRole();
            groupMemberOverviewList.clear();
            // subList(0, 5) takes members 0 to 4, e.g. 5 of 8. A list of five or fewer is copied
            // whole.
            if (groupMemberListList.size() > 5) {
                groupMemberOverviewList.addAll(groupMemberListList.subList(0, 5));
            } else {
                groupMemberOverviewList.addAll(groupMemberListList);
            }

            // The price is divided by 100 for display, e.g. 1250 gives "￥12.5" and 1200 gives
            // "￥12" (whole yuan as digits, which click() hands on to GroupInfoUpdateActivity).
            long price = infoResp.getGroupDetailInfo().getSimpleInfo().getPrice();
            String joinCost = "￥" + (price % 100 == 0 ? String.valueOf(price / 100) : String.valueOf(price / 100f));
            // Falls back to the stored user name when the user is not in the list.
            String markName = getMarkName(groupMemberListList);
            joinCostEt.setText(joinCost);
            myNameEt.setText(markName);
            // Tells the adapter its list was refilled in place.
            adapter.notifyDataSetChanged();

            // Every overview item opens the full member list, whichever position was tapped.
            adapter.setClickListener(new GroupMemberOverviewAdapter.OnItemClickListener() {
                @Override
                public void onClick(View view, int position) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("groupMemberList", (Serializable) groupMemberListList);
                    bundle.putBoolean("isManager", isManager);
                    PageJump.startActivityWithData(GroupDetailActivity.this, GroupMemberActivity.class, bundle);
                }
            });

            // An invitation card value of 1 means on; any other value means off.
            if (infoResp.getGroupDetailInfo().getSimpleInfo().getInvitationCard() == 1) {
                // On the first response this runs before the listener below is attached, so
                // setting the starting state sends no update.
                yaoQingKaswitchButton.setChecked(true);
            } else {
                yaoQingKaswitchButton.setChecked(false);
                // For non-managers the entry-card row is hidden while the card is off.
                if (!isManager) {
                    ruqunkaRl.setVisibility(View.INVISIBLE);
                }
            }

            if (isManager) {
                // Each manager toggle sends a group update with invitation card 1 or 0. The
                // server's answer arrives in groupUpdateRespCallback.
                yaoQingKaswitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        IMGroup.MBIMPduGroupUpdateReq groupUpdateReq = IMGroup.MBIMPduGroupUpdateReq.newBuilder()
                                .setGroupId(groupInfo.getGroupId())
                                .setInvitationCard(isChecked ? 1 : 0)
                                .build();
                        IMCloudManager.sendGroupUpdateReq(groupUpdateReq);
                    }
                });
            } else {
                // Non-managers can see the switch state but cannot change it.
                yaoQingKaswitchButton.setEnabled(false);
            }
        }
    }


    /**
     * Returns the user's markup name from the member entry with the stored user id. If an entry is
     * found, its markup name is used even when it is empty, which is the protobuf default for an
     * unset string.
     */
    private String getMarkName(List<IMBase.MBIMGroupMember> list) {
        String markName = SPManager.getUserName(this);
        long userId = SPManager.getUserId(this);
        for (IMBase.MBIMGroupMember groupMember : list) {
            if (groupMember.getUserId() == userId) {
                markName = groupMember.getMarkupName();
                break;
            }
        }
        return markName;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupQuitResp(IMGroup.MBIMPduGroupQuitResp groupQuitResp) {
        // A result code of 0 is success. NEW_TASK with CLEAR_TASK starts MainActivity as a fresh
        // task and drops every activity in the old task, including this one.
        if (groupQuitResp != null && groupQuitResp.getResultCode() == 0) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void kickUserCallback(IMGroup.MBIMPduGroupMemberKickResp groupMemberKickResp) {
        // After a successful kick the details are requested again, so groupDetailEvent rebuilds
        // the member lists.
        if (groupMemberKickResp != null && groupMemberKickResp.getResultCode() == 0) {
            IMCloudManager.sendGroupDetailInfoReq(groupInfo.getGroupId());
        }
    }



    /**
     * Each row and its text view share one case. The tag values 1 to 5 match the result codes
     * handled in onActivityResult. Any other id, including the default case, still opens the edit
     * screen with only isManager and groupId.
     */
    public void click(View v) {
        Bundle bundle = new Bundle();
        switch (v.getId()) {
            case R.id.ll_groupInfo:
            case R.id.tv_groupInfo:
                bundle.putInt("tag", 2);
                bundle.putString("info", infoEt.getText().toString());
                break;
            case R.id.ll_name:
            case R.id.tv_groupName:
                bundle.putInt("tag", 1);
                bundle.putString("name", groupNameEt.getText().toString());
                break;
            case R.id.ll_groupGongGao:
            case R.id.tv_groupGongGao:
                bundle.putInt("tag", 4);
                bundle.putString("notice", gongGaoET.getText().toString());
                break;
            case R.id.ll_MyName:
            case R.id.tv_MyName:
                bundle.putInt("tag", 5);
                bundle.putString("markName", myNameEt.getText().toString());
                break;
            case R.id.ll_joinCost:
            case R.id.tv_joinCost:
                bundle.putInt("tag", 3);
                // Drops the leading "￥" and passes the rest only if it is all digits. For example,
                // "￥12" gives "12", while "￥12.5" fails the match, so no "cost" key is put.
                Pattern p = Pattern.compile("[0-9]*");
                // Empty text is skipped, so substring(1) only runs on text of at least one
                // character.
                if (!TextUtils.isEmpty(joinCostEt.getText().toString())) {
                    String money = joinCostEt.getText().toString().substring(1, joinCostEt.getText().toString().length());
                    Matcher m = p.matcher(money);
                    if (m.matches()) {
                        bundle.putString("cost", money);
                    }
                }
                break;
            // Share and entry card open their own screens without expecting a result. They return
            // before the edit intent is built below.
            case R.id.rl_share:
                if (detailInfoResp != null) {
                    Bundle bundle2 = new Bundle();
                    // The raw price is passed as stored, before the divide-by-100 used for
                    // display.
                    bundle2.putLong("price", detailInfoResp.getGroupDetailInfo().getSimpleInfo().getPrice());
                    bundle2.putLong("id", detailInfoResp.getGroupDetailInfo().getSimpleInfo().getGroupId());
                    bundle2.putString("groupName", groupInfo.getName());
                    bundle2.putString("desc", detailInfoResp.getGroupDetailInfo().getSimpleInfo().getDesc());
                    PageJump.startActivityWithData(this, IntroduceCardActivity.class, bundle2);
                }
                return;

            case R.id.rl_ruqunka:
                if (detailInfoResp != null) {
                    Bundle bundle1 = new Bundle();
                    bundle1.putLong("price", detailInfoResp.getGroupDetailInfo().getSimpleInfo().getPrice());
                    bundle1.putLong("id", detailInfoResp.getGroupDetailInfo().getSimpleInfo().getGroupId());
                    bundle1.putString("groupName", groupInfo.getName());
                    PageJump.startActivityWithData(this, ShareCardActivity.class, bundle1);
                }
                return;
            default:
                break;
        }
        // Every edit case ends here with the common extras. The edit screen's answer comes back
        // under this request code.
        Intent intent = new Intent(this, GroupInfoUpdateActivity.class);
        bundle.putBoolean("isManager", isManager);
        bundle.putLong("groupId", groupInfo.getGroupId());
        intent.putExtras(bundle);
        startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edit results are dispatched on resultCode, not requestCode, because all edits share
        // request code 101.
        if (requestCode == this.requestCode) {
            switch (resultCode) {
                case 1:
                    // An empty name is ignored, and a non-empty one updates both the header and
                    // the editable row.
                    if (!TextUtils.isEmpty(data.getStringExtra("name"))) {
                        groupNameEt.setText(data.getStringExtra("name"));
                        groupNameTv.setText(data.getStringExtra("name"));
                    }
                    break;
                case 2:
                    infoEt.setText(data.getStringExtra("info"));
                    break;
                case 3:
                    // Shown as groupDetailEvent shows it, so click() can hand it on again.
                    joinCostEt.setText("￥" + data.getStringExtra("cost"));
                    break;
                case 4:
                    gongGaoET.setText(data.getStringExtra("notice"));
                    break;
                case 5:
                    myNameEt.setText(data.getStringExtra("markName"));
                    break;
            }
        } else {

            // For picture requests a cancel returns at once, so super.onActivityResult is skipped
            // in that case.
            if(resultCode==RESULT_CANCELED)
                return;
            switch (requestCode) {
                case SELECT_PIC_NoKITKAT:
                case SELECT_PIC_KITKAT:
                    // On Android N and later the gallery URI is turned into a file path and
                    // wrapped as a FileProvider URI under the authority package name plus
                    // ".fileprovider". Earlier versions crop the returned URI directly.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider",
                                new File(AvatarChooseManager.getPath(this, data.getData())));
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(uri,GroupDetailActivity.this);
                        startActivityForResult(intent,Constans.CODE_RESULT_REQUEST);
                    }else{
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(data.getData(),GroupDetailActivity.this);
                        startActivityForResult(intent,Constans.CODE_RESULT_REQUEST);
                    }
                    break;
                // The camera wrote into groupPhoto through EXTRA_OUTPUT, so the crop input is
                // built from that file rather than from data.
                case Constans.CODE_CAMERA_REQUEST:
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        Uri inputUri;
                        inputUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", groupPhoto);
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(inputUri,GroupDetailActivity.this);
                        startActivityForResult(intent,Constans.CODE_RESULT_REQUEST);
                    }else {
                        Uri inputUri = Uri.fromFile(groupPhoto);
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(inputUri,GroupDetailActivity.this);
                        startActivityForResult(intent,Constans.CODE_RESULT_REQUEST);
                    }
                    break;
                // The crop result is used only when an intent came back.
                case Constans.CODE_RESULT_REQUEST:
                    if (data != null) {
                        setImageToHeadView(data);
                    }
                    break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @OnClick(R.id.iv_avatar)
    public void clickGroupIcon() {
        // Only managers can change the avatar. The PermissionsDispatcher call runs choosePic once
        // both CAMERA and WRITE_EXTERNAL_STORAGE are granted.
        if (isManager) {
            GroupDetailActivityPermissionsDispatcher.choosePicWithCheck(this);
        }
    }

    /**
     * Asks for a fresh upload token each time the sheet opens; it arrives asynchronously while the
     * user picks a picture. The sheet itself is built once.
     */
    @NeedsPermission({Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void choosePic(){
        getQiNiuToken();
        if (dialog == null){
            dialog = new Dialog(this,R.style.ActionSheetDialogStyle);
            View root = LayoutInflater.from(this).inflate(R.layout.dialog_choose_photo, null);
            root.findViewById(R.id.tv_takePhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromCreamer();
                    dialog.dismiss();
                }
            });
            root.findViewById(R.id.tv_album).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    fromGallery();
                    dialog.dismiss();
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
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.y= DisplatUtils.dp2px(this,30);
            window.setAttributes(attributes);
        }
        dialog.show();
    }
    @OnShowRationale({Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showPermissAgain(final PermissionRequest request){
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("打开应用权限")
                .setPositiveButton("运行", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }


    @OnPermissionDenied({Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onDeny() {
        ToastUtils.showLongToast("你拒绝了权限,要想使用App功能请打开应用权限!");
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onNeverAsk() {
        ToastUtils.showLongToast("要想使用App功能请从设置打开应用权限!");
    }

    private void fromGallery(){
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent,SELECT_PIC_KITKAT);
        }else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent,SELECT_PIC_NoKITKAT);
        }

    }
    private void fromCreamer(){
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Only MEDIA_UNMOUNTED is treated as missing storage; every other state goes on to the
        // camera.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_UNMOUNTED)) {
            ToastUtils.showLongToast("SD card不存在!");
        } else {
            // On N and later the camera gets a FileProvider URI for groupPhoto with read
            // permission granted; older versions get a plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", groupPhoto);
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intentFromCapture, Constans.CODE_CAMERA_REQUEST);
            }else {
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(groupPhoto));
                startActivityForResult(intentFromCapture, Constans.CODE_CAMERA_REQUEST);
            }
        }
    }

    /**
     * 显示并上传裁剪后的群头像
     * @param picData
     */
    private void setImageToHeadView(Intent picData) {
        Bundle extras = picData.getExtras();
        // Continues only if the crop result carries extras or a data URI.
        if (extras != null || picData.getData() != null) {
            File head = groupPhoto;

            //为确保图片存在
            if (!head.exists()) {
                try {
                    head.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Both caches are skipped because the avatar is always rewritten at the same path, so
            // a cached copy would show the old picture.
            GlideApp.with(this)
                    .load(head.getAbsolutePath())
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)//不做磁盘缓存
                    .transform(new CircleCrop())
                    .skipMemoryCache(true)//不做内存缓存
                    .into(avatarIv);
            Logger.e("size  "+(getUploadTokenResp != null));
            if (getUploadTokenResp == null) {
                // No upload token came (no stored key, or a network error): nothing can be uploaded.
                ToastUtils.showShortToast("上传失败");
                return;
            }
            // The upload result is handled in the completion handler below.
            QiNiuManager.saveData(head.getAbsolutePath(), getUploadTokenResp, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        //上传成功，更新群组信息
                        groupInfo = groupInfo.toBuilder().setIcon(SPManager.getQiniuHost() + key)
                                .build();
                        IMGroup.MBIMPduGroupUpdateReq groupUpdateReq = IMGroup.MBIMPduGroupUpdateReq.newBuilder()
                                .setGroupId(groupInfo.getGroupId())
                                .setIcon(key)
                                .build();
                        IMCloudManager.sendGroupUpdateReq(groupUpdateReq);
                    } else {
                        ToastUtils.showShortToast("上传失败");
                    }
                }
            });
        }
    }

    /**
     * The token request body is AES-encrypted with the stored key, and the request token is the
     * user id as a decimal string, RSA-encrypted. If either step throws, no request is sent.
     */
    private void getQiNiuToken() {
        RESTService.GetUploadTokenReq tokenReq = RESTService.GetUploadTokenReq.newBuilder()
                .setType(RESTService.UploadTokenType.INFO_SETTING)
                .build();
        //进行加密逻辑
        RESTBase.RESTBASERequestModel requestModel = null;
        try {
            byte[] encrypted = AESUtils.encrypt(tokenReq.toByteArray(), SPManager.getAes());
            requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypted))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // The subscription is registered through addDisposable.
        addDisposable(ApiModule.getApiManager()
                .getQiNiu(requestModel.toByteArray())
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        // Only a success code is decrypted. The host is saved so
                        // setImageToHeadView can build the icon URL from it.
                        if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS_VALUE) {
                            // Cleared first, so a failed decrypt or parse leaves no token from an
                            // earlier request.
                            getUploadTokenResp = null;
                            try {
                                getUploadTokenResp = RESTService.GetUploadTokenResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                SPManager.saveQiNiuHost(GroupDetailActivity.this,getUploadTokenResp.getHost());
                                Logger.e("upload host: " + getUploadTokenResp.getHost());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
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


    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the grant results to PermissionsDispatcher, which then calls choosePic, onDeny or
        // onNeverAsk.
        GroupDetailActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupUpdateRespCallback(IMGroup.MBIMPduGroupUpdateResp groupUpdateResp){
        // Covers both invitation-card and icon updates; failed updates show nothing.
        if (groupUpdateResp != null && groupUpdateResp.getResultCode() == 0){
            ToastUtils.showShortToast("群资料更新成功");
        }
    }
}
