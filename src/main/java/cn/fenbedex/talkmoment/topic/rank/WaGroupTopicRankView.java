/*
 * Topic ranking screen: a title bar on top and a state layout filling the rest. Its inner row
 * class shows one ranked topic with a rank badge, text, arrow, attention score and a horizontal
 * strip of fan-group avatars, and the strip's spacer and avatar items are nested inside that row.
 * All nested views read their sizes from the outer instance's dimension fields, so they must be
 * created through an instance of this view and share its values. Tapping an avatar opens that
 * group by id.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaGroupTopicRankView extends FrameLayout {

    private TitleBar2 titleView;
    private StateLayout contentView;

    /**
     * Pixel sizes shared by the row, spacer and avatar views created from this instance; they are
     * read during measure and layout.
     */
    private int commonPadding;
    /**
     * Width of the blank spacer placed before the first avatar in each row's strip.
     */
    private int headerWidth;

    //本地资源高 宽计算
    private int topicWidth;  //话题View 宽
    private int topicHeight; //话题View 高
    private int enterIconSize; //进入话题入口 (箭头)  宽高
    private int heatWidth;
    private int heatHeight;
    private int itemHeight;  //rv item 高
    /**
     * Side of each avatar in the strip and also the strip's height.
     */
    private int groupItemSize;


    protected WaGroupTopicRankView() {
        super(null);

    }

    /**
     * The title bar is measured first because the content gets what is left: total height minus
     * the title's measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleView, width, 0);
        UiUtils.measureExact(contentView, width, height - titleView.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

        /**
         * Stacks the content directly under the title bar.
         */
        @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleView, 0, 0);
        int offsetY = 0 + titleView.getMeasuredHeight();
        UiUtils.layoutAt(contentView, 0, offsetY);
    }

    /**
     * Row for one ranked topic; as an inner class it reads the outer view's sizes, which is why
     * the list creates it with owner.new.
     */
    class WaGroupTopicRankItemView extends WaBaseRecycleItem<RankModel> {

        private TextView mRankView;
        private TextView mTopicText;
        private View mEnterIconView;

        private HeatView mHeatView;
        private WaRecycleView mGroupListView;
        private View mLine;

        public WaGroupTopicRankItemView(@NonNull Context context) {
            super(context);

            mRankView = new TextView(context);
            mRankView.setGravity(Gravity.CENTER);
            mRankView.setTextSize(12);
            mRankView.setTextColor(Color.WHITE);
            addView(mRankView);

            mTopicText = new TextView(context);
            mTopicText.setTextSize(16);
            mTopicText.setTextColor(0xff424242);
            addView(mTopicText);

            mEnterIconView = new View(context);
            mEnterIconView.setBackgroundResource(R.drawable.arrow_right_tint_gray);
            addView(mEnterIconView);

            mHeatView = new HeatView(context);
            mHeatView.setHeatIcon(R.drawable.attention_icon);
            addView(mHeatView);

            // Avatar strip whose items are WaGroupItemView, with a white header spacer in front.
            mGroupListView = new WaRecycleView(context) {
                @Override
                protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
                    return new WaGroupItemView(context);
                }
            };
            mGroupListView.setHeaderView(new HeaderSpacerView(context));
            // Tapping an avatar item opens that item's group by id with the row's context.
            mGroupListView.setOnItemClickListener(new WaRecycleView.OnItemClickListener() {
                @Override
                public void onItemClick(Object object, View view) {
                    WaGroupItemView itemView = (WaGroupItemView)view;
                    RankItemModel model = itemView.mModel;
                    FansGroupManager.getInstance().openGroupByIdDefault(context, model.groupId);
                }
            });
            // Horizontal, so the avatars scroll sideways inside the row.
            mGroupListView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            addView(mGroupListView);


            mLine = new View(context);
            mLine.setBackgroundColor(0xffe5e5e5);
            addView(mLine);

        }

        /**
         * Same badge rule as the fan-group rank row: ranks 1 to 3 have their own colours, 4 and
         * above grey, and rank 0 or below sets no colour; the text is the rank number.
         */
        private void upRankView(RankModel model) {
            int corner = UiUtils.dpToPx(2);
            RoundRectShape shape = new RoundRectShape(
                    new float[] {corner, corner, corner, corner, corner, corner, corner, corner}
                    , null
                    , null);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            drawable.getPaint().setAntiAlias(true);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            if (model.rank == 1) {
                drawable.getPaint().setColor(0xffff5252);
            }
            if (model.rank == 2) {
                drawable.getPaint().setColor(0xfffc935c);
            }
            if (model.rank == 3) {
                drawable.getPaint().setColor(0xffecc100);
            }
            if (model.rank >= 4) {
                drawable.getPaint().setColor(0xff8d9fae);
            }
            mRankView.setBackground(drawable);


            mRankView.setText("" + model.rank);
        }

        /**
         * Fills the row from the bound model and hands model.groups to the strip's adapter in
         * place of its current items.
         */
        @Override
        protected void onModelChanged(RankModel model) {
            //rank
            upRankView(model);

            //topic
            mTopicText.setText(model.text);

            //heat score
            mHeatView.setText("关注度 " + model.score);

            //FansGroups
            mGroupListView.getAdapter().replaceWith(model.groups);

        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height is the shared itemHeight, not the height the parent offers.
            int height = itemHeight;

            UiUtils.measureExact(mRankView, commonPadding, commonPadding);
            UiUtils.measureExact(mTopicText, topicWidth, topicHeight);
            UiUtils.measureExact(mEnterIconView, enterIconSize, enterIconSize);
            UiUtils.measureExact(mHeatView, heatWidth, heatHeight);
            UiUtils.measureExact(mGroupListView, width, groupItemSize);
            UiUtils.measureExact(mLine, width, commonPadding/16);

            setMeasuredDimension(width, height);
        }

        /**
         * With p the padding and t the topic height: badge at x p, centred on the topic line at y
         * p + (t - p)/2; topic at x 2.5p, y p; arrow p in from the right and centred on that line;
         * heat at x 2.5p so it lines up with the topic, y p + t + p/2; strip from x 0 another p/2
         * below the heat; divider at the bottom, inset p on the left.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int offsetX = commonPadding;
            int offsetY = commonPadding + (topicHeight - commonPadding)/2;
            UiUtils.layoutAt(mRankView, offsetX, offsetY);

            offsetX += commonPadding/2 + commonPadding;
            offsetY = commonPadding;
            UiUtils.layoutAt(mTopicText, offsetX, offsetY);

            offsetX = getMeasuredWidth() - commonPadding - enterIconSize;
            offsetY = commonPadding + (topicHeight - enterIconSize)/2;
            UiUtils.layoutAt(mEnterIconView, offsetX, offsetY);

            offsetX = commonPadding*2 + commonPadding/2;
            offsetY = commonPadding + topicHeight + commonPadding/2;
            UiUtils.layoutAt(mHeatView, offsetX, offsetY);

            offsetX = 0;
            offsetY = offsetY + heatHeight + commonPadding/2;
            UiUtils.layoutAt(mGroupListView, offsetX, offsetY);

            offsetX = commonPadding;
            offsetY = getMeasuredHeight() - mLine.getMeasuredHeight();
            UiUtils.layoutAt(mLine, offsetX, offsetY);
        }

        /**
         * Blank white view, headerWidth wide and as tall as offered, giving the strip a leading
         * gap.
         */
        class HeaderSpacerView extends View {

            public HeaderSpacerView(Context context) {
                super(context);
                setBackgroundColor(Color.WHITE);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                setMeasuredDimension(headerWidth, MeasureSpec.getSize(heightMeasureSpec));
            }
        }

        class WaGroupItemView extends WaBaseRecycleItem<RankItemModel> {

            private ImageView mGroupAvatar;


            public WaGroupItemView(@NonNull Context context) {
                super(context);
                mGroupAvatar = new AvatarView(context);
                addView(mGroupAvatar);


            }

            @Override
            protected void onModelChanged(RankItemModel model) {
                // The crop uses groupItemSize, the same side the avatar is measured to.
                CircleCropTransformation avatarTransform = new CircleCropTransformation(WaApplication.appContext, groupItemSize);

                Glide.with(getContext())
                        .load(model.avatar)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .transform(avatarTransform))
                        .into(mGroupAvatar);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // One padding wider than the avatar, which sits at the left, leaving a gap before
                // the next item.
                int width = groupItemSize + commonPadding;
                int height = groupItemSize;
                UiUtils.measureExact(mGroupAvatar, groupItemSize, groupItemSize);

                setMeasuredDimension(width, height);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                UiUtils.layoutAt(mGroupAvatar, 0, 0);
            }
        }

    }
}
