/*
 * Builds a task-center screen: a scrolling page under a title bar whose background and bean badge
 * fade in as the page scrolls. The inner content view shows the user's bean total, a seven-day
 * sign-in row, and newcomer, advanced and daily task sections, each filled from its own server
 * request. Task states are written into a shared TaskStatus under its lock, and each section is
 * rebuilt in a task posted through TalkUiManager. Row buttons either open another screen, which
 * often triggers a refresh when it closes, or post a reward claim and refresh on success.
 * Attaching the content view signs the user in, registers bean and group listeners and loads every
 * section, and detaching removes the listeners.
 */
package cn.fenbedex.talkmoment.card_feature.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.utils.TextHelper;
import cn.fenbedex.talkmoment.card_feature.talk.WaWholeRecommendFriend;
import cn.fenbedex.talkmoment.home.user.UserProfileView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;
import cn.fenbedex.talkmoment.AppSettings;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.topic.rank.IconLabelView;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks;
import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ClickGuard;
import unnamed.DebouncedClickListener;
import unnamed.LotteryView;
import unnamed.PhoneRechargeView;
import unnamed.RequestTask;
import unnamed.SlidePanel;
import unnamed.StringUtils;
import unnamed.UserManager;
import unnamed.UiUtils;
import unnamed.ViewMarginHelper;

import zmcn.fenbedex.zm.R;

/**
 * Root view holding the scroll view, the title bar and the bean badge. Children draw in the order
 * they are added, so the title bar and badge sit over the scrolling content. The outer beanCount
 * is shared with the inner content view.
 */
public class TaskCenterView extends FrameLayout {

    /**
     * Overlays the top of the scroll view; its background alpha follows the scroll offset set in
     * the scroll view's onScrollChanged.
     */
    private TitleBar2 titleBar;
    private ScrollView scrollView;

    /**
     * The only child of scrollView; its own onMeasure decides the page height, which lets the
     * scroll view scroll.
     */
    private TaskListView contentView;

    // Task states from the server: 0 = open, 2 = hidden, anything else = reward can be claimed
    static class TaskStatus {
        /**
         * Every field starts at 2, so a task the server never reports stays hidden. A failed or
         * empty response also leaves the matching section with no rows.
         */
        int avatar = 2;
        int nickname = 2;
        int gender = 2;
        int userBackground = 2;
        int groupBackground = 2;
        int groupAvatar = 2;
        int taste = 2;
        int drawPrize = 2;
        int topUp = 2;
        int beExperiencer = 2;
        int joinTasteGroup = 2;
        int schoolCareer = 2;
        int firstOriginalPost = 2;
        int firstRandomPost = 2;
        int firstDanmu = 2;
        int firstJoinGroup = 2;
        int firstFriendApplication = 2;
        int firstPrivateComment = 2;
    }

    /**
     * Exposes the inner content view so other code can reach its row lists or call refresh.
     */
    public TaskListView getContentView() {
        return contentView;
    }

    /**
     * Non-static inner view, so it reads and writes the outer beanCount and can call setBeanText
     * on the outer badge. Each of the three lists holds the row views for one section. A render
     * removes those rows from this layout, clears the list, rebuilds it and re-adds it. onMeasure
     * and onLayout stack the header, the calendar and the non-empty sections by hand.
     */
    public class TaskListView extends FrameLayout {
        /**
         * Newcomer rows. They are built by renderNewcomerItems and measured and placed only while
         * the list is non-empty.
         */
        private List<cn.fenbedex.talkmoment.card_feature.task.TaskListView> freshManItems = new ArrayList<>();
        /**
         * Advanced rows, rebuilt from taskStatus by renderAdvancedItems.
         */
        private List<cn.fenbedex.talkmoment.card_feature.task.TaskListView> advancedItems = new ArrayList<>();
        /**
         * Daily rows, rebuilt from parsed TaskData by renderDailyTasks.
         */
        private List<cn.fenbedex.talkmoment.card_feature.task.TaskListView> commonItems = new ArrayList<>();
        /**
         * Written by the two list parsers inside synchronized blocks and read by the render
         * methods. It also serves as the lock object for those writes.
         */
        private TaskStatus taskStatus = new TaskStatus();

        /**
         * Registered through addSizeListener in onAttachedToWindow and removed on detach. It
         * receives a flag and the new bean total, and the flag is not read. The UI work is posted
         * through TalkUiManager rather than done in the calling context.
         */
        private FlaggedResultCallback<Integer, Integer> beanChangeCallback = new FlaggedResultCallback<Integer, Integer>() {
            @Override
            public void onResult(Integer flag, Integer newCount) {
                TalkUiManager.getInstance().post(new BaseTask() {
                    @Override
                    public void execute() {
                        // beanCount is updated for any value, so a later lottery popup gets the
                        // latest total. The two texts change only when the total is above zero.
                        // For example, 0 keeps the previous text while beanCount becomes 0.
                        beanCount = newCount;
                        if (beanCount > 0) {
                            beanCountText.setText(String.valueOf(newCount));
                            // Updates the outer badge as well, which also recomputes its width for
                            // the new digit count.
                            setBeanText("" + String.valueOf(newCount));
                            // The count text is measured at its natural width, so a longer number
                            // needs a fresh layout pass.
                            beanCountText.requestLayout();
                        }
                    }
                });
            }
        };

        /**
         * Shared by every orange claim button. It receives the server-side task name and posts a
         * claim for the current user. On a response that handleBeanResponse accepts, it reloads
         * all three sections so the claimed task shows its new status.
         */
        private ResultCallback<String> rewardCallback = new ResultCallback<String>() {
            @Override
            public void onResult(String name) {
                String url = "https://api.service.example/group/task/newcommer/task/reward/post";
                // Builds the request body by concatenation: uid as a bare number and name as a
                // quoted string. For example, uid 42 and "avatar_task" give {"uid":42,
                // "name":"avatar_task"}.
                String params = "{\"uid\":" + UserManager.getInstance().getUserId() + ", \"name\":\"" + name + "\"}";
                // A failed request is not reported here. The exception is ignored, and
                // handleBeanResponse is handed whatever data arrived.
                ApiClient.postNoRetry(url, params, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult(Exception e, String data) {
                        if (TalkUiManager.getInstance().handleBeanResponse(data)){
                            refresh();
                        }
                    }
                });
            }
        };

        /**
         * Creates the fixed children in draw order, with the header background first so the bean
         * text and calendar paint over it. Margins recorded in layoutHelper are read back by
         * onMeasure and onLayout. The task rows are added later, when each section renders.
         */
        public TaskListView(@NonNull Context context) {
            super(context);

            headerBg = new View(getContext());
            headerBg.setBackgroundResource(R.drawable.task_head_bg);
            addView(headerBg);

            beanCountText = new TextView(getContext());
            beanCountText.setTextSize(28);
            beanCountText.setTextColor(0xFFFFFFFF);
            beanCountText.setSingleLine();
            beanCountText.setMaxEms(12);
            // Shows the value given to the outer constructor, because that constructor assigns
            // beanCount before it creates this view.
            beanCountText.setText(String.valueOf(beanCount));
            addView(beanCountText);

            myBeansLabel = new TextView(getContext());
            myBeansLabel.setTextSize(14);
            myBeansLabel.setTextColor(0xFFFFFFFF);
            myBeansLabel.setText("我的聊豆");
            addView(myBeansLabel);

            beanIcon = new ImageView(getContext());
            beanIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            beanIcon.setImageResource(R.drawable.task_bean);
            addView(beanIcon);

            // Starts with only its title. Day cells appear when updateSignInCalendar passes the
            // loaded days to bindDays.
            signInCalendar = new SignInCalendarView(getContext());
            addView(signInCalendar);

            // The three section titles are added once. They are measured and positioned only while
            // their section has rows.
            freshManTitle = new TextView(getContext());
            freshManTitle.setTextSize(14);
            freshManTitle.setTextColor(0xFF808080);
            freshManTitle.setText("- 新手任务 -");
            freshManTitle.setGravity(Gravity.CENTER);
            freshManTitle.setBackgroundColor(0xFFFFFFFF);
            addView(freshManTitle);

            advancedTitle = new TextView(getContext());
            advancedTitle.setTextSize(14);
            advancedTitle.setTextColor(0xFF808080);
            advancedTitle.setText("- 进阶任务 -");
            advancedTitle.setGravity(Gravity.CENTER);
            advancedTitle.setBackgroundColor(0xFFFFFFFF);
            addView(advancedTitle);

            dailyTitle = new TextView(getContext());
            dailyTitle.setTextSize(14);
            dailyTitle.setTextColor(0xFF808080);
            dailyTitle.setText("- 日常任务 -");
            dailyTitle.setGravity(Gravity.CENTER);
            dailyTitle.setBackgroundColor(0xFFFFFFFF);
            addView(dailyTitle);

            // Margins used by measure and layout. The bean count sits 72dp from the top, the
            // calendar sits 8dp from the left and 144dp from the top, and the newcomer and daily
            // titles get 8dp above and 1dp below.
            layoutHelper = new ViewMarginHelper();
            layoutHelper.setTopMargin(beanCountText, UiUtils.dpToPx(72));

            layoutHelper.setLeftMargin(signInCalendar, UiUtils.dpToPx(8));
            layoutHelper.setTopMargin(signInCalendar, UiUtils.dpToPx(144));

            layoutHelper.setTopMargin(freshManTitle, UiUtils.dpToPx(8));
            layoutHelper.setBottomMargin(freshManTitle, UiUtils.dpToPx(1));

            layoutHelper.setTopMargin(dailyTitle, UiUtils.dpToPx(8));
            layoutHelper.setBottomMargin(dailyTitle, UiUtils.dpToPx(1));

        }

        /**
         * The header views below are created in the constructor and kept for the measure and
         * layout passes.
         */
        private View headerBg;
        private TextView beanCountText;
        private TextView myBeansLabel;
        private ImageView beanIcon;
        private SignInCalendarView signInCalendar;

        private TextView freshManTitle;
        private TextView advancedTitle;
        private TextView dailyTitle;

        /**
         * Stores per-view margins so the measure and layout passes compute the same offsets.
         */
        private ViewMarginHelper layoutHelper;

        /**
         * Each attach signs in, registers both listeners and reloads every section, so returning
         * to this screen shows current data.
         */
        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // A positive sign-in result asks the calendar to show the signed-in dialog after
            // rebinding. Zero or a negative result only rebinds the days.
            SignInManager.getInstance().signIn(new ResultCallback<Integer>() {
                @Override
                public void onResult(Integer result) {
                    updateSignInCalendar(result > 0);
                }
            });

            // Paired with removeSizeListener in onDetachedFromWindow. That removal stops bean
            // updates from reaching a detached view.
            TalkUiManager.getInstance().addSizeListener(beanChangeCallback);

            // FansGroupManager keeps one completion callback, which is set here and cleared to
            // null on detach. Another view that sets its own callback replaces this one.
            FansGroupManager.getInstance().setCompleteCallback(new ResultCallback() {
                @Override
                public void onResult(Object r) {
                    refresh();
                }
            });

            // Loads all three sections; each request renders its section independently when it
            // returns.
            refresh();
        }

        @Override
        protected void onDetachedFromWindow() {
            // Unregisters before calling super, mirroring the registration order in
            // onAttachedToWindow.
            TalkUiManager.getInstance().removeSizeListener(beanChangeCallback);
            FansGroupManager.getInstance().setCompleteCallback((ResultCallback) null);
            super.onDetachedFromWindow();
        }

        /**
         * Starts the three requests without waiting on any of them. Responses can arrive in any
         * order, and each one redraws only its own section.
         */
        public void refresh() {
            loadNewcomerTasks();
            loadAdvancedTasks();

            loadDailyTasks();
        }

        /**
         * Fetches the advanced task list for the current user id. The section is left as it was
         * when the request fails, the body is empty, result or list is missing, or the section is
         * locked.
         */
        private void loadAdvancedTasks() {
            String url = "https://api.service.example/group/task/advanced/list?uid=" + UserManager.getInstance().getUserId();
            ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String data) {
                    if (e != null || StringUtils.isEmpty(data)) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONObject resultJson = json.optJSONObject("result");
                        if (resultJson == null) {
                            return;
                        }
                        // A missing is_unlock defaults to 1, so only an explicit 0 lets the list
                        // through. For example, {"result":{"list":[...]}} renders nothing.
                        int unlock = resultJson.optInt("is_unlock", 1);
                        if (unlock != 0) {
                            return;
                        }
                        JSONArray listArr = resultJson.optJSONArray("list");
                        if (listArr == null) {
                            return;
                        }
                        // Matches each entry by name against the six advanced keys. Unknown names
                        // are skipped, and a missing status becomes 2, which hides that task.
                        for (int i = 0;i < listArr.length();i ++) {
                            JSONObject taskJson = listArr.optJSONObject(i);
                            String name = taskJson.optString("name");
                            int status = taskJson.optInt("status", 2);
                            // Locks taskStatus so this write does not interleave with writes from
                            // the newcomer parser.
                            synchronized (taskStatus) {
                                if ("first_original_lego_task".equals(name)) {
                                    taskStatus.firstOriginalPost = status;
                                } else if ("first_random_lego_post_task".equals(name)) {
                                    taskStatus.firstRandomPost = status;
                                } else if ("first_group_danmu_task".equals(name)) {
                                    taskStatus.firstDanmu = status;
                                } else if ("first_join_group_task".equals(name)) {
                                    taskStatus.firstJoinGroup = status;
                                } else if ("first_friend_application".equals(name)) {
                                    taskStatus.firstFriendApplication = status;
                                } else if ("first_private_comment".equals(name)) {
                                    taskStatus.firstPrivateComment = status;
                                }
                            }
                            // A render is posted once per list entry. Each run rebuilds the whole
                            // section from taskStatus, so the last one reflects every parsed
                            // entry.
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    renderAdvancedItems();
                                }
                            });
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });
        }

        /**
         * Same flow as loadAdvancedTasks for the newcomer list, but without an unlock check.
         * Twelve names map onto TaskStatus fields.
         */
        private void loadNewcomerTasks() {
            String url = "https://api.service.example/group/task/newcommer/status/get?uid=" + UserManager.getInstance().getUserId();
            ApiClient.getUncached(url, new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String data) {
                    if (e != null || StringUtils.isEmpty(data)) {
                        return;
                    }
                    try {
                        JSONObject json = new JSONObject(data);
                        JSONObject resultJson = json.optJSONObject("result");
                        if (resultJson == null) {
                            return;
                        }
                        JSONArray listArr = resultJson.optJSONArray("list");
                        if (listArr == null) {
                            return;
                        }
                        // A missing status becomes 2 and hides that task. Names that do not match
                        // a field leave taskStatus unchanged.
                        for (int i = 0;i < listArr.length();i ++) {
                            JSONObject taskJson = listArr.optJSONObject(i);
                            String name = taskJson.optString("name");
                            int status = taskJson.optInt("status", 2);
                            synchronized (taskStatus) {
                                if ("avatar_task".equals(name)) {
                                    taskStatus.avatar = status;
                                } else if ("nickname_task".equals(name)) {
                                    taskStatus.nickname = status;
                                } else if ("gender_task".equals(name)) {
                                    taskStatus.gender = status;
                                } else if ("draw_prize_task".equals(name)) {
                                    taskStatus.drawPrize = status;
                                } else if ("top_up_task".equals(name)) {
                                    taskStatus.topUp = status;
                                } else if ("be_experiencer_task".equals(name)) {
                                    taskStatus.beExperiencer = status;
                                } else if ("user_background_task".equals(name)) {
                                    taskStatus.userBackground = status;
                                } else if ("group_background_task".equals(name)) {
                                    taskStatus.groupBackground = status;
                                } else if ("group_avatar_task".equals(name)) {
                                    taskStatus.groupAvatar = status;
                                } else if ("taste_task".equals(name)) {
                                    taskStatus.taste = status;
                                } else if ("join_taste_group_task".equals(name)) {
                                    taskStatus.joinTasteGroup = status;
                                } else if ("school_career_task".equals(name)) {
                                    taskStatus.schoolCareer = status;
                                }
                            }
                            // As in the advanced loader, a full section rebuild is posted after
                            // each entry is stored.
                            TalkUiManager.getInstance().post(new BaseTask() {
                                @Override
                                public void execute() {
                                    renderNewcomerItems();
                                }
                            });
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });
        }

        /**
         * Fetches daily tasks keyed by AppSettings.getUid. The response text reaches the
         * RequestTask's onError override, where ClickGuard.parseObject turns it into the object
         * holding "list". A null result ends without touching the section.
         */
        private void loadDailyTasks() {
            String url = "https://api.service.example/group/task/daily/list?uid=" + AppSettings.getUid();
            ApiClient.getUncached(url, new RequestTask() {
                @Override
                public void onError(String s) {
                    JSONObject json = ClickGuard.parseObject(s);
                    if (json == null) {
                        return;
                    }
                    try {
                        // Parsed off the UI path and handed to the posted render. It is final so
                        // the anonymous task can capture it.
                        final ArrayList<TaskData> tasks = new ArrayList<>();
                        // getJSONArray and getJSONObject throw when "list" or an entry is missing
                        // or has the wrong type. The catch then drops the whole batch, and no
                        // render is posted.
                        JSONArray listArr = json.getJSONArray("list");
                        for (int i = 0; i < listArr.length(); ++i) {
                            JSONObject item = listArr.getJSONObject(i);
                            TaskData task = parseDailyTask(item);
                            if (task != null) {
                                tasks.add(task);
                            }
                        }
                        // Replaces the daily rows only after the whole list has parsed.
                        TalkUiManager.getInstance().post(new BaseTask() {
                            @Override
                            public void execute() {
                                renderDailyTasks(tasks);
                            }
                        });
                    } catch (JSONException ignored) {
                    }
                }
            });
        }

        /**
         * Turns one daily entry into TaskData, or returns null when "name" is empty so the caller
         * skips it. Both title and type start as the name. addTaskItem later switches on title and
         * overwrites type with a display label.
         */
        private TaskData parseDailyTask(JSONObject json) {
            TaskData task = new TaskData();
            task.title = json.optString("name");
            if (StringUtils.isEmpty(task.title)) {
                return null;
            }
            task.type = json.optString("name");
            task.subtitle = json.optString("desc");
            // A missing "beans" becomes 0.
            task.beans = json.optInt("beans");
            JSONArray subTasksArr = json.optJSONArray("sub_tasks");
            // Without sub_tasks the entry is returned as is, and subTasks keeps whatever value
            // TaskData gives it by default.
            if (subTasksArr == null || subTasksArr.length() == 0) {
                return task;
            }
            task.subTasks = new ArrayList<>();
            // Each sub-task copies the parent title and reads id, title (stored as type), beans
            // and status. One with a missing id, title or beans throws and is skipped alone. For
            // example, three entries with one lacking "id" yield two sub-tasks.
            for (int k = 0; k < subTasksArr.length(); ++k) {
                try {
                    JSONObject subJson = subTasksArr.getJSONObject(k);
                    TaskData subTask = new TaskData();
                    subTask.title = task.title;
                    subTask.taskId = subJson.getString("id");
                    subTask.type = subJson.getString("title");
                    subTask.beans = subJson.getInt("beans");
                    subTask.status = subJson.optInt("status");
                    task.subTasks.add(subTask);
                } catch (JSONException ignored) {

                }
            }
            return task;
        }

        /**
         * Reloads the sign-in days and rebinds the calendar. showBanner is passed through to
         * decide whether bindDays opens the confirmation dialog.
         */
        private void updateSignInCalendar(final boolean showBanner) {
            SignInManager.getInstance().loadSignInStatus(new ResultCallback() {
                @Override
                public void onResult(Object r) {
                    // Unchecked cast of the loader's result. bindDays then reads indices 0 to 6,
                    // so the list needs at least seven days.
                    ArrayList<SignInDay> days = (ArrayList<SignInDay>) r;
                    signInCalendar.bindDays(days, showBanner);
                }
            });
        }

        /**
         * Rebuilds the advanced section from taskStatus. Old rows are detached before the list is
         * cleared, so they do not linger as children. Rows are built in a fixed order: join group,
         * friend request, first chat, original post, danmu, random post.
         */
        private void renderAdvancedItems() {
            if (advancedItems.size() > 0) {
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView: advancedItems) {
                    removeView(itemView);
                }
                advancedItems.clear();
            }

            // Status 2 skips the task entirely. Status 0 gives a blue button that leads to the
            // action, and any other value gives an orange claim button.
            if (taskStatus.firstJoinGroup != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("加入感兴趣的圈子","有趣的圈子那么多，一定有你喜欢的", 18);
                // Wraps the action item in the package-level row view that the measure and layout
                // passes stack.
                advancedItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.firstJoinGroup == 0) {
                    actionItem.setBlueAction("去加入", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the overlay this screen lives in and switches the main view
                            // to page index 1.
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(1);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the same key the server used in the list, so the claim matches
                            // this task.
                            rewardCallback.onResult("first_join_group_task");
                        }
                    });
                }
            }

            if (taskStatus.firstFriendApplication != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("发起一个好友申请","加个好友吧，说不定很聊得来呢", 18);
                advancedItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.firstFriendApplication == 0) {
                    actionItem.setBlueAction("去发起", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the friend recommendation screen with showView. No refresh is
                            // attached to its closing.
                            WaWholeRecommendFriend view = new WaWholeRecommendFriend(getContext());
                            TalkUiManager.getInstance().showView(view);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("first_friend_application");
                        }
                    });
                }
            }

            if (taskStatus.firstPrivateComment != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("第一次聊天","一句简单的你好，说不定就能让你找到灵魂伴侣", 18);
                advancedItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.firstPrivateComment == 0) {
                    actionItem.setBlueAction("去聊天", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the overlay and moves the main view to page index 3.
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(3);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("first_private_comment");
                        }
                    });
                }
            }

            if (taskStatus.firstOriginalPost != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("第一个原创帖子","发布第一条原创的帖子，就能获得聊豆", 18);
                advancedItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.firstOriginalPost == 0) {
                    actionItem.setBlueAction("去发布", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the post editor with no group. The popup uses the editor's own
                            // callback, so closing it does not refresh this list as the profile
                            // popups do.
                            WaEditUGCView view = new WaEditUGCView(getContext(), (FansGroup) null);
                            TalkUiManager.getInstance().showPopup(view, view.getUGCViewCallback());
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("first_original_lego_task");
                        }
                    });
                }
            }

            if (taskStatus.firstDanmu != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("第一个弹幕","神奇的弹幕，可以打在帖子的任意地方，还不快去试试", 18);
                advancedItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.firstDanmu == 0) {
                    actionItem.setBlueAction("去试试", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Closes the overlay and returns the main view to page index 0. The
                            // random-post row below does the same.
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("first_group_danmu_task");
                        }
                    });
                }
            }

            if (taskStatus.firstRandomPost != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("试试随机投稿","把你觉得好的帖子随机投递出去，等待缘分悄悄降临", 18);
                advancedItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.firstRandomPost == 0) {
                    actionItem.setBlueAction("去试试", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("first_random_lego_post_task");
                        }
                    });
                }
            }

            // Re-adds the rebuilt rows after the existing children. Their positions come from
            // onLayout, not from the order they were added.
            for (cn.fenbedex.talkmoment.card_feature.task.TaskListView item : advancedItems) {
                addView(item);
            }
        }

        /**
         * Rebuilds the newcomer section in a fixed order, from avatar through school or career.
         * Status handling matches the advanced section. The reward shown is 18 for most rows, 10
         * for group background, and 50 for the experiencer and taste-group rows.
         */
        private void renderNewcomerItems() {
            if (freshManItems.size() > 0) {
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView: freshManItems) {
                    removeView(itemView);
                }
                freshManItems.clear();
            }

            if (taskStatus.avatar != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置头像","快去设置一个令人难忘的头像吧", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.avatar == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The profile editor is opened in task mode. Its removal callback
                            // refreshes all sections, so finishing an edit updates this row's
                            // status. The nickname, gender, taste and school or career rows use
                            // the same flow.
                            UserProfileView view = new UserProfileView(getContext());
                            view.setEnterFromTask(true);
                            TalkUiManager.getInstance().showPopup(view, new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("avatar_task");
                        }
                    });
                }
            }

            if (taskStatus.nickname != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置昵称","人在江湖飘，昵称很重要", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.nickname == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfileView view = new UserProfileView(getContext());
                            view.setEnterFromTask(true);
                            TalkUiManager.getInstance().showPopup(view, new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("nickname_task");
                        }
                    });
                }
            }

            if (taskStatus.gender != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置性别","让小哥哥或者小姐姐更好的找到你", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.gender == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfileView view = new UserProfileView(getContext());
                            view.setEnterFromTask(true);
                            TalkUiManager.getInstance().showPopup(view, new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("gender_task");
                        }
                    });
                }
            }

            if (taskStatus.taste != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置兴趣","让我们更懂你的喜爱，推荐更多你喜欢的帖子", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.taste == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfileView view = new UserProfileView(getContext());
                            view.setEnterFromTask(true);
                            TalkUiManager.getInstance().showPopup(view, new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("taste_task");
                        }
                    });
                }
            }

            if (taskStatus.groupAvatar != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置圈子头像","也为你的圈子设置一个令人难忘的头像吧", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.groupAvatar == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Installs a one-shot page listener before entering the user's own
                            // group. When that page goes away it refreshes and clears itself with
                            // null, so later group pages do not trigger refreshes.
                            FansGroupManager.getInstance().setPageListener(new ActionCallbacks.ActionCallback(){
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                    FansGroupManager.getInstance().setPageListener((ActionCallbacks.LifecycleListener) null);
                                }
                            });
                            // Called after the listener is set, so the listener is in place when
                            // the group page opens.
                            FansGroupManager.getInstance().enterOwnGroup(getContext(), false);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("group_avatar_task");
                        }
                    });
                }
            }

            if (taskStatus.groupBackground != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置圈子背景","设置自己圈子的背景图片，更吸引成员加入", 10);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.groupBackground == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Same one-shot listener flow as the group avatar row, because both
                            // tasks are completed on the user's own group page.
                            FansGroupManager.getInstance().setPageListener(new ActionCallbacks.ActionCallback(){
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                    FansGroupManager.getInstance().setPageListener((ActionCallbacks.LifecycleListener) null);
                                }
                            });
                            FansGroupManager.getInstance().enterOwnGroup(getContext(), false);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("group_background_task");
                        }
                    });
                }
            }

            if (taskStatus.drawPrize != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("完成一次抽奖","四种奖盘任君选，集齐碎片赢大奖", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.drawPrize == 0) {
                    actionItem.setBlueAction("去抽奖", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Passes the current beanCount, which beanChangeCallback keeps up to
                            // date while this view is attached.
                            LotteryView view = new LotteryView(getContext(), beanCount);
                            view.setEnterFromTask(true);
                            TalkUiManager.getInstance().showPopup(view, new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("draw_prize_task");
                        }
                    });
                }
            }

            if (taskStatus.topUp != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("完成一次充值","成功完成一次任意金额充值", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.topUp == 0) {
                    actionItem.setBlueAction("去充值", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the recharge popup. Its removal triggers a refresh so a
                            // completed top-up can show as claimable.
                            TalkUiManager.getInstance().showPopup(new PhoneRechargeView(getContext(), true), new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("top_up_task");
                        }
                    });
                }
            }

            if (taskStatus.beExperiencer != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("成为聊点体验官","名额有限，先到先得", 50);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.beExperiencer == 0) {
                    actionItem.setBlueAction("去成为", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Requests experiencer status for the current user. A request error, a
                            // null body or a nonzero err_no ends silently.
                            String url = "https://api.service.example/points_center/user/be/experiencer";
                            String params = "{\"uid\":" + UserManager.getInstance().getUserId() + "}";
                            ApiClient.post(url, params, new ApiClient.ResultCallback() {
                                @Override
                                public void onResult(Exception e, String s) {
                                    if (e != null || s == null) {
                                        return;
                                    }
                                    try {
                                        JSONObject json = new JSONObject(s);
                                        // getInt and getJSONObject throw when err_no or result is
                                        // missing. The catch below only prints the stack trace.
                                        if (json.getInt("err_no") != 0) {
                                            return;
                                        }
                                        JSONObject resultJson = json.getJSONObject("result");
                                        JSONObject errorJson = resultJson.optJSONObject("error");
                                        // A result.error object means the request was refused. Its
                                        // message is shown as a red toast when non-empty, and
                                        // nothing else happens.
                                        if (errorJson != null) {
                                            String err_msg = errorJson.optString("err_msg");
                                            if (StringUtils.isNotEmpty(err_msg)) {
                                                TalkUiManager.getInstance().showRedToast(err_msg);
                                            }
                                        } else {
                                            int totalBean = 0;
                                            // When bean_status is present, its total_bean is
                                            // passed to TalkUiManager.notifySizeChanged with the
                                            // first argument 50.
                                            JSONObject beanStatus = resultJson.optJSONObject("bean_status");
                                            if (beanStatus != null) {
                                                totalBean = beanStatus.optInt("total_bean");
                                                TalkUiManager.getInstance().notifySizeChanged(50, totalBean);
                                            }
                                            // Joins the fixed group whose id is given as the
                                            // second argument. A non-null message reports a
                                            // failure as a toast. A null message means success:
                                            // after 200 ms the view shows a toast, opens that same
                                            // group and refreshes the sections.
                                            FansGroupManager.getInstance().joinGroup(new ResultCallback<String>() {
                                                @Override
                                                public void onResult(String msg) {
                                                    if (msg != null) {
                                                        TalkUiManager.getInstance().showResultToast(msg);
                                                    } else {
                                                        // Delays the follow-up by 200 ms instead of running
                                                        // it straight from the join callback.
                                                        TalkUiManager.getInstance().postDelayed(new BaseTask() {
                                                            @Override
                                                            public void execute() {
                                                                TalkUiManager.getInstance().showDarkToast("加入成功~");
                                                                FansGroupManager.getInstance().openGroupByIdDefault(getContext(), "a9adb7f0515c479a979b257b9c23e05d");
                                                                refresh();
                                                            }
                                                        }, 200L);
                                                    }
                                                }
                                            }, "a9adb7f0515c479a979b257b9c23e05d", null);
                                        }
                                    } catch (JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // Status other than 0 or 2: the button claims the experiencer reward by key.
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("be_experiencer_task");
                        }
                    });
                }
            }

            if (taskStatus.joinTasteGroup != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("加入感兴趣的圈子","有趣的圈子那么多，一定有你喜欢的", 50);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.joinTasteGroup == 0) {
                    actionItem.setBlueAction("去加入", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the taste picker with showView; no refresh is attached to it
                            // here.
                            NewcomerTasteView view = new NewcomerTasteView(getContext());
                            TalkUiManager.getInstance().showView(view);
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("join_taste_group_task");
                        }
                    });
                }
            }

            if (taskStatus.schoolCareer != 2) {
                TaskActionItemView actionItem = new TaskActionItemView(getContext());
                actionItem.setTitlesAndReward("设置学校或职业","设置学校或职业", 18);
                freshManItems.add(new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), actionItem));
                if (taskStatus.schoolCareer == 0) {
                    actionItem.setBlueAction("去设置", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            UserProfileView view = new UserProfileView(getContext());
                            view.setEnterFromTask(true);
                            TalkUiManager.getInstance().showPopup(view, new ActionCallbacks.ActionCallback() {
                                @Override
                                public void onViewRemoved() {
                                    super.onViewRemoved();
                                    refresh();
                                }
                            });
                        }
                    });
                } else {
                    actionItem.setOrangeAction("领聊豆", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            rewardCallback.onResult("school_career_task");
                        }
                    });
                }
            }

            // Adds the rebuilt newcomer rows back as children so they can be measured and drawn.
            for (cn.fenbedex.talkmoment.card_feature.task.TaskListView item : freshManItems) {
                addView(item);
            }
        }

        /**
         * Returns the live list itself, which each daily render clears and refills.
         */
        public List<cn.fenbedex.talkmoment.card_feature.task.TaskListView> getCommonTaskItems() {
            return commonItems;
        }

        /**
         * Also the live list, rebuilt by every newcomer render.
         */
        public List<cn.fenbedex.talkmoment.card_feature.task.TaskListView> getFreshManTaskItems() {
            return freshManItems;
        }

        /**
         * Always removes the previous daily rows, even when the new data is empty. Entries that
         * addTaskItem does not recognise produce no row.
         */
        private void renderDailyTasks(ArrayList<TaskData> taskData) {
            for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView: commonItems) {
                removeView(itemView);
            }
            commonItems.clear();
            for (TaskData data : taskData) {
                addTaskItem(data);
            }
            for (cn.fenbedex.talkmoment.card_feature.task.TaskListView item : commonItems) {
                addView(item);
            }
        }

        /**
         * Sums the page height in the same order onLayout places things. The 190dp header
         * background adds nothing, because the calendar's 144dp top offset already overlaps it.
         * For example, at density 1 with a 100px calendar and three 60px newcomer rows: 144 + 100
         * + 8 + 40 + 1 + 180 + 8 = 481.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);

            UiUtils.measureExact(headerBg, width, UiUtils.dpToPxRounded(190));

            // A measure spec of 0 is UNSPECIFIED with size 0, so both texts take their natural
            // size.
            beanCountText.measure(0, 0);
            myBeansLabel.measure(0, 0);
            UiUtils.measureSquare(beanIcon, UiUtils.dpToPxRounded(16));

            // The calendar width is the full width minus 8dp on each side, matching the 8dp left
            // margin used in onLayout. Its height stays unspecified.
            signInCalendar.measure(MeasureSpec.makeMeasureSpec(width - UiUtils.dpToPxRounded(8) * 2, MeasureSpec.EXACTLY), 0);

            int height = layoutHelper.getTopMargin(signInCalendar) + signInCalendar.getMeasuredHeight();

            // An empty section adds neither its title nor any spacing, so the whole block
            // collapses.
            if (freshManItems.size() > 0) {
                UiUtils.measureExact(freshManTitle, width, UiUtils.dpToPxRounded(40));
                height += layoutHelper.getTopMargin(freshManTitle) + freshManTitle.getMeasuredHeight() + layoutHelper.getBottomMargin(freshManTitle);
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView : freshManItems) {
                    // Rows get the parent's width spec and an unspecified height, so each row sets
                    // its own height.
                    itemView.measure(widthMeasureSpec, 0);
                    height += itemView.getMeasuredHeight();
                }
            }

            if (advancedItems.size() > 0) {
                UiUtils.measureExact(advancedTitle, width, UiUtils.dpToPxRounded(40));
                height += layoutHelper.getTopMargin(advancedTitle) + advancedTitle.getMeasuredHeight() + layoutHelper.getBottomMargin(advancedTitle);
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView : advancedItems) {
                    itemView.measure(widthMeasureSpec, 0);
                    height += itemView.getMeasuredHeight();
                }
            }

            if (commonItems.size() > 0) {
                UiUtils.measureExact(dailyTitle, width, UiUtils.dpToPxRounded(40));
                height += layoutHelper.getTopMargin(dailyTitle) + dailyTitle.getMeasuredHeight() + layoutHelper.getBottomMargin(dailyTitle);
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView : commonItems) {
                    itemView.measure(widthMeasureSpec, 0);
                    height += itemView.getMeasuredHeight();
                }
            }

            // Adds 8dp of space below the last section.
            height += UiUtils.dpToPxRounded(8);

            setMeasuredDimension(width, height);
        }

        /**
         * Places children top to bottom, adding the same amounts that onMeasure added. If the two
         * passes drift apart, rows overlap or fall outside the measured height.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int y = 0;
            int x = 0;

            UiUtils.layoutAt(headerBg, 0, 0);

            // Centres the bean total horizontally at its 72dp top margin.
            UiUtils.alignHorizontally(beanCountText, this, layoutHelper.getTopMargin(beanCountText));

            // Centres the icon-and-label pair as one unit under the total. For example, width
            // 1080, icon 48 and label 200 give x = 416, so the icon sits at 416 and the label at
            // 464.
            x = (getMeasuredWidth() - beanIcon.getMeasuredWidth() - myBeansLabel.getMeasuredWidth()) / 2;

            UiUtils.layoutAt(myBeansLabel, x + beanIcon.getMeasuredWidth(), beanCountText.getBottom());
            // Places the icon at x, vertically aligned with the label placed on the line above.
            UiUtils.alignVertically(beanIcon, myBeansLabel, x);

            x = layoutHelper.getLeftMargin(signInCalendar);
            y = layoutHelper.getTopMargin(signInCalendar);
            UiUtils.layoutAt(signInCalendar, x, y);
            // Every section below starts from the calendar's bottom edge; the header background
            // does not move y.
            y = signInCalendar.getBottom();

            if (freshManItems.size() > 0) {
                y += layoutHelper.getTopMargin(freshManTitle);
                UiUtils.layoutAt(freshManTitle, 0, y);
                y += freshManTitle.getMeasuredHeight() + layoutHelper.getBottomMargin(freshManTitle);
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView : freshManItems) {
                    UiUtils.layoutAt(itemView, 0, y);
                    y += itemView.getMeasuredHeight();
                }
            }

            if (advancedItems.size() > 0) {
                y += layoutHelper.getTopMargin(advancedTitle);
                UiUtils.layoutAt(advancedTitle, 0, y);
                y += advancedTitle.getMeasuredHeight() + layoutHelper.getBottomMargin(advancedTitle);
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView : advancedItems) {
                    UiUtils.layoutAt(itemView, 0, y);
                    y += itemView.getMeasuredHeight();
                }
            }

            if (commonItems.size() > 0) {
                y += layoutHelper.getTopMargin(dailyTitle);
                UiUtils.layoutAt(dailyTitle, 0, y);
                y += dailyTitle.getMeasuredHeight() + layoutHelper.getBottomMargin(dailyTitle);
                for (cn.fenbedex.talkmoment.card_feature.task.TaskListView itemView : commonItems) {
                    UiUtils.layoutAt(itemView, 0, y);
                    y += itemView.getMeasuredHeight();
                }
            }
        }

        /**
         * Maps a known daily task name to its display label, button text and debounced click
         * action, then appends a row. Any other name returns before a row is made, so that task is
         * not shown.
         */
        private void addTaskItem(TaskData data) {
            // Switches on the original server name, which parseDailyTask stored in title.
            switch (data.title) {
                case "lego_like":
                    data.type = "点赞";
                    data.description = "去点赞";
                    data.onClickListener = new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            TalkUiManager.getInstance().hideFeature();
                            // Moves the main view to page 0, then switches its home view to page
                            // index 1.
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                            TalkUiManager.getInstance().container.getMainView().getHomeView().setCurrentItem(1);
                        }
                    };
                    break;
                case "quality_lego":
                    data.type = "优质帖子";
                    data.description = "去发布";
                    data.onClickListener = new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            WaEditUGCView view = new WaEditUGCView(getContext(), (FansGroup) null);
                            // Opens the editor with showView, where the matching advanced row uses
                            // showPopup.
                            TalkUiManager.getInstance().showView(view);
                        }
                    };
                    break;
                case "quality_comment":
                    data.type = "优质评论";
                    data.description = "去评论";
                    data.onClickListener = new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                        }
                    };
                    break;
                case "quality_danmu":
                    data.type = "优质弹幕";
                    data.description = "打弹幕";
                    data.onClickListener = new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                        }
                    };
                    break;
                case "random_post":
                    data.type = "随机投稿";
                    data.description = "去投稿";
                    data.onClickListener = new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                        }
                    };
                    break;
                case "lego_share":
                    data.type = "分享";
                    data.description = "去分享";
                    data.onClickListener = new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            TalkUiManager.getInstance().hideFeature();
                            TalkUiManager.getInstance().container.getMainView().setCurrentItem(0);
                        }
                    };
                    break;
                // Unknown names exit here, so commonItems only holds the six known kinds.
                default:
                    return;
            }
            // The row view reads the display fields that the switch just filled in.
            cn.fenbedex.talkmoment.card_feature.task.TaskListView item = new cn.fenbedex.talkmoment.card_feature.task.TaskListView(getContext(), data);
            commonItems.add(item);
        }
    }

    /**
     * Takes the given size as is. The scroll view receives the full specs so it fills this view,
     * while the title bar and badge keep their natural heights.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A height spec of 0 lets the title bar choose its own height; onLayout uses that height
        // to centre the badge.
        titleBar.measure(widthMeasureSpec, 0);
        scrollView.measure(widthMeasureSpec, heightMeasureSpec);

        // Measured at natural size; setBeanText has already set its width from the text.
        beanBadge.measure(0, 0);

        setMeasuredDimension(width, height);
    }

    /**
     * The scroll view and title bar both start at the origin, so the bar covers the top of the
     * content. The badge is right-aligned inside the default padding and centred in the part of
     * the bar below the status bar. For example, status 60, bar 200 and badge 50 give y = 60 +
     * (200 - 60 - 50) / 2 = 105.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(scrollView, 0, 0);
        UiUtils.layoutAt(titleBar, 0, 0);
        int statusBarHeight = UiUtils.getStatusBarHeight();

        UiUtils.layoutAt(beanBadge, getMeasuredWidth() - beanBadge.getMeasuredWidth() - UiUtils.getDefaultPadding(),
                statusBarHeight + (titleBar.getMeasuredHeight() - statusBarHeight - beanBadge.getMeasuredHeight()) / 2);
    }

    /**
     * Set from the constructor, changed by beanChangeCallback and read by the lottery popup. The
     * content view's constructor reads it, so it must be assigned before that view is created.
     */
    private int beanCount;
    /**
     * Bean count shown in the title bar. It is invisible at the top of the page and appears as the
     * user scrolls.
     */
    private IconLabelView beanBadge;

    /**
     * Assigns beanCount first because TaskListView's constructor reads it for the initial text.
     */
    public TaskCenterView(@NonNull Context context, final int beanCount) {
        super(context);
        this.beanCount = beanCount;

        setBackgroundColor(0xFFEFF1F4);

        contentView = new TaskListView(getContext());
        // The anonymous scroll view ties both fades to the scroll position. It reads titleBar and
        // beanBadge, which are created further down in this constructor.
        scrollView = new ScrollView(getContext()) {
            @Override
            protected void onScrollChanged(int l, int t, int oldl, int oldt) {
                super.onScrollChanged(l, t, oldl, oldt);
                // Alpha is the offset divided by 400, clamped to 0..1. At 100 px it is 0.25, and
                // at 400 px or more the bar is opaque. beanBadge gets the same value.
                titleBar.setBgAlpha(Math.max(0, Math.min((t * 1.0f / 400), 1)));
                beanBadge.setAlpha(Math.max(0, Math.min((t * 1.0f / 400), 1)));
            }
        };
        scrollView.addView(contentView);
        // Added before the title bar and badge so those draw above the scrolling content.
        addView(scrollView);

        titleBar = new TitleBar2(getContext());
        titleBar.setTitle("任务中心");
        // Starts transparent to match a scroll offset of 0.
        titleBar.setBgAlpha(0);
        titleBar.setAllBackViewColor(0xFFFF7A00);
        titleBar.setTitleColor(0xFFFFFFFF);
        titleBar.setWhiteBackArrow(true);
        addView(titleBar);

        beanBadge = new IconLabelView(context, R.drawable.user_self_chatbean, "");
        beanBadge.setTextColor(0xFFFFFFFF);
        // Hidden until the page scrolls, so at first only the large header total shows the count.
        beanBadge.setAlpha(0);
        setBeanText("" + beanCount);
        addView(beanBadge);
    }

    /**
     * Sets the badge text and its first dimension to the text's measured pixel width plus 16dp,
     * with zeros for the other three. Longer numbers therefore widen the badge.
     */
    private void setBeanText(String text) {
        beanBadge.setText(text);
        beanBadge.setDimensions(
                TextHelper.measureTextWidth(
                        beanBadge.getTextView().getPaint(),
                        text) + UiUtils.dpToPx(16),
                0, 0, 0
        );
    }

    /**
     * Content of the sign-in confirmation dialog: one styled line with the day count and bean
     * reward, and one hint line under it. The text is fixed when the view is constructed.
     */
    static class SignedBannerView extends FrameLayout {
        private TextView bannerText;
        private TextView hintText;

        public SignedBannerView(@NonNull Context context, int days, int beans) {
            super(context);
            bannerText = new TextView(getContext());
            final String daysStr = String.valueOf(days);
            final String beanStr = " +" + beans;
            SpannableStringBuilder sb = new SpannableStringBuilder();
            // Each piece is appended and then styled over just its own range, starting at the new
            // length minus the piece length. For example, the first three characters get span
            // 0..3, then daysStr "5" gets 3..4.
            sb.append("已签到").setSpan(new ForegroundColorSpan(0xFF424242),
                    sb.length() - "已签到".length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(daysStr).setSpan(new ForegroundColorSpan(0xFFFF7803),
                    sb.length() - daysStr.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append("天,").setSpan(new ForegroundColorSpan(0xFF424242),
                    sb.length() - "天,".length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // ImageSpan draws using the drawable's bounds, so they are set to its intrinsic size
            // first.
            Drawable beanDrawable = getResources().getDrawable(R.drawable.dialog_bean);
            beanDrawable.setBounds(0, 0, beanDrawable.getIntrinsicWidth(), beanDrawable.getIntrinsicHeight());
            // The appended character is a placeholder that the ImageSpan draws over with the bean
            // image on the text baseline.
            sb.append("豆").setSpan(new ImageSpan(beanDrawable, ImageSpan.ALIGN_BASELINE),
                    sb.length() - "豆".length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sb.append(beanStr).setSpan(new ForegroundColorSpan(0xFFFF6F00),
                    sb.length() - beanStr.length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            // Sets a 17dp pixel size over the whole text, so every piece, including the reward,
            // renders at one size.
            sb.setSpan(new AbsoluteSizeSpan(UiUtils.dpToPxRounded(17)),
                    0, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            bannerText.setText(sb);
            addView(bannerText);

            hintText = new TextView(getContext());
            hintText.setTextSize(12);
            hintText.setTextColor(0xFF424242);
            hintText.setText("攒够100个聊豆，就可以抽奖啦");
            addView(hintText);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            bannerText.measure(0, 0);
            hintText.measure(0, 0);

            // Width is the wider of the two lines, and height is both lines plus a 4dp gap.
            int width = Math.max(bannerText.getMeasuredWidth(), hintText.getMeasuredWidth());
            int height = bannerText.getMeasuredHeight() + hintText.getMeasuredHeight() + UiUtils.dpToPxRounded(4);

            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            // Centres each line within the width computed in onMeasure.
            int x = (getMeasuredWidth() - bannerText.getMeasuredWidth()) / 2;
            UiUtils.layoutAt(bannerText, x, 0);

            x = (getMeasuredWidth() - hintText.getMeasuredWidth()) / 2;
            int y = bannerText.getBottom() + UiUtils.dpToPxRounded(4);
            UiUtils.layoutAt(hintText, x, y);
        }
    }

    /**
     * White rounded card with a title above one row of day cells. The row stays empty until
     * bindDays adds the cells. Cell spacing is spread so the row runs from sidePadding to
     * endPadding.
     */
    public static class SignInCalendarView extends FrameLayout {
        /**
         * One day cell: a 40dp reward square above a day label. The checked state swaps the
         * square's background and greys both texts.
         */
        static class SignInDayView extends FrameLayout implements Checkable {
            TextView beanText;
            TextView dayText;
            private boolean checked;

            public SignInDayView(Context context) {
                super(context);
                beanText = new TextView(getContext());
                beanText.setBackgroundResource(R.drawable.task_days_uncheck);
                beanText.setTextColor(0xFFFFFFFF);
                beanText.setTextSize(14);
                beanText.setGravity(Gravity.CENTER);
                addView(beanText);

                dayText = new TextView(getContext());
                dayText.setTextColor(0xFFFF7A00);
                dayText.setTextSize(12);
                addView(dayText);
            }

            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // The reward square is fixed at 40dp. The cell is as wide as the wider of the
                // square and the label, and 1dp separates them.
                UiUtils.measureSquare(beanText, UiUtils.dpToPxRounded(40));
                dayText.measure(0, 0);

                int width = Math.max(beanText.getMeasuredWidth(), dayText.getMeasuredWidth());
                int height = beanText.getMeasuredHeight() + dayText.getMeasuredHeight() + UiUtils.dpToPxRounded(1);

                setMeasuredDimension(width, height);
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int x = (getMeasuredWidth() - beanText.getMeasuredWidth()) / 2;
                UiUtils.layoutAt(beanText, x, 0);

                x = (getMeasuredWidth() - dayText.getMeasuredWidth()) / 2;
                int y = beanText.getBottom() + UiUtils.dpToPxRounded(1);
                UiUtils.layoutAt(dayText, x, y);
            }

            /**
             * The square shows the day's energy score with a leading plus, and the label shows the
             * day count that bindDays assigned.
             */
            public void bind(SignInDay day) {
                beanText.setText("+" + day.getEnergyScore());
                dayText.setText(day.getCount() + "天");
            }

            /**
             * Replaces the day label with the signed text; bindDays calls it only for the cell at
             * todayIndex.
             */
            public void markSigned() {
                dayText.setText("已签");
            }

            @Override
            public void setChecked(boolean check) {
                checked = check;
                // The checked and unchecked states also swap the text colours: checked turns both
                // texts grey, unchecked restores white and orange.
                beanText.setBackgroundResource(checked ? R.drawable.task_days_checked : R.drawable.task_days_uncheck);
                dayText.setTextColor(check ? 0xFFCCCCCC : 0xFFFF7A00);
                beanText.setTextColor(!check ? 0xFFFFFFFF : 0xFFCCCCCC);
            }

            @Override
            public boolean isChecked() {
                return checked;
            }

            @Override
            public void toggle() {
                // Flips the state through setChecked so the colours stay in step.
                setChecked(!checked);
            }
        }

        private TextView titleText;
        /**
         * Cells currently attached to this view, rebuilt by each bindDays call.
         */
        private List<SignInDayView> dayCells = new ArrayList<>();

        /**
         * topPadding sits above the title, sidePadding and endPadding bound the cell row on the
         * left and right, and titleSpacing is used only in the height sum.
         */
        private final int topPadding = UiUtils.dpToPxRounded(8);
        private final int sidePadding = UiUtils.dpToPxRounded(8);
        private final int endPadding = UiUtils.dpToPxRounded(8);
        private final int titleSpacing = UiUtils.dpToPxRounded(16);

        public SignInCalendarView(@NonNull Context context) {
            super(context);
            setBackgroundResource(R.drawable.radius_ffffff_8);

            titleText = new TextView(getContext());
            titleText.setTextColor(0xFF808080);
            titleText.setTextSize(14);
            titleText.setText("- 签到领聊豆 -");
            addView(titleText);
        }

        /**
         * Uses the first seven days and needs at least seven. It numbers them 1 to 7 by calling
         * setCount on the given objects. todayIndex ends as the last index whose isSignedToday is
         * true, or 0 if none is. For example, with days 0-2 signed, cells 0-2 are checked and cell
         * 2's label changes.
         */
        private void bindDays(List<SignInDay> days, boolean update) {
            // Removes the old cells before building new ones, so repeated binds do not stack
            // cells.
            for (SignInDayView cell : dayCells) {
                removeView(cell);
            }
            dayCells.clear();
            int todayIndex = 0;
            for (int i = 0;i < 7;i ++) {
                final SignInDay day = days.get(i);
                day.setCount(i + 1);
                if (day.isSignedToday()) {
                    todayIndex = i;
                }
            }

            for (int i = 0;i < 7;++i) {
                final SignInDay day = days.get(i);
                SignInDayView dayCell = new SignInDayView(getContext());
                dayCell.bind(day);
                dayCells.add(dayCell);
                addView(dayCell);
                // The checked state follows isSignedToday for every cell, independently of which
                // cell gets the signed label.
                dayCell.setChecked(day.isSignedToday());
                if (i == todayIndex) {
                    dayCell.markSigned();
                }
            }

            // Only when update is true does a confirmation dialog open with a banner for the
            // todayIndex day. Its OK button dismisses the popup through TalkUiManager.
            if (update) {
                final ConfirmDialog dialogView = new ConfirmDialog(getContext());
                dialogView.setOkText("确认");
                dialogView.getActionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TalkUiManager.getInstance().dismissPopup();
                    }
                });
                // For example, todayIndex 2 shows count 3 and that day's energy score.
                dialogView.setContentView(new SignedBannerView(getContext(), days.get(todayIndex).getCount(), days.get(todayIndex).getEnergyScore()));
                dialogView.setContenViewPaddingTop(UiUtils.dpToPxRounded(30));
                TalkUiManager.getInstance().showPopup(dialogView, (ActionCallbacks.LifecycleListener) null);
            }
        }

        /**
         * The width comes straight from the spec. The height sums the top padding, 16dp title
         * spacing, title, one cell height and 5dp, since every cell has the same structure.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            titleText.measure(0, 0);

            if (dayCells.size() > 0) {
                for (SignInDayView cell : dayCells) {
                    cell.measure(0, 0);
                }
            }

            int height = topPadding + titleSpacing + titleText.getMeasuredHeight()
                    + (dayCells.size() > 0 ? (dayCells.get(0).getMeasuredHeight()) : 0) + UiUtils.dpToPxRounded(5);
            setMeasuredDimension(width, height);
        }

        /**
         * Centres the title and lays the cells 12dp below it. The leftover width is split across
         * the gaps. For example, width 1000, paddings 24, seven 120px cells: (1000 - 48 - 840) / 6
         * = 18.67, truncated to 18. The last cell then ends at 972, four pixels short of 976.
         */
        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = (getMeasuredWidth() - titleText.getMeasuredWidth()) / 2;
            int y = topPadding;
            UiUtils.layoutAt(titleText, x, y);

            int cellLeft = sidePadding;
            int cellTop = titleText.getBottom() + UiUtils.dpToPxRounded(12);
            if (dayCells.size() > 0) {
                float spaceWidth = getMeasuredWidth() - sidePadding - endPadding - dayCells.get(0).getMeasuredWidth() * dayCells.size();
                // The gap count is the cell count minus one; the integer cast drops the fraction,
                // so any remainder stays on the right.
                int spacing = (int)(spaceWidth * 1.0f / (dayCells.size() - 1));
                for (SignInDayView cell : dayCells) {
                    UiUtils.layoutAt(cell, cellLeft, cellTop);
                    cellLeft += cell.getMeasuredWidth() + spacing;
                }
            }
        }
    }
}
