/*
 * Turns selected chat messages into a shareable image. buildCardView maps each model's type string
 * to a card class, creates one card per model by reflection, stacks the cards above a
 * ShareFooterView in a vertical layout and measures it to the screen width. captureSnapshot
 * snapshots that view as built from the share manager's selection. cacheShareImage writes either a
 * given bitmap or such a snapshot to a cache file named by a hash of its key, then reports the
 * path. The Weibo handler and Tencent client are only stored here.
 */
package cn.fenbedex.talkmoment.framework.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.HashUtil;
import cn.fenbedex.corelib.core.utils.WaBitmapUtil;
import cn.fenbedex.talkmoment.PermissionManager;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaAudioCard;
import cn.fenbedex.talkmoment.chat.list.WaChatBasicCard;
import cn.fenbedex.talkmoment.chat.list.WaFullWebViewCard;
import cn.fenbedex.talkmoment.chat.list.WaImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaMultiImageCard;
import cn.fenbedex.talkmoment.chat.list.WaNewLineCard;
import cn.fenbedex.talkmoment.chat.list.WaNewsCard;
import cn.fenbedex.talkmoment.chat.list.WaNotificationCard;
import cn.fenbedex.talkmoment.chat.list.WaPaddingCard;
import cn.fenbedex.talkmoment.chat.list.WaRequestCard;
import cn.fenbedex.talkmoment.chat.list.WaRequestImageCard;
import cn.fenbedex.talkmoment.chat.list.WaRespondCard;
import cn.fenbedex.talkmoment.chat.list.WaTextCard;
import cn.fenbedex.talkmoment.chat.list.WaTimeCard;
import cn.fenbedex.talkmoment.chat.list.WaUploadImagesCard;
import cn.fenbedex.talkmoment.chat.list.WaVideoCard;
import cn.fenbedex.talkmoment.chat.list.WaWebViewCard;

import com.sina.weibo.sdk.share.WbShareHandler;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.AssetReader;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class ShareHelper {
    private Context context;
    /**
     * Keys are the strings that ChatListModel.getType() returns; a model whose type has no entry
     * here gets no card class.
     */
    private Map<String, Class> cardTypeMap;
    private WbShareHandler shareHandler;
    private Tencent tencent;

    public ShareHelper(Context context, WbShareHandler shareHandler, Tencent tencent) {
        this.context = context;
        this.shareHandler = shareHandler;
        this.tencent = tencent;

        cardTypeMap = new HashMap<>();
        registerCardTypes();
    }

    private void registerCardTypes() {
        cardTypeMap.put("news", WaNewsCard.class);
        cardTypeMap.put("image", WaImagesCard.class);
        cardTypeMap.put("text", WaTextCard.class);
        cardTypeMap.put("video", WaVideoCard.class);
        cardTypeMap.put("audio", WaAudioCard.class);
        cardTypeMap.put("webview", WaWebViewCard.class);
        cardTypeMap.put("full_webview", WaFullWebViewCard.class);
        cardTypeMap.put("time", WaTimeCard.class);
        cardTypeMap.put("request", WaRequestCard.class);
        cardTypeMap.put("new_line", WaNewLineCard.class);
        cardTypeMap.put("response", WaRespondCard.class);
        cardTypeMap.put("request_image", WaRequestImageCard.class);
        cardTypeMap.put("multi_image", WaMultiImageCard.class);
        cardTypeMap.put("padding", WaPaddingCard.class);
        cardTypeMap.put("notification", WaNotificationCard.class);
        cardTypeMap.put("request_upload_image", WaUploadImagesCard.class);
    }

    /**
     * The file name depends only on key, so an existing file is reused as is, even when a
     * different bitmap is passed. A null or recycled bitmap falls back to a fresh snapshot of the
     * current selection. The callback receives the path, not the bitmap.
     */
    public void cacheShareImage(final String key, final Bitmap bitmap, final ResultCallback<String> callback) {
        final BaseTask task = new BaseTask() {
            @Override
            public void execute() {
                final String path = AssetReader.getCacheDir() +
                        File.separator + HashUtil.hash(key) + ".jpg";
                if (new File(path).exists()) {
                    callback.onResult(path);
                } else {
                    if (bitmap == null || bitmap.isRecycled()) {
                        captureSnapshot(new ResultCallback<Bitmap>() {
                            @Override
                            public void onResult(Bitmap result) {
                                AssetReader.writeBytes(WaBitmapUtil.bitmapToBytes(result), path);
                                callback.onResult(path);
                            }
                        });
                    } else {
                        AssetReader.writeBytes(WaBitmapUtil.bitmapToBytes(bitmap), path);
                        callback.onResult(path);
                    }
                }
            }
        };

        // The task runs in both onGranted and onDenied, so the permission answer decides only when
        // the work starts, not whether it does.
        PermissionManager.getInstance().requestPermission(3, new PermissionManager.PermissionCallback() {
            @Override
            public void onGranted() {
                task.execute();
            }

            @Override
            public void onDenied() {
                task.execute();
            }
        });
    }

    /**
     * A null list makes buildCardView use the share manager's selected messages. The snapshot is
     * taken 500 ms after posting, and the bitmap is recycled as soon as the callback returns. A
     * callback must therefore finish with it synchronously, as cacheShareImage does by writing its
     * bytes.
     */
    public void captureSnapshot(final ResultCallback<Bitmap> callback) {
        final View view = buildCardView((ArrayList<ChatListModel>) null);
        view.postDelayed(new BaseTask() {
            @Override
            public void execute() {
                Bitmap bitmap = WaBitmapUtil.getSnapBitmap(view);
                callback.onResult(bitmap);
                bitmap.recycle();
            }
        }, 500);
    }

    /**
     * Each card is built through its Context constructor before its model is set, and the footer
     * is always last. Width is exactly the screen width and height is left unspecified, so the
     * vertical layout's measured height is the sum of its children.
     */
    public View buildCardView(ArrayList<ChatListModel> models) {
        if (models == null) {
            models = ShareManager.getInstance().getSelectedMessages();
        }

        LinearLayout container = new LinearLayout(context);
        container.setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        container.setOrientation(LinearLayout.VERTICAL);
        for (ChatListModel model : models) {
            Class<? extends WaChatBasicCard> clazz = cardTypeMap.get(model.getType());
            WaChatBasicCard card = createCard(clazz, context);
            card.setModel(model);
            container.addView(card);
        }
        container.addView(new ShareFooterView(context));
        container.measure(
                View.MeasureSpec.makeMeasureSpec(UiUtils.getScreenWidth(), View.MeasureSpec.EXACTLY),
                0);
        TalkUiManager.getInstance().getFeatureContainer().setHideViewContent(container);
        return container;
    }

    /**
     * getConstructor finds only a public constructor taking exactly one Context. Each listed
     * reflection failure is logged and printed, and null is returned.
     */
    private <T> T createCard(Class<T> clazz, Context context) {
        try {
            Constructor<T> constructor = clazz.getConstructor(Context.class);
            return constructor.newInstance(context);
        } catch (InvocationTargetException e) {
            Logger2.log("dev +++ exception " + e);
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            Logger2.log("dev +++ exception " + e);
            e.printStackTrace();
        } catch (InstantiationException e) {
            Logger2.log("dev +++ exception " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            Logger2.log("dev +++ exception " + e);
            e.printStackTrace();
        }
        return null;
    }
}
