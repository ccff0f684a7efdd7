/*
 * Draws the footer of a combination card: an optional comment list, a row of action buttons (heat,
 * like, comment, share to group) and an optional pick/diss bar for users allowed to audit. bind
 * takes the RecommendCard and its ChatItemModel2 detail out of the GroupCardData. refreshCounts
 * reads every count in the action row back from that detail object. Button clicks either open
 * other views, call the like, membership and forwarding services, or change the detail in place
 * and write it back into the card data and, for topic-flow models, into their stored state. The
 * ListBridge decides who may reply in place or audit, and it receives the events for replies and
 * audit results.
 */
package cn.fenbedex.talkmoment.group;

import unnamed.StringUtils;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.flow.WaTopicFlowModel;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel2;
import cn.fenbedex.talkmoment.chat.list.LikeFavoriteApi;
import cn.fenbedex.talkmoment.danmu.DanmuUtils;
import cn.fenbedex.talkmoment.group.combination.PickDissBar;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaHeatView;
import cn.fenbedex.talkmoment.home.user.ugc.WaShareToGroupView;

import org.json.JSONObject;

import unnamed.ClickGuard;
import unnamed.ImageOverlayView;
import unnamed.ReplyComment;
import unnamed.StatisticsCenter;
import unnamed.UiUtils;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class GroupCombinationView extends ViewGroup {
    /**
     * An icon with an optional count to its right. actionType selects what a click does (0 like, 1
     * comment, 2 share to group, 4 heat) and also sets the icon size.
     */
    class ActionButton extends ViewGroup {
        private int actionType;
        private boolean selected = false;
        private ImageOverlayView iconView;
        private int iconSize;
        private TextView countText;
        /**
         * The last value passed to setCount; the counting path in onActionClick moves it by one
         * per click.
         */
        private long count;
        private int iconMargin;
        private int textPadding;
        /**
         * Upper bound on the button width used by onMeasure, 150dp, whatever width the parent
         * offers.
         */
        private final int maxWidth;
        private int normalIcon;
        private int selectedIcon;

        /**
         * Hiding the count also changes sizing: onMeasure then uses the icon width plus 20dp, and
         * onLayout centers the icon.
         */
        public void setCountVisible(boolean visible) {
            countText.setVisibility(visible ? VISIBLE : GONE);
            postInvalidate();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Each touch event is passed straight to the icon as well as going through normal
            // dispatch, so the icon sees touches anywhere on the button.
            iconView.dispatchTouchEvent(event);
            return super.dispatchTouchEvent(event);
        }

        public ActionButton(Context context, int normalIcon, int selectedIcon, String initialCount, int type) {
            super(context);
            actionType = type;
            maxWidth = UiUtils.dpToPx(150);
            textPadding = UiUtils.dpToPx(4);
            // Heat buttons get 46dp and 18dp as the two icon measurements; every other type passes
            // 20dp for both values.
            if(actionType == 4) {
                iconSize = UiUtils.dpToPx(46);
                iconMargin = UiUtils.dpToPx(18);
            } else {
                iconSize = UiUtils.dpToPx(20);
                iconMargin = iconSize;
            }

            this.normalIcon = normalIcon;
            this.selectedIcon = selectedIcon;


            iconView = new ImageOverlayView(context);
            iconView.setImageResource(this.normalIcon);
            addView(iconView);

            countText = new TextView(context);
            countText.setTextColor(0xff424242);
            countText.setTextSize(14);
            countText.setText(initialCount);
            countText.setGravity(Gravity.CENTER_VERTICAL);
            countText.setPadding(textPadding, 0, 0, 0);
            addView(countText);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionClick();
                }
            });
        }

        /**
         * Handles a click according to actionType. Comment, share and heat clicks always return
         * from their own branch. The counting code at the end therefore runs only for like clicks
         * from logged-in users and for any other type value.
         */
        private void onActionClick() {

            if(actionType == 0) {
                // 点赞
                if(!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                // The request carries the selection state from before this click. The local toggle
                // further down runs straight after this call and does not wait for the result.
                LikeFavoriteApi.getInstance().toggleLike(recommendModel.cardId, selected, new FlaggedResultCallback() {
                    @Override
                    public void onResult(Object data, Object extraInfo) {
                        // The effects below run only if the button reads as selected at the moment
                        // the result arrives.
                        if(!selected) return;
                        // The floating icon is placed at the button's position inside the UI
                        // manager's container, 36dp above it.
                        Point point = DanmuUtils.getLocationInAncestor(TalkUiManager.getInstance().container, ActionButton.this);
                        int sizeChange = (int) data;
                        int extraCount = (int) extraInfo;
                        // A size change of 0 shows the like icon; any other value shows the tinted
                        // one.
                        if(sizeChange == 0) {
                            TalkUiManager.getInstance().showLikeIcon(new ResultCallback() {
                                @Override
                                public void onResult(Object data) {

                                }
                            }, point.x, point.y - UiUtils.dpToPxRounded(36));
                        } else {
                            TalkUiManager.getInstance().showLikeIconTinted(new ResultCallback() {
                                @Override
                                public void onResult(Object data) {

                                }
                            }, point.x, point.y - UiUtils.dpToPxRounded(36));
                        }
                        TalkUiManager.getInstance().notifySizeChanged(sizeChange, extraCount);

                        // A positive size change also shows a task reward for that same amount.
                        if(sizeChange > 0) {
                            TalkUiManager.getInstance().showTaskReward((ResultCallback) null, sizeChange);
                        }
                    }
                });

            } else if(actionType == 1) {
                // 评论
                if(!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                // Members, owners and users who may forward reply in place. A ReplyComment
                // carrying the header's bottom value and this card's data is sent to the bridge as
                // event 15.
                if(listBridge.isMember || listBridge.isOwner || listBridge.canForward) {
                    ReplyComment replyTarget = new ReplyComment();
                    replyTarget.setState(headerView.getBottom());
                    replyTarget.recommend = basicCardData.recommendData;
                    replyTarget.group = basicCardData;
                    replyTarget.replyTo = null;
                    listBridge.dispatchEvent(15, replyTarget);
                    return;
                }


                // Without a subtitle there is no group to check, so the detail view opens
                // directly.
                if(StringUtils.isEmpty(recommendModel.detail.getSubtitle())) {
                    openNotificationDetail();
                    return;
                }
                // Checks membership for the current uid. A null result means the call failed and
                // shows an error toast; false starts joining the group; true opens the detail
                // view.
                FansGroupManager.checkMemberStatus(recommendModel.detail.getSubtitle(), (long) (AppSettings.getUid()), new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean data) {
                        String errorText = null;
                        if(data == null) {
                            errorText = "网络错误，请稍后重试";
                        } else {
                            if(!data) {
                                joinGroup(recommendModel.detail.getSubtitle());
                            } else {
                                openNotificationDetail();
                            }
                        }

                        if(errorText != null) {

                            TalkUiManager.getInstance().showRedToast(errorText);
                        }
                    }
                });
                return;

            } else if(actionType == 2) {
                // 分享到群
                if(recommendModel == null) {
                    TalkUiManager.getInstance().showRedToast("转圈失败，请稍后重试");
                    return;
                }
                WaShareToGroupView shareToGroupView = new WaShareToGroupView(getContext(), recommendModel.message.text, recommendModel, 2, -1L, 1, null, false, null);
                // The Integer passed to onError is added to the interaction count, and the row is
                // then redrawn.
                shareToGroupView.setForwardDoneCallback(new ArgErrorCallback<Integer>() {
                    @Override
                    public void onError(Exception e, Integer errorArg) {
                        groupData.interactionCount += errorArg;
                        statsBar.refreshCounts();
                    }
                });
                shareToGroupView.setIsForward(true);
                shareToGroupView.playEnterAnimation();
                return;
            } else if(actionType == 4) {
                // The heat view is given the detail's start time, its read time plus end time, and
                // its duration.
                WaHeatView heatView = new WaHeatView(getContext(), recommendModel, groupData.getStartTime(), groupData.getReadTime() + groupData.getEndTime(), groupData.getDuration());
                TalkUiManager.getInstance().showView(heatView);
                return;
            }

            // Local toggle. Selecting adds one to count and to interactionCount. Deselecting
            // subtracts one from count, and from interactionCount unless it is already 0. Example:
            // with count 5 and interactionCount 0, a select gives 6 and 1, and the next deselect
            // gives 5 and 0.
            setSelectedState(!selected);
            if(selected) {
                count ++;
                groupData.interactionCount += 1;
            } else {
                count --;
                if(groupData.interactionCount > 0) {
                    groupData.interactionCount -= 1;
                }
            }
            setCount(count);
            // For likes, the selection and the new count are stored in the detail's selected flag
            // and start time, which refreshCounts reads back for the like button.
            if(actionType == 0) {
                groupData.setSelected(selected);
                groupData.setStartTime(count);
            } else if(actionType == 1) {
                groupData.setMuted(selected);
                groupData.setLastActiveTime(count);
            }

            // The updated detail is written back through the recommend model into the card data,
            // so later binds see it.
            groupData.notifyChanged();
            recommendModel.detail = groupData;
            basicCardData.recommendData = recommendModel;
            // Topic-flow models keep the detail in its string form. They are saved only when their
            // database id is not -1, and any exception thrown by the save is ignored.
            if(basicCardData.modelData instanceof WaTopicFlowModel) {
                WaTopicFlowModel model = (WaTopicFlowModel) basicCardData.modelData;
                model.mStateData = groupData.toString();
                if(model.getDbId() != -1) {
                    try {
                        WaTopicFlowModel.update(model);
                    } catch (Exception e){}
                }
            }

            // Redraws all counts from the detail, including the button that was just changed.
            statsBar.refreshCounts();
        }

        /**
         * When the detail view reports a finished comment, the comment list is rebound to the same
         * recommend model and the counts are refreshed.
         */
        private void openNotificationDetail() {
            GroupNotificationDetailView detailView = new GroupNotificationDetailView(getContext(), recommendModel);
            detailView.setCommentDoneCallback(new ErrorCallback() {
                @Override
                public void onError(Exception e) {
                    contentView.setData(recommendModel);
                    statsBar.refreshCounts();
                }
            });
            TalkUiManager.getInstance().showViewWithListener(detailView, null);
        }

        /**
         * Looks the group up by subtitle; a null group ends the attempt without feedback. After
         * opening, a null result counts as success: it shows a toast and, when the parent is a
         * CardContentLayout, hides the join button in that parent's header. Any non-null result
         * shows a failure toast.
         */
        private void joinGroup(String subtitle) {
            // 通过 subtitle 获取 group info
            FansGroupManager.getInstance().fetchGroupInfo(subtitle, new ArgErrorCallback<FansGroup>() {
                @Override
                public void onError(Exception e, FansGroup data) {

                    if(data == null) {
                        return;
                    }

                    FansGroupManager.getInstance().openGroupWithCallbackAndFlag(getContext(), data, new ResultCallback() {
                        @Override
                        public void onResult(Object data) {
                            if(data != null) {
                                TalkUiManager.getInstance().showDarkToast("加入失败");
                            } else {
                                TalkUiManager.getInstance().showDarkToast("加入成功");
                                ViewGroup parentViewGroup = (ViewGroup) GroupCombinationView.this.getParent();
                                if(parentViewGroup instanceof WaGroupStreamCombinationCard.CardContentLayout) {
                                    ((WaGroupStreamCombinationCard.CardContentLayout) parentViewGroup).headerView.joinButton.setVisibility(GONE);
                                }
                            }
                        }
                    },null,false);
                }
            });
        }

        /**
         * Shows the raw number, with no grouping or abbreviation.
         */
        public void setCount(long count) {
            this.count = count;
            String countStr = "" + count;
            countText.setText(countStr);
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width starts at maxWidth, and the height comes from the parent's spec.
            int width = this.maxWidth;
            int height = View.MeasureSpec.getSize(heightMeasureSpec);

            UiUtils.measureExact(iconView, iconSize, iconMargin);
            // The text is first measured with an unspecified width. If it is wider than the room
            // left beside the icon, it is clamped to that room; otherwise the button shrinks to
            // fit it. Example in dp: the limit is 150 - 4 - 20 = 126, so a 30-wide count gives a
            // 54-wide button, and a 200-wide count is clamped to 126 while the button stays 150.
            if(countText.getVisibility() == VISIBLE) {
                int limittedWidth = width - textPadding - iconSize;
                countText.measure(0, heightMeasureSpec);
                if(countText.getMeasuredWidth() > limittedWidth) {
                    UiUtils.measureExact(countText, limittedWidth, height);
                } else {
                    width = countText.getMeasuredWidth() + textPadding + iconSize;
                }
            } else {
                // With the text hidden, the width is the icon width plus 20dp, so a 20dp icon
                // gives a 40dp button.
                width = iconView.getMeasuredWidth() + UiUtils.dpToPxRounded(20);
            }
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The icon is centered vertically in both layouts.
            int iconTop = (getMeasuredHeight() - iconView.getMeasuredHeight()) / 2;
            // With text, the icon sits at the left edge and the text starts after it plus
            // textPadding, aligned to the top. Without text, the icon is centered horizontally.
            if(countText.getVisibility() == VISIBLE) {
                UiUtils.layoutAt(iconView, 0, iconTop);
                int countLeft = 0 + iconView.getMeasuredWidth() + textPadding;
                UiUtils.layoutAt(countText, countLeft, 0);
            } else {
                int iconLeft = (getMeasuredWidth() - iconView.getMeasuredWidth()) / 2;
                UiUtils.layoutAt(iconView, iconLeft, iconTop);
            }
        }

        /**
         * Only swaps the icon; the count and the detail data are not touched.
         */
        public void setSelectedState(boolean selected) {
            this.selected = selected;
            if(selected) {
                iconView.setImageResource(selectedIcon);
            } else {
                iconView.setImageResource(normalIcon);
            }
        }
    }

    /**
     * A row of four ActionButtons: heat at the left, and like, comment and share packed against
     * the right edge.
     */
    public class ActionBar extends ViewGroup {
        public final ActionButton commentButton;
        public final ActionButton likeButton;
        public final ActionButton transferButton;
        private final ActionButton heatButton;
        /**
         * A fixed row height of 28dp, given to every button whatever height the parent offers.
         */
        private int buttonHeight = UiUtils.dpToPx(28);


        public ActionBar(Context context) {
            super(context);

            heatButton = new ActionButton(context, R.drawable.ic_combination_heat, R.drawable.combination_heat, "0", 4);
            addView(heatButton);

            likeButton = new ActionButton(context, R.drawable.like_un_card, R.drawable.like_on_card, "0", 0);
            // Only the heat button shows its count; the other three show an icon alone.
            likeButton.setCountVisible(false);
            addView(likeButton);

            commentButton = new ActionButton(context, R.drawable.card_comment_combination, R.drawable.card_comment_combination, "0", 1);
            commentButton.setCountVisible(false);
            addView(commentButton);

            transferButton = new ActionButton(context, R.drawable.transfer_group_combination, R.drawable.transfer_group_combination, "0", 2);
            transferButton.setCountVisible(false);
            addView(transferButton);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = this.buttonHeight;

            // Each button is offered the full width, and share gets 16dp more.
            // ActionButton.onMeasure uses only the height from its spec and sizes its own width.
            UiUtils.measureExact(heatButton, width, height);
            UiUtils.measureExact(likeButton, width, height);
            UiUtils.measureExact(commentButton, width, height);
            UiUtils.measureExact(transferButton, width + UiUtils.dpToPx(16), height);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.alignVertically(heatButton, this, 0);

            // Buttons are placed from right to left: share 8dp from the right edge when visible,
            // then comment and like, each directly left of the previous one. Example with a 300px
            // row and 40px buttons: share at 252, comment at 212, like at 172. With share hidden,
            // comment ends at the right edge.
            int transferLeft = getMeasuredWidth();
            if(transferButton.getVisibility() == VISIBLE) {
                transferLeft -= (transferButton.getMeasuredWidth() + UiUtils.dpToPxRounded(8));
                UiUtils.alignVertically(transferButton, this, transferLeft);
            }

            int left = transferLeft - commentButton.getMeasuredWidth();
            UiUtils.alignVertically(commentButton, this, left);
            left -= likeButton.getMeasuredWidth();
            UiUtils.alignVertically(likeButton, this, left);
        }

        /**
         * Reads all counts from groupData: heat from getOwnerId, the like count from getStartTime,
         * the like selection from isSelected, and the comment count from getReadTime. The like and
         * comment counts are stored even while their text is hidden.
         */
        public void refreshCounts() {

            long likeCount = groupData.getOwnerId();
            heatButton.setCount(likeCount);
            likeButton.setCount(groupData.getStartTime());
            likeButton.setSelectedState(groupData.isSelected());
            commentButton.setCount(groupData.getReadTime());
        }
    }
    /**
     * The card header passed in; its bottom value is given to each ReplyComment created for
     * in-place replies.
     */
    private View headerView;
    private RecommendCard recommendModel;
    private ListBridge listBridge;
    private PickDissBar actionView;
    private final ActionBar statsBar;
    private final CommentListView contentView;
    private GroupCardData basicCardData;
    /**
     * Set by bind to recommendModel.detail itself, so changes made to it are shared with the card
     * data.
     */
    private ChatItemModel2 groupData;
    private ResultCallback scoreChangeListener;
    private final int rightPadding;
    private final int bottomPadding;
    private final int smallSpacing;
    private final int itemSpacing;
    private final int horizontalPadding;

    public GroupCombinationView(Context context, View headerView) {
        super(context);
        // The content description is set to the class name, and all spacing is fixed in dp here.
        setContentDescription(getClass().getSimpleName());
        setBackgroundColor(Color.WHITE);
        horizontalPadding = UiUtils.dpToPx(16);
        rightPadding = UiUtils.dpToPx(16);
        smallSpacing = UiUtils.dpToPx(6);
        bottomPadding = UiUtils.dpToPx(16);
        itemSpacing = UiUtils.dpToPx(10);

        this.headerView = headerView;
        statsBar = new ActionBar(context);
        addView(statsBar);

        contentView = new CommentListView(context);
        addView(contentView);

        actionView = new PickDissBar(context);
        // The callback receives true for PICK and false for DISS. It logs a matching statistics
        // event, then sends the audit for this card with the group's subtitle and the current user
        // id.
        actionView.setCallback(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean data) {
                String action = data ? "PICK" : "DISS" ;
                if(data) {
                    StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_admin_pick");
                } else  {
                    StatisticsCenter.getInstance().onEvent(getContext(), "fanquan_admin_diss");
                }
                FansGroupManager.getInstance().auditLegoPost(getContext(), groupData.getSubtitle(), recommendModel.cardId, UserManager.getInstance().getUserId(), action, new ResultCallback<String>() {
                    @Override
                    public void onResult(String data) {
                        // A response that does not parse to a JSON object ends here, with no toast
                        // and no event.
                        JSONObject retJson = ClickGuard.parseObject(data);
                        if(retJson == null) {
                            return;
                        }
                        TalkUiManager.getInstance().showDarkToast(action + "成功");
                        // On success the bridge gets event 18 with the card data, then event 20
                        // with the response's points object. That object is null when the key is
                        // missing or not an object.
                        listBridge.dispatchEvent(18, basicCardData);
                        JSONObject point = retJson.optJSONObject("points");
                        listBridge.dispatchEvent(20, point);
                    }
                });
            }
        });
        addView(actionView);

    }

    public void refresh() {
        statsBar.refreshCounts();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int leftPad = horizontalPadding;
        int rightPad = rightPadding;
        int contentWidth = width;
        // The action row is 32dp narrower than the view, matching its 16dp left offset in
        // onLayout.
        int innerWidth = contentWidth - UiUtils.dpToPxRounded(32);
        UiUtils.measureExact(statsBar, innerWidth, 0);
        int height = statsBar.getMeasuredHeight() + smallSpacing;
        if(contentView.getVisibility() == VISIBLE) {
            height += itemSpacing;
            UiUtils.measureExact(contentView, width, 0);
            height += contentView.getMeasuredHeight();
        }

        if(actionView.getVisibility() == VISIBLE) {
            UiUtils.measureExact(actionView, width, 0);
            height += actionView.getMeasuredHeight();
        }

        height += bottomPadding;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // From top to bottom: an 8dp gap, the comment list with 10dp after it, the action row
        // indented 16dp with 6dp after it, then the pick/diss bar at full width.
        int top = 0;
        top = UiUtils.dpToPxRounded(8);
        if(contentView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(contentView, 0, top);
            top += (contentView.getMeasuredHeight() + itemSpacing);
        }

        UiUtils.layoutAt(statsBar, UiUtils.dpToPxRounded(16), top);
        top += (statsBar.getMeasuredHeight() + smallSpacing);

        if(actionView.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(actionView, 0, top);
        }
    }

    /**
     * Must run before refresh, incrementCount or any button click, since they all read the fields
     * set here. data.recommendData and its labels are used without null checks.
     */
    public void bind(GroupCardData data, ListBridge listBridge) {
        this.listBridge = listBridge;
        basicCardData = data;
        recommendModel = data.recommendData;
        groupData = recommendModel.detail;

        // The comment list is reset to hidden and shown only when the recommend model has at least
        // one label, so rebinding to a card without labels hides a list shown before.
        contentView.setVisibility(GONE);
        contentView.setListBridge(listBridge);
        contentView.setBasicCardData(data);
        if(recommendModel.labels.size() > 0) {
            contentView.setVisibility(VISIBLE);
            contentView.setData(recommendModel);
        }
        statsBar.refreshCounts();

        // The pick/diss bar is likewise reset, and shown only when the bridge allows picking.
        actionView.setVisibility(GONE);
        if(this.listBridge.canPick) {
            actionView.setVisibility(VISIBLE);
        }
    }

    public void setmScoreChangeListaner(ResultCallback scoreChangeListaner) {
        this.scoreChangeListener = scoreChangeListaner;
    }

    /**
     * Hides the pick/diss bar until the next bind decides again.
     */
    public void hideActions() {
        actionView.setVisibility(GONE);
    }

    /**
     * Adds one interaction and then redraws the counts from groupData.
     */
    public void incrementCount() {
        groupData.interactionCount += 1;
        statsBar.refreshCounts();
    }

    public void release() {

    }
}
