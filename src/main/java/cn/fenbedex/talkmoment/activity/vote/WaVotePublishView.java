/*
 * Full-screen page that hosts the vote editor under a title bar and posts the vote when the
 * editor's submit fires. A submit runs validateInput, then getModel, then an HTTP post of
 * getPublishString. If the reply carries group_vote.id, that id is stored on the model, the
 * caller's callback receives the model and the current page is dismissed. The editor works on a
 * copy of any model passed in, so the copy, not the caller's object, receives the edits.
 */
package cn.fenbedex.talkmoment.activity.vote;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.FrameLayout;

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

public class WaVotePublishView extends FrameLayout {
    private TitleBar2 titleBar;
    private WaVoteEditView editView;

    public WaVotePublishView(@NonNull Context context, WaVoteModel model, boolean isEdit, final ResultCallback<WaVoteModel> callback) {
        super(context);

        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));
        // With no model passed, this blank model flagged as an edit is used. A passed model is
        // copied instead and keeps its own mIsEdit.
        WaVoteModel editModel = new WaVoteModel();
        editModel.mIsEdit = true;

        titleBar = new TitleBar2(context);
        titleBar.setTitle("发起投票");
        addView(titleBar);

        if(model != null) {
            editModel = model.copy();
        }

        if (isEdit) {
            titleBar.setTitle("编辑投票");
        } else {
            titleBar.setTitle("发起投票");
        }
        // The group is read from the model in use, so it comes from the copy when a model is
        // passed.
        editView = new WaVoteEditView(context, editModel.mGroup, isEdit);
        editView.setModel(editModel);
        editView.setFinishCallback(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (!editView.validateInput()) {
                    return;
                }

                WaVoteModel newModel = editView.getModel();
                publishVote(newModel, new ResultCallback<Integer>() {
                    @Override
                    public void onResult(Integer result) {
                        // Only reached when the server reply holds a group_vote id, so the caller
                        // always receives the model with its new id set.
                        newModel.mId = result;
                        callback.onResult(newModel);
                        TalkUiManager.getInstance().dismissCurrent();
                    }
                });
            }
        });
        addView(editView);
    }

    private void publishVote(WaVoteModel model, final ResultCallback<Integer> callback) {
        ApiClient.postNoRetry("https://backend.example/group/vote/post",
                model.getPublishString(), new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception e, String content) {
                // A network failure shows a retry toast. An unparseable body returns with no
                // message. A server error message is shown as a red toast.
                if (e != null) {
                    TalkUiManager.getInstance().showRedToast("网络错误，请重试");
                    return;
                }
                JSONObject jsonObject = ClickGuard.parseObject(content);
                if (jsonObject == null) {
                    return;
                }

                String error_message = ClickGuard.getErrorMessage(jsonObject);
                if (error_message != null) {
                    TalkUiManager.getInstance().showRedToast(error_message);
                    return;
                }

                try {
                    JSONObject groupVoteJson = jsonObject.getJSONObject("group_vote");
                    // A missing group_vote or id throws here and is caught, so no callback fires
                    // and the page stays open.
                    int mId = groupVoteJson.getInt("id");
                    callback.onResult(mId);
                } catch (JSONException e1) {
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        titleBar.measure(widthMeasureSpec, 0);
        // The editor gets the height left under the title bar, for example 1920 - 144 = 1776 px.
        UiUtils.measureExact(editView, width, height - titleBar.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean b, int i, int i1, int i2, int i3) {
        UiUtils.layoutAt(titleBar, 0, 0);
        UiUtils.layoutAt(editView, 0, titleBar.getMeasuredHeight());
    }
}
