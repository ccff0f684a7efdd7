/*
 * Shows topics as tappable chips that wrap into centered rows inside a vertical scroll view.
 * setModel flattens the items, inlining the children of selected, non-collapsed items, and
 * rebuilds one chip per item. The container's onMeasure breaks chips into rows, and onLayout
 * places them with those rows. A tap toggles selection, enforces the maximum, notifies the
 * listener and inserts or removes the item's children. getSelect and getTopicString read back the
 * selected items.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import cn.fenbedex.talkmoment.TalkUiManager;
import zmcn.fenbedex.zm.R;

public class TopicSelectView2 extends FrameLayout {

	/**
	 * Checked only when selecting an item in multi-select mode or a dynamic item; it is unlimited
	 * by default.
	 */
	private int maxSelectCount = Integer.MAX_VALUE;
	/**
	 * When false, chips are drawn as plain tags and refresh ignores selection styling.
	 */
	private boolean multiSelect = true;
	/**
	 * Affects only the tag style used when multiSelect is false.
	 */
	private boolean grayTheme = false;

	private OnSelectChangedListener selectChangedListener;

	private final int itemSpacing = UiUtils.dpToPx(10);
	private final int lineSpacing = UiUtils.dpToPx(12);
	private final int padding = UiUtils.dpToPx(16);

	private TopicContainer container;

	public TopicSelectView2(@NonNull Context context) {
		super(context);

		ScrollView scrollView = new ScrollView(context);
		container = new TopicContainer(context);
		scrollView.addView(container);

		addView(scrollView);
	}

	/**
	 * Valid only after the container has been measured.
	 */
	public int getContentHeight() {
		return container.getMeasuredHeight();
	}

	public void setGrayTheme(boolean gray) {
		grayTheme = gray;
	}

	public void setModel(List<TopicItem> models) {
		container.setItems(models);
	}

	public void setMaxNum(int num) {
		maxSelectCount = num;
	}

	public ArrayList<TopicItem> getSelect() {
		return container.getSelectedItems();
	}

	/**
	 * Joins selected titles with "|": A and B give "A|B", and no selection gives "".
	 */
	public String getTopicString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < container.getSelectedItems().size(); i++) {
			TopicItem item = container.getSelectedItems().get(i);
			if (sb.length() != 0) {
				sb.append("|");
			}
			sb.append(item.title);
		}
		return new String(sb);
	}

	public void setSelectChangedListener(OnSelectChangedListener listener) {
		selectChangedListener = listener;
	}

	public interface OnSelectChangedListener {

		boolean onSelectChanged(TopicItem item, boolean isSelect);
	}

	class TopicContainer extends FrameLayout {

		/**
		 * The flat display order, with expanded children placed right after their parent.
		 */
		private ArrayList<TopicItem> items = new ArrayList<>();
		private ArrayList<Row> rows = new ArrayList<>();

		public TopicContainer(@NonNull Context context) {
			super(context);
		}

		/**
		 * The index skips past inserted children, so a selected child's own children are not
		 * expanded. For [A(selected, c1, c2), B] the result is [A, c1, c2, B]: i jumps from 0 to
		 * 2, then the loop moves to B. size is re-read because the list grew.
		 */
		private void setItems(List<TopicItem> models) {

			items.clear();
			if (models != null) {
				items.addAll(models);
			}

			for (int i = 0, size = items.size(); i < size; i++) {
				TopicItem item = items.get(i);
				if (item.selected && !item.collapsed
						&& item.children != null && item.children.size() > 0) {
					items.addAll(i + 1, item.children);
					i += item.children.size();
					size = items.size();
				}
			}
			rebuildViews();
		}

		/**
		 * indexOf uses TopicItem.equals (key and title). If the item is absent, start is -1 and
		 * the children go to the front.
		 */
		public void addItems(TopicItem item) {
			int start = items.indexOf(item);

			if (item.children != null && item.children.size() > 0) {
				items.addAll(start + 1, item.children);
			}
			rebuildViews();
		}

		/**
		 * Called only for items with children. removeAll drops every entry equal to a child.
		 */
		public void removeItems(TopicItem item) {
			items.removeAll(item.children);
			rebuildViews();
		}

		/**
		 * Chips are recreated from scratch; rows stay empty until the requested measure fills
		 * them.
		 */
		private void rebuildViews() {
			removeAllViews();
			rows.clear();

			for (TopicItem item : items) {
				TopicChip chip = new TopicChip(getContext());
				chip.bind(item);
				addView(chip);
			}
			requestLayout();
		}

		@Override
		protected void onDetachedFromWindow() {
			super.onDetachedFromWindow();
			rows.clear();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

			rows.clear();
			int freeWidth = maxWidth - padding * 2;

			int index = 0;

			Row row = new Row(index, freeWidth);
			for (int i = 0; i < getChildCount(); i++) {
				TopicChip view = (TopicChip) getChildAt(i);
				// A height spec of 0 is UNSPECIFIED with size 0, so each chip takes its label's
				// height.
				view.measure(widthMeasureSpec, 0);

				if (row.tryAdd(view)) {
					continue;
				}

				rows.add(row);
				index += 1;
				row = new Row(index, freeWidth);

				// a chip that does not fit an empty row gets a row of its own
				if (row.tryAdd(view)) {
					continue;
				}
				// The oversized chip's row is closed at once, so the next chip starts a fresh row.
				row.forceAdd(view);

				rows.add(row);
				index += 1;
				row = new Row(index, freeWidth);
			}
			// The last row is centered here, since no failed tryAdd closed it.
			row.finish();
			rows.add(row);

			// lineSpacing is added after every row, the last included.
			int totalHeight = 0;
			for (Row row1 : rows) {
				totalHeight += row1.height + lineSpacing;
			}
			setMeasuredDimension(maxWidth, totalHeight);
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			int iTop = 0;
			for (Row row : rows) {
				// startX holds half the leftover width. In the example, row 0 gets (60 + 10) / 2 =
				// 35, plus padding.
				int iLeft = row.startX + padding;
				for (TopicChip chip : row.chips) {
					UiUtils.layoutAt(chip, iLeft, iTop);
					iLeft += chip.getMeasuredWidth() + itemSpacing;
				}
				iTop += row.height + lineSpacing;
			}
		}

		class Row {

			public int index;
			public ArrayList<TopicChip> chips;
			public int remainingWidth;
			public int startX;
			public int height;

			public Row(int index, int width) {
				this.index = index;
				chips = new ArrayList<>();
				this.remainingWidth = width;
			}

			/**
			 * A failed add closes the row, so the centering offset is computed at that moment from
			 * the width still free.
			 */
			public boolean tryAdd(TopicChip chip) {
				int needWidth = chip.getMeasuredWidth() + itemSpacing;
				if (needWidth > remainingWidth) {
					startX = (remainingWidth + itemSpacing) / 2;
					return false;
				}
				remainingWidth -= needWidth;
				chips.add(chip);
				height = Math.max(chip.getMeasuredHeight(), height);
				return true;
			}

			/**
			 * A lone chip wider than the row is left-aligned at itemSpacing instead of centered.
			 */
			public void forceAdd(TopicChip chip) {
				chips.add(chip);
				height = Math.max(chip.getMeasuredHeight(), height);
				startX = itemSpacing;
				remainingWidth = 0;
			}

			public void finish() {
				startX = (remainingWidth + itemSpacing) / 2;
			}
		}

		/**
		 * corner is in dp and converted once for all eight radii (x and y for each corner). The
		 * normal state is filled with bgColor and has a 1 px stroke of color; the pressed state is
		 * filled solid with color.
		 */
		public StateListDrawable createBackground(int corner, int bgColor, int color) {
			float[] radius = new float[8];

			for (int i = 0; i < radius.length; i++) {
				radius[i] = UiUtils.dpToPx(corner);
			}

			GradientDrawable normalDrawable;
			normalDrawable = new GradientDrawable();
			normalDrawable.setShape(GradientDrawable.RECTANGLE);
			normalDrawable.setCornerRadii(radius);
			normalDrawable.setColor(bgColor);
			normalDrawable.setStroke(1, color);

			GradientDrawable pressedDrawable;
			pressedDrawable = new GradientDrawable();
			pressedDrawable.setShape(GradientDrawable.RECTANGLE);
			pressedDrawable.setCornerRadii(radius);
			pressedDrawable.setColor(color);

			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
			drawable.addState(new int[]{}, normalDrawable);
			return drawable;

		}

		/**
		 * Follows display order and counts only items currently in the list, so children of a
		 * collapsed parent are not counted.
		 */
		public ArrayList<TopicItem> getSelectedItems() {
			ArrayList<TopicItem> selectItems = new ArrayList<>();
			for (TopicItem item : items) {
				if (item.selected) {
					selectItems.add(item);
				}
			}
			return selectItems;
		}

		class TopicChip extends FrameLayout {

			private View background;
			private TextView label;

			private int textColor;

			private int leftPadding = UiUtils.dpToPx(12);
			private int verticalPadding = UiUtils.dpToPx(6);
			private int minHeight = UiUtils.dpToPx(32);
			private int rightPadding = UiUtils.dpToPx(14);

			private TopicItem item;

			public TopicChip(@NonNull Context context) {
				super(context);
				background = new View(context);
				addView(background);

				label = new TextView(context);
				// Right padding equals leftPadding, and onLayout places the label at leftPadding,
				// so the chip's measured width gives equal margins on both sides.
				label.setPadding(0, verticalPadding, leftPadding, verticalPadding);
				label.setGravity(Gravity.CENTER_HORIZONTAL);
				addView(label);

				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The limit applies only when selecting; deselecting is always allowed.
						if (!item.selected && (multiSelect || item.dynamic)) {
							if (getSelectedItems().size() >= maxSelectCount) {
								TalkUiManager.getInstance().showResultToast("不能再选更多了，臣妾记不住啊");
								return;
							}
						}

						if (item.dynamic) { // dynamic items are removed from the list
							items.remove(item);
							rebuildViews();
						}

						item.selected = !item.selected;

						if (selectChangedListener != null) {
							selectChangedListener.onSelectChanged(item, item.selected);
						}

						refresh();

						if (!item.selected) { // remove children when unselect and none of them is selected
							ArrayList<TopicItem> children = item.children;
							if (children == null || children.isEmpty()) {
								return;
							}

							boolean needRemove = true;
							for (int i = 0; i < children.size(); i++) {
								if (children.get(i).selected) {
									needRemove = false;
									break;
								}
							}

							if (!needRemove) {
								return;
							}

							item.childrenSelected = false;
							removeItems(item);
						} else {
							// Stops a second tap from inserting the same children twice.
							if (item.childrenSelected) {
								return;
							}
							item.childrenSelected = true;
							addItems(item);
						}
					}
				});
			}

			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
				int maxWidth = MeasureSpec.getSize(widthMeasureSpec);

				int freeWidth = maxWidth;

				// measure label
				label.measure(MeasureSpec.makeMeasureSpec(freeWidth, MeasureSpec.AT_MOST), 0);

				// measure self
				int realWidth = leftPadding + label.getMeasuredWidth();
				int realHeight = Math.max(label.getMeasuredHeight(), maxHeight);

				// measure bg
				UiUtils.measureExact(background, realWidth, realHeight);

				setMeasuredDimension(realWidth, realHeight);
			}

			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				int labelLeft = leftPadding;
				// Centers the label vertically; the background fills the chip from its origin.
				UiUtils.layoutAt(label, labelLeft, (getMeasuredHeight() - label.getMeasuredHeight()) / 2);
				UiUtils.layoutAt(background, 0, 0);
			}

			/**
			 * The normal background is filled with the item color, and the selected one is filled
			 * with 0xffffffff and bordered in the item color. One item color gets its own text
			 * color and every other gets the default.
			 */
			protected void bind(TopicItem item) {
				this.item = item;

				normalBackground = createBackground(16, item.color, item.color);
				selectedBackground = createBackground(16, 0xffffffff, item.color);

				if (item.color == (0xFFF8F8F8)) {
					textColor = 0xFF424242;
				} else {
					textColor = 0xFFFFFFFF;
				}

				refresh();

				label.requestLayout();
			}

			private StateListDrawable selectedBackground;
			private StateListDrawable normalBackground;

			/**
			 * In multi-select mode a selected chip shows the item color on the selected
			 * background; an unselected chip uses textColor on the normal background.
			 */
			private void refresh() {

				if (!multiSelect) { // just like tag
					label.setText(item.title);
					label.setTextColor(textColor);
					background.setBackgroundDrawable(normalBackground);

					if (grayTheme) {
						label.setTextColor(UiUtils.getColorCompat(R.color.c_text_black));
						GradientDrawable drawable = new GradientDrawable();
						drawable.setStroke(1, 0xFFcbcbcb);
						drawable.setCornerRadius(UiUtils.dpToPx(16));
						background.setBackground(drawable);
					}

					return;
				}

				if (item.collapsed && item.selected) {
					label.setText("" + item.title);
				} else {
					label.setText(item.title);
				}

				if (item.selected) {
					label.setTextColor(item.color);
					background.setBackgroundDrawable(selectedBackground);
				} else {
					label.setTextColor(textColor);
					background.setBackgroundDrawable(normalBackground);
				}
			}
		}
	}
}
