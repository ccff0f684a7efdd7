/*
 * Full-screen list for picking a vote type: a title bar above a selectable recycler list of
 * VoteOption rows. Callers fill the list with setInitModels and may preselect a row with
 * setSelectIndex. setOnSelectChangedListener passes the listener straight to the list. Layout
 * gives the list all the height left under the title bar.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.SelectChangedListener;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.select.WaSelectRecycleView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class WaVoteStyleSelectView extends FrameLayout {
    private TitleBar2 titleBar;
    private WaSelectRecycleView<VoteOption> selectView;
    private WaRecycleAdapter adapter;
    private int itemCount;

    /**
     * Inside this class the name resolves to this inner class, not the package-level one, so
     * getSelectItemView builds rows bound to VoteOption. A selected row shows a check drawable,
     * and an unselected row has its indicator background cleared.
     */
    class WaVoteSelectItem extends WaSelectBaseRecycleItem<VoteOption> {

        private int mPadding;
        private TextView mTextView;
        private View mSelectView;
        private int mSelectIconSize;

        public WaVoteSelectItem(@NonNull Context context) {
            super(context);

            setBackgroundColor(Color.WHITE);

            mPadding = UiUtils.getDefaultPadding();
            mSelectIconSize = UiUtils.dpToPx(16);

            mTextView = new TextView(context);
            mTextView.setTextSize(15);
            mTextView.setTextColor(0xff424242);
            mTextView.setSingleLine();
            mTextView.setEllipsize(TextUtils.TruncateAt.END);
            addView(mTextView);

            mSelectView = new View(context);
            addView(mSelectView);

            setItemSelected(false);

            setOnClickListener(new DebouncedClickListener(true) {
                @Override
                public void onSafeClick(View view) {
                    switchSelect();
                }
            });
        }

        @Override
        protected void onModelChanged(VoteOption model) {
            mTextView.setText(model.text);
            onSelectChanged(model.isSelected());
        }

        @Override
        protected void onSelectChanged(boolean selected) {
            if(selected) {
                mSelectView.setBackgroundResource(R.drawable.activity_select);
            } else {
                mSelectView.setBackground(null);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The text width is the row width minus the icon and three paddings: left of the text,
            // between text and icon, and right of the icon.
            int textWidth = width - mSelectIconSize - mPadding * 3;
            mTextView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.EXACTLY), 0);
            int height = mTextView.getMeasuredHeight() + mPadding * 2;

            UiUtils.measureExact(mSelectView, mSelectIconSize, mSelectIconSize);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
            UiUtils.layoutAt(mTextView, mPadding, mPadding);
            UiUtils.alignVertically(mSelectView, this, mTextView.getRight() + mPadding);
        }
    }

    public WaVoteStyleSelectView(@NonNull Context context) {
        super(context);

        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        titleBar = new TitleBar2(context);
        titleBar.setTitle("投票类型");
        addView(titleBar);

        selectView = new WaSelectRecycleView<VoteOption>(getContext()) {
            @Override
            protected WaSelectBaseRecycleItem<VoteOption> getSelectItemView(ViewGroup group, int i) {
                return new WaVoteSelectItem(getContext());
            }
        };
        // The adapter is kept so setInitModels and setSelectIndex can change the list's data
        // directly.
        adapter = selectView.getAdapter();
        addView(selectView);
    }

    public void setOnSelectChangedListener(SelectChangedListener<VoteOption> listener) {
        selectView.setOnSelectChangedListener(listener);
    }

    // index is 1-based, -1 selects the last item
    public void setSelectIndex(int index) {
        int i;
        // Trace with 3 items: index 2 gives i = 1. Index 5 gives 4, which is clamped to 2. Index 0
        // gives -1, which is raised to 0. Index -1 gives 2.
        if (index == -1) {
            i = adapter.size() - 1;
        } else {
            i = index - 1;
        }
        if (i >= adapter.size()) {
            i = adapter.size() - 1;
        }
        if (i < 0) {
            i = 0;
        }
        // At least one item must be present, so setInitModels has to come first. Only this item is
        // marked, and the others keep their current state.
        VoteOption model = (VoteOption) adapter.get(i);
        model.setSelected(true);
        // Refreshes just that row so its indicator redraws.
        adapter.notifyItemChanged(adapter.indexOf(model));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        titleBar.measure(widthMeasureSpec, 0);
        // The list is measured exactly to the width and to the height left below the title bar.
        UiUtils.measureExact(selectView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(selectView, 0, titleBar.getMeasuredHeight());
    }

    public void setInitModels(ArrayList<VoteOption> models) {
        // Appends to whatever the adapter already holds, and itemCount records only the size of
        // this batch.
        adapter.addAll(models);
        itemCount = models.size();
    }
}
