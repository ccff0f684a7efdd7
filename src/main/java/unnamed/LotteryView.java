/*
 * Builds the lottery page entirely in code: a title bar with the bean count, category tabs, a cost
 * line, a prize wheel, a scrolling list of recent winners, two action buttons and a banner, all
 * measured and placed by hand in onMeasure and onLayout. The constructor creates the children and
 * then starts five asynchronous loads through PointsCenterApi whose callbacks fill the prize list,
 * the draw counters, the user's shard items, the winner list and the bean totals. A draw runs
 * tryDraw, then a confirm dialog, requestDraw, the wheel rotation and finally showClaimDialog from
 * the wheel's result callback. prizeCount, dailyCount and totalBean are shared by the cost text,
 * the draw checks and the reply handlers, so every server reply that changes them is followed by a
 * refresh of the matching text.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.card_feature.task.TaskCenterView;
import cn.fenbedex.talkmoment.card_feature.task.TaskFlags;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.topic.rank.IconLabelView;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;
import unnamed.ActionCallbacks.ActionCallback;
import zmcn.fenbedex.zm.R;

public class LotteryView extends FrameLayout
{
    /**
     * Wheel slice labels, filled by loadPrizeList in the same order as prizes, so index i of
     * prizeNames, prizeColors and prizeBitmaps all describe prizes.get(i).
     */
    private String[] prizeNames;
    /**
     * Slice colours parsed from each prize's colour string, index-aligned with prizeNames.
     */
    private Integer[] prizeColors;
    /**
     * Slice icons, one entry per prize (possibly null, see loadPrizeBitmap), replaced by the
     * rotated list before being handed to the wheel config.
     */
    private List<Bitmap> prizeBitmaps = new ArrayList<Bitmap>();
    /**
     * Prize list for the current category; stays null until the first loadPrizeList reply, which
     * findPrizeByName and the wheel click handler both check for.
     */
    private List<PrizeItem> prizes;
    /**
     * Winner records parsed by loadWinners; each one also gets a view in winnerFlipper.
     */
    private List<WinnerInfo> winners;

    /**
     * Current prize category sent to the server by loadPrizeList and requestDraw; its default
     * matches the first tab's type string, and onTabSelected overwrites it.
     */
    private ConfigItem carouselConfig = new ConfigItem(ValueType.STRING, "carousel_tye", "校园小物");
    /**
     * User's bean balance, seeded from the constructor argument and later overwritten by
     * loadBeanInfo, requestDraw and the claim dialog.
     */
    private ConfigItem totalBean = new ConfigItem(ValueType.INTEGER, "total_bean", 0);
    /**
     * Bag size read from the server; tryDraw adds 60 to it to get the shard capacity.
     */
    private ConfigItem prizePack = new ConfigItem(ValueType.INTEGER, "prize_pack", 0);
    private ConfigItem phoneFee = new ConfigItem(ValueType.INTEGER, "phone_fee", 0);

    /**
     * Overwritten from the "chance" field of the prize list and draw replies.
     */
    private int chance = 5;
    /**
     * Number of draws the user has made so far; 0 selects the free-draw path in tryDraw and the
     * free-draw wording in refreshCostText.
     */
    private int prizeCount = 0;
    /**
     * Draws made today, used to price the next draw as (dailyCount + 1) * 50 beans.
     */
    private int dailyCount = 0;

    /**
     * True while the wheel animates; tryDraw returns early when it is set so a second draw cannot
     * start mid-spin.
     */
    private boolean spinning = false;
    /**
     * Prize record the last claim dialog works on; the dialog's OK and cancel handlers read it
     * after the dialog has been shown.
     */
    private PrizeItem selectedPrize;
    /**
     * Passed on to the recharge screen and, when true, makes a claimed prize mark beans as pending
     * in TaskFlags.
     */
    private boolean enterFromTask;

    private TitleBar2 titleBar;
    private View hintView;
    private IconLabelView chanceButton;
    private TextView earnButton;
    private CategoryTabs tabBar;
    private TextView costText;
    private View beanIcon;
    private View prizeTeamBg;
    private View prizeTeamIcon;
    private View prizeBagIcon;
    private TextView prizeBagText;
    private ViewFlipper winnerFlipper;
    private LinearLayout prizeBagLayout;
    private LuckyWheelView prizeWheel;
    private Button shatterButton;
    private View shatterBgView;
    private Button rechargeButton;
    private View rechargeBgView;
    private ImageView banner;

    /**
     * Width of the cost line; starts at 240dp and is replaced by the measured text width each time
     * refreshCostText runs, feeding the next measure and layout pass.
     */
    private int textWidth;
    /**
     * Height of the cost line; also the gradient span of the tab bar background and the step
     * between the cost line and the wheel.
     */
    private int barHeight;
    private int buttonWidth;
    private int buttonHeight;
    private int flipperHeight;
    /**
     * Side of the square wheel, used both to measure it and to centre it horizontally.
     */
    private int wheelSize;
    /**
     * Action button size; both the buttons and their backing views use it, and the button gradient
     * runs over actionButtonHeight.
     */
    private int actionButtonWidth;
    private int actionButtonHeight;

    /**
     * Builds every child in a fixed order and starts the loads; the resulting child order is the
     * drawing order, so later children such as the buttons draw over the backing views added just
     * before them.
     */
    public LotteryView(@NonNull Context context, int beanCount)
    {
        super(context);

        // Seeds the balance before refreshBeanText below reads it for the first label.
        this.totalBean.setValue(beanCount);

        // Converts the fixed dp sizes once so measure and layout can reuse the pixel values.
        textWidth = UiUtils.dpToPx(240);
        barHeight = UiUtils.dpToPx(32);
        buttonWidth = UiUtils.dpToPx(96);
        buttonHeight = UiUtils.dpToPx(28);
        flipperHeight = UiUtils.dpToPx(17);
        wheelSize = UiUtils.dpToPx(340);
        actionButtonWidth = UiUtils.dpToPx(120);
        actionButtonHeight = UiUtils.dpToPx(42);

        // Transparent title bar with a white back arrow so the page background shows through
        // behind it.
        titleBar = new TitleBar2(context);
        titleBar.setTitle("");
        titleBar.setBgAlpha(0);
        titleBar.setWhiteBackArrow(true);
        titleBar.setTitleColor(Color.WHITE);
        addView(titleBar);

        // Rounded outline with a 1dp translucent white stroke; added hidden and still measured and
        // laid out at the top right.
        hintView = new View(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(UiUtils.dpToPx(13));
        bg.setStroke(UiUtils.dpToPx(1), 0x5AFFFFFF);

        hintView.setBackground(bg);
        hintView.setVisibility(GONE);
        addView(hintView);

        // refreshBeanText must run after chanceButton exists because it writes the label and
        // resizes the button from the text width.
        chanceButton = new IconLabelView(context, R.drawable.user_self_chatbean, "");
        chanceButton.setTextColor(Color.WHITE);
        chanceButton.setDimensions(UiUtils.dpToPxRounded(144), UiUtils.dpToPxRounded(48), UiUtils.dpToPxRounded(24), 0);
        chanceButton.setTextSize(16);
        refreshBeanText();
        // Opens the task centre as a popup, passing the current balance; fast repeated taps and
        // users who are not logged in are turned away first.
        chanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (ClickGuard.isFastClick()) return;
                if (!UserManager.getInstance().ensureLoggedIn()) return;

                TaskCenterView taskCenterView = new TaskCenterView(getContext(), totalBean.getInt());
                TalkUiManager.getInstance().showPopup(taskCenterView, new ActionCallback());
            }
        });

        addView(chanceButton);

        // Opens the same task centre popup as chanceButton.
        earnButton = new TextView(context);
        earnButton.setText("赚取聊豆");
        earnButton.setTextColor(Color.WHITE);
        earnButton.setTextSize(14);
        earnButton.setGravity(Gravity.CENTER);
        earnButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v)
            {
                TaskCenterView taskCenterView = new TaskCenterView(getContext(), totalBean.getInt());
                TalkUiManager.getInstance().showPopup(taskCenterView, new ActionCallback());
            }
        });

        addView(earnButton);

        // Rounded translucent white outline, 16dp corner radius, for the earn button.
        GradientDrawable bg2 = new GradientDrawable();
        bg2.setCornerRadius(UiUtils.dpToPxRounded(16));
        bg2.setStroke(UiUtils.dpToPxRounded(1), 0x66FFFFFF);
        earnButton.setBackground(bg2);

        tabBar = new CategoryTabs(context);
        addView(tabBar);

        // Bean icon shown just right of the cost text; it must exist before refreshCostText runs,
        // because that method toggles its visibility.
        beanIcon = new View(context);
        beanIcon.setBackgroundResource(R.drawable.user_self_chatbean);
        addView(beanIcon);

        costText = new TextView(context);
        // costText has just been created, and refreshCostText reads prizeCount and dailyCount,
        // which are still 0 here, so the first text is the free-draw wording until loadDailyStats
        // replies.
        refreshCostText();
        costText.setTextSize(16);
        costText.setTextColor(Color.WHITE);
        costText.setGravity(Gravity.CENTER);
        addView(costText);

        // Hidden like the prize bag layout below; both are laid out to the right of the cost line.
        prizeTeamBg = new View(context);
        prizeTeamBg.setBackgroundResource(R.drawable.prize_team_bg);
        prizeTeamBg.setVisibility(GONE);
        addView(prizeTeamBg);

        prizeTeamIcon = new View(context);
        prizeTeamIcon.setBackgroundResource(R.drawable.prize_team_icon);
        prizeTeamIcon.setVisibility(GONE);
        // Opens a web page with the current user's uid appended as a query parameter.
        prizeTeamIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TalkUiManager.getInstance().showWebPage("https://app.example/lucky/index.html?uid=" + AppSettings.getUid());
            }
        });
        addView(prizeTeamIcon);

        // Winner strip: each page slides up and fades out over 1000 ms while the next slides in
        // from below and fades in; scheduleWinnerScroll drives the page changes.
        winnerFlipper = new ViewFlipper(context);
        winnerFlipper.setBackground(null);
        // Moves from the view's own position to one full height above it, in step with the fade
        // from opaque to clear.
        TranslateAnimation up1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        AlphaAnimation alpha1 = new AlphaAnimation(1, 0);
        AnimationSet animSet1 = new AnimationSet(true);
        animSet1.addAnimation(up1);
        animSet1.addAnimation(alpha1);

        animSet1.setDuration(1000);
        winnerFlipper.setOutAnimation(animSet1);

        // Enters from one full height below the view to its resting place while fading in.
        TranslateAnimation in2 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        AlphaAnimation alpha2 = new AlphaAnimation(0, 1);
        AnimationSet animSet2 = new AnimationSet(true);
        animSet2.addAnimation(in2);
        animSet2.addAnimation(alpha2);

        animSet2.setDuration(1000);
        winnerFlipper.setInAnimation(animSet2);
        addView(winnerFlipper);

        // The wheel reports each animation frame and the final slot; these two callbacks bracket
        // the spinning flag.
        prizeWheel = new LuckyWheelView(context);
        prizeWheel.setRotateListener(new RotateListener() {
            @Override
            public void onResult(int prizeIndex, String name)
            {
                // refreshCostText runs after the spin ends, so the next draw's price appears once
                // the result is known rather than when the server replied.
                refreshCostText();
                showClaimDialog(findPrizeByName(name));
                // Cleared only after the claim dialog is shown, keeping tryDraw blocked until
                // then.
                spinning = false;
            }

            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                // Set on every animation frame, so spinning becomes true as soon as the rotation
                // starts drawing.
                spinning = true;
            }
        });
        // Slot 0 starts a draw; slots 3 to 8 open the exchange view for prizes.get(prizeIndex -
        // 1), for example slot 5 opens the fifth prize at list index 4; other slots do nothing.
        prizeWheel.setOnClickPrizeRegionListener(new WheelView.PrizeClickListener() {
            @Override
            public void onPrizeClick(int prizeIndex, String text)
            {
                if (ClickGuard.isFastClick()) return;

                if (prizeIndex == 0)
                {
                    tryDraw();
                }
                else if (prizeIndex >= 3 && prizeIndex <= 8)
                {
                    // Skipped until loadPrizeList has produced a non-empty list.
                    if (prizes != null && prizes.size() > 0)
                    {
                        PrizeExchangeView prizeExchangeView = new PrizeExchangeView(getContext(), prizes.get(prizeIndex - 1));
                        TalkUiManager.getInstance().showPopup(prizeExchangeView, new ActionCallback());
                    }
                }
            }
        });
        addView(prizeWheel);

        // Dark rounded backing view placed at the same spot as shatterButton, so it shows through
        // the button's ring-shaped gradient background.
        shatterBgView = new View(context);
        shatterBgView.setBackground(getButtonBgViewDrawable());
        addView(shatterBgView);

        // Zero padding keeps the text centred inside the exact 120x42dp size set in onMeasure.
        shatterButton = new Button(context);
        shatterButton.setText("碎片背包");
        shatterButton.setTextSize(16);
        shatterButton.setTextColor(Color.WHITE);
        shatterButton.setPadding(0, 0, 0, 0);
        // getButtonBgDrawable draws only a rounded ring, so the backing view added before this
        // button fills the middle.
        shatterButton.setBackground(getButtonBgDrawable());
        shatterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openShatterBag();
            }
        });

        addView(shatterButton);

        // Same backing and button pair as the shard bag button, placed 40dp to its right.
        rechargeBgView = new View(context);
        rechargeBgView.setBackground(getButtonBgViewDrawable());
        addView(rechargeBgView);

        rechargeButton = new Button(context);
        rechargeButton.setText("话费充值");
        rechargeButton.setTextSize(16);
        rechargeButton.setTextColor(Color.WHITE);
        rechargeButton.setPadding(0, 0, 0, 0);
        rechargeButton.setBackground(getButtonBgDrawable());
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Opens the recharge page as a full view rather than a popup, passing
                // enterFromTask on.
                PhoneRechargeView rechargeView = new PhoneRechargeView(context, enterFromTask);
                TalkUiManager.getInstance().showView(rechargeView);
            }
        });

        addView(rechargeButton);

        // Full-width banner; after the fast-tap and login checks it opens a group notification by
        // a fixed id.
        banner = new ImageView(getContext());
        banner.setImageResource(R.drawable.banner_bg);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (ClickGuard.isFastClick()) return;
                if (!UserManager.getInstance().ensureLoggedIn()) return;

                TalkUiManager.getInstance().showGroupNotification(82949575L);
            }
        });

        addView(banner);

        // Vertical icon-over-label group that opens a web page with the user's uid; it starts
        // hidden and is the target of the periodic wobble animation.
        prizeBagLayout = new LinearLayout(context);
        prizeBagLayout.setOrientation(LinearLayout.VERTICAL);
        prizeBagLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        prizeBagLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TalkUiManager.getInstance().showWebPage("http://promo.example/lucky/index.html?uid=" + AppSettings.getUid());
            }
        });
        prizeBagLayout.setVisibility(GONE);
        addView(prizeBagLayout);

        // The icon is 60dp square inside a layout measured 60x76dp, leaving 16dp for the label
        // below.
        prizeBagIcon = new View(context);
        prizeBagIcon.setBackgroundResource(R.drawable.prize_bag_icon);
        prizeBagLayout.addView(prizeBagIcon, new LinearLayout.LayoutParams(UiUtils.dpToPx(60), UiUtils.dpToPx(60)));

        prizeBagText = new TextView(context);
        prizeBagText.setText("送福袋");
        prizeBagText.setTextSize(11);
        prizeBagText.setTextColor(0xFFFFDF36);
        prizeBagText.setGravity(Gravity.CENTER);
        prizeBagLayout.addView(prizeBagText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Page background drawn behind every child.
        setBackgroundResource(R.drawable.lottery_view_bg);

        // The five loads run in parallel; each reply updates its own fields, and refreshCostText
        // is called from both the prize list and the daily stats replies, so the cost text is
        // right whichever arrives last.
        loadPrizeList();
        loadDailyStats();
        syncShatterItems();
        loadWinners();
        loadBeanInfo();

        // Starts the first wobble of the prize bag layout; it reschedules itself from its end
        // listener.
        startRotationAnimation();
    }

    /**
     * Must be set before the recharge button is tapped or a prize is claimed, since both read the
     * flag at that moment.
     */
    public void setEnterFromTask(boolean enterFromTask)
    {
        this.enterFromTask = enterFromTask;
    }

    /**
     * Runs the checks in order: spin in progress, free draw, enough beans, room in the shard bag;
     * only when all pass does it show the paid confirm dialog.
     */
    private void tryDraw()
    {
        // Ignores taps while the wheel is turning.
        if (spinning) return;

        // With no draws so far, the free-draw dialog is shown instead and no bean or bag checks
        // run.
        if (prizeCount == 0)
        {
            showFreeDrawDialog();
            return;
        }

        // Each draw of the day costs 50 beans more than the previous one
        final int beanCost = (dailyCount == 0) ? 50 : (dailyCount + 1) * 50;

        // For example dailyCount 2 gives a cost of 150; a balance of 120 then opens the low-bean
        // dialog instead of the confirm dialog.
        if (totalBean.getInt() < beanCost)
        {
            showBeanShortDialog();
            return;
        }

        // Capacity is prize_pack plus 60; with prize_pack 20, a total score of 80 or more blocks
        // the draw and opens the bag-full dialog.
        int bagCapacity = prizePack.getInt() + 10 * 6;
        if (PointsCenterApi.getInstance().getTotalScore() >= bagCapacity)
        {
            showBagFullDialog();
            return;
        }

        // Confirm dialog whose OK button starts the server draw and closes the popup.
        ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setOkText("确定");
        dialog.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The request is sent before the popup is hidden; the wheel starts turning only
                // when the reply arrives.
                requestDraw();
                TalkUiManager.getInstance().hideFeature();
            }
        });

        // Title with the computed cost above a red explanation of the daily pricing.
        LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        TextView title = new TextView(getContext());
        title.setText("确定要花费" + beanCost + "聊豆抽奖吗?");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, ViewUtil.dpToPx(getContext(), 16), 0, ViewUtil.dpToPx(getContext(), 16));
        title.setTextColor(getResources().getColor(R.color.common_text));

        content.addView(title);

        TextView subtitle = new TextView(getContext());
        subtitle.setTextColor(0xFFFF3300);
        subtitle.setText("每天首次抽奖消耗50聊豆，第二次100聊豆，以此类推");
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setPadding(UiUtils.dpToPxRounded(32), 0, UiUtils.dpToPxRounded(32), 0);
        subtitle.setTextSize(12);

        content.addView(subtitle);
        dialog.setContentView(content);

        // Shown with a null callback, so the dialog gets no back or shown handling from this view.
        TalkUiManager.getInstance().showPopup(dialog, null);
    }

    /**
     * OK here also calls requestDraw, so acknowledging the dialog is what uses the free draw.
     */
    private void showFreeDrawDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setOkText("知道了");
        dialog.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                requestDraw();
                TalkUiManager.getInstance().hideFeature();
            }
        });

        TextView textView = new TextView(getContext());
        textView.setText("新用户可以免费抽奖一次，还不快试试");
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, ViewUtil.dpToPx(getContext(), 16), 0, ViewUtil.dpToPx(getContext(), 16));
        textView.setTextColor(getResources().getColor(R.color.common_text));
        dialog.setContentView(textView);

        TalkUiManager.getInstance().showPopup(dialog, null);
    }

    /**
     * OK opens the task centre with the current balance and hides the dialog.
     */
    private void showBeanShortDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setOkText("确定");
        dialog.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                TaskCenterView taskCenterView = new TaskCenterView(getContext(), totalBean.getInt());
                TalkUiManager.getInstance().showPopup(taskCenterView, new ActionCallback());
                TalkUiManager.getInstance().hideFeature();
            }
        });

        TextView textView = new TextView(getContext());
        textView.setText("聊豆不足，进入任务中心赚取聊豆?");
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, ViewUtil.dpToPx(getContext(), 16), 0, ViewUtil.dpToPx(getContext(), 16));
        textView.setTextColor(getResources().getColor(R.color.common_text));
        dialog.setContentView(textView);

        TalkUiManager.getInstance().showPopup(dialog, null);
    }

    /**
     * OK opens the shard bag so the user can discard shards before trying again.
     */
    private void showBagFullDialog()
    {
        ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setOkText("确定");
        dialog.getActionButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openShatterBag();
                TalkUiManager.getInstance().hideFeature();
            }
        });

        TextView textView = new TextView(getContext());
        textView.setText("碎片背包已满，请丢弃部分碎片继续抽奖");
        textView.setTextSize(18);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, ViewUtil.dpToPx(getContext(), 16), 0, ViewUtil.dpToPx(getContext(), 16));
        textView.setTextColor(getResources().getColor(R.color.common_text));
        dialog.setContentView(textView);

        TalkUiManager.getInstance().showPopup(dialog, null);
    }

    /**
     * Shows the shard bag popup; the callback keeps the back key inside the bag while it is in
     * remove mode and refreshes the bean label when the bag appears.
     */
    private void openShatterBag()
    {
        final ShardBagView bagView = new ShardBagView(getContext());
        TalkUiManager.getInstance().showPopup(bagView, new ActionCallback()
        {
            @Override
            public void onBack()
            {
                // While the bag is in remove mode, closing only hides the unlock panel.
                // canHandleBack below reports the same mode.
                if (bagView.isRemoveMode())
                {
                    bagView.hideUnlockPanel();
                }
                else
                {
                    super.onBack();
                }
            }

            @Override
            public boolean canHandleBack()
            {
                return bagView.isRemoveMode();
            }

            @Override
            public void onShown()
            {
                refreshBeanText();
            }
        });
    }

    /**
     * Sends uid, current category and version 3; on success it spins the wheel to the won slot and
     * updates the balance and draw counters from the reply.
     */
    private void requestDraw()
    {
        try
        {
            JSONObject params = new JSONObject();
            params.put("uid", UserManager.getInstance().getUserId());
            params.put("type", carouselConfig.getString());
            // The version value is sent as a fixed 3 with every draw request.
            params.put("version", 3);

            PointsCenterApi.getInstance().generatePrize(params, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject reply)
                {
                    // A null reply is dropped without any message.
                    if (reply != null)
                    {
                        try
                        {
                            JSONObject error = reply.getJSONObject("error");
                            int errCode = error.getInt("err_code");
                            // err_code 0 means success; any other value shows err_msg as a red
                            // toast and changes nothing.
                            if (errCode == 0)
                            {
                                chance = reply.getInt("chance");
                                int uid = reply.getInt("uid");
                                int position = reply.getInt("position");
                                // The reply is applied only when it names the current user and a
                                // positive position.
                                if (uid == UserManager.getInstance().getUserId() && position > 0)
                                {
                                    // Map the server position to the wheel's slot index
                                    if (position != 1)
                                    {
                                        // Position 1 stays 1; every other position p becomes 10 -
                                        // p, for example 3 becomes slot 7 and 8 becomes slot 2.
                                        position = 10 - position;
                                    }

                                    // Incremented before the spin so refreshCostText, called from
                                    // the wheel's onResult, already shows the paid price.
                                    prizeCount++;
                                    prizeWheel.rotateTo(position);

                                    // The server total replaces the local balance outright.
                                    totalBean.setValue(reply.getInt("total_bean"));
                                    refreshBeanText();
                                    // optInt gives 0 if draw_count is missing, which
                                    // refreshCostText would price as a 50-bean draw.
                                    dailyCount = reply.optInt("draw_count");
                                }
                            }
                            else
                            {
                                String errMsg = error.getString("err_msg");
                                TalkUiManager.getInstance().showRedToast(errMsg);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Records the won prize and shows a congratulation dialog; OK claims it and adds a line to the
     * winner strip, cancel asks the server to discard it.
     */
    private void showClaimDialog(final PrizeItem prize)
    {
        // findPrizeByName returns null when the list is not loaded or no name matches; then no
        // dialog appears.
        if (prize == null) return;

        // Looks for an existing owned record with the same name so repeated wins add to one count.
        selectedPrize = PointsCenterApi.getInstance().findRankByTopic(prize.name);
        if (selectedPrize == null)
        {
            // First win of this prize: the prize list entry itself is reused, so setting uid and
            // owned also changes the object stored in prizes.
            selectedPrize = prize;
            selectedPrize.uid = UserManager.getInstance().getUserId();
            selectedPrize.owned = 1;

            // Only prizes with a positive required count are added to the owned records.
            if (selectedPrize.required > 0)
            {
                PointsCenterApi.getInstance().addRank(selectedPrize);
            }
        }
        else
        {
            // Already owned: one more shard.
            selectedPrize.owned++;
        }

        final ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setOkText("立即领取");
        dialog.setCancelText("放弃");
        dialog.setCancelVisible(true);
        dialog.setContenViewPaddingTop(UiUtils.dpToPx(10));

        // The ErrorCallback is used here as the OK click handler; its exception argument is not
        // read.
        dialog.setOkClickListener(new ErrorCallback() {
            @Override
            public void onError(Exception e)
            {
                if (enterFromTask)
                {
                    TaskFlags.getInstance().setBeansPending(true);
                }
                // Prizes needing shards open the exchange view on the updated record.
                if (selectedPrize.required > 0)
                {
                    PrizeExchangeView prizeExchangeView = new PrizeExchangeView(getContext(), selectedPrize);
                    TalkUiManager.getInstance().showPopup(prizeExchangeView, new ActionCallback());
                }

                // An order-2 prize adds 50 beans to the local balance without waiting for the
                // server.
                if (selectedPrize.order == 2)
                {
                    totalBean.setValue(totalBean.getInt() + 50);
                    refreshBeanText();
                }

                WinnerInfo winner = new WinnerInfo();
                winner.userId = UserManager.getInstance().getUserId();
                winner.userName = UserManager.getInstance().getRawName();
                winner.prizeInfo = prize.descr;

                // Inserting right after the shown page makes the new winner the next page the
                // flipper scrolls to; with an empty flipper it is simply added.
                if (winnerFlipper.getChildCount() > 0)
                {
                    int index = winnerFlipper.getDisplayedChild();
                    winnerFlipper.addView(buildWinnerView(winner), index + 1);
                }
                else
                {
                    winnerFlipper.addView(buildWinnerView(winner));
                }
            }
        });

        // Cancel asks the server to delete the prize by name and toasts the outcome.
        dialog.setCancelClickListener(new ErrorCallback() {
            @Override
            public void onError(Exception e)
            {
                PointsCenterApi.getInstance().deletePrizeByName(prize.name, new ResultCallback<String>() {
                    @Override
                    public void onResult(String result)
                    {
                        try
                        {
                            // The reply is a JSON string; err_no 0 means the discard succeeded.
                            JSONObject reply = new JSONObject(result);
                            int errNo = reply.getInt("err_no");
                            if (errNo == 0)
                            {
                                TalkUiManager.getInstance().showDarkToast("丢弃碎片成功");
                            }
                            else
                            {
                                TalkUiManager.getInstance().showRedToast("丢弃碎片失败");
                            }
                            // The count drops after either toast, but not when the reply fails to
                            // parse.
                            selectedPrize.owned--;
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

        // The dialog body shows the prize description under a fixed heading.
        CongratulationView congratulationView = new CongratulationView(getContext(), prize.descr);
        dialog.setContentView(congratulationView);

        TalkUiManager.getInstance().showPopup(dialog, null);
    }

    /**
     * Shows either the free-draw wording or the price of the next draw with the number in gold,
     * then remeasures its width.
     */
    private void refreshCostText()
    {
        SpannableString text;
        // No draws yet: the bean icon is hidden because nothing is charged.
        if (prizeCount == 0)
        {
            text = new SpannableString("你获得一次免费抽奖的机会");
            beanIcon.setVisibility(GONE);
        }
        else
        {
            // Price is (dailyCount + 1) * 50, for example 100 when dailyCount is 1.
            text = new SpannableString("本次抽奖将消耗" + (dailyCount + 1) * 50);
            ForegroundColorSpan color = new ForegroundColorSpan(0xFFFFD700);
            // The span starts after the 7-character prefix and runs to the end, so only the digits
            // are gold, for example the "100".
            text.setSpan(color, 7, text.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            beanIcon.setVisibility(VISIBLE);
        }

        costText.setText(text);
        // The new width is used by onMeasure and onLayout on their next pass to size and centre
        // the cost text and to place the bean icon after it.
        textWidth = TextHelper.measureTextWidth(costText.getPaint(), text.toString());
    }

    /**
     * Writes the balance on chanceButton and resizes the button to the text width plus 28dp.
     */
    private void refreshBeanText()
    {
        // A negative balance is shown as 0.
        int chance = totalBean.getInt();
        String chanceText = (chance > 0) ? chance + "" : 0 + "";

        chanceButton.setText(chanceText);

        // For example, a text 60px wide at a density of 3 gives 60 + 84 = 144px for the button.
        int chanceButtonWidth = TextHelper.measureTextWidth(chanceButton.getTextView().getPaint(), chanceText) + UiUtils.dpToPx(28);
        chanceButton.setDimensions(chanceButtonWidth, 0, 0, UiUtils.dpToPx(4));
    }

    /**
     * Fetches the prizes of the current category and rebuilds the wheel from them; it runs at
     * start and again on every tab change.
     */
    private void loadPrizeList()
    {
        PointsCenterApi.getInstance().fetchPrizeListByType(carouselConfig.getString(), new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject reply)
            {
                if (reply != null)
                {
                    try
                    {
                        // getInt and getJSONArray throw on missing keys, which ends the rebuild in
                        // the catch with the old wheel left in place.
                        chance = reply.getInt("chance");
                        JSONArray array = reply.getJSONArray("list");
                        // New lists and arrays are created before the loop, so after a parse error
                        // part way through, the fields hold a partial list while the wheel keeps
                        // its old config.
                        prizes = new ArrayList<PrizeItem>();

                        // Arrays sized to the reply so wheel slice i maps to prizes.get(i).
                        prizeColors = new Integer[array.length()];
                        prizeNames = new String[array.length()];
                        prizeBitmaps = new ArrayList<Bitmap>();

                        // Each entry gives a PrizeItem with topic copied from name, one slice
                        // colour, one label and one icon.
                        for (int i = 0; i < array.length(); ++i)
                        {
                            JSONObject first = array.getJSONObject(i);
                            PrizeItem item = new PrizeItem();
                            item.type = first.getString("type");
                            item.order = first.getInt("order");
                            item.name = first.getString("name");
                            item.topic = item.name;
                            item.descr = first.getString("descr");
                            item.icon = first.getString("icon");
                            item.color = first.getString("color");
                            item.required = first.getInt("required");
                            item.shareIcon = first.getString("share_icon");
                            item.shareName = first.getString("share_name");
                            item.detail = first.optString("detail");

                            prizes.add(item);

                            // Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB".
                            prizeColors[i] = Color.parseColor(item.color);
                            prizeNames[i] = item.name;
                            prizeBitmaps.add(loadPrizeBitmap(item));
                        }

                        // Icons go through LuckyWheelView.rotateBitmaps before the config is
                        // built.
                        prizeBitmaps = LuckyWheelView.rotateBitmaps(prizeBitmaps);

                        // The slice count given to the wheel is the number of prizes in the reply.
                        LuckyWheelView.Config config = (new LuckyWheelView.Config())
                                .setColors(prizeColors)
                                .setDeses(prizeNames)
                                .setIcons(prizeBitmaps)
                                .setType(1)
                                .setTypeNum(prizeColors.length)
                                .setTextColor(Color.WHITE)
                                .setTextSize((float) UiUtils.dpToPx(13))
                                .build();

                        prizeWheel.setConfig(config);

                        // Refreshes the cost text once the prize list has arrived.
                        refreshCostText();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads today's draw count and the total number of draws, which set the cost line and choose
     * between free and paid draws.
     */
    private void loadDailyStats()
    {
        PointsCenterApi.getInstance().fetchDrawInfo(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject reply)
            {
                if (reply != null)
                {
                    try
                    {
                        // optInt leaves both counters at 0 when a key is missing, which selects
                        // the free-draw state.
                        dailyCount = reply.optInt("daily_count");
                        prizeCount = reply.optInt("total_prize");
                        refreshCostText();
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Fetches every prize record the user owns and stores them in PointsCenterApi, where
     * showClaimDialog and the bag-full check later look them up.
     */
    private void syncShatterItems()
    {
        PointsCenterApi.getInstance().fetchPrizesByUid(new ResultCallback<JSONArray>() {
            @Override
            public void onResult(JSONArray array)
            {
                if (array != null)
                {
                    try
                    {
                        // Owned records carry uid, owned count and chip icon, which prize list
                        // entries do not.
                        List<PrizeItem> prizes = new ArrayList<PrizeItem>();
                        for (int i = 0; i < array.length(); ++i)
                        {
                            JSONObject first = array.getJSONObject(i);
                            PrizeItem item = new PrizeItem();
                            item.uid = first.getInt("uid");
                            item.type = first.getString("type");
                            item.order = first.getInt("order");
                            item.name = first.getString("name");
                            item.topic = item.name;
                            item.icon = first.getString("icon");
                            item.chipIcon = first.getString("chip_icon");
                            item.owned = first.getInt("owned");
                            item.required = first.getInt("required");

                            prizes.add(item);
                        }

                        // The whole owned list is handed over in one call after all entries parse.
                        PointsCenterApi.getInstance().setRanks(prizes);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Loads bean balance, bag size and phone fee; a reply carrying err_code is read as a failure
     * and leaves all three unchanged.
     */
    private void loadBeanInfo()
    {
        PointsCenterApi.getInstance().fetchPrizeAsset(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject reply)
            {
                if (reply != null)
                {
                    if (!reply.has("err_code"))
                    {
                        // Missing keys become 0 through optInt; chanceButton's label changes only
                        // when refreshBeanText next runs.
                        totalBean.setValue(reply.optInt("total_bean"));
                        prizePack.setValue(reply.optInt("prize_pack"));
                        phoneFee.setValue(reply.optInt("fee"));
                    }
                    else
                    {
                        String errMsg = reply.optString("err_msg");
                    }
                }
            }
        });
    }

    /**
     * Fetches recent winners, adds one flipper page per winner and then starts the five-second
     * scroll.
     */
    private void loadWinners()
    {
        PointsCenterApi.getInstance().fetchPrizeNotifications(new ResultCallback<JSONArray>() {
            @Override
            public void onResult(JSONArray array)
            {
                if (array != null)
                {
                    try
                    {
                        // Pages are added while parsing, so if an entry fails part way, the
                        // earlier pages stay but the scroll is not started.
                        winners = new ArrayList<WinnerInfo>();
                        for (int i = 0; i < array.length(); ++i)
                        {
                            JSONObject object = array.getJSONObject(i);
                            JSONObject user = object.getJSONObject("user");
                            WinnerInfo winner = new WinnerInfo();
                            winner.userName = user.getString("name");
                            winner.userId = user.getInt("uid");
                            winner.prizeInfo = object.getString("prize_info");

                            winnerFlipper.addView(buildWinnerView(winner));
                            winners.add(winner);
                        }

                        // Runs once after all pages are added; later wins from showClaimDialog
                        // join the same rotation.
                        scheduleWinnerScroll();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Reposts itself every 5000 ms until the screen is closed (taken from the window). loadWinners
     * is its only caller, and it runs once from the constructor. Each step uses the 1000 ms in and
     * out animations set up in the constructor.
     */
    private void scheduleWinnerScroll()
    {
        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute()
            {
                // Also stops the loop for good if the post runs while the view is detached, since
                // nothing else restarts it.
                if (!isAttachedToWindow()) return;
                winnerFlipper.showNext();
                scheduleWinnerScroll();
            }
        }, 5000);
    }

    /**
     * One winner line: the user name is blue and tappable to open that user's fans group, and the
     * prize text follows in white.
     */
    private TextView buildWinnerView(final WinnerInfo winner)
    {
        SpannableString text = new SpannableString(winner.userName + winner.prizeInfo);
        // updateDrawState turns off the default link underline on the name.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget)
            {
                ProfileApi.openFansGroup(getContext(), winner.userId);
            }
        };
        // The span covers only the name characters, for example 0 to 4 for a four-character name.
        text.setSpan(span, 0, winner.userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan color = new ForegroundColorSpan(0xFF117BFD);
        text.setSpan(color, 0, winner.userName.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        TextView textView = new TextView(getContext());
        // LinkMovementMethod is what passes taps on the text to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(12);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }

    /**
     * Linear search returning the first prize whose name equals the given one, or null when the
     * list is not loaded or nothing matches.
     */
    private PrizeItem findPrizeByName(String name)
    {
        if (prizes == null) return null;

        for (PrizeItem prize : prizes)
        {
            if (prize.name.equals(name)) return prize;
        }

        return null;
    }

    /**
     * Tab bar background: a filled rounded rectangle with 8dp corners and a blue top-to-bottom
     * gradient.
     */
    private Drawable getTextViewBgDrawable()
    {
        int cornerRadius = UiUtils.dpToPx(8);
        float[] innerRadius = new float[]{(float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius};
        RectF rectF = null;
        // The first array sets the outer corner radii; a null inset gives a solid shape with no
        // hole.
        RoundRectShape roundRectShape = new RoundRectShape(innerRadius, rectF, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(roundRectShape);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        int[] colors = new int[]{0xA63E2DC9, 0xA62C46E0};
        // The gradient runs from y 0 to barHeight and clamps below that, so the lower part of the
        // 36dp bar keeps the end colour.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, barHeight, colors, null, Shader.TileMode.CLAMP);
        shapeDrawable.getPaint().setShader(linearGradient);
        return shapeDrawable;
    }

    /**
     * Filled rounded rectangle with 21dp corners in a translucent dark colour, drawn behind each
     * action button.
     */
    private Drawable getButtonBgViewDrawable()
    {
        int cornerRadius = UiUtils.dpToPx(21);
        float[] innerRadius = new float[]{(float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius};
        RectF rectF = null;
        RoundRectShape roundRectShape = new RoundRectShape(innerRadius, rectF, null);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(roundRectShape);
        shapeDrawable.getPaint().setColor(0x590D083E);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL);
        return shapeDrawable;
    }

    /**
     * Rounded ring: the outer shape has 21dp corners and the inset of 8px on each side cuts a hole
     * with the same corner radii.
     */
    private Drawable getButtonBgDrawable()
    {
        int cornerRadius = UiUtils.dpToPx(21);
        float[] innerRadius = new float[]{(float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius};
        // 8px on each side, not dp, so the ring's width varies with density.
        RectF rectF = new RectF(8, 8, 8, 8);
        float[] outerRadius = new float[]{(float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius, (float) cornerRadius};
        RoundRectShape roundRectShape = new RoundRectShape(innerRadius, rectF, outerRadius);
        ShapeDrawable shapeDrawable = new ShapeDrawable();
        shapeDrawable.setShape(roundRectShape);
        shapeDrawable.getPaint().setAntiAlias(true);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        int[] colors = new int[]{0x80FFFFFF, 0x59FFFFFF};
        // White gradient from more to less opaque over actionButtonHeight.
        LinearGradient linearGradient = new LinearGradient(0, 0, 0, actionButtonHeight, colors, null, Shader.TileMode.CLAMP);
        shapeDrawable.getPaint().setShader(linearGradient);
        return shapeDrawable;
    }

    /**
     * Rocks prizeBagLayout left and right, then reschedules itself a minute after it finishes.
     */
    private void startRotationAnimation()
    {
        ObjectAnimator animator = new ObjectAnimator();
        animator.setTarget(prizeBagLayout);
        animator.setDuration(200);
        animator.setPropertyName("rotation");
        // Five keyframes: rest, 10 degrees counter-clockwise, rest, 10 degrees clockwise, rest,
        // one swing every 200 ms.
        animator.setFloatValues(0, -10, 0, 10, 0);
        animator.setInterpolator(new TimeInterpolator() {
            private AccelerateInterpolator accelerate = new AccelerateInterpolator();
            private DecelerateInterpolator decelerate = new DecelerateInterpolator();

            // Each quarter of the swing eases out or in separately
            public float getInterpolation(float input)
            {
                // Each quarter maps onto itself, so the keyframes fall on quarter boundaries:
                // decelerate slows into the tilts, accelerate speeds back to rest. For example
                // input 0.125 gives 0.1875 and input 0.375 gives 0.3125.
                if (0 <= input && input < (float) 0.25)
                    return decelerate.getInterpolation(input * 4) / 4;
                if (0.5 <= input && input < (float) 0.75)
                    return 1 / (float) 2 + decelerate.getInterpolation((float) ((input - 0.5) * 4)) / 4;

                if (0.25 <= input && input < (float) 0.5)
                    return accelerate.getInterpolation((input - (float) 0.25) * 4) / 4 + (float) 0.25;
                if (0.75 <= input && input <= (float) 1)
                    return accelerate.getInterpolation((input - (float) 0.75) * 4) / 4 + (float) 0.75;
                // Reached only for input outside 0 to 1.
                return input;
            }
        });
        // Four repeats give five swings, 1000 ms in all, before onAnimationEnd fires.
        animator.setRepeatCount(4);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation)
            {
                // onAnimationEnd fires after all repeats, so the wobble repeats every 60 s after
                // the last swing ends, until the screen is closed.
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute()
                    {
                        // A detached view ends the cycle; a new instance starts its own from the
                        // constructor.
                        if (!isAttachedToWindow()) return;
                        startRotationAnimation();
                    }
                }, 60000);
            }
        });
        animator.start();
    }

    /**
     * Gives every child an exact pixel size; the page itself takes the full width and height it is
     * offered.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // getSize ignores the mode, so an unspecified spec yields whatever size it carries.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(titleBar, width, 0);
        UiUtils.measureExact(hintView, UiUtils.dpToPx(75), UiUtils.dpToPx(26));
        UiUtils.measureExact(chanceButton, 0, 0);
        UiUtils.measureExact(earnButton, buttonWidth, buttonHeight);
        UiUtils.measureExact(tabBar, width, height);
        UiUtils.measureExact(costText, textWidth, barHeight);
        UiUtils.measureExact(beanIcon, UiUtils.getDefaultPadding(), UiUtils.getDefaultPadding());
        UiUtils.measureExact(prizeBagLayout, UiUtils.dpToPx(60), UiUtils.dpToPx(76));
        UiUtils.measureExact(prizeTeamBg, UiUtils.dpToPx(82), UiUtils.dpToPx(50));
        UiUtils.measureExact(prizeTeamIcon, UiUtils.dpToPx(66), UiUtils.dpToPx(54));
        UiUtils.measureExact(winnerFlipper, width, flipperHeight);
        UiUtils.measureExact(prizeWheel, wheelSize, wheelSize);
        UiUtils.measureExact(shatterBgView, actionButtonWidth, actionButtonHeight);
        UiUtils.measureExact(shatterButton, actionButtonWidth, actionButtonHeight);
        UiUtils.measureExact(rechargeBgView, actionButtonWidth, actionButtonHeight);
        UiUtils.measureExact(rechargeButton, actionButtonWidth, actionButtonHeight);
        UiUtils.measureExact(banner, width - UiUtils.dpToPxRounded(32), UiUtils.dpToPxRounded(64));
        // The tab bar is offered the page size, but its own onMeasure fixes it at 320x36dp.
        setMeasuredDimension(width, height);
    }

    /**
     * Places children top to bottom: title bar, tab bar, cost line, wheel, winner strip, action
     * buttons, banner; each step uses positions or sizes set by the steps before it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        UiUtils.layoutAt(titleBar, 0, 0);

        int statusBarHeight = UiUtils.getStatusBarHeight();
        int hintViewX = getMeasuredWidth() - hintView.getMeasuredWidth() - UiUtils.getDefaultPadding();
        // Vertically centres the hint in the part of the title bar below the status bar.
        int hintViewY = titleBar.getMeasuredHeight() - statusBarHeight - hintView.getMeasuredHeight();

        UiUtils.layoutAt(hintView, hintViewX, hintViewY / 2 + statusBarHeight);

        int chanceButtonX = (hintView.getMeasuredWidth() - chanceButton.getMeasuredWidth()) / 2;
        int chanceButtonY = titleBar.getMeasuredHeight() - statusBarHeight - chanceButton.getMeasuredHeight();

        // Fixed 52dp from the left, vertically centred like the hint.
        UiUtils.layoutAt(chanceButton, UiUtils.dpToPxRounded(52), chanceButtonY / 2 + statusBarHeight);

        int tabBarX = (getMeasuredWidth() - tabBar.getMeasuredWidth()) / 2;
        int tabBarY = 0 + titleBar.getMeasuredHeight();

        UiUtils.layoutAt(tabBar, tabBarX, tabBarY);

        int earnButtonX = getMeasuredWidth() - buttonWidth - UiUtils.getDefaultPadding();
        int earnButtonY = titleBar.getMeasuredHeight() - statusBarHeight - earnButton.getMeasuredHeight();

        // For example a 104px title bar, a 24px status bar and an 84px button give 24 + (104 - 24
        // - 84) / 2 = 22.
        UiUtils.layoutAt(earnButton, earnButtonX, statusBarHeight + earnButtonY / 2);

        // textWidth was set by refreshCostText, so the cost text stays centred as its width
        // changes.
        int costTextX = (getMeasuredWidth() - textWidth) / 2;
        int costTextY = tabBarY + tabBar.getMeasuredHeight() + UiUtils.dpToPx(8);

        UiUtils.layoutAt(costText, costTextX, costTextY);

        // Depends on costText having just been laid out, since it reads its measured width and
        // top.
        int beanIconX = costTextX + costText.getMeasuredWidth();
        // Centres the icon within the cost line's height.
        int beanIconY = costText.getTop() + (barHeight - beanIcon.getMeasuredHeight()) / 2;

        UiUtils.layoutAt(beanIcon, beanIconX, beanIconY);

        // The team background, team icon and prize bag all hang from the right edge just below or
        // overlapping the cost line's bottom.
        int prizeTeamBgX = getMeasuredWidth() - prizeTeamBg.getMeasuredWidth();
        int prizeTeamBgY = costText.getBottom() + UiUtils.dpToPx(8);

        UiUtils.layoutAt(prizeTeamBg, prizeTeamBgX, prizeTeamBgY);

        int prizeTeamIconX = getMeasuredWidth() - prizeTeamIcon.getMeasuredWidth();
        int prizeTeamIconY = costText.getBottom() - UiUtils.dpToPx(6);

        UiUtils.layoutAt(prizeTeamIcon, prizeTeamIconX, prizeTeamIconY);

        // Sits half the default padding in from the right edge.
        int bagX = getMeasuredWidth() - UiUtils.getDefaultPadding() / 2 - prizeBagLayout.getMeasuredWidth();
        int bagY = costText.getBottom() - UiUtils.dpToPx(4);

        UiUtils.layoutAt(prizeBagLayout, bagX, bagY);

        // The wheel is centred and starts 8dp below the cost line.
        int wheelX = (getMeasuredWidth() - wheelSize) / 2;
        int wheelY = costTextY + barHeight + UiUtils.dpToPx(8);

        UiUtils.layoutAt(prizeWheel, wheelX, wheelY);

        int flipperX = 0;
        // The winner strip spans the full width directly under the wheel.
        int flipperY = wheelY + prizeWheel.getMeasuredHeight();

        UiUtils.layoutAt(winnerFlipper, flipperX, flipperY);

        // Centres two buttons with a 40dp gap; for example 1080px wide with 360px buttons and a
        // 120px gap gives 120, and the second button starts at 600.
        int buttonX = (getMeasuredWidth() - actionButtonWidth * 2 - UiUtils.dpToPx(40)) / 2;
        int buttonY = flipperY + flipperHeight + UiUtils.dpToPx(16);

        UiUtils.layoutAt(shatterBgView, buttonX, buttonY);
        UiUtils.layoutAt(shatterButton, buttonX, buttonY);

        // Each backing view is placed at the same spot as its button so the button's ring lines up
        // over it.
        int button2X = buttonX + actionButtonWidth + UiUtils.dpToPx(40);
        int button2Y = buttonY;

        UiUtils.layoutAt(rechargeBgView, button2X, button2Y);
        UiUtils.layoutAt(rechargeButton, button2X, button2Y);

        // Ideal spot is 8dp under the buttons.
        int idealBannerY = buttonY + rechargeButton.getMeasuredHeight() + UiUtils.dpToPx(8);
        int requiredY = getMeasuredHeight() - banner.getMeasuredHeight() - UiUtils.dpToPxRounded(16);
        int bannerX = UiUtils.dpToPxRounded(16);
        // The banner sits 16dp above the bottom edge unless the content above would overlap it;
        // for example with requiredY 1700 and idealY 1800, it goes to 1800.
        int bannerY = Math.max(requiredY, idealBannerY);

        UiUtils.layoutAt(banner, bannerX, bannerY);
    }

    /**
     * Plain record of one winner line: display name, user id for the profile link, and prize text.
     */
    class WinnerInfo
    {
        public String userName;
        public int userId;
        public String prizeInfo;
    }

    /**
     * Four category tabs in a fixed 320x36dp bar with dividers; tapping one highlights it, stores
     * its type in carouselConfig and reloads the prize list.
     */
    class CategoryTabs extends FrameLayout
    {
        private TextView campusTab;
        private TextView electronicsTab;
        private TextView girlsTab;
        private TextView kingSkinTab;
        private View divider1;
        private View divider2;
        private View divider3;
        /**
         * Each tab is 60x20dp and centred in its quarter of the bar.
         */
        private int tabWidth = UiUtils.dpToPx(60);
        private int tabHeight = UiUtils.dpToPx(20);

        /**
         * Each tab passes its own type string; the third passes a string that differs from its
         * label text and matches the case in highlightTab and the type tested in loadPrizeBitmap.
         */
        public CategoryTabs(@NonNull Context context)
        {
            super(context);

            this.campusTab = new TextView(context);
            this.campusTab.setText("校园小物");
            this.campusTab.setTextSize(14);
            this.campusTab.setGravity(Gravity.CENTER);
            this.campusTab.setOnClickListener(new OnClickListener() {
                public void onClick(View v)
                {
                    onTabSelected("校园小物");
                }
            });

            addView(this.campusTab);

            this.electronicsTab = new TextView(context);
            this.electronicsTab.setText("电子产品");
            this.electronicsTab.setTextSize(14);
            this.electronicsTab.setGravity(Gravity.CENTER);
            this.electronicsTab.setOnClickListener(new OnClickListener() {
                public void onClick(View v)
                {
                    onTabSelected("电子产品");
                }
            });

            addView(this.electronicsTab);

            this.girlsTab = new TextView(context);
            this.girlsTab.setText("精致生活");
            this.girlsTab.setTextSize(14);
            this.girlsTab.setGravity(Gravity.CENTER);
            this.girlsTab.setOnClickListener(new OnClickListener() {
                public void onClick(View v)
                {
                    onTabSelected("女生");
                }
            });

            addView(this.girlsTab);

            this.kingSkinTab = new TextView(context);
            this.kingSkinTab.setText("王者皮肤");
            this.kingSkinTab.setTextSize(14);
            this.kingSkinTab.setGravity(Gravity.CENTER);
            this.kingSkinTab.setOnClickListener(new OnClickListener() {
                public void onClick(View v)
                {
                    onTabSelected("王者皮肤");
                }
            });

            addView(this.kingSkinTab);

            this.divider1 = new View(context);
            this.divider1.setBackgroundColor(0x33FFFFFF);
            addView(this.divider1);

            this.divider2 = new View(context);
            this.divider2.setBackgroundColor(0x33FFFFFF);
            addView(this.divider2);

            this.divider3 = new View(context);
            this.divider3.setBackgroundColor(0x33FFFFFF);
            addView(this.divider3);

            // Built in the outer class so the gradient uses barHeight.
            setBackground(getTextViewBgDrawable());

            // Highlights the tab matching the current category.
            highlightTab(carouselConfig.getString());
        }

        /**
         * Turns the matching tab orange and the others white; a type with no case leaves every
         * colour unchanged.
         */
        private void highlightTab(String type)
        {
            switch (type)
            {
                case "校园小物":
                {
                    this.campusTab.setTextColor(0xFFFF7A00);
                    this.girlsTab.setTextColor(Color.WHITE);
                    this.electronicsTab.setTextColor(Color.WHITE);
                    this.kingSkinTab.setTextColor(Color.WHITE);
                    break;
                }
                case "电子产品":
                {
                    this.electronicsTab.setTextColor(0xFFFF7A00);
                    this.girlsTab.setTextColor(Color.WHITE);
                    this.kingSkinTab.setTextColor(Color.WHITE);
                    this.campusTab.setTextColor(Color.WHITE);
                    break;
                }
                case "女生":
                {
                    this.girlsTab.setTextColor(0xFFFF7A00);
                    this.electronicsTab.setTextColor(Color.WHITE);
                    this.kingSkinTab.setTextColor(Color.WHITE);
                    this.campusTab.setTextColor(Color.WHITE);
                    break;
                }
                case "王者皮肤":
                {
                    this.kingSkinTab.setTextColor(0xFFFF7A00);
                    this.girlsTab.setTextColor(Color.WHITE);
                    this.electronicsTab.setTextColor(Color.WHITE);
                    this.campusTab.setTextColor(Color.WHITE);
                    break;
                }
            }
        }

        /**
         * The category is stored before loadPrizeList runs, because that method reads it for the
         * request.
         */
        private void onTabSelected(String type)
        {
            highlightTab(type);
            carouselConfig.setValue(type);
            loadPrizeList();
        }

        /**
         * Ignores the offered size and always reports 320x36dp.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = UiUtils.dpToPx(320);
            int height = UiUtils.dpToPx(36);

            UiUtils.measureExact(this.campusTab, tabWidth, tabHeight);
            UiUtils.measureExact(this.electronicsTab, tabWidth, tabHeight);
            UiUtils.measureExact(this.girlsTab, tabWidth, tabHeight);
            UiUtils.measureExact(this.kingSkinTab, tabWidth, tabHeight);
            UiUtils.measureExact(this.divider1, UiUtils.dpToPx(1), tabHeight);
            UiUtils.measureExact(this.divider2, UiUtils.dpToPx(1), tabHeight);
            UiUtils.measureExact(this.divider3, UiUtils.dpToPx(1), tabHeight);

            setMeasuredDimension(width, height);
        }

        /**
         * Splits the width into quarters: dividers sit on the 1/4, 2/4 and 3/4 lines, and each tab
         * is centred in its quarter. For example 960px gives quarters of 240 and a 180px tab gets
         * a 30px offset.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            // Vertically centres tabs and dividers in the bar.
            int x = (getMeasuredWidth() / 4 - tabWidth) / 2;
            int y = (getMeasuredHeight() - tabHeight) / 2;

            UiUtils.layoutAt(this.campusTab, x, y);

            x = getMeasuredWidth() / 4;
            UiUtils.layoutAt(this.divider1, x, y);

            x += (getMeasuredWidth() / 4 - tabWidth) / 2;
            UiUtils.layoutAt(this.electronicsTab, x, y);

            x = getMeasuredWidth() / 4 * 2;
            UiUtils.layoutAt(this.divider2, x, y);

            x += (getMeasuredWidth() / 4 - tabWidth) / 2;
            UiUtils.layoutAt(this.girlsTab, x, y);

            x = getMeasuredWidth() / 4 * 3;
            UiUtils.layoutAt(this.divider3, x, y);

            x += (getMeasuredWidth() / 4 - tabWidth) / 2;
            UiUtils.layoutAt(this.kingSkinTab, x, y);
        }
    }

    /**
     * Dialog body with a background image, a heading and the prize description.
     */
    class CongratulationView extends FrameLayout
    {
        private View background;
        private TextView titleView;
        private TextView prizeView;

        public CongratulationView(@NonNull Context context, String descr)
        {
            super(context);

            background = new View(context);
            background.setBackgroundResource(R.drawable.congratulation_dialog_bg);
            addView(background);

            titleView = new TextView(context);
            titleView.setText("恭喜你抽中");
            titleView.setTextColor(0xFF424242);
            titleView.setTextSize(22);
            titleView.setGravity(Gravity.CENTER);
            addView(titleView);

            prizeView = new TextView(context);
            prizeView.setText(descr);
            prizeView.setTextColor(0xFFFF7100);
            prizeView.setTextSize(18);
            prizeView.setGravity(Gravity.CENTER);
            addView(prizeView);
        }

        /**
         * Takes the offered size; the background is fixed at 105x78dp and the prize text box at
         * 217x50dp.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(background, UiUtils.dpToPx(105), UiUtils.dpToPx(78));
            UiUtils.measureExact(titleView, width, UiUtils.dpToPx(30));
            UiUtils.measureExact(prizeView, UiUtils.dpToPx(217), UiUtils.dpToPx(50));

            setMeasuredDimension(width, height);
        }

        /**
         * Background at the top left, heading 20dp down across the full width, prize text under
         * the heading.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom)
        {
            int x = 0;
            int y = 0;

            UiUtils.layoutAt(background, x, y);

            y += UiUtils.dpToPx(20);
            UiUtils.layoutAt(titleView, x, y);

            // Centres the 217dp prize text box horizontally.
            x = (getMeasuredWidth() - UiUtils.dpToPx(217)) / 2;
            y += titleView.getMeasuredHeight();

            UiUtils.layoutAt(prizeView, x, y);
        }
    }

    /**
     * Chooses a wheel icon by prize order and category; orders 1 and 2 share one image across all
     * categories, orders 3 to 8 differ per category.
     */
    private Bitmap loadPrizeBitmap(PrizeItem item)
    {
        // Checked before the category, so these two orders get the same icon in every tab.
        if (item.order == 1) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_one_yuan);
        if (item.order == 2) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_chatbean);

        if ("电子产品".equals(item.type) && item.order == 3) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_thermometer);
        if ("电子产品".equals(item.type) && item.order == 4) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_steelyard);
        if ("电子产品".equals(item.type) && item.order == 5) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_watch);
        if ("电子产品".equals(item.type) && item.order == 6) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_switch);
        if ("电子产品".equals(item.type) && item.order == 7) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_wristband);
        if ("电子产品".equals(item.type) && item.order == 8) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_headset);

        if ("女生".equals(item.type) && item.order == 3) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_blinder);
        if ("女生".equals(item.type) && item.order == 4) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_toys);
        if ("女生".equals(item.type) && item.order == 5) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_snacks);
        if ("女生".equals(item.type) && item.order == 6) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_polaroid);
        if ("女生".equals(item.type) && item.order == 7) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_dhc);
        if ("女生".equals(item.type) && item.order == 8) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_ukulele);

        if ("王者皮肤".equals(item.type) && item.order == 3) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_skin_28);
        if ("王者皮肤".equals(item.type) && item.order == 4) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_skin_88);
        if ("王者皮肤".equals(item.type) && item.order == 5) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_skin_168_dc);
        if ("王者皮肤".equals(item.type) && item.order == 6) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_skin_168_swk);
        if ("王者皮肤".equals(item.type) && item.order == 7) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_skin_488);
        if ("王者皮肤".equals(item.type) && item.order == 8) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_skin_888);

        if ("校园小物".equals(item.type) && item.order == 3) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_bookmark);
        if ("校园小物".equals(item.type) && item.order == 4) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_power_bank);
        if ("校园小物".equals(item.type) && item.order == 5) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_gugongbook);
        if ("校园小物".equals(item.type) && item.order == 6) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_warm_cup);
        if ("校园小物".equals(item.type) && item.order == 7) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_printer);
        if ("校园小物".equals(item.type) && item.order == 8) return BitmapFactory.decodeResource(getResources(), R.drawable.lottery_pen);

        // Any other order or category gets null, which still takes a slot in prizeBitmaps so the
        // indices stay aligned.
        return null;
    }
}
