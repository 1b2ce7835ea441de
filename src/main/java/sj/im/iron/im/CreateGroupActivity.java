/*
 * Screen for creating a group: the user edits name, description and fee on a separate edit screen,
 * can pick a group avatar, and then submits. Text edits go out with request code 101 and come back
 * as result codes 1 to 3, which say which field changed. An image pick goes through camera or
 * gallery, then a crop step, then the file is shown and uploaded. Before the picker opens, an
 * upload token is fetched asynchronously into getUploadTokenResp for that later upload, and the
 * uploaded URL lands in groupIconPath. Submitting sends a create request with GROUP_TYPE_FREE, and
 * the reply arrives as an EventBus event that shows the new group's code.
 */
package sj.im.iron.im;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.protobuf.ByteString;
import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import sj.im.iron.base.BaseWebViewActivity;
import sj.im.iron.config.Constans;
import sj.im.iron.config.GlideApp;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.MainRefresh;
import sj.im.iron.im.core.IMCloudManager;
import sj.im.iron.pb.IMCommandTypes;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.IMGroup;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTService;
import sj.im.iron.qiniu.QiNiuManager;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.AvatarChooseManager;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.MoneyFormat;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

@RuntimePermissions
public class CreateGroupActivity extends BaseActivity {
    @BindView(R.id.et_groupName)
    EditText nameEt;
    @BindView(R.id.et_groupInfo)
    TextView infoEt;
    @BindView(R.id.et_groupCost)
    EditText costEt;
    @BindView(R.id.tv_commit)
    TextView commitTv;
    @BindView(R.id.tv_title_name)
    TextView titleTv;
    @BindView(R.id.iv_avatar)
    ImageView avatarIv;
    @BindView(R.id.tv_proto)
    TextView protoTv;
    @BindView(R.id.toolbar)
    TopBar topBar;
    /**
     * Request code for EditInfoActivity. onActivityResult checks it first, so the Constans image
     * request codes are handled only when they differ from 101.
     */
    int requestCode = 101;
    /**
     * Result codes the edit screen returns to say which field changed; onActivityResult reads the
     * new value from the matching extra (name, info or cost).
     */
    final int RESULT_NAME = 1;
    final int RESULT_INFO = 2;
    final int RESULT_COST = 3;

    /**
     * One fixed file in the external cache dir, reused for every pick: the camera writes into it
     * and setImageToHeadView reads it back.
     */
    File groupPhoto;
    private Dialog createDialog;
    private Dialog dialog;
    /**
     * Remote URL of the uploaded avatar. It stays empty until an upload succeeds, and createGroup
     * sends whatever it holds.
     */
    private String groupIconPath = "";
    /**
     * Filled asynchronously by getQiNiuToken and stays null until a successful reply. It is reset
     * to null at the start of each successful reply, so a parse failure does not leave an older
     * token behind.
     */
    private RESTService.GetUploadTokenResp getUploadTokenResp;
    /**
     * Fee text without its currency prefix and unit suffix. It is set in onActivityResult when the
     * commit button is evaluated, and createGroup parses it.
     */
    private String money;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_create_group;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        topBar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                finish();
            }
        });

        // The same name is used every time, so each new photo overwrites the previous one.
        groupPhoto = new File(getExternalCacheDir(), "create_group.jpg");
        setColorSpan();
        initView();
    }

    private void initView() {
        // The default name joins the stored user name with a pronoun chosen by the stored sex:
        // value 1 picks one pronoun and any other value picks the other. The title shows the same
        // text.
        nameEt.setText(SPManager.getUserName(this) + "和" + (SPManager.getUserSex(this) == 1 ? "他" : "她") + "的老铁们");
        titleTv.setText(SPManager.getUserName(this) + "和" + (SPManager.getUserSex(this) == 1 ? "他" : "她") + "的老铁们");
        new File(getExternalCacheDir(), "user_photo.jpg");
        ImageLoader.loadCircleImage(this, SPManager.getUserAvatar(this), avatarIv);
    }

    /**
     * Commit creates the group, and the avatar or photo icon starts the permission-checked picker.
     * Any other view opens EditInfoActivity with tag 1 to 3 naming the field plus its current
     * value; an unmatched id still opens it, with an empty bundle.
     */
    public void click(View v) {

        if (v.getId() == R.id.tv_commit) {
            createGroup();
        } else if (v.getId() == R.id.iv_takePhoto | v.getId() == R.id.iv_avatar) {
            CreateGroupActivityPermissionsDispatcher.choosePicWithCheck(this);
        } else {
            Bundle bundle = new Bundle();
            switch (v.getId()) {
                case R.id.ll_groupName:
                case R.id.et_groupName:
                    bundle.putInt("tag", 1);
                    bundle.putString("name", nameEt.getText().toString());
                    break;
                case R.id.ll_groupInfo:
                case R.id.et_groupInfo:
                    bundle.putInt("tag", 2);
                    bundle.putString("info", infoEt.getText().toString());
                    break;
                case R.id.ll_groupCost:
                case R.id.et_groupCost:
                    bundle.putInt("tag", 3);
                    // Only digits pass, so the fee is handed on only as a whole number: "￥12元"
                    // gives "12" and is sent, while "￥12.5元" gives "12.5" and is left out.
                    Pattern p = Pattern.compile("[0-9]*"); // 验证是否为数字
                    // Strips one character at each end, which removes the "￥" prefix and "元"
                    // suffix that onActivityResult wraps the fee in.
                    String money = costEt.getText().toString().substring(1, costEt.getText().toString().length() - 1);
                    Matcher m = p.matcher(money);
                    if (m.matches()) {
                        bundle.putString("cost", money);
                    }
                    break;
                default:
                    break;
            }
            Intent intent = new Intent(this, EditInfoActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Runs only after both permissions are granted, by way of the dispatcher. It asks for a fresh
     * upload token first, so the token can arrive while the user picks and crops. The action sheet
     * is built once and reused.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void choosePic() {
        getQiNiuToken();
        if (dialog == null) {
            dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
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
            // Bottom gravity plus lp.y places the sheet 30 dp above the screen's bottom edge.
            Window window = dialog.getWindow();
            //使屏幕底部出来
            window.setGravity(Gravity.BOTTOM);

            WindowManager.LayoutParams lp = window.getAttributes();
            lp.y = DisplatUtils.dp2px(this, 30);
            window.setAttributes(lp);
        }
        dialog.show();
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void showPermissAgain(final PermissionRequest request) {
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
                }).show();


    }

    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onDeny() {

        ToastUtils.showLongToast("你拒绝了权限,要想使用App功能请打开应用权限!");
    }

    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onNeverAsk() {

        ToastUtils.showLongToast("要想使用App功能请从设置打开应用权限!");
    }

    /**
     * 从相册获取
     */
    private void fromGallery() {
        // Both branches come back to onActivityResult with different request codes, which are
        // handled identically there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK,

                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, Constans.SELECT_PIC_KITKAT);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");

            startActivityForResult(intent, Constans.SELECT_PIC_NoKITKAT);
        }
    }

    /**
     * 使用照相机获取
     */
    private void fromCreamer() {


        // 启动手机相机拍摄程序
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断存储卡是否可以用，可用进行存储
        String state = Environment.getExternalStorageState();
        // Only the unmounted state blocks the camera; any other storage state goes ahead.
        if (!state.equals(Environment.MEDIA_UNMOUNTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", groupPhoto);
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                startActivityForResult(intentFromCapture, Constans.CODE_CAMERA_REQUEST);
            } else {
                intentFromCapture.putExtra(
                        MediaStore.EXTRA_OUTPUT, Uri.fromFile(groupPhoto));
                startActivityForResult(intentFromCapture,
                        Constans.CODE_CAMERA_REQUEST);
            }


        } else {
            ToastUtils.showLongToast("SD card不存在!");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here lets the dispatcher call choosePic, onDeny or onNeverAsk once the user
        // answers the system dialog.
        CreateGroupActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Sends the create request; the answer arrives later in createGroupEvent, not as a return
     * value. It depends on money having been set by onActivityResult.
     */
    private void createGroup() {
        // Yuan are converted to integer cents, rounded, so "12.5" becomes 1250 and "19.9" 1990.
        IMCloudManager.sendGroupCreateReq(nameEt.getText().toString(), infoEt.getText().toString(), Math.round(Float.parseFloat(money.trim()) * 100), groupIconPath, IMCommandTypes.MBIMGroupType.GROUP_TYPE_FREE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Edit-screen results are matched by resultCode, not requestCode. The RESULT_CANCELED
        // check below applies only to the image flows.
        if (requestCode == this.requestCode) {
            switch (resultCode) {
                case RESULT_NAME:
                    nameEt.setText(data.getStringExtra("name"));
                    break;
                case RESULT_INFO:
                    infoEt.setText(data.getStringExtra("info"));
                    break;
                case RESULT_COST:
                    // The fee is wrapped in "￥" and "元" here and unwrapped again by substring(1,
                    // length - 1) below and in click.
                    costEt.setText("￥" + data.getStringExtra("cost") + "元");
                    break;
                default:
                    break;
            }
            // Commit is disabled whenever the name or fee is empty. Otherwise it is enabled only
            // if the unwrapped fee passes MoneyFormat.isStringNumer; if it fails, the button keeps
            // its previous state.
            if (TextUtils.isEmpty(nameEt.getText().toString()) || TextUtils.isEmpty(costEt.getText().toString())) {
                commitTv.setEnabled(false);
            } else {
                money = costEt.getText().toString().substring(1, costEt.getText().toString().length() - 1);
                if (MoneyFormat.isStringNumer(money)) {
                    commitTv.setEnabled(true);
                }
            }

        } else if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case Constans.SELECT_PIC_NoKITKAT:
                case Constans.SELECT_PIC_KITKAT:
                    // Gallery result: on Android 7.0+ the picked URI is resolved to a file path
                    // and wrapped again as a FileProvider URI before cropping, while older
                    // versions crop the returned URI directly. Both crops return with
                    // CODE_RESULT_REQUEST.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", new File(AvatarChooseManager.getPath(this, data.getData())));
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(contentUri, this);
                        startActivityForResult(intent, Constans.CODE_RESULT_REQUEST);
                    } else {
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(data.getData(), this);
                        startActivityForResult(intent, Constans.CODE_RESULT_REQUEST);
                    }
                    break;
                // Camera result: the photo was written to groupPhoto through EXTRA_OUTPUT, so the
                // returned data is not read.
                case Constans.CODE_CAMERA_REQUEST:
                    Uri inputUri;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果在Android7.0以上,使用FileProvider获取Uri
                        inputUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", groupPhoto);
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(inputUri, this);
                        startActivityForResult(intent, Constans.CODE_RESULT_REQUEST);
                    } else {
                        inputUri = Uri.fromFile(groupPhoto);
                        Intent intent = AvatarChooseManager.cropRawGroupPhoto(inputUri, this);
                        startActivityForResult(intent, Constans.CODE_RESULT_REQUEST);
                    }
                    break;
                case Constans.CODE_RESULT_REQUEST:

                    // A crop result without data is ignored, leaving the current avatar and
                    // groupIconPath unchanged.
                    if (data != null) {
                        setImageToHeadView(data);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 处理将要包存的头像
     *
     * @param data 需要带有图片返回
     */
    private void setImageToHeadView(Intent data) {

        // The intent only decides whether to go on; the image shown and uploaded here is read from
        // groupPhoto.
        if (data.getExtras() != null || data.getData() != null) {

            final File file = groupPhoto;
            // Creates an empty file if none exists, so the path exists for loading and uploading.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Memory and disk caches are skipped because groupPhoto always has the same path.
            // Glide's caches key on that path and would otherwise show an earlier picture.
            GlideApp.with(this).load(file.getAbsoluteFile()).circleCrop().diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(avatarIv);

            if (getUploadTokenResp == null) {
                // No upload token came (no stored key, or a network error): nothing can be uploaded.
                ToastUtils.showShortToast("上传失败");
                return;
            }
            // The upload runs in the background and groupIconPath is set only in its completion
            // callback. A commit before the upload completes therefore sends the earlier value.
            QiNiuManager.saveData(file.getAbsolutePath(), getUploadTokenResp, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        // The host saved by getQiNiuToken plus the returned key forms the avatar
                        // URL.
                        groupIconPath = SPManager.getQiniuHost() + key;
                    } else {
                        ToastUtils.showShortToast("上传失败");
                    }
                }
            });

        }
    }






    /**
     * Receives create responses posted on EventBus and handles them on the main thread, since
     * showDialog touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void createGroupEvent(IMGroup.MBIMPduGroupCreateResp resp) {
        showDialog(resp);
    }

    /**
     * A new dialog is built for every response. It shows the group's code twice: in the ID field
     * and inside the search hint.
     */
    private void showDialog(IMGroup.MBIMPduGroupCreateResp resp) {
        createDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
        createDialog.setCancelable(true);
        View root = getLayoutInflater().inflate(R.layout.dialog_create_group, null);
        ((TextView) root.findViewById(R.id.tv_id)).setText(resp.getGroupInfo().getCode());
        ((TextView) root.findViewById(R.id.tv_hint)).setText("你的朋友在铁群中搜索" + resp.getGroupInfo().getCode() + "就可以找到你");
        createDialog.setContentView(root);

        root.findViewById(R.id.btn_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDialog.dismiss();
                // Posts MainRefresh for other subscribers, then closes this screen.
                EventBus.getDefault().post(new MainRefresh());
                finish();
            }
        });
        Window window = createDialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // 设置宽度
        lp.width = (int) (DisplatUtils.getPhoneWidth(this) * 0.8);
        window.setAttributes(lp);
        createDialog.show();
    }

    /**
     * Fetches an upload token of type INFO_SETTING. The request body is the protobuf encrypted
     * with the stored AES key, and the token field carries the user id as decimal text,
     * RSA-encrypted. The reply body is decrypted with the same AES key.
     */
    private void getQiNiuToken() {

        RESTService.GetUploadTokenReq getUploadTokenReq = RESTService.GetUploadTokenReq.newBuilder().setType(RESTService.UploadTokenType.INFO_SETTING).build();

        RESTBase.RESTBASERequestModel requestModel = null;
        try {
            byte[] tokens = AESUtils.encrypt(getUploadTokenReq.toByteArray(), SPManager.getAes());
            requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(tokens))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
        } catch (Exception e) {
            // No request can be built (e.g. no stored key): nothing is asked for.
            e.printStackTrace();
            return;
        }

        addDisposable(ApiModule.getApiManager().getQiNiu(requestModel.toByteArray()).subscribeWith(
                new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@io.reactivex.annotations.NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        // Only a success code is parsed. The upload host is saved so
                        // setImageToHeadView can build the avatar URL from it.
                        if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {
                            getUploadTokenResp = null;
                            try {
                                getUploadTokenResp = RESTService.GetUploadTokenResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                SPManager.saveQiNiuHost(CreateGroupActivity.this, getUploadTokenResp.getHost());
                                Logger.e(getUploadTokenResp.getHost());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showShortToast("网络错误");
                        }

                    }

                    // Transport errors are ignored and getUploadTokenResp keeps whatever it held;
                    // if that is null, setImageToHeadView reports the failed upload.
                    @Override
                    public void onError(@io.reactivex.annotations.NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }


                }
        ));
    }

    /**
     * Makes the agreement title in the hint tappable, opening BaseWebViewActivity.
     */
    private void setColorSpan() {
        String s = "提交即表示同意《铁群用户协议》";
        SpannableString span = new SpannableString(s);
        final ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                PageJump.startActivity(CreateGroupActivity.this, BaseWebViewActivity.class);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Black with no underline, overriding the default link look.
                ds.setColor(Color.parseColor("#000000"));
                ds.setUnderlineText(false);
            }
        };
        // Index 7 skips the seven leading characters, so the span covers the bracketed title
        // through to the end.
        span.setSpan(clickableSpan, 7, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod is needed for the ClickableSpan to receive taps, and the transparent
        // highlight hides the tap background.
        protoTv.setMovementMethod(LinkMovementMethod.getInstance());
        protoTv.setHighlightColor(getResources().getColor(android.R.color.transparent));
        protoTv.setText(span);
        protoTv.setHighlightColor(Color.TRANSPARENT);

    }
}
