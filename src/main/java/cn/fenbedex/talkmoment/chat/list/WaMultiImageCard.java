/*
 * Shows a chat message's images as a grid card. setModel wraps the model's data in a
 * ChatImageListModel and hands it to ImageGrid, which rebuilds one clickable ImageItem2 per image,
 * marks the edge flags and starts each Glide load. Two images sit side by side at half width, and
 * any other count fills rows of three square cells. The measure and layout passes share mGap,
 * mItemWidth and mItemHeight. Tapping an image opens the shared image viewer at its index, and the
 * viewer's result callback rebinds the grid.
 */
package cn.fenbedex.talkmoment.chat.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.load.DataSource;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.IntMath;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;

import java.util.Map;

import unnamed.ClickGuard;
import unnamed.ShareManager;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import zmcn.fenbedex.zm.R;

public class WaMultiImageCard extends WaChatBasicCard implements View.OnLongClickListener, INoProGuard {
    private ImageGrid mContentView;
    private int mItemHeight;
    private int mItemWidth;

    /**
     * The image list for the current model, replaced with a new object on each rebinding setModel;
     * every cell's click handler reads it.
     */
    private ChatImageListModel mFireworksImgModel;
    /**
     * Spacing in pixels between cells, set to 2 dp when the grid is constructed and read by both
     * onMeasure and onLayout.
     */
    private int mGap;

    public WaMultiImageCard(Context context) {
        super(context, "multi_image");
        // The grid built here is the view getContent returns; onLongClick consumes long presses on
        // it.
        mContentView = new ImageGrid(getContext());
        mContentView.setOnLongClickListener( this );
    }

    @Override
    public void setModel(final ChatListModel model) {
        super.setModel(model);

        // When the super call has set mIsSameModel, the grid and its loaded images stay as they
        // are. Otherwise every cell view is thrown away and recreated.
        if( mIsSameModel ) return;

        mFireworksImgModel = new ChatImageListModel( model.getData() );
        mContentView.bindImages( mFireworksImgModel );
    }

    @Override
    public ViewGroup getContent() {
        return mContentView;
    }

    @Override
    public void release() {
        super.release();
        if( mContentView != null ) {
            mContentView.recycleItems();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long press as handled, so nothing else responds to it.
        return true;
    }

    /**
     * One grid cell. index ties it to its position in mFireworksImgModel, and bindImages sets the
     * edge flags.
     */
    private class ImageItem2 extends ChatImageView {
        public ImageItem2(Context context) {
            super(context);
            setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View v ) {
                    // The statistics call is wrapped so that a failure in it can't stop the tap
                    // from being handled.
                    try{
                        StatisticsCenter.getInstance().onEvent(getContext(), "comment_pic");
                    }catch(Exception e){}

                    // No viewer opens while there is no model or while its first image has an
                    // empty source.
                    if( mFireworksImgModel == null || TextUtils.isEmpty(mFireworksImgModel.getSrc(0)) ) return;
                    // Only a model whose id is 999 opens the viewer. For any other id, the tap
                    // records the statistic and nothing more.
                    if( mFireworksImgModel.id == 999 ) {
                        if( index >= mFireworksImgModel.getTotal() ) {
                            return;
                        }
                        // Each tap replaces the model's callback, so the viewer's result rebuilds
                        // the whole grid from this same model object.
                        mFireworksImgModel.setCallback(new ResultCallback<Integer>() {
                            @Override
                            public void onResult(Integer value) {
                                mContentView.bindImages( mFireworksImgModel );
                            }
                        });

                        // lastUpdate takes the chat item's id only when the wrapped model is a
                        // ChatItemModel; otherwise it keeps its previous value.
                        if( WaMultiImageCard.this.mModel.getModel() instanceof ChatItemModel ) {
                            mFireworksImgModel.lastUpdate = ((ChatItemModel) WaMultiImageCard.this.mModel.getModel()).id;
                        }

                        ShareManager.getInstance().showImageAt(mFireworksImgModel, index);
                    }
                }
            } );
        }

        public boolean isFirst = false;
        public boolean isTopEdge = false;
        public boolean isRightEdge = false;
        public boolean isBottomEdge = false;

        private int index;
        private RequestBuilder request;

        public void setIndex( int i ) {
            index = i;
        }

        /**
         * Builds one Glide request for the params' src, with an error placeholder and no
         * animation. The request is kept in a field so the failure listener can retry with it, and
         * loadFromParams starts the actual load. Nothing loads once the context is destroyed.
         */
        public void loadImage( final Map params, final int position ) {
            if( ClickGuard.isContextDestroyed( getContext() ) ) return;

            final String src = (String) params.get( "src" );

            RequestOptions requestOptions = new RequestOptions().
                    error( R.drawable.multiimage_placeholder ).dontAnimate();
            request = Glide.with(getContext())
                    .load(src)
                    .apply(requestOptions)
                    .listener(new RequestListener<Drawable>() {

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            try {
                                if (e != null && model != null) {
                                    // 小图加载失败时改为加载原图
                                    if (model.toString().endsWith("_small") && (Boolean) params.get("small") == true) {
                                        // Setting the flag to false before retrying means a
                                        // failure of the retried load won't pass the small check
                                        // again. A missing small entry throws on unboxing, and the
                                        // catch swallows it, so no retry happens.
                                        params.put("small", false);
                                        if (request != null) {
                                            loadFromParams(params, request);
                                        }
                                    }
                                }
                            } catch (Exception e1) {
                            }
                            // Returning false lets Glide go on to show the error drawable from
                            // requestOptions.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Returning false lets Glide set the drawable on the target as usual.
                            return false;
                        }
                    });

            if (request != null) {
                loadFromParams(params, request);
            }
        }

        /**
         * Clears all four edge flags. bindImages calls this outside lab mode, so the flags survive
         * only in lab mode.
         */
        public void reset() {
            isFirst = false;
            isTopEdge = false;
            isRightEdge = false;
            isBottomEdge = false;
        }
    }

    private class ImageGrid extends FrameLayout {
        public ImageGrid(Context context) {
            super(context);
            mGap = UiUtils.dpToPx(2);
        }

        /**
         * Clears each old cell's image before removing the views. It then adds one ImageItem2 per
         * image, with type 1 in lab mode and type 2 otherwise.
         */
        public void bindImages(ChatImageListModel fireworksImgModel) {
            for( int i=0; i<getChildCount(); i++ ) {
                ChatImageView iv = (ChatImageView) getChildAt(i);
                iv.clearImage();
            }

            removeAllViews();
            int count = fireworksImgModel.getTotal();
            for (int i = 0; i < count; i++) {
                ImageItem2 item = new ImageItem2(getContext());
                item.setIndex(i);
                if( isInLab() ) {
                    item.imageType = 1;
                } else {
                    item.imageType = 2;
                }
                addView(item);
            }
            // Edge flags, traced for five images. Child 0 is first. Child 2 is top edge because
            // there are more than three. Child (ceil(5/3)-1)*3 = 3 is bottom edge. Child 4, the
            // last one, is right edge, and so is child 3-1 = 2. With two images, child 1 is top
            // and right edge and child 0 is bottom edge.
            int size = getChildCount();
            ((ImageItem2)getChildAt(0)).isFirst = true;
            if( size <= 3 ) {
                ((ImageItem2)getChildAt(size - 1)).isTopEdge = true;
            } else {
                ((ImageItem2)getChildAt(2)).isTopEdge = true;
            }
            if( size == 2 ) {
                ((ImageItem2)getChildAt(0)).isBottomEdge = true;
            } else {
                ((ImageItem2)getChildAt((IntMath.divideCeil(size, 3) - 1) * 3)).isBottomEdge = true;
            }
            ((ImageItem2)getChildAt(size - 1)).isRightEdge = true;
            if( size > 2 && size % 3 != 0) {
                ((ImageItem2)getChildAt((IntMath.divideCeil(size, 3) - 1) * 3 - 1)).isRightEdge = true;
            }

            // Outside lab mode the flags just set are cleared again before each cell loads its own
            // params from the model.
            for (int i = 0; i < size; i++) {
                ImageItem2 item2 = (ImageItem2) getChildAt(i);
                if( !isInLab() ) {
                    item2.reset();
                }
                item2.loadImage(fireworksImgModel.getItem(i), i);
            }
        }

        /**
         * Only the width comes from the parent; the height follows from the cell size. Take a 1000
         * px width and a 6 px gap. Two images give 497 px cells and a 497 px height. Five images
         * give (1000-12)/3 = 329 px cells in two rows, so the height is 329*2+6 = 664 px. Each
         * child is measured exactly to the cell size, which onLayout reuses.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            int count = getChildCount();
            int height;

            if (count == 2) {
                mItemWidth = (width - mGap) / 2;
                mItemHeight = mItemWidth;
                height = mItemHeight;
            } else {
                int lines = IntMath.divideCeil(count, 3);
                mItemWidth = (width - mGap * 2) / 3;
                mItemHeight = mItemWidth;
                height = mItemHeight * lines + mGap * (lines - 1);
            }

            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                UiUtils.measureExact(child, mItemWidth, mItemHeight);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                int x, y;
                // Child i goes to column i mod 3 and row i div 3, and each step is one cell plus
                // the gap. With two 497 px cells, the second sits at x = 497+6 = 503.
                int mod3 = IntMath.remainder(i, 3);
                int mod2 = IntMath.quotient(i, 3);
                x = mod3 * (mItemWidth + mGap);
                y = mod2 * (mItemHeight + mGap);
                UiUtils.layoutAt(child, x, y);
            }
        }

        /**
         * Drops each cell's loaded image but leaves the cell views in place.
         */
        public void recycleItems() {
            for( int i=0; i<getChildCount(); i++ ) {
                ChatImageView item2 = (ChatImageView) getChildAt(i);
                item2.clearImage();
            }
        }
    }
}
