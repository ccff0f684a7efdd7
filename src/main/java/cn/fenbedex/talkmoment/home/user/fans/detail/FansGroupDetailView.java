/*
 * Stacks a group's info card, an owner row, an examiner list, a titled-members list and a settings
 * panel top to bottom, hiding any section that has nothing to show. setFansGroupModel fills each
 * section from one FansGroup and then starts loadTitledMembers, whose asynchronous reply shows or
 * hides the titled-members section and requests a new layout. onMeasure and onLayout walk the
 * sections in the same order, skip GONE ones, and add a gap after each shown section; the settings
 * panel is measured and placed last whatever its visibility. Callbacks link the sections, and the
 * settings panel's exit event also fires the update listener so the owning page can reload.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.chat.list.WaSortableUserInfoModel;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaGroupHostView;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberTitleModel;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.UiUtils;

/**
 * 圈子资料内容
 */
public class FansGroupDetailView extends FrameLayout {

	/**
	 * Held so loadTitledMembers can read groupId, so setFansGroupModel must run before any call to
	 * loadTitledMembers.
	 */
	private FansGroup groupModel;

	private FansGroupCardView infoView;
	private WaGroupHostView joinedMembersView;
	private WaGroupHostView examinersView; // 审帖员
	private WaMemberTitleView titleMembersView; // 头衔用户
	private FansGroupSettingView auditorView;

	private BaseTask updateListener;
	private WaFansGroupHeaderView headerView;

	/**
	 * Gap added below every visible section except the settings panel; onMeasure and onLayout must
	 * add it the same way or children would overlap or leave holes.
	 */
	private int spacing = UiUtils.dpToPx(8);

	public FansGroupDetailView(@NonNull Context context) {
		super(context);

		infoView = new FansGroupCardView(context);
		infoView.setBackgroundColor(Color.WHITE);
		addView(infoView);

		joinedMembersView = new WaGroupHostView(context);
		// auditorView is still null at this point and is only created further down, which works
		// because the callback runs after construction has finished.
		joinedMembersView.setOnAddSelfListener(new ResultCallback() {
			@Override
			public void onResult(Object object) {
				auditorView.showRemoveAdmin();
			}
		});
		addView(joinedMembersView);

		examinersView = new WaGroupHostView(context);

		examinersView.setTitle("审帖员");
		examinersView.setOnAddSelfListener(new ResultCallback() {
			@Override
			public void onResult(Object object) {
				auditorView.showRemoveAdmin();
			}
		});
		examinersView.setVisibility(GONE);
		addView(examinersView);

		titleMembersView = new WaMemberTitleView(context);
		titleMembersView.setVisibility(GONE);
		addView(titleMembersView);

		// Leaving the group from the settings panel clears the joined state on the owner row.
		auditorView = new FansGroupSettingView(context, new FansGroupSettingView.QuitListener() {
			@Override
			public void onQuit() {
				joinedMembersView.setJoin(false);
			}
		});

		// When an auditor exits, they are removed from the owner row and the update listener runs;
		// it stays null until setUpdateListener is called, so the refresh is skipped before then.
		auditorView.setOnAuditorExitListener(new ResultCallback() {
			@Override
			public void onResult(Object o) {
				joinedMembersView.removeSelf();
				if (updateListener != null) {
					updateListener.execute();
				}
			}
		});
		addView(auditorView);
	}

	public void setFansGroupModel(FansGroup groupModel) {
		this.groupModel = groupModel;
		infoView.setFansGroupModel(groupModel);
		infoView.bind(groupModel.name, groupModel.description, groupModel.avatar, groupModel.size);
		// With no owner the whole row is hidden; otherwise the row gets a one-item list holding
		// only the owner.
		if (groupModel.owner == null) { // 如果没有圈主
			joinedMembersView.setVisibility(GONE);
		} else {
			joinedMembersView.setModel(groupModel);
			joinedMembersView.setJoin(groupModel.verified);
			joinedMembersView.setGroupId(groupModel.groupId);
			joinedMembersView.setGroupName(groupModel.name);
			joinedMembersView.setVisibility(VISIBLE);
			ArrayList<WaUserInfoModel> data = new ArrayList<>();
			data.add(groupModel.owner);
			joinedMembersView.setMembers(data, 0);
		}

		// Examiners are built from the members JSON, skipping any uid for which hasAuditor is
		// true; a missing uid reads as 0, and an entry that fails to parse is dropped silently.
		if (!groupModel.hasMembers()) {
			examinersView.setVisibility(GONE);
		} else {
			ArrayList<WaUserInfoModel> data = new ArrayList<>();
			if (groupModel.members != null) {
				for (int i = 0; i < groupModel.members.length(); i++) {
					try {
						JSONObject user = groupModel.members.getJSONObject(i);
						if (!groupModel.hasAuditor(user.optInt("uid"))) {
							data.add(new WaUserInfoModel(user));
						}
					} catch (JSONException ignored) {
					}
				}
			}

			examinersView.setExaminers(data);
			examinersView.setVisibility(VISIBLE);
		}

		auditorView.setGroupModel(groupModel);
		// Titled members are fetched again on every model update, including each reload made by
		// the page.
		loadTitledMembers();
	}

	public void loadTitledMembers() {
		// Passes 0 and 5 along with the group id; the reply is an array of users, each with a
		// nested title object.
		FansGroupManager.getInstance().fetchAwardTitles(groupModel.groupId, 0, 5, new ResultCallback<JSONArray>() {
			@Override
			public void onResult(JSONArray items) {
				// A null reply leaves the titled section exactly as it was.
				if (items == null)
					return;
				try {
					ArrayList<WaSortableUserInfoModel> data = new ArrayList<>();
					for (int i = 0; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						WaSortableUserInfoModel model = new WaSortableUserInfoModel();
						model.setUserId(item.getInt("uid"));
						model.setNickName(item.getString("name"));
						model.setAvatar(item.getString("avatar"));
						WaMemberTitleModel titleModel = new WaMemberTitleModel();
						JSONObject titleObj = item.getJSONObject("title");
						titleModel.mLevel = titleObj.getInt("level");
						titleModel.mTitle = titleObj.getString("name");
						titleModel.mType = titleObj.getString("type");
						// Users whose title name is empty are left out, so the section hides when
						// none has a title; any missing key throws and is caught below, dropping
						// the whole batch.
						if (!StringUtils.isEmpty(titleModel.mTitle)) {
							model.setTitle(titleModel);
							data.add(model);
						}
					}
					if (data.size() > 0) {
						titleMembersView.setVisibility(VISIBLE);
						titleMembersView.setMemberWithTitle(data);
					} else {
						titleMembersView.setVisibility(GONE);
					}
					// The section height may have changed, so this view must be measured again.
					requestLayout();
				} catch (Exception ignored) {
				}
			}
		});
	}

	public void setFansGroupHeaderView(WaFansGroupHeaderView headerView) {

		this.headerView = headerView;
		auditorView.setFansGroupHeaderView(headerView);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		infoView.recycleAvatar();
		joinedMembersView.release();
		titleMembersView.release();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is the sum of the shown sections plus their gaps. Example: info 200, owner 100,
		// examiners and titles GONE, settings 300, gap 24 gives 200+24+100+24+300 = 648.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = 0;

		if (infoView.getVisibility() == VISIBLE) {
			UiUtils.measureExact(infoView, width, 0);
			height += infoView.getMeasuredHeight() + spacing;
		}

		if (joinedMembersView.getVisibility() == VISIBLE) {
			UiUtils.measureExact(joinedMembersView, width, 0);
			height += joinedMembersView.getMeasuredHeight() + spacing;
		}

		// 审核
		if (examinersView.getVisibility() == VISIBLE) {
			UiUtils.measureExact(examinersView, width, 0);
			height += examinersView.getMeasuredHeight() + spacing;
		}

		// 头衔成员
		if (titleMembersView.getVisibility() == VISIBLE) {
			UiUtils.measureExact(titleMembersView, width, 0);
			height += titleMembersView.getMeasuredHeight() + spacing;
		}
		// A height spec of 0 is UNSPECIFIED with size 0, so the settings panel picks its own
		// height.
		auditorView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0);
		height += auditorView.getMeasuredHeight();
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Positions follow the same order and gaps as onMeasure, so each child's top equals the
		// height accumulated above it.
		int y = 0;
		if (infoView.getVisibility() == VISIBLE) {
			UiUtils.layoutAt(infoView, 0, y);
			y += infoView.getMeasuredHeight() + spacing;
		}

		if (joinedMembersView.getVisibility() == VISIBLE) {
			UiUtils.layoutAt(joinedMembersView, 0, y);
			y += joinedMembersView.getMeasuredHeight() + spacing;
		}

		if (examinersView.getVisibility() == VISIBLE) {
			UiUtils.layoutAt(examinersView, 0, y);
			y += examinersView.getMeasuredHeight() + spacing;
		}

		if (titleMembersView.getVisibility() == VISIBLE) {
			UiUtils.layoutAt(titleMembersView, 0, y);
			y += titleMembersView.getMeasuredHeight() + spacing;
		}
		UiUtils.layoutAt(auditorView, 0, y);
	}

	/**
	 * 设置为圈成员
	 */
	public void setJoined(boolean isJoined) {
		joinedMembersView.setJoin(isJoined);
	}

	/**
	 * 信息有更改回调,用通知刷新
	 */
	public void setUpdateListener(BaseTask onUpdateListener) {
		// The same task is shared with the settings panel, so changes from either place trigger
		// the page's reload.
		this.updateListener = onUpdateListener;
		auditorView.setUpdateListener(onUpdateListener);
	}
}
