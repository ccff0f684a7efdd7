/*
 * Turns BaseDialog into a full-size translucent black layer whose only child sits at the bottom,
 * and which closes when the layer itself is tapped. The showing and animating flags gate those
 * taps: taps are ignored while the close animation runs or when the dialog is not shown. detach
 * hides the overlay either at once or, when needAnimation is set, after a 200 ms fade of the whole
 * layer while the child slides down by its own height.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.corelib.core.ui.ViewUtil;

/**
 * 能关闭的dialog
 * 继承自基本Dialog
 */

public class DismissibleDialog extends BaseDialog implements View.OnClickListener {

    private boolean needAnimation = false;
    private boolean animating = false;       //动画中无反应
    private boolean showing = false;        //在展示中

    public DismissibleDialog(Context context) {
        super(context);
        // Because the dialog listens on itself, taps outside the child, or on a child that does
        // not handle them, close the dialog.
        setOnClickListener(this);
        applyDimBackground();
    }

    public boolean getIsAnimation(){
        return animating;
    }

    public boolean getIsShow(){
        return showing;
    }

    private void applyDimBackground() {
        setBackgroundColor(0x99000000);
    }

    public void setmNeedAnimation(boolean needAnimation){
        this.needAnimation = needAnimation;
    }
    @Override
    public void show() {
        showDefault();
    }

    @Override
    public void showDefault()
    {
        if (dialogStack == null) {
            dialogStack = new ArrayList<>();
        }
        showing = true;
        dialogStack.clear();
        dialogStack.add(this);

        DialogManager fc = TalkUiManager.getInstance().getFeatureContainer();
        if (fc != null) {
            // Passes false as the dim flag regardless of BaseDialog's dimBackground field; the
            // dimming comes from this view's own background colour.
            fc.showOverlay(this, false);
        }
        requestFocus();
    }

    @Override
    public void dismiss(){
        showing = false;
        detach();
        TalkUiManager.getInstance().hideKeyboard();
    }

    @Override
    public void detach() {
        if (dialogStack != null) {
            dialogStack.remove(this);
        }
        // With no child neither branch runs, so the overlay stays in place and only the stack
        // entry is removed.
        View child = getChildAt(0);
        if (child != null) {
            //没有动画效果直接移除
            if (!needAnimation) {
                DialogManager dialogManager = TalkUiManager
                        .getInstance().getFeatureContainer();
                if (dialogManager != null) {
                    dialogManager.hideOverlay();
                }
                animating = false;
            } else {
                // This is set before the animations start, so onClick ignores taps until
                // onAnimationEnd clears it.
                animating = true;
                //动画相关
                AlphaAnimation anim = new AlphaAnimation(1, 0);
                anim.setDuration(200);
                startAnimation(anim);

                // Slides the child down by exactly its measured height, moving it fully past the
                // bottom edge where onLayout placed it.
                TranslateAnimation tr = new TranslateAnimation(0, 0, 0, child.getMeasuredHeight());
                tr.setDuration(200);
                tr.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    //动画结束
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        DialogManager dialogManager = TalkUiManager
                                .getInstance().getFeatureContainer();
                        if (dialogManager != null) {
                            dialogManager.hideOverlay();
                        }
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                child.startAnimation(tr);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (animating) {
            return;
        }
        if (showing){
            if (v instanceof DismissibleDialog) {
                dismiss();
            }
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        View first = getChildAt(0);
        if (first != null) {
            first.measure(widthMeasureSpec, heightMeasureSpec);
            // The layer takes the full size it is offered rather than the child's size, so its
            // background covers the whole area.
            setMeasuredDimension(width, height);
        }else {
            setMeasuredDimension(0, 0);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View first = getChildAt(0);
        if (first != null) {
            // Bottom-aligns the child: for an 800 px tall layer and a 300 px child, the child's
            // top is at 500.
            ViewUtil.layoutChild(first, 0, getMeasuredHeight() - first.getMeasuredHeight());
        }
    }

}
