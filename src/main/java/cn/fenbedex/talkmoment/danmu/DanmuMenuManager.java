/*
 * Places danmu over a feed card and talks to the danmu backend. findPositions turns a tap point on
 * the card into candidate anchors, and findAnchorPoint maps a stored anchor back to a point in the
 * current layout. showDanmu copies each danmu's anchors into resolvedPositions; scheduleDanmu then
 * takes one danmu at a time, resolves its next anchor, lays a DanmuView over the card and reposts
 * itself after a delay. The callbacks map holds the pending step per card so that cancelDanmu can
 * stop the chain. The network methods post, delete and unlock danmu and fetch the menu, while
 * appendCornerPosition and parseStyle convert the packed bubble code to and from a base style plus
 * a corner.
 */
package cn.fenbedex.talkmoment.danmu;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.group.CommentListView;
import cn.fenbedex.talkmoment.group.GroupCombinationView;
import cn.fenbedex.talkmoment.group.GroupPostCard;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.GroupSettings;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class DanmuMenuManager {

    /**
     * Holds the one step currently scheduled for each card. A new step replaces the entry, and a
     * step removes itself only while it is still the current one, so a stale step cannot drop a
     * newer entry.
     */
    private HashMap<WaGroupStreamCombinationCard, BaseTask> callbacks = new HashMap<>();

    public void showDanmu(final WaGroupStreamCombinationCard card, ArrayList<DanmuData> models) {
        // Nothing is shown or scheduled while danmu are switched off in group settings.
        if (!GroupSettings.getInstance().isDanmuOn()) return;

        // Also keeps the 2000 / size step below from dividing by zero.
        if (models.size() <= 0) return;
        // True only when the card has a list group and the viewer owns it; the value is passed to
        // every DanmuView built for this batch.
        boolean info = card.getStreamListBridge().listGroup != null ? FansGroupManager.getInstance().isSelfOwner(card.getStreamListBridge().listGroup) : false;
        for(int i = 0; i < models.size(); ++i){
            DanmuData danmuData = models.get(i);
            // Refilling from positions makes each showing start again from the first stored
            // anchor, since scheduleDanmu removes anchors from resolvedPositions as it tries them.
            danmuData.resolvedPositions.clear();
            for (int j = 0; j < danmuData.positions.size(); ++j) {
                danmuData.resolvedPositions.add(danmuData.positions.get(j));
            }
        }
        final boolean isFansGroup = info;

        // Delay between two danmu, in ms
        final int count = Math.max(Math.min(2000 / models.size(), 500), 200);
        // Spreads the batch over about 2000 ms, clamped to 200–500 ms per step. For example, 3
        // danmu give 666, lowered to 500, and 20 danmu give 100, raised to 200. The models list
        // itself is consumed by scheduleDanmu.
        scheduleDanmu(card, models, isFansGroup, count);
    }

    /**
     * Removes the head of list, which is the caller's list, and tries that danmu's next anchor.
     * Every call that finds a non-empty list posts a callback that repeats the step, so the chain
     * ends only when the list runs empty or cancelDanmu removes the pending step.
     */
    private void scheduleDanmu(final WaGroupStreamCombinationCard card, final ArrayList<DanmuData> list, final boolean isFansGroup, final int interval) {
        if (list.size() <= 0) return;
        final DanmuData danmuData = list.remove(0);
        final ArrayList<DanmuPosition> available = danmuData.resolvedPositions;
        final BaseTask callback = new BaseTask() {
            @Override
            public void execute() {
                // The card may already hold a newer step, so the entry is removed only if it still
                // points to this task.
                if (callbacks.get(card) == this) callbacks.remove(card);
                scheduleDanmu(card, list, isFansGroup, interval);
            }
        };

        // Registered before anything is posted, so cancelDanmu can find the step from this point
        // on.
        callbacks.put(card, callback);
        // Once every anchor of this danmu has failed, it is not re-added to list; it is dropped,
        // and the chain resumes after 500 ms.
        if (available.size() <= 0) {
            TalkUiManager.getInstance().postDelayed(callback, 500);
            return;
        }

        // Each attempt consumes one anchor. If it cannot be resolved, the danmu goes to the tail
        // of list, and its next turn tries the following anchor.
        Point resolved = findAnchorPoint(card, danmuData.resolvedPositions.remove(0));
        if (resolved != null) {
            DanmuView danmuView = new DanmuView(card.getContext(), isFansGroup);
            danmuView.setModel(danmuData);
            // Measuring with zero specs (UNSPECIFIED) gives the view's natural size, which the
            // clamps below need.
            danmuView.measure(0, 0);
            // x keeps a 4 dp margin from both card edges. y centers the view on the anchor and
            // keeps it inside the card: for example, anchor y 10 with a view height of 40 gives 10
            // - 20 = -10, which is raised to 0.
            UiUtils.layoutAt(danmuView,
                    Math.min(Math.max(resolved.x, UiUtils.dpToPxRounded(4)), card.getMeasuredWidth() - danmuView.getMeasuredWidth() - UiUtils.dpToPxRounded(4)),
                    Math.min(Math.max(resolved.y - danmuView.getMeasuredHeight() / 2, 0), card.getMeasuredHeight() - danmuView.getMeasuredHeight()));
            card.addDanmuView(danmuView);
            danmuView.show();
        }
        else {
            // No anchor found yet: retry this danmu later with its next position
            list.add(danmuData);
        }
        // The next step follows after interval ms whether or not this danmu was shown.
        TalkUiManager.getInstance().postDelayed(callback, interval);
    }

    /**
     * Removing the map entry and cancelling the posted task stops the chain; a null card, or one
     * with no pending step, does nothing.
     */
    public void cancelDanmu(final WaGroupStreamCombinationCard card) {
        if (card == null) return;
        BaseTask runnable = callbacks.remove(card);
        if (runnable != null) {
            TalkUiManager.getInstance().cancel(runnable);
        }
    }

    private static DanmuMenuManager instance;

    /**
     * Lazily creates the shared instance on first use; the private constructor leaves this as the
     * only way to get one.
     */
    public static DanmuMenuManager getInstance() {
        if (instance == null) {
            instance = new DanmuMenuManager();
        }

        return instance;
    }

    private DanmuMenuManager() {
    }

    private JSONObject menuJson;

    /**
     * Resolves a stored anchor against the card's current layout and returns a point in card
     * pixels. Returns null when the anchor's view is missing, the text or image no longer matches,
     * or the anchor name is none of those handled.
     */
    private Point findAnchorPoint(final WaGroupStreamCombinationCard card, DanmuPosition danmuPosition) {
        final String anchor = danmuPosition.anchor;
        final ArrayList<WaBaseRecycleItem> items = card.getItems();
        int contentMinY = minItemTop(card, items);
        int contentMaxY = maxItemBottom(card, items);
        ArrayList<TextView> textViews = DanmuUtils.findTextViews(card);
        ArrayList<ImageView> imageViews = DanmuUtils.findImageViews(card);
        if (anchor.equals("Card")) {
            Point p = new Point();
            // Card anchor: the ratios scale the whole card, so xRatio 0.5 on a card 1080 px wide
            // gives x 540.
            p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
            p.y =(int)(card.getMeasuredHeight() * danmuPosition.yRatio);
            return p;
        }else
        if (anchor.equals("Header")) {
            Point p = new Point();
            p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
            // Header anchor: y is a fraction of the top 52 dp band, the same band findPositions
            // measures against.
            p.y = (int)(UiUtils.dpToPxRounded(52) * danmuPosition.yRatio);
            return p;
        }
        else
        if (anchor.equals("Creator")) {
            ArrayList<View> cards = DanmuUtils.findAllViews(card, GroupPostCard.class);
            if (cards.size() > 0) {
                GroupPostCard postCard = (GroupPostCard)cards.get(0);
                float minCreatorY = UiUtils.dpToPxRounded(52);
                // Creator anchor: yRatio spans the post card's height minus the 52 dp band, offset
                // by that band. For example, with a 150 px band and a 600 px post card, yRatio 0.5
                // gives 450 * 0.5 + 150 = 375.
                float maxCreatorY = postCard.getMeasuredHeight() - minCreatorY;
                Point p = new Point();
                p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
                p.y = (int)(maxCreatorY * danmuPosition.yRatio + minCreatorY);
                return p;
            }
        } else
        if (anchor.equals("Content")) {
            Point p = new Point();
            p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
            // Content anchor: y lies between the top of the highest item and the bottom of the
            // lowest item.
            p.y = (int)(contentMinY + (contentMaxY - contentMinY) * danmuPosition.yRatio);
            return p;
        } else if (anchor.equals("Discuss")) {
            ArrayList<View> discussLayouts = DanmuUtils.findViewsByClasses(card, new Class[]{CommentListView.class});
            if (discussLayouts.size() > 0) {
                int discussMinY = minTopOf(card, discussLayouts);
                int discussMaxY = maxBottomOf(card, discussLayouts);
                Point p = new Point();
                p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
                p.y = (int)(discussMinY + (discussMaxY - discussMinY) * danmuPosition.yRatio);
                return p;
            }
        } else if (anchor.equals("ActionBar")) {
            ArrayList<View> actionBars = DanmuUtils.findAllViews(card, GroupCombinationView.ActionBar.class);
            if (actionBars.size() > 0) {
                GroupCombinationView.ActionBar actionBar = (GroupCombinationView.ActionBar) actionBars.get(0);
                // ActionBar anchor: y starts at the bar's top in card coordinates and adds the
                // ratio times the bar's height.
                float parentTop = DanmuUtils.getLocationInAncestor(card, actionBar).y;
                Point p = new Point();
                p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
                p.y = (int)(parentTop + (actionBar.getBottom() - actionBar.getTop()) * danmuPosition.yRatio);
                return p;
            }
            actionBars = DanmuUtils.findAllViews(card, GroupCombinationView.ActionBar.class);
            if (actionBars.size() > 0) {
                GroupCombinationView.ActionBar actionBar = (GroupCombinationView.ActionBar) actionBars.get(0);
                float parentTop = DanmuUtils.getLocationInAncestor(card, actionBar).y;
                Point p = new Point();
                p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
                p.y = (int)(parentTop + (actionBar.getBottom() - actionBar.getTop()) * danmuPosition.yRatio);
                return p;
            }
        } else if (anchor.equals("Space")) {
            Point p = new Point();
            p.x = (int)(card.getMeasuredWidth() * danmuPosition.xRatio);
            // Space anchor: this is the bottom 8 dp strip of the card, where yRatio 0 is the
            // strip's top and 1 is the card's bottom.
            p.y = (int)(card.getMeasuredHeight() - UiUtils.dpToPxRounded(8) + UiUtils.dpToPxRounded(8) * danmuPosition.yRatio);
            return p;
        }else
        if (anchor.equals("Text")) {
            // Text anchor: a TextView is looked up by the stored frame and frameIndex. The point
            // adds the fragment's position inside it, the view's offset in the card, and the
            // stored dp offset converted to pixels.
            TextView text = DanmuUtils.findTextViewByCount(textViews, danmuPosition.frame, danmuPosition.frameIndex);
            if (text == null) return null;
            Point point = DanmuUtils.getTextPosition(text, danmuPosition.frame);
            if (point != null) {
                Point location = DanmuUtils.getLocationInAncestor(card, text);
                Point p = new Point();
                p.x = point.x + location.x + UiUtils.dpToPxRounded(danmuPosition.x);
                p.y = point.y + location.y + UiUtils.dpToPxRounded(danmuPosition.y);
                return p;
            }
        } else if (anchor.equals("Image")) {
            // Image anchor: the first ImageView whose image_src tag equals the stored src wins.
            for (int i = 0; i < imageViews.size(); ++i) {
                ImageView imageView = imageViews.get(i);
                Point p = matchImagePoint(imageView, danmuPosition);
                if (p != null) {
                    Point location = DanmuUtils.getLocationInAncestor(card, imageView);
                    Point p2 = new Point();
                    p2.x = p.x + location.x;
                    p2.y = p.y + location.y;
                    return p2;
                }
            }
        }

        return null;
    }

    /**
     * Returns the ratios scaled to imageView's measured size when its image_src tag equals the
     * position's src. Returns null when the tag is absent or differs.
     */
    private Point matchImagePoint(ImageView imageView, DanmuPosition danmuPosition) {
        String src = danmuPosition.src;
        Object tag = imageView.getTag(R.id.image_src);
        if (tag == null) return null;
        if (tag.equals(src)) {
            Point p = new Point();
            p.x = (int)(imageView.getMeasuredWidth() * danmuPosition.xRatio);
            p.y = (int)(imageView.getMeasuredHeight() * danmuPosition.yRatio);
            return p;
        }

        return null;
    }


    /**
     * Records a tap at (x, y) in card pixels as each anchor it falls in. Every later match is
     * inserted at index 0, so the Card fallback stays last and the front holds the last match: a
     * hit Image or Text view, else Space, Discuss, ActionBar, Content, then Header or Creator.
     */
    public ArrayList<DanmuPosition> findPositions(final WaGroupStreamCombinationCard card, float x, float y) {
        ArrayList<DanmuPosition> positions = new ArrayList<>();
        DanmuPosition container = new DanmuPosition();
        container.anchor = "Card";
        container.xRatio = x / card.getMeasuredWidth();
        container.yRatio = (y) / card.getMeasuredHeight();
        positions.add(container);
        DanmuPosition danmuPosition = new DanmuPosition();

        final ArrayList<WaBaseRecycleItem> items = card.getItems();
        // A card without items yields only the Card anchor.
        if (items.size() == 0) return positions;
        int contentMinY = minItemTop(card, items);
        int contentMaxY = maxItemBottom(card, items);
        ArrayList<View> creatorLayouts = DanmuUtils.findAllViews(card, GroupPostCard.class);
        if (creatorLayouts.size() > 0) {
            GroupPostCard creatorLayout = (GroupPostCard)creatorLayouts.get(0);
            // Header and Creator apply only above the post card's bottom. The 52 dp band is
            // Header; below it is Creator, with y measured from the band's bottom. For example,
            // with a 150 px band, a post card 600 px tall and a tap at y 375, yRatio is 225 / 450
            // = 0.5.
            if (y < creatorLayout.getBottom()) {
                int minCreatorY = UiUtils.dpToPxRounded(52);
                if (y < minCreatorY) {
                    danmuPosition.anchor = "Header";
                    danmuPosition.xRatio = x / card.getMeasuredWidth();
                    danmuPosition.yRatio = (y) / minCreatorY;
                    positions.add(0, danmuPosition);
                } else{
                    danmuPosition.anchor = "Creator";
                    danmuPosition.xRatio = x / card.getMeasuredWidth();
                    danmuPosition.yRatio = (y - minCreatorY) / (creatorLayout.getMeasuredHeight() - minCreatorY);
                    positions.add(0, danmuPosition);
                }
            }
        }
        if (contentMinY < y && y < contentMaxY) {
            // A fresh object is needed because danmuPosition may already be in the list.
            danmuPosition = new DanmuPosition();
            danmuPosition.anchor = "Content";
            // Content xRatio is measured against the first item's left edge and width; yRatio
            // spans from the highest item top to the lowest item bottom.
            danmuPosition.xRatio = (x - items.get(0).getLeft()) / items.get(0).getMeasuredWidth();
            danmuPosition.yRatio = (y - contentMinY) / (contentMaxY - contentMinY);
            positions.add(0, danmuPosition);
        }
        ArrayList<View> actionBars = DanmuUtils.findAllViews(card, GroupCombinationView.ActionBar.class);
        if (actionBars.size() > 0) {
            GroupCombinationView.ActionBar actionBar = (GroupCombinationView.ActionBar) actionBars.get(0);
            Point parentTop = DanmuUtils.getLocationInAncestor(card, actionBar);
            // The tap must lie strictly inside the bar's vertical extent in card coordinates;
            // yRatio is 0 at the bar's top.
            if (y > parentTop.y && y < parentTop.y + actionBar.getBottom() - actionBar.getTop()) {
                danmuPosition = new DanmuPosition();
                danmuPosition.anchor = "ActionBar";
                danmuPosition.xRatio = x / card.getMeasuredWidth();
                danmuPosition.yRatio = (y - parentTop.y) / (actionBar.getBottom() - actionBar.getTop());
                positions.add(0, danmuPosition);
            }
        }
        actionBars = DanmuUtils.findAllViews(card, GroupCombinationView.ActionBar.class);
        if (actionBars.size() > 0) {
            GroupCombinationView.ActionBar actionBar = (GroupCombinationView.ActionBar) actionBars.get(0);
            Point parentTop = DanmuUtils.getLocationInAncestor(card, actionBar);
            if (y > parentTop.y && y < parentTop.y + actionBar.getBottom() - actionBar.getTop()) {
                danmuPosition.anchor = "ActionBar";
                danmuPosition.xRatio = x / card.getMeasuredWidth();
                danmuPosition.yRatio = (y - parentTop.y) / (actionBar.getBottom() - actionBar.getTop());
                positions.set(0, danmuPosition);
            }
        }

        ArrayList<View> discussLayouts = DanmuUtils.findViewsByClasses(card, new Class[]{CommentListView.class});
        if (discussLayouts.size() > 0) {
            int minDiscussY = minTopOf(card, discussLayouts);
            int maxDiscussY = maxBottomOf(card, discussLayouts);
            // Discuss spans from the highest CommentListView top to the lowest bottom, and the tap
            // must lie strictly between them.
            if (minDiscussY < y && y < maxDiscussY) {
                danmuPosition = new DanmuPosition();
                danmuPosition.anchor = "Discuss";
                danmuPosition.xRatio = x / card.getMeasuredWidth();
                danmuPosition.yRatio = (y - minDiscussY) / (maxDiscussY - minDiscussY);
                positions.add(0, danmuPosition);
            }
        }

        // Space matches taps in the bottom 8 dp of the card. For example, if 8 dp is 24 px on a
        // 900 px card, y 894 gives (894 - 876) / 24 = 0.75.
        if (y < card.getMeasuredHeight() &&y > card.getMeasuredHeight() - UiUtils.dpToPxRounded(8)) {
            danmuPosition = new DanmuPosition();
            danmuPosition.anchor = "Space";
            danmuPosition.xRatio = x / card.getMeasuredWidth();
            danmuPosition.yRatio = (y - (card.getMeasuredHeight() - UiUtils.dpToPxRounded(8))) / UiUtils.dpToPxRounded(8);
            positions.add(0, danmuPosition);
        }

        // Only the first hit is used, and only if it is an ImageView or a TextView. The hit's left
        // and top are used as the tap's offset inside that view.
        ArrayList<DanmuBounds> viewAtLocationList = DanmuUtils.findHitsAt(card, (int)x, (int)y, new Class[]{ImageView.class, TextView.class});
        if (viewAtLocationList.size() == 0) return positions;
        DanmuBounds danmuBounds = viewAtLocationList.get(0);
        View clickedView = danmuBounds.view;


        ArrayList<TextView> textViews = DanmuUtils.findTextViews(card);
        DanmuPosition hitPosition = new DanmuPosition();
        if (clickedView instanceof ImageView) {
            ImageView imageView = (ImageView) clickedView;
            // An image without a String image_src tag adds no entry, because findAnchorPoint
            // matches images only by that tag.
            if (imageView.getTag(R.id.image_src) instanceof String) {
                hitPosition.anchor = "Image";
                hitPosition.src = (String)imageView.getTag(R.id.image_src);
                hitPosition.xRatio = (float)danmuBounds.left / clickedView.getMeasuredWidth();
                hitPosition.yRatio = (float)danmuBounds.top / clickedView.getMeasuredHeight();
                positions.add(0, hitPosition);
            }
        }else
        if (clickedView instanceof TextView) {
            TextView textView = (TextView) clickedView;
            // Text anchor: stores the fragment under the tap (with x taken past the left padding),
            // which occurrence of that fragment among the card's TextViews this is, and the tap's
            // offset from the fragment in dp, which findAnchorPoint converts back with
            // dpToPxRounded.
            String frame = DanmuUtils.getTextContextAt(textView, danmuBounds.left - textView.getPaddingLeft(), danmuBounds.top);
            hitPosition.anchor = "Text";
            hitPosition.frame = frame;
            hitPosition.frameIndex = DanmuUtils.getOccurrenceIndex(textView, textViews, frame);
            Point point = DanmuUtils.getTextPosition(textView, frame);
            // If the fragment's position cannot be found, no Text entry is added.
            if (point != null) {
                hitPosition.x = UiUtils.pxToDp(danmuBounds.left - point.x);
                hitPosition.y = UiUtils.pxToDp(danmuBounds.top - point.y);
                positions.add(0, hitPosition);
            }
        }

        return positions;
    }

    /**
     * Smallest top of the views in parent coordinates; an empty list gives 100000.
     */
    private int minTopOf(View parent, ArrayList<View> views) {
        int min = 100000;
        for (int i = 0; i < views.size(); ++i) {
            View view = views.get(i);
            Point location = DanmuUtils.getLocationInAncestor(parent, view);
            if (location.y < min) {
                min = location.y;
            }
        }

        return min;
    }

    /**
     * Largest bottom of the views in parent coordinates; an empty list gives 0.
     */
    private int maxBottomOf(View parent, ArrayList<View> views) {
        int max = 0;
        for (int i = 0; i < views.size(); ++i) {
            View view = views.get(i);
            Point location = DanmuUtils.getLocationInAncestor(parent, view);
            if (location.y + view.getMeasuredHeight() > max) {
                max = location.y + view.getMeasuredHeight();
            }
        }

        return max;
    }

    /**
     * Top of the highest item in parent coordinates; an empty list gives 100000.
     */
    private int minItemTop(View parent, ArrayList<WaBaseRecycleItem> items) {
        int min = 100000;
        for (int i = 0; i < items.size(); ++i) {
            WaBaseRecycleItem item = items.get(i);
            Point location = DanmuUtils.getLocationInAncestor(parent, item);
            if (location.y < min) {
                min = location.y;
            }
        }

        return min;
    }

    /**
     * Bottom of the lowest item in parent coordinates; an empty list gives 0.
     */
    private int maxItemBottom(View parent, ArrayList<WaBaseRecycleItem> items) {
        int max = 0;
        for (int i = 0; i < items.size(); ++i) {
            WaBaseRecycleItem item = items.get(i);
            Point location = DanmuUtils.getLocationInAncestor(parent, item);
            if (location.y + item.getMeasuredHeight() > max) {
                max = location.y + item.getMeasuredHeight();
            }
        }

        return max;
    }

    /**
     * Asks the server to unlock a menu item, with progress shown until the reply arrives. A
     * nonzero bubble style is packed with a corner, so it is reduced to the base style first:
     * packed 7 gives (7 - 1) / 4 + 1 = 2, the same formula appendCornerPosition uses.
     */
    public void unlockMenuItem(String type, int style, final Context context, final ErrorCallback callback) {
        TalkUiManager.getInstance().showProgress();
        if ("bubble".equals(type) && style != 0) {
            style -= 1;
            style = style / 4 + 1;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("uid", AppSettings.getUid());
            jsonObject.put("type", type);
            // The style is sent as a string.
            jsonObject.put("style", "" + style);
            String serverUrl =  "https://backend.example/group/danmu/menu/item/unlock";
            ApiClient.postNoRetry(serverUrl, jsonObject.toString(), new ApiClient.ResultCallback(){

                @Override
                public void onResult(Exception err, String result) {
                    try {
                        if (err == null && result != null) {
                            JSONObject rootObj = new JSONObject(result);
                            JSONObject resultContext = rootObj.optJSONObject("result");
                            String size = ClickGuard.getErrorMessage(resultContext);
                            // A non-empty server error message is shown as a toast, and the
                            // callback is not called; otherwise the callback gets a null error.
                            if (!StringUtils.isEmpty(size)) {
                                TalkUiManager.getInstance().showRedToast(size);
                            }else {
                                callback.onError(null);
                            }
                        }else {
                            // Otherwise err is passed to the callback as it is.
                            callback.onError(err);
                        }
                    }catch (Exception e) {
                        callback.onError(e);
                    }
                    // Progress is hidden after every reply, whichever branch ran, including parse
                    // failures.
                    TalkUiManager.getInstance().hideProgress();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Caches the result object in menuJson. When the response does not parse, the callback gets
     * the error and null.
     */
    public void fetchMenu(final ArgErrorCallback<JSONObject> callback) {
        String serverUrl =  "https://backend.example/group/danmu/menu/get?version=02&uid=" + AppSettings.getUid();
        ApiClient.get(serverUrl, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception err, String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    menuJson = rootObj.optJSONObject("result");
                    callback.onError(null, menuJson);
                }catch (Exception e) {
                    // When both exist, the request error is reported rather than the parse
                    // exception.
                    callback.onError(err != null ? err : e, null);
                }
            }
        });
    }

    /**
     * A non-empty err_msg is shown as a toast and skips the callback. A failed request, or a response
     * that fails to parse or has no result, skips it too.
     */
    public void deleteDanmu(DanmuData danmuData, final ErrorCallback callback) {
        // Deletes by the danmu's server id, sent as did.
        String serverUrl =  "https://backend.example/group/danmu/del?uid=" + AppSettings.getUid() + "&" +
                "did=" + danmuData.id;
        ApiClient.get(serverUrl, new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception err, String result) {
                try {
                    JSONObject rootObj = new JSONObject(result);
                    JSONObject resultObj = rootObj.optJSONObject("result");
                    JSONObject jsonObject = resultObj.optJSONObject("error");
                    if (jsonObject != null) {
                        String errMsg = jsonObject.optString("err_msg");
                        if (errMsg != null && !errMsg.isEmpty()) {
                            TalkUiManager.getInstance().showRedToast(errMsg);
                            return;
                        }
                    }
                    callback.onError(null);
                }catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds the request from a copy because appendCornerPosition rewrites bubble to its base
     * style, so the caller's danmuData keeps the packed code. The copy shares the positions list,
     * which is only read here.
     */
    public void postDanmu(DanmuData danmuData, final ErrorCallback callback) {
        try {
            DanmuData newDanmuData = danmuData.copy();
            JSONArray explicits = new JSONArray();
            for(int i = 0; i < newDanmuData.positions.size(); ++i) {
                DanmuPosition p = newDanmuData.positions.get(i);
                // Each stored anchor becomes one JSON entry; the corner entry, if there is one, is
                // appended after all of them.
                explicits.put(p.toJson());
            }
            appendCornerPosition(newDanmuData, explicits);
            JSONObject object = new JSONObject();
            object.put("uid", AppSettings.getUid());
            object.put("lego_id", newDanmuData.legoId);
            object.put("text", newDanmuData.text);
            // The style codes are sent as strings.
            object.put("foreground", "" + newDanmuData.foreground);
            object.put("background", "" + newDanmuData.background);
            object.put("bubble", "" + newDanmuData.bubble);
            object.put("animation", "" + newDanmuData.animation);
            object.put("positions", explicits);
            String serverUrl =  "https://backend.example/group/danmu/post?version=02";
            ApiClient.postNoRetry(serverUrl, object.toString(), new ApiClient.ResultCallback(){

                @Override
                public void onResult(Exception err, String result) {
                    // The callback receives the request error, an error for a failed reply, or null on success.
                    if (err == null && !ClickGuard.isSuccess(result)) {
                        err = new Exception("danmu post failed");
                    }
                    callback.onError(err);
                }
            });
        }catch (Exception e) {
            e.printStackTrace();
            // If building the request fails, a toast is shown and the callback is never called.
            TalkUiManager.getInstance().showRedToast("emmm，似乎遇到了一些问题");
        }
    }

    // Bubble style packs a base style and one of four corners; the corner is sent as an extra position
    public void appendCornerPosition(DanmuData danmuData, JSONArray positions) {
        int baseStyle;
        if (danmuData.bubble == 0) {
            baseStyle = 0;
        }else {
            // For example, bubble 7 gives base (7 - 1) / 4 + 1 = 2 and corner (7 - 1) % 4 = 2,
            // which is rb. Bubble 0 means no bubble and adds no corner entry.
            baseStyle = (danmuData.bubble - 1) / 4 + 1;
            JSONObject occupiedJson = new JSONObject();
            try {
                occupiedJson.put("anchor", "corner");
                occupiedJson.put("x", 0);
                occupiedJson.put("y", 0);
                occupiedJson.put("x_ratio", 0);
                occupiedJson.put("y_ratio", 0);
                switch ((danmuData.bubble - 1) % 4) {
                    case 0:
                        occupiedJson.put("extras", "lb");
                        break;
                    case 1:
                        occupiedJson.put("extras", "lt");
                        break;
                    case 2:
                        occupiedJson.put("extras", "rb");
                        break;
                    case 3:
                        occupiedJson.put("extras", "rt");
                        break;
                }
                positions.put(occupiedJson);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Overwrites danmuData.bubble with the base style, which is why postDanmu passes a copy.
        danmuData.bubble = baseStyle;
    }

    /**
     * Inverse of appendCornerPosition. It expects bubble to hold the base style and expands it
     * using the corner in explicitJson's extras: base 2 with rb gives (2 - 1) * 4 + 3 = 7. A
     * missing or unknown corner falls back to lb.
     */
    public static void parseStyle(DanmuData danmuData, JSONObject explicitJson) {
        String cornerDirection = explicitJson.optString("extras");
        if (danmuData.bubble == 0) {
            danmuData.bubble = 0;
        } else {
            switch (cornerDirection) {
                case "lb":
                    danmuData.bubble = (danmuData.bubble - 1) * 4 + 1;
                    break;
                case "lt":
                    danmuData.bubble = (danmuData.bubble - 1) * 4 + 2;
                    break;
                case "rb":
                    danmuData.bubble = (danmuData.bubble - 1) * 4 + 3;
                    break;
                case "rt":
                    danmuData.bubble = (danmuData.bubble - 1) * 4 + 4;
                    break;
                default:
                    danmuData.bubble = (danmuData.bubble - 1) * 4 + 1;
                    break;
            }
        }
    }
}
