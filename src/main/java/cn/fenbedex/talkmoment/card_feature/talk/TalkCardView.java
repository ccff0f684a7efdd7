package cn.fenbedex.talkmoment.card_feature.talk;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;
import cn.fenbedex.talkmoment.widget.ActionSheet;
import cn.fenbedex.talkmoment.widget.SheetDialog;

import java.util.ArrayList;

import unnamed.MessageHeaderView;
import unnamed.UiUtils;
import unnamed.UserManager;
import unnamed.ProgressListener;

import zmcn.fenbedex.zm.R;

// 私聊列表容器
public class TalkCardView extends FrameLayout implements TalkModelListener {
	private WaRecycleView mRecyclerView;
	private WaRecycleAdapter mAdapter;
	private WaRecommendContactsArea mEmptyView;
	protected TalkListView mHeaderView;
	private MessageHeaderView mTopBar;
	private LinearLayoutManager mLayoutManager;
	private int mPendingCount = 0;

	@Override
	public void onModelsReplaced(final ArrayList<WaTalkModel> models) {
		// The replacement, title and empty view are updated together inside one posted task.
		TalkUiManager.getInstance().post(new BaseTask() {
			@Override
			public void execute() {
				mAdapter.clear();
				mAdapter.addAll(models);
				refreshTitleVisibility();
				updateEmptyView();
			}
		});
	}

	@Override
	public void onModelAdded(final WaTalkModel model) {
		TalkUiManager.getInstance().post(new BaseTask() {
			@Override
			public void execute() {
				insertModelSorted(model);
			}
		});
	}

	@Override
	public void onModelRemoved(final WaTalkModel model) {
		TalkUiManager.getInstance().post(new BaseTask() {
			@Override
			public void execute() {
				mAdapter.remove(model);
			}
		});
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Sorts pinned (mIsTop) models first, then newer mLastUpdateTime first. A tie goes after the
	 * existing items. Example: [pinned t=50, t=30, t=10] plus unpinned t=20 gives sortIndex 2, so
	 * the result is [pinned t=50, t=30, t=20, t=10].
	 */
	private void insertModelSorted(WaTalkModel model) {
		int firstItemPosition = mLayoutManager.findFirstVisibleItemPosition();

		int modelIndex = mAdapter.indexOf(model);

		int sortIndex = 0;
		for (Object obj : mAdapter) {
			WaTalkModel modelB = (WaTalkModel) obj;
			// 置顶排序在前
			if (model.mIsTop != modelB.mIsTop) {
				if (!model.mIsTop) {
					sortIndex ++;
				} else {
					break;
				}
			} else {
				// 时间排序靠前
				if (model.mLastUpdateTime <= modelB.mLastUpdateTime) {
					sortIndex ++;
				} else {
					// Takes the slot of the first same-pin item that is older than the model.
					sortIndex = mAdapter.indexOf(modelB);
					break;
				}
			}
		}
		// Clamps the index into [0, size] for a new model and [0, size - 1] for a listed one. The
		// max below keeps the result at least 0.
		if (sortIndex < 0) {
			sortIndex = 0;
		} else if (sortIndex >=  mAdapter.size()) {
			sortIndex = modelIndex == -1 ? mAdapter.size() : mAdapter.size() - 1;
		}
		sortIndex = Math.max(0, sortIndex);

		// A model not yet listed is inserted. One already at index 0 or at sortIndex - 1 is left
		// in place.
		if (modelIndex == -1) {
			mAdapter.add(sortIndex, model);
		} else if (modelIndex != 0 && modelIndex != sortIndex - 1){
			mAdapter.updatePosition(model, sortIndex);
		}

		// Scrolls back only if the first position was already visible and the model sorted to 0.
		// Otherwise the user's scroll position is kept.
		if (firstItemPosition == 0 && sortIndex == 0) {
			mRecyclerView.scrollToPosition(0);
		}

		refreshTitleVisibility();
		updateEmptyView();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// A height spec of 0 is UNSPECIFIED, so the top bar takes its own height. The list gets
		// the remaining height.
		mTopBar.measure(widthMeasureSpec, 0);
		UiUtils.measureExact(mRecyclerView, width, height - mTopBar.getMeasuredHeight());

		// The empty view covers only the area below both the top bar and the list header. It is
		// measured and laid out only while visible.
		if (mEmptyView.getVisibility() == VISIBLE) {
			UiUtils.measureExact(mEmptyView, width, height - mTopBar.getMeasuredHeight() - mHeaderView.getMeasuredHeight());
		}

        setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		UiUtils.layoutAt(mTopBar, 0, 0);
		UiUtils.layoutAt(mRecyclerView, 0, mTopBar.getMeasuredHeight());

		if (mEmptyView.getVisibility() == VISIBLE) {
			UiUtils.layoutAt(mEmptyView, 0, mTopBar.getMeasuredHeight() + mHeaderView.getMeasuredHeight());
		}
	}

	private void refreshTitleVisibility() {
		mHeaderView.setTalkListTitleVisible(mAdapter.size() > 0);
	}

	private void updateEmptyView() {
		// 若列表为空，显示空白页
		mEmptyView.setVisibility(mAdapter.size() > 0 ? GONE : VISIBLE);
	}

	public TalkCardView(@NonNull Context context) {
		super(context);

		setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

		// 标题栏已读
		mTopBar = new MessageHeaderView(context);
		// The more menu is installed here only when already logged in. The login listener below
		// installs it later otherwise.
		if (UserManager.getInstance().isLoggedIn()) {
			mTopBar.setMoreIcon(R.drawable.more_b);
			mTopBar.setMoreRunnable(new BaseTask() {
				@Override
				public void execute() {
					showMarkAllReadPopup();
				}
			});
		}
		addView(mTopBar);

		mRecyclerView = new WaRecycleView(context) {
			@Override
			protected WaBaseRecycleItem getItemView(ViewGroup parent, int viewType) {
				return new WaTalkItem(getContext());
			}
		};
		mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
			@Override
			public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
				// Only the first item gets an 8dp top inset. Later items add just 8dp below, so
				// rows stay 8dp apart.
				if (parent.getChildAdapterPosition(view) == 0) {
					outRect.set(UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8));
				} else {
					outRect.set(UiUtils.dpToPxRounded(8), 0, UiUtils.dpToPxRounded(8), UiUtils.dpToPxRounded(8));
				}
			}
		});
		mHeaderView = new TalkListView(context);
		mRecyclerView.setHeaderView(mHeaderView);
		mAdapter = mRecyclerView.getAdapter();
		// The cast requires WaRecycleView to use a LinearLayoutManager. insertModelSorted relies
		// on findFirstVisibleItemPosition.
		mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
		addView(mRecyclerView);

		// 空白页
		mEmptyView = new WaRecommendContactsArea(context);
		// Added after the list, so the FrameLayout draws it on top.
		addView(mEmptyView);

		// 监听
		TalkManager.getInstance().addCallback(this);

		// When getPrivateTalks returns null, no model listener is set here.
		TalkRoomManager talkRoomManager = TalkManager.getInstance().getPrivateTalks();
		if (talkRoomManager != null) {
			talkRoomManager.setListener(this);
		}

		// 监听用户登录事件
		UserManager.getInstance().enqueueEvent(new ProgressListener() {
			@Override
			public void onProgress(int progress) {
				TalkManager.getInstance().addCallback(TalkCardView.this);
				mTopBar.setMoreIcon(R.drawable.more_b);
				mTopBar.setMoreRunnable(new BaseTask() {
					@Override
					public void execute() {
						showMarkAllReadPopup();
					}
				});
			}
			@Override
			public void onComplete() {
				mAdapter.clear();
				mHeaderView.refresh();
			}
		});
	}

	/**
	 * The sheet has a single item. Position 0 marks all read, and any item click hides the top
	 * popup.
	 */
	public void showMarkAllReadPopup() {
		final ArrayList<String> items = new ArrayList<>();
		items.add("全部标为已读");

		final SheetDialog sheetDialog = new SheetDialog.SheetBuilder()
				.setItems(items)
				.setCancelable(true)
				.setItemListener(new SheetDialog.ItemClickListener() {
					@Override
					public void onItemClick(String text, int position, int select) {
						if (position == 0) {
							markAllAsRead();
						}

						TalkUiManager.getInstance().hideTopPopup();
					}
				})
				.build(getContext());
		sheetDialog.show();
		sheetDialog.getContentView().addCancelListener(new ActionSheet.CancelListener() {
			@Override
			public void onCancel() {
				if (sheetDialog != null) {
					sheetDialog.dismiss();
				}
			}
		});
	}

	/**
	 * Updates read times for both header and list models, then refreshes the unread badge once
	 * after both loops.
	 */
	private void markAllAsRead() {
		// 全部标为已读
		for (WaTalkModel model : mHeaderView.getTalkModels()) {
			model.updateReadTime();
		}
		for (WaTalkModel model : (WaRecycleAdapter<WaTalkModel, ?>) mAdapter) {
			model.updateReadTime();
		}

		// 更新小红点
		TalkManager.getInstance().refreshUnread();
	}
}
