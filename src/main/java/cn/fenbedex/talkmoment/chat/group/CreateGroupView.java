/*
 * Shows a contact picker under a title bar and, on confirm, sends the picked member ids with the
 * room fields held in a GroupInfo to a room endpoint. It creates a room when GroupInfo has no room
 * id and updates the room otherwise. The title bar action and submit() both run the same
 * confirmAction task, and the picker's count listener keeps the action label showing how many
 * contacts are checked. Once a reply arrives, resultCallback hears success only after both error
 * checks pass, and every non-null reply closes the current screen through TalkUiManager. A newly
 * created room is then opened as a group talk.
 */
package cn.fenbedex.talkmoment.chat.group;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.card_feature.talk.TalkManager;
import cn.fenbedex.talkmoment.chat.WaContactsPickView;
import cn.fenbedex.talkmoment.chat.list.WaUserInfoModel;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.StringUtils;

public class CreateGroupView extends FrameLayout {
    private TitleBar2 titleBar;
    private WaContactsPickView contactsPicker;
    /**
     * Supplies the name, room id, visibility, description and background sent to the server, and
     * its members preselect the picker.
     */
    private GroupInfo groupInfo;
    /**
     * Sent as the "group" field and also handed to both candidate loaders, so the picker lists and
     * the request refer to the same group.
     */
    private String groupId;
    /**
     * May be null; this class calls it only on success, with the original groupInfo and true.
     */
    private FlaggedResultCallback<GroupInfo, Boolean> resultCallback;

    public CreateGroupView(Context context, GroupInfo info, String groupId,
                           FlaggedResultCallback<GroupInfo, Boolean> resultCallback) {
        super(context);
        this.groupInfo = info;
        this.groupId = groupId;
        this.resultCallback = resultCallback;
        // initViews reads groupInfo, so the fields above must be assigned first; initData then
        // sets the title and providers on the title bar and picker that initViews created.
        initViews();
        initData();
    }

    /**
     * Lets code outside the view start the same confirm flow as tapping the title bar action.
     */
    public void submit() {
        confirmAction.execute();
    }

    /**
     * Field initializers run right after super(context) and before the constructor body, so this
     * task already exists when initViews hands it to the title bar.
     */
    private BaseTask confirmAction = new BaseTask() {
        @Override
        public void execute() {
            List<WaUserInfoModel> friends = contactsPicker.getPickedContacts();
            // An empty pick shows a toast and returns before any request is built, so nothing is
            // sent.
            if (friends.size() < 1) {
                TalkUiManager.getInstance().showResultToast("聊天室至少要2个人哦");
                return;
            }

            JSONObject postData = new JSONObject();
            try {
                // A JSONException from any put is only printed, and the request is still sent with
                // the fields added before it.
                postData.put("uid", AppSettings.getUid());
                postData.put("name", groupInfo.getName());
                // The room key is sent only for an existing room; the same emptiness test picks
                // the create or update endpoint below. A GroupInfo from fromJson without "room"
                // holds "" and so counts as new.
                if (StringUtils.isNotEmpty(groupInfo.getRoomId())) {
                    postData.put("room", groupInfo.getRoomId());
                }
                postData.put("group", groupId);
                postData.put("visibility", groupInfo.getVisibility());
                postData.put("desc", groupInfo.getDescription());
                postData.put("background", groupInfo.getBackground());

                // Members go out as an array of user ids in the order the picker returns them.
                JSONArray member = new JSONArray();
                for (WaUserInfoModel user : friends) {
                    member.put(user.getUserId());
                }

                postData.put("members", member);
            } catch (JSONException e) {

                e.printStackTrace();
            }

            // 没有房间号时新建房间，否则更新已有房间
            String url = StringUtils.isEmpty(groupInfo.getRoomId())
                    ? "https://chatbot.api.example/arena/room/expert/post"
                    : "https://chatbot.api.example/arena/room/expert/put";
            // The body is the text of postData; the callback separates four cases: network
            // failure, envelope error, result error and success.
            ApiClient.post(url, postData.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String response) {
                    // A network error or empty reply shows a toast and leaves the view open, so
                    // the user can try again.
                    if (e != null || response == null) {
                        TalkUiManager.getInstance().showRedToast("网络异常，请稍后重试");
                        return;
                    }

                    try {
                        JSONObject postData = new JSONObject(response);
                        // Success needs both checks: err_no must be 0 in the envelope, and
                        // ClickGuard.getErrorMessage must find no error in "result". Only then is
                        // resultCallback told true.
                        if (postData.optInt("err_no") == 0) {
                            JSONObject result = postData.optJSONObject("result");
                            String err = ClickGuard.getErrorMessage(result);
                            if (err == null) {
                                if (resultCallback != null) {
                                    resultCallback.onResult(groupInfo, true);
                                }

                                // For a new room, result.room_expert is parsed into a separate
                                // GroupInfo, and that parsed object, not groupInfo, is what
                                // openGroupTalk receives.
                                if (StringUtils.isEmpty(groupInfo.getRoomId())) {
                                    GroupInfo createdGroup = GroupInfo.fromJson(result.optJSONObject("room_expert"));
                                    List<String> coverUrls = new ArrayList<>();

                                    JSONArray participants = new JSONArray();
                                    // The host avatar goes first in coverUrls, followed by one
                                    // avatar per member in the server's order.
                                    String url = createdGroup.getHost().getAvatar();
                                    coverUrls.add(url);
                                    for (WaUserInfoModel member : createdGroup.getMembers()) {
                                        coverUrls.add(member.getAvatar());
                                        participants.put(member.getUserId());
                                    }

                                    // The current screen is dismissed before openGroupTalk runs
                                    // with this view's context.
                                    TalkUiManager.getInstance().dismissCurrent();
                                    TalkUiManager.getInstance().isFeatureClassShowing(GroupSettingsView.class);

                                    TalkManager.getInstance().openGroupTalk(getContext(), createdGroup);

                                } else {
                                    TalkUiManager.getInstance().dismissCurrent();
                                    TalkUiManager.getInstance().isFeatureClassShowing(GroupSettingsView.class);

                                }
                            } else {
                                // A result error with an empty message closes the screen without a
                                // toast.
                                if (!StringUtils.isEmpty(err)) {
                                    TalkUiManager.getInstance().showRedToast(err);
                                }
                                TalkUiManager.getInstance().dismissCurrent();
                                TalkUiManager.getInstance().isFeatureClassShowing(GroupSettingsView.class);

                            }
                        } else {
                            // An envelope error with an empty err_msg also closes the screen
                            // silently.
                            String errMsg = postData.optString("err_msg");
                            if (!StringUtils.isEmpty(errMsg)) {
                                TalkUiManager.getInstance().showRedToast(errMsg);
                            }
                            TalkUiManager.getInstance().dismissCurrent();
                            TalkUiManager.getInstance().isFeatureClassShowing(GroupSettingsView.class);

                        }
                    } catch (JSONException ex) {
                        // A reply that is not valid JSON is only logged, then the screen closes as
                        // in the other failure cases.
                        ex.printStackTrace();
                        TalkUiManager.getInstance().dismissCurrent();
                        TalkUiManager.getInstance().isFeatureClassShowing(GroupSettingsView.class);

                    }
                }
            });
        }
    };

    private void initViews() {
        setBackgroundColor(Color.WHITE);

        titleBar = new TitleBar2(getContext());
        titleBar.setActionText("确定");
        titleBar.setAction(confirmAction);
        addView(titleBar);

        contactsPicker = new WaContactsPickView(getContext());
        contactsPicker.setSearchHint("搜索成员");
        contactsPicker.setOnCheckCountChangedListener(new ResultCallback<Integer>() {
            @Override
            public void onResult(Integer result) {
                titleBar.setActionText("确定（" + result + "）");
            }
        });
        addView(contactsPicker);

        if (groupInfo.getMembers() != null) {
            contactsPicker.setPickedContacts(groupInfo.getMembers());
        }
    }

    private void initData() {
        titleBar.setTitle("邀请成员");
        contactsPicker.setProvider(new CandidateMemberLoader(groupId, ""));
        contactsPicker.setSearchProvider(new CandidateMemberSearchDataSource(groupId, ""));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both sizes are taken from the specs whatever their mode, and setMeasuredDimension
        // reports them unchanged.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The title bar gets a zero-size UNSPECIFIED height, so it takes its natural height. The
        // picker is then given exactly the height that is left below it and the 10dp gap.
        titleBar.measure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        // Example: with a 1920px height, a 144px title bar and density 3 (10dp = 30px), the picker
        // gets exactly 1746px.
        int contentHeight = height - titleBar.getMeasuredHeight() - UiUtils.dpToPxRounded(10);
        contactsPicker.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The title bar sits at the top-left corner at its measured size.
        UiUtils.layoutAt(titleBar, 0, 0);

        // onMeasure subtracts this 10dp gap too, so the picker starts at the title bar height
        // plus 10dp and ends at the bottom edge.
        int optionStartTop = UiUtils.dpToPxRounded(10) + titleBar.getMeasuredHeight();
        UiUtils.layoutAt(contactsPicker, 0, optionStartTop);
    }
}
