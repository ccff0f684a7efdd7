/*
 * Full-screen overlay for placing and styling a danmu on a post card, with its popup content,
 * collapse arrow and buy hint as nested views. create checks the profile and the group's danmu
 * switch, builds the overlay and adds it to the container, either right away or after a first-time
 * etiquette dialog. A tap on the backdrop, or releasing a drag of the edit text, goes through
 * attachToCardAt. That method hit-tests the cards under the anchor view, positions the editor
 * through moveEditItem and showEditItemAt, and records the card hit and its candidate positions.
 * onSizeChanged reads keyboard show and hide from height changes; liftAboveKeyboard and
 * restoreFromKeyboard share keyboardShift, so a restore undoes the last lift.
 */
package cn.fenbedex.talkmoment.danmu;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.group.WaGroupStreamCombinationCard;

import java.util.ArrayList;

import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import unnamed.DialogManager;
import unnamed.FansGroupView;
import unnamed.GroupSettings;
import unnamed.PageStack;
import unnamed.PreferenceStore;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Children are measured and placed by hand in onMeasure and onLayout, except the editor, which
 * neither method touches; it is sized in showEditItemAt and moved only through UiUtils.layoutAt,
 * so it keeps whatever position was last given.
 */
public class DanmuEditLayout extends ViewGroup {

    public ArrowToggleView collapseArrow;
    public BuyHintView buyHint;
    private TextView exitButton;
    private TextView tipText;
    private View anchorView;
    private DanmuEditItem editItem;
    private DanmuThemeChoosePanel themePanel;
    private ThresholdChecker settings;
    private WaGroupStreamCombinationCard fansGroupCard;
    /**
     * Result of the last successful card hit; null until attachToCardAt first finds a card, and
     * kept unchanged when a later hit misses.
     */
    private ArrayList<DanmuPosition> danmuPositions;
    /**
     * Height drop seen on the last keyboard-up resize; liftAboveKeyboard subtracts it from the
     * screen height, and onSizeChanged compares later growth against it.
     */
    private int keyboardHeight = 0;
    private boolean keyboardUp = false;
    /**
     * Raw screen coordinates of the previous drag event on the edit text; updated after every move
     * so each move applies only the new delta.
     */
    private int dragLastX = 0;
    private int dragLastY = 0;
    /**
     * Raw coordinates of the backdrop's ACTION_DOWN, used to tell a tap from a drag at release.
     */
    private int touchDownX = 0;
    private int touchDownY = 0;
    /**
     * Pixels the ancestor page and the editor were moved up by the last lift; zero when nothing is
     * lifted.
     */
    int keyboardShift = 0;

    /**
     * Private; instances come from create, which applies the login and danmu-switch checks first.
     */
    private DanmuEditLayout(Context context, View anchorView) {
        super(context);
        this.anchorView = anchorView;
        this.settings = new ThresholdChecker(getContext());
        initViews();
    }

    /**
     * Returns null when the profile is incomplete (after starting the login check) or when danmu
     * is off (after a toast); otherwise it always returns the new layout, though on the first run
     * it is only added to the container when the dialog's button is pressed.
     */
    public static DanmuEditLayout create(Context context, View anchorView) {
        final DanmuEditLayout layout;
        if ( !UserManager.getInstance().isProfileComplete() ) {
            UserManager.getInstance().checkLogin();
            return null;
        }
        if ( !GroupSettings.getInstance().isDanmuOn() ) {
            TalkUiManager.getInstance().showResultToast("弹幕功能已关闭");
            return null;
        }
        layout = new DanmuEditLayout(context, anchorView);

        // show the danmu etiquette dialog only the first time
        PreferenceStore store = new PreferenceStore(context,
                "is_please_danmu_shown",
                3,
                false
        );
        if ( !store.getBoolean() ) {
            ConfirmDialog dialog = new ConfirmDialog(context);
            dialog.setOkText("知道了");
            dialog.getActionButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fast-click guard keeps a double tap from adding the same overlay to the
                    // container twice.
                    if ( ClickGuard.isFastClick() ) return;
                    if ( layout != null ) {
                        TalkUiManager.getInstance().container.addSysPopup(layout);
                        // The keyboard is requested here only if the editor was already shown by
                        // showEditItemAt; a freshly built overlay waits for a tap first.
                        if ( layout.getEditItem().getVisibility() == View.VISIBLE ) {
                            layout.requestFocus();
                            InputMethodManager imm = (InputMethodManager) layout.getContext()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(layout.getEditItem().getEditText(), 0);
                        }
                    }
                    TalkUiManager.getInstance().hideFeature();
                }
            });
            DanmuGiftHintLayout hint = new DanmuGiftHintLayout(context);
            dialog.setContenViewPaddingTop(0);
            dialog.setContentView(hint);
            // The flag is saved before the dialog is shown, so the dialog appears once even if
            // this popup is left without pressing its button.
            store.saveValue(true);
            TalkUiManager.getInstance().showPopup(dialog, null);
        } else {
            if ( layout != null ) {
                TalkUiManager.getInstance().container.addSysPopup(layout);
            }
        }

        return layout;
    }

    /**
     * Builds the children in drawing order, so the theme panel and arrow sit above the editor. The
     * panel must exist before the editor's four styles are copied from its saved statuses.
     */
    private void initViews() {
        // Clickable so the backdrop consumes ACTION_DOWN and receives the rest of the gesture,
        // which onTouchEvent needs to see ACTION_UP.
        setBackgroundColor(0x99000000);
        setClickable(true);

        exitButton = new TextView(getContext());
        GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(0x80000000);
            drawable.setCornerRadius(UiUtils.dpToPx(18));
            drawable.setStroke(UiUtils.dpToPx(1), 0xbfffffff);
        exitButton.setBackground(drawable);
        exitButton.setGravity(Gravity.CENTER);
        exitButton.setOnClickListener(new OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              exitEditMode();
                                          }
                                      }
        );
        exitButton.setTextColor(0xffffffff);
        exitButton.setText("退出弹幕编辑");
        addView(exitButton);

        tipText = new TextView(getContext());
        tipText.setTextColor(0xffffffff);
        tipText.setTextSize(20.0f);
        tipText.setGravity(Gravity.CENTER);
        tipText.setText("点击屏幕选择弹幕位置");
        addView(tipText);

        // The tip's alpha pulses between 0.5 and 1 over 2.4 seconds, repeating until the tip is
        // hidden at the first placement.
        AlphaAnimation anim = new AlphaAnimation(0.5f, 1.0f);
        anim.setDuration(2400);
        anim.setInterpolator(new DanmuSineInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        tipText.startAnimation(anim);

        editItem = new DanmuEditItem(getContext());
        // Returns false so the edit text still handles the touches itself for focus and cursor,
        // while this listener drags the whole editor.
        editItem.getEditText().setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch ( event.getAction() ) {
                    case MotionEvent.ACTION_DOWN:
                        dragLastX = (int) event.getRawX();
                        dragLastY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Raw screen coordinates are used because the editor moves under the
                        // finger, so view-relative coordinates would shift with it. Example: last
                        // raw point (100, 300), now (110, 295), so the editor moves 10 px right
                        // and 5 px up.
                        int dx = (int) (event.getRawX() - dragLastX);
                        int dy = (int) (event.getRawY() - dragLastY);
                        int newLeft = editItem.getLeft() + dx;
                        int newTop = editItem.getTop() + dy;
                        // The left edge is clamped to [0, overlay width minus editor width]. The
                        // top is clamped to [0, overlay height minus panel height minus editor
                        // height], keeping the editor above the theme panel; with heights 1920,
                        // 144 and 120 the top can be at most 1656.
                        if ( newLeft < 0 ) {
                            newLeft = 0;
                        } else if ( newLeft > getMeasuredWidth() - editItem.getMeasuredWidth() ) {
                            newLeft = getMeasuredWidth() - editItem.getMeasuredWidth();
                        }
                        if ( newTop < 0 ) {
                            newTop = 0;
                        } else if ( newTop > getMeasuredHeight() - themePanel.getMeasuredHeight() - editItem.getMeasuredHeight() ) {
                            newTop = getMeasuredHeight() - themePanel.getMeasuredHeight() - editItem.getMeasuredHeight();
                        }
                        UiUtils.layoutAt(editItem, newLeft, newTop);
                        dragLastX = (int) event.getRawX();
                        dragLastY = (int) event.getRawY();
                        break;
                    // Releasing re-runs the hit test at the editor's top-left corner, which may
                    // move it again and recompute the card and positions; on a miss it stays where
                    // dropped and a toast is shown.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        attachToCardAt(editItem.getLeft(), editItem.getTop());
                        break;
                }
                return false;
            }
        });
        addView(editItem);

        // Starts hidden; BuyHintView.showFor shows it and schedules its own dismissal.
        buyHint = new BuyHintView(getContext());
        UiUtils.hide(buyHint);
        addView(buyHint);

        themePanel = new DanmuThemeChoosePanel(getContext(), this);
        addView(themePanel);
        editItem.setForegroundStyle(themePanel.foregroundStatus.getInt());
        editItem.setBackgroundStyle(themePanel.backgroundStatus.getInt());
        editItem.setBubbleStyle(themePanel.bubbleStatus.getInt());
        editItem.setAnimStyle(themePanel.animationStatus.getInt());

        collapseArrow = new ArrowToggleView(getContext(), themePanel);
        addView(collapseArrow);
        UiUtils.hide(editItem, themePanel, collapseArrow);

        // Cards found under the anchor get showDanmus(5000) on entry; exitEditMode calls the
        // no-argument form on the same set.
        for ( WaGroupStreamCombinationCard card : getAllCards() ) {
            card.showDanmus(5000);
        }
    }

    /**
     * Adds the offsets, then raises y to at least the status bar height so the editor cannot sit
     * under it; e.g. touchY 30 with topOffset 0 and a 72 px status bar becomes 72. x is not
     * clamped.
     */
    private void moveEditItem(int touchX, int touchY, int leftOffset, int topOffset) {
        touchY += topOffset;
        if ( touchY < UiUtils.getStatusBarHeight() ) touchY = UiUtils.getStatusBarHeight();
        showEditItemAt(touchX + leftOffset, touchY);
    }

    public DanmuEditItem getEditItem() {
        return editItem;
    }

    public ArrayList<DanmuPosition> getDanmuPositions() {
        return danmuPositions;
    }

    public WaGroupStreamCombinationCard getDanmuFansGroupCard() {
        return fansGroupCard;
    }

    /**
     * Restores the cards' danmus, drops the keyboard and detaches the overlay, which then clears
     * the ancestor tag in onDetachedFromWindow.
     */
    public void exitEditMode() {
        for ( WaGroupStreamCombinationCard card : getAllCards() ) {
            card.showDanmus();
        }
        ClickGuard.hideKeyboard(editItem.getEditText());
        UiUtils.detachFromParent(this);
    }

    /**
     * Applies the same 14 dp upward bias that onTouchEvent uses for taps before hitting cards.
     */
    public void placeEditItemAt(int rawX, int rawY) {
        int x = rawX;
        int y = rawY - UiUtils.dpToPxRounded(14);
        attachToCardAt(x, y);
    }

    /**
     * Only y is shifted by the anchor's offset within the container before the hit test; x is
     * passed as given. The hit's right and bottom become the editor offsets, and its view is cast
     * to the card type, which is the only class the hit test is asked for.
     */
    private void attachToCardAt(int x, int y) {
        Point offset = DanmuUtils.getLocationInAncestor(TalkUiManager.getInstance().container, anchorView);
        Class[] targets = new Class[] {WaGroupStreamCombinationCard.class};
        DanmuBounds hit = DanmuUtils.findNearestHit(anchorView, x, y - offset.y - 0, targets);

        if ( hit == null ) {
            TalkUiManager.getInstance().showResultToast("弹幕只能贴在帖子上哦~");
            return;
        }
        // Runs before the positions lookup so the editor has been measured when its half-height is
        // added below; the local anchorView then shadows the field.
        moveEditItem(x, y, hit.right, hit.bottom);
        View anchorView = hit.view;
        int anchorX = hit.left;
        int anchorY = hit.top;

        fansGroupCard = (WaGroupStreamCombinationCard) anchorView;
        // Candidate positions are looked up at the vertical middle of the editor relative to the
        // card's hit point.
        danmuPositions = DanmuMenuManager.getInstance().findPositions(fansGroupCard, anchorX, anchorY + editItem.getMeasuredHeight() / 2);
    }

    /**
     * On the first appearance it clears and hides the tip, slides the panel and arrow up from one
     * panel-height below, focuses the edit text and asks for the keyboard. Later calls only move
     * the editor.
     */
    private void showEditItemAt(int targetX, int targetY) {
        if ( editItem.getVisibility() != View.VISIBLE ) {
            tipText.setText("");
            UiUtils.hide(tipText);

            // The same animation object drives the panel and the arrow, and fillAfter keeps both
            // at the end state.
            TranslateAnimation anim = new TranslateAnimation(0, 0, themePanel.getMeasuredHeight(), 0);
            anim.setDuration(200);
            anim.setFillAfter(true);
            UiUtils.show(themePanel, collapseArrow);
            themePanel.startAnimation(anim);
            collapseArrow.startAnimation(anim);

            editItem.getEditText().setFocusable(true);
            editItem.getEditText().setFocusableInTouchMode(true);
            editItem.getEditText().requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editItem.getEditText(), 0);
        }
        editItem.setVisibility(VISIBLE);
        // Spec value 0 is UNSPECIFIED with size 0, so the editor is measured at its own wrap size
        // before being placed.
        editItem.measure(0, 0);

        UiUtils.layoutAt(editItem, targetX, targetY);
    }

    /**
     * Keeps 80 dp clear below the editor above the keyboard. Example at 3x density: screen 1920,
     * keyboard 800, top 1000, height 120 gives 1000+120+240 = 1360 against a limit of 1120, so
     * both the ancestor page and the editor move up 240 px.
     */
    public void liftAboveKeyboard() {
        int top = editItem.getTop();

        if ( top + editItem.getMeasuredHeight() + UiUtils.dpToPxRounded(80) > UiUtils.getScreenHeight() - keyboardHeight ) {
            keyboardShift = (top + editItem.getMeasuredHeight() + UiUtils.dpToPxRounded(80)) - (UiUtils.getScreenHeight() - keyboardHeight);
            View predecessor = findPageStackAncestor(anchorView);
            if ( predecessor == null ) {
                predecessor = findFansGroupAncestor(anchorView);
            }
            UiUtils.layoutAt(predecessor, predecessor.getLeft(), predecessor.getTop() - keyboardShift);
            UiUtils.layoutAt(editItem, editItem.getLeft(), editItem.getTop() - keyboardShift);
        }
    }

    public void restoreFromKeyboard() {
        View predecessor = findPageStackAncestor(anchorView);
        if ( predecessor == null ) {
            predecessor = findFansGroupAncestor(anchorView);
        }
        // The ancestor returns to top 0 rather than moving down by the shift. The editor moves
        // back down by the last recorded keyboardShift, which is then cleared as nothing is lifted.
        UiUtils.layoutAt(predecessor, predecessor.getLeft(), 0);
        UiUtils.layoutAt(editItem, editItem.getLeft(), editItem.getTop() + keyboardShift);
        keyboardShift = 0;
    }

    /**
     * Walks up from the view itself; the search returns null at a DialogManager, so it never
     * leaves the dialog host, or when there is no view parent left.
     */
    private PageStack findPageStackAncestor(View view) {
        if ( view == null ) {
            return null;
        }
        if ( view instanceof DialogManager ) {
            return null;
        }
        if ( view instanceof PageStack ) {
            return (PageStack) view;
        } else {
            return findPageStackAncestor((View) view.getParent());
        }
    }

    /**
     * Same walk as findPageStackAncestor for a FansGroupView; every caller uses it only when no
     * PageStack is found.
     */
    private FansGroupView findFansGroupAncestor(View view) {
        if ( view == null ) {
            return null;
        }
        if ( view instanceof DialogManager ) {
            return null;
        }
        if ( view instanceof FansGroupView ) {
            return (FansGroupView) view;
        } else {
            return findFansGroupAncestor((View) view.getParent());
        }
    }

    private ArrayList<WaGroupStreamCombinationCard> getAllCards() {
        return DanmuUtils.findCombinationCards(anchorView);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch ( event.getAction() ) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getRawX();
                touchDownY = (int) event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // ACTION_CANCEL is handled like ACTION_UP, so a cancelled gesture that barely
                // moved still counts as a tap.
                int touchUpX = (int) event.getRawX(),
                    touchUpY = (int) event.getRawY(),
                    dx = Math.abs(touchUpX - touchDownX),
                    dy = Math.abs(touchUpY - touchDownY);
                // At 3x density the threshold is 30 px, so a release 20 px right and 5 px down of
                // the press is a tap.
                int threshold = UiUtils.dpToPxRounded(10);
                // a tap places the editor, a drag just dismisses the keyboard
                if ( dx < threshold && dy < threshold ) {
                    attachToCardAt(touchUpX, touchUpY - UiUtils.dpToPxRounded(14));
                } else {
                    ClickGuard.hideKeyboard(this);
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * With the keyboard taking 800 px, oldh 1920 and h 1120 give diff 800, above 80 dp, so it
     * counts as keyboard-up and keyboardHeight becomes 800.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int diff = oldh - h;

        // a large shrink in height means the soft keyboard was shown
        if ( diff > UiUtils.dpToPxRounded(80) ) {
            keyboardUp = true;
            keyboardHeight = diff;
            Logger2.log("danmu: keyboard up:");
            liftAboveKeyboard();
            themePanel.setKeyboardChosen(keyboardHeight);
            collapseArrow.setIsUp(true);
        } else {
            keyboardUp = false;
            // Any resize that is not a large shrink lands here, including the first layout where
            // oldh is 0. The lift is undone only if the panel's restoreKeyboardLayout returns true
            // and the growth exactly equals the recorded keyboard height, e.g. 1120 back to 1920.
            if ( themePanel.restoreKeyboardLayout() ) {
                if ( h - oldh == keyboardHeight ) {
                    Logger2.log("danmu: keyboard down");
                    restoreFromKeyboard();
                    collapseArrow.setIsUp(false);
                }
            }
        }
    }

    /**
     * Tags the enclosing page or fans-group view while the overlay is attached;
     * onDetachedFromWindow resets it to an empty string with the same lookup.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        View predecessor = findPageStackAncestor(anchorView);
        if ( predecessor == null ) {
            predecessor = findFansGroupAncestor(anchorView);
        }
        if ( predecessor == null ) {
            return;
        }
        predecessor.setTag("fullscreen");
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger2.log("danmu: onDetachedFromWindow");
        View predecessor = findPageStackAncestor(anchorView);
        if ( predecessor == null ) {
            predecessor = findFansGroupAncestor(anchorView);
        }
        if ( predecessor == null ) {
            return;
        }
        predecessor.setTag("");
    }

    /**
     * Uses the spec sizes whatever their mode. The editor is skipped here, and the buy hint gets
     * UNSPECIFIED specs so it sizes itself through its own onMeasure.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(exitButton, UiUtils.dpToPx(140), UiUtils.dpToPx(36));
        UiUtils.measureExact(tipText, w, UiUtils.dpToPx(48));
        UiUtils.measureExact(collapseArrow, UiUtils.dpToPxRounded(36), UiUtils.dpToPxRounded(36));
        buyHint.measure(0, 0);

        UiUtils.measureExact(themePanel, w, UiUtils.dpToPx(48));

        setMeasuredDimension(w, h);
    }

    /**
     * Exit button centred 40 dp from the top, tip centred, theme panel pinned to the bottom, arrow
     * 8 dp from the right and 8 dp above the panel, and buy hint centred 10 dp above the panel.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(exitButton, (getMeasuredWidth() - exitButton.getMeasuredWidth()) / 2, UiUtils.dpToPx(40));
        UiUtils.centerInParent(tipText);
        UiUtils.layoutAt(themePanel, 0, getMeasuredHeight() - themePanel.getMeasuredHeight());
        UiUtils.layoutAt(collapseArrow, getMeasuredWidth() - collapseArrow.getMeasuredWidth() - UiUtils.dpToPxRounded(8), themePanel.getTop() - collapseArrow.getMeasuredHeight() - UiUtils.dpToPxRounded(8));
        UiUtils.layoutAt(buyHint, (getMeasuredWidth() - buyHint.getMeasuredWidth()) / 2, themePanel.getTop() - buyHint.getMeasuredHeight() - UiUtils.dpToPxRounded(10));
    }
    
    /**
     * sin(2πx)/2 + 0.5 gives 0.5 at x=0, 1 at 0.25 and 0 at 0.75; through the 0.5-to-1 alpha
     * animation that means alpha 0.75, 1.0 and 0.5.
     */
    public class DanmuSineInterpolator implements Interpolator {
        // pulses between 0 and 1 once per cycle
        @Override
        public float getInterpolation(float input) {
            return (float) Math.sin(2 * Math.PI * input) / 2 + 0.5f;
        }
    }

    /**
     * Content for the first-time etiquette dialog: a bold centred title, a coloured subtitle and
     * the numbered rules, stacked vertically.
     */
    public static class DanmuGiftHintLayout extends LinearLayout {

        private TextView titleView;
        private TextView hintView;
        private TextView rulesView;

        public DanmuGiftHintLayout(Context context) {
            super(context);

            setOrientation(VERTICAL);

            titleView = new TextView(context);
            titleView.setTextColor(0xff424242);
            titleView.setTextSize(20.0f);
            SpannableString text = new SpannableString("弹幕礼仪");
            text.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_COMPOSING);
            titleView.setText(text);
            LinearLayout.LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            titleParams.gravity = Gravity.CENTER_HORIZONTAL;
            titleParams.topMargin = UiUtils.dpToPxRounded(32);
            addView(titleView, titleParams);

            hintView = new TextView(context);
            hintView.setTextColor(0xffff9522);
            hintView.setTextSize(14.0f);
            hintView.setText("你的弹幕是对发帖人的鼓励");
            LinearLayout.LayoutParams hintParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            hintParams.gravity = Gravity.CENTER_HORIZONTAL;
            hintParams.topMargin = UiUtils.dpToPxRounded(2);
            addView(hintView, hintParams);

            rulesView = new TextView(context);
            rulesView.setTextColor(0xff424242);
            rulesView.setTextSize(16.0f);
            rulesView.setLineSpacing(UiUtils.dpToPxRounded(4), 1.0f);
            rulesView.setText(
                    "1. 不要谈论政治经济相关\n" +
                    "2. 不要发脏话\n" +
                    "3. 不要刷屏\n" +
                    "4. 不准攻击丑化发帖人\n" +
                    "5. 不要引战\n" +
                    "6. 不要发广告"
            );
            LinearLayout.LayoutParams rulesParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            rulesParams.leftMargin = UiUtils.dpToPxRounded(40);
            rulesParams.rightMargin = UiUtils.dpToPxRounded(40);
            rulesParams.topMargin = UiUtils.dpToPxRounded(16);
            rulesParams.bottomMargin = UiUtils.dpToPxRounded(32);
            addView(rulesView, rulesParams);
        }

        /**
         * Children are measured normally, then the height is forced to 282 dp whatever the text
         * needs, with the width taken from the spec size.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(width, UiUtils.dpToPxRounded(282));
        }
    }

    /**
     * isUp starts true; a click flips it and then expands the panel when up or collapses it when
     * down, rotating the arrow image to match.
     */
    public static class ArrowToggleView extends ImageView {

        private ObjectAnimator rotationAnimator;
        private DanmuThemeChoosePanel themePanel;
        private boolean isUp = true;

        public ArrowToggleView(Context context, DanmuThemeChoosePanel themePanel) {
            super(context);
            this.themePanel = themePanel;

            setBackgroundResource(R.drawable.danmu_theme_panel_down);
            setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleUp();
                            if ( isUp ) {
                                expandPanel();
                            } else {
                                collapsePanel();
                            }
                        }
                    }
            );
        }

        public void collapsePanel() {
            themePanel.hideAll();
        }

        public void expandPanel() {
            themePanel.toggleInput();
        }

        public void toggleUp() {
            setIsUp(!isUp);
        }

        /**
         * Cancels any running rotation and builds a new one from the current angle to 0 (up) or
         * 180, started 200 ms later. The posted runnable reads the field when it runs, so it
         * starts whichever animator is newest at that moment.
         */
        public void setIsUp(boolean isUp) {
            this.isUp = isUp;
            if ( rotationAnimator != null ) {
                rotationAnimator.cancel();
            }
            rotationAnimator = new ObjectAnimator();
                rotationAnimator.setPropertyName("rotation");
                rotationAnimator.setTarget(this);
                rotationAnimator.setFloatValues(getRotation(), isUp ? 0 : 180);
                rotationAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                rotationAnimator.setDuration(200);

            postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            rotationAnimator.start();
                        }
                    },
                    200
            );

        }
    }

    /**
     * Small pill with a message and a buy button above the theme panel; dismissTask hides it 3
     * seconds after each showFor.
     */
    public static class BuyHintView extends FrameLayout {

        private TextView messageView;
        private TextView buyButton;
        private int heightPx;
        private DanmuThemeChoosePanel.ThemeGroup.ThemeStyle pendingItem;
        private BaseTask dismissTask;

        public BuyHintView(@NonNull Context context) {
            super(context);

            heightPx = UiUtils.dpToPxRounded(32);
            dismissTask = new BaseTask() {
                @Override
                public void execute() {
                    UiUtils.hide(BuyHintView.this);
                }
            };

            setBackgroundResource(R.drawable.danmu_bgstyle_0);

            messageView = new TextView(context);
            messageView.setTextColor(0xffffffff);
            messageView.setTextSize(11.0f);
            addView(messageView);

            buyButton = new TextView(context);
            buyButton.setTextSize(11.0f);
            buyButton.setTextColor(0xff117bfd);
            buyButton.setText("购买");
            buyButton.setGravity(Gravity.CENTER);
            buyButton.setBackgroundResource(R.drawable.radius_ffffff_16);
            addView(buyButton);
        }

        /**
         * Each call replaces the pending item and cancels the earlier dismissal before showing, so
         * repeated calls restart the 3-second timer. The click listener reads pendingItem at click
         * time, so it always buys the latest item passed in.
         */
        public void showFor(DanmuThemeChoosePanel.ThemeGroup.ThemeStyle item) {
            pendingItem = item;
            messageView.setText("等级未达到，要用" + item.price + "聊豆购买吗？");
            buyButton.setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // A callback with a null exception is treated as success: the item is
                            // unlocked and its observers notified. Any exception only shows a
                            // toast.
                            DanmuMenuManager.getInstance().unlockMenuItem(
                                    pendingItem.styleType,
                                    pendingItem.style,
                                    BuyHintView.this.getContext().getApplicationContext(),
                                    new ErrorCallback() {
                                        @Override
                                        public void onError(Exception e) {
                                            if ( e == null ) {
                                                pendingItem.locked = false;
                                                pendingItem.notifyChanged();
                                            } else {
                                                TalkUiManager.getInstance()
                                                        .showRedToast("emmm，似乎遇到了一些问题");
                                            }
                                        }
                                    }
                            );
                            // The hint hides as soon as the button is pressed, without waiting for
                            // the unlock callback.
                            UiUtils.hide(BuyHintView.this);
                        }
                    }
            );
            TalkUiManager.getInstance().cancel(dismissTask);
            UiUtils.show(this);
            TalkUiManager.getInstance().postDelayed(dismissTask, 3000);
        }

        /**
         * Width is the message width plus 23 dp plus the 38 dp button, and the height is fixed at
         * 32 dp. With the 12 dp left inset and 6 dp gap from onLayout, 5 dp remains to the right
         * of the button.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            messageView.measure(0, 0);
            UiUtils.measureExact(buyButton, UiUtils.dpToPxRounded(38), UiUtils.dpToPxRounded(22));
            int width = messageView.getMeasuredWidth() + UiUtils.dpToPxRounded(23) + buyButton.getMeasuredWidth();
            setMeasuredDimension(width, heightPx);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Both children are centred vertically in the 32 dp height, and the button is placed 6
            // dp after the message's right edge.
            UiUtils.layoutAt(messageView, UiUtils.dpToPxRounded(12), (getMeasuredHeight() - messageView.getMeasuredHeight()) / 2);
            UiUtils.layoutAt(buyButton, messageView.getRight() + UiUtils.dpToPxRounded(6), (getMeasuredHeight() - buyButton.getMeasuredHeight()) / 2);
        }
    }
}
