/*
 * Shows up to three pinned posts as rows, or a placeholder text when there are none, and an
 * optional empty-state view anchored to the bottom. setTopModels rebuilds the rows from chat list
 * models whose extra data holds RecommendCards. Tapping a row opens the post's detail view with
 * the group and membership flag. A media grid and an album entry are created hidden. A click on
 * the grid forwards to the album entry, which opens the group album. onMeasure and onLayout place
 * only the rows, the placeholder and the empty view. applyTheme pushes one color to the rows, the
 * empty view and the album entry.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatItem;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.group.ListBridge;
import cn.fenbedex.talkmoment.TalkUiManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.ClickGuard;
import unnamed.EmptyStateView;
import unnamed.StringUtils;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class FansGroupCardsView extends FrameLayout {
    private AlbumEntryView albumEntry;
    private FansGroupMediaGrid cardView;
    /**
     * One view per pinned row, in display order. It is kept in step with the children by
     * setTopModels, clearTopModels and addTopModel.
     */
    private List<StickToTopItemView> topModelViews = new ArrayList<StickToTopItemView>();

    private final int headerHeight = UiUtils.dpToPxRounded(36);


    private ListBridge group;
    private FansGroup info;
    private boolean isMember;
    private EmptyStateView emptyView;
    private TextView emptyTopView;

    public FansGroupCardsView(@NonNull Context context, ListBridge bridge, boolean isMember, final FansGroup info) {
        super(context);
        this.isMember = isMember;
        group = bridge;
        this.info = info;

        // Its click does no work of its own. It repeats the fast-click and destroyed-context
        // checks, then delegates to the album entry's listener.
        cardView = new FansGroupMediaGrid(context, bridge, isMember);
        cardView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                albumEntry.performClick();
            }
        });
        addView(cardView);
        cardView.setVisibility(GONE);

        // 新建一个查看相册的入口
        albumEntry = new AlbumEntryView(getContext());
        albumEntry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                if (ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                // Opens the album for the groupId of the FansGroup given to the constructor.
                FansAlbumView albumView = new FansAlbumView(getContext(), info.groupId);
                TalkUiManager.getInstance().showView(albumView);
            }
        });

        addView(albumEntry);
        albumEntry.setVisibility(GONE);

        // Hidden until setIsEmpty(true). When shown, onMeasure gives it a fixed 240 dp of height.
        emptyView = new EmptyStateView(context, R.drawable.empty_main, "没有相关帖子");
        emptyView.setVisibility(GONE);
        emptyView.setPaddingTop(UiUtils.dpToPx(80));
        addView(emptyView);


    }

    public void applyTheme(int color, int bgColor) {
        // Only rows that exist at this moment are tinted. Rows added later take their color from
        // group.listGroup in their constructor.
        for (StickToTopItemView topView : topModelViews) {
            topView.setThemeColor(color, bgColor);
        }
        emptyView.applyTextColor(color, 0);
        albumEntry.setTintColor(ColorUtils.toSecondaryColor(color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height starts at 1 px. Example at 3 px per dp with two rows: 1 + 2×78 + 2×36 = 229 px.
        int height = 1;
        for (StickToTopItemView itemView : topModelViews) {
            // Rows get the parent's width spec and an unspecified height. Each row then sets its
            // own fixed 26 dp height.
            itemView.measure(widthMeasureSpec, 0);
            height += itemView.getMeasuredHeight();
        }
        if (emptyTopView != null) {
            emptyTopView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
            height += emptyTopView.getMeasuredHeight();
        }
        if (topModelViews.size() > 0) {
            // 12 dp of padding above and below the rows, added only when rows exist. The
            // placeholder alone gets no padding.
            height += UiUtils.dpToPxRounded(12) * 2;
        }
        if (emptyView.getVisibility() == VISIBLE) {
            UiUtils.measureExact(emptyView, width, UiUtils.dpToPx(240));
            height += emptyView.getMeasuredHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Rows start at 12 dp. In the two-row example they occupy 36 to 114 and 114 to 192,
        // leaving 37 px below for the bottom padding plus the initial 1 px.
        int top = 0;
        if (topModelViews.size() > 0) {
            top += UiUtils.dpToPxRounded(12);
        }
        for (StickToTopItemView itemView : topModelViews) {
            UiUtils.layoutAt(itemView, 0, top);
            top += itemView.getMeasuredHeight();
        }
        if (emptyTopView != null) {
            UiUtils.layoutAt(emptyTopView, 0, top);
        }
        if (emptyView.getVisibility() == VISIBLE) {
            // Anchored to the bottom of the measured height, below the rows and padding.
            UiUtils.layoutAt(emptyView, 0, getMeasuredHeight() - emptyView.getMeasuredHeight());
        }
    }


    public void setTopModels(ArrayList<ChatListModel> models) {
        // Old rows and any placeholder are removed first, so repeated calls do not stack views.
        for (StickToTopItemView itemView : topModelViews) {
            removeView(itemView);
        }
        topModelViews.clear();
        if (emptyTopView != null) {
            removeView(emptyTopView);
            emptyTopView = null;
        }
        // Only the first three models are shown. Each model's extra data must be a RecommendCard,
        // or the cast throws.
        for (int i = 0; i < Math.min(models.size(), 3); i++) {
            RecommendCard card = (RecommendCard) models.get(i).getExtraData();
            addTopModel(card);
        }
        // The placeholder appears only for an empty list. One to three models give rows only.
        if (models.size() == 0) { // 添加默认的空置顶的view
            TextView emptyTxt = new TextView(getContext());
            emptyTxt.setText("这里还没有任何内容");
            emptyTxt.setTextSize(14);
            emptyTxt.setTextColor(0xFFA6A6A6);
            emptyTxt.setGravity(Gravity.CENTER);
            UiUtils.setRoundedBackground(emptyTxt, 0xFFF1F3F5, UiUtils.dpToPx(8));
            addView(emptyTxt);
            emptyTopView = emptyTxt;
        }
    }


    private String buildSummary(ArrayList<ChatItem> items) {
        // 第一个非空摘要作为前缀，遇到第一个 text 项时拼接其摘要返回
        String str = null;
        for (int i = 0; i < items.size(); i++) {
            ChatItem item = items.get(i);
            if (item.getType().equals("text")) {
                return str == null ? item.getSummary() : str + item.getSummary();
            }
            if (item.getSummary() != null && !StringUtils.isBlank(item.getSummary())) {
                if (str == null) {
                    str = item.getSummary();
                }
            }
        }
        // Reached when there is no text item: the first non-blank summary, or null for an empty
        // list or all-blank summaries.
        return str;
    }

    public void clearTopModels() {
        for (StickToTopItemView itemView : topModelViews) {
            removeView(itemView);
        }
        topModelViews.clear();
        if (emptyTopView != null) {
            removeView(emptyTopView);
            emptyTopView = null;
        }
        requestLayout();
    }

    public void refreshCard() {
        cardView.recycleImages();
    }

    private void addTopModel(final RecommendCard card) {
        StickToTopItemView item = new StickToTopItemView(getContext());
        item.bind(card);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                if (card != null) {
                    // The card is tied to this group before the detail view opens.
                    // refreshHintState runs after showView.
                    card.owner = info;
                    GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), card, isMember);
                    detailView.setLastPageListBridge(group);
                    TalkUiManager.getInstance().showView(detailView);
                    detailView.refreshHintState();
                }
            }
        });
        topModelViews.add(item);
        addView(item);
    }


    class StickToTopItemView extends FrameLayout {
        private ImageView icon;
        private TextView summary; //文案内容

        private final int itemHeight = UiUtils.dpToPxRounded(26);

        public StickToTopItemView(@NonNull Context context) {
            super(context);
            icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            icon.setImageResource(R.drawable.stick_to_top_icon);
            addView(icon);

            summary = new TextView(getContext());
            summary.setTextColor(0xff424242);
            summary.setTextSize(13);
            summary.setSingleLine();
            summary.setEllipsize(TextUtils.TruncateAt.END);
            addView(summary);

            // Reads the group's theme at construction, so the ListBridge passed to the outer view
            // must already hold listGroup.
            FansGroup g = group.listGroup;
            setThemeColor(g.themeModel.getBgColor(), g.themeModel.getHighlightColor());
        }

        /**
         * Only the first color is used, turned into a text color for the summary.
         */
        public void setThemeColor(int color, int bgColor) {
            summary.setTextColor(ColorUtils.toTextColor(color));
        }

        public void bind(RecommendCard model) {
            ArrayList<ChatItem> items = model.message.items;
            String str = buildSummary(items);
            summary.setText(str);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(icon, UiUtils.dpToPxRounded(28), UiUtils.dpToPxRounded(16));
            // Example at 3 px per dp on 1080 px: 1080 − 2×48 − 84 − 12 = 888 px for the summary.
            // That is 16 dp of margin on each side, the 28 dp icon and a 4 dp gap.
            summary.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(16) * 2
                    - icon.getMeasuredWidth() - UiUtils.dpToPxRounded(4), MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, itemHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(icon, UiUtils.dpToPxRounded(16), (getMeasuredHeight() - icon.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(summary, icon.getRight() + UiUtils.dpToPxRounded(4)
                    , (getMeasuredHeight() - summary.getMeasuredHeight()) / 2);
        }
    }


    public void setIsEmpty(Boolean isEmpty) {
        // A null Boolean throws when unboxed here.
        if (isEmpty) {
            emptyView.setVisibility(VISIBLE);
        } else {
            emptyView.setVisibility(GONE);
        }
    }


    class AlbumEntryView extends FrameLayout {
        private TextView label;
        private ImageView arrow;

        public AlbumEntryView(@NonNull Context context) {
            super(context);
            label = new TextView(getContext());
            label.setText("浏览相册");
            label.setGravity(Gravity.CENTER);
            label.setTextSize(12);
            addView(label);

            arrow = new ImageView(getContext());
            arrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            arrow.setImageResource(R.drawable.arrow_right_small_black);
            addView(arrow);
        }

        public void setTintColor(int color) {
            label.setTextColor(color);
            arrow.setColorFilter(color);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Unspecified specs let the label take its natural text size. The entry itself takes
            // the full size it is given.
            label.measure(0, 0);
            UiUtils.measureSquare(arrow, UiUtils.dpToPxRounded(10));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The label and arrow, with their 2 dp gap, are centered together as one group.
            int labelAndArrowWidth = label.getMeasuredWidth() + arrow.getMeasuredWidth() + UiUtils.dpToPxRounded(2);
            UiUtils.layoutAt(label, (getMeasuredWidth() - labelAndArrowWidth) / 2, (getMeasuredHeight() - label.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(arrow, label.getRight() + UiUtils.dpToPxRounded(2), (getMeasuredHeight() - arrow.getMeasuredHeight()) / 2);
        }
    }
}
