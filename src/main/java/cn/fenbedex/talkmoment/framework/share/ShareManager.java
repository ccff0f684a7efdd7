/*
 * Holds the process-wide share state and turns selected chat messages into one outgoing share.
 * publishShare scans the messages for a short title, and collectShareImages gathers up to 8 image
 * URLs. The stored history row for the share id gets the new title, and everything goes to
 * ShareManager2 with a share page URL built from the id. reset and release clear the chat session,
 * observers and selection to different degrees.
 */
package cn.fenbedex.talkmoment.framework.share;

import unnamed.StringUtils;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.ChatListConfig;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;

import java.util.ArrayList;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;

public class ShareManager {

    private static ShareManager INSTANCE;

    /**
     * Creates the single instance on the first call and takes the lock only while the instance is
     * still null.
     */
    public static ShareManager getInstance() {
        if (INSTANCE == null) {
            synchronized (ShareManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new ShareManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Clears the selected list in place. The field holds the very list last given to
     * setSelectedMessages, so the caller's list is emptied too.
     */
    public void reset() {
        mAdapter = null;
        mSelectedMessages.clear();
        mObservers.clear();
    }

    private ArrayList<Observer> mObservers = new ArrayList<>();

    private ShareManager() {

    }


    public void refreshChat() {
        if (mChatSession == null)
            return;
        mChatSession.refresh(2, null);
    }

    private WaRecycleAdapter mAdapter;
    private ChatListConfig mChatSession;

    /**
     * Text messages append to the title until it is found. Image captions, video titles and news
     * titles fill it only while it is still empty. Only the first image message is read, and the
     * loop stops once both a text title and an image are found.
     */
    public void publishShare(Long shareId, ArrayList<ChatListModel> selectedMessages) {
        String textContent = "这是一段有趣的机器人对话";
        String imageContent = "";
        String imageUrl = null;
        boolean isTextFound = false;
        boolean isImageFound = false;

        for (ChatListModel model : selectedMessages) {
            if (model.getType().equals("text") && !isTextFound) {
                String content = model.getData();
                // 兼容富文本，从card模型中提取text内容
                if (TextUtils2.isJson(content)) {
                    try {
                        JSONObject json = new JSONObject(content);
                        content = new ChatCardModel(json).text;

                    } catch (JSONException e) {
                        e.printStackTrace();
                        content = "";
                    }
                }

                // Splits on Chinese and ASCII punctuation and brackets, then appends the pieces,
                // adding a comma while the title is 4 characters or shorter. For example, "嗨！你好"
                // gives "嗨," and then "嗨,你好," (5 characters). That is not above 5, so isTextFound
                // stays false and the next text message keeps appending.
                String arr[] = content.split("】|【|:|：|、|，|。|；|？|！|,|\\.|;|\\?|!|]");
                for (int i = 0; i < arr.length; i++) {
                    imageContent += arr[i];
                    if (imageContent.length() > 4) {
                        isTextFound = true;
                    } else {
                        imageContent += ",";
                    }
                }

                if (imageContent.length() > 5) {
                    isTextFound = true;
                }

            } else if (model.getType().equals("image")
                    || model.getType().equals("multi_image")) {
                if (isImageFound)
                    continue;

                // The first source becomes the fallback cover, and the first text becomes the
                // title only if nothing is there yet.
                ChatImageListModel c = new ChatImageListModel(model.getData());
                imageUrl = c.getSrc(0, true);
                if (StringUtils.isEmpty(imageContent))
                    imageContent = c.getTextAt(0);
                isImageFound = true;

            } else if (!isTextFound && "video".equals(model.getType())) {
                FireworksWebViewModel m = JsonHelper.fromJson(FireworksWebViewModel.class, model.getData());
                if (m != null && StringUtils.isEmpty(imageContent))
                    imageContent = m.getVideoTitle();
            } else if (!isTextFound && "news".equals(model.getType())) {
                try {
                    if (StringUtils.isEmpty(imageContent))
                        imageContent = new JSONObject(model.getData()).optString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (isTextFound && isImageFound)
                break;
        }

        ArrayList<String> imageUrls = collectShareImages(selectedMessages);

        // Prefers the first collected image and falls back to the loop's image URL only when the
        // list is empty.
        String finalImageUrl = imageUrls.size() > 0 ? imageUrls.get(0) : imageUrl;

        if (StringUtils.isEmpty(imageContent)) {
            imageContent = textContent;
        }

        // Keeps 20 characters and adds "...", so a 25-character title becomes 23 characters.
        if (imageContent.length() > 20) {
            imageContent = imageContent.substring(0, 20) + "...";
        }

        final String shareTitle = imageContent;

        // Writes the title onto the stored history row for this share id. If no row matches, data
        // is null and nothing is saved. The share call below does not depend on this update.
        WaShareHistoryModel.queryByDialogId(shareId, new ResultCallback<WaShareHistoryModel>() {
            @Override
            public void onResult(WaShareHistoryModel data) {
                if (data != null) {
                    data.mTitle = shareTitle;
                    WaShareHistoryModel.update(data);
                }
            }
        });

        String shareContent = "https://chatclips.example/share/?id=" + shareId;

        ShareManager2.getInstance().shareWithDefaultCallback(imageContent, shareContent, null, finalImageUrl, imageUrls);
    }

    /**
     * Adds one source per image message, every source of a multi_image message, and a non-empty
     * cover_img src per video. Other types add nothing. The cap is checked after each multi_image
     * add and after each message, so the list never passes 8. For example, two multi_image
     * messages of 4 images each return at the eighth add, and later messages are never read.
     */
    private ArrayList<String> collectShareImages(ArrayList<ChatListModel> selectedMessages) {
        ArrayList<String> shareImages = new ArrayList<>();
        // 提取所有的图片（最多8个）
        for (ChatListModel model : selectedMessages) {
            switch (model.getType()) {
                case "image": {
                    ChatImageListModel c = new ChatImageListModel(model.getData());
                    shareImages.add(c.getSrc(0, true));
                    break;
                }
                case "multi_image": {
                    ChatImageListModel c = new ChatImageListModel(model.getData());
                    for (int i = 0; i < c.getCount(); i++) {
                        shareImages.add(c.getSrc(i, true));
                        if (shareImages.size() >= 8)
                            return shareImages;
                    }
                    break;
                }
                case "video": {
                    try {
                        JSONObject json = new JSONObject(model.getData());
                        JSONObject cover = json.optJSONObject("cover_img");
                        if (cover != null) {
                            String src = cover.optString("src");
                            if (!StringUtils.isEmpty(src))
                                shareImages.add(src);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                default:
                    break;
            }

            if (shareImages.size() >= 8)
                return shareImages;
        }
        return shareImages;
    }

    private ArrayList<ChatListModel> mSelectedMessages = new ArrayList<>();

    public boolean isLoaded() {
        if (mChatSession == null)
            return false;
        return mChatSession.loaded;
    }

    /**
     * Unlike reset, this keeps the adapter and the selection. It detaches every observer from the
     * chat session and drops the session, after which refreshChat does nothing and isLoaded is
     * false.
     */
    public void release() {
        if (mObservers != null) {
            mObservers.clear();
        }

        if (mChatSession == null)
            return;

        mChatSession.deleteObservers();
        mChatSession = null;
    }

    public ArrayList<ChatListModel> getSelectedMessages() {
        return mSelectedMessages;
    }

    /**
     * Keeps the caller's list itself rather than a copy.
     */
    public void setSelectedMessages(ArrayList<ChatListModel> selectedMessages) {
        this.mSelectedMessages = selectedMessages;
    }
}
