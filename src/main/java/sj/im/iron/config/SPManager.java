/*
 * Reads and writes user profile values and first-time flags through SPUtils, all in the one
 * preferences file named by SP_USER_FILE_NAME. Each getter gives a default for a missing key: an
 * empty string for text, 2 for sex, -1 for the user id and true for the first-time flags. Some
 * methods take a Context, while others use BaseApplication.getContext(). The AES key is stored as
 * a Base64 string and decoded when read.
 */
package sj.im.iron.config;

import android.content.Context;

import org.apache.commons.codec.binary.Base64;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.utils.SPUtils;

/**
 * 缓存管理类
 */
public class SPManager {
    /**
     * Every key below lives in this file. Renaming a key string makes values stored under the old
     * name unreachable.
     */
    public static final String SP_USER_FILE_NAME = "IRON_USER"; //文件名
    public static final String USER_NAME = "user_name"; //用户名
    public static final String USER_PHONE = "user_phone"; //用户手机号
    public static final String USER_SEX = "user_sex"; //用户性别
    public static final String USER_ID = "user_id"; //用户ID
    public static final String USER_Avatar = "Avatar"; //用户头像
    public static final String GT_CLIENT_ID = "gt_push_id"; //个推Client Id
    public static final String QINIU_HOST = "qiniu_host"; //七牛文件加载地址
    public static final String USER_AES = "user_aes"; //Aes密匙
    public static final String FIRST_LOGIN = "first_login"; //是否第一次登陆
    public static final String FIRST_OPEN = "first_open"; //是否第一次打开
    public static final String FIRST_DIANZAN = "first_dian_zan"; //是否第一次主播被点赞

    /**
     * 保存用户名称
     *
     * @param context Context
     * @param name    名字
     */
    public static void saveUserName(Context context, String name) {
        SPUtils.putString(context, SP_USER_FILE_NAME, USER_NAME, name);
    }

    /**
     * 获取用户名称
     *
     * @param context Context
     * @return 名字
     */
    public static String getUserName(Context context) {
        return SPUtils.getString(context, SP_USER_FILE_NAME, USER_NAME, "");
    }

    /**
     * 保存用户手机号
     *
     * @param context Context
     * @param phone   手机号
     */
    public static void saveUserPhone(Context context, String phone) {
        SPUtils.putString(context, SP_USER_FILE_NAME, USER_PHONE, phone);
    }

    /**
     * 获取用户手机号
     *
     * @param context Context
     * @return 手机号
     */
    public static String getUserPhone(Context context) {
        return SPUtils.getString(context, SP_USER_FILE_NAME, USER_PHONE, "");
    }

    /**
     * 保存用户性别
     *
     * @param context Context
     * @param sex     性别
     */
    public static void saveUserSex(Context context, int sex) {
        SPUtils.putInt(context, SP_USER_FILE_NAME, USER_SEX, sex);
    }

    /**
     * 获取用户性别
     *
     * @param context Context
     * @return 性别
     */
    public static int getUserSex(Context context) {
        // Returns 2 when no sex has been saved.
        return SPUtils.getInt(context, SP_USER_FILE_NAME, USER_SEX, 2);
    }

    /**
     * 存储用户ID
     *
     * @param context Context
     * @param id      用户ID
     */
    public static void saveUserId(Context context, long id) {
        SPUtils.putLong(context, SP_USER_FILE_NAME, USER_ID, id);
    }

    /**
     * 获取用户ID
     *
     * @param context Context
     * @return 用户ID
     */
    public static long getUserId(Context context) {
        // Returns -1 when no user id has been stored, so callers can tell that no user was saved.
        return SPUtils.getLong(context, SP_USER_FILE_NAME, USER_ID, -1);
    }

    /**
     * 保存用户头像
     *
     * @param context Context
     * @param path    头像URL
     */
    public static void saveUserAvatar(Context context, String path) {
        SPUtils.putString(context, SP_USER_FILE_NAME, USER_Avatar, path);
    }

    /**
     * 获取用户头像
     *
     * @param context Context
     * @return 头像URL
     */
    public static String getUserAvatar(Context context) {
        return SPUtils.getString(context, SP_USER_FILE_NAME, USER_Avatar, "");
    }

    /**
     * 保存用户个推CID
     *
     * @param context Context
     * @param CId     个推CID
     */
    public static void saveUserPushId(Context context, String CId) {
        SPUtils.putString(context, SP_USER_FILE_NAME, GT_CLIENT_ID, CId);
    }

    /**
     * 获取用户个推CID
     *
     * @return 个推CID
     */
    public static String getUserPushId() {
        // Uses the application context instead of a Context parameter.
        return SPUtils.getString(BaseApplication.getContext(), SP_USER_FILE_NAME, GT_CLIENT_ID, "");
    }

    /**
     * 保存七牛云地址
     *
     * @param context Context
     * @param host    地址
     */
    public static void saveQiNiuHost(Context context, String host) {
        SPUtils.putString(context, SP_USER_FILE_NAME, QINIU_HOST, host);
    }

    /**
     * 获取七牛云地址
     *
     * @return 七牛云地址
     */
    public static String getQiniuHost() {
        return SPUtils.getString(BaseApplication.getContext(), SP_USER_FILE_NAME, QINIU_HOST, "");
    }

    /**
     * 保存Aes密匙
     */
    public static void saveAES() {
        // Overwrites any stored key with the Base64 text of Constans.KEY.
        SPUtils.putString(BaseApplication.getContext(), SP_USER_FILE_NAME, USER_AES, Base64.encodeBase64String(Constans.KEY));
    }

    /**
     * 保存不是第一次登陆
     */
    public static void saveNotFirstLogin() {
        // Writes the same value as clearFirstLogin.
        SPUtils.putBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_LOGIN, false);
    }

    /**
     * 是否第一次登陆
     */
    public static boolean getFirstLogin() {
        // Returns true until saveNotFirstLogin or clearFirstLogin writes false.
        return SPUtils.getBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_LOGIN, true);
    }

    /**
     * 清空第一次登陆
     */
    public static void clearFirstLogin() {
        SPUtils.putBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_LOGIN, false);
    }

    /**
     * 清空AES密匙
     */
    public static void clearAES() {
        // Writes an empty string rather than removing the key, so getAesString then returns the
        // same value it returns when nothing was ever saved.
        SPUtils.putString(BaseApplication.getContext(), SP_USER_FILE_NAME, USER_AES, "");
    }


    /**
     * 获取AES密匙
     */
    public static byte[] getAes() {
        // Reverses saveAES. After saveAES it returns bytes equal in content to Constans.KEY.
        return Base64.decodeBase64(getAesString());
    }

    /**
     * 获取AES密匙字符串
     */
    public static String getAesString() {
        return SPUtils.getString(BaseApplication.getContext(), SP_USER_FILE_NAME, USER_AES, "");
    }

    /**
     * 获取是否第一次打开
     *
     * @return 是否第一次打开
     */
    public static boolean getFirstOpen() {
        // Returns true until saveFirstOpen writes false.
        return SPUtils.getBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_OPEN, true);
    }

    /**
     * 保存不是第一次打开
     */
    public static void saveFirstOpen() {
        SPUtils.putBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_OPEN, false);
    }

    /**
     * 第一次点赞
     */
    public static void savaFirstDianZan() {
        // Writes false, so getFirstDianZan returns false from then on.
        SPUtils.putBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_DIANZAN, false);
    }

    /**
     * 获取是否第一次点赞
     */
    public static boolean getFirstDianZan() {
        // Returns true until savaFirstDianZan has been called.
        return SPUtils.getBoolean(BaseApplication.getContext(), SP_USER_FILE_NAME, FIRST_DIANZAN, true);
    }
}
