/*
 * Builds the settings screen: a shadowed title bar over a scroll view whose single
 * TitledLineLayout holds the rows in the order buildItems adds them. Some rows depend on
 * conditions that are checked only once, at construction. Row taps are debounced, and most of them
 * open other views through TalkUiManager, while the two stored toggles write to GroupSettings. The
 * check-update row starts a network request whose outcome only replaces that row's click listener,
 * so the result appears on the next tap. Attaching and detaching flip the status-bar tint and
 * count openings, and intercept uses the switches list to capture drags that begin on a toggle.
 */
package cn.fenbedex.talkmoment.home.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ValueType;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.DeviceInfo;
import cn.fenbedex.talkmoment.SplashActivity;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WaApplication;
import cn.fenbedex.talkmoment.WaMainActivity;
import cn.fenbedex.talkmoment.widget.TitleBar2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActionCallbacks.ActionCallback;
import unnamed.AccountBindingView;
import unnamed.ApiClient;
import unnamed.ConfirmDialog;
import unnamed.ChatbotUrls;
import unnamed.ConfigItem;
import unnamed.DataCleaner;
import unnamed.DebouncedClickListener;
import unnamed.DebugSettings;
import unnamed.GroupSettings;
import unnamed.NotificationUtils;
import unnamed.SettingItemView;
import unnamed.StatisticsCenter;
import unnamed.SwitchSettingItem;
import unnamed.TitledLineLayout;
import unnamed.TopicSelectView;
import unnamed.TouchInterceptor;
import unnamed.UiUtils;
import unnamed.ClickGuard;
import unnamed.UserManager;

import zmcn.fenbedex.zm.R;

public class SettingsView extends FrameLayout implements TouchInterceptor {
    private TitleBar2 titleBar;
    private ScrollView scrollView;
    private TitledLineLayout settingsContainer;
    private SettingItemView checkUpdateItem;
    /**
     * Stored integer counter under its config key, starting at 0 and raised by one on every attach
     * to a window.
     */
    private ConfigItem openCounter = new ConfigItem(ValueType.INTEGER, "setting_detail_open_count", 0);
    /**
     * Starts false, so the debug version row starts unchecked; that row's listener updates it.
     */
    private boolean pointVersionEnabled = false;
    /**
     * Set on ACTION_DOWN when the press lands inside a registered switch, read on ACTION_MOVE and
     * cleared on ACTION_UP.
     */
    private boolean switchTouched;
    /**
     * Only the data-saving and danmu builders add to this list, so only their switches are
     * hit-tested by intercept.
     */
    private List<Switch> switches = new ArrayList<>();

    public SettingsView(@NonNull Context context) {
        super(context);
        this.setBackgroundColor(UiUtils.getListBackgroundColor());
        titleBar = new TitleBar2(context);
        titleBar.setEnableShadow(true);
        titleBar.setTitle("设置");
        addView(titleBar);

        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);

        settingsContainer = new TitledLineLayout(context);
        // The container draws no title or separator lines; the spacing between groups comes from
        // the getItemLine spacers.
        settingsContainer.setEnableTitle(false);
        settingsContainer.setHasTopBottomLine(false);
        settingsContainer.setHasBottomLine(false);
        settingsContainer.setHasLine(false);
        scrollView.addView(settingsContainer);
        this.addView(scrollView);

        // buildItems appends straight into settingsContainer, so it must run after the container
        // exists.
        buildItems();
    }

    private void buildItems() {
        // Transparent 8dp spacers open the list and separate the account group from the about,
        // update and exit group.
        settingsContainer.addView(getItemLine());
        settingsContainer.addView(createPersonInfoItem());
        settingsContainer.addView(getAccountBinding());
        settingsContainer.addView(createPrivacyItem());
        settingsContainer.addView(createEconomizeSwitch());
        // These conditions are read once. A row left out or added here stays that way for the life
        // of the view, even if the profile or notification state changes while the screen is open.
        if (UserManager.getInstance().isProfileComplete()) {
            settingsContainer.addView(createBarrageSwitch());
        }
        if (!NotificationUtils.isEnabled()) {
            settingsContainer.addView(createNotifyItem());
        }
        settingsContainer.addView(getItemLine());

        // The version switch is shown only while DebugSettings reports DEBUG_MODE at construction
        // time.
        if (DebugSettings.getInstance().getMode() == DebugSettings.DEBUG_MODE) {
            settingsContainer.addView(createVersionSwitch());
        }

        settingsContainer.addView(createAboutItem());
        settingsContainer.addView(createCheckUpdateItem());
        settingsContainer.addView(createExitItem());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Every attach adds one to the counter, including re-attaching the same instance.
        openCounter.setValue(openCounter.getInt() + 1);
        // With no feature container, there is no status bar to retint. Otherwise the bar is set to
        // non-dark while settings are shown, and onDetachedFromWindow sets it back.
        if (TalkUiManager.getInstance().getFeatureContainer() == null) {
            return;
        }
        TalkUiManager.getInstance().getFeatureContainer().setIphoneStatusBarDark(false);
    }

    private SettingItemView getAccountBinding() {
        SettingItemView item = new SettingItemView(getContext(), 0, "账号信息");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ClickGuard drops rapid repeat taps before any side effect, including the
                // statistics event.
                if (ClickGuard.isFastClick()) return;
                StatisticsCenter.getInstance().onEvent(getContext(), "set_account");
                TalkUiManager.getInstance().showPopup(new AccountBindingView(getContext()), new ActionCallback());
            }
        });
        return item;
    }

    private SettingItemView getMyInterest() {
        SettingItemView item = new SettingItemView(getContext(), 0, "我的兴趣");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) return;
                // Opens the topic picker tagged "setting". Its result follows every chosen topic
                // with the flag true and then dismisses the top view.
                TopicSelectView topicSelectView = new TopicSelectView(getContext(), "setting", new ResultCallback<ArrayList>() {
                    @Override
                    public void onResult(ArrayList result) {
                        UserManager.getInstance().followTopicsMulti(result, true);
                        TalkUiManager.getInstance().dismissCurrent();
                    }
                });
                TalkUiManager.getInstance().showPopup(topicSelectView, new ActionCallback());
            }
        });
        return item;
    }

    private SettingItemView getPersonInfo() {
        SettingItemView item = new SettingItemView(getContext(), 0, "个人资料");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) return;
                StatisticsCenter.getInstance().onEvent(getContext(), "set_user");
                // A logged-out user gets the login prompt, and the profile view is not opened.
                if (!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }
                TalkUiManager.getInstance().getFeatureContainer().setIphoneStatusBarDark(true);
                TalkUiManager.getInstance().showPopup(new UserProfileView(getContext()), new ActionCallback());
            }
        });
        return item;
    }

    /**
     * Checked stores the flux (data-saving) flag. The stored value is applied before the listener is
     * attached, so the row starts in the saved state.
     */
    private SwitchSettingItem createEconomizeSwitch() {
        SwitchSettingItem item = new SwitchSettingItem(getContext(), 0, "省流模式");
        item.setChecked(GroupSettings.getInstance().isFlux());
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                StatisticsCenter.getInstance().onEvent(getContext(), "set_economize");
                GroupSettings.getInstance().setFlux(isChecked);
            }
        });
        switches.add(item.getSwitch());
        return item;
    }

    private SwitchSettingItem createBarrageSwitch() {
        SwitchSettingItem item = new SwitchSettingItem(getContext(), 0, "弹幕功能");
        // Unlike the data-saving row, this row attaches its listener before the stored danmu value
        // is applied.
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GroupSettings.getInstance().setDanmuOn(isChecked);
            }
        });
        item.setChecked(GroupSettings.getInstance().isDanmuOn());
        switches.add(item.getSwitch());
        return item;
    }

    private SwitchSettingItem createVersionSwitch() {
        SwitchSettingItem item = new SwitchSettingItem(getContext(), 0, "切换到聊点版本");
        // Checked switches DebugSettings to NORMAL_MODE, and unchecked switches it back to
        // DEBUG_MODE. This switch is not added to switches, so intercept does not capture drags on
        // it.
        item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pointVersionEnabled = isChecked;
                if (pointVersionEnabled) {
                    DebugSettings.getInstance().setMode(DebugSettings.NORMAL_MODE);
                } else {
                    DebugSettings.getInstance().setMode(DebugSettings.DEBUG_MODE);
                }
            }
        });
        item.setChecked(pointVersionEnabled);
        return item;
    }

    @NonNull
    private SettingItemView createCheckUpdateItem() {
        // Kept in a field because checkUpdate and its callbacks later replace its listener and
        // attach the badge.
        checkUpdateItem = new SettingItemView(getContext(), 0, "检查更新");
        checkUpdateItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) return;
                // This listener lasts only until a response is handled, because each outcome
                // handled in checkUpdate installs a new listener on this row.
                checkUpdate();
            }
        });
        return checkUpdateItem;
    }

    @NonNull
    private SettingItemView createExitItem() {
        final Context context = getContext();
        SettingItemView item = new SettingItemView(context, 0, "退出登录");
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ClickGuard.isFastClick()) return;
                // The user is logged out before the app restarts from the splash screen.
                UserManager.getInstance().logout();

                // The intent starts from the application context, which is not an Activity, so
                // FLAG_ACTIVITY_NEW_TASK is required.
                Intent intent = new Intent(WaApplication.appContext, SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                WaApplication.appContext.startActivity(intent);

                // The current activity is finished only when the view is hosted by WaMainActivity;
                // any other context keeps running.
                if(context instanceof WaMainActivity){
                    ((WaMainActivity) context).finish();
                }
            }
        });
        return item;
    }

    private View getItemLine() {
        View view = new View(getContext());
        view.setBackgroundColor(Color.TRANSPARENT);
        // Full width and 8dp tall, using LinearLayout params because the container lays rows out
        // vertically.
        view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UiUtils.dpToPx(8)));
        return view;
    }

    private View getLogoutItem() {

        LogoutButton logoutButton = new LogoutButton(getContext());
        // The login state is read once at creation, and the button's text and action do not follow
        // later changes.
        if (UserManager.getInstance().isLoggedIn()) {
            logoutButton.setLoggedInMode();
        } else {
            logoutButton.setLoggedOutMode();
        }
        return logoutButton;
    }

    private void addUpdateBadge() {
        // Posting adds the badge through the view's message queue, whatever thread the network
        // callback runs on.
        post(new BaseTask() {
            @Override
            public void execute() {
                View point = new View(getContext());
                point.setBackgroundResource(R.drawable.point);
                // The badge is a 6dp square view drawn with the point drawable, set as the update
                // row's add-on.
                point.setLayoutParams(new FrameLayout.LayoutParams(ViewUtil.dpToPx(getContext(), 6), ViewUtil.dpToPx(getContext(), 6)));
                checkUpdateItem.setAddOn(point);
            }
        });
    }

    private void checkUpdate() {
        StatisticsCenter.getInstance().onEvent(getContext(), "set_update");
        // The query carries the channel string resource and the current version code as a long.
        String url = "https://api.service.example/versions/get/by/channel" + "?channel=" + getResources().getString(R.string.channel) + "&version_code=" + (long) DeviceInfo.getVersionCode();
        ApiClient.ResultCallback callback = new ApiClient.ResultCallback() {
            @Override
            public void onResult(Exception error, String result) {
                // A transport error or a null body is treated as a failure.
                if (error != null || result == null) {
                    showMessage("检查更新失败，请稍后重试");
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        // A missing err_no defaults to -1, so only an explicit 0 counts as
                        // success.
                        if (json.optInt("err_no", -1) != 0) {
                            showMessage("检查更新失败，请稍后重试");
                        } else {
                            JSONObject content = json.optJSONObject("result");
                            // A missing or non-object "result" field means there is no update.
                            if (content == null) {
                                showMessage("暂无更新，谢谢关注！");
                            } else {
                                // getInt and getString throw JSONException when a key is missing
                                // or has the wrong type; the catch below turns that into the
                                // failure message.
                                final int version = content.getInt("version_code");
                                final String desc = content.getString("des");
                                final String downloadUrl = content.getString("download_url");
                                // When the version is newer, the badge appears and every later tap
                                // reopens the update dialog with this description and download
                                // link.
                                if (ChatbotUrls.isVersionNewer(version)) {
                                    addUpdateBadge();
                                    checkUpdateItem.setOnClickListener(new OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if (ClickGuard.isFastClick()) return;
                                            showUpdateDialog(desc, downloadUrl);
                                        }
                                    });
                                } else {
                                    showMessage("暂无更新，谢谢关注！");
                                }
                            }
                        }
                    } catch (JSONException e) {
                        showMessage("检查更新失败，请稍后重试");
                    }
                }
            }

            // The message is shown on the next click of the update item
            private void showMessage(final String msg) {
                post(new BaseTask() {
                    @Override
                    public void execute() {
                        checkUpdateItem.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ClickGuard.isFastClick()) return;
                                TalkUiManager.getInstance().showRedToast(msg);
                            }
                        });
                    }
                });
            }
        };
        ApiClient.get(url, callback);
    }

    private void showUpdateDialog(final String desc, final String downloadUrl) {
        // The dialog is built and shown through TalkUiManager's post rather than inline in the
        // click.
        TalkUiManager.getInstance().post(new BaseTask() {
            @Override
            public void execute() {
                ConfirmDialog button = new ConfirmDialog(getContext());
                button.getActionButton().setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ClickGuard.isFastClick()) return;
                        // The current feature is hidden before the download URL is handed to
                        // whatever activity handles ACTION_VIEW.
                        TalkUiManager.getInstance().hideFeature();
                        Uri uri = Uri.parse(downloadUrl);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        getContext().startActivity(intent);
                    }
                });
                LinearLayout content = new LinearLayout(getContext());
                content.setOrientation(LinearLayout.VERTICAL);

                TextView topic = new TextView(getContext());
                topic.setText("更新提示");
                topic.setTextSize(22);
                topic.setGravity(Gravity.LEFT);
                topic.setTextColor(getResources().getColor(R.color.common_text));
                content.addView(topic);

                TextView message = new TextView(getContext());
                message.setText(desc);
                // Lines are 1.428 times the normal height, so 14sp text gets lines of about 20sp.
                message.setLineSpacing(0, 1.428f);
                message.setTextSize(14);
                message.setGravity(Gravity.LEFT);
                message.setPadding(0, ViewUtil.dpToPx(getContext(), 16), 0, 0);
                message.setTextColor(getResources().getColor(R.color.warm_grey));
                content.addView(message);

                button.setContentView(content);
                // The dialog is shown with a null callback.
                TalkUiManager.getInstance().showPopup(button, null);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Mirrors onAttachedToWindow by restoring the dark status bar on leaving, and it is
        // skipped when there is no container.
        if (TalkUiManager.getInstance().getFeatureContainer() == null) {
            return;
        }
        TalkUiManager.getInstance().getFeatureContainer().setIphoneStatusBarDark(true);
    }

    @NonNull
    private SettingItemView createPersonInfoItem() {
        SettingItemView item = new SettingItemView(getContext(), 0, "个人资料");
        // This handler checks the container for null and does not require login before opening the
        // profile view.
        item.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                StatisticsCenter.getInstance().onEvent(getContext(), "user_editinfo_click");
                if (TalkUiManager.getInstance().getFeatureContainer() != null) {
                    TalkUiManager.getInstance().getFeatureContainer().setIphoneStatusBarDark(true);
                }
                TalkUiManager.getInstance().showPopup(new UserProfileView(getContext()), new ActionCallback());
            }
        });
        return item;
    }

    @NonNull
    private SettingItemView createPrivacyItem() {
        SettingItemView item = new SettingItemView(getContext(), 0, "隐私设置");
        item.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Users with an incomplete profile go through checkLogin; all others get the
                // privacy settings view.
                if (!UserManager.getInstance().isProfileComplete()) {
                    UserManager.getInstance().checkLogin();
                } else {
                    TalkUiManager.getInstance().showViewWithListener(new PrivacySettingsView(getContext()), null);
                }
            }
        });
        return item;
    }

    @NonNull
    private SettingItemView createNotifyItem() {
        SettingItemView item = new SettingItemView(getContext(), 0, "开启消息通知");
        item.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The state is checked again at tap time because the row's presence reflects only
                // the state at construction. If notifications were enabled since, a toast confirms
                // it instead of opening the settings again.
                if (NotificationUtils.isEnabled()) {
                    TalkUiManager.getInstance().showDarkToast("开启成功");
                } else {
                    NotificationUtils.open(getContext());
                }
            }
        });
        return item;
    }

    @NonNull
    private SettingItemView createAboutItem() {
        SettingItemView item = new SettingItemView(getContext(), 0, "关于聊点");
        item.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                TalkUiManager.getInstance().showViewWithListener(new AboutView(getContext()), null);
            }
        });
        return item;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The view takes exactly the size it is offered.
        setMeasuredDimension(widthSize, heightSize);

        UiUtils.measureExact(titleBar, widthSize, 0);
        // The scroll view gets the offered height minus the title bar height plus its shadow. For
        // example, 1920 - 144 + 12 = 1788.
        UiUtils.measureExact(scrollView, widthSize, heightSize - titleBar.getTitleBarHeight() + titleBar.getShadowHeight());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int top = 0;
        UiUtils.layoutAt(titleBar, 0, top);
        // The scroll view starts shadowHeight above the title bar's measured bottom, so the shadow
        // overlaps the top of the list. For example, a measured height of 156 with a 12 px shadow
        // puts the list at 144.
        top += titleBar.getMeasuredHeight() - titleBar.getShadowHeight();

        UiUtils.layoutAt(scrollView, 0, top);
        top += scrollView.getMeasuredHeight();
        top += UiUtils.dpToPx(16);
    }

    /**
     * A full-width row wrapping one orange text button, whose text and action are set by
     * setLoggedInMode or setLoggedOutMode.
     */
    class LogoutButton extends ViewGroup {
        TextView button;

        public LogoutButton(Context context) {
            super(context);
            button = new TextView(context);
            button.setTextColor(Color.WHITE);
            button.setTextSize(16);
            button.setBackgroundResource(R.drawable.orange_button_bg);
            button.setGravity(Gravity.CENTER);

            addView(button);
        }

        public void setLoggedInMode() {
            button.setText("退出");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showLogoutDialog();
                }
            });
        }

        public void setLoggedOutMode() {
            button.setText("登录");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.getInstance().showLogin();
                }
            });
        }

        public void showLogoutDialog() {
            // Confirm dialog whose action button performs the full logout.
            ConfirmDialog connection = new ConfirmDialog(getContext());
            connection.getActionButton().setText("退出登录");
            connection.getActionButton().setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ClickGuard.isFastClick()) return;
                    // The order is: reset the user, hide the feature, show a toast, clear every
                    // ConfigItem and the app data, then restart at the splash screen and finish.
                    UserManager.getInstance().resetUser();
                    TalkUiManager.getInstance().hideFeature();
                    TalkUiManager.getInstance().showResultToast("已退出登录");
                    ConfigItem.clearAll(getContext());
                    DataCleaner.clearAppData(WaApplication.getInstance());
                    // The context must be an Activity, because it is cast to one right after the
                    // splash activity starts; any other context throws ClassCastException.
                    getContext().startActivity(new Intent(getContext(), SplashActivity.class));
                    ((Activity) getContext()).finish();
                }
            });

            int padding = ViewUtil.dpToPx(getContext(), 16);

            LinearLayout content = new LinearLayout(getContext());
            content.setOrientation(LinearLayout.VERTICAL);
            // Side padding is double the vertical padding: 32dp left and right, 16dp top and
            // bottom.
            content.setPadding(padding * 2, padding, padding * 2, padding);

            TextView topic = new TextView(getContext());
            topic.setText("提示");
            topic.setTextSize(22);
            topic.setGravity(Gravity.CENTER);
            topic.setTextColor(getResources().getColor(R.color.common_text));
            content.addView(topic);

            TextView message = new TextView(getContext());
            message.setText("退出登录将清除所有数据哟~");
            message.setLineSpacing(0, 1.428f);
            message.setTextSize(16);
            message.setGravity(Gravity.CENTER);
            message.setPadding(0, ViewUtil.dpToPx(getContext(), 32), 0, ViewUtil.dpToPx(getContext(), 16));
            message.setTextColor(getResources().getColor(R.color.warm_grey));
            content.addView(message);

            connection.setContentView(content);
            TalkUiManager.getInstance().showPopup(connection, null);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            // The button is always 270 by 42dp, inside a row that takes the full width and is
            // always 74dp tall.
            UiUtils.measureExact(button, UiUtils.dpToPx(270), UiUtils.dpToPx(42));
            setMeasuredDimension(widthSize, UiUtils.dpToPx(74));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // The button is centered, so the vertical gap above and below it is (74 - 42) / 2 =
            // 16dp.
            UiUtils.layoutAt(button, (getMeasuredWidth() - button.getMeasuredWidth()) / 2, (getMeasuredHeight() - button.getMeasuredHeight()) / 2);
        }
    }

    // Once a gesture starts on one of the switches, its move events are intercepted
    @Override
    public boolean intercept(boolean b, MotionEvent event, View view) {
        // Only UP, DOWN and MOVE are handled; every other action falls through and returns false.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                switchTouched = false;
                break;
                
            case MotionEvent.ACTION_DOWN:
                // The flag is cleared first so that a press outside every switch discards a flag
                // left over from an earlier gesture.
                switchTouched = false;
                for (Switch aSwitch : switches) {
                    if (isTouchInside(event, aSwitch)) {
                        switchTouched = true;
                        break;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (switchTouched) {
                    // Every move of a gesture that began on a registered switch is claimed here.
                    return true;
                }
                break;
        }
        // DOWN and UP are never intercepted, only observed.
        return false;
    }

    public boolean isTouchInside(MotionEvent event, View view) {
        int[] location = new int[2];
        // The view's top-left corner in window coordinates is compared against the event's raw
        // coordinates.
        view.getLocationInWindow(location);
        // The comparisons are strict, so edge pixels count as outside. For example, a switch at x
        // 900 with width 120 accepts rawX only strictly between 900 and 1020.
        return event.getRawX() > location[0] && event.getRawX() < (location[0] + view.getMeasuredWidth()) && event.getRawY() > location[1] && event.getRawY() < (location[1] + view.getMeasuredHeight());
    }
}
