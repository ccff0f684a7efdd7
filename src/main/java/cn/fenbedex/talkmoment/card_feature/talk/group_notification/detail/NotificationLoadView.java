/*
 * Resolves a notification key into a screen to open. fetchNotification downloads one record as
 * JSON, converts and parses it, and hands it to a callback that dispatchByKey chooses by the type
 * string. A post notification opens GroupNotificationDetailView for its content id, and a
 * subscribe notification opens the group it names. Any failure along the way switches the state
 * layout to its error state, and retry repeats the same dispatch with the original type and key.
 */
package cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.data.WaGroupLegoPostModel;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.NotificationRecord;
import unnamed.StateLayout;
import unnamed.UiUtils;

import zmcn.fenbedex.zm.R;

public class NotificationLoadView extends FrameLayout {

    private TitleBar2 titleBar;
    private StateLayout stateLayout;

    public NotificationLoadView(@NonNull Context context, String type, String key) {
        super(context);
        setBackgroundColor(UiUtils.getColorCompat(R.color.lv_bg));

        titleBar = new TitleBar2(context);
        addView(titleBar);

        stateLayout = new StateLayout(context);
        // Retry reruns the whole fetch with the type and key the listener captured from the
        // constructor.
        stateLayout.setOnRetryListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchByKey(type, key);
            }
        });
        addView(stateLayout);


        dispatchByKey(type, key);
    }

    private void dispatchByKey(String type, String key) {
        // A type that matches neither case fetches nothing, so the view stays on its title bar and
        // current state.
        switch (type) {
            case "group_lego_post":
                fetchNotification(key, new ResultCallback<NotificationRecord>() {
                    @Override
                    public void onResult(NotificationRecord model) {
                        // A model of another class, or with null fields, throws here. Nothing
                        // opens and the error state is shown.
                        try {
                            WaGroupLegoPostModel legoModel = (WaGroupLegoPostModel) model.model;
                            TalkUiManager.getInstance().isFeatureClassShowing(NotificationLoadView.class);
                            TalkUiManager.getInstance().showView(new GroupNotificationDetailView(getContext(), legoModel.mLegoModel.mId, true));
                        } catch (Exception ignored) {
                            stateLayout.showError();
                        }
                    }
                });
                break;
            case "group_subscribe_notify":
                fetchNotification(key, new ResultCallback<NotificationRecord>() {
                    @Override
                    public void onResult(NotificationRecord model) {
                        try {
                            // The subscribe case also reads the record as a post model, here
                            // taking its group id; a failed cast or missing field lands in the
                            // error state.
                            String gid = ((WaGroupLegoPostModel) model.model).mGroupModel.mGroup;
                            TalkUiManager.getInstance().isFeatureClassShowing(NotificationLoadView.class);
                            FansGroupManager.getInstance().openGroupByIdDefault(getContext(), gid);
                        } catch (Exception ignored) {
                            stateLayout.showError();

                        }
                    }
                });
                break;
        }

    }

    /**
     * A body that is not a JSON object, or one that fails conversion, shows the error state and
     * never calls back. parseData runs before the callback, so callers always receive parsed
     * models.
     */
    private void fetchNotification(String key, final ResultCallback<NotificationRecord> callback) {
        ApiClient.get("https://api.notes.example/note_center/user/notification/get?key=" + key,
                new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String result) {
                        JSONObject json = ClickGuard.parseObject(result);
                        if (json == null) {
                            stateLayout.showError();
                        } else {
                            final NotificationRecord notification = JsonHelper.fromJsonObject(NotificationRecord.class, json);
                            if (notification == null) {
                                stateLayout.showError();
                            } else {
                                notification.parseData();
                                callback.onResult(notification);
                            }
                        }
                    }
                });

    }


    /**
     * Title bar at its own height; the state layout fills exactly the remaining height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        titleBar.measure(widthMeasureSpec, 0);

        UiUtils.measureExact(stateLayout, w, h - titleBar.getMeasuredHeight());

        setMeasuredDimension(w, h);
    }

    /**
     * Places children by hand from the top, replacing FrameLayout's gravity-based layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(titleBar, 0, 0);

        UiUtils.layoutAt(stateLayout, 0, titleBar.getMeasuredHeight());
    }
}
