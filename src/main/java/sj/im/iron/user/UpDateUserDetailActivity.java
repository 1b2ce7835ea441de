/*
 * Shows and edits the signed-in user's profile: name, gender, avatar and wallet balance, plus an
 * about page and logout. Every server call wraps a protobuf request in RESTBASERequestModel, whose
 * token is the RSA-encrypted decimal user id; replies are AES-decrypted with the stored key. The
 * avatar path runs through several steps in order. The photo dialog opens the camera or gallery,
 * onActivityResult sends the image to a crop screen, and setImageToHeadView uploads the shared
 * user_photo.jpg with the token fetched at creation. Only then does updateUser save the new key.
 * Logout clears the stored key, the photo and the app's data folder, then exits the app.
 */
package sj.im.iron.user;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.protobuf.ByteString;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.tencent.mm.opensdk.utils.Log;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.IOException;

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
import sj.im.iron.config.Constans;
import sj.im.iron.config.GlideApp;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.login.activity.AboutActivity;
import sj.im.iron.pb.IMErrorCode.MBIMServerErrorCode;
import sj.im.iron.pb.RESTAccount.GetAccountReq;
import sj.im.iron.pb.RESTAccount.GetAccountResp;
import sj.im.iron.pb.RESTBase.RESTBASERequestModel;
import sj.im.iron.pb.RESTBase.RESTBaseResultModel;
import sj.im.iron.pb.RESTService.GetUploadTokenReq;
import sj.im.iron.pb.RESTService.GetUploadTokenResp;
import sj.im.iron.pb.RESTService.UploadTokenType;
import sj.im.iron.pb.RESTUser.Gender;
import sj.im.iron.pb.RESTUser.LogoutReq;
import sj.im.iron.pb.RESTUser.UpdateUserInfoReq;
import sj.im.iron.pb.RESTUser.UserInfo;
import sj.im.iron.qiniu.QiNiuManager;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.AvatarChooseManager;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.ImageLoader;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.wallet.activity.BalanceActivity;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

/**
 * Lets PermissionsDispatcher pair the annotated camera/storage methods below with
 * UpDateUserDetailActivityPermissionsDispatcher, which clickAvatar and onRequestPermissionsResult
 * call.
 */
@RuntimePermissions
public class UpDateUserDetailActivity extends BaseActivity {
    @BindView(R.id.toolbar)
    TopBar toolbar;
    @BindView(R.id.rl_name)
    RelativeLayout nameRl;
    @BindView(R.id.tv_name)
    TextView nameTv;
    @BindView(R.id.rl_about)
    RelativeLayout aboutRl;
    @BindView(R.id.rl_sex)
    RelativeLayout sexRl;
    @BindView(R.id.tv_sex)
    TextView sexTv;
    @BindView(R.id.rl_balance)
    RelativeLayout balanceRl;
    @BindView(R.id.tv_balance)
    TextView balanceTv;
    @BindView(R.id.rl_avatar)
    RelativeLayout avatarRl;
    @BindView(R.id.iv_avatar)
    ImageView avatarIv;
    @BindView(R.id.iv_avatar2)
    ImageView avatarIv2;
    @BindView(R.id.rl_login_out)
    RelativeLayout login_outRl;

    /**
     * Upload token and host for avatar uploads; stays null until getQiNiuToken's reply parses, and
     * setImageToHeadView refuses to upload while it is null.
     */
    private GetUploadTokenResp getUploadTokenResp;
    /**
     * Last parsed balance reply; null until queryBalance succeeds, and passed as-is to
     * BalanceActivity by clickBalance.
     */
    private GetAccountResp accountResp;

    /**
     * Photo source action sheet, built on first use by choosePic and reused afterwards.
     */
    private Dialog dialog;
    /**
     * Request codes for the two gallery intents; onActivityResult treats both the same, and the
     * Constans camera and crop codes must differ from 0 and 3 or the switch would not compile.
     */
    private static final int SELECT_PIC_KITKAT = 3;
    private static final int SELECT_PIC_NoKITKAT = 0;

    /**
     * Gender action sheet, built once by clickSex and reused.
     */
    private Dialog sexDialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The top bar's left button closes the activity.
        setToolBar();
        setUserInfo();
        // The upload token is requested up front so it is usually ready before the user finishes
        // picking and cropping a photo.
        getQiNiuToken();
        queryBalance();

    }

    private void setToolBar() {
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                super.onClickLeft();
                UpDateUserDetailActivity.this.finish();
            }
        });
    }

    private void queryBalance() {
        // The request carries an empty GetAccountReq; the server identifies the user from the RSA
        // token.
        GetAccountReq accountReq = GetAccountReq.newBuilder().build();
        byte[] requestBytes = null;
        try {
            byte[] data = RSAUtils.encrypt(accountReq.toByteArray());
            requestBytes = RESTBASERequestModel.newBuilder()
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .setData(ByteString.copyFrom(data))
                    .setClientTag("ANDROID")
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            // If encryption throws, no request is sent and the balance text keeps its old value.
            return;
        }

        addDisposable(ApiModule.getApiManager().getUserBalance(requestBytes)
                .subscribeWith(new DisposableObserver<RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBaseResultModel restBaseResultModel) {
                        // Code 0 means success; any other code shows the server's message instead.
                        if (restBaseResultModel.getCode() == 0) {
                            try {
                                accountResp = GetAccountResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                // Balance arrives in hundredths and float division converts it,
                                // e.g. 1999 gives 19.99 and the label reads "¥19.99元".
                                balanceTv.setText("¥" + accountResp.getBalance() / 100f + "元");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.showShortToast(restBaseResultModel.getMsg());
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

    private void setUserInfo() {
        // The same user_photo.jpg is written by the camera and read after cropping. When it
        // exists, it wins over the stored avatar URL.
        File file = new File(getExternalCacheDir(), "user_photo.jpg");
        if (file.exists()) {
            // Disk and memory caches are skipped because the file is overwritten at the same path;
            // a cached copy would show the previous photo.
            GlideApp.with(this).load(file.getAbsolutePath())
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(avatarIv);
        } else {
            ImageLoader.loadCircleImage(this, SPManager.getUserAvatar(this), avatarIv);
        }

        nameTv.setText(SPManager.getUserName(this));
        // Stored value 1 shows "男"; any other value, including an unset one, shows "女".
        sexTv.setText(SPManager.getUserSex(this) == 1 ? "男" : "女");

        // On the first call accountResp is still null; later calls show the last known balance
        // until the new reply arrives.
        if (accountResp != null) {
            balanceTv.setText("¥" + accountResp.getBalance() / 100f + "元");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads stored profile values so a name changed in SetUserNameActivity shows on return,
        // and refreshes the balance.
        setUserInfo();
        queryBalance();
    }

    @OnClick(R.id.rl_name)
    public void clickName() {
        PageJump.startActivity(this, SetUserNameActivity.class);
    }


    @OnClick(R.id.rl_about)
    public void clickAbout() {
        PageJump.startActivity(this, AboutActivity.class);
    }

    @OnClick(R.id.rl_sex)
    public void clickSex() {
        // The dialog and its listeners are created only on the first tap; later taps just show it
        // again.
        if (sexDialog == null) {
            sexDialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            @SuppressLint("InflateParams") View v = LayoutInflater.from(this).inflate(R.layout.dialog_choose_sex, null);
            v.findViewById(R.id.tv_nan).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sexTv.setText("男");
                    sexDialog.dismiss();
                    // The label was set just above, so this stores 1; the stored value and the
                    // label are kept in step.
                    SPManager.saveUserSex(UpDateUserDetailActivity.this, sexTv.getText().toString().equals("男") ? 1 : 2);
                    // An empty key makes updateUser leave the avatar unset, so only the gender is
                    // sent.
                    updateUser("");
                }
            });
            v.findViewById(R.id.tv_nv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sexTv.setText("女");
                    sexDialog.dismiss();
                    // Stores 2 because the label now reads "女".
                    SPManager.saveUserSex(UpDateUserDetailActivity.this, sexTv.getText().toString().equals("男") ? 1 : 2);
                    updateUser("");
                }
            });
            v.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sexDialog.dismiss();
                }
            });
            sexDialog.setContentView(v);
            Window window = sexDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams attributes = window.getAttributes();
            // Lifts the sheet 20dp above the bottom edge.
            attributes.y = DisplatUtils.dp2px(this, 20);
            window.setAttributes(attributes);
        }
        sexDialog.show();
    }

    private void updateUser(String key) {
        // Gender is read from the label text, so callers must set sexTv before calling; any text
        // other than "男" is sent as FEMALE.
        UserInfo.Builder userInfo = UserInfo.newBuilder()
                .setUserId(SPManager.getUserId(this))
                .setSex(sexTv.getText().toString().equals("男") ? Gender.MALE : Gender.FEMALE);
        // Only a non-empty key from a finished upload adds the avatar; the gender path passes "".
        if (!TextUtils.isEmpty(key)) {
            userInfo.setAvatar(key);
        }
        UpdateUserInfoReq infoReq = UpdateUserInfoReq.newBuilder().setUser(userInfo.build())
                .build();
        try {
            // Unlike queryBalance, the payload here is AES-encrypted with the stored key.
            byte[] data = AESUtils.encrypt(infoReq.toByteArray(), SPManager.getAes());
            RESTBASERequestModel requestModel = RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(data))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
            addDisposable(ApiModule.getApiManager().updateUser(requestModel.toByteArray())
                    .subscribeWith(new DisposableObserver<RESTBaseResultModel>() {
                        @Override
                        public void onNext(@NonNull RESTBaseResultModel restBaseResultModel) {
                            // A non-success code shows "更新失败"; the stored values already changed
                            // locally stay changed.
                            if (restBaseResultModel.getCode() == MBIMServerErrorCode.MBIM_SERVER_SUCCESS_VALUE) {
                                stopWait();
                            } else {
                                ToastUtils.showShortToast("更新失败");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // An error or completion also ends the wait indicator, so it clears
                            // whatever the outcome.
                            stopWait();
                        }

                        @Override
                        public void onComplete() {
                            stopWait();
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.rl_balance)
    public void clickBalance() {
        Bundle bundle = new Bundle();
        // Passes whatever balance reply is held, which is null if queryBalance hasn't returned
        // yet.
        bundle.putSerializable("data", accountResp);
        PageJump.startActivityWithData(this, BalanceActivity.class, bundle);
    }

    @OnClick(R.id.rl_avatar)
    public void clickAvatar() {
        // The dispatcher runs choosePic directly when camera and storage are granted, otherwise it
        // requests them first.
        UpDateUserDetailActivityPermissionsDispatcher.choosePicWithCheck(this);
    }

    @OnClick(R.id.rl_login_out)
    public void clickLoginOut() {
        // Fires the logout request without waiting for it; the local cleanup below and the exit
        // run straight after.
        loginOut();
        SPManager.clearAES();
        // The avatar photo lives outside the data folder: the next account must not see it.
        new File(getExternalCacheDir(), "user_photo.jpg").delete();
        PackageManager packageManager = getPackageManager();
        String path = getPackageName();
        String[] dblist = databaseList();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(path, 0);
            // Replaces the package name with the app's private data folder path, which deleteDir
            // then empties recursively.
            path = packageInfo.applicationInfo.dataDir;
            deleteDir(path);

            for (int i = 0; i < dblist.length; i++) {
                // Databases whose names contain "bugly" or "push" are skipped; every other name's
                // path is passed to deleteDir.
                if (dblist[i].contains("bugly") || dblist[i].contains("push")) {
                    continue;
                }
                File file = getDatabasePath(dblist[i]);
                deleteDir(file.getPath());

            }
            // Exits the app once local data is gone; the log line after it records the data folder
            // path.
            BaseApplication.exit();
            Log.i("PackageInfo", path);


        } catch (PackageManager.NameNotFoundException e) {
            Log.w("logout error", e.getMessage());
        }
    }

    /**
     * Takes a path string so callers can pass dataDir or a database path directly.
     */
    public static void deleteDir(String pPath) {
        File dir = new File(pPath);
        deleteDirWihtFile(dir);
    }

    public static void deleteDirWihtFile(File dir) {
        // Anything that is missing or not a directory is left untouched, so a plain file path does
        // nothing here.
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        // Files are removed first and subdirectories are emptied recursively, depth first.
        for (File file : dir.listFiles()) {
            if (file.isFile())
                file.delete();
            else if (file.isDirectory())
                deleteDirWihtFile(file);
        }
        // The folder itself goes last because File.delete fails on a directory that still has
        // entries.
        dir.delete();
    }

    private void loginOut() {
        // The logout request has an empty body and no token field; its reply is ignored by the
        // empty handlers.
        LogoutReq loginOut = LogoutReq.newBuilder().build();
        byte[] requestBytes = null;
        try {
            byte[] data = RSAUtils.encrypt(loginOut.toByteArray());
            requestBytes = RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(data))
                    .setClientTag("ANDROID")
                    .build().toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }

        addDisposable(ApiModule.getApiManager().loginOut(requestBytes)
                .subscribeWith(new DisposableObserver<RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBaseResultModel restBaseResultModel) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }


    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void choosePic() {
        // The sheet is built once; each option launches its picker and then dismisses the sheet.
        if (dialog == null) {
            dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            @SuppressLint("InflateParams") View root = LayoutInflater.from(this).inflate(R.layout.dialog_choose_photo, null);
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
            // Lifts the sheet 30dp above the bottom edge.
            attributes.y = DisplatUtils.dp2px(this, 30);
            window.setAttributes(attributes);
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
                }).setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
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

    private void fromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, SELECT_PIC_KITKAT);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PIC_NoKITKAT);
        }
    }

    private void fromCreamer() {
        Intent intentFromCapture = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        // An unmounted card only shows a toast; no camera intent is started.
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_UNMOUNTED)) {
            ToastUtils.showLongToast("SD card不存在!");
        } else {
            // The camera writes its full-size result straight into user_photo.jpg, which
            // onActivityResult then hands to the crop screen.
            File photo = new File(getExternalCacheDir(), "user_photo.jpg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", photo);
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        contentUri);
                startActivityForResult(intentFromCapture, Constans.CODE_CAMERA_REQUEST);
            } else {
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photo));
                startActivityForResult(intentFromCapture, Constans.CODE_CAMERA_REQUEST);
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored entirely, so backing out of the camera or crop screen
        // changes nothing.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case SELECT_PIC_NoKITKAT:
                case SELECT_PIC_KITKAT:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // On Nougat and up the picked content URI is resolved to a file path and
                        // wrapped in this app's FileProvider URI. getUriForFile throws
                        // IllegalArgumentException if that path lies outside the provider's
                        // configured paths.
                        Uri uri = FileProvider.getUriForFile(this,
                                getApplicationContext().getPackageName() + ".fileprovider", new File(AvatarChooseManager.getPath(this, data.getData())));
                        Intent cropIntent = AvatarChooseManager.cropRawPhoto(uri, this);
                        startActivityForResult(cropIntent, Constans.CODE_RESULT_REQUEST);

                    } else {
                        Intent cropIntent = AvatarChooseManager.cropRawPhoto(data.getData(), this);
                        startActivityForResult(cropIntent, Constans.CODE_RESULT_REQUEST);
                    }
                    break;
                // The camera returns no data here; the photo is read back from the file named in
                // the capture intent.
                case Constans.CODE_CAMERA_REQUEST:
                    File tempFile = new File(getExternalCacheDir(), "user_photo.jpg");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", tempFile);
                        Intent cropIntent = AvatarChooseManager.cropRawPhoto(contentUri, this);
                        startActivityForResult(cropIntent, Constans.CODE_RESULT_REQUEST);
                    } else {
                        Uri cameraUri = Uri.fromFile(tempFile);
                        Intent cropIntent = AvatarChooseManager.cropRawPhoto(cameraUri, this);
                        startActivityForResult(cropIntent, Constans.CODE_RESULT_REQUEST);
                    }
                    break;

                case Constans.CODE_RESULT_REQUEST:

                    // The crop result needs an intent; a null one leaves the avatar unchanged.
                    if (data != null) {
                        setImageToHeadView(data);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    private void setImageToHeadView(Intent intent) {
        Bundle extras = intent.getExtras();
        // The intent only decides whether to proceed; the image itself is always read from
        // user_photo.jpg.
        if (extras != null || intent.getData() != null) {
            File file = new File(getExternalCacheDir(), "user_photo.jpg");
            // If no file exists, an empty one is created so the display and upload below have a
            // path to work with.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // The new photo is shown at once, before the upload finishes, with caches skipped for
            // the same reason as in setUserInfo.
            GlideApp.with(this).load(file.getAbsolutePath())
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true).into(avatarIv);
            if (getUploadTokenResp == null) {
                // No upload token came (no stored key, or a network error): nothing can be uploaded.
                ToastUtils.showShortToast("上传失败");
                return;
            }
            // The upload uses the token and host from getQiNiuToken; the callback gets the stored
            // key and the outcome.
            QiNiuManager.saveData(file.getAbsolutePath(), getUploadTokenResp, new UpCompletionHandler() {
                @Override
                public void complete(String key, ResponseInfo info, JSONObject response) {
                    if (info.isOK()) {
                        // The avatar URL is the saved host joined directly to the key, so the host
                        // string must carry any needed separator.
                        SPManager.saveUserAvatar(BaseApplication.getContext(), SPManager.getQiniuHost() + key);
                        // Only after a successful upload is the key sent to the server, together
                        // with the current gender label.
                        updateUser(key);
                    } else {
                        ToastUtils.showShortToast("上传失败");
                    }
                }
            });
        }
    }


    private void getQiNiuToken() {
        GetUploadTokenReq tokenReq = GetUploadTokenReq.newBuilder()
                .setType(UploadTokenType.INFO_SETTING).build();
        RESTBASERequestModel requestModel = null;
        try {
            byte[] data = AESUtils.encrypt(tokenReq.toByteArray(), SPManager.getAes());
            requestModel = RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(data))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        addDisposable(ApiModule.getApiManager().getQiNiu(requestModel.toByteArray())
                .subscribeWith(new DisposableObserver<RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBaseResultModel restBaseResultModel) {
                        if (restBaseResultModel.getCode() == MBIMServerErrorCode.MBIM_SERVER_SUCCESS_VALUE) {
                            // Cleared before parsing so a failed decrypt or parse leaves null
                            // rather than an older token.
                            getUploadTokenResp = null;
                            try {
                                getUploadTokenResp = GetUploadTokenResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), SPManager.getAes()));
                                // The host is stored because the upload callback builds the avatar
                                // URL from SPManager, not from this reply.
                                SPManager.saveQiNiuHost(UpDateUserDetailActivity.this, getUploadTokenResp.getHost());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A non-success code shows "网络错误" and leaves the token null, so later
                            // uploads show "上传失败".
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
    protected int getLayoutId() {
        return R.layout.activity_update_user_detail;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions,
                                           @android.support.annotation.NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Lets the dispatcher route the outcome to choosePic, onDeny or onNeverAsk.
        UpDateUserDetailActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

}
