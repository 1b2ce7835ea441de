/*
 * Binds one voice chat message to a list row and handles taps on it. The setData method shows the
 * right-hand layout for the user's own messages and the left-hand one for everyone else's, then
 * fills in the name and avatar and attaches listeners. A tap on the bubble either plays the
 * content at once through MediaPlayManager, or, when the content contains "http", reads it as JSON
 * media. In that case the file is downloaded, passed to the audio converter, and the downloaded
 * path is written back into the message. The index field carries the tapped position from the
 * download step to the converter callback, which starts playback.
 */
package sj.im.iron.im.adapter.holder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import cafe.adriel.androidaudioconverter.AndroidAudioConverter;
import cafe.adriel.androidaudioconverter.callback.IConvertCallback;
import cafe.adriel.androidaudioconverter.model.AudioFormat;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.observers.DisposableObserver;
import io.realm.Realm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.R;
import sj.im.iron.base.BaseApplication;
import sj.im.iron.data.api.ApiModule;
import sj.im.iron.data.db.RealmManager;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.data.event.ClickAvaEvent;
import sj.im.iron.data.event.FailedRecent;
import sj.im.iron.im.function.MediaPlayManager;
import sj.im.iron.utils.GsonUtils;
import sj.im.iron.utils.ImageLoader;

public class VoiceHolder extends RecyclerView.ViewHolder {

  @BindView(R.id.rl_voice_left)
  RelativeLayout leftRl;
  @BindView(R.id.rl_voice_right)
  RelativeLayout rightRl;
  @BindView(R.id.tv_name_left)
  TextView nameLeftTv;
  @BindView(R.id.tv_name_right)
  TextView nameRightTv;
  @BindView(R.id.iv_avatar_left)
  ImageView avatarLeftIv;
  @BindView(R.id.iv_avatar_right)
  ImageView avatarRightIv;
  @BindView(R.id.ll_left_click)
  LinearLayout leftClickLl;
  @BindView(R.id.ll_right_click)
  LinearLayout rightClickLl;
  @BindView(R.id.iv_left_point)
  ImageView leftPointIv;
  @BindView(R.id.iv_send_failed)
  ImageView failedIv;
  @BindView(R.id.tv_long_left)
  TextView longLeftTv;
  @BindView(R.id.tv_long_right)
  TextView longRightTv;

  private Context context;
  /**
   * The caller's list itself, not a copy. Each listener looks the message up by position when it
   * is tapped, so changes to the list after binding change what a tap acts on.
   */
  List<ChatBean> chatBeanList;
  /**
   * Set in onNext right after conversion is requested, and read by callback when the converted
   * file is ready to play.
   */
  private int index;

  public VoiceHolder(View itemView, Context context, List<ChatBean> chatBeanList) {
    super(itemView);
    this.context = context;
    // Fills the @BindView fields from itemView. This must happen before setData touches any view.
    ButterKnife.bind(this, itemView);
    this.chatBeanList = chatBeanList;
  }

  /**
   * Runs on every bind and replaces every listener it sets on the row. This keeps a recycled row
   * from keeping handlers for an earlier message.
   */
  public void setData(int position) {
    if (chatBeanList.get(position).realmGet$isSelf()) {
      leftRl.setVisibility(View.GONE);
      rightRl.setVisibility(View.VISIBLE);

      nameRightTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());
      ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), avatarRightIv);
      // The failed-send icon appears only on the user's own messages whose isSuccess flag is
      // false. Tapping it posts FailedRecent with the message.
      failedIv.setVisibility(chatBeanList.get(position).realmGet$isSuccess() ? View.GONE : View.VISIBLE);

      failedIv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EventBus.getDefault().post(new FailedRecent(chatBeanList.get(position)));
        }
      });

      rightClickLl.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Content containing "http" is taken as JSON media that has not been fetched yet. After
          // a successful download the content becomes a local cache path, so later taps on the
          // same message skip the download and go straight to the player.
          if (chatBeanList.get(position).realmGet$content().contains("http")) {
            handlerAndSaveVoice(GsonUtils.jsonToMedia(chatBeanList.get(position).realmGet$content()).mediaUrl
                    , chatBeanList.get(position).realmGet$member().realmGet$userId(), position);
          } else {
            MediaPlayManager.getManager().startOrStop(position, chatBeanList.get(position).realmGet$content());
          }
        }
      });

      avatarRightIv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
        }
      });

    } else {
      leftRl.setVisibility(View.VISIBLE);
      rightRl.setVisibility(View.GONE);

      nameLeftTv.setText(chatBeanList.get(position).realmGet$member().realmGet$markupName());

      ImageLoader.loadCircleImage(context, chatBeanList.get(position).realmGet$member().realmGet$avatar(), avatarLeftIv);
      leftClickLl.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only the dot view is hidden here. The stored isRead flag is written in
          // handlerAndSaveVoice after a download, and the visibility set at the end of this branch
          // restores the dot from that flag on every bind.
          leftPointIv.setVisibility(View.GONE);
          if (chatBeanList.get(position).realmGet$content().contains("http")) {
            handlerAndSaveVoice(GsonUtils.jsonToMedia(chatBeanList.get(position).realmGet$content()).mediaUrl
                    , chatBeanList.get(position).realmGet$member().realmGet$userId(), position);
          } else {
            MediaPlayManager.getManager().startOrStop(position, chatBeanList.get(position).realmGet$content());
          }
        }
      });

      avatarLeftIv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          EventBus.getDefault().post(new ClickAvaEvent(chatBeanList.get(position)));
        }
      });

      // The unread dot exists only on messages from other people. The user's own messages never
      // show it.
      leftPointIv.setVisibility((chatBeanList.get(position).realmGet$isRead()) ? View.GONE : View.VISIBLE);
    }
  }

  // Downloads the remote voice into the external cache, converts it, and stores the local path on the message.
  // A failed download or write stores nothing: the message keeps its JSON for the next tap.
  private void handlerAndSaveVoice(String url, final Long from, final int position) {
    ApiModule.getApiManager().downloadQiNiuFile(url)
            .flatMap(new Function<ResponseBody, ObservableSource<String>>() {
              @Override
              public ObservableSource<String> apply(@NonNull ResponseBody responseBody) throws Exception {
                final File file;
                if (responseBody != null) {
                  InputStream inputStream = responseBody.byteStream();
                  // The name joins the sender id and the current time. For example, sender 42 at
                  // 1000 ms gives voice/42_1000.aac under the external cache directory.
                  file = new File(context.getExternalCacheDir(), "voice/" + from + "_" + System.currentTimeMillis() + ".aac");
                  FileOutputStream fileOutputStream = null;
                  try {
                    if (!file.getParentFile().exists()) {
                      // Creates the voice folder the first time a file is saved.
                      file.getParentFile().mkdirs();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[2048];
                    int leng;
                    // Copies in 2048-byte chunks until read returns -1 at the end of the body.
                    while ((leng = inputStream.read(buffer)) != -1) {
                      fileOutputStream.write(buffer, 0, leng);
                    }
                    fileOutputStream.flush();
                  } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // Rethrown after logging, so the stream reports an error and onNext does not
                    // run for this download.
                    throw e;
                  } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                  } finally {
                    // Closes both streams whether or not the copy worked. A failure to close is
                    // only logged.
                    try {
                      if (fileOutputStream != null) {
                        fileOutputStream.close();
                      }
                      inputStream.close();
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                } else {
                  file = null;
                }
                return Observable.just(file.getAbsolutePath());
              }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(new DisposableObserver<String>() {
              @Override
              public void onNext(@NonNull String path) {
                // The converter works asynchronously and reports back through callback, which
                // plays the converted file rather than the downloaded one.
                AndroidAudioConverter.with(BaseApplication.getContext())
                        .setFile(new File(path))
                        .setFormat(AudioFormat.AAC)
                        .setCallback(callback)
                        .convert();
                // Assigned right after convert() is called. The callback reads this field only
                // when it fires, so it plays against the latest position stored here.
                VoiceHolder.this.index = position;

                // Marks both the in-memory list item and the stored record, found by msgId, as
                // read. It also replaces the stored content with the downloaded file's path, which
                // is what makes later taps skip the download.
                RealmManager.getRealm().executeTransaction(new Realm.Transaction() {
                  @Override
                  public void execute(Realm realm) {
                    chatBeanList.get(position).realmSet$isRead(true);
                    ChatBean chatBean = RealmManager.getRealm()
                            .where(ChatBean.class)
                            .equalTo("msgId", chatBeanList.get(position).realmGet$msgId())
                            .findFirst();
                    chatBean.realmSet$isRead(true);
                    chatBean.realmSet$content(path);
                  }
                });
              }

              // Errors are dropped here: nothing is shown to the user, and the message content
              // stays unchanged.
              @Override
              public void onError(@NonNull Throwable e) {

              }

              @Override
              public void onComplete() {

              }
            });
  }

  /**
   * One callback is shared by every download this holder starts. On success it plays the converted
   * file at the position in index; on failure it only logs.
   */
  IConvertCallback callback = new IConvertCallback() {
    @Override
    public void onSuccess(File convertedFile) {
      Log.e("convertedFile", convertedFile.getAbsolutePath());
      MediaPlayManager.getManager().startOrStop(index, convertedFile.getAbsolutePath());
    }

    @Override
    public void onFailure(Exception error) {
      Log.e("convertedFile failed", String.valueOf(error.getMessage()));
      error.printStackTrace();
    }
  };
}
