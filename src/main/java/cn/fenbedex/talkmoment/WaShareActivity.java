/*
 * Receives shared text, requires a login, extracts a link with ClickGuard.extractUrl, and shows a
 * WaEditUGCView page filled with the leftover text and the link; removing that page finishes the
 * activity. ShareContentView stacks pages in a PageStack and puts dialog-mode SlidePanels in a
 * container above them, and the public methods delegate to it. TalkUiManager holds this activity
 * from onCreate until finish. onNewIntent stores each new share so onResume handles it, and
 * onResume then replaces the intent with an empty one.
 */
package cn.fenbedex.talkmoment;

import unnamed.StringUtils;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ui.RootLayout;
import cn.fenbedex.talkmoment.home.user.fansgroup.FansGroup;
import cn.fenbedex.talkmoment.home.user.ugc.WaEditUGCView;

import unnamed.ActionCallbacks;
import unnamed.ClickGuard;
import unnamed.PageStack;
import unnamed.ResourceRegistry;
import unnamed.SlidePanel;
import unnamed.StatusBarUtil;

public class WaShareActivity extends Activity {



    private ShareContentView contentView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(StatusBarUtil.canTranslucentStatus()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        if (StatusBarUtil.canLayoutFullscreen()) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        StatusBarUtil.setStatusBarColor(this,Color.WHITE);

        contentView = new ShareContentView(this);
        setContentView(contentView);

        // The registration is removed in finish.
        TalkUiManager.getInstance().setShareActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent in onResume would keep returning the original intent and
        // miss the new share.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger2.info("gyy: share activity: onresume");


        Intent intent = getIntent();
        String url = intent.getStringExtra(Intent.EXTRA_TEXT);

        // This also catches the empty Intent stored after a share is handled, so resuming later
        // does not rebuild the page.
        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_VIEW)) {
            // For ACTION_VIEW, the text is read from an extra keyed by the action string itself,
            // replacing any EXTRA_TEXT value.
            url = intent.getStringExtra(Intent.ACTION_VIEW);

        }

        // A logged-out user gets a toast asking them to log in, and the activity finishes before
        // the intent is cleared.
        if (!AppSettings.isLoggedIn()) {
            TalkUiManager.getInstance().showResultToast("登录后才能收藏哦!");
            finish();
            return;
        }

        setIntent(new Intent());

        // An empty text leaves the activity open with whatever page is already shown. Otherwise,
        // earlier pages are removed so only one edit page exists.
        if (!StringUtils.isEmpty(url)) {
            contentView.pageContainer.removeAllViews();

            String internalUrl = ClickGuard.extractUrl(url);
            if (StringUtils.isEmpty(internalUrl)) {
                finish();
                return;
            }

            // The link is cut out of the shared text. For example, "see X", where X is the
            // extracted link, leaves "see " as the text passed to setExternalData.
            url = url.replace(internalUrl, "");
            final WaEditUGCView view =
                    new WaEditUGCView(WaShareActivity.this, (FansGroup) null);
            view.setExternalData(url, internalUrl);
           showPage(view, new ActionCallbacks.ActionCallback() {
               @Override
               public void onViewRemoved() {
                   super.onViewRemoved();
                   WaShareActivity.this.finish();
               }
           });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();


        // Hides the soft keyboard when the activity pauses, so it does not stay open over the next
        // screen.
        InputMethodManager imm = (InputMethodManager) contentView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first pops a page. Only when popPage reports nothing to pop does the default back
        // handling finish the activity.
        if (contentView.consumeBackPress()) return;

        super.onBackPressed();
    }

    @Override
    public void finish() {
        TalkUiManager.getInstance().setShareActivity((WaShareActivity) null);

        super.finish();
        // The context is cleared from ResourceRegistry after super.finish, so it is released even
        // though the activity object lives on until destroyed.
        ResourceRegistry.clearContext(this);
    }

    public void showPage(View pageView, final ActionCallbacks.LifecycleListener lifecycleListener) {
        contentView.showPage(pageView,lifecycleListener);

    }

    public boolean consumeBackPress() {
        return contentView.consumeBackPress();
    }

    public void postDelayedTask(BaseTask task, long delayMillis) {
        contentView.postDelayed(task, delayMillis);
    }

    public void showDialog(View dialogView, SlidePanel.Callback callback) {
        contentView.showDialog(dialogView,callback);
    }


    public boolean dismissDialog() {
        return contentView.dismissDialog();
    }


    class ShareContentView extends RootLayout {



        /**
         * onResume reaches this field directly to clear pages before showing a new share.
         */
        private PageStack pageContainer;
        private FrameLayout dialogContainer;



        public ShareContentView(@NonNull Context context) {
            super(context, StatusBarUtil.canTranslucentStatus());

            pageContainer = new PageStack(context);
            addView(pageContainer);

            // Added after pageContainer, so dialogs are drawn above every page.
            dialogContainer = new FrameLayout(context);

            addView(dialogContainer);
        }



        public void showPage(View pageView, final ActionCallbacks.LifecycleListener lifecycleListener) {
            pageContainer.addPage(pageView,lifecycleListener);
        }

        public boolean consumeBackPress() {
            return pageContainer.popPage();
        }

        public void showDialog(View dialogView, SlidePanel.Callback callback) {
            SlidePanel panel = new SlidePanel(getContext());
            dialogContainer.addView(panel);
            panel.setContentView(dialogView);
            panel.setCallback(callback);

            panel.setVisibility(VISIBLE);
            panel.show();

        }

        // closes the topmost panel shown as a dialog, if any
        public boolean dismissDialog() {
            // Every child is cast to SlidePanel, which holds because only showDialog adds to this
            // container. Panels not in DIALOG mode are skipped.
            for (int i = dialogContainer.getChildCount() - 1; i >= 0; i--) {
                SlidePanel panel = (SlidePanel) dialogContainer.getChildAt(i);
                if (panel.getMode() == SlidePanel.Mode.DIALOG) {
                    panel.dismissWhenIdle();
                    return true;
                }
            }

            return false;
        }

    }
}
