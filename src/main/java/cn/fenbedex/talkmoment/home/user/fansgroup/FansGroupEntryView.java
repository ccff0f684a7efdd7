/*
 * Renders a compact fan-group entry: a heart icon plus either a join button or a sign-in streak
 * counter, all right-aligned in a fixed 36dp-high row. The constructor picks join or sign-in from
 * group.verified and hides the counter when the stored host uid equals the current uid.
 * loadSignInData asks FansGroupManager to sign in and, on success, refreshSignInCounter fills the
 * counter with the highlight colour. 500 ms later it either rolls the counter forward by one digit
 * animation or rebuilds it with the server count. The outer textColor field is read by the inner
 * counter view, so colours flow from applyColors into both.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;

/**
 * Measures and lays out its three children itself, so their sizes come only from the dp fields
 * below and never from layout params.
 */
public class FansGroupEntryView extends FrameLayout {
    private FansGroup groupInfo;
    private SignInCounterView signInView;
    private ImageView heartImage;
    private TextView joinText;
    /**
     * Highlight colour shared with SignInCounterView; the counter is built in the constructor
     * while this still holds the default, and applyColors later overwrites it.
     */
    private int textColor = 0xFF117BFD;
    /**
     * Streak reported by the sign-in response; compared against groupInfo.rank to choose between
     * an animated step and a rebuild.
     */
    private int signInCount;


    /**
     * Pixel sizes converted once here; onMeasure and onLayout read these fields instead of child
     * layout params.
     */
    private int itemHeight;
    private int heartWidth;
    private int childHeight;
    private int joinTextWidth;

    public FansGroupEntryView(@NonNull Context context, FansGroup group) {
        super(context);

        groupInfo = group;

        itemHeight = UiUtils.dpToPx(36);
        heartWidth = UiUtils.dpToPx(28);
        childHeight = UiUtils.dpToPx(28);
        joinTextWidth = UiUtils.dpToPx(88);

        heartImage = new ImageView(context);
        heartImage.setImageResource(R.drawable.ranking_heart);
        addView(heartImage);

        // The group's rank seeds the counter's starting value before any server response arrives.
        signInView = new SignInCounterView(context, group.rank);
        signInView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both guards drop the tap: repeated taps in quick succession, or taps arriving
                // after the hosting context is gone.
                if(ClickGuard.isFastClick()) {
                    return;
                }

                if(ClickGuard.isContextDestroyed(getContext())) {
                    return;
                }
                TalkUiManager.getInstance().showGroupNotification(81052386L);
            }
        });
        addView(signInView);

        joinText = new TextView(context);
        joinText.setText("加入圈子");
        joinText.setTextColor(Color.WHITE);
        joinText.setTextSize(14);
        joinText.setGravity(Gravity.CENTER);
        // Starts hidden; the verified check below decides which of the two buttons becomes
        // visible.
        joinText.setVisibility(View.GONE);
        addView(joinText);

        if (group.verified) {
            showSignInButton();
        } else {
            showJoinButton();
        }

        // Colours are applied after the counter and join text exist, because applyColors writes
        // into both of them.
        loadSignInData(group);
        applyColors(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());


        // The host check runs again here because showSignInButton only runs on the verified
        // branch; the host never sees a counter.
        if (groupInfo.hostJson != null) {
            int currentUid = groupInfo.hostJson.optInt("uid");
            if (currentUid == AppSettings.getUid()) {
                signInView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Runs only for verified groups. signin_count is stored even when err_code is non-zero, but
     * only err_code 0 schedules refreshSignInCounter after 500 ms. A response without an "error"
     * object throws inside the try, which is swallowed, so nothing refreshes.
     */
    public void loadSignInData(FansGroup group) {
        if (group.verified) {
            FansGroupManager.getInstance().signIn(group.groupId, new ResultCallback<JSONObject>() {
                public void onResult(JSONObject result) {
                    try{
                        JSONObject error = result.getJSONObject("error");
                        int errCode = error.optInt("err_code");
                        signInCount = result.optInt("signin_count");
                        if (errCode == 0) {
                            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                                @Override public void execute() {
                                    refreshSignInCounter();
                                }
                            }, 500);
                        }
                    } catch(Exception e) {
                    }

                }
            });

        }
    }

    /**
     * Turns the counter into a filled pill with contrasting text, then after 500 ms updates the
     * digits. If the server count exceeds rank, increment steps once (rank 9, count 10 rolls 9 to
     * 10). Otherwise setCount rebuilds the flippers (rank 5, count 3 shows 3). The flipper
     * in-animation or setCount then calls refreshStyle, which restores the outlined look.
     */
    public void refreshSignInCounter() {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(UiUtils.dpToPxRounded(14));
        shape.setColor(textColor);
        signInView.setBackground(shape);
        signInView.applyTextColor(ColorUtils.getContrastColor(textColor));
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override public void execute() {
                if (signInCount > groupInfo.rank) {
                    signInView.increment();
                } else if (signInCount <= groupInfo.rank) {
                    signInView.setCount(signInCount);
                }
            }
        }, 500);
    }

    /**
     * The heart icon doubles as the gift button; callers supply the action.
     */
    public void setOnGiveGiftButtonClickListener(View.OnClickListener listener) {
        heartImage.setOnClickListener(listener);
    }

    public void setOnJoinGroupButtonClickListener(View.OnClickListener listener) {
        joinText.setOnClickListener(listener);
    }

    public void showJoinButton() {
        joinText.setVisibility(View.VISIBLE);
        signInView.setVisibility(View.GONE);
    }

    /**
     * Unlike showJoinButton, this keeps the counter hidden for the group host.
     */
    public void showSignInButton() {
        joinText.setVisibility(View.GONE);
        if (groupInfo.hostJson == null || groupInfo.hostJson.optInt("uid") != AppSettings.getUid())
            signInView.setVisibility(View.VISIBLE);
        else
            signInView.setVisibility(View.GONE);

    }

    public void hideHeartIcon() {
        heartImage.setVisibility(GONE);
    }

    public void hideSignInView() {
        signInView.setVisibility(GONE);
    }

    /**
     * Stores the highlight in textColor so later refreshSignInCounter and refreshStyle calls reuse
     * it; bg is only forwarded to the counter.
     */
    public void applyColors(int bg, int color) {
        textColor = color;

        UiUtils.setRoundedBackground(joinText, color, UiUtils.dpToPxRounded(14));
        joinText.setTextColor(ColorUtils.getContrastColor(color));
        signInView.applyColors(bg, color);
        heartImage.setColorFilter(color);

        // Gives the heart the same 14dp rounded outline as the counter, drawn in the highlight
        // colour.
        GradientDrawable shape = new GradientDrawable();
        shape.setStroke(UiUtils.dpToPxRounded(1), color);
        shape.setCornerRadius(UiUtils.dpToPxRounded(14));
        heartImage.setBackground(shape);
    }

    /**
     * Ignores the parent's specs. Width is the heart plus the visible button and a gap, and height
     * is fixed. With the join text visible: 28 + 88 + 8 = 124dp wide, 36dp high.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int itemWidth = heartWidth;
        int itemHeight = this.itemHeight;

        UiUtils.measureSquare(heartImage, heartWidth);
        // The width 0 is irrelevant because SignInCounterView.onMeasure computes its own width
        // from its text.
        if (signInView.getVisibility() != View.GONE)
            UiUtils.measureExact(signInView, 0, childHeight);
        // Measured even while GONE so onLayout can still position it.
        UiUtils.measureExact(joinText, joinTextWidth, childHeight);

        if (signInView.getVisibility() == View.VISIBLE)
            itemWidth += signInView.getMeasuredWidth() + UiUtils.dpToPxRounded(10);
        else if (joinText.getVisibility() == View.VISIBLE)
            itemWidth += joinText.getMeasuredWidth() + UiUtils.dpToPxRounded(8);

        setMeasuredDimension(itemWidth, itemHeight);
    }

    /**
     * Every child is placed at the right edge. The heart sits left of whichever button is visible,
     * with an 8dp gap. With the join text visible the heart lands at 124 - 88 - 28 - 8 = 0dp. Both
     * buttons are laid out whatever their visibility.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centres the 28dp children in the 36dp row: (36 - 28) / 2 = 4dp from the top.
        int layoutTop = (itemHeight - heartWidth) / 2;
        int layoutLeft = 0;

        // With neither button visible, layoutLeft stays 0 and the heart sits at the left edge.
        if (signInView.getVisibility() == View.VISIBLE)
            layoutLeft = getMeasuredWidth() - signInView.getMeasuredWidth() - heartImage.getMeasuredWidth() - UiUtils.dpToPx(8);
        else if (joinText.getVisibility() == View.VISIBLE)
            layoutLeft = getMeasuredWidth() - joinText.getMeasuredWidth() - heartImage.getMeasuredWidth() - UiUtils.dpToPx(8);

        UiUtils.layoutAt(heartImage, layoutLeft, layoutTop);

        layoutLeft = getMeasuredWidth() - signInView.getMeasuredWidth();
        UiUtils.layoutAt(signInView, layoutLeft, layoutTop);

        layoutLeft = getMeasuredWidth() - joinTextWidth;
        UiUtils.layoutAt(joinText, layoutLeft, layoutTop);
    }


    /**
     * Shows label, one rolling digit column per decimal digit, then the day label. As an inner
     * class it reads the outer textColor for its defaults and restored style.
     */
    class SignInCounterView extends FrameLayout {
        private TextView signText;
        private TextView dayText;
        /**
         * Ordered most significant digit first; onLayout places them left to right in this order,
         * so list order, not child order, decides position.
         */
        private ArrayList<ViewFlipper> flippers;
        private int count = 0;
        private int digitHeight;

        public SignInCounterView(@NonNull Context context, int signCount) {
            super(context);

            count = signCount;

            digitHeight = UiUtils.dpToPx(22);
            signText = new TextView(context);
            // The label switches at 1: counts of 1 or less use the first text, higher streaks the
            // second; setCount and increment repeat this rule.
            if (count <= 1) {
                signText.setText("签到");
            } else {
                signText.setText("连签");
            }
            signText.setTextSize(14);
            signText.setTextColor(textColor);
            signText.setGravity(Gravity.CENTER);
            addView(signText);

            dayText = new TextView(context);
            dayText.setText("天");
            dayText.setTextSize(14);
            dayText.setTextColor(textColor);
            dayText.setGravity(Gravity.CENTER);
            addView(dayText);

            buildFlippers(signCount);
            applyBorder();
        }

        /**
         * Outline with a 14dp radius, no fill, with the given colour on every text including each
         * digit child of every flipper.
         */
        public void applyColors(int bg, int color) {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(UiUtils.dpToPxRounded(14));
            shape.setStroke(UiUtils.dpToPxRounded(1), color);
            setBackground(shape);

            signText.setTextColor(color);
            dayText.setTextColor(color);

            for (ViewFlipper flipper : flippers) {
                for (int i = 0; i < flipper.getChildCount(); i++) {
                    ((TextView)flipper.getChildAt(i)).setTextColor(color);
                }
            }
        }

        /**
         * Outline with an 18dp radius in textColor and no fill, which replaces the filled
         * background set by refreshSignInCounter.
         */
        public void applyBorder() {
            GradientDrawable shape = new GradientDrawable();
            shape.setCornerRadius(UiUtils.dpToPxRounded(18));
            shape.setStroke(UiUtils.dpToPxRounded(1), textColor);
            setBackground(shape);
        }

        public void applyTextColor(int color) {
            signText.setTextColor(color);
            dayText.setTextColor(color);

            for (ViewFlipper flipper : flippers) {
                for (int i = 0; i < flipper.getChildCount(); i++) {
                    ((TextView)flipper.getChildAt(i)).setTextColor(color);
                }
            }
        }


        /**
         * Each flipper holds the digits 0 to 9 and starts on the digit at index of numStr. The
         * outgoing digit slides up by its own height while fully transparent. The incoming one
         * slides up from below and fades in over 500 ms. Its end triggers refreshStyle.
         */
        private ViewFlipper createFlipper(int index, String numStr) {
            ViewFlipper flipper = new ViewFlipper(getContext());
            flipper.setBackground(null);

            TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1);
            // From 0 to 0 alpha: the old digit is invisible for the whole slide, so only the
            // incoming digit is seen.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 0);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(500);
            flipper.setOutAnimation(animationSet);

            translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0.0f);
            alphaAnimation = new AlphaAnimation(0, 1);
            animationSet = new AnimationSet(true);
            animationSet.addAnimation(translateAnimation);
            animationSet.addAnimation(alphaAnimation);
            animationSet.setDuration(500);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {

                }

                @Override public void onAnimationEnd(Animation animation) {
                    refreshStyle();
                }

                @Override public void onAnimationRepeat(Animation animation) {

                }
            });

            // Ten children in order make showNext advance the shown digit by one and wrap from 9
            // back to 0, which flipAll relies on for carries.
            for (int i = 0; i < 10; i++) {
                flipper.addView(createDigitView(i));
            }
            // For numStr "25" and index 1 this shows child 5. The in-animation is attached only
            // after this line, so the initial selection plays no animation.
            flipper.setDisplayedChild(Integer.parseInt(String.valueOf(numStr.charAt(index))));
            flipper.setInAnimation(animationSet);
            return flipper;
        }

        private TextView createDigitView(int num) {
            TextView digitView = new TextView(getContext());
            digitView.setMovementMethod(LinkMovementMethod.getInstance());
            digitView.setText("" + num);
            digitView.setTextColor(textColor);
            digitView.setTextSize(14);
            digitView.setGravity(Gravity.CENTER);
            return digitView;
        }

        /**
         * Creates a fresh list with one flipper per digit and adds each to the view tree; callers
         * must remove the old flippers first, as setCount does. A negative count puts '-' at index
         * 0, and parseInt throws NumberFormatException.
         */
        private void buildFlippers(int signCount) {
            String numStr = String.valueOf(signCount);
            flippers = new ArrayList<>();
            for (int i = 0; i < numStr.length(); i++) {
                ViewFlipper flipper = createFlipper(i, numStr);
                flippers.add(flipper);
                addView(flipper);
            }
        }

        /**
         * Rebuilds the digits outright instead of animating. Text first takes the contrast colour
         * to match the filled pill, then refreshStyle restores the outline and textColor after 500
         * ms.
         */
        public void setCount(int signCount) {
            for (ViewFlipper flipper : flippers) {
                removeView(flipper);
            }

            if (signCount <= 1) {
                signText.setText("签到");
            } else {
                signText.setText("连签");
            }

            count = signCount;
            buildFlippers(signCount);
            applyTextColor(ColorUtils.getContrastColor(textColor));
            refreshStyle();

        }

        /**
         * The 500 ms delay lets the filled highlight stay visible briefly before the outline style
         * returns.
         */
        public void refreshStyle() {
            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                @Override public void execute() {
                    applyBorder();
                    applyTextColor(textColor);
                }
            }, 500);


        }

        /**
         * Chooses how far the carry runs from the trailing nines of the old value. 199 ends in
         * "99" but has 3 digits, so flipAll rolls 9→0, 9→0, 1→2. 99 ends in "99" with exactly 2
         * digits, so addFlipper rolls both to 0 and prepends a '1'. 24 has no trailing 9, so only
         * the last digit steps to 5.
         */
        public void increment() {
            String numStr = String.valueOf(count);
            int oldCount = numStr.length();
            count++;
            if (count <= 1) {
                signText.setText("签到");
            } else {
                signText.setText("连签");
            }

            if (numStr.endsWith("9999")) {
                // The old value is all nines here, so one more flipper is added at the front.
                if (oldCount == 4) {
                    addFlipper(oldCount);
                } else {
                    flipAll();
                }
            } else if (numStr.endsWith("999")) {
                if (oldCount == 3) {
                    addFlipper(oldCount);
                } else {
                    flipAll();
                }
            } else if (numStr.endsWith("99")) {
                if (oldCount == 2) {
                    addFlipper(oldCount);
                } else {
                    flipAll();
                }
            } else if (numStr.endsWith("9")) {
                if (oldCount == 1) {
                    addFlipper(oldCount);
                } else {
                    flipAll();
                }
            } else {
                // No carry: only the rightmost digit advances.
                flippers.get(flippers.size() - 1).showNext();
            }
        }

        /**
         * The new flipper shows the new count's leading digit. For 9 → 10 that is '1'. It is
         * inserted at the left end.
         */
        private void addFlipper(int oldCount) {
            // The existing digits are all nines here, so flipAll rolls every one to 0 before the
            // new leading digit is added.
            flipAll();
            ViewFlipper flipper = createFlipper(0, String.valueOf(count));
            // addView appends as the last child, but onLayout follows the flippers list, so
            // inserting at index 0 is what places it leftmost.
            addView(flipper);
            flippers.add(0, flipper);
        }

        /**
         * Carry propagation: advances from the rightmost digit and stops at the first flipper that
         * did not wrap to 0.
         */
        private void flipAll() {
            for (int i = flippers.size() - 1; i >= 0; i--) {
                ViewFlipper flipper = flippers.get(i);
                flipper.showNext();
                if (flipper.getDisplayedChild() != 0) {
                    break;
                }
            }
        }

        /**
         * Width ignores the width spec. It fits the second label, the count and the day label,
         * plus 18dp padding per side: count 12 measures the text for both labels with "12". Each
         * digit column gets the width of "8", and height comes from the spec.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = TextHelper.measureTextWidth(signText.getPaint(), "连签" + String.valueOf(count) + "天") + UiUtils.dpToPx(18) * 2;
            int height = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(signText, TextHelper.measureTextWidth(signText.getPaint(), "连签"), digitHeight);
            UiUtils.measureExact(dayText, TextHelper.measureTextWidth(signText.getPaint(), "天"),digitHeight);

            for(ViewFlipper flipper : flippers) {
                UiUtils.measureExact(flipper, TextHelper.measureTextWidth(signText.getPaint(), "8"),digitHeight);
            }

            setMeasuredDimension(width, height);
        }

        /**
         * Labels sit 18dp in from each side, vertically centred on the 22dp digit height. The
         * digits chain rightward from signText's right edge.
         */
        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int layoutLeft = UiUtils.dpToPx(18);
            int layoutTop = (this.getMeasuredHeight() - digitHeight) / 2;

            UiUtils.layoutAt(signText, layoutLeft, layoutTop);
            layoutLeft = this.getMeasuredWidth() - UiUtils.dpToPx(18) - dayText.getMeasuredWidth();
            UiUtils.layoutAt(dayText, layoutLeft, layoutTop);

            layoutLeft = signText.getRight();
            for(ViewFlipper flipper : flippers) {
                UiUtils.layoutAt(flipper, layoutLeft, layoutTop);
                layoutLeft += flipper.getMeasuredWidth();
            }
        }
    }
}
