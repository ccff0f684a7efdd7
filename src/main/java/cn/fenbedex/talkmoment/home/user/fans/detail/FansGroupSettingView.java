/*
 * Builds a vertical settings panel for one fans group. Its rows open the admin, share, invite,
 * member-rank and source screens, or send subscribe, follow, leave-admin and quit requests through
 * FansGroupManager. The constructor creates every row once, with several hidden, and
 * inviteWeixinItem and inviteQqItem exist only when their packages are reported installed.
 * setGroupModel must be called next: it stores the shared groupModel, binds both switches and
 * picks which rows show from the creator, host, auditor, verified and visibility fields. onMeasure
 * and onLayout stack the visible rows top to bottom in one fixed order and must stay in step.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.InviteFriendsView;
import cn.fenbedex.talkmoment.card_feature.talk.private_talk.WaMessageForwardView;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListProvider;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupShareView;
import cn.fenbedex.talkmoment.home.user.fansgroup.WaFansGroupHeaderView;
import cn.fenbedex.talkmoment.lab.chat.WaLabChatModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConfirmDialog;
import unnamed.ActionCallbacks;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.SettingItemView;
import unnamed.SlidePanel;
import unnamed.SwitchSettingItem;
import unnamed.UiUtils;
import unnamed.UserManager;
import unnamed.WeiboShareHelper;

import zmcn.fenbedex.zm.R;

public class FansGroupSettingView extends FrameLayout {

    /**
     * Receives one call after a successful quit-group request, before the current view is
     * dismissed.
     */
    interface QuitListener {
        void onQuit();
    }

    public boolean enabled = true;
    private String subtitle = "";
    /**
     * Set from the constructor and called without a null check on a successful quit, so it must be
     * non-null whenever the quit row can be tapped.
     */
    public QuitListener quitCallback;
    /**
     * Shared mutable group state: handlers here change verified, size, level, hidden, selected and
     * auditors in place, and the admin view and parent detail view are handed the same instance.
     */
    public FansGroup groupModel;
    private SettingItemView superManagerItem;
    private SwitchSettingItem noticeSwitch;
    private SettingItemView groupCardItem;
    private SettingItemView inviteMemberItem;
    private SettingItemView inviteWeixinItem;
    private SettingItemView inviteQqItem;
    private SettingItemView inviteContactItem;
    private SettingItemView memberRankItem;
    private SwitchSettingItem followSwitch;
    private SettingItemView externalSourceItem;
    private SettingItemView removeAdminItem;
    private SettingItemView quitGroupItem;
    /**
     * Only passed on to the admin view opened from superManagerItem.
     */
    private WaFansGroupHeaderView headerView;
    /**
     * Given to the admin view, and also called with null after this view's own leave-admin request
     * succeeds.
     */
    private ResultCallback exitListener;
    /**
     * Run after the admin view is removed, and only when this view's parent is a
     * FansGroupDetailView.
     */
    private BaseTask updateListener;

    public FansGroupSettingView(@NonNull final Context context, QuitListener quitListener) {
        super(context);

        this.quitCallback = quitListener;

        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.super_manager_tool_icon);

        superManagerItem = new SettingItemView(getContext(), "超级管理工具");
        superManagerItem.setAddOn(icon);
        superManagerItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // A tap is dropped when isFastClick reports a repeat, and ignored until
                // setGroupModel has supplied a group.
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                // The admin view gets the same header and auditor-exit listener, so leaving admin
                // there reaches the same callback as removeAdminItem here.
                FansGroupAdminView fansGroupAdminView = new FansGroupAdminView(context, groupModel);
                fansGroupAdminView.setFansGroupHeaderView(headerView);
                fansGroupAdminView.setOnAuditorExitListener(exitListener);
                TalkUiManager.getInstance().showViewWithListener(fansGroupAdminView, new ActionCallbacks.ActionCallback() {
                    @Override
                    public void onViewRemoved() {
                        // getParent here is this settings view's parent; the detail view is given
                        // the possibly changed groupModel to rebind, then updateListener runs.
                        ViewParent viewParent = getParent();
                        if (viewParent != null && viewParent instanceof FansGroupDetailView) {
                            FansGroupDetailView detailView = (FansGroupDetailView) getParent();
                            detailView.setFansGroupModel(groupModel);

                            if (updateListener != null) {
                                updateListener.execute();
                            }
                        }
                    }
                });
            }
        });
        // Hidden until setGroupModel finds the user is host, creator or special user.
        superManagerItem.setVisibility(View.GONE);

        addView(superManagerItem);

        // Added through addItem; its checked state and listener are bound later in setGroupModel.
        noticeSwitch = new SwitchSettingItem(getContext(), "接收新内容通知");
        addItem(noticeSwitch);

        groupCardItem = new SettingItemView(getContext(), "圈子名片");
        groupCardItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                // The prompt does not block: the share view below opens at once, and dedupeTasks
                // for this group runs only from the dialog's OK callback.
                if(WeiboShareHelper.shouldPrompt()) {
                    TalkUiManager.getInstance().showConfirmDialog("是否全部转到微博", null).setOkClickListener(new ErrorCallback() {
                        @Override
                        public void onError(Exception error) {
                            WeiboShareHelper.getInstance().dedupeTasks(groupModel.groupId);
                        }
                    });
                }

                FansGroupShareView view = new FansGroupShareView(getContext());
                view.setFansGroupShareModel(groupModel);
                TalkUiManager.getInstance().showView(view);
            }
        });
        addView(groupCardItem);

        inviteMemberItem = new SettingItemView(getContext(), "邀请成员");
        View inviteIcon = new View(context);
        inviteIcon.setBackgroundResource(R.drawable.setting_invite_inner_contacts);
        inviteMemberItem.setAddOn(inviteIcon);
        inviteMemberItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                // Builds an image_text chat message whose data holds the invite title, the sender
                // line, the avatar URL and a jump to this group by groupId.
                ChatPayload payload = new ChatPayload();
                payload.type = "image_text";

                payload.data = new JSONObject();
                try {
                    ((JSONObject) payload.data).put("title", "邀请你加入「" + groupModel.name + "」");
                    ((JSONObject) payload.data).put("sub_title", UserManager.getInstance().getDisplayName() + "给你推荐了一个圈子");
                    ((JSONObject) payload.data).put("url", groupModel.avatar);
                    ((JSONObject) payload.data).put("jump_type", "group");
                    ((JSONObject) payload.data).put("jump_key", groupModel.groupId);
                } catch (JSONException e) {
                    // On a JSONException the payload keeps whatever keys were already put, and it
                    // is still forwarded.
                    e.printStackTrace();
                }

                // text holds the same JSON in serialized form, so the message carries its data
                // both as an object and as a string.
                payload.text = payload.data.toString();

                // The payload is wrapped in a WaLabChatModel, then a ChatListModel, and handed to
                // the forward view, which gets the title and prefix set below.
                WaMessageForwardView view = new WaMessageForwardView(
                        getContext(),
                        new ChatListModel(new WaLabChatModel(payload))
                );
                view.setTitle("发送邀请");
                view.setDialogPrefix("发送邀请给：");
                TalkUiManager.getInstance().showView(view);
            }
        });
        addView(inviteMemberItem);

        // initWxApi and loadInstalledPackages run before the two isPackageInstalled checks below;
        // whether each invite row exists is decided once, here at construction.
        ShareManager2.getInstance().initWxApi();
        ShareManager2.getInstance().loadInstalledPackages();
        // When the package is not reported, inviteWeixinItem stays null, so onMeasure and onLayout
        // test it for null rather than for visibility.
        if (ShareManager2.getInstance().isPackageInstalled("com.tencent.mm")) {
            inviteWeixinItem = new SettingItemView(getContext(), "邀请微信好友");
            View inviteWeixinIcon = new View(context);
            inviteWeixinIcon.setBackgroundResource(R.drawable.setting_invite_weixin);
            inviteWeixinItem.setAddOn(inviteWeixinIcon);
            inviteWeixinItem.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    if (groupModel == null) return;

                    ShareManager2.getInstance().shareFansGroupToWeChat(groupModel);
                }
            });
            addView(inviteWeixinItem);
        }

        // Same pattern: inviteQqItem is null unless this package is reported installed.
        if (ShareManager2.getInstance().isPackageInstalled("com.tencent.mobileqq")) {
            inviteQqItem = new SettingItemView(getContext(), "邀请QQ好友");
            View inviteQqIcon = new View(context);
            inviteQqIcon.setBackgroundResource(R.drawable.setting_invite_qq);
            inviteQqItem.setAddOn(inviteQqIcon);
            inviteQqItem.getAddOn().setBackgroundResource(R.drawable.setting_invite_qq);
            inviteQqItem.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    if (groupModel == null) return;

                    ShareManager2.getInstance().shareFansGroupToQq(groupModel);
                }
            });
            addView(inviteQqItem);
        }

        inviteContactItem = new SettingItemView(getContext(), "邀请通讯录好友");
        View inviteTelephoneIcon = new View(context);
        inviteTelephoneIcon.setBackgroundResource(R.drawable.setting_invite_qq);
        inviteContactItem.setAddOn(inviteTelephoneIcon);
        inviteContactItem.getAddOn().setBackgroundResource(R.drawable.setting_invite_contact);
        inviteContactItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Unlike the other rows, this one needs no groupModel, so it acts even before
                // setGroupModel.
                if (ClickGuard.isFastClick()) return;

                InviteFriendsView contactResolve = new InviteFriendsView(context);

                TalkUiManager.getInstance().showViewWithListener(
                    contactResolve,
                    new ActionCallbacks.ActionCallback()
                );
            }
        });
        // Added hidden, and this class never makes it visible, so onMeasure and onLayout always
        // skip it.
        inviteContactItem.setVisibility(GONE);
        addView(inviteContactItem);

        memberRankItem = new SettingItemView(getContext(), "成员排行");
        memberRankItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                WaMemberListView waMemberListView = new WaMemberListView(context, "成员排行", groupModel);
                // The list view receives the group and a provider keyed by its groupId.
                waMemberListView.setProvider(new WaMemberListProvider(groupModel.groupId));
                TalkUiManager.getInstance().showViewWithListener(waMemberListView, new ActionCallbacks.ActionCallback());
            }
        });
        addView(memberRankItem);

        // Visibility, checked state and listener are set in setGroupModel, for verified
        // non-creators only.
        followSwitch = new SwitchSettingItem(getContext(), "特别关注");
        followSwitch.setVisibility(GONE);
        addView(followSwitch);

        externalSourceItem = new SettingItemView(getContext(), "外部内容源管理");
        // setGroupModel shows it only for user ids below 10000 or for special users.
        externalSourceItem.setVisibility(GONE);
        externalSourceItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                FanSourceView view = new FanSourceView(getContext(), groupModel);
                TalkUiManager.getInstance().showView(view);
            }
        });
        addView(externalSourceItem);

        removeAdminItem = new SettingItemView(getContext(), "退出管理员");
        removeAdminItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                // The dialog is created with no callback; the action button's listener is set
                // below, so a confirm tap is what sends the request.
                final ConfirmDialog dialog = TalkUiManager.getInstance().showConfirmDialog(
                        "确认退出管理员吗?",
                        (SlidePanel.Callback) null
                );

                dialog.getActionButton().setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onSafeClick(View v) {
                        // The dialog is dismissed right after the request is sent, without waiting
                        // for the result; a null result leaves everything unchanged.
                        FansGroupManager.leaveAuditor(groupModel.groupId, new ResultCallback() {
                            @Override
                            public void onResult(Object s) {
                                if (s != null) {
                                    // On success the local state is brought in line: the row is
                                    // hidden, selected is cleared, the own uid leaves auditors,
                                    // the tag subscription is turned off, and exitListener is told
                                    // with null.
                                    removeAdminItem.setVisibility(GONE);
                                    TalkUiManager.getInstance().showResultToast("退出成功");
                                    groupModel.selected = false;
                                    removeSelfFromAdmins();
                                    FansGroupManager.getInstance().setTagSubscribed(groupModel.groupId, false);

                                    if(exitListener != null) {
                                        exitListener.onResult(null);
                                    }
                                }
                            }
                        });
                        dialog.dismiss();
                    }
                });
            }
        });
        // Hidden at construction; setGroupModel and showRemoveAdmin can show it, and only a
        // successful leave hides it again.
        removeAdminItem.setVisibility(GONE);
        addView(removeAdminItem);

        quitGroupItem = new SettingItemView(getContext(), "退出圈子");
        quitGroupItem.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (ClickGuard.isFastClick()) return;
                if (groupModel == null) return;

                final ConfirmDialog dialog = TalkUiManager.getInstance().showConfirmDialog(
                        "确认退出圈子吗?",
                        (SlidePanel.Callback) null
                );

                dialog.getActionButton().setOnClickListener(new DebouncedClickListener() {

                    @Override
                    public void onSafeClick(View v) {
                        // As with leaving admin, the dialog closes right after sending, and only a
                        // non-null result changes state.
                        FansGroupManager.getInstance().leaveGroup(groupModel.groupId, new ResultCallback() {
                            @Override
                            public void onResult(Object s) {
                                if (s != null) {
                                    TalkUiManager.getInstance().showResultToast("退出成功");
                                    // size drops by one, e.g. 120 becomes 119, so counts read from
                                    // this model fall without a reload.
                                    groupModel.verified = false;
                                    groupModel.size--;
                                    removeSelfFromAdmins();
                                    // quitCallback runs before dismissCurrent closes the top view,
                                    // and notifyChanged runs last, so observers see verified, size
                                    // and auditors already updated.
                                    quitCallback.onQuit();
                                    FansGroupManager.getInstance().setTagSubscribed(groupModel.groupId, false);
                                    TalkUiManager.getInstance().dismissCurrent();
                                    groupModel.notifyChanged();
                                }
                            }
                        });
                        dialog.dismiss();
                    }
                });
            }
        });
        addView(quitGroupItem);
    }

    /**
     * 从管理员列表中移除当前用户
     */
    private void removeSelfFromAdmins() {
        // Copies auditors except entries whose uid equals the current uid; optInt yields 0 for a
        // missing uid, so such entries are kept.
        JSONArray admins = new JSONArray();
        JSONArray oldAdmins = groupModel.auditors;
        // A group with no auditors array is left untouched.
        if (oldAdmins == null) return;

        for (int i = 0; i < oldAdmins.length(); i++) {
            // An entry that is not a JSON object throws, is caught, and is left out of the copy.
            try {
                JSONObject adminJson = oldAdmins.getJSONObject(i);
                if (adminJson.optInt("uid") != AppSettings.getUid()) {
                    admins.put(adminJson);
                }
            } catch (JSONException ignored) {
            }
        }

        // If nothing was left out, the lengths match and the old array stays. Example: auditors
        // [{uid:5},{uid:7}] with current uid 7 gives [{uid:5}], length 1 against 2, so auditors is
        // replaced.
        if (admins.length() == groupModel.auditors.length()) return;
        groupModel.auditors = admins;
    }

    /**
     * Must be called before the rows act, since most click handlers return while groupModel is
     * null. Calling it again replaces the switch listeners and the member-count add-on, but
     * removeAdminItem and externalSourceItem are only ever shown here, never hidden.
     */
    public void setGroupModel(FansGroup editModel) {
        this.groupModel = editModel;

        // Creators do not see the notification switch; nothing here shows it again once hidden.
        if(editModel.isCreator()) {
            noticeSwitch.setVisibility(GONE);
        }

        // level 1 means notifications on; any other level leaves the switch off.
        noticeSwitch.setChecked(groupModel.level == 1);
        noticeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // No request is sent when the switch already matches level, which stops the
                // listener from acting on its own revert. Example: level 0, the user turns it on,
                // 1 != 0, so setSubscribe is sent; on a nonzero result the posted task turns it
                // off, this listener fires with false, 0 == 0, and returns.
                if (groupModel.level == (isChecked ? 1 : 0)) return;

                FansGroupManager.setSubscribe(groupModel.groupId, isChecked, new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer result) {
                        // A nonzero result flips the switch back on a posted task; zero stores the
                        // switch's state as the new level and notifies observers.
                        if (result != 0) {
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    noticeSwitch.setChecked(!noticeSwitch.getSwitch().isChecked());
                                }
                            });
                        } else {
                            groupModel.level = noticeSwitch.getSwitch().isChecked() ? 1 : 0;
                            groupModel.notifyObservers();
                        }
                    }
                });
            }
        });

        /**
         * superManagerItem 仅在超级管理员、创建者或特权用户时显示，其余情况隐藏
         * */
        if (groupModel.isHostedByMe() || groupModel.isCreator() || FansGroupManager.getInstance().isSpecialUser()) {
            superManagerItem.setVisibility(View.VISIBLE);
        } else {
            superManagerItem.setVisibility(View.GONE);
        }

        /**
         *
         * quitGroupItem 如果是认证的成员，同时不是创建者，才显示退出按钮
         * */
        if (groupModel.verified) {
            if(groupModel.isCreator()) {
                quitGroupItem.setVisibility(GONE);
            } else {
                quitGroupItem.setVisibility(View.VISIBLE);
            }
        } else {
            quitGroupItem.setVisibility(View.GONE);
        }

        // Shows the row for an auditor who is neither host nor creator; this check never hides it.
        if (groupModel.hasAuditor(AppSettings.getUid()) && !groupModel.isHostedByMe() && !groupModel.isCreator()) {
            removeAdminItem.setVisibility(View.VISIBLE);
        }

        if (!groupModel.isCreator() && groupModel.verified) {
            followSwitch.setVisibility(View.VISIBLE);
            // Checked follows hidden. The request passes hidden as it stood before the tap, and
            // only a non-null result flips hidden, with the toast text chosen from the old value.
            followSwitch.setChecked(groupModel.hidden);
            followSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FansGroupManager.getInstance().setUserTop(groupModel.hidden, groupModel.groupId, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            if (result == null) return;
                            FansGroupManager.getInstance().setRefreshPending(true);
                            String title = groupModel.hidden ? "取消特别关注成功" : "特别关注成功";
                            groupModel.hidden = !groupModel.hidden;
                            TalkUiManager.getInstance().showDarkToast(title);
                        }
                    });
                }
            });
        }

        // Under a visibility limit, the member-rank row and its count show only when
        // membersVisibility is "PUBLIC" or the user is the creator; with no limit they always
        // show.
        if (groupModel.hasVisibilityLimit()) {
            FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            if(!"PUBLIC".equals(groupModel.membersVisibility) && !groupModel.isCreator()) {
                memberRankItem.setVisibility(GONE);
            } else {
                memberRankItem.setVisibility(VISIBLE);
                TextView rankCount = new TextView(getContext());
                rankCount.setTextColor(0xFFA0A0A0);
                // The add-on is gray text with groupModel.size at its natural size, replacing any
                // earlier add-on on this row.
                rankCount.setText(String.valueOf(groupModel.size));
                rankCount.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams) countParams));
                memberRankItem.setAddOn(rankCount);
                memberRankItem.postInvalidate();
            }

            if("PUBLIC".equals(groupModel.joinedVisibility) || groupModel.isCreator()) {
                TextView rankCount = new TextView(getContext());
                rankCount.setText(String.valueOf(groupModel.count));
                rankCount.setTextColor(0xFFA0A0A0);
                rankCount.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams) countParams));
            }

        } else {
            FrameLayout.LayoutParams countParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            memberRankItem.setVisibility(VISIBLE);
            TextView rankCount = new TextView(getContext());
            rankCount.setTextColor(0xFFA0A0A0);
            rankCount.setText(String.valueOf(groupModel.size));
            rankCount.setLayoutParams(new FrameLayout.LayoutParams((ViewGroup.LayoutParams) countParams));
            memberRankItem.setAddOn(rankCount);
            memberRankItem.postInvalidate();
        }

        // User ids below 10000 and special users see the source row; for others its visibility is
        // left as it was.
        if (AppSettings.getUid() < 10000 || FansGroupManager.getInstance().isSpecialUser()) {
            externalSourceItem.setVisibility(View.VISIBLE);
        }
    }

    public void setFansGroupHeaderView(WaFansGroupHeaderView s) {
        this.headerView = s;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is taken from the spec whatever its mode. Height is the sum of the visible rows
        // below, so any height limit from the parent is not applied.
        int w = MeasureSpec.getSize(widthMeasureSpec);

        int h = 0;

        // When visible, superManagerItem adds an extra 8dp gap under itself, and onLayout adds the
        // same gap.
        if (superManagerItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(superManagerItem, w, 0);
            h += superManagerItem.getMeasuredHeight() + UiUtils.dpToPx(8);
        }

        if (noticeSwitch.getVisibility() == VISIBLE) {
            UiUtils.measureExact(noticeSwitch, w, 0);
            h += noticeSwitch.getMeasuredHeight();
        }

        // groupCardItem is measured and counted whatever its visibility.
        UiUtils.measureExact(groupCardItem, w, 0);
        h += groupCardItem.getMeasuredHeight();

        if (inviteMemberItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(inviteMemberItem, w, 0);
            h += inviteMemberItem.getMeasuredHeight();
        }

        if (inviteWeixinItem != null) {
            UiUtils.measureExact(inviteWeixinItem, w, 0);
            h += inviteWeixinItem.getMeasuredHeight();
        }

        if (inviteQqItem != null) {
            UiUtils.measureExact(inviteQqItem, w, 0);
            h += inviteQqItem.getMeasuredHeight();
        }

        if (inviteContactItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(inviteContactItem, w, 0);
            h += inviteContactItem.getMeasuredHeight();
        }

        if (memberRankItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(memberRankItem, w, 0);
            h += memberRankItem.getMeasuredHeight();
        }

        if (followSwitch.getVisibility() == VISIBLE) {
            UiUtils.measureExact(followSwitch, w, 0);
            h += followSwitch.getMeasuredHeight();
        }

        if (externalSourceItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(externalSourceItem, w, 0);
            h += externalSourceItem.getMeasuredHeight();
        }

        // One 8dp gap always sits above the leave rows, even when both are hidden. Example: with
        // only groupCardItem at 50 and quitGroupItem at 50 visible, h = 50 + dpToPx(8) + 50.
        h += UiUtils.dpToPx(8);

        if (removeAdminItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(removeAdminItem, w, 0);
            h += removeAdminItem.getMeasuredHeight();
        }

        if (quitGroupItem.getVisibility() == VISIBLE) {
            UiUtils.measureExact(quitGroupItem, w, 0);
            h += quitGroupItem.getMeasuredHeight();
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Stacks rows at x 0 in the same order and with the same gaps as onMeasure, using each
        // child's measured height; a row added to one method has to be added to the other.
        int currentTop = 0;

        if (superManagerItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(superManagerItem, 0, currentTop);
            currentTop += superManagerItem.getMeasuredHeight() + UiUtils.dpToPx(8);
        }

        if (noticeSwitch.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(noticeSwitch, 0, currentTop);
            currentTop += noticeSwitch.getMeasuredHeight();
        }

        UiUtils.layoutAt(groupCardItem, 0, currentTop);
        currentTop += groupCardItem.getMeasuredHeight();

        if (inviteMemberItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(inviteMemberItem, 0, currentTop);
            currentTop += inviteMemberItem.getMeasuredHeight();
        }

        if (inviteWeixinItem != null) {
            UiUtils.layoutAt(inviteWeixinItem, 0, currentTop);
            currentTop += inviteWeixinItem.getMeasuredHeight();
        }

        if (inviteQqItem != null) {
            UiUtils.layoutAt(inviteQqItem, 0, currentTop);
            currentTop += inviteQqItem.getMeasuredHeight();
        }

        if (inviteContactItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(inviteContactItem, 0, currentTop);
            currentTop += inviteContactItem.getMeasuredHeight();
        }

        if (memberRankItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(memberRankItem, 0, currentTop);
            currentTop += memberRankItem.getMeasuredHeight();
        }

        if (followSwitch.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(followSwitch, 0, currentTop);
            currentTop += followSwitch.getMeasuredHeight();
        }

        if (externalSourceItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(externalSourceItem, 0, currentTop);
            currentTop += externalSourceItem.getMeasuredHeight();
        }

        // Matches the fixed 8dp gap added in onMeasure.
        currentTop += UiUtils.dpToPx(8);

        if (removeAdminItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(removeAdminItem, 0, currentTop);
            currentTop += removeAdminItem.getMeasuredHeight();
        }

        // Last row, so currentTop is not advanced after it.
        if (quitGroupItem.getVisibility() == VISIBLE) {
            UiUtils.layoutAt(quitGroupItem, 0, currentTop);
        }
    }

    /**
     * Adds a row with no bottom margin.
     */
    public void addItem(View v) {
        addItemWithSpacing(v, false);
    }

    /**
     * Rows get MATCH_PARENT width and 0 height params; grouped adds an 8dp bottomMargin, but
     * onMeasure and onLayout place rows by measured height alone and do not read margins.
     */
    public void addItemWithSpacing(View v, boolean grouped) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 0);
        if (grouped) {
            params.bottomMargin = UiUtils.dpToPx(8);
        }

        addView(v, params);
    }

    public void setOnAuditorExitListener(ResultCallback listener) {
        this.exitListener = listener;
    }

    /**
     * Lets a caller show the leave-admin row directly, whatever setGroupModel decided.
     */
    public void showRemoveAdmin() {
        removeAdminItem.setVisibility(View.VISIBLE);
    }

    /**
     * The task runs each time the admin view opened from superManagerItem is removed while this
     * view sits in a FansGroupDetailView.
     */
    public void setUpdateListener(BaseTask listener) {
        this.updateListener = listener;
    }
}
