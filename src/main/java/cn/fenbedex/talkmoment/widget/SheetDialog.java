/*
 * Hosts a sheet at the bottom of a dismissible dialog and animates it. show fades a black backdrop
 * from transparent to alpha 0x99 while sliding the content up from one screen height below.
 * dismissAndClose runs the reverse and calls the base dismissal only when the slide-out ends, so
 * the view stays visible during the animation. SheetBuilder turns a SheetConfig into an
 * ActionSheet and wraps it in a dialog, and setContentView connects the sheet's cancel button to
 * dismissAndClose.
 */
package cn.fenbedex.talkmoment.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.List;

import unnamed.DismissibleDialog;
import unnamed.UiUtils;

public class SheetDialog extends DismissibleDialog {

    /**
     * Called from onRelease when non-null; nothing in this class assigns it.
     */
    protected DismissListener dismissListener;

    /**
     * show and dismissAndClose animate this view, so setContentView must run before either.
     */
    protected View contentView;
    protected boolean touchDismiss = true;

    public SheetDialog(@NonNull Context context) {
        super(context);
    }

    public void setTouchDismiss(boolean touchDismiss) {
        this.touchDismiss = touchDismiss;
    }

    public interface ItemClickListener {
        /**
         * ActionSheet passes the item text and its index.
         */
        void onItemClick(String item, int position, int resId);
    }

    @Override
    public void onRelease() {
        // The base release runs first, and the dismiss callback follows it.
        super.onRelease();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    public interface DismissListener {
        void onDismiss();
    }

    @Override
    public void setContentView(View view) {
        contentView = view;
        // Only an ActionSheet has a cancel button to connect; other views are stored and shown
        // without it.
        if (view instanceof ActionSheet) {
            ((ActionSheet) view).addCancelListener(new ActionSheet.CancelListener() {
                @Override
                public void onCancel() {
                    dismissAndClose();
                }
            });
        }
        super.setContentView(view);
    }

    @Override
    public void show() {
        super.show();

        // Fade in the dimmed background and slide the content up from the bottom
        ValueAnimator animator = ValueAnimator.ofInt(0, 0x99);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The animated value is the alpha channel of pure black, going from 0 to 0x99 (153
                // of 255).
                int value = Color.argb((int) valueAnimator.getAnimatedValue(), 0, 0, 0);
                setBackgroundColor(value);
            }
        });
        animator.start();

        // The slide starts a full screen height below its final position and ends at its laid-out
        // place.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, UiUtils.getScreenHeight(), 0);
        translateAnimation.setDuration(300);
        contentView.startAnimation(translateAnimation);
    }

    @Override
    public void dismissAndClose() {
        ValueAnimator animator = ValueAnimator.ofInt(0x99, 0);
        animator.setDuration(300);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = Color.argb((int) valueAnimator.getAnimatedValue(), 0, 0, 0);
                setBackgroundColor(value);
            }
        });
        animator.start();

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, UiUtils.getScreenHeight());
        translateAnimation.setDuration(300);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The base dismissal is deferred until the slide-out ends; calling it at once
                // would remove the content before the animation is seen.
                SheetDialog.super.dismissAndClose();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        contentView.startAnimation(translateAnimation);
    }

    public ActionSheet getContentView() {
        // Any other content yields a new ActionSheet built from a default config, which is not
        // attached to this dialog.
        if (contentView instanceof ActionSheet) {
            return (ActionSheet) contentView;
        } else {
            SheetConfig config = new SheetConfig();
            return new ActionSheet(getContext(), config);
        }
    }

    public static class SheetConfig {
        public String title;
        public List<String> items;
        public ItemClickListener itemListener;
        public boolean cancelable = true;
        /**
         * Item rows whose text equals this value are drawn in the highlight color.
         */
        public String cancelText = "";
    }

    public static class SheetBuilder {

        public SheetConfig config;

        public SheetBuilder() {
            config = new SheetConfig();
        }

        public SheetBuilder setTitle(String title) {
            config.title = title;
            return this;
        }

        public SheetBuilder setItems(List<String> items) {
            config.items = items;
            return this;
        }

        public SheetBuilder setCancelable(boolean cancelable) {
            config.cancelable = cancelable;
            return this;
        }

        public SheetBuilder setItemListener(ItemClickListener listener) {
            config.itemListener = listener;
            return this;
        }

        public SheetBuilder setCancelText(String text) {
            config.cancelText = text;
            return this;
        }

        public SheetDialog build(Context context) {
            // The sheet is built from the config as it is now; builder calls made after build do
            // not change this dialog.
            ActionSheet actionSheet = new ActionSheet(context, config);
            SheetDialog dialog = new SheetDialog(context);
            // setContentView registers the cancel listener that dismisses the dialog with its
            // slide-out animation.
            dialog.setContentView(actionSheet);
            // Mirrors config.cancelable into the dialog's touchDismiss flag.
            dialog.setTouchDismiss(config.cancelable);
            return dialog;
        }
    }
}
