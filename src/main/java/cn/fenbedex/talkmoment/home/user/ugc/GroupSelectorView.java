/*
 * A 44dp-high row that shows the fan groups chosen for a post. With no group it shows a prompt
 * label, with one it shows an avatar and the group's name, and with several it shows a row of
 * avatars. addGroup and setGroups keep the groups and groupViews lists in step, with one
 * AvatarView per group in the same order. Each group actually added refreshes the label and fires
 * the change listener. onLayout picks one of three arrangements by the number of avatars, and
 * getGroupIds maps the list to ids for the caller.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import unnamed.ChatbotUrls;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class GroupSelectorView extends ViewGroup {

    private TextView label;
    private ImageView arrowIcon;
    private ImageView closeIcon;
    private View divider;

    /**
     * Fired with null after each group that is actually added. It is not fired when setGroups
     * clears the list.
     */
    private ErrorCallback changeListener;

    /**
     * Parallel lists: the avatar at index i shows the group at index i. Only addGroup and
     * setGroups change them.
     */
    private ArrayList<FansGroup> groups = new ArrayList<>();
    private ArrayList<AvatarView> groupViews = new ArrayList<>();

    public GroupSelectorView(Context context, ErrorCallback changeListener) {
        super(context);
        this.changeListener = changeListener;

        label = new TextView(getContext());
        label.setTextSize(14);
        label.setTextColor(0xff808080);
        addView(label);

        arrowIcon = new ImageView(getContext());
        arrowIcon.setImageResource(R.drawable.triangle_down);
        addView(arrowIcon);

        int pad = UiUtils.dpToPx(6);
        closeIcon = new ImageView(getContext());
        closeIcon.setImageResource(R.drawable.close_dialog);
        closeIcon.setPadding(pad, pad, pad, pad);
        // onLayout places the close icon only while it is VISIBLE.
        closeIcon.setVisibility(GONE);
        addView(closeIcon);

        divider = new View(getContext());
        divider.setBackgroundColor(0xffe5e5e5);
        addView(divider);

        // The divider is hidden right after being added, yet it is still measured and laid out.
        UiUtils.hide(new View[]{divider});
    }

    public void hideArrow() {
        UiUtils.hide(new View[]{arrowIcon});
        // Disabling the view goes with hiding the arrow.
        setEnabled(false);
    }

    /**
     * The ids come out in the order the groups were added.
     */
    public ArrayList<String> getGroupIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            ids.add(groups.get(i).groupId);
        }
        return ids;
    }

    public ArrayList<FansGroup> getGroups() {
        // Returns the list itself, not a copy.
        return groups;
    }

    /**
     * Clears both lists and detaches the old avatars before adding the new ones. updateLabel runs
     * in between so that an empty argument still resets the label to the prompt. Duplicates in the
     * argument are dropped by addGroup.
     */
    public void setGroups(ArrayList<FansGroup> groups) {
        this.groups.clear();

        for (int i = 0; i < this.groupViews.size(); i++) {
            UiUtils.detachFromParent(this.groupViews.get(i));
        }
        this.groupViews.clear();

        updateLabel();

        for (int i = 0; i < groups.size(); i++) {
            addGroup(groups.get(i));
        }
    }

    public void addGroup(FansGroup group) {
        // A group whose id is already present is ignored, and the listener is not fired.
        if (containsGroup(group)) {
            return;
        }

        groups.add(group);
        AvatarView avatar = new AvatarView(getContext());
        // The id "random" gets a bundled avatar instead of a loaded image.
        if (group.groupId.equals("random")) {
            avatar.setImageResource(R.drawable.ugc_random_avatar);
        } else {
            UiUtils.loadImage(avatar, ChatbotUrls.smallImageUrl(group.avatar), UiUtils.dpToPx(24),
                    UiUtils.dpToPx(24), UiUtils.dpToPx(12));
        }
        // Every group gets a ring in its own colours.
        avatar.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());
        // The avatar is appended after the label, arrow, close icon and divider. Positions come
        // from onLayout, not from child order.
        addView(avatar);
        groupViews.add(avatar);

        updateLabel();
        if (changeListener != null) {
            changeListener.onError(null);
        }

    }

    private void updateLabel() {
        // With 0 groups the label shows the prompt, with 1 the group's name, and with 2 or more it
        // is GONE. requestLayout is needed because the text width changes and the arrow is placed
        // after the label's right edge.
        if (groups.size() == 0) {
            label.setVisibility(VISIBLE);
            label.setText("选择投稿的圈子");
            label.requestLayout();
        } else if (groups.size() == 1) {
            label.setVisibility(VISIBLE);
            label.setText(groups.get(0).name);
            label.requestLayout();
        } else {
            label.setVisibility(GONE);
        }
    }

    private boolean containsGroup(FansGroup group) {
        for (int i = 0; i < groups.size(); i++) {
            FansGroup it = groups.get(i);
            // Matches only stored groups with a non-null id, so a stored group with a null id
            // never counts as a duplicate.
            if (it.groupId != null && it.groupId.equals(group.groupId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        // The height is fixed at 44dp whatever the spec says.
        int h = UiUtils.dpToPx(44);

        for (int i = 0; i < groupViews.size(); i++) {
            UiUtils.measureSquareDp(groupViews.get(i), 24);
        }

        // A spec of 0 is UNSPECIFIED, so the label takes its natural width.
        label.measure(0, 0);
        UiUtils.measureSquareDp(arrowIcon, 10);

        UiUtils.measureSquare(closeIcon, UiUtils.dpToPx(32));

        UiUtils.measureExact(divider, w, UiUtils.dpToPx(1));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int i1, int i2, int i3, int i4) {
        int x = UiUtils.dpToPx(16);

        if (closeIcon.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(closeIcon, getMeasuredWidth() - closeIcon.getMeasuredWidth() - UiUtils.dpToPx(8),
                    (getMeasuredHeight() - closeIcon.getMeasuredHeight()) / 2);
        }

        if (groupViews.size() == 0) {
            UiUtils.layoutAt(label, x, (getMeasuredHeight() - label.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(arrowIcon, label.getRight() + UiUtils.dpToPx(8), (getMeasuredHeight() - arrowIcon.getMeasuredHeight()) / 2);
        } else if (groupViews.size() == 1) {
            View view = groupViews.get(0);
            UiUtils.layoutAt(view, x, (getMeasuredHeight() - view.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(label, view.getRight() + UiUtils.dpToPx(8), (getMeasuredHeight() - label.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(arrowIcon, label.getRight() + UiUtils.dpToPx(8), (getMeasuredHeight() - arrowIcon.getMeasuredHeight()) / 2);
        } else {
            // Avatars are 24dp wide with 4dp gaps, and the arrow comes after 4dp more. At density
            // 1 with three avatars: x = 16, 44, 72, then 100 + 4 = 104 for the arrow. The label is
            // GONE here and is not placed.
            for (int i = 0; i < groupViews.size(); i++) {
                View view = groupViews.get(i);
                UiUtils.layoutAt(view, x, (getMeasuredHeight() - view.getMeasuredHeight()) / 2);
                x += view.getMeasuredWidth() + UiUtils.dpToPx(4);
            }
            x += UiUtils.dpToPx(4);
            UiUtils.layoutAt(arrowIcon, x, (getMeasuredHeight() - arrowIcon.getMeasuredHeight()) / 2);
        }

        // The 1dp divider runs along the bottom edge.
        UiUtils.layoutAt(divider, 0, getMeasuredHeight() - divider.getMeasuredHeight());
    }
}
