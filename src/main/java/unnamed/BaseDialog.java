/*
 * Keeps dialogs as plain views shown through the feature container's overlay instead of a window.
 * Showing records the dialog in the static dialogStack and asks DialogManager to show it with the
 * dim flag. dismiss and detach remove it from the stack and hide the overlay, and dismiss also
 * hides the keyboard. The host reports final removal through onRelease, which runs the onDismissed
 * hook. Layout sizes the dialog to its single child and pins that child to the top-left corner.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.corelib.core.ui.ViewUtil;

/**
 * dialog的基类
 */

public class BaseDialog extends ViewGroup {

    /**
     * 当前展示中的dialog
     */
    public static List<BaseDialog> dialogStack;

    //消息对话框遮罩
    private boolean dimBackground = true;

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * Replaces any previous content, so the dialog holds one child; the measure and layout code
     * below only looks at child 0.
     */
    public void setContentView(View view) {
        removeAllViews();
        addView(view);
    }

    public void show() {
        showWithStyle(R.style.DialogAnim);
    }

    public void showWithStyle(int style) {
        showDefault();
    }

    public void showDefault() {
        // The list is created lazily because releaseAll can set it back to null; it is cleared
        // before the add, so after a show it holds only this dialog.
        if (dialogStack == null) {
            dialogStack = new ArrayList<>();
        }
        dialogStack.clear();
        dialogStack.add(this);

        DialogManager fc = TalkUiManager.getInstance().getFeatureContainer();
        if (fc != null) {
            fc.showOverlay(this, dimBackground);
        }
        requestFocus();
    }

    /**
     * Unlike dismiss, this leaves the soft keyboard as it is.
     */
    public void detach() {
        if (dialogStack != null) {
            dialogStack.remove(this);
        }
        DialogManager fc = TalkUiManager.getInstance().getFeatureContainer();
        if (fc != null) {
            fc.hideOverlay();
        }
    }

    public void dismiss() {
        if (dialogStack != null) {
            dialogStack.remove(this);
        }
        DialogManager fc = TalkUiManager.getInstance().getFeatureContainer();
        if (fc != null) {
            fc.hideOverlay();
        }
        TalkUiManager.getInstance().hideKeyboard();
    }

    /**
     * Closes the dialog the way the subclass dismisses it; subclasses that animate out override
     * this and call it when the animation ends.
     */
    public void dismissAndClose() {
        dismiss();
    }

    /** The host took this dialog off the screen, however it was closed. */
    public void onRelease() {
        if (dialogStack != null) {
            dialogStack.remove(this);
        }
        // By the time onDismissed runs, the stack entry for this dialog is already gone.
        onDismissed();
    }

    /** Called once the dialog is off the screen. */
    public void onDismissed() {
    }

    public void setDimBackground(boolean isDimBackground) {
        dimBackground = isDimBackground;
    }

    //释放dialog宿主
    public static void releaseAll() {
        // Drops the list entirely; the next showDefault creates a fresh one.
        if (dialogStack != null) {
            dialogStack.clear();
            dialogStack = null;
            Logger2.info("cw dialog all release");
        }
    }


    public void refresh() {

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken from the first child measured with the parent's specs; with no child
        // the dialog measures 0 by 0.
        View first = getChildAt(0);
        if (first != null) {
            first.measure(widthMeasureSpec, heightMeasureSpec);
            setMeasuredDimension(first.getMeasuredWidth(), first.getMeasuredHeight());
        }else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View first = getChildAt(0);
        if (first != null) {
            ViewUtil.layoutChild(first, 0, 0);
        }
    }
}
