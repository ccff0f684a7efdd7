/*
 * Single shared presenter that ties a WebPageView to the ChatCardModel it shows. attach reuses the
 * one instance, swapping in the new view and data and linking the view back to it, and the getters
 * then derive the title, share URL, description and link for that card. openUrl shows the link in
 * a slide panel unless the feature container is busy, and reports the end of the click when the
 * panel hides. Long-press image sharing goes through showShareMenu, whose menu ids 1 and 2 come
 * back to handleMenuItem.
 */
package unnamed;

import zmcn.fenbedex.zm.R;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.framework.share.ShareManager2;

/**
 * share & stats related
 */
public class SharePresenter {

    private WebPageView view;
    private ChatCardModel data;

    private static SharePresenter instance;

    private SharePresenter() {
    }

    /**
     * Each call overwrites the previous view and data, so only the most recently attached card is
     * served.
     */
    public static SharePresenter attach(final WebPageView view, ChatCardModel cardModel)
    {
        if (SharePresenter.instance == null) {
            synchronized (SharePresenter.class) {
                SharePresenter.instance = new SharePresenter();
            }
        }

        SharePresenter.instance.setView(view);
        view.setPresenter(SharePresenter.instance);
        SharePresenter.instance.setData(cardModel);

        return SharePresenter.instance;
    }

    public static void release() {
        if (SharePresenter.instance == null) {
            return;
        }

        SharePresenter.instance.releaseInternal();
        SharePresenter.instance = null;
    }

    public void setView(WebPageView view) {
        this.view = view;
    }

    public void setData(ChatCardModel model) {
        this.data = model;
    }

    private void releaseInternal() {
    }

    public void showShareMenu(String url) {
        // The menu is shown from the task handed to shareRemoteImage, not right away.
        ShareManager2.getInstance().shareRemoteImage(url, new BaseTask() {
            @Override
            public void execute() {
                // These ids must match the cases in handleMenuItem, and labels are paired with
                // items by position.
                int[] items = new int[] {
                        1,
                        2,
                };
                int[] labels = new int[] {
                        R.string.selected_context_menu_item_send,
                        R.string.selected_context_menu_item_share
                };

                SharePresenter.this.view.showPopMenu(items, labels);
            }
        });
    }

    public void handleMenuItem(int index) {
        switch (index) {
            case 1:  // send
                ShareManager2.getInstance().retryShare();
                break;

            case 2:  // share
                ShareManager2.getInstance().showShareDialog(false, null);
                break;

            default:
                break;
        }
    }

    public ChatCardModel getData() {
        return this.data;
    }

    public String getSourceTitle() {
        if (null != this.data) {
            return this.data.title;
        }
        return null;
    }

    /**
     * Prefers url, falls back to origUrl when url is not a link, and gives null when neither is.
     */
    public String getShareUrl() {
        if (null != this.data) {
            if (TextUtils2.isUrl(this.data.url)) {
                return this.data.url;
            } else if (TextUtils2.isUrl(this.data.origUrl)){
                return this.data.origUrl;
            }
        }
        return null;
    }

    public String getLinkUrl() {
        // Requires data to be non-null. For image cards "&isApp=true" is appended, so "p?id=1"
        // becomes "p?id=1&isApp=true".
        String url = this.data.url;
        if (isImage()) {
            url += "&isApp=true";
        }

        return url;
    }

    public String getDescription() {
        if (null != this.data) {
            return this.data.desc;
        }
        return null;
    }

    public boolean isImage() {
        if (null != this.data && "image".equals(this.data.type)) {
            return true;
        }
        return false;
    }

    public void openUrl() {
        // While the container is busy, the request is dropped rather than queued.
        if (TalkUiManager.getInstance().getFeatureContainer().isBusy()) {
            return;
        }

        TalkUiManager.getInstance().showUrl(getLinkUrl(), new SlidePanel.Callback() {
            @Override
            public void onHidden() {
                // When the panel hides, the top popup is closed and the click's end is reported
                // for this presenter's view.
                TalkUiManager.getInstance().getFeatureContainer().hideTopPopup();
                StatisticsCenter.getInstance().reportLegoClickEnd(SharePresenter.this.view);
            }

            @Override
            public void onDragStart() {
            }

            @Override
            public void onShown() {
            }
        });
    }
}
