/*
 * Shows a scrollable 65-cell bag of prize fragments, with a panel that slides up to buy extra
 * cells. The constructor builds the views and shows the ranks PointsCenterApi cached earlier. It
 * then asks the server for the balance and unlocked cell count, and for the prize list; both
 * answers refill ChipGrid through setChips, which turns each item's owned and required counts into
 * full-set and fragment cells. Tapping a locked cell runs selectSlot, which checks order and
 * balance and slides UnlockPanel up; its button calls requestUnlock, and hideUnlockPanel slides
 * the panel back and clears the pending slot and cost. Long-pressing a fragment cell reveals a
 * remove button whose server delete lowers the owned count and redraws the grid.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.topic.rank.IconLabelView;
import cn.fenbedex.talkmoment.topic.rank.PrizeItem;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

public class ShardBagView extends FrameLayout {

    /**
     * Prize list from the last successful loadChips, or null until then; setChips ignores null, so
     * a redraw before the list arrives leaves the grid as it was.
     */
    private List<PrizeItem> chips;
    private TitleBar2 titleBar;
    private TextView ruleLabel;
    private TextView tipLabel;
    private ChipGrid chipGrid;
    private ScrollView scrollView;
    /**
     * Balance read back from the server; selectSlot compares pendingCost against it before the
     * unlock panel opens.
     */
    private ConfigItem totalBean = new ConfigItem(ValueType.INTEGER, "total_bean", 0);
    /**
     * Number of extra cells unlocked beyond the 60 base cells. Every bound in setChips and
     * selectSlot is 60 plus this value, so with 2 the cells 0 to 61 are usable and 62 to 64 stay
     * locked.
     */
    private ConfigItem prizePack = new ConfigItem(ValueType.INTEGER, "prize_pack", 0);
    private View dimOverlay;
    private UnlockPanel unlockPanel;
    /**
     * How far UnlockPanel is raised above the bottom edge, from 0 (hidden) to 130dp (fully shown);
     * onLayout reads it on every animation frame.
     */
    private int slideOffset = 0;
    /**
     * Index of the locked cell the panel is offering, or -1 when none; it is set only after
     * selectSlot's order check passes.
     */
    private int selectedSlot = -1;
    private ImageOverlayView shareButton;
    /**
     * Price of selectedSlot, used to compare with the balance; it is reset to 0 whenever the panel
     * closes or the balance check fails.
     */
    private int pendingCost;
    /**
     * 308dp equals five 52dp cells plus four 12dp gaps, so the grid's five columns exactly fill
     * this width, which the labels and the scroll view share.
     */
    private int panelWidth = UiUtils.dpToPx(308);
    private int bagHeight = UiUtils.dpToPx(470);
    private int cellSize = UiUtils.dpToPx(52);
    private int iconMargin = UiUtils.dpToPx(12);
    private int cellGap = UiUtils.dpToPx(8);
    /**
     * Extra height at the top of each cell where the remove button overhangs; it is added both to
     * a cell's height and to the row pitch.
     */
    private int rowGap = UiUtils.dpToPx(4);
    private int titleMargin = UiUtils.dpToPx(17);
    private int textMargin = UiUtils.dpToPx(32);
    private boolean removeMode = false;
    /**
     * Static, so names that have been shown a congratulation prompt stay remembered across every
     * instance of this view for the life of the process.
     */
    private static final Set<String> congratulatedPrizes = new HashSet<>();

    public ShardBagView(@NonNull Context context) {
        super(context);
        this.titleBar = new TitleBar2(context);
        // The title shows the total cell count, 60 base cells plus prizePack; with the initial 0
        // it reads 60 until the server answers.
        this.titleBar.setTitle("碎片背包（" + (this.prizePack.getInt() + 60) + "格）");
        this.titleBar.setBgAlpha(0f);
        this.titleBar.setWhiteBackArrow(true);
        this.titleBar.setTitleColor(0xffffffff);
        this.addView(this.titleBar);
        this.shareButton = new ImageOverlayView(context);
        this.shareButton = new ImageOverlayView(context);
        this.shareButton.setIconSize(24);
        this.shareButton.setImageResource(R.drawable.fansgroup_alert_share);
        this.shareButton.setFilterColor(Color.WHITE);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        this.ruleLabel = new TextView(context);
        this.ruleLabel.setText("碎片背包说明：");
        this.ruleLabel.setTextSize(14);
        this.ruleLabel.setTextColor(0xcdffffff);
        this.ruleLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.addView(ruleLabel);

        this.tipLabel = new TextView(context);
        this.tipLabel.setText("碎片背包有一定的上限，当背包中碎片装满时，可长按抛弃\n其他碎片，选择自己比较喜欢的一件奖品碎片保留兑换。");
        this.tipLabel.setTextSize(12);
        this.tipLabel.setTextColor(0xcdffffff);
        this.tipLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        this.tipLabel.setMaxLines(2);
        this.addView(tipLabel);

        this.scrollView = new ScrollView(context);
        this.addView(this.scrollView);
        chipGrid = new ChipGrid(context);
        scrollView.addView(chipGrid);
        dimOverlay = new View(context);
        // Added after the scroll view and before the panel, so this translucent layer covers the
        // grid but not the panel; tapping it closes the panel.
        dimOverlay.setBackgroundColor(0x59000000);
        dimOverlay.setVisibility(GONE);
        dimOverlay.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideUnlockPanel();
            }
        });
        this.addView(dimOverlay);
        // Added last so it draws above the dim overlay; onLayout keeps it below the bottom edge
        // until slideOffset grows.
        unlockPanel = new UnlockPanel(context);
        unlockPanel.setBalance(totalBean.getInt());
        this.addView(unlockPanel);
        this.setBackgroundColor(0xff170e47);
        // Fills the grid at once from the list PointsCenterApi cached on an earlier load, before
        // the two network calls below return.
        this.chipGrid.setChips(PointsCenterApi.getInstance().getRanks());
        this.loadChips();
        // The balance and the extra slots the unlock checks rest on, as the server has them.
        PointsCenterApi.getInstance().fetchPrizeAsset(new ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject) {
                // This answer reports errors with err_code at the top level; in that case the
                // defaults stay and nothing is redrawn.
                if (jsonObject == null || jsonObject.has("err_code")) {
                    return;
                }
                totalBean.setValue(jsonObject.optInt("total_bean"));
                prizePack.setValue(jsonObject.optInt("prize_pack"));
                titleBar.setTitle("碎片背包（" + (prizePack.getInt() + 60) + "格）");
                unlockPanel.setBalance(totalBean.getInt());
                // Redraws with the new extra cell count; if the prize list has not arrived yet,
                // chips is null and setChips leaves the grid unchanged.
                chipGrid.setChips(chips);
            }
        });
    }

    /**
     * Fetches the user's prizes, rebuilds chips from them, redraws the grid and caches the list in
     * PointsCenterApi. It also runs when a prize or exchange view opened from a cell is removed,
     * so the grid follows the server after each of those actions.
     */
    private void loadChips() {
        PointsCenterApi.getInstance().fetchPrizesByUid(new ResultCallback<JSONArray>() {
            @Override
            public void onResult(JSONArray jsonArray) {
                if (jsonArray == null) {
                    return;
                }
                try {
                    // chips is replaced before parsing. Every field is read with getInt or
                    // getString, so a missing or mistyped key throws and jumps to the catch; chips
                    // then keeps only the items read so far, and the grid and cache are left
                    // untouched.
                    chips = new ArrayList();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        PrizeItem item = new PrizeItem();
                        item.uid = jsonObject.getInt("uid");
                        item.type = jsonObject.getString("type");
                        item.order = jsonObject.getInt("order");
                        item.name = jsonObject.getString("name");
                        item.topic = item.name;
                        item.icon = jsonObject.getString("icon");
                        item.chipIcon = jsonObject.getString("chip_icon");
                        item.shareIcon = jsonObject.getString("share_icon");
                        item.shareName = jsonObject.getString("share_name");
                        item.descr = jsonObject.getString("descr");
                        item.owned = jsonObject.getInt("owned");
                        item.required = jsonObject.getInt("required");
                        item.detail = jsonObject.getString("detail");
                        chips.add(item);
                        // A full set or more triggers the prompt. showExchangeDialog()
                        // still shows it only once per prize name.
                        if (item.owned >= item.required) {
                            showExchangeDialog(item);
                        }
                    }
                    chipGrid.setChips(chips);
                    // Caches the parsed list so the next ShardBagView can show it immediately from
                    // its constructor.
                    PointsCenterApi.getInstance().setRanks(chips);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server to raise prize_pack by one, paying for the cell chosen in selectSlot. The
     * slot is copied before the request, so hideUnlockPanel resetting selectedSlot to -1 cannot
     * change which cell is updated when the answer arrives.
     */
    private void requestUnlock() {
        final int slot = this.selectedSlot;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("uid", UserManager.getInstance().getUserId());
            // Sends the requested new count, one more than the current one, rather than an
            // increment.
            jsonObject.put("prize_pack", this.prizePack.getInt() + 1);
            PointsCenterApi.getInstance().upgradePrizePack(jsonObject, new ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    if (jsonObject == null) {
                        TalkUiManager.getInstance().showRedToast("网络错误");
                        return;
                    }
                    try {
                        // Unlike fetchPrizeAsset, this answer nests its status under an error
                        // object. If that object is missing, getJSONObject throws and the catch
                        // below only logs it, leaving the panel open.
                        JSONObject jsonObject2 = jsonObject.getJSONObject("error");
                        if (jsonObject2.optInt("err_code") != 0) {
                            String err_msg = jsonObject2.optString("err_msg");
                            TalkUiManager.getInstance().showRedToast(err_msg);
                        } else {
                            // The balance and pack size are taken from the answer rather than
                            // computed here, so the title, the panel and later selectSlot checks
                            // follow the server.
                            totalBean.setValue(jsonObject.getInt("total_bean"));
                            prizePack.setValue(jsonObject.getInt("prize_pack"));
                            titleBar.setTitle("碎片背包（" + (prizePack.getInt() + 60) + "格）");
                            unlockPanel.setBalance(totalBean.getInt());
                            ((ChipCell) chipGrid.getChildAt(slot)).setChip(null, ChipState.UNLOCK);
                            // The panel closes only on success; after an error toast it stays open
                            // for another try.
                            hideUnlockPanel();
                            TalkUiManager.getInstance().showDarkToast("解锁背包格子成功");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves remove mode and redraws from chips; every setChip call hides its remove button, so no
     * cell stays in remove mode.
     */
    public void refreshGrid() {
        removeMode = false;
        chipGrid.setChips(chips);
    }

    /**
     * Accepts only the first still-locked cell, index 60 plus prizePack, so extra cells unlock
     * strictly in order. For example, with prizePack 1, tapping 60 reports it as already unlocked,
     * 62 asks for 61 first, and 61 opens the panel at 5000.
     */
    public void selectSlot(int i) {
        if (i < this.prizePack.getInt() + 60) {
            TalkUiManager.getInstance().showRedToast("该背包格子已经解锁");
        } else if (i > this.prizePack.getInt() + 60) {
            TalkUiManager.getInstance().showRedToast("必需先解锁前面一个背包格子");
        } else {
            // cost is the displayed price and pendingCost the numeric one; cells 60 to 64 each
            // have a fixed pair that rises from 1000 to 100000.
            String cost = "";
            this.selectedSlot = i;
            if (i == 60) {
                this.pendingCost = 1000;
                cost = "1000";
            }
            if (i == 61) {
                this.pendingCost = 5000;
                cost = "5000";
            }
            if (i == 62) {
                this.pendingCost = 10000;
                cost = "1万";
            }
            if (i == 63) {
                this.pendingCost = 50000;
                cost = "5万";
            }
            if (i == 64) {
                this.pendingCost = 100000;
                cost = "10万";
            }

            // Checked before anything is shown, so the panel never opens for a cell the balance
            // cannot pay. Both pending fields are cleared, so a later requestUnlock has no slot.
            if (pendingCost > totalBean.getInt()) {
                TalkUiManager.getInstance().showRedToast("聊豆不足，需要" + this.pendingCost + "个聊豆才能解锁背包格子");
                this.pendingCost = 0;
                this.selectedSlot = -1;
                return;
            }
            dimOverlay.setVisibility(VISIBLE);
            unlockPanel.showCost(cost);
            // Slides the 130dp-high panel fully into view over 500ms; each frame stores the offset
            // and requests a layout, and onLayout then moves the panel.
            final ValueAnimator valueAnimator = ValueAnimator.ofInt(0, UiUtils.dpToPx(130));
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    slideOffset = (int) valueAnimator.getAnimatedValue();
                    requestLayout();
                }
            });
            valueAnimator.setDuration(500);
            valueAnimator.start();
        }
    }

    /**
     * Clears the pending slot and cost first, hides the dim layer at once, then animates
     * slideOffset from 130dp back to 0 so the panel slides off the bottom. It runs from the
     * overlay tap and after a successful unlock, and it animates even if the panel is already
     * hidden.
     */
    public void hideUnlockPanel() {
        this.pendingCost = 0;
        this.selectedSlot = -1;
        dimOverlay.setVisibility(GONE);
        final ValueAnimator valueAnimator = ValueAnimator.ofInt(UiUtils.dpToPx(130), 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                slideOffset = (int) valueAnimator.getAnimatedValue();
                requestLayout();
            }
        });
        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    /**
     * Tells callers whether a long-press has put a cell into remove mode; refreshGrid and the
     * remove button clear the flag.
     */
    public boolean isRemoveMode() {
        return this.removeMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        UiUtils.measureExact(this.titleBar, measuredWidth, 0);
        UiUtils.measureExact(this.ruleLabel, panelWidth, this.titleMargin);
        UiUtils.measureExact(this.tipLabel, panelWidth, this.textMargin);
        // The scroll view gets the height left after the title bar, both label margins and two
        // default paddings. onLayout adds the same amounts before placing it, so it ends at the
        // bottom edge.
        UiUtils.measureExact(this.scrollView, panelWidth, measuredHeight - this.titleBar.getMeasuredHeight() - this.titleMargin - this.textMargin - 2 * UiUtils.getDefaultPadding());
        UiUtils.measureSquare(shareButton, UiUtils.dpToPxRounded(24));
        // The height passed here has no effect: UnlockPanel.onMeasure always sets its own 130dp
        // height.
        UiUtils.measureExact(unlockPanel, measuredWidth,0);
        UiUtils.measureExact(dimOverlay, measuredWidth, measuredHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(this.titleBar, 0, 0);
        // Pinned 24dp from the right edge, with its bottom 12dp above the title bar's bottom.
        UiUtils.layoutAt(shareButton,getMeasuredWidth()-shareButton.getMeasuredWidth()-UiUtils.dpToPxRounded(24),titleBar.getBottom()-shareButton.getMeasuredHeight()-UiUtils.dpToPxRounded(12));

        // Centres the 308dp column horizontally; on a 360dp-wide screen dx is 26dp.
        int dx = (getMeasuredWidth() - this.panelWidth) / 2;
        int dy = this.titleBar.getMeasuredHeight() + UiUtils.getDefaultPadding();
        UiUtils.layoutAt(this.ruleLabel, dx, dy);
        dy += this.titleMargin;
        UiUtils.layoutAt(this.tipLabel, dx, dy);
        dy += this.textMargin + UiUtils.getDefaultPadding();
        UiUtils.layoutAt(this.scrollView, dx, dy);
        UiUtils.layoutAt(this.dimOverlay, 0, 0);
        // With slideOffset 0 the panel's top sits on the bottom edge, out of sight; at 130dp, its
        // full height, the panel rests flush with the bottom.
        UiUtils.layoutAt(this.unlockPanel, 0, getMeasuredHeight() - this.slideOffset);
    }

    /**
     * Holds exactly 65 ChipCell children in a five-column grid: 60 base cells plus up to five that
     * can be bought. Children are addressed by index, so cell order equals grid order.
     */
    class ChipGrid extends FrameLayout {


        public ChipGrid(@NonNull Context context) {
            super(context);
            for (int i = 0; i < 65; i++) {
                this.addView(new ChipCell(context));
            }
        }

        /**
         * Walks the list in order and fills cells from index 0: one CLAIM cell per full set, then
         * one CHIP cell per leftover fragment, then empty UNLOCK cells up to the unlocked count,
         * then LOCK cells up to 65. Full sets only go into the 60 base cells, fragments may also
         * use bought cells, and anything that does not fit is skipped. For example, owned 7 and
         * required 3 give two CLAIM cells and one CHIP cell.
         */
        public void setChips(List<PrizeItem> list) {
            if (list != null) {
                int i = 0;
                for (PrizeItem item : list) {
                    int j;
                    // Here owned counts complete sets and chip holds the remainder, not raw
                    // fragments.
                    int owned = item.owned / item.required;
                    int chip = item.owned % item.required;
                    for (j = 0; j < owned && i < 60; i++, j++) {
                        ((ChipCell) this.getChildAt(i)).setChip(item, ChipState.CLAIM);
                    }

                    for (j = 0; j < chip && i < 60 + prizePack.getInt(); i++, j++) {
                        ((ChipCell) this.getChildAt(i)).setChip(item, ChipState.CHIP);
                    }
                }

                // Cells between the last item and the unlocked limit are cleared, which also
                // empties cells that a previous, larger list had filled.
                while (i < 60 + prizePack.getInt()) {
                    ((ChipCell) this.getChildAt(i)).setChip(null, ChipState.UNLOCK);
                    i++;
                }

                // Only LOCK cells get their index, since only their click path (selectSlot) reads
                // it.
                while(i < 65) {
                    ChipCell chipCell = (ChipCell) this.getChildAt(i);
                    chipCell.setChip(null, ChipState.LOCK);
                    chipCell.setSlotIndex(i);
                    i++;
                }
            }
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Starts with one row. Each index that begins a new row (5, 10 up to 60) adds a full
            // row pitch of cellSize plus cellGap plus rowGap. Those twelve indices give thirteen
            // rows: 52 plus 8, then 12 times 64, so 828dp.
            int contentHeight = ShardBagView.this.cellSize + ShardBagView.this.cellGap;

            for (int i = 0; i < 65; i++) {
                View child = this.getChildAt(i);
                // Each cell is measured cellSize wide and cellSize plus rowGap high, the same size
                // ChipCell.onMeasure claims.
                UiUtils.measureExact(child, ShardBagView.this.cellSize, ShardBagView.this.cellSize + ShardBagView.this.rowGap);
                if (i > 0 && i % 5 == 0) {
                    contentHeight += ShardBagView.this.cellSize + ShardBagView.this.cellGap + ShardBagView.this.rowGap;
                }
            }

            this.setMeasuredDimension(measuredWidth, contentHeight);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int dx = 0;
            int dy = 0;

            // Counts from 1 so that i % 5 == 0 marks the fifth cell of a row. After it, the next
            // cell returns to x 0 one row pitch (64dp) lower; otherwise x moves right by 52dp plus
            // 12dp.
            for (int i = 1; i <= this.getChildCount(); i++) {
                UiUtils.layoutAt(this.getChildAt(i - 1), dx, dy);
                if (i % 5 == 0) {
                    dy += ShardBagView.this.cellSize + ShardBagView.this.cellGap + ShardBagView.this.rowGap;
                    dx = 0;
                } else {
                    dx += ShardBagView.this.cellSize + ShardBagView.this.iconMargin;
                }
            }

        }
    }

    /**
     * One grid slot whose look and click behaviour follow its ChipState. CLAIM and CHIP show the
     * prize's images, LOCK shows the packchip_lock background, and UNLOCK leaves the slot empty.
     */
    class ChipCell extends FrameLayout {
        private PrizeItem chip;
        private ChipState state = ShardBagView.ChipState.CHIP;
        /**
         * Grid index passed to selectSlot; setChips sets it only for LOCK cells.
         */
        private int slotIndex;
        private View bgView;
        private ImageView iconView;
        private View highlightView;
        /**
         * Same 52dp as the outer cellSize it shadows; ChipGrid measures cells with the outer
         * value, so the two must stay equal.
         */
        private int cellSize = UiUtils.dpToPx(52);
        private View removeButton;
        /**
         * Used as the remove button's width and height (16dp) and to pin the button to the cell's
         * right edge.
         */
        private int iconPadding = UiUtils.dpToPx(16);

        public ChipCell(@NonNull final Context context) {
            super(context);
            this.bgView = new View(context);
            this.bgView.setBackground(this.createRoundedBackground(5, 0x0cffffff));
            this.addView(this.bgView);
            this.iconView = new ImageView(context);
            this.iconView.setVisibility(GONE);
            // The click goes to the icon, which is GONE in empty UNLOCK cells, so those ignore
            // taps. CLAIM opens PrizeView and CHIP opens PrizeExchangeView, each reloading the
            // list when it closes; LOCK starts the unlock flow.
            this.iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (state == ChipState.CLAIM) {
                        TalkUiManager.getInstance().showViewWithListener(new PrizeView(context, chip), new ActionCallbacks.ActionCallback() {
                            @Override
                            public void onViewRemoved() {
                                loadChips();
                            }
                        });
                    }
                    if (ShardBagView.ChipCell.this.state == ShardBagView.ChipState.CHIP) {
                        TalkUiManager.getInstance().showViewWithListener(new PrizeExchangeView(context, chip), new ActionCallbacks.ActionCallback() {
                            @Override
                            public void onViewRemoved() {
                                loadChips();
                            }
                        });
                    }
                    if (ShardBagView.ChipCell.this.state == ShardBagView.ChipState.LOCK) {
                        ShardBagView.this.selectSlot(ShardBagView.ChipCell.this.slotIndex);
                    }
                }
            });
            // Only a cell holding leftover fragments can enter remove mode; returning true
            // consumes the long-press so the click listener does not fire as well.
            iconView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (chip != null) {
                        if (state == ChipState.CHIP) {
                            removeMode = true;
                            removeButton.setVisibility(VISIBLE);
                        }
                    }
                    return true;
                }
            });
            this.addView(this.iconView);
            this.highlightView = new View(context);
            this.highlightView.setBackgroundResource(R.drawable.chip_highlight_bg);
            this.highlightView.setVisibility(GONE);
            this.addView(this.highlightView);

            removeButton = new View(context);
            removeButton.setBackgroundResource(R.drawable.remove_topic);
            removeButton.setVisibility(GONE);
            // Sends one delete for each list item with this cell's prize name. Success lowers that
            // item's owned count by one locally and redraws; a null answer or a nonzero err_no
            // only shows a toast and leaves the counts as they were.
            removeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Remove mode ends as soon as the button is tapped, before the server answers.
                    removeMode = false;
                    for (final PrizeItem r : chips) {
                        if (r.name.equals(chip.name)) {
                            PointsCenterApi.getInstance().deletePrizeByName(r.name, new ResultCallback<String>() {
                                @Override
                                public void onResult(String s) {
                                    // A failed request answers null.
                                    if (s == null) {
                                        TalkUiManager.getInstance().showRedToast("丢弃碎片失败");
                                        return;
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject(s);
                                        int err_no = jsonObject.getInt("err_no");
                                        if (err_no != 0) {
                                            TalkUiManager.getInstance().showRedToast("丢弃碎片失败");
                                        }else{
                                            TalkUiManager.getInstance().showDarkToast("丢弃碎片成功");
                                            r.owned--;
                                            refreshGrid();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }
                }
            });
            this.addView(removeButton);
        }

        /**
         * Builds a filled, anti-aliased rounded rectangle; RoundRectShape takes eight radii, an x
         * and y pair for each corner, all set to the same dp-converted radius.
         */
        private Drawable createRoundedBackground(int radius, int color) {
            radius = UiUtils.dpToPx(radius);
            float[] radii = new float[]{(float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius, (float) radius};
            RoundRectShape shape = new RoundRectShape(radii, null, null);
            ShapeDrawable drawable = new ShapeDrawable(shape);
            drawable.getPaint().setColor(color);
            drawable.getPaint().setAntiAlias(true);
            drawable.getPaint().setStyle(Paint.Style.FILL);
            return drawable;
        }

        public void setSlotIndex(int i) {
            this.slotIndex = i;
        }

        /**
         * Every call hides the remove button and stores the new state. With no item, only LOCK
         * keeps the icon visible. With an item, the background is cleared so no lock image
         * remains, and Glide loads shareIcon for CLAIM or chipIcon otherwise, caching the source
         * data on disk.
         */
        protected void setChip(PrizeItem item, ShardBagView.ChipState state) {
            removeButton.setVisibility(GONE);
            this.state = state;
            if (item == null) {
                this.highlightView.setVisibility(GONE);
                if (state == ShardBagView.ChipState.LOCK) {
                    this.iconView.setVisibility(VISIBLE);
                    this.iconView.setBackgroundResource(R.drawable.packchip_lock);
                } else {
                    this.iconView.setVisibility(GONE);
                }

            } else {
                // The previous chip stays when item is null. Click handlers only read it in the
                // CLAIM and CHIP states, and every call that sets those states passes an item.
                this.chip = item;
                this.iconView.setBackground(null);
                this.iconView.setVisibility(VISIBLE);
                if (state == ShardBagView.ChipState.CLAIM) {
                    Glide.with(this.getContext())
                            .load(item.shareIcon)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                            .into(this.iconView);
                } else {
                    Glide.with(this.getContext())
                            .load(item.chipIcon)
                            .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA))
                            .into(this.iconView);
                }

                // setChips assigns CLAIM only when at least one full set exists, so every CLAIM
                // cell it fills is highlighted.
                if (item.owned >= item.required && state == ShardBagView.ChipState.CLAIM) {
                    this.highlightView.setVisibility(VISIBLE);
                } else {
                    this.highlightView.setVisibility(GONE);
                }

            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Claims rowGap of extra height above the 52dp square, leaving room for the remove
            // button.
            int width = this.cellSize;
            int height = this.cellSize + ShardBagView.this.rowGap;
            UiUtils.measureExact(removeButton, iconPadding, iconPadding);
            UiUtils.measureExact(this.bgView, this.cellSize, this.cellSize);
            UiUtils.measureExact(this.iconView, this.cellSize, this.cellSize);
            UiUtils.measureExact(this.highlightView, this.cellSize, this.cellSize);
            this.setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // The background, icon and highlight sit rowGap below the top. The 16dp remove button
            // is placed at x 36dp (52 minus 16) and y 0, so it overlaps the square's top-right
            // corner.
            int dy = ShardBagView.this.rowGap;
            UiUtils.layoutAt(this.bgView, 0, dy);
            UiUtils.layoutAt(this.iconView, 0, dy);
            UiUtils.layoutAt(this.highlightView, 0, dy);
            UiUtils.layoutAt(removeButton, cellSize - iconPadding, 0);
        }
    }

    /**
     * CLAIM is a completed set, CHIP leftover fragments, LOCK a cell still to buy, and UNLOCK an
     * empty usable cell.
     */
    enum ChipState {
        CLAIM,
        CHIP,
        LOCK,
        UNLOCK
    }


    /**
     * Bottom sheet for buying one cell: a cost message, the current balance and a button that runs
     * requestUnlock. ShardBagView slides it by changing slideOffset.
     */
    class UnlockPanel extends FrameLayout {
        private TextView costLabel;
        private IconLabelView balanceView;
        private TextView unlockButton;
        private View divider;

        public UnlockPanel(@NonNull Context context) {
            super(context);
            this.costLabel = new TextView(context);
            this.costLabel.setTextSize(16);
            this.costLabel.setTextColor(0xff424242);
            this.costLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            this.addView(costLabel);
            this.balanceView = new IconLabelView(context, R.drawable.user_self_chatbean, "剩余聊豆: 0");
            this.balanceView.setTextSize(12);
            this.balanceView.setTextColor(0xff424242);
            this.balanceView.setDimensions(UiUtils.dpToPx(150), UiUtils.dpToPx(20), UiUtils.dpToPx(20), UiUtils.dpToPx(4));
            this.addView(this.balanceView);
            this.unlockButton = new TextView(context);
            this.unlockButton.setText("解锁");
            this.unlockButton.setTextSize(14);
            this.unlockButton.setTextColor(0xffffffff);
            this.unlockButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xff18a5ff, 0xff117bfd});
            gradientDrawable.setCornerRadius(UiUtils.dpToPx(21));
            unlockButton.setBackground(gradientDrawable);
            unlockButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestUnlock();
                }
            });
            this.addView(unlockButton);
            this.divider = new View(context);
            this.divider.setBackgroundColor(0xfff1f3f5);
            this.addView(divider);
            this.setBackgroundColor(0xffffffff);
        }

        public void showCost(String s) {
            // The price arrives already formatted by selectSlot, for example 1000 or 1万.
            this.costLabel.setText("解锁此碎片格需要" + s + "聊豆\n确认解锁吗?");
        }

        public void setBalance(int i) {
            this.balanceView.setText("剩余聊豆：" + i);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Fixed at 130dp, the same distance the show and hide animations move the panel.
            int measuredHeight = UiUtils.dpToPx(130);
            UiUtils.measureExact(this.costLabel, measuredWidth, UiUtils.dpToPx(50));
            UiUtils.measureExact(this.balanceView, 0, 0);
            UiUtils.measureExact(this.unlockButton, UiUtils.dpToPx(60), UiUtils.dpToPx(30));
            UiUtils.measureExact(this.divider, measuredWidth, UiUtils.dpToPx(1));
            this.setMeasuredDimension(measuredWidth, measuredHeight);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Vertical plan: cost text from 20dp to 70dp, a 1dp divider at 85dp, then a 44dp band
            // centring the balance and button. 85 plus 1 plus 44 is 130dp, the panel height, and
            // the 30dp button starts 7dp below the divider.
            int dy = UiUtils.dpToPx(20);
            UiUtils.layoutAt(this.costLabel, 0, dy);
            dy = UiUtils.dpToPx(85);
            UiUtils.layoutAt(this.divider, 0, dy);
            int dx = UiUtils.getDefaultPadding();
            UiUtils.layoutAt(this.balanceView, dx, this.divider.getBottom() + (UiUtils.dpToPx(44) - this.balanceView.getMeasuredHeight()) / 2);
            dx = this.getMeasuredWidth() - UiUtils.getDefaultPadding() - this.unlockButton.getMeasuredWidth();
            UiUtils.layoutAt(this.unlockButton, dx, this.divider.getBottom() + (UiUtils.dpToPx(44) - this.unlockButton.getMeasuredHeight()) / 2);
        }
    }

    /**
     * Popup content for a completed set: the prize's share icon, a title, and a line naming
     * shareName.
     */
    class CongratsView extends FrameLayout {
        private View background;
        private ImageView rewardIcon;
        private TextView congratsTitle;
        private TextView congratsDesc;

        public CongratsView(@NonNull Context context, PrizeItem chip) {
            super(context);
            this.background = new View(context);
            this.background.setBackgroundResource(R.drawable.congratulation_dialog_bg);
            this.addView(this.background);
            this.rewardIcon = new ImageView(context);
            Glide
                    .with(this.getContext())
                    .load(chip.shareIcon)
                    .apply(new RequestOptions()
                            .diskCacheStrategy(DiskCacheStrategy.DATA))
                    .into(this.rewardIcon);
            this.addView(this.rewardIcon);
            this.congratsTitle = new TextView(context);
            this.congratsTitle.setText("恭喜你");
            this.congratsTitle.setTextColor(0xff424242);
            this.congratsTitle.setTextSize(22);
            this.congratsTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            this.addView(this.congratsTitle);
            this.congratsDesc = new TextView(context);
            this.congratsDesc.setText("已集齐 " + chip.shareName + " 碎片");
            this.congratsDesc.setTextColor(0xffff7100);
            this.congratsDesc.setTextSize(18);
            this.congratsDesc.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            this.addView(congratsDesc);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
            UiUtils.measureExact(this.background, UiUtils.dpToPx('i'), UiUtils.dpToPx('N'));
            UiUtils.measureExact(this.rewardIcon, UiUtils.dpToPx('`'), UiUtils.dpToPx('`'));
            UiUtils.measureExact(this.congratsTitle, measuredWidth, UiUtils.dpToPx('\u001e'));
            UiUtils.measureExact(this.congratsDesc, measuredWidth, UiUtils.dpToPx('2'));
            // Height is the three stacked children plus 52dp, which is the 28dp top gap and the
            // two 12dp gaps used in onLayout.
            this.setMeasuredDimension(measuredWidth, this.rewardIcon.getMeasuredHeight() + this.congratsTitle.getMeasuredHeight() + this.congratsDesc.getMeasuredHeight() + UiUtils.dpToPx(52));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            UiUtils.layoutAt(this.background, 0, 0);
            int dx = (this.getMeasuredWidth() - this.rewardIcon.getMeasuredWidth()) / 2;
            int dy = UiUtils.dpToPx(28);
            UiUtils.layoutAt(this.rewardIcon, dx, dy);
            dy += this.rewardIcon.getMeasuredHeight() + UiUtils.dpToPx(12);
            UiUtils.layoutAt(this.congratsTitle, 0, dy);
            dy += this.congratsTitle.getMeasuredHeight() + UiUtils.dpToPx(12);
            UiUtils.layoutAt(this.congratsDesc, 0, dy);
        }
    }

    /**
     * Shows a confirmation popup holding CongratsView; its OK action opens PrizeView for the prize
     * and reloads the list when that view is removed.
     */
    private void showExchangeDialog(final PrizeItem chip) {
        // Congratulated prize names are remembered for the process, and the last one is also kept
        // in PointsCenterApi, so repeated loads do not show the same prompt again.
        if (!congratulatedPrizes.contains(chip.name) && !chip.name.equals(PointsCenterApi.getInstance().getCongratulationPrize())) {
            // Both marks are set before the popup appears, so a reload while it is open does not
            // queue a second prompt.
            congratulatedPrizes.add(chip.name);
            PointsCenterApi.getInstance().setCongratulationPrize(chip.name);
            ConfirmDialog popupView = new ConfirmDialog(ShardBagView.this.getContext());
            popupView.setOkText("立即兑换");
            popupView.setContenViewPaddingTop(UiUtils.dpToPx(10));
            // The OK action is delivered through this ErrorCallback's onError.
            popupView.setOkClickListener(new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    TalkUiManager.getInstance().showViewWithListener(new PrizeView(ShardBagView.this.getContext(), chip), new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            loadChips();
                        }
                    });
                }
            });
            popupView.setContentView(new ShardBagView.CongratsView(ShardBagView.this.getContext(), chip));
            TalkUiManager.getInstance().showPopup(popupView, (ActionCallbacks.LifecycleListener) null);
        }
    }
}
