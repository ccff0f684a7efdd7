package cn.fenbedex.talkmoment.home.user.ugc;

import android.content.Context;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.home.user.profile.friend.FriendListView;

/**
 * The current user's friends, to pick who may see a post.
 */
public class FriendPickerView extends FriendListView {
    public FriendPickerView(Context context) {
        super(context, AppSettings.getUid());
    }
}
