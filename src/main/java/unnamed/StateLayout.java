/*
 * Stacks content at the bottom with empty, error and loading views above it, and switches which
 * ones are visible. Once destroy has removed the overlays and set released, each show or hide
 * method returns early. The loading indicator is visible from creation. showError and
 * setEmptyVisible stop it, and showLoading hides the empty and error views before starting it.
 */
package unnamed;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.FrameLayout;

/**
 * 调用destroy后{@link StateLayout#released} 标志为true，随后状态切换不再生效
 */
public class StateLayout extends FrameLayout {
    private EmptyStateView emptyView;

    private NetworkErrorView errorView;

    private LoadingIndicatorView loadingView;

    private View contentView;

    private boolean released = false;

    public StateLayout(@NonNull Context context) {
        super(context);
        this.emptyView = new EmptyStateView(context);

        emptyView.setVisibility(View.GONE);
        addView(emptyView);

        this.errorView = new NetworkErrorView(context);

        errorView.setVisibility(View.GONE);

        addView(errorView);

        this.loadingView = new LoadingIndicatorView(context);

        // The loading view is added last, so it draws above the empty and error views, and it is
        // left visible here.
        addView(loadingView);
    }

    public void setConfig(StateConfig config) {
        this.emptyView.setConfig(config);
        if (!config.showEmptyState) {
            // This hides the empty view only now, so a later setEmptyVisible(true) still shows it.
            setEmptyVisible(false);
        }

        if (config.dimBackground) {
            // The spinner sits on a translucent dark background when dimmed, and on an opaque
            // light grey otherwise.
            loadingView.setBackgroundColor(0x33000000);
        } else {
            loadingView.setBackgroundColor(0xffe6e6e6);
        }
    }

    public void setEmptyVisible(boolean visible) {
        if (released) {
            return;
        }
        if (visible) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        // Both branches stop the spinner, so any data result ends loading, and the error view is
        // left as it is.
        loadingView.stop();
    }

    public void showLoading() {
        if (released) {
            return;
        }
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        loadingView.start();
    }

    public void hideAll() {
        if (released) {
            return;
        }
        loadingView.stop();
        emptyView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
    }

    public void showError() {
        if (released) {
            return;
        }
        loadingView.stop();
        // The empty view is untouched, and the error view draws above it because it was added
        // later.
        errorView.setVisibility(View.VISIBLE);
    }

    public void setOnRetryListener(OnClickListener listener) {
        errorView.setOnRetry(listener);
    }

    public void setContent(View content) {
        // The previous content is removed only while it is still a child, and the new content goes
        // to index 0 so the overlays cover it.
        if (this.contentView != null && indexOfChild(contentView) != -1) {
            removeView(contentView);
        }
        this.contentView = content;
        addView(contentView, 0);

    }

    public void hideLoading() {
        if (released) {
            return;
        }
        loadingView.stop();
    }

    public void setEmptyTextColor(int noNetTextColor, int normalEmptyTextColor) {
        emptyView.applyTextColor(noNetTextColor, normalEmptyTextColor);
    }

    public LoadingIndicatorView getLoadingView() {
        return this.loadingView;
    }

    public void destroy() {
        // Only the overlays are removed, so the content view stays in place.
        removeView(loadingView);
        removeView(errorView);
        removeView(emptyView);
        this.released = true;
    }
}
