/*
 * Builds one row of a top-three ranking: a rank badge that overlaps a content card with the
 * author's avatar, nickname, post time, post text and cover thumbnail. The inner card creates
 * these child views and stores them in the outer class's fields, so they exist once the
 * constructor returns; setModel then fills them from a WaRankModel. Tapping the row opens the post
 * detail, and tapping the avatar or nickname opens the author's fans group using the stored model.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.DateUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;

import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class RankItemView extends FrameLayout {

    private TextView rankText;
    private RankContentView contentRow;
    /**
     * Kept so the avatar and nickname click handler in RankContentView can read the author's uid.
     */
    private WaRankModel model;

    public RankItemView(@NonNull Context context, int rank) {
        super(context);

        rankText = new TextView(context);
        rankText.setGravity(Gravity.CENTER_HORIZONTAL);
        rankText.setPadding(0, UiUtils.dpToPx(4), 0, UiUtils.dpToPx(6));
        rankText.setTextSize(16);
        rankText.setTextColor(0xFFFFFFFF);
        addView(rankText);

        contentRow = new RankContentView(context);
        // Index 0 puts the card first in drawing order, so the rank badge is drawn over the card.
        addView(contentRow, 0);

        setRank(rank);
    }

    public void setModel(WaRankModel model) {
        this.model = model;

        // The listener captures the model passed in here, so a later setModel call replaces the
        // detail target.
        this.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TalkUiManager.getInstance().showView(new GroupNotificationDetailView(getContext(), model.mLegoModel.mId, false));
            }
        });


        // Glide.with throws for a destroyed activity, so binding stops here in that case; the row
        // click listener above is already set by then.
        if (ClickGuard.isContextDestroyed(this.getContext())) {
            return;
        }

        // The avatar is centre-cropped and then circle-cropped at 24dp.
        Glide.with(getContext()).load(model.mUserAvatar).apply(new RequestOptions().centerCrop().transform(new CircleCropTransformation(WaApplication.appContext, UiUtils.dpToPx(24)))).into(avatarView);
        nicknameText.setText(model.mUserName);
        timeText.setText(DateUtils.formatTime(model.mLegoModel.mCreated));
        // The post text and the thumbnail are both taken from the same post field: the text
        // through plain-text conversion and the thumbnail through cover-image extraction.
        contentText.setText(MessageUtils.toPlainText(model.mLegoModel.mR));
        Glide.with(getContext()).load(MessageUtils.extractCoverImage(model.mLegoModel.mR)).apply(new RequestOptions().centerCrop()).into(thumbView);
    }

    /**
     * Only ranks 1 to 3 have cases, which matches RankListView, the caller that passes at most 3.
     * Each case sets the badge label, the badge drawable and the card background.
     */
    public void setRank(int rank) {
        int drawableId = -1;
        int bgId = -1;
        String rankName = "";

        switch (rank) {
            case 1:
                rankName = "第1名";
                drawableId = R.drawable.activity_rank_first;
                bgId = R.drawable.activity_rank_first_content_bg;
                break;
            case 2:
                rankName = "第2名";
                drawableId = R.drawable.activity_rank_second;
                bgId = R.drawable.activity_rank_second_content_bg;
                break;
            case 3:
                rankName = "第3名";
                drawableId = R.drawable.activity_rank_third;
                bgId = R.drawable.activity_rank_third_content_bg;
                break;
        }

        rankText.setText(rankName);
        rankText.setBackgroundResource(drawableId);
        contentRow.setBackgroundResource(bgId);
    }

    /**
     * Created and added by RankContentView's constructor, which runs within this class's
     * constructor, so they are set before setModel can be called.
     */
    private ImageView avatarView;
    private TextView nicknameText;
    private TextView timeText;
    private TextView contentText;
    private ImageView thumbView;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        UiUtils.measureExact(contentRow, widthSize - UiUtils.dpToPx(32), 0);
        UiUtils.measureExact(rankText, UiUtils.dpToPx(90), UiUtils.dpToPx(30));

        // The row's height is the card's height plus the 16dp that onLayout passes as the card's
        // offset.
        setMeasuredDimension(widthSize, contentRow.getMeasuredHeight() + UiUtils.dpToPx(16));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.alignHorizontally(rankText, this, 0);
        UiUtils.alignHorizontally(contentRow, this, UiUtils.dpToPx(16));

    }

    class RankContentView extends FrameLayout implements View.OnClickListener {

        /**
         * The card height is fixed at 115dp whatever the content.
         */
        private int rowHeight = UiUtils.dpToPx(115);

        public RankContentView(@NonNull Context context) {
            super(context);


            RankItemView.this.avatarView = new ImageView(context);
            RankItemView.this.avatarView.setOnClickListener(this);

            addView(RankItemView.this.avatarView);

            RankItemView.this.nicknameText = new TextView(context);
            RankItemView.this.nicknameText.setSingleLine();
            RankItemView.this.nicknameText.setEllipsize(TextUtils.TruncateAt.END);
            RankItemView.this.nicknameText.setTextSize(14);
            RankItemView.this.nicknameText.setTextColor(0xFF424242);
            RankItemView.this.nicknameText.setOnClickListener(this);
            addView(RankItemView.this.nicknameText);

            RankItemView.this.timeText = new TextView(context);
            RankItemView.this.timeText.setTextColor(0xFF808080);
            RankItemView.this.timeText.setTextSize(14);
            addView(RankItemView.this.timeText);

            RankItemView.this.contentText = new TextView(context);
            RankItemView.this.contentText.setTextSize(14);
            RankItemView.this.contentText.setTextColor(0xFF424242);
            RankItemView.this.contentText.setMaxLines(2);
            RankItemView.this.contentText.setEllipsize(TextUtils.TruncateAt.END);
            addView(RankItemView.this.contentText);

            RankItemView.this.thumbView = new ImageView(context);
            addView(RankItemView.this.thumbView);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSpec = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureExact(avatarView, UiUtils.dpToPx(24), UiUtils.dpToPx(24));
            timeText.measure(0, 0);
            // The nickname takes the width left after 64dp and the time text. The avatar sits at
            // 12dp and is 24dp wide, the nickname starts at 44dp, and the time ends 12dp from the
            // right. That leaves an 8dp gap: a 300dp card with a 60dp time label gives a 176dp
            // nickname.
            nicknameText.measure(MeasureSpec.makeMeasureSpec(widthSpec - UiUtils.dpToPx(64) - timeText.getMeasuredWidth(), MeasureSpec.EXACTLY), 0);

            UiUtils.measureExact(thumbView, UiUtils.dpToPx(44), UiUtils.dpToPx(44));
            // The 88dp covers the 12dp left margin, the 44dp thumbnail, the 12dp right margin and
            // a 20dp gap before the thumbnail.
            contentText.measure(MeasureSpec.makeMeasureSpec(widthSpec - UiUtils.dpToPx(88), MeasureSpec.EXACTLY), 0);

            setMeasuredDimension(widthSpec, rowHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int space = UiUtils.dpToPx(12);
            UiUtils.layoutAt(avatarView, space, UiUtils.dpToPx(20));

            UiUtils.alignVertically(nicknameText, avatarView, UiUtils.dpToPx(44));
            UiUtils.alignVertically(timeText, avatarView, this.getMeasuredWidth() - space - timeText.getMeasuredWidth());

            int topMargin = UiUtils.dpToPx(10);
            // The content text and the thumbnail share a top edge 10dp below the avatar's bottom.
            int contentY = avatarView.getBottom() + topMargin;

            UiUtils.layoutAt(contentText, space, contentY);
            UiUtils.layoutAt(thumbView, this.getMeasuredWidth() - space - thumbView.getMeasuredWidth(), contentY);
        }

        @Override
        public void onClick(View view) {
            // The uid is read from the outer row's model at click time.
            ProfileApi.openFansGroup(getContext(), RankItemView.this.model.mUid);
        }
    }
}
