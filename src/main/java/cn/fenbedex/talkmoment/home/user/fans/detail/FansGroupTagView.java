/*
 * Shows a title row reading "标签" with a help button at its right and, beneath it, a white tag list
 * capped at five children. setGroupModel parses the group's topic tags once, hands them to the
 * list, and sends the same parsed list again when the add-topic screen returns. The height counts
 * the tag list, the title and one padding, and the button is placed on the title's top padding
 * line.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaAuditorHelpView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import unnamed.DebouncedClickListener;
import unnamed.UiUtils;

/**
 * 圈子所拥有的标签
 */
public class FansGroupTagView extends FrameLayout {

	private int padding;
	private TopicTagsView topicListView;
	private final TextView titleLabel;
	private WaAuditorHelpView addButton;

	public FansGroupTagView(@NonNull Context context, boolean isOwner) {
		super(context);
		setBackgroundColor(Color.WHITE);
		padding = UiUtils.getDefaultPadding();
		topicListView = new TopicTagsView(context, isOwner);
		topicListView.setBackgroundColor(Color.WHITE);
		// The tag list is limited to five children.
		topicListView.setMaxChildCount(5);
		addView(topicListView);

		titleLabel = new TextView(context);
		titleLabel.setText("标签");
		titleLabel.setSingleLine();
		titleLabel.setEllipsize(TextUtils.TruncateAt.END);
		titleLabel.setTextSize(15);
		titleLabel.setTextColor(0xFF424242);
		titleLabel.setPadding(UiUtils.dpToPxRounded(16), 0, UiUtils.dpToPxRounded(16), 0);
		addView(titleLabel);

		addButton = new WaAuditorHelpView(context);
		addButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View v) {
				// Clicking opens the group notification for the constant id given here.
				TalkUiManager.getInstance().showGroupNotification(78450586L);
			}
		});
		addView(addButton);
	}

	public void setGroupModel(final FansGroup groupModel) {
		// Parsed once per call; the onBack callback below reuses this captured list rather than
		// parsing the group again.
		final ArrayList topicInfoList = FansGroupManager.parseTopicTags(groupModel);
		topicListView.setGroupModel(groupModel);
		topicListView.setTopics(topicInfoList, true);
		topicListView.setOnBackFromAddTopicViewCallBack(new TopicTagsView.OnBackFromAddTopicViewCallBack() {
			@Override
			public void onBack() {
				topicListView.setTopics(topicInfoList, true);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h;

		UiUtils.measureExact(topicListView, w, 0);

		titleLabel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		addButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

		// The help button's height is not counted. Example: list 300, title 45, padding 48 gives
		// 393.
		h = topicListView.getMeasuredHeight() + titleLabel.getMeasuredHeight() + padding;
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		UiUtils.layoutAt(titleLabel, 0, padding);
		UiUtils.layoutAt(addButton, getMeasuredWidth() - addButton.getMeasuredWidth() - padding, padding);
		// getBottom() is valid only because titleLabel was laid out just above, so these calls
		// must stay in this order.
		UiUtils.layoutAt(topicListView, 0, titleLabel.getBottom());
	}
}
