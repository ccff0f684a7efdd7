/*
 * Chat list for the lab chat that replaces the base list's card registry with a fixed table
 * mapping each message type name to a numeric view type and the card class that renders it.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;

import cn.fenbedex.talkmoment.card_feature.talk.private_talk.LabChatLoader;

import java.util.ArrayList;

public class WaLabChatListView extends WaChatListView {
    public LabChatLoader chatRoomProvider;

    public WaLabChatListView(Context context, ChatListConfig config) {
        super(context, config);
    }

    @Override
    protected void initTypeArray() {
        // A new list is assigned, so exactly these 20 types are registered.
        mTotalTypes = new ArrayList<>();
        // Each entry pairs a type name with a view-type id and card class; the ids skip 11, 12 and
        // 15, so they do not match positions in this list.
        mTotalTypes.add(new ItemType("news", 0, WaNewsCard.class));
        mTotalTypes.add(new ItemType("image", 1, WaImagesCard.class));
        mTotalTypes.add(new ItemType("text", 2, WaTextCard.class));
        mTotalTypes.add(new ItemType("video", 3, WaVideoCard.class));
        mTotalTypes.add(new ItemType("audio", 4, WaAudioCard.class));
        mTotalTypes.add(new ItemType("webview", 5, WaWebViewCard.class));
        mTotalTypes.add(new ItemType("full_webview", 6, WaFullWebViewCard.class));
        mTotalTypes.add(new ItemType("time", 7, WaTimeCard.class));
        mTotalTypes.add(new ItemType("request", 8, WaRequestCard.class));
        mTotalTypes.add(new ItemType("new_line", 9, WaNewLineCard.class));
        mTotalTypes.add(new ItemType("response", 10, WaRespondCard.class));
        mTotalTypes.add(new ItemType("request_image", 13, WaRequestImageCard.class));
        mTotalTypes.add(new ItemType("multi_image", 14, WaMultiImageCard.class));
        mTotalTypes.add(new ItemType("padding", 16, WaPaddingCard.class));
        mTotalTypes.add(new ItemType("notification", 17, WaNotificationCard.class));
        mTotalTypes.add(new ItemType("request_upload_image", 18, WaUploadImagesCard.class));
        mTotalTypes.add(new ItemType("free_style", 19, WaFreeStyleCard.class));
        mTotalTypes.add(new ItemType("system", 20, WaSystemCard.class));
        mTotalTypes.add(new ItemType("image_text", 21, WaImageTextCard.class));
        mTotalTypes.add(new ItemType("withdrew", 22, WaWithdrewCard.class));

    }
}
