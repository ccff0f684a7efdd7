/*
 * Displays one danmu as a fixed-height bubble with centered white text and an optional delete
 * icon, and drives its time on screen. setModel copies the DanmuData styles into the view and must
 * run before show, which plays the enter animation and posts dismissTask to play the exit
 * animation and hide the view after 3 seconds. Taps shake the view and postpone dismissal, and for
 * the user's own danmu they also reveal the delete icon. The delete icon fetches the bean balance
 * and builds a confirm popup. On confirmation, deleteDanmu animates the view out, drops the model
 * from the host card's list and asks DanmuMenuManager to delete it.
 */
package cn.fenbedex.talkmoment.danmu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.group.GroupCardData;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;

import java.util.ArrayList;

import unnamed.SlidePanel;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

// 弹幕显示视图
public class DanmuView extends ViewGroup {

    /**
     * Style codes handed to DanmuUtils; all start at 0 until setModel or a setter changes them,
     * and getDanmu reads them back.
     */
    private int foregroundStyle = 0;
    private int backgroundStyle = 0;
    private int bubbleStyle = 0;
    private int animStyle = 0;

    /**
     * Set by setModel; show, dismissTask, confirmDelete and deleteDanmu all dereference it, so it
     * must be set before any of them runs.
     */
    private DanmuData model;
    protected String text = "";
    /**
     * Tap intensity: each tap adds 1, and countdownTask takes 1 away every 500 ms after the last
     * tap, so rapid taps stack up.
     */
    private int clickCount = 0;

    protected TextView textView;
    private ImageView deleteIcon;

    protected DanmuIconView bubbleView;

    /**
     * True when the view shows the current user's danmu; setModel can only turn it on, never off.
     */
    private boolean ownDanmu = false;

    public DanmuView(Context context, boolean ownDanmu) {
        super(context);

        this.ownDanmu = ownDanmu;

        bubbleView = new DanmuIconView(getContext());
        addView(bubbleView);

        textView = new TextView(getContext());
        // The padding counts in the text's measured width, so the bubble extends 12dp past the
        // text on each side.
        textView.setPadding(UiUtils.dpToPx(12), 0, UiUtils.dpToPx(12), 0);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(14F);

        addView(textView);

        deleteIcon = new ImageView(getContext());
        deleteIcon.setImageResource(R.drawable.ugc_delete);
        deleteIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });
        addView(deleteIcon);

        // Starts hidden; relayout shows it for an own danmu on tap, and onMeasure only adds room
        // for it while it is visible.
        UiUtils.hide(deleteIcon);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel the pending dismissal first so a tap keeps the danmu on screen; it is
                // reposted below with a longer delay.
                removeCallbacks(dismissTask);
                clearAnimation();

                clickCount ++;
                // The swing grows with the tap count: at clickCount 2 the view rotates up to 10
                // degrees around its center, cycling 3 times over 2000 ms.
                RotateAnimation anim = new RotateAnimation(0, 5 * clickCount, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                anim.setInterpolator(new CycleInterpolator(clickCount + 1));
                anim.setDuration(1000 * clickCount);
                startAnimation(anim);

                // Restart the decay chain so clickCount only starts dropping 500 ms after the
                // latest tap.
                removeCallbacks(countdownTask);
                scheduleCountdown();

                // dismissTask is nulled once the view is detached; stop here so nothing is posted
                // on a detached view.
                if(dismissTask == null) {
                    return;
                }

                // An own danmu gets the delete icon and a 5 s grace period after the shake, e.g.
                // 7000 ms at clickCount 2; others get 200 ms past the shake, e.g. 2200 ms.
                if(DanmuView.this.ownDanmu) {
                    relayout();
                    postDelayed(dismissTask, 1000 * clickCount + 5000);
                }
                else {
                    postDelayed(dismissTask, 1000 * clickCount + 200);
                }

            }
        });
    }

    /**
     * Reads model.animation, so setModel must run first; the 3000 ms dismissal is what a tap
     * cancels and reposts.
     */
    public void show() {
        // 播放进入动画
        DanmuUtils.playAnimation(this, model.animation, true, null);

        // 延时3秒播放退出动画并消失掉
        postDelayed(dismissTask, 3000);
    }

    /**
     * Exit path shared by show, taps and the popups: it plays the model's exit animation and hides
     * the view whether the animation ends or is cancelled. onDetachedFromWindow sets it to null,
     * and the callers check for that before reposting.
     */
    private BaseTask dismissTask = new BaseTask() {
        @Override
        public void execute() {
            DanmuUtils.playAnimation(DanmuView.this, model.animation, false, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    UiUtils.hide(DanmuView.this);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    UiUtils.hide(DanmuView.this);
                }
            });
        }
    };

    /**
     * Delete-time exit: a 500 ms jitter of up to 5dp per axis cycling 5 times, then a 100 ms
     * shrink to 30% with a fade kept by setFillAfter, then a hide 200 ms later, about 700 ms after
     * the start.
     */
    private void playExitAnimation() {
        int toX = (int)(Math.random() * UiUtils.dpToPx(5));
        int toY = (int) (Math.random() * UiUtils.dpToPx(5));

        TranslateAnimation anim = new TranslateAnimation(0, toX, 0, toY);
        anim.setInterpolator(new android.view.animation.CycleInterpolator(5));
        anim.setDuration(500);
        startAnimation(anim);

        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                AnimationSet set = new AnimationSet(true);
                set.setDuration(100);
                set.setFillAfter(true);
                // Without pivot arguments the scale shrinks toward the top-left corner.
                set.addAnimation(new ScaleAnimation(1, 0.3F, 1, 0.3F));
                set.addAnimation(new AlphaAnimation(1.0F, 0));
                startAnimation(set);

                postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        UiUtils.hide(DanmuView.this);
                    }
                }, 200);
            }
        }, 500);
    }

    /**
     * Re-measures with the delete icon visible so the width gains 18dp, then lays out again at the
     * current left and top so the bubble grows to the right in place.
     */
    private void relayout() {
        UiUtils.show(deleteIcon);
        deleteIcon.requestLayout();
        // Specs of 0 are UNSPECIFIED, and onMeasure ignores the specs anyway.
        measure(0, 0);


        UiUtils.layoutAt(this, getLeft(), getTop());
    }

    private void scheduleCountdown() {
        postDelayed(countdownTask, 500);
    }

    /**
     * One step of the clickCount decay: each run subtracts 1 and reschedules itself every 500 ms
     * until the count reaches 0; from 3 it stops 1.5 s after the last tap.
     */
    private BaseTask countdownTask = new BaseTask() {
        @Override
        public void execute() {
            clickCount --;
            if(clickCount <= 0) {
                removeCallbacks(countdownTask);
            }
            else {
                scheduleCountdown();
            }
        }
    };

    /**
     * Keeps the danmu on screen while the balance check and popup are up; the callbacks below post
     * dismissTask again 50 ms after a popup hides or a notice shows.
     */
    private void confirmDelete() {
        removeCallbacks(dismissTask);

        PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {
            @Override
            public void onLevelStatuses(ArrayList<ChatBeanModel> contributionNext) {

            }

            @Override
            public void onTotalScore(int totalBeans) {

            }

            @Override
            public void onTotalBean(int totalBean) {
                // An own danmu, with extra equal to the current uid, is deleted free after a plain
                // confirmation.
                if (model.extra == AppSettings.getUid()) { // 删除自己的弹幕免费
                    // The OK listener's onError acts as the confirm action here: it runs
                    // deleteDanmu.
                    TalkUiManager.getInstance().createActionPopup().setContentText("确定要删除弹幕吗").setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception e) {
                            deleteDanmu();
                        }
                    }).setCallback(new SlidePanel.Callback() {
                        @Override
                        public void onDragStart() {

                        }

                        @Override
                        public void onShown() {

                        }

                        @Override
                        public void onHidden() {
                            // Null means the view was detached, so no dismissal is reposted.
                            if(dismissTask == null) {
                                return;
                            }
                            postDelayed(dismissTask, 50);
                        }
                    });
                }
                else { // 删除别人的弹幕需要5条聊豆
                    // A detached view offers no paid delete at all.
                    if(dismissTask == null) {
                        return;
                    }
                    // A paid delete costs 5 beans: with a balance of 4 only a notice is shown and
                    // the dismissal resumes; with 5 or more a confirm popup is built.
                    if (totalBean < 5) { // 余额不足
                        TalkUiManager.getInstance().createActionPopup().setContentText("删除别人的弹幕需要消耗5个聊豆，你的聊豆余额不足，评论点赞可以获得更多聊豆").show();

                        postDelayed(dismissTask, 50);
                    }
                    else {
                        TalkUiManager.getInstance().createActionPopup().setContentText("删除别人的弹幕需要消耗5个聊豆，确定删除吗？").setOkClickListener(new ErrorCallback() {
                            @Override
                            public void onError(Exception e) {
                                deleteDanmu();
                            }
                        }).setCallback(new SlidePanel.Callback() {
                            @Override
                            public void onDragStart() {

                            }

                            @Override
                            public void onShown() {

                            }

                            @Override
                            public void onHidden() {
                                postDelayed(dismissTask, 50);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Order matters: the exit animation starts, the model leaves the card's list at once, and the
     * delete request through DanmuMenuManager follows 250 ms later while the animation still runs.
     * The success toast comes from the callback's onError.
     */
    private void deleteDanmu() {
        playExitAnimation();
        removeFromParent();

        postDelayed(new BaseTask() {
            @Override
            public void execute() {
                DanmuMenuManager.getInstance().deleteDanmu(model, new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        TalkUiManager.getInstance().showDarkToast("删除成功");
                    }
                });
            }
        }, 250);
    }

    /**
     * Only a WaGroupStreamCombinationCard parent holds a list to update; with no parent or another
     * parent type, the data is left untouched. The view itself stays in the hierarchy and is
     * hidden by the exit animation.
     */
    private void removeFromParent() {
        if(getParent() == null) {
            return;
        }

        ViewGroup parent = (ViewGroup) getParent();
        if(parent instanceof WaGroupStreamCombinationCard) {
            GroupCardData data = ((WaGroupStreamCombinationCard)parent).mModel;
            data.recommendData.danmus.remove(model);
        }
    }

    public void setForegroundStyle(int style) {
        foregroundStyle = style;
        DanmuUtils.applyTextColor(textView, style);
    }

    /**
     * Background and bubble are applied together, so each of the two setters passes both current
     * codes.
     */
    public void setBackgroundStyle(int style) {
        backgroundStyle = style;
        DanmuUtils.applyBubbleStyle(bubbleView, bubbleStyle, backgroundStyle);
    }

    public void setBubbleStyle(int style) {
        bubbleStyle = style;
        DanmuUtils.applyBubbleStyle(bubbleView, bubbleStyle, backgroundStyle);
    }

    /**
     * Previews the new style: plays its exit animation, then its enter animation once that ends.
     */
    public void setAnimStyle(int style) {
        animStyle = style;

        DanmuUtils.playAnimation(this, animStyle, false, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                DanmuUtils.playAnimation(DanmuView.this, animStyle, true, null);
            }
        });
    }

    /**
     * Re-measures and lays out at the current position right away, so the bubble width follows the
     * new text without waiting for the parent.
     */
    public void setText(String text) {
        this.text = text;
        textView.setText(this.text);

        measure(0, 0);

        UiUtils.layoutAt(this, getLeft(), getTop());
    }

    /**
     * Builds a fresh DanmuData from the current text and the four style codes; other fields of the
     * bound model, such as extra, are not copied.
     */
    public DanmuData getDanmu() {
        DanmuData data = new DanmuData();
        data.text = text;
        data.foreground = foregroundStyle;
        data.background = backgroundStyle;
        data.bubble = bubbleStyle;
        data.animation = animStyle;

        return data;
    }

    public void setModel(DanmuData model) {
        this.model = model;

        foregroundStyle = this.model.foreground;
        backgroundStyle = this.model.background;
        bubbleStyle = this.model.bubble;
        animStyle = this.model.animation;
        text = this.model.text;

        // An own danmu needs a non-zero extra equal to the current uid, so an extra of 0 never
        // counts as own.
        if (model.extra == AppSettings.getUid() && model.extra != 0) { // 表示自己的弹幕
            // setFlags replaces all paint flags with underline alone, which is why anti-aliasing
            // is switched back on in the next step.
            textView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            textView.getPaint().setAntiAlias(true);

            ownDanmu = true;
        }

        textView.setText(model.text);

        // Only flags a new layout pass; unlike setText, this does not measure and lay out the
        // whole view immediately.
        textView.requestLayout();

        DanmuUtils.applyTextColor(textView, model.foreground);
        DanmuUtils.applyBubbleStyle(bubbleView, model.bubble, model.background);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Nulling the task marks the view as detached; the tap handler and popup callbacks check
        // for null before posting it again.
        removeCallbacks(dismissTask);
        dismissTask = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed 32dp height; the width comes from the text's natural width (spec 0 is
        // UNSPECIFIED). For example, text 80dp wide gives 80dp, or 98dp with the delete icon
        // shown.
        int height = UiUtils.dpToPx(32);

        textView.measure(0, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        UiUtils.measureSquare(deleteIcon, UiUtils.dpToPx(22));

        int width = textView.getMeasuredWidth();
        if(deleteIcon.getVisibility() == View.VISIBLE) {
            width += UiUtils.dpToPxRounded(18);
        }
        UiUtils.measureExact(bubbleView, width, height);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bubble and text both start at the origin, with the bubble drawn under the text because
        // it was added first. The 22dp icon sits 24dp from the right edge and is centered
        // vertically: at a width of 98dp it spans 74dp to 96dp, over the text's 12dp right
        // padding.
        UiUtils.layoutAt(bubbleView, 0, 0);
        UiUtils.layoutAt(textView, 0, 0);
        UiUtils.layoutAt(deleteIcon, getMeasuredWidth() - UiUtils.dpToPx(24), (getMeasuredHeight() - deleteIcon.getMeasuredHeight()) / 2);
    }
}
