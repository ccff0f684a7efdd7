/*
 * Congratulation dialog for first place in a contest. A 166dp banner image, a fixed heading and a
 * message stack vertically as the content of a ConfirmDialog with one button. setResult() fills
 * the message with the contest name and the reward amount.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.ConfirmDialog;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class RankFirstDialog extends ConfirmDialog {

    private TextView messageView;

    public RankFirstDialog(Context context) {
        super(context);
        // Clears the inherited top padding of the content area.
        contentPaddingTop = 0;
        LinearLayout llContent = new LinearLayout(context);
        llContent.setOrientation(LinearLayout.VERTICAL);

        ImageView imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(166));
        imageView.setImageResource(R.drawable.activity_rank_first_dialog);
        llContent.addView(imageView, params);

        TextView tvTitle = new TextView(context);
        tvTitle.setText("恭喜你");
        tvTitle.setTextSize(22);
        tvTitle.setTextColor(0xff424242);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, UiUtils.getDefaultPadding(), 0, 0);
        llContent.addView(tvTitle);

        messageView = new TextView(context);
        messageView.setTextSize(15);
        messageView.setTextColor(0xff424242);
        messageView.setGravity(Gravity.CENTER);
        // A long contest name is cut in the middle rather than at the end.
        messageView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        messageView.setPadding(UiUtils.getDefaultPadding(), UiUtils.dpToPx(12), UiUtils.getDefaultPadding(), UiUtils.getDefaultPadding());
        llContent.addView(messageView);

        setButtonText("领取");
        setContentView(llContent);
    }

    public void setResult(String activity, int bean) {
        // The name is HTML-escaped before Html.fromHtml, so characters such as < or & show as
        // text; String.valueOf turns a null name into "null". The amount is wrapped in a font tag
        // that colours it #ff7a00.
        messageView.setText(Html.fromHtml("在「" + TextUtils.htmlEncode(String.valueOf(activity)) + "」大赛中荣获第一名, 赢得奖励 <font color = '#ff7a00'>" + bean + "</font> 聊豆"));
    }
}
