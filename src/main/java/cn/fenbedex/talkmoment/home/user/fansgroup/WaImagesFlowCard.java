/*
 * Renders a recommend card as a footer row with one image centered beneath it, sized from the
 * first image of the card's chat message. setModel reads that image's width, height and URL, sizes
 * the view with a tall-image calculator, then loads the image through Glide. When the decoded
 * image is under 280 pixels on both sides, the card removes itself from the adapter; otherwise the
 * size is worked out again from the real image. onMeasure relies on the stored width and height,
 * so resetWidthAndHeight must run first.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;

import cn.fenbedex.corelib.core.INoProGuard;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.ChatMessage;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.chat.list.ChatImageView;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import unnamed.ImageSizeCalculator;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import unnamed.TallImageSizeCalculator;
import unnamed.UiUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class WaImagesFlowCard extends WaBaseRecycleItem<RecommendCard> implements INoProGuard
{
	private ChatImageView mImageView;			// show images

	private RequestBuilder mRequestBuilder; // image param
	private ImageSizeCalculator mBitmapCalculator;

    private int mSingleBitmapWidth;		// bitmap width
	private int mSingleBitmapHeight;		// bitmap height

	private int mMaxBitmapHeight;			// single bitmap max height
	private int mMaxBitmapWidth;			// bitmap max width
	private int mMinBitmapWidth;
	private int mMinBitmapHeight;

	private String mUrl = "";

	private ImageSizeCalculator.TargetSize mTransformParam; // transform bitmap param

	private int mMinArea; // min area

	protected boolean mIsRequest = false; // is request
	private int mRoundSize = 0;			// round

	private int mNumPadding = 0;

    private int mBorder=0;

    private static final int MAX_BITMAP_HEIGHT = 160;

    private static final int MIN_BITMAP_HEIGHT = 60;

    private static final int MIN_BITMAP_WIDTH = 60;

	private static final int SINGLE_BITMAP_HEIGHT = 140;

	private FansGroupMemberView mFooter;

	private WaRecycleAdapter mAdapter;

	public WaImagesFlowCard(Context context, WaRecycleAdapter adapter)
    {
        super(context);
		mAdapter = adapter;

		mImageView = new ChatImageView(getContext());

		mImageView.setIsBigImg(true);
		// Returning true consumes long clicks so they go no further.
		mImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});

		addView(mImageView);


		// A debounced tap opens a detail view built from mModel, so it shows whichever card was
		// bound last.
		mImageView.setOnClickListener(new DebouncedClickListener(true) {
			@Override
			public void onSafeClick(View view) {
				GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), mModel);
				TalkUiManager.getInstance().showView(detailView);
			}
		});

		mFooter = new FansGroupMemberView(getContext());
		addView(mFooter);

    }

	@Override
	protected void onModelChanged(RecommendCard model) {
		setModel(model);
	}

	@Override
	public void release()
	{
		super.release();
		// Clears the image after the base class has released.
		mImageView.clearImage();
	}

	@Override
	public void setModel(RecommendCard card)
	{
		// mModel is stored before the early returns, so a tap still opens details for a card that
		// has no image.
		mModel = card;

		mImageView.imageType = 2;

		ChatMessage message = card.message;
		// A missing message, an empty item list or a null first item returns here and leaves the
		// previous size and image in place.
		if (message == null) {
			return;
		}

		if (message.items == null || message.items.size() == 0) {
			return;
		}

		// Only the first item and its first image are used; the casts expect an image-list item.
		ChatItemModel item = (ChatItemModel) message.items.get(0);
		if (item == null) {
			return;
		}

		ChatImageListModel imageModel = (ChatImageListModel) item.dataModel;

		int width = imageModel.getWidth(0);
		int height = imageModel.getHeight(0);
		String url = imageModel.getSrc(0);

		mBitmapCalculator = new TallImageSizeCalculator(getContext());

		if(!StringUtils.isEmpty(url)) {
			// Cleared so the previous card's real-size result does not carry over before the new
			// image is ready.
			mTransformParam = null;

			// The first pass uses the sizes recorded in the message, before any pixels arrive.
			ImageSizeCalculator.TargetSize param = mBitmapCalculator.calculate(width, height);

			resetWidthAndHeight(param.getWidth(), param.getHeight());
			mUrl = url;
			// When offline, the size is set but nothing is loaded, and the footer is not updated.
			if(ClickGuard.isNetworkUnavailable(getContext())){
				return;
			}
			mRequestBuilder = Glide.with(getContext()).load(mUrl).apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL));

			mRequestBuilder.addListener(new RequestListener<Drawable>() {
				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
					int height = resource.getIntrinsicHeight();
					int width = resource.getIntrinsicWidth();

					// Only one side needs to reach 280: 200x270 is removed, while 200x300 is kept.
					if (width < 280 && height < 280) { //如果没有大于 280，就把 view 移除
						mAdapter.remove(card);
						return false;
					}

					mTransformParam = mBitmapCalculator.calculate(width, height);
					// A cropped GIF is switched to its full height instead of being cut.
					if (mTransformParam.isCropped && resource instanceof GifDrawable) {
						mTransformParam.height = mTransformParam.fullHeight;
						mTransformParam.isCropped = false;
					}

					boolean isCropped = mTransformParam.isCropped;

					resetWidthAndHeight(mTransformParam.getWidth(), mTransformParam.getHeight());

					// Returning false lets Glide go on and set the drawable on its target.
					return false;
				}

				@Override
				public boolean onLoadFailed(@Nullable GlideException error, Object model, Target target, boolean isFirstResource) {

					return false;
				}
			});

			// show load image
			loadUrl();
			mFooter.setData(mModel);
		}
	}

	// load bitmap
	private void loadUrl()
	{
		try {
			// Clears, sets the placeholder, then loads; an IllegalStateException from these steps
			// is swallowed.
			mImageView.clearImage();
			mImageView.setPlaceHolder(zmcn.fenbedex.zm.R.drawable.placeholder);
			if (mRequestBuilder != null) {
				mImageView.loadImage(mUrl, mRequestBuilder);
			}
		} catch (IllegalStateException e) {
		}
	}

	private void resetWidthAndHeight(int width, int height) {
		// Returns early only when the new size matches both the stored size and the current
		// measured size; otherwise it stores the new size, replacing a 0 width or height with the
		// max fields.
		if (height == mSingleBitmapHeight) {
			if (height == getMeasuredHeight()) {
				if (width == mSingleBitmapWidth)  {
					if (width == getMeasuredWidth()) {
						return;
					}
				}
			}
		}
		mSingleBitmapHeight = height;
		mSingleBitmapWidth = width;
		if (mSingleBitmapHeight == 0 || mSingleBitmapWidth == 0) {
			mSingleBitmapWidth = mMaxBitmapWidth;
			mSingleBitmapHeight = mMaxBitmapHeight;
		}
	}

    @Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);

       	UiUtils.measureExact(mImageView, mSingleBitmapWidth, mSingleBitmapHeight);

        // The footer gets the parent's width spec and an unspecified height.
        mFooter.measure(widthMeasureSpec, 0);

		// Height is the image plus the footer, e.g. 420 + 96 = 516.
		setMeasuredDimension(width, mImageView.getMeasuredHeight() + mFooter.getMeasuredHeight());
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = 0;
		int top = 0;
        // The footer goes at the top-left and the image is centered directly below it.
        UiUtils.layoutAt(mFooter, left, top);

        left = (getMeasuredWidth() - mImageView.getMeasuredWidth()) / 2;
		top = mFooter.getBottom();
		UiUtils.layoutAt(mImageView, left, top);
	}
}
