/*
 * Row view that shows the author's name and a colon on one line, with an indented card list of the
 * comment's nested replies below it. setCommentModel calls the parent method and then setComments,
 * which builds the name text, sets the recommend card and binds the reply cards. The inner content
 * creates both child views; the list gets the menu click listener and a bridge that drops every
 * event. The height is the text height plus the list height.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.group.CardListView;
import cn.fenbedex.talkmoment.group.ListBridge;

import java.util.ArrayList;

public class ReplyHeaderView extends CommentRowView {

    ReplyHeaderContent content;

    public ReplyHeaderView(@NonNull Context context) {
        super(context);
        content = new ReplyHeaderContent(context);
        setContentView(content);
    }

    @Override
    public void setCommentModel(ReplyComment commentModel) {
        // The parent call must come first, because setComments reads the outer comment field.
        super.setCommentModel(commentModel);
        content.setComments(commentModel.replies);
    }

    class ReplyHeaderContent extends FrameLayout {

        CardListView groupList;

        public ReplyHeaderContent(@NonNull Context context) {
            super(context);

            // No event from the cards is handled, and the bridge is marked muted.
            ListBridge bridge = new ListBridge() {

                @Override
                public void dispatchEvent(int action, Object data) {

                }
            };

            bridge.isMuted = true;

            // Assigns the textView field declared at the end of this inner class.
            textView = new TextView(context);
            textView.setTextSize(14);
            textView.setTextColor(0xFF003569);
            textView.setSingleLine();
            textView.setClickable(true);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setEllipsize(TextUtils.TruncateAt.END);

            addView(textView);

            groupList = new CardListView<>(context);
            groupList.setListBridge(bridge);
            groupList.setOnClickListener(menuClickListener);
            // A 32dp left padding indents the cards under the author's name.
            groupList.setPadding(UiUtils.dpToPxRounded(32), 0, 0, 0);

            addView(groupList);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Both children get the parent's width spec and an UNSPECIFIED height, so each one
            // picks its own height.
            textView.measure(widthMeasureSpec, 0);
            groupList.measure(widthMeasureSpec, 0);
            // Example: a 60px text line over a 400px list gives a height of 460.
            setMeasuredDimension(width, textView.getMeasuredHeight() + groupList.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int l = 0;
            UiUtils.layoutAt(textView, l, 0);

            // The list starts right under the text, at the text's measured height.
            UiUtils.layoutAt(groupList, l, textView.getMeasuredHeight());
        }

        public void setComments(ArrayList<ChatListModel> comments) {

            // A zero user id is filled with the current user's id, name and avatar on the author
            // object; a null author only gets a blank local model.
            WaUserInfoModel info = comment.author;
            if(info == null) {
                info = new WaUserInfoModel();
            }

            if(info.getUserId() == 0) {
                info.setUserId(AppSettings.getUid());
                info.setNickName(UserManager.getInstance().getDisplayName());
                info.setAvatar(UserManager.getInstance().getAvatarUrl());
            }

            SpannableStringBuilder sb = new SpannableStringBuilder("");

            int startIndex = 0;
            // The value returned by appendUserName moves startIndex, and the colon is appended at
            // that offset.
            startIndex += appendUserName(info, sb, startIndex);

            String dt = "：";
            // The colon gets no click listener.
            appendLink(dt, sb, startIndex, null);

            textView.setText(sb);
            textView.requestLayout();

            // The recommend card is set before the cards are bound.
            groupList.setRecommendModel(comment.recommend);
            groupList.bindCards(comments, null);
        }

        private TextView textView;
    }
}
