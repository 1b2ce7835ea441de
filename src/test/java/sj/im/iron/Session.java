package sj.im.iron;

import iron.im.sj.imcloud.ImCloudService;

import org.apache.commons.codec.binary.Base64;

import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.Constans;
import sj.im.iron.config.SPManager;
import sj.im.iron.stub.ImServer;
import sj.im.iron.stub.Users;

/**
 * A user already logged in on this phone, as SmsCodeActivity leaves one (AccountTest tests that path itself):
 * the backend knows the user and this process's AES key, and the preferences hold the profile.
 */
public final class Session {

    private Session() {
    }

    public static Users.User signIn(String phone, String name, long balance) {
        Host.start();
        Users.User user = Users.getOrCreate(phone);
        user.name = name;
        user.sex = 1;
        // The backend and the app now share Constans.KEY, so the backend can read the app's
        // encrypted requests.
        user.aesKey = Base64.encodeBase64String(Constans.KEY);
        user.balance = balance;
        SPManager.saveUserName(BaseApplication.getContext(), name);
        SPManager.saveUserPhone(BaseApplication.getContext(), phone);
        SPManager.saveUserSex(BaseApplication.getContext(), 1);
        SPManager.saveUserId(BaseApplication.getContext(), user.id);
        SPManager.saveAES();
        SPManager.saveNotFirstLogin();
        return user;
    }

    /**
     * The IM service is one per process and outlives a test's Application, logging in again as the
     * stored user on every connect. Dropping its connection makes it reconnect as this test's user;
     * waits (running the main looper) until the IM stand-in has that user online.
     */
    public static void awaitIm(long userId) throws InterruptedException {
        // Only a service that has already started and is online as someone else needs its
        // connection dropped; a NEW thread will log in as the stored user when it starts.
        if (ImCloudService.getInstance().getState() != Thread.State.NEW && !ImServer.isOnline(userId)) {
            ImServer.stop();
            ImServer.start();
        }
        // Polls every 50 ms for up to 10 s.
        Screens.waitFor("the app's login to the IM stand-in", 10000, 50, 0, null, () -> ImServer.isOnline(userId));
    }
}
