/*
 * Builds a full-screen page for one fan group. The page stacks a scrolling group header, a title
 * bar, a tag picker sheet that slides up, a tap-to-close scrim and a gift sheet. A color editing
 * panel, its shadow strip and a save button are added the first time colors are edited. The two
 * sheets move by animating headerOffset and giftOffset and calling requestLayout on each frame,
 * and onLayout places each sheet that many pixels above the bottom edge. Picking a tag fetches its
 * rank, swaps the tag sheet for the gift sheet, and sending a gift posts to the server and
 * refreshes beans and rank. Color edits preview live, are stored only on save, and back presses go
 * through onBackPressed.
 */
package cn.fenbedex.talkmoment.home.user.fansgroup;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.chatbean.ChatBeanModel;
import cn.fenbedex.talkmoment.card_feature.chatbean.PointsCenterApi;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.card_feature.talk.WaTalkModel;
import cn.fenbedex.talkmoment.chat.search.ChatSearchPanel;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansGroupPageView;
import cn.fenbedex.talkmoment.home.user.fans.detail.FansTopicView;
import cn.fenbedex.talkmoment.home.user.fans.detail.GroupSelectView;
import cn.fenbedex.talkmoment.topic.rank.RankEntry;
import cn.fenbedex.talkmoment.topic.rank.RankItemModel;
import cn.fenbedex.talkmoment.topic.rank.RankModel;
import cn.fenbedex.talkmoment.topic.rank.WaGiveGiftView;
import cn.fenbedex.talkmoment.widget.SheetDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.BooleanPreference;
import unnamed.ConfirmDialog;
import unnamed.ColorPickerPanel;
import unnamed.DebouncedClickListener;
import unnamed.GroupHeaderView;
import unnamed.IconTextView;
import unnamed.ActionCallbacks;
import unnamed.StatisticsCenter;
import unnamed.ThresholdChecker;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

/**
 * Observes its own FansGroup, so every notifyChanged on the model refreshes the title bar through
 * update().
 */
public class FansGroupView3 extends ViewGroup implements Observer {
	public final FansGroup groupModel;
	private final FansGroupLayout2 groupHeader;
	private GroupHeaderView titleBar;
	private View overlay;
	private ColorPickerPanel colorPanel;
	private View shadowView;
	private IconTextView saveButton;
	/**
	 * Blocks a second showEditPanel or hideEditPanel while a 300 ms slide runs. A delayed task
	 * clears it after showing, and the animation-end callback clears it after hiding.
	 */
	private boolean animating;
	private PagingState config;
	private GroupSelectView fansDetailView;
	/**
	 * Pixels of the tag picker sheet showing above the bottom edge. 0 puts the sheet just below
	 * the view. The scrim is also measured this much shorter.
	 */
	private int headerOffset = 0;
	/**
	 * Pixels of the gift sheet showing above the bottom edge, animated between 0 and guideHeight.
	 */
	private int giftOffset = 0;
	private WaGiveGiftView giftView = null;
	private WaTalkModel talkModel;
	private View scrim;
	/**
	 * Tags parsed once from the group at construction. The gift button opens the tag sheet only
	 * when this list is non-empty.
	 */
	private ArrayList<RankModel> rankList;
	private ThresholdChecker thresholdChecker;
	/**
	 * 205 dp in pixels. This is both the gift sheet's fixed height and its fully open offset.
	 */
	private int guideHeight;
	private WaFansGroupGuideSettingView guideSettingView;
	private BooleanPreference firstEnterPref;

	/**
	 * Children are added in draw order: header, title bar, detail sheet, scrim, gift sheet. The
	 * guide view is not a child: its show() puts it on the top layer. The color editing views are
	 * added on first edit, so they draw above all of these.
	 */
	public FansGroupView3(Context context, FansGroup group, boolean hideBottomBanner) {
		super(context);
		animating = false;
		groupModel = group;
		// Registering here lets update() mirror later model changes on the title bar, whichever
		// view made them.
		groupModel.addObserver(this);
		rankList = FansGroupManager.parseTopicTags(group);
		thresholdChecker = new ThresholdChecker(context);
		guideHeight = UiUtils.dpToPx(205);
		// The header reports scroll progress here. The sign is dropped, so a negative report fades
		// the title bar the same way as a positive one.
		final ResultCallback<Float> scroller = new ResultCallback<Float>() {
			@Override
			public void onResult(Float ret) {
				applyScrollProgress(Math.abs(ret));
			}
		};
		groupHeader = new FansGroupLayout2(context, groupModel, scroller, hideBottomBanner);
		groupHeader.getHeaderView().getAttendanceInfoView().setOnGiveGiftButtonClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only verified members may boost a tag. Anyone else is sent into the join flow
				// with a hint, and that flow's error callback does nothing.
				if (!groupModel.verified) {
					FansGroupManager.getInstance().openGroupWithError(getContext(), groupModel, "要先加入才能打榜哦~", new ErrorCallback() {
						@Override
						public void onError(Exception ret) {
						}
					});
					return;
				}

				// A non-host in a group with no items gets a toast. With parsed tags the picker
				// sheet opens. Otherwise, for example a host whose group has no tags yet, a dialog
				// offers to add tags.
				if (!groupModel.isHostedByMe() && groupModel.items.length() == 0) {
					TalkUiManager.getInstance().showResultToast("该圈子暂时没有标签");
				} else if (rankList.size() > 0) {
					showFansDetail();
				} else {
					showNeedTagDialog();
				}
			}
		});
		groupHeader.getHeaderView().getAttendanceInfoView().setOnJoinGroupButtonClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				joinGroup();
			}
		});
		// Called after groupHeader exists, because it reaches into the header's attendance view.
		updateAttendance();
		addView(groupHeader);
		titleBar = new GroupHeaderView(context, group);
		titleBar.setOnJoinClicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				requestJoinGroup();
			}
		});
		titleBar.setAvatar(group.avatar);
		titleBar.backButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View view) {
				// onBackPressed returns false when it consumed the press to close or confirm the
				// color panel. Only a true result dismisses the page.
				if (!onBackPressed()) {
					return;
				}
				TalkUiManager.getInstance().dismissCurrent();
			}
		});
		titleBar.colorPickerButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View view) {
				showEditPanel();
			}
		});
		titleBar.detailButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View view) {
				// Needs login first, then membership. When the join flow reports back through
				// onError, the group is marked verified and the header and sign-in data reload.
				if (!UserManager.getInstance().isLoggedIn()) {
					UserManager.getInstance().showLogin();
					return;
				}
				if (!groupModel.verified) {
					TalkUiManager.getInstance().showResultToast("请先加入圈子~");
					FansGroupManager.getInstance().openGroupWithError(getContext(), groupModel, null, new ErrorCallback() {
						public void onError(Exception ret) {
							groupModel.verified = true;
							groupModel.notifyChanged();
							groupHeader.getHeaderView().updateGroup(groupModel) ;
							groupHeader.getHeaderView().getAttendanceInfoView().loadSignInData(groupModel);
						}
					});
					return;
				}
				FansGroupPageView detailPage = new FansGroupPageView(context, group);
				detailPage.setFansGroupHeader(groupHeader.getHeaderView());
				TalkUiManager.getInstance().showPopup(detailPage, new ActionCallbacks.ActionCallback(){
					@Override
					public void onViewRemoved() {
						super.onViewRemoved();
						// The detail page can change the group, so observers are notified again
						// once it is removed.
						groupModel.notifyChanged();
					}
				});
			}
		});
		titleBar.shareButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View view) {
				// The share card uses the group name, description and avatar, and the avatar
				// doubles as the single thumbnail.
				final String shareTitle = "圈子：" + group.name;
				String shareUrl = "http://chatapp.example/group/group.html?group=" + group.groupId;
				ArrayList<String> thumb = new ArrayList<>();
				thumb.add(group.avatar);
				ShareManager2.getInstance().shareWithDefaultCallback(shareTitle, shareUrl, group.description,
						group.avatar, thumb);
			}
		});
		titleBar.searchButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSafeClick(View view) {
				ChatSearchPanel panel = new ChatSearchPanel(getContext(), groupModel, false);
				TalkUiManager.getInstance().showView(panel);
			}
		});
		titleBar.setBgColor(group.themeModel.getBgColor());
		addView(titleBar);
		// Not added as a child here, because show() puts it on the top layer. Its color choices
		// are written to themeModel and sent to the server at once, with no separate save step.
		guideSettingView = new WaFansGroupGuideSettingView(getContext(), groupModel, false);
		guideSettingView.setOnColorChangeListener(new FlaggedResultCallback<Integer, Integer>() {
			@Override
			public void onResult(Integer stateColor, Integer countColor) {
				groupModel.themeModel.setBgColor(stateColor);
				groupModel.themeModel.setHighlightColor(countColor);
				applyBgColor(stateColor);
				applyHighlightColor(countColor);
				persistThemeColors();
			}
		});
		fansDetailView = new GroupSelectView(context);
		fansDetailView.setGroupModel(groupModel);
		// Tapping a tag loads that tag's rank, which then opens the gift sheet.
		fansDetailView.setClickCallback(new ResultCallback<RankModel>() {
			@Override
			public void onResult(RankModel tag) {
				loadRankTopic(tag);
			}
		});
		fansDetailView.setCancelBack(new ResultCallback<String>() {
			@Override
			public void onResult(String ret) {
				hideFansDetail(true);
			}
		});
		// Elevation 20 on API 21 and later makes the sheet cast a shadow over the header.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			fansDetailView.setElevation(20);
		}
		addView(fansDetailView);
		// Transparent and GONE until a sheet opens. A tap closes whichever sheet has a positive
		// offset, and both sheets if both are open.
		scrim = new View(context);
		scrim.setBackground(null);
		scrim.setVisibility(GONE);
		scrim.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View ret) {
				if (headerOffset > 0) {
					hideFansDetail(true);
				}
				if(giftOffset > 0) {
					hideGiftView();
				}
			}
		});
		addView(scrim);

		giftView = new WaGiveGiftView(context);
		giftView.setOnClickSendButtonListener(new WaGiveGiftView.OnGiftSendListener() {
			@Override
			public void onSendGift(RankEntry entry, int heat) {
				if (entry != null) {
					// Heat is added locally by sendGift once the server accepts the gift.
					sendGift(entry, heat);
				}
			}
		});
		// Runs after giftView is created, because the bean callback writes into giftView.
		observeChatBean();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			giftView.setElevation(20);
		}
		addView(giftView);

		// Pushes the current theme to the state listeners. updateEditEntry then decides whether
		// the color button shows.
		group.notifyStateListeners();
		updateEditEntry();
		getTalkModel();
		// The color guide opens at most once per preference for the group's owner. The flag is
		// cleared before the name check. The guide then opens only while the group still has the
		// default name built from the user's id, 1000 ms later.
		if (FansGroupManager.getInstance().isSelfOwner(group)) {
			firstEnterPref = new BooleanPreference(getContext(), "first_enter_group", true);
			if (firstEnterPref.getValue()) {
				firstEnterPref.setValue(false);
				String name = "用户" + AppSettings.getUid() + "的圈子";
				if (group.name.equals(name)) {
					TalkUiManager.getInstance().postDelayed(new BaseTask() {
						@Override
						public void execute() {
							guideSettingView.show(true);
						}
					}, 1000);

				}
			}
		}
	}

	/**
	 * The color button shows for a verified member, host, auditor or tag subscriber. The special
	 * user check runs last, so it turns the button back on after any GONE.
	 */
	private void updateEditEntry() {
		if (groupModel.verified && (groupModel.isHostOrMemberByMe() || groupModel.hasAuditor(AppSettings.getUid())
				|| FansGroupManager.getInstance().isTagSubscribed(groupModel.groupId))) {
			titleBar.colorPickerButton.setVisibility(VISIBLE);
		} else {
			titleBar.colorPickerButton.setVisibility(GONE);
		}
		if(FansGroupManager.getInstance().isSpecialUser()) {
			titleBar.colorPickerButton.setVisibility(VISIBLE);
		}
	}

	/**
	 * Only hides parts and never shows them again. The heart icon goes when a non-host views a
	 * group with no items, and the sign-in view goes for hosts and members.
	 */
	public void updateAttendance() {
		if (!groupModel.isHostedByMe() && groupModel.items.length() == 0) {
			groupHeader.getHeaderView().getAttendanceInfoView().hideHeartIcon();
		}
		if (groupModel.isHostOrMemberByMe()) {
			groupHeader.getHeaderView().getAttendanceInfoView().hideSignInView();
		}
	}

	/**
	 * The confirm button closes the current feature and opens FansTopicView with rankList so the
	 * owner can tag the group. Cancel does nothing beyond closing.
	 */
	public void showNeedTagDialog() {
		ConfirmDialog dialog = new ConfirmDialog(getContext());
		dialog.setCancelVisible(true);
		dialog.setCancelText("取消");
		dialog.setOkText("去打标签");
		dialog.setCancelClickListener(new ErrorCallback() {
			@Override
			public void onError(Exception ret) {
			}
		});
		dialog.getActionButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				TalkUiManager.getInstance().hideFeature();
				final FansTopicView fansTopicView = new FansTopicView(getContext(), groupModel, rankList);
				TalkUiManager.getInstance().showPopup(fansTopicView, new ActionCallbacks.ActionCallback() {
					@Override
					public void onViewRemoved() {
						super.onViewRemoved();
					}
				});
			}
		});
		TextView content = new TextView(getContext());
		content.setText("需要给自己的圈子打上标签才能打榜哦～");
		content.setTextSize(16);
		content.setGravity(Gravity.CENTER);
		content.setPadding(0, ViewUtil.dpToPx(getContext(), 16),
				0, ViewUtil.dpToPx(getContext(), 16));
		content.setTextColor(getResources().getColor(R.color.common_text));
		dialog.setContentView(content);
		TalkUiManager.getInstance().showPopup((View) dialog, (ActionCallbacks.LifecycleListener) null);
	}

	/**
	 * Preview only: pushes the color to the model's listeners through onCountChanged and to the
	 * title bar, but leaves themeModel unchanged. Discarding an edit therefore restores the colors
	 * by reapplying themeModel's values.
	 */
	public void applyBgColor(int bgColor) {
		groupModel.onCountChanged(bgColor);
		titleBar.setBgColor(bgColor);
	}

	public void applyHighlightColor(int highlightColor) {
		// Like applyBgColor, this reaches listeners through onStateChanged without touching
		// themeModel.
		groupModel.onStateChanged(highlightColor);
	}

	/**
	 * Creates the overlay, panel, shadow and save button on the first call. Because they are added
	 * after the sheets, they draw above them. Each call then slides them up from 300 dp below over
	 * 300 ms.
	 */
	public void showEditPanel() {
		if (animating) {
			return;
		}

		animating = true;
		if (colorPanel == null) {
			overlay = new View(getContext());
			overlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Tapping outside the panel makes the panel reset its theme.
					colorPanel.resetTheme();
				}
			});
			addView(overlay);
			colorPanel = new ColorPickerPanel(getContext());
			colorPanel.themeView = this;
			colorPanel.setVisibility(GONE);
			colorPanel.setThemeModel(groupModel.themeModel);
			colorPanel.setBgColorChangedListener(new ResultCallback<Integer>() {
				@Override
				public void onResult(Integer color) {
					applyBgColor(color);
				}
			});
			colorPanel.setHighlightColorChangedListener(new ResultCallback<Integer>() {
				@Override
				public void onResult(Integer color) {
					applyHighlightColor(color);
				}
			});
			addView(colorPanel);

			shadowView = new View(getContext());
			shadowView.setVisibility(GONE);
			GradientDrawable bg = new GradientDrawable();
			bg.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
			// A 12 dp strip that fades from transparent to a light black just above the panel's
			// top edge.
			bg.setColors(new int[]{ 0x0, 0x1a000000 });
			shadowView.setBackground(bg);
			addView(shadowView);

			saveButton = new IconTextView(getContext());
			saveButton.setIcons(R.drawable.fansgroup_edit_btn_bg);
			saveButton.setText("保存");
			saveButton.setOnClickListener(new DebouncedClickListener() {
				@Override
				public void onSafeClick(View view) {
					saveCurrentColors();
					hideEditPanel();
				}
			});
			// The save button takes the highlight color once, when it is created.
			saveButton.setBgColorFilter(groupModel.themeModel.getHighlightColor());
			saveButton.setVisibility(GONE);
			addView(saveButton);
		}
		overlay.setVisibility(VISIBLE);
		colorPanel.setVisibility(VISIBLE);
		shadowView.setVisibility(VISIBLE);
		saveButton.setVisibility(VISIBLE);

		final TranslateAnimation showAni = new TranslateAnimation(0, 0,
				UiUtils.dpToPx(300), 0);
		showAni.setDuration(300);
		colorPanel.startAnimation(showAni);
		shadowView.startAnimation(showAni);
		saveButton.startAnimation(showAni);
		TalkUiManager.getInstance().postDelayed(new BaseTask() {
			@Override
			public void execute() {
				animating = false;
			}
		}, 300);
	}

	public GroupHeaderView getTitleBar() { return titleBar; }

	public void hideEditPanel() {
		if (animating) {
			return;
		}

		animating = true;
		// TranslateAnimation moves only the drawing and not the layout, so the views stay in place
		// and clickable until the end callback sets them GONE.
		TranslateAnimation anim = new TranslateAnimation(0, 0,
				0, UiUtils.dpToPx(320));
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation ret) {}

			@Override
			public void onAnimationEnd(Animation ret) {
				overlay.setVisibility(GONE);
				colorPanel.setVisibility(GONE);
				colorPanel.hidePicker();
				shadowView.setVisibility(GONE);
				saveButton.setVisibility(GONE);
				animating = false;
			}

			@Override
			public void onAnimationRepeat(Animation ret) {}
		});
		anim.setDuration(300);
		colorPanel.startAnimation(anim);
		shadowView.startAnimation(anim);
		saveButton.startAnimation(anim);
	}

	/**
	 * Passes the page index and the config on to the header, and returns this so it can be chained
	 * after construction.
	 */
	public FansGroupView3 setConfig(PagingState config) {
		this.config = config;
		groupHeader.setCurrentIndex(config.pageIndex);
		groupHeader.setConfig(config);
		return this;
	}

	private void getTalkModel() {
		// Index 0 gets an empty model right away. Any other index is fetched later, and a null
		// result leaves talkModel unset.
		if (groupModel.index == 0) {
			talkModel = new WaTalkModel();
		} else {
			TalkManager.getInstance().fetchExpert(groupModel.index, new ResultCallback() {
				@Override
				public void onResult(Object model) {
					if (model == null) {
						return;
					}
					talkModel = (WaTalkModel) model;
				}
			});
		}
	}

	/**
	 * Only the total bean count is used, to show the user's balance in the gift sheet.
	 */
	private void observeChatBean() {
		PointsCenterApi.getInstance().fetchBeanStatus(new PointsCenterApi.BeanStatusCallback() {
			@Override
			public void onLevelStatuses(ArrayList<ChatBeanModel> levels) {}
			@Override
			public void onTotalScore(int score) {}
			@Override
			public void onTotalBean(int beans) {
				giftView.setChatBean(beans);
			}
		});
	}

	/**
	 * Shows the scrim at once, then animates giftOffset from 0 to guideHeight over 500 ms. For
	 * example, 205 dp at density 3 is 615 px, so the sheet's top ends at the measured height minus
	 * 615.
	 */
	public void showGiftView() {
		scrim.setVisibility(View.VISIBLE);
		giftView.setVisibility(VISIBLE);
		final ValueAnimator animator = ValueAnimator.ofInt(0, guideHeight);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				giftOffset = (Integer) animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.setDuration(500);
		animator.start();
		invalidate();
	}

	public void showFansDetail() {
		scrim.setVisibility(View.VISIBLE);
		fansDetailView.setVisibility(VISIBLE);
		// The slide distance is the sheet's current measured height, so the open sheet sits flush
		// with the bottom edge.
		final ValueAnimator animator = ValueAnimator.ofInt(0, fansDetailView.getMeasuredHeight());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				headerOffset = (Integer)animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.setDuration(500);
		animator.start();
	}

	public void hideGiftView() {
		// Selection is cleared and the scrim hidden at once. The sheet stays VISIBLE and ends laid
		// out just below the bottom edge.
		giftView.resetSelection();
		scrim.setVisibility(View.GONE);
		final ValueAnimator animator = ValueAnimator.ofInt(guideHeight, 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				giftOffset = (Integer)animation.getAnimatedValue();
				requestLayout();
			}
		});
		animator.setDuration(500);
		animator.start();
	}

	public void hideFansDetail(boolean withAnimation) {
		// With animation, the sheet slides back to offset 0. Without it, the sheet is only set
		// GONE and headerOffset keeps its value, so loadRankTopic can swap sheets without a second
		// slide.
		if (withAnimation) {
			final ValueAnimator animator = ValueAnimator.ofInt(fansDetailView.getMeasuredHeight(), 0);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					headerOffset = (Integer)animation.getAnimatedValue();
					requestLayout();
				}
			});
			animator.setDuration(500);
			animator.start();
		} else {
			fansDetailView.setVisibility(GONE);
		}
		scrim.setVisibility(GONE);
	}

	/**
	 * "rank" is read from the top level and the other fields from the nested "group" object. A
	 * missing required key throws JSONException, and "joined" defaults to false.
	 */
	private RankItemModel parseRankItem(JSONObject object) throws JSONException {
		RankItemModel result = new RankItemModel();
		result.rank = object.getInt("rank");
		JSONObject item = object.getJSONObject("group");
		result.groupId = item.getString("group");
		result.avatar = item.getString("avatar");
		result.name = item.getString("name");
		result.description = item.getString("desc");
		result.fansCount = item.getInt("fans_count");
		result.score = item.getInt("score");
		result.size = item.getInt("size");
		result.joined = item.optBoolean("joined", false);
		return result;
	}

	public void sendGift(RankEntry rank, int heat) {
		try {
			// The heat value goes under the key "topic_id". A JSONException from building the body
			// is swallowed by the outer catch, and then nothing is sent.
			JSONObject post = new JSONObject();
			post.put("uid", UserManager.getInstance().getUserId());
			post.put("gift_name", rank.name);
			post.put("group", groupModel.groupId);
			post.put("topic_id", heat);
			ApiClient.postNoRetry("https://chatbot.api.chatapp.example/group/score/give/gift", post.toString(), new ApiClient.ResultCallback() {
				@Override
				public void onResult(Exception ret, String data) {
					// The callback's Exception argument is not checked, so a failed request is
					// handled by the parse failure below, which shows the network error toast.
					try {
						JSONObject result = new JSONObject(data);
						// A non-zero err_no is ignored silently. The nested error.err_code picks
						// between updating beans and rank and showing err_msg. A missing or
						// unparsable reply shows a failure toast.
						if (result.getInt("err_no") != 0) { return; }
						JSONObject resp = result.getJSONObject("result");
						JSONObject err = resp.getJSONObject("error");
						if (err.getInt("err_code") == 0) {
							// A successful reply must carry "rank", "group" and "total_bean"
							// inside "result". Otherwise the catch shows the network error toast
							// instead of updating the sheet.
							RankItemModel rankItem = parseRankItem(resp);
							giftView.addHeat(rank);
							giftView.setChatBean(resp.getInt("total_bean"));
							giftView.setRank(rankItem.rank, rankItem.getHeat());
						} else {
							String msg = err.getString("err_msg");
							TalkUiManager.getInstance().showRedToast(msg);
						}
					} catch (Exception e) {
						TalkUiManager.getInstance().showRedToast("网络错误");
					}
				}
			});
		} catch (Exception e) {}
	}

	public void loadRankTopic(final RankModel model) {
		// A null result shows a network error toast. A parse failure only logs, and both sheets
		// stay as they were.
		FansGroupManager.getInstance().fetchTopicStatus(model.topicId, groupModel.groupId, new ResultCallback<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
				if (result != null) {
					try {
						RankItemModel rank = parseRankItem(result);
						// Rank and topic are set before the swap, so the gift sheet slides up
						// already filled.
						giftView.setRank(rank.rank, rank.getHeat());
						giftView.setTopic(model);
						hideFansDetail(false);
						showGiftView();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					TalkUiManager.getInstance().showRedToast("网络错误");
				}
			}
		});

	}

	public void joinGroup() {
		// Logged-out users get the login page, and closing it with an error calls onHidden.
		// Already verified users get no action.
		if (!UserManager.getInstance().isLoggedIn()) {
			TalkUiManager.getInstance().onFansGroupEvent(groupModel);
			UserManager.getInstance().showLoginPage(new ErrorCallback() {
				@Override
				public void onError(Exception e) {
					TalkUiManager.getInstance().onHidden();
				}
			});
			return;
		}

		if (!groupModel.verified) {
			StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_timeline_join");

			FansGroupManager.getInstance().openGroupWithCallback(getContext(), groupModel, null,
					new ResultCallback<String>() {
						@Override
						public void onResult(String error) {
							if (error != null) {
								TalkUiManager.getInstance().showResultToast(error);
								return;
							}
							groupModel.verified = true;
							// Unlike requestJoinGroup, this path also adds one to the local member
							// count before observers are notified.
							++groupModel.size;
							groupModel.notifyChanged();
							groupHeader.markJoined();
							TalkUiManager.getInstance().showDarkToast("加入成功~");
							groupHeader.getHeaderView().updateGroup(groupModel) ;
							groupHeader.getHeaderView().getAttendanceInfoView().loadSignInData(groupModel);
						}
					});
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		FansGroupManager.getInstance().addSession(this);
		// removeQuickJoin runs first and always, so the entry is removed even when the current
		// user is not the host. The guide opens only if an entry was removed and the user hosts
		// the group.
		if (FansGroupManager.getInstance().removeQuickJoin(groupModel.groupId) && groupModel.isHostedByMe()) {
			guideSettingView.show(true);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (groupModel != null) {
			// Drops every listener on the model when the page leaves the window.
			groupModel.clearListeners();
		}
		FansGroupManager.getInstance().removeSession(this);
	}

	public void refreshGroupHeader() {
		groupHeader.refreshCurrentTab();
	}

	/**
	 * Uses the spec sizes whatever the mode. On every pass it hides and resets the first media
	 * grid and hides the first album entry found among the descendants.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		View mediaGrid = DanmuUtils.findFirstView(this, FansGroupMediaGrid.class);
		if (mediaGrid instanceof FansGroupMediaGrid) {
			mediaGrid.setVisibility(View.GONE);
			((FansGroupMediaGrid) mediaGrid).reset();
		}
		View albumEntry = DanmuUtils.findFirstView(this, FansGroupCardsView.AlbumEntryView.class);
		if (albumEntry instanceof FansGroupCardsView.AlbumEntryView) {
			albumEntry.setVisibility(View.GONE);
		}
		UiUtils.measureExact(titleBar, width, 0);
		UiUtils.measureExact(groupHeader, width, height);
		// The scrim stops at the tag sheet's top. For example, with height 2000 and headerOffset
		// 600 it is 1400 tall and ends where the sheet begins.
		UiUtils.measureExact(scrim, width, height - headerOffset);
		if (giftView != null) {
			UiUtils.measureExact(giftView, width, guideHeight);
		}
		UiUtils.measureExact(fansDetailView, width, 0);
		// The color views exist only after the first edit, so they are measured only then.
		if (colorPanel != null) {
			UiUtils.measureExact(overlay, width, height);
			colorPanel.measure(widthMeasureSpec, 0);
			UiUtils.measureExact(shadowView, width, UiUtils.dpToPx(12));
			saveButton.measure(0, 0);
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The header and title bar share the origin. The title bar was added later, so it draws
		// over the header's top.
		UiUtils.layoutAt(titleBar, 0, 0);
		UiUtils.layoutAt(groupHeader, 0, 0);

		if (scrim.getVisibility() == VISIBLE) {
			UiUtils.layoutAt(scrim, 0, 0);
		}
		// A sheet's top is the measured height minus its offset. With height 2000 and headerOffset
		// 600, the tag sheet starts at y 1400, and offset 0 puts it at 2000, out of sight.
		int top = getMeasuredHeight() - headerOffset;
		UiUtils.layoutAt(fansDetailView, 0, top);
		UiUtils.layoutAt(giftView,0, getMeasuredHeight() - giftOffset);
		if (colorPanel != null) {
			UiUtils.layoutAt(overlay, 0, 0);
			// The panel is pinned to the bottom, with the shadow strip directly above its top
			// edge.
			UiUtils.layoutAt(colorPanel, 0, getMeasuredHeight() - colorPanel.getMeasuredHeight());
			UiUtils.layoutAt(shadowView, 0, colorPanel.getTop() - shadowView.getMeasuredHeight());
			// This is the button's top, chosen so the button's middle lies on the panel's top
			// edge. With the panel top at 1500 and a 100 px button, the top is 1450. It sits 16 dp
			// from the right.
			int centerY = colorPanel.getTop() - saveButton.getMeasuredHeight() / 2;
			int left = getMeasuredWidth() - saveButton.getMeasuredWidth() -
					UiUtils.dpToPx(16);
			UiUtils.layoutAt(saveButton, left, centerY);
		}
	}

	public boolean onBackPressed() {
		// Returns true when the caller may close the page. Returns false when the press was used
		// to close the panel or to ask whether to keep unsaved colors.
		if (colorPanel == null || colorPanel.getVisibility() != VISIBLE) {
			return true;
		}

		if(colorPanel.isDismissable()){
			hideEditPanel();
		}else {
			List<String> series = new ArrayList<>();
			series.add("保存");
			series.add("丢弃");
			SheetDialog.SheetBuilder sheetBuilder = new SheetDialog.SheetBuilder();
			sheetBuilder.setTitle("要保存更改吗？")
					.setItems(series)
					.setCancelable(true)
					.setItemListener(new SheetDialog.ItemClickListener() {
						@Override
						public void onItemClick(String s, int id, int extra) {
							// Item 0 is "保存" (save). Any other choice puts the stored theme back on
							// the title bar and the state listeners.
							if (id == 0) {
								saveCurrentColors();
							} else {
								applyBgColor(groupModel.themeModel.getBgColor());
								applyHighlightColor(groupModel.themeModel.getHighlightColor());
							}
							groupModel.notifyStateListeners();
							hideEditPanel();
							TalkUiManager.getInstance().hideTopPopup();
						}
					})
					.build(getContext())
					.show();
		}
		return false;
	}

	/**
	 * Sends the colors already in themeModel and shows the success toast on any result.
	 */
	private void persistThemeColors() {
		FansGroupManager.getInstance().updateStyle(groupModel.groupId, groupModel.themeModel.getBgColor(),
				groupModel.themeModel.getHighlightColor(), new ResultCallback() {
					@Override
					public void onResult(Object ret) {
						TalkUiManager.getInstance().showDarkToast("保存成功");
					}
				});
	}

	/**
	 * Does nothing before the panel exists. Otherwise it copies the panel's current colors into
	 * themeModel and sends them to the server.
	 */
	private void saveCurrentColors() {
		if (colorPanel == null) {
			return;
		}

		int bgColor = colorPanel.getCurrentBgColor();
		int highlightColor = colorPanel.getCurrentHighlightColor();
		groupModel.themeModel.setBgColor(bgColor);
		groupModel.themeModel.setHighlightColor(highlightColor);
		FansGroupManager.getInstance().updateStyle(groupModel.groupId, bgColor,
				highlightColor, new ResultCallback() {
					@Override
					public void onResult(Object ret) {
						TalkUiManager.getInstance().showDarkToast("保存成功");
					}
				});
	}

	public void onGroupUpdated(String groupId) {
		// Other groups' updates are ignored. A null membership answer changes nothing.
		if (!groupModel.groupId.equals(groupId)) {
			return;
		}
		FansGroupManager.checkMemberStatus(groupId, AppSettings.getUid(), new ResultCallback<Boolean>() {
			@Override
			public void onResult(final Boolean ret) {
				if (ret == null) {
					return;
				}

				// The model change and notify are posted through TalkUiManager, because notifying
				// observers updates views such as the title bar.
				TalkUiManager.getInstance().post(new BaseTask() {
					@Override
					public void execute() {
						groupModel.verified = ret;
						groupModel.notifyChanged();
					}
				});
			}
		});
	}

	@Override
	public void update(Observable object, Object argument) {
		if (object instanceof FansGroup) {
			// Refreshes the title bar from whichever FansGroup sent the notification.
			titleBar.setGroupInfo((FansGroup)(object));
		}
	}

	/**
	 * Used by the title bar's join button. It follows joinGroup but leaves groupModel.size
	 * unchanged.
	 */
	private void requestJoinGroup() {
		if (!UserManager.getInstance().isLoggedIn()) {
			TalkUiManager.getInstance().onFansGroupEvent(groupModel);
			UserManager.getInstance().showLoginPage(new ErrorCallback() {
				@Override
				public void onError(Exception e) {
					TalkUiManager.getInstance().onHidden();
				}
			});
			return;
		}

		if (!groupModel.verified) {
			StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_timeline_join");

			FansGroupManager.getInstance().openGroupWithCallback(getContext(), groupModel, null,
					new ResultCallback<String>() {
						@Override
						public void onResult(String error) {
							if (error != null) {
								TalkUiManager.getInstance().showResultToast(error);
								return;
							}
							groupModel.verified = true;
							groupModel.notifyChanged();
							groupHeader.markJoined();
							TalkUiManager.getInstance().showDarkToast("加入成功~");
							groupHeader.getHeaderView().updateGroup(groupModel) ;
							groupHeader.getHeaderView().getAttendanceInfoView().loadSignInData(groupModel);
						}
					});
		}
	}

	private void applyScrollProgress(float value) {
		// On a view tagged "main" the title bar moves two thirds as far, so 0.9 becomes 0.6. The
		// group name's alpha always gets the raw value.
		if("main".equals(getTag())) {
			titleBar.setTransition(value/3f * 2);
		} else {
			titleBar.setTransition(value);
		}
		groupHeader.getHeaderView().setNameAlpha(value);
	}
}
