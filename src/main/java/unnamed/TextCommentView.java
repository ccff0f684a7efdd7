/*
 * Detail view for one text comment, drawn as rich text: only when a reply target with a non-zero
 * id is set does it start with the reply marker, the target's name and a colon; otherwise it shows
 * just the summary. The author's name is not put into the text. The text span takes the menu click
 * listener, and a LinkMovementMethod makes spans react to taps. onCopy copies only the summary.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;

public class TextCommentView extends CommentDetailView {

    private TextView textView;

    public TextCommentView(@NonNull Context context) {
        super(context);

        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(0xFF424242);
        textView.setClickable(true);
        textView.setBackgroundDrawable(DrawableUtils.createDrawable(Color.TRANSPARENT, 0x00FFFFFF));

        setContentView(textView);
    }

    @Override
    public void bind(ReplyComment comment, int position) {
        super.bind(comment, position);
        WaUserInfoModel info = comment.author;
        if(info == null) {
            info = new WaUserInfoModel();
        }

        // A zero user id is filled with the current user's id, name and avatar on the author
        // object.
        if(info.getUserId() == 0) {
            info.setUserId(AppSettings.getUid());
            info.setNickName(UserManager.getInstance().getDisplayName());
            info.setAvatar(UserManager.getInstance().getAvatarUrl());
        }

        String text = comment.message.summary;

        SpannableStringBuilder sb = new SpannableStringBuilder("");

        // The text starts with no author name, so startIndex begins at 0.
        int startIndex = 0;

        WaUserInfoModel replyTo = comment.replyTo;

        if(replyTo != null && replyTo.getUserId() != 0) {
            sb.append("回复");
            // The two-character marker moves startIndex by 2, which keeps it level with the
            // builder length.
            startIndex += 2;

            startIndex += appendUserName(replyTo, sb, startIndex);
        }

        // The same check as above decides on the colon, so a plain comment is shown with no colon
        // in front of the summary.
        if(replyTo != null && replyTo.getUserId() != 0) {
            String dt = "：" + text;
            appendLink(dt, sb, startIndex, menuClickListener);
        } else {
            appendLink(text, sb, startIndex, menuClickListener);
        }

        textView.setText(sb);
        textView.setHighlightColor(0xffe5e5e5);
        // Set on every bind, after the text, so a tap on the span reaches its listener.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCopy() {
        // Copies the summary under the 回复 label.
        ClickGuard.copyToClipboard(getContext(), "回复", comment.message.summary);
    }
}
