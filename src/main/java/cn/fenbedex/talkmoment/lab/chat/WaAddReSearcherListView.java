/*
 * A search screen stacked from top to bottom: an empty header view as tall as the status bar, a
 * SearchBarView with an icon, a single-line input and a cancel label, and a WaRecycleView of
 * LabChatInfo results drawn by WaSearchItemView. The outer view sets the shared padding (16dp) and
 * avatarSize (46dp), and its inner classes read them. For that reason WaSearchItemView and
 * SearchBarView are inner classes rather than static ones. Each result row shows an avatar, a
 * nickname and an invite badge whose text and fill follow LabChatInfo.flagged.
 */
package cn.fenbedex.talkmoment.lab.chat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import unnamed.CircleCropTransformation;
import unnamed.ClickGuard;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.Glide;
import unnamed.UiUtils;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

public class WaAddReSearcherListView extends ViewGroup {
    private int avatarSize;
    private View headerView;
    private int padding;
    private WaRecycleView<LabChatInfo> resultList;
    private SearchBarView searchBar;

    /**
     * Writes straight into the search bar's EditText. The search bar is created in the
     * constructor, so this works on any constructed instance.
     */
    public void setSearchContent(String content) {
        this.searchBar.searchInput.setText(content);
    }

    /**
     * Builds three sample entries, each flagged and with fixed nickname text.
     */
    private List<LabChatInfo> getData(){
        List<LabChatInfo> data = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            LabChatInfo searchInfo = new LabChatInfo();
            searchInfo.flagged = true;
            searchInfo.body = "";
            searchInfo.title = "昵称";
            data.add(searchInfo);
        }
        return data;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // SearchBarView.onMeasure reads only the width spec and takes its height from the input
        // field, so the height passed here does not decide the bar's height.
        UiUtils.measureExact(this.searchBar, width, height);
        // List height = total - search bar - status bar - padding. For example, 1920 - 120 - 60 - 48 = 1692px.
        UiUtils.measureExact(this.resultList, width, (height - this.searchBar.getMeasuredHeight()) - UiUtils.getStatusBarHeight() - this.padding);
        // The header's height equals the status bar height, and onLayout reads it to place the
        // search bar.
        UiUtils.measureExact(this.headerView, width, UiUtils.getStatusBarHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The search bar starts just below the header.
        UiUtils.layoutAt(this.searchBar, 0, this.headerView.getMeasuredHeight());
        // The list top is search bar + status bar + padding, which matches the subtraction in
        // onMeasure, so the list ends at the bottom edge: 120 + 60 + 48 = 228, and 228 + 1692 =
        // 1920.
        UiUtils.layoutAt(this.resultList, 0, this.searchBar.getMeasuredHeight() + UiUtils.getStatusBarHeight() + this.padding);
        UiUtils.layoutAt(this.headerView, 0, 0);
    }

    /**
     * padding and avatarSize are set before any child is created, because WaSearchItemView and
     * SearchBarView read them.
     */
    protected WaAddReSearcherListView(Context context) {
        super(context);
        this.padding = UiUtils.dpToPx(16);
        this.avatarSize = UiUtils.dpToPx(46);
        this.headerView = new View(context);
        addView(this.headerView);
        this.searchBar = new SearchBarView(context);
        addView(this.searchBar);
        this.resultList = new SearchResultRecycleView(this, context);
        addView(this.resultList);
    }

    /**
     * One result row at a fixed height of 69dp: avatar on the left, nickname 11dp after it, and
     * the invite badge aligned right.
     */
    class WaSearchItemView extends WaBaseRecycleItem<LabChatInfo> {
        private ImageView mAvatar;
        /**
         * Used only for the circle crop. Measurement uses the outer avatarSize, which is also
         * 46dp.
         */
        private int mAvatarSize = UiUtils.dpToPx(46);
        private TextView mInvite;
        private TextView mNickName;

        public WaSearchItemView(Context context) {
            super(context);
            setBackgroundColor(UiUtils.getColorCompat(R.color.c_text_white));
            this.mAvatar = new ImageView(context);
            this.mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            addView(this.mAvatar);
            this.mNickName = new TextView(context);
            this.mNickName.setPadding(WaAddReSearcherListView.this.padding, WaAddReSearcherListView.this.padding, WaAddReSearcherListView.this.padding, WaAddReSearcherListView.this.padding);
            this.mNickName.setText("昵称");
            this.mNickName.setTextSize(15.0f);
            this.mNickName.setTextColor(-12434878);
            addView(this.mNickName);
            this.mInvite = new TextView(context);
            this.mInvite.setPadding(WaAddReSearcherListView.this.padding, UiUtils.dpToPx(5), WaAddReSearcherListView.this.padding, UiUtils.dpToPx(5));
            this.mInvite.setText("邀请");
            this.mInvite.setTextSize(13.0f);
            this.mInvite.setTextColor(Color.WHITE);
            addView(this.mInvite);
        }

        @Override
        protected void onModelChanged(LabChatInfo item) {
            // The badge is refreshed on every bind, so a recycled row never keeps the previous
            // item's state.
            setInvite(item.flagged);

            this.mNickName.setText(item.title);
            // body is loaded as the avatar image, and a failed load shows user_empty_view.
            Glide.with(getContext()).load(item.body).apply(new RequestOptions().error(R.drawable.user_empty_view).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new CircleCropTransformation(WaApplication.appContext, this.mAvatarSize))).into(this.mAvatar);
        }

        @Override
        public void release() {
            ImageLoadHelper.clearImage(this.mAvatar);
        }

        /**
         * true shows the invited text on one fill colour, and false shows the invite text on
         * another. Each call builds a fresh GradientDrawable with 8dp corners.
         */
        public void setInvite(boolean invite) {
            if (invite) {
                this.mInvite.setText("已邀请");
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(-3421237);
                gradientDrawable.setCornerRadius((float) UiUtils.dpToPx(8));
                this.mInvite.setBackground(gradientDrawable);
                return;
            }
            this.mInvite.setText("邀请");
            GradientDrawable gradientDrawable2 = new GradientDrawable();
            gradientDrawable2.setColor(-13771901);
            gradientDrawable2.setCornerRadius((float) UiUtils.dpToPx(8));
            this.mInvite.setBackground(gradientDrawable2);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The row height ignores the given spec.
            int height = UiUtils.dpToPx(69);
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(this.mAvatar, WaAddReSearcherListView.this.avatarSize, WaAddReSearcherListView.this.avatarSize);
            // Both labels are measured UNSPECIFIED, so each takes its natural size, padding
            // included.
            this.mInvite.measure(0, 0);
            this.mNickName.measure(0, 0);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = WaAddReSearcherListView.this.padding;
            UiUtils.layoutAt(this.mAvatar, x, (getMeasuredHeight() - this.mAvatar.getMeasuredHeight()) / 2);
            // Nickname x at 16 + 46 + 11 = 73dp.
            int x2 = x + this.mAvatar.getMeasuredWidth() + UiUtils.dpToPx(11);
            UiUtils.layoutAt(this.mNickName, x2, (getMeasuredHeight() - this.mNickName.getMeasuredHeight()) / 2);
            // The badge's right edge sits one padding in from the row's right edge.
            UiUtils.layoutAt(this.mInvite, (getMeasuredWidth() - WaAddReSearcherListView.this.padding) - this.mInvite.getMeasuredWidth(), (getMeasuredHeight() - this.mInvite.getMeasuredHeight()) / 2);
        }
    }

    /**
     * A bar with the search icon on the left, the input next to it and the cancel label on the
     * right. Its height is the input field's natural height.
     */
    class SearchBarView extends ViewGroup {
        TextView cancelButton;
        WaAddReSearcherListView parent;
        ImageView searchIcon;
        EditText searchInput;

        protected SearchBarView(Context context) {
            super(context);
            this.parent = WaAddReSearcherListView.this;
            this.searchIcon = new ImageView(context);
            this.searchIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            this.searchIcon.setImageResource(R.drawable.bar_search);
            addView(this.searchIcon);
            this.searchInput = new EditText(context);
            this.searchInput.setSingleLine();
            this.searchInput.setBackground(null);
            addView(this.searchInput);
            this.cancelButton = new TextView(context);
            this.cancelButton.setText("取消");
            addView(this.cancelButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            // The icon slot reuses the 46dp avatar size.
            UiUtils.measureExact(this.searchIcon, this.parent.avatarSize, this.parent.avatarSize);
            this.cancelButton.measure(0, 0);
            // The input width reserves three paddings plus the icon and the cancel label. At
            // density 3 with a 1080px width: 1080 - 144 - 138 - cancel width.
            this.searchInput.measure(View.MeasureSpec.makeMeasureSpec((width - (this.parent.padding * 3)) - this.searchIcon.getMeasuredWidth() - this.cancelButton.getMeasuredWidth(), View.MeasureSpec.EXACTLY), 0);
            setMeasuredDimension(width, this.searchInput.getMeasuredHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = this.parent.padding;
            // The cancel label's right edge sits one padding in from the right edge.
            UiUtils.layoutAt(this.cancelButton, (getMeasuredWidth() - this.parent.padding) - this.cancelButton.getMeasuredWidth(), (getMeasuredHeight() - this.cancelButton.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(this.searchIcon, this.parent.padding, (getMeasuredHeight() - this.searchIcon.getMeasuredHeight()) / 2);
            // The input starts right after the icon with no gap, so it ends at width - 2*padding -
            // cancel. That leaves exactly one padding between it and the cancel label.
            UiUtils.layoutAt(this.searchInput, this.parent.padding + this.searchIcon.getMeasuredWidth(), (getMeasuredHeight() - this.searchInput.getMeasuredHeight()) / 2);
        }
    }

    private static class SearchResultRecycleView extends WaRecycleView<LabChatInfo> {
        final WaAddReSearcherListView owner;

        SearchResultRecycleView(WaAddReSearcherListView waAddReSearcherListView, Context context) {
            super(context);

            owner = waAddReSearcherListView;
        }

        @Override
        protected WaBaseRecycleItem<LabChatInfo> getItemView(ViewGroup parent, int viewType) {
            // owner.new is needed because WaSearchItemView is an inner class bound to the outer
            // view. The row uses the recycler's context.
            return owner.new WaSearchItemView(parent.getContext());
        }
    }
}
