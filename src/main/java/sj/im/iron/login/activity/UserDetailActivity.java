/*
 * Lets a logged-in user set a nickname, gender and avatar, uploads the avatar to Qiniu storage and
 * then sends the profile to the server. onCreate fetches an upload token first. The photo comes
 * from the camera or the gallery, goes through a crop step, and is read back from user_photo.jpg
 * in the external cache directory, which save later uploads. Every request body is an
 * AES-encrypted protobuf wrapped in RESTBASERequestModel, with the RSA-encrypted user id as token,
 * and replies are decrypted with the same key. Camera and storage permissions go through
 * UserDetailActivityPermissionsDispatcher, which calls back into the annotated methods. On success
 * the profile is stored locally, MainActivity opens and a FinshEvent closes this screen.
 */
package sj.im.iron.login.activity;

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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import butterknife.BindView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.protobuf.ByteString;
import com.orhanobut.logger.Logger;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import java.io.File;
import java.io.IOException;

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
import sj.im.iron.config.Constans;
import sj.im.iron.config.GlideApp;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.event.FinshEvent;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTService;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.qiniu.QiNiuManager;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.AvatarChooseManager;
import sj.im.iron.utils.DisplatUtils;
import sj.im.iron.utils.InputMethodUtils;
import sj.im.iron.utils.PageJump;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;

@RuntimePermissions
public class UserDetailActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult. Both gallery
     * codes share one branch there, so they only need to differ from the camera and crop codes.
     */
    private static final int SELECT_PIC_NoKITKAT = 0;
    private static final int SELECT_PIC_KITKAT = 3;
    private static final int CAMERA_REQUEST_CODE = 161;
    private static final int CROP_REQUEST_CODE = 162;
    /**
     * Bottom sheet for choosing the photo source. choosePic builds it on the first call and reuses
     * it on later taps.
     */
    private Dialog dialog;


    @BindView(R.id.iv_user)
    ImageView avatarIv;
    @BindView(R.id.rg_sex)
    RadioGroup sexRg;
    @BindView(R.id.et_name)
    EditText nameEt;

    /**
     * Set only after the token request succeeds and decrypts. save refuses to upload while it is
     * null, and it also supplies the host saved in SPManager.
     */
    private RESTService.GetUploadTokenResp getUploadTokenResp;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_userdetail;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is requested as soon as the screen opens so that it is ready before the user
        // taps save. The request is registered through addDisposable, tying it to this activity.
        getQiNiuToken();


    }

    private void getQiNiuToken() {
        RESTService.GetUploadTokenReq getUploadTokenReq = RESTService.GetUploadTokenReq.newBuilder()
                .setType(RESTService.UploadTokenType.INFO_SETTING)
                .build();

        RESTBase.RESTBASERequestModel model = null;
        try {
            // The serialized request is AES-encrypted with Constans.KEY. The token is the user id
            // as decimal text, RSA-encrypted, so id 42 is sent as the encrypted bytes of the
            // string "42".
            byte[] encrypt = AESUtils.encrypt(getUploadTokenReq.toByteArray(), Constans.KEY);
           model = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypt))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();
        } catch (Exception e) {
            e.printStackTrace();
        }





        addDisposable(ApiModule.getApiManager().getQiNiu(model.toByteArray())
                .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                    @Override
                    public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                        // Only a success code carries data. Any other code shows a network error
                        // toast and leaves the token null.
                        if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()) {
                            // Cleared first so that a failed decrypt or parse leaves null rather
                            // than an older token.
                            getUploadTokenResp = null;
                            try {
                                // The reply data is decrypted with the same AES key used for the
                                // request, then parsed, and the returned host is persisted through
                                // SPManager.
                                getUploadTokenResp = RESTService.GetUploadTokenResp.parseFrom(AESUtils.decrypt(restBaseResultModel.getData().toByteArray(), Constans.KEY));
                                SPManager.saveQiNiuHost(UserDetailActivity.this,getUploadTokenResp.getHost());
                                Logger.e(getUploadTokenResp.getHost());

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            ToastUtils.showShortToast("网络错误");
                        }
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // A transport failure also leaves the token null, so a later save stops at
                        // the token check.
                        ToastUtils.showShortToast("网络错误");
                    }

                    @Override
                    public void onComplete() {

                    }
                }));

    }

    /**
     * Click handler shared by the save button and the avatar row. The wait indicator is shown
     * before save, so every path through save must end in stopWait.
     */
    public void click(View view){

        switch (view.getId()){
            case R.id.tv_save:
                showWait();
                save();
                break;
            case R.id.rl_choosePic:
                // Routed through the dispatcher so that choosePic runs only once the camera and
                // storage permissions are held.
                UserDetailActivityPermissionsDispatcher.choosePicWithCheck(this);
                break;
            default:
                break;
        }

    }

    /**
     * Checks run in order: empty name, then missing token. Only after both pass is the cached
     * photo uploaded, and on success the key the upload returns is passed to updateUser.
     */
    private void save() {
        //关闭键盘
        InputMethodUtils.closeIME(nameEt);
        // isEmpty tests only the length, so only an empty string is rejected here.
        if (TextUtils.isEmpty(nameEt.getText().toString())){
            ToastUtils.showLongToast("请填写姓名");
            stopWait();
        } else if (getUploadTokenResp == null) {
            // The upload token never came (network error): nothing can be uploaded.
            ToastUtils.showLongToast("网络错误");
            stopWait();
        }else {
            //上传头像,获取url, 上传完头像后, 根据url更新用户信息
            QiNiuManager.saveData(getExternalCacheDir()+ File.separator+"user_photo.jpg",
                    getUploadTokenResp,
                    new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo info, JSONObject response) {
                            // The key reported by the upload becomes the avatar value. A failed
                            // upload ends the wait here so the screen is not left blocked.
                            if (info.isOK()){
                                updateUser(key);
                            }else {
                                ToastUtils.showLongToast("请上传头像");
                                stopWait();
                            }
                        }
                    });
        }
    }

    /**
     * Builds the profile from the current form. The man radio button maps to MALE, and anything
     * else, including no selection (checked id -1), maps to FEMALE.
     */
    private void updateUser(String key) {
        RESTUser.UserInfo userInfo = RESTUser.UserInfo.newBuilder()
                .setUserId(SPManager.getUserId(this))
                .setSex(sexRg.getCheckedRadioButtonId() == R.id.rb_man ? RESTUser.Gender.MALE : RESTUser.Gender.FEMALE)
                .setNickname(nameEt.getText().toString())
                .setAvatar(key)
                .build();
        RESTUser.UpdateUserInfoReq updateUserInfoReq = RESTUser.UpdateUserInfoReq.newBuilder()
                .setUser(userInfo)
                .build();
        try {
            // Same envelope as getQiNiuToken: AES-encrypted body plus the RSA-encrypted user id as
            // token.
            byte[] encrypt = AESUtils.encrypt(updateUserInfoReq.toByteArray(), Constans.KEY);

            RESTBase.RESTBASERequestModel model = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypt))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt((Long.toString(SPManager.getUserId(this))).getBytes())))
                    .build();
            addDisposable(ApiModule.getApiManager().updateUser(model.toByteArray())
                    .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                        @Override
                        public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                            // On success the name and sex are stored, with 1 for man and 2
                            // otherwise to match the gender chosen above. MainActivity then opens,
                            // and FinshEvent is posted so that subscribers such as finsh below
                            // close their screens.
                            if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS.getNumber()){
                               ToastUtils.showShortToast("上传信息成功");
                                stopWait();
                                //存储数据
                                SPManager.saveUserName(UserDetailActivity.this,nameEt.getText().toString());
                                SPManager.saveUserSex(UserDetailActivity.this,sexRg.getCheckedRadioButtonId() == R.id.rb_man ? 1 : 2 );
                                SPManager.saveAES();
                                PageJump.startActivity(UserDetailActivity.this, MainActivity.class);
                                EventBus.getDefault().post(new FinshEvent());
                            }else {
                              // No stopWait here, because onComplete still follows onNext and
                              // clears the indicator.
                              ToastUtils.showShortToast("更新信息失败");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            stopWait();
                        }

                        @Override
                        public void onComplete() {
                            // Both terminal callbacks end the wait, so every outcome of the
                            // request clears the indicator.
                            stopWait();
                        }
                    }));
        } catch (Exception e) {
            e.printStackTrace();
        }



    }

    /**
     * Runs only with camera and storage permissions held. The first call builds the source sheet
     * with take-photo, album and cancel actions, and every call shows it.
     */
    @NeedsPermission({Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE})
     void choosePic(){
        if (dialog==null){
            dialog = new Dialog(this, R.style.ActionSheetDialogStyle);
            View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_choose_photo, null);
            inflate.findViewById(R.id.tv_takePhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //拍照
                    fromCreamer();
                    // Dismissed after the capture Intent is launched. The result comes back
                    // through onActivityResult, not through this listener.
                    dialog.dismiss();
                }
            });
            inflate.findViewById(R.id.tv_album).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //相册
                    fromGallery();
                    dialog.dismiss();
                }
            });
            inflate.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.setContentView(inflate);
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            // With bottom gravity, y lifts the window 30dp above the screen edge.
            lp.y = DisplatUtils.dp2px(this,30);
            dialogWindow.setAttributes(lp);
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
    void onDeny(){
        ToastUtils.showLongToast("你拒绝了权限,要想使用App功能请打开应用权限!");
    }
    @OnNeverAskAgain({Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE})
    void onNeverAsk(){
        ToastUtils.showLongToast("要想使用App功能请从设置打开应用权限!");
    }

    /**
     * From KITKAT on, the picker uses the media store; below that, a generic image chooser is
     * used. Both results reach the same case in onActivityResult.
     */
    private void fromGallery() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, SELECT_PIC_KITKAT);
        } else {
            //4.4以下版本
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, SELECT_PIC_NoKITKAT);
        }
    }
    /**
     * The camera is told to write its photo to user_photo.jpg in the external cache directory, the
     * same file save uploads later. Only the unmounted state counts as missing storage.
     */
    private void fromCreamer() {
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//照相的意图
        // 判断内存卡是否可用，可用的话就将拍摄后的照片存储到外存中
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_UNMOUNTED)) {//判断SD卡是否可用
           ToastUtils.showLongToast("SD card不存在!");
        } else {
            // 指定调用相机拍照后照片的存储路径
            File photo = new File(getExternalCacheDir(), "user_photo.jpg");

            // From N on, a file Uri inside an Intent is rejected, so a FileProvider content Uri
            // under the package-name authority is passed with read permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                //如果在Android7.0以上,使用FileProvider获取Uri
                Uri imageUri = FileProvider.getUriForFile(UserDetailActivity.this, getApplicationContext().getPackageName() + ".fileprovider", photo);
                intentFromCapture.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
            } else {
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only non-cancelled results are handled, and super is called only for those. Camera and
        // gallery results go on to cropping, and the crop result refreshes the avatar.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE://调用相机后返回
                    // The photo is read from the path fromCreamer passed as EXTRA_OUTPUT, not from
                    // data.
                    File tempFile = new File(getExternalCacheDir(), "user_photo.jpg");
                    //把file转化成URI
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //如果在Android7.0以上,使用FileProvider获取Uri
                        Uri inputUri = FileProvider.getUriForFile(UserDetailActivity.this, getApplicationContext().getPackageName() + ".fileprovider", tempFile);
                        Intent intent = AvatarChooseManager.cropRawPhoto(inputUri, UserDetailActivity.this);
                        startActivityForResult(intent, CROP_REQUEST_CODE);
                    } else {
                        Uri inputUri = Uri.fromFile(tempFile);
                        Intent intent = AvatarChooseManager.cropRawPhoto(inputUri, UserDetailActivity.this);
                        startActivityForResult(intent, CROP_REQUEST_CODE);
                    }
                    break;
                case SELECT_PIC_NoKITKAT: //直接从相册获取
                case SELECT_PIC_KITKAT:
                    // On N and above, the picked Uri is resolved to a file path through
                    // AvatarChooseManager.getPath and rewrapped through the FileProvider before
                    // cropping. Below N, the picked Uri is cropped directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        //如果在Android7.0以上,使用FileProvider获取Uri
                        Uri uri = FileProvider.getUriForFile(UserDetailActivity.this,
                                getApplicationContext().getPackageName() + ".fileprovider", new File(AvatarChooseManager.getPath(this,data.getData())));
                        Intent intent = AvatarChooseManager.cropRawPhoto(uri, UserDetailActivity.this);
                        startActivityForResult(intent, CROP_REQUEST_CODE);
                    } else {
                        Intent intent = AvatarChooseManager.cropRawPhoto(data.getData(), this);
                        startActivityForResult(intent, CROP_REQUEST_CODE);
                    }
                    break;
                case CROP_REQUEST_CODE: //读取裁剪后的图片
                    // A crop that returns no Intent leaves the avatar unchanged.
                    if (data != null) {
                        setImageToHeadView(data);
                    }
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }



    /**
     * Proceeds if the result has extras or a Uri, then shows user_photo.jpg as a circle. Both
     * Glide caches are skipped because the file name never changes, so a cached copy would show
     * the previous photo.
     */
    private void setImageToHeadView(Intent data) {

        Bundle extras = data.getExtras();
        if (extras != null || data.getData()!=null) {

            File tempFile = new File(getExternalCacheDir(),"user_photo.jpg");
            // An empty file is created if none exists, so Glide is given a path that exists. A
            // failure here is only printed.
            if(!tempFile.exists()){
                try {
                    tempFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            GlideApp.with(this)
                    .load(tempFile.getAbsolutePath())
                    .circleCrop()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(avatarIv);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @android.support.annotation.NonNull String[] permissions, @android.support.annotation.NonNull int[] grantResults) {
        // Results are forwarded so that the dispatcher can call choosePic, onDeny or onNeverAsk.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        UserDetailActivityPermissionsDispatcher.onRequestPermissionsResult(this,requestCode,grantResults);
    }

    /**
     * Closes this screen when a FinshEvent arrives, with delivery on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void  finsh(FinshEvent finshEvent){
        finish();

    }

}
