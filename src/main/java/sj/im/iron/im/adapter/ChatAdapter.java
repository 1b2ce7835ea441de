/*
 * Renders a chat's messages, choosing a row layout and holder class from each message's stored
 * content type. getItemViewType hands contentType to RecyclerView, which passes it back to
 * onCreateViewHolder to build the matching holder. onBindViewHolder then checks the holder's class
 * and calls its setData with the position. Most holders get the adapter's message list when built
 * and later receive only a position; the text and mention holders receive the list on every bind.
 * All of them read the same list the caller passed in, so list changes need a notify call before
 * rows reflect them.
 */
package sj.im.iron.im.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import sj.im.iron.R;
import sj.im.iron.data.db.dbModel.ChatBean;
import sj.im.iron.im.adapter.holder.AiteHolder;
import sj.im.iron.im.adapter.holder.DynamicHolder;
import sj.im.iron.im.adapter.holder.PhotoHolder;
import sj.im.iron.im.adapter.holder.RedPagHolder;
import sj.im.iron.im.adapter.holder.TextMsgHolder;
import sj.im.iron.im.adapter.holder.TimeHolder;
import sj.im.iron.im.adapter.holder.VideoHolder;
import sj.im.iron.im.adapter.holder.VoiceHolder;
import sj.im.iron.pb.IMCommandTypes;

public class ChatAdapter extends RecyclerView.Adapter {

    /**
     * View type for time rows. It must differ from every message-type constant in the switch
     * below, since Java rejects duplicate case labels.
     */
    public static final int MESSAGE_TYPE_TIME = 11;

    private List<ChatBean> chatBeanList;
    private Context context;


    public ChatAdapter(Context context, List<ChatBean> chatBeanList) {
        this.context = context;
        this.chatBeanList = chatBeanList;
    }

    @Override
    public int getItemViewType(int position) {
        // The content type doubles as the view type, so RecyclerView reuses a holder only for
        // messages of the same type.
        return chatBeanList.get(position).realmGet$contentType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // A content type without its own case falls to the default and is shown as a text row.
        switch (viewType) {
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_TEXT_VALUE: {
                View textItem = LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false);
                holder = new TextMsgHolder(textItem, context);
            }
            break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_IMAGE_VALUE: {
                View ivItem = LayoutInflater.from(context).inflate(R.layout.item_photo, parent, false);
                // The photo, video, voice, red-envelope, dynamic and time holders keep this list
                // reference and later index into it by position alone.
                holder = new PhotoHolder(ivItem, context,chatBeanList);
            }
            break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VIDEO_VALUE: {
                View videoItem = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
                holder = new VideoHolder(videoItem, context,chatBeanList);
            }
            break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_VOICE_VALUE: {
                View voiceItem = LayoutInflater.from(context).inflate(R.layout.item_voice, parent, false);
                holder = new VoiceHolder(voiceItem, context,chatBeanList);
            }
            break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_RED_ENVELOPE_VALUE: {
                View redItem = LayoutInflater.from(context).inflate(R.layout.item_red_pag, parent, false);
                holder = new RedPagHolder(redItem, context,chatBeanList);
            }
            break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_GROUP_AT_VALUE: {
                View aiteView = LayoutInflater.from(context).inflate(R.layout.item_aite, parent, false);
                // The mention holder, like the text holder, is built without the list and receives
                // it in setData instead.
                holder = new AiteHolder(aiteView, context);
            }
            break;
            case IMCommandTypes.MBIMMessageType.MESSAGE_TYPE_DYNAMIC_VALUE: {
                View dynicView = LayoutInflater.from(context).inflate(R.layout.item_dynamic, parent, false);
                holder = new DynamicHolder(context, dynicView, chatBeanList);
            }
            break;
            case MESSAGE_TYPE_TIME: {
                View timeView = LayoutInflater.from(context).inflate(R.layout.item_dynamic, parent, false);
                holder = new TimeHolder(context, timeView, chatBeanList);
            }
            break;
            default: {
                View textItem = LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false);
                holder = new TextMsgHolder(textItem, context);
            }
            break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The first matching instanceof check wins; a holder of none of these classes is left
        // unbound.
        if (holder instanceof TextMsgHolder) {
            ((TextMsgHolder) holder).setData(chatBeanList, position);
        } else if (holder instanceof VoiceHolder) {
            ((VoiceHolder) holder).setData(position);
        } else if (holder instanceof PhotoHolder) {
            ((PhotoHolder) holder).setData(position);
        } else if (holder instanceof VideoHolder) {
            ((VideoHolder) holder).setData(position);
        } else if (holder instanceof RedPagHolder) {
            ((RedPagHolder) holder).setData(position);
        } else if (holder instanceof AiteHolder) {
            ((AiteHolder) holder).setData(chatBeanList, position);
        } else if (holder instanceof DynamicHolder) {
            ((DynamicHolder) holder).setData(position);
        } else if (holder instanceof TimeHolder) {
            ((TimeHolder) holder).setData(position);
        }


    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list's size directly, with no copy in between.
        return chatBeanList.size();
    }


}
