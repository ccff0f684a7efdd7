/*
 * Full-screen form for starting a group activity: a TitleBar2 above an ActivityEditView that fills
 * the remaining height. When the form finishes and validates, its model is posted to the server.
 * On success the returned id is written into the model, the caller's ResultCallback receives the
 * model, and the screen is dismissed. Choosing the game type in the form changes the title text.
 */
package cn.fenbedex.talkmoment.activity;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class PublishView extends FrameLayout {

    private TitleBar2 titleBar;
    private ActivityEditView formView;
    private ResultCallback<WaActivityModel> callback;

    public PublishView(@NonNull Context context, WaActivityModel model, boolean editFlag, ResultCallback<WaActivityModel> resultCallback) {
        super(context);
        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        WaActivityModel waActivityModel = new WaActivityModel();
        waActivityModel.mIsEdit = true;
        // A given model is copied, so the form edits the copy rather than the caller's object.
        // With no model, a fresh one with mIsEdit set is used.
        final WaActivityModel activityModel = model != null ? model.copy() : waActivityModel;

        this.callback = resultCallback;

        titleBar = new TitleBar2(context);
        titleBar.setTitle("发起活动");
        titleBar.setLineHiden(true);
        addView(titleBar);

        formView = new ActivityEditView(context, activityModel.mGroup, editFlag);
        formView.setModel(activityModel);

        formView.setFinishCallback(new ErrorCallback() {
            @Override
            public void onError(Exception e) {

                // Invalid input leaves the screen open and sends nothing. The exception argument
                // is not used.
                if (!formView.validate()) {
                    return;
                }

                final WaActivityModel saved = formView.getModel();

                publish(saved, new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer id) {
                        // This runs only after a successful post, so the caller sees the model
                        // with its server id before dismissCurrent closes the screen.
                        saved.mId = id;
                        callback.onResult(saved);
                        TalkUiManager.getInstance().dismissCurrent();
                    }
                });
            }
        });

        formView.setTypeSelectCallback(new ArgErrorCallback<String>() {
            @Override
            public void onError(Exception e, String type) {
                // Any type other than game sets the default title, so switching back restores it.
                if (type.equals("game")) {
                    titleBar.setTitle("发起比赛");
                } else {
                    titleBar.setTitle("发起活动");
                }
            }
        });

        addView(formView);
    }

    /**
     * idCallback runs only on success. A network error or a server error is shown as a red toast;
     * an unparseable response or a missing group_activity/id ends silently with the form still open.
     */
    private void publish(WaActivityModel model, final ResultCallback<Integer> idCallback) {
        ApiClient.ResultCallback resultCallback = new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String result) {
                if (e != null) {
                    TalkUiManager.getInstance().showRedToast("网络错误，请重试");
                    return;
                }
                JSONObject json = ClickGuard.parseObject(result);
                if (json == null) {
                    return;
                }

                String errorMessage = ClickGuard.getErrorMessage(json);
                if (errorMessage != null) {
                    TalkUiManager.getInstance().showRedToast(errorMessage);
                    return;
                }

                try {
                    JSONObject activityJson = json.getJSONObject("group_activity");
                    idCallback.onResult(activityJson.getInt("id"));
                } catch (JSONException e1) {
                }
            }
        };
        // The body comes from getPublishString, which drops the id and is_edit keys from the
        // model's JSON.
        ApiClient.post("https://chatbot.api.service.example/group/activity/post", model.getPublishString(), resultCallback);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The width spec is passed through, and a height spec of 0 lets the title bar take its
        // natural height. The form gets exactly what remains, for example 1920 - 144 = 1776 px.
        titleBar.measure(widthMeasureSpec, 0);
        UiUtils.measureExact(formView, maxWidth, maxHeight - titleBar.getMeasuredHeight());
        setMeasuredDimension(maxWidth, maxHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(titleBar, 0, 0);
        int y = titleBar.getMeasuredHeight();
        UiUtils.layoutAt(formView, 0, y);
    }
}
