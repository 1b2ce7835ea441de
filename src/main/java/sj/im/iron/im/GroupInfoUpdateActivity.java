/*
 * Edits one group setting, chosen by the "tag" extra: 1 name, 2 description, 3 entry cost, 4
 * notice, 5 the user's own mark name in the group. onCreate reads the extras through
 * getIntentData, which runs initView to show the matching editor, set the title and pick focusEt;
 * the keyboard is then opened only if the field is editable. Saving in click stores the new value
 * in the shared intent and sends either a group update request (tags 1–4) or a mark-name request
 * (tag 5). The screen stays open until a subscribed response reports result code 0, which returns
 * that intent with the tag as result code and finishes.
 */
package sj.im.iron.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMGroup;

public class GroupInfoUpdateActivity extends BaseActivity {

    @BindView(R.id.group_update_toolbar)
    Toolbar toolbar;
    @BindView(R.id.group_update_et_group_info)
    EditText infoEt;
    @BindView(R.id.group_update_rl_groupCost)
    RelativeLayout groupCostRl;
    @BindView(R.id.group_update_tv_save)
    TextView saveTv;
    @BindView(R.id.group_update_et_groupName)
    EditText nameEt;
    @BindView(R.id.group_update_rg_cost_line1)
    RadioGroup costRgLine1;
    @BindView(R.id.group_update_rg_cost_line2)
    RadioGroup costRgLine2;
    @BindView(R.id.group_update_et_groupCost)
    EditText costEt;
    @BindView(R.id.group_update_et_groupNotice)
    EditText groupNoticeEt;
    @BindView(R.id.group_update_et_groupMarkName)
    EditText groupMarkName;
    @BindView(R.id.rb_9)
    RadioButton nineRb;
    @BindView(R.id.group_update_tv_title)
    TextView titleView;


    /**
     * Set by initView to the editor shown for the current tag; openIME relies on it being assigned
     * before it runs.
     */
    EditText focusEt;//保存弹出键盘用


    /**
     * Selects which field is edited and is also passed as the result code to setResult, so the
     * caller can tell which field changed.
     */
    private int tag;
    long groupId = -1;
    /**
     * Id of the last preset cost button checked in either row, or -1 once cleared. It is updated
     * 100 ms after a check change, so the row click listeners still see the previous value when
     * they run.
     */
    int checkId;
    boolean isManager = false;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_group_info_update;
    }

    /**
     * Result intent; click fills in the new value before the request goes out, and the response
     * callbacks return it.
     */
    Intent intent = new Intent();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentData();
        // Same rule as initView: managers may edit every field and anyone may edit the mark name
        // (tag 5), so only then is the keyboard opened.
        if (isManager || tag == 5) {
            openIME();
        }
    }

    /**
     * Focus is requested at once, but showSoftInput is deferred 800 ms through an RxJava timer
     * rather than called straight from onCreate.
     */
    private void openIME() {
        focusEt.requestFocus();
        Observable.timer(800, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) throws Exception {
                InputMethodManager inputManager = (InputMethodManager) focusEt.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(focusEt, 0);
            }
        });
    }

    /**
     * getExtras() must be non-null; absent keys read as 0, 0L and false, so a missing tag shows no
     * editor and a missing isManager makes tags 1–4 read-only.
     */
    private void getIntentData() {
        tag = getIntent().getExtras().getInt("tag");
        groupId = getIntent().getExtras().getLong("groupId");
        isManager = getIntent().getExtras().getBoolean("isManager");
        // initView runs from here, inside onCreate before the isManager/tag check, so focusEt is
        // set before openIME can use it.
        initView();
    }

    private void initView() {
        // Mirrors the save condition in click: tag 5 stays editable for every member, tags 1–4
        // only for managers.
        if (!isManager && tag < 5) {
            saveTv.setVisibility(View.INVISIBLE);//右上角保存按钮隐藏
            nameEt.setEnabled(false);
            infoEt.setEnabled(false);
            groupNoticeEt.setEnabled(false);
            costEt.setEnabled(false);
            costEt.setFocusable(false);
            nameEt.setFocusable(false);
            infoEt.setFocusable(false);
            groupNoticeEt.setFocusable(false);

        }
        switch (tag) {
            case 1:
                nameEt.setVisibility(View.VISIBLE);
                focusEt = nameEt;
                nameEt.setText(getIntent().getExtras().getString("name"));
                titleView.setText("设置群名称");
                break;
            case 2:
                infoEt.setVisibility(View.VISIBLE);
                focusEt = infoEt;
                infoEt.setText(getIntent().getExtras().getString("info"));
                titleView.setText("设置群简介");
                break;
            case 3:
                focusEt = costEt;
                // The cost is shown in the unit it arrived in; saving multiplies it by 100, so "5"
                // here goes out as price 500.
                costEt.setText(getIntent().getExtras().getString("cost"));
                titleView.setText("设置入群费");
                groupCostRl.setVisibility(View.VISIBLE);
                // For managers the two RadioGroups act as one group: checking in one row clears
                // the other, and tapping the checked button again unchecks it.
                if (isManager) {
                    costRgLine1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                            // Emptied because the choice moved to the other row: that choice stays.
                            if (checkedId == -1 && costRgLine2.getCheckedRadioButtonId() != -1) return;
                            // The 100 ms delay keeps checkId at its old value while the button's
                            // click listener runs. Example: with checkId -1, tapping A fills
                            // costEt because A != -1, then checkId becomes A; tapping A again
                            // clears the row, and the -1 event resets checkId.
                            costRgLine1.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Only a new choice empties the other row.
                                    if (checkedId != -1) costRgLine2.clearCheck();
                                    checkId = checkedId;
                                }
                            }, 100);
                        }
                    });

                    costRgLine2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                            if (checkedId == -1 && costRgLine1.getCheckedRadioButtonId() != -1) return;
                            costRgLine2.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (checkedId != -1) costRgLine1.clearCheck();
                                    checkId = checkedId;
                                }
                            }, 100);
                        }
                    });
                    // Each child is cast to RadioButton on click; a tap on a new button copies its
                    // label into costEt and moves the cursor to the end.
                    for (int i = 0; i < costRgLine1.getChildCount(); i++) {
                        costRgLine1.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == checkId) {
                                    costRgLine1.clearCheck();
                                } else {
                                    costEt.setText(((RadioButton) costRgLine1.findViewById(v.getId())).getText().toString());
                                    costEt.setSelection(costEt.getText().length());
                                }
                            }
                        });
                    }

                    for (int i = 0; i < costRgLine2.getChildCount(); i++) {
                        costRgLine2.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (v.getId() == checkId) {
                                    costRgLine2.clearCheck();
                                } else {
                                    costEt.setText(((RadioButton) costRgLine2.findViewById(v.getId())).getText().toString());
                                    costEt.setSelection(costEt.getText().length());
                                }
                            }
                        });
                    }
                } else {
                    // Non-managers get every preset button disabled; this loop uses row 1's child
                    // count for both rows.
                    for (int i = 0; i < costRgLine1.getChildCount(); i++) {
                        costRgLine1.getChildAt(i).setEnabled(false);
                        costRgLine2.getChildAt(i).setEnabled(false);
                    }
                }
                break;
            case 4:
                groupNoticeEt.setVisibility(View.VISIBLE);
                focusEt = groupNoticeEt;
                groupNoticeEt.setText(getIntent().getExtras().getString("notice"));
                titleView.setText("设置群公告");
                break;
            case 5:
                groupMarkName.setVisibility(View.VISIBLE);
                focusEt = groupMarkName;
                groupMarkName.setText(getIntent().getExtras().getString("markName"));
                titleView.setText("设置群昵称");
                break;
        }
    }


    /**
     * The back icon finishes without saving; any other id builds a request carrying groupId, but
     * only the save id goes on to send anything.
     */
    public void click(View v) {
        if (v.getId() == R.id.group_update_iv_back) {
            finish();
        } else {
            IMGroup.MBIMPduGroupUpdateReq.Builder groupUpdateReqBuilder = IMGroup.MBIMPduGroupUpdateReq.newBuilder();
            groupUpdateReqBuilder.setGroupId(groupId);
            switch (v.getId()) {
                case R.id.group_update_tv_save:
                    // Same permission rule as initView, checked again here.
                    if (isManager || tag >= 5) {
                        if (tag == 1) {
                            // For tags 1–4 an empty field leaves that value unset in the builder,
                            // yet the request below is still sent with only the group id.
                            if (!TextUtils.isEmpty(nameEt.getText().toString())) {
                                groupUpdateReqBuilder.setName(nameEt.getText().toString());
                                intent.putExtra("name", nameEt.getText().toString());
                            }
                        } else if (tag == 2) {
                            if (!TextUtils.isEmpty(infoEt.getText().toString())) {
                                groupUpdateReqBuilder.setDesc(infoEt.getText().toString());
                                intent.putExtra("info", infoEt.getText().toString());
                            }
                        } else if (tag == 3) {
                            if (!TextUtils.isEmpty(costEt.getText().toString())) {
                                // Text is parsed as a whole number and scaled by 100, e.g. "12"
                                // becomes price 1200.
                                groupUpdateReqBuilder.setPrice(Long.valueOf(costEt.getText().toString()) * 100);
                                intent.putExtra("cost", costEt.getText().toString());
                            }
                        } else if (tag == 4) {
                            if (!TextUtils.isEmpty(groupNoticeEt.getText().toString())) {
                                groupUpdateReqBuilder.setNotice(groupNoticeEt.getText().toString());
                                intent.putExtra("notice", groupNoticeEt.getText().toString());
                            }
                        } else if (tag == 5) {
                            //设置群成员昵称
                            if (!TextUtils.isEmpty(groupMarkName.getText().toString())) {
                                intent.putExtra("markName", groupMarkName.getText().toString());
                                // The mark name goes through its own call, with the current user
                                // id read from SPManager, instead of the group update request.
                                IMCloudManager.sendMarkupName(groupId, SPManager.getUserId(this), groupMarkName.getText().toString());
                            } else {
                                // An empty mark name leaves the switch without sending anything.
                                break;
                            }
                        }
                        // Tag 5 was already sent above, so only tags 1–4 send the group update
                        // here.
                        if (tag < 5) {
                            IMCloudManager.sendGroupUpdateReq(groupUpdateReqBuilder.build());
                        }
                    }

                    break;
            }
        }
    }


    //修改群资料回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupUpdateRespCallback(IMGroup.MBIMPduGroupUpdateResp groupUpdateResp) {
        // Any result code other than 0, or a null response, leaves the screen open without any
        // message.
        if (groupUpdateResp != null && groupUpdateResp.getResultCode() == 0) {
            setResult(tag, intent);
            finish();
        }
    }

    //修改群成员昵称回调
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void groupMemberMarkupSetRespCallback(IMGroup.MBIMPduGroupMemberMarkupSetResp markupSetResp) {
        // The mark-name reply is handled the same way: only code 0 returns the result intent and
        // finishes.
        if (markupSetResp != null && markupSetResp.getResultCode() == 0) {
            setResult(tag, intent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
