/*
 * Builds a vertical chat screen from a title bar, a WaLabChatListView and a ChatInputBar, and
 * routes the bar's text, image and audio callbacks into the static send helpers. Incoming changes
 * reach the list through the TalkListListener set on the talk model. A batch replaces the
 * adapter's rows and a single item appends one; both are posted as tasks through TalkUiManager and
 * then scroll to the last row. The listener counts as listening only while the view is attached.
 * Detaching unregisters it and updates the model's read time. The provider's load starts last,
 * after the listener is in place.
 */
package cn.fenbedex.talkmoment.card_feature.talk.private_talk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaPictureSelectActivity;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.ChatCallback;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.bar.ChatInputBar;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaLabChatListView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.Ack;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BaseTalkList;
import unnamed.BusListener;
import unnamed.EventCenter;
import unnamed.ItemInfo;
import unnamed.LabChatManager;
import unnamed.MediaUploader;
import unnamed.TalkListListener;
import unnamed.UiUtils;
import unnamed.UniqueCommentItem;

/**
 * Chat screen of one talk room (private type 3 or chat room type 5): title bar, the room's
 * messages, and the input bar. Messages go out on the chat socket as "message" events in the form
 * LabChatManager.parseMessages reads, and are added to the room's list once the server acknowledges
 * them.
 */
public class PrivateTalkView extends FrameLayout implements BusListener {

    /**
     * The room this view shows; the send helpers read its room id and provider from it.
     */
    public WaTalkModel talkModel;

    private TitleBar2 titleBar;
    private WaLabChatListView chatList;
    private ChatInputBar inputBar;
    /**
     * True between attach and detach, and reported to the model through the listener's
     * isListening.
     */
    private boolean listening;

    public PrivateTalkView(@NonNull Context context, WaTalkModel model) {
        super(context);
        this.talkModel = model;
        setBackgroundColor(0xFFEFF1F4);

        // The helper is created before getProvider is read below; send repeats this check because
        // it is static and can run without this view.
        if (talkModel.mModelHelper == null) {
            talkModel.initHelper();
        }

        titleBar = new TitleBar2(context);
        // The remark name is shown when it is set, otherwise the room's own name.
        titleBar.setTitle(TextUtils.isEmpty(talkModel.mRemarkName) ? talkModel.mName : talkModel.mRemarkName);
        addView(titleBar);

        chatList = new WaLabChatListView(context, null);
        BaseTalkList provider = talkModel.getProvider();
        // Only a LabChatLoader provider is handed to the list. Any other provider is still loaded
        // below and still receives sent messages, but the list gets no chatRoomProvider.
        if (provider instanceof LabChatLoader) {
            chatList.chatRoomProvider = (LabChatLoader) provider;
        }
        addView(chatList);

        inputBar = new ChatInputBar(context, 0);
        inputBar.setFrom(this);
        // The voice button records into a bar laid over this chat.
        inputBar.setVoiceContainer(this);
        inputBar.setVoiceButtonVisible(true);
        // Text from the bar arrives as a ChatMessage, and sendText drops it when it is null or
        // empty.
        inputBar.setChatBarInterface(new ChatCallback() {
            @Override
            public void onSelected(ChatMessage item) {
                sendText(item.text, talkModel);
            }

            @Override
            public boolean isEnabled() {
                return false;
            }
        });
        // The error callback doubles as the result callback: a null exception means the picked
        // image path is ready, and any error drops the image without sending.
        inputBar.setOnSendImageListener(new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception exception, String path) {
                if (exception == null) {
                    sendImageMessage(path, talkModel);
                }
            }
        });
        // Same convention as the image listener: the recorded audio card is sent only when no
        // exception comes with it.
        inputBar.setOnSendAudioListener(new ArgErrorCallback<ChatCardModel>() {
            @Override
            public void onError(Exception exception, ChatCardModel model) {
                if (exception == null) {
                    sendAudioMessage(model, talkModel);
                }
            }
        });
        addView(inputBar);

        talkModel.setTalkMessageModelChangedListener(new TalkListListener() {
            @Override
            public boolean isListening() {
                return listening;
            }

            @Override
            public void onItemsAdded(final List<UniqueCommentItem> items) {
                // The batch replaces every row instead of being appended, so it must hold all
                // messages to show. Each item is cast to WaLabChatModel, and any other type would
                // throw ClassCastException.
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        ArrayList<ChatListModel> models = new ArrayList<>();
                        for (UniqueCommentItem item : items) {
                            models.add(new ChatListModel((WaLabChatModel) item));
                        }
                        chatList.getAdapter().replaceWith(models);
                        scrollToLast();
                    }
                });
            }

            @Override
            public void onItemAdded(final UniqueCommentItem item) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        chatList.getAdapter().add(new ChatListModel((WaLabChatModel) item));
                        scrollToLast();
                    }
                });
            }
        });
        // Loading starts only after the listener is set, so a batch delivered during load already
        // finds it.
        if (provider != null) {
            provider.load();
        }
    }

    private void scrollToLast() {
        // An empty adapter has no last position, so scrollToPosition(-1) is never called.
        if (chatList.getAdapter().size() > 0) {
            chatList.scrollToPosition(chatList.getAdapter().size() - 1);
        }
    }

    public WaRecycleAdapter getAdapter() {
        return chatList.getAdapter();
    }

    /**
     * Opens the interaction record with the other user of this talk.
     */
    public void showDialog(String tacitQuestion) {
        RecommendDialog dialog = new RecommendDialog(getContext(), talkModel.getOtherUserId(), talkModel, tacitQuestion);
        TalkUiManager.getInstance().showPopup(dialog, null);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Attaching turns isListening on and subscribes to EventCenter, which delivers picked
        // pictures to onEvent.
        listening = true;
        EventCenter.getInstance().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        listening = false;
        EventCenter.getInstance().removeListener(this);
        // The model's listener is dropped along with the bus subscription, so a detached view gets
        // no more list updates.
        talkModel.removeTalkMessageChangedListener();
        talkModel.updateReadTime();
    }

    /**
     * A picture picked through the input bar: its path comes back from the picture button's pick,
     * an ItemInfo from the camera button's; it is uploaded and sent as an image message.
     */
    @Override
    public void onEvent(Object object) {
        // An ItemInfo counts only when its kind is MODE_TAKE_PHOTO, and then its text holds the
        // path. Every other event, such as an ItemInfo of another kind, leaves path null and is
        // ignored.
        String path = object instanceof String ? (String) object : null;
        if (object instanceof ItemInfo && ((ItemInfo) object).kind == WaPictureSelectActivity.MODE_TAKE_PHOTO) {
            path = ((ItemInfo) object).text;
        }
        if (path == null) {
            return;
        }
        // The local file is uploaded first, and the message carries the returned url instead of
        // the path.
        MediaUploader.getInstance().uploadImageWithResult(path, new MediaUploader.ResultCallback() {
            @Override
            public void onComplete(String url) {
                sendImageMessage(url, talkModel);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // A height spec of 0 is UNSPECIFIED, so each bar takes its own height and the list gets
        // the rest. For example, height 1920 with a 120 title and a 150 bar leaves 1650 for the
        // list.
        titleBar.measure(widthMeasureSpec, 0);
        inputBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(chatList, width, height - titleBar.getMeasuredHeight() - inputBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title is at the top, the list right under it, and the input bar pinned to the
        // bottom. With the numbers above, the list spans 120 to 1770 and the bar 1770 to 1920.
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(chatList, 0, titleBar.getMeasuredHeight());
        UiUtils.layoutAt(inputBar, 0, getMeasuredHeight() - inputBar.getMeasuredHeight());
    }

    /**
     * The static helpers need only a WaTalkModel, so they can send into a room without this view.
     */
    public static void sendText(String text, WaTalkModel talkModel) {
        if (text == null || text.isEmpty()) {
            return;
        }
        send(text, talkModel);
    }

    public static void sendImageMessage(String src, WaTalkModel talkModel) {
        if (src == null || src.isEmpty()) {
            return;
        }
        send(MessageUtils.toImageJson(src), talkModel);
    }

    public static void sendAudioMessage(ChatCardModel audio, WaTalkModel talkModel) {
        send(audio.toString(), talkModel);
    }

    /**
     * Builds an image_text card, {"type":"image_text","data":{title, sub_title, url, jump_key,
     * jump_type}}, and sends its serialized form as the data string.
     */
    public static void sendImageText(String title, String subTitle, String url, String jumpKey,
                                     String jumpType, WaTalkModel talkModel) {
        JSONObject item = new JSONObject();
        try {
            JSONObject data = new JSONObject();
            data.put("title", title);
            data.put("sub_title", subTitle);
            data.put("url", url);
            data.put("jump_key", jumpKey);
            data.put("jump_type", jumpType);
            item.put("type", "image_text");
            item.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        send(item.toString(), talkModel);
    }

    /**
     * Emits one message row to the room and shows it in the room's list once the server
     * acknowledges it with the stored message, which carries its msg_id.
     */
    private static void send(String data, WaTalkModel talkModel) {
        // A null payload or model sends nothing.
        if (data == null || talkModel == null) {
            return;
        }
        // The emitted object is {room, content:{from, data}, created_at} with the time in
        // milliseconds; for uid 42, from is "userbot_42".
        JSONObject message = new JSONObject();
        try {
            JSONObject content = new JSONObject();
            content.put("from", "userbot_" + AppSettings.getUid());
            content.put("data", data);
            message.put("room", talkModel.mRoomId);
            message.put("content", content);
            message.put("created_at", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // send may run before any view has built the helper, so it is created here the same way
        // the constructor does.
        if (talkModel.mModelHelper == null) {
            talkModel.initHelper();
        }
        // Nothing is added locally before the reply. The provider is looked up when the ack
        // arrives, and what the server returned in args[0] is parsed into the list.
        LabChatManager.getInstance().emit("message", message, new Ack() {
            @Override
            public void call(Object... args) {
                BaseTalkList provider = talkModel.getProvider();
                if (provider != null) {
                    provider.addMessages(LabChatManager.parseMessages(args[0]));
                }
            }
        });
    }
}
