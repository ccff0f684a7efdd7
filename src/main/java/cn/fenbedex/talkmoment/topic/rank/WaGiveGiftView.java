/*
 * A white panel for sending a gift to a ranking, with a horizontal strip of ranked entries at the
 * top, a row of four fixed gift choices, a rank and heat readout in the top-right corner, and a
 * bottom bar with the chat-bean balance and a send button. Gift selection works through focus.
 * Each gift cell is focusable, and when it gains focus it stores its model in selectedGift. The
 * send button's click then passes that gift and the current topic's id to the caller's
 * OnGiftSendListener. If setTopic has not yet stored a topic, the click shows a red toast and
 * stops. The panel and both inner cell classes measure and place their children themselves, using
 * fixed dp sizes through UiUtils.measureExact and layoutAt rather than layout params.
 */
package cn.fenbedex.talkmoment.topic.rank;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.home.user.fans.detail.TopicChipView;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;

import java.util.ArrayList;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import unnamed.UiUtils;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

/**
 * Children are drawn in the order they are added, so the topic chip, which setTopic adds last,
 * draws above everything built in the constructor.
 */
public class WaGiveGiftView extends FrameLayout {

    /**
     * The gift passed in is null if no cell has gained focus since construction or since the last
     * resetSelection.
     */
    public interface OnGiftSendListener {
        void onSendGift(RankEntry gift, int topic_id);
    }

    /**
     * Backing list for giftList, replaced as a whole by loadGifts.
     */
    private ArrayList<RankEntry> gifts = new ArrayList<>();
    /**
     * Written only by a gift cell's focus listener and cleared by resetSelection; read when the
     * send button is clicked.
     */
    private RankEntry selectedGift;
    /**
     * Heat number shown by heatView; setRank overwrites it and addHeat adds a gift's sizeRes to
     * it.
     */
    private int totalHeat;

    /**
     * Set only by setTopic with a non-null model; a null argument leaves the previous topic in
     * place, so sending still uses its topicId.
     */
    private RankModel  topic;
    private FansGroup fansGroup;
    /**
     * Pixel sizes converted once from dp in the constructor; the gift cell class reads padding,
     * giftItemWidth, listHeight, giftIconSize, nameHeatGap and heatHeight from these fields.
     */
    private int padding;
    private int giftItemWidth;
    private int listHeight;
    private int giftIconSize;
    private int nameHeatGap;
    private int heatHeight;

    private int dividerOffset;
    private int priceHeight;
    private int sendButtonHeight;
    private int sendButtonWidth;

    private int rankTabWidth;
    private int rankTabHeight;

    private HeatView heatView;
    private ImageView rankBadge;
    private TextView rankLabel;
    private WaRecycleView<RankItemModel> groupRankList;

    private View topDivider;
    private View bottomDivider;
    private IconLabelView chatBeanView;
    private Button sendButton;

    private WaRecycleView<RankEntry> giftList;
    private TopicChipView topicChipView;

    public WaGiveGiftView(@NonNull final Context context) {
        super(context);

        setClickable(true);
        padding = UiUtils.dpToPx(16);
        listHeight = UiUtils.dpToPx(104);
        giftItemWidth=UiUtils.dpToPx(80);
        giftIconSize = UiUtils.dpToPx(40);
        nameHeatGap = UiUtils.dpToPx(16);
        heatHeight = UiUtils.dpToPx(14);
        dividerOffset = UiUtils.dpToPx(42);
        priceHeight = UiUtils.dpToPx(20);
        sendButtonHeight = UiUtils.dpToPx(30);
        sendButtonWidth = UiUtils.dpToPx(60);
        rankTabWidth = UiUtils.dpToPx(80);
        rankTabHeight = UiUtils.dpToPx(18);

        // Every view type in the ranking strip gets a GroupRankItemView.
        groupRankList = new WaRecycleView<RankItemModel>(context) {
            @Override
                protected WaBaseRecycleItem<RankItemModel> getItemView(ViewGroup parent, int viewType) {
                return new GroupRankItemView(context);
            }
        };

        groupRankList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        addView(groupRankList);



        // Every view type in the gift row gets a WaGiftItemView.
        giftList = new WaRecycleView<RankEntry>(context) {
            @Override
            protected WaBaseRecycleItem<RankEntry> getItemView(ViewGroup parent, int viewType) {
                return new WaGiftItemView(context);
            }
        };

        // 8dp above and below the row, so the 104dp cells plus these 16dp fill the listHeight +
        // padding height given in onMeasure.
        giftList.setPadding(0, padding/2, 0, padding/2);
        giftList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Arguments are horizontal first: each gift gets 8dp on its left, the last one also 8dp on
        // its right, and no vertical spacing.
        giftList.addItemDecoration(new SpaceItemDecoration(UiUtils.dpToPx(8),0));

        addView(giftList);

        heatView = new HeatView(context);
        // Starting the view and totalHeat both at 0 keeps them in step until setRank or addHeat
        // changes them.
        heatView.setHeatValue(0);
        totalHeat = 0;
        heatView.setTextColor(0xff808080);
        heatView.setTextAtBottom();
        heatView.setTextViewSize(12);
        addView(heatView);

        rankBadge = new ImageView(context);
        rankBadge.setBackgroundResource(R.drawable.hot_copy_2);
        addView(rankBadge);

        rankLabel = new TextView(context);
        rankLabel.setTextSize(12);
        rankLabel.setText("排名 ");
        rankLabel.setTextColor(0xff808080);
        addView(rankLabel);

        topDivider = new View(context);
        topDivider.setBackgroundColor(0xffe5e5e5);

        addView(topDivider);

        bottomDivider = new View(context);
        bottomDivider.setBackgroundColor(0xffe5e5e5);

        addView(bottomDivider);

        // Shows a balance of 0 until setChatBean is called.
        chatBeanView = new IconLabelView(context, R.drawable.user_self_chatbean, "剩余聊豆: 0");
        chatBeanView.setTextSize(12);
        chatBeanView.setTextColor(0xff424242);
        chatBeanView.setDimensions(UiUtils.dpToPx(120), priceHeight, priceHeight, UiUtils.dpToPx(4));

        addView(chatBeanView);

        sendButton = new Button(context);
        sendButton.setText("打榜");
        sendButton.setTextColor(0xffffffff);
        sendButton.setTextSize(14);
        sendButton.setPadding(0, 0, 0, 0);
        sendButton.setBackgroundResource(R.drawable.group_rank_give_button_bg);


        addView(sendButton);

        setBackgroundColor(0xffffffff);

        // Called last so giftList and its adapter already exist when the entries are handed over.
        loadGifts();
    }


    /**
     * sizeRes can be negative: from 10, the fourth gift (-6) gives 4, and then the first (15)
     * gives 19.
     */
    public void addHeat(RankEntry gift){
        totalHeat += gift.sizeRes;
        heatView.setHeatValue(totalHeat);
    }
    /**
     * Any earlier chip is removed before a new one is added, so at most one chip is a child. A
     * null model only removes the chip and returns, keeping the topic field.
     */
    public void setTopic(RankModel mGroup) {
        if (mGroup == null){
            if (topicChipView != null){
                removeView(topicChipView);
            }
            return;
        }
        topic = mGroup;
        if (topicChipView != null) removeView(topicChipView);
        topicChipView = new TopicChipView(getContext(), mGroup, false);
        addView(topicChipView);
    }

    /**
     * Replaces totalHeat rather than adding to it, so later addHeat calls count on from this
     * value.
     */
    public void setRank(int rank, int heat){
        totalHeat = heat;
        rankLabel.setText("排名 " + rank);
        heatView.setHeatValue(totalHeat);
    }

    public void setFansGroupModel(FansGroup mDataModel) {
        this.fansGroup = mDataModel;
    }

    /**
     * Only the label text changes; the balance itself is not stored here.
     */
    public void setChatBean(int chatBean){
        chatBeanView.setText("剩余聊豆: " + chatBean);
    }

    /**
     * The topic is checked at click time, so setTopic may be called before or after this. With a
     * null listener the click does nothing after the topic check.
     */
    public void setOnClickSendButtonListener(final OnGiftSendListener listener) {
        sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (topic == null) {
                    TalkUiManager.getInstance().showRedToast("未选择榜单");
                    return;
                }
                if (listener != null){
                    listener.onSendGift(selectedGift, topic.topicId);

                }
            }
        });
    }

    /**
     * The focus listener never clears selectedGift when a cell loses focus, so the selection is
     * dropped here explicitly. The chip is removed and its reference nulled, but the topic field
     * stays set.
     */
    public void resetSelection() {
        clearFocus();
        selectedGift = null;
        removeView(topicChipView);
        topicChipView = null;
    }

    /**
     * Four hard-coded entries in display order. In each one, heat holds the icon drawable,
     * colorRes is the price shown as text, and sizeRes is the heat change, which is negative for
     * the last entry.
     */
    private void loadGifts(){
        gifts = new ArrayList<>();
        RankEntry rankEntry = new RankEntry();
        rankEntry.heat = R.drawable.present1;
        rankEntry.colorRes = 5;
        rankEntry.name = "戴王冠";
        rankEntry.sizeRes = 15;
        gifts.add(rankEntry);

        rankEntry = new RankEntry();
        rankEntry.heat = R.drawable.present2;
        rankEntry.colorRes = 3;
        rankEntry.name = "送花花";
        rankEntry.sizeRes = 9;
        gifts.add(rankEntry);

        rankEntry = new RankEntry();
        rankEntry.heat = R.drawable.present3;
        rankEntry.colorRes = 1;
        rankEntry.name = "小心心";
        rankEntry.sizeRes = 3;
        gifts.add(rankEntry);

        rankEntry = new RankEntry();
        rankEntry.heat = R.drawable.present4;
        rankEntry.colorRes = 2;
        rankEntry.name = "翻白眼";
        rankEntry.sizeRes = -6;
        gifts.add(rankEntry);

        giftList.getAdapter().replaceWith(gifts);
    }

    /**
     * Spec sizes are used as they are, whatever their mode, so this panel takes exactly the width
     * and height its parent passes.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The ranking strip is 108dp tall at full width.
        UiUtils.measureExact(groupRankList, width, UiUtils.dpToPx(108));

        // The gift row is 104dp + 16dp = 120dp tall, matching the cell height plus the 8dp top and
        // bottom padding.
        UiUtils.measureExact(giftList, width, listHeight + padding);

        UiUtils.measureExact(heatView, rankTabWidth, rankTabHeight);
        UiUtils.measureExact(rankBadge, UiUtils.dpToPx(16),UiUtils.dpToPx(16));
        UiUtils.measureExact(rankLabel, UiUtils.dpToPx(60) , UiUtils.dpToPx(16));
        UiUtils.measureExact(topDivider, width, UiUtils.dpToPx(1));
        UiUtils.measureExact(bottomDivider, width, UiUtils.dpToPx(1));
        UiUtils.measureExact(chatBeanView,0,0);

        UiUtils.measureExact(sendButton, sendButtonWidth, sendButtonHeight);

        // The chip is measured only while it exists; onLayout applies the same check.
        if (topicChipView != null){
            UiUtils.measureExact(topicChipView, width, UiUtils.dpToPx(26));
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Positions are fixed offsets from the top and bottom edges. giftList starts at 51dp: the top
     * divider sits at 42dp and is 1dp tall, and 8dp of space follows it.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int curY = 0;

        if (topicChipView != null){
            UiUtils.layoutAt(topicChipView, UiUtils.dpToPx(16), UiUtils.dpToPx(11));
        }

        // heatView sits 16dp from the right edge. rankLabel ends 4dp left of it (20dp - 16dp), and
        // rankBadge ends 2dp left of rankLabel (22dp - 20dp).
        UiUtils.layoutAt(heatView, getWidth() - heatView.getMeasuredWidth() - UiUtils.dpToPx(16), UiUtils.dpToPx(13));
        UiUtils.layoutAt(rankLabel, getWidth() - rankLabel.getMeasuredWidth() - heatView.getMeasuredWidth()- UiUtils.dpToPx(20),
                                   UiUtils.dpToPx(15));

        UiUtils.layoutAt(rankBadge, getWidth() - rankLabel.getMeasuredWidth() - heatView.getMeasuredWidth() - UiUtils.dpToPx(22) - rankBadge.getMeasuredWidth(),
                UiUtils.dpToPx(15));

        UiUtils.layoutAt(groupRankList, 0, 0 );

        curY += groupRankList.getMeasuredHeight();

        UiUtils.layoutAt(topDivider,0, UiUtils.dpToPx(42));
        UiUtils.layoutAt(giftList, 0, topDivider.getBottom() + UiUtils.dpToPx(8));
        // The bottom bar takes the last 42dp of the panel, with its divider at height minus 42dp.
        curY = getMeasuredHeight() - UiUtils.dpToPx(42);
        UiUtils.layoutAt(bottomDivider, 0, curY);

        // Centred in a 42dp band below the divider: (42 - 20) / 2 = 11dp down.
        UiUtils.layoutAt(chatBeanView,
                padding,
                bottomDivider.getBottom() + (UiUtils.dpToPx(42) - priceHeight)/2);

        // Right-aligned with 16dp padding and centred the same way: (42 - 30) / 2 = 6dp down.
        UiUtils.layoutAt(sendButton,
                getMeasuredWidth() - padding - sendButtonWidth,
                bottomDivider.getBottom() + (UiUtils.dpToPx(42) - sendButtonHeight)/2);
    }

    /**
     * One gift cell, always 80dp by 104dp. As an inner class it reads the panel's size fields and
     * writes the panel's selectedGift.
     */
    class WaGiftItemView extends WaBaseRecycleItem<RankEntry> {

        private ImageView mIcon;
        private TextView mNameView;
        private TextView mHeatValue;

        private IconLabelView mPriceView;

        public WaGiftItemView(@NonNull Context context) {
            super(context);
            mIcon = new ImageView(context);

            addView(mIcon);

            mPriceView = new IconLabelView(context, R.drawable.user_self_chatbean, "");
            mPriceView.setTextSize(10);
            mPriceView.setTextColor(0xff424242);
            mPriceView.setDimensions(UiUtils.dpToPx(18), UiUtils.dpToPx(14), UiUtils.dpToPx(12), 0);
            addView(mPriceView);

            mNameView = new TextView(context);
            mNameView.setTextSize(11);
            mNameView.setTextColor(0xff424242);
            mNameView.setGravity(Gravity.CENTER);

            addView(mNameView);

            mHeatValue = new TextView(context);
            mHeatValue.setTextSize(10);
            mHeatValue.setTextColor(0xffa6a6a6);
            mHeatValue.setGravity(Gravity.CENTER);

            addView(mHeatValue);

            // the focused item is the gift that will be sent
            setFocusable(true);
            setFocusableInTouchMode(true);
            // Reads mModel when focus arrives, so a recycled cell selects whatever entry it shows
            // at that moment. Losing focus changes nothing.
            setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)  selectedGift = mModel;
                }
            });

            setBackgroundResource(R.drawable.group_rank_present_bg);
        }

        @Override
        protected void onModelChanged(RankEntry model) {
            // The entry's heat field holds a drawable id that is used as the icon.
            mIcon.setBackgroundResource(model.heat);
            mPriceView.setText(""+model.colorRes);
            mNameView.setText(model.name);
            // Zero and positive values get an explicit plus sign, and negative values already
            // carry a minus: 9 shows "+9" and -6 shows "-6".
            if (model.sizeRes >= 0) {
                mHeatValue.setText("热度 +" + model.sizeRes);
            } else {
                mHeatValue.setText("热度 " + model.sizeRes);
            }

        }

        /**
         * Measure specs are ignored; the size always comes from the panel's fields.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = giftItemWidth;
            int height = listHeight;

            UiUtils.measureExact(mIcon, giftIconSize, giftIconSize);
            UiUtils.measureExact(mPriceView, 0, 0);
            UiUtils.measureExact(mNameView, width, nameHeatGap);
            UiUtils.measureExact(mHeatValue, width, heatHeight);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {

            // Stacked from 8dp down: the icon is centred at (80 - 40) / 2 = 20dp from the left,
            // and the price starts at 48dp, right under the 40dp icon.
            int curY = padding/2;


            int iconLeft = (giftItemWidth - giftIconSize)/2;

            UiUtils.layoutAt(mIcon, iconLeft, curY);

            // Centred using the price view's own measured width.
            int priceLeft = (giftItemWidth - mPriceView.getMeasuredWidth())/2;

            curY += giftIconSize;

            UiUtils.layoutAt(mPriceView, priceLeft, curY );

            curY += mPriceView.getMeasuredHeight();
            UiUtils.layoutAt(mNameView, 0, curY);

            // The heat line starts nameHeatGap (16dp) below the name's top, which is the name's
            // full measured height.
            curY += nameHeatGap;

            UiUtils.layoutAt(mHeatValue, 0, curY);

        }
    }
    /**
     * One ranked entry in the top strip, sized so that three cells fill the strip's width.
     */
    class GroupRankItemView extends WaBaseRecycleItem<RankItemModel> {
        private TextView mRankView;
        private TextView mNameView;
        private HeatView mHeatView;

        private int mAvatarSize = UiUtils.dpToPx(44);
        private AvatarView mAvatarView;


        public GroupRankItemView(@NonNull Context context) {
            super(context);
            mAvatarView = new AvatarView(context, 0);
            addView(mAvatarView);

            mRankView = new TextView(context);
            mRankView.setTextSize(10);
            mRankView.setTextColor(0xffffffff);
            mRankView.setGravity(Gravity.CENTER);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(4);
            drawable.setColor(0xff117bfd);
            mRankView.setBackground(drawable);
            addView(mRankView);


            mNameView = new TextView(context);
            mNameView.setTextColor(0xff424242);
            mNameView.setTextSize(13);
            mNameView.setGravity(Gravity.CENTER);
            addView(mNameView);

            mHeatView = new HeatView(context);
            addView(mHeatView);
        }

        @Override
        protected void onModelChanged(RankItemModel model) {
            // mModel is set here before the fields below read it.
            mModel = model;
            mRankView.setText("NO." + mModel.rank);
            mNameView.setText(mModel.name);
            mHeatView.setHeatValue(mModel.getHeat());



            // Shows the default avatar on load failure, caches the transformed image on disk, and
            // crops the image to a circle at the avatar's pixel size.
            RequestOptions options = new RequestOptions()
                    .error(R.drawable.group_default_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .transform(new CircleCropTransformation(WaApplication.appContext, mAvatarSize));

            // Loading into the same recycled AvatarView replaces Glide's earlier request for that
            // target, so a reused cell never shows the previous entry's avatar.
            Glide.with(getContext())
                    .load(mModel.avatar)
                    .apply(options)
                    .into(mAvatarView);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // One third of the strip's measured width: a 360dp strip gives 120dp cells. The height
            // comes from the spec.
            int width = groupRankList.getMeasuredWidth()/3;
            int height = MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(mAvatarView, mAvatarSize, mAvatarSize);
            UiUtils.measureExact(mRankView, UiUtils.dpToPx(44), UiUtils.dpToPx(14));
            UiUtils.measureExact(mNameView, UiUtils.dpToPx(100), UiUtils.dpToPx(18));
            UiUtils.measureExact(mHeatView, UiUtils.dpToPx(100), UiUtils.dpToPx(16));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int width = getMeasuredWidth();
            int curY = UiUtils.dpToPx(12);

            int left = (width - mAvatarSize)/2;
            UiUtils.layoutAt(mAvatarView, left, curY);

            left = (width - mRankView.getMeasuredWidth())/2;
            // The rank badge overlaps the avatar's lower edge. The avatar spans 12dp to 56dp, so
            // the 14dp badge spans 42dp to 56dp.
            curY = mAvatarView.getBottom() - mRankView.getMeasuredHeight();

            UiUtils.layoutAt(mRankView, left, curY);

            left = (width - mNameView.getMeasuredWidth())/2;
            // The name sits 4dp under the badge (60dp to 78dp), and the heat view sits directly
            // under the name (78dp to 94dp).
            curY = mRankView.getBottom() + UiUtils.dpToPx(4);

            UiUtils.layoutAt(mNameView, left, curY);


            left = (width - mHeatView.getMeasuredWidth())/2;
            curY = mNameView.getBottom();

            UiUtils.layoutAt(mHeatView, left, curY);
        }
    }
    /**
     * Casts the layout manager to LinearLayoutManager, so it works only on lists that use one.
     * Spacing goes before every item, and also after the last item along the scroll axis.
     */
    class SpaceItemDecoration extends RecyclerView.ItemDecoration
    {

        private int verticalSpacing;
        private int horizontalSpacing;

        public SpaceItemDecoration(int horizontalSpacing,int verticalSpacing)
        {
            this.horizontalSpacing = horizontalSpacing;
            this.verticalSpacing = verticalSpacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                   RecyclerView.State state)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent.getLayoutManager();
            // Vertical lists give every item top, left and right spacing, and add bottom spacing
            // only after the last item.
            if (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL)
            {
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
                {
                    outRect.bottom = verticalSpacing;
                }
                outRect.top = verticalSpacing;
                outRect.left = horizontalSpacing;
                outRect.right = horizontalSpacing;

            } else
            {
                // Horizontal lists add right spacing only after the last item, so the four gifts
                // get 8dp between neighbours and 8dp at both ends.
                if (parent.getChildAdapterPosition(view) == layoutManager.getItemCount() - 1)
                {
                    outRect.right = horizontalSpacing;
                }
                outRect.top = verticalSpacing;
                outRect.left = horizontalSpacing;
                outRect.bottom = verticalSpacing;
            }


        }

    }
}
