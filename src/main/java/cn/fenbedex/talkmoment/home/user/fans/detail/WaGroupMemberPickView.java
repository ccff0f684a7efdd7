/*
 * Shows a full-screen picker for adding members to a group (mode 0) or removing them (mode 1),
 * with a title bar above a contacts pick list. The constructor fills the bar and list from the
 * mode: the current user's friend pages plus user search for adding, and the group's member list
 * plus member search for removing. Tapping the bar's action runs submitTask, which reads the
 * picked contacts and, for removal, first asks for confirmation. submitMembers then posts the ids
 * and, on success, hands the same list to the callback. The picker's check count feeds back into
 * the action label.
 */
package cn.fenbedex.talkmoment.home.user.fans.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.group.UserSearchDataSource;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.MemberSearchLoader;
import cn.fenbedex.talkmoment.home.user.fans.detail.member.WaMemberListProvider;
import cn.fenbedex.talkmoment.home.user.profile.friend.FriendEntry;
import cn.fenbedex.talkmoment.home.user.profile.friend.FriendPageLoader;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.StateConfig;
import unnamed.StringUtils;
import unnamed.UiUtils;

public class WaGroupMemberPickView extends FrameLayout {
    private TitleBar2 mActionBar; //顶部标题栏
    private WaContactsPickView mPickView;
    private final int mMode;
    /**
     * Runs when the title bar action is tapped. The picked list is read once here, so a removal
     * confirmed later in the dialog submits the selection as it stood at the tap.
     */
    private final BaseTask submitTask = new BaseTask() {
        @Override
        public void execute() {
            final List<WaUserInfoModel> pickedContacts = mPickView.getPickedContacts();
            if (mMode == 0) {//邀请成员
                if (pickedContacts.isEmpty()) {
                    TalkUiManager.getInstance().showResultToast("请先选择要添加的成员");
                    return;
                }
                String url = "https://api.service.example/group/members/add";
                submitMembers(pickedContacts, url);
            } else if (mMode == 1) {
                if (pickedContacts.isEmpty()) {
                    TalkUiManager.getInstance().showResultToast("请先选择要删除的成员");
                    return;
                }
                // Removal is only sent after the user confirms. The dialog reports both buttons
                // through ErrorCallback.onError, which here acts as a plain click callback and
                // ignores its argument; cancel only dismisses, so nothing is posted.
                final ConfirmDialog dialog = new ConfirmDialog(getContext());
                dialog.setContentText("确定要移除吗？");
                dialog.setCancelVisible(true);
                dialog.setOkVisible(true);
                dialog.setCancelClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        dialog.dismiss();
                    }
                });
                dialog.setOkClickListener(new ErrorCallback() {
                    @Override
                    public void onError(Exception e) {
                        String url = "https://api.service.example/group/members/remove";
                        submitMembers(pickedContacts, url);
                        dialog.dismiss();
                    }
                });
                dialog.setCancelText("取消");
                dialog.setOkText("确定");
                TalkUiManager.getInstance().showViewWithListener(dialog, null);
            }
        }

    };
    /**
     * Receives the submitted list only after the server reports success.
     */
    private final ResultCallback<List<WaUserInfoModel>> mCallback;
    private String mGroupId;

    public WaGroupMemberPickView(@NonNull Context context, final int mode,String groupId,
                                 final ResultCallback<List<WaUserInfoModel>> callback) {
        super(context);
        setBackgroundColor(0xffeff1f4);
        mMode = mode;
        mCallback = callback;
        mGroupId = groupId;

        mActionBar = new TitleBar2(getContext());
        mActionBar.setAction(submitTask);
        addView(mActionBar);

        // Items that are WaUserInfoModel pass through and FriendEntry items are unwrapped to their
        // userInfo. Anything else is cast directly, so null gives null and other types throw
        // ClassCastException.
        mPickView = new WaContactsPickView(getContext()) {
            @Override
            protected WaUserInfoModel toUserInfo(Object data) {
                if (data instanceof WaUserInfoModel) {
                    return (WaUserInfoModel) data;
                }
                if (data instanceof FriendEntry) {
                    return ((FriendEntry) data).userInfo;
                }
                return (WaUserInfoModel) data;
            }
        };

        if (mode == 0) {
            mActionBar.setActionText("添加");
            mActionBar.setTitle("邀请成员");
            mPickView.setSearchHint("搜索用户");
            new StateConfig().setMessage("空空如也~");
            mPickView.setProvider(new FriendPageLoader(AppSettings.getUid()));
            mPickView.setSearchProvider(new UserSearchDataSource());
            addView(mPickView);

        } else if (mode == 1) {
            mActionBar.setActionText("移除");
            mActionBar.setTitle("移除成员");
            mPickView.setSearchHint("搜索圈子内成员");
            mPickView.setProvider(new WaMemberListProvider(groupId));
            mPickView.setSearchProvider(new MemberSearchLoader(groupId));
            addView(mPickView);
        }

        // Keeps the action label in step with the selection: e.g. three picked in mode 0 gives
        // 添加（3）, and zero restores the bare label. Any mode other than 0 gets the removal label
        // here.
        mPickView.setOnCheckCountChangedListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                String actionText = "";
                if (mMode == 0) {
                    actionText = "添加";
                } else {
                    actionText = "移除";
                }
                if (result == 0) {
                    mActionBar.setActionText(actionText);
                } else {
                    mActionBar.setActionText(actionText + "（" + result + "）");
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar is measured with a height spec of 0, which is UNSPECIFIED, so it takes its
        // own height. The list then gets exactly what is left, e.g. 1920 − 144 = 1776 px.
        mActionBar.measure(widthMeasureSpec, 0);
        mPickView.measure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(h - mActionBar.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The title bar goes at the top and the list starts at the bar's bottom edge, matching the
        // height split made in onMeasure.
        UiUtils.layoutAt(mActionBar, 0, 0);
        UiUtils.layoutAt(mPickView, 0, mActionBar.getBottom());

    }

    /**
     * Posts {group, members: [user ids], uid} to the given url without retry. A failed request, a
     * null response or a non-zero err_no only closes the current view through dismissCurrent; for
     * a non-zero err_no, err_msg is also shown in a red toast when present. A missing err_no
     * counts as 0, meaning success. On success the callback gets the picked list and the view is
     * dismissed. A response that is not JSON only prints the stack trace.
     */
    private void submitMembers(final List<WaUserInfoModel> pickedContacts, final String url) {
        JSONObject json = new JSONObject();
        try {
            json.put("group", mGroupId);
            JSONArray array = new JSONArray();
            for (WaUserInfoModel info : pickedContacts) {
                array.put(info.getUserId());
            }
            json.put("members", array);
            json.put("uid", AppSettings.getUid());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.postNoRetry(url, json.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String response) {
                if (e != null || response == null) {
                    TalkUiManager.getInstance().dismissCurrent();
                    return;
                }
                JSONObject object;
                try {
                    object = new JSONObject(response);
                    int code = object.optInt("err_no", 0);
                    if (code != 0) {
                        String err_msg = object.optString("err_msg");
                        if (!StringUtils.isEmpty(err_msg)) {
                            TalkUiManager.getInstance().showRedToast(err_msg);
                        }
                        TalkUiManager.getInstance().dismissCurrent();
                        return;
                    }
                    // The success toast is chosen by comparing the url string, so only the remove
                    // endpoint shows it.
                    if ("https://api.service.example/group/members/remove".equals(url)) {
                        TalkUiManager.getInstance().showDarkToast("移除成功");
                    }
                    mCallback.onResult(pickedContacts);
                    TalkUiManager.getInstance().dismissCurrent();


                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }
}
