/*
 * Renders one selectable chat room entry as a recycler item, with a background image, a centered
 * name and a delete badge on the top-right corner that starts hidden. The constructor turns the
 * fixed dip sizes into pixels before it builds the child views, then paints the unselected look.
 * onModelChanged binds the name and wires both click handlers to mListener, which is read only at
 * click time, so the listener can be set before or after binding. A tap flips the selected flag
 * through performClick, and updateStatus swaps the background drawable and text color to match.
 */
package cn.fenbedex.talkmoment.chat.chatroom;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;

import zmcn.fenbedex.zm.R;

/**
 * 聊天室item视图
 */
public class WaChatRoomChoiceItem extends WaBaseRecycleItem<ChatRoomItemModel> {
	private TextView mName;
	private ImageView mBackgroudView;
	private ImageView mDelBtn;

	private ItemActionListener mListener;

	private static final int DEL_BUTTON_SIZE = 14;
	private int mDelBtnSize;

	private static final int NAME_HEIGHT = 20;
	private int mNameHeight;

	private boolean mSelected = false;

	public WaChatRoomChoiceItem(Context context) {
		super(context);
		// The pixel sizes must exist before initView and before any measure or layout pass,
		// because onMeasure and onLayout both read them.
		mDelBtnSize = ViewUtil.dipToPixel(context, DEL_BUTTON_SIZE);
		mNameHeight = ViewUtil.dipToPixel(context, NAME_HEIGHT);
		initView(context);
		// mSelected starts false, so this gives the unselected background and grey text before any
		// model is bound.
		updateStatus();
	}

	private void initView(Context context) {
		mBackgroudView = new ImageView(context);
		this.addView(mBackgroudView);

		mName = new TextView(context);
		mName.setTextSize(14);
		mName.setGravity(Gravity.CENTER);
		mName.setPadding(0, 0, 0, 0);
		this.addView(mName);

		mDelBtn = new ImageView(context);
		mDelBtn.setImageResource(R.drawable.channel_choice_item_del_bg);
		// The badge is still measured and laid out while GONE; showDelBtn and hideDelBtn only
		// change whether it is drawn and clickable.
		mDelBtn.setVisibility(GONE);
		this.addView(mDelBtn);
		this.setBackgroundColor(Color.WHITE);
	}

	@Override
	protected void onModelChanged(final ChatRoomItemModel model) {
		// The tag lets code that holds only the view read the bound model back with getTag.
		this.setTag(model);
		mName.setText(model.getName());
		mDelBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					// The delete handler passes the model captured when this binding ran, while
					// the item handler below reads mModel at click time.
					mListener.onDelClick(model);
				}
			}
		});
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onItemClick(mModel);
				}
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the spec sizes are used and the modes are ignored; the item's own height is then
		// fixed at 57dp, whatever the height spec says.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		//设置背景大小
		ViewUtil.measureView(mBackgroudView, width - mDelBtnSize / 2, height - mDelBtnSize / 2);
		//设置名字大小
		ViewUtil.measureView(mName, width - mDelBtnSize / 2, mNameHeight);
		//设置删除按钮大小
		ViewUtil.measureView(mDelBtn, mDelBtnSize, mDelBtnSize);

		this.setMeasuredDimension(width, ViewUtil.dipToPixel(this.getContext(), 57));
	}

	@Override
	protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
		// Example at density 2: mDelBtnSize is 28px, so top is 14, the background starts at y 14
		// and is 14px narrower than the item, and the badge sits at x = width - 28, y = 0, which
		// centers it on the background's top-right corner.
		int top = mDelBtnSize / 2;
		//摆放背景的位置
		ViewUtil.layoutView(mBackgroudView, 0, top);

		//摆放名字的位置
		top += (mBackgroudView.getMeasuredHeight() - mNameHeight) / 2;
		// The name is centered vertically inside the background: its top is 14 + (background
		// height - name height) / 2.
		ViewUtil.layoutView(mName, 0, top);

		//摆放删除按钮位置
		top = this.getMeasuredWidth() - mDelBtnSize;
		ViewUtil.layoutView(mDelBtn, top, 0);
	}

	@Override
	public boolean performClick() {
		// The flag flips before super.performClick runs the click listener, so onItemClick already
		// sees the new selection state.
		this.mSelected = !mSelected;
		updateStatus();
		return super.performClick();
	}

	@Override
	public void setSelected(boolean selected) {
		// The state lives only in mSelected and is not passed to the superclass; isSelected reads
		// it back.
		this.mSelected = selected;
		updateStatus();
	}

	@Override
	public boolean isSelected() {
		return mSelected;
	}

	public void showDelBtn() {
		this.mDelBtn.setVisibility(VISIBLE);
	}

	public void hideDelBtn() {
		this.mDelBtn.setVisibility(GONE);
	}

	/**
	 * There is one listener slot: a later call replaces the earlier listener, and null turns off
	 * both callbacks.
	 */
	public void setOnDelOfficialChatRoomListener(ItemActionListener listener) {
		this.mListener = listener;
	}

	private void updateStatus() {
		if (mSelected) {
			mBackgroudView.setBackgroundResource(R.drawable.multichoices_item_selected_bg);
			mName.setTextColor(Color.WHITE);
		} else {
			mBackgroudView.setBackgroundResource(R.drawable.multichoices_item_bg);
			// Opaque grey in ARGB form for the unselected name.
			mName.setTextColor(0xff999999);
		}
	}

	/**
	 * 点击事件监听器
	 */
	public interface ItemActionListener {

		/**
		 * 点击删除
		 */
		void onDelClick(ChatRoomItemModel item);

		/**
		 * 点击
		 */
		void onItemClick(ChatRoomItemModel item);
	}
}
