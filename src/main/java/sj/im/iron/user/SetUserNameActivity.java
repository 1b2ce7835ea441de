/*
 * Lets the user edit their nickname, sends it to the server as an encrypted protobuf update, and
 * stores it locally on success. The text field starts with the saved name. The top bar's left
 * button closes the screen, and the right button shows a wait indicator and builds the request.
 * The UpdateUserInfoReq bytes are AES-encrypted with the stored key and wrapped in a base request
 * whose token is the RSA-encrypted user id. Only a success code from the server saves the name
 * locally and closes the activity.
 */
package sj.im.iron.user;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.EditText;

import butterknife.BindView;

import com.google.protobuf.ByteString;

import io.reactivex.annotations.NonNull;
import io.reactivex.observers.DisposableObserver;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.pb.IMErrorCode;
import sj.im.iron.pb.RESTBase;
import sj.im.iron.pb.RESTUser;
import sj.im.iron.utils.AESUtils;
import sj.im.iron.utils.RSAUtils;
import sj.im.iron.utils.ToastUtils;
import sj.im.iron.widget.TopBar;
import sj.im.iron.widget.listener.OnTopBarClickAdapter;

/**
 * 描述：设置用户名
 */
public class SetUserNameActivity extends BaseActivity {

    @BindView(R.id.toolbar)
    TopBar toolbar;
    @BindView(R.id.et_name)
    EditText nameEt;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_username;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbar();
        // Prefills the field with the locally saved name so the user edits the current value.
        nameEt.setText(SPManager.getUserName(this));
    }

    private void setToolbar() {
        toolbar.setOnTopBarClickListener(new OnTopBarClickAdapter() {
            @Override
            public void onClickLeft() {
                super.onClickLeft();
                finish();
            }

            @Override
            public void onClickRight() {
                super.onClickRight();
                save();
            }
        });
    }

    private void save() {
        // The wait indicator is shown before the request and is cleared from the observer
        // callbacks.
        showWait();
        updateUser();
    }

    private void updateUser() {

        // Only the user id and nickname are set, and the text is sent exactly as typed, so an
        // empty field sends an empty nickname.
        RESTUser.UserInfo userInfo = RESTUser.UserInfo.newBuilder().setUserId(SPManager.getUserId(this))
                .setNickname(nameEt.getText().toString())
                .build();
        RESTUser.UpdateUserInfoReq infoReq = RESTUser.UpdateUserInfoReq.newBuilder()
                .setUser(userInfo).build();

        try {
            byte[] encrypt = AESUtils.encrypt(infoReq.toByteArray(), SPManager.getAes());
            // The token is the user id as decimal text, RSA-encrypted; for example, id 42 encrypts
            // the bytes of "42".
            final RESTBase.RESTBASERequestModel requestModel = RESTBase.RESTBASERequestModel.newBuilder()
                    .setData(ByteString.copyFrom(encrypt))
                    .setClientTag("Android")
                    .setToken(ByteString.copyFrom(RSAUtils.encrypt(Long.toString(SPManager.getUserId(this)).getBytes())))
                    .build();

            addDisposable(ApiModule.getApiManager().updateUser(requestModel.toByteArray())

                    .subscribeWith(new DisposableObserver<RESTBase.RESTBaseResultModel>() {
                        @Override
                        public void onNext(@NonNull RESTBase.RESTBaseResultModel restBaseResultModel) {
                            // Success is decided only by the code matching MBIM_SERVER_SUCCESS.
                            // Any other code shows the failure toast and leaves the screen open so
                            // the user can try again.
                            if (restBaseResultModel.getCode() == IMErrorCode.MBIMServerErrorCode.MBIM_SERVER_SUCCESS
                                    .getNumber()) {
                                ToastUtils.showShortToast("更新信息成功");
                                stopWait();
                                //保存用户名
                                SPManager.saveUserName(SetUserNameActivity.this, nameEt.getText().toString());
                                finish();
                            } else {
                                ToastUtils.showShortToast("更新信息失败");
                            }
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // A failed request only clears the wait indicator, and the screen
                            // stays open.
                            stopWait();
                        }

                        @Override
                        public void onComplete() {
                            stopWait();
                        }
                    }));

        } catch (Exception e) {
            // A failure while encrypting or building the request is only logged, and no request is
            // sent.
            e.printStackTrace();
        }
    }
}
