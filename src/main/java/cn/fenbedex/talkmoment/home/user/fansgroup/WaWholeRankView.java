/*
 * Screen that stacks a title bar over a list container, plus the row view and data type used for
 * rank entries. ItemView draws one entry as a rounded number badge coloured by rank, the name, a
 * 个圈子 count and an arrow, with a thin dividing line. Tapping a bound row copies it into a
 * RankModel, has a RankView fetch its group topics and shows that view through TalkUiManager.
 * RankItemModel is a plain holder whose fields drive both the row text and that click.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.topic.rank.RankModel;
import cn.fenbedex.talkmoment.topic.rank.RankView;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.ListContainerView;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaWholeRankView extends FrameLayout {

    private TitleBar2 titleBar;  //标题
    private ListContainerView listView;  //列表

    protected WaWholeRankView(Context context) {
        super(context);
        titleBar = new TitleBar2(context);
        addView(titleBar);
        listView = new ListContainerView(context);
        addView(listView);
    }

    //单个圈子
    public static class RankItemModel {
        public String nickName;

        public int userId;

        public int groupCount;

        public int rank;
    }

    public static class ItemView extends WaBaseRecycleItem<RankItemModel> {
        private TextView mRankView;  //排名
        private TextView mNameView;  //名字
        private ImageView mDetailView;  //资料
        private TextView mChildGroupView;  //子圈数量
        private View mLineView;  //分割线

        private int mDetailViewSize = UiUtils.dpToPxRounded(18);
        private int mRankViewBgSize = UiUtils.dpToPxRounded(16);

        /**
         * Null until the first onModelChanged; clicks before that do nothing.
         */
        private RankItemModel mModel = null;

        /**
         * One drawable per row: each rebinding recolours it and sets it again, so a recycled row
         * carries the last colour applied.
         */
        private ShapeDrawable rankBg;

        public ItemView(@NonNull Context context) {
            super(context);

            mRankView = new TextView(getContext());
            mRankView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            mRankView.setTextSize(13);
            mRankView.setTextColor(Color.WHITE);
            mRankView.setText("1");
            mRankView.setGravity(Gravity.CENTER);
            // The eight radii are an x and y pair for each corner, giving every corner a 2 dp
            // rounding.
            int roundValue = UiUtils.dpToPx(2);
            RoundRectShape rrs = new RoundRectShape(new float[]{roundValue, roundValue, roundValue, roundValue, roundValue, roundValue, roundValue, roundValue}, null, null);
            rankBg = new ShapeDrawable(rrs);
            rankBg.getPaint().setAntiAlias(true);
            rankBg.getPaint().setStyle(Paint.Style.FILL);        //设置填充效果
            rankBg.getPaint().setColor(0xff8d9fae);
            mRankView.setBackground(rankBg);
            addView(mRankView);

            mNameView = new TextView(getContext());
            mNameView.setTextColor(0xff424242);
            mNameView.setTextSize(16);
            mNameView.setText(" ");
            addView(mNameView);

            mChildGroupView = new TextView(getContext());
            mChildGroupView.setTextSize(14);
            mChildGroupView.setTextColor(0xff808080);
            addView(mChildGroupView);

            mDetailView = new ImageView(getContext());
            mDetailView.setImageResource(R.drawable.rank_arrow);

            addView(mDetailView);

            mLineView = new View(getContext());
            mLineView.setBackgroundColor(0xffeff1f4);
            addView(mLineView);

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mModel != null) {
                        RankModel model = new RankModel();
                        model.topicId = mModel.userId;
                        model.size= mModel.groupCount;
                        model.text = mModel.nickName;

                        RankView rankView = new RankView(getContext(), model);
                        // The RankView is asked for its group topics before it is shown.
                        rankView.getGroupTopic();
                        TalkUiManager.getInstance().showView(rankView);
                    }
                }
            });
        }

        @Override
        protected void onModelChanged(RankItemModel model) {
            mModel = model;

            // Ranks below 10 get 6 dp left and 5 dp right padding, and higher ranks 2 dp on each
            // side; for example rank 7 takes the first branch and rank 12 the second. Any value
            // below 10, including 0, takes the first branch.
            if (model.rank < 10) {
                mRankView.setPadding(UiUtils.dpToPxRounded(6), UiUtils.dpToPxRounded(1), UiUtils.dpToPxRounded(5), UiUtils.dpToPxRounded(1));
            } else {
                mRankView.setPadding(UiUtils.dpToPxRounded(2), UiUtils.dpToPxRounded(1), UiUtils.dpToPxRounded(2), UiUtils.dpToPxRounded(1));
            }

            mRankView.setText(""+model.rank);
            mRankView.requestLayout();

            // Ranks above 3 use grey, and 1 to 3 each get their own colour. A rank of 0 or below
            // matches no case and keeps whatever colour the shared drawable last had.
            if (model.rank > 3) {
                rankBg.getPaint().setColor(0xff8d9fae);
                mRankView.setBackground(rankBg);
            } else {
                switch (model.rank) {
                    case 1:
                        rankBg.getPaint().setColor(0xffff5252);
                        mRankView.setBackground(rankBg);
                        break;
                    case 2:
                        rankBg.getPaint().setColor(0xfffc935c);
                        mRankView.setBackground(rankBg);
                        break;
                    case 3:
                        rankBg.getPaint().setColor(0xffecc100);
                        mRankView.setBackground(rankBg);
                        break;
                }
            }
            mChildGroupView.setText(model.groupCount + "个圈子");
            mChildGroupView.requestLayout();
            mNameView.setText(model.nickName);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Rows are a fixed 48 dp tall whatever their text.
            int height = UiUtils.dpToPxRounded(48);
            // A 0 spec is UNSPECIFIED, so the three text views take their natural size.
            mRankView.measure(0,0);
            mNameView.measure(0, 0);
            mChildGroupView.measure(0, 0);
            UiUtils.measureExact(mDetailView, mDetailViewSize, mDetailViewSize);
            // The divider is dpToPx(16) / 16 pixels thick with integer division; at density 3 that
            // is 48 / 16 = 3 px.
            UiUtils.measureExact(mLineView, width, UiUtils.dpToPx(16) / 16);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The badge sits 16 dp from the left, and the name starts 32 dp after the badge's left
            // edge.
            UiUtils.layoutAt(mRankView, UiUtils.dpToPxRounded(16),UiUtils.dpToPxRounded(13));
            UiUtils.layoutAt(mNameView, mRankView.getLeft() + UiUtils.dpToPxRounded(32), UiUtils.dpToPxRounded(13));
            // The arrow is right-aligned 12 dp from the edge, and the count is right-aligned 4 dp
            // before it, so the arrow must be laid out before the count reads its left edge.
            UiUtils.layoutAt(mDetailView, getMeasuredWidth() - UiUtils.dpToPxRounded(12) - mDetailView.getMeasuredWidth(), UiUtils.dpToPxRounded(17));
            UiUtils.layoutAt(mChildGroupView, mDetailView.getLeft() - UiUtils.dpToPxRounded(4) - mChildGroupView.getMeasuredWidth(), UiUtils.dpToPxRounded(15));
            // The divider is laid at the bottom edge, starting 16 dp in.
            UiUtils.layoutAt(mLineView, UiUtils.dpToPxRounded(16), getMeasuredHeight() - UiUtils.dpToPx(16) / 16);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar takes its natural height and the list gets the rest: in a 1920 px view
        // with a 150 px bar the list is 1770 px tall.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(listView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        // The list starts at the bar's bottom, which is only known once the bar has been laid out
        // on the line above.
        UiUtils.layoutAt(listView, 0, titleBar.getBottom());
    }
}
