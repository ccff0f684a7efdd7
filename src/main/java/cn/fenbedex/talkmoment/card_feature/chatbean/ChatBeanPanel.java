/*
 * Lays out a full chat-bean panel: a header with avatar, title, subtitle and a divider band, a
 * recycler list of WaSelfChatBeanCell rows, a two-line footer, and a TitleBar2 bar. The panel
 * takes the whole size its parent offers. The list is inset by horizontalPadding on both sides and
 * starts at verticalOffset, and the footer shares the list's width and origin. The header and bar
 * are both placed at the panel's top-left corner.
 */
package cn.fenbedex.talkmoment.card_feature.chatbean;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import unnamed.UiUtils;

public class ChatBeanPanel extends ViewGroup {

    /**
     * Header children are placed by hand in dp; its own height comes from the height field, not
     * from the spec.
     */
    class HeaderView extends ViewGroup {
        private ImageView avatar;
        private TextView title;
        private TextView subtitle;
        private View divider;

        private int height;

        protected HeaderView(Context context) {
            super(context);
            avatar = new ImageView(context);
            addView(avatar);
            title = new TextView(context);
            addView(title);
            subtitle = new TextView(context);
            addView(subtitle);
            divider = new View(context);
            addView(divider);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            final int height = this.height;

            // Divider band spans the width less 40dp on each side and is 56dp tall; the texts and
            // avatar wrap their content.
            UiUtils.measureExact(divider, width - UiUtils.dpToPx(40) * 2, UiUtils.dpToPx(56));
            title.measure(0, 0);
            subtitle.measure(0, 0);
            avatar.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Divider goes at (40dp, 80dp) and the title starts 75dp further right, centered
            // vertically on the band; for example, a 20dp title lands at y = 80 + (56 - 20) / 2 =
            // 98dp. The subtitle follows 8dp after the title and is centered on the title in turn.
            int x = UiUtils.dpToPx(40);
            int y = UiUtils.dpToPx(80);
            UiUtils.layoutAt(divider, x, y);

            x += UiUtils.dpToPx(75);
            y += (divider.getMeasuredHeight() - title.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(title, x, y);

            x += title.getMeasuredWidth() + UiUtils.dpToPx(8);
            y += (title.getMeasuredHeight() - subtitle.getMeasuredHeight()) / 2;
            UiUtils.layoutAt(subtitle, x, y);

            // Avatar sits at the left edge, 70dp down, independent of the divider's position.
            x = 0;
            y = UiUtils.dpToPx(70);
            UiUtils.layoutAt(avatar, x, y);
        }
    }

    /**
     * Footer with two wrap-content lines, 16dp from the left and 15dp and 51dp from the top; its
     * height again comes from the field.
     */
    class FooterView extends ViewGroup {

        private TextView line1;
        private TextView line2;

        private int height;

        protected FooterView(Context context) {
            super(context);
            line1 = new TextView(context);
            addView(line1);
            line2 = new TextView(context);
            addView(line2);
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);

            final int height = this.height;

            line1.measure(0, 0);
            line2.measure(0, 0);

            setMeasuredDimension(width, height);
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = UiUtils.dpToPx(16);
            int y = UiUtils.dpToPx(15);
            UiUtils.layoutAt(line1, x, y);

            y = UiUtils.dpToPx(51);
            UiUtils.layoutAt(line2, x, y);
        }
    }


    private HeaderView header;
    private WaRecycleView<ChatBeanModel> list;
    private FooterView footer;

    private TitleBar2 bottomBar;

    private int horizontalPadding;
    private int verticalOffset;

    protected ChatBeanPanel(Context context) {
        super(context);
        header = new HeaderView(context);
        addView(header);
        list = new ChatBeanRecycleView(this, getContext(), getContext());
        addView(list);
        footer = new FooterView(context);
        addView(footer);
        bottomBar = new TitleBar2(context);
        addView(bottomBar);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(header, width, 0);
        // List width loses horizontalPadding on each side, and its height loses verticalOffset
        // plus 8dp; for example, a 360dp panel with 16dp padding gives a 328dp list.
        UiUtils.measureExact(list, width - horizontalPadding * 2, height - verticalOffset - UiUtils.dpToPx(8));
        // Footer takes the list's measured width, so it must be measured after the list.
        UiUtils.measureExact(footer, list.getMeasuredWidth(), 0);

        UiUtils.measureExact(bottomBar, width, 0);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Header and bottom bar share the panel's origin, and the list and footer both start at
        // (horizontalPadding, verticalOffset).
        UiUtils.layoutAt(header, 0, 0);
        UiUtils.layoutAt(bottomBar, 0, 0);

        int x = horizontalPadding;
        int y = verticalOffset;

        UiUtils.layoutAt(list, x, y);
        UiUtils.layoutAt(footer, x, y);
    }

    /**
     * Static nested list that reaches the panel only through its explicit field; every row it
     * creates is a WaSelfChatBeanCell built with the second context.
     */
    private static class ChatBeanRecycleView extends WaRecycleView<ChatBeanModel>
    {

        final ChatBeanPanel panel;
        final Context itemContext;

        @Override
        protected WaBaseRecycleItem<ChatBeanModel> getItemView(ViewGroup viewgroup, int i)
        {
            return new WaSelfChatBeanCell(itemContext);
        }

        /**
         * The first context goes to the list itself and the second to its rows; the panel passes
         * getContext() for both.
         */
        ChatBeanRecycleView(ChatBeanPanel chatbeanpanel, Context context, Context context1)
        {
            super(context);
            panel = chatbeanpanel;
            itemContext = context1;
        }
    }
}
