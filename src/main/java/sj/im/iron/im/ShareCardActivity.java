/*
 * Shows a group invitation card and lets the user share it to WeChat or save it as a JPEG in the
 * camera folder. The card holds a background image from a fixed address, the group name, a price
 * line and an editable text. Both share buttons go through share: it sends an encrypted invitation
 * request to the server, draws the returned URL as a QR code on the card, snapshots the card view
 * and passes the bitmap to WeChatShare. Saving goes through
 * ShareCardActivityPermissionsDispatcher, which calls savePhoto only once both storage permissions
 * are granted. The edit button switches the text field between editable and read-only and slides
 * the tool row out of view and back.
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
import com.santalu.aspectratioimageview.AspectRatioImageView;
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
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTGroup;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wxapi.WeChatShare;

/**
 * The permission-annotated methods below are called by name from
 * ShareCardActivityPermissionsDispatcher, so they must keep package access and their current
 * signatures.
 */
@RuntimePermissions
public class ShareCardActivity extends BaseActivity {

    /**
     * ShareCardActivity_ViewBinding assigns these bound fields directly, so none of them may be
     * private.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.iv_back)
    ImageView backIv;

    @BindView(R.id.tv_edit)
    TextView editTv;

    @BindView(R.id.et_name)
    EditText nameEt;

    @BindView(R.id.rl_card)
    LinearLayout cardRl;

    @BindView(R.id.iv_erweima)
    ImageView erweimaIv;

    @BindView(R.id.ll_tool)
    LinearLayout toolRl;

    @BindView(R.id.tv_group_name)
    TextView groupNameTv;

    @BindView(R.id.tv_shanchuxian)
    TextView shanchuxianTv;

    @BindView(R.id.tv_xiazai)
    TextView xiazaiTv;

    @BindView(R.id.iv_invite_card)
    AspectRatioImageView mIvInviteCardImg;

    @BindView(R.id.tv_join_group_hint)
    TextView mTvJoinGroupHint;

    /**
     * Group id, name and price are read once from the launching intent's extras in onCreate and
     * are never changed afterwards.
     */
    private long groupId;
    private String groupName;
    /**
     * Price in hundredths of the display unit; initView divides it by 100 for the price line.
     */
    private long price;
    public static final String URL = "http://cdn01.shareapp.example/client/setting/card/bg_invitingCard.png";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_share_card;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras. A missing "price" or "id" key reads as 0, and a
        // missing "groupName" makes the card show the literal text null inside the quotes.
        price = getIntent().getExtras().getLong("price");
        groupId = getIntent().getExtras().getLong("id");
        groupName = getIntent().getExtras().getString("groupName");
        initView();
    }

    private void initView() {
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/wenyue.otf");
        nameEt.setTypeface(typeFace);
        mTvJoinGroupHint.setTypeface(typeFace);
        groupNameTv.setTypeface(typeFace);
        // The long is cast to float before dividing so the fraction is kept; for example, 1990
        // becomes 19.9 in the invite_cost format.
        shanchuxianTv.setText(getString(R.string.invite_cost, (float) price / 100));
        groupNameTv.setText("“" + groupName + "”");

        // Disk and memory caching are both turned off, so the background image is downloaded again
        // each time the screen opens.
        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options.skipMemoryCache(true);
        Glide.with(this).asBitmap().load(URL).apply(options).into(mIvInviteCardImg);
    }

    @OnClick(R.id.iv_back)
    public void clickBack() {
        finish();
    }

    /**
     * The mode is chosen by comparing the button's current label, not by a separate flag, so the
     * label strings here and below must match exactly. Entering edit mode makes the field
     * focusable, puts the cursor at the end, opens the keyboard and slides the tool row down.
     * Leaving it does the reverse.
     */
    @OnClick(R.id.tv_edit)
    public void clickEdit() {
        if (editTv.getText().toString().equals("编辑")) {
            nameEt.setFocusable(true);
            nameEt.setFocusableInTouchMode(true);
            nameEt.requestFocus();
            nameEt.setSelection(nameEt.length());
            // The keyboard opens 500 ms after the focus request instead of immediately.
            nameEt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodUtils.openIME(nameEt);
                }
            }, 500);

            editTv.setText("完成");
            // Moves the tool row down by its own height, from 0 to getHeight(); for a row 120 px
            // tall it ends at translationY 120.
            ObjectAnimator.ofFloat(toolRl, "translationY", 0, toolRl.getHeight())
                    .setDuration(500).start();
        } else {
            nameEt.setFocusable(false);
            InputMethodUtils.closeIME(nameEt);
            // The slide back waits 500 ms after the keyboard is closed. It starts from the current
            // translation, so an unfinished slide-out continues without a jump.
            nameEt.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofFloat(toolRl, "translationY", toolRl.getTranslationY(),
                            0).setDuration(500).start();
                }
            }, 500);
            editTv.setText("编辑");
        }
    }

    @OnClick(R.id.tv_weixin)
    public void shareToWeChat() {
        share(0);
    }

    /**
     * type is passed unchanged to WeChatShare.shareImg: 0 comes from the WeChat button and 1 from
     * the friend button. The request always uses the FREE group type and sends the field's current
     * text as content.
     */
    private void share(int type) {
        RESTGroup.CreateInvitationReq req = RESTGroup.CreateInvitationReq.newBuilder()
                .setGroupId(groupId)
                .setType(RESTGroup.GroupType.FREE)
                .setContent(nameEt.getText().toString())
                .build();
        byte[] requestBytes = null;
        try {
            // The request body is AES-encrypted with the session key from SPManager. The token is
            // the RSA-encrypted decimal string of the user id, and the same AES key decrypts the
            // response below.
            byte[] aes = AESUtils.encrypt(req.toByteArray(), SPManager.getAes());
            requestBytes = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(aes))
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registered through addDisposable so the base activity keeps track of the subscription.
        addDisposable(ApiModule.getApiManager()
                .getWXShareUrl(requestBytes)
                .flatMap(new Function<RESTBase.RESTBaseResultModel, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) throws Exception {
                        // Only the server success code is decoded. Any other code, or a decrypt or
                        // parse failure, shows a network-error toast and returns an empty
                        // Observable, so onNext never runs and nothing is shared.
                        if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {
                            try {
                                RESTGroup.CreateInvitationResp resp = RESTGroup.CreateInvitationResp.
                                        parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                return Observable.just(resp.getUrl());
                            } catch (Exception e) {
                                e.printStackTrace();
                                ToastUtils.showShortToast("网络错误");
                            }
                        } else {
                            ToastUtils.showShortToast("网络错误");
                        }
                        return Observable.empty();
                    }
                })
                .subscribeWith(new DisposableObserver<String>() {
                    @Override
                    public void onNext(@NonNull String s) {
                        // The QR code is drawn at the image view's current width and height, so it
                        // fills exactly the space it takes on the card.
                        Bitmap codeBitmap = CodeUtils.createImage(s, erweimaIv.getWidth(), erweimaIv.getHeight(), null);
                        erweimaIv.setImageBitmap(codeBitmap);
                        // The card is snapshotted after the QR code is set, so the shared image
                        // contains it. The cached bitmap is copied before the cache is disabled,
                        // because disabling the cache frees it.
                        cardRl.setDrawingCacheEnabled(true);
                        Bitmap bitmap = cardRl.getDrawingCache();
                        bitmap = Bitmap.createBitmap(bitmap);
                        cardRl.setDrawingCacheEnabled(false);

                        WeChatShare.shareImg(ShareCardActivity.this, bitmap, type);
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    @OnClick(R.id.tv_friend)
    public void shareToFriend() {
        share(1);
    }

    @OnClick(R.id.tv_xiazai)
    public void saveToGallery() {
        // The dispatcher either saves at once, shows the rationale dialog, or asks the system for
        // the permissions.
        ShareCardActivityPermissionsDispatcher.savePhotoWithCheck(this);
    }

    @NeedsPermission({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void savePhoto() {
        // Files go under DCIM/Camera/shareapp on external storage. The name is the current time in
        // milliseconds plus .jpg, so two saves in the same millisecond would share one name.
        String path = Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/shareapp";
        String fileName = System.currentTimeMillis() + ".jpg";

        File file = new File(path, fileName);//定义文件路径

        if (!file.getParentFile().exists()) {//若文件存放的文件夹路径不存在,就创建出路径
            file.getParentFile().mkdirs();
        }

        // Captures the card as it is currently shown, including any QR code drawn by an earlier
        // share, with the same copy-before-disable step as in share.
        cardRl.setDrawingCacheEnabled(true);
        Bitmap drawingCache = cardRl.getDrawingCache();
        drawingCache = Bitmap.createBitmap(drawingCache);
        cardRl.setDrawingCacheEnabled(false);

        // The image is compressed to JPEG at quality 100 in memory first, and then written to the
        // file in one call.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        drawingCache.compress(Bitmap.CompressFormat.JPEG, 100, baos);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(baos.toByteArray(), 0, baos.toByteArray().length);
            // The success toast appears only if opening and writing the file did not throw. I/O
            // errors are only printed.
            ToastUtils.showShortToast("保存图片成功!");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        //刷新系统相册
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The media-scan broadcast for the file URI makes the gallery index the new image.
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
    }

    @OnShowRationale({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void showWhy(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setTitle("提示")//这里是表头的内容
                .setMessage("打开应用权限")//这里是中间显示的具体信息
                .setPositiveButton("运行", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();//请求权限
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

    /**
     * Called when the user denies the permissions but the system may still ask again.
     */
    @OnPermissionDenied({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onDeny() {
        ToastUtils.showShortToast("你拒绝了权限!保存图片需开启权限");

    }

    /**
     * Called when the user denies the permissions and the system will not show the request again.
     */
    @OnNeverAskAgain({Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    void onNeverAsk() {
        ToastUtils.showShortToast("权限拒绝!请打开app读写SD卡权限!");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
            @android.support.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets savePhoto run after a grant; without it, a granted
        // request would do nothing.
        ShareCardActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the soft keyboard in case it is still open while the screen is destroyed.
        InputMethodUtils.closeIME(nameEt);
    }

}
