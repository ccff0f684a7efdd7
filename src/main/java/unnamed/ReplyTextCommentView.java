/*
 * Row view that shows one text reply as rich text: the author's name, then the reply marker and
 * the target's name when a reply target is set, then a colon and the message summary. The colon
 * and summary take the menu click listener, and a LinkMovementMethod is installed so spans in the
 * text react to taps. onCopy copies only the summary, without the names.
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

public class ReplyTextCommentView extends CommentRowView {

    private TextView textView;

    public ReplyTextCommentView(@NonNull Context context) {
        super(context);

        textView = new TextView(context);
        textView.setTextSize(14);
        textView.setTextColor(0xFF424242);
        textView.setClickable(true);
        // The background is fully transparent.
        textView.setBackgroundDrawable(DrawableUtils.createDrawable(Color.TRANSPARENT, 0x00FFFFFF));

        setContentView(textView);
    }

    @Override
    public void setCommentModel(ReplyComment commentModel) {
        super.setCommentModel(commentModel);
        WaUserInfoModel info = commentModel.author;
        if(info == null) {
            info = new WaUserInfoModel();
        }

        if(info.getUserId() == 0) {
            info.setUserId(AppSettings.getUid());
            info.setNickName(UserManager.getInstance().getDisplayName());
            info.setAvatar(UserManager.getInstance().getAvatarUrl());
        }

        // The summary from the message is used, not the raw message text.
        String text = commentModel.message.summary;

        SpannableStringBuilder sb = new SpannableStringBuilder("");

        int startIndex = 0;
        // The value returned by appendUserName is added to startIndex, so it always marks the end
        // of what has been appended so far.
        startIndex += appendUserName(info, sb, startIndex);

        WaUserInfoModel replyTo = commentModel.replyTo;

        // A reply target with a zero id is treated as no target, so no reply marker is added.
        if(replyTo != null && replyTo.getUserId() != 0) {
            sb.append("回复");
            // The two-character marker 回复 is appended directly, so startIndex moves by 2 to stay
            // level with the builder length.
            startIndex += 2;

            startIndex += appendUserName(replyTo, sb, startIndex);
        }

        String dt = "：" + text;
        // The colon and summary go in as a single span with the menu listener, so a tap on them
        // opens the menu.
        appendLink(dt, sb, startIndex, menuClickListener);

        textView.setText(sb);
        textView.setHighlightColor(0xffe5e5e5);
        // Set after setText, on every bind; tapping a span is what triggers its listener.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void onCopy() {
        // Copies the summary under the 回复 label.
        ClickGuard.copyToClipboard(getContext(), "回复", comment.message.summary);
    }
}
