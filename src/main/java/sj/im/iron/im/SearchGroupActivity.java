/*
 * Searches for a group by the text the user types and shows the first match. The keyboard's search
 * action or a tap on tv_search sends the query through IMCloudManager. The reply comes back as an
 * event to searchEvent on the main thread, which stores it, fills the result card and bounces it
 * into view, or else shows the not-found panel. Tapping btn_look opens GroupInfoActivity with the
 * stored reply. A GoMain event closes the screen.
 */
package sj.im.iron.im;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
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
import sj.im.iron.data.event.GoMain;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.PageJump;

public class SearchGroupActivity extends BaseActivity {
    @BindView(R.id.et_search)
    EditText searchEt;
    @BindView(R.id.rl_group)
    RelativeLayout groupRl;
    @BindView(R.id.tv_group_name)
    TextView groupNameTv;
    @BindView(R.id.tv_id)
    TextView groupIdTv;
    @BindView(R.id.rl_not_exist)
    RelativeLayout noExistRl;
    @BindView(R.id.iv_avatar)
    ImageView avaIv;

    /**
     * Last reply that held at least one group; an empty reply does not clear it.
     */
    IMGroup.MBIMPduGroupSearchResp resp;


    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_group;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        openIME();
        searchEt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_SEARCH){
                    search();
                }
                return true;
            }
        });
    }

    /**
     * Dispatches by view id. btn_look passes whatever resp holds under "data", which is null until
     * a search has found a group.
     */
    public void click(View v){
        switch (v.getId()){
            case R.id.tv_search:
                search();
                break;
            case R.id.btn_look:
                Bundle data = new Bundle();
                data.putSerializable("data",resp);
                PageJump.startActivityWithData(this,GroupInfoActivity.class,data);
                break;
            default:
                break;
        }
    }

    private void search(){
        // The field's text is sent exactly as typed, empty text included.
        IMCloudManager.sendGroupSearchReq(searchEt.getText().toString());
    }


    //打开键盘
    private void openIME(){
        // Focus is taken at once, and the keyboard is opened 500 ms later from the timer's
        // callback.
        searchEt.requestFocus();
        Observable.timer(500,TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(@NonNull Long aLong) throws Exception {
                InputMethodUtils.openIME(searchEt);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void searchEvent(IMGroup.MBIMPduGroupSearchResp resp){
        // Only the first group is displayed, even when the reply lists several.
        if(resp != null && resp.getGroupInfoCount() != 0){
            this.resp = resp;
            groupNameTv.setText(resp.getGroupInfo(0).getName());
            groupIdTv.setText("铁群号: "+resp.getGroupInfo(0).getCode());
            ImageLoader.loadCircleImage(this,resp.getGroupInfo(0).getIcon(),avaIv);
            noExistRl.setVisibility(View.GONE);
            groupRl.setVisibility(View.VISIBLE);
            // Both axes scale together from 90% to full size over 800 ms, using a bounce
            // interpolator.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(groupRl,"scaleX",0.9f,1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(groupRl,"scaleY",0.9f,1f);
            scaleX.setInterpolator(new BounceInterpolator());
            scaleY.setInterpolator(new BounceInterpolator());
            scaleX.setDuration(800);
            scaleY.setDuration(800);
            AnimatorSet animSet = new AnimatorSet();
            animSet.play(scaleX).with(scaleY);
            animSet.start();
            //关闭键盘
            InputMethodUtils.closeIME(searchEt);
        }else{
            groupRl.setVisibility(View.GONE);
            noExistRl.setVisibility(View.VISIBLE);
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void goMain(GoMain e){
        finish();
    }
}
