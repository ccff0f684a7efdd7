/*
 * Shows web content inside a chat card. setModel parses the card's JSON data into a
 * FireworksWebViewModel, converts its dp height to pixels and loads its url field into a
 * RabbitWebView, either as a link or as inline HTML. The card measures to the full offered width
 * and that stored pixel height, and lays out its one FrameLayout, which holds the web view, at (0,
 * 0). setModel has to run before the first measure pass, because heightPx stays 0 until then.
 */
package unnamed;

import android.app.Activity;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ui.BaseCardView;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.corelib.core.utils.TextUtils2;
import cn.fenbedex.talkmoment.chat.data.FireworksWebViewModel;
import cn.fenbedex.talkmoment.chat.list.ChatListModel;
import cn.fenbedex.talkmoment.framework.webview.RabbitWebView;
import cn.fenbedex.talkmoment.framework.yang.json.JsonHelper;

public class FireworksCard extends BaseCardView implements RabbitWebView.OnReadyListener {

    private FireworksWebViewModel model;

    private RabbitWebView webView;

    private FrameLayout container;

    /**
     * Card height in pixels, set by setModel. It is zero until then, and the card measures to zero
     * height while it is.
     */
    private int heightPx;

    public void setModel(ChatListModel model) {
            this.model = JsonHelper.fromJson(FireworksWebViewModel.class, model.getData());
            // If the data does not parse, model becomes null and heightPx and the web view are
            // left as they were.
            if(this.model == null){
                return;
            }
        int height = this.model.getHeight();
        this.heightPx = ViewUtil.dpToPx(this.getContext(), height);

        // url 可能是链接，也可能直接是 html 内容
        String url = this.model.getUrl();
        if(TextUtils2.isUrl(url)){
            this.webView.loadUrl(url);
        }else{
            // Content that is not a link is loaded as raw UTF-8 HTML with no base URL.
            this.webView.loadDataWithBaseURL(null, url, "text/html", "UTF-8", null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The container is measured only while this view's own measured height is still 0, so
        // later passes skip measuring it.
        if(this.getMeasuredHeight() == 0){
            ViewUtil.measure(this.container,
                MeasureSpec.getSize(widthMeasureSpec),
                this.heightPx);
        }
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.heightPx);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ViewUtil.layout(this.container, 0, 0);
    }

    /**
     * Builds the view tree once. The container is the only direct child and holds the web view,
     * which is given this card as its ready listener.
     */
    protected FireworksCard(Activity activity) {
        super(activity);
        container = new FrameLayout(activity);
        addView(container);
        webView = new RabbitWebView(activity, null, this);
        container.addView(webView);
    }

    @Override
    public void onReady() {
    }
}
