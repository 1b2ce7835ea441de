/*
 * Builds and shows chat notifications that open MainActivity. One overload takes a push message
 * whose payload is JSON for a NotifityBean. The other builds the NotifityBean from a group message
 * itself, taking the sender's name from the local Realm store and the text from the content type.
 * Both post under notification id 0 with pending intent request code 1, so each new notification
 * replaces the previous one.
 */
package sj.im.iron.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.google.gson.Gson;
import com.igexin.sdk.message.GTTransmitMessage;

import sj.im.iron.R;
import sj.im.iron.base.BaseActivity;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.config.SPManager;
import sj.im.iron.data.bean.NotifityBean;
import sj.im.iron.data.bean.SnBean;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.GroupMember;
import sj.im.iron.im.MainActivity;
import sj.im.iron.pb.IMBase;
import sj.im.iron.pb.IMCommandTypes;

public class NotifiManager {


    public static void sendNotification(Context context, GTTransmitMessage msg){
        Gson gson = new Gson();
        // The payload bytes are decoded with the platform default charset, and the JSON must carry
        // nick and title fields for the notification text.
        NotifityBean notifity = gson.fromJson(new String(msg.getPayload()), NotifityBean.class);
        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels the earlier pending intent for code 1 and issues a new one,
        // so only the latest tap target stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // DEFAULT_ALL turns on the default sound, vibration and lights; setAutoCancel removes the
        // notification once it is tapped.
        notificationManager.notify(0, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.push)
                .setContentTitle(notifity.nick)
                .setContentText(notifity.title)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build());
    }

    public static void sendNotification(IMBase.MBIMGroupMessage message){
        // Nothing is shown while an app screen is active, and nothing for dynamic-type messages.
        if (BaseActivity.isActive || message.getContentType().equals(IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC)){
            return;
        }
        NotifityBean notifity = new NotifityBean();
        notifity.contentType = message.getContentTypeValue();
        // The sender's GroupMember is looked up by userId from the message's from field. Its
        // markup name becomes the notification title; a sender not stored yet (a group not opened
        // so far) leaves it unset.
        GroupMember groupMember = RealmManager.getRealm().where(GroupMember.class).equalTo("userId", Long.valueOf(message.getFrom())).findFirst();
        notifity.nick = groupMember == null ? null : groupMember.realmGet$markupName();
        // Content types not listed here leave title unset, so the notification shows only the
        // sender's name.
        switch (message.getContentType()){
            case MESSAGE_TYPE_TEXT:
                notifity.title = message.getContent();
                break;
            case MESSAGE_TYPE_GROUP_AT:
                // An @ message carries JSON, and only its text field is shown.
                notifity.title = GsonUtils.jsonToAiteMsg(message.getContent()).text;
                break;
            case MESSAGE_TYPE_VOICE:
                // Voice, video and image messages get a fixed placeholder title instead of their
                // content.
                notifity.title = "发了一段语音";
                break;
            case MESSAGE_TYPE_VIDEO:
                notifity.title = "发了一段视频";
                break;
            case MESSAGE_TYPE_IMAGE:
                notifity.title= "发了一张图片";
                break;
            case MESSAGE_TYPE_RED_ENVELOPE:
                // A red envelope of type 1 goes to the whole group. Any other type is shown only
                // when its to field equals the signed-in user's id; otherwise the method returns
                // without posting.
                SnBean snBean = GsonUtils.jsonToSnBean(message.getContent());
                if (snBean.type == 1){
                    notifity.title= "[群发红包]";
                }else if (snBean.to == SPManager.getUserId(BaseApplication.getContext())){
                    notifity.title= "[给你发了私包]";
                }else {
                    return;
                }
                break;
        }
        Context context = BaseApplication.getContext();
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationManager notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.push)
                .setContentTitle(notifity.nick)
                .setContentText(notifity.title)
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .build());
    }



}
