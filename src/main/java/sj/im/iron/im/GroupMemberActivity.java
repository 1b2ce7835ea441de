/*
 * Lists group members passed in through the extras. Admins get a toolbar toggle that switches the
 * adapter's delete icons on and off. A KickEvent opens a confirmation dialog at the bottom;
 * confirming sends a kick request, and the kick response removes the member from the adapter,
 * shows a toast and dismisses the dialog.
 */
package sj.im.iron.im;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import butterknife.BindView;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.data.event.KickEvent;
import sj.im.iron.im.adapter.GroupMemberListAdapter;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

public class GroupMemberActivity extends BaseActivity {

    @BindView(R.id.lv_group_member)
    ListView groupMemberLv;
    @BindView(R.id.toolbar)
    TopBar toolbar;

    /**
     * Read from the serializable "groupMemberList" extra with an unchecked cast and handed to the
     * adapter.
     */
    List<IMBase.MBIMGroupMember> groupMemberList;

    GroupMemberListAdapter groupMemberListAdapter;

    boolean isShowDel = false;//是否显示删除成员图片
    boolean isAdmin = false;//是否是管理员

    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_member;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBar();
        groupMemberList =  (List<IMBase.MBIMGroupMember>) getIntent().getExtras().getSerializable("groupMemberList");
        isAdmin = getIntent().getExtras().getBoolean("isManager");
        groupMemberListAdapter = new GroupMemberListAdapter(groupMemberList, this);
        groupMemberLv.setAdapter(groupMemberListAdapter);
        // Non-admins get the second-right toolbar item hidden, so the delete toggle cannot be
        // reached.
        if(!isAdmin){
            toolbar.getSecondRightTv().setVisibility(View.INVISIBLE);
        }
    }

    private void setToolBar() {
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                finish();
            }

            @Override
            public void onClickSecondRight() {
                // Each tap flips the mode; the right label reads "完成" while delete icons show and
                // "管理" otherwise.
                isShowDel = !isShowDel;
                groupMemberListAdapter.changetShowDelImage(isShowDel);
                if (isShowDel) {
                    toolbar.setRightText("完成");
                } else {
                    toolbar.setRightText("管理");
                }
            }
        });

    }

    //群成员删除回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void kickUserCallback(IMGroup.MBIMPduGroupMemberKickResp groupMemberKickResp) {
        // The adapter's remove() takes no argument, so which row goes is up to the adapter. Both
        // branches dismiss deleteDialog, which kickEvent created before the request could be sent.
        if (groupMemberKickResp != null && groupMemberKickResp.getResultCode() == 0) {
            groupMemberListAdapter.remove();
            ToastUtils.showShortToast("删除成功!");
            deleteDialog.dismiss();
        } else {
            ToastUtils.showShortToast("删除失败!请重试");
            deleteDialog.dismiss();
        }
    }

    /**
     * Built on the first KickEvent and reused for every later one.
     */
    Dialog deleteDialog;

    //踢群成员事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void kickEvent(final KickEvent event) {
        // Built only once: inflated layout, cancel dismisses, bottom gravity, 20 dp up from the
        // edge, width 80% of the phone width (e.g. 1080 px gives 864).
        if (deleteDialog == null) {
            deleteDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            View v = LayoutInflater.from(this).inflate(R.layout.dialog_sure_delete,null);
            v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteDialog.dismiss();
                }
            });
            deleteDialog.setContentView(v);
            Window window = deleteDialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.BOTTOM;
            attributes.y = DisplatUtils.dp2px(this, 20);
            attributes.width = (int)(DisplatUtils.getPhoneWidth(this) * 0.8);
            window.setAttributes(attributes);
        }
        // The confirm listener is set again on every event so it captures the latest event's
        // groupId and userId, even though the dialog itself is reused.
        deleteDialog.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open after confirming; kickUserCallback dismisses it when the
                // response arrives.
                IMCloudManager.kickUserReq(event.groupId, event.userId);
            }
        });
        deleteDialog.show();
    }


}
