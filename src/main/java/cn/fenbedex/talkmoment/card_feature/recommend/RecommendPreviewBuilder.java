/*
 * Builds a preview for a recommend card from its message items: a short caption, a background
 * image URL, and up to eight thumbnail URLs. buildPreview scans the items for caption text and a
 * first image, then calls collectImages for the thumbnails, whose first entry overrides the
 * background. getInstance lazily creates one shared builder with double-checked locking.
 */
package cn.fenbedex.talkmoment.card_feature.recommend;

import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.StringUtils;

public class RecommendPreviewBuilder {
    private static RecommendPreviewBuilder instance;

    public static RecommendPreviewBuilder getInstance() {
        if (instance == null) {
            synchronized (RecommendPreviewBuilder.class) {
                if (instance == null) {
                    instance = new RecommendPreviewBuilder();
                }
            }
        }

        return instance;
    }

    /**
     * Walks the items in order, taking the first source of an image item, every source of a
     * multi_image item, and a video's cover_img src when it is non-empty; other types add nothing.
     * It returns as soon as eight URLs are collected, even partway through a multi_image, so two
     * images followed by a nine-picture multi_image yield 2 + 6.
     */
    private ArrayList<String> collectImages(ArrayList<ChatItem> chatItems) {
        ArrayList<String> imageIcons = new ArrayList<>();

        for (ChatItem item : chatItems) {
            String type = item.getType();
            switch (type) {
                case "image":
                    ChatImageListModel imageListModel = new ChatImageListModel(item.getData());
                    imageIcons.add(imageListModel.getSrc(0, true));
                    break;
                case "multi_image":
                    imageListModel = new ChatImageListModel(item.getData());
                    for (int i = 0; i < imageListModel.getCount(); i++) {
                        imageIcons.add(imageListModel.getSrc(i, true));
                        if (imageIcons.size() >= 8) {
                            return imageIcons;
                        }
                    }
                    break;
                case "video":
                    JSONObject videoObject;
                    try {
                        videoObject = new JSONObject(item.getData());
                        JSONObject imgObject = videoObject.optJSONObject("cover_img");
                        if (imgObject != null) {
                            String src = imgObject.optString("src");
                            if (!StringUtils.isEmpty(src)) {
                                imageIcons.add(src);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

            if (imageIcons.size() >= 8) {
                return imageIcons;
            }
        }

        return imageIcons;
    }

    /**
     * Returns null for a card without message items; otherwise a raw list of caption String,
     * background String (possibly null) and an ArrayList of thumbnail URLs.
     */
    public ArrayList buildPreview(RecommendCard card) {
        if (card == null || card.message == null || card.message.items == null) {
            return null;
        }

        String text = "";
        String background = null;
        String tempText = "";
        boolean find = false;
        boolean findimage = false;
        // The loop ends early once both a caption and an image are found. After find is set, text,
        // video and news items stop contributing, but an image item can still set the background
        // once.
        for (ChatItem chatItem : card.message.items) {
            if (chatItem.getType().equals("text") && !find) {
                String str = chatItem.getData();
                if (TextUtils2.isJson(str)) {
                    try {
                        JSONObject jsonObject = new JSONObject(str);
                        str = new ChatCardModel(jsonObject).text;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        str = "";
                    }
                }

                // Splits on Chinese and ASCII punctuation and appends the segments to the running
                // text, adding a comma after each while the text is 4 chars or fewer. "Hi, there.
                // Ok" splits to "Hi", " there", " Ok": "Hi" becomes "Hi,", then "Hi, there" passes
                // 4 chars and sets find, and " Ok" is still appended, giving "Hi, there Ok".
                String pattern = "】|【|:|：|、|，|。|；|？|！|,|\\.|;|\\?|!|]";
                String[] ss = str.split(pattern);

                for (int i = 0; i < ss.length; i++) {
                    tempText += ss[i];
                    if (tempText.length() > 4) {
                        find = true;
                    } else {
                        tempText += ",";
                    }
                }
                if (tempText.length() > 5) {
                    find = true;
                }

            } else if (chatItem.getType().equals("image") || chatItem.getType().equals("multi_image")) {
                if (!findimage) {
                    ChatImageListModel imageListModel = new ChatImageListModel(chatItem.getData());
                    background = imageListModel.getSrc(0, true);
                    // An image's caption text is used only when no caption has been gathered yet.
                    if (StringUtils.isEmpty(tempText)) {
                        tempText = imageListModel.getTextAt(0);
                    }
                    findimage = true;
                }
            } else if (!find && "video".equals(chatItem.getType())) {
                FireworksWebViewModel webModel = JsonHelper.fromJson(FireworksWebViewModel.class, chatItem.getData());
                if (webModel != null && StringUtils.isEmpty(tempText)) {
                    tempText = webModel.getVideoTitle();
                }
            } else if (!find && "news".equals(chatItem.getType())) {
                try {
                    JSONObject json = new JSONObject(chatItem.getData());
                    tempText = json.optString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (find && findimage) {
                break;
            }
        }


        ArrayList<String> imageIcons = collectImages(card.message.items);
        // The first thumbnail replaces the background chosen in the loop; the fan group avatar in
        // detail is the fallback when both are empty.
        if (imageIcons.size() > 0) {
            background = imageIcons.get(0);
        }

        if (StringUtils.isEmpty(background)) {
            if (card.detail != null && card.detail.fansGroup != null) {
                background = card.detail.fansGroup.avatar;
            }
        }

        if (!StringUtils.isEmpty(tempText)) {
            text = tempText;
        }

        // Captions over 30 chars are cut to 30 plus "...", so 42 chars become 33.
        if (text.length() > 30) {
            text = text.substring(0, 30) + "...";
        }

        ArrayList temp = new ArrayList();
        temp.add(text);
        temp.add(background);
        temp.add(imageIcons);

        return temp;
    }
}
