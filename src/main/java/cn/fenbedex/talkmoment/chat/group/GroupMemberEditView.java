/*
 * Gives a screen where the user picks chat-room members to add or remove, then sends the choice to
 * the server. In mode 1 the picker is fed by CandidateMemberLoader and
 * CandidateMemberSearchDataSource. In mode -1 it is fed a list of the room's current members. The
 * title-bar action runs confirmAction, which checks the pick against count limits and then calls
 * submitMembers with the add or remove endpoint. onResult receives the picked models only when the
 * server reports no error. Server errors and network failures show a toast and close the current
 * view.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.StateConfig;
import unnamed.StringUtils;
import unnamed.UiUtils;

public class GroupMemberEditView extends FrameLayout {

    private TitleBar2 actionBar;
    private WaContactsPickView contactsPicker;

    // 1 adds members, -1 removes members
    private final int mode;
    /**
     * Supplies the room id sent to the server and the member list and capacity that the limit
     * checks use.
     */
    private GroupInfo group;
    /**
     * Called with exactly the submitted models, and only on a response whose err_no is absent or
     * zero.
     */
    private final ResultCallback<List<WaUserInfoModel>> onResult;


    /**
     * Worked example for adding: with 8 members and capacity 10, picking 2 gives 8 + 1 + 2 = 11 >
     * 10, so the pick is refused and the toast shows 10 - 8 - 1 = 1. For removing with 3 members,
     * picking 2 gives 3 + 1 - 2 = 2 and passes, while picking 3 gives 1 < 2 and is refused. Any
     * other mode value does nothing.
     */
    private final BaseTask confirmAction = new BaseTask() {
        @Override
        public void execute() {
            List<WaUserInfoModel> pickedContacts = contactsPicker.getPickedContacts();

            if (mode == 1) {
                if (pickedContacts.isEmpty()) {
                    TalkUiManager.getInstance().showResultToast("请先选择要添加的成员");
                    return;
                }

                if (group.getMembers().size() + 1 + pickedContacts.size() > group.getCapacity()) {
                    TalkUiManager.getInstance().showResultToast("还能邀请成员数不得超过" + (group.getCapacity() - group.getMembers().size() - 1) + "个");
                    return;
                }

                submitMembers(pickedContacts, "https://chatbot.api.talkmoment.com/arena/room/expert/members/add");

            } else if (mode == -1) {
                if (pickedContacts.isEmpty()) {
                    TalkUiManager.getInstance().showResultToast("请先选择要删除的成员");
                    return;
                }

                if (group.getMembers().size() + 1 - pickedContacts.size() < 2) {
                    TalkUiManager.getInstance().showRedToast("至少保留一位聊天室成员");
                    return;
                }
                submitMembers(pickedContacts, "https://chatbot.api.talkmoment.com/arena/room/expert/members/remove");
            }
        }
    };

    public GroupMemberEditView(@NonNull Context context, int mode, GroupInfo info, ResultCallback<List<WaUserInfoModel>> onResult) {
        super(context);
        setBackgroundColor(0xffEFF1F4);

        this.mode = mode;
        this.group = info;
        this.onResult = onResult;

        actionBar = new TitleBar2(getContext());
        actionBar.setActionText("完成");
        // Field initializers run before this constructor body, so confirmAction is already set
        // when it is handed to the bar.
        actionBar.setAction(confirmAction);
        addView(actionBar);

        contactsPicker = new WaContactsPickView(getContext());

        if (mode == 1) {
            actionBar.setTitle("添加成员");
            contactsPicker.setSearchHint("搜索圈子内成员");
            StateConfig emptyViewConfig = new StateConfig();
            emptyViewConfig.setMessage("空空如也~");

            // Both the browse loader and the search source are scoped by the same group and room
            // id.
            contactsPicker.setProvider(new CandidateMemberLoader(this.group.getGroup(), this.group.getRoomId()));
            contactsPicker.setSearchProvider(new CandidateMemberSearchDataSource(this.group.getGroup(), this.group.getRoomId()));
            addView(contactsPicker);
        } else if (mode == -1) {
            actionBar.setTitle("删除成员");
            contactsPicker.setSearchHint("搜索成员");
            // Uses a new list, so the picker does not hold the group's own member list object.
            List<WaUserInfoModel> members = new ArrayList<>();
            members.addAll(this.group.getMembers());
            contactsPicker.setData(members);
            addView(contactsPicker);
        }

        // Keeps the action label in step with the selection: zero shows the bare label, and for
        // example 3 shows the label followed by the count 3 in parentheses.
        contactsPicker.setOnCheckCountChangedListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer count) {
                if (count == 0) {
                    actionBar.setActionText("完成");
                } else {
                    actionBar.setActionText("完成（" + count + "）");
                }
            }
        });


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A spec of 0 is UNSPECIFIED, so the bar picks its own height. The picker then gets
        // exactly the height that is left.
        actionBar.measure(widthMeasureSpec, 0);
        contactsPicker.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height - actionBar.getMeasuredHeight(), MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(actionBar, 0, 0);
        // The picker sits directly under the bar. This depends on the bar being laid out first, so
        // that getBottom is current.
        UiUtils.layoutAt(contactsPicker, 0, actionBar.getBottom());
    }


    /**
     * The request body is {"room": roomId, "members": [userId, ...]}. A JSONException while
     * building it is only logged, and the request is still sent.
     */
    private void submitMembers(final List<WaUserInfoModel> models, String url) {
        JSONObject args = new JSONObject();
        try {
            args.put("room", group.getRoomId());
            JSONArray members = new JSONArray();
            for (WaUserInfoModel userInfoModel : models) {
                members.put(userInfoModel.getUserId());
            }
            args.put("members", members);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.postNoRetry(url, args.toString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String body) {
                if (error == null && body != null) {
                    try {
                        JSONObject root = new JSONObject(body);
                        // err_no defaults to 0 when absent, so a body without it counts as
                        // success. On a non-zero value the server's err_msg is shown if present,
                        // and the view closes without calling onResult.
                        if (root.optInt("err_no", 0) != 0) {
                            String errMsg = root.optString("err_msg");
                            if (!StringUtils.isEmpty(errMsg)) {
                                TalkUiManager.getInstance().showRedToast(errMsg);
                            }

                            TalkUiManager.getInstance().dismissCurrent();
                            return;
                        }

                        onResult.onResult(models);
                        TalkUiManager.getInstance().dismissCurrent();
                    } catch (JSONException e) {
                        // Malformed JSON is only logged: onResult is not called and the view stays
                        // open.
                        e.printStackTrace();
                    }
                } else {
                    TalkUiManager.getInstance().showRedToast("网络请求失败，请稍后重试");
                    TalkUiManager.getInstance().dismissCurrent();
                }
            }
        });
    }


}
