/*
 * Each entry owns one WaTalkModel that is built from its constructor arguments and takes its
 * last-open time from the preference store, so the time survives restarts. setUnreadCount keeps
 * the model's count and the badge in step, and markRead is the only path that writes the store. A
 * click from a logged-in user passes the old last-open time to GroupNotificationView before it is
 * overwritten. The layout stacks padding, icon, gap, name and padding, with the icon centred.
 */
package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationView;

import unnamed.DebouncedClickListener;
import unnamed.PreferenceStore;
import unnamed.UiUtils;
import unnamed.UserManager;

/**
 * One notification entry of the talk list header (types 6 to 10): icon, name and the count of
 * records newer than the entry was last opened. The last-open time is kept in the
 * "group_notification_card_last_read_time_" + type preference, which WaMainActivity also reads.
 */
public class TalkItemView extends FrameLayout {

    /**
     * Used by both onMeasure and onLayout, so the icon's size and its centring always agree.
     */
    private final int iconSize = UiUtils.dpToPx(44);

    private WaTalkModel model;
    private PreferenceStore readTimeStore;
    private ImageView iconView;
    private TextView nameView;
    private BadgeView badgeView;

    public TalkItemView(@NonNull Context context, int type, String name, int iconRes) {
        super(context);
        model = new WaTalkModel();
        model.mType = type;
        model.mName = name;
        // With the default 0L, an entry never opened compares records against time 0, so any
        // record with a positive created_at counts as new in TalkListView.refresh.
        readTimeStore = new PreferenceStore(context, "group_notification_card_last_read_time_" + type,
                PreferenceStore.TYPE_LONG, 0L);
        model.mLastReadTime = readTimeStore.getLong();

        iconView = new ImageView(context);
        iconView.setImageResource(iconRes);
        addView(iconView);

        nameView = new TextView(context);
        nameView.setTextSize(12);
        nameView.setTextColor(0xFF424242);
        nameView.setGravity(Gravity.CENTER);
        nameView.setText(name);
        addView(nameView);

        badgeView = new BadgeView(context);
        addView(badgeView);

        setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                // Read before markRead replaces it with now, so the popup still gets the time the
                // entry was last opened and can tell which records are new.
                long lastReadTime = model.mLastReadTime;
                markRead();
                TalkUiManager.getInstance().showPopup(new GroupNotificationView(getContext(), model, lastReadTime), null);
            }
        });
    }

    public WaTalkModel getModel() {
        return model;
    }

    /**
     * Nothing is stored here. The model keeps the raw count, while BadgeView clamps negatives to 0
     * and shows "99+" above 99.
     */
    public void setUnreadCount(int count) {
        model.mUnReadNum = count;
        badgeView.setNum(count);
        requestLayout();
    }

    /**
     * Records now as the last-open time and clears the count.
     */
    public void markRead() {
        model.mLastReadTime = System.currentTimeMillis();
        readTimeStore.saveValue(model.mLastReadTime);
        setUnreadCount(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        UiUtils.measureExact(iconView, iconSize, iconSize);
        // Exact full width lets the centred gravity centre the name under the icon. The 0 height
        // spec is UNSPECIFIED, so the name takes its natural height.
        nameView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
        badgeView.measure(0, 0);
        // Example at density 1 with a 16px name: 12 + 44 + 6 + 16 + 12 = 90px.
        int height = UiUtils.dpToPx(12) + iconSize + UiUtils.dpToPx(6) + nameView.getMeasuredHeight() + UiUtils.dpToPx(12);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: a 72px cell gives (72 - 44) / 2 = 14px from the left.
        int iconLeft = (getMeasuredWidth() - iconSize) / 2;
        UiUtils.layoutAt(iconView, iconLeft, UiUtils.dpToPx(12));
        // iconView.getBottom() is current because the icon was laid out on the line before.
        UiUtils.layoutAt(nameView, 0, iconView.getBottom() + UiUtils.dpToPx(6));
        // The badge overlaps the icon's top right corner.
        UiUtils.layoutAt(badgeView, iconLeft + iconSize - badgeView.getMeasuredWidth() / 2, UiUtils.dpToPx(6));
    }
}
