/*
 * Shows a privacy screen with a title bar and two switches: one for the visibility of the user's
 * joined groups and one for the visibility of the friend list. A switch writes its state through
 * GroupSettings or ProfileApi only after the matching fetch in the constructor has set it from the
 * stored value and raised its allow flag. Because of this, the initial setChecked does not write
 * anything back, and taps made before loading finishes change only the UI. Layout is a fixed
 * stack: the title bar at the top, an 8dp gap, then the two switches one under the other.
 */
package cn.fenbedex.talkmoment.home.user;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.GroupSettings;
import unnamed.SwitchSettingItem;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

// 隐私设置
public class PrivacySettingsView extends FrameLayout {

    private TitleBar2 titleBar;
    private SwitchSettingItem groupSwitch;
    private SwitchSettingItem friendSwitch;
    private int spacing;
    /**
     * Stays false until the group visibility fetch returns; while it is false, switch changes are
     * not sent.
     */
    private boolean allowGroupVisible;
    private boolean allowFriendVisible;

    public PrivacySettingsView(@NonNull Context context) {
        super(context);

        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        spacing = UiUtils.dpToPx(8);

        titleBar = new TitleBar2(context);
        titleBar.setTitle("隐私设置");

        addView(titleBar);

        groupSwitch = new SwitchSettingItem(getContext(), 0, "公开我加入的圈子");
        groupSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!allowGroupVisible) {
                    return;
                }
                GroupSettings.getInstance().setJoinedVisibility(isChecked);
            }
        });
        addView(groupSwitch);

        friendSwitch = new SwitchSettingItem(context, 0, "公开我的好友");
        friendSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!allowFriendVisible) {
                    return;
                }
                ProfileApi.setFriendListVisibility(isChecked);
            }
        });
        addView(friendSwitch);

        GroupSettings.getInstance().syncGroupVisibility(new FlaggedResultCallback<Boolean, Boolean>() {
            @Override
            public void onResult(Boolean membersVisible, Boolean joinedVisible) {
                // Only the joined-groups value is used. The switch is checked before the flag is
                // raised, so the listener sees this programmatic change while the flag is still
                // false and does not write it back.
                groupSwitch.setChecked(joinedVisible);
                allowGroupVisible = true;
            }
        });
        ProfileApi.fetchFriendListVisibility(context, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean visible) {
                // A null result leaves the switch unchanged and allowFriendVisible false, so later
                // toggles of the friend switch are not saved.
                if (visible == null) {
                    return;
                }
                friendSwitch.setChecked(visible);
                allowFriendVisible = true;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Children get the incoming width spec and a height spec of 0, which MeasureSpec reads as
        // UNSPECIFIED, so each child takes its natural height.
        titleBar.measure(widthMeasureSpec, 0);
        groupSwitch.measure(widthMeasureSpec, 0);
        friendSwitch.measure(widthMeasureSpec, 0);

        // The view takes the full size it is offered, whatever the spec mode.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // Example: with a 48px title bar and spacing of 16px, the group switch sits at 64px, and a
        // 60px-high group switch puts the friend switch at 124px.
        int itemTop = titleBar.getMeasuredHeight() + spacing;
        UiUtils.layoutAt(groupSwitch, 0, itemTop);
        itemTop += groupSwitch.getMeasuredHeight();
        UiUtils.layoutAt(friendSwitch, 0, itemTop);
    }
}
