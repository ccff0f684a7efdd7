/*
 * Profile tab screen: a header with settings and store icons sits above a scroll view that holds
 * the user home content and fills the remaining height. Both header actions show the login screen
 * when no user is logged in. The settings action logs a statistics event and then opens user
 * settings. The store icon opens a web page popup, and when that popup is removed the profile
 * content is refreshed through refresh.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.WebViewLayout;

import zmcn.fenbedex.zm.R;
import com.bumptech.glide.Glide;

public class MineView extends FrameLayout {

    private MineStoreHeader storeHeader;
    private ScrollView scrollView;
    /**
     * The only child of the scroll view; refresh reloads its profile.
     */
    private final UserHomeView content;
    public MineView(@NonNull Context context) {
        super(context);

        storeHeader = new MineStoreHeader(context, "我的");

        storeHeader.setMoreIcon(R.drawable.user_self_setting);

        storeHeader.setMoreRunnable(new BaseTask() {
            @Override
            public void execute() {

                // A logged-out user is sent to login and the settings screen is not opened.
                if(!UserManager.getInstance().isLoggedIn()) {
                    UserManager.getInstance().showLogin();
                    return;
                }

                // The event is logged only for logged-in users, just before the settings screen
                // opens.
                StatisticsCenter.getInstance().onEvent(getContext(), "user_settings_goto");
                UserManager.getInstance().openUserSettings();
            }
        });

        addView(storeHeader);

        scrollView = new ScrollView(context);
        scrollView.setVerticalScrollBarEnabled(false);
        content = new UserHomeView(context);
        scrollView.addView(content);

        addView(scrollView);
    }

    public void refresh() {
        content.refreshProfile();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This view takes the full size it is given, so it relies on the parent passing real
        // sizes.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);

        // SectionHeaderView.onMeasure ignores the height spec, so the header's height comes from
        // its own formula and not from the 0 passed here.
        UiUtils.measureExact(storeHeader, w, 0);
        // The scroll view gets the height left below the header, e.g. 1920 - 216 = 1704.
        UiUtils.measureExact(scrollView, w, h - storeHeader.getMeasuredHeight());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        UiUtils.layoutAt(storeHeader, 0, 0);
        UiUtils.layoutAt(scrollView, 0, storeHeader.getMeasuredHeight());
    }

    /**
     * Adds a 32dp store icon to the section header; the settings icon from setMoreIcon still sits
     * at the right edge.
     */
    class MineStoreHeader extends SectionHeaderView {

        private ImageView storeIcon = new ImageView(getContext());
        public MineStoreHeader(@NonNull Context context, String title) {
            super(context, title);

            // The icon is a local drawable resource, loaded through Glide.
            Glide.with(getContext()).load(R.drawable.ic_store).into(storeIcon);

            storeIcon.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSafeClick(View v) {

                    if(!UserManager.getInstance().isLoggedIn()) {
                        UserManager.getInstance().showLogin();
                        return;
                    }

                    TalkUiManager.getInstance().showPopup(new WebViewLayout(getContext(), "https://app.example/page/store.html"), new ActionCallbacks.ActionCallback() {
                        @Override
                        public void onViewRemoved() {
                            super.onViewRemoved();
                            // Reloads the outer profile content once the store popup is removed.
                            MineView.this.refresh();
                        }
                    });
                }
            });

            addView(storeIcon);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The parent measures first, so the header size is known before the icon is sized.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int s = UiUtils.dpToPxRounded(32);
            UiUtils.measureSquare(storeIcon, s);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);

            // The left edge is 96dp from the right; the settings icon covers the last 40dp (16dp
            // padding plus 24dp), so the 32dp store icon ends 64dp from the right, leaving a 24dp
            // gap.
            int x = getMeasuredWidth() - UiUtils.dpToPxRounded(96);
            // Centred vertically in the part below the status bar, e.g. 72 + (216 - 72 - 96) / 2 =
            // 96 at 3x density.
            int y = UiUtils.getStatusBarHeight() + (getMeasuredHeight() - UiUtils.getStatusBarHeight() - storeIcon.getMeasuredHeight()) / 2;

            UiUtils.layoutAt(storeIcon, x, y);
        }
    }
}
