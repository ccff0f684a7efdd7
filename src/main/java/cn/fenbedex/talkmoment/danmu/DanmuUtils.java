/*
 * Static helpers for the danmu widgets. They turn small style indices into colours, drawables and
 * corner gravities, and play show or hide animations chosen by index. They also walk view trees to
 * collect views by type, find text and hit-test points. For animations, playAnimation dispatches
 * on the style number: reverse=true animates from the hidden state back to rest, false from the
 * current state to hidden, and end and cancel are relayed to the caller's listener. Each tree
 * search shares a static list with its recursive collect* helper; the find* method replaces that
 * list before the walk, and a collect* call needs that list set up first.
 */
package cn.fenbedex.talkmoment.danmu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import unnamed.UiUtils;
import unnamed.StringUtils;

import zmcn.fenbedex.zm.R;

public class DanmuUtils {
    /**
     * Colours the text from the eight-entry palette in getColorByIndex; an index outside 0–7 gets
     * the same colour as index 0.
     */
    public static void applyTextColor(TextView view, int index){
        view.setTextColor(getColorByIndex(index));
    }

    /**
     * Builds a new oval GradientDrawable on each call and installs it as the image, so any
     * previous image drawable is replaced rather than recoloured.
     */
    public static void applyOvalColor(ImageView view, int colorIndex){
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(getColorByIndex(colorIndex));
        view.setImageDrawable(drawable);
    }

    /**
     * Palette keyed 0–7, as ARGB ints with a full alpha byte. Any other index, negatives included,
     * falls through to the index-0 value.
     */
    private static int getColorByIndex(int index) {
        switch (index){
            case 0:
                return 0xFFFFFFFF;
            case 1:
                return 0xFF808080;
            case 2:
                return 0xFF383838;
            case 3:
                return 0xFF7EFF00;
            case 4:
                return 0xFFFFC645;
            case 5:
                return 0xFFE6F100;
            case 6:
                return 0xFFFFBBD2;
            case 7:
                return 0xFF95FDF5;
        }
        return 0xFFFFFFFF;
    }

    /**
     * bubbleNumber 1–12 selects a corner drawable in three groups of four, and the position within
     * a group also decides the gravity below. bgNumber 0–7 selects the background and the tint
     * shared by the corner and the view. With a bubbleNumber outside 1–12 the corner stays null,
     * and only the background and tint reach the view.
     */
    public static void applyBubbleStyle(DanmuIconView view, int bubbleNumber, int bgNumber){
        Drawable bgDrawable = null;
        Drawable lb = null;
        // Default tint, used for bgNumber 0 and for any unknown bgNumber, because only cases 1–7
        // overwrite it.
        int bubbleColor = 0xCC117BFD;
        Context context = view.getContext();

        // No default branch: 0, negatives or values above 12 leave lb null.
        switch (bubbleNumber){
            case 1:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner1_lb);
                break;
            case 2:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner1_lt);
                break;
            case 3:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner1_rb);
                break;
            case 4:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner1_rt);
                break;
            case 5:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner2_lb);
                break;
            case 6:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner2_lt);
                break;
            case 7:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner2_rb);
                break;
            case 8:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner2_rt);
                break;
            case 9:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner3_lb);
                break;
            case 10:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner3_lt);
                break;
            case 11:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner3_rb);
                break;
            case 12:
                lb = view.getContext().getResources().getDrawable(R.drawable.danmu_bubblestyle_corner3_rt);
                break;

        }

        // The default branch uses the same drawable as case 0 and keeps the default tint, so
        // unknown values look like style 0.
        switch (bgNumber){
            case 0:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_0);
                break;
            case 1:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_1);
                bubbleColor = 0xCCFF7A00;
                break;
            case 2:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_2);
                bubbleColor = 0xCCA846FF;
                break;
            case 3:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_3);
                bubbleColor = 0xCC66C200;
                break;
            case 4:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_4);
                bubbleColor = 0xCCFFB2D1;
                break;
            case 5:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_5);
                bubbleColor = 0xCCB8B8B8;
                break;
            case 6:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_6);
                bubbleColor = 0xFFECECEC;
                break;
            case 7:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_7);
                bubbleColor = 0xFFFFED9A;
                break;
            default:
                bgDrawable = context.getResources().getDrawable(R.drawable.danmu_bgstyle_0);
                break;
        }

        // Position inside the group of four. For example, bubbleNumber 7 gives 6 % 4 = 2, so
        // RIGHT|BOTTOM, and 9 gives 0, so LEFT|BOTTOM. For bubbleNumber 0, Java's remainder is -1,
        // which no case matches.
        int lbArgIndex = (bubbleNumber - 1) % 4;

        // This initial value is what a non-matching remainder (such as -1) leaves in place.
        int dir = Gravity.LEFT | Gravity.BOTTOM;
        switch (lbArgIndex){
            case 0:
                dir = Gravity.LEFT | Gravity.BOTTOM;
                break;
            case 1:
                dir = Gravity.LEFT | Gravity.TOP;
                break;
            case 2:
                dir = Gravity.RIGHT | Gravity.BOTTOM;
                break;
            case 3:
                dir = Gravity.RIGHT | Gravity.TOP;
                break;
        }

        // SRC_IN paints bubbleColor only where the corner drawable has pixels, so the corner takes
        // the tint but keeps its shape. It is skipped when no corner was chosen.
        if (lb != null) {
            lb.setColorFilter(bubbleColor, PorterDuff.Mode.SRC_IN);
        }
        // Hands background, corner (possibly null), tint and gravity to the view in one call.
        view.setDrawables(bgDrawable, lb, bubbleColor, dir);
    }

    /**
     * Preview background for animation styles 0–5; any other value shows style 0, while
     * playAnimation does nothing for such values.
     */
    public static void setAnimStyle(ImageView view, int i){
        switch (i){
            case 0:
                view.setBackgroundResource(R.drawable.danmu_animstyle_0);
                break;
            case 1:
                view.setBackgroundResource(R.drawable.danmu_animstyle_1);
                break;
            case 2:
                view.setBackgroundResource(R.drawable.danmu_animstyle_2);
                break;
            case 3:
                view.setBackgroundResource(R.drawable.danmu_animstyle_3);
                break;
            case 4:
                view.setBackgroundResource(R.drawable.danmu_animstyle_4);
                break;
            case 5:
                view.setBackgroundResource(R.drawable.danmu_animstyle_5);
                break;
            default:
                view.setBackgroundResource(R.drawable.danmu_animstyle_0);
        }
    }

    /**
     * Resolves the drawable by name at run time ("danmu_bubblestyle_" + i in the app package), so
     * the index range is not checked at compile time. getIdentifier returns 0 for a missing name,
     * and setBackgroundResource(0) removes the background.
     */
    public static void setBubbleStyleResource(ImageView imageView, int i){
        int id = imageView.getContext().getResources().getIdentifier("danmu_bubblestyle_" + i, "drawable", imageView.getContext().getApplicationInfo().packageName);
        imageView.setBackgroundResource(id);
    }

    /**
     * Same 0–7 background mapping as applyBubbleStyle, with style 0 for any other value.
     */
    public static void setBgStyle(ImageView imageView, int i) {
        switch (i){
            case 0:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_0);
                break;
            case 1:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_1);
                break;
            case 2:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_2);
                break;
            case 3:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_3);
                break;
            case 4:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_4);
                break;
            case 5:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_5);
                break;
            case 6:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_6);
                break;
            case 7:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_7);
                break;
            default:
                imageView.setBackgroundResource(R.drawable.danmu_bgstyle_0);
        }
    }

    /**
     * Runs one 500 ms linear animation by style number. reverse=true brings the view in from its
     * hidden state; false takes it from its current state to hidden. A detached view or a style
     * outside 0–5 returns without calling the listener, so a caller waiting for onAnimationEnd
     * gets no callback.
     */
    public static void playAnimation(final DanmuView danmuView, int animStyle, boolean reverse, final Animator.AnimatorListener listener){
        // The scatter style reads the parent's size and adds copies to it, so every style is
        // skipped while the view has no parent.
        if(danmuView.getParent() == null) return;
        switch (animStyle){
            case 1:
                rotateYAnimation(danmuView, reverse, listener);
                break;
            case 2:
                slideXAnimation(danmuView, reverse, listener);
                break;
            case 3:
                scaleAnimation(danmuView, reverse, listener);
                break;
            case 4:
                rotateAnimation(danmuView, reverse, listener);
                break;
            case 5:
                scatterAnimation(danmuView, reverse, listener);
                break;
            case 0:
                fadeAnimation(danmuView, reverse, listener);
                break;
            default:
                break;

        }
    }

    /**
     * Alpha animation. When showing a fully opaque view, alpha first jumps to 0 so the fade starts
     * from invisible. Otherwise it starts from the current alpha, so a fade started mid-way
     * continues without a jump.
     */
    private static void fadeAnimation(final DanmuView danmuView, final boolean reverse, final Animator.AnimatorListener listener){
        ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(500);
        animator.setTarget(danmuView);
        animator.setInterpolator(new LinearInterpolator());
        animator.setPropertyName("alpha");
        if(danmuView.getAlpha() == 1 && reverse) {
            danmuView.setAlpha(0);
        }
        // Start value is read after the possible jump. For example, alpha 0.4 with reverse
        // animates 0.4 → 1 over the full 500 ms; without reverse it animates 0.4 → 0.
        animator.setFloatValues(danmuView.getAlpha(), reverse ? 1: 0);
        // Only end and cancel are forwarded. A cancelled Animator also calls onAnimationEnd, so
        // the listener then receives cancel followed by end.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null && listener != null){
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) listener.onAnimationCancel(animation);
            }
        });
        animator.start();
    }

    /**
     * Same pattern as the fade with rotationY: rest is 0°, hidden is 180°. Showing from rest first
     * jumps to 180° and turns back to 0°.
     */
    private static void rotateYAnimation(final DanmuView danmuView, final boolean reverse, final Animator.AnimatorListener listener) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(500);
        animator.setTarget(danmuView);
        animator.setInterpolator(new LinearInterpolator());
        animator.setPropertyName("rotationY");
        if(danmuView.getRotationY() == 0 && reverse) {
            danmuView.setRotationY(180);
        }
        animator.setFloatValues(danmuView.getRotationY(), reverse ? 0 : 180);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) listener.onAnimationCancel(animation);
            }
        });
        animator.start();
    }

    /**
     * Hidden position is translationX = -(left + measuredWidth), which puts the view's right edge
     * at the parent's x = 0. For example, left 40 and width 200 give -240, so the view spans
     * -200..0, fully off the left edge.
     */
    private static void slideXAnimation(final DanmuView danmuView, final boolean reverse, final Animator.AnimatorListener listener) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(500);
        animator.setTarget(danmuView);
        animator.setInterpolator(new LinearInterpolator());
        animator.setPropertyName("translationX");
        // Showing a view at rest first moves it off-screen so it slides in to translation 0.
        if(danmuView.getTranslationX() == 0 && reverse) {
            danmuView.setTranslationX(-danmuView.getLeft() - danmuView.getMeasuredWidth());
        }
        animator.setFloatValues(danmuView.getTranslationX(), reverse ? 0 : -danmuView.getLeft() - danmuView.getMeasuredWidth());
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) listener.onAnimationCancel(animation);
            }
        });
        animator.start();
    }

    /**
     * Scales both axes between 1 (rest) and 0 (collapsed). The jump to 0 for showing happens only
     * when both scales are exactly 1; otherwise the run starts from the current scales.
     */
    private static void scaleAnimation(final DanmuView danmuView, final boolean reverse, final Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        set.setDuration(500);
        set.setInterpolator(new LinearInterpolator());
        set.setTarget(danmuView);
        if(danmuView.getScaleX() == 1 && danmuView.getScaleY() == 1 && reverse) {
            danmuView.setScaleX(0);
            danmuView.setScaleY(0);
        }

        // Start values are read after the possible jump, so a reverse run from rest starts at 0.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(danmuView, "scaleX", danmuView.getScaleX(), reverse ? 1 : 0);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(danmuView, "scaleY", danmuView.getScaleY(), reverse ? 1: 0);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) listener.onAnimationCancel(animation);
            }
        });
        // AnimatorSet.setDuration applies the set's 500 ms to both children, and the set-level
        // listener fires once for the pair.
        set.playTogether(scaleX, scaleY);
        set.start();
    }

    /**
     * In-plane rotation between 0° (rest) and 180° (hidden), with the same jump rule as
     * rotateYAnimation.
     */
    private static void rotateAnimation(final DanmuView danmuView, final boolean reverse, final Animator.AnimatorListener listener) {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setDuration(500);
        animator.setTarget(danmuView);
        animator.setInterpolator(new LinearInterpolator());
        animator.setPropertyName("rotation");
        if(danmuView.getRotation() == 0 && reverse) {
            danmuView.setRotation(180);
        }
        animator.setFloatValues(danmuView.getRotation(), reverse ? 0 : 180);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if(listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if(listener != null) listener.onAnimationCancel(animation);
            }
        });
        animator.start();
    }

    /**
     * Uses the view plus nine copies (slot 0 is the original), each sent to a random point inside
     * the parent. Without reverse, all fly from their current spot to their random points. With
     * reverse, they start at random points and meet at rest. On end or cancel the copies are
     * removed and the original stays.
     */
    private static void scatterAnimation(final DanmuView danmuView, final boolean reverse, final Animator.AnimatorListener listener) {
        final ViewGroup parentGroup = (ViewGroup) danmuView.getParent();
        final DanmuView[] cards = new DanmuView[10];
        final DanmuData danmu = danmuView.getDanmu();
        Random random = new Random();
        int width = parentGroup.getMeasuredWidth();
        int height = parentGroup.getMeasuredHeight();
        // An unmeasured parent returns with no animation and no listener call. The check must come
        // before sampling, since Random.nextInt(0) throws IllegalArgumentException.
        if(width <= 0 || height <= 0){
            return;
        }
        int[] xs = new int[cards.length];
        int[] ys = new int[cards.length];
        List<Animator> animators = new ArrayList<>();
        AnimatorSet set = new AnimatorSet();
        for(int i = 0; i<cards.length; i++){
            DanmuView card = null;
            if(i == 0){
                card = danmuView;
            } else {
                 // Each copy matches the original's type; the copied edit item has its EditText
                 // disabled so the copy does not take input.
                 if(danmuView instanceof DanmuEditItem){
                     card = new DanmuEditItem(danmuView.getContext());
                     ((DanmuEditItem) card).getEditText().setEnabled(false);
                 } else {
                     card = new DanmuView(danmuView.getContext(), false);
                 }
                ((ViewGroup)danmuView.getParent()).addView(card);

                // Copies take their look from the original's DanmuData; text is set only when
                // non-empty, so an empty text leaves the copy's default.
                card.setForegroundStyle(danmu.foreground);
                card.setBackgroundStyle(danmu.background);
                if(!StringUtils.isEmpty(danmu.text)){
                    card.setText(danmu.text);
                }
                card.setBubbleStyle(danmu.bubble);
                // measure(0, 0) passes UNSPECIFIED in both dimensions, so the copy takes its
                // natural size. It is then placed at the original's left and top, so all cards
                // start stacked.
                card.measure(0, 0);
                UiUtils.layoutAt(card, danmuView.getLeft(), danmuView.getTop());
                card.invalidate();
            }
            // Targets are parent coordinates in [0, width) and [0, height); subtracting the card's
            // left and top turns them into translations. For example, left 100 and xs 30 give
            // translationX -70, so the card's left edge lands at x 30.
            xs[i] = random.nextInt(width);
            ys[i] = random.nextInt(height);
            // For showing, every card, the original included, is first moved to its scatter point,
            // whatever translation it had.
            if(reverse){
                card.setTranslationX(xs[i] - card.getLeft());
                card.setTranslationY(ys[i] - card.getTop());
            }
            ObjectAnimator slideX = new ObjectAnimator();
            slideX.setPropertyName("translationX");
            slideX.setDuration(500);
            slideX.setTarget(card);
            slideX.setInterpolator(new LinearInterpolator());
            // Start values are read after that move, so a reverse run starts from the scatter
            // point and ends at translation 0.
            slideX.setFloatValues(card.getTranslationX(), reverse ? 0 : xs[i] - card.getLeft());
            ObjectAnimator slideY = new ObjectAnimator();
            slideY.setPropertyName("translationY");
            slideY.setDuration(500);
            slideY.setTarget(card);
            slideY.setInterpolator(new LinearInterpolator());
            slideY.setFloatValues(card.getTranslationY(), reverse ? 0 : ys[i] - card.getTop());
            animators.add(slideX);
            animators.add(slideY);
            cards[i] = card;
        }
        // Removal uses the parent captured at the start; index 0 is skipped so the original stays
        // attached.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                for(int i = 0; i<cards.length;i++){
                    if(i!=0){
                        parentGroup.removeView(cards[i]);
                    }
                }
                if(listener != null) listener.onAnimationEnd(animation);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                for(int i = 0; i<cards.length;i++){
                    if(i!=0){
                        parentGroup.removeView(cards[i]);
                    }
                }
                if(listener != null) listener.onAnimationCancel(animation);
            }
        });
        // All twenty animators (two per card) run together, each with its own 500 ms linear
        // timing.
        set.playTogether(animators);
        set.start();
    }

    /**
     * Scratch list filled by collectTextViews; findTextViews replaces it on every call.
     */
    private static ArrayList<TextView> textViews;
    /**
     * Collects TextViews depth-first in child order, returns a copy, then clears the scratch list,
     * so the result does not change with later calls.
     */
    public static ArrayList<TextView> findTextViews(View view){
        textViews = new ArrayList<>();
        collectTextViews(view);
        ArrayList<TextView> result = new ArrayList<>(textViews);
        textViews.clear();
        return result;
    }

    /**
     * A view that is a TextView (EditText and Button included) is added and the walk stops there.
     * Other non-group views are ignored. Calling this directly before any findTextViews leaves
     * textViews null and throws.
     */
    public static void collectTextViews(View view){
        if(view instanceof TextView){
            textViews.add((TextView)view);
        } else {
            if(!(view instanceof ViewGroup)){
                return;
            }
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                collectTextViews(parent.getChildAt(i));
            }
        }
    }

    private static ArrayList<ImageView> imageViews;
    /**
     * Same walk as findTextViews for ImageViews, so ImageButton subclasses are included.
     */
    public static ArrayList<ImageView> findImageViews(View view){
        imageViews = new ArrayList<>();
        collectImageViews(view);
        ArrayList<ImageView> result = new ArrayList<>(imageViews);
        imageViews.clear();
        return result;
    }

    /**
     * Relies on imageViews being set up by findImageViews; a matched view's children are not
     * visited.
     */
    public static void collectImageViews(View view){
        if(view instanceof ImageView){
            imageViews.add((ImageView)view);
        } else {
            if(!(view instanceof ViewGroup)){
                return;
            }
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                collectImageViews(parent.getChildAt(i));
            }
        }
    }

    private static ArrayList<WaGroupStreamCombinationCard> combinationCards;
    /**
     * Returns combination cards in depth-first order; a card nested inside a matched card is not
     * collected, because the walk stops at the match.
     */
    public static ArrayList<WaGroupStreamCombinationCard> findCombinationCards(View view){
        combinationCards = new ArrayList<>();
        collectCombinationCards(view);
        ArrayList<WaGroupStreamCombinationCard> result = new ArrayList<>(combinationCards);
        combinationCards.clear();
        return result;
    }

    /**
     * Relies on combinationCards being set up by findCombinationCards.
     */
    public static void collectCombinationCards(View view){
        if(view instanceof WaGroupStreamCombinationCard){
            combinationCards.add((WaGroupStreamCombinationCard)view);
        } else {
            if(!(view instanceof ViewGroup)){
                return;
            }
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                collectCombinationCards(parent.getChildAt(i));
            }
        }
    }

    /**
     * Scratch list shared by findAllViews, findFirstView (through findAllViews) and
     * findViewsByClasses.
     */
    private static ArrayList<View> views;
    /**
     * Walks the whole tree and takes the first match in depth-first order, or null when nothing
     * matches.
     */
    public static View findFirstView(View view, Class clazz){
        ArrayList<View> views = findAllViews(view, clazz);
        if(views.size() == 0){
            return null;
        }
        return views.get(0);
    }
    /**
     * Matching uses Class.isInstance, so subclasses count, and the root itself can match. A
     * matched view's descendants are skipped.
     */
    public static ArrayList<View> findAllViews(View view, Class clazz){
        views = new ArrayList<>();
        collectViews(view, clazz);
        ArrayList<View> result = new ArrayList<>(views);
        views.clear();
        return result;
    }

    public static void collectViews(View view, Class clazz){
        if(clazz.isInstance(view)){
            views.add(view);
        } else {
            if(!(view instanceof ViewGroup)){
                return;
            }
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                collectViews(parent.getChildAt(i), clazz);
            }
        }
    }

    /**
     * Matches views that are instances of any of the given classes; the walk does not go below a
     * match. Returns the list object the walk filled; the next find* call assigns a new list to
     * the field, so this result is not cleared by it.
     */
    public static ArrayList<View> findViewsByClasses(View view, Class[] clazz){
        views = new ArrayList<>();
        collectViewsByClasses(view, clazz);
        return views;
    }

    public static void collectViewsByClasses(View view, Class[] clazz){
        for (int i = 0; i < clazz.length; i++) {
            if(clazz[i].isInstance(view)){
                views.add(view);
                return;
            }
        }
        if(view instanceof ViewGroup){
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                collectViewsByClasses(parent.getChildAt(i), clazz);
            }
        }
    }

    /**
     * Returns a five-character window centred on the character under (x, y), padded with "\n" past
     * either end. For example, text "abc" at offset 0 gives "\n\nabc". Empty text yields offset -1
     * and so null. The view must already be laid out, because getOffsetAt reads its Layout.
     */
    public static String getTextContextAt(TextView view, int x, int y){
        int offset = getOffsetAt(view, x, y);
        if(offset < 0) {
            return null;
        }
        String text = view.getText().toString();
        String context = "";
        // The two-character "\n" padding matches the "\n\n" added around text in getTextPosition
        // and the counting methods, so a window taken here can be searched for in those padded
        // strings.
        for(int i = offset-2; i<=offset+2; i++){
            if(i < 0 || i>=text.length()){
                context += "\n";
            }else {
                context += text.substring(i, i+1);
            }

        }
        return context;
    }

    /**
     * y picks the line and x the offset within it. getOffsetForHorizontal can return the text
     * length (past the last character), which is clamped to the last index; empty text becomes -1.
     */
    private static int getOffsetAt(TextView view, int x, int y){
        Layout layout = view.getLayout();
        int lineNo = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(lineNo, x);
        if(offset >= view.getText().length()){
            offset = view.getText().length() - 1;
        }
        return offset;
    }

    /**
     * Finds the pixel position of a window from getTextContextAt. The window starts at offset - 2,
     * and the padded string shifts everything by 2, so the match index equals the centre
     * character's offset in the real text. For example, "abc" at offset 0 gives window "\n\nabc",
     * found at index 0 in "\n\nabc\n\n", which is the offset of 'a'. x is that character's
     * horizontal position, y the top of its line.
     */
    public static Point getTextPosition(TextView view, String text){
        if(text == null) {
            return  null;
        }
        String context = "\n\n"+view.getText().toString()+"\n\n";
        int firstIndex = context.indexOf(text);
        // A match at or beyond the unpadded length cannot be a character offset in the text, so it
        // is rejected.
        if(firstIndex < 0 || firstIndex >= view.getText().toString().length()){
            return null;
        }
        Layout layout = view.getLayout();
        if(layout == null) {
            return null;
        }
        int lineNo = layout.getLineForOffset(firstIndex);
        Rect lineBounds = new Rect();
        layout.getLineBounds(lineNo, lineBounds);
        Point position = new Point();
        position.x = (int) layout.getPrimaryHorizontal(firstIndex);
        position.y = lineBounds.top;
        return position;
    }

    /**
     * Adds up occurrences view by view, in list order, until the running total reaches count, and
     * returns the view holding the count-th occurrence. For example, counts 2, 0, 3 with count 4
     * give totals 2, 2, 5, so the third view. Returns null if the total never reaches count.
     */
    public static TextView findTextViewByCount(ArrayList<TextView> textViews, String text, int count){
        int countInTotal = 0;
        String context;
        for(int i=0; i<textViews.size(); i++){
            context = "\n\n" + textViews.get(i).getText() + "\n\n";
            countInTotal += countOccurrences(context, text);
            if(countInTotal >= count){
                return textViews.get(i);
            }
        }
        return null;
    }

    /**
     * Counts occurrences in the views before target and adds 1, giving the 1-based number of
     * target's first occurrence in the overall order. findTextViewByCount maps this number back to
     * target. For example, earlier counts 2 and 0 give 3. If target is not in the list, the plain
     * total is returned without the +1.
     */
    public static int getOccurrenceIndex(TextView target, ArrayList<TextView> textViews, String text){
        if(text == null) return -1;
        String context;
        int count = 0;
        int countInView = 0;
        for(int i=0; i<textViews.size(); i++){
            TextView view = textViews.get(i);
            if(view == target){
                count ++;
                break;
            }
            context = "\n\n" + view.getText() + "\n\n";
            countInView = countOccurrences(context, text);
            count += countInView;
        }
        return count;
    }

    /**
     * After each match, drops everything up to and including the match's first character and
     * searches again, so overlapping matches count: "aaa" with "aa" gives 2.
     */
    public static int countOccurrences(String string, String keyword){
        int firstIndex = string.indexOf(keyword);
        int count = 0;
        String subString = string;
        while (firstIndex >= 0){
            count ++;
            subString = subString.substring(subString.indexOf(keyword)+1);
            firstIndex = subString.indexOf(keyword);
        }
        return count;
    }

    /**
     * Adds the view's left/top to the left/top of each ancestor below target. At each step it
     * subtracts the scroll of the container holding that ancestor and adds the translation of the
     * child one level down. For example, a view at left 10 in a parent at left 50 directly inside
     * target with scrollX 20 gives x = 10 + 50 - 20 = 40. If target is not an ancestor, the sum
     * runs to the root.
     */
    public static Point getLocationInAncestor(View target, View view){
        int x = view.getLeft();
        int y = view.getTop();
        ViewGroup parent = (ViewGroup) view.getParent();
        View child = view;
        while (parent != null && parent != target) {
            int scrollX = 0, scrollY = 0;
            ViewParent grandParent = parent.getParent();
            if (grandParent != null) {
                View grandParentView = (View) grandParent;
                scrollX = grandParentView.getScrollX();
                scrollY = grandParentView.getScrollY();
            }
            x += parent.getLeft() - scrollX + child.getTranslationX();
            y += parent.getTop() - scrollY + child.getTranslationY();
            child = parent;
            parent = grandParent instanceof ViewGroup ? (ViewGroup) grandParent : null;
        }
        Point point = new Point();
        point.x = x;
        point.y = y;
        return point;
    }

    /**
     * Scratch list shared by findHitsAt, collectHits and findNearestHit.
     */
    private static ArrayList<DanmuBounds> hits;
    /**
     * Returns the matching views whose frames contain the point; each DanmuBounds stores the point
     * in that view's local coordinates as left/top. A point outside the root's measured size
     * returns an empty list without walking.
     */
    public static ArrayList<DanmuBounds> findHitsAt(View view, int x, int y, Class[] clazzes){
        hits = new ArrayList<>();
        if(y > view.getMeasuredHeight() || y < 0
                || x > view.getMeasuredWidth() || x < 0){
            return new ArrayList<>();
        }
        collectHits(view, x, y, clazzes);
        return new ArrayList<>(hits);
    }

    /**
     * Here only frames are used; scroll and translation are ignored, unlike in
     * collectHitsWithOffset. A matched view's children are not searched.
     */
    private static void collectHits(View view, int x, int y, Class[] clazzes){
        for (int i = 0; i < clazzes.length; i++) {
            if(clazzes[i].isInstance(view)){
                DanmuBounds bounds = new DanmuBounds();
                bounds.view = view;
                bounds.left = x;
                bounds.top = y;
                hits.add(bounds);
                return;
            }
        }
        if(view instanceof ViewGroup){
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                View child = parent.getChildAt(i);
                // Edges are inclusive, so a point on a shared border enters both neighbouring
                // children.
                if(x >= child.getLeft() && x <= child.getRight()
                        && y >= child.getTop() && y <= child.getBottom()){
                    collectHits(child, x - child.getLeft(), y - child.getTop(), clazzes);
                }
            }
        }
    }

    /**
     * Collects every matching view in the tree with the point in its local coordinates. The first
     * hit whose bounds contain the point wins outright. Otherwise the hit with the smallest
     * Manhattan distance to its rectangle wins. For example, a view 100×40 with local point (130,
     * -10) has distance 30 + 10 = 40. The condition means x + y < minX + minY, so ties keep the
     * earlier hit.
     */
    public static DanmuBounds findNearestHit(View view, int fromX, int fromY, Class[] classes){
        hits = new ArrayList<>();
        collectHitsWithOffset(view, fromX, fromY, classes);
        Point point = new Point();
        // Each start value is half of Integer.MAX_VALUE, so their sum (MAX_VALUE - 1) fits in an
        // int and any realistic distance is smaller.
        int minX = Integer.MAX_VALUE / 2;
        int minY = Integer.MAX_VALUE / 2;
        DanmuBounds nearest = null;
        for(DanmuBounds bounds : hits){
            // Size comes from the laid-out frame rather than the measured size.
            int viewWidth = bounds.view.getRight() - bounds.view.getLeft();
            int viewHeight = bounds.view.getBottom() - bounds.view.getTop();
            if(bounds.left >= 0 && bounds.left <= viewWidth
                    && bounds.top >= 0 && bounds.top <= viewHeight){
                nearest = bounds;
                minX = 0; minY = 0;
                break;
            }
            int x = bounds.left < 0 ? 0 - bounds.left :
                    bounds.left > viewWidth ? bounds.left - viewWidth : 0;
            int y = bounds.top < 0 ? 0 - bounds.top :
                    bounds.top > viewHeight ? bounds.top - viewHeight : 0;
            if(minX - x + minY - y > 0){
                nearest = bounds;
                minX = x; minY = y;
            }
        }
        if(nearest == null) {
            return null;
        }
        // right/bottom carry the distance from the point to the nearest hit
        nearest.right = (minX == Integer.MAX_VALUE / 2) ? 0 : minX;
        nearest.bottom = (minY == Integer.MAX_VALUE / 2) ? 0 : minY;
        // Clamps left/top onto the view's rectangle, giving the nearest point inside it. For
        // example, (130, -10) in a 100×40 view becomes (100, 0), with right = 30 and bottom = 10
        // as the gaps.
        if(nearest.left < 0){
            nearest.left = 0;
        } else if (nearest.left > nearest.view.getRight() - nearest.view.getLeft()){
            nearest.left = nearest.view.getRight() - nearest.view.getLeft();
        }
        if(nearest.top < 0){
            nearest.top = 0;
        } else if (nearest.top > nearest.view.getBottom() - nearest.view.getTop()){
            nearest.top = nearest.view.getBottom() - nearest.view.getTop();
        }
        return nearest;
    }

    /**
     * Unlike collectHits, every child is visited whether or not it contains the point. The point
     * is converted to child coordinates by subtracting the child's left and translation and adding
     * the parent's scroll. For example, fromX 200, child left 150 and parent scrollX 30 give 80.
     */
    private static void collectHitsWithOffset(View view, int fromX, int fromY, Class[] clazzes){
        for (int i = 0; i < clazzes.length; i++) {
            if(clazzes[i].isInstance(view)){
                DanmuBounds bounds = new DanmuBounds();
                bounds.view = view;
                bounds.left = fromX;
                bounds.top = fromY;
                hits.add(bounds);
                return;
            }
        }
        if(view instanceof ViewGroup){
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                View child = parent.getChildAt(i);
                collectHitsWithOffset(child, (int) (fromX - child.getLeft() + parent.getScrollX() - child.getTranslationX()),
                        (int) (fromY - child.getTop() + parent.getScrollY() - child.getTranslationY()), clazzes);
            }
        }
    }

    /**
     * Text of a TextView is returned directly. A ViewGroup concatenates its children's text
     * depth-first, each followed by a space, and skips children that return null. For example,
     * TextView "hi", ImageView, TextView "yo" gives "hi yo ". An empty group gives "", and any
     * other view gives null.
     */
    public static String getTextContent(View view){
        if(view instanceof TextView){
            return ((TextView) view).getText().toString();
        } else if (view instanceof EditText){
            return ((EditText) view).getText().toString();
        } else if (view instanceof ViewGroup){
            String content = "";
            ViewGroup parent = (ViewGroup) view;
            for(int i=0; i<parent.getChildCount(); i++){
                String childContent = getTextContent(parent.getChildAt(i));
                if (childContent != null) {
                    content += childContent + " ";
                }
            }
            return content;
        } else {
            return null;
        }
    }

    /**
     * Starts at the parent, so curr itself never matches, and returns the nearest ancestor that is
     * an instance of clazz, or null after reaching the root.
     */
    public static View findAncestorOfClass(View curr, Class clazz){
        ViewParent parent = curr.getParent();
        while (parent != null) {
            if(clazz.isInstance(parent)){
                return (View) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
