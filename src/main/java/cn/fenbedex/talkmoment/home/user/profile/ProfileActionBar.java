/*
 * Adds two pill-shaped buttons to the right edge of a title bar: an outlined chat button that
 * opens a private talk with the shown user, and a filled add-friend button that sends a friend
 * request. Both click handlers do nothing until setModel or setUserInfo has stored a user model.
 * setModel decides whether add-friend is shown, and setUserInfo hides chat on the current user's
 * own page. onLayout then packs the visible buttons from the right, so when add-friend is hidden,
 * chat moves into its spot.
 */
package cn.fenbedex.talkmoment.home.user.profile;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;
import unnamed.UserManager;

public class ProfileActionBar extends TitleBar2 {

    private TextView chatButton;
    private TextView addFriendButton;

    /**
     * Set by setUserInfo and null until then. While it is null, both button handlers return
     * without doing anything.
     */
    private WaUserInfoModel userInfo;

    /**
     * True when the viewed user is a friend or the current user, as decided in setModel.
     */
    private boolean isFriendOrSelf = false;

    public ProfileActionBar(Context context) {
        super(context);

        chatButton = new TextView(context);
        chatButton.setText("私聊");
        chatButton.setTextSize(12f);
        chatButton.setGravity(Gravity.CENTER);
        chatButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                if (userInfo == null) {
                    return;
                }

                TalkManager.getInstance().openPrivateTalk(getContext(), userInfo.getUserId(), userInfo.getNickName(), userInfo.getAvatar());
            }
        });

        chatButton.setTextColor(0xff117bfd);
        addView(chatButton);

        GradientDrawable shapeDrawable = new GradientDrawable();
        // The outline is 1dp wide and the corners are 14dp. With the 28dp height set in onMeasure,
        // 14dp is half the height, so the ends are fully rounded.
        shapeDrawable.setStroke(UiUtils.dpToPxRounded(1), 0xff117bfd);
        shapeDrawable.setCornerRadius(UiUtils.dpToPxRounded(14));

        chatButton.setBackground(shapeDrawable);

        addFriendButton = new TextView(context);
        addFriendButton.setGravity(Gravity.CENTER);
        addFriendButton.setText("加好友");
        addFriendButton.setTextSize(12f);
        // The fill color set below is the chat outline color, so white text stays readable on it.
        addFriendButton.setTextColor(0xffffffff);
        addFriendButton.setOnClickListener(new DebouncedClickListener(){
            @Override
            public void onSafeClick(View v) {
                // A user with an incomplete profile is sent to checkLogin and no request goes out.
                // This check runs before the null user-info check.
                if (!UserManager.getInstance().isProfileComplete()) {
                    UserManager.getInstance().checkLogin();
                    return;
                }

                if (userInfo == null) {
                    return;
                }

                // The callback receives an error message. Null means success and shows a
                // confirmation toast, and any other value is shown as the result toast.
                ProfileApi.sendFriendRequest(userInfo.getUserId(), new ResultCallback<String>() {
                    @Override
                    public void onResult(String errMsg) {
                        if (errMsg == null) {
                            TalkUiManager.getInstance().showDarkToast("请求发送成功");
                        } else {
                            TalkUiManager.getInstance().showResultToast(errMsg);
                        }
                    }
                });
            }
        });
        // Hidden at first. Only setModel makes it visible, for users who are neither a friend nor
        // the current user.
        addFriendButton.setVisibility(GONE);
        addView(addFriendButton);

        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff117bfd);
        shape.setCornerRadius(UiUtils.dpToPxRounded(14));

        addFriendButton.setBackground(shape);
    }

    public void setModel(WaProfileRequestModel model) {
        // The profile's user id is compared with the logged-in uid to detect the current user's
        // own page.
        boolean isSelf = model.mUserModel.getUserId() == AppSettings.getUid();

        // Friend status 1 or one's own page hides add-friend, and every other case shows it. For
        // example, status 0 for another user makes it visible.
        if (model.mFriendStatus == 1 || isSelf) {
            isFriendOrSelf = true;
            addFriendButton.setVisibility(GONE);
        } else {
            isFriendOrSelf = false;
            addFriendButton.setVisibility(VISIBLE);
        }

        // setUserInfo may also hide chat, so on one's own page both buttons end up hidden.
        setUserInfo(model.mUserModel);

        // Button visibility may have changed, so layout must run again to reposition chat.
        requestLayout();
        invalidate();
    }

    public void setUserInfo(WaUserInfoModel model) {
        userInfo = model;

        // On one's own page there is no one to chat with, so the chat button is hidden.
        if (userInfo.getUserId() == AppSettings.getUid()) {
            chatButton.setVisibility(GONE);

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The base bar measures itself first. The buttons then get fixed sizes: 62x28dp for chat
        // and 76x28dp for add-friend.
        UiUtils.measureExact(chatButton, UiUtils.dpToPxRounded(62), UiUtils.dpToPxRounded(28));
        UiUtils.measureExact(addFriendButton, UiUtils.dpToPxRounded(76), UiUtils.dpToPxRounded(28));
    }

    @Override
    protected void onLayout(boolean changed, int aleft, int atop, int aright, int abottom) {
        super.onLayout(changed, aleft, atop, aright, abottom);

        // Starts at the right edge minus a 16dp margin, and buttons are placed leftward from
        // there.
        int offsetX = getMeasuredWidth() - UiUtils.dpToPxRounded(16);

        // Example on a 360px-wide bar at density 1: add-friend spans 268 to 344, the 8dp gap
        // leaves 260, and chat spans 198 to 260. With add-friend hidden, chat spans 282 to 344.
        if (addFriendButton.getVisibility() == VISIBLE) {
            offsetX -= addFriendButton.getMeasuredWidth();
            // Each button is centered vertically against the base bar's back button.
            UiUtils.layoutAt(addFriendButton, offsetX, UiUtils.getVerticalCenterOffset(backButton, addFriendButton));
            offsetX -= UiUtils.dpToPxRounded(8);
        }

        offsetX -= chatButton.getMeasuredWidth();
        UiUtils.layoutAt(chatButton, offsetX, UiUtils.getVerticalCenterOffset(backButton, chatButton));
    }
}
