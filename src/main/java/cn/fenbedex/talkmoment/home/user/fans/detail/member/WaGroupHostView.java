/*
 * Shows a group's host section: a title above a grid whose first cell is the host and whose later
 * cells with role 1 are empty admin slots. The grid reports taps through an action listener.
 * Action 0 applies to become host, 1 opens a user's fans-group page, and 2 asks for confirmation
 * before removing an auditor. applyForHost reads groupModel, joined and groupName, and
 * addSelfAsHost reads groupId, so the matching setters must run before a user applies. setMembers
 * and setExaminers each replace the whole grid in a task posted through the UI manager.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail.member;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.home.user.fans.detail.TitleTextView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import cn.fenbedex.talkmoment.widget.ListPopup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import unnamed.Releasable;
import unnamed.UiUtils;
import unnamed.UserManager;

public class WaGroupHostView extends FrameLayout implements Releasable {

    private TitleTextView titleView;
    private WaMemberGridLayout memberGrid;
    private WaRecycleAdapter memberAdapter;
    private String groupName;
    private String groupId;
    /**
     * This listener is called with null after the current user fills a free admin slot.
     */
    private ResultCallback addSelfListener;
    private FansGroup groupModel;
    /**
     * This 16dp gap is used above the title, between the title and the grid, and below the grid.
     */
    private int edgePadding;
    /**
     * This flag gates applyForHost: a user who has not joined is sent to the group instead.
     */
    private boolean joined;

    public WaGroupHostView(@NonNull Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);

        edgePadding = UiUtils.dpToPx(16);
        titleView = new TitleTextView(context);
        titleView.setText("圈主");
        addView(titleView);

        WaMemberActionListener actionListener = new WaMemberActionListener() {
            @Override
            public void onAction(int actionType, Object data) {

                // Actions 0 and 1 cast their data to an int; action 2's uid is captured as final
                // so the popup callback can use it.
                switch (actionType){

                    // 申请成为圈主
                    case 0:
                        applyForHost((int) data);
                        break;

                    // 打开个人主页
                    case 1:
                        int userId = (int) data;
                        ProfileApi.openFansGroup(getContext(), userId);
                        break;

                    // 删除管理员
                    case 2:

                        final int uid = (int) data;

                        // A single-item popup acts as the confirmation, and only selecting index 0
                        // sends the removal request.
                        ListPopup popup = new ListPopup(getContext());
                        popup.setList(new String[]{"确认删除该管理员吗？"});
                        popup.setSelectListener(new ListPopup.OnItemSelectListener() {
                            @Override
                            public void onItemSelected(int index, String title) {
                                switch (index){
                                    case 0:
                                        removeAuditor(groupId, uid);
                                        break;
                                }

                            }
                        });

                        popup.show();
                        break;
                }
            }
        };

        memberGrid = new WaMemberGridLayout(context, actionListener);
        addView(memberGrid);

        memberAdapter = memberGrid.getAdapter();
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

    /**
     * Posts the group id and auditor uid as JSON. A response that parses as an object shows a
     * success toast; any other result is silent. The grid is not updated locally, and a
     * JSONException while building the body is swallowed.
     */
    private void removeAuditor(String gid, int uid){
        JSONObject object = new JSONObject();

        try {
            object.put("group", gid);
            object.put("auditor_uid", uid);

            ApiClient.postNoRetry("https://chatbot.api.app.example/group/auditor/leave",
                    object.toString(), new ApiClient.ResultCallback() {
                        @Override
                        public void onResult(Exception e, String content) {
                            JSONObject object = ClickGuard.parseObject(content);
                            if (object != null){
                                TalkUiManager.getInstance().showDarkToast("删除成功~~");
                            }
                        }
                    });

        } catch (JSONException e) {

        }
    }

    /**
     * Only the first grid cell is checked, so holding an admin slot further along does not count
     * as being host.
     */
    private boolean hasHost() {
        if (memberAdapter.isEmpty()) {
            return false;
        }

        WaMemberData data = (WaMemberData) memberAdapter.get(0);

        return data.userId == AppSettings.getUid();
    }

    /**
     * 向后台申请成为圈主
     */
    private void applyForHost(final int type) {

        if (!joined) {
            TalkUiManager.getInstance().showResultToast("请先加入圈子~");
            FansGroupManager.getInstance().openGroupWithDefaults(getContext(), groupModel);
            return;
        }


        if (hasHost()) {
            TalkUiManager.getInstance().showResultToast("你已经是圈主了~");
            return;
        }

        if (groupModel.size > 1) {
            if (groupModel.rank < 7) {
                TalkUiManager.getInstance().showTextDialog("连续签到7天就可以申请成为圈主了，加油吧");
                return;
            }
        }


        // The result is not checked. Type 2 only shows the admin-application message; any other
        // type also inserts the user into the grid.
        FansGroupManager.takeHolder(groupModel.groupId, new ResultCallback() {
            @Override
            public void onResult(Object result) {
                String msg = "恭喜你成为" + groupName + "圈子的圈主，获得圈子投稿的PICK权限";
                String btn = "知道了";
                if (type == 2) {
                    msg = "已申请成为" + groupName + "圈子的管理员，我们采取积分末位淘汰制，请耐心等待哦～";
                    btn = "耐心等待";
                } else {
                    addSelfAsHost();
                }

                ConfirmDialog dialog = TalkUiManager.getInstance().createActionPopup();
                // For any type other than 2 the user has already been inserted into the grid by
                // this point, so a missing dialog only skips the message.
                if (dialog == null) {
                    return;
                }
                dialog.setContentText(msg)
                        .setOkText(btn)
                        .show();
            }
        });

    }

    /**
     * Builds a cell from the current user's info and puts it in place of the first empty admin
     * slot (role 1), at the same index. A slot at index 0 means there was no host cell, so the new
     * cell is marked host. For example, with [host, slot, slot] the slot at index 1 is replaced
     * and the user becomes an admin, not the host.
     */
    private void addSelfAsHost() {
        WaMemberData admin = new WaMemberData();
        admin.userId = UserManager.getInstance().getUserId();
        admin.avatarUrl = UserManager.getInstance().getAvatarUrl();
        admin.nickName = UserManager.getInstance().getDisplayName();

        WaMemberData tail = null;
        for (Object o : memberAdapter) {
            WaMemberData m = (WaMemberData) o;
            if (m.role == 1) {
                tail = m;
                break;
            }
        }


        // With no free slot the user's cell is appended and the method returns early, so the
        // subscription flag and addSelfListener are not reached on that path.
        if (tail == null) {
            memberAdapter.add(admin);
            return;
        } else {

            int index = memberAdapter.indexOf(tail);
            memberAdapter.remove(tail);

            if (index == 0) {
                admin.isHost = true;
            }

            memberAdapter.add(index, admin);

        }

        FansGroupManager.getInstance().setTagSubscribed(groupId, true);
        if (addSelfListener != null) {
            addSelfListener.onResult(null);
        }
    }

    /**
     * 从列表中移除当前用户
     */
    public void removeSelf() {
        WaMemberData self = null;

        // 遍历 grid
        for (Object a : memberAdapter) {
            WaMemberData m = (WaMemberData) a;
            if (m.userId == AppSettings.getUid()) {
                self = m;
                break;
            }
        }

        if (self != null) {
            memberAdapter.remove(self);
        }
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * A null list leaves the grid untouched. Only userList.get(0) becomes the host cell, and
     * addCount empty slots follow it; for example, any non-empty list with addCount 2 gives [host,
     * slot, slot]. An empty list forces one slot and no host cell, so addSelfAsHost later finds
     * that slot at index 0 and marks the user as host.
     */
    public void setMembers(ArrayList<WaUserInfoModel> userList, int addCount) {
        if (userList == null) {
            return;
        }

        final List members = new ArrayList();
        WaMemberData host;

        // 圈主虚位以待
        if (userList.isEmpty()) {
            addCount = 1;
        } else {
            host = new WaMemberData();

            WaUserInfoModel hModel = userList.get(0);
            host.avatarUrl = hModel.getAvatar();
            host.nickName = hModel.getNickName();
            host.userId = hModel.getUserId();

            host.isHost = true;

            members.add(host);
        }

        // A negative addCount adds no slots because the loop body never runs.
        if (addCount != 0) {
            for (int i = 0; i < addCount; i++) {
                WaMemberData admin = new WaMemberData();
                admin.role = 1;
                members.add(admin);
            }
        }

        // The list is built on the calling thread, and the clear and addAll are posted together as
        // one task on the UI manager.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                memberAdapter.clear();
                memberAdapter.addAll(members);
            }
        });
    }

    /**
     * Replaces the grid with one cell per model, each flagged isHost and none of them empty slots.
     * A null list leaves the grid unchanged, and an empty list clears it.
     */
    public void setExaminers(ArrayList<WaUserInfoModel> models) {

        if (models == null) {
            return;
        }

        final List admins = new ArrayList();

        WaMemberData admin;
        WaUserInfoModel aModel;

        for (int i = 0; i < models.size(); i++) {
            admin = new WaMemberData();
            aModel = models.get(i);
            admin.avatarUrl = aModel.getAvatar();
            admin.nickName = aModel.getNickName();
            admin.userId = aModel.getUserId();

            admin.isHost = true;

            admins.add(admin);
        }

        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                memberAdapter.clear();
                memberAdapter.addAll(admins);
            }
        });

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // The title is measured at its natural size, and the grid gets the parent's width spec
        // with an unspecified height. The total height adds three 16dp gaps: above the title,
        // between the title and the grid, and below the grid.
        titleView.measure(0, 0);
        memberGrid.measure(widthMeasureSpec, 0);

        int height = memberGrid.getMeasuredHeight() + edgePadding * 3 + titleView.getMeasuredHeight();

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = edgePadding;
        UiUtils.layoutAt(titleView, 0, y);
        y += edgePadding + titleView.getMeasuredHeight();

        UiUtils.layoutAt(memberGrid, 0, y);
    }

    public void setJoin(boolean join){
        this.joined = join;
    }

    @Override
    public void release() {
        // Release is passed on to the grid, which owns the member cells.
        memberGrid.release();
    }

    public void setModel(FansGroup model){
        this.groupModel = model;
    }

    public void setOnAddSelfListener(ResultCallback listener){
        this.addSelfListener = listener;
    }
}
