/*
 * Shows a full-screen overlay after a post is published: a dimmed backdrop, a banner, and a bottom
 * sheet where the user picks fan groups to repost a card into or sends it through a row of share
 * channels. The outer view holds the request fields (card, targetId, sourceTag, sourceType,
 * sourceKind, location, anonymous). The nested ContentView reads them when it loads groups and
 * when submit posts the repost. Callers construct the view, optionally call setIsForward and
 * setForwardDoneCallback, then call playEnterAnimation, which attaches it to the TalkUiManager
 * container. dismiss animates everything out and detaches the view 800 ms later. The shared tall
 * flag, set in onSizeChanged, switches the sheet between its full and short heights.
 */
package cn.fenbedex.talkmoment.home.user.ugc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.utils.ColorUtils;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.recommend.RecommendCard;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.home.user.fansgroup.AvatarView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaMyGroupsHorizantalRecyclerView;
import cn.fenbedex.talkmoment.home.user.fansgroup.location.LocationModel;

import java.util.ArrayList;

import org.json.JSONObject;

import unnamed.ConfirmDialog;
import unnamed.ChatbotUrls;
import unnamed.ClickGuard;
import com.bumptech.glide.Glide;
import unnamed.PreferenceStore;
import unnamed.ActionCallbacks;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

/**
 * Children are added as dim backdrop, success banner, then content sheet, so the sheet draws on
 * top and the banner occupies the strip just above it.
 */
public class WaShareToGroupView extends FrameLayout {

    /**
     * Banner placed directly above the sheet; its height is fixed at 128 dp whatever the height
     * spec, and a tap anywhere on it closes the whole overlay through the outer dismiss.
     */
    class SendSuccessView extends FrameLayout {
        private int iconHeight = UiUtils.dpToPx(64);
        private int iconWidth = UiUtils.dpToPx(104);
        private int textMargin = UiUtils.dpToPx(20);

        private ImageView iconView;
        private TextView textView;

        public SendSuccessView(@NonNull Context context) {
            super(context);

            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(R.drawable.send_success);
            addView(iconView);

            textView = new TextView(context);
            textView.setText("—— 发布成功 ——");
            textView.setTextSize(14);
            textView.setTextColor(0xFFFFFFFF);
            textView.setGravity(Gravity.CENTER);
            addView(textView);

            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }

        /**
         * Acts only when passed true: it swaps the text to the try-more prompt and hides the icon,
         * leaving the text alone in the banner; false leaves the view unchanged. The enter
         * animation calls it when the overlay is not in forward mode.
         */
        public void showTryMore(boolean showForward) {
            if (showForward) {
                iconView.setImageResource(R.drawable.publish_forward);
                iconView.setVisibility(GONE);
                textView.setText("—— 试试转到更多圈子 ——");
            }
        }

        /**
         * Same as showTryMore but with the forward wording; setIsForward calls it so the banner
         * shows this text from its first reveal.
         */
        public void showForwardText(boolean showForward) {
            if (showForward) {
                iconView.setImageResource(R.drawable.publish_forward);
                iconView.setVisibility(GONE);
                textView.setText("—— 转到更多圈子 ——");
            }
        }

        /**
         * Ignores the height spec: the icon is measured at exactly 104x64 dp and the text gets the
         * full width and a 20 dp strip.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = UiUtils.dpToPx(128);

            UiUtils.measureExact(iconView, iconWidth, iconHeight);

            UiUtils.measureExact(textView, width, textMargin);


            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int iconTop = UiUtils.dpToPxRounded(24);
            int iconLeft = (getMeasuredWidth() - iconWidth) / 2;
            UiUtils.layoutAt(iconView, iconLeft, iconTop);

            // The icon is centered horizontally 24 dp from the top. The text starts 10 dp below
            // the icon, at 24 + 64 + 10 = 98 dp, and at 20 dp tall ends at 118 dp, inside the 128
            // dp measured height.
            int textTop = iconTop + (iconHeight + UiUtils.dpToPx(10));
            UiUtils.layoutAt(textView, 0, textTop);
        }
    }

    /**
     * Horizontal row of share icons hosted in the sheet's HorizontalScrollView; its measured width
     * grows with the icon count, so the row scrolls when it is wider than the screen.
     */
    class ShareChannelBar extends FrameLayout implements OnClickListener {
        private ImageView qqIcon;

        private ImageView wechatMomentsIcon;
        private ImageView wechatIcon;

        private ImageView weiboIcon;
        private ImageView forwardIcon;

        private ImageView linkIcon;

        private ImageView qqZoneIcon;

        /**
         * Icons in display order. Only icons added here are measured and laid out, so an icon
         * created but not added because its package is missing takes no space.
         */
        private ArrayList<View> channelViews = new ArrayList<>();

        ArrayList<Integer> channelIds = new ArrayList<>();

        public ShareChannelBar(Context context) {
            super(context);
            setBackgroundColor(Color.WHITE);

            // The installed-package list is loaded before the isPackageInstalled checks below,
            // which decide which icons appear.
            ShareManager2.getInstance().loadInstalledPackages();
            ShareManager2.getInstance().initWxApi();

            wechatMomentsIcon = new ImageView(context);
            wechatMomentsIcon.setOnClickListener(this);
            // The Integer tag is the value onClick switches on; a tag must match one of its cases,
            // or a tap only dismisses.
            wechatMomentsIcon.setTag(2);
            wechatMomentsIcon.setImageResource(R.drawable.share_item_wechat_moments);

            wechatIcon = new ImageView(context);
            wechatIcon.setOnClickListener(this);
            wechatIcon.setTag(3);
            wechatIcon.setImageResource(R.drawable.share_item_wechat_contacts);


            // This pair of icons appears only when this package is reported installed. The forward
            // and link icons further down are always added, so the row always holds at least two
            // icons.
            if (ShareManager2.getInstance().isPackageInstalled("com.tencent.mm")) {
                addView(wechatMomentsIcon);
                channelViews.add(wechatMomentsIcon);

                addView(wechatIcon);
                channelViews.add(wechatIcon);
            }

            qqIcon = new ImageView(context);
            qqIcon.setOnClickListener(this);
            qqIcon.setTag(8);
            qqIcon.setImageResource(R.drawable.share_item_qq_contacts);

            qqZoneIcon = new ImageView(context);
            qqZoneIcon.setOnClickListener(this);
            qqZoneIcon.setTag(6);
            qqZoneIcon.setImageResource(R.drawable.share_item_qq_zone1);


            if (ShareManager2.getInstance().isPackageInstalled("com.tencent.mobileqq")) {
                addView(qqIcon);
                channelViews.add(qqIcon);

                addView(qqZoneIcon);
                channelViews.add(qqZoneIcon);
            }

            weiboIcon = new ImageView(context);
            weiboIcon.setOnClickListener(this);
            weiboIcon.setTag(1);
            weiboIcon.setImageResource(R.drawable.share_item_sina_weibo);

            if (ShareManager2.getInstance().isPackageInstalled("com.sina.weibo")) {
                addView(weiboIcon);
                channelViews.add(weiboIcon);
            }

            forwardIcon = new ImageView(context);
            forwardIcon.setOnClickListener(this);
            forwardIcon.setTag(13);
            forwardIcon.setImageResource(R.drawable.share_item_talk_forward);

            addView(forwardIcon);
            channelViews.add(forwardIcon);

            linkIcon = new ImageView(context);
            linkIcon.setOnClickListener(this);
            linkIcon.setTag(11);
            linkIcon.setImageResource(R.drawable.ic_link);
            addView(linkIcon);
            channelViews.add(linkIcon);
        }

        @Override
        public void onClick(View v) {
            // Reads back the Integer tag set in the constructor to pick the share action.
            final int id = (int) v.getTag();
            Logger2.log("mika", "checked change id=" + id);

            switch (id) {
                case 1: {
                    ShareManager2.getInstance().shareCardToWeibo(card);
                    break;
                }
                case 2: {
                    ShareManager2.getInstance().shareCardToWeChatMoments(card);
                    break;
                }
                case 3: {
                    ShareManager2.getInstance().shareCardToWeChat(card);
                    break;
                }
                case 6: {
                    ShareManager2.getInstance().shareCardToQzone(card);
                    break;
                }
                case 8: {
                    ShareManager2.getInstance().shareCardToQq(card);
                    break;
                }
                case 11: {
                    ShareManager2.getInstance().copyCardLink(card);
                    break;
                }
                case 13: {
                    ShareManager2.getInstance().forwardCard(card);
                    break;
                }
                default:
                    break;
            }
            // Runs after every branch, default included, so any tap on the bar closes the overlay
            // once the share call has returned.
            dismiss();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width is 16 dp of leading padding plus one icon width and one gap per icon. For
            // example, at 3x density with only the two always-present icons: 48 + 2 * (108 + 54) =
            // 372 px. Height is fixed at shareBarHeight; the outer constructor sets these size
            // fields before this bar is created.
            int left = UiUtils.dpToPxRounded(16);
            int height = shareBarHeight;

            for (View icon : channelViews) {
                UiUtils.measureSquare(icon, shareItemWidth);
                left += shareItemWidth + shareItemGap;
            }
            setMeasuredDimension(left, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Reuses the left and top parameters as cursors. Icons start 16 dp in and 16 dp down,
            // and each next icon shifts by the previous measured width plus shareItemGap, matching
            // the widths summed in onMeasure.
            left = UiUtils.dpToPxRounded(16);
            top = UiUtils.dpToPxRounded(16);

            for (View icon : channelViews) {
                UiUtils.layoutAt(icon, left, top);
                left += icon.getMeasuredWidth() + shareItemGap;
            }
        }
    }

    /**
     * Bottom sheet stacking a search/selection bar with a send button, a recommended-groups list,
     * a joined-groups list, a divider and the share channel row. selectedGroups decides what
     * submit sends, and each FansGroup's flagged field mirrors membership so list cells render as
     * checked.
     */
    class ContentView extends ViewGroup {

        private FansGroupSearchBar selectedBar;

        private WaMyGroupsHorizantalRecyclerView recommendList;
        private WaMyGroupsHorizantalRecyclerView joinedList;
        private View divider;
        private HorizontalScrollView scrollView;
        private ShareChannelBar channelBar;
        private TextView recommendTitle;
        private ImageView sendButton;
        /**
         * allGroups holds the unfiltered recommended list, random entry first, which an empty
         * search restores. selectedGroups keeps selection order, and ShareGroupItem taps refuse to
         * grow it beyond five.
         */
        private ArrayList<FansGroup> allGroups = new ArrayList<>();
        private ArrayList<FansGroup> selectedGroups = new ArrayList<>();

        private TextView emptyText;

        public ContentView(Context context) {
            super(context);

            setClickable(true);

            int radius = UiUtils.dpToPxRounded(6);
            UiUtils.setRoundedBackgroundCorners(this, Color.WHITE, radius, true, true, false, false);

            // The first callback receives the search text typed into the bar. The second receives
            // a group whose avatar was removed from the bar: that group is dropped from
            // selectedGroups, its flag is cleared, clearCallback is called on it, and the send
            // button is re-evaluated.
            selectedBar = new FansGroupSearchBar(getContext(), new ArgErrorCallback<String>() {
                @Override
                public void onError(Exception e, String msg) {
                    searchGroups(msg);
                }
            }, new ArgErrorCallback<FansGroup>() {
                @Override
                public void onError(Exception e, FansGroup group) {
                    selectedGroups.remove(group);
                    group.flagged = false;
                    group.clearCallback();
                    refreshSendButton();
                }
            });

            addView(selectedBar);

            int padding = UiUtils.dpToPx(4);

            sendButton = new ImageView(getContext());
            sendButton.setImageResource(R.drawable.ugc_send_off);
            sendButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounces repeated taps so one burst of clicks does not start two posts.
                    if (ClickGuard.isFastClick()) {
                        return;
                    }
                    submit();
                }
            });
            // Starts disabled; refreshSendButton enables it once at least one group is selected.
            sendButton.setEnabled(false);
            sendButton.setPadding(padding, padding, padding, padding);
            addView(sendButton);

            // Both lists use ShareGroupItem cells, so a tap in either list edits the same
            // selectedGroups.
            recommendList = new WaMyGroupsHorizantalRecyclerView(getContext(), UiUtils.dpToPxRounded(4)) {
                @Override
                public WaBaseRecycleItem getItemView() {
                    return new ShareGroupItem(getContext());
                }
            };
            recommendList.setRecycleViewHeight(UiUtils.dpToPxRounded(124));
            addView(recommendList);

            emptyText = new TextView(getContext());
            emptyText.setText("没有找到圈子");
            emptyText.setTextColor(0xFFA6A6A6);
            emptyText.setTextSize(15);
            emptyText.setGravity(Gravity.CENTER);
            // Hidden until a search returns zero results; onMeasure and onLayout size and place it
            // exactly over recommendList.
            emptyText.setVisibility(GONE);
            addView(emptyText);

            recommendTitle = new TextView(getContext());
            recommendTitle.setText("推荐的圈子");
            recommendTitle.setTextSize(12);
            recommendTitle.setTextColor(0xFF117BFD);
            // Hidden until the joined-groups callback in loadGroups has filled joinedList.
            recommendTitle.setVisibility(GONE);
            addView(recommendTitle);

            joinedList = new WaMyGroupsHorizantalRecyclerView(getContext(), UiUtils.dpToPxRounded(4)) {
                @Override
                public WaBaseRecycleItem getItemView() {
                    return new ShareGroupItem(getContext());
                }
            };
            joinedList.setRecycleViewHeight(UiUtils.dpToPxRounded(124));
            addView(joinedList);

            divider = new View(getContext());
            divider.setBackgroundColor(0xFFF1F3F5);
            addView(divider);

            scrollView = new HorizontalScrollView(getContext());
            scrollView.setHorizontalScrollBarEnabled(false);
            addView(scrollView);

            channelBar = new ShareChannelBar(getContext());
            scrollView.addView(channelBar);

            // Loads in the constructor, so targetId and card on the outer view must already be
            // set; the outer constructor assigns them before creating this view.
            loadGroups();
        }

        /**
         * Maps the selection count to the button state: a non-empty selection enables it, an empty
         * one disables it. It is called after each change to selectedGroups.
         */
        private void refreshSendButton() {
            if (selectedGroups.size() > 0) {
                setSendEnabled(true);
            } else {
                setSendEnabled(false);
            }
        }

        /**
         * Changes the icon and the enabled state together, so the drawable matches whether taps
         * reach submit.
         */
        private void setSendEnabled(boolean enabled) {
            if (enabled) {
                sendButton.setImageResource(R.drawable.ugc_send_on);
                sendButton.setEnabled(true);

            } else {
                sendButton.setImageResource(R.drawable.ugc_send_off);
                sendButton.setEnabled(false);
            }
        }

        /**
         * key must be non-null. An empty key restores allGroups locally without a request. Any
         * other key queries FansGroupManager asynchronously and replaces recommendList's contents
         * when the result arrives.
         */
        public void searchGroups(String key) {
            final WaRecycleAdapter adapter = recommendList.mRecycleView.getAdapter();

            if (key.equals("")) {
                adapter.clear();
                // Before loadGroups has delivered, allGroups is still the initial empty list, so
                // this shows an empty list.
                adapter.addAll(allGroups);
                recommendList.mRecycleView.scrollToPosition(0);
                emptyText.setVisibility(GONE);
            } else {
                FansGroupManager.searchGroups(key, new ResultCallback<ArrayList<FansGroup>>() {
                    @Override
                    public void onResult(ArrayList<FansGroup> result) {
                        // A null result leaves the current list and the empty-text state
                        // untouched.
                        if (result == null) return;

                        // Results are matched to the current selection by groupId, so a selected
                        // group comes back checked even when the search returns a different
                        // FansGroup instance for it.
                        for (FansGroup group : result) {
                            if (isSelected(group)) {
                                group.flagged = true;
                            }
                        }

                        adapter.clear();
                        adapter.addAll(result);
                        recommendList.mRecycleView.scrollToPosition(0);

                        if (result.size() == 0) {
                            emptyText.setVisibility(VISIBLE);
                        } else {
                            emptyText.setVisibility(GONE);
                        }
                    }
                });
            }
        }

        /**
         * Compares by groupId rather than object identity, with a linear scan over the small
         * selectedGroups list.
         */
        private boolean isSelected(FansGroup group) {
            for (FansGroup c : selectedGroups) {
                if (c.groupId.equals(group.groupId)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * With no group selected, it closes the overlay and resumes the WeChatShareManager without
         * posting. Otherwise it posts the card to every selected group id in one postMultiLego
         * call, and the progress indicator stays up until the callback runs. The Activity casts
         * require this view to be created with an Activity context.
         */
        private void submit() {
            if (selectedGroups.isEmpty()) {
                WeChatShareManager wm = WeChatShareManager.getInstance((Activity) getContext());
                TalkUiManager.getInstance().dismissCurrent();
                wm.resume();
                return;
            }

            // Ids keep selection order, and the synthetic random entry contributes the literal id
            // "random".
            final ArrayList<String> groupIds = new ArrayList<>();
            for (FansGroup group : selectedGroups) {
                groupIds.add(group.groupId);
            }

            TalkUiManager.getInstance().showProgress();
            FansGroupManager.getInstance().postMultiLego(sourceTag, groupIds, sourceType, targetId, sourceKind, location, anonymous, new ArgErrorCallback<JSONObject>() {
                @Override
                public void onError(Exception e, JSONObject result) {
                    // The callback resumes the share manager, hides progress, dismisses the
                    // overlay, shows a toast, then reports the count. None of these steps look at
                    // e.
                    WeChatShareManager wm = WeChatShareManager.getInstance((Activity) getContext());
                    wm.resume();
                    TalkUiManager.getInstance().hideProgress();
                    dismiss();
                    TalkUiManager.getInstance().showDarkToast("转帖成功");

                    if (forwardDoneCallback != null) {
                        // Reports groupIds.size(), for example 3 when three groups were selected,
                        // and passes null as the exception argument.
                        forwardDoneCallback.onError(null, groupIds.size());
                    }
                }
            });
        }

        public void loadGroups() {
            Logger2.debug("tomo: get group");
            // Requests both lists keyed by targetId. The first callback receives recommended
            // groups and the second receives the groups the user has joined.
            FansGroupManager.getInstance().fetchRecommendPosts(targetId, new ArgErrorCallback<ArrayList<FansGroup>>() {
                @Override
                public void onError(Exception e, ArrayList<FansGroup> groups) {
                    // 移除当前原卡所属的圈子
                    String ownGroup = null;
                    // The owner's groupId is the fallback, and the card detail's fansGroup id wins
                    // when present. With card null, ownGroup stays null, equals(null) is false for
                    // every group, and nothing is removed.
                    if (card != null && card.owner != null) {
                        ownGroup = card.owner.groupId;
                    }

                    if (card != null && card.detail.fansGroup != null) {
                        ownGroup = card.detail.fansGroup.groupId;
                    }

                    // Removes only the first matching group. The break right after remove ends the
                    // for-each before its iterator advances again, which is what lets remove run
                    // inside this loop.
                    for (FansGroup c : groups) {
                        if (c.groupId.equals(ownGroup)) {
                            groups.remove(c);
                            break;
                        }
                    }

                    // 遍历所有的圈子，自己是圈主的默认选择
                    for (FansGroup c : groups) {
                        // Preselection runs before allGroups and the list are populated, so these
                        // groups show up already flagged and in the bar. This path does not go
                        // through the five-group check in ShareGroupItem.
                        if (FansGroupManager.getInstance().isSelfOwner(c)) {
                            c.flagged = true;
                            selectedGroups.add(c);
                            selectedBar.addAvatar(c);

                            refreshSendButton();
                        }
                    }

                    // allGroups and groups are the same list, so the random entry inserted at index 0
                    // also shows first in the adapter below.
                    allGroups = groups;

                    // Synthetic entry with groupId "random". ShareGroupItem recognises that id to
                    // show a fixed drawable and the one-time explanation dialog, and submit sends
                    // it as an ordinary id.
                    FansGroup randomGroup = new FansGroup();
                    randomGroup.groupId = "random";
                    randomGroup.name = "随机投稿";
                    randomGroup.verified = true;
                    allGroups.add(0, randomGroup);

                    recommendList.mRecycleView.getAdapter().clear();
                    recommendList.mRecycleView.getAdapter().addAll(groups);
                }
            }, new ArgErrorCallback<ArrayList<FansGroup>>() {
                @Override
                public void onError(Exception e, ArrayList<FansGroup> groups) {
                    // The joined list is shown as delivered, without removing the card's own group
                    // or preselecting anything; recommendTitle becomes visible only in this
                    // callback.
                    joinedList.mRecycleView.getAdapter().clear();
                    joinedList.mRecycleView.getAdapter().addAll(groups);
                    recommendTitle.setVisibility(VISIBLE);
                }
            });
        }


        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Height is 392 dp, or 176 dp when the outer tall flag was set by onSizeChanged.
            // Children are measured at their own heights either way, so at the short height the
            // lower children are laid out past this view's bottom edge.
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = UiUtils.dpToPxRounded(392);

            selectedBar.measure(w, 0);
            UiUtils.measureSquare(sendButton, UiUtils.dpToPx(32));

            recommendList.measure(w, 0);
            recommendTitle.measure(0, 0);
            joinedList.measure(w, 0);

            // Gives emptyText the same size as recommendList, so it covers the list exactly when
            // shown.
            UiUtils.measureExact(emptyText, recommendList.getMeasuredWidth(), recommendList.getMeasuredHeight());

            UiUtils.measureExact(divider, w, UiUtils.dpToPxRounded(1));

            // The exact width w bounds the scroll view, while the channel bar inside may measure
            // wider and scroll.
            scrollView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 0);

            if (tall) {
                h = UiUtils.dpToPxRounded(176);
            }

            setMeasuredDimension(w, h);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Vertical stack from the top: the bar, the recommended list, the title 12 dp below
            // it, the joined list starting 4 dp above the title's bottom, then the divider and the
            // channel row. The send button sits 8 dp from the right edge, centered vertically on
            // the bar, and emptyText shares recommendList's top.
            UiUtils.layoutAt(selectedBar, 0, 0);
            UiUtils.layoutAt(sendButton, getMeasuredWidth() - sendButton.getMeasuredWidth() - UiUtils.dpToPxRounded(8), UiUtils.getVerticalCenterOffset(selectedBar, sendButton));
            UiUtils.layoutAt(recommendList, 0, selectedBar.getBottom());
            UiUtils.layoutAt(recommendTitle, UiUtils.dpToPxRounded(12), recommendList.getBottom() + UiUtils.dpToPxRounded(12));
            UiUtils.layoutAt(joinedList, 0, recommendTitle.getBottom() - UiUtils.dpToPxRounded(4));
            UiUtils.layoutAt(emptyText, 0, recommendList.getTop());

            UiUtils.layoutAt(divider, 0, joinedList.getBottom());
            UiUtils.layoutAt(scrollView, 0, divider.getBottom());

        }

        /**
         * One 72x144 dp cell for a FansGroup. A tap toggles the group in selectedGroups and in the
         * search bar, and the colors of the name and check mark follow mModel.flagged.
         */
        class ShareGroupItem extends WaBaseRecycleItem<FansGroup> {
            private final int mWidth = UiUtils.dpToPxRounded(72);
            private final int mHeight = UiUtils.dpToPxRounded(144);

            private AvatarView mAvatar;
            private TextView mName;
            private TextView mJoin;
            private ImageView mCheck;

            private FansGroup mModel;
            private GradientDrawable mJoinOnBg;
            private GradientDrawable mJoinOffBg;

            public ShareGroupItem(@NonNull Context context) {
                super(context);

                mAvatar = new AvatarView(getContext());
                mAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                addView(mAvatar);

                mName = new TextView(getContext());
                mName.setTextSize(13);
                mName.setTextColor(0xFF424242);
                mName.setGravity(Gravity.CENTER_HORIZONTAL);
                mName.setSingleLine();
                mName.setEllipsize(TextUtils.TruncateAt.END);
                addView(mName);

                mJoin = new TextView(getContext());
                mJoin.setText("加入");
                mJoin.setTextSize(12);
                mJoin.setTextColor(0xFFFFFFFF);
                mJoin.setGravity(Gravity.CENTER);

                mJoinOnBg = new GradientDrawable();
                mJoinOnBg.setColor(0xFF001BFD);
                mJoinOnBg.setCornerRadius(UiUtils.dpToPxRounded(4));

                // onModelChanged restyles mJoin's drawable on each bind, but the view stays GONE
                // both here and after each bind.
                mJoin.setBackground(mJoinOnBg);
                mJoin.setVisibility(GONE);
                addView(mJoin);

                int padding = UiUtils.dpToPxRounded(2);
                mCheck = new ImageView(getContext());
                mCheck.setImageResource(R.drawable.publish_select_done_off);
                mCheck.setPadding(padding, padding, padding, padding);
                addView(mCheck);

                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores quick repeat taps and taps after the hosting context is
                        // destroyed.
                        if (ClickGuard.isFastClick()) return;
                        if (ClickGuard.isContextDestroyed(getContext())) return;

                        // Deselect path: gray name and check mark, and removal from both
                        // selectedGroups and the bar.
                        if (mModel.flagged) {
                            mName.setTextColor(0xFF424242);

                            mModel.flagged = false;
                            selectedGroups.remove(mModel);
                            selectedBar.removeAvatar(mModel);
                            mCheck.setColorFilter(0xFFE5E5E5);
                        } else {
                            // The cap check comes before any state change. For example, with five
                            // groups selected, a sixth tap shows the toast and returns without
                            // touching selectedGroups or the send button.
                            if (selectedGroups.size() >= 5) {
                                TalkUiManager.getInstance().showResultToast("一次最多选择5圈子");
                                return;
                            }

                            mName.setTextColor(0xFF117BFD);
                            mModel.flagged = true;
                            selectedGroups.add(mModel);
                            selectedBar.addAvatar(mModel);
                            mCheck.setColorFilter(0xFF117BFD);

                            // The explanation dialog appears only the first time the random entry
                            // is selected. Saving true to randomPrefs suppresses it on later
                            // selections, which still add the entry normally.
                            if ("random".equals(mModel.groupId) && !randomPrefs.getBoolean()) {
                                ConfirmDialog bbdv = new ConfirmDialog(getContext());
                                bbdv.setOkText("确认");
                                bbdv.setOkText("知道了");
                                bbdv.setContenViewPaddingTop(UiUtils.dpToPxRounded(32));
                                // The dialog's action button calls hideFeature on TalkUiManager.
                                bbdv.getActionButton().setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        TalkUiManager.getInstance().hideFeature();
                                    }
                                });
                                bbdv.setRichContent("随机投稿", "把这个帖子<strong><font color='#000000'>匿名随机</font></strong>投稿到一些圈子里，对方PICK了才能看到是谁投递的，所以不用担心别人不喜欢");
                                TalkUiManager.getInstance().showPopup(bbdv, (ActionCallbacks.LifecycleListener) null);

                                randomPrefs.saveValue(true);
                            }
                        }

                        refreshSendButton();
                    }
                });
            }

            /**
             * Called when the cell is bound to a group. It stores the model, installs a callback
             * on the group that repaints this cell from flagged, and sets the check mark, name
             * color, stroke and avatar explicitly on each bind.
             */
            @Override
            protected void onModelChanged(FansGroup group) {
                mModel = group;
                mAvatar.setBorderColor(group.themeModel.getBgColor(), group.themeModel.getHighlightColor());

                // Code that holds the FansGroup can repaint this cell through this callback after
                // changing flagged. The search bar's removal handler calls clearCallback on the
                // group.
                mModel.setCallback(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        if (mModel.flagged) {
                            mName.setTextColor(0xFF117BFD);
                            mCheck.setColorFilter(0xFF117BFD);
                        } else {
                            mName.setTextColor(0xFF424242);
                            mCheck.setColorFilter(0xFFE5E5E5);
                        }
                    }
                });

                // The stroke uses the theme highlight color; a near-white value is replaced with
                // light gray so the outline shows against the white sheet.
                int strokeColor = group.themeModel.getHighlightColor();
                if (ColorUtils.isNearWhite(strokeColor)) {
                    strokeColor = Color.LTGRAY;
                }

                if (group.flagged) {
                    mCheck.setColorFilter(0xFF117BFD);
                    mName.setTextColor(0xFF117BFD);
                } else {
                    mCheck.setColorFilter(0xFFE5E5E5);
                    mName.setTextColor(0xFF424242);
                }

                mJoin.setText("已加入");
                mJoinOnBg.setStroke(UiUtils.dpToPxRounded(1), strokeColor);
                mJoinOnBg.setColor(Color.TRANSPARENT);
                mJoin.setTextColor(strokeColor);
                mJoin.setVisibility(GONE);
                mCheck.setVisibility(VISIBLE);
                // Requests the avatar at 70 dp square with a 35 dp radius, a circle at that size,
                // although the view is measured at 50 dp.
                UiUtils.loadImage(mAvatar, ChatbotUrls.largeImageUrl(group.avatar), UiUtils.dpToPxRounded(70), UiUtils.dpToPxRounded(70), UiUtils.dpToPxRounded(35));

                mName.setText(group.name);

                // For the random entry, a local drawable is loaded through Glide into the same
                // view after the URL request, and the border is hidden.
                if (mModel.groupId.equals("random")) {
                    Glide.with(getContext()).load(R.drawable.ic_drift_bottle).into(mAvatar);
                    mAvatar.setShowBorder(false);
                } else {
                    mAvatar.setShowBorder(true);
                }
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Uses fixed sizes and ignores the parent's specs: avatar 50 dp, name 64 dp wide
                // (72 minus 8), join 56x24 dp, check 24 dp.
                UiUtils.measureSquare(mAvatar, UiUtils.dpToPxRounded(50));
                mName.measure(MeasureSpec.makeMeasureSpec(mWidth - UiUtils.dpToPxRounded(8), MeasureSpec.EXACTLY), 0);
                UiUtils.measureExact(mJoin, mWidth - UiUtils.dpToPxRounded(16), UiUtils.dpToPxRounded(24));
                UiUtils.measureSquare(mCheck, UiUtils.dpToPxRounded(24));

                setMeasuredDimension(mWidth, mHeight);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                // Every child is centered horizontally; for example, the avatar's left edge is (72
                // - 50) / 2 = 11 dp, with its top at 12 dp. Join and check share the spot 4 dp
                // under the name, and of the two only the check is shown.
                UiUtils.layoutAt(mAvatar, (mWidth - mAvatar.getMeasuredWidth()) / 2, UiUtils.dpToPxRounded(12));
                UiUtils.layoutAt(mName, (mWidth - mName.getMeasuredWidth()) / 2, mAvatar.getBottom() + UiUtils.dpToPxRounded(4));
                UiUtils.layoutAt(mJoin, (mWidth - mJoin.getMeasuredWidth()) / 2, mName.getBottom() + UiUtils.dpToPxRounded(4));
                UiUtils.layoutAt(mCheck, (mWidth - mCheck.getMeasuredWidth()) / 2, mName.getBottom() + UiUtils.dpToPxRounded(4));
            }
        }
    }

    public WaShareToGroupView(@NonNull Context context, String sourceTag, RecommendCard card, int sourceType, long targetId,
                              int sourceKind, LocationModel location, boolean anonymous, String forwardName) {
        super(context);

        this.sourceTag = sourceTag;
        this.sourceType = sourceType;
        this.sourceKind = sourceKind;
        this.location = location;
        this.anonymous = anonymous;
        this.card = card;
        this.randomPrefs = new PreferenceStore(context, "sp_random_shared", 3, false);

        // Swallow clicks so they do not reach the views below
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // targetId stays -1 unless the parameter is positive, and a non-null card's cardId
        // overrides both. For example, targetId 0 with a null card leaves -1, which
        // fetchRecommendPosts and postMultiLego then receive.
        if (targetId > 0) {
            this.targetId = targetId;
        }

        if (card != null) {
            this.targetId = card.cardId;
        }

        // ShareChannelBar's measure and layout read these sizes. They are set before ContentView,
        // and with it the bar, is created.
        actionHeight = UiUtils.dpToPx(48);
        shareBarHeight = UiUtils.dpToPx(78);
        shareItemWidth = UiUtils.dpToPx(36);
        shareItemGap = UiUtils.dpToPxRounded(18);

        dimView = new View(getContext());
        dimView.setBackgroundColor(0xC0000000);
        // A tap on the dimmed backdrop closes the overlay.
        dimView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        addView(dimView);

        successView = new SendSuccessView(context);
        // The banner and the sheet start fully transparent, and playEnterAnimation restores alpha
        // 1 just before starting their animations.
        successView.setAlpha(0);
        addView(successView);

        contentView = new ContentView(context);
        contentView.setAlpha(0);
        addView(contentView);
    }

    /**
     * The callback receives the number of groups a submit posted to.
     */
    public void setForwardDoneCallback(ArgErrorCallback<Integer> forwardDoneCallback) {
        this.forwardDoneCallback = forwardDoneCallback;
    }

    /**
     * Must be called after construction because it touches successView. To suppress the try-more
     * switch, it also has to run before the 100 ms task in playEnterAnimation reads forward.
     */
    public void setIsForward(boolean isForward) {
        forward = isForward;
        successView.showForwardText(forward);
    }

    /**
     * Attaches the view first, then fades the dim in over 1000 ms. At 100 ms the banner pops in,
     * scaling from 0.5 to 1 about its center while fading over 200 ms, and the sheet slides up 300
     * dp while fading in over 500 ms. Outside forward mode, the banner fades out at 1100 ms and
     * returns with the try-more text at 1300 ms.
     */
    public void playEnterAnimation() {
        TalkUiManager.getInstance().container.addSysPopup(this);

        AlphaAnimation enterAnim = new AlphaAnimation(0f, 1f);
        enterAnim.setDuration(1000);
        enterAnim.setFillAfter(true);
        dimView.startAnimation(enterAnim);

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.setFillAfter(true);
                animationSet.setDuration(200);
                AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                alphaAnimation.setDuration(200);
                animationSet.addAnimation(alphaAnimation);

                ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(200);
                animationSet.addAnimation(scaleAnimation);

                // The view alpha was set to 0 in the constructor, and an Animation's alpha is
                // multiplied with the view alpha, so without this reset the fade-in would stay
                // invisible.
                successView.setAlpha(1);
                successView.startAnimation(animationSet);

                AnimationSet set = new AnimationSet(true);
                set.setFillAfter(true);
                AlphaAnimation a = new AlphaAnimation(0, 1);
                a.setDuration(500);
                set.addAnimation(a);

                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, UiUtils.dpToPx(300), 0);
                translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                translateAnimation.setDuration(500);
                set.addAnimation(translateAnimation);

                contentView.setAlpha(1);
                contentView.startAnimation(set);

                if (!forward) {
                    TalkUiManager.getInstance().postDelayed(new BaseTask() {
                        @Override
                        public void execute() {
                            AlphaAnimation enterAnim = new AlphaAnimation(1, 0);
                            enterAnim.setDuration(200);
                            enterAnim.setFillAfter(true);
                            successView.startAnimation(enterAnim);

                            TalkUiManager.getInstance().postDelayed(new BaseTask() {
                                @Override
                                public void execute() {
                                    successView.showTryMore(true);

                                    AnimationSet animationSet = new AnimationSet(true);
                                    animationSet.setFillAfter(true);
                                    animationSet.setDuration(200);
                                    AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
                                    alphaAnimation.setDuration(200);
                                    animationSet.addAnimation(alphaAnimation);

                                    ScaleAnimation scaleAnimation = new ScaleAnimation(0.5f, 1f, 0.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f,
                                            Animation.RELATIVE_TO_SELF, 0.5f);
                                    scaleAnimation.setDuration(200);
                                    animationSet.addAnimation(scaleAnimation);

                                    successView.setAlpha(1);
                                    successView.startAnimation(animationSet);
                                }
                            }, 200);
                        }
                    }, 1000);
                }
            }
        }, 100);

    }

    /**
     * Closes the overlay from any trigger. It hides progress and the keyboard, fades the dim over
     * 800 ms and the banner over 200 ms, and slides the sheet 500 dp down with a fade over 300 ms.
     * fillAfter holds each invisible end state until the view is detached at 800 ms, matching the
     * longest animation.
     */
    public void dismiss() {
        TalkUiManager.getInstance().hideProgress();
        TalkUiManager.getInstance().hideKeyboard();

        AlphaAnimation alphaAnimation = new AlphaAnimation(1f, 0f);
        alphaAnimation.setDuration(800);
        alphaAnimation.setFillAfter(true);
        dimView.startAnimation(alphaAnimation);

        AlphaAnimation enterAnim = new AlphaAnimation(1, 0);
        enterAnim.setDuration(200);
        enterAnim.setFillAfter(true);
        successView.startAnimation(enterAnim);

        AnimationSet set = new AnimationSet(true);
        set.setFillAfter(true);
        AlphaAnimation a = new AlphaAnimation(1, 0);
        a.setDuration(300);
        set.addAnimation(a);

        TranslateAnimation an = new TranslateAnimation(0, 0, 0, UiUtils.dpToPx(500));
        an.setInterpolator(new AccelerateDecelerateInterpolator());
        an.setDuration(300);
        set.addAnimation(an);

        contentView.startAnimation(set);

        an = new TranslateAnimation(0, 0, 0, UiUtils.dpToPx(100));
        an.setDuration(100);
        an.setFillAfter(true);

        TalkUiManager.getInstance().postDelayed(new BaseTask() {
            @Override
            public void execute() {
                UiUtils.detachFromParent(WaShareToGroupView.this);
            }
        }, 800);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int diff = oldh - h;
        if (diff > UiUtils.dpToPx(80)) {
            tall = true;
        } else {
            tall = false;
        }

        contentView.requestLayout();
        contentView.measure(contentView.getMeasuredWidth(), contentView.getMeasuredHeight() + 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        UiUtils.measureExact(dimView, w, h);

        UiUtils.measureExact(successView, w, 0);
        contentView.measure(w, 0);

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(dimView, 0, 0);

        // The sheet is bottom-aligned with the banner directly above it. For example, with a
        // height of 2000 px, a 1176 px sheet and a 384 px banner, the banner top is 440 and the
        // sheet top is 824.
        final int successTop = getMeasuredHeight() - contentView.getMeasuredHeight() - successView.getMeasuredHeight();

        UiUtils.layoutAt(successView, 0, successTop);

        final int contentTop = getMeasuredHeight() - contentView.getMeasuredHeight();
        UiUtils.layoutAt(contentView, 0, contentTop);
    }

    private int actionHeight;
    private int shareBarHeight;
    private int shareItemWidth;
    private int shareItemGap;

    /**
     * Stays -1 unless the constructor receives a positive targetId or a non-null card.
     */
    private long targetId = -1;
    private String sourceTag;
    private int sourceType;
    private int sourceKind;
    private LocationModel location;
    private boolean anonymous;
    private RecommendCard card;
    /**
     * Set through setIsForward; when true, the enter animation skips the try-more banner switch.
     */
    private boolean forward = false;
    /**
     * True while the view is more than 80 dp shorter than before its last size change; it selects
     * the sheet's short height.
     */
    private boolean tall = false;
    /**
     * Remembers whether the random-posting dialog has been shown, so it appears once.
     */
    private PreferenceStore randomPrefs;

    private View dimView;
    private SendSuccessView successView;
    private ContentView contentView;

    /**
     * Optional, and only called after a submit that had at least one selected group.
     */
    private ArgErrorCallback<Integer> forwardDoneCallback;
}
