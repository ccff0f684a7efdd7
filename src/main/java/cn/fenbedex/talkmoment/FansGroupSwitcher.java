/*
 * Lays out one round avatar per fan group in a row beneath the status bar and lets the user pick
 * one. setGroups builds the avatars in list order, keeping itemViews index-aligned with the groups
 * list. A tap finds its own index in itemViews and stores it as currentIndex. It then reports the
 * matching group to the click callback and moves the highlight border to that avatar.
 */
package cn.fenbedex.talkmoment;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

import unnamed.UiUtils;

public class FansGroupSwitcher extends ViewGroup {

    /**
     * Same order and length as the list given to setGroups; click handling uses one index for
     * both.
     */
    private ArrayList<AvatarView> itemViews = new ArrayList<>();
    private ArgErrorCallback<FansGroup> clickCallback;
    private int currentIndex = 0;

    public FansGroupSwitcher(Context context) {
        super(context);
    }

    public void setClickCallback(ArgErrorCallback<FansGroup> callback) {
        clickCallback = callback;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The list must hold at least one group, since the first one is highlighted unconditionally.
     * It must also keep its order afterwards, because the click handlers read from this same list.
     */
    public void setGroups(final ArrayList<FansGroup> groups) {
        for (final FansGroup group : groups) {
            final AvatarView avatarView = new AvatarView(getContext());
            avatarView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int clickIndex = itemViews.indexOf(v);
                    currentIndex = clickIndex;
                    if (clickCallback != null) {
                        clickCallback.onError(null, groups.get(clickIndex));
                    }
                    // reset every item, then highlight the clicked one
                    for (int i = 0; i < itemViews.size(); i++) {
                        AvatarView avatarView = itemViews.get(i);
                        FansGroup group = groups.get(i);
                        // Here each border's second color is the background color; only the
                        // clicked avatar gets the highlight color in that slot.
                        avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getBgColor());
                    }
                    FansGroup groupInfo = groups.get(clickIndex);
                    itemViews.get(clickIndex).setBorderColor(groupInfo.themeModel.getBgColor(), groupInfo.themeModel.getHighlightColor());
                }
            });
            avatarView.setAvatar(group, UiUtils.dpToPxRounded(32));

            avatarView.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getBgColor());
            itemViews.add(avatarView);
            addView(avatarView);
        }
        // the first group starts out selected
        FansGroup group = groups.get(0);
        itemViews.get(0).setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the status bar plus a 48dp band, and the 32dp avatars are centered inside that
        // band.
        int height = UiUtils.dpToPxRounded(48) + UiUtils.getStatusBarHeight();

        for (View itemView : itemViews) {
            UiUtils.measureSquare(itemView, UiUtils.dpToPxRounded(32));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The same space goes before, between and after the avatars. With a 1080px width, 32dp as
        // 96px and four groups, space = (1080-384)/5 = 139, so avatars start at 139, 374, 609 and
        // 844.
        int space = (getMeasuredWidth() - UiUtils.dpToPxRounded(32) * itemViews.size()) / (itemViews.size() + 1);
        // Centers each avatar in the band, (48dp-32dp)/2 = 8dp below the status bar.
        int top = UiUtils.getStatusBarHeight() + (UiUtils.dpToPxRounded(48) - UiUtils.dpToPxRounded(32))/2;
        int left  = space;
        for (View itemView : itemViews) {
            UiUtils.layoutAt(itemView, left, top);
            left += itemView.getMeasuredWidth() + space;
        }
    }
}
