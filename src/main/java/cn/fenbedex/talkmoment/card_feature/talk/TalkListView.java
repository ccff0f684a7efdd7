/*
 * Five TalkItemViews are created in a fixed order, and each one keeps its own badge and last-open
 * time. refresh sends one request per entry and counts the returned records against that entry's
 * model. It then hands the count to TalkUiManager.post to update the badge. The read receiver is
 * registered only while the view is attached and marks every entry whose type matches. Measurement
 * splits the width into equal cells for the row and puts the optional title below the tallest
 * cell.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Header of the talk list: a row of the five notification entries (new members, post notices,
 * likes, comments, friend applies, types 6 to 10 as GroupNotificationView reads them), then the
 * title of the private talks below. A "notification_read" broadcast marks its type read.
 */
public class TalkListView extends FrameLayout {

    /**
     * Ends with "uid=" so refresh can append the uid and then its limit, start_key, order and
     * types parameters.
     */
    private static final String COUNT_URL = "https://api.chat-app.example/note_center/user/notification/list/by/types?uid=";

    /**
     * The order of this list is the left-to-right order in onLayout. Its size is the divisor for
     * each cell's width in onMeasure.
     */
    private ArrayList<TalkItemView> itemViews = new ArrayList<>();
    private TextView titleView;

    private BroadcastReceiver readReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default -1 matches no entry, so a broadcast without a "type" extra changes
            // nothing.
            int type = intent.getIntExtra("type", -1);
            for (TalkItemView itemView : itemViews) {
                if (itemView.getModel().mType == type) {
                    itemView.markRead();
                }
            }
        }
    };

    public TalkListView(@NonNull Context context) {
        super(context);
        addItem(context, 6, "新成员", R.drawable.talk_member_add);
        addItem(context, 7, "帖子提醒", R.drawable.talk_post_or_audit);
        addItem(context, 8, "点赞", R.drawable.talk_lego_like);
        addItem(context, 9, "评论", R.drawable.talk_lego_comment);
        addItem(context, 10, "好友申请", R.drawable.talk_user_friend_apply);

        titleView = new TextView(context);
        titleView.setText("私聊");
        titleView.setTextSize(14);
        titleView.setTextColor(0xFF808080);
        titleView.setVisibility(GONE);
        addView(titleView);

        // Runs once at construction; while logged out it only zeroes every badge.
        refresh();
    }

    private void addItem(Context context, int type, String name, int iconRes) {
        TalkItemView itemView = new TalkItemView(context, type, name, iconRes);
        itemViews.add(itemView);
        addView(itemView);
    }

    public void setTalkListTitleVisible(boolean visible) {
        titleView.setVisibility(visible ? VISIBLE : GONE);
        requestLayout();
    }

    /**
     * The list is new on each call, but its models are the same objects the item views update.
     */
    public ArrayList<WaTalkModel> getTalkModels() {
        ArrayList<WaTalkModel> models = new ArrayList<>();
        for (TalkItemView itemView : itemViews) {
            models.add(itemView.getModel());
        }
        return models;
    }

    /**
     * Counts, per entry, the records of its types newer than the entry's last-open time, from the
     * newest page of 20.
     */
    public void refresh() {
        for (final TalkItemView itemView : itemViews) {
            final WaTalkModel model = itemView.getModel();
            // The login check runs for each entry, so when logged out all five get 0 and no
            // request is sent.
            if (!AppSettings.isLoggedIn()) {
                itemView.setUnreadCount(0);
                continue;
            }
            // Each entry asks for one page of 20, with the comma-joined type names that getTypes
            // gives for its type.
            String url = COUNT_URL + AppSettings.getUid() + "&limit=20&start_key=" + (Long.MAX_VALUE - 1)
                    + "&order=1&types=" + getTypes(model.mType);
            ApiClient.get(url, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception exception, String response) {
                    // On a failed request the badge keeps its previous count.
                    if (exception != null || response == null) {
                        return;
                    }
                    // Final so the UI task below can capture it.
                    final int count;
                    try {
                        JSONArray list = new JSONObject(response).optJSONArray("list");
                        int newer = 0;
                        for (int i = 0; list != null && i < list.length(); i++) {
                            JSONObject record = list.optJSONObject(i);
                            // Only one page is read, so the count tops out at 20. A record with no
                            // created_at reads as 0 and cannot beat a stored time of 0 or later.
                            // mLastReadTime is read when the response arrives, so a markRead
                            // during the request makes the count use the newer time.
                            if (record != null && record.optLong("created_at") > model.mLastReadTime) {
                                newer++;
                            }
                        }
                        count = newer;
                    } catch (Exception e) {
                        return;
                    }
                    // setUnreadCount changes views, so it runs through TalkUiManager.post instead
                    // of in the network callback.
                    TalkUiManager.getInstance().post(new BaseTask() {
                        @Override
                        public void execute() {
                            itemView.setUnreadCount(count);
                        }
                    });
                }
            });
        }
    }

    private static String getTypes(int type) {
        switch (type) {
            case 6:
                return "group_member_add";
            case 7:
                return "group_lego_post,group_lego_audit,group_lego_forward";
            case 8:
                return "group_lego_like";
            case 9:
                return "group_lego_comment,group_lego_comment_reply";
            // Covers type 10, and any type other than 6 to 9 falls back to friend applies.
            default:
                return "user_friend_apply";
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the unregister in onDetachedFromWindow, so the receiver is held only while
        // the view is on screen.
        getContext().registerReceiver(readReceiver, new IntentFilter("notification_read"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().unregisterReceiver(readReceiver);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division leaves any remainder unused at the right. Example: 1081px / 5 = 216px
        // per cell, leaving 1px. The list always has five entries here, so the divisor is never 0.
        int itemWidth = width / itemViews.size();
        int height = 0;
        for (TalkItemView itemView : itemViews) {
            // The 0 height spec is UNSPECIFIED, so each entry reports its own stacked height, and
            // the row takes the tallest.
            itemView.measure(MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY), 0);
            height = Math.max(height, itemView.getMeasuredHeight());
        }
        if (titleView.getVisibility() == VISIBLE) {
            titleView.measure(0, 0);
            // The title adds its own height plus 8dp to the total height.
            height += titleView.getMeasuredHeight() + UiUtils.dpToPx(8);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        int rowHeight = 0;
        for (TalkItemView itemView : itemViews) {
            UiUtils.layoutAt(itemView, x, 0);
            x += itemView.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, itemView.getMeasuredHeight());
        }
        if (titleView.getVisibility() == VISIBLE) {
            // The title sits 16dp from the left, starting at the bottom of the tallest entry.
            UiUtils.layoutAt(titleView, UiUtils.dpToPx(16), rowHeight);
        }
    }
}
