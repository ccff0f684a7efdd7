/*
 * Builds the view shown inside a bottom sheet: a rounded column holding an optional title and one
 * row per item, with 1dp dividers between them, plus a separate rounded cancel button below it.
 * Item taps go straight to the config's ItemClickListener, while cancel-button taps go to every
 * registered CancelListener; SheetDialog registers one that dismisses the dialog. The view always
 * measures itself at full screen height and lays out its two children from the bottom edge upward,
 * so the sheet sits at the bottom with empty space above it.
 */
package cn.fenbedex.talkmoment.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * The constructor reads the SheetConfig once; changing the config afterwards has no effect on the
 * rows already built.
 */
public class ActionSheet extends ViewGroup {

    private LinearLayout contentLayout;
    private TextView cancelButton;
    private TextView titleView;
    /**
     * Filled through addCancelListener and walked in insertion order when the cancel button is
     * tapped.
     */
    private ArrayList<CancelListener> listeners = new ArrayList<>();
    private int padding = UiUtils.dpToPx(16);
    private int spacingSmall = UiUtils.dpToPx(8);
    private int sidePadding = UiUtils.dpToPx(10);
    private int bottomSpacing = UiUtils.dpToPx(12);

    public ActionSheet(Context context, final SheetDialog.SheetConfig config) {
        super(context);
        contentLayout = new LinearLayout(context);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setBackgroundResource(R.drawable.round_bg_with_16dp);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        titleView = new TextView(context);
        titleView.setText(config.title);
        titleView.setTextSize(14);
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(UiUtils.getColorCompat(R.color.c_sub_text));
        titleView.setPadding(UiUtils.dpToPx(4), UiUtils.dpToPx(18), UiUtils.dpToPx(4), UiUtils.dpToPx(18));
        titleView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            // The title view is always created, but it is attached with its divider only for a
            // non-null, non-empty title, so an untitled sheet starts directly with the first item.
            if (config.title != null && !"".equals(config.title)) {
                contentLayout.addView(titleView);
                contentLayout.addView(createDivider());
            }

        for (int i = 0; i < config.items.size(); i++) {
            TextView itemView = createItemView(config.items.get(i));
            // A row whose text equals config.cancelText is drawn in a highlight color; null items
            // never match because of the null check.
            if(config.items.get(i) != null && config.items.get(i).equals(config.cancelText)) {
                itemView.setTextColor(0xFFFF4E4E);
            }
            // Every item gets a click listener, whatever the title
            {
                // The index is passed as both position and resId.
                final int index = i;
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap that ClickGuard reports as too fast is dropped, so a double tap
                        // does not report the same item twice.
                        if (ClickGuard.isFastClick()) {
                            return;
                        }
                        if (config.itemListener != null) {
                            config.itemListener.onItemClick(((TextView) view).getText().toString(), index, index);
                        }
                    }
                });
            }

            contentLayout.addView(itemView);
            // Dividers go only between rows, so 3 items give 2 dividers and no line under the last
            // row.
            if (i != config.items.size() - 1) {
                contentLayout.addView(createDivider());
            }
        }

        addView(contentLayout);

        cancelButton = new TextView(getContext());
        cancelButton.setBackgroundResource(R.drawable.round_bg_with_16dp);
        cancelButton.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
        cancelButton.setText("取消");
        cancelButton.setTextSize(16);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelButton.setPadding(padding, padding, padding, padding);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // Each registered listener is called in the order it was added.
                for (CancelListener listener : listeners) {
                    listener.onCancel();
                }
            }
        });

        addView(cancelButton);

        // Consume outside clicks so the sheet is not dismissed
        if (!config.cancelable) {
            // The empty listener still makes the full-screen view clickable, so taps on the area
            // above the sheet stop here.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

    public void addCancelListener(CancelListener listener) {
        // Duplicates are skipped by equals, so registering the same listener twice still calls it
        // once per cancel.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public interface CancelListener {
        void onCancel();
    }

    private TextView createItemView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
        textView.setTextSize(15);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setPadding(padding, padding, padding, padding);
        return textView;
    }

    private View createDivider() {
        View divider = new View(getContext());
        divider.setBackgroundColor(0xFFEDEDED);
        divider.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(1)));
        return divider;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - sidePadding * 2;
        // A height spec of 0 is UNSPECIFIED, so the column and the button take their natural
        // wrapped height at the padded width.
        contentLayout.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);
        cancelButton.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), 0);

        // The reported height is the screen height whatever the parent offers, which is what
        // onLayout measures up from.
        setMeasuredDimension(width, UiUtils.getScreenHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Example with 1920 px height, a 150 px button and a 36 px bottomSpacing: the button top
        // is 1920 - 186 = 1734; with a 600 px column and 24 px spacingSmall, the column top is
        // 1734 - 624 = 1110.
        int top = getMeasuredHeight() - (cancelButton.getMeasuredHeight() + bottomSpacing);
        UiUtils.layoutAt(cancelButton, sidePadding, top);
        top = top - (contentLayout.getMeasuredHeight() + spacingSmall);
        UiUtils.layoutAt(contentLayout, sidePadding, top);
    }
}
