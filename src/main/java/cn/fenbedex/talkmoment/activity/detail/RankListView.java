/*
 * Builds a white vertical section: a gray 8dp separator, a title, and then up to three rank rows
 * loaded from the server. loadRanking fetches the vote ranking for an activity and, in a task
 * posted through TalkUiManager, adds one RankItemView per top entry. When the current user ranks
 * first, it posts a reward claim. On a successful reply it shows RankFirstDialog with the given
 * name and bean count and then reports the bean change.
 */
package cn.fenbedex.talkmoment.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.UiUtils;

public class RankListView extends LinearLayout {
    public RankListView(Context context) {
        super(context);

        setBackgroundColor(0xFFFFFFFF);

        setOrientation(LinearLayout.VERTICAL);

        View top = new View(context);
        top.setBackgroundColor(0xFFF1F3F5);
        LayoutParams topParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(8));
        addView(top, topParams);

        TextView title = new TextView(context);
        title.setText("比赛排名");
        title.setTextSize(17);
        title.setTextColor(0xFF424242);
        int padding = UiUtils.getDefaultPadding();
        title.setPadding(padding, padding, padding, padding);
        addView(title);
    }

    /**
     * Each row is appended below any rows already present, with a 16dp bottom margin.
     */
    public void addRankItem(int rank, WaRankModel model) {
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = UiUtils.dpToPx(16);
        RankItemView rankItemView = new RankItemView(getContext(), rank);
        rankItemView.setModel(model);
        addView(rankItemView, params);
    }

    public void loadRanking(final int activityId, final String name, final int beanCount) {
        FansGroupManager.fetchVoteRank(activityId + "", new ResultCallback<ArrayList<WaRankModel>>() {
            @Override
            public void onResult(final ArrayList<WaRankModel> list) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        // A null or empty list adds nothing and leaves the visibility unchanged.
                        if (list == null || list.isEmpty()) return;

                        int maxCount = 3;
                        // The count is capped at three; for example, two entries give ranks 1 and
                        // 2, and rank i reads list index i-1.
                        if (list.size() < maxCount) maxCount = list.size();
                        for (int i = 1; i <= maxCount; ++i) {
                            addRankItem(i, list.get(i - 1));
                        }

                        // The first-ranked user claims the reward and sees the result dialog
                        if (list.get(0).mUid == AppSettings.getUid()) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("uid", AppSettings.getUid());
                                jsonObject.put("activity_id", activityId);
                                // The request body carries the user's uid and the activity id, and
                                // it is sent without retry.
                                ApiClient.postNoRetry("https://chatbot.api.example/group/activity/top/user/reward/post", jsonObject.toString(), new ApiClient.ResultCallback() {
                                    @Override
                                    public void onResult(Exception e, String s) {
                                        JSONObject dataObj = ClickGuard.parseObject(s);
                                        // An unparseable reply, or one carrying an error message,
                                        // shows no dialog.
                                        if (dataObj == null) return;

                                        if (ClickGuard.getErrorMessage(dataObj) != null) return;

                                        RankFirstDialog rankFirstDialog = new RankFirstDialog(getContext());
                                        rankFirstDialog.setResult(name, beanCount);
                                        rankFirstDialog.show();

                                        // The dialog has already been shown at this point; only
                                        // the bean notification is skipped when total_bean is 0.
                                        if (dataObj.optInt("total_bean") == 0) return;
                                        TalkUiManager.getInstance().notifySizeChanged(dataObj.optInt("total_bean_delta"), dataObj.optInt("total_bean"));

                                    }
                                });
                            } catch (JSONException e) {

                            }
                        }

                        // The section is made visible only when the list had entries, whether or
                        // not the user ranked first.
                        setVisibility(VISIBLE);
                    }
                });
            }
        });
    }
}
