/*
 * Shows the files of a model's FileItemList as a grid of FileUploadView tiles, three per row,
 * inside the inner FileLayout. Binding casts the model's data model; FileLayout then drops its old
 * tiles and builds one per file, and each tile opens a FileItemView through TalkUiManager when
 * tapped. The card measures FileLayout at its full width with an unspecified height and adds mGap
 * below it. Release empties the grid.
 */
package cn.fenbedex.talkmoment.group.combination;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.ChatImageView;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.home.user.ugc.FileItemList;
import cn.fenbedex.talkmoment.home.user.ugc.FileItemView;
import cn.fenbedex.talkmoment.home.user.ugc.FileUploadView;
import cn.fenbedex.talkmoment.home.user.ugc.UgcFile;

import unnamed.UiUtils;

public class WaGroupSteamCombinationFileCard extends WaGroupStreamCombinationBasicCard {

    private FileLayout mContentView;
    private FileItemList mFileData;

    public WaGroupSteamCombinationFileCard(@NonNull Context context) {
        super(context);
        // Gap in pixels between tiles, used both to size the tiles and to offset them during
        // layout.
        mMoreImagePadding = UiUtils.dpToPx(1);

        mContentView = new FileLayout(context);
        addView(mContentView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;

        // A height spec of 0 is UNSPECIFIED with size 0, so FileLayout's height comes only from
        // its rows of tiles.
        mContentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
        height += mContentView.getMeasuredHeight();
        setMeasuredDimension(width, height + mGap);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(mContentView, 0, 0);
    }

    @Override
    protected void onModelChanged(ChatListModel mModel) {
        super.onModelChanged(mModel);
        // A data model that is not a FileItemList throws ClassCastException here.
        mFileData = (FileItemList) mModel.getDataModel();
        mContentView.setFiles(mFileData);
    }

    @Override
    public void release() {
        super.release();
        mContentView.clear();
    }

    @Override
    public View getContent() {
        return mContentView;
    }

    class FileLayout extends FrameLayout {

        public FileLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);

            // Starts from the given height, which is 0 when the card measures this layout.
            int itemHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            // Tiles are square and three fit across with two gaps. Width 1080 and gap 3 give (1080
            // - 6) / 3 = 358, and four children make 2 rows, so height 716. With no children the
            // integer division still yields one row.
            int itemSize = (width - mMoreImagePadding * 2) / 3;
            // one row of square items for every three children
            itemHeight = itemHeight + ((getChildCount() - 1) / 3 + 1) * itemSize;

            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                UiUtils.measureExact(child, itemSize, itemSize);
            }

            setMeasuredDimension(width, itemHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);

                // Column is i % 3 and row is i / 3, so for i = 4 with 358-px tiles and a 3-px gap
                // the tile goes to (361, 361).
                int x = (child.getMeasuredWidth() + mMoreImagePadding) * (i % 3);
                int y = (child.getMeasuredHeight() + mMoreImagePadding) * (i / 3);

                UiUtils.layoutAt(child, x, y);
            }
        }

        public void setFiles(final FileItemList files) {
            // Removes the previous tiles so a rebind replaces them instead of appending.
            clear();
            removeAllViews();
            int count = files.files.size();
            for (int i = 0; i < count; i++) {
                final UgcFile file = files.files.get(i);
                FileUploadView fileUploadView = new FileUploadView(getContext());
                fileUploadView.setFileData(file);
                fileUploadView.getDeleteBtn().setVisibility(GONE);
                // Each listener captures its own file, so a tap opens that tile's file.
                fileUploadView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        FileItemView fileItemView = new FileItemView(getContext(), file);
                        TalkUiManager.getInstance().showView(fileItemView);
                    }
                });
                addView(fileUploadView);
            }
        }

        public void clear() {
            // Only children that are ChatImageView have their image cleared before all children
            // are removed.
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ChatImageView) {
                    ((ChatImageView) getChildAt(i)).clearImage();
                }
            }
            removeAllViews();
        }

    }
}
