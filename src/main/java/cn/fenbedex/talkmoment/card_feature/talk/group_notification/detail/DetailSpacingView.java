/*
 * Specializes AvatarHeaderView with fixed text sizes and spacing: the constructor passes true to
 * the parent and enlarges the name and info text, and initDimens overrides the parent's dimension
 * values.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.support.annotation.NonNull;

import cn.fenbedex.talkmoment.home.user.fans.detail.AvatarHeaderView;

import unnamed.UiUtils;

public class DetailSpacingView extends AvatarHeaderView {

    public DetailSpacingView(@NonNull Context context) {
        super(context, true);
        nameText.setTextSize(15);
        infoText.setTextSize(14);
    }

    /**
     * Each value goes through UiUtils.dpToPx so it scales with screen density: avatar 50 dp, outer
     * margins 10 dp, text offset 8 dp, gap 6 dp.
     */
    @Override
    protected void initDimens() {
        this.avatarSize = UiUtils.dpToPx(50);
        this.marginStart = UiUtils.dpToPx(10);
        this.marginTop = UiUtils.dpToPx(10);
        this.marginBottom = UiUtils.dpToPx(10);
        this.textStart = UiUtils.dpToPx(8);
        this.marginEnd = UiUtils.dpToPx(10);
        this.gap = UiUtils.dpToPx(6);
    }

}
