/*
 * Shows one chat image in a frame: a zoomable main image with gif and long-picture badges drawn
 * over its bottom corners. loadFromParams reads the source, thumbnail and size flag from a map. It
 * then chooses between the cached full image, a thumbnail and a GIF first frame, and sends each
 * one through loadImage, which posts the actual load to TalkUiManager. currentParams holds the
 * latest request, so asynchronous callbacks from an older loadFromParams, or any that arrive after
 * clearImage, are dropped. When drawableTarget is set, loads go to it instead of to mainImage.
 */
package cn.fenbedex.talkmoment.chat.list;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;

import java.util.Map;

import unnamed.ClickGuard;
import unnamed.GroupSettings;
import unnamed.ImageLoadHelper;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.Target;
import cn.fenbedex.corelib.core.Logger2;
import unnamed.UiUtils;
import unnamed.ZoomImageView;

import zmcn.fenbedex.zm.R;

public class ChatImageView extends FrameLayout {
  public boolean bigImg = false;

  /**
   * Padding around the gif badge, converted from dp to pixels once per instance.
   */
  private int paddingH = UiUtils.dpToPx(8);
  private int paddingV = UiUtils.dpToPx(6);

  protected ZoomImageView mainImage;
  protected ImageView gifIcon;
  protected ImageView longPicIcon;

  public int imageType;

  public ChatImageView(Context context) {
    super(context);
    mainImage = new ZoomImageView(context);
    mainImage.setOnDoubleTapListener(null);
    mainImage.setOnClickListener(null);
    mainImage.setOnTouchListener(null);
    addView(mainImage);

    //gif 标识
    gifIcon = new ImageView(context);
    gifIcon.setBackgroundResource(R.drawable.combination_gif);
    gifIcon.setVisibility(GONE);
    gifIcon.setPadding(paddingH, paddingV, paddingH, paddingV);
    addView(gifIcon);

    longPicIcon = new ImageView(context);
    longPicIcon.setImageResource(R.drawable.combination_longpic);
    longPicIcon.setVisibility(GONE);
    addView(longPicIcon);

    refreshNetworkState(false);
  }

  public void setImageScaleType(ImageView.ScaleType scaleType) {
    mainImage.setScaleType(scaleType);
  }

  public void setImageResource(int resId) {
    mainImage.setImageResource(resId);
  }

  /**
   * Only a true value changes the fit scale; passing false keeps whatever scale mainImage already
   * has.
   */
  public void setIsBigImg(boolean bigImg) {
    this.bigImg = bigImg;

    if (this.bigImg) {
      mainImage.setFitXYScale(1.5f);
    }
  }

  protected void refreshNetworkState(boolean disableNetwork) {
    if (ClickGuard.isContextDestroyed(getContext())) {
      return;
    }
  }

  public void setLongPicVisible(boolean longPicVisible) {
    if (longPicVisible) {
      longPicIcon.setVisibility(VISIBLE);
    } else {
      longPicIcon.setVisibility(GONE);
    }
  }

  /**
   * When non-null, loadImage sends requests here instead of straight into mainImage, so the caller
   * decides how the drawable is shown.
   */
  public Target<Drawable> drawableTarget;

  /**
   * Returns without loading for an empty URL or a destroyed context. The work runs as a posted
   * task that first clears the previous request on mainImage and blanks the drawable, so an old
   * image cannot linger while the new one loads. Exceptions from the loader are swallowed, and the
   * source tag is written even if loading threw.
   */
  public void loadImage(final String imageUrl, final RequestBuilder loader) {
    if (StringUtils.isEmpty(imageUrl)) {
      return;
    }
    if (ClickGuard.isContextDestroyed(getContext())) {
      return;
    }

    TalkUiManager.getInstance().post(new BaseTask() {
      @Override
      public void execute() {
        ImageLoadHelper.clearImage(mainImage);
        mainImage.setImageDrawable(null);
        try {
          if (drawableTarget != null) {
            loader.load(imageUrl).into(drawableTarget);
          } else {
            loader.load(imageUrl).into(mainImage);
          }
        } catch (Exception e) {
        }
        mainImage.setTag(R.id.image_src, imageUrl);
      }
    });
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Sizes are taken from the specs whatever their mode, so the parent must give this view a real
    // size. The main image fills it exactly, while the badges keep their natural size.
    int w = MeasureSpec.getSize(widthMeasureSpec);
    int h = MeasureSpec.getSize(heightMeasureSpec);
    setMeasuredDimension(w, h);
    UiUtils.measureExact(mainImage, w, h);
    gifIcon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
    longPicIcon.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
  }

  @Override
  protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
    UiUtils.layoutAt(mainImage, 0, 0);
    int gifIconGap = UiUtils.dpToPx(8);
    int bottomGap = UiUtils.dpToPx(4);
    // Bottom-right corner, 8dp from the right edge and 4dp from the bottom. At density 2, with a
    // 200x150px view and a 40x20px badge, x = 200-40-16 = 144 and y = 150-20-8 = 122.
    UiUtils.layoutAt(gifIcon, getMeasuredWidth() - gifIcon.getMeasuredWidth() - gifIconGap, getMeasuredHeight() - gifIcon.getMeasuredHeight() - bottomGap);

    // Same bottom gap but 8dp from the left edge, so the two badges sit in opposite corners.
    UiUtils.layoutAt(longPicIcon,gifIconGap, getMeasuredHeight() - longPicIcon.getMeasuredHeight() - bottomGap);
  }

  public void setScaleType(ImageView.ScaleType scaleType) {
    mainImage.setScaleType(scaleType);
  }

  public void setColorFilter(int color) {
    mainImage.setColorFilter(color);
  }

  public void clearImage() {
    // Clearing currentParams makes every callback still pending from loadFromParams treat itself
    // as stale and stop.
    currentParams = null;
    try {
      ImageLoadHelper.clearImage(mainImage);
    } catch (Exception e) {
    }
    mainImage.setImageDrawable(null);
  }

  protected Map imageParams;

  private Map currentParams;

  public void loadFromParams(final Map params, final RequestBuilder loader) {
    refreshNetworkState(false);
    imageParams = params;
    currentParams = params;
    // Network loads count as disabled when group settings are enabled without flux.
    boolean disableNetwork = GroupSettings.getInstance().isEnabled() && !GroupSettings.getInstance().isFlux();
    String originUrl = (String) imageParams.get("src");
    String thumbUrl = (String) imageParams.get("thumb");
    Boolean small = (Boolean) imageParams.get("small");
    // params must hold a non-null Boolean under "small". When it is true, "src" and "thumb" must
    // also be non-null strings, since unboxing or calling contains on null would throw. Only URLs
    // on the chat service host get the "_small" suffix.
    if (small) {
      if (originUrl.contains("chat-service.example")) {
        originUrl = originUrl + "_small";
      }
      if (thumbUrl.contains("chat-service.example")) {
        thumbUrl = thumbUrl + "_small";
      }
    }
    this.imageUrl = originUrl;
    // For big images while group settings are enabled, the thumbnail is skipped and tUrl is left
    // empty.
    final String tUrl = bigImg && GroupSettings.getInstance().isEnabled() ? "" : thumbUrl;

    final boolean finalDisableNetwork = disableNetwork;
    ImageLoadHelper.preloadGifDrawable(getContext(), imageUrl, new ResultCallback<Boolean>() {
      @Override
      public void onResult(Boolean isCache) {
        // If the preload reports the full image as cached, it is shown at once. Otherwise any
        // thumbnail is shown first, and the next step decides whether the full image follows.
        if (isStaleRequest(params)) return;
        if (isCache) {
          Logger2.debug("dev 1 ++++ image iscached " + imageUrl);
          loadImage(imageUrl, loader);
          return;
        }
        if (!StringUtils.isEmpty(tUrl)) {
          Logger2.debug("dev 1 ++++ image load thumb " + tUrl);
          loadImage(tUrl, loader);
        }
        invokeCallback(new ResultCallback<Boolean>() {
          @Override
          public void onResult(Boolean useCache) {
            if (isStaleRequest(params)) return;
            if (useCache) {
              if (finalDisableNetwork) {
                loadImage(imageUrl, loader);
                return;
              } else {
                TalkUiManager.getInstance().post(new BaseTask() {
                  @Override
                  public void execute() {
                    refreshNetworkState(true);
                  }
                });

              }
            }

            // With no thumbnail, an uncached full image is loaded directly.
            if (StringUtils.isEmpty(tUrl)) {
              if (!useCache) {
                loadImage(imageUrl, loader);
                return;
              }
              ImageLoadHelper.cacheGifFirstFrame(getContext(), imageUrl, new FlaggedResultCallback<String, String>() {
                @Override
                public void onResult(String s, String firstFramePath) {
                  // Results for a different URL are ignored, and a null path means no first frame
                  // was cached.
                  if (!imageUrl.equals(s)) {
                    return;
                  }
                  if (firstFramePath == null) {
                    return;
                  }
                  if (isStaleRequest(params)) return;

                  loadImage(firstFramePath, loader);
                }
              }
              );
            }
          }
        });
      }
    });
  }

  /**
   * Runs the callback synchronously on the calling thread, always passing false.
   */
  private void invokeCallback(ResultCallback callback) {
    boolean isCache = false;
    callback.onResult(isCache);
  }

  // True once a newer loadFromParams or clearImage call has replaced these params.
  private boolean isStaleRequest(Map params) {
    // Identity comparison: a newer call with an equal but distinct map still makes older callbacks
    // stale.
    return params != currentParams;
  }

  /**
   * Full-image URL of the latest loadFromParams, including any "_small" suffix. The callbacks read
   * this field rather than a local copy.
   */
  private String imageUrl;

  public void setPlaceHolder(int resId) {
    mainImage.setImageResource(resId);
  }

  public ImageView getImageView() {
    return mainImage;
  }
}
