/*
 * Shows a keyword-driven GIF picker. searchGifs posts the keyword to a remote search, and
 * parseGifResponse turns the reply into image URLs packed into rows of three for the recycler
 * adapter. The adapter builds WaGifRow items through GifRecycleView, and each row binds three
 * GifItemView cells. The first cell of the first row holds the sentinel "action" instead of a URL;
 * it shows a search or down icon and is remembered in selectedItem so clearSelection can refresh
 * it. A tap on any cell passes its string to the listener from setGifSelectListener, which must be
 * set before the first tap.
 */
package cn.fenbedex.talkmoment.chat.bar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.fenbedex.corelib.core.ArgErrorCallback;
import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.talkmoment.TalkUiManager;
import cn.fenbedex.talkmoment.chat.ChatPayload;
import cn.fenbedex.talkmoment.chat.MessageUtils;
import cn.fenbedex.talkmoment.chat.data.ChatImageListModel;
import cn.fenbedex.talkmoment.chat.data.ChatItemModel;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaBaseRecycleItem;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleAdapter;
import cn.fenbedex.talkmoment.framework.yang.recycleview.WaRecycleView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ClickGuard;
import unnamed.ShareManager;
import unnamed.StateLayout;
import unnamed.StatisticsCenter;
import unnamed.StringUtils;
import unnamed.UiUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import zmcn.fenbedex.zm.R;

/**
 * GIF search component.
 */
public class WaGifPlugin extends ViewGroup {

    /**
     * Loading and content wrapper, and the plugin's only direct child.
     */
    private StateLayout stateLayout;
    private WaRecycleAdapter adapter;
    private ArgErrorCallback<String> gifSelectListener;
    /**
     * The cell currently bound to the "action" sentinel; set by GifItemView.setGif and null until
     * the first results are bound.
     */
    private GifItemView selectedItem;
    /**
     * Incremented once per search; replies that carry an older number are dropped.
     */
    private int searchSeq;

    /**
     * Clears the old rows and shows the loading state before the request, so earlier results are
     * not visible while waiting; the body asks for size 15 with threshold 0.3.
     */
    public void searchGifs(String keyword) {
        adapter.clear();
        stateLayout.showLoading();
        // Captured by the callback; if searchGifs runs again before this reply arrives, seq no
        // longer matches and the reply is discarded.
        final int seq = ++searchSeq;

        try {
            JSONObject body = new JSONObject();
            body.put("brick_id", 18762);
            JSONArray array = new JSONArray();
            array.put(keyword);
            body.put("C", array.toString());
            body.put("size", 15);
            body.put("threshold", 0.3);
            String url = "https://chatbot.api.example/lego/engine/neighbors";
            ApiClient.postNoRetry(url, body.toString(), new ApiClient.ResultCallback() {
                @Override
                public void onResult(Exception e, String json) {
                    // Example: a search for "cat" (seq 1) followed by "dog" (seq 2); the late
                    // "cat" reply sees 1 != 2 and returns, so only the "dog" reply ends the
                    // loading state.
                    if (seq != searchSeq) {
                        return;
                    }
                    // The error argument is not checked; parseGifResponse catches any failure
                    // itself, so hideLoading still runs and the list is left empty.
                    parseGifResponse(json);
                    stateLayout.hideLoading();
                }
            });
        } catch (Exception ex) {
        }
    }

    public void clearSelection() {
        if (selectedItem != null) {
            selectedItem.updateIcon();
        }
    }

    /**
     * Reads result[i].R for each entry, extracts the GIF src, and puts the "action" sentinel first
     * so it becomes the first cell of the first row.
     */
    private void parseGifResponse(String json) {
        try {
            ArrayList<String> urls = new ArrayList<>();
            // the first cell is the search action entry
            urls.add("action");
            JSONArray result = new JSONObject(json).getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                JSONObject obj = result.getJSONObject(i);
                String news = obj.getString("R");
                String url = extractGifSrc(news);
                if (!StringUtils.isEmpty(url)) {
                    urls.add(url);
                }
            }
            // Caps the list at 18 entries, sentinel included, which is six full rows.
            while (urls.size() > 18) {
                urls.remove(urls.get(urls.size() - 1));
            }
            // group into rows of three; only complete rows are added
            ArrayList<GifRowData> rows = new ArrayList<>();
            GifRowData rowData = new GifRowData();
            // Entries are chunked by index: a new row starts at j%3==0 and is added at j%3==2.
            // Example: the sentinel plus 7 URLs makes 8 entries, giving rows for j 0-2 and 3-5,
            // while j 6-7 are dropped. With no URLs only the sentinel exists, no row is added, and
            // the list stays empty.
            for (int j = 0; j < urls.size(); j++) {
                String url = urls.get(j);
                if (j % 3 == 0) {
                    rowData = new GifRowData();
                }
                rowData.urls.add(url);
                if(j % 3 == 2) {
                    rows.add(rowData);
                }
            }
            adapter.addAll(rows);
        } catch (Exception ex) {
        }
    }

    /**
     * Returns the "src" field of the image in the second merged payload of an entry's R text. It
     * returns an empty string when there are fewer than two payloads or when reading the image
     * fails.
     */
    private String extractGifSrc(String news) {
        ArrayList<ChatPayload> payloadArrayList = MessageUtils.parseAndMergeNews(news);
        if (payloadArrayList.size() >= 2) {
            try {
                ChatItemModel itemModel = new ChatItemModel(payloadArrayList.get(1));
                // If the data model is not an image list, the cast throws and the catch yields "".
                ChatImageListModel imageListModel = (ChatImageListModel) itemModel.getDataModel();
                JSONObject object = new JSONObject(imageListModel.rawJson);
                return object.optString("src");
            } catch (Exception ex) {
                Logger2.error("jdoe: extract image fail:" + ex.getLocalizedMessage());
                return "";
            }
        }
        return "";
    }

    public void setGifSelectListener(ArgErrorCallback<String> gifSelectListener) {
        this.gifSelectListener = gifSelectListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes both sizes from the specs as given and hands them exactly to the state layout, so
        // the parent must supply real dimensions.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Logger2.debug("jdoe: height:" + height);
        UiUtils.measureExact(stateLayout, width, height);
        Logger2.debug("jdoe: recycleview height:" + stateLayout.getMeasuredHeight());
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        UiUtils.layoutAt(stateLayout, 0, 0);
    }

    protected WaGifPlugin(Context context) {
        super(context);
        // The recycler gets this plugin so it can create inner WaGifRow instances; the adapter is
        // kept to clear and fill rows.
        GifRecycleView recycleView = new GifRecycleView(this, context);
        adapter = recycleView.getAdapter();
        stateLayout = new StateLayout(context);
        stateLayout.setContent(recycleView);
        addView(stateLayout);
    }

    /**
     * One row of three square cells with 8dp side padding and 4dp gaps.
     */
    class WaGifRow extends WaBaseRecycleItem {

        private ArrayList<GifItemView> mGifItems;
        private int mPadding, mGap;

        public WaGifRow(Context context) {
            super(context);
            mGifItems = new ArrayList<>();
            mPadding = UiUtils.dpToPx(8);
            mGap = UiUtils.dpToPx(4);
            for (int i = 0; i < 3; i++) {
                GifItemView item = new GifItemView(getContext());
                item.setSelectListener(new ArgErrorCallback<String>() {
                    @Override
                    public void onError(Exception error, String data) {
                        // The select callback is used as a value channel: the error is always null
                        // and data is the cell's URL or "action".
                        gifSelectListener.onError(null, data);
                    }
                });
                mGifItems.add(item);
                addView(item);
            }
        }

        @Override
        protected void onModelChanged(Object object) {
            GifRowData rowData = (GifRowData) object;
            // Binds only as many cells as the row has URLs; parseGifResponse builds only rows of
            // three.
            for (int i = 0; i < rowData.urls.size(); i++) {
                String url = rowData.urls.get(i);
                GifItemView item = mGifItems.get(i);
                item.setGif(url);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The three equal cells share the width left after the padding and two gaps. Example
            // at 1px per dp and width 360: (360 - 16 - 8) / 3 = 112px cells, row height 116px.
            int itemWidth = (width - mPadding * 2 - mGap * 2) / 3;
            for (int i = 0; i < mGifItems.size(); i++) {
                UiUtils.measureSquare(mGifItems.get(i), itemWidth);
            }
            setMeasuredDimension(width, itemWidth + mGap);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Cells start at the padding and advance by cell width plus gap; with 112px cells, x =
            // 8, 124, 240.
            int offset = mPadding;
            for (int i = 0; i < mGifItems.size(); i++) {
                GifItemView item = mGifItems.get(i);
                UiUtils.layoutAt(item, offset, 0);
                offset += item.getMeasuredWidth() + mGap;
            }
        }
    }

    /**
     * A single image cell that holds either a GIF URL or the "action" sentinel.
     */
    class GifItemView extends FrameLayout {

        private ImageView imageView = new ImageView(getContext());
        private String gifUrl;
        private ArgErrorCallback<String> selectListener;

        public GifItemView(Context context) {
            super(context);
            imageView.setBackgroundColor(0x33000000);
            addView(imageView);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The event is logged on every tap, GIF or sentinel, before the listener is
                    // told.
                    StatisticsCenter.getInstance().onEvent(getContext(), "input_GIFbtn_search");
                    selectListener.onError(null, gifUrl);
                    // selectListener is called first, so setSelectListener must have run; for the
                    // sentinel the icon is then refreshed.
                    if (gifUrl.equals("action")) {
                        updateIcon();
                    }
                }
            });
            setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves a long press on the sentinel unconsumed; GIF cells
                    // open a full-size preview built from a one-field JSON object holding the URL.
                    if (gifUrl.equals("action")) {
                        return false;
                    }
                    ChatImageListModel imageListModel = new ChatImageListModel("{'src':'" + gifUrl + "'}");
                    ShareManager.getInstance().showImage(imageListModel);
                    return true;
                }
            });
        }

        /**
         * Only the sentinel cell changes icon. 100 ms after the call it reads the cell's on-screen
         * Y: when that is nonzero and under 240dp it shows the down icon, otherwise the search
         * icon.
         */
        private void updateIcon() {
            if (gifUrl.equals("action")) {
                TalkUiManager.getInstance().postDelayed(new BaseTask() {
                    @Override
                    public void execute() {
                        if (UiUtils.getScreenY(GifItemView.this) != 0 && UiUtils.getScreenY(GifItemView.this) < UiUtils.dpToPx(240)) {
                            imageView.setImageResource(R.drawable.chatbar_gif_down);
                        } else {
                            imageView.setImageResource(R.drawable.chatbar_gif_search);
                        }
                    }
                }, 100);
            }
        }

        public void setSelectListener(ArgErrorCallback<String> selectListener) {
            this.selectListener = selectListener;
        }

        public void setGif(String gif) {
            gifUrl = gif;
            // The sentinel cell registers itself as selectedItem so clearSelection can refresh its
            // icon later.
            if (gif.equals("action")) {
                selectedItem = this;
                updateIcon();
            } else {
                // GIF cells load through Glide, caching the fetched source data on disk, with
                // animations disabled.
                Glide.with(getContext())
                        .load(gif)
                        .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).dontAnimate())
                        .into(imageView);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            UiUtils.measureExact(imageView, width, height);
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            UiUtils.layoutAt(imageView, 0, 0);
        }
    }

    /**
     * URLs for one row, at most three; the first row's first entry is the "action" sentinel.
     */
    class GifRowData {
        public ArrayList<String> urls = new ArrayList<>();
    }

    /**
     * A static recycler that keeps the plugin reference so getItemView can create the inner row
     * class with plugin.new.
     */
    private static class GifRecycleView extends WaRecycleView<WaGifPlugin.GifRowData> {
        final WaGifPlugin plugin;

        GifRecycleView(WaGifPlugin plugin, Context context) {
            super(context);
            this.plugin = plugin;
        }

        @Override
        protected WaBaseRecycleItem<WaGifPlugin.GifRowData> getItemView(ViewGroup parent, int type) {
            return this.plugin.new WaGifRow(this.getContext());
        }
    }
}
