/*
 * Shows a member's title as a small rounded label with white text, and hides itself when there is
 * no title. Tapping it opens a web page about that member's title in the group given to the
 * constructor. The click handler reads the user id that bind() stores, so a tap does nothing until
 * bind has run with a nonzero uid.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;

import unnamed.ClickGuard;
import unnamed.StringUtils;
import unnamed.UiUtils;

public class MemberTitleTagView extends TextView {

    /**
     * This 4dp value serves as both the horizontal padding and the corner radius of the label.
     */
    private final int edgePadding = UiUtils.dpToPx(4);
    private WaMemberTitleModel titleModel;
    private long userId;
    private GradientDrawable background;

    public MemberTitleTagView(Context context, final String groupId) {
        super(context);
        // One drawable is created per view and recolored on each bind, not rebuilt.
        background = new GradientDrawable();
        background.setCornerRadius(edgePadding);

        setTextSize(13);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);

        setPadding(edgePadding, 0, edgePadding, 0);

        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {

                if (ClickGuard.isFastClick()) {
                    return;
                }

                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }

                if (!AppSettings.isLoggedIn()) {
                    return;
                }

                // The tap is ignored until bind has set a nonzero uid and the group id given at
                // construction is non-empty.
                if (StringUtils.isEmpty(groupId) || userId == 0){
                    return;
                }

                String url = "http://www.app.example/page/title.html?uid=" + userId
                        + "&group=" + groupId + "&my_uid=" + AppSettings.getUid();

                TalkUiManager.getInstance().showWebPage(url);
            }
        });
    }

    public void bind(WaMemberTitleModel model, long uid){
        this.titleModel = model;
        this.userId = uid;

        // A null model or an empty title sets the view to GONE so it takes no space, but the uid
        // passed in is still stored.
        if (model == null || StringUtils.isEmpty(model.mTitle)){
            setVisibility(GONE);
        }else {
            setText(model.mTitle);

            // The color comes from WaMemberTitleModel.getColor; for example, type "award" gives
            // the purple shade whatever the level.
            background.setColor(model.getColor());
            setBackground(background);

            setVisibility(VISIBLE);
        }

        requestLayout();
    }

}
