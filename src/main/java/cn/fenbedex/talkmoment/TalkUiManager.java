package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.ArrayList;

import cn.fenbedex.corelib.core.FlaggedResultCallback;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.PopupContainer;
import cn.fenbedex.talkmoment.card_feature.talk.group_notification.detail.GroupNotificationDetailView;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroupManager;
import cn.fenbedex.talkmoment.home.user.profile.ProfileApi;
import unnamed.ActionCallbacks;
import unnamed.BindPanelView;
import unnamed.ConfirmDialog;
import unnamed.CenteredContainer;
import unnamed.DialogManager;
import unnamed.InputDialog;
import unnamed.LoginContainer;
import unnamed.SlidePanel;
import unnamed.UiUtils;

/**
 * The page and popup stack over the main activity's layout (DialogManager), with its toasts,
 * progress, keyboard and posting to the main thread. While WaShareActivity is up, pages, dialogs
 * and delayed tasks go to it instead.
 */
public class TalkUiManager {
    public static Activity activity;
    /**
     * Set once the main layout has registered itself; a later account change asks for a restart.
     */
    public static boolean isStarted;
    public static boolean debugEnabled;
    public static String maxTopicsTip = "话题数量已达上限";

    private static TalkUiManager instance;

    public DialogManager container;
    private Handler handler = new Handler(Looper.getMainLooper());
    private WaShareActivity shareActivity;
    private boolean suspended;
    private boolean backHandled;
    private FansGroup pendingGroup;
    private ArrayList<FlaggedResultCallback<Integer, Integer>> sizeListeners = new ArrayList<>();

    public static synchronized TalkUiManager getInstance() {
        if (instance == null) {
            instance = new TalkUiManager();
        }
        return instance;
    }

    public static synchronized void destroyInstance() {
        if (instance != null) {
            instance.handler.removeCallbacksAndMessages(null);
            instance.container = null;
            instance = null;
        }
        activity = null;
    }

    public void initHandler() {
        handler = new Handler(Looper.getMainLooper());
    }

    public void setContainer(DialogManager container) {
        this.container = container;
        activity = (Activity) container.getContext();
        isStarted = true;
    }

    public DialogManager getFeatureContainer() {
        return container;
    }

    public Context getActiveContext() {
        if (shareActivity != null) {
            return shareActivity;
        }
        if (container != null) {
            return container.getContext();
        }
        return WaApplication.appContext;
    }

    public void setShareActivity(WaShareActivity shareActivity) {
        this.shareActivity = shareActivity;
    }

    /**
     * The activity's pause and resume: web pages in the stack pause with it.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        if (container == null) {
            return;
        }
        if (suspended) {
            container.pauseWebViews();
        } else {
            container.resumeWebViews();
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void setBackHandled(boolean backHandled) {
        this.backHandled = backHandled;
    }

    // ---- main thread ----

    public void post(Runnable task) {
        handler.post(task);
    }

    public void postDelayed(Runnable task, long delayMillis) {
        handler.postDelayed(task, delayMillis);
    }

    public void cancel(Runnable task) {
        handler.removeCallbacks(task);
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }

    // ---- pages ----

    public void showView(View view) {
        showViewWithListener(view, null);
    }

    public void showViewWithListener(View view, ActionCallbacks.LifecycleListener listener) {
        // A ConfirmDialog (its show()) is a dialog over the pages, where its dismiss closes it.
        if (view instanceof ConfirmDialog) {
            showDialog(view, panelCallback(listener));
            return;
        }
        if (shareActivity != null) {
            shareActivity.showPage(view, listener);
            return;
        }
        if (container == null) {
            return;
        }
        container.showPage(view, listener);
    }

    /**
     * A popup with a listener is a whole page, on the page stack; one without is a sheet (a card,
     * or a dialog for a ConfirmDialog), a sliding panel over the pages.
     */
    public void showPopup(View view, ActionCallbacks.LifecycleListener listener) {
        if (listener != null) {
            showViewWithListener(view, listener);
            return;
        }
        showDialog(view, null);
    }

    /**
     * The listener as a sliding panel's callback: it hears when the panel is shown and when it is
     * gone.
     */
    private SlidePanel.Callback panelCallback(final ActionCallbacks.LifecycleListener listener) {
        if (listener == null) {
            return null;
        }
        return new SlidePanel.Callback() {
            @Override
            public void onShown() {
                listener.onShown();
            }

            @Override
            public void onHidden() {
                listener.onHidden();
                listener.onViewRemoved();
            }

            @Override
            public void onDragStart() {
            }
        };
    }

    public void showWebPage(String url) {
        showView(new WebViewLayout(getActiveContext(), url));
    }

    public boolean dismissCurrent() {
        if (shareActivity != null) {
            return shareActivity.consumeBackPress();
        }
        return container != null && container.popPage(true);
    }

    public View getTopFeatureView() {
        return container == null ? null : container.getTopFeatureView();
    }

    /**
     * Closes the login pages once a log-in, registration or reset is done: the login page
     * (LoginContainer) with the password panel and the pages above it; or the bind panel
     * (BindPanelView, a page of its own) once a binding is done.
     */
    public void dismissLoginPanel() {
        if (!isFeatureClassShowing(LoginContainer.class)) {
            isFeatureClassShowing(BindPanelView.class);
        }
    }

    /**
     * Closes the first page of this class and every page above it.
     */
    public boolean isFeatureClassShowing(Class clazz) {
        return container != null && container.popPageToClass(clazz);
    }

    /**
     * Closes the page at this index of the stack and every page above it.
     */
    public boolean isFeatureShowing(int index) {
        return container != null && container.popPageTo(index);
    }

    public boolean handleBackPress() {
        if (backHandled) {
            return true;
        }
        // A menu shown at a point (showTopPopupAt, showPopupAt: a message's menu) or a dialog shown
        // as the overlay (a BaseDialog: a comment's menu) is over the pages: Back closes it first.
        // While popups wait under a page (DialogManager.showPage), Back closes what is on top of
        // them: a popup shown over that page, or else the page, which shows them again.
        return container != null && (container.hideTopPopup() || dismissShown(container.getPopupContainer())
                || container.handleSysPopupBack()
                || container.isDialogCovered() && (container.closePanel() || container.popPage(true)));
    }

    private static boolean dismissShown(PopupContainer popup) {
        boolean shown = popup.isShowing();
        popup.dismiss();
        return shown;
    }

    /**
     * The debug panel, opened by a code typed in a search or chat input.
     */
    public void refreshFeature() {
        if (container != null) {
            container.initDebugPanel();
        }
    }

    public void showViewTop(View view) {
        // A view shown from inside a page (the group's setup guide) leaves it for the top layer.
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addSysPopup(view);
    }

    public void showFullscreenView(View view) {
        container.removeSysPopup(view);
    }

    // ---- dialogs and panels ----

    public void showDialog(View dialogView, SlidePanel.Callback callback) {
        if (shareActivity != null) {
            shareActivity.showDialog(dialogView, callback);
            return;
        }
        if (container == null) {
            return;
        }
        container.showDialogPanel(dialogView, callback);
    }

    public InputDialog showDialog(Context context, String text, SlidePanel.Callback callback) {
        return showDialogWithTitle(context, text, null, callback);
    }

    public InputDialog showDialogWithTitle(Context context, String text, String title, SlidePanel.Callback callback) {
        InputDialog dialog = new InputDialog(context, text, title);
        showDialog(dialog, callback);
        return dialog;
    }

    /**
     * A confirm dialog for the caller to fill and show; null while no layout is up.
     */
    public ConfirmDialog createActionPopup() {
        Context context = getActiveContext();
        if (!(context instanceof Activity)) {
            return null;
        }
        return new ConfirmDialog(context);
    }

    public ConfirmDialog showConfirmDialog(String text, SlidePanel.Callback callback) {
        ConfirmDialog dialog = new ConfirmDialog(getActiveContext());
        dialog.setContentText(text);
        showDialog(dialog, callback);
        return dialog;
    }

    /**
     * Closes the topmost panel that shows a dialog.
     */
    public boolean hideFeature() {
        if (shareActivity != null) {
            return shareActivity.dismissDialog();
        }
        return container != null && container.dismissDialog();
    }

    /**
     * Closes the topmost full panel.
     */
    public boolean closeFullPanel() {
        return container != null && container.closeFull();
    }

    /**
     * Closes the topmost half panel.
     */
    public boolean dismissHalfPanel() {
        return container != null && container.dismissHalf();
    }

    public void showTextDialog(String text) {
        ConfirmDialog dialog = showConfirmDialog(text, null);
        dialog.setCancelVisible(false);
    }

    public void showCenterPopup(View view, SlidePanel.Callback callback) {
        container.showCallbackPanel(view, callback);
    }

    public void showSlidePanel(View view, SlidePanel.Callback callback) {
        container.showSlidePanel(view, new RectF(0, 0, container.getWidth(), container.getHeight()), callback);
    }

    public void showUrl(String url, SlidePanel.Callback callback) {
        container.showUrlPanel(url, callback);
    }

    public void showUrlWithCallback(String url, SlidePanel.Callback callback) {
        container.showUrlPanelDefault(url, callback);
    }

    public void showTopPopupAt(View view, Point point) {
        container.getTopPopupContainer().showAt(view, point);
    }

    public void showPopupAt(View view, Point point) {
        container.getPopupContainer().showAt(view, point);
    }

    public void hideTopPopup() {
        if (container != null) {
            container.hideTopPopup();
        }
    }

    /**
     * Closes the popup on top: a sheet that showPopup put over the pages (the sign-in banner), or
     * else the one shown by showPopupAt.
     */
    public void dismissPopup() {
        if (!container.closePanel()) {
            container.getPopupContainer().dismiss();
        }
    }

    // ---- toasts, progress, keyboard ----

    public void showResultToast(String text) {
        showToastText(text, 0xCC000000, 14);
    }

    public void showDarkToast(String text) {
        showToastText(text, 0xE6333333, 14);
    }

    public void showRedToast(String text) {
        showToastText(text, 0xFFF10000, 14);
    }

    public void showLargeDarkToast(String text) {
        showToastText(text, 0xE6333333, 16);
    }

    public void showLargeRedToast(String text) {
        showToastText(text, 0xFFF10000, 16);
    }

    private void showToastText(final String text, final int color, final int textSize) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (container == null || text == null) {
                    return;
                }
                Context context = container.getContext();
                int padding = UiUtils.dpToPx(16);
                TextView textView = new TextView(context);
                textView.setText(text);
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(textSize);
                textView.setGravity(Gravity.CENTER);
                textView.setSingleLine();
                textView.setPadding(padding, 0, padding, 0);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(UiUtils.dpToPx(18));
                background.setColor(color);
                textView.setBackground(background);

                CenteredContainer toast = new CenteredContainer(context);
                toast.setContentView(textView);
                container.showToast(toast);
            }
        });
    }

    public void showProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.showLoading();
                }
            }
        });
    }

    public void hideProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (container != null) {
                    container.hideLoading();
                }
            }
        });
    }

    public void hideKeyboard() {
        View view = container;
        if (shareActivity != null) {
            view = shareActivity.getWindow().getDecorView();
        }
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    // ---- beans and like effects ----

    public void addSizeListener(FlaggedResultCallback<Integer, Integer> listener) {
        if (!sizeListeners.contains(listener)) {
            sizeListeners.add(listener);
        }
    }

    public void removeSizeListener(FlaggedResultCallback<Integer, Integer> listener) {
        sizeListeners.remove(listener);
    }

    /**
     * Tells the listeners that the bean count changed by delta to total.
     */
    public void notifySizeChanged(int delta, int total) {
        for (FlaggedResultCallback<Integer, Integer> listener : new ArrayList<>(sizeListeners)) {
            listener.onResult(delta, total);
        }
    }

    /**
     * Reads a reward reply ({err_no, result: {total_bean_delta, total_bean}}): on success shows
     * the reward and tells the listeners. False for a failed or unreadable reply.
     */
    public boolean handleBeanResponse(String response) {
        if (response == null) {
            return false;
        }
        try {
            JSONObject object = new JSONObject(response);
            if (object.optInt("err_no", -1) != 0) {
                showRedToast(object.optString("err_msg"));
                return false;
            }
            JSONObject result = object.optJSONObject("result");
            if (result != null) {
                final int delta = result.optInt("total_bean_delta");
                final int total = result.optInt("total_bean");
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (delta > 0) {
                            showTaskReward(null, delta);
                        }
                        notifySizeChanged(delta, total);
                    }
                });
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void showLikeIcon(ResultCallback callback, int x, int y) {
        container.showLikeIcon(callback, x, y);
    }

    public void showLikeIconTinted(ResultCallback callback, int x, int y) {
        container.showLikeIconTinted(callback, x, y);
    }

    public void showLike(ResultCallback callback, int x, int y) {
        container.showLike(callback, x, y);
    }

    public void showTaskReward(ResultCallback callback, int num) {
        container.showTaskReward(callback, num);
    }

    // ---- opening content ----

    public void showGroupNotification(long legoId) {
        showView(new GroupNotificationDetailView(getActiveContext(), legoId, false));
    }

    /**
     * Opens what a jump type and key name: a post, a group, an activity, a user or a web page.
     */
    public void openByType(Context context, String type, String key) {
        if (type == null || key == null) {
            return;
        }
        try {
            if ("lego".equals(type)) {
                showView(new GroupNotificationDetailView(context, Long.parseLong(key), false));
            } else if ("group".equals(type)) {
                FansGroupManager.getInstance().openGroupByIdDefault(context, key);
            } else if ("activity".equals(type)) {
                FansGroupManager.openActivityById(context, Integer.parseInt(key));
            } else if ("profile".equals(type)) {
                ProfileApi.openFansGroup(context, Integer.parseInt(key));
            } else if ("url".equals(type) || key.startsWith("http")) {
                showWebPage(key);
            }
        } catch (NumberFormatException e) {
            showResultToast("链接无效");
        }
    }

    /**
     * Keeps the group the user wanted before logging in; onHidden opens it once login is done.
     */
    public void onFansGroupEvent(FansGroup group) {
        pendingGroup = group;
    }

    public void onHidden() {
        if (pendingGroup == null) {
            return;
        }
        FansGroup group = pendingGroup;
        pendingGroup = null;
        FansGroupManager.getInstance().openGroup(getActiveContext(), group);
    }
}
