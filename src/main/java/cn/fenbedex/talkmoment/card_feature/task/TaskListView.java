/*
 * Stacks one task vertically: a TaskActionItemView header, one TaskItemView per sub-task, and an 8
 * dp spacer that setupLayout adds last. The TaskData constructor picks each row's behavior from
 * the sub-task's type. For five share types, clicking an unfinished row checks that the matching
 * app is installed, fetches the current group and shares it; for any other type, it only asks the
 * user to finish first. Clicking a finished row collapses it with an animation and reports the
 * reward to the server at once. A list with no sub-task rows calls the header's hideAction.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.UiUtils;
import unnamed.DebouncedClickListener;

public class TaskListView extends LinearLayout{

    private TaskActionItemView headerView;

    /**
     * Takes a header built elsewhere. Unless sub-tasks are added later, the list holds just the
     * header and spacer, so onLayout calls the header's hideAction.
     */
    public TaskListView(Context context, TaskActionItemView titleView) {
        super(context);
        this.headerView = titleView;
        addView(titleView);
        setupLayout(context);
    }

    public TaskListView(Context context, TaskData item) {
        super(context);

        TaskActionItemView headerView = new TaskActionItemView(context);  // 头部的那一部分
        // The header shows item.type as its title and item.description on its blue button, which
        // runs item.onClickListener.
        headerView.setTitlesAndReward(item.type, item.subtitle, item.beans);
        headerView.setBlueAction(item.description, item.onClickListener);
        addView(headerView);
        this.headerView = headerView;
        if(item.subTasks!=null && !item.subTasks.isEmpty()){
            for(TaskData data : item.subTasks){ // 子任务列表
                // Each comparison puts the literal first, so a sub-task with a null type falls
                // through to addTaskItem instead of throwing.
                if("微信好友".equals(data.type)){
                    addTaskItemWithAction(data, new Runnable() {
                        @Override
                        public void run() {
                            // The install check runs before any group lookup, so a missing app
                            // only shows a toast. Otherwise the current group is fetched
                            // asynchronously, the current screen is dismissed and the group is
                            // shared. The four branches below repeat this with their own check and
                            // share method.
                            if(!ShareManager2.getInstance().isWeChatInstalled()){
                                TalkUiManager.getInstance().showRedToast("你还没有安装微信");
                                return;
                            }
                            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                                @Override
                                public void onResult(FansGroup fansGroup) {
                                    TalkUiManager.getInstance().dismissCurrent();
                                    ShareManager2.getInstance().shareFansGroupToWeChat(fansGroup);
                                }
                            });

                        }
                    });  // 微信好友
                }
                else if("朋友圈".equals(data.type)){
                    addTaskItemWithAction(data, new Runnable() {
                        @Override
                        public void run() {
                            if(!ShareManager2.getInstance().isWeChatInstalled()){
                                TalkUiManager.getInstance().showRedToast("你还没有安装微信");
                                return;
                            }
                            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                                @Override
                                public void onResult(FansGroup fansGroup) {
                                    TalkUiManager.getInstance().dismissCurrent();
                                    ShareManager2.getInstance().shareFansGroupToWeChatMoments(fansGroup);
                                }
                            });

                        }
                    }); // 朋友圈
                }
                else if("QQ好友".equals(data.type)){
                    addTaskItemWithAction(data, new Runnable() {
                        @Override
                        public void run() {
                            if(!ShareManager2.getInstance().isQqInstalled()){
                                TalkUiManager.getInstance().showRedToast("你还没有安装QQ");
                                return;
                            }
                            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                                @Override
                                public void onResult(FansGroup fansGroup) {
                                    TalkUiManager.getInstance().dismissCurrent();
                                    ShareManager2.getInstance().shareFansGroupToQq(fansGroup);
                                }
                            });

                        }
                    });
                } else if("QQ空间".equals(data.type)){
                    addTaskItemWithAction(data, new Runnable() {
                        @Override
                        public void run() {
                            if(!ShareManager2.getInstance().isQqInstalled()){
                                TalkUiManager.getInstance().showRedToast("你还没有安装QQ");
                                return;
                            }
                            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                                @Override
                                public void onResult(FansGroup fansGroup) {
                                    TalkUiManager.getInstance().dismissCurrent();
                                    ShareManager2.getInstance().shareFansGroupToQzone(fansGroup);
                                }
                            });

                        }
                    });
                }
                else if("微博".equals(data.type)){
                    addTaskItemWithAction(data, new Runnable() {
                        @Override
                        public void run() {
                            if(!ShareManager2.getInstance().isWeiboInstalled()){
                                TalkUiManager.getInstance().showRedToast("你还没有安装微博");
                                return;
                            }
                            FansGroupManager.getInstance().getCurrentGroup(new ResultCallback<FansGroup>() {
                                @Override
                                public void onResult(FansGroup fansGroup) {
                                    TalkUiManager.getInstance().dismissCurrent();
                                    ShareManager2.getInstance().shareFansGroupToWeibo(fansGroup);
                                }
                            });
                        }
                    });
                }else {
                    addTaskItem(data);
                }
            }
        }else {
            // With no sub-tasks, the header's action is hidden here, before any layout pass.
            headerView.hideAction();
        }

        // setupLayout must come after the rows so that the spacer ends up as the last child.
        setupLayout(context);
    }

    private void setupLayout(Context context){
        setOrientation(VERTICAL);
        View v = new View(context);
        // The spacer is a blank 8 dp view spanning the full width.
        addView(v, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(8)));

    }

    /**
     * 添加子任务
     */
    public void addTaskItem(final TaskData item){
        final TaskItemView itemView = new TaskItemView(getContext());
        // setModel applies the reward text and the status color before the row is added.
        itemView.setModel(item);
        // 点击动画
        itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // An unfinished row stops at a toast. item.status is not changed here, so a
                // finished row stays finished on later clicks.
                if (item.status == 0) {  // 提示完成任务
                    TalkUiManager.getInstance().showResultToast("请先完成任务");  // 提示完成
                    return;
                }
                // The collapse runs for 500 ms from 1 to 0. Each frame scales the row and sets its
                // height to the rounded share of the starting height; for example, 120 px at 0.25
                // becomes 30 px. The row is hidden once the value reaches 0.
                final int height = itemView.getMeasuredHeight();
                final ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float percent = (float) animation.getAnimatedValue();
                        itemView.setScaleY(percent);
                        itemView.setCurrentHeight(Math.round(height * percent));
                        if (percent == 0) {
                            itemView.setVisibility(GONE);
                        }
                    }
                });
                animator.setDuration(500);
                animator.start();
                // The reward is reported as soon as the animation starts, not when it ends.
                reportReward(item);
            }
        });
        addView(itemView);
    }

    /**
     * action must be non-null whenever item.status is 0, since it is run without a check.
     */
    public void addTaskItemWithAction(final TaskData item, final Runnable action) {
        final TaskItemView itemView = new TaskItemView(getContext());
        itemView.setModel(item);
        // 点击动画
        itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View view) {
                // Here an unfinished row runs its share action instead of showing a toast; the
                // finished path matches addTaskItem.
                if (item.status == 0) {  // 未完成时执行任务动作
                    action.run();
                    return;
                }
                final int height = itemView.getMeasuredHeight();
                final ValueAnimator animator = ValueAnimator.ofFloat(1, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float percent = (float) animation.getAnimatedValue();
                        itemView.setScaleY(percent);
                        itemView.setCurrentHeight(Math.round(height * percent));
                        if (percent == 0) {
                            itemView.setVisibility(GONE);
                        }
                    }
                });
                animator.setDuration(500);
                animator.start();
                reportReward(item);
            }
        });
        addView(itemView);
    }

    /**
     * 将完成的子任务上报给服务器
     */
    private void reportReward(TaskData model) {
        // The body carries the uid, taskId as id, the bean count and the task title as name. A
        // JSONException while building it skips the post entirely.
        JSONObject object = new JSONObject();
        try {
            object.put("uid", AppSettings.getUid());
            object.put("id", model.taskId);
            object.put("beans", model.beans);
            object.put("name", model.title);
            ApiClient.postNoRetry("https://api.example/group/task/daily/reawrd/post", object.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception exception, String s) {
                    // The response text is passed to handleBeanResponse without checking the
                    // exception argument.
                    TalkUiManager.getInstance().handleBeanResponse(s);
                }
            });
        } catch (JSONException e) {}
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Exactly two children means the header plus the spacer with no sub-task rows, so the
        // header's hideAction is called on every layout of such a list.
        if (getChildCount() == 2) {
            if (headerView != null) {
                headerView.hideAction();
            }
        }
    }
}
