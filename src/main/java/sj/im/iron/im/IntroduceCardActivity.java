/*
 * Shows an invitation card for one group and lets the user share it as an image or save it to the
 * gallery. onCreate reads the group's data from the intent extras, then initView styles the text
 * with a bundled font and loads the card background. share sends an encrypted invitation request
 * carrying the edited card text. It turns the returned URL into a QR code inside the card,
 * snapshots the card layout and passes the bitmap to the share helper. Saving goes through
 * IntroduceCardActivityPermissionsDispatcher, which calls savePhoto only after the storage
 * permissions are granted.
 */
package sj.im.iron.im;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.protobuf.ByteString;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wxapi.WeChatShare;

@RuntimePermissions
public class IntroduceCardActivity extends BaseActivity {

    /**
     * Background image for the card, loaded in initView with caching turned off.
     */
    public static final String URL="http://cdn01.sampleapp.example/client/setting/card/bg_introCard.png";
    @BindView(R.id.iv_back)
    ImageView backIv;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_xiazai)
    TextView xiazaiTv;
    @BindView(R.id.ll_tool)
    LinearLayout toolRl;
    @BindView(R.id.rl_card)
    LinearLayout cardRl;
    @BindView(R.id.iv_invite_card)
    ImageView mIvInviteCardImg;
    @BindView(R.id.tv_group_name)
    TextView groupNameTv;
    @BindView(R.id.et_name)
    EditText nameEt;
    @BindView(R.id.tv_join_group_hint)
    TextView mTvJoinGroupHint;
    @BindView(R.id.iv_erweima)
    ImageView erweimaIv;

    private String desc;
    private long groupId;
    private long price;
    private String groupName;
    TextView editTv;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_introduce_card;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras must not be null, so the intent has to carry a bundle. A missing long key
        // reads as 0. A missing groupName reads as null and is shown as "null" inside the quotes.
        price=this.getIntent().getExtras().getLong("price");
        groupId=this.getIntent().getExtras().getLong("id");
        groupName=this.getIntent().getExtras().getString("groupName");
        desc=this.getIntent().getExtras().getString("desc");
        initView();
    }

    private void initView() {
        // A single Typeface instance is loaded from assets and applied to the name field, the join
        // hint and the group name.
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/wenyue.otf");
        nameEt.setTypeface(typeFace);
        // Default card text. Whatever the field holds when share runs is sent as the invitation
        // content.
        nameEt.setText("铁群，和好朋友视频唱K");
        nameEt.setTextSize(24);
        mTvJoinGroupHint.setTypeface(typeFace);

        groupNameTv.setTypeface(typeFace);
        groupNameTv.setText("“"+groupName+"”");
        // Narrows this group's members to the one whose role is owner. findFirst returns null when
        // no owner row exists.
        GroupMember member=RealmManager.getRealm().where(GroupMember.class).equalTo("groupId",groupId).findAll().where()
                .equalTo("role", IMCommandTypes.MBIMGroupMemberRole.GROUP_MEMBER_ROLE_OWNER_VALUE).findFirst();
        RequestOptions requestOptions=new RequestOptions();
        // With both disk and memory caching off, each load fetches the image again rather than
        // reusing a cached copy.
        requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);
        requestOptions.skipMemoryCache(true);
        Glide.with(this).asBitmap().load(URL).apply(requestOptions).into(mIvInviteCardImg);

    }

    @OnClick(R.id.iv_back)
    public void clickBack(){
        this.finish();
    }

    /**
     * The mode is chosen by comparing editTv's current label with the edit label. Entering edit
     * mode makes the field focusable, moves the cursor to the end, opens the keyboard after 500 ms
     * and slides the tool bar away. Leaving it closes the keyboard and slides the bar back after
     * 500 ms.
     */
    public void clickEdit(){
        if(editTv.getText().toString().equals("编辑")){
            nameEt.setFocusable(true);
            nameEt.setFocusableInTouchMode(true);
            nameEt.requestFocus();
            nameEt.setSelection(nameEt.length());
            nameEt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodUtils.openIME(nameEt);
                }
            }, 500L);

            editTv.setText("完成");
            // Animating translationY from 0 to the bar's height moves it down by its full height.
            // For example, a 120 px bar ends at 120.
            ObjectAnimator.ofFloat(toolRl, "translationY", 0, toolRl.getHeight()).setDuration(500).start();
        }else{
            nameEt.setFocusable(false);
            InputMethodUtils.closeIME(nameEt);
            nameEt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Starting from the current translation, not from the height, lets this
                    // reverse the slide wherever the earlier animation left the bar.
                    ObjectAnimator.ofFloat(toolRl, "translationY", toolRl.getTranslationY(), 0).setDuration(500).start();
                }
            }, 500L);

            editTv.setText("编辑");
        }
    }

    @OnClick(R.id.tv_share)
    public void shareToWeChat(){
        // Type 0 is passed unchanged to WeChatShare.shareImg. shareToFriend passes 1.
        share(0);
    }

    /**
     * The request is a paid-group invitation for groupId with the name field's text. It is
     * AES-encrypted with the stored key and wrapped with a token. The response flows through
     * flatMap to a URL, and onNext draws and shares the card.
     */
    private void share(final int type){
        byte[] bytes = null;
        RESTGroup.CreateInvitationReq createInvitationReq=RESTGroup.CreateInvitationReq.newBuilder()
                .setGroupId(groupId)
                .setType(RESTGroup.GroupType.PAID)
                .setContent(nameEt.getText().toString())
                .build();
        try {
            // The same SPManager AES key decrypts the response further down, so both steps must
            // use matching keys.
            byte[] encrypt = AESUtils.encrypt(createInvitationReq.toByteArray(), SPManager.getAes());
            bytes = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypt))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build()
                    .toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The subscription is handed to addDisposable so it is tracked with the activity's other
        // subscriptions.
        addDisposable(ApiModule.getApiManager().getWXShareUrl(bytes).flatMap(new Function<RESTBase.RESTBaseResultModel, ObservableSource<String>>() {
            @Override
            public ObservableSource<String> apply(
                    @NonNull
                    RESTBase.RESTBaseResultModel restBaseResultModel) throws Exception {
                // Only the server's success code leads to decryption. Any other code shows the
                // network-error toast and falls through to the empty result.
                if(restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()){
                    RESTGroup.CreateInvitationResp createInvitationResp = null;
                    try {
                        createInvitationResp = RESTGroup.CreateInvitationResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                        return Observable.just(createInvitationResp.getUrl());
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShortToast("网络错误");
                    }

                }else {
                    ToastUtils.showShortToast("网络错误");
                }
                // Observable.empty completes without emitting, so on any failure no QR code is
                // drawn and nothing is shared.
                return Observable.empty();
            }
        }).subscribeWith(new DisposableObserver<String>() {
            @Override
            public void onNext(@NonNull String s) {
                // The QR bitmap is sized to erweimaIv's current width and height, then set into
                // the card before the snapshot, so it appears in the shared image.
                Bitmap codeBitmap= CodeUtils.createImage(s, erweimaIv.getWidth(), erweimaIv.getHeight(), null);
                erweimaIv.setImageBitmap( codeBitmap);
                // Turning on the drawing cache renders cardRl to a bitmap. createBitmap copies it
                // so the image survives once the cache is turned off again.
                cardRl.setDrawingCacheEnabled(true);
                Bitmap bitmap = cardRl.getDrawingCache();
                bitmap = Bitmap.createBitmap(bitmap);
                cardRl.setDrawingCacheEnabled(false);
                WeChatShare.shareImg(IntroduceCardActivity.this,bitmap,type);
            }

            @Override
            public void onError(@NonNull Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        }));
    }

    @OnClick(R.id.tv_share_friend)
    public void shareToFriend(){
        share(1);
    }

    @OnClick(R.id.tv_xiazai)
    public void saveToGallery(){
        // Goes through the dispatcher, which either runs savePhoto at once, shows the rationale
        // dialog, or asks the system for the permissions.
        IntroduceCardActivityPermissionsDispatcher.savePhotoWithCheck(this);
    }

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void savePhoto(){
        // Files go under DCIM/Camera in external storage, in a folder named after the app. Each
        // file is named by the current time in milliseconds, so repeated saves get distinct names
        // unless they fall in the same millisecond.
        String filePath= Environment.getExternalStorageDirectory().getPath()+
                "/DCIM/Camera/sampleapp";
        String picturePath=System.currentTimeMillis()+".jpg";
        File file=new File(filePath,picturePath);
        // mkdirs also creates any missing parent folders of the target directory.
        if(!file.getParentFile().exists()){
            file.getParentFile().mkdirs();
        }
        // The card is captured the same way as in share: cache on, copy, cache off.
        cardRl.setDrawingCacheEnabled(true);
        Bitmap bitmap = cardRl.getDrawingCache();
        bitmap = Bitmap.createBitmap(bitmap);
        cardRl.setDrawingCacheEnabled(false);
        ByteArrayOutputStream os=new ByteArrayOutputStream();
        // The JPEG at quality 100 is encoded into memory first, then written to the file in one
        // call.
        bitmap.compress(Bitmap.CompressFormat.JPEG,100,os);
        FileOutputStream fs=null;
        try{
            fs=new FileOutputStream(file);
            fs.write(os.toByteArray(),0,os.toByteArray().length);
            ToastUtils.showShortToast("保存图片成功!");
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }
        catch (IOException e ){
            e.printStackTrace();
        }finally {
            try{
                if(fs !=null){
                    fs.close();
                }
            }catch (IOException e){
                e.printStackTrace();
            }
        }

        //更新图库
        Intent intent=new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The scan broadcast names the exact file URI just written.
        Uri uri=Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showWhy(final PermissionRequest request){
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("打开应用权限")
                .setPositiveButton("运行", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                request.cancel();
            }
        }).show();
    }

    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onDeny(){
        // Shown after a plain denial, when the system would still show the prompt again.
        ToastUtils.showShortToast("你拒绝了权限!保存图片需开启权限");
    }

    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onNeverAsk(){
        // Shown when the user has blocked future prompts, so only the system settings can grant
        // the permissions.
        ToastUtils.showShortToast("权限拒绝!请打开app读写SD卡权限!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,@android.support.annotation.NonNull String[] permissions,
                                           @android.support.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding is required: without it the dispatcher never learns the result, and
        // savePhoto, onDeny or onNeverAsk would not run.
        IntroduceCardActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the keyboard that clickEdit may have opened for nameEt.
        InputMethodUtils.closeIME(nameEt);
    }
}
