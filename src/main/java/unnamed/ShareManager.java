/*
 * Process-wide entry point for sharing and image viewing. shareWeb replaces any previous web
 * presenter with a new WebSharePresenter, reports the click with the user id and card update time,
 * and opens the card's link through SharePresenter. The showImage methods open an ImageDetailView
 * at a position, and showImageList first wraps plain URLs into the JSON shape ChatImageListModel
 * parses. release destroys any current web view and drops the instance, so the next getInstance
 * builds a fresh one.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.AppContextHolder;
import cn.fenbedex.talkmoment.chat.data.ChatCardModel;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;

/**
 * 分享功能
 */

public class ShareManager extends AppContextHolder {
    private ImageDetailView imagePresenter;
    private WebSharePresenter webPresenter;

    private static ShareManager instance;

    private ShareManager() {
    }

    public static ShareManager getInstance() {
        if (ShareManager.instance == null) {
            synchronized (ShareManager.class) {
                ShareManager.instance = new ShareManager();
            }
        }

        return ShareManager.instance;
    }

    public static void release() {
        if (ShareManager.instance == null) {
            return;
        }

        ShareManager.instance.releaseWebPresenter();
        ShareManager.instance = null;
        return;
    }

    private void releaseWebPresenter() {
        if (null == webPresenter) {
            return;
        }
        webPresenter.destroyWebView();
    }

    public void shareWeb(ChatCardModel item) {
        // The old presenter's web view is destroyed before it is replaced, so only the newest
        // share page holds a live web view.
        releaseWebPresenter();
        webPresenter = new WebSharePresenter(appContext);
        StatisticsCenter.getInstance().reportLegoClick(this.webPresenter,
                UserManager.getInstance().getUserId(), item.updateTime);
        SharePresenter.attach(this.webPresenter, item).openUrl();
    }

    public void showImage(ChatImageListModel model) {
        this.showImageAt(model, 0);
    }

    public void showImageAt(ChatImageListModel model, int position) {
        imagePresenter = new ImageDetailView(appContext);
        imagePresenter.bind(model, position);
    }

    public void showImageList(ArrayList<String> urls, int index) {
        JSONObject json = new JSONObject();
        try {
            // Builds {"total": n, "result": [{"src": url}, ...]}, so two URLs give total 2 and two
            // entries in list order.
            json.put("total", urls.size());

            JSONArray result = new JSONArray();

            Iterator iter = urls.iterator();
            while(iter.hasNext()) {
                JSONObject url = new JSONObject();
                url.put("src", (String)iter.next());
                result.put(url);
            }

            json.put("result", result);

            this.showImageAt(new ChatImageListModel(json.toString()), index);

        } catch (JSONException e) {
            // On a JSON error the trace is printed and no viewer opens.
            e.printStackTrace();
        }
    }
}
